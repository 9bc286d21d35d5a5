/*
 * Inflates a small event card whose single button opens NewsEventActivity. Inflation is skipped in
 * the layout editor, where the Activity cast in init could fail.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dalvoza.bubutrip.NewsEventActivity;
import com.dalvoza.bubutrip.R;

public class SmallEventItem extends RelativeLayout {

    private Button btn_go;

    public SmallEventItem(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public SmallEventItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public SmallEventItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // An Activity context is required for its inflater, and the inflated layout is attached to
        // this view.
        RelativeLayout v = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.item_event_small, this);
        btn_go = (Button) v.findViewById(R.id.button_item_event_small);
        btn_go.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent carries no extras, so the opened screen receives nothing about which
                // card was tapped.
                Intent intent = new Intent(getContext(), NewsEventActivity.class);
                getContext().startActivity(intent);
            }
        });
    }
}
