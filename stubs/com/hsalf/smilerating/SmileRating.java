// Stand-in for hsalf SmileRating (not served): a working row of five faces, 0 (sad) to 4 (happy).
// The selected face is drawn yellow, the others grey; a tap selects a face and tells the listener.
// Setting the selection from code redraws it without telling the listener.
package com.hsalf.smilerating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SmileRating extends View {
    private static final int FACES = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mouth = new Path();
    private int selectedSmile = -1;
    private OnSmileySelectionListener listener;

    public SmileRating(Context context, AttributeSet attrs) {
        // Unlike the library, whose XML attributes set its colours and behaviour, this stub
        // ignores them, so the look is fixed.
        super(context, attrs);
    }

    public int getSelectedSmile() {
        return selectedSmile;
    }

    public void setSelectedSmile(int smile) {
        selectedSmile = smile;
        invalidate();
    }

    public void setOnSmileySelectionListener(OnSmileySelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width / FACES, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) FACES;
        float r = Math.min(cell, getHeight()) * 0.4f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < FACES; i++) {
            float cx = cell * (i + 0.5f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == selectedSmile ? Color.rgb(255, 193, 7) : Color.LTGRAY);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(cx - r / 3, cy - r / 4, r / 10, paint);
            canvas.drawCircle(cx + r / 3, cy - r / 4, r / 10, paint);
            // The mouth bends from a frown (face 0) to a smile (face 4).
            mouth.reset();
            mouth.moveTo(cx - r / 2, cy + r / 3);
            mouth.quadTo(cx, cy + r / 3 + (i - 2) * r / 5, cx + r / 2, cy + r / 3);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 10);
            canvas.drawPath(mouth, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int smile = Math.max(0, Math.min(FACES - 1, (int) (event.getX() / (getWidth() / (float) FACES))));
            boolean reselected = smile == selectedSmile;
            setSelectedSmile(smile);
            if (listener != null) listener.onSmileySelected(smile, reselected);
        }
        return true;
    }

    public interface OnSmileySelectionListener {
        void onSmileySelected(int smiley, boolean reselected);
    }
}
