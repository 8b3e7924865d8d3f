/*
 * Checks an app file before install. getAppStyle classifies a Uri by the extension that
 * getExtensionName cuts from its string form. getAppBackDoorStatus decides whether installs from
 * unknown sources are open: it checks a marker file first and asks a content provider only when
 * the file is absent.
 */
package com.syvovio.appsecurity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

//一句话功能简述:安装验证
public class AppVerify {
	private final String DEBUG = "AppVerify:";
	private Context context;
	private static final int APP_STYLE_UNKNOWN = -1; //应用格式未知
	private static final int APP_STYLE_APK = 0; //应用格式APK包
	private static final int APP_STYLE_CHS = 1; //应用格式CHS包
	
	public AppVerify(Context context){
		this.context = context;
	}
	
	//获得后缀名
	public static String getExtensionName(String filename) { 
		if ((filename != null) && (filename.length() > 0)) { 
			int dot = filename.lastIndexOf('.'); 
			if ((dot >-1) && (dot < (filename.length() - 1))) { 
				return filename.substring(dot + 1); 
			} 
		} 
		return filename;
	} 	
	
	//getAppStyle判断应用文件的格式
	//输入：文件Uri
	//返回：返回应用格式，如APK格式返回0，CHS格式返回1，未知格式返回-1。
	public int getAppStyle(Uri uri) {
		int appStyle = APP_STYLE_APK;
		String name = uri.toString();
		String exName = getExtensionName(name);
		Log.d(DEBUG, "------------ name = "+name+"   exName = "+exName+"---------------------");
		
		//判断APK格式
		if( exName.equals("apk") || exName.equals("APK") ){
			appStyle = APP_STYLE_APK;
		}else if( (exName.equals("CHS")) || exName.equals("chs") ){
			appStyle = APP_STYLE_CHS;
		}else{
			appStyle = APP_STYLE_UNKNOWN;
		}
		return appStyle;
	}
	
	//GetBackDoor判断测试文件是否存在，不存在时查询是否允许未知来源
	//输入：无
	//返回：true-测试文件存在或未查到禁止设置，false-设置为不允许未知来源
	public boolean getAppBackDoorStatus(){
		String testFileName = "/tmp/apk_install_open";
		File testFile = new File(testFileName);
		boolean isOpen = true;
		// The file's presence alone opens installs, without asking the provider.
		if( testFile.exists() ){
			isOpen = true;
		}else{
			String resStr = "";
			ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse("content://com.syvovio.userprovider/allowUnknownSources");
			Cursor cursor = resolver.query(uri,null,null,null,null);
			if(null != cursor){
				// A null cursor or a count other than one leaves the result true; only a single
				// row whose first column is not the text true gives false.
				if(1 == cursor.getCount()){
					isOpen = true;
					cursor.moveToNext();
					resStr = cursor.getString(0);
					Log.d(DEBUG, "-------------------------------- getAppBackDoorStatus = "+resStr+" ----------------------------");
					if( resStr.equals("true")){
						isOpen = true;
					}else{
						isOpen = false;
					}
				}
				cursor.close();
			}
		}
		return isOpen;
	}
}
