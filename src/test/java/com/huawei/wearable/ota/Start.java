/*
 * Runs the app against Device's server and prints what the main screen shows after it opens and
 * after each step named in the steps system property. run opens MainActivity, waits in settled
 * until the state stops moving, then for each step calls step, settles and prints. When a step
 * leaves a reboot pending, it tears the screen down, reboots the Device, prints the first cloud
 * state reported after the reboot and any notifications, and opens a new screen. The screen field
 * is replaced whenever the activity has finished itself, so taps and prints reach the live
 * activity.
 */
package com.huawei.wearable.ota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.ui.MainActivity;
import com.huawei.wearable.ota.util.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (see README): the app on the watch against the stand-in OTA server with the
 * example catalog. It opens the main screen, lets the check run and prints the screen after each
 * step of -Dsteps (comma-separated): download, install, retry, pause (the progress label), wifi,
 * mobile, nonetwork, battery:N, call, callend. A reboot the app asks for is played, and the outcome
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The order in which print lists the views; print casts each to TextView, so every id here
     * must be a TextView or a subclass such as a button.
     */
    private static final int[] PANELS = {R.id.txt_update, R.id.tv_check_txt, R.id.tv_version_id, R.id.tv_size_value,
            R.id.tv_changelog, R.id.tv_err_txt, R.id.btn_download_and_Install, R.id.tv_pause_and_resume};

    private Device device;

    /**
     * Replaced after a reboot or when the activity finishes itself, so code reads it through
     * screen.get() each time rather than keeping the activity.
     */
    private ActivityController<MainActivity> screen;

    @Test
    public void run() {
        device = new Device(Device.START_BUILD);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        settled();
        print("main screen opened, check done");
        // An empty property splits into one empty string, which is skipped; a blank entry such as
        // " " is not empty, becomes "" after trim and ends up as an unknown step.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            step(step.trim());
            settled();
            print(step);
            if (device.rebootPending()) {
                // The old activity goes through pause, stop and destroy before the reboot, and a
                // new one is built only after it.
                screen.pause().stop().destroy();
                // The cloud state count before the reboot is the index of the first state reported
                // after it; if nothing was reported, get(before) is past the end of the list.
                int before = Device.cloudStates().size();
                device.reboot();
                settled();
                // the outcome is the first state the app reports after the reboot
                JSONObject last = Device.cloudStates().get(before);
                // optString gives an empty string for a missing field, which makes parseInt throw.
                int state = Integer.parseInt(last.optString("state"));
                int err = Integer.parseInt(last.optString("error_code"));
                System.out.println("== reboot played: running " + android.os.Build.DISPLAY + ", reported state "
                        + state + "/" + err + " (" + Constant.UpdateState.toString(state) + "/"
                        + Constant.ERR.toString(err) + ")");
                NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Lists each notification posted so far by title and text.
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    System.out.println("   notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - "
                            + n.extras.getString(Notification.EXTRA_TEXT));
                }
                screen = Robolectric.buildActivity(MainActivity.class).setup();
                settled();
                print("main screen opened after the reboot");
            }
        }
    }

    private void step(String step) {
        // Only the part before the first colon picks the case; "battery" without ":N" makes the
        // split index past the end and throws.
        switch (step.split(":")[0]) {
            case "download":
            case "install":
            case "retry":
                // Download, install and retry all tap the same button; the screen's state decides
                // what it does.
                tap(R.id.btn_download_and_Install);
                break;
            case "pause":
                tap(R.id.tv_pause_and_resume);
                break;
            case "wifi":
                // Each network change is followed by a connectivity broadcast so the app hears of
                // it.
                device.wifi();
                device.broadcastConnectivity();
                break;
            case "mobile":
                device.mobile();
                device.broadcastConnectivity();
                break;
            case "nonetwork":
                device.noNetwork();
                device.broadcastConnectivity();
                break;
            case "battery":
                // The level comes from the step and the plug value is always 0, so battery steps
                // never simulate charging.
                device.battery(Integer.parseInt(step.split(":")[1]), 0);
                break;
            case "call":
                device.callState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
                break;
            case "callend":
                device.callState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
                break;
            default:
                // An unknown step still gets settled and printed by run.
                System.out.println("unknown step " + step);
        }
    }

    private void tap(int id) {
        // If the activity finished itself, a new one is built and settled first so the click
        // reaches a live screen.
        if (screen.get().isFinishing()) {
            // the screen replaced itself (retry)
            screen = Robolectric.buildActivity(MainActivity.class).setup();
            settled();
        }
        screen.get().findViewById(id).performClick();
        device.settle();
    }

    /** Waits until the state stops moving: no check, download or install step under way. */
    private void settled() {
        // Waits up to 120 s while the state is 3, 4, 5, 8 or 9, or 12 with no reboot pending;
        // state 12 with a reboot pending counts as settled.
        device.waitFor(() -> {
            int state = DataBase.readCurrentState();
            return state != 3 && state != 4 && state != 5 && state != 8 && state != 9
                    && !(state == 12 && !device.rebootPending());
        }, 120000);
        // A further 500 ms, since the condition never holds, so late screen updates land before
        // print reads the views.
        device.waitFor(() -> false, 500);
        // A finished screen is replaced, then the wait runs up to 60 s for the state to leave 3
        // and another 500 ms.
        if (screen.get().isFinishing()) {
            screen = Robolectric.buildActivity(MainActivity.class).setup();
            device.waitFor(() -> DataBase.readCurrentState() != 3, 60000);
            device.waitFor(() -> false, 500);
        }
    }

    /**
     * Prints state and error as numbers and names, then each listed view that is shown and has
     * text: the button in brackets, other text with each following line indented, e.g. "a\nb"
     * prints as "   a" and "   b".
     */
    private void print(String step) {
        int state = DataBase.readCurrentState();
        int err = DataBase.readErrCode();
        System.out.println("== " + step + ": state " + state + "/" + err + " (" + Constant.UpdateState.toString(state)
                + "/" + Constant.ERR.toString(err) + ")");
        for (int id : PANELS) {
            View view = screen.get().findViewById(id);
            String text = ((TextView) view).getText().toString();
            if (view.isShown() && !text.isEmpty()) {
                boolean button = id == R.id.btn_download_and_Install;
                System.out.println("   " + (button ? "[" + text + "]" : text.replace("\n", "\n   ")));
            }
        }
    }
}
