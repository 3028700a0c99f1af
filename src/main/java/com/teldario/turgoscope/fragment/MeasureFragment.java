/*
 * Drives the blood-pressure measuring screen: it lists the account's members in a swipeable pager,
 * sends start and stop commands to the connected device, and shows each reading on a dial and as a
 * status text. Device and screen events arrive as broadcasts through the fragment's receiver,
 * which turns most of them into what-codes for a WeakHandler that updates the views on the main
 * thread. A finished reading gets a timestamp (submittime) and, when the network is up, is
 * recorded in the net table and sent through the presenter. It is saved to the local table when
 * the upload fails or there is no network, and local rows are resent through onMessageEvent once
 * connectivity returns. State is shared through fields such as Params, memberId and isTesting, and
 * through static values on MyApplication.
 */
package com.teldario.turgoscope.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.teldario.turgoscope.NetworkConnectChangedReceiver;
import com.teldario.turgoscope.R;
import com.teldario.turgoscope.activity.HomeActivity;
import com.teldario.turgoscope.activity.LoginActivity;
import com.teldario.turgoscope.adapter.IconsAdapter;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.LocalData;
import com.teldario.turgoscope.bean.MemberBean;
import com.teldario.turgoscope.config.Config;
import com.teldario.turgoscope.config.Event;
import com.teldario.turgoscope.db.DatabaseDao;
import com.teldario.turgoscope.event.EventBusEvent;
import com.teldario.turgoscope.event.EventBusMeasure;
import com.teldario.turgoscope.event.SPEvent;
import com.teldario.turgoscope.service.BluetoothService;
import com.teldario.turgoscope.util.BlueTools;
import com.teldario.turgoscope.util.HttpUtils;
import com.teldario.turgoscope.util.IntentUtils;
import com.teldario.turgoscope.util.NetworkUtils;
import com.teldario.turgoscope.util.PreferenceUtils;
import com.teldario.turgoscope.util.StringUtils;
import com.teldario.turgoscope.util.TimeMethodUtils;
import com.teldario.turgoscope.util.ToastUtils;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.util.UtilSharedPreference;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that also acts as the presenter's view, so the presenter reports upload results back
 * through showPostMeasureDataOk and showPostMeasureDataError.
 */
public class MeasureFragment extends Fragment implements View.OnClickListener , MeasureFragmentPresenter.MeasureFramentView {

    private ViewPager vp_icons;
    private LinearLayout ll_point;
    private TextView tv_user_name;
    private ImageView iv_sex;
    private  TextView tv_high;
    private  TextView tv_low;
    private  TextView tv_heart;
    private ImageView iv_rotate;
    //状态改变
    private  TextView tv_status;
    // 测量
    private  ImageView iv_start;
    private  TextView tv_test;
    private  TextView tv_time;
    private ImageView iv_booth;
    private RelativeLayout rl_name;
    /**
     * Member list shown by the pager; both initEvents callers pass this same list, so onClick's
     * lookups by page index read what the pager shows.
     */
    private ArrayList<MemberBean.Params> Params = new ArrayList<>();
    /**
     * Id of the member a reading is filed under; -1 means none chosen yet, and case 20 then falls
     * back to the first member.
     */
    private int memberId = -1;
    private IconsAdapter mIconsAdapter;
    private String returnCode = null;
    /**
     * Angle the dial pointer last rotated to, so each new animation starts where the previous one
     * ended.
     */
    private float startDegree = 0; // 开始角度 ，这里我是从圆的左边开始

    /**
     * True while the device reports a measurement in progress; set by the testing and
     * start_measure broadcasts, cleared by stopTest and by the complete, error, busy, REtest and
     * disconnect paths.
     */
    private boolean isTesting=false;
    /**
     * Clock text written by the clock thread and read by handler case 0 on the main thread.
     */
    private String time;
    private WeakHandler mHandler;
    /**
     * Timestamp of the last completed reading; used as the key that stops the same reading being
     * stored twice in the net or local table.
     */
    private long submittime = 0;
    private int RQC_LOGIN = 10;

    private String accountId;
    private String password;
    private DatabaseDao dao;
    private CountDownTimer countDownTimer;
    private CountDownTimer startCountDownTimer;
    /**
     * Volatile so the clock loop sees at once when onDestroyView clears it or initEvents replaces
     * it.
     */
    private volatile Thread clock;
    //网络监听广播
    private NetworkConnectChangedReceiver networkConnectChangedReceiver;
    /**
     * Static, so every instance shares one presenter; each onCreate replaces it, and the static
     * WeakHandler calls it directly in case 20.
     */
    private static MeasureFragmentPresenter presenter;

