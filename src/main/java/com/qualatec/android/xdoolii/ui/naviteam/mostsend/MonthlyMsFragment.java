/*
 * Supplies the MONTHLY query type and its log tag to the most-sent base fragment, which performs
 * the request and row display.
 */
package com.qualatec.android.xdoolii.ui.naviteam.mostsend;

import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;

public class MonthlyMsFragment extends BaseMostSendFragment {

    @Override
    protected SpecificOperatorRequest.QueryType getQueryType() {
        return SpecificOperatorRequest.QueryType.MONTHLY;
    }

    @Override
    protected String getLogTag() {
        return MonthlyMsFragment.class.getSimpleName();
    }
}
