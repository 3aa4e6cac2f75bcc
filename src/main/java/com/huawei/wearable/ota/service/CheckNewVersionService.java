/*
 * Runs the firmware update check and reconciles persisted update state when the service is started
 * with a check, cloud-update or test action. onStartCommand records where the start came from,
 * rejects rooted devices, and routes check or cloud actions to init and test actions to
 * DoTestAction. init either settles an install that was in progress before a boot, re-reports a
 * stored failure, or begins a chain of worker threads. Each worker posts its result to
 * ThreadHandler on the main looper, which saves the new state in DataBase and starts the next
 * step: version check, then file list, then change log, then processCheckSuccess. A bound client
 * gets the service through MyBinder and receives state messages through setUIHandler, while
 * sendMessage sends each state both to that client and to the notification and cloud reporters.
 */
package com.huawei.wearable.ota.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.huawei.wearable.ota.WearableOtaApplication;
import com.huawei.wearable.ota.protocol.XmlManager;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.ui.UpdateNotification;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;

import java.lang.ref.SoftReference;

/**
 * Its per-start flags (isCloudCmd, allowMobile and the two receiver flags) are overwritten on
 * every onStartCommand, and later handler callbacks read whatever values the most recent start
 * set.
 */
public class CheckNewVersionService extends Service {
    private static final String TAG = "CheckService";

    /**
     * Values of the "from" extra compared in onStartCommand: boot complete selects the
     * discretized-alarm path in init, and MainActivity skips the ready-time wait.
     */
    private static final String FROM_VALUE_RECEIVER_BOOT_COMPLETE = "receiver_boot_complete";

    private static final String FROM_VALUE_MAINACTIVITY = "MainActivity";
    /**
     * Global settings keys that init resets to 0 after a build change is confirmed on boot.
     */
    private static final String UPLOAD_INSTALLED_IINFO = "uploadInstalledAppInfo";
    private static final String UPLOAD_MARKET_APPINFO = "uploadMarketAppInfo";
    private static final String REPORT_WEICE_ID = "report.weice.id";
    private Context mContext = null;
    private Handler mUIRefreshHandler = null;
    /**
     * Created during field initialization with the no-argument Handler constructor, so it is bound
     * to the looper of the thread that builds the service, and worker threads post their results
     * to it.
     */
    private ThreadHandler mThreadHandler = new ThreadHandler(this);
    /**
     * True when the start used ACTION_START_UPDATE_BY_CLOUD; it skips the stored-failure branch in
     * init, forces a cloud download on success, and suppresses the cloud report of
     * NEW_VERSION_AVAILABLE.
     */
    private boolean isCloudCmd = false;
    /**
     * Read from the "allowMobile" extra on each start and defaults to false; only the cloud paths
     * use it.
     */
    private boolean allowMobile = false;
    private boolean receiverBootComplete = false;
    private boolean receiverMainActivity = false;

    private UpdateNotification mNotification;

    /**
     * max wait ready time, 30s
     */
    private static final int MAX_CHECK_WAIT_TIME = 30 * 1000;

    /**
     * Starts the service with the check action, and "from" tags the caller so init can choose the
     * boot, main-activity or ordinary path.
     */
    public static void startCheck(Context context, String from) {
        Intent intent = new Intent(context, CheckNewVersionService.class);
        intent.setAction(Constant.ACTION_START_CHECK_NEW_VERSION);
        intent.putExtra("from", from);
        context.startService(intent);
    }

    /**
     * Auto install is persisted before the service is even started, so it holds even if the
     * service later rejects the command.
     */
    public static void startUpdateByBizCloud(Context context, String from, boolean allowMobile) {
        DataBase.setAutoInstall(true);
        Intent intent = new Intent(context, CheckNewVersionService.class);
        intent.setAction(Constant.ACTION_START_UPDATE_BY_CLOUD);
        intent.putExtra("from", from);
        intent.putExtra("allowMobile", allowMobile);
        context.startService(intent);
    }

    /**
     * The trigger is now plus the success or failure period; for example a period of 3600000 ms at
     * time T gives an alarm at T + 3600000, and that time is also saved as the next check time.
     */
    public static void scheduleNextCheck(boolean isSuccess) {
        long triggerTime = System.currentTimeMillis() + DataBase.getCheckPeriod(isSuccess);
        Utility.registeredAlarm(triggerTime, Utility.getCheckNewVersionSender());
        DataBase.setNextCheckTime(triggerTime);
        LocalLog.i(TAG, "now : " + Utility.timeStamp2Date(System.currentTimeMillis()) + "schedule next check to "
                + Utility.timeStamp2Date(triggerTime));
    }

