/*
 * Checks what app start sets up: the runtime and boot receivers, the main screen's first views,
 * and the check the screen asks for. It also checks that the udid in the check request's
 * extra_info_new is the filter's udid, encrypted and hex-encoded, by reversing the hex and
 * decrypting it with the same whitebox instance.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.wearable.ota.protocol.XmlManager;
import com.huawei.wearable.ota.receiver.SysBrReceiver;
import com.huawei.wearable.ota.ui.MainActivity;
import com.huawei.wearable.ota.util.CircularBeadProgressBar;
import com.huawei.whitebox.WhiteBoxManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Device device;

    @Before
    public void setUp() {
        device = new Device("WATCH-1.0.0.100");
    }

    @Test
    public void appStartsAndMainScreenShows() {
        // A SysBrReceiver instance is among the receivers registered at runtime.
        boolean sysReceiver = shadowOf(device.app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof SysBrReceiver);
        assertTrue(sysReceiver);
        // BOOT_COMPLETED has to find a receiver, since the reboot in Device reaches the app only
        // through that broadcast.
        assertTrue(shadowOf(device.app).hasReceiverForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)));

        // setup() runs create, start and resume. Device.settle is never called here, so the
        // service start the screen asks for stays queued for getNextStartedService below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.txt_update);
        assertEquals("System update", title.getText().toString());
        Button button = activity.findViewById(R.id.btn_download_and_Install);
        assertEquals("Download", button.getText().toString());
        assertTrue(activity.findViewById(R.id.pb_download) instanceof CircularBeadProgressBar);
        // No check has run yet, so the checking view is still visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_version_checking).getVisibility());
        // the screen asked for a check
        Intent check = shadowOf(device.app).getNextStartedService();
        assertEquals("com.huawei.wearable.ota.ACTION_START_CHECK", check.getAction());
    }

    @Test
    public void checkRequestCarriesEncryptedIds() throws Exception {
        XmlManager.VersionFilterEX filter = XmlManager.VersionFilterEX.buildVersionFilterEx();
        JSONObject rules = XmlManager.VersionFilterEX.convertVersionFilterXMLToRulesJSONObject(filter)
                .getJSONObject("rules");
        JSONObject airActive = new JSONObject(rules.getString("extra_info_new"));
        String hex = airActive.getString("udid");
        // the hex helper writes the bytes last to first
        byte[] encrypted = new byte[hex.length() / 2];
        // Hex pair i goes to index length-1-i, so "0a0b" becomes the bytes {0x0b, 0x0a}.
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[encrypted.length - 1 - i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        assertNotNull(filter.udid);
        // The plain udid must not appear anywhere in the hex that is sent.
        assertTrue(!hex.contains(filter.udid));
        byte[] clear = WhiteBoxManager.getInstance(device.app).decrypt(encrypted);
        assertEquals(filter.udid, new String(clear, StandardCharsets.UTF_8));
    }
}
