package com.bradetec.azzalzalah;

import android.content.Context;

final class ThemeColors {

    private ThemeColors() {
    }

    /** The theme's primary colour. */
    static int defaultColor(Context context) {
        return ThemeUtils.resolveColorAttr(context, R.attr.colorPrimary);
    }

    /** A colour's name: its hex code, as in "#1A5E63". */
    static String colorName(Context context, int color) {
        return String.format("#%06X", color & 0xffffff);
    }
}
