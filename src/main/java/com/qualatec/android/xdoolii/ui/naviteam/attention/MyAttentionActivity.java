/*
 * Shows the people the user follows in a pull-to-refresh grid, lets them tick entries to unfollow
 * several at once, and follows new people chosen on a separate selection screen. Each fetched list
 * goes through getNewObjectList, which wraps entries in MyAttentionData and appends a trailing add
 * tile; MyAttentionAdapter draws them and calls back into refreshTitle and refreshBottomBtns.
 * Follow and unfollow run as AttentionPersonnel requests, and each success updates or reloads the
 * local list and sends a change broadcast. The picked receivers live in the DepartMember
 * singleton, so they are cleared on cancel and in onDestroy.
 */
package com.qualatec.android.xdoolii.ui.naviteam.attention;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.MyFriendData;
import com.qualatec.android.xdoolii.request.request.AttentionPersonnel;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrGridListActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrGrideListAdapter;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

/**
 * 我的关注
 */
public class MyAttentionActivity extends ParentPtrGridListActivity implements View.OnClickListener {

    /**
     * Header count text; refreshTitle makes it visible the first time it fills it in.
     */
    private TextView titleTvNum;
    /**
     * Bottom bar holding the select-all, clear and cancel-follow buttons; refreshBottomBtns shows
     * it only while at least one item is ticked.
     */
    private LinearLayout bottomBtnsLl;

    /**
     * Upper limit on followed people, read from resources; it appears in the title and caps how
     * many more people may be picked.
     */
    private int maxNum;

    public static void startMyAttentionActivity(Context context) {
        Intent i = new Intent(context, MyAttentionActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myattention);
        // Read before initViews, because getPtrListAdapter hands maxNum to the adapter and any
        // earlier call would see 0.
        maxNum = getResources().getInteger(R.integer.receiver_attention_max_num);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleTvNum = (TextView) findViewById(R.id.my_attention_title_num);
        bottomBtnsLl = (LinearLayout) findViewById(R.id.my_attention_bottom_btns);
        // Nothing is ticked at start, so the bar starts hidden.
        Utils.setGone(bottomBtnsLl);
        setOnClickListenerWrap(this, new int[] { R.id.my_attention_select_all,
                R.id.my_attention_btn_clear_selection, R.id.my_attention_btn_do_cancel });
        initPtrListView(R.id.my_attention_list);
    }

    /**
     * Called by the adapter after each list reset with getAttentNum; for example, 5 people
     * followed with maxNum 20 formats the title with 5 and 20.
     */
    void refreshTitle(int num) {
        Utils.setVisible(titleTvNum);
        titleTvNum.setText(getString(R.string.str_member_title_attention_num, num, maxNum));
    }

    @Override
    protected String getLogTag() {
        return MyAttentionActivity.class.getSimpleName();
    }

    @Override
    protected int getLastStartId() {
        return 0;
    }

    @Override
    protected ParentPtrGrideListAdapter getPtrListAdapter(PullToRefreshGridView listView) {
        return new MyAttentionAdapter(this, listView, maxNum);
    }