    /**
     * Unlike scheduleNextCheck, this registers the alarm without saving a next check time in
     * DataBase.
     */
    public static void scheduleBootCompleteDiscretizationCheckTime() {
        long triggerTime = Utility.makeDiscretizationCheckTime();
        Utility.registeredAlarm(triggerTime, Utility.getCheckNewVersionSender());
        LocalLog.i(TAG, "schedule bootComplete discretization check time " + Utility.timeStamp2Date(triggerTime));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LocalLog.i(TAG, "onBind, intent:" + intent.getAction());
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LocalLog.d(TAG, "onUnbind");
        // Dropping the handler makes refreshUI a no-op until a client binds and calls setUIHandler
        // again.
        mUIRefreshHandler = null;
        return super.onUnbind(intent);
    }

    /**
     * Pushes the persisted state right away, so a newly bound UI shows the current state without
     * waiting for the next transition.
     */
    public void setUIHandler(Handler handler) {
        mUIRefreshHandler = handler;
        refreshUI(DataBase.readCurrentState(), DataBase.readErrCode());
    }

    private void refreshUI(int state, int errCode) {
        if (mUIRefreshHandler != null) {
            // The state becomes the message's what and the error code, boxed as an Integer,
            // becomes its obj.
            Message msg = mUIRefreshHandler.obtainMessage(state, errCode);
            mUIRefreshHandler.sendMessage(msg);
        }
    }

    /**
     * Every state change that passes through here reaches both the bound UI and NotifyState, which
     * covers the notification and the cloud report.
     */
    private void sendMessage(int state, int errCode) {
        refreshUI(state, errCode);
        NotifyState(state, errCode);
    }

    private final IBinder binder = new MyBinder();

    /**
     * Returns the service instance itself, so an in-process client can call setUIHandler on it
     * directly.
     */
    public class MyBinder extends Binder {
        public CheckNewVersionService getService() {
            return CheckNewVersionService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalLog.d(TAG, "on create");
        mContext = this;
        mNotification = new UpdateNotification(mContext);
    }

