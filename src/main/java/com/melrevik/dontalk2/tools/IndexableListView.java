/*
 * Extends ListView with an optional IndexScrollView that receives the adapter and labels given to
 * this list. Touch events are fed to a gesture detector that is created on first use, so a fling
 * shows the scroller when it holds labels. Adapters and labels are forwarded only while a scroller
 * is attached, so it must be attached before setAdapter or setLabels for them to reach it.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class IndexableListView extends ListView {

    /**
     * Only reported back by isFastScrollEnabled; nothing else in this class reads it.
     */
    private boolean mIsFastScrollEnabled = false;
    private IndexScrollView mScroller = null;
    private GestureDetector mGestureDetector = null;

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFastScrollEnabled() {
        return mIsFastScrollEnabled;
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        // Stores the flag without calling the ListView implementation, so this call alone does not
        // change the platform's own fast-scroll state.
        mIsFastScrollEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Initialize gesture detector if not yet initialized.
        if (mGestureDetector == null) {
            // Built on the first touch rather than in the constructors, so all three constructors
            // share this setup.
            mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // A fling shows the scroller only when one is attached and it has at least one
                    // label.
                    if (mScroller != null && getLabelsCount() > 0) {
                        mScroller.show();
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });
        }
        // Let the gesture detector see every touch event so a fling can show the scroller.
        mGestureDetector.onTouchEvent(ev);

        // The detector only observes events; scrolling and clicks are still handled by ListView.
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (mScroller != null) mScroller.setAdapter(adapter);
    }


    /*
     * Set the labels shown by the index scroll view.
     */
    public void setLabels(ArrayList<String> labels) {
        if (mScroller != null) {
            mScroller.setLabels(labels);
        }
    }


    /*
     * Returns the total number of labels in the scroller.
     */
    public int getLabelsCount() {
        // Zero when no scroller is attached, which also keeps the fling handler from showing
        // anything.
        return mScroller != null ? mScroller.getLabelsCount() : 0;
    }

    /*
     * To set the index scroll view
     */
    public void setIndexScrollView(IndexScrollView scroller) {

        // An adapter set earlier is not passed on here, so setAdapter has to be called again after
        // attaching.
        mScroller = scroller;
    }
}
