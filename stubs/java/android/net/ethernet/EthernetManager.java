/*
 * Stand-in for the vendor framework's android.net.ethernet.EthernetManager, which AOSP 15 lacks:
 * only getMacAddr(), the MAC address of the ethernet port it was made for. A run or test that
 * has an ethernet port hands one to the context as Context.ETHERNET_SERVICE.
 */
package android.net.ethernet;

public class EthernetManager {
    private final String mMacAddr;

    public EthernetManager(String macAddr) {
        mMacAddr = macAddr;
    }

    public String getMacAddr() {
        return mMacAddr;
    }
}