    /**
     * Creates the handler here, on the main thread, so messages posted from the clock thread and
     * the receiver are handled on the main looper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is paired with the EventBus subscriber onMessageEvent, and undone in onDestroy.
        EventBus.getDefault().register(this); //注册事件
        presenter=new MeasureFragmentPresenter(this);
        mHandler = new WeakHandler(MeasureFragment.this);
        initRecevier();
    }

    /**
     * One dot button per member, indexed like the pager pages; rebuilt on every initEvents call.
     */
    private Button[] btns;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        //判断手机的屏幕尺寸
        if(getPhoneScreen()>6){
            Logger.e("这是华为手机");
            Logger.e("屏幕为"+getPhoneScreen());
           view = inflater.inflate(R.layout.fragment_measure_n, container, false);
        }else {
           view = inflater.inflate(R.layout.fragment_measure, container, false);
        }
        // Registered per view and undone in onDestroyView, so broadcasts only reach the fragment
        // while its views exist.
        getActivity().registerReceiver(receiver, Config.getfilter());
        dao = new DatabaseDao(getActivity());
        String phoneNumber = UtilSharedPreference.getStringValue(getActivity(), "phoneNumber", "");
        accountId = UtilSharedPreference.getStringValue(getActivity(), "accountid", "");
        password = UtilSharedPreference.getStringValue(getActivity(), "password", "");
        // Members are loaded from the database by the stored phone number; an empty number or no
        // match gives an empty list, which initEvents shows as no member.
        final ArrayList<MemberBean.Params> findmem = dao.findMemberByNumber(phoneNumber);
        Params.clear();
        Params.addAll(findmem);
        initUI(view);
        initEvents(Params);
        return view;
    }

    // Unregisters the receiver that onCreateView registered, and stops the clock.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
      getActivity().unregisterReceiver(receiver);
        clock = null;
    }

    /**
     * Cancels both command timers so no further sends reach the Bluetooth service after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
		// Clears every sticky event on the bus, including the EventBusMeasure and EventBusEvent
		// this fragment posts, before unregistering.
		EventBus.getDefault().removeAllStickyEvents(); //移除所有粘性事件
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(networkConnectChangedReceiver);
        if(startCountDownTimer!=null){
            startCountDownTimer.cancel();
        }
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
    }


/**
 * Runs on the main thread; when the network is connected it hands every locally stored reading,
 * together with the dao, to the presenter to resend.
 */
