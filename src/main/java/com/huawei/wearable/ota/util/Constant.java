/*
 * Shared constants for the OTA update flow: intent actions, package names, test and live server
 * endpoints, file paths, thresholds and millisecond time units. Two nested classes hold integer
 * status and result codes, and each has a toString that maps a code to a readable label for logs.
 * For any code it does not recognise, toString returns a message with the raw number.
 */
package com.huawei.wearable.ota.util;

public class Constant {
    // broadcast actions
    public static final String ACTION_START_UPDATE_BY_CLOUD = "com.huawei.wearable.ota.ACTION_START_UPDATE_BY_CLOUD";

    public static final String ACTION_AUTO_UPDATE = "com.huawei.wearable.ota.ACTION_AUTO_UPDATE";

    public static final String ACTION_START_CHECK_NEW_VERSION = "com.huawei.wearable.ota.ACTION_START_CHECK";

    public static final String ACTION_OTA_TEST = "com.huawei.wearable.ota.ACTION_OTA_TEST";

    public static final String ACTION_START_DOWNLOAD = "com.huawei.wearable.ota.ACTION_START_DOWNLOAD";

    public static final String ACTION_PAUSE_DOWNLOAD = "com.huawei.wearable.ota.ACTION_PAUSE_DOWNLOAD";

    public static final String ACTION_START_INSTALL = "com.huawei.wearable.ota.ACTION_START_INSTALL";

    // package names
    public static final String APP_PACKAGE_NAME = "com.huawei.wearable.ota";

    public static final String APP_ALIPAY_PACKAGE_NAME = "com.eg.android.AlipayGphone.x";

    public static final String ALI_PAY_PWORD_PAC_NAME = "com.huawei.kidwatch.hwalipay";

    // url
    public static final String TestCheckExUrl = "https://query.test-ota.example/watch/v2/CheckEx.action"
            + "?latest=true&ruleAttr=true&defenceHijack=true&verType=true&autoInstall=y";

    public static final String TestCheckUrl = "https://query.test-ota.example/watch/v2/Check.action"
            + "?latest=true&ruleAttr=true&defenceHijack=true&verType=true&autoInstall=y";

    public static final String TestReportUrl = "https://query.test-ota.example/watch/v2/UpdateReport.action";

    public static final String LiveCheckExUrl = "https://query.live-ota.example/ring/v2/CheckEx.action"
            + "?latest=true&ruleAttr=true&defenceHijack=true&verType=true&autoInstall=y";

    public static final String LiveCheckUrl = "https://query.live-ota.example/ring/v2/Check.action"
            + "?latest=true&ruleAttr=true&defenceHijack=true&verType=true&autoInstall=y";

    /**
     * Same endpoint as LiveCheckUrl but without the query parameters.
     */
    public static final String LiveCheckAction = "https://query.live-ota.example/ring/v2/Check.action";

    public static final String LiveReportUrl = "https://query.live-ota.example/ring/v2/UpdateReport.action";

    // shell path
    public static final String BACK_SHELL_TEMP_PATH = "/sys/class/thermal/thermal_zone8/temp";

    public static final String defDVersion = "D00";

    public static final String defCVersion = "C00";

    // custom definitions
    public static final class UpdateState {
        public static final int READY = 0;

        public static final int NEW_VERSION_NOT_FOUND = 1;

        public static final int UPDATE_FAIL = 2;

        public static final int CHECKING = 3;

        public static final int CHECK_SUCCESS = 4;

        public static final int PULL_FILE_LIST_SUCCESS = 5;

        public static final int NEW_VERSION_AVAILABLE = 6;

        public static final int DOWNLOAD_PAUSE = 7;

        public static final int DOWNLOADING = 8;

        public static final int DOWNLOAD_SUCCESS = 9;

        public static final int PACKAGE_MD5_VERIFIED = 10;

        public static final int INSTALL_PAUSE = 11;

        public static final int INSTALLING = 12;

