/*
 * Two-tab container for the most-need lists, one tab for all members and one for the care
 * (ATTENTION) list. FragmentTabHost gives each tab its own child fragment. The care tab's
 * indicator carries a number badge taken from the global need count. refreshICareNum redraws that
 * badge once the activity is created and again on each number-changed broadcast. The receiver for
 * that broadcast is registered in onAttach and unregistered in onDetach.
 */
package com.qualatec.android.xdoolii.ui.naviteam.mostneed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.receiver.NumberChangedReceiver;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.parent.ParentTabHostFragment;
import com.qualatec.android.xdoolii.utils.Utils;

public class MostNeedMemberFragment extends ParentTabHostFragment {

	private static final String TAG_ALL = "all";
	private static final String TAG_CARE = "care";

	private TextView careHintNumTv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView outlives view recreation, so the tab host is set up only once and later calls
		// return the same view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_most_need_base, container,
					false);
			mTabHost = (FragmentTabHost) rootView
					.findViewById(R.id.mostneed_tabhost);
			// setup must run before addTabForHost, because the tabs attach to this host and to the
			// child fragment manager.
			mTabHost.setup(getActivity(), getChildFragmentManager(),
					R.id.mostneed_real_tabcontent);

			addTabForHost(TAG_ALL, R.string.str_member_indicator_all,
					AllMostNeedFragment.class);
			addTabForHost(TAG_CARE, R.string.str_member_title_myattention,
					CareMostNeedFragment.class);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refreshICareNum();
	}

	private void refreshICareNum() {
		// careHintNumTv is set only once getTabView has built the care tab; before that there is
		// no badge to update.
		if (careHintNumTv != null) {
			String num = Utils.getNoteNumString(MainApp.getInstance()
					.getGlobalData().mesInfoCount.getNeedGuliNum());
			// A null result from getNoteNumString hides the badge entirely.
			if (num == null) {
				Utils.setGone(careHintNumTv);
			} else {
				Utils.setVisible(careHintNumTv);
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				String str = getString(R.string.str_indicator_number_swrap,
						num);
				// The number's position in the formatted string bounds the span. For example, if
				// str were "(5)" with num "5", start is 1 and the span covers 1 to 2.
				int start = str.indexOf(num);
				// highlight the number in red
				ssb.append(SpanAttr.setSpan(str, new SpanAttr(start,
						start + num.length(),
						0xFFFF0000)));
				careHintNumTv.setText(ssb);
			}
		}
	}

	@Override
	protected String getLogTag() {
		return MostNeedMemberFragment.class.getSimpleName();
	}

	@Override
	protected View getTabView(String tag, int indicatorTextId) {
		View view = View.inflate(getActivity(),
				R.layout.tab_indicator_hint_num, null);
		((TextView) view.findViewById(R.id.tab_indicator_hint_name_txt))
				.setText(indicatorTextId);
		// Only the care tab keeps a reference to its number view, and the other tab's number view
		// is hidden.
		if (tag.equals(TAG_CARE)) {
			careHintNumTv = (TextView) view
					.findViewById(R.id.tab_indicator_hint_num_txt);
			Utils.setVisible(careHintNumTv);
		} else {
			Utils.setGone(view.findViewById(R.id.tab_indicator_hint_num_txt));
		}
		return view;
	}

	/**
	 * Redraws the care badge whenever the need count changes, for example after
	 * CareMostNeedFragment stores a new count.
	 */
	private NumberChangedReceiver infoRecv = new NumberChangedReceiver() {

		@Override
		protected void performAction(Intent intent) {
			Utils.logh(getLogTag(), "refresh TeamMostNeed Number >>>>>>");
			refreshICareNum();
		};
	};

	@Override
	public void onDetach() {
		super.onDetach();
		Utils.logh(getLogTag(), "onDetach:infoRecv unregistered.");
		getActivity().unregisterReceiver(infoRecv);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getActivity().registerReceiver(infoRecv, infoRecv.getIntentFilter());
		Utils.logh(getLogTag(), "onAttach:infoRecv registered");
	}
}
