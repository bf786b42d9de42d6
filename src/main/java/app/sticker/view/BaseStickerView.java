/*
 * Builds a draggable, resizable overlay for a video frame. It wraps a main view supplied by the
 * subclass with a white border and corner icons for close, flip, scale and edit. A single touch
 * listener serves two views: on the container it moves the sticker inside the frame bounds read
 * from IntentKeys, and on the scale icon it grows or shrinks the container's layout params as the
 * finger moves away from or toward the sticker's center. IntentKeys.controlsLocked disables every
 * control. Edit mode swaps the scale icon for the edit icon and changes the resize limits.
 */
package app.sticker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.module.R;

import app.callbacks.StickerActionListener;
import app.util.IntentKeys;

public abstract class BaseStickerView extends FrameLayout {

    private ImageView flip, edit;
    /**
     * This is the sticker's center in raw screen coordinates, captured on ACTION_DOWN of the scale
     * icon. It is the pivot for the angle and distance tests while the finger moves.
     */
    private double centerX, centerY;
    /**
     * This is the previous raw touch point of a scale gesture. It is -1 until the first
     * ACTION_DOWN and is replaced after every move.
     */
    private float lastTouchX = -1;
    private float lastTouchY = -1;
    /**
     * This is the drag reference point. It is reset after each move, so every ACTION_MOVE applies
     * only the offset since the previous event.
     */
    private float downTouchX = -1;
    private float downTouchY = -1;
    private BorderView border;
    private ImageView scaleIcon, closeIcon;
    private boolean editMode;
    private StickerActionListener listener;
    /**
     * This is a running total of the pixel deltas applied by the edit-mode and ratio-locked
     * zoom-in branches and the free shrink branch. Other branches leave it unchanged.
     */
    public int scaleOffset;
    /**
     * This is set true only by the free shrink branch, and nothing in this class resets it.
     */
    public boolean sizeChanged;
    /**
     * The field is static, so every initControls call overwrites it for all instances with the
     * miniPadding dimension.
     */
    private static int miniPadding = 20;
    private int stickerWidth;
    /**
     * These are the initial container size. In edit mode they also set the floor for shrinking,
     * and they cap the icon size in setControlItemsHidden.
     */
    private int stickerHeight;

    /**
     * When lockRatio is set, non-edit resizing keeps width:height. widthFirst then chooses which
     * side takes the delta before the other is derived from it.
     */
    boolean lockRatio;
    boolean widthFirst;

    /**
     * The size must be stored before initControls runs, because the container's own layout params
     * are built from it.
     */
    public BaseStickerView(Context context, int width, int height) {
        super(context);
        this.stickerWidth = width;
        this.stickerHeight = height;
        initControls(context);
    }

    /**
     * The dp value is multiplied by densityDpi / 160 and truncated to int. For example, 20 dp at
     * 480 dpi gives 20 * 3 = 60 px.
     */
    private static int dpToPx(float valueInDp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (valueInDp * (metrics.densityDpi / 160f));
    }

