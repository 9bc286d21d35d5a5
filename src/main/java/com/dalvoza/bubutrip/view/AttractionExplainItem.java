/*
 * Builds a compound view that shows an attraction's intro text and an optional tip, and lets a
 * logged-in member report a problem with it in two steps. The first press of the send button
 * reveals the question form and logs an analytics event. The second press opens a confirmation
 * dialog. Confirming hides the form again, posts the chosen category and typed message together
 * with the spot id and member token, and logs a submit event. A reply with success 1 opens a
 * custom response dialog; any other reply, unparsable reply or network error shows a toast
 * instead.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.MyApplication;
import com.dalvoza.bubutrip.R;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttractionExplainItem extends LinearLayout {
    private static final String TAG_ATTRACTION_EXPLAIN_ITEM = "attraction_explain_item";

    /**
     * Entries shown in the spinner; the text of the selected entry is sent as the "category" field
     * in sendProblem.
     */
    private String[] question_list = {
            "店家已歇業",
            "其他問題"
    };

    private LinearLayout
            container,
            container_question,
            container_top,
            note_top;

    private TextView
            tv_content,
            tv_memo;

    private EditText et_msg;
    private Button btn_send;
    private Spinner spinner;

    /**
     * TAG is the simple class name, used for logging; id is the spot id given through setId, sent
     * with the report and used as the analytics label, and null until setId is called.
     */
    private String
            TAG,
            id;

    private Context mContext;
    private LayoutInflater inflater;
    private SharedPreferences preferences;

    private Tracker mTracker;

    public AttractionExplainItem(Context context) {
        super(context);
        // Skipping init in the layout editor keeps previews working, since init casts the context
        // to Activity and its application to MyApplication.
        if(!isInEditMode()){
            init(context);
        }
    }

    public AttractionExplainItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()){
            init(context);
        }
    }

    public AttractionExplainItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(!isInEditMode()){
            init(context);
        }
    }

    private void init(Context context){
        this.TAG = this.getClass().getSimpleName();
        // Requires the context to be an Activity whose application is MyApplication; any other
        // context makes these casts throw ClassCastException.
        MyApplication application = (MyApplication) ((Activity) context).getApplication();
        mTracker = application.getDefaultTracker();
        mContext = context;
        // Only the preferences object is kept; member_token is read again at each click and in
        // sendProblem, so a login or logout after construction is seen.
        preferences = context.getSharedPreferences("member_info", Context.MODE_PRIVATE);
        inflater = ((Activity) context).getLayoutInflater();
        // Inflating with this as root attaches the layout's children to this LinearLayout and
        // returns this, so v and this are the same view.
        LinearLayout v  = (LinearLayout)this.inflater.inflate(R.layout.view_attraction_explain, this);

        // find UI
        container = (LinearLayout)v.findViewById(R.id.linearLayout_attraction_explain_container);
        container_question = (LinearLayout)v.findViewById(R.id.linearLayout_attraction_explain_question);
        spinner = (Spinner)v.findViewById(R.id.spinner_attraction_explain);
        spinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, question_list));
        et_msg = (EditText)v.findViewById(R.id.editText_attraction_explain_msg);
        tv_content = (TextView)v.findViewById(R.id.textView_attraction_explain_content);
        tv_memo = (TextView)v.findViewById(R.id.textView_attraction_explain_note);
        container_top = (LinearLayout)v.findViewById(R.id.linearLayout_attraction_explain_container_top);
        note_top = (LinearLayout)v.findViewById(R.id.linearLayout_attraction_explain_note_top);
        btn_send = (Button)v.findViewById(R.id.button_attraction_explain_send);
        btn_send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or empty member_token counts as logged out, so the form never opens.
                if(preferences.getString("member_token","").equals("")){
                    Toast.makeText(mContext,"請先登入會員",Toast.LENGTH_SHORT).show();
                }else {
                    // The visibility of container_question holds the step state: hidden means
                    // first press (reveal the form), visible means second press (ask for
                    // confirmation).
                    if(container_question.getVisibility() == View.VISIBLE){
                        showSendCheckDialog();
                    }else {
                        container_question.setVisibility(View.VISIBLE);
                        btn_send.setText("確認送出");
                        // 問題回報
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(mContext.getString(R.string.ga_SpotList))
                                .setAction(mContext.getString(R.string.ga_BtnReport))
                                .setLabel(id)
                                .build());
                    }
                }
            }
        });

        getData();
    }

    private void getData(){

    }

    public void setId(String spot_id){
        this.id = spot_id;
    }

    public void setIntro(String intro){
        this.tv_content.setText(intro);
    }
    /**
     * note_top is made visible only here, and nothing in this class hides it again.
     */
    public void setTip(String tip){
        this.note_top.setVisibility(View.VISIBLE);
        this.tv_memo.setText(tip);
    }

    private void showSendCheckDialog(){
        new AlertDialog.Builder(getContext())
                .setTitle("問題回報")
                .setMessage("確定送出?")
                .setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // reset
                                container_question.setVisibility(View.GONE);
                                btn_send.setText("問題回報");

                                sendProblem();

                                // 問題回報
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(mContext.getString(R.string.ga_SpotList))
                                        .setAction(mContext.getString(R.string.ga_BtnReportSubmit))
                                        .setLabel(id)
                                        .build());
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create()
                .show();
    }

    /**
     * Posts the report as form fields; the token, id, spinner text and message are all read at
     * call time, so an unset id is sent as null.
     */
    private void sendProblem(){
        String url = "https://www.trip-app.example/api/spot-feedback/";
        Map<String,String> jsonParams = new HashMap<String, String>();
        jsonParams.put("json","1");
        jsonParams.put("bbtoken", preferences.getString("member_token",""));
        jsonParams.put("spot_id", id);
        jsonParams.put("category", spinner.getSelectedItem().toString());
        jsonParams.put("comments", et_msg.getText().toString());
        MyPostRequest request = new MyPostRequest(
                Request.Method.POST,
                url,
                jsonParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // A reply without an integer "success" field throws JSONException and
                            // ends in the same failure toast as a network error.
                            if(result.getInt("success") == 1){
                                showResponseDialog();
                            }else{
                                // Any success value other than 1 shows the server's "msg" text; if
                                // "msg" is missing, the JSONException path below runs instead.
                                Toast.makeText(mContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "VolleyError:" + e.getMessage());
                            Toast.makeText(mContext, "送出失敗，請稍後再試", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "VolleyError:" + error.getMessage());
                Toast.makeText(mContext, "送出失敗，請稍後再試", Toast.LENGTH_SHORT).show();
            }
        });
        // Tagging groups every request from this view under one tag, which lets a Volley request
        // queue cancel them together.
        request.setTag(TAG_ATTRACTION_EXPLAIN_ITEM);
        ApiHelper.getInstance(mContext.getApplicationContext()).addToRequestQueue(request);
    }

    private void showResponseDialog(){
        // Inflated with no parent, so the root layout params of dialog_response are ignored and
        // the Dialog window sizes the content.
        View view_dialog = inflater.inflate(R.layout.dialog_response, null);

        ImageButton btn_close = (ImageButton)view_dialog.findViewById(R.id.imageButton_dialog_response_close);

        final Dialog alertDialog = new Dialog(getContext());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(view_dialog);
        // A transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        btn_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }
}
