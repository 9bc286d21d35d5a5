/*
 * Lets a signed-in member view and edit their profile: name, phone, one home area and several
 * choices of child age group and travel area. On creation it binds the views, attaches listeners
 * and POSTs the stored member token to load the current profile, which fills the fields and
 * selection arrays. The picker dialogs change those same arrays, and the complete button sends
 * them back as power-of-two values in a second POST. Both requests share one progress dialog field
 * and carry tags, so onStop can cancel whichever is pending.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.TopBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberEditActivity extends Activity {
	private NavBar navBar;
	/**
	 * The array order is a contract with the server: an age option's index is its bit position.
	 */
	private String[] age_list = {"0-1歲", "1-3歲", "3歲以上"};
	/**
	 * This list serves both the single home-area picker (index + 1 is sent as area_no) and the
	 * multi-choice travel-area picker (index is the bit position).
	 */
	private String[] area_list = {"北北基", "桃竹苗", "宜蘭", "中彰投", "雲嘉南", "高雄", "屏東", "花東", "其他"};
	
	private Button btn_age, btn_area, btn_city;
	/**
	 * Parallel to age_list and sized from it; getUserInfo replaces the whole array, so the dialogs
	 * must read the field at click time, not keep an old reference.
	 */
	private boolean[] age_selected;
	private boolean[] area_selected;
	/**
	 * -1 means no home area is chosen, and area_no is then left out of the update.
	 */
	private int city_selected = -1;	
	
	private EditText et_name, et_phone;
	
	private RelativeLayout btn_complete;
	
	/**
	 * Reassigned by each request method, so it always points at the dialog of the most recent
	 * request.
	 */
	private ProgressDialog progressDialog;
	private String TAG;
	private SharedPreferences preferences;
	
	/**
	 * Request tags let onStop cancel each call through the shared queue.
	 */
	private static final String TAG_GET_MEMBER_INFO = "get_member_info";
	private static final String TAG_EDIT_MEMBER_INFO = "edit_member_info";
	
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTracker = ((MyApplication) getApplication()).getDefaultTracker();
        mTracker.setScreenName(getString(R.string.ga_EditProfile));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		setContentView(R.layout.activity_member_edit);
		// This file supplies member_token for both requests and receives member_name after a
		// successful save.
		preferences = getSharedPreferences("member_info", MODE_PRIVATE);
		
		age_selected = new boolean[age_list.length];
		for(boolean b : age_selected) {
			b = false;
		}
		area_selected = new boolean[area_list.length];
		for(boolean b : area_selected) {
			b = false;
		}
		
		// connectLayout must run first because setListener and the response callbacks use the view
		// fields it assigns.
		connectLayout();
		setListener();
		
		getUserInfo();
	}
		
	/**
	 * Sends the edited profile and shows a blocking, non-cancelable progress dialog until Volley
	 * calls one of the two listeners.
	 */
	private void editUserInfo() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("BuBuTrip");
		progressDialog.setMessage("更新資訊...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		String url = "https://www.tripapp.example/login/edit-profile-submit/";
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("json", "1");
		jsonParams.put("bbtoken", preferences.getString("member_token", ""));
		// The password fields are sent empty, so this request edits only profile data.
		jsonParams.put("passwd0", "");
		jsonParams.put("passwd", "");
		jsonParams.put("passwd2", "");
		jsonParams.put("name", et_name.getText().toString());
		jsonParams.put("mobile", et_phone.getText().toString());
		// area_no is one-based; a city index of 2 goes out as "3", matching the minus one in
		// getUserInfo.
		if (city_selected != -1)
			jsonParams.put("area_no", (city_selected+1) + "");
		// each selected option is sent as its bit value (2^index)
		int j = 0;
		// j numbers only the selected entries; with ages 0 and 2 ticked this sends
		// age_group_bit[0]=1 and age_group_bit[1]=4, with no gap for index 1.
		for(int i=0; i<age_selected.length; i++) {
			if(age_selected[i]) {
				jsonParams.put("age_group_bit[" + j + "]", (int)Math.pow(2, i) + "");
				j++;
			}
		}
		j = 0;
		for(int i=0; i<area_selected.length; i++) {
			if(area_selected[i]) {
				jsonParams.put("travel_area_bit[" + j + "]", (int)Math.pow(2, i) + "");
				j++;
			}
		}
		
		MyPostRequest request = new MyPostRequest(Request.Method.POST, url, jsonParams, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							// Any success value other than 1, or a missing or non-numeric field
							// (caught as JSONException), ends in the same failure toast.
							if (json.getInt("success") == 1) {
								// commit() writes synchronously and returns whether the write
								// succeeded, so the stored name matches the server before the
								// success dialog appears.
								boolean commit = preferences.edit().putString("member_name", et_name.getText().toString()).commit();
								if(commit) {
									AlertDialog.Builder builder = new AlertDialog.Builder(MemberEditActivity.this);
									builder.setTitle("BuBuTrip").setMessage("會員資訊更新成功").setPositiveButton("確定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Leaves through onBackPressed, which first hides the
											// nav bar search view if it is showing instead of
											// closing the screen.
											onBackPressed();
										}
									});
									AlertDialog dialog = builder.create();
									dialog.show();
								} else {
									Toast.makeText(MemberEditActivity.this, "更新失敗，請稍後重新編輯", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(MemberEditActivity.this, "更新失敗，請稍後重新編輯", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e(TAG, "VolleyError:" + e.getMessage());
							Toast.makeText(MemberEditActivity.this, "更新失敗，請稍後重新編輯", Toast.LENGTH_SHORT).show();
						}
						// Runs after every parsing branch, so the progress dialog closes on
						// success, on a rejected update and on malformed JSON.
						if (progressDialog != null)
							progressDialog.dismiss();
				}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "VolleyError:" + error.getMessage());
				Toast.makeText(MemberEditActivity.this, "更新失敗，請稍後重新編輯", Toast.LENGTH_SHORT).show();
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		});
		request.setTag(TAG_EDIT_MEMBER_INFO);
		// 35-second timeout with zero retries, so a slow server fails once instead of submitting
		// the update again.
		request.setRetryPolicy(new DefaultRetryPolicy(
				35000, 
				0, 
				1.0F));
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
	} // /editUserInfo
	
	/**
	 * Loads the profile with the stored token; an empty string is sent if no token was saved.
	 */
	private void getUserInfo() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("BuBuTrip");
		progressDialog.setMessage("取得資訊...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		String url = "https://www.tripapp.example/login/edit-profile/";
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("json", "1");
		jsonParams.put("bbtoken", preferences.getString("member_token", ""));
		
		MyPostRequest request = new MyPostRequest(Request.Method.POST, url, jsonParams, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							if (json.getInt("success") == 1) {
								JSONObject data = json.getJSONObject("data");
								String name = data.getString("name");
								String mobile = data.getString("mobile");
								String area_no = data.getString("area_no");
								int age_group_bit = data.getInt("age_group_bit");
								int travel_area_bit = data.getInt("travel_area_bit");
								String pic_url = data.getString("pic_url");
								
								et_name.setText(name);
								et_phone.setText(mobile);
								// Turns the server's one-based area_no back into a list index; "0"
								// gives -1, which leaves the city button label unchanged.
								city_selected = Integer.valueOf(area_no) - 1;
								if(city_selected > -1)
									btn_city.setText(area_list[city_selected]);
								
								// For example age_group_bit 5 gives [true, false, true], so the
								// first and third age options show as checked and the label counts
								// 2.
								age_selected = toBin(age_group_bit, age_list.length);
								int cnt = 0;
								for(boolean selected : age_selected) {
									if(selected) cnt++;
								}
								if (cnt > 0)
									btn_age.setText("已選擇" + cnt + "個項目");
								else
									btn_age.setText("請選擇");
								
								area_selected = toBin(travel_area_bit, area_list.length);
								cnt = 0;
								for(boolean selected : area_selected) {
									if(selected) cnt++;
								}
								if (cnt > 0)
									btn_area.setText("已選擇" + cnt + "個項目");
								else
									btn_area.setText("請選擇");
								
							} else {
								// On a rejected request the server's own msg text is shown rather
								// than a fixed message.
								Toast.makeText(MemberEditActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e(TAG, "VolleyError:" + e.getMessage());
							Toast.makeText(MemberEditActivity.this, "取得使用者資訊失敗", Toast.LENGTH_SHORT).show();
						}
						if (progressDialog != null)
							progressDialog.dismiss();
				}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "VolleyError:" + error.getMessage());
				Toast.makeText(MemberEditActivity.this, "取得使用者資訊失敗", Toast.LENGTH_SHORT).show();
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		});
		request.setTag(TAG_GET_MEMBER_INFO);
		request.setRetryPolicy(new DefaultRetryPolicy(
				35000, 
				0, 
				1.0F));
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
	} // /getUserInfo
	
	private void setListener() {
		// A single-choice list: picking an item sets the index and closes the dialog without a
		// confirm button.
		btn_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("居住縣市")
						.setItems(area_list, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								city_selected = which;
								btn_city.setText(area_list[which]);
						}
				}).setCancelable(true);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		btn_area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("旅遊地區")
					.setMultiChoiceItems(area_list, area_selected, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// Flags change as soon as a box is ticked, so a choice stays even if
							// the dialog is dismissed without pressing confirm; only the button
							// label waits for confirm.
							area_selected[which] = isChecked;
					}
				}).setNegativeButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int cnt = 0;
						for(boolean b : area_selected) {
							if (b) cnt++;
						}
						// The label shows a count of chosen items, or the prompt when none are
						// chosen.
						if (cnt > 0)
							btn_area.setText("已選擇" + cnt + "個項目");
						else
							btn_area.setText("請選擇");
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		btn_age.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle("家中孩童年紀")
						.setMultiChoiceItems(age_list, age_selected, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// Same immediate write-back as the travel-area picker, into the
								// current age_selected array.
								age_selected[which] = isChecked;
					}
				}).setNegativeButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int cnt = 0;
						for(boolean b : age_selected) {
							if (b) cnt++;
						}
						if (cnt > 0)
							btn_age.setText("已選擇" + cnt + "個項目");
						else
							btn_age.setText("請選擇");
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		btn_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the name is required; the phone and the pickers may be left empty.
				if(et_name.getText().toString().equals(""))
					Toast.makeText(v.getContext(), "請輸入暱稱", Toast.LENGTH_SHORT).show();
				else
					editUserInfo();
			}
		});
	}
	
	private void connectLayout() {
		TopBar topBar = (TopBar) findViewById(R.id.topbar_member_edit);
		topBar.setTitle("個人資料編輯");
		
		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);
		
		btn_complete = (RelativeLayout) findViewById(R.id.relativeLayout_member_edit_complete);
		
		btn_age = (Button) findViewById(R.id.button_member_edit_age);
		btn_area = (Button) findViewById(R.id.button_member_edit_area);
		btn_city = (Button) findViewById(R.id.button_member_edit_city);
		
		et_name = (EditText) findViewById(R.id.editText_member_edit_name);
		et_phone = (EditText) findViewById(R.id.editText_member_edit_phone);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the nav bar search view; only a second press reaches the default
		// handling.
		if (navBar.isSearchViewShow()) {
			navBar.setSearchViewVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
	
	// expands the lowest length bits of value into a boolean array, bit i -> res[i]
	public boolean[] toBin(int value, int length) {
		// Walks from the highest kept bit down; toBin(5, 3) tests bits 2, 1, 0 and returns [true,
		// false, true], ignoring any bits at length or above.
		int i = length-1;
		boolean[] res = new boolean[length];
		while(i>=0) {
			res[i] = (((1<<i)&value) != 0);
			i--;
		}
		return res;
	}
	
	@Override
	protected void onStop() {
		// Cancelling both tags stops Volley from delivering a late response to the callbacks after
		// the screen is stopped.
		if (ApiHelper.getInstance(getApplicationContext()) != null) {
			RequestQueue queue = ApiHelper.getInstance(getApplicationContext()).getRequestQueue();
			queue.cancelAll(TAG_EDIT_MEMBER_INFO);
			queue.cancelAll(TAG_GET_MEMBER_INFO);
		}
		// Also closes a progress dialog left open by a request cancelled here, since its callbacks
		// will no longer dismiss it.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		// The nav bar receiver runs only while the screen is in the foreground, stopped here and
		// restarted in onResume.
		navBar.stopReceiver();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		navBar.startReceiver();
		super.onResume();
	}
	
}
