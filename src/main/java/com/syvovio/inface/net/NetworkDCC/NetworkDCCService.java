/*
 * Links a host TV to up to four dongle devices on HDMI ports, with one NetworkDCCConnectInstance
 * per port. CEC notifications from DCCManager and host Wi-Fi or soft-AP broadcasts feed one shared
 * flow. When a device on a port reports ready, the service binds the port to its instance. It then
 * either pushes the host's Wi-Fi or soft-AP credentials to the device or, once device and host
 * share an SSID, opens a socket to it. Binder clients send space-joined command strings to a
 * device, and replies come back as messages on a main-looper Handler that passes them to
 * registered callbacks.
 */
package com.syvovio.inface.net.NetworkDCC;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import com.syvovio.dmt.system.miscservice.CHMiscServiceBinder;
import com.syvovio.dmt.system.miscservice.models.DCCManager;
import com.syvovio.inface.net.NetworkDCC.DtvRecord.RecordDTV;
import com.syvovio.inface.net.NetworkDCC.HttpServer.WebServer;

import java.io.File;
import java.io.IOException;

public class NetworkDCCService  extends INetworkDCCService.Stub{
    private static final String TAG = "NetworkDCCService";
    private static final String DCCTAG = "DCCLOG ----- devuser ";

    /**
     * Separator for building command arguments and for splitting IP and SD info replies. Several
     * commands hard-code the same single space instead of this constant, so both must stay in
     * step.
     */
    public static final String SplitStr = " ";
    /**
     * Set to "true" only while nSource is 4 and nTopNum is above zero, and to "false" otherwise,
     * by both setCurrentSoure and setMenuTopActivityStatus.
     */
    public static final String TopActivitySystemProperty = "sys.topactivity.flag";
    public static final String SourceSystemProperty = "sys.source";
    /**
     * Holds one value for all ports: the last status passed to sendDCCStatusChanged, whichever
     * port it came from.
     */
    public static final String DeviceCECConnectStatusSystemProperty = "sys.device.connect.status";
    /**
     * Overwritten by creatSocketClient with the IP of the last port it was called for, even when
     * no instance is bound to that port.
     */
    public static final String DeviceIpSystemProperty = "sys.device.ip";

    /**
     * Port for the WebServer started in the constructor, which serves from /data.
     */
    public static final int tsServerPort = 8060;

    /**
     * These type codes are matched against data[0] of a DCCNotifyInfo callback. The port arrives
     * in data[1], and status values are read from data[3].
     */
    public static final int CHTV_CEC_DEVICE_TYPE_CONTECT_STATUS = 0;        //检测设备连接状态[0]
    public static final int CHTV_CEC_DEVICE_TYPE_DEVICE_NAME = 1;          //获取设备名称信息[1]
    public static final int CHTV_CEC_DEVICE_TYPE_WIFI_STATUS = 2;           //获取屏端已连接的WiFi状态[2]
    public static final int CHTV_CEC_DEVICE_TYPE_IP = 3;                    //获取屏端IP地址信息[3]
    public static final int CHTV_CEC_DEVICE_TYPE_BT_KEY_PRESSED = 4;       //获取屏端用户按键信息[4]
    public static final int CHTV_CEC_DEVICE_TYPE_BT_KEY_RELEASED = 5;      //获取屏端用户按键信息[5]
    public static final int CHTV_CEC_DEVICE_TYPE_USEDATA = 6;
    public static final int CHTV_CEC_DEVICE_TYPE_WIFI_PORT = 7;            //获取屏端连接的WIFI端口和状态信息[7]
    public static final int CHTV_CEC_DEVICE_TYPE_RECOVERY_RESULT = 8;      //恢复结果事件上报[8]

    public static final int CHTV_CEC_CB_TYPE_SOURCE_CHANGE = 9;			   //源切换事件上报
    public static final int CHTV_CEC_CB_TYPE_USB_INSERT = 10;			 //USB插拔状态

    public static final int CHTV_CEC_CB_TYPE_AUDIO_RECODER_STARTED = 11;


    /**
     * Compared with data[3] of a WIFI_STATUS callback; any other value counts as not connected.
     */
    public static final int CHTV_CEC_DEVICE_WIFI_DISCONNECTED = 0;
    public static final int CHTV_CEC_DEVICE_WIFI_CONNECTED= 1;

    /**
     * msg.what codes for serviceHandler. Only MSG_System_Server_CB, MSG_Device_SD_Info and
     * MSG_Hearbeat_Disconnect are handled; any other code is logged and otherwise dropped.
     */
    public static final int MSG_System_Server_CB = 0;
    public static final int MSG_Show_Result_CB = 1;
    public static final int MSG_Process_APP_Download_CB = 2;
    public static final int MSG_Start_APP_Install_CB = 3;
    public static final int MSG_Install_APP_Result_CB = 4;

    public static final int MSG_Get_Json_String = 5;
    public static final int MSG_Device_SD_Info = 6;
    public static final int MSG_Hearbeat_Connect = 7;
    public static final int MSG_Hearbeat_Disconnect = 8;

    public static final int DEVICE_SETTING_APP_ID = 0;
    public static final int DEVICE_MMP_APP_ID = 1;


    /**
     * nDeviceHdmiPort and strDeviceHdmiPort are parallel, and index i of
     * mNetworkDCCConnectInstance and DevcieSDInfo serves the same port. Loops run to MAX_CONNECT,
     * so HDMI_PORTS needs at least four entries.
     */
    private final int[] nDeviceHdmiPort = NetworkDCCUtils.HDMI_PORTS;
    private final String[] strDeviceHdmiPort = {"HDMI_PORT1", "HDMI_PORT2", "HDMI_PORT3", "HDMI_PORT4"};

