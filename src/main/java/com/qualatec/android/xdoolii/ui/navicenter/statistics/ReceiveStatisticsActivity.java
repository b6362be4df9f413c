/*
 * Shows receive statistics for one operator in two parts: a pull-to-refresh list loaded through
 * ReceiveStatisticsAsyncLoader, and a grid of reason percentages loaded by
 * GetReasonStatisticsRequest on an AsyncTask. onCreate reads opId from the intent, binds the
 * views, then calls initListInfo, which starts both loads together. refreshListInfo reloads only
 * the list and feeds it to the existing StatisticsAdapter. The loader field doubles as a running
 * flag: each callback sets it back to null, and isLoaderRunning reads it. Tapping a grid cell
 * opens ReceiveStatisticsDetailActivity for that reason with the same opId, and onDestroy stops
 * whichever task is still pending.
 */
package com.qualatec.android.xdoolii.ui.navicenter.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.gl.lib.widget.PullListView;

import com.qualatec.android.view.RoundProgressBar;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.ReasonStatisticsData;
import com.qualatec.android.xdoolii.request.data.ReceiveStatisticsData;
import com.qualatec.android.xdoolii.request.loader.ReceiveStatisticsAsyncLoader;
import com.qualatec.android.xdoolii.request.request.GetReasonStatisticsRequest;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.ui.parent.ParentListActivity;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class ReceiveStatisticsActivity extends ParentListActivity {

	protected static final String TAG = "ReceiveStatisticsActivity";
	/**
	 * Intent extra key shared by startReceiveStatistics and onCreate; both sides must use it for
	 * the id to arrive.
	 */
	private static final String BUNDLE_RECEIVE_STATISTICS_OPER_ID = "receive_statistics_opid";
	private ReceiveStatisticsAsyncLoader receiveStatisticsLoader = null;
	private LoadingRetry mLrView;
	private int opId;
	private StatisticsAdapter statisticsAdapter;
	
	private GridView gridView;
	private PullListView mListView;
	
	private ReasonStatisticsGridAdapter reasonStatisticsGridAdapter;
	/**
	 * Kept so onDestroy can cancel the grid request; it is not cleared when the task completes.
	 */
	private AsyncTask<Object, Object, Integer> reasonStatisticsTask;

	/**
	 * The caller's opId becomes the id for both the list request and the grid request.
	 */
	public static void startReceiveStatistics(Activity context, int opId) {
		Intent intent = new Intent(context, ReceiveStatisticsActivity.class);
		intent.putExtra(BUNDLE_RECEIVE_STATISTICS_OPER_ID, opId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_statistics);
		
		MobclickAgentUtils.onEventClick2ReceiveStatistics(this);
		
		gridView = (GridView) findViewById(R.id.reason_statistics_grid);

		// Falls back to -1 when the extra is missing, and that value is still passed unchanged to
		// both requests.
		opId = getIntent().getIntExtra(BUNDLE_RECEIVE_STATISTICS_OPER_ID, -1);
		Utils.logh(TAG, "opId: " + opId);

		// Must exist before initListInfo runs, because that method shows its loading or retry
		// state through mLrView first.
		mLrView = new LoadingRetry(this,
				findViewById(R.id.pc_recive_statistics_loading),
				findViewById(R.id.pc_recive_statistics_retry));
		mLrView.setOnRetryClickListener(mRetryListener);
		mListView = (PullListView) findViewById(R.id.pc_recive_statistics_list);
		mListView.setonRefreshListener(mPullRefreshListener);

		// Runs last so that mLrView, mListView and gridView are already bound when the loads start
		// and their callbacks touch them.
		initListInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiveStatisticsLoader != null) {
			receiveStatisticsLoader.stopTask(true);
			receiveStatisticsLoader = null;
		}
		if (reasonStatisticsTask != null) {
			reasonStatisticsTask.cancel(true);
			reasonStatisticsTask = null;
		}
		statisticsAdapter = null;
	}

	@Override
	protected void initListInfo() {
		// With no connection, neither the list request nor the grid request starts; only the retry
		// view is shown.
		if (!Utils.isConnected()) {
			mLrView.displayRetry(getString(R.string.str_toast_network_disconnect));
		} else {
			mLrView.displayLoading(getString(R.string.str_loading_wait));

			receiveStatisticsLoader = new ReceiveStatisticsAsyncLoader(this,
					opId,
					new ReceiveStatisticsAsyncLoader.ReceiveStatisticsCallBack() {

						@Override
						public void callBack(int retId,
								ArrayList<ReceiveStatisticsData> list,
								String rtMsg) {
							Utils.logh(TAG, "receive staticstics init retId: "
									+ retId + " list: " + list.size());
							// Called on every result, so a pull gesture's refresh indicator stops
							// even when the load fails.
							mListView.onRefreshComplete();
							// retId 1 fills the list, 2 shows rtMsg as a plain message, and any
							// other value shows rtMsg with the retry option.
							if (retId == 1) {
								mLrView.displayNone();
								initListView(list);
								// listFooter is inherited from ParentListActivity and is hidden
								// once the first data is shown.
								listFooter.displayNone();
							} else if (retId == 2) {
								mLrView.displayMessage(rtMsg);
							} else {
								mLrView.displayRetry(rtMsg);
							}
							// Clearing the field makes isLoaderRunning report false and lets
							// onDestroy skip a loader that has already finished.
							receiveStatisticsLoader = null;
						}
					});
			receiveStatisticsLoader.requestData();
			
			//绑定网格数据
			final GetReasonStatisticsRequest mDataRequest = new GetReasonStatisticsRequest(this, opId);
			// Runs independently of the list loader, and the grid is bound from mDataRequest's
			// list whatever result connectUrl returns.
			reasonStatisticsTask = new AsyncTask<Object, Object, Integer>() {

				@Override
				protected Integer doInBackground(Object... params) {
					Utils.logh(TAG, "doInBackground ...");
					// connectUrl runs off the UI thread; its integer result reaches onPostExecute
					// but is not checked there.
					return mDataRequest.connectUrl();
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					Utils.logh(TAG, "onPostExecute ...");
					super.onPostExecute(result);
					
					reasonStatisticsGridAdapter = new ReasonStatisticsGridAdapter(
							ReceiveStatisticsActivity.this, mDataRequest.getReasonStatisticsDataList());
					
					gridView.setAdapter(reasonStatisticsGridAdapter);
				}
			}.execute(null, null, null);
		}

	}

	/**
	 * Called only on a successful first load; later refreshes reuse this adapter through
	 * refreshTransInfo.
	 */
	private void initListView(ArrayList<ReceiveStatisticsData> list) {
		statisticsAdapter = new StatisticsAdapter(list);
		mListView.setAdapter(statisticsAdapter);
	}

	@Override
	protected void refreshListInfo() {
		if (!Utils.isConnected()) {
			// Unlike the first load, a failed refresh only shows a toast and leaves the rows
			// already shown in place.
			toastShort(R.string.str_toast_network_disconnect);
		} else {
			receiveStatisticsLoader = new ReceiveStatisticsAsyncLoader(this,
					opId,
					new ReceiveStatisticsAsyncLoader.ReceiveStatisticsCallBack() {

						@Override
						public void callBack(int retId,
								ArrayList<ReceiveStatisticsData> list,
								String rtMsg) {
							Utils.logh(TAG,
									"receive staticstics refresh retId: "
											+ retId + " list: " + list.size());
							mListView.onRefreshComplete();
							if (retId == 1) {
								// If the first load never succeeded there is no adapter, so the
								// refreshed data is dropped.
								if (statisticsAdapter != null) {
									statisticsAdapter.refreshTransInfo(list);
								}
							} else {
								toastShort(rtMsg);
							}
							receiveStatisticsLoader = null;
						}
					});
			receiveStatisticsLoader.requestData();
		}
	}

	@Override
	protected void appendListInfo() {

	}

	@Override
	protected boolean isLoaderRunning() {
		// True only while a list load is in flight; the grid task is not considered.
		return receiveStatisticsLoader != null
				&& receiveStatisticsLoader.isRunning();
	}

	private class StatisticsAdapter extends BaseAdapter {
		private ArrayList<ReceiveStatisticsData> list;

		public StatisticsAdapter(ArrayList<ReceiveStatisticsData> list) {
			this.list = list;
		}

		/**
		 * Empties the previously held list object before swapping in the new one, so any other
		 * holder of that old list also sees it empty.
		 */
		public void refreshTransInfo(ArrayList<ReceiveStatisticsData> list) {
			this.list.clear();
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated and keep their two TextViews in a ViewHolder tag; recycled
			// rows read that tag back.
			if (convertView == null) {
				convertView = View.inflate(ReceiveStatisticsActivity.this, R.layout.receive_statistics_item, null);
				holder = getViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ReceiveStatisticsData data = list.get(position);
			holder.labelTv.setText(data.getTitle());
			// The count is padded with one space on each side, so "12" shows as " 12 ".
			holder.timesTv.setText(" " + data.getReceiverCountStr() + " ");

			return convertView;
		}

		private ViewHolder getViewHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.labelTv = (TextView) convertView.findViewById(R.id.receive_statistics_li_label);
			holder.timesTv = (TextView) convertView.findViewById(R.id.receive_statistics_li_times);
			return holder;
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
			return position;
		}

		private class ViewHolder {

			protected TextView labelTv;
			protected TextView timesTv;

		}

	}
	
    /**网格适配器*/
    private class ReasonStatisticsGridAdapter extends BaseAdapter{

        private Context context;
        private ArrayList<ReasonStatisticsData> list;
        public ReasonStatisticsGridAdapter(Context context, ArrayList<ReasonStatisticsData> list){
        	this.list = list;
        	this.context = context;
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
			return position;
		}
        
		/**
		 * Ring colors for the first three cells, indexed by position.
		 */
		private int[] colorArr = { R.color.color_blue, R.color.color_green, R.color.color_red };
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridViewHolder holder = null;
			
			// Positions 3 and up always inflate a fresh cell, so they never reuse a view whose
			// ring color was set for positions 0 to 2.
			if (convertView == null || position >= 3) {
				convertView = View.inflate(context, R.layout.item_reason_statistics, null);
				holder = new GridViewHolder();
				holder.roundProgressBar = (RoundProgressBar) convertView.findViewById(R.id.roundProgressBar);
				holder.percent = (TextView) convertView.findViewById(R.id.roundProgressBar_text);
				holder.desc = (TextView) convertView.findViewById(R.id.roundProgressBar_desc);
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}
			
			final ReasonStatisticsData data = list.get(position);
			// The rate is truncated to an int for the ring, so a rate of 66.7 gives progress 66
			// while the label shows "66.7%".
			holder.roundProgressBar.setProgress(Double.valueOf(data.getRate()).intValue());
			if (position < 3) {
				holder.roundProgressBar.setCricleProgressColor(context.getResources().getColor(colorArr[position]));
			}
			holder.percent.setText(new StringBuilder(String.valueOf(data.getRate())).append("%").toString());
			// The label joins the str_member_get text, the name, the count and the unit string
			// with no separators.
			holder.desc.setText(new StringBuilder(String.valueOf(getResources().getString(R.string.str_member_get))).append(data.getName()).append(data.getCount()).append(getResources().getString(R.string.str_member_mostrecv_unit)).toString());
			
			// A new listener is attached on every bind, so a recycled cell opens the reason it
			// currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the reason id converted to int, the reason name as the detail title,
					// and this screen's opId.
					ReceiveStatisticsDetailActivity.startReceiveStatistics(ReceiveStatisticsActivity.this, Integer.valueOf(data.getId()), data.getName(), opId);
				}
			});
			
			return convertView;
		}
		
		private class GridViewHolder {
			private RoundProgressBar roundProgressBar;
			private TextView percent;
			private TextView desc;
		}
    }
}
