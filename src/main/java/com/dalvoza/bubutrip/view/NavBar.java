/*
 * A custom RelativeLayout navigation bar that inflates the nav_bar layout into itself and wires
 * four tab buttons and a search panel. Each tab button launches its own screen and finishes the
 * hosting activity. The search panel is configured by setNavSelected, which calls setSearchMode,
 * so the search button does nothing until a tab has been selected. The Member tab gets a keyword
 * search for members; the other tabs get an attraction search by type and area. A new-message
 * badge is restored from SharedPreferences and updated by a broadcast receiver registered with
 * startReceiver and released with stopReceiver.
 */
package com.dalvoza.bubutrip.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.AttractionActivity;
import com.dalvoza.bubutrip.LocationService;
import com.dalvoza.bubutrip.LoginActivity;
import com.dalvoza.bubutrip.MainActivity;
import com.dalvoza.bubutrip.MemberActivity;
import com.dalvoza.bubutrip.MyApplication;
import com.dalvoza.bubutrip.R;
import com.dalvoza.bubutrip.SearchResultActivity;
import com.dalvoza.bubutrip.TravelActivity;

import java.util.ArrayList;

/**
 * Hosting code must call setNavSelected once after inflation to mark the current tab and build the
 * search panel; startReceiver and stopReceiver must be called as a pair because they register and
 * unregister the same receiver.
 */
public class NavBar extends RelativeLayout{
	/**
	 * Tab codes accepted by setNavSelected; the switch there has no case for 2, so that value
	 * selects nothing.
	 */
	public static final int TAB_NEWS=0;
	public static final int TAB_ATTRACTION=1;
	public static final int TAB_TRAVEL=3;
	public static final int TAB_MEMBER=4;
	
	/**
	 * Search modes passed to setSearchMode: MODE_FRIEND is used for TAB_MEMBER, MODE_ATTRACTION
	 * for every other tab.
	 */
	private final int MODE_ATTRACTION=0;
	private final int MODE_FRIEND=1;
	
	Context mContext;
	LayoutInflater mInflater;
	RelativeLayout rootview;
	
	ImageView iv_news,iv_attraction,iv_travel,iv_member;
	Button btn_news,btn_attraction,btn_travel,btn_member;
	ImageButton btn_search,btn_search_close;
	RelativeLayout view_search;
	
	/**
	 * Holds whatever was last passed to setNavSelected, even a value that matched no tab.
	 */
	private int nav_selected;
	
	// 按下時按鈕的範圍
	private Rect rect;
	
	// attraction search
	Button btn_search_type,btn_search_area;
	LinearLayout view_search_type,view_search_type_item,view_search_area,view_search_area_item;
	ImageButton btn_search_area_close, btn_search_type_close;
	
	// friend search
	EditText et_search_friend;
	
	// gcm message mark
	private SharedPreferences preferences;
	TextView tv_new_msg;
	GCMReceiver gcmReceiver;
	
	// Google analytics
	private Tracker mTracker;

	public NavBar(Context context) 
	{
		super(context);
		// init is skipped in the layout editor, so nothing is inflated there and no fields are
		// set.
		if(!isInEditMode())
		{
			init(context);
		}
	}
	