    /**
     * One fixed slot per port index. A slot's bound devicePort is HDMI_INVALID_PORT while its
     * device is absent, and several lookups match on that bound port rather than on the index, so
     * commands to an unbound port reach no instance.
     */
    private NetworkDCCConnectInstance[] mNetworkDCCConnectInstance;
    private CHMiscServiceBinder sBinder = null;
    private NetworkDCCUtils mNetworkDCCServiceUtils;

    private RemoteCallbackList<INetworkDCCCallback> mCallbacks = new RemoteCallbackList<INetworkDCCCallback>();
    private Handler serviceHandler = null;
    private Context mContext = null;

    /**
     * Host network snapshots taken when a device reports ready. bDeviceNetworkConnect is written
     * by WIFI_STATUS callbacks and is only logged.
     */
    private boolean bHostWifiNetworkConnect = false;
    private boolean bHostSoftapOpen = false;
    private boolean bDeviceNetworkConnect = false;

    /**
     * Number of HDMI ports, one connect instance per port
     */
    private static final int MAX_CONNECT = 4;

    /**
     * Order matters. The handler must exist before the instances are built, because each instance
     * registers it at once. The CEC listener and receivers are registered after the array is
     * filled, so their callbacks always find instances. A web server start failure is only logged,
     * and DTV recording init runs either way.
     */
    public NetworkDCCService(Context context){
        Log.i(TAG, DCCTAG + "NetworkDCCService versiong 2015.02.04 START ......");

        mContext = context;

        initServiceHandler(mContext);

        mNetworkDCCConnectInstance = new NetworkDCCConnectInstance[MAX_CONNECT];
        for(int i = 0; i < MAX_CONNECT; i++){
            mNetworkDCCConnectInstance[i] = new NetworkDCCConnectInstance(context);
            mNetworkDCCConnectInstance[i].registerHandler(serviceHandler);
        }

        mNetworkDCCServiceUtils = NetworkDCCUtils.getInstance(mContext);
        sBinder = CHMiscServiceBinder.getInstance(mContext);

        Log.i(TAG, DCCTAG + "NetworkDCCService Register CEC Listener");
        sBinder.getDCCManager().registerNotifyLisenter(new NetDCCListener());

        registerAllBroadcast();

        try {
            WebServer webServer = new WebServer(mContext, new File("/data"), tsServerPort, "log.txt");
            webServer.start();
        } catch (IOException ex) {
            Log.i(TAG, DCCTAG + "Server could not start because of an " + ex.getClass());
            Log.i(TAG, DCCTAG + ex);
        }

        RecordDTV.getInstance(mContext).init();
    }

