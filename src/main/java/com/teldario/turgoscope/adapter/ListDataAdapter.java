/*
 * Binds blood pressure readings to list rows, showing systolic, diastolic and heart rate as whole
 * numbers, a date and a clock time, and a status label whose colour is chosen from the two
 * pressure values. A tap is passed to the registered OnItemClickListener with the row position. A
 * long press resolves a record id, asks for confirmation in a dialog and, once confirmed, posts a
 * delete request. On a success code the row is removed from the adapter and the record is purged
 * from the week, month and year caches kept in preferences for the current member. A sticky
 * EventBus event is then posted.
 */
package com.teldario.turgoscope.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.teldario.turgoscope.R;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.DataBean;
import com.teldario.turgoscope.event.EventBusEvent;
import com.teldario.turgoscope.fragment.RecordFragment;
import com.teldario.turgoscope.util.PreferenceUtils;
import com.teldario.turgoscope.util.TimeMethodUtils;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ListDataAdapter extends BaseAdapter {

    /**
     * Backing list, held by reference from the caller; setData swaps it and a successful delete
     * removes from it.
     */
    private ArrayList<DataBean.ListData> datas;
    private Context mContext;
    /**
     * Must be set through setListener before any row is tapped, since the click handler calls it
     * directly.
     */
    private OnItemClickListener listener;

    public ListDataAdapter(Context context, ArrayList<DataBean.ListData> list) {
        mContext = context;
        datas = list;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder Holder = null;

        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // happen only when a row is first inflated.
        if (convertView != null) {
            Holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(mContext, R.layout.item_data, null);
            Holder = new ViewHolder();
            Holder.ll_circle = (LinearLayout) convertView.findViewById(R.id.ll_circle);
            Holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            Holder.tv_clock = (TextView) convertView.findViewById(R.id.tv_clock);
            Holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            Holder.tv_high = (TextView) convertView.findViewById(R.id.tv_high);
            Holder.tv_low = (TextView) convertView.findViewById(R.id.tv_low);
            Holder.tv_heart = (TextView) convertView.findViewById(R.id.tv_heart);
            Holder.rl_content = convertView.findViewById(R.id.rl_content);
            convertView.setTag(Holder);
        }
        // Readings are cast to int before display, so any fractional part is truncated rather than
        // rounded.
        Holder.tv_high.setText((int) datas.get(position).getBloodpressure_high() + "");
        Holder.tv_low.setText((int) datas.get(position).getBloodpressure_low() + "");
        Holder.tv_heart.setText((int) datas.get(position).getHeart_rate() + "");
        int high = (int) datas.get(position).getBloodpressure_high();
        int low = (int) datas.get(position).getBloodpressure_low();
        // Status text and colour are chosen from the same truncated numbers that the row shows.
        preasureStatus(Holder, high, low);
        // The converted time string is split on its space into a date part and a clock part. For a
        // date part shaped yyyy-MM-dd, characters 5 to 9 give MM-dd, shown as MM/dd. The clock
        // keeps its first five characters, such as HH:mm out of HH:mm:ss.
        String[] time1 = TimeMethodUtils.convertTotime(datas.get(position).getDatetime()).split(" ");
        Holder.tv_date.setText(time1[0].substring(5, 10).replace("-", "/"));
        Holder.tv_clock.setText(time1[1].substring(0, 5));
        // Listeners are set on every bind, so a recycled row reports its current position rather
        // than the one it was created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(position);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // A row id of 0 is treated as missing. The id is then taken from the same position
                // in MyApplication.listDatas, and failing that in MyApplication.listlocal, each
                // sorted newest first. A fallback is skipped when its list has no entry at that
                // position, and the dialog still opens with id 0 if every source gives 0.
                int tempid = datas.get(position).getTempid();
                if ((tempid == 0)) {
                    if (MyApplication.listDatas.size() > position) {
                        // sort reorders the shared list itself, so MyApplication.listDatas stays
                        // sorted newest first after this call.
                        tempid = sort(MyApplication.listDatas).get(position).getTempid();
                    }
                }
                if ((tempid == 0)) {
                    if (MyApplication.listlocal.size() > position) {
                        tempid = sort(MyApplication.listlocal).get(position).getTempid();
                    }
                }
                if (tempid == 0) {
                    Logger.e("ID还等于零吗" + tempid);
                } else {
                    Logger.e("删除数据的Id" + tempid);
                }
                showDialog(String.valueOf(tempid), position);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        return convertView;
    }

    /**
     * Sorts the given list in place by datetime, newest first, and returns that same list: a
     * record at 200 comes before one at 100, and equal datetimes compare as 0.
     */
    private ArrayList<DataBean.ListData> sort(ArrayList<DataBean.ListData> listDatas) {
        Collections.sort(listDatas, new Comparator<DataBean.ListData>() {
            @Override
            public int compare(DataBean.ListData lhs, DataBean.ListData rhs) {
                return (rhs.getDatetime() > lhs.getDatetime()
                        ? 1 : (lhs.getDatetime() == rhs.getDatetime()
                        ? 0 : -1));
            }
        });
        return listDatas;
    }

    /**
     * Shows a confirmation dialog that closes on a touch outside it. Only the confirm button leads
     * to deleteData, and it dismisses the dialog first; the id and position are passed on
     * unchanged.
     */
    private void showDialog(final String id, final int position) {
        final Dialog dialog = new Dialog(mContext, R.style.no_title);
        dialog.getWindow().setWindowAnimations(R.style.dialog_menu_animstyle);
        dialog.setCanceledOnTouchOutside(true);
        View view = View.inflate(mContext, R.layout.poptips, null);
        dialog.setContentView(view);
        dialog.show();
        final TextView tv_sure = (TextView) view.findViewById(R.id.tv_sure);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancle);
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteData(id, position);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void deleteData(final String id, final int position) {
        final DataBean.ListData data = datas.get(position);
        // The request body has the form {"action":"delete_bloodpressure","params":{"presid":id}},
        // with the id sent as a string; accumulate on a fresh key behaves like put.
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("presid", id);
            json.accumulate("action", "delete_bloodpressure");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example/", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                LogUtils.json(respond);
                // An empty response is reported as a network error. Otherwise only an error code
                // of "0" counts as success, and any other code leaves the list and the caches
                // untouched.
                if (TextUtils.isEmpty(respond)) {
                    Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
                } else if (Tools.getErrorCode(respond).equals("0")) {
                    Toast.makeText(mContext, R.string.del_succ, Toast.LENGTH_SHORT).show();
                    // The row chosen when the dialog was confirmed is removed, wherever it now
                    // is. The adapter list is updated first, then the cached copies are cleaned.
                    datas.remove(data);
                    notifyDataSetChanged();
                    deleteLocalData(id);
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.operate_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(String msg) {
                // On a transport failure nothing is removed from the list or the caches.
                Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 广播发送
     */
    private void broadcastSend(String action) {
        // The intent carries only the action, with no extras, and nothing is sent when mContext is
        // null.
        Intent inte = new Intent(action);
        if (mContext != null) {
            mContext.sendBroadcast(inte);
        }
    }

    /**
     * 根据id删除本地对象
     */
    private void deleteLocalData(final String id) {
        // The three cache keys are emitted in the order week, month, year. observeOn delivers each
        // call on the main thread, so the preference reads and writes run there one key at a time.
        Observable.just(RecordFragment.DATA_WEEK, RecordFragment.DATA_MONTH, RecordFragment.DATA_YEAR)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        int memberId;
                        // An mPosition of -1 selects the first member. Any other value indexes
                        // MyApplication.params directly, so it must be a valid member index.
                        if (MyApplication.mPosition == -1) {
                            memberId = MyApplication.params.get(0).getMemberid();
                        } else {
                            memberId = MyApplication.params.get(MyApplication.mPosition).getMemberid();
                        }
                        // Each period's cache is stored under a key built from the period and the
                        // member id; a missing cache is skipped.
                        DataBean dataBean = (DataBean) PreferenceUtils.getObjectFromShare(mContext, MyApplication.getMyApplication().getMemberDataKey(s, memberId));
                        if (dataBean != null) {
                            ArrayList<DataBean.ListData> params = dataBean.getParams();
                            for (int i = 0; i < params.size(); i++) {
                                // Ids are compared as strings, so the numeric tempid is converted
                                // first, and every matching entry is removed, not just the first.
                                if (TextUtils.equals(id, String.valueOf(params.get(i).getTempid()))) {
                                    // Decrementing i after a removal makes the next pass re-check
                                    // the element that slid into slot i: for ids [5, 7, 7, 9] and
                                    // id 7, both 7s are removed and 9 is still checked.
                                    params.remove(i--);
                                }
                            }
                            if (params != null)
                                Logger.e(params + "\n" + id);
                            // The pruned DataBean is written back under the same key, replacing
                            // the cached copy.
                            PreferenceUtils.setObjectToShare(mContext, dataBean, MyApplication.getMyApplication().getMemberDataKey(s, memberId));
                        }
                        // Year is the last key emitted, so the sticky event follows the updates of
                        // all three caches; because it is sticky, subscribers that register later
                        // also receive it.
                        if (TextUtils.equals(s, RecordFragment.DATA_YEAR)) {
                            EventBusEvent event = new EventBusEvent();
                            event.refrsh = false;
                            EventBus.getDefault().postSticky(event);
                        }
                    }
                });
    }

    /**
     * Replaces the backing list by reference and redraws; later deletions remove entries from the
     * list passed here.
     */
    public void setData(ArrayList<DataBean.ListData> listdata) {
        datas = listdata;
        this.notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private static class ViewHolder {
        LinearLayout ll_circle;
        TextView tv_status;
        TextView tv_clock;
        TextView tv_date;
        TextView tv_high;
        TextView tv_low;
        TextView tv_heart;
        View rl_content;
    }

    //根据血压的状态显示不同颜色
    private void setTextColor(int index, ViewHolder holder) {
        switch (index) {
            case 1:
                setTextColor(holder, "#7CDE56");
                holder.tv_status.setText(mContext.getString(R.string.normal));
                break;
            case 2:
                setTextColor(holder, "#FE9901");
                holder.tv_status.setText(mContext.getString(R.string.light_pressure));
                break;
            case 3:
                setTextColor(holder, "#FD514C");
                holder.tv_status.setText(mContext.getString(R.string.middinle_pressure));
                break;
            case 4:
                setTextColor(holder, "#F01E1E");
                holder.tv_status.setText(mContext.getString(R.string.heavy_pressure));
                break;
            case 5:
                setTextColor(holder, "#4794EE");
                holder.tv_status.setText(mContext.getString(R.string.low_blood_pressure));
                break;
            case 6:
                setTextColor(holder, "#FE9901");
                holder.tv_status.setText(mContext.getString(R.string.high_blood_pressure));
                break;
            default:
                break;
        }
    }

    /**
     * Applies one colour to the status, systolic, diastolic and heart rate texts. Color.parseColor
     * throws on a malformed string, so the colours passed in must stay in #RRGGBB form.
     */
    private void setTextColor(ViewHolder holder, String color) {
        holder.tv_status.setTextColor(Color.parseColor(color));
        holder.tv_high.setTextColor(Color.parseColor(color));
        holder.tv_low.setTextColor(Color.parseColor(color));
        holder.tv_heart.setTextColor(Color.parseColor(color));
    }

    /**
     * Thresholds, as systolic/diastolic. Above 180 and above 110 is heavy. Both at or below 140/90
     * is normal, unless both are at or below 90/60, which is low. 141-160 over 91-100 is light and
     * 161-180 over 101-110 is middle. Anything else is high. So 120/80 is normal, 85/55 is low,
     * 100/50 is normal, 150/95 is light, 170/105 is middle, 190/120 is heavy, and 150/85 is high.
     */
    private void preasureStatus(ViewHolder viewHolder, int height, int low) {
        // Heavy needs both values over their limits; 190/100 fails this test, misses every band
        // below it and ends up as high.
        if (height > 180 && low > 110) {//重度高血压
            viewHolder.tv_status.setText(mContext.getString(R.string.heavy_pressure));
            viewHolder.tv_status.setTextColor(Color.parseColor("#F01E1E"));
            setTextColor(4, viewHolder);
        } else if ((height <= 140 && low <= 90) || (height <= 160 && height > 140 && low <= 100 && low > 90)
                || (height <= 180 && height > 160 && low <= 110 && low > 100)) {//正常血压及轻度、中度高血压
            // Low is tested before normal, so 90/60 is shown as low rather than normal.
            if (height <= 90 && low <= 60) {//低血压
                viewHolder.tv_status.setText(mContext.getString(R.string.low_blood_pressure));
                viewHolder.tv_status.setTextColor(Color.parseColor("#4794EE"));
                setTextColor(5, viewHolder);
            } else if (height <= 140 && height > 90 && low <= 90 && low > 60) {//正常血压
                viewHolder.tv_status.setText(mContext.getString(R.string.normal));
                viewHolder.tv_status.setTextColor(Color.parseColor("#7CDE56"));
                setTextColor(1, viewHolder);
            } else if (height <= 160 && height > 140 && low <= 100 && low > 90) {//轻度高血压
                viewHolder.tv_status.setText(mContext.getString(R.string.light_pressure));
                viewHolder.tv_status.setTextColor(Color.parseColor("#FE9901"));
                setTextColor(2, viewHolder);
            } else if (height <= 180 && height > 160 && low <= 110 && low > 100) {//中度高血压
                viewHolder.tv_status.setText(mContext.getString(R.string.middinle_pressure));
                viewHolder.tv_status.setTextColor(Color.parseColor("#FD514C"));
                setTextColor(3, viewHolder);
            } else {
                viewHolder.tv_status.setText(mContext.getString(R.string.normal));
                viewHolder.tv_status.setTextColor(Color.parseColor("#7CDE56"));
                setTextColor(1, viewHolder);
            }
        } else {//高血压
            // Readings whose two values fall in different bands land here, such as 130/95.
            viewHolder.tv_status.setText(mContext.getString(R.string.high_blood_pressure));
            viewHolder.tv_status.setTextColor(Color.parseColor("#FE9901"));
            setTextColor(6, viewHolder);
        }
    }
}
