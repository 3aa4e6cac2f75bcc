/*
 * Sends update-check requests and fetches file-list and change-log documents over HTTP or HTTPS,
 * turning the replies into XmlManager objects. The two check methods serialize a filter object and
 * POST its bytes through sendXMLStreamToServer. That method writes the reply body into a
 * caller-supplied ByteArrayOutputStream, and the body is parsed as UTF-8 only when the status is
 * 200. The file-list and change-log methods GET through getXMLStreamFormServer and drop any bytes
 * before the first '<' before parsing. Each of these fetches returns null on a non-200 status,
 * where -1 stands for a local failure; isConnAvailable is a separate reachability probe.
 */
package com.huawei.wearable.ota.protocol;

import android.annotation.SuppressLint;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.util.ElectronicCardModule;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communicator used to communicate with HTTPS server <br>
 */
@SuppressLint("LongLogTag")
public class HttpCommunicator {

    private static final String HTTP_POST = "POST";

    // http get method
    private static final String HTTP_GET = "GET";

    /**
     * Sent as Accept-Encoding so the server returns an uncompressed body; the copy loops below
     * write the raw bytes with no decoding step.
     */
    private static final String HTTP_IDENTITY_ENCODE = "identity";

    /**
     * Only 200 counts as success in every fetch method here; 404 also serves as the starting value
     * in getXMLStreamFormServer.
     */
    public static final int HTTP_STATUS_OK = 200;

    public static final int HTTP_STATUS_PARTIAL_CONTENT = 206;

    public static final int HTTP_STATUS_NOT_FOUND = 404;

    /**
     * Both timeouts are in milliseconds, so connecting and each read may block for up to 20
     * seconds. They apply to the POST connections and to the GET request parameters alike.
     */
    public static final int CONNECTION_TIMEOUT = 20000;

    public static final int SOCKET_TIMEOUT = 20000;

    // MSG_LOG_info
    private static final String TAG = "HttpCommunicator";

    // Json的key extra_info
    private static final String EXTRA_INFO = "extra_info";

    // Json的key country
    private static final String LOCATION_COUNTRY = "country";

    // Json的key electronicCard
    private static final String ECECTRONIC_CARD = "electronicCard";

    // Json的key rules
    private static final String RULES_INFO = "rules";

    /**
     * Posts the serialized filter to serverAddress and parses the reply into a NewVersionInfoXML.
     * Returns null for any status other than 200, including the -1 that sendXMLStreamToServer
     * reports for a bad URL, a failed certificate check or an I/O error.
     */
    public static XmlManager.NewVersionInfoXML getNewVersionInfoXMLFromServer(String serverAddress,
                                                                             XmlManager.VersionFilterXML filter) {

        // The later cast to ByteArrayOutputStream assumes the converter returns one; its bytes
        // become the request body.
        OutputStream filterOutputStream = XmlManager.VersionFilterXML.convertVersionFilterXMLToStream(filter);
        OutputStream newVersionInfoOutputStream = new ByteArrayOutputStream();

        // The string returned by XMLUtils.replaceUnEncryptedInfo is only logged; what gets sent is
        // the unaltered byte array taken below.
        String filterString = XMLUtils.replaceUnEncryptedInfo(filterOutputStream.toString());
        // 向控制台打印请求报文
        LocalLog.d(TAG, "server uri:" + serverAddress);
        LocalLog.d(TAG, "getNewVersionInfoXMLFromServer filter is " + filterString);
        byte[] request = ((ByteArrayOutputStream) filterOutputStream).toByteArray();

        // sendXMLStreamToServer closes newVersionInfoOutputStream itself, but closing a
        // ByteArrayOutputStream has no effect, so toByteArray below still returns the collected
        // body.
        int statusCode = sendXMLStreamToServer(serverAddress, request, newVersionInfoOutputStream);

        XmlManager.NewVersionInfoXML newVersionInfoXML = null;
        String checkResponse;
        LocalLog.i(TAG, "check response status code:" + statusCode);
        if (statusCode != HTTP_STATUS_OK) {
            Utility.closeStreamS(newVersionInfoOutputStream, "getNewVersionInfoXMLFromServer newVersionInfoOutputStream close ");
            LocalLog.e(TAG, "check request fail with status code:" + statusCode);
            return null;
        }

        byte[] linesArr = ((ByteArrayOutputStream) newVersionInfoOutputStream).toByteArray();
        try {
            // Decodes the whole body as UTF-8; the UnsupportedEncodingException branch yields null
            // rather than a partial object.
            checkResponse = new String(linesArr, "UTF-8");
            LocalLog.d(TAG, "check response:" + checkResponse);
            newVersionInfoXML = XmlManager.buildNewVersionInfoXML(checkResponse);
        }
        catch (UnsupportedEncodingException e){
            LocalLog.e(TAG, "getNewVersionInfoXMLFromServer UnsupportedEncodingException is ");
            newVersionInfoXML = null;
        }
        finally {
            Utility.closeStreamS(newVersionInfoOutputStream, "getNewVersionInfoXMLFromServer newVersionInfoOutputStream close ");
        }

        return newVersionInfoXML;
    }

