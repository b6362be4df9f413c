/*
 * Lists receivers where each row is either a member or a department holding a tree of children.
 * Selection is stored on member nodes, and a department's tick is derived by counting its members
 * recursively. Tapping a member row toggles it, tapping a department row asks the listener to open
 * it, and tapping the select area toggles a member or selects or clears a whole department. When
 * dispSelf is false, the operator (the logged-in user's id) cannot be selected, and a department
 * counts as fully selected when everyone but the operator is. Each change calls
 * notifyDataSetChanged so that ticks and counts are redrawn.
 */
package com.qualatec.android.xdoolii.ui.transact.reciver;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class ReceiverAdapter extends BaseAdapter {
    protected static final String TAG = "ReceiverAdapter";
    private Activity context;
    private ArrayList<ReceiverData> list;
    /**
     * Upper bound compared with DepartMember's selection count; starts at Integer.MAX_VALUE.
     */
    private int maxSelectNum;
    /**
     * When false, the operator's own entry cannot be selected and is left out when judging whether
     * a department is complete.
     */
    private boolean dispSelf;
    /**
     * Id of the logged-in user, read once at construction.
     */
    private int operId;
    private OnReceiverAdapterItemClickListener itemClickListener;

    public interface OnReceiverAdapterItemClickListener {
        public void onDepartmentClick(ReceiverData data);
        public void onSelectClick();
    }

    public ReceiverAdapter(Activity context, ArrayList<ReceiverData> list, boolean dispSelf, OnReceiverAdapterItemClickListener clickListener) {
        this.context = context;
        this.list = list;
        this.dispSelf = dispSelf;
        this.maxSelectNum = Integer.MAX_VALUE;
        operId = MainApp.getInstance().getGlobalData().getUserData().getID();
        itemClickListener = clickListener;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.select_receiver_list_item, null);
            holder = getViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ReceiverData data = list.get(position);
        boolean isSelect = false;
        if (data.isDepart()) {
            holder.genderView.setVisibility(View.GONE);
            // Example with dispSelf false: a department of five including the operator, with four
            // picked, gives {5, 4} and is ticked. A department holding only the operator gives {1,
            // 0} and stays unticked because of the status[0] > 1 test.
            int[] status = getChildrenStatus(data);
            // a department counts as selected when all members are, or all but the operator when self is hidden
            if (status[0] != 0 && (status[0] == status[1] ||
                    status[0] > 1 && status[0] == (status[1] + 1) && !dispSelf && containOperator(data) > 0)) {
                isSelect = true;
            }
        } else {
            holder.genderView.setVisibility(View.VISIBLE);
            holder.genderView.setImageResource(data.getGender());
            isSelect = data.selected;
        }
        if (isSelect) {
            holder.selectIv.setImageResource(R.drawable.icon_multi_select_yes);
        } else {
            holder.selectIv.setImageResource(R.drawable.icon_multi_select_no);
        }
        // Both listeners keep the bind-time position and read list again on click, so the list
        // must not be reordered without a refresh.
        holder.selectLayout.setOnClickListener(new OnSelectClickListener(position));

        holder.nameIv.setText(data.getName());
        if (!data.isDepart()) {
            Utils.setGone(holder.numIv, holder.enterIv);
        } else {
            Utils.setVisible(holder.numIv, holder.enterIv);
            // Departments show a picked/total count, while member rows hide the count and the
            // enter arrow.
            holder.numIv.setText(getSelectNum(data.getChildren()));
        }
        convertView.setOnClickListener(new OnItemClickListener(position));

        return convertView;
    }

    /**
     * Sums the counts of each child. For 12 picked of 30, the formatted text gets a red SpanAttr
     * built from 1 to 3, which is the number of digits in 12 plus one. With none picked, the text
     * stays plain.
     */
    private SpannableStringBuilder getSelectNum(ArrayList<ReceiverData> children) {
        int[] status = new int[2];
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                int[] s = getChildrenStatus(children.get(i));
                status[0] += s[0];
                status[1] += s[1];
            }
        }
        String num = String.format(context.getString(R.string.str_select_receiver_select_num), status[1], status[0]);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (status[1] != 0) {
            ssb.append(SpanAttr.setSpan(num, new SpanAttr(1, String.valueOf(status[1]).length() + 1, context.getResources().getColor(R.color.color_red))));
        } else {
            ssb.append(num);
        }
        return ssb;
    }

    // returns {member count, selected member count} for the given node
    private int[] getChildrenStatus(ReceiverData data) {
        int[] status = new int[2];
        if (!data.isDepart()) {
            status[0]++;
            if (data.selected) {
                status[1]++;
            }
        } else if (data.getChildren() != null) {
            int size = data.getChildren().size();
            for (int i = 0; i < size; i++) {
                int[] s = getChildrenStatus(data.getChildren().get(i));
                status[0] += s[0];
                status[1] += s[1];
            }
        }
        return status;
    }

    /**
     * Marks each member under data as selected, depth first, skipping the operator when dispSelf
     * is false. Every member and department first compares DepartMember's count with maxSelectNum
     * and stops once it is reached, so a department may end up only partly selected. Existing
     * selections are never cleared here.
     */
    private void selectChildrenSelection(ReceiverData data) {
        if (!data.isDepart()) {
            if (DepartMember.getInstance().getSelectNum() >= maxSelectNum) {
                Utils.logh(TAG, "data.children invalid return");
                return;
            }
            if (!dispSelf && data.getId() == operId) {
                Utils.logn(TAG, "!dispSelf && data.id == operId) 111");
                return;
            }
            data.selected = true;
        } else {
            if (DepartMember.getInstance().getSelectNum() >= maxSelectNum) {
                Utils.logh(TAG, "selectChildrenSelection  >= maxSelectNum return");
                return;
            }
            if (data.getChildren() != null) {
                int size = data.getChildren().size();
                for (int i = 0; i < size; i++) {
                    selectChildrenSelection(data.getChildren().get(i));
                }
            }
        }
    }

    // 1 if the operator is this member or somewhere below this department, else 0
    private int containOperator(ReceiverData data) {
        if (!data.isDepart()) {
            return data.getId() == operId ? 1 : 0;
        } else {
            if (data.getChildren() != null) {
                for (ReceiverData d : data.getChildren()) {
                    if (containOperator(d) > 0) {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    private ViewHolder getViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.selectIv = (ImageView) convertView.findViewById(R.id.select_receiver_li_select);
        holder.nameIv = (TextView) convertView.findViewById(R.id.select_receiver_li_name);
        holder.numIv = (TextView) convertView.findViewById(R.id.select_receiver_li_num);
        holder.enterIv = (ImageView) convertView.findViewById(R.id.select_receiver_li_enter);
        holder.selectLayout = convertView.findViewById(R.id.select_receiver_selected_layout);
        holder.genderView = (ImageView) convertView.findViewById(R.id.select_receiver_li_gender);
        return holder;
    }

    private class ViewHolder {
        protected ImageView selectIv;
        protected TextView nameIv;
        protected TextView numIv;
        protected ImageView enterIv;
        protected View selectLayout;
        protected ImageView genderView;
    }

    private class OnItemClickListener implements View.OnClickListener {
        private int position;

        public OnItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            ReceiverData data = list.get(position);
            if (!data.isDepart()) {
                // Deselecting is allowed even at the limit; only a new selection is refused.
                if (!data.selected && DepartMember.getInstance().getSelectNum() >= maxSelectNum) {
                    Utils.logh(TAG, "OnItemClickListener >= maxSelectNum return");
                    return;
                }
                // The operator's row cannot be toggled while self is hidden; a toast explains why.
                if (!dispSelf && data.getId() == operId) {
                    Utils.toastShort(R.string.str_select_receiver_self, context);
                    return;
                }
                data.selected = !data.selected;
                if (itemClickListener != null) {
                    itemClickListener.onSelectClick();
                }
            } else {
                // A department whose children list is null cannot be opened.
                if (itemClickListener != null && data.getChildren() != null) {
                    itemClickListener.onDepartmentClick(data);
                }
            }

            // Redraws even when nothing changed, such as after a department tap.
            notifyDataSetChanged();
        }
    }

    private class OnSelectClickListener implements View.OnClickListener {
        private int position;

        public OnSelectClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            ReceiverData data = list.get(position);

            if (!data.isDepart()) {
                if (!dispSelf && data.getId() == operId) {
                    Utils.toastShort(R.string.str_select_receiver_self, context);
                    return;
                }
                data.selected = !data.selected;
            } else {
                int[] status = getChildrenStatus(data);
                Utils.logh(TAG, "SelectClick status[0]: " + status[0] + " status[1]: " + status[1]
                        + " dispSelf: " + dispSelf + " data.id: " + data.getId() + " operId: " + operId);
                // Same completeness test as in getView but without the status[0] != 0 and
                // status[0] > 1 guards, so an empty department, or one holding only the hidden
                // operator, takes the clearing branch. Example: {5, 4} with the operator among the
                // five and dispSelf false clears, while {5, 3} selects the rest.
                if (status[0] == status[1] || status[0] == status[1] + 1 && !dispSelf && containOperator(data) > 0) {
                    DepartMember.getInstance().clearChildrenSelection(data);
                } else {
                    selectChildrenSelection(data);
                }
            }
            // The listener is told after every select-area tap, whether it toggled a member or
            // selected or cleared a department.
            if (itemClickListener != null) {
                itemClickListener.onSelectClick();
            }
            notifyDataSetChanged();
        }
    }
}
