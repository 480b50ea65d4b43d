/*
 * An ImageView drawn as a trimming seek bar. It keeps left and right slice positions as pixel x
 * values and converts them to and from values in 0..maxValue with calculateCorrds and
 * calculateThumbValue. The setters move positions, and notifySeekBarValueChanged clamps them into
 * the padded width, redraws and reports both values to the listener. Stop lines record the current
 * left pixel position as a stack; popping one moves the left position back to the previous stop.
 * Conversions divide by getWidth(), so init does its one-time work on window focus or a thumb
 * setter.
 */
package com.melrevik.dontalk2.ffmpegvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;

import java.util.ArrayList;

/**
 * 하단의 Seekbar
 */

public class VideoRecodeSliceSeekBar extends ImageView {
    private static final int SELECT_THUMB_NON = 0;
    private static final int SELECT_THUMB_LEFT = 1;
    private static final int SELECT_THUMB_RIGHT = 2;

    private int selectedThumb;

    private SeekBarChangeListener scl;

    /**
     * progressMinDiff is in value units: the required gap between the left and right values.
     * progressMinDiffPixels holds the same gap in pixels.
     */
    private int progressMinDiff = 15;
    private int progressMinDiffPixels;

    private int progressColor = 0xFFAD2525;
    private int secondaryProgressColor = 0xFF333333;

    private Bitmap thumbCurrentVideoPosition;
    private Bitmap thumbSliceRight;

    private int thumbSliceHalfWidth;
    private int thumbSliceLeftX;
    private int thumbSliceLeftValue;
    private int thumbSliceRightValue;
    private int thumbSliceRightX;
    private int thumbSliceY;

    private int thumbCurrentVideoPositionHalfWidth;
    private int thumbCurrentVideoPositionX;
    private int thumbCurrentVideoPositionY;

    private int thumbPadding = 0;

    private int maxValue = 100;

    private Paint paint = new Paint();
    private Paint paintThumb = new Paint();

    private boolean blocked;

    private int progressTop = 0;
    /**
     * Every constructor replaces progressBottom with the seekbar_width dimension through
     * initValues, so the 18 here never reaches onDraw.
     */
    private int progressBottom = 18;

    /**
     * Pixel x positions in the order they were added; deleteStopLine removes the newest one first.
     */
    ArrayList<Integer> stopPointX = new ArrayList<>();

    private int Minline;

    private boolean isVideoStatusDisplay;
    private boolean isinit = false;


