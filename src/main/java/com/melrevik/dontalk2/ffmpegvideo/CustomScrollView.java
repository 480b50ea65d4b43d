/*
 * A vertical ScrollView with the same switch as the horizontal variant: with enableScrolling
 * false, onTouchEvent returns false and skips the superclass. The onOverScrolled override only
 * delegates to the superclass.
 */
package com.melrevik.dontalk2.ffmpegvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 특별한 스크롤뷰만 쓰고 싶을때만 사용해요.
 *
 */
public class CustomScrollView extends ScrollView {

    /**
     * Only the one-argument constructor sets this field, so it stays null when the view is built
     * by the two- or three-argument constructors used for XML inflation.
     */
    Context context;

    private boolean enableScrolling = true;

    @Override
    protected void onOverScrolled(final int scrollX, final int scrollY,
        final boolean clampedX, final boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public CustomScrollView(Context context) {
        super(context);
        this.context = context;
    }
    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
    public boolean isEnableScrolling() {
        return enableScrolling;
    }
    public void setEnableScrolling(boolean scrolling) {
        enableScrolling = scrolling;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Scrolling starts enabled, so touches reach the superclass until
        // setEnableScrolling(false) is called.
        if (!isEnableScrolling()) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }
}
