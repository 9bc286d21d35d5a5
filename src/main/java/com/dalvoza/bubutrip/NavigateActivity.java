/*
 * Lists a trip's attractions and launches navigation to them. The calling intent supplies parallel
 * arrays of latitudes, longitudes, names and addresses plus a mode type; onCreate reads them,
 * binds views, attaches the Next handler, builds one row per name and shows a help dialog. In
 * single mode the rows act as a one-choice list, and Next opens turn-by-turn navigation to the
 * chosen point in the maps app, offering its store page if that app is missing. Otherwise Next
 * hands all points, with coordinates rewritten as digit strings, to BluetoothActivity.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvoza.bubutrip.view.TopBar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NavigateActivity extends Activity {
	public static final String TYPE_NAGIVATE = "type";
	public static final String ATTRACTION = "attraction";
	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_MULTI = 2;

	private LinearLayout container;
	private Button btn_next;
	int type;
	String travel_name;
	/**
	 * Parallel arrays from the intent: entry i of each describes the same attraction, and the row
	 * at position i in container stands for it.
	 */
	String[] lat;
	String[] lng;
	String[] attraction;
	String[] address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigate);

		// getIntentData and connectLayout must run before setListener and showData, which read the
		// arrays, btn_next and container.
		getIntentData();
		connectLayout();
		setListener();
		showData();
		showMessage();
	}

	/**
	 * The single-mode text tells the user to pick an attraction first; the dialog can only be
	 * closed with its button.
	 */
	private void showMessage() {
		String msg;
		if (type == TYPE_SINGLE)
			msg = "選擇列表上的景點並點擊「下一步」開始導航";
		else
			msg = "點擊「下一步」開始導航";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setPositiveButton("確認",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void getIntentData() {
		// A missing type extra reads as TYPE_MULTI.
		type = getIntent().getIntExtra(TYPE_NAGIVATE, TYPE_MULTI);
		travel_name = getIntent().getStringExtra("travelName");
		lat = getIntent().getStringArrayExtra("destX");
		lng = getIntent().getStringArrayExtra("destY");
		attraction = getIntent().getStringArrayExtra("destName");
		address = getIntent().getStringArrayExtra("destAddress");
	}

	private void showData() {
		int padding = getResources().getDimensionPixelSize(R.dimen.unit_10dp);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(
						R.dimen.item_navigate_height));

		// One row per name; a missing destName extra makes this throw, and lat and lng need at
		// least as many entries because the row index later selects coordinates.
		for (int i = 0; i < attraction.length; i++) {
			TextView tv_attraction = new TextView(this);
			tv_attraction.setText(attraction[i]);
			tv_attraction
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
							R.dimen.medium_text_size));
			tv_attraction.setBackgroundResource(R.drawable.bg_navigate_list);
			// The color list is parsed from XML for every row; a parse failure is swallowed, the
			// row keeps its default text color, and the parser is closed either way.
			XmlResourceParser xrp = getResources().getXml(
					R.color.navigate_text);
			try {
				ColorStateList csl = ColorStateList.createFromXml(
						getResources(), xrp);
				tv_attraction.setTextColor(csl);
			} catch (Exception e) {
			}
			xrp.close();
			tv_attraction.setGravity(Gravity.CENTER_VERTICAL);
			tv_attraction.setPadding(padding, 0, 0, 0);
			tv_attraction.setSingleLine(true);
			tv_attraction.setLayoutParams(params);

			// In single mode the rows act like radio buttons: a tap clears every child's selected
			// state, then selects the tapped one, and the first row starts selected so Next has a
			// target whenever the list is non-empty.
			if (type == TYPE_SINGLE) {
				tv_attraction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int i = 0; i < container.getChildCount(); i++) {
							container.getChildAt(i).setSelected(false);
						}
						v.setSelected(true);
					}
				});

				if (i == 0)
					tv_attraction.setSelected(true);
			}

			container.addView(tv_attraction);
		}
	}

	private void setListener() {
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// US symbols force '.' as the decimal separator so the replace below finds it; six
				// fixed decimals followed by removing the point turn 25.0339639 into 25.033964 and
				// then 25033964. A non-numeric entry throws NumberFormatException.
				DecimalFormat f = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
				String[] i_lat = new String[lat.length];
				String[] i_lng = new String[lng.length];
				for (int i = 0; i < lat.length; i++) {
					i_lat[i] = f.format(Double.valueOf(lat[i])).replace(".",
							"");
					i_lng[i] = f.format(Double.valueOf(lng[i])).replace(".",
							"");
				}

				// Only the first selected row is used, its position serving as the index into lat
				// and lng; the raw strings, not the digit forms, go into the navigation URI. With
				// no row selected nothing happens.
				if (type == TYPE_SINGLE) {
					for (int i = 0; i < container.getChildCount(); i++) {
						if (container.getChildAt(i).isSelected()) {
							Uri geoLocation = Uri.parse("google.navigation:q="
									+ lat[i] + "," + lng[i]);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									geoLocation);
							// Restricting the intent to the maps package lets resolveActivity
							// report whether that app is installed; if not, the dialog offers its
							// store page.
							intent.setPackage("com.google.android.apps.maps");
							if (intent.resolveActivity(getPackageManager()) != null) {
								startActivity(intent);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										NavigateActivity.this);
								builder.setTitle("未安裝Google Map")
										.setMessage("是否前往下載Google Map?")
										.setPositiveButton("是",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														Uri webpage = Uri
																.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps");
														Intent webIntent = new Intent(
																Intent.ACTION_VIEW,
																webpage);
														startActivity(webIntent);
													}
												})
										.setNegativeButton("否",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).setCancelable(false);
								AlertDialog alert = builder.create();
								alert.show();
							}
							break;
						}
					}
				} else {
					// Multi mode passes every point, with the digit-string coordinates under the
					// same destX and destY keys the arrays arrived with.
					Intent b_intent = new Intent(NavigateActivity.this,
							BluetoothActivity.class);
					b_intent.putExtra("travelName", travel_name);
					b_intent.putExtra("destName", attraction);
					b_intent.putExtra("destX", i_lat);
					b_intent.putExtra("destY", i_lng);
					b_intent.putExtra("destAddress", address);
					startActivity(b_intent);
				}
			}
		});
	}

	private void connectLayout() {
		TopBar topBar = (TopBar) findViewById(R.id.topbar_navigate);
		topBar.setTitle("行程說明");
		btn_next = (Button) findViewById(R.id.button_navigate_next);
		container = (LinearLayout) findViewById(R.id.linearLayout_navigate);
	}
}
