/*
 * Stand-in for the vendor TV SDK's TV player (the TV's middleware, a device). It keeps the input
 * source and channel it is sent and answers the signal, DTV time and PVR buffer length a caller
 * has set. It records no PVR stream, so it gives no file descriptor.
 */
package com.syvovio.tvos.common;

import android.os.ParcelFileDescriptor;

import com.syvovio.tvos.model.EnumInputSource;

public class ITVPlayer {
    private volatile EnumInputSource mInputSource = EnumInputSource.E_INPUT_SOURCE_ATV;
    private volatile int mChannel = 0;
    private volatile boolean mSignalStable = false;
    private volatile long mDtvTime = 0;
    private volatile int mBaseLength = 0;

    public boolean startInputSource(EnumInputSource source, int param) {
        mInputSource = source;
        return true;
    }

    public EnumInputSource getCurrentInputSource() {
        return mInputSource;
    }

    public boolean setChannel(int channel) {
        mChannel = channel;
        return true;
    }

    public int getCurrentChannel() {
        return mChannel;
    }

    public void setSignalStable(boolean stable) {
        mSignalStable = stable;
    }

    public boolean isSignalStable() {
        return mSignalStable;
    }

    public void setDtvTime(long time) {
        mDtvTime = time;
    }

    public long getDtvTime() {
        return mDtvTime;
    }

    public void setBaseLength(int length) {
        mBaseLength = length;
    }

    public int getBaseLength() {
        return mBaseLength;
    }

    public void refreshRecBuffer(int recordID) {
    }

    public ParcelFileDescriptor getFileDescriptor() {
        return null;
    }
}
