/*
 * Builds the JSON requests and parses the replies of an over-the-air update check.
 * VersionFilterXML and VersionFilterEX gather device values through Utility into check requests.
 * ReportXml does the same for progress reports. Each request is written as UTF-8 JSON bytes into
 * an in-memory stream. In the other direction, buildNewVersionInfoXML maps a JSON reply onto
 * NewVersionInfoXML, and buildFileListXML and buildChangeLogXml walk XML streams with a pull
 * parser into FileListXML and ChangeLogXML. The static builders keep no state between calls. JSON,
 * XML and I/O exceptions are logged instead of thrown, which leaves a partly filled result, an
 * empty stream or null.
 */
package com.huawei.wearable.ota.protocol;

import android.text.TextUtils;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.util.AirActiveEncryptUtils;
import com.huawei.wearable.ota.util.ElectronicCardModule;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only nested data holders and static helpers, so nothing here needs an instance, and no
 * call depends on an earlier one.
 */
public class XmlManager {
    private static final String TAG = "XmlManager";

    /**
     * File List
     */
    public static class FileListXML {
        /**
         * Set from the text of any <name> start tag that buildFileListXML meets after <root>.
         */
        public String VERSIONID = null;

        /**
         * Stays null until the first <vendorInfo> tag. Each such tag then adds one entry, read
         * from that tag's attributes.
         */
        public List<VendorInfo> VENDORINFOS = null;

        /**
         * Assigned only when </files> closes, so a document that ends or fails before that point
         * leaves it null.
         */
        public List<File> FILES = null;

        /**
         * vendor info
         */
        public static class VendorInfo {
            /**
             * All four vendor fields come from attributes of the <vendorInfo> tag, matched
             * case-insensitively. Any attribute that is absent stays null.
             */
            public String NAME = null;

            public String SUBPATH = null;

            public String LOGFILE = null;

            public String PACKAGE = null;
        }

        /**
         * file
         */
        public static class File {
            public String SPATH = null;

            public String DPATH = null;

            /**
             * Filled from the text of the <operation> child element.
             */
            public String OPERATATION = null;

            public String MD5 = null;

            /**
             * The parser resets this to 0 and MD5 to an empty string when it creates a File. So -1
             * only appears on a File built some other way, and 0 means no <size> tag was seen.
             */
            public long SIZE = -1;
        }
    }

    /**
     * Newversion info
     */
    public static class NewVersionInfoXML implements Serializable {

        // status field
        public static final int STATUS_NEW_VERSION_AVAILABLE = 0;

        /**
         * The status values match the integer the server sends in its "status" field.
         * STATUS_SYSTEM_ERROR, -1, is also the default left in place when that field is not
         * parsed.
         */
        public static final int STATUS_NEW_VERSION_NOT_AVAILABLE = 1;

        public static final int STATUS_SERVER_IS_BUSY = 2;

        public static final int STATUS_UPDATE_IS_MANDATORY = 3;

        public static final int STATUS_REQUEST_REDIRECTED = 4;

        public static final int STATUS_SYSTEM_ERROR = -1;

        /**
         * component
         */
        public static class Component implements Serializable {
            /**
             * Both this class and the outer class implement Serializable, so a whole reply,
             * component list included, can be serialized. No parser in this class sets
             * componentID, so it keeps 0 here.
             */
            public int componentID = 0;

            public String versionID = null;

            public String name = null;

            public String version = null;

            public String description = null;

            public String createTime = null;

            public String url = null;

            public String reserveUrl = null;

            public String ruleAttr = null;

            /**
             * -1 means the reply had no "versionType" key. The same convention holds for
             * autoInstall and for the outer class's integer fields.
             */
            public int versionType = -1;

            public int autoInstall = -1;

            public String autoInstallExtra = null;
        }

        /**
         * status
         */
        public int status = STATUS_SYSTEM_ERROR;

        /**
         * autoPollingCycle
         */
        public int autoPollingCycle = -1;

        /**
         * forcedupdate
         */
        public int forcedupdate = -1;

        /**
         * forceRemind
         */
        public int forceRemind = -1;

        /**
         * REDIRECT
         */
        public String REDIRECT = null;

        /**
         * COMPONENTS
         */
        public List<Component> COMPONENTS = null;
    }

