/*
 * Answers questions about the device's current network. It reads the active network's link
 * properties from ConnectivityManager, the Wi-Fi state from WifiManager, and a network mode string
 * kept in secure settings. The address, gateway, DNS and IP-mode getters fetch the link properties
 * again on each call and give an empty string when no network is active. One instance is shared
 * through getInstance and keeps the context from the first call.
 */
package com.syvovio.dmt.server.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

/**
 * Network facts of the active network, from ConnectivityManager and WifiManager.
 */
public class NetWork {
	private final String TAG = "WG_NetWork";
	private static NetWork netWork;
	private static final String NETWORK_MODE = "network_mode";
	/**
	 * The context from the first getInstance call; contexts passed to later calls are ignored.
	 */
	private Context mContext;

	private NetWork(Context context) {
		mContext = context;
	}

	public static synchronized NetWork getInstance(Context context) {
		if (netWork == null)
			netWork = new NetWork(context);
		return netWork;
	}

	private ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private WifiManager getWifiManager() {
		return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}

	private LinkProperties getLinkProperties() {
		ConnectivityManager cm = getConnectivityManager();
		Network network = cm.getActiveNetwork();
		// Null when no network is active; every caller treats that as no data.
		return network == null ? null : cm.getLinkProperties(network);
	}

	private LinkAddress getIpv4Address() {
		LinkProperties lp = getLinkProperties();
		if (lp != null) {
			// The first IPv4 entry wins, and IPv6 addresses on the same link are skipped.
			for (LinkAddress address : lp.getLinkAddresses()) {
				if (address.getAddress() instanceof Inet4Address)
					return address;
			}
		}
		return null;
	}

	public String getIpAddress() {
		LinkAddress address = getIpv4Address();
		return address == null ? "" : address.getAddress().getHostAddress();
	}

	public String getMaskAddress() {
		LinkAddress address = getIpv4Address();
		if (address == null)
			return "";
		int prefix = address.getPrefixLength();
		// Builds the netmask from the prefix length. For example, 24 gives -1 << 8, which is
		// 0xFFFFFF00 and prints as 255.255.255.0. Prefix 0 needs its own case because Java takes
		// int shift counts modulo 32, so -1 << 32 would stay -1 and print 255.255.255.255.
		int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
		return ((mask >>> 24) & 0xff) + "." + ((mask >>> 16) & 0xff) + "." + ((mask >>> 8) & 0xff) + "." + (mask & 0xff);
	}

	public String getRouteAddress() {
		LinkProperties lp = getLinkProperties();
		if (lp != null) {
			for (RouteInfo route : lp.getRoutes()) {
				// Only the gateway of an IPv4 default route counts, and the first such route found
				// is returned.
				if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address)
					return route.getGateway().getHostAddress();
			}
		}
		return "";
	}

	private String getDns(int index) {
		LinkProperties lp = getLinkProperties();
		if (lp == null)
			return "";
		List<InetAddress> servers = lp.getDnsServers();
		// Index 0 is the first DNS server and index 1 the second. A missing entry yields an empty
		// string instead of an IndexOutOfBoundsException.
		return servers.size() > index ? servers.get(index).getHostAddress() : "";
	}

	public String getDnsAddress() {
		return getDns(0);
	}

	public String getDns2Address() {
		return getDns(1);
	}

	public String getNetWorkMode() {
		String mode = Settings.Secure.getString(mContext.getContentResolver(), NETWORK_MODE);
		return mode == null ? "" : mode;
	}

	public boolean setNetWorkMode(String modeStr) {
		Utils.LogD(TAG, "setNetWorkMode " + modeStr);
		return Settings.Secure.putString(mContext.getContentResolver(), NETWORK_MODE, modeStr);
	}

	/** "dhcp" when a DHCP server gave the address, "static" otherwise. */
	public String getIPSetMode() {
		LinkProperties lp = getLinkProperties();
		if (lp == null)
			return "";
		return lp.getDhcpServerAddress() != null ? "dhcp" : "static";
	}

	public int getEthernetState() {
		NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		// Gives 1 when an Ethernet network exists and is available, even if it is not connected,
		// and 0 otherwise.
		return info != null && info.isAvailable() ? 1 : 0;
	}

	public int getWifiState() {
		return getWifiManager().getWifiState();
	}

	public boolean isWifiDongleExist() {
		// Any state other than WIFI_STATE_UNKNOWN counts as an adapter being present, including
		// the disabled state.
		return getWifiManager().getWifiState() != WifiManager.WIFI_STATE_UNKNOWN;
	}

	public boolean isNetWorkConnected() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