	public NavBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		if(!isInEditMode())
		{
			init(context);
		}
	}
	
	public NavBar(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
		if(!isInEditMode())
		{
			init(context);
		}
	}
	
	/**
	 * The context is cast to Activity here, so this view must be created with an Activity context,
	 * and that activity's Application must be MyApplication.
	 */
	private void init(Context context)
	{
		// Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) ((Activity) context).getApplication();
        mTracker = application.getDefaultTracker();
        
		mContext=context;
		// The same "member_info" preferences file also holds the member_id that the Member tab
		// checks and the member_new_msg badge flag.
		preferences=mContext.getSharedPreferences("member_info",Context.MODE_PRIVATE);
		mInflater=LayoutInflater.from(context);
		// Passing this as the parent attaches the layout to the NavBar and returns the NavBar
		// itself, so rootview is this view.
		rootview=(RelativeLayout)mInflater.inflate(R.layout.nav_bar, this);
		
		iv_news=(ImageView)rootview.findViewById(R.id.imageView_nav_bar_news);
		iv_attraction=(ImageView)rootview.findViewById(R.id.imageView_nav_bar_attraction);
		iv_travel=(ImageView)rootview.findViewById(R.id.imageView_nav_bar_travel);
		iv_member=(ImageView)rootview.findViewById(R.id.imageView_nav_bar_member);
		
		btn_news=(Button)rootview.findViewById(R.id.button_nav_bar_news);
		btn_attraction=(Button)rootview.findViewById(R.id.button_nav_bar_attraction);
		btn_search=(ImageButton)rootview.findViewById(R.id.imageButton_nav_bar_search);
		btn_travel=(Button)rootview.findViewById(R.id.button_nav_bar_travel);
		btn_member=(Button)rootview.findViewById(R.id.button_nav_bar_member);
		
		tv_new_msg=(TextView)rootview.findViewById(R.id.textView_nav_bar_new_msg);
		
		// Only the tab buttons are wired here; the search widgets are looked up and wired later in
		// setSearchMode.
		setListener();
	}
	
	/**
	 * Each tab listener returns true for every event, so the button receives the whole gesture and
	 * handles pressed state and the click itself instead of using an OnClickListener.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void setListener()
	{
		btn_news.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The button's bounds are stored in parent coordinates so the release
						// point can be tested against them on ACTION_UP.
						rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						btn_news.setPressed(true);
						iv_news.setPressed(true);
						break;
					case MotionEvent.ACTION_UP:
						// getX and getY are relative to the button, so adding getLeft and getTop
						// moves them into the same parent coordinates as rect. Example: a button
						// with left 100 and width 80 released at x 30 gives 130, which is inside
						// 100 to 180, so the tab counts as tapped.
						if(rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
						{
							// A tab already marked selected by setNavSelected does not relaunch
							// its own screen.
							if(!btn_news.isSelected())
							{
								Intent intent = new Intent(v.getContext(), MainActivity.class);
								// CLEAR_TOP reuses an existing instance of the target already on
								// the stack, and finishing the current activity keeps tab switches
								// from piling up screens.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								v.getContext().startActivity(intent);
								((Activity) v.getContext()).finish();
							}
						}else
						{
							// A release outside the button cancels the tap and clears the pressed
							// state of both the button and its icon.
							btn_news.setPressed(false);
							iv_news.setPressed(false);
						}
						break;
				}
				return true;
			}
		});
		
		// Same press-and-release handling as the News tab, but it opens AttractionActivity.
		btn_attraction.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						btn_attraction.setPressed(true);
						iv_attraction.setPressed(true);
				        break;
					case MotionEvent.ACTION_UP:
						if(rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
						{
							if(!btn_attraction.isSelected())
							{
								Intent intent=new Intent(v.getContext(),AttractionActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								v.getContext().startActivity(intent);
								((Activity)v.getContext()).finish();
							}
						}
						else
				        {
							btn_attraction.setPressed(false);
							iv_attraction.setPressed(false);
				        }
						break;
				}
				return true;
			}
		});
		
		// Same press-and-release handling, but it opens TravelActivity.
		btn_travel.setOnTouchListener( new View.OnTouchListener() {
											@Override
											public boolean onTouch(View v, MotionEvent event) {
												switch(event.getAction())
												{
													case MotionEvent.ACTION_DOWN:
														rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
														btn_travel.setPressed(true);
														iv_travel.setPressed(true);
														break;
													case MotionEvent.ACTION_UP:
														if(rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
														{
															if(!btn_travel.isSelected())
															{
																Intent intent = new Intent(v.getContext(), TravelActivity.class);
																intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
																v.getContext().startActivity(intent);
																((Activity) v.getContext()).finish();
															}
														}
														else
														{
															btn_travel.setPressed(false);
															iv_travel.setPressed(false);
														}
														break;
												}
												return true;
											}
										});
		
		// Same press-and-release handling, but the target depends on whether a member is logged
		// in.
		btn_member.setOnTouchListener( new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										switch (event.getAction()) {
											case MotionEvent.ACTION_DOWN:
												rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
												btn_member.setPressed(true);
												iv_member.setPressed(true);
												break;
											case MotionEvent.ACTION_UP:
												if(rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
												{
													if(!btn_member.isSelected())
													{
														Intent intent;
														SharedPreferences preferences=v.getContext().getSharedPreferences("member_info", Context.MODE_PRIVATE);
														String member_id=preferences.getString("member_id", "");
														// An empty or missing member_id means nobody is
														// logged in, so the login screen opens instead of
														// the member screen.
														if(member_id.equals(""))
														{
															intent = new Intent(v.getContext(), LoginActivity.class);
														}
														else{
															intent = new Intent(v.getContext(), MemberActivity.class);
														}
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
														v.getContext().startActivity(intent);
														((Activity)v.getContext()).finish();
													}
												}
												else
												{
													btn_member.setPressed(false);
													iv_member.setPressed(false);
												}
												break;
										}
										return true;
									}
								});
	}
	
	/**
	 * Hides or shows all four tab icons and buttons together; the search panel takes their place
	 * while it is open.
	 */
	private void setNavItemVisibility(int visibility)
	{
		iv_news.setVisibility(visibility);
		iv_attraction.setVisibility(visibility);
		iv_travel.setVisibility(visibility);
		iv_member.setVisibility(visibility);
		
		btn_news.setVisibility(visibility);
		btn_attraction.setVisibility(visibility);
		btn_travel.setVisibility(visibility);
		btn_member.setVisibility(visibility);
	}
	
	public int getNavSelected()
	{
		return nav_selected;
	}

	/**
	 * Marks the chosen tab's button and icon as selected, which also stops them from relaunching
	 * their screen, and builds the matching search panel. Other selections are not cleared here.
	 */
	public void setNavSelected(int position)
	{
		nav_selected=position;
		// Any value other than the four tab codes matches no case, so no tab is selected and no
		// search mode is set.
		switch (nav_selected) {
			case TAB_NEWS:
				btn_news.setSelected(true);
				iv_news.setSelected(true);
				setSearchMode(MODE_ATTRACTION);
				break;
			case TAB_ATTRACTION:
				btn_attraction.setSelected(true);
				iv_attraction.setSelected(true);
				setSearchMode(MODE_ATTRACTION);
				break;
			case TAB_TRAVEL:
				btn_travel.setSelected(true);
				iv_travel.setSelected(true);
				setSearchMode(MODE_ATTRACTION);
				break;
			case TAB_MEMBER:
				btn_member.setSelected(true);
				iv_member.setSelected(true);
				setSearchMode(MODE_FRIEND);
				break;
		}
	}
	
	public void setSearchButtonEnable(boolean isEnable)
	{
		btn_search.setEnabled(isEnable);
	}
	
	/**
	 * Returns false before setNavSelected has run, because view_search is still null then.
	 */
	public boolean isSearchViewShow()
	{
		return(view_search!=null && view_search.getVisibility()==View.VISIBLE)?true:false;
	}
	
	/**
	 * Requires setNavSelected to have run first, because view_search is only assigned in
	 * setSearchMode.
	 */
	public void setSearchViewVisibility(int visibility)
	{
		view_search.setVisibility(visibility);
		if(visibility==View.VISIBLE)
			setNavItemVisibility(View.GONE);
		else
			setNavItemVisibility(View.VISIBLE);
	}
	
	/**
	 * Points view_search at the panel for the chosen mode and gives btn_search and the close
	 * button listeners for that mode. Calling it again replaces the earlier listeners on the
	 * shared search button.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void setSearchMode(int mode)
	{
		// Only the background view for the chosen mode is found, so the other one stays null and
		// gets no touch listener below.
		View view_attraction_bg=null;
		View view_friend_bg=null;
		if(mode==MODE_ATTRACTION)
		{
			view_attraction_bg = rootview.findViewById(R.id.view_nav_bar_search_attraction);
				
			view_search=(RelativeLayout)rootview.findViewById(R.id.relativeLayout_nav_bar_search_attraction);
			
			btn_search.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// With the panel open, the search button closes it and runs the search. With
					// it closed, the button opens it.
					if(view_search.getVisibility()==View.VISIBLE)
					{
						view_search.setVisibility(View.GONE);
						btn_search.setSelected(false);
						setNavItemVisibility(View.VISIBLE);
						
						int i = 0;
						
						ArrayList<String> type= new ArrayList<String>();
						
						// Each checked type box adds its position plus one as a string code.
						// Example: with the first and third boxes checked, type is ["1", "3"].
						for(i=0;i<view_search_type_item.getChildCount();i++)
						{
							CheckBox item = (CheckBox)view_search_type_item.getChildAt(i);
							if(item.isChecked())
							{
								type.add(""+(i+1));
							}
						}
						
						String area = "";
						
						String current = btn_search_area.getText().toString();
						
						String[] area_list=getResources().getStringArray(R.array.area_list);
						
						// Any label other than the fixed nearby text is looked up by its index in
						// area_list.
						if(!current.equals("鄰近景點"))
						{
						    // The outer loop only repeats the same inner search; the labeled break
						    // leaves both loops at the first match. Example: text equal to
						    // area_list[3] gives area "3". Index 0 is never matched, and text that
						    // matches nothing leaves area empty.
						    search_area:for(i=0;i<view_search_area_item.getChildCount();i++)
						    {
						    	for(int j=1;j<area_list.length;j++)
						    	{
						    		if(current.equals(area_list[j]))
						    		{
						    			area = ""+j;
						    			break search_area;
						    		}
						    	}
						    }
						}else
						{
							// "-1" marks a search near the device's last saved location instead of
							// a numbered area.
							area = "-1";
						}
						
						Intent intent = new Intent(v.getContext(),SearchResultActivity.class);
						intent.putExtra("data_type", SearchResultActivity.TYPE_ATTRACTION);
						intent.putExtra("data_attraction_type",type);
						intent.putExtra("data_attraction_area", area);
						if(area.equals("-1"))
						{
							SharedPreferences locationPreferences = mContext.getSharedPreferences("location_now", Context.MODE_PRIVATE);
							String lat = locationPreferences.getString("lat", "");
							String lng = locationPreferences.getString("lng", "");
							// No saved location means no search. A dialog offers to open the
							// system location settings, and the method returns before
							// SearchResultActivity starts, even though the panel has already
							// closed.
							if(lat.equals("") && lng.equals(""))
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("搜尋鄰近景點")
											   .setMessage("請開啟地理位置")
											   .setCancelable(true)
											   .setPositiveButton("OK",new DialogInterface.OnClickListener() 
											   {
												   @Override
												   public void onClick(DialogInterface dialog, int which) 
												   {
													   dialog.dismiss();
												   }
											   })
											   .setNegativeButton("設定", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) 
												{
													Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
												    mContext.startActivity(viewIntent);
												}
											});
								builder.create().show();
								return;
							}
								
							// The saved coordinates are passed on as the strings read from the
							// "location_now" preferences.
							intent.putExtra("data_attraction_lat", lat);
							intent.putExtra("data_attraction_lng", lng);
						}
						v.getContext().startActivity(intent);
					}else
					{
						view_search.setVisibility(View.VISIBLE);
						btn_search.setSelected(true);
						setNavItemVisibility(View.GONE);
						
						// Opening the attraction panel starts LocationService, which can supply
						// the location a later nearby search needs, and logs a search screen view.
						Intent intent=new Intent(mContext,LocationService.class);
						mContext.startService(intent);
						/** record search spot */
						mTracker.setScreenName(mContext.getString(R.string.ga_SearchSpot));
					    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
					}
				}
			});
			
			btn_search_close=(ImageButton)rootview.findViewById(R.id.imageButton_nav_bar_search_attraction_close);
			btn_search_close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					view_search.setVisibility(View.GONE);
					btn_search.setSelected(false);
					setNavItemVisibility(View.VISIBLE);
				}
			});
			
			btn_search_type=(Button)rootview.findViewById(R.id.button_nav_bar_search_attraction_type); 
			view_search_type=(LinearLayout)rootview.findViewById(R.id.linearLayout_nav_bar_search_attraction_type);
			view_search_type_item=(LinearLayout)rootview.findViewById(R.id.linearLayout_nav_bar_search_attraction_type_item);
			btn_search_type.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Tapping the type button while its list is open closes the list and logs the
					// checked types. Opening it closes the area list, so only one dropdown shows
					// at a time.
					if(view_search_type.getVisibility()==View.VISIBLE)
					{
				    	view_search_type.setVisibility(View.GONE);
				    	String label = "";
						// The label joins the checked box texts with commas, for example "A,C"
						// when the first and third of boxes A, B and C are checked. It is empty
						// when none are checked.
						for(int i=0;i<view_search_type_item.getChildCount();i++)
				    	{
				    		CheckBox item = (CheckBox)view_search_type_item.getChildAt(i);
				    		if(item.isChecked())
				    		{
				    			if(label.length() == 0)
				    			{
				    				label = label + item.getText();
				    			}else
				    			{
				    				label = label +","+ item.getText();
				    			}
				    		}
				    	}
						
						/** record search spot type */
						
						mTracker.send(new HitBuilders.EventBuilder()
					    	.setCategory(mContext.getString(R.string.ga_SearchSpot))
					    	.setAction(mContext.getString(R.string.ga_BtnCategorySubmit))
					    	.setLabel(label)
					    	.build());
				    }else
				    {
				    	view_search_type.setVisibility(View.VISIBLE);
				    	if(view_search_area.getVisibility()==View.VISIBLE)
						    view_search_area.setVisibility(View.GONE);
				    }
				}
			});
			
			// The type list's close button logs the same comma-joined label as closing it with the
			// type button.
			btn_search_type_close = (ImageButton)rootview.findViewById(R.id.imageButton_nav_bar_search_attraction_type_close);
			btn_search_type_close.setOnClickListener(new View.OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
					view_search_type.setVisibility(View.GONE);
			    	String label = "";
					for(int i=0;i<view_search_type_item.getChildCount();i++)
			    	{
			    		CheckBox item = (CheckBox)view_search_type_item.getChildAt(i);
			    		if(item.isChecked())
			    		{
			    			if(label.length() == 0)
			    			{
			    				label = label + item.getText();
			    			}else
			    			{
			    				label = label +","+ item.getText();
			    			}
			    		}
			    	}
					/** record search spot type */
					mTracker.send(new HitBuilders.EventBuilder()
					    	.setCategory(mContext.getString(R.string.ga_SearchSpot))
					    	.setAction(mContext.getString(R.string.ga_BtnCategorySubmit))
					    	.setLabel(label)
					    	.build());
				}
			});
			
			// The area button toggles its list and closes the type list when opening, mirroring
			// the type button.
			view_search_area = (LinearLayout)rootview.findViewById(R.id.linearLayout_nav_bar_search_attraction_area);
			view_search_area_item = (LinearLayout)rootview.findViewById(R.id.linearLayout_nav_bar_search_attraction_area_item);
			btn_search_area = (Button)rootview.findViewById(R.id.button_nav_bar_search_attraction_area);
			btn_search_area.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if(view_search_area.getVisibility()==View.VISIBLE)
						view_search_area.setVisibility(View.GONE);
					else
					{
						view_search_area.setVisibility(View.VISIBLE);
						if(view_search_type.getVisibility()==View.VISIBLE)
				    		view_search_type.setVisibility(View.GONE);
					}
						
				}
			});
			btn_search_area_close = (ImageButton)rootview.findViewById(R.id.imageButton_nav_bar_search_attraction_area_close);
			btn_search_area_close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
				    view_search_area.setVisibility(View.GONE);
				}
			});
			// Each child of the area list gets the listener that copies its text onto the area
			// button. The search later maps that text back to an index.
			for(int i =0;i<view_search_area_item.getChildCount();i++)
			{
				view_search_area_item.getChildAt(i).setOnClickListener(new AttractionAreaClickListener());
			}
			
		}else
		{
			// In friend mode no type or area widgets are wired, and the panel holds only a keyword
			// field.
			view_friend_bg = rootview.findViewById(R.id.view_nav_bar_search_friend);
			
			et_search_friend=(EditText)rootview.findViewById(R.id.editText_nav_bar_search_friend);
			view_search=(RelativeLayout)rootview.findViewById(R.id.relativeLayout_nav_bar_search_friend);
			
			btn_search.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if(view_search.getVisibility()==View.VISIBLE)
					{
						String keyword=et_search_friend.getText().toString();
						// Keywords shorter than two characters show a toast and leave the panel
						// open; longer ones close it and open the member search results.
						if(et_search_friend.getText().length()<2)
						{
							Toast.makeText(v.getContext(), "搜尋關鍵字需要至少兩個字元", Toast.LENGTH_SHORT).show();
						}else
						{
							view_search.setVisibility(View.GONE);
							btn_search.setSelected(false);
							setNavItemVisibility(View.VISIBLE);
							
							Intent intent=new Intent(v.getContext(),SearchResultActivity.class);
							intent.putExtra("data_type", SearchResultActivity.TYPE_MEMBER);
							intent.putExtra("data_member_keyword", keyword);
							v.getContext().startActivity(intent);
						}
					}
					else
					{
						view_search.setVisibility(View.VISIBLE);
						btn_search.setSelected(true);
						setNavItemVisibility(View.GONE);
						// Focus goes to the keyword field as soon as the panel opens.
						et_search_friend.requestFocus();
						
						/** record search friend */
						mTracker.setScreenName(mContext.getString(R.string.ga_SearchFriend));
					    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
					}
				}
			});
			
			btn_search_close=(ImageButton)rootview.findViewById(R.id.imageButton_nav_bar_search_friend_close);
			btn_search_close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					view_search.setVisibility(View.GONE);
					btn_search.setSelected(false);
					setNavItemVisibility(View.VISIBLE);
				}
			});
		}
		
		// A touch that reaches the panel container closes it. The background view consumes its own
		// touches so taps on the panel's content area do not fall through to that container.
		if(view_search != null)
		{
			if(view_attraction_bg!=null)
			{
				view_attraction_bg.setOnTouchListener(new View.OnTouchListener() 
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
			
			if(view_friend_bg!=null)
			{
				view_friend_bg.setOnTouchListener(new View.OnTouchListener() 
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}				
			
			view_search.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					view_search.setVisibility(View.GONE);
					btn_search.setSelected(false);
					setNavItemVisibility(View.VISIBLE);
					return true;
				}
			});
			
		}
	}
	
	/** setting gcm listener */
	public void startReceiver()
	{
		// The badge starts from the persisted flag, so a message that arrived while no receiver
		// was registered still shows.
		if(preferences.getBoolean("member_new_msg", false))
		{
			tv_new_msg.setVisibility(View.VISIBLE);
		}
		else
		{
			tv_new_msg.setVisibility(View.INVISIBLE);
		}
		
		// Each call registers a new receiver on the hosting context, and stopReceiver unregisters
		// only the last one stored in gcmReceiver.
		gcmReceiver=new GCMReceiver();
		IntentFilter intentFilter=new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		intentFilter.addCategory("com.dalvoza.bubutrip");
		mContext.registerReceiver(gcmReceiver, intentFilter);
	}
	
	/** unregister gcm listener */
	public void stopReceiver()
	{
		mContext.unregisterReceiver(gcmReceiver);
	}
	
	/**
	 * Shows the tapped area's text on the area button, closes the area list and logs the chosen
	 * area.
	 */
	private class AttractionAreaClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			Button btn = (Button)v;
			btn_search_area.setText(btn.getText());
			view_search_area.setVisibility(View.GONE);
			/** record the area user choose */
			mTracker.send(new HitBuilders.EventBuilder()
		    	.setCategory(mContext.getString(R.string.ga_SearchSpot))
		    	.setAction(mContext.getString(R.string.ga_BtnAreaSubmit))
		    	.setLabel(btn.getText().toString())
		    	.build());
		}
	}
	
	/**
	 * Shows the badge and saves member_new_msg as true for each matching broadcast, so the badge
	 * comes back on the next startReceiver. This class never clears the flag.
	 */
	private class GCMReceiver extends BroadcastReceiver
	{
		// execute when gcm receive
		@Override
		public void onReceive(Context context, Intent intent) 
				{
					tv_new_msg.setVisibility(View.VISIBLE);
					// commit writes the flag synchronously before onReceive returns.
					preferences.edit().putBoolean("member_new_msg", true).commit();
				}
	}
}
