/*
 * Gives callers one process-wide handle on the CHMiscService binder service, which it fetches by
 * name from ServiceManager. getInstance builds the single instance on first use. On later calls it
 * looks the service up again while the proxy is still missing, so a client that starts before the
 * service can still get a live proxy later. Nearly every public method goes through the generic
 * call helper. That helper hands the proxy to a lambda and gives back the supplied empty value
 * when the proxy is absent or the binder call throws RemoteException. The callback register and
 * unregister methods skip the helper and let RemoteException reach the caller.
 */
package com.syvovio.dmt.manager;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.syvovio.dmt.server.ICHMiscCallback;

/**
 * Client of CHMiscService. Each call forwards to the service of the same name; a missing service
 * or a failed call gives the type's empty value.
 */
public class CHMiscManager {
	private static final String TAG = "WG_CHMiscManager";
	private static final String SERVICE_NAME = "CHMiscService";
	/**
	 * Shared by every caller, and written only inside the class lock in getInstance.
	 */
	private static CHMiscManager sManager = null;
	/**
	 * Null when ServiceManager had no binder under SERVICE_NAME at the last look-up, which is why
	 * each method checks it before use.
	 */
	private ICHMiscService mService;

	/**
	 * The look-up is retried on each call while the service is not found.
	 */
	public static CHMiscManager getInstance(Context context) {
		synchronized (CHMiscManager.class) {
			if (sManager == null) {
				// The constructor does the first look-up, so a fresh instance may still hold a
				// null proxy until a later getInstance call finds the service.
				sManager = new CHMiscManager();
			} else if (sManager.mService == null) {
				sManager.mService = lookUpService();
			}
		}
		return sManager;
	}

	private CHMiscManager() {
		mService = lookUpService();
	}

	private static ICHMiscService lookUpService() {
		// ServiceManager.getService gives null when nothing is registered under the name, and the
		// AIDL asInterface passes that null on, leaving mService null.
		return ICHMiscService.Stub.asInterface(ServiceManager.getService(SERVICE_NAME));
	}

	/**
	 * Wraps one remote operation on the proxy as a lambda, so call can apply the same null check
	 * and error handling to every operation.
	 */
	private interface Call<T> {
		T run(ICHMiscService service) throws RemoteException;
	}

	/**
	 * Gives call's result, or empty when the proxy is null or the binder call throws
	 * RemoteException. Only RemoteException is caught, so any other exception thrown inside the
	 * lambda reaches the caller.
	 */
	private <T> T call(Call<T> call, T empty) {
		if (mService == null) {
			Log.e(TAG, "CHMiscService is not found");
			return empty;
		}
		try {
			return call.run(mService);
		} catch (RemoteException e) {
			Log.e(TAG, "CHMiscService call failed: " + e);
			return empty;
		}
	}

	public void registerCallback(ICHMiscCallback cb) throws RemoteException {
		// Unlike the wrapped methods, a missing service makes this a silent no-op, and a
		// RemoteException is thrown to the caller instead of being logged.
		if (mService != null)
			mService.registerCallback(cb);
	}

	public void unregisterCallback(ICHMiscCallback cb) throws RemoteException {
		if (mService != null)
			mService.unregisterCallback(cb);
	}

	/**
	 * String queries fall back to an empty string, ints to 0 and booleans to false, so a 0 or
	 * false can be either a real answer or an unavailable service.
	 */
	public String getServiceVersion() { return call(s -> s.getServiceVersion(), ""); }
	public String getSWVersion() { return call(s -> s.getVersionString(), ""); }
	/**
	 * The service reports milliseconds. The long is divided before the cast to int and integer
	 * division truncates, so 65432 ms gives 65 seconds.
	 */
	public int getNoUserActionSec() { return call(s -> (int) (s.getNoUserActionMS() / 1000), 0); }

