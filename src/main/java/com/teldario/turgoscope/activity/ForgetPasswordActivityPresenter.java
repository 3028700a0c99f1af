/*
 * Builds JSON requests for the forgotten-password flow and posts them asynchronously through
 * OkHttpUtils, passing each raw reply or a failure signal to the view. Both requests share the
 * shape {"action": ..., "params": {...}}. getCheckCode asks the server to send a code to an email
 * address, and checkCode submits the code the user typed. The view is held only weakly, so a reply
 * that arrives after the view has been collected is dropped.
 */
package com.teldario.turgoscope.activity;

import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

class ForgetPasswordActivityPresenter {

    /**
     * A weak reference keeps the presenter from holding the view alive. getView returns null once
     * the view is collected, which is why every callback checks for null first.
     */
    private final WeakReference<ForgetPasswordActivityView> weakReference;

    //获取邮箱验证码
    void getCheckCode(String urlStr, String email, String codepager) {
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        // If accumulate throws, the stack trace is printed and the request is still sent with
        // whatever keys were added before the failure.
        try {
            param.accumulate("email", email);
            param.accumulate("codepage", codepager);
            json.accumulate("action", "get_checkcode");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The callbacks run after the request finishes, so the view may already be gone. On
        // failure the message is only logged, and the view is told nothing more than that it
        // failed.
        OkHttpUtils.getInstance().postEnqueue(urlStr, json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    getView().getEmailCodeOk(respond);
                }
            }

            @Override
            public void failure(String msg) {
                Logger.e(msg);
                if (getView() != null) {
                    getView().getEmailCodeError();
                }
            }
        });
    }

    //验证验证码
    void checkCode(String urlStr, String email, String code) {
        // Same body shape as getCheckCode, with action "check_code" and the typed code under
        // "checkcode".
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("email", email);
            param.accumulate("checkcode", code);
            json.accumulate("action", "check_code");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue(urlStr, json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    // The reply is passed on unparsed, so the view decides from its content
                    // whether the code matched.
                    getView().showCheckCodeResult(respond);
                }
            }

            @Override
            public void failure(String msg) {
                Logger.e(msg);
                if (getView() != null) {
                    getView().showCheckCodeError();
                }
            }
        });
    }

    /** 界面操作接口*/
    interface ForgetPasswordActivityView{

        void getEmailCodeOk(String respond);

        void getEmailCodeError();

        void showCheckCodeResult(String respond);

        void showCheckCodeError();
    }

    ForgetPasswordActivityPresenter(ForgetPasswordActivityView forgetPasswordActivityView){
        weakReference = new WeakReference<ForgetPasswordActivityView>(forgetPasswordActivityView);
    }

    public ForgetPasswordActivityView getView() {
        return weakReference.get();
    }
}
