/*
 * Sends touch events over UDP to a host address and port, each as a 25-byte packet.
 * startEventClient records the target and starts one background thread that calls creatSocket.
 * creatSocket registers netCallbacks with CHVirtualInput, takes the target address from a system
 * property and binds a local UDP socket. The thread repeats this every five seconds while the LAN
 * flag stays true. Each CHVirtualInput callback reaches SendVirtualMultiTouchScreenEventToDevice,
 * which stores the event in shared fields, builds a packet and sends it on a new thread.
 */
package com.syvovio.inface.net.NetworkDCC;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.syvovio.dmt.server.misc.CHVirtualInput;
import com.syvovio.dmt.system.miscservice.CHMiscServiceBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class NetworkDCCEventClient {
	private static final String TAG = "NetworkDCCEventClient";
	private Context mContext = null;
	// socket端口
	public static int DEST_PORT = 56456;
	/**
	 * DEST_IP and DEST_PORT are static, so every instance shares one target, and both
	 * startEventClient and creatSocket overwrite it.
	 */
	public static String DEST_IP = "192.168.7.111";

	// 客户端接收服务的线程
	private boolean isSocketThreadRun = false;
	/**
	 * Read by the socket thread only after each five-second sleep, so clearing it ends the loop at
	 * the next check rather than at once.
	 */
	private boolean isDeviceAndHostInSameLan = false;
	private DatagramSocket socket = null;
	private static NetworkDCCEventClient mNetworkDCCEventClient = null;
	private CHMiscServiceBinder sBinder;

	public NetworkDCCEventClient(Context context) {
		Log.d(TAG, "DEVTEST NetworkDCCEventClient START 1111111");
		mContext = context;
	}

	/**
	 * Overwrites the 1920x1080 defaults of screenWidth and screenHeight with the panel's size,
	 * which every packet then carries.
	 */
	public NetworkDCCEventClient() {
		sBinder = CHMiscServiceBinder.getInstance(mContext);
		screenHeight = sBinder.getPanelMisc().getPanelHeight();
		screenWidth = sBinder.getPanelMisc().getPanelWidth();
	}

	public synchronized void startEventClient(String ip, int port) {
		DEST_IP = ip;
		DEST_PORT = port;

		// Keeps one socket thread at a time; the thread clears the flag when its loop ends, so a
		// later call can start a new one.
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
				Log.i(TAG, "robin device isNetworkConnect is : " + isDeviceAndHostInSameLan);
				do {
					Log.i(TAG, "robin start connectSocket()...");
					// Each pass replaces the shared socket with the result of creatSocket, which
					// may be null.
					socket = creatSocket();

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				} while (isDeviceAndHostInSameLan);
				isSocketThreadRun = false;
			};
		}).start();
	}

	public void setLanNetworkConnectStatus(boolean isSameLan) {
		isDeviceAndHostInSameLan = isSameLan;
	}

	/**
	 * Closes the socket held before and returns null, which the caller stores, when
	 * sys.deviceip.hdmi4 is absent or empty. If
	 * binding local port 9004 throws, the exception is only logged and the socket held before is
	 * returned.
	 */
	private DatagramSocket creatSocket() {
		try {

			Log.d(TAG, "DEVTEST  creatSocket");
			// Registration happens on every attempt, so touch callbacks are wired up even when no
			// socket can be created yet.
			CHVirtualInput.setCallback(netCallbacks);
			if (SystemProperties.get("sys.deviceip.hdmi4") != null
					&& !SystemProperties.get("sys.deviceip.hdmi4").equals("")) {
				DEST_IP = SystemProperties.get("sys.deviceip.hdmi4");
				Log.d(TAG, "DEVTEST creatSocket 11111 DEST_IP = " + DEST_IP);
				socket = new DatagramSocket(9004);
			} else {
				Log.d(TAG, "DEVTEST creatSocket 222222 DEST_IP = null");
				if (socket != null) {
					socket.close();
				}
				return null;
			}
		} catch (Exception e) {
			Log.i(TAG, "robin creat socket exception : " + e);
		}

		if (socket != null) {
			Log.i(TAG, "robin creat Setting socket success");
		}
		return socket;
	}

	public void send(byte[] data) {
		Log.d(TAG, "DEVTEST ---send--- DEST_IP = " + DEST_IP + "\tDEST_PORT = " + DEST_PORT + "\tscreenWidth = "
				+ screenWidth + "\tscreenHeight = " + screenHeight + "\tmouseX = " + mouseX + "\tmouseY = " + mouseY);
		try {
			// The host name is resolved again on each send, so a changed DEST_IP takes effect on
			// the next packet.
			DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(DEST_IP), DEST_PORT);
			socket.send(packet);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Header and body fields serialized by setTouchSendData; Length 21 equals the 25-byte packet
	 * minus its 4-byte header.
	 */
	private short ControlType = 0x0201;
	private short Length = 21;
	private int mode = 1;
	private int pointCount = 1;// 手机屏幕点数支持数量
	private short actionCode = -1;
	private int screenWidth = 1920;
	private int screenHeight = 1080;
	private int pointerId = 1;
	private int mouseX = -1;// 鼠标坐标X
	private int mouseY = -1;// 鼠标坐标Y

	/**
	 * Layout: bytes 0-1 ControlType, 2-3 Length, 4 mode, 5 pointCount, 6-7 actionCode, 8-11 width,
	 * 12-15 height, 16 pointerId, 17-20 and 21-24 the coordinates as big-endian floats.
	 */
	public byte[] setTouchSendData() {
		byte[] msg = new byte[25];
		byte[] buffer;
		// controlType
		buffer = short2byte(ControlType);
		fillData(msg, buffer, 0, 1);
		buffer = short2byte(Length);
		fillData(msg, buffer, 2, 3);
		msg[4] = (byte) mode;
		msg[5] = (byte) pointCount;
		buffer = short2byte(actionCode);
		fillData(msg, buffer, 6, 7);
		buffer = int2byte(screenWidth);
		fillData(msg, buffer, 8, 11);
		buffer = int2byte(screenHeight);
		fillData(msg, buffer, 12, 15);
		msg[16] = (byte) pointerId;
		// The int coordinate widens to float, so x = 100 is written as 100.0f, bytes 42 C8 00 00.
		buffer = floatToByte(mouseX);
		fillData(msg, buffer, 17, 20);
		buffer = floatToByte(mouseY);
		fillData(msg, buffer, 21, 24);
		return msg;
	}

	/**
	 * Synchronized so that one event's fields are set and packed together before another event can
	 * change them.
	 */
	public synchronized void SendVirtualMultiTouchScreenEventToDevice(int status, int iposX0, int iposY0) {

		// Status 0 becomes actionCode 1 and status 1 becomes 0; any other value passes through
		// cast to short, so 2 stays 2.
		if ((short) status == 0) { // down 0-->1
			actionCode = 1;
		} else if ((short) status == 1) { // up 1-->0
			actionCode = 0;
		} else {
			actionCode = (short)status;
		}
		mouseX = iposX0;
		mouseY = iposY0;

		// The packet is built here, before the next event changes the fields. send() does network
		// I/O, which Android forbids on the main thread.
		final byte[] data = setTouchSendData();
		new Thread() {
			public void run() {
				send(data);
			}
		}.start();
	}

	public byte[] short2byte(short n) {
		byte b[] = new byte[2];
		// Big-endian: 0x0201 becomes {0x02, 0x01}.
		b[0] = (byte) (n >> 8);
		b[1] = (byte) n;
		return b;
	}

	public byte[] int2byte(int res) {
		byte[] targets = new byte[4];
		// Big-endian: 1920 (0x780) becomes {0x00, 0x00, 0x07, 0x80}.
		targets[0] = (byte) (res >> 24 & 0xff);
		targets[1] = (byte) (res >> 16 & 0xff);
		targets[2] = (byte) (res >> 8 & 0xff);
		targets[3] = (byte) (res & 0xff);
		return targets;
	}

	public byte[] floatToByte(float value) {
		// ByteBuffer defaults to big-endian order, so the float's bytes come out most significant
		// first, like the integer fields.
		ByteBuffer bb = ByteBuffer.allocate(4);
		byte[] ret = new byte[4];
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(value);
		bb.get(ret);
		return ret;
	}

	public void fillData(byte[] msg, byte[] data, int start, int stop) {
		// Copies until stop or until data runs out, whichever comes first; a null array or a
		// reversed range leaves msg unchanged.
		if (data == null || start > stop) {
			return;
		}
		for (int i = start, k = 0; i <= stop && k < data.length; i++, k++) {
			msg[i] = data[k];
		}

	}

	/**
	 * When no socket exists, one creation attempt is made first; creatSocket assigns the field
	 * itself, and if it stays null the event is dropped.
	 */
	private CHVirtualInput.NetSettingUtilsCallbacks netCallbacks = new CHVirtualInput.NetSettingUtilsCallbacks() {
		public void onError(int status, int iposX0, int iposY0) {
			if(socket == null) {
				Log.d(TAG, "DEVTEST NetSettingUtilsCallbacks creatSocket");
				creatSocket();
				if(socket != null) {
					Log.d(TAG, "DEVTEST NetSettingUtilsCallbacks SendVirtualMultiTouchScreenEventToDevice 1111111111");
					SendVirtualMultiTouchScreenEventToDevice(status, iposX0, iposY0);
				}
			}else {
				SendVirtualMultiTouchScreenEventToDevice(status, iposX0, iposY0);
			}	
		}
	};
	
	
	/**
	 * Exposes the same callback instance that creatSocket registers, so other code can hook it up
	 * to CHVirtualInput.
	 */
	public CHVirtualInput.NetSettingUtilsCallbacks getnetCallbacks() {
		return netCallbacks;
	}
}
