/*
 * Stand-in for the vendor TV SDK's picture manager (the TV's middleware, a device): it keeps the
 * menu-on-show status it is sent.
 */
package com.syvovio.tvos.common;

public class PictureManager {
    private volatile int mMenuOnShowStatus = 0;

    public boolean setMenuOnShowStatus(int status) {
        mMenuOnShowStatus = status;
        return true;
    }

    public int getMenuOnShowStatus() {
        return mMenuOnShowStatus;
    }
}
