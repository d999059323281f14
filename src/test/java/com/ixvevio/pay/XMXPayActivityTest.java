/*
 * Drives the pay page activity under Robolectric, reaching its WebView and JavaScript bridge
 * through shadows. Each test opens the page with a notify_url extra and checks loading, the
 * spinner, dialog handling, both back paths and the case of no URL.
 */
package com.ixvevio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class XMXPayActivityTest {

	private static final String PAGE = "http://127.0.0.1:8099/pay?order_id=1001";

	@Before
	public void resetManager() throws Exception {
		// The manager singleton is static, so it is cleared by reflection before each test to keep
		// one test's state out of the next.
		Field manager = XMXPayManager.class.getDeclaredField("mManager");
		manager.setAccessible(true);
		manager.set(null, null);
	}

	private ActivityController<XMXPayActivity> start(String notifyUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMXPayActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("notify_url", notifyUrl);
		// setup() runs create, start and resume, so the WebView has already been given its URL
		// when a test reads it.
		return Robolectric.buildActivity(XMXPayActivity.class, intent).setup();
	}

	private XMXPayActivity open(String notifyUrl) {
		return start(notifyUrl).get();
	}

	@Test
	public void pageLoadsNotifyUrlWithSpinnerWhileLoading() {
		XMXPayActivity page = open(PAGE);
		WebView webView = XMXPayActivity.getWebView(page);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		// 100 means loaded; the step down to 50 checks that the spinner comes back whenever a new
		// load starts.
		shadow.getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, page.progressBar.getVisibility());
		shadow.getWebChromeClient().onProgressChanged(webView, 50);
		assertEquals(View.VISIBLE, page.progressBar.getVisibility());
		shadow.getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, page.progressBar.getVisibility());
	}

	@Test
	public void comingBackToThePageKeepsWhereThePaymentWas() {
		ActivityController<XMXPayActivity> controller = start(PAGE);
		WebView webView = XMXPayActivity.getWebView(controller.get());
		// The client takes the step 2 link, so after a full stop and restart the test expects that
		// URL, not the notify URL, to be the last one loaded.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + "&step=2");
		controller.pause().stop().restart().start().resume();
		assertEquals(PAGE + "&step=2", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pageDialogsGoToTheUserAndLocationIsNotGranted() {
		WebView webView = XMXPayActivity.getWebView(open(PAGE));
		WebChromeClient client = shadowOf(webView).getWebChromeClient();
		// false: the WebView shows the dialog itself and hands the user's answer to the page
		assertFalse(client.onJsAlert(webView, PAGE, "paid", null));
		assertFalse(client.onJsConfirm(webView, PAGE, "pay 6.00?", null));
		assertFalse(client.onJsPrompt(webView, PAGE, "code", "", null));
		assertFalse(client.onJsBeforeUnload(webView, PAGE, "leave?", null));
		// Starts as true so the assertion passes only if the prompt's callback actually ran and
		// refused.
		boolean[] allowed = {true};
		client.onGeolocationPermissionsShowPrompt(PAGE, (origin, allow, retain) -> allowed[0] = allow);
		assertFalse(allowed[0]);
	}

	@Test
	public void bridgeBackClosesThePage() {
		XMXPayActivity page = open(PAGE);
		((XMXPayActivity.JsBridge) shadowOf(XMXPayActivity.getWebView(page)).getJavascriptInterface("js2java")).back();
		// Idling runs any work the bridge posted to the main looper before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void backKeyGoesBackInHistoryElseCloses() {
		XMXPayActivity page = open(PAGE);
		ShadowWebView shadow = shadowOf(XMXPayActivity.getWebView(page));
		// Two entries give the WebView a page to go back to, so back calls goBack once instead of
		// finishing.
		shadow.pushEntryToHistory(PAGE);
		shadow.pushEntryToHistory(PAGE + "&step=2");
		page.onBackPressed();
		assertFalse(page.isFinishing());
		assertEquals(1, shadow.getGoBackInvocations());

		// A fresh page has no history pushed, so back finishes it.
		XMXPayActivity first = open(PAGE);
		first.onBackPressed();
		assertTrue(first.isFinishing());
	}

	@Test
	public void withoutNotifyUrlNothingIsLoaded() {
		XMXPayActivity page = open(null);
		// A null notify URL leaves no WebView, and the activity stays open rather than finishing.
		assertNull(XMXPayActivity.getWebView(page));
		assertFalse(page.isFinishing());
	}
}
