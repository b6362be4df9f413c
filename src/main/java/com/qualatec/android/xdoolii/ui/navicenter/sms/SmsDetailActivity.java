/*
 * Shows one SMS conversation with the contact whose id arrives as an intent extra. It loads the
 * messages through an async loader and lets the user send, forward, delete one or delete all of
 * them. A push broadcast from that same contact triggers a reload. Two fields carry the shared
 * state: smsDetailAdapter is replaced or changed by each load, send and delete, and
 * smsDetailDataAsyncLoader is non-null while a load is in flight. onCreate must read taId before
 * initListInfo, and the receiver is only registered between onStart and onStop.
 */
package com.qualatec.android.xdoolii.ui.navicenter.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.gl.lib.widget.PullListView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.SmsDetailData;
import com.qualatec.android.xdoolii.request.loader.SmsDetailDataAsyncLoader;
import com.qualatec.android.xdoolii.request.request.DeleteMobileMessageDetailList;
import com.qualatec.android.xdoolii.request.request.DeleteMobileMessageList;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.SendMobileMessageDetail;
import com.qualatec.android.xdoolii.ui.common.ContentTextWatcher;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.ui.parent.ParentListActivity;
import com.qualatec.android.xdoolii.umeng.AbsActivePushDataReceiver;
import com.qualatec.android.xdoolii.umeng.entity.SmsPushData;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SmsDetailActivity extends ParentListActivity {
	/**
	 * Callbacks to the launching activity. onSmsDetail fires after a successful initial load.
	 * onSmsDetailDelete passes the newest remaining message, or null, when the screen is left or
	 * the conversation is cleared.
	 */
	public interface OnSmsDetailOperationListener {
		public void onSmsDetail(int taId);
		public void onSmsDetailDelete(int taId,SmsDetailData smsDetailData);
	}
	
	private static final String TAG = "SmsDetailActivity";
	/**
	 * These extra keys are written by both start methods and read back in onCreate, so the three
	 * places must stay in step.
	 */
	private static final String BUNDLE_DETAIL_CUSTOMEER_ID = "cusId";
	private static final String BUNDLE_DETAIL_CUSTOMEER_NAME = "cusName";
	
	private LoadingRetry mLrView;
	private TextView hintNumTv;
	private EditText sendSmsEt;
	private PullListView listView;
	private SmsDetailAdapter smsDetailAdapter = null;
	/**
	 * Contact id read from the intent, or -1 when the extra is missing. It goes into every load,
	 * send and delete-all request, and it filters incoming pushes.
	 */
	private int taId;
	private SmsReceiver mSmsReceiver = new SmsReceiver(); 
	private SmsDetailDataAsyncLoader smsDetailDataAsyncLoader;
	/**
	 * Static, so it outlives the instance. Only startSmsDetailForSmsConversation sets it and
	 * onDestroy clears it. startSmsDetail leaves any earlier value in place.
	 */
	private  static OnSmsDetailOperationListener onSmsDetailOperationListener;
	/**
	 * Captured on long press so the dialog handlers can read it later, after the list position is
	 * gone.
	 */
	private String smsContent;
	private int smsId;
	
	/**
	 * Plain launch that registers no listener.
	 */
	public static void startSmsDetail(Activity context,int taId, String customerName) {
		Intent intent = new Intent(context, SmsDetailActivity.class);
		intent.putExtra(BUNDLE_DETAIL_CUSTOMEER_ID, taId);
		intent.putExtra(BUNDLE_DETAIL_CUSTOMEER_NAME, customerName);

		context.startActivity(intent);
	}
	
	public static void startSmsDetailForSmsConversation(Activity context,int taId, String customerName) {
		try {
			// The cast is checked here, at launch time, and a failure is rethrown with a message
			// naming the caller's class.
			onSmsDetailOperationListener=(OnSmsDetailOperationListener)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.getClass().getName()+" must implement OnSmsDetailOperationListener");
		}
		Intent intent = new Intent(context, SmsDetailActivity.class);
		intent.putExtra(BUNDLE_DETAIL_CUSTOMEER_ID, taId);
		intent.putExtra(BUNDLE_DETAIL_CUSTOMEER_NAME, customerName);

		context.startActivity(intent);
	}
	
	
	private AdapterView.OnItemLongClickListener longClickListener=new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
			Utils.logh(TAG, "onItemLongClick position: " + position);
			// the list has a pull-to-refresh header at position 0
			smsId=smsDetailAdapter.getItem(position-1).getId();
			smsContent=smsDetailAdapter.getItem(position-1).getContent();
			Utils.logh(TAG, "smsContent:"+smsContent);
			// The dialog handlers read smsId and smsContent from fields, so these must be set
			// before the dialog shows. For example, a long press at list position 3 stores the
			// adapter item at index 2.
			showOperSelectListDialog();
			return true;
		}
	};
	
	protected void showOperSelectListDialog() {
	 AlertDialog.Builder builder=new AlertDialog.Builder(this);
	 builder.setTitle(R.string.str_dialog_select_title_sms);
	 builder.setItems(new String[]{
			 this.getString(R.string.sms_detail_dialog_item_forward),
			 this.getString(R.string.sms_detail_dialog_item_delete),
			 this.getString(R.string.sms_detail_dialog_item_delete_all)
	 }, new DialogInterface.OnClickListener() {
		 	@Override
		 	public void onClick(DialogInterface dialog, int which) {
				// The which index follows the order of the items array: 0 forwards the text, 1
				// deletes this message, 2 deletes the whole conversation.
				switch(which){
					case 0:
						SmsCreateNewActivity.startSmsCreateNewTransfer(SmsDetailActivity.this,smsContent);
						break;
					case 1:
						onDeleteDetailTypeSelect();
						break;
					case 2:
						onDeleteSmsListTypeSelect();
						break;
				}
		 	}
	 });
	 // The empty handler only lets the button dismiss the dialog.
	 builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		 	@Override
		 	public void onClick(DialogInterface dialog, int which) {
		 	}
	 });
	 builder.show();
	}
	
	private void onDeleteDetailTypeSelect(){
		AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(SmsDetailActivity.this)
				.setTitle(R.string.str_sms_dialog_conv_del_title).setIcon(R.drawable.dialog_warning)
				.setMessage(R.string.str_sms_dialog_detail_del_msg)
				.setPositiveButton(R.string.str_sms_btn_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					   	doDeleteSmsDetail(smsId);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		mAlertDialog.show();
	}
	
	private void onDeleteSmsListTypeSelect(){
		AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(SmsDetailActivity.this)
				.setTitle(R.string.str_sms_dialog_conv_del_title).setIcon(R.drawable.dialog_warning)
				.setMessage(R.string.str_sms_dialog_del_msg)
				.setPositiveButton(R.string.str_sms_btn_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					   	doDeleteSmsList();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		mAlertDialog.show();
	}
	
	/**
	 * The parameter shadows the field and is captured final. The item removed on success is
	 * therefore the one that was sent, even if a later long press changes the field.
	 */
	private void doDeleteSmsDetail(final int smsId) {
		RequestTask deleteRequestTask=new RequestTask(new
				DeleteMobileMessageDetailList(this,String.valueOf(smsId)),this);
		deleteRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			@Override
			public void onPostExecute(Integer returnCode, ExtendsRequest request) {
				// A returnCode of 1 means success in every request callback here. The server
				// message is toasted in either case.
				if(1==returnCode){
					smsDetailAdapter.deleteRefresh(smsId);
				}
				toastShort(request.getRetMsg());
			}
		}).execute();
		
	}
	
	private void doDeleteSmsList() {
		RequestTask deleteAllRequestTask=new RequestTask(new
				DeleteMobileMessageList(this,String.valueOf(taId)),this);
		deleteAllRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			@Override
			public void onPostExecute(Integer returnCode, ExtendsRequest request) {
				// The list is cleared before the callback runs, so getLastItem returns null. The
				// listener then gets onSmsDetailDelete(taId, null) before the screen closes.
				if(1==returnCode){
					smsDetailAdapter.list.clear();
					smsDetailAdapter.notifyDataSetChanged();
					onSmsDetailDeleteCallBack();
					finishWithAnim();
				}
				toastShort(request.getRetMsg());
			}
		}).execute();
		
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any in-flight load before the adapter reference is dropped.
		if(smsDetailDataAsyncLoader!=null){
			smsDetailDataAsyncLoader.stopTask(true);
			smsDetailDataAsyncLoader=null;
		}
		smsDetailAdapter=null;
		// Clearing the static listener keeps it from holding the launching activity after this
		// screen is destroyed.
		onSmsDetailOperationListener=null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_detail);
		TextView title = (TextView) findViewById(R.id.sms_detail_title);
		String name=getIntent().getStringExtra(BUNDLE_DETAIL_CUSTOMEER_NAME);
		title.setText(name);
		mLrView=new LoadingRetry(this, findViewById(R.id.sms_detail_loading),
				findViewById(R.id.sms_detail_retry));
		mLrView.setOnRetryClickListener(mRetryListener);
		listView=(PullListView)findViewById(R.id.sms_detail_list);
		listView.setonRefreshListener(mPullRefreshListener);
		listView.setOnItemLongClickListener(longClickListener);
		hintNumTv=(TextView)findViewById(R.id.sms_detail_hint_num);
		Utils.setGone(hintNumTv);
		sendSmsEt=(EditText)findViewById(R.id.sms_detail_input_content);
		// The watcher gets the hint length and the max length from resources. hintNumTv starts
		// gone.
		sendSmsEt.addTextChangedListener(new ContentTextWatcher(this,sendSmsEt,hintNumTv,
				getResources().getInteger(R.integer.sms_hint_len),
				getResources().getInteger(R.integer.sms_max_len)));
		// On every focus change the adapter is re-bound and the list scrolls to the newest
		// message.
		sendSmsEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				selectLast();
				
			}
		});
		
		taId=getIntent().getIntExtra(BUNDLE_DETAIL_CUSTOMEER_ID, -1);
		Utils.logh(TAG, "taId: "+taId);
		// -1 is the missing-extra sentinel. It only throws when Utils.LOG_H is on; otherwise
		// loading goes ahead with -1.
		if(-1==taId){
			if(Utils.LOG_H){
				throw new IllegalArgumentException("taId is invalid!");
			}
		}
		initListInfo();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so pushes are handled only while the screen is
		// started.
		registerReceiver(mSmsReceiver, mSmsReceiver.getIntentFilter());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mSmsReceiver);
	}
	
	private class SmsReceiver extends AbsActivePushDataReceiver<SmsPushData> {
		private static final String LOG_TAG="SmsReceiver";
		
        @Override
		protected void process(SmsPushData data) {
        	// Only a push whose sender matches this conversation's contact triggers a reload.
        	// Pushes from other contacts are ignored.
        	if(data.getSenderId()==taId){
        		Utils.logh(LOG_TAG, "data.id==taId="+taId+", reloading data...");
        		refreshListInfo();
        	}
		}

		@Override
		protected final String getLogTag() {
			return LOG_TAG;
		}

		@Override
		protected final String getAction() {
			return "com.qualatec.tdb.action.SMS_RECEIVED";
		}
    	
    }
	
	
	
	/**
	 * Public and takes a View so a layout onClick attribute can call it. It delegates to the
	 * private overload.
	 */
	public void onSmsDetailSendClick(View view){
		Utils.logh(TAG, "onSmsDetailSendClick View view");
		onSmsDetailSendClick();
	}
	
	private void onSmsDetailSendClick(){
		String msgContent=Utils.getEditTextString(sendSmsEt);
		// A null from getEditTextString is treated as no content: focus returns to the input and a
		// toast asks for text.
		if(null==msgContent){
			sendSmsEt.requestFocus();
			Toast.makeText(this,R.string.str_send_sms_content,Toast.LENGTH_SHORT).show();
		}else{
			// lastId stays -1 when no adapter or no messages exist. Otherwise it is the id of the
			// last shown item, and it is passed to the send request.
			int lastId=-1;
			if(null!=smsDetailAdapter && smsDetailAdapter.getCount()>0){
				lastId=smsDetailAdapter.getLastItem().getId();
			}
			RequestTask sendRequestTask=new RequestTask(new
					SendMobileMessageDetail(this,String.valueOf(taId),msgContent,lastId),this);
			sendRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
				@Override
				public void onPostExecute(Integer returnCode, ExtendsRequest request) {
					if(1==returnCode){
						sendSmsEt.setText("");
						// The adapter can still be null here, for example if initListInfo returned
						// early without network.
						if(null==smsDetailAdapter){
							smsDetailAdapter=new SmsDetailAdapter(new ArrayList<SmsDetailData>());
						}
						// The messages returned by the send request are appended to the current
						// list instead of reloading it.
						smsDetailAdapter.refreshListForSendSmsDetail(
								((SendMobileMessageDetail)request).getSmsDetailDatas());
						selectLast();
					} else{
						toastShort(request.getRetMsg());
					}
				}
			}).execute();
		}

	}

	@Override
	protected void initListInfo() {
		// Without network this returns before any loader is made, leaving the adapter null and the
		// loading view unchanged.
		if(!Utils.isConnected()){
			toastShort(getString(R.string.str_toast_network_disconnect));
			return;
		}
		mLrView.displayLoading(getString(R.string.str_loading_wait));
		smsDetailDataAsyncLoader=new SmsDetailDataAsyncLoader(this,taId,
				new SmsDetailDataAsyncLoader.SmsDetailDataCallBack() {
			@Override
			public void callBack(int retId, ArrayList<SmsDetailData> list,
					String rtMsg) {
				Utils.logh(TAG, "initSmsDetail retId: "+retId+" list: "+list.size());
				// retId 1 is success, 2 shows a plain message, and anything else shows the retry
				// view. Every path installs an adapter, an empty one on failure, so later sends
				// can append to it.
				if(retId==1){
					if(onSmsDetailOperationListener!=null){
						onSmsDetailOperationListener.onSmsDetail(taId);
					}
					mLrView.displayNone();
					smsDetailAdapter=new SmsDetailAdapter(list);
					selectLast();
				}else{
					if(retId==2){
						mLrView.displayMessage(rtMsg);
					}else{
						mLrView.displayRetry(rtMsg);
					}
					smsDetailAdapter=new SmsDetailAdapter(new ArrayList<SmsDetailData>());
					selectLast();
				}
				
				// Clearing the reference when the callback finishes makes isLoaderRunning report
				// false.
				smsDetailDataAsyncLoader=null;
			}
		});
		smsDetailDataAsyncLoader.requestData();
	}
	
	/**
	 * Re-sets the adapter on each call, then jumps to the last index. With 5 items it selects
	 * position 4; with none it only sets the adapter.
	 */
	private void selectLast(){
		if(null!=smsDetailAdapter && null!=listView){
			listView.setAdapter(smsDetailAdapter);
			if(smsDetailAdapter.getCount()>0){
				listView.setSelection(smsDetailAdapter.getCount()-1);
			}
		}
	}
	
	@Override
	protected void refreshListInfo() {
		if(!Utils.isConnected()){
			toastShort(getString(R.string.str_toast_network_disconnect));
			return;
		}
		smsDetailDataAsyncLoader=new SmsDetailDataAsyncLoader(this,taId,
				new SmsDetailDataAsyncLoader.SmsDetailDataCallBack() {
			@Override
			public void callBack(int retId, ArrayList<SmsDetailData> list,
					String rtMsg) {
				Utils.logh(TAG, "refresh SmsDetail retId: "+retId+" list: "+list.size());
				// Called before branching, so the pull header is released whatever the result.
				listView.onRefreshComplete();
				if(retId==1){
					// The adapter is only null here if no earlier load or send created one, so
					// this branch creates and binds it.
					if(null==smsDetailAdapter){
						smsDetailAdapter=new SmsDetailAdapter(list);
						selectLast();
					}else{
						smsDetailAdapter.refreshListInfo(list);
						listView.setSelection(smsDetailAdapter.getCount()-1);
					}
				}else{
					if(retId==2){
						mLrView.displayMessage(rtMsg);
					}else{
						mLrView.displayRetry(rtMsg);
					}
				}
				
				smsDetailDataAsyncLoader=null;
			}
		});
		smsDetailDataAsyncLoader.requestData();
	}

	@Override
	protected void appendListInfo() {
	}

	@Override
	protected boolean isLoaderRunning() {
		return smsDetailDataAsyncLoader!=null && smsDetailDataAsyncLoader.isRunning();
	}
	
	private class SmsDetailAdapter extends BaseAdapter{
		
		private ArrayList<SmsDetailData> list;
		public SmsDetailAdapter(ArrayList<SmsDetailData> list){
			this.list=list;
		}
		
		/**
		 * The old list is cleared before the field is pointed at the new one, then the view is
		 * notified.
		 */
		public void refreshListInfo(ArrayList<SmsDetailData> list) {
			this.list.clear();
			this.list=list;
			this.notifyDataSetChanged();
		}
		
		public void refreshListForSendSmsDetail(List<SmsDetailData> newList) {
			// Hides the loading or retry view once messages are shown.
			if(mLrView!=null){
				mLrView.displayNone();
			}
			this.list.addAll(newList);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated with its holder in the tag, and a reused
			// row takes the holder back from the tag.
			if(null==convertView){
				convertView=View.inflate(SmsDetailActivity.this, R.layout.sms_detail_item, null);
				holder=getViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			SmsDetailData data=list.get(position);
			Utils.logh(TAG, "senderId:"+data.getSenderId()
					+";opertatrId:"+MainApp.getInstance().getGlobalData().getUserData().getID()
					+";senderId==oid:"+(data.getSenderId()==MainApp.getInstance().getGlobalData().getUserData().getID()));
			// A message is treated as the user's own when its sender id equals the logged-in
			// user's id. Exactly one region is shown, and both are set every time because recycled
			// rows keep the previous state.
			if(data.getSenderId()!=MainApp.getInstance().getGlobalData().getUserData().getID()){
				Utils.setVisibleGone(holder.otherRegionLl,holder.ownRegionLl);
				holder.otherContentTv.setText(data.getContent(SmsDetailActivity.this));
			}else{
				Utils.setVisibleGone(holder.ownRegionLl,holder.otherRegionLl);
				holder.ownContentTv.setText(data.getContent(SmsDetailActivity.this));
			}
			
			holder.sendTimeTv.setText(data.getSendTime());
			
			return convertView;
		}

		private ViewHolder getViewHolder(View view){
			ViewHolder holder=new ViewHolder();
			holder.ownRegionLl=(LinearLayout)view.findViewById(R.id.sms_detail_li_own_region);
			holder.ownContentTv=(TextView)view.findViewById(R.id.sms_detail_li_own_content);
			holder.otherRegionLl=(LinearLayout)view.findViewById(R.id.sms_detail_li_other_region);
			holder.otherContentTv=(TextView)view.findViewById(R.id.sms_detail_li_other_content);
			holder.sendTimeTv=(TextView)view.findViewById(R.id.sms_detail_li_send_time);
			return holder;
		}
		
		private class ViewHolder{
			protected LinearLayout ownRegionLl;
			protected TextView ownContentTv;
			protected LinearLayout otherRegionLl;
			protected TextView otherContentTv;
			protected TextView sendTimeTv;
		}
		
		/**
		 * Removes only the first message with a matching id and then stops. If nothing matches,
		 * the list is unchanged but still notified.
		 */
		public void deleteRefresh(int smsId) {
			Iterator<SmsDetailData> iterator = list.iterator();
			while(iterator.hasNext()){
				SmsDetailData smsDetailData=iterator.next();
				if(smsDetailData.getId()==smsId){
					iterator.remove();
					break;
				}
			}
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		/**
		 * Returns null for an empty or null list. The send path checks getCount first, while the
		 * delete callback may pass the null through.
		 */
		public SmsDetailData getLastItem(){
			return (list!=null && !list.isEmpty())?list.get(list.size()-1):null;
		}
		
		@Override
		public SmsDetailData getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return list.get(position).getId();
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs for any key press before the default handling, so the listener is notified each
		// time.
		onSmsDetailDeleteCallBack();
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackButtonClick(View view) {
		onSmsDetailDeleteCallBack();
		super.onBackButtonClick(view);
	}

	/**
	 * Needs both a listener, which only the conversation launch sets, and a loaded adapter.
	 * Otherwise nothing is sent.
	 */
	private void onSmsDetailDeleteCallBack() {
		if(onSmsDetailOperationListener!=null && smsDetailAdapter!=null){
			onSmsDetailOperationListener.onSmsDetailDelete(taId,smsDetailAdapter.getLastItem());
		}
	}

	
}
