/*
 * Runs the install step of a watch OTA update as an Android service that can be both started and
 * bound. A start command goes through a root check and init(), which validates the stored package
 * path, MD5 and state and checks battery and temperature. init() then posts state messages to
 * ThreadHandler, which stores each state in DataBase and sets or clears the installing flag. For
 * the verified state, ThreadHandler calls startInstall(), which checks storage and, on a worker
 * thread, the call state before issuing the recovery command. Pauses and failures come back as
 * messages, each reported state reaches any bound UI handler, the notification and the cloud, and
 * HighTempHandler re-checks temperature on a delay.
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
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.wearable.ota.R;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.ui.UpdateNotification;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;
import com.huawei.wearable.ota.util.WearOtaToast;

import java.lang.ref.SoftReference;

/**
 * install service.
 */
public class InstallService extends Service {
    private static final String TAG = "InstallService";
    /**
     * Built in a field initializer, so it uses the looper of the main thread that creates the
     * service; messages posted from the install worker thread are handled on the main thread,
     * where mInstalling is read and written.
     */
    private ThreadHandler mHandler = new ThreadHandler(this);

    private HighTempHandler mHighTempHandler = new HighTempHandler();

    /**
     * Set by a bound client through setUIHandler; while null, state changes reach only the
     * notification and the cloud.
     */
    private Handler mUIRefreshHandler = null;

    private Context mContext;
    private UpdateNotification mNotification;

    /**
     * Stops init() from posting a second start while one is running; set when the start is posted
     * and cleared only when ThreadHandler handles UPDATE_FAIL or INSTALL_PAUSE.
     */
    private boolean mInstalling = false;
    private int mRetryTimes = 0; // reset when success restart install or stop install

    /**
     * start install by start installService.
     */
    public static void startInstall(Context context, String sendFromDeviceType) {
        // Starting rather than binding makes onStartCommand run the root check and init() on each
        // call.
        Intent intent = new Intent(context, InstallService.class);
        intent.setAction(Constant.ACTION_START_INSTALL);
        intent.putExtra("from", sendFromDeviceType);
        context.startService(intent);
    }

