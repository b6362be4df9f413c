/*
 * Hosts the supervise screen: a tab host with two tabs that show the unfinished and finished task
 * lists as child fragments, plus a button that opens task creation. The tab host is set up on the
 * child fragment manager in onCreateView, so both tabs are added again whenever the view is
 * rebuilt. getInstance hands out one shared instance.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.tasklist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.operation.CreateTaskActivity;
import com.qualatec.android.xdoolii.utils.Utils;

import java.lang.reflect.Field;

public class SuperviseFragment extends Fragment implements View.OnClickListener{
	
	private final static String TAG = "SuperviseFragment";
	
	
	private static final String SF_HOST_TAG_UNFINISHED = "SfUnfinished";
	private static final String SF_HOST_TAG_FINISHED = "Sffinished";
	
	private FragmentTabHost mTabHost;
	
	private static SuperviseFragment instance = null;
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static SuperviseFragment getInstance() {
		if (instance == null) {
			instance = new SuperviseFragment();
		}
		return instance;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Utils.logh(TAG, "onDetach");
		/*
		 * Clear the child fragment manager so it is not reused after detach.
		 */
		try {
            // The private field is reached by name through reflection; if it does not exist, the
            // NoSuchFieldException is rethrown unchecked and detach ends in a crash.
            Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
            f.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_supervise, container, false);
		mTabHost = (FragmentTabHost) view.findViewById(R.id.supervise_tabhost);
		// setup must run before any addTab call; the tab content goes into the
		// supervise_real_tabcontent container.
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.supervise_real_tabcontent);
		addUnfinishTab();
		addFinishTab();
		view.findViewById(R.id.supervise_create_task).setOnClickListener(this);
		
		return view;
	}
	
	private void addUnfinishTab() {
		View view = View.inflate(getActivity(), R.layout.tab_indicator_alert_num, null);
		((TextView) view.findViewById(R.id.tab_indicator_name_txt)).setText(R.string.str_supervise_tab_unfinished);
		// The tab host creates the fragment from its class with null arguments when the tab is
		// shown, and the tag string identifies the tab.
		mTabHost.addTab(mTabHost.newTabSpec(SF_HOST_TAG_UNFINISHED).setIndicator(view), SfUnfinishTaskFragment.class, null);
	}
	
	private void addFinishTab() {
		View view = View.inflate(getActivity(), R.layout.tab_indicator_alert_num, null);
		((TextView) view.findViewById(R.id.tab_indicator_name_txt)).setText(R.string.str_supervise_tab_finished);
		mTabHost.addTab(mTabHost.newTabSpec(SF_HOST_TAG_FINISHED).setIndicator(view), SfFinishedTaskFragment.class, null);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.supervise_create_task:
			CreateTaskActivity.startCreateTask(getActivity());
			break;

		default:
			break;
		}
		
	}
}
