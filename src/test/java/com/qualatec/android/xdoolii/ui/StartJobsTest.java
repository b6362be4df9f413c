package com.qualatec.android.xdoolii.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.db.LoginInfoService;
import com.qualatec.android.xdoolii.ui.guide.GuideActivity;
import com.qualatec.android.xdoolii.ui.navicenter.setting.MessageConfigActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Start-up, update check, auto-login, guide, login, server address, logout, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Not final: startWithRelease closes this Device and puts one seeded with a release in its
     * place.
     */
    private Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the field's text directly, without key events.
     */
    private static void type(android.app.Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** A first start shows the guide; its last page's button leads on to the login screen. */
    @Test
    public void firstStartShowsGuideThenLogin() {
        // No version code is saved yet, so the app treats this as a first start.
        device.launch();
        GuideActivity guide = device.waitForScreen(GuideActivity.class);
        // Showing the guide stores the running version code, the same value other tests save to
        // skip the guide.
        assertEquals(Utils.getVersionCode(guide), SharedPref.getCurrentVersion(guide));
        ((ViewPager) guide.findViewById(R.id.user_guide_view_pager)).setCurrentItem(3, false);
        // Index 3 is the fourth page, reached without animation; pumping lets the pager settle
        // before its start button is tapped.
        device.pump();
        guide.findViewById(R.id.user_guide_start).performClick();
        device.waitForScreen(LoginActivity.class);
        // The guide closes itself as the login screen opens.
        assertTrue(guide.isFinishing());
    }

    /** Back on the splash closes the app: its delayed start opens no screen after it. */
    @Test
    public void backOnTheSplashOpensNothing() {
        device.setNetwork(false); // no request: the splash waits its full time
        ShadowChoreographer.setPaused(true); // frames don't move the clock: the splash's fade-in doesn't run its time out
        device.launch();
        // Back leaves the splash before its delay ends.
        device.back();
        device.advance(5000);
        // Five seconds later no screen is open, and the guide was never started.
        assertNull(device.top());
        assertFalse(device.history.contains(GuideActivity.class));
    }

    /** Saved credentials log in at start; with a new version the guide comes first, then the main screen. */
    @Test
    public void savedLoginGoesThroughGuideToMain() {
        // No version code is saved, so the guide shows even though these credentials log in by
        // themselves.
        SharedPref.setString("prefs_key_default_com_name", "8001", Device.app());
        SharedPref.setString("prefs_key_default_user_name", "lina", Device.app());
        SharedPref.setPrefPwd(Device.app(), "123456");
        device.launch();
        GuideActivity guide = device.waitForScreen(GuideActivity.class);
        ((ViewPager) guide.findViewById(R.id.user_guide_view_pager)).setCurrentItem(3, false);
        device.pump();
        guide.findViewById(R.id.user_guide_start).performClick();
        TuanDuiBaoActivity main = device.waitForScreen(TuanDuiBaoActivity.class);
        assertEquals("lina", MainApp.getInstance().getGlobalData().getUserData().getUserName());
        // The login ran in the background: the login screen never appeared.
        assertFalse(device.history.contains(LoginActivity.class));
    }

    /** A saved password the server refuses leads to the login screen with the "request error" toast. */
    @Test
    public void refusedSavedLoginShowsLogin() {
        // Saving the running version code skips the guide.
        SharedPref.saveCurrentVersion(Device.app(), Utils.getVersionCode(Device.app()));
        SharedPref.setString("prefs_key_default_com_name", "8001", Device.app());
        SharedPref.setString("prefs_key_default_user_name", "lina", Device.app());
        // A password other than the one the other tests log in with.
        SharedPref.setPrefPwd(Device.app(), "654321");
        device.launch();
        device.waitForScreen(LoginActivity.class);
        assertEquals(Device.app().getString(R.string.str_toast_request_exc), ShadowToast.getTextOfLatestToast());
    }

    private void startWithRelease(int updateType) throws Exception {
        device.close();
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject release = new JsonObject();
        release.addProperty("version", 2);
        release.addProperty("updateType", updateType);
        release.addProperty("apk", "default.jpg");
        release.addProperty("info", "新版本说明");
        seed.add("release", release);
        seed.addProperty("files", new File("stubs/server/files").getAbsolutePath());
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, new Gson().toJson(seed).getBytes(StandardCharsets.UTF_8));
        device = new Device(file.toString());
        SharedPref.saveCurrentVersion(Device.app(), Utils.getVersionCode(Device.app()));
        device.launch();
        device.waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** An optional update offers "later", which goes on to the login screen. */
    @Test
    public void optionalUpdateLaterGoesOn() throws Exception {
        // Update type 1: the dialog can be dismissed, and its negative button leads on.
        startWithRelease(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本说明", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.waitForScreen(LoginActivity.class);
    }

    /** A forced update can't be put off; "update now" downloads the file the server names for the installer. */
    @Test
    public void forcedUpdateDownloads() throws Exception {
        // Update type 0: the dialog can't be dismissed, and its negative button carries the exit
        // label.
        startWithRelease(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(Device.app().getString(R.string.str_dialog_exit_btn_yes),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The installer intent leaves the app, and Device records it in its outside list.
        device.waitFor("installer", () -> !device.outside.isEmpty());
        Intent install = device.outside.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the intent points to matches the served file byte for byte.
        byte[] got = Files.readAllBytes(new File(install.getData().getPath()).toPath());
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/files/default.jpg")), got));
        // The splash stays on top after handing over to the installer.
        assertTrue(device.top() instanceof SplashActivity);
    }

    /** Log in; the account goes into the history that the drop-down shows. */
    @Test
    public void loginOpensMainAndKeepsHistory() {
        // device.login goes through the login screen, which saves the company, password and
        // history entry checked below.
        TuanDuiBaoActivity main = device.login("wangfang");
        assertEquals("8001", SharedPref.getString("prefs_key_default_com_name", main));
        assertEquals("123456", SharedPref.getPrefPwd(main));
        assertEquals(1, new LoginInfoService(main).queryUserInfo().size());
    }

    /** The login's refusals: empty fields before any request, then the field the server names cleared and focused. */
    @Test
    public void loginRefusals() {
        SharedPref.saveCurrentVersion(Device.app(), Utils.getVersionCode(Device.app()));
        device.launch();
        LoginActivity login = device.waitForScreen(LoginActivity.class);
        View button = login.findViewById(R.id.login_btn_login);

        // With every field empty, the company name is the first check to refuse.
        button.performClick();
        assertEquals(login.getString(R.string.str_toast_no_com_name), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_com_name, "8001");
        type(login, R.id.login_user_name, "zhangwei");
        // Two characters is under pwd_min_len, and the toast names that minimum.
        type(login, R.id.login_pwd, "12");
        button.performClick();
        assertEquals(String.format(login.getString(R.string.str_toast_pwd_invalid_len),
                login.getResources().getInteger(R.integer.pwd_min_len)), ShadowToast.getTextOfLatestToast());

        // Each case pairs the field the server should refuse with a marker, 10, 11 or 12, that
        // picks the one field given a wrong value: an unknown company, an unknown user or a wrong
        // password.
        int[][] cases = {{R.id.login_com_name, 10}, {R.id.login_user_name, 11}, {R.id.login_pwd, 12}};
        for (int[] c : cases) {
            type(login, R.id.login_com_name, c[1] == 10 ? "9999" : "8001");
            type(login, R.id.login_user_name, c[1] == 11 ? "nobody" : "zhangwei");
            type(login, R.id.login_pwd, c[1] == 12 ? "654321" : "123456");
            // Counting toasts before the click makes the wait end only on a new toast from this
            // reply, not on one already shown.
            int toasts = ShadowToast.shownToastCount();
            button.performClick();
            device.waitFor("refusal " + c[1], () -> ShadowToast.shownToastCount() > toasts);
            EditText field = login.findViewById(c[0]);
            // The refused field is emptied and takes the focus, and the screen stays on login.
            assertEquals("", field.getText().toString());
            assertTrue(field.hasFocus());
            assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
            assertTrue(device.top() instanceof LoginActivity);
        }
    }

    /** A long press on the login button sets the server address, which the next login uses. */
    @Test
    public void serverAddressFromLogin() {
        SharedPref.saveCurrentVersion(Device.app(), Utils.getVersionCode(Device.app()));
        device.launch();
        LoginActivity login = device.waitForScreen(LoginActivity.class);
        // A long press opens a dialog whose view is an address field holding the current server
        // path.
        login.findViewById(R.id.login_btn_login).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText path = (EditText) shadowOf(dialog).getView();
        assertEquals(device.server.serverPath(), path.getText().toString());
        String other = "http://127.0.0.1:" + device.server.port() + "/other/";
        path.setText(other);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click run before the address is read back.
        device.pump();
        assertEquals(other, SharedPref.getString(SharedPref.PREFS_KEY_SERVER_PATH, login));
        assertEquals(other, MainApp.getInstance().getServerPath());
        type(login, R.id.login_com_name, "8001");
        type(login, R.id.login_user_name, "zhangwei");
        type(login, R.id.login_pwd, "123456");
        login.findViewById(R.id.login_btn_login).performClick();
        device.waitForScreen(TuanDuiBaoActivity.class);
    }

    /** Log out from the settings screen, back to the login screen with the password cleared. */
    @Test
    public void logoutFromSettings() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        // Opens settings by tapping the me tab, then its settings entry.
        MessageConfigActivity settings = device.open(main, R.id.navi_item_me, R.id.pcenter_setting, MessageConfigActivity.class);
        settings.findViewById(R.id.setting_menu_logout).performClick();
        LoginActivity login = device.waitForScreen(LoginActivity.class);
        // The main screen closes; the user name stays filled in while the password is emptied,
        // both on screen and in SharedPref.
        assertTrue(main.isFinishing() || main.isDestroyed());
        assertEquals("", text(login, R.id.login_pwd));
        assertEquals("zhangwei", text(login, R.id.login_user_name));
        assertTrue(TextUtils.isEmpty(SharedPref.getPrefPwd(login)));
    }

    /** The main screen: balance, badges from the server's counters, the four tabs, back twice to leave. */
    @Test
    public void mainScreenTabsBadgesAndExit() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the server gives him no login message
        // The badges come from a reply after the main screen opens, so the test waits for the home
        // badge to show.
        device.waitFor("badges", () -> main.findViewById(R.id.navi_item_home_msg_hint).getVisibility() == View.VISIBLE);
        assertEquals("500", text(main, R.id.homepage_currency_num_txt));
        // The home badge shows the personal message count.
        assertEquals(String.valueOf(MainApp.getInstance().getGlobalData().mesInfoCount.getPersonalInfoNum()),
                text(main, R.id.navi_item_home_msg_hint));
        assertEquals(View.VISIBLE, main.findViewById(R.id.navi_item_me_msg_hint).getVisibility());

        main.findViewById(R.id.navi_item_prize).performClick();
        device.pump();
        // Selecting a tab deselects the one selected before.
        assertTrue(main.findViewById(R.id.navi_item_prize).isSelected());
        main.findViewById(R.id.navi_item_team).performClick();
        device.pump();
        assertTrue(main.findViewById(R.id.navi_item_team).isSelected());
        assertFalse(main.findViewById(R.id.navi_item_prize).isSelected());

        // The first back only shows the exit toast; the second sends the broadcast with action
        // TDB_DELETE_DOWNLOAD.
        device.back();
        assertEquals(main.getString(R.string.str_exit_msg), ShadowToast.getTextOfLatestToast());
        device.back();
        assertTrue(shadowOf(Device.app()).getBroadcastIntents().stream()
                .anyMatch(i -> Const.TDB_DELETE_DOWNLOAD.equals(i.getAction())));
    }

    /** The message that the server gives a user at login shows over the main screen. */
    @Test
    public void loginMessageShowsOnMain() {
        // This account has a login message, shown in a dialog over the main screen.
        device.login("yanglei");
        assertEquals("欢迎加入青禾科技！",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
