package com.teldario.turgoscope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.service.BluetoothService;
import com.teldario.turgoscope.standin.BackendStandIn;
import com.teldario.turgoscope.standin.MeterStandIn;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.util.UtilSharedPreference;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part that a phone would do: permissions, BLE, binding the service, starting the
 * activities that the app asks for, and the backend stand-in the app is pointed at.
 */
public final class AppHost {
    public static BackendStandIn backend;
    public static String baseUrl;
    private static final List<ActivityController<?>> launched = new ArrayList<>();
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE};

    private AppHost() {
    }

    /** A fresh process: the app's statics as at start, the backend stand-in, a phone with BLE and storage. */
    public static void boot(String serverVersion) throws Exception {
        MyApplication.acCountId = "";
        MyApplication.phoneNumber = "";
        MyApplication.password = "";
        MyApplication.bleService = null;
        MyApplication.myDevice = null;
        MyApplication.device_address = null;
        MyApplication.isConnect = false;
        MyApplication.isRefreshMemberData = false;
        MyApplication.mPosition = -1;
        MyApplication.pa = null;
        MyApplication.params = new ArrayList<>();
        MyApplication.listDatas = new ArrayList<>();
        MyApplication.listlocal = new ArrayList<>();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        MyApplication.JPushID = cn.jpush.android.api.JPushInterface.getRegistrationID(app());
        backend = new BackendStandIn(serverVersion);
        baseUrl = backend.start();
        System.setProperty("turgoscope.server", baseUrl);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothService.class), service.get().onBind(null));
        service.create();
    }

    /** A new phone: the user has granted no runtime permission yet. */
    public static void newPhone() {
        shadowOf(app()).denyPermissions(PERMISSIONS);
    }

    /** The user taps Allow or Deny at the permission prompt the activity opened; the result is handed back as Android's permission screen does; returns the permissions asked. */
    public static String[] answerPermissions(Activity from, boolean allow) throws Exception {
        Activity prompt = follow(from);
        Intent asked = shadowOf(prompt).getNextStartedActivityForResult().intent;
        shadowOf(prompt).getNextStartedActivity(); // the permission screen, answered here, is no screen to follow
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        if (allow) {
            shadowOf(app()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(prompt).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    /** Closes what the test opened, so no screen of it keeps running into the next test. */
    public static void shutdown() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            try {
                launched.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused, stopped or destroyed by the app itself
            }
        }
        launched.clear();
        // HomeActivity's Bluetooth watcher wakes every 2 s; let those of closed screens end.
        long end = System.currentTimeMillis() + 3000;
        while (homeWatcherRunning() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        com.teldario.turgoscope.util.network.OkHttpUtils.getInstance().cancle();
        backend.stop();
    }

    private static boolean homeWatcherRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("com.teldario.turgoscope.activity.HomeActivity$")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread until the condition holds (the backend answers on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The meter advertises, as a real one keeps doing, until the app has linked to it. */
    public static void link(MeterStandIn meter) throws Exception {
        waitFor(() -> {
            meter.advertise();
            return MyApplication.isConnect;
        });
    }

    /** Lets time pass on the main thread, e.g. a delay the app posts. */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        launched.add(controller);
        return controller.setup().get();
    }

    /** Starts the activity that the given one asked for, and ends the given one if it finished, as the system would. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = launch(type, next);
        for (ActivityController<?> controller : launched) {
            if (controller.get() == from && from.isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
        return started;
    }

    /** An account on the backend stand-in, made as another phone would; returns its id. */
    public static int account(String mobile, String password) throws Exception {
        String md5 = Tools.getMd5Value(password);
        call("register", new JSONObject().put("mobile", mobile).put("password", md5));
        return call("login", new JSONObject().put("mobile", mobile).put("password", md5))
                .getJSONObject("params").getInt("accountid");
    }

    /** An account whose credentials this phone has saved, as after a login. */
    public static int signedIn(String mobile, String password) throws Exception {
        int id = account(mobile, password);
        UtilSharedPreference.saveString(app(), "phoneNumber", mobile);
        UtilSharedPreference.saveString(app(), "password", Tools.getMd5Value(password));
        UtilSharedPreference.saveString(app(), "accountid", String.valueOf(id));
        return id;
    }

    public static int member(int accountid, String name) throws Exception {
        return call("add_member", new JSONObject().put("accountid", accountid).put("name", name).put("gender", 1)
                .put("birthday", 0).put("height", 170).put("weight", 60).put("avatar", ""))
                .getJSONArray("params").getJSONObject(0).getInt("memberid");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static Intent started(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).peekNextStartedActivity();
    }

    /** One call to the backend stand-in, as another phone would make it. */
    public static JSONObject call(String action, JSONObject params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("action", action).put("params", params).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