    /**
     * build NewVersionInfoXML
     *
     * @param jSonStr String
     * @return NewVersionInfoXML
     */
    public static NewVersionInfoXML buildNewVersionInfoXML(String jSonStr) {
        // Every field starts at its "absent" default, so a JSONException part-way through still
        // returns the fields read before the failure.
        NewVersionInfoXML newVersionInfo = new NewVersionInfoXML();
        JSONObject jsonResult = null;
        List<NewVersionInfoXML.Component> componentList = null;
        try {
            jsonResult = new JSONObject(jSonStr);
            // JSONObject.getString throws JSONException when "status" is missing. That ends
            // parsing at once, and every later field keeps its default.
            String statusStr = jsonResult.getString("status");
            if (!Utility.isStringValid(statusStr)) {
                newVersionInfo.status = Integer.parseInt(jsonResult.getString("status"));
            }

            // Each optional top-level key is read only when present. Numeric values are read as
            // strings and then converted with Integer.parseInt.
            if (jsonResult.has("autoPollingCycle")) {
                newVersionInfo.autoPollingCycle = Integer.parseInt(jsonResult.getString("autoPollingCycle"));
            }

            if (jsonResult.has("forcedupdate")) {
                newVersionInfo.forcedupdate = Integer.parseInt(jsonResult.getString("forcedupdate"));
            }

            if (jsonResult.has("forceRemind")) {
                newVersionInfo.forceRemind = Integer.parseInt(jsonResult.getString("forceRemind"));
            }

            if (jsonResult.has("REDIRECT")) {
                newVersionInfo.REDIRECT = jsonResult.getString("REDIRECT");
            }

            if (jsonResult.has("components")) {
                JSONArray jsonTemp = jsonResult.getJSONArray("components");
                int size = jsonTemp.length();
                // An empty "components" array leaves componentList null, so COMPONENTS ends up
                // null rather than an empty list.
                if (size != 0) {
                    componentList = new ArrayList<NewVersionInfoXML.Component>();
                }

                // Each array element becomes one Component, in array order. Keys missing from an
                // element leave that field at its default.
                for (int j = 0; j < size; j++) {
                    JSONObject newjsonTemp = jsonTemp.getJSONObject(j);
                    NewVersionInfoXML.Component component = new NewVersionInfoXML.Component();
                    if (newjsonTemp.has("name")) {
                        component.name = newjsonTemp.getString("name");
                    }

                    if (newjsonTemp.has("description")) {
                        component.description = newjsonTemp.getString("description");
                    }

                    if (newjsonTemp.has("version")) {
                        component.version = newjsonTemp.getString("version");
                    }

                    if (newjsonTemp.has("versionID")) {
                        component.versionID = newjsonTemp.getString("versionID");
                    }

                    if (newjsonTemp.has("createTime")) {
                        component.createTime = newjsonTemp.getString("createTime");
                    }

                    if (newjsonTemp.has("url")) {
                        component.url = newjsonTemp.getString("url");
                    }

                    // This depends on "url" having been read above. The reserve address is built
                    // from the component's own url, so the order of these two blocks matters. If
                    // url is absent or empty, reserveUrl becomes null.
                    if (newjsonTemp.has("reserveUrl")) {
                        component.reserveUrl =
                                spliceReservedUrl(component.url, newjsonTemp.getString("reserveUrl"));
                    }
                    if (newjsonTemp.has("ruleAttr")) {
                        component.ruleAttr = newjsonTemp.getString("ruleAttr");
                    }

                    // getInt accepts a JSON number or a numeric string. autoInstall below, by
                    // contrast, always goes through getString and Integer.parseInt.
                    if (newjsonTemp.has("versionType")) {
                        component.versionType = newjsonTemp.getInt("versionType");
                    }
                    if (newjsonTemp.has("autoInstall")) {
                        component.autoInstall = Integer.parseInt(newjsonTemp.getString("autoInstall"));
                    }

                    if (newjsonTemp.has("autoInstallExtra")) {
                        component.autoInstallExtra = newjsonTemp.getString("autoInstallExtra");
                    }
                    // componentList is non-null whenever this loop runs, because size is then at
                    // least 1.
                    if (componentList != null) {
                        componentList.add(component);
                    }
                }
                // Assigned only after the loop ends, so a JSONException inside the loop leaves
                // COMPONENTS null even when some components were already parsed.
                newVersionInfo.COMPONENTS = componentList;
            } else {
                newVersionInfo.COMPONENTS = null;
            }
        } catch (JSONException e) {
            // The partly built object is still returned, so callers must check status and
            // COMPONENTS instead of relying on an exception.
            LocalLog.e(TAG, "buildNewVersionInfoXML JSONException ");
        }
        return newVersionInfo;
    }

    /**
     * Returns the reserve host followed by the path of originUrl. Returns null when either input
     * is null or empty, after logging which of the two was missing.
     */
    private static String spliceReservedUrl(String originUrl, String reservedUrl) {
        if (TextUtils.isEmpty(originUrl) || TextUtils.isEmpty(reservedUrl)) {
            LocalLog.w(TAG, "get reserved url fail for :" + (TextUtils.isEmpty(originUrl) ? "url is empty" : " ")
                    + (TextUtils.isEmpty(reservedUrl) ? "reserved domain is empty" : ""));
            return null;
        }
        String reservedDomain;
        if (!reservedUrl.startsWith("http")) {
            reservedDomain = "https://" + reservedUrl;
        } else {
            reservedDomain = reservedUrl;
        }

        // drop scheme and host of the original url, keeping only its path
        String url = originUrl;
        for (int i = 0; i < 3; i++) {
            int ioffset = url.indexOf('/');
            if (ioffset != -1) {
                url = url.substring(ioffset + 1);
            }
        }

        return reservedDomain + "/" + url;
    }

    /**
     * VersionFilterXML
     */
    public static class VersionFilterXML {
        // 厂商
        public String vendor = null;

        // 终端电子序列
        public String deviceId = null;

        // 终端识别码 udid
        public String udid = null;

        // 运营商标识
        private String PLMN = null;

        // 终端型号
        public String DeviceName = null;

        // 内部固件版本号
        public String Firmware = null;

        // 终端指纹
        public String FingerPrint = null;

        // 语言：语言码-国家码，例如，"zh-cn"、en-us
        public String Language = null;

        // 平台版本
        public String OS = null;

        // C版本
        public String C_Version = null;

        // D版本
        public String D_Version = null;

