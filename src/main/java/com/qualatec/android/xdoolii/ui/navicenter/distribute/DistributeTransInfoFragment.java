/*
 * Department transaction list that reuses BaseTransInfoFragment and only chooses the department
 * search type and the log tag.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute;

import com.qualatec.android.xdoolii.request.request.GetTransactListInfo;
import com.qualatec.android.xdoolii.ui.navihome.infolist.BaseTransInfoFragment;

public class DistributeTransInfoFragment extends BaseTransInfoFragment {

	@Override
	protected GetTransactListInfo.SearchTypeTransact getChildSearchType() {
		// Selects the department variant of the transaction search.
		return GetTransactListInfo.SearchTypeTransact.TRANSACT_SEARCH_TYPE_DEPART;
	}

	@Override
	protected String getLogTag() {
		return DistributeTransInfoFragment.class.getSimpleName();
	}
	
}
