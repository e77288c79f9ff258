/*
 * Caps the size a parent offers this RelativeLayout at optional pixel limits read from XML, then
 * measures normally with the reduced size. The limits are read once, in the attribute constructor,
 * and applied on every measure pass.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.valtanor.facemeanimations.R;

public class MaxWidthRelativeLayout extends RelativeLayout {
	/**
	 * Integer.MAX_VALUE means no limit; the single-argument constructor keeps both fields at this
	 * value.
	 */
	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;

	public MaxWidthRelativeLayout(Context context) {
		super(context);
	}

	public MaxWidthRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributesArray = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidth);
		maxWidth = attributesArray.getDimensionPixelSize(0, Integer.MAX_VALUE);
		maxHeight = attributesArray.getDimensionPixelSize(1, Integer.MAX_VALUE);
		attributesArray.recycle();
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	
		if (widthSize > maxWidth) {
			widthSize = maxWidth;
		}
	
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	
		if (heightSize > maxHeight) {
			heightSize = maxHeight;
		}
	
		// The parent's mode is kept and only the size shrinks, e.g. EXACTLY 1080 with a 600 limit
		// becomes EXACTLY 600.
		super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
	}
}
