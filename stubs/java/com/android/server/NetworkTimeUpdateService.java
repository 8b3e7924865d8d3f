/*
 * Stand-in for the vendor framework's NetworkTimeUpdateService.IsNtpGetSuccessful(), which AOSP 15
 * lacks: whether the time service got the time from an NTP server. Here the time service is a
 * test or a run, which reports it with setNtpGetSuccessful.
 */
package com.android.server;

public class NetworkTimeUpdateService {
    private static volatile boolean sNtpGetSuccessful = false;

    public static void setNtpGetSuccessful(boolean successful) {
        sNtpGetSuccessful = successful;
    }

    public static boolean IsNtpGetSuccessful() {
        return sNtpGetSuccessful;
    }
}
