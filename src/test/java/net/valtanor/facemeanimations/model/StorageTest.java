/*
 * Starts Storage over the bundled catalog, lets it take in the server's, and follows one dropped
 * preview through the coverflow and DownloadService. The other tests parse catalogs directly with
 * XMLParser, buy through User with a confirm dialog, or download an Animation from the test server
 * or a local socket. SERVER_DATA holds the files the test server serves and is read to compare
 * against what was downloaded.
 */
package net.valtanor.facemeanimations.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenberel.utils.DownloadService;
import com.zenberel.utils.ExternalStorageWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.catalog.CatalogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Storage's start and update (the only test here that touches Storage), and the rules of the
 * catalog's data: parsing, buying rules and a failed download.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	/**
	 * Resolved against the working directory the tests run in.
	 */
	private static final File SERVER_DATA = new File("stubs/server/data");

	@Test
	public void catalogShowsBundledItemsThenTheServersAndRefetchesChangedPreviews() throws Exception {
		HostSupport.storageMounted();
		// Before the server answers, only the bundled wave and jump are listed, and the bundled
		// preview is already in external files.
		assertEquals("[wave, jump]", ids(Storage.getInstance().getAllAnimationsAndPacksSorted()).toString());
		File dir = ExternalStorageWrapper.getExternalFilesDir(null);
		assertTrue(new File(dir, "wave.png").exists());
		CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
		assertEquals("Wave", ((TextView) catalog.findViewById(R.id.animationTitle)).getText().toString());

		// The update is done once the server's single pack is loaded. The list then holds five
		// ids, and the cached catalog points at server addresses.
		HostSupport.waitFor(() -> Storage.getInstance().getAnimationsPacks().size() == 1);
		assertEquals("[wave, jump, party, spin, twist]", ids(Storage.getInstance().getAllAnimationsAndPacksSorted()).toString());
		assertTrue(new String(Files.readAllBytes(new File(catalog.getFilesDir(), "content.xml").toPath()), "UTF-8")
				.contains(HostSupport.server().baseUrl() + "party.png"));
		// every bundled preview's address changed: dropped, while the shipped video stays
		assertFalse(new File(dir, "wave.png").exists());
		assertTrue(new File(dir, "wave.d01").exists());
		View coverflow = ((ViewGroup) catalog.findViewById(R.id.coverflowContainer)).getChildAt(0);
		// Four swipes left reach the last tile, Twist, and four right return to the first, Wave,
		// whose preview was dropped.
		swipe(coverflow, -1);
		HostSupport.waitFor(() -> "Twist".equals(((TextView) catalog.findViewById(R.id.animationTitle)).getText().toString()));
		swipe(coverflow, 1);

		// drawing the top tile asks for the missing preview, DownloadService fetches it
		Bitmap screen = Bitmap.createBitmap(coverflow.getWidth(), coverflow.getHeight(), Bitmap.Config.ARGB_8888);
		coverflow.draw(new Canvas(screen));
		// Drawing asks for a service start and does not fetch anything itself; the service's
		// remote url is the server address of wave.png.
		Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(HostSupport.server().baseUrl() + "wave.png", fetch.getStringExtra(DownloadService.EXTRA_REMOTE_URL));
		// The tile is not marked for redraw until the file has arrived.
		assertFalse(coverflow.isDirty());
		// Started services are only recorded, so the service is built from the captured intent and
		// started by hand with start id 1.
		Robolectric.buildService(DownloadService.class, fetch).create().startCommand(0, 1);
		HostSupport.waitFor(() -> coverflow.isDirty());
		// The downloaded bytes must match the server's file exactly.
		assertArrayEquals(Files.readAllBytes(new File(SERVER_DATA, "wave.png").toPath()), Files.readAllBytes(new File(dir, "wave.png").toPath()));
	}

	@Test
	public void parserSkipsIncompleteItemsAndKeepsTheRest() throws Exception {
		// A complete animation needs all three urls.
		String urls = "<face>u.dat</face><mp4>u.mp4</mp4><png>u.png</png>";
		XMLParser parser = parse(new ByteArrayInputStream(("<content>"
				+ "<animation id='a' name-en='A'>" + urls + "</animation>"
				+ "<animation id='b' name-en='B'><face>u.dat</face><png>u.png</png></animation>"
				+ "<animation id='c'>" + urls + "</animation>"
				+ "<package id='p' preview='p.png' name-en='P'><animation id='d' name-en='D'>" + urls + "</animation>"
				+ "<animation id='e' name-en='E'><face>u.dat</face><mp4>u.mp4</mp4></animation></package>"
				+ "<package id='q' preview='q.png' name-en='Q'><animation id='f' name-en='F'/></package>"
				+ "<package id='r' name-en='R'><animation id='g' name-en='G'>" + urls + "</animation></package>"
				+ "</content>").getBytes("UTF-8")));
		// b lacks mp4, c lacks a name and e lacks png, so a, d and g remain; d and g are also
		// listed although they are in packs. Pack r has no preview and q keeps no animation, which
		// leaves only p.
		assertEquals("[a, d, g]", ids(parser.getAnimations()).toString());
		assertEquals(1, parser.getAnimationsPacks().size());
		assertEquals("[d]", ids(parser.getAnimationsPacks().get(0).getAnimations()).toString());
	}

	@Test
	public void packCountsAsBoughtOnceAllItsAnimationsAre() throws Exception {
		// The {base} placeholder is replaced by the test server's url before parsing, so the
		// served catalog's links reach the running server.
		XMLParser served = parse(new ByteArrayInputStream(new String(Files.readAllBytes(new File(SERVER_DATA, "animation.xml").toPath()), "UTF-8")
				.replace("{base}", HostSupport.server().baseUrl()).getBytes("UTF-8")));
		AnimationsPack party = served.getAnimationsPacks().get(0);
		signIn();
		// Buying the first of party's two animations marks only that one; the pack counts as
		// bought once the second is bought too.
		buy(party.getAnimations().get(0));
		HostSupport.waitFor(() -> party.getAnimations().get(0).isPurchased());
		assertFalse(party.isPurchased());
		assertFalse(party.getAnimations().get(1).isPurchased());
		buy(party.getAnimations().get(1));
		HostSupport.waitFor(() -> party.isPurchased());
		// The test ends only after both downloads started by the purchases have finished.
		HostSupport.waitFor(() -> !party.getAnimations().get(0).isDownloading() && !party.getAnimations().get(1).isDownloading());
	}

	@Test
	public void refusedPurchaseShowsFailureAndDownloadsNothing() throws Exception {
		// the bundled catalog's price of jump is not the server's: the server refuses it
		Animation jump = parse(RuntimeEnvironment.getApplication().getAssets().open("content.xml")).getAnimations().get(0);
		signIn();
		// The balance is kept to show that a refused purchase charges nothing.
		int balance = User.getCurrentUser().getBalance();
		final boolean[] failed = {false};
		User.getCurrentUser().buyItem(jump, new User.ItemPurchaseObserver() {
			public void onPurchaseComplete() {
			}

			public void onPurchaseFailed() {
				failed[0] = true;
			}
		});
		// buyItem asks for confirmation in a dialog, and confirming sends the purchase.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		HostSupport.waitFor(() -> failed[0]);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView)).getText().toString().startsWith("Could not buy"));
		assertFalse(jump.isPurchased() || jump.isDownloading());
		assertEquals(balance, User.getCurrentUser().getBalance());
	}

	@Test
	public void failedDownloadRemovesBothFiles() throws Exception {
		// The face url exists on the server but the video does not, so the download fails partway.
		Animation missing = parse(new ByteArrayInputStream(("<animation id='missing' name-en='M'><face>" + HostSupport.server().baseUrl()
				+ "wave.dat</face><mp4>" + HostSupport.server().baseUrl() + "missing.mp4</mp4><png>m.png</png></animation>").getBytes("UTF-8"))).getAnimations().get(0);
		// Both files exist beforehand, so their absence afterwards shows the failure deleted them
		// rather than never writing them.
		assertTrue(missing.getVideoFilepath().createNewFile() && missing.getCoordinatesFilepath().createNewFile());
		missing.downloadData();
		HostSupport.waitFor(() -> !missing.isDownloading());
		assertFalse(missing.getVideoFilepath().exists() || missing.getCoordinatesFilepath().exists());
	}

	@Test
	public void aDownloadUnderWayIsNotYetDownloaded() throws Exception {
		// Port 0 lets the system pick a free port, and the 10 s timeout keeps accept from hanging
		// the test.
		try (ServerSocket slow = new ServerSocket(0)) {
			slow.setSoTimeout(10000);
			Animation held = parse(new ByteArrayInputStream(("<animation id='held' name-en='H'><face>" + HostSupport.server().baseUrl()
					+ "wave.dat</face><mp4>http://127.0.0.1:" + slow.getLocalPort() + "/held.mp4</mp4><png>h.png</png></animation>").getBytes("UTF-8"))).getAnimations().get(0);
			held.downloadData();
			try (Socket video = slow.accept()) {
				// Content-Length 20 with only 10 bytes sent leaves the download open with some
				// progress.
				video.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 20\r\n\r\n0123456789".getBytes());
				HostSupport.waitFor(() -> held.getDownloadProgress() > 0);
				assertFalse(held.isDownloaded());
				// The last ten bytes complete the body, and closing the socket ends the response.
				video.getOutputStream().write("0123456789".getBytes());
			}
			HostSupport.waitFor(() -> held.isDownloaded() && !held.isDownloading());
		}
	}

	private static XMLParser parse(InputStream in) throws Exception {
		XMLParser parser = new XMLParser();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// XMLParser is the SAX handler and collects the animations and packs that getAnimations
		// and getAnimationsPacks return.
		factory.newSAXParser().parse(in, parser);
		return parser;
	}

	/** Signs in with the device and shows an activity for the dialogs. */
	private static void signIn() {
		// The network must be up before logging in with the device id, and login is skipped when
		// the user is already authorized.
		HostSupport.networkUp();
		User user = User.getCurrentUser();
		if (!user.isAuthorized())
			user.loginWithUDID();
		// The wait also needs a balance of at least zero.
		HostSupport.waitFor(() -> user.isAuthorized() && user.getBalance() >= 0);
		// Later purchase dialogs are shown on this activity.
		MApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
	}

	private static void buy(ListItem item) {
		// No observer is passed, so callers poll the item's state after confirming.
		User.getCurrentUser().buyItem(item, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
	}

	private static List<String> ids(List<? extends ListItem> items) {
		List<String> ids = new ArrayList<String>();
		for (ListItem item : items)
			ids.add(item.getId());
		return ids;
	}

	/** Four swipes to the next (-1) or previous (1) tiles. */
	private static void swipe(View view, int direction) {
		for (int i = 0; i < 4; i++) {
			// Each swipe is a down at x 100 and an up 100 px to the side, 100 ms later, so -1 ends
			// at x 0 and 1 ends at x 200.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100 + direction * 100, 100, 0));
		}
	}
}
