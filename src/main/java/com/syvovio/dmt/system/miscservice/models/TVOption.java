/*
 * Keeps a single shared instance built on first request; getInstance is synchronized on the class
 * and keeps only the first Context given, and setBinder swaps in a new CHMiscManager each time.
 */
package com.syvovio.dmt.system.miscservice.models;

import android.content.Context;

import com.syvovio.dmt.manager.CHMiscManager;

public class TVOption {
	private CHMiscManager mBinder;
	private static TVOption tVOption;
	private Context mContext;

	private TVOption(Context context) {
		this.mContext = context;
	}

	public static synchronized TVOption getInstance(Context context) {
		if (tVOption == null) {
			tVOption = new TVOption(context);
		}
		return tVOption;
	}

	public void setBinder(CHMiscManager binder) {
		this.mBinder = binder;
	}
}
