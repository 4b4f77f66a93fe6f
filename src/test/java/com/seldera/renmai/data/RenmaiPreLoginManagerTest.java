/*
 * Feeds RenmaiPreLoginManager hand-written XML responses and checks each parser's return value and
 * what it stores in RenMaiApplicataion. parseLogin and parseRegister return 1 on result ok, and
 * parseLogin and parseResetPasswd return the errcode on fail. parseGetAuthSeq returns 0 on any
 * failure, and parseGetApp returns null.
 */
package com.seldera.renmai.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.MyCookieStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = RenMaiApplicataion.class)
public class RenmaiPreLoginManagerTest {

	/**
	 * A fresh manager for each test, since JUnit creates a new test instance for every method.
	 */
	RenmaiPreLoginManager manager = new RenmaiPreLoginManager();

	static InputStream xml(String s) throws Exception {
		// Encodes the text as UTF-8 bytes so the parsers read it as a stream.
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	@Test
	public void loginOkStoresUidLoginCountTagAndCookie() throws Exception {
		BasicCookieStore store = new BasicCookieStore();
		BasicClientCookie cookie = new BasicClientCookie("sid", "abc");
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		store.addCookie(cookie);
		// The store gets a cookie before parsing, so the ok path has one to persist.
		RenMaiApplicataion.setCookieStore(store);

		int ret = manager.parseLogin(xml("<response result=\"ok\"><uid>10001</uid></response>"));

		assertEquals(1, ret);
		assertEquals("10001", RenMaiApplicataion.getUserid());
		assertEquals(1, RenMaiApplicataion.getLoginTime());
		assertTrue(RenMaiApplicataion.getLoginTag());
		assertTrue(RenMaiApplicataion.isCookieSaved());
		// A new MyCookieStore read from its file shows the cookie was written out, not only held
		// in memory.
		MyCookieStore saved = new MyCookieStore(null);
		saved.getCsFromFile();
		assertEquals("abc", saved.getCookies().get(0).getValue());
	}

	@Test
	public void loginFailReturnsErrcodeAndStoresNothing() throws Exception {
		int ret = manager.parseLogin(xml("<response result=\"fail\" errcode=\"622\"/>"));

		assertEquals(622, ret);
		// After a failed login the unset user id reads as the string 0 and the login count as 0.
		assertEquals("0", RenMaiApplicataion.getUserid());
		assertEquals(0, RenMaiApplicataion.getLoginTime());
		assertFalse(RenMaiApplicataion.getLoginTag());
		assertFalse(RenMaiApplicataion.isCookieSaved());
	}

	@Test
	public void registerStoresUidAndKeepsAuthSeq() throws Exception {
		int ret = manager.parseRegister(xml(
				"<response result=\"ok\"><uid>10002</uid><auth_seq>7</auth_seq></response>"));

		assertEquals(1, ret);
		assertEquals("10002", RenMaiApplicataion.getUserid());
		// The auth sequence stays on the manager, as a string, rather than in the application.
		assertEquals("7", manager.getAuthSeq());
	}

	@Test
	public void forgetPasswdOfUnregisteredPhoneGives621() throws Exception {
		assertEquals(621, manager.parseResetPasswd(xml("<response result=\"fail\" errcode=\"621\"/>")));
	}

	@Test
	public void requestAuthFailureIsZeroWhateverTheErrcode() throws Exception {
		// The errcode 623 is ignored: a fail gives 0.
		assertEquals(0, manager.parseGetAuthSeq(xml("<response result=\"fail\" errcode=\"623\"/>"), "13800000000"));
	}

	@Test
	public void appInfoCarriesAddressOnlyWhenOk() throws Exception {
		RenmaiPreLoginManager.AppInfo info = manager.parseGetApp(xml(
				"<response result=\"ok\"><address>http://127.0.0.1/app</address></response>"));
		assertEquals("http://127.0.0.1/app", info.address);
		assertNull(manager.parseGetApp(xml("<response result=\"fail\" errcode=\"625\"/>")));
	}
}
