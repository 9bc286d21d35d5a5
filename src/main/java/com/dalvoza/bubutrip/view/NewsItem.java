/*
 * Builds one news list row and fills its title, author, cover, intro and "new" badge through
 * setters. It also holds an id and an EVENT/BLOG type that callers store on the row and read back
 * later. The constructors inflate the layout into this view, cache the child views and configure
 * the shared image loader with memory and disk caching. The two image setters then load their URLs
 * asynchronously. setAuthor and setIntro also make their sections visible.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoza.bubutrip.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class NewsItem extends RelativeLayout {

    private ImageView iv_cover, iv_new, iv_forward_up, iv_forward_down;
    private RoundedImageView iv_author;
    private ImageLoader imageLoader;
    private TextView tv_title, tv_author, tv_intro;
    private LinearLayout container_author;
    private int news_id;
    /**
     * news_type stays null and news_id stays 0 until their setters are called.
     */
    private Type news_type;

    public NewsItem(Context context) {
        super(context);
        init(context);
    }

    public NewsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NewsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The context must be an Activity, because its layout inflater is used. With this view
        // passed as root, the layout is attached here and inflate returns this item itself.
        RelativeLayout v = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.item_news, this);
        iv_cover = (ImageView) v.findViewById(R.id.imageView_item_news_cover);
        iv_new = (ImageView) v.findViewById(R.id.imageView_item_news_new);
        iv_forward_up = (ImageView) v.findViewById(R.id.imageView_item_news_forward_up);
        iv_forward_down = (ImageView) v.findViewById(R.id.imageView_item_news_forward_down);
        tv_title = (TextView) v.findViewById(R.id.textView_item_news_title);
        tv_author = (TextView) v.findViewById(R.id.textView_item_news_author);
        iv_author = (RoundedImageView) v.findViewById(R.id.imageView_item_news_author);
        tv_intro = (TextView) v.findViewById(R.id.textView_item_news_intro);
        container_author = (LinearLayout) v.findViewById(R.id.linearLayout_item_news_author);

        // Each row applies the same configuration to the process-wide ImageLoader singleton.
        // Memory and disk caching let rows reuse bitmaps that were already downloaded.
        // resetViewBeforeLoading clears the old image when the view gets a new URL.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).build()).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Nothing in this class hides the badge again once it is shown.
     */
    public void showNew() {
        iv_new.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setAuthor(String author) {
        container_author.setVisibility(View.VISIBLE);
        // For example, "Travel Desk" is shown as "By Travel Desk".
        tv_author.setText("By " + author);
    }

    public void setAuthorPic(String img_url) {
        imageLoader.displayImage(img_url, iv_author, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.e("image", "fail by:" + failReason);
                if (!imageUri.contains("http://")) {
                    imageLoader.displayImage("http://" + imageUri, iv_author);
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

    public void setCover(String img_url) {
        imageLoader.displayImage(img_url, iv_cover, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.e("image", "fail by:" + failReason);
                // This is the same one-shot prefix retry as in setAuthorPic, aimed at the cover
                // view.
                if (!imageUri.contains("http://")) {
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

    public void setIntro(String intro) {
        // Expanding the intro swaps the up arrow for the down arrow and shows the divider. The
        // divider is looked up by id here rather than cached in init.
        iv_forward_up.setVisibility(View.GONE);
        iv_forward_down.setVisibility(View.VISIBLE);
        findViewById(R.id.view_item_news_divider).setVisibility(View.VISIBLE);
        tv_intro.setVisibility(View.VISIBLE);
        tv_intro.setText(intro);
    }

    public void setNewsId(int id) {
        news_id = id;
    }

    public int getNewsId() {
        return news_id;
    }

    public void setNewsType(Type type) {
        news_type = type;
    }

    public Type getNewsType() {
        return news_type;
    }

    /**
     * The kind of news a row represents; it is only stored here and returned to callers.
     */
    public enum Type {
        EVENT, BLOG
    }
}