    /**
     * Dispatches on data[0]; length is not read. The cases that test a status read data[3], so
     * those notifications must carry at least four elements.
     */
    public class NetDCCListener implements DCCManager.DCCListener{
        public void DCCNotifyInfo(int length, int[] data){
            Log.i(TAG, DCCTAG + "callback NetDCCNotifyInfo type : " + data[0]);

            switch(data[0]){
                // Example: a device reports ready while host Wi-Fi is connected. If the device has
                // no network yet, it is sent the Wi-Fi credentials; otherwise a socket opens only
                // if its SSID matches the host's. Wi-Fi wins over soft AP, and with neither up the
                // port is only bound.
                case CHTV_CEC_DEVICE_TYPE_CONTECT_STATUS:
                    Log.i(TAG, DCCTAG + "callback device status : " + data[3]);
                    sendDCCStatusChanged(data[1], data[3]);
                    if(data[3] == NetworkDCCUtils.CHTV_CEC_DEVICE_STATUS_READY){
                        bHostWifiNetworkConnect = isWifiConnected(mContext);
                        bHostSoftapOpen = getwifiApState();
                        for(int i = 0; i < MAX_CONNECT; i++){
                            // Binds the slot whose fixed index matches the reporting port, so
                            // later lookups by bound port find it.
                            if(nDeviceHdmiPort[i] == data[1]){
                                mNetworkDCCConnectInstance[i].setDevicePort(nDeviceHdmiPort[i]);
                            }
                        }
                        Log.i(TAG, DCCTAG + "callback device hdmi_port " + data[1] + " connect and wifi " + (bHostWifiNetworkConnect ? "connected" : "disconnected"));
                        Log.i(TAG, DCCTAG + "callback device hdmi_port " + data[1] + " connect and softap " + (bHostSoftapOpen ? "connected" : "disconnected"));

                        if(bHostWifiNetworkConnect){
                            if(!mNetworkDCCServiceUtils.getCECDCCDeviceNetworkStatus(data[1])){
                                sendDCCWifiInfo(data[1]);
                            }else{
                                if(getDeviceAndHostLanStatus(data[1])){
                                    creatSocketClient(data[1]);
                                }
                            }
                        }else if(bHostSoftapOpen){
                            if(!mNetworkDCCServiceUtils.getCECDCCDeviceNetworkStatus(data[1])){
                                sendDCCSoftApInfo(data[1]);
                            }else{
                                if(getDeviceAndHostLanStatus(data[1])){
                                    creatSocketClient(data[1]);
                                }
                            }
                        }
                    }else{
                        // Any status other than ready is treated as a disconnect. Only the slot
                        // currently bound to that port is unbound and destroyed; a slot already at
                        // HDMI_INVALID_PORT is left as is.
                        Log.i(TAG, DCCTAG + "callback device disconnect " + data[1] + " case of : " + data[3]);
                        for(int i = 0; i < MAX_CONNECT; i++){
                            if(mNetworkDCCConnectInstance[i].getDevicePort() == data[1]){
                                mNetworkDCCConnectInstance[i].setDevicePort(NetworkDCCUtils.HDMI_INVALID_PORT);
                                mNetworkDCCConnectInstance[i].destroyDeviceInstance();
                                break;
                            }
                        }
                    }
                    break;
                case CHTV_CEC_DEVICE_TYPE_DEVICE_NAME:
                    // The name is stored only on a slot already bound to the port, so a name that
                    // arrives before the ready status is not kept.
                    for(int i = 0; i < MAX_CONNECT; i++){
                        if(mNetworkDCCConnectInstance[i].getDevicePort() == data[1]){
                            mNetworkDCCConnectInstance[i].setDeviceName(mNetworkDCCServiceUtils.getCECDCCDeviceName(data[1]));
                            Log.i(TAG, DCCTAG + "callback device name : " + mNetworkDCCServiceUtils.getCECDCCDeviceName(data[1]));
                            break;
                        }
                    }
                    break;
                case CHTV_CEC_DEVICE_TYPE_WIFI_STATUS:
                    // CEC readiness is re-queried from NetworkDCCUtils before acting, because a
                    // Wi-Fi report can come from a device that has since gone away.
                    bDeviceNetworkConnect = (data[3] == CHTV_CEC_DEVICE_WIFI_CONNECTED);

                    Log.i(TAG, DCCTAG + "callback device network connect status " + (bDeviceNetworkConnect ? "WIFI_CONNECTED" : "WIFI_DISCONNECTED"));
                    for(int i = 0; i < MAX_CONNECT; i++){
                        if(nDeviceHdmiPort[i] == data[1]){
                            if(mNetworkDCCServiceUtils.getCECDeviceConnect(data[1]) == NetworkDCCUtils.CHTV_CEC_DEVICE_STATUS_READY){
                                mNetworkDCCConnectInstance[i].setDevicePort(nDeviceHdmiPort[i]);
                                // The same-LAN flag is cleared and the socket stopped before the
                                // credentials are resent. The sendDCC*Info guards skip slots
                                // marked same-LAN, so without the reset nothing would be pushed.
                                if(data[3] == CHTV_CEC_DEVICE_WIFI_DISCONNECTED){
                                    mNetworkDCCConnectInstance[i].setDeviceAndHostLanStatus(false);
                                    mNetworkDCCConnectInstance[i].stopSocket();
                                    if(isWifiConnected(mContext)){
                                        sendDCCWifiInfo(data[1]);
                                    }else if(getwifiApState()){
                                        sendDCCSoftApInfo(data[1]);
                                    }else{
                                        Log.i(TAG, DCCTAG + " device wifi disconnect but host disconnect wifi and softap closed");
                                    }

                                }
                            }else{
                                // The device is no longer ready, so its slot is unbound and torn
                                // down just as on a CEC disconnect.
                                Log.i(TAG, DCCTAG + "callback wifi status, but device disconnected");
                                mNetworkDCCConnectInstance[i].setDevicePort(NetworkDCCUtils.HDMI_INVALID_PORT);
                                mNetworkDCCConnectInstance[i].destroyDeviceInstance();
                            }
                            break;
                        }
                    }
                    break;
                case CHTV_CEC_DEVICE_TYPE_IP:
                    Log.i(TAG, DCCTAG + "callback device ip : " + mNetworkDCCServiceUtils.getCECDCCDeviceIPInfo(data[1]));
                    break;
                case CHTV_CEC_DEVICE_TYPE_BT_KEY_PRESSED:
                    Log.i(TAG, DCCTAG + "callback device BT_KEY_PRESSED : ");
                    break;
                case CHTV_CEC_DEVICE_TYPE_BT_KEY_RELEASED:
                    Log.i(TAG, DCCTAG + "callback device BT_KEY_RELEASED : ");
                    break;
                case CHTV_CEC_DEVICE_TYPE_USEDATA:
                    Log.i(TAG, DCCTAG + "callback device USEDATA : ");
                    break;
                case CHTV_CEC_DEVICE_TYPE_WIFI_PORT:
                    String strDevicePort = mNetworkDCCServiceUtils.getCECDCCDeviceWIFIPort(data[1]);
                    Log.i(TAG, "devuser callback WIFI_PORT string : " + strDevicePort);

                    // getDeviceAndHostLanStatus recomputes the same-LAN flag from the device IP
                    // info. A different LAN pushes credentials (Wi-Fi first, then soft AP); the
                    // same LAN opens the socket.
                    if(!getDeviceAndHostLanStatus(data[1])){
                        if(isWifiConnected(mContext)){
                            sendDCCWifiInfo(data[1]);
                        }else if(getwifiApState()){
                            sendDCCSoftApInfo(data[1]);
                        }
                    }else{
                        creatSocketClient(data[1]);
                    }
                    break;
                case CHTV_CEC_DEVICE_TYPE_RECOVERY_RESULT:
                    Log.i(TAG, DCCTAG + "callback device RECOVERY_RESULT : ");
                    break;
                case CHTV_CEC_CB_TYPE_SOURCE_CHANGE:
                    Log.i(TAG, DCCTAG + "callback device CHTV_CEC_CB_TYPE_SOURCE_CHANGE : ");
                    break;
                case CHTV_CEC_CB_TYPE_USB_INSERT:
                    Log.i(TAG, DCCTAG + "callback device CHTV_CEC_CB_TYPE_USB_INSERT : " + data[3]);
                    // Any value other than 1 is reported to listeners as 0.
                    if(data[3] == 1){
                        sendDCCUsbPlugChanged(data[1], 1);
                    }else{
                        sendDCCUsbPlugChanged(data[1], 0);
                    }
                    break;
                case CHTV_CEC_CB_TYPE_AUDIO_RECODER_STARTED:
                    Log.i(TAG, DCCTAG + "callback device CHTV_CEC_CB_TYPE_AUDIO_RECODER_STARTED : ");
                    break;
            }
        }
    }

