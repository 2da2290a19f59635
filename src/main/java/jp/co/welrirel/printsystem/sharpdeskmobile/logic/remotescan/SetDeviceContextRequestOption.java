/*
 * Builds the request parameters for a session's remote scan setting: an enable flag and, when it
 * is set, timeout, host and code values. getRequestParameter always sends the flag as "true" or
 * "false" together with the percent-encoded session value; the three remote-scan settings are
 * added only when the flag is true and each is non-empty.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 業務プロセスに依存したリクエストパラメータ値類を保持するクラス
 */
public class SetDeviceContextRequestOption extends RemoteScanRequestOptions {
    /**
     * A primitive that starts as false, so unless setEnableRemoteScanJob(true) is called the
     * request carries "false" and omits the other remote-scan keys.
     */
    private boolean enableRemoteScanJob; // リモートスキャンジョブの許可
    private String vkey; // セッションID
    private String remoteScanTimeOut; // リモートスキャンのタイムアウト
    private String remoteScanHost; // リモートスキャンホスト
    private String remoteScanCode; // リモートスキャンコード

    /**
     * リモートスキャンジョブの許可を取得する。
     * 
     * @return リモートスキャンジョブの許可
     */
    public boolean getEnableRemoteScanJob() {
        return enableRemoteScanJob;
    }

    /**
     * リモートスキャンジョブの許可を設定する。
     * 
     * @param enableRemoteScanJob
     *            リモートスキャンジョブの許可
     */
    public void setEnableRemoteScanJob(boolean enableRemoteScanJob) {
        this.enableRemoteScanJob = enableRemoteScanJob;
    }

    /**
     * セッションIDを取得する。
     * 
     * @return セッションID
     */
    public String getVkey() {
        return vkey;
    }

    /**
     * セッションIDを設定する。
     * 
     * @param vkey
     *            セッションID
     */
    public void setVkey(String vkey) {
        this.vkey = vkey;
    }

    /**
     * リモートスキャンのタイムアウトを取得する。
     * 
     * @return リモートスキャンのタイムアウト
     */
    public String getRemoteScanTimeOut() {
        return remoteScanTimeOut;
    }

    /**
     * リモートスキャンのタイムアウトを設定する。
     * 
     * @param remoteScanTimeOut
     *            リモートスキャンのタイムアウト
     */
    public void setRemoteScanTimeOut(String remoteScanTimeOut) {
        this.remoteScanTimeOut = remoteScanTimeOut;
    }

    /**
     * リモートスキャンホストを取得する。
     * 
     * @return リモートスキャンホスト
     */
    public String getRemoteScanHost() {
        return remoteScanHost;
    }

    /**
     * リモートスキャンホストを設定する。
     * 
     * @param remoteScanHost
     *            リモートスキャンホスト
     */
    public void setRemoteScanHost(String remoteScanHost) {
        this.remoteScanHost = remoteScanHost;
    }

    /**
     * リモートスキャンコードを取得する。
     * 
     * @return リモートスキャンコード
     */
    public String getRemoteScanCode() {
        return remoteScanCode;
    }

    /**
     * リモートスキャンコードを設定する。
     * 
     * @param remoteScanCode
     *            リモートスキャンコード
     */
    public void setRemoteScanCode(String remoteScanCode) {
        this.remoteScanCode = remoteScanCode;
    }

    @Override
    public Map<String, String> getRequestParameter() {
        // A new HashMap on each call; entry order is not fixed.
        Map<String, String> requestParams = new HashMap<>();

        // 必須オプションを設定
        requestParams.put("enableRemoteScanJob", Boolean.toString(enableRemoteScanJob));
        // The session value must be set before this call, since it is encoded without a null
        // check; "a b" becomes "a+b".
        requestParams.put("vkey", URLEncoder.encode(vkey));

        // リモートスキャンジョブの許可がTrueの場合は設定を行う
        if (enableRemoteScanJob) {
            // オプションを設定
            if (remoteScanTimeOut != null && remoteScanTimeOut.length() > 0)
                requestParams.put("remoteScanTimeOut", remoteScanTimeOut);
            // Among the optional values only the host is percent-encoded, while timeout and code
            // are sent as set. These ifs have no braces, so each controls just its own put.
            if (remoteScanHost != null && remoteScanHost.length() > 0)
                requestParams.put("remoteScanHost", URLEncoder.encode(remoteScanHost));
            if (remoteScanCode != null && remoteScanCode.length() > 0)
                requestParams.put("remoteScanCode", remoteScanCode);

        }

        // When the flag is false the map holds exactly two entries, enableRemoteScanJob and vkey.
        return requestParams;
    }
}
