package com.qualatec.android.xdoolii.ui.navihome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.receiver.NumberChangedReceiver;
import com.qualatec.android.xdoolii.ui.navihome.infolist.HpAllInfoFragment;
import com.qualatec.android.xdoolii.ui.navihome.infolist.HpRelationFragment;
import com.qualatec.android.xdoolii.ui.parent.ParentTabHostFragment;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Utils;

/**
 * Home tab host with "all" and "mine" tabs. A broadcast refreshes the count badge on the mine tab.
 */
public class HomePageFrgment extends ParentTabHostFragment {
	private static final String TAG = "HomePageFrgment";
	private static final String HP_HOST_TAG_ALL = "hpAll";
	/**
	 * This tab id is also compared in onTabChanged and getTabView, so the same string must be used
	 * everywhere.
	 */
	private static final String HP_HOST_TAG_MINE = "hpMime";

	private TextView allNumTv;
	private TextView mineNumTv;

	private NumberChangedReceiver infoRecv = new NumberChangedReceiver() {

		@Override
		protected void performAction(Intent intent) {
			Utils.logh(TAG, "refresh Hompage Number >>>>>>");
			refreshHpNum();
		}
	};

	@Override
	public void onDetach() {
		super.onDetach();

		Utils.logh(TAG, "onDetach:infoRecv unregistered.");
		// Pairs with the registration in onAttach; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(infoRecv);
	}

	@Override
	public void onAttach(Activity activity) {
		/* 作用在于生成实例的时候，主界面会把上下文 传过来。 */
		super.onAttach(activity);

		getActivity().registerReceiver(infoRecv, infoRecv.getIntentFilter());
		Utils.logh(TAG, "onAttach:infoRecv registered");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.logh(TAG, "home --- onCreateView");
		// rootView is kept across view recreation, so the tabs and their badge views are built
		// only once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_homepage, container, false);
			mTabHost = (FragmentTabHost) rootView.findViewById(R.id.homepage_tabhost);
			mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.homepage_real_tabcontent);
			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					if (tabId.equals(HP_HOST_TAG_MINE)) {
						MobclickAgentUtils.onEventClick2HpMine(getActivity());
					}
				}
			});
			addTabForHost(HP_HOST_TAG_ALL, R.string.str_hp_tab_all, HpAllInfoFragment.class);
			addTabForHost(HP_HOST_TAG_MINE, R.string.str_hp_tab_mine, HpRelationFragment.class);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated runs after onCreateView, so the badge is set once the views are in
		// place.
		refreshHpNum();
	}

	private void refreshHpNum() {
		refreshMineNum();
	}

	private void refreshMineNum() {
		// The receiver is registered at attach, before the view exists, so a broadcast can arrive
		// while this is still null.
		if (mineNumTv == null) {
			Utils.logh(TAG, "mineNumTv null !!!");
			return;
		}

		String mineNum = Utils.getNoteNumString(MainApp.getInstance().getGlobalData().mesInfoCount.getPersonalInfoNum());
		Utils.logh(TAG, "mineNum : " + mineNum);
		// A null string hides the badge. Any other value shows it with that text.
		if (mineNum == null) {
			Utils.setGone(mineNumTv);
		} else {
			Utils.setVisible(mineNumTv);
			mineNumTv.setText(mineNum);
		}
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	protected View getTabView(String tag, int indicatorTextId) {
		View view = View.inflate(getActivity(), R.layout.tab_indicator_alert_num, null);
		((TextView) view.findViewById(R.id.tab_indicator_name_txt)).setText(indicatorTextId);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.tab_indicator_num_ll);
		TextView numTv = null;
		if (tag.equals(HP_HOST_TAG_ALL)) {
			numTv = getAllTabNumText();
		} else if (tag.equals(HP_HOST_TAG_MINE)) {
			numTv = getMineTabNumText();
		}

		// Tags other than the two known ones get no badge.
		if (numTv != null) {
			numTv.setTextAppearance(getActivity(), R.style.message_circle);
			numTv.setBackgroundResource(R.drawable.news_remind_bg);
			numTv.setGravity(Gravity.CENTER);
			ll.addView(numTv);
		}

		return view;
	}

	private TextView getAllTabNumText() {
		allNumTv = new TextView(getActivity());
		// Starts invisible, keeping its space, and nothing in this class ever shows it.
		Utils.setInvisible(allNumTv);
		return allNumTv;
	}

	private TextView getMineTabNumText() {
		mineNumTv = new TextView(getActivity());
		return mineNumTv;
	}
}
