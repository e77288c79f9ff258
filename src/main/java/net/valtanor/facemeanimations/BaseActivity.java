package net.valtanor.facemeanimations;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapjoy.TapjoyFeaturedAppManager;

import com.zenberel.utils.Log;

/**
 * The activity every screen of the app extends.
 */
public class BaseActivity extends Activity {
	protected Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	protected void showIntrestitial() {
		showIntrestitial(null);
	}

	/**
	 * Shows the full-screen offer between screens when one is available.
	 */
	protected void showIntrestitial(String location) {
		Log.d("Interstitial requested at " + location);
		if (TapjoyFeaturedAppManager.getInstance().canShowFeaturedApp()) {
			TapjoyFeaturedAppManager.getInstance().showFeaturedApp(this);
		}
	}
}
