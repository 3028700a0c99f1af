/*
 * Registration screen that checks a phone number or email and a password typed twice, then posts
 * the MD5 value of the password with action "register". Checks run in order: account format,
 * password length, confirmation length, then equality. The first failure shows a toast and stops.
 * The loading dialog is created once, shown before the request and dismissed in both callbacks.
 * Error code "0" closes the screen, and "-2" shows the already-registered message.
 */
package com.teldario.turgoscope.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.util.IntentUtils;
import com.teldario.turgoscope.util.LoadingDialog;
import com.teldario.turgoscope.util.ToastUtils;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_number, et_pwd, et_pwd_confirm;
    /**
     * Set on every click so register, called later in the same click, can read it.
     */
    private String phoneNumber = "";
    private AlertDialog prodialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initUI();

    }

    private void initUI() {
        et_number = (EditText) findViewById(R.id.et_number);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_pwd_confirm = (EditText) findViewById(R.id.et_pwd_comfirm);
        /*注册*/
        LinearLayout ll_register_sure = (LinearLayout) findViewById(R.id.ll_register_sure);
        findViewById(R.id.iv_back).setOnClickListener(this);
        ll_register_sure.setOnClickListener(this);
        /*设置确定注册按钮无效色*/
        ll_register_sure.setBackgroundResource(R.drawable.button_green_d);
    }

    @Override
    public void onClick(View v) {
     // All three fields are read on every click, including back, before the view id is checked.
     phoneNumber = et_number.getText().toString().trim();
        String password = et_pwd.getText().toString().trim();
        String password_confirm = et_pwd_confirm.getText().toString().trim();
        switch (v.getId()) {
            case R.id.iv_back:
                IntentUtils.finish(this);
                break;
            case R.id.ll_register_sure:
                if (Tools.isPhoneNumberValid(phoneNumber) || Tools.isEmail(phoneNumber)) {
                    // Lengths are counted after trim, so "  abcde  " counts as 5 and is rejected;
                    // 6 to 14 inclusive passes.
                    if (password.length() < 6 ||password.length() > 14) {
                        ToastUtils.show(this, getResources().getString(R.string.right_password));
                        break;
                    }

                    // The confirmation gets its own length check and message before the two are
                    // compared.
                    if (password_confirm.length() < 6 ||password_confirm.length() > 14) {
                        ToastUtils.show(this, getResources().getString(R.string.input_pwd_count));
                        break;
                    }

                    if (!password.equals(password_confirm)) {
                        ToastUtils.show(this, getResources().getString(R.string.pwd_no_same));
                        break;
                    }

                    if (prodialog == null) {
                        prodialog = new LoadingDialog(this, R.layout.view_tips_loading, getResources()
                                .getString(R.string.regestering));
                        prodialog.setCancelable(false);
                        prodialog.setCanceledOnTouchOutside(false);
                        prodialog.show();
                    } else {
                        prodialog.show();
                    }
                    // Passes the trimmed plain text; register hashes it before sending.
                    register(password);
                } else {
                    ToastUtils.show(this, getResources().getString(R.string.phone_error));
                }
                break;
            default:

                break;
        }
    }

    private void register(String password) {
        // Only this hash is put into the request body.
        final String pwd = Tools.getMd5Value(password);
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("mobile", phoneNumber);
            param.accumulate("password", pwd);
            json.accumulate("action", "register");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example/", json.toString(), new OkHttpUtils.CallBack() {

            @Override
            public void successful(String respond) {
                Logger.json(respond);
                // Dismissed before the body is inspected, so every outcome closes the dialog.
                if(prodialog!=null&&prodialog.isShowing()){
                    prodialog.dismiss();
                }
                if (respond != null && !respond.equals("")) {
                    if (Tools.getErrorCode(respond).equals("0")) {
                        ToastUtils.show(RegisterActivity.this, getResources().getString(R.string.register_succ));
                        // Success only closes this screen and returns to whatever started it.
                        IntentUtils.finish(RegisterActivity.this);
                    } else if (Tools.getErrorCode(respond).equals("-2")) {
                        // A code of "-2" shows the account-exists message.
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.phone_exist), Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtils.show(RegisterActivity.this, getResources().getString(R.string.regist_error));
                    }
                } else {
                    ToastUtils.show(RegisterActivity.this, getResources().getString(R.string.net_error));
                }
            }

            @Override
            public void failure(String msg) {
                Logger.e(msg);
                if(prodialog!=null&&prodialog.isShowing()){
                    prodialog.dismiss();
                }
                ToastUtils.show(RegisterActivity.this, getResources().getString(R.string.net_error));
            }
        });
    }


}