    /**
     * This is the Euclidean distance between the points (left, top) and (right, bottom). For
     * example, (0, 0) and (3, 4) give 5.
     */
    private double distance(double left, double top, double right, double bottom) {
        return Math.sqrt((Math.pow(bottom - top, 2) + Math.pow(right - left, 2)));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initControls(Context context) {

        // The dimension is read in pixels and then passed to dpToPx below as the icon size.
        miniPadding = (int) context.getResources().getDimension(R.dimen.miniPadding);

        border = new BorderView(context);
        scaleIcon = new ImageView(context);
        closeIcon = new ImageView(context);
        flip = new ImageView(context);
        edit = new ImageView(context);

        scaleIcon.setBackground(ContextCompat.getDrawable(context, com.sm.textonvideo.R.drawable.drawable_zoom_text));
        closeIcon.setBackground(ContextCompat.getDrawable(context, com.sm.textonvideo.R.drawable.drawable_zoom_text));
        flip.setBackground(ContextCompat.getDrawable(context, com.sm.textonvideo.R.drawable.drawable_zoom_text));
        edit.setBackground(ContextCompat.getDrawable(context, com.sm.textonvideo.R.drawable.drawable_zoom_text));

        scaleIcon.setImageResource(com.sm.textonvideo.R.drawable.ic_scale_sticker);
        closeIcon.setImageResource(com.sm.textonvideo.R.drawable.ic_close_sticker);
        flip.setImageResource(com.sm.textonvideo.R.drawable.ic_flip_sticker);
        edit.setImageResource(com.sm.textonvideo.R.drawable.ic_baseline_edit_24);
        edit.setColorFilter(Color.WHITE);

        // The fixed 5 px padding keeps each icon glyph inset from its background.
        scaleIcon.setPadding(5, 5, 5, 5);
        closeIcon.setPadding(5, 5, 5, 5);
        flip.setPadding(5, 5, 5, 5);
        edit.setPadding(5, 5, 5, 5);

        // These tags are the keys the touch listener switches on. Only "DraggableViewGroup" and
        // "iv_scale" have cases, and renaming either one silently breaks drag or scale.
        setTag("DraggableViewGroup");
        border.setTag("iv_border");
        scaleIcon.setTag("iv_scale");
        closeIcon.setTag("iv_delete");
        flip.setTag("iv_flip");
        edit.setTag("iv_edit");

        // These become the container's own layout params. The scale gesture later changes their
        // width and height in place.
        LayoutParams wrapLayoutParams = new LayoutParams(stickerWidth, stickerHeight);
        wrapLayoutParams.gravity = Gravity.TOP;

        LayoutParams maxParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Every control icon is a square of miniPadding dp, pinned to its corner with no margins.
        LayoutParams bottomEndParams = new LayoutParams(dpToPx(miniPadding, getContext()), dpToPx(miniPadding, getContext()));
        bottomEndParams.setMargins(0, 0, 0, 0);
        bottomEndParams.gravity = Gravity.BOTTOM | Gravity.END;

        LayoutParams topEndParams = new LayoutParams(dpToPx(miniPadding, getContext()), dpToPx(miniPadding, getContext()));
        topEndParams.setMargins(0, 0, 0, 0);
        topEndParams.gravity = Gravity.TOP | Gravity.END;
        LayoutParams topStartParams = new LayoutParams(dpToPx(miniPadding, getContext()), dpToPx(miniPadding, getContext()));
        topStartParams.setMargins(0, 0, 0, 0);
        topStartParams.gravity = Gravity.TOP | Gravity.START;

        // Children are added in drawing order: main view, border, then icons, so the controls sit
        // on top. getMainView is called here, while the subclass constructor body has not run yet.
        setLayoutParams(wrapLayoutParams);
        addView(this.getMainView(), maxParams);
        addView(border, maxParams);
        addView(closeIcon, topEndParams);
        addView(flip, topStartParams);
        addView(scaleIcon, bottomEndParams);
        // The edit icon shares the top-start corner with flip. Edit starts GONE, and
        // setControlItemsHidden always hides flip.
        addView(edit, topStartParams);

        // The container and the scale icon share one listener, and their tags decide which branch
        // handles each event.
        setOnTouchListener(touchListener);


        edit.setVisibility(GONE);
        scaleIcon.setOnTouchListener(touchListener);
        closeIcon.setOnClickListener(view -> {
            // Removes the sticker from its parent and then reports onStickerRemoved. It does nothing when
            // the sticker is detached.
            if (IntentKeys.controlsLocked) return;

            // Removing the view first means the listener is told only after the sticker is gone
            // from the hierarchy.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(BaseStickerView.this);
                if (listener != null) listener.onStickerRemoved();
            }
        });
        flip.setOnClickListener(view -> {
            if (IntentKeys.controlsLocked) return;

            View vphoto = getMainView();
            // The main view is mirrored horizontally by toggling rotationY between -180 and 0. Any
            // other current value goes to -180.
            float positionInDegrees = vphoto.getRotationY() == -180f ? 0.0f : -180f;
            vphoto.setRotationY(positionInDegrees);
            vphoto.invalidate();
            // requestLayout makes the container lay out again around the mirrored child.
            requestLayout();
        });

        // onEditRequested fires on every touch event, not only on taps. Returning false lets the edit view
        // still handle the event itself.
        edit.setOnTouchListener((v, event) -> {
            if (IntentKeys.controlsLocked) return true;
            if (listener != null) listener.onEditRequested();
            return false;
        });
    }


    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // While controls are locked the event is consumed, so nothing moves or resizes.
            if (IntentKeys.controlsLocked) return true;

