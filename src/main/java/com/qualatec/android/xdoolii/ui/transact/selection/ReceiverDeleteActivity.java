/*
 * Lets the user tick receivers in DepartMember's current receiver selection and remove the ticked
 * ones. The adapter copies each receiver into a DeleteData row carrying a local tick flag, and row
 * taps or select-all change only those flags. On confirm, the ids of unticked rows are gathered.
 * If none was ticked, it toasts and stays; if all were ticked, it clears the selection; otherwise
 * it resets the selection to the remaining ids, then finishes with RESULT_OK.
 */
package com.qualatec.android.xdoolii.ui.transact.selection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class ReceiverDeleteActivity extends ParentActivity {

	protected static final String TAG = "ReceiverDeleteActivity";

	/**
	 * Takes no extras and uses the request code Const.REQUST_CODE_DELETE_PERSON.
	 */
	public static void startReceiverDelete(Activity activity) {
		Intent intent = new Intent(activity, ReceiverDeleteActivity.class);
		activity.startActivityForResult(intent, Const.REQUST_CODE_DELETE_PERSON);
	}

	private ReceiverAdapter receiverAdapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_delete);
		listView = (ListView) findViewById(R.id.delete_receiver_list);
		receiverAdapter = new ReceiverAdapter();
		listView.setAdapter(receiverAdapter);
		// Tapping a row flips its tick; nothing is removed until onDeleteConfirmClick.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Utils.logh(TAG, "onItemClick " + position);
				receiverAdapter.reverseSelection(position);
			}
		});
	}

	private class ReceiverAdapter extends BaseAdapter {
		/**
		 * Copies the parent, id and name from a ReceiverData and adds localSelect, which starts
		 * false, so every row begins unticked.
		 */
		private class DeleteData extends ReceiverData {
			private static final long serialVersionUID = -2945608385184197409L;
			public boolean localSelect;

			public DeleteData(ReceiverData data) {
				setParent(data.getParent());
				setId(data.getId());
				setName(data.getName());
				localSelect = false;
			}
		}
		private ArrayList<DeleteData> list;

		/**
		 * The rows are built once from the selection as it stands when the adapter is constructed.
		 */
		public ReceiverAdapter() {
			list = new ArrayList<DeleteData>();
			ArrayList<ReceiverData> rl = DepartMember.getInstance()
					.getReceiverSelection();
			for (ReceiverData data : rl) {
				list.add(new DeleteData(data));
			}
		}

		public void reverseSelection(int position) {
			list.get(position).localSelect = !list.get(position).localSelect;
			// Redraws the list so the row's tick icon matches the new flag.
			notifyDataSetChanged();
		}

		public void selectAll() {
			for (DeleteData data : list) {
				data.localSelect = true;
			}
			notifyDataSetChanged();
		}

		/**
		 * Joins the ids of unticked rows with commas and drops the trailing comma: if ids 3 and 5
		 * are unticked it returns "3,5", and if every row is ticked it returns "".
		 */
		public String getUnselectionIds() {
			StringBuilder s = new StringBuilder();
			for (DeleteData data : list) {
				if (!data.localSelect) {
					s.append(data.getId());
					s.append(",");
				}
			}
			return s.length() == 0 ? "" : s
					.substring(0, s.length() - 1).toString();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled views reuse their ViewHolder from the tag, so findViewById runs only when a
			// row view is first inflated.
			if (convertView == null) {
				convertView = View.inflate(ReceiverDeleteActivity.this, R.layout.delete_receiver_list_item,
						null);
				holder = getViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DeleteData data = list.get(position);
			holder.nameIv.setText(data.getName());
			// A receiver with no parent shows an empty department line.
			holder.departIv.setText(data.getParent() != null ? data.getParent().getName() : "");
			if (data.localSelect) {
				holder.selectIv
						.setImageResource(R.drawable.icon_multi_select_yes);
			} else {
				holder.selectIv
						.setImageResource(R.drawable.icon_multi_select_no);
			}
			return convertView;
		}

		private ViewHolder getViewHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.selectIv = (ImageView) convertView.findViewById(R.id.delete_receiver_li_select);
			holder.nameIv = (TextView) convertView.findViewById(R.id.delete_receiver_li_name);
			holder.departIv = (TextView) convertView.findViewById(R.id.delete_receiver_li_depart);
			return holder;
		}

		private class ViewHolder {
			protected ImageView selectIv;
			protected TextView nameIv;
			protected TextView departIv;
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
	}

	public void onSelectAllClick(View view) {
		receiverAdapter.selectAll();
	}

	/**
	 * Counts unticked rows against the total. With 4 receivers and 1 ticked, len is 3, so the
	 * selection is reset to those 3 ids. With nothing ticked, len equals total and only the toast
	 * appears; an empty list also takes this branch, because 0 equals 0.
	 */
	public void onDeleteConfirmClick(View view) {
		String ids = receiverAdapter.getUnselectionIds();
		int len = 0;
		if (!ids.equals("")) {
			len = ids.split(",").length;
		}
		int total = receiverAdapter.getCount();
		Utils.logh(TAG, "onDeleteConfirmClick unselect: " + len + " total: "
				+ total);
		if (len == total) {
			toastShort(R.string.str_delete_receiver_no_selection);
		} else {
			// len 0 means every row was ticked, so the whole selection is cleared rather than
			// reset to an empty id string.
			if (len == 0) {
				DepartMember.getInstance().clearReceiverSelection();
			} else {
				DepartMember.getInstance().resetReceiverSelection(ids);
			}
			setResult(RESULT_OK);
			finishWithAnim();
		}
	}

}
