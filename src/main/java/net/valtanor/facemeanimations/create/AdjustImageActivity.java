/*
 * Lets the user place a photo over a background by dragging, pinching and twisting on a
 * SurfaceView, then saves the framed centre as a small JPEG face image and starts rendering.
 * onCreate decodes the photo with power-of-two downsampling and sets up three gesture detectors
 * that change the Renderer's offset, scale and rotation. It also fits the photo to the view on
 * first layout. Every change goes through requestRender, which merges pending draws on the main
 * looper. beginVideoRendering draws once more into an offscreen bitmap, saves the cropped result
 * as face.jpg, and passes its path and the forwarded animation extra to RenderingActivity.
 */
package net.valtanor.facemeanimations.create;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zenberel.alerts.Icon;
import com.zenberel.alerts.MessageBox;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.ExternalStorageWrapper;
import com.zenberel.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

public class AdjustImageActivity extends BaseActivity {

	/**
	 * Path of the photo to place; onCreate passes it straight to new File.
	 */
	public static final String INTENT_PARAM_FILENAME = "filename";
	/**
	 * Not read here; only forwarded unchanged to RenderingActivity.
	 */
	public static final String INTENT_PARAM_ANIMATION = "animation";

	private String filename;
	/**
	 * Null when decoding failed and the activity finished in onCreate; onResume and onPause check
	 * this.
	 */
	private Bitmap originalImage;
	private Bitmap background;

	private SurfaceView surfaceView;
	private Renderer renderer;
	private ScaleGestureDetector scaleDetector;
	private RotateGestureDetector rotateDetector;
	private MoveGestureDetector moveDetector;
	/**
	 * Set while a rotate or scale gesture runs, so onMove leaves the offset alone during
	 * two-finger gestures.
	 */
	private boolean rotateInProgress;
	private boolean scaleInProgress;

	private Handler mainLoopHandler = new Handler(Looper.getMainLooper());

