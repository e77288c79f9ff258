/*
 * Stand-in for the Facebook Android SDK's Facebook class (a sign-in service, not rebuilt here):
 * sign-in is asked of the Facebook app for a result, as the SDK's single sign-on does, and Graph
 * reads are plain HTTP GETs on the address in the setting facebook.graph.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private static final String GRAPH_URL = System.getProperty("facebook.graph", "https://graph.facebook.com/");

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private int authRequestCode;
	private DialogListener authListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int requestCode, DialogListener listener) {
		authRequestCode = requestCode;
		authListener = listener;
		// This stub always asks the Facebook app, with no check of that app's signature and no
		// fallback to a web dialog when the app is missing, unlike the SDK.
		Intent intent = new Intent();
		intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", appId);
		intent.putExtra("scope", android.text.TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, requestCode);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != authRequestCode || authListener == null) {
			return;
		}
		String token = data != null ? data.getStringExtra("access_token") : null;
		if (resultCode == Activity.RESULT_OK && token != null) {
			setAccessToken(token);
			long expiresIn = Long.parseLong(data.hasExtra("expires_in") ? data.getStringExtra("expires_in") : "0");
			setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
			authListener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			authListener.onCancel();
		} else {
			authListener.onFacebookError(new FacebookError("Sign-in failed"));
		}
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * GETs graphPath with the parameters and the session's token; returns the reply's body.
	 */
	public String request(String graphPath, Bundle parameters) throws IOException {
		StringBuilder url = new StringBuilder(GRAPH_URL).append(graphPath).append("?format=json");
		// Here the token is added whenever one is set, even after it expires; the SDK adds it only
		// while isSessionValid holds.
		if (accessToken != null) {
			parameters.putString("access_token", accessToken);
		}
		for (String key : parameters.keySet()) {
			url.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
		}
		InputStream in = new URL(url.toString()).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
