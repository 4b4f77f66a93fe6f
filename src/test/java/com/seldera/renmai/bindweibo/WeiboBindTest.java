/*
 * Tests binding a Weibo account from a logged-in state. signInPage returns the intent that
 * bindweibo starts, and callback makes the page's web view report it has finished on the last
 * loaded URL. The tests check the stored values and the server's card, that the callback returns
 * quickly while the server stalls, and that binding still completes when OAuthConstant's instance
 * was dropped.
 */
package com.seldera.renmai.bindweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.seldera.renmai.JobTest;
import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.RenMaiDataEngine;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WeiboBindTest extends JobTest {
	static final String MOBILE = "13800000001";

	/** Logs in and asks to bind; returns the sign-in page's intent, whose link leads straight back. */
	private Intent signInPage() throws Exception {
		server.addUser(MOBILE, "secret", "Li Lei", "Acme", "Engineer");
		// Logs in through the data engine alone; no login screen is built.
		RenMaiDataEngine.getRenMaiDataEngine().sendLogin(MOBILE, "secret");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity that bindweibo starts is never launched; its intent is read back from the
		// host's shadow.
		WeiboManager.getWeiboManager().bindweibo(host, false);
		return shadowOf(host).getNextStartedActivity();
	}

	/** The page's web view reaching the callback address. */
	private static void callback(RenMaiOAthActivity oath) {
		WebView webView = (WebView) oath.findViewById(R.id.web_oath);
		// Calls onPageFinished directly with the last loaded URL, as no real page load happens
		// under Robolectric.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void bindingStoresWeiboNameAndTokenAndSendsThemToTheServer() throws Exception {
		final RenMaiOAthActivity oath = Robolectric.buildActivity(RenMaiOAthActivity.class, signInPage()).setup().get();
		callback(oath);
		waitFor(() -> oath.isFinishing());
		// Runs posted main-thread work, such as the toast, before the results are read.
		shadowOf(Looper.getMainLooper()).idle();

		String name = RenMaiApplicataion.getWeiboName();
		assertNotNull(name);
		assertEquals(OAuthConstant.getInstance().getToken(), RenMaiApplicataion.getWeiboToken());
		// The auth string is the token, SPLIT_STRING and the token secret, joined in that order.
		assertEquals(OAuthConstant.getInstance().getToken() + WeiboManager.SPLIT_STRING
				+ OAuthConstant.getInstance().getTokenSecret(), RenMaiApplicataion.getWeiboAuth());
		// binding_success is shown only when set_weibo_info was accepted.
		assertEquals(oath.getString(R.string.binding_success), ShadowToast.getTextOfLatestToast());
		assertEquals("@" + name, server.cardOf(MOBILE).get("u_weibo"));
	}

	@Test
	public void bindingWaitsForTheServerOffTheUiThread() throws Exception {
		final RenMaiOAthActivity oath = Robolectric.buildActivity(RenMaiOAthActivity.class, signInPage()).setup().get();
		server.stop();
		// a server that takes its time to answer
		ServerSocket slow = new ServerSocket(80, 50, InetAddress.getByName(HOST));
		try {
			long start = System.currentTimeMillis();
			callback(oath);
			// A callback that waited on the server on this thread would run past this bound.
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			slow.close();
		}
		waitFor(() -> oath.isFinishing());
	}

	@Test
	public void callbackAfterARestartOfTheAppStillBinds() throws Exception {
		Uri back = signInPage().getData();
		OAuthConstant.mInstance = null; // the process was ended while the page was open
		// BindResultActivity is opened with the callback URI as an ACTION_VIEW intent, as if the
		// browser returned to a restarted app.
		Robolectric.buildActivity(BindResultActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup();
		assertEquals("@" + RenMaiApplicataion.getWeiboName(), server.cardOf(MOBILE).get("u_weibo"));
	}
}
