/*
 * Exposes panel, product and device-identity queries, plus a few control actions, by forwarding to
 * the shared misc manager set through setBinder. Each forwarding method returns a fixed default
 * both when no manager is set and when the call throws. Callers therefore never see an exception,
 * but they must treat the default as a failure value. Newer operations first compare the static
 * server version recorded by CHMiscServiceBinder with a minimum, and return the default without
 * calling the manager when the version is lower. The power-on count is read from system settings
 * rather than from the manager.
 */
package com.syvovio.dmt.system.miscservice.models;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.syvovio.dmt.manager.CHMiscManager;
import com.syvovio.dmt.system.miscservice.CHMiscServiceBinder;

public class PanelMisc {
	private CHMiscManager mBinder;
	private static PanelMisc panelMisc;
	private static final String TAG = "WG_PanelMisc";
	private Context mContext;

	private PanelMisc(Context context) {
		this.mContext = context;
	}
	public static synchronized PanelMisc getInstance(Context context) {
		if (panelMisc == null) {
			panelMisc = new PanelMisc(context);
		}
		return panelMisc;
	}

	/**
	 * Until this runs, every forwarding method returns its default; CHMiscServiceBinder calls it
	 * right after getting the instance.
	 */
	public void setBinder(CHMiscManager binder) {
		this.mBinder = binder;
	}
	/**
	 * -1 is returned both for a missing manager and for a failed call, so callers should check for
	 * it before using the height.
	 */
	public int getPanelHeight(){
		try {
			if (this.mBinder == null)
				return -1;
			return this.mBinder.getPanelHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	public int getPanelWidth(){
		try {
			if (this.mBinder == null)
				return -1;
			return this.mBinder.getPanelWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	public int getPanelIdx(){
		try {
			if (this.mBinder == null)
				return -1;
			return this.mBinder.getPanelIdx();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * Unlike the dimension getters, this falls back to 0, so a result of 0 cannot tell a failure
	 * apart from a real type 0.
	 */
	public int getPanelType(){
		try {
			if (this.mBinder == null)
				return 0;
			return this.mBinder.getPanelType();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public String getSWVersion(){
		try {
			if (this.mBinder == null)
				return "";
			return this.mBinder.getSWVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public String getProductString(){

		try {
			if (this.mBinder == null)
				return "";
			return this.mBinder.getProductString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public int getOnPowerTimes(){

		// Reads the secure setting with 0 when the key is absent. It uses the context from the
		// first getInstance call and does not need setBinder.
		return Settings.Secure.getInt(mContext.getContentResolver(), "system_onPower_times",0);
	}
	/**
	 * Falls back to null rather than "", so callers must null-check the result.
	 */
	public String getMacAddress(){
		try {
			if (this.mBinder == null)
				return null;
			return this.mBinder.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public int getBarCodeStatus(){
		try {
			if (this.mBinder == null)
				return 0;
			return this.mBinder.getBarCodeStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public String getBarCodeString(){
		try {
			if (this.mBinder == null)
				return "";
			return this.mBinder.getBarCodeString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public boolean isInFactoryMode(){
		try {
			if (this.mBinder == null)
				return false;
			return this.mBinder.isInFactoryMode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Falls back to "unknown", as getPQVersion and getPanelName do, while the other string getters
	 * fall back to "".
	 */
	public String getAQVersion(){
		try {
			if (this.mBinder == null)
				return "unknown";
			return this.mBinder.getAQVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "unknown";
	}
	public String getPQVersion(){
		try {
			if (this.mBinder == null)
				return "unknown";
			return this.mBinder.getPQVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "unknown";
	}
	public int getPanelSize(){
		try {
			if (this.mBinder == null)
				return 0;
			return this.mBinder.getPanelSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public String getPanelName(){
		try {
			if (this.mBinder == null)
				return "unknown";
			return this.mBinder.getPanelName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "unknown";
	}
	public int getAppStoreProduct(){
		try {
			if (this.mBinder == null)
				return -1;
			return this.mBinder.getAppStoreProduct();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * The parameter is passed to the manager unchanged; 0 is returned for a missing manager or a
	 * failed call.
	 */
	public int doUserReset(int parm){
		try {
			if (this.mBinder == null)
				return 0;
			return this.mBinder.doUserReset(parm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 模拟按键，需要服务端版本不低于1.10
	 */
	public int sendVirtualKey(int keycode){
		// The gate compares doubles. A server reporting "1.10" parses to 1.1 and passes, while
		// "1.09" returns 0 without calling the manager. Before the binder has been constructed,
		// ServerCode is 0, so the call is refused.
		if(CHMiscServiceBinder.ServerCode < 1.1){
			Log.e(TAG,"----the server version is too old ,current is "
			 + CHMiscServiceBinder.ServerCode +" should larger than 1.10");
			return 0;
		}
		try {
			if (this.mBinder == null)
				return 0;
			return this.mBinder.sendVirtualKey(keycode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/* 模拟触屏操作，需要服务端版本不低于1.13 */
	public int sendVirtualMouse(int action,int x,int y){
		// The check is strict less-than, so a server at exactly 1.13 passes and one at "1.12" is
		// refused with 0.
		if(CHMiscServiceBinder.ServerCode < 1.13){
			Log.e(TAG,"----the server version is too old ,current is "
			 + CHMiscServiceBinder.ServerCode +" should larger than 1.13");
			return 0;
		}
		try {
			if (this.mBinder == null)
				return 0;
			return this.mBinder.sendVirtualMouse(action,x,y);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/* 获取客户的TV唯一标识码（TVID），需要服务端版本不低于1.14 */
	public String getUserTVID(int parm){
		// When refused, the result "" is identical to the no-manager result, so callers cannot
		// tell an old server from a missing one.
		if(CHMiscServiceBinder.ServerCode < 1.14){
			Log.e(TAG,"----the server version is too old ,current is "
			 + CHMiscServiceBinder.ServerCode +" should larger than 1.14");
			return "";
		}
		try {
			if (this.mBinder == null)
				return "";
			return this.mBinder.getUserTVID(parm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public boolean setUserTVID(String id){
		// Shares the 1.14 gate with getUserTVID; a refusal returns false without reaching the
		// manager.
		if(CHMiscServiceBinder.ServerCode < 1.14){
			Log.e(TAG,"----the server version is too old ,current is "
			 + CHMiscServiceBinder.ServerCode +" should larger than 1.14");
			return false;
		}

		try {
			if (this.mBinder == null)
				return false;
			return this.mBinder.setUserTVID(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 锁屏、解屏操作，需要服务端版本不低于1.15
	 */
	public boolean acquireTVScreenLock(boolean bLock){
		// bLock is forwarded as given; below 1.15, both locking and unlocking are refused with
		// false.
		if(CHMiscServiceBinder.ServerCode < 1.15){
			Log.e(TAG,"----the server version is too old ,current is "
			 + CHMiscServiceBinder.ServerCode +" should larger than 1.15");
			return false;
		}

		try {
			if (this.mBinder == null)
				return false;
			return this.mBinder.acquireTVScreenLock(bLock);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取/设置客户的TVKeyID，需要服务端版本不低于1.16
	 */
	public String getUserTVKeyID(int parm){
		// Gated at 1.16 together with setUserTVKeyID; for example, a server at 1.15 gets "" here.
		if(CHMiscServiceBinder.ServerCode < 1.16){
			Log.e(TAG,"----the server version is too old ,current is "
			 + CHMiscServiceBinder.ServerCode +" should larger than 1.16");
			return "";
		}

		try {
			if (this.mBinder == null)
				return "";
			return this.mBinder.getUserTVKeyID(parm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public boolean setUserTVKeyID(String id){
		if(CHMiscServiceBinder.ServerCode < 1.16){
			Log.e(TAG,"----the server version is too old ,current is "
			 + CHMiscServiceBinder.ServerCode +" should larger than 1.16");
			return false;
		}

		try {
			if (this.mBinder == null)
				return false;
			return this.mBinder.setUserTVKeyID(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * 获取开机启动配置值，需要服务端版本不低于1.17
	 */
	public int getFastbootOption(int parm){
		// Gated at 1.17, as is setFastbootOption; a refusal returns 0, the same value as a failed
		// call.
		if(CHMiscServiceBinder.ServerCode < 1.17){
			Log.e(TAG,"----the server version is too old ,current is "
			 + CHMiscServiceBinder.ServerCode +" should larger than 1.17");
			return 0;
		}

		try {
			if (this.mBinder == null)
				return 0;
			return this.mBinder.getFastbootOption(parm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * 设置开机启动配置值，需要服务端版本不低于1.17
	 */
	public boolean setFastbootOption(int parm){
		// A refusal returns false before the parameter reaches the manager, so nothing is changed.
		if(CHMiscServiceBinder.ServerCode < 1.17){
			Log.e(TAG,"----the server version is too old ,current is "
			 + CHMiscServiceBinder.ServerCode +" should larger than 1.17");
			return false;
		}

		try {
			if (this.mBinder == null)
				return false;
			return this.mBinder.setFastbootOption(parm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public int getNoUserActionSec(){
		// This is the highest gate and equals the library's own VersionString. A server at 1.20
		// gets -1, the same value as a missing manager or an exception.
		if(CHMiscServiceBinder.ServerCode < 1.21){
			Log.e(TAG,"----the server version is too old ,current is "
			 + CHMiscServiceBinder.ServerCode +" should larger than 1.21");
			return -1;
		}

		try {
			if (this.mBinder == null)
				return -1;
			return this.mBinder.getNoUserActionSec();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
}
