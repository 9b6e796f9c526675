/*
 * Opens the store for the Market232099_sublink string resource, using the same Amazon,
 * alternate-store and Google Play order as the other Market classes, with a toast when no Amazon
 * id exists.
 */
package com.pelvario.laguindia.offline;

import android.content.Context;
import android.widget.Toast;

public class Market232099 {
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market232099_sublink);
		if (StoreLauncher.isAmazon()) { // Amazon
			String marketId = StoreLauncher.getAmazonId(sublink);
			// An empty id from getAmazonId means no Amazon page is available.
			if (marketId.length() > 0)
				StoreLauncher.openMarket(context, "amzn://apps/" + marketId, "http://www.amazon.com/gp/mas/dl/" + marketId);
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreLauncher.isAlternateStore()) {
			String marketId = StoreLauncher.getAlternateStoreLink(context, sublink);
            // An alternate link that is null or empty skips launching without any message.
            if (marketId != null && !marketId.equals(""))
            	StoreLauncher.openMarket(context, marketId, marketId);
		} else { // GooglePlay
			// "dev?" sublinks get an https apps URL, "details?" and "developer?" get an http apps
			// URL, and others go under "/store/".
			StoreLauncher.openMarket(context, "market://" + sublink,
				sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink :
				sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink :
				"http://play.google.com/store/" + sublink);
		}
	}
}
