/*
 * A HorizontalScrollView whose touch scrolling can be turned off. While enableScrolling is false,
 * onTouchEvent returns false and never passes the event to the superclass, so touches do not drive
 * its scrolling. Scrolling starts enabled.
 */
package com.melrevik.dontalk2.ffmpegvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * 특별한 스크롤뷰만 쓰고 싶을때만 사용해요.
 *
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    private boolean enableScrolling = true;

    public CustomHorizontalScrollView(Context context) {
        super(context);

    }
    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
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
        if (!isEnableScrolling()) {
            // Returning false also reports the touch as not consumed by this view.
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }
}
