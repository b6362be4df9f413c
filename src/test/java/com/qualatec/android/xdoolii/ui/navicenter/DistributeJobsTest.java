/*
 * Robolectric tests of the department distribution screen, opened from the me tab for a given
 * user. The department figures are compared with the server's getDepartmentTask record. From the
 * screen, the tests follow the distribute button to the send screen in distribution mode, the
 * notes list, and two member lists (no send, no login) with their all and my-attention tabs.
 * Further tests cover a manager whose department has no monthly target and a staff member who has
 * no entry at all.
 */
package com.qualatec.android.xdoolii.ui.navicenter;

import static com.qualatec.android.xdoolii.Device.listIn;
import static com.qualatec.android.xdoolii.Device.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.navicenter.distribute.DistributeActivity;
import com.qualatec.android.xdoolii.ui.navicenter.distribute.DistributeInfoActivity;
import com.qualatec.android.xdoolii.ui.navicenter.distribute.NoLogin.NoLoginMemberActivity;
import com.qualatec.android.xdoolii.ui.navicenter.distribute.NoRespect.NoRespectMemberActivity;
import com.qualatec.android.xdoolii.ui.transact.TransactActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Department distribution (the send itself is in SendJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class DistributeJobsTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh Device that tearDown closes.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private DistributeActivity open(String user) {
        // Passes the user, the me tab item and the distribute entry to device.open, which returns
        // the distribution screen.
        return device.open(user, R.id.navi_item_me, R.id.pcenter_distribute, DistributeActivity.class);
    }

    /** The list on the shown tab of a member screen, after a tap on tab {@code tab} (0 all, 1 my attention). */
    private ListView tab(android.app.Activity screen, int tabHostId, int contentId, int tab) {
        ((TabHost) screen.findViewById(tabHostId)).getTabWidget().getChildTabViewAt(tab).performClick();
        // pump lets the tab switch run before the shown content's list is read through listIn.
        device.pump();
        return listIn(screen.findViewById(contentId));
    }

    /**
     * Works on any view: a row, a tab indicator or the window's decor view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The department's figures; distribute opens a send as a distribution; the notes; the two member lists. */
    @Test
    public void distribution() {
        DistributeActivity screen = open("zhangwei");
        TextView balance = screen.findViewById(R.id.depart_distribute_balance);
        // The figures fill in after the screen opens, so the test waits for the balance to show.
        device.waitFor("the figures", () -> balance.isShown());
        JsonObject task = device.server.call("getDepartmentTask", "oid=101").getAsJsonObject("OB");
        // The expected balance is built from the server's departmentBalance, not a fixed number.
        assertEquals("研发部余额：" + task.get("departmentBalance").getAsInt() + "个咕力", balance.getText().toString());
        assertEquals("本月任务：1000咕力", text(screen.getWindow().getDecorView(), R.id.depart_distribute_monthlytask));
        assertEquals("本月完成率：" + task.get("completePercent").getAsString(),
                text(screen.getWindow().getDecorView(), R.id.depart_distribute_complete_rate));

        screen.findViewById(R.id.depart_distribute).performClick();
        TransactActivity send = device.waitForScreen(TransactActivity.class);
        assertEquals("部门分配", ((TextView) send.findViewById(R.id.transact_title)).getText().toString());
        device.back();

        device.waitForScreen(DistributeActivity.class).findViewById(R.id.depart_distribute_notes).performClick();
        DistributeInfoActivity notes = device.waitForScreen(DistributeInfoActivity.class);
        // The note row is found by its full summary line, and its content field is checked apart
        // from that.
        View note = device.waitForRow(listIn(notes.findViewById(R.id.distribute_trans_info)), "研发部 赠送给 刘洋,赵敏 20 个咕力");
        assertEquals("本月研发进度超额完成，奖励！", text(note, R.id.trans_info_li_content));
        device.back();

        device.waitForScreen(DistributeActivity.class).findViewById(R.id.depart_long_time_no_respect_region).performClick();
        NoRespectMemberActivity noSend = device.waitForScreen(NoRespectMemberActivity.class);
        ListView all = listIn(noSend.findViewById(R.id.norespect_real_tabcontent));
        assertEquals("从未发送", text(device.waitForRow(all, "赵敏"), R.id.member_item_no_respect_new_suffix));
        assertEquals("20", text(device.waitForRow(all, "李娜"), R.id.member_item_no_respect_value));
        assertTrue(rowWith(all, "张伟") == null); // sent today
        // Tab 1 holds only followed members.
        ListView cared = tab(noSend, R.id.norespect_tabhost, R.id.norespect_real_tabcontent, 1);
        device.waitForRow(cared, "刘洋");
        assertTrue(rowWith(cared, "李娜") != null && rowWith(cared, "赵敏") == null);
        device.back();

        device.waitForScreen(DistributeActivity.class).findViewById(R.id.depart_long_time_no_login_region).performClick();
        NoLoginMemberActivity noLogin = device.waitForScreen(NoLoginMemberActivity.class);
        all = listIn(noLogin.findViewById(R.id.nologin_real_tabcontent));
        assertEquals("从未登录", text(device.waitForRow(all, "赵敏"), R.id.member_item_no_login_new_suffix));
        assertEquals("10", text(device.waitForRow(all, "刘洋"), R.id.member_item_no_login_value));
        cared = tab(noLogin, R.id.nologin_tabhost, R.id.nologin_real_tabcontent, 1);
        View liu = device.waitForRow(cared, "刘洋");
        assertTrue(rowWith(cared, "赵敏") == null);
        // The tab indicator shows the count of followed members who have not logged in, in
        // parentheses, here one.
        assertEquals("(1)", text(((TabHost) noLogin.findViewById(R.id.nologin_tabhost)).getTabWidget().getChildTabViewAt(1),
                R.id.tab_indicator_hint_num_txt));
        // A member row opens that colleague's detail page.
        liu.performClick();
        TextView name = device.waitForScreen(CustomerDetailActivity.class).findViewById(R.id.customer_detail_name);
        device.waitFor("his page", () -> name.getText().length() > 0);
        assertEquals("刘洋", name.getText().toString());
    }

    /** A department with no monthly target: the server's message in the task line, no rate. */
    @Test
    public void departmentWithoutTarget() {
        // This user's department has no monthly target: the task line shows the server's text and
        // the rate is hidden.
        DistributeActivity screen = open("wangfang");
        TextView task = screen.findViewById(R.id.depart_distribute_monthlytask);
        device.waitFor("the figures", () -> task.isShown());
        assertEquals("市场部余额：1500个咕力", text(screen.getWindow().getDecorView(), R.id.depart_distribute_balance));
        assertEquals("本月任务：未设置", task.getText().toString());
        assertTrue(!screen.findViewById(R.id.depart_distribute_complete_rate).isShown());
    }

    /** Only a department manager has the entry. */
    @Test
    public void noEntryForStaff() {
        TuanDuiBaoActivity main = device.login("lina");
        main.findViewById(R.id.navi_item_me).performClick();
        device.pump();
        // The announcement entry being shown proves the me tab is drawn, so the distribute entry
        // being GONE is a real absence.
        assertTrue(main.findViewById(R.id.pcenter_announcement).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.pcenter_distribute).getVisibility());
    }
}
