/*
 * A range picker drawn over a thumbnail strip, with values from 0 to maxValue mapped linearly onto
 * the view width. A press within the touch half width of a thumb selects the nearer thumb, and
 * each move drags it, clamped to 0, to the right limit and to a gap of progressMinDiff from the
 * other thumb. Presses far from both thumbs return false, so the view beneath receives the
 * gesture. The listener hears onTouch on each near press, SeekBarValueChanged after each move or
 * setter call, and onMinDiffPixelsNoti at most once per drag. The paused and blocked flags refuse
 * or freeze touches, and an optional white line marks the playback position.
 */
package com.melrevik.dontalk2.ffmpegvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.melrevik.dontalk2.Global;

/**
 * 영상 자르기 화면의 구간 선택 Seekbar (왼쪽/오른쪽 두 개의 thumb)
 * 섬네일 목록 위에 겹쳐 놓이며, thumb 근처가 아닌 터치는 아래의 섬네일 스크롤뷰로 넘긴다.
 * 값은 0 ~ maxValue (ms) 로 다룬다.
 */
public class VideoSliceSeekBar extends ImageView {
    /**
     * With no thumb selected, MOVE events are consumed but nothing changes.
     */
    private static final int SELECT_THUMB_NON = 0;
    private static final int SELECT_THUMB_LEFT = 1;
    private static final int SELECT_THUMB_RIGHT = 2;

    // 섬네일 목록은 한 화면에 5개 (높이를 섬네일 크기에 맞춘다)
    private static final int THUMBNAIL_COUNT = 5;

    /**
     * Set on a near ACTION_DOWN, and cleared on UP or CANCEL, when blocking, and on pause.
     */
    private int selectedThumb = SELECT_THUMB_NON;

    private SeekBarChangeListener scl;

    /**
     * The upper bound of the value range; setMaxValue keeps it positive, so calculateCorrds never
     * divides by zero.
     */
    private int maxValue = 100;
    /**
     * The smallest allowed gap between the two thumbs, in value units.
     */
    private int progressMinDiff = 15;
    // 오른쪽 thumb 이 갈 수 있는 최대 값 (영상이 maxValue 보다 짧을 때)
    private int limitValue = -1;

    private int thumbSliceLeftValue = 0;
    private int thumbSliceRightValue = 0;
    private int currentVideoPositionValue = 0;

    /**
     * An inset on each side, subtracted by both calculateCorrds and calculateValue.
     */
    private int thumbPadding = 0;
    private int thumbWidth;
    /**
     * A press counts as grabbing a thumb when it lands within this distance of the thumb's x on
     * either side.
     */
    private int thumbTouchHalfWidth;
    private int borderWidth;
    private int positionLineWidth;

    private int progressColor = 0xFFAD2525;
    private int outsideColor = 0x99000000;

    private Paint paint = new Paint();

