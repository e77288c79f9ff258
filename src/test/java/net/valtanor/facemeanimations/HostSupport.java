package net.valtanor.facemeanimations;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * Plays the host's part for tests and the start: the stand-in server with the app's settings
 * pointed at it, the network, external storage, and waiting on the main looper.
 */
public final class HostSupport {
	/**
	 * One server for the whole JVM, shared by every test and by Start. It is set only inside the
	 * synchronized server() and is not stopped here.
	 */
	private static StubServer server;

	private HostSupport() {
	}

	/** Starts the stand-in server once per JVM and points the app's settings at it. */
	public static synchronized StubServer server() {
		if (server == null) {
			try {
				// The base URL is read back from the started server rather than fixed in advance.
				server = new StubServer(0, new File("stubs/server/data"));
			} catch (IOException e) {
				// The IOException is rethrown unchecked. Because the field is still null, the next
				// call tries to create the server again.
				throw new RuntimeException(e);
			}
			server.start();
			String base = server.baseUrl();
			// These properties are set only after start, because each one is the base URL, alone
			// or with a fixed path appended, such as base plus "me/videos".
			System.setProperty("faceme.api", base);
			System.setProperty("faceme.content", base + "animation.xml");
			System.setProperty("faceme.orders", base + "getitems.php?account=");
			System.setProperty("facebook.graph", base);
			System.setProperty("facebook.video", base + "me/videos");
		}
		return server;
	}

	/** Brings the network up and tells the app, as the system would. */
	public static void networkUp() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast lets the app's connectivity receivers hear about the change, not just see
		// it on their next check.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Clears the active network only; no broadcast is sent, so code sees the loss only when it
	 * next asks the ConnectivityManager.
	 */
	public static void networkDown() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	public static void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		// The deadline is ten seconds of wall-clock time. Each pass idles the main looper before
		// testing the condition, so work posted to the main thread runs first. The check comes
		// before the deadline test, so a condition that becomes true on the last pass still
		// succeeds. The 20 ms sleep gives background threads time to post their results.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not met in time");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A content provider that answers nothing, for a test to override the part it plays. */
	public static class Provider extends ContentProvider {
		/**
		 * Returning true reports the provider as loaded. The other methods answer null or 0 for
		 * any uri, so a subclass overrides only what its test reads.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
