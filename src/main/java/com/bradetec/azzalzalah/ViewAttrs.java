package com.bradetec.azzalzalah;

/**
 * The attribute arrays the app's own views read.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        /** fixedSides, relativeTo, relativeWidthRatio, relativeHeightRatio, in that order. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
