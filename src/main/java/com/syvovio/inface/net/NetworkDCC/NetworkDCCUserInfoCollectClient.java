/*
 * Keeps only the Context passed to its constructor, logging once on creation; it has no other
 * members or behaviour.
 */
package com.syvovio.inface.net.NetworkDCC;

import android.content.Context;
import android.util.Log;

public class NetworkDCCUserInfoCollectClient {

	private static final String TAG = "NetworkDCCUserInfoCollectClient";
	private static final String DCCTAG = "DCCLOG ----- jdoe ";
	private Context mContext = null;

	public NetworkDCCUserInfoCollectClient(Context context) {
		Log.d(TAG,"ASMITHTEST NetworkDCCUserInfoCollectClient START 1111111");
		mContext = context;
	}

}
