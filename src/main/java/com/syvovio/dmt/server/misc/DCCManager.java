/*
 * Wraps the TV platform's CEC manager, TV player and picture manager behind a process-wide
 * singleton. Most methods pass their HDMI port and arguments straight to CECManager and return its
 * result. The constructor gets the managers from TVManager and registers a static listener, which
 * forwards every CEC notification to the CHMiscCallback singleton. getInstance must run first,
 * since the constructor is private.
 */
package com.syvovio.dmt.server.misc;

import android.content.Context;

import com.syvovio.dmt.server.CHMiscCallback;
import com.syvovio.tvos.common.CECManager;
import com.syvovio.tvos.common.ITVPlayer;
import com.syvovio.tvos.common.TVManager;
import com.syvovio.tvos.common.exception.TVManagerNotInitException;
import com.syvovio.tvos.model.EnumInputSource;

public class DCCManager {
	private String TAG = "WG_DCCManager--Service";
	/**
	 * Created once by getInstance and kept for the life of the process.
	 */
	private static DCCManager dccManager;
	private Context mContext;
	private TVManager tvM;
	private CECManager mCECManager;
	private ITVPlayer mITVPlayer = null;

	private DCCManager(Context mcontext) {
		mContext = mcontext;
		tvM = TVManager.getInstance(mContext);
		// If TVManager is not initialized, the exception is printed and construction still
		// finishes, leaving these fields unset for the pass-through methods.
		try {
			mCECManager = tvM.getCECManager();
			mITVPlayer = tvM.getTVPlayer();
			// mCECListener is a static field, so it already exists when this registration runs.
			mCECManager.registerNotifyLisenter(mCECListener);
		} catch (TVManagerNotInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so concurrent first calls build one instance; the context from the first call
	 * is kept, and later contexts are ignored.
	 */
	public static synchronized DCCManager getInstance(final Context context) {
		if (dccManager == null)
			dccManager = new DCCManager(context);
		return dccManager;
	}

	public int getCECConnectStatus(int u8HdmiPort) {
		return mCECManager.getCECConnectStatus(u8HdmiPort);

	}

	public boolean getCECWifiStatus(int u8HdmiPort) {

		return 	mCECManager.getCECWifiStatus(u8HdmiPort);

	}
	
	public String getCECDeviceName(int u8HdmiPort) {

		return mCECManager.getCECDeviceName(u8HdmiPort);
	}

	public String getCECDeviceIP(int u8HdmiPort) {

		return mCECManager.getCECDeviceIP(u8HdmiPort);
	}
	
	public boolean setCECHeartBeatStart(int u8HdmiPort) {
		return mCECManager.setCECHeartBeatStart(u8HdmiPort);
	}

	public boolean setCECDeviceAppStart(int u8HdmiPort, int u8AppIDNum) {
		return mCECManager.setCECDeviceAppStart(u8HdmiPort, u8AppIDNum);
	}

	public boolean sendKeyDown(int key) {
		return mCECManager.sendKeyDown(key);
	}

	public boolean sendKeyUp(int key) {
		return mCECManager.sendKeyUp(key);
	}

	/**
	 * size is passed with the array as given; it is not checked against the array length here.
	 */
	public boolean sendWifiSSID(int u8HdmiPort, int size, byte[] ssid) {
		return mCECManager.sendWifiSSID(u8HdmiPort, size, ssid);
	}

	public boolean sendWifiPassword(int u8HdmiPort, int size, byte[] password) {
		return mCECManager.sendWifiPassword(u8HdmiPort, size, password);
	}
	
	public boolean sendAppFrames(int u8HdmiPort, int size, byte[] appFrames) {
		return mCECManager.sendAppFrames(u8HdmiPort, size, appFrames);
	}
	
	public boolean startDCCInputSource() {
		// Switches the TV player to the HDMI4 input source, passing -1 as the second argument.
		return mITVPlayer.startInputSource(EnumInputSource.E_INPUT_SOURCE_HDMI4, -1);
	}
	
	public boolean sendWifiPwType(int u8HdmiPort, int type) {
		return mCECManager.sendWifiPwType(u8HdmiPort, type);
	}
	
	public boolean isCurSrcNeedSendKey(){
		return mCECManager.isCurSrcNeedSendKey();
	}
	
	public String getDeviceWIFIPort(int u8HdmiPort) {
		return mCECManager.getDeviceWIFIPort(u8HdmiPort);
	}
	
	public boolean setDevicePower(int u8HdmiPort) {
		return mCECManager.setDevicePower(u8HdmiPort);
	}
	
	public boolean setHostNetType(int u8HdmiPort, int u8NetType) {
		return mCECManager.setHostNetType(u8HdmiPort, u8NetType);
	}
	
	public boolean setMenuTopActivityStatus(boolean bTopActivity) {
		return mCECManager.setMenuTopActivityStatus(bTopActivity);
	}

	public boolean setDevicePowerOff(boolean bSleep) {
		return mCECManager.setDevicePowerOff(bSleep);
	}
	
	public boolean setMenuOnShowStatus(int status) {
		// The picture manager is fetched on each call; if TVManager is not initialized, this
		// returns false.
		try {
			return tvM.getPictureManager().setMenuOnShowStatus(status);
		} catch (TVManagerNotInitException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean getWifiInfoReceiveComplete(int u8HdmiPort) {
		return mCECManager.getWifiInfoReceiveComplete(u8HdmiPort);
	}
	
	/**
	 * Passes type and data unchanged to CHMiscCallback, so CEC events reach the service's callback
	 * layer.
	 */
	private static CECManager.CECListener mCECListener = new CECManager.CECListener() {
		@Override
		public void CECNotifyInfo(int type, int[] data) {
			CHMiscCallback.getInstance().notifyDCCReceive(type, data);
		}
	};

}
