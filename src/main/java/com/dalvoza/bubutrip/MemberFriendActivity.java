/*
 * Shows the signed-in member's user list in two tabs, a friends list and a following list, and
 * places a sticky bar that hides and returns as the list scrolls. `getData` posts the token from
 * the `member_info` preferences to the list endpoint and builds one swipeable row per user.
 * Tapping a row opens a profile screen picked by the user's role, and the row's delete button
 * hides it and posts an unfollow. `onScrollChanged` runs a three-state machine that moves the bar,
 * and `ScrollSettleHandler` animates a half-shown bar fully in or out once scrolling pauses with
 * the finger up.
 */
package com.dalvoza.bubutrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.ObservableScrollView;
import com.dalvoza.bubutrip.view.RoundedImageView;
import com.dalvoza.bubutrip.view.SwipeItem;
import com.dalvoza.bubutrip.view.TopBar;
import com.ss.sspushsdk.common.ImageUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberFriendActivity extends Activity implements OnRefreshListener, OnClickListener, ObservableScrollView.Callbacks {
    /**
     * Set in `connectLayout` to the simple class name and used only as the log tag.
     */
    private String TAG;
    /**
     * Tags list requests so each new `getData` can cancel the one in flight; `addFollowing` also
     * uses this tag, so a later `getData` cancels its pending request too.
     */
    private static final String TAG_FRIEND = "friend";
    /**
     * Unfollow requests carry their own tag, so reloading the list does not cancel them.
     */
    private static final String TAG_DELETE = "delete";
    private ObservableScrollView mObservableScrollView;
    /**
     * Scroll range minus viewport height, recomputed after each layout pass; `onScrollChanged`
     * clamps `scrollY` to it, and it is 0 until the first layout.
     */
    private int mMaxScrollY;
    /**
     * Height of the placeholder, used as the sticky bar's height in all show and hide math.
     */
    private int mQuickReturnHeight;
    private View mPlaceholderView;
    private RelativeLayout mQuickReturnView;

    private ScrollSettleHandler mScrollSettleHandler = new ScrollSettleHandler();
    /**
     * Lowest placeholder position seen while OFFSCREEN; RETURNING measures how far the user has
     * scrolled back up from it.
     */
    private int mMinRawY = 0;
    private State mState = State.ONSCREEN;
    /**
     * ONSCREEN keeps the bar over its placeholder, OFFSCREEN keeps it scrolled away, and RETURNING
     * slides it in from the top as the user scrolls up.
     */
    private enum State {
        ONSCREEN,
        OFFSCREEN,
        RETURNING
    }
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout container;
    private Button btn_friend;
    private Button btn_look;
    /**
     * Set to FRIEND in `connectLayout` and read by `getData` and by row clicks, so `connectLayout`
     * must run before `getData`.
     */
    private Tab current_tab;
    private enum Tab{
        FRIEND,
        LOOK
    }
    private NavBar navBar;
    /**
     * Empty string when no token is stored; it is sent as is with every request.
     */
    private String bbtoken;
    private Tracker mTracker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((MyApplication) getApplication()).getDefaultTracker();
        mTracker.setScreenName(getString(R.string.ga_FriendList));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_member_friend);
        SharedPreferences sharedPreferences = getSharedPreferences("member_info", MODE_PRIVATE);
        bbtoken = sharedPreferences.getString("member_token", "");
        // Order matters: views and the starting tab must exist before listeners attach and before
        // `getData` reads `current_tab` and the refresh layout.
        connectLayout();
        setListener();
        getData();
    }

    private void setListener() {
        btn_look.setOnClickListener(this);
        btn_friend.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        mObservableScrollView.setCallbacks(this);
        // Runs after every layout pass, including the one after rows are added, so the bar's place
        // and the scroll limits follow the content size.
        mObservableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This call runs before `mMaxScrollY` is updated, so it clamps with the previous
                // pass's limit.
                onScrollChanged(mObservableScrollView.getScrollY());
                mMaxScrollY = mObservableScrollView.computeVerticalScrollRange() - mObservableScrollView.getHeight();
                mQuickReturnHeight = mPlaceholderView.getHeight();
            }
        });
    }

    private void getData() {

        // a tab or pull starts over: the list in flight is dropped
        ApiHelper.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG_FRIEND);
        // A pull gesture has already turned the spinner on; a tab switch or first load turns it on
        // here.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        // Old rows are removed at once, so the list stays empty until this response arrives.
        container.removeAllViews();
        String url = "https://www.appserver.example/favs/users/";
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("json", "1");
        jsonParams.put("sort", "alphabet");
        jsonParams.put("bbtoken", bbtoken);
        switch (current_tab) {
            case FRIEND:
                jsonParams.put("rel", "friend");
                break;
            case LOOK:
                // For the following tab `sort` is overwritten and no `rel` is sent, so the body is
                // json=1, sort=following, bbtoken; the friend tab sends sort=alphabet plus
                // rel=friend.
                jsonParams.put("sort", "following");
                break;
        }
        MyPostRequest request = new MyPostRequest(Request.Method.POST, url, jsonParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int success = jsonObject.getInt("success");
                    // Any other `success` value adds no rows and shows no toast; only the spinner
                    // is stopped below.
                    if (success == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        if (jsonArray.length() > 0) {
                            LayoutInflater inflater = getLayoutInflater();

                            // The image loader is set up on each successful response, with the
                            // same gray circle for the loading and failure images.
                            ImageUtil.initImageLoader(MemberFriendActivity.this, R.drawable.bg_gray_dark_circle, R.drawable.bg_gray_dark_circle);
                            DisplayMetrics outMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                            int windowsWidth = outMetrics.widthPixels;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject userJsonObject = jsonArray.getJSONObject(i);
                                // A missing key throws `JSONException`, which ends the loop; rows
                                // added before it stay, and the catch only logs.
                                String id = userJsonObject.getString("id");
                                final String name = userJsonObject.getString("name");
                                final String pic = userJsonObject.getString("pic_url");
                                final int role = userJsonObject.getInt("role_no");
                                SwipeItem swipeItem = new SwipeItem(MemberFriendActivity.this);
                                View v = inflater.inflate(R.layout.item_friend, null);

                                RoundedImageView iv_friend = (RoundedImageView) v.findViewById(R.id.imageView_item_friend);
                                TextView tv_friend = (TextView) v.findViewById(R.id.textView_item_friend_name);

                                ImageUtil.asyncLoadImage(pic, iv_friend);
                                tv_friend.setText(name);

                                // Each row is as wide as the screen and as tall as the
                                // `item_friend_height` dimension.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(windowsWidth, getResources().getDimensionPixelSize(R.dimen.item_friend_height));
                                v.setLayoutParams(lp);
                                swipeItem.addItem(v);

                                // Java needs a final copy because the anonymous listeners below
                                // capture it.
                                final String finalId = id;
                                swipeItem.setDeleteClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Hide the whole row that holds this delete button
                                        RelativeLayout rl = (RelativeLayout) v.getParent().getParent().getParent().getParent();
                                        // The row is hidden before the server answers; if the
                                        // unfollow fails it stays hidden until the next `getData`.
                                        rl.setVisibility(View.GONE);
                                        deleteFollowing(finalId);
                                    }
                                });

                                v.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent;
                                        // Role 0 opens `FriendNormalActivity` and any other role
                                        // opens `FriendBlogActivity`; both receive the relation
                                        // constants defined on `FriendNormalActivity`.
                                        if (role == 0) {
                                            intent = new Intent(v.getContext(), FriendNormalActivity.class);
                                        } else {
                                            intent = new Intent(v.getContext(), FriendBlogActivity.class);
                                        }
                                        // `current_tab` is read when the row is tapped, not when
                                        // it was built.
                                        if (current_tab == Tab.FRIEND) {
                                            intent.putExtra("relation", FriendNormalActivity.IS_FRIEND);
                                        } else {
                                            intent.putExtra("relation", FriendNormalActivity.IS_LOOK);
                                        }
                                        intent.putExtra("id", finalId);
                                        intent.putExtra("name", name);
                                        intent.putExtra("pic", pic);
                                        startActivity(intent);
                                    }
                                });

                                container.addView(swipeItem);
                            }
                        } else {
                            Toast.makeText(MemberFriendActivity.this, "目前尚無資料", Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException:" + e.getMessage());
                }
                // Runs after success, after a non-1 `success` and after a parse failure, so the
                // spinner always stops once a response arrives.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "VolleyError:" + error.getMessage());
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        request.setTag(TAG_FRIEND);
        ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);

    }

    /**
     * Posts the user id to the unfollow endpoint; a `success` of 0 only logs the server's `msg`,
     * and no UI is restored.
     */
    private void deleteFollowing(String id) {
        String url = "https://www.appserver.example/api/unfav/";
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("json", "1");
        jsonParams.put("user_id", id);
        jsonParams.put("bbtoken", bbtoken);
        MyPostRequest request = new MyPostRequest(Request.Method.POST, url, jsonParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int success = jsonObject.getInt("success");
                    if (success == 0) {
                        Log.e(TAG, "error msg:" + jsonObject.getString("msg"));

                    }
                } catch (JSONException e) {
                    Log.e(TAG, "VolleyError:" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "VolleyError:" + error.getMessage());

            }
        });
        request.setTag(TAG_DELETE);
        ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Same request shape as `deleteFollowing` but posted to the follow endpoint; it is tagged
     * `TAG_FRIEND`, unlike the unfollow request.
     */
    private void addFollowing(String id) {
        String url = "https://www.appserver.example/api/fav/";
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("json", "1");
        jsonParams.put("user_id", id);
        jsonParams.put("bbtoken", bbtoken);
        MyPostRequest request = new MyPostRequest(Request.Method.POST, url, jsonParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int success = jsonObject.getInt("success");
                    if (success == 0) {
                        Log.e(TAG, "error msg:" + jsonObject.getString("msg"));

                    }
                } catch (JSONException e) {
                    Log.e(TAG, "VolleyError:" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "VolleyError:" + error.getMessage());

            }
        });
        request.setTag(TAG_FRIEND);
        ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    private void connectLayout() {
        TAG = this.getClass().getSimpleName();

        TopBar topBar = (TopBar) findViewById(R.id.topbar_member_friend);
        topBar.setTitle("好友與關注");
        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.setNavSelected(NavBar.TAB_MEMBER);

        mObservableScrollView  = (ObservableScrollView) findViewById(R.id.scrollView_member_friend);
        mQuickReturnView = (RelativeLayout)findViewById(R.id.sticky);
        mPlaceholderView = (View)findViewById(R.id.placeholder);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_member_friend);
        container = (LinearLayout) findViewById(R.id.linearLayout_member_friend_container);
        btn_friend = (Button) findViewById(R.id.button_member_friend_friend);
        // The friend tab starts selected, so its first tap is ignored by the guard in `onClick`.
        btn_friend.setSelected(true);
        current_tab = Tab.FRIEND;
        btn_look = (Button) findViewById(R.id.button_member_friend_look);
    }
    @Override
    public void onRefresh() {
        getData();
    }

    @Override
    protected void onPause() {
        // The nav bar's receiver is active only between `onResume` and `onPause`.
        navBar.stopReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        navBar.startReceiver();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_member_friend_friend:
                // Tapping the tab that is already selected does nothing, so it never reloads.
                if (!btn_friend.isSelected()) {
                    btn_friend.setSelected(true);
                    btn_look.setSelected(false);
                    btn_friend.setBackgroundResource(R.drawable.bg_orange_corner_two_left);
                    btn_friend.setTextColor(getResources().getColor(R.color.white));
                    btn_look.setBackgroundResource(R.color.transparent);
                    btn_look.setTextColor(getResources().getColor(R.color.orange));
                    current_tab = Tab.FRIEND;
                    // Returns to the top before reloading so the sticky bar's state is recomputed
                    // from the start of the new list.
                    mObservableScrollView.scrollTo(0,0);
                    getData();
                }
                break;
            case R.id.button_member_friend_look:
                if (!btn_look.isSelected()) {
                    btn_look.setSelected(true);
                    btn_friend.setSelected(false);
                    btn_look.setBackgroundResource(R.drawable.bg_orange_corner_two_right);
                    btn_look.setTextColor(getResources().getColor(R.color.white));
                    btn_friend.setBackgroundResource(R.color.transparent);
                    btn_friend.setTextColor(getResources().getColor(R.color.orange));
                    current_tab = Tab.LOOK;
                    mObservableScrollView.scrollTo(0,0);
                    getData();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the nav bar's search view; only a second press leaves the screen.
        if (navBar.isSearchViewShow()) {
            navBar.setSearchViewVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onScrollChanged(int scrollY) {
        // Clamping keeps overscroll past the end of the content from moving the bar.
        scrollY = Math.min(mMaxScrollY, scrollY);

        mScrollSettleHandler.onScroll(scrollY);

        // Placeholder position relative to the viewport top; for example top 200 with `scrollY`
        // 250 gives -50, already above the viewport.
        int rawY = mPlaceholderView.getTop() - scrollY;
        int translationY = 0;

        switch (mState) {
            case OFFSCREEN:
                // While scrolling down `rawY` keeps falling and the minimum follows it; the first
                // rise means the user scrolled up, so the bar starts returning.
                if (rawY <= mMinRawY) {
                    mMinRawY = rawY;
                } else {
                    mState = State.RETURNING;
                }
                translationY = rawY;
                break;

            case ONSCREEN:
                // With a bar height of 100 this switches at `rawY` -101, once the placeholder is
                // more than a bar's height above the viewport.
                if (rawY < -mQuickReturnHeight) {
                    mState = State.OFFSCREEN;
                    mMinRawY = rawY;
                }
                translationY = rawY;
                break;

            case RETURNING:
                // Shows as much bar as the user has scrolled up since the minimum; with `mMinRawY`
                // -500, height 100 and `rawY` -450 this gives -50, so half the bar shows.
                translationY = (rawY - mMinRawY - mQuickReturnHeight);
                if (translationY > 0) {
                    translationY = 0;
                    // Fully shown: the baseline moves up with the scroll, so scrolling down again
                    // hides the bar from fully shown at once instead of after a dead zone.
                    mMinRawY = rawY - mQuickReturnHeight;
                }

                // Once the placeholder is back inside the viewport the bar rejoins it.
                if (rawY > 0) {
                    mState = State.ONSCREEN;
                    translationY = rawY;
                }

                // Scrolling down more than a bar's height hides it again and resets the baseline.
                if (translationY < -mQuickReturnHeight) {
                    mState = State.OFFSCREEN;
                    mMinRawY = rawY;
                }
                break;
        }

        // Cancels any settle animation so this direct placement is not overwritten.
        mQuickReturnView.animate().cancel();
        // Adding `scrollY` turns the viewport offset into a content position: in ONSCREEN this
        // equals the placeholder's top, and a fully returned bar sits at `scrollY`.
        mQuickReturnView.setTranslationY(translationY + scrollY);
    }

    @Override
    public void onDownMotionEvent() {
        // No settle animation runs while a finger is on the list.
        mScrollSettleHandler.setSettleEnabled(false);
    }

    @Override
    public void onUpOrCancelMotionEvent() {
        mScrollSettleHandler.setSettleEnabled(true);
        // Posts the current position so a settle check is scheduled even if the scroll does not
        // change after release.
        mScrollSettleHandler.onScroll(mObservableScrollView.getScrollY());
    }

    /**
     * Debounces scroll positions and, 100 ms after the last change, snaps a half-returned bar
     * fully in or out. It reads and writes the activity's `mState` and `mMinRawY`.
     */
    @SuppressLint("HandlerLeak")
    private class ScrollSettleHandler extends Handler {
        private static final int SETTLE_DELAY_MILLIS = 100;

        /**
         * `Integer.MIN_VALUE` never equals a real scroll position, so after a reset the next
         * `onScroll` always posts.
         */
        private int mSettledScrollY = Integer.MIN_VALUE;
        private boolean mSettleEnabled;

        public void onScroll(int scrollY) {
            // Each new position restarts the 100 ms timer, so the message fires only after
            // scrolling stops; a repeated position leaves the pending message as it is.
            if (mSettledScrollY != scrollY) {
                // Clear any pending messages and post delayed
                removeMessages(0);
                sendEmptyMessageDelayed(0, SETTLE_DELAY_MILLIS);
                mSettledScrollY = scrollY;
            }
        }

        public void setSettleEnabled(boolean settleEnabled) {
            mSettleEnabled = settleEnabled;
        }

        // Handle the scroll settling.
        @Override
        public void handleMessage(Message msg) {
            int mDestTranslationY;
            // Acts only when the bar is partly returned and no finger is down; otherwise the
            // message just resets the sentinel.
            if (State.RETURNING == mState && mSettleEnabled) {
                // Scroll minus translation is how much of the bar is hidden above the viewport
                // top; with height 100 and scroll 1000, a translation of 940 hides 60 > 50 and
                // slides the bar out, while 970 hides 30 and shows it fully at 1000.
                if (mSettledScrollY - mQuickReturnView.getTranslationY() > mQuickReturnHeight / 2) {
                    mState = State.OFFSCREEN;
                    // The bar never goes above its placeholder's top, so near the top of the list
                    // it returns to its resting place.
                    mDestTranslationY = Math.max(
                            mSettledScrollY - mQuickReturnHeight,
                            mPlaceholderView.getTop());
                } else {
                    mDestTranslationY = mSettledScrollY;
                }

                // Moves the baseline so the RETURNING formula in `onScrollChanged` yields this
                // same target, `mDestTranslationY` - `scrollY`, and later scrolling continues from
                // the animated position.
                mMinRawY = mPlaceholderView.getTop() - mQuickReturnHeight - mDestTranslationY;
                mQuickReturnView.animate().translationY(mDestTranslationY);
            }
            // Cleared after each message so the next scroll, even to the same position, schedules
            // a new check.
            mSettledScrollY = Integer.MIN_VALUE; // reset
        }
    }
}