	public int getPanelHeight() { return call(s -> s.getPanelHeight(), 0); }
	public int getPanelWidth() { return call(s -> s.getPanelWidth(), 0); }
	public int getPanelIdx() { return call(s -> s.getPanelIdx(), 0); }
	public int getPanelType() { return call(s -> s.getPanelType(), 0); }
	public int getPanelSize() { return call(s -> s.getPanelSize(), 0); }
	public String getPanelName() { return call(s -> s.getPanelName(), ""); }
	public String getProductString() { return call(s -> s.getProductString(), ""); }
	public String getMacAddress() { return call(s -> s.getMacAddress(), ""); }
	public int getBarCodeStatus() { return call(s -> s.getBarCodeStatus(), 0); }
	public String getBarCodeString() { return call(s -> s.getBarCodeString(), ""); }
	public boolean isInFactoryMode() { return call(s -> s.isInFactoryMode(), false); }
	public String getAQVersion() { return call(s -> s.getAQVersion(), ""); }
	public String getPQVersion() { return call(s -> s.getPQVersion(), ""); }
	public int getAppStoreProduct() { return call(s -> s.getAppStoreProduct(), 0); }
	public int doUserReset(int parm) { return call(s -> s.doUserReset(parm), 0); }
	public int sendVirtualKey(int keycode) { return call(s -> s.sendVirtualKey(keycode), 0); }
	public int sendVirtualMouse(int action, int x, int y) { return call(s -> s.sendVirtualMouse(action, x, y), 0); }
	public String getUserTVID(int parm) { return call(s -> s.getUserTVID(parm), ""); }
	public boolean setUserTVID(String id) { return call(s -> s.setUserTVID(id), false); }
	public String getUserTVKeyID(int parm) { return call(s -> s.getUserTVKeyID(parm), ""); }
	public boolean setUserTVKeyID(String id) { return call(s -> s.setUserTVKeyID(id), false); }
	public boolean acquireTVScreenLock(boolean bLock) { return call(s -> s.acquireTVScreenLock(bLock), false); }
	public int getFastbootOption(int parm) { return call(s -> s.getFastbootOption(parm), 0); }
	public boolean setFastbootOption(int parm) { return call(s -> s.setFastbootOption(parm), false); }

	/**
	 * The CEC methods below pass the HDMI port number through unchanged. Their false result stands
	 * both for a refusal by the service and for a missing or failed service.
	 */
	public int getCECConnectStatus(int u8HdmiPort) { return call(s -> s.getCECConnectStatus(u8HdmiPort), 0); }
	public boolean getCECWifiStatus(int u8HdmiPort) { return call(s -> s.getCECWifiStatus(u8HdmiPort), false); }
	public String getCECDeviceName(int u8HdmiPort) { return call(s -> s.getCECDeviceName(u8HdmiPort), ""); }
	public String getCECDeviceIP(int u8HdmiPort) { return call(s -> s.getCECDeviceIP(u8HdmiPort), ""); }
	public boolean setCECHeartBeatStart(int u8HdmiPort) { return call(s -> s.setCECHeartBeatStart(u8HdmiPort), false); }
	public boolean setCECDeviceAppStart(int u8HdmiPort, int u8AppIDNum) { return call(s -> s.setCECDeviceAppStart(u8HdmiPort, u8AppIDNum), false); }
	public boolean sendKeyDown(int key) { return call(s -> s.sendKeyDown(key), false); }
	public boolean sendKeyUp(int key) { return call(s -> s.sendKeyUp(key), false); }
	/**
	 * size travels beside the byte array and is passed on exactly as given.
	 */
	public boolean sendWifiSSID(int u8HdmiPort, int size, byte[] ssid) { return call(s -> s.sendWifiSSID(u8HdmiPort, size, ssid), false); }
	public boolean sendWifiPassword(int u8HdmiPort, int size, byte[] password) { return call(s -> s.sendWifiPassword(u8HdmiPort, size, password), false); }
	public boolean sendAppFrames(int u8HdmiPort, int size, byte[] appFrames) { return call(s -> s.sendAppFrames(u8HdmiPort, size, appFrames), false); }
	public boolean startDCCInputSource() { return call(s -> s.startDCCInputSource(), false); }
	public boolean sendWifiPwType(int u8HdmiPort, int type) { return call(s -> s.sendWifiPwType(u8HdmiPort, type), false); }
	public boolean isCurSrcNeedSendKey() { return call(s -> s.isCurSrcNeedSendKey(), false); }
	public String getDeviceWIFIPort(int u8HdmiPort) { return call(s -> s.getDeviceWIFIPort(u8HdmiPort), ""); }
	public boolean setDevicePower(int u8HdmiPort) { return call(s -> s.setDevicePower(u8HdmiPort), false); }
	public boolean setHostNetType(int u8HdmiPort, int u8NetType) { return call(s -> s.setHostNetType(u8HdmiPort, u8NetType), false); }
	public boolean setMenuTopActivityStatus(boolean bTopActivity) { return call(s -> s.setMenuTopActivityStatus(bTopActivity), false); }
	public boolean setDevicePowerOff(boolean bSleep) { return call(s -> s.setDevicePowerOff(bSleep), false); }
	public boolean setMenuOnShowStatus(int status) { return call(s -> s.setMenuOnShowStatus(status), false); }
	public boolean getWifiInfoReceiveComplete(int u8HdmiPort) { return call(s -> s.getWifiInfoReceiveComplete(u8HdmiPort), false); }
}
