/*
 * Checks how Login builds its request address: the action name follows the server path, and all
 * parameters travel Base64-encoded in one percent-encoded key, read back here the way the server
 * reads it. A second test checks the result when nothing listens on the port.
 */
package com.qualatec.android.xdoolii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatec.android.xdoolii.request.request.Login;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request address and its key as the server reads them (notes/endpoints.md §0.1, §0.2). */
@RunWith(RobolectricTestRunner.class)
public class RequestAddressTest {

	/** The server's side: percent-decode, Base64-decode, UTF-8, split on "&", then on the first "=". */
	private static Map<String, String> readKey(String url) throws Exception {
		// Everything after "?key=", five characters long, is the key.
		String key = URLDecoder.decode(url.substring(url.indexOf("?key=") + 5), "UTF-8");
		String text = new String(Base64.getDecoder().decode(key), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			// Splitting on the first "=" only keeps any "=" inside a value, such as Base64
			// padding.
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}

	@Test
	public void loginAddressCarriesItsParametersInKey() throws Exception {
		MainApp app = (MainApp) RuntimeEnvironment.getApplication();
		app.setServerPath("http://127.0.0.1:8080/servlet/ci/0/");

		String url = new Login(app, "示例公司", "zhang", "pw").getRequestUrl();

		assertTrue(url, url.startsWith("http://127.0.0.1:8080/servlet/ci/0/v4_loginV47.do?key="));
		String key = url.substring(url.indexOf("?key=") + 5);
		// Base64's "=", "+" and "/" must arrive percent-encoded, and the key may hold no encoded
		// line breaks.
		assertFalse(key, key.contains("=") || key.contains("+") || key.contains("/") || key.contains("%0A"));
		Map<String, String> params = readKey(url);
		// Exactly three parameters; the two-byte password Base64-encodes to three characters plus
		// one "=" of padding.
		assertEquals(3, params.size());
		assertEquals("示例公司", params.get("cName"));
		assertEquals("zhang", params.get("username"));
		// The password is Base64 again inside the key, padding included.
		assertEquals("cHc=", params.get("password"));
	}

	@Test
	public void unreachableServerGivesNetworkFailure() throws Exception {
		MainApp app = (MainApp) RuntimeEnvironment.getApplication();
		int port;
		// Port 0 picks a free port; closing the socket at once leaves nothing listening there, so
		// the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		app.setServerPath("http://127.0.0.1:" + port + "/");
		Login login = new Login(app, "示例公司", "zhang", "pw");

		// connectUrl gives 98 together with the network-disconnect message.
		assertEquals(98, login.connectUrl());
		assertEquals(app.getString(R.string.str_toast_network_disconnect), login.getRetMsg());
	}
}
