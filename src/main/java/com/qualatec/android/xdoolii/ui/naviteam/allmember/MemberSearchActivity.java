/*
 * Searches all known receivers by name as the user types and lists the matches with their parent
 * department. Each text change goes from SearchKeyWatcher into
 * MemberSearchAdapter.filterSearchData. That method rebuilds the results from the DepartMember
 * receiver list, skips the signed-in user unless the display-self extra is true, switches between
 * the shadow, the no-result message and the list, and refreshes the ListView. Tapping a row opens
 * customer detail for that id, and tapping the shadow or cancel closes the search.
 */
package com.qualatec.android.xdoolii.ui.naviteam.allmember;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public final class MemberSearchActivity extends ParentActivity {

	private static final String LOG_TAG = "MemberSearchActivity";

	// 是否需要展示自己
	private static final String PARAM_DISPLAY_SELF = "displayself";
	/**
	 * This is read from the launch intent, and startMemberSearch sets no such extra, so a search
	 * opened through it leaves the user's own entry out.
	 */
	private boolean dispSelf = false;

	private ListView searchListView;
	private EditText searchText;
	private View shadowView;
	private LinearLayout noResultLl;

	private MemberSearchAdapter adapter;

	private View.OnClickListener cancellistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.member_search_shadow:
			case R.id.member_search_cancel_btn:
				finish();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * The search is started for result with the search request code, so the caller's
	 * onActivityResult receives it when this activity finishes.
	 */
	protected static void startMemberSearch(Activity context) {
		Intent toMemberSearch = new Intent(context, MemberSearchActivity.class);
		context.startActivityForResult(toMemberSearch, Const.REQUST_CODE_SEARCH_PERSION);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_search);

		dispSelf = getIntent().getBooleanExtra(PARAM_DISPLAY_SELF, false);

		shadowView = findViewById(R.id.member_search_shadow);
		shadowView.setOnClickListener(cancellistener);

		noResultLl = (LinearLayout) findViewById(R.id.search_no_result_msg);
		// cancel button
		findViewById(R.id.member_search_cancel_btn).setOnClickListener(cancellistener);
		searchText = (EditText) findViewById(R.id.member_search_input);
		searchListView = (ListView) findViewById(R.id.member_search_list);

		searchText.addTextChangedListener(new SearchKeyWatcher());

		adapter = new MemberSearchAdapter(this);
		searchListView.setAdapter(adapter);
	}

	private class MemberSearchAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<ReceiverData> list;

		private ArrayList<ReceiverData> resultList;

		public MemberSearchAdapter(Context context) {
			this.context = context;
			// The full receiver list is taken once, when the adapter is built; each later filter
			// only scans it.
			list = DepartMember.getInstance().getReceiverList();
			resultList = new ArrayList<ReceiverData>();
		}

		public void filterSearchData(String searchKey) {
			Utils.logh(LOG_TAG, "searchKey:" + searchKey);
			resultList.clear();
			// An empty or cleared key shows the shadow again and hides the list and the message,
			// with resultList already emptied.
			if (searchKey == null || searchKey.length() == 0) {
				Utils.setVisibleGone(shadowView, noResultLl, searchListView);
				return;
			}
			for (ReceiverData data : list) {
				// Matching is a plain, case-sensitive substring test: the key "Li" matches "Li
				// Wei" but not "li".
				if (data.getName().contains(searchKey)) {
					int operId = MainApp.getInstance().getGlobalData().getUserData()
							.getID();
					
					// Only the signed-in user's own id is dropped, and only while dispSelf is
					// false.
					if(data.getId() == operId && !dispSelf) {
						continue;
					}
					resultList.add(data);
				}
			}
			Utils.logh(LOG_TAG, "resultList.size(): " + resultList.size());
			if (resultList.isEmpty()) {
				Utils.setVisibleGone(noResultLl, searchListView, shadowView);
			} else {
				Utils.setVisibleGone(searchListView, noResultLl, shadowView);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return resultList.size();
		}

		@Override
		public Object getItem(int position) {
			return resultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			protected TextView nameIv, departIv;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_member_search, null);
				holder = getViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ReceiverData data = resultList.get(position);
			holder.nameIv.setText(data.getName());
			// A receiver with no parent shows an empty department text.
			holder.departIv.setText((data.getParent() != null) ? data.getParent()
					.getName() : "");
			// The listener is set on every bind, because a recycled row would otherwise open the
			// previous row's receiver.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CustomerDetailActivity.startCustomerDetail(MemberSearchActivity.this,
							data.getId());
					
				}
			});
			return convertView;
		}

		private ViewHolder getViewHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.nameIv = (TextView) convertView
					.findViewById(R.id.search_receiver_li_name);
			holder.departIv = (TextView) convertView
					.findViewById(R.id.search_receiver_li_depart);
			return holder;
		}
	}

	private class SearchKeyWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			adapter.filterSearchData(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

	@Override
	public AnimType getAnimType() {
		return AnimType.ANIM_TYPE_SYSTEM;
	}

}
