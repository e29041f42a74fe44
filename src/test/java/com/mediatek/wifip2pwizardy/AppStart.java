package com.mediatek.wifip2pwizardy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.wifi.WifiP2PScanResult;
import android.widget.Button;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, not a test: it starts the app under Robolectric as the system would, with
 * two peers in range of the stand-in device, lets the first scan end, and prints what the screen
 * shows. README: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @org.junit.Test
    public void start() {
        Host host = Host.start(
                new WifiP2PScanResult("Living room TV", "02:1a:11:f0:00:01", "GO", 6),
                new WifiP2PScanResult("Phone", "02:1a:11:f0:00:02", "device", 7));
        host.idleFor(8);

        WifiP2PWizardy screen = host.screen.get();
        System.out.println("Title: " + screen.getTitle());
        for (int id : new int[] {R.id.scan_device, R.id.launcher}) {
            Button button = screen.findViewById(id);
            System.out.println("Button: " + button.getText()
                    + (button.isEnabled() ? " (enabled)" : " (disabled)"));
        }
        for (int i = 0; i < host.rowCount(); i++) {
            System.out.println("Row: " + host.row(i).get("ItemTitle") + " / "
                    + host.row(i).get("ItemText"));
        }
        Notification state = shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(401);
        System.out.println("Notification: " + state.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + host.stateNotification());
    }
}
