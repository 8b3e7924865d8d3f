/*
 * Sets up the smart-switch network listeners on a background thread started by startMonitoring.
 * That thread fetches the NetworkSettingUtils singleton and registers receivers for soft AP
 * redirect, wow and DCC device status broadcasts. It then forces the wow setting off and finally
 * sets sys.networksmartswitch.start to true. The receivers share networkSetting, which is assigned
 * before any of them is registered, so their handlers never see it null. A DCC ready status
 * re-applies the current network connect type, soft AP redirect messages toggle the redirect
 * service and a web server broadcast, and wow messages write the persist.sys.wow setting.
 */
package com.syvovio.inface.net;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.syvovio.inface.net.NetworkDCC.NetworkDCCUtils;

/**
 * Network Smart Switch Monitor Service Class
 *
 */
public class NetworkSmartSwitchMonitorService {

    private static final String TAG = "NetworkSmartSwitchMonitor";
    private Context mContext = null;
    private NetworkSettingUtils networkSetting = null;

    public NetworkSmartSwitchMonitorService(Context context) {
        mContext = context;
    }
    
    /*
     * start Network Monitoring Thread
     */
    public void startMonitoring() {
        // Each call starts another thread; the register methods unregister any receiver they
        // already hold, so a repeat call replaces receivers rather than doubling them.
        Thread networkMonitor = new Thread(new NetworkMonitorThread());
        networkMonitor.start();
    }

     /*
     * DCC Status changed Receiver
     */    
    private DCCStatusChangedReceiver mDCCStatusChangedReceiver = null;

    private void registerDCCStatusChangedRecveiver() {
        Log.d(TAG, "DEVATEST registerDCCStatusChangedRecveiver enter");
        // The sticky broadcast for this action is removed before registering, because
        // registerReceiver would otherwise deliver the last sticky intent straight to the new
        // receiver.
        Intent mintent = new Intent("network.dcc.device.changed");
        mContext.removeStickyBroadcast(mintent);
        IntentFilter filter = new IntentFilter();
        filter.addAction("network.dcc.device.changed");
        if (mDCCStatusChangedReceiver != null) {
            unregisterDCCStatusChangedRecveiver();
        }
        mDCCStatusChangedReceiver = new DCCStatusChangedReceiver();
        mContext.registerReceiver(mDCCStatusChangedReceiver, filter);
    }
    
    /**
     * On failure the exception is swallowed and the field keeps the old receiver, unlike the soft
     * AP and wow unregister methods, which clear their field in finally.
     */
    private void unregisterDCCStatusChangedRecveiver() {
        if (mDCCStatusChangedReceiver != null) {
            try {
                mContext.unregisterReceiver(mDCCStatusChangedReceiver);
                mDCCStatusChangedReceiver = null;
            } catch (Exception e) {
            }
        }
    }

