/*
 * Makes a sliding drawer take only the room its handle and content need, instead of filling all
 * the space it is given. The constructors read the orientation and top offset from the layout
 * attributes. onMeasure measures the handle first, gives the content what is left after the handle
 * and offset, and adds the three along the drawer's axis. Across the axis, the size is the larger
 * of handle and content unless the parent fixed it exactly.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer whose size wraps its handle and content (a SlidingDrawer always takes all the room it is given).
 * As for SlidingDrawer, the layout must name the handle and content views (android:handle, android:content).
 */
@SuppressWarnings("deprecation")
public class WrappingSlidingDrawer extends SlidingDrawer {

	// must stay sorted by value for obtainStyledAttributes
	private static final int[] ATTRS = { android.R.attr.orientation, android.R.attr.topOffset };
	/**
	 * Indices into ATTRS; they must follow its order.
	 */
	private static final int ATTR_ORIENTATION = 0;
	private static final int ATTR_TOP_OFFSET = 1;

	private boolean mVertical;
	private int mTopOffset;

	public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public WrappingSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
		try {
			// Without the attribute the drawer is treated as vertical, like a SlidingDrawer.
			mVertical = a.getInt(ATTR_ORIENTATION, ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
			// getDimension returns pixels as a float, truncated here.
			mTopOffset = (int) a.getDimension(ATTR_TOP_OFFSET, 0);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final View handle = getHandle();
		final View content = getContent();
		// Until the handle and content views are found, the plain SlidingDrawer measuring is used.
		if (handle == null || content == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// The handle is measured first because its size is taken out of the room left for the
		// content.
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);

		if (mVertical) {
			// With a height of 800, a 60 handle and a 20 offset, the content gets up to 720; the
			// clamp keeps it at 0 if handle and offset alone exceed the space.
			int height = Math.max(0, heightSpecSize - handle.getMeasuredHeight() - mTopOffset);
			// With an UNSPECIFIED parent, the remaining size means nothing, so the content picks
			// its own height.
			int contentHeightSpec = heightSpecMode == MeasureSpec.UNSPECIFIED
					? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(height, heightSpecMode);
			content.measure(widthMeasureSpec, contentHeightSpec);

			// With an EXACTLY spec the content was measured to fill the rest, so 60+20+720 gives
			// back 800; otherwise the height wraps the content.
			heightSpecSize = handle.getMeasuredHeight() + mTopOffset + content.getMeasuredHeight();
			int width = Math.max(content.getMeasuredWidth(), handle.getMeasuredWidth());
			widthSpecSize = widthSpecMode == MeasureSpec.EXACTLY ? widthSpecSize : width;
		} else {
			int width = Math.max(0, widthSpecSize - handle.getMeasuredWidth() - mTopOffset);
			int contentWidthSpec = widthSpecMode == MeasureSpec.UNSPECIFIED
					? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(width, widthSpecMode);
			content.measure(contentWidthSpec, heightMeasureSpec);

			widthSpecSize = handle.getMeasuredWidth() + mTopOffset + content.getMeasuredWidth();
			int height = Math.max(content.getMeasuredHeight(), handle.getMeasuredHeight());
			heightSpecSize = heightSpecMode == MeasureSpec.EXACTLY ? heightSpecSize : height;
		}

		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}
}
