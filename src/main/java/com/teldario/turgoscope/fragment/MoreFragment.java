/*
 * Shows the settings page: Bluetooth status with a connect toggle, the logged-in account, password
 * change, about, and logout. Login state comes from MyApplication.phoneNumber; initEvents uses it
 * to show or hide the account row and exit button, and the login_succ broadcast reruns initEvents.
 * Logout asks for confirmation, then either calls MoreFragmentPresenter.shieldingJPUSH or goes
 * straight to showShieldingJPUSHSuccessful. That method clears the account, its members and
 * preferences and opens LoginActivity only when the reply's error field is 0.
 */
package com.teldario.turgoscope.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.activity.AboutActivity;
import com.teldario.turgoscope.activity.ChangePwdActivity;
import com.teldario.turgoscope.activity.LoginActivity;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.db.DatabaseDao;
import com.teldario.turgoscope.util.IntentUtils;
import com.teldario.turgoscope.util.PreferenceUtils;
import com.teldario.turgoscope.util.UtilSharedPreference;
import com.orhanobut.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：更多界面
 */
public class MoreFragment extends Fragment implements View.OnClickListener, MoreFragmentPresenter.MoreFramentView {

    private TextView tv_connect_status;
    private TextView tv_account;
    private LinearLayout ll_exit;
    private ImageView iv_connect_status;
    private MoreFragmentPresenter presenter;
    private RelativeLayout rl_account_info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the layout is inflated, so the exit dialog always has a presenter to
        // call.
        presenter = new MoreFragmentPresenter(this);
        View view = inflater.inflate(R.layout.fragment_more, null);
        initUI(view);

        return view;
    }

    private void initUI(View view) {
        tv_connect_status = (TextView) view.findViewById(R.id.tv_connect_status);
        iv_connect_status = (ImageView) view.findViewById(R.id.iv_connect_status);
        tv_account = (TextView) view.findViewById(R.id.tv_account);

        ll_exit = (LinearLayout) view.findViewById(R.id.ll_exit);
        rl_account_info = (RelativeLayout) view.findViewById(R.id.rl_account_info);
        view.findViewById(R.id.rl_connect).setOnClickListener(this);
        view.findViewById(R.id.rl_reset_pwd).setOnClickListener(this);
        view.findViewById(R.id.rl_about).setOnClickListener(this);
        ll_exit.setOnClickListener(this);

        initEvents();
    }

    private void initEvents() {
        // A non-empty phoneNumber counts as logged in. onClick and the exit dialog later use the
        // visibility of the account row set here as their login test.
        if (!MyApplication.phoneNumber.equals(""))//available login
        {
            rl_account_info.setVisibility(View.VISIBLE);
            ll_exit.setVisibility(View.VISIBLE);
            //设置账户
            tv_account.setText(MyApplication.phoneNumber);
        } else {
            rl_account_info.setVisibility(View.GONE);
            ll_exit.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_connect:
                // Toggles the link. When connected, it disconnects and stops the service timer.
                // Otherwise it connects to the saved device_address, or starts a scan when no
                // address is saved.
                if (MyApplication.isConnect) {
                    System.out.println("==点击断开蓝牙");
                    MyApplication.bleService.disconnect();
                    MyApplication.bleService.stopTimer();
                } else {
                    System.out.println("==点击连接蓝牙");
                    if (MyApplication.device_address != null) {
                        MyApplication.bleService.connect(MyApplication.device_address);
                    } else {
                        MyApplication.bleService.ScanBLE(true);
                    }

                }
                break;
            case R.id.rl_reset_pwd:
                // Password change is offered only while the account row is shown, that is, while
                // logged in.
                if (rl_account_info.getVisibility() == View.VISIBLE)
                    IntentUtils.startActivity(getActivity(), ChangePwdActivity.class);
                break;
            case R.id.rl_about:
                IntentUtils.startActivity(getActivity(), AboutActivity.class);
                break;
            case R.id.ll_exit:

                showExitDialog();
                break;
        }
    }

    private void showExitDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.no_title);
        Window win = dialog.getWindow();
        assert win != null;
        win.setWindowAnimations(R.style.dialog_menu_animstyle);
        //设置点击外部是否能返回取消
        dialog.setCanceledOnTouchOutside(true);
        //获取布局xml以view对象显示
        View view = View.inflate(getActivity(), R.layout.my_dialog, null);
        TextView tv_dialog_info = (TextView) view.findViewById(R.id.tv_toptitle_poptip);
        tv_dialog_info.setText(R.string.exit_account);
        dialog.setContentView(view);
        dialog.show();

        // The left button cancels by just closing the dialog.
        view.findViewById(R.id.textview_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        view.findViewById(R.id.textview_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //退出登录，上传给后台
                if (rl_account_info.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(MyApplication.JPushID)) {
                    presenter.shieldingJPUSH();
                } else if (rl_account_info.getVisibility() == View.VISIBLE) {
                    // Without a push ID there is no push to switch off, so the logout runs at once.
                    showShieldingJPUSHSuccessful("{\"error\":0}");
                }
            }
        });
    }

    /**
     * Parses the reply's error field, defaulting to -3 when it is missing or the reply is not
     * JSON, so only an explicit 0 logs out. Any other value shows the network error toast and
     * keeps the session.
     */
    @Override
    public void showShieldingJPUSHSuccessful(String respond) {
        Logger.json(respond);
        Logger.e("成功屏蔽推送");
        int error = -3;
        try {
            JSONObject obj = new JSONObject(respond);
            error = obj.getInt("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (error == 0) {
            //退出登录

            if (MyApplication.isConnect) {
                MyApplication.bleService.disconnect();
            }
            UtilSharedPreference.remove(getActivity(), "phoneNumber");
            UtilSharedPreference.remove(getActivity(), "accountid");
            UtilSharedPreference.remove(getActivity(), "password");
            MyApplication.params.clear();
            //清除数据库中该账户的成员
            DatabaseDao dao = new DatabaseDao(getContext());
            // Must run before phoneNumber is blanked on the next line, because the members to
            // delete are looked up by that number.
            dao.clearMemberByNumber(MyApplication.phoneNumber);
            MyApplication.phoneNumber = "";

            PreferenceUtils.clearPreference(getContext());
            // The hosting activity is finished and LoginActivity is started in its place.
            getActivity().finish();
            IntentUtils.startActivityAndFinish(getActivity(), LoginActivity.class);

        } else Toast.makeText(getContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * On request failure the session is kept and only a toast is shown.
     */
    @Override
    public void showShieldingJPUSHError() {
        Toast.makeText(getContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * The success action sets the connected icon and text. Both disconnected and shoudong_duankai
     * set the disconnected state, and login_succ refreshes the account views; other actions are
     * ignored. Text comes from getActivity(), so the fragment has to be attached when a broadcast
     * arrives.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contextR, Intent intent) {
            switch (intent.getAction()) {
                case "success":
                    //已连接
                    iv_connect_status.setBackgroundResource(R.drawable.bluetooth);
                    tv_connect_status.setText(getActivity().getString(R.string.has_connect));
                    break;
                case "disconnected":
                case "shoudong_duankai":
                    //未连接
                    iv_connect_status.setBackgroundResource(R.drawable.bluetooth_disconnect);
                    tv_connect_status.setText(getActivity().getString(R.string.no_connect));
                    break;
                case "login_succ":
                    initEvents();
                    break;
            }
        }
    };
}
