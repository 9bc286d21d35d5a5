/*
 * Draws the button's content description as white centered text over the area where its image is
 * drawn. Text height starts at 60% of the image height and is shrunk proportionally when the text
 * is wider than 90% of the image width. Only the two-argument constructor exists, so the button is
 * created by inflating layout XML.
 */
package com.dalvoza.bubutrip.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.dalvoza.bubutrip.R;

/**
 * 有字的圖片按鈕: 在圖片上置中寫出按鈕的說明 (contentDescription), 字太長時縮小到放得進圖片
 */
public class WordImageButton extends ImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF image = new RectF();

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.white));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String word = getContentDescription().toString();
        // 圖片在按鈕上畫出的範圍
        image.set(getDrawable().getBounds());
        // Maps the drawable bounds through the image matrix, then shifts them by the padding,
        // giving the drawn image's rectangle in view coordinates.
        getImageMatrix().mapRect(image);
        image.offset(getPaddingLeft(), getPaddingTop());
        paint.setTextSize(image.height() * 0.6f);
        float width = paint.measureText(word);
        if (width > image.width() * 0.9f) {
            // For example, a 100x50 image gives size 30. If the word then measures 120 wide, which
            // is over 90, the size becomes 30 * 90 / 120 = 22.5, since text width scales linearly
            // with size.
            paint.setTextSize(paint.getTextSize() * image.width() * 0.9f / width);
        }
        // ascent is negative, so subtracting half of ascent plus descent centers the glyphs
        // vertically on centerY.
        canvas.drawText(word, image.centerX(), image.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
