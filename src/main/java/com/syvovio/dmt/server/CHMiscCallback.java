/*
 * Keeps one process-wide list of remote ICHMiscCallback listeners and passes DCC data out to them.
 * getInstance lazily builds the shared list under a class lock, register and unregister ignore
 * null, and notifyDCCReceive delivers the same length and array to each registered listener.
 */
package com.syvovio.dmt.server;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;

public class CHMiscCallback extends RemoteCallbackList<ICHMiscCallback>
{
    private static final String TAG = "WG_CHMiscCallback";
    private static CHMiscCallback mCHMiscCallback = null;

    public static CHMiscCallback getInstance()
    {
        synchronized (CHMiscCallback.class)
        {
            if (mCHMiscCallback == null)
            {
                mCHMiscCallback = new CHMiscCallback();
            }
        }
        return mCHMiscCallback;
    }

    public void registerCallback(ICHMiscCallback cb)
    {
        Log.d(TAG, "registerCallback:" + cb);
        if (cb != null)
        {
            super.register(cb);
        }
    }

    public void unregisterCallback(ICHMiscCallback cb)
    {
        Log.d(TAG, "unregisterCallback:" + cb);
        if (cb != null)
        {
            super.unregister(cb);
        }
    }

    public void notifyDCCReceive(int length,int[] data)
    {
        // The returned count bounds the loop, and finishBroadcast must close this broadcast before
        // another starts.
        int N = super.beginBroadcast();
       
        Log.i(TAG, "mCallbacks.beginBroadcast() :" + length+":"+Arrays.toString(data));
        for (int i = 0; i < N; i++)
        {
            try {
                // A RemoteException from one listener is dropped, so the rest still get the data.
                super.getBroadcastItem(i).notifyDCCReceive(length,data);
            } catch (RemoteException e) {
            }
        }
        super.finishBroadcast();
    }   
}
