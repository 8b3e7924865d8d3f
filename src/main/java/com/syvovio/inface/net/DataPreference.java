/*
 * Opens the preferences file named by PREFERENCE_NAME once per process and keeps it in a lazily
 * created singleton that every later getInstance call returns.
 */
package com.syvovio.inface.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the network DCC shared preferences.
 */
public class DataPreference {
    private static final String PREFERENCE_NAME = "network_dcc";
    private static DataPreference mDataPreference = null;
    private SharedPreferences mPreferences;

    public static synchronized DataPreference getInstance(Context context) {
        if (mDataPreference == null) {
            mDataPreference = new DataPreference(context);
        }
        return mDataPreference;
    }

    private DataPreference(Context context) {
        // Only the first caller's Context opens the file, and MODE_PRIVATE keeps it readable by
        // this app alone.
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
