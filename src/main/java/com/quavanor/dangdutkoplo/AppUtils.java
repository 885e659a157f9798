/*
 * Resolves the app's display name. getAppNameRes returns the label's resource id, and getAppName
 * turns a non-zero id into a string; for 0 it loads the label through the package manager.
 */
package com.quavanor.dangdutkoplo;

import android.content.Context;

final class AppUtils {

    /**
     * The string resource of the app's label, or 0 when the label isn't a resource.
     */
    static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameRes) {
        if (appNameRes != 0) {
            return context.getString(appNameRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