    /**
     * Works like getNewVersionInfoXMLFromServer, but also stores the status code. After a 200
     * reply it updates upload flags according to the extra fields the request carried.
     */
    public static XmlManager.NewVersionInfoXML getNewVersionInfoExXMLFromServer(String serverAddress,
                                                                                XmlManager.VersionFilterEX filter) {
        OutputStream filterOutputStream = XmlManager.VersionFilterEX.convertVersionFilterXMLToStream(filter);
        // The same serialized text is logged as is and parsed again as JSON below, so the
        // converter's output must be a JSON object whose rules member is an object.
        String versionInfoString = filterOutputStream.toString();
        String filterString = XMLUtils.replaceUnEncryptedInfo(versionInfoString);
        // 向控制台打印请求报文
        LocalLog.d(TAG, " CheckEx.action server uri: " + serverAddress);
        LocalLog.d(TAG, " getNewVersionInfoXMLFromServer checkEx filter is " + filterString);
        LocalLog.d(TAG, " getNewVersionInfoXMLFromServer versionInfo is " + versionInfoString);
        OutputStream newVersionInfoExOutputStream = new ByteArrayOutputStream();
        byte[] request = ((ByteArrayOutputStream) filterOutputStream).toByteArray();

        int statusCode = sendXMLStreamToServer(serverAddress, request, newVersionInfoExOutputStream);
        LocalLog.d(TAG, "checkEx response status code:" + statusCode);
        LocalLog.d(TAG, "checkEx response content:" + newVersionInfoExOutputStream.toString());
        // Stored before the success check, so failed requests, including -1, are recorded as well.
        DataBase.setSearchStatusCode(statusCode);
        if (statusCode != HTTP_STATUS_OK) {
            Utility.closeStreamS(newVersionInfoExOutputStream, "getNewVersionInfoXMLFromServer newVersionInfoExOutputStream close ");
            LocalLog.e(TAG, "check request fail with status code:" + statusCode);
            return null;
        }

        byte[] linesArr = ((ByteArrayOutputStream) newVersionInfoExOutputStream).toByteArray();
        try {
            // 控制台查询回应报文
            String checkResponse = new String(linesArr, "UTF-8");
            LocalLog.d(TAG, "check response:" + checkResponse);

            // 请求的扩展字段中带有地区或电子卡信息时，更新对应的上报标志
            JSONObject versionInfoJson = (JSONObject) new JSONObject(versionInfoString).get(RULES_INFO);
            if (versionInfoJson.has(EXTRA_INFO)){
                // extra_info may be a nested JSON string or an object; getJSONObject accepts both
                // forms.
                JSONObject object = getJSONObject(versionInfoJson.get(EXTRA_INFO));
                if (object.has(LOCATION_COUNTRY)){
                    Utility.writeUploadLocationInfo(false);
                }
                if (object.has(ECECTRONIC_CARD)){
                    // 判断是否需要继续上报电子卡信息
                    if (!ElectronicCardModule.needUploadElectronicFlag().equals("Y")){
                        ElectronicCardModule.setUploadElectronicFlag();
                    }
                }
            }
            // A JSONException while re-parsing the request lands in the catch below and returns
            // null even though the server reply itself was usable.
            return XmlManager.buildNewVersionInfoXML(checkResponse);
        } catch (JSONException e) {
            LocalLog.e(TAG, "getNewVersionInfoXMLFromServer JSONException");
            return null;
        } catch (UnsupportedEncodingException e) {
            LocalLog.e(TAG, "getNewVersionInfoXMLFromServer UnsupportedEncodingException");
            return null;
        } finally {
            Utility.closeStreamS(newVersionInfoExOutputStream, "getNewVersionInfoXMLFromServer newVersionInfoExOutputStream close ");
        }
    }

