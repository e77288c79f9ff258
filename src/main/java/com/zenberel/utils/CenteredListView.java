package com.zenberel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

// centered list view supports infinite scrolling as well
public class CenteredListView extends ScrollView {

	// this container will contain all the visible children
	private RelativeLayout container;

	// size of container
	private static final int CONTAINER_SIZE = 100000;
	// start position
	private static final int CONTAINER_MIDDLE = CONTAINER_SIZE / 2;

	// used to layout the container correctly
	private int cellHeight;
	// using for infinite scrolling
	private boolean infinite;

	// list adapter (the same as anywhere else)
	private Adapter adapter;

	// index of selected item (in adapter)
	private int selectedIndex;

	// this is used for removing far children
	private Map<Integer, View> visibleViews;
	// removed views kept for reuse by the adapter
	private LinkedList<View> viewsToReuse;

	// this is used for throwing a scroll view
	private Scroller scroller;

	/**
	 * Only created outside edit mode, so it stays null in the layout editor.
	 */
	private Handler mainLoopHandler;

	// onScroll events are ignored until the first layout has finished
	private boolean layoutFinished = false;

	// our scroller task
	private Runnable scrollerTask;

	// item select listener, described below
	private OnItemSelectedListener listener;

	// constructor from XML
	public CenteredListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// we never want to run main loop in edit mode
		if (isInEditMode() == false) {
			// need main loop handler
			mainLoopHandler = new Handler(Looper.getMainLooper());
		}

		visibleViews = new HashMap<Integer, View>();
		viewsToReuse = new LinkedList<View>();

		// no fading edges
		setVerticalFadingEdgeEnabled(false);
		// no scroll bars
		setVerticalScrollBarEnabled(false);
		setClickable(false);
		setFocusable(false);

