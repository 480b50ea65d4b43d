/*
 * Reports press-state changes of a chat list row to a single listener. Android calls
 * drawableStateChanged whenever any drawable state changes. The override compares the pressed flag
 * with the last value it saw and notifies the listener only when that flag flips, so other state
 * changes are filtered out.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melrevik.dontalk2.Log;

public class ChattingListItemRelativeLayout extends LinearLayout {
    static final String TAG = "ChattingListItemRelativeLayout";

    public interface IOnStateChangedListener {
        public void onPressStateChanged(boolean bPressed);
    };

    IOnStateChangedListener mStateChangedListener;
    /**
     * Last pressed state seen; it starts false, so the first press is reported.
     */
    boolean bPressed = false;

    public void setIOnStateChangedListener(IOnStateChangedListener l) {
        mStateChangedListener = l;
    }
    public ChattingListItemRelativeLayout(Context context) {
        super(context);
    }
    public ChattingListItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ChattingListItemRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Log.d(TAG, String.valueOf(isPressed()));
        if (bPressed == isPressed()) {
            return;
        }
        bPressed = isPressed();
        // The listener is optional; with none set, the state is still tracked, so a listener added
        // later hears only real flips.
        if (mStateChangedListener != null)  {
            mStateChangedListener.onPressStateChanged(bPressed);
        }
    }
}
