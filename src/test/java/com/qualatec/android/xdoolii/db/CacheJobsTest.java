package com.qualatec.android.xdoolii.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.request.data.UserLoginInfo;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.transact.TransactActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverSelectActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The member tree and the login history in the local database; the download waits for the network. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Device, closed after it.
     */
    private final Device device = new Device();
    private final DepartMemberService tree = new DepartMemberService(Device.app());

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Searches DepartMember's flat member list for the id; null when no member has it.
     */
    private static String phoneOf(int id) {
        for (ReceiverData member : DepartMember.getInstance().getReceiverList()) {
            if (member.getId() == id) {
                return member.getPhone();
            }
        }
        return null;
    }

    @Test
    public void treeDownloadedAfterStartIsWhatThePickerListsAndTheLoginIsKept() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        // The tree is saved some time after the main screen opens, so the test polls until company
        // 1 is stored.
        device.waitFor("member tree saved", () -> tree.isCompanyExists(1));
        List<UserLoginInfo> history = new LoginInfoService(Device.app()).queryUserInfo();
        assertEquals(1, history.size());
        assertEquals("8001", history.get(0).getCompanyNum());
        assertEquals("zhangwei", history.get(0).getLoginName());

        // the server's tree changes; the picker lists the copy kept on the phone
        device.server.call("updateOperator", "oid=102&phone=13911112222");
        // Opens the picker by the taps a user makes: the present tab, then add receiver.
        main.findViewById(R.id.navi_item_present).performClick();
        device.waitForScreen(TransactActivity.class).findViewById(R.id.transact_add_receiver).performClick();
        device.waitForScreen(ReceiverSelectActivity.class);
        device.waitFor("departments listed", () -> device.describe().contains("研发部"));
        // Still the phone from before the server's change.
        assertEquals("13800000102", phoneOf(102));
    }

    @Test
    public void offlineTheDownloadWaitsForTheNetwork() {
        device.login("zhangwei");
        device.setNetwork(false);
        // Fourteen seconds offline save nothing; ten more seconds online are enough for the
        // download.
        device.advance(14000);
        assertFalse(tree.isCompanyExists(1));

        device.setNetwork(true);
        device.advance(10000);
        assertTrue(tree.isCompanyExists(1));
    }
}
