/*
 * Runs a binder service that answers ICHMiscService calls for a TV platform and also drives
 * background timers. The constructor loads debug and boot-broadcast settings, builds mHandler
 * (bound to the constructing thread's looper), registers a receiver for boot, shutdown and
 * screen-on, and obtains singleton helpers that most remote methods simply delegate to. A static
 * one-second thread, started once per process, counts down the sleep and eye-protector timers,
 * tries to set the clock from the network or the DTV stream, and repeats low-voltage broadcasts.
 * When work needs the UI or the settings, that thread posts to mHandler. Static timer fields are
 * shared between binder calls and that thread.
 */
package com.syvovio.dmt.server;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.ethernet.EthernetManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Slog;
import android.view.IWindowManager;

import com.android.server.NetworkTimeUpdateService;
import com.syvovio.dmt.manager.ICHMiscService;
import com.syvovio.dmt.server.misc.DCCManager;
import com.syvovio.dmt.server.misc.LogcatReader;
import com.syvovio.dmt.server.misc.NetWork;
import com.syvovio.dmt.server.misc.PanelMisc;
import com.syvovio.dmt.server.misc.Storage;
import com.syvovio.dmt.server.misc.SystemInfo;
import com.syvovio.dmt.server.misc.TVOption;
import com.syvovio.dmt.server.misc.Utils;
import com.syvovio.tvos.common.TVManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote calls arrive on binder threads, timed work runs on the static one-second thread, and
 * message work runs on mHandler's looper, so a field may be touched from all three.
 */
public class CHMiscService extends ICHMiscService.Stub {
	private final String TAG = "WG_CHMiscService";
	static public final String SERVICE_NAME = "CHMiscService";
	private Context mContext;
	private Handler mHandler;
	/**
	 * Marker file: when it exists at construction, the system model string is set from the product
	 * type.
	 */
	private final String PKG_UPDATE_FIRST_FIEL = "/perm/preapp/PKG_UPDATE_FIRST_FIEL";
	/**
	 * Returned unchanged by both getVersion and getServiceVersion.
	 */
	private static final String VersionString = "1.20";
	private static final String SETUP_OBONI_EYE_TIP = "PROV_Oboni_eye_tip";
	private static final String USER_DEVICE_NAME = "user_device_name";
	public static final int MSG_RF_TIMER_ON = 10000;
	public static final int MSG_RF_TIMER_OFF = 10001;
	public static final int MSG_RF_VOICE_OFF = 10002;
	public static final int MSG_CHECK_FLASH = 10100;
	/**
	 * Derived codes: MSG_DEBUG_CHANGED is 10110 and MSG_SET_ENABLE is 10120.
	 */
	public static final int MSG_DEBUG_CHANGED = MSG_CHECK_FLASH + 10;
	public static final int MSG_SET_ENABLE = MSG_DEBUG_CHANGED + 10;
	/**
	 * Delay in milliseconds between boot completion and the boot_flag broadcast.
	 */
	public final int SET_DELAY = 5000;
	private CHMiscCallback mCHMiscCallback = CHMiscCallback.getInstance();
	private LogcatReader logReader;
	public static final String LOGCAT_USB = "logcat_reader";
	public static final int MSG_USERSLEEP = 10200;
	/**
	 * Derived codes: 10201 here, then 10300, 10400, 10500 and 10600 for the notify and bind
	 * messages below.
	 */
	public static final int MSG_EYE_PROTECTOR = MSG_USERSLEEP + 1;
	public static final int MSG_NOTIFY_RF = MSG_USERSLEEP + 100;
	public static final int MSG_NOTIFY_VIDEO = MSG_NOTIFY_RF + 100;
	public static final int MSG_NOTIFY_AUDIO = MSG_NOTIFY_VIDEO + 100;
	public static final int MSG_BIND_TV_SERVICE = MSG_NOTIFY_AUDIO + 100;
	/**
	 * Number of staged boot_part broadcasts, numbered 0 to 5; mPartCount holds the delay in
	 * seconds before each one.
	 */
	public static final int PART_COUNT = 6;
	private int[] mPartCount;
	/**
	 * MSG_BROAD_PART is 10701 and MSG_BROAD_BOOT_COMPLETE is 10702.
	 */
	public static final int MSG_BROAD_PART = MSG_BIND_TV_SERVICE + 101;
	public static final int MSG_BROAD_BOOT_COMPLETE = MSG_BROAD_PART + 1;
	/**
	 * Index of the next boot_part broadcast; the handler advances it and stops once it reaches
	 * PART_COUNT.
	 */
	private int mCurrentPart = 0;
	/**
	 * Idle thresholds in seconds, compared against getNoUserActionSec in isConditionMatch.
	 */
	public static final int VGA_NO_SIGNAL_COUNTER = 60;
	public static final int TV_NO_SIGNAL_COUNTER = 900;// 900s
	/**
	 * Reset value of the eye-protector countdown: 7200 s is two hours.
	 */
	public static final int EYE_COUNTER = 7200;// in seconds
	private static final int CHECK_FLASH_DURATION = 30;
	/**
	 * Seconds within the current minute; doOneSecond wraps it from 60 back to 0.
	 */
	private static int mSecCounter = 0;
	private static int mMinCounter = 0;
	private PanelMisc panelMisc;
	private NetWork network;
	private TVOption tvOption;
	private Storage storage;
	private SystemInfo sysInfo;
	private DCCManager dccManager;
	private static boolean bVGAHasSignal = false;
	private static boolean bCurVGAHasSignal = false;
	private static int mVGANoSignalTimer = 0;
	private static boolean bTVHasSignal = false;
	private static boolean bCurTVHasSignal = false;
	private static int mTVNoSignalTimer = 0;
	/**
	 * Seconds left on the user sleep timer; -1 means no timer is running, and 0 means it has
	 * expired but is waiting for isConditionMatch.
	 */
	private static int mUserSleepTimer = -1;
	private static int mEyeProtectorTimer = EYE_COUNTER;
	/**
	 * Static so that only the first instance in a process starts the timer loop, the log capture
	 * and the power-on settings.
	 */
	private static Thread oneSecThread = null;
	private BroadcastReceiver mReceiver;
	/**
	 * Supplies the time of the last dispatched key, which the idle-time calculation uses.
	 */
	private static IWindowManager wm;
	/**
	 * Each flag becomes true once its source has set the clock; nothing in this class sets either
	 * back to false.
	 */
	private boolean bNetWorkTimeOk;
	private boolean bDtvTimeOk;
	private boolean isLongPress;
	/**
	 * Bit masks tested against the RF status; either bit set counts as low voltage. The prompt
	 * interval is counted in one-second ticks.
	 */
	private static final int LOW_VOLTAGE_RC1 = 0x40;
	private static final int LOW_VOLTAGE_RC2 = 0x40000000;
	private static final int LOW_VOLTAGE_PROMPT_INTERVAL = 30;
	private static int LOW_VOLTAGE_TMIER = 0;
	private static final String LOW_VOLTAGE_BROADCAST = "com.syvovio.dmt.system.misc.remoterevise.lowvoltage";
	/**
	 * Receivers found for a banned-list action without the "#" prefix; setPreventComponents
	 * disables them unless their package is allowed.
	 */
	private List<ResolveInfo> mLaunchingList;
	/**
	 * Package names read from ALLOWFILE, one per line.
	 */
	private ArrayList<String> mAllowList;
	private ArrayList<String> mBannedList;
	/**
	 * Receivers found for a "#"-prefixed banned-list action; setPreventComponents re-enables them.
	 */
	private List<ResolveInfo> mFreeList;
	private static final String ALLOWFILE = "/perm/preapp/allowlaunching";
	private static final String BANNEDLIST = "/perm/preapp/bannedlist";

