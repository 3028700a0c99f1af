/*
 * Sends blood-pressure readings to a server as JSON posts with the action add_bloodpressure and
 * reports the outcome to a MeasureFramentView. postMeasureData sends one reading to a URL the
 * caller gives and passes the raw reply on. postLocalData replays readings kept in local storage
 * through post. post deletes each row the server accepts and notifies the view only when no stored
 * rows remain afterwards. The view is held weakly, so every callback checks getView for null
 * before using it.
 */
package com.teldario.turgoscope.fragment;

import com.apkfuns.logutils.LogUtils;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.LocalData;
import com.teldario.turgoscope.db.DatabaseDao;
import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MeasureFragmentPresenter {

    /**
     * Weak so that a pending network callback does not keep the view alive; getView returns null
     * once the view has been collected.
     */
    private final WeakReference<MeasureFramentView> weakReference;

    MeasureFragmentPresenter(MeasureFramentView view) {
        this.weakReference = new WeakReference<>(view);
    }

    public MeasureFramentView getView() {
        return weakReference.get();
    }

    /**
     * time, memberId, the two pressures and heart go into params unchanged, and jPushID is sent as
     * the device field. The reply is handed to the view as is, without reading its error field.
     */
    void postMeasureData(String urlStr, long time, String acCountid, int memberId, int lowPress, int highPress, int heart, String jPushID) {
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("datetime", time);//测量时间
            param.accumulate("accountid", acCountid);//帐号ID
            param.accumulate("memberid", memberId);//成员ID
            param.accumulate("bloodpressure_low", lowPress);//舒张压
            param.accumulate("bloodpressure_high", highPress);//收缩压
            param.accumulate("heart_rate", heart);//心跳
            param.accumulate("device", jPushID);//设备ID

            json.accumulate("action", "add_bloodpressure");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue(urlStr, json.toString(), new OkHttpUtils.CallBack() {

            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    getView().showPostMeasureDataOk(respond);
                }
            }

            @Override
            public void failure(String msg) {

                LogUtils.e(msg);
                if (getView() != null) {
                    getView().showPostMeasureDataError();
                }
            }
        });
    }

    /**
     * Waits 1000 ms, then flattens the list into single LocalData items on the io scheduler and
     * calls post for each one. The later 500 ms delay shifts every item by the same amount, so
     * each upload is started about 1.5 s after this call, with one request per item.
     */
    void postLocalData(ArrayList<LocalData> localList, DatabaseDao dao) {
        Observable.just(localList)
                .delay(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                //将集合内的测量数据平坦化
                .flatMap(new Func1<ArrayList<LocalData>, Observable<LocalData>>() {
                    @Override
                    public Observable<LocalData> call(ArrayList<LocalData> localDatas) {
                        return Observable.from(localDatas);
                    }
                })
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<LocalData>() {
                    @Override
                    public void call(LocalData localData) {
                        post(localData, dao);
                    }
                });
    }

    /**
     * Uploads one stored reading to a fixed server URL, taking the device field from
     * MyApplication.JPushID rather than from the stored row. The row is deleted only on a reply
     * whose error field is 0. A failed request is only logged, and the row stays in place.
     */
    private void post(final LocalData localData, final DatabaseDao dao) {
        long datetime = localData.getDatetime();
        String accountid = localData.getAccountid();
        int memberid = localData.getMemberid();
        int lowPress = localData.getLow_press();
        int highPress = localData.getHigh_press();
        int heart = localData.getHeart();
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("datetime", datetime);//测量时间
            param.accumulate("accountid", accountid);//帐号ID
            param.accumulate("memberid", memberid);//成员ID
            param.accumulate("bloodpressure_low", lowPress);//舒张压
            param.accumulate("bloodpressure_high", highPress);//收缩压
            param.accumulate("heart_rate", heart);//心跳
            param.accumulate("device", MyApplication.JPushID);//设备ID

            json.accumulate("action", "add_bloodpressure");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.json(json.toString());
        String url = "http://bloodpressure.example/";
        OkHttpUtils.getInstance().postEnqueue(url, json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                // -3 remains when the reply is not JSON or has no int error field, so such replies
                // never delete the row.
                int error = -3;
                try {
                    JSONObject obj = new JSONObject(respond);
                    error = obj.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.e("错误代码error：" + error);
                if (error == 0) {
                    //成功上传数据，删除数据
                    dao.deleteLocal(localData.getDatetime());
                }
                // Checked after every successful reply, whether or not it deleted anything. Any
                // reply that finds the store empty afterwards calls showPostMeasureDataOk. For
                // example, with three rows that are all accepted, the view is not told until the
                // third row has been deleted.
                if (dao.findlocalData() == null || dao.findlocalData().size() == 0) {
                    //数据全部上传成功

                    if (getView() != null) {
                        getView().showPostMeasureDataOk(respond);
                    }
                }
            }

            @Override
            public void failure(String msg) {
                Logger.e("上传数据失败：" + msg);
            }
        });
    }

    /**
     * Implemented by the screen that owns this presenter; showPostMeasureDataOk receives the
     * server's reply text unparsed.
     */
    interface MeasureFramentView {
        void showPostMeasureDataError();

        void showPostMeasureDataOk(String respond);
    }
}
