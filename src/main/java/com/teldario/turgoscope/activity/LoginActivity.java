/*
 * Login screen: takes a phone number or email and a password, hashes the password with
 * Tools.getMd5Value, and hands both to LoginActivityPresenter, which posts the request and answers
 * through the LoginActivityView methods. A reply with error code "0" makes the activity store the
 * number, hash and account id in MyApplication statics and in shared preferences. It then asks the
 * presenter to bind the push device, and moves to HomeActivity only when that binding succeeds.
 * One loading dialog is created lazily, shown before each request and dismissed in both login
 * callbacks.
 */
package com.teldario.turgoscope.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.apkfuns.logutils.LogUtils;
import com.teldario.turgoscope.R;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.util.IntentUtils;
import com.teldario.turgoscope.util.LoadingDialog;
import com.teldario.turgoscope.util.ToastUtils;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.util.UtilSharedPreference;
import com.orhanobut.logger.Logger;

public class LoginActivity extends BaseActivity implements View.OnClickListener,LoginActivityPresenter.LoginActivityView {
    /*输入框  显示密码*/
    private EditText et_number,et_pwd;
    private  ImageView iv_showpwd ;
    /**
     * Kept as a field because showLoginOk, which runs later when the reply arrives, saves the
     * number that was submitted.
     */
    private String phoneNumber = "";
    /**
     * Holds the MD5 value from Tools.getMd5Value, not the typed text; this is what is sent and
     * stored.
     */
    private String password = "";
    /**
     * False means the field is masked; each tap on the eye icon flips it.
     */
    private boolean isshowpwd = false;
    //登陆加载框
    private AlertDialog prodialog;
    private LinearLayout ll_register, ll_login;
    private LoginActivityPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The presenter holds this activity only weakly, so replies that arrive after the activity
        // is gone are dropped.
        presenter = new LoginActivityPresenter(this);
        initUI();
        Log.e("Login","MyJpsh==="+MyApplication.JPushID);
    }

    @Override
    public void onBackPressed() {
        // Back opens HomeActivity and finishes this screen, whatever screen started login.
        IntentUtils.startActivityAndFinish(this,HomeActivity.class);
        super.onBackPressed();
    }

    private void initUI() {
        ll_register = (LinearLayout) findViewById(R.id.ll_register);
        ll_login = (LinearLayout) findViewById(R.id.ll_login);
        et_number = (EditText) findViewById(R.id.et_number);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        iv_showpwd = (ImageView) findViewById(R.id.iv_showpwd);
        ll_register.setOnClickListener(this);
        ll_login.setOnClickListener(this);
        findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
        iv_showpwd.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_showpwd:
                // Switches the input type and icon between visible and masked, then flips the flag
                // so the next tap reverses it.
                if(!isshowpwd){
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    iv_showpwd.setBackgroundResource(R.drawable.view);
                }else{
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);       //"密码"
                    iv_showpwd.setBackgroundResource(R.drawable.view_off);
                }
                isshowpwd = !isshowpwd;
                break;
            case R.id.ll_register:
                IntentUtils.startActivity(this,RegisterActivity.class);
                break;
            case R.id.ll_login:
                phoneNumber = et_number.getText().toString().trim();
                // Only the password is tested for emptiness here; the number is checked after
                // hashing by the phone-or-email test.
                if(TextUtils.isEmpty(et_pwd.getText().toString().trim())){
                    ToastUtils.show(this,getResources().getString(R.string.phone_or_psw_empty));
                    break;
                }
                password =Tools.getMd5Value(et_pwd.getText().toString().trim());
                System.out.println("phone:"+phoneNumber);
                if(Tools.isPhoneNumberValid(phoneNumber)||Tools.isEmail(phoneNumber)){

                    // The dialog is built once and reused, and it cannot be cancelled, so it stays
                    // up until a callback dismisses it.
                    if (prodialog == null) {
                        prodialog = new LoadingDialog(this, R.layout.view_tips_loading, getResources()
                                .getString(R.string.logining));
                        prodialog.setCancelable(false);
                        prodialog.setCanceledOnTouchOutside(false);
                        prodialog.show();
                    } else {
                        prodialog.show();
                    }
                    presenter.Login("http://api.example/",phoneNumber,password);
                }else{
                    ToastUtils.show(this, getResources().getString(R.string.phone_error));
                }
                break;
            case R.id.tv_forget_pwd:
                IntentUtils.startActivity(this, ForgetPasswordActivity.class);
                break;
        }
    }

    @Override
    public void showLoginOk(String respond) {
        // Dismissed first, so the dialog closes whatever the reply contains.
        if(prodialog!=null&&prodialog.isShowing()){
            prodialog.dismiss();
        }
        LogUtils.e("登录成功");
        if(respond!=null&&!respond.equals("")){
            // The account id must be in MyApplication.acCountId before registerJPUSH, because that
            // request reads it from there.
            if(Tools.getErrorCode(respond).equals("0")){
                MyApplication.phoneNumber = phoneNumber;
                MyApplication.password = password;
                UtilSharedPreference.saveString(this, "phoneNumber", phoneNumber);
                UtilSharedPreference.saveString(this, "password", password);
                String acCountid = Tools.getAccountid(respond);
                UtilSharedPreference.saveString(this, "accountid", acCountid);
                MyApplication.acCountId = acCountid;
                presenter.registerJPUSH(getApplicationContext());
            }else{
                // A code of "-3" shows the wrong number or password message, and any other nonzero
                // code shows the general login error.
                if(Tools.getErrorCode(respond).equals("-3")){
                    ToastUtils.show(this,getResources().getString(R.string.phone_pwd_error));
                }else{
                     ToastUtils.show(this,getResources().getString(R.string.login_error));
                }
            }
        }else{
            // A null or empty body counts as a network error.
            ToastUtils.show(this,getResources().getString(R.string.net_error));
        }
    }

    @Override
    public void showLoginError(String msg) {
        if(prodialog!=null&&prodialog.isShowing()){
            prodialog.dismiss();
        }
        Logger.e(msg);
        ToastUtils.show(this,getResources().getString(R.string.net_error_d));
    }

    @Override
    public void showRegisterJPUSHSuccessful(String respond) {
        LogUtils.e("注册推送成功");
        // This is the only place that opens HomeActivity after login, so without a successful push
        // binding the user stays on this screen.
        IntentUtils.startActivityAndFinish(this, HomeActivity.class);
    }

    @Override
    public void showRegisterJPUSHError() {

    }
}