    /**
     * A String is parsed, throwing JSONException if malformed, and a JSONObject is returned as is.
     * Anything else, such as a number, becomes an empty object, so every has() check on it fails.
     */
    private static JSONObject getJSONObject(Object versionInfoObject) throws JSONException {
        return versionInfoObject instanceof String ? new JSONObject((String)versionInfoObject)
                : versionInfoObject instanceof JSONObject ? (JSONObject)versionInfoObject : new JSONObject();
    }

    /**
     * 作用：向HTTP服务器发起POST请求
     * <p>
     * 参数说明
     * @param wsUri(String)：请求的WEB服务器地址
     * @param request(byte[])：请求的最后一部分流，如果请求是普通text，则传入text流，如果是post文件，则传入"文件头部"的流
     * @param outputStream(OutputStream)：接收服务器返回报文的输出流
     * @return int：HTTP状态码，请求出错时返回-1
     */
    public static int sendXMLStreamToServer(String wsUri, byte[] request, OutputStream outputStream) {
        // HTTP Connection request body
        OutputStream out = null;
        // On every path, including the early returns, outputStream is closed before the method
        // returns, so callers cannot write to it afterwards; a ByteArrayOutputStream still yields
        // its bytes.
        URL url = null;

        // A malformed address is logged and turned into a -1 result without any network call.
        try {
            url = new URL(wsUri);
        } catch (MalformedURLException e) {
            LocalLog.e(TAG, e.getMessage());
            url = null;
        }

        if (url == null) {
            Utility.closeStreamS(outputStream, "close outputstream Exception is ");
            Utility.closeStreamS(null, "close out Exception is ");
            return -1;
        }

        HttpURLConnection httpUrlConnection = null;
        HttpsURLConnection httpsUrlConnection = null;
        // Stays -1 if the exchange fails before getResponseCode; once a code is read it is kept
        // even if copying the body fails later.
        int statusCode = -1;

        try {
            // The URL scheme picks the branch. Both branches follow the same sequence: configure,
            // connect, write the body, read the status, then copy the body.
            if (!Utility.isHttpsURL(wsUri)){
                LocalLog.i(TAG, "begin httpurlconnection");
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                // Request method and headers must be set before connect(), because
                // HttpURLConnection rejects them once connected.
                setHttpUrlConnection(httpUrlConnection, request);
                httpUrlConnection.connect();
                out = httpUrlConnection.getOutputStream();
                out.write(request);
                out.flush();

                statusCode = httpUrlConnection.getResponseCode();
                LocalLog.d(TAG, "statusCode----->" + statusCode);

                // For an error status getInputStream throws; the helper catches that, so the
                // caller gets the status code with an empty body.
                getHttpUrlConnectionResponse(httpUrlConnection, outputStream);
            }else {
                // The HTTPS exchange runs only if
                // HttpsKeyStoreUtils.checkDownloadServiceCerificate accepts the address. Otherwise
                // -1 is returned, and the finally block still closes outputStream.
                if (HttpsKeyStoreUtils.checkDownloadServiceCerificate(wsUri)){
                    LocalLog.i(TAG, "begin httpsurlconnection");
                    httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                    setHttpsUrlConnection(httpsUrlConnection, request);
                    httpsUrlConnection.connect();
                    out = httpsUrlConnection.getOutputStream();
                    out.write(request);
                    out.flush();

                    statusCode = httpsUrlConnection.getResponseCode();
                    LocalLog.d(TAG, "statusCode----->" + statusCode);

                    getHttpsUrlConnectionResponse(httpsUrlConnection, outputStream);
                }else {
                    LocalLog.i(TAG, "checkDownloadServiceCerificate failed");
                    return -1;
                }
            }
        } catch (IOException e) {
            // The failure is logged only, and statusCode keeps whatever was read so far, -1 if
            // nothing.
            LocalLog.e(TAG, "requestServerUsePost Exception: ");
        } finally {
            Utility.closeStreamS(outputStream, "close outputstream Exception is ");
            Utility.closeStreamS(out, "close out Exception is ");
        }
        return statusCode;
    }

