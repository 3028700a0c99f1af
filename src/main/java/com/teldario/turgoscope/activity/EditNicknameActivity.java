/*
 * Lets the user type a nickname and hands it back to the calling screen. Saving needs non-blank
 * text after trimming. The back icon closes the screen without setting a result, so the caller
 * gets the default canceled code.
 */
package com.teldario.turgoscope.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.util.IntentUtils;
import com.teldario.turgoscope.util.ToastUtils;

/**
 * 编辑昵称，结果码102带回"nickname"
 */
public class EditNicknameActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nickname);
        et_nickname = (EditText) findViewById(R.id.et_nickname);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                IntentUtils.finish(this);
                break;
            case R.id.tv_save:
                String nickname = et_nickname.getText().toString().trim();
                if (TextUtils.isEmpty(nickname)) {
                    ToastUtils.show(this, getString(R.string.need_complete));
                    break;
                }
                // The result has to be set before the activity finishes, or the caller would not
                // receive it.
                setResult(102, new Intent().putExtra("nickname", nickname));
                IntentUtils.finish(this);
                break;
        }
    }
}
