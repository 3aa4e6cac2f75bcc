/*
 * Turns OTA update state and error code pairs into one status-bar notification and, after a
 * successful install, sends explicit broadcasts to four receiver components. sendNotification(int,
 * int) picks the title, content, ongoing and priority values and sets the shared notifyId and
 * groupId fields. It then calls sendNotification(String, String, boolean, boolean), which builds
 * through getChannelNotification on API 26 and later or getNotification_25 below, reading those
 * fields at build time. errAction makes the same choice for the failure state. Some states also
 * write the OTA_DOWNLOAD_ON global setting, and the NotificationManager is fetched once and
 * cached.
 */
package com.huawei.wearable.ota.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.huawei.wearable.ota.R;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.LocalLog;

/**
 * This class is the manager of the notifications
 */
public class UpdateNotification extends ContextWrapper {
    private static final String TAG = "UpdateNotification";

    /**
     * android os version
     */
    private static final int VERSION_BUILD = 26;

    /**
     * Shared by both PendingIntent calls; with the same request code, intent and flags 0, later
     * calls return the existing PendingIntent rather than a new one.
     */
    private static final int REQUEST_CODE = 300;

    /**
     * One channel id for every notification, so all posts share a single channel however often
     * createNotificationChannel runs.
     */
    private static final String CHANNEL_ID = "com.huawei.wearable.ota";

    private static final int NOTIFY_TYPE = 2;

    /**
     * Flag value meaning the alarm-clock broadcast was already sent; sendNotifierToAlarmClock
     * returns early when it reads it.
     */
    private static final int NOT_NEED_SYNC_ALARM = 1;

    /**
     * Settings.Global key holding that flag; it reads as 0 when unset and is set to 1 just before
     * the first broadcast.
     */
    private static final String FLAG_SYNC_ALARMCLOCK_AFTER_OTA = "sync_alarmclock_after_ota";

    /**
     * Settings.Global key set to 1 on DOWNLOADING and to 0 on DOWNLOAD_PAUSE or
     * PACKAGE_MD5_VERIFIED; other states leave it unchanged.
     */
    private static final String OTA_DOWNLOAD_ON = "ota_download_on";

    /**
     * Each action below is paired with a package and receiver class, and setClassName makes every
     * broadcast explicit to that one component.
     */
    private static final String ACTION_ALARMCLOCK_REINSTALL = "com.huawei.kidwatch.alarmclock.ACTION_REINSTALL";

    private static final String ALARMCLOCK_PACKAGE_NAME = "com.huawei.kidwatch.alarmclock";

    private static final String ALARMCLOCK_RECEIVER_CLASS_NAME = "com.huawei.kidwatch.alarmclock.AlarmReceiver";

    private static final String VIDEOCHAT_PACKAGE_NAME = "com.huawei.kidwatch.videochat";

    private static final String VIDEOCHAT_RECEIVER_CLASS_NAME = "com.huawei.kidwatch.videochat.receiver.HwAddContactReceiver";

    private static final String ACTION_VIDEOCHAT_WHITE_LIST_CHANGE = "com.huawei.intent.action.ACTION_VIDEOCHAT_WHITE_LIST_CHANGE";

    /**
     * Passed to sendBroadcast, so only a receiver holding this permission gets the video-chat
     * broadcast.
     */
    private static final String VIDEOCHAT_CHANGE_PERMISSION = "com.huawei.commonsettings.permission.VIDEOCHAT_CHANGE_PERMISSION";

    private static final String ACTION_COMMONSETTINGS_APP_MARKET_BLACK_LIST_CHANGE = "com.huawei.intent.action.ACTION_COMMONSETTINGS_APP_MARKET_BLACK_LIST_UPDATE";

    private static final String COMMONSETTINGS_PACKAGE_NAME = "com.huawei.kidwatch.commonsetting";

    private static final String COMMONSETTINGS_RECEIVER_CLASS_NAME = "com.huawei.kidwatch.commonsetting.utils.SettingsRceiver";

    private static final String ACTION_ACCOUNT_APP_UPDATE_ACCOUNT_VISIABLE = "com.huawei.intent.action.ACTION_UPDATE_ACCOUNT_VISIABLE";

