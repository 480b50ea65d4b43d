/*
 * A ListView whose touch interception can be switched off through setLockState.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class LockableListView extends ListView {
	
	boolean isLock = false;
	
	public LockableListView(Context context) {
		super(context);
	}
	
	public LockableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setLockState(boolean lockState) {
		isLock = lockState;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While locked, the list never intercepts touch events, so its children keep getting them.
		if (isLock) {
			return false;
        } else {
			return super.onInterceptTouchEvent(ev);
        }
	}
}
