/*
 * Turns the system's close-system-dialogs broadcast into three listener callbacks, chosen by the
 * broadcast's reason extra. A caller sets a listener, then calls startWatch to register one
 * receiver on the given context and stopWatch to unregister it. The listener is read when each
 * broadcast arrives, so it can be set or replaced before or after watching starts.
 */
package com.android.BTtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Watches the Home key (short and long press) and the power menu through the system's
 * ACTION_CLOSE_SYSTEM_DIALOGS broadcast, whose "reason" extra tells which one closed the dialogs.
 */
public class HomeKeyWatch {

    private static final String TAG = "HomeKeyWatch";

    static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    static final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();

        void onPowerPressed();
    }

    private final Context mContext;
    private final IntentFilter mFilter;
    private OnHomePressedListener mListener;
    private InnerReceiver mReceiver;

    public HomeKeyWatch(Context context) {
        mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        // Repeated startWatch calls keep the one receiver already registered instead of
        // registering a second one.
        if (mReceiver == null) {
            mReceiver = new InnerReceiver();
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    public void stopWatch() {
        if (mReceiver != null) {
            try {
                // Unregistering a receiver the context no longer holds throws
                // IllegalArgumentException. That case is logged, and the field is still cleared so
                // a later startWatch can register again.
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "stopWatch: " + e.getMessage());
            }
            mReceiver = null;
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                return;
            }
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // Broadcasts without a reason, or arriving before a listener is set, are dropped.
            // Reasons other than the three known ones fall through every branch below and do
            // nothing.
            if (reason == null || mListener == null) {
                return;
            }
            Log.d(TAG, "reason: " + reason);
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                mListener.onHomePressed();
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                // The recent-apps reason is reported to the listener as a long press of Home.
                mListener.onHomeLongPressed();
            } else if (SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS.equals(reason)) {
                mListener.onPowerPressed();
            }
        }
    }
}
