/*
 * Checks how NetworkDCCUtils.dealNetworkDCCServiceCB turns "type port payload" messages into calls
 * on listeners registered with the shared instance. One test feeds it good, short, unknown and
 * malformed messages around a register and an unregister, then compares everything heard, in
 * order, with one expected list.
 */
package com.syvovio.inface.net.NetworkDCC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.syvovio.dmt.server.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the app side parses the service's callback messages "type port ...".
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDCCUtilsTest {

	/** Registers listeners of both kinds that note what they hear in heard. */
	static NetworkDCCUtils.NetworkDCCListener listen(NetworkDCCUtils utils, List<String> heard) {
		// Each callback appends one line tagged show, progress, install or result, so a single
		// list records both which listener ran and in what order.
		NetworkDCCUtils.NetworkDCCListener listener = new NetworkDCCUtils.NetworkDCCListener() {
			public void showResultCB(int port, String result) {
				heard.add("show " + port + " " + result);
			}

			public void processAPPDownloasdCB(int port, String pkgName, int processNum) {
				heard.add("progress " + port + " " + pkgName + " " + processNum);
			}

			public void startAPPInstallCB(int port, String pkgName) {
				heard.add("install " + port + " " + pkgName);
			}

			public void installAPPResultCB(int port, String pkgName, int result) {
				heard.add("result " + port + " " + pkgName + " " + result);
			}
		};
		utils.registerCallback(listener);
		// The setting listener is a second, separate registration. unregisterCallback below
		// removes only the first listener, and the final message is type 1, so it never reaches
		// this one.
		utils.registerDCCSettingCallback((port, json) -> heard.add("setting " + port + " " + json));
		return listener;
	}

	@Test
	public void callbackMessagesAreParsedByTypeAndBadOnesSkipped() throws Exception {
		NetworkDCCUtils utils = NetworkDCCUtils.getInstance(TestHost.reset());
		List<String> heard = new ArrayList<String>();
		// Sent before any listener is registered, so it adds nothing; the expected "show 64 done"
		// comes from the second copy.
		NetworkDCCUtils.dealNetworkDCCServiceCB("1 64 done");
		NetworkDCCUtils.NetworkDCCListener listener = listen(utils, heard);

		NetworkDCCUtils.dealNetworkDCCServiceCB("1 64 done");
		NetworkDCCUtils.dealNetworkDCCServiceCB("2 64 CMD_DOWNLOAD_APK_PROGRESS com.a 35");
		// A COMPLETE message carries no count: it is expected as progress 101, and its trailing
		// "done" is not passed on.
		NetworkDCCUtils.dealNetworkDCCServiceCB("2 64 CMD_DOWNLOAD_APK_COMPLETE com.a done");
		// A PROGRESS message without a count is dropped.
		NetworkDCCUtils.dealNetworkDCCServiceCB("2 64 CMD_DOWNLOAD_APK_PROGRESS com.a");
		NetworkDCCUtils.dealNetworkDCCServiceCB("3 32 CMD_DEVICE_INSTALL_APK_START com.b");
		// A FAILED install is reported as result 0.
		NetworkDCCUtils.dealNetworkDCCServiceCB("4 32 CMD_DEVICE_INSTALL_APK_FAILED com.b");
		// The JSON keeps its double space in the expected line, so the payload is the rest of the
		// line, not one space-split token.
		NetworkDCCUtils.dealNetworkDCCServiceCB("5 16 CMD_GET_SETTING {\"a\":  1, \"b\": 2}");
		// Without JSON nothing is heard, as for the unknown type 9 and null below.
		NetworkDCCUtils.dealNetworkDCCServiceCB("5 16 CMD_GET_SETTING");
		NetworkDCCUtils.dealNetworkDCCServiceCB("9 64 x");
		NetworkDCCUtils.dealNetworkDCCServiceCB(null);
		// A type that is not a number throws instead of being skipped.
		assertThrows(NumberFormatException.class, () -> NetworkDCCUtils.dealNetworkDCCServiceCB("x 64"));
		utils.unregisterCallback(listener);
		// Nobody is listening for type 1 now, so this adds no line.
		NetworkDCCUtils.dealNetworkDCCServiceCB("1 64 again");

		assertEquals(Arrays.asList("show 64 done", "progress 64 com.a 35", "progress 64 com.a 101",
				"install 32 com.b", "result 32 com.b 0", "setting 16 {\"a\":  1, \"b\": 2}"), heard);
	}
}
