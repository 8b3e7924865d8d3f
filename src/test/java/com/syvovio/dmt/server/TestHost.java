package com.syvovio.dmt.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ethernet.EthernetManager;
import android.os.Looper;
import android.os.ServiceManager;

import com.syvovio.dmt.manager.ICHMiscService;
import com.syvovio.tvos.common.CECManager;
import com.syvovio.tvos.common.ITVPlayer;
import com.syvovio.tvos.common.MiscManager;
import com.syvovio.tvos.common.PictureManager;
import com.syvovio.tvos.common.TVManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a new TV process started as TvSystemServer does, the TV SDK stand-in's
 * managers, the files the code reads, and waiting on the main looper and the services' threads.
 */
public final class TestHost {
	/** The MAC of this machine's ethernet port, as the start's ethernet stand-in answers it. */
	public static final String MAC = new EthernetManager().getMacAddr();
	private static final List<File> created = new ArrayList<File>();

	/** A new TV process, not started yet. */
	public static Application reset() throws Exception {
		ProcessReset.reset();
		return RuntimeEnvironment.getApplication();
	}

	public static Application boot() throws Exception {
		Application app = reset();
		TvSystemServer.start(app);
		return app;
	}

	public static ICHMiscService chMisc() {
		return ICHMiscService.Stub.asInterface(ServiceManager.getService(CHMiscService.SERVICE_NAME));
	}

	/** A static field of a class, as the running code sees it. */
	public static Object staticField(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static void setStaticField(Class<?> c, String name, Object value) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static TVManager tv() {
		TVManager tv = TVManager.getInstance(RuntimeEnvironment.getApplication());
		tv.bindTVService();
		return tv;
	}

	public static CECManager cec() throws Exception {
		return tv().getCECManager();
	}

	public static MiscManager misc() throws Exception {
		return tv().getMiscManager();
	}

	public static ITVPlayer player() throws Exception {
		return tv().getTVPlayer();
	}

	public static PictureManager picture() throws Exception {
		return tv().getPictureManager();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until condition holds, for at most ms of real time. */
	public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (condition.call())
				return;
			assertTrue("condition not met in " + ms + " ms", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static UsbDevice usbDevice(String name, int vendorId, int interfaceClass, boolean audioPlayback,
			boolean audioCapture, boolean videoCapture) {
		UsbConfiguration config = new UsbConfiguration(1, name, 0, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, name, interfaceClass, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[0]);
		config.setInterfaces(new UsbInterface[] {usbInterface});
		return new UsbDevice.Builder("/dev/bus/usb/001/" + name, vendorId, 1, 0, 0, 0, "maker", name, "1.0",
				new UsbConfiguration[] {config}, null, audioPlayback, audioCapture, false, false, videoCapture).build(new IUsbSerialReader.Default());
	}

	/** Plugs a USB device in, as the USB host does. */
	public static void plug(UsbDevice device, boolean in) {
		Application app = RuntimeEnvironment.getApplication();
		if (in)
			shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		else
			shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
		Intent intent = new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED);
		app.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** The running task's top activity, as ActivityManager reports it. */
	public static void topActivity(String className) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.syvovio.tv", className);
		ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Writes a file at a path the code reads; removeFiles takes it and the folders made away. */
	public static File writeFile(String path, String content) throws IOException {
		File file = new File(path);
		List<File> folders = new ArrayList<File>();
		for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile())
			folders.add(0, dir);
		file.getParentFile().mkdirs();
		created.addAll(folders);
		Files.write(file.toPath(), content.getBytes());
		created.add(file);
		return file;
	}

	public static void removeFiles() {
		for (int i = created.size() - 1; i >= 0; i--)
			created.get(i).delete();
		created.clear();
	}

	public static List<Intent> broadcasts(String action) {
		idle();
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction()))
				found.add(intent);
		}
		return found;
	}
}
