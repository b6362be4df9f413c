/*
 * Tests the push flow from delivery to the screen a tap opens. The `push` helper builds the
 * message JSON and starts `CustomPushIntentService` itself, as the push service would. Results are
 * then read from Robolectric's shadow notification manager or from the screen's text. `newestId`
 * asks the test server for a real record's id, so a push can refer to it, and `tap` fires a
 * notification's content intent. The tests cover tag and alias upload after login, delivery to an
 * open list versus a notification, the login detour when the app is closed, one shared
 * notification for praise and comment, and a task push tapped over the task screen.
 */
package com.qualatec.android.xdoolii.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.LoginActivity;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.navicenter.announce.AnnounceActivity;
import com.qualatec.android.xdoolii.ui.navicenter.sms.SmsConversationActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.SuperviseActivity;
import com.qualatec.android.xdoolii.ui.navihome.detail.SendDetailActivity;
import com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle.ColleagueCircleDetailActivity;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;
import com.umeng.message.PushAgent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push registration, delivery to the screen showing the list, notifications and where a tap leads. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final Device device = new Device();
    /**
     * The shadow is taken once from the app's notification service, so every check reads the same
     * store of posted notifications.
     */
    private final ShadowNotificationManager notifications = shadowOf(
            (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void tearDown() {
        device.close();
    }

    /** Delivers a push as the push service does: the app's push service started with the message JSON. */
    private void push(String type, String title, String more) {
        // The `more` argument must start with a comma, because it is pasted into the "extra"
        // object. For example, type 3 with `,"bbsId":"402"` gives
        // {"extra":{"type":"3","msgTitle":"新公告","msgContent":"内容","bbsId":"402"}}. Values are
        // inserted unescaped, so they must contain no quote or backslash.
        Device.app().startService(new Intent(Device.app(), CustomPushIntentService.class).putExtra("body",
                "{\"extra\":{\"type\":\"" + type + "\",\"msgTitle\":\"" + title + "\",\"msgContent\":\"内容\"" + more + "}}"));
        // Pumping lets the started service run before the test checks anything.
        device.pump();
    }

    private Notification waitForNotification(int id, String title) {
        // Matching on the title as well as the id matters, because a later push can reuse an id
        // with a new title.
        device.waitFor("notification " + title, () -> notifications.getNotification(id) != null
                && title.equals(shadowOf(notifications.getNotification(id)).getContentTitle().toString()));
        return notifications.getNotification(id);
    }

    private void tap(Notification n) throws PendingIntent.CanceledException {
        // Sending the content intent acts like a user's tap. It throws `CanceledException` if the
        // intent was cancelled.
        n.contentIntent.send();
        device.pump();
    }

    private int newestId(String call, String key) {
        JsonObject answer = device.server.call(call, key);
        // This takes the id of the first LISTB entry, so it relies on the server listing the
        // newest item first. An empty list makes `get(0)` throw.
        return answer.getAsJsonArray("LISTB").get(0).getAsJsonObject().get("id").getAsInt();
    }

    @Test
    public void pushReachesTheListOnViewElseANotificationThatOpensTheSend() throws Exception {
        TuanDuiBaoActivity main = device.login("zhangwei");
        // 3 s after the main screen: registered, then company and department tags and the user's alias uploaded
        PushAgent agent = PushAgent.getInstance(Device.app());
        device.waitFor("tags", () -> agent.getTagManager().list().equals(Arrays.asList("1", "12")));
        assertTrue(agent.isEnabled());
        // The alias "101" is read from the "umeng_push_standin" preferences under the key
        // alias_TDB.
        assertEquals("101", Device.app().getSharedPreferences("umeng_push_standin", Context.MODE_PRIVATE)
                .getString("alias_TDB", null));

        // a colleague writes to me while my messages show: the list takes the push and reloads
        device.open(main, R.id.navi_item_me, R.id.pcenter_sms, SmsConversationActivity.class);
        // The test waits for the list to load first, so that the reload caused by the push can be
        // seen.
        device.waitFor("messages", () -> device.describe().contains("收到，我今晚看。"));
        // The message is stored on the server before the type 4 push, so the reload can find it.
        device.server.call("sendMobileMessage", "senderId=102&receiverIds=101&content=下午三点开会");
        push("4", "李娜 给你发了消息", ",\"senderId\":\"102\"");
        device.waitFor("the new message listed", () -> device.describe().contains("下午三点开会"));
        // No notification is expected, because the open list consumed the push.
        assertTrue(notifications.getAllNotifications().isEmpty());

        // back on the me tab no screen takes a send's push: a notification, whose tap opens the send
        device.back();
        device.waitForScreen(TuanDuiBaoActivity.class);
        device.server.call("send", "sendId=102&receiverIds=101&count=5&reason=211&content=周末加班辛苦了");
        int id = newestId("getAllGiftMessageV45", "cid=1&oid=101&id=0&pageSize=10&searchType=0");
        push("1", "李娜 赠送给你 5 个咕力", ",\"substanceId\":\"" + id + "\"");
        // In these tests the notification id equals the push type: 1 for a send, 3 for an
        // announcement and 5 for a task. Types 6 and 7 both use id 6.
        tap(waitForNotification(1, "李娜 赠送给你 5 个咕力"));
        device.waitForScreen(SendDetailActivity.class);
        device.waitFor("the send shown", () -> device.describe().contains("周末加班辛苦了"));
    }

    @Test
    public void tapWithTheAppClosedGoesThroughLogin() throws Exception {
        // Records the installed version code before any screen starts. No login is saved in this
        // test.
        SharedPref.saveCurrentVersion(Device.app(), Utils.getVersionCode(Device.app()));
        push("3", "新公告", ",\"bbsId\":\"402\"");
        tap(waitForNotification(3, "新公告"));

        // the splash clears the notifications, finds no saved login and hands the push to the login screen
        LoginActivity login = device.waitForScreen(LoginActivity.class);
        assertTrue(notifications.getAllNotifications().isEmpty());
        ((EditText) login.findViewById(R.id.login_com_name)).setText("8001");
        ((EditText) login.findViewById(R.id.login_user_name)).setText("zhangwei");
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        // After the login succeeds, the held push is expected to lead to the announcements screen
        // rather than to the main screen.
        login.findViewById(R.id.login_btn_login).performClick();

        device.waitForScreen(AnnounceActivity.class);
        device.waitFor("announcements", () -> device.describe().contains("咕力商城新增奖品"));
    }

    @Test
    public void praiseAndCommentShareOneNotificationThatOpensThePost() throws Exception {
        device.login("zhangwei");
        device.pump();
        int circle = newestId("getCircles", "id=0&operatorId=101&pageSize=10&searchType=0");
        push("6", "李娜 赞了你的动态", ",\"relationType\":\"1\",\"circleId\":\"" + circle + "\"");
        waitForNotification(6, "李娜 赞了你的动态");
        push("7", "刘洋 评论了你的动态", ",\"relationType\":\"1\",\"circleId\":\"" + circle + "\"");
        // The comment push replaces the praise notification under id 6, so only one notification
        // remains.
        Notification n = waitForNotification(6, "刘洋 评论了你的动态");
        assertEquals(1, notifications.size());

        tap(n);
        device.waitForScreen(ColleagueCircleDetailActivity.class);
        device.waitFor("the post shown", () -> device.describe().contains("新版本今晚上线"));
    }

    @Test
    public void taskPushTappedOverTheTaskScreenOpensItDirectly() throws Exception {
        SuperviseActivity tasks = device.openFromMe(R.id.pcenter_supervise, SuperviseActivity.class);

        push("5", "李娜 完成了任务", ",\"taskId\":\"1\",\"taskType\":\"2\"");
        // Recording the history size lets the check below look only at the screens opened by the
        // tap.
        int started = device.history.size();
        tap(waitForNotification(5, "李娜 完成了任务"));
        // The tap must open exactly one screen, a new `SuperviseActivity`, and must not route
        // through splash or main.
        assertEquals(Arrays.asList(SuperviseActivity.class), device.history.subList(started, device.history.size()));
        assertTrue(device.top() != tasks);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
