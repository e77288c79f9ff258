package net.valtanor.facemeanimations;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tapjoy.TapjoyConnect;

import net.valtanor.facemeanimations.model.User;

import java.util.LinkedList;
import java.util.List;

/**
 * The application: gives the app-wide context, keeps the activity now in front and tells its
 * listeners when that changes.
 */
public class MApplication extends Application {
	private static final String TAPJOY_APP_ID = "";
	private static final String TAPJOY_SECRET_KEY = "";

	public interface OnCurrentActivityChangedListener {
		public void onActivityDidAppear(Activity activity);
		public void onActivityDidDisappear();
	}

	private static MApplication instance;
	private static Activity currentActivity;
	private static List<OnCurrentActivityChangedListener> listeners = new LinkedList<OnCurrentActivityChangedListener>();
	private static ObjectMapper jsonMapper = new ObjectMapper();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		TapjoyConnect.requestTapjoyConnect(this, TAPJOY_APP_ID, TAPJOY_SECRET_KEY);
		// The user reads its saved state and listens for the network from the start.
		User.getCurrentUser();
	}

	public static MApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
		for (OnCurrentActivityChangedListener listener : new LinkedList<OnCurrentActivityChangedListener>(listeners)) {
			if (activity != null) {
				listener.onActivityDidAppear(activity);
			} else {
				listener.onActivityDidDisappear();
			}
		}
	}

	public static void addOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
		listeners.add(listener);
	}

	public static ObjectMapper getJsonMapper() {
		return jsonMapper;
	}

	/**
	 * Below API 8 (FROYO) ThumbnailUtils and other media helpers are missing.
	 */
	public static boolean isOldApi() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}
}
