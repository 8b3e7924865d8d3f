package com.syvovio.inface.net.NetworkDCC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.syvovio.dmt.server.TestHost;
import com.syvovio.dmt.server.TvSystemServer;
import com.syvovio.dmt.server.misc.CHVirtualInput;
import com.syvovio.tvos.common.CECManager;
import com.syvovio.tvos.model.EnumInputSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The CEC stand-in plays the HDMI dongle on port 64 and DevicePeer its app, at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDCCServiceTest {
	/**
	 * The dongle's CEC port, used as the device key in the calls and broadcasts below.
	 */
	private static final int HDMI = 64;
	private static final String CS_CREAT = "netwrok.dcc.cs.creat";
	private Application app;
	private CECManager cec;
	private DevicePeer system;
	private DevicePeer setting;
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = TestHost.boot();
		cec = TestHost.cec();
		system = new DevicePeer();
		setting = new DevicePeer();
	}

	@After
	public void tearDown() throws Exception {
		// Raising status 252 makes the service close the device's sockets, as the first test
		// checks, before the peers close their end.
		cec.raise(0, HDMI, 252);
		system.close();
		setting.close();
		TestHost.removeFiles();
	}

	private static NetworkInfo wifi(NetworkInfo.DetailedState state) {
		// Only CONNECTED maps to a connected state; every other detailed state gives DISCONNECTED.
		return ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** The TV is on the wifi network "Home" (WPA, "secret") with address 192.168.1.30. */
	private void hostOnWifi() throws Exception {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				wifi(NetworkInfo.DetailedState.CONNECTED));
		WifiManager wm = app.getSystemService(WifiManager.class);
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration holds the SSID and key in quotes, while the CEC sends in
		// readyDeviceOffTheNetworkGetsTheHostsWifiOverCec show Home and secret without them.
		config.SSID = "\"Home\"";
		config.preSharedKey = "\"secret\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		// The connection info carries the id that addNetwork returned for the saved configuration.
		WifiInfo info = new WifiInfo.Builder().setSsid("Home".getBytes()).setNetworkId(wm.addNetwork(config)).build();
		// This address becomes the host part of the stream URLs in
		// dtvRecordBroadcastsAreSentToTheDevice.
		info.setInetAddress(InetAddress.getByName("192.168.1.30"));
		shadowOf(wm).setConnectionInfo(info);
	}

	private void device(boolean onNetwork, String ipInfo, String ports) {
		cec.setConnectStatus(HDMI, 251);
		cec.setWifiStatus(HDMI, onNetwork);
		// The IP info is an address and an SSID separated by a space; the service compares that
		// SSID with the host's, as lanCheckAndPortListDecideWhatConnects shows.
		cec.setDeviceIP(HDMI, ipInfo);
		// The ports are name:port pairs joined by commas.
		cec.setDeviceWIFIPort(HDMI, ports);
	}

	/** The dongle reports over CEC: ready, wifi connected, its wifi ports. */
	private void deviceReports() {
		cec.raise(0, HDMI, 251);
		cec.raise(2, HDMI, 1);
		cec.raise(7, HDMI, 0);
	}

	private void connectDevice(String morePorts) throws Exception {
		hostOnWifi();
		device(true, "127.0.0.1 Home", "system:" + system.port() + ",setting:" + setting.port() + morePorts);
		deviceReports();
		// The service connects to the two listening peers, and each accept waits up to ten
		// seconds.
		system.accept();
		setting.accept();
	}

	private static void assertNoConnection(DevicePeer peer) throws Exception {
		// A 700 ms accept timeout turns a connection that never came into a
		// SocketTimeoutException.
		peer.server.setSoTimeout(700);
		assertThrows(SocketTimeoutException.class, () -> peer.server.accept());
	}

	@Test
	public void readyDeviceOnTheHostsWifiGetsItsSocketsUntilItLeaves() throws Exception {
		connectDevice("");

		String info = system.readLine();
		assertTrue(info, info.startsWith("CMD_DEVICE_INFO {") && info.contains("\"HostEthernetMac\":\"" + TestHost.MAC + "\""));
		assertEquals("CMD_GET_SETTING", setting.readLine());
		// The broadcast may come later than the socket lines, so the main looper is run until it
		// shows up, for at most three seconds.
		TestHost.waitFor(() -> TestHost.broadcasts(CS_CREAT).size() == 1, 3000);
		Intent created = TestHost.broadcasts(CS_CREAT).get(0);
		assertEquals(HDMI, created.getIntExtra("dcc_device_port", 0));
		assertEquals(1, created.getIntExtra("dcc_cs_status", 0));
		assertEquals(251, TestHost.broadcasts("network.dcc.device.changed").get(0).getIntExtra("dcc_device_status", 0));

		// Status 252 closes both sockets, so each read sees the end of the stream, and the status
		// is kept in sys.device.connect.status.
		cec.raise(0, HDMI, 252);
		assertNull(system.readLine());
		assertNull(setting.readLine());
		assertEquals("252", SystemProperties.get("sys.device.connect.status"));
	}

	@Test
	public void readyDeviceOffTheNetworkGetsTheHostsWifiOverCec() throws Exception {
		hostOnWifi();
		device(false, "", "");
		cec.raise(0, HDMI, 251);

		assertEquals(Arrays.asList("sendWifiPwType 64 2", "sendWifiSSID 64 Home", "sendWifiPassword 64 secret"), cec.sent);
	}

	@Test
	public void lanCheckAndPortListDecideWhatConnects() throws Exception {
		hostOnWifi();
		device(true, "127.0.0.1 Other", "system:" + system.port());
		deviceReports();
		// With the SSID Other against the host's Home, the service sends the host's wifi over CEC
		// instead of connecting; sent entry 1 is the SSID.
		assertEquals("sendWifiSSID 64 Home", cec.sent.get(1));
		device(true, "127.0.0.1", "system:" + system.port());
		cec.raise(7, HDMI, 0);
		// An IP info with no SSID also fails the check, and three more wifi sends bring the count
		// to six.
		assertEquals(6, cec.sent.size());
		device(true, "0.0.0.0 Home", "system:" + system.port());
		cec.raise(7, HDMI, 0);
		assertNoConnection(system);

		device(true, "127.0.0.1 Home", "http:1,userinfo:2,setting:" + setting.port());
		cec.raise(7, HDMI, 0);
		// With system missing from the port list, only the setting peer is connected.
		assertEquals("CMD_GET_SETTING", setting.accept().readLine());
		assertNoConnection(system);
	}

	@Test
	public void appCallsArriveAtTheDeviceSockets() throws Exception {
		connectDevice("");
		system.readLine();
		setting.readLine();
		NetworkDCCUtils utils = NetworkDCCUtils.getInstance(app);

		assertTrue(utils.DCCStartDeviceAPP(HDMI, "com.a"));
		utils.DCCDownloadDeviceAPP(HDMI, "com.a", "http://store/a.apk");
		utils.DCCDownloadDeviceAPPResume(HDMI, "com.a");
		utils.DCCDownloadDeviceAPPPause(HDMI, "com.a");
		utils.DCCDownloadDeviceAPPDelete(HDMI, "com.a");
		utils.DCCInstallDeviceAPP(HDMI, "com.a");
		utils.DCCUninstallDeviceAPP(HDMI, "com.a");
		utils.DCCStartRecommendation(HDMI, "com.a", "L7");
		utils.DCCStartDeviceNotification(HDMI, 7);
		utils.DCCSendDTVRecordInfo(HDMI, 1, "CCTV1", "http://poster", 1);
		assertNull(utils.DCCGetDeviceSDMemory(HDMI));
		utils.DCCSetDeviceSetting(HDMI, "{\"volume\":5}");
		// Each call writes one line on the system socket in call order, DCCGetDeviceSDMemory
		// included. That call returns null because no storage answer has come yet. The setting
		// call goes to the setting socket instead.
		for (String line : Arrays.asList("CMD_START_APK com.a", "CMD_DOWNLOAD_APK com.a http://store/a.apk",
				"CMD_DOWNLOAD_APK_RESUME com.a", "CMD_DOWNLOAD_APK_PAUSE com.a", "CMD_DOWNLOAD_APK_DELETE com.a",
				"CMD_INSTALL_APK_APPSTORE com.a", "CMD_UNINSTALL_APK com.a", "CMD_START_RECOMMENDATION com.a L7",
				"CMD_START_NOTIFICATION 7", "CMD_DTV_RECORD 1 CCTV1 http://poster 1", "CMD_DEVICE_STORAGE_INFO")) {
			assertEquals(line, system.readLine());
		}
		assertEquals("CMD_SET_SETTING {\"volume\":5}", setting.readLine());
		assertEquals(EnumInputSource.E_INPUT_SOURCE_HDMI4, TestHost.player().getCurrentInputSource());
		assertTrue(utils.DCCgetSocketConnectStatus(HDMI));
		assertEquals(1920, utils.DCCgetDeviceWindowWidth(HDMI));
		assertEquals(1080, utils.DCCgetDeviceWindowHeight(HDMI));
		assertFalse(utils.DCCgetMenuTopActivityStatus());
		assertTrue(utils.setDCCCurrentSoure(4));
		assertTrue(utils.setDCCMenuTopActivityStatus(true));
		assertTrue(utils.DCCgetMenuTopActivityStatus());
		assertEquals("4", SystemProperties.get("sys.source"));
	}

	@Test
	public void deviceAnswersReachTheAppsListeners() throws Exception {
		connectDevice("");
		system.readLine();
		setting.readLine();
		NetworkDCCUtils utils = NetworkDCCUtils.getInstance(app);
		NetworkDCCUtils.NetworkDCCListener listener = NetworkDCCUtilsTest.listen(utils, heard);

		// Device lines reach the listener in order: INSTALL_APK_COMPLETE becomes result 1 and
		// INSTALL_APK_FAILED becomes result 0. The storage answer is kept for
		// DCCGetDeviceSDMemory, and the notification is posted under id 77, taken from
		// android.uid.
		system.send("CMD_DOWNLOAD_APK_PROGRESS com.a 50");
		system.send("CMD_DEVICE_INSTALL_APK_START com.a");
		system.send("CMD_DEVICE_INSTALL_APK_COMPLETE com.a");
		system.send("CMD_DEVICE_INSTALL_APK_FAILED com.b");
		system.send("CMD_DEVICE_STORAGE_INFO 8000 2000");
		system.send("CMD_DEVICE_NOTIFICATION {\"android.title\":\"Update\",\"android.text\":\"Ready\",\"android.uid\":\"77\"}");
		system.send("CMD_SYNC_POSTER");
		system.send("CMD_SYNC_VIDEO_POSTER");
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Only the plain poster broadcast is waited for here; the video poster one needs the main
		// looper's clock moved, which idleFor does below.
		TestHost.waitFor(() -> TestHost.broadcasts("network.dcc.device.sync.poster.broadcast").size() == 1, 3000);
		setting.send("CMD_GET_SETTING {\"volume\": 5}");
		TestHost.waitFor(() -> heard.size() == 5, 3000);

		assertEquals(Arrays.asList("progress 64 com.a 50", "install 64 com.a", "result 64 com.a 1",
				"result 64 com.b 0", "setting 64 {\"volume\": 5}"), heard);
		assertEquals("8000 2000", utils.DCCGetDeviceSDMemory(HDMI));
		Notification notification = shadowOf(notifications).getNotification("com.syvovio.device.notification", 77);
		assertEquals("Update", notification.extras.getString(Notification.EXTRA_TITLE));
		TestHost.idleFor(2000);
		assertEquals(1, TestHost.broadcasts("network.dcc.device.sync.video.poster.broadcast").size());

		// After unregisterCallback the setting answer still arrives, as a sixth entry.
		utils.unregisterCallback(listener);
		setting.send("CMD_GET_SETTING {\"volume\": 6}");
		TestHost.waitFor(() -> heard.size() == 6, 3000);
		assertEquals("setting 64 {\"volume\": 6}", heard.get(5));
	}

	@Test
	public void silentHeartbeatTearsTheDeviceDown() throws Exception {
		DevicePeer heartbeat = new DevicePeer();
		try {
			connectDevice(",heartbeat:" + heartbeat.port());
			heartbeat.accept();
			system.readLine();
			Thread.sleep(300);
			// One byte keeps the heartbeat alive. After 2000 ms of looper time the device is still
			// connected, and after 2000 ms more with no byte both sockets close.
			heartbeat.out.write(1);
			Thread.sleep(300);
			TestHost.idleFor(2000);
			assertTrue(NetworkDCCUtils.getInstance(app).DCCgetSocketConnectStatus(HDMI));

			TestHost.idleFor(2000);
			// The setting peer's CMD_GET_SETTING line is still unread, so it is read before the
			// end of stream.
			setting.readLine();
			assertNull(system.readLine());
			assertNull(setting.readLine());
		} finally {
			heartbeat.close();
		}
	}

	@Test
	public void droppedHeartbeatThatReconnectsKeepsTheDevice() throws Exception {
		DevicePeer heartbeat = new DevicePeer();
		try {
			connectDevice(",heartbeat:" + heartbeat.port());
			heartbeat.accept();
			system.readLine();
			NetworkDCCUtils utils = NetworkDCCUtils.getInstance(app);
			// Closing the heartbeat from the device side marks the device disconnected, and
			// waitFor polls DCCgetSocketConnectStatus until it returns false.
			heartbeat.socket.close();
			TestHost.waitFor(() -> !utils.DCCgetSocketConnectStatus(HDMI), 3000);
			Thread.sleep(300);

			// A new ports report makes the service connect again, so the heartbeat and system
			// peers each accept a second connection.
			cec.raise(7, HDMI, 0);
			heartbeat.accept();
			system.accept().readLine();
			heartbeat.out.write(1);
			Thread.sleep(300);
			TestHost.idleFor(2000);
			system.socket.setSoTimeout(500);
			// With a heartbeat byte sent, the new system socket stays open, so the read times out
			// after 500 ms instead of returning null.
			assertThrows(SocketTimeoutException.class, () -> system.readLine());
		} finally {
			heartbeat.close();
		}
	}

	@Test
	public void touchOnTheDeviceSourceGoesToItsEventPort() throws Exception {
		try (DatagramSocket event = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			event.setSoTimeout(5000);
			connectDevice(",event:" + event.getLocalPort());
			// Binding 9004 to see whether the client holds it could take the port from the client.
			Field instances = NetworkDCCService.class.getDeclaredField("mNetworkDCCConnectInstance");
			instances.setAccessible(true);
			NetworkDCCEventClient client = ((NetworkDCCConnectInstance[]) instances.get(INetworkDCCService.Stub.asInterface(
					ServiceManager.getService(TvSystemServer.NETWORK_DCC_SERVICE))))[3].mNetworkDCCEventClient;
			Field socket = NetworkDCCEventClient.class.getDeclaredField("socket");
			socket.setAccessible(true);
			// Waits until the event client has opened its socket, so the touch below is not sent
			// before it can go out.
			TestHost.waitFor(() -> socket.get(client) != null, 3000);
			NetworkDCCUtils.getInstance(app).setDCCCurrentSoure(4);
			CHVirtualInput.SendVirtualMultiTouchScreenEvent(0, 100, 200, 0, 0, 0, 0, 0, 0, 0, 0);

			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			event.receive(packet);
			// The packet is 25 bytes. ByteBuffer reads big-endian by default, so the fields are in
			// network order: a 0x0201 header, 21 at offset 2, the action at 6, 1920 at 8, and the
			// x and y floats at 17 and 21.
			assertEquals(25, packet.getLength());
			ByteBuffer data = ByteBuffer.wrap(packet.getData());
			assertEquals(0x0201, data.getShort(0));
			assertEquals(21, data.getShort(2));
			assertEquals(1, data.getShort(6));
			assertEquals(1920, data.getInt(8));
			assertEquals(100f, data.getFloat(17), 0);
			assertEquals(200f, data.getFloat(21), 0);

			// A move and an up in quick succession each keep their own action and place.
			CHVirtualInput.SendVirtualMultiTouchScreenEvent(2, 300, 400, 0, 0, 0, 0, 0, 0, 0, 0);
			CHVirtualInput.SendVirtualMultiTouchScreenEvent(1, 500, 600, 0, 0, 0, 0, 0, 0, 0, 0);
			List<String> touches = new ArrayList<String>();
			for (int i = 0; i < 2; i++) {
				event.receive(packet);
				touches.add(data.getShort(6) + " " + data.getFloat(17) + " " + data.getFloat(21));
			}
			// The two datagrams may arrive in either order, so they are sorted. The move sent as 2
			// keeps 2, and the up sent as 1 arrives as 0, just as the down sent as 0 above arrived
			// as 1.
			touches.sort(null);
			assertEquals(Arrays.asList("0 500.0 600.0", "2 300.0 400.0"), touches);
		}
	}

	@Test
	public void wifiAndSoftApBroadcastsRerunTheDeviceFlowAndMenuBroadcastsSetTheMenuStatus() throws Exception {
		hostOnWifi();
		device(true, "127.0.0.1 Home", "system:" + system.port());
		// A wifi-connected broadcast runs the device flow without any CEC event, so the system
		// peer gets its device info.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(NetworkInfo.DetailedState.CONNECTED)));
		TestHost.idle();
		assertTrue(system.accept().readLine().startsWith("CMD_DEVICE_INFO"));
		app.sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_ENABLED));
		// The soft AP broadcast runs the flow again, which gives a second device.changed
		// broadcast.
		assertEquals(2, TestHost.broadcasts("network.dcc.device.changed").size());

		NetworkDCCUtils.getInstance(app).setDCCCurrentSoure(4);
		// The show broadcast sets the menu status to 1 and sys.topactivity.flag to true, and sends
		// setMenuTopActivityStatus over CEC; hide sets them back to 0 and false.
		app.sendBroadcast(new Intent("com.syvovio.system.suspend_app.show"));
		TestHost.idle();
		assertEquals(1, TestHost.picture().getMenuOnShowStatus());
		assertEquals("true", SystemProperties.get("sys.topactivity.flag"));
		assertEquals("setMenuTopActivityStatus true", cec.sent.get(cec.sent.size() - 1));
		app.sendBroadcast(new Intent("com.syvovio.system.suspend_app.hide"));
		TestHost.idle();
		assertEquals(0, TestHost.picture().getMenuOnShowStatus());
		assertEquals("false", SystemProperties.get("sys.topactivity.flag"));
	}

	private static String http(String request) throws Exception {
		// Port 8060 on loopback is the service's web server. The answer is read until the server
		// closes the connection, with a five-second read timeout.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8060)) {
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes());
			out.flush();
			InputStream in = socket.getInputStream();
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void webServerServesFilesUnderDataAndRefusesOtherMethods() throws Exception {
		TestHost.writeFile("/data/dcc_web_test.txt", "recorded programme");
		TestHost.writeFile("/data/dcc_web_test.htm", "<p>guide</p>");

		String answer = http("GET /dcc_web_test.txt HTTP/1.1\r\nHost: tv\r\n\r\n");
		// The content type follows the file extension, .txt as text/plain and .htm as text/html,
		// and a POST is answered with 404.
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(answer, answer.contains("Content-type: text/plain\r\n"));
		assertTrue(answer, answer.endsWith("\r\n\r\nrecorded programme"));
		answer = http("GET /dcc_web_test.htm HTTP/1.1\r\nHost: tv\r\n\r\n");
		assertTrue(answer, answer.contains("Content-type: text/html\r\n"));
		assertTrue(http("POST /dcc_web_test.txt HTTP/1.1\r\nHost: tv\r\n\r\n").startsWith("HTTP/1.1 404 File Not Found"));
	}

	@Test
	public void dtvRecordBroadcastsAreSentToTheDevice() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAPTURE_TV_INPUT);
		connectDevice("");
		system.readLine();
		app.sendBroadcast(new Intent("com.syvovio.pvr.start").putExtra("CHANNELID", 3)
				.putExtra("CHANNELName", "CCTV1").putExtra("URL", "http://poster/cctv1.jpg"));
		TestHost.idle();
		assertEquals("CMD_DTV_RECORD 1 CCTV1 http://poster/cctv1.jpg 1", system.readLine());
		// A PVR start sends two record lines: 1 with the poster URL, and 2 with a stream URL made
		// from the host's wifi address, port 8060 and the channel name. Pause and stop send 3 and
		// 4 with the same stream URL.
		assertEquals("CMD_DTV_RECORD 2 CCTV1 http://192.168.1.30:8060/CCTV1 1", system.readLine());
		// The player has a buffer but no PVR memory file here, so the read fails and the stream ends.
		TestHost.player().setBaseLength(1000);
		String stream = http("GET /CCTV1 HTTP/1.1\r\nHost: tv\r\n\r\n");
		assertTrue(stream, stream.startsWith("HTTP/1.1 200 File OK\r\n") && stream.endsWith("\r\n\r\n"));
		app.sendBroadcast(new Intent("com.syvovio.pvr.pause"));
		TestHost.idle();
		assertEquals("CMD_DTV_RECORD 3 CCTV1 http://192.168.1.30:8060/CCTV1 1", system.readLine());
		app.sendBroadcast(new Intent("com.syvovio.pvr.stop"));
		TestHost.idle();
		assertEquals("CMD_DTV_RECORD 4 CCTV1 http://192.168.1.30:8060/CCTV1 1", system.readLine());
	}
}
