/*
 * Most-need list limited to the ATTENTION query, which also makes the base fragment keep the
 * global need count in step with this list's size. It adds a second receiver for attention-change
 * broadcasts, which reloads or defers exactly like the base's transaction receiver. Both receivers
 * are registered while the fragment is attached.
 */
package com.qualatec.android.xdoolii.ui.naviteam.mostneed;

import android.app.Activity;
import android.content.Intent;

import com.qualatec.android.xdoolii.receiver.AttentionChangedReceiver;
import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.utils.Utils;

public class CareMostNeedFragment extends BaseMostNeedFragment {

	private AttentionChangedReceiver attentionReceiver =
			new AttentionChangedReceiver() {
				@Override
				protected void performAction(Intent intent) {
					Utils.logh(getTag(),
							"attentionReceiver most need refresh info list >>>>>>>>>> "
									+ viewValide);
					if (viewValide) {
						getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
					} else {
						needRefresh = true;
					}
				};
			};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This runs after super.onAttach, so the base receiver is registered first. onDetach
		// likewise unregisters this one after the base's.
		getActivity().registerReceiver(attentionReceiver,
				attentionReceiver.getIntentFilter());
		Utils.logh(getTag(), "onAttach:receiver registered");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Utils.logh(getTag(), "onDetach:receiver unregistered.");
		getActivity().unregisterReceiver(attentionReceiver);
	}

	@Override
	protected String getLogTag() {
		return CareMostNeedFragment.class.getSimpleName();
	}

	@Override
	protected SpecificOperatorRequest.QueryType getQueryType() {
		return SpecificOperatorRequest.QueryType.ATTENTION;
	}
}
