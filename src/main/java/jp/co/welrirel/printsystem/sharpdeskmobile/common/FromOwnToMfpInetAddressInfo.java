/*
 * Pairs the MFP's address, as reached from this device, with the local address used to reach it;
 * both stay null until their setters run.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import java.net.InetAddress;

/**
 * 自機から見たMFPのアドレスと、MFPへ通信する自機側のアドレス
 */
public class FromOwnToMfpInetAddressInfo {

    private InetAddress ownAddress;
    private InetAddress mfpAddress;

    public InetAddress getOwnAddress() {
        return ownAddress;
    }

    public void setOwnAddress(InetAddress ownAddress) {
        this.ownAddress = ownAddress;
    }

    public InetAddress getMfpAddress() {
        return mfpAddress;
    }

    public void setMfpAddress(InetAddress mfpAddress) {
        this.mfpAddress = mfpAddress;
    }
}