		// create and init the container
		container = new RelativeLayout(context);
		// Item i sits at top CONTAINER_MIDDLE + i * cellHeight, so negative indexes lie above the
		// middle. With a cellHeight of 100 there are 500 slots each way.
		FrameLayout.LayoutParams containerLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, CONTAINER_SIZE);
		container.setLayoutParams(containerLayoutParams);
		this.addView(container);

		// wait for the first layout before setting adapter related stuff
		container.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// in case we forgot about this information
						if (cellHeight == 0) {
							// If no cell height was set, one cell is as tall as the whole view.
							cellHeight = getHeight();
						}

						// layout has finished
						layoutFinished = true;

						// scroll to the selected item
						scrollTo(0, CONTAINER_MIDDLE + selectedIndex
								* cellHeight
								- (getHeight() - cellHeight) / 2);
						// Removed after the first call, so later layouts don't reset the scroll.
						container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});

		// init scroller for flinging
		scroller = new Scroller(getContext());

		// 1. create a runnable task
		// 2. post it to the main loop
		// 3. when task executed again, scroller can be finished
		scrollerTask = new Runnable() {
			@Override
			public void run() {
				// advance the scroller
				scroller.computeScrollOffset();

				// scroll container to a computed value
				CenteredListView.this.scrollTo(0, scroller.getCurrY());

				// if finite, stop scrolling past the ends
				if (infinite == false) {
					int scrollY = getScrollY();
					int indexInContainer;
					// This is the same middle index as in currentMiddleIndex, but it is not
					// capped. A finite list stops the fling once the center passes either end, or at
					// once when it has no adapter yet.
					if (getHeight() / 2 + scrollY >= CONTAINER_MIDDLE) {
						indexInContainer = (getHeight() / 2 + scrollY - CONTAINER_MIDDLE)
								/ cellHeight;
					} else {
						indexInContainer = (getHeight() / 2 + scrollY - CONTAINER_MIDDLE)
								/ cellHeight - 1;
					}

					if (indexInContainer < 0) {
						scroller.forceFinished(true);
					}

					if ((adapter == null) || (indexInContainer >= adapter.getCount())) {
						scroller.forceFinished(true);
					}
				}

				// if scroller is not finished yet
				if (scroller.isFinished() == false) {
					// post scroller task one more time
					mainLoopHandler.post(this);
				}
				// if scroller is finished
				else {
					// snap to the item in the middle
					scrollToCenterIndex();
				}
			}
		};

	}

	// way for programmatic creating
	public CenteredListView(Context context) {
		this(context, null);
	}

	// need to lay out subviews correctly
	private void scrollToCenterIndex() {
		// if empty or unattached - do nothing
		if ((adapter == null) || (adapter.getCount() == 0)) {
			return;
		}

		// 1. need to find out item in the middle
		// 2. smooth scroll to the item
		// 3. layout views correctly

		int indexInContainer = currentMiddleIndex();

		// This centers the item: its top minus half the leftover height. For height 500,
		// cellHeight 100 and index 2: 50000 + 200 - 200 = 50000.
		smoothScrollTo(0, CONTAINER_MIDDLE + indexInContainer * cellHeight
				- (getHeight() - cellHeight) / 2);

		selectedIndex = indexInAdapter(indexInContainer);

		if (listener != null) {
			// Called after every snap, even when the selection did not change.
			listener.onItemSelected(this, selectedIndex);
		}
	}

	// get index of item in the middle (inside container)
	private int currentMiddleIndex() {
		int scrollY = getScrollY();

		// different ways for negative and positive indexes

		int indexInContainer;
		// Integer division truncates toward zero, so a negative offset takes 1 off. For an offset
		// of -50 and cellHeight 100: 0 - 1 = -1.
		if (getHeight() / 2 + scrollY >= CONTAINER_MIDDLE) {
			indexInContainer = (getHeight() / 2 + scrollY - CONTAINER_MIDDLE)
					/ cellHeight;
		} else {
			indexInContainer = (getHeight() / 2 + scrollY - CONTAINER_MIDDLE)
					/ cellHeight - 1;
		}

		// if not infinite, cap the value
		if (infinite == false) {
			if (indexInContainer < 0) {
				indexInContainer = 0;
			}

			if (indexInContainer >= adapter.getCount()) {
				indexInContainer = adapter.getCount() - 1;
			}
		}

		return indexInContainer;
	}

	// we need to perform inverse operation as well
	private int indexInAdapter(int indexInContainer) {
		int indexInAdapter;

		// This wraps a container index into 0..count-1. With count 5: 7 gives 2, -1 gives 4, -5
		// gives 0.
		if (indexInContainer >= 0) {
			indexInAdapter = indexInContainer % adapter.getCount();
		} else {
			int remainder = (-indexInContainer) % adapter.getCount();
			if (remainder == 0) {
				indexInAdapter = 0;
			} else {
				indexInAdapter = adapter.getCount() - remainder;
			}
		}

		return indexInAdapter;
	}

	// scroll listener (called when scrolling via scroller,
	// scrollTo() or smoothScrollTo())
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// if layout isn't finished yet or no adapter or empty
		if ((layoutFinished == true) && (adapter != null)
				&& (adapter.getCount() != 0)) {
			// this invocation is cheap, we can just remove invisible views,
			// add visible views and layout container

			// 1. find out first and last visible indexes
			// 2. remove views from container, to reuse later (get from adapter when no cached)
			// 3. add views to container, from cache
			// 4. layout them correctly

			// find out index range:

			int firstVisibleIndex;
			// First and last visible container slots, taken from the top and bottom edges and
			// rounded down the same way as above.
			if (t >= CONTAINER_MIDDLE) {
				firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight;
			} else {
				firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight - 1;
			}

			int lastVisibleIndex;
			if (getHeight() + t >= CONTAINER_MIDDLE) {
				lastVisibleIndex = (getHeight() + t - CONTAINER_MIDDLE)
						/ cellHeight;
			} else {
				lastVisibleIndex = (getHeight() + t - CONTAINER_MIDDLE)
						/ cellHeight - 1;
			}

			// Iterates over a copy, because removing from visibleViews during iteration would
			// throw.
			Set<Integer> indexes = new TreeSet<Integer>(visibleViews.keySet());
			for (Integer i : indexes) {
				if ((i >= firstVisibleIndex) && (i <= lastVisibleIndex)) {
					continue;
				}
				// remove view if it's invisible
				View viewToRemove = visibleViews.get(i);
				container.removeView(viewToRemove);
				visibleViews.remove(i);
				// Detached views wait here and are handed to the adapter as convertView.
				viewsToReuse.add(viewToRemove);
			}

			// some of the visible views may be already on the screen,
			// so we don't need to add them once again
			for (int i = firstVisibleIndex; i <= lastVisibleIndex; ++i) {
				if (visibleViews.get(i) == null) {
					// A finite list leaves slots outside 0..count-1 empty.
					if ((infinite == false) && (i < 0)) {
						continue;
					}

					if ((infinite == false) && (i >= adapter.getCount())) {
						continue;
					}

					int indexInAdapter = indexInAdapter(i);

					// reuse or obtain the view
					View viewToCreate = adapter.getView(indexInAdapter,
							viewsToReuse.poll(), container);

					// create and layout the container correctly
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, cellHeight);
					layoutParams.topMargin = CONTAINER_MIDDLE + i * cellHeight;
					viewToCreate.setLayoutParams(layoutParams);

					container.addView(viewToCreate);
					// Keyed by container index, so in infinite mode one adapter item can appear
					// under several keys.
					visibleViews.put(i, viewToCreate);
				}
			}
		}
	}

	// here, we initialize scrolling
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// call super
		boolean r = super.onTouchEvent(ev);

		// if event has been consumed
		if (r == true) {
			// if ACTION_UP, snap to the item in the middle
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				// if nothing has been flinged
				if (scroller.isFinished() == true) {
					// just layout container
					scrollToCenterIndex();
				}
			} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// just stop main loop
				mainLoopHandler.removeCallbacks(scrollerTask);
				// Removing the posted task and finishing the scroller ends a running fling. While
				// a fling runs, ACTION_UP leaves the snap to scrollerTask.
				scroller.forceFinished(true);
			}
		}

		return r;
	}

	// setting data source
	public void setAdapter(Adapter adapter) {
		// Views from the old adapter go into the reuse pool and may be handed to the new adapter.
		// A null adapter makes onScrollChanged do nothing.
		this.adapter = adapter;

		// about to reset
		// remove views, they should be removed once

		Set<Integer> indexes = new TreeSet<Integer>(visibleViews.keySet());
		for (Integer i : indexes) {
			// remove every visible view
			View viewToRemove = visibleViews.get(i);
			container.removeView(viewToRemove);
			visibleViews.remove(i);
			viewsToReuse.add(viewToRemove);
		}

		// scroll to the first view
		selectedIndex = 0;

		// check whether we need to determine the scroll on
		// our own or not
		int newScrollY = CONTAINER_MIDDLE + selectedIndex * cellHeight
				- (getHeight() - cellHeight) / 2;
		// scrollTo to the same position raises no onScrollChanged, so it is called directly to
		// rebuild the views.
		if (newScrollY == getScrollY()) {
			// onScroll will not be called
			onScrollChanged(0, newScrollY, 0, 0);
		} else {
			// onScroll will be called automatically
			scrollTo(0, newScrollY);
		}
	}

	// get adapter
	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Replaces ScrollView's own fling. The scroller covers 0..container height, and scrollerTask
	 * moves it forward on each main loop pass.
	 */
	@Override
	public void fling(int velocityY) {
		// we need to intercept this call and run scroller
		scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0,
				container.getHeight());

		// post to the main loop
		mainLoopHandler.post(scrollerTask);
	}

	// need to provide item select listener for future interaction (item click)
	public static interface OnItemSelectedListener {

		/**
		 * Callback method to be invoked when an item in this view has been
		 * selected.
		 * 
		 * @param parent
		 *            The CenteredListView where the selection happened
		 * @param position
		 *            The position of the view in the adapter
		 */
		void onItemSelected(CenteredListView parent, int position);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public OnItemSelectedListener getOnItemSelectedListener() {
		return listener;
	}

	// setter for cell height
	public void setCellHeight(int height) {
		// Every index computation divides by this value. A 0 is replaced by the view height only
		// at the first layout.
		cellHeight = height;
	}

	// getter for cell height
	public int getCellHeight() {
		return cellHeight;
	}

	// setter for infinite flag
	public void setInfinite(boolean infinite) {
		this.infinite = infinite;
	}

	// getter for infinite flag
	public boolean isInfinite() {
		return infinite;
	}

	// setter for selected index
	public void setSelectedIndex(int index) {
		// if the adapter is empty, do nothing, otherwise it all will become
		// unstable
		if (adapter != null) {
			if (adapter.getCount() != 0) {
				// The index is not range-checked and goes straight into the scroll position.
				selectedIndex = index;
				int newScrollY = CONTAINER_MIDDLE + selectedIndex * cellHeight
						- (getHeight() - cellHeight) / 2;

				if (newScrollY == getScrollY()) {
					// onScroll will not be called
					onScrollChanged(0, newScrollY, 0, 0);
				} else {
					// onScroll will be called automatically
					scrollTo(0, newScrollY);
				}
			}
		}
	}

	// getter for selected index
	public int getSelectedIndex() {
		return selectedIndex;
	}
}
