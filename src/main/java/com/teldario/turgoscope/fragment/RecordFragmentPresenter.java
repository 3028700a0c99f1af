/*
 * Builds a get_bloodpressure request for a time range, account and member, posts it without
 * blocking, and hands the reply or error to the view. The view is held weakly, and keyValue and
 * memberId are echoed back so the view files the reply under the range and member it asked for.
 */
package com.teldario.turgoscope.fragment;

import com.teldario.turgoscope.util.network.OkHttpUtils;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RecordFragmentPresenter {
	/**
	 * Callbacks are dropped once the view is no longer reachable.
	 */
	private final WeakReference<RecordFragmentPresenter.RecordFramentView> weakReference;

	RecordFragmentPresenter(RecordFramentView view) {
		weakReference = new WeakReference<>(view);
	}

	public RecordFragmentPresenter.RecordFramentView getView() {
		return weakReference.get();
	}

	/**
	 * 获取历史记录数据
	 */
	void getRecordData(String urlStr, long start_time, long end_time, String acCountid, int memberId, final String keyValue) {
		JSONObject json = new JSONObject();
		JSONObject param = new JSONObject();
		try {
			// The request body has the form {"action":"get_bloodpressure","params":{...}} with the
			// times as longs.
			param.accumulate("startdatetime", start_time);
			param.accumulate("stopdatetime", end_time);
			param.accumulate("accountid", acCountid);
			param.accumulate("memberid", memberId);
			json.accumulate("action", "get_bloodpressure");
			json.accumulate("params", param);

		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.json(json.toString());
		// The reply comes back asynchronously.
		OkHttpUtils.getInstance().postEnqueue(urlStr, json.toString(), new OkHttpUtils.CallBack() {
			@Override
			public void successful(String respond) {
				if (getView() != null) {
					getView().showGetDataOk(respond,keyValue,memberId);
				}
			}

			@Override
			public void failure(String msg) {
				if (getView() != null) {
					getView().showGetDataError(msg);
				}
			}
		});
	}

	interface RecordFramentView {

		void showGetDataOk(String respond, String keyValue, int memberId);

		void showGetDataError(String msg);

		void showProgressDialog();
	}
}
