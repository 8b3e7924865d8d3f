/*
 * Relays DCC requests for HDMI ports to the shared misc manager and hands incoming DCC
 * notifications to one application listener. The single instance keeps the manager given by
 * setBinder. setBinder must run before any forwarding method, because those methods call the
 * manager directly and a missing manager raises NullPointerException. Registering a listener also
 * registers the shared callback handler with the manager. onDCCReceive then passes each message
 * code and payload to whichever listener is stored at that moment.
 */
package com.syvovio.dmt.system.miscservice.models;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.syvovio.dmt.manager.CHMiscManager;
import com.syvovio.dmt.server.CHMiscCallbackHandler;

public class DCCManager {
	public interface DCCListener{
		public void DCCNotifyInfo(int MsgCode, int[] MsgData);
	};
	/**
	 * Static single slot: a second registration replaces the first, and removal clears it no
	 * matter which listener is passed in.
	 */
	private static DCCListener mDCCListener = null;
	private static DCCManager dccManager;
	private CHMiscManager mBinder;
	private static final String TAG = "WG_DCCManager";
	private Context mContext;
	private DCCManager(Context context) {
		this.mContext = context;
	}
	public static synchronized DCCManager getInstance(Context context) {
		if (dccManager == null) {
			dccManager = new DCCManager(context);
		}
		return dccManager;
	}
	public void setBinder(CHMiscManager binder) {
		this.mBinder = binder;
	}
	
	/**
	 * The listener is stored before the remote registration, so it stays set even when
	 * registerCallback throws RemoteException, which is only printed.
	 */
	public void registerNotifyLisenter(DCCListener notifyLisenter) {
		mDCCListener = notifyLisenter;
		try {
			mBinder.registerCallback(CHMiscCallbackHandler.getInstance());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void removeNotifyLisenter(DCCListener notifyLisenter) {
		mDCCListener = null;
		try {
			// The handler comes from the same shared getInstance used in registration, so this
			// unregisters that same object.
			mBinder.unregisterCallback(CHMiscCallbackHandler.getInstance());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void onDCCReceive(int MsgCode, int[] MsgData)
	{
		// Reads the field once into a local, so a removal between the null check and the call
		// cannot cause a NullPointerException here.
		DCCListener listener = mDCCListener;
		if(listener != null)
		{
			Log.d(TAG,"onDCCReceive");
			listener.DCCNotifyInfo(MsgCode, MsgData);
		}
	}
	
	/**
	 * The forwarding methods from here on add no null check and no exception handling; results and
	 * exceptions come straight from the manager.
	 */
	public int getCECConnectStatus(int u8HdmiPort)		{ return mBinder.getCECConnectStatus(u8HdmiPort);}
	public boolean getCECWifiStatus(int u8HdmiPort) 	{ return mBinder.getCECWifiStatus(u8HdmiPort);}
	public String getCECDeviceName(int u8HdmiPort) 	{ return mBinder.getCECDeviceName(u8HdmiPort);}
	public String getCECDeviceIP(int u8HdmiPort) 		{ return mBinder.getCECDeviceIP(u8HdmiPort);}
	public boolean setCECHeartBeatStart(int u8HdmiPort) 	{ return mBinder.setCECHeartBeatStart(u8HdmiPort);}
	public boolean setCECDeviceAppStart(int u8HdmiPort, int u8AppIDNum) {return mBinder.setCECDeviceAppStart(u8HdmiPort, u8AppIDNum);}
	
	public boolean sendKeyDown(int key) {
		return mBinder.sendKeyDown(key);
	}
	public boolean sendKeyUp(int key) {
		return mBinder.sendKeyUp(key);
	}
	public boolean sendWifiSSID(int u8HdmiPort, int size, byte[] ssid){
		return mBinder.sendWifiSSID(u8HdmiPort, size, ssid);
	}
	public boolean sendWifiPassword(int u8HdmiPort, int size, byte[] password){
		return mBinder.sendWifiPassword(u8HdmiPort, size, password);
	}
	public boolean sendAppFrames(int u8HdmiPort, int size, byte[] appFrames){
		return mBinder.sendAppFrames(u8HdmiPort, size, appFrames);
	}
	public boolean startDCCInputSource(){
		return mBinder.startDCCInputSource();
	}
	public boolean sendWifiPwType(int u8HdmiPort, int type){
		return mBinder.sendWifiPwType(u8HdmiPort, type);
	}
	public boolean isCurSrcNeedSendKey(){
		return mBinder.isCurSrcNeedSendKey();
	}
	public String getDeviceWIFIPort(int u8HdmiPort){
		return mBinder.getDeviceWIFIPort(u8HdmiPort);
	}
	public boolean setDevicePower(int u8HdmiPort){
		return mBinder.setDevicePower(u8HdmiPort);
	}
	public boolean setHostNetType(int u8HdmiPort, int u8NetType){
		return mBinder.setHostNetType(u8HdmiPort, u8NetType);
	}
	public boolean setMenuTopActivityStatus(boolean bTopActivity){
		return mBinder.setMenuTopActivityStatus(bTopActivity);
	}
	public boolean setDevicePowerOff(boolean bSleep){
		return mBinder.setDevicePowerOff(bSleep);
	}
	public boolean setMenuOnShowStatus(int status){
		return mBinder.setMenuOnShowStatus(status);
	}
	/**
	 * As with every method above, the port number is passed to the manager unchanged.
	 */
	public boolean getWifiInfoReceiveComplete(int u8HdmiPort){
		return mBinder.getWifiInfoReceiveComplete(u8HdmiPort);
	}
}
