/*
 * Callback contract for views that report their scroll offsets, current and previous.
 */
package com.dalvoza.bubutrip.view;

import android.view.View;

public interface ScrollListener {
    void onScrollChanged(View scrollView, int x, int y,
                         int oldX, int oldY);
}
