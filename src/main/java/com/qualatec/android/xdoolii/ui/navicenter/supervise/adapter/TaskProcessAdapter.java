/*
 * Lists task process records, each showing content, date and title, plus a photo icon that opens
 * the record's image page when an image is set. In detail mode the content is clipped to one line
 * ending in an ellipsis. The list can be replaced or appended to, and can report the last record's
 * id.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.task.TaskRecords;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.operation.ReportImagePageActivity;

import java.util.ArrayList;

public class TaskProcessAdapter extends BaseAdapter{
	/**
	 * Fixed for the adapter's lifetime, so every row is bound the same way and the line limit
	 * never needs resetting.
	 */
	private boolean taskDetail;
	private Activity context;
	private ArrayList<TaskRecords> list;

	public TaskProcessAdapter(Activity context,ArrayList<TaskRecords> list,boolean taskDetail) {
		this.taskDetail=taskDetail;
		this.context=context;
		this.list=list;
	}
	
	private class ViewHodler{
		protected ImageView img;
		protected TextView name;
		protected TextView time;
		protected TextView type;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler holder=null;
		// A new row is inflated only when no recycled view is offered; otherwise its holder comes
		// back from the tag.
		if(null==convertView){
			convertView=View.inflate(context, R.layout.task_process_list_item, null);
			holder=getViewHolder(convertView);
			convertView.setTag(holder);
		}else {
			holder=(ViewHodler)convertView.getTag();
		}
		
		final TaskRecords data=list.get(position);
		
		// Only a null image hides the icon; any non-null string, even an empty one, shows it. The
		// else branch clears the drawable and listener, so a recycled row does not keep an earlier
		// record's photo action.
		if(data.getImage()!=null){
			// Copied into a final local so the anonymous listener can capture it.
			final String strImg=data.getImage();
			holder.img.setImageResource(R.drawable.task_view_photo);
			holder.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportImagePageActivity.startReportImagePageActivity(context, strImg);
				}
			});
		}else{
			holder.img.setImageDrawable(null);
			holder.img.setOnClickListener(null);
		}
		
		if(taskDetail){
			holder.name.setMaxLines(1);
			holder.name.setEllipsize(TextUtils.TruncateAt.END);
		}
		holder.name.setText(data.getRecordContent());
		holder.time.setText(data.getRecordDate());
		holder.type.setText(data.getRecordTitle());
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		return list!=null?list.size():0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	private ViewHodler getViewHolder(View convertView){
		ViewHodler holder=new ViewHodler();
		
		holder.img=(ImageView) convertView.findViewById(R.id.task_process_img);
		holder.name=(TextView) convertView.findViewById(R.id.task_process_name);
		holder.time=(TextView) convertView.findViewById(R.id.task_process_time);
		holder.type=(TextView) convertView.findViewById(R.id.task_process_type);
		return holder;
	}
	
	/**
	 * Clears the current list, then adopts the given one without notifying, so the caller must
	 * trigger the redraw.
	 */
	public void refreshListInfo(ArrayList<TaskRecords> list) {
		this.list.clear();
		this.list = list;
	}
	
	public void appendListData(ArrayList<TaskRecords> taskList) {
		for (TaskRecords data : taskList) {
			this.list.add(data);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the id of the last record, or -1 when the list is null or empty.
	 */
	public int getBeginId() {
		if (list == null || list.isEmpty()) {
			return -1;
		}
		return list.get(list.size() - 1).getId();
	}

}
