package com.syvovio.inface.net.NetworkDCC;

import com.syvovio.inface.net.NetworkDCC.INetworkDCCCallback;

interface INetworkDCCService {
    void startDeviceAPP(int devicePort, String pkgname);
    void downloadDeviceAPP(int devicePort, String pkgname, String url);
    void downloadDeviceAPPResume(int devicePort, String pkgname);
    void downloadDeviceAPPPause(int devicePort, String pkgname);
    void downloadDeviceAPPDelete(int devicePort, String pkgname);
    String getDeviceSDMemory(int devicePort);
    boolean getSocketConnectStatus(int devicePort);
    void installDeviceAPP(int devicePort, String pkgname);
    void uninstallDeviceAPP(int devicePort, String pkgname);
    void startRecommendation(int devicePort, String pkgname, String linkCode);
    void startDeviceNotification(int devicePort, int notifyUid);
    void setDeviceSetting(int devicePort, String jsonStr);
    void sendDTVRecordInfo(int devicePort, int type, String tsName, String url, int num);
    void setCurrentSoure(int src);
    void setMenuTopActivityStatus(boolean isTop);
    boolean getMenuTopActivityStatus();
    int getDeviceWindowWidth(int devicePort);
    int getDeviceWindowHeight(int devicePort);
    void registerCallback(INetworkDCCCallback cb);
    void unregisterCallback(INetworkDCCCallback cb);
}
