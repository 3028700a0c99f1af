/*
 * Builds the JSON bodies for login and push-device requests and posts them asynchronously through
 * OkHttpUtils, reporting results to a LoginActivityView. Each body has the form {"action": name,
 * "params": {...}}. The view is held through a WeakReference and each view callback first checks
 * getView() for null, so replies after the view is collected are ignored. Push binding reads
 * MyApplication.acCountId and JPushID, so these must be set before it runs. A successful binding
 * then calls shieldingJPUSH, whose result is only logged.
 */
package com.teldario.turgoscope.activity;

import android.content.Context;

import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class LoginActivityPresenter {

    interface LoginActivityView{

        void showLoginOk(String respond);

        void showLoginError(String msg);

        void showRegisterJPUSHSuccessful(String respond);

        void showRegisterJPUSHError();
    }

    /**
     * Weak, so a request in flight does not keep the activity alive.
     */
    private final WeakReference<LoginActivityView> weakReference;
    LoginActivityPresenter(LoginActivityView loginActivityView) {

        weakReference = new WeakReference<>(loginActivityView);
    }

    public LoginActivityView getView() {
        return weakReference.get();
    }

    /**
     * psw is sent exactly as given, and LoginActivity passes the MD5 value. If building the JSON
     * throws, only a trace is printed and the request still goes out with the fields added so far.
     */
    public void Login(String urlStr, String phoneNumber, final String psw) {
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("mobile", phoneNumber);
            param.accumulate("password", psw);
            json.accumulate("action", "login");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue(urlStr, json.toString(), new OkHttpUtils.CallBack() {

            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    getView().showLoginOk(respond);
                }
            }

            @Override
            public void failure(String msg) {
                if (getView() != null) {
                    getView().showLoginError(msg);
                }
            }
        });
    }

    void registerJPUSH(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String lang = locale.getLanguage();
        int language;
        // Maps the locale language to the numbers the existing comments label, for example "zh"
        // gives 936, "en" 437, "vi" 1258 and anything else 852. The first test uses endsWith and
        // the later ones contains, so the order of the tests decides which one matches.
        if (lang.endsWith("zh")) {
            language = 936;//中文
        } else if (lang.contains("en")) {
            language = 437;//英文
        } else if (lang.contains("vi")) {
            language = 1258;//越南语
        } else {
            language = 852;
        }
        Logger.e(lang);
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("accountid", MyApplication.acCountId);
            param.accumulate("device", MyApplication.JPushID);
            // online is always sent as 1 from this binding request.
            param.accumulate("online", 1);
            param.accumulate("lang", language);
            json.accumulate("action", "set_banding_device");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example/", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    getView().showRegisterJPUSHSuccessful(respond);
                }
                // Runs after the view callback even when the view is gone, so the push switch
                // request is still sent.
                shieldingJPUSH();
            }

            @Override
            public void failure(String msg) {
                Logger.json(msg);
                if (getView() != null) {
                    getView().showRegisterJPUSHError();
                }
            }
        });
    }

    /*开启关闭接收推送接口*/
    private void shieldingJPUSH() {
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("accountid", MyApplication.acCountId);
            param.accumulate("device", MyApplication.JPushID);
            // sign is sent as 1, the only value used from this method.
            param.accumulate("sign", 1);
            json.accumulate("action", "on_off_jpush");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.e(json.toString());
        OkHttpUtils.getInstance().postEnqueue("http://api.example/", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                Logger.e("开启极光推送");
            }

            @Override
            public void failure(String msg) {
                Logger.e(msg);
            }
        });
    }
}
