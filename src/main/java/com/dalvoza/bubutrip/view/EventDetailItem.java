/*
 * Inflates view_event_detail into itself on construction, except in the layout editor; the Context
 * passed in must be an Activity.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dalvoza.bubutrip.R;

/**
 * 活動報名表中一位參加者 (大人或小孩) 的資料欄位: 姓名、身分證字號、出生日期
 */
public class EventDetailItem extends RelativeLayout {

    public EventDetailItem(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public EventDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public EventDetailItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * Any non-Activity context fails this cast with ClassCastException.
     */
    private void init(Context context) {
        ((Activity) context).getLayoutInflater().inflate(R.layout.view_event_detail, this);
    }
}