        // 包类型
        public String PackageType = null;

        // 销售信息
        public String saleInfo = null;

        // 控制版本升级标识
        public String ControlFlag = null;

        /**
         * 扩展字段
         */
        public String extra_info = null;

        /**
         * These private helpers are instance methods only so that buildVersionFilterXML can call
         * them on the new object. Each one passes its value straight through from Utility.
         */
        private String getFingerprint() {
            return Utility.getFingerprint();
        }

        /**
         * Joins language and country with a hyphen and lower-cases the whole, so a zh/CN locale
         * gives "zh-cn". A locale with no country gives a trailing hyphen, for example "en-".
         */
        private String getLanguage() {
            Locale locale = Locale.getDefault();
            return (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ENGLISH);
        }

        private String getOs() {
            return Utility.getOs();
        }

        private String getDeviceName() {
            return Utility.getDeviceName();
        }

        private String getFirmwareInfo() {
            return Utility.getCurrentBuildId();
        }

        private String getDeviceId() {
            return Utility.getSerial();
        }

        /**
         * build version filter xml
         * @param isDiffUpgrade
         */
        public static VersionFilterXML buildVersionFilterXML(boolean isDiffUpgrade) {
            // Reads every request field from the current device and locale when called, so each
            // call reflects the settings at that moment.
            VersionFilterXML versionFilterXML = new VersionFilterXML();
            versionFilterXML.vendor = Utility.getVendorInfo();
            versionFilterXML.deviceId = versionFilterXML.getDeviceId();
            versionFilterXML.udid = Utility.getUDID();
            versionFilterXML.PLMN = Utility.getPlmn();
            versionFilterXML.DeviceName = versionFilterXML.getDeviceName();
            versionFilterXML.Firmware = versionFilterXML.getFirmwareInfo();
            versionFilterXML.FingerPrint = versionFilterXML.getFingerprint();
            versionFilterXML.Language = versionFilterXML.getLanguage();
            versionFilterXML.OS = versionFilterXML.getOs();
            versionFilterXML.C_Version = Utility.getCversion();
            versionFilterXML.D_Version = Utility.getDVersion();
            // Only the two values "increment" and "full" are ever produced here.
            versionFilterXML.PackageType = isDiffUpgrade ? "increment" : "full";
            versionFilterXML.saleInfo = Utility.getSailInfo();

            // 获取控制标志
            versionFilterXML.ControlFlag = Integer.toString(Utility.getControlFlag());
            versionFilterXML.extra_info = Utility.getExtraInfo();
            return versionFilterXML;
        }

        /**
         * convert version filter xml to stream
         * @param filterXml v
         */
        public static OutputStream convertVersionFilterXMLToStream(VersionFilterXML filterXml) {
            // The stream is a ByteArrayOutputStream, so the request body lives in memory. The
            // return type hides that, so a caller needs the concrete type to get the bytes back.
            OutputStream os = new ByteArrayOutputStream();
            JSONObject jsonCheck = convertVersionFilterXMLToRulesJSONObject(filterXml);
            try {
                // If writing fails, the error is only logged and the stream is still returned,
                // empty or partly written.
                os.write(jsonCheck.toString().getBytes("UTF-8"));
                os.flush();
            } catch (UnsupportedEncodingException e) {
                LocalLog.e(TAG, "convertVersionFilterXMLToStream, UnsupportedEncodingException is ");
            } catch (IOException e) {
                LocalLog.e(TAG, "outputStream.write flush IOException is ");
            }
            LocalLog.d(TAG, "convertVersionFilterXMLToJson");

            return os;
        }

        /**
         * convert version filter xml to rules JSONObject
         * @param filterXml v
         */
        public static JSONObject convertVersionFilterXMLToRulesJSONObject(VersionFilterXML filterXml) {
            // The request has the shape {"vendor": ..., "rules": {...}}. Here org.json's put drops
            // any key whose value is null, so unset device fields are simply left out.
            JSONObject jsonCheck = new JSONObject();
            JSONObject jsonRoot = new JSONObject();
            try {
                // 终端指纹
                jsonCheck.put("FingerPrint", filterXml.FingerPrint);
                // 终端型号
                jsonCheck.put("DeviceName", filterXml.DeviceName);
                // 内置固件版本号
                jsonCheck.put("Firmware", filterXml.Firmware);
                // 终端电子序列
                jsonCheck.put("deviceId", filterXml.deviceId);
                // 终端识别码 udid
                jsonCheck.put("udid", filterXml.udid);
                // "Language":"zh-cn",
                jsonCheck.put("Language", filterXml.Language);
                // "OS":"6.0"
                jsonCheck.put("OS", filterXml.OS);
                // 销售信息
                jsonCheck.put("saleInfo", filterXml.saleInfo);
                // "C_Version":"c191","D_Version":"D191",
                jsonCheck.put("C_Version", filterXml.C_Version);
                jsonCheck.put("D_Version", filterXml.D_Version);
                // "PackageType":"increment",
                jsonCheck.put("PackageType", filterXml.PackageType);

                // "ControlFlag":"0",
                jsonCheck.put("ControlFlag", filterXml.ControlFlag);

                // "extra_info":""
                jsonCheck.put("extra_info", filterXml.extra_info);

                // putOpt skips a null vendor, so the root may hold only "rules".
                jsonRoot.putOpt("vendor", filterXml.vendor);
                jsonRoot.putOpt("rules", jsonCheck);
            } catch (JSONException e) {
                LocalLog.e(TAG, "convertVersionFilterXMLToStream, JSONException:");
            }
            // On a JSONException the root is returned as it stood, possibly with no keys at all.
            return jsonRoot;
        }
    }

