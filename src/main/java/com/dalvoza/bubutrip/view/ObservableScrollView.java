/*
 * Extends ScrollView to report scrolling to two optional listeners. Callbacks receives every new
 * vertical offset, plus the start and end of each touch. OnBottomReachedListener fires when the
 * content's bottom edge comes into view. Both are checked for null before use, so either may be
 * left unset.
 */
package com.dalvoza.bubutrip.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 可回報捲動位置的 ScrollView: 捲到底時通知載入下一頁, 並提供快速返回列所需的捲動與觸控事件
 */
public class ObservableScrollView extends ScrollView {

    private Callbacks mCallbacks;
    private OnBottomReachedListener mOnBottomReachedListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallbacks != null) {
            mCallbacks.onScrollChanged(t);
        }
        View child = getChildAt(0);
        if (mOnBottomReachedListener != null && child != null) {
            // The end is shown when the first child's bottom is at or above the visible bottom.
            // For example, child bottom 2000, height 800 and scrollY 1200 give 2000 <= 2000, so
            // the listener fires. It fires again on each further scroll change that still passes
            // this test.
            if (child.getBottom() <= getHeight() + getScrollY()) {
                mOnBottomReachedListener.onBottomReached();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mCallbacks != null) {
            // Touch phases are reported before the ScrollView handles the event, and super's
            // result is returned unchanged, so scrolling itself is unaffected.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mCallbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mCallbacks.onUpOrCancelMotionEvent();
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public int computeVerticalScrollRange() {
        // Only delegates to ScrollView, but it is declared public here, where View declares it
        // protected, so outside code can read the content's scroll range.
        return super.computeVerticalScrollRange();
    }

    public void setCallbacks(Callbacks listener) {
        mCallbacks = listener;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        mOnBottomReachedListener = listener;
    }

    public interface Callbacks {
        void onScrollChanged(int scrollY);

        void onDownMotionEvent();

        void onUpOrCancelMotionEvent();
    }

    public interface OnBottomReachedListener {
        void onBottomReached();
    }
}
