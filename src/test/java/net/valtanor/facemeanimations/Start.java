/*
 * Runs the app's first screens under Robolectric and prints them instead of asserting. It finds
 * the launcher activity through the package manager, starts it with the network up and storage
 * mounted, and lets three seconds of main-looper time pass. If the splash has not started another
 * screen by then, it fires the VideoView's completion listener to end the clip. It then builds
 * whichever activity the splash started, from that same intent, lets one more second pass and
 * prints the texts that screen shows.
 */
package net.valtanor.facemeanimations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, as a person would: not a test (run it with mvn -B test -Dtest=Start).
 * It launches the manifest's launcher activity with the network up and storage mounted, lets the
 * splash run, ends the intro clip as the media player would, follows each started screen and
 * prints the screen that shows and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		HostSupport.storageMounted();
		HostSupport.networkUp();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first launcher match is used; an app with none would fail here with
		// IndexOutOfBoundsException.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// The splash class is loaded by its name from the resolved manifest entry.
		Class<? extends Activity> splashClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

		Activity splash = Robolectric.buildActivity(splashClass, launch).setup().get();
		print(splash);
		// idleFor moves the main looper's clock forward three seconds and runs the tasks that fall
		// due, without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (next == null) {
			VideoView intro = (VideoView) splash.findViewById(R.id.videoView);
			System.out.println("The intro clip plays; it ends.");
			// The completion listener gets null in place of a MediaPlayer.
			shadowOf(intro).getOnCompletionListener().onCompletion(null);
			next = shadowOf(splash).getNextStartedActivity();
		}
		// next must be non-null by now: either the three seconds or the end of the clip has
		// started a screen.
		Activity menu = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		print(menu);
	}

	private static void print(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " " + texts);
	}

	/**
	 * Walks the view tree depth first. An invisible or gone view skips its whole subtree, and
	 * every non-empty TextView adds its text, button labels included.
	 */
	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
