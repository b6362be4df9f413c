/*
 * Lists members who have not logged in, in a pull-to-refresh list; subclasses supply only the
 * query type and the log tag. getListInfoAsync runs a TYPE_NO_LOGIN SpecificOperatorRequest with
 * the subclass's query type and hands the rows, message and request type to postRequest. The inner
 * adapter renders each MyFriendData row and opens the member detail on tap. For the ATTENTION
 * query, the row count is written back to the global not-login count and broadcast, which
 * NoLoginMemberFragment listens for to update its tab badge.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute.NoLogin;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.receiver.NumberChangedReceiver;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.RequestTask.OnPostExecuteListener;
import com.qualatec.android.xdoolii.request.data.MyFriendData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;
import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest.QueryType;
import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest.RequestType;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListFragment;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class BaseNoLoginMemberFragment extends ParentPtrListFragment {
	
	@Override
	protected int getLastStartId() {
		// Always reports 0, whatever has been loaded.
		return 0;
	}
	
	@Override
	protected ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView) {
		return new NoRespectMemberAdapter(getActivity(), ptrListView);
	}
	
	@Override
	protected void getListInfoAsync(final DataRequestType type) {
		// Replaces the parent's ptrRequestTask on each call with a fresh request.
		ptrRequestTask = new RequestTask(new SpecificOperatorRequest(getActivity(), RequestType.TYPE_NO_LOGIN,            
				getQueryType()));
		ptrRequestTask.setOnPostExecuteListener(new OnPostExecuteListener() {
			
			@Override
			public void onPostExecute(Integer result, ExtendsRequest request) {
				// type is forwarded unchanged, so the parent handles the result the same way the
				// fetch was started.
				postRequest(result, request.getListData(), request.getRetMsg(), type);
				
				ptrListView.displayFooterHint(request.getRetMsg());
				// Runs after postRequest, so the adapter count is the new list size. It syncs only
				// for ATTENTION and only on change; e.g. a stored 3 and 5 rows store 5 and
				// broadcast once.
				if (getQueryType() == QueryType.ATTENTION &&
						MainApp.getInstance().getGlobalData().mesInfoCount.getNotLoginNum() != ptrListAdapter.getCount()) {					
					MainApp.getInstance().getGlobalData().mesInfoCount.setNotLoginNum(ptrListAdapter.getCount());
					NumberChangedReceiver.sendNumChangedBroadcast(getActivity());
				}
			}
		}).execute();
	}
	
	private final class NoRespectMemberAdapter extends ParentPtrListAdapter {

		public NoRespectMemberAdapter(Activity context, PullToRefreshListView ptrList) {
			super(context, ptrList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row already carries its holder in the tag, so it is inflated and looked
			// up only once.
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = View.inflate(context, R.layout.listitem_member_no_login, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.member_item_no_login_avatar);
				holder.name = (TextView) convertView.findViewById(R.id.member_item_no_login_name);
				holder.depart = (TextView) convertView.findViewById(R.id.member_item_no_login_depart);
				holder.hintInfo = (TextView) convertView.findViewById(R.id.member_item_no_login_value);
				holder.hintInfoEnd = (TextView) convertView.findViewById(R.id.member_item_no_login_new_suffix);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Assumes every item in the adapter is a MyFriendData.
			final MyFriendData data = (MyFriendData)getItem(position);
			holder.name.setText(data.NM);
			holder.depart.setText(data.DNAME);
			
			// The listener is reset on every bind so a recycled row opens the member it currently
			// shows.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CustomerDetailActivity.startCustomerDetailForMyAttention(BaseNoLoginMemberFragment.this.getActivity(), data.ID);
				}
			});
			
			// "-1" marks a member who has never logged in
			if ("-1".equals(data.RANKINFO)) {
				holder.hintInfoEnd.setText(R.string.str_member_never_no_login);
				Utils.setGone(holder.hintInfo);
			} else {
				holder.hintInfo.setText(data.RANKINFO);
				holder.hintInfoEnd.setText(R.string.str_member_no_login);
				// Made visible again because a recycled row may have been hidden by the "-1"
				// branch.
				Utils.setVisible(holder.hintInfo);
			}
			
			// Loads the small avatar asynchronously and shows default_personnel until it arrives.
			loadImageDataAsync(holder.avatar, new ImageDataPersonSmall(context, data.ID, data.IMG), 
					R.drawable.default_personnel);
			
			return convertView;
		}
		
		private class ViewHolder {
			protected ImageView avatar;
			protected TextView name;
			protected TextView depart;
			protected TextView hintInfo;
			protected TextView hintInfoEnd;
		}
	}
	
	@Override
	protected View onCreateViewInit(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached to the container; initPtrListView finds the pull-to-refresh list inside the
		// new root.
		View rootView = inflater.inflate(R.layout.frg_no_login, container, false);
		initPtrListView(rootView, R.id.nologin_member_ptr);
		return rootView;
	}
	
	/**
	 * Chooses which members the request returns; it also decides whether the global count is
	 * synced.
	 */
	protected abstract QueryType getQueryType();
	
}
