/*
 * Lets the user find a receiver by name and pick them, returning to the caller with RESULT_OK. A
 * text watcher passes every edit to ReceiverSearchAdapter, which filters the flat receiver list
 * from the DepartMember singleton by substring and switches between the shadow, a no-result
 * message and the result list. Tapping a result records it in the singleton through
 * resetSearchSelection and finishes. Tapping the shadow or cancel finishes without setting a
 * result, so the caller gets the default cancelled result. The dispSelf extra, read once in
 * onCreate, decides whether the signed-in user may be picked.
 */
package com.qualatec.android.xdoolii.ui.transact.reciver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class ReceiverSearchActivity extends ParentActivity implements View.OnClickListener {
    public static final String TAG = "ReceiverSearchActivity";
    private EditText searchText;
    private View shadowView;
    private LinearLayout noResultLl;
    private ListView searchListView;
    private ReceiverSearchAdapter receiverResultAdapter;

    private boolean dispSelf;

    /**
     * Started through a fragment, so the result is delivered to that fragment's onActivityResult;
     * the "disp_self" key must match the one read in onCreate.
     */
    public static void startReceiverSearch(Fragment context, boolean dispSelf) {
        Intent intent = new Intent(context.getActivity(), ReceiverSearchActivity.class);
        intent.putExtra("disp_self", dispSelf);
        context.startActivityForResult(intent, Const.REQUST_CODE_SEARCH_PERSION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_search);

        Intent intent = getIntent();
        // Defaults to false when the extra is missing, which blocks picking the signed-in user.
        dispSelf = intent.getBooleanExtra("disp_self", false);

        shadowView = findViewById(R.id.search_shadow);
        shadowView.setOnClickListener(this);
        noResultLl = (LinearLayout) findViewById(R.id.search_no_result_msg);

        findViewById(R.id.search_receiver_cancel_btn).setOnClickListener(this);
        searchText = (EditText) findViewById(R.id.search_receiver_input);
        searchListView = (ListView) findViewById(R.id.search_receiver_list);

        searchText.addTextChangedListener(new MyTextWatcher());

        receiverResultAdapter = new ReceiverSearchAdapter();
        searchListView.setAdapter(receiverResultAdapter);

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Utils.logh(TAG, "onItemClick " + position);
                // The position indexes the current filtered results, which were rebuilt on the
                // last text change.
                ReceiverData rd = (ReceiverData) receiverResultAdapter.getItem(position);
                // With dispSelf false, tapping the entry whose id matches the signed-in user only
                // shows a toast and keeps the screen open.
                if (!dispSelf && rd.getId() == MainApp.getInstance().getGlobalData().getUserData().getID()) {
                    toastShort(R.string.str_select_receiver_self);
                } else {
                    // The clicked id goes to the singleton, and RESULT_OK tells the caller to
                    // redraw its list.
                    DepartMember.getInstance().resetSearchSelection(receiverResultAdapter.getClickMemberId(position));
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    @Override
    public ParentActivity.AnimType getAnimType() {
        return ParentActivity.AnimType.ANIM_TYPE_SYSTEM;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_shadow:
            case R.id.search_receiver_cancel_btn:
                finish();
                break;
            default:
                break;
        }
    }

    private class ReceiverSearchAdapter extends BaseAdapter {
        /**
         * The full list, taken from the singleton when the adapter is built; filtering reads it
         * but does not change it.
         */
        private ArrayList<ReceiverData> list;
        /**
         * The filtered rows on screen; the positions in getView, getItem and getClickMemberId all
         * refer to this list.
         */
        private ArrayList<ReceiverData> resultList;

        public ReceiverSearchAdapter() {
            this.list = DepartMember.getInstance().getReceiverList();
            this.resultList = new ArrayList<ReceiverData>();
        }

        public int getClickMemberId(int position) {
            return resultList.get(position).getId();
        }

        /**
         * Empties the results first. A null or empty key then restores the shadow state and
         * returns. Otherwise each name that contains the key as a case-sensitive substring is
         * kept, in list order, so "an" matches any name with "an" anywhere in it. Each branch
         * passes the view for its case first and the other two after it, and the list is then told
         * to redraw.
         */
        public void filterSearchData(String searchKey) {

            Utils.logh(TAG, "searchKey:" + searchKey);
            resultList.clear();
            if (null == searchKey || searchKey.length() == 0) {
                Utils.setVisibleGone(shadowView, noResultLl, searchListView);
                return;
            }

            for (ReceiverData data : list) {
                if (data.getName().contains(searchKey)) {
                    resultList.add(data);
                }
            }
            Utils.logh(TAG, "resultList.size(): " + resultList.size());

            if (resultList.isEmpty()) {
                Utils.setVisibleGone(noResultLl, searchListView, shadowView);
            } else {
                Utils.setVisibleGone(searchListView, noResultLl, shadowView);
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its holder stored as the tag only when
            // no old view is given.
            if (convertView == null) {
                convertView = View.inflate(ReceiverSearchActivity.this, R.layout.search_receiver_list_item, null);
                holder = getViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ReceiverData data = resultList.get(position);
            holder.nameIv.setText(data.getName());
            // The second line shows the parent department's name, and stays blank for a receiver
            // without a parent.
            holder.departIv.setText(data.getParent() != null ? data.getParent().getName() : "");

            // The icon follows the receiver's own selected flag, so people already chosen show the
            // yes icon.
            if (data.selected) {
                holder.selectIv.setImageResource(R.drawable.icon_multi_select_yes);
            } else {
                holder.selectIv.setImageResource(R.drawable.icon_multi_select_no);
            }

            return convertView;
        }

        private ViewHolder getViewHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.selectIv = (ImageView) convertView.findViewById(R.id.search_receiver_li_select);
            holder.nameIv = (TextView) convertView.findViewById(R.id.search_receiver_li_name);
            holder.departIv = (TextView) convertView.findViewById(R.id.search_receiver_li_depart);
            return holder;
        }

        private class ViewHolder {
            protected ImageView selectIv;
            protected TextView nameIv;
            protected TextView departIv;
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public Object getItem(int position) {
            return resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change from one search to the next.
            return position;
        }
    }

    private class MyTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so each keystroke filters the full list again.
            receiverResultAdapter.filterSearchData(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }
}