    /**
     * Configures a POST with 20-second connect and read timeouts and a body declared as UTF-8
     * JSON. Content-Length equals request.length, so the bytes written later must be exactly that
     * array.
     */
    private static void setHttpsUrlConnection(HttpsURLConnection httpsUrlConnection, byte[] request) throws ProtocolException {
        // 设置请求的方法为"POST"，默认是GET
        httpsUrlConnection.setRequestMethod(HTTP_POST);
        // Post 请求不能使用缓存
        httpsUrlConnection.setUseCaches(false);
        // 连接会话
        // 设置输入流，供客户端读取报文
        httpsUrlConnection.setDoInput(true);
        // 设置输出流，供客户端向服务器写数据
        httpsUrlConnection.setDoOutput(true);
        httpsUrlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        httpsUrlConnection
                .setReadTimeout(SOCKET_TIMEOUT);
        httpsUrlConnection.setRequestProperty("Content-Type",
                "application/json; charset=UTF-8");
        httpsUrlConnection.setRequestProperty("Content-Length",
                String.valueOf(request.length));
        httpsUrlConnection.setRequestProperty("Connection", "keep-alive");
        httpsUrlConnection.setRequestProperty("Accept-Encoding",
                HTTP_IDENTITY_ENCODE);

        LocalLog.d(TAG, "https requestServerUsePost openConnection already!");
    }

    /**
     * Copies the response body one byte at a time into outputStream, then closes both streams.
     * Read errors are logged and swallowed, so a partial body can reach the caller along with the
     * status already read.
     */
    private static void getHttpsUrlConnectionResponse(HttpsURLConnection httpsUrlConnection, OutputStream outputStream) throws IOException {
        InputStream in = null;
        try {
            in = httpsUrlConnection.getInputStream();
            // With a null outputStream the input stream is still opened and closed, but nothing is
            // read from it.
            if (outputStream != null) {
                int c;
                while ((c = in.read()) != -1) {
                    outputStream.write(c);
                }
            }
        } catch (IOException ex) {
            LocalLog.e(TAG, "getHttpsUrlConnectionResponse Exception: ");
        } finally {
            Utility.closeStreamS(outputStream, "close outputstream Exception is ");
            Utility.closeStreamS(in, "close inputstream ");
        }
        LocalLog.d(TAG, "https getHttpsUrlConnectionResponse already!");
    }

