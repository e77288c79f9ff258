/*
 * Stand-in for the CoverFlowOpenGL cover-flow widget (an OpenGL renderer, not rebuilt here).
 * (Completed by the catalog issue.)
 */
package com.fengji.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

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

	public CoverFlowOpenGL(Context context) {
		super(context);
	}

	public void setCoverFlowListener(CoverFlowListener listener) {
		this.listener = listener;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void invalidateAll() {
		invalidate();
	}

	public void invalidateOne(int position) {
		invalidate();
	}
}
