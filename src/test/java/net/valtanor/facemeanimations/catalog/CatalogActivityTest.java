/*
 * Robolectric tests that drive CatalogActivity through its coverflow, action button and dialogs
 * against the stub server. They check which screens it starts, what a purchase costs and which
 * files a download writes. Every test except the storage one first goes through
 * signedInWithServerCatalog, which mounts storage, brings the network up, logs the current user in
 * and waits for the catalog to load. The User and Storage singletons it fills are what the tests
 * then read. swipe and awaitButton push the main looper so posted UI work runs, and served gives
 * the stub server's bytes to compare with downloaded files.
 */
package net.valtanor.facemeanimations.catalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.menu.MainMenuActivity;
import net.valtanor.facemeanimations.model.Animation;
import net.valtanor.facemeanimations.model.Storage;
import net.valtanor.facemeanimations.model.User;
import net.valtanor.facemeanimations.shop.FunShopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {
	@Test
	public void swipeSelectsTilesAndTapOpensThePreview() {
		// The tiles run Wave, Jump, Party Pack; Wave is free, so its price view is hidden, while
		// the pack shows 80.
		CatalogActivity catalog = catalog();
		assertEquals("Wave", text(catalog, R.id.animationTitle));
		assertEquals(View.GONE, catalog.findViewById(R.id.animationPrice).getVisibility());
		swipe(catalog, -1);
		assertEquals("Jump", text(catalog, R.id.animationTitle));
		swipe(catalog, -1);
		assertEquals("Party Pack", text(catalog, R.id.animationTitle));
		assertEquals("80", text(catalog, R.id.animationPrice));
		// A tap on a pack tile opens Preview with the pack id; after two swipes back to Wave a tap
		// sends the animation id instead, so each kind of tile uses its own extra.
		swipe(catalog, 0);
		assertEquals("party", shadowOf(catalog).getNextStartedActivity().getStringExtra(Preview.INTENT_PARAM_PACK_ID));
		swipe(catalog, 1);
		swipe(catalog, 1);
		swipe(catalog, 0);
		assertEquals("wave", shadowOf(catalog).getNextStartedActivity().getStringExtra(Preview.INTENT_PARAM_ANIMATION_ID));

		// The money button is a layout whose inner view with id button takes the click.
		catalog.findViewById(R.id.money_button).findViewById(R.id.button).performClick();
		assertEquals(FunShopActivity.class.getName(), shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
		// Back starts MainMenuActivity and also finishes the catalog.
		catalog.findViewById(R.id.backButton).performClick();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
		assertTrue(catalog.isFinishing());
	}

	@Test
	public void buyingWithEnoughPointsPaysAndDownloads() throws Exception {
		CatalogActivity catalog = catalog();
		// The balance is read first so the charge is checked as a difference: a balance of 100
		// must become 80.
		int balance = User.getCurrentUser().getBalance();
		swipe(catalog, -1);
		assertEquals("20", text(catalog, R.id.animationPrice));
		assertEquals("Buy", text(catalog, R.id.actionButton));
		catalog.findViewById(R.id.actionButton).performClick();
		assertEquals("Buy \"Jump\" for 20 smileys?", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		Animation jump = animation("jump");
		// The purchase is not finished when the click returns, so the test polls until Jump
		// reports it is bought.
		HostSupport.waitFor(() -> jump.isPurchased());
		assertEquals(balance - 20, User.getCurrentUser().getBalance());
		assertEquals(View.GONE, catalog.findViewById(R.id.animationPrice).getVisibility());
		// Once bought, Jump is downloaded; awaitButton advances the clock until the label turns
		// from Buy to Create, and only then is the video compared with the stub server's file.
		awaitButton(catalog, "Create");
		assertArrayEquals(served("jump.mp4"), Files.readAllBytes(jump.getVideoFilepath().toPath()));
	}

	@Test
	public void buyingWithTooFewPointsOffersTheShop() {
		CatalogActivity catalog = catalog();
		int balance = User.getCurrentUser().getBalance();
		swipe(catalog, -1);
		swipe(catalog, -1);
		catalog.findViewById(R.id.actionButton).performClick();
		// Party Pack costs 80; the dialog here offers the shop, and confirming it starts
		// FunShopActivity without charging anything.
		assertTrue(dialogText().startsWith("You do not have enough smileys"));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(FunShopActivity.class.getName(), shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
		assertEquals(balance, User.getCurrentUser().getBalance());
	}

	@Test
	public void downloadFetchesVideoAndCoordinatesWithProgress() throws Exception {
		signedInWithServerCatalog();
		Animation wave = animation("wave");
		// Both files are deleted so wave needs downloading again; because of && the coordinates
		// file is kept if the video delete fails, and the assertion then stops the test.
		assertTrue(wave.getVideoFilepath().delete() && wave.getCoordinatesFilepath().delete());
		CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
		Button action = (Button) catalog.findViewById(R.id.actionButton);
		assertEquals("Download", action.getText().toString());
		action.performClick();
		// The button stays disabled while the download runs.
		assertFalse(action.isEnabled());
		final List<Integer> progress = new ArrayList<Integer>();
		// The observer is attached after the click, so it sees only reports made from here on; the
		// download must still be running for the list to fill.
		wave.getCurrentDownloadOperation().addObserver(new Animation.DownloadObserver() {
			public void downloadProgressChanged(Animation.AnimationDownloadOperation operation, int percentDone) {
				progress.add(percentDone);
			}

			public void downloadFinished(Animation.AnimationDownloadOperation operation) {
			}

			public void downloadFailed(Animation.AnimationDownloadOperation operation) {
			}
		});
		awaitButton(catalog, "Create");
		// The last report is 100 and the first is below it, so progress came in at least two
		// steps.
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertTrue(progress.get(0) < 100);
		assertArrayEquals(served("wave.mp4"), Files.readAllBytes(wave.getVideoFilepath().toPath()));
		assertArrayEquals(served("wave.dat"), Files.readAllBytes(wave.getCoordinatesFilepath().toPath()));
		// After the download wave reports 10 frames.
		assertEquals(10, wave.getFramesCount());
	}

	@Test
	public void unmountedStorageWarns() {
		// The state is set before setup so the activity already sees no card while it starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(CatalogActivity.class).setup();
		assertTrue(dialogText().startsWith("A memory card is needed"));
	}

	private static CatalogActivity catalog() {
		signedInWithServerCatalog();
		return Robolectric.buildActivity(CatalogActivity.class).setup().get();
	}

	private static void signedInWithServerCatalog() {
		HostSupport.storageMounted();
		HostSupport.networkUp();
		User user = User.getCurrentUser();
		// Login is skipped when the current user is already authorized.
		if (!user.isAuthorized())
			user.loginWithUDID();
		// Polls until login and the catalog load are done: the user authorized, a balance of zero
		// or more and exactly one pack in Storage.
		HostSupport.waitFor(() -> user.isAuthorized() && user.getBalance() >= 0 && Storage.getInstance().getAnimationsPacks().size() == 1);
	}

	private static Animation animation(String id) {
		// Linear search over Storage's animations; an unknown id gives null, and callers would
		// then fail on their first call on it.
		for (Animation animation : Storage.getInstance().getAnimations())
			if (animation.getId().equals(id))
				return animation;
		return null;
	}

	/** Runs the catalog's clock until its action button reads the text. */
	private static void awaitButton(CatalogActivity catalog, String text) {
		HostSupport.waitFor(() -> {
			// Each poll moves the main looper's clock by 500 ms, so posted and delayed UI updates
			// run before the label is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return text.equals(text(catalog, R.id.actionButton));
		});
	}

	/** A swipe to the next (-1) or previous (1) tile, or a tap (0), on the coverflow. */
	private static void swipe(CatalogActivity catalog, int direction) {
		View view = ((ViewGroup) catalog.findViewById(R.id.coverflowContainer)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Both events start at the view's centre; the up event lands a third of the width to the
		// side 100 ms later, e.g. a 300-pixel view takes a swipe of -1 from x 150 to 50, and a
		// direction of 0 puts it back on the down point, which counts as a tap.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + direction * view.getWidth() / 3f, y, 0));
		// Running the queued main-thread work lets the coverflow settle before the titles are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(CatalogActivity catalog, int id) {
		return ((TextView) catalog.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView)).getText().toString();
	}

	private static byte[] served(String name) throws Exception {
		// The path is relative to the working directory the tests run in.
		return Files.readAllBytes(new File("stubs/server/data", name).toPath());
	}
}
