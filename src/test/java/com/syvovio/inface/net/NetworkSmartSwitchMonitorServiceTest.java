package com.syvovio.inface.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.provider.Settings;

import com.syvovio.dmt.server.TestHost;
import com.syvovio.tvos.common.CECManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkSmartSwitchMonitorServiceTest {
	/**
	 * The sticky broadcast sent on entering and leaving softap redirect; registerReceiver with a
	 * null receiver returns its last sticky Intent, whose WEBSERVER_STATE extra is checked.
	 */
	private static final String WEBSERVER = "COM.SYVOVIO.ACTION.WEBSERVER";

	/**
	 * Sends a device-change broadcast for port 64 with the given status, then idles so its effects
	 * can be checked.
	 */
	private static void deviceChanged(Application app, int status) {
		app.sendBroadcast(new Intent("network.dcc.device.changed").putExtra("dcc_device_port", 64)
				.putExtra("dcc_device_status", status));
		TestHost.idle();
	}

	@Test
	public void startingDisablesWowAndTheWowBroadcastsSwitchIt() throws Exception {
		Application app = TestHost.boot();
		ContentResolver cr = app.getContentResolver();
		shadowOf(app).grantPermissions(Manifest.permission.CONNECTIVITY_INTERNAL);
		assertEquals("true", SystemProperties.get("sys.networksmartswitch.start"));
		assertEquals(0, Settings.System.getInt(cr, "persist.sys.wow"));

		// Enable and disable set persist.sys.wow to 1 and 0 in Settings.System, not as a system
		// property.
		app.sendBroadcast(new Intent("com.syvovio.network.wow.enable"));
		TestHost.idle();
		assertEquals(1, Settings.System.getInt(cr, "persist.sys.wow"));
		app.sendBroadcast(new Intent("com.syvovio.network.wow.disable"));
		TestHost.idle();
		assertEquals(0, Settings.System.getInt(cr, "persist.sys.wow"));
	}

	@Test
	public void softApRedirectAndReadyDevicesGetTheNetworkType() throws Exception {
		Application app = TestHost.boot();
		ContentResolver cr = app.getContentResolver();
		shadowOf(app).grantPermissions(Manifest.permission.CONNECTIVITY_INTERNAL);
		CECManager cec = TestHost.cec();
		// These two values, port 64 at status 251 and network type 1, are the ones expected in the
		// final "setHostNetType 64 1".
		cec.setConnectStatus(64, 251);
		Settings.System.putInt(cr, "network_connect_type", 1);

		app.sendBroadcast(new Intent("com.syvovio.network.softap.redirect.enter"));
		TestHost.idle();
		assertEquals(1, Settings.System.getInt(cr, "wifiap_switch"));
		assertEquals("softap_redirect:on", SystemProperties.get("ctl.start"));
		assertTrue(app.registerReceiver(null, new IntentFilter(WEBSERVER)).getBooleanExtra("WEBSERVER_STATE", false));
		deviceChanged(app, 251);
		// While the redirect is on, a device reaching 251 sends nothing to the CEC.
		assertTrue(cec.sent.isEmpty());

		app.sendBroadcast(new Intent("com.syvovio.network.softap.redirect.leave"));
		TestHost.idle();
		assertEquals("softap_redirect:off", SystemProperties.get("ctl.start"));
		assertFalse(app.registerReceiver(null, new IntentFilter(WEBSERVER)).getBooleanExtra("WEBSERVER_STATE", true));
		Settings.System.putInt(cr, "wifiap_switch", 0);
		// With the redirect left and wifiap_switch at 0, a change to 250 and then 251 yields
		// exactly one setHostNetType line carrying network type 1.
		deviceChanged(app, 250);
		deviceChanged(app, 251);
		assertEquals(Arrays.asList("setHostNetType 64 1"), cec.sent);
	}
}
