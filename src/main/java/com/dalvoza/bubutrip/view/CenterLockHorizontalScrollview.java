/*
 * A horizontal scroll view that reports when scrolling has settled and can centre a given child.
 * startScrollerTask samples scrollX and polls every CHECK_DELAY ms; when two samples match, the
 * stop listener fires, otherwise it resamples and polls again. onScrollChanged forwards every
 * change to the ScrollListener. setCenter expects the single child to be a ViewGroup holding the
 * items.
 */
package com.dalvoza.bubutrip.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * 停止捲動時通知, 並可將指定的子項目捲到正中央
 */
public class CenterLockHorizontalScrollview extends HorizontalScrollView {

    /**
     * Polling interval in milliseconds between scroll-position samples.
     */
    private static final int CHECK_DELAY = 100;

    private Runnable scrollerTask;
    private int initialPosition;
    private onScrollStopedListner mOnScrollStopedListner;
    private ScrollListener scrollListener;

    public CenterLockHorizontalScrollview(Context context) {
        super(context);
        init();
    }

    public CenterLockHorizontalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CenterLockHorizontalScrollview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSmoothScrollingEnabled(true);
        scrollerTask = new Runnable() {
            @Override
            public void run() {
                int newPosition = getScrollX();
                // For example, samples of 240 then 240 mean stopped; 240 then 300 stores 300 and
                // checks again after 100 ms.
                if (initialPosition - newPosition == 0) {
                    if (mOnScrollStopedListner != null) {
                        mOnScrollStopedListner.onScrollStoped();
                    }
                } else {
                    initialPosition = getScrollX();
                    postDelayed(scrollerTask, CHECK_DELAY);
                }
            }
        };
    }

    public void startScrollerTask() {
        initialPosition = getScrollX();
        // Removing a pending check first keeps repeated calls from running several pollers at
        // once.
        removeCallbacks(scrollerTask);
        postDelayed(scrollerTask, CHECK_DELAY);
    }

    public void setOnScrollStopListner(onScrollStopedListner listener) {
        mOnScrollStopedListner = listener;
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * 將第 index 個子項目捲到畫面中央
     */
    public void setCenter(int index) {
        // The first child must be a ViewGroup, or the cast throws ClassCastException.
        ViewGroup parent = (ViewGroup) getChildAt(0);
        // A missing container or an out-of-range index is ignored without scrolling.
        if (parent == null || index < 0 || index >= parent.getChildCount()) {
            return;
        }
        View view = parent.getChildAt(index);
        int width = getWidth();
        if (width == 0) {
            // Before layout the width is 0, so the screen width is used instead.
            width = getResources().getDisplayMetrics().widthPixels;
        }
        // Item left 600 and width 200 in a 1080-wide view gives 600 − 540 + 100 = 160, which puts
        // the item's centre (700) at the view's middle.
        int scrollX = (view.getLeft() - (width / 2)) + (view.getWidth() / 2);
        smoothScrollTo(scrollX, 0);
    }

    public interface onScrollStopedListner {
        void onScrollStoped();
    }
}
