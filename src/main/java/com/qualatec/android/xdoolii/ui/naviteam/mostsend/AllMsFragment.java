/*
 * Supplies the ALL query type and its log tag to the most-sent base fragment, which performs the
 * request and row display.
 */
package com.qualatec.android.xdoolii.ui.naviteam.mostsend;

import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;

public class AllMsFragment extends BaseMostSendFragment {

    @Override
    protected SpecificOperatorRequest.QueryType getQueryType() {
        return SpecificOperatorRequest.QueryType.ALL;
    }

    @Override
    protected String getLogTag() {
        return AllMsFragment.class.getSimpleName();
    }
}
