/*
 * Drives the settings screen opened from the me tab: three push switches, a picture-on-WLAN
 * switch, cache clearing, the help phone, logout, and the about screen with its share panel. The
 * push switches are compared as a "me,all,sms" string of 1s and 0s, read once from the toggles and
 * once from the server's login answer. The tests show that the screen sends changes only when it
 * is left or on logout, and that it keeps them in preferences. While "all" is on, "about me" is
 * held on and cannot be clicked, so the tests tap the switches in an order that allows for this.
 */
package com.qualatec.android.xdoolii.ui.navicenter.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.ui.LoginActivity;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Base64;

/** Settings and about/share, reached from the "me" tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Device.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private MessageConfigActivity openSettings(String user) {
        // Logs the user in, then clicks the me tab and its settings row.
        return device.open(user, R.id.navi_item_me, R.id.pcenter_setting, MessageConfigActivity.class);
    }

    private void tap(MessageConfigActivity a, int id) {
        a.findViewById(id).performClick();
        // Lets the click's work run before the caller checks its effect.
        device.pump();
    }

    /** The push switches the server holds for the user: personal, all, messages (from its login answer). */
    private String pushOnServer(String user) {
        // Every seed user here logs in with 123456, sent Base64-encoded as the login call expects.
        String pw = Base64.getEncoder().encodeToString("123456".getBytes());
        // A login made directly on the server is how the test reads the stored switches, without
        // going through the app.
        JsonObject r = device.server.call("loginV47", "cName=8001&username=" + user + "&password=" + pw);
        return r.get("personalStatus").getAsInt() + "," + r.get("allGiftStatus").getAsInt() + ","
                + r.get("mobileMessageStatus").getAsInt();
    }

    /** A finger tap: a switch that is not clickable ignores it. */
    private void touch(View v) {
        // The centre of the view, so both events fall inside its bounds.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 10 ms apart form a tap that goes through the view's own touch handling;
        // a toggle that is not clickable ignores it, whereas performClick would still call its
        // listener.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        device.pump();
    }

    private String switches(MessageConfigActivity a) {
        // Gives the same "me,all,sms" order as pushOnServer, so the two strings can be compared
        // directly.
        return checkedBit(a, R.id.setting_toggle_notifyme) + "," + checkedBit(a, R.id.setting_toggle_notifyall) + ","
                + checkedBit(a, R.id.setting_toggle_sms);
    }

    private static int checkedBit(MessageConfigActivity a, int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked() ? 1 : 0;
    }

    @Test
    public void pushSwitchesAreSentWhenLeavingAndPicturesOnWlanKept() {
        MessageConfigActivity settings = openSettings("zhangwei");
        // The seed has every push switch on.
        assertEquals("1,1,1", switches(settings));

        touch(settings.findViewById(R.id.setting_toggle_notifyme)); // held on by "all"
        assertEquals("1,1,1", switches(settings));
        // Turning "all" off first frees "about me", which can then be turned off.
        touch(settings.findViewById(R.id.setting_toggle_notifyall));
        touch(settings.findViewById(R.id.setting_toggle_notifyme));
        touch(settings.findViewById(R.id.setting_toggle_sms));
        touch(settings.findViewById(R.id.setting_toggle_picwlan));
        assertEquals("0,0,0", switches(settings));
        // The WLAN-only picture setting is stored as soon as it is tapped, while the screen is
        // still open.
        assertTrue(SharedPref.getPictureWifiOnly(settings));
        assertEquals("1,1,1", pushOnServer("zhangwei")); // nothing sent while on the screen

        device.back();
        // Leaving the screen sends the switches; the wait also checks that the three stored
        // preference ints add up to 0, meaning all three were saved as off.
        device.waitFor("the switches on the server and kept", () -> pushOnServer("zhangwei").equals("0,0,0")
                && SharedPref.getInt("prefs_key_push_transact_personal_setup", settings)
                + SharedPref.getInt("prefs_key_push_transact_all_setup", settings)
                + SharedPref.getInt("prefs_key_push_sms_setup", settings) == 0);

        // Reopens settings from the main screen to check that the new screen starts from what was
        // saved.
        TuanDuiBaoActivity main = device.top(TuanDuiBaoActivity.class);
        main.findViewById(R.id.pcenter_setting).performClick();
        MessageConfigActivity again = device.waitForScreen(MessageConfigActivity.class);
        assertEquals("0,0,0", switches(again));
        assertTrue(((ToggleButton) again.findViewById(R.id.setting_toggle_picwlan)).isChecked());
    }

    /** Opened offline, the switches show the stored values, not the layout's, so leaving sends no change. */
    @Test
    public void openedOfflineTheSwitchesShowTheStoredValues() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        // The network is turned off before opening, so the screen cannot load the switches from
        // the server.
        device.setNetwork(false);
        MessageConfigActivity settings = device.open(main, R.id.navi_item_me, R.id.pcenter_setting, MessageConfigActivity.class);
        // All on, which is what the earlier login stored.
        assertEquals("1,1,1", switches(settings));
    }

    @Test
    public void allMessagesTurnsMessagesAboutMeOn() {
        // Turns off two of operator 102's push types on the server before login, so the screen
        // opens with only the messages switch on.
        device.server.call("setPushMessageConfig", "oid=102&type=0&pushMsgStauts=0");
        device.server.call("setPushMessageConfig", "oid=102&type=1&pushMsgStauts=0");
        MessageConfigActivity settings = openSettings("lina");
        assertEquals("0,0,1", switches(settings));

        touch(settings.findViewById(R.id.setting_toggle_notifyall));
        // Turning "all" on also turns "about me" on.
        assertEquals("1,1,1", switches(settings));
        // While "all" is on, "about me" cannot be clicked.
        assertFalse(settings.findViewById(R.id.setting_toggle_notifyme).isClickable());

        device.back();
        // Both switches are sent as on when the screen is left.
        device.waitFor("both sent as on", () -> pushOnServer("lina").equals("1,1,1"));
    }

    @Test
    public void clearingTheCacheDeletesCachedFilesAndDownloadsTheMemberTreeAgain() {
        MessageConfigActivity settings = openSettings("zhangwei");
        // The cached member avatars are kept in this directory under the app's external files
        // directory.
        File avatars = new File(FileUtils.externalFilesDir(settings), FileUtils.IMG_PATH_MEMSHIP);
        // The cache has to be filled before clearing it can prove anything.
        device.waitFor("the member tree and my avatar downloaded", () -> avatars.exists() && lina() != null);
        // Changes operator 102's phone on the server, so a freshly downloaded tree can be told
        // apart from the cached one.
        device.server.call("updateOperator", "oid=102&phone=13900000102");

        tap(settings, R.id.setting_menu_clearcache);
        // The clear-cache item asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new phone number in the member tree shows the tree was downloaded again, not read
        // from the cache.
        device.waitFor("the tree downloaded again", () -> lina() != null && lina().getPhone().equals("13900000102"));

        assertFalse(avatars.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
    }

    private static ReceiverData lina() {
        // Searches the shared member tree for operator 102 as the tree is at the time of the call,
        // and returns null until that member is there.
        for (ReceiverData r : DepartMember.getInstance().getReceiverList()) {
            if (r.getId() == 102) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void helpPhoneIsCalledAndLogoutSendsThePendingSwitch() {
        MessageConfigActivity settings = openSettings("zhangwei");

        tap(settings, R.id.setting_help_phone);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The help dialog shows the number it will call.
        assertEquals("400-000-0000", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();
        Intent call = device.outside.get(device.outside.size() - 1);
        // Confirming the dialog sends a call intent to another app, with the number as a tel: URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-000-0000", call.getDataString());

        PushAgent push = PushAgent.getInstance(settings);
        // Push has to be running before logout, otherwise the later check that it stopped would
        // prove nothing.
        device.waitFor("push started", push::isEnabled);
        touch(settings.findViewById(R.id.setting_toggle_sms));
        tap(settings, R.id.setting_menu_logout);
        device.waitForScreen(LoginActivity.class);
        // Logout sends the change still pending: only messages turned off, so 1,1,0.
        device.waitFor("the switch on the server", () -> pushOnServer("zhangwei").equals("1,1,0"));
        device.waitFor("push stopped", () -> !push.isEnabled());
    }

    @Test
    public void aboutShowsTheVersionAndSharesToWeChat() {
        MessageConfigActivity settings = openSettings("zhangwei");
        tap(settings, R.id.setting_menu_aboutapp);
        AboutActivity about = device.waitForScreen(AboutActivity.class);
        // The about screen shows the app's version after a label.
        assertEquals("版本号：1.0.0", ((TextView) about.findViewById(R.id.tx_about_version)).getText().toString());

        View share = null;
        // The share button has no id, so it is found among the touchable views by its label; the
        // last match wins, and share stays null if none matches.
        for (View v : about.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && about.getString(R.string.str_center_share).contentEquals(((TextView) v).getText())) {
                share = v;
            }
        }
        share.performClick();
        device.pump();
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        // The share panel is a list dialog with one item for each platform.
        ListAdapter platforms = panel.getListView().getAdapter();
        assertEquals(2, platforms.getCount());
        assertEquals("微信朋友圈", platforms.getItem(0).toString()); // the moments first
        assertEquals("微信好友", platforms.getItem(1).toString());
        shadowOf(panel).clickOnItem(1);
        device.pump();
        // Choosing a platform closes the panel.
        assertFalse(panel.isShowing());
    }
}