    private static final String ACCOUNT_PACKAGE_NAME = "com.huawei.wearable.hwid";

    private static final String ACCOUNT_RECEIVER_CLASS_NAME = "com.huawei.wearable.hwid.receiver.UpgradeActionReceiver";

    /**
     * Same object as the wrapper's base context; used for resources, settings, broadcasts and
     * PendingIntents.
     */
    private Context mContext;

    /**
     * Null until getManager first runs, then reused for every cancel and notify.
     */
    private NotificationManager manager;

    /**
     * Id used for both cancel and notify. It is reset to 1 at the start of each state call and set
     * to 2 only for a successful install, so that notification sits beside the id-1 one instead of
     * replacing it.
     */
    private int notifyId = 1;

    /**
     * Group key passed to setGroup. It is kept equal to notifyId as a string ("1" or "2") and must
     * change with it, because the builders read it when they are called.
     */
    private String groupId = String.valueOf(notifyId);

    public UpdateNotification(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Maps a state/error code pair to one notification. Branch order matters: 1/1017 must come
     * before the bare state 1 check so it clears only id 1 and not everything. State 7 with error
     * code 1012 matches no branch, so it posts nothing and writes no setting. State 2 posts from
     * errAction, leaving content empty here so nothing is posted twice.
     */
    public void sendNotification(int state, int errCode) {
        // Empty content means post nothing: branches that only cancel, or that delegate to
        // errAction, leave it empty so the check at the end skips posting.
        String content = "";
        String title = "";
        boolean priority = false;
        boolean ongoing = true;
        // Resetting here stops an id of 2 left by an earlier success call from carrying over into
        // later progress notifications.
        notifyId = 1;
        groupId = String.valueOf(notifyId);
        if (state == Constant.UpdateState.NEW_VERSION_NOT_FOUND && errCode == Constant.ERR.SYSTEM_ROOT) {
            // Cancels only id 1, so a success notification under id 2 stays.
            getManager().cancel(1);
        } else if (state == Constant.UpdateState.NEW_VERSION_AVAILABLE) {
            // new version
            content = mContext.getResources().getString(R.string.find_new_version) + getBuildNum();
            title = mContext.getResources().getString(R.string.new_version_available);
        } else if (state == Constant.UpdateState.UPDATE_FAIL) {
            // error action
            errAction(state, errCode);
        } else if (state == Constant.UpdateState.READY && errCode == Constant.ERR.INSTALL_SUCCESS) {
            content = mContext.getResources().getString(R.string.soft_update_finish);
            title = mContext.getResources().getString(R.string.soft_update_success);
            // Dismissible: with ongoing false the builders also turn on auto-cancel, so a tap
            // removes it.
            ongoing = false;
            notifyId = 2;
            groupId = String.valueOf(notifyId);
            // The boolean resource decides only the video-chat broadcast; the alarm-clock,
            // common-settings and account broadcasts go out on every call that reaches this
            // branch, before the notification is posted.
            boolean reflush = mContext.getResources().getBoolean(R.bool.config_V2VideoChatSupport);
            sendNotifierToVideoChat(mContext, reflush);
            sendNotifierToAlarmClock(mContext);
            sendNotifierToCommonSettings(mContext);
            sendNotifierToAccount(mContext);
        } else if (state == Constant.UpdateState.DOWNLOAD_PAUSE && errCode != Constant.ERR.DEVICE_SHUT_DOWN) {
            // download paused
            priority = true;
            // This is the only branch that asks for IMPORTANCE_HIGH. A DOWNLOAD_PAUSE whose
            // errCode is DEVICE_SHUT_DOWN does not enter it.
            content = mContext.getResources().getString(R.string.click_to_view);
            title = mContext.getResources().getString(R.string.download_paused_by_user);
            Settings.Global.putInt(mContext.getContentResolver(), OTA_DOWNLOAD_ON, 0);
        } else if (state == Constant.UpdateState.DOWNLOADING) {
            // downloading
            content = mContext.getResources().getString(R.string.click_to_view);
            title = mContext.getResources().getString(R.string.downloading);
            Settings.Global.putInt(mContext.getContentResolver(), OTA_DOWNLOAD_ON, 1);
        } else if (state == Constant.UpdateState.PACKAGE_MD5_VERIFIED) {
            // downloaded
            content = mContext.getResources().getString(R.string.click_to_view);
            title = mContext.getResources().getString(R.string.download_complete);
            Settings.Global.putInt(mContext.getContentResolver(), OTA_DOWNLOAD_ON, 0);
        } else if (state == Constant.UpdateState.INSTALL_PAUSE) {
            // install pause
            content = mContext.getResources().getString(R.string.click_to_view);
            title = mContext.getResources().getString(R.string.install_pause);
        } else if (state == Constant.UpdateState.NEW_VERSION_NOT_FOUND) {
            // clear all notifications
            getManager().cancelAll();
        }
        // Posts with the notifyId and groupId values chosen above.
        if (!TextUtils.isEmpty(content)) {
            sendNotification(title, content, priority, ongoing);
        }
    }

    /**
     * Error codes 1010, 1008 and 1009 all give the same dismissible failure notification. Any other
     * error code removes notification 1 without posting.
     */
    private void errAction(int state, int errCode) {
        // Same empty-content rule as the caller; the unmatched branch leaves content empty and
        // only cancels.
        String content = "";
        String title = "";
        boolean ongoing = true;
        if (errCode == Constant.ERR.INSTALL_FAIL) {
            ongoing = false;
            content = mContext.getResources().getString(R.string.try_again_later);
            title = mContext.getResources().getString(R.string.update_fail);
        } else if (errCode == Constant.ERR.PACKAGE_MD5_ERROR || errCode == Constant.ERR.UNAVAILABLE_URI) {
            ongoing = false;
            content = mContext.getResources().getString(R.string.try_again_later);
            title = mContext.getResources().getString(R.string.update_fail);
        } else {
            // clear notification
            getManager().cancel(1);
        }

        if (!TextUtils.isEmpty(content)) {
            // Passing priority false selects IMPORTANCE_LOW; the id is the notifyId the caller
            // reset to 1.
            sendNotification(title, content, false, ongoing);
        }
    }

    /**
     * Sends nothing when reflush is false; otherwise it sends one explicit broadcast limited by
     * VIDEOCHAT_CHANGE_PERMISSION.
     */
    private void sendNotifierToVideoChat(Context context, boolean reflush) {
        if (reflush) {
            Intent intent = new Intent(ACTION_VIDEOCHAT_WHITE_LIST_CHANGE);
            intent.setClassName(
                    VIDEOCHAT_PACKAGE_NAME,
                    VIDEOCHAT_RECEIVER_CLASS_NAME);
            context.sendBroadcast(intent, VIDEOCHAT_CHANGE_PERMISSION);
        }
    }

    private void sendNotifierToAlarmClock(Context context) {
        // One-shot guard: the flag reads 0 when unset, so the first success writes 1 and
        // broadcasts, and every later success reads 1 and returns. The flag is written before
        // sending, so a later call will not send again.
        int syncFlag =
                Settings.Global.getInt(mContext.getContentResolver(), FLAG_SYNC_ALARMCLOCK_AFTER_OTA, 0);
        LocalLog.i(TAG, "sendNotifierToAlarmClock syncFlag " + syncFlag);
        if (syncFlag == NOT_NEED_SYNC_ALARM) {
            return;
        }
        Settings.Global.putInt(mContext.getContentResolver(), FLAG_SYNC_ALARMCLOCK_AFTER_OTA, 1);
        Intent intent = new Intent(ACTION_ALARMCLOCK_REINSTALL);
        // FLAG_RECEIVER_FOREGROUND lets the receiver run at foreground priority.
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.setClassName(
                ALARMCLOCK_PACKAGE_NAME,
                ALARMCLOCK_RECEIVER_CLASS_NAME);
        context.sendBroadcast(intent);
    }

    /**
     * Unconditional explicit broadcast with no permission; the account notifier below follows the
     * same pattern.
     */
    private void sendNotifierToCommonSettings(Context context) {
        LocalLog.i(TAG, "sendNotifierToCommonSettings");
        Intent intent = new Intent(ACTION_COMMONSETTINGS_APP_MARKET_BLACK_LIST_CHANGE);
        intent.setClassName(
                COMMONSETTINGS_PACKAGE_NAME,
                COMMONSETTINGS_RECEIVER_CLASS_NAME);
        context.sendBroadcast(intent);
    }

    private void sendNotifierToAccount(Context context) {
        LocalLog.i(TAG, "sendNotifierToAccount");
        Intent intent = new Intent(ACTION_ACCOUNT_APP_UPDATE_ACCOUNT_VISIABLE);
        intent.setClassName(
                ACCOUNT_PACKAGE_NAME,
                ACCOUNT_RECEIVER_CLASS_NAME);
        context.sendBroadcast(intent);
    }

    /**
     * Both paths cancel notifyId before notify, so an existing notification is removed and posted
     * again rather than updated in place. On API 26 and later the channel is created first, with
     * importance taken from priority. Because the method is public, it uses whatever notifyId and
     * groupId the last state call left.
     */
    public void sendNotification(String title, String content, boolean priority, boolean ongoing) {
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= VERSION_BUILD) {
            createNotificationChannel(priority);
            Notification.Builder builder = getChannelNotification(title, content, ongoing);
            notification = builder.build();
            getManager().cancel(notifyId);
            getManager().notify(notifyId, notification);
        } else {
            NotificationCompat.Builder builder = getNotification_25(title, content, ongoing);
            notification = builder.build();
            getManager().cancel(notifyId);
            getManager().notify(notifyId, notification);
        }
    }

