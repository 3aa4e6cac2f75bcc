/*
 * Persists the OTA update client's settings, the firmware offer from the server, the update state
 * machine and the new-version notice data in four private SharedPreferences files, exposed through
 * static getters and setters. Server XML results flow in through saveNewFirmwareInfo,
 * addFileListInfo and addChangeLogInfo, and download, install and notification code reads them
 * back through the read and get methods. Every write uses commit(), so it reaches disk on the
 * calling thread before returning, and its boolean result is ignored. resetFwData and resetAllData
 * wipe different subsets, so values kept in userSettingsData outlive a firmware reset.
 */
package com.huawei.wearable.ota.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.huawei.wearable.ota.WearableOtaApplication;
import com.huawei.wearable.ota.protocol.XmlManager;
import com.huawei.wearable.ota.service.BdReport;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;

public class DataBase
{
    /**
     * System property read by isBetaBuild; the build counts as beta when its value contains "log".
     */
    private static final String PRODUCT_BASE_VERSION = "ro.comp.hl.product_base_version";
    private static final String TAG = "DataBase";

    private static final String WIFI_AUTODOWNLOAD = "wifi_auto_download";
    private static final String MOBILE_AUTODOWNLOAD = "mobile_auto_download";
    private static final String AUTO_INSTALL = "auto_install";
    private static final String BIND_DONE = "watch_binded";
    private static final String AUTO_UPDATE = "auto_update";
    private static final String PAUSE_DOWNLOADBYUSER = "pause_download_by_user";
    /**
     * Key used in both firmwareData and userSettingsData; the second copy is the backup that
     * readChangeLogBackup returns after resetFwData has cleared firmwareData.
     */
    private static final String FW_CN_LOG = "zh-cn_change_log";
    private static final String FW_EN_LOG = "en-us_change_log";
    private static final String FW_VERSION = "fw_version";
    private static final String FW_SEARCH_STATUS = "fw_search_status";
    private static final String FW_VERSIONTYPE = "fw_versiontype";
    private static final String FW_SEARCH_RESULT = "fw_search_result";
    private static final String REPORT_RESULT = "report_result";

    /**
     * Key used in both firmwareData and userSettingsData; saveNewFirmwareInfo writes the same
     * version id to both.
     */
    private static final String FW_VERSIONID = "fw_versionid";
    private static final String FW_NAME = "fw_name";

    private static final String FW_DESCRIPTION = "fw_description";
    private static final String FW_CREATETIME = "fw_createTime";
    private static final String FW_URL = "fw_url";
    private static final String FW_RESERVEURL = "fw_reserveurl";
    private static final String FW_STATUS = "fw_status";
    private static final String FW_AUTOPOLLINGCYCLE = "fw_autopollingcycle";
    private static final String FW_FORCEUPDATE = "fw_forceupdate";
    private static final String FW_RULEATTR = "fw_ruleattr";
    private static final String FW_AUTOINSTALL = "fw_autoinstall";
    private static final String FW_FORCEREMIND = "fw_foceremind";
    private static final String FW_AUTOINSTALLEXTRA = "fw_autoinstallextra";
    private static final String FW_COMPONETID = "fw_componetid";

