package com.qualatec.android.xdoolii.ui.parent;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.qualatec.android.xdoolii.utils.Utils;

/**
 * Base for fragments holding a FragmentTabHost. Subclasses set up mTabHost in onCreateView and
 * add their tabs in order with addTabForHost; each tab's indicator comes from getTabView.
 */
public abstract class ParentTabHostFragment extends BaseFragment {

	protected FragmentTabHost mTabHost;

	/**
	 * The host creates clss itself with no arguments.
	 */
	protected void addTabForHost(String tag, int indicatorTextResId, Class<? extends Fragment> clss) {
		Utils.logh(getLogTag(), "addTabForHost " + tag);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(getTabView(tag, indicatorTextResId)), clss, null);
	}

	protected abstract View getTabView(String tag, int indicatorTextResId);

	protected abstract String getLogTag();
}
