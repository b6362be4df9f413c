/*
 * Base for the task list adapters: it holds the activity, the backing task list and the current
 * user's id. It supplies counting, item lookup, list replacement and appending, status colours,
 * and the click listeners that subclasses attach to rows. Subclasses only build the row views in
 * getView.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.task.TaskListData;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.detail.TaskDetailActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class SuperviseParentAdapter extends BaseAdapter {
	protected Activity context;
	protected List<TaskListData> list;
	/**
	 * The current user's id is read once at construction, so later changes to the global user data
	 * are not seen here.
	 */
	protected int oid;

	public SuperviseParentAdapter(Activity context, List<TaskListData> list) {
		this.context = context;
		this.list = list;
		this.oid = MainApp.getInstance().getGlobalData().getUserData().getID();
	}

	/**
	 * Empties the old list before adopting the new one, and requests a redraw only when uiVisible
	 * is true; otherwise no redraw is requested here.
	 */
	public void refreshTaskData(ArrayList<TaskListData> taskList, boolean uiVisible) {
		this.list.clear();
		this.list = taskList;
		if (uiVisible) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Does the same swap as refreshTaskData but never notifies, so the caller must trigger the
	 * redraw.
	 */
	public void refreshListInfo(ArrayList<TaskListData> list) {
		this.list.clear();
		this.list = list;
	}

	public void appendListData(ArrayList<TaskListData> taskList) {
		for (TaskListData data : taskList) {
			this.list.add(data);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the id of the last task, or -1 when the list is null or empty.
	 */
	public int getBeginId() {
		if (list == null || list.isEmpty()) {
			return -1;
		}
		return list.get(list.size() - 1).id;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change when rows are added or removed.
		return position;
	}

	class ParentViewHolder {
		public ImageView overdueIv;
		public TextView titleIv;
		public TextView creatorIv;
		public TextView executorIv;
		public TextView timeTv;
		public TextView statusTv;
	}

	class OnItemChildClickListener implements View.OnClickListener {
		private int position;

		public OnItemChildClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			// Reads the list by stored position at click time, so the click opens whatever task
			// sits at that position then.
			TaskDetailActivity.startTaskDetailActivity(context, list.get(position).id, list.get(position).isEncrypt);
		}
	}

	class OnNameClickListener implements View.OnClickListener {
		private int id;

		public OnNameClickListener(int id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			CustomerDetailActivity.startCustomerDetail(context, id);
		}
	}

	int getTaskStatusBkgColor(Context context, int status) {
		// Stays -1 for any status outside 0 to 4.
		int color = -1;
		switch (status) {
		case 0:
			color = context.getResources().getColor(R.color.color_task_status_new);
			break;
		case 1:
			color = context.getResources().getColor(R.color.color_task_status_run);
			break;
		case 2:
			color = context.getResources().getColor(R.color.color_task_status_pending);
			break;
		case 3:
			color = context.getResources().getColor(R.color.color_task_status_stop);
			break;
		case 4:
			color = context.getResources().getColor(R.color.color_task_status_complete);
			break;
		default:
			break;
		}
		return color;
	}
}
