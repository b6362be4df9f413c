/*
 * Robolectric tests that drive the app's home screen through a shared Device helper: each test
 * logs in as zhangwei, acts on real views (taps, long presses, drags, hand-built touch events) and
 * then checks both what the screens show and what the fake server now holds, through
 * device.server.call. Server calls made directly by a test bypass the app, so the UI only reflects
 * them after a refresh, a pull or a push. The static helpers force list layout and read rows by
 * adapter position. Adapter position 0 is a header in these lists, so data rows start at position
 * 1.
 */
package com.qualatec.android.xdoolii.ui.navihome;

import static com.qualatec.android.xdoolii.Device.listIn;
import static com.qualatec.android.xdoolii.Device.tapName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.navihome.account.CustomerAccountDetailsActivity;
import com.qualatec.android.xdoolii.ui.navihome.detail.SendDetailActivity;
import com.qualatec.android.xdoolii.request.request.TransactRequest;
import com.qualatec.android.xdoolii.ui.common.Recorder;
import com.qualatec.android.xdoolii.ui.navihome.viewpic.HomepageImagePagerActivity;
import com.qualatec.android.xdoolii.umeng.CustomPushIntentService;
import com.qualatec.android.xdoolii.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** The balance header and statement, the home feed "all" and "mine", a send's detail, its photos. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own Device and
     * server state.
     */
    private final Device device = new Device();

    /**
     * Runs after every test, including failing ones, so no Device is left open for the next test.
     */
    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Throws if the id is missing from the row or names a view that is not a TextView, which makes
     * a wrong id fail loudly.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The home list (the PTR view's list) and its row at adapter position. */
    static ListView feed(TuanDuiBaoActivity main) {
        return listIn(main.findViewById(R.id.base_trans_info_list));
    }

    /**
     * Returns the laid-out child for an adapter position, or null if that position still isn't on
     * screen after the scroll.
     */
    static View row(ListView list, int position) {
        // Selecting the position scrolls the list so that position's view is created at the next
        // layout.
        list.setSelection(position);
        // Measuring with EXACTLY at the list's current size keeps its bounds unchanged but forces
        // the children to be rebuilt now, without waiting for a layout pass on the looper.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Children are indexed from the first visible position. For example, with first visible
        // 20, position 22 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The header's tap refreshes the balance from the server and opens the statement; a tap outside closes it. */
    @Test
    public void balanceHeaderAndStatement() {
        // Opening balance is 500. The server call below changes it only on the server, so the
        // header keeps showing 500 until the app asks again.
        TuanDuiBaoActivity main = device.login("zhangwei");
        TextView header = (TextView) main.findViewById(R.id.homepage_currency_num_txt);
        assertEquals("500", header.getText().toString());
        // Sender 102 gives 7 to user 101, the logged-in user, so the statement's newest entry is
        // +7, giving 500 + 7 = 507.
        device.server.call("send", "sendId=102&receiverIds=101&count=7&reason=211&content=谢谢帮忙");

        main.findViewById(R.id.homepage_currency_num_region).performClick();
        CustomerAccountDetailsActivity statement = device.waitForScreen(CustomerAccountDetailsActivity.class);
        ListView rows = (ListView) statement.findViewById(R.id.customer_account_details_list);
        device.waitFor("the statement", () -> rows.getChildCount() > 2);
        // Row 0 of the statement is a day heading. Rows 1 and 2 are the new +7 and an earlier -10
        // gift to 李娜.
        assertEquals("今天", text(rows.getChildAt(0), R.id.customer_account_details_li_time));
        assertEquals("李娜 赠送", text(rows.getChildAt(1), R.id.customer_account_details_li_content));
        assertEquals("+7", text(rows.getChildAt(1), R.id.customer_account_details_li_count));
        assertEquals("507", text(rows.getChildAt(1), R.id.customer_account_details_li_balance));
        assertEquals("赠送给 李娜", text(rows.getChildAt(2), R.id.customer_account_details_li_content));
        assertEquals("-10", text(rows.getChildAt(2), R.id.customer_account_details_li_count));

        ((android.view.ViewGroup) statement.findViewById(android.R.id.content)).getChildAt(0).performClick();
        device.waitForScreen(TuanDuiBaoActivity.class);
        // Polled rather than asserted because the refresh happens after returning to the home
        // screen.
        device.waitFor("the refreshed balance", () -> "507".equals(header.getText().toString()));
        assertTrue(main.findViewById(R.id.homepage_currency_num_region).isEnabled());
    }

    /**
     * Counts data rows only. When the list wraps its adapter for header or footer views, the
     * wrapped adapter's count excludes them. A full page with a header therefore gives 20 here but
     * a larger getCount().
     */
    static int rows(ListView list) {
        android.widget.ListAdapter a = list.getAdapter();
        return a instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
    }

    /**
     * The feed in pages of 20 (pull-up for the next, the end told), a push's "new info" hint and the
     * pull-down that shows the new send; a colleague's name opens the colleague, one's own the "me" tab.
     */
    @Test
    public void feedPagesPushHintAndNames() {
        // Sixteen gifts from 103 with counts 1 to 16. The newest, count 16, becomes the top row,
        // and together with the existing sends the first page fills to 20.
        for (int i = 1; i <= 16; i++) {
            device.server.call("send", "sendId=103&receiverIds=101&count=" + i + "&reason=223&content=第" + i + "次感谢");
        }
        TuanDuiBaoActivity main = device.login("zhangwei");
        View ptr = main.findViewById(R.id.base_trans_info_list);
        ListView list = feed(main);
        device.waitFor("the first page", () -> rows(list) == 20);
        assertEquals("王芳 赠送给 张伟 16 个咕力", text(row(list, 1), R.id.trans_info_li_info));
        assertEquals("第16次感谢", text(row(list, 1), R.id.trans_info_li_content));

        // Scrolls to the last adapter position so the list is at its end, where a pull-up asks for
        // the next page.
        row(list, list.getAdapter().getCount() - 1);
        // The drag from 150 to 10 is the pull-up. The pull-downs below pass a smaller first number
        // and a larger second.
        device.drag(ptr, 150, 10);
        // The second page adds two rows (20 + 2 = 22), so the oldest send sits at position 22.
        device.waitFor("the second page", () -> rows(list) == 22);
        assertEquals("李娜 赠送给 张伟 10 个咕力", text(row(list, 22), R.id.trans_info_li_info));
        row(list, list.getAdapter().getCount() - 1);
        device.drag(ptr, 150, 10);
        // A pull-up with nothing left is reported by a toast rather than by a row count.
        device.waitFor("the end of the feed", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));

        device.server.call("send", "sendId=104&receiverIds=101&count=3&reason=212&content=新的感谢");
        // With pageSize=1 the server returns only the newest send, which is the one just made, and
        // its id is used as the push's substanceId.
        int id = device.server.call("getAllGiftMessageV45", "cid=1&oid=101&id=-1&pageSize=1&searchType=0")
                .getAsJsonArray("LISTB").get(0).getAsJsonObject().get("id").getAsInt();
        // Delivers a push as the push service would receive it, with type 1 and the new send's id,
        // to raise the new-info hint.
        Device.app().startService(new Intent(Device.app(), CustomPushIntentService.class).putExtra("body",
                "{\"extra\":{\"type\":\"1\",\"msgTitle\":\"刘洋 赠送给你 3 个咕力\",\"msgContent\":\"新的感谢\",\"substanceId\":\"" + id + "\"}}"));
        View hint = main.findViewById(R.id.base_trans_info_new_hint);
        device.waitFor("the new info hint", () -> hint.getVisibility() == View.VISIBLE);
        // Back at the top first, since the pull-down only refreshes from the head of the list.
        row(list, 0);
        device.drag(ptr, 20, 200);
        // The refresh reloads a first page of 20, with the pushed send at position 1.
        device.waitFor("the new send on top", () -> rows(list) == 20
                && text(row(list, 1), R.id.trans_info_li_info).equals("刘洋 赠送给 张伟 3 个咕力"));
        device.waitFor("the hint gone", () -> hint.getVisibility() == View.GONE);

        // After the refresh, row 2 is 王芳's 16-count gift to 张伟, so both names are in its text.
        tapName((TextView) row(list, 2).findViewById(R.id.trans_info_li_info), "王芳");
        CustomerDetailActivity page = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("王芳's page", () -> "王芳".equals(((TextView) page.findViewById(R.id.customer_detail_name)).getText().toString()));
        device.back();
        device.waitForScreen(TuanDuiBaoActivity.class);
        // Tapping one's own name switches to the "me" tab instead of opening a page. No new screen
        // appears to wait for, so the looper is pumped directly.
        tapName((TextView) row(list, 2).findViewById(R.id.trans_info_li_info), "张伟");
        device.pump();
        assertTrue(main.findViewById(R.id.navi_item_me).isSelected());
    }

    /**
     * The "mine" list shows what concerns me and clears its count; a row opens the send; a long press deletes one,
     * then all (after asking).
     */
    @Test
    public void mineListOpensAndDeletes() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        device.waitFor("the home badge", () -> main.findViewById(R.id.navi_item_home_msg_hint).isShown());
        ((android.view.ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        device.pump();
        ListView list = listIn(main.findViewById(R.id.hp_relation_list));
        device.waitFor("what concerns me", () -> list != null && rows(list) == 3);
        assertEquals("评论了我：谢谢张经理！", text(row(list, 1), R.id.hp_relation_info_content));
        assertEquals("回复了我：下次请你喝咖啡。", text(row(list, 2), R.id.hp_relation_info_content));
        assertEquals("送给我 10 个咕力", text(row(list, 3), R.id.hp_relation_info_content));
        device.waitFor("the badge cleared", () -> !main.findViewById(R.id.navi_item_home_msg_hint).isShown());
        // Viewing the list also clears the unread count on the server, not just the badge.
        assertEquals(0, device.server.call("getMesInfoCountV47", "oid=101&cid=1&type=0").get("personalInfoNum").getAsInt());

        row(list, 1).performClick();
        device.waitForScreen(SendDetailActivity.class);
        device.waitFor("the send", () -> device.describe().contains("谢谢张经理！"));
        device.back();
        device.waitForScreen(TuanDuiBaoActivity.class);

        // Item 0 of the long-press menu deletes only this row. The server's list drops to two as
        // well.
        row(list, 1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        device.waitFor("one deleted", () -> rows(list) == 2);
        assertEquals(2, device.server.call("getPersonalInfos", "id=-1&operatorId=101&pageSize=20").getAsJsonArray("LISTB").size());

        row(list, 1).performLongClick();
        // Item 1 deletes everything, but only after the confirmation dialog read below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除全部与我相关的消息吗？", shadowOf(sure).getMessage().toString());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor("all deleted", () -> rows(list) == 0 && device.describe().contains("暂无与我相关的消息"));
        assertEquals(2, device.server.call("getPersonalInfos", "id=-1&operatorId=101&pageSize=20").get("RN").getAsInt());
    }

    /**
     * A send's detail; praise once; a comment; a reply to a colleague's comment; copying the text; back,
     * the feed's row shows the new praise and comment count without a reload.
     */
    @Test
    public void detailPraiseCommentReplyCopy() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        ListView list = feed(main);
        device.waitFor("the feed", () -> rows(list) > 0);
        // Row 1 is the user's own newest send, which the detail screen opens.
        assertEquals("张伟 赠送给 李娜 10 个咕力", text(row(list, 1), R.id.trans_info_li_info));
        int id = device.server.call("getAllGiftMessageV45", "cid=1&oid=101&id=-1&pageSize=1&searchType=0")
                .getAsJsonArray("LISTB").get(0).getAsJsonObject().get("id").getAsInt();
        row(list, 1).performClick();
        SendDetailActivity detail = device.waitForScreen(SendDetailActivity.class);
        ListView comments = (ListView) detail.findViewById(R.id.trans_info_detail_review_list);
        // The send starts with one comment, 李娜's, which the reply below targets.
        device.waitFor("the detail", () -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
        assertEquals("每次交付都准时，赞一个。", text(detail.getWindow().getDecorView(), R.id.trans_info_detail_content));

        View praise = detail.findViewById(R.id.trans_info_detail_praise_btn);
        // Tapped twice to show that praise counts once: the server's praiseNames must be exactly
        // one name, not two.
        praise.performClick();
        praise.performClick();
        TextView praisers = (TextView) detail.findViewById(R.id.trans_info_detail_praise_person);
        // The local praiser list updates at once, while the server is polled below because its
        // update arrives later.
        assertTrue(praisers.getText().toString().contains("张伟"));
        device.waitFor("the praise on the server", () -> praiseNames(id).equals("张伟"));

        detail.findViewById(R.id.trans_info_detail_review).performClick();
        android.widget.EditText input = (android.widget.EditText) detail.findViewById(R.id.homepage_all_review_send_edit_text);
        input.setText("下次继续");
        detail.findViewById(R.id.homepage_all_review_send).performClick();
        device.waitFor("the comment sent", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // Read immediately after the toast, so the new comment is in the adapter by the time the
        // toast shows.
        assertEquals(2, comments.getAdapter().getCount());

        // Tapping a comment makes the next send a reply to its author, shown in the input's hint.
        comments.getChildAt(0).performClick();
        assertEquals("回复：李娜", input.getHint().toString());
        input.setText("不客气");
        // Clears the earlier "评论成功" toast. Otherwise the wait below would pass at once, before the
        // reply is sent.
        ShadowToast.reset();
        detail.findViewById(R.id.homepage_all_review_send).performClick();
        device.waitFor("the reply sent", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // On the server the reply nests under 李娜's comment, while the new comment is a second
        // top-level thread. That gives 1 + 1 + 1 = 3 comments, the count the feed row shows later.
        JsonArray threads = device.server.call("getSendMsgDetail", "id=" + id + "&oid=101").getAsJsonObject("OB").getAsJsonArray("comments");
        assertEquals(2, threads.size());
        JsonObject reply = threads.get(0).getAsJsonObject().getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("不客气", reply.get("comment").getAsString());
        assertEquals("李娜", reply.get("replyToName").getAsString());
        assertEquals("下次继续", threads.get(1).getAsJsonObject().get("comment").getAsString());

        // Item 0 of the content's long-press menu copies its text to the clipboard.
        detail.findViewById(R.id.trans_info_detail_content).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) Device.app().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("每次交付都准时，赞一个。", clip.getPrimaryClip().getItemAt(0).getText().toString());

        device.back();
        device.waitForScreen(TuanDuiBaoActivity.class);
        // The same list is read without a pull, so the row was updated in place on return.
        assertEquals("评论(3)", text(row(list, 1), R.id.trans_info_li_comment_view));
        assertEquals(" 张伟 觉得很赞", text(row(list, 1), R.id.trans_info_li_praise_person));
    }

    /**
     * Reads praise names from the server's detail so the test can poll until the praise request
     * has landed.
     */
    String praiseNames(int id) {
        return device.server.call("getSendMsgDetail", "id=" + id + "&oid=101").getAsJsonObject("OB").get("praiseNames").getAsString();
    }

    /**
     * A solid-colour bitmap compressed to JPEG at quality 90. Calls pass 60×40 and 40×60, one
     * landscape and one portrait.
     */
    static ByteArrayOutputStream jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out;
    }

    /**
     * Builds a multi-pointer touch event in which pointer id equals its index in points. Each
     * point is {x, y}, with pressure and size 1 and precision 1, from a touchscreen source.
     */
    static MotionEvent touch(long down, long t, int action, float[][] points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, t, action, points.length, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two fingers moving apart from the view's centre, from 200 px to 400 px apart. */
    static void pinchOut(View v) {
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The first finger lands 100 px above the centre.
        v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[][]{{cx, cy - 100}}));
        // The second finger, pointer index 1 (encoded in the action's index bits), lands 100 px
        // below, so the fingers start 200 px apart.
        v.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][]{{cx, cy - 100}, {cx, cy + 100}}));
        // Each step moves both fingers 10 px outward, so the gap is 200 + 20·i and reaches 400 at
        // i = 10, at 20 ms intervals from t+30 to t+210.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE,
                    new float[][]{{cx, cy - 100 - i * 10}, {cx, cy + 100 + i * 10}}));
        }
        // The second finger lifts at the final 400 px spread, then the first lifts at t+260.
        v.dispatchTouchEvent(touch(t, t + 250, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][]{{cx, cy - 200}, {cx, cy + 200}}));
        v.dispatchTouchEvent(touch(t, t + 260, MotionEvent.ACTION_UP, new float[][]{{cx, cy - 200}}));
    }

    /**
     * The x scale from the image matrix. It only tracks zoom once the view uses ScaleType.MATRIX,
     * which the test waits for before reading it.
     */
    static float scaleOf(android.widget.ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[android.graphics.Matrix.MSCALE_X];
    }

    /**
     * The feed's voice memo: the row's memo downloads and plays, its unread dot goes and the server counts it heard.
     * A photo opens full screen, a pinch zooms it, a tap closes it.
     */
    @Test
    public void voiceMemoAndPhotos() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        ListView list = feed(main);
        device.waitFor("the feed", () -> rows(list) > 0);
        // Sends a gift with two photos and a voice stream through the app's own request class. The
        // assert requires a return of 1.
        int rn = new TransactRequest(main, 4, "102", 6, "211", "语音和照片",
                Arrays.asList(jpeg(60, 40, Color.RED), jpeg(40, 60, Color.BLUE)),
                new ByteArrayOutputStream() {{ write("#!AMR\n voice".getBytes(), 0, 12); }}, 1).connectUrl();
        assertEquals(1, rn);
        row(list, 0);
        // Pulls down at the top so the new send appears at position 1.
        device.drag(main.findViewById(R.id.base_trans_info_list), 20, 200);
        device.waitFor("the send with a memo", () -> text(row(list, 1), R.id.trans_info_li_content).equals("语音和照片"));
        View top = row(list, 1);
        assertEquals("4\"", text(top, R.id.trans_info_voice_text));
        assertEquals(View.VISIBLE, top.findViewById(R.id.trans_info_voice_isread).getVisibility());

        JsonObject sent = device.server.call("getAllGiftMessageV45", "cid=1&oid=101&id=-1&pageSize=1&searchType=0")
                .getAsJsonArray("LISTB").get(0).getAsJsonObject();
        String local = FileUtils.getVoiceAbsName(Device.app(), sent.get("sendVoices").getAsString());
        // Robolectric's shadow player only plays data sources registered beforehand. Here the
        // memo's local path gets a 4000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(4000, 0));
        top.findViewById(R.id.trans_info_voice_play).performClick();
        device.pump();
        // The row is fetched again through row() so the check sees the rebound view after the dot
        // was hidden.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.trans_info_voice_isread).getVisibility());
        device.waitFor("the memo playing", () -> Recorder.getInstance().isPlaying());
        // Playing the memo also downloads it to the local path, which must now be non-empty.
        assertTrue(new File(local).length() > 0);
        int id = sent.get("id").getAsInt();
        assertTrue(device.server.call("getSendMsgDetail", "id=" + id + "&oid=101").getAsJsonObject("OB").get("isReadVoice").getAsBoolean());

        android.widget.GridView photos = (android.widget.GridView) row(list, 1).findViewById(R.id.trans_info_li_picture);
        device.waitFor("the photos", () -> photos.getChildCount() >= 2);
        // Opening the second photo must start the pager at item 1, with the matching indicator
        // selected.
        photos.getChildAt(1).performClick();
        HomepageImagePagerActivity pager = device.waitForScreen(HomepageImagePagerActivity.class);
        android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) pager.findViewById(R.id.picture_viewpager);
        assertEquals(1, pages.getCurrentItem());
        assertTrue(((android.view.ViewGroup) pager.findViewById(R.id.picture_index_container)).getChildAt(1).isSelected());
        // Waits for MATRIX scale type because scaleOf reads the image matrix, which before that
        // does not show the zoom.
        device.waitFor("the big photo", () -> bigImage(pages) != null && bigImage(pages).isShown()
                && bigImage(pages).getScaleType() == android.widget.ImageView.ScaleType.MATRIX);
        android.widget.ImageView big = bigImage(pages);
        float before = scaleOf(big);
        pinchOut(big);
        device.pump();
        // The pinch must scale the image by more than one and a half times.
        assertTrue(scaleOf(big) > before * 1.5f);
        long t = SystemClock.uptimeMillis();
        float cx = big.getWidth() / 2f, cy = big.getHeight() / 2f;
        // A single tap in the centre closes the full-screen photo.
        big.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        big.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
        // Moves the clock on so that tap handling scheduled after a delay runs before the home
        // screen is awaited.
        device.advance(500);
        device.waitForScreen(TuanDuiBaoActivity.class);
    }

    /** The shown page's picture view. */
    static android.widget.ImageView bigImage(android.support.v4.view.ViewPager pages) {
        // A ViewPager keeps neighbouring pages laid out beside the current one. The page whose
        // left edge equals the scroll offset is the one on screen, and null means none is laid out
        // yet.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            android.widget.ImageView iv = (android.widget.ImageView) page.findViewById(R.id.hp_info_detail_image);
            if (iv != null && page.getLeft() - pages.getScrollX() == 0) {
                return iv;
            }
        }
        return null;
    }
}
