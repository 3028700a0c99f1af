/*
 * Runs the two steps of password recovery by email. Tapping get-code checks the address, keeps it,
 * and asks the presenter to send a code. Tapping next sends that kept address and the typed code
 * to be checked. When the answer's error code is "0", it opens ResetPasswordActivity with the
 * address under the "phoneNumber" extra and closes itself. The presenter reports the answers
 * through the four view methods below.
 */
package com.teldario.turgoscope.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.util.IntentUtils;
import com.teldario.turgoscope.util.ToastUtils;
import com.teldario.turgoscope.util.Tools;

/**
 * 忘记密码：邮箱验证码，验证通过后进入重置密码
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener, ForgetPasswordActivityPresenter.ForgetPasswordActivityView {
    private EditText et_email, et_code;
    /**
     * Holds the address from the last get-code tap. Next uses this value, not the field's current
     * text, so editing the email after asking for a code does not change which address is checked.
     */
    private String email = "";
    private ForgetPasswordActivityPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        presenter = new ForgetPasswordActivityPresenter(this);
        et_email = (EditText) findViewById(R.id.et_email);
        et_code = (EditText) findViewById(R.id.et_code);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_get_code).setOnClickListener(this);
        findViewById(R.id.ll_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                IntentUtils.finish(this);
                break;
            case R.id.tv_get_code:
                email = et_email.getText().toString().trim();
                if (Tools.isEmail(email)) {
                    // The third argument depends only on Tools.isZh for this context.
                    presenter.getCheckCode("http://api.example/", email, Tools.isZh(this) ? "936" : "437");
                } else {
                    ToastUtils.show(this, getString(R.string.email_error));
                }
                break;
            case R.id.ll_next:
                // Next works only after get-code has been tapped with a valid address; otherwise
                // the email error shows.
                if (Tools.isEmail(email)) {
                    presenter.checkCode("http://api.example/", email, et_code.getText().toString().trim());
                } else {
                    ToastUtils.show(this, getString(R.string.email_error));
                }
                break;
        }
    }

    @Override
    public void getEmailCodeOk(String respond) {
        if (Tools.getErrorCode(respond).equals("0")) {
            ToastUtils.show(this, getString(R.string.code_sent));
        } else {
            ToastUtils.show(this, getString(R.string.no_account));
        }
    }

    @Override
    public void getEmailCodeError() {
        ToastUtils.show(this, getString(R.string.net_error_d));
    }

    @Override
    public void showCheckCodeResult(String respond) {
        if (Tools.getErrorCode(respond).equals("0")) {
            Intent intent = new Intent(this, ResetPasswordActivity.class);
            intent.putExtra("phoneNumber", email);
            startActivity(intent);
            // Finishing here means back from the reset screen does not return to this step.
            finish();
        } else {
            ToastUtils.show(this, getString(R.string.code_error));
        }
    }

    @Override
    public void showCheckCodeError() {
        ToastUtils.show(this, getString(R.string.net_error_d));
    }
}
