/*
 * Runs a bound Android service that drives Wi-Fi Direct (P2P) through the platform P2P manager. It
 * turns P2P on and off, scans for peers, connects and disconnects them, and asks peers for their
 * services through a native helper. Client apps call the AIDL stub and register IDevPickerCbk
 * callbacks. Three broadcast receivers catch platform events and mostly turn them into messages
 * for mHandler, which updates the shared state and sends results to every registered callback.
 * That shared state is the MAC-keyed device cache, the pending service-query map, the phase
 * number, and the connection count and role. P2P must finish enabling before the peer receivers,
 * scanning and service discovery are set up. Enable/disable, scans and service queries each arm a
 * delayed timeout message that the matching event cancels.
 */
package com.mediatek.wifip2pwizardy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiP2PConfigMethod;
import android.net.wifi.WifiP2PConfiguration;
import android.net.wifi.WifiP2PDeviceInfo;
import android.net.wifi.WifiP2PHandle;
import android.net.wifi.WifiP2PManager;
import android.net.wifi.WifiP2PScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lifecycle: onCreate sets up the manager, caches and the init/exit receiver. onBind hands out
 * mBinder. onDestroy stops message handling, kills callbacks, releases the P2P lock and
 * unregisters receivers. Most work happens either in the stub's methods or in
 * mHandler.handleMessage.
 */
public class WifiP2PDevMgrService extends Service {

    /**
     * Static data members
     */
    public static final String TAG = "WifiP2PWizardy";
    public static final boolean DEBUG = true;

    /**
     * Name reported by getDeviceName when no manager or configuration is available. setDeviceName
     * also uses it when it is passed null.
     */
    public static final String WIFI_P2P_DEFAULT_NAME = "Wireless client";

    /**
     * Joins a MAC string and a service name into one key for mSDQueryIds, as in mac + "\t" +
     * SERVICES[i]. handleSDTimeout splits keys back apart on this same string, so both sides must
     * use it.
     */
    private static final String SD_KEY_SPLITTER = "\t";

    /**
     * IDs for the two notifications posted through NotificationManager: a one-shot connect request
     * and an ongoing P2P state notification. cancelNotification and cancelStateChangedNotification
     * cancel by these IDs.
     */
    private static final int NOTIFY_ID_P2P_CONNECT = 400;
    private static final int NOTIFY_ID_P2P_STATE_CHANGED = 401;

    // Initiate/Exit interval
    private static final int TIMEOUT_INIT_EXIT = 30000;
    // Scan interval
    private static final int TIMEOUT_SCAN = 8000;
    // Connect/disconnect interval
    private static final int TIMEOUT_CONNECT = 120000;
    private static final int TIMEOUT_DISCONNECT = 30000;
    // Service discovery interval
    private static final int TIMEOUT_SD = 5000;
    // Auto-scan interval
    private static final int TIME_ELAPSE_AUTO_SCAN = 120000;

    public static final int STATUS_OK = 0;
    public static final int STATUS_FAIL = 1;

    // Running modes
    public static final int RUNNING_MODE_NORMAL = 0;
    /**
     * getRunningMode returns SIGMA when a marker file exists. In that mode, enabling P2P sets up
     * service discovery only. It skips the peer receiver, the local info update, the first scan,
     * the state notification and the lock.
     */
    public static final int RUNNING_MODE_SIGMA = 1;

    // Notification types
    public static final int NOTIF_TYPE_CONNECT_REQUEST = 0;
    /**
     * sendNotification only builds a notification for NOTIF_TYPE_CONNECT_REQUEST; any other type
     * is only logged.
     */
    public static final int NOTIF_TYPE_DISCONNECT = 1;

    // Invitation results
    public static final int INVIT_SUCCESS = 0;
    public static final int INVIT_FAIL_INFO_IS_CUR_UNAVAIL = 1;
    public static final int INVIT_FAIL_INCOMPATIBLE_PARAM = 2;
    public static final int INVIT_FAIL_LIMIT_REACHED = 3;
    public static final int INVIT_FAIL_INVALID_PARAM = 4;
    public static final int INVIT_FAIL_UNABLE_ACCOMMODATE_REQ = 5;
    public static final int INVIT_FAIL_PREVIOUS_PROTOCOL_ERR = 6;
    public static final int INVIT_FAIL_NO_COMMON_CHANNELS = 7;
    public static final int INVIT_FAIL_UNKNOWN_P2P_GROUP = 8;
    public static final int INVIT_FAIL_SAME_INTENT_VALUE_15 = 9;
    public static final int INVIT_FAIL_INCOMPATIBLE_PROV_METHOD = 10;
    public static final int INVIT_FAIL_REJECTED_BY_USER = 11;

    public static final String ACTION_INVITE_CONNECT = "com.mediatek.wifip2pwizardy.ACTION_INVITE_CONNECT";

    /**
     * Broadcast by handleConnectSuccess with EXTRA_LOCAL_IP_ADDR and EXTRA_LOCAL_ROLE (the int
     * mRole).
     */
    public static final String ACTION_DEV_CONNECTED = "com.mediatek.wifip2pwizardy.ACTION_DEV_CONNECTED";
    public static final String ACTION_DEV_DISCONNECTED = "com.mediatek.wifip2pwizardy.ACTION_DEV_DISCONNECTED";
    /**
     * Broadcast by handleSDResponse for every service-discovery response. Its extras are
     * EXTRA_DEV_ADDR, EXTRA_DEV_PROTOCOL_TYPE (1-based) and EXTRA_DEV_RESPONSE.
     */
    public static final String ACTION_DEV_SD_RESPONSE = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.ACTION_DEV_SD_RESPONSE";

    /**
     * Caught by mP2PReceiver once initService has registered it. The receiver reads the peer MAC
     * from EXTRA_DISCONNECT_MAC and calls mBinder.disconnectDevice directly.
     */
    public static final String ACTION_DISCONNECT_DEVICE = "wifi_p2p_action_disconnect_device";

    public static final String EXTRA_DEVICE = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEVICE";
    /**
     * Used as the address key in the service-discovery response bundle. The connect-request
     * notification intent uses EXTRA_DEV_MAC_ADDR instead.
     */
    public static final String EXTRA_DEV_ADDR = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_MAC_ADDR";
    public static final String EXTRA_DEV_CONFIG_METHOD = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_CONFIG_METHOD";
    public static final String EXTRA_DEV_IP_ADDR = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_IP_ADDR";
    public static final String EXTRA_DEV_MAC_ADDR = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_MACADDR";
    public static final String EXTRA_DEV_NAME = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_NAME";
    public static final String EXTRA_DEV_PROTOCOL_TYPE = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_PROTOCOL_TYPE";
    public static final String EXTRA_DEV_RESPONSE = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_RESPONSE";
    public static final String EXTRA_DEV_ROLE = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_ROLE";
    public static final String EXTRA_DISCONNECT_MAC = "extra_disconnect_mac";
    public static final String EXTRA_DLG_TYPE = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DLG_TYPE";
    public static final String EXTRA_INVITE_CONNECT_DEVICE = "com.mediatek.wifip2pwizardy.EXTRA_INVITE_CONNECT_DEVICE";
    public static final String EXTRA_LOCAL_DEV_NAME = "com.mediatek.wifip2pwizardy.EXTRA_LOCAL_DEV_NAME";
    public static final String EXTRA_LOCAL_IP_ADDR = "com.mediatek.wifip2pwizardy.EXTRA_LOCAL_IP_ADDR";
    /**
     * Carries the int mRole in the ACTION_DEV_CONNECTED broadcast.
     */
    public static final String EXTRA_LOCAL_ROLE = "com.mediatek.wifip2pwizardy.EXTRA_DEV";
    public static final String EXTRA_PIN_CODE = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_PIN_CODE";
    public static final String EXTRA_PREVIOUS_MAC = "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_PREVIOUS_MAC";
    public static final String EXTRA_REMOTE_DEV_NAME = "com.mediatek.wifip2pwizardy.EXTRA_REMOTE_DEV_NAME";
    public static final String EXTRA_REMOTE_IP_ADDR = "com.mediatek.wifip2pwizardy.EXTRA_REMOTE_IP_ADDR";
    public static final String EXTRA_REMOTE_ROLE = "com.mediatek.wifip2pwizardy.EXTRA_REMOTE_ROLE";

    /**
     * Dialog types. They go to callbacks as the stage argument of onConnecting, and to the dialog
     * activity as EXTRA_DLG_TYPE. connectDevice picks PBC_PROGRESS, DISPLAY_PROGRESS or
     * KEYPAD_REQUEST. handleDeviceRequest picks PBC_REQUEST, DISPLAY_PROGRESS or KEYPAD_REQUEST.
     */
    public static final int DLG_TYPE_PBC_REQUEST = 0;
    public static final int DLG_TYPE_PBC_PROGRESS = 1;
    public static final int DLG_TYPE_DISPLAY_PROGRESS = 2;
    public static final int DLG_TYPE_KEYPAD_REQUEST = 3;
    public static final int DLG_TYPE_CONNECT_ANOTHER = 4;

    // Message IDs
    public static final int MSG_ID_WIFI_P2P_STATE_CHANGED = 0;
    /**
     * Message codes handled by mHandler. The receivers post these, so state changes from platform
     * events run in handleMessage instead of inside onReceive.
     */
    public static final int MSG_ID_DEVICE_FOUND = 1;
    public static final int MSG_ID_DEVICE_REQUEST = 2;
    public static final int MSG_ID_NOTIFY_ROLE = 3;
    public static final int MSG_ID_STATUS_SUCCESS = 4;
    public static final int MSG_ID_STATUS_FAIL = 5;
    public static final int MSG_ID_CONNECT_OK = 6;
    public static final int MSG_ID_DISCONNECT = 7;
    public static final int MSG_ID_GC_CONNECT = 8;
    public static final int MSG_ID_GC_DISCONNECT = 9;
    public static final int MSG_ID_SERVICE_DISCOVERY_RESP = 10;

    /**
     * Posted by startAutoScan with a delay. When it fires, handleMessage starts a new scan unless
     * one is running or a connection is in progress.
     */
    public static final int MSG_ID_AUTO_SCAN = 11;

    // Time out event
    public static final int MSG_ID_INIT_EXIT_TIMEOUT = 100;
    /**
     * Timeout messages. Init/exit and scan timeouts are armed by setWifiP2PEnabled and startScan.
     * The scan timeout simply calls stopScan.
     */
    public static final int MSG_ID_SCAN_TIMEOUT = 101;
    public static final int MSG_ID_CONNECT_TIMEOUT = 102;
    public static final int MSG_ID_DISCONNECT_TIMEOUT = 103;
    /**
     * Each service query posts its own SD timeout with the native query ID as msg.obj. This lets
     * hasMessages and removeMessages target one query by (what, obj) without touching the others.
     */
    public static final int MSG_ID_SD_TIMEOUT = 104;

    /**
     * The numeric order matters. Connecting is tested as 30 <= mPhase <= 40 across the file, so
     * PHASE_CONNECT_DHCP_READY (33) also counts as connecting. IDLE is 100 so it never falls
     * inside that window. Example: startScan with mPhase 31 is refused, but with 100 or 20 it
     * proceeds.
     */
    private static final int PHASE_IDLE = 100;
    private static final int PHASE_SCAN = 10;
    private static final int PHASE_SD = 20;
    private static final int PHASE_CONNECT_START = 30;
    private static final int PHASE_CONNECT_FORMATION_SUCCESS = 31;
    private static final int PHASE_CONNECT_DHCP_READY = 33;
    private static final int PHASE_CONNECT_WSC_SUCCESS = 40;

    /**
     * Data members
     */
    private WifiP2PHandle mP2PHandle = null;
    /**
     * Obtained in onCreate from getSystemService. While it is null, most stub calls log and return
     * false.
     */
    private WifiP2PManager mManager = null;

    /**
     * Created each time P2P changes to enabled, and given mHandler. Until it exists, p2pSDRequest
     * and p2pSDCancelRequest return -1 and SD setup calls only log.
     */
    private P2PSDNative mP2PSDNative = null;

    /**
     * These three flags record which receivers are registered, so stopScan and onDestroy call
     * unregisterReceiver only for registered ones.
     */
    private boolean mRcvRegistered = false;
    private boolean mP2PRcvRegistered = false;
    private boolean mScanRcvRegistered = false;

    /**
     * Peer cache keyed by the MAC string. Entries have alive and configured flags: alive means
     * seen in the last scan, and configured means currently connected. handleDeviceFound drops
     * entries that are neither alive nor configured.
     */
    private HashMap<String, WifiP2PDevice> mDevices = null;

    /**
     * Pending service queries, mapping a "mac\tservice" key to the native query ID. A non-empty
     * map is what isQuerying reports as querying.
     */
    private HashMap<String, Integer> mSDQueryIds = null;

    private RemoteCallbackList<IDevPickerCbk> mDevPickerCbks = null;

    /**
     * While either flag is set, getWifiP2PEnabledState reports 3 (enabling) or 1 (disabling) in
     * place of the manager's value. They are cleared by the state-change handler or by the
     * init/exit timeout.
     */
    private boolean mEnabling = false;
    private boolean mDisabling = false;

    /**
     * When false, startAutoScan only logs, so no periodic rescans are scheduled after connects,
     * disconnects or finished queries.
     */
    private boolean mAutoScanEnabled = true;

