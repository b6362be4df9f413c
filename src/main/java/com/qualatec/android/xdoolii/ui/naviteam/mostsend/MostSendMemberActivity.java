/*
 * Hosts the monthly and all-time most-sent lists as two tabs in a FragmentTabHost, monthly added
 * first; each tab has a custom indicator view and its fragment class is instantiated by the tab
 * host.
 */
package com.qualatec.android.xdoolii.ui.naviteam.mostsend;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;

public class MostSendMemberActivity extends ParentActivity {

    private static final String TAG_MONTHLY = "monthly";
    private static final String TAG_ALL = "all";

    private FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_mostsend);
        mTabHost = (FragmentTabHost) findViewById(R.id.mostsend_tabhost);
        // setup must come before any addTab; it links the host to the support fragment manager and
        // to the container where tab fragments appear.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.mostsend_real_tabcontent);

        addChildFragment(getString(R.string.str_member_indicator_monthly), TAG_MONTHLY, MonthlyMsFragment.class);
        addChildFragment(getString(R.string.str_member_indicator_all), TAG_ALL, AllMsFragment.class);
    }

    /**
     * Inflates tab_indicator, sets its label and adds a tab under the given tag, which must be
     * unique in this host; no argument bundle is passed to the fragment.
     */
    private void addChildFragment(String indicator, String tag,
                                  Class<? extends BaseMostSendFragment> frg) {
        View view = View.inflate(this, R.layout.tab_indicator, null);
        TextView textView = (TextView) view.findViewById(R.id.tab_indicator_txt);
        textView.setText(indicator);
        mTabHost.addTab(mTabHost
                .newTabSpec(tag)
                .setIndicator(view),
                frg, null);
    }

}
