/*
 * Runs the steps of an over-the-air update as Runnables: checking for a new version, fetching the
 * file list and change log, downloading the package with resume, reporting the update state, and
 * writing a recovery command before a reboot. Most Runnables report their outcome by posting a
 * Message to a Handler, with what set to a Constant.UpdateState and obj set to an error code or
 * the parsed XML result. Runs of one Runnable type are serialized by locking a class object, and
 * the two version checks share one lock. Network steps retry with Constant.HTTP_RETRY_INTERVAL
 * sleeps and fall back to a reserved URI where one is given.
 */
package com.huawei.wearable.ota.service;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.wearable.ota.protocol.HttpCommunicator;
import com.huawei.wearable.ota.protocol.HttpsClientHelper;
import com.huawei.wearable.ota.protocol.XMLUtils;
import com.huawei.wearable.ota.protocol.XmlManager;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.ElectronicCardModule;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Groups the update Runnables with their retry limits, the recovery directory path and two
 * starters that run a Download or Report on its own thread; it has no instance state.
 */
public class UpdateProcessor
{
    private static final String TAG = "UpdateProcessor";
    
    /**
     * Shared retry limit: three extra tries after the first failure, so PullFileList and
     * PullChangeLog send up to four requests per URI, and Download allows three connect retries
     * and three reconnections after a short transfer.
     */
    private static final int HTTP_MAX_RETRY = 3;
    
    /**
     * Both version checks test this with <= before incrementing, so redirects counted 0 through 3
     * are followed: four redirects in a row are accepted and the fifth ends the check with
     * OTA_SERVER_ERROR.
     */
    private static final int MAX_REDIRECTS = 3;
    
    /**
     * Report stops after this many failed sends, counting the first attempt.
     */
    private static final int HTTP_REPORT_MAX_RETRY = 10;
    
    /**
     * Asks the server for a new version using a filter built from the negated Utility.isRooted()
     * result, follows redirects, and posts CHECK_SUCCESS with the parsed NewVersionInfoXML or
     * NEW_VERSION_NOT_FOUND with an error code.
     */
    public static class CheckNewVersion implements Runnable
    {
        private static boolean cancelCheckFlag = false;
        
        private Handler mHandler = null;
        
        /**
         * Starts as the constructor URI and is overwritten by each redirect target, so running the
         * same instance again starts from the last redirect address.
         */
        private String mUri = null;
        
        public CheckNewVersion(Handler handler, String uri)
        {
            this.mHandler = handler;
            this.mUri = uri;
        }
        
        /**
         * With no Handler the result is dropped silently; otherwise a pooled Message carries the
         * state in what and the payload in obj.
         */
        private void sendMessage(int what, Object obj)
        {
            Handler handler = this.mHandler;
            if (handler == null)
            {
                return;
            }
            
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
        
        @Override
        public void run()
        {
            // Locks UpdateProcessor.class, the same lock CheckNewVersionEX takes, so the two
            // checks never query the server at once; a second run waits until the first has posted
            // its result.
            synchronized (UpdateProcessor.class)
            {
                int redirectCount = 0;
                // Each pass builds a fresh filter and queries the current mUri; only a redirect
                // within the limit loops again, and every other status posts exactly one message
                // and returns.
                while (true)
                {
                    // 构建版本过滤条件
                    XmlManager.VersionFilterXML versionFilter =
                        XmlManager.VersionFilterXML.buildVersionFilterXML(!Utility.isRooted());
                    
                    // 发送版本信息查询请求
                    XmlManager.NewVersionInfoXML newVersionInfoXML =
                        HttpCommunicator.getNewVersionInfoXMLFromServer(mUri, versionFilter);
                    // Null means the request or its parsing failed, so it is reported as
                    // UNKNOWN_ERROR rather than as a server error.
                    if (null == newVersionInfoXML)
                    {
                        LocalLog.d(TAG, "newVersionInfo is null");
                        sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.UNKNOWN_ERROR);
                        return;
                    }
                    
                    if (XmlManager.NewVersionInfoXML.STATUS_SYSTEM_ERROR == newVersionInfoXML.status)
                    {
                        sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.OTA_SERVER_ERROR);
                        return;
                    }
                    
                    // A server answer of no new version counts as a successful check, which is why
                    // ERR.OK travels with NEW_VERSION_NOT_FOUND.
                    if (XmlManager.NewVersionInfoXML.STATUS_NEW_VERSION_NOT_AVAILABLE == newVersionInfoXML.status)
                    {
                        LocalLog.i(TAG, "check success but no new version");
                        sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.OK);
                        return;
                    }
                    
                    // 处理重定向
                    if (XmlManager.NewVersionInfoXML.STATUS_REQUEST_REDIRECTED == newVersionInfoXML.status)
                    {
                        LocalLog.i(TAG, "do redirect:" + redirectCount);
                        // Trace: redirectCount goes 0, 1, 2, 3 on the first four redirects and
                        // each one is followed; on the fifth, 4 <= 3 fails and the error is
                        // posted.
                        if (redirectCount <= MAX_REDIRECTS)
                        {
                            redirectCount++;
                            // The next pass sends the same kind of filter to the REDIRECT address
                            // from this response.
                            mUri = newVersionInfoXML.REDIRECT;
                        }
                        else
                        {
                            sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.OTA_SERVER_ERROR);
                            return;
                        }
                    }
                    
