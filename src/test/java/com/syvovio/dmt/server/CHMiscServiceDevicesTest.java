/*
 * Exercises the ICHMiscService binder against TestHost's player, MiscManager and Robolectric
 * shadows: each test sets up a source, board facts, network, USB devices, filesystem stats or
 * virtual input, then reads the matching getters. Where facts matter at start, they are set
 * between TestHost.reset and TvSystemServer.start. Board calls are recorded as text lines in
 * MiscManager.sent, which the tests compare exactly.
 */
package com.syvovio.dmt.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.syvovio.dmt.manager.ICHMiscService;
import com.syvovio.dmt.server.misc.CHVirtualInput;
import com.syvovio.dmt.server.misc.ShadowCHVirtualInput;
import com.syvovio.dmt.server.misc.Storage;
import com.syvovio.tvos.common.ITVPlayer;
import com.syvovio.tvos.common.MiscManager;
import com.syvovio.tvos.model.EnumInputSource;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * At mdpi one dp is one pixel, so the screen is 1920 by 1080 pixels, the panel size asserted
 * below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class CHMiscServiceDevicesTest {

	@Test
	public void tvAnswersSourceChannelSignalAndMute() throws Exception {
		TestHost.boot();
		ICHMiscService service = TestHost.chMisc();
		ITVPlayer player = TestHost.player();
		// VGA reads back as vga0 and HDMI2 as hdmi2.
		player.startInputSource(EnumInputSource.E_INPUT_SOURCE_VGA, -1);
		assertEquals("vga0", service.getCurrentSourceName());
		player.startInputSource(EnumInputSource.E_INPUT_SOURCE_HDMI2, -1);
		assertEquals("hdmi2", service.getCurrentSourceName());

		// Setting channel 12 through the service moves the player, and both then report 12.
		service.setCurrentChannelTo(12);
		assertEquals(12, player.getCurrentChannel());
		assertEquals(12, service.getCurrentChannelNo());
		// Source status is 0 until the player's signal is stable, then 1.
		assertEquals(0, service.getCurrentSourceStatus());
		player.setSignalStable(true);
		assertEquals(1, service.getCurrentSourceStatus());
		assertFalse(service.isMuted());
		service.setAudioMute(true);
		assertTrue(service.isMuted());
		service.setAudioMute(false);
		assertFalse(service.isMuted());
	}

	@Test
	public void panelAndProductAnswerTheBoard() throws Exception {
		Application app = TestHost.reset();
		MiscManager misc = TestHost.misc();
		misc.setFact("panelIdx", 3);
		misc.setFact("panelType", 2);
		misc.setFact("panelSize", 55);
		misc.setFact("panelName", "LSC550FN");
		misc.setFact("barCodeStatus", 1);
		misc.setFact("barCode", "CH20241116");
		misc.setFact("factoryMode", true);
		misc.setFact("appStoreProduct", 6);
		TvSystemServer.start(app);
		ICHMiscService service = TestHost.chMisc();

		assertEquals(1920, service.getPanelWidth());
		assertEquals(1080, service.getPanelHeight());
		assertEquals(3, service.getPanelIdx());
		assertEquals(2, service.getPanelType());
		assertEquals(55, service.getPanelSize());
		assertEquals("LSC550FN", service.getPanelName());
		assertEquals(TestHost.MAC, service.getMacAddress());
		assertEquals(1, service.getBarCodeStatus());
		assertEquals("CH20241116", service.getBarCodeString());
		assertTrue(service.isInFactoryMode());
		assertEquals(6, service.getAppStoreProduct());
		// doUserReset(2) returns 1 and appears as the last board call, doUserReset 2.
		assertEquals(1, service.doUserReset(2));
		assertEquals("doUserReset 2", misc.sent.get(misc.sent.size() - 1));
	}

	@Test
	public void networkAnswersFromTheActiveNetwork() throws Exception {
		Application app = TestHost.boot();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		LinkProperties lp = new LinkProperties();
		lp.addLinkAddress(new LinkAddress("192.168.1.20/24"));
		lp.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.1.1"), null));
		lp.addDnsServer(InetAddress.getByName("8.8.8.8"));
		lp.addDnsServer(InetAddress.getByName("1.1.1.1"));
		// A DHCP server address on the link makes the mode dhcp; the next test leaves it unset and
		// gets static.
		lp.setDhcpServerAddress((Inet4Address) InetAddress.getByName("192.168.1.1"));
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		// With Wi-Fi state ENABLED the dongle reads present; with UNKNOWN in the next test it
		// reads absent.
		shadowOf(app.getSystemService(WifiManager.class)).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		ICHMiscService service = TestHost.chMisc();

		assertEquals("192.168.1.20", service.getIpAddress());
		assertEquals("255.255.255.0", service.getMaskAddress());
		assertEquals("192.168.1.1", service.getGateWay());
		assertEquals("8.8.8.8", service.getDns1());
		assertEquals("1.1.1.1", service.getDns2());
		assertEquals("dhcp", service.getIPSetMode());
		// Ethernet is the connected type set above, and its hardware status reads 1.
		assertTrue(service.setNetWorkMode("ethernet"));
		assertEquals("ethernet", service.getNetWorkMode());
		assertEquals(1, service.getEthernetHWStatus());
		assertEquals(WifiManager.WIFI_STATE_ENABLED, service.getWifiState());
		assertTrue(service.isWifiDongleExist());
		assertTrue(service.isNetWorkConnected());
	}

	@Test
	public void networkOfAStaticAddressAndWithoutNetwork() throws Exception {
		Application app = TestHost.boot();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		LinkProperties lp = new LinkProperties();
		// A /20 prefix is 8+8+4 one-bits, so the third octet is 11110000, 240, giving
		// 255.255.240.0.
		lp.addLinkAddress(new LinkAddress("10.1.2.3/20"));
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
		ICHMiscService service = TestHost.chMisc();
		assertEquals("255.255.240.0", service.getMaskAddress());
		assertEquals("static", service.getIPSetMode());
		// No DNS server was added, so dns2 is an empty string, not null.
		assertEquals("", service.getDns2());

		// Clearing the active network info makes the IP an empty string and the network not
		// connected, though the link properties are still set.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(app.getSystemService(WifiManager.class)).setWifiState(WifiManager.WIFI_STATE_UNKNOWN);
		assertEquals("", service.getIpAddress());
		assertFalse(service.isNetWorkConnected());
		assertFalse(service.isWifiDongleExist());
	}

	/**
	 * Each device-change broadcast becomes "what exist", with 0 and false when an extra is
	 * missing.
	 */
	private static List<String> deviceBroadcasts() {
		List<String> changes = new ArrayList<String>();
		for (Intent intent : TestHost.broadcasts(Storage.ACTION_DEVICE_CHANGED))
			changes.add(intent.getIntExtra("what", 0) + " " + intent.getBooleanExtra("exist", false));
		return changes;
	}

	@Test
	public void usbAndRfDevicesAreAnsweredAndTheirChangesBroadcast() throws Exception {
		TestHost.boot();
		ICHMiscService service = TestHost.chMisc();
		MiscManager misc = TestHost.misc();
		// The camera is built now and plugged later, so the same object can be unplugged
		// afterwards.
		UsbDevice camera = TestHost.usbDevice("camera", 0x046d, UsbConstants.USB_CLASS_VIDEO, false, false, true);
		assertFalse(service.isRFDongleExist());
		TestHost.plug(TestHost.usbDevice("rf", 0x1d5a, UsbConstants.USB_CLASS_HID, false, false, false), true);
		TestHost.plug(camera, true);
		TestHost.plug(TestHost.usbDevice("speaker", 0x0d8c, UsbConstants.USB_CLASS_AUDIO, true, true, false), true);

		assertTrue(service.isRFDongleExist());
		assertTrue(service.isUvcVideoDeviceExist());
		assertTrue(service.isSndUsbAudioDeviceExist());
		assertTrue(service.isMicInExist());
		// Three devices are plugged, but only the RF one counts as a dongle, and its vendor ID
		// 0x1d5a is reported.
		assertEquals(3, service.getDeviceCount());
		assertEquals(1, service.getDongleCount());
		assertEquals(0x1d5a, service.getRFVID());
		// One broadcast per plug, in plug order, each with exist true; unplugging the camera adds
		// a fourth, at index 3, with exist false.
		assertEquals(Arrays.asList(CHMiscService.MSG_NOTIFY_RF + " true", CHMiscService.MSG_NOTIFY_VIDEO + " true",
				CHMiscService.MSG_NOTIFY_AUDIO + " true"), deviceBroadcasts());
		TestHost.plug(camera, false);
		assertEquals(CHMiscService.MSG_NOTIFY_VIDEO + " false", deviceBroadcasts().get(3));
		assertFalse(service.isUvcVideoDeviceExist());

		misc.setFact("rfStatus", 0x40);
		misc.setFact("rfDongleDspID", 5);
		misc.setFact("micInDspID", 6);
		assertEquals(0x40, service.getRFStatus());
		assertEquals(5, service.getRFDongleDspID());
		assertEquals(6, service.getMicInDspID());
		// Setters return 1 and are recorded in decimal: 0x40 is 64, so the line is setRFStatus 64
		// 0. The list holds only these two lines, so plugging and the getters record nothing.
		assertEquals(1, service.setRFStatus(0x40, 0));
		assertEquals(1, service.doRFDongleUIDReset(1));
		assertEquals(Arrays.asList("setRFStatus 64 0", "doRFDongleUIDReset 1"), misc.sent);
	}

	@Test
	public void systemInfoComesFromProcStorageAndBuild() throws Exception {
		ShadowBuild.setId("TP1A.220624.014");
		// ShadowStatFs uses 4096-byte blocks: data has 2560 blocks, 10 MiB, and 768 available, 3
		// MiB, while its 1024 free blocks would give 4; system has 5120 blocks, 20 MiB, and 256
		// available, 1 MiB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2560, 1024, 768);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 5120, 512, 256);
		Application app = TestHost.reset();
		TestHost.misc().setFact("productType", 1);
		TvSystemServer.start(app);
		ICHMiscService service = TestHost.chMisc();

		String cpu = service.getCpuInfo();
		String cpuinfo = new String(Files.readAllBytes(new File("/proc/cpuinfo").toPath()));
		// The CPU name must appear in the host's own /proc/cpuinfo or equal Build.HARDWARE, so the
		// test reads the real file of the machine running it.
		assertTrue(cpu, !cpu.isEmpty() && (cpuinfo.contains(cpu) || cpu.equals(Build.HARDWARE)));
		assertTrue(service.getRamTotal() > 0);
		assertTrue(service.getRamFree() > 0 && service.getRamFree() <= service.getRamTotal());
		// The kernel version is the JVM's os.version property on the host.
		assertEquals(System.getProperty("os.version"), service.getKernelVersion());
		assertEquals(10, service.getUserDataTotal());
		assertEquals(3, service.getUserDataFree());
		assertEquals(20, service.getSysDataTotal());
		assertEquals(1, service.getSysDataFree());
		// productType 1, set before start, makes getOboniType return 1; setSysModelString returns
		// 1 and the getter then returns the new string.
		assertEquals(1, service.getOboniType());
		assertEquals(1, service.setSysModelString("oboni"));
		assertEquals("oboni", service.getSysModelString());
		// The frame tag is Build.ID, set through ShadowBuild before the server started.
		assertEquals("TP1A.220624.014", service.getFrameTagString());
	}

	@Test
	public void virtualInputEntryPointsReachTheDriver() throws Exception {
		TestHost.boot();
		// The four static calls are logged by ShadowCHVirtualInput in call order; floats print in
		// Java's default form, so 1f shows as 1.0.
		CHVirtualInput.SendVirtualKeyboardEvent(30, 1);
		CHVirtualInput.SendVirtualSensorEvent(1, 0.5f, 1f, 2f);
		CHVirtualInput.SendVirtualSingleTouchScreenEvent(0, 5, 6);
		CHVirtualInput.SendVirtualMultiTouchScreenEvent(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

		assertEquals(Arrays.asList("keyboard 30 1", "sensor 1 0.5 1.0 2.0", "touch 0 5 6",
				"multitouch 0 1 2 3 4 5 6 7 8 9 10"), ShadowCHVirtualInput.events);
	}
}
