package com.syvovio.dmt.system.miscservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvovio.dmt.server.CHMiscCallback;
import com.syvovio.dmt.server.TestHost;
import com.syvovio.dmt.server.TvSystemServer;
import com.syvovio.dmt.server.misc.ShadowCHVirtualInput;
import com.syvovio.dmt.system.miscservice.models.DCCManager;
import com.syvovio.dmt.system.miscservice.models.PanelMisc;
import com.syvovio.tvos.common.CECManager;
import com.syvovio.tvos.common.MiscManager;
import com.syvovio.tvos.model.EnumInputSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * At mdpi one dp is one pixel, so the screen is 1920 by 1080, the size PanelMisc reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class CHMiscServiceBinderTest {

	@Test
	public void panelMiscAnswersTheServiceWithinItsVersion() throws Exception {
		Application app = TestHost.reset();
		MiscManager misc = TestHost.misc();
		// The facts go in before the service starts, so they are there from its first read.
		misc.setFact("panelType", 2);
		misc.setFact("productName", "55Q2R");
		misc.setFact("aqVersion", "AQ-7");
		misc.setFact("pqVersion", "PQ-3");
		TvSystemServer.start(app);
		PanelMisc panel = CHMiscServiceBinder.getInstance(app).getPanelMisc();

		// ServerString and ServerCode are filled during start; the string 1.20 reads as the number
		// 1.2.
		assertEquals("1.20", CHMiscServiceBinder.ServerString);
		assertEquals(1.2, CHMiscServiceBinder.ServerCode, 0);
		assertEquals(1920, panel.getPanelWidth());
		assertEquals(1080, panel.getPanelHeight());
		assertEquals(2, panel.getPanelType());
		assertEquals("55Q2R", panel.getProductString());
		assertEquals(TestHost.MAC, panel.getMacAddress());
		assertEquals("AQ-7", panel.getAQVersion());
		assertEquals("PQ-3", panel.getPQVersion());
		assertEquals(1, panel.sendVirtualKey(25));
		assertEquals(1, panel.sendVirtualMouse(1, 10, 20));
		assertEquals(Arrays.asList("key 25", "mouse 1 10 20"), ShadowCHVirtualInput.events);
		assertTrue(panel.setUserTVID("TV-0042"));
		assertEquals("TV-0042", panel.getUserTVID(0));
		assertTrue(panel.setUserTVKeyID("KEY-9"));
		assertEquals("KEY-9", panel.getUserTVKeyID(0));
		assertTrue(panel.acquireTVScreenLock(true));
		assertEquals("setScreenLock true", misc.sent.get(misc.sent.size() - 1));
		assertTrue(panel.setFastbootOption(3));
		assertEquals(3, panel.getFastbootOption(0));
		assertEquals(-1, panel.getNoUserActionSec());
	}

	@Test
	public void swVersionIsTheServiceVersionString() throws Exception {
		ShadowBuild.setVersionIncremental("V8-T658T01-LF1V123");
		Application app = TestHost.boot();

		assertEquals("V8-T658T01-LF1V123", CHMiscServiceBinder.getInstance(app).getPanelMisc().getSWVersion());
	}

	@Test
	public void versionGateRefusesBelowItsVersionAndServesFromIt() throws Exception {
		Application app = TestHost.boot();
		PanelMisc panel = CHMiscServiceBinder.getInstance(app).getPanelMisc();

		// ServerCode is written directly to move the gate. At 1.12, sendVirtualKey still answers
		// 1, while sendVirtualMouse gives 0 and setFastbootOption gives false. At 1.13 the mouse
		// is served, and only the two accepted calls reach the events list.
		CHMiscServiceBinder.ServerCode = 1.12;
		assertEquals(1, panel.sendVirtualKey(7));
		assertEquals(0, panel.sendVirtualMouse(1, 5, 5));
		assertFalse(panel.setFastbootOption(1));
		CHMiscServiceBinder.ServerCode = 1.13;
		assertEquals(1, panel.sendVirtualMouse(1, 5, 5));
		assertEquals(Arrays.asList("key 7", "mouse 1 5 5"), ShadowCHVirtualInput.events);
	}

	@Test
	public void dccModelReachesTheCecDeviceAndItsNotifications() throws Exception {
		Application app = TestHost.boot();
		DCCManager dcc = CHMiscServiceBinder.getInstance(app).getDCCManager();
		CECManager cec = TestHost.cec();
		cec.setConnectStatus(64, 251);
		cec.setWifiStatus(64, true);
		cec.setDeviceName(64, "Stick");
		cec.setDeviceIP(64, "10.0.0.5 Home");
		cec.setDeviceWIFIPort(64, "system:5000");
		cec.setCurSrcNeedSendKey(true);

		assertEquals(251, dcc.getCECConnectStatus(64));
		assertTrue(dcc.getCECWifiStatus(64));
		assertEquals("Stick", dcc.getCECDeviceName(64));
		assertEquals("10.0.0.5 Home", dcc.getCECDeviceIP(64));
		assertEquals("system:5000", dcc.getDeviceWIFIPort(64));
		assertTrue(dcc.isCurSrcNeedSendKey());
		assertTrue(dcc.setCECHeartBeatStart(64));
		assertTrue(dcc.setCECDeviceAppStart(64, 1));
		assertTrue(dcc.sendKeyDown(5));
		assertTrue(dcc.sendKeyUp(5));
		assertTrue(dcc.sendWifiPwType(64, 2));
		assertTrue(dcc.sendWifiSSID(64, 4, "Home".getBytes()));
		assertTrue(dcc.sendWifiPassword(64, 6, "secret".getBytes()));
		assertTrue(dcc.sendAppFrames(64, 3, "abc".getBytes()));
		assertTrue(dcc.setDevicePower(64));
		assertTrue(dcc.setHostNetType(64, 1));
		assertTrue(dcc.setMenuTopActivityStatus(true));
		assertTrue(dcc.setDevicePowerOff(false));
		assertEquals(Arrays.asList("setCECHeartBeatStart 64", "setCECDeviceAppStart 64 1", "sendKeyDown 5",
				"sendKeyUp 5", "sendWifiPwType 64 2", "sendWifiSSID 64 Home", "sendWifiPassword 64 secret",
				"sendAppFrames 64 abc", "setDevicePower 64", "setHostNetType 64 1",
				"setMenuTopActivityStatus true", "setDevicePowerOff false"), cec.sent);
		assertTrue(dcc.getWifiInfoReceiveComplete(64));
		assertTrue(dcc.startDCCInputSource());
		assertEquals(EnumInputSource.E_INPUT_SOURCE_HDMI4, TestHost.player().getCurrentInputSource());
		assertTrue(dcc.setMenuOnShowStatus(1));
		assertEquals(1, TestHost.picture().getMenuOnShowStatus());

		List<int[]> received = new ArrayList<int[]>();
		dcc.registerNotifyLisenter((code, data) -> received.add(data));
		// The first entry comes through CHMiscCallback and the second from the CEC event; the
		// event raised with code 2, port 64 and value 1 arrives as {2, 64, 0, 1}. After
		// removeNotifyLisenter, even when it is given null, the third event is not heard, so the
		// count stays at 2.
		CHMiscCallback.getInstance().notifyDCCReceive(9, new int[] {9, 64});
		cec.raise(2, 64, 1);
		dcc.removeNotifyLisenter(null);
		cec.raise(2, 64, 0);
		assertEquals(2, received.size());
		assertTrue(Arrays.equals(new int[] {2, 64, 0, 1}, received.get(1)));
	}

	@Test
	public void missingServiceGivesFallbacks() throws Exception {
		// This test only resets and never starts, so no CHMiscService is registered. The version
		// fields keep their reset values, and each model call falls back to 0, empty text or false
		// without throwing.
		Application app = TestHost.reset();
		CHMiscServiceBinder binder = CHMiscServiceBinder.getInstance(app);

		assertEquals("", CHMiscServiceBinder.ServerString);
		assertEquals(0, CHMiscServiceBinder.ServerCode, 0);
		assertEquals(0, binder.getPanelMisc().getPanelWidth());
		assertEquals("", binder.getPanelMisc().getMacAddress());
		assertEquals(0, binder.getPanelMisc().sendVirtualKey(25));
		assertEquals("", binder.getDCCManager().getCECDeviceName(64));
		assertFalse(binder.getDCCManager().sendKeyDown(5));
		binder.getDCCManager().registerNotifyLisenter((code, data) -> { });
		assertTrue(ShadowCHVirtualInput.events.isEmpty());
	}
}
