/*
 * Host screen that, on each create, puts a new MostNeedMemberFragment into the most_need_act_ll
 * container.
 */
package com.qualatec.android.xdoolii.ui.naviteam.mostneed;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;

public class MostNeedMemberActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_most_need);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// replace removes any fragment already in the container, such as one restored after
		// recreation, before the new one is added.
		fragmentTransaction.replace(R.id.most_need_act_ll,
				new MostNeedMemberFragment());
		fragmentTransaction.commit();
	}

}
