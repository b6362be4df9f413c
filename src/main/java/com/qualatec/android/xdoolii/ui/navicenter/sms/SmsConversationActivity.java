/*
 * Shows the user's SMS conversations, loaded from the server by SmsConversationDataAsyncLoader,
 * and lets the user select conversations by long press and delete them on the server. initListInfo
 * and refreshListInfo start a loader whose callback passes the rows to initListView, which either
 * creates the ConversationAdapter or refills it. The adapter's set of selected taIds is the only
 * delete-mode state: a non-empty set means delete mode, which changes the row icons and swaps the
 * bottom bar from the create button to the operation buttons. The detail screen reports reads and
 * deletions through the listener methods, and SMS pushes trigger a refresh while the screen is
 * started.
 */
package com.qualatec.android.xdoolii.ui.navicenter.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gl.lib.widget.PullListView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataBase;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.data.SmsConversationData;
import com.qualatec.android.xdoolii.request.data.SmsDetailData;
import com.qualatec.android.xdoolii.request.loader.SmsConversationDataAsyncLoader;
import com.qualatec.android.xdoolii.request.request.DeleteMobileMessageList;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.ui.common.WaitDialog;
import com.qualatec.android.xdoolii.ui.parent.ParentListActivity;
import com.qualatec.android.xdoolii.umeng.AbsActivePushDataReceiver;
import com.qualatec.android.xdoolii.umeng.DefaultPushDataReceiver;
import com.qualatec.android.xdoolii.umeng.entity.PushData;
import com.qualatec.android.xdoolii.umeng.entity.SmsPushData;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 *  短信对话列表界面
 */
