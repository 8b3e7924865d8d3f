/*
 * Lazily creates one shared instance per process under the class lock and keeps the Context from
 * the first getInstance call, ignoring later arguments; setBinder replaces the stored
 * CHMiscManager on each call.
 */
package com.syvovio.dmt.system.miscservice.models;

import android.content.Context;

import com.syvovio.dmt.manager.CHMiscManager;

public class NetWork {
	private CHMiscManager mBinder;
	private static NetWork netWork;
	private Context mContext;

	private NetWork(Context context) {
		this.mContext = context;
	}

	public static synchronized NetWork getInstance(Context context) {
		if (netWork == null) {
			netWork = new NetWork(context);
		}
		return netWork;
	}

	public void setBinder(CHMiscManager binder) {
		this.mBinder = binder;
	}
}
