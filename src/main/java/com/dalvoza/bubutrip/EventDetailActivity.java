/*
 * Builds an event sign-up form. connectLayout binds the layout's views and sets the title and
 * head-count labels, setListener wires the send button, the terms text and the agree checkbox, and
 * getData fills the adult and child containers with one EventDetailItem row per person before
 * focusing the name field. adult_count and child_count are read by both the labels and the row
 * loops.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvoza.bubutrip.view.EventDetailItem;
import com.dalvoza.bubutrip.view.TopBar;

public class EventDetailActivity extends Activity {
    private EditText et_name;
    private TextView tv_adult, tv_child, tv_agree;
    private LinearLayout container_adult, container_child;
    private CheckBox cb_agree;
    private Button btn_send;

    /**
     * Head counts used when labels and rows are built; at their initial 0 the labels read (0位) and
     * getData adds no rows.
     */
    private int adult_count = 0, child_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        // connectLayout must run first, because setListener and getData use the view fields it
        // assigns; in another order they would throw NullPointerException.
        connectLayout();
        setListener();
        getData();
    }

    private void getData() {
        // Appends one EventDetailItem per adult in order, e.g. adult_count 2 puts two rows in
        // container_adult.
        for(int i = 0 ; i < adult_count ; i++) {
            EventDetailItem item = new EventDetailItem(this);
            container_adult.addView(item);
        }

        for(int j = 0 ; j < child_count ; j++) {
            EventDetailItem item = new EventDetailItem(this);
            container_child.addView(item);
        }

        // Gives the name field input focus once all rows are in place.
        et_name.requestFocus();
    }

    private void setListener() {
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), NewsEventActivity.class);
                // If a NewsEventActivity is already in the task, the activities above it, this one
                // included, are closed, returning to that screen instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        tv_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's context is this activity, which the dialog needs to show; the
                // builder holds the fixed refund policy text and one close button.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("退費機制")
                        .setMessage("第一條：活動開始前，如欲變更參與梯次，請告知工作人員，如其它梯次有缺額，可優先協助變更；如營隊評估，於六月一日前仍無法順利轉移梯次者，可依以下條款辦理退費(報名資格無法保留至隔年)。\n\n" +
                                "第二條：於六月一日前，因故需退出者，工作人員皆可協助退費，如申請退費，需扣除200元手續費。\n\n" +
                                "第三條：於六月一日至六月十八日期間申請退費者，需扣除600元手續費。\n\n" +
                                "第四條：於六月十九日至六月二十五日申請退費者，需扣除1000元手續費。\n\n" +
                                "第五條：六月二十六日以後不再接受退費。\n\n" +
                                "第六條：已報名成功並繳費者，如因故需退出者，最遲可於報到日二週前，將名額指定保留給其它後補學員，營隊不另行退費。\n\n" +
                                "第七條：如遇颱風、自然災害、天氣狀況不佳或未達最低開團人數，將個別通知小朋友家長，主辦單位保留活動延期或取消的權利。\n\n" +
                                "第八條：如遇不可抗力導致行程異動，可由營隊另覓合適據點進行採訪體驗。")
                        .setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing only dismisses the dialog; no state changes.
                                dialog.dismiss();
                            }
                        });
                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        cb_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
    }

    private void connectLayout() {
        ((TopBar)findViewById(R.id.topbar_event_detail)).setTitle("活動報名");

        et_name = (EditText) findViewById(R.id.editText_event_detail_name);
        tv_adult = (TextView) findViewById(R.id.textView_event_detail_adult);
        // The label is built once from the current count, so later changes to adult_count would
        // need another setText to show.
        tv_adult.setText("大人" + "(" + adult_count + "位)");
        tv_child = (TextView) findViewById(R.id.textView_event_detail_child);
        tv_child.setText("小孩" + "(" + child_count + "位)");
        tv_agree = (TextView) findViewById(R.id.textView_event_detail_agree);
        container_adult = (LinearLayout) findViewById(R.id.linearLayout_event_detail_adult);
        container_child = (LinearLayout) findViewById(R.id.linearLayout_event_detail_child);
        cb_agree = (CheckBox) findViewById(R.id.checkBox_event_detail_agree);
        btn_send = (Button) findViewById(R.id.button_event_detail_send);
    }
}
