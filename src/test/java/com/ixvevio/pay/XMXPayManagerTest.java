/*
 * Runs the pay manager end to end against a local PayServer on a loopback port with app key k1,
 * setting the app's meta-data through Robolectric's package manager. Status callbacks are
 * collected in order in statuses, and awaitStatus idles the main looper until the expected count
 * arrives, so tests read them by position.
 */
package com.ixvevio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class XMXPayManagerTest {

	private Application app;
	private PayServer server;
	private final List<Integer> statuses = new ArrayList<Integer>();

	@Before
	public void resetManager() throws Exception {
		Field manager = XMXPayManager.class.getDeclaredField("mManager");
		manager.setAccessible(true);
		manager.set(null, null);
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which address() then reports.
		server = new PayServer(0, "k1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void setMetaData(Bundle metaData) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	@Test
	public void setupNeedsKeyAndSecret() {
		Bundle metaData = new Bundle();
		metaData.putString("pay.shafa.key", "k1");
		setMetaData(metaData);
		// Only the key is set, so with no secret getInstance itself throws.
		assertThrows(RuntimeException.class, () -> XMXPayManager.getInstance(app));
	}

	@Test
	public void payWithoutMetaDataMustInitFirst() {
		setMetaData(null);
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> XMXPayManager.getInstance(app).pay(new PayInfo(), null));
		assertEquals("You must call method init first!", e.getMessage());
	}

	/** Pays through the manager, with the stand-in's address in the meta-data, and waits for the first status. */
	private PayInfo pay(String key) throws Exception {
		Bundle metaData = new Bundle();
		metaData.putString("pay.shafa.key", key);
		metaData.putString("pay.shafa.secret", "s1");
		metaData.putString("pay.server.url", server.address());
		setMetaData(metaData);
		PayInfo info = new PayInfo();
		info.setName("Gold coins");
		info.setPrice(6.5);
		info.setNotifyUrl("https://app.example/notify");
		info.setCustomData(new JSONObject().put("player", "p1"));
		XMXPayManager.getInstance(app).pay(info, (status, payInfo) -> {
			// Callbacks must arrive on the main thread, which is why awaitStatus idles the main
			// looper for them to run.
			assertTrue(Looper.getMainLooper().isCurrentThread());
			statuses.add(status);
		});
		awaitStatus(1);
		return info;
	}

	private int awaitStatus(int count) throws InterruptedException {
		// Polls at most 200 times with 50 ms sleeps, about 10 seconds, then asserts the exact
		// count, so an extra or missing status fails the test.
		for (int i = 0; i < 200 && statuses.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(count, statuses.size());
		return statuses.get(count - 1);
	}

	private void closePage(Intent intent) {
		// A new activity is built from the intent the manager started, and its bridge back() is
		// the close after which one more status is expected.
		XMXPayActivity page = Robolectric.buildActivity(XMXPayActivity.class, intent).setup().get();
		((XMXPayActivity.JsBridge) shadowOf(XMXPayActivity.getWebView(page)).getJavascriptInterface("js2java")).back();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void payRequestOpensThePayPage() throws Exception {
		PayInfo info = pay("k1");
		assertEquals(XMXPayManager.STATUS_ORDER_BACK, (int) statuses.get(0));
		// The server numbers orders from 1001, so the first order in a test gives a URL ending in
		// /pay?order_id=1001.
		assertEquals(server.address() + "/pay?order_id=" + info.getCallbackOrderID(), info.getCallbackURL());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(XMXPayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(info.getCallbackURL(), started.getStringExtra("notify_url"));
	}

	@Test
	public void payRequestWithUnknownKeyFails() throws Exception {
		pay("other");
		// The server answers success false for any key but k1, so the manager reports a request
		// error and starts no page.
		assertEquals(XMXPayManager.STATUS_ORDER_REQUEST_ERROR, (int) statuses.get(0));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void closedPageReportsTheOrderStatus() throws Exception {
		PayInfo info = pay("k1");
		Intent started = shadowOf(app).getNextStartedActivity();
		closePage(started);
		// Statuses accumulate, so the checks read the second, third and fourth: open while the
		// server holds 0, success once it holds 1, and over time once the server is stopped.
		assertEquals(XMXPayManager.STATUS_ORDER_STATUS_OPEN, awaitStatus(2));
		server.setStatus(info.getCallbackOrderID(), 1);
		closePage(started);
		assertEquals(XMXPayManager.STATUS_ORDER_STATUS_SUCCESS, awaitStatus(3));
		server.stop();
		closePage(started);
		assertEquals(XMXPayManager.STATUS_ERROR_OVER_TIME, awaitStatus(4));
	}
}
