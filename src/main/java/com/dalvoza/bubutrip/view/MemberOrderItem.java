/*
 * Displays one order row for a member: name, a colored state label, date, deadline and amount. The
 * date, deadline and amount are each built from a string-resource prefix plus the caller's value.
 * The state label is driven by the Type enum through setType, which also records the type for
 * getType. init applies the default APPLY, so a freshly inflated row already shows a state. Clicks
 * on the name go to a listener supplied by the caller.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoza.bubutrip.R;

public class MemberOrderItem extends RelativeLayout {

    private TextView tv_name, tv_state, tv_date, tv_deadline, tv_money;
    /**
     * Default state, applied by init and returned by getType until setType is called.
     */
    private Type type = Type.APPLY;

    public MemberOrderItem(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public MemberOrderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public MemberOrderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // Requires an Activity context because of the cast; the inflated layout is attached to
        // this view.
        RelativeLayout v = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.view_member_order, this);
        tv_name = (TextView) v.findViewById(R.id.textView_member_order_name);
        tv_state = (TextView) v.findViewById(R.id.textView_member_order_state);
        tv_date = (TextView) v.findViewById(R.id.textView_member_order_date);
        tv_deadline = (TextView) v.findViewById(R.id.textView_member_order_deadline);
        tv_money = (TextView) v.findViewById(R.id.textView_member_order_money);
        // Must run after the lookups above, since setType writes to tv_state.
        setType(type);
    }

    public void setType(Type type) {
        this.type = type;
        // Each of the five Type values sets both the label text and its color. APPLY and PAY share
        // dark blue, CANCEL and STARTED share gray, and only WAIT is orange.
        switch (type) {
            case WAIT:
                tv_state.setText("候補中");
                tv_state.setTextColor(getResources().getColor(R.color.orange));
                break;
            case CANCEL:
                tv_state.setText("已取消");
                tv_state.setTextColor(getResources().getColor(R.color.gray));
                break;
            case APPLY:
                tv_state.setText("報名中");
                tv_state.setTextColor(getResources().getColor(R.color.blue_dark));
                break;
            case PAY:
                tv_state.setText("已繳款");
                tv_state.setTextColor(getResources().getColor(R.color.blue_dark));
                break;
            case STARTED:
                tv_state.setText("已開課");
                tv_state.setTextColor(getResources().getColor(R.color.gray));
                break;
        }
    }

    public Type getType() {
        return type;
    }

    public void setName(String name) {
        tv_name.setText(name);
    }

    public void setDate(String date) {
        tv_date.setText(getResources().getString(R.string.member_order_date) + date);
    }

    public void setDeadline(String deadline) {
        tv_deadline.setText(getResources().getString(R.string.member_order_deadline) + deadline);
    }

    public void setMoney(String money) {
        // The currency marker sits between the resource label and the amount, so money is the bare
        // number. For example, "1200" shows as the label followed by "NT$ 1200".
        tv_money.setText(getResources().getString(R.string.member_order_money) + "NT$ " + money);
    }

    public void setNameClickListener(OnClickListener listener) {
        tv_name.setOnClickListener(listener);
    }

    public enum Type {
        WAIT, CANCEL, APPLY, PAY, STARTED
    }
}
