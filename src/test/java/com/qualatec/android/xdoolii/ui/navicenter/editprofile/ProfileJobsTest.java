/*
 * Drives the profile screens opened from the me tab (avatar, signature, phone and password) and
 * checks each change twice: on screen, and on the server by calling it directly. Private helpers
 * cover the repeated steps: opening the profile, reading the last intent the app sent to another
 * app, typing, clicking a button by its label, fetching an operator's record, logging in, and
 * capturing the toast an action raises. The camera, gallery and crop are other apps, so the tests
 * read the intent the app sent and feed back a result with receiveResult. They follow the app's
 * order: capture or pick first, then crop. The refusal test walks the password form through its
 * checks in the order the screen applies them.
 */
package com.qualatec.android.xdoolii.ui.navicenter.editprofile;

import static com.qualatec.android.xdoolii.Device.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.db.LoginInfoService;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.utils.SharedPref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

/** The profile screens reached from the "me" tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Device.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Clicks the me tab and then its profile row, and returns the profile screen once it is shown.
     */
    private MyProfileActivity openProfile(TuanDuiBaoActivity main) {
        return device.open(main, R.id.navi_item_me, R.id.pcenter_profile_linear, MyProfileActivity.class);
    }

    private Intent lastOutside() {
        // The intent the app most recently sent to another app, such as camera, gallery or crop;
        // if nothing was sent, the index is -1 and the get fails.
        return device.outside.get(device.outside.size() - 1);
    }

    /**
     * Sets the text directly, with no key events, so only what the screen reads when the form is
     * submitted matters.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the view showing the given text (the screens' confirm buttons have no id). */
    private void click(Activity a, int textId) {
        // Confirm buttons are found by the label they show, read from the same string resource the
        // screen uses.
        View v = find(a.getWindow().getDecorView(), a.getString(textId));
        assertTrue("no view showing " + a.getString(textId), v != null);
        v.performClick();
        // Lets the click's work run before the caller checks its effect.
        device.pump();
    }

    private JsonObject operator(int id) {
        // Reads an operator's record (the OB object of the answer) straight from the server,
        // passing the same id as both oid and taid, to check what a screen saved.
        return device.server.call("getOperatorInfoById", "oid=" + id + "&taid=" + id).getAsJsonObject("OB");
    }

    private int login(String user, String password) {
        // The login call takes the password Base64-encoded; for example, 123456 becomes MTIzNDU2.
        String pw = Base64.getEncoder().encodeToString(password.getBytes());
        // Returns the answer's RN code; the tests expect 1 for the right password and 12 for a
        // wrong one.
        return device.server.call("loginV47", "cName=8001&username=" + user + "&password=" + pw).get("RN").getAsInt();
    }

    private String toastAfter(Runnable action) {
        // Clearing the toast record first means the toast read afterwards was raised by this
        // action and not by an earlier one.
        ShadowToast.reset();
        action.run();
        // The toast can follow a server round trip, so the helper waits for one instead of reading
        // straight away.
        device.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static int centreColour(Drawable d) {
        // Expects a BitmapDrawable; any other drawable makes this cast throw.
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Samples the middle pixel, e.g. (320, 240) in a 640 by 480 bitmap, which is away from any
        // edge a crop or scaling might change.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static boolean isGreen(int c) {
        // Tests for mostly green: green above 200 with red and blue below 60, which allows for
        // small colour shifts from pure green after decoding and scaling.
        return Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60;
    }

    @Test
    public void newAvatarFromTheCameraIsUploadedAndShownAgain() throws Exception {
        TuanDuiBaoActivity main = device.login("zhangwei");
        MyProfileActivity profile = openProfile(main);

        // Tapping the avatar region opens a chooser dialog; item 0 is the camera.
        profile.findViewById(R.id.pc_my_profile_avatar_region).performClick();
        device.pump();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera
        device.pump();
        // The camera is another app, so the test reads the intent the app sent to it.
        Intent camera = lastOutside();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a 640 by 480 green picture in the camera's place; the crop intent is later
        // checked to point at that same file.
        device.takePicture(640, 480, Color.GREEN);
        // RESULT_OK with no data intent: the app has to take the picture from the file, not from
        // the result.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        device.pump();

        // The system crop gets that picture and hands back the square the app asked for.
        Intent crop = lastOutside();
        // After the camera result, the app asks the system crop to handle the saved file.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(device.cameraFile().getAbsolutePath(), crop.getData().getPath());
        // outputX is the side the app asked for, and it is used for both width and height, so a
        // 640 by 480 picture comes back as a size by size square.
        int size = crop.getIntExtra("outputX", 0);
        Bitmap square = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(crop.getData().getPath()), size, size, true);
        // The crop result carries the bitmap in the data extra; the toast is captured around this
        // result because the upload starts from it.
        String toast = toastAfter(() -> shadowOf(profile).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", square)));

        assertEquals("头像修改成功", toast);
        // The server's IMG field no longer holds the seed's avatar_101.png, so a new image name
        // was stored.
        String img = operator(101).get("IMG").getAsString();
        assertNotEquals("avatar_101.png", img);
        // A green centre shows the profile displays the new picture.
        assertTrue(isGreen(centreColour(((ImageView) profile.findViewById(R.id.pc_my_profile_avatar)).getDrawable())));
        // The app's local login record holds the same image name as the server.
        assertEquals(img, new LoginInfoService(profile).queryUserInfo().get(0).getAvatar());

        // Back on the "me" tab, the new avatar comes down from the server.
        device.back();
        ImageView meAvatar = main.findViewById(R.id.pcenter_avatar);
        // The me tab loads the avatar from the server, so the wait covers both the download and
        // the drawable becoming a bitmap before its colour is read.
        device.waitFor("the new avatar on the me tab", () -> meAvatar.getDrawable() instanceof BitmapDrawable
                && isGreen(centreColour(meAvatar.getDrawable())));
    }

    @Test
    public void meTabShowsServiceStarsAndDays() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        main.findViewById(R.id.navi_item_me).performClick();
        // Lets 1.5 seconds of simulated time pass so the me tab can load the user's data.
        device.advance(1500);

        // 900 days of service: two stars (half a star per half year).
        assertEquals(2.0f, ((RatingBar) main.findViewById(R.id.pcenter_service_time_bar)).getRating(), 0.01f);
        // The tolerance of 0.01 above only absorbs float rounding; 900 days holds four whole half
        // years but not five, so 4 × 0.5 gives 2.0 stars.
        assertEquals("服务天数：900", ((TextView) main.findViewById(R.id.pcenter_service_time)).getText().toString());
    }

    @Test
    public void signaturePhoneAndPasswordAreChangedOnTheServer() {
        MyProfileActivity profile = openProfile(device.login("zhangwei"));

        profile.findViewById(R.id.pc_my_profile_signature_region).performClick();
        ModifySignActivity sign = device.waitForScreen(ModifySignActivity.class);
        // The signature screen opens with the current signature already filled in.
        assertEquals("把每件小事做好", ((EditText) sign.findViewById(R.id.pc_modify_sign_content)).getText().toString());
        type(sign, R.id.pc_modify_sign_content, "今天也要加油");
        click(sign, R.string.str_center_save);
        // Saving closes the signature screen and returns to the profile.
        device.waitForScreen(MyProfileActivity.class);
        assertEquals("今天也要加油", ((TextView) profile.findViewById(R.id.pc_my_profile_signature)).getText().toString());
        // The server keeps the signature in the STE field.
        assertEquals("今天也要加油", operator(101).get("STE").getAsString());

        profile.findViewById(R.id.pc_my_profile_phone).performClick();
        AlterPhoneActivity phone = device.waitForScreen(AlterPhoneActivity.class);
        // The current number follows a label, so only the end of the text is compared.
        assertTrue(((TextView) phone.findViewById(R.id.activity_alter_phone_current_phone)).getText().toString()
                .endsWith("13800000101"));
        type(phone, R.id.activity_input_new_phone, "13912345678");
        click(phone, R.string.str_confirm);
        device.waitForScreen(MyProfileActivity.class);
        assertEquals("13912345678", ((TextView) profile.findViewById(R.id.pc_my_profile_phone_show)).getText().toString());
        // The phone field on the server holds the new number too, not just the screen.
        assertEquals("13912345678", operator(101).get("phone").getAsString());

        profile.findViewById(R.id.pc_my_profile_pwd_region).performClick();
        ModifyPwdActivity pwd = device.waitForScreen(ModifyPwdActivity.class);
        type(pwd, R.id.pc_modify_pwd_content_old, "123456");
        type(pwd, R.id.pc_modify_pwd_content_new, "abc12345");
        type(pwd, R.id.pc_modify_pwd_content_confirem, "abc12345");
        // The toast is captured around the confirm click because the check is done by the server.
        String toast = toastAfter(() -> click(pwd, R.string.str_confirm));
        device.waitForScreen(MyProfileActivity.class);

        assertEquals("密码修改成功", toast);
        // The new password is also kept in the app's preferences.
        assertEquals("abc12345", SharedPref.getPrefPwd(profile));
        // Logs in on the server with each password: the new one succeeds (RN 1) and the old one is
        // refused (RN 12).
        assertEquals(1, login("zhangwei", "abc12345"));
        assertEquals(12, login("zhangwei", "123456"));
    }

    @Test
    public void profileScreensRefuseWhatTheyCheck() {
        MyProfileActivity profile = openProfile(device.login("zhangwei"));

        profile.findViewById(R.id.pc_my_profile_pwd_region).performClick();
        ModifyPwdActivity pwd = device.waitForScreen(ModifyPwdActivity.class);
        // With nothing typed, the first refusal is the one for the missing old password.
        assertEquals("请输入原密码", toastAfter(() -> click(pwd, R.string.str_confirm)));
        type(pwd, R.id.pc_modify_pwd_content_old, "12345");
        type(pwd, R.id.pc_modify_pwd_content_new, "abc12345");
        // With a five-character old password and an empty confirmation, the length rule is what
        // gets reported.
        assertEquals("密码不能少于6位", toastAfter(() -> click(pwd, R.string.str_confirm)));
        type(pwd, R.id.pc_modify_pwd_content_old, "123456");
        type(pwd, R.id.pc_modify_pwd_content_confirem, "abc12346");
        assertEquals("两次输入的新密码不一致", toastAfter(() -> click(pwd, R.string.str_confirm)));
        // A mismatched confirmation is refused and the confirmation field is cleared.
        assertEquals("", ((EditText) pwd.findViewById(R.id.pc_modify_pwd_content_confirem)).getText().toString());
        // The old password is checked by the server.
        type(pwd, R.id.pc_modify_pwd_content_old, "654321");
        type(pwd, R.id.pc_modify_pwd_content_confirem, "abc12345");
        // Every local check passes here, so this refusal comes from the server's answer.
        assertEquals("原密码错误", toastAfter(() -> click(pwd, R.string.str_confirm)));
        // After that refusal, focus goes back to the old-password field and the screen stays open.
        assertTrue(pwd.findViewById(R.id.pc_modify_pwd_content_old).hasFocus());
        assertFalse(pwd.isFinishing());
        // The server still accepts the original password, so the refused change left it alone.
        assertEquals(1, login("zhangwei", "123456"));
        device.back();

        profile.findViewById(R.id.pc_my_profile_signature_region).performClick();
        ModifySignActivity sign = device.waitForScreen(ModifySignActivity.class);
        // Saving a signature that has not been edited is refused with its own message.
        assertEquals("个性签名没有修改", toastAfter(() -> click(sign, R.string.str_center_save)));
        device.back();

        profile.findViewById(R.id.pc_my_profile_phone).performClick();
        AlterPhoneActivity phone = device.waitForScreen(AlterPhoneActivity.class);
        assertEquals("手机号码不能为空", toastAfter(() -> click(phone, R.string.str_confirm)));
        // With an empty number, the phone screen stays open.
        assertFalse(phone.isFinishing());
        // The number on the server is unchanged after the refusal.
        assertEquals("13800000101", operator(101).get("phone").getAsString());
    }

    @Test
    public void galleryPictureWithTheCropCancelledChangesNothing() {
        MyProfileActivity profile = openProfile(device.login("zhangwei"));

        profile.findViewById(R.id.pc_my_profile_avatar_region).performClick();
        device.pump();
        // Item 1 of the chooser is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
        device.pump();
        Intent pick = lastOutside();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked URI is never read as a picture here; the next check only compares it with the
        // crop intent's data.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        device.pump();
        Intent crop = lastOutside();
        // The gallery result goes straight on to crop, with the picked URI as the crop's data.
        assertEquals(picked, crop.getData());

        shadowOf(profile).receiveResult(crop, Activity.RESULT_CANCELED, null);
        // Lets half a second pass so that any upload started after the cancel would have reached
        // the server.
        device.advance(500);

        // The server still holds the seed avatar, so cancelling the crop uploaded nothing.
        assertEquals("avatar_101.png", operator(101).get("IMG").getAsString());
    }
}
