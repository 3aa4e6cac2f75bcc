/*
 * Sends over-the-air update status and manager notices to the cloud through HwWearableManager, and
 * applies cloud commands that start an upgrade or change the auto-update setting.
 * reportStateToCloud is the entry point for state changes: it starts a ProgressReporter thread
 * while downloading, and otherwise a Reporter thread that builds a status JSON, posts it with
 * retries and may send a notice first. The sessions (manager huid plus traceId) collected from
 * upgrade commands are kept in memory and mirrored in SharedPreferences, so they survive restarts
 * until an ending state clears them. The shared mState field tells a running ProgressReporter when
 * to stop.
 */
package com.huawei.wearable.ota.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.kidwatch.wearableservice.HwWearableManager;
import com.huawei.wearable.ota.R;
import com.huawei.wearable.ota.protocol.XmlManager;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("LongLogTag")
public class CloudBizProcessor {

    private static final String TAG = "CloudBizProcessor";

    public static final String UPGRADE_SYSTEM_COMMAND = "com.huawei.watchsettings.action.UPGRADE_SYSTEM_COMMAND";

    public static final String UPGRADE_SETTING_CHANGE = "com.huawei.kidwatch.commonsetting.ACTION_SETTINGS_CHANGE";

    public static final String RECEIVE_CMD_MSG_NAME = "msgBody";

    /**
     * Values of DataBase's new-version upload state: with the delay value, sendNoticeToCloud
     * stores a new-version notice instead of sending it and switches the state to the no-delay
     * value.
     */
    public static final int UPLOAD_NEW_VERSION_WITHOUT_DELAY = 0;

    public static final int UPLOAD_NEW_VERSION_WITH_DELAY = 1;

    private static CloudBizProcessor mInstance = null;

    private final String ACTION_UPDATE_STATUS = "uploadWatchStatus";

    private final String CLOUD_JSON_STR_ATTRIBUTE = "attribute";

    private final String CLOUD_JSON_STR_VALUE = "value";

    private final String CLOUD_JSON_STR_VERSION = "version";

    private final String CLOUD_JSON_STR_STATUS_INFO = "watchStatusInfos";

    private final String CLOUD_JSON_STR_STATUS = "updateStatus";

    private final String CLOUD_JSON_STR_STATE = "state";

    private final String CLOUD_JSON_STR_ERR = "error_code";

    private final String CHECK_FILTER = "check_filter";

    private final String BATTERY_THRESHOLD = "battery_threshold";

    private final String DOWNLOAD_PROGRESS = "download_progress";

    /**
     * Passed as the percent by Reporter; generateReportJSON reads percent only for DOWNLOADING,
     * which Reporter is never started with.
     */
    private final int ISNOT_FROM_PROGRESS_REPORTER = -1;

    private final String IMPORTANT_UPDATE_STATE = "importantUpdateState";

    private final String ACTION_SEND_NOTICE = "sendNotice";

    private final String TITLE_STRING = "noticeTitle";

    private final String TITLE_VALUE = "WearOta";

    private final String MSG = "noticeMsg";

    private final String NOTICE_MSG = "msg";

    private final String NOTICE_TITLE = "title";

    private final String NOTICE_DSTHUIDS = "dstHuids";

    private final String NOTICE_MSG_CHANGELOG = "log";

    private final String NOTICE_MSG_VERSION = "version";

    private final String DST_HUIDS = "noticeDstHuids";

    private final String MANAGER_HUID = "srcHuid";

    private final String TRACE_ID = "traceId";

    private final String TYPE_STRING = "type";

    private final int TYPE_VALUE = 2005;

    private final int NEWVERSIONFOUND_TYPE_VALUE = 2015;

    private final int RESULT_CODE_SUCCESS = 0;

    private final String RESULT_CODE = "resultCode";

    /**
     * SharedPreferences file holding the sessions under indexed keys, for example
     * "srcHuid0"/"traceId0", "srcHuid1"/"traceId1".
     */
    private final String SESSION_LIST_SP = "CloudSessionsSp";

    /**
     * 2 * 5 * 1000 = 10000 ms between attempts, so ten failed attempts take about 100 seconds.
     */
    private final long RETRY_PERIOD = 2 * 5 * 1000L;

    private final int MAX_REPORT_RETRY_TIMES = 10;

    private HwWearableManager mHwWearableManager = null;

    private Context mContext = null;

