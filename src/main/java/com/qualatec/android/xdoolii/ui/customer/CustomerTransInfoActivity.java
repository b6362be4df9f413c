/*
 * Shows one customer's transactions in two tabs, received and sent. Each tab is a
 * BaseTransInfoFragment subclass that reads the customer id from this activity's intent. The
 * header text changes when that id is the logged-in user's own.
 */
package com.qualatec.android.xdoolii.ui.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.navihome.infolist.BaseTransInfoFragment;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;

public class CustomerTransInfoActivity extends ParentActivity {

	/**
	 * Tab tags that identify the two tabs in the FragmentTabHost.
	 */
	private static final String TAG_SEND = "send";
	private static final String TAG_RECEIVE = "receive";

	private FragmentTabHost mTabHost;

	/**
	 * Puts the id under CustomerDetailActivity's key, the same key the tab fragments read.
	 */
	public static void startCustomerTransInfo(Activity context, int customerId) {
		Intent intent = new Intent(context, CustomerTransInfoActivity.class);
		intent.putExtra(CustomerDetailActivity.BUNDLE_DETAIL_CUSTOMEER_ID, customerId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_trans_info);

		// the logged-in user is viewing their own transactions
		if (MainApp.getInstance().getGlobalData().getUserData().getID() == getIntent().getIntExtra(
				CustomerDetailActivity.BUNDLE_DETAIL_CUSTOMEER_ID, -1)) {
			((TextView) findViewById(R.id.who_send_receive))
					.setText(R.string.str_customer_detail_transact_my_info);
		}

		mTabHost = (FragmentTabHost) findViewById(R.id.customer_trans_info_tabhost);
		// setup must run before any addTab; fragments go into the real tab content container.
		mTabHost.setup(this, getSupportFragmentManager(),
				R.id.customer_trans_info_real_tabcontent);
		// Receive is added first, so it is the first and default tab.
		addChildFragment(
				getString(R.string.str_customer_transact_indicator_receive),
				TAG_RECEIVE, CustomerTransInfoReceiveFragment.class);
		addChildFragment(getString(R.string.str_customer_transact_indicator_send),
				TAG_SEND, CustomerTransInfoSendFragment.class);
	}

	/**
	 * Each tab uses an inflated custom indicator showing the given label. No arguments bundle is
	 * passed, so the fragment gets the id from the activity intent.
	 */
	private void addChildFragment(String indicator, String tag,
			Class<? extends BaseTransInfoFragment> fragmentClass) {
		View view = View.inflate(this, R.layout.tab_indicator, null);
		((TextView) view.findViewById(R.id.tab_indicator_txt))
				.setText(indicator);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(view),
				fragmentClass, null);
	}

}
