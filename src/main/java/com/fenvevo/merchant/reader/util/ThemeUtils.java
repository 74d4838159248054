package com.fenvevo.merchant.reader.util;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.appcompat.view.ContextThemeWrapper;

import com.fenvevo.merchant.reader.R;

public class ThemeUtils {

    private static final int RESOURCE_NOT_FOUND = -1;

    /**
     * Get the color of a theme attribute as defined in SumUpTheme.
     *
     * @param resource the theme attribute to resolve
     * @param context the context involved in getting the color
     * @return The color for the <code>resource</code> in SumUpTheme
     * @throws IllegalStateException if the color cannot be found
     */
    public static int getColorFromThemeAttribute(int resource, Context context) {
        // Resolves against SumUpTheme, whatever theme the passed context carries.
        final Context wrappedContext = new ContextThemeWrapper(context, R.style.SumUpTheme);
        final TypedArray array = wrappedContext.obtainStyledAttributes(new int[]{resource});
        final boolean found = array.hasValue(0);
        int color = array.getColor(0, RESOURCE_NOT_FOUND);
        array.recycle();
        // An attribute that resolves to no color ends in this exception.
        if (!found) {
            throw new IllegalStateException("Unable to selected color in current theme");
        }
        return color;
    }
}
