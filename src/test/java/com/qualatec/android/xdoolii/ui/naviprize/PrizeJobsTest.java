/*
 * Robolectric tests that drive the prizes tab on a simulated device: each test logs in, opens the
 * prize shelf and a prize's detail, and confirms an exchange. Each test then checks screen texts
 * and toasts, and reads the server's own state back through device.server.call, whose JSON fields
 * (RN, OB, LISTB, balance) the assertions inspect. The helpers search the whole visible decor-view
 * tree by id instead of using findViewById, so list rows that share an id all come back, in tree
 * order. Pumping or waiting after each tap lets queued UI work and server replies land before the
 * next assertion.
 */
package com.qualatec.android.xdoolii.ui.naviprize;

import static com.qualatec.android.xdoolii.Device.tapName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The prizes tab (shelf, all notes, my notes), the prize detail and the exchange. */
@RunWith(RobolectricTestRunner.class)
public class PrizeJobsTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own Device,
     * which tearDown closes.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        device.close();
    }

    @Test
    public void exchangeFromShelfLowersBalanceAndRefreshesNotesAndFeed() {
        // The user logged in here (oid 101) starts with a balance of 500, as the detail screen
        // asserts below.
        TuanDuiBaoActivity main = openPrizes("zhangwei");
        // shown lists texts in tree order, so this also fixes the order of the shelf: 100, 300,
        // 80.
        assertEquals(List.of("100 咕力", "300 咕力", "80 咕力"), shown(main, R.id.prizes_show_item_prize));
        assertEquals(List.of("共3件奖品"), shown(main, R.id.prizes_shlef_num_hint));
        // each name stands in for its picture until the server's picture has come
        device.waitFor("pictures", () -> views(main.getWindow().getDecorView(), R.id.prizes_show_item_pic).size() == 3);
        // both notes tabs seen once while empty: the exchange must refresh them
        tab(main, 1);
        // Both notes tabs report their empty state through the shared retry-message view.
        device.waitFor("no notes", () -> shown(main, R.id.common_retry_message).contains("暂无兑换记录"));
        tab(main, 2);
        device.waitFor("no own notes", () -> shown(main, R.id.common_retry_message).contains("暂无兑换记录"));
        tab(main, 0);

        // openFromShelf picks the shelf row by its price text, so this opens the 100-priced prize
        // (id 301).
        PrizesDetailActivity detail = openFromShelf(main, "100 咕力");
        assertEquals(List.of("电影票两张"), shown(detail, R.id.prizes_detail_name));
        assertEquals(List.of("截止日期：2099-12-31"), shown(detail, R.id.prizes_detail_overdue));
        assertEquals(List.of("已兑换0次"), shown(detail, R.id.prizes_detail_times));
        assertEquals(List.of("兑换价格：100个咕力"), shown(detail, R.id.prizes_detail_prize));
        assertEquals(List.of("500"), shown(detail, R.id.prizes_detail_currency_num_txt));
        // The dialog text must name the prize exactly, including the quotation marks.
        exchange(detail, "确定兑换“电影票两张”吗？");
        device.waitForScreen(TuanDuiBaoActivity.class);
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        // 500 minus the price of 100 gives 400; the header updates asynchronously, so this waits
        // instead of asserting at once.
        device.waitFor("header balance", () -> shown(main, R.id.homepage_currency_num_txt).equals(List.of("400")));
        // The server's balance for oid 101 agrees with the phone.
        assertEquals(400, balance(101));
        // The prize's exchange counter on the server rose from 0 to 1.
        assertEquals(1, device.server.call("getPrizeById", "prizeId=301").getAsJsonObject("OB")
                .get("exchangeQuantity").getAsInt());

        tab(main, 1);
        // A single row with the user's name shows that the tab reloaded after the exchange,
        // although it had been shown empty before.
        device.waitFor("all notes", () -> shown(main, R.id.prize_notes_all_name).equals(List.of("张伟")));
        TextView info = (TextView) main.findViewById(R.id.prize_notes_all_prize_info);
        assertEquals("使用 100 个咕力兑换了电影票两张", info.getText().toString());
        // tapName targets the prize name inside the note's text, which opens that prize's detail.
        tapName(info, "电影票两张");
        PrizesDetailActivity fromNotes = device.waitForScreen(PrizesDetailActivity.class);
        // The detail opened from a note loads the new count of 1 and the balance of 400 from the
        // server.
        device.waitFor("detail", () -> shown(fromNotes, R.id.prizes_detail_times).equals(List.of("已兑换1次")));
        assertEquals(List.of("400"), shown(fromNotes, R.id.prizes_detail_currency_num_txt));
        device.back();

        tab(main, 2);
        // The own-notes tab lists the prize once, with its exchange count.
        device.waitFor("own notes", () -> shown(main, R.id.prize_notes_li_name).equals(List.of("电影票两张")));
        assertEquals(List.of("已兑换 1 次"), shown(main, R.id.prize_notes_li_times));

        // the feed shows the exchange; its prize name opens the detail too
        main.findViewById(R.id.navi_item_home).performClick();
        // Exactly one feed row is expected: the exchange just made.
        device.waitFor("feed", () -> shown(main, R.id.trans_info_li_prize_info).size() == 1);
        TextView row = (TextView) main.findViewById(R.id.trans_info_li_prize_info);
        assertEquals("用 100 个咕力 兑换了 电影票两张", row.getText().toString());
        tapName(row, "电影票两张");
        PrizesDetailActivity fromFeed = device.waitForScreen(PrizesDetailActivity.class);
        device.waitFor("detail", () -> shown(fromFeed, R.id.prizes_detail_name).equals(List.of("电影票两张")));
    }

    @Test
    public void balanceBelowPriceIsRefusedBeforeAnyRequest() {
        // A 300-priced prize against a balance of 150 fails the phone's own check.
        TuanDuiBaoActivity main = openPrizes("chenjing"); // balance 150
        PrizesDetailActivity detail = openFromShelf(main, "300 咕力");
        exchange(detail, "确定兑换“带薪休假半天”吗？");
        // A pump is enough here because the refusal happens on the phone, with no reply to wait
        // for.
        device.pump();
        assertEquals("余额不足，当前余额150", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the detail screen on top; nothing navigates back.
        assertSame(detail, device.top());
        assertEquals(List.of("150"), shown(detail, R.id.prizes_detail_currency_num_txt));
        // The server balance for oid 105 is unchanged, so no exchange reached the server.
        assertEquals(150, balance(105));
        // The RN of oid 105's exchange list is still 2, the same as before the attempt.
        assertEquals(2, device.server.call("getAllConvertPrizes", "oid=105&page=1&pageSize=20").get("RN").getAsInt());
    }

    @Test
    public void serverRefusalIsShownAndTheScreenStays() {
        // the balance this phone reads at login is 300, just the price of the prize below
        assertEquals(1, device.server.call("send", "sendId=102&receiverIds=101&count=5&reason=211&content=谢谢").get("RN").getAsInt());
        // After the transfer of 5 in the line above, login reads a balance of 300 for oid 102.
        TuanDuiBaoActivity main = openPrizes("lina");
        // spent elsewhere after this phone read the balance: the phone still believes 300
        assertEquals(1, device.server.call("saveConvertRecord", "oid=102&pid=303").get("RN").getAsInt());
        // The detail screen still shows the balance read at login, so 300 is not below the 300
        // price and the request is sent.
        PrizesDetailActivity detail = openFromShelf(main, "300 咕力");
        exchange(detail, "确定兑换“带薪休假半天”吗？"); // a price equal to the balance passes the phone's check
        // The refusal text comes from the server's reply, so the test waits for it rather than
        // pumping once.
        device.waitFor("server's answer", () -> "余额不足，兑换需要 300".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(detail, device.top());
        assertEquals(List.of("300"), shown(detail, R.id.prizes_detail_currency_num_txt));
        // 300 minus the 80 of prize 303 gives 220, below the price of 300, which is why the server
        // refused.
        assertEquals(220, balance(102));
        JsonObject own = device.server.call("getConvertPrizes", "cid=1&oid=102&page=1&pageSize=20&type=1");
        // Only the exchange saved directly on the server is recorded; the refused one added no
        // record.
        assertEquals(1, own.getAsJsonArray("LISTB").size());
    }

    @Test
    public void allNotesLoadTheNextPageByNumber() {
        // another device: a department grant, then 21 exchanges (a page holds 20)
        device.server.call("departmentSend", "sendId=101&receiverIds=101&count=1200&reason=221&content=奖励");
        // 21 records make the list one row longer than a page of 20, so a second page must be
        // loaded.
        for (int i = 0; i < 21; i++) {
            assertEquals(1, device.server.call("saveConvertRecord", "oid=101&pid=303").get("RN").getAsInt());
        }
        TuanDuiBaoActivity main = device.login("zhangwei");
        main.findViewById(R.id.navi_item_prize).performClick();
        // The shelf is not awaited here; only the notes list matters.
        device.pump();
        tab(main, 1);
        device.waitFor("rows", () -> !shown(main, R.id.prize_notes_all_name).isEmpty());
        View ptr = main.findViewById(R.id.prizes_notes_all_list);
        // views with NO_ID returns every visible view under the pull-to-refresh container, and the
        // first ListView among them is the list inside it.
        ListView list = (ListView) views(ptr, View.NO_ID).stream().filter(v -> v instanceof ListView).findFirst().get();
        // rows leaves out header and footer views, so 20 means exactly one full page.
        device.waitFor("first page", () -> rows(list) == 20);
        // Selecting the last row scrolls to the bottom, where an upward drag asks for the next
        // page.
        list.setSelection(list.getCount() - 1);
        device.pump();
        long t = SystemClock.uptimeMillis();
        // A synthetic upward drag: down at y 150, then ten moves of 14 px every 20 ms, ending at y
        // 10 (150 minus 140), then up at 240 ms.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        for (int i = 1; i <= 10; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 150 - 14 * i, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 100, 10, 0));
        // The second page adds the single remaining record: 20 + 1 = 21.
        device.waitFor("second page", () -> rows(list) == 21);
    }

    // ---- helpers ----

    private TuanDuiBaoActivity openPrizes(String user) {
        // Opens the prize tab and waits until all three shelf prices have rendered.
        TuanDuiBaoActivity main = device.login(user);
        main.findViewById(R.id.navi_item_prize).performClick();
        device.waitFor("shelf", () -> shown(main, R.id.prizes_show_item_prize).size() == 3);
        return main;
    }

    private PrizesDetailActivity openFromShelf(Activity main, String price) {
        // Every shelf row whose price text matches gets clicked; the click goes to the price's
        // parent, the row.
        for (View v : views(main.getWindow().getDecorView(), R.id.prizes_show_item_prize)) {
            if (price.contentEquals(((TextView) v).getText())) {
                ((View) v.getParent()).performClick();
            }
        }
        PrizesDetailActivity detail = device.waitForScreen(PrizesDetailActivity.class);
        // A loaded balance text marks the detail screen as filled in.
        device.waitFor("detail", () -> shown(detail, R.id.prizes_detail_currency_num_txt).size() == 1);
        return detail;
    }

    /** Taps "exchange" and confirms the dialog, which names the prize. */
    private void exchange(PrizesDetailActivity detail, String question) {
        // The exchange button is found by its label string, since the search uses NO_ID and
        // matches by text.
        String label = detail.getString(R.string.str_prizes_detail_exchage_btn);
        for (View v : views(detail.getWindow().getDecorView(), View.NO_ID)) {
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
                v.performClick();
            }
        }
        device.pump();
        // The newest dialog is taken to be the confirmation opened by the click above.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This pump runs whatever the positive button started, either the local check or the
        // request.
        device.pump();
    }

    private void tab(TuanDuiBaoActivity main, int index) {
        ((TabHost) main.findViewById(R.id.prizes_tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        // Each tab switch is pumped so the tab's content can start loading before callers wait on
        // it.
        device.pump();
    }

    private int balance(int oid) {
        // The balance query sends type=2 along with the oid.
        return device.server.call("getBalance", "oid=" + oid + "&type=2").get("balance").getAsInt();
    }

    /** Rows of a list, less its header and footer. */
    private static int rows(ListView list) {
        // Example: 21 items with one footer and no header gives 21 - 0 - 1 = 20.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Texts of the shown views with the given id. */
    private static List<String> shown(Activity a, int id) {
        // Every match must be a TextView; any other view with this id throws ClassCastException.
        List<String> texts = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView(), id)) {
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /** Shown views with the given id (every shown view for NO_ID). */
    private static List<View> views(View v, int id) {
        List<View> found = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so its children are never searched.
        if (v.getVisibility() != View.VISIBLE) {
            return found;
        }
        // NO_ID matches every view, which lets callers filter by type or by text instead.
        if (id == View.NO_ID || v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first and parent before children, so results follow the order in which the
                // views are drawn.
                found.addAll(views(((ViewGroup) v).getChildAt(i), id));
            }
        }
        return found;
    }
}
