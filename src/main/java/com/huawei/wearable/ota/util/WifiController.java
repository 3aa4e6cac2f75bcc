/*
 * Turns Wi-Fi on and waits up to about 30 seconds for a connection, reporting the outcome to one
 * listener on the main thread. openWifi stores the listener, registers a receiver for connectivity
 * and Wi-Fi state broadcasts, enables the radio if it is off, then starts a background polling
 * thread. The receiver and the thread share the volatile connected and unconfigured flags: the
 * receiver sets them and fires onConnected or onUnConfigured, while the thread stops early once
 * connected and fires onTimeOut only if neither flag is set. onDestroy clears the listener and
 * unregisters the receiver.
 */
package com.huawei.wearable.ota.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

public class WifiController {
    private static final String TAG = "WifiController";

    /**
     * Polling interval of the wait loop; together with WAIT_WIFI_MAX_TIME it gives 30000 / 1000 =
     * 30 iterations.
     */
    private static final long CHECK_WIFI_PERIOD = 1 * 1000;

    private static final long WAIT_WIFI_MAX_TIME = 30 * 1000;

    private Context mContext = null;

    private WifiManager mWifiManager = null;

    private WifiConnListener mListener = null;

    /**
     * Written by the receiver and read by the polling thread, hence volatile; once true, the wait
     * loop ends early.
     */
    private volatile boolean isWifiConnected = false;

    /**
     * Set once an enabled radio reports zero saved networks and never cleared, so it suppresses
     * the timeout callback for the rest of this object's life.
     */
    private volatile boolean isUnConfigured = false;

    private boolean isReceiverRegistered = false;

    /**
     * Every listener callback is posted here, so callers receive them on the main thread whichever
     * thread detected the event.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                LocalLog.e(TAG, "intent null");
                return;
            }
            String action = intent.getAction();
            if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
                    .CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                // A connection counts only when there is an active network and
                // Utility.isWifiConnected agrees; any other connectivity broadcast clears the
                // flag.
                if (info != null && Utility.isWifiConnected(context)) {
                    isWifiConnected = true;
                    // Each qualifying broadcast posts its own onConnected, so a listener can be
                    // told more than once.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onConnected();
                            }
                        }
                    });
                } else {
                    isWifiConnected = false;
                }
            } else if (TextUtils.equals(action, WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra falls back to 0, which is not the enabled state, so such
                // broadcasts are ignored.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    LocalLog.d(TAG, "wifi opened");
                    // Counts saved networks, treating a missing manager or a null list as zero.
                    int configured = mWifiManager == null ? 0 : mWifiManager
                        .getConfiguredNetworks() == null ? 0 : mWifiManager.getConfiguredNetworks()
                        .size();
                    LocalLog.d(TAG, "wifi profile num:" + configured);
                    // With no saved network there is nothing to join automatically, so the
                    // listener is told instead of waiting for the timeout; without a listener the
                    // flag stays unset.
                    if (configured == 0 && mListener != null) {
                        isUnConfigured = true;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onUnConfigured();
                                }
                            }
                        });
                    }
                }
            }

        }
    };

    public WifiController(Context context) {
        this.mContext = context;
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context
            .WIFI_SERVICE);
    }

    /**
     * Clearing the listener first makes callbacks already posted to the main handler find null and
     * do nothing; a running poll thread continues until it connects or runs out of passes.
     */
    public void onDestroy() {
        mListener = null;
        unRegisteredReceiver();
    }

    public void openWifi(@NonNull WifiConnListener listener) {
        mListener = listener;
        // Registration is guarded by a flag, so repeated openWifi calls register once, but each
        // call starts a new polling thread.
        registerConnReceiver();

        if (mWifiManager != null && !mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
            mWifiManager.startScan();
        }
        onConnecting();
    }

    private void onConnecting() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                LocalLog.d(TAG, "wait for wifi connected");
                // Seeds the flag from the current state so an already connected device skips the
                // loop entirely.
                isWifiConnected = Utility.isWifiConnected();
                long remainTime = WAIT_WIFI_MAX_TIME / CHECK_WIFI_PERIOD;
                // Each pass sleeps one period, then rescans if the radio is on or re-enables it if
                // it was turned off; after 30 passes the loop gives up.
                while (!isWifiConnected && remainTime > 0) {
                    SystemClock.sleep(CHECK_WIFI_PERIOD);
                    if (null != mWifiManager) {
                        if (mWifiManager.isWifiEnabled()) {
                            mWifiManager.startScan();
                        } else {
                            mWifiManager.setWifiEnabled(true);
                        }
                    }
                    remainTime--;
                }
                // A listener cleared by onDestroy suppresses the timeout, and so does an earlier
                // unconfigured report.
                if (mListener != null) {
                    if (!isWifiConnected && !isUnConfigured) {
                        LocalLog.d(TAG, "time out!");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onTimeOut();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void registerConnReceiver() {
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mReceiver, filter);
            isReceiverRegistered = true;
        }
    }

    private void unRegisteredReceiver() {
        // The flag check matters because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (isReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Callbacks arrive on the main thread: onConnected per qualifying connectivity broadcast,
     * onUnConfigured when Wi-Fi turns on with no saved networks, onTimeOut when the wait ends
     * without either.
     */
    public interface WifiConnListener {
        void onConnected();

        void onTimeOut();

        void onUnConfigured();
    }

}
