/*
 * Shows the blood pressure records of the selected member for a week, month or year range, in a
 * curve child fragment or a list child fragment that share one container. A range tap or an event
 * calls getData, which loads that range's cached DataBean from shared preferences into
 * MyApplication.listlocal and announces it by broadcast, then asks the presenter for server data
 * only when the range's change flag is set or the member differs. showGetDataOk puts the reply
 * into MyApplication.listDatas, rewrites the database rows, caches the bean and clears that
 * range's flag. Broadcasts and EventBus events set the flags again through isDataChange(true), and
 * WeakHandler messages 1, 32 and 48 update the member list, the chosen member and the shown
 * measurement.
 */
package com.teldario.turgoscope.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.teldario.turgoscope.R;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.DataBean;
import com.teldario.turgoscope.bean.MemberBean;
import com.teldario.turgoscope.config.Config;
import com.teldario.turgoscope.db.DatabaseDao;
import com.teldario.turgoscope.event.EventBusEvent;
import com.teldario.turgoscope.event.EventBusMeasure;
import com.teldario.turgoscope.event.SPEvent;
import com.teldario.turgoscope.util.LoadingDialog;
import com.teldario.turgoscope.util.PreferenceUtils;
import com.teldario.turgoscope.util.TimeMethodUtils;
import com.teldario.turgoscope.util.ToastUtils;
import com.teldario.turgoscope.util.Tools;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Acts as the presenter's view; the presenter reaches it only through a weak reference.
 */
@SuppressLint("SimpleDateFormat")
public class RecordFragment extends Fragment implements View.OnClickListener, RecordFragmentPresenter.RecordFramentView {

