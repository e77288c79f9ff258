/*
 * Robolectric tests for the face-adjusting step: AdjustImageActivity's handling of a missing or
 * undecodable photo and of a photo larger than its surface, plus the move and rotate gesture
 * detectors in the same package. The detector tests feed hand-built multi-pointer MotionEvents
 * from touch and record each listener call as text. One string comparison then checks both the
 * order of begin, update and end calls and every delta.
 */
package net.valtanor.facemeanimations.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdjustImageActivityTest {
	/** A touch event with pointers at the given x, y pairs; action may carry a pointer index. */
	private static MotionEvent touch(int action, float... xy) {
		// Pointer i gets id i and coordinates xy[2i], xy[2i+1]; integer division drops an odd
		// trailing value.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta and button state, edge flags, source and flags are all 0 and both precisions
		// 1, so only the action and the pointers vary between events.
		return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void missingPhotoFinishesAndTheMessageWaitsForTheSourceScreen() throws Exception {
		HostSupport.storageMounted();
		// SourceSelect is built and paused so it sits underneath while AdjustImageActivity fails.
		ActivityController<SourceSelect> select = Robolectric.buildActivity(SourceSelect.class).setup().pause();
		// Only create runs, as the activity finishes during it.
		AdjustImageActivity adjust = Robolectric.buildActivity(AdjustImageActivity.class, new Intent()
				.putExtra(AdjustImageActivity.INTENT_PARAM_FILENAME, "/no/such/photo.jpg")).create().get();
		assertTrue(adjust.isFinishing());
		// The message is read only after SourceSelect resumes, once the failing screen has gone.
		select.resume();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
		assertEquals(adjust.getString(R.string.error_no_external_storage_message), message.getText().toString());

		// A photo file that is there but cannot be decoded ends the same way.
		File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.jpg");
		// A zero-byte file exists but cannot be decoded.
		empty.createNewFile();
		adjust = Robolectric.buildActivity(AdjustImageActivity.class, new Intent()
				.putExtra(AdjustImageActivity.INTENT_PARAM_FILENAME, empty.getAbsolutePath())).setup().get();
		assertTrue(adjust.isFinishing());
	}

	@Test
	public void photoLargerThanTheSurfaceIsCentredInTheSavedFace() throws Exception {
		HostSupport.storageMounted();
		// A red 640x480 photo whose centre lies in a green band.
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Paint green = new Paint();
		green.setColor(Color.GREEN);
		// The band spans rows 200 to 280, so the photo's centre at (320, 240) is green and the
		// areas above and below are red.
		new Canvas(photo).drawRect(0, 200, 640, 280, green);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		AdjustImageActivity adjust = Robolectric.buildActivity(AdjustImageActivity.class, new Intent()
				.putExtra(AdjustImageActivity.INTENT_PARAM_FILENAME, file.getAbsolutePath())).setup().get();
		HostSupport.waitFor(() -> true);
		SurfaceView surface = (SurfaceView) adjust.findViewById(R.id.surfaceView);
		// The test needs a surface smaller than the photo in both directions.
		assertTrue(surface.getWidth() < 640 && surface.getHeight() < 480);
		// The fake holder announces the surface at the view's own size.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
		((ViewGroup) surface.getParent()).getChildAt(1).performClick();
		Intent render = shadowOf(adjust).getNextStartedActivity();
		Bitmap face = BitmapFactory.decodeStream(new FileInputStream(render.getStringExtra(RenderingActivity.INTENT_PARAM_FACE)));
		int pixel = face.getPixel(64, 64);
		// (64, 64) is the centre of a 128-pixel face; green there with little red means the
		// photo's centre landed in the face's centre.
		assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 50);
	}

	@Test
	public void moveFollowsThePointersCentreAcrossASecondFinger() {
		final List<String> calls = new ArrayList<String>();
		MoveGestureDetector detector = new MoveGestureDetector(RuntimeEnvironment.getApplication(),
				new MoveGestureDetector.OnMoveGestureListener() {
					public boolean onMoveBegin(MoveGestureDetector d) {
						calls.add("begin");
						return true;
					}

					public boolean onMove(MoveGestureDetector d) {
						calls.add("move " + d.getFocusDelta().x + "," + d.getFocusDelta().y);
						return true;
					}

					public void onMoveEnd(MoveGestureDetector d) {
						calls.add("end");
					}
				});
		detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		// One finger moving from (10, 10) to (15, 20) gives the delta 5,10.
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 20));
		// The second finger moves the centre to (25, 20) without any motion.
		detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 15, 20, 35, 20));
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 20, 35, 20));
		// The centre of the two fingers goes from (25, 20) to (27, 24), a delta of 2,4.
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 17, 24, 37, 24));
		// Lifting it moves the centre back to the first finger, again without any motion.
		detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 17, 24, 37, 24));
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 17, 24));
		// Back to one finger, x going from 17 to 18 gives 1,0.
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 18, 24));
		detector.onTouchEvent(touch(MotionEvent.ACTION_UP, 18, 24));
		// No reported delta holds the jumps of the centre from (15, 20) to (25, 20) or from (27,
		// 24) to (17, 24), so adding or lifting a finger never counts as motion.
		assertEquals("[begin, move 5.0,10.0, move 0.0,0.0, move 2.0,4.0, move 1.0,0.0, end]", calls.toString());
	}

	@Test
	public void rotationIsTheTurnOfTheLineBetweenTwoFingers() {
		final List<String> calls = new ArrayList<String>();
		RotateGestureDetector detector = new RotateGestureDetector(RuntimeEnvironment.getApplication(),
				new RotateGestureDetector.OnRotateGestureListener() {
					public boolean onRotateBegin(RotateGestureDetector d) {
						calls.add("begin");
						return true;
					}

					public boolean onRotate(RotateGestureDetector d) {
						calls.add("rotate " + Math.round(d.getRotationDegreesDelta()));
						return true;
					}

					public void onRotateEnd(RotateGestureDetector d) {
						calls.add("end");
					}
				});
		detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 0));
		// The line between the fingers starts along the x axis, at 0 degrees.
		detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0));
		// Clockwise on the screen (y points down) by 45 degrees, then by 20 across the 180 line.
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 100, 100));
		// The second finger now sits 100 pixels away at 170 degrees, 125 past the previous 45,
		// reported as -125 like the first turn.
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, -98.48f, 17.36f));
		// At -170 degrees, i.e. 190, the turn from 170 is 20 clockwise; the expected -20 rather
		// than 340 shows the delta is taken the short way across 180.
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, -98.48f, -17.36f));
		detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, -98.48f, -17.36f));
		// With one finger left, movement no longer rotates; the list ends with end and no further
		// rotate.
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 3, 3));
		// Clockwise turns on screen come out negative: 45 degrees clockwise is -45.
		assertEquals("[begin, rotate -45, rotate -125, rotate -20, end]", calls.toString());
	}
}