    @Override
    public void onDestroy() {
        LocalLog.d(TAG, "on Destroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action carries no command, so nothing runs and the system is asked not
        // to restart the service for it.
        if (intent == null || intent.getAction() == null) {
            LocalLog.e(TAG, "check service command error, intent/action is null");
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        String from = intent.getStringExtra("from");
        // Both flags are reset on every start; a missing or unknown "from" clears both.
        if (TextUtils.equals(from, FROM_VALUE_RECEIVER_BOOT_COMPLETE)) {
            receiverBootComplete = true;
            receiverMainActivity = false;
        } else if (TextUtils.equals(from, FROM_VALUE_MAINACTIVITY)) {
            receiverMainActivity = true;
            receiverBootComplete = false;
        } else {
            receiverBootComplete = false;
            receiverMainActivity = false;
        }
        allowMobile = intent.getBooleanExtra("allowMobile", false);
        LocalLog.i(TAG, "on start by intent:" + action + ", from:" + from + ", allowMobile:" + allowMobile);

        // The root check comes before action dispatch, so a rooted device fails even test commands
        // with SYSTEM_ROOT.
        if (Utility.isRooted()) {
            LocalLog.e(TAG, "the watch is rooted.");
            processCheckFail(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.SYSTEM_ROOT);
        } else if (TextUtils.equals(action, Constant.ACTION_START_UPDATE_BY_CLOUD)
                || TextUtils.equals(action, Constant.ACTION_START_CHECK_NEW_VERSION)) {
            isCloudCmd = TextUtils.equals(action, Constant.ACTION_START_UPDATE_BY_CLOUD);
            init();
        } else if (TextUtils.equals(action, Constant.ACTION_OTA_TEST)) {
            DoTestAction(intent);
        }

        // Returns the base Service default start mode rather than START_NOT_STICKY.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Chooses one of three paths from the persisted state: finishing an install after a boot,
     * re-reporting a stored failure, or starting or refreshing a version check.
     */
    private void init() {
        int currentState = DataBase.readCurrentState();
        int lastErrCode = DataBase.readErrCode();
        boolean isWatchBinded = DataBase.isWatchBinded();
        LocalLog.i(TAG, "init>>> update state:" + Constant.UpdateState.toString(currentState) + ", err code:" + Constant
                .ERR.toString(lastErrCode) + ", watch binded :" + isWatchBinded);
        // Time since the download started, sent with the update report; for example a download
        // started 600000 ms ago gives 600000.
        long reportDuration = System.currentTimeMillis() - DataBase.readStartDownloadTime();
        // Only a boot-complete start settles an install; the build IDs are compared
        // case-insensitively, and a mismatch means the device did not boot into the expected
        // build.
        if (currentState == Constant.UpdateState.INSTALLING && receiverBootComplete) {
            if (!TextUtils.equals(Utility.getCurrentBuildId().toLowerCase(), DataBase.readFirmwareVersionID()
                    .toLowerCase())) {
                DataBase.setCurrentState(Constant.UpdateState.UPDATE_FAIL, Constant.ERR.INSTALL_FAIL);
                NotifyState(Constant.UpdateState.UPDATE_FAIL, Constant.ERR.INSTALL_FAIL);

                UpdateProcessor.startReportUpdateState(XmlManager.ReportXml.OPERATE_UPDATE_FAIL, reportDuration,
                        Utility.getReportUrl(), mThreadHandler);

                // The failure period is used, so the next check comes on the failure schedule.
                scheduleNextCheck(false);

                BdReport.reportUpdateFail(lastErrCode, Utility.getCurrentBuildId(), DataBase.readFirmwareVersionID(),
                        Utility.getFileSize(Utility.getPackagePath()));
                LocalLog.e(TAG, ">>>" + "System update fail, expected build:" + DataBase.readFirmwareVersionID()
                        + ", but now :" + Utility.getCurrentBuildId());
            } else {
                // update success
                DataBase.setCurrentState(Constant.UpdateState.READY, Constant.ERR.INSTALL_SUCCESS);
                // The success branch reports and resets firmware data but schedules no next check
                // here.
                UpdateProcessor.startReportUpdateState(XmlManager.ReportXml.OPERATE_UPDATE_SUCCESS, reportDuration,
                        Utility.getReportUrl(), mThreadHandler);
                NotifyState(Constant.UpdateState.READY, Constant.ERR.INSTALL_SUCCESS);
                // Clears these three global settings to 0 so they start from 0 on the new build.
                Settings.Global.putInt(WearableOtaApplication.getInstance().getContentResolver(),
                        UPLOAD_INSTALLED_IINFO, 0);
                Settings.Global.putInt(WearableOtaApplication.getInstance().getContentResolver(),
                        UPLOAD_MARKET_APPINFO, 0);
                Settings.Global.putInt(WearableOtaApplication.getInstance().getContentResolver(), REPORT_WEICE_ID, 0);
                BdReport.reportUpdateSuccess(Utility.getCurrentBuildId(), Utility.Battery.getLevel());
                LocalLog.i(TAG, ">>>System update success to " + Utility.getCurrentBuildId() + "<<<");
                // Runs after the log line because the log reads the current build, while the reset
                // clears the stored firmware data.
                DataBase.resetFwData();
            }

            // A cloud command re-enables auto install and Wi-Fi download and applies its own
            // mobile permission; any other start turns mobile auto download off.
            if (isCloudCmd) {
                DataBase.setAutoInstall(true);
                DataBase.setWifiAutoDownload(true);
                DataBase.setMobileAutoDownload(allowMobile);
            } else {
                DataBase.setMobileAutoDownload(false);
            }

            // The update package is deleted whatever the outcome, and the service stops because
            // this path starts no check.
            Utility.deleteFile(Utility.getPackagePath());
            stopSelf();

        } else if (currentState == Constant.UpdateState.UPDATE_FAIL && !isCloudCmd) {
            LocalLog.d(TAG, "UpdateState.UPDATE_FAIL");
            // A stored failure is only re-sent to the UI and notification and scheduled with the
            // success period; cloud commands skip this branch and start a fresh check instead.
            processUpdateFail(currentState, lastErrCode);

        } else {
            LocalLog.d(TAG, "currentState = " + currentState);
            //if night mode , do check after 10s
            if (Settings.System.getInt(WearableOtaApplication
                    .getInstance()
                    .getContentResolver(), Constant.IS_NIGHT_PERIOD_MODE, Constant.NIGHT_DEFAULT) != 0) {
                // Night mode sends control to the delayed check and returns before the state range
                // test, so an update already in progress is not refreshed here.
                startNightCheckNewVersion();
                return;
            }

            // Depends on the numeric order of UpdateState: states up to NEW_VERSION_AVAILABLE or
            // above INSTALLING start a new check, and states between them mean a download or
            // install is underway.
            if (currentState <= Constant.UpdateState.NEW_VERSION_AVAILABLE || currentState > Constant.UpdateState.INSTALLING) {
                if (!Utility.isNetworkAvailable(mContext)) {
                    processCheckFail(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.NETWORK_UNAVAILABLE);
                } else if (receiverBootComplete) {
                    // At boot no check runs now; a discretized alarm is set and the service is
                    // left running, with no stopSelf on this path.
                    scheduleBootCompleteDiscretizationCheckTime();
                } else {
                    // unless started from the main activity, wait until the last ready time is old enough
                    if (!receiverMainActivity && !checkLastReadyTime()) {
                        // Returns without scheduling or stopping, so the service waits for the
                        // next start command.
                        return;
                    }
                    startCheckNewVersion();
                }
            } else {
                // already start download then just refresh state
                LocalLog.i(TAG, "already start download, check done.");
                // Re-sends the current state through the success path, which also schedules the
                // next check and may start a download.
                processCheckSuccess(currentState, lastErrCode);
            }
        }
    }

    /**
     * The CHECKING state is written before the delay, so anything reading DataBase sees CHECKING
     * during the wait; the Handler is bound to the calling thread's looper.
     */
    private void startNightCheckNewVersion() {
        LocalLog.d(TAG, "start night check");
        DataBase.setCurrentState(Constant.UpdateState.CHECKING, Constant.ERR.OK);
        new Handler().postDelayed(() -> {
            // Network availability is tested only after the delay, not when the night check is
            // scheduled.
            if (!Utility.isNetworkAvailable(mContext)) {
                processCheckFail(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.NETWORK_UNAVAILABLE);
                return;
            }
            LocalLog.d(TAG, "do check 10s later");
            CloudBizProcessor.getInstance(mContext).reportStateToCloud(Constant.UpdateState.CHECKING, Constant.ERR.OK);
            UpdateProcessor.CheckNewVersionEX checkTask = new UpdateProcessor.CheckNewVersionEX(mThreadHandler,
                    Utility.getCheckExUrl());
            Thread checkThread = new Thread(checkTask, "CheckNewVersionEX");
            checkThread.start();
        }, Constant.NIGHT_PERIOD_REQUEST_TIMOUT);
    }

    /**
     * True only when more than 30000 ms have passed since the last ready time; for example 25000
     * gives false and 31000 gives true.
     */
    private boolean checkLastReadyTime() {
        long timePass = System.currentTimeMillis() - DataBase.getLastReadyTime();
        return timePass > MAX_CHECK_WAIT_TIME;
    }

    private boolean isNewVersionInfoAvailable(XmlManager.NewVersionInfoXML info) {
        // Only the first component is inspected, and it must have a non-empty url.
        if (info == null || info.COMPONENTS == null || info.COMPONENTS.get(0) == null || TextUtils.isEmpty(info
                .COMPONENTS.get(0).url)) {
            LocalLog.e(TAG, "new version info err");
            return false;
        }
        return true;
    }

    /**
     * Begins the chain: ThreadHandler reacts to CHECK_SUCCESS by pulling the file list and to
     * NEW_VERSION_NOT_FOUND by failing the check.
     */
    private void startCheckNewVersion() {
        LocalLog.i(TAG, "start check");
        DataBase.setCurrentState(Constant.UpdateState.CHECKING, Constant.ERR.OK);
        CloudBizProcessor.getInstance(mContext).reportStateToCloud(Constant.UpdateState.CHECKING, Constant.ERR.OK);
        UpdateProcessor.CheckNewVersionEX checkTask = new UpdateProcessor.CheckNewVersionEX(mThreadHandler, Utility
                .getCheckExUrl());
        Thread checkThread = new Thread(checkTask, "CheckNewVersionEX");
        checkThread.start();
    }

    private void startPullFileList(XmlManager.NewVersionInfoXML info) {
        if (!isNewVersionInfoAvailable(info)) {
            processCheckFail(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.PULL_FILE_LIST_FAILED);
            return;
        }

        // save firmware info
        DataBase.saveNewFirmwareInfo(info);

        LocalLog.i(TAG, "start pull file list");
        // Built after saveNewFirmwareInfo so the base URL comes from the version just received;
        // the reserve URL stays null when no reserve base is stored.
        String Url = DataBase.readFirmwareUrl() + Constant.FULL_DOWNLOAD_PATH + Constant.FILE_LIST;
        String ReserveUrl = null;
        if (!TextUtils.isEmpty(DataBase.readFirmwareReserveUrl())) {
            ReserveUrl = DataBase.readFirmwareReserveUrl() + Constant.FULL_DOWNLOAD_PATH + Constant.FILE_LIST;
        }

        UpdateProcessor.PullFileList pullFileListTask = new UpdateProcessor.PullFileList(Url, ReserveUrl,
                mThreadHandler);
        Thread checkThread = new Thread(pullFileListTask, "PullFileList");
        checkThread.start();
    }

    private void startPullChangeLog(XmlManager.FileListXML fileList) {
        // A file list that fails validation ends the check with PULL_CHANGE_LOG_FAILED before
        // anything is stored.
        if (!XmlManager.isFileListAvailable(fileList)) {
            processCheckFail(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.PULL_CHANGE_LOG_FAILED);
            return;
        }

        // save file list info
        DataBase.addFileListInfo(fileList);

        // The change log sub path is read after addFileListInfo has stored the file list.
        String Url = DataBase.readFirmwareUrl() + Constant.FULL_DOWNLOAD_PATH + DataBase.readChangeLogSubPath();
        String ReserveUrl = null;
        if (!TextUtils.isEmpty(DataBase.readFirmwareReserveUrl())) {
            ReserveUrl = DataBase.readFirmwareReserveUrl() + Constant.FULL_DOWNLOAD_PATH + DataBase.readChangeLogSubPath();
        }

        LocalLog.i(TAG, "start pull change log");
        UpdateProcessor.PullChangeLog pullChanLogTask = new UpdateProcessor.PullChangeLog(Url, ReserveUrl,
                mThreadHandler);
        Thread checkThread = new Thread(pullChanLogTask, "PullChangeLog");
        checkThread.start();
    }

    /**
     * Persists the failure, notifies the UI and cloud, schedules on the failure period, reports,
     * and stops the service.
     */
    private void processCheckFail(int updateState, int errCode) {
        DataBase.setCurrentState(updateState, errCode);
        sendMessage(updateState, errCode);
        scheduleNextCheck(false);
        BdReport.reportNoNewVersion(errCode, Utility.getCurrentBuildId());
        stopSelf();
    }

    /**
     * Does not write the state itself; callers have already persisted it, or it is the state read
     * in init.
     */
    private void processCheckSuccess(int updateState, int errCode) {
        sendMessage(updateState, errCode);
        scheduleNextCheck(true);
        BdReport.reportNewVersion(Utility.getCurrentBuildId(), DataBase.readFirmwareVersionID(), DataBase
                .readPackageSize());
        LocalLog.i(TAG, "new version fonded, Local:" + Utility.getCurrentBuildId() + ", Target:" + DataBase
                .readFirmwareVersionID() + ", wifi auto download:" + DataBase.isWifiAutoDownload() + ", mobile auto " +
                "download:" + DataBase.isMobileAutoDownload());
        // An exact, case-sensitive match on the build ID stops the service before any download,
        // unlike the case-insensitive compare in init.
        if (TextUtils.equals(Utility.getCurrentBuildId(), DataBase.readFirmwareVersionID())) {
            LocalLog.i(TAG, "the version " + Utility.getCurrentBuildId() + " is same not need to update");
            stopSelf();
            return;
        }

        // In the auto-update scene the user's pause is cleared and the auto-update alarm is armed.
        if (DataBase.isOnAutoUpdateScene()) {
            DataBase.setPausedDownloadByUser(false);
            Utility.registeredAlarm(Utility.getAutoUpdateTriggerTime(), Utility.getAutoUpdateSender());
        }

        // A cloud command always starts a download, while an ordinary check does so only when
        // Wi-Fi or mobile auto download is on.
        if (isCloudCmd) {
            DownloadService.startDownloadByCloud(mContext, "CheckService", allowMobile);
        } else if (DataBase.isWifiAutoDownload() || DataBase.isMobileAutoDownload()) {
            DownloadService.startDownload(mContext, "check_service_auto");
        }

        stopSelf();
    }

    private void processUpdateFail(int updateState, int errCode) {
        sendMessage(updateState, errCode);
        // Uses the success period even though the stored state is a failure.
        scheduleNextCheck(true);
        stopSelf();
    }

    /**
     * Recreates the notification if it is missing, and skips the cloud report only when a cloud
     * command reaches NEW_VERSION_AVAILABLE.
     */
    private void NotifyState(int state, int errCode) {
        if (mNotification == null) {
            mNotification = new UpdateNotification(mContext);
        }

        mNotification.sendNotification(state, errCode);
        if (!isCloudCmd || state != Constant.UpdateState.NEW_VERSION_AVAILABLE) {
            CloudBizProcessor.getInstance(mContext).reportStateToCloud(state, errCode);
        }
    }

    /**
     * Static with a SoftReference, so it holds no implicit reference to the service; messages that
     * arrive after the service is collected are logged and dropped.
     */
    private static class ThreadHandler extends Handler {
        SoftReference<CheckNewVersionService> mService;

        ThreadHandler(CheckNewVersionService service) {
            mService = new SoftReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            CheckNewVersionService service = mService.get();
            if (service == null) {
                LocalLog.e(TAG, "Thread handler, service is not exist!");
                return;
            }

            LocalLog.i(TAG, "check new version state : " + Constant.UpdateState.toString(msg.what));

            switch (msg.what) {
                case Constant.UpdateState.READY:
                    // READY re-notifies the state stored in DataBase, not anything carried by the
                    // message.
                    service.NotifyState(DataBase.readCurrentState(), DataBase.readErrCode());
                    break;
                case Constant.UpdateState.NEW_VERSION_NOT_FOUND:
                    LocalLog.i(TAG, "err code:" + Constant.ERR.toString((int) msg.obj));
                    // For this state the worker puts the error code in obj as an Integer.
                    service.processCheckFail(msg.what, (int) msg.obj);
                    break;
                case Constant.UpdateState.CHECK_SUCCESS:
                    // Each success state is persisted before the next fetch starts, so a later
                    // init sees how far the chain got.
                    DataBase.setCurrentState(msg.what, Constant.ERR.OK);
                    service.startPullFileList((XmlManager.NewVersionInfoXML) msg.obj);
                    break;
                case Constant.UpdateState.PULL_FILE_LIST_SUCCESS:
                    DataBase.setCurrentState(msg.what, Constant.ERR.OK);
                    service.startPullChangeLog((XmlManager.FileListXML) msg.obj);
                    break;
                case Constant.UpdateState.NEW_VERSION_AVAILABLE:
                    DataBase.setCurrentState(msg.what, Constant.ERR.OK);
                    // The change log is stored before processCheckSuccess, which reads firmware
                    // details back from DataBase for its report.
                    DataBase.addChangeLogInfo((XmlManager.ChangeLogXML) msg.obj);
                    service.processCheckSuccess(msg.what, Constant.ERR.OK);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies only the first of the stoptest, period or reset extras that is present, and every
     * path then schedules a check after 5 seconds.
     */
    private void DoTestAction(Intent intent) {
        if (intent.hasExtra("stoptest")) {
            DataBase.clearCheckPeriod();
            LocalLog.d("TEST", "stop test");
        } else if (intent.hasExtra("period")) {
            long period = intent.getLongExtra("period", 0);
            // The period extra is in seconds with a floor of 10; for example 3 becomes 10000 ms
            // and 60 becomes 60000 ms.
            if (period < 10) {
                period = 10;
            }
            period *= 1000;
            DataBase.setCheckFailPeriod(period);
            DataBase.setCheckSuccessPeriod(period);

            DataBase.setAutoInstall(true);
            DataBase.setWifiAutoDownload(true);
            LocalLog.d("TEST", "change check period to " + period / 1000 + " seconds");
        } else if (intent.hasExtra("reset")) {
            LocalLog.d("TEST", "reset WearOta");
            DataBase.resetAllData();
            Utility.deleteFile(Utility.getPackagePath());
        }

        // Sleeps 5000 ms on a background thread and then schedules with the success period, which
        // after a period extra equals the test period.
        new Thread(() -> {
            SystemClock.sleep(5000);
            scheduleNextCheck(true);
        }).start();
    }
}
