/*
 * No-login list for the members under attention; it reloads when an attention change is broadcast.
 * If the view is not valid at that moment, it sets needRefresh, which the parent reads through
 * needRefresh(). The receiver is registered in onAttach and unregistered in onDetach.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute.NoLogin;

import android.app.Activity;
import android.content.Intent;

import com.qualatec.android.xdoolii.receiver.AttentionChangedReceiver;
import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.utils.Utils;

public class ICareNoLoginMemberFragment extends BaseNoLoginMemberFragment {
	
	private boolean needRefresh = false;
	
	@Override
	protected boolean needRefresh() {
		boolean refresh = false;
		if (needRefresh) {
			refresh = true;
			needRefresh = false;
		}
		return refresh;
	}
	
	private AttentionChangedReceiver attentionReceiver = new AttentionChangedReceiver() {

		@Override
		protected void performAction(Intent intent) {
			Utils.logh(getTag(), "attentionReceiver no login member refresh info list >>>>>>>>>> " +
					viewValide);	
			// Reloads at once while the view is valid; otherwise it defers the reload through the
			// flag.
			if (viewValide) {
				getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
			} else {
				needRefresh = true;
			}
		}
	};
	
	@Override
	protected SpecificOperatorRequest.QueryType getQueryType() {
		return SpecificOperatorRequest.QueryType.ATTENTION;
	}

	@Override
	protected String getLogTag() {
		return ICareNoLoginMemberFragment.class.getSimpleName();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered here and unregistered in onDetach, so every attach is paired with one detach.
		getActivity().registerReceiver(attentionReceiver, attentionReceiver.getIntentFilter());
		Utils.logh(getTag(), "onAttach:receiver registered");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Utils.logh(getTag(), "onDetach:receiver unregistered.");
		getActivity().unregisterReceiver(attentionReceiver);
	}
	
}
