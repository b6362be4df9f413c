/*
 * Shows the top level of the receiver tree as a selectable list and keeps a confirm button
 * labelled with how many receivers are selected. The tree and the selection both live in the
 * DepartMember singleton. The fragment builds a ReceiverAdapter over the cached tree, first
 * fetching it with GetDepartmentTree on a background task when the cache is empty, and reads the
 * selection count back after every change. Department taps, confirm, back and forced refresh go to
 * the host activity, which must implement OnReceiverFirstItemClickListener. Search runs in
 * ReceiverSearchActivity for a result, and the title bar stays hidden until that result comes
 * back.
 */
package com.qualatec.android.xdoolii.ui.transact.reciver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.request.request.GetDepartmentTree;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.common.WaitDialog;
import com.qualatec.android.xdoolii.ui.parent.BaseFragment;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

public class ReceiverFirstFrg extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ReceiverFirstFrg";
    private ListView listView;
    private ReceiverAdapter receiverAdapter;
    private Button confirmBtn;
    /**
     * Set in onAttach from the host activity, so it exists before any view, adapter or task
     * callback calls through it.
     */
    private OnReceiverFirstItemClickListener clickListener;

    private RelativeLayout titleBar;

    private static final String BUNDLE_KEY_DISP_SELF = "disp_self";
    /**
     * Read from the arguments in onCreate and passed unchanged to ReceiverAdapter and
     * ReceiverSearchActivity; in the search screen a false value stops the signed-in user from
     * being picked.
     */
    private boolean dispSelf;

    /**
     * Factory that stores dispSelf in the arguments bundle, so onCreate can read it back even when
     * the system recreates the fragment from those arguments.
     */
    public static final ReceiverFirstFrg getNewInstance(boolean dispSelf) {
        Utils.logh(TAG, "getNewInstance dispSelf: " + dispSelf);
        ReceiverFirstFrg fragment = new ReceiverFirstFrg();
        Bundle b = new Bundle();
        b.putBoolean(BUNDLE_KEY_DISP_SELF, dispSelf);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // getArguments is null for a fragment not made through getNewInstance, so this line needs
        // that factory to have been used.
        dispSelf = b.getBoolean(BUNDLE_KEY_DISP_SELF);
        Utils.logh(TAG, "onCreate dispSelf: " + dispSelf);
    }

    /**
     * Callbacks the host must provide; onFirstForceRefresh fires only after a confirmed refresh
     * has downloaded the tree and reset it in the singleton.
     */
    public interface OnReceiverFirstItemClickListener {
        public void onFirstDepartListItemClick(ReceiverData data);

        public void onFirstConfirmBtnClick();

        public void onFirstForceRefresh();

        public void onFirstTitleBackBtnClick();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host without the interface fails here at attach time with a message naming its class,
        // not later at the first tap.
        try {
            this.clickListener = (OnReceiverFirstItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement OnReceiverFirstItemClickListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The server is contacted only when the singleton returns no tree; otherwise the cached
        // tree is shown at once.
        boolean loadfromServer = false;
        if (null == DepartMember.getInstance().getReceiverData(getActivity())) {
            loadfromServer = true;
        }

        if (loadfromServer) {
            // The wait dialog stays up until onPostExecute dismisses it, or until the activity it
            // belongs to goes away.
            WaitDialog.getInstance(getActivity()).showWaitDialog();
            new AsyncTask<Object, Object, Integer>() {
                final GetDepartmentTree request = new GetDepartmentTree(getActivity());

                @Override
                protected Integer doInBackground(Object... params) {
                    // Runs off the main thread and passes 60000 to connectUrl; onPostExecute
                    // checks the returned code on the main thread, where 1 means the tree was
                    // fetched.
                    return request.connectUrl(60000);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    // A fragment detached meanwhile (the screen turned or closed) lets the answer go:
                    // the request has saved any tree it got, the dialog went with the old activity,
                    // and a turned screen's new fragment loads with a dialog of its own.
                    if (!isAdded()) {
                        return;
                    }
                    WaitDialog.getInstance(getActivity()).dismissWaitDialog();
                    if (1 == result) {
                        setReceiverAdapter();
                        Utils.toastShort(R.string.str_toast_receiver_refresh_success, getActivity());
                    } else {
                        // Any other code shows the message the request recorded for its failure.
                        Utils.toastShort(request.getRetMsg(), getActivity());
                    }
                }
            }.execute(null, null, null);
        } else {
            setReceiverAdapter();
        }
    }

    /**
     * Builds a new adapter over the singleton's current tree on every call, so it must run after a
     * load or reset has stored the data, and after onCreateView has set listView. Selection taps
     * in the adapter re-read the global count for the button, and department taps are passed to
     * the host.
     */
    private void setReceiverAdapter() {
        receiverAdapter = new ReceiverAdapter(this.getActivity(), DepartMember.getInstance().getReceiverData(getActivity()), dispSelf,
                new ReceiverAdapter.OnReceiverAdapterItemClickListener() {

                    @Override
                    public void onSelectClick() {
                        refreshConfirmBtn(DepartMember.getInstance().getSelectNum());
                    }

                    @Override
                    public void onDepartmentClick(ReceiverData data) {
                        clickListener.onFirstDepartListItemClick(data);
                    }
                });
        listView.setAdapter(receiverAdapter);
        refreshConfirmBtn(DepartMember.getInstance().getSelectNum());
    }

    /**
     * Writes the confirm label from the formatted count. A count of zero is shown plain. For a
     * higher count, the first occurrence of the count's digits in the text is coloured red: for 12
     * the span starts where "12" first appears and covers two characters.
     */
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

        Utils.logh(TAG, " --- view: " + rootView);
        // rootView is inherited and kept across calls, so the layout is inflated and the listeners
        // are set only once; later calls return the same view with its adapter still attached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_select_receiver_first, container, false);

            titleBar = (RelativeLayout) rootView.findViewById(R.id.select_receiver_titlebar);

            // These are the same ids that onClick switches on.
            setOnClickListenerWrap(this, rootView, new int[]{R.id.select_receiver_first_back_btn,
                    R.id.select_receiver_first_search, R.id.select_receiver_first_refresh_btn,
                    R.id.select_receiver_first_btn_reset, R.id.select_receiver_first_btn_confirm});

            confirmBtn = (Button) rootView.findViewById(R.id.select_receiver_first_btn_confirm);

            listView = (ListView) rootView.findViewById(R.id.select_receiver_first_list);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_receiver_first_back_btn:
                clickListener.onFirstTitleBackBtnClick();
                break;
            case R.id.select_receiver_first_refresh_btn:
                showRefreshConfirmDialog();
                break;
            case R.id.select_receiver_first_btn_reset:
                // Clears every selection in the singleton and sets the button to zero without
                // re-reading the count. The list is redrawn only if the adapter exists, which it
                // does not while the first load is still running.
                DepartMember.getInstance().clearReceiverSelection();
                refreshConfirmBtn(0);
                if (null != receiverAdapter) {
                    receiverAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.select_receiver_first_btn_confirm:
                clickListener.onFirstConfirmBtnClick();
                break;
            case R.id.select_receiver_first_search:
                // The title bar stays hidden while the search screen is open; onActivityResult
                // shows it again whatever result comes back.
                Utils.setGone(titleBar);
                // Started through the fragment, so the result comes back to this fragment's
                // onActivityResult under REQUST_CODE_SEARCH_PERSION.
                ReceiverSearchActivity.startReceiverSearch(this, dispSelf);
                break;
            default:
                break;
        }
    }

    /**
     * Refuses to start while TuanDuiBaoActivity reports a receiver download in progress, or when
     * there is no connection, each with its own toast. Otherwise it asks the user to confirm
     * before fetching the tree again.
     */
    private void showRefreshConfirmDialog() {
        if (TuanDuiBaoActivity.isReceiverDownloading()) {
            Utils.toastShort(R.string.str_toast_refresh_receiver_loading, getActivity());
            return;
        }
        // Check network
        if (!Utils.isConnected()) {
            Utils.toastShort(R.string.str_toast_network_disconnect, getActivity());
            return;
        }

        new AlertDialog.Builder(getActivity()).setTitle(R.string.str_select_receiver_refresh_title).setMessage(R.string.str_select_receiver_refresh_msg).setPositiveButton(R.string.str_select_receiver_refresh_btn_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WaitDialog.getInstance(getActivity()).showWaitDialog();
                new AsyncTask<Object, Object, Integer>() {
                    final GetDepartmentTree request = new GetDepartmentTree(getActivity());

                    @Override
                    protected Integer doInBackground(Object... params) {
                        return request.connectUrl(60000);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        // The same detach check as the first load, for the same reasons.
                        if (!isAdded()) {
                            return;
                        }
                        WaitDialog.getInstance(getActivity()).dismissWaitDialog();
                        if (1 == result) {
                            // On success the singleton's tree is reset before the adapter is
                            // rebuilt from it. The host is then told, so it can react to the new
                            // tree.
                            DepartMember.getInstance().resetReceiverData(getActivity());
                            setReceiverAdapter();
                            refreshConfirmBtn(DepartMember.getInstance().getSelectNum());
                            clickListener.onFirstForceRefresh();
                            Utils.toastShort(R.string.str_toast_receiver_refresh_success, getActivity());
                        } else {
                            Utils.toastShort(request.getRetMsg(), getActivity());
                        }
                    }
                }.execute(null, null, null);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Utils.logh(TAG, " ::: requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + intent);
        switch (requestCode) {
            case Const.REQUST_CODE_SEARCH_PERSION:
                Utils.setVisible(titleBar);
                // RESULT_OK means the search changed the selection, so the rows are redrawn; the
                // count is re-read in every case.
                if (Activity.RESULT_OK == resultCode) {
                    if (null != receiverAdapter) {
                        receiverAdapter.notifyDataSetChanged();
                    }

                }
                refreshConfirmBtn(DepartMember.getInstance().getSelectNum());
                break;
            default:
                // Other request codes go to the base handling.
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
