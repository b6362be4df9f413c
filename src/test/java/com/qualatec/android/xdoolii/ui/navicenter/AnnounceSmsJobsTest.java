/*
 * Robolectric tests of announcements and internal messages against the test server
 * (device.server). Each test opens its screen from the me tab and acts by clicks, raw touch events
 * or drags. It waits on the UI state that follows and confirms lasting effects by querying the
 * server directly, often from the other party's side. longPress, pickDepartment and sendFromLina
 * are shared steps. sendFromLina makes an incoming message in two parts: it records the message on
 * the server, then starts the push service with a JSON body, which is how open threads and lists
 * get reloaded.
 */
package com.qualatec.android.xdoolii.ui.navicenter;

import static com.qualatec.android.xdoolii.Device.listIn;
import static com.qualatec.android.xdoolii.Device.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.navicenter.announce.AnnounceActivity;
import com.qualatec.android.xdoolii.ui.navicenter.sms.SmsConversationActivity;
import com.qualatec.android.xdoolii.ui.navicenter.sms.SmsCreateNewActivity;
import com.qualatec.android.xdoolii.ui.navicenter.sms.SmsDetailActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverSelectActivity;
import com.qualatec.android.xdoolii.umeng.CustomPushIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Announcements and internal messages; with the announcements the paged pull-to-refresh list. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceSmsJobsTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh Device that tearDown closes.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * A ListView only has child views for visible rows, so the adapter position is turned into a
     * child index by subtracting the first visible position. For example, position 1 with first
     * visible 0 is child 1. An off-screen position gives a null row.
     */
    static String rowText(ListView list, int position, int id) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list with unread marks; a tap shows the text and marks it read; back, the me tab counts one fewer. */
    @Test
    public void announcements() {
        AnnounceActivity screen = device.openFromMe(R.id.pcenter_announcement, AnnounceActivity.class);
        ListView list = listIn(screen.findViewById(R.id.announce_list));
        device.waitFor("announcements", () -> list.getAdapter().getCount() == 4); // header + 2 rows + footer
        // Position 1 is the first real row, because the header sits at 0.
        assertEquals("咕力商城新增奖品", rowText(list, 1, R.id.announce_item_content));
        assertEquals("发布人：行政部", rowText(list, 1, R.id.announce_item_publisher));
        // The alert view on the first row being visible is the unread mark.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.announce_item_alert).getVisibility());

        list.performItemClick(list.getChildAt(1), 1, 0);
        device.waitFor("detail dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("咕力商城新增奖品", shadowOf(dialog).getTitle().toString());
        // The dialog body is a WebView. Its shadow records the data of the last
        // loadDataWithBaseURL, which must contain a phrase of the announcement's text.
        assertTrue(shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data.contains("带薪休假半天"));
        // The read mark is checked on the server: in the first page's LISTB, item 0 now has isRead
        // true.
        JsonObject page = device.server.call("getAnnouncement", "cid=1&id=-1&oid=101&pageSize=10");
        assertTrue(page.getAsJsonArray("LISTB").get(0).getAsJsonObject().get("isRead").getAsBoolean());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // pump lets the dismissal run before isShowing is read.
        device.pump();
        assertTrue(!dialog.isShowing());

        // Back on the main screen, the announcement badge on the me tab is waited on until it
        // reads "1".
        device.back();
        TextView dot = device.top().findViewById(R.id.pcenter_announce_reddot);
        device.waitFor("the me tab's count", () -> "1".equals(dot.getText().toString()));
    }

    /** A failed first load offers retry; retry loads; pull-up past the last page; pull-down starts over. */
    @Test
    public void pagedListRetryAndPulls() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        main.findViewById(R.id.navi_item_me).performClick();
        device.pump();
        // Port 1 on loopback refuses connections, so the first load fails and the retry view
        // appears in the pull-to-refresh list's empty-view proxy.
        MainApp.getInstance().setServerPath("http://127.0.0.1:1/servlet/ci/0/"); // the server out of reach
        main.findViewById(R.id.pcenter_announcement).performClick();
        AnnounceActivity screen = device.waitForScreen(AnnounceActivity.class);
        View ptr = screen.findViewById(R.id.announce_list);
        ListView list = listIn(ptr);
        View retry = ((PullToRefreshListView) ptr).getEmptyViewProxy().getProxyView().findViewById(R.id.common_button_retry);
        device.waitFor("retry", () -> retry.isShown());
        assertEquals("网络未连接，请检查网络设置", ((TextView) ((PullToRefreshListView) ptr).getEmptyViewProxy().getProxyView()
                .findViewById(R.id.common_retry_message)).getText().toString());

        // The real server path must be restored before retry, or the second load would fail too.
        MainApp.getInstance().setServerPath(device.server.serverPath());
        retry.performClick();
        device.waitFor("announcements", () -> list.getAdapter().getCount() == 4);

        // A pull-up asks for the next page. The server has none, so a toast appears, the footer
        // shows its last-page text, and the mode narrows to PULL_FROM_START, leaving only
        // pull-down.
        device.drag(ptr, 150, 10);
        device.waitFor("end of the pages", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        // Child 3 is the footer (header, two rows, footer), and its first child holds the text.
        TextView footer = (TextView) ((ViewGroup) list.getChildAt(3)).getChildAt(0);
        assertTrue(footer.isShown());
        assertEquals("已经是最后一页了", footer.getText().toString());
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ((PullToRefreshListView) ptr).getMode());

        // A pull-down reloads from the first page. The footer hides, both pull directions are
        // allowed again, and the count stays 4 because the data is the same.
        device.drag(ptr, 20, 200);
        device.waitFor("reloaded from the top", () -> !footer.isShown()
                && ((PullToRefreshListView) ptr).getMode() == PullToRefreshBase.Mode.BOTH);
        assertEquals(4, list.getAdapter().getCount());
    }

    /** Conversations with unread counts; a thread and a reply; a new message to a picked colleague. */
    @Test
    public void messages() {
        SmsConversationActivity conversations = device.openFromMe(R.id.pcenter_sms, SmsConversationActivity.class);
        ListView list = conversations.findViewById(R.id.sms_conversation_list);
        View row = device.waitForRow(list, "王芳");
        TextView badge = row.findViewById(R.id.sms_conv_li_unread_tv);
        assertTrue(badge.isShown());
        // The badge shows one unread message in this conversation.
        assertEquals("1", badge.getText().toString());

        row.performClick();
        SmsDetailActivity thread = device.waitForScreen(SmsDetailActivity.class);
        ListView messages = thread.findViewById(R.id.sms_detail_list);
        device.waitForRow(messages, "明天上午的评审会改到十点。");
        ((EditText) thread.findViewById(R.id.sms_detail_input_content)).setText("好的，十点见。");
        thread.findViewById(R.id.sms_detail_send_region).performClick();
        device.waitForRow(messages, "好的，十点见。");
        // The reply is checked in operator 103's view of the thread with 101, so it reached the
        // receiver's side.
        assertTrue(device.server.call("getMobileMessageDetailList", "oid=103&taid=101").toString().contains("好的，十点见。"));

        device.back();
        device.waitForScreen(SmsConversationActivity.class);
        // pump lets the list reload after back. The row is then found by the reply as its last
        // text, and its badge is hidden because the thread has been read.
        device.pump();
        row = device.waitForRow(list, "好的，十点见。");
        assertTrue(!row.findViewById(R.id.sms_conv_li_unread_tv).isShown());

        ((ViewGroup) conversations.findViewById(R.id.sms_conversation_bottom_create_new)).getChildAt(0).performClick();
        SmsCreateNewActivity create = device.waitForScreen(SmsCreateNewActivity.class);
        create.findViewById(R.id.sms_create_new_add_receiver).performClick();
        ReceiverSelectActivity picker = device.waitForScreen(ReceiverSelectActivity.class);
        ListView tree = picker.findViewById(R.id.select_receiver_first_list);
        device.waitForRow(tree, "行政部").findViewById(R.id.select_receiver_selected_layout).performClick(); // the whole department
        picker.findViewById(R.id.select_receiver_first_btn_confirm).performClick();
        device.waitForScreen(SmsCreateNewActivity.class);
        // Selecting a whole department fills the receiver field with its members, joined by
        // commas.
        assertEquals("陈静,黄强", ((TextView) create.findViewById(R.id.sms_create_new_receiver_region)).getText().toString());
        ((EditText) create.findViewById(R.id.sms_create_new_send_content)).setText("周五下午行政部聚餐。");
        create.findViewById(R.id.sms_create_new_send_region).performClick();
        // After sending, the app returns to the conversation list, which gains a row for a
        // receiver. The server's list for operator 105 holds the text.
        device.waitForScreen(SmsConversationActivity.class);
        device.waitForRow(list, "黄强");
        assertTrue(device.server.call("getMobileMessageList", "oid=105").toString().contains("周五下午行政部聚餐。"));
    }

    /** A finger held on the view (of a list) for a long press, then lifted. */
    private void longPress(View list, View row) {
        device.advance(1000); // the list settled (avatars in)
        // Aims at the middle of the row. y uses row.getTop, which is relative to the list the
        // events are sent to.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // Down and up share the down time t. Between them the clock moves 200 ms past the
        // long-press timeout, so the long-press handler fires before the finger lifts.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        device.advance(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // pump runs what the long press triggered, such as a mode change or a menu dialog.
        device.pump();
    }

    /**
     * A row's avatar opens the colleague's page, except in multi-select; a long press selects, back leaves
     * the mode; select all and delete empties the list.
     * Then a new message is refused without a receiver and without text.
     */
    @Test
    public void conversationsMultiSelectDelete() {
        SmsConversationActivity conversations = device.openFromMe(R.id.pcenter_sms, SmsConversationActivity.class);
        ListView list = conversations.findViewById(R.id.sms_conversation_list);
        View operBar = conversations.findViewById(R.id.sms_conversation_bottom_oper_btns);
        View newBar = conversations.findViewById(R.id.sms_conversation_bottom_create_new);
        assertTrue(newBar.isShown()); // over the select-all / delete bar
        device.waitForRow(list, "李娜").findViewById(R.id.sms_conv_li_avatar_region).performClick();
        TextView name = device.waitForScreen(CustomerDetailActivity.class).findViewById(R.id.customer_detail_name);
        device.waitFor("his page", () -> name.getText().length() > 0);
        assertEquals("李娜", name.getText().toString());
        device.back();
        device.waitForScreen(SmsConversationActivity.class);

        // A long press enters multi-select: the row's select mark shows, and the operation bar
        // replaces the new-message bar.
        longPress(list, device.waitForRow(list, "李娜"));
        assertTrue(rowWith(list, "李娜").findViewById(R.id.sms_conv_li_select).isShown());
        assertTrue(operBar.isShown() && !newBar.isShown());
        rowWith(list, "王芳").findViewById(R.id.sms_conv_li_avatar_region).performClick(); // no page in this mode
        device.pump();
        // The screen on top is still the list, so no detail screen opened.
        assertTrue(device.top() == conversations);
        device.back(); // leaves the mode, not the screen
        assertTrue(newBar.isShown() && !rowWith(list, "李娜").findViewById(R.id.sms_conv_li_select).isShown());

        longPress(list, rowWith(list, "李娜"));
        ((ViewGroup) operBar).getChildAt(0).performClick(); // select all
        device.pump();
        ((ViewGroup) operBar).getChildAt(1).performClick(); // delete
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names a count of 2, so select all picked both conversations.
        assertEquals("确定删除选中的2个对话吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only one adapter item remains once the conversations are gone, so a count of 1 is the
        // emptied list.
        device.waitFor("the list emptied", () -> list.getAdapter().getCount() == 1);
        assertEquals(2, device.server.call("getMobileMessageList", "oid=101").get("RN").getAsInt());

        ((ViewGroup) newBar).getChildAt(0).performClick(); // a new message: no receiver, then no text
        SmsCreateNewActivity create = device.waitForScreen(SmsCreateNewActivity.class);
        // With no receiver, sending is refused with a toast and the compose screen stays.
        create.findViewById(R.id.sms_create_new_send_region).performClick();
        assertEquals("请选择收件人", ShadowToast.getTextOfLatestToast());
        create.findViewById(R.id.sms_create_new_add_receiver).performClick();
        pickDepartment("行政部");
        // With receivers but empty text, sending is refused with a different toast.
        device.waitForScreen(SmsCreateNewActivity.class).findViewById(R.id.sms_create_new_send_region).performClick();
        assertEquals("请输入短信内容", ShadowToast.getTextOfLatestToast());
        // The server's RN value is the same as after the delete, so neither refused send reached
        // the server.
        assertEquals(2, device.server.call("getMobileMessageList", "oid=101").get("RN").getAsInt());
    }

    /**
     * Needs the receiver picker already opened. Selects the named department as a whole on the
     * first-level list and confirms, which returns to the compose screen.
     */
    private void pickDepartment(String name) {
        ReceiverSelectActivity picker = device.waitForScreen(ReceiverSelectActivity.class);
        ListView tree = picker.findViewById(R.id.select_receiver_first_list);
        device.waitForRow(tree, name).findViewById(R.id.select_receiver_selected_layout).performClick();
        picker.findViewById(R.id.select_receiver_first_btn_confirm).performClick();
    }

    /** The thread's long-press menu: delete one message, forward one, delete the whole thread; a push reloads it. */
    @Test
    public void threadMenu() {
        SmsConversationActivity conversations = device.openFromMe(R.id.pcenter_sms, SmsConversationActivity.class);
        ListView list = conversations.findViewById(R.id.sms_conversation_list);
        device.waitForRow(list, "李娜").performClick();
        SmsDetailActivity thread = device.waitForScreen(SmsDetailActivity.class);
        ListView messages = thread.findViewById(R.id.sms_detail_list);

        // Menu item 1 deletes the single message and asks for confirmation first.
        longPress(messages, device.waitForRow(messages, "张经理，报告初稿已发你邮箱。"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor("the message gone", () -> rowWith(messages, "张经理，报告初稿已发你邮箱。") == null);
        // Deletion is one-sided: the message is gone from 101's view of the thread but still in
        // 102's.
        assertTrue(!device.server.call("getMobileMessageDetailList", "oid=101&taid=102").toString().contains("报告初稿"));
        assertTrue(device.server.call("getMobileMessageDetailList", "oid=102&taid=101").toString().contains("报告初稿"));

        sendFromLina("下午三点开会");
        device.waitForRow(messages, "下午三点开会"); // the open thread reloads

        longPress(messages, device.waitForRow(messages, "收到，我今晚看。"));
        // Item 0 forwards, opening the compose screen with the message text already filled in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // forward
        SmsCreateNewActivity forward = device.waitForScreen(SmsCreateNewActivity.class);
        assertEquals("收到，我今晚看。", ((EditText) forward.findViewById(R.id.sms_create_new_send_content)).getText().toString());
        forward.findViewById(R.id.sms_create_new_add_receiver).performClick();
        pickDepartment("行政部");
        device.waitForScreen(SmsCreateNewActivity.class).findViewById(R.id.sms_create_new_send_region).performClick();
        device.waitForScreen(SmsConversationActivity.class);
        device.waitForRow(list, "陈静"); // the list under it reloaded

        device.waitForRow(list, "王芳").performClick();
        thread = device.waitForScreen(SmsDetailActivity.class);
        ListView other = thread.findViewById(R.id.sms_detail_list);
        longPress(other, device.waitForRow(other, "明天上午的评审会改到十点。"));
        // The whole thread is removed and the app returns straight to the conversation list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // delete the thread
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitForScreen(SmsConversationActivity.class);
        assertTrue(rowWith(list, "王芳") == null);
        // The server's conversation list for 101 no longer holds that colleague either.
        assertTrue(!device.server.call("getMobileMessageList", "oid=101").toString().contains("王芳"));
    }

    /** A thread opened offline has no list yet; a message pushed once the network is back fills it. */
    @Test
    public void threadOpenedOfflineFillsOnPush() {
        SmsConversationActivity conversations = device.openFromMe(R.id.pcenter_sms, SmsConversationActivity.class);
        View row = device.waitForRow(conversations.findViewById(R.id.sms_conversation_list), "李娜");
        // The network is off only while the thread opens, so its first load fails. It is back on
        // before the push, so the reload that the push triggers can succeed.
        device.setNetwork(false);
        row.performClick();
        SmsDetailActivity thread = device.waitForScreen(SmsDetailActivity.class);
        device.setNetwork(true);
        sendFromLina("下午三点开会");
        device.waitForRow(thread.findViewById(R.id.sms_detail_list), "下午三点开会");
    }

    /** 李娜 sends 张伟 a message, and its push arrives. */
    private void sendFromLina(String text) {
        // Records a message from 102 to 101 on the server. The text goes into the query string as
        // given. The push body that follows carries the same sender id, 102.
        device.server.call("sendMobileMessage", "senderId=102&receiverIds=101&content=" + text);
        Device.app().startService(new Intent(Device.app(), CustomPushIntentService.class).putExtra("body",
                "{\"extra\":{\"type\":\"4\",\"msgTitle\":\"李娜 给你发了消息\",\"msgContent\":\"内容\",\"senderId\":\"102\"}}"));
    }
}
