package com.dalvoza.bubutrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.NewsItem;
import com.dalvoza.bubutrip.view.ObservableScrollView;
import com.dalvoza.bubutrip.view.TopBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News list that merges two paged feeds, blogs and events, into one column. Pull-to-refresh
 * reloads from page 1, and reaching the bottom loads the next page.
 */
public class MainActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener,ObservableScrollView.OnBottomReachedListener {

          private NavBar navBar;
          private LinearLayout container;
          private SwipeRefreshLayout swipeRefreshLayout;
          private ObservableScrollView sv_container;
          private String TAG;
          /**
           * Next page number to request. Both feeds share it. It starts at 1 and is reset to 1 on
           * refresh.
           */
          private int page = 1;
          /**
           * Blocks a second load while one is in flight. It is cleared only when pendingRequests
           * drops to zero, or when no request was queued at all.
           */
          private boolean isUpdating = false;
          /**
           * Count of feed requests queued and not yet answered, from 0 to 2.
           */
          private int pendingRequests = 0;
          /**
           * A feed is marked ended once the page just requested equals its total_pages. An ended
           * feed is not requested again until a refresh clears the flag.
           */
          private boolean isEventEnd = false;
          private boolean isBlogEnd = false;
          private Tracker mTracker;

          /**
           * Queue tags set on each request before it is enqueued.
           */
          private static final String TAG_NEWS_BLOGS = "news_blogs";
          private static final String TAG_NEWS_EVENTS = "news_events";

