package com.syvovio.dmt.server;

interface ICHMiscCallback {
    void notifyDCCReceive(int length, in int[] data);
}
