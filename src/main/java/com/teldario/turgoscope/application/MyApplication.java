package com.teldario.turgoscope.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import cn.jpush.android.api.JPushInterface;

import com.teldario.turgoscope.bean.DataBean;
import com.teldario.turgoscope.bean.MemberBean;
import com.teldario.turgoscope.service.BluetoothService;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

/**
 * The app's shared state: the logged-in account, the members, the BLE link and the last reading.
 */
public class MyApplication extends Application {
    private static MyApplication myApplication;
    //极光推送注册ID
    public static String JPushID = "";
    public static String acCountId = "";
    public static String phoneNumber = "";
    public static String password = "";
    public static BluetoothService bleService;
    public static BluetoothAdapter mBluetoothAdapter;
    public static BluetoothDevice myDevice;
    public static String device_address;
    public static boolean isConnect = false;
    public static boolean isBleOpen = false;
    public static boolean isRefreshMemberData = false;
    public static int high_press = 0;
    public static int low_press = 0;
    public static int heart = 0;
    /**
     * Page of the member chosen in the measure tab; -1 before any is chosen.
     */
    public static int mPosition = -1;
    public static MemberBean.Params pa;
    public static ArrayList<MemberBean.Params> params = new ArrayList<>();
    public static ArrayList<DataBean.ListData> listDatas = new ArrayList<>();
    public static ArrayList<DataBean.ListData> listlocal = new ArrayList<>();
    public static String imagePath;

    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;
        Logger.addLogAdapter(new AndroidLogAdapter());
        JPushInterface.init(this);
        JPushID = JPushInterface.getRegistrationID(this);
    }

    public static MyApplication getMyApplication() {
        return myApplication;
    }

    /**
     * Preference key of one member's cached readings for one range, e.g. "DATA_WEEK_7".
     */
    public String getMemberDataKey(String key, int memberId) {
        return key + "_" + memberId;
    }
}
