/*
 * Reports failures of the upgrade flow as monitoring events through IMonitorEx, with one public
 * static method per event id. Each method opens an event stream for its id, sets one parameter per
 * argument under the key names held in the constants, then sends the event and closes the stream.
 * The four HwOUC events also attach the string from Utility.getVersionName() under the key
 * apkVersion. The three local package events carry only their error type and error code, plus the
 * version id for downloads. No state is kept between calls, so the methods can be called in any
 * order.
 */
package com.huawei.wearable.ota.util;

import com.huawei.android.util.IMonitorEx;

/**
 * 上报升级相关关键行为数据打点
 */
public class HiViewUtil {
    /**
     * Key names for event 907117004. The numeric prefix of each constant group matches the event
     * id it is written into, and the same key string may appear under several groups.
     */
    private static final String E907117004_ERROR_TYPE = "errorType";
    private static final String E907117004_URL = "url";
    private static final String E907117004_NETWORK_TYPE = "networkType";
    private static final String E907117004_STATUS_CODE = "statusCode";
    private static final String E907117004_SERVER_IP = "serverIp";
    private static final String E907117004_RESULT = "result";
    private static final String E907117004_APK_VERSION = "apkVersion";
    /**
     * Key names for event 907117005, the download failure, which is the only event that carries an
     * md5 key.
     */
    private static final String E907117005_VERSION_ID = "versionId";
    private static final String E907117005_ERROR_TYPE = "errorType";
    private static final String E907117005_URL = "url";
    private static final String E907117005_NETWORK_TYPE = "networkType";
    private static final String E907117005_ERROR_CODE = "errorCode";
    private static final String E907117005_MD5 = "md5";
    private static final String E907117005_SERVER_IP = "serverIp";
    private static final String E907117005_APK_VERSION = "apkVersion";
    private static final String E907117006_VERSION_ID = "versionId";
    private static final String E907117006_ERROR_TYPE = "errorType";
    private static final String E907117006_URL = "url";
    private static final String E907117006_NETWORK_TYPE = "networkType";
    /**
     * Although it is named ERROR_CODE, this constant holds the key statusCode, so the statusCode
     * argument of the authentication report is written under statusCode.
     */
    private static final String E907117006_ERROR_CODE = "statusCode";
    private static final String E907117006_SERVER_IP = "serverIp";
    private static final String E907117006_RESULT = "result";
    private static final String E907117006_APK_VERSION = "apkVersion";
    /**
     * Key names for event 907117007. The keys versionList, upgradeType, upgradeResult and
     * hwoucUpgradeCode appear only in this event.
     */
    private static final String E907117007_ERROR_TYPE = "errorType";
    private static final String E907117007_APK_VERSION = "apkVersion";
    private static final String E907117007_VERSION_LIST = "versionList";
    private static final String E907117007_UPGRADE_TYPE = "upgradeType";
    private static final String E907117007_UPGRADE_RESULT = "upgradeResult";
    private static final String E907117007_HWOUC_UPGRADE_CODE = "hwoucUpgradeCode";
    /**
     * Keys for events 907117008 to 907117010 are capitalized differently from the keys above
     * (ErrorType, Errcode, VersionID), so each key must be matched exactly per event rather than
     * shared.
     */
    private static final String E907117008_ERROR_TYPE = "ErrorType";
    private static final String E907117008_ERROR_CODE = "Errcode";
    private static final String E907117009_VERSION_ID = "VersionID";
    private static final String E907117009_ERROR_TYPE = "ErrorType";
    private static final String E907117009_ERROR_CODE = "Errcode";
    private static final String E907117010_ERROR_TYPE = "ErrorType";
    private static final String E907117010_ERROR_CODE = "Errcode";
    private static final String TAG = "HiViewUtil";
    /**
     * HwOUC SDK 搜索新版本信息失败
     */
    private static final int HWOUC_SEARCH_FAILURE_EVENT_ID = 907117004;
    /**
     * HwOUC SDK 从指定 Server 下载部件失败
     */
    private static final int HWOUC_DOWNLOAD_FAILURE_EVENT_ID = 907117005;
    /**
     * HwOUC SDK 鉴权失败
     */
    private static final int HWOUC_AUTHENTICATION_FAILURE_EVENT_ID = 907117006;
    /**
     * HwOUC SDK 部件安装过程错误
     */
    private static final int HWOUC_INSTALL_FAILURE_EVENT_ID = 907117007;
    /**
     * 本地部件查找升级包错误
     */
    private static final int CHECK_NEW_UPDATE_PKG_FAILED_EVENT_ID = 907117008;
    /**
     * 下载升级包错误
     */
    private static final int DOWNLOAD_UPDATE_PKG_FAILED_EVENT_ID = 907117009;
    /**
     * 安装升级包错误
     */
    private static final int INSTALL_UPDATE_PKG_FAILED_EVENT_ID = 907117010;

