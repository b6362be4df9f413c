/*
 * Hosts three prize tabs in a FragmentTabHost: a shelf, all exchange notes and the user's own
 * notes, each backed by its own fragment class. The view and tabs are built once and kept in
 * rootView. Switching to either notes tab reports an analytics click event, and getTabView
 * supplies the indicator view for each tab.
 */
package com.qualatec.android.xdoolii.ui.naviprize;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentTabHostFragment;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Utils;

public class PrizesFragment extends ParentTabHostFragment {

	private final static String TAG = PrizesFragment.class.getSimpleName();

	private static final String PRIZES_HOST_TAG_SHELF = "prizes_shlef";
	private static final String PRIZES_HOST_TAG_NOTES_ALL = "prizes_notes_all";
	private static final String PRIZES_HOST_TAG_NOTES_SELF = "prizes_notes_self";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Utils.logh(TAG, "Prize --- onCreateView");
		if (rootView == null) {
			// Built only once; later calls return the kept view, so tabs are never added a second
			// time.
			rootView = inflater.inflate(R.layout.frg_prizes, container, false);
			mTabHost = (FragmentTabHost) rootView.findViewById(R.id.prizes_tabhost);
			// setup must run before any tab is added; tab content is placed in
			// prizes_real_tabcontent through the child fragment manager.
			mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.prizes_real_tabcontent);
			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				
				@Override
				public void onTabChanged(String tabId) {
					Utils.logh(TAG, "onTabChanged tabId: " + tabId);
                    // The shelf tab sends no event; only the two notes tabs are counted.
                    if (tabId.equals(PRIZES_HOST_TAG_NOTES_ALL)) {
                    	MobclickAgentUtils.onEventClick2PrizesAll(getActivity());
                    } else if (tabId.equals(PRIZES_HOST_TAG_NOTES_SELF)) {
                    	MobclickAgentUtils.onEventClick2PrizesMine(getActivity());
                    }
				}
			});
			addTabForHost(PRIZES_HOST_TAG_SHELF, R.string.str_prizes_show, PrizesShelfFragment.class);
			addTabForHost(PRIZES_HOST_TAG_NOTES_ALL, R.string.str_prizes_all, PrizesNotesAllFragment.class);
			addTabForHost(PRIZES_HOST_TAG_NOTES_SELF, R.string.str_prizes_notes, PrizesNotesSelfFragment.class);
		}
		return rootView;
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	protected View getTabView(String tag, int indicatorTextId) {
		// Each tab gets a newly inflated tab_indicator view whose only difference is the text set
		// from indicatorTextId.
		View view = View.inflate(getActivity(), R.layout.tab_indicator, null);
		TextView tabTxt = (TextView) view.findViewById(R.id.tab_indicator_txt);
		tabTxt.setText(indicatorTextId);

		return view;
	}

}
