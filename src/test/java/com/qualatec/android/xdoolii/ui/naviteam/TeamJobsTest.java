/*
 * Robolectric tests for the team tab: the rank carousel, the colleague-circle reminder, the member
 * tree in list and avatar modes, member search, the followed-colleague grid and the ranking
 * screens. Each test logs in on a simulated Device, taps through screens with the helpers, and
 * compares what is shown with answers read from the server through device.server.call. The helpers
 * find views among the visible parts of the top screen's decor view, either by id or by text, and
 * wait or pump after every tap so asynchronous loading can finish. Some helpers are public static
 * so other test classes can drive the same screens with their own Device.
 */
package com.qualatec.android.xdoolii.ui.naviteam;

import static com.qualatec.android.xdoolii.Device.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.naviteam.allmember.AllMemberActivity;
import com.qualatec.android.xdoolii.ui.naviteam.allmember.MemberSearchActivity;
import com.qualatec.android.xdoolii.ui.naviteam.attention.MyAttentionActivity;
import com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle.ColleagueCircleActivity;
import com.qualatec.android.xdoolii.ui.naviteam.mostneed.MostNeedMemberActivity;
import com.qualatec.android.xdoolii.ui.naviteam.mostrecv.MostRecvMemberActivity;
import com.qualatec.android.xdoolii.ui.naviteam.mostsend.MostSendMemberActivity;
import com.qualatec.android.xdoolii.ui.naviteam.newmember.NewMemberActivity;
import com.qualatec.android.xdoolii.ui.transact.TransactActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReasonSelectActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverSelectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The team tab, all members, member search, my attention, the rankings. */
@RunWith(RobolectricTestRunner.class)
public class TeamJobsTest {
    /**
     * JUnit creates a new instance for each test, so each test has its own Device, closed in
     * tearDown.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        // Tests that build a second Device must close it themselves; this closes only the field.
        device.close();
    }

    // ---- helpers (also used by ui/customer/CustomerJobsTest) ----

    /** Logs in as 张伟 (101, 研发部) and opens the team tab. */
    public static TuanDuiBaoActivity team(Device device) {
        // This is static and takes the Device as a parameter so that callers outside this class
        // can use it; the login user is oid 101.
        TuanDuiBaoActivity main = device.login("zhangwei");
        main.findViewById(R.id.navi_item_team).performClick();
        device.pump();
        return main;
    }

    /** Waits for the member tree the main screen downloads 3 s after it starts. */
    public static void memberTreeCached(Device device) {
        // Both conditions are needed: cached tree data can already exist while a new download is
        // still running, and screens built in that window would show the old tree.
        device.waitFor("member tree", () -> DepartMember.getInstance().getReceiverData(Device.app()) != null
                && !TuanDuiBaoActivity.isReceiverDownloading());
    }

    /** Waits for the text on the top screen, then taps it (the nearest view that takes clicks). */
    public static void tap(Device device, String text) {
        // The screen is captured once, so if another activity comes on top while waiting, the
        // search still looks at this one.
        Activity a = device.top();
        device.waitFor(text, () -> find(a.getWindow().getDecorView(), text) != null);
        View v = find(a.getWindow().getDecorView(), text);
        // The climb stops at the first view that has a click listener, or at a view whose parent
        // is an AdapterView, meaning a list row.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else { // a row of a list that takes item clicks
            // This branch is reached only when the climb stopped at a list row that has no
            // listener of its own.
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            // performItemClick needs the row's position and the adapter's item id, both taken from
            // the list itself.
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
        // Pumps once after the tap; callers wait for screens or texts that arrive later.
        device.pump();
    }

