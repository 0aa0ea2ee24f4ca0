package com.bradetec.azzalzalah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, as the platform's ConnectivityManager reports it.
 */
final class Connectivity {

    private Connectivity() {
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AndromoApplication.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Queued tracks are downloaded only on a network that isn't metered. */
    static boolean isDownloadAllowed() {
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
