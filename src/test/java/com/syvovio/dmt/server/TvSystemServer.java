package com.syvovio.dmt.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ethernet.EthernetManager;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.syvovio.dmt.manager.ICHMiscService;
import com.syvovio.inface.net.NetworkDCC.INetworkDCCService;
import com.syvovio.inface.net.NetworkDCC.NetworkDCCService;
import com.syvovio.inface.net.NetworkSmartSwitchMonitorService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The start: the part of the TV's system server that starts these services, with Robolectric as
 * the Android host. Run it with: mvn -q test -Dtest=TvSystemServer
 */
@RunWith(RobolectricTestRunner.class)
public class TvSystemServer {
	/**
	 * The name NetworkDCCService is registered under; ProcessReset removes it by this constant.
	 */
	public static final String NETWORK_DCC_SERVICE = "NetworkDCCService";

	public static void start(Context context) throws InterruptedException {
		// NetworkDCCService serves /data over HTTP.
		new File("/data").mkdirs();
		// The TV's system server publishes the ethernet service; here the stand-in reads this machine's port.
		ShadowContextImpl base = Shadow.extract(((ContextWrapper) context).getBaseContext());
		base.setSystemService(Context.ETHERNET_SERVICE, new EthernetManager());
		ShadowServiceManager.addBinderService(CHMiscService.SERVICE_NAME, ICHMiscService.class,
				new CHMiscService(context));
		System.out.println("CHMiscService registered: " + (ServiceManager.getService(CHMiscService.SERVICE_NAME) != null));
		ShadowServiceManager.addBinderService(NETWORK_DCC_SERVICE, INetworkDCCService.class,
				new NetworkDCCService(context));
		System.out.println("NetworkDCCService registered: " + (ServiceManager.getService(NETWORK_DCC_SERVICE) != null));
		new NetworkSmartSwitchMonitorService(context).startMonitoring();
		// Polls at most 50 times at 100 ms, so about five seconds of real time, for the monitor to
		// set sys.networksmartswitch.start; a timeout does not fail the start, and the printout
		// then shows false.
		for (int i = 0; i < 50 && !SystemProperties.getBoolean("sys.networksmartswitch.start", false); i++) {
			Thread.sleep(100);
		}
		System.out.println("NetworkSmartSwitchMonitorService started: "
				+ SystemProperties.getBoolean("sys.networksmartswitch.start", false));
		SystemProperties.set("sys.boot_completed", "1");
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is queued on the main looper, and idling delivers it before start returns.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("ACTION_BOOT_COMPLETED delivered");
	}

	@Test
	public void run() throws Exception {
		ProcessReset.reset();
		start(RuntimeEnvironment.getApplication());
	}
}