    /**
     * Current operation phase (see the PHASE_ constants). Binder calls, receivers and handler
     * messages all read and write it to decide which events are still valid.
     */
    private int mPhase = PHASE_IDLE;
    /**
     * Set when a peer's request asks for keypad entry. connectDevice with a secret sends the
     * connect command only when this is set. Each connect success, failure or disconnect clears
     * it.
     */
    private boolean mKeypadReq = false;

    /**
     * Copy of the peer being connected. The role, status-fail and connect-ok handlers use it, and
     * every connect outcome resets it to null.
     */
    private WifiP2PDevice mConnDev = null;
    // 0: P2P device, 1: GO, 2: GC
    private int mRole = WifiP2PDevice.ROLE_UNKNOWN;
    /**
     * Number of connected peers. While it is above zero, connect commands are not sent, because
     * the device is still in a group. When it drops to zero, role, addresses and the lock are
     * reset.
     */
    private int mConnCount = 0;
    /**
     * MAC of the group owner when this device is the client. It is set on connect-ok and used as
     * the MAC for the plain disconnect event.
     */
    private String mGOMac = null;
    private String mConnectedMac = null;
    private String mLocalIpAddr = null;
    private String mRemoteIpAddr = null;
    /**
     * Counts register and unregister calls. handleDeviceRequest posts a notification instead of
     * calling callbacks when it is zero.
     */
    private int mCbkRegistered = 0;
    /**
     * Cleared by startScan and set by mScanReceiver. stopScan uses it to tell whether any
     * device-found event arrived during the scan.
     */
    private boolean mHasScanResult = false;

    /**
     * Created by the manager when P2P becomes enabled in normal mode. It is acquired on the first
     * successful connection and released when the last one goes or the service is destroyed.
     * mLockAcquired prevents a double acquire or release.
     */
    private WifiP2PManager.WifiP2PLock mP2PLock = null;
    private boolean mLockAcquired = false;

    /**
     * Set in onCreate and cleared first thing in onDestroy. handleMessage drops every message
     * while it is false, so delayed timeouts that fire after destruction do nothing.
     */
    private boolean mRunning = false;

    /**
     * Implementation of the stub.
     */
    private final IWifiP2PDevMgrService.Stub mBinder = new IWifiP2PDevMgrService.Stub() {

        // Creates the callback list lazily if it is missing, then registers the callback and bumps
        // mCbkRegistered.
        @Override
        public void registerDevPickerCbk(IDevPickerCbk callback) {
            log("--> registerDevPickerCbk()");
            if (mDevPickerCbks == null) {
                Log.w(TAG, "mDevPickerCbks == null...");
                mDevPickerCbks = new RemoteCallbackList<IDevPickerCbk>();
            }
            mDevPickerCbks.register(callback);
            mCbkRegistered++;
            log("<-- registerDevPickerCbk()");
        }

        @Override
        public void unregisterDevPickerCbk(IDevPickerCbk callback) {
            log("--> unregisterDevPickerCbk()");
            if (mDevPickerCbks != null) {
                mDevPickerCbks.unregister(callback);
                mCbkRegistered--;
            }
            log("<-- unregisterDevPickerCbk()");
        }

        // Starts from 4 (unknown), takes the manager's value, then lets the pending flags override
        // it. Example: the manager still reports 0 but mEnabling is set, so 3 is returned.
        // startAutoScan relies on the result being 2 to schedule scans.
        @Override
        public int getWifiP2PEnabledState() {
            // 4: unknown
            int state = 4;
            if (mManager != null) {
                state = mManager.getWifiP2PEnabledState();
            } else {
                Log.e(TAG, "mManager == null...");
            }
            if (mEnabling) {
                // enabling
                state = 3;
            } else if (mDisabling) {
                // disabling
                state = 1;
            }
            log("getWifiP2PEnabledState(): " + state);
            return state;
        }

        // Only real transitions reach the manager: enable from 0 or 1, disable from 2 or 3. Asking
        // for a state the manager already has replays handleWifiP2PStateChanged with previous
        // state 4 so callers still get a state event. The return is the manager's result, or true
        // when nothing was sent.
        @Override
        public boolean setWifiP2PEnabled(boolean enable) {
            log("--> setWifiP2PEnabled(): " + enable);
            boolean ret = true;
            if (mManager != null) {
                int currentState = mManager.getWifiP2PEnabledState();
                Log.v(TAG, "Current P2P enabled state: [ " + currentState + " ]");
                if (enable) {
                    switch (currentState) {
                    // disabled / disabling
                    case 0:
                    case 1:
                        // mEnabling is set after the request is sent, and a 30 s timeout is armed.
                        // The init-done broadcast cancels the timeout and clears the flag through
                        // handleWifiP2PStateChanged.
                        ret = mManager.setEnabled(mP2PHandle, enable);
                        mEnabling = true;
                        if (mHandler != null) {
                            mHandler.sendEmptyMessageDelayed(MSG_ID_INIT_EXIT_TIMEOUT,
                                    TIMEOUT_INIT_EXIT);
                        } else {
                            Log.w(TAG, "mHandler == null...");
                        }
                        break;
                    // enabled
                    case 2:
                        // Previous state 4 differs from 2, so the handler runs the full enable
                        // path again: SD native, receivers, scan, notification and lock.
                        handleWifiP2PStateChanged(2, 4);
                        break;
                    default:
                        break;
                    }
                } else {
                    switch (currentState) {
                    // enabled / enabling
                    case 2:
                    case 3:
                        // Scan and service queries are stopped before the manager is disabled, so
                        // their receivers, timeouts and query IDs are cleaned up first.
                        if (isScanning()) {
                            stopScan();
                        }
                        if (isQuerying()) {
                            cancelQueryServices();
                        }
                        ret = mManager.setEnabled(mP2PHandle, enable);
                        // Clears the cache and connection state and sends callbacks an empty list
                        // before the SD helper is shut down.
                        resetDevices();
                        deinitP2PSD();
                        mDisabling = true;
                        if (mHandler != null) {
                            mHandler.sendEmptyMessageDelayed(MSG_ID_INIT_EXIT_TIMEOUT,
                                    TIMEOUT_INIT_EXIT);
                        } else {
                            Log.w(TAG, "mHandler == null...");
                        }
                        break;
                    // disabled
                    case 0:
                        // Replays the disabled state so callbacks see 0 and the notifications are
                        // cancelled.
                        handleWifiP2PStateChanged(0, 4);
                        break;
                    default:
                        break;
                    }
                }
            } else {
                ret = false;
                Log.e(TAG, "mManager == null...");
            }
            log("<-- setWifiP2PEnabled(): " + ret);
            return ret;
        }

        @Override
        public String getDeviceName() {
            log("--> getDeviceName()");
            // Falls back to the default name when the manager or its configuration is missing.
            String deviceName = WIFI_P2P_DEFAULT_NAME;
            if (mManager != null) {
                WifiP2PConfiguration config = mManager.getWifiP2PConfiguration(mP2PHandle);
                if (config != null) {
                    deviceName = config.mDevName;
                } else {
                    Log.w(TAG, "config == null...");
                }
            }
            log("<-- getDeviceName(): " + deviceName);
            return deviceName;
        }

        // A null name becomes the default. The name is written both to the stored P2P
        // configuration and to the device info the manager advertises. The result is true only
        // when the manager exists.
        @Override
        public boolean setDeviceName(String devName) {
            log("--> setDeviceName(): " + devName);
            if (devName == null) {
                Log.w(TAG, "Device name is null...");
                devName = WIFI_P2P_DEFAULT_NAME;
            }
            boolean ret = false;
            if (mManager != null) {
                WifiP2PConfiguration config = new WifiP2PConfiguration();
                config.mDevName = devName;
                mManager.setWifiP2PConfiguration(mP2PHandle, config);
                WifiP2PDeviceInfo info = new WifiP2PDeviceInfo();
                info.m_dev_name = config.mDevName;
                Log.v(TAG, "Helo~~ I`m " + info.toString());
                mManager.setDeviceInfo(mP2PHandle, info);
                ret = true;
            }
            log("<-- setDeviceName(): " + ret);
            return ret;
        }

        @Override
        public boolean setDeviceInfo(int devInfo) {
            log("setDeviceInfo(): " + devInfo);
            if (mManager != null
                    && mManager.getWifiP2PEnabledState() == 2) {

            }
            return true;
        }

        @Override
        public boolean resetP2P() {
            log("--> resetP2P()");
            log("<-- resetP2P()");
            return true;
        }

        @Override
        public boolean isScanning() {
            // Only PHASE_SCAN counts. Service discovery (PHASE_SD) is not reported as scanning.
            boolean ret = mPhase == PHASE_SCAN;
            log("isScanning(): " + ret);
            return ret;
        }

        // Refused while connecting (phase 30 to 40). Otherwise it registers the device-found
        // receiver, starts a manager scan, moves to PHASE_SCAN, tells callbacks, and arms an 8 s
        // timeout whose handler calls stopScan. The return is the manager's startScan result.
        @Override
        public boolean startScan() {
            log("--> startScan()");
            boolean ret = true;
            if (mPhase >= PHASE_CONNECT_START && mPhase <= PHASE_CONNECT_WSC_SUCCESS) {
                Log.w(TAG, "Under connecting, can not scan: [ " + mPhase + " ]");
                ret = false;
            } else {
                mHasScanResult = false;
                if (mManager != null) {
                    IntentFilter scanFilter = new IntentFilter("android.net.wifi.event_device_found");
                    registerReceiver(mScanReceiver, scanFilter);
                    mScanRcvRegistered = true;
                    // The phase and scan-state callback are set even when the manager reports
                    // failure; the timeout later resets them.
                    ret = mManager.startScan(mP2PHandle, 0);
                    mPhase = PHASE_SCAN;
                    handleScanStateChanged(true);
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(MSG_ID_SCAN_TIMEOUT,
                                TIMEOUT_SCAN);
                    } else {
                        Log.w(TAG, "mHandler == null...");
                    }
                } else {
                    ret = false;
                    Log.e(TAG, "mManager == null...");
                }
                log("<-- startScan(): " + ret);
            }
            return ret;
        }

        // Unregisters the scan receiver, returns to PHASE_IDLE and drops the pending scan timeout.
        // It is called by the timeout, before connects, queries and disconnects, and on incoming
        // requests.
        @Override
        public boolean stopScan() {
            log("--> stopScan()");
            if (mScanRcvRegistered) {
                try {
                    unregisterReceiver(mScanReceiver);
                } catch (IllegalArgumentException ex) {
                    Log.w(TAG, "Unregister receiver failed: \n", ex);
                }
                mScanRcvRegistered = false;
            }
            mPhase = PHASE_IDLE;
            if (mHandler != null) {
                if (mHandler.hasMessages(MSG_ID_SCAN_TIMEOUT)) {
                    mHandler.removeMessages(MSG_ID_SCAN_TIMEOUT);
                }
            } else {
                Log.w(TAG, "mHandler == null...");
            }
            boolean ret = true;
            if (mManager != null) {
                ret = mManager.stopScan(mP2PHandle);
                // With no device-found event during this scan, handleDeviceFound skips reading
                // results. It marks every cached device dead and removes all unconfigured ones, so
                // peers that vanished drop off the list. Pending SD query IDs are discarded as
                // well.
                if (!mHasScanResult) {
                    handleDeviceFound();
                    if (mSDQueryIds != null) {
                        mSDQueryIds.clear();
                    } else {
                        Log.w(TAG, "mSDQueryIds == null...");
                    }
                }
                handleScanStateChanged(false);
            } else {
                ret = false;
                Log.e(TAG, "mManager == null...");
            }
            log("<-- stopScan(): " + ret);
            return ret;
        }

        @Override
        public void setAutoScanEnabled(boolean enabled) {
            log("setAutoScanEnabled(): " + enabled);
            mAutoScanEnabled = enabled;
        }

        // True while at least one peer connection is counted.
        @Override
        public boolean isConnected() {
            boolean ret = mConnCount > 0;
            log("isConnected(): " + ret);
            return ret;
        }