    /**
     * Same request settings as setHttpsUrlConnection, applied to a plain HTTP connection.
     */
    private static void setHttpUrlConnection(HttpURLConnection httpUrlConnection, byte[] request) throws ProtocolException {
        // 设置请求的方法为"POST"，默认是GET
        httpUrlConnection.setRequestMethod(HTTP_POST);
        // Post 请求不能使用缓存
        httpUrlConnection.setUseCaches(false);
        // 连接会话
        // 设置输入流，供客户端读取报文
        httpUrlConnection.setDoInput(true);
        // 设置输出流，供客户端向服务器写数据
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        httpUrlConnection
                .setReadTimeout(SOCKET_TIMEOUT);
        httpUrlConnection.setRequestProperty("Content-Type",
                "application/json; charset=UTF-8");
        httpUrlConnection.setRequestProperty("Content-Length",
                String.valueOf(request.length));
        httpUrlConnection.setRequestProperty("Connection", "keep-alive");
        httpUrlConnection.setRequestProperty("Accept-Encoding",
                HTTP_IDENTITY_ENCODE);

        LocalLog.d(TAG, "http requestServerUsePost openConnection already!");
    }

    /**
     * Plain-HTTP counterpart of getHttpsUrlConnectionResponse, with the same byte copy, stream
     * closing and error handling.
     */
    private static void getHttpUrlConnectionResponse(HttpURLConnection httpUrlConnection,
                                                     OutputStream outputStream) throws IOException {
        InputStream in = null;
        try {
            in = httpUrlConnection.getInputStream();
            if (outputStream != null) {
                int c;
                while ((c = in.read()) != -1) {
                    outputStream.write(c);
                }
            }
        } catch (IOException ex) {
            LocalLog.e(TAG, "getHttpUrlConnectionResponse Exception: ");
        } finally {
            Utility.closeStreamS(outputStream, "close outputstream Exception is ");
            Utility.closeStreamS(in, "close inputstream ");
        }
        LocalLog.d(TAG, "http getHttpUrlConnectionResponse already!");
    }

    /**
     * GETs the file list and parses it only on status 200; any other status, including -1, returns
     * null.
     */
    public static XmlManager.FileListXML getFileListXMLFromServer(String serverAddress) {
        OutputStream fileListOutputStream = new ByteArrayOutputStream();
        XmlManager.FileListXML fileListXML;
        int statusCode = getXMLStreamFormServer(serverAddress, fileListOutputStream);
        if (statusCode != HTTP_STATUS_OK) {
            fileListXML = null;
        } else {
            // 跳过第一个'<'之前的字节
            byte[] linesArr = ((ByteArrayOutputStream) fileListOutputStream).toByteArray();

            // Skips any leading bytes before the first '<'. Example: a body of a space, a newline,
            // then "<list>" gives startIndex 2, so parsing starts at '<'. With no '<' at all,
            // startIndex equals the length and an empty array goes to the parser.
            int startIndex = 0;
            while (startIndex < linesArr.length) {
                if (linesArr[startIndex] == '<') {
                    break;
                }
                startIndex++;
            }

            byte[] realArr = new byte[linesArr.length - startIndex];
            System.arraycopy(linesArr, startIndex, realArr, 0, linesArr.length - startIndex);

            fileListXML = XmlManager.buildFileListXML(new ByteArrayInputStream(
                    realArr));
        }

        Utility.closeStreamS(fileListOutputStream, "getFileListXMLFromServer fileListOutputStream close ");
        return fileListXML;
    }

