/*
 * Changes the logged-in user's password. The new password is checked for length and for a match
 * with the confirmation. Then the old and new values both go through Tools.getMd5Value and are
 * posted as a change_password action with the account id from MyApplication. Error code "0" stores
 * the processed new value in MyApplication.password and in shared preferences, then closes the
 * screen. "-3" shows the old-password message, any other code a generic one, and a network failure
 * the net-error text.
 */
package com.teldario.turgoscope.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.util.IntentUtils;
import com.teldario.turgoscope.util.ToastUtils;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.util.UtilSharedPreference;
import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import org.json.JSONObject;

/**
 * 登录后修改密码
 */
public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_old_pwd, et_new_pwd, et_pwd_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
        et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
        et_pwd_confirm = (EditText) findViewById(R.id.et_pwd_confirm);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_change_sure).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                IntentUtils.finish(this);
                break;
            case R.id.ll_change_sure:
                String newPwd = et_new_pwd.getText().toString().trim();
                // Bounds are inclusive and counted after trimming: 6 or 14 characters pass, 5 or
                // 15 are refused, and "  abc123  " counts as 6.
                if (newPwd.length() < 6 || newPwd.length() > 14) {
                    ToastUtils.show(this, getString(R.string.input_pwd_count));
                    break;
                }
                // The confirmation is trimmed the same way, so stray spaces around either entry do
                // not cause a mismatch.
                if (!newPwd.equals(et_pwd_confirm.getText().toString().trim())) {
                    ToastUtils.show(this, getString(R.string.pwd_no_same));
                    break;
                }
                // Only the new password is checked here; the old one is sent in whatever form it
                // was typed and the server decides whether it matches.
                changePassword(Tools.getMd5Value(et_old_pwd.getText().toString().trim()), Tools.getMd5Value(newPwd));
                break;
        }
    }

    private void changePassword(String oldPwd, final String newPwd) {
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("accountid", MyApplication.acCountId);
            param.accumulate("password", oldPwd);
            param.accumulate("newpassword", newPwd);
            json.accumulate("action", "change_password");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example/", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                Logger.json(respond);
                if (Tools.getErrorCode(respond).equals("0")) {
                    // The in-memory copy and the saved "password" entry are written together with
                    // the processed value, so both hold the same form.
                    MyApplication.password = newPwd;
                    UtilSharedPreference.saveString(ChangePwdActivity.this, "password", newPwd);
                    ToastUtils.show(ChangePwdActivity.this, getString(R.string.change_pwd_succ));
                    // The screen closes only on success; on any error it stays open so the user
                    // can correct and retry.
                    IntentUtils.finish(ChangePwdActivity.this);
                } else if (Tools.getErrorCode(respond).equals("-3")) {
                    ToastUtils.show(ChangePwdActivity.this, getString(R.string.old_pwd_error));
                } else {
                    ToastUtils.show(ChangePwdActivity.this, getString(R.string.operate_error));
                }
            }

            @Override
            public void failure(String msg) {
                Logger.e(msg);
                ToastUtils.show(ChangePwdActivity.this, getString(R.string.net_error_d));
            }
        });
    }
}
