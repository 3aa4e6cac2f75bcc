/*
 * Tests the install step that follows a finished download. setUp downloads the package, cuts free
 * storage to 50 MiB once state 8 is reached so the install is held at 11/1007, checks the storage
 * message, then restores 2 GiB and waits for the button to become clickable, the starting point of
 * every test. Tests then tap it and expect either a recovery reboot whose command file names the
 * package, or a held state with no reboot pending. Two tests go on to reboot into the new or the
 * old build and check the report and notification that follow.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.service.InstallService;
import com.huawei.wearable.ota.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private static final File PACKAGE = new File("/data/update/update_sd_base.zip");

    private Device device;

    private MainActivity main;

    /** Downloads the new version while the storage runs low, so the install waits at 11/1007. */
    @Before
    public void setUp() {
        device = new Device(Device.START_BUILD);
        main = device.openNewVersion();
        Device.server().setRate(100 * 1024);
        device.tap(main, R.id.btn_download_and_Install);
        // Storage is cut only after state 8, so it is the install, not the download, that finds
        // too little space.
        device.waitFor(() -> DataBase.readCurrentState() == 8, 10000);
        device.storage(50L * 1024 * 1024);
        Device.server().setRate(0);
        device.waitForState(11, 1007);
        device.waitShown(main, R.id.btn_download_and_Install);
        assertEquals("Not enough storage to install the update.", Device.text(main, R.id.tv_err_txt));
        device.storage(2L * 1024 * 1024 * 1024);
        device.waitFor(() -> main.findViewById(R.id.btn_download_and_Install).isClickable(), 5000);
    }

    /**
     * Waits up to 5 s for any notification and returns the title of the first one in the list.
     */
    private String notificationTitle() {
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        device.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000);
        return shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Shared step: the tap must lead to a pending reboot with reason recovery-update and a command
     * file holding the package path followed by a newline.
     */
    private void tapInstallAndReboot() throws Exception {
        device.tap(main, R.id.btn_download_and_Install);
        assertTrue(device.waitFor(device::rebootPending, 10000));
        assertEquals("recovery-update", device.rebootReasons().get(0));
        assertEquals("--update_package=/data/update/update_sd_base.zip\n",
                new String(Files.readAllBytes(new File("/cache/recovery/command").toPath())));
    }

    @Test
    public void installedBuildReportsSuccess() throws Exception {
        tapInstallAndReboot();
        device.reboot();
        assertEquals(Device.NEW_BUILD, Build.DISPLAY);
        // The third report, after the two from the download, carries operateType 3 once the new
        // build runs.
        assertTrue(device.waitFor(() -> Device.server().reports().size() == 3, 10000));
        assertTrue(Device.server().reports().get(2).contains("\"operateType\":\"3\""));
        assertEquals("Update successful", notificationTitle());
        // After success the package file is gone and the state is back to 0.
        assertFalse(PACKAGE.exists());
        assertEquals(0, DataBase.readCurrentState());
    }

    @Test
    public void oldBuildAfterRebootFailsAndRetryChecksAgain() throws Exception {
        tapInstallAndReboot();
        // recovery finds no package: the old build keeps running
        PACKAGE.delete();
        device.reboot();
        device.waitForState(2, 1010);
        assertTrue(device.waitFor(() -> Device.server().reports().size() == 3, 10000));
        assertTrue(Device.server().reports().get(2).contains("\"operateType\":\"4\""));
        assertEquals("Update failed", notificationTitle());

        // A new screen instance reads the failed state and must offer Retry.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.waitShown(screen, R.id.btn_download_and_Install);
        assertEquals("Retry", Device.text(screen, R.id.btn_download_and_Install));
        // A one-byte package is written so the test can see Retry delete it.
        Files.write(PACKAGE.toPath(), new byte[] {1});
        device.tap(screen, R.id.btn_download_and_Install);
        assertTrue(screen.isFinishing());
        assertFalse(PACKAGE.exists());
        // Retry also clears the stored firmware version id and restarts the screen through an
        // intent; building that intent's activity starts a new check that ends at 6/1000.
        assertEquals("", DataBase.readFirmwareVersionID());
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, again).setup();
        device.waitForState(6, 1000);
    }

    @Test
    public void failedRebootCommandLetsTheInstallBeTappedAgain() throws Exception {
        // a folder where the command file goes: recovery can't be told to install
        File held = new File("/cache/recovery/command/held");
        held.mkdirs();
        try {
            device.tap(main, R.id.btn_download_and_Install);
            device.waitForState(11, 1016);
        } finally {
            held.delete();
            held.getParentFile().delete();
        }
        // The failed command write must not leave a reboot pending, and the button becomes
        // tappable again.
        assertFalse(device.rebootPending());
        device.waitFor(() -> main.findViewById(R.id.btn_download_and_Install).isClickable(), 5000);
        tapInstallAndReboot();
    }

    @Test
    public void noInstallDuringACall() {
        device.callState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        device.tap(main, R.id.btn_download_and_Install);
        device.waitForState(11, 1015);
        device.waitFor(() -> false, 300);
        assertFalse(device.rebootPending());
    }

    @Test
    public void noInstallOnLowBattery() {
        device.battery(40, 0);
        device.tap(main, R.id.btn_download_and_Install);
        device.waitForState(11, 1013);
        assertTrue(ShadowToast.getLatestToast().getView().findViewById(R.id.insufficient_battery_image) != null);
        assertFalse(device.rebootPending());
    }

    @Test
    public void temperatureRecheckInstallsOnPower() {
        // Plugged in over USB at the same level, so the re-check may go on to install.
        device.battery(80, BatteryManager.BATTERY_PLUGGED_USB);
        InstallService service = device.service(InstallService.class).get();
        // The service's handler is read from its private field; posting what 11 with obj 1020 runs
        // a re-check at once.
        Handler highTemp = ReflectionHelpers.getField(service, "mHighTempHandler");
        highTemp.sendMessage(highTemp.obtainMessage(11, 1020));
        assertTrue(device.waitFor(device::rebootPending, 10000));
    }
}
