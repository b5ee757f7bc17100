/*
 * Reports whether a package with the given name is installed by asking the context's
 * PackageManager. NameNotFoundException counts as not installed.
 */
package com.linecorp.egg.sys;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageHelper {

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
