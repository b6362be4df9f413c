/*
 * Drives the colleague circle screens end to end under Robolectric through the shared Device
 * harness, checking both the views and what the harness's server holds afterwards. Each test reads
 * or seeds posts with direct server calls, opens a screen as a given login, then clicks,
 * long-clicks, drags and presses back. It waits on conditions before asserting because results
 * appear only after the screens finish their work. The helpers at the end open the feed, the
 * own-post list and a colleague's circle, find list rows by position or by text, and confirm
 * dialogs.
 */
package com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle;

import static com.qualatec.android.xdoolii.Device.findContaining;
import static com.qualatec.android.xdoolii.Device.listIn;
import static com.qualatec.android.xdoolii.Device.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qualatec.android.thirdlib.uploadpic.ImageSelectActivity;
import com.qualatec.android.thirdlib.uploadpic.PhotoActivity;
import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.customer.CustomerColleagueCircleActivity;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.navicenter.colleaguecircle.MyColleagueCircleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The colleague circle: the feed, publishing, a post's detail, my posts, a colleague's posts. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {
    /**
     * Id of the feed's pull list; the ListView inside it is always reached through Device.listIn
     * rather than a cast.
     */
    private static final int FEED = R.id.colleague_circle_public_info_list;
    /**
     * JUnit builds a fresh test instance per test method, so each test gets its own Device; the
     * server, the screen stack and sent intents are all reached through it.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so the device is released even when an
        // assertion throws midway.
        device.close();
    }

    // ---- the feed ----

    @Test
    public void feedPraiseCommentWithEmojiReplyAndNameOpensTheColleague() {
        // The id is looked up from operator 104's full feed (searchType 0) before the screen
        // opens, so later server reads can address the same post.
        int id = idOf(circles(104, 0, -1), "今天的团建活动");
        ColleagueCircleActivity feed = openFeed("liuyang");
        // rowWith only searches laid-out children, so this post must be visible on the first
        // screen without scrolling.
        View post = rowWith(feed, FEED, "今天的团建活动");

        post.findViewById(R.id.circle_public_info_praise).performClick();
        device.pump();
        // Praising appends the viewer's name to the praise line, giving three names; the server
        // read below confirms praiseNum 3.
        assertEquals("张伟,李娜,刘洋", text(post, R.id.trans_info_detail_praise_person));

        post.findViewById(R.id.circle_public_info_comment).performClick();
        device.pump();
        EditText input = feed.findViewById(R.id.include_comment_input);
        input.setText("同去");
        // Switches the comment bar to the emoji panel; advancing 200 ms gives the panel time to
        // appear before its grid is read.
        feed.findViewById(R.id.include_comment_switch_input).performClick(); // the emoji panel
        device.advance(200);
        ViewGroup faces = feed.findViewById(R.id.include_comment_face_region);
        ((GridView) faces.findViewById(R.id.frg_face_gridview)).getChildAt(0).performClick();
        String comment = input.getText().toString();
        // The first face is inserted as a bracketed token after the typed text, so only the start
        // and end of the text are checked.
        assertTrue(comment.startsWith("同去[") && comment.endsWith("]"));
        feed.findViewById(R.id.include_comment_send).performClick();
        // The comment row appears only after the send completes, so the test polls for it instead
        // of asserting at once.
        device.waitFor("comment shown", () -> findContaining(post, "刘洋：同去") != null);
        // A successful send hides the comment bar again.
        assertEquals(View.GONE, feed.findViewById(R.id.colleague_circle_public_comment_region).getVisibility());
        // The bracketed token renders as exactly one ImageSpan in the shown comment; the span end
        // of 100 only needs to reach past the text's length.
        assertEquals(1, ((Spanned) findContaining(post, "刘洋：同去").getText()).getSpans(0, 100, ImageSpan.class).length);

        // Clicking an existing comment puts the bar into reply mode, which shows up as the reply
        // hint checked next.
        findContaining(post, "张伟：下次还要参加。").performClick(); // reply to 张伟's comment
        device.pump();
        assertEquals("回复张伟", input.getHint().toString());
        input.setText("一起");
        feed.findViewById(R.id.include_comment_send).performClick();
        device.waitFor("reply shown", () -> findContaining(post, "刘洋 回复 张伟：一起") != null);

        // Read back as operator 104: comments index 1 must hold the emoji text exactly as sent,
        // and index 2 is the reply, whose replyToId must be 101.
        JsonObject held = detail(104, id);
        assertEquals(3, held.get("praiseNum").getAsInt());
        JsonArray comments = held.getAsJsonArray("comments");
        assertEquals(comment, comments.get(1).getAsJsonObject().get("comment").getAsString());
        assertEquals(101, comments.get(2).getAsJsonObject().get("replyToId").getAsInt());

        // The author's name links to that colleague's detail page, which fills in its name field
        // after loading.
        post.findViewById(R.id.circle_public_info_name).performClick();
        CustomerDetailActivity colleague = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("her page", () -> "陈静".equals(text(colleague.getWindow().getDecorView(), R.id.customer_detail_name)));
    }

    @Test
    public void ownPostIsDeletedManagerScreensAPostAndCopiesItsText() {
        // saveCircle returns the new record under OB; its id is kept to query the post after
        // deleting it.
        int mine = device.server.call("saveCircle", "operatorId=101&content=今晚加班的同事辛苦了").getAsJsonObject("OB").get("id").getAsInt();
        int hers = idOf(circles(101, 0, -1), "新版本今晚上线");
        ColleagueCircleActivity feed = openFeed("zhangwei");
        // The delete control stays hidden on a post written by someone else.
        assertFalse(rowWith(feed, FEED, "新版本今晚上线").findViewById(R.id.circle_public_info_delete).isShown());

        // Deleting asks for confirmation first; confirmDialog presses the positive button.
        rowWith(feed, FEED, "今晚加班").findViewById(R.id.circle_public_info_delete).performClick();
        device.pump();
        confirmDialog();
        device.waitFor("own post gone", () -> findContaining(feed.getWindow().getDecorView(), "今晚加班") == null);
        // Once deleted, getCircleDetail answers with RN 92; the screened post below answers 91
        // instead.
        assertEquals(92, device.server.call("getCircleDetail", "operatorId=101&id=" + mine).get("RN").getAsInt());

        // A long click on the row itself opens a one-level menu whose first item is the screen
        // action.
        rowWith(feed, FEED, "新版本今晚上线").performLongClick();
        assertEquals("屏蔽", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirmDialog();
        // A screened post keeps its row, but its text is replaced by a placeholder and the
        // original content no longer appears anywhere on the screen.
        device.waitFor("screened", () -> findContaining(feed.getWindow().getDecorView(), "该内容已被屏蔽") != null);
        assertNull(findContaining(feed.getWindow().getDecorView(), "新版本今晚上线"));
        assertEquals(91, device.server.call("getCircleDetail", "operatorId=101&id=" + hers).get("RN").getAsInt());

        // A long click on the content text, not the row, gives a two-item menu: copy first, then
        // screen.
        findContaining(feed.getWindow().getDecorView(), "今天的团建活动").performLongClick();
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("复制", items[0].toString());
        assertEquals("屏蔽", items[1].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clip = (ClipboardManager) feed.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the whole content on the clipboard, not just the prefix used to find the row.
        assertEquals("今天的团建活动大家玩得很开心，感谢行政部的精心安排！", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void colleagueGetsCopyOnlyNoDeleteOnOthersAndAnEmptyCommentIsNotSent() {
        int id = idOf(circles(104, 0, -1), "新版本今晚上线");
        ColleagueCircleActivity feed = openFeed("liuyang");
        View post = rowWith(feed, FEED, "新版本今晚上线");
        // GONE rather than INVISIBLE, so the hidden control takes no room in the row.
        assertEquals(View.GONE, post.findViewById(R.id.circle_public_info_delete).getVisibility());

        // The latest dialog is kept so a long click that opens nothing can be detected by identity
        // with assertSame.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        post.performLongClick(); // the screen menu is a company manager's
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // On the content text a non-manager still gets a menu, but with a single item, copy.
        findContaining(post, "新版本今晚上线").performLongClick();
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        post.findViewById(R.id.circle_public_info_comment).performClick();
        device.pump();
        ((EditText) feed.findViewById(R.id.include_comment_input)).setText("   ");
        // Whitespace-only input counts as empty: a toast is shown, the bar stays open and the
        // server's comment count stays at 2.
        feed.findViewById(R.id.include_comment_send).performClick();
        // Advances 500 ms so the toast has been posted before it is read.
        device.advance(500);
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.colleague_circle_public_comment_region).getVisibility());
        assertEquals(2, detail(104, id).get("commentCount").getAsInt());
        // With the comment bar open, the first back press only closes the bar; the feed stays the
        // top screen.
        device.back(); // back closes the comment bar, not the screen
        assertEquals(View.GONE, feed.findViewById(R.id.colleague_circle_public_comment_region).getVisibility());
        assertSame(feed, device.top());
    }

    @Test
    public void feedPagesOnPullUpAndEndsWithTheServersMessage() {
        // Seventeen extra posts bring the feed to one more post than the first page of 20 rows
        // shows.
        for (int i = 1; i <= 17; i++) {
            device.server.call("saveCircle", "operatorId=103&content=第" + i + "条");
        }
        ColleagueCircleActivity feed = openFeed("lina");
        ListView list = listIn(feed.findViewById(FEED));
        // The adapter count includes the pull list's header and footer rows, hence the minus 2.
        assertEquals(20, list.getAdapter().getCount() - 2); // the list's header and footer rows
        toEnd(list);
        // A drag over the list once its last row is visible requests the next page.
        device.drag(feed.findViewById(FEED), 150, 10);
        // The next page brings exactly one more post, 21 in all.
        device.waitFor("the 21st post", () -> list.getAdapter().getCount() - 2 == 21);
        toEnd(list);
        // The oldest seeded post is now loaded at the bottom of the list.
        assertNotNull(findContaining(feed.getWindow().getDecorView(), "本周例会纪要"));
        device.drag(feed.findViewById(FEED), 150, 10);
        // A further pull finds nothing new: the server's end message is shown as a toast and the
        // count stays at 21.
        device.waitFor("end of the feed", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(21, list.getAdapter().getCount() - 2);
    }

    // ---- publish ----

    @Test
    public void publishTextEmojiGalleryAndCameraPhotosThenViewThemFullScreen() throws IOException {
        // Two album pictures, enough for the picker to select two and leave one removed.
        device.gallery(picture("a.jpg", 64, 48, Color.RED), picture("b.jpg", 64, 48, Color.BLUE));
        ColleagueCircleActivity feed = openFeed("lina");
        feed.findViewById(R.id.colleague_circle_public_start_publish).performClick();
        ColleagueCirclePublishActivity pub = device.waitForScreen(ColleagueCirclePublishActivity.class);
        EditText input = pub.findViewById(R.id.circle_publish_content_input);
        shadowOf(pub).setCurrentFocus(input); // Robolectric reports no focus on its own; the input has it
        input.setText("周末爬山");
        pub.findViewById(R.id.circle_publish_input_face).performClick();
        device.advance(200);
        ViewGroup faces = pub.findViewById(R.id.circle_publish_face_layout);
        ((GridView) faces.findViewById(R.id.frg_face_gridview)).getChildAt(1).performClick();
        // The second face's token follows the typed text; the full content is kept to compare with
        // the server copy later.
        String content = input.getText().toString();
        assertTrue(content.startsWith("周末爬山["));

        GridView grid = pub.findViewById(R.id.circle_publish_pic_gridview);
        // addPictures taps the trailing add cell, which opens the picture picker.
        ImageSelectActivity pick = addPictures(grid);
        GridView album = pick.findViewById(R.id.gridview);
        // Album child 0 is the camera cell (tapped below), so the two pictures sit at children 1
        // and 2.
        album.getChildAt(1).findViewById(R.id.image).performClick();
        album.getChildAt(2).findViewById(R.id.image).performClick();
        pick.findViewById(R.id.choose_img_finish).performClick();
        device.waitForScreen(ColleagueCirclePublishActivity.class);
        // Two pictures plus the add cell make 3 children; the top screen must also not be
        // finishing, so the publisher has really resumed.
        device.waitFor("two pictures and the add cell", () -> grid.getChildCount() == 3 && !device.top().isFinishing());

        // Tapping a picture opens it full screen; deleting there and exiting returns with one
        // picture, so the grid drops to 2 children.
        grid.performItemClick(grid.getChildAt(0), 0, 0); // preview the first, remove it
        PhotoActivity preview = device.waitForScreen(PhotoActivity.class);
        preview.findViewById(R.id.photo_bt_del).performClick();
        preview.findViewById(R.id.photo_bt_exit).performClick();
        device.waitForScreen(ColleagueCirclePublishActivity.class);
        device.waitFor("one picture left", () -> grid.getChildCount() == 2);

        pick = addPictures(grid); // then take one with the camera
        ((GridView) pick.findViewById(R.id.gridview)).getChildAt(0)
                .findViewById(R.id.griditem_image_area_takephoto).performClick();
        device.waitForScreen(ColleagueCirclePublishActivity.class);
        // device.outside records intents sent out of the app; the last one must be the camera
        // capture request.
        Intent camera = device.outside.get(device.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The harness supplies the captured picture before the result is delivered, and the result
        // comes back with a null data Intent.
        device.takePicture(64, 48, Color.MAGENTA);
        shadowOf(pub).receiveResult(camera, Activity.RESULT_OK, null);
        // The grid is back to two pictures plus the add cell.
        device.waitFor("two pictures", () -> grid.getChildCount() == 3);

        pub.findViewById(R.id.circle_publish_send).performClick();
        // Sending closes the publisher and returns to the feed with a success toast.
        device.waitForScreen(ColleagueCircleActivity.class);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // The new post is the first feed row, showing the publisher's name and a just-now time
        // label.
        View post = row(feed, FEED, 0);
        assertEquals("李娜", text(post, R.id.circle_public_info_name));
        assertEquals("刚刚", text(post, R.id.circle_public_info_time));
        assertNotNull(findContaining(post, "周末爬山"));
        // The publisher's own list (searchType 1) has the new post first; its content keeps the
        // emoji token and both images are stored.
        JsonObject held = circles(102, 1, -1).get(0).getAsJsonObject();
        assertEquals(content, held.get("content").getAsString());
        assertEquals(2, held.getAsJsonArray("circleImgs").size());

        GridView pictures = post.findViewById(R.id.circle_public_info_picture);
        assertEquals(2, pictures.getChildCount());
        // Tapping the second picture opens the pager at index 1: two index dots, the second one
        // selected.
        pictures.getChildAt(1).performClick();
        ColleagueCircleImagePagerActivity pager = device.waitForScreen(ColleagueCircleImagePagerActivity.class);
        ViewGroup dots = pager.findViewById(R.id.picture_index_container);
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(1).isSelected());
        // The large image loads after the pager opens, so the test waits for a drawable.
        device.waitFor("the big picture", () -> ((ImageView) pager.findViewById(R.id.hp_info_detail_image)).getDrawable() != null);
    }

    @Test
    public void publishRefusesNothingCapsPicturesAtFourAndAsksBeforeDroppingADraft() throws IOException {
        // Five pictures, one more than the publisher accepts.
        device.gallery(picture("a.jpg", 64, 48, Color.RED), picture("b.jpg", 64, 48, Color.BLUE),
                picture("c.jpg", 64, 48, Color.GREEN), picture("d.jpg", 64, 48, Color.YELLOW),
                picture("e.jpg", 64, 48, Color.CYAN));
        // Count taken before publishing, to prove the dropped draft never reached the server.
        int before = circles(103, 0, -1).size();
        ColleagueCircleActivity feed = openFeed("wangfang");
        feed.findViewById(R.id.colleague_circle_public_start_publish).performClick();
        ColleagueCirclePublishActivity pub = device.waitForScreen(ColleagueCirclePublishActivity.class);
        // Sending with neither text nor pictures is refused with a toast, and the send button
        // stays enabled for another try.
        pub.findViewById(R.id.circle_publish_send).performClick();
        device.advance(500);
        assertEquals("请输入内容或添加图片", ShadowToast.getTextOfLatestToast());
        assertTrue(pub.findViewById(R.id.circle_publish_send).isEnabled());

        GridView grid = pub.findViewById(R.id.circle_publish_pic_gridview);
        ImageSelectActivity pick = addPictures(grid);
        GridView album = pick.findViewById(R.id.gridview);
        for (int i = 1; i <= 5; i++) {
            // Children 1 to 5 are the five pictures; the fifth tap is refused with the
            // at-most-four toast.
            album.getChildAt(i).findViewById(R.id.image).performClick();
        }
        assertEquals("最多还能选择4张图片", ShadowToast.getTextOfLatestToast());
        pick.findViewById(R.id.choose_img_finish).performClick();
        device.waitForScreen(ColleagueCirclePublishActivity.class);
        // Four children with four pictures means the add cell is no longer shown once the grid is
        // full; the UploadBitmap count confirms four bitmaps were made.
        device.waitFor("four pictures", () -> grid.getChildCount() == 4
                && com.qualatec.android.thirdlib.uploadpic.UploadBitmap.getCreatedCount() == 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.item_grida_image).getVisibility());
        }

        // Back on a non-empty draft asks before leaving; confirming drops the draft and the post
        // count on the server is unchanged.
        device.back();
        confirmDialog(); // "leave without saving?"
        device.waitForScreen(ColleagueCircleActivity.class);
        assertEquals(before, circles(103, 0, -1).size());
    }

    // ---- a post's detail (from my posts) ----

    @Test
    public void detailPraiseCommentReplyThenDeleteHandsTheChangeBack() {
        // The post is taken from operator 101's own list (searchType 1).
        int id = idOf(circles(101, 1, -1), "本周例会纪要");
        // A comment is seeded as operator 102, so the detail has a comment to reply to.
        device.server.call("comment", "id=" + id + "&oid=102&type=1&comment=已读");
        MyColleagueCircleActivity mine = openMine();
        rowWith(mine, R.id.colleague_circle_my_info_list, "本周例会纪要")
                .findViewById(R.id.circle_my_info_content_region).performClick();
        ColleagueCircleDetailActivity detail = device.waitForScreen(ColleagueCircleDetailActivity.class);
        View page = detail.getWindow().getDecorView();
        device.waitFor("the post", () -> findContaining(page, "李娜：已读") != null);

        // On the detail page the praise line updates without pumping, showing one name.
        detail.findViewById(R.id.circle_public_info_praise).performClick();
        assertEquals("张伟", text(page, R.id.trans_info_detail_praise_person));
        detail.findViewById(R.id.circle_public_info_comment).performClick();
        EditText input = detail.findViewById(R.id.include_comment_input);
        input.setText("补充一下");
        detail.findViewById(R.id.include_comment_send).performClick();
        device.waitFor("comment", () -> findContaining(page, "张伟：补充一下") != null);
        // Clicking the seeded comment switches the input to reply mode, as the hint shows.
        findContaining(page, "李娜：已读").performClick();
        device.pump();
        assertEquals("回复李娜", input.getHint().toString());
        input.setText("好的");
        detail.findViewById(R.id.include_comment_send).performClick();
        device.waitFor("reply", () -> findContaining(page, "张伟 回复 李娜：好的") != null);
        JsonObject held = detail(101, id);
        assertTrue(held.get("isPraised").getAsBoolean());
        // Three comments: the seeded one, the new comment and the reply.
        assertEquals(3, held.get("commentCount").getAsInt());

        // Back returns to the own list; reopening the same row must load the post again.
        device.back();
        device.waitForScreen(MyColleagueCircleActivity.class);
        rowWith(mine, R.id.colleague_circle_my_info_list, "本周例会纪要")
                .findViewById(R.id.circle_my_info_content_region).performClick();
        ColleagueCircleDetailActivity again = device.waitForScreen(ColleagueCircleDetailActivity.class);
        // The delete control is shown only after the post has loaded, which marks the detail as
        // ready.
        device.waitFor("the post", () -> again.findViewById(R.id.circle_public_info_delete).isShown());
        again.findViewById(R.id.circle_public_info_delete).performClick();
        // Confirming the delete closes the detail and the own list drops that row while keeping
        // the next post.
        confirmDialog();
        device.waitForScreen(MyColleagueCircleActivity.class);
        assertNull(findContaining(mine.getWindow().getDecorView(), "本周例会纪要"));
        assertNotNull(findContaining(mine.getWindow().getDecorView(), "下周起执行新的考勤制度"));
        // The server confirms the deletion with RN 92.
        assertEquals(92, device.server.call("getCircleDetail", "operatorId=101&id=" + id).get("RN").getAsInt());
    }

    @Test
    public void detailOfAPostDeletedOrScreenedMeanwhileIsToldClosedAndTheListFollows() {
        // The lunch post is created before the colleague's circle opens, so it is listed there
        // when removed.
        int lunch = device.server.call("saveCircle", "operatorId=102&content=午饭去哪").getAsJsonObject("OB").get("id").getAsInt();
        int release = idOf(circles(102, 1, -1), "新版本今晚上线");
        CustomerColleagueCircleActivity hers = openHerCircle();
        // Deleted and screened on the server after the list loaded, so the list still shows both
        // posts as they were.
        device.server.call("deleteCircle", "operatorId=102&id=" + lunch);
        device.server.call("screenCircle", "operatorId=101&id=" + release);

        // Opening a deleted post returns to the list with a deleted toast, and the row is removed.
        tapPost(hers, "午饭去哪");
        device.waitForScreen(CustomerColleagueCircleActivity.class);
        assertEquals("该动态已被删除", ShadowToast.getTextOfLatestToast());
        device.waitFor("row gone", () -> findContaining(hers.getWindow().getDecorView(), "午饭去哪") == null);

        // Opening a screened post returns with a screened toast, and the row shows the placeholder
        // instead.
        tapPost(hers, "新版本今晚上线");
        device.waitForScreen(CustomerColleagueCircleActivity.class);
        assertEquals("该动态已被屏蔽", ShadowToast.getTextOfLatestToast());
        device.waitFor("row screened", () -> findContaining(hers.getWindow().getDecorView(), "该内容已被屏蔽") != null);
    }

    // ---- my posts ----

    @Test
    public void myPostsAreGroupedByDateUnderThePublishRow() {
        // The first own post before publishing; its day and month fields are what the date column
        // of the first post row should show.
        JsonObject old = circles(101, 1, -1).get(0).getAsJsonObject();
        MyColleagueCircleActivity mine = openMine();
        int list = R.id.colleague_circle_my_info_list;
        assertEquals("张伟", text(mine.getWindow().getDecorView(), R.id.colleague_circle_my_title));
        // Row 0 is the publish row, dated as today.
        View first = row(mine, list, 0);
        assertTrue(first.findViewById(R.id.circle_my_info_publish).isShown());
        assertEquals("今天", text(first, R.id.circle_my_info_date_day));
        View older = row(mine, list, 1);
        assertEquals(old.get("day").getAsString(), text(older, R.id.circle_my_info_date_day));
        assertEquals(old.get("month").getAsString() + "月", text(older, R.id.circle_my_info_date_month));
        // A row with the same date as the one above hides its date with INVISIBLE, keeping the
        // column's space.
        assertEquals(View.INVISIBLE, row(mine, list, 2).findViewById(R.id.circle_my_info_date).getVisibility());

        first.findViewById(R.id.circle_my_info_publish).performClick();
        ColleagueCirclePublishActivity pub = device.waitForScreen(ColleagueCirclePublishActivity.class);
        ((EditText) pub.findViewById(R.id.circle_publish_content_input)).setText("新的一周加油");
        pub.findViewById(R.id.circle_publish_send).performClick();
        device.waitForScreen(MyColleagueCircleActivity.class);
        // The new post goes in right after the publish row, inside today's group, so its own date
        // is hidden.
        View added = row(mine, list, 1);
        assertEquals("新的一周加油", text(added, R.id.circle_my_info_content));
        assertEquals(View.INVISIBLE, added.findViewById(R.id.circle_my_info_date).getVisibility()); // under 今天
        // The former first post now starts the older date group, so its date shows.
        assertTrue(row(mine, list, 2).findViewById(R.id.circle_my_info_date).isShown());
        assertEquals("新的一周加油", circles(101, 1, -1).get(0).getAsJsonObject().get("content").getAsString());
    }

    // ---- a colleague's posts ----

    @Test
    public void colleaguesPostsOpenTheDetailWhereTheManagerScreensOne() {
        // searchType 2 with taid 102 lists operator 102's posts as seen by operator 101.
        int id = idOf(circles(101, 2, 102), "新版本今晚上线");
        CustomerColleagueCircleActivity hers = openHerCircle();
        assertEquals("李娜", text(hers.getWindow().getDecorView(), R.id.colleague_circle_ta_title));
        tapPost(hers, "新版本今晚上线");
        ColleagueCircleDetailActivity detail = device.waitForScreen(ColleagueCircleDetailActivity.class);
        device.waitFor("the post", () -> findContaining(detail.getWindow().getDecorView(), "刘洋：加油！") != null);
        // The viewer is not the author, so the detail hides delete.
        assertFalse(detail.findViewById(R.id.circle_public_info_delete).isShown());

        findContaining(detail.getWindow().getDecorView(), "新版本今晚上线").performLongClick();
        // On the content text the menu is copy then screen, so item 1 is screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 屏蔽
        confirmDialog();
        device.waitForScreen(CustomerColleagueCircleActivity.class);
        device.waitFor("row screened", () -> findContaining(hers.getWindow().getDecorView(), "该内容已被屏蔽") != null);
        // A screened post answers RN 91 on the server.
        assertEquals(91, device.server.call("getCircleDetail", "operatorId=101&id=" + id).get("RN").getAsInt());
    }

    // ---- helpers ----

    private ColleagueCircleActivity openFeed(String user) {
        // Opens the feed as the given login through the team tab and its colleague-circle entry.
        ColleagueCircleActivity feed = device.open(user, R.id.navi_item_team, R.id.member_group_colleague_circle,
                ColleagueCircleActivity.class);
        // Row 0 is the first post after the pull list's header, so waiting for it means the first
        // page is in.
        device.waitFor("the feed", () -> row(feed, FEED, 0) != null);
        return feed;
    }

    private MyColleagueCircleActivity openMine() {
        // The own-post list is opened from the personal centre as the current login.
        MyColleagueCircleActivity mine = device.openFromMe(R.id.pcenter_colleague_circle, MyColleagueCircleActivity.class);
        // Row 0 is the publish row, so row 1 is the first real post.
        device.waitFor("my posts", () -> row(mine, R.id.colleague_circle_my_info_list, 1) != null);
        return mine;
    }

    /** zhangwei: the feed, 李娜's name, her page, her circle. */
    private CustomerColleagueCircleActivity openHerCircle() {
        // Opens the feed as operator 101's login, then follows a post's author name to her page
        // and on to her circle.
        ColleagueCircleActivity feed = openFeed("zhangwei");
        rowWith(feed, FEED, "新版本今晚上线").findViewById(R.id.circle_public_info_name).performClick();
        CustomerDetailActivity page = device.waitForScreen(CustomerDetailActivity.class);
        device.waitFor("her page", () -> "李娜".equals(text(page.getWindow().getDecorView(), R.id.customer_detail_name)));
        page.findViewById(R.id.customer_detail_colleague_circle).performClick();
        CustomerColleagueCircleActivity hers = device.waitForScreen(CustomerColleagueCircleActivity.class);
        // The list loads after opening, so the test waits for a known post.
        device.waitFor("her posts", () -> findContaining(hers.getWindow().getDecorView(), "新版本今晚上线") != null);
        return hers;
    }

    /** Taps a post's row in a colleague's circle list. */
    private static void tapPost(Activity list, String content) {
        ((View) findContaining(list.getWindow().getDecorView(), content).getParent()).performClick();
    }

    /** Taps the publish grid's add cell, on to the picture picker. */
    private ImageSelectActivity addPictures(GridView grid) {
        // The add cell is always the grid's last child; its index is passed as both position and
        // id.
        int add = grid.getChildCount() - 1;
        grid.performItemClick(grid.getChildAt(add), add, add);
        ImageSelectActivity pick = device.waitForScreen(ImageSelectActivity.class);
        // Lets the album lay out its cells before the caller reads them.
        device.pump();
        return pick;
    }

    private void confirmDialog() {
        // Pumps first so the dialog is showing, then again after the click so its effects run
        // before the next step.
        device.pump();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();
    }

    /** Scrolls until the list's last row shows (a late layout may put it back at the top). */
    private void toEnd(ListView list) {
        // setSelection is retried inside the polled check, since a late layout can move the list
        // back to the top after one call.
        device.waitFor("the end of the list", () -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            device.advance(100);
            // Done once the adapter's last position, the footer row, is visible.
            return list.getLastVisiblePosition() == list.getAdapter().getCount() - 1;
        });
    }

    /** A viewer's circle list as the server holds it: searchType 0 all, 1 mine, 2 his (ta). */
    private JsonArray circles(int viewer, int type, int ta) {
        // Returns the LISTB array; id=-1 and pageSize=50 ask for a first page of up to 50 posts.
        return device.server.call("getCircles", "operatorId=" + viewer + "&searchType=" + type + "&taid=" + ta
                + "&id=-1&pageSize=50").getAsJsonArray("LISTB");
    }

    private JsonObject detail(int viewer, int id) {
        // Returns the OB record, which the delete and screen tests check through RN instead.
        return device.server.call("getCircleDetail", "operatorId=" + viewer + "&id=" + id).getAsJsonObject("OB");
    }

    private static int idOf(JsonArray list, String content) {
        for (int i = 0; i < list.size(); i++) {
            JsonObject c = list.get(i).getAsJsonObject();
            // Prefix match, first hit wins, so a short prefix must be unique within the list.
            if (c.get("content").getAsString().startsWith(content)) {
                return c.get("id").getAsInt();
            }
        }
        // An AssertionError, so a missing post fails the test like any other assertion.
        throw new AssertionError("no post " + content);
    }

    /** The list row at an adapter position (after the pull list's header row), if laid out. */
    private static View row(Activity a, int listId, int pos) {
        ListView lv = listIn(a.findViewById(listId));
        // Child index = position + 1 for the header, minus the first visible position; for
        // position 0 with nothing scrolled that is child 1, and a row not laid out gives null.
        return lv.getChildAt(pos + 1 - lv.getFirstVisiblePosition());
    }

    private static View rowWith(Activity a, int listId, String text) {
        ListView lv = listIn(a.findViewById(listId));
        // Only laid-out children are searched, so a row scrolled out of view is reported as
        // missing.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (findContaining(lv.getChildAt(i), text) != null) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text);
    }

    private static String text(View root, int id) {
        // The view must exist and be a TextView; otherwise the cast or the call throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

}