@Subscribe(threadMode = ThreadMode.MAIN)
public void onMessageEvent(Event event) {
    LogUtils.e("网络变化了");
    if(NetworkUtils.isNetworkConnected(getContext())){
        final ArrayList<LocalData> localList = dao.findlocalData();
        LogUtils.e("网络可以用了"+localList.size());
        presenter.postLocalData(localList,dao);
    }
}

    /**
     * 注册网络状态监听广播
     */
    private void initRecevier() {
        // Listens for Wi-Fi state and connectivity changes; registered on the host activity in
        // onCreate and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
        getActivity().registerReceiver(networkConnectChangedReceiver, filter);
    }

    //判断手机的屏幕尺寸
    @SuppressLint("NewApi")
    private double getPhoneScreen(){
        // Computes the diagonal in inches from the real pixel size divided by the dpi on each
        // axis, rounded to one decimal. For example, 1080 by 2340 pixels at 400 dpi gives 2.7 and
        // 5.85 inches, sqrt(7.29 + 34.2225) ≈ 6.44, rounded to 6.4.
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(point);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // point.x is an int and xdpi a float, so the division is done in floating point.
        double x = Math.pow(point.x/dm.xdpi, 2);
        double y = Math.pow(point.y/dm.ydpi, 2);
        double screenInches = Math.sqrt(x+y);
//小数点后保留一位
        screenInches = (double)(Math.round(screenInches*10))/10;
        return screenInches;
    }

    private void initUI(View view) {
        rl_name = (RelativeLayout) view.findViewById(R.id.rl_name);
        vp_icons = (ViewPager) view.findViewById(R.id.vp_icons);
        ll_point = (LinearLayout) view.findViewById(R.id.ll_point);
        tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
        iv_sex = (ImageView) view.findViewById(R.id.iv_sex);
        tv_high = (TextView) view.findViewById(R.id.tv_high);
        tv_low = (TextView) view.findViewById(R.id.tv_low);
        tv_heart = (TextView) view.findViewById(R.id.tv_heart);
        iv_rotate = (ImageView) view.findViewById(R.id.iv_rotate);
        tv_status = (TextView) view.findViewById(R.id.tv_status);
        iv_booth = (ImageView) view.findViewById(R.id.iv_booth);
        iv_start = (ImageView) view.findViewById(R.id.iv_start);
        tv_test = (TextView) view.findViewById(R.id.tv_test);
        tv_time = (TextView) view.findViewById(R.id.tv_time);

        rl_name.setOnClickListener(this);
        view.findViewById(R.id.iv_left).setOnClickListener(this);
        view.findViewById(R.id.iv_right).setOnClickListener(this);
        iv_start.setOnClickListener(this);
        tv_time.setOnClickListener(this);

        iv_booth.setOnClickListener(this);

        // Resets the pointer to 0 degrees, which shows the green image.
        setPointRotate(startDegree, 0);

        // Picks the Bluetooth icon from the connection state that MyApplication holds when the
        // view is built; handler cases 17 and 18 update it later.
        if(MyApplication.isConnect){
            iv_booth.setBackgroundResource(R.drawable.bluetooth);
        }else {
            iv_booth.setBackgroundResource(R.drawable.bluetooth_disconnect);
        }

    }

    /**
     * 根据登录状态初始化成员显示与翻页指示点
     *
     * @param params
     */
    private void initEvents(ArrayList<MemberBean.Params> params) {
        // Missing stored account id or password means not logged in: only then is the name area
        // clickable, which onClick uses to open the login screen.
        if(TextUtils.isEmpty(accountId)||TextUtils.isEmpty(password)){
            rl_name.setClickable(true);
            tv_time.setVisibility(View.GONE);
            tv_user_name.setText(getResources().getString(R.string.please_login_d));
            tv_user_name.setPadding(5, 5, 5, 5);
            tv_user_name.setBackgroundResource(R.drawable.tv_login_shape);
        }else {
            rl_name.setClickable(false);
            // The logged-in branch also starts a clock thread, one per call; a thread started
            // earlier exits because clock no longer points to it.
            iv_start.setClickable(true);
            // Refreshes the clock text every second. The thread only builds the string, and the
            // view is updated through the handler on the main thread. Only the newest clock runs,
            // until the view is destroyed.
            clock = new Thread() {
                public void run() {
                    while (clock == this) {
                        time = getNowTime(1) + " " + getNowTime(2);
                        mHandler.sendEmptyMessage(0);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            clock.start();
            // 主界面用户的头像与名字显示

            //判断集合中的成员是否为0
            if(params.size()==0){
                tv_user_name.setText(getResources().getString(R.string.no_member));
                iv_sex.setVisibility(View.GONE);

                // 主界面血压与脉搏数值显象
                tv_high.setText("0");
                tv_low.setText("000");
                tv_heart.setText("000");

            }
            // 集合中的成员不为0的时候
            else {
                tv_user_name.setText(params.get(0).getName());
                iv_sex.setVisibility(View.VISIBLE);
                // 判断用户的头像是否有显示
                if (params.get(0).getGender() == 2) {
                    iv_sex.setBackgroundResource(R.drawable.girl);
                } else if (params.get(0).getGender() == 1) {
                    iv_sex.setBackgroundResource(R.drawable.boy);
                } else {
                    iv_sex.setVisibility(View.GONE);
                }
            }
        }


        //去重复
        Tools.removeDuplicate(params);

        // 移除之前已经添加的点，否则下次进来又显示上次的点
        ll_point.removeAllViews();
        //给viewpager设置适配器
        mIconsAdapter = new IconsAdapter(getActivity(), params);
        vp_icons.setAdapter(mIconsAdapter);
        // 批量创建按钮
        btns = new Button[params.size()];
        // 批量添加数据按钮
        for (int i = 0; i < params.size(); i++) {
            View v = View.inflate(getActivity(), R.layout.point, null);
            btns[i] = (Button) v.findViewById(R.id.t);
            // 把inflater出来的view对象添加到ll_point线性布局之中
            ll_point.addView(v);
        }
        // 设置第一个点是选中状态
        if (params.size() > 0) {
            btns[0].setBackgroundResource(R.drawable.point_bg_d);
            MyApplication.mPosition = 0;
        }

        vp_icons.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
                // 当页面滚动状态发生变化，导致假界面停止滚动了，就会触发当前方法
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // 当页面滚动过程中，不停调用当前方法

            }

            @SuppressLint("NewApi")
            @Override
            public void onPageSelected(int arg0) {
                // 此方法表示页面被选中
                // 页面被选中的时候，就让点做出相应
                for (int i = 0; i < btns.length; i++) {
                    // Highlights only the selected page's dot and resets the others.
                    if (i == arg0) {
                        btns[i].setBackgroundResource(R.drawable.point_bg_d);
                    } else {
                        btns[i].setBackgroundResource(R.drawable.point_bg);
                    }
                    if(params.size()>0){
                        tv_user_name.setText(params.get(arg0).getName());
                        iv_sex.setVisibility(View.VISIBLE);
                        // 判断用户的头像是否有显示
                        if (params.get(arg0).getGender() == 2) {
                            iv_sex.setBackgroundResource(R.drawable.girl);
                        } else if (params.get(arg0).getGender() == 1) {
                            iv_sex.setBackgroundResource(R.drawable.boy);
                        } else {
                            iv_sex.setVisibility(View.GONE);
                        }
                        // 为了测量自动上传数据
                        memberId = params.get(arg0).getMemberid();
                        MyApplication.mPosition = arg0;
                        tv_high.setText("000");
                        tv_low.setText("000");
                        tv_heart.setText("000");
                        PreferenceUtils.setPrefBoolean(getContext(),SPEvent.DATA_CHANGE, true);
                        //圆形View色块发生变化 也就是圆形View刷新
                        broadcastSend("scrolling");
                    }
                }
            }
        });
    }

    /**
     * 设置箭头的倾斜
     */
    // 这次操作跟Android中的动画有关，需要用到Animation
    private void setPointRotate(float fromDegrees, float toDegrees) {

        // Picks the pointer image by target angle: 0 to -15 green_d, -15 to -60 green1, -60 to -90
        // blue, above 0 up to 30 orange, 30 to 60 red, 60 to 90 red_d. At exactly 90 no branch
        // matches, so the previous image stays.
        if (toDegrees > 0 && toDegrees < 30) {
            iv_rotate.setImageResource(R.drawable.orange);
        } else if (toDegrees == 0) {
            iv_rotate.setImageResource(R.drawable.green_d);
        } else if (toDegrees >= 30 && toDegrees < 60) {
            iv_rotate.setImageResource(R.drawable.red);
        } else if (toDegrees >= 60 && toDegrees < 90) {
            iv_rotate.setImageResource(R.drawable.red_d);
        }
        else if(toDegrees>=-15&&toDegrees<0){
            iv_rotate.setImageResource(R.drawable.green_d);
        }
        else if(toDegrees>=-60&&toDegrees<-15){
            iv_rotate.setImageResource(R.drawable.green1);
        }
        else if(toDegrees>=-90&&toDegrees<-60){
            iv_rotate.setImageResource(R.drawable.blue);
        }

        // Pivot is half the view's width and 90% of its height, so the pointer swings around a
        // point near its bottom.
        RotateAnimation mAnimation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.9f);

        mAnimation.setDuration(150);
        // 不重复
        mAnimation.setRepeatCount(0);
        // 设置动画效果 保持最后的效果
        mAnimation.setFillAfter(true);
        // 差值器
        // 线性的均匀速度
        LinearInterpolator lir = new LinearInterpolator();
        mAnimation.setInterpolator(lir);
        iv_rotate.startAnimation(mAnimation);

        startDegree = toDegrees;
    }


    // 实现前翻与后翻
    @Override
    public void onClick(View v) {
        // Only the left, right, name, start, time and Bluetooth views get this listener, in
        // initUI.
        switch (v.getId()) {
            case R.id.iv_left:
                int position = vp_icons.getCurrentItem();
                // Each pass sets the same page, so the net effect is one step back; on page 0
                // nothing changes.
                for (int i = 0; i < btns.length; i++) {
                    if (position != 0) {
                        int p = position - 1;
                        if (p >= 0) {
                            vp_icons.setCurrentItem(p);
                            tv_user_name.setText(Params.get(p).getName());
                        }
                    }
                }
                break;
            case R.id.iv_right:
                int position_r = vp_icons.getCurrentItem();
                for (int i = 0; i < btns.length; i++) {
                    // Moves one page forward unless already on the last dot's page; with an empty
                    // list btns has length 0 and the loop does nothing.
                    if (position_r != btns.length - 1) {
                        int p_r = position_r + 1;
                        if (p_r < btns.length) {
                            vp_icons.setCurrentItem(p_r);
                            tv_user_name.setText(Params.get(p_r).getName());
                        }
                    }
                }
                break;
            case R.id.rl_name:
                System.out.println("dianjile");
                // Only with no stored account id does a click close this activity and open the
                // login screen for result with request code RQC_LOGIN.
                if (MyApplication.acCountId == null || MyApplication.acCountId.equals("")) {
                    getActivity().finish();
                    IntentUtils.startActivityForResult(getActivity(), LoginActivity.class, RQC_LOGIN, null);
                }
                break;

            case R.id.iv_start:
                // Starting or stopping needs a connected device; otherwise a toast asks the user
                // to connect first.
                if(MyApplication.isConnect){
                    if (isTesting) {
                        LogUtils.i("----停止测试");
                        stopTest();
                    } else {
                        LogUtils.i("----开始测试");
                        startTest();
                    }
                }else {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.connect_first));
                }

                break;
            case R.id.tv_time:
                if (tv_time.getVisibility() == View.VISIBLE) {

                }
                break;
            case R.id.iv_booth:
                // When logged in and no member is chosen, the first member is picked so a later
                // reading has an owner.
                if (!MyApplication.acCountId.equals("") && !MyApplication.password.equals("") && memberId == -1) {
                    if(Params.size()>0){
                        memberId = Params.get(0).getMemberid();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void startTest(){
        // Clears the last readings and status before a new measurement starts.
        tv_high.setText("000");
        tv_heart.setText("000");
        tv_low.setText("000");
        tv_status.setText("");
        byte[] sum = new byte[]{(byte)0xBE,(byte)0xB0,(byte)0x01,(byte)0xC0,(byte)0x36};
        String s="FFA0";
        final byte[] bytes = StringUtils.hexStringToByteArray(s);

        //获取当前连接的设备名称
        String connectName = PreferenceUtils.getPrefString(getContext(), BluetoothService.CONNECT_NAME, BluetoothService.name);
        // The stored device name defaults to BluetoothService.name, so with nothing stored the
        // single command is sent once; any other name gets the repeated command.
        if(TextUtils.equals(connectName,BluetoothService.name)){
            MyApplication.bleService.send(sum);
        }
        else{
            if(startCountDownTimer==null){
                //10秒内每秒重复发送开始测量指令
                startCountDownTimer = new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        MyApplication.bleService.send(bytes);
                    }
                    public void onFinish() {
                    }
                };

            }
            startCountDownTimer.start();
        }
    }

    public void stopTest(){
        byte[] sum = new byte[]{(byte)0xBE,(byte)0xB0,(byte)0x01,(byte)0xC1,(byte)0x68};
        String s="0000000000000000000000000000000000000000";
        // Logs the length of the hex string, which is 40 characters.
        Logger.e(s.length()+" ");
        final byte[] bytes = StringUtils.hexStringToByteArray(s);

        //获取当前连接的设备名称
        String connectName = PreferenceUtils.getPrefString(getContext(), BluetoothService.CONNECT_NAME, BluetoothService.name);
        // Same device choice as startTest: the default name gets one command and an immediate
        // button label reset; otherwise the label is reset later by the REtest broadcast.
        if(TextUtils.equals(connectName,BluetoothService.name)){
            MyApplication.bleService.send(sum);
            tv_test.setText(getString(R.string.start_test));
        }else{
            if(countDownTimer==null){
                //10秒内每2秒重复发送停止测量指令
                countDownTimer = new CountDownTimer(10000, 2000) {
                    public void onTick(long millisUntilFinished) {
                        MyApplication.bleService.send(bytes);
                    }
                    public void onFinish() {
                    }
                };
            }
            countDownTimer.start();

        }


        //不管是否返回了停止，就认为停止了
        isTesting = false;
        Logger.e("-------stop:"+BlueTools.bytesToHexString(sum));
    }

    /**
     * Formats the current time by code: 1 gives yyyy-MM-dd, 2 HH:mm, 3 HH:mm:ss and 4 the date
     * with seconds. The clock uses 1 and 2 joined by a space, and test_complete uses 4.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getNowTime(int i) {
        String time = null;
        SimpleDateFormat sp = null;
        switch (i) {
            case 1:
                sp = new SimpleDateFormat("yyyy-MM-dd");
                break;
            case 2:
                sp = new SimpleDateFormat("HH:mm");
                break;
            case 3:
                sp = new SimpleDateFormat("HH:mm:ss");
                break;
            case 4: // 日期加时间
                sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                break;
            default:
                break;
        }

        Date d = new Date(System.currentTimeMillis());
        time = sp.format(d);
        return time;
    }

    /**
     * 发送广播
     */
    private void broadcastSend(String admin) {
        // Sends an app-wide broadcast whose action is the given string; the scrolling action sent
        // from onPageSelected comes back to this fragment's own receiver as handler case 32.
        Intent inte = new Intent(admin);
        getActivity().sendBroadcast(inte);
    }

    // 初始化接受广播
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        // Most actions only post a what-code to mHandler, so view updates driven by device data
        // happen in one place.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "refresh_member":
                    LogUtils.i("==刷新列表");
                    // A member refresh forgets the chosen member and empties the list; handler
                    // case 1 refills it from MyApplication.params and rebuilds the pager.
                    memberId = -1;
                    Params.clear();
                    mHandler.sendEmptyMessage(1);

                    break;
                case "refresh_local":
                    LogUtils.i("接受本地数据");

                    break;
                case "success":
                    mHandler.sendEmptyMessage(17);
                    break;
                case "disconnected":
                    mHandler.sendEmptyMessage(18);
                    break;
                case "shoudong_duankai":
                    mHandler.sendEmptyMessage(18);
                    // 上位机主动断开
                    break;
                case "testing":
                    tv_test.setText(getString(R.string.stop));
                    isTesting = true;
                    mHandler.sendEmptyMessage(19);
                    break;
                case "test_complete":
                    // 测量完成
                    if (isTesting) {
                        // The timestamp is taken at second precision from the formatted current
                        // time and becomes the duplicate key for storage.
                        submittime=TimeMethodUtils.getTimelong(getNowTime(4));
                        tv_test.setText(getString(R.string.start_test));
                        isTesting = false;
                        mHandler.sendEmptyMessage(20);
                        Logger.i("测量结束");
                        //接收到数据 存到 个历史列表（或者自动上传）
                        PreferenceUtils.setPrefBoolean(getContext(), SPEvent.DATA_CHANGE, true);
                        EventBusMeasure eventBusMeasure = new EventBusMeasure();
                        eventBusMeasure.time=submittime;
                        // Sticky, so a subscriber that registers later still receives the latest
                        // measurement time.
                        EventBus.getDefault().postSticky(eventBusMeasure);
                    }
                    break;
                case "test_error":
                    // 测量出错
                    tv_test.setText(getString(R.string.start_test));
                    isTesting = false;
                    mHandler.sendEmptyMessage(21);
                    break;

                case "device_busy":
                    tv_test.setText(getString(R.string.start_test));
                    isTesting = false;
                    break;
                case "scrolling":
                    mHandler.sendEmptyMessage(32);
                    break;
                case "no_member":
                    memberId = -1;
                    tv_status.setText("");
                    break;

                // Ends a stop sequence: resets the button label and stops resending the stop
                // command.
                case "REtest":
                    tv_test.setText(getString(R.string.start_test));
                    isTesting = false;
                    if(countDownTimer!=null){
                        countDownTimer.cancel();
                    }
                    break;
                // The device has begun measuring, so the repeated start command is no longer
                // needed.
                case "start_measure":
                    tv_test.setText(getString(R.string.stop));
                    isTesting = true;
                    if(startCountDownTimer!=null){
                        startCountDownTimer.cancel();
                    }
                    break;
                case "send_succ":
                    break;
            }
        }
    };

    /**
     * Any RESULT_OK, whatever the request code, makes the home activity reload members, which
     * reaches this fragment again through refresh_member.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 切换账号
        switch (resultCode) {
            case Activity.RESULT_OK:
                HomeActivity.getHomeActivity().getMembers(true);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks data as changed and posts a sticky event so a screen that subscribes later still sees
     * that the data changed.
     */
    @Override
    public void showPostMeasureDataOk(String respond) {
      LogUtils.e("上传数据成功");

        //绘图界数据更新
        PreferenceUtils.setPrefBoolean(getContext(), SPEvent.DATA_CHANGE, true);
        EventBusEvent eventBusEvent = new EventBusEvent();
        EventBus.getDefault().postSticky(eventBusEvent);
    }

    @Override
    public void showPostMeasureDataError() {
        // An empty returnCode makes handler case 2 treat the upload as failed and keep the reading
        // locally.
        returnCode = "";
        mHandler.sendEmptyMessage(2);
    }

    /**
     * Static nested handler holding the fragment weakly, so queued messages do not keep a
     * destroyed fragment in memory. Codes 0 and 32 come from the clock thread and the pager, 2
     * from a failed upload, and 1 and 17 to 21 from broadcasts.
     */
    private static class WeakHandler extends Handler{
        private WeakReference<MeasureFragment> mReference;
        WeakHandler(MeasureFragment measureFragment) {
            mReference = new WeakReference<>(measureFragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    // Case 0 shows the time string the clock thread built just before sending the
                    // message.
                    mReference.get().tv_time.setText(mReference.get().time);
                    break;
                case 1:
                    // 刷新列表
                    mReference.get().tv_high.setText("000");
                    mReference.get().tv_heart.setText("000");
                    mReference.get().tv_low.setText("000");

                    // Case 1 appends MyApplication.params to the list the receiver has just
                    // cleared, then rebuilds the dots, pager and clock through initEvents.
                    if (MyApplication.params.size() > 0) {
                        for (int i = 0; i < MyApplication.params.size(); i++) {
                            mReference.get().Params.add(MyApplication.params.get(i));
                        }
                    } else if (MyApplication.params.size() == 0) {
                        mReference.get().Params.clear();
                    }

                    mReference.get().initEvents(mReference.get().Params);
                    break;
                case 2:
                  // Saves locally when the code is empty or Tools.getErrorCode does not give "0";
                  // showPostMeasureDataError sets an empty code, so that path always saves.
                  if (TextUtils.isEmpty(mReference.get().returnCode) || !Tools.getErrorCode(mReference.get().returnCode).equals("0")) {
                        saveLocalData();
                    }
                    break;
                case 17:
                    LogUtils.i("##连接成功");
                    mReference.get().iv_booth.setBackgroundResource(R.drawable.bluetooth);
                    //设置当前activity不熄屏
                    mReference.get().getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 18:
                    LogUtils.i("##断开连接");
                    mReference.get().iv_booth.setBackgroundResource(R.drawable.bluetooth_disconnect);
                    // 断开连接，改变测试状态
                    mReference.get().tv_test.setText(mReference.get().getString(R.string.start_test));
                    mReference.get().tv_status.setText("");
                    mReference.get().tv_high.setText("000");
                    mReference.get().tv_heart.setText("000");
                    mReference.get().tv_low.setText("000");
                    // A disconnect also ends any running test and clears the readings.
                    mReference.get().isTesting = false;
                    break;
                case 19:
                    mReference.get().tv_high.setText("000");
                    mReference.get().tv_heart.setText("000");
                    mReference.get().tv_low.setText(""+MyApplication.low_press);
                    mReference.get().tv_status.setText("");
                    System.out.println("jiaodu:"+(MyApplication.low_press-90));
                    // During a test the live value drives the pointer to the value minus 90,
                    // capped at 90: 120 gives 30 (red), 50 gives -40 (green1), and 200 is capped
                    // at 90.
                    mReference.get().setPointRotate(mReference.get().startDegree, MyApplication.low_press - 90 > 90 ? 90 : MyApplication.low_press - 90);
                    break;
                case 20:
                    mReference.get().tv_high.setText(""+MyApplication.high_press);
                    mReference.get().tv_low.setText(""+MyApplication.low_press);
                    mReference.get().tv_heart.setText(""+MyApplication.heart);

                    // 3，当开始测量之后
                    int height = MyApplication.high_press;
                    int low = MyApplication.low_press;
                    // Above 180 and above 110 sets heavy pressure at 75 degrees. Pairs that fit
                    // neither this nor the bands below fall to the outer else: 150/80 or 190/100
                    // show high blood pressure at 15 degrees.
                    if(height >180&&low>110){
                        mReference.get().setPointRotate(mReference.get().startDegree, 75);
                        mReference.get().tv_status.setText(mReference.get().getString(R.string.heavy_pressure));
                        mReference.get().tv_status.setTextColor(Color.parseColor("#F01E1E"));
                    }
                    else if ((height <= 140 && low <= 90) || (height <= 160 && height > 140 && low <= 100 && low > 90)
                            || (height <= 180 && height > 160 && low <= 110 && low > 100)) {
                        // Inside this branch both values are at most 140/90, or in the light or
                        // middle band. 85/55 is low (-75), 130/70 is normal (-35), 150/95 is light
                        // (15), 170/105 is middle (45), and any mixed pair within 140/90 such as
                        // 85/70 falls to the last else, which is also shown as normal.
                        if (height <= 90 && low <= 60) {
                            mReference.get().setPointRotate(mReference.get().startDegree,-75);
                            mReference.get().tv_status.setText(mReference.get().getString(R.string.low_blood_pressure));
                            mReference.get().tv_status.setTextColor(Color.parseColor("#4794EE"));
                        } else if ((height <= 140 &&height > 90)&&(low<=90 &&low>60)) {
                            mReference.get().setPointRotate(mReference.get().startDegree, -35);
                            mReference.get().tv_status.setText(mReference.get().getString(R.string.normal));
                            mReference.get().tv_status.setTextColor(Color.parseColor("#7CDE56"));
                        } else if ((height <= 160 &&height>140)&&(low<=100&&low>90)) {
                            mReference.get().setPointRotate(mReference.get().startDegree, 15);
                            mReference.get().tv_status.setText(mReference.get().getString(R.string.light_pressure));
                            mReference.get().tv_status.setTextColor(Color.parseColor("#FE9901"));
                        } else if ((height <= 180 &&height>160)&&(low<=110&&low>100)) {
                            mReference.get().setPointRotate(mReference.get().startDegree, 45);
                            mReference.get().tv_status.setText(mReference.get().getString(R.string.middinle_pressure));
                            mReference.get().tv_status.setTextColor(Color.parseColor("#FD514C"));
                        } else {
                            mReference.get().setPointRotate(mReference.get().startDegree, -35);
                            mReference.get().tv_status.setText(mReference.get().getString(R.string.normal));
                            mReference.get().tv_status.setTextColor(Color.parseColor("#7CDE56"));
                        }
                    } else {
                        mReference.get().setPointRotate(mReference.get().startDegree,15);
                        mReference.get().tv_status.setText(mReference.get().getString(R.string.high_blood_pressure));
                        mReference.get().tv_status.setTextColor(Color.parseColor("#FE9901"));
                    }
                    // 4，上传服务器
                    if (mReference.get().Params.size() > 0) {
                        // With no member chosen yet, the reading is filed under the first
                        // member in the list, online or kept offline.
                        if (mReference.get().memberId == -1) {
                            mReference.get().memberId = mReference.get().Params.get(0).getMemberid();
                        }

                        // Online, a reading whose timestamp is not yet in the net table is
                        // recorded there first and then posted, so a repeated case 20 for the same
                        // reading is not uploaded twice.
                        if (HttpUtils.isNetworkConnected(mReference.get().getActivity())) {

                            if (mReference.get().Params.size() > 0) {

                                if(!mReference.get().dao.selectnetDatatime(mReference.get().submittime)){
                                    //保存数据到映射表(只能保存到本地)
                                    mReference.get().dao.addNetData(MyApplication.acCountId, mReference.get().memberId, MyApplication.low_press, MyApplication.high_press, MyApplication.heart, mReference.get().submittime);
                                    presenter.postMeasureData("http://api.example/",mReference.get().submittime,MyApplication.acCountId,mReference.get().memberId,MyApplication.low_press,MyApplication.high_press,MyApplication.heart,MyApplication.JPushID);
                                }
                            }
                        } else {
                            Logger.e("保存本地数据");
                            //无网络，保存数据到本地
                            mReference.get().dao.addLocalData(MyApplication.acCountId,mReference.get().memberId,MyApplication.low_press,MyApplication.high_press,MyApplication.heart,mReference.get().submittime);
                            PreferenceUtils.setPrefBoolean(mReference.get().getContext(), SPEvent.DATA_CHANGE, true);
                            //绘图界面数据发生变化
                            EventBusEvent eventBusEvent = new EventBusEvent();
                            EventBus.getDefault().postSticky(eventBusEvent);
                        }

                    }

                    break;
                case 21:
                    // 5，测量错误之后开始如下错误
                    mReference.get().tv_high.setText("000");
                    mReference.get().tv_low.setText("000");
                    mReference.get().tv_heart.setText("000");
                    showErrorToast();
                    break;
                case 32:
                    // Case 32 moves the pager back to the stored position and takes the member id
                    // from MyApplication.params at that position, not from the local list.
                    if (MyApplication.mPosition != -1) {
                        mReference.get().vp_icons.setCurrentItem(MyApplication.mPosition);
                        mReference.get().memberId = MyApplication.params.get(MyApplication.mPosition).getMemberid();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Adds the current reading to the local table only if its timestamp is not already there,
         * so a repeated failure report stores it once.
         */
        private void saveLocalData() {
            Logger.e("数据保存本地");
            if(!mReference.get().dao.selectlocalDatatime(mReference.get().submittime)){
                //上传失败，保存数据
                mReference.get().dao.addLocalData(MyApplication.acCountId,mReference.get().memberId,MyApplication.low_press,MyApplication.high_press,MyApplication.heart,mReference.get().submittime);
            }
        }

        private void showErrorToast() {
            // Reads the stored error code, default 0: 0 shows the generic error, 1 to 7 add a
            // matching detail text, and any other value shows no toast.
            int errorCode = PreferenceUtils.getPrefInt(mReference.get().getActivity(), "ERROR_CODE", 0);
            switch (errorCode) {
                case 0:
                    ToastUtils.showHRX(mReference.get().getActivity(), mReference.get().getActivity().getResources().getString(R.string.test_error));
                    break;
                case 1:
                    ToastUtils.showHRX(mReference.get().getActivity(), mReference.get().getActivity().getResources().getString(R.string.test_error) + mReference.get().getString(R.string.error_code1));
                    break;
                case 2:
                    ToastUtils.showHRX(mReference.get().getActivity(), mReference.get().getActivity().getResources().getString(R.string.test_error) + mReference.get().getString(R.string.error_code2));
                    break;
                case 3:
                    ToastUtils.showHRX(mReference.get().getActivity(), mReference.get().getActivity().getResources().getString(R.string.test_error) + mReference.get().getString(R.string.error_code3));
                    break;
                case 4:
                    ToastUtils.showHRX(mReference.get().getActivity(), mReference.get().getActivity().getResources().getString(R.string.test_error) + mReference.get().getString(R.string.error_code4));
                    break;
                case 5:
                    ToastUtils.showHRX(mReference.get().getActivity(), mReference.get().getActivity().getResources().getString(R.string.test_error) + mReference.get().getString(R.string.error_code5));
                    break;
                case 6:
                    ToastUtils.showHRX(mReference.get().getActivity(), mReference.get().getActivity().getResources().getString(R.string.test_error) + mReference.get().getString(R.string.error_code6));
                    break;
                case 7:
                    ToastUtils.showHRX(mReference.get().getActivity(), mReference.get().getActivity().getResources().getString(R.string.test_error) + mReference.get().getString(R.string.error_code7));
                    break;
                default:
                    break;
            }
        }
    }
}
