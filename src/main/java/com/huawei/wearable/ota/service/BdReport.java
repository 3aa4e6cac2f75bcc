/*
 * Static helpers that turn each update lifecycle event into a small JSON payload. Each payload is
 * sent through Reporter.e with a fixed event id from 1 to 12 and the Context stored by init, so
 * init must run before any report. Three events are also forwarded to HiViewUtil with the same id
 * and error code: no new version, download pause and update failure. A JSONException is logged and
 * drops only the Reporter.e call; the HiViewUtil forward sits after the try block and still runs.
 */
package com.huawei.wearable.ota.service;

import android.content.Context;

import com.huawei.bd.Reporter;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.util.HiViewUtil;
import com.huawei.wearable.ota.util.LocalLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据上报
 */
public class BdReport {
    private static final String TAG = "WearOta.BdReport";

    // 事件
    private static final int BD_EVT_NO_NEW_VER = 1;
    private static final int BD_EVT_NEW_VER = 2;
    private static final int BD_EVT_DOWNLOAD_START = 3;
    private static final int BD_EVT_DOWNLOAD_PAUSE = 4;
    private static final int BD_EVT_DOWNLOAD_FINISH = 5;
    private static final int BD_EVT_INSTALL_START = 6;
    private static final int BD_EVT_INSTALL_PAUSE = 7;
    private static final int BD_EVT_UPDATE_SUCCESS = 8;
    private static final int BD_EVT_UPDATE_FAIL = 9;
    private static final int BD_EVT_CLOUD_CMD_UPDATE = 10;
    private static final int BD_EVT_CLOUD_CMD_SET = 11;
    private static final int BD_EVT_CLOUD_FEED_BACK = 12;

    /**
     * Null until init is called, and shared by every Reporter.e call in this class.
     */
    private static Context mContext;

    /**
     * bd初始化
     * @param context
     */
    public static void init(Context context) {
        mContext = context;
    }

    /**
     * 无新版本事件
     * @param err
     * @param local
     */
    public static void reportNoNewVersion(int err, String local) {
        try {
            // Example: err 3 with local 1.0 builds the string {"err":3,"local":"1.0"}.
            JSONObject reportObj = new JSONObject();
            reportObj.put("err", err);
            reportObj.put("local", local);
            // This call and several others pass a trailing number, 5 or 25. The rest use the
            // three-argument form of Reporter.e.
            Reporter.e(mContext, BD_EVT_NO_NEW_VER, reportObj.toString(), 5);
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportNoNewVersion, JSONException");
        }

        // Runs even if building the JSON failed, because it sits outside the try block.
        HiViewUtil.reportCheckNewPkgEvent(BD_EVT_NO_NEW_VER, err);
    }

    /**
     * 有新版本
     * @param local
     * @param target
     * @param size
     */
    public static void reportNewVersion(String local, String target, long size) {
        try {
            JSONObject reportObj = new JSONObject();
            reportObj.put("local", local);
            reportObj.put("target", target);
            reportObj.put("size", size);
            Reporter.e(mContext, BD_EVT_NEW_VER, reportObj.toString());
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportNewVersion, JSONException");
        }
    }

    /**
     * 开始下载
     * @param beginSize
     * @param networkType
     * @param allowMobile
     * @param battery
     */
    public static void reportDownloadStart(long beginSize, String networkType, boolean allowMobile, int battery) {
        try {
            JSONObject reportObj = new JSONObject();
            reportObj.put("beginSize", beginSize);
            reportObj.put("networkType", networkType);
            reportObj.put("allowMobile", allowMobile);
            reportObj.put("battery", battery);
            Reporter.e(mContext, BD_EVT_DOWNLOAD_START, reportObj.toString(), 25);
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportDownloadStart, JSONException");
        }
    }

    /**
     * 暂停下载
     * @param err
     * @param endSize
     * @param battery
     */
    public static void reportDownloadPause(int err, long endSize, int battery) {
        try {
            JSONObject reportObj = new JSONObject();
            reportObj.put("err", err);
            reportObj.put("endSize", endSize);
            reportObj.put("battery", battery);
            Reporter.e(mContext, BD_EVT_DOWNLOAD_PAUSE, reportObj.toString(), 25);
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportDownloadPause, JSONException");
        }

        // The firmware version id is read from DataBase when the report is made; the caller does
        // not pass it in.
        HiViewUtil.reportDownloadPkgEvent(BD_EVT_DOWNLOAD_PAUSE, err, DataBase.readFirmwareVersionID());
    }

