/*
 * Base fragment that keeps the inflated root view in rootView for subclasses and adds helpers for
 * click listeners and short toasts.
 */
package com.qualatec.android.xdoolii.ui.parent;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class BaseFragment extends Fragment {
	
	protected View rootView = null;
	
	/** 以封装成接口的形式去设置OnClickListener */
	protected void setOnClickListenerWrap(View.OnClickListener l, View parent, int ...viewIds) {
		for(int viewId : viewIds) {
			// Each id must exist under parent, since a null from findViewById would throw here.
			parent.findViewById(viewId).setOnClickListener(l);
		}
	}
	
	/** 以封装成接口的形式去设置OnClickListener */
	protected void setOnClickListenerWrap(View.OnClickListener l, View ...views) {
		for(View view : views) {
			view.setOnClickListener(l);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Detaching rootView lets a subclass return the same view from onCreateView later, since a
		// view that still has a parent cannot be added again.
		if(rootView != null) {
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if(parent != null)
				parent.removeView(rootView);
		}
	}
	
	/**
	 * Show toast.
	 */
	protected void toastShort(int msgId) {
		toastShort(getString(msgId));
	}

	/** Show toast. */
	protected void toastShort(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
}
