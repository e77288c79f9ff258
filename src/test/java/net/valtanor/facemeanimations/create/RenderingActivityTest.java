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
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.gallery.PlaybackActivity;
import net.valtanor.facemeanimations.model.Animation;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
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
	private static Animation animation;

	/**
	 * The catalog's animation "clip" with its downloaded files: a grey 64x64 video of one frame
	 * per coordinates line. (The catalog builds animations; here one is made by reflection.)
	 */
	private static Animation animation(String... lines) throws Exception {
		HostSupport.storageMounted();
		if (animation == null) {
			Constructor<Animation> constructor = Animation.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			animation = constructor.newInstance();
			Field id = Animation.class.getDeclaredField("id");
			id.setAccessible(true);
			id.set(animation, "clip");
		}
		animation.getVideoFilepath().getParentFile().mkdirs();
		SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(animation.getVideoFilepath(), 10);
		FileWriter coords = new FileWriter(animation.getCoordinatesFilepath());
		for (String line : lines) {
			encoder.encodeNativeFrame(Picture.create(64, 64, ColorSpace.RGB));
			coords.write(line + "\n");
		}
		encoder.finish();
		coords.close();
		return animation;
	}

	private static void writeImage(File file, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static void assertColor(int r, int g, int b, int[] actual) {
		for (int i = 0; i < 3; i++) {
			assertTrue(Arrays.toString(actual), Math.abs(new int[] {r, g, b}[i] - actual[i]) < 48);
		}
	}

	private static int[] rgb(Picture picture, int x, int y) {
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		byte[] data = rgb.getPlaneData(0);
		int off = (y * rgb.getWidth() + x) * 3;
		return new int[] {data[off] + 128, data[off + 1] + 128, data[off + 2] + 128};
	}

	@Test
	public void cameraPhotoBecomesClipInGalleryWithFace() throws Exception {
		Animation clip = animation("20 20 16 0", "32 32 32 30", "44 40 24 0");
		SourceSelect select = Robolectric.buildActivity(SourceSelect.class,
				new Intent().putExtra(SourceSelect.INTENT_PARAM_ANIMATION, clip)).setup().get();
		select.selectFromCamera(null);
		Intent camera = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 300, Color.RED);
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);

		AdjustImageActivity adjust = Robolectric.buildActivity(AdjustImageActivity.class,
				shadowOf(select).getNextStartedActivity()).setup().get();
		SurfaceView surface = (SurfaceView) adjust.findViewById(R.id.surfaceView);
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 800);
		((ViewGroup) surface.getParent()).getChildAt(1).performClick();
		Intent render = shadowOf(adjust).getNextStartedActivity();
		Bitmap face = BitmapFactory.decodeStream(new FileInputStream(render.getStringExtra(RenderingActivity.INTENT_PARAM_FACE)));
		assertEquals(128, face.getWidth());
		assertEquals(128, face.getHeight());
		int pixel = face.getPixel(64, 64);
		assertColor(255, 0, 0, new int[] {Color.red(pixel), Color.green(pixel), Color.blue(pixel)});

		final RenderingActivity rendering = Robolectric.buildActivity(RenderingActivity.class, render).setup().get();
		HostSupport.waitFor(() -> rendering.isFinishing());
		ProgressBar progress = (ProgressBar) rendering.findViewById(R.id.progressBar);
		assertEquals(3, progress.getProgress());
		Intent play = shadowOf(rendering).getNextStartedActivity();
		assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
		File video = new File(play.getStringExtra(PlaybackActivity.INTENT_PARAM_FILENAME));
		assertEquals(RenderingActivity.getStoragePath(), video.getParentFile());

		FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
		Picture[] frames = new Picture[4];
		int count = 0;
		for (Picture p; (p = grab.getNativeFrame()) != null; ) {
			frames[count++] = p.cloneCropped(); // the decoder reuses its buffer
		}
		assertEquals(clip.getFramesCount(), count);
		// The second frame's line puts the face at (32, 32): red there, the video's grey around it.
		assertColor(255, 0, 0, rgb(frames[1], 32, 32));
		assertColor(128, 128, 128, rgb(frames[1], 4, 60));
		assertColor(128, 128, 128, rgb(frames[0], 32, 32));
	}

	@Test
	public void failedRenderingRemovesItsFileAndTellsWhy() throws Exception {
		Animation broken = animation("32 32 32 0", "32 32 thirty-two 0");
		File face = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
		writeImage(face, 128, 128, Color.RED);
		String[] before = RenderingActivity.getStoragePath().list();

		final RenderingActivity rendering = Robolectric.buildActivity(RenderingActivity.class, new Intent()
				.putExtra(RenderingActivity.INTENT_PARAM_ANIMATION, broken)
				.putExtra(RenderingActivity.INTENT_PARAM_FACE, face.getAbsolutePath())).setup().get();
		HostSupport.waitFor(() -> rendering.isFinishing());
		assertEquals(1, ((ProgressBar) rendering.findViewById(R.id.progressBar)).getProgress());
		assertNull(shadowOf(rendering).getNextStartedActivity());
		assertArrayEquals(before, RenderingActivity.getStoragePath().list());
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
		assertEquals(rendering.getString(R.string.rendering_failed), message.getText().toString());
	}
}
