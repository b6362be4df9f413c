/*
 * No-login member list that queries every member, using the ALL query type.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute.NoLogin;

import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;

public class AllNoLoginMemberFragment extends BaseNoLoginMemberFragment {
	

	@Override
	protected SpecificOperatorRequest.QueryType getQueryType() {
		return SpecificOperatorRequest.QueryType.ALL;
	}

	@Override
	protected String getLogTag() {
		return AllNoLoginMemberFragment.class.getSimpleName();
	}
	
}
