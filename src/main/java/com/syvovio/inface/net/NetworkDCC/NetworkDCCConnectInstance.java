/*
 * Holds the connection state for one DCC device reached over the network, identified by its HDMI
 * port, and owns the socket clients that talk to it. Whenever the HDMI port or the same-LAN flag
 * changes, it is pushed to the system service, setting and heartbeat clients. The CEC-side send
 * methods pass the current port to NetworkDCCUtils. creatSocketClient looks up the device IP and
 * its list of named ports for that HDMI port, then starts each listed client. stopSocket and
 * destroyDeviceInstance shut the system service, setting and heartbeat clients down again.
 */
package com.syvovio.inface.net.NetworkDCC;

import android.content.Context;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

public class NetworkDCCConnectInstance{

    private static final String TAG = "NetworkDCCConnectInstance";
    private static final String DCCTAG = "DCCLOG ----- devb ";

    private static final String STR_HEARTBEAT_PORT = "heartbeat";
    private static final String STR_SYSTEM_PORT = "system";
    private static final String STR_HTTP_PORT = "http";
    private static final String STR_USER_INFO_PORT = "userinfo";
    private static final String STR_EVENT_PORT = "event";
    private static final String STR_SETTING_PORT = "setting";

    /**
     * Starts as HDMI_INVALID_PORT; every call into NetworkDCCUtils below uses this value, so
     * setDevicePort must run before them or they address the invalid port.
     */
    private int nDeviceHdmiPort = NetworkDCCUtils.HDMI_INVALID_PORT;
    private NetworkDCCUtils mNetworkDCCServiceUtils = null;
    
    public NetworkDCCSystemServiceClient mNetworkDCCSystemServiceClient = null;
    public NetworkDCCHeartBeatClient mNetworkDCCHeartBeatClient = null;
    public NetworkDCCEventClient mNetworkDCCEventClient = null;
    public NetworkDCCUserInfoCollectClient mNetworkDCCUserInfoCollectClient = null;
    public NetworkDCCSettingClient mNetworkDCCSettingClient = null;
    
    private String strDeviceName = null;
    private String strDeviceIp = null;
    private String strDeviceWifiPort = null;
    
    private boolean bWifiConnect = false;
    private boolean isDeviceAndHostInSameLan = false;
    
    /**
     * Builds all five clients up front, so the setters and stop methods below can call them
     * without null checks; the utils singleton is fetched with the same context.
     */
    public NetworkDCCConnectInstance(Context mContext) {
        nDeviceHdmiPort = NetworkDCCUtils.HDMI_INVALID_PORT;
        mNetworkDCCServiceUtils = NetworkDCCUtils.getInstance(mContext);
        mNetworkDCCSystemServiceClient = new NetworkDCCSystemServiceClient(mContext);
        mNetworkDCCHeartBeatClient = new NetworkDCCHeartBeatClient(mContext);
        mNetworkDCCEventClient = new NetworkDCCEventClient(mContext);
        mNetworkDCCUserInfoCollectClient = new NetworkDCCUserInfoCollectClient(mContext);
        mNetworkDCCSettingClient = new NetworkDCCSettingClient(mContext);
    }
    
    public int getDevicePort() {
        return nDeviceHdmiPort;
    }
    
    public boolean getDeviceWifiStatus() {
        return bWifiConnect;
    }
    
    public boolean getDeviceAndHostLanStatus() {
        return isDeviceAndHostInSameLan;
    }

    public boolean getSocketConnectStatus() {
        return mNetworkDCCSystemServiceClient.getSocketConnectStatus();
    }
    
    /**
     * Records whether the device and host share a LAN and forwards the flag to the system service,
     * setting and heartbeat clients; the event and user-info clients are not told.
     */
    public void setDeviceAndHostLanStatus(boolean isSameLan) {
        this.isDeviceAndHostInSameLan = isSameLan;
        mNetworkDCCSystemServiceClient.setLanNetworkConnectStatus(isSameLan);
        mNetworkDCCSettingClient.setLanNetworkConnectStatus(isSameLan);
        mNetworkDCCHeartBeatClient.setLanNetworkConnectStatus(isSameLan);
    }
    