    public VideoRecodeSliceSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initValues();
    }

    public VideoRecodeSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initValues();
    }

    public VideoRecodeSliceSeekBar(Context context) {
        super(context);
        initValues();
    }

    void initValues() {
        progressBottom = getContext().getResources().getDimensionPixelSize(R.dimen.seekbar_width);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        init();
    }

    private void init() {
        if (!isinit) {
            isinit = true;
            // Example, with width 800, padding 0, maxValue 100 and minDiff 15: calculateCorrds(15)
            // = 800 / 100 * 15 + 0 = 120 pixels.
            progressMinDiffPixels = calculateCorrds(progressMinDiff) - thumbPadding * 2;
            invalidate();
        }
    }


    public void setSeekBarChangeListener(SeekBarChangeListener scl) {
        this.scl = scl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.d("D", "onDraw progressTop " + progressTop + " progressBottom " + progressBottom);

        paint.setColor(secondaryProgressColor);
        // Layers are drawn in order, each over the last: grey from the left thumb to the right
        // thumb and on to the end, a marker at two-fifths of the width, the progress colour from
        // the padding up to the left thumb, black stop lines, and an 8-pixel white bar at the left
        // position on top.
        canvas.drawRect(new Rect(thumbSliceLeftX, progressTop, thumbSliceRightX, progressBottom), paint);
        canvas.drawRect(new Rect(thumbSliceRightX, progressTop, getWidth() - thumbPadding, progressBottom), paint);

        paint.setColor(0xFF858585);
        // The marker's x uses integer division. For example, a width of 803 gives 803 / 5 = 160,
        // and 160 * 2 = 320.
        canvas.drawRect(new Rect(getWidth() / 5 * 2, progressTop, getWidth() / 5 * 2 + Global.getPixels(getContext(), 2), progressBottom), paint);

        paint.setColor(progressColor);
        canvas.drawRect(new Rect(thumbPadding, progressTop, thumbSliceLeftX, progressBottom), paint);

        for (int i = 0; i < stopPointX.size(); i++) {
            Log.d("d", "StopPoint");
            paint.setColor(Color.BLACK);
            canvas.drawRect(new Rect(stopPointX.get(i), progressTop, stopPointX.get(i) + 2, progressBottom), paint);
        }

        paint.setColor(Color.WHITE);
        canvas.drawRect(new Rect(thumbSliceLeftX, progressTop, thumbSliceLeftX + 8, progressBottom), paint);
    }

    private void notifySeekBarValueChanged() {
        // Each position is clamped into [thumbPadding, width - thumbPadding] on its own; left is
        // never kept below right here.
        if (thumbSliceLeftX < thumbPadding) {
            thumbSliceLeftX = thumbPadding;
        }
        if (thumbSliceRightX < thumbPadding) {
            thumbSliceRightX = thumbPadding;
        }
        if (thumbSliceLeftX > getWidth() - thumbPadding) {
            thumbSliceLeftX = getWidth() - thumbPadding;
        }
        if (thumbSliceRightX > getWidth() - thumbPadding) {
            thumbSliceRightX = getWidth() - thumbPadding;
        }

        invalidate();

        // The values are only recomputed when a listener is set. Without one, getLeftProgress and
        // getRightProgress keep their older results.
        if (scl != null) {
            calculateThumbValue();
            scl.SeekBarValueChanged(thumbSliceLeftValue, thumbSliceRightValue);
        }
    }


    private void calculateThumbValue() {
        // Multiplying before dividing keeps integer precision, and the division truncates.
        // Example, with width 800, padding 0 and maxValue 100: leftX 199 gives 100 * 199 / 800 =
        // 24.
        thumbSliceLeftValue = maxValue * (thumbSliceLeftX - thumbPadding) / (getWidth() - thumbPadding * 2);
        thumbSliceRightValue = maxValue * (thumbSliceRightX - thumbPadding) / (getWidth() - thumbPadding * 2);
    }

    private int calculateCorrds(int value) {
        // This is the inverse of calculateThumbValue, done in double and truncated by the cast.
        // Value 25 gives 800.0 / 100 * 25 = 200.
        return (int) ((getWidth() - thumbPadding * 2d) / maxValue * value) + thumbPadding;
    }

    public int getLeftProgress() {
        return thumbSliceLeftValue;
    }

    public int getRightProgress() {
        return thumbSliceRightValue;
    }

    public void setProgress(final int left, final int right) {
        thumbSliceLeftX = calculateCorrds(left);
        thumbSliceRightX = calculateCorrds(right);
        notifySeekBarValueChanged();
    }

    public int getProgress() {
        // This returns the left pixel x, not a 0..maxValue value, which is why addStopLine stores
        // it as a pixel position.
        return thumbSliceLeftX;
    }

    public void addStopLine() {
        stopPointX.add(getProgress());
        invalidate();
    }

    public void deleteStopLine() {
        Log.d("d", "stopPointX.size() " + stopPointX.size());
        if (stopPointX.size() != 0) {
            stopPointX.remove(stopPointX.size() - 1);
            // After the pop, the left position jumps to the newest remaining stop, or to x 0 and
            // value 0 when none remain. The listener is not called here.
            if (stopPointX.size() != 0) {
                thumbSliceLeftX = stopPointX.get(stopPointX.size() - 1);
                thumbSliceLeftValue = maxValue * (thumbSliceLeftX - thumbPadding) / (getWidth() - thumbPadding * 2);
            } else {
                thumbSliceLeftX = 0;
                thumbSliceLeftValue = 0;
            }
            invalidate();
        }
    }

    public void setLeftProgress(final int progress) {
        // The left position moves only when the new value stays more than progressMinDiff below
        // the right value. With a right value of 60 and minDiff 15, 44 is accepted and 45 is
        // ignored. Either way, notify still clamps and reports.
        if (progress < thumbSliceRightValue - progressMinDiff) {
            thumbSliceLeftX = calculateCorrds(progress);
        }
        notifySeekBarValueChanged();
    }

    public void setRightProgress(final int progress) {
        // This mirrors setLeftProgress. With a left value of 20 and minDiff 15, 36 moves the right
        // position and 35 does not.
        if (progress > thumbSliceLeftValue + progressMinDiff) {
            thumbSliceRightX = calculateCorrds(progress);
        }
        notifySeekBarValueChanged();
    }

    public void setSliceBlocked(boolean blocked) {
        this.blocked = blocked;
        invalidate();
    }

    /**
     * Pixel positions do not move when maxValue changes; their values are recomputed against the
     * new maximum on the next notify.
     */
    public void setMaxValue(final int maxValue) {
        this.maxValue = maxValue;
    }

    public void setProgressMinDiff(final int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
        this.progressMinDiffPixels = calculateCorrds(progressMinDiff);
    }

    public void setProgressColor(final int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setSecondaryProgressColor(final int secondaryProgressColor) {
        this.secondaryProgressColor = secondaryProgressColor;
        invalidate();
    }

    public void setThumbSlice(final Bitmap thumbSliceRight) {
        this.thumbSliceRight = thumbSliceRight;
        init();
    }

    public void setThumbCurrentVideoPosition(final Bitmap thumbCurrentVideoPosition) {
        this.thumbCurrentVideoPosition = thumbCurrentVideoPosition;
        init();
    }

    /**
     * The existing positions are not re-clamped to the new padding until the next
     * notifySeekBarValueChanged.
     */
    public void setThumbPadding(final int thumbOffset) {
        this.thumbPadding = thumbOffset;
        invalidate();
    }
    public void setMInLine(int i) {
        Minline = calculateCorrds(i);
        notifySeekBarValueChanged();
    }

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

}
