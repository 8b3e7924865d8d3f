/*
 * Passes a tag and message straight to Android's debug-level Log.d.
 */
package com.syvovio.dmt.system.miscservice.models;

import android.util.Log;

public class WGUtil {
	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}
}
