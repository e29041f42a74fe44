/*
 * Shows a modal alert dialog for one Wi-Fi P2P connection step. The step is chosen by the dialog
 * type in the starting intent, which also carries the peer's name and MAC address and, for some
 * types, a pin or a previous MAC. onCreate reads the extras, builds the dialog and its custom
 * view, binds WifiP2PDevMgrService and starts a one-second countdown. Buttons stay disabled until
 * the service connection registers mCallback, because every button action calls the service.
 * Button presses and the back key become connectDevice or abortConnect calls; the service's
 * success or failure callback, or the countdown running out, closes the dialog.
 */
package com.mediatek.wifip2pwizardy;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class WifiP2PDialog extends AlertActivity
        implements DialogInterface.OnClickListener, TextWatcher {

    private static final boolean DEBUG = true;
    private static final String TAG = "WifiP2PWizardy";

    /**
     * Length of the countdown. If 120 seconds pass without a success or failure callback, the
     * timer disconnects the device and finishes the activity.
     */
    private static final int WAL_TIME = 120; // Unit: second

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so each use in this
     * class checks it first.
     */
    private IWifiP2PDevMgrService mService = null;

    // Dialog types: 0 invitation, 1 connecting, 2 got pin, 3 input pin,
    // 4 connect to another device.
    private int mType = WifiP2PDevMgrService.DLG_TYPE_PBC_PROGRESS;
    private String mDevName = null;
    private String mDevMacAddr = null;
    private int mDevConfigMethod = 0;
    /**
     * Only the display-progress type shows this value. For that type onCreate overwrites it from
     * the intent, and getView puts this default back if the extra was missing.
     */
    private String mPin = "00000000";
    private String mPrevMac = null;
    private int mRole = 0;
    /**
     * Wall-clock start of the countdown, set by startTimer and read by every tick of mTimer.
     */
    private long mStartTime = 0;

    /**
     * Set by afterTextChanged while the trimmed pin is exactly 8 characters. It gates the positive
     * button for type 3.
     */
    private boolean mValid = false;

    private View mView = null;
    private TextView mDispMsg = null;
    private EditText mEditPin = null;
    private ProgressBar mDispPrg = null;
    private TextView mDispTime = null;
    private Handler mHandler = new Handler();

    private ServiceConnection mSerConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log("--> onServiceConnected()");
            mService = (IWifiP2PDevMgrService) service;
            if (mService == null) {
                Log.e(TAG, "WifiP2PDialog connect service failed...");
                finish();
            } else {
                try {
                    // Registering the callback is what lets this dialog receive connect success
                    // and failure events; a RemoteException is only logged and the buttons are
                    // still enabled.
                    mService.registerDevPickerCbk(mCallback);
                } catch (RemoteException ex) {
                    Log.w(TAG, "Failed when calling service API: \n", ex);
                }

                // Undoes the setButtonEnabled(false) made in setLayout; for the keypad type the
                // positive button still waits for an 8-character pin.
                setButtonEnabled(true);
            }
            log("<-- onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log("--> onServiceDisconnected()");
            mService = null;
            log("<-- onServiceDisconnected()");
        }
    };

    /**
     * Runs through mHandler once per second: it updates the progress bar and an m:ss label from
     * the time left, then either reposts itself or ends the attempt.
     */
    private Runnable mTimer = new Runnable() {

        @Override
        public void run() {
            // The "00" pattern pads seconds to two digits, so 5 seconds shows as "05".
            NumberFormat numFormat = new DecimalFormat("00");

            // Update the UI.
            long tmpTime = (WAL_TIME * 1000)
                    - (System.currentTimeMillis() - mStartTime);
            // Worked example: 30.5 seconds after start, tmpTime is 120000 - 30500 = 89500 ms, so
            // min is 1 and sec is 29, and the label reads "1:29".
            long min = tmpTime / 1000L / 60L;
            long sec = tmpTime / 1000L % 60L;

            // Progress is the share of the 120 seconds already used, counted in whole seconds
            // left: with 89 seconds left it is (120 - 89) * 100 / 120 = 25 percent after integer
            // division.
            mDispPrg.setProgress((int) (((WAL_TIME - ((min * 60L) + sec))
                    * 100L / WAL_TIME)));
            mDispTime.setText(min + ":" + numFormat.format(sec));

            // Once the time left is zero or less the timer stops reposting. It asks the service to
            // disconnect the peer, shows the failure toast and finishes.
            if (tmpTime > 0) {
                mHandler.postDelayed(this, 1000);
            } else {
                // Abort the current connection.
                if (mService != null) {
                    try {
                        mService.disconnectDevice(mDevMacAddr);
                    } catch (RemoteException ex) {
                        Log.w(TAG, "Failed when calling service API: \n", ex);
                    }
                } else {
                    Log.w(TAG, "mService == null...");
                }

                // Timeout.
                // Show the toast.
                Toast.makeText(WifiP2PDialog.this, R.string.wps_failed,
                        Toast.LENGTH_LONG).show();

                // Clean up.
                finish();
            }
        }
    };

    /**
     * Binder callback registered with the service. Only connect success and connect failure act;
     * every other event is ignored or just logged.
     */
    private final IDevPickerCbk.Stub mCallback = new IDevPickerCbk.Stub() {

        @Override
        public void onWifiP2PStateChanged(int state)
                throws RemoteException {
        }

        @Override
        public void onScanStateChanged(boolean start)
                throws RemoteException {
        }

        @Override
        public void onRefreshDevList(List<WifiP2PDevice> devices)
                throws RemoteException {
        }

        @Override
        public void onConnecting(WifiP2PDevice device, int type,
                String pin, String prevMac)
                throws RemoteException {

        }

        // Removing the timer before dismissing keeps a pending tick from disconnecting the device
        // or showing the failure toast after success.
        @Override
        public void onConnectSuccess(String macAddr, int role)
                throws RemoteException {
            log("--> onConnectSuccess(): " + macAddr + " [ " + role + " ]");
            // Remove the call back.
            mHandler.removeCallbacks(mTimer);
            // Close the dialog.
            dismiss();
            log("<-- onConnectSuccess()");
        }

        // Failure is handled like success: timer stopped, dialog dismissed. The MAC address is
        // only logged and is not compared with mDevMacAddr.
        @Override
        public void onConnectFail(String macAddr) throws RemoteException {
            log("--> onConnecFail(): " + macAddr);
            mHandler.removeCallbacks(mTimer);
            dismiss();
            Log.w(TAG, "Event is not from the current connecting device...");
            log("<-- onConnectFail()");
        }

        @Override
        public void onDisconnected(String macAddr)
                throws RemoteException {

        }

        @Override
        public void onSDResponse(String macAddr, int protocolType,
                String response)
                throws RemoteException {

        }

        // Service timeouts are only logged; expiry of this dialog is driven by its own countdown.
        @Override
        public void onOperationTimeout(int operationId) throws RemoteException {
            log("--> onOperationTimeout(): " + operationId);
            log("<-- onOperationTimeout()");
        }
    };

    /**
     * Missing extras default to the PBC progress type and to config method 2. setLayout runs
     * before bindService, so setupAlert has created the buttons that onServiceConnected later
     * enables. A null intent finishes the activity without building the dialog or starting the
     * timer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("--> onCreate()");
        super.onCreate(savedInstanceState);

        // Get the intent from the starting activity.
        Intent intent = getIntent();

        if (intent != null) {
            mType = intent.getIntExtra(
                    "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DLG_TYPE",
                    WifiP2PDevMgrService.DLG_TYPE_PBC_PROGRESS);

            mDevName = intent
                    .getStringExtra("com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_NAME");

            mDevMacAddr = intent
                    .getStringExtra("com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_MACADDR");

            mDevConfigMethod = intent.getIntExtra(
                    "com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_DEV_CONFIG_METHOD",
                    2);

            Log.v(TAG, "mType \t\t\t: [ " + mType + " ]");
            Log.v(TAG, "mDevName\t\t: [ " + mDevName + " ]");
            Log.v(TAG, "mDevMacAddr \t: [ " + mDevMacAddr + " ]");
            Log.v(TAG, "mDevConfigMethod: [ " + mDevConfigMethod + " ]");

            // The pin extra is read only for the display-progress type, so every other type keeps
            // the default pin.
            if (mType == WifiP2PDevMgrService.DLG_TYPE_DISPLAY_PROGRESS) {
                mPin = intent
                        .getStringExtra("com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_PIN_CODE");
                Log.v(TAG, "mPin\t\t\t: [ " + mPin + " ]");
            }

            // The previous MAC is read only for the connect-another type; for all other types
            // mPrevMac stays null.
            if (mType == WifiP2PDevMgrService.DLG_TYPE_CONNECT_ANOTHER) {
                mPrevMac = intent
                        .getStringExtra("com.mediatek.wifip2pwizardy.WifiP2PDevMgrService.EXTRA_PREVIOUS_MAC");
            }

            // Set the layout.
            setLayout();

            // Bind service.
            bindService(new Intent(this, WifiP2PDevMgrService.class),
                    mSerConn, Context.BIND_AUTO_CREATE);

            // Start the timer.
            startTimer();
        } else {
            Log.e(TAG, "Starting intent is null...");
            finish();
        }

        log("<-- onCreate()");
    }

    @Override
    public void onStart() {
        log("--> onStart()");
        super.onStart();
        log("<-- onStart()");
    }

    @Override
    public void onResume() {
        log("--> onResume()");
        super.onResume();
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
        super.onStop();
        log("<-- onStop()");
    }

    /**
     * Unregisters the callback while the binding still exists, then removes any pending timer tick
     * so none runs after destruction, then unbinds. If the service never connected, the unregister
     * step is skipped and only logged.
     */
    @Override
    public void onDestroy() {
        log("--> onDestroy()");

        if (mService != null) {
            try {
                mService.unregisterDevPickerCbk(mCallback);
            } catch (RemoteException ex) {
                Log.w(TAG, "Failed when calling service API: \n", ex);
            }
        } else {
            Log.e(TAG, "mService == null...");
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mTimer);
        } else {
            Log.e(TAG, "mHandler == null...");
        }

        // Unbind service.
        unbindService(mSerConn);

        super.onDestroy();
        log("<-- onDestroy()");
    }

    /**
     * Fills mAlertParams, which setupAlert then turns into the dialog. The PBC request and
     * connect-another types get accept and reject buttons, the keypad type gets ok and cancel, and
     * every other type gets only an abort button. The closing setButtonEnabled(false) has to
     * follow setupAlert, which creates the buttons it looks up.
     */
    private void setLayout() {
        // We need a custom view to display message and pin code.
        // So we need to build the view before set to the parameter.
        AlertController.AlertParams p = mAlertParams;

        p.mIconId = android.R.drawable.ic_dialog_info;

        // Set title.
        // A null device name is formatted as the text "null".
        p.mTitle = String.format(getString(R.string.connect_with), mDevName);

        // Set view.
        p.mView = getView();

        // Set button.
        if ((mType == WifiP2PDevMgrService.DLG_TYPE_PBC_REQUEST)
                || (mType == WifiP2PDevMgrService.DLG_TYPE_CONNECT_ANOTHER)) {

            p.mPositiveButtonText = getString(R.string.accept);
            p.mPositiveButtonListener = this;

            p.mNegativeButtonText = getString(R.string.reject);
            p.mNegativeButtonListener = this;
        } else if (mType == WifiP2PDevMgrService.DLG_TYPE_KEYPAD_REQUEST) {

            p.mPositiveButtonText = getString(R.string.ok);
            p.mPositiveButtonListener = this;

            p.mNegativeButtonText = getString(R.string.cancel);
            p.mNegativeButtonListener = this;
        } else {
            p.mNegativeButtonText = getString(R.string.wps_abort);
            p.mNegativeButtonListener = this;
        }

        // Set alert to the dialog.
        setupAlert();

        // Disable the buttons if they are enabled.
        setButtonEnabled(false);
    }

    /**
     * Inflates the shared layout and sets its message by dialog type. If any of the four views is
     * missing it returns null and the dialog gets no custom view, though fields already found stay
     * assigned.
     */
    private View getView() {
        log("getView(): " + mType);

        View view = getLayoutInflater().inflate(
                R.layout.wifi_p2p_dialog_layout, null);
        if (view == null) {
            Log.e(TAG, "Inflate view failed...");
        } else {
            mDispMsg = view.findViewById(R.id.message);
            mEditPin = view.findViewById(R.id.pin);
            mDispPrg = view.findViewById(R.id.progress);
            mDispTime = view.findViewById(R.id.time);

            if ((mDispMsg == null) || (mEditPin == null) || (mDispPrg == null)
                    || (mDispTime == null)) {
                Log.e(TAG, "Find view failed...");
                view = null;
            } else {
                switch (mType) {
                    case WifiP2PDevMgrService.DLG_TYPE_PBC_PROGRESS:
                        String labelFmt = getString(R.string.wps_label1);
                        String showMsg = String.format(labelFmt, "");
                        mDispMsg.setText(showMsg);
                        break;
                    case WifiP2PDevMgrService.DLG_TYPE_PBC_REQUEST:
                        labelFmt = getString(R.string.connection_request_message);
                        showMsg = String.format(labelFmt, mDevName);
                        mDispMsg.setText(showMsg);
                        break;
                    case WifiP2PDevMgrService.DLG_TYPE_KEYPAD_REQUEST:
                        // Only the keypad type shows the pin field, and it makes this activity its
                        // text watcher so afterTextChanged can validate the entry.
                        mDispMsg.setText(R.string.input_pin_code);

                        mEditPin.setVisibility(View.VISIBLE);
                        mEditPin.addTextChangedListener(this);
                        break;
                    case WifiP2PDevMgrService.DLG_TYPE_DISPLAY_PROGRESS:
                        labelFmt = getString(R.string.pin_code);

                        // Fall back to the default pin.
                        if (mPin == null) {
                            mPin = "00000000";
                        }

                        // The pin label is joined by plain concatenation rather than
                        // String.format, so the label string is used as is.
                        showMsg = labelFmt + " : " + mPin;
                        mDispMsg.setText(showMsg);
                        break;
                    case WifiP2PDevMgrService.DLG_TYPE_CONNECT_ANOTHER:
                        labelFmt = getString(R.string.connect_another);
                        showMsg = String.format(labelFmt, mDevName);
                        mDispMsg.setText(showMsg);
                        break;
                    default:
                        Log.w(TAG, "Invalid dialog type : [" + mType + " ]");
                        break;
                }

                log("<-- getView()");
            }
        }

        return view;
    }

    /**
     * The negative button always follows enable. The positive button follows enable for the PBC
     * request type, needs both enable and mValid for the keypad type, and is left unchanged for
     * any other type.
     */
    private void setButtonEnabled(boolean enable) {
        log("--> setButtonEnabled(): " + enable);

        Button posButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negButton = mAlert.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (mType == WifiP2PDevMgrService.DLG_TYPE_PBC_REQUEST) {
            posButton.setEnabled(enable);
        } else if (mType == WifiP2PDevMgrService.DLG_TYPE_KEYPAD_REQUEST) {
            if (enable && mValid) {
                posButton.setEnabled(true);
            } else {
                posButton.setEnabled(false);
            }
        }

        negButton.setEnabled(enable);

        log("<-- setButtonEnabled()");
    }

    /**
     * Every action needs the bound service; without it the click is only logged. The negative
     * button aborts the connection to mDevMacAddr whatever the type, and a RemoteException from
     * either call is logged.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        log("onClick(): " + which);

        if (mService == null) {
            Log.e(TAG, "mService == null...");
        } else {
            try {
                if (which == DialogInterface.BUTTON_POSITIVE) { // To accept the connection request
                    // Types 0 and 4 connect with config method 2 and no pin. Type 3 connects with
                    // method 4 and the trimmed pin the user entered.
                    if ((mType == WifiP2PDevMgrService.DLG_TYPE_PBC_REQUEST)
                            || (mType == WifiP2PDevMgrService.DLG_TYPE_CONNECT_ANOTHER)) {
                        // Connect to the device.
                        mService.connectDevice(mDevMacAddr, 2, null);
                    } else if (mType == WifiP2PDevMgrService.DLG_TYPE_KEYPAD_REQUEST) {
                        // Connect to the device.
                        String pinInput = mEditPin.getText().toString().trim();
                        mService.connectDevice(mDevMacAddr,
                                4,
                                pinInput);
                    } else {
                        Log.w(TAG, "Invalid dialog type : [" + mType + " ]");
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) { // Don't accept.
                    mService.abortConnect(mDevMacAddr);
                } else {
                    Log.w(TAG, "Invalid button...");
                }
            } catch (RemoteException ex) {
                Log.w(TAG, "Failed when calling service API: \n", ex);
            }
        }
    }

    /**
     * Back counts as a rejection: the service is told to abort the connection before the
     * superclass handles the key.
     */
    @Override
    public void onBackPressed() {
        log("onBackPressed()");

        if (mService != null) {
            try {
                mService.abortConnect(mDevMacAddr);
            } catch (RemoteException ex) {
                Log.w(TAG, "Failed when calling service API: \n", ex);
            }
        } else {
            Log.w(TAG, "mService == null...");
        }

        super.onBackPressed();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    /**
     * Only length is checked, after trimming outer whitespace, so " 12345678 " counts as valid and
     * enables the positive button, while any non-digit characters are not rejected. With any other
     * length mValid is cleared and setButtonEnabled(mService != null) runs, which keeps the
     * negative button usable while the service is bound.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String pinInput = mEditPin.getText().toString().trim();

        if (pinInput != null && pinInput.length() == 8) {
            mValid = true;
            setButtonEnabled(true);
        } else {
            mValid = false;
            setButtonEnabled(mService != null);
        }
    }

    /**
     * Removing pending callbacks first keeps a repeated call from running two tick chains at once.
     * The first tick comes one second after the start time is recorded.
     */
    private void startTimer() {
        log("startTimer()");

        mStartTime = System.currentTimeMillis();

        mHandler.removeCallbacks(mTimer);
        mHandler.postDelayed(mTimer, 1000);
    }

    /**
     * Writes info-level logs prefixed with the class name, gated on the DEBUG constant, which is
     * true.
     */
    private void log(String info) {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PDialog " + info);
        }
    }
}
