/*
 * Keeps a TCP client session open to a host-side service for one device port, retrying every 5
 * seconds on a background thread while the same-LAN flag is true. Each session broadcasts status
 * 1, sends a device-info command carrying a JSON of host details, then reads CR-terminated UTF-8
 * lines and dispatches them by prefix. Some responses go to the registered Handler tagged with the
 * device port, and others trigger broadcasts or a system notification. When a session ends, the
 * streams are closed and status 0 is broadcast. Callers must call registerHandler and
 * setDevicePort and set the same-LAN flag true before startSystemServiceClient, because the loop
 * exits at once when the flag is false and dispatch dereferences mHandler.
 */
package com.syvovio.inface.net.NetworkDCC;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.json.JSONObject;

public class NetworkDCCSystemServiceClient {

	private static final String TAG = "NetworkDCCSystemServiceClient";
	private static final String DCCTAG = "DCCLOG ----- jdoe ";

	private Socket mSystemServiceSocket = null;
	private boolean isSocketConnect = false;
	/**
	 * Volatile because the reconnect thread reads it while other threads write it; setting it
	 * false lets the loop exit after the current session or sleep.
	 */
	private volatile boolean isDeviceAndHostInSameLan = false;
	private String socketIp = "192.168.1.1";
	private int socketPort = 5590;
	/**
	 * Ensures that at most one reconnect thread exists: it is set under the synchronized start and
	 * cleared only when that thread's loop exits.
	 */
	private boolean isSocketThreadRun = false;
	private BufferedInputStream bufInStream = null;
	private OutputStream mSocketOut = null;
	/**
	 * Port value that tags every broadcast and Handler message; it stays HDMI_INVALID_PORT until
	 * setDevicePort is called.
	 */
	protected int mDevicePort = NetworkDCCUtils.HDMI_INVALID_PORT;
	protected Handler mHandler = null;
	private Context mContext = null;

	public NetworkDCCSystemServiceClient(Context context) {
		mContext = context;
	}

	public void setDevicePort(int devicePort) {
		mDevicePort = devicePort;
	}

	public void setSocketConnectStatus(boolean isConnect) {
		isSocketConnect = isConnect;
	}

	public boolean getSocketConnectStatus() {
		return isSocketConnect;
	}

	public void setLanNetworkConnectStatus(boolean isSameLan) {
		isDeviceAndHostInSameLan = isSameLan;
	}

	/**
	 * The address is stored even when a thread is already running, and connectSocket reads the
	 * fields on each attempt, so a running loop uses the new ip and port on its next reconnect.
	 */
	public synchronized void startSystemServiceClient(String ip, int port) {
		socketIp = ip;
		socketPort = port;
		Log.i(TAG, DCCTAG + "isSocketThreadRun is : " + isSocketThreadRun);
		if (isSocketThreadRun) {
			return;
		}
		isSocketThreadRun = true;
		runSocketThread();
	}

