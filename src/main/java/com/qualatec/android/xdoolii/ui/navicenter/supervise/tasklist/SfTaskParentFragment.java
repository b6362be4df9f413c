/*
 * Base for the two supervise task lists: subclasses supply a log tag and a search type, and this
 * class loads this year's tasks, shows them in a pull-to-refresh list with a total count, and
 * offers a sort popup. initListInfo does a full reload with loading and retry views, while
 * refreshListInfo serves pull-to-refresh and hands results to the existing adapter. Only the
 * loader held in taskLoader counts, and callbacks from a replaced or detached loader are dropped.
 * The chosen sort is stored per search type in shared preferences and read back in onAttach.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.tasklist;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gl.lib.widget.PullListView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.task.TaskListData;
import com.qualatec.android.xdoolii.request.loader.task.GetTaskListThisYearAsyncLoader;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.adapter.SuperviseBeforeAdapter;
import com.qualatec.android.xdoolii.ui.parent.ParentListFragment;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public abstract class SfTaskParentFragment extends ParentListFragment implements View.OnClickListener{

	/**
	 * Broadcast action names that the subclasses register for, so their lists reload when a
	 * matching task change is announced.
	 */
	public final static String TDB_CREATE_TASK = "tuanduibao.action.receiver.CREATE_TASK"; // 创建任务
	public final static String TDB_TRANSFER_TASK = "tuanduibao.action.receiver.TRANSFER_TASK";// 转发任务
	public final static String TDB_ACCEPT_TASK = "tuanduibao.action.receiver.ACCEPT_TASK"; // 接收任务
	public final static String TDB_ACTIVE_TASK = "tuanduibao.action.receiver.ACTIVE_TASK"; // 激活任务
	public final static String TDB_STOP_TASK = "tuanduibao.action.receiver.STOP_TASK"; // 暂停任务
	public final static String TDB_FINISH_TASK = "tuanduibao.action.receiver.FINISH_TASK"; // 完成任务
	public final static String TDB_CONFIRM_TASK = "tuanduibao.action.receiver.CONFIRM_TASK"; // 确认任务
	public final static String TDB_DELETE_TASK = "tuanduibao.action.receiver.DELETE_TASK"; // 删除任务
	public final static String TDB_IS_READ = "tuanduibao.action.receiver.IS_READ"; // 任务已读

	protected final static int TASK_SORT_CLASS = 0;
	protected final static int TASK_SORT_STATUS = 1;
	protected final static int TASK_SORT_TIME = 2;

	/**
	 * Values returned by getSearchType; code below also tests the literal 0 for the unfinished
	 * case.
	 */
	protected final static int TASK_SEARCH_COMPLETE = 1;
	protected final static int TASK_SEARCH_UNCOMPLETE = 0;

	protected abstract String getChildTag();

	protected abstract int getSearchType();

	private LoadingRetry mLrView;

	private ImageView sortIv;

	private PopupWindow sortPopWin;

	private int sortType;

	/**
	 * Total shown in the sum label; it is public so SfUnfinishTaskFragment can decrement it after
	 * a local delete.
	 */
	public int taskTotalNum;

	/**
	 * The load in flight, or null when there is none; each callback clears it when done and acts
	 * only while it still finds its own loader here.
	 */
	private GetTaskListThisYearAsyncLoader taskLoader;

	private PullListView taskListView;

	private TextView taskSumTv;

	private SuperviseBeforeAdapter taskAdapter;

	private RelativeLayout taskRecords;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frg_supervise_task_list, container, false);

		taskSumTv = (TextView) view.findViewById(R.id.supervise_task_sum);

		sortIv = (ImageView) view.findViewById(R.id.supervise_task_sort_btn);
		sortIv.setOnClickListener(this);

		taskRecords = (RelativeLayout) view.findViewById(R.id.supervise_task_records);
		// Only the completed list (search type 1) shows the link to earlier years; for type 0 it
		// is hidden and gets no click listener.
		if (getSearchType() == 0)
			Utils.setGone(taskRecords);
		else {
			Utils.setVisible(taskRecords);
			taskRecords.setOnClickListener(this);
		}

		mLrView = new LoadingRetry(getActivity(),
				view.findViewById(R.id.supervise_task_loading),
				view.findViewById(R.id.supervise_task_retry));
		mLrView.setOnRetryClickListener(mRetryListener);

		taskListView = (PullListView) view.findViewById(R.id.supervise_task_list);
		taskListView.setonRefreshListener(mPullRefreshListener);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Utils.logh(getChildTag(), "onActivityCreated");

		// A load started before this view existed is left to finish while the loading view shows.
		// Otherwise a kept non-empty adapter is reattached, and a missing or empty one triggers a
		// fresh load.
		if (isLoaderRunning()) {
			Utils.logh(getChildTag(), "loading ... ... ");
			mLrView.displayLoading(getString(R.string.str_loading_wait));
		} else {
			Utils.logh(getChildTag(), "taskAdapter: " + taskAdapter);
			if (taskAdapter == null || taskAdapter.getList().size() == 0) {
				initListInfo();
			} else {
				taskListView.setAdapter(taskAdapter);
			}
		}

		taskSumTv.setText(String.format(getString(R.string.str_task_sum), taskTotalNum));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Search type 0 reads its own key, so each list keeps a separate sort choice.
		if (getSearchType() == 0)
			sortType = SharedPref.getInt("prefs_key_supervise_sort_setup_un", getActivity());
		else
			sortType = SharedPref.getInt("prefs_key_supervise_sort_setup", getActivity());

		Utils.logh(getChildTag(), "sortType: " + sortType);
		if (sortType == -1) {
			sortType = TASK_SORT_CLASS;
		}
	}

	@Override
	public void initListInfo() {
		if (!Utils.isConnected()) {
			mLrView.displayRetry(getString(R.string.str_toast_network_disconnect));
		} else {
			mLrView.displayLoading(getString(R.string.str_loading_wait));
			// One-element array so the callback can see the loader it belongs to: the callback is
			// built inside the constructor call, so the reference can only be stored after
			// construction, just before requestData starts the load.
			final GetTaskListThisYearAsyncLoader[] loaderRef = new GetTaskListThisYearAsyncLoader[1];
			taskLoader = new GetTaskListThisYearAsyncLoader(getActivity(), getSearchType(),
					                               sortType,new GetTaskListThisYearAsyncLoader.GetTaskListThisYearCallback() {
				@Override
				public void callBack(int retId, String retMsg, int totalNum,ArrayList<TaskListData> list) {
					// Results of a load that has since been replaced are ignored.
					if (taskLoader != loaderRef[0])
						return;
					Utils.logh(getChildTag(), "initListInfo retId: " + retId + " list: " + list.size() + " viewValide: " + viewValide + " totalNum: " + totalNum);
					if (viewValide)
						taskListView.onRefreshComplete();

					// retId 1 shows the list; retId 2 also shows it but ends on the retry view
					// with retMsg; any other value keeps the old list and total and only shows
					// retry. When viewValide is false only the adapter is built, and
					// onActivityCreated attaches it later if it is non-empty.
					if (retId == 1) {
						taskTotalNum = totalNum;
						if (!viewValide) {
							taskAdapter = new SuperviseBeforeAdapter(getActivity(),	list);
						} else {
							mLrView.displayNone();
							initListView(list);
							Utils.logh(getChildTag(), "list size:" + list.size() + ",pageSize:" + pageSize);
							taskSumTv.setText(String.format(getString(R.string.str_task_sum), taskTotalNum));
						}
					} else if (retId == 2) {
						taskTotalNum = totalNum;

						if (!viewValide) {
							taskAdapter = new SuperviseBeforeAdapter(getActivity(), list);
						} else {
							mLrView.displayNone();
							initListView(list);
							Utils.logh(getChildTag(), "list size:"+ list.size()	+ ",pageSize:" + pageSize);

							taskSumTv.setText(String.format(getString(R.string.str_task_sum),taskTotalNum));
						}
						mLrView.displayRetry(retMsg);
					} else {
						taskSumTv.setText(String.format(getString(R.string.str_task_sum),taskTotalNum));
						mLrView.displayRetry(retMsg);
					}

					// Clearing it makes isLoaderRunning false, so the sort popup accepts changes
					// again.
					taskLoader = null;
				}
			});
			loaderRef[0] = taskLoader;
			taskLoader.requestData();
		}
	}

	private void initListView(ArrayList<TaskListData> list) {
		// Each full load builds a new adapter, so rows removed locally through deleteListinfo are
		// replaced by the server's list.
		taskAdapter = new SuperviseBeforeAdapter(getActivity(), list);
		taskListView.setAdapter(taskAdapter);
	}

	/**
	 * Needs an existing adapter, which exists only after a load has built one and before onDetach
	 * clears it.
	 */
	public void deleteListinfo(int id){
		taskAdapter.deleteTask(id);
	}


	@Override
	public void refreshListInfo() {
		if (!Utils.isConnected()) {
			toastShort(R.string.str_toast_network_disconnect);
			// Offline, the pull spinner is still stopped so the list does not stay in its
			// refreshing state.
			if (viewValide)
				taskListView.onRefreshComplete();
		} else {
			final GetTaskListThisYearAsyncLoader[] loaderRef = new GetTaskListThisYearAsyncLoader[1];
			taskLoader = new GetTaskListThisYearAsyncLoader(getActivity(), getSearchType(),	sortType, new GetTaskListThisYearAsyncLoader.GetTaskListThisYearCallback() {
				@Override
				public void callBack(int retId, String retMsg,int totalNum, ArrayList<TaskListData> list) {
					// Results of a load that has since been replaced are ignored.
					if (taskLoader != loaderRef[0])
						return;
					Utils.logh(getChildTag(), "refreshListInfo retId: " + retId + " list: " + list.size() + " viewValide: " + viewValide + " totalNum: " + totalNum);
					if (viewValide)
						taskListView.onRefreshComplete();

					// Unlike initListInfo, results go to the existing adapter's refreshTaskData
					// and are skipped when there is no adapter; for other failures only a toast of
					// retMsg appears while the view is valid.
					if (retId == 1) {
						taskTotalNum = totalNum;
						if (taskAdapter != null)
							taskAdapter.refreshTaskData(list, viewValide);
						taskSumTv.setText(String.format(getString(R.string.str_task_sum), taskTotalNum));
					} else if (retId == 2) {
						taskTotalNum = totalNum;
						if (taskAdapter != null)
							taskAdapter.refreshTaskData(list, viewValide);
						
						 mLrView.displayNone();
						 
						taskSumTv.setText(String.format(getString(R.string.str_task_sum), taskTotalNum));

						mLrView.displayRetry(retMsg);
					} else if (viewValide) {
						toastShort(retMsg);
					}
					taskLoader = null;

				}
			});
			loaderRef[0] = taskLoader;
			taskLoader.requestData();
		}
	}

	@Override
	public void appendListInfo() {
	}

	@Override
	public boolean isLoaderRunning() {
		// Used to block sort changes and to choose the loading view when the view is created.
		return taskLoader != null && taskLoader.isRunning();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With taskLoader null, a late callback fails its identity check and returns, and dropping
		// the adapter makes the next onActivityCreated reload.
		if (taskLoader != null) {
			taskLoader.stopTask(true);
			taskLoader = null;
		}

		taskAdapter = null;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.supervise_task_sort_btn:
			displaySortPopWin();
			break;
		case R.id.supervise_task_records:
			TaskFormerYearsActivity.startTaskFormerYearsActivity(getActivity());
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a fresh popup on each tap, anchored under the sort icon; it is focusable, so it takes
	 * touches until dismissed.
	 */
	private void displaySortPopWin() {
		LinearLayout pw = (LinearLayout) View.inflate(getActivity(), R.layout.popwin_task_sort, null);
		final ListView sortList = (ListView) pw.findViewById(R.id.task_sort_list);

		sortList.setAdapter(new TaskSortAdapter());
		sortList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// While a load runs, the change is refused with a wait toast and the popup stays
				// open.
				if (isLoaderRunning()) {
					toastShort(R.string.str_loading_wait);
				} else {
					// Picking the third row, for example, stores TASK_SORT_TIME (2) under this
					// list's key, closes the popup and reloads in that order.
					sortType = ((SortData) sortList.getAdapter().getItem(position)).sortType;
					Utils.logh(getChildTag(), "onItemClick sortType: " + sortType);
					if (getSearchType() == 0)
						SharedPref.setInt("prefs_key_supervise_sort_setup_un", sortType, getActivity());
					else
						SharedPref.setInt("prefs_key_supervise_sort_setup", sortType, getActivity());
					
					closeZoomPopWin();
					initListInfo();
				}
			}
		});
		
		sortPopWin = new PopupWindow(pw, ViewGroup.LayoutParams.WRAP_CONTENT,	ViewGroup.LayoutParams.WRAP_CONTENT, true);
		sortPopWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		sortPopWin.showAsDropDown(sortIv);
	}

	/**
	 * Returns true only if a showing popup was dismissed; the reference is cleared, so a second
	 * call returns false.
	 */
	private boolean closeZoomPopWin() {
		boolean isClosePop = false;

		if (sortPopWin != null && sortPopWin.isShowing()) {
			sortPopWin.dismiss();
			sortPopWin = null;
			isClosePop = true;
		}
		return isClosePop;
	}

	private class SortData {
		public String sortName;
		public int sortType;
	}

	private class TaskSortAdapter extends BaseAdapter {
		private ArrayList<SortData> sortList;

		public TaskSortAdapter() {
			// Parallel arrays: index i pairs a sort value with its label, so both must keep the
			// same length and order.
			int[] sortTypes = { TASK_SORT_CLASS, TASK_SORT_STATUS,TASK_SORT_TIME };
			int[] sortNameIds = { R.string.str_task_type_rank,	R.string.str_task_state_rank, R.string.str_task_time_rank};

			sortList = new ArrayList<SortData>();
			int len = sortTypes.length;
			for (int i = 0; i < len; i++) {
				SortData data = new SortData();
				data.sortType = sortTypes[i];
				data.sortName = getString(sortNameIds[i]);
				sortList.add(data);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// The row view is reused with its ViewHolder stored as the tag, so findViewById runs
			// only when a row is inflated.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.supervise_rank_list_item,	null);
				holder = new ViewHolder();

				holder.selecteIv = (ImageView) convertView.findViewById(R.id.task_rank_select_img);
				holder.nameTv = (TextView) convertView.findViewById(R.id.task_rank_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SortData data = sortList.get(position);
			// Only the row whose value equals the current sortType shows the check mark.
			if (data.sortType == sortType) {
				Utils.setVisible(holder.selecteIv);
			} else {
				Utils.setInvisible(holder.selecteIv);
			}
			holder.nameTv.setText(data.sortName);

			return convertView;
		}

		@Override
		public int getCount() {
			return sortList.size();
		}

		@Override
		public Object getItem(int position) {
			return sortList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public ImageView selecteIv;
			public TextView nameTv;
		}
	}
}
