/*
 * Tests CHMiscService's timed and broadcast-driven behavior: start-up settings, staged boot
 * broadcasts, receiver banning, the sleep and eye-protector countdowns, clock validity,
 * low-voltage remote notices and the logcat reader. Most tests run the server on real time and
 * poll with TestHost.waitFor or Thread.sleep, while the boot and banned-list tests advance the
 * clock exactly with TestHost.idleFor. The helpers turn recorded broadcasts into plain lists so
 * whole sequences can be compared at once.
 */
package com.syvovio.dmt.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.android.server.NetworkTimeUpdateService;
import com.syvovio.dmt.manager.ICHMiscService;
import com.syvovio.dmt.server.misc.Utils;
import com.syvovio.tvos.common.MiscManager;
import com.syvovio.tvos.model.EnumInputSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CHMiscServiceTest {
	private static final String SLEEP = "com.syvovio.system.schedule.UPDATE_USER_SLEEP";
	private static final String LOW_VOLTAGE = "com.syvovio.dmt.system.misc.remoterevise.lowvoltage";
	/**
	 * Accepted as a valid DTV time by getDtvTimer, unlike 1000, which reads back as 0.
	 */
	private static final long DTV_TIME = 1700000000000L;

	@After
	public void tearDown() {
		TestHost.removeFiles();
	}

	private static String last(List<String> lines) {
		return lines.get(lines.size() - 1);
	}

	/**
	 * Lists the data extra of each sleep broadcast in order, 0 where it is missing; the timer
	 * tests expect the set value, minute steps and -1 at the end.
	 */
	private static List<Integer> sleepBroadcasts() {
		List<Integer> values = new ArrayList<Integer>();
		for (Intent intent : TestHost.broadcasts(SLEEP))
			values.add(intent.getIntExtra("data", 0));
		return values;
	}

	/**
	 * Keeps only actions under the system prefix that continue with boot_, and strips the prefix
	 * so lists read boot_part0, boot_flag and so on.
	 */
	private static List<String> bootBroadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().startsWith("com.syvovio.dmt.system.boot_"))
				actions.add(intent.getAction().substring("com.syvovio.dmt.system.".length()));
		}
		return actions;
	}

	@Test
	public void constructionAppliesThePowerOnSettings() throws Exception {
		Application app = TestHost.reset();
		ContentResolver cr = app.getContentResolver();
		// Power-on count 4 becomes 5 at start, and the debug, sleep-timer and auto_time settings
		// are acted on then too.
		Settings.Secure.putInt(cr, "system_onPower_times", 4);
		Settings.Secure.putInt(cr, "CFG_DEBUG_CHMISCSERVICE", 1);
		Settings.Secure.putInt(cr, "SETUP_sleep_timer", 1);
		Settings.System.putInt(cr, "auto_time", 0);
		MiscManager misc = TestHost.misc();
		// productType 2 with a PDP panel gives a two-minute screen-off timeout, 2 × 60 × 1000 =
		// 120000 ms; productType 1 in the next test gives Integer.MAX_VALUE.
		misc.setFact("productType", 2);
		misc.setFact("productName", "55Q2R");
		misc.setFact("panelPDP", true);
		TestHost.writeFile("/perm/preapp/PKG_UPDATE_FIRST_FIEL", "");
		TvSystemServer.start(app);
		ICHMiscService service = TestHost.chMisc();

		assertEquals(5, Settings.Secure.getInt(cr, "system_onPower_times"));
		assertEquals(2 * 60 * 1000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(1, Settings.System.getInt(cr, "auto_time"));
		assertEquals(0, Settings.Secure.getInt(cr, "SETUP_sleep_timer"));
		// The default device name is a fixed prefix, the product name, and the last four
		// characters of the MAC with colons removed and letters upper-cased.
		String mac = TestHost.MAC.replace(":", "").toUpperCase();
		assertEquals("CHiQ_55Q2R_" + mac.substring(mac.length() - 4), Settings.System.getString(cr, "user_device_name"));
		assertEquals(TestHost.MAC, service.getMacAddress());
		assertEquals("chiq", service.getSysModelString());
		assertTrue(Utils.bDebug);
		// Turning the debug setting off after start clears Utils.bDebug once the looper idles, so
		// the setting is watched, not only read at start.
		Settings.Secure.putInt(cr, "CFG_DEBUG_CHMISCSERVICE", 0);
		TestHost.idle();
		assertFalse(Utils.bDebug);
		service.setUserSleepTimer(100);
		// A timer of 100 must drop below 100 within three seconds, so it counts down on its own
		// after construction.
		TestHost.waitFor(() -> service.getUserSleepTimer() < 100, 3000);
	}

	@Test
	public void powerOnKeepsAGivenDeviceNameAndNamesTheModelByProductType() throws Exception {
		Application app = TestHost.reset();
		ContentResolver cr = app.getContentResolver();
		// A device name already stored is kept as is.
		Settings.System.putString(cr, "user_device_name", "Living room");
		TestHost.misc().setFact("productType", 1);
		TestHost.writeFile("/perm/preapp/PKG_UPDATE_FIRST_FIEL", "");
		TvSystemServer.start(app);

		assertEquals(Integer.MAX_VALUE, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals("Living room", Settings.System.getString(cr, "user_device_name"));
		assertEquals("oboni", TestHost.chMisc().getSysModelString());
	}

	@Test
	public void bootCompletedBroadcastsThePartsAtTheirDelays() throws Exception {
		Application app = TestHost.reset();
		ContentResolver cr = app.getContentResolver();
		Settings.Secure.putInt(cr, "boot_start_part0", 1);
		Settings.Secure.putInt(cr, "boot_start_part1", 2);
		Settings.Secure.putInt(cr, "boot_start_part2", 200);
		TvSystemServer.start(app);

		// The clock advances cumulatively: part0 lands exactly at 1000 ms, part1 after 1000 and by
		// 3000, boot_flag by 5000, part2 by 8000, and parts 3 to 5 follow in order by 68000.
		TestHost.idleFor(999);
		assertEquals(Arrays.asList(), bootBroadcasts());
		TestHost.idleFor(1);
		assertEquals(Arrays.asList("boot_part0"), bootBroadcasts());
		TestHost.idleFor(2000);
		assertEquals(Arrays.asList("boot_part0", "boot_part1"), bootBroadcasts());
		TestHost.idleFor(2000);
		assertEquals(Arrays.asList("boot_part0", "boot_part1", "boot_flag"), bootBroadcasts());
		TestHost.idleFor(3000);
		assertEquals("boot_part2", last(bootBroadcasts()));
		TestHost.idleFor(60000);
		assertEquals(Arrays.asList("boot_part0", "boot_part1", "boot_flag", "boot_part2", "boot_part3",
				"boot_part4", "boot_part5"), bootBroadcasts());
	}

	@Test
	public void shutdownClosesTheRfMicAndScreenOnResetsTheEyeTimer() throws Exception {
		Application app = TestHost.boot();
		MiscManager misc = TestHost.misc();
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// ACTION_SHUTDOWN leads to the board call setRFStatus 1 2 within three seconds.
		TestHost.waitFor(() -> misc.sent.contains("setRFStatus 1 2"), 3000);

		TestHost.chMisc().setEyeProtectorTimer(100);
		// SCREEN_ON puts the eye timer back to EYE_COUNTER from the 100 just set.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		TestHost.idle();
		assertEquals(CHMiscService.EYE_COUNTER, TestHost.staticField(CHMiscService.class, "mEyeProtectorTimer"));
	}

	/**
	 * Installs a package, system or not by the flag, with one receiver filtering the given action,
	 * and returns that receiver's component.
	 */
	private static ComponentName receiver(PackageManager pm, String pkg, String action, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(pm).installPackage(info);
		ComponentName cn = new ComponentName(pkg, pkg + ".Receiver");
		shadowOf(pm).addReceiverIfNotPresent(cn);
		shadowOf(pm).addIntentFilterForReceiver(cn, new IntentFilter(action));
		return cn;
	}

	@Test
	public void bannedListDisablesReceiversOfAppsAndFreesHashLines() throws Exception {
		Application app = TestHost.reset();
		PackageManager pm = app.getPackageManager();
		ComponentName news = receiver(pm, "com.example.news", "com.example.ACTION_A", false);
		ComponentName allowed = receiver(pm, "com.example.allowed", "com.example.ACTION_A", false);
		ComponentName system = receiver(pm, "com.example.system", "com.example.ACTION_A", true);
		ComponentName freed = receiver(pm, "com.example.freed", "com.example.ACTION_B", false);
		// allowed and freed start disabled so the test can see them re-enabled.
		pm.setComponentEnabledSetting(allowed, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		pm.setComponentEnabledSetting(freed, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		// A plain line bans receivers of that action, and a line starting with # frees them;
		// allowlaunching exempts com.example.allowed.
		TestHost.writeFile("/perm/preapp/bannedlist", "com.example.ACTION_A\n#com.example.ACTION_B\n");
		TestHost.writeFile("/perm/preapp/allowlaunching", "com.example.allowed\n");
		TvSystemServer.start(app);
		// Nothing changes at 4999 ms; at 5000 the list is applied: the plain app's receiver is
		// disabled, the allowed and freed ones enabled, and the system app's left at default.
		TestHost.idleFor(4999);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(news));
		TestHost.idleFor(1);

		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(news));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(allowed));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(system));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(freed));
	}

	@Test
	public void sleepTimerCountsDownAndShowsTheSleepMessage() throws Exception {
		Application app = TestHost.boot();
		MiscManager misc = TestHost.misc();
		ICHMiscService service = TestHost.chMisc();
		service.setUserSleepTimer(2);
		assertEquals(2, service.getUserSleepTimer());
		// Starting a timer sends setLEDStatus 1 at once; expiry sends setLEDStatus 0.
		assertEquals("setLEDStatus 1", last(misc.sent));

		TestHost.waitFor(() -> sleepBroadcasts().contains(-1), 4000);
		// For this short timer only the start value and -1 are broadcast; on expiry the MESSAGE
		// activity starts with MSG_USERSLEEP as data.
		assertEquals(Arrays.asList(2, -1), sleepBroadcasts());
		assertEquals("setLEDStatus 0", last(misc.sent));
		Intent message = shadowOf(app).getNextStartedActivity();
		assertEquals("com.syvovio.system.schedule.MESSAGE", message.getAction());
		assertEquals(CHMiscService.MSG_USERSLEEP, message.getIntExtra("data", 0));
	}

	@Test
	public void sleepTimerSendsEachMinuteWaitsForAScanAndDisables() throws Exception {
		Application app = TestHost.boot();
		ContentResolver cr = app.getContentResolver();
		MiscManager misc = TestHost.misc();
		ICHMiscService service = TestHost.chMisc();
		service.setUserSleepTimer(61);
		// From 61 the next broadcast is 60 within three seconds, so the count steps about once a
		// second and whole minutes are announced.
		TestHost.waitFor(() -> sleepBroadcasts().contains(60), 3000);
		// Disabling broadcasts -1, reads back -1, turns the LED off and clears SETUP_sleep_timer.
		service.disableUserSleepTimer();
		assertEquals(Arrays.asList(61, 60, -1), sleepBroadcasts());
		assertEquals(-1, service.getUserSleepTimer());
		assertEquals("setLEDStatus 0", last(misc.sent));
		assertEquals(0, Settings.Secure.getInt(cr, "SETUP_sleep_timer"));

		// While the channel scan is on top, the timer reaches 0 and waits without starting the
		// message; once the main TV view is on top it finishes and reads -1.
		TestHost.topActivity("com.syvovio.tv.ChannelScanActivity");
		service.setUserSleepTimer(1);
		Thread.sleep(2500);
		TestHost.idle();
		assertEquals(0, service.getUserSleepTimer());
		assertNull(shadowOf(app).getNextStartedActivity());
		TestHost.topActivity("com.syvovio.tv.TView_Main");
		TestHost.waitFor(() -> service.getUserSleepTimer() == -1, 3000);
	}

	@Test
	public void eyeTimerLaunchesTheEyeProtectorInTheTvMainView() throws Exception {
		Application app = TestHost.boot();
		TestHost.topActivity("com.syvovio.tv.TView_Main");
		TestHost.chMisc().setEyeProtectorTimer(1);

		// In the main TV view an eye timer of 1 starts EyeProtectorLauncher and reloads
		// EYE_COUNTER.
		TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 3000);
		assertEquals("com.syvovio.system.EyeProtectorLauncher", shadowOf(app).getNextStartedActivity().getAction());
		assertEquals(CHMiscService.EYE_COUNTER, TestHost.staticField(CHMiscService.class, "mEyeProtectorTimer"));
	}

	@Test
	public void eyeTimerWaitsOutsideTheMainViewAndStopsWhenTheTipIsOff() throws Exception {
		Application app = TestHost.boot();
		TestHost.topActivity("com.syvovio.tv.Launcher");
		TestHost.chMisc().setEyeProtectorTimer(1);
		// Outside the main view the eye timer stops at 0 and waits; with the eye-tip secure
		// setting at 1, entering the main view starts nothing.
		Thread.sleep(2000);
		TestHost.idle();
		assertEquals(0, TestHost.staticField(CHMiscService.class, "mEyeProtectorTimer"));

		Settings.Secure.putInt(app.getContentResolver(), "PROV_Oboni_eye_tip", 1);
		TestHost.topActivity("com.syvovio.tv.TView_Main");
		Thread.sleep(1500);
		TestHost.idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void clockIsOkOnceNtpGotTheTime() throws Exception {
		Application app = TestHost.boot();
		ICHMiscService service = TestHost.chMisc();
		// With auto clock off, auto_time is 0 and the time is not yet OK.
		service.setAutoClockTo(false);
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), "auto_time"));
		assertFalse(service.isNTPTimeGetOk());
		// A DTV time of 1000 reads back as 0, while DTV_TIME reads back unchanged.
		TestHost.player().setDtvTime(1000);
		assertEquals(0, service.getDtvTimer());
		TestHost.player().setDtvTime(DTV_TIME);
		assertEquals(DTV_TIME, service.getDtvTimer());

		// Once NTP reports success the clock turns OK within 12 seconds and ACTION_TIME_CHANGED is
		// broadcast exactly once.
		NetworkTimeUpdateService.setNtpGetSuccessful(true);
		TestHost.waitFor(() -> service.isNTPTimeGetOk(), 12000);
		assertEquals(1, TestHost.broadcasts(Intent.ACTION_TIME_CHANGED).size());
	}

	@Test
	public void clockIsOkFromAValidDtvTimeWithoutNetwork() throws Exception {
		Application app = TestHost.boot();
		// No active network here; the source is DTV with a valid time, and again exactly one
		// time-changed broadcast follows.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		TestHost.player().startInputSource(EnumInputSource.E_INPUT_SOURCE_DTV, -1);
		TestHost.player().setDtvTime(DTV_TIME);
		NetworkTimeUpdateService.setNtpGetSuccessful(true);

		TestHost.waitFor(() -> TestHost.chMisc().isNTPTimeGetOk(), 12000);
		assertEquals(1, TestHost.broadcasts(Intent.ACTION_TIME_CHANGED).size());
	}

	@Test
	public void lowVoltageRemoteIsAnnouncedEveryThirtySeconds() throws Exception {
		TestHost.boot();
		// With the RF dongle plugged, status 0x40000000 brings the first notice within three
		// seconds.
		TestHost.plug(TestHost.usbDevice("rf", 0x1d5a, UsbConstants.USB_CLASS_HID, false, false, false), true);
		MiscManager misc = TestHost.misc();
		misc.setFact("rfStatus", 0x40000000);
		TestHost.waitFor(() -> TestHost.broadcasts(LOW_VOLTAGE).size() == 1, 3000);

		// 28 seconds on: the next announcement is due in 2 more.
		TestHost.setStaticField(CHMiscService.class, "LOW_VOLTAGE_TMIER", 28);
		// 1.5 s later the count is still 1, then the second notice arrives.
		Thread.sleep(1500);
		assertEquals(1, TestHost.broadcasts(LOW_VOLTAGE).size());
		TestHost.waitFor(() -> TestHost.broadcasts(LOW_VOLTAGE).size() == 2, 3000);

		// After a status of 0, the value 0x40 brings a third notice within two seconds, well short
		// of another 30-second wait.
		misc.setFact("rfStatus", 0);
		Thread.sleep(1500);
		misc.setFact("rfStatus", 0x40);
		TestHost.waitFor(() -> TestHost.broadcasts(LOW_VOLTAGE).size() == 3, 2000);
	}

	@Test
	public void logcatReaderWritesTheLogToTheFileOfThePowerOnCount() throws Exception {
		// A shell script named logcat that prints one log line is written and made executable
		// before reset.
		TestHost.writeFile("target/host-bin/logcat", "#!/bin/sh\necho \"I/host: line of the log\"\n").setExecutable(true);
		Application app = TestHost.reset();
		Settings.Secure.putInt(app.getContentResolver(), "logcat_reader", 1);
		Settings.Secure.putInt(app.getContentResolver(), "system_onPower_times", 7);
		// With the stored power-on count 7 the log file is ch_logcat_7 in the data directory, and
		// finally deletes it whatever the outcome.
		File log = new File(Environment.getDataDirectory(), "ch_logcat_7");
		try {
			TvSystemServer.start(app);
			TestHost.waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains("line of the log"), 3000);
		} finally {
			log.delete();
		}
	}

	@Test
	public void versionPowerOnCountAndLongPress() throws Exception {
		Application app = TestHost.reset();
		Settings.Secure.putInt(app.getContentResolver(), "system_onPower_times", 9);
		TvSystemServer.start(app);
		ICHMiscService service = TestHost.chMisc();

		assertEquals("1.20", service.getServiceVersion());
		assertEquals("1.20", service.getVersion());
		// A stored count of 9 reads 10 after start; the long-press flag starts false and follows
		// setLongPress and setShortPress.
		assertEquals(10, service.getPoweronTimes());
		assertFalse(service.getLongPress());
		service.setLongPress();
		assertTrue(service.getLongPress());
		service.setShortPress();
		assertFalse(service.getLongPress());
	}
}
