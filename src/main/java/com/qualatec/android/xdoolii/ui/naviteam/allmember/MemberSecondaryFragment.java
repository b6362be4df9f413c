/*
 * Shows the direct children of one department. Sub-departments list their total member count, and
 * members show gender and a phone icon. The department arrives serialized in the fragment
 * arguments and is read in onCreate; onActivityCreated then builds the adapter over its children
 * once the views from onCreateView exist. A tap on a sub-department goes back to the host through
 * MemberSecondaryActionListener, and a tap on a member opens detail for result. A returned phone
 * change makes onActivityResult reload the department from DepartMember and rebuild the adapter.
 */
package com.qualatec.android.xdoolii.ui.naviteam.allmember;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.BaseFragment;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public final class MemberSecondaryFragment extends BaseFragment {

    private static final String LOG_TAG = "MemberSecondaryFragment";

    private static final String PARAM_DEPART = "depart";

    private ListView listView;
    private TextView tvTitle;

    private ReceiverData departData;

    private MemberSecondaryActionListener actionListener;

    private MemberSecondaryListAdapter memberAdapter;

    /**
     * The department travels in the arguments bundle, so it is restored with the fragment after
     * recreation.
     */
    protected static MemberSecondaryFragment getNewInstance(ReceiverData data) {
        MemberSecondaryFragment fragment = new MemberSecondaryFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_DEPART, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that lacks the listener fails at attach time with a message naming its class,
        // before any click could reach the listener field.
        try {
            actionListener = (MemberSecondaryActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement MemberSecondaryActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        departData = (ReceiverData) getArguments().getSerializable(PARAM_DEPART);
        Utils.logh(LOG_TAG, "departData: "
                + ((departData != null) ? (departData.getId() + " " + departData.getName())
                        : ""));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a department nothing is bound, so the title and the list stay empty.
        if (departData == null) {
            Utils.logh(LOG_TAG, "depart is null, please check.");
        } else {
            tvTitle.setText(departData.getName());
            // The adapter is kept across view recreation, such as coming back from the back stack,
            // so counts are not recomputed; only onActivityResult replaces it.
            if (memberAdapter == null) {
                memberAdapter = new MemberSecondaryListAdapter(getActivity(),
                        departData.getChildren());
            }
            listView.setAdapter(memberAdapter);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflation runs only while rootView is null, so the title, the back button listener and
        // the list are looked up once and the same view is returned on later calls.
        if (rootView == null) {
            rootView = inflater
                    .inflate(R.layout.frg_member_secondary, container, false);

            tvTitle = (TextView) rootView.findViewById(R.id.member_secondary_title);

            rootView.findViewById(R.id.member_secondary_btn_back).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            actionListener.onSecondaryBackButtonClicked();
                        }
                    });
            listView = (ListView) rootView.findViewById(R.id.member_secondary_list);
        }
        return rootView;
    }

    /**
     * 二级目录下的ListView以及adapter。
     */
    private class MemberSecondaryListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<ReceiverData> list;
        /**
         * This is never set to true here, so tapping the user's own row never opens detail.
         */
        private boolean displaySelf = false;

        // 缓存Depart的Size
        private SparseIntArray departSizeMap;

        public MemberSecondaryListAdapter(Context context, ArrayList<ReceiverData> list) {
            this.list = list;
            this.context = context;
            departSizeMap = new SparseIntArray();
            // Counts are computed once per adapter, so each figure reflects the data at
            // construction.
            generateDepartSizeMap();
        }

        private final void generateDepartSizeMap() {
            for (ReceiverData data : list) {
                if (data.isDepart()) {
                    // The map is keyed by department id, and only sub-departments at this level
                    // get an entry.
                    departSizeMap.put(data.getId(), calcDepartSize(data.getChildren()));
                }
            }
        }

        /**
         * Counts members only and recurses into nested departments, which add nothing themselves.
         * Two members plus a sub-department holding three members and one empty department give 2
         * + 3 + 0 = 5.
         */
        private final int calcDepartSize(ArrayList<ReceiverData> childList) {
            int childSize = 0;
            for (ReceiverData child : childList) {
                if (!child.isDepart()) {
                    childSize++;
                } else {
                    childSize += calcDepartSize(child.getChildren());
                }
            }
            return childSize;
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

        private class ListViewHolder {
            // for both depart and member
            private TextView name, num;
            // for depart
            private ImageView arrow;
            // for member
            private ImageView phone, gender;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_member_all, null);
                holder = new ListViewHolder();

                holder.name = (TextView) convertView
                        .findViewById(R.id.item_member_all_li_name);
                holder.num = (TextView) convertView
                        .findViewById(R.id.item_member_all_li_num);
                holder.arrow = (ImageView) convertView
                        .findViewById(R.id.item_member_all_arrow);
                holder.phone = (ImageView) convertView
                        .findViewById(R.id.item_member_all_phone);
                holder.gender = (ImageView) convertView
                        .findViewById(R.id.item_member_all_gender);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            final ReceiverData data = (ReceiverData) getItem(position);
            refreshUI(holder, data);

            // The listener is rebound on each getView so a recycled row acts on its current item.
            // A department row asks the host to push a new level, and a member row starts detail
            // for result.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ReceiverData data = (ReceiverData) getItem(position);
                    if (data.isDepart()) {
                        actionListener.onSecondaryDepartmentClicked(data);
                    } else {
                        int operatorId = MainApp.getInstance().getGlobalData().getUserData()
                                .getID();

                        // 不允许点击自己
                        if (operatorId == data.getId() && !displaySelf) {
                            Utils.logh(LOG_TAG, "user click self.");
                            return;
                        }
                        // Detail is started from the host activity, so the result reaches
                        // AllMemberActivity, which forwards it to this fragment's
                        // onActivityResult.
                        CustomerDetailActivity.startCustomerDetailRefreshForResult(
                                getActivity(), data.getId());
                    }
                }
            });
            return convertView;
        }

        private void refreshUI(ListViewHolder holder, ReceiverData data) {
            holder.name.setText(data.getName());
            // Each branch sets the visibility of every icon, because rows are recycled between
            // departments and members.
            if (data.isDepart()) {
                holder.phone.setVisibility(View.GONE);
                holder.gender.setVisibility(View.GONE);
                Utils.setVisible(holder.arrow, holder.num);
                // A department missing from the map shows 0, since SparseIntArray.get returns 0
                // for an absent key.
                holder.num.setText(String.format(
                        getString(R.string.str_view_receiver_num_in_depart),
                        departSizeMap.get(data.getId())));
            } else {
                Utils.setVisibleGone(holder.phone, holder.arrow, holder.num);
                // member
                holder.gender.setVisibility(View.VISIBLE);
                holder.gender.setImageResource(data.getGender());
                if (!data.getPhone().isEmpty()) {
                    holder.phone.setImageResource(R.drawable.icon_tel);
                    holder.phone.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(
                                            getResources()
                                                    .getString(
                                                            R.string.str_customer_detail_call_phone_title))
                                    .setMessage(data.getPhone())
                                    .setPositiveButton(
                                            getResources().getString(
                                                    R.string.str_customer_detail_call_phone),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_CALL);
                                                    // ACTION_CALL dials directly once the user confirms,
                                                    // using the same number the dialog showed.
                                                    intent.setData(Uri.parse("tel:"
                                                            + data.getPhone()));
                                                    getActivity().startActivity(intent);
                                                }
                                            })
                                    .setNegativeButton(
                                            getResources().getString(
                                                    android.R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                // Cancel needs nothing beyond the dialog's own
                                                // dismissal.
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).show();
                        }
                    });
                } else {
                    // Clearing the listener stops a recycled row from dialing the number of a
                    // member it showed before.
                    holder.phone.setImageResource(R.drawable.icon_no_tel);
                    holder.phone.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * The host activity implements this, and onAttach checks for it; the fragment only signals,
     * and the host performs the fragment transactions.
     */
    protected interface MemberSecondaryActionListener {
        public void onSecondaryBackButtonClicked();

        public void onSecondaryDepartmentClicked(ReceiverData newDepart);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Utils.logh(LOG_TAG, " ::: requestCode: " + requestCode + " resultCode: "
                + resultCode + " intent: " + intent);

        switch (requestCode) {
        // 顾客详情的返回
        case Const.REQUST_CODE_DETAIL_MEMBER_REFRESH:
            // Only a successful return that carries data can trigger a refresh.
            if (Activity.RESULT_OK != resultCode || intent == null) {
                return;
            }
            // A value of -1 marks a missing id, and both the id and the new phone must be present;
            // an intent holding only "customer_id" = 12 leaves the list unchanged.
            int customerId = intent.getIntExtra("customer_id", -1);
            String newPhone = intent.getStringExtra("detail_refresh_phone");
            if (-1 != customerId && newPhone != null) {
                // 重新取出部门数据并刷新列表
                int departId = departData.getId();
                // The department is looked up again by the current id. If it is found with
                // children, it replaces departData, and a new adapter recomputes the counts and
                // phone icons.
                ReceiverData newDepart = DepartMember.getInstance().getDepartment(departId);
                if (newDepart != null && newDepart.getChildren() != null) {
                    departData = newDepart;
                    memberAdapter = new MemberSecondaryListAdapter(getActivity(),
                            departData.getChildren());
                    listView.setAdapter(memberAdapter);
                    // The refresh is handled here, so super is skipped for this case.
                    return;
                }
            }
            break;
        default:
            break;
        }
        // Any other request code, or a refresh that could not be applied, goes to the superclass
        // handler.
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
