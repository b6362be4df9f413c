/*
 * Screen that fills R.id.act_no_respect_ll with the no-respect tab host fragment.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute.NoRespect;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;

public class NoRespectMemberActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_member_no_respect);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace puts a fresh NoRespectMemberFragment into the container on every onCreate,
        // including when the activity is recreated.
        fragmentTransaction.replace(R.id.act_no_respect_ll, new NoRespectMemberFragment());
        fragmentTransaction.commit();
	}

}