        /**
         * Each known state returns its constant's name; any other value, e.g. 13, returns "unknown
         * state:13".
         */
        public static String toString(int state) {
            String strState;

            switch (state) {
                case READY:
                    strState = "READY";
                    break;
                case NEW_VERSION_NOT_FOUND:
                    strState = "NEW_VERSION_NOT_FOUND";
                    break;
                case UPDATE_FAIL:
                    strState = "UPDATE_FAIL";
                    break;
                case CHECKING:
                    strState = "CHECKING";
                    break;
                case CHECK_SUCCESS:
                    strState = "CHECK_SUCCESS";
                    break;
                case PULL_FILE_LIST_SUCCESS:
                    strState = "PULL_FILE_LIST_SUCCESS";
                    break;
                case NEW_VERSION_AVAILABLE:
                    strState = "NEW_VERSION_AVAILABLE";
                    break;
                case DOWNLOAD_PAUSE:
                    strState = "DOWNLOAD_PAUSE";
                    break;
                case DOWNLOADING:
                    strState = "DOWNLOADING";
                    break;
                case DOWNLOAD_SUCCESS:
                    strState = "DOWNLOAD_SUCCESS";
                    break;
                case PACKAGE_MD5_VERIFIED:
                    strState = "PACKAGE_MD5_VERIFIED";
                    break;
                case INSTALL_PAUSE:
                    strState = "INSTALL_PAUSE";
                    break;
                case INSTALLING:
                    strState = "INSTALLING";
                    break;
                default:
                    strState = "unknown state:" + Integer.toString(state);
                    break;
            }

            return strState;
        }
    }

    /**
     * Result codes run from 1000 to 1020, so they cannot collide with the 0..12 UpdateState
     * values.
     */
    public static final class ERR {
        public static final int OK = 1000;

        public static final int OTA_SERVER_ERROR = 1001;

        public static final int PULL_FILE_LIST_FAILED = 1002;

        public static final int PULL_CHANGE_LOG_FAILED = 1003;

        public static final int NETWORK_UNAVAILABLE = 1004;

        public static final int WIFI_UNAVAILABLE = 1005;

        public static final int UNBINDED = 1006;

        public static final int INSUFFICIENT_STORAGE = 1007;

        public static final int PACKAGE_MD5_ERROR = 1008;

        public static final int UNAVAILABLE_URI = 1009;

        public static final int INSTALL_FAIL = 1010;

        public static final int USER_PAUSE_DOWNLOAD = 1011;

        public static final int DEVICE_SHUT_DOWN = 1012;

        public static final int INSUFFICIENT_BATTERY = 1013;

        public static final int INSTALL_SUCCESS = 1014;

        public static final int CALL_BUSY = 1015;

        public static final int UNKNOWN_ERROR = 1016;

        public static final int SYSTEM_ROOT = 1017;

        public static final int NO_WIFI_PROFILE = 1018;

        public static final int WIFI_CLOSED = 1019;

        public static final int TEMPERATURE_HIGH = 1020;

