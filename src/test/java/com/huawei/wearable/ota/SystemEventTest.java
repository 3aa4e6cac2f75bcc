/*
 * Tests that system broadcasts resume what the app held back: connectivity for a download waiting
 * on network, charging for a download or install held for battery, the end of a call for a held
 * install, and power connected for a new check. setUp opens a Device at START_BUILD with the new
 * version shown on MainActivity; each test puts the app into a held state, checks that nothing
 * goes ahead, sends the event through Device and waits for a download request, a pending reboot or
 * a check.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.ui.MainActivity;
import com.huawei.wearable.ota.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The system's broadcasts resume what waited for them. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventTest {
    private Device device;

    private MainActivity main;

    @Before
    public void setUp() {
        device = new Device(Device.START_BUILD);
        main = device.openNewVersion();
    }

    private boolean downloadRequested() {
        return Device.server().events().stream().anyMatch(e -> e.startsWith("GET " + Device.NEW_BUILD
                + "/full/update.zip"));
    }

    /** An unbound watch taps Download with no network: the download waits at 7/1004. */
    private void downloadWaitsForNetwork() {
        device.noNetwork();
        device.tap(main, R.id.btn_download_and_Install);
        device.waitForState(7, 1004);
    }

    @Test
    public void wifiResumesAWaitingDownload() {
        downloadWaitsForNetwork();
        device.wifi();
        device.broadcastConnectivity();
        // A pending reboot shows the resumed download went on through install.
        assertTrue(device.waitFor(device::rebootPending, 20000));
    }

    @Test
    public void wifiLeavesAUserPauseAlone() {
        // Throttles the server so the download is still in state 8 when pause is tapped.
        Device.server().setRate(40 * 1024);
        device.tap(main, R.id.btn_download_and_Install);
        device.waitFor(() -> DataBase.readCurrentState() == 8, 10000);
        device.tap(main, R.id.tv_pause_and_resume);
        device.waitForState(7, 1011);
        // Counts the GET requests before the broadcast; the same count 300 ms later means the
        // paused download was not restarted.
        long requests = Device.server().events().stream().filter(e -> e.startsWith("GET")).count();
        device.broadcastConnectivity();
        device.waitFor(() -> false, 300);
        assertEquals(7, DataBase.readCurrentState());
        assertEquals(requests, Device.server().events().stream().filter(e -> e.startsWith("GET")).count());
    }

    @Test
    public void chargingResumesADownloadHeldForBattery() {
        // the auto update alarm finds the battery low
        device.battery(40, BatteryManager.BATTERY_PLUGGED_AC);
        // Registers the auto update alarm a minute ahead so there is one to fire.
        Utility.registeredAlarm(System.currentTimeMillis() + 60000, Utility.getAutoUpdateSender());
        device.fire(device.alarm(Utility.getAutoUpdateSender()));
        // Level 40 while on AC leaves the download held at 7/1013 with no request; raising the
        // level to 60, still on AC, must start it.
        device.waitForState(7, 1013);
        assertFalse(downloadRequested());
        device.battery(60, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(device.waitFor(this::downloadRequested, 10000));
    }

    @Test
    public void chargingResumesAnInstallHeldForBattery() {
        // Throttles the server so the download is still running when the battery drops.
        Device.server().setRate(100 * 1024);
        device.tap(main, R.id.btn_download_and_Install);
        device.waitFor(() -> DataBase.readCurrentState() == 8, 10000);
        // the battery runs low while downloading, so the install that follows waits
        device.battery(40, 0);
        Device.server().setRate(0);
        device.waitForState(11, 1013);
        assertFalse(device.rebootPending());
        device.battery(60, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(device.waitFor(device::rebootPending, 10000));
    }

    @Test
    public void callEndResumesTheInstall() {
        // The call is off-hook before the tap, so the install stops at 11/1015 with no reboot.
        device.callState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        device.tap(main, R.id.btn_download_and_Install);
        device.waitForState(11, 1015);
        assertFalse(device.rebootPending());
        // Going idle must both show the toast below and go on to the install.
        device.callState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("Call ended. Installing the update.", ((android.widget.TextView) ShadowToast.getLatestToast()
                .getView()).getText().toString());
        assertTrue(device.waitFor(device::rebootPending, 10000));
    }

    @Test
    public void powerConnectedChecksInState6() {
        // Checks already logged before the broadcast; the wait needs at least one more, after
        // which the state must return to 6/1000.
        int checks = (int) Device.server().events().stream().filter(e -> e.startsWith("check")).count();
        device.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(device.waitFor(() -> Device.server().events().stream().filter(e -> e.startsWith("check"))
                .count() > checks, 10000));
        device.waitForState(6, 1000);
    }
}