	static private Bitmap decodePhotoFile(File photoFile)
	throws IOException {
		// Upper bound on the longer side after downsampling, reached by halving.
		final int scaleTarget = 1024;

		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();     
		// The bounds-only pass allocates no pixels. The file is opened a second time because this
		// first stream has been consumed. Each stream is closed once read.
		options.inJustDecodeBounds = true;
		try (InputStream stream = new BufferedInputStream(new FileInputStream(photoFile))) {
			BitmapFactory.decodeStream(stream, null, options);
		}

		BitmapFactory.Options finalOptions = new BitmapFactory.Options();
		// Only powers of two are used. For 3000x2000 the longer side goes 3000, 1500, 750, giving
		// inSampleSize 4 and about 750x500 pixels. Images whose sides are both at most 1024 decode
		// at full size.
		if (options.outWidth > scaleTarget || options.outHeight > scaleTarget) {
			final int max = Math.max(options.outWidth, options.outHeight);
			int divisor = 1;
			int curr = max;
			while (curr > scaleTarget) {
				curr /= 2;
				divisor *= 2;
			}
			finalOptions.inSampleSize = divisor;
		}

		try (InputStream stream = new BufferedInputStream(new FileInputStream(photoFile))) {
			return BitmapFactory.decodeStream(stream, null, finalOptions);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		filename = getIntent().getStringExtra(INTENT_PARAM_FILENAME);
		try {
			originalImage = decodePhotoFile(new File(filename));
			// A file that is there but cannot be decoded is reported as one that cannot be opened.
			if (originalImage == null)
				throw new FileNotFoundException(filename);
		} catch (IOException e) {
			// Returning before setContentView leaves originalImage null, which onResume and
			// onPause use to skip registering the activity.
			if (Log.LOG_ENABLED) {
				Log.e("Cannot open photo file");
				e.printStackTrace();
			}
			finish();
			MessageBox.show(R.string.error_no_external_storage_title, R.string.error_no_external_storage_message, Icon.WARNING);
			return;
		}

		// Drawn stretched over the whole surface behind the photo on every frame.
		background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		setContentView(R.layout.adjust_image_activity);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		renderer = new Renderer();
		surfaceView.getHolder().addCallback(renderer);

		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				scaleInProgress = false;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				scaleInProgress = true;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float diff = detector.getScaleFactor();
				// Each pinch step is damped to a quarter: a factor of 1.2 becomes 1.05 and 0.8
				// becomes 0.95. The result is clamped between 0.05 and 20.
				diff = 1.0f + (diff - 1.0f) * 0.25f;
				renderer.scale *= diff;
				if (renderer.scale < 0.05f)
					renderer.scale = 0.05f;
				if (renderer.scale > 20.0f)
					renderer.scale = 20.0f;
				renderer.requestRender();
				return true;
			}
		});

		moveDetector = new MoveGestureDetector(this, new MoveGestureDetector.OnMoveGestureListener() {

			@Override
			public void onMoveEnd(MoveGestureDetector detector) {
			}

			@Override
			public boolean onMoveBegin(MoveGestureDetector detector) {
				return true;
			}

			@Override
			public boolean onMove(MoveGestureDetector detector) {
				// A drag moves the photo by the focus point's pixel delta, but not while scaling
				// or rotating, so two-finger gestures do not also pan.
				if (!rotateInProgress && !scaleInProgress) {
					PointF diff = detector.getFocusDelta();
					renderer.offsetX += diff.x;
					renderer.offsetY += diff.y;
					renderer.requestRender();
				}
				return true;
			}
		});

		rotateDetector = new RotateGestureDetector(this, new RotateGestureDetector.OnRotateGestureListener() {

			@Override
			public void onRotateEnd(RotateGestureDetector detector) {
				rotateInProgress = false;
			}

			@Override
			public boolean onRotateBegin(RotateGestureDetector detector) {
				rotateInProgress = true;
				return true;
			}

			@Override
			public boolean onRotate(RotateGestureDetector detector) {
				// Rotation runs at a quarter speed with its sign flipped: a delta of 8 degrees
				// lowers rotation by 2.
				renderer.rotation -= detector.getRotationDegreesDelta() * 0.25f;
				renderer.requestRender();
				return true;
			}
		});

		surfaceView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Every event goes to all three detectors so each sees the full gesture stream;
				// returning true keeps the events coming.
				scaleDetector.onTouchEvent(event);
				rotateDetector.onTouchEvent(event);
				moveDetector.onTouchEvent(event);
				return true;
			}
		});

		surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Fits the whole photo on first layout. A 1080x1600 surface and a 1024x683 image
				// give sx 1.055 and sy 2.34, so the scale is 1.055. The listener then removes
				// itself so later layouts do not undo the user's zoom.
				float sx = (float) surfaceView.getWidth() / (float) originalImage.getWidth();
				float sy = (float) surfaceView.getHeight() / (float) originalImage.getHeight();
				renderer.scale = Math.min(sx, sy);
				renderer.requestRender();
				surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (originalImage != null) {
			MApplication.setCurrentActivity(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (originalImage != null) {
			MApplication.setCurrentActivity(null);
		}
	}

	private File getFaceFile() {
		// Fixed name in the app's external files directory. Each save overwrites it, and
		// RenderingActivity gets its path as an extra.
		return new File(ExternalStorageWrapper.getExternalFilesDir(null), "face.jpg");
	}

	public void beginVideoRendering(View v) {
		// The offscreen draw runs synchronously here, so face.jpg is written before
		// RenderingActivity starts.
		renderer.draw(true);

		Intent i = new Intent(this, RenderingActivity.class);
		i.putExtra(RenderingActivity.INTENT_PARAM_ANIMATION, getIntent().getSerializableExtra(INTENT_PARAM_ANIMATION));
		i.putExtra(RenderingActivity.INTENT_PARAM_FACE, getFaceFile().getAbsolutePath());
		startActivity(i);
	}

	/**
	 * Holds the photo's transform and the surface size. Drawing runs on the main looper, posted by
	 * requestRender or called directly from surfaceChanged and beginVideoRendering.
	 */
	private class Renderer implements SurfaceHolder.Callback {

		private int width;
		private int height;

		private float offsetX;
		private float offsetY;
		private float scale = 1.0f;
		private float rotation;

		/**
		 * One shared instance, so requestRender can remove a pending draw before posting a new
		 * one.
		 */
		private Runnable draw = new Runnable() {

			@Override
			public void run() {
				draw(false);
			}
		};

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// The size is stored before drawing because draw uses it both to stretch the
			// background and to centre the photo.
			this.width = width;
			this.height = height;
			renderer.draw(false);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		private void draw(boolean saveToFile) {
			SurfaceHolder sfh = surfaceView.getHolder();

			Bitmap renderBuffer = null;
			Canvas c;
			// Saving draws into an offscreen bitmap of surface size. Display locks the surface
			// canvas instead and skips the frame when lockCanvas returns null because no surface
			// is ready.
			if (saveToFile) {
				renderBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				c = new Canvas(renderBuffer);
			} else {
				c = sfh.lockCanvas();
				if (c == null) {
					return;
				}
			}

			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			Rect srcRect = new Rect(0, 0, background.getWidth(), background.getHeight());
			Rect dstRect = new Rect(0, 0, width, height);
			c.drawBitmap(background, srcRect, dstRect, null);

			// Pre-operations apply to points in reverse order: rotate about the image centre,
			// scale, translate to centre, then apply the user's offset.
			Matrix m = new Matrix();
			m.preTranslate(offsetX, offsetY);
			// Integer halves centre the scaled photo: a 1080-wide surface and a photo 1024 wide at
			// scale 1.055 give 540 - 540 = 0.
			m.preTranslate(width / 2 - (int) (originalImage.getWidth() * scale) / 2, height / 2 - (int) (originalImage.getHeight() * scale) / 2);
			m.preScale(scale, scale);
			// Rotation is about the photo's own centre in unscaled coordinates, the first
			// operation applied to each point.
			m.preRotate(rotation, originalImage.getWidth() / 2, originalImage.getHeight() / 2);
			c.drawBitmap(originalImage, m, new Paint(Paint.ANTI_ALIAS_FLAG));

			if (saveToFile) {
				saveToFile(renderBuffer);
				renderBuffer.recycle();
			} else {
				sfh.unlockCanvasAndPost(c);
			}
		}

		private void saveToFile(Bitmap b) {
			// Crop visible area
			int required_width = DIPConvertor.dptopx(107);
			int required_height = DIPConvertor.dptopx(149);

			int dest_width = 64;
			int dest_height = 64;
			while (required_width > dest_width || required_height > dest_height) {
				dest_width *= 2;
				dest_height *= 2;
			}

			Bitmap dst = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(dst);

			// The crop is the centred region of the required size. If dptopx gives 214 and 298 on
			// a 1080x1600 buffer, dx is 433 and dy is 651, so the rectangle spans 433 to 647 and
			// 651 to 949. That region is then stretched into a fixed 128x128 square.
			int dx = (b.getWidth() - required_width) / 2;
			int dy = (b.getHeight() - required_height) / 2;
			Rect srcRect = new Rect(dx, dy, b.getWidth() - dx, b.getHeight() - dy);
			Rect dstRect = new Rect(0, 0, dst.getWidth(), dst.getHeight());
			c.drawBitmap(b, srcRect, dstRect, new Paint(Paint.ANTI_ALIAS_FLAG));

			File fn = getFaceFile();
			OutputStream outputStream = null;

			try {
				// Written as JPEG at quality 80. Any failure in opening or writing aborts with a
				// RuntimeException, while errors from close are ignored.
				outputStream = new BufferedOutputStream(new FileOutputStream(fn));
				dst.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
			} catch (Exception e) { 
				throw new RuntimeException("Cannot save face", e);
			} finally {
				try {
					if (outputStream != null) outputStream.close();
				}
				catch (Exception ignored){
				}
			}

			// Released after saving, since only the file is kept.
			dst.recycle();
		}

		public void requestRender() {
			// Removing before posting merges a burst of gesture events within one loop pass into a
			// single draw with the latest values.
			mainLoopHandler.removeCallbacks(draw);
			mainLoopHandler.post(draw);
		}
	}
}
