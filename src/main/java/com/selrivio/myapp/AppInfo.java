package com.selrivio.myapp;

import android.content.Context;

/**
 * Facts about the app that the screens show.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * @return the app's colour: the primary colour of its theme
     */
    public static int getColorIndex(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * @return the app's name; the app has one name whatever its colour
     */
    public static String getAppLabel(Context context, int colorIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