    /**
     * VersionFilterEX
     */
    public static class VersionFilterEX {
        // 终端电子序列
        public String deviceId = null;

        /// 终端识别码 udid
        public String udid = null;

        /// 运营商标识
        private String PLMN = null;

        /// 终端型号
        public String DeviceName = null;

        /// 内部固件版本号
        public String Firmware = null;

        /// 语言：为手机的语言+国家信息，例如，“zh-cn”
        public String Language = null;

        /// 终端OS版本
        public String OS = null;

        /// APK包名
        public String PackageName = null;

        /// 包版本名
        public String PackageVersion = null;

        /// 包版本号
        public String PackageVersionCode = null;

        /// componentID固定传1
        public String componentID = null;

        /**
         * Same locale formatting as in VersionFilterXML, for example "zh-cn".
         */
        private String getLanguage() {
            Locale locale = Locale.getDefault();
            return (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ENGLISH);
        }

        /**
         * build version filter ex
         */
        public static VersionFilterEX buildVersionFilterEx() {
            // Unlike the firmware request, this fills fixed values for the package version code
            // ("0") and the component ID ("1").
            VersionFilterEX versionFilterEX = new VersionFilterEX();
            versionFilterEX.deviceId = Utility.getSerial();
            versionFilterEX.udid = Utility.getUDID();
            versionFilterEX.PLMN = Utility.getPlmn();
            versionFilterEX.DeviceName = Utility.getDeviceName();
            versionFilterEX.Firmware = Utility.getCurrentBuildId();
            versionFilterEX.Language = versionFilterEX.getLanguage();
            versionFilterEX.OS = Utility.getOs();
            versionFilterEX.PackageName = Utility.getPackageName();
            // PackageVersion takes the same build ID as Firmware. That is why both carry the
            // current build string in the request.
            versionFilterEX.PackageVersion = Utility.getCurrentBuildId();
            versionFilterEX.PackageVersionCode = "0";
            versionFilterEX.componentID = "1";
            return versionFilterEX;
        }

        /**
         * convert versionFilterXML to stream
         * @param filterEX v
         */
        public static OutputStream convertVersionFilterXMLToStream(VersionFilterEX filterEX) {
            // Same in-memory write as the firmware variant. On failure it logs and returns the
            // stream as it stands.
            OutputStream os = new ByteArrayOutputStream();
            JSONObject json = convertVersionFilterXMLToRulesJSONObject(filterEX);
            try {
                os.write(json.toString().getBytes("UTF-8"));
                os.flush();
            } catch (UnsupportedEncodingException e) {
                LocalLog.e(TAG, "convertVersionFilterXMLToStream, UnsupportedEncodingException is ");
            } catch (IOException e) {
                LocalLog.e(TAG, "outputStream.write flush IOException is ");
            }
            LocalLog.d(TAG, "convertVersionFilterXMLToJson");

            return os;
        }

        /**
         * convert version filter xml to rule JSONObject
         * @param filterEX v
         */
        public static JSONObject convertVersionFilterXMLToRulesJSONObject(VersionFilterEX filterEX) {
            // The request has the shape {"components": [one object], "rules": {...}}. Unlike
            // VersionFilterXML, there is no "vendor" key, and PLMN is sent inside "rules".
            JSONObject rule = new JSONObject();
            JSONObject jsonRoot = new JSONObject();
            JSONObject jsonCompt = new JSONObject();
            JSONArray jsonComptArry = new JSONArray();
            try {

                // 终端电子序列
                rule.put("deviceId", filterEX.deviceId);
                // udid
                rule.put("udid", filterEX.udid);
                // PLMN
                rule.put("PLMN", filterEX.PLMN);
                // 终端型号
                rule.put("DeviceName", filterEX.DeviceName);
                // 内部固件版本号
                rule.put("Firmware", filterEX.Firmware);
                // 语言
                rule.put("Language", filterEX.Language);

                // 组装components数据
                jsonCompt.put("componentID", filterEX.componentID);

                jsonCompt.put("PackageName", filterEX.PackageName);

                // The field PackageVersion is sent under the key "PackageVersionName".
                jsonCompt.put("PackageVersionName", filterEX.PackageVersion);

                jsonCompt.put("PackageVersionCode", filterEX.PackageVersionCode);
                jsonComptArry.put(jsonCompt);
                // putOpt stores the given objects by reference, so the single-element array is
                // final once this line runs.
                jsonRoot.putOpt("components", jsonComptArry);

                // "rules" is attached before extra_info and extra_info_new are added. Those later
                // puts still reach the output, because jsonRoot holds the same rule object.
                jsonRoot.putOpt("rules", rule);

                // add electronicCard
                String extraInfo = Utility.getLocationInfo();
                // extra_info is built in two ways. When location info exists it is sent, with
                // "electronicCard":"Y" merged in when the flag is not "Y" and a watch is bound.
                // Without location info, only that flag object is sent, under the same condition.
                // Otherwise no extra_info key is added.
                if (extraInfo != null) {
                    if (!ElectronicCardModule.needUploadElectronicFlag().equals("Y") && DataBase.isWatchBinded()) {
                        // new JSONObject throws JSONException if the location info is not a JSON
                        // object. The catch below then returns the root with components and rules
                        // present but without either extra key.
                        JSONObject electronicCardJson = new JSONObject(extraInfo);
                        electronicCardJson.put("electronicCard", "Y");
                        extraInfo = electronicCardJson.toString();
                    }
                    rule.put("extra_info", extraInfo);
                } else {
                    if (!ElectronicCardModule.needUploadElectronicFlag().equals("Y") && DataBase.isWatchBinded()) {
                        JSONObject electronicCardJson = new JSONObject();
                        electronicCardJson.put("electronicCard", "Y");
                        rule.put("extra_info", electronicCardJson.toString());
                    }
                }

                // The air-activation value is derived from the same deviceId and udid sent in the
                // rules. An empty or null result adds no key.
                String airActiveInfo = AirActiveEncryptUtils.getAirActiveInfo(filterEX.deviceId, filterEX.udid);

                if (!TextUtils.isEmpty(airActiveInfo)) {
                    LocalLog.d(TAG, "EXTRA_AIR_ACTIVE is set");
                    rule.put("extra_info_new", airActiveInfo);
                }

            } catch (JSONException e) {
                // The partly built root is returned even on error.
                LocalLog.e(TAG, "convertVersionFilterXMLToStream, JSONException:");
            }
            return jsonRoot;
        }
    }

