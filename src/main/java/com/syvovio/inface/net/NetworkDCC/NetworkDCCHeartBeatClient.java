/*
 * Watches a TCP link and treats every byte received as a heartbeat. startHeartBeatClient records
 * the address and starts one thread that connects and then blocks reading, setting
 * isHeartBeatConnect on each byte. Every two seconds heartBeatHandler clears that flag, and if no
 * byte arrived in the interval it reports a disconnect. When reading ends at end of stream or on
 * an error, the thread closes the socket and stream and also reports the loss. Both reports go
 * through mHandler, so registerHandler has to be called first.
 */
package com.syvovio.inface.net.NetworkDCC;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Keeps a TCP connection whose incoming bytes count as heartbeats. A loss is reported to the
 * registered handler as NetworkDCCService.MSG_Hearbeat_Disconnect, with arg1 set to the device port.
 */
public class NetworkDCCHeartBeatClient {
	private static final String TAG = "NetworkDCCHeartBeatClient";
	private static final String DCCTAG = "DCCLOG ----- robin ";
	/**
	 * Milliseconds between checks: at least one byte must arrive in each 2000 ms window.
	 */
	private static final int heartBeatTime = 2000;

	private String socketIp = "192.168.1.1";
	private int socketPort = 5590;
	
	private boolean isSocketConnect = false; 
	private boolean isDeviceAndHostInSameLan = false;
	private boolean isSocketThreadRun = false;
	
	private Socket mHeartBeatSocket = null;
	private int mDevicePort = NetworkDCCUtils.HDMI_INVALID_PORT;
	private Handler mHandler = null;
	
	private InputStream mSocketIn = null;
	
	private boolean isHeartBeatConnect = false;
	private Context mContext = null;
	
	public NetworkDCCHeartBeatClient(Context context) {
		Log.d(TAG, DCCTAG + "creat NetworkDCCHeartBeatClient");
		mContext = context;
	}
	
	public void setDevicePort(int devicePort){
		mDevicePort = devicePort;
	}
	
	public void setSocketConnectStatus(boolean isConnect){
		isSocketConnect = isConnect;
	}
	
	public void setLanNetworkConnectStatus(boolean isSameLan){
		isDeviceAndHostInSameLan = isSameLan;
	}
	
	public void registerHandler(Handler hdr){
		mHandler = hdr;
	}
	
	public synchronized void startHeartBeatClient(String ip, int port){
		socketIp = ip;
		socketPort = port;
		Log.i(TAG, DCCTAG + "isSocketThreadRun is : " + isSocketThreadRun);
		// Keeps one connection thread at a time; the flag is cleared when connectSocket returns,
		// which allows a reconnect.
		if(isSocketThreadRun){
			return;
		}
		isSocketThreadRun = true;
		runSocketThread();	
	}
	
	private void runSocketThread(){
		new Thread(new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, DCCTAG + "device isDeviceAndHostInSameLan : " + isDeviceAndHostInSameLan);
			Log.i(TAG, DCCTAG + "start connectSocket()...");
			connectSocket();
			isSocketThreadRun = false;
		}
		}).start();	
	}
	
	
	private void connectSocket() {
		mHeartBeatSocket = creatSocket(socketIp, socketPort);
		if(mHeartBeatSocket == null){
			Log.i(TAG, DCCTAG + "creat HeartBeat client socket failed!");
		}else{
			Log.i(TAG, DCCTAG + "creat HeartBeat client socket success ");
			try {
				mSocketIn = mHeartBeatSocket.getInputStream();
				int obbData = 0;
				Log.i(TAG, DCCTAG + "start HeartBeat socket communication");
				// Starts the window cleared, so the first check, 2000 ms after connecting, reports
				// a loss unless a byte arrived by then.
				isHeartBeatConnect = false;
				heartBeatHandler.sendEmptyMessageDelayed(NetworkDCCService.MSG_Hearbeat_Connect, heartBeatTime);
				while (mHeartBeatSocket.isConnected()&& !mHeartBeatSocket.isClosed()) {
					
					try {
						obbData = mSocketIn.read();
						Log.i(TAG, DCCTAG + "heartbeat get obbData : " + obbData);
						// read() returns -1 at end of stream, meaning the peer closed the
						// connection.
						if (obbData == -1) {
							break;
						}else {
							isHeartBeatConnect = true;
						}
					} catch (IOException e) {
						Log.i(TAG, DCCTAG + "receive heartbeat exception : " + e);
						break;
					}
					
				}
				
			} catch (Exception e) {
				Log.i(TAG, DCCTAG + "creat HeartBeat client stream failed : " + e);
			}finally{
				Log.i(TAG, DCCTAG + "stop HeartBeat client finally");
				// Cancels any pending check so the timer does not report a second loss after the
				// one sent just below.
				heartBeatHandler.removeMessages(NetworkDCCService.MSG_Hearbeat_Connect);
				stopHeartBeatClient();
				sendHeartBeatDisconnectMsg();
			}
		}
	}
	
	public Socket creatSocket(String ip, int port) {
		Socket sk = null;
		try {
			// Connection errors are swallowed and null is returned; connectSocket then only logs,
			// and no disconnect message is sent.
			sk = new Socket(ip, port);

		} catch (Exception e) {
		}
		if (sk != null) {
			try {
				// Urgent TCP data is delivered inline in the normal stream, so read() counts it as
				// a heartbeat too.
				sk.setOOBInline(true);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return sk;
	}
	
	/**
	 * Closing the socket also makes a read blocked on another thread fail, which ends the read
	 * loop.
	 */
	public void stopHeartBeatClient() {
		try {
			if(mHeartBeatSocket != null){
				 mHeartBeatSocket.close();
				 mHeartBeatSocket  =null;
			}
			Log.i(TAG, DCCTAG + "close HeartBeat client socket successed ");

			if(mSocketIn != null){
				 mSocketIn.close();
				 mSocketIn  =null;
			}
			Log.i(TAG,DCCTAG + "close HeartBeat client mSocketIn successed");
		} catch (IOException e) {
			Log.i(TAG,DCCTAG + "close HeartBeat client socket failed!");
		}
	}
	
	private void sendHeartBeatDisconnectMsg(){
		Message msg = mHandler.obtainMessage(NetworkDCCService.MSG_Hearbeat_Disconnect);
		// arg1 tells the receiver which device port lost its heartbeat.
		msg.arg1 = mDevicePort;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * A Handler built without a Looper runs on the looper of the thread that constructs this
	 * client, not on the socket thread.
	 */
	private Handler heartBeatHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case NetworkDCCService.MSG_Hearbeat_Connect:
				Log.i(TAG, DCCTAG + "heart beat handler isHeartBeatConnect : " + isHeartBeatConnect);
				if(isHeartBeatConnect){
					// Clearing the flag before rescheduling means the next check sees true only
					// for a byte read after this one; after a reported loss, no further check is
					// scheduled.
					isHeartBeatConnect = false;
					heartBeatHandler.sendEmptyMessageDelayed(NetworkDCCService.MSG_Hearbeat_Connect, heartBeatTime);
				}else{
					sendHeartBeatDisconnectMsg();
				}
			
				break;

			default:
				break;
			}
		};
	};
	
}
