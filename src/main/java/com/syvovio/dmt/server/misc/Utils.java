/*
 * Shared helpers for the misc classes: logging with debug output gated by bDebug, checks of the
 * foreground activity's class name, and a time-changed broadcast.
 */
package com.syvovio.dmt.server.misc;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class Utils {
	private static final String TAG = "WG_Utils";
	/**
	 * Public and mutable. LogD prints only while it is true, and LogW always prints.
	 */
	public static boolean bDebug = false;
	/** Class names of the no-signal screen saver, the TV main view and the channel scan contain these. */
	private static final String SCREEN_SAVER = "ScreenSaver";
	private static final String TVIEW_MAIN = "TView_Main";
	private static final String CHANNEL_SCAN = "ChannelScan";

	public static void LogD(String tag, String msg) {
		if (bDebug)
			Log.d(tag, msg);
	}

	public static void LogW(String tag, String msg) {
		Log.w(tag, msg);
	}

	private static boolean isTopActivity(Context context, String name) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Fetches only the frontmost task and matches its top activity's class name by substring,
		// so any class whose name contains the marker counts.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null)
			return false;
		ComponentName top = tasks.get(0).topActivity;
		LogD(TAG, "top activity is " + top);
		return top.getClassName().contains(name);
	}

	public static boolean IsInScreenSaverView(Context context) {
		return isTopActivity(context, SCREEN_SAVER);
	}

	public static boolean IsInTView_Main(Context context) {
		return isTopActivity(context, TVIEW_MAIN);
	}

	public static boolean scanIsRunning(Context context) {
		return isTopActivity(context, CHANNEL_SCAN);
	}

	public static void sendNTPCmd(Context context) {
		LogW(TAG, "clock was set, tell the system");
		// Only broadcasts ACTION_TIME_CHANGED so receivers read the clock again; it sets no time
		// itself.
		context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
	}
}