    private class DCCStatusChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {            
            String action = intent.getAction();
            if (action.equals("network.dcc.device.changed")) {
                Bundle bundle = intent.getExtras();
                int nstatus = bundle.getInt("dcc_device_status");
                // the DCC app on the device has started
                if (nstatus == NetworkDCCUtils.CHTV_CEC_DEVICE_STATUS_READY) {
                    // A wifi AP switch value of 1, set when soft AP redirect is entered,
                    // suppresses the update; otherwise the current connect type is read and passed
                    // straight back to setNetworkConnectType.
                    if(1 != networkSetting.getwifiApSwitch()) {
                        Log.i(TAG, "devb set network type : " + networkSetting.getNetworkConnectType());
                        networkSetting.setNetworkConnectType(networkSetting.getNetworkConnectType());
                    }
                }
            }
        }
    }

    /*
     * SoftAp Redirect Msg Receiver
     */
    private BroadcastReceiver mSoftApRedirectReceiver = null;
    public static final String NETWORK_MESSAGE_SOFTAP_ADD_REDIRECT_ACTION
            = "com.syvovio.network.softap.redirect.enter";
    public static final String NETWORK_MESSAGE_SOFTAP_DEL_REDIRECT_ACTION
            = "com.syvovio.network.softap.redirect.leave";

    private void registerSoftApRedirectReceiver() {
        Log.d(TAG, "DEVATEST registerSoftApRedirectReceiver enter");
        if (mSoftApRedirectReceiver != null) {
            unregisterSoftApRedirectReceiver();
        }
        mSoftApRedirectReceiver = new SoftApRedirectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NETWORK_MESSAGE_SOFTAP_ADD_REDIRECT_ACTION);
        filter.addAction(NETWORK_MESSAGE_SOFTAP_DEL_REDIRECT_ACTION);
        // Registering with CONNECTIVITY_INTERNAL means only senders holding that permission can
        // reach this receiver; the DCC status receiver has no such restriction.
        mContext.registerReceiver(mSoftApRedirectReceiver, filter, Manifest.permission.CONNECTIVITY_INTERNAL, null);
    }

    /**
     * The field is cleared in finally, so even a failed unregister leaves the service free to
     * register a fresh receiver.
     */
    public void unregisterSoftApRedirectReceiver() {
        try {
            if (mSoftApRedirectReceiver != null) {
                mContext.unregisterReceiver(mSoftApRedirectReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSoftApRedirectReceiver = null;
        }
    }

    private class SoftApRedirectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Entering redirect marks the wifi AP switch as 1 and enables soft AP. It then starts
            // the redirect service through ctl.start and sends a sticky web server broadcast with
            // WEBSERVER_STATE true.
            if (intent.getAction().equals(NETWORK_MESSAGE_SOFTAP_ADD_REDIRECT_ACTION)) {
                networkSetting.setwifiApSwitch(1);
                networkSetting.setSoftapEnabled(true);

                Log.d(TAG, "DEVATEST SoftApRedirectReceiver add SoftApRedirect ");
                SystemProperties.set("ctl.start", "softap_redirect:on");
                Log.d(TAG, "DEVATEST SoftApRedirectReceiver start webserver ");
                Intent mintent = new Intent("COM.SYVOVIO.ACTION.WEBSERVER");
                mintent.putExtra("WEBSERVER_STATE",true);
                mintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Sending it sticky lets receivers registered later still read the last web server
                // state.
                mContext.sendStickyBroadcast(mintent);
            } else if (intent.getAction().equals(NETWORK_MESSAGE_SOFTAP_DEL_REDIRECT_ACTION)) {
                Log.d(TAG, "DEVATEST SoftApRedirectReceiver del SoftApRedirect ");
                SystemProperties.set("ctl.start", "softap_redirect:off");
                Log.d(TAG, "DEVATEST SoftApRedirectReceiver stop webserver ");
                Intent mintent = new Intent("COM.SYVOVIO.ACTION.WEBSERVER");
                mintent.putExtra("WEBSERVER_STATE",false);
                mintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.sendStickyBroadcast(mintent);
            }
        }
    }

	/**
	 * WOW Receiver
	 */
	private WOWReceiver mWOWReceiver = null;

	private void registerWOWReceiver() {
		Log.d(TAG, "DEVATEST registerWOWReceiver enter");
		if (mWOWReceiver != null) {
			unregisterWOWReceiver();
		}
		mWOWReceiver = new WOWReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.syvovio.network.wow.enable");
		filter.addAction("com.syvovio.network.wow.disable");
		mContext.registerReceiver(mWOWReceiver, filter, Manifest.permission.CONNECTIVITY_INTERNAL, null);
	}

	public void unregisterWOWReceiver() {
		try {
			if (mWOWReceiver != null) {
				mContext.unregisterReceiver(mWOWReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mWOWReceiver = null;
		}
	}

	private class WOWReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.syvovio.network.wow.enable")) {
				Log.d(TAG, "DEVATEST WOWReceiver enable");
				// The value is stored in Settings.System under the key persist.sys.wow, not as a
				// system property.
				Settings.System.putInt(mContext.getContentResolver(), "persist.sys.wow", 1);
			}
			else if (intent.getAction().equals("com.syvovio.network.wow.disable")) {
				Log.d(TAG, "DEVATEST WOWReceiver disable");
				Settings.System.putInt(mContext.getContentResolver(), "persist.sys.wow", 0);
			}
		}
	}

    /*
     * Network Monitoring Thread
     */
    class NetworkMonitorThread implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "DEVATEST NetworkMonitorThread enter");

            networkSetting = NetworkSettingUtils.getInstance(mContext);

            registerSoftApRedirectReceiver();

            registerWOWReceiver();

            registerDCCStatusChangedRecveiver();

            /*disable wow by default*/
            Settings.System.putInt(mContext.getContentResolver(), "persist.sys.wow", 0);

            // Set last, after every receiver is registered and wow is forced off, so the property
            // marks the point where setup has finished.
            SystemProperties.set("sys.networksmartswitch.start", "true");
        }
    }

}
