package com.huawei.wearable.ota.util;

import android.text.TextUtils;

import com.huawei.wearable.ota.WearableOtaApplication;
import com.huawei.whitebox.WhiteBoxManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the extra_info_new of a check: the device ids encrypted by the whitebox, as hex.
 */
public class AirActiveEncryptUtils {
    private static final String TAG = "AirActiveEncryptUtils";

    /**
     * Empty when there is no id to send; an id that is empty is left out.
     */
    public static String getAirActiveInfo(String deviceId, String udid) {
        if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(udid)) {
            return "";
        }
        WhiteBoxManager whiteBox = WhiteBoxManager.getInstance(WearableOtaApplication.getInstance());
        JSONObject airActiveInfo = new JSONObject();
        try {
            if (!TextUtils.isEmpty(deviceId)) {
                airActiveInfo.put("deviceId", Utility.byteArrayToHexString(whiteBox.encrypt(deviceId)));
            }
            if (!TextUtils.isEmpty(udid)) {
                airActiveInfo.put("udid", Utility.byteArrayToHexString(whiteBox.encrypt(udid)));
            }
        } catch (JSONException e) {
            LocalLog.e(TAG, "getAirActiveInfo JSONException");
            return "";
        }
        return airActiveInfo.toString();
    }
}
