/*
 * Lists trips from the server, reusing AttractionActivity's screen and paging. The overrides
 * supply the screen-name resource, title, selected nav tab, list URL and empty-list message.
 * addItem turns each JSON record into a row whose cover opens TravelDetailActivity.
 */
package com.dalvoza.bubutrip;

import android.content.Intent;
import android.view.View;

import com.dalvoza.bubutrip.view.AttractionItem;
import com.dalvoza.bubutrip.view.NavBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找行程: 伺服器的行程列表，畫面與分頁同找景點
 */
public class TravelActivity extends AttractionActivity {

	@Override
	protected int screenName() {
		return R.string.ga_TourList;
	}

	@Override
	protected String title() {
		return "找行程";
	}

	@Override
	protected int tab() {
		return NavBar.TAB_TRAVEL;
	}

	@Override
	protected String url() {
		return "https://www.travel-app.example/trips/";
	}

	@Override
	protected String emptyMessage() {
		return "無行程資料";
	}

	/**
	 * 加入一個行程，點選封面進入行程詳細頁
	 */
	@Override
	protected void addItem(JSONObject data) throws JSONException {
		final AttractionItem item = newAttractionItem(this, data,
				AttractionItem.Type.TRAVEL);
		// Values are read once, when the row is built, and captured as finals for the click
		// listener.
		final String id = item.getItemId();
		// A missing "pic" throws JSONException before the row is added to the container.
		final String pic = data.getString("pic");
		// Heat is likes plus favourites, both parsed from strings; for example "3" and "5" give 8.
		final int fire = Integer.valueOf(data.getString("count_likes"))
				+ Integer.valueOf(data.getString("count_favs"));
		item.setCoverClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records the tapped row in the shared field before the detail screen starts.
				selected_item = item;
				Intent intent = new Intent(v.getContext(),
						TravelDetailActivity.class);
				intent.putExtra("title", item.getTitle());
				intent.putExtra("travel_id", id);
				intent.putExtra("travel_pic", pic);
				intent.putExtra("travel_fire", fire);
				startActivityForResult(intent, REQUEST_DETAIL);
			}
		});
		container.addView(item);
	}
}
