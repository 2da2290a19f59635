/*
 * Carries the remote scan timeout in seconds and turns it into the single request parameter
 * remoteScanTimeOut.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.util.HashMap;
import java.util.Map;

/**
 * RequestUISessionIdのリクエストパラメータ値を保持するクラス
 */
public class RequestUISessionIdRequestOption extends RemoteScanRequestOptions {
    /**
     * Stays 0 until setRemoteScanTimeOut is called, and the setter makes no range check.
     */
    private int remoteScanTimeOut; // リモートスキャンのタイムアウト(秒)

    /**
     * リモートスキャンのタイムアウトを設定する。
     * @param remoteScanTimeOut タイムアウト(秒)
     */
    public void setRemoteScanTimeOut(int remoteScanTimeOut) {
        this.remoteScanTimeOut = remoteScanTimeOut;
    }

    @Override
    public Map<String, String> getRequestParameter() {
        // Same key as SetDeviceContextRequestOption.
        Map<String, String> requestParams = new HashMap<>();
        // Written in decimal, so 60 becomes "60". Digits and a minus sign need no URL encoding.
        requestParams.put("remoteScanTimeOut", Integer.toString(remoteScanTimeOut));
        return requestParams;
    }
}
