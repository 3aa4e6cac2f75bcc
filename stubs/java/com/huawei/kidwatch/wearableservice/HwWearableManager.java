/*
 * Stand-in for the watch's cloud channel com.huawei.kidwatch.wearableservice.HwWearableManager
 * (a system service, not served by any registry): only the members the app calls. Each request is
 * written as one log line. Without a connected network there is no reply; otherwise a well-formed
 * JSON request is answered with resultCode 0 and a malformed one with resultCode 1.
 */
package com.huawei.kidwatch.wearableservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HwWearableManager {
    private static final String TAG = "HwWearableManager";

    private final Context mContext;

    public HwWearableManager(Context context) {
        mContext = context;
    }

    public String requestDataJson(String action, String jsonData, String extra) {
        Log.i(TAG, "requestDataJson " + action + " " + jsonData);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "";
        }
        try {
            new JSONObject(jsonData);
            return "{\"resultCode\":0}";
        } catch (JSONException | NullPointerException e) {
            return "{\"resultCode\":1}";
        }
    }

    public void requestDataJsonAsync(String action, String jsonData, String extra, String tag, int timeout) {
        Log.i(TAG, "requestDataJsonAsync " + action + " " + tag + " " + timeout + " " + jsonData);
    }
}
