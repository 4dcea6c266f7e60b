/*
 * Forwards connectivity changes to the owning activity while started. start registers a receiver
 * for CONNECTIVITY_ACTION and stop unregisters it, and the mStarted flag makes repeated calls to
 * either harmless. Each broadcast becomes one boolean passed to the activity, which must implement
 * NetworkStatusListener or the cast throws.
 */
package com.zenvobex.android.genericpassenger.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * While started, tells the activity (a NetworkStatusListener) whether the device is connected
 * each time connectivity changes.
 */
public class NetworkMonitor {

    public interface NetworkStatusListener {
        void onNetworkStatusChange(boolean isAvailable);
    }

    private final Activity mActivity;
    /**
     * Guards against registering twice, and against unregistering a receiver that is not
     * registered, which throws IllegalArgumentException.
     */
    private boolean mStarted = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo is null when no network is active, and that counts as
            // unavailable, as does a network that is still connecting.
            NetworkInfo info = cm.getActiveNetworkInfo();
            ((NetworkStatusListener) mActivity).onNetworkStatusChange(info != null && info.isConnected());
        }
    };

    public NetworkMonitor(Activity activity) {
        mActivity = activity;
    }

    public void start() {
        if (!mStarted) {
            mActivity.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mStarted = true;
        }
    }

    public void stop() {
        if (mStarted) {
            mActivity.unregisterReceiver(mReceiver);
            mStarted = false;
        }
    }
}
