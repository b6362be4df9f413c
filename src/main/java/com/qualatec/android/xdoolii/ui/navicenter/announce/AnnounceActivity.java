/*
 * Shows a pull-to-refresh list of announcements and opens a tapped item's full HTML body in a
 * dialog. List pages come from GetAnnouncement requests through the ParentPtrListActivity hooks:
 * getListInfoAsync sends the request, getLastStartId supplies the paging cursor, and results are
 * handed to postRequest. Tapping a row sends a GetAnnouncementDetail request whose result feeds
 * showDetailDialog. A push receiver, active between onStart and onStop, reloads the list when an
 * announce push arrives. onCreate clears pending announce notifications, and onDestroy sends a
 * refresh broadcast.
 */
package com.qualatec.android.xdoolii.ui.navicenter.announce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.AnnouncementData;
import com.qualatec.android.xdoolii.request.data.AnnouncementDetailData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetAnnouncement;
import com.qualatec.android.xdoolii.request.request.GetAnnouncementDetail;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.umeng.AbsActivePushDataReceiver;
import com.qualatec.android.xdoolii.umeng.DefaultPushDataReceiver;
import com.qualatec.android.xdoolii.umeng.entity.AnnouncePushData;
import com.qualatec.android.xdoolii.umeng.entity.PushData;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class AnnounceActivity extends ParentPtrListActivity {

	/**
	 * Registered in onStart and unregistered in onStop; the two calls must stay paired, because
	 * unregisterReceiver throws for a receiver that is not registered.
	 */
	private AnnouceReceiver receiver = new AnnouceReceiver();
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// When offline, a tap only shows a toast and no detail request is sent.
			if(!Utils.ConnectionCheck(AnnounceActivity.this)){
				toastShort(getString(R.string.str_toast_network_disconnect));
			}else {
				// PullToRefreshListView puts its header row at position 0, so the adapter index is
				// one less: tapping the first announcement gives position 1 and reads item 0.
				AnnouncementData data = (AnnouncementData) ptrListAdapter.getItem(position - 1);
				// The detail request is keyed by the tapped item's ID, and its callback casts the
				// request back to read the detail for the dialog.
				RequestTask requestTask = new RequestTask(new GetAnnouncementDetail(AnnounceActivity.this, data.getID()), AnnounceActivity.this);
				requestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
					
					@Override
					public void onPostExecute(Integer result, ExtendsRequest request) {
						showDetailDialog(((GetAnnouncementDetail)request).getAnnouncementDetail());
					}
				}).execute();
			}
		}
	};
	
	public static void startAnnouce(Activity context){
		Intent intent = new Intent(context, AnnounceActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(receiver, receiver.getIntentFilter());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announce);
        initPtrListView(R.id.announce_list);
        ptrListView.setOnItemClickListener(mOnItemClickListener);
        
        // Opening the list dismisses pending announcement notifications of this message type.
        DefaultPushDataReceiver.clearNotification(this, PushData.MessageType.TYPE_ANNOUNCE);
    }

	@Override
	protected String getLogTag() {
		return AnnounceActivity.class.getSimpleName();
	}

	@Override
	protected int getLastStartId() {
		// Paging cursor: the ID of the last loaded announcement, or -1 when the list is empty.
		AnnouncementData data = (AnnouncementData) ptrListAdapter.getLastItem();
		return data == null ? -1 : data.getID();
	}

	@Override
	protected ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView) {
		return new AnnounceAdapter(AnnounceActivity.this, ptrListView);
	}

	@Override
	protected void getListInfoAsync(final DataRequestType type) {
		// A true result from preRequestCheck means this request type must not run now, so nothing
		// is sent.
		if(preRequestCheck(type))
			return;
		ptrRequestTask = new RequestTask(new GetAnnouncement(this, getStartId(type)));
		ptrRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			@Override
			public void onPostExecute(Integer result,
					ExtendsRequest request) {
				// The captured type travels into the callback so postRequest can tell an initial
				// load, a pull-down and a pull-up apart.
				postRequest(result, request.getListData(), request.getRetMsg(), type);
			}
		}).execute();
	}

	private class AnnounceAdapter extends ParentPtrListAdapter {

		public AnnounceAdapter(Activity context, PullToRefreshListView ptrList) {
			super(context, ptrList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View holder pattern: a recycled row keeps its child views in its tag, so
			// findViewById runs only when a row is first inflated.
			ViewHodler holder;
			if(convertView == null){
				convertView = View.inflate(AnnounceActivity.this, R.layout.announce_list_item, null);
				holder = getViewHolder(convertView);
				convertView.setTag(holder);
			}else {
				holder = (ViewHodler) convertView.getTag();
			}
			
			AnnouncementData data = (AnnouncementData) getItem(position);
			holder.timeTv.setText(data.getCTE());
			holder.publisherTv.setText(String.format(getString(R.string.str_list_item_publisher), data.getCRO()));
			
			holder.contentTv.setText(data.getTIT());
			
			// Both branches set the icon, because a recycled row may still carry the previous
			// item's state; unread items show the alert icon.
			if(data.isRead())
				Utils.setInvisible(holder.alertIv);
			else 
				Utils.setVisible(holder.alertIv);
			
			return convertView;
		}

		private class ViewHodler {
			protected ImageView alertIv;
			protected TextView timeTv;
			protected TextView publisherTv;
			protected TextView contentTv;
		}
		
		private ViewHodler getViewHolder(View convertView) {
			ViewHodler holder = new ViewHodler();
			holder.alertIv = (ImageView) convertView.findViewById(R.id.announce_item_alert);
			holder.timeTv = (TextView) convertView.findViewById(R.id.announce_item_time);
			holder.publisherTv = (TextView) convertView.findViewById(R.id.announce_item_publisher);
			holder.contentTv = (TextView) convertView.findViewById(R.id.announce_item_content);
			return holder;
		}
	}
	
	private void showDetailDialog(AnnouncementDetailData data) {
		if(!Utils.ConnectionCheck(AnnounceActivity.this)){
			toastShort(getString(R.string.str_toast_network_disconnect));
		}else {
			// The body is an HTML string, rendered from the string itself as UTF-8 with no base
			// URL.
			WebView webView = new WebView(this);
	    	webView.loadDataWithBaseURL(null, data.getCONT(), "text/html", "utf-8", null);
	    	// The positive button's handler is empty; AlertDialog dismisses on a button press, so
	    	// the button and a touch outside both just close the dialog.
	    	final AlertDialog dialog = new AlertDialog.Builder(this)
	        .setTitle(Utils.getTransferContent(this,data.getTIT()))
	        .setView(webView)
	        .setPositiveButton(R.string.str_announce_dialog_btn_known, new DialogInterface.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) { 	
	        	}
	        }).create();
	    	dialog.setCanceledOnTouchOutside(true);
	    	dialog.show();
		}
	}
	
	private class AnnouceReceiver extends AbsActivePushDataReceiver<AnnouncePushData> {
		private static final String LOG_TAG = "AnnouceReceiver";
		
		@Override
		protected void process(AnnouncePushData data) {
			Utils.logh(getLogTag(), LOG_TAG);
			// Each announce push reloads the list from the top as a pull-down refresh, passing the
			// same preRequestCheck gate as a user pull.
			AnnounceActivity.this.getListInfoAsync(DataRequestType.DATA_REQUEST_DOWN_REFRESH);
		}
		
		@Override
		protected String getLogTag() {
			return LOG_TAG;
		}

		@Override
		protected String getAction() {
			// The receiver's filter matches this action, so it has to equal the action that the
			// push side broadcasts.
			return "com.qualatec.tdb.action.ANNOUNCE_RECEIVED";
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// On leaving the screen, broadcasts this action with no data attached so that receivers
		// registered for it can refresh.
		Intent intent = new Intent("tuanduibao.action.receiver.HP_NUM_REFRESH_RECEIVER");
		sendBroadcast(intent);
	}
}