    /**
     * ReportXml
     */
    public static class ReportXml {
        /**
         * start download
         */
        public static final int OPERATE_START_DOWNLOAD = 1;

        /**
         * download complete
         */
        public static final int OPERATE_DOWNLOAD_COMPLETE = 2;

        /**
         * update success
         */
        public static final int OPERATE_UPDATE_SUCCESS = 3;

        /**
         * update fail
         */
        public static final int OPERATE_UPDATE_FAIL = 4;

        /**
         * download fail
         */
        public static final int OPERATE_DOWNLOAD_FAIL = 7;

        /**
         * operation code: 1 开始下载;2 下载完成;3 升级成功;4 升级失败;7 下载失败
         */
        public int operateType;

        /**
         * SN
         */
        public String deviceId;

        /**
         * udid
         */
        public String udid;

        /**
         * 客户端版本
         */
        public String clientversion;

        /**
         * 升级目标版本
         */
        public String versionID;

        /**
         * appid： 升级APPID
         */
        public String appid;

        /**
         * 设备名
         */
        public String deviceName;

        /**
         * 设备版本
         */
        public String firmeware;

        /**
         * 总时间
         */
        public long totalTime;

        /**
         * build report xml
         * @param operateType o
         * @param time t
         */
        public static ReportXml buildReportXml(int operateType, long time) {
            // operateType is passed through unchecked. The OPERATE_ constants above are the values
            // the caller is expected to use.
            ReportXml reportXml = new ReportXml();
            reportXml.operateType = operateType;
            reportXml.deviceId = Utility.getSerial();
            reportXml.udid = Utility.getUDID();
            reportXml.clientversion = Utility.getSelfVersionName();
            reportXml.versionID = Utility.getServerVersionId();
            // The app ID is a fixed literal. It is not read from the device like the other fields.
            reportXml.appid = "WearOta";
            reportXml.deviceName = Utility.getDeviceName();
            reportXml.firmeware = Utility.getCurrentBuildId();
            reportXml.totalTime = time;
            return reportXml;
        }

        /**
         * convert report xml to stream
         * @param reportXml r
         */
        public static OutputStream convertReportXmlToStream(ReportXml reportXml) {
            // Unlike the filter converters, this one returns null on a null input and on any JSON
            // or I/O error, so callers must null-check the result.
            if (reportXml == null) {
                LocalLog.e(TAG, "report info is null");
                return null;
            }

            // The body has the shape {"operateType":"2","updateLog":{...}}. Both operateType and
            // totalTime are sent as strings, so operation 2 with 600000 ms gives "2" and "600000".
            OutputStream os = new ByteArrayOutputStream();
            JSONObject json = new JSONObject();
            JSONObject updateLog = new JSONObject();
            try {

                // "operateType":operateType
                json.putOpt("operateType", String.valueOf(reportXml.operateType));

                // put drops null values, so a device field that Utility returned as null is
                // missing from updateLog instead of being sent as null.
                updateLog.put("deviceId", reportXml.deviceId);
                updateLog.put("udid", reportXml.udid);
                // "clientversion":"DSDT-H60L01C432B006",
                updateLog.put("clientversion", reportXml.clientversion);
                // "versionID":"H60-L01C432B191",
                updateLog.put("versionID", reportXml.versionID);
                // "appid":"WearOta",
                updateLog.put("appid", reportXml.appid);
                // "DeviceName":"H60-L01",
                updateLog.put("deviceName", reportXml.deviceName);
                // "Firmeware":"H60L01C432B191"
                updateLog.put("firmeware", reportXml.firmeware);
                // "totalTime":"600000"
                updateLog.put("totalTime", String.valueOf(reportXml.totalTime));

                json.putOpt("updateLog", updateLog);
                // The write happens inside the try block, so a failed write sends control to the
                // catch. The catch then discards the stream by nulling os.
                os.write(json.toString().getBytes("UTF-8"));
                os.flush();
            } catch (JSONException | IOException e) {
                LocalLog.e(TAG, "convertReportXmlToStream err :");
                os = null;
            }

            return os;
        }

    }