    /**
     * Stores the HDMI port and forwards it to the same three clients, keeping their port in step
     * with this instance.
     */
    public void setDevicePort(int devicePort) {
        nDeviceHdmiPort = devicePort;
        mNetworkDCCSystemServiceClient.setDevicePort(nDeviceHdmiPort);
        mNetworkDCCSettingClient.setDevicePort(nDeviceHdmiPort);
        mNetworkDCCHeartBeatClient.setDevicePort(nDeviceHdmiPort);
    }
    
    public void setDeviceName(String sDeviceName) {
        strDeviceName = sDeviceName;
    }
    
    public void setDeviceWifiStatus(boolean bconnect) {
        bWifiConnect = bconnect;
    }
    
    public void setDeviceIP(String strIP) {
        strDeviceIp = strIP;
    }
    
    public void setDeviceWifiPort(String strWifiPort) {
        strDeviceWifiPort = strWifiPort;
    }
    
    /**
     * These four CEC calls all pass the currently stored HDMI port, so they reach whichever device
     * setDevicePort last selected.
     */
    public void setCECDCCAppStart(int apIDNum) {
        mNetworkDCCServiceUtils.setCECDCCAppStart(nDeviceHdmiPort,apIDNum);
    }

    public void sendDCCNetworkType(int netType) {
        mNetworkDCCServiceUtils.sendDCCNetworkType(nDeviceHdmiPort,netType);
    }
    
    public void sendDCCWifiInfo() {
        mNetworkDCCServiceUtils.sendDCCWifiInfo(nDeviceHdmiPort);
    }
    
    public void sendDCCSoftApInfo() {
        mNetworkDCCServiceUtils.sendDCCSoftApInfo(nDeviceHdmiPort);
    }
    
    /**
     * Stops only the system service, setting and heartbeat clients; the event client started by
     * creatSocketClient is not stopped here.
     */
    public void stopSocket() {
        mNetworkDCCSystemServiceClient.stopSystemServiceClient();
        mNetworkDCCSettingClient.stopSettingClient();
        mNetworkDCCHeartBeatClient.stopHeartBeatClient();
    }
    
    /**
     * Shares one Handler among the system service, setting and heartbeat clients.
     */
    public void registerHandler(Handler mhandler) {
        mNetworkDCCSystemServiceClient.registerHandler(mhandler);
        mNetworkDCCSettingClient.registerHandler(mhandler);
        mNetworkDCCHeartBeatClient.registerHandler(mhandler);
    }
    
    /**
     * Teardown order: sockets are stopped first, then the same-LAN flag is cleared here and in the
     * three clients.
     */
    public void destroyDeviceInstance() {
        stopSocket();
        setDeviceAndHostLanStatus(false);
    }
                
    /**
     * Writes the command through the system service client; whether it goes out depends on that
     * client's connection, which creatSocketClient starts.
     */
    public void sendSystemServiceCmd(String strCmd) {
        mNetworkDCCSystemServiceClient.clientWrite(strCmd);
    }

    public void sendSettingCmd(String strCmd) {
        mNetworkDCCSettingClient.clientWrite(strCmd);
    }
    