    /** The texts of the shown views with this id under root, in order. */
    public static List<String> texts(View root, int id) {
        // Unlike a plain id search, this keeps only TextViews and skips hidden subtrees.
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        // Hidden subtrees are skipped, so rows in collapsed or gone containers are not counted.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with the id that are not TextViews are ignored, not cast, and the search still
        // goes into their children.
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    public static String text(Activity a, int id) {
        // findViewById returns the first view with this id even if it is hidden, unlike texts.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The server's list of getOpratorByType.do for 张伟, as "name value" rows. */
    private List<String> serverRows(int type, int dateType) {
        // The list is always fetched for oid 101 in company 1; type picks the ranking and dateType
        // the period, as passed by each test.
        JsonElement list = device.server.call("getOpratorByType",
                "oid=101&cid=1&type=" + type + "&dateType=" + dateType).getAsJsonObject().get("LISTB");
        List<String> rows = new ArrayList<>();
        // If the reply has no LISTB, the result is an empty list, which equals an empty screen.
        if (list != null) {
            for (JsonElement e : (JsonArray) list) {
                // Each row is "NM RANKINFO", the same "name value" shape that shownRows builds, so
                // the two lists can be compared directly.
                rows.add(e.getAsJsonObject().get("NM").getAsString() + " " + e.getAsJsonObject().get("RANKINFO").getAsString());
            }
        }
        return rows;
    }

    /** The rows shown on the top screen, as "name value". */
    private List<String> shownRows(int nameId, int valueId) {
        // Reads whatever activity is on top now, so call it only after the ranking screen has
        // opened.
        View root = device.top().getWindow().getDecorView();
        List<String> names = texts(root, nameId);
        List<String> values = texts(root, valueId);
        List<String> rows = new ArrayList<>();
        // Names and values are paired by index; if fewer values than names are shown, get throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < names.size(); i++) {
            rows.add(names.get(i) + " " + values.get(i));
        }
        return rows;
    }

    private boolean following(int id) {
        // Asks the server whether oid 101 follows the colleague with this taid, through
        // OB.isAttention.
        return device.server.call("getOperatorInfoById", "oid=101&taid=" + id).getAsJsonObject("OB")
                .get("isAttention").getAsBoolean();
    }

    private View tabIndicator(Activity a, int tabHostId, int index) {
        // Returns the indicator view of the tab at index; clicking it switches tabs.
        return ((TabHost) a.findViewById(tabHostId)).getTabWidget().getChildTabViewAt(index);
    }

    /**
     * Returns the first visible view with the id, searching parents before children, or null if
     * there is none or only hidden ones.
     */
    private static View visibleWithId(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = visibleWithId(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the overview ----

    @Test
    public void rankCarouselStepsWithTheArrowsAndOpensTheColleague() {
        TuanDuiBaoActivity main = team(device);
        // The rank block becomes visible only after its data has arrived.
        device.waitFor("rank", () -> main.findViewById(R.id.rank_all).getVisibility() == View.VISIBLE);
        assertEquals("本月咕力榜", text(main, R.id.rank_name));
        ViewPager pager = main.findViewById(R.id.rank_viewpager);
        // The server's ranking list is the reference for how many pages the carousel must hold.
        JsonArray rank = device.server.call("getCustomRankList", "cid=1&pageSize=20").getAsJsonArray("LISTB");
        int count = rank.size(); // this month's most received: 王芳, 刘洋, 赵敏, 李娜, 杨磊 (the seed's)
        // The pager holds one page for each ranked entry.
        assertEquals(count, pager.getAdapter().getCount());
        // Tapping left at index 0 leaves the pager at 0.
        main.findViewById(R.id.rank_left).performClick(); // nothing to the left of the first
        device.pump();
        assertEquals(0, pager.getCurrentItem());
        for (int i = 0; i < count; i++) {
            main.findViewById(R.id.rank_right).performClick();
            // The 300 ms clock step lets each page change settle before the next tap.
            device.advance(300);
        }
        // right stops while three entries still show: the last three stay in view
        assertEquals(count - 3, pager.getCurrentItem());
        main.findViewById(R.id.rank_left).performClick();
        device.advance(300);
        // One step left from count - 3 gives count - 4, for example 1 out of 5.
        assertEquals(count - 4, pager.getCurrentItem());

        // The carousel's label joins the rank number and the name, so the tap text includes both.
        tap(device, "2 刘洋");
        CustomerDetailActivity detail = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("his page", () -> "刘洋".equals(text(detail, R.id.customer_detail_name)));
        // The colleague page loads the department from the server.
        assertEquals("研发部", text(detail, R.id.customer_detail_depart));
    }

    @Test
    public void circleReminderShowsTheNewPosterUntilTheCircleIsOpened() {
        // A post by oid 105 is made on the server before login, so the first counter request
        // already reports it.
        device.server.call("saveCircle", "operatorId=105&content=周五下午茶，欢迎大家。");
        TuanDuiBaoActivity main = device.login("zhangwei");
        // 4000 ms is past the 3 s delay before the main screen asks for its counters.
        device.advance(4000); // the main screen asks for its counters 3 s after it starts
        main.findViewById(R.id.navi_item_team).performClick();
        device.pump();
        View avatar = main.findViewById(R.id.member_group_colleague_circle_new_member);
        // The avatar of the newest poster appears only once the counter reply has arrived.
        device.waitFor("reminder", () -> avatar.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.member_group_colleague_circle_hint).getVisibility());

        main.findViewById(R.id.member_group_colleague_circle).performClick();
        // The reminder is hidden synchronously inside the click, before the circle screen has even
        // started.
        assertEquals(View.GONE, avatar.getVisibility()); // hidden at the tap
        ColleagueCircleActivity circle = device.waitForScreen(ColleagueCircleActivity.class);
        device.waitFor("the post", () -> find(circle.getWindow().getDecorView(), "周五下午茶，欢迎大家。") != null);
        device.back();
        device.waitForScreen(TuanDuiBaoActivity.class);
        // Either way the reminder ends up GONE; advancing 121 s only gives a count requested
        // earlier a chance to be replaced by the next one.
        if (avatar.getVisibility() != View.GONE) {
            device.advance(121_000); // a count asked for before the circle was seen shows it until the next count
        }
        assertEquals(View.GONE, avatar.getVisibility());
        // Opening the circle cleared the server's unseen-circle count for oid 101.
        assertEquals(0, device.server.call("getMesInfoCountV47", "oid=101&cid=1&type=0").get("circleNum").getAsInt());
    }

    // ---- browse members ----

    @Test
    public void allMembersDrillIntoDepartmentsCallAndBack() {
        TuanDuiBaoActivity main = team(device);
        memberTreeCached(device);
        main.findViewById(R.id.member_group_all).performClick();
        AllMemberActivity all = device.waitForScreen(AllMemberActivity.class);
        device.pump();
        View root = all.getWindow().getDecorView();
        // The top level shows departments only; sub-groups appear once their department is opened.
        assertEquals(List.of("研发部", "市场部", "行政部"), texts(root, R.id.item_member_all_li_name));
        // 研发部 counts 前端组 below it; 孙涛 (inactive) is not a member
        assertEquals(List.of("(4人)", "(2人)", "(2人)"), texts(root, R.id.item_member_all_li_num));

        // Opening a department puts its name in the secondary title bar.
        tap(device, "研发部");
        assertEquals("研发部", text(all, R.id.member_secondary_title));
        // Sub-groups are listed before the department's own members.
        assertEquals(List.of("前端组", "张伟", "刘洋"), texts(root, R.id.item_member_all_li_name));
        tap(device, "张伟"); // himself: nothing opens
        // Tapping one's own row opens nothing, so the member screen stays on top.
        assertTrue(device.top() instanceof AllMemberActivity);
        tap(device, "前端组");
        // The sub-group lists its own members.
        assertEquals(List.of("李娜", "赵敏"), texts(root, R.id.item_member_all_li_name));

        // 李娜's phone: confirm, then the dialler is called; 赵敏 has none, so her icon does nothing
        View liRow = (View) find(root, "李娜").getParent();
        // The phone icon first asks for confirmation and shows the number as the dialog message.
        liRow.findViewById(R.id.item_member_all_phone).performClick();
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("13800000102", ((TextView) call.findViewById(android.R.id.message)).getText().toString());
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();
        // device.outside collects intents that leave the app; the last one must be the call
        // started by the confirm button.
        Intent dial = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13800000102", dial.getDataString());
        View zhaoRow = (View) find(root, "赵敏").getParent();
        // performClick returns false when the view has no click listener, which is the case for a
        // member without a phone.
        assertFalse(zhaoRow.findViewById(R.id.item_member_all_phone).performClick());

        // The back key climbs a single level, from the sub-group to its department.
        device.back(); // key back: one level up
        assertEquals("研发部", text(all, R.id.member_secondary_title));
        // The title bar's back button returns straight to the top level, not one level.
        all.findViewById(R.id.member_secondary_btn_back).performClick(); // title back: the first level
        device.pump();
        assertEquals(List.of("研发部", "市场部", "行政部"), texts(root, R.id.item_member_all_li_name));
        device.back();
        // A back key at the top level closes the member screen.
        device.waitForScreen(TuanDuiBaoActivity.class);
    }

    @Test
    public void avatarGridShowsEveryMemberWithTheLastAvatarChange() {
        TuanDuiBaoActivity main = team(device);
        memberTreeCached(device);
        main.findViewById(R.id.member_group_all).performClick();
        AllMemberActivity all = device.waitForScreen(AllMemberActivity.class);
        // Switches to avatar mode, which groups the member avatars under each department.
        all.findViewById(R.id.member_all_switch_mode).performClick();
        device.pump();
        View root = all.getWindow().getDecorView();
        assertEquals(List.of("研发部", "市场部", "行政部"), texts(root, R.id.member_picmode_parenttv));
        // Members appear grouped by department in tree order, sub-group members first inside their
        // department.
        assertEquals(List.of("李娜", "赵敏", "张伟", "刘洋", "王芳", "杨磊", "陈静", "黄强"),
                texts(root, R.id.member_all_griditem_tv));
        // Declared generics let findViewById assign without a cast.
        ExpandableListView grid = all.findViewById(R.id.member_all_expandlist);
        ListAdapter rows = grid.getAdapter();
        // The footer is the last row of the list's flat adapter and holds the avatar-change note.
        TextView footer = rows.getView(rows.getCount() - 1, null, grid).findViewById(R.id.footer_msg);
        String info = device.server.call("getModifyAvatarInfo", "oid=101").get("modifyAvatarInfo").getAsString();
        // The footer must show the server's modifyAvatarInfo text exactly.
        device.waitFor("footer", () -> info.equals(footer.getText().toString()));

        // A tap on an avatar opens that colleague's page.
        tap(device, "王芳");
        CustomerDetailActivity detail = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("her page", () -> "王芳".equals(text(detail, R.id.customer_detail_name)));
    }

    @Test
    public void refreshDownloadsTheMemberTreeAgain() {
        TuanDuiBaoActivity main = team(device);
        memberTreeCached(device);
        main.findViewById(R.id.member_group_all).performClick();
        AllMemberActivity all = device.waitForScreen(AllMemberActivity.class);
        // The change is made after the tree was cached, so the list keeps the old number until it
        // is refreshed.
        device.server.call("updateOperator", "oid=102&phone=13911112222"); // 李娜 changes her phone

        tap(device, "点击刷新同事列表");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The update action is the dialog's negative button, not its positive one.
        assertEquals("更新", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The toast is the sign that the tree was downloaded and cached again.
        device.waitFor("refreshed", () -> "同事列表已更新".equals(ShadowToast.getTextOfLatestToast()));

        tap(device, "研发部");
        tap(device, "前端组");
        View liRow = (View) find(all.getWindow().getDecorView(), "李娜").getParent();
        liRow.findViewById(R.id.item_member_all_phone).performClick();
        // After the refresh the dialler confirmation shows the new number.
        assertEquals("13911112222", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aColleaguesNewPhoneSeenOnHisPageReachesTheList() {
        TuanDuiBaoActivity main = team(device);
        memberTreeCached(device);
        main.findViewById(R.id.member_group_all).performClick();
        AllMemberActivity all = device.waitForScreen(AllMemberActivity.class);
        // The same change as in the refresh test, but here no refresh is asked for; the new number
        // must come back from the colleague's page.
        device.server.call("updateOperator", "oid=102&phone=13911112222");
        tap(device, "研发部");
        tap(device, "前端组");
        tap(device, "李娜"); // opened for result 13
        CustomerDetailActivity detail = device.waitForScreen(CustomerDetailActivity.class);
        // The colleague page loads the new number from the server.
        device.waitFor("her page", () -> "13911112222".equals(text(detail, R.id.customer_detail_phone_text)));
        device.back();
        // Returning to the list is where the new number is taken over from the page's result.
        device.waitForScreen(AllMemberActivity.class);

        View liRow = (View) find(all.getWindow().getDecorView(), "李娜").getParent();
        // The old list screen now dials the new number without any refresh of the tree.
        liRow.findViewById(R.id.item_member_all_phone).performClick();
        assertEquals("13911112222", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    // ---- search ----

    @Test
    public void searchFindsMembersByPartOfTheName() {
        TuanDuiBaoActivity main = team(device);
        memberTreeCached(device);
        main.findViewById(R.id.member_group_all).performClick();
        device.waitForScreen(AllMemberActivity.class).findViewById(R.id.member_all_search).performClick();
        MemberSearchActivity search = device.waitForScreen(MemberSearchActivity.class);
        ((EditText) search.findViewById(R.id.member_search_input)).setText("娜");
        // The pump runs the search that the text change started.
        device.pump();
        View root = search.getWindow().getDecorView();
        // A single character from inside the name is enough for a match.
        assertEquals(List.of("李娜"), texts(root, R.id.search_receiver_li_name));
        // The department column shows the sub-group, not the parent department.
        assertEquals(List.of("前端组"), texts(root, R.id.search_receiver_li_depart));
        tap(device, "李娜");
        CustomerDetailActivity detail = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("her page", () -> "李娜".equals(text(detail, R.id.customer_detail_name)));
    }

    @Test
    public void searchLeavesHimselfOutAndCancelBringsTheTitleBack() {
        TuanDuiBaoActivity main = team(device);
        memberTreeCached(device);
        main.findViewById(R.id.member_group_all).performClick();
        AllMemberActivity all = device.waitForScreen(AllMemberActivity.class);
        all.findViewById(R.id.member_all_search).performClick();
        // The member screen hides its title bar at the moment search is tapped.
        assertEquals(View.GONE, all.findViewById(R.id.member_all_titlebar).getVisibility());
        MemberSearchActivity search = device.waitForScreen(MemberSearchActivity.class);
        EditText input = search.findViewById(R.id.member_search_input);
        // The only match is the logged-in user, who is left out of the results.
        input.setText("张"); // only 张伟 himself
        device.pump();
        // With every match left out, the no-result message is shown and the list is hidden.
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_no_result_msg).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.member_search_list).getVisibility());
        input.setText("");
        device.pump();
        // Clearing the input brings back the shadow overlay instead of results.
        assertEquals(View.VISIBLE, search.findViewById(R.id.member_search_shadow).getVisibility());

        search.findViewById(R.id.member_search_cancel_btn).performClick();
        device.waitForScreen(AllMemberActivity.class);
        // Cancel closes search and shows the title bar again.
        assertEquals(View.VISIBLE, all.findViewById(R.id.member_all_titlebar).getVisibility());
    }

    // ---- my attention ----

    private static MyAttentionActivity myAttention(Device device) {
        // The static form lets the quota test use a second Device; the grid is ready once the
        // title reads 3 followed out of 20.
        TuanDuiBaoActivity main = team(device);
        memberTreeCached(device);
        main.findViewById(R.id.member_group_attention).performClick();
        MyAttentionActivity a = device.waitForScreen(MyAttentionActivity.class);
        device.waitFor("followed", () -> "(3/20)".equals(text(a, R.id.my_attention_title_num)));
        // These three followed colleagues come from the seed, so every attention test starts from
        // them.
        assertEquals(List.of("李娜", "刘洋", "杨磊"), names(a));
        return a;
    }

    private MyAttentionActivity myAttention() {
        // Shortcut for tests that use this class's own Device.
        return myAttention(device);
    }

    private static List<String> names(Activity a) {
        List<String> names = texts(a.getWindow().getDecorView(), R.id.my_attention_item_name);
        // remove(Object) drops only the first empty name, which is assumed to be the single cell
        // in the grid without one.
        names.remove("");
        return names;
    }

    /** Taps "+" and picks the named colleagues in the picker's department. */
    private void addThroughPicker(MyAttentionActivity a, String department, String... names) {
        // The add cell is found among visible views only; it is hidden while the grid is in
        // selection mode.
        visibleWithId(a.getWindow().getDecorView(), R.id.my_attention_item_add).performClick();
        device.waitForScreen(ReceiverSelectActivity.class);
        // The picker needs the department opened before its members can be tapped.
        tap(device, department);
        for (String name : names) {
            tap(device, name);
        }
        // The multi-select confirm sends the picks and returns to the grid.
        device.top().findViewById(R.id.select_receiver_more_btn_confirm).performClick();
        device.waitForScreen(MyAttentionActivity.class);
    }

    /** The seed with 18 more colleagues in 行政部, more than the 17 张伟 may still follow. */
    private static String seedWithMoreColleagues() throws IOException {
        // The seed is read relative to the working directory, and its files path is rewritten as
        // absolute so it still resolves from the temporary copy.
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of("stubs/server/seed.json"))).getAsJsonObject();
        seed.addProperty("files", Path.of("stubs/server/files").toAbsolutePath().toString());
        // 18 extra operators with ids 201 to 218, all in department 14.
        for (int i = 1; i <= 18; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", 200 + i);
            o.addProperty("departmentId", 14);
            o.addProperty("login", "extra" + i);
            o.addProperty("password", "123456");
            o.addProperty("name", "同事" + i);
            o.addProperty("entryDaysAgo", 100);
            seed.getAsJsonArray("operators").add(o);
        }
        // The temporary copy is removed when the JVM exits, not when the test ends.
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, seed.toString());
        return file.toString();
    }

    @Test
    public void pickingMoreThanTheRemainingQuotaIsRefused() throws IOException {
        // A second Device built from the enlarged seed; the finally block closes it because
        // tearDown closes only the field.
        Device big = new Device(seedWithMoreColleagues());
        try {
            MyAttentionActivity a = myAttention(big);
            visibleWithId(a.getWindow().getDecorView(), R.id.my_attention_item_add).performClick();
            ReceiverSelectActivity pick = big.waitForScreen(ReceiverSelectActivity.class);
            View row = (View) find(pick.getWindow().getDecorView(), "行政部").getParent();
            // Selecting the whole department selects all of its members at once.
            row.findViewById(R.id.select_receiver_selected_layout).performClick(); // the whole department: 20
            pick.findViewById(R.id.select_receiver_first_btn_confirm).performClick();
            big.pump();
            // The limit is 20 and 3 are already followed, leaving 17; a selection of 20 exceeds
            // that.
            assertEquals("最多还能关注17人", ShadowToast.getTextOfLatestToast());
            // The refusal keeps the picker open so the selection can be reduced.
            assertTrue(big.top() instanceof ReceiverSelectActivity);
        } finally {
            big.close();
        }
    }

    @Test
    public void myAttentionAddsColleaguesThroughThePicker() {
        MyAttentionActivity a = myAttention();
        addThroughPicker(a, "市场部", "王芳");
        // The count in the title goes from 3 to 4 once the server has accepted the follow.
        device.waitFor("added", () -> "(4/20)".equals(text(a, R.id.my_attention_title_num)));
        // The new colleague is added at the end of the grid.
        assertEquals(List.of("李娜", "刘洋", "杨磊", "王芳"), names(a));
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        // The server records oid 101 as following oid 103.
        assertTrue(following(103));
    }

    @Test
    public void pickingOnlyFollowedColleaguesSendsNothing() {
        MyAttentionActivity a = myAttention();
        // A pick made only of colleagues who are already followed is refused before any request.
        addThroughPicker(a, "市场部", "杨磊");
        assertEquals("所选同事都已在关注中", ShadowToast.getTextOfLatestToast());
        // The count is unchanged at 3, read immediately without waiting.
        assertEquals("(3/20)", text(a, R.id.my_attention_title_num));
    }

    @Test
    public void myAttentionCancelsTheSelectedColleagues() {
        MyAttentionActivity a = myAttention();
        View root = a.getWindow().getDecorView();
        View liu = (View) find(root, "刘洋").getParent();
        // Selecting one cell switches the grid into selection mode and shows the bottom buttons.
        liu.findViewById(R.id.my_attention_item_select_btn).performClick();
        device.pump();
        assertEquals(View.VISIBLE, a.findViewById(R.id.my_attention_bottom_btns).getVisibility());
        // The add cell is hidden in selection mode, so visibleWithId returns null.
        assertNull(visibleWithId(root, R.id.my_attention_item_add)); // no adding while selecting
        a.findViewById(R.id.my_attention_btn_clear_selection).performClick();
        device.pump();
        // Clearing the selection leaves selection mode and hides the bottom buttons.
        assertEquals(View.GONE, a.findViewById(R.id.my_attention_bottom_btns).getVisibility());
        // The add cell is back once selection mode ends.
        assertNotNull(visibleWithId(root, R.id.my_attention_item_add));

        ((View) find(root, "刘洋").getParent()).findViewById(R.id.my_attention_item_select_btn).performClick();
        // Selection mode is entered again before select-all, since select-all sits in the bottom
        // buttons.
        device.pump();
        a.findViewById(R.id.my_attention_select_all).performClick();
        // Select-all marks every followed colleague, not just the one tapped.
        device.pump();
        a.findViewById(R.id.my_attention_btn_do_cancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation joins the selected names with commas, in grid order.
        assertEquals("确定取消关注 李娜,刘洋,杨磊 吗？",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count drops to 0 only after the server has confirmed the cancel.
        device.waitFor("cancelled", () -> "(0/20)".equals(text(a, R.id.my_attention_title_num)));
        assertEquals(List.of(), names(a));
        // With nothing left to select from, the grid returns to normal mode and shows the add
        // cell.
        assertNotNull(visibleWithId(root, R.id.my_attention_item_add));
        // serverRows with type 0 and dateType 0 returns an empty list once nothing is followed.
        assertTrue(serverRows(0, 0).isEmpty());
    }

    @Test
    public void unfollowingOnHisPageTakesHimOffTheGrid() {
        MyAttentionActivity a = myAttention();
        // Tapping a followed colleague opens their page.
        tap(device, "杨磊"); // for result 12
        CustomerDetailActivity detail = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("his page", () -> "杨磊".equals(text(detail, R.id.customer_detail_name)));
        // On a followed colleague's page the attend button unfollows.
        detail.findViewById(R.id.customer_detail_btn_attend).performClick();
        device.waitFor("unfollowed", () -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
        device.back();
        device.waitForScreen(MyAttentionActivity.class);
        // Coming back removes the unfollowed colleague from the grid without a manual reload.
        assertEquals(List.of("李娜", "刘洋"), names(a));
        assertEquals("(2/20)", text(a, R.id.my_attention_title_num));
        // The server no longer records oid 101 as following oid 106.
        assertFalse(following(106));
    }

    // ---- the rankings ----

    @Test
    public void rankingListsShowWhatTheServerCounts() {
        // All three ranking screens are opened from the same team tab, each checked against its
        // own server list.
        TuanDuiBaoActivity main = team(device);

        main.findViewById(R.id.member_group_active).performClick();
        MostRecvMemberActivity recv = device.waitForScreen(MostRecvMemberActivity.class);
        int recvName = R.id.member_most_recv_item_name;
        int recvValue = R.id.member_most_recv_item_value;
        // Type 1 for the most received, dateType 1 for this month; waiting until the rows match
        // also covers late loading.
        device.waitFor("monthly", () -> shownRows(recvName, recvValue).equals(serverRows(1, 1)));
        // The second tab switches the same screen to all-time figures, dateType 0.
        tabIndicator(recv, R.id.mostrecv_tabhost, 1).performClick(); // all time
        device.waitFor("all time", () -> shownRows(recvName, recvValue).equals(serverRows(1, 0)));
        device.back();

        main.findViewById(R.id.member_group_most_send).performClick();
        MostSendMemberActivity send = device.waitForScreen(MostSendMemberActivity.class);
        int sendName = R.id.member_item_mostsend_name;
        int sendValue = R.id.member_item_mostsend_value;
        // Type 4 is the most-sent ranking, with the same two periods as above.
        device.waitFor("sent monthly", () -> shownRows(sendName, sendValue).equals(serverRows(4, 1)));
        tabIndicator(send, R.id.mostsend_tabhost, 1).performClick();
        device.waitFor("sent all", () -> shownRows(sendName, sendValue).equals(serverRows(4, 0)));
        device.back();

        main.findViewById(R.id.member_group_new).performClick();
        device.waitForScreen(NewMemberActivity.class);
        device.waitFor("new", () -> shownRows(R.id.member_item_new_name, R.id.member_item_new_value)
                .equals(serverRows(3, 0)) && !serverRows(3, 0).isEmpty());
        // A row in the new-members list opens that colleague's page.
        tap(device, "赵敏");
        CustomerDetailActivity detail = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("her page", () -> "赵敏".equals(text(detail, R.id.customer_detail_name)));
    }

    @Test
    public void mostNeedAttentionTabFollowsWhatHeFollows() {
        TuanDuiBaoActivity main = team(device);
        main.findViewById(R.id.member_group_encourage).performClick();
        MostNeedMemberActivity need = device.waitForScreen(MostNeedMemberActivity.class);
        int name = R.id.member_item_most_need_name;
        int value = R.id.member_item_most_need_value;
        // Type 2, dateType 0 is the full most-need list shown on the first tab.
        device.waitFor("all", () -> shownRows(name, value).equals(serverRows(2, 0)));
        tabIndicator(need, R.id.mostneed_tabhost, 1).performClick();
        // The followed-only tab shows its empty message while none of the listed colleagues are
        // followed.
        device.waitFor("none he follows", () -> find(need.getWindow().getDecorView(), "暂无成员") != null);
        tabIndicator(need, R.id.mostneed_tabhost, 0).performClick();
        // Returning to the first tab makes its rows tappable again.
        device.pump();

        tap(device, "陈静"); // never received anything
        CustomerDetailActivity detail = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("her page", () -> "陈静".equals(text(detail, R.id.customer_detail_name)));
        // On a colleague who is not followed, the attend button follows.
        detail.findViewById(R.id.customer_detail_btn_attend).performClick();
        device.waitFor("followed", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        device.back();
        // The list screen is back on top once the colleague page closes.
        device.waitForScreen(MostNeedMemberActivity.class);

        tabIndicator(need, R.id.mostneed_tabhost, 1).performClick();
        // dateType 2 restricts the list to followed colleagues; the tab now matches it.
        device.waitFor("she is in", () -> shownRows(name, value).equals(serverRows(2, 2)));
        assertEquals(List.of("陈静"), texts(need.getWindow().getDecorView(), name));
        // The tab's hint counts the followed entries, here one.
        assertEquals("(1)", ((TextView) tabIndicator(need, R.id.mostneed_tabhost, 1)
                .findViewById(R.id.tab_indicator_hint_num_txt)).getText().toString());
    }

    @Test
    public void mostNeedReloadsAfterASendToOneOfThem() {
        TuanDuiBaoActivity main = team(device);
        main.findViewById(R.id.member_group_encourage).performClick();
        MostNeedMemberActivity need = device.waitForScreen(MostNeedMemberActivity.class);
        int name = R.id.member_item_most_need_name;
        // Waits until the colleague who has received nothing shows up in the full list.
        device.waitFor("all", () -> texts(need.getWindow().getDecorView(), name).contains("陈静"));
        tap(device, "陈静");
        CustomerDetailActivity detail = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("her page", () -> "陈静".equals(text(detail, R.id.customer_detail_name)));

        // The send screen opens from the colleague's page with her already set as the receiver.
        detail.findViewById(R.id.customer_detail_btn_transact).performClick(); // the send screen with her fixed
        TransactActivity send = device.waitForScreen(TransactActivity.class);
        send.findViewById(R.id.transact_reason_select).performClick();
        device.waitForScreen(ReasonSelectActivity.class);
        // A reason is picked in two steps, the category and then the reason within it.
        tap(device, "团队协作");
        tap(device, "乐于助人");
        // Picking the reason returns straight to the send screen.
        device.waitForScreen(TransactActivity.class);
        ((EditText) send.findViewById(R.id.transact_num_input)).setText("5");
        ((EditText) send.findViewById(R.id.transact_content_input)).setText("新同事加油！");
        // Sends 5 with a message to the single fixed receiver.
        send.findViewById(R.id.transact_send).performClick();
        // Success is shown as a DialogFragment tagged CustomOKDialog; the test waits until it
        // exists before pressing its OK button.
        device.waitFor("sent", () -> send.getSupportFragmentManager().findFragmentByTag("CustomOKDialog") != null);
        ((DialogFragment) send.getSupportFragmentManager().findFragmentByTag("CustomOKDialog")).getDialog()
                .findViewById(R.id.dialog_ok).performClick();
        // Pressing OK closes the send screen and returns to the colleague's page.
        device.waitForScreen(CustomerDetailActivity.class);
        device.back();

        device.waitForScreen(MostNeedMemberActivity.class);
        // A colleague who has now received something drops out, which shows that the list reloaded
        // after the send.
        device.waitFor("reloaded", () -> !texts(need.getWindow().getDecorView(), name).contains("陈静"));
        // The whole reloaded list must match the server's full most-need ranking.
        assertEquals(serverRows(2, 0), shownRows(name, R.id.member_item_most_need_value));
    }
}