    /**
     * 作用：GET方式的HTTP请求，服务器回应XML报文
     * <p>
     * 参数说明
     * @param wsUri(String)：请求的WEB服务器地址
     * @param out(OutputStream)：设置返回报文的输出流
     * @return int：HTTP状态码，请求出错时返回-1
     */
    private static int getXMLStreamFormServer(String wsUri, OutputStream out) {
        // On every normal return this value has been replaced, either by the server's code or by
        // -1 after an IOException or IllegalStateException. Other runtime exceptions propagate to
        // the caller.
        int statusCode = HTTP_STATUS_NOT_FOUND;
        HttpResponse response = null;
        // 创建HTTP协议的一次连接
        HttpClient httpClient = new DefaultHttpClient();
        LocalLog.d(TAG, "getXMLStreamFormServer uri is " + wsUri);
        HttpGet httpGet = new HttpGet(wsUri);

        // Timeouts and an empty User-Agent are set on the request's own parameters, so they apply
        // to whichever client executes it.
        HttpParams params = httpGet.getParams();
        // set data time out
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        // connect time out
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpProtocolParams.setUserAgent(params, "");

        try {
            // Plain URLs go through the local DefaultHttpClient; HTTPS URLs go through
            // HttpsClientHelper.getHttpClient().
            if (!Utility.isHttpsURL(wsUri)){
                LocalLog.d(TAG, "getXMLStreamFormServer  --run  http");
                response = httpClient.execute(httpGet);
            }else {
                LocalLog.d(TAG, "getXMLStreamFormServer  --run  https ");
                response = HttpsClientHelper.getHttpClient().execute(httpGet);
            }
            // The status is read before the body is copied, so an IOException while writing the
            // entity resets it to -1 in the catch.
            statusCode = response.getStatusLine().getStatusCode();
            if (out != null) {
                // 取出回应字符串
                response.getEntity().writeTo(out);
            }
        } catch (IOException e) {
            statusCode = -1;
            LocalLog.e(TAG, "getXMLStreamFormServer Exception set statusCode to -1, " +
                    "error is ");
        } catch (IllegalStateException e) {
            statusCode = -1;
            LocalLog.e(TAG, "getXMLStreamFormServer Exception set statusCode to -1, " +
                    "error is ");
        } finally {
            // abort() ends the request on every path, so the entity cannot be read once this
            // method returns; the body must already be in out.
            httpGet.abort();
        }
        LocalLog.i(TAG, "getXMLStreamFormServer-- run, statusCode is " + statusCode);
        return statusCode;
    }

    /**
     * Fetches and parses the change log the same way getFileListXMLFromServer handles the file
     * list, returning null unless the status is 200.
     */
    public static XmlManager.ChangeLogXML getChangeLogFromServer(String changeLogUri) {
        OutputStream outputStream = new ByteArrayOutputStream();
        int statusCode = getXMLStreamFormServer(changeLogUri, outputStream);
        XmlManager.ChangeLogXML changeLogXML;
        if (statusCode != HTTP_STATUS_OK) {
            changeLogXML = null;
        } else {
            byte[] linesArr = ((ByteArrayOutputStream) outputStream).toByteArray();

            // Uses the same leading-byte skip as the file list: parsing starts at the first '<',
            // or receives an empty array if there is none.
            int startIndex = 0;
            while (startIndex < linesArr.length) {
                if (linesArr[startIndex] == '<') {
                    break;
                }
                startIndex++;
            }

            byte[] realArr = new byte[linesArr.length - startIndex];
            System.arraycopy(linesArr, startIndex, realArr, 0, linesArr.length - startIndex);

            changeLogXML = XmlManager.buildChangeLogXml(new ByteArrayInputStream(
                    realArr));
        }
        Utility.closeStreamS(outputStream, "getChangeLogFromServer changeLogOutputStream close ");
        return changeLogXML;
    }

    /**
     * Sends a bare GET with no timeouts set here and returns true only for status 200. Any other
     * status, or any exception including a malformed address, gives false.
     */
    public static boolean isConnAvailable(String address) {
        /**检测网络可达**/
        int responseCode = -1;
        HttpURLConnection urlConnection = null;
        HttpsURLConnection httpsUrlConnection = null;
        try {
            URL connectUrl = new URL(address);

            if (!Utility.isHttpsURL(address)){
                urlConnection = (HttpURLConnection) connectUrl.openConnection();
                urlConnection.setRequestMethod(HTTP_GET);
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();
            }else {
                httpsUrlConnection = (HttpsURLConnection) connectUrl.openConnection();
                httpsUrlConnection.setRequestMethod(HTTP_GET);
                httpsUrlConnection.connect();
                responseCode = httpsUrlConnection.getResponseCode();
            }
        } catch (Exception e) {
            responseCode = -1;
            LocalLog.e(TAG, "checkUrlConn Exception: ");
        }

        return responseCode == HTTP_STATUS_OK;
    }
}
