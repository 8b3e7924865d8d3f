/*
 * Stand-in for the vendor framework's android.net.ethernet.EthernetManager, which AOSP 15 lacks:
 * only getMacAddr(), the MAC address of this machine's ethernet port (the first network interface
 * that is up, not loopback and has a hardware address) as aa:bb:cc:dd:ee:ff, or null when the
 * machine has none. The start (TvSystemServer) hands it to the context as Context.ETHERNET_SERVICE,
 * as the TV's system server publishes the ethernet service.
 */
package android.net.ethernet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class EthernetManager {

    public String getMacAddr() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (!nif.isUp() || nif.isLoopback() || mac == null || mac.length == 0)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
                return sb.toString();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