    private WifiStatusBroadcastReceiver mWifiReceiver = null;
    /**
     * Keeps the registered receiver objects so that unregistering can pass the same instances back
     * to the Context.
     */
    private ShowTopActivityBroadcastReceiver mShowTopActivityBroadcastReceiver = null;
    private HideTopActivityBroadcastReceiver mHideTopActivityBroadcastReceiver = null;
    private void registerAllBroadcast(){
        Log.i(TAG, DCCTAG + "NetworkDCCService Register wifiStatus Broadcast");
        registerWifiStatusChangedRecveiver();
        Log.i(TAG, DCCTAG + "NetworkDCCService Register top activity Broadcast");
        registerTopActivityStatusChangedReceiver();
    }

    private void unregisterAllBroadcast(){
        Log.i(TAG, DCCTAG + "NetworkDCCService unregister wifiStatus Broadcast");
        unregisterWifiStatusChangedRecveiver();
        Log.i(TAG, DCCTAG + "NetworkDCCService unregister top activity Broadcast");
        unregisterTopActivityStatusChangedReceiver();
    }

    private void registerWifiStatusChangedRecveiver() {
        // Removes any sticky Wi-Fi state broadcast before registering, so the new receiver is not
        // handed that old intent at once on registration.
        Intent intent2 = new Intent("android.net.wifi.STATE_CHANGE");
        mContext.removeStickyBroadcast(intent2);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        mContext.registerReceiver(new WifiStatusBroadcastReceiver(), filter);
    }

    private void unregisterWifiStatusChangedRecveiver() {
        if(mWifiReceiver != null) {
            try {
                mContext.unregisterReceiver(mWifiReceiver);
                mWifiReceiver = null;
            } catch(Exception ex) {
            }
        }
    }

    /**
     * On every Wi-Fi connect or soft-AP enable, rescans all port slots, so a device that became
     * ready while the host was offline is picked up now. Other Wi-Fi states are only logged, and
     * other AP states are ignored.
     */
    private class WifiStatusBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.DetailedState state = info.getDetailedState();
                Log.i(TAG, DCCTAG + "NETWORK_STATE_CHANGED_ACTION state  = " + state);

