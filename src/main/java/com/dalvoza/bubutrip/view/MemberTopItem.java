/*
 * Builds the header of a member profile: a rounded cover image, the member's name, an edit button
 * that opens the profile editor, and a follow button. The follow button posts the id set by setId,
 * together with the saved login token, through the shared Volley request queue. It hides itself
 * when the JSON reply reports success. The isConnecting flag is cleared in both the success and
 * error callbacks, and it stops a second tap from sending another request while one is pending.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.bubutrip.MemberEditActivity;
import com.dalvoza.bubutrip.R;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ss.sspushsdk.common.ImageUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MemberTopItem extends RelativeLayout {

    private static final String TAG = "MemberTopItem";
    /**
     * Volley tag set on every follow request, which lets such requests be cancelled together by
     * tag.
     */
    private static final String TAG_ADD_LOOK = "member_top_add_look";

    private RoundedImageView iv_cover;
    private TextView tv_name;
    private Button btn_edit, btn_add_look;
    /**
     * Empty until setId is called; addFollowing sends whatever value it holds as user_id.
     */
    private String member_id = "";
    /**
     * True from the moment the follow request is queued until either Volley callback runs.
     */
    private boolean isConnecting = false;

    public MemberTopItem(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public MemberTopItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public MemberTopItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        RelativeLayout v = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.view_member_top, this);
        iv_cover = (RoundedImageView) v.findViewById(R.id.imageView_member_top_cover);
        tv_name = (TextView) v.findViewById(R.id.textView_member_top_name);
        btn_edit = (Button) v.findViewById(R.id.button_member_top_edit);
        btn_add_look = (Button) v.findViewById(R.id.button_member_top_add_look);

        // The image loader is a process-wide singleton, so it is set up only on first use, passing
        // the dark gray circle drawable for both image arguments.
        if (!ImageLoader.getInstance().isInited()) {
            ImageUtil.initImageLoader(context, R.drawable.bg_gray_dark_circle, R.drawable.bg_gray_dark_circle);
        }

        btn_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MemberEditActivity.class);
                // Starts the editor screen from the view's context, with no extras attached.
                getContext().startActivity(intent);
            }
        });
        btn_add_look.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                addFollowing();
            }
        });
    }

    public void setCover(String img_url) {
        // The load is asynchronous, so the image appears in iv_cover some time after this returns.
        ImageUtil.asyncLoadImage(img_url, iv_cover);
    }

    public void setName(String name) {
        tv_name.setText(name);
    }

    public void setId(String id) {
        member_id = id;
    }

    public void setEditVisibility(int visibility) {
        btn_edit.setVisibility(visibility);
    }

    public void setAddLookVisibility(int visibility) {
        btn_add_look.setVisibility(visibility);
    }

    // 關注這位會員
    private void addFollowing() {
        if (isConnecting) {
            return;
        }
        isConnecting = true;
        // Token saved under member_info; an empty string is sent when none is stored.
        String bbtoken = getContext().getSharedPreferences("member_info", Context.MODE_PRIVATE).getString("member_token", "");
        String url = "https://www.appserver.example/api/fav/";
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("json", "1");
        jsonParams.put("user_id", member_id);
        jsonParams.put("bbtoken", bbtoken);
        MyPostRequest request = new MyPostRequest(Request.Method.POST, url, jsonParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared first so a later tap can retry, whatever the reply contains.
                isConnecting = false;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int success = jsonObject.getInt("success");
                    // Only a success value of 1 hides the button. Any other value takes the error
                    // branch, and a missing key throws the JSONException caught below.
                    if (success == 1) {
                        btn_add_look.setVisibility(View.GONE);
                    } else {
                        String msg = jsonObject.optString("msg");
                        Log.e(TAG, "error msg:" + msg);
                        // A toast appears only for a non-empty msg; optString returns an empty
                        // string when the key is absent.
                        if (!msg.equals("")) {
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException:" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isConnecting = false;
                Log.e(TAG, "VolleyError:" + error.getMessage());
            }
        });
        request.setTag(TAG_ADD_LOOK);
        // The request goes onto the singleton queue obtained with the application context. Its
        // listeners run later, after this method has returned.
        ApiHelper.getInstance(getContext().getApplicationContext()).addToRequestQueue(request);
    }
}
