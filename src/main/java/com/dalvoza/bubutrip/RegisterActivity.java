/*
 * Collects sign-up details and posts them to the sign-up endpoint. The city picker stores a single
 * index, while the travel-area and child-age pickers keep boolean arrays that carry over between
 * openings and are sent as power-of-two bit values. The send button checks the required fields and
 * that the passwords match before startRegister shows a progress dialog and queues the request. On
 * success the email is saved to two preference files and a dialog takes the user back. onStop
 * cancels any pending request by tag and hides the progress dialog.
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
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.TopBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private static final String TAG_REGISTER = "register";

	private ProgressDialog progressDialog;
	private String TAG;

	private SharedPreferences preferences;

	private Button btn_city;
	private Button btn_age;
	private Button btn_area;
	private Button btn_send;
	private EditText et_mail;
	private EditText et_password;
	private EditText et_password_check;
	private EditText et_name;
	private EditText et_phone;

	/**
	 * Child-age labels; index i is sent as the bit value 2^i.
	 */
	private String[] age_list = {"0-1歲", "1-3歲", "3歲以上"};
	/**
	 * Shared by the single-choice city picker and the multi-choice travel-area picker.
	 */
	private String[] area_list = {"北北基", "桃竹苗", "宜蘭", "中彰投", "雲嘉南", "高雄", "屏東", "花東", "其他"};
	/**
	 * Parallel to age_list and area_list; each array is handed to its dialog as the checked state
	 * and updated by that dialog's listener.
	 */
	private boolean[] age_selected;
	private boolean[] area_selected;
	/**
	 * -1 means no city has been picked, in which case area_no is left out of the request.
	 */
	private int city_selected = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register);

        preferences = getSharedPreferences("member_info", MODE_PRIVATE);

		age_selected = new boolean[age_list.length];
		for (boolean i : age_selected)
			i = false;

		area_selected = new boolean[area_list.length];
		for (boolean i : area_selected)
			i = false;

		// connectLayout must run before setListener, because the listeners and startRegister use
		// the views and progressDialog it sets up.
		connectLayout();
		setListener();
	}

	private void setListener() {
		btn_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

				builder.setTitle("居住縣市");
				builder.setItems(area_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						city_selected = which;
						btn_city.setText(area_list[which]);
					}
				});
				builder.setCancelable(true);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		btn_area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

				builder.setTitle("旅遊地區");
				// The array is passed in as the checked state and written back on each toggle, so
				// earlier choices reappear when the dialog is reopened; closing without 確認 keeps
				// the toggles but leaves the button text unchanged.
				builder.setMultiChoiceItems(area_list, area_selected, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which, boolean check) {
						area_selected[which] = check;
					}
				});
				builder.setNegativeButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// The button shows the count of checked items; for example, two checked
						// areas give "已選擇2個項目".
						int selected_num = 0;
						for (boolean selected : area_selected) {
							if (selected)
								selected_num++;
						}

						if (selected_num > 0) {
							btn_area.setText("已選擇" + selected_num + "個項目");
						} else {
							btn_area.setText("請選擇");
						}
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

				builder.setTitle("家中孩童年紀");
				builder.setMultiChoiceItems(age_list, age_selected, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean check) {
						age_selected[which] = check;
					}
				});
				builder.setNegativeButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						int selected_num = 0;
						for (boolean selected : age_selected) {
							if (selected)
								selected_num++;
						}

						if (selected_num > 0) {
							btn_age.setText("已選擇" + selected_num + "個項目");
						} else {
							btn_age.setText("請選擇");
						}
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();

			}
		});

		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: email, password and nickname must be non-empty, then the
				// passwords must match; phone and the pickers are optional. A mismatch clears only
				// the confirmation field.
				if (et_mail.getText().toString().equals("")) {
					Toast.makeText(v.getContext(), "請輸入會員帳號", Toast.LENGTH_SHORT).show();
				} else if (et_password.getText().toString().equals("")) {
					Toast.makeText(v.getContext(), "請輸入密碼", Toast.LENGTH_SHORT).show();
				} else if (et_name.getText().toString().equals("")) {
					Toast.makeText(v.getContext(), "請輸入暱稱", Toast.LENGTH_SHORT).show();
				} else if (!et_password.getText().toString().equals(et_password_check.getText().toString())) {
					Toast.makeText(v.getContext(), "輸入密碼不一致，請重新輸入", Toast.LENGTH_SHORT).show();
					et_password_check.setText("");
				} else {
					startRegister();
				}
			}
		});
	}

	private void startRegister() {
        progressDialog.show();

		String url = "https://www.travel-app.example/login/sign-up/";
		Map<String, String> jsonParams = new HashMap<>();
		jsonParams.put("json", "1");
		jsonParams.put("email", et_mail.getText().toString());
		jsonParams.put("passwd", et_password.getText().toString());
		jsonParams.put("passwd2", et_password_check.getText().toString());
		jsonParams.put("name", et_name.getText().toString());
		jsonParams.put("mobile", et_phone.getText().toString());

		// Sent 1-based; for example, the third entry (index 2) is sent as "3".
		if (city_selected != -1) {
			jsonParams.put("area_no", "" + (city_selected + 1));
		}

		int group_count = 0;
		int area_count = 0;
		// Each checked age adds one indexed key with the value 2^i; checking the first and third
		// ages gives age_group_bit[0]=1 and age_group_bit[1]=4. The key index counts only checked
		// items, so the keys stay contiguous.
		for (int i=0; i<age_selected.length; i++) {
			if (age_selected[i]) {
				jsonParams.put("age_group_bit[" + group_count + "]",  "" + (int) Math.pow(2, i));
				group_count++;
			}
		}

        // Same scheme for areas; the nine entries map to the values 1 through 256, which the int
        // cast keeps exact.
        for (int i=0; i<area_selected.length; i++) {
            if (area_selected[i]) {
                jsonParams.put("travel_area_bit[" + area_count + "]",  "" + (int) Math.pow(2, i));
                area_count++;
            }
        }

		MyPostRequest myPostRequest = new MyPostRequest(Request.Method.POST, url, jsonParams,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);

							// commit writes synchronously and reports success, so the success
							// dialog appears only after member_mail is saved. Any other success
							// value shows the server's msg text instead.
							if (jsonObject.getInt("success") == 1) {
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("member_mail", et_mail.getText().toString());
								boolean flag = editor.commit();

								if (flag) {
									showUserCheckDialog();
								} else {
									Toast.makeText(RegisterActivity.this, "註冊失敗，請稍後重新註冊", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(RegisterActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e(TAG, "VolleyError:" + e.getMessage());
							Toast.makeText(RegisterActivity.this, "註冊失敗，請稍後重新註冊", Toast.LENGTH_SHORT).show();
						}

						// Dismissed on every path through the response, parse failure included, so
						// the blocking dialog never stays up after a reply.
						if (progressDialog != null)
							progressDialog.dismiss();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e(TAG, "VolleyError:" + volleyError.getMessage());
				Toast.makeText(RegisterActivity.this, "註冊失敗，請稍後重新註冊", Toast.LENGTH_SHORT).show();

				if (progressDialog != null)
					progressDialog.dismiss();
			}
		});
		myPostRequest.setTag(TAG_REGISTER);
		// 35-second timeout with zero retries, so a slow server does not cause the sign-up to be
		// sent a second time.
		myPostRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 0, 1.0f));
		ApiHelper.getInstance(this.getApplicationContext()).addToRequestQueue(myPostRequest);
	}

	private void showUserCheckDialog() {
		// The email is also stored as the login email; apply writes it in the background.
		SharedPreferences loginPreferences = getSharedPreferences("login_info", MODE_PRIVATE);
        SharedPreferences.Editor loginEditor = loginPreferences.edit();
        loginEditor.putString("login_mail", et_mail.getText().toString());
        loginEditor.apply();

		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

		builder.setTitle("註冊成功");
		builder.setMessage("請至" + et_mail.getText().toString() + "進行帳號驗證以完成註冊程序");
		builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// The dialog cannot be cancelled, so the user leaves only through this button,
				// which goes back from the screen.
				onBackPressed();
			}
		});
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void connectLayout() {
		TopBar topBar = (TopBar) findViewById(R.id.topbar_register);
		topBar.setTitle("會員註冊");

		btn_city = (Button) findViewById(R.id.button_register_city);
		btn_age = (Button) findViewById(R.id.button_register_age);
		btn_area = (Button) findViewById(R.id.button_register_area);
		btn_send = (Button) findViewById(R.id.button_register_send);
		et_mail = (EditText) findViewById(R.id.editText_register_mail);
		et_name = (EditText) findViewById(R.id.editText_register_name);
		et_password = (EditText) findViewById(R.id.editText_register_password);
		et_password_check = (EditText) findViewById(R.id.editText_register_password_check);
		et_phone = (EditText) findViewById(R.id.editText_register_phone);

        // Made non-cancelable so the form stays blocked while the request is pending; it is closed
        // by the response listeners or by onStop.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("BuBuTrip");
        progressDialog.setMessage("註冊中...");
        progressDialog.setCancelable(false);
	}

	@Override
	protected void onStop() {
		// Volley delivers no callback for a cancelled request, so once the screen stops no
		// response handler runs to show toasts or dialogs.
		if (ApiHelper.getInstance(this.getApplicationContext()) != null)
			ApiHelper.getInstance(this.getApplicationContext()).getRequestQueue().cancelAll(TAG_REGISTER);

		if (progressDialog.isShowing())
			progressDialog.dismiss();

		super.onStop();
	}
}
