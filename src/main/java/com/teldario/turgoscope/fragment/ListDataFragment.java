/*
 * Lists readings newest first in a ListView and broadcasts the values of a tapped row. The list
 * shown is the very object held in MyApplication.listDatas, or in MyApplication.listlocal when the
 * former is empty, so sorting and clearing here change that shared list too. Broadcasts reload the
 * list, switch it to local data or empty it. initData always leaves an adapter in place, which the
 * no_member branch depends on.
 */
package com.teldario.turgoscope.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.adapter.ListDataAdapter;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.DataBean.ListData;
import com.teldario.turgoscope.config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListDataFragment extends Fragment {
    private ListView lv_data;
    private ListDataAdapter adapter;
    /**
     * Replaced by reference, not copied, whenever a new source is chosen.
     */
    private ArrayList<ListData> listdata = new ArrayList<ListData>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);
        getActivity().registerReceiver(receiver, Config.getfilter());
        lv_data = (ListView) view.findViewById(R.id.lv_data);
        if (MyApplication.listDatas.size() == 0) {
            listdata = MyApplication.listlocal;
        } else {
            listdata = MyApplication.listDatas;
        }
        initData();
        return view;
    }


    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context contextR, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "refresh_data":
                    listdata = new ArrayList<ListData>();
                    // Without members the list stays a new empty one, and the else branch of
                    // initData shows it empty.
                    if (MyApplication.params.size() > 0) {
                        listdata = MyApplication.listDatas;
                    }
                    initData();
                    break;
                case "refresh_local_data":
                    loadlocal();
                    break;
                case "no_member":
                    // Clears the current source list in place; the adapter already exists because
                    // initData ran in onCreateView.
                    listdata.clear();
                    adapter.setData(listdata);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    private void initData() {
        if (MyApplication.params.size() > 0) {
            Collections.sort(listdata, new Comparator<ListData>() {
                @Override
                public int compare(ListData o1, ListData o2) {
                    // Sorts in descending datetime order: a newer o2 returns 1 and is placed
                    // first. For example, times 5 and 9 end up ordered 9, 5.
                    return o2.getDatetime() > o1.getDatetime() ? 1 : (o1.getDatetime() == o2.getDatetime() ? 0 : -1);
                }
            });
            if (adapter == null) {
                adapter = new ListDataAdapter(getActivity(), listdata);
                lv_data.setAdapter(adapter);
            } else {
                adapter.setData(listdata);
            }
            // The click listener is set only on this branch.
            adapter.setListener(listener);
        } else {
            // Empties the source list object itself, not a copy.
            listdata.clear();
            if (adapter == null) {
                adapter = new ListDataAdapter(getActivity(), listdata);
                lv_data.setAdapter(adapter);
            } else {
                adapter.setData(listdata);
            }
        }
    }

    private ListDataAdapter.OnItemClickListener listener = new ListDataAdapter.OnItemClickListener() {

        @Override
        public void onClick(int position) {
            // position indexes listdata, the same list handed to the adapter; each value is cast
            // to int before it is sent.
            sendBroadCast("show_data", "high_press", (int) listdata.get(position).getBloodpressure_high(), "low_press", (int) listdata.get(position).getBloodpressure_low(), "heart", (int) listdata.get(position).getHeart_rate());
        }
    };

    /**
     * Removes later entries that equal an earlier one in high pressure, low pressure and datetime;
     * heart rate is not compared. j runs downward, so a removal never shifts an index still to be
     * checked. For example, [A, B, A'] with A' matching A becomes [A, B].
     */
    public static void removeDuplicateGatt(List<ListData> list) {
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(j).getBloodpressure_high() == list.get(i).getBloodpressure_high() && list.get(j).getBloodpressure_low() == list.get(i).getBloodpressure_low() && list.get(j).getDatetime() == list.get(i).getDatetime()) {
                    list.remove(j);
                }
            }
        }
    }

    public void loadlocal() {
        listdata = new ArrayList<ListData>();
        // With no members, listdata is left as a new empty list and initData is not called, so the
        // adapter keeps showing its earlier data.
        if (MyApplication.params.size() > 0) {
            listdata = MyApplication.listlocal;
            initData();
        }
    }

    /**
     * 发送广播，携带三个整型数据
     */
    private void sendBroadCast(String action, String key1, int value1, String key2, int value2, String key3, int value3) {
        Intent i = new Intent(action);
        i.putExtra(key1, value1);
        i.putExtra(key2, value2);
        i.putExtra(key3, value3);
        getActivity().sendBroadcast(i);
    }
}
