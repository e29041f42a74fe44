package com.mediatek.wifip2pwizardy;

import com.mediatek.wifip2pwizardy.WifiP2PDevice;

interface IDevPickerCbk {
    void onWifiP2PStateChanged(int state);
    void onScanStateChanged(boolean started);
    void onRefreshDevList(in List<WifiP2PDevice> devices);
    void onConnecting(in WifiP2PDevice device, int dlgType, String pinCode, String previousMac);
    void onConnectSuccess(String macAddr, int role);
    void onConnectFail(String macAddr);
    void onDisconnected(String macAddr);
    void onSDResponse(String macAddr, int protocolType, String response);
    void onOperationTimeout(int operation);
}