            // getTag is never null here, because both views that use this listener get a tag in
            // initControls.
            switch (view.getTag().toString()) {
                case "DraggableViewGroup":
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downTouchX = event.getRawX();
                            downTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:

                            // Raw screen coordinates are used so that moving the view does not
                            // shift the reference point mid-gesture.
                            float dx = event.getRawX() - downTouchX;
                            float dy = event.getRawY() - downTouchY;

                            // The new position is clamped to the range [0, frame size − view
                            // size]. For example, with frameWidth 1080 and width 300, newX is
                            // capped at 780, and a value of −12 becomes 0.
                            float newX = getX() + dx;
                            float newY = getY() + dy;

                            if (newX < 0) {
                                newX = 0;
                            } else if (newX > (IntentKeys.frameWidth - view.getWidth())) {
                                newX = IntentKeys.frameWidth - view.getWidth();
                            }

                            if (newY < 0) {
                                newY = 0;
                            } else if (newY > (IntentKeys.frameHeight - view.getHeight())) {
                                newY = IntentKeys.frameHeight - view.getHeight();
                            }

                            setX(newX);
                            setY(newY);


                            downTouchX = event.getRawX();
                            downTouchY = event.getRawY();
                            break;
                        // The listener is told onStickerSelected at the end of any gesture on the
                        // container, drag or tap.
                        case MotionEvent.ACTION_UP:
                            if (listener != null) listener.onStickerSelected();
                            break;
                    }
                    break;
                case "iv_scale":
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchX = event.getRawX();
                            lastTouchY = event.getRawY();

                            // The screen center is approximated as the sticker's position plus its
                            // parent's position plus half its size.
                            centerX = getX() + ((View) getParent()).getX() + (getWidth() / 2f);
                            int statusBarHeight = 0;
                            // The status bar height is added to centerY because raw touch Y
                            // includes it. It stays 0 when the platform dimension is not found.
                            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                            if (resourceId > 0) {
                                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                            }

                            centerY = getY() + ((View) getParent()).getY() + statusBarHeight + (getHeight() / 2f);

