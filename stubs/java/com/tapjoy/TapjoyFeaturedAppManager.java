/*
 * Stand-in for the Tapjoy ad SDK's featured-app (interstitial) manager: no offer is ever
 * available here.
 */
package com.tapjoy;

import android.app.Activity;

public class TapjoyFeaturedAppManager {
	private static final TapjoyFeaturedAppManager instance = new TapjoyFeaturedAppManager();

	public static TapjoyFeaturedAppManager getInstance() {
		return instance;
	}

	public boolean canShowFeaturedApp() {
		return false;
	}

	public void showFeaturedApp(Activity activity) {
	}
}
