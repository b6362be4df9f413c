package com.qualatec.android.xdoolii.ui.transact.selection.doublelist;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;

import java.util.ArrayList;

/**
 * The content column of a two-level list: the entries of one title. A click hands the row and that
 * title to the host activity, which implements onSecondListItemSelectedListener; when the host
 * returns true the clicked entry becomes the marked one. The entry named by setSelectedName stays
 * marked under any title that holds it.
 */
public class DoubleListSecondFragment extends Fragment {

	public interface onSecondListItemSelectedListener {
		boolean onSecondListItemSelected(int position, String title);
	}

	private onSecondListItemSelectedListener mListener;
	private String mTitle;
	private final ArrayList<String> mContents = new ArrayList<String>();
	private String mSelectedName;
	private final ContentAdapter mAdapter = new ContentAdapter();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (onSecondListItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement onSecondListItemSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = (ListView) inflater.inflate(R.layout.list_double_list_second_frg, container, false);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener.onSecondListItemSelected(position, mTitle)) {
					setSelectedName(mContents.get(position));
				}
			}
		});
		return listView;
	}

	/**
	 * May come before the view exists; the list shows it once it does.
	 */
	public void setListContent(String title, ArrayList<String> contents) {
		mTitle = title;
		mContents.clear();
		if (contents != null) {
			mContents.addAll(contents);
		}
		mAdapter.notifyDataSetChanged();
	}

	/** name may be null: nothing is marked. */
	public void setSelectedName(String name) {
		mSelectedName = name;
		mAdapter.notifyDataSetChanged();
	}

	private class ContentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mContents.size();
		}

		@Override
		public Object getItem(int position) {
			return mContents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_double_list_second_item, parent, false);
			}
			String name = mContents.get(position);
			((TextView) convertView.findViewById(R.id.list_dobule_list_sec_item_name)).setText(name);
			if (name.equals(mSelectedName)) {
				convertView.setBackgroundResource(R.color.color_list_double_list_pressed_bkg);
			} else {
				convertView.setBackgroundResource(android.R.color.transparent);
			}
			return convertView;
		}
	}
}
