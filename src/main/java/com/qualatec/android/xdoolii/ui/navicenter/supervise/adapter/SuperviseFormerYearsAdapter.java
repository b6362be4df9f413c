/*
 * Renders task rows for the former-years list with the same title, names, time, status colour and
 * overdue flag as the before list, but without section headers, new-activity icons or long-press
 * deletion. Rows are recycled through a holder kept in the view tag, and tapping a row opens its
 * task detail through the base adapter's listener.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.task.TaskListData;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.List;

public class SuperviseFormerYearsAdapter extends SuperviseParentAdapter {

	public SuperviseFormerYearsAdapter(Activity context, List<TaskListData> list) {
		super(context, list);
	}

	private class ViewHolder extends ParentViewHolder {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates a new row only when no recycled view is offered; otherwise its holder comes
		// back from the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.supervise_foremer_years_item, null);
			viewHolder = getViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final TaskListData data = list.get(position);

		// 标题
		viewHolder.titleIv.setText(data.title);

		// 设置创建者姓名，可点击进入客户详情
		viewHolder.creatorIv.setText(data.creatorName);
		// Names of anyone other than the current user are highlighted and open that person's
		// detail. The user's own name gets the plain colour and a null listener, so a recycled row
		// loses any earlier handler.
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
		// An unknown status code gives -1, which Android reads as opaque white.
		viewHolder.statusTv.setBackgroundColor(getTaskStatusBkgColor(context, data.status));

		// 是否超时
		if (data.isOverdue) {
			Utils.setVisible(viewHolder.overdueIv);
		} else {
			Utils.setGone(viewHolder.overdueIv);
		}

		// 点击相应
		convertView.setOnClickListener(new OnItemChildClickListener(position));

		return convertView;
	}

	/**
	 * This layout uses only the base holder's views, so no extra fields are filled.
	 */
	private ViewHolder getViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();

		// 超时图片
		holder.overdueIv = (ImageView) convertView.findViewById(R.id.supervise_task_item_overdue);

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
}
