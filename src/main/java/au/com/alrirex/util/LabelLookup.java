/*
 * Holds two static tables of localized label strings, one keyed by a string code and one by a
 * string resource id. initLabels fills both tables from a Context, and the getters read them
 * directly. initLabels must therefore run first, and calling it again rebuilds both tables in the
 * current locale.
 */
package au.com.alrirex.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.tapgroom.R;

public class LabelLookup {

    private static Map<String, String> labelsByCode;
    private static Map<Integer, String> labelsById;

    /**
     * Returns null for an id not added in initLabels, and throws NullPointerException if called
     * before initLabels.
     */
    public static String getLabelById(int labelKey) {
        return labelsById.get(labelKey);
    }

    /**
     * Returns null for an unknown code, and also needs initLabels to have run.
     */
    public static String getLabelByCode(String code) {
        return labelsByCode.get(code);
    }

    public static boolean isInitialized() {
        return (labelsByCode != null && labelsById != null);
    }

    public static void initLabels(Context context) {
        labelsByCode = new HashMap<>();
        labelsByCode.put("11", context.getString(R.string.female));
        labelsByCode.put("12", context.getString(R.string.male));
        labelsByCode.put("10", context.getString(R.string.unknown));

        // later entries replace the labels above
        labelsByCode.put("10", context.getString(R.string.any));
        labelsByCode.put("11", context.getString(R.string.ladies));
        labelsByCode.put("12", context.getString(R.string.mens));

        // labels keyed by their resource id
        labelsById = new HashMap<>();
        labelsById.put(R.string.walk_in, context.getString(R.string.walk_in));
        labelsById.put(R.string.kennel, context.getString(R.string.kennel));
        labelsById.put(R.string.non_named, context.getString(R.string.non_named));
    }

}
