/*
 * Stand-in for the device's Wi-Fi Direct framework service ("wifip2p"), which is not on this
 * machine. It keeps what the device would keep and sends the broadcasts the device sends for its
 * own doings: event_init_done / event_exit_done once it has switched on / off, and
 * event_device_found when a scan finds peers. The peers in range are filled by runs and tests;
 * what a peer does reaches the app as the device's broadcasts, sent by whoever plays the peer.
 */
package android.net.wifi;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WifiP2PManager {
    // Enabled states: 0 disabled, 2 enabled
    private static final int STATE_DISABLED = 0;
    private static final int STATE_ENABLED = 2;

    /** The peers in range, which a scan finds. */
    public final List<WifiP2PScanResult> peersInRange = new ArrayList<WifiP2PScanResult>();

    private final Context mContext;
    private final Random mRandom = new Random();
    private int mState = STATE_DISABLED;
    private WifiP2PConfiguration mConfig = null;
    private WifiP2PDeviceInfo mDeviceInfo = null;
    private WifiP2PConfigMethod mConfigMethod = null;
    private int mLocalConfigMethod = 0;

    public WifiP2PManager(Context context) {
        mContext = context;
    }

    public int getWifiP2PEnabledState() {
        return mState;
    }

    public boolean setEnabled(WifiP2PHandle handle, boolean enable) {
        int state = enable ? STATE_ENABLED : STATE_DISABLED;
        if (state != mState) {
            mState = state;
            mContext.sendBroadcast(new Intent(enable ? "android.net.wifi.event_init_done"
                    : "android.net.wifi.event_exit_done"));
        }
        return true;
    }

    public WifiP2PConfiguration getWifiP2PConfiguration(WifiP2PHandle handle) {
        return mConfig;
    }

    public void setWifiP2PConfiguration(WifiP2PHandle handle, WifiP2PConfiguration config) {
        mConfig = config;
    }

    public void setDeviceInfo(WifiP2PHandle handle, WifiP2PDeviceInfo info) {
        mDeviceInfo = info;
    }

    public boolean startScan(WifiP2PHandle handle, int timeout) {
        if (mState != STATE_ENABLED) {
            return false;
        }
        if (!peersInRange.isEmpty()) {
            mContext.sendBroadcast(new Intent("android.net.wifi.event_device_found"));
        }
        return true;
    }

    public boolean stopScan(WifiP2PHandle handle) {
        return mState == STATE_ENABLED;
    }

    public List<WifiP2PScanResult> getScanResults(WifiP2PHandle handle) {
        return new ArrayList<WifiP2PScanResult>(peersInRange);
    }

    public void setConfigMethod(WifiP2PHandle handle, WifiP2PConfigMethod configMethod) {
        mConfigMethod = configMethod;
    }

    public void setLocalConfigMethod(WifiP2PHandle handle, int configMethod) {
        mLocalConfigMethod = configMethod;
    }

    /** A fresh 8-digit PIN for the user to show to the peer. */
    public String getPINforDisplay(WifiP2PHandle handle) {
        return String.format("%08d", mRandom.nextInt(100000000));
    }

    public boolean connectDevice(WifiP2PHandle handle, WifiP2PDeviceInfo peer) {
        return mState == STATE_ENABLED;
    }

    public boolean disconnectDevice(WifiP2PHandle handle) {
        return mState == STATE_ENABLED;
    }

    public boolean disconnectOneDevice(WifiP2PHandle handle, WifiP2PDeviceInfo peer) {
        return mState == STATE_ENABLED;
    }

    public WifiP2PLock createWifiP2PLock(String tag) {
        return new WifiP2PLock();
    }

    /** Keeps Wi-Fi Direct up while held; counts acquire and release. */
    public class WifiP2PLock {
        private int mCount = 0;

        public void acquire() {
            mCount++;
        }

        public void release() {
            mCount--;
        }
    }
}
