package com.mediatek.wifip2pwizardy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiP2PManager;
import android.net.wifi.WifiP2PScanResult;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.time.Duration;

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

    /** Runs what is due on the main looper. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much time pass on the main looper. */
    void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The ongoing notification's text, or null without one. */
    String stateNotification() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(401);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
