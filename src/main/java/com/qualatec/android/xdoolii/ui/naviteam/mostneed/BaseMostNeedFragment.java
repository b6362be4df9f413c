/*
 * Base for the pull-to-refresh lists of most-need members, where each subclass picks the query
 * type through getQueryType. getListInfoAsync builds a TYPE_MOST_NEED SpecificOperatorRequest,
 * runs it in a RequestTask and passes the list data and message to postRequest, which feeds
 * MemberMostNeedAdapter. A transaction-complete receiver is registered in onAttach and
 * unregistered in onDetach. When its broadcast arrives, it reloads the list at once if the view is
 * valid. Otherwise it sets needRefresh, so needRefresh() reports one pending reload later.
 */
package com.qualatec.android.xdoolii.ui.naviteam.mostneed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.receiver.NumberChangedReceiver;
import com.qualatec.android.xdoolii.receiver.TransactCompleteReceiver;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.MyFriendData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListFragment;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class BaseMostNeedFragment extends ParentPtrListFragment {

	/**
	 * Set by a broadcast that arrives while the view is not valid, and cleared by needRefresh().
	 * It is protected so subclass receivers can set it too.
	 */
	protected boolean needRefresh = false;

	private TransactCompleteReceiver transactReceiver = new TransactCompleteReceiver() {

		@Override
		protected void performAction(Intent intent) {
			Utils.logh(getTag(),
					"transactReceiver refresh most need info list >>>>>>>>>> "
							+ viewValide);
			if (viewValide) {
				getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
			} else {
				needRefresh = true;
			}
		};
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registering here pairs with unregistering in onDetach, so the receiver listens only
		// while the fragment is attached.
		getActivity().registerReceiver(transactReceiver,
				transactReceiver.getIntentFilter());
		Utils.logh(getTag(), "onAttach:receiver registered");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Utils.logh(getTag(), "onDetach:receiver unregistered.");
		getActivity().unregisterReceiver(transactReceiver);
	}

	@Override
	protected boolean needRefresh() {
		// Read-and-clear: two broadcasts while the view is invalid still give one true, and the
		// next call returns false.
		boolean refresh = false;
		if (needRefresh) {
			refresh = true;
			needRefresh = false;
		}
		return refresh;
	}

	@Override
	protected View onCreateViewInit(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_most_need, container,
				false);
		initPtrListView(rootView, R.id.most_need_member_list);
		return rootView;
	}

	private class MemberMostNeedAdapter extends ParentPtrListAdapter {

		public MemberMostNeedAdapter(Activity context,
				PullToRefreshListView ptrList) {
			super(context, ptrList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when there is no recycled view. The holder caches the row's
			// child views in the tag so they are not looked up again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context,
						R.layout.listitem_member_most_need, null);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.member_item_most_need_avatar);
				holder.name = (TextView) convertView
						.findViewById(R.id.member_item_most_need_name);
				holder.depart = (TextView) convertView
						.findViewById(R.id.member_item_most_need_depart);
				holder.hintInfo = (TextView) convertView
						.findViewById(R.id.member_item_most_need_value);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final MyFriendData data = (MyFriendData) getItem(position);
			holder.name.setText(data.NM);
			holder.depart.setText(data.DNAME);
			// A fresh listener is set on every bind and captures this position's data, so a
			// recycled row opens the person it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// send person ID for request
					CustomerDetailActivity
							.startCustomerDetailForMyAttention(
									BaseMostNeedFragment.this.getActivity(), data.ID);
				}
			});
			holder.hintInfo.setText(data.RANKINFO);
			// The avatar is loaded asynchronously from the item's ID and IMG, with
			// default_personnel passed as the fallback drawable.
			loadImageDataAsync(holder.avatar, new ImageDataPersonSmall(context,
					data.ID, data.IMG), R.drawable.default_personnel);
			return convertView;
		}

		private class ViewHolder {
			protected ImageView avatar;
			protected TextView name;
			protected TextView depart;
			protected TextView hintInfo;
		}
	}

	@Override
	protected int getLastStartId() {
		// The last loaded item's ID is the paging start point. It is -1 when getLastItem returns
		// null, for example when the list is empty.
		MyFriendData data = (MyFriendData) ptrListAdapter.getLastItem();
		return data == null ? -1 : data.ID;
	}

	@Override
	protected ParentPtrListAdapter getPtrListAdapter(
			PullToRefreshListView ptrListView) {
		return new MemberMostNeedAdapter(getActivity(), ptrListView);
	}

	@Override
	protected void getListInfoAsync(final DataRequestType type) {
		// When preRequestCheck returns true, this call does nothing.
		if (preRequestCheck(type)) {
			return;
		}
		// The task is kept in ptrRequestTask, the field shared with the parent list fragment.
		ptrRequestTask = new RequestTask(new SpecificOperatorRequest(
				getActivity(), SpecificOperatorRequest.RequestType.TYPE_MOST_NEED,
				getQueryType()));
		ptrRequestTask
				.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
					@Override
					public void onPostExecute(Integer result,
							ExtendsRequest request) {
						// postRequest receives the same request type this call was started with.
						postRequest(result, request.getListData(),
								request.getRetMsg(), type);
						ptrListView.displayFooterHint(request.getRetMsg());
						//update count
						if (getQueryType() == SpecificOperatorRequest.QueryType.ATTENTION) {
							if (MainApp.getInstance().getGlobalData().mesInfoCount
									.getNeedGuliNum() != ptrListAdapter.getCount()) {
								MainApp.getInstance().getGlobalData().mesInfoCount
										.setNeedGuliNum(ptrListAdapter
												.getCount());
								//send broadcast
								NumberChangedReceiver
										.sendNumChangedBroadcast(getActivity());
							}
						}
					}
				}).execute();
	}
	
	/**
	 * Called both when the request is built and again in its callback, so it must return the same
	 * value each time.
	 */
	protected abstract SpecificOperatorRequest.QueryType getQueryType();

}
