// Stand-in for Glide's webp integration (not served): a Drawable that draws one first-frame Bitmap; no animation.
package com.bumptech.glide.integration.webp.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class WebpDrawable extends Drawable implements Animatable {
	private final Bitmap firstFrame;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean running;
	private int loopCount;

	public WebpDrawable(Bitmap firstFrame) {
		this.firstFrame = firstFrame;
	}

	public Bitmap getFirstFrame() {
		return firstFrame;
	}

	/**
	 * The loop count is stored but never read here, while the library's WebpDrawable uses it to
	 * limit how many times the animation plays.
	 */
	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	@Override
	public void start() {
		running = true;
	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void draw(Canvas canvas) {
		if (firstFrame != null && !firstFrame.isRecycled()) canvas.drawBitmap(firstFrame, null, getBounds(), paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return firstFrame == null ? -1 : firstFrame.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return firstFrame == null ? -1 : firstFrame.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