    @Override
    protected void getListInfoAsync(final DataRequestType type) {
        // When preRequestCheck returns true, no request is sent for this type.
        if (preRequestCheck(type))
            return;
        // Kept in the inherited ptrRequestTask field; unlike refreshAfterChange, the activity is
        // not passed as a second constructor argument.
        ptrRequestTask = new RequestTask(new SpecificOperatorRequest(this,
                SpecificOperatorRequest.RequestType.TYPE_MY_ATTENTION, SpecificOperatorRequest.QueryType.ALL));
        ptrRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(Integer retCode, ExtendsRequest extendsRequest) {
                // The reply goes through getNewObjectList, so the add tile is already appended
                // when postRequest gets the list.
                postRequest(retCode, getNewObjectList(extendsRequest.getListData()), extendsRequest.getRetMsg(), type);
            };
        }).execute();
    }

    @Override
    protected boolean supportSpecailItem() {
        return true;
    }

    /**
     * Casts each raw element to MyFriendData, so any other element type throws ClassCastException.
     */
    @Override
    protected ArrayList<Object> getNewObjectList(ArrayList<Object> list) {
        ArrayList<MyAttentionData> newList = new ArrayList<MyAttentionData>();
        for (Object data : list) {
            newList.add(new MyAttentionData((MyFriendData) data));
        }

        Utils.logh(getLogTag(), "-- list: " + list.size() + " newList: " + newList.size());

        // Converted entries never have isAdd set, so this always appends one add tile here: 3
        // friends become 4 items, and an empty reply becomes the lone add tile.
        if (newList.size() < 1 || (!newList.get(newList.size() - 1).isAdd)) {
            newList.add(new MyAttentionData(null));
        }
        Utils.logh(getLogTag(), "== list: " + list.size() + " newList: " + newList.size());
        // Copied into an Object list because that is the element type the parent's postRequest
        // takes.
        return new ArrayList<Object>(newList);
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logh(getLogTag(), " ::: requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + data);
        switch (requestCode) {
        case Const.REQUST_CODE_SELECT_PERSON:
            if (Activity.RESULT_OK == resultCode && null != data) {
                // Count of people picked; it is 0 when the extra is missing, and then nothing is
                // sent.
                int selectNum = data.getIntExtra("select_num", 0);
                Utils.logh(getLogTag(),
                        "getReceiverSelectIds: " + DepartMember.getInstance().getReceiverSelectIds());
                if (selectNum > 0) {
                    // filterSelectIds drops ids that are already followed, and null means every
                    // pick was already followed, so a toast is shown instead of a request.
                    String ids = ((MyAttentionAdapter) ptrListAdapter).filterSelectIds(DepartMember.getInstance()
                            .getReceiverSelectIds());
                    if (null == ids) {
                        toastShort(R.string.str_attention_all_select_attent);
                    } else {
                        doAddAttention(ids);
                    }
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                // A cancelled pick must not leave its selection in the shared singleton for the
                // next pick.
                DepartMember.getInstance().clearReceiverSelection();
            }
            break;
        case Const.REQUST_CODE_DETAIL_CHANGE_ATTENTION:
            if (Activity.RESULT_OK == resultCode && null != data) {
                // When the extra is missing this is -1, and the adapter changes nothing unless
                // some item's ID matches.
                int customerId = data.getIntExtra("customer_id", -1);
                ((MyAttentionAdapter) ptrListAdapter).cancelAttention(customerId);
            }
            break;
        }
        // Runs after either branch for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.my_attention_select_all:
            ((MyAttentionAdapter) ptrListAdapter).selectAll();
            // selectAll skips the add tile; the bar is then re-evaluated and shows if any person
            // was ticked.
            refreshBottomBtns();
            break;
        case R.id.my_attention_btn_clear_selection:
            // Hides the bar and resets every tick, which also brings the add tile back.
            Utils.setGone(bottomBtnsLl);
            ((MyAttentionAdapter) ptrListAdapter).clearSelection();
            break;
        case R.id.my_attention_btn_do_cancel:
            cancelAttention();
            break;
        default:
            break;
        }
    }

    /**
     * Asks for confirmation before unfollowing every ticked item. Names are joined with commas and
     * the trailing comma is cut off; for 5 picks the message shows the first 3 names plus the
     * count 5.
     */
    private void cancelAttention() {
        final ArrayList<MyAttentionData> selectList = ((MyAttentionAdapter) ptrListAdapter).getSelectedList();
        StringBuilder s = new StringBuilder();
        String dialogMsg = "";
        if (selectList.size() > 3) { // 提示前3个并+++ 省略
            for (int i = 0; i < 3; i++) {
                s.append(selectList.get(i).NM);
                s.append(",");
            }
            dialogMsg = getString(R.string.str_attention_del_msg_more,
                    s.substring(0, s.length() - 1).toString(), selectList.size());
        } else {
            for (MyAttentionData data : selectList) {
                s.append(data.NM);
                s.append(",");
            }
            dialogMsg = getString(R.string.str_attention_del_msg, s.substring(0, s.length() - 1).toString());
        }

        // Builds the id list for the request, for example "7,9" for ticked IDs 7 and 9.
        StringBuilder idS = new StringBuilder();
        for (MyAttentionData data : selectList) {
            if (data.selected) {
                idS.append(data.ID);
                idS.append(",");
            }
        }
        final String selectIds = idS.substring(0, idS.length() - 1);
        new AlertDialog.Builder(this).setTitle(R.string.str_attention_del_title)
                .setMessage(dialogMsg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button sends the request; the negative button just closes
                        // the dialog.
                        doDeleteAttention(selectIds);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * On retCode 1 the ticked items are removed locally through deleteRefresh instead of
     * refetching the list, and a change broadcast is sent. The server message is toasted whether
     * or not the request succeeded.
     */
    private void doDeleteAttention(String selectIds) {
        RequestTask attentRequestTask = new RequestTask(new AttentionPersonnel(this, selectIds,
                AttentionPersonnel.AttentionType.ATTENTION_CANCEL), this);
        attentRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(final Integer retCode, final ExtendsRequest extendsRequest) {
                if (1 == retCode) {
                    // 直接删除本地
                    ((MyAttentionAdapter) ptrListAdapter).deleteRefresh();
                    sendBroadcast(new Intent("tuanduibao.action.receiver.ATTENTION_CHANGED_RECEIVER"));
                }
                toastShort(extendsRequest.getRetMsg());
            }
        }).execute();
    }

    /**
     * On retCode 1 the whole list is fetched again, because new entries need their data from the
     * server, and the shared receiver selection is reset. The server message is toasted in every
     * case.
     */
    private void doAddAttention(String receiverSelectIds) {
        RequestTask attentRequestTask = new RequestTask(new AttentionPersonnel(this, receiverSelectIds,
                AttentionPersonnel.AttentionType.ATTENTION_ADD), this);
        attentRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(final Integer retCode, final ExtendsRequest extendsRequest) {
                if (1 == retCode) {
                    // 刷新本地
                    refreshAfterChange();
                    // 重置
                    DepartMember.getInstance().resetReceiverData(MyAttentionActivity.this);
                    // 关注视图刷新
                    sendBroadcast(new Intent("tuanduibao.action.receiver.ATTENTION_CHANGED_RECEIVER"));
                }
                toastShort(extendsRequest.getRetMsg());
            }
        }).execute();
    }

    /**
     * Sends the same query as getListInfoAsync as a pull-down refresh, but in a local task rather
     * than ptrRequestTask. Nothing is sent when preRequestCheck says no.
     */
    private void refreshAfterChange() {
        if (preRequestCheck(DataRequestType.DATA_REQUEST_DOWN_REFRESH))
            return;
        final DataRequestType type = DataRequestType.DATA_REQUEST_DOWN_REFRESH;
        RequestTask requestTask = new RequestTask(new SpecificOperatorRequest(this,
                SpecificOperatorRequest.RequestType.TYPE_MY_ATTENTION, SpecificOperatorRequest.QueryType.ALL), this);
        requestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(Integer retCode, ExtendsRequest extendsRequest) {
                postRequest(retCode, getNewObjectList(extendsRequest.getListData()), extendsRequest.getRetMsg(), type);
            };
        }).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The DepartMember singleton outlives this screen, so its selection is cleared here.
        DepartMember.getInstance().clearReceiverSelection();
        Utils.logh(getLogTag(), "onDestroyView: " + DepartMember.getInstance().getSelectNum());
    }

    /**
     * Scans the adapter and shows the bar at the first ticked item, returning early; it hides the
     * bar only when no item is ticked.
     */
    void refreshBottomBtns() {
        int size = ((MyAttentionAdapter) ptrListAdapter).getCount();
        MyAttentionData data = null;
        for (int i = 0; i < size; i++) {
            data = ((MyAttentionAdapter) ptrListAdapter).getItem(i);
            if (data.selected) {
                Utils.setVisible(bottomBtnsLl);
                return;
            }
        }
        Utils.setGone(bottomBtnsLl);
    }
}
