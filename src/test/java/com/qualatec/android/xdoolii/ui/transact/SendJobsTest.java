/*
 * Robolectric tests that drive the reward-sending screens through their real activities and then
 * read the server's records back with device.server.call to check balances, feed rows and stored
 * uploads. Each test logs in through a Device, taps views, waits for screens and async loads with
 * waitFor and pump, and reads toasts and dialogs through Robolectric shadows. The helpers below
 * find list rows, click adapter positions, fetch stored files, read balances and hold AsyncTask
 * work so that it runs at a chosen moment. State outlives single screens: the DepartMember
 * singleton holds picked receivers, and UploadBitmap keeps static counts of upload copies.
 */
package com.qualatec.android.xdoolii.ui.transact;

import static com.qualatec.android.xdoolii.Device.find;
import static com.qualatec.android.xdoolii.Device.picture;
import static com.qualatec.android.xdoolii.Device.rowWith;
import static com.qualatec.android.xdoolii.Device.tapName;
import static com.qualatec.android.xdoolii.Device.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qualatec.android.thirdlib.uploadpic.ImageSelectActivity;
import com.qualatec.android.thirdlib.uploadpic.UploadBitmap;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.loader.GetGamBitsAsyncLoader;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.common.Recorder;
import com.qualatec.android.xdoolii.ui.navicenter.distribute.DistributeActivity;
import com.qualatec.android.xdoolii.ui.transact.reciver.ReceiverSearchActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.GambitsSelectActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverDeleteActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverSelectActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReasonSelectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Sending a reward (centre button, a colleague's page, department distribution) and the colleague picker. */
@RunWith(RobolectricTestRunner.class)
public class SendJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own Device,
     * which tearDown closes.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        // An @After method runs after failing tests too, so the Device is closed whatever the
        // test's outcome.
        device.close();
    }

    /** A fragment's list (the support library wraps a fragment's view). */
    static ListView list(View v) {
        // Returns the view itself when it is already a ListView; otherwise it takes the first
        // child of the wrapper. Any other layout throws ClassCastException here.
        return (ListView) (v instanceof ListView ? v : ((ViewGroup) v).getChildAt(0));
    }

    static View byText(android.app.Activity a, String text) {
        // The search starts at the window's decor view rather than the content view, so it covers
        // the whole window's tree.
        return find(a.getWindow().getDecorView(), text);
    }

    static void clickItem(android.widget.AbsListView list, int pos) {
        // getChildAt takes an index among the views on screen, not an adapter position, so the
        // first visible position is subtracted; for example, position 3 with position 1 at the top
        // is child 2. performItemClick then calls the list's item listener with the adapter
        // position and row id.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
    }

    /** A file the stand-in server holds (what getImage.do serves). */
    byte[] serverFile(String name) throws IOException {
        // The key is the Base64 of "filename=<name>" in UTF-8. It is URL-encoded next because
        // Base64 output can contain '+', '/' and '=', which have meaning in a query string.
        String key = java.util.Base64.getEncoder().encodeToString(("filename=" + name).getBytes("UTF-8"));
        java.net.URL url = new java.net.URL(device.server.serverPath() + "v4_getImage.do?key=" + java.net.URLEncoder.encode(key, "UTF-8"));
        // try-with-resources closes the stream even when the read fails; readAllBytes returns the
        // whole body.
        try (java.io.InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    static JsonObject newestFeedRow(Device device) {
        // Asks for a single row, and the first row of LISTB is taken as the newest send. get(0)
        // throws when the list comes back empty.
        return device.server.call("getAllGiftMessageV45", "cid=1&oid=101&id=-1&pageSize=1&searchType=0")
                .getAsJsonArray("LISTB").get(0).getAsJsonObject();
    }

    static int balance(Device device, int oid) {
        // type=2 gives the balance the tests compare with a person's amounts; the distribution
        // test reads type=1 with the same oid for the department's balance.
        return device.server.call("getBalance", "oid=" + oid + "&type=2").get("balance").getAsInt();
    }

    /** The "sent" dialog the send screen shows on success. */
    android.app.Dialog successDialog(TransactActivity send) {
        // Waits until the fragment exists, because before that findFragmentByTag returns null and
        // the cast and getDialog below would fail.
        device.waitFor("the success dialog", () -> send.getSupportFragmentManager().findFragmentByTag("CustomOKDialog") != null);
        return ((android.support.v4.app.DialogFragment) send.getSupportFragmentManager().findFragmentByTag("CustomOKDialog")).getDialog();
    }

    /** The user taps a text field (Robolectric reports the focused view only when told). */
    static void tapField(android.app.Activity a, EditText field) {
        field.requestFocus();
        shadowOf(a).setCurrentFocus(field);
    }

    /**
     * Sending from the centre button: a colleague from the picker, a reason from the two-level list, a preset amount,
     * text with a face and a phrase, two gallery pictures and a kept voice memo; the server moves the balance and
     * holds the pictures and the memo with its length; the feed shows the send.
     */
    @Test
    public void sendFromCentreButton() throws Exception {
        // Index 0 of the picker grid is the camera tile, so these two pictures appear at positions
        // 1 and 2, in this order.
        device.gallery(picture("red.jpg", 40, 30, Color.RED), picture("blue.jpg", 30, 40, Color.BLUE));
        TuanDuiBaoActivity main = device.login("zhangwei");
        main.findViewById(R.id.navi_item_present).performClick();
        TransactActivity send = device.waitForScreen(TransactActivity.class);
        // The logged-in user starts at 500, which the balance checks at the end reduce by the
        // amount sent.
        assertEquals("500", ((TextView) send.findViewById(R.id.transact_currency_num_txt)).getText().toString());

        send.findViewById(R.id.transact_add_receiver).performClick();
        ReceiverSelectActivity pick = device.waitForScreen(ReceiverSelectActivity.class);
        ListView first = (ListView) pick.findViewById(R.id.select_receiver_first_list);
        // The member tree loads in the background; clicking before rows exist would find nothing.
        device.waitFor("the member tree", () -> first.getChildCount() > 0);
        withText(first, "研发部").performClick();
        // The pump lets the department's member list fill in before a member is looked up in it.
        device.pump();
        withText((ListView) pick.findViewById(R.id.select_receiver_more_list), "刘洋").performClick();
        device.pump();
        pick.findViewById(R.id.select_receiver_more_btn_confirm).performClick();
        device.waitForScreen(TransactActivity.class);
        assertEquals("刘洋", ((TextView) send.findViewById(R.id.transact_receiver_region)).getText().toString());

        send.findViewById(R.id.transact_reason_select).performClick();
        ReasonSelectActivity reason = device.waitForScreen(ReasonSelectActivity.class);
        // The first level has three titles; position 1 is chosen, and the first entry of its
        // second level is the reason checked below.
        device.waitFor("reasons", () -> list(reason.findViewById(R.id.reason_first_title_list)).getChildCount() == 3);
        clickItem(list(reason.findViewById(R.id.reason_first_title_list)), 1);
        device.pump();
        clickItem(list(reason.findViewById(R.id.reason_second_content_list)), 0);
        device.waitForScreen(TransactActivity.class);
        assertEquals("超额完成", ((TextView) send.findViewById(R.id.transact_reason_select)).getText().toString());

        send.findViewById(R.id.transact_currency_num_txt).performClick();
        device.pump();
        // The amount picker is a popup window, so it is reached through the application shadow's
        // latest popup rather than the activity's views.
        shadowOf(Device.app()).getLatestPopupWindow().getContentView().findViewById(R.id.popwin_numselect_5).performClick();
        device.pump();
        assertEquals("5", ((EditText) send.findViewById(R.id.transact_num_input)).getText().toString());

        EditText content = (EditText) send.findViewById(R.id.transact_content_input);
        tapField(send, content);
        content.setText("谢谢支持");
        content.setSelection(content.length());
        byText(send, "表情").performClick();
        device.pump();
        android.support.v4.view.ViewPager faces = (android.support.v4.view.ViewPager) send.findViewById(R.id.transact_face_view_pager);
        GridView faceGrid = (GridView) faces.getChildAt(0).findViewById(R.id.frg_face_gridview);
        // The first face cell inserts its bracketed code, "[爱你]", at the cursor.
        faceGrid.getChildAt(0).performClick();
        byText(send, "常用语").performClick();
        GambitsSelectActivity gambit = device.waitForScreen(GambitsSelectActivity.class);
        device.waitFor("phrases", () -> list(gambit.findViewById(R.id.gambit_second_content_list)).getChildCount() > 0);
        clickItem(list(gambit.findViewById(R.id.gambit_second_content_list)), 0);
        device.waitForScreen(TransactActivity.class);
        assertEquals("谢谢支持[爱你]谢谢你的帮助！", content.getText().toString());

        send.findViewById(R.id.transact_add_img).performClick();
        ImageSelectActivity images = device.waitForScreen(ImageSelectActivity.class);
        GridView grid = (GridView) images.findViewById(R.id.gridview);
        grid.getChildAt(1).findViewById(R.id.image).performClick();
        grid.getChildAt(2).findViewById(R.id.image).performClick();
        images.findViewById(R.id.choose_img_finish).performClick();
        device.waitForScreen(TransactActivity.class);
        // One upload copy is made per picked picture, and they are made in the background, hence
        // the wait for a count of 2.
        device.waitFor("upload copies", () -> UploadBitmap.getCreatedCount() == 2);

        send.findViewById(R.id.transact_voice).performClick();
        send.findViewById(R.id.voice_record_img).performClick();
        // Moving the clock 3000 ms between the two taps makes a three-second take, which shows as
        // 3" and is stored as sendVoicesTime 3.
        device.advance(3000);
        send.findViewById(R.id.voice_record_img).performClick();
        // The file at the recorder's allName is filled with AMR-headed bytes before sending, so an
        // actual memo file exists to be uploaded.
        try (FileOutputStream out = new FileOutputStream(Recorder.getInstance().allName)) {
            out.write("#!AMR\n voice".getBytes("ISO-8859-1")); // what the microphone recorded
        }
        send.findViewById(R.id.voice_send).performClick();
        device.pump();
        assertEquals("3\"", ((TextView) send.findViewById(R.id.save_voice_play_text)).getText().toString());

        // The receiver's balance is read before the send so that the check afterwards is relative
        // to it.
        int liuyang = balance(device, 104);
        send.findViewById(R.id.transact_send).performClick();
        android.app.Dialog ok = successDialog(send);
        assertEquals("已成功赠送给刘洋5个咕力", ((TextView) ok.findViewById(R.id.dialog_ok_content)).getText().toString());
        // 500 - 5 = 495 for the sender.
        assertEquals(495, balance(device, 101));
        assertEquals(liuyang + 5, balance(device, 104));
        JsonObject sent = newestFeedRow(device);
        assertEquals("刘洋", sent.get("receiverName").getAsString());
        assertEquals("超额完成", sent.get("sendReason").getAsString());
        assertEquals("谢谢支持[爱你]谢谢你的帮助！", sent.get("sendContent").getAsString());
        assertEquals(3, sent.get("sendVoicesTime").getAsInt());
        JsonArray imgs = sent.getAsJsonArray("sendImgs");
        assertEquals(2, imgs.size());
        // Width, height and colour of each stored picture, in pick order: red 40x30, then blue
        // 30x40.
        int[][] expected = {{40, 30, Color.RED}, {30, 40, Color.BLUE}};
        for (int i = 0; i < 2; i++) {
            byte[] b = serverFile(imgs.get(i).getAsJsonObject().get("imgName").getAsString());
            Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
            assertEquals(expected[i][0], bmp.getWidth());
            assertEquals(expected[i][1], bmp.getHeight());
            // The centre pixel is sampled because JPEG compression blurs colours near the edges
            // more.
            int px = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
            // JPEG is lossy, so each colour channel may differ from the drawn colour by up to 8.
            assertEquals(Color.red(expected[i][2]), Color.red(px), 8);
            assertEquals(Color.blue(expected[i][2]), Color.blue(px), 8);
        }

        ok.findViewById(R.id.dialog_ok).performClick();
        device.waitForScreen(TuanDuiBaoActivity.class);
        TextView header = (TextView) main.findViewById(R.id.homepage_currency_num_txt);
        // The header refreshes asynchronously after the dialog closes, so it is polled until it
        // reads the new balance.
        device.waitFor("the balance header", () -> "495".equals(header.getText().toString()));
        device.waitFor("the send at the top of the feed", () -> {
            View top = main.findViewById(R.id.trans_info_li_info);
            // The top feed row may not exist yet while the feed reloads, hence the null check
            // before the text comparison.
            return top != null && ((TextView) top).getText().toString().equals("张伟 赠送给 刘洋 5 个咕力");
        });
    }

    /**
     * Sending from a colleague's page: the colleague is fixed; the screen refuses a send without reason, amount or
     * text, shows the server's refusal of an amount above the balance, then sends.
     */
    @Test
    public void sendToFixedColleagueAfterRefusals() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        // The feed has to show at least one row before a name in it can be tapped.
        device.waitFor("the feed", () -> main.findViewById(R.id.trans_info_li_info) != null);
        // tapName taps the colleague's name inside the feed line's text, which opens that
        // colleague's page.
        tapName((TextView) main.findViewById(R.id.trans_info_li_info), "李娜");
        com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity page =
                device.waitForScreen(com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity.class);
        device.waitFor("the colleague's page", () -> "李娜".equals(((TextView) page.findViewById(R.id.customer_detail_name)).getText().toString()));
        page.findViewById(R.id.customer_detail_btn_transact).performClick();
        TransactActivity send = device.waitForScreen(TransactActivity.class);
        TextView receiver = (TextView) send.findViewById(R.id.transact_receiver_region);
        assertEquals("李娜", receiver.getText().toString());
        // With a fixed receiver, the add button is hidden and the receiver field does not respond
        // to taps.
        assertEquals(View.GONE, send.findViewById(R.id.transact_add_receiver).getVisibility());
        assertEquals(false, receiver.isClickable());

        send.findViewById(R.id.transact_send).performClick();
        // The checks run in a fixed order, reason first, then amount, then text, and each refusal
        // is a toast with nothing sent.
        assertEquals("请选择赠送理由", ShadowToast.getTextOfLatestToast());
        send.findViewById(R.id.transact_reason_select).performClick();
        ReasonSelectActivity reason = device.waitForScreen(ReasonSelectActivity.class);
        // Opened for a fixed colleague, the reason screen's second-level list already holds three
        // entries; position 2 is the reason checked at the end.
        device.waitFor("reasons", () -> list(reason.findViewById(R.id.reason_second_content_list)).getChildCount() == 3);
        clickItem(list(reason.findViewById(R.id.reason_second_content_list)), 2);
        device.waitForScreen(TransactActivity.class);
        EditText num = (EditText) send.findViewById(R.id.transact_num_input);
        send.findViewById(R.id.transact_send).performClick();
        assertEquals("请输入赠送数量", ShadowToast.getTextOfLatestToast());
        // An amount of 0 is refused with the same toast as an empty amount.
        num.setText("0");
        send.findViewById(R.id.transact_send).performClick();
        assertEquals("请输入赠送数量", ShadowToast.getTextOfLatestToast());
        // 600 is above the 500 balance but passes the screen's own checks; only the server refuses
        // it, and only once text is present.
        num.setText("600");
        send.findViewById(R.id.transact_send).performClick();
        assertEquals("请输入赠言", ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.transact_content_input)).setText("周末加班辛苦了");
        send.findViewById(R.id.transact_send).performClick();
        device.waitFor("the server's refusal", () -> "余额不足，当前余额 500 个咕力".equals(ShadowToast.getTextOfLatestToast()));
        // The send button is enabled again after the refusal, so a second attempt is possible.
        assertEquals(true, send.findViewById(R.id.transact_send).isEnabled());

        int lina = balance(device, 102);
        num.setText("8");
        send.findViewById(R.id.transact_send).performClick();
        successDialog(send).findViewById(R.id.dialog_ok).performClick();
        device.waitForScreen(com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity.class);
        // 500 - 8 = 492: only the successful send moved money.
        assertEquals(492, balance(device, 101));
        assertEquals(lina + 8, balance(device, 102));
        JsonObject sent = newestFeedRow(device);
        assertEquals("李娜", sent.get("receiverName").getAsString());
        assertEquals("主动分担", sent.get("sendReason").getAsString());
        assertEquals("周末加班辛苦了", sent.get("sendContent").getAsString());
    }

    /**
     * The picker: oneself is refused; a department's tick takes its members but oneself; search adds a colleague;
     * the receiver region removes picked ones; leaving the filled form asks first. Then the per-use limit, in
     * the picker as the task transfer opens it (one colleague at most). Ticks made after the member tree is
     * reloaded under the open picker count.
     */
    @Test
    public void pickSearchRemoveAndLimit() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        main.findViewById(R.id.navi_item_present).performClick();
        TransactActivity send = device.waitForScreen(TransactActivity.class);
        send.findViewById(R.id.transact_receiver_region).performClick();
        ReceiverSelectActivity pick = device.waitForScreen(ReceiverSelectActivity.class);
        ListView first = (ListView) pick.findViewById(R.id.select_receiver_first_list);
        device.waitFor("the member tree", () -> first.getChildCount() > 0);
        withText(first, "研发部").performClick();
        device.pump();
        // Ticking oneself is refused with a toast and leaves the selection unchanged.
        withText((ListView) pick.findViewById(R.id.select_receiver_more_list), "张伟").performClick();
        assertEquals("不能选择自己", ShadowToast.getTextOfLatestToast());
        withText((ListView) pick.findViewById(R.id.select_receiver_more_list), "刘洋").performClick();
        // back returns from the department's members to the first level; the tick on the colleague
        // remains.
        device.back();
        device.pump();
        // The singleton's receiver data is rebuilt while the picker is open; ticks made afterwards
        // must still count.
        DepartMember.getInstance().resetReceiverData(main); // as the main screen does 3 s after it opens
        withText(first, "研发部").findViewById(R.id.select_receiver_selected_layout).performClick();
        device.pump();
        // The department has four members; the tick takes the three besides oneself, including the
        // colleague ticked earlier, so it reads 3/4 and the confirm button shows 3.
        assertEquals("(3/4)", ((TextView) withText(first, "研发部").findViewById(R.id.select_receiver_li_num)).getText().toString());
        Button confirm = (Button) pick.findViewById(R.id.select_receiver_first_btn_confirm);
        assertEquals("确定(3)", confirm.getText().toString());

        pick.findViewById(R.id.select_receiver_first_search).performClick();
        ReceiverSearchActivity search = device.waitForScreen(ReceiverSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_receiver_input)).setText("王");
        device.pump();
        ListView found = (ListView) search.findViewById(R.id.search_receiver_list);
        // Exactly one member matches "王"; choosing it returns to the picker with a count of four.
        assertEquals(1, found.getAdapter().getCount());
        clickItem(found, 0);
        device.waitForScreen(ReceiverSelectActivity.class);
        assertEquals("确定(4)", confirm.getText().toString());
        confirm.performClick();
        device.waitForScreen(TransactActivity.class);
        TextView receivers = (TextView) send.findViewById(R.id.transact_receiver_region);
        // The receivers are joined with commas in the order the field shows them.
        assertEquals("李娜,赵敏,刘洋,王芳", receivers.getText().toString());

        receivers.performClick();
        ReceiverDeleteActivity remove = device.waitForScreen(ReceiverDeleteActivity.class);
        ListView picked = (ListView) remove.findViewById(R.id.delete_receiver_list);
        byText(remove, "删除").performClick();
        // Delete with nothing ticked only shows a toast and keeps the screen open.
        assertEquals("请先选择要删除的接收人", ShadowToast.getTextOfLatestToast());
        // Rows 1 and 3 are the second and fourth names, so the first and third remain.
        clickItem(picked, 1);
        clickItem(picked, 3);
        byText(remove, "删除").performClick();
        device.waitForScreen(TransactActivity.class);
        assertEquals("李娜,刘洋", receivers.getText().toString());

        device.back();
        // Leaving a form with content asks first; the positive button discards it and returns to
        // the main screen.
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("内容尚未发送，确定放弃吗？", shadowOf(discard).getMessage().toString());
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitForScreen(TuanDuiBaoActivity.class);

        // Opened for a task transfer with a limit of 1, the picker refuses a confirm with more
        // receivers than that.
        ReceiverSelectActivity.startReceiverSelectForMyAttention(main, ReceiverSelectActivity.SELECT_TYPE_TRANSFER, 1);
        ReceiverSelectActivity transfer = device.waitForScreen(ReceiverSelectActivity.class);
        ListView top = (ListView) transfer.findViewById(R.id.select_receiver_first_list);
        device.waitFor("the member tree", () -> top.getChildCount() > 0);
        // The tree is reloaded again after it has shown, to check that ticks on the reloaded data
        // still count.
        DepartMember.getInstance().resetReceiverData(main);
        withText(top, "市场部").findViewById(R.id.select_receiver_selected_layout).performClick();
        transfer.findViewById(R.id.select_receiver_first_btn_confirm).performClick();
        device.pump();
        assertEquals("最多只能选择1人", ShadowToast.getTextOfLatestToast());
        // After the refusal the picker stays on top instead of returning a result.
        assertSame(transfer, device.top());
    }

    /**
     * Background work started during the given steps waits until they are done, as it does on a device behind a
     * slow download; then it runs and its answers are delivered.
     */
    private void withBackgroundWorkHeld(Runnable steps) {
        List<Runnable> held = new ArrayList<>();
        // Every task submitted from now on is stored in the list instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        steps.run();
        // The default executor is restored before the held work runs, so any task that work starts
        // runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks run in the order they were submitted; the pump then delivers their
        // results on the main looper.
        held.forEach(Runnable::run);
        device.pump();
    }

    /** The picker turned while it fetches the member tree: the turned picker shows the tree, its wait dialog gone. */
    @Test
    public void pickerTurnedWhileTheTreeLoads() {
        device.login("zhangwei").findViewById(R.id.navi_item_present).performClick();
        TransactActivity send = device.waitForScreen(TransactActivity.class);
        // The tap opens the picker and starts the tree download; the download is held until after
        // the rotation.
        ReceiverSelectActivity pick = turnedWhileTheTreeLoads(() -> send.findViewById(R.id.transact_receiver_region).performClick());
        assertNotNull(rowWith(pick.findViewById(R.id.select_receiver_first_list), "研发部"));
        // The wait dialog from the first picker must not still be showing once the rotated picker
        // has the tree.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The refresh button asks first; its confirm button then starts a second download, which
        // is also held across a rotation.
        pick.findViewById(R.id.select_receiver_first_refresh_btn).performClick(); // the refresh button's download
        device.pump();
        pick = turnedWhileTheTreeLoads(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertNotNull(rowWith(pick.findViewById(R.id.select_receiver_first_list), "研发部"));
    }

    private ReceiverSelectActivity turnedWhileTheTreeLoads(Runnable startLoad) {
        withBackgroundWorkHeld(() -> {
            startLoad.run();
            device.waitForScreen(ReceiverSelectActivity.class);
            // The rotation happens while the download is still waiting, so its results arrive
            // after the activity has been rebuilt.
            device.rotate();
        });
        // Rotation replaces the activity, so the picker on top now is a new instance, not the one
        // that started the load.
        return device.top(ReceiverSelectActivity.class);
    }

    /** A loader stopped while its work still waits to begin (the topic picker closed at once) calls nobody back. */
    @Test
    public void loaderStoppedBeforeItsWorkBeginsCallsNobodyBack() {
        device.login("zhangwei");
        List<Integer> answers = new ArrayList<>();
        GetGamBitsAsyncLoader loader = new GetGamBitsAsyncLoader(Device.app(), (retId, data, msg) -> answers.add(retId));
        withBackgroundWorkHeld(() -> {
            // Requesting and stopping inside the held block means the stop comes before the work
            // has begun.
            loader.requestData();
            loader.stopTask(true);
        });
        // Neither a result nor an error reached the callback.
        assertEquals(List.of(), answers);
    }

    /**
     * Sending as a department distribution (from the distribute screen, for its result): oneself may be picked;
     * the department's balance drops by amount x receivers and the distribute screen shows it.
     */
    @Test
    public void distributeToWholeDepartment() {
        // The distribute screen is opened from the personal centre, so its result comes back to it
        // after the send.
        DistributeActivity distribute = device.openFromMe(R.id.pcenter_distribute, DistributeActivity.class);
        TextView deptBalance = (TextView) distribute.findViewById(R.id.depart_distribute_balance);
        // The department starts with 1960, and the send screen shows that figure instead of the
        // personal 500.
        device.waitFor("the department balance", () -> deptBalance.getText().toString().equals("研发部余额：1960个咕力"));
        distribute.findViewById(R.id.depart_distribute).performClick();
        TransactActivity send = device.waitForScreen(TransactActivity.class);
        assertEquals("部门分配", ((TextView) send.findViewById(R.id.transact_title)).getText().toString());
        assertEquals("1960", ((TextView) send.findViewById(R.id.transact_currency_num_txt)).getText().toString());

        send.findViewById(R.id.transact_add_receiver).performClick();
        ReceiverSelectActivity pick = device.waitForScreen(ReceiverSelectActivity.class);
        ListView first = (ListView) pick.findViewById(R.id.select_receiver_first_list);
        device.waitFor("the member tree", () -> first.getChildCount() > 0);
        // In this mode the department's tick includes oneself, giving four receivers.
        withText(first, "研发部").findViewById(R.id.select_receiver_selected_layout).performClick();
        pick.findViewById(R.id.select_receiver_first_btn_confirm).performClick();
        device.waitForScreen(TransactActivity.class);
        assertEquals("李娜,赵敏,张伟,刘洋", ((TextView) send.findViewById(R.id.transact_receiver_region)).getText().toString());
        send.findViewById(R.id.transact_reason_select).performClick();
        ReasonSelectActivity reason = device.waitForScreen(ReasonSelectActivity.class);
        device.waitFor("reasons", () -> list(reason.findViewById(R.id.reason_second_content_list)).getChildCount() == 3);
        // Position 1 of the three second-level reasons is used; the test does not check its text.
        clickItem(list(reason.findViewById(R.id.reason_second_content_list)), 1);
        device.waitForScreen(TransactActivity.class);
        ((EditText) send.findViewById(R.id.transact_num_input)).setText("10");
        ((EditText) send.findViewById(R.id.transact_content_input)).setText("本月目标达成");
        send.findViewById(R.id.transact_send).performClick();
        successDialog(send).findViewById(R.id.dialog_ok).performClick();
        device.waitForScreen(DistributeActivity.class);
        // 1960 - 10 x 4 receivers = 1920.
        device.waitFor("the department balance", () -> deptBalance.getText().toString().equals("研发部余额：1920个咕力"));
        assertEquals(1920, device.server.call("getBalance", "oid=101&type=1").get("balance").getAsInt());
        // The sender was one of the four receivers, so the personal balance goes from 500 to 510.
        assertEquals(510, balance(device, 101));
    }

    /** Ticks the gallery pictures at the given grid positions (0 is the camera tile) and finishes. */
    void pickPictures(int... positions) {
        // Picking only starts once the picture picker is on top.
        ImageSelectActivity images = device.waitForScreen(ImageSelectActivity.class);
        GridView grid = (GridView) images.findViewById(R.id.gridview);
        for (int p : positions) {
            // Positions are grid indexes, with 0 being the camera tile, and ticks are made in the
            // order given.
            grid.getChildAt(p).findViewById(R.id.image).performClick();
        }
        images.findViewById(R.id.choose_img_finish).performClick();
        // Returns once the picker has closed and the send screen is back on top.
        device.waitForScreen(TransactActivity.class);
    }

    /**
     * The send screen's pictures: an unreadable pick is dropped with a toast; preview and remove; a camera shot; at most
     * four. Then the voice memo: a take of a second is refused; a kept memo alone asks before leaving, and
     * after deleting it the screen closes without asking.
     */
    @Test
    public void picturesAndVoiceMemo() throws Exception {
        // A file in DCIM that no decoder can read, placed among the gallery pictures.
        File bad = new File(Environment.getExternalStorageDirectory(), "DCIM/bad.jpg");
        bad.getParentFile().mkdirs();
        java.nio.file.Files.write(bad.toPath(), "not a picture".getBytes("UTF-8"));
        // Grid positions 1 to 5 are red, the unreadable file, blue, green and yellow; position 0
        // is the camera tile.
        device.gallery(picture("red.jpg", 40, 30, Color.RED), bad, picture("blue.jpg", 30, 40, Color.BLUE),
                picture("green.jpg", 20, 20, Color.GREEN), picture("yellow.jpg", 20, 20, Color.YELLOW));
        TuanDuiBaoActivity main = device.login("zhangwei");
        main.findViewById(R.id.navi_item_present).performClick();
        TransactActivity send = device.waitForScreen(TransactActivity.class);
        GridView picked = (GridView) send.findViewById(R.id.transact_pic_gridview);

        send.findViewById(R.id.transact_add_img).performClick();
        // Picks red, the unreadable file and blue; the bad one is dropped with a toast, leaving
        // two upload copies.
        pickPictures(1, 2, 3);
        device.waitFor("the unreadable picture's toast", () -> "有1张图片无法使用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, UploadBitmap.getCreatedCount());
        assertEquals(3, picked.getAdapter().getCount()); // two pictures and "+"

        // Tapping a picture opens its preview; deleting it there and leaving drops both the
        // thumbnail and its upload copy.
        clickItem(picked, 0);
        com.qualatec.android.thirdlib.uploadpic.PhotoActivity preview =
                device.waitForScreen(com.qualatec.android.thirdlib.uploadpic.PhotoActivity.class);
        preview.findViewById(R.id.photo_bt_del).performClick();
        preview.findViewById(R.id.photo_bt_exit).performClick();
        device.waitForScreen(TransactActivity.class);
        device.waitFor("one picture left", () -> picked.getAdapter().getCount() == 2);
        assertEquals(1, UploadBitmap.getCreatedCount());

        // With one picture shown, position 1 is the "+" tile, which opens the picture picker
        // again.
        clickItem(picked, 1);
        ImageSelectActivity images = device.waitForScreen(ImageSelectActivity.class);
        ((GridView) images.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.griditem_image_area_takephoto).performClick();
        device.waitForScreen(TransactActivity.class);
        // The camera tile sends an image-capture intent out of the app, recorded as the last entry
        // of device.outside.
        android.content.Intent camera = device.outside.get(device.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // takePicture provides a 24x24 black shot before the capture result is delivered to the
        // send screen.
        device.takePicture(24, 24, Color.BLACK);
        shadowOf(send).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        device.waitFor("the camera shot", () -> UploadBitmap.getCreatedCount() == 2);

        // With two pictures shown, position 2 is the "+" tile.
        clickItem(picked, 2);
        // Three picks with only two places left: the toast reports the limit, and the first two
        // picks, green and yellow, fill the four places.
        pickPictures(4, 5, 1);
        assertEquals("最多还能选择2张图片", ShadowToast.getTextOfLatestToast());
        device.waitFor("four pictures", () -> UploadBitmap.getCreatedCount() == 4);
        assertEquals(4, picked.getAdapter().getCount()); // no "+" any more
        device.back();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitForScreen(TuanDuiBaoActivity.class);
        // Leaving through the discard dialog resets the count of pictures chosen for upload to
        // zero.
        assertEquals(0, UploadBitmap.getSelectUploadCount());

        main.findViewById(R.id.navi_item_present).performClick();
        send = device.waitForScreen(TransactActivity.class);
        // The content field holds focus when the voice panel opens, as a user's tap on it would
        // leave it.
        tapField(send, (EditText) send.findViewById(R.id.transact_content_input));
        send.findViewById(R.id.transact_voice).performClick();
        View record = send.findViewById(R.id.voice_record_img);
        record.performClick();
        // A one-second take is refused as too short; the next take lasts 2000 ms and is kept.
        device.advance(1000);
        record.performClick();
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        record.performClick();
        device.advance(2000);
        record.performClick();
        send.findViewById(R.id.voice_send).performClick();
        device.pump();
        // The current latest dialog is kept so the check below proves that back opened a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        device.back();
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, discard);
        assertEquals("内容尚未发送，确定放弃吗？", shadowOf(discard).getMessage().toString());
        // The negative button keeps the screen open with the memo in place.
        discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        send.findViewById(R.id.delete_voice).performClick();
        // Deleting the memo asks first; once confirmed, the saved-memo row is hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();
        assertEquals(View.GONE, send.findViewById(R.id.transact_menu_saved_voice).getVisibility());
        // With nothing left on the form, back closes the screen without asking.
        device.back();
        device.waitForScreen(TuanDuiBaoActivity.class);
    }
}
