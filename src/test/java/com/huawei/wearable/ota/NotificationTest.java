/*
 * Checks the title and text of the app's notifications as an update moves through its states.
 * assertShows polls the notification manager for one id until both title and text match; id 1 is
 * used for the download and install states and id 2 for the result after a reboot. The last test
 * runs two full updates, building a second package zip whose metadata names its build, and counts
 * broadcasts per action to see which are sent again.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.huawei.wearable.ota.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notifications of each state. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private Device device;

    private MainActivity main;

    @Before
    public void setUp() {
        device = new Device(Device.START_BUILD);
        main = device.openNewVersion();
    }

    /** The notification with this id shows this title and text. */
    private boolean shows(int id, String title, String text) {
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // Null when nothing is posted under that id, which only makes the poll try again.
        return n != null && title.equals(n.extras.getString(Notification.EXTRA_TITLE))
                && text.equals(n.extras.getString(Notification.EXTRA_TEXT));
    }

    private void assertShows(int id, String title, String text) {
        // Title and text form the failure message, so a timeout tells which notice was missing.
        assertTrue(title + " - " + text, device.waitFor(() -> shows(id, title, text), 10000));
    }

    @Test
    public void downloadStates() {
        // Opening the new-version screen already posts this notice.
        assertShows(1, "New version available", "New version found: " + Device.NEW_BUILD);
        Device.server().setRate(40 * 1024);
        device.tap(main, R.id.btn_download_and_Install);
        assertShows(1, "Downloading the update", "Tap to view");
        device.tap(main, R.id.tv_pause_and_resume);
        assertShows(1, "Download paused", "Tap to view");
        Device.server().setRate(0);
        // The resume control must be clickable before it is tapped again.
        device.waitFor(() -> main.findViewById(R.id.tv_pause_and_resume).isClickable(), 5000);
        device.tap(main, R.id.tv_pause_and_resume);
        assertTrue(device.waitFor(device::rebootPending, 10000));
        assertShows(1, "Download complete", "Tap to view");
    }

    @Test
    public void installPaused() {
        device.callState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        device.tap(main, R.id.btn_download_and_Install);
        device.waitForState(11, 1015);
        assertShows(1, "Installation paused", "Tap to view");
    }

    @Test
    public void packageGoneFromTheServer() {
        // With the catalog package deleted the download fails, ending at 2/1009.
        new File(device.catalog, Device.NEW_BUILD + "/update.zip").delete();
        device.tap(main, R.id.btn_download_and_Install);
        device.waitForState(2, 1009);
        assertShows(1, "Update failed", "Please try again later.");
    }

    private long broadcasts(String action) {
        // Counts every broadcast with this action sent during the whole test.
        return shadowOf(device.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /**
     * Shared step: download, install, reboot and wait for the success notice under id 2.
     */
    private void update() {
        device.tap(main, R.id.btn_download_and_Install);
        assertTrue(device.waitFor(device::rebootPending, 10000));
        device.reboot();
        assertShows(2, "Update successful", "The new system version is installed.");
    }

    @Test
    public void successTellsTheOtherAppsAndTheAlarmClockOnlyOnce() throws Exception {
        update();
        String[] actions = {"com.huawei.intent.action.ACTION_VIDEOCHAT_WHITE_LIST_CHANGE",
                "com.huawei.kidwatch.alarmclock.ACTION_REINSTALL",
                "com.huawei.intent.action.ACTION_COMMONSETTINGS_APP_MARKET_BLACK_LIST_UPDATE",
                "com.huawei.intent.action.ACTION_UPDATE_ACCOUNT_VISIABLE"};
        for (String action : actions) {
            assertEquals(action, 1, broadcasts(action));
        }

        // a second update, to WATCH-1.0.0.102
        File next = new File(device.catalog, "WATCH-1.0.0.102");
        next.mkdirs();
        // The package needs a metadata entry whose post-build line names the next build, plus some
        // payload; the seeded Random keeps that payload the same on every run.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(next, "update.zip")))) {
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            zip.write("post-build=WATCH-1.0.0.102\n".getBytes());
            zip.putNextEntry(new ZipEntry("payload.bin"));
            byte[] payload = new byte[4096];
            new Random(102).nextBytes(payload);
            zip.write(payload);
        }
        // The second version reuses the first one's changelog.
        Files.copy(new File(device.catalog, Device.NEW_BUILD + "/changelog.xml").toPath(),
                new File(next, "changelog.xml").toPath());
        // Reopening the screen finds the second version in the catalog.
        main = device.openNewVersion();
        update();
        // After two updates three actions were sent twice, while the alarm clock reinstall was
        // sent only once.
        assertEquals(2, broadcasts(actions[0]));
        assertEquals(1, broadcasts(actions[1]));
        assertEquals(2, broadcasts(actions[2]));
        assertEquals(2, broadcasts(actions[3]));
    }
}
