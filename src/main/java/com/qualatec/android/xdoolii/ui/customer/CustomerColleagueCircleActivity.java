/*
 * Shows one customer's circle posts in a pull-to-refresh list.
 * startCustomerColleagueCircleActivity packs the customer id and name into the intent; onCreate
 * reads the id and initViews sets the name as the title and binds the list. getListInfoAsync
 * requests that customer's posts with the TA search type, starting from the id that getStartId
 * derives for the request type. Changes made on the detail screen come back through
 * onActivityResult and are handed to the adapter's refreshForDetailResult.
 */
package com.qualatec.android.xdoolii.ui.customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.circle.GetCirclesListInfoRequest;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 同事圈-他的圈子
 */
public class CustomerColleagueCircleActivity extends ParentPtrListActivity {
	
	/**
	 * Extra key for the customer name; initViews reads it back to set the title.
	 */
	public static final String BUNDLE_DETAIL_CUSTOMEER_NAME = "customer_name";
	
	private int customerId;
	
	public static void startCustomerColleagueCircleActivity(Context context, int customerId, String customerName){
		Intent intent = new Intent(context, CustomerColleagueCircleActivity.class);
		// This literal key must match the one onCreate reads.
		intent.putExtra("customer_id", customerId);
		intent.putExtra(BUNDLE_DETAIL_CUSTOMEER_NAME, customerName);
		context.startActivity(intent);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colleague_circle_ta);
        
        MobclickAgentUtils.onEventClick2CircleTa(this);
        
        // Falls back to -1 when the extra is missing; that value is then passed unchanged as the
        // customer id in list requests.
        this.customerId = getIntent().getIntExtra("customer_id", -1);
        
        // Called after setContentView because initViews looks up views in that layout.
        initViews();
    }

	@Override
	protected void initViews() {	
		super.initViews();
		((TextView)findViewById(R.id.colleague_circle_ta_title)).setText(getIntent().getStringExtra(BUNDLE_DETAIL_CUSTOMEER_NAME));

        initPtrListView(R.id.colleague_circle_ta_info_list);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.logh(getLogTag(), " ::: requestCode: "+requestCode+" resultCode: "+resultCode+" intent: "+data);
		switch (requestCode) {
		case Const.REQUST_CODE_COLLEAGUE_CIRCLE_DETAIL_CHANGE:
			// Only an OK result carrying an intent is used.
			if (RESULT_OK == resultCode && null != data){
				CircleInfoData circleData = (CircleInfoData) data.getSerializableExtra("result_circle_data");
				int type = data.getIntExtra("circle_detail_change_type", -1);
				Utils.logh(getLogTag(), "circleData: "+circleData+" type: "+type+" now : "+ptrListAdapter.getCount());
				// The adapter is updated only when the result holds both the serialized circle and
				// a change type; a type of -1 means the extra was absent.
				if (null != circleData && -1 != type){
					((CustomerCircleInfoAdapter)ptrListAdapter).refreshForDetailResult(circleData, type);
				}
			}
			break;
		default:
			// Any other request code is handed to the parent class.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	protected String getLogTag() {
		return CustomerColleagueCircleActivity.class.getSimpleName();
	}

	@Override
	protected int getLastStartId() {
    	// The id of the last loaded post is returned, or -1 when the adapter has no last item.
    	CircleInfoData data = (CircleInfoData) ptrListAdapter.getLastItem();
        return (null == data) ? -1 : data.getId();
	}

	@Override
	protected ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView) {
		return new CustomerCircleInfoAdapter(this, ptrListView);
	}

	@Override
	protected void getListInfoAsync(final DataRequestType type) {
        // When preRequestCheck returns true, no request is sent.
        if (preRequestCheck(type))
        	return;

        ptrRequestTask = new RequestTask(
        		new GetCirclesListInfoRequest(
        				this, getStartId(type), customerId, 
        						GetCirclesListInfoRequest.CirclesSearchType.CIRCLES_SEARCH_TA));
        // When the request finishes, the result code, list data, message and the original request
        // type are all passed to postRequest.
        ptrRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			
					@Override
					public void onPostExecute(Integer result, ExtendsRequest request) {
						postRequest(result, request.getListData(), request.getRetMsg(), type);
					}
				}).execute();
	}
}
