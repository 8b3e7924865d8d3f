/*
 * Tracks attached USB devices and relays RF dongle, DSP, mute and volume calls to the TV SDK. The
 * constructor registers a receiver for USB attach and detach broadcasts. For each event the
 * receiver classifies the device and posts one empty message per matching kind to the handler, so
 * a single device can post more than one message. notifyDevStatus takes such a code, scans the
 * current device list again and broadcasts ACTION_DEVICE_CHANGED saying whether a device of that
 * kind is present. Every presence query scans UsbManager's list afresh. The SDK wrappers log and
 * return 0 when the SDK is not ready.
 */
package com.syvovio.dmt.server.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemProperties;

import com.syvovio.dmt.server.CHMiscService;
import com.syvovio.tvos.common.MiscManager;
import com.syvovio.tvos.common.TVManager;
import com.syvovio.tvos.common.exception.TVManagerNotInitException;

/**
 * USB devices from UsbManager, and the RF dongle and audio through the TV SDK. An RF dongle is a
 * USB device with a HID interface. When a device comes or goes, the handler gets MSG_NOTIFY_RF,
 * MSG_NOTIFY_VIDEO or MSG_NOTIFY_AUDIO for its kind.
 */
public class Storage {
	private final String TAG = "WG_Storage";
	private static Storage storage;
	public static final String ACTION_DEVICE_CHANGED = "com.syvovio.dmt.system.misc.USB_DEVICE_CHANGED";
	private Context mContext;
	/**
	 * Receives the MSG_NOTIFY_* messages; it is fixed by the first getInstance call.
	 */
	private Handler mHandler;

	private Storage(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Registered once, when the singleton is built.
		mContext.registerReceiver(mUsbReceiver, filter);
	}

	public static synchronized Storage getInstance(Context context, Handler handler) {
		// The first context and handler stay for good, and the arguments of later calls are
		// ignored.
		if (storage == null)
			storage = new Storage(context, handler);
		return storage;
	}

	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The device comes from the intent extra because a device that has just detached is no
			// longer in UsbManager's list.
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			Utils.LogD(TAG, intent.getAction() + " " + device);
			if (device == null)
				return;
			// The three checks are independent. A headset with both playback and capture posts
			// MSG_NOTIFY_AUDIO only once, while a device with a HID interface and video capture
			// posts both RF and VIDEO.
			if (isRFDongle(device))
				mHandler.sendEmptyMessage(CHMiscService.MSG_NOTIFY_RF);
			if (device.getHasVideoCapture())
				mHandler.sendEmptyMessage(CHMiscService.MSG_NOTIFY_VIDEO);
			if (device.getHasAudioPlayback() || device.getHasAudioCapture())
				mHandler.sendEmptyMessage(CHMiscService.MSG_NOTIFY_AUDIO);
		}
	};

	private MiscManager misc() throws TVManagerNotInitException {
		return TVManager.getInstance(mContext).getMiscManager();
	}

	private Iterable<UsbDevice> getDevices() {
		UsbManager um = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		return um.getDeviceList().values();
	}

	private static boolean isRFDongle(UsbDevice device) {
		// Any interface of class HID is enough, and the device-level class field is not consulted.
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID)
				return true;
		}
		return false;
	}

	private UsbDevice getRFDongle() {
		// When several HID devices are attached, returns the first in the device map's iteration
		// order.
		for (UsbDevice device : getDevices()) {
			if (isRFDongle(device))
				return device;
		}
		return null;
	}

	public boolean isRFDongleExist() {
		return getRFDongle() != null;
	}

	public int getRFVID() {
		UsbDevice device = getRFDongle();
		// Gives 0 when no HID device is attached.
		return device == null ? 0 : device.getVendorId();
	}

	public int getDongleCount() {
		int count = 0;
		for (UsbDevice device : getDevices()) {
			if (isRFDongle(device))
				count++;
		}
		return count;
	}

	public int getDeviceCount() {
		int count = 0;
		for (UsbDevice device : getDevices())
			count++;
		return count;
	}

	public boolean isUvcVideoDeviceExist() {
		for (UsbDevice device : getDevices()) {
			if (device.getHasVideoCapture())
				return true;
		}
		return false;
	}

	public boolean isSndUsbAudioDeviceExist() {
		for (UsbDevice device : getDevices()) {
			if (device.getHasAudioPlayback())
				return true;
		}
		return false;
	}

	public boolean isMicInExist() {
		for (UsbDevice device : getDevices()) {
			if (device.getHasAudioCapture())
				return true;
		}
		return false;
	}

	/**
	 * Broadcasts whether a device of the changed kind is present now.
	 */
	public void notifyDevStatus(int what) {
		boolean exist;
		// Only MSG_NOTIFY_RF and MSG_NOTIFY_VIDEO are matched by name. Any other code, including
		// MSG_NOTIFY_AUDIO, checks for playback or capture devices.
		if (what == CHMiscService.MSG_NOTIFY_RF)
			exist = isRFDongleExist();
		else if (what == CHMiscService.MSG_NOTIFY_VIDEO)
			exist = isUvcVideoDeviceExist();
		else
			exist = isSndUsbAudioDeviceExist() || isMicInExist();
		// Receivers read the int extra "what" and the boolean extra "exist". Because presence is
		// checked again here, detaching one of two cameras still reports true.
		Intent intent = new Intent(ACTION_DEVICE_CHANGED);
		intent.putExtra("what", what);
		intent.putExtra("exist", exist);
		mContext.sendBroadcast(intent);
		Utils.LogD(TAG, "notifyDevStatus " + what + " exist " + exist);
	}

	public boolean isBootComplete() {
		// True only when the property reads exactly "1"; an unset property reads as an empty
		// string.
		return "1".equals(SystemProperties.get("sys.boot_completed"));
	}

	public void printStatus() {
		// The message is printed only while Utils.bDebug is set, but the device scans run every
		// time because the string is built before LogD checks the flag.
		Utils.LogD(TAG, "devices " + getDeviceCount() + " rf " + isRFDongleExist() + " video "
				+ isUvcVideoDeviceExist() + " audio " + isSndUsbAudioDeviceExist() + " mic " + isMicInExist());
	}

	public int getRFStatus() {
		try {
			return misc().getRFStatus();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getRFStatus: " + e);
			return 0;
		}
	}

	/**
	 * bit and value go to the SDK unchanged, and 0 comes back when the SDK is not ready.
	 */
	public int setRFStatus(int bit, int value) {
		try {
			return misc().setRFStatus(bit, value);
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "setRFStatus: " + e);
			return 0;
		}
	}

	public int doRFDongleUIDReset(int flag) {
		try {
			return misc().doRFDongleUIDReset(flag);
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "doRFDongleUIDReset: " + e);
			return 0;
		}
	}

	public int getRFDongleDspID() {
		try {
			return misc().getRFDongleDspID();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getRFDongleDspID: " + e);
			return 0;
		}
	}

	public int getMicInDspId() {
		try {
			return misc().getMicInDspId();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getMicInDspId: " + e);
			return 0;
		}
	}

	public void setUsbBkMute(boolean mute) {
		try {
			misc().setUsbBkMute(mute);
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "setUsbBkMute: " + e);
		}
	}

	public void setChannelVolume(int volume) {
		try {
			misc().setChannelVolume(volume);
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "setChannelVolume: " + e);
		}
	}
}
