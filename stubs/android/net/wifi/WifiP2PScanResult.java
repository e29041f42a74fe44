/*
 * Stand-in for the device's Wi-Fi Direct framework, which is not on this machine: a peer in
 * range, as a scan reports it.
 */
package android.net.wifi;

public class WifiP2PScanResult {
    public String deviceName;
    public String deviceAddr;
    /** Contains "GO" for a group owner and "GC" for a group client. */
    public String deviceType;
    /** Bits: 4 display, 2 push button, 1 keypad. */
    public int supportedConfigMethod;
    public int level;
    public int frequency;

    public WifiP2PScanResult(String deviceName, String deviceAddr, String deviceType,
            int supportedConfigMethod) {
        this.deviceName = deviceName;
        this.deviceAddr = deviceAddr;
        this.deviceType = deviceType;
        this.supportedConfigMethod = supportedConfigMethod;
    }
}
