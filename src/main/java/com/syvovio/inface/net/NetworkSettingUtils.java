/*
 * Reads and writes two integer keys in Settings.System, pushes a newly set connect type to the DCC
 * devices through NetworkDCCUtils, and switches the Wi-Fi hotspot through WifiManager. One
 * instance per process holds the first Context it was given, and every method goes through that
 * Context.
 */
package com.syvovio.inface.net;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.syvovio.inface.net.NetworkDCC.NetworkDCCUtils;

/**
 * The soft AP switch and the network connect type, stored in the system settings.
 */
public class NetworkSettingUtils {
    private static final String TAG = "NetworkSettingUtils";
    private static final String WIFI_AP_SWITCH = "wifiap_switch";
    private static final String NETWORK_CONNECT_TYPE = "network_connect_type";
    private static NetworkSettingUtils mNetworkSettingUtils = null;
    private Context mContext;

    public static synchronized NetworkSettingUtils getInstance(Context context) {
        if (mNetworkSettingUtils == null) {
            mNetworkSettingUtils = new NetworkSettingUtils(context);
        }
        return mNetworkSettingUtils;
    }

    private NetworkSettingUtils(Context context) {
        mContext = context;
    }

    public int getwifiApSwitch() {
        // An unset key reads as 0 rather than failing; getNetworkConnectType below uses the same
        // default.
        return Settings.System.getInt(mContext.getContentResolver(), WIFI_AP_SWITCH, 0);
    }

    public void setwifiApSwitch(int value) {
        Settings.System.putInt(mContext.getContentResolver(), WIFI_AP_SWITCH, value);
    }

    public int getNetworkConnectType() {
        return Settings.System.getInt(mContext.getContentResolver(), NETWORK_CONNECT_TYPE, 0);
    }

    /**
     * Stores the type and sends it to every DCC device that is ready.
     */
    public void setNetworkConnectType(int type) {
        // The setting is written first, so getNetworkConnectType returns the new type even when no
        // port is ready below.
        Settings.System.putInt(mContext.getContentResolver(), NETWORK_CONNECT_TYPE, type);
        NetworkDCCUtils dccUtils = NetworkDCCUtils.getInstance(mContext);
        for (int port : NetworkDCCUtils.HDMI_PORTS) {
            // A port whose CEC status is anything but ready gets nothing and is not retried here;
            // each ready port gets the type once.
            if (dccUtils.getCECDeviceConnect(port) == NetworkDCCUtils.CHTV_CEC_DEVICE_STATUS_READY) {
                Log.i(TAG, "send network type " + type + " to " + port);
                dccUtils.sendDCCNetworkType(port, type);
            }
        }
    }

    public void setSoftapEnabled(boolean enable) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        try {
            if (enable) {
                wifiManager.startTetheredHotspot(null);
            } else {
                wifiManager.stopSoftAp();
            }
        } catch (Exception e) {
            Log.w(TAG, "setSoftapEnabled " + enable + " failed: " + e);
        }
    }
}
