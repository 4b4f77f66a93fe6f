/*
 * Covers Function_Utility's URI building, HTTP sending with a session cookie, network-failure
 * handling and mobile validation, plus StringUtils' XML escaping. The cookie test runs a JDK
 * HttpServer on a free local port.
 */
package com.seldera.renmai.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldera.renmai.RenMaiApplicataion;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = RenMaiApplicataion.class)
public class FunctionUtilityTest {

	@Test
	public void uriUsesHostSettingAndKeepsEncodedValues() {
		RenMaiApplicataion.setHost("127.0.0.1");
		// Already-encoded bytes pass through unchanged while the raw space becomes %20, so the
		// query is encoded only once.
		URI uri = Function_Utility.getURI("rapi", "op=search&name=%E5%BC%A0&condition=a b");
		assertEquals("http://127.0.0.1/rapi?op=search&name=%E5%BC%A0&condition=a%20b", uri.toString());
	}

	@Test
	public void sessionCookieIsKeptAndSentBack() throws Exception {
		// Starts with no cookie store, so the first request carries no cookie header.
		RenMaiApplicataion.setCookieStore(null);
		final List<String> sent = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// getFirst returns null when the header is absent, and that is recorded as the string
			// null.
			sent.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			byte[] body = "ok".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		try {
			URI uri = new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/rapi?op=get");
			HttpResponse first = Function_Utility.sendRequest(uri);
			assertEquals("ok", EntityUtils.toString(first.getEntity()));
			// The Set-Cookie from the first reply lands in the application's cookie store.
			assertEquals("abc", RenMaiApplicataion.getCookieStore().getCookies().get(0).getValue());

			// The second reply's body is drained; that request's Cookie header must hold sid=abc.
			EntityUtils.consume(Function_Utility.sendRequest(uri).getEntity());
			assertEquals("null", sent.get(0));
			assertTrue(sent.get(1).contains("sid=abc"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void networkFailureGivesNull() throws Exception {
		int port;
		// Opening and at once closing a socket on port 0 yields a local port that nothing listens
		// on, so the connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		assertNull(Function_Utility.sendRequest(new URI("http://127.0.0.1:" + port + "/rapi?op=get")));
	}

	@Test
	public void mobileMustBeElevenDigits() {
		assertTrue(Function_Utility.checkMobileValidate("13800138000"));
		// Ten digits fail, and so do eleven characters that include a letter.
		assertFalse(Function_Utility.checkMobileValidate("1380013800"));
		assertFalse(Function_Utility.checkMobileValidate("1380013800a"));
	}

	@Test
	public void xmlEscapingRoundTrips() {
		String s = "<a href=\"x\">Tom & 'Jerry'</a>";
		String escaped = StringUtils.escapeForXML(s);
		assertFalse(escaped.contains("<") || escaped.contains("\"") || escaped.contains("'"));
		assertEquals(s, StringUtils.unescapeFromXML(escaped));
		assertEquals("", StringUtils.escapeForXML(null));
	}
}
