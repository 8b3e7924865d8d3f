/*
 * Binder-side receiver for DCC callbacks: one lazily created instance passes each notifyDCCReceive
 * call straight to DCCManager.onDCCReceive.
 */
package com.syvovio.dmt.server;

import android.os.RemoteException;

import com.syvovio.dmt.system.miscservice.models.DCCManager;

public class CHMiscCallbackHandler extends ICHMiscCallback.Stub
{

    private static final String TAG = "WG_CHMiscCallbackHandler";

    /**
     * volatile lets the unlocked null check in getInstance see a fully built instance.
     */
    private static volatile CHMiscCallbackHandler mCHMiscCallbackHandler = null;

    public static CHMiscCallbackHandler getInstance()
    {
        if (mCHMiscCallbackHandler == null)
        {
            synchronized (CHMiscCallbackHandler.class)
            {
                if (mCHMiscCallbackHandler == null)
                {
                    mCHMiscCallbackHandler = new CHMiscCallbackHandler();
                }
            }
        }
        return mCHMiscCallbackHandler;
    }

    /**
     * Private, so getInstance is the only way to obtain the handler.
     */
    private CHMiscCallbackHandler()
    {

    }

    @Override
    public void notifyDCCReceive(int length,int[] data) throws RemoteException
    {
        DCCManager.onDCCReceive(length,data);
    }
}
