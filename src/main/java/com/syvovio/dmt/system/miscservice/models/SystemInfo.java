/*
 * One lazily built instance serves the whole process: getInstance creates it once under the class
 * lock with the first Context passed in, and setBinder overwrites the held CHMiscManager on each
 * call.
 */
package com.syvovio.dmt.system.miscservice.models;

import android.content.Context;

import com.syvovio.dmt.manager.CHMiscManager;

public class SystemInfo {
	private CHMiscManager mBinder;
	private static SystemInfo systemInfo;
	private Context mContext;

	private SystemInfo(Context context) {
		this.mContext = context;
	}

	public static synchronized SystemInfo getInstance(Context context) {
		if (systemInfo == null) {
			systemInfo = new SystemInfo(context);
		}
		return systemInfo;
	}

	public void setBinder(CHMiscManager binder) {
		this.mBinder = binder;
	}
}
