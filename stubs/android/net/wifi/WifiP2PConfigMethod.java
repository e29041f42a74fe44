/*
 * Stand-in for the device's Wi-Fi Direct framework, which is not on this machine: the WPS config
 * method and PIN that WifiP2PManager keeps for the next connect.
 */
package android.net.wifi;

public class WifiP2PConfigMethod {
    private int mConfigMethod;
    private String mPin;

    public void setConfigMethod(int configMethod) {
        mConfigMethod = configMethod;
    }

    /** A PIN is digits only; anything else throws NumberFormatException. */
    public void setPIN(String pin) {
        Integer.parseInt(pin);
        mPin = pin;
    }
}
