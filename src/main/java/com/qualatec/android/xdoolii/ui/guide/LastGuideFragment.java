/*
 * Last guide page: inflates its layout and passes start-button clicks to the host activity, which
 * must implement OnGuideStartClickListener.
 */
package com.qualatec.android.xdoolii.ui.guide;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualatec.android.xdoolii.R;

public class LastGuideFragment extends Fragment{
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is cast when the fragment attaches, so a host without the interface fails at
		// once with a message naming its class, not later on a click.
		try {
			mClickListener = (OnGuideStartClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement OnGuideStartClickListener");
		}
	}
	/**
	 * Set in onAttach, which runs before onCreateView, so the click handler can call it without a
	 * null check.
	 */
	private OnGuideStartClickListener mClickListener;
	public interface OnGuideStartClickListener{
		void onGuideStartClick();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_last_guide, container, false);
		rootView.findViewById(R.id.user_guide_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickListener.onGuideStartClick();
			}
		});
		
		return rootView;
	}

}
