/*
 * Tests the Wi-Fi screen a bound watch opens when Download is tapped on mobile data.
 * tapDownloadWithoutWifi builds a Device, marks it bound, opens the new version, switches to
 * mobile with Wi-Fi on or off and a number of saved networks, taps Download, and builds
 * WifiConnUiActivity from the intent MainActivity started for a result. result waits for that
 * screen to finish and returns its result intent, whose isDownload extra the tests check and, in
 * one case, hand back to MainActivity.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.ui.MainActivity;
import com.huawei.wearable.ota.ui.WifiConnUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WifiScreenTest {
    private Device device;

    private MainActivity main;

    /** A bound watch found a new version, then lost Wi-Fi and taps Download. */
    private WifiConnUiActivity tapDownloadWithoutWifi(boolean wifiOn, int savedNetworks) {
        device = new Device(Device.START_BUILD);
        DataBase.setBindDone();
        main = device.openNewVersion();
        device.mobile();
        device.wifiEnabled(wifiOn, savedNetworks);
        device.tap(main, R.id.btn_download_and_Install);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity must have started WifiConnUiActivity for a result rather than downloading
        // over mobile data.
        assertEquals(WifiConnUiActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(WifiConnUiActivity.class, started.intent).setup().get();
    }

    private Intent result(WifiConnUiActivity screen) {
        assertTrue(device.waitFor(screen::isFinishing, 5000));
        // The result code is 0 in every test, so the outcome is read from the isDownload extra.
        assertEquals(0, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void wifiConnectsAndTheDownloadStarts() {
        WifiConnUiActivity screen = tapDownloadWithoutWifi(true, 1);
        device.wifi();
        device.broadcastConnectivity();
        Intent data = result(screen);
        assertTrue(data.getBooleanExtra("isDownload", false));

        // Hands the Wi-Fi screen's result back to MainActivity as if that screen had returned,
        // after which the download must be requested and reach install.
        shadowOf(main).receiveResult(new Intent(main, WifiConnUiActivity.class), 0, data);
        device.settle();
        assertTrue(device.waitFor(() -> Device.server().events().stream()
                .anyMatch(e -> e.startsWith("GET " + Device.NEW_BUILD + "/full/update.zip")), 10000));
        assertTrue(device.waitFor(device::rebootPending, 20000));
    }

    @Test
    public void noSavedNetwork() {
        WifiConnUiActivity screen = tapDownloadWithoutWifi(false, 0);
        assertEquals("Turn on Wi-Fi to download the update?", Device.text(screen, R.id.tv_sd_open_wifi));
        device.tap(screen, R.id.btn_wifi_ok);
        // the system switches Wi-Fi on
        device.wifiEnabled(true, 0);
        // Once Wi-Fi is on with no saved network, the state must reach 7/1018 before the message
        // is shown.
        device.waitForState(7, 1018);
        device.waitShown(screen, R.id.msg);
        assertEquals("No Wi-Fi network is saved on the watch. Add a Wi-Fi network or allow updates over mobile data.",
                Device.text(screen, R.id.msg));
    }

    @Test
    public void timeOutThenCancel() {
        WifiConnUiActivity screen = tapDownloadWithoutWifi(true, 1);
        // Wi-Fi is on with one saved network but never connects, so the screen waits until the
        // state reaches 7/1005 and shows the message.
        device.waitForState(7, 1005);
        device.waitShown(screen, R.id.msg);
        assertEquals("Wi-Fi unavailable. Connect the watch to Wi-Fi or allow updates over mobile data.",
                Device.text(screen, R.id.msg));
        device.tap(screen, R.id.btn_cancel);
        // The default of true means a missing extra also fails this assert; cancel must send
        // false.
        assertFalse(result(screen).getBooleanExtra("isDownload", true));
    }
}
