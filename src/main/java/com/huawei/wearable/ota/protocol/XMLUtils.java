/*
 * Holds two helpers for protocol payloads: one writes a single text element through an
 * XmlSerializer, the other masks plain device identifiers in a JSON string. replaceUnEncryptedInfo
 * parses the string and looks for deviceId inside the updateLog and rules objects. Through
 * updateVersionInfo it then replaces each value that does not start with RSA wherever that value
 * appears in the raw text.
 */
package com.huawei.wearable.ota.protocol;

import android.text.TextUtils;

import com.huawei.wearable.ota.util.LocalLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * XML utils.
 *
 */
public class XMLUtils {
    private static final String TAG = "XMLUtils";

    private static final String JSON_DEVICE_ID_KEY = "deviceId";

    /**
     * set attribute for xml
     *
     * @param xmlSerializer xml serializer
     * @param tag tag
     * @param text text
     * @throws IllegalArgumentException exception
     * @throws IllegalStateException exception
     * @throws IOException exception
     */
    public static void setAttribute(XmlSerializer xmlSerializer, String tag, String text)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Writes a start tag, the text and the matching end tag with an empty namespace; null text
        // becomes empty text so the element is still written.
        xmlSerializer.startTag("", tag);
        if (null == text) {
            text = "";
        }
        xmlSerializer.text(text);
        xmlSerializer.endTag("", tag);
    }

    /**
     * replace Un Encrypted Info
     *
     * @param data data
     * @return Un Encrypted Info
     */
    public static String replaceUnEncryptedInfo(String data) {
        try {
            // Invalid JSON, or an updateLog or rules value that is not an object, throws
            // JSONException, and the method then returns null instead of the input.
            JSONObject dataObject = new JSONObject(data);
            if (dataObject.has("updateLog")) {
                // The lookup uses the original parsed object while the replacement runs on the
                // updated string, so a rules deviceId equal to the updateLog one finds nothing
                // left to replace.
                data = updateVersionInfo(data,
                        dataObject.getJSONObject("updateLog"));
            }
            if (dataObject.has("rules")) {
                data = updateVersionInfo(data,
                        dataObject.getJSONObject("rules"));
            }
        } catch (JSONException e) {
            data = null;
            LocalLog.e(TAG, "replaceUnEncryptedInfo JSONException is ");
        }
        return data;
    }

    private static String updateVersionInfo(String data, JSONObject pbJson) {
        return updateVersionInfo(data, pbJson, JSON_DEVICE_ID_KEY);
    }

    private static String updateVersionInfo(String data, JSONObject pbJson, String key) {

        if (pbJson.has(key)) {
            try {
                String deviceIdKey = pbJson.getString(key);
                if (!isEncrypted(deviceIdKey)) {
                    if (!TextUtils.isEmpty(deviceIdKey)) {
                        // Every occurrence in the whole payload is masked, not just the field:
                        // with deviceId ABC123 and another field also holding ABC123, both become
                        // ********.
                        data = data.replace(deviceIdKey, "********");
                    } else {
                        // Only an empty value reaches here, and replacing the empty string with
                        // the empty string leaves data unchanged.
                        data = data.replace(deviceIdKey, "");
                    }
                }
            } catch (JSONException e) {
                LocalLog.e(TAG, "updateVersionInfo JSONException is ");
            }
        }
        return data;
    }

    /**
     * Judge whether the string is Encrypted or not.
     *
     * @param value need to been checked.
     * @return result.
     */
    private static boolean isEncrypted(String value) {
        // Values starting with RSA count as encrypted and stay visible; an empty value never
        // counts as encrypted.
        if (!TextUtils.isEmpty(value) && value.startsWith("RSA")) {
            return true;
        }
        return false;
    }
}
