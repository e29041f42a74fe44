/*
 * Stand-in for the device's Wi-Fi Direct framework, which is not on this machine: the handle
 * that WifiP2PDevMgrService passes to every WifiP2PManager call.
 */
package android.net.wifi;

public class WifiP2PHandle {
}
