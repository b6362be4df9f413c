/*
 * Tests the app's cache housekeeping and its restart check on a simulated device. The `cached` and
 * `avatars` helpers make sized files under the app's external files folder and back-date them, so
 * each test can control what a trim sees. A test logs in, builds files, then fires a trigger: two
 * back presses to exit, or the system's low-storage broadcast. It then waits for the expected
 * files to vanish while others remain. The last test fakes a changed process id and expects the
 * app to restart from the splash screen.
 */
package com.qualatec.android.xdoolii.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.SplashActivity;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.navicenter.announce.AnnounceActivity;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.SharedPref;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** My avatar fetched after login, the caches trimmed on exit and on low storage, the restart. */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingJobsTest {
    /**
     * One mebibyte, 1,048,576 bytes, so `5 * MB` is 5,242,880 bytes.
     */
    private static final int MB = 1024 * 1024;
    /**
     * Each test gets a fresh device, which `tearDown` closes after every test.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private static File cache(String path) {
        // Every test path is relative to the app's external files folder, so `cache("send/big")`
        // and the files built below it share one root.
        return new File(FileUtils.externalFilesDir(Device.app()), path);
    }

    /** A cached file of the given size, last changed the given minutes ago (its folder too). */
    private static File cached(String path, int size, int minutesAgo) throws IOException {
        File f = cache(path);
        // Nested folders such as send/big must exist before `RandomAccessFile` can create the
        // file.
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Setting the length gives the file its size without writing any data.
            raf.setLength(size);
        }
        // The multiplication uses a long, so large or negative ages cannot overflow. For example,
        // 300 minutes gives 18,000,000 ms, and -60 dates the file one hour in the future.
        long time = System.currentTimeMillis() - minutesAgo * 60_000L;
        // The folder's time is set after the file is created, because creating a file changes its
        // folder's modification time and would undo the back-dating.
        f.setLastModified(time);
        f.getParentFile().setLastModified(time);
        return f;
    }

    @Test
    public void myAvatarIsFetchedAndAnExitTrimsACacheAbove40MB() throws IOException {
        TuanDuiBaoActivity main = device.login("zhangwei");
        File avatar = cache("membership/101/avatar/0/avatar_101");
        device.waitFor("my avatar saved", () -> avatar.length() > 0);

        // Nine 5 MB photos make 45 MB in send/big, which is above the 40 MB limit named by the
        // test.
        for (int i = 0; i < 9; i++) {
            cached("send/big/photo" + i + ".jpg", 5 * MB, 60);
        }
        // This 20,000-byte thumbnail is five minutes old and sits in a different folder, so the
        // exit must leave it alone.
        File thumb = cached("send/small/photo0.jpg", 20_000, 5);
        File prize = cached("prize/cup.png", 5 * MB, 60);

        device.back();
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        device.back();
        // The test waits until the whole send/big folder is gone, not just some of its photos.
        device.waitFor("the big pictures trimmed", () -> !cache("send/big").exists());
        assertTrue(thumb.exists());
        assertTrue(prize.exists()); // 5 MB is within the 20 MB kept for prizes
        assertTrue(avatar.exists());
    }

    /** A member's avatar folder holding a picture of the given size, last changed the given minutes ago. */
    private static File avatars(int oid, int size, int minutesAgo) throws IOException {
        // The picture sits at membership/oid/avatar/1/avatar_oid, so three parent steps reach the
        // member's folder membership/oid, which is then back-dated as well.
        File dir = cached("membership/" + oid + "/avatar/1/avatar_" + oid, size, minutesAgo).getParentFile()
                .getParentFile().getParentFile();
        dir.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L);
        return dir;
    }

    @Test
    public void lowStorageTrimsFromTenMBButKeepsTheAvatarsOfWhoLoggedInHere() throws IOException {
        device.login("zhangwei");
        device.waitFor("my avatar saved", () -> cache("membership/101/avatar/0/avatar_101").exists());
        // Two 6 MB folders make about 12 MB, above the 10 MB threshold. Member 101's folder is the
        // oldest at 300 minutes and 102's is next at 200 minutes.
        File mine = avatars(101, 6 * MB, 300);
        File older = avatars(102, 6 * MB, 200);
        // An age of -60 dates this folder an hour ahead, which makes it the newest.
        File newest = avatars(103, 20_000, -60);

        Device.app().sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        device.waitFor("the oldest other avatars trimmed", () -> !older.exists());
        assertTrue(mine.exists());
        assertTrue(newest.exists());
    }

    @Test
    public void mainScreenInAReplacedProcessStartsOverFromTheSplash() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        device.open(main, R.id.navi_item_me, R.id.pcenter_announcement, AnnounceActivity.class);

        // the system ended the process meanwhile: the splash of the new one stored another pid
        SharedPref.setInt("last_pid", android.os.Process.myPid() + 1, Device.app());
        device.back();
        assertTrue(main.isFinishing());
        // The test expects a splash screen to be recorded after the announcements screen was
        // opened.
        assertTrue(device.history.lastIndexOf(SplashActivity.class) > device.history.indexOf(AnnounceActivity.class));
        TuanDuiBaoActivity again = device.waitForScreen(TuanDuiBaoActivity.class);
        // The new main screen must be a different instance from the one shown before.
        assertFalse(again == main);
    }
}
