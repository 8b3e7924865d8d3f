/*
 * Wraps two routes to per-port devices: direct CEC calls through the DCC manager of a misc-service
 * binder, and binder calls to a system service registered as "NetworkDCCService". It also reads
 * the wifi and soft AP details that are handed to those devices. getInstance returns one
 * process-wide instance and looks the service up again whenever the earlier lookup found nothing.
 * Each service wrapper also retries the lookup after a miss, so a call made before the service
 * exists fails while a later one can succeed. dealNetworkDCCServiceCB parses space-separated event
 * strings and passes them to at most one general listener and one settings listener, both held in
 * static fields and sharing a single callback object registered with the service.
 */
package com.syvovio.inface.net.NetworkDCC;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.format.Formatter;
import android.util.Log;

import com.syvovio.dmt.system.miscservice.CHMiscServiceBinder;
import com.syvovio.dmt.system.miscservice.models.DCCManager;
import com.syvovio.inface.net.DataPreference;

public class NetworkDCCUtils {
    private static final String TAG = "NetworkDCCUtils";
    /**
     * Prefix added to most log messages of this class.
     */
    private static final String DCCTAG = "DCCLOG ----- devuser ";
    public final static String Network_DCC_DEVICE_SYNC_POSTER_BROADCAST 		= "network.dcc.device.sync.poster.broadcast";
    public final static String Network_DCC_DEVICE_SYNC_VIDEO_POSTER_BROADCAST 	= "network.dcc.device.sync.video.poster.broadcast";
    public final static String Network_DCC_DEVICE_CHANGED_BROADCAST 		= "network.dcc.device.changed";
    public final static String Network_DCC_CS_CREAT_BROADCAST 				= "netwrok.dcc.cs.creat";
    public final static String Network_DCC_USB_FLASH_PLUG_BROADCAST			= "netwrok.dcc.usb.flash.plug";
    public final static String Network_DCC_SHOW_TOP_ACTIVITY_BROADCAST = "com.syvovio.system.suspend_app.show";
    public final static String Network_DCC_HIDE_TOP_ACTIVITY_BROADCAST = "com.syvovio.system.suspend_app.hide";

    public final static String Network_DCC_Device_Port 				= "dcc_device_port";
    public final static String Network_DCC_Device_Status 			= "dcc_device_status";

    /**
     * Extra key grouped with the two values below, 1 for in and 0 for out.
     */
    public final static String Network_DCC_Device_Usb_Status			= "dcc_device_usb_status";
    public final static int Network_DCC_Device_Usb_In				= 1;
    public final static int Network_DCC_Device_Usb_Out				= 0;

    /**
     * Extra key grouped with the two result values below, 1 for success and 0 for failure.
     */
    public final static String Network_DCC_CS_Status 				= "dcc_cs_status";
    public final static int Network_DCC_CS_CREAT_SUCCESSED			= 1;
    public final static int Network_DCC_CS_CREAT_FAILED				= 0;

    public final static String CMD_DOWNLOAD_APK				= "CMD_DOWNLOAD_APK";
    public final static String CMD_DOWNLOAD_APK_PROGRESS	= "CMD_DOWNLOAD_APK_PROGRESS";
    public final static String CMD_DOWNLOAD_APK_RESUME		= "CMD_DOWNLOAD_APK_RESUME";
    public final static String CMD_DOWNLOAD_APK_PAUSE		= "CMD_DOWNLOAD_APK_PAUSE";
    public final static String CMD_DOWNLOAD_APK_DELETE		= "CMD_DOWNLOAD_APK_DELETE";
    public final static String CMD_DOWNLOAD_APK_COMPLETE	= "CMD_DOWNLOAD_APK_COMPLETE";

    public final static String CMD_INSTALL_APK_APPSTORE     = "CMD_INSTALL_APK_APPSTORE";
    public final static String CMD_INSTALL_APK_RESULT_APPSTORE         = "CMD_INSTALL_APK_RESULT_APPSTORE";

    public final static String CMD_DEVICE_INSTALL_APP_START			= "CMD_DEVICE_INSTALL_APK_START";
    public final static String CMD_DEVICE_STORAGE_INFO				= "CMD_DEVICE_STORAGE_INFO";

