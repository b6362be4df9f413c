/*
 * Attention tab of the no-respect list: it uses the ATTENTION query and listens for attention
 * changes while attached. When a change arrives and the view is valid, it reloads at once.
 * Otherwise it sets a flag that needRefresh reports once, so the reload happens later.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute.NoRespect;

import android.app.Activity;
import android.content.Intent;

import com.qualatec.android.xdoolii.receiver.AttentionChangedReceiver;
import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.utils.Utils;

public class ICareNoRespectMemberFragment extends BaseNoRespectMemberFragment {

	private boolean needRefresh = false;	// whether need refresh

	@Override
	protected boolean needRefresh() {
		// Returns true at most once per pending change and clears the flag, so missed broadcasts
		// produce a single reload.
		boolean refresh = false;

		if (needRefresh) {
			refresh = true;
			needRefresh = false;
		}
		return refresh;
	}

	@Override
	protected SpecificOperatorRequest.QueryType getQueryType() {
		return SpecificOperatorRequest.QueryType.ATTENTION;
	}

	@Override
	protected String getLogTag() {
		return ICareNoRespectMemberFragment.class.getSimpleName();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The receiver is registered on attach and unregistered on detach, so attention changes
		// are only handled while the fragment is attached.
		getActivity().registerReceiver(attentionReceiver, attentionReceiver.getIntentFilter());
		Utils.logh(getTag(), "onAttach:receiver registered");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Utils.logh(getTag(), "onDetach:receiver unregistered.");
		getActivity().unregisterReceiver(attentionReceiver);
	}

	private AttentionChangedReceiver attentionReceiver = new AttentionChangedReceiver() {

		@Override
		protected void performAction(Intent intent) {
			Utils.logh(getTag(), "attentionReceiver no respect member refresh info list >>>>>>>>>> " + viewValide);

			// viewValide comes from the parent and decides between reloading now and deferring
			// through needRefresh.
			if (viewValide) {
				getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
			} else {
				needRefresh = true;
			}
		}
	};

}