    /**
     * @param errorType   错误类型
     * @param url         URL
     * @param networkType 网络类型
     * @param statusCode  详细错误码
     * @param serverIp    服务器 IP
     * @param result      具体错误描述信息
     */
    public static void reportHwOucSearchFailureEvent(int errorType, String url, int networkType, int statusCode,
        String serverIp, String result) {
        // Opens the stream for event 907117004. Every setParam call below passes the stream itself
        // as its first argument, and all values are set before sendEvent is called.
        IMonitorEx.EventStreamEx streamEx = IMonitorEx.openEventStream(HWOUC_SEARCH_FAILURE_EVENT_ID);
        streamEx.setParam(streamEx, E907117004_ERROR_TYPE, errorType);
        streamEx.setParam(streamEx, E907117004_URL, url);
        streamEx.setParam(streamEx, E907117004_NETWORK_TYPE, networkType);
        streamEx.setParam(streamEx, E907117004_STATUS_CODE, statusCode);
        streamEx.setParam(streamEx, E907117004_SERVER_IP, serverIp);
        streamEx.setParam(streamEx, E907117004_RESULT, result);
        // The apkVersion value is not an argument; it is fetched from Utility.getVersionName() on
        // each call.
        streamEx.setParam(streamEx, E907117004_APK_VERSION, Utility.getVersionName());
        // Sending comes before closing. The stream is closed once the event has been sent and is
        // never reused, because each call opens its own.
        IMonitorEx.sendEvent(streamEx);
        IMonitorEx.closeEventStream(streamEx);
    }

    /**
     * @param errorType   错误类型
     * @param versionId   待升级的版本
     * @param networkType 网络类型
     * @param serverIp    服务器 IP
     * @param errorCode   详细错误码
     * @param md5         对比 MD5 值
     * @param url         升级包文件 url
     */
    public static void reportHwOucDownloadFailureEvent(int errorType, String versionId, int networkType, String serverIp,
        int errorCode, String md5, String url) {
        // This follows the same open, set, send and close sequence as the search report, for event
        // 907117005, with versionId, errorCode and md5 in place of statusCode and result.
        IMonitorEx.EventStreamEx streamEx = IMonitorEx.openEventStream(HWOUC_DOWNLOAD_FAILURE_EVENT_ID);
        streamEx.setParam(streamEx, E907117005_ERROR_TYPE, errorType);
        streamEx.setParam(streamEx, E907117005_VERSION_ID, versionId);
        streamEx.setParam(streamEx, E907117005_NETWORK_TYPE, networkType);
        streamEx.setParam(streamEx, E907117005_SERVER_IP, serverIp);
        streamEx.setParam(streamEx, E907117005_ERROR_CODE, errorCode);
        // md5 is passed through as given; no hash is computed here.
        streamEx.setParam(streamEx, E907117005_MD5, md5);
        streamEx.setParam(streamEx, E907117005_URL, url);
        streamEx.setParam(streamEx, E907117005_APK_VERSION, Utility.getVersionName());
        IMonitorEx.sendEvent(streamEx);
        IMonitorEx.closeEventStream(streamEx);
    }

    /**
     * @param errorType   错误类型
     * @param versionId   待升级的版本
     * @param url         URL
     * @param networkType 网络类型
     * @param serverIp    服务器 IP
     * @param result      具体错误描述信息
     * @param statusCode  详细错误码
     */
    public static void reportHwOucAuthenticationFailureEvent(int errorType, String versionId, String url,
        int networkType, String serverIp, String result, int statusCode) {
        // Event 907117006 combines the fields of the search report with the versionId of the
        // download report.
        IMonitorEx.EventStreamEx streamEx = IMonitorEx.openEventStream(HWOUC_AUTHENTICATION_FAILURE_EVENT_ID);
        streamEx.setParam(streamEx, E907117006_ERROR_TYPE, errorType);
        streamEx.setParam(streamEx, E907117006_VERSION_ID, versionId);
        streamEx.setParam(streamEx, E907117006_URL, url);
        streamEx.setParam(streamEx, E907117006_NETWORK_TYPE, networkType);
        streamEx.setParam(streamEx, E907117006_SERVER_IP, serverIp);
        streamEx.setParam(streamEx, E907117006_RESULT, result);
        streamEx.setParam(streamEx, E907117006_ERROR_CODE, statusCode);
        streamEx.setParam(streamEx, E907117006_APK_VERSION, Utility.getVersionName());
        IMonitorEx.sendEvent(streamEx);
        IMonitorEx.closeEventStream(streamEx);
    }

