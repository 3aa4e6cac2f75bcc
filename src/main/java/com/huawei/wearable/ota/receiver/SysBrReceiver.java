/*
 * Reacts to system broadcasts for boot, power, connectivity, battery and phone state by starting
 * or resuming the update step that fits the stored state and error code. onReceive reads the state
 * and error code from DataBase once and passes them to one handler per action; the network handler
 * reads DataBase again itself. A paused install or download restarts only when the cause recorded
 * in the error code has cleared. A static toast flag is shared through its two accessors and is
 * not read by onReceive.
 */
package com.huawei.wearable.ota.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.wearable.ota.R;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.service.CheckNewVersionService;
import com.huawei.wearable.ota.service.DownloadService;
import com.huawei.wearable.ota.service.InstallService;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;
import com.huawei.wearable.ota.util.WearOtaToast;

/**
 * 对应的广播都是系统广播
 */

public class SysBrReceiver extends BroadcastReceiver {
    private static final String TAG = "SysBrReceiver";
    /**
     * Static and unsynchronized, so every instance in the process shares one value. Being private,
     * it is read and written only through the accessors below.
     */
    private static boolean toastShown = false;
    private static final String POWER_CONNECTED = "receiver_power_connected";

    /**
     * 是否有toast在显示
     */
    public static boolean isToastShown() {
        return toastShown;
    }