                if(state == NetworkInfo.DetailedState.CONNECTED){
                    Log.i(TAG, DCCTAG + "wifi status connected");
                    for(int i = 0; i < MAX_CONNECT; i++){
                        Log.i(TAG, DCCTAG + "get device " + strDeviceHdmiPort[i] +  " connect status " + mNetworkDCCServiceUtils.getCECDeviceConnect(nDeviceHdmiPort[i]));
                        // For a ready device: bind, re-broadcast the ready status, then push
                        // credentials if the device has no network or sits on another SSID, and
                        // otherwise open the socket. Unlike the CEC ready path, a different LAN
                        // here also triggers a resend.
                        if(getCECDeviceConnect(nDeviceHdmiPort[i])){
                            Log.i(TAG, DCCTAG + "wifi status connected and device " + strDeviceHdmiPort[i] + " connected");
                            mNetworkDCCConnectInstance[i].setDevicePort(nDeviceHdmiPort[i]);
                            sendDCCStatusChanged(nDeviceHdmiPort[i], NetworkDCCUtils.CHTV_CEC_DEVICE_STATUS_READY);
                            if(!mNetworkDCCServiceUtils.getCECDCCDeviceNetworkStatus(nDeviceHdmiPort[i])){
                                sendDCCWifiInfo(nDeviceHdmiPort[i]);
                            }else{
                                if(getDeviceAndHostLanStatus(nDeviceHdmiPort[i])){
                                    creatSocketClient(nDeviceHdmiPort[i]);
                                }else{
                                    sendDCCWifiInfo(nDeviceHdmiPort[i]);
                                }
                            }
                            continue;
                        }
                        // Readiness is read again instead of using an else, so a port found
                        // unready on this second read has its slot unbound.
                        if(!getCECDeviceConnect(nDeviceHdmiPort[i])){
                            Log.i(TAG, DCCTAG + "wifi status connected and device " + strDeviceHdmiPort[i] + " disconnected");
                            mNetworkDCCConnectInstance[i].setDevicePort(NetworkDCCUtils.HDMI_INVALID_PORT);
                        }
                    }
                }else{
                    Log.i(TAG, DCCTAG + "wifi status disconnected");
                }

            }else if(action.equals(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)) {
                // Only WIFI_AP_STATE_ENABLED acts. Disabling or failed AP states leave bindings
                // and sockets unchanged.
                int state = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_AP_STATE);
                if(state == WifiManager.WIFI_AP_STATE_ENABLED) {
                    Log.i(TAG, DCCTAG + "softap status enabled");
                    for(int i = 0; i < MAX_CONNECT; i++){
                        Log.i(TAG, DCCTAG + "get device " + strDeviceHdmiPort[i] +  " connect status " + mNetworkDCCServiceUtils.getCECDeviceConnect(nDeviceHdmiPort[i]));
                        if(getCECDeviceConnect(nDeviceHdmiPort[i])){
                            Log.i(TAG, DCCTAG + "softap status enabled and device " + strDeviceHdmiPort[i] + " connected");
                            mNetworkDCCConnectInstance[i].setDevicePort(nDeviceHdmiPort[i]);
                            sendDCCStatusChanged(nDeviceHdmiPort[i], NetworkDCCUtils.CHTV_CEC_DEVICE_STATUS_READY);
                            if(!mNetworkDCCServiceUtils.getCECDCCDeviceNetworkStatus(nDeviceHdmiPort[i])){
                                sendDCCSoftApInfo(nDeviceHdmiPort[i]);
                            }else{
                                if(getDeviceAndHostLanStatus(nDeviceHdmiPort[i])){
                                    creatSocketClient(nDeviceHdmiPort[i]);
                                }else{
                                    sendDCCSoftApInfo(nDeviceHdmiPort[i]);
                                }
                            }
                        }else{
                            Log.i(TAG, DCCTAG + "softap status enabled and device " + strDeviceHdmiPort[i] + " disconnected");
                            mNetworkDCCConnectInstance[i].setDevicePort(NetworkDCCUtils.HDMI_INVALID_PORT);
                        }
                    }
                }
            }

        }

    }

    /**
     * Each show broadcast raises nTopNum by one through setMenuTopActivityStatus, and each hide
     * lowers it; the from_which_app extra is only logged.
     */
    private class ShowTopActivityBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String appStr = intent.getStringExtra("from_which_app");
            Log.i(TAG, DCCTAG + "get ShowTopActivityBroadcastReceiver from " + appStr);
            setMenuTopActivityStatus(true);
        }

    }

    private class HideTopActivityBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String appStr = intent.getStringExtra("from_which_app");
            Log.i(TAG, DCCTAG + "get HideTopActivityBroadcastReceiver from " + appStr);
            setMenuTopActivityStatus(false);
        }

    }

    private void registerTopActivityStatusChangedReceiver() {
        // Show and hide use separate actions and receivers. Each receiver is created lazily and
        // reused if registration runs again.
        IntentFilter mIntentFilter = new IntentFilter("com.syvovio.system.suspend_app.show");
        if(mShowTopActivityBroadcastReceiver == null) {
            mShowTopActivityBroadcastReceiver = new ShowTopActivityBroadcastReceiver();
        }
        mContext.registerReceiver(mShowTopActivityBroadcastReceiver, mIntentFilter);

        IntentFilter mIntentFilter2 = new IntentFilter("com.syvovio.system.suspend_app.hide");
        if(mHideTopActivityBroadcastReceiver == null) {
            mHideTopActivityBroadcastReceiver = new HideTopActivityBroadcastReceiver();
        }
        mContext.registerReceiver(mHideTopActivityBroadcastReceiver, mIntentFilter2);
    }

    /**
     * Unregister failures are swallowed, and in that case the field keeps its receiver.
     */
    private void unregisterTopActivityStatusChangedReceiver() {
        if(mShowTopActivityBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(mShowTopActivityBroadcastReceiver);
                mShowTopActivityBroadcastReceiver = null;
            } catch(Exception ex) {
            }
        }
        if(mHideTopActivityBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(mHideTopActivityBroadcastReceiver);
                mHideTopActivityBroadcastReceiver = null;
            } catch(Exception ex) {
            }
        }
    }

    /**
     * True only in WIFI_AP_STATE_ENABLED; enabling, disabling and failed states all count as off.
     */
    private boolean getwifiApState(){
        WifiManager mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        int wifistate = mWifiManager.getWifiApState();
        if(wifistate == WifiManager.WIFI_AP_STATE_ENABLED){
            return true;
        }
        return false;
    }

    /**
     * Needs Wi-Fi to be both available and connected. A null context or missing Wi-Fi NetworkInfo
     * yields false.
     */
    private boolean isWifiConnected(Context context){
        if(context != null){
            ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(mWiFiNetworkInfo != null){
                Log.i(TAG, DCCTAG + " mWiFiNetworkInfo.isAvailable() : " + mWiFiNetworkInfo.isAvailable());
                Log.i(TAG, DCCTAG + " mWiFiNetworkInfo.isConnected() : " + mWiFiNetworkInfo.isConnected());
                if(mWiFiNetworkInfo.isAvailable() && mWiFiNetworkInfo.isConnected()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports only availability, not whether ethernet is connected.
     */
    private boolean isEthernetConnected(Context context){
        if(context != null){
            ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mEthernetNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if(mEthernetNetworkInfo != null){
                return mEthernetNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Sends the broadcast and also records the status in a single system property shared by all
     * ports.
     */
    private void sendDCCStatusChanged(int devicePort, int deviceStatus){
        Intent intent = new Intent();
        intent.putExtra("dcc_device_port", devicePort);
        intent.putExtra("dcc_device_status", deviceStatus);
        intent.setAction("network.dcc.device.changed");
        mContext.sendBroadcast(intent);
        SystemProperties.set(DeviceCECConnectStatusSystemProperty, String.valueOf(deviceStatus));
    }
    private void sendDCCUsbPlugChanged(int devicePort, int usbPlugStatus) {
        Intent intent = new Intent();
        intent.putExtra("dcc_device_port", devicePort);
        intent.putExtra("dcc_device_usb_status", usbPlugStatus);
        // Receivers must use this action string exactly as written.
        intent.setAction("netwrok.dcc.usb.flash.plug");
        mContext.sendBroadcast(intent);
    }

    /**
     * Reduces the utils status to ready or not. The log line queries the status separately from
     * the check that decides the result.
     */
    private boolean getCECDeviceConnect(int devicePort){
        Log.i(TAG, DCCTAG + "get device " + devicePort +  " connect status " + mNetworkDCCServiceUtils.getCECDeviceConnect(devicePort));
        if(NetworkDCCUtils.CHTV_CEC_DEVICE_STATUS_READY == mNetworkDCCServiceUtils.getCECDeviceConnect(devicePort)){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Looks up the slot by fixed port index and binds it. Credentials are pushed only if the slot
     * is not marked same-LAN and host Wi-Fi is connected at this moment; an unknown port does
     * nothing.
     */
    private void sendDCCWifiInfo(int devicePort){
        for(int i = 0; i < MAX_CONNECT; i++){
            if(nDeviceHdmiPort[i] == devicePort){
                mNetworkDCCConnectInstance[i].setDevicePort(nDeviceHdmiPort[i]);

                Log.i(TAG, DCCTAG + "device connected, wifi in same LAN :" + mNetworkDCCConnectInstance[i].getDeviceAndHostLanStatus() + ", wifi isConnect : " + isWifiConnected(mContext));
                if(!mNetworkDCCConnectInstance[i].getDeviceAndHostLanStatus() && isWifiConnected(mContext)){
                    mNetworkDCCConnectInstance[i].sendDCCWifiInfo();
                }
                break;
            }
        }
    }

    /**
     * Soft-AP counterpart of sendDCCWifiInfo. It pushes only if the slot is not marked same-LAN
     * and the AP is enabled now.
     */
    private void sendDCCSoftApInfo(int devicePort){
        for(int i = 0; i < MAX_CONNECT; i++){
            if(nDeviceHdmiPort[i] == devicePort){
                mNetworkDCCConnectInstance[i].setDevicePort(nDeviceHdmiPort[i]);

                Log.i(TAG, DCCTAG + "device connected softap in same LAN :" + mNetworkDCCConnectInstance[i].getDeviceAndHostLanStatus() + ", softAp isOpen : " + getwifiApState());
                if(!mNetworkDCCConnectInstance[i].getDeviceAndHostLanStatus() && getwifiApState()){
                    mNetworkDCCConnectInstance[i].sendDCCSoftApInfo();
                }
                break;
            }
        }
    }

    private void creatSocketClient(int devicePort){
        // The property is written before the lookup, and the socket is created only on the first
        // slot already bound to devicePort.
        SystemProperties.set(DeviceIpSystemProperty, mNetworkDCCServiceUtils.getCECDCCDeviceIP(devicePort));

        for(int i = 0; i < MAX_CONNECT; i++){
            if(mNetworkDCCConnectInstance[i].getDevicePort() == devicePort){
                Log.i(TAG, DCCTAG + strDeviceHdmiPort[i] + " start creat sock communication " + i);
                mNetworkDCCConnectInstance[i].creatSocketClient();
                break;
            }
        }
    }

    private void setDeviceAndHostLanStatus(int devicePort) {
        for(int i = 0; i < MAX_CONNECT; i++){
            if(mNetworkDCCConnectInstance[i].getDevicePort() == devicePort){

                //解析ip判断网络是否相同
                String[] ipInfo = mNetworkDCCServiceUtils.getCECDCCDeviceIPInfo(devicePort).split(SplitStr);         //1:SSID
                Log.i(TAG, DCCTAG + " getCECDCCDeviceIPInfo(" + devicePort + ") : " + mNetworkDCCServiceUtils.getCECDCCDeviceIPInfo(devicePort));
                if(ipInfo.length > 1){
                    Log.i(TAG, DCCTAG + " ipInfo[1] " + ipInfo[1]);
                    Log.i(TAG, DCCTAG + " mNetworkDCCServiceUtils.getWifiCurrentEssid() " + mNetworkDCCServiceUtils.getWifiCurrentEssid());
                    Log.i(TAG, DCCTAG + " mNetworkDCCServiceUtils.getSoftApSSID() " + mNetworkDCCServiceUtils.getSoftApSSID());
                    Log.i(TAG, DCCTAG + " isWifiConnected(mContext) " + isWifiConnected(mContext));
                    Log.i(TAG, DCCTAG + " getwifiApState() " + isWifiConnected(mContext));

                    if(isWifiConnected(mContext) && ipInfo[1].equals(mNetworkDCCServiceUtils.getWifiCurrentEssid())){
                        Log.i(TAG, DCCTAG + "device and host connect wifi in same LAN");
                        mNetworkDCCConnectInstance[i].setDeviceAndHostLanStatus(true);
                    }else if(getwifiApState() && ipInfo[1].equals(mNetworkDCCServiceUtils.getSoftApSSID())){
                        Log.i(TAG, DCCTAG + "device and host connect softap in same LAN");
                        mNetworkDCCConnectInstance[i].setDeviceAndHostLanStatus(true);
                    }else{
                        Log.i(TAG, DCCTAG + "device and host in different LAN");
                        mNetworkDCCConnectInstance[i].setDeviceAndHostLanStatus(false);
                    }
                }else{
                    // Fewer than two tokens means no SSID to compare, so the slot is marked as on
                    // a different LAN.
                    Log.i(TAG, DCCTAG + "device and host in different LAN, ipInfo.length < 2 ");
                    mNetworkDCCConnectInstance[i].setDeviceAndHostLanStatus(false);
                }
                break;
            }
        }
    }

    /**
     * Always recomputes the flag before reading it, so callers see the current SSID match. Returns
     * false when no slot is bound to the port.
     */
    private boolean getDeviceAndHostLanStatus(int devicePort) {
        setDeviceAndHostLanStatus(devicePort);
        for(int i = 0; i < MAX_CONNECT; i++){
            if(mNetworkDCCConnectInstance[i].getDevicePort() == devicePort){
                return mNetworkDCCConnectInstance[i].getDeviceAndHostLanStatus();

            }
        }
        return false;
    }

    /**
     * Null callbacks are ignored. RemoteCallbackList keeps a callback only once, however often it
     * is registered, and drops it when its process dies.
     */
    public void registerCallback(INetworkDCCCallback cb) throws RemoteException {
        if(cb != null){
            mCallbacks.register(cb);
        }
    }


    public void unregisterCallback(INetworkDCCCallback cb) throws RemoteException {
        if(cb != null){
            mCallbacks.unregister(cb);
        }

    }

    /**
     * beginBroadcast must always be paired with finishBroadcast. A RemoteException from one client
     * is logged, and the remaining clients still receive cmdStr.
     */
    private void dealNetworkDCCServiceCB(String cmdStr){
        int n = mCallbacks.beginBroadcast();
        Log.i(TAG, DCCTAG + "mCallbacks.beginBroadcast() is " + n);
        for (int i = 0; i < n; i++) {
            try {
                mCallbacks.getBroadcastItem(i).dealNetworkDCCServiceCB(cmdStr);
            } catch (RemoteException e) {
                Log.e(TAG, DCCTAG + e);
            }
        }

        mCallbacks.finishBroadcast();
    }

    /**
     * Latest SD info text per port index. An entry stays null until the first MSG_Device_SD_Info
     * for that port.
     */
    private String[] DevcieSDInfo = new String[MAX_CONNECT];

    private void initServiceHandler(Context mContext){
        // Built on the main looper, so messages from the connect instances are handled on the main
        // thread, one at a time.
        serviceHandler = new Handler(mContext.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, DCCTAG + "handle message obj : " + msg.obj);
                switch(msg.what){
                    case MSG_System_Server_CB:
                        dealNetworkDCCServiceCB((String)msg.obj);
                        break;
                    case MSG_Device_SD_Info:
                        // Expects "port x rest..." with a decimal port first. Example: "3 7 12G
                        // 4G" splits into four tokens, passes the length check, and if 3 is a
                        // listed port its entry becomes "12G 4G".
                        String[] strArry = ((String)msg.obj).split(SplitStr);
                        if(strArry.length > 2) {
                            for(int i = 0; i < MAX_CONNECT; i++) {
                                if(nDeviceHdmiPort[i] == Integer.parseInt(strArry[0])) {
                                    // Skips the first two tokens and their two separators, so the
                                    // stored text keeps any spaces in the rest.
                                    DevcieSDInfo[i] = ((String)msg.obj).substring(strArry[0].length() + 1 + strArry[1].length() + 1);
                                    break;
                                }
                            }
                        }
                        break;
                    case MSG_Hearbeat_Disconnect:
                        // Destroys the slot's device instance by fixed index but leaves its bound
                        // port as is, unlike the CEC disconnect path, which also resets it to
                        // HDMI_INVALID_PORT.
                        int devicePort = msg.arg1;
                        Log.i(TAG, DCCTAG + "MSG_Hearbeat_Disconnect devicePort : " + devicePort);
                        for(int i = 0; i < MAX_CONNECT; i++) {
                            if(nDeviceHdmiPort[i] == devicePort) {
                                mNetworkDCCConnectInstance[i].destroyDeviceInstance();
                                break;
                            }
                        }

                        break;

                }
            }
        };

    }





    /****************	NetworkDCCService interface for dongle hehavior		****************/

    @Override
    public void startDeviceAPP(int devicePort, String pkgname) {
        // Commands are one space-joined line. This method, startRecommendation and
        // startDeviceNotification also switch DCCManager to the DCC input source after sending.
        String strCmd = "CMD_START_APK" + SplitStr + pkgname;
        sendSystemServiceCmd(devicePort, strCmd);
        sBinder.getDCCManager().startDCCInputSource();
    }

    @Override
    public void downloadDeviceAPP(int devicePort, String pkgname, String url) {
        String strCmd = "CMD_DOWNLOAD_APK" + SplitStr + pkgname + SplitStr + url;
        sendSystemServiceCmd(devicePort, strCmd);
    }

    @Override
    public void downloadDeviceAPPResume(int devicePort, String pkgname) {
        String strCmd = "CMD_DOWNLOAD_APK_RESUME" + SplitStr + pkgname;
        sendSystemServiceCmd(devicePort, strCmd);
    }

    @Override
    public void downloadDeviceAPPPause(int devicePort, String pkgname) {
        String strCmd = "CMD_DOWNLOAD_APK_PAUSE" + SplitStr + pkgname;
        sendSystemServiceCmd(devicePort, strCmd);
    }

    @Override
    public void downloadDeviceAPPDelete(int devicePort, String pkgname) {
        String strCmd = "CMD_DOWNLOAD_APK_DELETE" + SplitStr + pkgname;
        sendSystemServiceCmd(devicePort, strCmd);
    }

    @Override
    public String getDeviceSDMemory(int devicePort)//得到内存卡信息
    {
        // Sends a fresh storage request but does not wait for it, so the return value is whatever
        // an earlier MSG_Device_SD_Info stored. Returns null before any reply and for a port that
        // is not listed.
        for(int i = 0; i < MAX_CONNECT; i++) {
            if(devicePort == nDeviceHdmiPort[i]) {
                sendSystemServiceCmd(devicePort, "CMD_DEVICE_STORAGE_INFO");
                Log.i(TAG, DCCTAG + "get device sd memory : " + DevcieSDInfo[i]);
                return DevcieSDInfo[i];
            }
        }
        return null;
    }

    @Override
    public boolean getSocketConnectStatus(int devicePort)//得到socket链接状态信息
    {
        // Matches by fixed port index, so the result is that slot's socket state even if the slot
        // is unbound. Returns false for a port that is not listed.
        for(int i = 0; i < MAX_CONNECT; i++) {
            if(devicePort == nDeviceHdmiPort[i]) {
                Log.i(TAG, DCCTAG + "get " + devicePort + " socket connect status : " + mNetworkDCCConnectInstance[i].getSocketConnectStatus());
                return mNetworkDCCConnectInstance[i].getSocketConnectStatus();
            }
        }
        return false;
    }

    @Override
    public void installDeviceAPP(int devicePort, String pkgname) {
        String strCmd = "CMD_INSTALL_APK_APPSTORE" + SplitStr + pkgname;
        sendSystemServiceCmd(devicePort, strCmd);
    }

    @Override
    public synchronized void uninstallDeviceAPP(int devicePort, String pkgname) {
        // The method is synchronized and sleeps 50 ms, so back-to-back uninstalls are spaced at
        // least 50 ms apart. The lock also holds off setCurrentSoure and setMenuTopActivityStatus
        // during the pause.
        String strCmd = "CMD_UNINSTALL_APK" + SplitStr + pkgname;
        sendSystemServiceCmd(devicePort, strCmd);
        SystemClock.sleep(50);
    }


    @Override
    public void startRecommendation(int devicePort, String pkgname, String linkCode) {
        String strCmd = "CMD_START_RECOMMENDATION" + " " + pkgname + " " + linkCode;
        sendSystemServiceCmd(devicePort, strCmd);
        sBinder.getDCCManager().startDCCInputSource();

    }

    @Override
    public void startDeviceNotification(int devicePort, int notifyUid) {
        String strCmd = "CMD_START_NOTIFICATION" + " " + notifyUid;
        sendSystemServiceCmd(devicePort, strCmd);
        sBinder.getDCCManager().startDCCInputSource();
    }

    @Override
    public void setDeviceSetting(int devicePort, String jsonStr)//设置dongle设置系统信息
    {
        String strCmd = "CMD_SET_SETTING" + " " + jsonStr;
        // Goes through the instance's sendSettingCmd rather than sendSystemServiceCmd, unlike
        // every other command here.
        sendSettingCmd(devicePort, strCmd);
    }

    @Override
    public void sendDTVRecordInfo(int devicePort, int type, String tsName, String url, int num) {
        String strCmd = "CMD_DTV_RECORD" + " " + type + " " + tsName + " " + url + " " + num;
        sendSystemServiceCmd(devicePort, strCmd);
    }

    /**
     * nSource starts at 5. The top-activity state is true only when nSource is 4 and nTopNum is
     * above zero.
     */
    private int nSource = 5;
    private int nTopNum = 0;
    @Override
    public synchronized void setCurrentSoure(int src) {
        // Stores the source and then reapplies the top-activity rule, so a pending menu count
        // takes effect as soon as the source becomes 4.
        nSource = src;

        SystemProperties.set(SourceSystemProperty, String.valueOf(nSource));

        if((nSource == 4) && (nTopNum > 0)) {
            sBinder.getDCCManager().setMenuTopActivityStatus(true);
            SystemProperties.set(TopActivitySystemProperty, "true");
        }
        else {
            sBinder.getDCCManager().setMenuTopActivityStatus(false);
            SystemProperties.set(TopActivitySystemProperty, "false");
        }
    }

    @Override
    public synchronized void setMenuTopActivityStatus(boolean isTop) {
        Log.i(TAG, DCCTAG + "call setMenuTopActivityStatus PID : " + Binder.getCallingPid());
        Log.i(TAG, DCCTAG + "setMenuTopActivityStatus isTop : " + isTop);
        // nTopNum counts show calls minus hide calls and never drops below zero. Example: show,
        // show, hide leaves 1, so the menu stays on show; an extra hide at 0 is ignored.
        if(isTop) {
            nTopNum++;
        }
        else {
            if(nTopNum > 0) {
                nTopNum--;
            }
        }

        Log.i(TAG, DCCTAG + "set Menu Top Activity Status nTopNum : " + nTopNum + ", nSource : " + nSource);
        if(nTopNum > 0) {
            sBinder.getDCCManager().setMenuOnShowStatus(1);//设置投影源on Show状态
            Log.i(TAG, DCCTAG + "setMenuOnShowStatus(1)");
        } else {
            sBinder.getDCCManager().setMenuOnShowStatus(0);//设置投影源on Show状态
            Log.i(TAG, DCCTAG + "setMenuOnShowStatus(0)");
        }

        if((nSource == 4) && (nTopNum > 0)){
            sBinder.getDCCManager().setMenuTopActivityStatus(true);
            SystemProperties.set(TopActivitySystemProperty, "true");
        }else{
            sBinder.getDCCManager().setMenuTopActivityStatus(false);
            SystemProperties.set(TopActivitySystemProperty, "false");
        }
    }

    @Override
    public boolean getMenuTopActivityStatus() {
        Log.i(TAG, DCCTAG + "getMenuTopActivityStatus nSource = " + nSource + " ,nTopNum = " + nTopNum);
        // Computes the same rule as the property from the fields instead of reading the property
        // back.
        if((nSource == 4) && (nTopNum > 0)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getDeviceWindowWidth(int devicePort) {
        // Fixed values for every port; devicePort is not read.
        return 1920;
    }

    @Override
    public int getDeviceWindowHeight(int devicePort) {
        return 1080;
    }


    private void sendSystemServiceCmd(int devicePort, String strCmd){
        Log.i(TAG, DCCTAG + "Send SystemService Cmd devicePort " + devicePort + " strCmd " + strCmd);
        // Null or empty commands are dropped. The loop has no break, so every slot bound to the
        // port gets the command; an unbound port gets nothing.
        if(strCmd != null && !strCmd.equals("")) {
            for(int i = 0; i < MAX_CONNECT; i++){
                if(mNetworkDCCConnectInstance[i].getDevicePort() == devicePort){
                    mNetworkDCCConnectInstance[i].sendSystemServiceCmd(strCmd);
                }
            }
        }
    }

    private void sendSettingCmd(int devicePort, String strCmd){
        Log.i(TAG, DCCTAG + "Send Setting Cmd devicePort " + devicePort + " strCmd " + strCmd);
        // Same matching as sendSystemServiceCmd, but delivery goes through each bound slot's
        // sendSettingCmd.
        if(strCmd != null && !strCmd.equals("")) {
            for(int i = 0; i < MAX_CONNECT; i++){
                if(mNetworkDCCConnectInstance[i].getDevicePort() == devicePort){
                    mNetworkDCCConnectInstance[i].sendSettingCmd(strCmd);
                }
            }
        }
    }
}
