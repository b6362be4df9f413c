/*
 * Hosts the user's own circle list: it titles the screen with the user's name, loads pages of the
 * user's posts with GetCirclesListInfoRequest and feeds them to MyCircleInfoAdapter. postRequest
 * prepends a blank CircleInfoData as the publish row whenever it resets the list. onActivityResult
 * handles the results of screens started from the adapter's rows: a new post is inserted just
 * below the publish row, and a detail change is passed to the adapter to delete or mask the post.
 */
package com.qualatec.android.xdoolii.ui.navicenter.colleaguecircle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class MyColleagueCircleActivity extends ParentPtrListActivity {
	
	public static void startMyColleagueCircleActivity(Context context) {
		Intent intent = new Intent(context, MyColleagueCircleActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleague_circle_my);
		// Records the open event for analytics before the views are built.
		MobclickAgentUtils.onEventClick2CircleMine(this);
		initViews();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		((TextView)findViewById(R.id.colleague_circle_my_title)).setText(MainApp.getInstance().getGlobalData().getUserData().getNM());
		initPtrListView(R.id.colleague_circle_my_info_list);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Utils.logh(getLogTag(), " ::: requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + intent);
		switch (requestCode) {
			case Const.REQUST_CODE_COLLEAGUE_CIRCLE_PUBLISH:
				// Results with another code, or with no intent, are ignored.
				if ((RESULT_OK == resultCode) && (null != intent)) {
					CircleInfoData circleData = (CircleInfoData) intent.getSerializableExtra("result_circle_data");
					Utils.logh(getLogTag(), "circleData: " + circleData + " now : " + ptrListAdapter.getCount());
					if(circleData != null) {
						// The new post gets today's label so the adapter groups it under the today
						// header, and it goes to index 1, below the publish row at index 0.
						circleData.setTime(getString(R.string.str_list_sort_today));
						ptrListAdapter.insertHeadInfo(circleData, 1);
					}
				}
				break;
				
			case Const.REQUST_CODE_COLLEAGUE_CIRCLE_DETAIL_CHANGE:
				if ((RESULT_OK == resultCode) && (null != intent)) {
					CircleInfoData circleData = (CircleInfoData) intent.getSerializableExtra("result_circle_data");
					// -1 marks a missing change type; such a result is skipped, as is a missing
					// circle.
					int type = intent.getIntExtra("circle_detail_change_type", -1);
					Utils.logh(getLogTag(), "circleData: " + circleData + " type: " + type + " now : " + ptrListAdapter.getCount());
					if(circleData != null && -1 != type) {
						((MyCircleInfoAdapter)ptrListAdapter).refreshForDetailResult(circleData, type);
					}
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	@Override
	protected String getLogTag() {
		return MyColleagueCircleActivity.class.getSimpleName();
	}

	@Override
	protected int getLastStartId() {
		CircleInfoData data = (CircleInfoData) ptrListAdapter.getLastItem();
		// Paging cursor: the ID of the last row, or -1 when the list is empty.
		return data == null ? -1 : data.getId();
	}

	@Override
	protected ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView) {
		return new MyCircleInfoAdapter(this, ptrListView);
	}

	@Override
	protected void getListInfoAsync(final DataRequestType type) {
		if (preRequestCheck(type))
			return;
		// Asks for the user's own posts, starting from the start ID for this request type.
		ptrRequestTask = new RequestTask(new GetCirclesListInfoRequest(this, getStartId(type), -1, GetCirclesListInfoRequest.CirclesSearchType.CIRCLES_SEARCH_MINE));
		ptrRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			@Override
			public void onPostExecute(Integer result, ExtendsRequest request) {
				postRequest(result, request.getListData(), request.getRetMsg(), type);
			}
		}).execute();
	}

	@Override
	protected void postRequest(int retId, ArrayList<Object> list, String rtMsg, DataRequestType type) {
		Utils.logh(getLogTag(), "postRequest retId： " + retId + " type: " + type + " rtMsg: " + rtMsg);
		// Stops the refresh indicator first, whatever the outcome.
		ptrListView.onRefreshComplete();
		// Codes 1 and 2 both reset the list with the publish row at its head on an initial load or
		// pull-down. On a pull-up, code 1 appends the page, while code 2 shows the message and
		// limits the list to pulling from the start.
		if (retId == 1) {
			switch (type) {
				case DATA_REQUEST_INIT:
					// 添加头部发布消息item
					list.add(0, new CircleInfoData(this));
					ptrListAdapter.resetListInfo(list);
					break;
				case DATA_REQUEST_DOWN_REFRESH:
					// 添加头部发布消息item
					list.add(0, new CircleInfoData(this));
					ptrListAdapter.resetListInfo(list);
					break;
				case DATA_REQUEST_UP_REFRESH:
					ptrListAdapter.addTailInfo(list);
					break;
				default:
					break;
			}
		} else if (retId == 2) {
			switch (type) {
				case DATA_REQUEST_INIT:
					// 添加头部发布消息item
					list.add(0, new CircleInfoData(this));
					ptrListAdapter.resetListInfo(list);
					break;
				case DATA_REQUEST_DOWN_REFRESH:
					// 添加头部发布消息item
					list.add(0, new CircleInfoData(this));
					ptrListAdapter.resetListInfo(list);
					break;
				case DATA_REQUEST_UP_REFRESH:
					toastShort(rtMsg);
					ptrListAdapter.setRefreshType(PullToRefreshBase.Mode.PULL_FROM_START);
					break;
				default:
					break;
			}
		} else {
			// With any other code, an initial load still builds the list, so the publish row shows
			// even without data; refreshes only show the message and keep the current rows.
			switch (type) {
				case DATA_REQUEST_INIT:
					// 添加头部发布消息item
					list.add(0, new CircleInfoData(this));
					ptrListAdapter.resetListInfo(list);
					break;
				case DATA_REQUEST_DOWN_REFRESH:
				case DATA_REQUEST_UP_REFRESH:
					toastShort(rtMsg);
					break;
				default:
					break;
			}
		}
		// Drops the reference to the finished task.
		ptrRequestTask = null;
	}
}
