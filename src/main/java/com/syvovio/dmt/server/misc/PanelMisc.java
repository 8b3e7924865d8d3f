/*
 * Gathers panel and product facts, plus a few device actions, from several sources. Pixel sizes
 * come from the default display's real metrics, build identifiers from Build, and the MAC from
 * EthernetManager. User IDs and the fastboot option live in secure settings, and most board facts
 * and actions come from the TV SDK's MiscManager. Each SDK wrapper catches
 * TVManagerNotInitException, logs a warning and returns a fallback that differs per method: 0, -1,
 * false, empty or "unknown". Virtual key and mouse input is handed to CHVirtualInput.
 */
package com.syvovio.dmt.server.misc;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.ethernet.EthernetManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import com.syvovio.tvos.common.MiscManager;
import com.syvovio.tvos.common.TVManager;
import com.syvovio.tvos.common.exception.TVManagerNotInitException;

/**
 * Panel and product facts. The panel size in pixels comes from the display, the build strings from
 * Build, and the board's facts and actions from the TV SDK.
 */
public class PanelMisc {
	private final String TAG = "WG_PanelMisc";
	private static PanelMisc panelMisc;
	private static final String USER_TVID = "user_tvid";
	private static final String USER_TVKEYID = "user_tvkeyid";
	private static final String FASTBOOT_OPTION = "fastboot_option";
	/**
	 * The context from the first getInstance call, used for system services and the settings
	 * resolver.
	 */
	private Context mContext;

	private PanelMisc(Context context) {
		mContext = context;
	}

	public static synchronized PanelMisc getInstance(Context context) {
		if (panelMisc == null)
			panelMisc = new PanelMisc(context);
		return panelMisc;
	}

	private MiscManager misc() throws TVManagerNotInitException {
		// Looked up on every call rather than cached. It throws TVManagerNotInitException, which
		// each caller in this class catches.
		return TVManager.getInstance(mContext).getMiscManager();
	}

	private DisplayMetrics getDisplayMetrics() {
		DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics gives the full size of the default display, including the areas taken by
		// system decorations.
		dm.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
		return metrics;
	}

	public int getPanelWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public int getPanelHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public String getVersionString() {
		// The software version string is the build's incremental field.
		return Build.VERSION.INCREMENTAL;
	}

	public String getMacAddress() {
		EthernetManager em = (EthernetManager) mContext.getSystemService(Context.ETHERNET_SERVICE);
		// Both a missing Ethernet service and a null MAC give an empty string.
		String mac = em == null ? null : em.getMacAddr();
		return mac == null ? "" : mac;
	}

	public boolean isPanelPDP() {
		try {
			return misc().isPanelPDP();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "isPanelPDP: " + e);
			return false;
		}
	}

	public void setLEDStatus(int status) {
		try {
			misc().setLEDStatus(status);
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "setLEDStatus: " + e);
		}
	}

	public int getPanelIdx() {
		try {
			return misc().getPanelIdx();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getPanelIdx: " + e);
			// Falls back to -1, unlike the 0 used by the panel type and size getters.
			return -1;
		}
	}

	public int getPanelType() {
		try {
			return misc().getPanelType();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getPanelType: " + e);
			return 0;
		}
	}

	public int getPanelSize() {
		try {
			return misc().getPanelSize();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getPanelSize: " + e);
			return 0;
		}
	}

	public String getPanelName() {
		try {
			return misc().getPanelName();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getPanelName: " + e);
			// An unreadable panel name reads as "unknown", while the product string below falls
			// back to empty.
			return "unknown";
		}
	}

	public String getProductString() {
		try {
			return misc().getCurProductName();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getProductString: " + e);
			return "";
		}
	}

	public int getBarCodeStatus() {
		try {
			return misc().getBarCodeStatus();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getBarCodeStatus: " + e);
			return 0;
		}
	}

	public String getBarCodeString() {
		try {
			return misc().getBarCodeString();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getBarCodeString: " + e);
			return "";
		}
	}

	public boolean isInFactoryMode() {
		try {
			return misc().isInFactoryMode();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "isInFactoryMode: " + e);
			return false;
		}
	}

	public String getAQVersion() {
		try {
			return misc().getAQVersion();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getAQVersion: " + e);
			return "unknown";
		}
	}

	public String getPQVersion() {
		try {
			return misc().getPQVersion();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getPQVersion: " + e);
			return "unknown";
		}
	}

	public int getAppStoreProduct() {
		try {
			return misc().getAppStoreProduct();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getAppStoreProduct: " + e);
			return -1;
		}
	}

	public int doUserReset(int flag) {
		try {
			return misc().doUserReset(flag);
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "doUserReset: " + e);
			return 0;
		}
	}

	public boolean acquireTVScreenLock(boolean bLock) {
		try {
			// The SDK's setScreenLock does the work, and its boolean result passes through
			// unchanged.
			return misc().setScreenLock(bLock);
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "acquireTVScreenLock: " + e);
			return false;
		}
	}

	public int sendVirtualKey(int keycode) {
		CHVirtualInput.sendKeyEvent(keycode);
		// The return value is fixed at 1, whatever CHVirtualInput does.
		return 1;
	}

	public int sendVirtualMouse(int action, int posX, int posY) {
		CHVirtualInput.sendMouseEvent(action, posX, posY);
		return 1;
	}

	public String getUserTVID(int parm) {
		// An ID that was never written reads as an empty string instead of null.
		String id = Settings.Secure.getString(mContext.getContentResolver(), USER_TVID);
		return id == null ? "" : id;
	}

	public boolean setUserTVID(String id) {
		return Settings.Secure.putString(mContext.getContentResolver(), USER_TVID, id);
	}

	public String getUserTVKeyID(int parm) {
		String id = Settings.Secure.getString(mContext.getContentResolver(), USER_TVKEYID);
		return id == null ? "" : id;
	}

	public boolean setUserTVKeyID(String id) {
		return Settings.Secure.putString(mContext.getContentResolver(), USER_TVKEYID, id);
	}

	public int getFastbootOption(int parm) {
		// Reads 0 when the setting has never been written.
		return Settings.Secure.getInt(mContext.getContentResolver(), FASTBOOT_OPTION, 0);
	}

	public boolean setFastbootOption(int parm) {
		// Stores the argument itself as the option and returns whether the settings write
		// succeeded.
		return Settings.Secure.putInt(mContext.getContentResolver(), FASTBOOT_OPTION, parm);
	}
}
