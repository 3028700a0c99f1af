/*
 * Splash screen that asks for camera, phone-state and fine-location permissions through Acp, then
 * does its startup work in the onGranted callback. There it looks up stored members for the saved
 * phone number, reads the app version and device id, and passes them to WebserviceUtils to add the
 * device and check the version. A Handler then waits 1500 ms and opens HomeActivity with a slide
 * animation, but only if the device has Bluetooth LE. On denial only a log line is written. JPush
 * is told about each resume and pause.
 */
package com.teldario.turgoscope.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.apkfuns.logutils.LogUtils;
import com.teldario.turgoscope.R;
import com.teldario.turgoscope.bean.MemberBean;
import com.teldario.turgoscope.db.DatabaseDao;
import com.teldario.turgoscope.upload.WebserviceUtils;
import com.teldario.turgoscope.util.UtilSharedPreference;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initPermissions();
    }

    private void initPermissions() {
        /*动态获取权限*/
        String[] strings = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION};
        Acp.getInstance(this).request(new AcpOptions.Builder() /*权限（必须）*/
                        .setPermissions(strings)
                        /*对话框文字（可选）*/
                        .setDeniedMessage(getString(R.string.access_request_deny_msg))
                        .setDeniedCloseBtn(getString(R.string.access_request_close))
                        .setDeniedSettingBtn(getString(R.string.access_request_setting))

                        .setRationalMessage(getString(R.string.access_request_tip))
                        .setRationalBtn(getString(R.string.access_request_tip_btn_msg))
                        .build()
                , new AcpListener() {
                    @Override
                    public void onGranted() {
                       Logger.e("授权成功");
                        /*发送版本检测参数接口*/
                        DatabaseDao dao = new DatabaseDao(WelcomeActivity.this);
                        String num = UtilSharedPreference.getStringValue(WelcomeActivity.this, "phoneNumber", "");
                        // The list is used only for its size in the log.
                        ArrayList<MemberBean.Params> list = dao.findMemberByNumber(num);
                        LogUtils.i("listsize:"+list.size());
                        String versionName = "";
                        // If the lookup throws, versionName stays empty and the tag ends in
                        // "_android_V" with nothing after it.
                        try {
                            versionName = getVersionName();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        TelephonyManager tm = (TelephonyManager) WelcomeActivity.this.getSystemService(TELEPHONY_SERVICE);
                        // Needs READ_PHONE_STATE, which is one reason this runs only after the
                        // grant.
                        String deviceId = tm.getDeviceId();
                        String model = Build.MODEL; // 设备型号。
                        LogUtils.e("deviceId:" + deviceId + "     " + model);
                        /*添加设备+检测是新版本*/
                        WebserviceUtils webserviceUtils = new WebserviceUtils(WelcomeActivity.this);
                        // setCode and getCode get the same tag, a fixed prefix plus the version;
                        // for example, version 1.2 gives "ZZ-APP-ZZSINO_0011_android_V1.2".
                        webserviceUtils.setCode(WelcomeActivity.this, deviceId, "ZZ-APP-ZZSINO_0011_android_V" + versionName, "Android", model);
                        webserviceUtils.getCode(WelcomeActivity.this, "ZZ-APP-ZZSINO_0011_android_V" + versionName);
                         /*加点延时操作，短暂停留欢迎界面*/
                        new Handler().postDelayed(new Runnable() {
                            // Runs on the main thread 1500 ms after the grant, so the welcome
                            // layout stays visible that long.
                            public void run() {
                                // 检测蓝牙
                                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                } else {
                                    // Without Bluetooth LE the empty branch above runs, and the
                                    // app stays on this screen.
                                    Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                    // Called after startActivity and finish so this animation
                                    // replaces the default transition.
                                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                }
                            }
                        }, 1500);
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        Logger.e("授权失败");
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public void onResume() {
        super.onResume();
        // JPush is told of each resume here and each pause in onPause.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);

    }
    private String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // Flag 0 asks for no extra package data, since only versionName is read; a lookup failure
        // throws to the caller, which catches it.
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        String version = packInfo.versionName;
        return version;
    }
}
