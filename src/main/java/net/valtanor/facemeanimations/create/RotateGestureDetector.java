package net.valtanor.facemeanimations.create;

import android.content.Context;
import android.view.MotionEvent;

/**
 * (Completed by the create issue.)
 */
public class RotateGestureDetector {
	public interface OnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector);
		public boolean onRotateBegin(RotateGestureDetector detector);
		public void onRotateEnd(RotateGestureDetector detector);
	}

	public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
	}

	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public float getRotationDegreesDelta() {
		return 0;
	}
}
