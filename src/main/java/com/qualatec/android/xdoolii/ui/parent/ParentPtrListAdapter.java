/*
 * Keeps the rows of a pull-to-refresh list and switches the list view's pull mode as rows arrive
 * or run out. The constructor remembers the list's starting mode and disables pulling. Adding rows
 * restores that mode, while an empty result leaves only pull-from-start so the user can reload
 * from the top. Each change runs the resetPostExecute hook and then notifyDataSetChanged.
 * Subclasses supply getView and may override resetPostExecute and the footer-hint hooks.
 */
package com.qualatec.android.xdoolii.ui.parent;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public abstract class ParentPtrListAdapter extends BaseAdapter {
	int pageSize;
	protected Activity context;
	private List<Object> list = new ArrayList<Object>();
	private PullToRefreshListView ptrList;
	/**
	 * Mode read from the list view at construction, restored whenever rows are present.
	 */
	private PullToRefreshBase.Mode defMode;
	
	public ParentPtrListAdapter(Activity context, PullToRefreshListView ptrList) {
		this(context, ptrList, MainApp.getInstance().getGlobalData().getPageSize());
	}
	
	public ParentPtrListAdapter(Activity context, PullToRefreshListView ptrList, int pageSize) {
		this.ptrList = ptrList;
		defMode = ptrList.getMode();
		// Pulling stays off until resetListInfo, addTailInfo, addHeadInfo or setRefreshType
		// changes the mode.
		ptrList.setMode(PullToRefreshBase.Mode.DISABLED);
		this.context = context;
		this.pageSize = pageSize;
	}
	
	/**
	 * Hook run after every change to the rows, just before notifyDataSetChanged.
	 */
	public void resetPostExecute() {}
	
	public boolean displayFooterHint() {
		return true;
	}
	
	public String displayFooterHintText() {
		return context.getString(R.string.str_footer_load_last);
	}
	
	/**
	 * Null or empty input leaves no rows and only pull-from-start. The footer is cleared because
	 * the list starts over.
	 */
	public void resetListInfo(List<Object> list) {
		this.list.clear();
		if (list != null && list.size() > 0) {
			ptrList.setMode(defMode);
			this.list.addAll(list);
		} else {
			ptrList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
		resetPostExecute();
		if (this.displayFooterHint()) {
			ptrList.displayFooterNone();
		}
		notifyDataSetChanged();
	}
	
	public void clearListInfo() {
		resetListInfo(null);
	}
	
	/**
	 * An empty page while rows exist ends pull-up and shows the footer hint (for example, an empty
	 * fourth page after 30 rows). An empty page on an empty list only sets pull-from-start.
	 */
	public void addTailInfo(List<Object> list) {
		if (list != null && list.size() > 0) {
			ptrList.setMode(defMode);
			this.list.addAll(list);
		} else {
			if (getCount() > 0) {
				ptrList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				if (this.displayFooterHint()) {
					ptrList.displayFooterHint(this.displayFooterHintText());
				}
			} else {
				ptrList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
		resetPostExecute();
		notifyDataSetChanged();
	}
	
	public void setRefreshType(PullToRefreshBase.Mode mode) {
		ptrList.setMode(mode);
		// The hint appears only when switching to pull-from-start with at least one row.
		if (this.displayFooterHint() && getCount() > 0 && mode == PullToRefreshBase.Mode.PULL_FROM_START) {
			ptrList.displayFooterHint(this.displayFooterHintText());
		}
		notifyDataSetChanged();
	}
	
	/**
	 * position must be from 0 to getCount(), or ArrayList.add throws.
	 */
	public void insertHeadInfo(Object obj, int position) {
		list.add(position, obj);
		resetPostExecute();
		notifyDataSetChanged();
	}
	
	public void addHeadInfo(List<Object> list) {
		// The default mode is restored only when the list was empty, so a mode set after reaching
		// the end is kept.
		if (this.getCount() <= 0 && list != null && list.size() > 0) {
			ptrList.setMode(defMode);
		}
		if (list != null) {
			this.list.addAll(0, list);
		}
		resetPostExecute();
		notifyDataSetChanged();
	}
	
	public void deleteItem(int position) {
		// A position at or past the end is ignored. If nothing is left, clearListInfo also resets
		// the pull mode.
		if (this.getCount() > position) {
			list.remove(position);
		}
		if (this.getCount() <= 0) {
			clearListInfo();
		} else {	
			resetPostExecute();
			notifyDataSetChanged();
		}
	}
	
	@Override
	public Object getItem(int position) {
		// Returns null on an empty list instead of throwing.
		return this.list.size() == 0 ? null : list.get(position);
	}
	
	public Object getLastItem() {
		return this.list.size() == 0 ? null : list.get(getCount() - 1);
	}
	
	/**
	 * A cached or local drawable is set at once. Otherwise the loader is called with a callback
	 * that refreshes the whole adapter on success so rows are rebuilt.
	 */
	public void loadImageDataAsync(ImageView imageView, ImageDataBase imageData, int defaultImageResId) {
		Drawable drawable = imageData.getImageCacheOrLocal();
		if (drawable == null) {
			imageData.getImageContainer(imageView, new ImageDataBase.ImageDataLoadCallback() {

				@Override
				public void onSuccessResponse() {
					ParentPtrListAdapter.this.notifyDataSetChanged();
				}

				@Override
				public void onPreExcute() {}

				@Override
				public void onErrorResponse() {}
			}, defaultImageResId, 0);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