    /**
     * Returns the second space-separated token of the firmware version, or the whole string when
     * splitting gives one token. Example: "X 123 Y" gives "123"; "X123" gives "X123"; " 123"
     * splits into "" and "123" and so gives "123".
     */
    private String getBuildNum() {
        String version = DataBase.readFirmwareVersionID();
        String build;
        String[] version_string = version.split(" ");
        if (version_string != null && version_string.length > 1) {
            build = version_string[1];
        } else {
            build = version;
        }
        return build;
    }

    /**
     * Creates the notification channel used on Android 8.0 and later
     */
    @SuppressLint("NewApi")
    public void createNotificationChannel(boolean priority) {
        // Maps priority to IMPORTANCE_HIGH or IMPORTANCE_LOW and registers the channel under
        // CHANNEL_ID; it is called before every post on API 26 and later.
        int importance;
        if (priority) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        } else {
            importance = NotificationManager.IMPORTANCE_LOW;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "WearOta", importance);
        getManager().createNotificationChannel(channel);
    }

    /**
     * Lazily gets the notification manager
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * Returns null only for a null context; otherwise it returns an explicit MainActivity intent
     * carrying the notification action.
     */
    public Intent getMainActivity(Context context) {
        Intent intent = null;
        if (context != null) {
            intent = new Intent(context, MainActivity.class);
        }
        if (intent != null) {
            intent.setAction("com.huawei.wearable.ota.ACTION_NOTIFICATION");
        }
        return intent;
    }

    /**
     * Channel builder for API 26 and later. Auto-cancel is the inverse of ongoing, so ongoing
     * notifications stay until cancelled in code while dismissible ones go away when tapped; a tap
     * opens MainActivity through the shared PendingIntent.
     */
    @SuppressLint("NewApi")
    public Notification.Builder getChannelNotification(String title, String content, boolean ongoing) {
        PendingIntent pI = PendingIntent.getActivity(mContext, REQUEST_CODE, getMainActivity(mContext), 0);
        Notification.Builder builder =
                new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(R.drawable.system_update)
                        .setOngoing(ongoing)
                        .setAutoCancel(!ongoing)
                        .setGroup(groupId)
                        .setContentIntent(pI);
        return builder;
    }

    /**
     * Variant for API levels below 26, built without a channel; it sets the same fields, so both
     * paths show the same content.
     */
    public NotificationCompat.Builder getNotification_25(String title, String content, boolean ongoing) {
        PendingIntent pI = PendingIntent.getActivity(mContext, REQUEST_CODE, getMainActivity(mContext), 0);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(R.drawable.system_update)
                        .setOngoing(ongoing)
                        .setAutoCancel(!ongoing)
                        .setGroup(groupId)
                        .setContentIntent(pI);
        return builder;
    }

}
