package com.qualatec.android.xdoolii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric starts the manifest's application with the resources aapt built. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartsWithItsResourcesAndSeesTheNetwork() {
		MainApp app = (MainApp) RuntimeEnvironment.getApplication();
		assertSame(app, MainApp.getInstance());
		assertEquals(Const.SERVER_PATH, app.getServerPath());
		assertTrue(app.getGlobalData().isDataInvalid());
		assertEquals("请求出错，请稍后重试", app.getString(R.string.str_toast_request_exc));
		// Checked once at start, so the first request doesn't read "no network".
		assertTrue(Utils.isConnected());
	}
}
