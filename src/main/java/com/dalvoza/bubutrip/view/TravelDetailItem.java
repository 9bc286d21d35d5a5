/*
 * Inflates a travel detail row that shows an index, a name, car and stay times, a start/end period
 * and a rounded cover image. The setters write straight into the child views cached in init.
 * setBottomLineVisibility also hides the car time when the line is shown. setCover either shows a
 * gray placeholder for an empty URL or loads the URL through the shared image loader.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoza.bubutrip.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class TravelDetailItem extends RelativeLayout {

    private TextView tv_index, tv_name, tv_car_time, tv_stay_time, tv_period;
    private RoundedImageView iv_cover;
    private View v_hide_line;
    private ImageLoader imageLoader;
    private int index;

    public TravelDetailItem(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public TravelDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public TravelDetailItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // An Activity context is required, and the inflated layout is attached to this view.
        RelativeLayout v = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.item_travel_detail, this);
        tv_index = (TextView) v.findViewById(R.id.textView_item_travel_detail_index);
        v_hide_line = v.findViewById(R.id.view_item_travel_detail_hide_line);
        tv_name = (TextView) v.findViewById(R.id.textView_item_travel_detail_main_title);
        tv_car_time = (TextView) v.findViewById(R.id.textView_item_travel_detail_main_car);
        tv_period = (TextView) v.findViewById(R.id.textView_item_travel_detail_period);
        tv_stay_time = (TextView) v.findViewById(R.id.textView_item_travel_detail_main_time);
        iv_cover = (RoundedImageView) v.findViewById(R.id.imageView_item_travel_detail_main);

        // This applies the same caching options to the shared ImageLoader singleton that the news
        // row uses.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).build()).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    public void setItemIndex(int index) {
        this.index = index;
        // The int is kept for getItemIndex and shown as text, so 3 becomes "3".
        tv_index.setText("" + index);
    }

    public void setName(String name) {
        tv_name.setText(name);
    }

    public void setCarTime(String time) {
        tv_car_time.setText(time);
    }

    public void setStayTime(String time) {
        tv_stay_time.setText(time);
    }

    public void setPeriod(String start_time, String end_time) {
        // Start and end are stacked on three lines with a bar between them, so "09:00" and "10:30"
        // show as "09:00", "|", "10:30".
        tv_period.setText(start_time + "\n|\n" + end_time);
    }

    public int getItemIndex() {
        return index;
    }

    public void setBottomLineVisibility(int visibility) {
        v_hide_line.setVisibility(visibility);
        // Only VISIBLE changes the car time, by hiding it; GONE or INVISIBLE leave it as it was.
        if (visibility == View.VISIBLE) {
            tv_car_time.setVisibility(View.GONE);
        }
    }

    public void setCover(String img_url) {
        // An empty URL shows the gray placeholder and skips loading. A null URL throws
        // NullPointerException from equals.
        if (img_url.equals("")) {
            iv_cover.setImageResource(R.drawable.bg_gray_dark_corner);
            return;
        }
        imageLoader.displayImage(img_url, iv_cover, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.e("image", "fail by:" + failReason);
                if (!imageUri.contains("://")) {
                    imageLoader.displayImage("http://" + imageUri, iv_cover);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }
}