	private void runSocketThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, DCCTAG + "device isDeviceAndHostInSameLan : " + isDeviceAndHostInSameLan);
				// Each pass is one whole session; connectSocket returns on a failed connect or a
				// closed session, and the 5000 ms wait is skipped once the flag is cleared so the
				// thread ends promptly.
				while (isDeviceAndHostInSameLan) {
					Log.i(TAG, DCCTAG + "start connectSocket()...");
					connectSocket();
					if (isDeviceAndHostInSameLan) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Clearing this lets a later startSystemServiceClient start a fresh thread.
				isSocketThreadRun = false;
			}
		}).start();
	}

	/**
	 * Blocks for the whole session. The early return on a failed connect sits outside the try, so
	 * no status 0 broadcast is sent for a connect that never succeeded; once streams are
	 * attempted, the finally block always closes everything and broadcasts 0.
	 */
	private void connectSocket() {
		mSystemServiceSocket = creatSocket(socketIp, socketPort);
		if (mSystemServiceSocket == null) {
			Log.i(TAG, DCCTAG + "creat SystemService client socket failed!");
			return;
		} else {
			Log.i(TAG, DCCTAG + "creat SystemService client socket success ");
		}

		try {
			bufInStream = new BufferedInputStream(
					mSystemServiceSocket.getInputStream(),
					8192);
			mSocketOut = mSystemServiceSocket.getOutputStream();
			// Connected status is announced before the device-info command is written.
			sendSocketConnectStatus(mDevicePort, 1);
			Log.i(TAG, DCCTAG + "start SystemService socket communication");
			try {
				// clientWrite catches its own failures and closes the socket, so the loop
				// condition below then fails and the session ends.
				clientWrite(getConnectCmd());
				// The loop ends when the socket is closed, either by stopSystemServiceClient from
				// any thread or by a failed write, or when readLine throws at end of stream.
				while (mSystemServiceSocket.isConnected()
						&& !mSystemServiceSocket.isClosed()) {
					Log.i(TAG, DCCTAG + "ready to receive cmd :");
					String recStrCmd;
					try {
						recStrCmd = readLine();
						dealServiceResponse(recStrCmd);
					} catch (IOException e) {
						Log.i(TAG, DCCTAG + "receive cmd exception : " + e);
						break;
					}
				}
			} catch (Exception e) {
				Log.i(TAG, DCCTAG + "SystemService socket disconnect : " + e);
			}
		} catch (Exception e) {
			Log.i(TAG, DCCTAG + "creat SystemService client stream failed : "
					+ e);
		} finally {
			Log.i(TAG, DCCTAG + "stop system service client finally");
			stopSystemServiceClient();
			sendSocketConnectStatus(mDevicePort, 0);
		}
	}

	/**
	 * Connects with a 5 second timeout; an unknown host, a refusal or a timeout all yield null
	 * instead of an exception.
	 */
	private Socket creatSocket(String ip, int port) {
		Socket socket = null;
		try {
			socket = new Socket();
			SocketAddress address = new InetSocketAddress(ip, port);
			socket.connect(address, 5 * 1000);
		} catch (Exception e) {
			Log.i(TAG, DCCTAG + "creat socket exception : " + e);
			socket = null;
		}
		if (socket != null) {
			Log.i(TAG, DCCTAG + "creat SystemService socket success : "
					+ socket);
		}
		return socket;
	}

	/**
	 * Closing the socket from another thread makes a blocked read throw, which ends the session.
	 * The fields are nulled so that sendByte then throws. An IOException from one close skips the
	 * closes that follow it.
	 */
	public void stopSystemServiceClient() {
		try {
			if (mSystemServiceSocket != null) {
				mSystemServiceSocket.close();
				mSystemServiceSocket = null;
			}
			Log.i(TAG, DCCTAG
					+ "close SystemService client socket successed ");
			if (bufInStream != null) {
				bufInStream.close();
				bufInStream = null;
			}
			Log.i(TAG, DCCTAG
					+ "close SystemService client bufInStream successed");
			if (mSocketOut != null) {
				mSocketOut.close();
				mSocketOut = null;
			}
			Log.i(TAG, DCCTAG
					+ "close SystemService client bufOutStream successed");
		} catch (IOException e) {
			Log.i(TAG, DCCTAG
					+ "close SystemService client socket failed!");
		}
	}

	/**
	 * Write errors never reach the caller: a failure broadcasts status 0, closes the connection
	 * and broadcasts 0 again.
	 */
	public synchronized void clientWrite(String strWrite) {
		try {
			sendStringCMD(strWrite);
		} catch (Exception e) {
			Log.i(TAG,DCCTAG + "SystermServic client write Exception : " + e);
			sendSocketConnectStatus(mDevicePort, 0);
			stopSystemServiceClient();
			sendSocketConnectStatus(mDevicePort, 0);
		}
	}

	public synchronized void sendStringCMD(String msg) throws IOException {
		// Commands are framed with CRLF, matching the CR terminator that readLine expects;
		// getBytes uses the platform default charset.
		sendByte((msg + "\r\n").getBytes());
		Log.i(TAG, DCCTAG + "SystemService socket sendmessage " + msg);
	}

	private byte[] buffer = new byte[8192];

	public synchronized void sendByte(byte[] msg) throws IOException {
        // The NullPointerException is not an IOException, but clientWrite catches Exception, so it
        // still takes the disconnect path there.
        if(mSocketOut == null){
            Log.i(TAG, DCCTAG + "SystemService socketOutStream == null!!");
            throw new NullPointerException("!!! socketOutStream == null !!!");
        }
        mSocketOut.write(msg);
	}

	/**
	 * Debounce flags: while a delayed sync task is pending, repeated sync requests are ignored.
	 */
	private boolean isSyncAppList = true;
	private boolean isSyncVideoPoster = true;

	protected String getConnectCmd() {
		return "CMD_DEVICE_INFO" + " " + getHostInfoJson();
	}

	/**
	 * Dispatch is by prefix. Handler payloads are the full response prefixed with the port; for
	 * example, on port 2 the line "CMD_DEVICE_STORAGE_INFO x" becomes what=MSG_Device_SD_Info with
	 * obj "2 CMD_DEVICE_STORAGE_INFO x".
	 */
	protected void dealServiceResponse(String strResponse) {
		Log.i(TAG, DCCTAG + "SystermServic get response : " + strResponse);
		// Skips blank lines and the null that getString returns when UTF-8 decoding fails.
		if (strResponse == null || "".equals(strResponse)) {
			return;
		}
		if (strResponse
				.startsWith("CMD_DOWNLOAD_APK_PROGRESS")) {
			Message msg = mHandler.obtainMessage(NetworkDCCService.MSG_System_Server_CB, NetworkDCCService.MSG_Process_APP_Download_CB + " "
					+ mDevicePort + " " + strResponse);
			mHandler.sendMessage(msg);
		} else if (strResponse
				.startsWith("CMD_DOWNLOAD_APK_COMPLETE")) {
			Message msg = mHandler.obtainMessage(NetworkDCCService.MSG_System_Server_CB, NetworkDCCService.MSG_Process_APP_Download_CB + " "
					+ mDevicePort + " " + strResponse);
			mHandler.sendMessage(msg);
		} else if (strResponse.startsWith("CMD_SYNC_APPLIST")) {
			syncApplistCmd();
		} else if (strResponse
				.startsWith("CMD_SYNC_RECOMLIST")) {

		} else if (strResponse
				.startsWith("CMD_DEVICE_INSTALL_APK_COMPLETE")) {
			Message msg = mHandler.obtainMessage(NetworkDCCService.MSG_System_Server_CB,
					NetworkDCCService.MSG_Install_APP_Result_CB + " "
							+ mDevicePort + " " + strResponse);
			mHandler.sendMessage(msg);
		} else if (strResponse
				.startsWith("CMD_DEVICE_INSTALL_APK_START")) {
			Message msg = mHandler.obtainMessage(NetworkDCCService.MSG_System_Server_CB,
					NetworkDCCService.MSG_Start_APP_Install_CB + " "
							+ mDevicePort + " " + strResponse);
			mHandler.sendMessage(msg);
		} else if (strResponse
				.startsWith("CMD_DEVICE_INSTALL_APK_FAILED")) {
			Message msg = mHandler.obtainMessage(NetworkDCCService.MSG_System_Server_CB,
					NetworkDCCService.MSG_Install_APP_Result_CB + " "
							+ mDevicePort + " " + strResponse);
			mHandler.sendMessage(msg);
		} else if (strResponse
				.startsWith("CMD_DEVICE_NOTIFICATION")) {
			// The JSON is taken after the first space. With no space, indexOf gives -1 and
			// substring(0) keeps the whole line, which then fails to parse and is logged.
			String jsonNotify = strResponse.substring(strResponse.indexOf(" ") + 1);
			try {
				JSONObject notiObj = new JSONObject(jsonNotify);
				makeNotification(notiObj);
			}catch(Exception e){
				Log.i(TAG, DCCTAG + "json exception : " + e);
			}
		} else if (strResponse.startsWith("CMD_DEVICE_INFO")) {
		} else if (strResponse
				.startsWith("CMD_DEVICE_STORAGE_INFO")) {
			Message msg = mHandler.obtainMessage(
					NetworkDCCService.MSG_Device_SD_Info,
					mDevicePort + " " + strResponse);
			mHandler.sendMessage(msg);
		} else if (strResponse.startsWith("CMD_SYNC_POSTER")) {
			sendSyncPosterBroadcast();
		} else if (strResponse
				.startsWith("CMD_SYNC_VIDEO_POSTER")) {
			syncVideoPoster();
		}
	}

	/**
	 * Coalesces bursts: the first request schedules a status 1 broadcast after 2000 ms, and later
	 * requests within that window are dropped until the Handler task resets the flag.
	 */
	private synchronized void syncApplistCmd() {
		Log.i(TAG, DCCTAG + "syncApplistCmd isSyncAppList = " + isSyncAppList);
		if (isSyncAppList) {
			isSyncAppList = false;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, DCCTAG + "syncApplistCmd enter  handler run()");
					sendSocketConnectStatus(mDevicePort, 1);
					isSyncAppList = true;
				}
			}, 2000);
		}
	}

	/**
	 * Same 2000 ms coalescing as syncApplistCmd, but it sends the video poster broadcast.
	 */
	private synchronized void syncVideoPoster() {
		Log.i(TAG, DCCTAG + "syncVideoPoster isSyncVideoPoster = " + isSyncVideoPoster);
		if(isSyncVideoPoster){
			isSyncVideoPoster = false;
			mHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setAction("network.dcc.device.sync.video.poster.broadcast");
					intent.putExtra("dcc_device_port",
							mDevicePort);
					mContext.sendBroadcast(intent);
					Log.i(TAG, DCCTAG + "send sync video poster broadcast");
					isSyncVideoPoster = true;
				}
				
			}, 2000);
		}
	}
	
	/**
	 * A csStatus of 1 marks the client connected, and any other value marks it disconnected.
	 * Receivers must match the action string exactly as spelled.
	 */
	protected void sendSocketConnectStatus(int devicePort, int csStatus) {
		if (csStatus == 1) {
			setSocketConnectStatus(true);
		} else {
			setSocketConnectStatus(false);
		}
		Intent intent = new Intent();
		intent.putExtra("dcc_device_port", devicePort);
		intent.putExtra("dcc_cs_status", csStatus);
		intent.setAction("netwrok.dcc.cs.creat");
		mContext.sendBroadcast(intent);
		Log.i(TAG, DCCTAG + "send socket connect broadcast status : " + csStatus);
	}
	
	private void sendSyncPosterBroadcast() {
		Intent intent = new Intent();
		intent.setAction("network.dcc.device.sync.poster.broadcast");
		intent.putExtra("dcc_device_port", mDevicePort);
		mContext.sendBroadcast(intent);
		Log.i(TAG, DCCTAG + "send sync poster broadcast");
	}

	public void registerHandler(Handler hdr) {
		mHandler = hdr;
	}

	/**
	 * Reused for every line, so its 1 MiB capacity bounds a line's length. An overflowing put
	 * throws BufferOverflowException, which escapes the inner IOException catch and is caught by
	 * connectSocket's outer handler, ending the session.
	 */
	private ByteBuffer byteBuf = ByteBuffer
			.allocate(1048576);
	private boolean isStreamClosed = false;

	// Reads bytes up to CR, then consumes the following byte (LF)
	private String readLine() throws IOException {
		// Resets the position so each line starts at index 0.
		byteBuf.clear();
		while (true) {
			int c = bufInStream.read();
			if (c == -1) {
				isStreamClosed = true;
				throw new IOException("socket stream closed");
			} else if (c == 0x0D) {
				// The byte after CR, expected to be LF, is consumed and logged but not stored.
				Log.i(TAG, DCCTAG + "read one byte to end : " + bufInStream.read());
				break;
			}
			byteBuf.put((byte) c);
		}
		// Flipping limits decoding to the bytes written for this line.
		byteBuf.flip();
		return getString(byteBuf);
	}

	/**
	 * A decoder from newDecoder reports malformed input as an exception by default, so invalid
	 * UTF-8 yields null here instead of replacement characters.
	 */
	private String getString(ByteBuffer buffer) {
		Charset charset = null;
		CharsetDecoder decoder = null;
		CharBuffer charBuffer = null;
		try {
			charset = Charset.forName("UTF-8");
			decoder = charset.newDecoder();
			charBuffer = decoder.decode(buffer);
			return charBuffer.toString();
		} catch (Exception e) {
			Log.i(TAG, DCCTAG + "read line to string failed: "
					+ e);
			return null;
		}
	}

	/**
	 * Puts run in order, and an exception stops the remaining puts while the partial JSON is still
	 * returned. Only the MAC address and the user name vary; the other values are fixed.
	 */
	private String getHostInfoJson() {
		JSONObject hostInfo = new JSONObject();
		try {
			hostInfo.put("HostApiVersion",
					"1.0.20141128");
			hostInfo.put("HostProductType",
					"55Q2R");
			hostInfo.put("HostAndroidVer",
					"4.4");
			hostInfo.put("HostUIResolution",
					"R3");
			hostInfo.put("HostEthernetMac",
					NetworkDCCUtils.getInstance(mContext)
							.getEthernetMacAddress());
			Log.i(TAG,DCCTAG + "jdoe get user name : " + getUserName(mContext));
			hostInfo.put("HostUserName",
					getUserName(mContext));
		} catch (Exception e) {
			Log.i(TAG, DCCTAG + "get host info json failed : " + e);
		}

		return hostInfo.toString();
	}

	public static String matcher = "com.syvovio.ipptv.chuser.contentprovider.UserInfoContentProvider";
	public static String userInfoUri = "content://" + matcher + "/person";

	/**
	 * Reads every row of the user provider, so the last row's userName wins; it returns an empty
	 * string when there are no rows or the cursor is null.
	 */
	public String getUserName(Context context) {
		int id = 0;
		String userName = "";
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.parse(userInfoUri);
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			id = cursor.getInt(cursor.getColumnIndex("id"));
			userName = cursor.getString(cursor.getColumnIndex("userName"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return userName;
	}
	
	/**
	 * Each field is read in its own try, so a missing key only skips that field. Keys use the
	 * Notification.EXTRA_* constant strings, and "android.uid" supplies the notification id.
	 */
	public void makeNotification(JSONObject notiObj){
		
		
		NotificationManager mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		String notifyUID = "1234";      // default notification id
		Notification.Builder notifyBuilder = new Notification.Builder(mContext);
		int apkUid = 0;
		try {
			String strTitle = notiObj.getString(Notification.EXTRA_TITLE);
			notifyBuilder.setContentTitle(strTitle);
			Log.i(TAG,
					DCCTAG + "JSONObject Notification.EXTRA_TITLE " + strTitle);
		} catch (Exception e) {
			Log.i(TAG, DCCTAG + "read jason failed " + e);
		}
		try {
			String strContext = notiObj.getString(Notification.EXTRA_TEXT);
			notifyBuilder.setContentText(strContext);
			Log.i(TAG, DCCTAG + "JSONObject Notification.EXTRA_TEXT "
					+ strContext);
		} catch (Exception e) {
			Log.i(TAG, DCCTAG + "read jason failed " + e);
		}
		try {
			String subText = notiObj.getString(Notification.EXTRA_SUB_TEXT);
			Log.i(TAG, DCCTAG + "JSONObject Notification.EXTRA_SUB_TEXT "
					+ subText);
		} catch (Exception e) {
			Log.i(TAG, DCCTAG + "read jason failed " + e);
		}
		try {
			String smallString = notiObj.getString(Notification.EXTRA_SMALL_ICON);
			BitmapUtil.string2Bitmap(smallString);
		} catch (Exception e) {
			Log.i(TAG, DCCTAG + "read jason failed " + e);
		}
		try {
			String bigString = notiObj.getString(Notification.EXTRA_LARGE_ICON);
			notifyBuilder.setLargeIcon(BitmapUtil.string2Bitmap(bigString));
		} catch (Exception e) {
			Log.i(TAG, DCCTAG + "read jason failed " + e);
		}
		try {
			notifyUID = notiObj.getString("android.uid");
			Log.i(TAG, DCCTAG + "JSONObject Notification.android.uid " + notifyUID);
		} catch (Exception e) {
			Log.i(TAG, DCCTAG + "read jason failed " + e);
		}

		// Tapping the notification starts a service with this action and the device port as an
		// extra.
		Intent notificationIntent = new Intent(
				"com.syvovio.device.notification");
		notificationIntent.putExtra("devicePort", mDevicePort);
		PendingIntent contentIntent = PendingIntent.getService(mContext, 0,
				notificationIntent, 0);
		notifyBuilder
				.setSmallIcon(com.android.internal.R.drawable.presence_invisible);

		notifyBuilder.setWhen(System.currentTimeMillis());
		notifyBuilder.setContentIntent(contentIntent);
		Log.i(TAG, DCCTAG + "notify uid " + notifyUID);
		// A non-numeric uid makes parseInt throw before anything is posted; the exception is
		// caught by dealServiceResponse's handler.
		mNotificationManager.cancel(Integer.parseInt(notifyUID));
		mNotificationManager.notify(
				"com.syvovio.device.notification",
				Integer.parseInt(notifyUID), notifyBuilder.getNotification());
	}
	
}
