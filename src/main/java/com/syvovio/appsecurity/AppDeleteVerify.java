/*
 * Decides whether a preinstalled app may be deleted, using an operator choice and two package
 * files. parseInfoFile stores the operator from the netvideo= line of tvinfo in mChoose.
 * parseOttFile then adds to mFreeList the packages listed on ottmodel lines tagged with any other
 * operator. getDeleteAllowStatus marks a package protected when the preinstalled list names it and
 * mFreeList does not. Both fields are static and shared by every instance, and the constructor
 * creates the list before parsing starts.
 */
package com.syvovio.appsecurity;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//一句话功能简述:删除验证
public class AppDeleteVerify {
	private static final String TAG = "AppDeleteVerify:";
	
	private Context ctx = null;
	private final String PRE_INSTALLEDAPP_PACKAGES = "/perm/preapp/packages";//预装应用APK包名单
	static final String OTT_FILE = "/perm/preapp/ottmodel";
	static final String CURRENT_OTT = "/tmp/tvinfo";
	static final String NETVIDEO = "netvideo=";
	/**
	 * Stays empty when tvinfo is missing or has no netvideo= line, so every non-empty tag then
	 * counts as another operator.
	 */
	private static String mChoose = "";//实际选择运营商
	/**
	 * Grows on each parse and is never cleared, so it can hold duplicates; lookups only test
	 * presence.
	 */
	private static ArrayList<String> mFreeList;

	public AppDeleteVerify(Context context) {
		ctx = context;
		// Parsing runs only while no operator has been read; once mChoose holds a value, later
		// instances reuse the shared state.
		if(mChoose==null || mChoose.equals("")) {
			if(mFreeList==null) mFreeList = new ArrayList<String>();
			updateOttConfigs();
		}
	}

	//更新配置
	public static void updateOttConfigs(){
		// Order matters, because the ott file is filtered against the mChoose value that
		// parseInfoFile sets first.
		parseInfoFile(CURRENT_OTT);
		parseOttFile(OTT_FILE);
	}
	
	//读取并解析tvinfo配置文件
	public static void parseInfoFile(String filename) {
		//读取/tmp/tvinfo 配置
		File current = new File(filename);
		if(current.exists()){
			Log.d(TAG ,"-----current exists-----");
			try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
				String line = "";
				while((line = br.readLine()) != null) {
					line = line.trim();
					if(line.startsWith(NETVIDEO)) {
						mChoose = line.substring(NETVIDEO.length());
						Log.d(TAG ,"----mChoose = " + mChoose);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//读取并解析ottmodel配置文件
	public static void parseOttFile(String filename) {
		File ott = new File(filename);
		if(ott.exists()){
			Log.d(TAG ,"-----ott file exists-----");
			try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
				String line = "";
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if(line.startsWith("#") || line.equals(""))	 continue;
					String tag = line.substring(0, line.indexOf(":"));
					tag = tag.trim();
					if(mChoose != null) {
						if(!tag.equals(mChoose)) {
							// For B: {com.a.b:1}{com.c.d:2} with mChoose A, the tag is B, the lazy
							// match yields each brace group, and each group splits into two parts
							// whose first part, without its brace, gives com.a.b and com.c.d.
							Pattern p = Pattern.compile("(\\{.+?\\})");
							Matcher m = p.matcher(line);
							while (m.find()) {
								String[] apks = m.group().split(":");
								if(apks.length == 2) {
									Log.d(TAG ,"----add list ---" + apks[0].substring(1));
									mFreeList.add(apks[0].substring(1));
								}
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//如果有一个元素等于item则返回真
	private boolean isItemInList(String item,ArrayList<String> list){
		if(item==null || list==null)	{
			return false;
		}
		Iterator<String> iter = list.iterator();
		while (iter.hasNext()) {
			String temp = iter.next();
			temp = temp.trim();
			if (temp.equals(item)){
				return true; 
			}
		}
		return false;
	}
	
	//返回APK是否允许删除 true为不允许，false为允许
	public boolean getDeleteAllowStatus(String packageName){
		boolean permitDel = false;
		if(!permitDel){
			//先看此应用是否在预装应用APK名单中
			if(!permitDel){
				try (BufferedReader reader = new BufferedReader(new FileReader(PRE_INSTALLEDAPP_PACKAGES))) {
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are compared untrimmed, and the first exact match decides.
						if(packageName.equals(line)) {
							if(isItemInList(packageName, mFreeList)){
								Log.d(TAG ,"-----in mFreeList----");
								permitDel = false;
							} else {
								Log.d(TAG ,"-----not in mFreeList----");
								permitDel = true;
							}
							break;
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch(Exception e){
				}
			}
		}
		
		// Stays false when the package is unlisted, the file is missing or reading fails.
		return permitDel;
	}
}
