/*
 * Sends virtual key, mouse, keyboard, sensor and touch events to native methods, all through
 * static calls with no instance state. Most senders log and pass their arguments straight to a
 * native method. Multi-touch events are routed by isNeedTransferToDevice: when two system
 * properties match, the event goes to the shared NetSettingUtilsCallbacks in ncb instead of to
 * native code. ncb is set by setCallback or fetched lazily from a NetworkDCCEventClient on the
 * first routed event.
 */
package com.syvovio.dmt.server.misc;

import android.content.Context;
import android.os.Binder;
import android.os.SystemProperties;
import android.util.Log;

import com.syvovio.inface.net.NetworkDCC.NetworkDCCEventClient;

public class CHVirtualInput {
	private static final String TAG = "CHVirtualInput-java";
	private static final boolean DBG = true;
	
	/**
	 * Shared callback for routed multi-touch events; null means none yet, so the next routed event
	 * tries to fetch one.
	 */
	private static NetSettingUtilsCallbacks ncb = null;
	/**
	 * Read by isNeedTransferToDevice; routing needs this property to be exactly "false".
	 */
	public static final String TopActivitySystemProperty = "sys.topactivity.flag";
	public static final String SourceSystemProperty = "sys.source";
	
	/**
	 * Private and empty, so the class is used only through its static methods.
	 */
	private CHVirtualInput(Context context) {
	}

	/**
	 * Each sender from here to the single-touch one forwards its arguments unchanged, with no
	 * range or null checks in Java.
	 */
	public static void sendKeyEvent(int keycode) {
		Log.i(TAG, "JOHNDOETEST ===== sendKeyEvent =====");
		nativeSendVirtualKeyEvent(keycode);
	}

	public static void sendMouseEvent(int action, int posX, int posY) {
		Log.i(TAG, "JOHNDOETEST ===== sendMouseEvent =====");
		nativeSendVirtualMouseEvent(action, posX, posY);
	}
	
	public static void SendVirtualKeyboardEvent(int code, int keyaction) {
		Log.i(TAG, "JOHNDOETEST ===== SendVirtualKeyboardEvent =====");
		nativeSendVirtualKeyboardEvent(code, keyaction);
	}
	
	public static void SendVirtualSensorEvent(int type, float posX, float posY, float posZ) {
		Log.i(TAG, "JOHNDOETEST ===== SendVirtualSensorEvent =====");
		nativeSendVirtualSensorEvent(type, posX, posY, posZ);
	}
	
	public static void SendVirtualSingleTouchScreenEvent(int status, int posX, int posY) {
		Log.i(TAG, "JOHNDOETEST ===== SendVirtualSingleTouchScreenEvent =====");
		nativeSendVirtualSingleTouchScreenEvent(status, posX, posY);
	}
	
	public static void SendVirtualMultiTouchScreenEvent(int status, int iposX0, int iposY0, int iposX1, int iposY1, 
			int iposX2, int iposY2, int iposX3, int iposY3, int iposX4, int iposY4) {
		// With topactivity "false" and source "4", the event goes to the callback; any other
		// values, such as source "3", send all ten coordinates to native code.
		if (isNeedTransferToDevice()) {
			// The callback is cached in ncb, so later routed events skip creating a client.
			if (ncb == null) {
				NetworkDCCEventClient mNetworkDCCEventClient = new NetworkDCCEventClient();
				Log.i(TAG, "JOHNDOETEST SendVirtualMultiTouchScreenEvent 111111111111 PID : " + Binder.getCallingPid());
				ncb = mNetworkDCCEventClient.getnetCallbacks();
				// With no callback available, the event is logged and dropped.
				if (ncb == null) {
					Log.i(TAG, "JOHNDOETEST SendVirtualMultiTouchScreenEvent 22222222222 PID : " + Binder.getCallingPid());
				}
				else
					ncb.onError(status, iposX0, iposY0);
			}
			else {
				// Only status and the first point reach the callback; the other four points are
				// discarded.
				ncb.onError(status, iposX0, iposY0);
			}
		}
		else {
			nativeSendVirtualMultiTouchScreenEvent(status, iposX0, iposY0, iposX1, iposY1, iposX2, iposY2, iposX3, iposY3, iposX4, iposY4);
		}
	}
	
	public static boolean isNeedTransferToDevice() {
		String topactivity = SystemProperties.get(TopActivitySystemProperty);
		String Source = SystemProperties.get(SourceSystemProperty);
		// Both values must match exactly; a property that is not set reads as an empty string and
		// gives false.
		if (topactivity != null && topactivity.equals("false") &&
			Source != null && Source.equals("4")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void setCallback(NetSettingUtilsCallbacks cb) {
		Log.i(TAG, "JOHNDOETEST setCallback PID : " + Binder.getCallingPid());
		if (cb == null)
			Log.d(TAG, "JOHNDOETEST setCallback 1111111111111111111111111111 cb = " + cb);
		else
			Log.d(TAG, "JOHNDOETEST setCallback 2222222222222222222222222222 cb = " + cb);
		// A null cb clears the cache, so the next routed event asks NetworkDCCEventClient again.
		ncb = cb;
	}
	
    private static native void nativeSendVirtualKeyEvent(int keycode);
    private static native void nativeSendVirtualMouseEvent(int action, int posX, int posY);
    private static native void nativeSendVirtualKeyboardEvent(int code, int keyaction);
    private static native void nativeSendVirtualSensorEvent(int type, float posX, float posY, float posZ);
    private static native void nativeSendVirtualSingleTouchScreenEvent(int status, int posX, int posY);
    private static native void nativeSendVirtualMultiTouchScreenEvent(int status, int iposX0, int iposY0, int iposX1, int iposY1,
    		int iposX2, int iposY2, int iposX3, int iposY3, int iposX4, int iposY4);
    
	/**
	 * Receives routed multi-touch events as a status plus a single point.
	 */
	public interface NetSettingUtilsCallbacks {
		void onError(int status, int posX, int posY);
	}
}
