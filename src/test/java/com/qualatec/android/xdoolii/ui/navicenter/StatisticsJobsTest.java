/*
 * Drives the receive-statistics and transaction-record screens on a simulated device and checks
 * what they show against the server's data. Each test opens a screen from the me tab or from a
 * colleague's page, waits for the list rows to load, and then reads their texts. A send made
 * directly on the server during a test appears only after the list reloads, so the test pulls the
 * list down to trigger that. The last test follows a chain of screens (records, then a colleague's
 * page, then their statistics and records) and uses back presses to return along it.
 */
package com.qualatec.android.xdoolii.ui.navicenter;

import static com.qualatec.android.xdoolii.Device.listIn;
import static com.qualatec.android.xdoolii.Device.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.customer.CustomerTransInfoActivity;
import com.qualatec.android.xdoolii.ui.navicenter.statistics.ReceiveStatisticsActivity;
import com.qualatec.android.xdoolii.ui.navicenter.statistics.ReceiveStatisticsDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receive statistics, and my sends and receives. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts with its own
     * Device.
     */
    private final Device device = new Device();

    /**
     * Runs after every test, whether it passed or failed, so nothing one test opened is left for
     * the next.
     */
    @After
    public void tearDown() {
        device.close();
    }

    /** Reasons with their counts, the ring of each reason group, a group's givers; pull-down shows a new receipt. */
    @Test
    public void receiveStatistics() {
        // The list and the ring grid fill in asynchronously, so every check below first waits for
        // rows rather than reading the views straight away.
        ReceiveStatisticsActivity screen = device.openFromMe(R.id.pcenter_recvstat, ReceiveStatisticsActivity.class);
        ListView list = screen.findViewById(R.id.pc_recive_statistics_list);
        // waitForRow returns the row that shows the reason text; its count label is then read from
        // that same row.
        View row = device.waitForRow(list, "乐于助人");
        // The count text has a space on each side, and the comparison includes those spaces.
        assertEquals(" 1 ", ((TextView) row.findViewById(R.id.receive_statistics_li_times)).getText().toString());
        GridView grid = screen.findViewById(R.id.reason_statistics_grid);
        // The grid's children exist only after the adapter has filled it, so the test waits until
        // there is exactly one ring, one for each reason group received so far.
        device.waitFor("the ring grid", () -> grid.getChildCount() == 1);
        // There is one receipt and it is in the only group, so that group is 100% of the total.
        assertEquals("100%", ((TextView) grid.getChildAt(0).findViewById(R.id.roundProgressBar_text)).getText().toString());
        assertEquals("获得团队协作1次", ((TextView) grid.getChildAt(0).findViewById(R.id.roundProgressBar_desc)).getText().toString());

        // Records a new send for operator 101 directly on the server; the open screen does not
        // show it until it reloads.
        device.server.call("send", "sendId=103&receiverIds=101&count=5&reason=221&content=方案写得好");
        // A downward drag from 20 to 200 is the pull-down gesture that reloads the list, and the
        // new send's reason then appears as a row.
        device.drag(list, 20, 200);
        device.waitForRow(list, "超额完成");

        // Clicking the first ring opens the detail screen for that reason group.
        grid.getChildAt(0).performClick();
        ReceiveStatisticsDetailActivity detail = device.waitForScreen(ReceiveStatisticsDetailActivity.class);
        // The title says 我 because these are the user's own statistics; the colleague test expects
        // TA instead.
        assertEquals("我收到的“团队协作”", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // The detail list names each giver in the group, and the rest of the row is read from that
        // giver's row.
        View giver = device.waitForRow(detail.findViewById(R.id.statistics_detail_list), "李娜");
        assertEquals("前端组", ((TextView) giver.findViewById(R.id.member_item_depart)).getText().toString());
        assertEquals("送我“团队协作”", ((TextView) giver.findViewById(R.id.member_item_prefix)).getText().toString());
        assertEquals(" 1 ", ((TextView) giver.findViewById(R.id.member_item_value)).getText().toString());
    }

    /** My receipts and my sends on two tabs. */
    @Test
    public void mySendsAndReceives() {
        // When opened from the me tab, the records screen shows the user's own records, as its
        // header confirms.
        CustomerTransInfoActivity screen = device.openFromMe(R.id.my_send_receive, CustomerTransInfoActivity.class);
        assertEquals("我的收发记录", ((TextView) screen.findViewById(R.id.who_send_receive)).getText().toString());
        // listIn finds the list inside the tab content; the test looks it up again after switching
        // tabs, because the content then holds the other tab's list.
        ListView received = listIn(screen.findViewById(R.id.customer_trans_info_real_tabcontent));
        device.waitForRow(received, "李娜 赠送给 张伟 10 个咕力");
        // rowWith returns null when no row shows the text, so this checks that the message of the
        // received gift is on screen.
        assertTrue(rowWith(received, "谢谢你帮我排查线上问题！") != null);

        ((TabHost) screen.findViewById(R.id.customer_trans_info_tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // Lets the tab click take effect before the second tab's list is looked up.
        device.pump();
        ListView sent = listIn(screen.findViewById(R.id.customer_trans_info_real_tabcontent));
        View row = device.waitForRow(sent, "张伟 赠送给 李娜 10 个咕力");
        // Checking identity proves that the message and the send headline are in the same row.
        assertTrue(rowWith(sent, "每次交付都准时，赞一个。") == row);
    }

    /** Both statistics for a colleague, reached from a row's avatar through the colleague's page. */
    @Test
    public void colleagueStatisticsAndTransactions() {
        // The user's own records screen is opened first, so that the colleague's records screen
        // reached later can be told apart from it.
        CustomerTransInfoActivity mine = device.openFromMe(R.id.my_send_receive, CustomerTransInfoActivity.class);
        ListView received = listIn(mine.findViewById(R.id.customer_trans_info_real_tabcontent));
        // Clicking the avatar in the giver's row opens that giver's detail page.
        device.waitForRow(received, "李娜 赠送给 张伟 10 个咕力").findViewById(R.id.trans_info_li_avatar).performClick();
        CustomerDetailActivity lina = device.waitForScreen(CustomerDetailActivity.class);
        lina.findViewById(R.id.customer_detail_receive_statistics).performClick();
        ReceiveStatisticsActivity stats = device.waitForScreen(ReceiveStatisticsActivity.class);
        ListView list = stats.findViewById(R.id.pc_recive_statistics_list);
        device.waitForRow(list, "团队精神");
        GridView grid = stats.findViewById(R.id.reason_statistics_grid);
        // This colleague has two reason groups, so the test waits for two rings and then reads the
        // second one.
        device.waitFor("the ring grid", () -> grid.getChildCount() == 2);
        assertEquals("获得职业素养1次", ((TextView) grid.getChildAt(1).findViewById(R.id.roundProgressBar_desc)).getText().toString());
        grid.getChildAt(1).performClick();
        ReceiveStatisticsDetailActivity detail = device.waitForScreen(ReceiveStatisticsDetailActivity.class);
        // TA in the title marks these as someone else's statistics.
        assertEquals("TA收到的“职业素养”", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        View giver = device.waitForRow(detail.findViewById(R.id.statistics_detail_list), "张伟");
        assertEquals("送TA“职业素养”", ((TextView) giver.findViewById(R.id.member_item_prefix)).getText().toString());

        // The first back leaves the group detail, and the second leaves the statistics screen,
        // which returns to the colleague's page.
        device.back();
        device.back();
        device.waitForScreen(CustomerDetailActivity.class).findViewById(R.id.customer_detail_transact_info).performClick();
        CustomerTransInfoActivity hers = device.waitForScreen(CustomerTransInfoActivity.class);
        // A new records screen was opened for the colleague, rather than the first one being
        // brought back.
        assertTrue(hers != mine);
        // The header now says TA, so the screen knows it is showing another person's records.
        assertEquals("TA的收发记录", ((TextView) hers.findViewById(R.id.who_send_receive)).getText().toString());
        device.waitForRow(listIn(hers.findViewById(R.id.customer_trans_info_real_tabcontent)), "张伟 赠送给 李娜 10 个咕力");
    }
}