    /**
     * @param errorType         错误类型
     * @param versionList       待升级的版本列表
     * @param upgradeType       升级类型
     * @param upgradeResult     升级结果
     * @param hwoucUpgradeCode  Hwoucsdk 升级错误码
     */
    public static void reportHwOucInstallFailureEvent(int errorType, String versionList, int upgradeType,
        String upgradeResult, String hwoucUpgradeCode) {
        // Event 907117007 takes versionList as a single string and hwoucUpgradeCode as a string,
        // unlike the integer codes of the other events.
        IMonitorEx.EventStreamEx streamEx = IMonitorEx.openEventStream(HWOUC_INSTALL_FAILURE_EVENT_ID);
        streamEx.setParam(streamEx, E907117007_ERROR_TYPE, errorType);
        streamEx.setParam(streamEx, E907117007_VERSION_LIST, versionList);
        streamEx.setParam(streamEx, E907117007_UPGRADE_TYPE, upgradeType);
        streamEx.setParam(streamEx, E907117007_UPGRADE_RESULT, upgradeResult);
        streamEx.setParam(streamEx, E907117007_HWOUC_UPGRADE_CODE, hwoucUpgradeCode);
        streamEx.setParam(streamEx, E907117007_APK_VERSION, Utility.getVersionName());
        IMonitorEx.sendEvent(streamEx);
        IMonitorEx.closeEventStream(streamEx);
    }

    /**
     * 上报查找设备对应升级包错误信息
     * @param errorType 错误类型
     * @param errCode 错误代码
     */
    public static void reportCheckNewPkgEvent(int errorType, int errCode) {
        // The three local package reports, starting here, carry no apkVersion parameter. Event
        // 907117008 holds only the error type and the error code.
        IMonitorEx.EventStreamEx streamEx = IMonitorEx.openEventStream(CHECK_NEW_UPDATE_PKG_FAILED_EVENT_ID);
        streamEx.setParam(streamEx, E907117008_ERROR_TYPE, errorType);
        streamEx.setParam(streamEx, E907117008_ERROR_CODE, errCode);
        IMonitorEx.sendEvent(streamEx);
        IMonitorEx.closeEventStream(streamEx);
    }

    /**
     * 上报下载升级包错误信息
     * @param errorType 错误类型
     * @param errCode 详细错误码
     * @param versionId 待升级的版本
     */
    public static void reportDownloadPkgEvent(int errorType, int errCode, String versionId) {
        // Event 907117009 adds versionId after the error type and the error code.
        IMonitorEx.EventStreamEx streamEx = IMonitorEx.openEventStream(DOWNLOAD_UPDATE_PKG_FAILED_EVENT_ID);
        streamEx.setParam(streamEx, E907117009_ERROR_TYPE, errorType);
        streamEx.setParam(streamEx, E907117009_ERROR_CODE, errCode);
        streamEx.setParam(streamEx, E907117009_VERSION_ID, versionId);
        IMonitorEx.sendEvent(streamEx);
        IMonitorEx.closeEventStream(streamEx);
    }

    /**
     * 上报安装升级包错误信息
     * @param errorType 错误类型
     * @param errCode 错误代码
     */
    public static void reportInstallPkgEvent(int errorType, int errCode) {
        // Event 907117010 carries the same two keys as 907117008 under a different event id, so
        // only the id tells a check failure from an install failure.
        IMonitorEx.EventStreamEx streamEx = IMonitorEx.openEventStream(INSTALL_UPDATE_PKG_FAILED_EVENT_ID);
        streamEx.setParam(streamEx, E907117010_ERROR_TYPE, errorType);
        streamEx.setParam(streamEx, E907117010_ERROR_CODE, errCode);
        IMonitorEx.sendEvent(streamEx);
        IMonitorEx.closeEventStream(streamEx);
    }
}
