/*
 * Stand-in for the CoverFlowOpenGL cover-flow widget (an OpenGL renderer, not rebuilt here).
 * A plain View that keeps one tile on top: it draws that tile's image (and a badge when the
 * listener asks for one), a horizontal swipe brings the next or previous tile on top, a tap on
 * the view clicks the top tile, and onViewReady is called once the view is first laid out.
 * As the original caches a tile's texture, an image is asked for once and kept until the tile is
 * invalidated; a missing image (null) is asked for again on the next draw.
 */
package com.fengji.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.HashMap;
import java.util.Map;

public class CoverFlowOpenGL extends View {
	public interface CoverFlowListener {
		public int getCount(CoverFlowOpenGL view);
		public Bitmap getImage(CoverFlowOpenGL view, int position);
		public void tileOnTop(CoverFlowOpenGL view, int position);
		public void topTileClicked(CoverFlowOpenGL view, int position);
		public void onViewReady();
		public boolean shouldDrawBadge(int position);
	}

	private CoverFlowListener listener;
	private final Map<Integer, Bitmap> images = new HashMap<Integer, Bitmap>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final int touchSlop;
	private int top = 0;
	private float downX;
	private boolean ready = false;

	public CoverFlowOpenGL(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setCoverFlowListener(CoverFlowListener listener) {
		this.listener = listener;
	}

	public void onPause() {
	}

	public void onResume() {
		invalidate();
	}

	/** Drops every kept image: the tiles are asked for again. */
	public void invalidateAll() {
		images.clear();
		invalidate();
	}

	public void invalidateOne(int position) {
		images.remove(position);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!ready && listener != null) {
			ready = true;
			listener.onViewReady();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = listener == null ? 0 : listener.getCount(this);
		if (count == 0)
			return;
		top = Math.min(top, count - 1);
		Bitmap image = images.get(top);
		if (image == null) {
			image = listener.getImage(this, top);
			if (image != null)
				images.put(top, image);
		}
		int side = Math.min(getWidth(), getHeight()) * 2 / 3;
		int left = (getWidth() - side) / 2, upper = (getHeight() - side) / 2;
		if (image != null)
			canvas.drawBitmap(image, null, new Rect(left, upper, left + side, upper + side), paint);
		if (listener.shouldDrawBadge(top)) {
			paint.setColor(Color.RED);
			canvas.drawCircle(left + side, upper, side / 8f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = listener == null ? 0 : listener.getCount(this);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP && count > 0) {
			float dx = event.getX() - downX;
			top = Math.min(top, count - 1);
			if (Math.abs(dx) <= touchSlop) {
				listener.topTileClicked(this, top);
			} else {
				// a swipe to the left brings the next tile, to the right the previous one
				int next = Math.max(0, Math.min(count - 1, top + (dx < 0 ? 1 : -1)));
				if (next != top) {
					top = next;
					listener.tileOnTop(this, top);
					invalidate();
				}
			}
		}
		return true;
	}
}
