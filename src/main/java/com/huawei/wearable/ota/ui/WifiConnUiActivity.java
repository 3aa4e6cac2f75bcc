/*
 * Screen that waits on a WifiController before an update download and returns whether to go ahead.
 * If Utility.isWifiOpened is true at creation, it hides the open-Wi-Fi prompt and starts the
 * controller at once; otherwise the controller starts only when btn_wifi_ok is tapped. The
 * controller answers through onConnected, onTimeOut or onUnConfigured. These either finish with
 * isDownload true, or switch to the message layout and record a DOWNLOAD_PAUSE state in DataBase.
 */
package com.huawei.wearable.ota.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.wearable.ota.R;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;
import com.huawei.wearable.ota.util.WearOtaToast;
import com.huawei.wearable.ota.util.WifiController;

public class WifiConnUiActivity extends Activity implements View.OnClickListener,
        WifiController.WifiConnListener {
    private static final String TAG = "WifiUiActivity";

    private TextView msgText;

    private Button buttonDownload;

    private Button buttonCancel;

    private Button btnWifiCancel;

    private Button btnWifiOk;

    private LinearLayout layoutSearch;

    private LinearLayout layoutMsg;

    private RelativeLayout rlOpenWifi;

    private Context mContext;

    /**
     * Null until openWifi is started, either in onCreate or from btn_wifi_ok; onDestroy releases
     * it only when it is set.
     */
    private WifiController mWifiController = null;

    private TextView tvSDOpenWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalLog.d(TAG, "onCreate");
        mContext = this;
        // Set after super.onCreate but before setContentView so the inflated views use the
        // Transparent style.
        setTheme(R.style.Transparent);
        setContentView(R.layout.activity_search_wifi);
        tvSDOpenWifi = findViewById(R.id.tv_sd_open_wifi);
        layoutSearch = findViewById(R.id.layout_search);
        layoutMsg = findViewById(R.id.msg_layout);
        msgText = findViewById(R.id.msg);
        // Lets the long joined tip text scroll inside the TextView.
        msgText.setMovementMethod(ScrollingMovementMethod.getInstance());
        rlOpenWifi = findViewById(R.id.rl_open_wifi);
        btnWifiCancel = findViewById(R.id.btn_wifi_cancel);
        btnWifiOk = findViewById(R.id.btn_wifi_ok);
        buttonDownload = findViewById(R.id.btn_ok);
        buttonCancel = findViewById(R.id.btn_cancel);
        if (Utility.isWifiOpened(mContext)) {
            rlOpenWifi.setVisibility(View.GONE);
            layoutSearch.setVisibility(View.VISIBLE);
            mWifiController = new WifiController(mContext);
            mWifiController.openWifi(this);
        } else {
            // rlOpenWifi is not hidden on this path, so the prompt with btn_wifi_ok and
            // btn_wifi_cancel stays at its layout visibility.
            tvSDOpenWifi.setText(getString(R.string.please_open_wifi_txt));
        }

        buttonDownload.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        btnWifiOk.setOnClickListener(this);
        btnWifiCancel.setOnClickListener(this);
    }

    /**
     * Returns the launching intent with an isDownload extra. The result code is 0, the value of
     * RESULT_CANCELED, in both cases, so only the extra tells the outcomes apart.
     */
    private void finishSelf(boolean isDownload) {
        Intent intent = getIntent();
        intent.putExtra("isDownload", isDownload);
        setResult(0, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalLog.d(TAG, "onResume");
    }

    @Override
    public void onConnected() {
        LocalLog.d(TAG, "wifi Connected");
        // runOnUiThread runs the toast and finish at once on the main thread and posts them when
        // called from any other thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(R.string.txt_download_in_wifi);
                finishSelf(true);
            }
        });
    }

    @Override
    public void onTimeOut() {
        // With mobile auto-download on, it finishes with isDownload true whether or not mobile
        // data is connected; only the toast differs. Otherwise it stays open, records
        // DOWNLOAD_PAUSE with WIFI_UNAVAILABLE and shows three joined tips.
        boolean isMobileAutoDownload = DataBase.isMobileAutoDownload();
        LocalLog.d(TAG, "wifi time out with isMobileAutoDownload :" + isMobileAutoDownload);
        if (isMobileAutoDownload) {
            if (Utility.isMobileConnected(mContext)) {
                showToast(R.string.txt_download_in_mobile);
            } else {
                showToast(R.string.download_err_wifi_unavailable);
            }
            finishSelf(true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layoutMsg.setVisibility(View.VISIBLE);
                    layoutSearch.setVisibility(View.GONE);
                }
            });
            DataBase.setCurrentState(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.WIFI_UNAVAILABLE);
            String strMsg = getString(R.string.tips_wifi_unavailable) +
                    getString(R.string.tips_wifi_config) + getString(R.string.tips_mobile_config);
            msgText.setText(strMsg);
        }
    }

    @Override
    public void onUnConfigured() {
        // Same shape as the timeout's stay-open path, but it records NO_WIFI_PROFILE and shows the
        // second set of tips.
        LocalLog.d(TAG, "wifi onUnConfigured");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutMsg.setVisibility(View.VISIBLE);
                layoutSearch.setVisibility(View.GONE);
            }
        });
        DataBase.setCurrentState(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.NO_WIFI_PROFILE);
        StringBuilder strMsg = new StringBuilder()
                .append(getString(R.string.tips_wifi_unconfig2))
                .append(getString(R.string.tips_wifi_config2))
                .append(getString(R.string.tips_mobile_config2));
        msgText.setText(strMsg);
    }

    private void showToast(int strId) {
        WearOtaToast.makeText(getApplicationContext(), strId, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Releases the controller only if one was created; when Wi-Fi was off and btn_wifi_ok was
        // never tapped, there is none.
        super.onDestroy();
        LocalLog.d(TAG, "onDestroy");
        if (mWifiController != null) {
            mWifiController.onDestroy();
        }
    }

    @Override
    public void onClick(View view) {
        // btn_cancel returns isDownload false, while btn_ok and btn_wifi_cancel call finish
        // without setResult, so the caller gets RESULT_CANCELED with no data. btn_wifi_ok repeats
        // the Wi-Fi-on steps from onCreate: hide the prompt, show the search layout and start a
        // controller.
        switch (view.getId()) {
            case R.id.btn_cancel:
                LocalLog.d(TAG, "onClick cancel");
                finishSelf(false);
                break;
            case R.id.btn_ok:
                LocalLog.d(TAG, "onClick OK");
                finish();
                break;
            case R.id.btn_wifi_cancel:
                finish();
                break;
            case R.id.btn_wifi_ok:
                rlOpenWifi.setVisibility(View.GONE);
                layoutSearch.setVisibility(View.VISIBLE);
                LocalLog.i(TAG, "click open wifi");
                mWifiController = new WifiController(mContext);
                mWifiController.openWifi(this);
                break;
            default:
                break;
        }
    }
}
