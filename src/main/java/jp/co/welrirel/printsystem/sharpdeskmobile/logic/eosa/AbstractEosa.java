/*
 * Fetches an XML document with an HTTP GET to a host and port, and lets subclasses pull values out
 * of it while it records network, parse and device-reported errors for callers to query. A
 * subclass supplies a URL template through setRequestUrl(). setRequestUrl(String, int) fills that
 * template with the host and port, and setGetParameter then appends query pairs, so it must be
 * called after. executeEosa connects and parses the body. It then checks for a root error element
 * through doParseXMLerror, and only then calls the subclass's doParseXML. The flags and status
 * code are reset on every run, but errorCode and errorMessage are overwritten only once the body
 * parses.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanRequestOptions;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * EOSA処理の抽象クラス。
 * 
 */
public abstract class AbstractEosa {

    /**
     * Holds a URL template set by the subclass, then filled with host, port and query pairs. It is
     * package-private so subclasses in this package can assign it.
     */
    String requestUrl;
    private String errorCode;
    private String errorMessage;
    private boolean isNetworkError;
    /**
     * Package-private so that subclass doParseXML implementations can raise this flag themselves
     * when XPath fails.
     */
    boolean isXmlParseError;
    /**
     * Stays 0 when no status was read, for example when the connection could not be opened.
     */
    private int httpStatusCode;

    /**
     * エラーコード取得。
     * 
     * @return errorCode 戻り値
     */
    public String getErrorCode() {

        return this.errorCode;
    }

    /**
     * エラーメッセージ取得。
     * 
     * @return errorMessage 戻り値
     */
    public String getErrorMessage() {

        return this.errorMessage;
    }

    /**
     * ネットワークエラー有無取得。
     * 
     * @return isNetworkError 戻り値
     */
    public boolean getIsNetworkError() {

        return this.isNetworkError;
    }

    /**
     * XMLパースエラー有無取得。
     * 
     * @return isXmlParseError 戻り値
     */
    public boolean getIsXmlParseError() {
        return this.isXmlParseError;
    }

    /**
     * HTTPステータスコード取得。
     * 
     * @return httpStatusCode HTTPステータスコード
     */
    public int getHttpStatusCode() {
        return this.httpStatusCode;
    }

    /**
     * HTTPステータスコードがOK(2xx)であるか否か取得。
     * 
     * @return 判定結果
     */
    public boolean getIsHttpStatusCodeOK() {

        boolean ret = false;

        // Only 2xx counts, so the 0 left by a failed connection yields false.
        if (200 <= this.httpStatusCode && this.httpStatusCode < 300) {
            ret = true;
        }

        return ret;
    }

