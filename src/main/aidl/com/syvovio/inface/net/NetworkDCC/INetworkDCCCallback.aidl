package com.syvovio.inface.net.NetworkDCC;

interface INetworkDCCCallback {
    void dealNetworkDCCServiceCB(String cmdStr);
}
