/*
 * Robolectric tests of the update app's scheduling: the check alarm after a successful or failed
 * check, what a reboot schedules, where the auto update time falls, what the auto update alarm
 * does with different battery and package conditions, the ACTION_OTA_TEST hooks, and night mode.
 * setUp builds a fresh Device at START_BUILD and sets the success and fail check periods, so
 * assertNextCheckIn has known targets to compare the scheduled alarm with. Each test drives the
 * app by firing alarms, starting the service or tapping through Device, then polls DataBase and
 * the server's event log for the outcome.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.service.CheckNewVersionService;
import com.huawei.wearable.ota.ui.MainActivity;
import com.huawei.wearable.ota.util.Constant;
import com.huawei.wearable.ota.util.Utility;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Alarms, boot, the test hooks and night mode. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Milliseconds in an hour (3,600,000); HOUR / 2 is 1,800,000, the fail period used below.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Device device;

    @Before
    public void setUp() {
        device = new Device(Device.START_BUILD);
        // 7,200,000 ms after a successful check and 1,800,000 ms after a failed one;
        // assertNextCheckIn is checked against these two values.
        DataBase.setCheckSuccessPeriod(2 * HOUR);
        DataBase.setCheckFailPeriod(HOUR / 2);
    }

    /**
     * Matches by prefix, so any text logged after the path of the new build's full package still
     * counts as a download request.
     */
    private boolean downloadRequested() {
        return Device.server().events().stream().anyMatch(e -> e.startsWith("GET " + Device.NEW_BUILD
                + "/full/update.zip"));
    }

    /**
     * Passes only if the check alarm is due between one minute short of period and period from
     * now: for 2 hours the window is 7,140,000 to 7,200,000 ms, so a trigger 7,170,000 ms away
     * passes and 7,100,000 ms fails. The minute of slack covers time that passed since the alarm
     * was set.
     */
    private void assertNextCheckIn(long period) {
        ShadowAlarmManager.ScheduledAlarm next = device.alarm(Utility.getCheckNewVersionSender());
        assertNotNull(next);
        long in = next.triggerAtTime - System.currentTimeMillis();
        assertTrue("next check in " + in, in > period - 60000 && in <= period);
    }

    @Test
    public void checkAlarmChecksAndDownloadsOnWifi() {
        DataBase.setWifiAutoDownload(true);
        // Arms the check alarm so device.alarm finds one to fire on the next line.
        CheckNewVersionService.scheduleNextCheck(true);
        device.fire(device.alarm(Utility.getCheckNewVersionSender()));
        // The result is not asserted; this only gives the check time to reach a state of 6 or more
        // before the next alarm is read.
        device.waitFor(() -> DataBase.readCurrentState() >= 6, 10000);
        assertNextCheckIn(2 * HOUR);
        assertTrue(device.waitFor(this::downloadRequested, 10000));
    }

    @Test
    public void failedCheckTakesTheFailPeriod() {
        // With no network the check cannot succeed, so the rescheduled alarm must follow the
        // half-hour fail period, not the two-hour one.
        device.noNetwork();
        CheckNewVersionService.scheduleNextCheck(true);
        device.fire(device.alarm(Utility.getCheckNewVersionSender()));
        device.waitForState(1, 1004);
        assertNextCheckIn(HOUR / 2);
    }

    @Test
    public void bootSchedulesADiscretizedCheckAndTheAutoUpdate() {
        DataBase.setAutoUpdate(true);
        device.reboot();
        ShadowAlarmManager.ScheduledAlarm check = device.alarm(Utility.getCheckNewVersionSender());
        assertNotNull(check);
        long in = check.triggerAtTime - System.currentTimeMillis();
        // The check may be due up to a second in the past or anything under half an hour ahead;
        // the server log must stay empty, so the reboot itself sends no request.
        assertTrue("check in " + in, in >= -1000 && in < HOUR / 2);
        assertNotNull(device.alarm(Utility.getAutoUpdateSender()));
        assertTrue(Device.server().events().isEmpty());
    }

    @Test
    public void autoUpdateTimeFallsInTheFourHoursAfterMidnight() {
        // Kept so the finally block can put the default zone back for the tests that run after
        // this one in the same JVM.
        TimeZone zone = TimeZone.getDefault();
        // a zone where the watch's clock is on the hour
        int minutes = (60 - Calendar.getInstance().get(Calendar.MINUTE)) % 60;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+00:%02d", minutes)));
        try {
            // Each of the 100 calls is checked on its own against the coming midnight.
            for (int i = 0; i < 100; i++) {
                // Read before the trigger time is fetched, then moved to the next day at
                // 00:00:00.000 local time.
                Calendar midnight = Calendar.getInstance();
                long after = Utility.getAutoUpdateTriggerTime();
                midnight.add(Calendar.DAY_OF_MONTH, 1);
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                midnight.set(Calendar.SECOND, 0);
                midnight.set(Calendar.MILLISECOND, 0);
                // after becomes the distance from that midnight, e.g. a trigger at 02:30 gives
                // 9,000,000 ms, inside the bound of 4 * HOUR + 1000 = 14,401,000 ms.
                after -= midnight.getTimeInMillis();
                assertTrue("auto update " + after + " ms after midnight", after >= 0 && after < 4 * HOUR + 1000);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void autoUpdateAlarmDownloadsWhenChargingOnWifi() {
        device.openMain(6, 1000);
        // Registers the auto update alarm an hour ahead so there is one to fire; the test fires it
        // at once rather than waiting.
        Utility.registeredAlarm(System.currentTimeMillis() + HOUR, Utility.getAutoUpdateSender());
        device.fire(device.alarm(Utility.getAutoUpdateSender()));
        assertTrue(device.waitFor(this::downloadRequested, 10000));
        // The alarm is set again after it fires.
        assertNotNull(device.alarm(Utility.getAutoUpdateSender()));
    }

    @Test
    public void autoUpdateAlarmWaitsWithoutCharging() {
        device.openMain(6, 1000);
        // Level 80 with plug value 0, which matches none of BatteryManager's BATTERY_PLUGGED_*
        // values, so the watch is not charging.
        device.battery(80, 0);
        Utility.registeredAlarm(System.currentTimeMillis() + HOUR, Utility.getAutoUpdateSender());
        device.fire(device.alarm(Utility.getAutoUpdateSender()));
        // Waiting for the alarm to be set again marks the end of the handling; by then no download
        // may have been asked for and the state must still be 6.
        assertTrue(device.waitFor(() -> device.alarm(Utility.getAutoUpdateSender()) != null, 10000));
        assertFalse(downloadRequested());
        assertEquals(6, DataBase.readCurrentState());
    }

    @Test
    public void autoUpdateAlarmInstallsAVerifiedPackage() throws Exception {
        device.openMain(6, 1000);
        // the package was verified (10) before the app was stopped
        Files.copy(new File(device.catalog, Device.NEW_BUILD + "/update.zip").toPath(),
                new File("/data/update/update_sd_base.zip").toPath());
        DataBase.setCurrentState(10, 1000);
        device.restartApp();
        Utility.registeredAlarm(System.currentTimeMillis() + HOUR, Utility.getAutoUpdateSender());
        device.fire(device.alarm(Utility.getAutoUpdateSender()));
        // A pending reboot is the sign that the stored package went on to install.
        assertTrue(device.waitFor(device::rebootPending, 10000));
    }

    /**
     * Only a Long value goes in as a long extra; anything else is sent as the boolean true, so
     * testAction("reset", false) would still send true. settle() then lets the service's work
     * finish before the caller reads DataBase.
     */
    private void testAction(String extra, Object value) {
        Intent intent = new Intent(Constant.ACTION_OTA_TEST).setClass(device.app, CheckNewVersionService.class);
        if (value instanceof Long) {
            intent.putExtra(extra, (Long) value);
        } else {
            intent.putExtra(extra, true);
        }
        device.app.startService(intent);
        device.settle();
    }

    @Test
    public void testHooks() throws Exception {
        // After period 5 both check periods read 10,000 ms, and auto install and Wi-Fi auto
        // download are both on.
        testAction("period", 5L);
        assertEquals(10000L, DataBase.getCheckPeriod(true));
        assertEquals(10000L, DataBase.getCheckPeriod(false));
        assertTrue(DataBase.isAutoInstall() && DataBase.isWifiAutoDownload());
        assertTrue(device.waitFor(() -> device.alarm(Utility.getCheckNewVersionSender()) != null, 5000));

        // stoptest brings the success period back to 24 hours.
        testAction("stoptest", true);
        assertEquals(24 * HOUR, DataBase.getCheckPeriod(true));

        // A one-byte package and state 7/1011 give reset something to clear: afterwards the state
        // is 0, Wi-Fi auto download is off and the file is gone.
        Files.write(new File("/data/update/update_sd_base.zip").toPath(), new byte[] {1});
        DataBase.setCurrentState(7, 1011);
        testAction("reset", true);
        assertEquals(0, DataBase.readCurrentState());
        assertFalse(DataBase.isWifiAutoDownload());
        assertFalse(new File("/data/update/update_sd_base.zip").exists());
    }

    @Test
    public void nightModeHoldsTheCheckAndTheDownload() {
        // With isNightPeriodMode set to 1 the check is held at state 3 with nothing sent to the
        // server, until ten seconds of main looper time pass and it reaches 6/1000.
        Settings.System.putInt(device.app.getContentResolver(), "isNightPeriodMode", 1);
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        device.settle();
        assertEquals(3, DataBase.readCurrentState());
        assertTrue(Device.server().events().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        device.waitForState(6, 1000);

        device.waitShown(main, R.id.btn_download_and_Install);
        device.tap(main, R.id.btn_download_and_Install);
        // The tap moves the state to 8 yet starts no service, and after 300 ms (the condition
        // never holds, so waitFor just lets that time pass) no download has been requested.
        assertEquals(8, DataBase.readCurrentState());
        assertNull(shadowOf(device.app).getNextStartedService());
        device.waitFor(() -> false, 300);
        assertFalse(downloadRequested());
    }
}
