/*
 * Stand-in for the device's Wi-Fi Direct framework, which is not on this machine: a device's
 * name, address and config method, as the device sends them with event_device_request.
 */
package android.net.wifi;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiP2PDeviceInfo implements Parcelable {
    public String m_dev_name;
    public String m_dev_id;
    /** 1 display, 2 push button, 4 keypad. */
    public int m_configMethod;

    @Override
    public String toString() {
        return m_dev_name + " [ " + m_dev_id + " ] ( " + m_configMethod + " )";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(m_dev_name);
        out.writeString(m_dev_id);
        out.writeInt(m_configMethod);
    }

    public static final Parcelable.Creator<WifiP2PDeviceInfo> CREATOR =
            new Parcelable.Creator<WifiP2PDeviceInfo>() {
        public WifiP2PDeviceInfo createFromParcel(Parcel in) {
            WifiP2PDeviceInfo info = new WifiP2PDeviceInfo();
            info.m_dev_name = in.readString();
            info.m_dev_id = in.readString();
            info.m_configMethod = in.readInt();
            return info;
        }

        public WifiP2PDeviceInfo[] newArray(int size) {
            return new WifiP2PDeviceInfo[size];
        }
    };
}
