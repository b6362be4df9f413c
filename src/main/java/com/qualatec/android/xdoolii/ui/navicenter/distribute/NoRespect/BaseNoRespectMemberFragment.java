/*
 * Shared base for both tab lists: it fills a pull-to-refresh list from a SpecificOperatorRequest
 * of the no-respect request type, and each subclass picks the query type through getQueryType.
 * getListInfoAsync runs that request in a RequestTask and passes the returned list to postRequest.
 * It also shows the returned message in the list footer. For the ATTENTION query only, it copies
 * the adapter's row count into the global not-send count and broadcasts a number change, which
 * NoRespectMemberFragment uses to update its tab badge. The nested adapter binds each MyFriendData
 * row through a recycled view holder.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute.NoRespect;

import android.app.Activity;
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

public abstract class BaseNoRespectMemberFragment extends ParentPtrListFragment {

	@Override
	protected int getLastStartId() {
		return 0;
	}

	@Override
	protected ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView) {
		return new NoRespectMemberAdapter(getActivity(), ptrListView);
	}

	@Override
	protected void getListInfoAsync(final DataRequestType type) {
		// Each call builds a new task and replaces the reference held in ptrRequestTask.
		this.ptrRequestTask = new RequestTask(new SpecificOperatorRequest(getActivity(), 
								SpecificOperatorRequest.RequestType.TYPE_NO_RESPECT, getQueryType()));
		
		ptrRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(Integer result, ExtendsRequest request) {
				// The DataRequestType this load was started with is passed through unchanged, so
				// the result is handled as the same kind of request.
				postRequest(result, request.getListData(), request.getRetMsg(), type);
				ptrListView.displayFooterHint(request.getRetMsg());
				// Only the attention tab writes the shared count. Example: if the stored count is
				// 3 and the list now holds 5 rows, the count becomes 5 and one broadcast is sent.
				// If both are 5, nothing is sent.
				if(getQueryType() == SpecificOperatorRequest.QueryType.ATTENTION) {
					if(MainApp.getInstance().getGlobalData().mesInfoCount.getNotSendNum() 
							!= ptrListAdapter.getCount()) {
						MainApp.getInstance().getGlobalData().mesInfoCount.setNotSendNum(ptrListAdapter.getCount());
						NumberChangedReceiver.sendNumChangedBroadcast(getActivity());
					}
				}
			}
		}).execute();
	}

	@Override
	protected View onCreateViewInit(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment returns this view itself.
		View rootView = inflater.inflate(R.layout.frg_no_respect, container, false);
		
		initPtrListView(rootView, R.id.norespect_member_ptr);
		return rootView;
	}

	/**
	 * Called both when the request is built and again in its callback, so it must return the same
	 * value each time.
	 */
	protected abstract SpecificOperatorRequest.QueryType getQueryType();
	
	private final class NoRespectMemberAdapter extends ParentPtrListAdapter {

		public NoRespectMemberAdapter(Activity context, PullToRefreshListView ptrList) {
            super(context, ptrList);
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
            // The five child views are inflated and looked up only for new rows. Recycled rows
            // reuse the holder stored in the view's tag.
            if(convertView == null) {
                holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.listitem_member_no_respect, null);
				holder.avatar = (ImageView)convertView.findViewById(R.id.member_item_no_respect_avatar);
				holder.name = (TextView)convertView.findViewById(R.id.member_item_no_respect_name);
				holder.depart = (TextView)convertView.findViewById(R.id.member_item_no_respect_depart);
				holder.hintInfo = (TextView)convertView.findViewById(R.id.member_item_no_respect_value);
				holder.hintInfoEnd = (TextView)convertView.findViewById(R.id.member_item_no_respect_new_suffix);
                convertView.setTag(holder);
            } else {
				holder = (ViewHolder)convertView.getTag();
            }
			
			// The cast assumes every item the adapter holds is a MyFriendData.
			final MyFriendData data = (MyFriendData) getItem(position);
			
			holder.name.setText(data.NM);
			holder.depart.setText(data.DNAME);
			
			// A new listener is set on every bind, so a recycled row opens the detail screen for
			// its current data.ID.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CustomerDetailActivity.startCustomerDetailForMyAttention(BaseNoRespectMemberFragment.this.getActivity(), data.ID);
				}
			});
			
			// When RANKINFO is "-1", the value text is hidden and only the alternate suffix string
			// is shown. Otherwise the value is shown before the normal suffix. setVisible is
			// needed in that branch because a recycled row may have been hidden earlier.
			if("-1".equals(data.RANKINFO)) {
				holder.hintInfoEnd.setText(R.string.str_member_never_no_respect);
				Utils.setGone(holder.hintInfo);
			} else {
				holder.hintInfo.setText(data.RANKINFO);
				holder.hintInfoEnd.setText(R.string.str_member_no_respect);
				Utils.setVisible(holder.hintInfo);
			}
			
			// The avatar loads asynchronously from the row's ID and IMG, with default_personnel as
			// the fallback drawable.
			loadImageDataAsync(holder.avatar
						,new ImageDataPersonSmall(context, data.ID, data.IMG), 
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
	
}
