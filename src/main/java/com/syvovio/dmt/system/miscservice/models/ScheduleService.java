/*
 * Holds a single process-wide instance made on the first getInstance call, which is synchronized
 * so two threads cannot both create it; that first Context is kept, and setBinder overwrites the
 * held CHMiscManager.
 */
package com.syvovio.dmt.system.miscservice.models;

import android.content.Context;

import com.syvovio.dmt.manager.CHMiscManager;

public class ScheduleService {
	private CHMiscManager mBinder;
	private static ScheduleService scheduleService;
	private Context mContext;

	private ScheduleService(Context context) {
		this.mContext = context;
	}

	public static synchronized ScheduleService getInstance(Context context) {
		if (scheduleService == null) {
			scheduleService = new ScheduleService(context);
		}
		return scheduleService;
	}

	public void setBinder(CHMiscManager binder) {
		this.mBinder = binder;
	}
}
