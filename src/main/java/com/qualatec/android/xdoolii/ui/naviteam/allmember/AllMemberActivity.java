/*
 * Hosts a two-level browser of departments and members in one container. AllMemberFragment is
 * added as the root. Choosing a department at either level replaces the container with a
 * MemberSecondaryFragment and pushes a back-stack entry. Back and the secondary back button pop
 * one level, while the first-level back button finishes the activity. Activity results are handed
 * to whichever fragment currently fills the container.
 */
package com.qualatec.android.xdoolii.ui.naviteam.allmember;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Utils;

/***
 * 所有组员的入口。ListView来展示。
 */
public final class AllMemberActivity extends ParentActivity implements
		AllMemberFragment.MemberActionListener,
		MemberSecondaryFragment.MemberSecondaryActionListener {

	private static final int CONTAINER = R.id.member_all_frame;

	private static final String LOG_TAG = "AllMemberActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_all);
		// This runs only on first creation, because after recreation the fragment manager restores
		// the existing fragment and adding again would stack a second root.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(CONTAINER, AllMemberFragment.getNewInstance()).commit();
		}
	}

	/**
	 * 物理返回键由support v4的BackStack来处理。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// With no pushed department left, Back falls to the default handling; otherwise it
			// pops one level and the key counts as consumed.
			if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
				Utils.logh(LOG_TAG, "KEYCODE_BACK getBackStackEntryCount() < 1");
				handle = super.onKeyDown(keyCode, event);
			} else {
				Utils.logh(LOG_TAG, "KEYCODE_BACK  popBackStack ");
				getSupportFragmentManager().popBackStack();
			}
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	/********** Member返回和选择两级部门 **********/
	@Override
	public void onSecondaryBackButtonClicked() {
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onSecondaryDepartmentClicked(ReceiverData newDepart) {

		// Each nested choice adds one more entry named after the department, so three nested
		// choices need three pops to get back to the root list.
		getSupportFragmentManager().beginTransaction()
				.replace(CONTAINER, MemberSecondaryFragment.getNewInstance(newDepart))
				.addToBackStack(newDepart.getName()).commit();
	}

	@Override
	public void onFirstBackButtonClicked() {
		finishWithAnim();
	}

	@Override
	public void onFirstDepartmentItemSelected(ReceiverData depart, boolean showAsList) {

		getSupportFragmentManager().beginTransaction()
				.replace(CONTAINER, MemberSecondaryFragment.getNewInstance(depart))
				.addToBackStack(depart.getName()).commit();
	}

	/**
	 * 把结果转交给当前显示的Fragment。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Utils.logh(LOG_TAG, " ::: requestCode: " + requestCode + " resultCode: "
				+ resultCode + " intent: " + intent);
		// Results from activities started with the host activity arrive here rather than in the
		// fragment, so they are passed on to the fragment now shown in the container.
		getSupportFragmentManager().findFragmentById(CONTAINER).onActivityResult(requestCode,
				resultCode, intent);
	}

}
