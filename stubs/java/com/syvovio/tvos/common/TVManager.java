/*
 * Stand-in for the vendor TV SDK (the TV's middleware, a device). It hands out its managers once
 * the TV service is bound and refuses them before, as the SDK does. The managers keep what they
 * are sent and answer what a caller (a test or a run) has set.
 */
package com.syvovio.tvos.common;

import android.content.Context;

import com.syvovio.tvos.common.exception.TVManagerNotInitException;

public class TVManager {
    private static TVManager sTVManager;
    /** Whether the TV middleware answers a bind; a test or run may take it away. */
    public static volatile boolean sServiceAvailable = true;
    private volatile boolean mBound = false;
    private final CECManager mCECManager = new CECManager();
    private final ITVPlayer mTVPlayer = new ITVPlayer();
    private final PictureManager mPictureManager = new PictureManager();
    private final MiscManager mMiscManager = new MiscManager();

    public static synchronized TVManager getInstance(Context context) {
        if (sTVManager == null) {
            sTVManager = new TVManager();
        }
        return sTVManager;
    }

    public boolean bindTVService() {
        mBound = sServiceAvailable;
        return mBound;
    }

    private void checkBound() throws TVManagerNotInitException {
        if (!mBound) {
            throw new TVManagerNotInitException("TV service is not bound");
        }
    }

    public CECManager getCECManager() throws TVManagerNotInitException {
        checkBound();
        return mCECManager;
    }

    public ITVPlayer getTVPlayer() throws TVManagerNotInitException {
        checkBound();
        return mTVPlayer;
    }

    public PictureManager getPictureManager() throws TVManagerNotInitException {
        checkBound();
        return mPictureManager;
    }

    public MiscManager getMiscManager() throws TVManagerNotInitException {
        checkBound();
        return mMiscManager;
    }
}
