/*
 * Posts JSON requests for login, fetching members and push-device registration through
 * OkHttpUtils, and reports the results to a weakly held HomeActivityView. Every body has the shape
 * {"action": ..., "params": {...}}. getMembers, registerJPUSH and shieldingJPUSH read the account
 * id, password and push ID from MyApplication static fields, so those must be filled in before the
 * calls. A successful registerJPUSH goes on to call shieldingJPUSH, which sends "on_off_jpush"
 * with sign 1.
 */
package com.teldario.turgoscope.activity;

import android.content.Context;
import android.util.Log;

import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class HomeActivityPresenter {
    /**
     * A weak reference, so a destroyed view is not kept alive. Each callback checks getView for
     * null.
     */
    private final WeakReference<HomeActivityView> weakReference;

    //账号登录
    void Login(String urlStr, String phoneNumber, final String psw) {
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
    //获取成员数据
    void getMembers() {
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            // The values are sent exactly as they are stored. HomeActivity.getMembers checks they
            // are non-empty before calling.
            param.accumulate("accountid", MyApplication.acCountId);
            param.accumulate("password", MyApplication.password);
            json.accumulate("action", "get_member");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://server.example/", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    getView().showMemberData(respond);
                }
            }

            @Override
            public void failure(String msg) {
                if (getView() != null) {
                    getView().showGetMemberDataError(msg);
                }
            }
        });
    }
    //将极光推送推送注册ID

    void registerJPUSH(Context context) {
        //获取系统语言
        Locale locale = context.getResources().getConfiguration().locale;
        // The language code from the locale selects a numeric "lang" value. For example,
        // getLanguage() returning "en" gives 437, "vi" gives 1258, and "fr" matches no branch and
        // gives 852.
        String lang = locale.getLanguage();
        //获取当前系统语言对应的语言码
        int language;
        if (lang.endsWith("zh")) {
            language=936;
        } else if (lang.contains("en")){
            language=437;
        } else if (lang.contains("vi")){
            language=1258;
        } else {
            language=852;
        }
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("accountid", MyApplication.acCountId);
            param.accumulate("device", MyApplication.JPushID);
            // "online" is sent as the number 1.
            param.accumulate("online", 1);
            param.accumulate("lang", language);
            json.accumulate("action", "set_banding_device");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://server.example/", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    getView().showRegisterJPUSHSuccessful(respond);
                }
                Logger.e(respond);
                // shieldingJPUSH runs even if the view is gone, because it does not use the view.
                shieldingJPUSH();
            }

            @Override
            public void failure(String msg) {
                if (getView() != null) {
                    getView().showRegisterJPUSHError();
                }
            }
        });
    }

    //设置极光推送开关
    private void shieldingJPUSH() {
        // Gives no view callback. The reply or error is only logged.
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("accountid", MyApplication.acCountId);
            param.accumulate("device", MyApplication.JPushID);
            param.accumulate("sign", 1);
            json.accumulate("action", "on_off_jpush");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://server.example/", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                Log.i("mira","开启极光推送");
            }

            @Override
            public void failure(String msg) {
                Logger.e(msg);
            }
        });
    }

    /**界面监听接口  */
    interface HomeActivityView {

        void showLoginOk(String respond);
        void showLoginError(String msg);

        void showMemberData(String respond);
        void showGetMemberDataError(String msg);

        void showRegisterJPUSHSuccessful(String respond);
        void showRegisterJPUSHError();
    }

    /**
     * The view passed in is held only weakly.
     */
    HomeActivityPresenter(HomeActivityView homeActivityView){
        weakReference = new WeakReference<HomeActivityView>(homeActivityView);
    }

    public HomeActivityView getView() {
        return weakReference.get();
    }
}
