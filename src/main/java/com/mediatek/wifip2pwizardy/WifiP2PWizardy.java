/*
 * Shows a list of Wi-Fi P2P peer devices and lets the user scan, connect, disconnect and open a
 * launcher, with a bound device-manager service doing the work through IWifiP2PDevMgrService.
 * onCreate starts and binds the service. onServiceConnected registers the mCallback binder and,
 * for P2P states 0 and 1, asks the service to enable P2P and posts the opening progress dialog
 * through mHandler. The service then reports state, scan, device-list, connection and
 * service-discovery events through mCallback, which edits mDeviceList, the row maps behind the
 * SimpleAdapter. onStart and onStop register and unregister the callback and toggle auto scan.
 * Leaving goes through selfFinish, which asks the service to disable P2P; the screen closes when
 * state 0 is reported, and mFinish then makes onDestroy stop the service.
 */
package com.mediatek.wifip2pwizardy;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiP2PWizardy extends ListActivity {

    public static final String ACTION_DEVICE_MANAGER =
            "com.mediatek.wifip2pwizardy.ACTION_DEVICE_MANAGER";

    private static final boolean DEBUG = true;
    private static final String TAG = "WifiP2PWizardy";

    /**
     * The same action builds the intents for startService, bindService and stopService, so all
     * three address one service.
     */
    private static final String ACTION_DEV_MGR_SERVICE =
            "com.mediatek.wifip2pwizardy.IWifiP2PDevMgrService";

    /**
     * Message IDs for mHandler: INIT shows the opening dialog, SELF_FINISH finishes the activity
     * and DEINITING shows the closing dialog.
     */
    private static final int MSG_ID_INIT = 0;
    private static final int MSG_ID_SELF_FINISH = 1;
    private static final int MSG_ID_DEINITING = 2;

    private static final String KEY_SERV_DISC_RESPONSE = "serv_disc_response";
    private static final String KEY_SERV_DISC_ADDR = "serv_disc_address";
    private static final String KEY_SERV_DISC_PROTO_TYPE = "serv_disc_protocol_type";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so code that runs before
     * binding completes or after the service process dies sees null.
     */
    private IWifiP2PDevMgrService mService = null;
    /**
     * Set when selfFinish has asked the service to disable P2P or when state 0 is reported;
     * onDestroy then stops the service as well as unbinding it, otherwise the service started by
     * startService keeps running.
     */
    private boolean mFinish = false;
    private boolean mRevRegistered = false;

    private boolean mPDialogShowing = false;
    /**
     * Holds the dialog most recently created by showPDialog; dismissPDialog closes that one.
     */
    private ProgressDialog mPDialog = null;
    private ListView mList = null;
    private Button mScanner = null;
    private Button mLauncher = null;

    /**
     * Keys of each row map; the first three are bound to row views by the adapter, and
     * KEY_ITEM_CACHED_DEV keeps the WifiP2PDevice so callbacks can find a row by MAC address and
     * clicks can act on the device.
     */
    private static final String KEY_ITEM_IMAGE = "ItemImage";
    private static final String KEY_ITEM_TITLE = "ItemTitle";
    private static final String KEY_ITEM_TEXT = "ItemText";
    private static final String KEY_ITEM_CACHED_DEV = "ItemCachedDev";
    /**
     * Backed directly by mDeviceList, so each change to that list is followed by
     * notifyDataSetChanged to redraw the rows.
     */
    private SimpleAdapter mAdapter = null;

    //menu
    protected static final int MENU_QUIT = Menu.FIRST;

    /**
     * Rows in display order; an index here equals the ListView position passed to onListItemClick.
     * Created in setLayout.
     */
    private ArrayList<HashMap<String, Object>> mDeviceList = null;

    //
    // Binder of callback
    //

    private final IDevPickerCbk.Stub mCallback = new IDevPickerCbk.Stub() {

        // Service events arrive through these overrides. State changes are forwarded to
        // updateWifiP2PState with isSelfFinishMyself false; that flag only appears in its log
        // line. updateLayout also calls this override directly to replay the current state.
        @Override
        public void onWifiP2PStateChanged(final int state) {

            log("--> onWifiP2PStateChanged(): " + state);

            updateWifiP2PState(state, false);

            log("<-- onWifiP2PStateChanged()");
        }

        @Override
        public void onScanStateChanged(final boolean started) {

            log("--> onScanStateChanged(): " + started);

            // The label follows the service's scan state, but the button's click handler asks the
            // service with isScanning instead of reading the label.
            if (started) {
                mScanner.setText(R.string.stop_scan);
            } else {
                mScanner.setText(R.string.start_scan);
                // Each time a scan ends, service discovery is requested, and its results come back
                // through onSDResponse.
                queryServices();
            }

            // The title-bar spinner needs the window feature requested in onCreate.
            setProgressBarIndeterminateVisibility(started);

            log("<-- onScanStateChanged()");
        }

        @Override
        public void onRefreshDevList(final List<WifiP2PDevice> list) {

            log("--> onRefreshDevList()");

            // A null list leaves the current rows untouched, while an empty list clears them all.
            if (null == list) {
                Log.w(TAG, "devices == null...");
                return;
            }

            // The whole list is replaced, not merged; without the clear, devices reported twice
            // would show up as duplicate rows.
            clearDevList();

            for (WifiP2PDevice dev : list) {
                // Rows are built by addDev2List, the same path as refreshDevList, so title, text
                // and icon rules are the same for both.
                addDev2List(dev);
            }

            log("<-- onRefreshDevList()");
        }

        @Override
        public void onConnecting(final WifiP2PDevice peerDevice, final int dlgType,
                final String pinCode, final String previousMac) {

            log("--> onConnecting(): " + dlgType + " [ " + pinCode + " ]" + " ( " + previousMac
                    + " )");

            // Without a peer there is nothing to show in the dialog, so the request is dropped
            // after logging.
            if (null == peerDevice) {
                Log.e(TAG, "Connecting device is null...");
                return;
            }

            // The connection dialog activity gets the peer's name, MAC address, config method and
            // dialog type; the PIN and previous MAC are added only when non-null, so the dialog
            // finds no such extra in that case.
            Intent intent = new Intent(WifiP2PWizardy.this, WifiP2PDialog.class);
            intent.putExtra("com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_NAME",
                    peerDevice.devName);
            intent.putExtra("com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_MACADDR",
                    peerDevice.devMacAddr);
            intent.putExtra("com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_CONFIG_METHOD",
                    peerDevice.devConfigMethod);
            intent.putExtra("com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DLG_TYPE", dlgType);

            if (null != pinCode) {
                intent.putExtra("com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_PIN_CODE",
                        pinCode);
            }
            if (null != previousMac) {
                intent.putExtra("com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_PREVIOUS_MAC",
                        previousMac);
            }

            startActivity(intent);

            log("<-- onConnecting()");
        }

        @Override
        public void onConnectSuccess(final String macAddr, final int role) {

            log("--> onConnectSuccess(): " + macAddr + " [ " + role + " ]");

            WifiP2PDevice dev = null;
            // The launcher is enabled as soon as any connection succeeds, even if no row matches
            // macAddr.
            mLauncher.setEnabled(true);

            for (HashMap<String, Object> map : mDeviceList) {
                if (null == map) {
                    Log.w(TAG, "map == null...");
                    continue;
                }

                dev = (WifiP2PDevice) map.get(KEY_ITEM_CACHED_DEV);
                if (null == dev) {
                    continue;
                }

                // Only the first row with a matching MAC gets the connected icon; role is used
                // only in the log line.
                if (macAddr.equals(dev.devMacAddr)) {
                    map.put(KEY_ITEM_IMAGE, R.drawable.dev_icon_on);
                    if (null != mAdapter) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }

            log("<-- onConnectSuccess()");
        }

        @Override
        public void onConnectFail(final String macAddr) {

            log("--> onConnectFail(): " + macAddr);

            // A failed connection only shows a toast; row icons and the launcher are left as they
            // were.
            Toast.makeText(WifiP2PWizardy.this, R.string.wps_failed, Toast.LENGTH_LONG).show();

            log("<-- onConnectFail()");
        }

        @Override
        public void onDisconnected(final String macAddr) {

            log("--> onDisconnected(): " + macAddr);

            if (null == macAddr) {
                Log.e(TAG, "macAddr == null...");
                return;
            }

            if (null != mService) {
                try {
                    // The service is asked whether any connection remains; only when none does are
                    // the launcher disabled and the row's icon switched off. While another
                    // connection is up, nothing on screen changes.
                    if (!mService.isConnected() && null != mLauncher) {

                        mLauncher.setEnabled(false);

                        for (HashMap<String, Object> map : mDeviceList) {
                            if (null == map) {
                                Log.w(TAG, "map == null...");
                                continue;
                            }

                            WifiP2PDevice dev = (WifiP2PDevice) map.get(KEY_ITEM_CACHED_DEV);
                            if (null == dev) {
                                continue;
                            }

                            if (macAddr.equals(dev.devMacAddr)) {
                                map.put(KEY_ITEM_IMAGE, R.drawable.dev_icon_off);
                                if (null != mAdapter) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed when call service interface: \n", e);
                }
            } else {
                Log.e(TAG, "mService == null...");
            }

            log("<-- onDisconnected()");
        }

        // protoType and response are only logged; the row text is rebuilt from the cached device
        // through getServiceInfo, and an empty result keeps the current text (the MAC address or
        // an earlier summary).
        @Override
        public void onSDResponse(final String macAddr, final int protoType, final String response) {

            log("--> onSDResponse(): " + macAddr + " [ " + protoType + " ( " + response + " )");

            if (null == macAddr) {
                Log.e(TAG, "macAddr == null...");
                return;
            }

            for (HashMap<String, Object> map : mDeviceList) {
                if (null == map) {
                    Log.w(TAG, "map == null...");
                    continue;
                }

                WifiP2PDevice dev = (WifiP2PDevice) map.get(KEY_ITEM_CACHED_DEV);
                if (null != dev && macAddr.equals(dev.devMacAddr)) {

                    String serviceInfo = getServiceInfo(dev);
                    if (null != serviceInfo && serviceInfo.length() > 0) {
                        map.put(KEY_ITEM_TEXT, serviceInfo);
                    }

                    if (null != mAdapter) {
                        mAdapter.notifyDataSetChanged();
                    }

                    break;
                }
            }

            log("<-- onSDResponse()");
        }

        @Override
        public void onOperationTimeout(final int operation) {

            log("--> onOperationTimeout(): " + operation);

            // Only the init/exit timeout closes the screen; others are logged and ignored.
            if (operation == WifiP2PDevMgrService.MSG_ID_INIT_EXIT_TIMEOUT) {
                // The progress dialog is closed before finishing so it is not left attached to a
                // finishing activity.
                dismissPDialog();
                finish();
            }

            log("<-- onOperationTimeout()");
        }
    };

    //
    // Connection of service
    //

    private ServiceConnection mSerConn = new ServiceConnection() {

        // Called once binding completes, after onCreate has returned, so the views from setLayout
        // already exist here. The callback is registered before the state is read so later changes
        // are reported. updateLayout then syncs buttons, list and spinner.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {

            log("--> onServiceConnected()");
            mService = (IWifiP2PDevMgrService) service;

            // A null binder counts as a failed connection: an error toast is shown and the screen
            // closes.
            if (null == mService) {
                Log.e(TAG, "Connect service failed...");
                Toast.makeText(WifiP2PWizardy.this, R.string.error, Toast.LENGTH_LONG).show();
                finish();
            } else {
                try {
                    mService.registerDevPickerCbk(mCallback);

                    int uiState = mService.getWifiP2PEnabledState();
                    // For states 0 and 1 the service is asked to enable P2P and the "opening"
                    // progress dialog is posted. The dialog goes away when state 2 arrives
                    // (updateWifiP2PState) or when the init/exit operation times out.
                    if (uiState == 0 || uiState == 1) {
                        mService.setWifiP2PEnabled(true);

                        if (null != mHandler) {
                            mHandler.sendEmptyMessage(MSG_ID_INIT);
                        } else {
                            Log.w(TAG, "mHandler == null...");
                        }
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed when calling service API: \n", e);
                }

                // Runs even when a service call above threw, so the screen shows whatever the
                // service still reports.
                updateLayout();
            }

            log("<-- onServiceConnected()");
        }

        // Only the reference is dropped; buttons and rows keep their last state until the service
        // is bound again.
        @Override
        public void onServiceDisconnected(final ComponentName className) {

            log("--> onServiceDisconnected()");

            mService = null;

            log("<-- onServiceDisconnected()");
        }
    };

    //
    // Handler of itself
    //

    private final Handler mHandler = new Handler() {

        // Created in a field initializer of the activity, so it runs on the main thread;
        // onServiceConnected uses it to post the opening dialog instead of showing it directly.
        @Override
        public void handleMessage(final Message msg) {

            log("--> handleMessage()");

            if (null == msg) {
                Log.e(TAG, "msg == null...");
                return;
            }

            int msgID = msg.what;
            Log.v(TAG, "Message ID: " + msgID);

            if (msgID == MSG_ID_INIT) {
                showPDialog(getString(R.string.opening_wifi_direct));
            } else if (msg.what == MSG_ID_SELF_FINISH) {
                try {
                    finish();
                } catch (NullPointerException e) {
                    Log.w(TAG, "Null pointer: \n", e);
                }
            } else if (msg.what == MSG_ID_DEINITING) {
                showPDialog(getString(R.string.closing_wifi_direct));
            } else {
                Log.w(TAG, "Invalid message...");
            }

            log("<-- handleMessage()");
        }
    };

    //
    // APIs of Activity
    //

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        log("--> onCreate()");

        // Must come before setContentView in setLayout, because window features can only be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        Intent intent = new Intent(ACTION_DEV_MGR_SERVICE);
        // Started as well as bound, so the service stays alive after unbindService in onDestroy
        // unless mFinish leads to stopService.
        startService(intent);
        // The layout is built only if binding succeeded; on either failure an error toast is shown
        // and the activity finishes.
        if (!bindService(intent, mSerConn, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Bind service failed -_-||");

            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            finish();

        } else if (!setLayout()) {
            Log.e(TAG, "Prepare layout failed -_-||");

            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            finish();
        }

        log("<-- onCreate()");
    }

    @Override
    public void onStart() {

        log("--> onStart()");

        super.onStart();

        // On the first start mService is usually still null, and registration happens in
        // onServiceConnected instead; on later starts this re-registers the callback removed in
        // onStop and turns auto scan back on.
        if (null != mService) {
            try {
                mService.registerDevPickerCbk(mCallback);
                mService.setAutoScanEnabled(true);
            } catch (RemoteException e) {
                Log.w(TAG, "Failed when calling service API: \n", e);
            }
        }

        log("<-- onStart()");
    }

    @Override
    public void onResume() {

        log("--> onResume()");

        super.onResume();
        // Re-syncs the screen with service state that changed while the activity was paused or
        // stopped; before binding it only logs.
        updateLayout();

        log("<-- onResume()");
    }

    @Override
    public void onPause() {

        log("--> onPause()");

        super.onPause();

        log("<-- onPause()");
    }

    @Override
    public void onStop() {

        log("--> onStop()");

        if (null != mService) {
            try {
                // Unregistered while the screen is hidden, so service events stop updating views
                // the user cannot see; auto scan is also switched off.
                mService.unregisterDevPickerCbk(mCallback);
                mService.setAutoScanEnabled(false);
            } catch (RemoteException e) {
                Log.w(TAG, "Failed when calling service API: \n", e);
            }
        } else {
            Log.e(TAG, "mService == null...");
        }

        super.onStop();

        log("<-- onStop()");
    }

    @Override
    public void onDestroy() {

        log("--> onDestroy()");

        // Unbinding always happens; stopping the service only when mFinish was set by selfFinish
        // or by a state-0 report.
        unbindService(mSerConn);
        if (mFinish) {
            stopService(new Intent(ACTION_DEV_MGR_SERVICE));
        }

        super.onDestroy();

        log("<-- onDestroy()");
    }

    @Override
    public void onBackPressed() {

        log("--> onBackPressed()");

        // Back does not call super, so it never closes the screen directly: selfFinish asks the
        // service to disable P2P, and the screen closes when state 0 is reported or the init/exit
        // timeout fires. With no service bound, Back does nothing.
        selfFinish();

        log("<-- onBackPressed()");
    }

    //
    // Interfaces
    //

    private boolean setLayout() {

        // Returns false when a required button is missing, and onCreate then shows an error and
        // finishes. It also creates the row list and its adapter.
        log("--> setLayout()");

        setTitle(R.string.wizard_title);
        setContentView(R.layout.wifi_p2p_wizard_layout);

        mLauncher = findViewById(R.id.launcher);
        if (null == mLauncher) {
            Log.e(TAG, "mLauncher == null...");
            return false;
        }

        mLauncher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Opens LauncherActivity kept out of the recent-tasks list; the button is enabled
                // only while the service reports a connection.
                Intent intent = new Intent(WifiP2PWizardy.this, LauncherActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });

        mScanner = findViewById(R.id.scan_device);
        if (null == mScanner) {
            Log.e(TAG, "mScanner == null...");
            return false;
        }

        mScanner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (null != mService) {
                    try {
                        // The service's scan state decides the action, so a stale button label
                        // cannot start a second scan.
                        if (mService.isScanning()) {
                            stopScan();
                        } else {
                            startScan();
                        }
                    } catch (RemoteException e) {
                        Log.w(TAG, "Failed when call service interface: \n", e);
                    }
                } else {
                    Log.e(TAG, "mService == null...");
                }
            }
        });

        // The adapter keeps this exact list instance; later code clears and refills it rather than
        // replacing it.
        mDeviceList = new ArrayList<HashMap<String, Object>>();
        mAdapter =
                new SimpleAdapter(this, mDeviceList, R.layout.imageitem, new String[] {
                        KEY_ITEM_IMAGE, KEY_ITEM_TITLE, KEY_ITEM_TEXT
                }, new int[] {
                        R.id.ItemImage, R.id.ItemTitle, R.id.ItemText
                });
        if (null == mAdapter) {
            Log.e(TAG, "mAdapter == null...");
            return false;
        }
        setListAdapter(mAdapter);

        log("<-- setLayout(): true");

        return true;
    }

    /**
     * Replays the current P2P state through mCallback, which finishes the screen if the state is
     * 0. It then enables the scanner only in state 2, enables the launcher only while connected,
     * reloads configured devices and sets the spinner.
     */
    private void updateLayout() {

        log("--> updateLayout()");

        if (null != mService) {
            try {
                if (null != mCallback) {
                    mCallback.onWifiP2PStateChanged(mService.getWifiP2PEnabledState());
                } else {
                    Log.w(TAG, "Callback is null...");
                }

                setViewEnabled(mScanner, mService.getWifiP2PEnabledState() == 2);
                setViewEnabled(mLauncher, mService.isConnected());

                // The list is rebuilt from the service's configured devices, so rows found by an
                // earlier scan are replaced.
                refreshDevList();

                setProgressBarIndeterminateVisibility(mService.isScanning());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed when call service interface: \n", e);
            }
        } else {
            Log.e(TAG, "mService == null...");
        }

        log("<-- updateLayout()");
    }

    /**
     * Tolerates a null view, which happens if setLayout stopped early.
     */
    private void setViewEnabled(final View view, final boolean valid) {

        log("--> setViewEnabled(): " + valid);

        if (null != view) {
            view.setEnabled(valid);
        } else {
            Log.w(TAG, "View is null @_@");
        }

        log("<-- setViewEnabled()");
    }

    private void clearDevList() {

        log("--> clearDevList()");

        // Clearing in place keeps the adapter bound to the same list.
        if (mDeviceList != null) {
            mDeviceList.clear();
            if (null != mAdapter) {
                mAdapter.notifyDataSetChanged();
            }
        }

        log("<-- clearDevList()");
    }

    private void refreshDevList() {

        log("--> refreshDevList()");

        if (null == mService) {
            Log.e(TAG, "mService == null...");
            log("<-- refreshDevList()");
            return;
        }

        // Rows are cleared even if the service call below fails, leaving an empty list in that
        // case.
        clearDevList();

        try {
            List<WifiP2PDevice> devices = mService.getConfiguredDevices();
            if (null != devices) {
                for (WifiP2PDevice dev : devices) {
                    addDev2List(dev);
                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Failed when call service interface: \n", e);
        }

        log("<-- refreshDevList()");
    }

    /**
     * Builds one row: the title is the device name, the text is the service summary or the MAC
     * address when the summary is empty, and the icon shows whether the device is configured. A
     * device whose Bonjour service mentions "ftp" gets the text "FTP server\t " instead of its
     * MAC.
     */
    private void addDev2List(final WifiP2PDevice dev) {

        log("--> addDev2List()");

        if (null == dev) {
            Log.e(TAG, "device == null...");
            return;
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        if (null != map) {
            map.put(KEY_ITEM_TITLE, dev.devName);

            String serviceInfo = getServiceInfo(dev);
            if (null != serviceInfo && serviceInfo.length() > 0) {
                map.put(KEY_ITEM_TEXT, serviceInfo);
            } else {
                map.put(KEY_ITEM_TEXT, dev.devMacAddr);
            }
            map.put(KEY_ITEM_CACHED_DEV, dev);

            if (dev.isConfigured()) {
                map.put(KEY_ITEM_IMAGE, R.drawable.dev_icon_on);
            } else {
                map.put(KEY_ITEM_IMAGE, R.drawable.dev_icon_off);
            }

            // Covers a call before setLayout has created the list; the adapter is not rebound to a
            // newly created list.
            if (null == mDeviceList) {
                mDeviceList = new ArrayList<HashMap<String, Object>>();
            }
            mDeviceList.add(map);
            if (null != mAdapter) {
                mAdapter.notifyDataSetChanged();
            } else {
                Log.e(TAG, "mAdapter == null...");
            }
        } else {
            Log.e(TAG, "Create HashMap failed...");
        }

        log("<-- addDev2List()");
    }

    // Service index 0 is checked for FTP, index 1 for a media server
    private String getServiceInfo(final WifiP2PDevice dev) {

        // Matching is by substring on a lower-cased copy. For a device whose first entry contains
        // "FTP" and whose second contains "MediaServer", the result is "FTP server\t Media server
        // ". With no match, or no services list, the result is an empty string, which callers
        // treat as no summary.
        log("--> getServiceInfo()");

        if (null == dev) {
            Log.e(TAG, "device == null...");
            return null;
        }

        String info = "";
        final List<String> services = dev.getServices();

        if (null != services) {
            // Only the first two service slots are read, whatever the list's size; a null slot is
            // skipped.
            for (int i = 0; i < 2; i++) {

                String service = dev.getService(i);

                if (null == service) {
                    Log.w(TAG, "service == null...");
                    continue;
                }

                String response = service.toLowerCase();
                // The branch compares the slot index with the protocol constants, so only a slot
                // whose index equals one of them is inspected.
                if (i == WifiP2PDevice.SERVICE_BONJOUR) {

                    if (response.contains("ftp")) {
                        info += "FTP server\t ";
                    }

                } else if (i == WifiP2PDevice.SERVICE_UPNP) {
                    if (response.contains("mediaserver") || response.contains("media server")) {
                        info += "Media server    ";
                    }
                } else {
                    Log.w(TAG, "Protocol type not supported now...");
                }
            }
        }

        log("<-- getServiceInfo(): " + info);

        return info;
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position,
            final long id) {

        log("--> onListItemClick(): " + position + "-" + id);

        // Scanning is stopped first so the connect or disconnect dialog is not raced by list
        // refreshes from an ongoing scan.
        if (null != mService) {
            try {
                if (mService.isScanning()) {
                    mService.stopScan();
                }
            } catch (RemoteException e) {
                Log.w(TAG, "Failed when calling service API: \n", e);
            }
        }

        try {
            // The position matches an index here because the adapter is backed by this list; an
            // index outside it is caught below and only logged.
            HashMap<String, Object> map = mDeviceList.get(position);
            if (null == map) {
                Log.e(TAG, "Get map from list failed...");
                return;
            }

            WifiP2PDevice dev = (WifiP2PDevice) map.get(KEY_ITEM_CACHED_DEV);
            if (null == dev) {
                Log.e(TAG, "Cached device is null...");
                return;
            }

            // A configured device leads to the disconnect confirmation; otherwise a connection is
            // offered only while the service reports no connection and the device is not a group
            // client.
            if (dev.isConfigured()) {
                disconnectDevice(dev);
            } else {
                if (!mService.isConnected()) {

                    // A group client cannot be connected to
                    if (dev.getRole() != WifiP2PDevice.ROLE_GC) {
                        connectDevice(dev);
                    } else {
                        Toast.makeText(this, R.string.gc_cannot_connect, Toast.LENGTH_LONG).show();
                        Log.w(TAG, "This is GC, forget it...");
                    }

                } else {
                    Toast.makeText(this, R.string.dev_already_connected, Toast.LENGTH_LONG).show();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "Index out of bounds: \n", e);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed when calling service API: \n", e);
        }

        log("<-- onListItemClick()");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        log("--> onCreateOptionsMenu()");

        if (null != menu) {
            // The only menu item; selecting it goes through the same selfFinish path as Back.
            menu.add(0, MENU_QUIT, 0, R.string.exit).setIcon(
                    android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            Log.e(TAG, "menu == null...");
        }

        log("<-- onCreateOptionsMenu()");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        log("--> onOptionsItemSelected()");

        if (null != item) {
            switch (item.getItemId()) {
                case MENU_QUIT:
                    selfFinish();
                    break;
                default:
                    break;
            }
        } else {
            Log.e(TAG, "Menu item == null...");
        }

        log("<-- onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops scanning, cancels service queries and asks the service to disable P2P, in that order.
     * mFinish is set only if all those calls succeed; the activity itself is not finished here and
     * closes later on the state-0 report or the init/exit timeout.
     */
    private void selfFinish() {

        log("--> selfFinish()");

        if (null != mService) {

            try {
                if (mService.isScanning()) {
                    mService.stopScan();
                }

                if (mService.isQuerying()) {
                    mService.cancelQueryServices();
                }

                mService.setWifiP2PEnabled(false);

                mFinish = true;
            } catch (RemoteException e) {
                Log.w(TAG, "Failed when call service interface: \n", e);
            }

        } else {
            Log.e(TAG, "mService == null...");
        }

        log("<-- selfFinish()");
    }

    // PDialog
    private void showPDialog(final String message) {

        // Shows an indeterminate dialog and keeps the reference for dismissPDialog.
        log("--> showPDialog(): " + message);

        mPDialog = ProgressDialog.show(this, null, message, true);

        log("<-- showPDialog()");
    }

    private void dismissPDialog() {

        log("--> dismissPDialog()");

        // Safe to call when no dialog has been shown yet.
        if (null != mPDialog) {
            mPDialog.dismiss();
        }

        log("<-- dismissPDialog()");
    }

    /**
     * Clears the rows first so the new scan's results replace the old ones, and cancels a pending
     * service query so it does not run during the scan. A false return from the service is
     * reported with an error toast.
     */
    public void startScan() {

        log("--> startScan()");

        clearDevList();

        if (null != mService) {
            try {
                if (mService.isQuerying()) {
                    cancelQueryServices();
                }

                if (!mService.startScan()) {
                    Toast.makeText(WifiP2PWizardy.this, R.string.error,
                            Toast.LENGTH_LONG).show();
                }
            } catch (RemoteException e) {
                Log.w(TAG, "Failed when call service interface: \n", e);
            }
        } else {
            Log.e(TAG, "mService == null...");
        }

        log("<-- startScan()");
    }

    public void stopScan() {

        log("--> stopScan()");

        if (null != mService) {
            try {
                // A false return from the service is shown as an error toast; the label and
                // spinner change only when the scan-state callback arrives.
                if (!mService.stopScan()) {
                    Toast.makeText(WifiP2PWizardy.this, R.string.error,
                            Toast.LENGTH_LONG).show();
                }
            } catch (RemoteException e) {
                Log.w(TAG, "Failed when call service interface: \n", e);
            }
        } else {
            Log.e(TAG, "mService == null...");
        }

        log("<-- stopScan()");
    }

    /**
     * Stops any scan, then builds a single-choice dialog of WPS config methods from the device's
     * supported-method bits. The selection list and supportedArray are filled in the same order,
     * so a row index picks its method value from supported.
     */
    private void connectDevice(final WifiP2PDevice dev) {

        log("--> connectDevice()");

        if (null == dev) {
            Log.e(TAG, "Device to be connected is null...");
            return;
        }

        if (null == mService) {
            Log.e(TAG, "mService == null...");
            return;
        }

        try {
            if (mService.isScanning()) {
                mService.stopScan();
            }

            final String name = dev.devName;
            final String macAddr = dev.devMacAddr;
            int config = dev.devSupportedConfigMethod;

            Log.v(TAG, "Connect with remote device : " + name + " [ " + macAddr + " ] ( " + config
                    + " )");

            final ArrayList<Integer> supportedArray = new ArrayList<Integer>();
            final ArrayList<String> selectionsArray = new ArrayList<String>();

            // Bits map to choices: bit 4 to display (sent as 1), bit 2 to push button (sent as 2),
            // bit 1 to keypad (sent as 4). For config 6, the dialog lists display and push button,
            // and supported is [1, 2].
            if ((config & 4) != 0) {
                selectionsArray.add(getString(R.string.config_method_display));
                supportedArray.add(1);
            }

            if ((config & 2) != 0) {
                selectionsArray.add(getString(R.string.config_method_pbc));
                supportedArray.add(2);
            }

            if ((config & 1) != 0) {
                selectionsArray.add(getString(R.string.config_method_keypad));
                supportedArray.add(4);
            }

            // Offer every method when the device reports none
            if (selectionsArray.size() == 0) {
                selectionsArray.add(getString(R.string.config_method_display));
                supportedArray.add(1);

                selectionsArray.add(getString(R.string.config_method_pbc));
                supportedArray.add(2);

                selectionsArray.add(getString(R.string.config_method_keypad));
                supportedArray.add(4);
            }

            final ArrayAdapter<String> choices =
                    new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice,
                            selectionsArray);
            // Array copy used inside the listeners, indexed by the chosen row.
            final Integer[] supported =
                    supportedArray.toArray(new Integer[] {});

            final String req = getString(R.string.connection_request);
            // The localized request text takes the device name as its format argument.
            final String title = String.format(req, name);

            // Tapping a row connects at once with that row's method and closes the dialog; the OK
            // button sends supported[0], the first listed method.
            AlertDialog dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setSingleChoiceItems(choices, 0,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(final DialogInterface dialog,
                                                final int item) {
                                            Log.v(TAG, "item = [ " + item + " ]");
                                            try {
                                                mService.connectDevice(dev.devMacAddr,
                                                        supported[item], null);
                                            } catch (RemoteException e) {
                                                Log.w(TAG, "Failed when call service interface: \n",
                                                        e);
                                            }

                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    try {
                                        mService.connectDevice(dev.devMacAddr, supported[0], null);
                                    } catch (RemoteException e) {
                                        Log.w(TAG, "Failed when call service interface: \n", e);
                                    }
                                }
                            }).create();

            if (null != dialog) {
                dialog.show();
            } else {
                Log.e(TAG, "Create dialog failed...");
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Failed when call service interface: \n", e);
        }

        log("<-- connectDevice()");
    }

    /**
     * Asks for confirmation before disconnecting; OK asks the service to disconnect by MAC and
     * Cancel does nothing. Icons and the launcher change only when onDisconnected reports the
     * result.
     */
    private void disconnectDevice(final WifiP2PDevice dev) {

        log("--> disconnectDevice()");

        if (null == dev) {
            Log.e(TAG, "Device to be disconnected is null...");
            return;
        }

        final String name = dev.devName;
        final String req = getString(R.string.disconnect_message);
        // The device name is the format argument for both the title and the message text.
        final String title = String.format(req, name);

        final String msg = getString(R.string.disconnect_message);
        final String message = String.format(msg, name);

        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        if (null != mService) {
                                            try {
                                                mService.disconnectDevice(dev.devMacAddr);
                                            } catch (RemoteException e) {
                                                Log.w(TAG, "Failed when call service interface: \n",
                                                        e);
                                            }
                                        } else {
                                            Log.e(TAG, "mService == null...");
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
        if (null != dialog) {
            dialog.show();
        } else {
            Log.e(TAG, "Create dialog failed...");
        }

        log("<-- disconnectDevice()");
    }

    /**
     * Results arrive per device through onSDResponse and update the row text.
     */
    private void queryServices() {

        log("--> queryServices()");

        if (null != mService) {
            try {
                mService.queryServices();
            } catch (RemoteException e) {
                Log.w(TAG, "Failed when call service interface: \n", e);
            }
        } else {
            Log.e(TAG, "mService == null...");
        }

        log("<-- queryServices()");
    }

    private void cancelQueryServices() {

        log("--> cancelQueryServices()");

        if (null != mService) {
            try {
                mService.cancelQueryServices();
            } catch (RemoteException e) {
                Log.w(TAG, "Failed when call service interface: \n", e);
            }
        } else {
            Log.e(TAG, "mService == null...");
        }

        log("<-- cancelQueryServices");
    }

    /**
     * Maps the service's P2P state to the screen. State 0 closes the screen and marks the service
     * to be stopped; states 1 and 3 disable both buttons; state 2 enables scanning; state 4 and
     * any other value are only logged.
     */
    private void updateWifiP2PState(final int uiState, final boolean isSelfFinishMyself) {

        log("--> updateWifiP2PState(): " + uiState + "-" + isSelfFinishMyself);

        switch (uiState) {

            case 0:

                setViewEnabled(mScanner, false);
                setViewEnabled(mLauncher, false);
                // Rows are cleared and the dialog dismissed before finishing so nothing stale
                // stays on screen while the activity closes.
                clearDevList();
                dismissPDialog();

                // Marks the service to be stopped in onDestroy, since P2P is off and nothing else
                // here keeps it needed.
                mFinish = true;
                finish();
                break;

            case 1:

                setViewEnabled(mScanner, false);
                setViewEnabled(mLauncher, false);
                break;

            case 2:

                setViewEnabled(mScanner, true);
                // Ends the opening dialog posted by onServiceConnected. The launcher is not
                // touched here; it follows connection events instead.
                dismissPDialog();
                try {
                    // Auto scan turns on once P2P is ready; a null service is caught here and only
                    // logged.
                    mService.setAutoScanEnabled(true);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call service API: \n", e);
                } catch (NullPointerException e) {
                    Log.w(TAG, "Null pointer: \n", e);
                }
                break;

            case 3:

                setViewEnabled(mScanner, false);
                setViewEnabled(mLauncher, false);
                break;

            case 4:
                Log.w(TAG, "State of Wifi p2p is unknown @_@");
                break;

            default:
                Log.w(TAG, "Invlalid state...");
                break;
        }

        log("<-- updateifiP2PState()");
    }

    //
    // Log
    //

    private void log(final String info) {
        // Trace lines are written at info level under TAG, with no check of DEBUG.
        Log.i(TAG, info);
    }
}
