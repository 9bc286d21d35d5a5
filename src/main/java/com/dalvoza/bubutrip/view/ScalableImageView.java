/*
 * Lets the user zoom an image with two fingers and pan it with one. All placement is kept in a
 * single Matrix applied through ScaleType.MATRIX. resetMatrix computes the base placement whenever
 * the drawable, the view size or the fit mode changes, and records its scale as minScale. The
 * pinch listener keeps zoom between minScale and five times that value. Both pinch and drag then
 * call fixTranslation to center the image or hold its edges, and onTouchEvent feeds every event to
 * the scale detector while tracking the last finger position.
 */
package com.dalvoza.bubutrip.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可用兩指縮放、單指拖曳的圖片; setFit(true) 讓圖片完整置中於元件內
 */
public class ScalableImageView extends ImageView {

    /**
     * Upper zoom limit as a multiple of minScale, not of the drawable's own size.
     */
    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    /**
     * Last finger position in view coordinates; each pan step moves by the difference from it.
     */
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private boolean fit = false;
    /**
     * Base scale set by resetMatrix: the fit scale when fit is on, otherwise 1.
     */
    private float minScale = 1f;
    /**
     * True while a single finger should pan. It is cleared when a second finger lands and restored
     * when one lifts.
     */
    private boolean dragging = false;

    public ScalableImageView(Context context) {
        super(context);
        init(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getCurrentScale();
                float factor = detector.getScaleFactor();
                float target = current * factor;
                float maxScale = minScale * MAX_ZOOM;
                // The factor is clamped so the scale lands exactly on a limit. For example,
                // minScale 0.5 gives a maximum of 2.5; current 2 with factor 1.5 targets 3, so the
                // factor becomes 2.5 / 2 = 1.25.
                if (target > maxScale) {
                    factor = maxScale / current;
                } else if (target < minScale) {
                    factor = minScale / current;
                }
                // Scaling about the gesture focus keeps the point between the fingers in place
                // before the edges are corrected.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    /**
     * true: 依元件大小縮放圖片並置中; false: 以原始大小置中
     */
    public void setFit(boolean fit) {
        this.fit = fit;
        // Applies the new mode at once, discarding any zoom or pan.
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new image starts at the base placement, so any earlier zoom is dropped.
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    private void resetMatrix() {
        if (matrix == null) {
            // 由父類別建構子呼叫時尚未初始化
            return;
        }
        Drawable drawable = getDrawable();
        // Size of the area inside the padding, which is the space the image matrix positions the
        // drawable in.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        matrix.reset();
        // Without a drawable, a laid-out size or an intrinsic size (a ColorDrawable, for instance,
        // reports -1), the matrix stays identity and minScale falls back to 1.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            minScale = 1f;
            setImageMatrix(matrix);
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float scale = 1f;
        if (fit) {
            // The smaller ratio makes the whole image fit. For example, a 2000x1000 image in a
            // 1000x800 area gives min(0.5, 0.8) = 0.5. It is drawn 1000x500 and offset by (0, 150)
            // on the next steps.
            scale = Math.min(viewWidth / dw, viewHeight / dh);
        }
        minScale = scale;
        matrix.postScale(scale, scale);
        // With fit off, an image larger than the area gets a negative offset, which centers it
        // with its sides cut off.
        matrix.postTranslate((viewWidth - dw * scale) / 2f, (viewHeight - dh * scale) / 2f);
        setImageMatrix(matrix);
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Every postScale here uses the same factor on both axes, so the X scale entry stands for
        // both.
        return values[Matrix.MSCALE_X];
    }

    /**
     * 圖片比元件小時置中, 比元件大時不讓邊緣離開元件
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Maps the drawable's bounds through the current matrix to find where it is drawn now.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0, dy = 0;
        if (rect.width() <= viewWidth) {
            // For example, an image drawn 600 wide at left 50 in a view 1000 wide gives dx = (1000
            // - 600) / 2 - 50 = 150, moving its left edge to 200.
            dx = (viewWidth - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The detector sees every event, including those of one-finger drags, so a pinch can begin
        // at any point.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch in progress, so a change in finger count
                // is not applied as a jump.
                if (dragging && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                    setImageMatrix(matrix);
                }
                // Updated even when not panning, so the next pan step measures from the current
                // finger.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 剩下的手指繼續拖曳
                int index = event.getActionIndex() == 0 ? 1 : 0;
                // Picks the pointer that stays down: if index 0 lifts, index 1 is used, otherwise
                // index 0. Moving last to that finger prevents a jump on its next move.
                last.set(event.getX(index), event.getY(index));
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
