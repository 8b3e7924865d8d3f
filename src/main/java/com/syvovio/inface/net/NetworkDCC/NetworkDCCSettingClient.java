package com.syvovio.inface.net.NetworkDCC;

import android.content.Context;

/**
 * The device's setting socket. It asks for the settings when it connects, sends CMD_SET_SETTING
 * lines, and hands a CMD_GET_SETTING answer to the handler as "5 port answer".
 */
public class NetworkDCCSettingClient extends NetworkDCCSystemServiceClient {

	public NetworkDCCSettingClient(Context context) {
		super(context);
	}

	public void startSettingClient(String ip, int port) {
		startSystemServiceClient(ip, port);
	}

	public void stopSettingClient() {
		stopSystemServiceClient();
	}

	@Override
	protected String getConnectCmd() {
		return NetworkDCCUtils.CMD_GET_SETTING;
	}

	@Override
	protected void sendSocketConnectStatus(int devicePort, int csStatus) {
		setSocketConnectStatus(csStatus == 1);
	}

	@Override
	protected void dealServiceResponse(String strResponse) {
		if (strResponse != null && strResponse.startsWith(NetworkDCCUtils.CMD_GET_SETTING)) {
			mHandler.sendMessage(mHandler.obtainMessage(NetworkDCCService.MSG_System_Server_CB,
					NetworkDCCService.MSG_Get_Json_String + " " + mDevicePort + " " + strResponse));
		}
	}
}
