/*
 * Checks the custom views in com.zenberel.utils by measuring, scrolling and touching them inside a
 * plain Activity. CenteredListView is tested for which cells it builds around the selection, for
 * settling on a tap, for wrapping in infinite mode and for a fling made before it has an adapter.
 * MaxWidthRelativeLayout is tested for capping its measured size. ButtonPlus is tested for its
 * font attribute and for the colour filter it puts on its background as pressed and enabled
 * change. The shown helper assumes that the list's first child holds one TextView per built cell.
 */
package com.zenberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.valtanor.facemeanimations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The com.zenberel.utils views. */
@RunWith(RobolectricTestRunner.class)
public class UtilViewsTest {
	/**
	 * JUnit makes a new test-class instance for each test, so every test places its views in a
	 * fresh activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void centeredListViewShowsSelectsAndWraps() {
		// Five cells of 100 px in a 500 px view: the selected cell sits in the middle.
		CenteredListView list = new CenteredListView(activity);
		list.setCellHeight(100);
		final int[] selected = { -1 };
		list.setOnItemSelectedListener((parent, position) -> selected[0] = position);
		activity.setContentView(list, new ViewGroup.LayoutParams(200, 500));
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c", "d", "e")));
		shadowOf(Looper.getMainLooper()).idle();
		// Only a to d are built, not e, so the list builds the cells near its visible area rather
		// than one cell per adapter item.
		assertEquals(set("a", "b", "c", "d"), shown(list));

		// Selecting index 3 ("d") moves the built window by one cell, to b through e.
		list.setSelectedIndex(3);
		assertEquals(3, list.getSelectedIndex());
		assertEquals(set("b", "c", "d", "e"), shown(list));

		// Far above the first cell, a finite list snaps back to it.
		list.scrollTo(0, list.getScrollY() - 1000);
		// The list is first scrolled 1000 px up, ten cells past "a". A tap then settles it on
		// index 0 rather than on a position before the first item.
		tap(list);
		assertEquals(0, selected[0]);

		// Infinite: the cells above the first one repeat the last ones.
		list.setInfinite(true);
		// The same adapter is set again after infinite mode is switched on, so the cells are built
		// afresh under the new mode.
		list.setAdapter(list.getAdapter());
		// Starting from index 0, one cell (100 px) up centres the cell before "a", which wraps to
		// "e", the last item. Tapping there selects index 4, and both the listener and
		// getSelectedIndex report it.
		list.scrollTo(0, list.getScrollY() - 100);
		assertEquals(set("b", "c", "d", "e", "a"), shown(list));
		tap(list);
		assertEquals(4, selected[0]);
		assertEquals(4, list.getSelectedIndex());
	}

	@Test
	public void centeredListViewFlungBeforeItHasAnAdapterStops() {
		CenteredListView list = new CenteredListView(activity);
		activity.setContentView(list, new ViewGroup.LayoutParams(200, 500));
		shadowOf(Looper.getMainLooper()).idle();
		// A fling with velocity 2000 before any adapter is set must finish without error and leave
		// the adapter null.
		list.fling(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(list.getAdapter());
	}

	@Test
	public void maxWidthRelativeLayoutCapsAtItsAttributes() {
		MaxWidthRelativeLayout layout = new MaxWidthRelativeLayout(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.maxWidth, "120px").addAttribute(R.attr.maxHeight, "80px").build());
		// Exact specs of 500 by 300 are cut down to the attribute caps of 120 by 80. Specs of 100
		// by 60 are already below the caps and are kept, so the caps only ever shrink.
		layout.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(120, layout.getMeasuredWidth());
		assertEquals(80, layout.getMeasuredHeight());
		layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
		assertEquals(100, layout.getMeasuredWidth());
		assertEquals(60, layout.getMeasuredHeight());
	}

	@Test
	public void buttonPlusFontAndTint() {
		ButtonPlus button = new ButtonPlus(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.customFont, "fonts/baveuse.otf").build());
		// FontsManager hands back the very same Typeface object for a path, and ButtonPlus uses
		// that object.
		assertSame(FontsManager.getTypeface("fonts/baveuse.otf"), button.getTypeface());
		// An unknown font path makes the constructor throw a RuntimeException whose message
		// contains the path.
		RuntimeException missing = assertThrows(RuntimeException.class, () -> new ButtonPlus(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.customFont, "fonts/none.otf").build()));
		assertTrue(missing.getMessage().contains("fonts/none.otf"));

		button.setBackgroundResource(R.drawable.smile1);
		// The drawable is read once and then checked after each state change, which proves that
		// ButtonPlus changes this Drawable's filter rather than swapping the background.
		Drawable background = button.getBackground();
		button.setPressed(true);
		// Pressing sets a SRC_ATOP filter, releasing clears it, and disabling sets a second
		// SRC_ATOP filter with its own colour.
		assertEquals(new PorterDuffColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());
		button.setPressed(false);
		assertNull(background.getColorFilter());
		button.setEnabled(false);
		assertEquals(new PorterDuffColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());

		// autoAdjustsImage="false" keeps the background as it is.
		ButtonPlus plain = new ButtonPlus(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.autoAdjustsImage, "false").build());
		plain.setBackgroundResource(R.drawable.smile2);
		plain.setPressed(true);
		// With autoAdjustsImage false, pressing leaves no filter on the background.
		assertNull(plain.getBackground().getColorFilter());
	}

	/**
	 * Sends a DOWN and then an UP straight to onTouchEvent at (100, 250), the centre of the 200 by
	 * 500 view, with no move in between.
	 */
	private static void tap(CenteredListView list) {
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 250, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 250, 0));
	}

	/**
	 * Reads the texts of the children of the list's first child. The result is a set, so order and
	 * repeats do not count.
	 */
	private static Set<String> shown(CenteredListView list) {
		ViewGroup container = (ViewGroup) list.getChildAt(0);
		Set<String> texts = new HashSet<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			texts.add(((TextView) container.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	private static Set<String> set(String... texts) {
		return new HashSet<String>(Arrays.asList(texts));
	}
}
