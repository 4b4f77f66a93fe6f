package com.seldera.renmai.bindweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.RenMaiDataEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.RenmaiServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboBindTest {

	static final String HOST = System.getProperty("renmai.host", "127.0.0.1");
	RenmaiServer server;

	@Before
	public void startServer() throws Exception {
		server = RenmaiServer.start(HOST);
		RenMaiApplicataion.setHost(HOST);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void bindingStoresWeiboNameAndTokenAndSendsThemToTheServer() throws Exception {
		server.addUser("13800000001", "secret", "Li Lei", "Acme", "Engineer");
		RenMaiDataEngine.getRenMaiDataEngine().sendLogin("13800000001", "secret");

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		WeiboManager.getWeiboManager().bindweibo(host, false);

		// The authorization page comes straight back to the callback.
		Intent web = shadowOf(host).getNextStartedActivity();
		RenMaiOAthActivity oath = Robolectric.buildActivity(RenMaiOAthActivity.class, web).setup().get();
		WebView webView = (WebView) oath.findViewById(R.id.web_oath);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();

		String name = RenMaiApplicataion.getWeiboName();
		assertNotNull(name);
		assertEquals(OAuthConstant.getInstance().getToken(), RenMaiApplicataion.getWeiboToken());
		assertEquals(OAuthConstant.getInstance().getToken() + WeiboManager.SPLIT_STRING
				+ OAuthConstant.getInstance().getTokenSecret(), RenMaiApplicataion.getWeiboAuth());
		// binding_success is shown only when set_weibo_info was accepted.
		assertEquals(oath.getString(R.string.binding_success), ShadowToast.getTextOfLatestToast());
		assertEquals("@" + name, server.cardOf("13800000001").get("u_weibo"));
	}
}
