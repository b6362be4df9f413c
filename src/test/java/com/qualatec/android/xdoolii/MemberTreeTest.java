/*
 * Checks the member tree without a network: a JSON body goes straight to GetDepartmentTree's
 * parser, which saves it, and DepartMember builds a nested list for the picker and a flat list of
 * member nodes from it. The tests check the tree's shape and order, that a selection kept by id
 * survives a second download, that dropping the in-memory copy reloads it from the database, and
 * that a body the parser rejects leaves the saved tree in place.
 */
package com.qualatec.android.xdoolii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.request.request.GetDepartmentTree;
import com.qualatec.android.xdoolii.request.request.Login;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The member tree that GetDepartmentTree saves through DepartMemberService and DepartMember loads. */
@RunWith(RobolectricTestRunner.class)
public class MemberTreeTest {

	/**
	 * Three departments in a chain, 1001 at the root (parentId 0), 1002 under it and 1003 under
	 * 1002, and three operators: 7 in 1002, 8 in 1003, 9 directly in 1001.
	 */
	private static final String TREE = "{\"RN\":1,\"RI\":\"ok\","
			+ "\"departments\":[{\"id\":1001,\"name\":\"全公司\",\"parentId\":0},"
			+ "{\"id\":1002,\"name\":\"销售部\",\"parentId\":1001},{\"id\":1003,\"name\":\"华东组\",\"parentId\":1002}],"
			+ "\"operators\":[{\"id\":7,\"departmentId\":1002,\"realName\":\"张三\",\"mobile\":\"\",\"avatarUrl\":\"a7.jpg\"},"
			+ "{\"id\":8,\"departmentId\":1003,\"realName\":\"李四\",\"mobile\":\"\",\"avatarUrl\":\"a8.jpg\",\"gender\":1},"
			+ "{\"id\":9,\"departmentId\":1001,\"realName\":\"王五\",\"mobile\":\"\",\"avatarUrl\":\"a9.jpg\"}]}";

	private MainApp app;

	@Before
	public void logIn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (MainApp) RuntimeEnvironment.getApplication();
		// Each test runs as user 7 of company 1.
		Login.initUserData(new JSONObject("{\"OB\":{\"ID\":7,\"CID\":1,\"companyName\":\"示例公司\"}}"));
	}

	private int download(String body) {
		// Returns the parser's code; a complete tree gives 1.
		return new GetDepartmentTree(app).parseBody(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void savedTreeLoadsAndSelectionSurvivesReload() {
		DepartMember dm = DepartMember.getInstance();
		assertEquals(1, download(TREE));

		ArrayList<ReceiverData> top = dm.getReceiverData(app);
		// The root department is not a node itself: its two children, department 1002 and operator
		// 9, form the top level.
		assertEquals(2, top.size());
		ReceiverData sales = top.get(0);
		assertTrue(sales.isDepart());
		assertEquals("销售部", sales.getName());
		assertEquals("华东组", sales.getChildren().get(0).getName());
		// Inside a department, sub-departments come before members: 1003 at index 0, operator 7 at
		// index 1.
		assertEquals("张三", sales.getChildren().get(1).getName());
		assertEquals("王五", top.get(1).getName());
		// The flat list holds the tree's own member nodes, in tree order.
		ArrayList<ReceiverData> members = dm.getReceiverList();
		assertEquals(3, members.size());
		// Depth first, the first member reached is operator 8 under 1003, then 7, then 9.
		assertSame(dm.getDepartment(1003).getChildren().get(0), members.get(0));

		dm.resetReceiverSelection("9,8");
		// Ids come back in list order, 8 before 9, not in the order they were given.
		assertEquals("8,9", dm.getReceiverSelectIds());
		assertEquals("李四,王五", dm.getReceiverSelectNames());

		// A new download keeps the member nodes, which an open picker holds; the selection carries over.
		assertEquals(1, download(TREE));
		assertSame(members.get(0), dm.getReceiverList().get(0));
		assertEquals("8,9", dm.getReceiverSelectIds());

		// Dropped from memory, the tree comes back from the database.
		dm.clearReceiverData();
		assertEquals(3, dm.getReceiverList().size());
		// Nodes reloaded from the database start with nothing selected.
		assertEquals(0, dm.getSelectNum());
	}

	@Test
	public void brokenDownloadKeepsTheSavedTree() {
		assertEquals(1, download(TREE));
		// A body with departments but no operators list gives 95 instead of 1.
		assertEquals(95, download("{\"RN\":1,\"RI\":\"ok\",\"departments\":[{\"id\":1001,\"name\":\"全公司\",\"parentId\":0}]}"));

		DepartMember.getInstance().clearReceiverData();
		assertEquals(3, DepartMember.getInstance().getReceiverList().size());
		assertFalse(DepartMember.getInstance().getReceiverData(app).isEmpty());
	}
}
