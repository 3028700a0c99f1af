/*
 * Lists the members held in MyApplication.params and opens AddMemberActivity to add or edit one.
 * The list is bound lazily: initData builds the adapter the first time the page becomes visible
 * after its view exists. After that it refreshes only while MyApplication.isRefreshMemberData is
 * set. Additions and edits come back through onActivityResult, which rebinds from
 * MyApplication.params. A refresh_member broadcast reloads the list through initData.
 */
package com.teldario.turgoscope.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.activity.AddMemberActivity;
import com.teldario.turgoscope.adapter.MembersAdapter;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.MemberBean;
import com.teldario.turgoscope.util.ToastUtils;

import java.util.ArrayList;

/**
 * 类描述：成员界面
 */
public class MemberFragment extends Fragment implements View.OnClickListener {

    /**
     * Intent extra key under which the clicked row's position is passed to AddMemberActivity in
     * edit mode.
     */
    public static String MEMBER_POSITION = "member_positionn";
    private ListView lv_members;
    private MembersAdapter mAdapter;
    private ArrayList<MemberBean.Params> params = new ArrayList<>();
    /**
     * Request codes that let onActivityResult tell whether the returning AddMemberActivity was
     * opened to add a member (100) or to edit one (101).
     */
    private int RQ_ADD_MEMBER = 100;
    private int RQ_EDITER_MEMBER = 101;
    /**
     * Row index of the member last opened for editing.
     */
    private int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member, null, false);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        ImageView iv_add = (ImageView) view.findViewById(R.id.iv_add);
        iv_add.setOnClickListener(this);
        lv_members = (ListView) view.findViewById(R.id.lv_members);

    }

    /**
     * Visibility can be reported before onCreateView has run; the lv_members null check in
     * initData turns that early call into a no-op.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            initData();
        }


    }

    /**
     * Builds the adapter with a row click handler that stores the clicked member in
     * MyApplication.pa and opens the editor in edit_member mode. Once the adapter exists, data is
     * pushed again only while isRefreshMemberData is true. The flag is then cleared, so the next
     * visibility change does not reload the list.
     */
    public void initData() {
        if (lv_members != null) {
            // Assigns the shared list itself, so from here on params and MyApplication.params are
            // the same object.
            params = MyApplication.params;
            if (mAdapter == null) {
                mAdapter = new MembersAdapter(params, new MembersAdapter.MemberOnClickListener() {
                    @Override
                    public void onMemberClick(MemberBean.Params pa, int p) {
                        position = p;
                        MyApplication.pa = pa;
                        Intent it = new Intent(getContext(), AddMemberActivity.class);
                        it.putExtra("into_Member", "edit_member");
                        it.putExtra(MemberFragment.MEMBER_POSITION, position);
                        startActivityForResult(it, RQ_EDITER_MEMBER);
                    }
                });
                lv_members.setAdapter(mAdapter);
            } else if (MyApplication.isRefreshMemberData) {
                mAdapter.setData(MyApplication.params);
                //防止重复数据
                MyApplication.isRefreshMemberData = false;
            }

        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contextR, Intent intent) {
            // Only refresh_member is handled; params is emptied before initData runs.
            if (intent.getAction().equals("refresh_member")) {
                Log.i("dev", "刷新成员数据");
                params.clear();
                initData();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add:
                // Adding a member needs a logged-in state, taken here as both phoneNumber and
                // acCountId being non-empty; otherwise a please-login toast is shown.
                if (!MyApplication.phoneNumber.equals("") && !MyApplication.acCountId.equals(""))//available login
                {
                    Intent it = new Intent(getActivity(), AddMemberActivity.class);
                    it.putExtra("into_Member", "add_member");
                    startActivityForResult(it, RQ_ADD_MEMBER);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    ToastUtils.show(getActivity(), getResources().getString(R.string.please_login));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes rebind from MyApplication.params on RESULT_OK, because the list is
        // read from there and not from the returned Intent. Any other result leaves the list
        // unchanged.
        if (requestCode == RQ_ADD_MEMBER && resultCode == Activity.RESULT_OK) {
            initDataChange(MyApplication.params);

        } else if (requestCode == RQ_EDITER_MEMBER && resultCode == Activity.RESULT_OK) {
            initDataChange(MyApplication.params);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the given list and does nothing before the view exists. If no adapter exists yet, it
     * creates one with the same edit click handler as initData; otherwise it replaces the
     * adapter's data.
     */
    public void initDataChange(ArrayList<MemberBean.Params> params) {


        if (lv_members != null) {
            if (mAdapter == null) {
                mAdapter = new MembersAdapter(params, new MembersAdapter.MemberOnClickListener() {
                    @Override
                    public void onMemberClick(MemberBean.Params pa, int p) {
                        position = p;
                        MyApplication.pa = pa;
                        Intent it = new Intent(getContext(), AddMemberActivity.class);
                        it.putExtra("into_Member", "edit_member");
                        it.putExtra(MemberFragment.MEMBER_POSITION, position);
                        startActivityForResult(it, RQ_EDITER_MEMBER);
                    }
                });
                lv_members.setAdapter(mAdapter);

            } else if (mAdapter != null) {
                mAdapter.setData(params);
            }
        }

    }
}
