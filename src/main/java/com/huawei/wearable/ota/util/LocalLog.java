/*
 * Wraps android.util.Log so that every message goes out under the single tag WearOta, prefixed by
 * the caller's tag and "::". Whether a level is written is decided once, at class load, from
 * Build.TYPE and a system property. The per-call isLoggable check passes for every level used
 * here. The class also splits long messages into chunks and turns byte arrays into hex text.
 */
package com.huawei.wearable.ota.util;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

/**
 * Log记录的工具类.
 */
public class LocalLog{

    private static final int INVALID_INT_VALUE = -1;

    /**
     * True on any build type other than user, such as eng or userdebug; it selects LOG_LEVEL
     * below.
     */
    public static final boolean IS_SYS_DEBUG_ABLE = !"user".equals(Build.TYPE);

    public static final boolean LOG_OFF = false;

    public static final boolean LOG_VERBOSE = !Build.TYPE.equals("user");

    public static final boolean LOG_DEBUG = !Build.TYPE.equals("user");

    public static final boolean LOG_INFO = !Build.TYPE.equals("user");

    /**
     * The warning, error and fatal flags are true only for user and userdebug builds, while the
     * three lower flags are true for any build except user.
     */
    public static final boolean LOG_WARNING = Build.TYPE.equals("user") || Build.TYPE.equals("userdebug");

    public static final boolean LOG_ERROR = Build.TYPE.equals("user") || Build.TYPE.equals("userdebug");

    public static final boolean LOG_FATAL = Build.TYPE.equals("user") || Build.TYPE.equals("userdebug");

    private static final String APK_TAG = "WearOta";

    private static final String USER_VERSION_NAME = "user";

    private static final String DEBUG_VERSION_NAME = "userdebug";

    /**
     * 公测用户类型
     */
    private static final int BETA_USER = 3;

    /**
     * Reads ro.logsystem.usertype once. If the property is absent, the default -1 never equals 3,
     * so the device is not treated as a beta user. When this is true, every level is written
     * whatever the build flags say.
     */
    private static final boolean IS_BETA_USER = SystemProperties.getInt("ro.logsystem.usertype", INVALID_INT_VALUE) == BETA_USER;

    public static final int LOG_LEVEL = LocalLog.IS_SYS_DEBUG_ABLE ? Log.VERBOSE : Log.INFO;

    /**
     * 本对象日志等级是否可以被记录
     *
     * @param tag   LOG tag
     * @param level LOG level
     * @return 本对象日志等级是否可以被记录
     */
    private static boolean isLoggable(String tag, int level) {
        // The tag is ignored and every priority from Log.VERBOSE up passes, so which messages
        // appear is decided by the flags alone.
        return level >= Log.VERBOSE;
    }

    /**
     * 输出VERBOSE日志.
     * @param tag String
     * @param msg String
     */
    public static void v(String tag, String msg) {
        if ((LOG_VERBOSE || IS_BETA_USER) && isLoggable(APK_TAG, Log.VERBOSE)) {
            Log.v(APK_TAG, tag + "::" + msg);
        }
    }

    /**
     * 输出DEBUG日志.
     * @param tag String
     * @param msg String
     */
    public static void d(String tag, String msg) {
        if ((LOG_DEBUG || IS_BETA_USER) && isLoggable(APK_TAG, Log.DEBUG)) {
            Log.d(APK_TAG, tag + "::" + msg);
        }
    }

    /**
     * 输出INFO日志.
     * @param tag String
     * @param msg String
     */
    public static void i(String tag, String msg) {
        if ((LOG_INFO || IS_BETA_USER) && isLoggable(APK_TAG, Log.INFO)) {
            Log.i(APK_TAG, tag + "::" + msg);
        }
    }

    /**
     * 输出WARN日志.
     * @param tag String
     * @param msg String
     */
    public static void w(String tag, String msg) {
        if ((LOG_WARNING || IS_BETA_USER) && isLoggable(APK_TAG, Log.WARN)) {
            Log.w(APK_TAG, tag + "::" + msg);
        }
    }

    /**
     * 输出ERROR日志.
     * @param tag String
     * @param msg String
     */
    public static void e(String tag, String msg) {
        if ((LOG_ERROR || IS_BETA_USER) && isLoggable(APK_TAG, Log.ERROR)) {
            Log.e(APK_TAG, tag + "::" + msg);
        }
    }

    /**
     * 输出ERROR日志.
     * @param tag String
     * @param msg String
     */
    public static void f(String tag, String msg) {
        // f is gated by LOG_FATAL but writes at error priority through Log.e.
        if ((LOG_FATAL || IS_BETA_USER) && isLoggable(APK_TAG, Log.ERROR)) {
            Log.e(APK_TAG, tag + "::" + msg);
        }
    }

    /**
     * 将较大的日志包分段输出.
     *
     * @param tag String
     * @param msg String
     */
    public static void bigStr(String tag, String msg) {
        // A null msg throws at msg.length(), and an empty one still writes one empty chunk. For
        // 9000 characters the loop writes 0–4000 and 4000–8000, and the last call writes
        // 8000–9000; exactly 4000 characters give a single call.
        if ((LOG_DEBUG || IS_BETA_USER) && isLoggable(APK_TAG, Log.DEBUG)) {
            // output in chunks of 4000 characters, the last chunk holds the rest
            int length = msg.length();
            int start = 0;
            while (length > 4000) {
                int end = start + 4000;
                Log.d(APK_TAG, tag + "::" + msg.substring(start, end));
                length -= 4000;
                start = end;
            }
            Log.d(APK_TAG, tag + "::" + msg.substring(start, start + length));
        }

    }

    /**
     * 将字节数组转换为16进制字串.
     *
     * @param inBytes byte[]
     * @return 16进制字串
     */
    public static String toHexString(byte[] inBytes) {
        String ret = "";

        if (inBytes != null && inBytes.length > 0) {
            StringBuilder temp = new StringBuilder(inBytes.length);

            for (byte b : inBytes) {
                // %02X pads to two uppercase digits and treats a negative byte as unsigned, so -1
                // becomes FF and {1, -1} gives 01FF.
                temp.append(String.format("%02X", b));
            }

            ret = temp.toString();
        }

        return ret;
    }

    /**
     * 将字节数组转换为字串.
     *
     * @param inBytes byte[]
     * @return 字串
     */
    public static String toString(byte[] inBytes) {
        String ret = "";

        if (inBytes != null && inBytes.length > 0) {
            StringBuilder temp = new StringBuilder(inBytes.length);

            for (byte b : inBytes) {
                // Without padding, bytes below 16 give a single digit, so {0x01, 0x23} and {0x12,
                // 0x03} both give 123.
                temp.append(String.format("%X", b));
            }

            ret = temp.toString();
        }

        return ret;
    }


}
