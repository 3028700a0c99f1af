/*
 * Shows blood pressure and heart rate readings as charts: a fixed grid (ChartView_lei) with day
 * labels 1 to 31 and y labels 180 down to 30, plus a curve view (ChartView_wai) built from
 * ListData items. Both views need their container's measured size, so each is first added from a
 * pre-draw listener, guarded by hasMeasured1 or hasMeasured so that it runs once. After that,
 * broadcasts received by the registered receiver copy the readings held in MyApplication and
 * redraw the curve. They clear the curve instead when MyApplication.params is empty.
 */
package com.teldario.turgoscope.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.DataBean.ListData;
import com.teldario.turgoscope.config.Config;
import com.teldario.turgoscope.curve.ChartView_lei;
import com.teldario.turgoscope.curve.ChartView_wai;
import com.teldario.turgoscope.curve.PointBean;
import com.teldario.turgoscope.util.TimeMethodUtils;

import java.util.ArrayList;
import java.util.List;

public class CurveFragment extends Fragment {
    private RelativeLayout relaer_lei_curve;
    private LinearLayout relaer_wai_curve;
    private ChartView_lei view_lei;
    private ArrayList<String> y_list;
    private ChartView_wai view_wai;
    /**
     * Set once the grid has been sized and added; later pre-draw passes skip that setup.
     */
    private boolean hasMeasured1 = false;
    /**
     * Set once the curve container has been measured; from then on drawdraw builds curves at once
     * instead of waiting for a pre-draw pass.
     */
    private boolean hasMeasured = false;
    /**
     * Starts as the same list object as MyApplication.listDatas; refresh_data replaces it with a
     * fresh copy.
     */
    private ArrayList<ListData> listdatas;
    /**
     * Reused for local readings: it is cleared and refilled on each refresh_local_data.
     */
    private ArrayList<ListData> listlocal = new ArrayList<ListData>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_curve, null);
        // Paired with the unregister call in onDestroy; the actions this fragment reacts to are
        // handled in the receiver below.
        getActivity().registerReceiver(receiver, Config.getfilter());
        initUI(view);
        listdatas = MyApplication.listDatas;
        System.out.println("quxianhuazuobiao");
        drawPaint();
        return view;
    }

    private void initUI(View view) {
        relaer_lei_curve = (RelativeLayout) view.findViewById(R.id.relaer_lei_curve);
        relaer_wai_curve = (LinearLayout) view.findViewById(R.id.relaer_wai_curve);
        // Y axis labels from top to bottom in steps of 30; both chart views receive this same
        // list.
        y_list = new ArrayList<String>();
        y_list.add("180");
        y_list.add("150");
        y_list.add("120");
        y_list.add("90");
        y_list.add("60");
        y_list.add("30");
    }

    /**
     * Measured sizes are zero until layout, so the grid is set up from a pre-draw listener, which
     * runs after measuring. The listener stays registered and returns true so every frame still
     * draws; hasMeasured1 limits the setup to the first pass.
     */
    private void drawPaint() {
        view_lei = new ChartView_lei(getActivity());
        ViewTreeObserver vto = relaer_lei_curve.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!hasMeasured1) {
                    int height = relaer_lei_curve.getMeasuredHeight();
                    int width = relaer_lei_curve.getMeasuredWidth();
                    hasMeasured1 = true;
                    List<String> x_list = new ArrayList<String>();
                    // One x label for each possible day of a month, from 1 to 31.
                    for (int i = 1; i <= 31; i++) {
                        x_list.add(i + "");
                    }
                    view_lei.SetInfo(x_list, y_list, width, height);
                    relaer_lei_curve.addView(view_lei);
                }
                return true;
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Waits until the curve container is measured, then converts each ListData into a PointBean
     * and replaces whatever view the container held.
     */
    private void drawLine(final ArrayList<ListData> data) {
        view_wai = new ChartView_wai(getActivity());
        final ViewTreeObserver vto1 = relaer_wai_curve.getViewTreeObserver();
        vto1.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!hasMeasured) {
                    // The size is read here, once the container has been laid out.
                    final int height = relaer_wai_curve.getMeasuredHeight();
                    final int width = relaer_wai_curve.getMeasuredWidth();
                    hasMeasured = true;
                    ArrayList<PointBean> list_point = new ArrayList<PointBean>();
                    for (int i = 0; i < data.size(); i++) {
                        PointBean pen = new PointBean();
                        // Pressure and heart values are cast to int, dropping any fraction; for
                        // example, 120.7 becomes 120.
                        pen.setHigh_press((int) data.get(i).getBloodpressure_high());
                        pen.setLow_press((int) data.get(i).getBloodpressure_low());
                        pen.setHeart((int) data.get(i).getHeart_rate());
                        // For text shaped like yyyy-MM-dd HH:mm:ss, characters 5 to 9 of the date
                        // part give MM-dd, shown as MM/dd, and the first five characters of the
                        // time part give HH:mm. Text with no space, or with shorter parts, throws
                        // here.
                        String[] time1 = TimeMethodUtils.convertTotime(data.get(i).getDatetime()).split(" ");
                        pen.setData(time1[0].substring(5, 10).replace("-", "/"));
                        pen.setTime(time1[1].substring(0, 5));
                        list_point.add(pen);
                    }
                    view_wai.SetInfo(list_point, width, height, y_list);
                    // Removing the old views first leaves exactly one curve view in the container.
                    relaer_wai_curve.removeAllViews();
                    relaer_wai_curve.addView(view_wai);
                }
                return true;
            }
        });

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contextR, Intent intent) {
            // A null action would throw at the switch, because switching on a String calls
            // hashCode.
            String action = intent.getAction();
            switch (action) {
                case "refresh_data":
                    // Copies the four plotted fields of each shared reading into new objects, so
                    // later changes to MyApplication.listDatas do not reach this list.
                    listdatas = new ArrayList<ListData>();
                    // With no members there is nothing to plot, so the curve view is removed
                    // instead.
                    if (MyApplication.params.size() > 0) {
                        for (int i = 0; i < MyApplication.listDatas.size(); i++) {
                            ListData data = new ListData();
                            data.setBloodpressure_high(MyApplication.listDatas.get(i).getBloodpressure_high());
                            data.setBloodpressure_low(MyApplication.listDatas.get(i).getBloodpressure_low());
                            data.setHeart_rate(MyApplication.listDatas.get(i).getHeart_rate());
                            data.setDatetime(MyApplication.listDatas.get(i).getDatetime());
                            listdatas.add(data);
                        }
                        drawdraw(listdatas);
                    } else {
                        relaer_wai_curve.removeAllViews();
                    }
                    break;
                case "refresh_member":
                    System.out.println("==绘制坐标系");
                    mHandler.sendEmptyMessage(1);
                    break;
                case "no_member":
                    System.out.println("==quxianqingchu");
                    relaer_wai_curve.removeAllViews();
                    break;
                case "refresh_local_data":
                    // Cleared before refilling, so repeated broadcasts do not stack readings.
                    listlocal.clear();
                    if (MyApplication.params.size() > 0) {
                        for (int i = 0; i < MyApplication.listlocal.size(); i++) {
                            ListData data = new ListData();
                            data.setBloodpressure_high(MyApplication.listlocal.get(i).getBloodpressure_high());
                            data.setBloodpressure_low(MyApplication.listlocal.get(i).getBloodpressure_low());
                            data.setHeart_rate(MyApplication.listlocal.get(i).getHeart_rate());
                            data.setDatetime(MyApplication.listlocal.get(i).getDatetime());
                            listlocal.add(data);
                        }
                        drawdraw(listlocal);
                    } else {
                        relaer_wai_curve.removeAllViews();
                    }
                    break;
            }

        }

        // Before the first measurement, the work goes through drawLine's pre-draw listener.
        // Afterwards the curve is built at once, sized from the measured grid container
        // relaer_lei_curve.
        private void drawdraw(final ArrayList<ListData> listdata) {
            if (!hasMeasured) {
                drawLine(listdata);
            } else {
                view_wai = new ChartView_wai(getActivity());
                int height = relaer_lei_curve.getMeasuredHeight();
                int width = relaer_lei_curve.getMeasuredWidth();
                ArrayList<PointBean> list_point = new ArrayList<PointBean>();
                for (int i = 0; i < listdata.size(); i++) {
                    PointBean pen = new PointBean();
                    pen.setHigh_press((int) listdata.get(i).getBloodpressure_high());
                    pen.setLow_press((int) listdata.get(i).getBloodpressure_low());
                    pen.setHeart((int) listdata.get(i).getHeart_rate());
                    String[] time1 = TimeMethodUtils.convertTotime(listdata.get(i).getDatetime()).split(" ");
                    pen.setData(time1[0].substring(5, 10).replace("-", "/"));
                    pen.setTime(time1[1].substring(0, 5));
                    list_point.add(pen);
                }
                view_wai.SetInfo(list_point, width, height, y_list);
                relaer_wai_curve.removeAllViews();
                relaer_wai_curve.addView(view_wai);
            }
        }

    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };
}
