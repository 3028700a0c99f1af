/*
 * Sets a new password for the account number passed in the "phoneNumber" intent extra. The new
 * password must be 6 to 14 characters after trim. Both fields are MD5-hashed and the hashes
 * compared, and a match sends a "reset_password_new" request. Error code "0" stores the hash in
 * MyApplication.password and opens LoginActivity; other codes and network failures show toasts.
 * Back returns to ForgetPasswordActivity.
 */
package com.teldario.turgoscope.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.util.IntentUtils;
import com.teldario.turgoscope.util.LoadingDialog;
import com.teldario.turgoscope.util.ToastUtils;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_new_pwd, et_pwd_confirm;
    /**
     * phoneNumber comes from the intent extra and is null when the extra is absent; password holds
     * the hash that the success callback later stores.
     */
    private String phoneNumber = "", password = "";
    private AlertDialog prodialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        initUI();
    }

    private void initUI() {
        et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
        et_pwd_confirm = (EditText) findViewById(R.id.et_pwd_confirm);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_reset_sure).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Back opens ForgetPasswordActivity again and finishes this screen.
                IntentUtils.startActivityAndFinish(this, ForgetPasswordActivity.class);
                break;
            case R.id.ll_reset_sure:
               // Only the new password's length is checked; the confirmation is only compared with
               // it.
               if(et_new_pwd.getText().toString().trim().length()<6||et_new_pwd.getText().toString().trim().length()>14){
                   ToastUtils.show(this, getResources().getString(R.string.input_pwd_count));
                   break;
               }
                   password = Tools.getMd5Value(et_new_pwd.getText().toString().trim());
                String confirm_password = Tools.getMd5Value(et_pwd_confirm.getText().toString().trim());
                // Hashes are compared, and equal trimmed inputs give equal hashes.
                if (password.equals(confirm_password)) {
                    resetpassword();
                } else{

                    ToastUtils.show(this, getResources().getString(R.string.pwd_no_same));
                }
                break;
            default:
                break;
        }
    }

    private void resetpassword() {
        // With a null or empty number nothing happens: no dialog, no request and no message.
        if(!TextUtils.isEmpty(phoneNumber)){
        if (prodialog == null) {
            prodialog = new LoadingDialog(this, R.layout.view_tips_loading, getResources()
                    .getString(R.string.loading));
            prodialog.setCancelable(false);
            prodialog.setCanceledOnTouchOutside(false);
            prodialog.show();
        } else {
            prodialog.show();
        }
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("mobile", phoneNumber);
            param.accumulate("newpassword", password);
            json.accumulate("action", "reset_password_new");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example/", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                Logger.json(respond);
                if(prodialog!=null&&prodialog.isShowing()){
                    prodialog.dismiss();
                }
                // A null or empty body counts as a network error.
                if(TextUtils.isEmpty(respond)){
                ToastUtils.show(ResetPasswordActivity.this, getResources().getString(R.string.net_error));
                }else{
                    if(Tools.getErrorCode(respond).equals("0")){
                        // Only the in-memory value is updated here; shared preferences are not
                        // written.
                        MyApplication.password = password;
                        IntentUtils.startActivityAndFinish(ResetPasswordActivity.this,LoginActivity.class);
                    }else{
                        ToastUtils.show(ResetPasswordActivity.this, getResources().getString(R.string.reset_error));
                    }
                }
            }

            @Override
            public void failure(String msg) {
                Logger.e(msg);
                if(prodialog!=null&&prodialog.isShowing()){
                    prodialog.dismiss();
                }
                ToastUtils.show(ResetPasswordActivity.this, getResources().getString(R.string.net_error_d));
            }
        });
        }
    }
}
