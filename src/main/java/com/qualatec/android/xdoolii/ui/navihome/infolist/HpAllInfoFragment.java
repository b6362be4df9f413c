/*
 * All-transactions list built on the base fragment, with search type ALL and the base's default
 * customer id. prizeReceiver lives from onAttach to onDetach and either reloads or defers the
 * reload, the same way the base's transaction receiver does. Two push receivers, one for new
 * messages and one for distributions, are registered only between onStart and onStop. When a
 * pushed substance id is not yet in the adapter, they show the new-info hint bar instead of
 * reloading.
 */
package com.qualatec.android.xdoolii.ui.navihome.infolist;

import android.app.Activity;
import android.content.Intent;

import com.qualatec.android.xdoolii.receiver.PrizeCompleteReceiver;
import com.qualatec.android.xdoolii.request.request.GetTransactListInfo;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.umeng.AbsActivePushDataReceiver;
import com.qualatec.android.xdoolii.umeng.entity.ReceivePushData;
import com.qualatec.android.xdoolii.utils.Utils;

public class HpAllInfoFragment extends BaseTransInfoFragment {

	private PrizeCompleteReceiver prizeReceiver = new PrizeCompleteReceiver() {
		
		@Override
		protected void performAction(Intent intent) {
			Utils.logh(getTag(), "prizeReceiver refresh All info list >>>>>>>>>> " + viewValide);
			// Reload now when the view is valid; otherwise set the flag that the base's
			// needRefresh() consumes on its next call.
			if (viewValide){
				getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
			}else{
				needRefresh = true;
			}
		}
	};
	
	private DistributeReceiver distributeReceiver = new DistributeReceiver();
	private ReceiveReceiver receiveReceiver = new ReceiveReceiver();

	@Override
	public void onStart() {
		super.onStart();
		Utils.logh(getLogTag(), "onStart");
		//新消息接收广播
		getActivity().registerReceiver(receiveReceiver,
				receiveReceiver.getIntentFilter());
		//分赏到账广播
		getActivity().registerReceiver(distributeReceiver,
				distributeReceiver.getIntentFilter());
	}

	@Override
	public void onStop() {
		super.onStop();
		Utils.logh(getLogTag(), "onStop");
		// Each receiver registered in onStart must be released here. Unregistering a receiver that
		// was never registered throws IllegalArgumentException, so the two lifecycle pairs must
		// stay matched.
		getActivity().unregisterReceiver(distributeReceiver);	
		getActivity().unregisterReceiver(receiveReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Utils.logh(getTag(), "onDetach:receiver unregistered.");
		// prizeReceiver is paired with the registration in onAttach, not with onStart/onStop, so
		// it keeps listening while the fragment is stopped.
		getActivity().unregisterReceiver(prizeReceiver);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered after super.onAttach; the base class has already registered its own two
		// receivers by this point.
		getActivity().registerReceiver(prizeReceiver, prizeReceiver.getIntentFilter());
		Utils.logh(getTag(), "onAttach:receiver registered");
	}

	private class ReceiveReceiver extends AbsActivePushDataReceiver<ReceivePushData> {

		@Override
		protected void process(ReceivePushData pushData) {

			Utils.logh(getLogTag(), "ReceiveReceiver process ... : "
					+ pushData.getSubstanceId());
			// containNewMessage returns a row position. Any value above -1 means the item is
			// already listed, so only a log line is written. For example, an id not in the list
			// returns -1, and the hint bar slides down.
			int position = ((BaseTransInfoAdapter) ptrListAdapter)
					.containNewMessage(pushData.getSubstanceId());
			if (position > -1) {

				Utils.logh(getLogTag(), "ReceiveReceiver containNewMessage ");
			} else {
				NewInfoViewDisplay();
			}

		}

		@Override
		protected String getLogTag() {
			return "ReceiveReceiver";
		}

		@Override
		protected String getAction() {
			return "com.qualatec.tdb.action.RECEIVE_RECEIVED";
		}

	}

	private class DistributeReceiver extends AbsActivePushDataReceiver<ReceivePushData> {

		@Override
		protected void process(ReceivePushData pushData) {
			Utils.logh(getLogTag(), "DistributeReceiver process ... : "
					+ pushData.getSubstanceId());
			// Same check as ReceiveReceiver: a known substance id only logs, and an unknown one
			// shows the hint bar.
			int position = ((BaseTransInfoAdapter) ptrListAdapter)
					.containNewMessage(pushData.getSubstanceId());
			if (position > -1) {
				Utils.logh(getLogTag(),
						"DistributeReceiver containNewMessage ");
			} else {
				NewInfoViewDisplay();
			}

		}

		@Override
		protected String getLogTag() {
			return "DistributeReceiver";
		}

		@Override
		protected String getAction() {
			return "com.qualatec.tdb.action.DISTRIBUTE_RECEIVED";
		}

	}

	@Override
	protected GetTransactListInfo.SearchTypeTransact getChildSearchType() {
		return GetTransactListInfo.SearchTypeTransact.TRANSACT_SEARCH_TYPE_ALL;
	}

	@Override
	protected String getLogTag() {
		return HpAllInfoFragment.class.getSimpleName();
	}


}
