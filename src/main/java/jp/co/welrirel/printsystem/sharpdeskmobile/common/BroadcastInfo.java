/*
 * Carries a broadcast address for the Wi-Fi network and a flag for whether an IPv6 address exists;
 * callers fill both through the setters.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import java.net.InetAddress;

/**
 * Wi-Fiネットワークのブロードキャスト情報
 */
public class BroadcastInfo {

    private InetAddress broadcastAddress;
    private boolean existsIPv6;

    public InetAddress getBroadcastAddress() {
        return broadcastAddress;
    }

    public void setBroadcastAddress(InetAddress broadcastAddress) {
        this.broadcastAddress = broadcastAddress;
    }

    public void setExistsIPv6(boolean existsIPv6) {
        this.existsIPv6 = existsIPv6;
    }
}
