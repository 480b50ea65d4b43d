/*
 * Draws the ImageView's image clipped to a rounded rectangle, then strokes an optional border
 * along the same outline. onDraw first asks computeDrawableRect where the image actually lands,
 * and both the corner mask and the border follow that rectangle rather than the whole view. The
 * setters clamp negative values to zero and redraw only when a value really changes; the paints,
 * path and rectangles are reused on every draw.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image with rounded corners and an optional border.
 * A corner radius of half the side (or more) makes a circle.
 */
public class RoundedImageView extends ImageView {

	/**
	 * Requested radius in pixels; onDraw caps it at half the shorter side of the drawn image, so
	 * 1000 on a 200x100 image becomes 50.
	 */
	private int mCornerRadius = 0;
	private int mBorderWidth = 0;
	private int mBorderColor = Color.BLACK;

	/**
	 * Its CLEAR mode erases pixels in the saved layer wherever the mask path fills, and leaves the
	 * view's other content alone.
	 */
	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mMaskPath = new Path();
	private final RectF mContentRect = new RectF();
	private final RectF mDrawableRect = new RectF();
	private final RectF mBorderRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Runs from every constructor, so the border paint starts as a black stroke of width zero,
	 * which onDraw skips until setBorderWidth gives it a positive width.
	 */
	private void init() {
		mMaskPaint.setStyle(Paint.Style.FILL);
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(mBorderColor);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	public void setCornerRadius(int radius) {
		int value = Math.max(0, radius);
		if (mCornerRadius == value)
			return;
		mCornerRadius = value;
		invalidate();
	}

	public void setBorderWidth(int width) {
		int value = Math.max(0, width);
		if (mBorderWidth == value)
			return;
		mBorderWidth = value;
		mBorderPaint.setStrokeWidth(value);
		invalidate();
	}

	public void setBorderColor(int color) {
		if (mBorderColor == color)
			return;
		mBorderColor = color;
		mBorderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// With no image or no size yet, there is nothing to clip, so the plain ImageView drawing
		// is used.
		if (drawable == null || getWidth() <= 0 || getHeight() <= 0) {
			super.onDraw(canvas);
			return;
		}

		if (!computeDrawableRect(drawable)) {
			super.onDraw(canvas);
			return;
		}

		// For a 300x200 drawn image and a radius of 150, this gives min(150, 100) = 100, so the
		// short sides become full half circles.
		float radius = Math.min(mCornerRadius,
				Math.min(mDrawableRect.width(), mDrawableRect.height()) / 2f);

		if (radius <= 0) {
			super.onDraw(canvas);
		} else {
			// draws the image in a layer and clears everything outside the rounded rectangle
			int saveCount = canvas.saveLayer(mDrawableRect, null);
			super.onDraw(canvas);
			// INVERSE_WINDING makes the path cover everything outside the rounded rectangle, so
			// the CLEAR paint erases only the corners; restoring the layer then composites the
			// clipped image onto the canvas.
			mMaskPath.reset();
			mMaskPath.addRoundRect(mDrawableRect, radius, radius, Path.Direction.CW);
			mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
			canvas.drawPath(mMaskPath, mMaskPaint);
			canvas.restoreToCount(saveCount);
		}

		if (mBorderWidth > 0) {
			// A stroke is centred on its path, so insetting by half the width keeps the whole
			// border inside the image; for a width of 4 and a radius of 20 the rectangle shrinks
			// by 2 per side and the border radius becomes 18.
			float half = mBorderWidth / 2f;
			mBorderRect.set(mDrawableRect);
			mBorderRect.inset(half, half);
			float borderRadius = Math.max(0, radius - half);
			canvas.drawRoundRect(mBorderRect, borderRadius, borderRadius, mBorderPaint);
		}
	}

	/**
	 * Finds where the drawable is drawn (inside the padding, following the scale type).
	 * @return false when there is no room to draw in
	 */
	private boolean computeDrawableRect(Drawable drawable) {
		mContentRect.set(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		if (mContentRect.width() <= 0 || mContentRect.height() <= 0)
			return false;

		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();
		// Drawables without an intrinsic size, such as plain colours, are treated as filling the
		// whole padded area.
		if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
			mDrawableRect.set(mContentRect);
			return true;
		}

		// The bounds mapped through the image matrix give where the scale type puts the image,
		// relative to the padding, so the padding offset is added next.
		mDrawableRect.set(drawable.getBounds());
		Matrix matrix = getImageMatrix();
		if (matrix != null) {
			matrix.mapRect(mDrawableRect);
		}
		mDrawableRect.offset(getPaddingLeft(), getPaddingTop());
		// Clipping to the padded area keeps zoomed or cropped images from rounding corners outside
		// the view; if they do not overlap at all, the padded area is used instead.
		if (!mDrawableRect.intersect(mContentRect)) {
			mDrawableRect.set(mContentRect);
		}
		return true;
	}
}
