package com.bradetec.azzalzalah;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context themedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text colour. */
    static int resolveColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0xff000000);
    }

    /** The theme's secondary text colour, or the given colour where the theme has none. */
    static int resolveColor(Context context, int defaultColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /** The colour a theme attribute gives, or 0. */
    static int resolveColorAttr(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        android.content.res.TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
