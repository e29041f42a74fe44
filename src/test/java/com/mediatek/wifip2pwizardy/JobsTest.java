/*
 * Drives each user-facing job of the app end to end under Robolectric. Every test starts a Host,
 * which registers the WifiP2PManager in the context, binds WifiP2PDevMgrService and launches the
 * list screen. Tests then act through list taps, dialog buttons, menu clicks, broadcasts on the
 * event_ action prefix, or the service's binder. The static helpers hold the shared sequences that
 * RulesTest reuses: picking a peer, opening the dialog the service started, and replaying the
 * role, status and connect events in order. Work is posted to the main looper, so each step is
 * followed by idle or idleFor before its result is checked.
 */
package com.mediatek.wifip2pwizardy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiP2PDeviceInfo;
import android.net.wifi.WifiP2PManager;
import android.net.wifi.WifiP2PScanResult;
import android.os.Looper;
import android.os.Parcel;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** One test for each job of the app, through the real classes as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * MAC addresses of the two peers that startWithPeers puts in range. Tests find rows through
     * rowOf with these, not by fixed positions.
     */
    static final String TV = "02:1a:11:f0:00:01";
    static final String PHONE = "02:1a:11:f0:00:02";
    /**
     * Prefix of the device's event actions. Helpers append names such as notify_role,
     * status_sucess or connect_ok, spelled as the app expects them, and send the result through
     * Host.send.
     */
    static final String EVENT = "android.net.wifi.event_";

    /** Starts the app with a group owner (display, push button) and a plain device in range. */
    static Host startWithPeers() {
        // The TV has type GO and supported value 6; the phone has type device and value 7.
        // RulesTest.roleComesFromTheDeviceType shows that the type string sets each peer's role.
        return Host.start(new WifiP2PScanResult("TV", TV, "GO", 6),
                new WifiP2PScanResult("Phone", PHONE, "device", 7));
    }

    /** Taps the peer and picks the chooser's row; returns the chooser. */
    static AlertDialog choose(Host host, String mac, int row) {
        // The tap opens the method chooser for a peer that can be connected. The next line takes
        // the latest AlertDialog as that chooser, so no other dialog may open between the two
        // lines.
        host.tap(host.rowOf(mac));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The index selects a row in the chooser's own list. Which method a row stands for depends
        // on the peer's supported value: for the TV and the phone here, row 1 is push button and
        // row 2 is PIN entry.
        chooser.getListView().performItemClick(null, row, row);
        // Idling lets the choice reach the service, which starts WifiP2PDialog. Callers pick up
        // that started intent with host.open.
        host.idle();
        return chooser;
    }

    /** Connects to the peer by push button; the peer becomes group owner. */
    static ActivityController<WifiP2PDialog> connectAsClient(Host host, String mac) {
        choose(host, mac, 1);
        ActivityController<WifiP2PDialog> dialog = host.open(WifiP2PDialog.class);
        // The events go in this order: role, then WSC status, then connect_ok with both addresses.
        // connectAsClientEndsConnected checks the state after the same sequence.
        host.send(EVENT + "notify_role", "formation_role", "GC");
        host.send(EVENT + "status_sucess", "status", "STATUS_WSC");
        // Addresses are ints with the first octet in the lowest byte. 0x0231a8c0 reads c0, a8, 31,
        // 02 from low to high, which gives 192.168.49.2. connectAsClientEndsConnected reads that
        // value back as dotted text.
        host.send(EVENT + "connect_ok", "local_ip_address", 0x0231a8c0,
                "remote_ip_address", 0x0131a8c0);
        return dialog;
    }

    /** Connects to the peer by push button; this device becomes group owner. */
    static ActivityController<WifiP2PDialog> connectAsOwner(Host host, String mac) {
        choose(host, mac, 1);
        ActivityController<WifiP2PDialog> dialog = host.open(WifiP2PDialog.class);
        // When this device is owner, no status events are needed. notify_role GO, then gc_connect
        // naming the peer's MAC, marks the peer connected and sets the notification to the
        // client-connected text.
        host.send(EVENT + "notify_role", "formation_role", "GO");
        host.send(EVENT + "gc_connect", "remote_dev_address", mac);
        return dialog;
    }

    /** A peer that asks to connect with this config method. */
    static WifiP2PDeviceInfo requester(int configMethod) {
        // Built the way the device hands in a request. The config method decides which dialog
        // opens: per the tests, 2 gives a push button request, 1 shows a generated PIN, and 4 asks
        // for PIN entry.
        WifiP2PDeviceInfo laptop = new WifiP2PDeviceInfo();
        laptop.m_dev_name = "Laptop";
        laptop.m_dev_id = "02:1a:11:f0:00:03";
        laptop.m_configMethod = configMethod;
        return laptop;
    }

    static Button button(Host host, int id) {
        return host.screen.get().findViewById(id);
    }

    /**
     * The cast requires the id to name a text view in the dialog's current layout.
     */
    static CharSequence dialogText(ActivityController<WifiP2PDialog> dialog, int id) {
        return ((TextView) dialog.get().findViewById(id)).getText();
    }

    @Test
    public void startTurnsWifiDirectOnThenScans() {
        Host host = startWithPeers();

        // Starting the screen starts the service with the AIDL interface name as its action.
        // HostContext lets this action-only intent resolve through the manifest.
        assertEquals("com.mediatek.wifip2pwizardy.IWifiP2PDevMgrService",
                shadowOf(host.app).getNextStartedService().getAction());
        Dialog opening = ShadowDialog.getLatestDialog();
        // A progress dialog is shown while Wi-Fi Direct turns on. It is already dismissed once the
        // device state reaches 2 during the startup idle.
        assertEquals("Turning on Wi-Fi Direct…",
                shadowOf((ProgressDialog) opening).getMessage().toString());
        assertFalse(opening.isShowing());
        assertEquals(2, host.device.getWifiP2PEnabledState());
        assertTrue(button(host, R.id.scan_device).isEnabled());
        // The first scan starts on its own after Wi-Fi Direct comes on, so the button already
        // offers to stop it.
        assertEquals("Stop scan", button(host, R.id.scan_device).getText().toString());
        assertEquals("No connection", host.stateNotification());
    }

    @Test
    public void scanListsPeersAndEndsAfterEightSeconds() {
        Host host = startWithPeers();

        assertEquals(2, host.rowCount());
        assertEquals("TV", host.row(host.rowOf(TV)).get("ItemTitle"));
        assertEquals(TV, host.row(host.rowOf(TV)).get("ItemText"));
        assertEquals(R.drawable.dev_icon_off, host.row(host.rowOf(PHONE)).get("ItemImage"));
        // Eight seconds of looper time end the automatic scan, and the label returns to Scan.
        // After that, each click toggles the scan, and the label changes only after idling.
        host.idleFor(8);
        Button scan = button(host, R.id.scan_device);
        assertEquals("Scan", scan.getText().toString());

        scan.performClick();
        host.idle();
        assertEquals("Stop scan", scan.getText().toString());
        scan.performClick();
        host.idle();
        assertEquals("Scan", scan.getText().toString());
    }

    @Test
    public void serviceAnswersReplaceTheMacLine() throws Exception {
        Host host = startWithPeers();
        host.idleFor(8);

        // answer calls the native query callback directly with a protocol type and raw bytes. Type
        // 1 with an FTP name and type 2 with a media server URN each replace the MAC line with a
        // fixed-width label.
        host.answer(TV, 1, "_FTP._tcp.local");
        host.answer(PHONE, 2, "urn:MediaServer:1");

        assertEquals("FTP server\t ", host.row(host.rowOf(TV)).get("ItemText"));
        assertEquals("Media server    ", host.row(host.rowOf(PHONE)).get("ItemText"));
        // reduce keeps only the last SD response broadcast. The phone's answer was sent second, so
        // its address is the one expected.
        Intent response = shadowOf(host.app).getBroadcastIntents().stream().filter(
                i -> WifiP2PDevMgrService.ACTION_DEV_SD_RESPONSE.equals(i.getAction()))
                .reduce((a, b) -> b).get();
        assertEquals(PHONE, response.getStringExtra(WifiP2PDevMgrService.EXTRA_DEV_ADDR));
        // After a type 3 answer and a repeated type 1 answer, the WSD entry still holds its text.
        // An answer of another type does not overwrite it.
        host.answer(TV, 3, "wsd:printer");
        host.answer(TV, 1, "_FTP._tcp.local");
        assertEquals("wsd:printer",
                host.binder().getWifiP2PDevice(TV).getService(WifiP2PDevice.SERVICE_WSD));
        // Querying stays on after answers arrive and ends on its own within ten more seconds of
        // looper time.
        assertTrue(host.binder().isQuerying());
        host.idleFor(10);
        assertFalse(host.binder().isQuerying());
    }

    @Test
    public void connectAsClientEndsConnected() {
        Host host = startWithPeers();
        AlertDialog chooser = choose(host, TV, 1);
        // Value 6 gives the TV only two methods. Row 1, push button, opens a dialog that asks the
        // user to press the button on the other device.
        assertEquals(2, chooser.getListView().getCount());
        ActivityController<WifiP2PDialog> dialog = host.open(WifiP2PDialog.class);
        assertEquals("Press the push button on the other device",
                dialogText(dialog, R.id.message).toString());

        host.send(EVENT + "notify_role", "formation_role", "GC");
        host.send(EVENT + "status_sucess", "status", "STATUS_WSC");
        host.send(EVENT + "connect_ok", "local_ip_address", 0x0231a8c0,
                "remote_ip_address", 0x0131a8c0);

        // After connect_ok, the TV's icon turns on, the launcher button is enabled, the progress
        // dialog finishes, and notification 401 reports a connection to an owner.
        assertEquals(R.drawable.dev_icon_on, host.row(host.rowOf(TV)).get("ItemImage"));
        assertTrue(button(host, R.id.launcher).isEnabled());
        assertTrue(dialog.get().isFinishing());
        assertEquals("Connected to a group owner", host.stateNotification());
        // The connected broadcast carries the local address as dotted text, converted from the int
        // sent with connect_ok.
        Intent connected = shadowOf(host.app).getBroadcastIntents().stream().filter(
                i -> WifiP2PDevMgrService.ACTION_DEV_CONNECTED.equals(i.getAction()))
                .findFirst().get();
        assertEquals("192.168.49.2",
                connected.getStringExtra(WifiP2PDevMgrService.EXTRA_LOCAL_IP_ADDR));
    }

    @Test
    public void incomingPushButtonRequestIsAcceptedOrRejected() {
        Host host = startWithPeers();
        WifiP2PDeviceInfo laptop = requester(2);

        // The request info object goes under the device_request extra. Host.send stores it through
        // its Parcelable branch.
        host.send(EVENT + "device_request", "device_request", laptop);
        ActivityController<WifiP2PDialog> request = host.open(WifiP2PDialog.class);

        assertEquals("Laptop asks to connect", dialogText(request, R.id.message).toString());
        assertEquals("Reject", dialogText(request, android.R.id.button2).toString());
        // button1 accepts and button2 reads Reject. Accepting a push button request makes the
        // service start the push button progress dialog and closes this one.
        request.get().findViewById(android.R.id.button1).performClick();
        host.idle();
        assertEquals(WifiP2PDevMgrService.DLG_TYPE_PBC_PROGRESS, shadowOf(host.app)
                .getNextStartedActivity().getIntExtra(WifiP2PDevMgrService.EXTRA_DLG_TYPE, -1));
        assertTrue(request.get().isFinishing());
    }

    @Test
    public void abortEndsTheConnectionAttempt() throws Exception {
        Host host = startWithPeers();
        choose(host, TV, 1);
        ActivityController<WifiP2PDialog> dialog = host.open(WifiP2PDialog.class);

        // button2 aborts the attempt. startScan then returns true, although RulesTest shows it
        // returns false while a connection is being made. The back key below has the same effect.
        dialog.get().findViewById(android.R.id.button2).performClick();
        host.idle();

        assertTrue(dialog.get().isFinishing());
        assertTrue(host.binder().startScan());

        choose(host, TV, 1);
        dialog = host.open(WifiP2PDialog.class);
        dialog.get().onBackPressed();
        host.idle();
        assertTrue(dialog.get().isFinishing());
        assertTrue(host.binder().startScan());
    }

    @Test
    public void disconnectConnectedPeerAfterConfirming() {
        Host host = startWithPeers();
        // As owner, the notification reads A client is connected. Tapping a connected peer then
        // asks for confirmation instead of opening the chooser.
        connectAsOwner(host, PHONE);
        assertEquals("A client is connected", host.stateNotification());

        host.tap(host.rowOf(PHONE));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect from Phone?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();

        assertEquals(R.drawable.dev_icon_off, host.row(host.rowOf(PHONE)).get("ItemImage"));
        assertFalse(button(host, R.id.launcher).isEnabled());
        assertEquals("No connection", host.stateNotification());
    }

    @Test
    public void disconnectBroadcastFromAnotherApp() {
        // Both roles run, each with a new Host. The broadcast names the phone when this device
        // owns the group and the TV when it is client. Either way, the peer ends off and the
        // notification returns to No connection.
        for (boolean owner : new boolean[] {true, false}) {
            Host host = startWithPeers();
            if (owner) {
                connectAsOwner(host, PHONE);
            } else {
                connectAsClient(host, TV);
            }
            String mac = owner ? PHONE : TV;

            host.send(WifiP2PDevMgrService.ACTION_DISCONNECT_DEVICE,
                    WifiP2PDevMgrService.EXTRA_DISCONNECT_MAC, mac);

            assertEquals(R.drawable.dev_icon_off, host.row(host.rowOf(mac)).get("ItemImage"));
            assertFalse(button(host, R.id.launcher).isEnabled());
            assertEquals("No connection", host.stateNotification());
        }
    }

    @Test
    public void launcherStartsSharingAppsWithItsExtras() {
        // The launcher reads everything from its own intent extras, so it is built here without a
        // Host.
        Intent given = new Intent().putExtra("local_ip_address", "192.168.49.1")
                .putExtra("remote_ip_address", "192.168.49.2")
                .putExtra("dest_device_name", "TV");
        String[] expected = {"com.mediatek.upnp.MediaController",
            "com.mediatek.WifiContactSync.ShareBusinessCardActivity"};
        int[] buttons = {R.id.share_and_print, R.id.send_business_card};
        // Each of the two buttons starts a sharing activity by class name, passes the remote
        // address along, and finishes the launcher. A new launcher is built for each button.
        for (int i = 0; i < buttons.length; i++) {
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, given)
                    .setup().get();
            launcher.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(expected[i], started.getComponent().getClassName());
            assertEquals("192.168.49.2", started.getStringExtra("remote_ip_address"));
            assertTrue(launcher.isFinishing());
        }

        // The platform chooser: the test picks row 1, recreates the activity, then confirms the
        // new chooser with its positive button. The explorer activity is expected, with the device
        // name passed through.
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class, given).setup();
        controller.get().findViewById(R.id.share_platform).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        controller.recreate();
        controller.get().findViewById(R.id.share_platform).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.mediatek.bonjourExplorer.explorerActivity",
                started.getComponent().getClassName());
        assertEquals("TV", started.getStringExtra("dest_device_name"));
    }

    @Test
    public void exitTurnsWifiDirectOffAndCloses() {
        Host host = startWithPeers();

        // Quit sets the device state to 0, finishes the screen and cancels notification 401. The
        // service stop is checked only after the activity is destroyed.
        shadowOf(host.screen.get()).clickMenuItem(WifiP2PWizardy.MENU_QUIT);
        host.idle();

        assertEquals(0, host.device.getWifiP2PEnabledState());
        assertTrue(host.screen.get().isFinishing());
        assertNull(host.stateNotification());
        host.screen.pause().stop().destroy();
        assertEquals("com.mediatek.wifip2pwizardy.IWifiP2PDevMgrService",
                shadowOf(host.app).getNextStoppedService().getAction());
    }

    @Test
    public void serviceAnswersOtherApps() throws Exception {
        Host host = startWithPeers();
        // binder goes through Stub.asInterface, which is the same path another app's binding
        // takes.
        IWifiP2PDevMgrService service = host.binder();

        assertEquals(2, service.getWifiP2PEnabledState());
        service.setDeviceName("Kitchen");
        assertEquals("Kitchen", service.getDeviceName());
        assertEquals(2, service.getConfiguredDevices().size());
        assertEquals("Phone", service.getWifiP2PDevice(PHONE).devName);
        assertTrue(service.isScanning());
        service.stopScan();
        assertFalse(service.isScanning());
        // A type 0 query on one peer turns querying on. Cancelling that query, then all queries,
        // turns it off.
        service.queryOneService(TV, 0);
        assertTrue(service.isQuerying());
        service.cancelQueryOneService(TV, 0);
        service.cancelQueryServices();
        assertFalse(service.isQuerying());
        // Registers service info, then starts a push button connection (method 2) and aborts it
        // before any event arrives, so isConnected stays false.
        service.p2pSetServiceInfo(1, "_ftp._tcp".getBytes(), 9);
        assertTrue(service.connectDevice(TV, 2, null));
        assertTrue(service.abortConnect(TV));
        assertFalse(service.isConnected());
    }

    @Test
    public void screenClosesWhenTheDeviceDoesNotConfirm() {
        // A context that drops every broadcast, so the device's turn-on confirmation never
        // arrives. After 30 seconds of waiting, the screen finishes.
        Context mute = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void sendBroadcast(Intent intent) {
            }
        };
        // The Host constructor is called directly because Host.start builds its manager on the
        // application context.
        Host host = new Host(new WifiP2PManager(mute));
        assertFalse(host.screen.get().isFinishing());

        host.idleFor(30);

        assertTrue(host.screen.get().isFinishing());
    }

    @Test
    public void deviceCrossesProcessesWhole() {
        // writeToParcel and CREATOR must read and write the fields in the same order. The copy
        // keeps the name, MAC, supported value, GO role, configured and alive flags, and the
        // service map.
        WifiP2PDevice device = new WifiP2PDevice(new WifiP2PScanResult("TV", TV, "GO", 6));
        device.setService(WifiP2PDevice.SERVICE_UPNP, "MediaServer");
        device.setConfigured(true);
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        WifiP2PDevice copy = WifiP2PDevice.CREATOR.createFromParcel(parcel);

        assertEquals("TV", copy.devName);
        assertEquals(TV, copy.devMacAddr);
        assertEquals(6, copy.devSupportedConfigMethod);
        assertEquals(WifiP2PDevice.ROLE_GO, copy.getRole());
        assertTrue(copy.isConfigured());
        assertTrue(copy.isAlive());
        assertEquals(device.getServices(), copy.getServices());
    }
}
