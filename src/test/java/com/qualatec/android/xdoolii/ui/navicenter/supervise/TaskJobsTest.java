/*
 * Drives the supervise screens from the me tab: the task lists with their tabs, groups and sorts,
 * the create form, a task's detail with its actions, records and photos, transfer, and the
 * former-years list. Four seed tasks, named by the constants, give each role (creator, executor
 * and copied person) something to act on. Tests change the server's state directly through
 * device.server, check that the screens follow after a reload, and query the server again to
 * confirm what the screens sent. The screen helpers click and then wait for a loading view to
 * hide, a dialog, or a toast, and the server helpers flatten the grouped task lists the server
 * returns.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise;

import static com.qualatec.android.xdoolii.Device.find;
import static com.qualatec.android.xdoolii.Device.rowWith;
import static com.qualatec.android.xdoolii.Device.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.detail.TaskDetailActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.detail.TaskProcessActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.operation.CreateTaskActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.operation.CreateWriteReportActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.operation.ReportImagePageActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.operation.TaskTransferActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.tasklist.TaskFormerYearsActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverSelectActivity;
import com.qualatec.android.xdoolii.utils.SharedPref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Task lists, creating a task, a task's detail and actions. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
    /**
     * Tests find rows by these titles, so each one must match the seed's title exactly.
     */
    private static final String REPORT = "整理季度技术报告";   // seed: 张伟 → 李娜 (copy 王芳), running
    private static final String TRAINING = "准备新人培训材料"; // seed: 张伟 → 刘洋, new, read password
    private static final String REVIEW = "评审市场活动方案";   // seed: 王芳 → 张伟, completed
    private static final String LAST_YEAR = "去年的年终总结";  // seed: 张伟 → 李娜, completed last year

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Device.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    // ---- driving the screens ----

    private SuperviseActivity openTasks(String user) {
        // Logs the user in, opens the task list from the me tab, and returns once the list has
        // loaded.
        return waitForList(device.open(user, R.id.navi_item_me, R.id.pcenter_supervise, SuperviseActivity.class));
    }

    private SuperviseActivity waitForList(SuperviseActivity s) {
        // The list counts as loaded once its loading view is not VISIBLE; GONE and INVISIBLE both
        // pass.
        device.waitFor("task list", () -> s.findViewById(R.id.supervise_task_loading).getVisibility() != View.VISIBLE);
        return s;
    }

    private void tab(SuperviseActivity s, int index) {
        ((TabHost) s.findViewById(R.id.supervise_tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        device.pump();
        // Switching tab reloads the list, so the helper waits for the loading view again.
        waitForList(s);
    }

    private static ListView list(Activity a) {
        // findViewById returns null on a screen that has no such list.
        return a.findViewById(R.id.supervise_task_list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Reads through the decor view so that one lookup serves both activities and rows.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The section headers the list shows, in order. */
    private static List<String> groups(Activity a) {
        // Collects the visible section headers, which identify the groups the list shows.
        List<String> out = new ArrayList<>();
        ListView l = list(a);
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView sort = l.getChildAt(i).findViewById(R.id.supervise_task_item_sort);
            // Rows without the header view, or with it hidden, are skipped; only rows the ListView
            // has laid out as children are seen, not every adapter item.
            if (sort != null && sort.getVisibility() == View.VISIBLE) {
                out.add(sort.getText().toString());
            }
        }
        return out;
    }

    private TaskDetailActivity openDetail(Activity list, String title, String password) {
        withText(list(list), title).performClick();
        // Clicking the row opens the detail, and a read password, when given, is answered in the
        // dialog the detail shows.
        TaskDetailActivity d = device.waitForScreen(TaskDetailActivity.class);
        if (password != null) {
            answer(password);
        }
        // The action bar (all_img) appears only once the detail has loaded.
        device.waitFor("detail", () -> d.findViewById(R.id.all_img).getVisibility() == View.VISIBLE);
        return d;
    }

    /** Types into the text dialog on top and presses OK. */
    private void answer(String text) {
        // Lets the dialog be shown before it is fetched.
        device.pump();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dlg).getView()).setText(text);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();
    }

    private List<String> actions(TaskDetailActivity d) {
        List<String> out = new ArrayList<>();
        // The three action slots are read in order; an empty string means an empty slot, e.g. 报告,
        // "", "" after completing.
        for (int id : new int[]{R.id.first_img, R.id.second_img, R.id.third_img}) {
            out.add(text(d, id));
        }
        return out;
    }

    /** Presses the action button, answers its text dialog (if any), waits for the server's message and the reload. */
    private void act(TaskDetailActivity d, String name, String text, String toast) {
        // Cleared first so the toast awaited below is one raised by this action.
        ShadowToast.reset();
        // Finds the action by its label, because the same action can sit in a different slot
        // depending on the task's state.
        withText(d.findViewById(R.id.all_img), name).performClick();
        if (text != null) {
            answer(text);
        }
        // String.valueOf turns a missing toast into the text "null", so equals never throws while
        // waiting.
        device.waitFor(toast, () -> toast.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The wait ends once the detail has reloaded, or once it has closed, since some actions
        // finish the screen.
        device.waitFor("reload", () -> d.isFinishing()
                || d.findViewById(R.id.task_detail_loading).getVisibility() != View.VISIBLE);
    }

    private void waitForToast(String toast) {
        // Nothing is cleared here, so an earlier toast with the same text also satisfies the wait.
        device.waitFor(toast, () -> toast.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Pulls that fail (the server out of reach, then no network) each end their refresh, so a next pull loads. */
    private void failedPulls(ListView list) {
        ShadowToast.reset();
        // Port 1 on the loopback address is unreachable, so this pull fails with the network-error
        // toast.
        MainApp.getInstance().setServerPath("http://127.0.0.1:1/servlet/ci/0/");
        device.drag(list, 20, 200);
        waitForToast("网络未连接，请检查网络设置");
        // The real server path is restored before the second failure, so that one is caused only
        // by the network being off.
        MainApp.getInstance().setServerPath(device.server.serverPath());
        device.setNetwork(false);
        device.drag(list, 20, 200);
        // The network is back on before the caller's real pull.
        device.setNetwork(true);
    }

    /** In the receiver picker: a department on the first level, then the given members, then confirm. */
    private ReceiverSelectActivity pick(String dept, String... names) {
        ReceiverSelectActivity pick = device.waitForScreen(ReceiverSelectActivity.class);
        // The department list has rows only once the member tree is loaded.
        device.waitFor("tree", () -> ((ListView) pick.findViewById(R.id.select_receiver_first_list)).getChildCount() > 0);
        withText(pick.findViewById(R.id.select_receiver_first_list), dept).performClick();
        device.pump();
        for (String name : names) {
            // Each name is clicked in the member list of the chosen department.
            withText(pick.findViewById(R.id.select_receiver_more_list), name).performClick();
            device.pump();
        }
        pick.findViewById(R.id.select_receiver_more_btn_confirm).performClick();
        device.pump();
        // Returns the picker so a caller can check it stayed open after a refusal.
        return pick;
    }

    /** Opens the date dialog of the field's row and sets today + days. */
    private void setDate(Activity a, int fieldId, int days) {
        ((View) a.findViewById(fieldId).getParent()).performClick();
        // The date dialog opens from the field's parent row, not from the field itself.
        device.pump();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls months and years over, so +10 near a month's end still gives a valid
        // date, and -1 gives yesterday.
        c.add(Calendar.DAY_OF_MONTH, days);
        dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Confirming the dialog is what puts the date into the form.
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();
    }

    // ---- the server's state ----

    /** This year's tasks of the operator on the unfinished (0) or finished (1) tab, as the server lists them. */
    private List<JsonObject> serverTasks(int oid, int searchType) {
        List<JsonObject> out = new ArrayList<>();
        // sortType 0 is asked for, so the server's grouping does not depend on the sort the screen
        // has stored.
        JsonObject r = device.server.call("getEventTaskList", "oid=" + oid + "&searchType=" + searchType + "&sortType=0");
        // The answer holds LISTB groups, each with its own list; they are flattened into one list,
        // and an answer with no LISTB gives an empty one.
        if (r.has("LISTB")) {
            for (JsonElement g : r.getAsJsonArray("LISTB")) {
                for (JsonElement t : g.getAsJsonObject().getAsJsonArray("list")) {
                    out.add(t.getAsJsonObject());
                }
            }
        }
        return out;
    }

    private JsonObject serverTask(int oid, int searchType, String title) {
        // Returns the first task with exactly this title, or null when that operator's tab has
        // none; tests use null to prove a task was deleted.
        for (JsonObject t : serverTasks(oid, searchType)) {
            if (title.equals(t.get("title").getAsString())) {
                return t;
            }
        }
        return null;
    }

    private static final String PASSWORD = "MTIzNDU2"; // Base64 of the seed's password 123456

    // ---- task lists ----

    /**
     * From the Me tab to the lists: total, groups, overdue and new-activity marks; the sort chosen on one tab is
     * kept for that tab only, also on reopening; names open the colleague; the finished tab's former years (pull-down
     * reloads them); long-press deletes my own new task on the server and in the list.
     */
    @Test
    public void taskLists() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        // Adds a task for operator 105 that started 10 days ago and ended 3 days ago, so its row
        // shows 已逾期3天.
        device.server.call("addEventTask", "oid=101&executorIds=105&type=1&title=核对上月报销单&content=核对并提交。"
                + "&startTime=" + (now - 10 * day) + "&endTime=" + (now - 3 * day) + "&remindTime=0&isEncrypt=0&reportIds=");
        SuperviseActivity s = openTasks("zhangwei");

        // Three unfinished tasks: the two seed tasks that operator 101 created plus the overdue
        // one.
        assertEquals("共3项任务", text(s, R.id.supervise_task_sum));
        // The default sort groups tasks by role, and all three were published by this user.
        assertEquals(List.of("我发布的（3）"), groups(s));
        View late = withText(list(s), "核对上月报销单");
        assertEquals("已逾期3天", text(late, R.id.supervise_task_item_time));
        assertEquals(View.VISIBLE, late.findViewById(R.id.supervise_task_item_overdue).getVisibility());
        View report = withText(list(s), REPORT);
        assertEquals(View.GONE, report.findViewById(R.id.supervise_task_item_overdue).getVisibility());
        assertEquals(View.VISIBLE, report.findViewById(R.id.supervise_task_item_alert).getVisibility()); // 李娜 reported
        assertEquals(View.GONE, withText(list(s), TRAINING).findViewById(R.id.supervise_task_item_alert).getVisibility());

        s.findViewById(R.id.supervise_task_sort_btn).performClick();
        device.pump();
        // The sort menu is a popup, fetched through the application's shadow.
        PopupWindow pop = shadowOf(Device.app()).getLatestPopupWindow();
        ListView sorts = pop.getContentView().findViewById(R.id.task_sort_list);
        assertEquals("按状态排序", text(sorts.getChildAt(1), R.id.task_rank_name));
        // Item 1 is the sort by status; position and id are both 1.
        sorts.performItemClick(sorts.getChildAt(1), 1, 1);
        waitForList(s);
        assertFalse(pop.isShowing());
        // By status, two tasks are not accepted yet (the training task and the overdue one) and
        // one is running.
        assertEquals(List.of("未接受（2）", "进行中（1）"), groups(s));

        tab(s, 1);
        assertEquals("共1项任务", text(s, R.id.supervise_task_sum));
        assertEquals(List.of("我执行的（1）"), groups(s)); // this tab keeps its own sort
        View review = withText(list(s), REVIEW);
        assertEquals("已完成", text(review, R.id.supervise_task_item_status));
        // Tapping the creator's name opens that colleague's detail page.
        review.findViewById(R.id.supervise_task_item_creator).performClick();
        device.waitForScreen(CustomerDetailActivity.class);
        device.back();

        s.findViewById(R.id.supervise_task_records).performClick();
        TaskFormerYearsActivity years = device.waitForScreen(TaskFormerYearsActivity.class);
        ListView yearsList = years.findViewById(R.id.task_former_years_list);
        device.waitFor("former years", () -> rowWith(yearsList, LAST_YEAR) != null);
        assertEquals("共1项任务", text(years, R.id.task_former_years_total));
        assertEquals("已完成", text(withText(yearsList, LAST_YEAR), R.id.supervise_task_item_status));
        // The id of last year's task is the first entry of the server's former-years answer.
        int lastYear = device.server.call("getEventTaskListAgo", "oid=101&id=-1&pageSize=20")
                .getAsJsonArray("LISTB").get(0).getAsJsonObject().get("id").getAsInt();
        // Reactivating the task on the server should change its status once the former-years list
        // reloads.
        device.server.call("activeEventTask", "oid=101&eventTaskId=" + lastYear + "&content=重新整理");
        // Two failed pulls come first, to show they do not block the real pull that follows.
        failedPulls(yearsList);
        device.drag(yearsList, 20, 200);
        device.waitFor("reloaded", () -> "进行中".equals(text(withText(yearsList, LAST_YEAR), R.id.supervise_task_item_status)));
        device.back();
        // Two backs: out of the former-years screen, then out of the task list.
        device.back();

        device.top(TuanDuiBaoActivity.class).findViewById(R.id.pcenter_supervise).performClick();
        s = waitForList(device.waitForScreen(SuperviseActivity.class));
        assertEquals(List.of("未接受（2）", "进行中（1）"), groups(s)); // the sort was kept
        // The unfinished tab's sort is stored under its own preference key; the value 1 is the
        // status sort picked as item 1.
        assertEquals(1, SharedPref.getInt("prefs_key_supervise_sort_setup_un", Device.app()));

        // Cleared so that null below means no dialog was shown.
        ShadowAlertDialog.reset();
        withText(list(s), REPORT).performLongClick(); // running: not deletable
        device.pump();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        withText(list(s), TRAINING).performLongClick();
        device.pump();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the task being deleted.
        assertEquals("确定删除任务“" + TRAINING + "”吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("任务已删除");
        // Copied into a local for the lambda, because s is reassigned above and so is not
        // effectively final.
        SuperviseActivity shown = s;
        device.waitFor("row gone", () -> rowWith(list(shown), TRAINING) == null);
        waitForList(s);
        // Two tasks are left after the deletion.
        assertEquals("共2项任务", text(s, R.id.supervise_task_sum));
        // The task is gone both for its creator (101) and for its executor (104).
        assertNull(serverTask(101, 0, TRAINING));
        assertNull(serverTask(104, 0, TRAINING));
    }

    // ---- create a task ----

    /**
     * Type, reminder, dates (one day for both, the end picked first), executor and copy-to through the picker,
     * title, content, read password.
     */
    @Test
    public void createTask() {
        SuperviseActivity s = openTasks("zhangwei");
        device.advance(3000); // the member tree, fetched by the main screen
        s.findViewById(R.id.supervise_create_task).performClick();
        CreateTaskActivity c = device.waitForScreen(CreateTaskActivity.class);

        c.findViewById(R.id.task_type).performClick();
        device.pump();
        // Item 0 of the type dialog gives 年度任务.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        c.findViewById(R.id.all_time_remind).performClick();
        device.pump();
        // Item 1 of the reminder dialog gives 每周提醒, which is checked on the server below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        device.pump();
        assertEquals("年度任务", text(c, R.id.add_task_type));
        // The end date is set first and the start date second, to the same day, so the form never
        // holds a start after its end.
        setDate(c, R.id.add_end_time, 10);
        setDate(c, R.id.add_start_time, 10);
        ((ViewGroup) c.findViewById(R.id.add_operator).getParent()).getChildAt(2).performClick(); // "add"
        // The executor is picked from a department in the receiver picker, and the form shows the
        // name on return.
        pick("研发部", "刘洋");
        device.waitForScreen(CreateTaskActivity.class);
        c.findViewById(R.id.add_copy_send_person).performClick();
        pick("市场部", "王芳");
        device.waitForScreen(CreateTaskActivity.class);
        assertEquals("刘洋", text(c, R.id.add_operator));
        assertEquals("王芳", text(c, R.id.add_copy_send_person));
        ((EditText) c.findViewById(R.id.add_title)).setText("季度预算复核");
        ((EditText) c.findViewById(R.id.add_content)).setText("核对各部门季度预算执行情况。");
        // Turns on the read password, which the server records as isEncrypt 1.
        c.findViewById(R.id.read_pwd_check_btn).performClick();
        // The submit button has no id, so it is found by its label among the form's views.
        withText((ViewGroup) ((ViewGroup) c.findViewById(R.id.add_content).getParent()), "提交").performClick();

        device.waitForScreen(SuperviseActivity.class);
        waitForToast("任务已创建");
        device.waitFor("new row", () -> rowWith(list(s), "季度预算复核") != null);
        View row = withText(list(s), "季度预算复核");
        assertEquals("刘洋", text(row, R.id.supervise_task_item_executor));
        assertEquals("未接受", text(row, R.id.supervise_task_item_status));
        // The task ends ten days from today, so 10 days are left.
        assertEquals("剩余10天", text(row, R.id.supervise_task_item_time));
        // Three tasks now: the two seed tasks plus the new one.
        assertEquals("共3项任务", text(s, R.id.supervise_task_sum));

        // The executor (104) sees the new task on its unfinished tab.
        JsonObject mine = serverTask(104, 0, "季度预算复核");
        assertEquals(1, mine.get("isEncrypt").getAsInt());
        assertNotNull(serverTask(103, 0, "季度预算复核")); // copied to 王芳
        // The task has a read password, so the detail call must include it, Base64-encoded.
        JsonObject detail = device.server.call("getEventTaskDetail",
                "oid=104&eventTaskId=" + mine.get("id").getAsInt() + "&password=" + PASSWORD).getAsJsonObject("OB");
        assertEquals("年度任务", detail.get("type").getAsString());
        assertEquals("每周提醒", detail.get("remindType").getAsString());
        assertEquals("核对各部门季度预算执行情况。", detail.get("content").getAsString());
        assertEquals("王芳", detail.get("reportName").getAsString());
    }

    /**
     * The refusals, in the order the form checks them: executor, title, content, start, end, start after end,
     * start before today; nothing reaches the server.
     */
    @Test
    public void createTaskRefusals() {
        SuperviseActivity s = openTasks("zhangwei");
        device.advance(3000);
        s.findViewById(R.id.supervise_create_task).performClick();
        CreateTaskActivity c = device.waitForScreen(CreateTaskActivity.class);
        // Found once and reused by each commit below.
        View commitButton = withText((ViewGroup) c.findViewById(R.id.add_content).getParent(), "提交");
        Runnable commit = () -> {
            // Cleared before each click, so a click that raises no toast reads as null.
            ShadowToast.reset();
            commitButton.performClick();
            device.pump();
        };

        commit.run();
        assertEquals("请选择执行人", ShadowToast.getTextOfLatestToast());
        c.findViewById(R.id.add_operator).performClick();
        pick("研发部", "刘洋");
        device.waitForScreen(CreateTaskActivity.class);
        commit.run();
        assertEquals("请输入任务标题", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.add_title)).setText("季度预算复核");
        commit.run();
        assertEquals("请输入任务内容", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.add_content)).setText("核对预算。");
        commit.run();
        assertEquals("请选择开始日期", ShadowToast.getTextOfLatestToast());
        // A start 5 days ahead with, next, an end 2 days ahead puts the start after the end.
        setDate(c, R.id.add_start_time, 5);
        commit.run();
        assertEquals("请选择结束日期", ShadowToast.getTextOfLatestToast());
        setDate(c, R.id.add_end_time, 2);
        commit.run();
        assertEquals("开始日期不能晚于结束日期", ShadowToast.getTextOfLatestToast());
        // A start of yesterday (-1) is before today.
        setDate(c, R.id.add_start_time, -1);
        commit.run();
        assertEquals("开始日期不能早于今天", ShadowToast.getTextOfLatestToast());

        // After every refusal the form is still on top and open.
        assertTrue(device.top() == c && !c.isFinishing());
        // Only the seed's task for operator 104, so no refusal reached the server.
        assertEquals(1, serverTasks(104, 0).size()); // only the seed's task for 刘洋
    }

    // ---- a task's detail ----

    /**
     * As the executor: the detail's fields and last records; a report with a camera photo through the chooser;
     * all records ("more", pull-down reloads them) with the photo full screen; complete with a text.
     */
    @Test
    public void executorReportsAndCompletes() throws Exception {
        // Logged in as the report task's executor (operator 102).
        SuperviseActivity s = openTasks("lina");
        TaskDetailActivity d = openDetail(s, REPORT, null);
        assertEquals(REPORT, text(d, R.id.task_detail_title));
        assertEquals("张伟", text(d, R.id.task_detail_create_person));
        assertEquals("李娜", text(d, R.id.task_detail_operator));
        assertEquals("王芳", text(d, R.id.task_detail_copy_send_person));
        assertEquals("临时任务", text(d, R.id.task_detail_task_type));
        assertEquals("否", text(d, R.id.task_detail_read_pwd));
        // The executor's actions on a running task.
        assertEquals(List.of("报告", "完成", "转交"), actions(d));
        // Three record rows are shown so far.
        assertEquals(3, ((ListView) d.findViewById(R.id.task_process_list)).getChildCount());
        assertEquals(View.GONE, d.findViewById(R.id.find_more).getVisibility()); // three records so far

        d.findViewById(R.id.first_img).performClick();
        CreateWriteReportActivity r = device.waitForScreen(CreateWriteReportActivity.class);
        ((EditText) r.findViewById(R.id.report_content_input)).setText("初稿已完成");
        // The report's picture button opens a chooser dialog as well.
        r.findViewById(R.id.img_write_report).performClick();
        device.pump();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera
        device.pump();
        Intent camera = device.outside.get(device.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A small 64 by 48 red picture in place of the camera's shot.
        device.takePicture(64, 48, Color.RED);
        shadowOf(r).receiveResult(camera, Activity.RESULT_OK, null);
        device.pump();
        withText((ViewGroup) r.findViewById(R.id.report_content_input).getParent(), "提交").performClick();
        device.waitForScreen(TaskDetailActivity.class);
        waitForToast("报告已提交");
        device.waitFor("reload", () -> find(d.findViewById(R.id.task_process_list), "初稿已完成") != null);
        // With a fourth record, the "more" link appears.
        assertEquals(View.VISIBLE, d.findViewById(R.id.find_more).getVisibility());
        // The first entry of the server's record list is the new report, and it carries an image.
        JsonObject record = device.server.call("getEventTaskReportList", "oid=102&eventTaskId="
                + serverTask(102, 0, REPORT).get("id").getAsInt() + "&id=-1&pageSize=20").getAsJsonArray("LISTB").get(0).getAsJsonObject();
        assertEquals("初稿已完成", record.get("recordContent").getAsString());
        assertNotNull(record.get("image"));

        d.findViewById(R.id.find_more).performClick();
        TaskProcessActivity p = device.waitForScreen(TaskProcessActivity.class);
        ListView records = p.findViewById(R.id.task_process_list_more);
        device.waitFor("records", () -> rowWith(records, "初稿已完成") != null);
        // The oldest record, the creation, is listed too.
        assertNotNull(rowWith(records, "张伟 创建"));
        // The creator sends a reminder directly on the server, which the records list should show
        // after a pull.
        device.server.call("superviseEventTask", "oid=101&eventTaskId=" + serverTask(101, 0, REPORT).get("id").getAsInt()
                + "&content=周五前交");
        failedPulls(records);
        device.drag(records, 20, 200);
        device.waitFor("pulled", () -> rowWith(records, "周五前交") != null);
        assertEquals("张伟 提醒", text(withText(records, "周五前交"), R.id.task_process_type));
        withText(records, "初稿已完成").findViewById(R.id.task_process_img).performClick();
        ReportImagePageActivity photo = device.waitForScreen(ReportImagePageActivity.class);
        ImageView big = photo.findViewById(R.id.report_pager);
        device.waitFor("photo", () -> big.getDrawable() != null);
        Drawable shown = big.getDrawable();
        // The full-screen photo keeps the picture's 64-pixel width.
        assertEquals(64, shown.getIntrinsicWidth());
        device.back();
        // Two backs: out of the photo, then out of the records screen.
        device.back();

        device.waitForScreen(TaskDetailActivity.class);
        act(d, "完成", "已全部汇总", "任务已完成，等待确认");
        // Once the task is completed, only 报告 is left to the executor.
        assertEquals(List.of("报告", "", ""), actions(d));
        d.findViewById(R.id.third_img).performClick(); // a blank slot no longer runs its last action (转交)
        device.pump();
        // The detail stays on top, so nothing was opened.
        assertSame(d, device.top());
        device.back();
        device.waitFor("list", () -> "待确认".equals(text(withText(list(s), REPORT), R.id.supervise_task_item_status)));
        // The server gives the task status 2 for its creator, the status the list shows as 待确认.
        assertEquals(2, serverTask(101, 0, REPORT).get("status").getAsInt());
    }

    /** A report's gallery photo taken on its side (EXIF: turn 90°) shows upright. */
    @Test
    public void reportGalleryPhotoTurnedByItsExif() throws Exception {
        TaskDetailActivity d = openDetail(openTasks("lina"), REPORT, null);
        d.findViewById(R.id.first_img).performClick();
        CreateWriteReportActivity r = device.waitForScreen(CreateWriteReportActivity.class);
        r.findViewById(R.id.img_write_report).performClick();
        device.pump();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
        device.pump();
        // A 64 by 48 red picture, wider than it is tall.
        File photo = Device.picture("side.jpg", 64, 48, Color.RED);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // Marks the picture as taken on its side by setting ORIENTATION_ROTATE_90 in its EXIF.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The gallery result carries the file's URI as its data.
        shadowOf(r).receiveResult(device.outside.get(device.outside.size() - 1), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        device.pump();
        Bitmap shown = ((BitmapDrawable) ((ImageView) r.findViewById(R.id.img_write_report)).getDrawable()).getBitmap();
        // Width and height are swapped, so 64 by 48 became 48 by 64, which shows the app turned
        // the picture.
        assertEquals(48, shown.getWidth());
        assertEquals(64, shown.getHeight());
    }

    /** A task's records page by page: the first 20, then the older ones when the list is dragged up to its end. */
    @Test
    public void recordsPaged() {
        // The id is read as the creator (101) sees the task.
        int report = serverTask(101, 0, REPORT).get("id").getAsInt();
        // Twenty reminders on top of the three seed records make 23 records, one more than a page
        // of 20 plus the older ones.
        for (int i = 1; i <= 20; i++) {
            device.server.call("superviseEventTask", "oid=101&eventTaskId=" + report + "&content=第" + i + "次提醒");
        }
        SuperviseActivity s = openTasks("lina");
        TaskDetailActivity d = openDetail(s, REPORT, null);
        d.findViewById(R.id.find_more).performClick();
        TaskProcessActivity p = device.waitForScreen(TaskProcessActivity.class);
        ListView records = p.findViewById(R.id.task_process_list_more);
        // The adapter's count also includes the header and footer rows the ListView wraps around
        // the records, so more than 20 means the first page is in.
        device.waitFor("first page", () -> records.getAdapter() != null && records.getAdapter().getCount() > 20);
        // Unwraps the header adapter to count only the records.
        android.widget.ListAdapter shown = ((android.widget.HeaderViewListAdapter) records.getAdapter()).getWrappedAdapter();
        assertEquals(20, shown.getCount());
        // That older record is not shown yet.
        assertNull(rowWith(records, "报告已提交"));
        device.drag(records, records.getHeight() - 20, 20); // a fling to the end
        // The second page brings the total to 23: 20 reminders plus the 3 older records.
        device.waitFor("second page", () -> shown.getCount() == 23);
        device.drag(records, records.getHeight() - 20, 20);
        device.waitFor("oldest record", () -> rowWith(records, "张伟 创建") != null);
        // Once everything is loaded, the footer reports that this is the last page.
        assertEquals("已经是最后一页了", text(p, R.id.footer_more));
    }

    /**
     * As the creator: the read password (a wrong one is refused and asked again); remind, stop, then from the
     * finished tab activate and delete, each changing that tab at once; confirm a completed task.
     */
    @Test
    public void creatorActions() {
        // The id is read as the executor (102) sees the task.
        int report = serverTask(102, 0, REPORT).get("id").getAsInt();
        // The executor completes the task on the server, which gives the creator something to
        // confirm later.
        device.server.call("completeEventTask", "oid=102&eventTaskId=" + report + "&content=已提交");
        SuperviseActivity s = openTasks("zhangwei");

        withText(list(s), TRAINING).performClick();
        TaskDetailActivity trainingDetail = device.waitForScreen(TaskDetailActivity.class);
        // A wrong read password, so the detail shows its retry view instead of the task.
        answer("654321");
        device.waitFor("refused", () -> trainingDetail.findViewById(R.id.task_detail_retry).getVisibility() == View.VISIBLE);
        assertEquals("密码错误", text(trainingDetail, R.id.common_retry_message));
        // Retrying asks for the password again.
        trainingDetail.findViewById(R.id.common_button_retry).performClick();
        answer("123456");
        device.waitFor("detail", () -> trainingDetail.findViewById(R.id.all_img).getVisibility() == View.VISIBLE);
        assertEquals("是", text(trainingDetail, R.id.task_detail_read_pwd));
        // The creator's actions on a new task.
        assertEquals(List.of("提醒", "终止", "删除"), actions(trainingDetail));
        act(trainingDetail, "提醒", "请尽快开始", "已提醒执行人");
        act(trainingDetail, "终止", "计划调整", "任务已终止");
        // A stopped task can be activated or deleted.
        assertEquals(List.of("激活", "删除", ""), actions(trainingDetail));
        device.back();
        // A stopped task leaves the unfinished tab.
        device.waitFor("stopped task leaves", () -> rowWith(list(s), TRAINING) == null);

        tab(s, 1);
        assertEquals("已终止", text(withText(list(s), TRAINING), R.id.supervise_task_item_status));
        TaskDetailActivity reopenedTraining = openDetail(s, TRAINING, "123456");
        // Activating from the detail takes the task off the finished tab while the detail is still
        // open.
        act(reopenedTraining, "激活", "继续进行", "任务已重新激活");
        device.waitFor("finished tab follows", () -> rowWith(list(s), TRAINING) == null);
        act(reopenedTraining, "终止", "再次暂停", "任务已终止");
        // Stopping it again puts it back on the finished tab.
        device.waitFor("finished tab follows", () -> rowWith(list(s), TRAINING) != null);
        withText(reopenedTraining.findViewById(R.id.all_img), "删除").performClick();
        device.pump();
        // Deleting asks for confirmation, then closes the detail and returns to the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitForScreen(SuperviseActivity.class);
        waitForToast("任务已删除");
        device.waitFor("deleted row gone", () -> rowWith(list(s), TRAINING) == null);
        // The server no longer lists the task for its creator.
        assertNull(serverTask(101, 1, TRAINING));

        tab(s, 0);
        View row = withText(list(s), REPORT);
        assertEquals("待确认", text(row, R.id.supervise_task_item_status));
        TaskDetailActivity reportDetail = openDetail(s, REPORT, null);
        // A task waiting for confirmation gives the creator 确认 and 激活.
        assertEquals(List.of("确认", "激活", ""), actions(reportDetail));
        act(reportDetail, "确认", "质量很好", "任务已确认完成");
        device.back();
        // A confirmed task leaves the unfinished tab and shows as done on the finished one.
        device.waitFor("confirmed task leaves", () -> rowWith(list(s), REPORT) == null);
        tab(s, 1);
        assertEquals("已完成", text(withText(list(s), REPORT), R.id.supervise_task_item_status));
    }

    /**
     * As the new task's executor: accept; transfer through its own screen (refused without a new executor or a
     * reason, the picker takes one person) to a colleague, who now holds it.
     */
    @Test
    public void acceptAndTransfer() {
        // Logged in as the training task's executor (operator 104).
        SuperviseActivity s = openTasks("liuyang");
        // Lets the main screen fetch the member tree that the picker needs.
        device.advance(3000);
        TaskDetailActivity d = openDetail(s, TRAINING, "123456");
        assertEquals(List.of("接受", "转交", ""), actions(d));
        // Accepting raises no text dialog, which is why no text is passed.
        act(d, "接受", null, "已接受任务");
        // Once accepted, the executor gets the same actions as on a running task.
        assertEquals(List.of("报告", "完成", "转交"), actions(d));

        withText(d.findViewById(R.id.all_img), "转交").performClick();
        TaskTransferActivity t = device.waitForScreen(TaskTransferActivity.class);
        assertEquals(TRAINING, text(t, R.id.task_name_transfer));
        assertEquals("刘洋", text(t, R.id.now_operator_transfer));
        t.findViewById(R.id.transfer_task).performClick();
        // The refusal toast is raised synchronously by the click, so it is read at once without
        // waiting.
        assertEquals("请选择转交的执行人", ShadowToast.getTextOfLatestToast());
        t.findViewById(R.id.add_operator_transfer).performClick();
        // Two members are picked, and the picker refuses that many.
        ReceiverSelectActivity two = pick("行政部", "陈静", "黄强");
        assertEquals("最多只能选择1人", ShadowToast.getTextOfLatestToast());
        // After the refusal, the picker stays open.
        assertFalse(two.isFinishing());
        device.back();
        device.back();
        t.findViewById(R.id.add_operator_transfer).performClick();
        pick("行政部", "陈静");
        device.waitForScreen(TaskTransferActivity.class);
        // The transfer screen shows the one member picked.
        assertEquals("陈静", text(t, R.id.operator_region_transfer));
        t.findViewById(R.id.transfer_task).performClick();
        // With an executor chosen but no reason given, the reason is what is refused.
        assertEquals("请填写转交原因", ShadowToast.getTextOfLatestToast());
        ((EditText) t.findViewById(R.id.transfer_content_input)).setText("下周出差，请陈静跟进");
        t.findViewById(R.id.transfer_task).performClick();

        device.waitForScreen(TaskDetailActivity.class);
        waitForToast("任务已转交");
        // The detail reloads with the new executor.
        device.waitFor("reload", () -> "陈静".equals(text(d, R.id.task_detail_operator)));
        assertEquals(View.VISIBLE, d.findViewById(R.id.row_copy_send).getVisibility()); // 刘洋 is now copied
        assertEquals("刘洋", text(d, R.id.task_detail_copy_send_person));
        assertEquals(View.GONE, d.findViewById(R.id.all_img).getVisibility()); // nothing left for 刘洋 to do
        device.back();
        // The list shows the new executor once the detail is left.
        device.waitFor("list", () -> "陈静".equals(text(withText(list(s), TRAINING), R.id.supervise_task_item_executor)));
        // The new executor (105) now holds the task, and it starts again as not accepted.
        JsonObject held = serverTask(105, 0, TRAINING);
        assertEquals("未接受", held.get("statusName").getAsString());
    }
}
