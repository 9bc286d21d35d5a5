/*
 * Member login screen. It checks that mail and password are filled, then posts them to the sign-in
 * endpoint. On success it stores the member's id, token, name, picture and mail in the member
 * preferences and replaces itself with MemberActivity. The mail is also kept in the login_info
 * preference, which onResume uses to fill an empty mail field. A non-cancelable progress dialog
 * covers the screen while the request runs.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.TopBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * Fixed tag for the sign-in request, used by onStop to cancel it.
	 */
	private static final String TAG_LOGIN = "login";

	private ProgressDialog progressDialog;
	private String TAG;

	private NavBar navBar;
	private EditText et_mail;
	private EditText et_password;
	private Button btn_login;
	private Button btn_register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		connectLayout();
		setListener();
	}

	private void connectLayout() {
		TAG = getClass().getSimpleName();

		TopBar topBar = (TopBar) findViewById(R.id.topbar_login);
		topBar.setTitle("會員登入");
		topBar.setBackButtonVisibility(View.GONE);

		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);

		et_mail = (EditText) findViewById(R.id.editText_login_mail);
		et_password = (EditText) findViewById(R.id.editText_login_password);
		btn_login = (Button) findViewById(R.id.button_login_send);
		btn_register = (Button) findViewById(R.id.button_login_register);

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("BuBuTrip");
		progressDialog.setMessage("登入中...");
		// Not cancelable, so the dialog stays up until a response, an error or onStop dismisses
		// it.
		progressDialog.setCancelable(false);
	}

	private void setListener() {
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only empty fields are rejected; the mail is sent as typed, without trimming or a
				// format check.
				if (et_mail.getText().toString().equals("")) {
					Toast.makeText(v.getContext(), "請輸入會員帳號", Toast.LENGTH_SHORT).show();
				} else if (et_password.getText().toString().equals("")) {
					Toast.makeText(v.getContext(), "請輸入密碼", Toast.LENGTH_SHORT).show();
				} else {
					startLogin();
				}
			}
		});

		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), RegisterActivity.class);
				startActivity(intent);
			}
		});
	}

	private void startLogin() {
		progressDialog.show();

		// Captured as final so the response callback can store the mail that was sent, even if the
		// field changes meanwhile.
		final String mail = et_mail.getText().toString();

		String url = "https://www.travel-app.example/login/sign-in/";
		Map<String, String> jsonParams = new HashMap<>();
		jsonParams.put("json", "1");
		jsonParams.put("mail", mail);
		jsonParams.put("password", et_password.getText().toString());

		MyPostRequest myPostRequest = new MyPostRequest(Request.Method.POST, url, jsonParams,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Dismissed before parsing, so a parse failure does not leave the dialog
						// showing.
						if (progressDialog != null)
							progressDialog.dismiss();

						try {
							JSONObject jsonObject = new JSONObject(response);

							if (jsonObject.getInt("success") == 1) {
								JSONObject data = jsonObject.getJSONObject("data");

								SharedPreferences.Editor editor = getSharedPreferences(MemberActivity.MEMBER_INFO, MODE_PRIVATE).edit();
								// id and token are required. If either is missing, JSONException
								// goes to the catch, which shows the failure toast before anything
								// is committed.
								editor.putString(MemberActivity.MEMBER_ID, data.getString("id"));
								editor.putString(MemberActivity.MEMBER_TOKEN, data.getString("token"));
								// The optional fields use optString, which gives an empty string
								// when a field is absent. Mail falls back to the address the user
								// typed.
								editor.putString(MemberActivity.MEMBER_NAME, data.optString("name"));
								editor.putString(MemberActivity.MEMBER_PIC, data.optString("pic"));
								editor.putString(MemberActivity.MEMBER_MAIL, data.optString("mail", mail));
								editor.commit();

								// 下次登入時預先填入帳號
								getSharedPreferences("login_info", MODE_PRIVATE).edit()
										.putString("login_mail", mail).apply();

								Intent intent = new Intent(LoginActivity.this, MemberActivity.class);
								startActivity(intent);
								// finish removes the login screen, so going back from
								// MemberActivity does not return here.
								finish();
							} else {
								// On a refusal the server's msg is shown. If msg is missing,
								// JSONException leads to the generic failure toast.
								Toast.makeText(LoginActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e(TAG, "VolleyError:" + e.getMessage());
							Toast.makeText(LoginActivity.this, "登入失敗，請稍後再試", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e(TAG, "VolleyError:" + volleyError.getMessage());
				Toast.makeText(LoginActivity.this, "登入失敗，請稍後再試", Toast.LENGTH_SHORT).show();

				if (progressDialog != null)
					progressDialog.dismiss();
			}
		});
		myPostRequest.setTag(TAG_LOGIN);
		ApiHelper.getInstance(this.getApplicationContext()).addToRequestQueue(myPostRequest);
	}

	@Override
	public void onBackPressed() {
		if (navBar.isSearchViewShow()) {
			navBar.setSearchViewVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		navBar.stopReceiver();
		super.onPause();
	}

	@Override
	protected void onResume() {
		navBar.startReceiver();
		super.onResume();

		// 註冊完成後回到此頁，帶入註冊的帳號
		String login_mail = getSharedPreferences("login_info", MODE_PRIVATE).getString("login_mail", "");
		// Fills the field only when it is empty, so text the user has already typed is kept.
		if (et_mail.getText().toString().equals("") && !login_mail.equals("")) {
			et_mail.setText(login_mail);
		}
	}

	@Override
	protected void onStop() {
		if (ApiHelper.getInstance(this.getApplicationContext()) != null)
			ApiHelper.getInstance(this.getApplicationContext()).getRequestQueue().cancelAll(TAG_LOGIN);

		// Dismissed here because a cancelled request calls neither listener that would dismiss it.
		if (progressDialog.isShowing())
			progressDialog.dismiss();

		super.onStop();
	}
}
