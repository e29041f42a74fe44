package com.mediatek.wifip2pwizardy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiP2PManager;
import android.net.wifi.WifiP2PScanResult;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/**
 * Joins the app to its host here, as the system would: the stand-in device registered as the
 * "wifip2p" service, the real WifiP2PDevMgrService handed to every bindService, and the
 * manifest's launcher activity started.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final WifiP2PManager device;
    final WifiP2PDevMgrService service;
    final ActivityController<? extends WifiP2PWizardy> screen;

    /** Starts the app with these peers in range of the device. */
    static Host start(WifiP2PScanResult... peers) {
        WifiP2PManager device = new WifiP2PManager(RuntimeEnvironment.getApplication());
        for (WifiP2PScanResult peer : peers) {
            device.peersInRange.add(peer);
        }
        return new Host(device);
    }

    Host(WifiP2PManager device) {
        this.device = device;
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("wifip2p", device);
        service = Robolectric.buildService(WifiP2PDevMgrService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WifiP2PDevMgrService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(WifiP2PWizardy.class), launch).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** The service as another app that binds it sees it. */
    IWifiP2PDevMgrService binder() {
        return IWifiP2PDevMgrService.Stub.asInterface(service.onBind(null));
    }

    /** Runs what is due on the main looper. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much time pass on the main looper. */
    void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Sends a broadcast, with extras as name and value pairs, and lets it arrive. */
    void send(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            String key = (String) extras[i];
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra(key, (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Parcelable) {
                intent.putExtra(key, (Parcelable) extras[i + 1]);
            } else {
                intent.putExtra(key, (String) extras[i + 1]);
            }
        }
        app.sendBroadcast(intent);
        idle();
    }

    /** A peer's answer to a service query, as the native library hands it in. */
    void answer(String mac, int protocolType, String services) {
        P2PSDNative sd = ReflectionHelpers.getField(service, "mP2PSDNative");
        sd.queryResponseCallback(service.parseString2ByteAddr(mac), protocolType,
                services.getBytes());
        idle();
    }

    /** The list row at this position: its title, text and icon. */
    Map<?, ?> row(int position) {
        return (Map<?, ?>) screen.get().getListAdapter().getItem(position);
    }

    /** The position of the peer with this MAC in the list, or -1. */
    int rowOf(String mac) {
        for (int i = 0; i < rowCount(); i++) {
            if (mac.equals(((WifiP2PDevice) row(i).get("ItemCachedDev")).devMacAddr)) {
                return i;
            }
        }
        return -1;
    }

    int rowCount() {
        return screen.get().getListAdapter().getCount();
    }

    /** Taps the list row at this position. */
    void tap(int position) {
        screen.get().getListView().performItemClick(null, position, position);
        idle();
    }

    /** Opens the activity that the app started last, as the system would. */
    <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> started = Robolectric.buildActivity(type,
                shadowOf(app).getNextStartedActivity()).setup();
        idle();
        return started;
    }

    /** The ongoing notification's text, or null without one. */
    String stateNotification() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(401);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
