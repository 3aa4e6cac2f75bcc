/*
 * Stand-in for the watch system's com.huawei.android.os.BuildEx (not served by any registry):
 * only the member the app calls. The UDID is derived from the device's own build fields.
 */
package com.huawei.android.os;

import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BuildEx {
    private static final String TAG = "BuildEx";

    public static String getUDID() {
        String device = Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.HARDWARE + "/" + Build.BOARD;
        StringBuilder udid = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8))) {
                udid.append(String.format("%02X", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Log.i(TAG, "getUDID for " + device + " -> " + udid);
        return udid.toString();
    }
}
