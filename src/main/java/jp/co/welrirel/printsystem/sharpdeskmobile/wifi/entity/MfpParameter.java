/*
 * Holds the device IP address read from a Wi-Fi pairing payload, starting as an empty string.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity;

/**
 * wifi np連携のMFP情報
 */
public final class MfpParameter {

    /** IPアドレス */
    private String ipAddress = "";

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
