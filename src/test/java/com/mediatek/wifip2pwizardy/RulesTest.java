/*
 * Checks the rules the jobs rest on. These include MAC conversion between text and bytes, how a
 * peer's supported value selects chooser rows, service summary text, PIN length, and the
 * connection countdown. They also cover role parsing, when connects, scans, queries and aborts are
 * refused, and how requests, disconnects and a dead callback are handled. Tests reuse JobsTest's
 * helpers and event prefix. They read the dialog type from the next started intent without
 * consuming it, and read chooser rows as plain strings.
 */
package com.mediatek.wifip2pwizardy;

import static com.mediatek.wifip2pwizardy.JobsTest.EVENT;
import static com.mediatek.wifip2pwizardy.JobsTest.PHONE;
import static com.mediatek.wifip2pwizardy.JobsTest.TV;
import static com.mediatek.wifip2pwizardy.JobsTest.choose;
import static com.mediatek.wifip2pwizardy.JobsTest.connectAsClient;
import static com.mediatek.wifip2pwizardy.JobsTest.connectAsOwner;
import static com.mediatek.wifip2pwizardy.JobsTest.dialogText;
import static com.mediatek.wifip2pwizardy.JobsTest.requester;
import static com.mediatek.wifip2pwizardy.JobsTest.startWithPeers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiP2PDeviceInfo;
import android.net.wifi.WifiP2PScanResult;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * peek leaves the intent queued, so a later host.open can still start that dialog. -1 means
     * the extra is missing.
     */
    private static int dialogType(Host host) {
        return shadowOf(host.app).peekNextStartedActivity()
                .getIntExtra(WifiP2PDevMgrService.EXTRA_DLG_TYPE, -1);
    }

    /**
     * Each row's label comes from its adapter item's toString.
     */
    private static String[] rows(ListView list) {
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getAdapter().getItem(i).toString();
        }
        return rows;
    }

    @Test
    public void macTextToBytesAndBack() {
        // The conversions are instance methods, so a running service is taken from a started host.
        WifiP2PDevMgrService service = startWithPeers().service;

        // Each pair of hex digits becomes one byte, and f0 and fe become negative bytes. Text with
        // five groups, null text and a five-byte array each give null.
        byte[] bytes = service.parseString2ByteAddr("02:1a:11:f0:00:fe");

        assertArrayEquals(new byte[] {2, 0x1a, 0x11, (byte) 0xf0, 0, (byte) 0xfe}, bytes);
        assertEquals("02:1a:11:f0:00:fe", service.parseByte2StringAddr(bytes));
        assertNull(service.parseString2ByteAddr("02:1a:11:f0:00"));
        assertNull(service.parseString2ByteAddr(null));
        assertNull(service.parseByte2StringAddr(new byte[5]));
    }

    @Test
    public void supportedBitsGiveTheChooserRowsAndMethods() throws Exception {
        // The printer has value 5 and the camera value 0. Value 5 yields Display PIN and Enter
        // PIN, and value 0 yields all three rows, so the same index picks different methods.
        Host host = Host.start(new WifiP2PScanResult("Printer", TV, "device", 5),
                new WifiP2PScanResult("Camera", PHONE, "device", 0));

        AlertDialog chooser = choose(host, TV, 1);
        assertArrayEquals(new String[] {"Display PIN", "Enter PIN"}, rows(chooser.getListView()));
        // Row 1 for the printer is Enter PIN, which leads to the keypad request dialog.
        // abortConnect ends that attempt so the camera's choice is accepted.
        assertEquals(WifiP2PDevMgrService.DLG_TYPE_KEYPAD_REQUEST, dialogType(host));
        host.binder().abortConnect(TV);

        chooser = choose(host, PHONE, 0);
        assertArrayEquals(new String[] {"Display PIN", "Push button", "Enter PIN"},
                rows(chooser.getListView()));
        // Display PIN starts the display progress dialog, which shows PIN : followed by eight
        // generated digits.
        assertEquals(WifiP2PDevMgrService.DLG_TYPE_DISPLAY_PROGRESS, dialogType(host));
        ActivityController<WifiP2PDialog> display = host.open(WifiP2PDialog.class);
        assertTrue(dialogText(display, R.id.message).toString().matches("PIN : \\d{8}"));
    }

    @Test
    public void serviceSummaryNamesKnownServicesElseKeepsTheMac() {
        Host host = startWithPeers();
        host.idleFor(8);

        // An unrecognised type 1 name leaves the MAC line in place. Once the media URN and the FTP
        // name arrive, FTP is listed first even though media came first, and the space inside the
        // URN still matches.
        host.answer(TV, 1, "_printer._tcp");
        assertEquals(TV, host.row(host.rowOf(TV)).get("ItemText"));
        host.answer(TV, 2, "urn:Media Server:1");
        host.answer(TV, 1, "_ftp._tcp");

        assertEquals("FTP server\t Media server    ", host.row(host.rowOf(TV)).get("ItemText"));
    }

    @Test
    public void pinEntryNeedsEightCharactersAfterTrimming() {
        Host host = startWithPeers();
        choose(host, PHONE, 2);
        ActivityController<WifiP2PDialog> keypad = host.open(WifiP2PDialog.class);
        Button ok = keypad.get().findViewById(android.R.id.button1);
        EditText pin = (EditText) keypad.get().findViewById(R.id.pin);
        assertFalse(ok.isEnabled());

        // OK is enabled only when the text has eight characters after trimming. " 1234567 " trims
        // to 7 and stays off; " 12345678 " trims to 8 and turns on.
        pin.setText(" 1234567 ");
        assertFalse(ok.isEnabled());
        pin.setText(" 12345678 ");
        assertTrue(ok.isEnabled());
        pin.setText("1234567");
        assertFalse(ok.isEnabled());
        pin.setText("12345678");
        // Confirming the PIN opens a dialog that shows the entered digits back.
        ok.performClick();
        host.idle();

        ActivityController<WifiP2PDialog> shown = host.open(WifiP2PDialog.class);
        assertEquals("PIN : 12345678", dialogText(shown, R.id.message).toString());
    }

    @Test
    public void countdownShowsTimeLeftThenDisconnects() {
        Host host = startWithPeers();
        choose(host, TV, 1);
        ActivityController<WifiP2PDialog> dialog = host.open(WifiP2PDialog.class);

        // After 30 seconds of a two-minute countdown, 90 seconds remain, shown as 1:30. Progress
        // is 30 / 120, which is 25.
        host.idleFor(30);
        assertEquals("1:30", dialogText(dialog, R.id.time).toString());
        assertEquals(25, ((ProgressBar) dialog.get().findViewById(R.id.progress)).getProgress());

        // 91 more seconds pass the two-minute mark. The attempt fails with a toast, and the dialog
        // finishes.
        host.idleFor(91);
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.get().isFinishing());

        // Even when the dialog cannot bind the service, it still finishes itself after 121
        // seconds.
        shadowOf(host.app).declareComponentUnbindable(
                new ComponentName(host.app, WifiP2PDevMgrService.class));
        choose(host, TV, 1);
        dialog = host.open(WifiP2PDialog.class);
        host.idleFor(121);
        assertTrue(dialog.get().isFinishing());
    }

    @Test
    public void roleComesFromTheDeviceType() {
        // The type string decides the role: P2P-GO gives owner, gc gives client, and device gives
        // unknown. setRole rejects 3, even on a device built from null.
        assertEquals(WifiP2PDevice.ROLE_GO,
                new WifiP2PDevice(new WifiP2PScanResult("a", TV, "P2P-GO", 1)).getRole());
        assertEquals(WifiP2PDevice.ROLE_GC,
                new WifiP2PDevice(new WifiP2PScanResult("b", TV, "gc", 1)).getRole());
        assertEquals(WifiP2PDevice.ROLE_UNKNOWN,
                new WifiP2PDevice(new WifiP2PScanResult("c", TV, "device", 1)).getRole());
        try {
            new WifiP2PDevice((WifiP2PScanResult) null).setRole(3);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void connectingRefusesScansAndUnknownPeers() throws Exception {
        IWifiP2PDevMgrService service = startWithPeers().binder();

        // A MAC not in the list is refused. Once a connection is under way, startScan returns
        // false and a query to another peer does not start.
        assertFalse(service.connectDevice("02:1a:11:f0:00:99", 2, null));
        assertTrue(service.connectDevice(TV, 2, null));
        assertFalse(service.startScan());
        service.queryOneService(PHONE, 0);
        assertFalse(service.isQuerying());
    }

    @Test
    public void queriesAreSentOncePerPeerAndServiceType() throws Exception {
        IWifiP2PDevMgrService service = startWithPeers().binder();
        service.stopScan();
        service.cancelQueryServices();
        // The value is read before and after four queries, one a duplicate. It moves by two, in
        // line with one request per peer and service type.
        int before = service.p2pSDRequest(TV, 1);

        service.queryOneService(TV, 0);
        service.queryOneService(TV, 0);
        service.queryOneService(TV, 3);
        service.queryOneService(TV, -1);

        assertEquals(before + 2, service.p2pSDRequest(TV, 1));
        service.cancelQueryOneService(TV, 0);
        assertFalse(service.isQuerying());
    }

    @Test
    public void peersGoneFromRangeDropOutButConnectedOnesStay() throws Exception {
        Host host = startWithPeers();
        connectAsOwner(host, PHONE);
        // With no peers in range, a new scan drops the TV. The connected phone stays as the only
        // row.
        host.device.peersInRange.clear();

        host.binder().startScan();
        host.idleFor(8);

        assertEquals(1, host.rowCount());
        assertEquals(0, host.rowOf(PHONE));
    }

    @Test
    public void abortOnlyEndsAConnectionStillBeingMade() throws Exception {
        Host host = startWithPeers();
        IWifiP2PDevMgrService service = host.binder();
        // abortConnect returns false with no attempt under way and also once connected. It returns
        // true mid-handshake after role and status, and scanning is then allowed again.
        assertFalse(service.abortConnect(TV));

        connectAsClient(host, TV);
        assertFalse(service.abortConnect(TV));
        assertTrue(service.isConnected());

        service.disconnectDevice(TV);
        assertFalse(service.isConnected());
        assertTrue(service.connectDevice(PHONE, 2, null));
        host.send(EVENT + "notify_role", "formation_role", "GC");
        host.send(EVENT + "status_sucess", "status", "STATUS_WSC");
        assertTrue(service.abortConnect(PHONE));
        assertTrue(service.startScan());
    }

    @Test
    public void tapOnAGroupClientOrWhileConnectedIsRefused() {
        Host host = Host.start(new WifiP2PScanResult("Tablet", TV, "GC", 6),
                new WifiP2PScanResult("Phone", PHONE, "device", 6));
        // A peer of type GC cannot be connected. Any tap while a connection stands is refused with
        // a different toast.
        host.tap(host.rowOf(TV));
        assertEquals("This device is a group client and cannot be connected",
                ShadowToast.getTextOfLatestToast());

        connectAsOwner(host, PHONE);
        host.tap(host.rowOf(TV));
        assertEquals("Already connected; disconnect first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusFailShowsTheFailureAndResetsThePeer() throws Exception {
        Host host = startWithPeers();
        choose(host, TV, 1);
        ActivityController<WifiP2PDialog> dialog = host.open(WifiP2PDialog.class);
        // status_fail after role GC shows a failure toast, closes the dialog, turns the icon off
        // and leaves the service unconnected.
        host.send(EVENT + "notify_role", "formation_role", "GC");

        host.send(EVENT + "status_fail", "status", "STATUS_FAIL");

        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.get().isFinishing());
        assertEquals(R.drawable.dev_icon_off, host.row(host.rowOf(TV)).get("ItemImage"));
        assertFalse(host.binder().isConnected());
    }

    @Test
    public void incomingDisplayOrKeypadRequestOpensItsDialog() {
        Host host = startWithPeers();
        WifiP2PDeviceInfo laptop = requester(1);

        // Method 1 opens a dialog with a generated PIN. The same peer sent again with method 4
        // asks for the other device's PIN.
        host.send(EVENT + "device_request", "device_request", laptop);
        ActivityController<WifiP2PDialog> display = host.open(WifiP2PDialog.class);
        assertTrue(dialogText(display, R.id.message).toString().matches("PIN : \\d{8}"));

        laptop.m_configMethod = 4;
        host.send(EVENT + "device_request", "device_request", laptop);
        ActivityController<WifiP2PDialog> keypad = host.open(WifiP2PDialog.class);
        assertEquals("Enter the 8-digit PIN shown on the other device",
                dialogText(keypad, R.id.message).toString());
    }

    @Test
    public void requestWithNoScreenOpenIsNotified() {
        Host host = startWithPeers();
        // With the screen stopped, the request posts notification 400. Its content intent opens
        // WifiP2PDialog with the keypad request type.
        host.screen.pause().stop();
        WifiP2PDeviceInfo laptop = requester(4);

        host.send(EVENT + "device_request", "device_request", laptop);

        Notification request = shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(400);
        assertEquals("Laptop asks to connect",
                request.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(request.contentIntent).getSavedIntent();
        assertEquals(WifiP2PDialog.class.getName(), opens.getComponent().getClassName());
        assertEquals(WifiP2PDevMgrService.DLG_TYPE_KEYPAD_REQUEST,
                opens.getIntExtra(WifiP2PDevMgrService.EXTRA_DLG_TYPE, -1));
    }

    @Test
    public void autoScanRepeatsAfterTwoMinutes() throws Exception {
        Host host = startWithPeers();
        // Eight seconds of scanning plus twenty more leave scanning off. Two more minutes start it
        // again.
        host.idleFor(8 + 20);
        assertFalse(host.binder().isScanning());

        host.idleFor(120);

        assertTrue(host.binder().isScanning());
    }

    @Test
    public void acceptInTheConnectAnotherDialogConnects() {
        Host host = startWithPeers();
        // Built with the dialog extras the service sets for connecting to another peer, without
        // going through the service. Accepting leads to push button progress.
        Intent another = new Intent(host.app, WifiP2PDialog.class)
                .putExtra(WifiP2PDevMgrService.EXTRA_DLG_TYPE,
                        WifiP2PDevMgrService.DLG_TYPE_CONNECT_ANOTHER)
                .putExtra(WifiP2PDevMgrService.EXTRA_DEV_NAME, "Phone")
                .putExtra(WifiP2PDevMgrService.EXTRA_DEV_MAC_ADDR, PHONE);
        ActivityController<WifiP2PDialog> dialog =
                Robolectric.buildActivity(WifiP2PDialog.class, another).setup();
        host.idle();

        dialog.get().findViewById(android.R.id.button1).performClick();
        host.idle();

        assertEquals(WifiP2PDevMgrService.DLG_TYPE_PBC_PROGRESS, dialogType(host));
    }

    @Test
    public void clientThatJoinedUnderAnotherAddressIsDisconnected() throws Exception {
        Host host = startWithPeers();
        // The client joins under a MAC that is not in the list. The service still reports a
        // configured device for it, and gc_disconnect on that address clears it and resets the
        // notification.
        String joined = "02:1a:11:f0:10:02";
        choose(host, PHONE, 1);
        host.send(EVENT + "notify_role", "formation_role", "GO");
        host.send(EVENT + "gc_connect", "remote_dev_address", joined);
        assertTrue(host.binder().getWifiP2PDevice(joined).isConfigured());

        host.send(EVENT + "gc_disconnect", "remote_dev_address", joined);

        assertFalse(host.binder().getWifiP2PDevice(joined).isConfigured());
        assertEquals("No connection", host.stateNotification());
    }

    @Test
    public void aClientThatDiesDoesNotCutOffTheOthers() throws Exception {
        Host host = startWithPeers();
        IWifiP2PDevMgrService service = host.binder();
        // The dead callback throws on its first scan state change. After it is unregistered, a new
        // scan must still reach the screen and list the added third peer.
        IDevPickerCbk dead = new DeadClient();
        service.registerDevPickerCbk(dead);
        service.stopScan();
        service.unregisterDevPickerCbk(dead);

        host.device.peersInRange.add(new WifiP2PScanResult("Laptop", "02:1a:11:f0:00:03",
                "device", 2));
        service.startScan();
        host.idle();

        assertEquals(3, host.rowCount());
    }

    @Test
    public void wifiDirectOffAndOnAgainHandlesEachEventOnce() throws Exception {
        // Turning Wi-Fi Direct off and on, with a new screen, must not double the handling. One
        // request starts one activity, and a second poll finds none.
        Host host = startWithPeers();
        host.binder().setWifiP2PEnabled(false);
        host.idle();
        host.screen.pause().stop().destroy();
        host.binder().setWifiP2PEnabled(true);
        host.idle();
        Robolectric.buildActivity(WifiP2PWizardy.class).setup();
        host.idle();
        shadowOf(host.app).clearNextStartedActivities();

        host.send(EVENT + "device_request", "device_request", requester(2));

        assertNotNull(shadowOf(host.app).getNextStartedActivity());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    /** Another app's callback whose process has died: the first call to it fails. */
    private static class DeadClient extends IDevPickerCbk.Stub {
        /**
         * Throws as a call into a dead process does. The other callbacks do nothing, so only scan
         * state changes fail.
         */
        public void onScanStateChanged(boolean started) throws RemoteException {
            throw new DeadObjectException();
        }

        public void onWifiP2PStateChanged(int state) {}
        public void onRefreshDevList(List<WifiP2PDevice> devices) {}
        public void onConnecting(WifiP2PDevice device, int type, String pin, String mac) {}
        public void onConnectSuccess(String macAddr, int role) {}
        public void onConnectFail(String macAddr) {}
        public void onDisconnected(String macAddr) {}
        public void onSDResponse(String macAddr, int type, String response) {}
        public void onOperationTimeout(int operation) {}
    }
}
