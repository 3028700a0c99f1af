/*
 * Asks the server to switch off pushes for the current account and device, then forwards the reply
 * or the failure to a MoreFramentView held by a weak reference. The forward is skipped once that
 * view is gone.
 */
package com.teldario.turgoscope.fragment;

import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MoreFragmentPresenter {

    private final WeakReference<MoreFramentView> weakReference;

    /**
     * Builds an on_off_jpush action from MyApplication.acCountId and MyApplication.JPushID with
     * sign 0. The reply text is passed on unparsed, and the view decides from its error field.
     */
    void shieldingJPUSH() {
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();


        try {
            param.accumulate("accountid", MyApplication.acCountId);//帐号ID
            param.accumulate("device", MyApplication.JPushID);//设备ID
            param.accumulate("sign", 0);//0禁止/1启用推送
            json.accumulate("action", "on_off_jpush");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.e(json.toString());
        OkHttpUtils.getInstance().postEnqueue("http://bloodpressure.example/", json.toString(), new OkHttpUtils.CallBack() {

            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    getView().showShieldingJPUSHSuccessful(respond);
                }
            }

            @Override
            public void failure(String msg) {
                if (getView() != null) {
                    getView().showShieldingJPUSHError();
                }
            }
        });
    }

    MoreFragmentPresenter(MoreFramentView view) {
        this.weakReference = new WeakReference<>(view);

    }

    public MoreFramentView getView() {
        return weakReference.get();
    }

    /**
     * Implemented by MoreFragment, whose success handler carries out the logout.
     */
    interface MoreFramentView {
        void showShieldingJPUSHError();

        void showShieldingJPUSHSuccessful(String respond);

    }
}
