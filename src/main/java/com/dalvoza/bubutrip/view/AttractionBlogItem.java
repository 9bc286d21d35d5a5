/*
 * Custom layout that lists two kinds of blog entries from JSON arrays. Each constructor inflates a
 * shared layout into this view and looks up two containers and two section titles. setBlogData
 * fills the first container with author-attributed posts that open NewsBlogActivity.
 * setMoreBlogData fills the second container with external links that open in a viewer app. Each
 * setter appends rows and reveals its section title only when its array is non-empty.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoza.bubutrip.NewsBlogActivity;
import com.dalvoza.bubutrip.R;
import com.ss.sspushsdk.common.ImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttractionBlogItem extends LinearLayout {
	
	private String TAG; 
	private JSONArray blog, more_blog;
	
	private LinearLayout container;
	private LinearLayout container_more;
	private TextView tv_blog_title;
	private TextView tv_more_blog_title;

	private Context mContext;

	public AttractionBlogItem(Context context) {
		super(context);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public AttractionBlogItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public AttractionBlogItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init(context);
		}
	}

	/**
	 * Casts the context to Activity to get an inflater, so a non-Activity context throws
	 * ClassCastException. The layout is inflated with this view as root and attached, so v is this
	 * view.
	 */
	private void init(Context context) {
		TAG = this.getClass().getSimpleName();
		mContext = context;
		final LinearLayout v = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.view_attraction_blog, this);
		
		container = (LinearLayout) v.findViewById(R.id.linearLayout_attraction_blog_container);
		container_more = (LinearLayout) v.findViewById(R.id.linearLayout_attraction_blog_more);
		tv_blog_title = (TextView) v.findViewById(R.id.textview_attraction_blog_title);
		tv_more_blog_title = (TextView) v.findViewById(R.id.textview_attraction_blog_more_title);
		
		ImageUtil.initImageLoader(mContext, R.drawable.bg_gray_dark_circle, R.drawable.bg_gray_dark_circle);
	}
	
	/**
	 * Rows are appended and never cleared, so a second call adds duplicates. A null array throws
	 * NullPointerException. An empty array leaves the title's visibility as the layout set it.
	 */
	public void setBlogData(JSONArray blog){
		this.blog = blog; 
		if (this.blog.length() != 0){
			tv_blog_title.setVisibility(View.VISIBLE);
			for (int i=0; i< this.blog.length(); i++){
				// A missing key or wrong type throws before addView, so only that entry is skipped
				// and logged, and the loop goes on with the next.
				try {
					JSONObject data = this.blog.getJSONObject(i);
					// Held in a final local so the click listener below can capture this entry's
					// id.
					final String id = data.getString("id");
					final String title = data.getString("name");
					final String pic = data.getString("pic");
					final String a_name = data.getJSONObject("user").getString("name");
					final String a_pic = data.getJSONObject("user").getString("pic_url");
					
					// Inflated with no parent, so the layout root's size attributes are dropped;
					// explicit params are set below.
					RelativeLayout itemView = (RelativeLayout) ((Activity) mContext).getLayoutInflater().inflate(R.layout.item_attraction_blog, null, false);
					TextView tv_title = (TextView) itemView.findViewById(R.id.textView_item_attraction_blog_title);
					RoundedImageView iv_thumb = (RoundedImageView) itemView.findViewById(R.id.imageView_item_attraction_blog);
					RoundedImageView iv_author = (RoundedImageView) itemView.findViewById(R.id.imageView_item_attraction_blog_author);
					TextView tv_author = (TextView) itemView.findViewById(R.id.textView_item_attraction_blog_author);
					
					tv_title.setText(title);
					tv_author.setText(a_name);
					ImageUtil.asyncLoadImage(a_pic, iv_author);
					ImageUtil.asyncLoadImage(pic, iv_thumb);
					
					// Full width, with the height taken from the dimension resource in pixels.
					LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							this.getResources().getDimensionPixelSize(R.dimen.item_attraction_blog_height));
					itemView.setLayoutParams(itemParams);
					
					itemView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(v.getContext(), NewsBlogActivity.class);
							intent.putExtra("id", id);
							getContext().startActivity(intent);
						}
					});
					container.addView(itemView);
					
				} catch (JSONException e) {
					Log.e(TAG, "JSONException:" + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Same flow as setBlogData, but entries carry url, title and pic with no user object.
	 */
	public void setMoreBlogData(JSONArray blog){
		this.more_blog = blog; 
		if (this.more_blog.length() != 0){
			tv_more_blog_title.setVisibility(View.VISIBLE);
			for (int i=0; i< this.more_blog.length(); i++){
				try {
					JSONObject data = this.more_blog.getJSONObject(i);
					final String url = data.getString("url");
					final String title = data.getString("title");
					final String pic = data.getString("pic");
					
					RelativeLayout itemView = (RelativeLayout) ((Activity) mContext).getLayoutInflater().inflate(R.layout.item_attraction_blog, null, false);
					TextView tv_title = (TextView) itemView.findViewById(R.id.textView_item_attraction_blog_title);
					RoundedImageView iv_thumb = (RoundedImageView) itemView.findViewById(R.id.imageView_item_attraction_blog);
					RoundedImageView iv_author = (RoundedImageView) itemView.findViewById(R.id.imageView_item_attraction_blog_author);
					TextView tv_author = (TextView) itemView.findViewById(R.id.textView_item_attraction_blog_author);
					
					tv_title.setText(title);
					// INVISIBLE keeps the author slots' space, so rows line up with those in the
					// first section.
					tv_author.setVisibility(View.INVISIBLE);
					iv_author.setVisibility(View.INVISIBLE);
					ImageUtil.asyncLoadImage(pic, iv_thumb);

					LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							this.getResources().getDimensionPixelSize(R.dimen.item_attraction_blog_height));
					
					itemView.setLayoutParams(itemParams);
					itemView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// The url is parsed only on click, so a bad value fails when the row
							// is tapped, not while the list is filled.
							Uri webpage = Uri.parse(url);
							Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
							getContext().startActivity(webIntent);
						}
					});
					container_more.addView(itemView);
					
				} catch (JSONException e) {
					Log.e(TAG, "JSONException:" + e.getMessage());
				}
			}
		}
	}

}
