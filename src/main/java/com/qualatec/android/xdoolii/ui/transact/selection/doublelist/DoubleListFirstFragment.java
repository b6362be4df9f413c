/*
 * Keeps the titles and the marked index in fields the adapter reads, so setListTitle can run
 * before onCreateView and the list shows them once the adapter is attached. A click updates
 * mSelected, redraws every row so only that one gets the selected background, then tells the
 * activity. The listener cast in onAttach must succeed before any click can arrive.
 */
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
 * The title column of a two-level list. A click marks the row and tells the host activity, which
 * implements onFirstListItemSelectedListener. Title 0 starts selected.
 */
public class DoubleListFirstFragment extends Fragment {

	public interface onFirstListItemSelectedListener {
		void onFirstListItemSelected(int position);
	}

	private onFirstListItemSelectedListener mListener;
	private final ArrayList<String> mTitles = new ArrayList<String>();
	private int mSelected = 0;
	private final TitleAdapter mAdapter = new TitleAdapter();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, at attach, instead of at
			// the first click.
			mListener = (onFirstListItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement onFirstListItemSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = (ListView) inflater.inflate(R.layout.list_double_list_first_frg, container, false);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is marked and redrawn before the host is told; position also serves as
				// the row's item id, as getItemId returns it.
				mSelected = position;
				mAdapter.notifyDataSetChanged();
				mListener.onFirstListItemSelected(position);
			}
		});
		return listView;
	}

	/**
	 * May come before the view exists; the list shows it once it does.
	 */
	public void setListTitle(ArrayList<String> titles) {
		mTitles.clear();
		mTitles.addAll(titles);
		// A new title list always moves the mark back to row 0; on an empty list index 0 matches
		// no row, so nothing is marked.
		mSelected = 0;
		mAdapter.notifyDataSetChanged();
	}

	private class TitleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mTitles.size();
		}

		@Override
		public Object getItem(int position) {
			return mTitles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_double_list_first_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.list_dobule_list_first_item_title)).setText(mTitles.get(position));
			// Both branches set a background because rows are recycled: a reused view that was the
			// marked row would otherwise keep its colour.
			if (position == mSelected) {
				convertView.setBackgroundResource(R.color.color_list_double_list_select_bkg);
			} else {
				convertView.setBackgroundResource(android.R.color.transparent);
			}
			return convertView;
		}
	}
}
