/*
 * Stand-in for the vendor TV SDK's CEC manager (the TV's middleware, a device). It answers the
 * state of the HDMI devices that a caller (a test or a run, playing the dongle) has set: status,
 * wifi status, name, IP info "ip ssid" and port list "system:N,setting:N,heartbeat:N,event:N".
 * It keeps what it is sent in sent, one line each, and can raise a CEC notification
 * {type, port, 0, status} to its listeners.
 */
package com.syvovio.tvos.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CECManager {
    public interface CECListener {
        void CECNotifyInfo(int type, int[] data);
    }

    private final List<CECListener> mListeners = new CopyOnWriteArrayList<CECListener>();
    private final Map<Integer, Integer> mConnectStatus = new ConcurrentHashMap<Integer, Integer>();
    private final Map<Integer, Boolean> mWifiStatus = new ConcurrentHashMap<Integer, Boolean>();
    private final Map<Integer, String> mDeviceName = new ConcurrentHashMap<Integer, String>();
    private final Map<Integer, String> mDeviceIP = new ConcurrentHashMap<Integer, String>();
    private final Map<Integer, String> mDeviceWIFIPort = new ConcurrentHashMap<Integer, String>();
    private volatile boolean mCurSrcNeedSendKey = false;
    public final List<String> sent = new CopyOnWriteArrayList<String>();

    public void registerNotifyLisenter(CECListener listener) {
        mListeners.add(listener);
    }

    public void raise(int type, int port, int status) {
        int[] data = {type, port, 0, status};
        for (CECListener listener : mListeners) {
            listener.CECNotifyInfo(type, data);
        }
    }

    public void setConnectStatus(int port, int status) {
        mConnectStatus.put(port, status);
    }

    public void setWifiStatus(int port, boolean connected) {
        mWifiStatus.put(port, connected);
    }

    public void setDeviceName(int port, String name) {
        mDeviceName.put(port, name);
    }

    public void setDeviceIP(int port, String ipInfo) {
        mDeviceIP.put(port, ipInfo);
    }

    public void setDeviceWIFIPort(int port, String portList) {
        mDeviceWIFIPort.put(port, portList);
    }

    public void setCurSrcNeedSendKey(boolean need) {
        mCurSrcNeedSendKey = need;
    }

    private boolean keep(String line) {
        sent.add(line);
        return true;
    }

    public int getCECConnectStatus(int port) {
        Integer status = mConnectStatus.get(port);
        return status == null ? 0 : status;
    }

    public boolean getCECWifiStatus(int port) {
        return Boolean.TRUE.equals(mWifiStatus.get(port));
    }

    public String getCECDeviceName(int port) {
        return mDeviceName.getOrDefault(port, "");
    }

    public String getCECDeviceIP(int port) {
        return mDeviceIP.getOrDefault(port, "");
    }

    public String getDeviceWIFIPort(int port) {
        return mDeviceWIFIPort.getOrDefault(port, "");
    }

    public boolean isCurSrcNeedSendKey() {
        return mCurSrcNeedSendKey;
    }

    /** True once both an SSID and a password were sent to the device on that port. */
    public boolean getWifiInfoReceiveComplete(int port) {
        boolean ssid = false;
        boolean password = false;
        for (String line : sent) {
            ssid |= line.startsWith("sendWifiSSID " + port + " ");
            password |= line.startsWith("sendWifiPassword " + port + " ");
        }
        return ssid && password;
    }

    public boolean setCECHeartBeatStart(int port) {
        return keep("setCECHeartBeatStart " + port);
    }

    public boolean setCECDeviceAppStart(int port, int appIDNum) {
        return keep("setCECDeviceAppStart " + port + " " + appIDNum);
    }

    public boolean sendKeyDown(int key) {
        return keep("sendKeyDown " + key);
    }

    public boolean sendKeyUp(int key) {
        return keep("sendKeyUp " + key);
    }

    public boolean sendWifiSSID(int port, int size, byte[] ssid) {
        return keep("sendWifiSSID " + port + " " + new String(ssid, 0, size));
    }

    public boolean sendWifiPassword(int port, int size, byte[] password) {
        return keep("sendWifiPassword " + port + " " + new String(password, 0, size));
    }

    public boolean sendAppFrames(int port, int size, byte[] appFrames) {
        return keep("sendAppFrames " + port + " " + new String(appFrames, 0, size));
    }

    public boolean sendWifiPwType(int port, int type) {
        return keep("sendWifiPwType " + port + " " + type);
    }

    public boolean setDevicePower(int port) {
        return keep("setDevicePower " + port);
    }

    public boolean setHostNetType(int port, int netType) {
        return keep("setHostNetType " + port + " " + netType);
    }

    public boolean setMenuTopActivityStatus(boolean topActivity) {
        return keep("setMenuTopActivityStatus " + topActivity);
    }

    public boolean setDevicePowerOff(boolean sleep) {
        return keep("setDevicePowerOff " + sleep);
    }
}
