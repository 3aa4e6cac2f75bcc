/*
 * Java wrappers over native methods from the HwOta_jni library. Two helpers write and read a
 * one-byte flag at oeminfo index 209: the writer stores the UTF-8 bytes of "Y", and the reader
 * turns any native failure into an empty string. Two further helpers call native methods that
 * switch the charging current, discarding their results.
 */
package com.huawei.wearable.ota.util;

import java.io.UnsupportedEncodingException;

public class ElectronicCardModule {
    private static int OEMINFO_ELECTRONIC_CARD_UPLOADED_INFO_INDEX = 209;

    private static int OEMINFO_ELECTRONIC_CARD_UPLOADED_INFO_LEN = 1;

    private static final String TAG = "ElectronicCardModule";

    static {
        // Runs once, when the class is first initialised, so the library is loaded before any
        // native method here can be called.
        System.loadLibrary("HwOta_jni");
    }

    public static int setUploadElectronicFlag() {
        LocalLog.d(TAG, "setUploadElectronicFlag");
        try {
            String content = "Y";
            byte[] info = content.getBytes("UTF-8");
            // "Y" encodes to one byte, matching OEMINFO_ELECTRONIC_CARD_UPLOADED_INFO_LEN; returns
            // the native result, or -1 if encoding fails.
            return oeminfo_write(OEMINFO_ELECTRONIC_CARD_UPLOADED_INFO_INDEX, info.length, info);
        } catch (UnsupportedEncodingException e) {
            LocalLog.e(TAG, ", setUploadElectronicFlag ->UnsupportedEncodingException is ");
            return -1;
        }
    }

    public static String needUploadElectronicFlag() {
        LocalLog.d(TAG, "needUploadElectronicFlag");
        byte[] info = new byte[OEMINFO_ELECTRONIC_CARD_UPLOADED_INFO_LEN];
        // The code treats a native result of 0 as success.
        int ret = oeminfo_read(OEMINFO_ELECTRONIC_CARD_UPLOADED_INFO_INDEX, info.length, info);
        String resultMsg = null;
        try {
            resultMsg = new String(info, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            LocalLog.e(TAG, "unsupported charset, Exception = ");
        }
        // A nonzero ret or a failed decode yields ""; otherwise a one-character string, e.g. "Y"
        // after setUploadElectronicFlag succeeded.
        if((ret != 0) || (resultMsg == null)){
            LocalLog.e(TAG, "read oemInfo error, result = " + ret);
            return "";
        }
        LocalLog.d(TAG, "oemInfo read = " + resultMsg);
        return resultMsg;
    }

    public static native int oeminfo_write(int index, int length, byte[] data);

    public static native int oeminfo_read(int index, int length, byte[] data);

    public static native int lowChargingCurrent();

    public static native int normalChargingCurrent();

    /**
     * The native return value is ignored here and in recoverChargingCurrent.
     */
    public static void setLowChargingCurrent() {
        lowChargingCurrent();
    }

    public static void recoverChargingCurrent() {
        normalChargingCurrent();
    }
}
