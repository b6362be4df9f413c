package com.qualatec.android.xdoolii.umeng.analytics;

import android.content.Context;

import com.qualatec.android.xdoolii.Device;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.navihome.account.CustomerAccountDetailsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every screen's resume and pause reach the real analytics package, which keeps each page and its time on
 * this device (no app key here, so it sends nothing; its click events record nothing without one).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private static String pagesKept() {
        return Device.app().getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE).getString("activities", "");
    }

    @Test
    public void screensShownArePagesOfTheAnalytics() {
        TuanDuiBaoActivity main = device.login("zhangwei");
        device.waitFor("the start screens kept", () -> pagesKept().contains("ui.SplashActivity")
                && pagesKept().contains("ui.LoginActivity"));

        main.findViewById(R.id.homepage_currency_num_region).performClick();
        device.waitForScreen(CustomerAccountDetailsActivity.class);
        device.back();
        device.waitForScreen(TuanDuiBaoActivity.class);
        device.waitFor("main and account pages kept", () -> pagesKept().contains("ui.TuanDuiBaoActivity")
                && pagesKept().contains("CustomerAccountDetailsActivity"));
    }
}
