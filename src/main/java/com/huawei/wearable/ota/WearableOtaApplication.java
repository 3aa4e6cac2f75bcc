/*
 * Application subclass that publishes itself through a static accessor as soon as it is
 * constructed. In onCreate it initializes CloudBizProcessor and BdReport with the application
 * context. It then registers one SysBrReceiver for connectivity, battery, boot, shutdown and
 * phone-state broadcasts. Registration is guarded by isReceiverRegistered, so it happens at most
 * once, and onTerminate undoes it.
 */
package com.huawei.wearable.ota;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.huawei.wearable.ota.receiver.SysBrReceiver;
import com.huawei.wearable.ota.service.BdReport;
import com.huawei.wearable.ota.service.CloudBizProcessor;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.LocalLog;

import java.util.List;

public class WearableOtaApplication extends Application {
    public static final String TAG = "WearOta";

    /**
     * Assigned in the constructor, so getInstance returns null only before Android has
     * instantiated this application.
     */
    private static WearableOtaApplication mInstance = null;
    private Context mContext;
    SysBrReceiver mSysBrReceiver;
    /**
     * Guards registration and unregistration so the receiver is never registered twice or
     * unregistered when absent.
     */
    boolean isReceiverRegistered = false;

    public WearableOtaApplication() {
        initApplicationInstance(this);
    }

    public static WearableOtaApplication getInstance() {
        return mInstance;
    }

    private static void initApplicationInstance(WearableOtaApplication instance) {
        mInstance = instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalLog.i(TAG, "onCreate, processName is " + getProcessName(this, Process.myPid())
                + "; android.os.Process.myUid() is " + Process.myUid());
        // mContext must be assigned before registerConnReceiver runs, because both registering and
        // unregistering the receiver go through it.
        mContext = this;
        CloudBizProcessor.getInstance(mContext);
        BdReport.init(mContext);
        registerConnReceiver();
    }

    /**
     * Searches the running app processes for the given pid and returns that entry's name. When the
     * list is null or no entry matches, it falls back to Constant.APP_PACKAGE_NAME.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            LocalLog.d(TAG, "WearableOtaApplication--getProcessName, runningApps is null");
            return Constant.APP_PACKAGE_NAME;
        }
        for (RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return Constant.APP_PACKAGE_NAME;
    }

    @Override
    public void onTerminate() {
        unRegisterConnReceiver();
        LocalLog.d(TAG, "onTerminate");
        super.onTerminate();
    }

    private void unRegisterConnReceiver() {
        // Does nothing unless a receiver is registered; clearing the flag lets
        // registerConnReceiver register a fresh receiver later.
        if (isReceiverRegistered) {
            mContext.unregisterReceiver(mSysBrReceiver);
            mSysBrReceiver = null;
            isReceiverRegistered = false;
        }
    }

    private void registerConnReceiver() {
        if (isReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery
        // status to the receiver right away.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mSysBrReceiver = new SysBrReceiver();
        mContext.registerReceiver(mSysBrReceiver, filter);
        isReceiverRegistered = true;
    }
}
