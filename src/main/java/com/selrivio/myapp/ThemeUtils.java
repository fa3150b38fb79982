package com.selrivio.myapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource that the attribute names in the context's theme, or 0
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return the context's theme with the given style laid over it
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * @return the toolbar's background colour in the theme, or -1 when it names none
     */
    public static int getToolbarColor(Resources.Theme theme) {
        return resolveColor(theme, R.attr.colorPrimary, -1);
    }

    /**
     * @return the colour of the toolbar's icons and text in the theme, or the fallback
     */
    public static int getToolbarTint(Resources.Theme theme, int fallback) {
        return resolveColor(theme, android.R.attr.textColorPrimary, fallback);
    }

    public static int resolveColor(Context context, int attr) {
        return resolveColor(context.getTheme(), attr, 0);
    }

    private static int resolveColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // A colour state list: its default colour.
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        }
        return fallback;
    }
}