	private ImageView iv_curve, iv_list;
	private RelativeLayout rl_week, rl_month, rl_year;
	private FragmentManager fManager;
	private CurveFragment fg_curve;
	private ListDataFragment fg_list;
	private AlertDialog prodialog;
	private TextView tv_high_d, tv_low_d,tv_heart_d,tv_year;
	/**
	 * Set from Params or MyApplication.params before each fetch; when Params is empty getData
	 * leaves it unchanged.
	 */
	private int memberId = -1;        //成员ID
	/**
	 * Filled by handler message 1; MyApplication.mPosition indexes it, and -1 falls back to the
	 * first member.
	 */
	private ArrayList<MemberBean.Params> Params = new ArrayList<MemberBean.Params>();
	/**
	 * Range code: 1 week, 2 month, 3 year, the same codes getStarttime takes.
	 */
	public int timePosition = 1;
	private WeakHandler mHandler;
	/**
	 * Filled by the "show_data" broadcast and shown by message 48, which prints "000" when heart
	 * is 0.
	 */
	private int high_press = 0, low_press = 0, heart = 0;
	private RecordFragmentPresenter presenter;
	private DatabaseDao dao;
	/**
	 * Range of the latest getData call; showGetDataOk compares a reply's key with it, and
	 * onMessageEvent refetches this range.
	 */
	private String keyValue = DATA_WEEK;
	/**
	 * Each key names a per-range change flag in preferences, is part of the cache key from
	 * getMemberDataKey and is the suffix of the last-member preference.
	 */
	public static final String DATA_WEEK = "DATA_WEEK";
	public static final String DATA_MONTH = "DATA_MONTH";
	public static final String DATA_YEAR = "DATA_YEAR";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy, as is the receiver below.
		EventBus.getDefault().register(this);
		presenter = new RecordFragmentPresenter(this);
		// Must exist before onCreateView, which sends message 1 to it.
		mHandler = new WeakHandler(this);
		getActivity().registerReceiver(receiver, Config.getfilter());
		// Marks all three ranges as changed, so the first fetch of each range goes to the server.
		isDataChange(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_record, null);
		// getData also creates dao when it is still null, because it can run from
		// setUserVisibleHint before this point.
		dao = new DatabaseDao(getActivity());
		fManager = getActivity().getSupportFragmentManager();
		initUI(view);
		initButtons();
		initRels();
		setChioceItem(0);
		// Queued, so message 1 copies the member list into Params after the view is fully built.
		mHandler.sendEmptyMessage(1);
		return view;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
		EventBus.getDefault().unregister(this);
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "refresh_member"://刷新成员
					// Message 1 appends to Params, so it is cleared first to avoid duplicate
					// members.
					Params.clear();
					memberId = -1;
					isDataChange(true);
					Log.e("huang", "刷新成员数据");
					mHandler.sendEmptyMessage(1);
					break;
				case "scrolling"://切换成员
					Logger.e("切换成员");
					// Drops both shared lists and resets the highlight to week; it does not fetch,
					// and message 32 only picks the new member id.
					MyApplication.listlocal.clear();
					MyApplication.listDatas.clear();
					timePosition = 1;
					isDataChange(true);
					initRels();
					rl_week.setBackgroundResource(R.drawable.time_d);
					mHandler.sendEmptyMessage(32);
					break;
				case "show_data"://显示测量数据
					// Missing extras read as 0, which message 48 shows as "000".
					high_press = intent.getIntExtra("high_press", 0);
					low_press = intent.getIntExtra("low_press", 0);
					heart = intent.getIntExtra("heart", 0);
					mHandler.sendEmptyMessage(48);
					break;
				case "no_member":
					memberId = -1;
					break;
			}
		}
	};

	/**
	 * 设置数据是否有更改
	 */
	public void isDataChange(boolean flag) {
		// Only showGetDataOk clears a flag, and only for the range it received; getData reads
		// these flags with a default of true.
		PreferenceUtils.setPrefBoolean(getContext(), DATA_WEEK, flag);
		PreferenceUtils.setPrefBoolean(getContext(), DATA_MONTH, flag);
		PreferenceUtils.setPrefBoolean(getContext(), DATA_YEAR, flag);
	}

	private void initUI(View view) {
		tv_high_d = (TextView) view.findViewById(R.id.tv_high_d);
		tv_low_d = (TextView) view.findViewById(R.id.tv_low_d);
		tv_heart_d = (TextView) view.findViewById(R.id.tv_heart_d);
		iv_curve = (ImageView) view.findViewById(R.id.iv_curve);
		iv_list = (ImageView) view.findViewById(R.id.iv_list);
		rl_week = (RelativeLayout) view.findViewById(R.id.rl_week);
		rl_month = (RelativeLayout) view.findViewById(R.id.rl_month);
		rl_year = (RelativeLayout) view.findViewById(R.id.rl_year);
		tv_year = (TextView)view.findViewById(R.id.tv_year);
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(System.currentTimeMillis()));
		int year = c.get(Calendar.YEAR);
		// Shows the current calendar year.
		tv_year.setText(String.valueOf(year));

		iv_curve.setOnClickListener(this);
		iv_list.setOnClickListener(this);
		rl_week.setOnClickListener(this);
		rl_month.setOnClickListener(this);
		rl_year.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_curve:
				// 未选择状态图
				initButtons();
				// 点击图片，设置内容区域
				setChioceItem(0);
				// The curve view shows the first element of listDatas, while the list view shows
				// the last; the int cast drops any fractional part.
				if (MyApplication.listDatas.size() > 0) {
					tv_high_d.setText("" + (int) MyApplication.listDatas.get(0).getBloodpressure_high());
					tv_low_d.setText("" + (int) MyApplication.listDatas.get(0).getBloodpressure_low());
					tv_heart_d.setText("" + (int) MyApplication.listDatas.get(0).getHeart_rate());
				} else {
					tv_high_d.setText("000");
					tv_low_d.setText("000");
					tv_heart_d.setText("000");
				}
				break;
			case R.id.iv_list:
				initButtons();
				setChioceItem(1);
				if (MyApplication.listDatas.size() > 0) {
					tv_high_d.setText("" + (int) MyApplication.listDatas.get(MyApplication.listDatas.size() - 1).getBloodpressure_high());
					tv_low_d.setText("" + (int) MyApplication.listDatas.get(MyApplication.listDatas.size() - 1).getBloodpressure_low());
					tv_heart_d.setText("" + (int) MyApplication.listDatas.get(MyApplication.listDatas.size() - 1).getHeart_rate());
				} else {
					tv_high_d.setText("000");
					tv_low_d.setText("000");
					tv_heart_d.setText("000");
				}
				break;
			case R.id.rl_week:
				// Each range tap clears all three highlights, marks its own, sets timePosition and
				// fetches that range.
				initRels();
				rl_week.setBackgroundResource(R.drawable.time_d);
				timePosition = 1;
				getData(getStarttime(1), getEndtime(), DATA_WEEK);
				break;
			case R.id.rl_year:
				initRels();
				rl_year.setBackgroundResource(R.drawable.time_d);
				timePosition = 3;
				getData(getStarttime(3), getEndtime(), DATA_YEAR);
				break;
			case R.id.rl_month:
				initRels();
				rl_month.setBackgroundResource(R.drawable.time_d);
				timePosition = 2;
				getData(getStarttime(2), getEndtime(), DATA_MONTH);
				break;
		}
	}


	/*清除按钮背景的状态*/
	private void initButtons() {
		iv_curve.setBackgroundResource(R.drawable.curve_gray);
		iv_list.setBackgroundResource(R.drawable.list_gray);
	}

	private void initRels() {
		rl_week.setBackgroundResource(R.drawable.time_no);
		rl_month.setBackgroundResource(R.drawable.time_no);
		rl_year.setBackgroundResource(R.drawable.time_no);
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The first hint can come before the fragment is attached, when the records tab opens first.
		if (isVisibleToUser && getContext() != null) {
			// SPEvent.DATA_CHANGE is a separate flag from the per-range ones and also defaults to true.
			boolean isDataChanged = PreferenceUtils.getPrefBoolean(getContext(), SPEvent.DATA_CHANGE, true);
			if (isDataChanged) {
				// This hint can arrive before onCreateView has set rl_week; then the highlight and
				// the week fetch wait for the fallback, which retries them after 2000 ms.
				try {
					rl_week.setBackgroundResource(R.drawable.time_d);
					getData(getStarttime(1), getEndtime(), DATA_WEEK);
				} catch (Exception e) {
					Logger.e(e.getMessage());
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							rl_week.setBackgroundResource(R.drawable.time_d);
							getData(getStarttime(1), getEndtime(), DATA_WEEK);
						}
					}, 2000);
				}
				// Cleared even when the fetch was left to the delayed fallback.
				PreferenceUtils.setPrefBoolean(getContext(), SPEvent.DATA_CHANGE, false);
			}
		}
	}

	/**
	 * 获取网络数据
	 */
	public void getData(String start_time, String end_time, String key) {
		// mPosition must be a valid index into Params when it is not -1, otherwise get throws.
		if (MyApplication.mPosition == -1 && Params.size() > 0) {
			memberId = Params.get(0).getMemberid();
		} else if (Params.size() > 0) {
			memberId = Params.get(MyApplication.mPosition).getMemberid();
		}
		keyValue = key;
		// Returns without fetching when there is no account, the password is empty or there are no
		// members; keyValue is already updated.
		if (TextUtils.isEmpty(MyApplication.acCountId) || MyApplication.password.equals("") || MyApplication.params.size() <= 0) {
			return;
		}
		if (dao == null) {
			dao = new DatabaseDao(getActivity());
		}
		//判断是否有新数据修改
		MyApplication.listlocal.clear();
		DataBean bean = (DataBean) PreferenceUtils.getObjectFromShare(getContext(),
				MyApplication.getMyApplication().getMemberDataKey(key,memberId));
		if (bean != null) {
			MyApplication.listlocal = bean.getParams();
		}
		// Announces the cached data before any server reply.
		broadcastSend("refresh_local_data");
		boolean isDataChanged = PreferenceUtils.getPrefBoolean(getContext(), key, true);
		// The preference key already holds memberId, so the stored value only matters on the first
		// call: member 7 with week reads the default 0 from "7DATA_WEEK", 0 != 7 forces a fetch
		// and 7 is stored; later calls fetch only when the week flag is set.
		int lastId = PreferenceUtils.getPrefInt(getContext(), String.valueOf(memberId) + key,0);
		//如果有新的数据就网络请求
		if (isDataChanged || lastId != memberId) {
			PreferenceUtils.setPrefInt(getContext(),String.valueOf(memberId) + key,memberId);
			String urlStr = "https://server.example/";
			// keyValue and memberId travel with the request and come back in showGetDataOk, so the
			// reply is filed under the range and member it was asked for.
			presenter.getRecordData(urlStr, TimeMethodUtils.getTimelong(start_time), TimeMethodUtils.getTimelong(end_time), MyApplication.acCountId, memberId, keyValue);
		}
	}

	private String getEndtime() {
		SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd");
		Date d = new Date(System.currentTimeMillis());
		String str = sp.format(d);
		// Range end is the last second of today, in the same text form as the start.
		return str + " 23:59:59";
	}

	private String getStarttime(int status) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		switch (status) {
			case 1:
				// Going back 6 days plus today gives 7 calendar days: on the 15th of a month the
				// week starts on the 9th at 00:00:00.
				calendar.add(Calendar.DAY_OF_MONTH, -6);
				break;
			case 2:
				calendar.add(Calendar.MONTH, -1);
				break;
			case 3:
				calendar.add(Calendar.YEAR, -1);
				break;
		}
		// Any status other than 1 to 3 leaves the start at today.
		return sdf.format(calendar.getTime()) + " 00:00:00";
	}


	/**
	 * 设置内容区域
	 *
	 * @param index 默认选中的图片
	 */
	public void setChioceItem(int index) {
		// Uses the activity's fragment manager; each child is added to R.id.fl_charts on its first
		// selection and later only shown or hidden, so it keeps its state.
		FragmentTransaction fTransaction = fManager.beginTransaction();
		hideFragments(fTransaction);
		switch (index) {
			case 0:
				if (fg_curve == null) {
					fg_curve = new CurveFragment();
					fTransaction.add(R.id.fl_charts, fg_curve);
				} else {
					fTransaction.show(fg_curve);
				}
				// Only sets the chosen icon; callers reset both icons with initButtons first, and
				// an index other than 0 or 1 just hides both children.
				iv_curve.setBackgroundResource(R.drawable.curve_greem);
				break;

			case 1:
				if (fg_list == null) {
					fg_list = new ListDataFragment();
					fTransaction.add(R.id.fl_charts, fg_list);
				} else {
					fTransaction.show(fg_list);
				}
				iv_list.setBackgroundResource(R.drawable.list_greem);
				break;
		}
		fTransaction.commit();
	}

	/**
	 * 隐藏所有的Fragment
	 */
	private void hideFragments(FragmentTransaction fTransaction) {
		if (fg_curve != null) {
			fTransaction.hide(fg_curve);
		}
		if (fg_list != null) {
			fTransaction.hide(fg_list);
		}
	}


	private void broadcastSend(String notice_type) {
		Intent inte = new Intent(notice_type);
		// Replies and io callbacks can arrive after the fragment is detached, when getContext()
		// returns null.
		if (getContext() != null)
			getContext().sendBroadcast(inte);
	}

	@Override
	public void showGetDataOk(String respond, String keyValue, int memberId) {
		if (prodialog != null && prodialog.isShowing())
			prodialog.dismiss();
		// An empty reply shows a network error; a reply whose error code is not "0" changes
		// nothing and leaves the flag set.
		if (TextUtils.isEmpty(respond)) {
			ToastUtils.show(getActivity(), getResources().getString(R.string.net_error));
		} else if (Tools.getErrorCode(respond).equals("0")) {
			MyApplication.listDatas.clear();
			Gson gson = new Gson();
			DataBean bean = gson.fromJson(respond, DataBean.class);
			if (bean != null) {
				MyApplication.listDatas = bean.getParams();
			} else {
				// With no parsed bean the lists are cleared and "no_member" is broadcast.
				MyApplication.listlocal.clear();
				MyApplication.listDatas.clear();
				broadcastSend("no_member");
			}
			if (MyApplication.listDatas.size() > 0) {
				// The last element is shown, the same one the list view shows.
				int pos = MyApplication.listDatas.size() - 1;
				tv_high_d.setText(""+(int) MyApplication.listDatas.get(pos).getBloodpressure_high());
				tv_low_d.setText(""+(int) MyApplication.listDatas.get(pos).getBloodpressure_low());
				tv_heart_d.setText(""+(int) MyApplication.listDatas.get(pos).getHeart_rate());
			} else {
				tv_high_d.setText("000");
				tv_low_d.setText("000");
				tv_heart_d.setText("000");
			}
			//删除所有本地缓存数据
			dao.deleteNetData(MyApplication.acCountId, memberId);
			//重新添加网路数据数据
			for (int i = 0; i < MyApplication.listDatas.size(); i++) {
				dao.addNetData(MyApplication.acCountId, memberId,
						MyApplication.listDatas.get(i).getBloodpressure_low(),
						MyApplication.listDatas.get(i).getBloodpressure_high(),
						MyApplication.listDatas.get(i).getHeart_rate(),
						MyApplication.listDatas.get(i).getDatetime());
			}
			// A late reply for a range that is no longer selected is still stored but does not
			// trigger "refresh_data".
			if (TextUtils.equals(this.keyValue, keyValue)) {
				broadcastSend("refresh_data");
			}
			Logger.e("获取数据成功刷新本地数据:\n"+bean.getParams());
			//保存到sharedPreferences
			PreferenceUtils.setObjectToShare(getContext(),
					bean,MyApplication.getMyApplication().getMemberDataKey(keyValue,memberId));
			// After this the range uses the cache until a flag is set again.
			PreferenceUtils.setPrefBoolean(getContext(), keyValue, false);

		}
	}

	@Override
	public void showGetDataError(String msg) {
		// Flags stay set, so the next getData for this range asks the server again.
		if (prodialog != null && prodialog.isShowing())
			prodialog.dismiss();

	}

	/**
	 * Holds the fragment through a WeakReference so queued messages do not keep it reachable.
	 */
	private static class WeakHandler extends Handler {
		private WeakReference<RecordFragment> weakReference;

		WeakHandler(RecordFragment fragment) {
			this.weakReference = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Appends without clearing, so callers clear Params first when they need a
					// fresh list; an empty member list clears Params and broadcasts "no_member".
					if (MyApplication.params.size() > 0) {
						for (int i = 0; i < MyApplication.params.size(); i++) {
							weakReference.get().Params.add(MyApplication.params.get(i));
						}
					} else if (MyApplication.params.size() == 0) {
						weakReference.get().Params.clear();
						weakReference.get().broadcastSend("no_member");
					}
					break;

				case 32:
					// Requires MyApplication.params to be non-empty; mPosition -1 picks the first
					// member.
					if (MyApplication.mPosition != -1) {
						weakReference.get().memberId = MyApplication.params.get(MyApplication.mPosition).getMemberid();
					} else {
						weakReference.get().memberId = MyApplication.params.get(0).getMemberid();
					}
					break;

				case 48:
					if (weakReference.get().heart != 0) {
						weakReference.get().tv_high_d.setText("" + weakReference.get().high_press);
						weakReference.get().tv_low_d.setText("" + weakReference.get().low_press);
						weakReference.get().tv_heart_d.setText("" + weakReference.get().heart);
					} else {
						weakReference.get().tv_high_d.setText("000");
						weakReference.get().tv_low_d.setText("000");
						weakReference.get().tv_heart_d.setText("000");
					}
					break;
			}
		}
	}

	@Override
	public void showProgressDialog() {
		// The dialog is built once, cannot be cancelled by the user and is reused; both presenter
		// callbacks dismiss it.
		if (prodialog == null) {
			prodialog = new LoadingDialog(getActivity(), R.layout.view_tips_loading, getResources().getString(R.string.loading));
			prodialog.setCancelable(false);
			prodialog.setCanceledOnTouchOutside(false);
			prodialog.show();
		} else {
			prodialog.show();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EventBusEvent event) {
		// All flags are set first, so either branch below fetches from the server.
		isDataChange(true);
		// A null event is handled like a refresh: reset to week, fetch it and clear the global
		// flag.
		if (event == null || event.refrsh) {
			initRels();
			timePosition = 1;
			rl_week.setBackgroundResource(R.drawable.time_d);
			getData(getStarttime(1), getEndtime(), DATA_WEEK);
			PreferenceUtils.setPrefBoolean(getContext(), SPEvent.DATA_CHANGE, false);
			LogUtils.e("重新获取测量记录");
		} else {
			Logger.e("删除后获取数据");
			// Otherwise the range already shown is fetched again.
			switch (keyValue) {
				case DATA_WEEK:
					getData(getStarttime(1), getEndtime(), DATA_WEEK);
					break;
				case DATA_MONTH:
					getData(getStarttime(2), getEndtime(), DATA_MONTH);
					break;
				case DATA_YEAR:
					getData(getStarttime(3), getEndtime(), DATA_YEAR);
					break;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMeasureEvent(EventBusMeasure event) {
		// Picks the member the same way getData does.
		if (MyApplication.mPosition == -1 && Params.size() > 0) {
			memberId = Params.get(0).getMemberid();
		} else if (Params.size() > 0) {
			memberId = Params.get(MyApplication.mPosition).getMemberid();
		}
		isDataChange(true);
		tv_high_d.setText(""+MyApplication.high_press);
		tv_low_d.setText(""+MyApplication.low_press);
		tv_heart_d.setText(""+MyApplication.heart);
		// The new measurement is appended on an io thread to the cached data of all three ranges,
		// so cached lists include it before the next server fetch. The member is the one chosen
		// when the event arrived.
		final int measuredId = memberId;
		// The three keys are handled one after another on an io thread, each as a read, append and
		// write of that range's cached bean.
		Observable.just(DATA_WEEK,DATA_MONTH,DATA_YEAR)
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe(new Action1<String>() {
					@Override
					public void call(String key) {
						DataBean beanLocal = (DataBean) PreferenceUtils.getObjectFromShare(getContext(),
								MyApplication.getMyApplication().getMemberDataKey(key,measuredId));
						if (beanLocal == null) {
							beanLocal = new DataBean();
						}
						DataBean.ListData listData = new DataBean.ListData();
						listData.setMobile(MyApplication.acCountId);
						listData.setHeart_rate(MyApplication.heart);
						listData.setBloodpressure_high(MyApplication.high_press);
						listData.setBloodpressure_low(MyApplication.low_press);
						listData.setDatetime(event.time);
						beanLocal.getParams().add(listData);
						PreferenceUtils.setObjectToShare(getContext(), beanLocal,
								MyApplication.getMyApplication().getMemberDataKey(key,measuredId));
					}
				});
		Logger.e("更新最新测量");
	}
}