    public void creatSocketClient() {
        // The IP and port list are fetched fresh for the current HDMI port on every call,
        // replacing any values set through setDeviceIP or setDeviceWifiPort.
        strDeviceIp = mNetworkDCCServiceUtils.getCECDCCDeviceIP(nDeviceHdmiPort);
        strDeviceWifiPort = mNetworkDCCServiceUtils.getCECDCCDeviceWIFIPort(nDeviceHdmiPort);

        Log.i(TAG,DCCTAG +  "device ip : " + strDeviceIp);
        SystemProperties.set("sys.deviceip.hdmi4", strDeviceIp);

        if (strDeviceIp != null && !strDeviceIp.equals("") && !strDeviceIp.equals("0.0.0.0")) {
            if (strDeviceWifiPort != null && !strDeviceWifiPort.equals("")) {
                int HeartBearSocketPort = 0;
                int ServicSocketPort = 0;
                int UserInfoSocketPort = 0;
                int SettingSocketPort = 0 ;
                int HttpSocketPort = 0 ;
                
                // port list is comma separated, each entry is "name:port"
                String[] devicePort = strDeviceWifiPort.split(",");
                // Each entry's name picks the client to start, in list order; for example
                // "heartbeat:5001,system:5002" starts the heartbeat client on 5001, then the
                // system service client on 5002. Unknown names are skipped, and a repeated name
                // starts its client again.
                for (String strPort : devicePort) {
                    Log.i(TAG,DCCTAG +  "device_port " + nDeviceHdmiPort + " parseSocketPort ------- " + strPort);
                    // Only entries whose name matches read portInfo[1]; a matching name with no
                    // ":port" part, or a port that is not an integer, throws out of this method
                    // and leaves the later entries unprocessed.
                    String [] portInfo = strPort.split(":");
                    if(STR_HTTP_PORT.equals(portInfo[0])){
                        HttpSocketPort = Integer.parseInt(portInfo[1]);
                        Log.i(TAG,DCCTAG +  "device_port " + nDeviceHdmiPort + " http port : " + HttpSocketPort);
                        creatHttpClient(strDeviceIp, HttpSocketPort);
                    }
                    if(STR_HEARTBEAT_PORT.equals(portInfo[0])){
                        HeartBearSocketPort = Integer.parseInt(portInfo[1]);
                        Log.i(TAG,DCCTAG +  "device_port " + nDeviceHdmiPort + " heartbeat port : " + HeartBearSocketPort);
                        creatHeartBeatClient(strDeviceIp, HeartBearSocketPort);
                    } 
                    if(STR_SYSTEM_PORT.equals(portInfo[0])){
                        ServicSocketPort = Integer.parseInt(portInfo[1]);
                        Log.i(TAG,DCCTAG +  "device_port " + nDeviceHdmiPort + " service socket port : " + ServicSocketPort);
                        creatSystemServiceClient(strDeviceIp, ServicSocketPort);
                    }

                    if(STR_USER_INFO_PORT.equals(portInfo[0])){
                        UserInfoSocketPort = Integer.parseInt(portInfo[1]);
                        Log.i(TAG,DCCTAG +  "device_port " + nDeviceHdmiPort + " userinfo socket port : " + UserInfoSocketPort);
                        creatUserInfoCollectClient(strDeviceIp, UserInfoSocketPort);
                    }
                    
                    if(STR_EVENT_PORT.equals(portInfo[0])){
                        int EventSocketPort = Integer.parseInt(portInfo[1]);
                        Log.i(TAG,DCCTAG +  "device_port " + nDeviceHdmiPort + " event socket port : " + EventSocketPort);
                        creatEventClient(strDeviceIp, EventSocketPort);
                    }

                    if(STR_SETTING_PORT.equals(portInfo[0])){
                        SettingSocketPort = Integer.parseInt(portInfo[1]);
                        Log.i(TAG,DCCTAG +  "device_port " + nDeviceHdmiPort + " setting socket port : " + SettingSocketPort);
                        creatSettingClient(strDeviceIp, SettingSocketPort);
                    }
                }
                
            } else {
                Log.i(TAG,DCCTAG +  nDeviceHdmiPort +" creat  socket Client failed because devicePort error");
            } 
        } else {
            Log.i(TAG,DCCTAG +  nDeviceHdmiPort +" creat  socket Client failed because IP error");
        }
    }

    private void creatHttpClient(String strIp, int nPort) {
        Log.i(TAG, DCCTAG + "start creat http Client");
    }
    
    private void creatSystemServiceClient(String strIp, int nPort) {
        Log.i(TAG, DCCTAG + "start creat System Service Client");
        mNetworkDCCSystemServiceClient.startSystemServiceClient(strIp, nPort);
    }
    
    private void creatSettingClient(String strIp, int nPort) {
        Log.i(TAG, DCCTAG + "start creat Setting Client");
        mNetworkDCCSettingClient.startSettingClient(strIp, nPort);
    }
    
    private void creatHeartBeatClient(String strIp, int nPort) {
        Log.i(TAG, DCCTAG + "start creat HeartBeat Client");
        mNetworkDCCHeartBeatClient.startHeartBeatClient(strIp, nPort);
    }
    
    private void creatEventClient(String strIp, int nPort) {
        Log.i(TAG, DCCTAG + "start creat Event Client");
        mNetworkDCCEventClient.startEventClient(strIp, nPort);
    }
    
    private void creatUserInfoCollectClient(String strIp, int nPort) {
        Log.i(TAG, DCCTAG + "start creat User Info Collect Client");
    }
    
}
