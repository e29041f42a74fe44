package com.mediatek.wifip2pwizardy;

import com.mediatek.wifip2pwizardy.IDevPickerCbk;
import com.mediatek.wifip2pwizardy.WifiP2PDevice;

interface IWifiP2PDevMgrService {
    void registerDevPickerCbk(IDevPickerCbk callback);
    void unregisterDevPickerCbk(IDevPickerCbk callback);
    int getWifiP2PEnabledState();
    boolean setWifiP2PEnabled(boolean enable);
    String getDeviceName();
    boolean setDeviceName(String devName);
    boolean setDeviceInfo(int devInfo);
    boolean resetP2P();
    boolean isScanning();
    boolean startScan();
    boolean stopScan();
    void setAutoScanEnabled(boolean enabled);
    boolean isConnected();
    boolean connectDevice(String macAddr, int method, String secret);
    boolean disconnectDevice(String macAddr);
    boolean abortConnect(String macAddr);
    List<WifiP2PDevice> getConfiguredDevices();
    boolean isQuerying();
    void queryServices();
    void cancelQueryServices();
    void queryService(in WifiP2PDevice device);
    void cancelQueryService(in WifiP2PDevice device);
    void queryOneService(String macAddr, int servType);
    void cancelQueryOneService(String macAddr, int servType);
    int p2pSDRequest(String macAddr, int servType);
    int p2pSDCancelRequest(int servId);
    void p2pSetServiceInfo(int servType, in byte[] servInfo, int length);
    WifiP2PDevice getWifiP2PDevice(String macAddr);
}
