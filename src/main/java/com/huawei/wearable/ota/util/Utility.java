/*
 * Static helpers for the update client. They read device identity from build fields and system
 * properties, check network and download preferences, schedule exact wake-up alarms and build the
 * PendingIntents that start the check and download services. They also pick server endpoints by
 * build type, format sizes and times, and gate work on battery and temperature. Nearly every
 * method reaches the system through the application singleton, so the application instance must
 * exist before they are called. Shared state lives in the static fields of the nested Battery
 * class and in one preferences file whose name comes from a string resource.
 */
package com.huawei.wearable.ota.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.huawei.android.os.BuildEx;
import com.huawei.wearable.ota.R;
import com.huawei.wearable.ota.WearableOtaApplication;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.service.CheckNewVersionService;
import com.huawei.wearable.ota.service.DownloadService;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description Share the common methods
 */
public class Utility {

    /**
     * formatFileSize moves to the next unit once a value passes this threshold, not 1024, so 950
     * bytes is shown as 0.93 of the kilobyte unit.
     */
    private static final int FILE_SIZE_CRITICAL_VALUE = 900;

    private static final int FILE_SIZE_KILO_SYSTEM = 1024;

    /**
     * Adding 0x100 to a masked byte always gives three hex digits, so dropping the first digit
     * keeps a leading zero: 0x0A becomes 0x10A, then "10a", then "0a".
     */
    private static final int HEX_THREE_BITS_MASK = 0x0100;

    /**
     * Masking to the low eight bits turns a negative Java byte into 0..255 before it is formatted.
     */
    private static final int HEX_TWO_BITS_MASK = 0xFF;

    private static final int ONE_BYTE = 1;

    private static String TAG = Utility.class.getSimpleName();

    /**
     * description Get the display build id of the current version
     */
    public static String getCurrentBuildId() {
        return Build.DISPLAY;
    }

    /**
     * description Get Device name
     */
    public static String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * description Get Operation System information
     */
    public static String getOs() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * description Get the build fingerprint
     */
    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    /**
     * description Registered RTC_WAKEUP Alarm
     */
    public static synchronized void registeredAlarm(long triggerTime, PendingIntent operation) {
        // Cancelling first and then setting inside one class-level lock keeps a concurrent
        // register or unregister from interleaving, and leaves at most one pending alarm for an
        // equal PendingIntent.
        unRegisteredAlarm(operation);
        setRTCorWakeupAlarm(triggerTime, operation);
    }

    /**
     * description unRegistered Alarm
     */
    public static synchronized void unRegisteredAlarm(PendingIntent operation) {
        AlarmManager am = (AlarmManager) WearableOtaApplication.getInstance().getSystemService(
                Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(operation);
        } else {
            LocalLog.e(TAG, "ALARM_SERVICE null");
        }
    }

