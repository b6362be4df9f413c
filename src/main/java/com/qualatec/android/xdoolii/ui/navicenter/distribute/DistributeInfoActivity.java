/*
 * Hosts the department transaction list: onCreate sets the layout and places a new
 * DistributeTransInfoFragment into the distribute_trans_info container.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;

public class DistributeInfoActivity extends ParentActivity {
	
	protected static final String TAG = "DistributeDetailActivity";
	
	/**
	 * Launches this screen from the given Activity with no extras.
	 */
	public static void startDistributeInfo(Activity context) {
		Intent intent = new Intent(context, DistributeInfoActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distribute_info_detail);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replace, not add, so the container holds only this one fragment after onCreate runs.
		fragmentTransaction.replace(R.id.distribute_trans_info, new DistributeTransInfoFragment());
		fragmentTransaction.commit();
	}
	
}