                            break;
                        case MotionEvent.ACTION_MOVE: {
                            float x = event.getRawX();
                            float y = event.getRawY();

                            // angle1 is the direction of this finger step and angle2 is the
                            // direction from the center to the previous touch. For example, with
                            // center (500, 500), last (600, 600) and new (610, 610), both are 45°,
                            // so the difference is 0. The step is radial and outward, which counts
                            // as a zoom in.
                            double angle1 = Math.atan2(y - lastTouchY, x - lastTouchX);
                            double angle2 = Math.atan2(lastTouchY - centerY, lastTouchX - centerX);

                            double angle_degrees = Math.abs((((angle1 - angle2) * 180) / Math.PI));

                            double distancelasttouch = distance(centerX, centerY, lastTouchX, lastTouchY);
                            double distancenewtouch = distance(centerX, centerY, event.getRawX(), event.getRawY());

                            double scaleDiff = 50;// in dp
                            int scalePixel = dpToPx((float) scaleDiff, getContext());

                            // A step counts as scaling only when it runs along the
                            // center-to-finger line, either outward or inward. Other movements
                            // only update the reference point.
                            if ((distancenewtouch > distancelasttouch) && (angle_degrees < 25 || Math.abs(angle_degrees - 180) < 25)) {
                                //if user is zooming
                                // 25 degrees of tolerance around the drag direction
                                double delta = Math.max(Math.abs(event.getRawX() - lastTouchX), Math.abs(event.getRawY() - lastTouchY));
                                delta = Math.round((int) delta);
                                if (editMode) {
                                    // In edit mode both sides grow by the same amount. The frame's
                                    // shorter side is the limit: height in landscape, width in
                                    // portrait.
                                    boolean landscape = (IntentKeys.frameHeight < IntentKeys.frameWidth);
                                    if (landscape) {
                                        if ((getLayoutParams().height + delta < IntentKeys.frameHeight)) {
                                            getLayoutParams().width += delta;
                                            getLayoutParams().height += delta;
                                            scaleOffset += delta;
                                        }
                                    } else {
                                        if ((getLayoutParams().width + delta < IntentKeys.frameWidth)) {
                                            getLayoutParams().width += delta;
                                            getLayoutParams().height += delta;
                                            scaleOffset += delta;
                                        }
                                    }

                                } else {
                                    if (lockRatio) {
                                        // A ratio-locked step grows only while both sides are
                                        // still smaller than the frame.
                                        if (getLayoutParams().width < IntentKeys.frameWidth && getLayoutParams().height < IntentKeys.frameHeight) {
                                            int h = getLayoutParams().height;
                                            int w = getLayoutParams().width;
                                            scaleOffset += delta;
                                            if (h == w) {
                                                getLayoutParams().width += delta;
                                                getLayoutParams().height += delta;
                                            } else {
                                                if (widthFirst) {
                                                    // The height takes the delta and the width follows
                                                    // the old ratio, then the height is recomputed from
                                                    // the new width. For example, with w 200, h 100 and
                                                    // delta 10, width becomes 110 * 200 / 100 = 220 and
                                                    // height becomes 220 * 100 / 200 = 110.
                                                    getLayoutParams().width = (getLayoutParams().height + (int) delta) * w / h;
                                                    getLayoutParams().height = (getLayoutParams().width * h / w);
                                                } else {
                                                    // The width takes the delta and the height follows
                                                    // the ratio. For example, with w 200, h 100 and
                                                    // delta 10, height becomes 210 * 100 / 200 = 105,
                                                    // and width becomes 105 * 200 / 100 = 210.
                                                    getLayoutParams().height = (getLayoutParams().width + (int) delta) * h / w;
                                                    getLayoutParams().width = (getLayoutParams().height * w / h);
                                                }
                                            }
                                        }
                                    } else {

                                        if (getLayoutParams().width < IntentKeys.frameWidth && getLayoutParams().height < IntentKeys.frameHeight) {
                                            getLayoutParams().width += delta;
                                            getLayoutParams().height += delta;

                                        }
                                    }
                                }
                                // onScaleChanged(true) fires after every outward radial step,
                                // whether or not a size limit blocked the growth.
                                onScaleChanged(true);
                            }
                            // for zoom out
                            else if (distancenewtouch < distancelasttouch && (angle_degrees < 25 ||
                                    Math.abs(angle_degrees - 180) < 25) && (getLayoutParams().width > 100 && getLayoutParams().height > 100)) {
                                double delta = Math.max(Math.abs(event.getRawX() - lastTouchX), Math.abs(event.getRawY() - lastTouchY));
                                delta = Math.round(delta);

                                if (editMode) {
                                    // In edit mode each side shrinks on its own, and only while it
                                    // stays above the initial sticker size.
                                    if (getLayoutParams().width - delta > stickerWidth)
                                        getLayoutParams().width -= delta;
                                    if (getLayoutParams().height - delta > stickerHeight)
                                        getLayoutParams().height -= delta;
                                } else {
                                    // A step shrinks each side at most down to the 100 px floor.
                                    delta = Math.min(delta, Math.min(getLayoutParams().width, getLayoutParams().height) - 100);
                                    // For example, with w 130, h 150 and delta 40, the clamp above
                                    // cut delta to 30.
                                    if (lockRatio) {

                                        int h = getLayoutParams().height;
                                        int w = getLayoutParams().width;
                                        // The height shrinks, the width follows the original
                                        // ratio, and the height is recomputed from that width to
                                        // match the truncated value. For example, w 200, h 100 and
                                        // delta 10 give h 90, w 180, h 90.
                                        if (!widthFirst) {
                                            getLayoutParams().height -= delta;
                                            getLayoutParams().width = (getLayoutParams().height * w / h);
                                            getLayoutParams().height = (getLayoutParams().width * h / w);

                                        } else {
                                            // The width shrinks first and the height follows the
                                            // original ratio. For example, w 200, h 100 and delta
                                            // 10 give w 190, h 95, w 190.
                                            getLayoutParams().width -= delta;
                                            getLayoutParams().height = (getLayoutParams().width * h / w);
                                            getLayoutParams().width = (getLayoutParams().height * w / h);

                                        }
                                    } else {
                                        scaleOffset -= delta;
                                        sizeChanged = true;
                                        getLayoutParams().width -= delta;
                                        getLayoutParams().height -= delta;
                                    }
                                }
                                // onScaleChanged(false) fires after every inward radial step that
                                // passes the 100 px check.
                                onScaleChanged(false);
                            }
                            // The reference point is updated after every move, even when no resize
                            // happened, so the angle test compares consecutive steps only.
                            lastTouchX = event.getRawX();
                            lastTouchY = event.getRawY();
                            // The layout params were changed in place, so requestLayout is what
                            // actually applies the new size.
                            postInvalidate();
                            requestLayout();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            if (listener != null) listener.onStickerSelected();
                            break;
                    }
            }

            // Every event is consumed, so a gesture on the scale icon never reaches the
            // container's drag handling.
            return true;
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    /**
     * This is first called during BaseStickerView construction, before subclass fields are
     * assigned. The flip handler calls it again later. Implementations must return the same
     * instance each time, because only the first one is added as a child.
     */
    protected abstract View getMainView();

    /**
     * Draws a white border around the sticker
     */
    private class BorderView extends View {


        public BorderView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // getLeft and getTop are relative to the parent. With the match-parent params and no
            // margins used here, the rectangle covers the whole border view.
            LayoutParams params = (LayoutParams) this.getLayoutParams();
            Rect rect = new Rect();
            rect.left = this.getLeft() - params.leftMargin;
            rect.top = this.getTop() - params.topMargin;
            rect.right = this.getRight() - params.rightMargin;
            rect.bottom = this.getBottom() - params.bottomMargin;

            // A 6 px white stroke is drawn centered on the rectangle's edges. A new Paint is made
            // on every draw.
            Paint rectPaint = new Paint();
            rectPaint.setStrokeWidth(6);
            rectPaint.setColor(Color.WHITE);
            rectPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, rectPaint);
        }

    }

    /**
     * This only stores the values without a relayout. They take effect through the edit-mode
     * shrink floor and the icon sizing in setControlItemsHidden.
     */
    public void setSize(int dpWidth, int dpHeight) {
        stickerWidth = dpWidth;
        stickerHeight = dpHeight;
    }

    /**
     * Hiding uses INVISIBLE, so the icons keep their place in the layout. Showing restores icons
     * according to editMode. Flip ends up GONE in both cases.
     */
    public void setControlItemsHidden(boolean isHidden) {

        if (isHidden) {
            border.setVisibility(INVISIBLE);
            scaleIcon.setVisibility(INVISIBLE);
            closeIcon.setVisibility(INVISIBLE);
            flip.setVisibility(INVISIBLE);
            edit.setVisibility(INVISIBLE);
        } else {
            if (editMode) edit.setVisibility(VISIBLE);
            border.setVisibility(VISIBLE);
            if (!editMode) scaleIcon.setVisibility(VISIBLE);
            closeIcon.setVisibility(VISIBLE);
            // getHeight is 0 before the first layout pass, so this shrink only applies once the
            // edit icon has been measured.
            if (edit.getHeight() > stickerHeight) {
                // shrink the control icons to the sticker height when the sticker is smaller than them
                edit.getLayoutParams().height = stickerHeight;
                edit.getLayoutParams().width = stickerHeight;
                closeIcon.getLayoutParams().height = stickerHeight;
                closeIcon.getLayoutParams().width = stickerHeight;
            }
        }
        flip.setVisibility(GONE);
    }

    /**
     * The listener may stay null, and every call site checks for that before use.
     */
    public void setListener(StickerActionListener listener) {
        this.listener = listener;
    }


    /**
     * The scale icon becomes INVISIBLE, not GONE, in edit mode. This matches
     * setControlItemsHidden, which only shows it outside edit mode.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            edit.setVisibility(VISIBLE);
            scaleIcon.setVisibility(INVISIBLE);
        } else {
            edit.setVisibility(GONE);
            scaleIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * This is a hook for subclasses: true after a zoom-in step, false after a zoom-out step. By
     * default it does nothing.
     */
    protected void onScaleChanged(boolean scaled) {

    }

}
