package com.huawei.wearable.ota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.service.CheckNewVersionService;
import com.huawei.wearable.ota.service.CloudBizProcessor;
import com.huawei.wearable.ota.service.DownloadService;
import com.huawei.wearable.ota.service.InstallService;
import com.huawei.wearable.ota.ui.MainActivity;
import com.huawei.wearable.ota.util.Utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import otaserver.OtaServer;

/**
 * The watch under Robolectric: does what Robolectric leaves to the system. It sets the device's
 * state (build, network, battery, storage, calls), makes the device paths the code names, runs
 * started services (one instance per class) and answers bindService with their binders, fires
 * alarms and plays the reboot that the power manager was asked for.
 */
public final class Device {
    public static final String NATIVE_DIR = System.getProperty("wearota.native.dir", "target/native");

    public static final String START_BUILD = "WATCH-1.0.0.100";

    public static final String NEW_BUILD = "WATCH-1.0.0.101";

    private static OtaServer server;

    private static final String[] PREFS = {"userSettingsDataInfo", "firmwareDataInfo", "updateStateInfo",
            "newVersionNotice"};

    private static final String[] PREF_FIELDS = {"userSettingsData", "firmwareData", "updateStateData",
            "mNewVersionNotice"};

    public final WearableOtaApplication app;

    /** This test's copy of the example catalog, which the server serves. */
    public final File catalog;

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private int startId;

    private int rebootsPlayed;