    public final static String CMD_SYNC_APPLIST				= "CMD_SYNC_APPLIST";
    public final static String CMD_START_APK				= "CMD_START_APK";
    public final static String CMD_TERMINAL_APK				= "CMD_TERMINAL_APK";
    public final static String CMD_UNINSTALL_APK			= "CMD_UNINSTALL_APK";
    public final static String CMD_START_RECOMMENDATION		= "CMD_START_RECOMMENDATION";
    public final static String CMD_SYNC_POSTER_REFRESH		= "CMD_SYNC_POSTER";
    public final static String CMD_SYNC_VIDEO_POSTER		= "CMD_SYNC_VIDEO_POSTER";
    public final static String CMD_SYNC_RECOMLIST			= "CMD_SYNC_RECOMLIST";
    /**
     * dealNetworkDCCServiceCB compares token 2 of an install-result event with this exact string.
     */
    public final static String CMD_DEVICE_INSTALL_APK_COMPLETE	= "CMD_DEVICE_INSTALL_APK_COMPLETE";
    public final static String CMD_DEVICE_INSTALL_APK_FAILED	= "CMD_DEVICE_INSTALL_APK_FAILED";
    public final static String CMD_DEVICE_NOTIFICATION			= "CMD_DEVICE_NOTIFICATION";
    public final static String CMD_START_NOTIFICATION			= "CMD_START_NOTIFICATION";
    public final static String CMD_BT_GAMEPAD_CONNECT			= "CMD_BT_GAMEPAD_CONNECT";
    public final static String CMD_BT_GAMEPAD_DISCONNECT		= "CMD_BT_GAMEPAD_DISCONNECT";
    public final static String CMD_USBDISK_CONNECT				= "CMD_USBDISK_CONNECT";
    public final static String CMD_USBDISK_DISCONNECT			= "CMD_USBDISK_DISCONNECT";
    public final static String CMD_GET_SETTING						= "CMD_GET_SETTING";
    public final static String CMD_SET_SETTING						= "CMD_SET_SETTING";
    public final static String CMD_DEVICE_INFO					= "CMD_DEVICE_INFO";
    public final static String CMD_DTV_RECORD					= "CMD_DTV_RECORD";

    /**
     * Port identifiers step by 16, so port n is n * 16 for n from 1 to 4; HDMI_INVALID_PORT takes
     * the next step, 80, outside that set.
     */
    public final static int HDMI_PORT1 =  16;
    public final static int HDMI_PORT2 =  32;
    public final static int HDMI_PORT3 =  48;
    public final static int HDMI_PORT4 =  64;
    public final static int HDMI_INVALID_PORT = 80;
    /**
     * HDMI_PORTS lists the four ports in order, so its length equals HDMI_PORT_COUNT and index i
     * holds port i + 1.
     */
    public final static int HDMI_PORT_COUNT = 4;
    public final static int[] HDMI_PORTS = {
            HDMI_PORT1,
            HDMI_PORT2,
            HDMI_PORT3,
            HDMI_PORT4,
    };

    /**
     * Six consecutive status codes, 250 to 255, one name per value.
     */
    public static final int CHTV_CEC_DEVICE_STATUS_BOOTING = 250;
    public static final int CHTV_CEC_DEVICE_STATUS_READY = 251;
    public static final int CHTV_CEC_DEVICE_STATUS_STANDBY = 252;
    public static final int CHTV_CEC_DEVICE_STATUS_RECOVERY = 253;
    public static final int CHTV_CEC_DEVICE_STATUS_CONNECTING = 254;
    public static final int CHTV_CEC_DEVICE_STATUS_UNCONNECTED = 255;

    private Context mContext;
    /**
     * Static although it is set in the constructor; the wifi helpers read it, so they depend on
     * the single instance having been built first.
     */
    private static WifiManager mWifiManager;
    /**
     * The shared instance, created and repaired only inside getInstance while the class lock is
     * held.
     */
    private static NetworkDCCUtils mNetworkDCCUtils = null;
    private DataPreference saveV;

    /**
     * Binder proxy to NetworkDCCService; it is null when the lookup found no service, and every
     * wrapper checks for that before calling.
     */
    private INetworkDCCService mService;
    /**
     * Supplies the DCCManager for CEC-side calls and the panel misc object for the MAC address; it
     * is never null-checked here.
     */
    private CHMiscServiceBinder sBinder;

