/*
 * Shows one trip-stop number inside a circular badge. setText fills in the number, and setMain or
 * setSecond pick the style. Each of those builds a new oval GradientDrawable, sets the text color,
 * weight and size, and resizes the TextView to a square so the oval draws as a circle. Until one
 * of them is called, the badge keeps whatever look the layout defines.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoza.bubutrip.R;

/**
 * 行程景點的順序圓點: 目前景點 (setMain) 為橘色大圓, 其他景點 (setSecond) 為灰框小圓, 未設定者為空白
 */
public class IndexItem extends RelativeLayout {

    private TextView tv_index;

    public IndexItem(Context context) {
        super(context);
        // init is skipped in the layout editor preview, so tv_index is only assigned when running
        // on a device.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public IndexItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public IndexItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // The context must be an Activity because of this cast. Inflating with this view as root
        // attaches the layout's views here and returns this same view, which is why the result can
        // be cast and searched.
        RelativeLayout v = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.view_index, this);
        tv_index = (TextView) v.findViewById(R.id.textView_index);
    }

    public void setText(int index) {
        // Concatenating with an empty string turns the int into its decimal text, e.g. 3 becomes
        // "3". Passing the int to setText directly would treat it as a string resource id.
        tv_index.setText("" + index);
    }

    public void setMain() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(getResources().getColor(R.color.orange));
        tv_index.setBackgroundDrawable(circle);
        tv_index.setTextColor(getResources().getColor(R.color.white));
        tv_index.setTypeface(null, Typeface.BOLD);
        tv_index.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.large_text_size));
        setCircleSize(getResources().getDimensionPixelSize(R.dimen.index_main_size));
    }

    public void setSecond() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(getResources().getColor(R.color.white));
        // Stroke width is one third of the 5dp dimension in pixels, truncated by integer division
        // and raised to at least 1px. For example, 15px gives 5px, and 2px gives 0, which becomes
        // 1.
        circle.setStroke(Math.max(1, getResources().getDimensionPixelSize(R.dimen.unit_5dp) / 3), getResources().getColor(R.color.gray));
        tv_index.setBackgroundDrawable(circle);
        tv_index.setTextColor(getResources().getColor(R.color.gray));
        tv_index.setTypeface(null, Typeface.NORMAL);
        tv_index.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.medium_text_size));
        setCircleSize(getResources().getDimensionPixelSize(R.dimen.index_second_size));
    }

    private void setCircleSize(int size) {
        // Reuses the TextView's existing layout params, which exist once init has attached it to
        // this layout. Width and height are set equal so the oval is a circle.
        ViewGroup.LayoutParams params = tv_index.getLayoutParams();
        params.width = size;
        params.height = size;
        tv_index.setLayoutParams(params);
    }
}