    public Device(String build) {
        app = (WearableOtaApplication) RuntimeEnvironment.getApplication();
        quiesce();
        // app statics live across tests in one sandbox: point them at this test's application
        for (int i = 0; i < PREFS.length; i++) {
            ReflectionHelpers.setStaticField(DataBase.class, PREF_FIELDS[i],
                    app.getSharedPreferences(PREFS[i], Context.MODE_PRIVATE));
        }
        ReflectionHelpers.setStaticField(CloudBizProcessor.class, "mInstance", null);
        CloudBizProcessor.getInstance(app);
        Utility.Battery.update(0, 0, 0);
        try {
            makePaths();
            catalog = Files.createTempDirectory("catalog").toFile();
            for (File dir : new File("stubs/catalog").listFiles()) {
                new File(catalog, dir.getName()).mkdirs();
                for (File f : dir.listFiles()) {
                    Files.copy(f.toPath(), new File(new File(catalog, dir.getName()), f.getName()).toPath());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server().setCatalog(catalog);
        server().reports().clear();
        server().events().clear();
        ShadowBuild.setType("user");
        setBuild(build);
        wifi();
        battery(80, BatteryManager.BATTERY_PLUGGED_USB);
        storage(2L * 1024 * 1024 * 1024);
        callState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
    }

    /**
     * Lets the work an earlier test left running end while the app statics still point at that
     * test: the progress reporter stops, downloads finish, and their results reach its handlers.
     */
    private void quiesce() {
        CloudBizProcessor old = ReflectionHelpers.getStaticField(CloudBizProcessor.class, "mInstance");
        if (old != null) {
            ReflectionHelpers.setField(old, "mState", 0);
        }
        server().setRate(0);
        // screens of that test may still bind
        bindServices();
        long end = System.nanoTime() + 30000000000L;
        do {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (appThreadsRunning() && System.nanoTime() < end);
        idle();
        shadowOf(app).clearStartedServices();
    }

    /** A thread runs the app's code (the screens' progress pollers aside). */
    private static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String frames = Arrays.toString(thread.getValue());
            if (thread.getKey() != Thread.currentThread() && frames.contains("com.huawei.")
                    && !frames.contains("com.huawei.wearable.ota.ui.MainActivity")) {
                return true;
            }
        }
        return false;
    }

    /** The stand-in OTA server on port 443 of this machine, started once. */
    public static synchronized OtaServer server() {
        if (server == null) {
            try {
                server = new OtaServer(new File("stubs/catalog"), 443, new File("stubs/tls/server.p12"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** The server goes away; the next server() starts it again. */
    public static synchronized void serverDown() {
        server.stop();
        server = null;
    }

    /** bindService gets the binder of the one instance of each service. */
    private void bindServices() {
        // all binders are in place, and all services created, before the main looper runs a bind
        // that a screen left pending (ServiceController.create() would idle it after each one)
        Map<Class<?>, ServiceController<? extends Service>> built = new HashMap<>();
        for (Class<? extends Service> cls : List.of(CheckNewVersionService.class, DownloadService.class,
                InstallService.class)) {
            ServiceController<? extends Service> controller = services.containsKey(cls) ? services.get(cls)
                    : Robolectric.buildService(cls);
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    controller.get().onBind(intent));
            built.put(cls, controller);
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : built.entrySet()) {
            if (!services.containsKey(entry.getKey())) {
                entry.getValue().get().onCreate();
                services.put(entry.getKey(), entry.getValue());
            }
        }
        idle();
    }

    private static void makePaths() throws IOException {
        for (String dir : new String[] {"/data/update", "/cache/recovery", "/data/hwota"}) {
            File d = new File(dir);
            d.mkdirs();
            for (File f : d.listFiles()) {
                f.delete();
            }
        }
        new File("/system/lib").mkdirs();
        Files.copy(new File(NATIVE_DIR, "libwhiteboxjni.so").toPath(), new File("/system/lib/libwhiteboxjni.so")
                .toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void setBuild(String display) {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
    }

    // network: one active network or none, as the connectivity service reports it

    public void wifi() {
        network(ConnectivityManager.TYPE_WIFI);
    }

    public void mobile() {
        network(ConnectivityManager.TYPE_MOBILE);
    }

    public void noNetwork() {
        network(-1);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = null;
        for (int t : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean up = t == type;
            NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, t, 0, true, up);
            shadowOf(cm).setNetworkInfo(t, info);
            if (up) {
                active = info;
            }
        }
        shadowOf(cm).setActiveNetworkInfo(active);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (type == ConnectivityManager.TYPE_WIFI) {
            wm.setWifiEnabled(true);
        }
    }

    /** The network changed: the system broadcasts it. */
    public void broadcastConnectivity() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** Wi-Fi switched on or off, with that many saved networks; the system broadcasts the state. */
    public void wifiEnabled(boolean enabled, int savedNetworks) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(enabled);
        for (int i = 0; i < savedNetworks; i++) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"home" + i + "\"";
            wm.addNetwork(config);
        }
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        idle();
    }

    /** Battery level in percent and the plug type (0 for none); the system's sticky broadcast. */
    public void battery(int level, int plugged) {
        BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_STATUS, plugged != 0 ? BatteryManager.BATTERY_STATUS_CHARGING
                : BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendStickyBroadcast(intent);
        idle();
    }

    /** Free bytes on /data. */
    public void storage(long freeBytes) {
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        String data = Environment.getDataDirectory().getPath();
        ShadowStatFs.registerStats(data, Math.max(blocks, 1) * 2, blocks, blocks);
    }

    public void callState(int state, String extraState) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, extraState);
        app.sendBroadcast(intent);
        idle();
    }

    /** Opens the main screen and waits for its check to end in the given state. */
    public MainActivity openMain(int state, int err) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForState(state, err);
        return main;
    }

    /** Opens the main screen; its check finds the new version and the screen offers it. */
    public MainActivity openNewVersion() {
        MainActivity main = openMain(6, 1000);
        waitShown(main, R.id.btn_download_and_Install);
        return main;
    }

    public void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the view is on screen. */
    public void waitShown(Activity activity, int id) {
        if (!waitFor(() -> activity.findViewById(id).isShown(), 10000)) {
            throw new AssertionError("not shown: " + activity.getResources().getResourceEntryName(id));
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(Class<T> cls) {
        return (ServiceController<T>) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create());
    }

    /** Hands every started-service intent to its service, and idles the main looper. */
    public void settle() {
        Intent intent;
        do {
            idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    service(cls).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        } while (intent != null);
    }

    /** Settles until the condition holds; false after timeoutMs of real time. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() / 1000000L + timeoutMs;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() / 1000000L > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public void waitForState(int state, int err) {
        if (!waitFor(() -> DataBase.readCurrentState() == state && DataBase.readErrCode() == err, 60000)) {
            throw new AssertionError("state " + DataBase.readCurrentState() + "/" + DataBase.readErrCode()
                    + ", expected " + state + "/" + err);
        }
    }

    public List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The alarm set with this operation, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarm(PendingIntent operation) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            if (operation.equals(alarm.operation)) {
                return alarm;
            }
        }
        return null;
    }

    /** Moves the clock to the alarm's time, then sends its operation as the alarm manager would. */
    public void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        long now = alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP || alarm.type == AlarmManager.ELAPSED_REALTIME
                ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
        if (alarm.triggerAtTime > now) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(alarm.triggerAtTime - now));
        }
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        try {
            alarm.operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** The power manager was asked to reboot and the reboot was not played yet. */
    public boolean rebootPending() {
        return rebootReasons().size() > rebootsPlayed;
    }

    /** The requests the app made to the watch's cloud channel with this action, in order. */
    public static List<JSONObject> cloudRequests(String action) {
        List<JSONObject> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HwWearableManager")) {
            String prefix = "requestDataJson " + action + " ";
            if (item.msg.startsWith(prefix)) {
                try {
                    requests.add(new JSONObject(item.msg.substring(prefix.length())));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return requests;
    }

    /** The update states reported to the cloud: each one's state and error_code. */
    public static List<JSONObject> cloudStates() {
        List<JSONObject> states = new ArrayList<>();
        try {
            for (JSONObject request : cloudRequests("uploadWatchStatus")) {
                states.add(new JSONObject(request.getJSONArray("watchStatusInfos").getJSONObject(0).getString("value")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return states;
    }

    public List<String> rebootReasons() {
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
    }

    /**
     * Plays the reboot the power manager was asked for: recovery installs the package that
     * /cache/recovery/command names, so the device comes up running the package's post-build (or
     * its old build when there is no package), the app's process ends and BOOT_COMPLETED reaches
     * the app's manifest receiver.
     */
    public void reboot() {
        rebootsPlayed = rebootReasons().size();
        String build = Build.DISPLAY;
        try {
            String command = new String(Files.readAllBytes(new File("/cache/recovery/command").toPath())).trim();
            try (ZipFile zip = new ZipFile(command.substring(command.indexOf('=') + 1))) {
                Properties metadata = new Properties();
                metadata.load(zip.getInputStream(zip.getEntry("META-INF/com/android/metadata")));
                build = metadata.getProperty("post-build", build);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("recovery: no update installed (" + e + ")");
        }
        processEnds();
        // notifications do not outlive a reboot
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        setBuild(build);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        processStarts();
    }

    /** The app's process is killed and started again. */
    public void restartApp() {
        processEnds();
        processStarts();
    }

    private void processEnds() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        app.onTerminate();
        ReflectionHelpers.setStaticField(CloudBizProcessor.class, "mInstance", null);
    }

    private void processStarts() {
        app.onCreate();
        bindServices();
        settle();
    }
}
