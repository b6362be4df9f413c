/*
 * Supplies the MONTHLY query type and its log tag to the most-received base fragment, which
 * performs the request and row display.
 */
package com.qualatec.android.xdoolii.ui.naviteam.mostrecv;

import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;

public class MonthlyMrFragment extends BaseMostRecvFragment {

    @Override
    protected SpecificOperatorRequest.QueryType getQueryType() {
        return SpecificOperatorRequest.QueryType.MONTHLY;
    }

    @Override
    protected String getLogTag() {
        return MonthlyMrFragment.class.getSimpleName();
    }
}