    private final IBinder binder = new MyBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static class ThreadHandler extends Handler {
        /**
         * A soft reference keeps pending messages from holding the service; if it has been
         * cleared, the message is dropped before its state is stored.
         */
        SoftReference<InstallService> mService;

        public ThreadHandler(InstallService service) {
            mService = new SoftReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            InstallService service = mService.get();
            if (null == service) {
                LocalLog.e(TAG, "service is null, can not get thread to return!");
                return;
            }
            // Every sender passes an ERR constant as obj, autoboxed by obtainMessage, so this cast
            // unboxes it.
            int errCode = (int) msg.obj;
            // Stored before the switch, so DataBase holds every handled state, including those
            // needing no further action.
            DataBase.setCurrentState(msg.what, errCode);
            switch (msg.what) {
                case Constant.UpdateState.PACKAGE_MD5_VERIFIED:
                    service.startInstall();
                    break;
                case Constant.UpdateState.UPDATE_FAIL:
                    service.sendMessage(msg.what, errCode);
                    BdReport.reportUpdateFail(errCode, Utility.getCurrentBuildId(),
                            DataBase.readFirmwareVersionID(), Utility.Battery.getLevel());
                    // Clearing the flag lets a later start command run the checks again.
                    service.mInstalling = false;
                    break;
                case Constant.UpdateState.INSTALLING:
                    service.sendMessage(msg.what, errCode);
                    break;
                case Constant.UpdateState.INSTALL_PAUSE:
                    service.sendMessage(msg.what, errCode);
                    BdReport.reportInstallPause(errCode, Utility.Battery.getLevel());
                    service.mInstalling = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * send state to activity.
     *
     * @param state  state
     * @param errCode errorcode
     */
    private void sendMessage(int state, int errCode) {
        if (mUIRefreshHandler != null) {
            // The state goes as what and the boxed error code as obj, the same layout
            // ThreadHandler reads.
            Message message = mUIRefreshHandler.obtainMessage(state, errCode);
            mUIRefreshHandler.sendMessage(message);
        }
        // Runs whether or not a UI handler is registered.
        NotifyState(state, errCode);
    }

    public void setUIHandler(Handler uiRefreshHandler) {
        mUIRefreshHandler = uiRefreshHandler;
        // Pushes the stored state at once, so a newly bound UI matches it without waiting for the
        // next change.
        sendMessage(DataBase.readCurrentState(), DataBase.readErrCode());
    }

    public class MyBinder extends Binder {
        public InstallService getService() {
            return InstallService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalLog.d(TAG, "onCreate");
        // NotifyState and startInstall use mContext, so they rely on onCreate having run, which
        // the framework does before any start or bind.
        mContext = this;
    }

    private void startInstall() {
        // Written directly, so DataBase shows INSTALLING while the checks below run; a later pause
        // overwrites it through mHandler.
        DataBase.setCurrentState(Constant.UpdateState.INSTALLING, Constant.ERR.OK);
        sendMessage(Constant.UpdateState.INSTALLING, Constant.ERR.OK);
        final TelephonyManager telephonyManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // Checked on the main thread before any worker is started, so a full data partition pauses
        // at once without the wait below.
        if (Utility.getDataDirectoryAvailableSize() < Constant.PACKAGE_STORAGE_THRESHOLD) {
            // through mHandler, so that mInstalling is cleared and a later start can retry
            Message message = mHandler.obtainMessage(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.INSUFFICIENT_STORAGE);
            mHandler.sendMessage(message);
            return;
        }
        // The wait and the recovery command run off the main thread.
        new Thread(() -> {
            LocalLog.i(TAG, " start install");
            // The call state is read only after this delay, so a call that starts during the wait
            // still pauses the install.
            SystemClock.sleep(5000L);
            // install only when the watch is not in a call
            if ((telephonyManager == null || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
                // Only a false result is handled; on true nothing more is posted from this thread.
                if (!UpdateProcessor.RecoverySystem.recoveryCommand(mContext,
                        Constant.UPDATE_COMMAND_LINE)) {
                    LocalLog.e(TAG, "WTF, reboot to install fail!!");
                    // through mHandler, so that 11/1016 is stored and a later start can retry
                    mHandler.sendMessage(mHandler.obtainMessage(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.UNKNOWN_ERROR));
                }
            } else {
                LocalLog.e(TAG, "call state is not IDLE, wait for call end to install. ");
                // Going through mHandler clears mInstalling, so a start command after the call can
                // retry.
                Message message = mHandler.obtainMessage(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.CALL_BUSY);
                mHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a killed service; nothing is done then.
        if (intent == null || intent.getAction() == null) {
            LocalLog.e(TAG, "action is null");
            return START_NOT_STICKY;
        }
        if (Utility.isRooted()) {
            LocalLog.e(TAG, "the watch is rooted.");
            // Sent without writing DataBase or mInstalling, so the stored state is unchanged and
            // only the UI, notification and cloud see the root error.
            sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.SYSTEM_ROOT);
        } else {
            init();
        }
        // Returns the base class's default start mode, unlike the not-sticky return above.
        return super.onStartCommand(intent, flags, startId);
    }

    private void init() {
        String packagePath = Utility.getPackagePath();
        String packageMd5 = DataBase.readPackageMd5();
        int currentState = DataBase.readCurrentState();
        // Both path and MD5 must be non-empty; otherwise the update fails outright instead of
        // pausing.
        if (!TextUtils.isEmpty(packagePath) && !TextUtils.isEmpty(packageMd5)) {
            // only states 10 and 11 may (re)start the install, and not while one is running
            if ((Constant.UpdateState.PACKAGE_MD5_VERIFIED <= currentState)
                    && (currentState < Constant.UpdateState.INSTALLING) && !mInstalling) {
                // Battery is checked first, so a watch that is both low and hot is reported as
                // INSUFFICIENT_BATTERY.
                if (!Utility.Battery.isBatterySufficientInstall()) {
                    Message message = mHandler
                            .obtainMessage(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.INSUFFICIENT_BATTERY);
                    mHandler.sendMessage(message);
                    LocalLog.e(TAG, "install err: INSUFFICIENT_BATTERY: " + Utility.Battery.getLevel());
                    return;
                }
                // A plugged USB cable overrides the temperature check; an unplugged hot watch goes
                // to HighTempHandler, which stores the pause and retries on its own.
                if (!Utility.Battery.isUsbPlug() && Utility.isHighTemp()) {
                    Message message = mHighTempHandler
                            .obtainMessage(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.TEMPERATURE_HIGH);
                    mHighTempHandler.sendMessage(message);
                    return;
                }

                BdReport.reportInstallStart(Utility.Battery.getLevel());
                Message message = mHandler
                        .obtainMessage(Constant.UpdateState.PACKAGE_MD5_VERIFIED, Constant.ERR.OK);
                mHandler.sendMessage(message);
                // Set after posting but before the handler runs, since both are on the main
                // thread, so a second start command in between is ignored.
                mInstalling = true;
            }
        } else {
            LocalLog.e(TAG, "install input err");
            Message message = mHandler
                    .obtainMessage(Constant.UpdateState.UPDATE_FAIL, Constant.ERR.PACKAGE_MD5_ERROR);
            mHandler.sendMessage(message);
        }
    }

    private void NotifyState(int state, int errCode) {
        // Created on first use and reused for every later state.
        if (mNotification == null) {
            mNotification = new UpdateNotification(mContext);
        }
        mNotification.sendNotification(state, errCode);
        CloudBizProcessor.getInstance(mContext).reportStateToCloud(state, errCode);
    }

    /**
     * Inner class, so it reads and writes mRetryTimes and mInstalling directly; each message is
     * one temperature check.
     */
    private class HighTempHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int errCode = (int) msg.obj;
            DataBase.setCurrentState(msg.what, errCode);
            if (msg.what == Constant.UpdateState.INSTALL_PAUSE) {
                // Worked through: starting at 0, each still-hot check raises the counter and
                // reschedules; after checks one to four it is 1 to 4 with a delayed retry sent,
                // and on the fifth it becomes 5, the inner test fails and the block below gives
                // up. A cool or plugged check at any point starts the install and resets the
                // counter.
                if (mRetryTimes < 5) {
                    mRetryTimes++;
                    if (Utility.Battery.isUsbPlug() || !Utility.isHighTemp()) {
                        BdReport.reportInstallStart(Utility.Battery.getLevel());
                        Message message = mHandler.obtainMessage(Constant.UpdateState.PACKAGE_MD5_VERIFIED, Constant.ERR.OK);
                        mHandler.sendMessage(message);
                        mInstalling = true;
                        mRetryTimes = 0;
                    } else if (mRetryTimes < 5) {
                        // temperature is still abnormal , delay 5 min and try 5 times again
                        Message message = mHighTempHandler
                                .obtainMessage(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.TEMPERATURE_HIGH);
                        mHighTempHandler.sendMessageDelayed(message, Constant.HIGH_TEMP_RETRY_TIME);
                    }
                }
                // The USB and temperature test is repeated here, so giving up happens only if the
                // watch is still hot and unplugged.
                if (mRetryTimes >= 5 && !Utility.Battery.isUsbPlug() && Utility.isHighTemp()) {
                    // temperature is still abnormal after retry 5 times, pause install
                    WearOtaToast.makeText(mContext, R.string.high_temp, Toast.LENGTH_SHORT).show();
                    CloudBizProcessor.getInstance(mContext)
                            .reportStateToCloud(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.TEMPERATURE_HIGH);
                    DataBase.setCurrentState(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.TEMPERATURE_HIGH);
                    // mHandler then stores the same state again, notifies, and clears mInstalling
                    // so a later start command begins a fresh round of checks.
                    Message message = mHandler.obtainMessage(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.TEMPERATURE_HIGH);
                    mHandler.sendMessage(message);
                    mRetryTimes = 0;
                }
            }
        }
    }
}
