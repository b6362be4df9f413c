/*
 * Renders task rows for a list grouped by sort key, using the base adapter's list, current-user id
 * and click listeners. A row shows a section header only where its sort differs from the previous
 * row's sort. It also flags new activity and overdue state, and colours creator and executor names
 * that belong to someone else so tapping them opens that person's detail. A creator can long-press
 * a new task to confirm deletion, which runs a network request off the main thread and broadcasts
 * the deleted id; deleteTask removes a row by id.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.task.TaskListData;
import com.qualatec.android.xdoolii.request.request.task.DeleteTaskRequest;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.List;

public class SuperviseBeforeAdapter extends SuperviseParentAdapter {

	public SuperviseBeforeAdapter(Activity context, List<TaskListData> list) {
		super(context, list);
	}

	/**
	 * Adds the section header text and the new-activity icon to the shared row views.
	 */
	private class ViewHolder extends ParentViewHolder {
		public TextView sortTv;
		public ImageView alertIv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are recycled: a fresh view is inflated and its holder stored as the tag, while a
		// reused view hands back its holder. Every branch below sets both the shown and hidden
		// state and resets listeners, so values from an earlier row never remain.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.supervise_before_list_item, null);
			viewHolder = getViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final TaskListData data = list.get(position);
		// 设置item的分类
		String preSort = "#";
		// The first row compares against "#", so it gets a header unless its own sort is "#".
		// Example: sorts A, A, B show headers at rows 0 and 2 only.
		if (position > 0) {
			TaskListData preObj = list.get(position - 1);
			preSort = preObj.sort;
		}
		if (!preSort.equals(data.sort)) {
			viewHolder.sortTv.setText(data.sortName);
			Utils.setVisible(viewHolder.sortTv);
		} else {
			Utils.setGone(viewHolder.sortTv);
		}

		// 是否有新动态
		if (data.newAction) {
			Utils.setVisible(viewHolder.alertIv);
		} else {
			Utils.setGone(viewHolder.alertIv);
		}

		// 标题
		viewHolder.titleIv.setText(data.title);

		// 设置创建者姓名，可点击进入客户详情
		viewHolder.creatorIv.setText(data.creatorName);
		// oid is the current user's id, captured when the adapter was built; the user's own name
		// stays plain and unclickable.
		if (oid != data.creatorId) {
			viewHolder.creatorIv.setTextColor(context.getResources().getColor(R.color.color_task_name_hl));
			viewHolder.creatorIv.setOnClickListener(new OnNameClickListener(data.creatorId));
		} else {
			viewHolder.creatorIv.setTextColor(context.getResources().getColor(R.color.color_task_name_nor));
			viewHolder.creatorIv.setOnClickListener(null);
		}

		// 设置执行者姓名，可点击进入客户详情
		viewHolder.executorIv.setText(data.executorName);
		if (oid != data.executorId) {
			viewHolder.executorIv.setTextColor(context.getResources().getColor(R.color.color_task_name_hl));
			viewHolder.executorIv.setOnClickListener(new OnNameClickListener(data.executorId));
		} else {
			viewHolder.executorIv.setTextColor(context.getResources().getColor(R.color.color_task_name_nor));
			viewHolder.executorIv.setOnClickListener(null);
		}

		// 设置时间
		viewHolder.timeTv.setText(data.displayTime);

		// 设置状态
		viewHolder.statusTv.setText(data.statusName);
		viewHolder.statusTv.setBackgroundColor(getTaskStatusBkgColor(context, data.status));

		// 是否超时
		if (data.isOverdue) {
			Utils.setVisible(viewHolder.overdueIv);
		} else {
			Utils.setGone(viewHolder.overdueIv);
		}

		// 点击相应
		convertView.setOnClickListener(new OnItemChildClickListener(position));
		// Deletion is offered only to the task's creator, whose id is read from the global user
		// data at bind time, and only while status is 0, the state the base adapter colours as
		// new.
		if (MainApp.getInstance().getGlobalData().getUserData().getID() == data.creatorId && data.status == 0) {
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					new AlertDialog.Builder(context)
							.setTitle(data.title)
							.setMessage(String.format(context.getString(R.string.str_confirm_delete_content), data.title))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The request is built on the UI thread, but connectUrl runs
									// in doInBackground, and onPostExecute returns to the UI
									// thread to show the message.
									final DeleteTaskRequest request = new DeleteTaskRequest(context, data.id);
									AsyncTask<Object, Object, Integer> task = new AsyncTask<Object, Object, Integer>() {

										@Override
										protected Integer doInBackground(Object... params) {
											return request.connectUrl();
										}

										@Override
										protected void onPostExecute(Integer result) {
											super.onPostExecute(result);
											// A result of 1 means success: the server message is
											// shown and a broadcast carries deleteId so listeners
											// can drop the row. Any other result only shows the
											// message.
											if (1 == result.intValue()) {
												Toast.makeText(context, request.getRetMsg(), Toast.LENGTH_SHORT).show();
												Intent intent = new Intent("tuanduibao.action.receiver.DELETE_TASK");
												intent.putExtra("deleteId", data.id);
												context.sendBroadcast(intent);
											} else {
												Toast.makeText(context, request.getRetMsg(), Toast.LENGTH_SHORT).show();
											}
										}
									};
									// The three nulls become the params array, which
									// doInBackground does not read.
									task.execute(null, null, null);
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
					// Returning true consumes the long press, so the ordinary row click does not
					// also fire.
					return true;
				}
			});
		} else {
			// Cleared on recycled views, so a row that fails the check never keeps a delete
			// handler from an earlier row.
			convertView.setOnLongClickListener(null);
		}
		return convertView;
	}

	/**
	 * Looks up each child view once per inflated row; every holder field used in getView is set
	 * here.
	 */
	private ViewHolder getViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();

		// 获取分类的引用
		holder.sortTv = (TextView) convertView.findViewById(R.id.supervise_task_item_sort);

		// 超时图片
		holder.overdueIv = (ImageView) convertView.findViewById(R.id.supervise_task_item_overdue);

		// 新动态图片
		holder.alertIv = (ImageView) convertView.findViewById(R.id.supervise_task_item_alert);

		// 任务标题
		holder.titleIv = (TextView) convertView.findViewById(R.id.supervise_task_item_title);

		// 任务创建者
		holder.creatorIv = (TextView) convertView.findViewById(R.id.supervise_task_item_creator);

		// 任务执行者
		holder.executorIv = (TextView) convertView.findViewById(R.id.supervise_task_item_executor);

		// 任务时间
		holder.timeTv = (TextView) convertView.findViewById(R.id.supervise_task_item_time);

		// 任务状态
		holder.statusTv = (TextView) convertView.findViewById(R.id.supervise_task_item_status);

		return holder;
	}

	/**
	 * Returns the backing list itself, so changes made through it alter what the adapter shows.
	 */
	public List<TaskListData> getList() {
		return list;
	}

	/**
	 * Removes the first row whose id matches and refreshes. Breaking right after the remove keeps
	 * the for-each iterator from advancing over the changed list. An id that is not present leaves
	 * the list unchanged and triggers no refresh.
	 */
	public void deleteTask(int id) {
		for (TaskListData data : list) {
			if (data.id == id) {
				list.remove(data);
				notifyDataSetChanged();
				break;
			}
		}
	}
}
