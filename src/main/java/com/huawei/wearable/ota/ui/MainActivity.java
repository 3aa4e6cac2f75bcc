/*
 * Drives the watch's firmware update screen: it starts a version check, then shows each update
 * stage (checking, download, verified package, install, failure) by swapping panels, backgrounds
 * and button labels. Three background services do the work. Each is bound in turn and handed the
 * same FreshHandler, which receives messages whose what is a Constant.UpdateState value and whose
 * obj is an Integer error code. The handler stores that state in mState, redraws, and moves the
 * binding chain from the check service to the download service to the install service. Clicks read
 * mState to choose download, pause, resume, install or retry, and onResume rebinds by the state
 * persisted in DataBase so a reopened screen picks up the current stage.
 */
package com.huawei.wearable.ota.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.wearable.ota.R;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.service.CheckNewVersionService;
import com.huawei.wearable.ota.service.CloudBizProcessor;
import com.huawei.wearable.ota.service.DownloadService;
import com.huawei.wearable.ota.service.InstallService;
import com.huawei.wearable.ota.util.CircularBeadProgressBar;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.HiViewUtil;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;
import com.huawei.wearable.ota.util.WearOtaToast;

/**
 * Implements OnClickListener so both the download/install button and the progress label go through
 * onClick, which branches on the view id.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * TAG
     */
    public static final String TAG = "MainActivity";

    /**
     * Root container whose background drawable changes to mark the normal, no-update and
     * installing screens.
     */
    private LinearLayout llbg;

    /**
     * Panel shown while checking and reused for no-update, failure and installing text;
     * showCheckOrFwInfoScreen toggles it against the download info panel and the button row.
     */
    private LinearLayout llVersionChecking;

    private LinearLayout llDownloadInfo;

    private RelativeLayout rlDownloadButton;

    /**
     * Version details and the error text share one slot: fillFwInfo shows one and hides the other,
     * except for INSTALL_FAIL, which leaves both as they were.
     */
    private LinearLayout llVersionDescInfo;

    private LinearLayout llErrInfo;

    private ProgressBar progressBarCircle;

    private TextView tvCheckTxt;

    private TextView tvErrTxt;

    private TextView titleTxt;

    private TextView tvVersionId;

    private TextView tvPackageSize;

    private TextView tvChangelog;

    private Button btnDownloadAndInstall;

    /**
     * Serves as the percentage readout during download and as the resume label while paused;
     * clicks on it pause or resume.
     */
    private TextView tvProgressbar;

    private CircularBeadProgressBar pbDownload;

    private Context mContext;

    /**
     * True between onStart and onStop; the progress polling thread stops looping once it turns
     * false.
     */
    private boolean isUiShowing = true;

    /**
     * Binding flags pair each bindService with one unbindService, because unbinding a connection
     * that is not bound throws IllegalArgumentException.
     */
    private boolean isCheckServiceBinded = false;

    private boolean isDownloadServiceBinded = false;

    private boolean isInstallServiceBinded = false;

    /**
     * Read once in initView; decides whether a download click turns on auto download and whether
     * the Wi-Fi screen may be shown.
     */
    private boolean mIsWatchBinded = false;

    /**
     * Last state delivered to FreshHandler, also set directly by onClick when it pauses a download
     * or install; it stays 0 until the first message arrives.
     */
    private int mState = 0;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread and may touch views directly.
     */
    private FreshHandler mHandler = new FreshHandler();

    /**
     * Guards refreshProgress so a second call while a poller is running returns at once; the
     * worker thread clears it when its loop ends.
     */
    private boolean isRefreshing = false;

    /**
     * Last percentage pushed to the view; written by the polling thread and read inside the
     * runnable it posts to the UI thread.
     */
    private int progress = 0;

    /**
     * Each connection hands mHandler to its service on connect, so that service can post state
     * messages back to this screen.
     */
    private ServiceConnection CheckConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CheckNewVersionService checkServer =
                    ((CheckNewVersionService.MyBinder) service).getService();
            checkServer.setUIHandler(mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // do nothing
        }
    };

    private DownloadService mDownloadService;

    private ServiceConnection DownloadConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalLog.d(TAG, "Download service connected");
            mDownloadService = ((DownloadService.MyBinder) service).getService();
            mDownloadService.setUIHandler(mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LocalLog.d(TAG, "Download service Disconnected");
        }
    };

    private ServiceConnection InstallConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalLog.d(TAG, "install service connected");
            InstallService installService = ((InstallService.MyBinder) service).getService();
            installService.setUIHandler(mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LocalLog.d(TAG, "install service disconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        // initView also starts the version check, so every new instance, including the one
        // launched by retry, begins with a fresh check.
        initView();
    }

    private void initView() {
        llbg = findViewById(R.id.ll_bg);
        llVersionChecking = findViewById(R.id.ll_version_checking);
        progressBarCircle = findViewById(R.id.progress_circle);
        tvCheckTxt = findViewById(R.id.tv_check_txt);
        // Scrolling movement lets long tips and changelogs scroll inside fixed-size text views on
        // the small screen.
        tvCheckTxt.setMovementMethod(ScrollingMovementMethod.getInstance());
        titleTxt = findViewById(R.id.txt_update);
        llDownloadInfo = findViewById(R.id.ll_download_info);
        rlDownloadButton = findViewById(R.id.ll_download_button);
        llVersionDescInfo = findViewById(R.id.ll_fw_info);
        tvVersionId = findViewById(R.id.tv_version_id);
        tvVersionId.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        tvChangelog = findViewById(R.id.tv_changelog);
        tvChangelog.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvPackageSize = findViewById(R.id.tv_size_value);
        llErrInfo = findViewById(R.id.ll_err_info);
        tvErrTxt = findViewById(R.id.tv_err_txt);
        tvErrTxt.setMovementMethod(ScrollingMovementMethod.getInstance());
        btnDownloadAndInstall = findViewById(R.id.btn_download_and_Install);
        btnDownloadAndInstall.setOnClickListener(this);
        pbDownload = findViewById(R.id.pb_download);
        tvProgressbar = findViewById(R.id.tv_pause_and_resume);
        tvProgressbar.setOnClickListener(this);
        mIsWatchBinded = DataBase.isWatchBinded();
        // Results reach this screen through mHandler once onResume binds the check service and it
        // receives the handler.
        CheckNewVersionService.startCheck(mContext, TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download_and_Install:
                // 未绑定手机时，在穿戴端点击即开启自动下载和自动升级
                if (!mIsWatchBinded) {
                    DataBase.setMobileAutoDownload(true);
                    DataBase.setAutoUpdate(true);
                }
                // One button serves three states; the label set by the handler matches the action
                // that mState selects here.
                if (mState == Constant.UpdateState.NEW_VERSION_AVAILABLE) {
                    LocalLog.i(TAG, "click start download");
                    // A failed battery check returns early, which also skips the click debounce at
                    // the end of this method.
                    if (!Utility.Battery.isBatterySufficientInstall()) {
                        toastInsufficientBattery();
                        return;
                    } else {
                        startDownloadPackage();
                    }
                } else if (mState == Constant.UpdateState.PACKAGE_MD5_VERIFIED
                        || mState == Constant.UpdateState.INSTALL_PAUSE) {
                    LocalLog.i(TAG, "click start install");
                    if (!Utility.Battery.isBatterySufficientInstall()) {
                        toastInsufficientBattery();
                        // Persisted so the paused state and its cause outlive this screen; mState
                        // is set here because no handler message is sent on this path.
                        DataBase.setCurrentState(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.INSUFFICIENT_BATTERY);
                        mState = Constant.UpdateState.INSTALL_PAUSE;
                        return;
                    } else if (!Utility.Battery.isUsbPlug() && Utility.isHighTemp()) {
                        WearOtaToast.makeText(mContext, R.string.high_temp, Toast.LENGTH_SHORT)
                            .show();
                        mState = Constant.UpdateState.INSTALL_PAUSE;
                        CloudBizProcessor.getInstance(mContext)
                            .reportStateToCloud(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.TEMPERATURE_HIGH);
                        DataBase.setCurrentState(mState, Constant.ERR.TEMPERATURE_HIGH);
                        Message toastMsg = mHandler
                            .obtainMessage(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.TEMPERATURE_HIGH);
                        mHandler.sendMessage(toastMsg);
                        return;
                    } else if (Utility.getDataDirectoryAvailableSize()
                        < Constant.PACKAGE_STORAGE_THRESHOLD) {
                        // 剩余空间不足100MB
                        DataBase.setCurrentState(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.INSUFFICIENT_STORAGE);
                        Message msg = mHandler
                            .obtainMessage(Constant.UpdateState.INSTALL_PAUSE, Constant.ERR.INSUFFICIENT_STORAGE);
                        // Here the state is stored but mState is left for the handler to set when
                        // it processes this message.
                        mHandler.sendMessage(msg);
                        return;
                    } else {
                        // INSTALLING is posted so the handler switches to the installing screen;
                        // it is handled after this click returns, so after startInstall has
                        // already been called.
                        Message msg = mHandler.obtainMessage(Constant.UpdateState.INSTALLING, Constant.ERR.OK);
                        mHandler.sendMessage(msg);
                        InstallService.startInstall(mContext, TAG);
                    }
                } else if (mState == Constant.UpdateState.UPDATE_FAIL) {
                    LocalLog.i(TAG, "click start retry");
                    // Retry clears stored firmware data and the downloaded package, then replaces
                    // this activity with a new instance whose onCreate starts a new check.
                    DataBase.resetFwData();
                    Utility.deleteFile(Utility.getPackagePath());
                    finish();
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    LocalLog.i(TAG, "nothing to do.");
                }
                break;
            case R.id.tv_pause_and_resume:
                // The label works as a toggle: a paused download resumes through
                // startDownloadPackage, a running one is paused.
                if (mState == Constant.UpdateState.DOWNLOAD_PAUSE) {
                    if (!Utility.Battery.isBatterySufficientInstall()) {
                        toastInsufficientBattery();
                        return;
                    } else {
                        startDownloadPackage();
                    }
                } else if (mState == Constant.UpdateState.DOWNLOADING) {
                    LocalLog.i(TAG,"click pause download");
                    // Setting DOWNLOAD_PAUSE right away also ends the polling loop in
                    // refreshProgress at its next check.
                    mState = Constant.UpdateState.DOWNLOAD_PAUSE;
                    DownloadService.pauseDownload(mContext, TAG);
                    showDownloadProgressBar(false);
                }
                break;
            default:
                break;
        }
        // Debounce: the clicked view ignores clicks for 1000 ms. Paths that returned early above
        // skip this and stay clickable.
        v.setClickable(false);
        new Handler().postDelayed(() -> v.setClickable(true), 1000);
    }

    /**
     * Sends the user to the Wi-Fi screen only when the watch is bound, Wi-Fi is off, and mobile
     * data can't be used because auto download is off or there is no mobile connection; an unbound
     * watch always downloads directly. For example, bound, no Wi-Fi and mobile connected with auto
     * download off opens WifiConnUiActivity with request code 0, which onActivityResult handles.
     */
    private void startDownloadPackage() {
        if (!Utility.isWifiConnected(mContext) && mIsWatchBinded
            /* 无移动数据/数据设置和允许非wifi升级 */ && (
            !DataBase.isMobileAutoDownload() || !Utility.isMobileConnected(mContext))) {
            startActivityForResult(new Intent(this, WifiConnUiActivity.class), 0);
        } else {
            // Otherwise the progress bar is shown, the download started, and the download service
            // bound so its state messages reach mHandler.
            showDownloadProgressBar(true);
            DownloadService.userStartDownload(mContext, TAG);
            bindDownloadService();
        }
    }

    /**
     * Runs when a new version is found: the check connection is released and the download
     * connection bound, so updates keep arriving during download.
     */
    private void onCheckTaskDone() {
        unBindCheckService();
        bindDownloadService();
    }

    /**
     * Runs when the package is verified: moves the handler hand-off from the download service to
     * the install service.
     */
    private void onDownloadTaskDone() {
        unBindDownloadService();
        bindInstallService();
    }

    /**
     * Puts the package error text in the checking panel with the spinner hidden, and hides the
     * download panel and button row.
     */
    private void processUpdateFail() {
        tvCheckTxt.setText(getString(R.string.update_err_package_err));
        progressBarCircle.setVisibility(View.GONE);
        llVersionChecking.setVisibility(View.VISIBLE);
        llDownloadInfo.setVisibility(View.GONE);
        rlDownloadButton.setVisibility(View.GONE);
    }

    /**
     * Leaves only the checking panel visible, with empty text and no spinner, over the installing
     * background.
     */
    private void showInstallingUI() {
        tvCheckTxt.setText("");
        titleTxt.setText("");
        progressBarCircle.setVisibility(View.GONE);
        llVersionChecking.setVisibility(View.VISIBLE);
        llDownloadInfo.setVisibility(View.GONE);
        rlDownloadButton.setVisibility(View.GONE);
        llbg.setBackground(getResources().getDrawable(R.drawable.installing));
    }

    /**
     * Percentage is downloaded file size times 100 divided by the stored package size; for 30 of
     * 120 units, 3000 / 120 = 25. Multiplying first keeps integer division from truncating to 0. A
     * file larger than the stored size, such as 130 of 120 giving 108, reports 0 instead of a
     * value over 100.
     */
    private int getDownloadProgress() {
        if (0 == DataBase.readPackageSize()) {
            // 包大小未知时进度为0，避免除零
            return 0;
        }
        int value = (int) (Utility.getFileSize(Utility.getPackagePath()) * 100 / DataBase.readPackageSize());
        return value > 100 ? 0 : value;
    }

    /**
     * Polls the package file on a background thread once per second and posts the percentage to
     * the UI thread only when it changes. The do-while always makes one pass, so any call updates
     * the view once; further passes continue only while the screen is shown and mState is
     * DOWNLOADING.
     */
    private void refreshProgress() {
        LocalLog.d(TAG, "refreshing:" + isRefreshing + ", isUiShowing:" + isUiShowing);
        if (isRefreshing) {
            LocalLog.d(TAG, "refreshing");
            return;
        }
        isRefreshing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                isRefreshing = true;
                do {
                    // The value is compared and then read again; the posted runnable reads the
                    // progress field when it runs, not when it was posted.
                    if (progress != getDownloadProgress()) {
                        progress = getDownloadProgress();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pbDownload.setProgress(progress);
                                tvProgressbar.setText(Integer.toString(progress) + "%");
                            }
                        });
                    }
                    SystemClock.sleep(1000);
                } while (isUiShowing && mState == Constant.UpdateState.DOWNLOADING);
                isRefreshing = false;

            }
        }).start();
    }

    /**
     * Picks between the error panel and the version info panel by error code. Network, Wi-Fi,
     * storage and battery errors show a message and hide the version info; SYSTEM_ROOT does the
     * same but keeps the current background. INSTALL_FAIL refills version and size and swaps the
     * changelog for a retry hint without changing panel visibility. Any other code, OK included,
     * shows the stored version, size and changelog.
     */
    private void fillFwInfo(int errCode) {
        titleTxt.setText(getString(R.string.title));
        if (errCode == Constant.ERR.SYSTEM_ROOT) {
            llErrInfo.setVisibility(View.VISIBLE);
            llVersionDescInfo.setVisibility(View.GONE);
            tvErrTxt.setText(getString(R.string.new_version_not_found));
        } else if (errCode == Constant.ERR.NETWORK_UNAVAILABLE) {
            llErrInfo.setVisibility(View.VISIBLE);
            llVersionDescInfo.setVisibility(View.GONE);
            tvErrTxt.setText(getString(R.string.download_err_network_unavailable));
            llbg.setBackground(getResources().getDrawable(R.drawable.bg));
        } else if (errCode == Constant.ERR.WIFI_CLOSED) {
            llErrInfo.setVisibility(View.VISIBLE);
            llVersionDescInfo.setVisibility(View.GONE);
            tvErrTxt.setText(getString(R.string.tips_wifi_closed));
            llbg.setBackground(getResources().getDrawable(R.drawable.bg));
        } else if (errCode == Constant.ERR.WIFI_UNAVAILABLE) {
            // Joins three strings so the tip covers the unavailable Wi-Fi, Wi-Fi settings and
            // mobile data settings.
            String errInfo =
                    getString(R.string.tips_wifi_unavailable) + getString(R.string.tips_wifi_config)
                            + getString(R.string.tips_mobile_config);
            llErrInfo.setVisibility(View.VISIBLE);
            llVersionDescInfo.setVisibility(View.GONE);
            tvErrTxt.setText(errInfo);
            llbg.setBackground(getResources().getDrawable(R.drawable.bg));
        } else if (errCode == Constant.ERR.INSUFFICIENT_STORAGE) {
            llErrInfo.setVisibility(View.VISIBLE);
            llVersionDescInfo.setVisibility(View.GONE);
            // The storage text depends on the persisted state: INSTALL_PAUSE means the install
            // lacked space, any other state means the download did.
            if (DataBase.readCurrentState() == Constant.UpdateState.INSTALL_PAUSE) {
                tvErrTxt.setText(getString(R.string.install_err_insufficient_storage));
            } else {
                tvErrTxt.setText(getString(R.string.download_err_insufficient_storage));
            }
            llbg.setBackground(getResources().getDrawable(R.drawable.bg));
        } else if (errCode == Constant.ERR.INSUFFICIENT_BATTERY) {
            llErrInfo.setVisibility(View.VISIBLE);
            llVersionDescInfo.setVisibility(View.GONE);
            tvErrTxt.setText(getString(R.string.tips_insufficient_battery));
            llbg.setBackground(getResources().getDrawable(R.drawable.bg));
        } else if (errCode == Constant.ERR.INSTALL_FAIL) {
            tvVersionId.setText(DataBase.readFirmwareVersionID());
            tvPackageSize.setText(Utility.formatFileSize(mContext, DataBase.readPackageSize()));
            tvChangelog.setText(getString(R.string.update_fail_retry));
            llbg.setBackground(getResources().getDrawable(R.drawable.bg));
        } else {
            tvVersionId.setText(DataBase.readFirmwareVersionID());
            tvPackageSize.setText(Utility.formatFileSize(mContext, DataBase.readPackageSize()));
            tvChangelog.setText(DataBase.readChangeLogCN());
            llVersionDescInfo.setVisibility(View.VISIBLE);
            llErrInfo.setVisibility(View.GONE);
            llbg.setBackground(getResources().getDrawable(R.drawable.bg));
        }
    }

    /**
     * Shows the button and hides the progress ring and label; the flag only picks the download or
     * the install text.
     */
    private void showDownloadOrInstallButton(boolean isForDownload) {
        btnDownloadAndInstall.setVisibility(View.VISIBLE);
        btnDownloadAndInstall.setText((isForDownload) ? R.string.btn_download : R.string.btn_install);
        pbDownload.setVisibility(View.GONE);
        tvProgressbar.setVisibility(View.GONE);
    }

    /**
     * Hides the button and shows the progress ring; true writes the current percentage into the
     * label, false writes the resume text used while paused.
     */
    private void showDownloadProgressBar(boolean isDownloadOrPause) {
        btnDownloadAndInstall.setVisibility(View.GONE);
        pbDownload.setVisibility(View.VISIBLE);
        if (isDownloadOrPause) {
            tvProgressbar.setText(Integer.toString(getDownloadProgress()) + "%");
        } else {
            tvProgressbar.setText(R.string.btn_go_on);
        }
        tvProgressbar.setVisibility(View.VISIBLE);
    }

    /**
     * True shows only the checking panel; false hides it and shows the download info and the
     * button row.
     */
    private void showCheckOrFwInfoScreen(boolean isForCheck) {
        llVersionChecking.setVisibility(isForCheck ? View.VISIBLE : View.GONE);
        llDownloadInfo.setVisibility(isForCheck ? View.GONE : View.VISIBLE);
        rlDownloadButton.setVisibility(isForCheck ? View.GONE : View.VISIBLE);
    }

    /**
     * When called from the handler, mState already equals NEW_VERSION_NOT_FOUND, so any error
     * other than NETWORK_UNAVAILABLE takes the second branch, with an empty tip and the no-update
     * background. The third branch shows the build display string followed by the stored changelog
     * backup.
     */
    private void uiNewVersionNotFound(int errCode) {
        String tips = "";
        if (errCode == Constant.ERR.NETWORK_UNAVAILABLE) {
            tips = getString(R.string.check_err_network_unavailable);
            llbg.setBackground(null);
        } else if (mState == Constant.UpdateState.NEW_VERSION_NOT_FOUND) {
            titleTxt.setText("");
            llbg.setBackground(getResources().getDrawable(R.drawable.bg_no_news));
        } else {
            tips = Build.DISPLAY + "\n" + DataBase.readChangeLogBackup();
            llbg.setBackground(getResources().getDrawable(R.drawable.bg));
        }
        tvCheckTxt.setText(tips);
        progressBarCircle.setVisibility(View.GONE);
        llVersionChecking.setVisibility(View.VISIBLE);
        llDownloadInfo.setVisibility(View.GONE);
        rlDownloadButton.setVisibility(View.GONE);
    }

    /**
     * Gathers search context from Utility and DataBase and passes it to HiViewUtil, with the
     * server IP sent blank.
     */
    private void reportHwOucSearchFailureEvent(int errCode) {
        String url = Utility.getCheckExUrl();
        int netType = Utility.getNetworkTypeInt();
        int statusCode = DataBase.getSearchStatusCode();
        String serverIp = "";
        String result = DataBase.getSearchResult();
        HiViewUtil.reportHwOucSearchFailureEvent(errCode, url, netType, statusCode,
                serverIp, result);
    }

    /**
     * errCode is passed twice, as the error and again in the slot after the server IP; server IP
     * and md5 are sent blank.
     */
    private void reportHwOucDownloadFailureEvent(int errCode) {
        String versionId = DataBase.readFirmwareVersionID();
        int netType = Utility.getNetworkTypeInt();
        String serverIp = "";
        String md5 = "";
        String url = DataBase.readFirmwareUrl();
        HiViewUtil.reportHwOucDownloadFailureEvent(errCode, versionId, netType, serverIp, errCode,
                md5, url);
    }

    /**
     * Only the version ID and network type are filled in; url, server IP and result are blank, and
     * the last argument is the fixed value 11.
     */
    private void reportHwOucAuthenticationFailureEvent(int errCode) {
        String versionId = DataBase.readFirmwareVersionID();
        String url = "";
        int netType = Utility.getNetworkTypeInt();
        String serverIp = "";
        String result = "";
        HiViewUtil.reportHwOucAuthenticationFailureEvent(errCode, versionId, url, netType, serverIp, result,
                11);
    }

    /**
     * The hwoucUpgradeCode text sets the expected firmware version ID against the build currently
     * running.
     */
    private void reportHwOucInstallFailureEvent(int errCode) {
        String versionList = DataBase.readFirmwareVersionID();
        int upgradeType = DataBase.getupgradeType();
        String upgradeResult = "System update fail";
        String hwoucUpgradeCode =
                "expected build:" + DataBase.readFirmwareVersionID() + ", but now :" + Utility.getCurrentBuildId();
        HiViewUtil.reportHwOucInstallFailureEvent(errCode, versionList, upgradeType, upgradeResult, hwoucUpgradeCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isUiShowing = true;
        LocalLog.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The persisted state picks the service to rebind, relying on UpdateState values being
        // ordered check, then download, then verified and install. NEW_VERSION_AVAILABLE matches
        // the first branch, so it binds the check service. A DOWNLOADING state also restarts
        // progress polling, which onStop may have ended.
        int state = DataBase.readCurrentState();
        int err = DataBase.readErrCode();
        LocalLog.d(TAG, "onResume state = " + Constant.UpdateState.toString(state) + ", err:"
                + Constant.ERR.toString(err));
        // 程序退出后重进之后逻辑：
        // 检查、下载、安装都在service里进行-> uI 统一展示状态即可
        if (state <= Constant.UpdateState.NEW_VERSION_AVAILABLE) {
            bindCheckService();
        } else if (state >= Constant.UpdateState.NEW_VERSION_AVAILABLE
                && state < Constant.UpdateState.PACKAGE_MD5_VERIFIED) {
            bindDownloadService();
            if (state == Constant.UpdateState.DOWNLOADING) {
                refreshProgress();
            }
        } else if (state >= Constant.UpdateState.PACKAGE_MD5_VERIFIED) {
            bindInstallService();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalLog.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With isUiShowing false the polling thread exits after its current one-second sleep.
        isUiShowing = false;
        LocalLog.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        LocalLog.d(TAG, "onDestroy");
        // Each unbind is skipped when its flag shows no binding, so calling all three works
        // whichever services are bound.
        unBindCheckService();
        unBindDownloadService();
        unBindInstallService();
        super.onDestroy();
    }

    private void showToast(int strId) {
        // Uses the application context, so the toast is not tied to this activity.
        WearOtaToast.makeText(getApplicationContext(), strId, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isDownloadFinished = false;
        if ((requestCode == 0) && (resultCode == 0) && (data != null)) {
            Bundle bundle = data.getExtras();
            if ((bundle != null) && bundle.getBoolean("isDownload")) {
                isDownloadFinished = true;
            }
            if (isDownloadFinished) {
                // The bar shows the resume label until the handler receives a new state.
                showDownloadProgressBar(false);
                // 在wifi连接ui执行完重试后，不属于用户暂停下载应恢复复置为false
                DataBase.setPausedDownloadByUser(false);
                DownloadService.startDownload(mContext, TAG);
            }
        }
        LocalLog.i(TAG,
            "wifi activity finished with requestCode: " + requestCode + ", resultCode:" + resultCode
                + ", isDownload : " + isDownloadFinished);
    }

    /**
     * Central state sink: each service message sets mState to msg.what, then redraws for that
     * state. msg.obj must be an Integer error code, since the log line and most branches cast it.
     * Failure events are reported from here too, including on DOWNLOAD_PAUSE, PACKAGE_MD5_VERIFIED
     * and INSTALL_PAUSE with their error codes.
     */
    private class FreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mState = msg.what;
            LocalLog.i(TAG,
                "ui get update mState:" + Constant.UpdateState.toString(msg.what) + ", err code :"
                    + Constant.ERR.toString((Integer) (msg.obj)));
            switch (msg.what) {
                case Constant.UpdateState.NEW_VERSION_AVAILABLE:
                    fillFwInfo((Integer) (msg.obj));
                    showDownloadOrInstallButton(true);
                    showCheckOrFwInfoScreen(false);
                    // Starts the hand-off from the check service to the download service.
                    onCheckTaskDone();
                    break;
                case Constant.UpdateState.NEW_VERSION_NOT_FOUND:
                    uiNewVersionNotFound((Integer) (msg.obj));
                    reportHwOucSearchFailureEvent((Integer) (msg.obj));
                    break;
                case Constant.UpdateState.DOWNLOADING:
                case Constant.UpdateState.DOWNLOAD_SUCCESS:
                    fillFwInfo((Integer) (msg.obj));
                    showDownloadProgressBar(true);
                    showCheckOrFwInfoScreen(false);
                    // DOWNLOAD_SUCCESS also calls refreshProgress; its loop makes one pass and
                    // then stops, since mState is no longer DOWNLOADING.
                    refreshProgress();
                    break;
                case Constant.UpdateState.DOWNLOAD_PAUSE:
                    fillFwInfo((Integer) (msg.obj));
                    showDownloadProgressBar(false);
                    showCheckOrFwInfoScreen(false);
                    // The ring keeps the paused percentage while the label shows the resume text.
                    pbDownload.setProgress(getDownloadProgress());
                    reportHwOucDownloadFailureEvent((Integer) (msg.obj));
                    break;
                case Constant.UpdateState.PACKAGE_MD5_VERIFIED:
                case Constant.UpdateState.INSTALL_PAUSE:
                    fillFwInfo((Integer) (msg.obj));
                    showDownloadOrInstallButton(false);
                    showCheckOrFwInfoScreen(false);
                    // Moves binding from the download service to the install service; both calls
                    // are flag-guarded, so repeated INSTALL_PAUSE messages change nothing.
                    onDownloadTaskDone();
                    reportHwOucAuthenticationFailureEvent((Integer) (msg.obj));
                    break;
                case Constant.UpdateState.INSTALLING:
                    showInstallingUI();
                    break;
                case Constant.UpdateState.UPDATE_FAIL:
                    fillFwInfo((Integer) (msg.obj));
                    btnDownloadAndInstall.setVisibility(View.VISIBLE);
                    btnDownloadAndInstall.setText(R.string.btn_retry);
                    pbDownload.setVisibility(View.GONE);
                    tvProgressbar.setVisibility(View.GONE);
                    showCheckOrFwInfoScreen(false);
                    // UPDATE_FAIL also releases the check service and binds the download service.
                    onCheckTaskDone();
                    reportHwOucInstallFailureEvent((Integer) (msg.obj));
                    break;
                default:
                    break;
            }
        }
    }

    private void bindCheckService() {
        if (!isCheckServiceBinded) {
            // BIND_AUTO_CREATE creates the service if needed; the flag is set at once, before
            // onServiceConnected runs.
            bindService(new Intent(this, CheckNewVersionService.class),
                    CheckConn, BIND_AUTO_CREATE);
            isCheckServiceBinded = true;
        }
    }

    private void unBindCheckService() {
        if (isCheckServiceBinded) {
            unbindService(CheckConn);
            isCheckServiceBinded = false;
        }
    }

    private void bindDownloadService() {
        if (!isDownloadServiceBinded) {
            bindService(new Intent(this, DownloadService.class), DownloadConn, BIND_AUTO_CREATE);
            isDownloadServiceBinded = true;
        }
    }

    private void unBindDownloadService() {
        if (isDownloadServiceBinded) {
            unbindService(DownloadConn);
            isDownloadServiceBinded = false;
        }
    }

    private void bindInstallService() {
        if (!isInstallServiceBinded) {
            bindService(new Intent(this, InstallService.class), InstallConn, BIND_AUTO_CREATE);
            isInstallServiceBinded = true;
        }
    }

    private void unBindInstallService() {
        if (isInstallServiceBinded) {
            unbindService(InstallConn);
            isInstallServiceBinded = false;
        }
    }

    private void toastInsufficientBattery() {
        // Shows a full-screen custom toast with a low-battery image instead of text.
        Toast toast = new Toast(mContext);
        View toastView = LayoutInflater.from(mContext).inflate(R.layout.insufficient_battery, null);
        ImageView image = toastView.findViewById(R.id.insufficient_battery_image);
        image.setImageResource(R.drawable.low_battery_level);
        toast.setGravity(Gravity.FILL, 0, 0);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

}