    private static final String FW_SUBPATH = "package_sub_path";
    private static final String FW_MD5 = "package_md5";
    private static final String FW_PACKAGESIZE = "package_size";
    private static final String FW_LOGSUBPATH = "change_log_sub_path";
    private static final String FW_LOGMD5 = "change_log_md5";
    private static final String FW_LOGSIZE = "change_log_size";
    /**
     * The value under this key backs isOnAutoUpdateScene and setOnAutoUpdateScene.
     */
    private static final String IS_USER_UPDATE = "is_user_update";
    private static final String CURRENT_STATE = "current_state";
    private static final String ERR_NO = "fail_reason";
    private static final String TIME_NEXTCHECK = "next_check_time";
    private static final String TIME_LASTCHECK = "last_check_succeed_time";
    private static final String TIME_START_DOWNLOAD = "start_download_time";
    private static final String TIME_DOWNLOAD_COMPLETE = "download_complete_time";
    private static final String TIME_DOWNLOAD_FAIL = "download_fail_time";
    private static final String TIME_UPDATE_COMPLETE = "update_complete_time";
    private static final String TIME_UPDATE_FAIL = "update_fail_time";
    private static final String CHECK_PERIOD_SUCCESS = "check_period_success";
    private static final String CHECK_PERIOD_FAIL = "check_period_fail";
    private static final String OTA_NEW_VERSION_PREF = "newVersionNotice";
    private static final String NEXT_NOTICE_TIME = "next_notice_time";
    private static final String LAST_READY_TIME = "last_ready_time";
    /**
     * store the key and value of the ota update state
     */
    private static final String OTA_UPDATE_CURRENT_STATE = "otaUpdateCurrentState";
    /**
     * store the key and value of the new version info in notifcation
     */
    private static final String OTA_NEW_VERSION_INFO = "newVersionInfo";
    /**
     * store the key and value of the new version notice send state
     */
    private static final String OTA_SEND_NOTICE_STATE = "sendNoticeState";

    /**
     * User preferences that resetFwData only partly resets: the bind flag, auto-update flag, check
     * periods and the version-id and Chinese change-log copies survive it.
     */
    private static SharedPreferences userSettingsData;

    /**
     * Details of the offered firmware package and its change log, plus search status and report
     * results; cleared by both reset methods.
     */
    private static SharedPreferences firmwareData;

    /**
     * Update state machine values and timestamps; cleared by both reset methods.
     */
    private static SharedPreferences updateStateData;

