/*
 * Keeps a single callback object whose dealNetworkDCCServiceCB receives DCC service command
 * strings and passes each one unchanged to NetworkDCCUtils.
 */
package com.syvovio.inface.net.NetworkDCC;

public class NetworkDCCCallback extends INetworkDCCCallback.Stub {

    private static final String TAG = "NetworkDCCCallback";
    private static volatile NetworkDCCCallback mNetworkDCCCallback = null;
    
    /**
     * Lazily creates the one instance with double-checked locking; the volatile field lets the
     * unsynchronized first null check see a fully built object.
     */
    public static NetworkDCCCallback getInstance() {
        if (mNetworkDCCCallback == null) {
            synchronized (NetworkDCCCallback.class) {
                if (mNetworkDCCCallback == null) {
                    mNetworkDCCCallback = new NetworkDCCCallback();
                }
            }
        }

        return mNetworkDCCCallback;
    }
   
    private NetworkDCCCallback() {
    }

    public void dealNetworkDCCServiceCB(String cmdStr) {
        NetworkDCCUtils.dealNetworkDCCServiceCB(cmdStr);
    }
}
