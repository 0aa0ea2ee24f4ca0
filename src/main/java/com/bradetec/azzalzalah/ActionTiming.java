package com.bradetec.azzalzalah;

/**
 * When an interstitial's pending action runs (InterstitialHelperBase.getState()).
 */
final class ActionTiming {

    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_CLOSE = 2;
    static final int ON_CLOSE_OR_FAIL = 3;

    private ActionTiming() {
    }
}