	/**
	 * Turns a change of the debug setting into a message on the given handler, so the reload runs
	 * on the handler's thread.
	 */
	private static class SettingsObserver extends ContentObserver {
		private Handler mHandler;
		private int mMsg;
		SettingsObserver(Handler handler, int msg) {
			super(handler);
			mHandler = handler;
			mMsg = msg;
		}

		/**
		 * Watches only the exact URI of the one debug key; descendant URIs are not observed.
		 */
		void observe(Context context) {
			ContentResolver resolver = context.getContentResolver();
			resolver.registerContentObserver(Settings.Secure.getUriFor("CFG_DEBUG_CHMISCSERVICE"), false, this);
		}

		/**
		 * Ignores selfChange and always posts mMsg, so every change causes a reload.
		 */
		public void onChange(boolean selfChange) {
			mHandler.obtainMessage(mMsg).sendToTarget();
		}
	}

	private SettingsObserver mSettingsObserver;

	/**
	 * Any positive value turns on Utils.bDebug; a missing setting reads as 0 and turns it off.
	 */
	private void reloadDebugConfig() {
		int config = Settings.Secure.getInt(mContext.getContentResolver(), "CFG_DEBUG_CHMISCSERVICE", 0);
		Utils.bDebug = config > 0 ? true : false;
	}

	/**
	 * Reads one delay per boot part from the secure keys boot_start_part0 to boot_start_part5. A
	 * missing key gives 5, and a value outside 0 to 100, such as 150, is also replaced by 5.
	 */
	private void loadBroadcastDelays() {
		try {
			mPartCount = new int[PART_COUNT];
			for (int i = 0; i < PART_COUNT; i++) {
				mPartCount[i] = Settings.Secure.getInt(mContext.getContentResolver(), "boot_start_part" + i, 5);
				if (mPartCount[i] < 0 || mPartCount[i] > 100) {
					mPartCount[i] = 5;// 0-100 valid range
				}
				Utils.LogD(TAG, "==mPartCount[" + i + "] = " + mPartCount[i]);
			}
		} catch(Exception e) {
			// If reading fails partway, the remaining entries stay 0 and those parts are sent
			// without delay.
			e.printStackTrace();
		}
		// Restarts the staged broadcast sequence at part 0.
		mCurrentPart = 0;
	}

	/**
	 * The order matters: the delays must be loaded before the receiver can schedule
	 * MSG_BROAD_PART, and the helpers must be assigned before the one-second thread starts,
	 * because doOneSecond dereferences network, storage and tvOption.
	 */
	public CHMiscService(Context context) {
		Slog.d(TAG, "-------------------CHMiscService service onCreate");
		mContext = context;
		bNetWorkTimeOk = false;
		bDtvTimeOk = false;
		reloadDebugConfig();
		loadBroadcastDelays();
		// Each message is handled inside try, so a failing case is logged and the looper keeps
		// running.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				try {
					Utils.LogD(TAG, "msg.what = " + msg.what);
					switch (msg.what) {
						// Cases 3 and 4 are plain literals; all named codes start at 10000, so
						// they cannot collide.
						case 3 :// VGA message
							doMessageVGA();
							break;
						case 4 :// TV message
							doMessageTV();
							break;
						case MSG_RF_VOICE_OFF :
							// Releases the USB mute and restores channel volume 100 through
							// storage.
							storage.setUsbBkMute(false);
							storage.setChannelVolume(100);
							break;
						case MSG_DEBUG_CHANGED :
							reloadDebugConfig();
							break;
						case MSG_SET_ENABLE :
							// Both lists are read before setPrevent, because setPreventComponents
							// checks each package against mAllowList.
							getAllowList();
							getBannedList();
							setPrevent();
							break;
						case MSG_USERSLEEP :
							doMessageUserSleep();
							break;
						case MSG_EYE_PROTECTOR :
							doMessageEye();
							break;
						case MSG_NOTIFY_RF :
							// The notify cases pass their own code to storage, so it can tell RF,
							// video and audio apart.
							storage.notifyDevStatus(msg.what);
							break;
						case MSG_NOTIFY_VIDEO :
							storage.notifyDevStatus(msg.what);
							break;
						case MSG_NOTIFY_AUDIO :
							storage.notifyDevStatus(msg.what);
							break;
						case MSG_BIND_TV_SERVICE :
							tvOption.startBindTvService();
							break;
						// Each pass sends boot_part<n> and schedules the next part after its
						// delay. With all delays at the default 5, parts 0 to 5 go out at about 5,
						// 10, 15, 20, 25 and 30 s after boot. After part 5 the index is 6 and
						// nothing more is scheduled.
						case MSG_BROAD_PART :
							if (mCurrentPart < PART_COUNT) {
								Intent intent = new Intent("com.syvovio.dmt.system.boot_part" + mCurrentPart);
								// Lets packages in the stopped state receive the broadcast.
								intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								mContext.sendBroadcast(intent);
								Utils.LogD(TAG, "---send boot_part" + mCurrentPart);
								mCurrentPart ++;
								if (mCurrentPart < mPartCount.length)
									mHandler.sendEmptyMessageDelayed(MSG_BROAD_PART, mPartCount[mCurrentPart] * 1000);
							}
							break;
						case MSG_BROAD_BOOT_COMPLETE :
							// Sent on its own SET_DELAY timer, independent of the boot_part chain.
							Intent intentcompleted = new Intent("com.syvovio.dmt.system.boot_flag");
							intentcompleted.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							mContext.sendBroadcast(intentcompleted);
							Utils.LogD(TAG, "---send boot_flag");
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the try, so it also runs when a case threw.
				super.handleMessage(msg);
			}
		};

