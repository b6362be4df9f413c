/*
 * Binds the shared no-respect member list to the ALL query type and gives it its own log tag.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute.NoRespect;

import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;

public class AllNoRespectMemberFragment extends BaseNoRespectMemberFragment {

	@Override
	protected SpecificOperatorRequest.QueryType getQueryType() {
		return SpecificOperatorRequest.QueryType.ALL;
	}

	@Override
	protected String getLogTag() {
		return AllNoRespectMemberFragment.class.getSimpleName();
	}

}