    /**
     * States that get a "watchStatusInfos" entry in generateReportJSON; any other state produces a
     * status payload only if a notice also applies.
     */
    private static final int[] ReportState = new int[] {Constant.UpdateState.READY, Constant.UpdateState.CHECKING,
            Constant.UpdateState.UPDATE_FAIL, Constant.UpdateState.DOWNLOAD_PAUSE, Constant.UpdateState.DOWNLOADING,
            Constant.UpdateState.DOWNLOAD_SUCCESS, Constant.UpdateState.INSTALL_PAUSE, Constant.UpdateState.NEW_VERSION_AVAILABLE,
            Constant.UpdateState.INSTALLING};

    private static final int[] NoticeStates = new int[] {Constant.UpdateState.READY, Constant.UpdateState.UPDATE_FAIL,
            Constant.UpdateState.NEW_VERSION_AVAILABLE, Constant.UpdateState.DOWNLOAD_PAUSE, Constant.UpdateState.DOWNLOADING,
            Constant.UpdateState.INSTALL_PAUSE};

    /**
     * Last state given to reportStateToCloud; the ProgressReporter loop reads it to know when
     * downloading has ended.
     */
    private int mState = 0;

    /**
     * Keeps a single ProgressReporter running: set before its thread starts and cleared when its
     * loop exits.
     */
    private boolean mProgressReporting = false;

    private final int emptyJsonResult = 0;

    /**
     * Managers to notify, in the same order as their indexed keys in SESSION_LIST_SP; changed by
     * addSession and finishReport under this object's lock (except during construction).
     */
    private ArrayList<Session> mSessionList = null;

    /**
     * Keeps the application context so the singleton does not hold on to an Activity or Service,
     * then reloads any persisted sessions.
     */
    private CloudBizProcessor(Context context) {
        mContext = context.getApplicationContext();
        mHwWearableManager = new HwWearableManager(mContext);
        initSessionList();
    }

    /**
     * Reads indices 0, 1, 2, ... until a huid or traceId is missing; for example, with keys stored
     * for indices 0 and 1 only, two sessions are loaded and the loop stops at index 2.
     */
    private void initSessionList() {
        mSessionList = new ArrayList<>();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SESSION_LIST_SP, Context.MODE_PRIVATE);

