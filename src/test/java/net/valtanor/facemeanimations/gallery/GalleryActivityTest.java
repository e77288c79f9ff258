/*
 * Drives the gallery screen and the preview and scanner helpers under Robolectric, over a clip
 * folder that is emptied before each test. The clip helper writes real encoded files and registers
 * the size, length and frame that the shadow media retriever returns, so the grid can build
 * thumbnails from them. The first two tests work through the grid's cell views: long-press, then
 * the delete button, then the confirm dialog. The last two register a counting media provider that
 * answers every call with an empty bundle, then check that previews and scans still reach their
 * callbacks when nothing is indexed.
 */
package net.valtanor.facemeanimations.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.create.RenderingActivity;
import net.valtanor.facemeanimations.model.PreviewsManager;
import net.valtanor.facemeanimations.model.SingleMediaScanner;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
	/**
	 * Each test starts from an empty clip folder, so the counts it asserts cover only the clips it
	 * made itself.
	 */
	@Before
	public void emptyFolder() {
		HostSupport.storageMounted();
		for (File file : RenderingActivity.getStoragePath().listFiles()) {
			file.delete();
		}
	}

	/**
	 * Makes a half-second 64x48 clip where the app keeps them, and plays the media framework's
	 * part for it: its size, length and middle frame, which the thumbnails are made of.
	 */
	static File clip(String name) throws IOException {
		File file = new File(RenderingActivity.getStoragePath(), name);
		// Ten frames per second over five frames gives the half-second clip, which matches the 500
		// ms registered as its duration below.
		SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
		for (int i = 0; i < 5; i++) {
			encoder.encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB));
		}
		encoder.finish();
		String path = file.getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
		// 250000 microseconds is 250 ms, the midpoint of the 500 ms duration.
		ShadowMediaMetadataRetriever.addFrame(path, 250000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		return file;
	}

	/**
	 * The casts throw unless the view is an ImageView holding a BitmapDrawable.
	 */
	static Bitmap thumb(View view) {
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	/**
	 * Builds and resumes the activity, then blocks until every adapter item has a child view, so
	 * tests can reach cells by position with getChildAt.
	 */
	private static GridView openGallery() {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.previews);
		HostSupport.waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount());
		return grid;
	}

	/**
	 * With both clips laid out from the top, child index and adapter position are the same.
	 */
	private static View cellView(GridView grid, int position, int id) {
		return grid.getChildAt(position).findViewById(id);
	}

	@Test
	public void listsTheClipsOpensOneAndDeletesThemDownToTheEmptyMessage() throws Exception {
		clip("a.mp4");
		clip("b.mp4");
		GridView grid = openGallery();
		GalleryActivity gallery = (GalleryActivity) grid.getContext();
		assertEquals(2, grid.getChildCount());
		// Thumbnails arrive after the grid is laid out; the second one's width must be 64, the
		// width of the frame registered in clip.
		HostSupport.waitFor(() -> thumb(cellView(grid, 0, R.id.preview_img)) != null);
		assertEquals(64, thumb(cellView(grid, 1, R.id.preview_img)).getWidth());

		gallery.findViewById(R.id.help_btn).performClick();
		// The extra is read with a default of 0, so a launch without it fails here instead of
		// passing.
		assertEquals(R.string.gallery_help, shadowOf(gallery).getNextStartedActivity().getIntExtra("content_res", 0));
		cellView(grid, 1, R.id.preview_img).performClick();
		Intent play = shadowOf(gallery).getNextStartedActivity();
		assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
		// The playback intent carries the absolute path of the file behind the clicked cell.
		assertEquals(((PreviewCell) grid.getChildAt(1)).getVideo().getFile().getAbsolutePath(),
				play.getStringExtra(PlaybackActivity.INTENT_PARAM_FILENAME));

		// Each pass deletes whatever sits in cell 0. Idling the main looper lets the posted UI
		// changes run. left is the item count expected afterwards: 1, then 0.
		for (int left = 1; left >= 0; left--) {
			// The file is taken before the delete, because cell 0 shows a different clip
			// afterwards.
			File file = ((PreviewCell) grid.getChildAt(0)).getVideo().getFile();
			cellView(grid, 0, R.id.preview_img).performLongClick();
			shadowOf(Looper.getMainLooper()).idle();
			cellView(grid, 0, R.id.delete_btn).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(file.exists());
			assertEquals(left, grid.getAdapter().getCount());
		}
		// Once no items are left, the grid is hidden and the empty message is shown in its place.
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.emptyMessage).getVisibility());
	}

	@Test
	public void aLongPressShowsTheDeleteButtonAnotherCellTakesItAndAgainHidesIt() throws Exception {
		clip("a.mp4");
		clip("b.mp4");
		GridView grid = openGallery();
		// Each pair is the cell pressed and the cell whose delete button should then show, with -1
		// for none. Pressing 0 shows 0, pressing 1 moves the button to 1, and pressing 1 again
		// hides it.
		int[][] pressesAndShown = { { 0, 0 }, { 1, 1 }, { 1, -1 } };
		for (int[] step : pressesAndShown) {
			cellView(grid, step[0], R.id.preview_img).performLongClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < 2; i++) {
				// Hidden buttons must be INVISIBLE, not GONE.
				assertEquals(i == step[1] ? View.VISIBLE : View.INVISIBLE, cellView(grid, i, R.id.delete_btn).getVisibility());
			}
		}
	}

	/** The media provider's part in a scan, counted: it indexes nothing, so each scan ends with a null uri. */
	private static AtomicInteger mediaProvider() {
		AtomicInteger scans = new AtomicInteger();
		// Registered under the media authority, so the scanner's resolver calls come here on every
		// scan.
		ShadowContentResolver.registerProviderInternal("media", new HostSupport.Provider() {
			public Bundle call(String method, String arg, Bundle extras) {
				// The counter is atomic because scans call in from the scanner's thread while the
				// test thread polls it.
				scans.incrementAndGet();
				return new Bundle();
			}
		});
		return scans;
	}

	@Test
	public void eachFilesPreviewReachesItsOwnObserverThoughTheScannerIndexesNone() throws Exception {
		AtomicInteger scans = mediaProvider();
		for (String name : new String[] { "a.mp4", "b.mp4", "c.mp4" }) {
			// Empty files are enough, since only which file each observer is told about is
			// checked.
			new File(RenderingActivity.getStoragePath(), name).createNewFile();
		}
		PreviewsManager previews = new PreviewsManager(RuntimeEnvironment.getApplication(), RenderingActivity.getStoragePath());
		File[] told = new File[3];
		for (int i = 0; i < 3; i++) {
			// Copying i into an effectively final local gives each lambda its own slot in told.
			int at = i;
			previews.addObserver((file, thumb) -> told[at] = file);
		}
		// the scans run on the scanner's thread: the main thread looks at their results once the third has begun
		for (int wait = 0; scans.get() < 3 && wait < 100; wait++) {
			Thread.sleep(20);
		}
		HostSupport.waitFor(() -> told[2] != null);
		// Observer i must receive the i-th file in getFiles order, although no scan returned a
		// uri.
		assertArrayEquals(previews.getFiles(), told);
	}

	@Test
	public void aFileTheScannerCannotIndexLetsTheNextOneBeScanned() {
		// The counter is unused here; registering the provider alone makes every scan end
		// unindexed.
		mediaProvider();
		List<String> scanned = new ArrayList<String>();
		SingleMediaScanner scanner = SingleMediaScanner.getInstace();
		scanner.connect();
		for (String name : new String[] { "a.mp4", "b.mp4" }) {
			// If the first unindexed file held up the queue, the second callback would never run
			// and the wait below would not end.
			scanner.scanFile(new File(RenderingActivity.getStoragePath(), name), 3, (file, kind, thumb) -> scanned.add(file.getName()));
		}
		HostSupport.waitFor(() -> scanned.size() == 2);
		// The scanner is connected before files are queued and disconnected once both callbacks
		// have run.
		scanner.disconnect();
	}
}