public class SmsConversationActivity extends ParentListActivity implements
        SmsDetailActivity.OnSmsDetailOperationListener {

    private static final String TAG = "SmsConversationActivity";
    
    /**
     * Switches the screen between loading, retry, message and no overlay, depending on each load
     * result.
     */
    private LoadingRetry mLrView;
    private PullListView mListView;
    /**
     * Stays null until the first successful load, and onDestroy sets it back to null, so callers
     * from outside the load path check for null before using it.
     */
    private ConversationAdapter conversationAdapter;

    private LinearLayout operBtnsLl;
    private LinearLayout createNewLl;
    
    /**
     * Set while a request is in flight; each callback sets it back to null, which is what
     * isLoaderRunning reads.
     */
    private SmsConversationDataAsyncLoader smsConversationDataAsyncLoader;
    
    /**
     * Registered in onStart and unregistered in onStop, so pushes refresh the list only while the
     * screen is started; these two calls must stay paired.
     */
    private SmsConversationReceiver receiver = new SmsConversationReceiver();

    /** A forward sent from SmsCreateNewActivity reloads the list (registered while this screen exists). */
    private BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initListInfo();
        }
    };

    /**
     * 启动短信沟通会话列表界面
     * @param context
     */
    public static void startSmsConversation(Activity context) {
        Intent intent = new Intent(context, SmsConversationActivity.class);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_conversation);
        
        operBtnsLl = (LinearLayout) findViewById(R.id.sms_conversation_bottom_oper_btns);
        createNewLl = (LinearLayout) findViewById(R.id.sms_conversation_bottom_create_new);
        // Uses the same call as when the last selection is cleared in reversseSelectStatus, so the
        // bottom bar starts in its non-delete layout.
        Utils.setVisible(createNewLl, operBtnsLl);

        // 初始化加载/重试视图
        mLrView = new LoadingRetry(this, findViewById(R.id.sms_conversation_loading),
                findViewById(R.id.sms_conversation_retry));
        mLrView.setOnRetryClickListener(mRetryListener);

        mListView = (PullListView) findViewById(R.id.sms_conversation_list);
        mListView.setonRefreshListener(mPullRefreshListener);
        mListView.setOnLoadMoreListener(mOnLoadMoreListener);
        mListView.setOnItemLongClickListener(longClickListener);

        // Clears any pending SMS notification, since opening this screen shows those messages.
        DefaultPushDataReceiver.clearNotification(this, PushData.MessageType.TYPE_SMS);
        
        initListInfo();
        // Unregistered in onDestroy, unlike the push receiver, so a forward is picked up even
        // while this screen is stopped behind another one.
        registerReceiver(transferReceiver, new IntentFilter(Const.TDB_SMS_TRANSFER_ACTION));
    }

    @Override
    protected void onStart() {
        super.onStart();

        registerReceiver(receiver, receiver.getIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(receiver);
    }

    @Override
    protected void initListInfo() {
        // Without a network, no request is made and the retry view shows the disconnect text; the
        // retry listener is expected to call this method again.
        if (!Utils.isConnected()) { // 无网络时显示"点击重试"
            mLrView.displayRetry(getString(R.string.str_toast_network_disconnect));
        } else { // 显示"加载中，请稍候"
            mLrView.displayLoading(getString(R.string.str_loading_wait));
            smsConversationDataAsyncLoader = new SmsConversationDataAsyncLoader(this,
                    new SmsConversationDataAsyncLoader.SmsConversationDataCallBack() {

                        public void callBack(int retId, ArrayList<SmsConversationData> list, String rtMsg) {
                            Utils.logh(TAG, "initSms retId: " + retId + " list: " + list.size());
                            // Result codes: 1 means rows arrived and the overlay is hidden, 2
                            // shows rtMsg as plain information, and any other value shows rtMsg
                            // with a retry option.
                            if (retId == 1) { // 更新列表
                                mLrView.displayNone();
                                initListView(list);
                            } else if (retId == 2) {// 显示提示信息
                                mLrView.displayMessage(rtMsg);
                            } else {// 显示"点击重试"
                                mLrView.displayRetry(rtMsg);
                            }
                            smsConversationDataAsyncLoader = null;
                        }
                    });
            smsConversationDataAsyncLoader.requestData();
        }
    }

    @Override
    protected void refreshListInfo() {
        // Unlike initListInfo, this path does not check connectivity or show the loading view,
        // because the pull header already shows progress and gets onRefreshComplete in the
        // callback.
        smsConversationDataAsyncLoader = new SmsConversationDataAsyncLoader(this,
                new SmsConversationDataAsyncLoader.SmsConversationDataCallBack() {

                    public void callBack(int retId, ArrayList<SmsConversationData> list, String rtMsg) {
                        Utils.logh(TAG, "refresh Sms retId: " + retId + " list: " + list.size());
                        mListView.onRefreshComplete();
                        if (retId == 1) { // 更新列表
                            // The overlay is hidden only when no adapter exists yet, that is, when
                            // a pull refresh replaces a failed first load; otherwise the list is
                            // already visible.
                            if (conversationAdapter == null) {
                                mLrView.displayNone();
                            }
                            initListView(list);
                        } else if (retId == 2) {// 显示提示信息
                            mLrView.displayMessage(rtMsg);
                        } else {// 显示"点击重试"
                            mLrView.displayRetry(rtMsg);
                        }
                        smsConversationDataAsyncLoader = null;
                    }
                });
        smsConversationDataAsyncLoader.requestData();
    }

    @Override
    protected void appendListInfo() {
    }

    @Override
    protected boolean isLoaderRunning() {
        // True only while a loader object exists and reports itself running; because callbacks set
        // the field to null, a finished request reads as not running.
        return smsConversationDataAsyncLoader != null && smsConversationDataAsyncLoader.isRunning() ? true
                : false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isReturn = false;
        // While rows are selected, Back clears the selection and stays on the screen instead of
        // taking the default action.
        if (KeyEvent.KEYCODE_BACK == keyCode && conversationAdapter != null && conversationAdapter.isDeleteMode()) {
            conversationAdapter.exitDeleteMode();
            isReturn = true;
        } else {
            isReturn = super.onKeyDown(keyCode, event);
        }
        return isReturn;
    }
    
    private void initListView(ArrayList<SmsConversationData> list) {
        // The first successful load binds a new adapter; later loads reuse it, so the current
        // delete selection set carries over a refresh.
        if (conversationAdapter == null) {
            conversationAdapter = new ConversationAdapter(list);
            mListView.setAdapter(conversationAdapter);
        } else {
            conversationAdapter.refreshListInfo(list);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(transferReceiver);
        // Stops any in-flight request so its callback does not touch views of a destroyed
        // activity.
        if (smsConversationDataAsyncLoader != null) {
            smsConversationDataAsyncLoader.stopTask(true);
            smsConversationDataAsyncLoader = null;
        }
        conversationAdapter = null;
        
        // 退出时发送广播
        Intent intent = new Intent("tuanduibao.action.receiver.HP_NUM_REFRESH_RECEIVER");
        sendBroadcast(intent);
    }
    
    /**
     * 列表项长按监听事件
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Utils.logh(TAG, "onItemLongClick position: " + position);
            // The position from the listener is one ahead of the adapter's index, so a long press
            // on list position 1 selects list element 0.
            conversationAdapter.enterDeleteMode(position - 1);
            return true;
        }
    };
    
    private class ConversationAdapter extends BaseAdapter {

        /**
         * Replaced wholesale by refreshListInfo; click listeners read it at click time using the
         * position they captured.
         */
        private ArrayList<SmsConversationData> list;
        /**被选中的list项的taId*/
        private HashSet<Integer> deleteMap = null;
 
        public ConversationAdapter(ArrayList<SmsConversationData> list) {
            this.list = list;
            deleteMap = new HashSet<Integer>();
        }

        public void refreshListInfo(ArrayList<SmsConversationData> list) {
            if (this.list != null) {
                // The previous list object is emptied in place before the new one is taken, so
                // anything still holding the old reference sees no rows.
                this.list.clear();
            }
            this.list = list;
            notifyDataSetChanged();
        }
        
        public boolean isDeleteMode() {
            // There is no separate mode flag: an empty selection set means normal mode.
            return deleteMap != null && !deleteMap.isEmpty() ? true : false;
        }
        
        public void enterDeleteMode(int position) {
            if (deleteMap == null) {
                deleteMap = new HashSet<Integer>();
            }
            // Only the first selection switches the bottom bar; later long presses add more taIds
            // and leave the bar as it is.
            if (deleteMap.isEmpty()) {
                // 处于编辑模式，显示相应按钮
                Utils.setVisibleGone(operBtnsLl, createNewLl);
            }
            // A HashSet ignores duplicates, so a second long press on a row that is already
            // selected changes nothing.
            deleteMap.add(list.get(position).getTaId());
            Utils.logh(TAG, "deleteMap taId:" + list.get(position).getTaId());
            notifyDataSetChanged();
        }
        
        public void exitDeleteMode() {
            Utils.setVisibleGone(createNewLl, operBtnsLl);
            deleteMap.clear();
            notifyDataSetChanged();
        }

        public void deleteRefresh() {
            // Example: with 5 rows and 2 selected, the 3 unselected rows are copied to a new list,
            // delete mode ends, and the new list is shown. When every row is selected, the sizes
            // match and the list is cleared in place instead.
            if (list.size() != deleteMap.size()) {
                ArrayList<SmsConversationData> newList = new ArrayList<SmsConversationData>();
                for (SmsConversationData smsConversationData : list) {
                    if (!deleteMap.contains(smsConversationData.getTaId())) {
                        newList.add(smsConversationData);
                    }
                }
                // exitDeleteMode runs before refreshListInfo because the filter needs the set, and
                // exitDeleteMode clears it.
                exitDeleteMode();
                refreshListInfo(newList);
            } else {
                list.clear();
                exitDeleteMode();
                refreshForDeleteAll();
            }
        }
        
        /**
         * Selects every row that is loaded; the check avoids re-adding ids that are already
         * selected, although the set would ignore them anyway.
         */
        public void selectAll() {
            int id;
            for (SmsConversationData item : list) {
                id = item.getTaId();
                if (!deleteMap.contains(id)) {
                    deleteMap.add(id);
                }
            }
            notifyDataSetChanged();
        }
        
        /**
          * 列表项阅读后，去掉前面的提示
          * @param taId 已阅读列表项的taId
         **/
        public void changeUnreadDisplay(int taId) {
            // Stops at the first row with the matching taId and clears its unread count, so the
            // badge disappears on the next redraw.
            for (Iterator<SmsConversationData> iterator = list.iterator(); iterator.hasNext();) {
                SmsConversationData smsConversationData = iterator.next();
                if (smsConversationData.getTaId() == taId) {
                    smsConversationData.setUnReadNum(0);
                    break;
                }
            }
            notifyDataSetChanged();
        }
        
        /**
         * 短信沟通明细界面删除短信后处理列表，支持单条和清空
         * @param taId 删除短信的taID
         * @param smsDetailData 在列表中要显示最新一条短信相关内容，如果是null则删除该列表项
         */
        public void handleSmsListByDetail(int taId, SmsDetailData smsDetailData) {
            Iterator<SmsConversationData> iterator = list.iterator();
            Utils.logh(TAG, "smsDetailData:" + smsDetailData);
            // A null detail means the whole conversation is gone, so its row is removed; otherwise
            // the row keeps its place and shows the latest remaining message and its time.
            if (smsDetailData == null) {
                while (iterator.hasNext()) {
                    SmsConversationData smsConversationData = iterator.next();
                    if (smsConversationData.getTaId() == taId) {
                        iterator.remove();
                        break;
                    }
                }
            }
            else{
               while (iterator.hasNext()) {
                   SmsConversationData smsConversationData = iterator.next();
                    if (smsConversationData.getTaId() == taId) {
                        smsConversationData.setContent(smsDetailData.getContent());
                        smsConversationData.setSendTime(smsDetailData.getSendTime());
                        break;
                    }
                 }
           }
            
            notifyDataSetChanged();
        }

        /**
         * This count is shown in the delete confirmation dialog.
         */
        public int getSelectedCnt() {
            return deleteMap.size();
        }
        
        /**
         * Builds a comma-separated id list in the HashSet's iteration order, for example {3, 7}
         * gives "3,7," and then "3,7" after the last comma is cut off.
         */
        public String getSelectedIds() {
            StringBuilder ids = new StringBuilder();
            Iterator<Integer> iter = deleteMap.iterator();
            while (iter.hasNext()) {
                ids.append(iter.next());
                ids.append(",");
            }
            return ids.substring(0, ids.length() - 1).toString();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(final int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position is used; it changes whenever rows are
            // removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHodler holder;
            // Reuses each row's view holder so the child views are looked up once per inflated row
            // and not on every bind.
            if (convertView == null) {
                convertView = LinearLayout.inflate(SmsConversationActivity.this,
                        R.layout.sms_conversation_item, null);
                holder = getViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHodler) convertView.getTag();
            }

            SmsConversationData smsConversationData = list.get(position);
            holder.nameTv.setText(smsConversationData.getTaName());
            holder.timeTv.setText(smsConversationData.getSendTime());
            holder.contentTv.setText(smsConversationData.getContent(SmsConversationActivity.this));
            
            final ImageDataPersonSmall imageData = new ImageDataPersonSmall(SmsConversationActivity.this,
                    smsConversationData.getTaId(), smsConversationData.getTaAvatarUrl());
            // A cached or local avatar is shown at once; otherwise an async load is started with a
            // default placeholder, and on success the whole list is redrawn so the row picks up
            // the cached image.
            Drawable drawable = imageData.getImageCacheOrLocal();
            if (drawable == null) {
                imageData.getImageContainer(holder.avatarRiv, new ImageDataBase.ImageDataLoadCallback() {

                    @Override
                    public void onPreExcute() {}

                    @Override
                    public void onSuccessResponse() {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onErrorResponse() {}
                }, R.drawable.default_personnel, 0);
            } else {
                holder.avatarRiv.setImageDrawable(drawable);
            }

            if (smsConversationData.getUnReadNum() > 0) {
                Utils.setVisible(holder.unreadTv);
                holder.unreadTv.setText(Utils.getNoteNumString(smsConversationData.getUnReadNum()));
            } else {
                // The badge becomes invisible rather than gone, so it keeps its space and the row
                // layout does not shift when the unread count reaches zero.
                Utils.setInvisible(holder.unreadTv);
            }
            
            // 编辑模式
            if (isDeleteMode()) {
                Utils.setVisible(holder.selectIv);
                if (deleteMap.contains(smsConversationData.getTaId())) {
                    holder.selectIv.setImageResource(R.drawable.icon_multi_select_yes);
                } else {
                    holder.selectIv.setImageResource(R.drawable.icon_multi_select_no);
                }
                // In delete mode the avatar click listener is removed, so a tap there reaches the
                // row listener, which toggles the selection instead of opening customer details.
                holder.avatarRegionRl.setOnClickListener(null);
            } else {
                Utils.setGone(holder.selectIv);
                holder.avatarRegionRl.setOnClickListener(new OnItemAvatarClickListener(position));
            }
            // A new listener is bound on every bind with the current position, so it follows the
            // row's present index after a refresh.
            convertView.setOnClickListener(new OnItemClickListener(position));

            return convertView;
        }
        
        /**
         * Toggles one taId. When the last one is deselected, the set is empty, which ends delete
         * mode by itself, so only the bottom bar needs restoring.
         */
        private void reversseSelectStatus(int senderId) {
            if(deleteMap.contains(senderId)) {
                deleteMap.remove(senderId);
            } else {
                deleteMap.add(senderId);
            }
            notifyDataSetChanged();
            
            if (deleteMap.isEmpty()) {// 退出编辑模式，显示创建按钮
                Utils.setVisible(createNewLl, operBtnsLl);
            }
        }
        
        private ViewHodler getViewHolder(View convertView) {
            ViewHodler holder = new ViewHodler();
            holder.selectIv = (ImageView) convertView
                    .findViewById(R.id.sms_conv_li_select);
            holder.avatarRegionRl = (RelativeLayout) convertView
                    .findViewById(R.id.sms_conv_li_avatar_region);
            holder.avatarRiv = (RoundedImageView) convertView
                    .findViewById(R.id.sms_conv_li_avatar);
            holder.unreadTv = (TextView) convertView
                    .findViewById(R.id.sms_conv_li_unread_tv);
            holder.timeTv = (TextView) convertView
                    .findViewById(R.id.sms_conv_li_time);
            holder.nameTv = (TextView) convertView
                    .findViewById(R.id.sms_conv_li_name);
            holder.contentTv = (TextView) convertView
                    .findViewById(R.id.sms_conv_li_content);
            return holder;
        }

        private class ViewHodler {
            protected RelativeLayout avatarRegionRl;
            protected TextView timeTv;
            protected TextView nameTv;
            protected RoundedImageView avatarRiv;
            protected TextView contentTv;
            protected TextView unreadTv;
            protected ImageView selectIv;
        }

        private class OnItemClickListener implements View.OnClickListener {

            private int position;

            public OnItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                Utils.logh(TAG, "OnItemClickListener position: " + position);
                // The same tap either toggles the selection or opens the conversation detail,
                // depending on whether any row is selected.
                if (isDeleteMode()) {
                    reversseSelectStatus(list.get(position).getTaId());
                } else {
                    SmsDetailActivity.startSmsDetailForSmsConversation(SmsConversationActivity.this,
                            list.get(position).getTaId(), list.get(position).getTaName());
                }
            }
        }
        
        private class OnItemAvatarClickListener implements View.OnClickListener {

            private int position;

            public OnItemAvatarClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Opens the customer details for the row's taId, a separate screen from the
                // conversation detail.
                startCustomerDetailActivity(list.get(position).getTaId());
            }
        }
    }

    public void refreshForDelete(int size, int startId) {
        Utils.logh(TAG, "refreshForDelete size: " + size + " start operId: " + startId);
    }
    public void refreshForDeleteAll() {
    }

    /**
     * 创建新的短信沟通项
     * @param view 
     */
    public void onCreateNewSmsClick(View view) {
        SmsCreateNewActivity.startSmsCreateNew(SmsConversationActivity.this);
    }

    public void onSmsConversationSelectAllClick(View view) {
        // Select-all acts only when at least one row is already selected, since the select-all
        // button belongs to the operation bar shown in delete mode.
        if (conversationAdapter.isDeleteMode()) {
            conversationAdapter.selectAll();
        }
    }
    
    public void onSmsConversationDeleteClick(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.str_sms_dialog_conv_del_title)
                .setIcon(R.drawable.dialog_warning)
                .setMessage(String.format(getResources().getString(R.string.str_sms_dialog_conv_del_msg), conversationAdapter.getSelectedCnt()))
                .setPositiveButton(R.string.str_sms_btn_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doDeleteConversation();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }
    
    private void doDeleteConversation() {
        // The ids are read before the network check, while the selection is still intact.
        String ids = conversationAdapter.getSelectedIds();
        Utils.logh(TAG, "delete conversation ids: " + ids);
        if (!Utils.isConnected()) {
            toastShort(R.string.str_toast_network_disconnect);
        } else {
            WaitDialog.getInstance(SmsConversationActivity.this).showWaitDialog();
            final DeleteMobileMessageList mDataRequest = new DeleteMobileMessageList(this, ids);
            // The server request runs off the main thread, and the result is handled on the main
            // thread, where the wait dialog is dismissed on every outcome.
            new AsyncTask<Object, Object, Integer>() {
                protected Integer doInBackground(Object... params) {
                    return mDataRequest.connectUrl();
                }

                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    WaitDialog.getInstance(SmsConversationActivity.this).dismissWaitDialog();
                    // On success (1), the rows are removed locally without reloading; on any other
                    // result, the selection stays and the server's message is shown.
                    if (1 == result) {
                        conversationAdapter.deleteRefresh();
                    } else {
                        toastShort(mDataRequest.getRetMsg());
                    }
                }
            }.execute(null, null, null);
        }    
    }

    private class SmsConversationReceiver extends AbsActivePushDataReceiver<SmsPushData> {

        private static final String LOG_TAG = "SmsConversationReceiver";

        @Override
        protected void process(SmsPushData pushData) {
            // Any SMS push reloads through the pull-refresh path, which keeps the list visible and
            // only hides the overlay when no adapter exists yet.
            refreshListInfo();
        }

        @Override
        protected String getLogTag() {
            return LOG_TAG;
        }

        @Override
        protected String getAction() {
            return "com.qualatec.tdb.action.SMS_RECEIVED";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logh(TAG, " ::: requestCode: " + requestCode + " resultCode: " + resultCode);
        switch (requestCode) {
            case Const.REQUST_CODE_SMS_NEW:
                // 返回成功-更新列表
                if (RESULT_OK == resultCode) {
                    // A conversation created successfully triggers a full reload with the loading
                    // view, so the new conversation appears.
                    initListInfo();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSmsDetailDelete(int taId, SmsDetailData smsDetailData) {
        // The detail screen can report back before any load has succeeded, when there is no
        // adapter yet; in that case there is no row to update.
        if(conversationAdapter!=null)
         conversationAdapter.handleSmsListByDetail(taId, smsDetailData);
    }

    @Override
    public void onSmsDetail(int taId) {
       if(conversationAdapter!=null)
         conversationAdapter.changeUnreadDisplay(taId);
        
    }
}
