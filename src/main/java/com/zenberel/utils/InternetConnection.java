package com.zenberel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenberel.alerts.MessageBox;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

public class InternetConnection {
	/**
	 * Whether the active network is connected.
	 */
	public static boolean isConnectionActive() {
		ConnectivityManager cm = (ConnectivityManager) MApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Tells the user when there is no connection; returns true in that case.
	 */
	public static boolean notifyUserIfNoConnection() {
		if (isConnectionActive()) {
			return false;
		}
		MessageBox.show(R.string.no_internet_title, R.string.no_internet_message);
		return true;
	}
}
