/*
 * Opens a store page for the sublink in the string resource, choosing Amazon, a custom store or
 * Google Play. The app link is tried first, with a web link as fallback.
 */
package com.bradetec.azzalzalah;

import android.content.Context;
import android.widget.Toast;

public class Market132604 {
  public void runIntent(Context c) {
        Context context = c.getApplicationContext();
        String sublink = context.getResources().getString(R.string.Market132604_sublink);
        if (MarketUtils.isAmazon()) { // Amazon Appstore links
            String id = MarketUtils.toAmazonPath(sublink);
            // An empty path shows an error toast instead of opening a link.
            if (id.length() > 0) {
                MarketUtils.openMarketLink(c, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            }
            else
                Toast.makeText(c, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (MarketUtils.usesCustomStore()) { // store-specific url
            String url = MarketUtils.getStoreUrl(c, sublink);
            // A null or empty store URL does nothing and shows no message.
            if (url != null && !url.equals(""))
                MarketUtils.openMarketLink(c, url, url);
        }
        else { // Google Play links
            // For example, "details?id=x" maps to play.google.com/store/apps/details?id=x, while
            // "search?q=y" maps to play.google.com/store/search?q=y.
            MarketUtils.openMarketLink(c, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? ("http://play.google.com/store/apps/" + sublink) : ("http://play.google.com/store/" + sublink));
        }
    }
}
