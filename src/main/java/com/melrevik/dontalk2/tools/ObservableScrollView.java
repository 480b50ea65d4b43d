/*
 * A HorizontalScrollView that forwards scroll changes to a listener and detects when scrolling
 * ends by polling. When the finger lifts, startScrollerTask records scrollX and posts a runnable
 * every newCheck ms. The runnable fires onScrollEnd once two checks read the same position, and
 * reposts itself otherwise. The runnable is only created in setScrollViewListener, so that call
 * has to come before any touch release.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ObservableScrollView extends HorizontalScrollView {

	public interface ScrollViewListener {

		void onScrollChanged(HorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
		void onScrollEnd();
	}

	private ScrollViewListener scrollViewListener = null;
	private int initialPosition;
	/**
	 * Delay in milliseconds between position checks, passed to postDelayed.
	 */
	private int newCheck = 20;
	private Runnable scrollerTask;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
		scrollerTask = new Runnable() {
			public void run() {

				int newPosition = getScrollX();
				// Example: a check reading 340 after 300 stores 340 and polls again; the next
				// check reading 340 again counts as stopped.
				if (initialPosition - newPosition == 0) {				// has stopped
					
					if (ObservableScrollView.this.scrollViewListener != null) {
						ObservableScrollView.this.scrollViewListener.onScrollEnd();
					}
					
				} else {
					initialPosition = getScrollX();
					ObservableScrollView.this.postDelayed(scrollerTask, newCheck);
				}
			}
		};
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (scrollViewListener != null) {
			// After each layout, reports the current position with old equal to new, so the
			// listener can sync without a real scroll.
			scrollViewListener.onScrollChanged(this, getScrollX(), getScrollY(), getScrollX(), getScrollY());
		}
	}

	public void startScrollerTask() {
		initialPosition = getScrollX();
		ObservableScrollView.this.postDelayed(scrollerTask, newCheck);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Polling starts only on ACTION_UP, because a fling keeps scrolling after the finger
		// lifts.
		if (ev.getAction() == MotionEvent.ACTION_UP){
			this.startScrollerTask();
		}

		return super.onTouchEvent(ev);
	}
}