    /**
     * Notification text and send state; no method in this class clears this file.
     */
    private static SharedPreferences mNewVersionNotice;
    /**
     * Runs on first use of the class, so the application instance must already exist by then or
     * getInstance() yields no Context to open the files with.
     */
    static
    {
        Context context = WearableOtaApplication.getInstance();
        userSettingsData = context.getSharedPreferences("userSettingsDataInfo", Context.MODE_PRIVATE);
        firmwareData = context.getSharedPreferences("firmwareDataInfo", Context.MODE_PRIVATE);
        updateStateData = context.getSharedPreferences("updateStateInfo", Context.MODE_PRIVATE);
        mNewVersionNotice = context.getSharedPreferences(OTA_NEW_VERSION_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Drops everything about the current offer and update progress, then switches off the
     * auto-download, auto-install and user-pause flags, leaving every other key in
     * userSettingsData as it was.
     */
    public static void resetFwData() {
        LocalLog.i(TAG, "fw info reset");
        firmwareData.edit().clear().commit();
        updateStateData.edit().clear().commit();
        userSettingsData.edit().putBoolean(WIFI_AUTODOWNLOAD, false)
                .putBoolean(MOBILE_AUTODOWNLOAD, false)
                .putBoolean(AUTO_INSTALL, false)
                .putBoolean(PAUSE_DOWNLOADBYUSER, false).commit();
    }

    public static boolean isOnAutoUpdateScene()
    {
        // Defaults to false when saveNewFirmwareInfo has never set it or a reset cleared
        // firmwareData.
        return firmwareData.getBoolean(IS_USER_UPDATE,false);
    }

    public static void setOnAutoUpdateScene(boolean isOn)
    {
        firmwareData.edit().putBoolean(IS_USER_UPDATE,isOn).commit();
    }

    /**
     * Only the first component of the offer is stored, so an offer with an empty COMPONENTS list
     * throws here before anything is written.
     */
    public static void saveNewFirmwareInfo(XmlManager.NewVersionInfoXML newVersionInfo) {
        XmlManager.NewVersionInfoXML.Component component = newVersionInfo.COMPONENTS.get(0);
        firmwareData.edit().putInt(FW_STATUS, newVersionInfo.status)
                .putInt(FW_AUTOPOLLINGCYCLE, newVersionInfo.autoPollingCycle)
                .putInt(FW_FORCEUPDATE, newVersionInfo.forcedupdate)
                .putInt(FW_FORCEREMIND, newVersionInfo.forceRemind)
                .putInt(FW_COMPONETID, component.componentID)
                .putString(FW_VERSIONID, component.versionID)
                .putString(FW_VERSION, component.version)
                .putString(FW_NAME, component.name)
                .putString(FW_DESCRIPTION, component.description)
                .putString(FW_CREATETIME, component.createTime)
                .putString(FW_URL, component.url)
                .putString(FW_RESERVEURL, component.reserveUrl)
                .putString(FW_RULEATTR, component.ruleAttr)
                .putInt(FW_VERSIONTYPE, component.versionType)
                .putInt(FW_AUTOINSTALL, component.autoInstall)
                .putString(FW_AUTOINSTALLEXTRA, component.autoInstallExtra).commit();
        // A forced update turns the auto-update scene on, but a non-forced offer does not turn it
        // off; any earlier true value stays until firmwareData is cleared.
        if(newVersionInfo.forcedupdate == 1) {
            setOnAutoUpdateScene(true);
            BdReport.reportCloudCmdSet(true);
        } else {
            BdReport.reportCloudCmdSet(false);
        }
        // The second copy of the version id lives in userSettingsData so
        // readFirmwareServerVersionID still has it after resetFwData.
        userSettingsData.edit().putString(FW_VERSIONID, component.versionID).commit();
    }

    /**
     * Picks the update package and change-log entries from the server's file list and stores their
     * path, MD5 and size; a missing FILES list aborts without touching stored values.
     */
    public static void addFileListInfo(XmlManager.FileListXML xml) {
        if((xml == null)
                || (xml.FILES == null)){
            LocalLog.e(TAG, "addFileListInfo input err");
            return ;
        }

        XmlManager.FileListXML.VendorInfo vendorInfo = null;

        boolean vendor =false;

        if(xml.VENDORINFOS != null) {
            // There is no break, so when several vendor entries are named "common", the last one
            // is used.
            for(XmlManager.FileListXML.VendorInfo info: xml.VENDORINFOS) {
                if(TextUtils.equals("common", info.NAME)) {
                    vendorInfo = info;
                }
            }
            if(vendorInfo == null) {
                LocalLog.w(TAG, "file list: no vendorInfo");
            } else {
                vendor = true;
            }
        } else {
            LocalLog.w(TAG, "file list: no vendorInfo");
        }

        XmlManager.FileListXML.File packageFile = null;
        XmlManager.FileListXML.File changeLogFile = null;

        // The package name is tested first via else-if, so a file matching both names is taken as
        // the package; when several files match, the last one wins.
        for (XmlManager.FileListXML.File file : xml.FILES) {
            // With a "common" vendor entry the names come from its PACKAGE and LOGFILE fields;
            // otherwise the fixed names "update.zip" and "changelog.xml" are expected.
            if (TextUtils.equals(file.SPATH, vendor && vendorInfo != null ? vendorInfo.PACKAGE : "update.zip")) {
                packageFile = file;
            } else if (TextUtils.equals(file.SPATH, vendor && vendorInfo != null ? vendorInfo.LOGFILE : "changelog.xml")) {
                changeLogFile = file;
            }
        }

        if(packageFile != null) {
            // The stored path is the vendor SUBPATH prefixed to the file's SPATH, e.g. SUBPATH
            // "full/" and SPATH "update.zip" give "full/update.zip"; without a vendor entry the
            // prefix is empty.
            firmwareData.edit().putString(FW_SUBPATH, (vendor && vendorInfo != null ? vendorInfo.SUBPATH : "") + packageFile.SPATH)
                    .putString(FW_MD5, packageFile.MD5)
                    .putLong(FW_PACKAGESIZE, packageFile.SIZE).commit();
        } else {
            // When no package entry is found, the earlier package path, MD5 and size stay in
            // place.
            LocalLog.e(TAG, " can not find package in file list to save");
        }

        if(changeLogFile != null) {
            firmwareData.edit().putString(FW_LOGSUBPATH, (vendor && vendorInfo != null ? vendorInfo.SUBPATH : "") + changeLogFile.SPATH)
                    .putString(FW_LOGMD5, changeLogFile.MD5)
                    .putLong(FW_LOGSIZE, changeLogFile.SIZE).commit();
        } else {
            LocalLog.e(TAG, "can not find change log file in file list to save");
        }
    }

    /**
     * Logs every level of the parsed change log at debug level; it stores nothing.
     */
    public static void printChangeLogXml(XmlManager.ChangeLogXML changelog) {

        LocalLog.d(TAG, "changelog xml >>>>");
        if(changelog.COMPOENT != null) {
            LocalLog.d(TAG, "compoent { version:"+changelog.COMPOENT.VERSION + ";name:"+changelog.COMPOENT.NAME + "}");
        }
        if(changelog.DEFAULT_LANGUAGE != null) {
            LocalLog.d(TAG, "default language :"+ changelog.DEFAULT_LANGUAGE.NAME);
        }
        if(changelog.LANGUAGES != null) {
            for(XmlManager.ChangeLogXML.Language language : changelog.LANGUAGES) {
                LocalLog.d(TAG, ">>>>>language:"+ language.NAME);
                if(language.FEATURESMODULE != null) {
                    for(XmlManager.ChangeLogXML.FeatureModule modules: language.FEATURESMODULE) {
                        LocalLog.d(TAG, "module:" + modules.MODULE + ";"+ "type:"+modules.TYPE);
                        for(String features : modules.FEATURE) {
                            LocalLog.d(TAG, "feature:"+ features);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only the first feature text of the first module for the zh-cn and en-us languages;
     * other language names are skipped, and a repeated language overwrites the earlier one.
     */
    public static void addChangeLogInfo(XmlManager.ChangeLogXML xml) {
        if((xml == null) || (xml.LANGUAGES == null)) {
            LocalLog.e(TAG, "addChangeLogInfo input err");
            return;
        }

        for(XmlManager.ChangeLogXML.Language lan: xml.LANGUAGES) {
            if(TextUtils.equals(lan.NAME, "zh-cn")) {
                if((lan.FEATURESMODULE != null) && (lan.FEATURESMODULE.size() > 0)
                        && (lan.FEATURESMODULE.get(0).FEATURE != null)) {
                    firmwareData.edit().putString(FW_CN_LOG,  lan.FEATURESMODULE.get(0).FEATURE.get(0)).commit();
                    // The Chinese text also goes to userSettingsData so it outlives resetFwData,
                    // where it is read back by readChangeLogBackup.
                    userSettingsData.edit().putString(FW_CN_LOG,  lan.FEATURESMODULE.get(0).FEATURE.get(0)).commit();
                }else {
                    LocalLog.w(TAG, "CN:change log no features");
                }
            } else if(TextUtils.equals(lan.NAME, "en-us")) {
                if((lan.FEATURESMODULE == null)
                        || (lan.FEATURESMODULE.size() <= 0)
                        ||(lan.FEATURESMODULE.get(0).FEATURE == null)) {
                    LocalLog.w(TAG, "CN:change log no features");
                } else {
                    firmwareData.edit().putString(FW_EN_LOG,  lan.FEATURESMODULE.get(0).FEATURE.get(0)).commit();
                }
            }
        }
    }

    /**
     * read the version of firmware
     *
     * @return the firmware version
     */
    public static String readFirmwareVersionID() {
        // Reads the key written from component.version in saveNewFirmwareInfo; returns "" when no
        // offer is stored.
        return firmwareData.getString(FW_VERSION, "");
    }

    public static String readFirmwareServerVersionID() {
        // Reads the userSettingsData copy, so the id written by the last saveNewFirmwareInfo is
        // still returned after resetFwData, until resetAllData.
        return userSettingsData.getString(FW_VERSIONID, "");
    }

    public static String readFirmwareUrl() {
        return firmwareData.getString(FW_URL, "");
    }

    public static String readFirmwareReserveUrl() {
        return firmwareData.getString(FW_RESERVEURL, "");
    }

    public static String readFwSubPath() {
        // The combined sub path built by addFileListInfo, or "" when no package entry was saved.
        return firmwareData.getString(FW_SUBPATH,"");
    }

    public static String readChangeLogSubPath() {
        return firmwareData.getString(FW_LOGSUBPATH, "");
    }

    public static String readPackageMd5() { return firmwareData.getString(FW_MD5, ""); }

    /**
     * Package size in the units of the file list's SIZE field; 0 when none has been saved.
     */
    public static long readPackageSize() { return firmwareData.getLong(FW_PACKAGESIZE, 0); }

    public static String readChangeLogCN() {
        return firmwareData.getString(FW_CN_LOG, "");
    }

    public static String readChangeLogBackup() { return userSettingsData.getString(FW_CN_LOG, ""); }

    public static String readChangelogEN() {
        return firmwareData.getString(FW_EN_LOG, "");
    }

    /**
     * set the current state
     *
     * @param state new current state
     * @param errCode the error code
     */
    public synchronized static void setCurrentState(int state, int errCode) {
        // State and error code go into one commit so readers never see one updated without the
        // other.
        updateStateData.edit().putInt(CURRENT_STATE, state).putInt(ERR_NO, errCode).commit();
        // Also mirrors the state into the global settings table under otaUpdateCurrentState, where
        // code outside this app's private preferences can read it.
        Settings.Global.putInt(WearableOtaApplication.getInstance().getContentResolver(), OTA_UPDATE_CURRENT_STATE, state);
    }

    /**
     * the current state of the update machine
     *
     * @return current state
     */
    public static int readCurrentState() {
        // A missing key, as after a reset, reads as READY.
        return updateStateData.getInt(CURRENT_STATE, Constant.UpdateState.READY);
    }

    /**
     * store next check time
     */
    public static void setNextCheckTime(long time) {
        updateStateData.edit().putLong(TIME_NEXTCHECK, time).commit();
    }

    /**
     * Unlike the other setters this is an instance method and keeps the time as a String, so
     * callers need a DataBase instance.
     */
    public void setLastCheckTime(String time) {
        updateStateData.edit().putString(TIME_LASTCHECK, time).commit();
    }

    /**
     * set the notification's content
     * @param versionInfo the content of notification
     */
    public static void setNewVersionNotice(String versionInfo) {
        mNewVersionNotice.edit().putString(OTA_NEW_VERSION_INFO, versionInfo).commit();
    }

    /**
     * get the notification's value
     * @return notification's value
     */
    public static String getNewVersionNotice() {
        // Returns "" when no notice text has been stored.
        return mNewVersionNotice.getString(OTA_NEW_VERSION_INFO, "");
    }

    /**
     * set the release new version's state
     * @param state the state of report data
     */
    public static void setNewVersionUploadState(int state) {
        mNewVersionNotice.edit().putInt(OTA_SEND_NOTICE_STATE, state).commit();
    }

    /**
     * get the state of reported data
     * @return the state of reported data
     */
    public static int getNewVersionUploadState() {
        // Returns 0 until a state has been stored.
        return mNewVersionNotice.getInt(OTA_SEND_NOTICE_STATE, 0);
    }

    /**
     * set the error description
     *
     * @param errno the value of error description
     */
    public static void writeErrNo(int errno) {
        // Overwrites only the error code, leaving CURRENT_STATE as it was, unlike setCurrentState.
        updateStateData.edit().putInt(ERR_NO, errno).commit();
    }

    /**
     * read the state of error description
     * @return the stored error code, 1000 if none
     */
    public static int readErrCode() {
        // Missing key reads as Constant.ERR.OK, as after a reset.
        return updateStateData.getInt(ERR_NO, Constant.ERR.OK);
    }

    /**
     * set the start downloading time
     */
    public static void setStartDownloadTime(long time) {
        updateStateData.edit().putLong(TIME_START_DOWNLOAD, time).commit();
    }

    public static long readStartDownloadTime() {
        // Each timestamp getter returns 0 when the time was never recorded or a reset cleared
        // updateStateData.
        return updateStateData.getLong(TIME_START_DOWNLOAD,0);
    }

    /**
     * set the finished downloading time
     */
    public static void setDownloadCompleteTime(long time) {
        updateStateData.edit().putLong(TIME_DOWNLOAD_COMPLETE, time).commit();
    }

    public static long readDownloadCompleteTime() {
        return updateStateData.getLong(TIME_DOWNLOAD_COMPLETE, 0);
    }

    /**
     * set the fail downloading time
     */
    public static void setDownloadFailTime(long time) {
        updateStateData.edit().putLong(TIME_DOWNLOAD_FAIL, time).commit();
    }

    public static long readDownloadFailTime() {
        return updateStateData.getLong(TIME_DOWNLOAD_FAIL ,  0);
    }

    /**
     * set the finished update time
     */
    public static void setUpdateCompleteTime(long time) {
        updateStateData.edit().putLong(TIME_UPDATE_COMPLETE, time).commit();
    }

    public static long readUpdateCompleteTime() {
        return updateStateData.getLong(TIME_UPDATE_COMPLETE, 0);
    }

    /**
     * set the fail update time
     */
    public static void setUpdteFailTime(long time) {
        updateStateData.edit().putLong(TIME_UPDATE_FAIL, time).commit();
    }

    public static long readUpdateFailTime() {
        return updateStateData.getLong(TIME_UPDATE_FAIL, 0);
    }

    // the configure of auto downloading firmware package when connect wifi
    public static boolean isWifiAutoDownload()
    {
        return userSettingsData.getBoolean(WIFI_AUTODOWNLOAD,false);
    }

    public static void setWifiAutoDownload(boolean enable)
    {
        // All user flags in this file default to false when unset.
        userSettingsData.edit().putBoolean(WIFI_AUTODOWNLOAD,enable).commit();
    }

    // the configure of auto downloading firmware package when connect mobile net
    public static boolean isMobileAutoDownload() {
        return userSettingsData.getBoolean(MOBILE_AUTODOWNLOAD,false);
    }

    public static void setMobileAutoDownload(boolean enable) {
        userSettingsData.edit().putBoolean(MOBILE_AUTODOWNLOAD,enable).commit();
    }

    public static void setAllNetworkAutoDownload(boolean enable) {
        // Writes both network flags in a single commit.
        userSettingsData.edit().putBoolean(MOBILE_AUTODOWNLOAD,enable)
                .putBoolean(WIFI_AUTODOWNLOAD,enable).commit();
    }

    // the configure of  automatic installation after downloading the firmware packing
    public static boolean isAutoInstall() {
        return userSettingsData.getBoolean(AUTO_INSTALL,false);

    }

    public static void setAutoInstall(boolean enable) {
        userSettingsData.edit().putBoolean(AUTO_INSTALL,enable).commit();
    }

    /**
     * the configure of automatic upgrading
     * @param enable true to enable auto update
     */
    public static void setAutoUpdate(boolean enable) {
        userSettingsData.edit().putBoolean(AUTO_UPDATE,enable).commit();
    }

    /**
     * whether auto update is enable
     * @return true enable, false disable
     */
    public static boolean isAutoUpdate() {
        return userSettingsData.getBoolean(AUTO_UPDATE,false);

    }

    //check out whether user paused the firmware package downloading
    public static boolean isPauseDownloadByUser() {
        return userSettingsData.getBoolean(PAUSE_DOWNLOADBYUSER,false);
    }

    /**
     * Takes a boxed Boolean, so a null argument throws when it is unboxed for putBoolean.
     */
    public static void setPausedDownloadByUser(Boolean paused) {
        userSettingsData.edit().putBoolean(PAUSE_DOWNLOADBYUSER,paused).commit();
    }

    /**
     * set watch binded done
     */
    public static void setBindDone() {
        // There is no method here to set the flag back to false; only resetAllData removes it.
        userSettingsData.edit().putBoolean(BIND_DONE, true).commit();

    }

    /**
     * check watch is binded or not
     */
    public static boolean isWatchBinded() {
        // resetFwData keeps this flag, while resetAllData removes it.
        return userSettingsData.getBoolean(BIND_DONE, false);
    }

    /**
     * set check period after a successful check
     * @param period the check period
     */
    public static void setCheckSuccessPeriod(long period) {
        // Periods are in milliseconds, the unit getCheckPeriod's one-day default uses.
        userSettingsData.edit().putLong(CHECK_PERIOD_SUCCESS, period).commit();
    }

    public static void setCheckFailPeriod(long period) {
        userSettingsData.edit().putLong(CHECK_PERIOD_FAIL,period).commit();
    }

    /**
     * cause we want to use return default value of SP's api, clear it
     */
    public static void clearCheckPeriod() {
        // With both keys removed, getCheckPeriod falls back to the system property or one-day
        // default for both success and failure.
        userSettingsData.edit().remove(CHECK_PERIOD_SUCCESS).remove(CHECK_PERIOD_FAIL).commit();

    }

    /**
     * get the check period
     */
    public static long getCheckPeriod(boolean success) {
        String val = Utility.getSysProp("debug.ota.check.period", "0");
        long defaultValue = 0;
        try {
            // An unparseable property value is logged and treated as 0.
            defaultValue = Long.parseLong(val);
        } catch (NumberFormatException e) {
            LocalLog.e(TAG, "getCheckPeriod ->NumberFormatException is ");
            defaultValue = 0;
        }

        // A zero or unparseable property becomes 86,400,000 ms; e.g. property "3600000" with no
        // stored success period gives 3,600,000, and a stored period always wins over either
        // default.
        if(0 == defaultValue) {   // 1 day
            defaultValue = 1000*60*60*24;
        }
        return success ? userSettingsData.getLong(CHECK_PERIOD_SUCCESS, defaultValue)
                : userSettingsData.getLong(CHECK_PERIOD_FAIL, defaultValue);
    }

    /**
     * Wipes the user settings file as well, including the bind flag and backup copies, but leaves
     * the notice preferences untouched.
     */
    public static void resetAllData()
    {
        userSettingsData.edit().clear().commit();
        firmwareData.edit().clear().commit();
        updateStateData.edit().clear().commit();
    }

    public static boolean isDebuggable()
    {
        // Controlled only by the debug.app.wearota system property, defaulting to false.
        return SystemProperties.getBoolean("debug.app.wearota", false);
    }

    public static boolean isBetaBuild(){
        // An unset property reads as "", which does not contain "log", so the result is false.
        String pbv = SystemProperties.get(PRODUCT_BASE_VERSION, "");
        if(pbv.contains("log")){
            return true;
        }
        return false;
    }

    public static void setSearchStatusCode(int statusCode) {
        firmwareData.edit().putInt(FW_SEARCH_STATUS, statusCode).commit();
    }

    public static int getSearchStatusCode() {
        // -1 means no search status has been recorded since the last reset.
        return firmwareData.getInt(FW_SEARCH_STATUS, -1);
    }

    public static int getupgradeType() {
        // Reads the component versionType stored by saveNewFirmwareInfo, or -1 when no offer is
        // stored.
        return firmwareData.getInt(FW_VERSIONTYPE, -1);
    }

    public static void setSearchResult(String result) {
        firmwareData.edit().putString(FW_SEARCH_RESULT, result).commit();
    }

    public static String getSearchResult() {
        // Until a result is stored, this returns the text "no network".
        return firmwareData.getString(FW_SEARCH_RESULT, "no network");
    }

    public static void setReportResult(boolean result) {
        firmwareData.edit().putBoolean(REPORT_RESULT, result).commit();
    }

    public static boolean getReportResult() {
        // Defaults to true when no report result has been stored.
        return firmwareData.getBoolean(REPORT_RESULT, true);
    }

    /**
     * store the next time to remind the user of the upgrade
     * @param time the next notice time
     */
    public static void setNextNoticeTime(long time) {
        // Kept in updateStateData, so resetFwData and resetAllData both return it to the 0
        // default.
        updateStateData.edit().putLong(NEXT_NOTICE_TIME, time).commit();
    }

    public static long getNextNoticeTime() {
        return updateStateData.getLong(NEXT_NOTICE_TIME, 0);
    }

    public static void setLastReadyTime(long time) {
        updateStateData.edit().putLong(LAST_READY_TIME, time).commit();
    }

    public static long getLastReadyTime() {
        // Returns 0 until setLastReadyTime has stored a time or after a reset clears
        // updateStateData.
        return updateStateData.getLong(LAST_READY_TIME, 0);
    }

}
