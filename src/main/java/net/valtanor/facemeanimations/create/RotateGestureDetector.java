package net.valtanor.facemeanimations.create;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the line between the first two pointers while exactly two fingers are down at its start.
 * getRotationDegreesDelta is how far that line turned since the last event that onRotate accepted,
 * in degrees counter-clockwise as seen on the screen (whose y axis points down), from -180 to 180.
 */
public class RotateGestureDetector {
	public interface OnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector);
		public boolean onRotateBegin(RotateGestureDetector detector);
		public void onRotateEnd(RotateGestureDetector detector);
	}

	private OnRotateGestureListener listener;
	private boolean inProgress;
	private double prevAngle;
	private float rotationDelta;

	public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
		this.listener = listener;
	}

	private static double angle(MotionEvent event) {
		return Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				prevAngle = angle(event);
				inProgress = listener.onRotateBegin(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (inProgress) {
				double angle = angle(event);
				// atan2 grows clockwise on the screen, so the turn back is prev - angle.
				double delta = prevAngle - angle;
				delta = (delta + 540) % 360 - 180;
				rotationDelta = (float) delta;
				if (listener.onRotate(this)) {
					prevAngle = angle;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (inProgress) {
				listener.onRotateEnd(this);
			}
			inProgress = false;
			break;
		}
		return inProgress;
	}

	public float getRotationDegreesDelta() {
		return rotationDelta;
	}
}
