/*
 * Shows the app's version name on the about screen and closes the screen from the back icon.
 */
package com.teldario.turgoscope.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.update.UpdateChecker;
import com.teldario.turgoscope.util.IntentUtils;

/**
 * 关于：应用名称与版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        // getVersionName gives a blank name when the package lookup throws, so the formatted text
        // still shows without a version.
        tv_version.setText(getString(R.string.version_fmt, UpdateChecker.getVersionName(this)));
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.finish(AboutActivity.this);
            }
        });
    }
}