    /**
     * blocked lets near presses be consumed without moving a thumb; paused refuses all touches;
     * minDiffNotified limits the min-gap callback to once per drag.
     */
    private boolean blocked;
    private boolean paused;
    private boolean isVideoStatusDisplay;
    private boolean minDiffNotified;

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar, touch, border and line sizes are computed once from the context.
        thumbWidth = Global.getPixels(context, 8);
        thumbTouchHalfWidth = Global.getPixels(context, 24);
        borderWidth = Global.getPixels(context, 3);
        positionLineWidth = Global.getPixels(context, 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Without an exact height, the view is at least one fifth of its width tall, so one square
        // thumbnail fits; for example, width 1000 gives 200, and an AT_MOST of 150 cuts it to 150.
        if (heightMode != MeasureSpec.EXACTLY) {
            int height = Math.max(getMeasuredHeight(), getMeasuredWidth() / THUMBNAIL_COUNT);
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    public void setSeekBarChangeListener(SeekBarChangeListener scl) {
        this.scl = scl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn before layout gives a size.
        if (width <= 0 || height <= 0)
            return;

        int leftX = calculateCorrds(thumbSliceLeftValue);
        int rightX = calculateCorrds(thumbSliceRightValue);

        // 선택 구간 밖은 어둡게
        paint.setColor(outsideColor);
        canvas.drawRect(0, 0, leftX, height, paint);
        canvas.drawRect(rightX, 0, width, height, paint);

        // 선택 구간 테두리와 thumb
        paint.setColor(progressColor);
        canvas.drawRect(leftX, 0, rightX, borderWidth, paint);
        canvas.drawRect(leftX, height - borderWidth, rightX, height, paint);
        // The thumb bars are drawn inside the selection: the left bar to the right of leftX and
        // the right bar to the left of rightX.
        canvas.drawRect(leftX, 0, leftX + thumbWidth, height, paint);
        canvas.drawRect(rightX - thumbWidth, 0, rightX, height, paint);

        // 재생 위치
        if (isVideoStatusDisplay) {
            int positionX = calculateCorrds(currentVideoPositionValue);
            paint.setColor(Color.WHITE);
            // The float half width keeps the line centred on positionX even when the width is odd.
            canvas.drawRect(positionX - positionLineWidth / 2f, 0, positionX + positionLineWidth / 2f, height, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false hands every event to the views beneath while paused.
        if (paused)
            return false;

        int mx = (int) event.getX();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            int leftX = calculateCorrds(thumbSliceLeftValue);
            int rightX = calculateCorrds(thumbSliceRightValue);
            int leftDistance = Math.abs(mx - leftX);
            int rightDistance = Math.abs(mx - rightX);

            // thumb 근처가 아니면 아래의 섬네일 스크롤뷰가 받도록 넘긴다
            if (Math.min(leftDistance, rightDistance) > thumbTouchHalfWidth)
                return false;

            // 재생 중이면 리스너가 멈추고 blocked 를 푼다
            if (scl != null)
                scl.onTouch();

            // The gesture is still consumed while blocked; the following MOVEs return early
            // because no thumb is selected.
            if (blocked)
                return true;

            // Ties go to the left thumb; for example, distances of 10 and 10 select the left
            // thumb.
            selectedThumb = leftDistance <= rightDistance ? SELECT_THUMB_LEFT : SELECT_THUMB_RIGHT;
            minDiffNotified = false;

            // This keeps a scrolling parent from taking over the drag.
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (blocked || selectedThumb == SELECT_THUMB_NON)
                return true;

            int value = calculateValue(mx);

            if (selectedThumb == SELECT_THUMB_LEFT) {
                if (value < 0)
                    value = 0;
                // For example, with right at 1000 and a gap of 15, a value of 990 becomes 985;
                // Math.max keeps the left thumb at 0 or above even when right is below the gap.
                if (value > thumbSliceRightValue - progressMinDiff) {
                    value = Math.max(0, thumbSliceRightValue - progressMinDiff);
                    notifyMinDiff();
                }
                thumbSliceLeftValue = value;
            } else {
                // The right limit is applied before the gap, and Math.min lets the limit win when
                // the two conflict.
                int max = getRightLimit();
                if (value > max)
                    value = max;
                if (value < thumbSliceLeftValue + progressMinDiff) {
                    value = Math.min(max, thumbSliceLeftValue + progressMinDiff);
                    notifyMinDiff();
                }
                thumbSliceRightValue = value;
            }
            // The listener is called on every move, even when the clamped value did not change.
            notifySeekBarValueChanged();
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Ending the drag here leaves minDiffNotified to be reset by the next near press.
            selectedThumb = SELECT_THUMB_NON;
            break;
        }
        return true;
    }

    private void notifyMinDiff() {
        // Later clamps in the same drag do not call the listener again.
        if (!minDiffNotified) {
            minDiffNotified = true;
            if (scl != null)
                scl.onMinDiffPixelsNoti();
        }
    }

    private void notifySeekBarValueChanged() {
        invalidate();

        if (scl != null) {
            scl.SeekBarValueChanged(thumbSliceLeftValue, thumbSliceRightValue);
        }
    }

    private int getRightLimit() {
        // A negative limit, or one at or above maxValue, means no limit; with maxValue 10000, a
        // limit of 7000 gives 7000 and -1 gives 10000.
        return limitValue >= 0 && limitValue < maxValue ? limitValue : maxValue;
    }

    private int calculateCorrds(int value) {
        // Computed in double; with width 1000, padding 0 and maxValue 10000, a value of 2500 maps
        // to x 250.
        return (int) ((getWidth() - thumbPadding * 2d) / maxValue * value) + thumbPadding;
    }

    private int calculateValue(int x) {
        int width = getWidth() - thumbPadding * 2;
        if (width <= 0)
            return 0;
        // This is the inverse of calculateCorrds; the long product avoids int overflow, and the
        // cast truncates, so x 250 gives 2500.
        return (int) ((long) maxValue * (x - thumbPadding) / width);
    }

    public int getRightProgress() {
        return thumbSliceRightValue;
    }

    public void setLeftProgress(final int progress) {
        // The strict inequality rejects positions that would break the gap; with right at 1000 and
        // a gap of 15, 984 is taken and 985 is ignored, yet the listener is notified either way.
        if (progress < thumbSliceRightValue - progressMinDiff) {
            thumbSliceLeftValue = Math.max(0, progress);
        }
        notifySeekBarValueChanged();
    }

    public void setRightProgress(final int progress) {
        // The same strict gap check as the left setter applies here, and an accepted value is also
        // cut to the right limit.
        if (progress > thumbSliceLeftValue + progressMinDiff) {
            thumbSliceRightValue = Math.min(progress, getRightLimit());
        }
        notifySeekBarValueChanged();
    }

    /**
     * 오른쪽 thumb 을 value 보다 뒤로 옮길 수 없게 한다 (영상 길이가 maxValue 보다 짧을 때)
     */
    public void limitedScrollY(int value) {
        // If the new limit falls below the right thumb, the thumb moves back and the listener is
        // told; otherwise the view only redraws.
        this.limitValue = value;
        if (thumbSliceRightValue > getRightLimit()) {
            thumbSliceRightValue = getRightLimit();
            notifySeekBarValueChanged();
        } else {
            invalidate();
        }
    }

    public void setSliceBlocked(boolean blocked) {
        this.blocked = blocked;
        // Blocking also ends any drag in progress.
        if (blocked)
            selectedThumb = SELECT_THUMB_NON;
        invalidate();
    }

    public void setMaxValue(final int maxValue) {
        // Zero or negative maxima are ignored.
        if (maxValue > 0)
            this.maxValue = maxValue;
        invalidate();
    }

    public void setProgressMinDiff(final int progressMinDiff) {
        // Existing thumb positions are not re-clamped; the new gap applies from the next drag or
        // setter call.
        this.progressMinDiff = progressMinDiff;
    }

    public int getThumbPadding() {
        return thumbPadding;
    }

    public void videoPlayingProgress(int progress) {
        // The position line stays visible from the first progress call until
        // removeVideoStatusThumb is called.
        isVideoStatusDisplay = true;
        currentVideoPositionValue = progress;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        isVideoStatusDisplay = false;
        invalidate();
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        // A drag in progress is dropped; touches work again after onResume.
        paused = true;
        selectedThumb = SELECT_THUMB_NON;
    }

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);

        void onTouch();

        void onMinDiffPixelsNoti();
    }

}