        // The target must already be in the cache. Scan, service queries and auto-scan are stopped
        // first, then the config method and PIN are sent to the manager. The method decides both
        // whether a connect command goes out now and which dialog type callbacks receive. It
        // returns false only for an uncached MAC or a missing manager.
        @Override
        public boolean connectDevice(String macAddr, int method, String secret) {
            log("--> connectDevice(): " + macAddr + " [ " + method + " ]");
            boolean ret = true;
            WifiP2PDevice device = mDevices.get(macAddr);
            if (device == null) {
                Log.e(TAG, "Device is not cached... Who r u?");
                ret = false;
            } else if (mManager == null) {
                Log.e(TAG, "mManager == null...");
                ret = false;
            } else {
                if (mPhase == PHASE_SCAN) {
                    stopScan();
                }
                if (isQuerying()) {
                    cancelQueryServices();
                }
                stopAutoScan();

                WifiP2PDeviceInfo destDevInfo = new WifiP2PDeviceInfo();
                // Guard around the freshly built info object; only the else branch does the work.
                if (destDevInfo == null) {
                    Log.e(TAG, "Create device info failed...");
                    ret = false;
                } else {
                    destDevInfo.m_dev_id = macAddr;
                    // The chosen method is stored on the cached device, and mConnDev is a copy of
                    // it. Later cache changes do not alter the copy.
                    device.devConfigMethod = method;
                    mConnDev = new WifiP2PDevice(device);
                    int type = DLG_TYPE_PBC_PROGRESS;
                    String pin = null;
                    // Config methods: 1 display, 2 PBC, 4 keypad
                    if (method == 2) {
                        WifiP2PConfigMethod configMethod = new WifiP2PConfigMethod();
                        configMethod.setConfigMethod(2);
                        mManager.setConfigMethod(mP2PHandle, configMethod);
                        // A connect command is withheld while mConnCount > 0; the config method is
                        // still set and callbacks still see the connecting dialog.
                        if (mConnCount <= 0) {
                            mManager.connectDevice(mP2PHandle, destDevInfo);
                        } else {
                            Log.w(TAG, "I`m still in a group, do not send connect cmd...");
                        }
                    } else if (method == 1) {
                        // Display method: the PIN comes from the manager and is passed to
                        // callbacks so it can be shown. If setPIN rejects it as non-numeric, a
                        // fixed fallback PIN is set instead.
                        pin = mManager.getPINforDisplay(mP2PHandle);
                        WifiP2PConfigMethod configMethod = new WifiP2PConfigMethod();
                        configMethod.setConfigMethod(1);
                        try {
                            configMethod.setPIN(pin);
                        } catch (NumberFormatException ex) {
                            configMethod.setPIN("00000000");
                            Log.w(TAG, "Failed when set PIN code for DISPLAY: \n", ex);
                        }
                        mManager.setConfigMethod(mP2PHandle, configMethod);
                        if (mConnCount <= 0) {
                            mManager.connectDevice(mP2PHandle, destDevInfo);
                        } else {
                            Log.w(TAG, "I`m still in a group, do not send connect cmd...");
                        }
                        type = DLG_TYPE_DISPLAY_PROGRESS;
                    } else if (method == 4) {
                        // Keypad with a secret means the user typed the peer's PIN. The connect
                        // command is sent only if the peer already asked for keypad entry
                        // (mKeypadReq). Otherwise only the method and PIN are set.
                        if (secret != null) {
                            pin = secret;
                            WifiP2PConfigMethod configMethod = new WifiP2PConfigMethod();
                            configMethod.setConfigMethod(4);
                            try {
                                configMethod.setPIN(secret);
                            } catch (NumberFormatException ex) {
                                configMethod.setPIN("00000000");
                                Log.w(TAG, "Failed when set PIN for KEYPAD: \n", ex);
                            }
                            mManager.setConfigMethod(mP2PHandle, configMethod);
                            if (mKeypadReq) {
                                Log.d(TAG, "Receive KEYPAD request, now connect...");
                                if (mConnCount <= 0) {
                                    mManager.connectDevice(mP2PHandle, destDevInfo);
                                } else {
                                    Log.w(TAG, "I`m still in a group, do not send connect cmd...");
                                }
                            }
                            type = DLG_TYPE_DISPLAY_PROGRESS;
                        } else {
                            // Keypad without a secret: the local method is set to keypad and the
                            // connect is sent, and callbacks get a KEYPAD_REQUEST dialog.
                            mManager.setLocalConfigMethod(mP2PHandle, 4);
                            if (mConnCount <= 0) {
                                mManager.connectDevice(mP2PHandle, destDevInfo);
                            } else {
                                Log.w(TAG, "I`m still in a group, do not send connect cmd...");
                            }
                            type = DLG_TYPE_KEYPAD_REQUEST;
                        }
                    }
                    // Any method value, including one not handled above, still enters
                    // PHASE_CONNECT_START and notifies callbacks with the PBC_PROGRESS default.
                    mPhase = PHASE_CONNECT_START;
                    handleConnecting(device, type, pin, null);
                    log("<-- connectDevice()");
                }
            }
            return ret;
        }

        // The role decides the manager call: a group owner drops just that peer, and a client
        // leaves the whole group. With an unknown role nothing is sent, but local bookkeeping
        // still runs. The return is the manager result, or true when nothing was sent.
        @Override
        public boolean disconnectDevice(String macAddr) {
            log("--> disconnectDevice(): " + macAddr);
            if (mPhase == PHASE_SCAN) {
                stopScan();
            }
            if (isQuerying()) {
                cancelQueryServices();
            }
            if (isScanning()) {
                stopAutoScan();
            }
            boolean ret = true;
            if (mManager != null) {
                if (mRole == WifiP2PDevice.ROLE_GO) {
                    WifiP2PDeviceInfo info = new WifiP2PDeviceInfo();
                    info.m_dev_id = macAddr;
                    ret = mManager.disconnectOneDevice(mP2PHandle, info);
                } else if (mRole == WifiP2PDevice.ROLE_GC) {
                    ret = mManager.disconnectDevice(mP2PHandle);
                } else {
                    Log.e(TAG, "Invalid operation, I`m P2P device -_-||");
                }
                // The local state is updated immediately. handleDisconnected returns early for a
                // device that is no longer marked configured, so a later platform disconnect event
                // for the same MAC does not decrement mConnCount twice.
                handleDisconnected(macAddr);
                mPhase = PHASE_IDLE;
            } else {
                ret = false;
                Log.e(TAG, "mManager == null...");
            }
            log("<-- disconnectDevice(): " + ret);
            return ret;
        }

        // Before WSC success (phase 30 to 39) only the one peer is dropped. At WSC success (40)
        // the manager disconnects entirely. Both paths reset state through handleConnectFail
        // without an error callback. In any other phase it returns false and does nothing.
        @Override
        public boolean abortConnect(String macAddr) {
            log("--> abortConnect(): " + macAddr);
            boolean ret = false;
            WifiP2PDevice device = mDevices.get(macAddr);
            if (device == null) {
                Log.e(TAG, "Device is not cached... Who r u?");
                ret = false;
            } else if (mManager == null) {
                Log.e(TAG, "mManager == null...");
                ret = false;
            } else {
                WifiP2PDeviceInfo info = new WifiP2PDeviceInfo();
                if (info == null) {
                    Log.e(TAG, "Create device info failed...");
                    ret = false;
                } else {
                    info.m_dev_id = macAddr;
                    if (mPhase >= PHASE_CONNECT_START && mPhase < PHASE_CONNECT_WSC_SUCCESS) {
                        ret = mManager.disconnectOneDevice(mP2PHandle, info);
                        mPhase = PHASE_IDLE;
                        handleConnectFail(macAddr, false);
                    } else if (mPhase == PHASE_CONNECT_WSC_SUCCESS) {
                        ret = mManager.disconnectDevice(mP2PHandle);
                        handleConnectFail(macAddr, false);
                        mPhase = PHASE_IDLE;
                    } else {
                        Log.w(TAG, "Invalid phase for this operation -_-||");
                    }
                    log("<-- abortConnect(): " + ret);
                }
            }
            return ret;
        }

        // Returns every cached device, configured or not, in map order. It returns null, not an
        // empty list, when the cache is missing or empty.
        @Override
        public ArrayList<WifiP2PDevice> getConfiguredDevices() {
            log("--> getConfiguredDevices()");
            ArrayList<WifiP2PDevice> retArray = null;

            if (mDevices == null) {
                Log.w(TAG, "mDevices == null...");
            } else if (mDevices.isEmpty()) {
                Log.d(TAG, "There is no device cached...");
            } else {
                retArray = new ArrayList<WifiP2PDevice>();
                Set<Map.Entry<String, WifiP2PDevice>> sets = mDevices.entrySet();
                if (sets != null) {
                    Iterator<Map.Entry<String, WifiP2PDevice>> iterator = sets.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, WifiP2PDevice> entry = iterator.next();
                        if (entry != null) {
                            retArray.add(entry.getValue());
                        }
                    }
                }
                log("<-- getConfiguredDevices()");
            }

