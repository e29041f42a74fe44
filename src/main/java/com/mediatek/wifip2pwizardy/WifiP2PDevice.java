/*
 * Holds one peer's name, MAC and IP address, type, configuration methods, signal level and
 * frequency, plus its group role, flags and three per-service text slots. It can be built from
 * framework device info, a scan result, a Parcel or another instance. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.mediatek.wifip2pwizardy;

import android.net.wifi.WifiP2PDeviceInfo;
import android.net.wifi.WifiP2PScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WifiP2PDevice implements Parcelable {
    private static final String TAG = "WifiP2PWizardy";

    /**
     * These values index the services list, so each must stay below SERVICE_NUM.
     */
    public static final int SERVICE_BONJOUR = 0;
    public static final int SERVICE_UPNP = 1;
    public static final int SERVICE_WSD = 2;
    public static final int SERVICE_NUM = 3;
    public static final String[] SERVICES = {
        "0",
        "1",
        "2"
    };

    public static final int ROLE_UNKNOWN = 0;
    public static final int ROLE_GO = 1;
    public static final int ROLE_GC = 2;

    public static final String TYPE_UNKNOWN = "unknown";
    public static final String TYPE_WFD_SOURCE = "wfd_source";
    public static final String TYPE_WFD_SINK = "wfd_sink";

    public String devName = "Mediatek";
    public String devMacAddr = null;
    public String devIpAddr = null;
    
    public String devType = TYPE_UNKNOWN;
    public int devSupportedConfigMethod = 0;
    public int devConfigMethod = 0;
    /**
     * -999 marks level and frequency as unset; only the scan-result constructor fills them.
     */
    public int devLevel = -999;
    public int devFrequency = -999;

    private int role = ROLE_UNKNOWN;
    private boolean configured = false;
    private boolean alive = false;
    /**
     * One string per service slot; each constructor fills it with SERVICE_NUM empty strings so
     * that get and set by index work.
     */
    private List<String> services = new ArrayList<String>(SERVICE_NUM);

    /**
     * A null info leaves the default name, a null address and alive false, but the service slots
     * are still created.
     */
    public WifiP2PDevice(WifiP2PDeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            devName = deviceInfo.m_dev_name;
            devMacAddr = deviceInfo.m_dev_id;
            devConfigMethod = deviceInfo.m_configMethod;
            alive = true;
        } else {
            Log.e(TAG, "info == null...");
        }

        for (int i = 0; i < SERVICE_NUM; i++) {
            services.add("");
        }
    }

    public WifiP2PDevice(WifiP2PScanResult scanResult) {
        if (scanResult != null) {
            devName = scanResult.deviceName;
            devMacAddr = scanResult.deviceAddr;
            devSupportedConfigMethod = scanResult.supportedConfigMethod;
            devLevel = scanResult.level;
            devFrequency = scanResult.frequency;
            alive = true;

            // Check if this device is GO or client from device type
            String role = scanResult.deviceType;
            // Role comes from substrings of the device type. For example, "Dev-GO" gives ROLE_GO,
            // and a type holding both "GO" and "GC" gives ROLE_GO because it is checked first.
            // Mixed case such as "Go" matches neither and gives ROLE_UNKNOWN.
            if (role != null) {
                if (role.contains("GO") || role.contains("go")) {
                    this.role = ROLE_GO;
                } else if (role.contains("GC") || role.contains("gc")) {
                    this.role = ROLE_GC;
                } else {
                    this.role = ROLE_UNKNOWN;
                }
            } else {
                Log.w(TAG, "role == null...");
            }
        } else {
            Log.e(TAG, "result == null...");
        }

        for (int i = 0; i < SERVICE_NUM; i++) {
            services.add("");
        }
    }

    /**
     * Reads in the same order writeToParcel writes; a flag is true only when the stored int is
     * exactly 1.
     */
    public WifiP2PDevice(Parcel in) {
        devName = in.readString();
        devMacAddr = in.readString();
        devIpAddr = in.readString();
        devType = in.readString();
        devSupportedConfigMethod = in.readInt();
        devConfigMethod = in.readInt();
        devLevel = in.readInt();
        devFrequency = in.readInt();
        
        role = in.readInt();

        configured = in.readInt() == 1;
        alive = in.readInt() == 1;
        for (int i = 0; i < SERVICE_NUM; i++) {
            services.add("");
        }
        // readStringList overwrites the pre-filled entries with the written list, so the list ends
        // with the written length.
        in.readStringList(services);
    }

    /**
     * Copies the field values. A null source leaves every default and an empty services list,
     * since the slots are filled only inside this branch.
     */
    public WifiP2PDevice(WifiP2PDevice device) {
        if (device != null) {
            devName = device.devName;
            devMacAddr = device.devMacAddr;
            devIpAddr = device.devIpAddr;
            devType = device.devType;
            devSupportedConfigMethod = device.devSupportedConfigMethod;
            devConfigMethod = device.devConfigMethod;
            devLevel = device.devLevel;
            devFrequency = device.devFrequency;
            
            this.setRole(device.getRole());
            this.setAlive(device.isAlive());
            this.setConfigured(device.isConfigured());

            for (int i = 0; i < SERVICE_NUM; i++) {
                services.add("");
            }
            // On a NullPointerException the slots already copied stay, and the rest remain empty.
            try {
                for (int i = 0; i < SERVICE_NUM; i++) {
                    services.set(i, device.getServices().get(i));
                }
            } catch (NullPointerException e) {
                Log.w(TAG, "Failed when copying services: \n", e);
            }
        }
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        // Only the three ROLE_ constants are accepted; for example, setRole(3) throws.
        if ((role != ROLE_GO) && (role != ROLE_GC) && (role != ROLE_UNKNOWN)) {
            throw new IllegalArgumentException(
                    "Device role cannot be [ " + role + " ]");
        }
        this.role = role;
    }

    public String getService(int service) {
        String ret = null;

        try {
            // Any failure, such as an index outside 0 to 2, is logged and null is returned.
            ret = services.get(service);
        } catch (Exception e) {
            Log.w(TAG, "Failed when get service: \n", e);
        }

        return ret;
    }

    /**
     * Returns the live list, so changes made through it alter this device.
     */
    public List<String> getServices() {
        return services;
    }

    public void setService(int service, String msg) {
        try {
            services.set(service, msg);
        } catch (NullPointerException e) {
            Log.w(TAG, "Failed when set service info: \n", e);
        }
    }

    /**
     * Appends SERVICE_NUM more empty strings after any entries already present.
     */
    public void initServices() {
        for (int i = 0; i < SERVICE_NUM; i++) {
            services.add("");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(devName);
        out.writeString(devMacAddr);
        out.writeString(devIpAddr);
        out.writeString(devType);
        out.writeInt(devSupportedConfigMethod);
        out.writeInt(devConfigMethod);
        out.writeInt(devLevel);
        out.writeInt(devFrequency);

        // Role is written as its raw int, and the Parcel constructor reads it back without the
        // setRole check.
        out.writeInt(role);

        // Same order as read back in WifiP2PDevice(Parcel)
        out.writeInt(configured ? 1 : 0);
        out.writeInt(alive ? 1 : 0);

        // Written last, so it must stay the last item read by the Parcel constructor.
        out.writeStringList(services);
    }

    public static final Parcelable.Creator<WifiP2PDevice> CREATOR
            = new Parcelable.Creator<WifiP2PDevice>() {
        public WifiP2PDevice createFromParcel(Parcel in) {
            return new WifiP2PDevice(in);
        }

        public WifiP2PDevice[] newArray(int size) {
            return new WifiP2PDevice[size];
        }
    };
}