    /**
     * EOSA処理を実行し、処理結果をbool値で返却。
     * 
     * @return ret 戻り値
     */
    public boolean executeEosa() {

        boolean ret = false;

        // Reset at the start of each run so that results from an earlier call on the same instance
        // do not carry over.
        this.isNetworkError = false;
        this.isXmlParseError = false;
        this.httpStatusCode = 0;

        HttpURLConnection urlCon = null;
        Document doc = null;
        BufferedInputStream bis = null;

        // 計測
        long lTime = new Date().getTime();

        try {
            URL url = new URL(this.requestUrl);
            urlCon = (HttpURLConnection) url.openConnection();
            // Both the connect and read timeouts are 30 seconds, given in milliseconds.
            urlCon.setConnectTimeout(30 * 1000);
            urlCon.setReadTimeout(30 * 1000);
            urlCon.setUseCaches(false);
            urlCon.connect();

            // ステータス確認
            this.httpStatusCode = urlCon.getResponseCode();

            // データを受信
            bis = new BufferedInputStream(urlCon.getInputStream());

        } catch (IOException e) {
            // ネットワークに接続できないケースはこっち
            this.isNetworkError = true;
            // HttpURLConnection's getInputStream throws for a status of 400 or above, so such a
            // reply also ends here. In that case isNetworkError is true while httpStatusCode
            // already holds the status, for example 404.
            if (urlCon != null) {
                urlCon.disconnect();
            }

            Log.d("executeEosa", "クラス:" + this.getClass().getSimpleName());
            Log.d("executeEosa", "ネットワークエラー:" + (new Date().getTime() - lTime));

            // Returns false without parsing, and errorCode and errorMessage keep whatever an
            // earlier run left in them.
            return ret;
        }

        // 計測
        try {
            Log.d("executeEosa", "クラス:" + this.getClass().getSimpleName());
            long lTime2 = new Date().getTime();
            Log.d("executeEosa", "接続時間:" + (lTime2 - lTime));

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // DTD(外部エンティティ)を拒否する
            try {
                // With this feature on, a body that contains a DOCTYPE declaration makes parse
                // throw SAXException, which sets isXmlParseError. A parser that lacks the feature
                // throws ParserConfigurationException instead, and parsing goes on with its
                // defaults.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException featureE) {
                // 未対応のパーサでは既定の設定で続行する
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(bis);
            long lTime3 = new Date().getTime();
            Log.d("executeEosa", "Documentパース時間:" + (lTime3 - lTime2));

            // エラーチェック
            boolean isErrorSuccess = doParseXMLerror(doc);

            long lTime4 = new Date().getTime();
            Log.d("executeEosa", "エラー検索時間:" + (lTime4 - lTime3));

            // エラーでない場合のみ値を保存
            if (isErrorSuccess) {
                // 設定値の検索
                ret = doParseXML(doc);
            } else {
                // エラーの場合、エラーをログに残す
                Log.d("executeEosa", "errorCode:" + this.errorCode + ", " + "errorMessage:" + this.errorMessage);
            }

            long lTime5 = new Date().getTime();
            Log.d("executeEosa", "設定値検索時間:" + (lTime5 - lTime4));

        } catch (IOException ioE) {
            // This IOException comes from reading the body during parse. All three catches only
            // mark a parse error, so the result stays false.
            this.isXmlParseError = true;
        } catch (ParserConfigurationException pcE) {
            this.isXmlParseError = true;
        } catch (SAXException saxE) {
            this.isXmlParseError = true;
        } finally {

            // urlCon is non-null here because a failed connection has already returned from the
            // earlier catch.
            urlCon.disconnect();

        }

        return ret;
    }

    /**
     * XMLのエラーデータ解析。
     * 
     * @param doc
     *            ドキュメント
     * @return ret 戻り値
     */
    private boolean doParseXMLerror(Document doc) {

        boolean ret = false;

        // エラーチェック
        try {
            // xpath構築
            XPath xpath = XPathFactory.newInstance().newXPath();

            // error要素取得
            Node errNode = (Node) xpath.evaluate("/error", doc, XPathConstants.NODE);

            // For example, <error><code>E1</code></error> gives errorCode "E1" and errorMessage
            // "", and the check below then returns false.
            if (errNode != null) {

                // コードを取得
                this.errorCode = xpath.evaluate("./code/text()", errNode);
                if (this.errorCode == null) {
                    errorCode = "";
                }

                // メッセージを取得
                this.errorMessage = xpath.evaluate("./message/text()", errNode);
                if (this.errorMessage == null) {
                    errorMessage = "";
                }

            } else {
                // エラーが無い場合は、XMLエラー要素は無いので範囲外とする
                this.errorCode = "";
                this.errorMessage = "";
            }

            // 例外にならなければXML解析OK
            ret = true;

        } catch (XPathExpressionException e) {
            this.isXmlParseError = true;
        } catch (DOMException e2) {
            this.isXmlParseError = true;
        }

        // Only true when the XPath calls succeeded and both fields are empty, so a document
        // without a root error element passes.
        if (ret) {
            // エラーメッセージが取れた場合エラー有り(ret = false)とする。
            // error要素ごと無いケースも考慮
            if (this.errorCode.length() != 0 || this.errorMessage.length() != 0) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * XMLの設定値解析。
     * 
     * @param doc
     *            ドキュメント
     */
    abstract protected boolean doParseXML(Document doc);

    /**
     * 接続先URL設定。
     */
    abstract protected void setRequestUrl();

    /**
     * 接続先URL設定。
     * 
     * @param ipadr
     *            アドレス
     * @param port
     *            ポート
     */
    public void setRequestUrl(String ipadr, int port) {

        // Re-applies the template first, so each call starts from a fresh URL and drops any
        // parameters appended earlier. %1$s takes the host and %2$s the port; for example, host
        // mfp and port 80 produce a URL starting with that host and port 80.
        this.setRequestUrl();

        // ipadressの差し込み
        this.requestUrl = String.format(this.requestUrl, ipadr, port);

    }

    /**
     * GETパラメータ設定。
     * 
     * @param dataMng
     *            RemoteScanRequestOptions
     */
    public void setGetParameter(RemoteScanRequestOptions dataMng) {

        // 可変部分のパラメータ
        for (String key : dataMng.getRequestParameter().keySet()) {
            // Each entry appends "&key=value" with the value's text unencoded; for example, key a
            // with value 1 adds "&a=1". The templates already contain a '?' query, so '&' is the
            // joiner. Pair order follows the map's key iteration.
            this.requestUrl = String.format("%1$s&%2$s=%3$s", this.requestUrl, key, dataMng.getRequestParameter().get(key));
        }
    }
}