    /**
     * Builds the instance on the first call and keeps that call's context; later calls ignore
     * their context and, if the service proxy is still null, look the service up again. The check
     * and the creation both run under the class lock, so two threads cannot build two instances.
     * The pid log runs after the lock is released.
     */
    public static NetworkDCCUtils getInstance(Context context) {
        synchronized (NetworkDCCUtils.class) {

            if (mNetworkDCCUtils == null) {
                Log.d(TAG, DCCTAG + "Create NetworkDCCUtils");
                mNetworkDCCUtils = new NetworkDCCUtils(context);
            } else if (mNetworkDCCUtils.mService == null) {
                Log.d(TAG, DCCTAG + "get NetworkDCCUtils, but servece is null");
                IBinder b = ServiceManager.getService("NetworkDCCService");
                mNetworkDCCUtils.mService = INetworkDCCService.Stub.asInterface(b);
            }
        }

        Log.i(TAG, DCCTAG + "call NetworkDCCUtils.getInstance() pid : " + Binder.getCallingPid());

        return mNetworkDCCUtils;
    }

    /**
     * Runs once per process. The generated asInterface returns null for a null binder, so mService
     * may start out null, and getInstance or initService repair that later. The other fields set
     * here are never fetched again.
     */
    private NetworkDCCUtils(Context context) {

        mContext = context;

        IBinder b = ServiceManager.getService("NetworkDCCService");
        mService = INetworkDCCService.Stub.asInterface(b);
        saveV = DataPreference.getInstance(mContext);
        sBinder = CHMiscServiceBinder.getInstance(mContext);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Retries the lookup without waiting. The caller still reports failure for the current call,
     * and only later calls see the new proxy.
     */
    private void initService() {
        if(mService == null){
            IBinder b = ServiceManager.getService("NetworkDCCService");
            mService = INetworkDCCService.Stub.asInterface(b);
        }
    }

    public int getCECDeviceConnect(int devicePort) {
        return sBinder.getDCCManager().getCECConnectStatus(devicePort);
    }

    public String getCECDCCDeviceIP(int devicePort) {
        String DeviceIPInfo = getCECDCCDeviceIPInfo(devicePort);
        // Keeps only the text before the first space, so info "x y" yields "x"; a string without a
        // space is returned whole.
        String DeviceIP = DeviceIPInfo.split(" ")[0];

        Log.i(TAG, DCCTAG + "getCECDCCDeviceIP : " + DeviceIP);

        return DeviceIP;
    }


    public String getCECDCCDeviceIPInfo(int devicePort) {
        return sBinder.getDCCManager().getCECDeviceIP(devicePort);
    }

    public String getCECDCCDeviceWIFIPort(int devicePort) {
        return sBinder.getDCCManager().getDeviceWIFIPort(devicePort);
    }


    public String getCECDCCDeviceName(int devicePort) {
        return sBinder.getDCCManager().getCECDeviceName(devicePort);
    }

    public boolean getCECDCCDeviceNetworkStatus(int devicePort) {
        return sBinder.getDCCManager().getCECWifiStatus(devicePort);
    }

    public void sendDCCNetworkType(int devicePort, int netType) {
        sBinder.getDCCManager().setHostNetType(devicePort, netType);
    }

    /**
     * Sends the connected network's password type, SSID and password to the device over CEC.
     */
    public void sendDCCWifiInfo(int devicePort) {
        // Looks for the saved network whose id matches the current connection. If several matched,
        // the last one would win. With no match, config stays null and the network is sent as open
        // with an empty password.
        int networkId = mWifiManager.getConnectionInfo().getNetworkId();
        WifiConfiguration config = null;
        for (WifiConfiguration c : mWifiManager.getConfiguredNetworks()) {
            if (c.networkId == networkId) {
                config = c;
            }
        }
        int type = WifiConfiguration.SECURITY_TYPE_OPEN;
        String password = "";
        // PSK is tested before WEP, so a config that allows WPA_PSK is sent as PSK even when a WEP
        // key is also set. Stored keys may carry surrounding quotes, which unquote strips.
        if (config != null && config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            type = WifiConfiguration.SECURITY_TYPE_PSK;
            password = unquote(config.preSharedKey);
        } else if (config != null && config.wepKeys[0] != null) {
            type = WifiConfiguration.SECURITY_TYPE_WEP;
            password = unquote(config.wepKeys[0]);
        }
        // The SSID comes from the live connection, not from the matched config.
        sendDCCWifiInfo(devicePort, type, getWifiCurrentEssid(), password);
    }

    /**
     * Sends the soft AP's password type, SSID and password to the device over CEC.
     */
    public void sendDCCSoftApInfo(int devicePort) {
        SoftApConfiguration config = mWifiManager.getSoftApConfiguration();
        // A null config or passphrase becomes "". That password alone decides the type below:
        // empty means open and anything else means PSK, and the AP's own security type is not
        // consulted.
        String password = config == null || config.getPassphrase() == null ? "" : config.getPassphrase();
        int type = password.isEmpty() ? WifiConfiguration.SECURITY_TYPE_OPEN : WifiConfiguration.SECURITY_TYPE_PSK;
        sendDCCWifiInfo(devicePort, type, getSoftApSSID(), password);
    }

    /**
     * Sends the three pieces in a fixed order: type, then SSID, then password, each byte array
     * with its length. The lengths are byte counts in the platform default charset (UTF-8 on
     * Android), not character counts, so an SSID of "é" is sent with length 2.
     */
    private void sendDCCWifiInfo(int devicePort, int type, String ssid, String password) {
        Log.i(TAG, DCCTAG + "send wifi info to " + devicePort + " ssid " + ssid + " type " + type);
        DCCManager dccManager = sBinder.getDCCManager();
        dccManager.sendWifiPwType(devicePort, type);
        byte[] ssidBytes = ssid.getBytes();
        dccManager.sendWifiSSID(devicePort, ssidBytes.length, ssidBytes);
        byte[] passwordBytes = password.getBytes();
        dccManager.sendWifiPassword(devicePort, passwordBytes.length, passwordBytes);
    }

    /**
     * Strips one pair of double quotes, and only when the string has at least two characters and
     * both starts and ends with a quote. "\"Home\"" becomes "Home" and "\"\"" becomes "", while a
     * lone quote, being one character, is returned as is. Null becomes "", so callers can call
     * getBytes on the result.
     */
    private static String unquote(String str) {
        if (str != null && str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) {
            return str.substring(1, str.length() - 1);
        }
        return str == null ? "" : str;
    }

    public String getWifiCurrentEssid() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // WifiInfo.getSSID usually wraps the name in quotes, which unquote removes; a null
        // WifiInfo gives "".
        return info == null ? "" : unquote(info.getSSID());
    }

