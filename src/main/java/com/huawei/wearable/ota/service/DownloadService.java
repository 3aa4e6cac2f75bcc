/*
 * Runs the firmware package download as an Android service driven by intents: static helpers send
 * start, pause and auto-update actions, and onStartCommand turns each into a state check or a
 * worker launch. Progress and results from the worker, the network listener and the checks all
 * come back as messages to one ThreadHandler, which stores the state in DataBase and moves to the
 * next step: MD5 verification, install, pause handling or failure reporting. A bound UI gets state
 * updates through a Handler it registers, while every state change also updates the notification
 * and is reported to the cloud.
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
import com.huawei.wearable.ota.util.WifiController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Started for download commands and also bound by the UI; the state machine lives in DataBase, so
 * each decision re-reads the stored state rather than relying on fields of this instance.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    /**
     * context
     */
    private Context mContext = null;

    /**
     * download thread
     */
    private UpdateProcessor.Download mDownloadThread = null;

    /**
     * handles the result of download thread
     */
    private ThreadHandler mHandler = new ThreadHandler(this);

    /**
     * handles ui refresh request
     */
    private Handler mUIRefreshHandler = null;

    /**
     * wifi controller object
     */
    private WifiController mWifiController = null;

    /**
     * UpdateNotification object
     */
    private UpdateNotification mNotification;

    private WifiController.WifiConnListener wifiConnListener;

    private final IBinder binder = new MyBinder();

    /**
     * Local binder: a client in the same process casts the IBinder to this type and calls
     * getService() to reach the running instance, for example to call setUIHandler.
     */
    public class MyBinder extends Binder {
        public DownloadService getService(){
            return DownloadService.this;
        }
    }

    /**
     * The paused flag and the auto-update-scene flag are written before the intent is sent, so a
     * later init() or Wi-Fi timeout already sees a user pause.
     */
    public static void pauseDownload(Context context, String from) {
        DataBase.setPausedDownloadByUser(true);
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(Constant.ACTION_PAUSE_DOWNLOAD);
        intent.putExtra("from", from);
        //判断是否在自动更新场景，手动暂停为false
        DataBase.setOnAutoUpdateScene(false);
        context.startService(intent);
    }

    /**
     * Unlike startDownloadByCloud, this path honours the night period mode and never allows mobile
     * data through the intent.
     */
    public static void startDownload(Context context, String from){
        // in night period mode, states 6 and 7 only record state 8 instead of starting the download
        if (isIntelligentUpdateEnable()) {
            int currentState = DataBase.readCurrentState();
            if(currentState == Constant.UpdateState.NEW_VERSION_AVAILABLE || currentState == Constant.UpdateState.DOWNLOAD_PAUSE){
                LocalLog.d(TAG, "night startDown version currentState : " + currentState);
                DataBase.setCurrentState(Constant.UpdateState.DOWNLOADING, Constant.ERR.OK);
                return;
            }
        }

        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(Constant.ACTION_START_DOWNLOAD);
        intent.putExtra("from", from);
        context.startService(intent);
    }

    /**
     * Skips the night-mode check; allowMobile lets onStartCommand skip switching Wi-Fi on, though
     * init() still applies its own network check.
     */
    public static void startDownloadByCloud(Context context, String from, boolean allowMobile) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(Constant.ACTION_START_DOWNLOAD);
        intent.putExtra("from", from);
        intent.putExtra("allowMobile", allowMobile);
        context.startService(intent);
    }

    /**
     * A user start clears the earlier user pause and turns on Wi-Fi auto download before taking
     * the normal start path, so init() does not fall into the paused-by-user branch.
     */
    public static void userStartDownload(Context context, String from){
        DataBase.setPausedDownloadByUser(false);
        if (!DataBase.isWifiAutoDownload()) {
            DataBase.setWifiAutoDownload(true);
        }
        startDownload(context, from);
    }

    /**
     * The service waits five seconds before evaluating this action on a worker thread; see
     * onStartCommand.
     */
    public static void triggerAutoUpdate(Context context, String from) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(Constant.ACTION_AUTO_UPDATE);
        intent.putExtra("from", from);
        context.startService(intent);
    }

    /**
     * Any non-zero value of the system setting means enabled; if the setting is absent,
     * Constant.NIGHT_DEFAULT decides.
     */
    private static boolean isIntelligentUpdateEnable() {
        return Settings.System.getInt(WearableOtaApplication.getInstance().getContentResolver(),
                Constant.IS_NIGHT_PERIOD_MODE, Constant.NIGHT_DEFAULT) != 0;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LocalLog.d(TAG, "onBind");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        LocalLog.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Dropping the UI handler here stops messages from reaching a UI that has gone away; a new
     * bind must call setUIHandler again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        LocalLog.d(TAG, "onUnbind");
        mUIRefreshHandler = null;
        return super.onUnbind(intent);
    }

    /**
     * Every state change fans out twice: once to the bound UI if any, and once to the notification
     * and the cloud report.
     */
    private void sendMessage(int msgCode, int errCode) {
        msgRefreshUI(msgCode, errCode);
        NotifyState(msgCode, errCode);
    }

    /**
     * errCode is boxed into Message.obj as an Integer, which is what ThreadHandler's (int) casts
     * expect.
     */
    private void msgRefreshUI(int msgCode, int errCode) {
        if (null != mUIRefreshHandler) {
            Message msg = mUIRefreshHandler.obtainMessage(msgCode, errCode);
            mUIRefreshHandler.sendMessage(msg);
        }
    }

    /**
     * Pushes the stored state at once, so a UI that has just bound shows the current progress
     * without waiting for the next event.
     */
    public void setUIHandler(Handler handler) {
        mUIRefreshHandler = handler;
        msgRefreshUI(DataBase.readCurrentState(), DataBase.readErrCode());
    }

    /**
     * handles the download result and error
     */
    private static class ThreadHandler extends Handler {
        /**
         * reference to Service {@link DownloadService}
         */
        SoftReference<DownloadService> mService;

        public ThreadHandler(DownloadService service) {
            mService = new SoftReference<DownloadService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService service = mService.get();
            if (null == service) {
                LocalLog.e(TAG, "download service is null, can not get thread return!");
                return;
            }

            LocalLog.i(TAG, "download state :" + Constant.UpdateState.toString(msg.what) + ", err: " + Constant.ERR
                    .toString((int) msg.obj));
            switch (msg.what) {
                case Constant.UpdateState.UPDATE_FAIL:
                    DataBase.setCurrentState(msg.what, (int) msg.obj);
                    service.processDownloadFail(msg.what, (int) msg.obj);
                    break;

                case Constant.UpdateState.PACKAGE_MD5_VERIFIED:
                    DataBase.setCurrentState(msg.what, Constant.ERR.OK);
                    service.processDownloadSuccess();
                    break;

                case Constant.UpdateState.DOWNLOAD_SUCCESS:
                    service.NotifyState(msg.what, (int) msg.obj);
                    service.startCheckMD5();
                    break;

                case Constant.UpdateState.DOWNLOADING:
                    DataBase.setCurrentState(msg.what, (int) msg.obj);
                    service.sendMessage(msg.what, (int) msg.obj);
                    break;

                case Constant.UpdateState.DOWNLOAD_PAUSE:
                    DataBase.setCurrentState(msg.what, (int) msg.obj);
                    service.processPauseDownload(msg.what, (int) msg.obj);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The fail time and the server report are written only on the first failure, when the stored
     * fail time is still 0; repeated failures still send the analytics report and reschedule the
     * next version check before the service stops.
     */
    private void processDownloadFail(int msgCode, int errCode) {
        LocalLog.i(TAG, "download fail for:" + Constant.ERR.toString(errCode));
        sendMessage(msgCode, errCode);
        mDownloadThread = null;

        // Duration example: a start time of 1,000,000 ms and a failure at 1,600,000 ms gives a
        // reported duration of 600,000 ms.
        if (0 == DataBase.readDownloadFailTime()) {
            DataBase.setDownloadFailTime(System.currentTimeMillis());
            long reportDuraTion = System.currentTimeMillis() - DataBase.readStartDownloadTime();
            UpdateProcessor.startReportUpdateState(XmlManager.ReportXml.OPERATE_DOWNLOAD_FAIL, reportDuraTion,
                    Utility.getReportUrl(), mHandler);
        }

        BdReport.reportUpdateFail(errCode, Utility.getCurrentBuildId(), DataBase.readFirmwareVersionID(), Utility
                .getFileSize(Utility.getPackagePath()));
        CheckNewVersionService.scheduleNextCheck(false);

        stopSelf();

    }

    /**
     * Called after the MD5 check passes, or straight from init() when the stored state is already
     * verified or later; the install is started and the service then stops itself.
     */
    private void processDownloadSuccess() {
        sendMessage(Constant.UpdateState.PACKAGE_MD5_VERIFIED, Constant.ERR.OK);

        mDownloadThread = null;
        // Stays 0 unless this is the first completion, so later calls report a duration of 0 to
        // BdReport.
        long duraTion = 0;
        if (0 == DataBase.readDownloadCompleteTime()) {
            DataBase.setDownloadCompleteTime(System.currentTimeMillis());
            duraTion = System.currentTimeMillis() - DataBase.readStartDownloadTime();
            UpdateProcessor.startReportUpdateState(XmlManager.ReportXml.OPERATE_DOWNLOAD_COMPLETE, duraTion,
                    Utility.getReportUrl(), mHandler);
        }

        BdReport.reportDownloadFinish(duraTion, Utility.getFileSize(Utility.getPackagePath()), Utility.Battery.getLevel());
        LocalLog.i(TAG, "isAutoInstall()==" + DataBase.isAutoInstall() + ", isAutoUpdate()==" + DataBase.isAutoUpdate() + ", isOnAutoUpdateScene()==" + DataBase.isOnAutoUpdateScene());
        InstallService.startInstall(mContext,"download_service");
        stopSelf();
    }

    /**
     * Reached both from ThreadHandler and directly from a pause intent; the direct path has no
     * earlier DataBase write, which is why the state is stored here as well.
     */
    private void processPauseDownload(int msgCode, int errCode){
        // send message to ui
        sendMessage(msgCode, errCode);
        // pause() is called before the reference is dropped, so the worker is told to stop before
        // init() can start a new one.
        if (null != mDownloadThread) {
            mDownloadThread.pause();
            mDownloadThread = null;
        }
        DataBase.setCurrentState(msgCode, errCode);

        BdReport.reportDownloadPause(errCode, Utility.getFileSize(Utility.getPackagePath()), Utility.Battery.getLevel());
    }

    /**
     * Runs on the worker thread created in onStartCommand. A download starts only for a new or
     * paused package with Wi-Fi connected and a charger or USB attached; install starts only for a
     * verified package while charging with enough battery.
     */
    private void processAutoUpdate() {
        int current_state = DataBase.readCurrentState();
        boolean isWifiConnected = Utility.isWifiConnected();
        boolean isCharging = Utility.Battery.isCharging();
        boolean isBatterySufficientInstall = Utility.Battery.isBatterySufficientInstall();

        boolean isUsbPlug = Utility.Battery.isUsbPlug();

        LocalLog.i(TAG, "process auto update, state:" + Constant.UpdateState.toString(current_state) +
                ", wifi conn:" + isWifiConnected + ", isUsbCharge:" + isUsbPlug + ", isCharging:" + isCharging + ", BatterySufficient:" + isBatterySufficientInstall+",,isAutoUpdate()=="+DataBase.isAutoUpdate());


        if ((current_state == Constant.UpdateState.NEW_VERSION_AVAILABLE || current_state == Constant.UpdateState.DOWNLOAD_PAUSE)
                && isWifiConnected && (isUsbPlug ||isCharging)) {
            if(isBatterySufficientInstall) {
                // startDownload sends a new intent instead of calling init() here, so the decision
                // runs again on the main thread through onStartCommand.
                startDownload(mContext, "auto update alarm");
            } else {
                // Posting to mHandler moves the pause handling off this worker thread onto the
                // handler's thread.
                Message msg = mHandler.obtainMessage(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.INSUFFICIENT_BATTERY);
                mHandler.sendMessage(msg);
            }
        } else if (current_state == Constant.UpdateState.PACKAGE_MD5_VERIFIED && (isUsbPlug ||isCharging)
                && isBatterySufficientInstall)
        {
            LocalLog.i(TAG, "auto install");
            InstallService.startInstall(mContext,"auto update alarm");
        }
        // The next auto-update alarm is registered whatever branch was taken, so the check keeps
        // repeating.
        registeredSchedule();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        LocalLog.d(TAG, "on create");
        mContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent; without an action there is nothing to
        // dispatch, so the service asks not to be restarted.
        if (null == intent || null == intent.getAction()) {
            LocalLog.e(TAG, "download service command error, intent/action is null");
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        String from = intent.getStringExtra("from");
        boolean allowMobile = intent.getBooleanExtra("allowMobile", false);
        LocalLog.i(TAG, " get action:" + action + ", from:" + from);

        // On a rooted device every action is refused; only the bound UI is told, and nothing is
        // stored or notified.
        if (Utility.isRooted()) {
            LocalLog.e(TAG, "the watch is rooted.");
            msgRefreshUI(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.SYSTEM_ROOT);
            return super.onStartCommand(intent, flags, startId);
        }

        if (TextUtils.equals(action, Constant.ACTION_PAUSE_DOWNLOAD)) {
            processPauseDownload(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.USER_PAUSE_DOWNLOAD);
        } else if (TextUtils.equals(action, Constant.ACTION_START_DOWNLOAD)) {
            // Wi-Fi is switched on only when no controller exists yet and the caller did not allow
            // mobile data; init() still runs at once, and the listener reports a pause later if
            // Wi-Fi does not come up.
            if (!Utility.isWifiConnected() && null == mWifiController && !allowMobile) {
                wifiControllerConnListener();
            }
            init();
        } else if (TextUtils.equals(action, Constant.ACTION_AUTO_UPDATE)) {
            // A plain thread with a five-second sleep keeps the main thread free; the sleep runs
            // before any state is read.
            new Thread(() -> {
                SystemClock.sleep(5000L);
                processAutoUpdate();
            }).start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void registeredSchedule() {
        Utility.registeredAlarm(Utility.getAutoUpdateTriggerTime(), Utility.getAutoUpdateSender());
    }

    /**
     * Absolute alarm time, for example a delayMs of 600,000 sets the alarm ten minutes after the
     * current time.
     */
    private void scheduleNextDownload(long delayMs) {
        long nextTryTime = System.currentTimeMillis() + delayMs;
        Utility.registeredAlarm(nextTryTime, Utility.getDownloadServiceSender());
        LocalLog.i(TAG, "download paused, schedule next try to " + Utility.timeStamp2Date(nextTryTime));
    }

    /**
     * Runs on the thread that calls it, which is the handler thread on the DOWNLOAD_SUCCESS path,
     * and reads the whole package file there. The comparison ignores case so hex digests in either
     * case match. An empty digest, which means the file could not be read, counts as a mismatch.
     */
    private void startCheckMD5() {
        String path = Utility.getPackagePath();
        String curVersionMD5 = DataBase.readPackageMd5();
        String packageMD5 = getFileMD5(path);

        // only a package whose MD5 matches the file list's is verified
        Message msg = !TextUtils.isEmpty(packageMD5) && packageMD5.equalsIgnoreCase(curVersionMD5)
                ? mHandler.obtainMessage(Constant.UpdateState.PACKAGE_MD5_VERIFIED, Constant.ERR.OK)
                : mHandler.obtainMessage(Constant.UpdateState.UPDATE_FAIL, Constant.ERR.PACKAGE_MD5_ERROR);
        mHandler.sendMessage(msg);
    }

    /**
     * Reads the file in chunks of Constant.DOWNLOAD_BUFFER_SIZE, so memory use does not grow with
     * the package size; try-with-resources closes the stream on every path.
     */
    private String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[Constant.DOWNLOAD_BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            return LocalLog.toHexString(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            LocalLog.e(TAG, "get package md5 fail");
            // Returns an empty string on failure instead of null, and startCheckMD5 treats it as a
            // failed check.
            return "";
        }
    }

    /**
     * Decides the next step from the stored state in a fixed order: finished download, verified
     * package, user pause, running worker, missing network, then a fresh start. Each branch either
     * hands off and returns, or sets a state and error code that are posted to ThreadHandler at
     * the end.
     */
    private void init() {

        int currentState = DataBase.readCurrentState();

        boolean isWifiConnected = Utility.isWifiConnected();
        boolean isWifiAutoDownload = DataBase.isWifiAutoDownload();
        boolean isMobileConnected = Utility.isMobileConnected(mContext);
        boolean isMobileAutoDownload = DataBase.isMobileAutoDownload();
        boolean isPausedByUser = DataBase.isPauseDownloadByUser();
        boolean isAutoUpdate = DataBase.isAutoUpdate();


        LocalLog.i(TAG, ">>DOWNLOAD [ update state " + Constant.UpdateState.toString(currentState)
                + ", isWifiConnected:" + isWifiConnected + ", isWifiAutoDownload:" + isWifiAutoDownload
                + ", isMobileConnected:" + isMobileConnected + ", isMobileAutoDownload:" + isMobileAutoDownload
                + ", isPausedByUser:" + isPausedByUser + ", isAutoUpdate:" + isAutoUpdate
                + ", DownloadThread:" + mDownloadThread + "]");

        // if no download thread running, delete package before download for every time start download
        if (currentState == Constant.UpdateState.NEW_VERSION_AVAILABLE && mDownloadThread == null) {
            String path = Utility.getPackagePath();
            File file = new File(path);
            if (file.exists()) {
                boolean ret = file.delete();
                LocalLog.w(TAG, "delete exist file " + (ret?"success":"fail"));
            }
        }

        // -1 means no state message is sent
        int errCode = Constant.ERR.OK;

        if(currentState == Constant.UpdateState.DOWNLOAD_SUCCESS){
            startCheckMD5();
            return;
        }
        else if (currentState >= Constant.UpdateState.PACKAGE_MD5_VERIFIED) {
            if (null != mWifiController) {
                mWifiController.onDestroy();
            }
            processDownloadSuccess();
            return;
        } else if (isPausedByUser) {
            errCode = Constant.ERR.USER_PAUSE_DOWNLOAD;
        } else if (null != mDownloadThread) {
            LocalLog.i(TAG, "download thread running");
            currentState = Constant.UpdateState.DOWNLOADING;
        }
        else if (!Utility.isSpecifiedNetworkAvailable()) {
            if (Utility.getSpecifiedDownloadNetworkType() == Constant.SPECIFIED_DOWNLOAD_NETWORK_ALL) {
                errCode = Constant.ERR.NETWORK_UNAVAILABLE;
            } else {
                errCode = Constant.ERR.WIFI_UNAVAILABLE;
            }
            currentState = Constant.UpdateState.DOWNLOAD_PAUSE;
        }
        else if (currentState >= Constant.UpdateState.NEW_VERSION_AVAILABLE && currentState <= Constant.UpdateState.DOWNLOADING
                && null == mDownloadThread) {
            initDownloadThread();
            return;
        } else {
            LocalLog.d(TAG, "download not start");
            errCode = -1;
        }

        if (errCode != -1) {
            Message msg = mHandler.obtainMessage(currentState, errCode);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The listener reports a pause only when mobile auto download is off; on timeout it also does
     * nothing after a user pause. onConnected is empty because the start request has already
     * called init().
     */
    private void wifiControllerConnListener() {
        wifiConnListener = new WifiController.WifiConnListener() {
            @Override
            public void onConnected() {

            }

            @Override
            public void onTimeOut() {
                if (DataBase.isMobileAutoDownload()) {
                    return;
                }
                if (!DataBase.isPauseDownloadByUser()) {
                    int errCode = Constant.ERR.OK;
                    // The error reflects why Wi-Fi did not come up: no network at all, or no Wi-Fi
                    // while Wi-Fi auto download is required. Any other case keeps ERR.OK but still
                    // posts the pause.
                    if (!Utility.isNetworkAvailable(mContext)) {
                        errCode = Constant.ERR.NETWORK_UNAVAILABLE;
                    } else if (!Utility.isWifiConnected()&&
                            DataBase.isWifiAutoDownload()) {
                        errCode = Constant.ERR.WIFI_UNAVAILABLE;
                    } else {
                        LocalLog.e(TAG, "should not be here, need debug");
                    }
                    // The state is stored here and again by ThreadHandler when the posted message
                    // arrives, and the handler then runs processPauseDownload.
                    DataBase.setCurrentState(Constant.UpdateState.DOWNLOAD_PAUSE, errCode);
                    Message msg = mHandler.obtainMessage(Constant.UpdateState.DOWNLOAD_PAUSE, errCode);
                    mHandler.sendMessage(msg);
                    LocalLog.w(TAG, "wifi controller onTimeOut,pause download");
                }

            }

            @Override
            public void onUnConfigured() {
                if (DataBase.isMobileAutoDownload()) {
                    LocalLog.d(TAG, "allow mobile download");
                    return;
                }
                int errCode = Constant.ERR.NO_WIFI_PROFILE;
                DataBase.setCurrentState(Constant.UpdateState.DOWNLOAD_PAUSE, errCode);
                Message msg = mHandler.obtainMessage(Constant.UpdateState.DOWNLOAD_PAUSE, errCode);
                mHandler.sendMessage(msg);
                LocalLog.w(TAG, "no wifi profile, pause download");
            }
        };
        mWifiController = new WifiController(mContext);
        mWifiController.openWifi(wifiConnListener);
    }

    /**
     * Checks network, storage and battery in that order; the first failed check posts
     * DOWNLOAD_PAUSE with its reason and returns without starting a worker.
     */
    private void initDownloadThread() {
        long packageSize = DataBase.readPackageSize();
        String savedPath = Utility.getPackagePath();
        String firmwareUrl = DataBase.readFirmwareUrl()+ Constant.FULL_DOWNLOAD_PATH
                + DataBase.readFwSubPath();
        long downloadSize = Utility.getFileSize(Utility.getPackagePath());
        // Only the bytes still missing plus the reserve are needed. Example: a 500 MB package with
        // 200 MB already on disk needs 300 MB plus the threshold. A file larger than the package
        // would make the value smaller than the threshold, so it is then clamped up to the
        // threshold.
        long neededStorage = packageSize + Constant.PACKAGE_STORAGE_THRESHOLD - downloadSize;
        long storageSize = Utility.getDataDirectoryAvailableSize();

        // keep at least 100 MB of free storage
        if (neededStorage < Constant.PACKAGE_STORAGE_THRESHOLD) {
            neededStorage = Constant.PACKAGE_STORAGE_THRESHOLD;
        }

        if(!Utility.isNetworkAvailable()){
            Message msg = mHandler.obtainMessage(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.NETWORK_UNAVAILABLE);
            mHandler.sendMessage(msg);
            return;
        }
        String reservedUrl = null;
        // The reserve URL is built only when one is stored; otherwise null is passed to the
        // worker.
        if(!TextUtils.isEmpty(DataBase.readFirmwareReserveUrl())){
            reservedUrl = DataBase.readFirmwareReserveUrl() + Constant.FULL_DOWNLOAD_PATH + DataBase.readFwSubPath();
        }

        LocalLog.d(TAG, "uri:" + firmwareUrl + "\n reserved uri:" + reservedUrl
                +"\n size:" + packageSize + "\n path:" + savedPath +"\n available storage size :" + storageSize +
                "\n expectedStorageNeeded:" + neededStorage);
        if (storageSize < neededStorage) {
            Message msg = mHandler.obtainMessage(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.INSUFFICIENT_STORAGE);
            mHandler.sendMessage(msg);
            return;
        }

        if (!Utility.Battery.isBatterySufficientInstall()) {
            Message msg = mHandler.obtainMessage(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.INSUFFICIENT_BATTERY);
            mHandler.sendMessage(msg);
            return;
        }

        // DOWNLOADING is posted before the worker starts, so the UI and notification show progress
        // at once.
        Message msg = mHandler.obtainMessage(Constant.UpdateState.DOWNLOADING, Constant.ERR.OK);
        mHandler.sendMessage(msg);

        BdReport.reportDownloadStart(Utility.getFileSize(Utility.getPackagePath()),
                Utility.getNetworkType(), DataBase.isMobileAutoDownload(), Utility.Battery.getLevel());

        mDownloadThread = UpdateProcessor.startDownload(mHandler, firmwareUrl, reservedUrl,
                savedPath, packageSize);
        LocalLog.i(TAG, "start download with thread :" + mDownloadThread);

        // The start report and start time are written only once per package, while the stored time
        // is 0; the fail and complete durations are measured from this time.
        if (0 == DataBase.readStartDownloadTime()) {
            UpdateProcessor.startReportUpdateState(XmlManager.ReportXml.OPERATE_START_DOWNLOAD, 0,
                    Utility.getReportUrl(), mHandler);
            DataBase.setStartDownloadTime(System.currentTimeMillis());
        }
    }

    @Override
    public void onDestroy() {
        LocalLog.d(TAG, "onDestroy");
        // Releases the Wi-Fi controller so its listener cannot post messages after the service is
        // gone.
        if(null != mWifiController) {
            mWifiController.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * The notification object is created on first use and reused for later states; each call also
     * reports the same state and error code to the cloud.
     */
    private void NotifyState(int msgCode, int errCode) {

        if (null == mNotification) {
            mNotification = new UpdateNotification(mContext);
        }

        mNotification.sendNotification(msgCode, errCode);

        CloudBizProcessor.getInstance(mContext).reportStateToCloud(msgCode, errCode);
    }
}
