/*
 * Tab host for the no-respect lists, with an All tab and a My attention tab. The attention tab's
 * indicator shows the global not-send count as a red number. That number is redrawn in
 * onActivityCreated and whenever a NumberChangedReceiver broadcast arrives, such as the one
 * BaseNoRespectMemberFragment sends when the attention list size changes. careHintNumTv is only
 * set once getTabView builds the care indicator, and until then refreshICareNum does nothing.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute.NoRespect;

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

public class NoRespectMemberFragment extends ParentTabHostFragment {
			
	/**
	 * getTabView compares against these tags to decide which indicator keeps a visible number
	 * view.
	 */
	private static final String TAG_ALL = "all";
	private static final String TAG_CARE = "care"; // my attention
	
	/**
	 * Number view inside the care tab's indicator. It stays null until getTabView runs for
	 * TAG_CARE.
	 */
	private TextView careHintNumTv;
	
	@Override
	protected String getLogTag() {
		return NoRespectMemberFragment.class.getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// rootView is kept and reused, so the tab host is set up and the tabs are added only once.
		if(rootView == null) {
			// Inflate the layout for this fragment
			rootView = inflater.inflate(R.layout.frg_no_respect_base, container, false);
			mTabHost = (FragmentTabHost)rootView.findViewById(R.id.norespect_tabhost);
			mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.norespect_real_tabcontent);
			addTabForHost(TAG_ALL, R.string.str_member_indicator_all, AllNoRespectMemberFragment.class);
			addTabForHost(TAG_CARE, R.string.str_member_title_myattention, ICareNoRespectMemberFragment.class);
		}
		
		return rootView;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refreshICareNum();
	}

	private void refreshICareNum() {
		if(careHintNumTv != null) {
			// When getNoteNumString returns null, the badge is hidden. Otherwise the number is
			// formatted into a string.
			String num = Utils.getNoteNumString(MainApp.getInstance().getGlobalData().mesInfoCount.getNotSendNum());
			if(num == null) {
				Utils.setGone(careHintNumTv);
			} else {
				Utils.setVisible(careHintNumTv);
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				String numStr = getString(R.string.str_indicator_number_swrap, num);
				// Only the number is colored. For example, if num is "5", start is the first index
				// of "5" in the formatted string and the red span covers start to start+1.
				int start = numStr.indexOf(num);
				ssb.append(SpanAttr.setSpan(numStr, 
						new SpanAttr(start, start + num.length(), Color.RED)));
				careHintNumTv.setText(ssb);
			}
		}
	}
	
	
	@Override
	protected View getTabView(String tag, int indicatorTextId) {
		View view = View.inflate(getActivity(), R.layout.tab_indicator_hint_num, null);
		TextView indicatorNameTv = (TextView) view.findViewById(R.id.tab_indicator_hint_name_txt);
		indicatorNameTv.setText(indicatorTextId);
		
		// Only the care tab keeps its number view for later badge updates. Every other tab's
		// number view is hidden.
		if(tag.equals(TAG_CARE)) {
			careHintNumTv = (TextView) view.findViewById(R.id.tab_indicator_hint_num_txt);
			Utils.setVisible(careHintNumTv);
		} else {
			Utils.setGone(view.findViewById(R.id.tab_indicator_hint_num_txt));
		}
		
		return view;
	}
		
	@Override
	public void onDetach() {
		super.onDetach();
		Utils.logh(getTag(), "onDetach:infoRecv unregistered.");
		// Paired with the registration in onAttach, so the badge receiver is only active while the
		// fragment is attached.
		getActivity().unregisterReceiver(infoRecv);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getActivity().registerReceiver(infoRecv, infoRecv.getIntentFilter());
		Utils.logh(getTag(), "onAttach:infoRecv registered");
	}
	
	/**
	 * Each number-changed broadcast redraws the care badge from the current global count.
	 */
	private NumberChangedReceiver infoRecv = new NumberChangedReceiver() {

		@Override
		protected void performAction(Intent intent) {
			Utils.logh(getTag(), "refresh NoRespect Number >>>>>>");
			refreshICareNum();
		}
		
	};
}
