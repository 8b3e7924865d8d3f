/*
 * Builds one shared access point for the misc service. It gets the misc manager, passes it to each
 * feature model singleton through setBinder, and exposes those models through getters. The
 * constructor also reads the service's version string once and stores both the string and its
 * numeric parse in static fields, which PanelMisc checks before calling version-gated operations.
 * Callers must go through getInstance; later calls return the first instance and ignore the
 * context they pass.
 */
package com.syvovio.dmt.system.miscservice;

import android.content.Context;

import com.syvovio.dmt.manager.CHMiscManager;
import com.syvovio.dmt.system.miscservice.models.DCCManager;
import com.syvovio.dmt.system.miscservice.models.NetWork;
import com.syvovio.dmt.system.miscservice.models.PanelMisc;
import com.syvovio.dmt.system.miscservice.models.ScheduleService;
import com.syvovio.dmt.system.miscservice.models.SystemInfo;
import com.syvovio.dmt.system.miscservice.models.TVOption;
import com.syvovio.dmt.system.miscservice.models.UsbDevices;
import com.syvovio.dmt.system.miscservice.models.WGUtil;

public class CHMiscServiceBinder {
	/**
	 * Numeric form of the service version. It stays 0 when parsing fails: "1.15" gives 1.15, while
	 * a non-numeric string leaves 0, so every gated PanelMisc call refuses.
	 */
	public static double ServerCode = 0;
	public static String ServerString = "";
	private static CHMiscServiceBinder sBinder;
	private static final String VersionString = "1.21";

	/**
	 * 单实例模式
	 * 
	 * @param context
	 * @return
	 */
	public static CHMiscServiceBinder getInstance(Context context) {
		if (sBinder == null)
			sBinder = new CHMiscServiceBinder(context);
		return sBinder;
	}

	private final String TAG = "WG_CHMiscServiceBinder";
	private CHMiscManager miscManager = null;
	private TVOption tvOption;
	private UsbDevices usbDevices;
	private SystemInfo sysInfo;
	private DCCManager dccManager;
	private PanelMisc panelMisc = null;
	private NetWork netWork = null;
	private ScheduleService sService;

	/**
	 * 构造函数,创建manager
	 * 
	 * @param context
	 */
	protected CHMiscServiceBinder(Context context) {
		// The manager must exist before the models are wired, because each setBinder call below
		// receives it.
		miscManager = CHMiscManager.getInstance(context);
		panelMisc = PanelMisc.getInstance(context);
		panelMisc.setBinder(miscManager);
		netWork = NetWork.getInstance(context);
		netWork.setBinder(miscManager);
		sService = ScheduleService.getInstance(context);
		sService.setBinder(miscManager);
		tvOption = TVOption.getInstance(context);
		tvOption.setBinder(miscManager);
		usbDevices = UsbDevices.getInstance(context);
		usbDevices.setBinder(miscManager);
		sysInfo = SystemInfo.getInstance(context);
		sysInfo.setBinder(miscManager);
		dccManager = DCCManager.getInstance(context);
		dccManager.setBinder(miscManager);
		// Runs after all wiring, so the static version fields are filled only once the first
		// instance has been built.
		ServerString = getServiceVersion();
		try{
			ServerCode = Double.parseDouble(ServerString);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public String getVersion() {
		return VersionString;
	}

	public String getServiceVersion() {
		if (miscManager != null)
			return miscManager.getServiceVersion();
		// Returned when no manager is present; it parses to 0.0, which is below every PanelMisc
		// version gate.
		return "0.00";
	}
	
	/**  Panle MISC Service **/
	
	public ScheduleService getScheduleService() {
		return sService;
	}

	public NetWork getNetWork() {
		return netWork;
	}

	public PanelMisc getPanelMisc() {
		return panelMisc;
	}

	public TVOption getTVOption(){
		return this.tvOption;
	}
	
	public SystemInfo getSystemInfo(){
		return this.sysInfo;
	}

	public UsbDevices getUsbDevices(){
		WGUtil.LogD("WG_CHMiscServiceBinder","-----getUsbDevices "+this.usbDevices);
		return this.usbDevices;
	}
	public DCCManager getDCCManager(){
		return this.dccManager;
	}
}
