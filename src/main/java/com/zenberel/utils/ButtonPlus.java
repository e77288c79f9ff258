/*
 * A Button subclass that sets its font from styled attributes and darkens its own background with
 * a colour filter to show whether it is disabled, pressed or focused. init reads the attributes
 * once, at construction, and picks a typeface through FontsManager. The two background setters
 * keep a mutated reference to the new background. On each state change, drawableStateChanged
 * compares the view's state with previousState and calls a changeTo method only when they differ.
 * Each changeTo method sets the filter, records the new state and invalidates.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import net.valtanor.facemeanimations.R;

public class ButtonPlus extends Button {
	protected enum State {
		UNDEFINED, NORMAL, DISABLED, FOCUSED, PRESSED
	}
	/**
	 * Starts as NORMAL, so an untouched enabled button never triggers a filter reset; only real
	 * transitions reach a changeTo method.
	 */
	protected State previousState = State.NORMAL;
	protected boolean autoAdjustsImage = true;
	/**
	 * Stays null until one of the background setters below succeeds, and while it is null,
	 * drawableStateChanged applies no tint at all.
	 */
	protected Drawable originalBackground;

	public ButtonPlus(final Context context) {
		super(context);
		init(context, null);
	}

	public ButtonPlus(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ButtonPlus(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	protected void init(final Context context, final AttributeSet attrs) {
		// In layout preview, no attributes are read and no font is loaded; autoAdjustsImage keeps
		// its default of true.
		if (this.isInEditMode() == false) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.Plus);
			// index 0: custom font name, index 1: auto adjust image flag
			String customFontName = a.getString(0);
			this.autoAdjustsImage = a.getBoolean(1, true);
			// A missing or empty name falls back to the default font; FontsManager throws a
			// RuntimeException if the asset cannot be loaded, so construction fails.
			if (TextUtils.isEmpty(customFontName) == false) {
				Typeface typeface = FontsManager.getTypeface(customFontName);
				this.setTypeface(typeface);
			} else {
				Typeface typeface = FontsManager.getDefaultTypeface();
				this.setTypeface(typeface);
			}
			a.recycle();
		}
	}

	@Override
	protected void drawableStateChanged() {
		// The checks run in priority order, disabled before pressed before focused before normal,
		// so a button that is both pressed and focused gets the pressed filter.
		if ((this.autoAdjustsImage == true)
				&& (this.originalBackground != null)) {
			if (this.isEnabled() == false) {
				if (this.previousState != State.DISABLED) {
					this.changeToDisabledState();
				}
			} else if (this.isPressed()) {
				if (this.previousState != State.PRESSED) {
					this.changeToPressedState();
				}
			} else if (this.isFocused()) {
				if (this.previousState != State.FOCUSED) {
					this.changeToFocusedState();
				}
			} else if (this.previousState != State.NORMAL) {
				this.changeToNormalState();
			}
		}
		// Called last so the base Button still updates its own drawable state after the tint has
		// changed.
		super.drawableStateChanged();
	}

	@Override
	public void setBackgroundDrawable(final Drawable d) {
		super.setBackgroundDrawable(d);
		try {
			this.originalBackground = d;
			// mutate keeps the colour filter from reaching other drawables built from the same
			// resource; a null drawable throws here and clears the reference.
			this.originalBackground.mutate();
		} catch (Exception e) {
			this.originalBackground = null;
		}
	}

	@Override
	public void setBackgroundResource(final int resid) {
		super.setBackgroundResource(resid);
		try {
			// Read after super so the reference is the drawable that was just loaded from the
			// resource.
			this.originalBackground = this.getBackground();
			this.originalBackground.mutate();
		} catch (Exception e) {
			this.originalBackground = null;
		}
	}

	protected void changeToNormalState() {
		this.originalBackground.setColorFilter(null);
		this.previousState = State.NORMAL;
		this.invalidate();
	}

	protected void changeToFocusedState() {
		// SRC_ATOP paints the filter colour only over pixels the background already covers, so
		// transparent areas stay transparent.
		this.originalBackground.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
		this.previousState = State.FOCUSED;
		this.invalidate();
	}

	protected void changeToPressedState() {
		this.originalBackground.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
		this.previousState = State.PRESSED;
		this.invalidate();
	}

	protected void changeToDisabledState() {
		this.originalBackground.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
		this.previousState = State.DISABLED;
		this.invalidate();
	}
}
