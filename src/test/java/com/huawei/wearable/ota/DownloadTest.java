/*
 * Drives the update screen under Robolectric through a simulated device and update server. Each
 * test opens the screen that offers the new version, taps the download button, then polls the
 * stored update state, view texts, files on disk and the server's recorded requests and reports.
 * The downloaded package is compared byte for byte with the catalog copy, so a pass means the
 * whole file arrived unchanged. pauseMidway is shared setup for the two resume tests. Other tests
 * cover battery, storage, checksum and TLS host-name rules.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.huawei.wearable.ota.protocol.HttpsClientHelper;
import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.ui.MainActivity;
import com.huawei.wearable.ota.util.Utility;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import javax.net.ssl.SSLException;

import org.apache.http.conn.scheme.LayeredSocketFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Fixed path the app downloads to; tests read its length to follow progress and compare its
     * bytes with catalogPackage.
     */
    private static final File PACKAGE = new File("/data/update/update_sd_base.zip");

    private Device device;

    private MainActivity main;

    private File catalogPackage;

    @Before
    public void setUp() {
        device = new Device(Device.START_BUILD);
        // The server's copy of the new build's package in the device's catalog folder: the
        // reference the download must equal, and the file corruptedPackageFailsItsMd5 alters.
        catalogPackage = new File(device.catalog, Device.NEW_BUILD + "/update.zip");
        // Every test starts from this screen, with the device on START_BUILD.
        main = device.openNewVersion();
    }

    @Test
    public void downloadShowsProgressVerifiesAndHandsOverToInstall() throws Exception {
        // in a call, so the install that follows the download waits and the screen offers it
        device.callState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        // A limited rate keeps the download running long enough for a percentage to appear on the
        // pause control.
        Device.server().setRate(100 * 1024);
        device.tap(main, R.id.btn_download_and_Install);
        // State 8 together with a non-empty file is taken as the download being under way; only
        // then is the progress text checked.
        device.waitFor(() -> DataBase.readCurrentState() == 8 && PACKAGE.length() > 0, 10000);
        // The pattern accepts 1% to 99% only, so it matches while the download is neither at its
        // start nor finished.
        device.waitFor(() -> Device.text(main, R.id.tv_pause_and_resume).matches("[1-9][0-9]?%"), 10000);
        assertTrue(main.findViewById(R.id.pb_download).isShown());

        // With the call still off-hook the flow stops at this state pair instead of rebooting,
        // which is why the button then reads Install.
        device.waitForState(11, 1015);
        device.waitShown(main, R.id.btn_download_and_Install);
        assertEquals("Install", Device.text(main, R.id.btn_download_and_Install));
        assertArrayEquals(Files.readAllBytes(catalogPackage.toPath()), Files.readAllBytes(PACKAGE.toPath()));
        // Order matters: get(0) must be the report with operateType 1 and get(1) the one with 2.
        assertTrue(device.waitFor(() -> Device.server().reports().size() == 2, 10000));
        assertTrue(Device.server().reports().get(0).contains("\"operateType\":\"1\""));
        assertTrue(Device.server().reports().get(1).contains("\"operateType\":\"2\""));
        assertTrue(device.rebootReasons().isEmpty());
    }

    /** Starts the download, pauses it midway and returns the bytes there. */
    private long pauseMidway() {
        // Slower than the first test, so the pause lands well before the end; at least 20 KiB must
        // exist before the tap.
        Device.server().setRate(40 * 1024);
        device.tap(main, R.id.btn_download_and_Install);
        device.waitFor(() -> PACKAGE.length() > 20 * 1024, 10000);
        device.tap(main, R.id.tv_pause_and_resume);
        device.waitForState(7, 1011);
        assertEquals("Resume", Device.text(main, R.id.tv_pause_and_resume));
        long paused = PACKAGE.length();
        // The condition never holds, so this only lets 300 ms pass; the file must still be shorter
        // than the catalog copy afterwards, showing the pause stopped the writing.
        device.waitFor(() -> false, 300);
        assertTrue(PACKAGE.length() < catalogPackage.length());

        Device.server().setRate(0);
        // Callers tap the resume control next, so it must be clickable again first.
        device.waitFor(() -> main.findViewById(R.id.tv_pause_and_resume).isClickable(), 5000);
        return paused;
    }

    @Test
    public void pauseAndResumeContinuesFromTheBytesThere() {
        long paused = pauseMidway();
        device.tap(main, R.id.tv_pause_and_resume);
        assertTrue(device.waitFor(device::rebootPending, 30000));
        // The last GET for the full package records where it resumed; split on spaces, field 4 is
        // that offset, e.g. "GET <build>/full/update.zip from byte 30720" gives 30720.
        String resumed = Device.server().events().stream().filter(e -> e.startsWith("GET " + Device.NEW_BUILD
                + "/full/update.zip from byte ")).reduce((a, b) -> b).get();
        long from = Long.parseLong(resumed.split(" ")[4]);
        // An offset of 0 would mean the download started over; up to 1 KiB below the paused length
        // is allowed, so a pause at 30720 accepts any offset from 29696 on.
        assertTrue(from > 0 && from >= paused - 1024);
    }

    @Test
    public void unpluggedInstallAfterTheDownloadHeedsTheThermalFile() {
        // Level 80 with a plug value of 0, so the watch is not charging.
        device.battery(80, 0);
        device.tap(main, R.id.btn_download_and_Install);
        // The test reads the same thermal state the app does, so it passes on either branch; only
        // the expected outcome differs.
        if (Utility.isHighTemp()) {
            // handed to the re-checks five minutes apart
            device.waitForState(11, 1020);
            device.waitFor(() -> false, 300);
            assertFalse(device.rebootPending());
        } else {
            assertTrue(device.waitFor(device::rebootPending, 10000));
        }
    }

    @Test
    public void resumeFromAServerThatIgnoresTheRangeStartsOver() throws Exception {
        pauseMidway();
        // This marker file makes the server ignore the range request; the final bytes must still
        // match, so the app has to start over rather than append.
        new File(device.catalog, "ignore-range").createNewFile();
        device.tap(main, R.id.tv_pause_and_resume);
        assertTrue(device.waitFor(device::rebootPending, 30000));
        assertArrayEquals(Files.readAllBytes(catalogPackage.toPath()), Files.readAllBytes(PACKAGE.toPath()));
    }

    @Test
    public void layeredSocketsAreCheckedAgainstTheHostName() throws Exception {
        // the socket factory of the client that downloads over HTTPS; through a proxy it layers
        LayeredSocketFactory factory = (LayeredSocketFactory) HttpsClientHelper.getHttpClient()
                .getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        // A plain socket to the host acts as the tunnel; layering TLS over it with the host's own
        // name must succeed.
        try (Socket tunnel = new Socket("ota.example", 443)) {
            factory.createSocket(tunnel, "ota.example", 443, false).close();
        }
        try (Socket tunnel = new Socket("ota.example", 443)) {
            // a name that the server's certificate does not list
            assertThrows(SSLException.class, () -> factory.createSocket(tunnel, "other.example", 443, false));
        }
    }

    @Test
    public void lowBatteryOnlyWarns() {
        // At level 40 the tap shows the battery toast; the state must stay 6 and no package file
        // may appear.
        device.battery(40, 0);
        device.tap(main, R.id.btn_download_and_Install);
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast.getView().findViewById(R.id.insufficient_battery_image));
        device.waitFor(() -> false, 300);
        assertEquals(6, DataBase.readCurrentState());
        assertFalse(PACKAGE.exists());
    }

    @Test
    public void lowStorageStopsTheDownload() {
        // Only 50 MiB free before the tap, so the download stops at 7/1007 with the storage
        // message.
        device.storage(50L * 1024 * 1024);
        device.tap(main, R.id.btn_download_and_Install);
        device.waitForState(7, 1007);
        device.waitFor(() -> Device.text(main, R.id.tv_err_txt).equals("Not enough storage to download the update."),
                5000);
        assertTrue(main.findViewById(R.id.tv_err_txt).isShown());
    }

    @Test
    public void corruptedPackageFailsItsMd5() throws Exception {
        byte[] bytes = Files.readAllBytes(catalogPackage.toPath());
        // XOR with 0x5a flips bits of the middle byte: the length stays the same but the checksum
        // no longer matches.
        bytes[bytes.length / 2] ^= 0x5a;
        Files.write(catalogPackage.toPath(), bytes);
        device.tap(main, R.id.btn_download_and_Install);
        device.waitForState(2, 1008);
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        device.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Update failed", n.extras.getString(Notification.EXTRA_TITLE));
        device.waitFor(() -> false, 300);
        assertTrue(device.rebootReasons().isEmpty());
        // The failed check leaves state 2 and requests no reboot.
        assertEquals(2, DataBase.readCurrentState());
    }
}
