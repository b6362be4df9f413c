/*
 * The received-transactions tab. It takes the customer id from the host activity's intent and
 * supplies it, with the receive search type, to BaseTransInfoFragment, which does the loading.
 */
package com.qualatec.android.xdoolii.ui.customer;

import android.os.Bundle;

import com.qualatec.android.xdoolii.request.request.GetTransactListInfo;
import com.qualatec.android.xdoolii.ui.navihome.infolist.BaseTransInfoFragment;
import com.qualatec.android.xdoolii.utils.Utils;

public class CustomerTransInfoReceiveFragment extends BaseTransInfoFragment {

	private int customerId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The id is read from the host activity's intent, not from fragment arguments, and
		// defaults to -1 when absent.
		customerId = getActivity().getIntent().getIntExtra(
				CustomerDetailActivity.BUNDLE_DETAIL_CUSTOMEER_ID, -1);
		Utils.logh(getTag(), "receive customerId: " + customerId);

	}

	@Override
	protected int getCustomerId() {
		return customerId;
	}

	@Override
	protected GetTransactListInfo.SearchTypeTransact getChildSearchType() {
		return GetTransactListInfo.SearchTypeTransact.TRANSACT_SEARCH_TYPE_RECEIVE;
	}

	@Override
	protected String getLogTag() {
		return CustomerTransInfoReceiveFragment.class.getSimpleName();
	}

}
