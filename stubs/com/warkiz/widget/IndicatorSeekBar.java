// Stand-in for warkiz IndicatorSeekBar (not served): a working seek bar from 0 to max. It draws a
// track, the progress part, a thumb and the progress above the thumb; a drag sets the progress.
// Every change is reported through onSeeking, with fromUser true only for touches.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius = 8 * getResources().getDisplayMetrics().density;
    private float max = 100f;
    private float progress;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        // Unlike the library, which reads XML attributes such as max and progress, this stub
        // ignores them; set them from code.
        super(context, attrs);
        paint.setTextSize(android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = Math.max(0f, max);
        invalidate();
        setProgress(progress, false);
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public void setProgress(float progress) {
        setProgress(progress, false);
    }

    private void setProgress(float value, boolean fromUser) {
        float clamped = Math.max(0f, Math.min(max, value));
        if (clamped == progress) return;
        progress = clamped;
        invalidate();
        // The SeekParams sent here hold only the rounded progress and fromUser, fewer fields than
        // the library's.
        if (listener != null) listener.onSeeking(new SeekParams(getProgress(), fromUser));
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    private float thumbX() {
        return thumbRadius + (max > 0 ? progress / max : 0f) * (getWidth() - 2 * thumbRadius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (5 * thumbRadius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() - 2 * thumbRadius;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, cy, getWidth() - thumbRadius, cy, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(thumbRadius, cy, thumbX(), cy, paint);
        canvas.drawCircle(thumbX(), cy, thumbRadius, paint);
        canvas.drawText(String.valueOf(getProgress()), thumbX(), cy - 1.5f * thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float value = (event.getX() - thumbRadius) / Math.max(1f, getWidth() - 2 * thumbRadius) * max;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                setProgress(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            default:
                return true;
        }
    }
}