    /**
     * ChangeLogXML
     */
    public static class ChangeLogXML {
        /**
         * FeatureModule
         */
        public static class FeatureModule {
            public String MODULE = null;

            public String TYPE = null;

            /**
             * After parsing, this list has one entry per <features> block. All its <feature> texts
             * are joined with "\n", so two features "a" and "b" give ["a\nb"].
             */
            public List<String> FEATURE = null;
        }

        /**
         * Language
         */
        public static class Language {
            /**
             * For <language> entries, NAME and CODE come from the "name" and "code" attributes.
             * For <default-language>, CODE comes from the element text instead.
             */
            public String NAME = null;

            /**
             * This is private, but buildChangeLogXml can still set it because it is inside the
             * same outer class.
             */
            private int CODE = -1;

            /**
             * Created empty when a <language> tag opens. Filled as each nested </features> closes.
             */
            public List<FeatureModule> FEATURESMODULE = null;
        }

        /**
         * Componet
         */
        public static class Componet {
            /**
             * Both values come from attributes of the <componet> tag, matched case-insensitively.
             */
            public String VERSION = null;

            public String NAME = null;
        }

        /**
         * COMPOENT
         */
        public Componet COMPOENT = null;

        /**
         * Kept apart from LANGUAGES: a <default-language> entry is never added to that list.
         */
        public Language DEFAULT_LANGUAGE = null;

        /**
         * Assigned only when </root> closes. It stays null if the document has no <language>
         * elements.
         */
        public List<Language> LANGUAGES = null;
    }