		// A single receiver handles all three system actions for this instance.
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {
					String act = intent.getAction();
					Utils.LogD(TAG, "----received inent " + act);
					if (Intent.ACTION_BOOT_COMPLETED.equals(act)) {
						// need to send boot_part and boot_flag broadcast
						Utils.LogD(TAG, "----I will send the ch broadcast---");
						// Restarts the chain at part 0; boot_part0 waits mPartCount[0] seconds and
						// boot_flag waits SET_DELAY ms.
						mCurrentPart = 0;
						mHandler.sendEmptyMessageDelayed(MSG_BROAD_PART, mPartCount[mCurrentPart] * 1000);
						mHandler.sendEmptyMessageDelayed(MSG_BROAD_BOOT_COMPLETE, SET_DELAY);
					} else if (Intent.ACTION_SHUTDOWN.equals(act)) {
						if (storage != null) {
							// Sends the RF command on a separate thread so onReceive returns
							// without waiting for storage.
							Thread thread = new Thread(poweroffThread);
							thread.start();
						}
					} else if (Intent.ACTION_SCREEN_ON.equals(act)) {
						try {
							// Turning the screen on restarts the eye-protector countdown at
							// EYE_COUNTER.
							resetEyeProtector();
						} catch (Exception e) {
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BOOT_COMPLETED);
			filter.addAction(Intent.ACTION_SHUTDOWN);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			try {
				// A registration failure is only logged; the service then never sees these
				// actions.
				mContext.registerReceiver(mReceiver, filter);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		Slog.d(TAG, "-------------------panelMisc start");
		panelMisc = PanelMisc.getInstance(mContext);
		Slog.d(TAG, "-------------------NetWork start");
		network = NetWork.getInstance(mContext);
		Slog.d(TAG, "-------------------TVOption start");
		// TVOption and Storage receive mHandler so they can post to it. Nothing in this class
		// sends the notify or MSG_BIND_TV_SERVICE codes, so those cases are reached only through
		// these helpers.
		tvOption = TVOption.getInstance(mContext, mHandler);
		Slog.d(TAG, "-------------------Storage start");
		storage = Storage.getInstance(mContext, mHandler);
		Slog.d(TAG, "-------------------SystemInfo start");
		sysInfo = SystemInfo.getInstance(mContext);
		Slog.d(TAG, "-------------------others start1");
		dccManager = DCCManager.getInstance(mContext);
		Slog.d(TAG, "-------------------DCC start");
		// Looked up once and stored in a static field shared by all instances.
		wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
		// Only the first construction in a process starts the loop, captures the log and applies
		// the power-on settings. processLogcat runs before doPowerOnEvent, so the log file name
		// uses the power-on count from before this boot's increment.
		if (oneSecThread == null) {
			Utils.LogD(TAG, "-------------------oneSecThread reinit");
			oneSecThread = new Thread(oneSecRunnable);
			oneSecThread.start();
			processLogcat();
			doPowerOnEvent();
		}
		// The banned-list work runs 5 s later on the handler, and only when BANNEDLIST exists at
		// construction.
		if (mHandler != null) {
			File mfile = new File(BANNEDLIST);
			if (mfile.exists()) {
				Log.d(TAG, "---bannedlist exists, I will do the check work---");
				mHandler.sendEmptyMessageDelayed(MSG_SET_ENABLE, 5000);
			}
		}
		Log.d(TAG, "doPowerOnEvent =");
		try {
			File f = new File(PKG_UPDATE_FIRST_FIEL);
			Log.d(TAG, "doPowerOnEvent = 1" + f);
			if (f != null && f.exists()) {
				// Product types 0, 1 and 2 each select a model string; any other value gets the
				// same string as type 2.
				int type = TVManager.getInstance(mContext).getMiscManager().getCurrentProductIsCH();
				Log.d(TAG, "getProductType =" + type);
				if (type == 0)
					setSysModelString("syvovio");
				else if (type == 1)
					setSysModelString("oboni");
				else if (type == 2)
					setSysModelString("chiq");
				else
					setSysModelString("chiq");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Changes to the debug key post MSG_DEBUG_CHANGED, which calls reloadDebugConfig on the
		// handler thread.
		mSettingsObserver = new SettingsObserver(mHandler, MSG_DEBUG_CHANGED);
		mSettingsObserver.observe(mContext);
		mSettingsObserver.observe(mContext);
		Slog.d(TAG, "-------------------Chmisc end");
	}

	/**
	 * Each entry is a broadcast action: a "#" prefix marks it for the free list, and any other
	 * entry for the launching list. setPreventComponents runs after each entry, so every query
	 * result is applied before a later entry replaces it. For entries "#A" then "B", A's receivers
	 * are enabled first, and then B's receivers are handled against the allow list.
	 */
	private void setPrevent() {
		if (mBannedList != null && mBannedList.size() > 0) {
			for (String item : mBannedList) {
				if (item.startsWith("#")) {
					setFreeorLaunchList(item.substring(1), true);
				} else {
					setFreeorLaunchList(item, false);
				}
				setPreventComponents();
			}
		}
	}

	/**
	 * Adds the trimmed lines in file order; a blank line becomes an empty string. A read error
	 * stops reading, and the lines already added are kept.
	 */
	private void getBannedList() {
		File banfile = new File(BANNEDLIST);
		if (banfile.exists()) {
			if (mBannedList == null)
				mBannedList = new ArrayList<String>();
			try (BufferedReader reader = new BufferedReader(new FileReader(BANNEDLIST))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					mBannedList.add(line);
				}
			} catch (Exception e) {
			}
		}
	}

	//freesign: true freelist, false lanuching list
	private void setFreeorLaunchList(String action,boolean freesign) {
		// Includes disabled components in the query, so receivers switched off on an earlier pass
		// are still found and can be re-enabled. Each call replaces the chosen list as a whole.
		PackageManager pm = mContext.getPackageManager();
		Intent intent = new Intent(action);
		if (freesign) {
			mFreeList = pm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
		}else {
			mLaunchingList = pm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
		}
	}

	/**
	 * Lines are trimmed and then compared by exact equality in isItemInList.
	 */
	private void getAllowList() {
		File allfile = new File(ALLOWFILE);
		if (allfile.exists()) {
			if (mAllowList == null)
				mAllowList = new ArrayList<String>();
			try (BufferedReader reader = new BufferedReader(new FileReader(ALLOWFILE))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					mAllowList.add(line);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Packages with FLAG_SYSTEM are never touched. A launching-list receiver whose package is
	 * allowed is enabled if it was disabled. Any other receiver is disabled unless it already is,
	 * including one in the default state. Free-list receivers are enabled whenever they are
	 * disabled, whatever the allow list says. Flags 0 omits DONT_KILL_APP.
	 */
	private void setPreventComponents() {
		PackageManager pm = mContext.getPackageManager();
		if (mLaunchingList != null && mLaunchingList.size() > 0) {
			for (ResolveInfo item : mLaunchingList) {
				String pkgname = item.activityInfo.packageName;
				try {
					PackageInfo mInfo = pm.getPackageInfo(pkgname, 0);
					if ((mInfo.applicationInfo.flags & mInfo.applicationInfo.FLAG_SYSTEM) > 0) {
						continue;
					}
					ComponentName cn = new ComponentName(item.activityInfo.packageName, item.activityInfo.name);
					Log.d(TAG, "----cn = " + cn);
					int curstate = pm.getComponentEnabledSetting(cn);
					Log.d(TAG, "---state is ==" + curstate);
					if (isItemInList(pkgname, mAllowList)) {
						Log.d(TAG, "----allow launching by itself-----");
						//if current state is disable
						if (curstate == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
							//enable launching
							pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
						}
						continue;
					}
					Log.d(TAG, "----do not allow launching by itself-----");
					//not allow launching by itself
					if (curstate != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
						//disable launching
						pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		if (mFreeList != null && mFreeList.size() > 0) {
			for (ResolveInfo freeitem : mFreeList) {
				String pkgname = freeitem.activityInfo.packageName;
				try {
					PackageInfo mInfo = pm.getPackageInfo(pkgname, 0);
					if ((mInfo.applicationInfo.flags & mInfo.applicationInfo.FLAG_SYSTEM) > 0) {
						continue;
					}
					ComponentName cnfree = new ComponentName(freeitem.activityInfo.packageName, freeitem.activityInfo.name);
					int current = pm.getComponentEnabledSetting(cnfree);
					Log.d(TAG, "----freelist has items----" + pkgname);
					if (current == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
						pm.setComponentEnabledSetting(cnfree, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null item or list gives false; otherwise it is an exact, case-sensitive match against each
	 * entry.
	 */
	private boolean isItemInList(String item, ArrayList<String> list) {
		boolean bres = false;
		if (item == null || list == null)
			return bres;
		for (String temp : list) {
			if (temp.equals(item)) {
				bres = true;
				break;
			}
		}
		return bres;
	}


	public String getVersion() {
		return VersionString;
	}

	/**
	 * Starts the schedule-message activity with data 3. FLAG_ACTIVITY_NEW_TASK is required because
	 * the context is not an activity.
	 */
	private void doMessageVGA() {
		try {
			Intent intent = new Intent();
			intent.setAction("com.syvovio.system.schedule.MESSAGE");
			intent.putExtra("data", 3);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivitySafty(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as doMessageVGA but with data 4.
	 */
	private void doMessageTV() {
		try {
			Intent intent = new Intent();
			intent.setAction("com.syvovio.system.schedule.MESSAGE");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("data", 4);
			startActivitySafty(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the stored countdown before launching the activity, so readers of systemClockSleep
	 * see the timer as finished.
	 */
	private void doMessageUserSleep() {
		try {
			Settings.Secure.putInt(mContext.getContentResolver(), "systemClockSleep", 0);
			Intent intent = new Intent();
			intent.setAction("com.syvovio.system.schedule.MESSAGE");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("data", MSG_USERSLEEP);
			startActivitySafty(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Catches every failure, such as no activity matching the intent, and returns false; the
	 * callers in this class ignore the result.
	 */
	private boolean startActivitySafty(Intent intent) {
		try {
			mContext.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Started from the handler once the eye-protector countdown reaches 0 and the conditions
	 * match.
	 */
	private void doMessageEye() {
		Intent intent = new Intent("com.syvovio.system.EyeProtectorLauncher");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivitySafty(intent);
	}

	/**
	 * Acts only when no device name is stored. The name is an optional prefix for product type 2,
	 * the product name, "_" and the last four hex digits of the MAC in upper case. For example,
	 * MAC 00:11:22:aa:bb:cc and product X give "X_BBCC". Without an EthernetManager the suffix is
	 * "abcd", and a MAC of four or fewer characters is used unchanged.
	 */
	private void setDefaultDevName() {
		try {
			String strName = Settings.System.getString(mContext.getContentResolver(), USER_DEVICE_NAME);
			Log.d(TAG, "strName is " + strName);
			if (strName == null) {
				EthernetManager em = (EthernetManager)mContext.getSystemService(Context.ETHERNET_SERVICE);
				String strMac = "abcd";
				if (em != null) {

					strMac = em.getMacAddr();
					if (strMac != null && strMac.length() > 4){
						strMac = strMac.replace(":", "");
						strMac = strMac.substring(strMac.length() - 4, strMac.length()).toUpperCase();
						Log.e(TAG, "strMac is " + strMac);
					} else {
					Log.e(TAG, "strMac is error " + strMac);
				}
				} else {
					Log.e(TAG, "EthernetManager is null");
				}
				int type = TVManager.getInstance(mContext).getMiscManager().getCurrentProductIsCH();
				String Chiq = "";
				if (type == 2)
					Chiq = "CHiQ_";
				String Productname = TVManager.getInstance(mContext).getMiscManager().getCurProductName();
				strName = Chiq + Productname +"_"+ strMac;
				Settings.System.putString(mContext.getContentResolver(), USER_DEVICE_NAME, strName);
				Log.w(TAG, "-----USER_DEVICE_NAME set to default " + strName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-PDP panels get Integer.MAX_VALUE as the screen-off timeout, and PDP panels get 2*60*1000
	 * = 120000 ms. It also clears both sleep settings, turns on auto_time, bumps the power-on
	 * count (a stored 7 becomes 8), resets VOLUME_TYPE and fills in a default device name.
	 */
	private void doPowerOnEvent() {
		if(!panelMisc.isPanelPDP())Settings.System.putInt(
				mContext.getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
		else Settings.System.putInt(
				mContext.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, 2*60*1000);
		Settings.Secure.putInt(mContext.getContentResolver(), "systemClockSleep", 0);
		Settings.Secure.putInt(mContext.getContentResolver(), "SETUP_sleep_timer", 0);
		Settings.System.putInt(mContext.getContentResolver(), "auto_time", 1);
		int onTimes = getPowerOnTimes_service();
		Settings.Secure.putInt(mContext.getContentResolver(), "system_onPower_times", onTimes + 1);
		Settings.Secure.putInt(mContext.getContentResolver(), "VOLUME_TYPE", 0);
		setDefaultDevName();
	}

    public int getPowerOnTimes_service(){
        return Settings.Secure.getInt(mContext.getContentResolver(), "system_onPower_times", 0);
    }
	/**
	 * For example, a count of 7 gives "ch_logcat_7".
	 */
	private String getLogCatFileName() {
		return "ch_logcat_" + getPowerOnTimes_service();
	}

	private boolean isLogcatReaderEnabled() {
		int config = Settings.Secure.getInt(mContext.getContentResolver(), LOGCAT_USB, 0);
		return config > 0;
	}

	/**
	 * Runs only when the logcat_reader setting is positive. The reader is created once and reused.
	 */
	private void processLogcat() {
		boolean bEnable = isLogcatReaderEnabled();
		if (bEnable) {
			if (logReader == null) {
				logReader = new LogcatReader(getLogCatFileName(), "", "");
			}
			logReader.writeToFile();
		}
	}

	/**
	 * Debug dump called once per minute from doOneSecond.
	 */
	private void doOneMinute() {
		Utils.LogD(TAG, "<<<---oneSecondTask i am alive ");
		Utils.LogD(TAG, "---network.isNetWorkConnected() = " + network.isNetWorkConnected());
		Utils.LogD(TAG, "---getCurrentSource = " + getCurrentSource());
		Utils.LogD(TAG, "---mUserSleepTimer = " + mUserSleepTimer);
		Utils.LogD(TAG, "---mEyeProtectorTimer = " + mEyeProtectorTimer);
		storage.printStatus();
		Utils.LogD(TAG, ">>>");
	}

	protected void onTimeAutoGet() {
		Utils.sendNTPCmd(mContext);
	}

	/**
	 * mSecCounter runs from 1 to 60 and then wraps to 0, so the 10-second block fires at 0, 10,
	 * 20, 30, 40 and 50, which is every ten ticks.
	 */
	private void doOneSecond() {
		mSecCounter++;
		if (mSecCounter >= 60) { //one minute
			doOneMinute();
			mSecCounter = 0;
		}
		if (mSecCounter % 10 == 0) {
			Utils.LogD(TAG, "get timer first step 1 , bNetWorkTimeOk = " + bNetWorkTimeOk + " network.isNetWorkConnected = " + network.isNetWorkConnected());
			// Until network time succeeds once, each connected check asks whether NTP has
			// succeeded. On the first success the flag is set and onTimeAutoGet runs, so this
			// branch is not entered again.
			if (bNetWorkTimeOk == false && network.isNetWorkConnected()) {
				boolean bNetOk = NetworkTimeUpdateService.IsNtpGetSuccessful();
				Utils.LogD(TAG, "get timer first step 2 bNetOk = " + bNetOk);
				if (bNetOk && bNetWorkTimeOk != bNetOk) {
					bNetWorkTimeOk = bNetOk;
					onTimeAutoGet();
				} else if(storage != null && storage.isBootComplete() && mSecCounter % 30 == 0){
					Intent intent = new Intent("com.android.server.NetworkTimeUpdateService.action.POLL");
					mContext.sendBroadcast(intent);
					Log.d(TAG, "----force ntp get---");

				}
			}
			Utils.LogD(TAG, "get timer first step 3 , bNetWorkTimeOk = " + bNetWorkTimeOk + " bDtvTimeOk = " + bDtvTimeOk);
			// DTV fallback: used only while neither source has set the time and the input is
			// "dtv". A valid stream time sets the system clock directly.
			if (bNetWorkTimeOk == false && bDtvTimeOk == false && tvOption.getCurrentInputSource().equals("dtv")) {
                Utils.LogD(TAG, "get timer first step 4 ");
				long dtvTime = getDtvTimer();
				if (dtvTime > 0) {
					bDtvTimeOk = true;
					SystemClock.setCurrentTimeMillis(dtvTime);
					onTimeAutoGet();
				}
			}
		}
		if(storage != null && storage.isRFDongleExist()){
			int rfs = storage.getRFStatus();
			Utils.LogD(TAG, "LOW_VOLTAGE_TMIER = " + String.valueOf(LOW_VOLTAGE_TMIER));
			// While low voltage is reported, the counter runs 0 to 30 and wraps. The first low
			// tick broadcasts at 0, and the next broadcast comes at 30, so the prompt repeats
			// every 30 ticks. Clearing the counter when the bits drop makes the next detection
			// prompt at once.
			if((rfs&LOW_VOLTAGE_RC1) == LOW_VOLTAGE_RC1
					|| (rfs&LOW_VOLTAGE_RC2) == LOW_VOLTAGE_RC2){
				if(LOW_VOLTAGE_TMIER % LOW_VOLTAGE_PROMPT_INTERVAL == 0){
					Intent intent = new Intent(LOW_VOLTAGE_BROADCAST);
					mContext.sendBroadcast(intent);
					Log.d(TAG, LOW_VOLTAGE_BROADCAST);
				}
				if(LOW_VOLTAGE_TMIER == LOW_VOLTAGE_PROMPT_INTERVAL){
					LOW_VOLTAGE_TMIER=0;
				}
				LOW_VOLTAGE_TMIER++;
			}else{
				if(LOW_VOLTAGE_TMIER>0)LOW_VOLTAGE_TMIER=0;
			}
		}
		// Counts down while the timer is at or above 0. Reaching a whole minute, such as 120,
		// triggers a broadcast.
		if (mUserSleepTimer >= 0) {
			boolean bSendBC = false;
			if (mUserSleepTimer > 0) {
				mUserSleepTimer--;
				if (mUserSleepTimer % 60 == 0) {
					bSendBC = true;
				}
			}
			// At 0 the timer fires only if no channel scan is running. Otherwise it stays at 0 and
			// retries each second, because the decrement is skipped at 0.
			if (mUserSleepTimer == 0) {
				if (isConditionMatch(MSG_USERSLEEP)) {
					// Set to -1 before posting, so the timer cannot fire twice; the broadcast then
					// reports -1.
					mUserSleepTimer = -1;
					panelMisc.setLEDStatus(0);
					Message message = mHandler.obtainMessage(MSG_USERSLEEP);
					mHandler.sendMessage(message);
					bSendBC = true;
				}
			}
			if (bSendBC) {
				Settings.Secure.putInt(mContext.getContentResolver(), "systemClockSleep", mUserSleepTimer);
				Intent intent = new Intent("com.syvovio.system.schedule.UPDATE_USER_SLEEP");
				intent.putExtra("data", mUserSleepTimer);
				mContext.sendBroadcast(intent);
				bSendBC = false;
				Utils.LogD(TAG, "---send BC");
			}
		}
		// At 0 the eye message is posted only when no scan is running and the TV main view is
		// showing; otherwise it retries each tick. A negative value set through
		// setEyeProtectorTimer stops the countdown.
		if (isEyeProtectorEnabled()) {
			if (mEyeProtectorTimer >= 0) {
				if (mEyeProtectorTimer > 0) {
					mEyeProtectorTimer--;
				}
				if (mEyeProtectorTimer == 0) {
					if (isConditionMatch(MSG_EYE_PROTECTOR)) {
						mEyeProtectorTimer = EYE_COUNTER;
						Message message = mHandler.obtainMessage(MSG_EYE_PROTECTOR);
						mHandler.sendMessage(message);
					}
				}
			}
		}
	}

	private Runnable oneSecRunnable = new Runnable() {

		// An exception in a tick is printed and the loop continues. The sleep is in finally, so
		// even a failing tick waits 1 s. Each period is 1 s plus the tick's own run time.
		public void run() {

			while (true) {
				try {
					doOneSecond();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private Runnable poweroffThread = new Runnable() {
		public void run() {
			// Sends setRFStatus with bit 1 and value 2 through storage when shutdown is broadcast.
			storage.setRFStatus(1, 2);
			Utils.LogD(TAG, "----I send the close rf mic cmd---");
		}
	};

	/**
	 * Broadcasts and stores the value when the timer switches between running and stopped, or when
	 * the new value is a whole minute. From -1 to 1800 it broadcasts, and from 1800 to 1750 it
	 * does not. Java gives -1 % 60 = -1, so a stop is announced only when the old value was
	 * positive.
	 */
	private void setSleepTimer(int value) {
		boolean bSend = false;
		if (mUserSleepTimer > 0 && value <= 0) {
			bSend = true;
		} else if (mUserSleepTimer <= 0 && value > 0) {
			bSend = true;
		}
		mUserSleepTimer = value;
		if (mUserSleepTimer % 60 == 0) {
			bSend = true;
		}
		if (bSend) {
			Settings.Secure.putInt(mContext.getContentResolver(), "systemClockSleep", mUserSleepTimer);
			Intent intent = new Intent("com.syvovio.system.schedule.UPDATE_USER_SLEEP");
			intent.putExtra("data", mUserSleepTimer);
			mContext.sendBroadcast(intent);
			Utils.LogD(TAG, "---send BC2");
		}
	}

	private void getVGAStatus() {
		setCurVGASignalStatus(getVGASignalStatus());
	}

	private boolean getVGASignalStatus() {
		return !Utils.IsInScreenSaverView(mContext);
	}

	private boolean isCurrentSrcVGA(String mCurrent) {
		if (mCurrent != null && mCurrent.equals("vga0"))
			return true;
		return false;
	}

	/**
	 * Resets the VGA no-signal timer only when the reported state differs from the last one.
	 */
	private void setCurVGASignalStatus(boolean bSignal) {
		bCurVGAHasSignal = bSignal;
		if (bCurVGAHasSignal != bVGAHasSignal) {
			bVGAHasSignal = bCurVGAHasSignal;
			mVGANoSignalTimer = 0;
			Utils.LogW(TAG, "----------VGA Signal Status changed to " + bVGAHasSignal);
		}
	}

	private void getTVStatus() {
		setCurTVSignalStatus(getTVSignalStatus());
	}

	/**
	 * Same change detection as the VGA version, applied to the TV signal state.
	 */
	private void setCurTVSignalStatus(boolean bSignal) {
		bCurTVHasSignal = bSignal;
		if (bCurTVHasSignal != bTVHasSignal) {
			bTVHasSignal = bCurTVHasSignal;
			mTVNoSignalTimer = 0;
			Utils.LogW(TAG, "----------Tv Signal Status changed to " + bTVHasSignal);
		}
	}

	/**
	 * Treats "no screen saver showing" as having a signal.
	 */
	private boolean getTVSignalStatus() {
		return !Utils.IsInScreenSaverView(mContext);
	}

	private boolean isCurrentSrcTV(String mCurrent) {
		if (mCurrent != null
				&& (mCurrent.equals("atv") || mCurrent.equals("dtv")))
			return true;
		return false;
	}

	/**
	 * A stored 0 or a missing key means enabled; any nonzero value disables it.
	 */
	private boolean isEyeProtectorEnabled() {
		int iEnable = Settings.Secure.getInt(mContext.getContentResolver(), SETUP_OBONI_EYE_TIP, 0);
		return iEnable == 0 ? true : false;
	}

	/**
	 * Used for logging in doOneMinute; an exception yields "".
	 */
	private String getCurrentSource() {
		try {
			return tvOption.getCurrentInputSource();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * VGA and TV match only when idle time reaches 60 s or 900 s and the screen saver is showing.
	 * If the idle time is shorter, the matching no-signal timer is set to the idle seconds. A
	 * channel scan blocks both sleep and eye messages, and the eye message also needs the TV main
	 * view. Unlisted types return true.
	 */
	private boolean isConditionMatch(int type) {
		boolean bres = true;
		switch (type) {
			case 3 :// VGA message
				if (getNoUserActionSec() >= VGA_NO_SIGNAL_COUNTER) {
					if (Utils.IsInScreenSaverView(mContext)) {
						return true;
					}
				} else {
					mVGANoSignalTimer = getNoUserActionSec();
					Utils.LogW(TAG, "-----MESSAGE_VGA revert timer to " + mVGANoSignalTimer);
				}
				bres = false;
				break;
			case 4:// TV message
				if (getNoUserActionSec() >= TV_NO_SIGNAL_COUNTER) {
					if (Utils.IsInScreenSaverView(mContext)) {
						return true;
					}
				} else {
					mTVNoSignalTimer = getNoUserActionSec();
					Utils.LogW(TAG, "-----MESSAGE_TV revert timer to " + mTVNoSignalTimer);
				}
				bres = false;
				break;
			case MSG_USERSLEEP:
				if (Utils.scanIsRunning(mContext)) {
					bres = false;
				}
				break;
			case MSG_EYE_PROTECTOR:
				if (Utils.scanIsRunning(mContext)) {
					bres = false;
				} else {
					if (!Utils.IsInTView_Main(mContext)) {
						bres = false;
					}
				}
				break;
		}
		return bres;
	}

	/**
	 * Integer division truncates, so 59999 ms counts as 59 s.
	 */
	private int getNoUserActionSec() {
		return (int)(getNoUserActionMSInternal() / 1000);
	}

	/**
	 * Measures from the last dispatched key to the current uptime. It returns 0 when no key is
	 * recorded, when the window manager call fails, or when the key time is later than now. A key
	 * at 100000 with current 160500 gives 60500 ms.
	 */
	private long getNoUserActionMSInternal() {
		long timer = 0;
		try {
			timer = wm.getLatestDispatchKeytime();
			Log.d(TAG, "getNoUserActionMSInternal in service timer = " + timer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long current = SystemClock.uptimeMillis();
		Log.d(TAG, "current = " + current);
		if (timer == 0 || current < timer)
			timer = 0;
		else
			timer = current - timer;
		return timer;
	}

	/**
	 * The LED is on only while a countdown is running; both 0 and -1 turn it off.
	 */
	public void setUserSleepTimer(int timer) throws RemoteException {
		Utils.LogD(TAG, "setUserSleepTimer = " + timer);
		setSleepTimer(timer);
		panelMisc.setLEDStatus(mUserSleepTimer > 0 ? 1 : 0);
	}

	/**
	 * The explicit writes clear both settings, because setSleepTimer may not store anything when
	 * it moves from 0 to -1.
	 */
	public void disableUserSleepTimer() throws RemoteException {
		setUserSleepTimer(-1);
		Settings.Secure.putInt(mContext.getContentResolver(), "systemClockSleep", 0);
		Settings.Secure.putInt(mContext.getContentResolver(), "SETUP_sleep_timer", 0);
	}

	/**
	 * Returns seconds left; -1 means stopped, and 0 means expired and waiting for a channel scan
	 * to end.
	 */
	public int getUserSleepTimer() throws RemoteException {
		Utils.LogD(TAG, "getUserSleepTimer = " + mUserSleepTimer);
		return mUserSleepTimer;
	}

	/**
	 * Seconds until the eye message; the next tick uses the new value.
	 */
	public void setEyeProtectorTimer(int timer) throws RemoteException {
		mEyeProtectorTimer = timer;
		Utils.LogD(TAG, "mEyeProtectorTimer = " + mEyeProtectorTimer);
	}

	public void resetEyeProtector() throws RemoteException {
		setEyeProtectorTimer(EYE_COUNTER);
	}

	public long getNoUserActionMS() throws RemoteException {
		return getNoUserActionMSInternal();
	}

	public void setAutoClockTo(boolean bAuto) throws RemoteException {
		Settings.System.putInt(mContext.getContentResolver(), "auto_time", bAuto ? 1 : 0);
	}

	/**
	 * True once either network time or DTV time has set the clock since this process started.
	 */
	public boolean isNTPTimeGetOk() throws RemoteException {
		Utils.LogW(TAG, "----------bNetWorkTimeOk " + bNetWorkTimeOk + "   bDtvTimeOk = " + bDtvTimeOk);
		return bNetWorkTimeOk || bDtvTimeOk;
	}

	public String getCurrentSourceName() throws RemoteException {
		Utils.LogD(TAG, "---getCurrentSourceName");
		return tvOption.getCurrentInputSource();
	}

	public int getCurrentChannelNo() throws RemoteException {
		return tvOption.getCurrentChannelNo();
	}

	/**
	 * Maps the signal state to 1 or 0.
	 */
	public int getCurrentSourceStatus() throws RemoteException {
		return tvOption.outputHasSignal() ? 1 : 0;
	}

	public String getSourceMode() throws RemoteException {
		return "";
	}

	public void setCurrentSourceTo(String name) throws RemoteException {
	}

	public void setCurrentChannelTo(int no) throws RemoteException {
		tvOption.setCurrentChannelTo(no);
	}

	public boolean isMuted() throws RemoteException {
		return tvOption.isMute();
	}

	public void setAudioMute(boolean mute) throws RemoteException {
		tvOption.setAudioMute(mute);
	}

	public int getPanelWidth() throws RemoteException {
		return panelMisc.getPanelWidth();
	}

	public int getPanelIdx() throws RemoteException {
		return panelMisc.getPanelIdx();
	}

	public int getPanelHeight() throws RemoteException {
		return panelMisc.getPanelHeight();
	}

	public int getPanelType() throws RemoteException {
		return panelMisc.getPanelType();
	}

	public String getVersionString() throws RemoteException {
		return panelMisc.getVersionString();
	}

	public String getProductString() throws RemoteException {
		return panelMisc.getProductString();
	}

	public String getMacAddress() throws RemoteException {
		return panelMisc.getMacAddress();
	}

	public int getBarCodeStatus() throws RemoteException {
		return panelMisc.getBarCodeStatus();
	}

	public String getBarCodeString() throws RemoteException {
		return panelMisc.getBarCodeString();
	}

	public boolean isInFactoryMode() throws RemoteException {
		return panelMisc.isInFactoryMode();
	}

	public String getAQVersion() throws RemoteException {
		return panelMisc.getAQVersion();
	}

	public String getPQVersion() throws RemoteException {
		return panelMisc.getPQVersion();
	}

	public int getPanelSize() throws RemoteException {
		return panelMisc.getPanelSize();
	}

	public String getPanelName() throws RemoteException {
		return panelMisc.getPanelName();
	}

	public String getIpAddress() throws RemoteException {
		Utils.LogD(TAG, "--service getIpAddress");
		return network.getIpAddress();
	}

	public String getMaskAddress() throws RemoteException {
		return network.getMaskAddress();
	}

	/**
	 * The gateway comes from the route address.
	 */
	public String getGateWay() throws RemoteException {
		return network.getRouteAddress();
	}

	public String getDns1() throws RemoteException {
		return network.getDnsAddress();
	}

	public String getDns2() throws RemoteException {
		return network.getDns2Address();
	}

	public String getNetWorkMode() throws RemoteException {
		return network.getNetWorkMode();
	}

	public boolean setNetWorkMode(String modeStr) throws RemoteException {
		return network.setNetWorkMode(modeStr);
	}

	public String getIPSetMode() throws RemoteException {
		return network.getIPSetMode();
	}

	public int getEthernetHWStatus() throws RemoteException {
		return network.getEthernetState();
	}

	public int getEthernetConnectStatus() throws RemoteException {
		return 0;
	}

	public int getWifiState() throws RemoteException {
		return network.getWifiState();
	}

	public boolean isWifiDongleExist() throws RemoteException {
		return network.isWifiDongleExist();
	}

	public boolean isNetWorkConnected() throws RemoteException {
		return network.isNetWorkConnected();
	}

	public boolean isInternetConnected() throws RemoteException {
		return true;
	}

	public boolean isRFDongleExist() throws RemoteException {
		return storage.isRFDongleExist();
	}

	public boolean isUvcVideoDeviceExist() throws RemoteException {
		return storage.isUvcVideoDeviceExist();
	}

	public boolean isSndUsbAudioDeviceExist() throws RemoteException {
		return storage.isSndUsbAudioDeviceExist();
	}

	public int getDeviceCount() throws RemoteException {
		Utils.LogD(TAG, "----getDeviceCount " + storage);
		return storage.getDeviceCount();
	}

	public int getRFStatus() throws RemoteException {
		return storage.getRFStatus();

	}

	public int setRFStatus(int bit, int value) throws RemoteException {
		return storage.setRFStatus(bit, value);
	}

	public int getDongleCount() throws RemoteException {
		return storage.getDongleCount();
	}

	public String getCpuInfo() throws RemoteException {
		return sysInfo.getCpuInfo();
	}

	public int getRamTotal() throws RemoteException {
		return sysInfo.getRamTotal();
	}

	public int getRamFree() throws RemoteException {
		return sysInfo.getRamFree();
	}

	public String getKernelVersion() throws RemoteException {
		return sysInfo.getKernelVersion();
	}

	public int getUserDataTotal() throws RemoteException {
		return sysInfo.getUserDataTotal();
	}

	public int getUserDataFree() throws RemoteException {
		return sysInfo.getUserDataFree();
	}

	public int getSysDataTotal() throws RemoteException {
		return sysInfo.getSysDataTotal();
	}

	public int getSysDataFree() throws RemoteException {
		return sysInfo.getSysDataFree();
	}

	public String getServiceVersion() throws RemoteException {
		return VersionString;
	}

	public int getOboniType() throws RemoteException {
		return sysInfo.getOboniType();
	}

	public String getSysModelString() throws RemoteException {
		return sysInfo.getSysModelString();
	}

	public int setSysModelString(String value) throws RemoteException {
		return sysInfo.setSysModelString(value);
	}

	public String getFrameTagString() throws RemoteException {
		return sysInfo.getFrameTagString();
	}

	public int getAppStoreProduct() throws RemoteException {
		return panelMisc.getAppStoreProduct();
	}

	public int getPoweronTimes() throws RemoteException {
		return getPowerOnTimes_service();
	}

	/**
	 * Returns 0 when tvOption is missing or the time fails isValidDTVTime; doOneSecond treats any
	 * value above 0 as usable.
	 */
	public long getDtvTimer() {
		Utils.LogW(TAG, "----------getDtvTimer start");
		if (tvOption != null) {
			long time = tvOption.getDtvTimer();
			Utils.LogW(TAG, "----------getDtvTimer " + time);
			if (tvOption.isValidDTVTime(time))
				return time;
		}
		return 0;
	}

	public int doUserReset(int flag) throws RemoteException {
		return panelMisc.doUserReset(flag);
	}

	public int doRFDongleUIDReset(int flag) throws RemoteException {
		return storage.doRFDongleUIDReset(flag);
	}

	/**
	 * The flag is only stored here for getLongPress to read back; nothing else in this class uses
	 * it.
	 */
	public void setLongPress() throws RemoteException {
		Log.i(TAG, "-----setLongPress in service-----");
		isLongPress = true;
	}

	public void setShortPress() throws RemoteException {
		Log.i(TAG, "-----setShortPress in service-----");
		isLongPress = false;
	}

	public boolean getLongPress() throws RemoteException {
		Log.i(TAG, "-----getLongPress in service-----");
		return isLongPress;
	}

	public int sendVirtualKey(int keycode) throws RemoteException {
		return panelMisc.sendVirtualKey(keycode);
	}

	public int sendVirtualMouse(int action, int posX, int posY) throws RemoteException {
		return panelMisc.sendVirtualMouse(action, posX, posY);
	}

	public boolean isMicInExist() throws RemoteException {
		return storage.isMicInExist();
	}

	public int getRFDongleDspID() throws RemoteException {
		return storage.getRFDongleDspID();
	}

	public int getMicInDspID() throws RemoteException {
		// Mapped to storage.getMicInDspId.
		return storage.getMicInDspId();
	}

	public int getRFVID() throws RemoteException {
		return storage.getRFVID();
	}

	public String getUserTVID(int parm) throws RemoteException {
		return panelMisc.getUserTVID(parm);
	}

	public boolean setUserTVID(String id) throws RemoteException {
		return panelMisc.setUserTVID(id);
	}

	public String getUserTVKeyID(int parm) throws RemoteException {
		return panelMisc.getUserTVKeyID(parm);
	}

	public boolean setUserTVKeyID(String id) throws RemoteException {
		return panelMisc.setUserTVKeyID(id);
	}

	public boolean acquireTVScreenLock(boolean bLock) throws RemoteException {
		return panelMisc.acquireTVScreenLock(bLock);
	}

	public int getFastbootOption(int parm) throws RemoteException {
		return panelMisc.getFastbootOption(parm);
	}

	public boolean setFastbootOption(int parm) throws RemoteException {
		return panelMisc.setFastbootOption(parm);
	}

	/**
	 * The CEC and DCC calls below pass the HDMI port and their other arguments to DCCManager
	 * unchanged and return its result.
	 */
	public int getCECConnectStatus(int u8HdmiPort) {
		return dccManager.getCECConnectStatus(u8HdmiPort);
	}

	public boolean getCECWifiStatus(int u8HdmiPort) {
		return dccManager.getCECWifiStatus(u8HdmiPort);
	}

	public String getCECDeviceName(int u8HdmiPort) {
		return dccManager.getCECDeviceName(u8HdmiPort);
	}

	public String getCECDeviceIP(int u8HdmiPort) {
		return dccManager.getCECDeviceIP(u8HdmiPort);
	}

	public boolean setCECHeartBeatStart(int u8HdmiPort) {
		return dccManager.setCECHeartBeatStart(u8HdmiPort);
	}

	public boolean setCECDeviceAppStart(int u8HdmiPort, int u8AppIDNum) {
		return dccManager.setCECDeviceAppStart(u8HdmiPort, u8AppIDNum);
	}

	public boolean sendKeyDown(int key) {
		return dccManager.sendKeyDown(key);
	}

	public boolean sendKeyUp(int key) {
		return dccManager.sendKeyUp(key);
	}

	public boolean sendWifiSSID(int u8HdmiPort, int size, byte[] ssid) {
		return dccManager.sendWifiSSID(u8HdmiPort, size, ssid);
	}

	public boolean sendWifiPassword(int u8HdmiPort, int size, byte[] password) {
		return dccManager.sendWifiPassword(u8HdmiPort, size, password);
	}

	public boolean sendAppFrames(int u8HdmiPort, int size, byte[] appFrames) {
		return dccManager.sendAppFrames(u8HdmiPort, size, appFrames);
	}

	/**
	 * A null callback is ignored; registration is held in the CHMiscCallback singleton.
	 */
	public void registerCallback(ICHMiscCallback cb) throws RemoteException {
		if (cb != null) {
			mCHMiscCallback.registerCallback(cb);
		}
	}

	public void unregisterCallback(ICHMiscCallback cb) throws RemoteException {
		if (cb != null) {
			mCHMiscCallback.unregisterCallback(cb);
		}
	}

	public boolean startDCCInputSource() throws RemoteException {
		return dccManager.startDCCInputSource();
	}

	public boolean sendWifiPwType(int u8HdmiPort, int type) {
		return dccManager.sendWifiPwType(u8HdmiPort, type);
	}

	public boolean isCurSrcNeedSendKey() {
		return dccManager.isCurSrcNeedSendKey();
	}

	public String getDeviceWIFIPort(int u8HdmiPort) {
		return dccManager.getDeviceWIFIPort(u8HdmiPort);
	}

	public boolean setDevicePower(int u8HdmiPort) {
		return dccManager.setDevicePower(u8HdmiPort);
	}

	public boolean setHostNetType(int u8HdmiPort, int u8NetType) {
		return dccManager.setHostNetType(u8HdmiPort, u8NetType);
	}

	public boolean setMenuTopActivityStatus(boolean bTopActivity) {
		return dccManager.setMenuTopActivityStatus(bTopActivity);
	}

	public boolean setDevicePowerOff(boolean bSleep) {
		return dccManager.setDevicePowerOff(bSleep);
	}

	public boolean setMenuOnShowStatus(int status) {
		return dccManager.setMenuOnShowStatus(status);
	}

	public boolean getWifiInfoReceiveComplete(int u8HdmiPort) {
		return dccManager.getWifiInfoReceiveComplete(u8HdmiPort);
	}
}
