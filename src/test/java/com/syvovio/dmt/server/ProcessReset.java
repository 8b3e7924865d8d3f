/*
 * Puts the TV process back to its starting state between Robolectric tests, and is called by
 * TestHost.reset and TvSystemServer.run before any start. The order matters. The one-second thread
 * of CHMiscService is stopped and joined first, so it cannot write its counters after they are
 * restored. Then the listed singletons are nulled, and the listeners and public flags are cleared.
 * Last, the two services are removed from Robolectric's service table so the next start registers
 * fresh ones.
 */
package com.syvovio.dmt.server;

import com.android.server.NetworkTimeUpdateService;
import com.syvovio.appsecurity.AppDeleteVerify;
import com.syvovio.dmt.manager.CHMiscManager;
import com.syvovio.dmt.server.misc.CHVirtualInput;
import com.syvovio.dmt.server.misc.ShadowCHVirtualInput;
import com.syvovio.dmt.system.miscservice.CHMiscServiceBinder;
import com.syvovio.dmt.system.miscservice.models.ScheduleService;
import com.syvovio.dmt.system.miscservice.models.UsbDevices;
import com.syvovio.inface.net.DataPreference;
import com.syvovio.inface.net.NetworkDCC.DtvRecord.RecordDTV;
import com.syvovio.inface.net.NetworkDCC.NetworkDCCCallback;
import com.syvovio.inface.net.NetworkDCC.NetworkDCCEventClient;
import com.syvovio.inface.net.NetworkDCC.NetworkDCCUtils;
import com.syvovio.inface.net.NetworkSettingUtils;
import com.syvovio.tvos.common.TVManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Robolectric gives each test a new Android; this gives it a new TV process too: the project's
 * singletons are dropped, its static state is as at class loading, and the one-second thread of
 * the last CHMiscService ends. The services it registered are gone.
 */
public final class ProcessReset {
	/**
	 * Each listed class loses every static field whose type is exactly the class itself, so its
	 * next getInstance builds a new object; a field typed as a superclass or an interface is left
	 * as it is.
	 */
	private static final Class<?>[] SINGLETONS = {
		CHMiscCallback.class, CHMiscCallbackHandler.class, CHMiscServiceBinder.class, CHMiscManager.class,
		com.syvovio.dmt.server.misc.DCCManager.class, com.syvovio.dmt.server.misc.PanelMisc.class,
		com.syvovio.dmt.server.misc.NetWork.class, com.syvovio.dmt.server.misc.TVOption.class,
		com.syvovio.dmt.server.misc.Storage.class, com.syvovio.dmt.server.misc.SystemInfo.class,
		com.syvovio.dmt.system.miscservice.models.DCCManager.class,
		com.syvovio.dmt.system.miscservice.models.PanelMisc.class,
		com.syvovio.dmt.system.miscservice.models.NetWork.class,
		com.syvovio.dmt.system.miscservice.models.SystemInfo.class,
		com.syvovio.dmt.system.miscservice.models.TVOption.class, ScheduleService.class, UsbDevices.class,
		NetworkDCCUtils.class, NetworkDCCCallback.class, NetworkDCCEventClient.class, RecordDTV.class,
		DataPreference.class, NetworkSettingUtils.class, TVManager.class,
	};

	/**
	 * The annotation silences the removal warning on Thread.stop.
	 */
	@SuppressWarnings("removal")
	public static void reset() throws Exception {
		Thread oneSecThread = (Thread) TestHost.staticField(CHMiscService.class, "oneSecThread");
		if (oneSecThread != null) {
			// The join waits for the stopped thread to end, so none of its writes can land after
			// the fields below are set.
			oneSecThread.stop();
			oneSecThread.join();
		}
		set(CHMiscService.class, "oneSecThread", null);
		set(CHMiscService.class, "mSecCounter", 0);
		set(CHMiscService.class, "mUserSleepTimer", -1);
		set(CHMiscService.class, "mEyeProtectorTimer", CHMiscService.EYE_COUNTER);
		set(CHMiscService.class, "LOW_VOLTAGE_TMIER", 0);
		for (Class<?> c : SINGLETONS) {
			for (Field f : c.getDeclaredFields()) {
				// The type test is an exact match, and setAccessible opens private fields for the
				// write.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		set(com.syvovio.dmt.system.miscservice.models.DCCManager.class, "mDCCListener", null);
		set(NetworkDCCUtils.class, "mNetworkDCCListener", null);
		set(NetworkDCCUtils.class, "mNetworkDCCSettingListener", null);
		set(AppDeleteVerify.class, "mChoose", "");
		set(AppDeleteVerify.class, "mFreeList", null);
		CHMiscServiceBinder.ServerCode = 0;
		CHMiscServiceBinder.ServerString = "";
		CHVirtualInput.setCallback(null);
		TVManager.sServiceAvailable = true;
		NetworkTimeUpdateService.setNtpGetSuccessful(false);
		ShadowCHVirtualInput.events.clear();
		// Robolectric keeps registered binders in this static map. Removing these two names leaves
		// a reset-only test with no CHMiscService, as missingServiceGivesFallbacks expects, and
		// lets the next start register fresh ones.
		Map<?, ?> services = (Map<?, ?>) TestHost.staticField(ShadowServiceManager.class, "binderServices");
		services.remove(CHMiscService.SERVICE_NAME);
		services.remove(TvSystemServer.NETWORK_DCC_SERVICE);
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		TestHost.setStaticField(c, name, value);
	}
}
