/*
 * Shows one department's children from the receiver tree, with the department's name as the title
 * and the same selection-count confirm button as the top-level list. The department arrives as a
 * serialized ReceiverData in the arguments, and its children feed a ReceiverAdapter. The count is
 * always re-read from the DepartMember singleton, so it covers selections across the whole tree.
 * Taps on sub-departments, back and confirm go to the host activity through
 * OnReceiverMoreItemClickListener, which the host must implement.
 */
package com.qualatec.android.xdoolii.ui.transact.reciver;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.utils.Utils;

public class ReceiverMoreFrg extends Fragment implements View.OnClickListener {
    private static final String TAG = "ReceiverMoreFrg";
    private TextView titleTv;
    private ListView listView;
    /**
     * The department whose children are listed; it also limits which selections the reset button
     * clears.
     */
    private ReceiverData receiverData;
    private ReceiverAdapter receiverAdapter;
    private Button confirmBtn;
    private OnReceiverMoreItemClickListener clickListener;

    private static final String BUNDLE_KEY_DISP_SELF = "more_disp_self";
    private static final String BUNDLE_KEY_MORE_DATA = "more_data";
    private boolean dispSelf;

    /**
     * Stores both dispSelf and the department in the arguments; data must not be null, since
     * onCreate calls getName on it straight away.
     */
    public static final ReceiverMoreFrg getNewInstance(boolean dispSelf, ReceiverData data) {
        Utils.logh(TAG, "getNewInstance dispSelf: " + dispSelf);
        ReceiverMoreFrg fragment = new ReceiverMoreFrg();
        Bundle b = new Bundle();
        b.putBoolean(BUNDLE_KEY_DISP_SELF, dispSelf);
        b.putSerializable(BUNDLE_KEY_MORE_DATA, data);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        dispSelf = b.getBoolean(BUNDLE_KEY_DISP_SELF);
        // Cast back from the serialized argument; the log line below dereferences it, so a missing
        // department fails here.
        receiverData = (ReceiverData) b.getSerializable(BUNDLE_KEY_MORE_DATA);
        Utils.logh(TAG, "onCreate dispSelf: " + dispSelf + " title: " + receiverData.getName() + " children: " + receiverData.getChildren());
    }

    public interface OnReceiverMoreItemClickListener {
        public void onMoreDepartListItemClick(ReceiverData data);

        public void onMoreTitleForceRefreshBtnClick();

        public void onMoreTitleBackBtnClick();

        public void onMoreConfirmBtnClick();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.clickListener = (OnReceiverMoreItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement OnReceiverMoreItemClickListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, which has set titleTv, listView and confirmBtn for this code to
        // use.
        titleTv.setText(receiverData.getName());
        receiverAdapter = new ReceiverAdapter(this.getActivity(), receiverData.getChildren(), dispSelf, new ReceiverAdapter.OnReceiverAdapterItemClickListener() {

            @Override
            public void onSelectClick() {
                // The count comes from the singleton rather than from this list, so selections
                // made at other levels are included.
                refreshConfirmBtn(DepartMember.getInstance().getSelectNum());
            }

            @Override
            public void onDepartmentClick(ReceiverData data) {
                clickListener.onMoreDepartListItemClick(data);
            }
        });
        listView.setAdapter(receiverAdapter);
        refreshConfirmBtn(DepartMember.getInstance().getSelectNum());
    }

    private void refreshConfirmBtn(int selCnt) {
        SpannableStringBuilder getNumBuilder = new SpannableStringBuilder();
        if (selCnt == 0) {
            getNumBuilder.append(String.format(getString(R.string.str_select_receiver_btn_confirem), selCnt));
        } else {
            String cnt = String.valueOf(selCnt);
            String confirm = String.format(getString(R.string.str_select_receiver_btn_confirem), selCnt);
            int start = confirm.indexOf(cnt);
            getNumBuilder.append(SpanAttr.setSpan(confirm, new SpanAttr(start, start + cnt.length(), this.getActivity().getResources().getColor(R.color.color_red))));
        }
        confirmBtn.setText(getNumBuilder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_select_receiver_more, container, false);

        view.findViewById(R.id.select_receiver_more_back_btn).setOnClickListener(this);

        titleTv = (TextView) view.findViewById(R.id.select_receiver_more_title);
        confirmBtn = (Button) view.findViewById(R.id.select_receiver_more_btn_confirm);
        confirmBtn.setOnClickListener(this);
        view.findViewById(R.id.select_receiver_more_btn_reset).setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.select_receiver_more_list);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_receiver_more_back_btn:
                clickListener.onMoreTitleBackBtnClick();
                break;
            case R.id.select_receiver_more_btn_reset:
                // Reset clears only the selections under this department, then re-reads the total,
                // which can stay above zero because of other departments; it does nothing before
                // the adapter exists.
                if (null != receiverAdapter) {
                    DepartMember.getInstance().clearChildrenSelection(receiverData);
                    receiverAdapter.notifyDataSetChanged();
                    refreshConfirmBtn(DepartMember.getInstance().getSelectNum());
                }
                break;
            case R.id.select_receiver_more_btn_confirm:
                clickListener.onMoreConfirmBtnClick();
                break;
            default:
                break;
        }

    }
}
