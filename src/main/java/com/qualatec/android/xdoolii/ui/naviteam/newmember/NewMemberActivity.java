/*
 * Shows a pull-to-refresh list of members fetched with a SpecificOperatorRequest of type TYPE_NEW.
 * onCreate sets the layout and hands the list view to the parent class, which gets its
 * MemberNewAdapter from getPtrListAdapter. Each load runs getListInfoAsync, whose result goes back
 * through postRequest with the same DataRequestType. The adapter binds each MyFriendData row to
 * name, department, rank text and avatar, and a tap opens the customer detail page for its ID.
 */
package com.qualatec.android.xdoolii.ui.naviteam.newmember;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.MyFriendData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class NewMemberActivity extends ParentPtrListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_member);
		initPtrListView(R.id.new_member_list);
	}

	@Override
	protected String getLogTag() {
		return NewMemberActivity.class.getSimpleName();
	}

	@Override
	protected int getLastStartId() {
		return 0;
	}
	
	@Override
	protected ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView) {
		return new MemberNewAdapter(this, ptrListView);
	}

	@Override
	protected void getListInfoAsync(final DataRequestType type) {
		// When the parent check returns true, no task is created and ptrRequestTask is not
		// reassigned.
		if(preRequestCheck(type)) return;
		ptrRequestTask = new RequestTask(new SpecificOperatorRequest(this, SpecificOperatorRequest.RequestType.TYPE_NEW));
		ptrRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
					
			@Override
			public void onPostExecute(Integer id, ExtendsRequest request) {
				// type is captured from the call so the parent knows whether this result came from
				// the first load, a pull-down refresh or a load-more.
				postRequest(id, request.getListData(), request.getRetMsg(), type);
				ptrListView.displayFooterHint(request.getRetMsg());
			}
		}).execute();
	}
	
	private class MemberNewAdapter extends ParentPtrListAdapter {
		
		public MemberNewAdapter(Activity context, PullToRefreshListView ptrList) {
			super(context, ptrList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is given; the ViewHolder stored as the
			// tag saves repeated findViewById lookups on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.listitem_member_new, null);
				holder.avatar = (ImageView)convertView.findViewById(R.id.member_item_new_avatar);
				holder.name = (TextView)convertView.findViewById(R.id.member_item_new_name);
				holder.depart = (TextView)convertView.findViewById(R.id.member_item_new_depart);
				holder.hintInfo = (TextView)convertView.findViewById(R.id.member_item_new_value);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final MyFriendData data = (MyFriendData)getItem(position);
			
			holder.name.setText(data.NM);
			holder.depart.setText(data.DNAME);
			// A fresh listener is set on every bind so a recycled row opens the detail of its
			// current item, not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					CustomerDetailActivity.startCustomerDetail(context, data.ID);
				}
			});
			
			holder.hintInfo.setText(data.RANKINFO);
			Utils.setVisible(holder.hintInfo);
			
			loadImageDataAsync(holder.avatar, new ImageDataPersonSmall(context, data.ID, data.IMG), R.drawable.default_personnel);
			
			return convertView;
		}
		
		private class ViewHolder {
			protected ImageView avatar;
			protected TextView name, depart, hintInfo;
		}
	}
}
