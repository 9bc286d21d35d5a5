/*
 * Builds a list row for either an attraction or a trip, showing a title, a tag, a cover image and
 * a "fire" count, with like, favourite and share buttons. The like and favourite buttons work only
 * when a member_id is stored. Each toggles its selected state, moves the shared fire count by one,
 * posts an add or remove request and logs an analytics event with value 1 or 0; server replies are
 * only logged. The Type set through setType chooses both the analytics category and whether the id
 * is sent as spot_id or trip_id, so setType and setItemId must be called before any button is
 * used. The share button needs no login and hands share_link to a system chooser, and setCover
 * loads the cover through Universal Image Loader with one retry for URLs that have no scheme.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttractionItem extends RelativeLayout {
    private static final String TAG_ATTRACTION_ITEM = "attraction_item";

    /**
     * Chooses the analytics category (spot list or tour list) and the request field name (spot_id
     * or trip_id) for every button action.
     */
    public enum Type {
        ATTRACTION,
        TRAVEL
    }

    private TextView
            tv_title,
            tv_tag,
            tv_fire;

    private ImageButton
            btn_good,
            btn_heart,
            btn_share;

    private ImageView
            iv_cover;

    private Tracker mTracker;

    private ImageLoader imageLoader;
    private Context mContext;
    private SharedPreferences preferences;
    /**
     * TAG is getClass().toString(), so log lines carry "class " followed by the full class name
     * rather than the simple name.
     */
    private String
            TAG,
            title,
            id,
            share_link;
    private Type type;
    /**
     * The count shown in tv_fire; setFire seeds it, and both the like and the favourite toggle
     * change it, so selecting both from 5 shows 7.
     */
    private int
            fire = 0;

    public AttractionItem(Context context) {
        super(context);
        init(context);
    }

    public AttractionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AttractionItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        MyApplication application = (MyApplication) ((Activity) context).getApplication();
        mTracker = application.getDefaultTracker();
        mContext = context;
        this.TAG = this.getClass().toString();
        preferences = context.getSharedPreferences("member_info", Context.MODE_PRIVATE);
        // Inflating with this as root attaches item_attraction's children to this RelativeLayout
        // and returns this.
        RelativeLayout v = (RelativeLayout)((Activity)context).getLayoutInflater().inflate(R.layout.item_attraction, this);

        // find UI
        tv_title = (TextView)v.findViewById(R.id.textView_item_attraction_title);
        tv_tag = (TextView)v.findViewById(R.id.textView_item_attraction_tag);
        tv_fire = (TextView)v.findViewById(R.id.textView_item_attraction_fire);
        iv_cover = (ImageView)v.findViewById(R.id.imageView_item_attraction);
        btn_good = (ImageButton)v.findViewById(R.id.imageButton_item_attraction_great);
        btn_heart = (ImageButton)v.findViewById(R.id.imageButton_item_attraction_like);
        btn_share = (ImageButton)v.findViewById(R.id.imageButton_item_attraction_share);

        // image loader setting
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // getInstance returns one process-wide loader, so every row calls init on the same
        // instance.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        setListener();
    }

    private void setListener(){
        btn_good.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked through member_id, while the request itself sends member_token.
                if(preferences.getString("member_id","").equals("")){
                    Toast.makeText(mContext, "請先登入會員", Toast.LENGTH_SHORT).show();
                }else {
                    long value;
                    // The button's selected state is the toggle state, seeded by setGoodChecked;
                    // e.g. with fire 5 and the button unselected, a click selects it, shows 6 and
                    // posts to the like endpoint, and a second click unselects it, shows 5 and
                    // posts to unlike.
                    if (v.isSelected()) {
                        fire--;
                        v.setSelected(false);
                        // The count and the selected state change before the request finishes and
                        // stay as they are whatever the server replies, because the callbacks in
                        // addGood only log.
                        addGood(false);
                        value = 0;
                    } else {
                        fire++;
                        v.setSelected(true);
                        addGood(true);
                        value = 1;
                    }
                    tv_fire.setText(fire + "");

                    String category = "";
                    // Switching on type throws NullPointerException if setType was never called.
                    switch (type){
                        case ATTRACTION:
                            category = mContext.getString(R.string.ga_SpotList);
                            break;
                        case TRAVEL:
                            category = mContext.getString(R.string.ga_TourList);
                            break;
                    }
                    // 點讚
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(mContext.getString(R.string.ga_BtnLike))
                            .setLabel(id)
                            .setValue(value)
                            .build());
                }
            }
        });
        btn_heart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(preferences.getString("member_id","").equals("")){
                    Toast.makeText(mContext, "請先登入會員", Toast.LENGTH_SHORT).show();
                }else {
                    long value;
                    // Same toggle logic as the like button, but it calls addHeart and logs the
                    // collection action, while changing the same fire count.
                    if (v.isSelected()) {
                        fire--;
                        v.setSelected(false);
                        addHeart(false);
                        value = 0;
                    } else {
                        fire++;
                        v.setSelected(true);
                        addHeart(true);
                        value = 1;
                    }
                    tv_fire.setText(fire + "");
                    String category = "";
                    switch (type){
                        case ATTRACTION:
                            category = mContext.getString(R.string.ga_SpotList);
                            break;
                        case TRAVEL:
                            category = mContext.getString(R.string.ga_TourList);
                            break;
                    }
                    // 收藏
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(mContext.getString(R.string.ga_BtnCollection))
                            .setLabel(id)
                            .setValue(value)
                            .build());
                }
            }
        });
        btn_share.setOnClickListener(new OnClickListener() {
            // Sharing is logged and started without any login check.
            @Override
            public void onClick(View v) {
                String category = "";
                switch (type){
                    case ATTRACTION:
                        category = mContext.getString(R.string.ga_SpotList);
                        break;
                    case TRAVEL:
                        category = mContext.getString(R.string.ga_TourList);
                        break;
                }
                // 分享
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(mContext.getString(R.string.ga_BtnShare))
                        .setLabel(id)
                        .build());

                // Plain-text ACTION_SEND carrying share_link; with no setShareLink call the extra
                // text is null. The chooser lets the user pick the target app, and the view's own
                // context starts it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share_link);
                intent.putExtra(Intent.EXTRA_SUBJECT, "BuBuTrip");
                v.getContext().startActivity(Intent.createChooser(intent, "Share"));
            }
        });
    }

    /**
     * isAdd chooses between the fav and unfav endpoints; the id goes under spot_id or trip_id
     * according to type, so with a null type the switch throws.
     */
    private void addHeart(boolean isAdd){
        String url;
        if (isAdd)
            url = "https://www.trip-app.example/api/fav/";
        else
            url = "https://www.trip-app.example/api/unfav/";
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("json","1");
        jsonParams.put("bbtoken", preferences.getString("member_token",""));
        switch (type){
            case ATTRACTION:
                jsonParams.put("spot_id", id);
                break;
            case TRAVEL:
                jsonParams.put("trip_id", id);
                break;
        }
        MyPostRequest request = new MyPostRequest(
                Request.Method.POST,
                url,
                jsonParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // The server's success value is only logged, at error level; a reply
                            // without it goes to the JSONException branch and is logged the same
                            // way.
                            Log.e(TAG, "set heart:" + result.getInt("success"));

                        } catch (JSONException e) {
                            Log.e(TAG, "VolleyError:" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "VolleyError:" + error.getMessage());
            }
        });
        // All rows tag their requests with the same constant, so a Volley request queue can cancel
        // them as one group.
        request.setTag(TAG_ATTRACTION_ITEM);
        ApiHelper.getInstance(mContext.getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Mirrors addHeart with the like and unlike endpoints; replies are only logged.
     */
    private void addGood(boolean isAdd){
        String url;
        if (isAdd)
            url = "https://www.trip-app.example/api/like/";
        else
            url = "https://www.trip-app.example/api/unlike/";
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("json","1");
        jsonParams.put("bbtoken", preferences.getString("member_token",""));
        switch (type){
            case ATTRACTION:
                jsonParams.put("spot_id", id);
                break;
            case TRAVEL:
                jsonParams.put("trip_id", id);
                break;
        }
        MyPostRequest request = new MyPostRequest(
                Request.Method.POST,
                url,
                jsonParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            Log.e(TAG,"set good:"+result.getInt("success"));
                        } catch (JSONException e) {
                            Log.e(TAG, "VolleyError:" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "VolleyError:" + error.getMessage());
            }
        });
        request.setTag(TAG_ATTRACTION_ITEM);
        ApiHelper.getInstance(mContext.getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Sets the tag label text; a call with a String argument resolves to this overload instead of
     * View.setTag(Object).
     */
    public void setTag(String tag){
        this.tv_tag.setText(tag);
    }
    public void setType(Type type){
        this.type = type;
    }
    public void setTitle(String title){
        this.title = title;
        this.tv_title.setText(title);
    }
    public String getTitle() {
        return title;
    }

    /**
     * Replaces the local count, so later toggles count up or down from this value.
     */
    public void setFire(int count){
        this.fire = count;
        this.tv_fire.setText(count+"");
    }

    /**
     * Only sets the visual state; no request is sent and fire is not changed.
     */
    public void setGoodChecked(boolean checked){
        this.btn_good.setSelected(checked);
    }
    public void setHeartChecked(boolean checked){
        this.btn_heart.setSelected(checked);
    }

    public void setItemId(String item_id){
        this.id = item_id;
    }
    public String getItemId(){
        return id;
    }

    /**
     * The caller's listener handles cover clicks; this class sets none of its own on the cover.
     */
    public void setCoverClickListener(OnClickListener listener){
        iv_cover.setOnClickListener(listener);
    }

    public void setCover(String img_url){
        imageLoader.displayImage(img_url, iv_cover, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.e("image","fail by:"+failReason);
                if(!imageUri.contains("://")){
                    imageLoader.displayImage("http://"+imageUri, iv_cover);
                }
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    public void setShareLink(String share_url){
        this.share_link = share_url;
    }
}
