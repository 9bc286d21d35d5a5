/*
 * Wraps one content view in a horizontal scroll view so it can be swiped sideways to reveal an
 * area of width swipe_offset. When the touch ends or is cancelled, the scroll view's scroller task
 * starts. Once scrolling stops, the row snaps either fully open or back to closed. addItem builds
 * the two children that the click setters address by position, so addItem must run before those
 * setters.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvoza.bubutrip.R;

public class SwipeItem extends RelativeLayout {

    private CenterLockHorizontalScrollview scrollView;
    private LinearLayout container;

    public SwipeItem(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public SwipeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public SwipeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // An Activity context is required, and the inflated layout is attached to this view.
        RelativeLayout v = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.item_swipe, this);
        scrollView = (CenterLockHorizontalScrollview) v.findViewById(R.id.horizontalScrollView_item_swipe);
        container = (LinearLayout) v.findViewById(R.id.linearLayout_item_swipe_container);
        setListener();
    }

    private void setListener() {
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Both ACTION_UP and ACTION_CANCEL start the task, so the snap runs
                        // however the gesture ends.
                        scrollView.startScrollerTask();

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        scrollView.startScrollerTask();
                        break;
                }
                // Returning false lets the scroll view still handle the touch; this listener only
                // observes it.
                return false;
            }
        });
        scrollView.setOnScrollStopListner(new CenterLockHorizontalScrollview.onScrollStopedListner() {
            @Override
            public void onScrollStoped() {
                // For example, a stop at scrollX 120 snaps open to swipe_offset, while a stop at
                // 80 or exactly 100 snaps back to 0.
                if (scrollView.getScrollX() > 100) {
                    scrollView.smoothScrollTo(getResources().getDimensionPixelSize(R.dimen.swipe_offset), 0);
                } else {
                    scrollView.smoothScrollTo(0, 0);
                }
            }
        });
    }

    public void addItem(View item) {
        // Clearing first leaves exactly two children: the content at index 0 and a spacer at index
        // 1, whose width equals the snap-open offset.
        container.removeAllViews();
        container.addView(item);
        View view = new View(getContext());
        view.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.swipe_offset), LayoutParams.MATCH_PARENT));
        container.addView(view);
    }

    public void setDeleteClickListener(OnClickListener listener) {
        // Child 1 is the spacer added by addItem. Before addItem, getChildAt returns null and this
        // call throws NullPointerException.
        container.getChildAt(1).setOnClickListener(listener);
    }

    public void setContentClickListener(OnClickListener listener) {
        // Child 0 is the content view passed to the latest addItem.
        container.getChildAt(0).setOnClickListener(listener);
    }

}