          @Override
          protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);

                    mTracker = ((MyApplication) getApplication()).getDefaultTracker();
                    mTracker.setScreenName(getString(R.string.ga_NewsList));
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                    // The layout must be set before connectLayout looks up views. The listeners
                    // and getData both use those views, so this order is required.
                    setContentView(R.layout.activity_main);
                    connectLayout();
                    setListener();
                    getData(false);
          }

          private void setListener() {
                    swipeRefreshLayout.setOnRefreshListener(this);
                    sv_container.setOnBottomReachedListener(this);
          }

          /**
           * Loads the current page of every feed that has not ended. With isClear it first resets
           * paging and empties the list. A call made while a load is running is dropped, not
           * queued.
           */
          private void getData(boolean isClear) {
                    if(!isUpdating){
                              isUpdating = true;
                              // Bottom-triggered loads show the spinner too. On a pull the spinner
                              // is already showing, so it is not set again.
                              if(!swipeRefreshLayout.isRefreshing()){
                                        swipeRefreshLayout.setRefreshing(true);
                              }

                              // The reset must come before the params are built so that "p" is
                              // sent as 1.
                              if(isClear){
                                        page=1;
                                        isEventEnd=false;
                                        isBlogEnd=false;
                                        container.removeAllViews();
                              }

                              // A single map is shared by both requests, and "p" is fixed here. So
                              // both feeds ask for the same page. The callbacks read "p" back from
                              // this map rather than from the page field, which the other callback
                              // may already have changed.
                              Map<String, String> jsonParams = new HashMap<>();
                              jsonParams.put("json", "1");
                              jsonParams.put("bbtoken", "");
                              jsonParams.put("type", "1");
                              jsonParams.put("p", "" + page);

                              String url_blog = "http://www.tripnews.example/blogs/";
                              MyPostRequest request_blogs = new MyPostRequest(Request.Method.POST, url_blog, jsonParams,
                                        new Response.Listener<String>() {

                                                  @Override
                                                  public void onResponse(String response) {
                                                            try {
                                                                      JSONObject result = new JSONObject(response);

                                                                      // The comparison is on the string forms. For
                                                                      // example, p "3" with total_pages 3 ends the blog
                                                                      // feed. Only an exact match sets the flag. This
                                                                      // check runs even when success is not 1.
                                                                      if(jsonParams.get("p").equals("" + result.getInt("total_pages"))){
                                                                                isBlogEnd=true;
                                                                      }

                                                                      if (result.getInt("success") == 1) {

                                                                                JSONArray items = result.getJSONArray("data");
                                                                                // An empty data array leaves page unchanged.
                                                                                if (items.length() > 0) {
                                                                                          for (int i = 0; i < items.length(); i++) {
                                                                                                    JSONObject data = items.getJSONObject(i);

                                                                                                    String id = data.getString("id");
                                                                                                    String pic = data.getString("pic");
                                                                                                    String title = data.getString("name");
                                                                                                    String author = data.getString("blogger_name");
                                                                                                    String author_pic = data.getString("blogger_pic_url");

                                                                                                    final NewsItem item = new NewsItem(MainActivity.this);
                                                                                                    item.showNew();
                                                                                                    item.setNewsType(NewsItem.Type.BLOG);
                                                                                                    item.setTitle(title);
                                                                                                    item.setAuthor(author);
                                                                                                    item.setOnClickListener(new View.OnClickListener() {
                                                                                                              @Override
                                                                                                              public void onClick(View v) {
                                                                                                                        Intent intent = new Intent(v.getContext(), NewsBlogActivity.class);
                                                                                                                        // Each item keeps its own id, which opens the blog
                                                                                                                        // detail screen when the item is tapped.
                                                                                                                        intent.putExtra("id", id);
                                                                                                                        startActivity(intent);
                                                                                                              }
                                                                                                    });

                                                                                                    container.addView(item);
                                                                                                    item.setAuthorPic(author_pic);
                                                                                                    item.setCover(pic);
                                                                                          }

                                                                                          // The next page comes from the page that was
                                                                                          // requested, not from the field. If both feeds
                                                                                          // answer for "2", each sets page to 3, and the
                                                                                          // second write changes nothing.
                                                                                          page = Integer.parseInt(jsonParams.get("p")) + 1;
                                                                                }
                                                                      }
                                                            } catch (JSONException e) {
                                                                      Log.e(TAG, "VolleyError:" + e.getMessage());
                                                            }
                                                            // Every outcome, success, bad JSON or empty data,
                                                            // ends here so the counter always falls. For
                                                            // example, with 2 pending the first answer leaves 1
                                                            // and the load stays running. The second answer
                                                            // reaches 0, unlocks the next load and stops the
                                                            // spinner.
                                                            isUpdating = --pendingRequests > 0;
                                                            if(!isUpdating && swipeRefreshLayout.isRefreshing()){
                                                                      swipeRefreshLayout.setRefreshing(false);
                                                            }
                                                  }
                                        }, new Response.ErrorListener() {
                                                  @Override
                                                  public void onErrorResponse(VolleyError error) {
                                                            // The error path releases its slot the same way, so
                                                            // one failed feed does not block later loads.
                                                            Log.e(TAG, "VolleyError:" + error.getMessage());
                                                            isUpdating = --pendingRequests > 0;
                                                            if(!isUpdating && swipeRefreshLayout.isRefreshing()){
                                                                      swipeRefreshLayout.setRefreshing(false);
                                                            }
                                                  }
                                        });


                              String url_events = "http://www.tripnews.example/events/";
                              MyPostRequest request_events = new MyPostRequest(Request.Method.POST, url_events, jsonParams,
                                        new Response.Listener<String>() {

                                                  @Override
                                                  public void onResponse(String response) {
                                                            try {
                                                                      JSONObject result = new JSONObject(response);

                                                                      if(jsonParams.get("p").equals("" + result.getInt("total_pages"))){
                                                                                isEventEnd=true;
                                                                      }

                                                                      if (result.getInt("success") == 1) {

                                                                                JSONArray items = result.getJSONArray("data");
                                                                                if (items.length() > 0) {
                                                                                          for (int i = 0; i < items.length(); i++) {
                                                                                                    JSONObject data = items.getJSONObject(i);

                                                                                                    String id = data.getString("id");
                                                                                                    String pic = data.getString("pic");
                                                                                                    String title = data.getString("name");

                                                                                                    final NewsItem item = new NewsItem(MainActivity.this);
                                                                                                    item.showNew();
                                                                                                    item.setNewsType(NewsItem.Type.EVENT);
                                                                                                    item.setTitle(title);
                                                                                                    item.setOnClickListener(new View.OnClickListener() {
                                                                                                              @Override
                                                                                                              public void onClick(View v) {
                                                                                                                        Intent intent = new Intent(v.getContext(), NewsEventActivity.class);
                                                                                                                        intent.putExtra("id", id);
                                                                                                                        startActivity(intent);
                                                                                                              }
                                                                                                    });

                                                                                                    container.addView(item);
                                                                                                    item.setCover(pic);
                                                                                          }

                                                                                          page = Integer.parseInt(jsonParams.get("p")) + 1;
                                                                                }
                                                                      }
                                                            } catch (JSONException e) {
                                                                      Log.e(TAG, "VolleyError:" + e.getMessage());
                                                            }
                                                            isUpdating = --pendingRequests > 0;
                                                            if(!isUpdating && swipeRefreshLayout.isRefreshing()){
                                                                      swipeRefreshLayout.setRefreshing(false);
                                                            }
                                                  }
                                        }, new Response.ErrorListener() {
                                                  @Override
                                                  public void onErrorResponse(VolleyError error) {
                                                            Log.e(TAG, "VolleyError:" + error.getMessage());
                                                            isUpdating = --pendingRequests > 0;
                                                            if(!isUpdating && swipeRefreshLayout.isRefreshing()){
                                                                      swipeRefreshLayout.setRefreshing(false);
                                                            }
                                                  }
                                        });

                              // Only feeds that have not ended are queued, so pendingRequests
                              // counts only requests that will get a callback. The count is raised
                              // before each request is enqueued.
                              if(!isBlogEnd) {
                                        request_blogs.setTag(TAG_NEWS_BLOGS);
                                        pendingRequests++;
                                        ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request_blogs);
                              }
                              if(!isEventEnd) {
                                        request_events.setTag(TAG_NEWS_EVENTS);
                                        pendingRequests++;
                                        ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request_events);
                              }
                              // When both feeds have ended nothing is queued and no callback would
                              // run. The lock and spinner must be released here, or loading would
                              // stay blocked until a refresh.
                              if(isBlogEnd && isEventEnd) {
                                        isUpdating = false;
                                        swipeRefreshLayout.setRefreshing(false);
                              }
                    }
          }

          private void connectLayout() {
                    // TAG is set here, before getData runs, because the callbacks use it for
                    // logging.
                    TAG = getClass().getSimpleName();

                    TopBar topBar = (TopBar) findViewById(R.id.topbar_main);
                    topBar.setTitle("最新消息");
                    topBar.setBackButtonVisibility(View.GONE);
                    navBar = (NavBar) findViewById(R.id.navbar); //底下的nav button
                    navBar.setNavSelected(NavBar.TAB_NEWS);
                    container = (LinearLayout) findViewById(R.id.linearLayout_main_container);
                    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_main);
                    sv_container = (ObservableScrollView) findViewById(R.id.scrollView_main);
          }

          @Override
          public void onRefresh() {
                    getData(true);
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
                    // The nav bar receiver runs only while this screen is in the foreground. It is
                    // started in onResume and stopped here.
                    navBar.stopReceiver();
                    super.onPause();
          }

          @Override
          protected void onResume() {
                    navBar.startReceiver();
                    super.onResume();
          }

          @Override
          public void onBottomReached() {
                    getData(false);
          }
}
