/*
 * Clips image drawing to a rounded rectangle. The path is rebuilt whenever the view's size changes
 * and applied in onDraw around the normal ImageView drawing.
 */
package com.dalvoza.bubutrip.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalvoza.bubutrip.R;

/**
 * 圓角圖片: 依元件大小裁成圓角, 圓角最大為短邊的一半 (正方形即為圓形)
 */
public class RoundedImageView extends ImageView {

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private float radius;

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Corner radius in pixels from the 10dp dimension; onSizeChanged caps it for each size.
        radius = getResources().getDimensionPixelSize(R.dimen.unit_10dp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius is capped at half the shorter side. For example, a 30px radius on a 40x100
        // view becomes 20, rounding the short ends fully.
        float r = Math.min(radius, Math.min(w, h) / 2f);
        rect.set(0, 0, w, h);
        clipPath.reset();
        clipPath.addRoundRect(rect, r, r, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first layout the path is still empty, and clipping to it would draw nothing.
        // save and restoreToCount keep the clip from affecting later drawing on the same canvas.
        if (getWidth() > 0 && getHeight() > 0) {
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }
    }
}
