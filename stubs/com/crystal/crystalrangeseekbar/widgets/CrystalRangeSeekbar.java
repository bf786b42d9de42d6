// Stand-in for CrystalRangeSeekbar (not served): a working two-thumb range bar. It draws a track,
// the selected range in the highlight colour and two thumbs, and a drag moves the nearer thumb.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius = 10 * getResources().getDisplayMetrics().density;
    private float minValue = 0f, maxValue = 100f, minStartValue = 0f, maxStartValue = 100f;
    private float selectedMin = 0f, selectedMax = 100f;
    private int barHighlightColor = Color.DKGRAY;
    private Drawable leftThumb, rightThumb;
    private boolean draggingLeft;
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        // Unlike the library, which reads its own XML attributes for range, colours and thumbs,
        // this stub ignores them, so every setting must come from code.
        super(context, attrs);
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    /** Takes the values set so far: the range restarts at the start values, kept within min..max. */
    public void apply() {
        selectedMin = Math.max(minValue, Math.min(minStartValue, maxValue));
        selectedMax = Math.max(selectedMin, Math.min(maxStartValue, maxValue));
        notifyListener();
        invalidate();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    public void setBarHighlightColor(int color) {
        barHighlightColor = color;
        invalidate();
    }

    public void setLeftThumbDrawable(int resId) {
        leftThumb = getContext().getDrawable(resId);
        invalidate();
    }

    public void setRightThumbDrawable(int resId) {
        rightThumb = getContext().getDrawable(resId);
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) listener.valueChanged(selectedMin, selectedMax);
    }

    private float xOf(float value) {
        float span = maxValue - minValue;
        float fraction = span > 0 ? (value - minValue) / span : 0f;
        return thumbRadius + fraction * (getWidth() - 2 * thumbRadius);
    }

    private float valueAt(float x) {
        float fraction = (x - thumbRadius) / Math.max(1f, getWidth() - 2 * thumbRadius);
        return minValue + Math.max(0f, Math.min(1f, fraction)) * (maxValue - minValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (3 * thumbRadius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, cy, getWidth() - thumbRadius, cy, paint);
        paint.setColor(barHighlightColor);
        canvas.drawLine(xOf(selectedMin), cy, xOf(selectedMax), cy, paint);
        drawThumb(canvas, leftThumb, xOf(selectedMin), cy);
        drawThumb(canvas, rightThumb, xOf(selectedMax), cy);
    }

    private void drawThumb(Canvas canvas, Drawable thumb, float cx, float cy) {
        if (thumb == null) {
            canvas.drawCircle(cx, cy, thumbRadius, paint);
            return;
        }
        thumb.setBounds((int) (cx - thumbRadius), (int) (cy - thumbRadius), (int) (cx + thumbRadius), (int) (cy + thumbRadius));
        thumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(value - selectedMin) <= Math.abs(value - selectedMax) && value <= selectedMax;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touched point moves the thumb at once
            case MotionEvent.ACTION_MOVE:
                if (draggingLeft) selectedMin = Math.min(value, selectedMax);
                else selectedMax = Math.max(value, selectedMin);
                notifyListener();
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
