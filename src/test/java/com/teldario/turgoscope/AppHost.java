package com.teldario.turgoscope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.service.BluetoothService;
import com.teldario.turgoscope.standin.BackendStandIn;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The host's part that a phone would do: permissions, BLE, binding the service, starting the
 * activities that the app asks for, and the backend stand-in the app is pointed at.
 */
public final class AppHost {
    public static BackendStandIn backend;
    public static String baseUrl;

    private AppHost() {
    }

    /** A fresh process: the app's statics as at start, the backend stand-in, a phone with BLE. */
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
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothService.class), service.onBind(null));
    }

    public static void shutdown() {
        com.teldario.turgoscope.util.network.OkHttpUtils.getInstance().cancle();
        backend.stop();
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

    /** Lets time pass on the main thread, e.g. a delay the app posts. */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(type, next);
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
