/*
 * Main screen that shows four pager pages, switched by a radio group, and coordinates Bluetooth
 * service binding, automatic login and loading of family members. onCreate builds the UI and
 * starts a background thread that checks the adapter every two seconds and binds or unbinds
 * BluetoothService. It then either logs in again from saved preferences or fetches members
 * directly. Network calls go through HomeActivityPresenter, whose replies arrive in the show*
 * callbacks. Member lists are cached in DatabaseDao and MyApplication.params and announced with a
 * "refresh_member" broadcast. Much of the state is shared through MyApplication static fields:
 * bleService, phoneNumber, acCountId, password, params and isBleOpen.
 */
package com.teldario.turgoscope.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RadioGroup;

import com.apkfuns.logutils.LogUtils;
import com.teldario.turgoscope.R;
import com.teldario.turgoscope.adapter.HomeFragmentAdapter;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.MemberBean;
import com.teldario.turgoscope.config.Config;
import com.teldario.turgoscope.db.DatabaseDao;
import com.teldario.turgoscope.event.SPEvent;
import com.teldario.turgoscope.fragment.MeasureFragment;
import com.teldario.turgoscope.fragment.MemberFragment;
import com.teldario.turgoscope.fragment.MoreFragment;
import com.teldario.turgoscope.fragment.RecordFragment;
import com.teldario.turgoscope.service.BluetoothService;
import com.teldario.turgoscope.update.UpdateChecker;
import com.teldario.turgoscope.util.LoadingDialog;
import com.teldario.turgoscope.util.PreferenceUtils;
import com.teldario.turgoscope.util.ToastUtils;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.util.UtilSharedPreference;
import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.teldario.turgoscope.view.NoScrollViewPager;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends FragmentActivity implements HomeActivityPresenter.HomeActivityView {
    private BluetoothAdapter mBluetoothAdapter;
    public Activity mContext;

    private RadioGroup rg_group;
    private MeasureFragment measureFragment;
    private AlertDialog prodialog;
    private BluetoothService bleService;
    private DatabaseDao dao;
    /**
     * Set in onCreate and returned by getHomeActivity, so it points to the most recently created
     * instance.
     */
    private static HomeActivity homeActivity;
    /**
     * Credentials read from preferences for automatic login. Autologon sends them, and showLoginOk
     * copies them back into MyApplication and preferences.
     */
    private String phoneNumber11, pwd11;
    private ArrayList<MemberBean.Params> params = new ArrayList<MemberBean.Params>();
    /**
     * True while BluetoothService is bound. onServiceConnected sets it. It is cleared when
     * initialize fails, when the service disconnects, or when the polling thread unbinds. Both the
     * polling thread and the UI thread read it.
     */
    private boolean isBleBand = false;
    private MemberFragment memberFragment;
    private MoreFragment moreFragment;
    private NoScrollViewPager nvp_pager;
    private HomeActivityPresenter presenter;
    private String Tag = "mira-HomeActivity";
    /**
     * Controls the polling loop in isBleOpen. onCreate clears it and onDestroy sets it, which ends
     * the loop.
     */
    private boolean isStop = false;

    private LocaleChangeReceiver localeChangeReceiver;



    /**
     * Registered with Config.getfilter() in onCreate. "find_device" starts a connection,
     * "get_member" publishes cached members and then refreshes them from the server, and "success"
     * stops the service's scan timer.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contextR, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "find_device":
                    connect();
                    break;
                case "get_member":
                    // The local cache is published first so the member list updates before the
                    // network reply. getMembers(false) then requests fresh data without reloading
                    // the cache again.
                    ArrayList<MemberBean.Params> list = dao.findMemberByNumber(MyApplication.phoneNumber);
                    if (list.size() > 0) {
                        MyApplication.params = list;
                        broadcastSend("refresh_member");
                        System.out.println("shuaxinbendishuju");
                    }
                    getMembers(false);
                    break;
                case "success":
                    // The timer stops 5 * 1000 = 5000 ms after the "success" broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyApplication.bleService.stopTimer();
                        }
                    }, 5 * 1000);
                    break;
                // "disconnected" falls through to default and does nothing.
                case "disconnected":

                default:
                    break;
            }
        }
    };
    private ServiceConnection con = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The bound flag is set before initialize runs. If initialize returns false, the flag
            // is reset, so the polling thread calls bindService again on its next pass.
            bleService = ((BluetoothService.BLEBinder) service).getService();
            isBleBand = true;
            // 初始化bluetooth
            MyApplication.bleService = bleService;
            if (!bleService.initialize()) {
                isBleBand = false;
                return;
            } else {
                // 扫描设备
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (MyApplication.bleService != null) {
                            MyApplication.bleService.startSearch();
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the polling thread bind again while Bluetooth is still on.
            bleService = null;
            isBleBand = false;
        }

    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        homeActivity = this;
        presenter=new HomeActivityPresenter(this);
        // The update check and the DAO are set up before the BLE checks, because the
        // unsupported-BLE branch ends the process.
        UpdateChecker.checkForDialog(HomeActivity.this);
        dao = new DatabaseDao(this);
        isStop = false;
        PreferenceUtils.setPrefBoolean(this, SPEvent.DATA_CHANGE, true);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter must be set before isBleOpen starts, because the polling thread reads it on
        // every pass.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        initUI();
        isBleOpen();
        // 检查设备是否支持 BLE
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e("mira", "支持 BLE。。。");
            // 检查蓝牙是否已打开
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
            registerReceiver(receiver, Config.getfilter());
        } else {
            LogUtils.e("不支持 BLE。。。");
            // Without BLE support the activity finishes and its own process is killed, so none of
            // the steps below run.
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        mContext = this;
        // If any of the three in-memory credentials is empty, all three are reloaded from
        // preferences. Otherwise the user is already logged in, so members are fetched directly.
        if (MyApplication.phoneNumber.equals("") || MyApplication.acCountId.equals("") || MyApplication.password.equals("")) {
            phoneNumber11 = UtilSharedPreference.getStringValue(mContext, "phoneNumber", "");
            pwd11 = UtilSharedPreference.getStringValue(mContext, "password", "");
            MyApplication.acCountId = UtilSharedPreference.getStringValue(mContext, "accountid", "");
            MyApplication.phoneNumber = phoneNumber11;
            MyApplication.password = pwd11;
            //如果自动登录
            if (!phoneNumber11.equals("") && !pwd11.equals("")) {
                if (!phoneNumber11.equals("")) {
                    ArrayList<MemberBean.Params> list = dao.findMemberByNumber(MyApplication.phoneNumber);
                    if (list.size() > 0) {
                        MyApplication.params = list;
                        broadcastSend("refresh_member");
                    }
                }
                Autologon();
            }
        } else {
            getMembers(true);
        }
        PreferenceUtils.setPrefBoolean(getBaseContext(), SPEvent.DATA_CHANGE, true);
        // This receiver is registered only for locale changes and is unregistered in onDestroy.
        localeChangeReceiver = new LocaleChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeChangeReceiver, filter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Searching restarts each time the activity comes to the foreground. onPause stops the
        // timer to match.
        if (MyApplication.bleService != null) {
            MyApplication.bleService.startSearch();
        }

        Intent i = getIntent();
        if (i.getAction() != null) {
            // A "Jpsh_Message" launch refreshes members and switches to the record tab. The action
            // is cleared afterwards so a later onResume with the same intent does not repeat this.
            if (i.getAction().equals("Jpsh_Message")) {
                try {
                    getMembers(true);
                    rg_group.check(R.id.rb_record);
                    i.setAction(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MyApplication.bleService != null) {
            MyApplication.bleService.stopTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The polling loop sees isStop after its current two-second sleep and exits.
        isStop = true;
        if (MyApplication.bleService != null) {
            MyApplication.bleService.disconnect();
        }
        // Unbinding happens only while bound, because the platform throws IllegalArgumentException
        // when unbinding a connection that is not registered.
        if (isBleBand) {
            unbindService(con);
        }
        // These four calls match the registrations made in onCreate and initUI.
        unregisterReceiver(receiver);
        unregisterReceiver(localeChangeReceiver);
        unregisterReceiver(memberFragment.receiver);
        unregisterReceiver(moreFragment.receiver);

    }


    public static HomeActivity getHomeActivity() {
        return homeActivity;
    }

    /**
     * 将极光设备ID上传
     */
    private void registerJPUSH(){
        // Registration is skipped until the push ID is non-empty.
        if(!TextUtils.isEmpty(MyApplication.JPushID)){
            LogUtils.e("当前系统语言是否是中文"+ Tools.isZh(this));
            presenter.registerJPUSH(getBaseContext());

        }
    }

    /**
     * 判断手机蓝牙是否打开
     */
    private void isBleOpen() {
        // Every 2000 ms the thread copies the adapter state into MyApplication.isBleOpen and calls
        // BandBleService. Exceptions, including interruption, are printed and the loop carries on
        // until isStop is set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isStop) {
                    try {
                        Thread.sleep(2000);
                        MyApplication.isBleOpen = mBluetoothAdapter
                                .isEnabled();
                        BandBleService();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        }).start();
    }
    /**
     * 绑定或取消绑定蓝牙服务
     */
    private void BandBleService() {
        // This runs every two seconds, so the isBleBand check stops it binding again and again.
        // For example, if Bluetooth is switched off, the next pass unbinds and clears the flag. If
        // it is switched back on, the next pass binds, and onServiceConnected sets the flag again.
        if (MyApplication.isBleOpen) {
            if (!isBleBand) {
                Log.e(Tag, "注册成功");

                bindService(new Intent(this, BluetoothService.class), con,
                        BIND_AUTO_CREATE);
            }
        } else {
            Log.e(Tag, "isBleBand===" + isBleBand);
            if (isBleBand) {
                Log.e(Tag, "取消注册成功");
                unbindService(con);
            }

            isBleBand = false;
        }

    }

    /**
     * 自动登录
     */
    public void Autologon() {
        // Sends the saved credentials. The reply arrives in showLoginOk or showLoginError.
        presenter.Login("http://server.example/", phoneNumber11, pwd11);
    }
    @Override
    public void showLoginOk(String respond) {
        LogUtils.e("登录成功");
        if (!TextUtils.isEmpty(respond)) {
            // Error code "0" means success: the credentials and account id are stored, the push ID
            // is registered, members are fetched and "login_succ" is broadcast. Code "-3" shows a
            // password-changed toast. Other codes and empty replies are ignored.
            if (Tools.getErrorCode(respond).equals("0")) {
                MyApplication.phoneNumber = phoneNumber11;
                MyApplication.password = pwd11;
                String acCountid = Tools.getAccountid(respond);
                MyApplication.acCountId = acCountid;
                UtilSharedPreference.saveString(this, "phoneNumber", phoneNumber11);
                UtilSharedPreference.saveString(this, "password", pwd11);
                UtilSharedPreference.saveString(this, "accountid", acCountid);
                registerJPUSH();
                getMembers(true);
                broadcastSend("login_succ");
            }else  if(Tools.getErrorCode(respond).equals("-3")){
                ToastUtils.show(this, getString(R.string.current_psd_has_changed));
            }
        }
    }
    @Override
    public void showLoginError(String msg) {
        Logger.e(msg);
    }
    @Override
    public void showMemberData(String respond) {
        LogUtils.e("获取成员成功");
        // The loading dialog is dismissed whatever the result, so the user is never left blocked.
        if(prodialog != null&&prodialog.isShowing()){
            prodialog.dismiss();
        }
        if (Tools.getErrorCode(respond).equals("0")) {
            if (MyApplication.bleService != null) {
                // On success the service is told to scan again with true.
                MyApplication.bleService.ScanBLE(true);
            }
            // If Gson returns null, params stays as this just-cleared list, so the fragment below
            // receives an empty list.
            params.clear();
            Gson gson = new Gson();
            MemberBean fromJson = gson.fromJson(respond,
                    MemberBean.class);
            if (fromJson != null) {
                params = fromJson.getParams();
                MyApplication.params = params;
                broadcastSend("refresh_member");
                // Rows for this phone number are deleted before the new ones are inserted, so
                // repeated fetches do not duplicate members.
                dao.clearMemberByNumber(MyApplication.phoneNumber);
                for (int i = 0; i < params.size(); i++) {
                    dao.addMember(params.get(i),
                            MyApplication.acCountId,
                            MyApplication.phoneNumber);

                }
                MyApplication.isRefreshMemberData = true;
            }
            memberFragment.initDataChange(params);
        }else  if(Tools.getErrorCode(respond).equals("-3")){
            ToastUtils.show(this, getResources().getString(R.string.get_error));
        }else {
            ToastUtils.show(this, getResources().getString(R.string.get_mem_error));
        }
    }


    @Override
    public void showGetMemberDataError(String msg) {
        if(prodialog != null&&prodialog.isShowing()){
            prodialog.dismiss();
        }
        // When a network is connected the request is retried at once. With no network the failure
        // is only logged.
        if(Tools.isNetworkConnected(getBaseContext())){
            getMembers(true);
        }
        Logger.e(msg);
    }

    @Override
    public void showRegisterJPUSHSuccessful(String respond) {
        Log.i("mira","极光推送注册成功");
    }
    @Override
    public void showRegisterJPUSHError() {

    }

    /**
     * 获取成员数据
     */
    public void getMembers(boolean flag) {
        LogUtils.e("获取成员数据");
        // Nothing happens unless both account id and password are non-empty. If no members are
        // cached for this phone number, a loading dialog is shown until a reply dismisses it.
        // Otherwise, with flag true, the cached list is published into MyApplication.params while
        // the request is in flight. Callers that already published the cache pass false.
        if (!MyApplication.acCountId.equals("") && !MyApplication.password.equals("")) {
            presenter.getMembers();
            if (dao.findMemberByNumber(MyApplication.phoneNumber).size() == 0) {
                // The dialog is created once and reused on later calls.
                if (prodialog == null) {
                    prodialog = new LoadingDialog(this, R.layout.view_tips_loading, getResources().getString(R.string.loading));
                    // Not cancelable, so the user has to wait for showMemberData or
                    // showGetMemberDataError to close it.
                    prodialog.setCancelable(false); // if you want user to wait for some process to finish,
                    prodialog.setCanceledOnTouchOutside(false);
                    prodialog.show();
                } else {
                    prodialog.show();
                }
            } else {
                if (flag) {
                    ArrayList<MemberBean.Params> list = dao.findMemberByNumber(MyApplication.phoneNumber);
                    if (list.size() > 0) {
                        MyApplication.params = list;
                    }
                }
            }
        }
    }


    private void initUI() {
        nvp_pager = (NoScrollViewPager) findViewById(R.id.nvp_pager);
        rg_group = (RadioGroup) findViewById(R.id.rg_group);
        measureFragment = new MeasureFragment();
        memberFragment = new MemberFragment();
        moreFragment = new MoreFragment();
        List<Fragment> mFragments = new ArrayList<>();
        // The order of pages sets their indices: member 0, measure 1, record 2, more 3. These
        // match the setCurrentItem values in mOnCheckedChangeListener.
        mFragments.add(memberFragment);
        mFragments.add(measureFragment);
        mFragments.add(new RecordFragment());
        mFragments.add(moreFragment);
        HomeFragmentAdapter adapter = new HomeFragmentAdapter(getSupportFragmentManager(), mFragments);
        nvp_pager.setAdapter(adapter);
        rg_group.check(R.id.rb_measure);
        nvp_pager.setCurrentItem(1);
        // With four pages, size - 1 = 3, so every page other than the visible one stays created.
        nvp_pager.setOffscreenPageLimit(mFragments.size() - 1);
        rg_group.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // The fragments' receivers are registered here rather than by the fragments, and onDestroy
        // unregisters them.
        registerReceiver(memberFragment.receiver, Config.getfilter());
        registerReceiver(moreFragment.receiver, Config.getfilter());
    }

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb_member:
                    nvp_pager.setCurrentItem(0);
                    break;
                case R.id.rb_measure:
                    nvp_pager.setCurrentItem(1);
                    break;
                case R.id.rb_record:
                    nvp_pager.setCurrentItem(2);
                    break;
                case R.id.rb_more:
                    nvp_pager.setCurrentItem(3);
                    break;
            }
        }
    };

    private void broadcastSend(String action) {
        // The broadcast carries only the action string and no extras.
        Intent inte = new Intent(action);
        sendBroadcast(inte);
    }

    private void connect() {
        // A connection is attempted only when a device has been recorded, no connection is active,
        // and the service is bound.
        if (MyApplication.myDevice != null && !MyApplication.isConnect && bleService != null) {
            bleService.connect(MyApplication.myDevice.getAddress());
            Logger.e(MyApplication.myDevice.getAddress());
        }
    }

    /**
     * Counts back presses within the three-second window used by onBackPressed.
     */
    private int count = 0;
    public class LocaleChangeReceiver extends BroadcastReceiver{
        public LocaleChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // After a locale change the push ID is registered again so the server receives the new
            // language, and the activity finishes.
            if(intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
                if(!TextUtils.isEmpty(MyApplication.acCountId)){
                    presenter.registerJPUSH(getBaseContext());
                }
                finish();
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Example: a press at 0 s sets count to 1 and shows the tip, and a second press at 2 s
        // makes it 2 and exits. The reset at 3 s sets it back to 0, so a press at 4 s counts as a
        // first press again. Exiting cancels pending OkHttp calls first.
        count++;
        if (count == 2) {
            OkHttpUtils.getInstance().cancle();
            super.onBackPressed();
        } else {
            ToastUtils.showHRX(this,R.string.tip_exit);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    count = 0;
                }
            }, 3000);
        }
    }
}
