/*
 * Builds the header of an attraction or trip detail screen: it inflates a layout with a cover
 * image, a weather view, a popularity count and buttons for like, collect, share and more
 * pictures. The host sets the item's type, id, count, pictures, cover and share link, and the
 * click handlers later read those shared fields together with the member id and token stored in
 * preferences. Like and collect taps change the local count and button state at once, then post to
 * a remote endpoint whose reply is only logged. Each tap also sends an Analytics event whose
 * category follows the item's type.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.MyApplication;
import com.dalvoza.bubutrip.PictureActivity;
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

public class AttractionDetailTopItem extends LinearLayout {
    /**
     * Set in init to the class's toString, so it reads "class " followed by the full class name;
     * until then it is null.
     */
    private String TAG;

    public enum Type {
        ATTRACTION, TRAVEL
    }

    /**
     * Shared request tag that groups every like and collect call from these views in the request
     * queue, so they can be cancelled together by tag.
     */
    private static final String TAG_ATTRACTION_DETAIL_TOP_ITEM = "attraction_detail_top_item";

    private ImageLoader imageLoader;
    private Tracker mTracker;
    private Context mContext;
    private SharedPreferences preferences;
    /**
     * Stays null until setPics is called; the more-pictures button does not open the gallery while
     * it is null.
     */
    private String[] pic_array = null;

    private Type type;

    /**
     * One count shared by both the like and collect buttons, so each of them moves it by one: from
     * 5, like gives 6, collect gives 7, and un-liking gives 6.
     */
    private int fire = 0;

    private ImageButton btn_good, btn_heart, btn_share, btn_more_pic;
    private ImageView iv_cover;
    private WeatherView weatherView;
    private String id;
    private TextView tv_fire;

    /**
     * Each constructor skips init in the layout editor, because init casts the context to an
     * Activity and reads app resources; there every field stays null.
     */
    public AttractionDetailTopItem(Context context) {
        super(context);

        if (!isInEditMode()) {
            init(context);
        }
    }

    public AttractionDetailTopItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context);
        }
    }

    public AttractionDetailTopItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        mContext = context;
        TAG = this.getClass().toString();

        // Precondition: the context must be an Activity whose Application is a MyApplication, or
        // these casts throw ClassCastException.
        MyApplication application = (MyApplication) ((Activity) context).getApplication();
        mTracker = application.getDefaultTracker();

        // member_id decides whether the user counts as logged in, and member_token is sent with
        // every like and collect request.
        preferences = context.getSharedPreferences("member_info", Context.MODE_PRIVATE);

        LinearLayout v = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.view_attraction_detail_top, this);
        btn_good = (ImageButton) v.findViewById(R.id.imageButton_attraction_detail_great);
        btn_heart = (ImageButton) v.findViewById(R.id.imageButton_attraction_detail_like);
        btn_share = (ImageButton) v.findViewById(R.id.imageButton_attraction_detail_share);
        btn_more_pic = (ImageButton) v.findViewById(R.id.imageButton_attraction_detail_more_pic);
        weatherView = (WeatherView) v.findViewById(R.id.weatherView_attraction_detail);
        iv_cover = (ImageView) v.findViewById(R.id.imageView_attraction_detail_cover);
        tv_fire = (TextView) v.findViewById(R.id.textView_attraction_detail_fire);

        // Cached in memory and on disk, and the view is cleared before each load so that an old
        // cover does not show while a new one loads.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .resetViewBeforeLoading(true)
                        .build())
                .build();
        // The loader is a process-wide singleton, so every instance of this view configures and
        // uses the same one.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        setListener();
    }

    private void setListener() {
        btn_good.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 先判斷有沒有登入
                if (preferences.getString("member_id", "").equals("")) {
                    // Reached when member_id is missing or empty: the button, the count, the
                    // server and Analytics are all left untouched.
                    Toast.makeText(mContext, "請先登入會員", Toast.LENGTH_SHORT).show();
                } else {
                    long value;

                    // The button's selected state is the only record of whether the item is liked;
                    // tapping again undoes the like and calls the unlike endpoint.
                    if (v.isSelected()) {
                        fire--;
                        v.setSelected(false);
                        addGood(false);

                        value = 0;
                    } else {
                        fire++;
                        v.setSelected(true);
                        addGood(true);

                        value = 1;
                    }

                    tv_fire.setText("" + fire);

                    // Google Analytics
                    String category = "";
                    // setType must have been called before any tap, since a switch on a null enum
                    // throws NullPointerException.
                    switch (type) {
                        case ATTRACTION:
                            category = mContext.getString(R.string.ga_SpotDetail);
                            break;
                        case TRAVEL:
                            category = mContext.getString(R.string.ga_TourDetail);
                            break;
                    }

                    // The value is 1 when the tap adds and 0 when it removes, so reports can tell
                    // the two apart under the same action and label.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(mContext.getString(R.string.ga_BtnLike))
                            .setLabel(id)
                            .setValue(value)
                            .build());
                }
            }
        });

        // Works like the like button, but it calls the favourite endpoints and reports the
        // collection action, while changing the same shared count.
        btn_heart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 先判斷有沒有登入
                if (preferences.getString("member_id", "").equals("")) {
                    Toast.makeText(mContext, "請先登入會員", Toast.LENGTH_SHORT).show();
                } else {
                    long value;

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

                    tv_fire.setText("" + fire);

                    // Google Analytics
                    String category = "";
                    switch (type) {
                        case ATTRACTION:
                            category = mContext.getString(R.string.ga_SpotDetail);
                            break;
                        case TRAVEL:
                            category = mContext.getString(R.string.ga_TourDetail);
                            break;
                    }

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(mContext.getString(R.string.ga_BtnCollection))
                            .setLabel(id)
                            .setValue(value)
                            .build());
                }
            }
        });

        btn_more_pic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without pictures the tap opens nothing, yet the Analytics event below is still
                // sent.
                if (pic_array != null) {
                    Intent picIntent = new Intent(v.getContext(), PictureActivity.class);
                    picIntent.putExtra("attraction_pic", pic_array);
                    v.getContext().startActivity(picIntent);
                }

                // Google Analytics
                String category = "";
                switch (type) {
                    case ATTRACTION:
                        category = mContext.getString(R.string.ga_SpotDetail);
                        break;
                    case TRAVEL:
                        category = mContext.getString(R.string.ga_TourDetail);
                        break;
                }

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(mContext.getString(R.string.ga_BtnPicture))
                        .setLabel(id)
                        .build());
            }
        });
    }

    /**
     * Posts a favourite or unfavourite for the current item. It is called after the button state
     * and count have already changed, so the request only keeps the server in step.
     */
    private void addHeart(boolean isAdd) {
        String url;

        if (isAdd) {
            url = "https://www.travel-app.example/api/fav/";
        } else {
            url = "https://www.travel-app.example/api/unfav/";
        }

        Map<String, String> jsonParams = new HashMap<String, String>();
        // When no token is stored, an empty string is sent instead.
        jsonParams.put("json", "1");
        jsonParams.put("bbtoken", preferences.getString("member_token", ""));

        // The id goes under spot_id or trip_id depending on the type; a null type throws here
        // before any request is built.
        switch (type) {
            case ATTRACTION:
                jsonParams.put("spot_id", id);

                break;
            case TRAVEL:
                jsonParams.put("trip_id", id);
                break;
        }

        MyPostRequest request = new MyPostRequest(
                Request.Method.POST, url, jsonParams,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The reply is only logged, so a failure or a success of 0 leaves the
                            // changed count and selection in place.
                            Log.e(TAG, "set heart:" + jsonObject.getInt("success"));

                        } catch (JSONException e) {
                            Log.e(TAG, "VolleyError:" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "VolleyError:" + error.getMessage());
                    }
                });
        // Queued on the application context so the request does not hold on to the Activity.
        request.setTag(TAG_ATTRACTION_DETAIL_TOP_ITEM);
        ApiHelper.getInstance(mContext.getApplicationContext()).addToRequestQueue(request);

    }

    /**
     * Does the same job as addHeart but for likes, using the like and unlike endpoints and the
     * same parameters.
     */
    private void addGood(boolean isAdd) {
        String url;

        if (isAdd) {
            url = "https://www.travel-app.example/api/like/";
        } else {
            url = "https://www.travel-app.example/api/unlike/";
        }

        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("json", "1");
        jsonParams.put("bbtoken", preferences.getString("member_token", ""));

        switch (type) {
            case ATTRACTION:
                jsonParams.put("spot_id", id);

                break;
            case TRAVEL:
                jsonParams.put("trip_id", id);
                break;
        }

        MyPostRequest request = new MyPostRequest(
                Request.Method.POST, url, jsonParams,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Log.e(TAG, "set good:" + jsonObject.getInt("success"));

                        } catch (JSONException e) {
                            Log.e(TAG, "VolleyError:" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "VolleyError:" + error.getMessage());
                    }
                });
        request.setTag(TAG_ATTRACTION_DETAIL_TOP_ITEM);
        ApiHelper.getInstance(mContext.getApplicationContext()).addToRequestQueue(request);

    }

    /**
     * The share button has no listener until this is called, so earlier taps do nothing; calling
     * it again replaces the link.
     */
    public void setShareLink(String url) {
        final String share_url = url;

        btn_share.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, share_url);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "BuBuTrip");
                // The chooser lets the user pick the target app, and the item's id is reported to
                // Analytics as the label.
                v.getContext().startActivity(Intent.createChooser(sharingIntent, "Share"));

                // Google Analytics
                String category = "";
                switch (type) {
                    case ATTRACTION:
                        category = mContext.getString(R.string.ga_SpotDetail);
                        break;
                    case TRAVEL:
                        category = mContext.getString(R.string.ga_TourDetail);
                        break;
                }

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(mContext.getString(R.string.ga_BtnShare))
                        .setLabel(id)
                        .build());
            }
        });
    }

    /**
     * Expects one of View's visibility constants, such as VISIBLE or GONE.
     */
    public void setMoreBtnVisibility(int visibility) {
        btn_more_pic.setVisibility(visibility);
    }

    public WeatherView getWeatherView() {
        return weatherView;
    }

    /**
     * Throws NumberFormatException when count is null or not an integer. Otherwise the text shows
     * count as given and fire holds its value, for example "12" gives 12, and a later like shows
     * 13.
     */
    public void setFire(String count) {
        fire = Integer.valueOf(count);
        tv_fire.setText(count);
    }

    public int getFire() {
        return fire;
    }

    /**
     * Only sets how the button looks, with no count change and no request. The next tap takes this
     * state and reverses it.
     */
    public void setGoodChecked(boolean checked) {
        btn_good.setSelected(checked);
    }

    public boolean isGoodChecked() {
        return btn_good.isSelected();
    }

    /**
     * Used as the Analytics label and as the spot or trip id in requests, so it must be set before
     * any tap.
     */
    public void setItemId(String item_id) {
        id = item_id;
    }

    public void setHeartChecked(boolean checked) {
        btn_heart.setSelected(checked);
    }

    public boolean isHeartChecked() {
        return btn_heart.isSelected();
    }

    /**
     * Selects the Analytics category and the request key; each click handler needs it.
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Passes the coordinates straight to the embedded weather view, which does the fetching.
     */
    public void getWeatherData(double lat, double lng) {
        weatherView.getWeatherData(lat, lng);
    }

    /**
     * The array itself is put into the gallery Intent when the more-pictures button is tapped.
     */
    public void setPics(String[] pics) {
        pic_array = pics;
    }

    /**
     * An empty url shows the dark gray colour in place of a cover; a null url throws
     * NullPointerException on equals.
     */
    public void setCover(String img_url) {
        if (img_url.equals("")) {
            iv_cover.setImageResource(R.color.gray_dark);
        } else {
            imageLoader.displayImage(img_url, iv_cover, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Log.e("image", "fail by:" + failReason);

                    // Retry with a protocol prefix when the address lacks one
                    if (!imageUri.contains("://")) {
                        imageLoader.displayImage("http://" + imageUri, iv_cover);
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
    }
}
