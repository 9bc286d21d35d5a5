/*
 * Reuses AttractionActivity's paged list for NavBar search results, switching between an
 * attraction search and a member search by the data_type extra. The extras are read into fields
 * before super.onCreate, because the base onCreate calls the overridden hooks and sends the first
 * request. Member results become item_friend rows that open a friend screen, while attraction
 * results use the base rows.
 */
package com.dalvoza.bubutrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.RoundedImageView;
import com.ss.sspushsdk.common.ImageUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NavBar 的搜尋結果: 依類型、地區或鄰近位置搜尋的景點，或依關鍵字搜尋的會員
 */
public class SearchResultActivity extends AttractionActivity {

	// NavBar 傳入的搜尋種類
	public static final int TYPE_ATTRACTION = 0;
	public static final int TYPE_MEMBER = 1;

	// 搜尋條件
	private int data_type;
	private ArrayList<String> attraction_type;
	private String attraction_area, attraction_lat, attraction_lng;
	private String member_keyword;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Any value other than TYPE_MEMBER is treated as an attraction search by every hook below.
		data_type = intent.getIntExtra("data_type", TYPE_ATTRACTION);
		attraction_type = (ArrayList<String>) intent.getSerializableExtra("data_attraction_type");
		attraction_area = intent.getStringExtra("data_attraction_area");
		attraction_lat = intent.getStringExtra("data_attraction_lat");
		attraction_lng = intent.getStringExtra("data_attraction_lng");
		member_keyword = intent.getStringExtra("data_member_keyword");

		// Set up before super.onCreate, whose first response may add member rows that load
		// pictures through this loader.
		ImageUtil.initImageLoader(this, R.drawable.bg_gray_dark_circle, R.drawable.bg_gray_dark_circle);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int screenName() {
		return data_type == TYPE_MEMBER ? R.string.ga_SearchFriend : R.string.ga_SearchSpot;
	}

	@Override
	protected String title() {
		return data_type == TYPE_MEMBER ? "搜尋會員" : "搜尋景點";
	}

	@Override
	protected int tab() {
		return data_type == TYPE_MEMBER ? NavBar.TAB_MEMBER : NavBar.TAB_ATTRACTION;
	}

	@Override
	protected int backButtonVisibility() {
		return View.VISIBLE;
	}

	@Override
	protected String url() {
		return data_type == TYPE_MEMBER ? "https://www.appserver.example/users/" : super.url();
	}

	@Override
	protected void putFilters(Map<String, String> jsonParams) {
		if (data_type == TYPE_MEMBER) {
			jsonParams.put("keyword", member_keyword == null ? "" : member_keyword);
			return;
		}
		if (attraction_type != null) {
			for (int i = 0; i < attraction_type.size(); i++) {
				// Types are sent as indexed keys, so ["2","5"] becomes type[0]=2 and type[1]=5.
				jsonParams.put("type[" + i + "]", attraction_type.get(i));
			}
		}
		// An area of "-1" means nearby. In that case lat and lng are sent only when both are
		// present, and no area is sent.
		if ("-1".equals(attraction_area)) {
			// 鄰近景點
			if (attraction_lat != null && attraction_lng != null) {
				jsonParams.put("lat", attraction_lat);
				jsonParams.put("lng", attraction_lng);
			}
		} else if (attraction_area != null && !attraction_area.equals("")) {
			// Otherwise a non-empty area is sent unchanged, and a null or empty area adds no area
			// filter.
			jsonParams.put("area", attraction_area);
		}
	}

	@Override
	protected String emptyMessage() {
		return data_type == TYPE_MEMBER ? "查無符合的會員" : "查無符合的景點";
	}

	@Override
	protected void addItem(JSONObject data) throws JSONException {
		if (data_type == TYPE_MEMBER)
			addMember(data);
		else
			super.addItem(data);
	}

	private void addMember(JSONObject data) throws JSONException {
		final String id = data.getString("id");
		final String name = data.getString("name");
		final String pic = data.getString("pic_url");
		// role_no decides which screen a click opens: 0 opens FriendNormalActivity, and any other
		// value opens FriendBlogActivity.
		final int role = data.getInt("role_no");

		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.item_friend, null);

		RoundedImageView iv_friend = (RoundedImageView) v.findViewById(R.id.imageView_item_friend);
		TextView tv_friend = (TextView) v.findViewById(R.id.textView_item_friend_name);

		ImageUtil.asyncLoadImage(pic, iv_friend);
		tv_friend.setText(name);

		// Rows get the full width and a fixed height from a dimension resource, because the view
		// was inflated without a parent to supply layout params.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.item_friend_height));
		v.setLayoutParams(lp);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (role == 0) {
					intent = new Intent(v.getContext(), FriendNormalActivity.class);
				} else {
					intent = new Intent(v.getContext(), FriendBlogActivity.class);
				}
				// 搜尋結果不知道與該會員的關係
				intent.putExtra("relation", FriendNormalActivity.IS_NOTHING);
				intent.putExtra("id", id);
				intent.putExtra("name", name);
				intent.putExtra("pic", pic);
				startActivity(intent);
			}
		});

		container.addView(v);
	}
}
