/*
 * Base for the transaction-info list fragments. It builds a pull-to-refresh list with a "new info"
 * hint bar that starts hidden. It loads pages through GetTransactListInfo, using the subclass's
 * search type and customer id, and hands the results to the parent's postRequest. Two receivers
 * stay registered from onAttach to onDetach. detailUpdateReceiver patches single rows when a voice
 * is marked read or when praise and review data change. transactReceiver reloads the list on a
 * completed transaction, either at once when the view is valid or later through the one-shot
 * needRefresh flag.
 */
package com.qualatec.android.xdoolii.ui.navihome.infolist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.gl.lib.utils.SafeAnimator;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.receiver.TransactCompleteReceiver;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.TransactionInfoData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetTransactListInfo;
import com.qualatec.android.xdoolii.ui.common.Recorder;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListFragment;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class BaseTransInfoFragment extends ParentPtrListFragment {

	private LinearLayout newInfoll;

	protected boolean needRefresh = false;

	/**
	 * Runs the slide-up hide only when the bar is currently VISIBLE. newInfoll is set in
	 * onCreateViewInit, so calling this before the view exists would hit a null field.
	 */
	protected void NewInfoViewHide() {
		if (newInfoll.getVisibility() == View.VISIBLE) {
			new SafeAnimator(getActivity()).startGoneAnimator(newInfoll,
					R.anim.ac_slide_up_out);
		}
	};

	/**
	 * Acts only from the GONE state, so repeated calls while the bar is already shown do nothing.
	 * The bar is made VISIBLE first so the slide-down animation has something to draw.
	 */
	protected void NewInfoViewDisplay() {
		if (newInfoll.getVisibility() == View.GONE) {
			newInfoll.setVisibility(View.VISIBLE);
			new SafeAnimator(getActivity()).startVisibleAnimator(newInfoll,
					R.anim.ac_slide_down_in);
		}
	};

	/**
	 * One-shot read of the flag: returns true once after transactReceiver set needRefresh, then
	 * clears it, so a second call in a row returns false.
	 */
	@Override
	protected boolean needRefresh() {
		boolean refresh = false;
		if (needRefresh) {
			refresh = true;
			needRefresh = false;
		}
		return refresh;
	}

	/**
	 * Default value passed to GetTransactListInfo as the customer id; subclasses may override it
	 * to supply another id.
	 */
	protected int getCustomerId() {
		return -1;
	}

	@Override
	protected View onCreateViewInit(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_trans_info_list_base,
				container, false);

		newInfoll = (LinearLayout) rootView
				.findViewById(R.id.base_trans_info_new_hint);
		// Hidden at start so that the GONE check in NewInfoViewDisplay lets the first push animate
		// the bar in.
		Utils.setGone(newInfoll);

		initPtrListView(rootView, R.id.base_trans_info_list);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		final IntentFilter filter = new IntentFilter();
		/**
		 * 广播接收器 监听语音播放完成时，修改语音标识为已播放状态
		 */
		filter.addAction("tuanduibao.action.receiver.UPDATE_VOICE_ISREAD");
		/**
		 * 广播接收器 监听点赞和评论数据改变时，刷新view
		 */
		filter.addAction("tuanduibao.action.receiver.UPDATE_PRAISE_AND_REVIEW");
		// Registered on attach and released in onDetach, so these receivers outlive the view;
		// transactReceiver copes with that by checking viewValide.
		getActivity().registerReceiver(detailUpdateReceiver, filter);

		getActivity().registerReceiver(transactReceiver,
				transactReceiver.getIntentFilter());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(detailUpdateReceiver);
		getActivity().unregisterReceiver(transactReceiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Utils.logh(getLogTag(), "onDestroyView");
		// 当销毁时停止正在播放的录音
		Recorder.getInstance().stopPlay();
	}

	@Override
	protected int getLastStartId() {
		TransactionInfoData tiData;
		// The last row's id is the paging start id; an empty adapter gives null, and the method
		// then returns -1.
		tiData = (TransactionInfoData) ptrListAdapter.getLastItem();
		return tiData == null ? -1 : tiData.id;
	}

	@Override
	protected ParentPtrListAdapter getPtrListAdapter(
			PullToRefreshListView ptrListView) {
		return new BaseTransInfoAdapter(getActivity(), ptrListView);
	}

	protected abstract GetTransactListInfo.SearchTypeTransact getChildSearchType();

	@Override
	protected void getListInfoAsync(final DataRequestType type) {
		if (!preRequestCheck(type)) {

			// Runs only when preRequestCheck returns false. The start id comes from the parent's
			// getStartId for this request type, and the search type and customer id come from the
			// subclass.
			ptrRequestTask = new RequestTask(new GetTransactListInfo(
					getActivity(), getStartId(type), getChildSearchType(),
					getCustomerId()));

			ptrRequestTask
					.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

						@Override
						public void onPostExecute(Integer result,
								ExtendsRequest request) {
							postRequest(result, request.getListData(),
									request.getRetMsg(), type);
							// Hides the hint after any load other than an up-refresh whose result
							// is 1 or 2; up-refresh loads leave the bar as it is.
							if (type != DataRequestType.DATA_REQUEST_UP_REFRESH
									&& (result.intValue() == 1 || result.intValue() == 2)) {
								NewInfoViewHide();
							}
						}
					}).execute();
		}
	}

	/**
	 * 广播接收器 监听语音播放完成及点赞评论数据改变时，刷新列表项
	 */
	BroadcastReceiver detailUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Missing extras default to -1 for position and transId and to 0 for counts, and
				// they are passed to the adapter unchanged. The casts rely on getPtrListAdapter
				// returning a BaseTransInfoAdapter.
				int position = intent.getIntExtra("transPosition", -1);
				int transId = intent.getIntExtra("transId", -1);
				String action = intent.getAction();
				if ("tuanduibao.action.receiver.UPDATE_VOICE_ISREAD"
						.equals(action)) {
					((BaseTransInfoAdapter) ptrListAdapter)
							.rereshMyVoiceStatusRead(position, transId);
				} else if ("tuanduibao.action.receiver.UPDATE_PRAISE_AND_REVIEW"
						.equals(action)) {
					int rpReviewNum = intent.getIntExtra("rpReviewNum", 0);
					int rpPraiseNum = intent.getIntExtra("rpPraiseNum", 0);
					String rpNames = intent.getStringExtra("rpPraiseNames");
					String rpArrayIds = intent.getStringExtra("rpPraiseIds");
					((BaseTransInfoAdapter) ptrListAdapter)
							.refreshMyReviewAndPraise(position, transId,
									rpReviewNum, rpPraiseNum, rpNames,
									rpArrayIds);
				}
			}
		}
	};


	private TransactCompleteReceiver transactReceiver = new TransactCompleteReceiver() {
		
		@Override
		protected void performAction(Intent intent) {
			Utils.logh(getTag(), "transactReceiver refresh most need info list >>>>>>>>>> " + viewValide);
			// With a live view the list reloads from the start; otherwise the flag is set, so the
			// next needRefresh() call returns true once.
			if (viewValide){
				getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
			}else{
				needRefresh = true;
			}
		}
	};
}
