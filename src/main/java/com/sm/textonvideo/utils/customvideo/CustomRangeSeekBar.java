/*
 * Percents map to x positions along a track inset by the padding plus one thumb width on each
 * side. A down event picks a thumb, and move and up events drag it through setPercent, which
 * clamps the value and invalidates so onDraw repaints. The listener gets onRangeStart on down,
 * onRangeChanged on move and on up, onRangeEnd after that on up, and onRangeUpdate only from
 * setThumbPercent.
 */
package com.sm.textonvideo.utils.customvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Range bar with two thumbs over the width of the view: thumb 0 marks the start, thumb 1 the end,
 * each as a percent from 0 to 100. The start never passes the end.
 */
public class CustomRangeSeekBar extends View {
    private final float[] percents = {0f, 100f};
    private final Paint trackPaint = new Paint();
    private final Paint rangePaint = new Paint();
    private final Paint thumbPaint = new Paint();
    private final float thumbWidth;
    private RangeSeekListener listener;
    private int touchedThumb = -1;

    public CustomRangeSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        thumbWidth = 12 * getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.GRAY);
        rangePaint.setColor(Color.argb(90, 255, 193, 7));
        thumbPaint.setColor(Color.rgb(255, 193, 7));
    }

    public void setRangeSeekListener(RangeSeekListener listener) {
        this.listener = listener;
    }

    /**
     * whichThumb must be 0 or 1; the listener gets the clamped value, e.g. thumb 0 set to 80 with
     * the end at 60 reports 60.
     */
    public void setThumbPercent(int whichThumb, int percent) {
        setPercent(whichThumb, percent);
        if (listener != null) {
            listener.onRangeUpdate(this, whichThumb, percents[whichThumb]);
        }
    }

    /** Redraws the bar. */
    public void refresh() {
        invalidate();
    }

    /**
     * Example: start 30, end 70, thumb 1 dragged to 20 becomes 30.
     */
    private void setPercent(int whichThumb, float percent) {
        float min = whichThumb == 0 ? 0f : percents[0];
        float max = whichThumb == 0 ? percents[1] : 100f;
        percents[whichThumb] = Math.max(min, Math.min(max, percent));
        invalidate();
    }

    /**
     * The floor of 1 keeps the divisions here and in onTouchEvent off zero or negative widths, as
     * before layout.
     */
    private float trackWidth() {
        return Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbWidth);
    }

    /**
     * Example: padding 0, thumbWidth 12 and width 224 give a track of 200, so 25 percent lands at
     * 12 + 50 = 62.
     */
    private float xOf(int whichThumb) {
        return getPaddingLeft() + thumbWidth + percents[whichThumb] * trackWidth() / 100f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Inverse of xOf; a touch past the track falls outside 0 to 100 and is clamped later.
        float percent = (event.getX() - getPaddingLeft() - thumbWidth) * 100f / trackWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; when both sit together, the side of the touch decides.
                touchedThumb = Math.abs(event.getX() - xOf(0)) <= Math.abs(event.getX() - xOf(1)) ? 0 : 1;
                // Example: with both thumbs at 50, a touch at 60 percent takes thumb 1 and a touch
                // at 40 takes thumb 0, so the pair can be pulled apart either way.
                if (percents[0] == percents[1]) {
                    touchedThumb = percent > percents[1] ? 1 : 0;
                }
                if (listener != null) {
                    listener.onRangeStart(this, touchedThumb, percents[touchedThumb]);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (touchedThumb < 0) {
                    return false;
                }
                setPercent(touchedThumb, percent);
                if (listener != null) {
                    listener.onRangeChanged(this, touchedThumb, percents[touchedThumb]);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        listener.onRangeEnd(this, touchedThumb, percents[touchedThumb]);
                    }
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    touchedThumb = -1;
                }
                return true;
            default:
                // Any other action, such as cancel, ends the drag without onRangeEnd.
                touchedThumb = -1;
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float middle = (top + bottom) / 2;
        canvas.drawRect(getPaddingLeft() + thumbWidth, middle - 2, getWidth() - getPaddingRight() - thumbWidth, middle + 2, trackPaint);
        canvas.drawRect(xOf(0), top, xOf(1), bottom, rangePaint);
        // The thumbs are drawn outside the range, the start thumb left of its x and the end thumb
        // right of its x, so they never overlap, even at equal percents.
        canvas.drawRect(xOf(0) - thumbWidth, top, xOf(0), bottom, thumbPaint);
        canvas.drawRect(xOf(1), top, xOf(1) + thumbWidth, bottom, thumbPaint);
    }
}
