/*
 * Logs a freshly registered user in through the app and checks the stored user id, the saved
 * session cookie and that the welcome view no longer shows.
 */
package com.seldera.renmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends JobTest {

	@Test
	public void loginReachesTheMainScreen() throws Exception {
		int uid = server.addUser("13800000001", "secret", "Li Lei", "Acme", "Engineer");
		RenMaiActivity activity = login("13800000001", "secret");
		assertEquals(String.valueOf(uid), RenMaiApplicataion.getUserid());
		assertTrue(RenMaiApplicataion.isCookieSaved());
		assertTrue(!shown(activity, R.id.renmai_welcome_view));
	}
}
