/*
 * Tab host with two tabs, all members and the attention list, each backed by a no-login member
 * fragment. The attention tab shows a red badge built from the global not-login count. The badge
 * refreshes in onActivityCreated and whenever a NumberChangedReceiver broadcast arrives, such as
 * the one BaseNoLoginMemberFragment sends after syncing the count. The receiver is registered in
 * onAttach and unregistered in onDetach.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute.NoLogin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

public class NoLoginMemberFragment extends ParentTabHostFragment {
	
	private static final String TAG_ALL = "all";
	private static final String TAG_CARE = "care";
	private NumberChangedReceiver infoRecv = new NumberChangedReceiver() {

		@Override
		protected void performAction(Intent intent) {
			Utils.logh(getTag(), "refresh NoLogin Number >>>>>>");			
			refreshICareNum();
		}
	};
	
	@Override
	public void onDetach() {
		super.onDetach();
		Utils.logh(getTag(), "onDetach:infoRecv unregistered.");
		getActivity().unregisterReceiver(infoRecv);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getActivity().registerReceiver(infoRecv, infoRecv.getIntentFilter());
		Utils.logh(getTag(), "onAttach:infoRecv registered");
	}
	
	@Override
	protected String getLogTag() {
		return NoLoginMemberFragment.class.getSimpleName();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is reused when it already exists, so the tab host is set up and tabs are added
		// only on the first call.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_no_login_base, container, false);
			mTabHost = (FragmentTabHost) rootView.findViewById(R.id.nologin_tabhost);
			// Uses the child fragment manager so the tab fragments belong to this fragment.
			mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.nologin_real_tabcontent);

			addTabForHost(TAG_ALL, R.string.str_member_indicator_all, AllNoLoginMemberFragment.class);
			addTabForHost(TAG_CARE, R.string.str_member_title_myattention, ICareNoLoginMemberFragment.class);
		
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows the stored count once the hosting activity is ready.
		refreshICareNum();
	}
	
	private TextView careHintNumTv;
	/**
	 * Does nothing until getTabView has captured careHintNumTv. A null string from
	 * getNoteNumString hides the badge; otherwise the first occurrence of the number in the
	 * formatted text is colored red, e.g. "(12)" gives a span from 1 to 3.
	 */
	private void refreshICareNum() {
		if (careHintNumTv != null) {			
			String num = Utils.getNoteNumString(MainApp.getInstance().getGlobalData().mesInfoCount.getNotLoginNum());
			if (num == null) {
				Utils.setGone(careHintNumTv);
			} else {
				Utils.setVisible(careHintNumTv);
				SpannableStringBuilder ssb = new SpannableStringBuilder(); 
				String numStr = getString(R.string.str_indicator_number_swrap, num);
				int start = numStr.indexOf(num);
				ssb.append(SpanAttr.setSpan(numStr, new SpanAttr(start, start + num.length(), Color.RED)));
				careHintNumTv.setText(ssb);
			}
		}
	}
	
	@Override
	protected View getTabView(String tag, int indicatorTextId) {
		View view = View.inflate(getActivity(), R.layout.tab_indicator_hint_num, null);
		((TextView)view.findViewById(R.id.tab_indicator_hint_name_txt)).setText(indicatorTextId);
		// Only the attention tab keeps its number view for later badge updates; the all tab hides
		// it.
		if (tag.equals(TAG_CARE)) {
			careHintNumTv = (TextView) view.findViewById(R.id.tab_indicator_hint_num_txt);
			Utils.setVisible(careHintNumTv);
		} else {
			Utils.setGone(view.findViewById(R.id.tab_indicator_hint_num_txt));
		}
		return view;
	}
	
}
