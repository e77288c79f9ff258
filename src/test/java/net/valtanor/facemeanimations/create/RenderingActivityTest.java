/*
 * Robolectric tests that follow a photo through SourceSelect, AdjustImageActivity and
 * RenderingActivity into a video clip, and check that a broken coordinates file ends rendering
 * without leaving a file behind. The helpers decode clips with jcodec: frames collects every frame
 * of a file and rgb reads one pixel. Together they let the test compare the rendered clip with the
 * wave video at the spots wave.dat marks as face and not face. Colours are compared with
 * assertColor, which allows for compression. The wave animation and its coordinates file come from
 * the shared Storage, so the failure test restores the file it damages.
 */
package net.valtanor.facemeanimations.create;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.gallery.PlaybackActivity;
import net.valtanor.facemeanimations.model.Animation;
import net.valtanor.facemeanimations.model.ListItem;
import net.valtanor.facemeanimations.model.Storage;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RenderingActivityTest {
	private static final int[] BLUE = {0, 0, 255}; // the wave video is red to orange

	/** The free animation "wave" from the catalog's list: Storage ships its video and coordinates on the first start. */
	private static Animation wave() {
		HostSupport.storageMounted();
		for (ListItem item : Storage.getInstance().getAllAnimationsAndPacksSorted()) {
			if (item.getId().equals("wave")) {
				return (Animation) item;
			}
		}
		throw new AssertionError("no wave in the catalog");
	}

	private static void writeImage(File file, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static void assertColor(int[] expected, int[] actual) {
		for (int i = 0; i < 3; i++) {
			// Each channel may differ by up to 47, which absorbs JPEG and video compression of
			// solid colours.
			assertTrue(Arrays.toString(expected) + " " + Arrays.toString(actual), Math.abs(expected[i] - actual[i]) < 48);
		}
	}

	private static int[] rgb(Picture picture, int x, int y) {
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		byte[] data = rgb.getPlaneData(0);
		// Plane 0 holds interleaved RGB, three bytes a pixel, so pixel (4, 60) of a W-wide frame
		// starts at byte (60W + 4) * 3.
		int off = (y * rgb.getWidth() + x) * 3;
		// 128 is added to each signed sample to bring it into 0 to 255.
		return new int[] {data[off] + 128, data[off + 1] + 128, data[off + 2] + 128};
	}

	private static List<Picture> frames(File video) throws Exception {
		FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
		List<Picture> frames = new ArrayList<Picture>();
		// Frames are read until getNativeFrame returns null at the end of the file.
		for (Picture p; (p = grab.getNativeFrame()) != null; ) {
			frames.add(p.cloneCropped()); // the decoder reuses its buffer
		}
		return frames;
	}

	@Test
	public void cameraPhotoBecomesClipInGalleryWithFace() throws Exception {
		Animation wave = wave();
		SourceSelect select = Robolectric.buildActivity(SourceSelect.class,
				new Intent().putExtra(SourceSelect.INTENT_PARAM_ANIMATION, wave)).setup().get();
		// The camera option starts ACTION_IMAGE_CAPTURE with an output URI; the test plays the
		// camera by writing a 300 by 300 blue JPEG to that path, then returns RESULT_OK with no
		// data.
		select.selectFromCamera(null);
		Intent camera = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 300, Color.BLUE);
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);

		AdjustImageActivity adjust = Robolectric.buildActivity(AdjustImageActivity.class,
				shadowOf(select).getNextStartedActivity()).setup().get();
		SurfaceView surface = (SurfaceView) adjust.findViewById(R.id.surfaceView);
		// The surface is announced as 480 by 800 before the face is saved.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 800);
		((ViewGroup) surface.getParent()).getChildAt(1).performClick();
		Intent render = shadowOf(adjust).getNextStartedActivity();
		Bitmap face = BitmapFactory.decodeStream(new FileInputStream(render.getStringExtra(RenderingActivity.INTENT_PARAM_FACE)));
		// The saved face is 128 pixels square although the photo was 300 pixels wide.
		assertEquals(128, face.getWidth());
		assertEquals(128, face.getHeight());
		int pixel = face.getPixel(64, 64);
		assertColor(BLUE, new int[] {Color.red(pixel), Color.green(pixel), Color.blue(pixel)});

		final RenderingActivity rendering = Robolectric.buildActivity(RenderingActivity.class, render).setup().get();
		// Rendering is not done when setup returns, so the test polls until the activity finishes
		// itself.
		HostSupport.waitFor(() -> rendering.isFinishing());
		ProgressBar progress = (ProgressBar) rendering.findViewById(R.id.progressBar);
		// The progress bar ends at the frame count, one step per frame.
		assertEquals(wave.getFramesCount(), progress.getProgress());
		Intent play = shadowOf(rendering).getNextStartedActivity();
		assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
		File video = new File(play.getStringExtra(PlaybackActivity.INTENT_PARAM_FILENAME));
		// The clip lands in RenderingActivity's storage directory.
		assertEquals(RenderingActivity.getStoragePath(), video.getParentFile());

		List<Picture> clip = frames(video), original = frames(wave.getVideoFilepath());
		// The clip has one frame for each frame of the animation.
		assertEquals(wave.getFramesCount(), clip.size());
		// wave.dat puts the 24-pixel face of frame 2 at (36, 31) and that of frame 7 at (28, 29):
		// (45, 31) is face in frame 2 only; the rest keeps the video's own colour.
		assertColor(BLUE, rgb(clip.get(2), 45, 31));
		// A point away from either face keeps the original frame's colour, within tolerance.
		assertColor(rgb(original.get(2), 4, 60), rgb(clip.get(2), 4, 60));
		assertColor(rgb(original.get(7), 45, 31), rgb(clip.get(7), 45, 31));
	}

	@Test
	public void failedRenderingRemovesItsFileAndTellsWhy() throws Exception {
		Animation wave = wave();
		File coords = wave.getCoordinatesFilepath();
		// The file is shared through Storage with the other tests, so its bytes are kept and
		// written back in finally.
		byte[] downloaded = Files.readAllBytes(coords.toPath());
		File face = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
		writeImage(face, 128, 128, Color.BLUE);
		// The listing taken before rendering shows afterwards whether a clip file was left.
		String[] before = RenderingActivity.getStoragePath().list();
		try {
			// a broken download: the second line's size is no number
			Files.write(coords.toPath(), "32 32 24 0\n34 32 twenty-four 6\n".getBytes("UTF-8"));
			final RenderingActivity rendering = Robolectric.buildActivity(RenderingActivity.class, new Intent()
					.putExtra(RenderingActivity.INTENT_PARAM_ANIMATION, wave)
					.putExtra(RenderingActivity.INTENT_PARAM_FACE, face.getAbsolutePath())).setup().get();
			HostSupport.waitFor(() -> rendering.isFinishing());
			// Progress 1 means the first line was used before the second failed to parse.
			assertEquals(1, ((ProgressBar) rendering.findViewById(R.id.progressBar)).getProgress());
			assertNull(shadowOf(rendering).getNextStartedActivity());
			// The same listing afterwards means the partly written clip was deleted.
			assertArrayEquals(before, RenderingActivity.getStoragePath().list());
			TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
			assertEquals(rendering.getString(R.string.rendering_failed), message.getText().toString());
		} finally {
			Files.write(coords.toPath(), downloaded);
		}
	}
}
