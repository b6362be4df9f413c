/*
 * Hosts the no-login member screen by placing a new NoLoginMemberFragment in the act_no_login_ll
 * container.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute.NoLogin;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;

public class NoLoginMemberActivity extends ParentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_no_login);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replace, not add, so the container holds only this fragment after onCreate runs.
		fragmentTransaction.replace(R.id.act_no_login_ll, new NoLoginMemberFragment());
		fragmentTransaction.commit();
	}
	
}
