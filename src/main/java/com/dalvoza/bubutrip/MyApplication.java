/*
 * Holds process-wide state: the debug flag, the Bluetooth chat service and head-unit Protocol as
 * static fields, and a lazily created analytics Tracker.
 */
package com.dalvoza.bubutrip;

import android.app.Application;

import com.BuBuTrip.BluetoothChannel.Protocol;
import com.dalvoza.bubutrip.utils.BluetoothChatService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {

    public static boolean isDebug = BuildConfig.DEBUG;

    // 藍芽連線與車機協定, BluetoothActivity 建立後供整個程式共用
    public static BluetoothChatService mChatService;
    public static Protocol protocol;

    private Tracker mTracker;

    /**
     * 取得程式共用的 Google Analytics Tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Created on the first call and reused afterwards. The method is synchronized so that two
        // threads cannot each create a tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}