        /**
         * Most codes map to their constant's name; an unlisted code such as 999 gives "unExpect
         * err code:999".
         */
        public static String toString(int retCode) {
            String strRet;
            switch (retCode) {
                case OK:
                    strRet = "OK";
                    break;

                case OTA_SERVER_ERROR:
                    strRet = "OTA_SERVER_ERROR";
                    break;

                case PULL_FILE_LIST_FAILED:
                    strRet = "PULL_FILE_LIST_FAILED";
                    break;

                case PULL_CHANGE_LOG_FAILED:
                    strRet = "PULL_CHANGE_LOG_FAILED";
                    break;

                case NETWORK_UNAVAILABLE:
                    strRet = "NETWORK_UNAVAILABLE";
                    break;

                case WIFI_UNAVAILABLE:
                    strRet = "WIFI_UNAVAILABLE";
                    break;

                case UNBINDED:
                    strRet = "UNBINDED";
                    break;

                case INSUFFICIENT_STORAGE:
                    strRet = "INSUFFICIENT_STORAGE";
                    break;

                case PACKAGE_MD5_ERROR:
                    strRet = "PACKAGE_MD5_ERROR";
                    break;

                case UNAVAILABLE_URI:
                    strRet = "UNAVAILABLE_URI";
                    break;

                case INSTALL_FAIL:
                    strRet = "INSTALL_FAIL";
                    break;

                case USER_PAUSE_DOWNLOAD:
                    strRet = "USER_PAUSE_DOWNLOAD";
                    break;

                case DEVICE_SHUT_DOWN:
                    strRet = "DEVICE_SHUT_DOWN";
                    break;

                case INSUFFICIENT_BATTERY:
                    strRet = "INSUFFICIENT_BATTERY";
                    break;

                case INSTALL_SUCCESS:
                    strRet="INSTALL_SUCCESS";
                    break;

                case CALL_BUSY:
                    strRet = "CALL_BUSY";
                    break;

                case UNKNOWN_ERROR:
                    strRet = "UNKNOWN_ERROR";
                    break;

                // This label is "ROOTED", not the constant name SYSTEM_ROOT.
                case SYSTEM_ROOT:
                    strRet = "ROOTED";
                    break;

                case NO_WIFI_PROFILE:
                    strRet = "NO_WIFI_PROFILE";
                    break;

                case WIFI_CLOSED:
                    strRet = "WIFI_CLOSED";
                    break;

                case TEMPERATURE_HIGH:
                    strRet = "TEMPERATURE_HIGH";
                    break;

                default:
                    strRet = "unExpect err code:" + Integer.toString(retCode);
                    break;
            }

            return strRet;
        }
    }

    // download constant
    public static final String PACKAGE_PATH = "/data/update/update_sd_base.zip";

    public static final String UPDATE_COMMAND_LINE = "--update_package=/data/update/update_sd_base.zip";

    /**
     * 1024 bytes per buffer.
     */
    public static final int DOWNLOAD_BUFFER_SIZE = 1024;

    public static final int HIGH_TEMP = 37000;

    /**
     * 5 * 60 * 1000 = 300,000 ms, five minutes.
     */
    public static final int HIGH_TEMP_RETRY_TIME = 5 * 60 * 1000;

    /**
     * Relative path segment, with a trailing slash so a file name such as FILE_LIST can be
     * appended directly.
     */
    public static final String FULL_DOWNLOAD_PATH = "full/";

    public static final String FILE_LIST = "filelist.xml";

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; computed in int arithmetic, which fits below 2^31,
     * then widened to long.
     */
    public static final long PACKAGE_STORAGE_THRESHOLD = 100 * 1024 * 1024;

    /**
     * 30 * 1000 = 30,000 ms.
     */
    public static final long DOWNLOAD_WAIT_WIFI_TIME = 30 * 1000;

    public static final int INSTALL_MIN_BATTERY_THRESHOLD = 50;

    // specified download network
    public static final int SPECIFIED_DOWNLOAD_NETWORK_ALL = 1;

    public static final int SPECIFIED_DOWNLOAD_NETWORK_WIFI = 2;

    // time
    public static final int SECOND = 1000;

    public static final int MIN = SECOND * 60;

    public static final int HOUR = MIN * 60;

    public static final int HALFHOUR = MIN*30;

    /**
     * A plain 3, not scaled by SECOND like its neighbours.
     */
    public static final int DOWNLOAD_RETRY_MAX_TIME = 3;

    /**
     * 5 * 1000 = 5,000 ms.
     */
    public static final int HTTP_RETRY_INTERVAL = 5 * SECOND;

    public static final int DOWNLOAD_MIN_BATTERY_THRESHOLD = 15;

    /**
     * Set above DOWNLOAD_MIN_BATTERY_THRESHOLD (20 vs 15), which leaves a gap between the two
     * thresholds.
     */
    public static final int DOWNLOAD_RESUME_BATTERY_THRESHOLD = 20;

    /**
     * A string key, not a duration.
     */
    public static final String IS_NIGHT_PERIOD_MODE = "isNightPeriodMode";

    /**
     * 10 * 1000 = 10,000 ms.
     */
    public static final int NIGHT_PERIOD_REQUEST_TIMOUT = 10 * SECOND;

    public static final int NIGHT_DEFAULT = 0;
}