    /**
     * description Register the alarm clock which will wake up the device
     */
    @SuppressLint("NewApi")
    private static void setRTCorWakeupAlarm(long triggerTime, PendingIntent operation) {
        AlarmManager am = (AlarmManager) WearableOtaApplication.getInstance().getSystemService(
                Context.ALARM_SERVICE);
        if (am != null) {
            // RTC_WAKEUP takes triggerTime as wall-clock milliseconds since the epoch and wakes
            // the device when it fires, and setExact asks that delivery not be batched or
            // deferred.
            am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, operation);
        } else {
            LocalLog.e(TAG, "ALARM_SERVICE null");
        }
    }

    /**
     * description Check whether it is HTTPS protocol
     */
    public static boolean isHttpsURL(String url) {
        return (url != null && url.startsWith("https"));
    }

    /**
     * description To close the data flow
     */
    public static void closeStreamS(Closeable stream, String methodLocation) {
        // A null stream is ignored, and a close failure is logged with the caller's location and
        // swallowed, which lets this run in finally blocks without masking an earlier exception.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                LocalLog.e(TAG, methodLocation + ", closeStreamS ->IOException is ");
            }
        }
    }

    /**
     * description Remove the component package urls from the given response
     */
    public static String hidePackageUri(String readStreamS) {
        // Each component url is removed wherever its text appears in the raw string, not only in
        // its own field. If parsing fails partway, the replacements already made are kept in the
        // returned text.
        String retStr = readStreamS;
        try {
            JSONObject jo = new JSONObject(readStreamS);
            if (jo.has("components")) {
                JSONArray joArray = jo.getJSONArray("components");
                int len = joArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject tmp = joArray.getJSONObject(i);
                    if (tmp.has("url")) {
                        String url = tmp.getString("url");
                        retStr = retStr.replace(url, "");
                    }
                }
            }
        } catch (JSONException e) {
            LocalLog.e(TAG, "hidePackageUri JSONException is ");
        }
        return retStr;
    }

    /**
     * description Save the information returned by the server to a private file
     */
    public static void saveXML(byte[] buffer, String fileName) throws IOException {
        FileOutputStream writer = null;
        try {
            // MODE_PRIVATE overwrites any existing file of that name. A FileNotFoundException is
            // only logged, but an IOException from write or flush reaches the caller after the
            // stream is closed.
            writer = WearableOtaApplication.getInstance().openFileOutput(fileName,
                    Context.MODE_PRIVATE);
            writer.write(buffer);
            writer.flush();
        } catch (FileNotFoundException e) {
            LocalLog.e(TAG, "saveFileListXML , FileNotFoundException.");
        } finally {
            Utility.closeStreamS(writer, "saveFileListXML ");
        }
    }

    /**
     * description Determine the network status
     */
    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(WearableOtaApplication.getInstance());
    }

    /**
     * description Whether the network is accessible
     */
    public static boolean isSpecifiedNetworkAvailable() {
        // When mobile auto download is enabled, any connected network is enough. Otherwise the
        // active network must be Wi-Fi.
        if (DataBase.isMobileAutoDownload()) {
            return isNetworkAvailable();
        }
        return isWifiConnected();
    }

    public static int getSpecifiedDownloadNetworkType() {
        // The result is -1 whenever Wi-Fi auto download is off, whatever the mobile setting is.
        if (DataBase.isMobileAutoDownload() && DataBase.isWifiAutoDownload()) {
            return Constant.SPECIFIED_DOWNLOAD_NETWORK_ALL;
        } else if (DataBase.isWifiAutoDownload()) {
            return Constant.SPECIFIED_DOWNLOAD_NETWORK_WIFI;
        } else {
            return -1;
        }
    }

    /**
     * description Determine the network status
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            LocalLog.d(TAG, "couldn't get connectivity manager");
        } else {
            // Every known network is scanned for a CONNECTED state, not just the active one, so a
            // connected secondary network also gives true.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String getNetworkType() {
        NetworkInfo info = getNetworkInfo(WearableOtaApplication.getInstance());
        // An empty string means there is no active network. Any active type other than mobile,
        // such as Wi-Fi or Ethernet, is reported as "wlan".
        if (info == null) {
            return "";
        }

        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        } else {
            return "wlan";
        }
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (cm != null) {
            // The result can be null when no network is active. Callers here treat null as not
            // connected.
            info = cm.getActiveNetworkInfo();
        }

        return info;
    }

    /**
     * description Whether the Wifi network connection itself
     */
    public static boolean isWifiConnected() {
        return isWifiConnected(WearableOtaApplication.getInstance());
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * description Whether to connect to mobile network
     */
    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * description Get file size
     */
    public static long getFileSize(String filePath) {
        // A null path and a missing file both give 0, so callers cannot tell them apart from an
        // empty file.
        if (filePath == null) {
            return 0;
        }
        File f = new File(filePath);
        if (f.exists()) {
            return f.length();
        } else {
            return 0;
        }
    }

    public static String getPackagePath() {
        return Constant.PACKAGE_PATH;
    }

    public static String timeStamp2Date(long seconds) {
        // Date treats the argument as milliseconds since the epoch, and the text uses the device's
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(seconds));
    }

    /**
     * Trigger time of the next automatic update, with a random offset of up to four hours
     */
    public static long getAutoUpdateTriggerTime() {
        // The fields are read in the default time zone. At 22:30:15 the base is 2 hours minus 30
        // minutes minus 15 seconds from now, which is 1 h 29 min 45 s. The current second's
        // milliseconds are not subtracted, so the base can land up to a second after midnight.
        Calendar c = Calendar.getInstance();
        // The base is the next midnight. The random part adds from 0 up to just under four hours
        // (14400000 ms) on top of it.
        long nextTime = (24 - c.get(Calendar.HOUR_OF_DAY)) * Constant.HOUR
                - c.get(Calendar.MINUTE) * Constant.MIN
                - c.get(Calendar.SECOND) * Constant.SECOND
                + new SecureRandom().nextInt(14400000) + System.currentTimeMillis();
        LocalLog.i(TAG, "triggerTime：" + nextTime + ",schedule next auto update trigger time to "
                + (nextTime == 0 ? "now" : Utility.timeStamp2Date(nextTime)));

        return nextTime;
    }

    /**
     * Discrete check time
     */
    public static long makeDiscretizationCheckTime() {
        // A random delay from zero up to just under Constant.HALFHOUR is added to the current
        // time, so devices do not all check at the same moment.
        long nextTime = new SecureRandom().nextInt(Constant.HALFHOUR)
                + System.currentTimeMillis();
        LocalLog.i(TAG, "triggerTime：" + nextTime + ",make discretization check trigger time is"
                + Utility.timeStamp2Date(nextTime));

        return nextTime;
    }

    /**
     * Whether root
     */
    public static boolean isRooted() {
        // The result is true for every build type other than "user", such as "userdebug" or "eng".
        return !("user".equals(Build.TYPE));
    }

    public static long getDataDirectoryAvailableSize() {
        String path = Environment.getDataDirectory().getPath();
        StatFs statFs = new StatFs(path);
        // This gives bytes available to this app on the data partition, which can be less than the
        // partition's total free space.
        return statFs.getAvailableBytes();
    }

    public static boolean isWifiOpened() {
        return isWifiOpened(WearableOtaApplication.getInstance());
    }

    public static boolean isWifiOpened(Context context) {
        boolean result = false;
        // WIFI_SERVICE is fetched from the application context, since getting it from an activity
        // context can leak that activity. The result reports whether the radio is enabled, not
        // whether it is connected.
        Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            result = wifiManager.isWifiEnabled();
        }
        return result;
    }

    public static String formatFileSize(Context context, long size) {
        // With no context no resources are available, so an empty string is returned.
        if (context == null) {
            return "";
        }
        float result = size;
        int suffix = R.plurals.IDS_hwh_size_byteShort;
        // For example, 1,500,000 bytes passes the threshold once to give 1464.84 kilobytes, then
        // again to give 1.43 megabytes. The number is printed as "1.43", and the plural quantity
        // is 1.
        if (result > FILE_SIZE_CRITICAL_VALUE) {
            suffix = R.plurals.IDS_device_upgrade_file_size_kb;
            result = result / FILE_SIZE_KILO_SYSTEM;
        }
        if (result > FILE_SIZE_CRITICAL_VALUE) {
            suffix = R.plurals.IDS_device_upgrade_file_size_mb;
            result = result / FILE_SIZE_KILO_SYSTEM;
        }
        if (result > FILE_SIZE_CRITICAL_VALUE) {
            suffix = R.plurals.IDS_hwh_size_gigabyteShort;
            result = result / FILE_SIZE_KILO_SYSTEM;
        }
        if (result > FILE_SIZE_CRITICAL_VALUE) {
            suffix = R.plurals.IDS_hwh_size_terabyteShort_unit;
            result = result / FILE_SIZE_KILO_SYSTEM;
        }
        if (result > FILE_SIZE_CRITICAL_VALUE) {
            suffix = R.plurals.IDS_hwh_size_petabyteShort_unit;
            result = result / FILE_SIZE_KILO_SYSTEM;
        }

        String resultStr;
        // Values below 100 get two decimals and larger ones none. String.format uses the default
        // locale, so the decimal separator follows the device language.
        if (result < 1) {
            resultStr = String.format("%.2f", result);
        } else if (result < 10) {
            resultStr = String.format("%.2f", result);
        } else if (result < 100) {
            resultStr = String.format("%.2f", result);
        } else {
            resultStr = String.format("%.0f", result);
        }
        try {
            // The plural form is chosen from the rounded value, so 0.95 uses quantity 1. The
            // number itself is rounded, as its text follows the locale ("0,95" in German). A
            // missing resource gives "".
            resultStr = context.getResources().getQuantityString(suffix,
                    Math.round(result),
                    resultStr);
            return resultStr;
        } catch (Resources.NotFoundException | NumberFormatException e) {
            LocalLog.i(TAG, "exception:");
            return "";
        }
    }

    public static boolean isReleaseBuild() {
        return "user".equals(Build.TYPE);
    }

    public static String getCheckUrl() {
        // The release endpoint is used only for "user" builds, and every other build type goes to
        // the test endpoint. getCheckExUrl and getReportUrl follow the same rule.
        return isReleaseBuild()
                ? "https://query.update.example/ring/v2/Check.action?latest=true&ruleAttr=true&defenceHijack=true&verType=true&autoInstall=y"
                : "https://query.update-test.example/watch/v2/Check.action?latest=true&ruleAttr=true&defenceHijack=true&verType=true&autoInstall=y";
    }

    public static String getCheckExUrl() {
        return isReleaseBuild()
                ? "https://query.update.example/ring/v2/CheckEx.action?latest=true&ruleAttr=true&defenceHijack=true&verType=true&autoInstall=y"
                : "https://query.update-test.example/watch/v2/CheckEx.action?latest=true&ruleAttr=true&defenceHijack=true&verType=true&autoInstall=y";
    }

    public static String getReportUrl() {
        return isReleaseBuild() ? "https://query.update.example/ring/v2/UpdateReport.action"
                : "https://query.update-test.example/watch/v2/UpdateReport.action";
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        // Nothing is logged when the file is already absent. A failed delete is only logged and
        // not reported to the caller.
        if (file.exists()) {
            boolean result = file.delete();
            LocalLog.i(TAG, "delete file " + (result ? "success" : "fail"));
        }
    }

    public static PendingIntent getCheckNewVersionSender() {
        Intent intent = new Intent(WearableOtaApplication.getInstance(), CheckNewVersionService.class);
        intent.setAction(Constant.ACTION_START_CHECK_NEW_VERSION);
        intent.putExtra("from", "alarm");
        // Request code 0 with flags 0 returns any existing matching PendingIntent unchanged.
        // Extras are not part of the match, but the action is. That makes this sender and the two
        // DownloadService senders separate alarms that unRegisteredAlarm can cancel one at a time.
        return PendingIntent.getService(WearableOtaApplication.getInstance(), 0, intent, 0);
    }

    public static PendingIntent getDownloadServiceSender() {
        Intent intent = new Intent(WearableOtaApplication.getInstance(), DownloadService.class);
        intent.setAction(Constant.ACTION_START_DOWNLOAD);
        intent.putExtra("from", "alarm");
        return PendingIntent.getService(WearableOtaApplication.getInstance(), 0, intent, 0);
    }

    public static PendingIntent getAutoUpdateSender() {
        // This targets the same service as getDownloadServiceSender but with a different action,
        // so scheduling one does not replace the other.
        Intent intent = new Intent(WearableOtaApplication.getInstance(), DownloadService.class);
        intent.setAction(Constant.ACTION_AUTO_UPDATE);
        intent.putExtra("from", "alarm");
        return PendingIntent.getService(WearableOtaApplication.getInstance(), 0, intent, 0);
    }

    public static String getServerVersionId() {
        return DataBase.readFirmwareServerVersionID();
    }

    public static int getSelfVersionCode() {
        Context context = WearableOtaApplication.getInstance();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, 0 is returned, and getSelfVersionName returns an empty
            // string.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LocalLog.e(TAG, "get self version code exception e:");
            return 0;
        }
    }

    public static String getSelfVersionName() {
        Context context = WearableOtaApplication.getInstance();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LocalLog.e(TAG, "get self version code exception e:");
            return "";
        }
    }

    public static String getCversion() {
        // An unset or empty property falls back to the constant default. A reflection failure in
        // getSysProp makes this return null instead.
        return getSysProp("ro.product.CustCVersion", Constant.defCVersion);
    }

    public static String getDVersion() {
        return getSysProp("ro.product.CustDVersion", Constant.defDVersion);
    }

    public static String getSysProp(String property, String defaultVal) {
        String value = null;
        try {
            // android.os.SystemProperties is a hidden platform class, so it is reached by
            // reflection. Any failure along the way returns null and not defaultVal.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            value = (String) (get.invoke(null, property));
        } catch (Exception e) {
            LocalLog.e(TAG, "getSysProp err e:");
            return null;
        }

        // SystemProperties.get returns "" for a property that is not set, so defaultVal applies
        // to an empty value too.
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        return defaultVal;
    }

    @SuppressLint("NewApi")
    public static String getSerial() {
        String serial = "";
        try {
            // Build.getSerial throws SecurityException without the phone-state permission. In that
            // case serial stays empty and the system property fallback below is used.
            serial = Build.getSerial();
        } catch (SecurityException se) {
            LocalLog.e(TAG, "get serial, no permission");
        }
        if (TextUtils.isEmpty(serial) || TextUtils.equals("unknown", serial)) {
            serial = getSysProp("ro.default.serialno", "");
        }

        return serial;
    }

    public static String getUDID() {
        String udid;
        try {
            // NoSuchMethodError is caught for frameworks whose BuildEx lacks getUDID, and the
            // result is then an empty string.
            udid = BuildEx.getUDID();
        } catch (NoSuchMethodError e) {
            udid = "";
            LocalLog.e(TAG, "getUDID NoSuchMethodError");
        }

        return udid;
    }

    public static String getPlmn() {
        return "";
    }

    public static String getVendorInfo() {
        return "";
    }

    public static String getSailInfo() {
        return "";
    }

    public static String getUserAgent() {
        return WearableOtaApplication.getInstance().getResources().getString(R.string.user_agent);
    }

    public static int getControlFlag() {
        return 0;
    }

    public static String getExtraInfo() {
        return "";
    }

    public static boolean isStringValid(String string) {
        return string == null || string.trim().length() == 0;
    }

    /**
     * @return The name of the shared preference file
     */
    public static String getPackageName() {
        Context context = WearableOtaApplication.getInstance();
        Resources resource = context.getResources();
        // This is a string resource used as the preferences file name, not the app's package name.
        // getLocationInfo and writeUploadLocationInfo share the file through it.
        String sharedPreferencePackage = resource.getString(R.string.version_filter_ex_package_name);
        return sharedPreferencePackage;
    }

    public static String getLocationInfo() {
        Context context = WearableOtaApplication.getInstance();

        SharedPreferences preference = context.getSharedPreferences(getPackageName(),
                Context.MODE_PRIVATE);
        // Upload is allowed by default until writeUploadLocationInfo stores false. The global
        // setting may itself be null when it has never been written.
        boolean bUpLoad = preference.getBoolean("upload_location_info", true);

        //get location info
        String locationInfo = Settings.Global.getString(context.getContentResolver(),
                "locationInfo");
        if (!bUpLoad) {
            return null;
        }
        return locationInfo;
    }

    public static void writeUploadLocationInfo(boolean b) {
        LocalLog.i(TAG, "writeUploadLocationInfo : " + b);
        SharedPreferences.Editor editor = WearableOtaApplication.getInstance()
                .getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("upload_location_info", b);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getLocationInfo already sees the new value.
        editor.apply();
    }

    public static String byteArrayToHexString(byte[] bytes) {
        if (null == bytes) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Bytes are emitted from last to first, so {0x01, 0xAB} becomes "AB01", and an empty array
        // gives "".
        for (int i = bytes.length - 1; i >= 0; i--) {
            sb.append(Integer.toHexString((bytes[i] & HEX_TWO_BITS_MASK) + HEX_THREE_BITS_MASK)
                    .substring(1)
                    .toUpperCase(Locale.ENGLISH));
        }
        return sb.toString();
    }

    public static String getVersionName() {
        String versionName = "";
        Context context = WearableOtaApplication.getInstance();

        // Obtaining the PackageManager Handle
        PackageManager pm = context.getPackageManager();

        // Obtain the PackageInfo handle based on the package name of the application
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the empty version name
        }
        return versionName;
    }

    public static int getNetworkTypeInt() {
        NetworkInfo info = getNetworkInfo(WearableOtaApplication.getInstance());
        // The mapping matches getNetworkType: 0 means no active network, 1 means mobile, and 2
        // means any other type.
        if (info == null) {
            return 0;
        }

        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * The cached fields are static and so shared process-wide. They only change through update and
     * setStatus, while the three checks below query the system directly and ignore the cache.
     */
    public static class Battery {

        private static int level;

        private static int plug;

        private static int status;

        /**
         * Update
         */
        public static void update(int plug, int status, int level) {
            Battery.plug = plug;
            Battery.level = level;
            Battery.status = status;
        }

        public static int getLevel() {
            return level;
        }

        public static int getStatus() {
            return status;
        }

        /**
         * Setting State
         */
        public static void setStatus(int newStatus) {
            Battery.status = newStatus;
        }

        /**
         * Whether the battery level is at least 50%, as required for installation
         */
        public static boolean isBatterySufficientInstall() {
            BatteryManager manager = (BatteryManager) WearableOtaApplication.getInstance()
                    .getSystemService(Context.BATTERY_SERVICE);
            // The capacity is a live percentage from 0 to 100 read from the system, not the cached
            // level.
            int soc = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return soc >= Constant.INSTALL_MIN_BATTERY_THRESHOLD;
        }

        /**
         * Is it connected to a USB cable?
         */
        public static boolean isUsbPlug() {
            // Registering a null receiver just returns the sticky battery broadcast. Any nonzero
            // plug value, whether AC, USB or wireless, gives true, and so does the -1 used when
            // the extra is missing.
            Intent batteryStatus = WearableOtaApplication.getInstance().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            return plugStatus != 0;
        }

        /**
         * Whether the battery power is charging
         */
        public static boolean isCharging() {
            BatteryManager manager = (BatteryManager) WearableOtaApplication.getInstance()
                    .getSystemService(Context.BATTERY_SERVICE);
            int batteryCapacity = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            Intent batteryStatus = WearableOtaApplication.getInstance().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // A full battery counts as charging even when no power source is plugged in.
            return batteryCapacity == 100 || status != 0;
        }
    }

    private static int readBackShellTemp() {
        BufferedReader br = null;
        // The line starts as "0", so a failed read parses to 0. An empty file makes readLine
        // return null, parseInt throws, and the result is also 0.
        String sCurrentLine = "0";
        try {
            br = new BufferedReader(new FileReader(Constant.BACK_SHELL_TEMP_PATH));
            sCurrentLine = br.readLine();
        } catch (IOException e) {
            LocalLog.e(TAG, "readBackShellTemp IOException.");
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LocalLog.e(TAG, "close BufferedReader IOException.");
                }
            }
        }
        int temp = 0;
        try {
            temp = Integer.parseInt(sCurrentLine);
        } catch (NumberFormatException e) {
            LocalLog.e(TAG, "parseInt NumberFormatException.");
        }
        return temp;
    }

    public static boolean isHighTemp() {
        int temp = readBackShellTemp();
        // The comparison is strict, so a reading equal to Constant.HIGH_TEMP is not treated as
        // high, and an unreadable file never is.
        return temp > Constant.HIGH_TEMP;
    }
}
