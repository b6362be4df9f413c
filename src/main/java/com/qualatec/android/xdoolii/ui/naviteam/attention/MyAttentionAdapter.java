/*
 * Adapter for the follow grid: it sizes square tiles three to a row and draws each MyAttentionData
 * either as a person tile with a select toggle or as the add tile. Selection state lives in each
 * item's selected flag. Toggling, selectAll and clearSelection change those flags and call
 * notifyDataSetChanged, and the activity reads them back through getSelectedList and
 * refreshBottomBtns. deleteRefresh keeps an add tile at the end of the list, getAttentNum leaves
 * that tile out of the count, and filterSelectIds strips already-followed ids from a new pick. The
 * context is cast to MyAttentionActivity, so only that activity can host this adapter.
 */
package com.qualatec.android.xdoolii.ui.naviteam.attention;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonBig;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrGrideListAdapter;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverSelectActivity;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

public class MyAttentionAdapter extends ParentPtrGrideListAdapter {

    /**
     * Tile edge in pixels, (screen width − 2·item padding − 2·grid horizontal padding) / 3 with
     * integer division; for example, width 1080 with paddings 16 and 24 gives (1080−32−48)/3 =
     * 333.
     */
    private int picSize;
    /**
     * Follow limit taken from the activity; the add tile uses it to work out how many more people
     * can be picked.
     */
    private int maxNum;

    /**
     * Child views of one recycled cell, stored as the cell's tag so findViewById runs only when a
     * cell is first inflated.
     */
    private class ViewHodler {
        protected FrameLayout picRegionFl;
        protected RoundedImageView avatarRiv;
        protected ImageView selectIv;
        protected View shadowVi;
        protected TextView nameTv;
        protected ImageView addIv;
    }

    public MyAttentionAdapter(Activity context, PullToRefreshGridView listView, int maxNum) {
        super(context, listView);
        DisplayMetrics outMetrics = MainApp.getInstance().getGlobalData().getMetrics(context);
        picSize = (outMetrics.widthPixels - 2 * context.getResources().getDimensionPixelSize(R.dimen.view_item_padding) - 2 * context
                .getResources().getDimensionPixelSize(R.dimen.gridview_hor_padding)) / 3;
        Utils.logh(
                getLogTag(),
                " width: " + outMetrics.widthPixels + " picSize: " + picSize + "\r\npadding: "
                        + context.getResources().getDimensionPixelSize(R.dimen.view_item_padding) + "hor pad: "
                        + context.getResources().getDimensionPixelSize(R.dimen.gridview_hor_padding));
        this.maxNum = maxNum;
        // Replaces the inherited context with the activity; passing any other Activity throws
        // ClassCastException.
        this.context = (MyAttentionActivity) context;
    }