        int sessionCount = 0;
        while (true) {
            String huid = sharedPreferences.getString(MANAGER_HUID + String.valueOf(sessionCount), null);
            String traceId = sharedPreferences.getString(TRACE_ID + String.valueOf(sessionCount), null);
            if (huid != null && traceId != null) {
                mSessionList.add(new Session(huid, traceId));
                sessionCount++;
            } else {
                LocalLog.d(TAG, "session list size:" + mSessionList.size());
                return;
            }
        }
    }

    /**
     * Writes the session under the index equal to the current list size before appending it, so
     * the stored index and the list position stay equal and initSessionList can read them back
     * contiguously.
     */
    private void addSession(Session session) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SESSION_LIST_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MANAGER_HUID + String.valueOf(mSessionList.size()), session.hUid)
                .putString(TRACE_ID + String.valueOf(mSessionList.size()), session.traceId).commit();
        LocalLog.d(TAG, "add session " + mSessionList.size());
        mSessionList.add(session);
    }

    /**
     * The lock covers only the creation check, so exactly one instance is built even when threads
     * race; the context from the first call is the one kept.
     */
    public static CloudBizProcessor getInstance(Context context) {
        synchronized (CloudBizProcessor.class) {
            if (mInstance == null) {
                mInstance = new CloudBizProcessor(context);
            }
        }
        return mInstance;
    }

    /**
     * Only ending states (NEW_VERSION_NOT_FOUND, UPDATE_FAIL, READY) drop the sessions from memory
     * and storage; for intermediate states they are kept so later reports still reach the same
     * managers.
     */
    private synchronized void finishReport(int for_state) {
        if (Constant.UpdateState.NEW_VERSION_NOT_FOUND == for_state
                || Constant.UpdateState.UPDATE_FAIL == for_state
                || for_state == Constant.UpdateState.READY) {

            //reset the session list & delSessionListSp
            mSessionList.clear();
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SESSION_LIST_SP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear().commit();
        }
    }

    /**
     * Runs on the caller's thread and only starts background work, so the network calls and retry
     * sleeps never block the caller.
     */
    public void reportStateToCloud(int state, int fail_reason) {
        mState = state;
        // Repeated DOWNLOADING calls only update mState; a second progress thread is not started
        // while one is still running.
        if (mState == Constant.UpdateState.DOWNLOADING) {
            if (!mProgressReporting) {
                LocalLog.d(TAG, "start report download progress");
                mProgressReporting = true;
                Thread t = new Thread(new ProgressReporter(), "downloading");
                t.start();
            }
        } else {
            // Each non-downloading state gets its own Reporter thread, so several reports may be
            // in flight at once and may finish in any order.
            Thread t = new Thread(new Reporter(state, fail_reason), "reporter");
            t.start();
        }
    }

    /**
     * Polls the downloaded file size every 500 ms and reports progress on every 20th pass, which
     * is about every 10 seconds.
     */
    private class ProgressReporter implements Runnable {
        @Override
        public void run() {
            final long timePeriod = 500L;
            int i = 0;
            String packageFile = Utility.getPackagePath();
            long packageSize = DataBase.readPackageSize();
            // Ends as soon as reportStateToCloud records another state, and never starts when the
            // stored package size is zero or negative, which also keeps the division below from
            // dividing by zero.
            while (mState == Constant.UpdateState.DOWNLOADING
                    && (packageSize > 0)) {
                long currentFileSize = Utility.getFileSize(packageFile);

                // Multiplies before dividing so integer math keeps the percentage; for example
                // 30000000 of 120000000 bytes gives 3000000000 / 120000000 = 25.
                int progress = (int)(100 * currentFileSize / packageSize);
                // 100 is never sent from here; with doRetry false a failing answer is not retried,
                // but an empty response still leads to a wait and another attempt.
                if (i%20 == 0 && progress < 100) {
                    reportStatusInfo(Constant.UpdateState.DOWNLOADING, Constant.ERR.OK, progress, null, false);
                }
                i ++;
                SystemClock.sleep(timePeriod);
            }
            // Cleared only after the loop exits, so a later DOWNLOADING state can start a fresh
            // reporter.
            mProgressReporting = false;
        }
    }

    /**
     * Expects an "upgradeSetting" entry holding an object with "autoUpdateSwitch"; a missing field
     * or a parse error makes the method return without changing any setting.
     */
    public void processSettingChange(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            LocalLog.e(TAG, "jsonData null");
            return;
        }
        String autoUpdateSwitch;
        try {
            JSONObject jsonContent = new JSONObject(jsonData);
            // Read with getString and then parsed a second time, so the setting arrives as nested
            // JSON text.
            String upgradeSetting = jsonContent.getString("upgradeSetting");
            JSONObject jsonSetting = new JSONObject(upgradeSetting);
            autoUpdateSwitch = jsonSetting.getString("autoUpdateSwitch");
            LocalLog.i(TAG, "cloud cmd, set autoUpdateSwitch:" + autoUpdateSwitch);
        } catch (JSONException e) {
            LocalLog.e(TAG, "processSettingChange JSONException e:" );
            return;
        }

        // Only the exact text "true" turns auto update on; any other value turns it off.
        boolean autoUpdateFlag = TextUtils.equals(autoUpdateSwitch, "true");
        DataBase.setAutoUpdate(autoUpdateFlag);
        BdReport.reportCloudCmdSet(autoUpdateFlag);
        LocalLog.i(TAG, "auto update set to :" + autoUpdateFlag);

        // Enabling clears a user pause and schedules the auto-update alarm; disabling cancels that
        // alarm.
        if (autoUpdateFlag) {
            DataBase.setPausedDownloadByUser(false);
            Utility.registeredAlarm(Utility.getAutoUpdateTriggerTime(), Utility.getAutoUpdateSender());
        } else {
            LocalLog.i(TAG, "unRegisteredAlarm auto update");
            Utility.unRegisteredAlarm(Utility.getAutoUpdateSender());
        }
    }

    /**
     * Synchronized because it reads and changes mSessionList, which Reporter threads copy under
     * the same lock.
     */
    public synchronized void startUpgrade(String jsonData) {

        Session session = getSessionFromCmdMsg(jsonData);
        if (session == null) {
            LocalLog.e(TAG, "session error, stop exec!!!");
            return;
        }
        boolean find = false;
        // Managers are matched by huid only: a known manager gets its traceId replaced on the
        // in-memory entry, and an unknown one is appended and persisted.
        for (Session item : mSessionList) {
            if (TextUtils.equals(item.hUid, session.hUid)) {
                item.traceId = session.traceId;
                find = true;
                break;
            }
        }
        if (!find) {
            addSession(session);
        }
        // A missing or unreadable "allowMobile" field means mobile data is not allowed.
        boolean allowMobile = getMobileAllowParamFromCMDmsg(jsonData);

        // Clears any user pause and enables Wi-Fi auto download before starting the update, so a
        // download paused earlier by the user does not block this cloud-started one.
        DataBase.setPausedDownloadByUser(false);
        DataBase.setWifiAutoDownload(true);
        DataBase.setMobileAutoDownload(allowMobile);
        BdReport.reportCloudCmdUpdate(allowMobile);

        CheckNewVersionService.startUpdateByBizCloud(mContext, TAG, allowMobile);
    }

    /**
     * The "msg" field is itself JSON text that holds "allowMobile"; only the text "true" gives
     * true.
     */
    private boolean getMobileAllowParamFromCMDmsg(String jsonData) {
        String allowMobile;
        try {
            JSONObject jsonContent = new JSONObject(jsonData);
            String jsonMsg = jsonContent.getString("msg");
            JSONObject jsonSetting = new JSONObject(jsonMsg);
            allowMobile = jsonSetting.getString("allowMobile");
        } catch (JSONException e) {
            LocalLog.e(TAG, "Parse allow mobile param error, error:" );
            allowMobile = null;
        }
        return (TextUtils.equals(allowMobile, "true"));
    }

    /**
     * Returns null when "srcHuid" or "traceId" is missing, empty or not parseable, and
     * startUpgrade then stops without touching any setting.
     */
    private Session getSessionFromCmdMsg (String jsonData) {
        String hUid = null;
        String traceId = null;
        try {
            JSONObject jsonContent = new JSONObject(jsonData);
            hUid = jsonContent.getString("srcHuid");
            traceId = jsonContent.getString("traceId");
        } catch (JSONException e) {
            LocalLog.e(TAG, "Parse data error, error:");
        }
        if (TextUtils.isEmpty(hUid) || TextUtils.isEmpty(traceId)) {
            return null;
        }
        return new Session(hUid, traceId);
    }

    /**
     * Linear scan of ReportState.
     */
    private boolean needReport(int state) {
        for (int statecode : ReportState) {
            if (statecode == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * An install success is always noticed; a new-version notice is sent only after the time
     * stored by the last successful new-version notice has passed.
     */
    private boolean needNotice(int state, int reason) {
        if ((state == Constant.UpdateState.READY
                && reason == Constant.ERR.INSTALL_SUCCESS)) {
            return true;
        }
        if ((state == Constant.UpdateState.NEW_VERSION_AVAILABLE
                && reason == Constant.ERR.OK)
                && checkNextNoticeTime()) {
            return true;
        }
        return false;
    }

    /**
     * The stored time is set one day ahead in sendNoticeToCloud, so new-version notices go out at
     * most about once a day.
     */
    private boolean checkNextNoticeTime() {
        long currentTime = System.currentTimeMillis();
        long nextNoticeTime = DataBase.getNextNoticeTime();
        return currentTime > nextNoticeTime;
    }

    /**
     * Builds the payload, posts it with "uploadWatchStatus", and on repeated failure hands it to
     * the asynchronous request; building the payload may itself send a notice first, with its own
     * retries.
     */
    private void reportStatusInfo(int state, int reason, int percent,
                                  ArrayList<Session> sessions, boolean doRetry) {
        JSONObject jsonStrReq;
        // CHECKING has its own payload, which carries no notice and no session list.
        if (state == Constant.UpdateState.CHECKING) {
            jsonStrReq = generateReportJSONChecking();
        } else {
            jsonStrReq = generateReportJSON(state, reason, percent, sessions);
        }
        // An empty object means the state needs no status entry and no notice title applied, so
        // nothing is posted.
        if (jsonStrReq == null || jsonStrReq.length() == 0) {
            LocalLog.e(TAG, "report cloud fail with generate JSON str fail");
            return;
        }
        int retryTime = 0;
        String response = null;
        // Success always breaks out; an empty response always waits and retries; a non-empty
        // failure retries only when doRetry is true.
        do {
            response = mHwWearableManager.requestDataJson(
                    ACTION_UPDATE_STATUS, jsonStrReq.toString(), null);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jsonRsp = new JSONObject(response);
                    if (jsonRsp.getInt(RESULT_CODE) == RESULT_CODE_SUCCESS) {
                        LocalLog.i(TAG, "report success with acton:" + ACTION_UPDATE_STATUS);
                        BdReport.reportCloudFeedBack(state, true);
                        break;
                    } else {
                        LocalLog.e(TAG, "report fail with result code :" +
                                jsonRsp.getInt(RESULT_CODE));
                    }
                } catch (JSONException e) {
                    LocalLog.e(TAG, "rsp JSONException e:" );
                    LocalLog.d(TAG, "report fail with json:" );
                }

                if (!doRetry) {
                    break;
                }
            }

            // Up to ten attempts spaced by RETRY_PERIOD.
            retryTime ++;
            SystemClock.sleep(RETRY_PERIOD);
            LocalLog.i(TAG, "do retry:" + retryTime);
        } while (retryTime < MAX_REPORT_RETRY_TIMES);
        // The count reaches the limit only when every attempt failed, since a success or a
        // non-retried failure leaves the loop early.
        if (retryTime >= MAX_REPORT_RETRY_TIMES) {
            BdReport.reportCloudFeedBack(state, false);
            LocalLog.i(TAG, "report fail, try Async report");
            // Passes the same payload with the IMPORTANT_UPDATE_STATE tag and 2 * 60 * 1000 =
            // 120000 as the last argument.
            mHwWearableManager.requestDataJsonAsync(ACTION_UPDATE_STATUS, jsonStrReq.toString(),
                    null, IMPORTANT_UPDATE_STATE, 2 * 60 * 1000);
        }
    }

    /**
     * The result can hold a "watchStatusInfos" array (when needReport holds) and notice fields
     * (when needNotice holds and a title exists); when neither applies it is empty, and it is null
     * on a JSON error.
     */
    private JSONObject generateReportJSON(int state, int reason, int percent,
                                          ArrayList<Session> sessions) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The status entry's value is the inner object serialized as a string, not a nested
            // object; for example DOWNLOADING at 42 percent gives state, error_code,
            // "download_progress":"42" and a check_filter, all as one JSON string.
            if (needReport(state)) {
                JSONObject jsonInfo = new JSONObject();
                jsonInfo.put(CLOUD_JSON_STR_STATE, String.valueOf(state));
                jsonInfo.put(CLOUD_JSON_STR_ERR, String.valueOf(reason));
                // Only a battery-caused install pause tells the cloud the minimum battery level
                // needed to install.
                if (state == Constant.UpdateState.INSTALL_PAUSE &&
                        Constant.ERR.INSUFFICIENT_BATTERY == reason) {
                    jsonInfo.put(BATTERY_THRESHOLD, String.valueOf(Constant.INSTALL_MIN_BATTERY_THRESHOLD));
                }
                if (state == Constant.UpdateState.DOWNLOADING) {
                    jsonInfo.put(DOWNLOAD_PROGRESS, String.valueOf(percent));
                }

                JSONObject jsonObjectForInfo = new JSONObject();
                jsonObjectForInfo.put(CLOUD_JSON_STR_ATTRIBUTE, CLOUD_JSON_STR_STATUS);

                // The version filter is built with the flag set to true when the device is not
                // rooted, and is sent as check_filter so the cloud sees the same filter rules used
                // for checking.
                XmlManager.VersionFilterXML versionFilterXML = XmlManager.VersionFilterXML
                        .buildVersionFilterXML(!Utility.isRooted());
                JSONObject checkFilter = XmlManager.VersionFilterXML
                        .convertVersionFilterXMLToRulesJSONObject(versionFilterXML);
                jsonInfo.put(CHECK_FILTER, checkFilter);

                jsonObjectForInfo.putOpt(CLOUD_JSON_STR_VALUE, jsonInfo.toString());
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonObjectForInfo);

                // After a successful install a second entry carries the new build id under the
                // "version" attribute.
                if (state == Constant.UpdateState.READY
                        && (reason == Constant.ERR.INSTALL_SUCCESS)) {
                    JSONObject jsonObjectForVersion = new JSONObject();
                    jsonObjectForVersion.put(CLOUD_JSON_STR_ATTRIBUTE, CLOUD_JSON_STR_VERSION);
                    jsonObjectForVersion.put(CLOUD_JSON_STR_VALUE, Utility.getCurrentBuildId());

                    jsonArray.put(jsonObjectForVersion);
                }
                jsonObject.putOpt(CLOUD_JSON_STR_STATUS_INFO, jsonArray);
            }
            // The notice title is taken from getNoticeContent, whose only cases that pass
            // needNotice are install success and new version, so the failure texts are not used
            // here.
            if (needNotice(state, reason)) {
                String titleString = getNoticeContent(state, reason);
                if (!TextUtils.isEmpty(titleString)) {
                    jsonObject.put(TITLE_STRING, titleString);
                    JSONArray dstHuids = getManagers(sessions);
                    JSONArray jsonArrayForMsg = new JSONArray();
                    JSONObject msgContent = new JSONObject();
                    msgContent.put(CLOUD_JSON_STR_ATTRIBUTE, CLOUD_JSON_STR_STATUS);

                    jsonArrayForMsg.put(msgContent);
                    jsonObject.put(MSG, jsonArrayForMsg);
                    jsonObject.put(DST_HUIDS, dstHuids);
                }

                // Sent before this method returns, so the separate notice request (and its
                // retries) completes before the status report is posted.
                sendNoticeToCloud(state, reason, sessions);
            }
        } catch (JSONException e) {
            LocalLog.e(TAG, "generate JSON fail with [" + Constant.UpdateState.toString(state)
                    + ", " + Constant.ERR.toString(reason) + "],  JSONException e:" );
            return null;
        }
        return jsonObject;
    }

    /**
     * Sends a notice with "sendNotice", or, for a new version while the upload state asks for
     * delay, only stores it for sendNewVersionNotice.
     */
    private void sendNoticeToCloud(int state, int reason, ArrayList<Session> sessions) {
        JSONObject jsonStrReq = generateNoticeJSON(state, reason, sessions);
        if (jsonStrReq == null) {
            LocalLog.e(TAG, "send notice to Cloud fail with generate JSON str fail");
            return;
        }
        int retryTime = 0;
        String response = null;
        final int days = 1;

        // After an install success, a non-empty failing answer is retried; for other notices such
        // an answer ends the loop.
        boolean isStateRetry = (state == Constant.UpdateState.READY
                && reason == Constant.ERR.INSTALL_SUCCESS);
        int uploadState = DataBase.getNewVersionUploadState();
        LocalLog.d(TAG, "uploadState:" + uploadState);
        // The stored notice is sent later by sendNewVersionNotice, and the state is switched so
        // the next new-version notice is sent directly.
        if (state == Constant.UpdateState.NEW_VERSION_AVAILABLE
                && reason == Constant.ERR.OK && uploadState == UPLOAD_NEW_VERSION_WITH_DELAY) {
            DataBase.setNewVersionNotice(jsonStrReq.toString());
            DataBase.setNewVersionUploadState(UPLOAD_NEW_VERSION_WITHOUT_DELAY);
            return;
        }
        do {
            response = mHwWearableManager.requestDataJson(
                    ACTION_SEND_NOTICE, jsonStrReq.toString(), null);
            LocalLog.d(TAG, "send notice resp:" + response);
            // An empty response is retried for every notice type, at most ten times.
            if (TextUtils.isEmpty(response)) {
                retryTime ++;
                SystemClock.sleep(RETRY_PERIOD);
                LocalLog.i(TAG, "do retry:" + retryTime);
                continue;
            } else {
                try {
                    JSONObject jsonRsp = new JSONObject(response);
                    if (jsonRsp.getInt(RESULT_CODE) == RESULT_CODE_SUCCESS) {
                        LocalLog.i(TAG, "report success with acton:" + ACTION_UPDATE_STATUS);
                        // A successful new-version notice pushes the next allowed one day ahead: 1
                        // * 24 * 60 * 60 * 1000 = 86400000 ms from now.
                        if (state == Constant.UpdateState.NEW_VERSION_AVAILABLE
                                && reason == Constant.ERR.OK) {
                            long delayedTime = System.currentTimeMillis() + days*24*60*60*1000L;
                            DataBase.setNextNoticeTime(delayedTime);
                        }
                        break;
                    } else {
                        LocalLog.e(TAG, "send notice fail with result code :" +
                                jsonRsp.getInt(RESULT_CODE));
                    }
                } catch (JSONException e) {
                    LocalLog.e(TAG, "rsp JSONException e:" );
                    LocalLog.d(TAG, "send notice fail with json:" );
                }
                if (!isStateRetry) {
                    LocalLog.i(TAG, "isStateRetry success with acton:");
                    break;
                }
                retryTime ++;
                SystemClock.sleep(RETRY_PERIOD);
                LocalLog.i(TAG, "do retry:" + retryTime);
            }
        } while (retryTime < MAX_REPORT_RETRY_TIMES);
    }

    /**
     * send the new version notice that was stored for delayed upload
     */
    public void sendNewVersionNotice() {

        LocalLog.d(TAG, "sendNewVersionNotice");
        // Sends the notice stored by sendNoticeToCloud once, with no retry, and does not clear it
        // from DataBase.
        String noticeContent = DataBase.getNewVersionNotice();
        if (!TextUtils.isEmpty(noticeContent)) {
            try {
                JSONObject jsonOfNotice = new JSONObject(noticeContent);
                String response = mHwWearableManager.requestDataJson(
                        ACTION_SEND_NOTICE, jsonOfNotice.toString(), null);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonRsp = new JSONObject(response);
                    if (jsonRsp.getInt(RESULT_CODE) == RESULT_CODE_SUCCESS) {
                        LocalLog.i(TAG, "sendNewVersionNotice success with acton:"
                                + ACTION_UPDATE_STATUS);
                    } else {
                        LocalLog.e(TAG, "sendNewVersionNotice fail with result code :" +
                                jsonRsp.getInt(RESULT_CODE));
                    }
                }
            } catch (JSONException e) {
                LocalLog.d(TAG, "send notice fail with json");
            }
        } else {
            LocalLog.d(TAG, "notice is null," + noticeContent);
        }
    }

    /**
     * Builds the "sendNotice" body; the state and error_code fields are written to a separate
     * object that is not returned, so only type, title, the optional msg and dstHuids reach the
     * cloud.
     */
    private JSONObject generateNoticeJSON(int state, int reason, ArrayList<Session> sessions) {
        try {
            JSONArray dstHuids = getManagers(sessions);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CLOUD_JSON_STR_STATE, String.valueOf(state));
            jsonObject.put(CLOUD_JSON_STR_ERR, String.valueOf(reason));
            JSONObject notice = new JSONObject();

            if ((state == Constant.UpdateState.READY
                    && (reason == Constant.ERR.INSTALL_SUCCESS))) {
                notice.put(TYPE_STRING, TYPE_VALUE);
                notice.put(NOTICE_TITLE, mContext.getString(R.string.client_update_success));
                JSONObject msg = new JSONObject();
                msg.put(NOTICE_MSG_VERSION, Utility.getCurrentBuildId());
                msg.put(NOTICE_MSG_CHANGELOG, DataBase.readChangeLogBackup());
                notice.put(NOTICE_MSG, msg);
            } else if ((state == Constant.UpdateState.NEW_VERSION_AVAILABLE
                    && reason == Constant.ERR.OK)) {
                notice.put(TYPE_STRING, NEWVERSIONFOUND_TYPE_VALUE);
                notice.put(NOTICE_TITLE, mContext.getString(R.string.client_get_the_new_version));
            }

            // Any other state yields only the recipient list, with no type or title.
            notice.put(NOTICE_DSTHUIDS, dstHuids);

            return notice;
        } catch (JSONException e) {
            LocalLog.e(TAG, "generateNoticeJSON exception e:" );
            return null;
        }
    }

    /**
     * Maps a state and reason to a localized title; any other combination gives an empty string,
     * which makes generateReportJSON skip the notice fields.
     */
    private String getNoticeContent(int state, int reason) {
        if ((state == Constant.UpdateState.UPDATE_FAIL
                && (reason == Constant.ERR.PACKAGE_MD5_ERROR))) {
            return mContext.getString(R.string.client_check_fail_retry);
        } else if ((state == Constant.UpdateState.UPDATE_FAIL
                && (reason == Constant.ERR.INSTALL_FAIL))) {
            return mContext.getString(R.string.client_update_fail_retry);
        } else if ((state == Constant.UpdateState.UPDATE_FAIL
                && (reason == Constant.ERR.UNAVAILABLE_URI))) {
            return mContext.getString(R.string.client_update_fail_retry);
        } else if ((state == Constant.UpdateState.READY
                && (reason == Constant.ERR.INSTALL_SUCCESS))) {
            return mContext.getString(R.string.client_update_success);
        } else if ((state == Constant.UpdateState.NEW_VERSION_AVAILABLE
                && (reason == Constant.ERR.OK))) {
            return mContext.getString(R.string.client_get_the_new_version);
        }

        return "";
    }

    /**
     * Recipients are the huids of the given sessions, in list order; when the list is empty every
     * manager found by getDstHuids is used instead.
     */
    private JSONArray getManagers(ArrayList<Session> sessions) {
        List<String> managers= new ArrayList<>();
        if (sessions.isEmpty()) {
            managers = getDstHuids(mContext);
        } else {
            for (Session item : sessions) {
                managers.add(item.hUid);
            }
        }
        JSONArray dstHuids = new JSONArray();
        for(String huid :managers)
        {
            dstHuids.put(huid);
        }
        return dstHuids;
    }

    /**
     * Reads the "guid" column of every row from the hw_contacts provider's hwmanager path; on an
     * exception it returns the huids read so far, possibly none.
     */
    private List<String> getDstHuids(Context c) {
        List<String> dstHuids = new ArrayList<String>();
        Cursor cursor = null;
        String CONTACT_PROVIDER_AUTHORITY = "hw_contacts";
        Uri BASE_URI = Uri.parse("content://"
                + CONTACT_PROVIDER_AUTHORITY + "/" +"hwmanager");
        try {
            cursor = c.getContentResolver().query(BASE_URI, null, null, null, null);

            // A null cursor leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                dstHuids.add(cursor.getString(cursor.getColumnIndex("guid")));
            }
        } catch (Exception e) {
            LocalLog.d(TAG, "Exception ");
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                LocalLog.d(TAG, "Exception ");
            }
        }
        return dstHuids;
    }

    /**
     * Payload for CHECKING: one status entry with the version filter; here state and error_code
     * are stored as numbers, while generateReportJSON stores them as strings.
     */
    private JSONObject generateReportJSONChecking() {
        try {
            XmlManager.VersionFilterXML versionFilterXML = XmlManager
                    .VersionFilterXML.buildVersionFilterXML(!Utility.isRooted());
            JSONObject jsonObjectForCheckingInfo = new JSONObject();

            jsonObjectForCheckingInfo.put(CLOUD_JSON_STR_STATE,
                    Constant.UpdateState.CHECKING);
            jsonObjectForCheckingInfo.put(CLOUD_JSON_STR_ERR,
                    Constant.ERR.OK);

            JSONObject checkFilter = XmlManager.VersionFilterXML
                    .convertVersionFilterXMLToRulesJSONObject(versionFilterXML);
            jsonObjectForCheckingInfo.put(CHECK_FILTER, checkFilter);

            JSONObject jsonObjectInfo = new JSONObject();
            jsonObjectInfo.put(CLOUD_JSON_STR_ATTRIBUTE, CLOUD_JSON_STR_STATUS);
            jsonObjectInfo.putOpt(CLOUD_JSON_STR_VALUE, jsonObjectForCheckingInfo.toString());

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObjectInfo);

            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt(CLOUD_JSON_STR_STATUS_INFO, jsonArray);

            return jsonObject;
        } catch (JSONException e) {
            LocalLog.e(TAG, "generate ReportCheckingVersionXml JSON fail");
            return null;
        }
    }

    /**
     * Runs one report for a non-downloading state.
     */
    public class Reporter implements Runnable {
        private int state;
        private int error;
        public Reporter(int state, int error) {
            this.state = state;
            this.error = error;
        }
        @Override
        public void run() {
            // A copy of the session list is passed, taken under the lock that guards its changes,
            // and finishReport clears it only after the report for an ending state is done.
            ArrayList<Session> sessions;
            synchronized (CloudBizProcessor.this) {
                sessions = new ArrayList<>(mSessionList);
            }
            reportStatusInfo(state, error, ISNOT_FROM_PROGRESS_REPORTER, sessions, true);
            // Called after the report (and any notice) is finished, so an ending state still
            // reaches the managers before its sessions are dropped.
            finishReport(state);
        }
    }

    /**
     * A manager huid and the traceId of its latest upgrade command; only hUid is used to build
     * recipient lists, and traceId is only stored and persisted.
     */
    private static class Session {
        private String hUid;
        private String traceId;
        public Session(String hUid, String traceId) {
            this.hUid = hUid;
            this.traceId = traceId;
        }
    }
}