    public String getSoftApSSID() {
        SoftApConfiguration config = mWifiManager.getSoftApConfiguration();
        return config == null || config.getSsid() == null ? "" : config.getSsid();
    }

    public String getEthernetMacAddress() {
        return sBinder.getPanelMisc().getMacAddress();
    }

    public String getHostIp() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return Formatter.formatIpAddress(info == null ? 0 : info.getIpAddress());
    }

    public void setCECDCCPowerOff(boolean isSleep) {
        sBinder.getDCCManager().setDevicePowerOff(isSleep);
    }

    public void setCECDCCAppStart(int devicePort, int appIDNum) {
        // Sends the app start to the device and then calls startDCCInputSource, in that order;
        // neither call returns a result that is checked.
        Log.i(TAG, DCCTAG +"setCECDCCAppStart(" + devicePort + ", " + appIDNum + ")");

        sBinder.getDCCManager().setCECDeviceAppStart(devicePort, appIDNum);

        sBinder.getDCCManager().startDCCInputSource();
    }

    /**
     * The wrappers below share this shape. They return true only when the proxy existed and the
     * call came back without a RemoteException. When the proxy is null, the call is dropped, a
     * fresh lookup is tried for next time, and false is returned, so a caller cannot tell a
     * missing service from a failed call.
     */
    public boolean setDCCMenuTopActivityStatus(boolean isTop) {
        boolean ret = false;

        try {
            if(mService != null){
                mService.setMenuTopActivityStatus(isTop);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "setDCCMenuTopActivityStatus mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The source value is forwarded unchanged under the same pattern.
     */
    public boolean setDCCCurrentSoure(int src) {
        boolean ret = false;

        try {
            if(mService != null){
                mService.setCurrentSoure(src);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "setDCCCurrentSoure mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Here false covers the service's own answer as well as a missing or failed service.
     */
    public boolean DCCgetMenuTopActivityStatus() {
        boolean ret = false;

        try {
            if(mService != null){
                ret = mService.getMenuTopActivityStatus();
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCgetMenuTopActivityStatus mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public int DCCgetDeviceWindowWidth(int devicePort) {
        // The width is 1920 when the service is missing or the call fails, and the height method
        // falls back to 1080, so callers get 1920x1080 rather than an error.
        int width = 1920;

        try {
            if(mService != null){
                width = mService.getDeviceWindowWidth(devicePort);
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCgetDeviceWindowWidth mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return width;
    }

    public int DCCgetDeviceWindowHeight(int devicePort) {
        int height = 1080;

        try {
            if(mService != null){
                height = mService.getDeviceWindowHeight(devicePort);
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCgetDeviceWindowHeight mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return height;
    }

    /**
     * False covers not connected, no service and a RemoteException alike.
     */
    public boolean DCCgetSocketConnectStatus(int devicePort) {
        boolean ret = false;
        Log.i(TAG, DCCTAG + "DCCgetSocketConnectStatus(" + devicePort + ")");
        try {
            if(mService != null){
                ret = mService.getSocketConnectStatus(devicePort);
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCgetSocketConnectStatus mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * True reports only that the service call returned; this method does not check whether the app
     * started.
     */
    public boolean DCCStartDeviceAPP(int devicePort, String pkgname) {
        boolean ret = false;
        Log.i(TAG, DCCTAG + "DCCStartDeviceAPP" + devicePort + " pkgname " + pkgname);
        try {
            if(mService != null){
                mService.startDeviceAPP(devicePort, pkgname);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCStartDeviceAPP mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The url is forwarded as given and is not checked here.
     */
    public boolean DCCDownloadDeviceAPP(int devicePort, String pkgname, String url) {
        boolean ret = false;

        try {
            if(mService != null){
                mService.downloadDeviceAPP(devicePort, pkgname, url);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCDownloadDeviceAPP mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * This method and the pause and delete variants below differ only in the service method they
     * call.
     */
    public boolean DCCDownloadDeviceAPPResume(int devicePort, String pkgname) {
        boolean ret = false;
        try {
            if(mService != null){
                mService.downloadDeviceAPPResume(devicePort, pkgname);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCDownloadDeviceAPPResume mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean DCCDownloadDeviceAPPPause(int devicePort, String pkgname) {
        boolean ret = false;
        try {
            if(mService != null){
                mService.downloadDeviceAPPPause(devicePort, pkgname);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCDownloadDeviceAPPPause mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean DCCDownloadDeviceAPPDelete(int devicePort, String pkgname) {
        boolean ret = false;
        try {
            if(mService != null){
                mService.downloadDeviceAPPDelete(devicePort, pkgname);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCDownloadDeviceAPPDelete mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the service's string directly, or null when the service is missing or the call
     * fails, so callers must handle null.
     */
    public String DCCGetDeviceSDMemory(int devicePort) {
        try {
            if(mService != null){
                return mService.getDeviceSDMemory(devicePort);
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCDownloadDeviceAPPDelete mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only means the install request reached the service without a RemoteException.
     */
    public boolean DCCInstallDeviceAPP(int devicePort, String pkgname) {
        boolean ret = false;
        try {
            if(mService != null){
                mService.installDeviceAPP(devicePort, pkgname);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCInstallDeviceAPP mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean DCCUninstallDeviceAPP(int devicePort, String pkgname) {
        boolean ret = false;

        try {
            if(mService != null){
                mService.uninstallDeviceAPP(devicePort, pkgname);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCUninstallDeviceAPP mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * linkCode is passed through untouched along with the package name.
     */
    public boolean DCCStartRecommendation(int devicePort, String pkgname, String linkCode) {
        boolean ret = false;

        try {
            if(mService != null){
                mService.startRecommendation(devicePort, pkgname, linkCode);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCUninstallDeviceAPP mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * notifyUid is forwarded unchanged after being logged with the port.
     */
    public boolean DCCStartDeviceNotification(int devicePort, int notifyUid) {
        boolean ret = false;
        Log.i(TAG, DCCTAG + "DCCStartDeviceNotification(" + devicePort + ", " + notifyUid + ")");
        try {
            if(mService != null){
                mService.startDeviceNotification(devicePort, notifyUid);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCStartDeviceNotification mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * jsonStr is neither parsed nor validated here.
     */
    public boolean DCCSetDeviceSetting(int devicePort, String jsonStr) {
        boolean ret = false;

        try {
            if(mService != null){
                mService.setDeviceSetting(devicePort, jsonStr);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCSetDeviceSetting mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * All five arguments go to the service unchanged.
     */
    public boolean DCCSendDTVRecordInfo(int devicePort, int type, String tsName, String url, int num) {
        boolean ret = false;

        try {
            if(mService != null){
                mService.sendDTVRecordInfo(devicePort, type, tsName, url, num);
                ret = true;
            }else{
                initService();
                Log.i(TAG, DCCTAG + "DCCSendDTVRecordInfo mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Receives events parsed by dealNetworkDCCServiceCB; each method gets its port from token 1 of
     * the event string.
     */
    public interface NetworkDCCListener {
        public void showResultCB(int port, String result);
        public void processAPPDownloasdCB(int port, String pkgName, int processNum);
        public void startAPPInstallCB(int port, String pkgName);
        public void installAPPResultCB(int port, String pkgName, int result);
    }
    /**
     * Static, so one listener serves the whole process, and registering another replaces it.
     */
    private static NetworkDCCListener mNetworkDCCListener = null;

    /**
     * Stores the listener before registering the shared callback object. If the proxy is null, the
     * listener is kept but nothing is registered, and this method does not retry. Calling it again
     * registers the same object again.
     */
    public void registerCallback(NetworkDCCListener mListener) {
        mNetworkDCCListener = mListener;

        try {
            if(mService != null){
                mService.registerCallback(NetworkDCCCallback.getInstance());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored listener whatever argument is passed; the argument is never compared with
     * the stored one.
     */
    public void unregisterCallback(NetworkDCCListener mListener) {
        mNetworkDCCListener = null;

        try {
            if(mService != null && mNetworkDCCSettingListener == null){
                // The service callback is shared with registerDCCSettingCallback, so it is
                // detached only when no setting listener is left.
                mService.unregisterCallback(NetworkDCCCallback.getInstance());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public interface NetworkDCCSettingListener {
        public void getSettingJsonStr(int port, String jsonStr);
    }
    /**
     * Single static slot for the settings listener, used only for the JSON event type.
     */
    private static NetworkDCCSettingListener mNetworkDCCSettingListener = null;

    /**
     * Registers the same callback object as registerCallback and has the same null-proxy
     * behaviour.
     */
    public void registerDCCSettingCallback(NetworkDCCSettingListener mListener) {
        mNetworkDCCSettingListener = mListener;

        try {
            if(mService != null){
                mService.registerCallback(NetworkDCCCallback.getInstance());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors unregisterCallback: the shared callback stays registered while the general listener
     * is still set.
     */
    public void unregisterDCCSettingCallback(NetworkDCCSettingListener mListener) {
        mNetworkDCCSettingListener = null;

        try {
            if(mService != null && mNetworkDCCListener == null){
                mService.unregisterCallback(NetworkDCCCallback.getInstance());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one event string of space-separated tokens; in every handled case, token 0 is the
     * message type and token 1 is the port. Nothing is parsed when the string is null or neither
     * listener is set. A non-numeric type or port throws NumberFormatException, which is not
     * caught here.
     */
    public static void dealNetworkDCCServiceCB(String cmdStr) {
        Log.i(TAG, DCCTAG + "deal DCC callback : " + cmdStr);

        if(cmdStr == null || (mNetworkDCCListener == null && mNetworkDCCSettingListener == null)) {
            return;
        }

        // split(" ") breaks on every single space, so two spaces in a row yield an empty token and
        // shift every later index.
        String[] dccStrArray = cmdStr.split(" ");

        Log.i(TAG, "devuser dccStrArray.length : " + dccStrArray.length);

        int type = Integer.parseInt(dccStrArray[0]);

        switch(type) {
            case NetworkDCCService.MSG_Show_Result_CB: // show result
                // Needs at least three tokens. The result is token 2 alone, so a result that
                // contains spaces arrives cut at its first space.
                if(dccStrArray.length > 2) {
                    Log.i(TAG, DCCTAG + "NetworkDCCService.MSG_Show_Result_CB ");

                    if(mNetworkDCCListener != null) {
                        mNetworkDCCListener.showResultCB(Integer.parseInt(dccStrArray[1]), dccStrArray[2]);
                    }else {
                        Log.i(TAG, DCCTAG + "showResultCB ---- mNetworkDCCListener is null!");
                    }
                }
                break;

            case NetworkDCCService.MSG_Process_APP_Download_CB: // app download progress
                // Needs five tokens: port at 1, package at 3 and progress at 4; token 2 is not
                // read.
                if(dccStrArray.length > 4) {
                    Log.i(TAG, DCCTAG + "NetworkDCCService.MSG_Process_APP_Downloasd_CB ");

                    // 101 is passed on when token 4 does not parse as an int, for example "50%";
                    // the exception is logged, not thrown.
                    int process = 101;
                    try {
                        process = Integer.parseInt(dccStrArray[4]);
                    } catch (Exception e) {
                        Log.i(TAG, DCCTAG + "get process exception : " + e);
                    }

                    if(mNetworkDCCListener != null) {
                        mNetworkDCCListener.processAPPDownloasdCB(Integer.parseInt(dccStrArray[1]), dccStrArray[3], process);
                    }else {
                        Log.i(TAG, DCCTAG + "processAPPDownloasdCB ---- mNetworkDCCListener is null!");
                    }
                }
                break;

            case NetworkDCCService.MSG_Start_APP_Install_CB: // app install started
                // Needs four tokens; the package comes from token 3 and token 2 is not read.
                if(dccStrArray.length > 3) {
                    Log.i(TAG, DCCTAG + "NetworkDCCService.MSG_Start_APP_Install_CB ");

                    if(mNetworkDCCListener != null) {
                        mNetworkDCCListener.startAPPInstallCB(Integer.parseInt(dccStrArray[1]), dccStrArray[3]);
                    }else {
                        Log.i(TAG, DCCTAG + "startAPPInstallCB ---- mNetworkDCCListener is null!");
                    }
                }
                break;

            case NetworkDCCService.MSG_Install_APP_Result_CB: // app install result
                // Token 2 must equal the command name exactly, so any other text there reports 0.
                if(dccStrArray.length > 3) {
                    Log.i(TAG, DCCTAG + "NetworkDCCService.MSG_Install_APP_Result_CB ");

                    if(mNetworkDCCListener != null) {
                        // The result is 1 for CMD_DEVICE_INSTALL_APK_COMPLETE and 0 for
                        // CMD_DEVICE_INSTALL_APK_FAILED, read from token 2.
                        mNetworkDCCListener.installAPPResultCB(Integer.parseInt(dccStrArray[1]), dccStrArray[3],
                                CMD_DEVICE_INSTALL_APK_COMPLETE.equals(dccStrArray[2]) ? 1 : 0);
                    }else {
                        Log.i(TAG, DCCTAG + "installAPPResultCB ---- mNetworkDCCListener is null!");
                    }
                }
                break;

            case NetworkDCCService.MSG_Get_Json_String: // setting json; the json is everything after the first three tokens
                if(dccStrArray.length > 3) {
                    Log.i(TAG, DCCTAG + "NetworkDCCService.MSG_Get_Json_String ");

                    if(mNetworkDCCSettingListener != null) {
                        // Offset of token 3 within cmdStr: each of the first three tokens plus the
                        // space after it. With a one-character type, port "1" and
                        // "CMD_GET_SETTING", that is 2 + 2 + 16 = 20, and substring(20) returns
                        // the whole JSON with its inner spaces intact, which the split would have
                        // broken apart. An empty token from doubled spaces adds 1, so the offset
                        // still lines up.
                        int strLength = 0;
                        for(int i=0; i<3; i++) {
                            strLength += (dccStrArray[i].length() + 1);
                        }

                        mNetworkDCCSettingListener.getSettingJsonStr(Integer.parseInt(dccStrArray[1]),
                                cmdStr.substring(strLength));
                    }else {
                        Log.i(TAG, DCCTAG + "getSettingJsonStr ---- mNetworkDCCSettingListener is null!");
                    }
                }
                break;

            // Unknown types are ignored silently once the type token has parsed.
            default:
                break;
        }
    }
}
