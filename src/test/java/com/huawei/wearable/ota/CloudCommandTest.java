/*
 * Sends the broadcasts that other watch apps and the cloud deliver: an upgrade command, a settings
 * change, a bind notice and the new-version alarm. It then checks the flags stored in DataBase,
 * the alarms set, the services started, and the requests the app logs for the cloud channel. send
 * settles after each broadcast, so services started by a receiver have run before the assertions.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.util.Utility;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the watch's other apps and the cloud send. */
@RunWith(RobolectricTestRunner.class)
public class CloudCommandTest {
    private Device device;

    @Before
    public void setUp() {
        device = new Device(Device.START_BUILD);
    }

    private void send(Intent intent) {
        device.app.sendBroadcast(intent);
        device.settle();
    }

    /**
     * msgBody is JSON whose msg field is itself a JSON string, hence the double escaping.
     */
    private Intent upgradeCommand(String msgBody) {
        return new Intent("com.huawei.watchsettings.action.UPGRADE_SYSTEM_COMMAND").putExtra("msgBody", msgBody);
    }

    /**
     * settings_data nests the same way: upgradeSetting holds a JSON string whose autoUpdateSwitch
     * is the string "true" or "false".
     */
    private Intent settings(String etag, String autoUpdate) {
        return new Intent("com.huawei.kidwatch.commonsetting.ACTION_SETTINGS_CHANGE").putExtra("settings_etag", etag)
                .putExtra("settings_data", "{\"upgradeSetting\":\"{\\\"autoUpdateSwitch\\\":\\\"" + autoUpdate
                        + "\\\"}\"}");
    }

    /**
     * Same action and request code 0 as the app's notice, so PendingIntent equality lets alarm()
     * find the alarm the app set.
     */
    private PendingIntent newVersionNotice() {
        return PendingIntent.getBroadcast(device.app, 0, new Intent("com.huawei.intent.action.NEW_VERSION"),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Test
    public void upgradeCommandUpdatesOverMobileAndTellsItsManagerAfterTheReboot() throws Exception {
        // Mobile is the only active network, so the update can go ahead only with the command's
        // allowMobile.
        device.mobile();
        send(upgradeCommand("{\"srcHuid\":\"manager-1\",\"traceId\":\"trace-1\","
                + "\"msg\":\"{\\\"allowMobile\\\":\\\"true\\\"}\"}"));
        assertTrue(DataBase.isMobileAutoDownload());
        // Up to 20 seconds of real time for the download and install to request a reboot.
        assertTrue(device.waitFor(device::rebootPending, 20000));
        // the process ends with the reboot: the session comes back from the preferences
        device.reboot();
        // The notice to the manager is sent only after the reboot; 2005 is its type, and its first
        // dstHuid is the command's srcHuid.
        assertTrue(device.waitFor(() -> !Device.cloudRequests("sendNotice").isEmpty(), 10000));
        JSONObject notice = Device.cloudRequests("sendNotice").get(0);
        assertEquals(2005, notice.getInt("type"));
        assertEquals("manager-1", notice.getJSONArray("dstHuids").getString(0));
    }

    @Test
    public void upgradeCommandWithoutManagerDoesNothing() {
        // Without srcHuid the command is ignored: no service starts, mobile download stays off and
        // the state stays 0.
        send(upgradeCommand("{\"traceId\":\"trace-1\",\"msg\":\"{\\\"allowMobile\\\":\\\"true\\\"}\"}"));
        assertNull(shadowOf(device.app).getNextStartedService());
        assertFalse(DataBase.isMobileAutoDownload());
        assertEquals(0, DataBase.readCurrentState());
    }

    @Test
    public void settingsSwitchAutoUpdate() {
        send(settings("upgradeSetting", "true"));
        assertTrue(DataBase.isAutoUpdate());
        assertNotNull(device.alarm(Utility.getAutoUpdateSender()));

        // An etag other than upgradeSetting is ignored even when its data says false.
        send(settings("otherSetting", "false"));
        assertTrue(DataBase.isAutoUpdate());

        send(settings("upgradeSetting", "false"));
        assertFalse(DataBase.isAutoUpdate());
        // Turning auto update off also removes its alarm.
        assertNull(device.alarm(Utility.getAutoUpdateSender()));
    }

    @Test
    public void bindDoneChecksOnceAndSetsTheNoticeAlarm() {
        send(new Intent("com.huawei.intent.action.BIND_DONE"));
        assertTrue(DataBase.isWatchBinded());
        ShadowAlarmManager.ScheduledAlarm notice = device.alarm(newVersionNotice());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, notice.type);
        // Time left until the notice alarm, measured on the elapsed-realtime clock; it must be
        // more than 3 hours and at most 4.
        long in = notice.triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue("notice in " + in, in > 3 * 60 * 60 * 1000L && in <= 4 * 60 * 60 * 1000L);
        // The bind also starts a check, which ends with the new version found.
        device.waitForState(6, 1000);

        // Server events are counted before the second bind; the 300 ms wait only settles, so a
        // late check would still be counted.
        int checks = Device.server().events().size();
        send(new Intent("com.huawei.intent.action.BIND_DONE"));
        assertNull(shadowOf(device.app).getNextStartedService());
        device.waitFor(() -> false, 300);
        assertEquals(checks, Device.server().events().size());
    }

    @Test
    public void newVersionNoticeGoesToTheCloudWhenItsAlarmFires() throws Exception {
        send(new Intent("com.huawei.intent.action.BIND_DONE"));
        device.waitForState(6, 1000);
        // the notice of the new version waits for the alarm
        assertTrue(device.waitFor(() -> !DataBase.getNewVersionNotice().isEmpty(), 5000));
        // Nothing is sent to the cloud before the alarm fires.
        assertTrue(Device.cloudRequests("sendNotice").isEmpty());

        // fire advances the main looper to the trigger time, cancels the alarm and sends it, so
        // exactly one notice of type 2015 follows.
        device.fire(device.alarm(newVersionNotice()));
        List<JSONObject> notices = Device.cloudRequests("sendNotice");
        assertEquals(1, notices.size());
        assertEquals(2015, notices.get(0).getInt("type"));
    }
}
