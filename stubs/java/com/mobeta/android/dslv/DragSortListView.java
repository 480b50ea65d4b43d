// Stand-in for drag-sort-listview (not served): a plain ListView that keeps a DropListener; no drag gestures.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener is only stored; drop is never called.
	 */
	public void setDropListener(DropListener l) {
		mDropListener = l;
	}
}
