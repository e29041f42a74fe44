/*
 * Wraps native peer-to-peer service discovery. Each public call logs and delegates to a matching
 * native method in the p2psdjni library. Results come back through queryResponseCallback, which
 * packs the peer address, protocol type and response bytes into a P2PSDInfo. That object is posted
 * to the handler given at construction, so handling runs on that handler's thread.
 */
package com.mediatek.wifip2pwizardy;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class P2PSDNative {
    private static final String TAG = "WifiP2PWizardy";
    private static final boolean DEBUG = true;

    private Context mContext = null;
    /**
     * Target of every discovery response; it must be non-null before any response arrives, because
     * queryResponseCallback posts to it without a check.
     */
    private Handler mServiceHandler = null;

    // This class is used to encapsulate all parameters passed via the
    // queryResponseCallback method
    public class P2PSDInfo {
        /**
         * These three fields keep the arrays passed in, not copies, so a caller that changes an
         * array after the callback also changes what the handler sees.
         */
        private byte[] mMacAddress = null;
        private int mProtocolType = 0;
        private byte[] mServices = null;

        public P2PSDInfo(byte[] DEV_ADDR, int service_protocol_type,
                byte[] response) {
            mMacAddress = DEV_ADDR;
            mProtocolType = service_protocol_type;
            mServices = response;
        }

        public byte[] getMacAddress() {
            return mMacAddress;
        }

        public int getProtocolType() {
            return mProtocolType;
        }

        public byte[] getServices() {
            return mServices;
        }
    }

    public P2PSDNative(Context context, Handler threadHandler) {
        if (DEBUG) {
            log("--> P2PSDNative()");
        }

        mContext = context;
        mServiceHandler = threadHandler;

        if (DEBUG) {
            log("<-- P2PSDNative()");
        }
    }

    public void initP2PSD() {
        if (DEBUG) {
            log("--> initP2PSD()");
        }

        initP2PSDNative();

        if (DEBUG) {
            log("<-- initP2PSD()");
        }
    }

    public void deinitP2PSD() {
        if (DEBUG) {
            log("--> deinitP2PSD()");
        }

        deinitP2PSDNative();

        if (DEBUG) {
            log("<-- deinitP2PSD()");
        }
    }

    /**
     * The exit is logged before the native call runs. The native method's int result is returned
     * unchanged.
     */
    public int p2pServDiscRequest(byte[] peerMacAddress, int serviceType) {
        if (DEBUG) {
            log("--> p2pServDiscRequest(): " + serviceType);
        }

        if (DEBUG) {
            log("<-- p2pServDiscRequest()");
        }

        return p2pServDiscReqNative(peerMacAddress, serviceType);
    }

    /**
     * Passes the query id straight to the native cancel and returns its int result unchanged.
     */
    public int p2pServDiscCancelRequest(int queryId) {
        if (DEBUG) {
            log("--> p2pServDiscCancelRequest(): " + queryId);
        }

        if (DEBUG) {
            log("<-- p2pServDiscCancelRequest()");
        }

        return p2pServDiscCancelReqNative(queryId);
    }

    /**
     * The length is passed to native code separately from the array, so the caller must keep it
     * consistent with servInfo.
     */
    public void p2pSetServInfo(int sServType, byte[] servInfo, int length) {
        if (DEBUG) {
            log("--> p2pSetServInfo(): " + sServType + "-" + length);
        }

        p2pSetServInfoNative(sServType, servInfo, length);

        if (DEBUG) {
            log("<-- p2pSetServInfo()");
        }
    }

    public void queryResponseCallback(byte[] DEV_ADDR, int service_protocol_type,
            byte[] tlvs) {
        if (DEBUG) {
            log("--> queryResponseCallback(): " + service_protocol_type);
        }

        // Message.obtain reuses a pooled message and sets its target handler and what code. The
        // payload in obj is read by the handler as a P2PSDInfo.
        Message msg = Message.obtain(mServiceHandler,
                WifiP2PDevMgrService.MSG_ID_SERVICE_DISCOVERY_RESP);
        msg.obj = new P2PSDInfo(DEV_ADDR, service_protocol_type, tlvs);
        mServiceHandler.sendMessage(msg);

        if (DEBUG) {
            log("<-- queryResponseCallback()");
        }
    }

    static {
        Log.i(TAG, "-----Load library-----");
        // A load failure is only logged, so the class still loads; calling any native method
        // afterwards then throws UnsatisfiedLinkError.
        try {
        System.loadLibrary("p2psdjni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Load library p2psdjni failed: \n", e);
        }
        Log.i(TAG, "-----Load library finish-----");
    }

    /**
     * Implemented in p2psdjni; their names and signatures must match what that library registers.
     */
    native void initP2PSDNative();
    native void deinitP2PSDNative();
    native int p2pServDiscReqNative(byte[] peerMacAddress, int serviceType);
    native int p2pServDiscCancelReqNative(int queryId);

    native void p2pSetServInfoNative(int sServType, byte[] servInfo, int length);

    //---------[log, trace]---------------------------------------
    private void log(String txt) {
        Log.i(TAG, "WifiP2PSDNative " + txt);
    }
}
