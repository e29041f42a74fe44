/*
 * Stand-in for the device's Wi-Fi Direct framework, which is not on this machine: the local
 * configuration that WifiP2PManager keeps.
 */
package android.net.wifi;

public class WifiP2PConfiguration {
    public String mDevName;
}
