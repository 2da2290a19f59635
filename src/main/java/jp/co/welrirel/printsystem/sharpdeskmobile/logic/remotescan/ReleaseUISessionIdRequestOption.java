/*
 * Builds the parameter map for releasing a UI session, holding the session id under the key
 * uiSessionId and percent-encoding it on the way out.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * ReleaseUISessionIdのリクエストパラメータ値を保持するクラス
 */
public class ReleaseUISessionIdRequestOption extends RemoteScanRequestOptions {
    private String uiSessionId; // UIセッションID

    /**
     * UIセッションIDを設定する。
     * @param uiSessionId UIセッションID
     */
    public void setUISessionId(String uiSessionId) {
        this.uiSessionId = uiSessionId;
    }

    @Override
    public Map<String, String> getRequestParameter() {
        Map<String, String> requestParams = new HashMap<>();
        // setUISessionId must run first with a non-null id, and the one-argument encode uses the
        // platform default charset.
        requestParams.put("uiSessionId", URLEncoder.encode(uiSessionId));
        return requestParams;
    }
}
