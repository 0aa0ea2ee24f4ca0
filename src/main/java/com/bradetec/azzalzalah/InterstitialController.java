package com.bradetec.azzalzalah;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad controller: ads are a service that is not rebuilt here and no ad network is
 * linked, so no banner is loaded and the ad layout stays empty.
 */
public final class InterstitialController {

    private InterstitialController() {
    }

    public static void initialize(Context context) {
        InterstitialHelperBase.appContext = context.getApplicationContext();
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
        InterstitialState.refresh();
    }
}