    /**
     * 下载完成
     * @param downloadTime
     * @param endSize
     * @param battery
     */
    public static void reportDownloadFinish(long downloadTime, long endSize, int battery) {
        try {
            JSONObject reportObj = new JSONObject();
            reportObj.put("downloadTime", downloadTime);
            reportObj.put("endSize", endSize);
            reportObj.put("battery", battery);
            Reporter.e(mContext, BD_EVT_DOWNLOAD_FINISH, reportObj.toString());
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportDownloadFinish, JSONException");
        }
    }

    /**
     * 开始安装
     * @param battery
     */
    public static void reportInstallStart(int battery) {
        // Only the battery value is sent; the event id alone marks that the install started.
        try {
            JSONObject reportObj = new JSONObject();
            reportObj.put("battery", battery);
            Reporter.e(mContext, BD_EVT_INSTALL_START, reportObj.toString());
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportInstallStart, JSONException");
        }
    }

    /**
     * 安装暂停
     * @param err
     * @param battery
     */
    public static void reportInstallPause(int err, int battery) {
        try {
            JSONObject reportObj = new JSONObject();
            reportObj.put("err", err);
            reportObj.put("battery", battery);
            Reporter.e(mContext, BD_EVT_INSTALL_PAUSE, reportObj.toString());
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportInstallPause, JSONException");
        }
    }

    /**
     * 升级成功
     * @param local
     * @param battery
     */
    public static void reportUpdateSuccess(String local, int battery) {
        try {
            JSONObject reportObj = new JSONObject();
            reportObj.put("local", local);
            reportObj.put("battery", battery);
            Reporter.e(mContext, BD_EVT_UPDATE_SUCCESS, reportObj.toString());
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportUpdateSuccess, JSONException");
        }
    }

    /**
     * 升级失败
     * @param err
     * @param local
     * @param target
     * @param downloadSize
     */
    public static void reportUpdateFail(int err, String local, String target, long downloadSize) {
        try {
            JSONObject reportObj = new JSONObject();
            reportObj.put("err", err);
            reportObj.put("local", local);
            reportObj.put("target", target);
            reportObj.put("downloadSize", downloadSize);
            Reporter.e(mContext, BD_EVT_UPDATE_FAIL, reportObj.toString(), 25);
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportUpdateFail, JSONException");
        }

        // Receives the same err value that went into the JSON payload, so both channels carry one
        // failure code.
        HiViewUtil.reportInstallPkgEvent(BD_EVT_UPDATE_FAIL, err);
    }

    /**
     * 云侧下发指令升级
     * @param allowMobile
     */
    public static void reportCloudCmdUpdate(boolean allowMobile) {
        try {
            JSONObject reportObj = new JSONObject();
            reportObj.put("allowMobile", allowMobile);
            Reporter.e(mContext, BD_EVT_CLOUD_CMD_UPDATE, reportObj.toString(), 25);
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportCloudCmdSet, JSONException");
        }
    }

    /**
     * 云侧下发指令设置
     * @param auto
     */
    public static void reportCloudCmdSet(boolean auto) {
        try {
            JSONObject reportObj = new JSONObject();
            reportObj.put("auto", auto);
            Reporter.e(mContext, BD_EVT_CLOUD_CMD_SET, reportObj.toString(), 25);
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportCloudCmdSet, JSONException");
        }
    }

    /**
     * 向云侧上报结果
     * @param updateType
     * @param result
     */
    public static void reportCloudFeedBack(int updateType, boolean result) {
        try {
            JSONObject reportObj = new JSONObject();
            // The updateType argument is stored under the key state rather than updateType, so
            // whoever reads the payload must look for state.
            reportObj.put("state", updateType);
            reportObj.put("result", result);
            Reporter.e(mContext, BD_EVT_CLOUD_FEED_BACK, reportObj.toString(), 25);
        } catch (JSONException e) {
            LocalLog.e(TAG, "reportCloudFeedBack, JSONException");
        }
    }
}
