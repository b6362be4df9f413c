/*
 * Most-need list covering every member: the request built by the base fragment uses the ALL query
 * type.
 */
package com.qualatec.android.xdoolii.ui.naviteam.mostneed;

import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;

public class AllMostNeedFragment extends BaseMostNeedFragment {

	@Override
	protected String getLogTag() {
		return AllMostNeedFragment.class.getSimpleName();
	}

	@Override
	protected SpecificOperatorRequest.QueryType getQueryType() {
		return SpecificOperatorRequest.QueryType.ALL;
	}

}