    /**
     * build file list xml
     * @param inputStream in
     */
    public static FileListXML buildFileListXML(InputStream inputStream) {
        // The parser tracks its position through the open file list and the open file. Child tags
        // are ignored until <root> has created currFileListXML.
        FileListXML currFileListXML = null;
        List<FileListXML.File> currentFileList = null;
        FileListXML.File currentFile = null;
        XmlPullParser pullParser = null;
        try {
            pullParser = XmlPullParserFactory.newInstance().newPullParser();
            // setInput takes the stream as given. The stream is not closed here, so the caller
            // keeps ownership of it.
            pullParser.setInput(inputStream, "UTF-8");

            int eventType = pullParser.getEventType();
            String nodeName = "" ;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and document events. equalsIgnoreCase(null) is false,
                // so those events match no branch.
                nodeName = pullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        // A second <root> would replace the object built so far.
                        if ("root".equalsIgnoreCase(nodeName)) {
                            currFileListXML = new FileListXML();
                        } else if ("vendorInfo".equalsIgnoreCase(nodeName)) {
                            if (currFileListXML != null) {
                                if (currFileListXML.VENDORINFOS == null) {
                                    currFileListXML.VENDORINFOS = new ArrayList<FileListXML.VendorInfo>();
                                }
                                // Vendor data is read from the attributes of the current start
                                // tag, and the parser stays on that tag.
                                currFileListXML.VENDORINFOS.add(parseVendorInfo(pullParser));
                            }
                        } else if ("files".equalsIgnoreCase(nodeName)) {
                            if (currFileListXML != null) {
                                currentFileList = new ArrayList<FileListXML.File>();
                            }
                        } else if ("file".equalsIgnoreCase(nodeName)) {
                            if (currFileListXML != null) {
                                currentFile = new FileListXML.File();
                                currentFile.MD5 = "";
                                currentFile.SIZE = 0;
                            }
                        } else if ("name".equalsIgnoreCase(nodeName)) {
                            if (currFileListXML != null) {
                                // nextText leaves the parser on the matching end tag, and next()
                                // at the bottom of the loop then moves past it. So leaf elements
                                // read this way never reach the END_TAG branch.
                                currFileListXML.VERSIONID = pullParser.nextText();
                            }
                        } else if ("spath".equalsIgnoreCase(nodeName)) {
                            if (currentFile != null) {
                                currentFile.SPATH = pullParser.nextText();
                            }
                        } else if ("dpath".equalsIgnoreCase(nodeName)) {
                            if (currentFile != null) {
                                currentFile.DPATH = pullParser.nextText();
                            }
                        } else if ("operation".equalsIgnoreCase(nodeName)) {
                            if (currentFile != null) {
                                currentFile.OPERATATION = pullParser.nextText();
                            }
                        } else if ("md5".equalsIgnoreCase(nodeName)) {
                            if (currentFile != null) {
                                currentFile.MD5 = pullParser.nextText();
                            }
                        } else if ("size".equalsIgnoreCase(nodeName)) {
                            if (currentFile != null) {
                                currentFile.SIZE = Long.parseLong(pullParser.nextText());
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        if ("file".equalsIgnoreCase(nodeName)) {
                            if (currentFileList != null) {
                                currentFileList.add(currentFile);
                                currentFile = null;
                            }
                        } else if ("files".equalsIgnoreCase(nodeName)) {
                            // The list is handed over on </files>. A second <files> block would
                            // replace the earlier list, not extend it.
                            if (currFileListXML != null) {
                                currFileListXML.FILES = currentFileList;
                                currentFileList = null;
                            }
                        } else if ("root".equalsIgnoreCase(nodeName)) {
                            LocalLog.i(TAG, "buildFileListXML currentFileList finish. ");
                        }
                        break;
                    default:
                        break;
                }
                // next() may throw on malformed XML. The catch blocks then return whatever was
                // built up to that point.
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            LocalLog.e(TAG, "buildFileListXML XmlPullParserException ");
        } catch (IOException e) {
            LocalLog.e(TAG, "buildFileListXML IOException ");
        }
        // Null if no <root> tag was seen. Otherwise possibly partly filled when parsing stopped
        // early.
        return currFileListXML;
    }

    /**
     * Matches attribute names case-insensitively. If the same attribute appears more than once,
     * the last value wins.
     */
    private static FileListXML.VendorInfo parseVendorInfo(XmlPullParser pullParser) {
        FileListXML.VendorInfo vendorInfo = new FileListXML.VendorInfo();
        int count = pullParser.getAttributeCount();
        String attrName = null;
        String attrValue = null;
        for (int i = 0; i < count; i++) {
            attrName = pullParser.getAttributeName(i);
            attrValue = pullParser.getAttributeValue(i);

            if ("name".equalsIgnoreCase(attrName)) {
                vendorInfo.NAME = attrValue;
            } else if ("subpath".equalsIgnoreCase(attrName)) {
                vendorInfo.SUBPATH = attrValue;
            } else if ("logfile".equalsIgnoreCase(attrName)) {
                vendorInfo.LOGFILE = attrValue;
            } else if ("package".equalsIgnoreCase(attrName)) {
                vendorInfo.PACKAGE = attrValue;
            }
        }
        return vendorInfo;
    }

    /**
     * judge file list availabe
     * @param fileList f
     */
    public static boolean isFileListAvailable(FileListXML fileList) {
        // A list is accepted only with at least two file entries. A null list, a missing FILES, or
        // a single entry all log diagnostics and return false.
        if (fileList == null || fileList.FILES == null || fileList.FILES.size() < 2) {
            LocalLog.e(TAG, "file list err");
            if (fileList != null) {
                LocalLog.d(TAG, "file list version name :" + fileList.VERSIONID);
                if (fileList.VENDORINFOS != null) {
                    LocalLog.e(TAG, fileList.VENDORINFOS.size() + "vendorinfos.");
                    for (FileListXML.VendorInfo v : fileList.VENDORINFOS) {

                        LocalLog.d(TAG, ">>>> vendorinfo{name:" + v.NAME + ";package:" + v.PACKAGE + ";logfile:"
                            + v.LOGFILE + ";subpath:" + v.SUBPATH + "}.");

                    }
                } else {
                    LocalLog.e(TAG, "vendorinfos null");
                }

                if (fileList.FILES != null) {

                    LocalLog.d(TAG, fileList.FILES.size() + "files as below");
                    for (FileListXML.File file : fileList.FILES) {

                        LocalLog.d(TAG, ">>>> Files {spath: " + file.SPATH + "; dpath:" + file.DPATH + "; md5:" + file.MD5
                            + "; size:" + file.SIZE + "; operator:" + file.OPERATATION + "}");

                    }
                } else {
                    LocalLog.e(TAG, "files null");
                }

            }
            // The logging above only helps diagnose a rejected list. The result is false for every
            // rejected case.
            return false;
        }
        return true;
    }

    /**
     * {@<root>
     *  <componet version="1" NAME="H60"></componet>
     * <language name="zh-cn" code="0">
     *  <features module="sdk" type="new">
     * <feature>init debug login</feature>
     * <feature>box page in debug and temperature page for test in debug</feature>
     * </features>
     * </language>
     * <language name="zh-cn" code="1"></language>
     * <language name="zh-cn" code="2"></language>
     * </root>}
     *
     * @param inputStream InputStream
     * @return ChangeLogXML
     */
    public static ChangeLogXML buildChangeLogXml(InputStream inputStream) {
        // Set only when </root> closes with a root object. Any exception or early end therefore
        // makes the method return null.
        boolean isBuildOK = false;
        if (inputStream == null) {
            LocalLog.e(TAG, "buildChangeLogXml input is null");
            return null;
        }

        // These locals carry the open language, the open features block, and its joined feature
        // text across parser events, from each start tag to its end tag.
        ChangeLogXML changeLogXML = null;
        ChangeLogXML.Language currentLanguage = null;
        ChangeLogXML.FeatureModule featuresModule = null;
        List<String> currentFeatureList = null;
        List<ChangeLogXML.Language> currentLanguageList = null;
        String newdesc = "";
        try {
            XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
            // XmlPullParserFactory reports a failure by throwing, which the catch below handles.
            // This check covers a null return as well.
            if (pullParser == null) {
                LocalLog.d(TAG, "parser exception,pullParser is null");
                return null;
            }

            pullParser.setInput(inputStream, "UTF-8");

            int eventType = pullParser.getEventType();
            String nodeName;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                nodeName = pullParser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("root".equalsIgnoreCase(nodeName)) {
                            changeLogXML = new ChangeLogXML();
                            LocalLog.d(TAG, "root");
                        } else if ("componet".equalsIgnoreCase(nodeName)) {
                            if (changeLogXML != null) {
                                changeLogXML.COMPOENT = new ChangeLogXML.Componet();
                                // getAttrFromXmlPullParser returns null for an attribute that is
                                // missing, so NAME or VERSION may be null.
                                changeLogXML.COMPOENT.NAME = getAttrFromXmlPullParser(pullParser,
                                        "name");
                                changeLogXML.COMPOENT.VERSION = getAttrFromXmlPullParser(pullParser,
                                        "version");
                                LocalLog.d(TAG, "change log componet: name :" + changeLogXML.COMPOENT.NAME + ", version : "
                                        + changeLogXML.COMPOENT.VERSION);
                            }

                        } else if ("default-language".equalsIgnoreCase(nodeName)) {
                            if (changeLogXML != null) {
                                changeLogXML.DEFAULT_LANGUAGE = new ChangeLogXML.Language();
                                changeLogXML.DEFAULT_LANGUAGE.NAME = getAttrFromXmlPullParser(pullParser,
                                        "name");
                                // The default-language code is the element's text, unlike
                                // <language>, which carries it in an attribute. Non-numeric text
                                // throws NumberFormatException, which makes the whole method
                                // return null.
                                changeLogXML.DEFAULT_LANGUAGE.CODE =
                                        Integer.parseInt(pullParser.nextText());

                                LocalLog.d(TAG, "default-language,defaultLanguageCode =" + changeLogXML
                                                .DEFAULT_LANGUAGE.CODE + ",defaultLanguageName=" + changeLogXML
                                        .DEFAULT_LANGUAGE.NAME);
                            }
                        } else if ("language".equalsIgnoreCase(nodeName)) {
                            if (changeLogXML != null) {
                                currentLanguage = new ChangeLogXML.Language();
                                currentLanguage.FEATURESMODULE = new ArrayList<>();
                                currentLanguage.NAME = getAttrFromXmlPullParser(pullParser,
                                        "name");
                                // A missing "code" attribute passes null to parseInt. That throws
                                // NumberFormatException and ends the parse with a null result.
                                currentLanguage.CODE = Integer.parseInt(getAttrFromXmlPullParser(pullParser,
                                                "code"));
                            }
                        } else if ("features".equalsIgnoreCase(nodeName)) {
                            // 重新生成一个
                            currentFeatureList = new ArrayList<>();
                            // These objects are created even outside a <language>. They are
                            // attached only if a language is open when </features> closes.
                            featuresModule = new ChangeLogXML.FeatureModule();
                            featuresModule.MODULE = getAttrFromXmlPullParser(pullParser,
                                    "module");
                            featuresModule.TYPE = getAttrFromXmlPullParser(pullParser,
                                    "type");
                            // Resetting here starts each <features> block with empty text, so
                            // descriptions do not leak across blocks.
                            newdesc = "";
                        } else if ("feature".equalsIgnoreCase(nodeName)) {
                            // Feature texts are joined with "\n" and no leading separator: "a",
                            // then "b", gives "a\nb".
                            if (!TextUtils.isEmpty(newdesc)) {
                                newdesc = newdesc + "\n" + pullParser.nextText();
                            } else {
                                newdesc = newdesc + pullParser.nextText();
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // The language list is attached only here, so an unterminated document
                        // leaves LANGUAGES unset, and the method returns null anyway.
                        if ("root".equalsIgnoreCase(nodeName)) {
                            if (changeLogXML != null) {
                                changeLogXML.LANGUAGES = currentLanguageList;
                                isBuildOK = true;
                            }
                        } else if ("language".equalsIgnoreCase(nodeName)) {
                            // The current language object is appended once per </language>, in
                            // document order.
                            if (currentLanguageList == null) {
                               currentLanguageList = new ArrayList<>();
                            }
                           currentLanguageList.add(currentLanguage);
                        } else if ("features".equalsIgnoreCase(nodeName)) {
                            // 将features加入languages中，featuresModule
                            if (currentLanguage != null) {
                                // The module is attached to its language before its FEATURE list
                                // is set. That works because the list stores a reference to the
                                // same object.
                                currentLanguage.FEATURESMODULE.add(featuresModule);
                                if (currentFeatureList != null) {
                                    // The list gets one string holding every feature text of the
                                    // block, not one string per <feature> tag.
                                    currentFeatureList.add(newdesc);
                                    if (featuresModule != null) {
                                        featuresModule.FEATURE = currentFeatureList;
                                    }
                                    currentFeatureList = null;
                                    // Both are cleared so the next <features> start tag must set
                                    // them up again.
                                    newdesc = null;
                                }

                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = pullParser.next();
            }
        } catch (NumberFormatException | XmlPullParserException | IOException e) {
            // NumberFormatException from either code conversion is caught here too, so bad numbers
            // yield null, not an exception.
            LocalLog.e(TAG, "buildFileListXML Exception ");
        }
        return isBuildOK ? changeLogXML : null;
    }

    /**
     * Returns the value of the attribute whose name matches type, ignoring case, or null when
     * there is none. If the same attribute appears twice, the last one wins. The parser must be on
     * a start tag for the attributes to be read.
     */
    private static String getAttrFromXmlPullParser(XmlPullParser pullParser, String type) {
        int count = pullParser.getAttributeCount();
        String attrName;
        String attrValue;
        String target = null;
        for (int i = 0; i < count; i++) {
            attrName = pullParser.getAttributeName(i);
            attrValue = pullParser.getAttributeValue(i);
            // The loop does not stop at the first match. A later duplicate therefore overwrites an
            // earlier one.
            if (type.equalsIgnoreCase(attrName)) {
                target = attrValue;
            }
        }
        return target;
    }
}
