/*
 * Reads resource ids and colours from a context's theme. Every read goes through a one-attribute
 * TypedArray that is recycled in finally, after the value has been taken. getThemedContext wraps a
 * context in a theme id, and the colour getters are then given that wrapped context.
 */
package com.quavanor.dangdutkoplo;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Colours read from the app's themes. Each getter falls back when the theme lacks the attribute.
 */
final class ThemeUtils {

    /**
     * The resource id a theme attribute points to, or 0 when it points to none.
     */
    static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // 0 when the attribute is absent or holds a plain value instead of a reference.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static Context getThemedContext(Context context, int themeResId) {
        // Styles read through the wrapper resolve against themeResId layered over the base
        // context's theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, which its controls are drawn in; 0 when it has none.
     */
    static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryColor(Context themedContext, int fallbackColor) {
        return resolveColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * Gives 0, a fully transparent colour, when the attribute is missing.
     */
    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // For an attribute that names a colour state list, such as the text colours, this
            // gives the list's default colour. A missing attribute gives fallbackColor.
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
