/*
 * Builds JSON requests shaped as {"action": ..., "params": {...}} and posts them asynchronously
 * through the shared OkHttpUtils client. setCode sends device id, code, os and model and only logs
 * the reply. getCode sends a code and, when the reply's "error" field reads "0", stores
 * params.version in the default preferences under NEW_VERSION. Replies reach these callbacks on
 * the main thread some time after the method has returned, so the stored version appears later,
 * not when getCode returns.
 */
package com.teldario.turgoscope.upload;

import android.content.Context;

import com.teldario.turgoscope.util.PreferenceUtils;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import org.json.JSONObject;

/**
 * Registers this phone with the server and asks for the newest app version.
 */
public class WebserviceUtils {
    /**
     * Preference key for the version that getCode saves; the tests poll the same "new_version"
     * key.
     */
    public static final String NEW_VERSION = "new_version";
    private static final String URL = "http://api.example/";
    private final Context context;

    public WebserviceUtils(Context context) {
        // The application context is kept, so this object holds no activity, and the response
        // callback writes preferences through it.
        this.context = context.getApplicationContext();
    }

    /** 添加设备 */
    public void setCode(Context context, String deviceId, String code, String os, String model) {
        JSONObject param = new JSONObject();
        // accumulate on a fresh object adds each key once; a failure here is only printed, and the
        // request is still sent with whatever keys were added.
        try {
            param.accumulate("deviceid", deviceId);
            param.accumulate("code", code);
            param.accumulate("os", os);
            param.accumulate("model", model);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reply JSON is only logged; nothing is stored or returned to the caller.
        post("add_device", param, new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                Logger.json(respond);
            }

            @Override
            public void failure(String msg) {
                Logger.e(msg);
            }
        });
    }

    /** 检测新版本，结果保存为NEW_VERSION */
    public void getCode(Context context, String code) {
        JSONObject param = new JSONObject();
        try {
            param.accumulate("code", code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post("get_version", param, new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                // getErrorCode returns "" for unparsable replies or ones without "error", so those
                // are skipped just like non-zero codes.
                if (Tools.getErrorCode(respond).equals("0")) {
                    try {
                        // Expected reply shape: {"error":0,"params":{"version":"1.2"}}; a missing
                        // params or version throws, is only printed, and leaves the old preference
                        // value in place.
                        String version = new JSONObject(respond).getJSONObject("params").getString("version");
                        // apply() updates the in-memory preferences at once and writes to disk
                        // later.
                        PreferenceUtils.setPrefString(WebserviceUtils.this.context, NEW_VERSION, version);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(String msg) {
                Logger.e(msg);
            }
        });
    }

    /**
     * Wraps params under "params" next to the action name, e.g.
     * {"action":"get_version","params":{"code":"..."}}, and posts that JSON text to the fixed URL;
     * the callback later runs on the main thread.
     */
    private void post(String action, JSONObject param, OkHttpUtils.CallBack callBack) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("action", action);
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue(URL, json.toString(), callBack);
    }
}
