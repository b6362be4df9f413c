/*
 * Grid adapter base that owns the item list and also drives the grid's pull mode. Pulling is
 * disabled until the first data arrives, and the mode saved at construction is restored whenever
 * items arrive. An empty result leaves only pull-from-start. The list mutators call the
 * resetPostExecute hook before notifyDataSetChanged. Images are shown from cache or local storage
 * when present, and otherwise fetched with a redraw on success.
 */
package com.qualatec.android.xdoolii.ui.parent;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qualatec.android.xdoolii.data.image.ImageDataBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class ParentPtrGrideListAdapter extends BaseAdapter{

    private List<Object> list = new ArrayList<Object>();
    protected PullToRefreshGridView ptrList;
    /**
     * The mode the grid had when the adapter was built, restored once there is data.
     */
    private PullToRefreshBase.Mode defMode;
    protected Activity context;


    public ParentPtrGrideListAdapter(Activity context, PullToRefreshGridView ptrList) {
        this.ptrList = ptrList;
        this.defMode = ptrList.getMode();
        // Pulling stays off until resetListInfo or addTailInfo runs, so no refresh gesture fires
        // before the first load.
        ptrList.setMode(PullToRefreshBase.Mode.DISABLED);
        this.context = context;
    }

    public void resetPostExecute() {

    }

    public void resetListInfo(List<Object> refreshList) {
        this.list.clear();
        // Non-empty data restores the saved mode. Null or empty data keeps only pull-down, so the
        // user can still reload.
        if (refreshList != null && refreshList.size() > 0) {
            this.ptrList.setMode(this.defMode);
            this.list.addAll(refreshList);
        } else {
            this.ptrList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        resetPostExecute();
        notifyDataSetChanged();
    }

    public void clearListInfo() {
        this.resetListInfo(null);
    }

    public void addTailInfo(List<Object> addList) {
        if (addList != null && addList.size() > 0) {
            this.ptrList.setMode(this.defMode);
            this.list.addAll(addList);
        } else  if (this.getCount() > 0){
            ptrList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            ptrList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        resetPostExecute();
        notifyDataSetChanged();
    }

    public void setRefreshType(PullToRefreshBase.Mode mode) {
        this.ptrList.setMode(mode);
        notifyDataSetChanged();
    }

    /**
     * pos must be from 0 to getCount(), or the list throws IndexOutOfBoundsException.
     */
    public void insertHeadInfo(Object object, int pos) {
        list.add(pos, object);
        resetPostExecute();
        notifyDataSetChanged();
    }

    public void addHeadInfo(List<Object> addList) {
        // The saved mode is restored only when an empty list gets its first items. A null list
        // adds nothing but still triggers a redraw.
        if (this.getCount() <= 0 &&
                (addList != null && addList.size() > 0)) {
            ptrList.setMode(this.defMode);
        }
        if (addList != null) {
            this.list.addAll(0, addList);
        }
        resetPostExecute();
        notifyDataSetChanged();
    }

    public void deleteItem(int pos) {
        // A pos at or past the end removes nothing. Removing the last item goes through
        // clearListInfo, so the pull mode drops to pull-from-start.
        if (this.getCount() > pos) {
            list.remove(pos);
        }
        if (this.getCount() <=0) {
            this.clearListInfo();
        } else {
            resetPostExecute();
            notifyDataSetChanged();
        }
    }


    public void loadImageDataAsync(ImageView imageView, ImageDataBase imageData,
                                   int defImageResId) {
        // A cached or local image is set directly. Otherwise the async load redraws the whole grid
        // on success instead of setting this view.
        Drawable drawable = imageData.getImageCacheOrLocal();
        if (drawable == null) {
            imageData.getImageContainer(imageView, new ImageDataBase.ImageDataLoadCallback() {
                @Override
                public void onPreExcute() {

                }

                @Override
                public void onSuccessResponse() {
                    notifyDataSetChanged();
                }

                @Override
                public void onErrorResponse() {

                }
            }, defImageResId, 0);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }


    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }


    @Override
    public Object getItem(int position) {
        // An empty list returns null for any position. Otherwise the position must be in range.
        return list.size() == 0 ? null : list.get(position);
    }

    public Object getLastItem() {
        return list.size() == 0 ? null : list.get(getCount()-1);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they change after inserts and deletions.
        return position;
    }


}
