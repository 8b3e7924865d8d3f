/*
 * Lazily creates one process-wide instance under the class lock, holding the Context from the
 * first getInstance call whatever later callers pass, plus whichever CHMiscManager setBinder last
 * stored.
 */
package com.syvovio.dmt.system.miscservice.models;

import android.content.Context;

import com.syvovio.dmt.manager.CHMiscManager;

public class UsbDevices {
	private CHMiscManager mBinder;
	private static UsbDevices usbDevices;
	private Context mContext;

	private UsbDevices(Context context) {
		this.mContext = context;
	}

	public static synchronized UsbDevices getInstance(Context context) {
		if (usbDevices == null) {
			usbDevices = new UsbDevices(context);
		}
		return usbDevices;
	}

	public void setBinder(CHMiscManager binder) {
		this.mBinder = binder;
	}
}
