package com.qualatec.android.xdoolii.ui.navicenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.navicenter.announce.AnnounceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J28 announcements, J29 internal messages; with J28 the paged pull-to-refresh list (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class AnnounceSmsJobsTest {
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private <T extends Activity> T openFromMe(int entry, Class<T> screen) {
        TuanDuiBaoActivity main = device.login("zhangwei");
        main.findViewById(R.id.navi_item_me).performClick();
        device.pump();
        main.findViewById(entry).performClick();
        return device.waitForScreen(screen);
    }

    static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** A finger drag on the view from y=from to y=to, as pull-down (20 to 200) or pull-up (150 to 10). */
    static void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 100, to, 0));
    }

    static String rowText(ListView list, int position, int id) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** J28: the list with unread marks; a tap shows the text and marks it read; back, the me tab counts one fewer. */
    @Test
    public void announcements() {
        AnnounceActivity screen = openFromMe(R.id.pcenter_announcement, AnnounceActivity.class);
        ListView list = listIn(screen.findViewById(R.id.announce_list));
        device.waitFor("announcements", () -> list.getAdapter().getCount() == 4); // header + 2 rows + footer
        assertEquals("咕力商城新增奖品", rowText(list, 1, R.id.announce_item_content));
        assertEquals("发布人：行政部", rowText(list, 1, R.id.announce_item_publisher));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.announce_item_alert).getVisibility());

        list.performItemClick(list.getChildAt(1), 1, 0);
        device.waitFor("detail dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("咕力商城新增奖品", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data.contains("带薪休假半天"));
        JsonObject page = device.server.call("getAnnouncement", "cid=1&id=-1&oid=101&pageSize=10");
        assertTrue(page.getAsJsonArray("LISTB").get(0).getAsJsonObject().get("isRead").getAsBoolean());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();
        assertTrue(!dialog.isShowing());

        device.back();
        TextView dot = device.top().findViewById(R.id.pcenter_announce_reddot);
        device.waitFor("the me tab's count", () -> "1".equals(dot.getText().toString()));
    }

    /** Issue 4: a failed first load offers retry; retry loads; pull-up past the last page; pull-down starts over. */
    @Test
    public void pagedListRetryAndPulls() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        main.findViewById(R.id.navi_item_me).performClick();
        device.pump();
        MainApp.getInstance().setServerPath("http://127.0.0.1:1/servlet/ci/0/"); // the server out of reach
        main.findViewById(R.id.pcenter_announcement).performClick();
        AnnounceActivity screen = device.waitForScreen(AnnounceActivity.class);
        View ptr = screen.findViewById(R.id.announce_list);
        ListView list = listIn(ptr);
        View retry = ((PullToRefreshListView) ptr).getEmptyViewProxy().getProxyView().findViewById(R.id.common_button_retry);
        device.waitFor("retry", () -> retry.isShown());

        MainApp.getInstance().setServerPath(device.server.serverPath());
        retry.performClick();
        device.waitFor("announcements", () -> list.getAdapter().getCount() == 4);

        drag(ptr, 150, 10);
        device.waitFor("end of the pages", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        TextView footer = (TextView) ((ViewGroup) list.getChildAt(3)).getChildAt(0);
        assertTrue(footer.isShown());
        assertEquals("已经是最后一页了", footer.getText().toString());
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ((PullToRefreshListView) ptr).getMode());

        drag(ptr, 20, 200);
        device.waitFor("reloaded from the top", () -> !footer.isShown()
                && ((PullToRefreshListView) ptr).getMode() == PullToRefreshBase.Mode.BOTH);
        assertEquals(4, list.getAdapter().getCount());
    }
}