            return retArray;
        }

        @Override
        public boolean isQuerying() {
            boolean ret = false;
            // Querying means at least one query ID is still waiting for a response or timeout.
            if (mSDQueryIds != null && !mSDQueryIds.isEmpty()) {
                ret = true;
            }
            log("isQuerying(): " + ret);
            return ret;
        }

        // Refused while connecting. With an empty cache it schedules an auto-scan instead.
        // Otherwise every cached device gets queries for service indexes 0 and 1.
        @Override
        public void queryServices() {
            if (mDevices == null) {
                Log.e(TAG, "mDevcies == null...");
            } else if (mPhase >= PHASE_CONNECT_START && mPhase <= PHASE_CONNECT_WSC_SUCCESS) {
                Log.d(TAG, "Under connecting, do not query service...");
            } else if (mDevices.isEmpty()) {
                startAutoScan(TIME_ELAPSE_AUTO_SCAN);
            } else {
                Set<Map.Entry<String, WifiP2PDevice>> sets = mDevices.entrySet();
                if (sets != null) {
                    Iterator<Map.Entry<String, WifiP2PDevice>> iterator = sets.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, WifiP2PDevice> entry = iterator.next();
                        if (entry != null) {
                            WifiP2PDevice dev = entry.getValue();
                            if (dev != null) {
                                queryService(dev);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void cancelQueryServices() {
            if (mDevices == null) {
                Log.w(TAG, "mDevices == null...");
            } else if (!mDevices.isEmpty()) {
                Set<Map.Entry<String, WifiP2PDevice>> sets = mDevices.entrySet();
                if (sets != null) {
                    Iterator<Map.Entry<String, WifiP2PDevice>> iterator = sets.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, WifiP2PDevice> entry = iterator.next();
                        if (entry != null) {
                            WifiP2PDevice dev = entry.getValue();
                            if (dev != null) {
                                cancelQueryService(dev);
                            }
                        }
                    }
                    // The phase goes idle only when there were cached devices to cancel. An empty
                    // cache leaves mPhase unchanged.
                    mPhase = PHASE_IDLE;
                }
            }
        }

        @Override
        public void queryService(WifiP2PDevice device) {
            if (device == null) {
                Log.e(TAG, "device == null...");
            } else {
                String mac = device.devMacAddr;
                if (mac != null) {
                    // Two queries per device, for service indexes 0 and 1. queryOneService checks
                    // each index against SERVICES.length.
                    for (int i = 0; i < 2; i++) {
                        queryOneService(mac, i);
                    }
                } else {
                    Log.w(TAG, "addr == null...");
                }
            }
        }

        @Override
        public void cancelQueryService(WifiP2PDevice device) {
            if (device == null) {
                Log.e(TAG, "device == null...");
            } else {
                String mac = device.devMacAddr;
                for (int i = 0; i < 2; i++) {
                    cancelQueryOneService(mac, i);
                }
            }
        }

        // Checks the MAC, the index and that no connection is in progress, then stops any scan.
        // Each MAC and service pair is sent to the native layer at most once until it is cancelled
        // or answered.
        @Override
        public void queryOneService(String macAddr, int servType) {
            log("--> queryOneService(): [ " + macAddr + " ] ( " + servType + " )");
            if (macAddr == null) {
                Log.e(TAG, "macAddr == null...");
            } else if (servType < 0 || servType >= WifiP2PDevice.SERVICES.length) {
                Log.e(TAG, "Invalid protocol type...");
            } else if (mPhase >= PHASE_CONNECT_START && mPhase <= PHASE_CONNECT_WSC_SUCCESS) {
                Log.w(TAG, "Under connecting, ignor SD operation...");
            } else {
                if (mPhase == PHASE_SCAN) {
                    stopScan();
                }

                if (mSDQueryIds == null) {
                    mSDQueryIds = new HashMap<String, Integer>();
                }

                // Example: servType 0 gives key mac + "\t" + SERVICES[0].
                String key = macAddr + SD_KEY_SPLITTER + WifiP2PDevice.SERVICES[servType];

                if (key != null) {
                    if (!mSDQueryIds.containsKey(key)) {
                        // The native layer numbers service types from 1, so index 0 is sent as
                        // type 1. handleSDResponse subtracts 1 to map back. Whatever ID comes
                        // back, including -1 when the helper is missing, is stored.
                        Integer id = p2pSDRequest(macAddr, servType + 1);
                        mSDQueryIds.put(key, id);
                        // Moving to PHASE_SD and arming a 5 s timeout tagged with this ID. When a
                        // response or timeout leaves no queries pending, rstSDTimers returns the
                        // phase to idle.
                        mPhase = PHASE_SD;
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage(MSG_ID_SD_TIMEOUT);
                            if (msg != null) {
                                msg.obj = id;
                                mHandler.sendMessageDelayed(msg, TIMEOUT_SD);
                            } else {
                                Log.w(TAG, "msg == null...");
                            }
                        } else {
                            Log.w(TAG, "mHandler == null...");
                        }
                    } else {
                        Log.d(TAG, "Under querying...");
                    }
                } else {
                    Log.w(TAG, "Construct key for query ID failed...");
                }
                log("<-- queryOneService()");
            }
        }

        @Override
        public void cancelQueryOneService(String macAddr, int servType) {
            log("--> cancelQueryOneService(): [ " + macAddr + " ] ( " + servType + " )");
            if (macAddr == null) {
                Log.e(TAG, "macAddr == null...");
            } else if (servType < 0 || servType >= WifiP2PDevice.SERVICES.length) {
                Log.e(TAG, "Invalid protocol type...");
            } else {
                String key = macAddr + SD_KEY_SPLITTER + WifiP2PDevice.SERVICES[servType];
                if (key != null) {
                    if (mSDQueryIds != null) {
                        Integer id = mSDQueryIds.get(key);
                        if (id != null) {
                            p2pSDCancelRequest(id);
                            mSDQueryIds.remove(key);
                            if (mHandler != null) {
                                if (mHandler.hasMessages(MSG_ID_SD_TIMEOUT, id)) {
                                    mHandler.removeMessages(MSG_ID_SD_TIMEOUT, id);
                                } else {
                                    Log.d(TAG, "There is no time out message for SD...");
                                }
                            } else {
                                Log.w(TAG, "mHandler == null...");
                            }
                        } else {
                            Log.w(TAG, "Query ID is null @_@");
                        }
                    }
                } else {
                    Log.w(TAG, "Key for query ID is null...");
                }
                log("<-- cancelQueryService()");
            }
        }

        // Converts the MAC text to six bytes for the native call. It returns -1 when the native
        // helper does not exist yet.
        @Override
        public int p2pSDRequest(String macAddr, int servType) {
            log("--> p2pSDRequest(): " + macAddr + "-" + servType);
            int ret = -1;
            if (mP2PSDNative != null) {
                ret = mP2PSDNative.p2pServDiscRequest(parseString2ByteAddr(macAddr), servType);
            }
            log("<-- p2pSDRequest(): " + ret);
            return ret;
        }

        @Override
        public int p2pSDCancelRequest(int servId) {
            log("--> p2pSDCancelRequest(): " + servId);
            int ret = -1;
            if (mP2PSDNative != null) {
                ret = mP2PSDNative.p2pServDiscCancelRequest(servId);
            }
            log("<-- p2pSDCancelRequest(): " + ret);
            return ret;
        }

        // Passes the local service description straight to the native helper; nothing happens
        // before P2P has been enabled once.
        @Override
        public void p2pSetServiceInfo(int servType, byte[] servInfo, int length) {
            log("--> p2pSetServiceInfo(): " + servType + "-" + length);
            if (mP2PSDNative != null) {
                mP2PSDNative.p2pSetServInfo(servType, servInfo, length);
            }
            log("<-- p2pSetServiceInfo()");
        }

        @Override
        public WifiP2PDevice getWifiP2PDevice(String macAddr) {
            log("--> getWifiP2PDevice(): " + macAddr);
            WifiP2PDevice dev = null;
            // A null MAC returns null without touching the cache.
            if (macAddr == null) {
                Log.w(TAG, "Mac of querying device is null...");
            } else {
                dev = mDevices.get(macAddr);
                log("<-- getWifiP2PDevice()");
            }
            return dev;
        }

    };

    /**
     * Broadcast receiver, state changed
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Handles the init-done and exit-done events registered in onCreate, plus a generic
        // state-change action. Each cancels the init/exit timeout and posts
        // MSG_ID_WIFI_P2P_STATE_CHANGED, so the state work runs in handleMessage.
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive()");
            if (intent == null) {
                Log.e(TAG, "intent == null...");
            } else {
                String action = intent.getAction();
                if (action == null) {
                    Log.e(TAG, "action == null...");
                } else {
                    Log.v(TAG, "Broadcast action : [ " + action + " ]");
                    if (action.equals("android.net.wifi.event_init_done")) {
                        if (mHandler != null) {
                            if (mHandler.hasMessages(MSG_ID_INIT_EXIT_TIMEOUT)) {
                                mHandler.removeMessages(MSG_ID_INIT_EXIT_TIMEOUT);
                            }
                            Message msg = mHandler
                                    .obtainMessage(MSG_ID_WIFI_P2P_STATE_CHANGED);
                            // Previous state 4 (unknown) always differs from 2, so
                            // handleWifiP2PStateChanged takes the full enable path.
                            msg.arg1 = 2;
                            msg.arg2 = 4;
                            if (msg != null) {
                                mHandler.sendMessage(msg);
                            } else {
                                Log.w(TAG, "msg == null...");
                            }
                        } else {
                            Log.w(TAG, "mHandler == null...");
                        }
                    } else if (action.equals("android.net.wifi.event_exit_done")) {
                        if (mHandler != null) {
                            if (mHandler.hasMessages(MSG_ID_INIT_EXIT_TIMEOUT)) {
                                mHandler.removeMessages(MSG_ID_INIT_EXIT_TIMEOUT);
                            }
                            Message msg = mHandler
                                    .obtainMessage(MSG_ID_WIFI_P2P_STATE_CHANGED);
                            // 0 with previous 4 takes the disable path, which cancels both
                            // notifications.
                            msg.arg1 = 0;
                            msg.arg2 = 4;
                            if (msg != null) {
                                mHandler.sendMessage(msg);
                            } else {
                                Log.w(TAG, "msg == null...");
                            }
                        } else {
                            Log.w(TAG, "mHandler == null...");
                        }
                    } else if (action.equals("android.net.wifi.WIFIP2P_STATE_CHANGED")) {
                        // Missing extras default to 0 (disabled) for both the current and the
                        // previous state.
                        int curState = intent.getIntExtra("wifip2p_state", 0);
                        int prevState = intent.getIntExtra("previous_wifip2p_state", 0);
                        Log.v(TAG, "Wi-Fi direct current state [ " + curState
                                + " ]    previous state [ " + prevState + " ]");
                        if (mHandler.hasMessages(MSG_ID_INIT_EXIT_TIMEOUT)) {
                            mHandler.removeMessages(MSG_ID_INIT_EXIT_TIMEOUT);
                        } else {
                            Log.d(TAG, "There is no time out message for init/exit...");
                        }
                        Message msg = mHandler
                                .obtainMessage(MSG_ID_WIFI_P2P_STATE_CHANGED);
                        msg.arg1 = curState;
                        msg.arg2 = prevState;
                        if (msg != null) {
                            mHandler.sendMessage(msg);
                        } else {
                            Log.w(TAG, "msg == null...");
                        }
                    } else {
                        Log.w(TAG, "Invalid action...");
                    }
                }
            }
        }

    };

    /**
     * Broadcast receiver, connect/disconnect
     */
    private BroadcastReceiver mP2PReceiver = new BroadcastReceiver() {

        // Registered by initService after P2P is enabled in normal mode. It checks each group
        // event against mPhase and mRole. Stale or out-of-role events are logged and dropped, and
        // the rest are posted to mHandler with the event's extra as msg.obj.
        @Override
        public void onReceive(Context context, Intent intent) {
            log("--> onReceive()");
            if (intent == null) {
                Log.e(TAG, "intent == null...");
            } else {
                String action = intent.getAction();
                if (action == null) {
                    Log.e(TAG, "action == null...");
                } else {
                    Log.v(TAG, "Broadcast action : [ " + action + " ]");
                    if (action.equals("android.net.wifi.event_device_request")) {
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage(MSG_ID_DEVICE_REQUEST);
                            if (msg != null) {
                                msg.obj = intent.getParcelableExtra("device_request");
                                mHandler.sendMessage(msg);
                            } else {
                                Log.w(TAG, "msg == null...");
                            }
                        } else {
                            Log.w(TAG, "mHandler == null...");
                        }
                    } else if (action.equals("android.net.wifi.event_notify_role")) {
                        // The role announcement is accepted only while connecting. It moves the
                        // phase to formation success (31), which later status, connect-ok and
                        // client-connect events require.
                        if (mPhase >= PHASE_CONNECT_START
                                && mPhase <= PHASE_CONNECT_WSC_SUCCESS) {
                            mPhase = PHASE_CONNECT_FORMATION_SUCCESS;
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage(MSG_ID_NOTIFY_ROLE);
                                if (msg != null) {
                                    msg.obj = intent.getStringExtra("formation_role");
                                    mHandler.sendMessage(msg);
                                } else {
                                    Log.w(TAG, "msg == null...");
                                }
                            } else {
                                Log.w(TAG, "mHandler == null...");
                            }
                        } else {
                            Log.w(TAG, "Invalid event at this phase: [ " + mPhase + " ]");
                        }
                    } else if (action.equals("android.net.wifi.event_status_sucess")) {
                        // A group owner accepts success status in any phase. A client accepts it
                        // only after formation (31 to 40).
                        if (mRole == WifiP2PDevice.ROLE_GO || (mRole == WifiP2PDevice.ROLE_GC
                                && mPhase >= PHASE_CONNECT_FORMATION_SUCCESS && mPhase <= PHASE_CONNECT_WSC_SUCCESS)) {
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage(MSG_ID_STATUS_SUCCESS);
                                if (msg != null) {
                                    msg.obj = intent.getStringExtra("status");
                                    mHandler.sendMessage(msg);
                                } else {
                                    Log.w(TAG, "msg == null...");
                                }
                            } else {
                                Log.w(TAG, "mHandler == null...");
                            }
                        } else {
                            Log.w(TAG, "Invalid event at this phase: [ " + mPhase + " ]");
                        }
                    } else if (action.equals("android.net.wifi.event_status_fail")) {
                        // A client accepts failure from connect start (30), so a failure before
                        // role negotiation also resets the attempt.
                        if (mRole == WifiP2PDevice.ROLE_GO || (mRole == WifiP2PDevice.ROLE_GC
                                && mPhase >= PHASE_CONNECT_START && mPhase <= PHASE_CONNECT_WSC_SUCCESS)) {
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage(MSG_ID_STATUS_FAIL);
                                if (msg != null) {
                                    msg.obj = intent.getStringExtra("status");
                                    Log.w(TAG, "Fail reason : [ " + msg.obj + " ]");
                                    mHandler.sendMessage(msg);
                                } else {
                                    Log.w(TAG, "msg == null...");
                                }
                            } else {
                                Log.w(TAG, "mHandler == null...");
                            }
                        } else {
                            Log.w(TAG, "Invalid event at this phase: [ " + mPhase + " ]");
                        }
                    } else if (action.equals("android.net.wifi.event_connect_ok")) {
                        // Connect-ok is the client's completion event and counts only after
                        // formation. The phase is set idle here, before the handler runs, so a
                        // repeat event is rejected.
                        if (mPhase >= PHASE_CONNECT_FORMATION_SUCCESS
                                && mPhase <= PHASE_CONNECT_WSC_SUCCESS) {
                            if (mRole == WifiP2PDevice.ROLE_GC) {
                                mPhase = PHASE_IDLE;
                                if (mHandler != null) {
                                    Message msg = mHandler
                                            .obtainMessage(MSG_ID_CONNECT_OK);
                                    if (msg != null) {
                                        mHandler.sendMessage(msg);
                                    } else {
                                        Log.w(TAG, "msg == null...");
                                    }
                                } else {
                                    Log.w(TAG, "mHandler == null...");
                                }
                            } else {
                                Log.w(TAG, "Invalid event, GO shall never receive it...");
                            }
                        } else {
                            Log.w(TAG, "Invalid event at this phase: [ " + mPhase + " ]");
                        }
                        // Addresses are read whether or not the event was accepted. The bundle
                        // carries each IP as an int with the lowest byte first; putAddress turns
                        // it into dotted text.
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            StringBuffer localIpStr = new StringBuffer();
                            StringBuffer remoteIpStr = new StringBuffer();
                            putAddress(localIpStr, (Integer) bundle.get("local_ip_address"));
                            putAddress(remoteIpStr, (Integer) bundle.get("remote_ip_address"));
                            mLocalIpAddr = new String(localIpStr);
                            mRemoteIpAddr = new String(remoteIpStr);
                            Log.v(TAG, "Local IP: " + mLocalIpAddr);
                            Log.v(TAG, "Remote IP: " + mRemoteIpAddr);
                        }
                    } else if (action.equals("android.net.wifi.event_disconnect")) {
                        // Disconnects during a connection attempt are ignored; the attempt ends
                        // through status-fail, abort or connect-ok.
                        if (mPhase >= PHASE_CONNECT_START && mPhase <= PHASE_CONNECT_WSC_SUCCESS) {
                            Log.w(TAG, "Invalid event at this phase: [ " + mPhase + " ]");
                        } else {
                            if (mRole == WifiP2PDevice.ROLE_GC) {
                                if (mHandler != null) {
                                    Message msg = mHandler.obtainMessage(MSG_ID_DISCONNECT);
                                    if (msg != null) {
                                        mHandler.sendMessage(msg);
                                    } else {
                                        Log.w(TAG, "msg == null...");
                                    }
                                } else {
                                    Log.w(TAG, "mHandler == null...");
                                }
                            } else {
                                Log.w(TAG, "Invalid event, GO shall never receive it...");
                            }
                        }
                    } else if (action.equals("android.net.wifi.event_gc_connect")) {
                        // Client-connect is the group owner's completion event. The peer MAC comes
                        // from the extra, or from mConnDev when the extra is missing.
                        if (mPhase >= PHASE_CONNECT_FORMATION_SUCCESS
                                && mPhase <= PHASE_CONNECT_WSC_SUCCESS) {
                            if (mRole == WifiP2PDevice.ROLE_GO) {
                                mPhase = PHASE_IDLE;
                                if (mHandler != null) {
                                    Message msg = mHandler.obtainMessage(MSG_ID_GC_CONNECT);
                                    if (msg != null) {
                                        String remoteMac = intent.getStringExtra("remote_dev_address");
                                        Log.v(TAG, "mac : " + remoteMac);
                                        if (remoteMac != null) {
                                            msg.obj = remoteMac;
                                        } else if (mConnDev != null) {
                                            msg.obj = mConnDev.devMacAddr;
                                        }
                                        mHandler.sendMessage(msg);
                                    } else {
                                        Log.w(TAG, "msg == null...");
                                    }
                                } else {
                                    Log.w(TAG, "mHandler == null...");
                                }
                            } else {
                                Log.w(TAG, "Invliad event, GC shall never receive it...");
                            }
                        } else {
                            Log.w(TAG, "Invalid event at this phase: [ " + mPhase + " ]");
                        }
                    } else if (action.equals("android.net.wifi.event_gc_disconnect")) {
                        if (mPhase >= PHASE_CONNECT_START && mPhase <= PHASE_CONNECT_WSC_SUCCESS) {
                            Log.w(TAG, "Invalid event at this phase: [ " + mPhase + " ]");
                        } else {
                            if (mRole == WifiP2PDevice.ROLE_GO) {
                                if (mHandler != null) {
                                    Message msg = mHandler.obtainMessage(MSG_ID_GC_DISCONNECT);
                                    if (msg != null) {
                                        // Without the peer MAC there is nothing to key the
                                        // disconnect on, so no message is sent.
                                        String remoteMac = intent.getStringExtra("remote_dev_address");
                                        Log.v(TAG, "mac : " + remoteMac);
                                        if (remoteMac != null) {
                                            msg.obj = remoteMac;
                                            mHandler.sendMessage(msg);
                                        } else {
                                            Log.e(TAG, "info == null...");
                                        }
                                    } else {
                                        Log.w(TAG, "msg == null...");
                                    }
                                } else {
                                    Log.w(TAG, "mHandler == null...");
                                }
                            } else {
                                Log.w(TAG, "Invliad event, GC shall never receive it...");
                            }
                        }
                    } else if (action.equals(ACTION_DISCONNECT_DEVICE)) {
                        try {
                            // The stub is called directly here, not through mHandler, so the
                            // disconnect runs inside onReceive.
                            mBinder.disconnectDevice(intent.getStringExtra(EXTRA_DISCONNECT_MAC));
                        } catch (RemoteException ex) {
                            Log.w(TAG, "Failed when calling service API: \n", ex);
                        }
                    } else {
                        Log.w(TAG, "Invalid action...");
                    }
                    log("<-- onReceive()");
                }
            }
        }

    };

    /**
     * Broadcast receiver, scan result
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        // Only registered during a scan. Pending device-found messages are removed before a new
        // one is posted, so a burst of events before the handler runs causes one cache refresh.
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive(): scan");
            if (intent == null) {
                Log.e(TAG, "intent == null...");
            } else {
                String action = intent.getAction();
                if (action == null) {
                    Log.e(TAG, "action == null...");
                } else if (action.equals("android.net.wifi.event_device_found")) {
                    mHasScanResult = true;
                    if (mHandler != null) {
                        if (mHandler.hasMessages(MSG_ID_DEVICE_FOUND)) {
                            mHandler.removeMessages(MSG_ID_DEVICE_FOUND);
                        }
                        Message msg = mHandler
                                .obtainMessage(MSG_ID_DEVICE_FOUND);
                        if (msg != null) {
                            mHandler.sendMessage(msg);
                        } else {
                            Log.w(TAG, "msg == null...");
                        }
                    } else {
                        Log.w(TAG, "mHandler == null...");
                    }
                }
            }
        }

    };

    /**
     * Message handler
     */
    private Handler mHandler = new Handler() {

        private int mGOConnPhase = 0;

        // Single place where posted events and timeouts change state. Every message is ignored
        // once onDestroy has cleared mRunning.
        @Override
        public void handleMessage(Message msg) {
            log("handleMessage()");
            if (!mRunning) {
                Log.w(TAG, "Service stop, do not handle this message...");
            } else {
                if (msg == null) {
                    Log.e(TAG, "msg == null...");
                } else {
                    int msgId = msg.what;
                    Log.v(TAG, "Message ID : [ " + msgId + " ]");
                    switch (msgId) {
                    case MSG_ID_DEVICE_FOUND:
                        handleDeviceFound();
                        break;
                    case MSG_ID_WIFI_P2P_STATE_CHANGED:
                        handleWifiP2PStateChanged(msg.arg1, msg.arg2);
                        break;
                    case MSG_ID_DEVICE_REQUEST:
                        // Incoming connection requests are dropped while this device is a client
                        // in a group.
                        if (mRole != WifiP2PDevice.ROLE_GC) {
                            handleDeviceRequest((WifiP2PDeviceInfo) msg.obj);
                        } else {
                            Log.w(TAG, "I`m GC -_-|| go away...");
                        }
                        break;
                    case MSG_ID_NOTIFY_ROLE:
                        String myRole = (String) msg.obj;
                        Log.v(TAG, "My role : [ " + myRole + " ]");
                        // The string is compared case-insensitively with "GO". Any other value
                        // makes this device the client, and the peer being connected gets the
                        // opposite role.
                        if (myRole.equalsIgnoreCase("GO")) {
                            mRole = WifiP2PDevice.ROLE_GO;
                            if (mConnDev != null) {
                                // Peer becomes GC
                                mConnDev.setRole(WifiP2PDevice.ROLE_GC);
                            } else {
                                Log.w(TAG, "Not under connecting, mConnDevi is null @_@");
                            }
                        } else {
                            mRole = WifiP2PDevice.ROLE_GC;
                            if (mConnDev != null) {
                                // Peer becomes GO
                                mConnDev.setRole(WifiP2PDevice.ROLE_GO);
                            } else {
                                Log.w(TAG, "Not under connecting, mConnDevi is null @_@");
                            }
                        }
                        break;
                    case MSG_ID_STATUS_SUCCESS:
                        String sucReason = (String) msg.obj;
                        Log.v(TAG, "Reason for STATUS_SUCCESS : [ " + sucReason + " ]");
                        // A DHCP-server status moves the phase to 33 and fixes the local IP to the
                        // address this device serves. A WSC status moves it to 40. Other reasons
                        // change nothing.
                        if (sucReason.equals("STATUS_DHCP_SERVER")) {
                            mPhase = PHASE_CONNECT_DHCP_READY;
                            mLocalIpAddr = "192.168.43.1";
                        } else if (sucReason.equals("STATUS_WSC")) {
                            mPhase = PHASE_CONNECT_WSC_SUCCESS;
                        }
                        break;
                    case MSG_ID_STATUS_FAIL:
                        String failReason = (String) msg.obj;
                        Log.v(TAG, "Reason for STATUS_FAIL : [ " + failReason + " ]");
                        // The failure applies to the peer in mConnDev, and callbacks get
                        // onConnectFail.
                        if (mConnDev != null) {
                            handleConnectFail(mConnDev.devMacAddr, true);
                        } else {
                            Log.w(TAG, "Event may be out of date: mConnDev == null...");
                        }
                        break;
                    case MSG_ID_CONNECT_OK:
                        showStateChangedNotification(
                                getString(R.string.wifi_direct_go_ok), R.drawable.wifi_direct_connected);
                        if (mConnDev != null) {
                            // As a client, the connected peer is the group owner. Its MAC is kept
                            // so the later plain disconnect event knows which device to reset.
                            mGOMac = mConnDev.devMacAddr;
                            handleConnectSuccess(mGOMac);
                        } else {
                            Log.e(TAG, "mConnDev == null...");
                        }
                        break;
                    case MSG_ID_DISCONNECT:
                        handleDisconnected(mGOMac);
                        // mGOMac is cleared after handleDisconnected has used it.
                        mGOMac = null;
                        break;
                    case MSG_ID_GC_CONNECT:
                        showStateChangedNotification(
                                getString(R.string.wifi_direct_gc_ok), R.drawable.wifi_direct_connected);
                        handleConnectSuccess((String) msg.obj);
                        break;
                    case MSG_ID_GC_DISCONNECT:
                        handleDisconnected((String) msg.obj);
                        break;
                    case MSG_ID_SERVICE_DISCOVERY_RESP:
                        P2PSDNative.P2PSDInfo p2pSd = (P2PSDNative.P2PSDInfo) msg.obj;
                        if (p2pSd == null) {
                            Log.w(TAG, "Service info is null...");
                            // A null payload returns at once, skipping rstSDTimers and the closing
                            // log.
                            return;
                        }

                        handleSDResponse(p2pSd);

                        // After a response, the remaining query timeouts are restarted. If none
                        // are left, an auto-scan is scheduled and the phase goes idle.
                        rstSDTimers();
                        break;
                    case MSG_ID_AUTO_SCAN:
                        Log.v(TAG, "mPhase = [ " + mPhase + " ]");
                        // The auto-scan tick is skipped while a scan or connection is running. It
                        // is not rescheduled here; the connect, disconnect and query paths call
                        // startAutoScan again.
                        if (mPhase == PHASE_SCAN || (mPhase >= PHASE_CONNECT_START
                                && mPhase <= PHASE_CONNECT_WSC_SUCCESS)) {
                            Log.w(TAG, "Scanning/connecting, ignore this...");
                        } else {
                            try {
                                mBinder.startScan();
                            } catch (RemoteException ex) {
                                Log.w(TAG, "Failed when calling servcie API: \n", ex);
                            }
                        }
                        break;
                    case MSG_ID_INIT_EXIT_TIMEOUT:
                        // Neither an init-done nor an exit-done arrived within 30 s, so the
                        // pending flags are cleared and callbacks learn of the timeout.
                        mEnabling = false;
                        mDisabling = false;
                        handleOperationTimeout(MSG_ID_INIT_EXIT_TIMEOUT);
                        break;
                    case MSG_ID_SCAN_TIMEOUT:
                        try {
                            mBinder.stopScan();
                        } catch (RemoteException ex) {
                            Log.w(TAG, "Failed when calling service API: \n", ex);
                        }
                        break;
                    case MSG_ID_CONNECT_TIMEOUT:
                        handleOperationTimeout(MSG_ID_CONNECT_TIMEOUT);
                        break;
                    case MSG_ID_DISCONNECT_TIMEOUT:
                        handleOperationTimeout(MSG_ID_DISCONNECT_TIMEOUT);
                        break;
                    case MSG_ID_SD_TIMEOUT:
                        // handleSDTimeout cancels the query tagged with this ID, then rstSDTimers
                        // restarts the others or ends discovery.
                        handleSDTimeout((Integer) msg.obj);
                        rstSDTimers();
                        break;
                    default:
                        Log.w(TAG, "Invalid message ID...");
                        break;
                    }
                    log("<-- handleMessage()");
                }
            }
        }

    };

    /**
     * Only the init/exit receiver is registered here. The peer receiver waits for P2P to be
     * enabled, and the scan receiver for startScan. Caches and the callback list exist from here
     * on, so the stub can use them.
     */
    @Override
    public void onCreate() {
        log("--> onCreate()");
        super.onCreate();
        mP2PHandle = new WifiP2PHandle();
        mManager = (WifiP2PManager) getSystemService("wifip2p");
        mDevPickerCbks = new RemoteCallbackList<IDevPickerCbk>();
        mDevices = new HashMap<String, WifiP2PDevice>();
        mSDQueryIds = new HashMap<String, Integer>();

        IntentFilter wifiFilter = new IntentFilter("android.net.wifi.event_init_done");
        wifiFilter.addAction("android.net.wifi.event_exit_done");
        registerReceiver(mReceiver, wifiFilter);
        mRcvRegistered = true;
        mConnCount = 0;
        mRunning = true;
        log("<-- onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand(): " + flags + " -- " + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind()");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        log("onRebind()");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * mRunning is cleared first so any delayed message still queued is ignored. SD timeouts are
     * removed, and the lock and every registered receiver are released. Unregister errors are
     * logged and do not stop the rest of the teardown.
     */
    @Override
    public void onDestroy() {
        log("--> onDestroy()");
        mRunning = false;
        if (mDevPickerCbks != null) {
            mDevPickerCbks.kill();
        } else {
            Log.e(TAG, "mDevPickerCbks == null...");
        }
        if (mHandler != null) {
            if (mHandler.hasMessages(MSG_ID_SD_TIMEOUT)) {
                mHandler.removeMessages(MSG_ID_SD_TIMEOUT);
            }
        } else {
            Log.w(TAG, "mHandler == null...");
        }
        if (mLockAcquired) {
            try {
                if (mP2PLock != null) {
                    mP2PLock.release();
                    mLockAcquired = false;
                    Log.d(TAG, "Release lock...");
                } else {
                    Log.w(TAG, "mP2PLock == null...");
                }
            } catch (Exception ex) {
                Log.w(TAG, "Failed when release wake lock: \n", ex);
            }
        } else {
            Log.d(TAG, "Lock not acquired :)");
        }
        if (mRcvRegistered) {
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Failed to unregister receiver: \n", ex);
            }
        }
        if (mP2PRcvRegistered) {
            try {
                unregisterReceiver(mP2PReceiver);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Unregister receiver failed: \n", ex);
            }
        }
        if (mScanRcvRegistered) {
            try {
                unregisterReceiver(mScanReceiver);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Unregister receiver failed: \n", ex);
            }
        }
        mRcvRegistered = false;
        mScanRcvRegistered = false;
        super.onDestroy();
        log("<-- onDestroy()");
    }

    /**
     * Registers the peer-event receiver for all group, status and disconnect actions. The flag
     * makes repeated enable events register it only once.
     */
    private void initService() {
        log("initService()");
        IntentFilter p2pFilter = new IntentFilter("android.net.wifi.event_device_request");
        p2pFilter.addAction("android.net.wifi.event_notify_role");
        p2pFilter.addAction("android.net.wifi.event_status_sucess");
        p2pFilter.addAction("android.net.wifi.event_status_fail");
        p2pFilter.addAction("android.net.wifi.event_connect_ok");
        p2pFilter.addAction("android.net.wifi.event_disconnect");
        p2pFilter.addAction("android.net.wifi.event_gc_connect");
        p2pFilter.addAction("android.net.wifi.event_gc_disconnect");
        p2pFilter.addAction(ACTION_DISCONNECT_DEVICE);
        if (!mP2PRcvRegistered) {
            registerReceiver(mP2PReceiver, p2pFilter);
            mP2PRcvRegistered = true;
        }
    }

    /**
     * Reads the stored configuration and pushes its device name back to the manager as the
     * advertised device info.
     */
    private void updateLocalDevInfo() {
        log("updateLocalDevInfo()");
        WifiP2PConfiguration config = mManager.getWifiP2PConfiguration(mP2PHandle);
        if (config != null) {
            WifiP2PDeviceInfo info = new WifiP2PDeviceInfo();
            info.m_dev_name = config.mDevName;
            Log.v(TAG, "Helo~~ I`m " + info.toString());
            mManager.setDeviceInfo(mP2PHandle, info);
            Log.v(TAG, "Helo~~ I`m " + info.toString());
        } else {
            Log.w(TAG, "config == null...");
        }
    }

    /**
     * The pending flags are always cleared. On a real change to 2 it builds the SD helper and, in
     * normal mode, registers the receivers, starts a scan, shows the idle notification and creates
     * the lock. On a change to 0 it cancels both notifications. Either way the list and the raw
     * state go to every callback.
     */
    private void handleWifiP2PStateChanged(int currentState, int previousState) {
        log("handleWifiP2PStateChanged(): " + currentState + "<--" + previousState);
        mEnabling = false;
        mDisabling = false;
        if (currentState != previousState) {
            // 2: enabled, 0: disabled
            if (currentState == 2) {
                mP2PSDNative = new P2PSDNative(this, mHandler);
                initP2PSD();
                if (getRunningMode() == RUNNING_MODE_NORMAL) {
                    initService();
                    updateLocalDevInfo();
                    try {
                        mBinder.startScan();
                    } catch (RemoteException ex) {
                        Log.w(TAG, "Failed when calling service API: \n", ex);
                    }
                    showStateChangedNotification(getString(R.string.wifi_direct_no_connection),
                            R.drawable.wifi_direct_idle);
                    mP2PLock = mManager.createWifiP2PLock("WifiP2PWizardy");
                }
            } else if (currentState == 0) {
                cancelStateChangedNotification();
                cancelNotification(NOTIFY_ID_P2P_CONNECT);
            }
        }
        handleRefreshDevList();
        try {
            // beginBroadcast must be paired with finishBroadcast, which is why the RemoteException
            // path also calls it. An IllegalStateException from beginBroadcast, thrown when
            // another broadcast is already open, skips finishing.
            int num = mDevPickerCbks.beginBroadcast();
            for (int i = 0; i < num; i++) {
                mDevPickerCbks.getBroadcastItem(i).onWifiP2PStateChanged(currentState);
            }
            mDevPickerCbks.finishBroadcast();
        } catch (RemoteException ex) {
            mDevPickerCbks.finishBroadcast();
            Log.w(TAG, "Failed when calling onWifiP2PStateChanged(): \n", ex);
        } catch (IllegalStateException ex) {
            Log.w(TAG, "Invalid state: \n", ex);
        }
    }

    /**
     * Tells every callback whether a scan is running. startScan sends true and stopScan sends
     * false.
     */
    private void handleScanStateChanged(boolean scanState) {
        log("handleScanStateChanged(): " + scanState);
        try {
            int num = mDevPickerCbks.beginBroadcast();
            for (int i = 0; i < num; i++) {
                mDevPickerCbks.getBroadcastItem(i).onScanStateChanged(scanState);
            }
            mDevPickerCbks.finishBroadcast();
        } catch (RemoteException ex) {
            mDevPickerCbks.finishBroadcast();
            Log.w(TAG, "Failed when calling onScanStateChanged(): \n", ex);
        } catch (IllegalStateException ex) {
            Log.w(TAG, "Invalid state: \n", ex);
        }
    }

    /**
     * Mark-and-sweep refresh of the cache. Every entry is marked dead, entries found in the scan
     * results are revived or added, and entries that are still dead and not configured are
     * removed. Example: cache {A connected, B}, results contain only C, so A stays, B is removed
     * and C is added.
     */
    private void handleDeviceFound() {
        log("--> handleDeviceFound()");
        if (mDevices == null) {
            mDevices = new HashMap<String, WifiP2PDevice>();
        }

        if (!mDevices.isEmpty()) {
            // Set all of the devices to be dead only when have devices cached
            Set<Map.Entry<String, WifiP2PDevice>> sets = mDevices.entrySet();
            if (sets != null) {
                Iterator<Map.Entry<String, WifiP2PDevice>> iterator = sets.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, WifiP2PDevice> entry = iterator.next();
                    if (entry != null) {
                        WifiP2PDevice dev = entry.getValue();
                        if (dev != null) {
                            dev.setAlive(false);
                        }
                    }
                }
            }
        }

        // Results are read only if a device-found event arrived; otherwise only the sweep runs.
        if (mHasScanResult) {
            List<WifiP2PScanResult> results = mManager.getScanResults(mP2PHandle);
            if (results != null) {
                for (WifiP2PScanResult result : results) {
                    String name = result.deviceName;
                    String addr = result.deviceAddr;
                    String role = result.deviceType;
                    if (addr == null) {
                        Log.w(TAG, "Mac address of result is null...");
                        continue;
                    }
                    Log.v(TAG, "Found result : " + name + " [ " + addr + " ] ( "
                            + result.supportedConfigMethod + " ) < " + role + " >");
                    // A known device keeps its cached object, so flags such as configured and any
                    // stored services survive. Only name, methods, level, frequency and role are
                    // refreshed.
                    if (mDevices.containsKey(addr)) {
                        WifiP2PDevice dev = mDevices.get(addr);
                        dev.devName = name;
                        dev.devSupportedConfigMethod = result.supportedConfigMethod;
                        dev.devLevel = result.level;
                        dev.devFrequency = result.frequency;
                        dev.setAlive(true);

                        if (role != null) {
                            // The role is taken from a substring of the reported device type: GO
                            // or go means owner, GC or gc means client, anything else unknown. A
                            // null type leaves the old role.
                            if (role.contains("GO") || role.contains("go")) {
                                dev.setRole(WifiP2PDevice.ROLE_GO);
                            } else if (role.contains("GC") || role.contains("gc")) {
                                dev.setRole(WifiP2PDevice.ROLE_GC);
                            } else {
                                dev.setRole(WifiP2PDevice.ROLE_UNKNOWN);
                            }
                        } else {
                            Log.w(TAG, "role == null...");
                        }

                        mDevices.put(addr, dev);
                    } else {
                        mDevices.put(addr, new WifiP2PDevice(result));
                    }
                }
            } else {
                Log.w(TAG, "Scan result is null...");
            }
        }

        if (!mDevices.isEmpty()) {
            Set<Map.Entry<String, WifiP2PDevice>> sets = mDevices.entrySet();
            ArrayList<String> tmpRemoveList = new ArrayList<String>();
            Map.Entry<String, WifiP2PDevice> tmpEntry = null;
            WifiP2PDevice tmpDev = null;

            // Keys are collected first and removed in a second loop, because removing from a
            // HashMap while iterating its entry set throws ConcurrentModificationException.
            Iterator iterator = sets.iterator();
            while (iterator.hasNext()) {
                tmpEntry = (Map.Entry<String, WifiP2PDevice>) iterator.next();
                tmpDev = tmpEntry.getValue();
                if (tmpDev != null && !tmpDev.isAlive() && !tmpDev.isConfigured()) {
                    Log.d(TAG, "Device [ " + tmpDev.devName + " ] is not alive now...");
                    tmpRemoveList.add(tmpEntry.getKey());
                }
            }

            iterator = tmpRemoveList.iterator();
            while (iterator.hasNext()) {
                String tmpMac = (String) iterator.next();
                mDevices.remove(tmpMac);
            }
        }

        handleRefreshDevList();
        log("<-- handleDeviceFound()");
    }

    /**
     * Builds the list sent to callbacks with connected devices at the front. Each configured
     * device is inserted at index 0, so among several connected ones the last one iterated comes
     * first. An empty or missing cache sends an empty list.
     */
    private void handleRefreshDevList() {
        log("handleRefreshDevList()");
        synchronized (mDevPickerCbks) {
            List<WifiP2PDevice> devs = new ArrayList<WifiP2PDevice>();

            if (mDevices == null || mDevices.isEmpty()) {
                Log.w(TAG, "mDevices == null...");
            } else {
                Set<Map.Entry<String, WifiP2PDevice>> sets = mDevices.entrySet();
                if (sets != null) {
                    Iterator<Map.Entry<String, WifiP2PDevice>> iterator = sets.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, WifiP2PDevice> entry = iterator.next();
                        if (entry != null) {
                            WifiP2PDevice dev = entry.getValue();
                            if (dev != null) {
                                if (dev.isConfigured()) {
                                    devs.add(0, dev);
                                } else {
                                    devs.add(dev);
                                }
                            } else {
                                Log.w(TAG, "Get device from map failed...");
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "sets == null...");
                }
            }

            try {
                int num = mDevPickerCbks.beginBroadcast();
                for (int i = 0; i < num; i++) {
                    mDevPickerCbks.getBroadcastItem(i).onRefreshDevList(devs);
                }
                mDevPickerCbks.finishBroadcast();
            } catch (RemoteException ex) {
                mDevPickerCbks.finishBroadcast();
                Log.w(TAG, "Failed when calling onRefreshDeviceList(): \n", ex);
            } catch (IllegalStateException ex) {
                Log.w(TAG, "Invalid state: \n", ex);
            }
        }
        log("<-- handleRefreshDevList()");
    }

    /**
     * Sends onConnecting to every callback with the device, dialog type and PIN. The tag argument
     * is not forwarded; null is passed instead.
     */
    private void handleConnecting(WifiP2PDevice dev, int stage, String pin, String tag) {
        log("handleConnecting(): " + stage);
        try {
            int num = mDevPickerCbks.beginBroadcast();
            for (int i = 0; i < num; i++) {
                mDevPickerCbks.getBroadcastItem(i).onConnecting(dev, stage, pin, null);
            }
            mDevPickerCbks.finishBroadcast();
        } catch (RemoteException ex) {
            mDevPickerCbks.finishBroadcast();
            Log.w(TAG, "Failed when calling onConnecting(): \n", ex);
        } catch (IllegalStateException ex) {
            Log.w(TAG, "Invalid state: \n", ex);
        }
    }

    /**
     * A peer asked to connect. Scanning, service queries and auto-scan stop, and the phase enters
     * connecting. An uncached requester is added to the cache. The peer's config method decides
     * the reply. If no client has registered a callback, a notification is posted instead of
     * calling onConnecting.
     */
    private void handleDeviceRequest(WifiP2PDeviceInfo reqDev) {
        log("handleDeviceRequest()");

        if (reqDev == null) {
            Log.e(TAG, "info == null...");
        } else {
            if (mPhase == PHASE_SCAN) {
                try {
                    mBinder.stopScan();
                    if (mBinder.isQuerying()) {
                        mBinder.cancelQueryServices();
                    }
                } catch (RemoteException ex) {
                    Log.w(TAG, "Failed when calling service API: \n", ex);
                }
            }
            stopAutoScan();

            mPhase = PHASE_CONNECT_START;

            synchronized (mDevPickerCbks) {
                mConnDev = new WifiP2PDevice(reqDev);
                if (mConnDev == null) {
                    Log.e(TAG, "Create current connecting devcie failed...");
                } else {
                    // The requester is cached as its own copy so the cache entry and mConnDev can
                    // change independently.
                    WifiP2PDevice tmpDev = mDevices.get(mConnDev.devMacAddr);
                    if (tmpDev == null) {
                        Log.d(TAG, "Device is not cached, now adding it to list...");
                        mDevices.put(mConnDev.devMacAddr, new WifiP2PDevice(mConnDev));
                        handleRefreshDevList();
                    }
                    int configMethod = reqDev.m_configMethod;
                    int type = DLG_TYPE_PBC_REQUEST;
                    String pin = null;
                    // Config methods: 1 display, 4 keypad
                    if (configMethod == 1) {
                        pin = mManager.getPINforDisplay(mP2PHandle);
                        WifiP2PConfigMethod cfg = new WifiP2PConfigMethod();
                        cfg.setConfigMethod(configMethod);
                        cfg.setPIN(pin);
                        mManager.setConfigMethod(mP2PHandle, cfg);
                        if (mConnCount <= 0) {
                            mManager.connectDevice(mP2PHandle, reqDev);
                        } else {
                            Log.w(TAG, "I`m still in a group, do not send connect cmd...");
                        }
                        type = DLG_TYPE_DISPLAY_PROGRESS;
                    } else if (configMethod == 4) {
                        type = DLG_TYPE_KEYPAD_REQUEST;
                        mKeypadReq = true;
                    }
                    Log.v(TAG, "mCbkRegistered = [ " + mCbkRegistered + " ]");
                    if (mDevPickerCbks == null || mCbkRegistered == 0) {
                        Log.d(TAG, "No alive application, send notification...");
                        sendNotification(NOTIF_TYPE_CONNECT_REQUEST,
                                mConnDev, pin, WifiP2PDevice.ROLE_UNKNOWN);
                    } else {
                        handleConnecting(mConnDev, type, pin, null);
                    }
                }
            }
        }
    }

    /**
     * Replaces the ongoing state notification: the old one is cancelled and a new one is posted
     * under the same ID. Tapping it opens the main activity without a history entry.
     */
    private void showStateChangedNotification(String info, int resId) {
        log("--> showStateChangedNotification(): " + info);
        NotificationManager notiManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (notiManager == null) {
            Log.w(TAG, "nm == null...");
        } else {
            cancelStateChangedNotification();

            long when = System.currentTimeMillis();
            Intent startIntent = new Intent(this, WifiP2PWizardy.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            PendingIntent sender = PendingIntent.getActivity(this, 0, startIntent, 0);

            String contentTitle = getString(R.string.wifi_direct_active);
            Notification notification = new Notification(resId, contentTitle, when);
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.setLatestEventInfo(this, contentTitle, info, sender);
            notiManager.notify(NOTIFY_ID_P2P_STATE_CHANGED, notification);
            log("<-- showStateChangedNotification()");
        }
    }

    private void cancelStateChangedNotification() {
        log("--> cancelStateChangedNotification()");
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFY_ID_P2P_STATE_CHANGED);
        }

    }

    /**
     * Posts a connect-request notification whose one-shot intent opens the dialog activity. The
     * dialog type comes from the device's config method: 2 gives PBC request, 1 gives display
     * progress with the PIN attached, 4 gives keypad request. Other methods add no dialog type.
     */
    private void sendNotification(int type, WifiP2PDevice dev, String pin, int role) {
        log("sendNotification(): " + type + " < " + role + " >");

        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            Log.w(TAG, "nm == null...");
        } else if (dev == null) {
            Log.w(TAG, "device == null...");
        } else if (type == NOTIF_TYPE_CONNECT_REQUEST) {
            Intent startIntent = new Intent(this, WifiP2PDialog.class);
            if (startIntent == null) {
                Log.w(TAG, "intent == null...");
            } else {
                startIntent.putExtra(EXTRA_DEV_NAME, dev.devName);
                startIntent.putExtra(EXTRA_DEV_MAC_ADDR, dev.devMacAddr);

                int cfg = dev.devConfigMethod;
                startIntent.putExtra(EXTRA_DEV_CONFIG_METHOD, cfg);

                // Config methods: 1 display, 2 PBC, 4 keypad
                if (cfg == 2) {
                    startIntent.putExtra(EXTRA_DLG_TYPE, DLG_TYPE_PBC_REQUEST);
                } else if (cfg == 1) {
                    startIntent.putExtra(EXTRA_DLG_TYPE, DLG_TYPE_DISPLAY_PROGRESS);
                } else if (cfg == 4) {
                    startIntent.putExtra(EXTRA_DLG_TYPE, DLG_TYPE_KEYPAD_REQUEST);
                }

                if (dev.devConfigMethod == 1) {
                    startIntent.putExtra(EXTRA_PIN_CODE, pin);
                }

                PendingIntent sender = PendingIntent.getActivity(
                        this, 0, startIntent, PendingIntent.FLAG_ONE_SHOT);

                long when = System.currentTimeMillis();
                String contentTitle = getString(R.string.connection_request) + " of Wi-Fi Direct ";
                Notification notification = new Notification(
                        R.drawable.ic_settings_wireless, contentTitle, when);
                if (notification != null) {
                    String message = getString(R.string.connection_request_message);
                    // The localized message is a format string that gets the peer's name.
                    String contentText = String.format(message, dev.devName);
                    notification.setLatestEventInfo(this, contentTitle, contentText, sender);
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.defaults = Notification.DEFAULT_VIBRATE;
                    nm.notify(NOTIFY_ID_P2P_CONNECT, notification);
                } else {
                    Log.w(TAG, "Create notification failed...");
                }
            }
        } else {
            Log.w(TAG, "Notification for this case is not support now...");
        }
    }

    /**
     * Cancels the notification with the given ID; used on disable for the connect-request
     * notification.
     */
    private void cancelNotification(int notifId) {
        log("sendNotification(): " + notifId);

        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notifId);
        } else {
            Log.w(TAG, "nm == null...");
        }
    }

    /**
     * Records a finished connection for the given MAC. If the MAC differs from mConnDev's, the
     * cache entry is moved under the new key. Example: mConnDev has MAC X and the event reports Y,
     * so the X entry is removed and re-put as Y with devMacAddr Y. The peer is marked alive and
     * connected, and the count goes up.
     */
    private void handleConnectSuccess(String macAddr) {
        log("handleConnectSuccess(): " + macAddr);
        if (macAddr != null) {
            synchronized (mDevPickerCbks) {
                WifiP2PDevice tmpDev = mDevices.get(macAddr);
                WifiP2PDevice dev = null;
                if (mConnDev != null) {
                    dev = mDevices.get(mConnDev.devMacAddr);
                    if (dev != null) {
                        dev.devMacAddr = macAddr;
                        mDevices.remove(mConnDev.devMacAddr);
                        mDevices.put(macAddr, dev);
                    } else {
                        Log.d(TAG, "Device is not cached, adding it to device list now...");
                        dev = new WifiP2PDevice(mConnDev);
                        mDevices.put(macAddr, dev);
                    }
                } else {
                    Log.d(TAG, "Device is not cached, adding it to device list now...");
                    dev = new WifiP2PDevice(mConnDev);
                    mDevices.put(macAddr, dev);
                }

                if (dev != null) {
                    dev.setAlive(true);
                    dev.setConfigured(true);
                    // The peer takes the opposite role
                    dev.setRole(mRole == WifiP2PDevice.ROLE_GO
                            ? WifiP2PDevice.ROLE_GC : WifiP2PDevice.ROLE_GO);
                }

                handleRefreshDevList();
                mConnCount++;

                Intent intent = new Intent(ACTION_DEV_CONNECTED);
                // Only the local address and role go into the broadcast; the remote address is not
                // included.
                intent.putExtra(WifiP2PDevMgrService.EXTRA_LOCAL_IP_ADDR, mLocalIpAddr);
                intent.putExtra(WifiP2PDevMgrService.EXTRA_LOCAL_ROLE, mRole);
                sendBroadcast(intent);

                try {
                    int num = mDevPickerCbks.beginBroadcast();
                    for (int i = 0; i < num; i++) {
                        mDevPickerCbks.getBroadcastItem(i).onConnectSuccess(macAddr, mRole);
                    }
                    mDevPickerCbks.finishBroadcast();
                } catch (RemoteException ex) {
                    mDevPickerCbks.finishBroadcast();
                    Log.w(TAG, "Failed when calling onConnectSuccess(): \n", ex);
                } catch (IllegalStateException ex) {
                    Log.w(TAG, "Invalid state: \n", ex);
                }

                if (mP2PLock != null) {
                    try {
                        // The lock is taken only on the first connection. Later connections find
                        // mLockAcquired set and skip it, and handleDisconnected releases it when
                        // the count reaches zero.
                        if (!mLockAcquired) {
                            mP2PLock.acquire();
                            mLockAcquired = true;
                            Log.d(TAG, "Acquire lock...");
                        } else {
                            Log.w(TAG, "Lock already acquired...");
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "Failed when acquire wake lock: \n", ex);
                    }
                } else {
                    Log.w(TAG, "mP2PLock == null...");
                }
            }
        } else {
            Log.w(TAG, "macAddr == null @_@");
        }
        // This reset runs even when macAddr was null, ending the attempt and scheduling the next
        // auto-scan.
        mConnDev = null;
        mPhase = PHASE_IDLE;
        mKeypadReq = false;
        startAutoScan(TIME_ELAPSE_AUTO_SCAN);
    }

    /**
     * Resets the failed peer to alive, not connected and unknown role, and refreshes the list. The
     * onConnectFail callback is sent only when showError is true; aborts pass false. The own role
     * is cleared only when no other connection remains.
     */
    private void handleConnectFail(String macAddr, boolean showError) {
        log("handleConnectFail(): " + macAddr + " [ " + showError + " ]");
        if (macAddr != null) {
            synchronized (mDevPickerCbks) {
                WifiP2PDevice dev = mDevices.get(macAddr);
                if (dev != null) {
                    dev.setAlive(true);
                    dev.setConfigured(false);
                    dev.setRole(WifiP2PDevice.ROLE_UNKNOWN);
                    handleRefreshDevList();
                }
                if (showError) {
                    try {
                        int num = mDevPickerCbks.beginBroadcast();
                        for (int i = 0; i < num; i++) {
                            mDevPickerCbks.getBroadcastItem(i).onConnectFail(macAddr);
                        }
                        mDevPickerCbks.finishBroadcast();
                    } catch (RemoteException ex) {
                        mDevPickerCbks.finishBroadcast();
                        Log.w(TAG, "Failed when calling onConnectFail(): \n", ex);
                    } catch (IllegalStateException ex) {
                        Log.w(TAG, "Invalid state: \n", ex);
                    }
                } else {
                    Log.d(TAG, "Only reset state...");
                }
            }
        } else {
            Log.w(TAG, "macAddr == null @_@");
        }
        mConnDev = null;
        mPhase = PHASE_IDLE;
        mKeypadReq = false;
        if (mConnCount <= 0) {
            mRole = WifiP2PDevice.ROLE_UNKNOWN;
        }
        startAutoScan(TIME_ELAPSE_AUTO_SCAN);
    }

    /**
     * Undoes one connection. A cached device already marked not connected returns at once, without
     * decrementing or touching phase and auto-scan, which keeps duplicate disconnects from
     * lowering the count twice. An uncached MAC still decrements the count and notifies callbacks.
     */
    private void handleDisconnected(String macAddr) {
        log("handleDisconnected(): " + macAddr);
        if (macAddr != null) {
            synchronized (mDevPickerCbks) {
                WifiP2PDevice dev = mDevices.get(macAddr);
                if (dev != null) {
                    if (!dev.isConfigured()) {
                        Log.d(TAG, "Device has been disconnected...");
                        return;
                    }
                    dev.setConfigured(false);
                    dev.setRole(WifiP2PDevice.ROLE_UNKNOWN);
                    handleRefreshDevList();
                } else {
                    Log.d(TAG, "Device is not cached, will not add...");
                }
                mConnCount--;
                if (mConnCount <= 0 && dev != null) {
                    dev.devIpAddr = null;
                }
                try {
                    int num = mDevPickerCbks.beginBroadcast();
                    for (int i = 0; i < num; i++) {
                        mDevPickerCbks.getBroadcastItem(i).onDisconnected(macAddr);
                    }
                    mDevPickerCbks.finishBroadcast();
                } catch (RemoteException ex) {
                    mDevPickerCbks.finishBroadcast();
                    Log.w(TAG, "Failed when calling onDisconnected(): \n", ex);
                } catch (IllegalStateException ex) {
                    Log.w(TAG, "Invalid state: \n", ex);
                }
            }
        } else {
            Log.w(TAG, "macAddr == null @_@");
        }

        Log.v(TAG, "mConnCount = [ " + mConnCount + " ]");
        // Last connection gone: role, addresses and GO MAC are cleared, the idle notification is
        // shown, and the lock is released if held.
        if (mConnCount <= 0) {
            mRole = WifiP2PDevice.ROLE_UNKNOWN;
            mLocalIpAddr = null;
            mRemoteIpAddr = null;
            mGOMac = null;
            mConnectedMac = null;
            showStateChangedNotification(getString(R.string.wifi_direct_no_connection),
                    R.drawable.wifi_direct_idle);
            if (mLockAcquired) {
                try {
                    if (mP2PLock != null) {
                        mP2PLock.release();
                        mLockAcquired = false;
                        Log.d(TAG, "Release lock...");
                    } else {
                        Log.w(TAG, "mP2PLock == null...");
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Failed when release wake lock: \n", ex);
                }
            } else {
                Log.d(TAG, "Lock not acquired :)");
            }
        } else {
            Log.d(TAG, "There is still connection, do not release wake lock...");
        }
        mConnDev = null;
        mKeypadReq = false;
        mPhase = PHASE_IDLE;
        startAutoScan(TIME_ELAPSE_AUTO_SCAN);
    }

    /**
     * Handles one native service-discovery result. The protocol type is 1-based and must be
     * between 1 and SERVICES.length. The response is stored on the cached peer at index type - 1,
     * and the pending key and its timeout are cleared. Example: type 2 is stored at index 1 and
     * clears key mac + "\t" + SERVICES[1].
     */
    private void handleSDResponse(P2PSDNative.P2PSDInfo info) {
        log("handleSDResponse()");
        String addr = parseByte2StringAddr(info.getMacAddress());
        int type = info.getProtocolType();
        String response = parseByte2StringResponse(info.getServices());

        if (type < 1 || type > WifiP2PDevice.SERVICES.length) {
            Log.w(TAG, "Invalid protocol type of SD response: " + type);
            return;
        }

        if (addr != null) {
            WifiP2PDevice dev = mDevices.get(addr);
            if (dev != null) {
                dev.setService(type - 1, response);
            }
            String key = addr + SD_KEY_SPLITTER + WifiP2PDevice.SERVICES[type - 1];
            if (key != null) {
                Integer id = mSDQueryIds.get(key);
                mSDQueryIds.remove(key);
                if (mHandler != null) {
                    if (id != null && mHandler.hasMessages(MSG_ID_SD_TIMEOUT, id)) {
                        mHandler.removeMessages(MSG_ID_SD_TIMEOUT, id);
                    } else {
                        Log.d(TAG, "There is no time out message for SD...");
                    }
                } else {
                    Log.w(TAG, "mHandler == null...");
                }
            } else {
                Log.w(TAG, "Construct key for SDQueryIds failed...");
            }
        } else {
            Log.w(TAG, "Mac address of SD response is null...");
        }

        // Callbacks and the broadcast go out even when the MAC could not be parsed; addr is then
        // null.
        try {
            int num = mDevPickerCbks.beginBroadcast();
            for (int i = 0; i < num; i++) {
                mDevPickerCbks.getBroadcastItem(i).onSDResponse(addr, type, response);
            }
            mDevPickerCbks.finishBroadcast();
        } catch (RemoteException ex) {
            mDevPickerCbks.finishBroadcast();
            Log.w(TAG, "Failed when calling onDisconnected(): \n", ex);
        } catch (IllegalStateException ex) {
            Log.w(TAG, "Invalid state: \n", ex);
        }

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_DEV_ADDR, addr);
        bundle.putInt(EXTRA_DEV_PROTOCOL_TYPE, type);
        bundle.putString(EXTRA_DEV_RESPONSE, response);
        Intent intent = new Intent(WifiP2PDevMgrService.ACTION_DEV_SD_RESPONSE);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * Looks for the pending key whose stored ID equals the timed-out one. It splits that key on
     * the tab, parses the second part as an int and passes it to cancelQueryOneService. Only the
     * first match is handled. A parse failure is logged, and the entry then stays in the map.
     */
    private void handleSDTimeout(int id) {
        log("handleSDTimeout(): " + id);
        if (mSDQueryIds == null || mSDQueryIds.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, Integer>> sets = mSDQueryIds.entrySet();
        if (sets != null) {
            Iterator<Map.Entry<String, Integer>> iterator = sets.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                if (entry != null) {
                    String key = entry.getKey();
                    Integer value = entry.getValue();
                    // The Integer is unboxed for the comparison with the int ID, so values are
                    // compared, not object identity.
                    if (value != null && value == id) {
                        String[] token = key.split(SD_KEY_SPLITTER);
                        if (token != null && token.length == 2) {
                            try {
                                mBinder.cancelQueryOneService(token[0], Integer.parseInt(token[1]));
                            } catch (RemoteException ex) {
                                Log.w(TAG, "Failed when calling service API: \n", ex);
                            } catch (NumberFormatException ex) {
                                Log.w(TAG, "Failed when convert String to int: \n", ex);
                            }
                        } else {
                            Log.e(TAG, "Invalid key for query ID...");
                        }
                        return;
                    }
                }
            }
        }
    }

    private void handleOperationTimeout(int operation) {
        log("handleOperationTimeOut(): " + operation);
        try {
            int num = mDevPickerCbks.beginBroadcast();
            for (int i = 0; i < num; i++) {
                mDevPickerCbks.getBroadcastItem(i).onOperationTimeout(operation);
            }
            mDevPickerCbks.finishBroadcast();
        } catch (RemoteException ex) {
            mDevPickerCbks.finishBroadcast();
            Log.w(TAG, "Failed when calling onOperationTimeout(): \n", ex);
        } catch (IllegalStateException ex) {
            Log.w(TAG, "Invalid state: \n", ex);
        }
    }

    /**
     * Does nothing when auto-scan is off or P2P is not in state 2. Otherwise it removes any
     * pending tick and posts one MSG_ID_AUTO_SCAN delayed by TIME_ELAPSE_AUTO_SCAN (120 s), so
     * repeated calls keep just one tick queued.
     */
    private void startAutoScan(long time) {
        log("startAutoScan(): " + time);
        if (!mAutoScanEnabled) {
            Log.w(TAG, "Auto scan is disabled...");
        } else {
            try {
                // 2: enabled
                if (mBinder.getWifiP2PEnabledState() == 2) {
                    if (mHandler != null) {
                        if (mHandler.hasMessages(MSG_ID_AUTO_SCAN)) {
                            mHandler.removeMessages(MSG_ID_AUTO_SCAN);
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_ID_AUTO_SCAN,
                                TIME_ELAPSE_AUTO_SCAN);
                    } else {
                        Log.w(TAG, "mHandler == null...");
                    }
                } else {
                    Log.d(TAG, "Wi-Fi direct is disabled, not start auto scan...");
                }
            } catch (RemoteException ex) {
                Log.w(TAG, "Failed when calling service API: \n", ex);
            } catch (NullPointerException ex) {
                Log.w(TAG, "Null pointer: \n", ex);
            }
        }
    }

    /**
     * Removes the pending auto-scan tick. A scan or service query already in progress is not
     * affected.
     */
    private void stopAutoScan() {
        log("stopAutoScan()");
        if (mHandler != null) {
            if (mHandler.hasMessages(MSG_ID_AUTO_SCAN)) {
                mHandler.removeMessages(MSG_ID_AUTO_SCAN);
            } else {
                Log.d(TAG, "There is no message for auto scan...");
            }
        } else {
            Log.w(TAG, "mHandler == null...");
        }
    }

    /**
     * Starts the native service-discovery layer; it must come after mP2PSDNative is created in
     * handleWifiP2PStateChanged.
     */
    public void initP2PSD() {
        log("initP2PSD()");
        if (mP2PSDNative != null) {
            mP2PSDNative.initP2PSDNative();
        } else {
            Log.e(TAG, "mP2PSDNative == null...");
        }
    }

    /**
     * Shuts down the native service-discovery layer when P2P is disabled; the helper object itself
     * is kept until the next enable replaces it.
     */
    public void deinitP2PSD() {
        log("deinitP2PSD()");
        if (mP2PSDNative != null) {
            mP2PSDNative.deinitP2PSDNative();
        } else {
            Log.e(TAG, "mP2PSDNative == null...");
        }
    }

    /**
     * With no queries pending, it schedules an auto-scan and sets the phase idle, unless a
     * connection is in progress. Otherwise every pending query that still has a timeout queued
     * gets a fresh 5 s one. Example: one query times out while another had 2 s left; that one is
     * re-armed to a full 5 s.
     */
    private void rstSDTimers() {
        log("rstSDTimers()");
        if (mSDQueryIds == null || mSDQueryIds.isEmpty()) {
            if (mPhase >= PHASE_CONNECT_START && mPhase <= PHASE_CONNECT_WSC_SUCCESS) {
                Log.d(TAG, "Under connecting, do not start auto scan...");
            } else {
                startAutoScan(TIME_ELAPSE_AUTO_SCAN);
                mPhase = PHASE_IDLE;
            }
            return;
        }
        Set<String> sets = mSDQueryIds.keySet();
        if (sets != null) {
            Iterator<String> keys = sets.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null) {
                    Integer id = mSDQueryIds.get(key);
                    if (id != null) {
                        if (mHandler != null) {
                            if (mHandler.hasMessages(MSG_ID_SD_TIMEOUT, id)) {
                                mHandler.removeMessages(MSG_ID_SD_TIMEOUT, id);
                                Message msg = mHandler
                                        .obtainMessage(MSG_ID_SD_TIMEOUT);
                                if (msg != null) {
                                    msg.obj = id;
                                    mHandler.sendMessageDelayed(msg, TIMEOUT_SD);
                                } else {
                                    Log.w(TAG, "msg == null...");
                                }
                            } else {
                                Log.d(TAG, "There is no time out message for SD...");
                            }
                        } else {
                            Log.w(TAG, "mHandler == null...");
                        }
                    } else {
                        Log.e(TAG, "Key for query ID is null...");
                    }
                } else {
                    Log.e(TAG, "key == null...");
                }
            }
        }
    }

    /**
     * Splits "aa:bb:..." on colons and parses each of the six parts as hex. Example:
     * "01:02:03:04:05:06" gives bytes 1 to 6. A wrong part count returns null. A part that is not
     * hex makes Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    public byte[] parseString2ByteAddr(String macAddr) {
        byte[] bytes = null;
        if (macAddr == null) {
            Log.e(TAG, "addr == null...");
        } else {
            bytes = new byte[6];
            String[] token = macAddr.split(":");
            if (token == null) {
                Log.e(TAG, "Failed to split string address...");
                bytes = null;
            } else if (token.length != 6) {
                Log.e(TAG, "Invalid MAC address in string...");
                bytes = null;
            } else {
                for (int i = 0; i < bytes.length; i++) {
                    int num = Integer.parseInt(token[i], 16);
                    bytes[i] = (byte) num;
                }
            }
        }
        return bytes;
    }

    /**
     * Builds lower-case "xx:xx:..." text from exactly six bytes, masking each with 0xFF so
     * negative bytes print as 80 to ff. Example: byte -1 gives "ff" and byte 10 gives "0a". The
     * trailing colon is cut off at the end. Any other length returns null.
     */
    public String parseByte2StringAddr(byte[] macAddr) {
        String str = null;
        if (macAddr == null) {
            Log.e(TAG, "bAddr == null...");
        } else if (macAddr.length != 6) {
            Log.e(TAG, "Invalid MAC address in bytes...");
            str = null;
        } else {
            str = "";
            String value = null;
            for (int i = 0; i < 6; i++) {
                value = Integer.toHexString(macAddr[i] & 0xFF);
                if (value == null) {
                    Log.e(TAG, "value == null...");
                    str = null;
                    return str;
                }
                if (value.length() == 1) {
                    value = "0" + value;
                }
                if (value.length() != 2) {
                    Log.e(TAG, "Invalid value length...");
                } else {
                    str += value + ":";
                }
            }
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Decodes the raw response bytes with the platform default charset; null input returns null.
     */
    public String parseByte2StringResponse(byte[] servBytes) {
        String str = null;
        if (servBytes == null) {
            Log.e(TAG, "bData == null...");
        } else {
            str = new String(servBytes);
        }
        return str;
    }

    /**
     * Debug helpers
     */
    private void printDevices() {
        // Logs every cached device's fields as a debug dump.
        if (mDevices == null) {
            Log.w(TAG, "mDevices is null...");
        } else if (!mDevices.isEmpty()) {
            Log.v(TAG, "//--------------------Cached devices--------------------\\");
            Set<Map.Entry<String, WifiP2PDevice>> sets = mDevices.entrySet();
            if (sets != null) {
                Iterator<Map.Entry<String, WifiP2PDevice>> iterator = sets.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, WifiP2PDevice> entry = iterator.next();
                    if (entry != null) {
                        WifiP2PDevice dev = entry.getValue();
                        if (dev != null) {
                            Log.v(TAG, "Name \t [ " + dev.devName
                                    + " ]\nMAC \t [ " + dev.devMacAddr
                                    + " ]\nIP \t [ " + dev.devIpAddr
                                    + " ]\nType \t [ " + dev.devType
                                    + " ]\nSup CM \t [ " + dev.devSupportedConfigMethod
                                    + " ]\nIn CM \t [ " + dev.devConfigMethod
                                    + " ]\nRole \t [ " + dev.getRole()
                                    + " ]\nConfigured \t [ " + dev.isConfigured()
                                    + " ]\nAlive \t [ " + dev.isAlive() + " ]");
                        }
                    } else {
                        Log.w(TAG, "Entry is null...");
                    }
                    Log.v(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                }
            }
            Log.v(TAG, "//--------------------Cached devices - end--------------------\\");
        }
    }

    /**
     * Same dump as printDevices, limited to devices marked as connected.
     */
    private void printConnectedDevices() {
        if (mDevices == null) {
            Log.w(TAG, "mDevices is null...");
        } else if (!mDevices.isEmpty()) {
            Log.v(TAG, "//----------Connected devices----------\\");
            Set<Map.Entry<String, WifiP2PDevice>> sets = mDevices.entrySet();
            if (sets != null) {
                Iterator<Map.Entry<String, WifiP2PDevice>> iterator = sets.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, WifiP2PDevice> entry = iterator.next();
                    if (entry != null) {
                        WifiP2PDevice dev = entry.getValue();
                        if (dev != null && dev.isConfigured()) {
                            Log.v(TAG, "Name \t [ " + dev.devName
                                    + " ]\nMAC \t [ " + dev.devMacAddr
                                    + " ]\nIP \t [ " + dev.devIpAddr
                                    + " ]\nType \t [ " + dev.devType
                                    + " ]\nSup CM \t [ " + dev.devSupportedConfigMethod
                                    + " ]\nIn CM \t [ " + dev.devConfigMethod
                                    + " ]\nRole \t [ " + dev.getRole()
                                    + " ]\nAlive \t [ " + dev.isAlive() + " ]");
                        }
                    } else {
                        Log.w(TAG, "Entry is null...");
                    }
                }
            }
            Log.v(TAG, "//----------Connected devices - end----------\\");
        }
    }

    // Reset devices' status in list
    private void resetDevices() {
        // Clears the cache and every connection field, sets the count to zero, and sends callbacks
        // an empty list. It is used when P2P is being disabled.
        log("resetDevices()");
        if (mDevices != null) {
            mDevices.clear();
        }
        mPhase = PHASE_IDLE;
        mKeypadReq = false;
        mConnDev = null;
        mRole = WifiP2PDevice.ROLE_UNKNOWN;
        mConnCount = 0;
        mGOMac = null;
        mLocalIpAddr = null;
        mRemoteIpAddr = null;
        handleRefreshDevList();
    }

    private static void putAddress(StringBuffer buf, int addr) {
        buf.append(addr & 0xff).append('.').append((addr >>>= 8) & 0xff).append('.')
                .append((addr >>>= 8) & 0xff).append('.').append((addr >>>= 8) & 0xff);
    }

    /**
     * Chooses SIGMA mode when the marker file exists, and normal mode otherwise. It is checked
     * each time P2P becomes enabled.
     */
    private int getRunningMode() {
        File sigmaFile = new File("/data/misc/p2p_sigma_mode.bat");
        int ret = RUNNING_MODE_NORMAL;
        if (sigmaFile != null) {
            if (sigmaFile.exists()) {
                ret = RUNNING_MODE_SIGMA;
            }
        }
        log("getRunningMode(): " + ret);
        return ret;
    }

    /**
     * Every trace line goes to the info level under TAG, prefixed with the service name.
     */
    public void log(String msg) {
        Log.i(TAG, "WifiP2PDevMgrService " + msg);
    }

}
