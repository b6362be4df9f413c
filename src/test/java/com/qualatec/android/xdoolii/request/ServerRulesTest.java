package com.qualatec.android.xdoolii.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.data.image.ImageDataSendBig;
import com.qualatec.android.xdoolii.request.data.TransactionInfoData;
import com.qualatec.android.xdoolii.request.request.GetBalance;
import com.qualatec.android.xdoolii.request.request.GetTransactListInfo;
import com.qualatec.android.xdoolii.request.request.GetTransactListInfo.SearchTypeTransact;
import com.qualatec.android.xdoolii.request.request.Login;
import com.qualatec.android.xdoolii.request.request.TransactRequest;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The rules the jobs rest on, through the app's request classes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

	private MainApp app;
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the login's avatar is saved there
		server = StubServer.start(0, "stubs/server/seed.json");
		app = (MainApp) RuntimeEnvironment.getApplication();
		app.setServerPath(server.serverPath());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void logIn(String user) {
		assertEquals(1, new Login(app, "8001", user, "123456").connectUrl());
	}

	/** As TransactActivity sends: to 102 (李娜), reason 211, no voice. */
	private int send(int count, List<ByteArrayOutputStream> pictures) {
		return new TransactRequest(app, 0, "102", count, "211", "谢谢你的帮助！", pictures, null, 1).connectUrl();
	}

	@SuppressWarnings("unchecked")
	private List<TransactionInfoData> feed(int fromId) {
		GetTransactListInfo request = new GetTransactListInfo(app, fromId, SearchTypeTransact.TRANSACT_SEARCH_TYPE_ALL, -1);
		assertEquals(request.getRetMsg(), 1, request.connectUrl());
		return (List<TransactionInfoData>) (List<?>) request.getListData();
	}

	@Test
	public void wrongPasswordGives12AndNoUserData() {
		Login login = new Login(app, "8001", "zhangwei", "654321");

		assertEquals(12, login.connectUrl());
		assertEquals("密码错误", login.getRetMsg());
		assertTrue(app.getGlobalData().isDataInvalid());
	}

	@Test
	public void sendLowersSenderBalanceAndReceiverSeesIt() {
		logIn("zhangwei");
		int before = app.getGlobalData().getUserData().getBL();

		assertEquals(1, send(10, new ArrayList<ByteArrayOutputStream>()));
		app.getGlobalData().getUserData().setBL(0);
		assertEquals(1, new GetBalance(app, 2).connectUrl());
		assertEquals(before - 10, app.getGlobalData().getUserData().getBL());

		logIn("lina");
		TransactionInfoData top = feed(-1).get(0);
		assertEquals("张伟", top.senderName);
		assertEquals("10", top.sendNumberCount);
		assertEquals("乐于助人", top.sendReason);
		assertTrue(top.isReceiver);
	}

	@Test
	public void pageAfterLastIdContinuesWhereTheFirstEnded() {
		logIn("zhangwei");
		for (int i = 0; i < 20; i++) {
			assertEquals(1, send(1, null));
		}
		List<TransactionInfoData> first = feed(-1);
		assertEquals(app.getGlobalData().getPageSize(), first.size());
		List<TransactionInfoData> second = feed(first.get(first.size() - 1).id);

		assertTrue(second.size() > 0);
		Set<Integer> ids = new HashSet<Integer>();
		int previous = Integer.MAX_VALUE;
		List<TransactionInfoData> both = new ArrayList<TransactionInfoData>(first);
		both.addAll(second);
		for (TransactionInfoData item : both) {
			assertTrue(item.id < previous);
			previous = item.id;
			ids.add(item.id);
		}
		assertEquals(both.size(), ids.size());
		GetTransactListInfo past = new GetTransactListInfo(app, previous, SearchTypeTransact.TRANSACT_SEARCH_TYPE_ALL, -1);
		assertEquals(2, past.connectUrl());
		assertEquals("没有更多了", past.getRetMsg());
	}

	@Test
	public void uploadedPhotoComesBackFromGetImage() throws Exception {
		logIn("zhangwei");
		Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		List<ByteArrayOutputStream> pictures = new ArrayList<ByteArrayOutputStream>();
		pictures.add(jpeg);
		assertEquals(1, send(5, pictures));
		String name = feed(-1).get(0).sendImgs.get(0).getImgName();

		final Bitmap[] got = new Bitmap[1];
		new ImageDataSendBig(app, name).getImageContainerByListener(new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				got[0] = response.getBitmap();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				throw new AssertionError(error);
			}
		});
		// Volley delivers on the main looper, and ImageLoader batches its answers for 100 ms.
		for (int i = 0; i < 500 && got[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}

		assertNotNull(got[0]);
		assertEquals(30, got[0].getWidth());
		assertEquals(20, got[0].getHeight());
		assertTrue(Color.red(got[0].getPixel(15, 10)) > 200);
	}
}
