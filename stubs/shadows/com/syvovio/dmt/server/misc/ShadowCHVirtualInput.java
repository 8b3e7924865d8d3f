/*
 * Stand-in for the TV's virtual input driver behind CHVirtualInput's native methods: a Robolectric
 * shadow that keeps each event it is given in events, one line each.
 */
package com.syvovio.dmt.server.misc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.syvovio.dmt.server.misc.CHVirtualInput", isInAndroidSdk = false)
public class ShadowCHVirtualInput {
    /**
     * Robolectric runs these methods in place of CHVirtualInput's native ones, so each call only
     * appends a line here and reaches no driver; the list is static and never cleared here.
     */
    public static final List<String> events = new CopyOnWriteArrayList<String>();

    @Implementation
    protected static void nativeSendVirtualKeyEvent(int keycode) {
        events.add("key " + keycode);
    }

    @Implementation
    protected static void nativeSendVirtualMouseEvent(int action, int posX, int posY) {
        events.add("mouse " + action + " " + posX + " " + posY);
    }

    @Implementation
    protected static void nativeSendVirtualKeyboardEvent(int code, int keyaction) {
        events.add("keyboard " + code + " " + keyaction);
    }

    @Implementation
    protected static void nativeSendVirtualSensorEvent(int type, float posX, float posY, float posZ) {
        events.add("sensor " + type + " " + posX + " " + posY + " " + posZ);
    }

    @Implementation
    protected static void nativeSendVirtualSingleTouchScreenEvent(int status, int posX, int posY) {
        events.add("touch " + status + " " + posX + " " + posY);
    }

    @Implementation
    protected static void nativeSendVirtualMultiTouchScreenEvent(int status, int iposX0, int iposY0,
            int iposX1, int iposY1, int iposX2, int iposY2, int iposX3, int iposY3, int iposX4, int iposY4) {
        events.add("multitouch " + status + " " + iposX0 + " " + iposY0 + " " + iposX1 + " " + iposY1 + " "
                + iposX2 + " " + iposY2 + " " + iposX3 + " " + iposY3 + " " + iposX4 + " " + iposY4);
    }
}
