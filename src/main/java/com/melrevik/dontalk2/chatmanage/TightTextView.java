/*
 * Makes a TextView whose width is not fixed and whose text wraps to two or more lines shrink to
 * its widest line. It first measures normally, then measures again with an exact width equal to
 * the widest line plus compound padding, but only when that width is smaller than the first
 * result.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose width, when its text takes several lines, shrinks to its widest line
 * (a plain TextView keeps the whole width it was offered).
 */
public class TightTextView extends TextView {

	public TightTextView(Context context) {
		super(context);
	}

	public TightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TightTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// An exact width from the parent is kept unchanged.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
			return;

		Layout layout = getLayout();
		if (layout == null)
			return;

		int lineCount = layout.getLineCount();
		// A single line already measures to its own width under wrap_content, so nothing is
		// changed.
		if (lineCount < 2)
			return;

		float maxLineWidth = 0;
		for (int i = 0; i < lineCount; i++) {
			float lineWidth = layout.getLineMax(i);
			if (lineWidth > maxLineWidth)
				maxLineWidth = lineWidth;
		}

		// For example, a widest line of 120.3 with paddings of 8 and 8 gives 121 + 16 = 137.
		int width = (int) Math.ceil(maxLineWidth) + getCompoundPaddingLeft() + getCompoundPaddingRight();
		width = Math.max(width, getSuggestedMinimumWidth());
		// The view is only ever narrowed, never widened.
		if (width < getMeasuredWidth()) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}
}
