/*
 * Handles the app's own broadcasts for the watch update flow: bind done, a cloud upgrade command,
 * an upgrade setting change and a delayed new-version notice. On bind done it arms an exact wakeup
 * alarm. When that alarm's broadcast reaches onReceive, the last branch calls sendNewVersionNotice
 * on the CloudBizProcessor singleton. The other branches pass intent extras to that same
 * singleton. onReceive fetches mAlarmManager, and setNewVersionAlarm then uses it.
 */
package com.huawei.wearable.ota.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.service.CheckNewVersionService;
import com.huawei.wearable.ota.service.CloudBizProcessor;
import com.huawei.wearable.ota.util.LocalLog;

public class AppBrReceiver extends BroadcastReceiver {
    private static final String TAG = "AppBrReceiver";

    // 上传新版本通知的延迟时间：调试版本10分钟，否则4小时
    private static final long SEND_NEWVERSION_NOTICE_DELAY = DataBase.isDebuggable() ? 10 * 60 * 1000 : 4 * 60 * 60 * 1000;

    // 检测新版本，然后上传通知平台
    private static final String ACTION_SEND_NEWVERSION_NOTICE = "com.huawei.intent.action.NEW_VERSION";
    private static final String PERMISSION_SELF = "com.huawei.thermal.permission.NEW_VERSION_PERMISSION";
    public static final String ACTION_BIND_DONE = "com.huawei.intent.action.BIND_DONE";
    private AlarmManager mAlarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            LocalLog.e(TAG, "intent null");
            return;
        }

        String action = intent.getAction();
        LocalLog.i(TAG, "action:" + action);
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (TextUtils.equals(action, ACTION_BIND_DONE)) {
            // Runs only while isWatchBinded() reports false. The alarm is armed and setBindDone is
            // recorded before the version check starts.
            if (!DataBase.isWatchBinded()) {
                // 收到bind done的广播时，设置延迟后上传新版本通知信息的闹钟
                setNewVersionAlarm(context);
                DataBase.setBindDone();
                // 收到bind done的广播时，检测一次新版本
                CheckNewVersionService.startCheck(context, "receiver_bind_done");
            }

        } else if (TextUtils.equals(action, CloudBizProcessor.UPGRADE_SYSTEM_COMMAND)) {
            String data = intent.getStringExtra(CloudBizProcessor.RECEIVE_CMD_MSG_NAME);
            // Missing or empty command data is logged and dropped, so this branch never hands
            // startUpgrade null or an empty string.
            if (!TextUtils.isEmpty(data)) {
                CloudBizProcessor.getInstance(context).startUpgrade(data);
            } else {
                LocalLog.d(TAG, "data empty");
            }

        } else if (TextUtils.equals(action, CloudBizProcessor.UPGRADE_SETTING_CHANGE)) {
            String etag = intent.getStringExtra("settings_etag");
            // Only the etag upgradeSetting is handled. Its settings_data is passed on even when
            // null or empty, unlike the command branch above.
            if ("upgradeSetting".equals(etag)) {
                String data = intent.getStringExtra("settings_data");
                CloudBizProcessor.getInstance(context).processSettingChange(data);
            }
        } else if (TextUtils.equals(action, ACTION_SEND_NEWVERSION_NOTICE)) {
            LocalLog.d(TAG, "ACTION_SEND_NEWVERSION_NOTICE");
            CloudBizProcessor.getInstance(context).sendNewVersionNotice();
        }
    }

    /**
     * Needs mAlarmManager to have been fetched by onReceive first. The upload state is marked as
     * delayed before the alarm is armed.
     */
    public void setNewVersionAlarm(Context context) {
        LocalLog.d(TAG, "setNewVersionAlarm");
        DataBase.setNewVersionUploadState(CloudBizProcessor.UPLOAD_NEW_VERSION_WITH_DELAY);

        Intent i = new Intent(ACTION_SEND_NEWVERSION_NOTICE);
        // Request code 0 and the same action give an equal PendingIntent on every call, so arming
        // again replaces the pending alarm rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The delay is 10 * 60 * 1000 = 600,000 ms in a debuggable build, otherwise 4 * 60 * 60 *
        // 1000 = 14,400,000 ms. ELAPSED_REALTIME_WAKEUP counts sleep time and wakes the device
        // when the alarm fires.
        long alarmStartTime = SystemClock.elapsedRealtime() + SEND_NEWVERSION_NOTICE_DELAY;

        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmStartTime, pi);
    }
}
