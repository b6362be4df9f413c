/*
 * Shows a customer's account ledger as a list of day headers and entry rows. A static starter
 * opens the screen for a result, and onCreate wires the loading/retry view and the list before
 * initListInfo fetches the data. The fetch runs only when the device is online. Its callback maps
 * the return code to one of three outcomes: build the list, show a message, or offer a retry. The
 * loader field doubles as the "request in flight" marker. The callback, isLoaderRunning and
 * onDestroy all read or clear it. The inner adapter renders two row kinds from the same list and
 * resets visibility on every bind, because rows are recycled.
 */
package com.qualatec.android.xdoolii.ui.navihome.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.AccountDetailData;
import com.qualatec.android.xdoolii.request.loader.AccountDetailDataAsyncLoader;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentListActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class CustomerAccountDetailsActivity extends ParentListActivity {

	protected static final String TAG = "CustomerAccountDetailsActivity";
	private static final String BUNDLE_DETAIL_CUSTOMEER_ID = "customer_id";

	private AccountDetailDataAsyncLoader mAccountDetailDataAsyncLoader;
	private LoadingRetry mLrView;
	private ListView mListView;
	private CustomerAccountDetailsAdapter customerAccountDetailsAdapter;

	/**
	 * Uses startActivityForResult with a dedicated request code, so the calling Activity can tell
	 * this screen's result apart in onActivityResult.
	 */
	public static void startCustomerAccoutDetails(Activity context, int customerID) {
		Intent intent = new Intent(context, CustomerAccountDetailsActivity.class);
		intent.putExtra(BUNDLE_DETAIL_CUSTOMEER_ID, customerID);
		context.startActivityForResult(intent, Const.REQUST_CODE_ACCOUNT_DETAIL);
	}
	
	@Override
	public ParentActivity.AnimType getAnimType() {
		return ParentActivity.AnimType.ANIM_TYPE_SCALE_RIGHT_TOP;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_customer_account_details);

		mLrView = new LoadingRetry(this, findViewById(R.id.customer_account_details_loading), findViewById(R.id.customer_account_details_retry));
		mLrView.setOnRetryClickListener(mRetryListener);

		mListView = (ListView) findViewById(R.id.customer_account_details_list);

		initListInfo();
	}

	@Override
	protected void initListInfo() {
		// When offline, no loader is created and only the retry view is shown, so isLoaderRunning
		// stays false.
		if (!Utils.isConnected()) {
			mLrView.displayRetry(getString(R.string.str_toast_network_disconnect));
		} else {
			mLrView.displayLoading(getString(R.string.str_loading_wait));
			
			mAccountDetailDataAsyncLoader = new AccountDetailDataAsyncLoader(CustomerAccountDetailsActivity.this, new AccountDetailDataAsyncLoader.AccountDetailDataCallBack() {
				@Override
				public void callBack(int retId, ArrayList<AccountDetailData> list, String rtMsg) {
					// The return code selects the outcome: 1 hides the status view and fills the
					// list, 2 shows rtMsg as a plain message, and any other value shows rtMsg with
					// a retry option.
					Utils.logh(TAG, "initAccountDetails retId: " + retId + " list: " + list.size());
					if (retId == 1) {
						mLrView.displayNone();
						initListView(list);
					} else if (retId == 2) {
						mLrView.displayMessage(rtMsg);
					} else {
						mLrView.displayRetry(rtMsg);
					}
					// Dropping the reference after any outcome makes isLoaderRunning report false
					// and lets onDestroy skip stopping a finished task.
					mAccountDetailDataAsyncLoader = null;
				}
			});
			mAccountDetailDataAsyncLoader.requestData();
		}
	}

	private void initListView(ArrayList<AccountDetailData> list) {
		// Each successful load builds a fresh adapter that holds the returned list itself rather
		// than a copy.
		customerAccountDetailsAdapter = new CustomerAccountDetailsAdapter(list);
		mListView.setAdapter(customerAccountDetailsAdapter);
	}
	
	@Override
	protected void refreshListInfo() {}

	@Override
	protected void appendListInfo() {}
	
	@Override
	protected boolean isLoaderRunning() {
		return mAccountDetailDataAsyncLoader != null && mAccountDetailDataAsyncLoader.isRunning();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a request still referenced here, meaning one whose callback has not yet run, needs
		// stopping.
		if (mAccountDetailDataAsyncLoader != null) {
			mAccountDetailDataAsyncLoader.stopTask(true);
			mAccountDetailDataAsyncLoader = null;
		}

		customerAccountDetailsAdapter = null;
	}

	public void onSpaceClick(View view) {
		Utils.logw(TAG, "onLayoutSpaceClick");
		// Closes this screen with its exit animation instead of a plain finish.
		finishWithAnim();
	}

	private class CustomerAccountDetailsAdapter extends BaseAdapter {

		private ArrayList<AccountDetailData> list;

		public CustomerAccountDetailsAdapter(ArrayList<AccountDetailData> list) {
			this.list = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates only when no recycled row is offered, and caches the looked-up child views
			// in the row's tag so later binds skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(CustomerAccountDetailsActivity.this, R.layout.customer_account_details_item, null);
				holder = getViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AccountDetailData data = list.get(position);
			// Day-header rows show the divider line everywhere except position 0. For example, a
			// header at position 0 has no line, while a header at position 5 gets one to separate
			// it from the entries above.
			if(data.isTimeSingle()) {
				if(position > 0) {
					Utils.setVisible(holder.lineView);
				} else {
					Utils.setGone(holder.lineView);
				}
				holder.timeTv.setText(data.getDayName());
				// Both branches set visibility for both layouts, because a recycled row may last
				// have been bound as the other kind.
				Utils.setVisibleGone(holder.timeView, holder.contentView);
			} else {
				holder.countTv.setText(data.getCount());
				// The amount is a string, so its sign is read from the first character: "-20" is
				// shown in red, while "20" or "+20" is shown in green.
				if(data.getCount().startsWith("-")){
					holder.countTv.setTextColor(getResources().getColor(R.color.color_red));
				} else {
					holder.countTv.setTextColor(getResources().getColor(R.color.color_green));
				}
				holder.contentTv.setText(data.getContent());
				// The balance is converted to text explicitly before setText.
				holder.balanceTv.setText(String.valueOf(data.getBalance()));
				Utils.setVisibleGone(holder.contentView, holder.timeView);
			}
			
			return convertView;
		}
		
		private ViewHolder getViewHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.lineView = convertView.findViewById(R.id.customer_account_details_li_line);
			holder.timeView = convertView.findViewById(R.id.customer_account_details_time_layout);
			holder.contentView = convertView.findViewById(R.id.customer_account_details_content_layout);
			
			holder.timeTv = (TextView) convertView.findViewById(R.id.customer_account_details_li_time);
			holder.countTv = (TextView) convertView.findViewById(R.id.customer_account_details_li_count);
			holder.contentTv = (TextView) convertView.findViewById(R.id.customer_account_details_li_content);
			holder.balanceTv = (TextView) convertView.findViewById(R.id.customer_account_details_li_balance);
			return holder;
		}
		
		private class ViewHolder {
			protected View lineView;
			protected View timeView;
			protected View contentView;
			protected TextView timeTv;
			protected TextView countTv;
			protected TextView contentTv;
			protected TextView balanceTv;
		}


		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Items have no stable identity, so the row index serves as the id.
			return position;
		}
	}
}