    /**
     * setToastState
     *
     * @param toastState 广播触发toast显示，更改toast状态为true ,toast消失时，更改toast状态为false
     */
    public static void setToastShown(boolean toastState) {
        toastShown = toastState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            LocalLog.e(TAG, "intent null");
            return;
        }
        String action = intent.getAction();
        // Both values are read for every action, including boot and unknown actions that never use
        // them.
        int state = DataBase.readCurrentState();
        int errCode = DataBase.readErrCode();
        if (TextUtils.equals(action, Intent.ACTION_BOOT_COMPLETED)) {
            LocalLog.i(TAG, "ACTION_BOOT_COMPLETED");
            CheckNewVersionService.startCheck(context, "receiver_boot_complete");

            boolean isAutoUpdate = DataBase.isAutoUpdate();
            if (isAutoUpdate) {
                // A trigger time of 0 starts the auto update at once. Any other value is
                // registered as an alarm with the sender from getAutoUpdateSender.
                long triggerTime = Utility.getAutoUpdateTriggerTime();
                if (triggerTime == 0) {
                    DownloadService.triggerAutoUpdate(context, "boot complete broadcast");
                } else {
                    Utility.registeredAlarm(triggerTime, Utility.getAutoUpdateSender());
                }
            }
        } else if (TextUtils.equals(action, Intent.ACTION_POWER_CONNECTED)) {
            // Connecting power alone starts nothing; a check runs only when the stored state is
            // already NEW_VERSION_AVAILABLE.
            if (state == Constant.UpdateState.NEW_VERSION_AVAILABLE) {
                CheckNewVersionService.startCheck(context, POWER_CONNECTED);
            }
        } else if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
            actionNetworkChanged(context, intent, errCode, state);
        } else if (TextUtils.equals(action, Intent.ACTION_BATTERY_CHANGED)) {
            actionBatteryChanged(context, intent, errCode, state);
        } else if (TextUtils.equals(action, TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            actionPhoneStateChange(context, intent, errCode, state);
        } else {
            LocalLog.i(TAG, "nothing to do");
        }
    }

    /**
     * Missing extras default to 0 for status and level and to -1 for plugged. These raw values are
     * stored through Utility.Battery.update before any decision below, and the checks read them
     * back through Utility.Battery.
     */
    private void actionBatteryChanged(Context context, Intent intent, int errCode, int state) {
        // 获取当前充电状态
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

        // 获取充电方式，BatteryManager.BATTERY_PLUGGED_AC,USB,WIRELESS为插入充电器，
        // 返回0为未充电
        int usbCharge = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // 获取当前电池电量
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        Utility.Battery.update(usbCharge, status, level);
        LocalLog.d(
                TAG,
                "ACTION_BATTERY_CHANGED, battery, level:" + Utility.Battery.getLevel() + ", usbCharge:"
                        + usbCharge + ", isCharging:" + Utility.Battery.isCharging());

        // 处理对应电池恢复广播,电池充足恢复广播，且当前在充电
        if (errCode == Constant.ERR.INSUFFICIENT_BATTERY && Utility.Battery.isCharging()) {
            // Both a paused install and a paused download resume only while charging and while
            // isBatterySufficientInstall holds. An insufficient-battery error while not charging
            // skips the temperature branch, because its error code differs, and ends at the final
            // log.
            if (Utility.Battery.isBatterySufficientInstall()) {
                // 如果当时是安装状态，就继续安装
                if (state == Constant.UpdateState.INSTALL_PAUSE) {
                    LocalLog.i(TAG, "Battery resume, ready to install package" + Utility.Battery.getLevel());
                    InstallService.startInstall(context, "receiver_battery_change");
                    return;
                }
                // 如果当时是下载状态，就继续下载
                if (state != Constant.UpdateState.DOWNLOAD_PAUSE) {
                    // Any state other than INSTALL_PAUSE or DOWNLOAD_PAUSE stops here, so an
                    // insufficient-battery error recorded in some other state is left as it is.
                    return;
                }
                LocalLog.i(TAG, "Battery resume, ready to download package" + Utility.Battery.getLevel());
                DownloadService.startDownload(context, "receiver_battery_change");
            }
        }
        // 温度正常的广播
        else if (errCode == Constant.ERR.TEMPERATURE_HIGH && state == Constant.UpdateState.INSTALL_PAUSE) {
            // The install resumes once the temperature is no longer high, or at once while USB is
            // plugged in, which overrides the temperature check.
            if (!Utility.isHighTemp() || Utility.Battery.isUsbPlug()) {
                LocalLog.i(TAG, "temp resume or charging ingore high temp, ready to install package"
                        + Utility.Battery.getLevel());
                InstallService.startInstall(context, "receiver_battery_change");
            }
        } else {
            LocalLog.i(TAG, "nothing to do");
        }
    }

    /**
     * If reading the extra throws, callState stays null. TextUtils.equals is then false, so
     * nothing resumes.
     */
    private void actionPhoneStateChange(Context context, Intent intent, int errCode, int state) {
        String callState = null;
        try {
            callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            LocalLog.d(TAG, "action PHONE_STATE , call state: " + callState);
        } catch (IllegalArgumentException e) {
            LocalLog.d(TAG, "BR phone state change: get state fail");
        }

        // The install resumes only when the call has gone idle, the install is paused, and the
        // pause was caused by a busy call. The toast is shown before the install service starts.
        if (TextUtils.equals(callState, TelephonyManager.EXTRA_STATE_IDLE)) {
            if (state == Constant.UpdateState.INSTALL_PAUSE) {
                if (errCode == Constant.ERR.CALL_BUSY) {
                    LocalLog.i(TAG, "call end , try to resume install");
                    WearOtaToast.makeText(context, R.string.install_err_start_install, Toast.LENGTH_LONG).show();
                    InstallService.startInstall(context, "receiver_call_state_change");
                }

            }
        }
    }

    /**
     * Wi-Fi is checked before mobile data. Mobile resumes a download only if it is paused, was not
     * paused by the user, and mobile auto download is enabled. Example: with Wi-Fi connected and
     * error code USER_PAUSE_DOWNLOAD, the Wi-Fi branch is skipped and the mobile branch rejects
     * the same code, so only the unknown-network log runs.
     */
    private void actionNetworkChanged(Context context, Intent intent, int errCode, int state) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo LTENetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // 如果WIFI连接
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()
                && DataBase.readErrCode() != Constant.ERR.USER_PAUSE_DOWNLOAD) {
            // 如果当时的状态是下载状态，就可以在WIFI继续下载
            if (DataBase.readCurrentState() == Constant.UpdateState.DOWNLOAD_PAUSE) {
                // A paused download takes priority and returns before any version check.
                DownloadService.startDownload(context, "check_service_auto");
                return;
            }
            // 如果还未上报结果就触发检测
            if (!DataBase.getReportResult()) {
                // While no result has been reported yet, a check starts with an empty reason
                // string.
                CheckNewVersionService.startCheck(context, "");
            } else {
                LocalLog.i(TAG, "wifi connected, nothing to do.");
            }
        } else if (LTENetworkInfo != null && LTENetworkInfo.isConnected()
                && DataBase.readCurrentState() == Constant.UpdateState.DOWNLOAD_PAUSE
                && DataBase.readErrCode() != Constant.ERR.USER_PAUSE_DOWNLOAD
                && DataBase.isMobileAutoDownload()) {
            // 就在LTE网络下载
            DownloadService.startDownload(context, "resume_download");
        } else {
            LocalLog.i(TAG, "unknown network.");
        }
    }

}
