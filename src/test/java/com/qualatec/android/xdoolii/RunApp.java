package com.qualatec.android.xdoolii;

import android.support.v4.view.ViewPager;

import com.qualatec.android.xdoolii.ui.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The start (README): the stand-in server on 127.0.0.1, the app pointed at it, the launcher activity run as a device
 * runs it; on a first run the guide is passed with its start button, as a user does. Then the screen on top is
 * printed and saved as a PNG, on a common phone's screen (Robolectric's default 320x470 dp cuts off the login button).
 * Kept out of the normal test run; options: -Drun.png=file, -Drun.seconds=n.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RunApp {

    @Test
    public void run() throws Exception {
        Device device = new Device();
        System.out.println("stand-in server: " + device.server.serverPath());
        device.launch();
        long settle = Long.getLong("run.seconds", 3) * 1000;
        device.advance(settle);
        if (device.top() instanceof GuideActivity) {
            System.out.println(device.describe());
            GuideActivity guide = (GuideActivity) device.top();
            ((ViewPager) guide.findViewById(R.id.user_guide_view_pager)).setCurrentItem(3, false);
            device.pump();
            guide.findViewById(R.id.user_guide_start).performClick();
            device.advance(settle);
        }
        System.out.println(device.describe());
        File png = new File(System.getProperty("run.png", "target/screen.png"));
        device.screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
        device.close();
    }
}
