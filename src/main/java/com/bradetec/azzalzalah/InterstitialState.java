package com.bradetec.azzalzalah;

/**
 * Stand-in for the interstitial ads' state: with no ad network, a refresh only lets the next
 * interstitial count as not shown.
 */
final class InterstitialState {

    private InterstitialState() {
    }

    static void refresh() {
        InterstitialHelperBase.shown = false;
    }
}