    /**
     * After each list reset, updates the activity's header count and bottom bar to match the new
     * items.
     */
    @Override
    public void resetPostExecute() {
        super.resetPostExecute();
        ((MyAttentionActivity) context).refreshTitle(getAttentNum());
        ((MyAttentionActivity) context).refreshBottomBtns();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler holder = null;
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.my_attention_item, null);
            holder = getViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHodler) convertView.getTag();
        }
        // A recycled cell may have been hidden as the add tile during multi-select, so visibility
        // is restored first.
        Utils.setVisible(convertView);
        // Applied on every bind so each tile stays picSize by picSize.
        holder.picRegionFl.setLayoutParams(new LinearLayout.LayoutParams(picSize, picSize));
        final MyAttentionData data = (MyAttentionData) getItem(position);
        if (data.isAdd) { // 添加
            // Wipes the text, image and listeners a recycled person tile may still carry.
            holder.nameTv.setText("");
            holder.avatarRiv.setImageDrawable(null);
            holder.selectIv.setImageDrawable(null);
            holder.selectIv.setOnClickListener(null);
            Utils.setGone(holder.shadowVi);
            convertView.setOnClickListener(null);
            // This also keeps the add tile from being tapped during a multi-select.
            if (getSelectionNum() > 0) { // 有选中则隐藏空白
                Utils.setGone(convertView);
            } else {
                Utils.setVisible(holder.addIv); // 添加按钮
                holder.addIv.setOnClickListener(new AddAttentionClickListener());
            }
        } else {
            Utils.setGone(holder.addIv); // 防止复用错误
            loadImageDataAsync(holder.avatarRiv, new ImageDataPersonBig(context, data.ID, data.IMG, picSize, picSize),
                    R.drawable.default_personnel);
            // A ticked tile shows the shadow and drops its detail click, so tapping it while
            // ticked does nothing; only the select icon toggles it back.
            if (data.selected) {
                holder.selectIv.setImageResource(R.drawable.icon_select_rect_yes);
                Utils.setVisible(holder.shadowVi);
                convertView.setOnClickListener(null);
            } else {
                holder.selectIv.setImageResource(R.drawable.icon_select_rect_no);
                Utils.setGone(holder.shadowVi);
                convertView.setOnClickListener(new ViewDetailClickListener(position));
            }
            holder.selectIv.setOnClickListener(new SelectClickListener(position));
            holder.nameTv.setText(data.NM);
        }
        return convertView;
    }

    /**
     * Joins the IDs of all non-add items as "[7],[9]"; the brackets make contains match whole ids,
     * so "[1]" is not found in "[12]". Returns null when the list holds no people.
     */
    private String getFilterIds() {
        int filterNum = 0;
        StringBuilder s = new StringBuilder();
        int size = getCount();
        for (int i = 0; i < size; i++) {
            MyAttentionData data = (MyAttentionData) getItem(i);
            if (!data.isAdd) {
                filterNum++;
                s.append("[").append(data.ID).append("]").append(",");
            }
        }
        return filterNum > 0 ? s.substring(0, s.length() - 1) : null;
    }

    /**
     * Keeps only the picked ids not already in the grid; with 7 and 9 followed, "3,7" becomes "3",
     * and all-duplicate input gives null. Input comes back unchanged when the grid holds no
     * people.
     */
    String filterSelectIds(String receiverSelectIds) {
        // 已有的剔除
        String filterIds = getFilterIds();
        if (null == filterIds || filterIds.split(",").length < 1) {
            Utils.logh(getLogTag(), "filterIds null not changed !");
            return receiverSelectIds;
        }
        Utils.logh(getLogTag(), "filterIds: " + filterIds);
        StringBuilder s = new StringBuilder();
        String[] selectIds = receiverSelectIds.split(",");
        int filterNum = 0;
        for (String id : selectIds) {
            if (!filterIds.contains("[" + id + "]")) {
                filterNum++;
                s.append(id).append(",");
            }
        }
        Utils.logh(getLogTag(), "old count: " + selectIds.length + " new count: " + filterNum);
        int realNum = filterNum;
        return realNum > 0 ? s.substring(0, s.length() - 1) : null;
    }

    /**
     * Returns the ticked items in grid order; the activity uses their NM for the dialog and their
     * ID for the request.
     */
    public ArrayList<MyAttentionData> getSelectedList() {
        ArrayList<MyAttentionData> list = new ArrayList<MyAttentionData>();
        int size = getCount();
        for (int i = 0; i < size; i++) {
            MyAttentionData data = (MyAttentionData) getItem(i);
            if (data.selected) {
                list.add(data);
            }
        }
        return list;
    }

    /**
     * Reuses the selected flag to mark items whose ID matches, then lets deleteRefresh drop them.
     * deleteRefresh drops every item whose flag is set, so any items already ticked go too.
     */
    public void cancelAttention(int customerId) {
        int filterNum = 0;
        int size = getCount();
        for (int i = 0; i < size; i++) {
            MyAttentionData data = (MyAttentionData) getItem(i);
            if (data.ID == customerId) {
                filterNum++;
                data.selected = true;
            }
        }
        if (filterNum > 0)
            deleteRefresh();
    }

    /**
     * Rebuilds the list from the unticked items; the add tile is never ticked, so it survives, and
     * it is re-added if it was missing. resetListInfo then triggers resetPostExecute.
     */
    public void deleteRefresh() {
        ArrayList<MyAttentionData> newList = new ArrayList<MyAttentionData>();
        int size = getCount();
        for (int i = 0; i < size; i++) {
            MyAttentionData data = (MyAttentionData) getItem(i);
            if (!data.selected) {
                newList.add(data);
            }
        }
        if (newList.size() < 1 || (!newList.get(newList.size() - 1).isAdd)) {
            newList.add(new MyAttentionData(null));
        }
        resetListInfo(new ArrayList<Object>(newList));
    };

    /**
     * Counts people by leaving out a trailing add tile; for example, 4 items ending in the add
     * tile give 3. It expects at least one item.
     */
    public int getAttentNum() {
        MyAttentionData data = (MyAttentionData) getItem(getCount() - 1);
        return data.isAdd ? getCount() - 1 : getCount();
    }

    @Override
    public MyAttentionData getItem(int position) {
        return (MyAttentionData) super.getItem(position);
    }

    public void clearSelection() {
        int size = getCount();
        for (int i = 0; i < size; i++) {
            if (getItem(i).selected) {
                getItem(i).selected = false;
            }
        }
        notifyDataSetChanged();
    };

    public void selectAll() {
        int size = getCount();
        for (int i = 0; i < size; i++) {
            // The add tile is skipped so it can never be ticked.
            if (getItem(i).selected || getItem(i).isAdd)
                continue;
            getItem(i).selected = true;
        }
        notifyDataSetChanged();
    };

    private int getSelectionNum() {
        int selectNum = 0;
        int size = getCount();
        for (int i = 0; i < size; i++) {
            if (getItem(i).selected)
                selectNum++;
        }
        return selectNum;
    }

    /**
     * Holds the position captured at bind time; a tap flips that item's flag and refreshes both
     * the grid and the activity's bottom bar.
     */
    private class SelectClickListener implements View.OnClickListener {
        private int position;

        public SelectClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            MyAttentionData data = (MyAttentionData) getItem(position);
            data.selected = !data.selected;
            notifyDataSetChanged();
            ((MyAttentionActivity) context).refreshBottomBtns();
        }
    }

    private class ViewDetailClickListener implements View.OnClickListener {
        private int position;

        public ViewDetailClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // 查看好友信息详情
            Utils.logh(getLogTag(), "+++++++++=  ViewDetail");
            // Taps are ignored while a refresh is running.
            if (ptrList.isRefreshing()) {
                Utils.logh(getLogTag(), "+++++++++=  list is refreshing ");
                return;
            }
            if (getSelectionNum() > 0) { // 有多选 暂不好友信息
                Utils.logh(getLogTag(), "+++++++++=  list is selected ");
                return;
            }
            Utils.logh(getLogTag(), "" + getItem(position).ID);
            CustomerDetailActivity.startCustomerDetailForMyAttention(context, getItem(position).ID);
        }
    };

    private class AddAttentionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.logh(getLogTag(), "+++++++++=  AddAttention ");
            if (ptrList.isRefreshing()) {
                Utils.logh(getLogTag(), "+++++++++=  AddAttention mListView.isRefreshing()");
                return;
            }
            // 添加人员
            ReceiverSelectActivity.startReceiverSelectForMyAttention(context, 4, maxNum - getAttentNum());
        }
    }

    /**
     * Looks up each child view once for a newly inflated cell.
     */
    private ViewHodler getViewHolder(View convertView) {
        ViewHodler holder = new ViewHodler();
        holder.picRegionFl = (FrameLayout) convertView.findViewById(R.id.my_attention_pic_region);
        holder.avatarRiv = (RoundedImageView) convertView.findViewById(R.id.my_attention_item_avatar);
        holder.selectIv = (ImageView) convertView.findViewById(R.id.my_attention_item_select_btn);
        holder.shadowVi = convertView.findViewById(R.id.my_attention_item_shadow);
        holder.nameTv = (TextView) convertView.findViewById(R.id.my_attention_item_name);
        holder.addIv = (ImageView) convertView.findViewById(R.id.my_attention_item_add);
        return holder;
    }

    private String getLogTag() {
        return MyAttentionAdapter.class.getSimpleName();
    }
}
