package com.ixvevio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XMXPayManagerTest {

	private Application app;

	@Before
	public void resetManager() throws Exception {
		Field manager = XMXPayManager.class.getDeclaredField("mManager");
		manager.setAccessible(true);
		manager.set(null, null);
		app = RuntimeEnvironment.getApplication();
	}

	private void setMetaData(Bundle metaData) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	@Test
	public void setupNeedsKeyAndSecret() {
		Bundle metaData = new Bundle();
		metaData.putString("pay.shafa.key", "k1");
		setMetaData(metaData);
		assertThrows(RuntimeException.class, () -> XMXPayManager.getInstance(app));
	}

	@Test
	public void payWithoutMetaDataMustInitFirst() {
		setMetaData(null);
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> XMXPayManager.getInstance(app).pay(new PayInfo(), null));
		assertEquals("You must call method init first!", e.getMessage());
	}
}