                    // 无匹配的升级包
                    else if (XmlManager.NewVersionInfoXML.STATUS_NEW_VERSION_AVAILABLE != newVersionInfoXML.status)
                    {
                        // Any status left here is neither redirect nor available version, and it
                        // is reported as a server error.
                        sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.OTA_SERVER_ERROR);
                        return;
                    }
                    else
                    {
                        LocalLog.i(TAG, "new version founded");
                        // The whole NewVersionInfoXML is passed as msg.obj so the receiver can
                        // read the package details from it.
                        sendMessage(Constant.UpdateState.CHECK_SUCCESS, newVersionInfoXML);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * 使用扩展过滤条件检测新版本
     */
    public static class CheckNewVersionEX implements Runnable
    {
        private Handler mHandler;
        
        private String mUri;
        
        /**
         * Runs the same redirect-following check as CheckNewVersion, but with the filter from
         * VersionFilterEX.buildVersionFilterEx, a separate server call, and a text outcome stored
         * through DataBase.setSearchResult before every message it posts.
         */
        public CheckNewVersionEX(Handler handler, String uri)
        {
            mHandler = handler;
            mUri = uri;
        }
        
        private void sendMessage(int what, Object obj)
        {
            if (mHandler == null)
            {
                return;
            }
            
            Message msg = mHandler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
        
        @Override
        public void run()
        {
            // Shares the UpdateProcessor.class lock with CheckNewVersion, so the two kinds of
            // check run one at a time.
            synchronized (UpdateProcessor.class)
            {
                int redirectCount = 0;
                while (true)
                {
                    // 构建版本过滤条件
                    XmlManager.VersionFilterEX versionFilter = XmlManager.VersionFilterEX.buildVersionFilterEx();
                    
                    // 发送版本信息查询请求
                    XmlManager.NewVersionInfoXML newVersionInfoXML =
                        HttpCommunicator.getNewVersionInfoExXMLFromServer(mUri, versionFilter);
                    if (newVersionInfoXML == null)
                    {
                        LocalLog.d(TAG, "newVersionInfoXML is null");
                        DataBase.setSearchResult("newVersionInfo is null");
                        sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.UNKNOWN_ERROR);
                        return;
                    }
                    
                    if (XmlManager.NewVersionInfoXML.STATUS_SYSTEM_ERROR == newVersionInfoXML.status)
                    {
                        DataBase.setSearchResult("ota server error");
                        sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.OTA_SERVER_ERROR);
                        return;
                    }
                    
                    if (XmlManager.NewVersionInfoXML.STATUS_NEW_VERSION_NOT_AVAILABLE == newVersionInfoXML.status)
                    {
                        LocalLog.i(TAG, "check success but no new version");
                        DataBase.setSearchResult("check success but no new version");
                        sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.OK);
                        return;
                    }
                    
                    // 处理重定向
                    if (XmlManager.NewVersionInfoXML.STATUS_REQUEST_REDIRECTED == newVersionInfoXML.status)
                    {
                        LocalLog.i(TAG, "do redirect:" + redirectCount);
                        // Stored on every redirect, before the limit test, so when the limit is
                        // exceeded the saved search result is the last redirect text, such as "do
                        // redirect:4", not a failure message.
                        DataBase.setSearchResult("do redirect:" + redirectCount);
                        if (redirectCount <= MAX_REDIRECTS)
                        {
                            redirectCount++;
                            mUri = newVersionInfoXML.REDIRECT;
                        }
                        else
                        {
                            sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.OTA_SERVER_ERROR);
                            return;
                        }
                    }
                    
                    // 无匹配的升级包
                    else if (XmlManager.NewVersionInfoXML.STATUS_NEW_VERSION_AVAILABLE != newVersionInfoXML.status)
                    {
                        LocalLog.i(TAG, "no match founded");
                        DataBase.setSearchResult("no match founded");
                        sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.OTA_SERVER_ERROR);
                        return;
                    }
                    else
                    {
                        LocalLog.i(TAG, "new version founded");
                        DataBase.setSearchResult("new version founded");
                        sendMessage(Constant.UpdateState.CHECK_SUCCESS, newVersionInfoXML);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * 获取升级文件列表
     */
    public static class PullFileList implements Runnable
    {
        /**
         * Public and not final, so it can be set from outside after construction; a null handler
         * makes the run silent.
         */
        public Handler mHandler = null;
        
        private String mUri = null;
        
        private String mReservedUri;
        
        /**
         * Fetches the upgrade file list from the primary URI, retrying with sleeps, then falls
         * back to the reserved URI, and posts PULL_FILE_LIST_SUCCESS with the parsed FileListXML
         * or NEW_VERSION_NOT_FOUND with PULL_FILE_LIST_FAILED.
         */
        public PullFileList(String uri, String reservedUrl, Handler handler)
        {
            mUri = uri;
            mReservedUri = reservedUrl;
            mHandler = handler;
        }
        
        private void sendMessage(int what, Object obj)
        {
            Handler handler = mHandler;
            if (handler == null)
            {
                return;
            }
            
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
        
        @Override
        public void run()
        {
            // Locked on PullFileList.class, so file-list fetches are serialized among themselves
            // but can run beside a version check or a change-log fetch.
            synchronized (PullFileList.class)
            {
                LocalLog.i(TAG, "PullFileList synchronized run");
                String currentUri = mUri;
                boolean isReservedUri = false;
                int retryCount = 0;
                
                while (true)
                {
                    // An empty primary URI switches to the reserved one in the same pass, without
                    // a request to the primary; an empty URI while already on the reserved one
                    // ends the run with PULL_FILE_LIST_FAILED.
                    if (TextUtils.isEmpty(currentUri))
                    {
                        LocalLog.e(TAG, "uri is null");
                        if (isReservedUri)
                        {
                            sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.PULL_FILE_LIST_FAILED);
                            return;
                        }
                        else
                        {
                            isReservedUri = true;
                            currentUri = mReservedUri;
                        }
                    }
                    
                    XmlManager.FileListXML fileListXML =
                        HttpCommunicator.getFileListXMLFromServer(currentUri);
                    if (null == fileListXML)
                    {
                        LocalLog.w(TAG, "file list is null");
                        
                        // retryCount becomes 1, 2, 3 after the first three failures, so one URI
                        // gets four requests with an HTTP_RETRY_INTERVAL sleep after each failed
                        // one before the fallback below.
                        if (retryCount < HTTP_MAX_RETRY)
                        {
                            retryCount++;
                            
                            SystemClock.sleep(Constant.HTTP_RETRY_INTERVAL);
                            LocalLog.i(TAG, "do retry : " + retryCount);
                        }
                        else
                        {
                            // The fallback happens only once and restarts retryCount at 0, so the
                            // reserved URI also gets four requests, eight in all; with no reserved
                            // URI the fourth failure on the primary ends the run.
                            if (!isReservedUri && !TextUtils.isEmpty(mReservedUri))
                            {
                                LocalLog.e(TAG, "default uri failed, try reserved");
                                isReservedUri = true;
                                currentUri = mReservedUri;
                                retryCount = 0;
                            }
                            else
                            {
                                sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.PULL_FILE_LIST_FAILED);
                                return;
                            }
                            
                        }
                    }
                    else
                    {
                        sendMessage(Constant.UpdateState.PULL_FILE_LIST_SUCCESS, fileListXML);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * 获取升级包ChangeLog文件
     */
    public static class PullChangeLog implements Runnable
    {
        private Handler mHandler = null;
        
        private String mUri = null;
        
        private String mReservedUri = null;
        
        /**
         * Fetches the change log with the same primary, retry and reserved-URI scheme as
         * PullFileList, posting NEW_VERSION_AVAILABLE with the parsed ChangeLogXML on success or
         * NEW_VERSION_NOT_FOUND with PULL_CHANGE_LOG_FAILED.
         */
        public PullChangeLog(String firsturi, String secondUri, Handler handler)
        {
            this.mHandler = handler;
            this.mUri = firsturi;
            this.mReservedUri = secondUri;
        }
        
        private void sendMessage(int what, Object obj)
        {
            Handler handler = mHandler;
            if (handler == null)
            {
                return;
            }
            
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
        
        @Override
        public void run()
        {
            // Its own class lock serializes change-log fetches without blocking the other
            // Runnables.
            synchronized (PullChangeLog.class)
            {
                String currentUri = mUri;
                boolean isReservedUri = false;
                int retryCount = 0;
                
                while (true)
                {
                    if (TextUtils.isEmpty(currentUri))
                    {
                        LocalLog.e(TAG, "url is null");
                        if (isReservedUri)
                        {
                            sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.PULL_CHANGE_LOG_FAILED);
                            return;
                        }
                        else
                        {
                            isReservedUri = true;
                            currentUri = mReservedUri;
                        }
                    }
                    
                    XmlManager.ChangeLogXML changeLogXML = HttpCommunicator.getChangeLogFromServer(currentUri);
                    // Success is tested first here, so the retry code below runs only after a null
                    // result.
                    if (null != changeLogXML)
                    {
                        sendMessage(Constant.UpdateState.NEW_VERSION_AVAILABLE, changeLogXML);
                        return;
                    }
                    
                    LocalLog.e(TAG, "change log is null");
                    if (retryCount < HTTP_MAX_RETRY)
                    {
                        retryCount++;
                        SystemClock.sleep(Constant.HTTP_RETRY_INTERVAL);
                        LocalLog.i(TAG, "do retry : " + retryCount);
                    }
                    else
                    {
                        // retryCount restarts at 0 on the switch, so each URI gets up to four
                        // requests before the failure is posted.
                        if (!isReservedUri && !TextUtils.isEmpty(mReservedUri))
                        {
                            LocalLog.e(TAG, "default uri failed, try reserved");
                            isReservedUri = true;
                            currentUri = mReservedUri;
                            retryCount = 0;
                        }
                        else
                        {
                            sendMessage(Constant.UpdateState.NEW_VERSION_NOT_FOUND, Constant.ERR.PULL_CHANGE_LOG_FAILED);
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Downloads the package into mStoragePath with HTTP Range requests that resume from the file's
     * current length, retries failed connects and short transfers, can fall back once to the
     * reserved URI, and posts one final state from the bytes written and the last HTTP status. It
     * lowers the charging current while writing and restores it when the run ends.
     */
    public static class Download implements Runnable
    {
        /**
         * Volatile so a pause() from another thread is seen by the worker; it is read at the top
         * of each pass, before every buffer read and after a short transfer. Nothing here clears
         * it, so a paused instance that is run again exits at once.
         */
        private volatile boolean mPause = false;
        
        private String mUri = null;
        
        private String mReservedUri = null;
        
        private String mStoragePath = null;
        
        /**
         * Expected package size in bytes; only an exact match with the written offset counts as
         * done, and it divides the progress percent, so it has to be positive.
         */
        private long mFileSize = 0;
        
        private Handler mHandler = null;
        
        public Download(Handler handler, String uri, String secondUri, String filePath, long fileSize)
        {
            this.mHandler = handler;
            this.mStoragePath = filePath;
            this.mUri = uri;
            this.mFileSize = fileSize;
            this.mReservedUri = secondUri;
        }
        
        private boolean isPause()
        {
            return mPause;
        }
        
        /**
         * Only asks the worker to stop: it finishes the current read, closes the file and leaves
         * the loop; when the last status was 200, 206 or none, no message is posted for a pause.
         */
        public void pause()
        {
            mPause = true;
        }
        
        private void sendMessage(int what, Object obj)
        {
            Handler handler = this.mHandler;
            if (handler == null)
            {
                return;
            }
            
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }

        @Override
        public void run()
        {
            // Held for the whole download, so a second Download started meanwhile blocks until
            // this one exits.
            synchronized (Download.class)
            {
                int retryCount = 0;
                InputStream inputStream = null;
                String currentUri = mUri;
                AndroidHttpClient httpClient = null;
                HttpGet httpGet = null;
                // -1 means no response yet; afterwards it keeps the latest response's status
                // across passes and selects the final message below.
                int statusCode = -1;
                boolean isReservedUri = false;
                // Counts reconnections after a transfer that ended short of mFileSize, apart from
                // retryCount, which counts failed connects.
                int doWriteRetry = 0;
                long rangePos = 0;
                
                SystemClock.sleep(2400L);
                while (true)
                {
                    if (isPause())
                    {
                        LocalLog.i(TAG, "download service paused");
                        break;
                    }
                    
                    // Resume point from disk: a 4096-byte partial file sends Range bytes=4096-,
                    // and a missing file or null path sends bytes=0-.
                    rangePos = getDownloadedFileSize(mStoragePath);
                    httpGet = new HttpGet(currentUri);
                    // Connect and socket timeouts are each 60 * 1000 / 3 = 20000 ms.
                    httpGet.getParams().setIntParameter("http.connection.timeout",
                        60 * 1000 / 3);
                    httpGet.getParams().setIntParameter("http.socket.timeout",
                        60 * 1000 / 3);
                    httpGet.addHeader("Range", "bytes=" + rangePos + "-");
                    
                    // A new client on every pass; it is closed before each retry and again after
                    // the loop.
                    httpClient =
                        AndroidHttpClient.newInstance(Utility.getUserAgent());
                    HttpResponse response = null;
                    
                    try
                    {
                        // For https URIs the request goes through HttpsClientHelper's client, and
                        // the AndroidHttpClient created above is only closed.
                        if (Utility.isHttpsURL(currentUri))
                        {
                            response =
                                HttpsClientHelper.getHttpClient().execute(httpGet);
                        }
                        else
                        {
                            response = httpClient.execute(httpGet);
                        }
                        if (response != null)
                        {
                            statusCode = response.getStatusLine().getStatusCode();
                            // Only 200 and 206 open the body; any other status leaves inputStream
                            // null and is treated like a failed connect.
                            if (HttpStatus.SC_OK == statusCode
                                || HttpStatus.SC_PARTIAL_CONTENT == statusCode)
                            {
                                inputStream = response.getEntity().getContent();
                                // a server that ignores the range sends the whole package
                                if (HttpStatus.SC_OK == statusCode)
                                {
                                    // Writing then restarts at offset 0, so the whole package is
                                    // written again from the start of the file.
                                    rangePos = 0;
                                }
                            }
                        }
                        else
                        {
                            LocalLog.e(TAG, "http get response null");
                        }
                    }
                    catch (IOException e)
                    {
                        // An IOException leaves inputStream null and takes the same retry path as
                        // a bad status.
                        LocalLog.e(TAG, "http exec uri error:");
                    }
                    
                    LocalLog.i(TAG, "execute download request status:" + statusCode);
                    // Failed-connect path: after a sleep the same URI is retried while the chosen
                    // network is up, up to three times; then comes a single switch to the reserved
                    // URI; otherwise control reaches the final break.
                    if (inputStream == null)
                    {
                        // 如果连接失败则尝试重试
                        if (retryCount < HTTP_MAX_RETRY)
                        {
                            // 下载连接失败，停止请求并关闭连接
                            // 等待后查看网络是否可用，可用则重新启动下载连接
                            httpGet.abort();
                            httpClient.close();
                            SystemClock.sleep(Constant.HTTP_RETRY_INTERVAL);
                            // If the network is down after the sleep, no retry is used up, and
                            // control goes to the reserved-URI test, which also needs the network,
                            // or else to the exit.
                            if (Utility.isSpecifiedNetworkAvailable())
                            {
                                retryCount++;
                                LocalLog.e(TAG, "exec download request fail, retry:"
                                    + retryCount);
                                continue;
                            }
                        }
                        
                        // 重试仍失败时切换到备用的URL进行连接
                        if (!isReservedUri && !TextUtils.isEmpty(mReservedUri)
                            && Utility.isSpecifiedNetworkAvailable())
                        {
                            // retryCount keeps its value across the switch, so once the primary's
                            // three retries are spent, the reserved URI gets a single request
                            // before the run ends.
                            httpGet.abort();
                            httpClient.close();
                            SystemClock.sleep(Constant.HTTP_RETRY_INTERVAL);
                            // 使用备用uri发送下载请求
                            isReservedUri = true;
                            LocalLog.e(TAG, "try reserved uri");
                            currentUri = mReservedUri;
                            continue;
                        }
                    }
                    else
                    {
                        LocalLog.i(TAG, "downloading...");
                        // Called before every write pass, reconnections included;
                        // recoverChargingCurrent runs once after the loop.
                        ElectronicCardModule.setLowChargingCurrent();
                        // do write
                        rangePos = handleFileWrite(mStoragePath, inputStream, rangePos);

                        // check if finished
                        if (rangePos != mFileSize)
                        {
                            // A transfer that ended short, through a read error, a pause or an
                            // early end of stream, drops the connection here; unless paused or
                            // offline, the loop reconnects from the new file length up to three
                            // times, each time with fresh connect retries.
                            httpGet.abort();
                            httpClient.close();
                            SystemClock.sleep(Constant.HTTP_RETRY_INTERVAL);

                            if (!isPause() && Utility.isSpecifiedNetworkAvailable())
                            {
                                if (doWriteRetry < HTTP_MAX_RETRY)
                                {
                                    doWriteRetry++;
                                    LocalLog.e(TAG, "do retry");

                                    // 重置重试计数
                                    retryCount = 0;
                                    try
                                    {
                                        inputStream.close();
                                    }
                                    catch (IOException e)
                                    {
                                        LocalLog.e(TAG, "download package inputStream IOException :");
                                    }
                                    // Nulled because the check at the top of the failure path
                                    // treats a non-null stream as a live connection on the next
                                    // pass.
                                    inputStream = null;
                                    continue;
                                }
                            }
                        }

                        // Reached after a complete write, a pause, going offline or the third
                        // short-transfer retry; the outcome is then chosen below from rangePos and
                        // statusCode.
                        break;
                    }
                    // Reached only from the failed-connect path once no retry or fallback applies.
                    break;
                }
                
                
                //无论完成下载成功、下载异常、此线程被主动停止都要关闭此次下载连接
                if (httpClient != null)
                {
                    // httpGet and httpClient are assigned together on each pass, so the httpClient
                    // test also covers httpGet; both are null only when a pause stopped the loop
                    // before the first request.
                    httpGet.abort();
                }
                if (httpClient != null)
                {
                    httpClient.close();
                }
                
                // Non-null only when the last pass opened a body and did not take the reconnect
                // path.
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        LocalLog.e(TAG, "close inputStream IOException :");
                    }
                }
                
                // A file that was already complete still succeeds: rangePos is read from its
                // length at the top of the pass, so even a failed range request ends here with
                // rangePos equal to mFileSize.
                if (rangePos == mFileSize)
                {
                    sendMessage(Constant.UpdateState.DOWNLOAD_SUCCESS, Constant.ERR.OK);
                }
                else if (rangePos > mFileSize)
                {
                    // 文件大于目标大小
                    LocalLog.e(TAG, 
                        "package exist and not the target file, un-normal case");
                    // A file larger than expected cannot be this package, so the update fails
                    // instead of pausing.
                    sendMessage(Constant.UpdateState.UPDATE_FAIL, Constant.ERR.UNKNOWN_ERROR);
                }
                else if (statusCode == HttpStatus.SC_NOT_FOUND)
                {
                    // A 404 as the last status with an incomplete file ends the update with
                    // UNAVAILABLE_URI.
                    LocalLog.e(TAG, "uri not found, maybe the server side cancel this update!");
                    sendMessage(Constant.UpdateState.UPDATE_FAIL, Constant.ERR.UNAVAILABLE_URI);
                }
                else if ((statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) || (statusCode == -1))
                {
                    // 根据网络状态确定下载失败的原因
                    int networkType = Utility.getSpecifiedDownloadNetworkType();
                    LocalLog.d(TAG, "specified network is:" + ((networkType == Constant.SPECIFIED_DOWNLOAD_NETWORK_ALL) ? "all" : "wifi")
                        + ", is paused:" + isPause());
                    // A user pause posts nothing; otherwise the first failing test picks the
                    // DOWNLOAD_PAUSE reason: any network down when all types are allowed, then
                    // Wi-Fi switched off, then Wi-Fi not connected when only Wi-Fi is allowed,
                    // then a reachability probe.
                    if (isPause())
                    {
                        LocalLog.i(TAG, "user pause!");
                    }
                    else
                    {
                        if (networkType == Constant.SPECIFIED_DOWNLOAD_NETWORK_ALL && !Utility.isNetworkAvailable())
                        {
                            sendMessage(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.NETWORK_UNAVAILABLE);
                        }
                        else if (!Utility.isWifiOpened())
                        {
                            // This test applies to either network setting, so with all networks
                            // allowed and mobile data up, a switched-off Wi-Fi still reports
                            // WIFI_CLOSED.
                            sendMessage(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.WIFI_CLOSED);
                        }
                        else if (networkType == Constant.SPECIFIED_DOWNLOAD_NETWORK_WIFI && !Utility.isWifiConnected())
                        {
                            sendMessage(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.WIFI_UNAVAILABLE);
                        }
                        else
                        {
                            // If the probe reaches the server, the network works and the cause
                            // stays UNKNOWN_ERROR; if not, NETWORK_UNAVAILABLE is posted.
                            if (HttpCommunicator.isConnAvailable("https://ota.example/ring/v2/Check.action"))
                            {
                                sendMessage(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.UNKNOWN_ERROR);
                            }
                            else
                            {
                                sendMessage(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.NETWORK_UNAVAILABLE);
                            }
                        }
                    }
                }
                else
                {
                    // Any other last status, such as a 500 that outlasted the retries, is posted
                    // as a pause with UNKNOWN_ERROR.
                    sendMessage(Constant.UpdateState.DOWNLOAD_PAUSE, Constant.ERR.UNKNOWN_ERROR);
                }
                LocalLog.i(TAG, "download thread exit.");
                // Runs on every normal exit from the loop, pairing with the setLowChargingCurrent
                // calls made before each write pass.
                ElectronicCardModule.recoverChargingCurrent();
            }
        }


        /**
         * Copies the stream into the file chunk by chunk from rangePos and returns the offset
         * after the last byte written; it stops at end of stream, on pause or on an IOException,
         * which is logged and swallowed, so the caller sees only a short offset.
         */
        private long handleFileWrite(String storgePath, InputStream is, long rangePos)
        {
            byte[] data = new byte[Constant.DOWNLOAD_BUFFER_SIZE];
            RandomAccessFile file = null;
            int percent = 0;
            try
            {
                file = new RandomAccessFile(storgePath, "rw");
                while (true)
                {
                    if (isPause())
                    {
                        LocalLog.d(TAG, "Pause file write");
                        break;
                    }
                    
                    int length = is.read(data);
                    if (-1 == length)
                    {
                        break;
                    }

                    // Seeking before every write ties the file position to rangePos, which starts
                    // at 0 after a 200 response or at the resume point after a 206.
                    file.seek(rangePos);
                    file.write(data, 0, length);
                    rangePos += length;
                    
                    // Logged only when the whole percent changes, e.g. 512000 of 1024000 bytes
                    // gives 50; rangePos is a long, so the multiply by 100 does not overflow.
                    int currentPercent = (int) (rangePos * 100 / mFileSize);
                    if (percent != currentPercent)
                    {
                        percent = currentPercent;
                        LocalLog.i(TAG, "download progress: " + percent + "%, " + rangePos + "/" + mFileSize);
                    }
                }
            }
            catch (IOException e)
            {
                LocalLog.e(TAG, "handleFileWrite IOException e:");
            }
            finally
            {
                if (file != null)
                {
                    try
                    {
                        file.close();
                    }
                    catch (IOException e)
                    {
                        LocalLog.e(TAG, "randomaccessfile close fail:");
                    }
                }
            }
            return rangePos;
        }

        /**
         * A null path or a missing file both mean a download from offset 0.
         */
        private long getDownloadedFileSize(String storgePath)
        {
            if (storgePath == null)
            {
                return 0;
            }
            File file = new File(storgePath);
            return (file.exists()) ? file.length() : 0;
        }
    }

    /**
     * Builds the update-state report XML from the operation type and total time, and sends it to
     * Uri until the server returns OK or ten attempts fail. On success it stores the current time
     * as the last ready time and posts READY with INSTALL_SUCCESS; on failure it only marks the
     * report result false and posts nothing.
     */
    private static class Report implements Runnable
    {
        private int OperateType;
        
        private long TotalTime;
        
        private String Uri;
        
        private Handler mHandler;
        
        public Report(int operateType, long totalTime, String uri, Handler handler)
        {
            OperateType = operateType;
            TotalTime = totalTime;
            Uri = uri;
            mHandler = handler;
        }
        
        private void sendMessage(int what, Object obj)
        {
            Handler handler = mHandler;
            if (handler == null)
            {
                return;
            }
            
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
        
        @Override
        public void run()
        {
            synchronized (Report.class)
            {
                LocalLog.i(TAG, "report update state start");
                OutputStream buffer = XmlManager.ReportXml.convertReportXmlToStream(
                    XmlManager.ReportXml.buildReportXml(OperateType, TotalTime));
                // A null stream means the report could not be built or serialized; the run ends
                // with no message and no DataBase update.
                if (buffer == null)
                {
                    LocalLog.e(TAG, "convert report to stream fail");
                    return;
                }
                else
                {
                    LocalLog.i(TAG, "update report content :"
                        + XMLUtils.replaceUnEncryptedInfo(buffer.toString()));
                }
                
                int retryCount = 0;
                int result = 0;
                while (true)
                {
                    // The cast needs convertReportXmlToStream to return a ByteArrayOutputStream;
                    // the same bytes are sent again on every attempt.
                    result =
                        HttpCommunicator.sendXMLStreamToServer(Uri,
                            ((ByteArrayOutputStream) buffer).toByteArray(),
                            null);
                    if (HttpCommunicator.HTTP_STATUS_OK == result)
                    {
                        DataBase.setLastReadyTime(System.currentTimeMillis());
                        sendMessage(Constant.UpdateState.READY, Constant.ERR.INSTALL_SUCCESS);
                        
                        break;
                    }
                    
                    // Each failure sleeps before the count is checked, so ten failed attempts also
                    // mean ten sleeps, the last one just before giving up.
                    SystemClock.sleep(Constant.HTTP_RETRY_INTERVAL);
                    retryCount++;
                    LocalLog.w(TAG, "update report fail, do retry:" + retryCount);
                    if (retryCount >= HTTP_REPORT_MAX_RETRY)
                    {
                        break;
                    }
                }
                
                LocalLog.i(TAG,
                    "finally update report "
                        + ((HttpCommunicator.HTTP_STATUS_OK == result) ? "success" : "fail"));
                
                // Only failure is stored here; success was already stored through setLastReadyTime
                // inside the loop.
                if (HttpCommunicator.HTTP_STATUS_OK != result)
                {
                    DataBase.setReportResult(false);
                }
            }
        }
    }
    
    /**
     * RecoverySystem's static File fields are built from this value once, when that class loads,
     * so a later change here does not move them.
     */
    private static String recovertDirPath = "/cache/recovery";
    
    /**
     * Runs the Download on a new thread named "download" and returns it so the caller can pause()
     * it later.
     */
    public static Download startDownload(Handler handler, String uri, String secondUrl, String filePath,
        long fileSize)
    {
        Download updater =
            new Download(handler, uri, secondUrl, filePath, fileSize);
        new Thread(updater, "download").start();
        return updater;
    }
    
    /**
     * Runs the Report on a new thread named "report"; its result arrives only through the Handler
     * and DataBase.
     */
    public static Report startReportUpdateState(int operateType, long totalTime, String uri, Handler handler)
    {
        Report report = new Report(operateType, totalTime, uri, handler);
        new Thread(report, "report").start();
        return report;
    }
    
    /**
     * Passes an update command to recovery: it writes the command into the command file under the
     * recovery directory, logs what was written back, and asks PowerManager to reboot with the
     * reason "recovery-update".
     */
    public static class RecoverySystem
    {
        private static File RECOVERY_DIR = new File(UpdateProcessor.recovertDirPath);
        
        private static File COMMAND_FILE = new File(RECOVERY_DIR, "command");
        
        private static File LOG_FILE = new File(RECOVERY_DIR, "log");
        
        /**
         * Reads the whole command file as UTF-8 in chunks of up to 100 chars, for logging only; a
         * missing or unreadable file is logged and returns whatever text was read, an empty string
         * if none.
         */
        private static String readRecoveryCmd()
        {
            InputStreamReader inputStreamReader = null;
            BufferedReader reader = null;
            StringBuilder stringBuilder = new StringBuilder("");
            try
            {
                inputStreamReader = new InputStreamReader(new FileInputStream(COMMAND_FILE), "UTF-8");
                reader = new BufferedReader(inputStreamReader);
                int tempchar = 0;
                char[] readchar = new char[100];
                while ((tempchar = reader.read(readchar)) > 0)
                {
                    stringBuilder.append(new String(readchar, 0, tempchar));
                }
            }
            catch (IOException e)
            {
                LocalLog.e(TAG, e.getMessage());
            }
            finally
            {
                // Closing the BufferedReader also closes the reader it wraps, so the later close
                // of inputStreamReader then does nothing more.
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (Exception e)
                    {
                        LocalLog.e(TAG, "bufferedReader close fail");
                    }
                }
                if (inputStreamReader != null)
                {
                    try
                    {
                        inputStreamReader.close();
                    }
                    catch (Exception e)
                    {
                        LocalLog.e(TAG, "inputStreamReader close fail");
                    }
                }
            }
            
            return stringBuilder.toString();
        }
        
        /**
         * Returns true only when a PowerManager was found and reboot returned without throwing; an
         * IOException while writing or a SecurityException from the reboot gives false.
         */
        public static boolean recoveryCommand(Context context, String command)
        {
            OutputStreamWriter outputStreamWriter = null;
            FileOutputStream fileOutputStream = null;
            BufferedWriter command2PathWriter = null;
            boolean result = false;
            
            try
            {
                // mkdirs and both deletes run inside this log string, since Java evaluates the
                // arguments before the call; their boolean results are only logged, never checked.
                LocalLog.d(TAG,
                    "process recovery command RECOVERY_DIR:"
                        + RECOVERY_DIR.mkdirs()
                        + ", COMMAND_FILE:"
                        + COMMAND_FILE.delete()
                        + ", LOG_FILE:"
                        + LOG_FILE.delete());
                // Append mode, but if the delete above succeeded the file holds only this command
                // and a newline.
                fileOutputStream = new FileOutputStream(COMMAND_FILE, true);
                outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
                command2PathWriter = new BufferedWriter(outputStreamWriter);
                command2PathWriter.write(command);
                command2PathWriter.write("\n");
                // Flushed before the read-back so the logged command matches what is on disk.
                command2PathWriter.flush();
                
                LocalLog.i(TAG, "recovery cmd:" + readRecoveryCmd());
                
                // The reboot is asked for only after the command is written and flushed; the
                // streams are closed in finally, which runs only if reboot returns or throws.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null)
                {
                    pm.reboot("recovery-update");
                    result = true;
                }
                else
                {
                    LocalLog.e(TAG, "reboot to recovery fail for PowerManager null");
                    result = false;
                }
            }
            catch (SecurityException | IOException e)
            {
                LocalLog.w(TAG, "process command exception:");
                result = false;
            }
            finally
            {
                // 关闭写入流
                if (command2PathWriter != null)
                {
                    try
                    {
                        command2PathWriter.close();
                    }
                    catch (IOException e)
                    {
                        LocalLog.e(TAG, "command close error :");
                    }
                }
                
                if (outputStreamWriter != null)
                {
                    try
                    {
                        outputStreamWriter.close();
                    }
                    catch (IOException e)
                    {
                        LocalLog.e(TAG, "outputStreamWriter close error :");
                    }
                }
                
                if (fileOutputStream != null)
                {
                    try
                    {
                        fileOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        LocalLog.e(TAG, "fileOutputStream close error :");
                    }
                }
            }
            
            return result;
        }
    }
}
