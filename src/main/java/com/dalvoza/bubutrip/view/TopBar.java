/*
 * Provides a title bar inflated from a layout, with a title text and a back button that finishes
 * the hosting Activity. The context must be an Activity, since both inflation and the back action
 * cast it. A dark blue background is applied only when none was given, for example through the
 * layout's background attribute.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoza.bubutrip.R;

public class TopBar extends RelativeLayout {

    private ImageButton btn_back;
    private TextView tv_title;

    public TopBar(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        RelativeLayout v = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.view_top_bar, this);
        btn_back = (ImageButton) v.findViewById(R.id.imageButton_top_bar_back);
        tv_title = (TextView) v.findViewById(R.id.textView_top_bar_title);
        if (getBackground() == null) {
            setBackgroundResource(R.color.blue_dark);
        }
        // The click finishes the Activity directly rather than going through its back-press
        // handling.
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) getContext()).finish();
            }
        });
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public String getTitle() {
        // Returns the text as currently shown; an unset title gives an empty string.
        return tv_title.getText().toString();
    }

    public void setBackButtonVisibility(int visibility) {
        btn_back.setVisibility(visibility);
    }
}
