/*
 * Opens the store page named by the Market288953_sublink string, choosing the target by device
 * type. On a device that ExternalIntentHelper.isAmazonDevice accepts, an app id is taken from the
 * sublink, and an app link with a web fallback is tried, or a toast is shown if no id is found.
 * Otherwise an alternate store URL is used when configured, and failing that a market link with a
 * Google Play web fallback.
 */
package com.garlevel.matrood;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market288953 {
		public void runIntent(Context context) {
			Resources r = context.getApplicationContext().getResources();

			String subLink = r.getString(R.string.Market288953_sublink);

			if(ExternalIntentHelper.isAmazonDevice()) {
				String appId = ExternalIntentHelper.getAmazonAppId(subLink);

				if(appId.length() > 0) {
					String linkString = "amzn://apps/" + appId;
					String browserLinkString = "http://www.amazon.com/gp/mas/dl/" + appId;

					ExternalIntentHelper.openLinkWithFallback(context, linkString, browserLinkString);
				} else {
					Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
				}
			} else if(ExternalIntentHelper.usesAlternateStore()) {
        		String outUrl = ExternalIntentHelper.getAlternateStoreUrl(context, subLink);
        		if(outUrl != null && !outUrl.equals("")) {
        			ExternalIntentHelper.openLinkWithFallback(context, outUrl, outUrl);
        		}
			} else {	// must be google play
				String linkString = "market://" + subLink;

				String browserLinkString = "";

				// The web fallback depends on the sublink prefix: details? and developer? go under
				// store/apps, dev? also goes there but over https, and anything else goes directly
				// under store.
				if(subLink.startsWith("details?") || subLink.startsWith("developer?"))
				{
					browserLinkString = "http://play.google.com/store/apps/" + subLink;
				}
				else if(subLink.startsWith("dev?"))
				{
					browserLinkString = "https://play.google.com/store/apps/" + subLink;
				}
				else
				{
					browserLinkString = "http://play.google.com/store/" + subLink;
				}

				ExternalIntentHelper.openLinkWithFallback(context, linkString, browserLinkString);
			}
		}
}
