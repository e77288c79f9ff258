/*
 * Stand-in for the Tapjoy ad SDK's TapjoyConnect (an ad service, not rebuilt here): it keeps the
 * connection and the user id the app hands it; its offer wall shows nothing.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

public class TapjoyConnect {
	private static TapjoyConnect instance;

	private String userId;

	/**
	 * This stub ignores the ids it is given and contacts no server, unlike the SDK's connect call.
	 */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userId) {
		this.userId = userId;
	}

	/**
	 * The offer wall: no offers are served here, so nothing opens.
	 */
	public void showOffers(Activity activity) {
	}
}
