package net.valtanor.facemeanimations.create;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;

import com.zenberel.alerts.Icon;
import com.zenberel.alerts.MessageBox;
import com.zenberel.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.gallery.PlaybackActivity;
import net.valtanor.facemeanimations.model.Animation;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.ColorUtil;

/**
 * Renders the chosen animation with the user's face (the file written by AdjustImageActivity) into
 * a new clip in getStoragePath, then plays it.
 */
public class RenderingActivity extends BaseActivity {

	public static final String INTENT_PARAM_ANIMATION = "animation";
	public static final String INTENT_PARAM_FACE = "face";

	private ProgressBar progressBar;

	public static File getStoragePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "FaceMe");
		dir.mkdirs();
		return dir;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rendering_activity);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		Animation animation = (Animation) getIntent().getSerializableExtra(INTENT_PARAM_ANIMATION);
		String face = getIntent().getStringExtra(INTENT_PARAM_FACE);
		progressBar.setMax(animation.getFramesCount());
		new RenderOperation(animation, face).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MApplication.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MApplication.setCurrentActivity(null);
	}

	/**
	 * Decodes the animation's video frame by frame, draws the face on each frame and encodes the
	 * result into a new clip in getStoragePath. On any error the partial clip is deleted and null
	 * is returned.
	 */
	private class RenderOperation extends AsyncTask<Void, Integer, File> {
		private Animation animation;
		private String face;

		RenderOperation(Animation animation, String face) {
			this.animation = animation;
			this.face = face;
		}

		@Override
		protected File doInBackground(Void... params) {
			File out = new File(getStoragePath(), animation.getId() + "_" + System.currentTimeMillis() + ".mp4");
			SeekableByteChannel input = null;
			SeekableByteChannel output = null;
			BufferedReader coords = null;
			try {
				input = NIOUtils.readableChannel(animation.getVideoFilepath());
				output = NIOUtils.writableChannel(out);
				FrameGrab grab = FrameGrab.createFrameGrab(input);
				// The clip keeps the animation's frame rate.
				DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
				SequenceEncoder encoder = SequenceEncoder.createWithFps(output, Rational.R((int) Math.round(meta.getTotalFrames() / meta.getTotalDuration()), 1));
				coords = new BufferedReader(new FileReader(animation.getCoordinatesFilepath()));
				InputStream faceInput = new FileInputStream(face);
				Bitmap faceImage = BitmapFactory.decodeStream(faceInput);
				faceInput.close();
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				int frames = animation.getFramesCount();
				for (int i = 0; i < frames; i++) {
					Picture picture = grab.getNativeFrame();
					if (picture == null) {
						break;
					}
					Bitmap frame = toBitmap(picture);
					// A line of the coordinates file is "centerX centerY size angle": the centre of
					// the face and the side of its square in video pixels, and its clockwise
					// rotation in degrees, e.g. "160 112.5 96 -12".
					String[] line = coords.readLine().trim().split("\\s+");
					float x = Float.parseFloat(line[0]);
					float y = Float.parseFloat(line[1]);
					float half = Float.parseFloat(line[2]) / 2;
					Canvas c = new Canvas(frame);
					c.rotate(Float.parseFloat(line[3]), x, y);
					c.drawBitmap(faceImage, null, new RectF(x - half, y - half, x + half, y + half), paint);
					encoder.encodeNativeFrame(toPicture(frame));
					frame.recycle();
					publishProgress(i + 1);
				}
				encoder.finish();
				return out;
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Cannot render animation " + animation.getId());
					e.printStackTrace();
				}
				NIOUtils.closeQuietly(output);
				out.delete();
				return null;
			} finally {
				NIOUtils.closeQuietly(input);
				NIOUtils.closeQuietly(output);
				try {
					if (coords != null) coords.close();
				} catch (Exception ignored) {
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(File result) {
			if (result != null) {
				Intent i = new Intent(RenderingActivity.this, PlaybackActivity.class);
				i.putExtra(PlaybackActivity.INTENT_PARAM_FILENAME, result.getAbsolutePath());
				startActivity(i);
			} else {
				MessageBox.show(R.string.error, R.string.rendering_failed, Icon.WARNING);
			}
			finish();
		}
	}

	/**
	 * jcodec keeps samples as signed bytes, value - 128; its RGB plane holds r, g, b per pixel.
	 * The picture may be taller than the video (rounded up to 16 rows): the crop is the video.
	 */
	private static Bitmap toBitmap(Picture picture) {
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		int width = picture.getCroppedWidth();
		int height = picture.getCroppedHeight();
		byte[] data = rgb.getPlaneData(0);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int off = (y * rgb.getWidth() + x) * 3;
				pixels[y * width + x] = 0xff000000 | ((data[off] + 128) << 16) | ((data[off + 1] + 128) << 8) | (data[off + 2] + 128);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static Picture toPicture(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Picture picture = Picture.create(width, height, ColorSpace.RGB);
		byte[] data = picture.getPlaneData(0);
		for (int i = 0; i < pixels.length; i++) {
			data[i * 3] = (byte) (((pixels[i] >> 16) & 0xff) - 128);
			data[i * 3 + 1] = (byte) (((pixels[i] >> 8) & 0xff) - 128);
			data[i * 3 + 2] = (byte) ((pixels[i] & 0xff) - 128);
		}
		return picture;
	}
}
