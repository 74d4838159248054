/*
 * Tells which app build is running by comparing the package name held by BaseApplication with
 * fixed package names, one per check; the point-of-sale check accepts either of two names, the
 * full app or the trial. It can also look up whether some other package is installed.
 */
package au.com.alrirex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.List;

import au.com.alrirex.BaseApplication;

/*
Util class to check which package is running
 */

public class AppFlavor {

    /**
     * The literal is on the left of equals, so a null BaseApplication.packageName gives false
     * instead of throwing.
     */
    private static boolean isCurrentPackage(String name) {
        if (name.equals(BaseApplication.packageName)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTapBiz() {
        return isCurrentPackage("net.alrirex.tapbiz");
    }

    public static boolean isTapGroom() {
        return isCurrentPackage("net.tapgroom");
    }

    public static boolean isTapNail() {
        return isCurrentPackage("net.tapnail");
    }

    /**
     * Lists the installed applications with flags 0 and returns true on the first exact,
     * case-sensitive package name match, false when none matches.
     */
    static boolean isInstalled(Context context, String packegeName) {
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo appInfo : packages) {
            if (appInfo.packageName.equals(packegeName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTapPos() {
        return (isTapPosApp() || isTapPosTrial());
    }

    public static boolean isTapPosApp() {
        return isCurrentPackage("net.tappos");
    }

    public static boolean isTapPosTrial() {
        return isCurrentPackage("net.tappos.trial");
    }

    public static boolean isAlriRex() {
        return isCurrentPackage("au.com.alrirex");
    }
}
