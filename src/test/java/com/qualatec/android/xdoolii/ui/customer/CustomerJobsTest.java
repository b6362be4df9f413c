/*
 * Robolectric tests that drive a colleague's detail screen through a per-test Device harness and
 * compare it with what the test server (device.server) holds for the same operator. Each test
 * first reaches the screen, either from the team tab's rank carousel or through the all-member
 * tree, using the navigation and text helpers from TeamJobsTest. It then checks the shown fields
 * and clicks the screen's controls. Each result is confirmed as the screen that opens, a toast, a
 * server flag, a recorded outgoing intent or the clipboard.
 */
package com.qualatec.android.xdoolii.ui.customer;

import static com.qualatec.android.xdoolii.Device.find;
import static com.qualatec.android.xdoolii.ui.naviteam.TeamJobsTest.memberTreeCached;
import static com.qualatec.android.xdoolii.ui.naviteam.TeamJobsTest.tap;
import static com.qualatec.android.xdoolii.ui.naviteam.TeamJobsTest.team;
import static com.qualatec.android.xdoolii.ui.naviteam.TeamJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.navicenter.sms.SmsDetailActivity;
import com.qualatec.android.xdoolii.ui.navicenter.statistics.ReceiveStatisticsActivity;
import com.qualatec.android.xdoolii.ui.naviteam.allmember.AllMemberActivity;
import com.qualatec.android.xdoolii.ui.transact.TransactActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A colleague's page, what it shows and what opens from it. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own Device, and tearDown
     * closes it.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Samples the middle pixel. For a 48x48 bitmap that is (24, 24), the same point the avatar
     * test reads from the served file, so the colours match when the shown bitmap has the same
     * centre.
     */
    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Asks the server for operator id as seen by operator 101 (oid) and returns its "OB" record,
     * the reference the page's fields are checked against.
     */
    private JsonObject serverInfo(int id) {
        return device.server.call("getOperatorInfoById", "oid=101&taid=" + id).getAsJsonObject("OB");
    }

    /** From the rank carousel of the team tab (its first entry is this month's most received, 王芳). */
    private CustomerDetailActivity fromCarousel(String entry, String name) {
        TuanDuiBaoActivity main = team(device);
        // The "3 " entry is only tapped after the carousel is moved. The helper waits for the
        // entry to be in the view tree, clicks rank_right, then lets 500 ms pass for the move.
        if (entry.startsWith("3 ")) {
            device.waitFor("rank", () -> find(main.getWindow().getDecorView(), entry) != null);
            main.findViewById(R.id.rank_right).performClick();
            device.advance(500);
        }
        tap(device, entry);
        // The name is filled after the screen opens. The helper returns only once it matches, so
        // callers can read the other fields straight away.
        CustomerDetailActivity detail = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("his page", () -> name.equals(text(detail, R.id.customer_detail_name)));
        return detail;
    }

    @Test
    public void colleaguePageShowsHimAndFollowsAndUnfollows() {
        // The first carousel entry opens operator 103's page, which is why the server record and
        // phone number below use 103.
        CustomerDetailActivity d = fromCarousel("1 王芳", "王芳");
        JsonObject info = serverInfo(103);
        assertEquals("市场部", text(d, R.id.customer_detail_depart));
        // Balance and service days are built from the server record, not fixed numbers, so the
        // check holds whatever values the server has.
        assertEquals("余额：" + info.get("BL").getAsInt(), text(d, R.id.customer_detail_balance));
        assertEquals("服务天数：" + info.get("entryDays").getAsString(), text(d, R.id.customer_detail_service_time));
        RatingBar stars = d.findViewById(R.id.customer_detail_service_time_bar);
        // The rating is waited on rather than asserted at once, because it may be set after the
        // name.
        device.waitFor("stars", () -> stars.getRating() == info.get("starLevel").getAsFloat());
        assertEquals("13800000103", text(d, R.id.customer_detail_phone_text));
        // Precondition: 101 does not yet follow 103. Otherwise the first click would unfollow, and
        // the toasts would arrive in the other order.
        assertFalse(info.get("isAttention").getAsBoolean());

        // One button toggles: the first click follows and the second unfollows. Each step is
        // checked by its toast and by the server's isAttention flag.
        d.findViewById(R.id.customer_detail_btn_attend).performClick();
        device.waitFor("followed", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(serverInfo(103).get("isAttention").getAsBoolean());
        d.findViewById(R.id.customer_detail_btn_attend).performClick();
        device.waitFor("unfollowed", () -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(serverInfo(103).get("isAttention").getAsBoolean());
    }

    @Test
    public void colleaguePageOpensHisScreens() {
        TuanDuiBaoActivity main = team(device);
        memberTreeCached(device);
        main.findViewById(R.id.member_group_all).performClick();
        device.waitForScreen(AllMemberActivity.class);
        // Walks department, then group, then person. The person is operator 102, as the intent
        // extra and dial number below show.
        tap(device, "研发部");
        tap(device, "前端组");
        tap(device, "李娜");
        CustomerDetailActivity d = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("her page", () -> "李娜".equals(text(d, R.id.customer_detail_name)));
        assertEquals("前端开发", text(d, R.id.customer_detail_signature));

        d.findViewById(R.id.customer_detail_avatar).performClick();
        ImagePagerAvatarActivity avatar = device.waitForScreen(ImagePagerAvatarActivity.class);
        assertEquals("李娜", text(avatar, R.id.customer_avatar_detail_title));
        // Expected colour is the pixel at (24, 24) of the served avatar file for 102. The shown
        // image is compared at its own centre through centre().
        int served = BitmapFactory.decodeFile("stubs/server/files/avatar_102.png").getPixel(24, 24);
        ImageView big = avatar.findViewById(R.id.avatar_image);
        // Waits until the view holds a BitmapDrawable whose centre colour equals the served one,
        // that is, until the loaded avatar is in place.
        device.waitFor("her avatar", () -> big.getDrawable() instanceof BitmapDrawable
                && centre(((BitmapDrawable) big.getDrawable()).getBitmap()) == served);
        device.back();

        d.findViewById(R.id.customer_detail_btn_sms).performClick(); // the message thread with her
        assertEquals("李娜", text(device.waitForScreen(SmsDetailActivity.class), R.id.sms_detail_title));
        device.back();

        d.findViewById(R.id.customer_detail_btn_transact).performClick(); // the send screen with her fixed
        TransactActivity send = device.waitForScreen(TransactActivity.class);
        assertEquals("李娜", text(send, R.id.transact_receiver_region));
        // The receiver id travels as an intent extra. The default of -1 makes a missing extra fail
        // the assertion.
        assertEquals(102, send.getIntent().getIntExtra("transact_receiver_id", -1));
        device.back();
        // Leaving the send screen raises a confirmation dialog. Its positive button lets the
        // screen close, after which the detail screen is waited on again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitForScreen(CustomerDetailActivity.class);

        d.findViewById(R.id.customer_detail_colleague_circle).performClick();
        CustomerColleagueCircleActivity circle = device.waitForScreen(CustomerColleagueCircleActivity.class);
        assertEquals("李娜", text(circle, R.id.colleague_circle_ta_title));
        device.waitFor("her post", () -> find(circle.getWindow().getDecorView(), "新版本今晚上线，前端组冲刺中。") != null);
        device.back();

        d.findViewById(R.id.customer_detail_receive_statistics).performClick();
        ReceiveStatisticsActivity stats = device.waitForScreen(ReceiveStatisticsActivity.class);
        device.waitFor("her reasons", () -> find(stats.getWindow().getDecorView(), "准时守信") != null); // 张伟's send
        device.back();

        d.findViewById(R.id.customer_detail_transact_info).performClick();
        CustomerTransInfoActivity trans = device.waitForScreen(CustomerTransInfoActivity.class);
        device.waitFor("her receipts", () -> find(trans.getWindow().getDecorView(), "每次交付都准时，赞一个。") != null);
        device.back();
        // The detail screen must be on top again before the phone controls are clicked.
        device.waitForScreen(CustomerDetailActivity.class);

        d.findViewById(R.id.customer_detail_phone_call).performClick();
        // Calling goes through a confirm dialog. After the positive click, pump runs pending work,
        // and the call intent is the last entry recorded in device.outside.
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();
        Intent dial = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13800000102", dial.getDataString());

        // A long press on the phone row opens a list dialog whose item 0 copies. Clicking it puts
        // the bare number on the clipboard.
        d.findViewById(R.id.customer_detail_phone).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("复制", menu.getAdapter().getItem(0));
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ClipboardManager clip = (ClipboardManager) Device.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13800000102", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void colleagueWithoutPhoneCannotBeCalled() {
        // The third entry takes the rank_right path in fromCarousel.
        CustomerDetailActivity d = fromCarousel("3 赵敏", "赵敏");
        assertEquals("未设置", text(d, R.id.customer_detail_phone_text));
        // performClick and performLongClick return false when no listener handled them, so a false
        // result means call and copy are not wired for a colleague without a phone.
        assertFalse(d.findViewById(R.id.customer_detail_phone_call).performClick());
        assertFalse(d.findViewById(R.id.customer_detail_phone).performLongClick());
    }
}
