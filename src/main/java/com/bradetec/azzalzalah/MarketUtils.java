package com.bradetec.azzalzalah;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. The store the build targets is the setting R.string.market_store: "google",
 * "amazon", or a custom store's address.
 */
final class MarketUtils {

    private MarketUtils() {
    }

    private static String store() {
        return AndromoApplication.appContext.getString(R.string.market_store);
    }

    static boolean isAmazon() {
        return "amazon".equals(store());
    }

    static boolean usesCustomStore() {
        String store = store();
        return !"google".equals(store) && !"amazon".equals(store);
    }

    /** The custom store's address of a sublink such as "details?id=...". */
    static String getStoreUrl(Context context, String sublink) {
        return context.getString(R.string.market_store) + sublink;
    }

    /**
     * The Amazon Appstore form of a Google Play sublink: "details?id=X" gives "android?p=X",
     * "developer?id=X" gives "android?s=X&showAll=1"; any other sublink has none and gives "".
     */
    static String toAmazonPath(String sublink) {
        if (sublink.startsWith("details?id=")) {
            return "android?p=" + sublink.substring("details?id=".length());
        }
        if (sublink.startsWith("developer?id=")) {
            return "android?s=" + sublink.substring("developer?id=".length()) + "&showAll=1";
        }
        return "";
    }

    /** Opens the store's app link, else its web address, else tells the user it can't. */
    static void openMarketLink(Context context, String marketUrl, String webUrl) {
        if (!view(context, marketUrl) && !view(context, webUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
