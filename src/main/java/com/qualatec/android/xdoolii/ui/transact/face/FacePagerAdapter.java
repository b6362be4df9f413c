/*
 * Splits parallel lists of face drawable ids and their texts into pages of 27 for a ViewPager.
 * Each page is a GridView whose adapter shows that page's faces plus a delete cell at the end.
 * Tapping a face reports its text, and tapping the delete cell reports a delete, both through the
 * listener given to the constructor. Pages are built on demand in instantiateItem and tracked in
 * views until the pager destroys them.
 */
package com.qualatec.android.xdoolii.ui.transact.face;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class FacePagerAdapter extends PagerAdapter {
    private final static String LOG_TAG = "FacePagerAdapter";
    /**
     * Faces per page; the grid adds the delete cell, so a full page shows 28 cells.
     */
    private final static int FACE_PAGE_SIZE = 27;

    private final Context context;
    private final ArrayList<Integer> faceList;
    /**
     * Parallel to faceList, so the text at index i belongs to face i. It must be at least as long
     * as faceList, because each page slices both lists with the same indices and subList throws
     * otherwise.
     */
    private final ArrayList<String> textList;
    /**
     * Pages currently attached to the pager, added in instantiateItem and removed in destroyItem.
     */
    private final ArrayList<View> views;
    private final int totalSize;
    private final OnFaceItemClickListener mClickListener;

    public interface OnFaceItemClickListener {
        public void onDeleteItemClick();
        public void onFaceItemClick(String title);
    }

    public FacePagerAdapter(Context context, ArrayList<Integer> faceList, ArrayList<String> textList, OnFaceItemClickListener listener) {
        if (faceList == null || textList == null) {
            throw new IllegalArgumentException("null parameter is rejected here.");
        }
        this.context = context;
        this.faceList = faceList;
        this.textList = textList;
        // May be null; the grid's click handlers check it before each call.
        mClickListener = listener;

        views = new ArrayList<View>();

        // Read once, so getCount and the page slices keep using this size even if faceList grows
        // later.
        totalSize = faceList.size();
        Utils.logh(LOG_TAG, "totalSize="+totalSize+", totalPage="+getCount());
    }

    @Override
    public void destroyItem(ViewGroup container, final int position, Object object) {
        Utils.logh(LOG_TAG, "destory face page: "+position);
        container.removeView((View) object);
        views.remove(object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        Utils.logh(LOG_TAG, "instantiate face page: "+position);

        View view = View.inflate(context, R.layout.frg_face, null);
        GridView gv = (GridView)view.findViewById(R.id.frg_face_gridview);

        int fromIndex = position*FACE_PAGE_SIZE;
        int toIndex = fromIndex + FACE_PAGE_SIZE > totalSize ? totalSize : fromIndex + FACE_PAGE_SIZE;

        ArrayList<Integer> subface = new ArrayList<Integer>();
        // Copied because FaceGvAdapter appends the delete icon to the list it receives; appending
        // to the subList view directly would insert into faceList itself.
        subface.addAll(faceList.subList(fromIndex, toIndex));

        ArrayList<String> subtxt = new ArrayList<String>();
        subtxt.addAll(textList.subList(fromIndex, toIndex));

        gv.setAdapter(new FaceGvAdapter(subface, subtxt));

        // The inflated page itself is returned as the pager's key object, which is why
        // isViewFromObject compares by identity.
        container.addView(view);
        views.add(view);
        return view;
    }

    @Override
    public int getCount() {
        // Ceiling of totalSize / 27: 54 faces give 2 pages, 55 give 3, and an empty list gives 0.
        // With 60 faces, page 2 slices 54 to 60, since toIndex is capped at totalSize.
        return (totalSize / FACE_PAGE_SIZE) + (totalSize % FACE_PAGE_SIZE == 0 ? 0 : 1);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Backs one page's grid; its face list holds one more entry than its text list because of the
     * delete cell.
     */
    private class FaceGvAdapter extends BaseAdapter {
        private final ArrayList<Integer> subFaceList;
        private final ArrayList<String> subTextList;

        public FaceGvAdapter(ArrayList<Integer> faceList, ArrayList<String> textList) {
            subFaceList = faceList;
            subTextList = textList;

            // last cell of each page is the delete button
            subFaceList.add(R.drawable.icon_face_del);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.face_list_item, null);
                holder = getViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Listeners are set again on every bind, because a recycled cell may have been the
            // delete cell or another face before.
            holder.imageView.setBackgroundResource(subFaceList.get(position));
            if (position == subFaceList.size() - 1) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onDeleteItemClick();
                        }
                    }
                });
            } else {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            // Here position is always below subTextList.size(), since only the
                            // final cell has no text.
                            mClickListener.onFaceItemClick(subTextList.get(position));
                        }
                    }
                });
            }

            return convertView;
        }

        private ViewHolder getViewHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.face_img);
            return holder;
        }

        private class ViewHolder {
            protected ImageView imageView;
        }

        @Override
        public int getCount() {
            return subFaceList.size();
        }

        @Override
        public Object getItem(int position) {
            return subFaceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
