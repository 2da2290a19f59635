/*
 * Queries a device's settings over SOAP and keeps the answers for the getters. Callers first
 * choose what to ask for with the three setIsRequest flags, then call execute with a host and a
 * path. execute resets the per-request results and builds a get_information body with one request
 * entry per chosen setting. It posts that body, parses the reply into a DOM, and hands it to
 * doParseXML, which reads back only the values for the chosen groups. Transport problems set
 * isNetworkError and parse problems set isXmlParseError, alongside a false result.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * EOSA通信用MFP Web Servicesクラス
 */
public class MfpIfService {

    /// ネットワークエラーかどうかを判別するフラグ
    private boolean isNetworkError = false;

    /// XMLパースできなかった場合のエラーフラグ
    private boolean isXmlParseError = false;

    // OSA-HTTP設定情報取得リクエストを送るかどうかを判定するフラグ
    private boolean isRequestOsaHttp = false;

    // Print Release接続前判定情報取得リクエストを送るかどうかを判定するフラグ
    private boolean isRequestPrintRelease = false;

    // デバイス名称と設置場所の取得リクエストを送るかどうかを判定するフラグ
    private boolean isRequestNameAndPlace = false;

    // OSA-HTTP設定に設定されているポート番号
    private String osaHttpPort = "";

    // Print Releaseのデータ受信が有効かどうか
    private boolean isPrintReleaseDataReceive = false;

    // ネットワーク経由で取得した機器のデバイス名称
    private String productName = "";

    // ネットワーク経由で取得した機器の設置場所
    private String settingPlace = "";

    /**
     * OSA-HTTP設定情報取得リクエストを送るかどうかを取得する
     * @return boolean -> true,false
     */
    public boolean getIsRequestOsaHttp() {
        return  isRequestOsaHttp;
    }
    /**
     * OSA-HTTP設定情報取得リクエストを送るかどうかを設定する
     * @param ret 判定する値
     */
    public void setIsRequestOsaHttp(boolean ret) {
        isRequestOsaHttp = ret;
    }

    /**
     * Print Release接続前判定リクエストを送るかどうかを取得する
     * @return boolean -> true,false
     */
    public boolean getIsRequestPrintRelease() {
        return  isRequestPrintRelease;
    }
    /**
     * Print Release接続前判定リクエストを送るかどうかを設定する
     * @param ret 判定する値
     */
    public void setIsRequestPrintRelease(boolean ret) {
        isRequestPrintRelease = ret;
    }

    /**
     * デバイス名称と設置場所の取得リクエストを送るかどうかを取得する
     * @return boolean -> true,false
     */
    public boolean getIsRequestNameAndPlace() {
        return  isRequestNameAndPlace;
    }
    /**
     * デバイス名称と設置場所の取得リクエストを送るかどうかを設定する
     * @param ret 判定する値
     */
    public void setIsRequestNameAndPlace(boolean ret) {
        isRequestNameAndPlace = ret;
    }

    /**
     * 実行結果（通信状態異常）を取得する
     * @return boolean -> true,false
     */
    public boolean getIsNetworkError() {
        return  isNetworkError;
    }

    /**
     * XMLパース異常を取得する
     * @return boolean -> true,false
     */
    public boolean getIsXmlParseError() {
        return  isXmlParseError;
    }

    /**
     * 取得したOSA-HTTPポートの状態を取得する
     * @return String -> OSA-HTTPポート、有効無効に関わらずいずれかのポートが存在している場合、 OSA-HTTPポート情報
     *                   上記以外 -> 空文字列
     */
    public String getOsaHttpPort() {
        return  osaHttpPort;
    }

    /**
     * Print Releaseのデータ受信が有効かどうかを取得する
     * @return boolean -> true,false
     */
    public boolean getIsPrintReleaseDataReceive() {
        return  isPrintReleaseDataReceive;
    }

    /**
     * 取得した機器のデバイス名称を取得する
     * @return String -> 取得した機器のデバイス名称
     */
    public String getProductName() {
        return  productName;
    }

    /**
     * 取得した機器の設置場所を取得する
     * @return String -> 取得した機器の設置場所
     */
    public String getSettingPlace() {
        return  settingPlace;
    }

    /**
     * SOAPリクエストを送信し、応答のXMLドキュメントの解析を行う
     * @param host
     * @param path
     * @return true -> 成功,false -> 通信エラー、XMLパースエラー
     */
    public boolean execute(String host, String path) {
        // With no group chosen, nothing is sent and false is returned before the flags are reset,
        // so results from an earlier call stay readable.
        if (!isRequestOsaHttp && !isRequestPrintRelease && !isRequestNameAndPlace) {
            return false;
        }

        // リクエスト単位のフラグ・返却値を初期化する
        this.isNetworkError = false;
        // Reset here so that each call reports only its own outcome; a group that was not
        // requested keeps these empty or false values.
        this.isXmlParseError = false;
        this.osaHttpPort = "";
        this.isPrintReleaseDataReceive = false;
        this.productName = "";
        this.settingPlace = "";

        // SOAPリクエストボディの構築
        String body;
        StringBuilder builder = new StringBuilder();
        builder.append("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>");
        builder.append("\r\n");
        builder.append("<soap:Body>");
        builder.append("\r\n");
        builder.append("<get_information xmlns='urn:schemas-sharp-jp:service:mfp-1-1'>");
        builder.append("\r\n");
        builder.append("\t<requests>");
        builder.append("\r\n");

        // 情報を取得するOSA-HTTPポート、PrintRelease、デバイス名称と設置場所の設定
        if (isRequestOsaHttp) {
            // The OSA-HTTP group asks for four settings, but doParseXML reads back only the
            // osa-http-port value.
            builder.append("\t\t<request>/system-setting/network/security/service-control/osa-http</request>");
            builder.append("\r\n");
            builder.append("\t\t<request>/system-setting/network/security/service-control/osa-http-port</request>");
            builder.append("\r\n");
            builder.append("\t\t<request>/system-setting/network/security/service-control/osa-https</request>");
            builder.append("\r\n");
            builder.append("\t\t<request>/system-setting/network/security/service-control/osa-https-port</request>");
            builder.append("\r\n");
        }
        if (isRequestPrintRelease) {
            builder.append("\t\t<request>/system-setting/admin-setting/print/printrelease/data-receive</request>");
            builder.append("\r\n");
        }
        if (isRequestNameAndPlace) {
            builder.append("\t\t<request>/system-status/device/machine-config/modelName</request>");
            builder.append("\r\n");
            builder.append("\t\t<request>/system-status/device/machine-config/location</request>");
            builder.append("\r\n");
        }

        builder.append("\t</requests>");
        builder.append("\r\n");
        builder.append("</get_information>");
        builder.append("\r\n");
        builder.append("</soap:Body></soap:Envelope>");
        body = builder.toString();

        // host and path are joined with no separator, so path needs its own leading slash and any
        // port must be part of host.
        String url = String.format("http://%1$s%2$s", host, path);

        // POSTリクエスト送信
        BufferedInputStream inputStream;
        HttpURLConnection httpConnection = null;
        try {
            URL connection = new URL(url);
            httpConnection = (HttpURLConnection) connection.openConnection();

            // A connect or read taking longer than 30000 ms throws an IOException, which is
            // handled below as a network error.
            httpConnection.setConnectTimeout(30000);
            httpConnection.setReadTimeout(30000);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("SOAPAction", "POST");        // HTTP要求のフィールドを設定する。
            httpConnection.setDoOutput(true); // コネクションをOutput用に設定
            httpConnection.setDoInput(true); // コネクションをInput用に設定
            httpConnection.setUseCaches(false); // コネクションキャッシュ無効化

            // POST送信
            OutputStreamWriter osw = new OutputStreamWriter (httpConnection.getOutputStream(), "UTF-8");
            // The body is written as UTF-8 and the writer is closed before the response is read.
            osw.write(body);
            osw.flush();
            osw.close();

            // 受信
            inputStream = new BufferedInputStream(httpConnection.getInputStream());

        } catch (IOException e) {
            // Covers IOException from opening the connection, writing the body or getting the
            // response stream; HttpURLConnection also throws it when getInputStream meets an HTTP
            // error status.
            this.isNetworkError = true;
            if( httpConnection != null)
                httpConnection.disconnect();

            return false;
        }

        try {
            // Documentオブジェクトにパース
            DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
            // Turns off external general entities, external parameter entities and external DTD
            // loading before the reply is parsed. Features a parser does not recognise are skipped
            // instead of failing the call.
            setFeatureIfSupported(dbFac, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(dbFac, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(dbFac, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbFac.newDocumentBuilder();
            Document doc = db.parse(inputStream);

            // The finally block still disconnects before this value reaches the caller.
            return doParseXML(doc);

        } catch (SAXException | IOException | ParserConfigurationException e) {
            // XMLパース失敗
            this.isXmlParseError = true;

        } finally {
            // Runs on every path once a response stream was obtained, including parse failures and
            // a successful return.
            httpConnection.disconnect();
        }

        // Reached only after a SAX, IO or parser configuration exception has set isXmlParseError.
        return false;
    }

    /**
     * パーサーの機能を設定する（未対応の機能は設定しない）
     * @param factory 設定対象のファクトリ
     * @param feature 機能名
     * @param value 設定値
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            // setFeature throws ParserConfigurationException for an unsupported feature;
            // swallowing it leaves that parser's default in place.
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // 未対応の機能
        }
    }

    /**
     * XMLドキュメントの解析を行う
     * @param doc ドキュメント
     * @return true -> 解析成功,false -> 解析失敗
     */
    private boolean doParseXML(Document doc) {
        // Starts true; only an XPath or DOM exception turns it false.
        boolean result = true;

        try {
            XPathFactory pathFac = XPathFactory.newInstance();
            XPath path = pathFac.newXPath();

            // OSA-HTTPポート設定の取得
            if (this.isRequestOsaHttp) {
                // ポート設定の取得
                String osaHttpPort = path.evaluate("/Envelope/Body/get_informationResponse/responses/response/value/osa-http-port/text()", doc);
                // The XPath string value is the text of the first matching node, or empty when
                // nothing matches. The local variable shadows the field, hence this.osaHttpPort
                // below.
                if (osaHttpPort == null) {
                    osaHttpPort = "";
                }
                this.osaHttpPort = osaHttpPort;
            }

            // オプション有効状態の取得
            if (this.isRequestPrintRelease) {
                // オプション有効状態の取得
                String dataReceiveString = path.evaluate("/Envelope/Body/get_informationResponse/responses/response/value/data-receive/text()", doc);
                if (dataReceiveString == null) {
                    dataReceiveString = "";
                }
                // Only the exact lowercase string enable counts as enabled; anything else,
                // including an empty match, gives false.
                this.isPrintReleaseDataReceive = "enable".equals(dataReceiveString);
            }

            // デバイス名称と設置場所の取得
            if (this.isRequestNameAndPlace) {
                {
                    // デバイス名称の取得.
                    String string = path.evaluate("/Envelope/Body/get_informationResponse/responses/response/value/modelName/text()", doc);
                    // Same empty-string fallback as the port, so productName is empty when
                    // modelName is absent.
                    if (string == null) {
                        string = "";
                    }
                    this.productName = string;
                }
                {
                    // 設置場所の取得
                    String string = path.evaluate("/Envelope/Body/get_informationResponse/responses/response/value/location/address/text()", doc);
                    // The location is read from its nested address element, not from the location
                    // element's own text.
                    if (string == null) {
                        string = "";
                    }
                    this.settingPlace = string;
                }
            }
        } catch (XPathExpressionException | DOMException e) {
            // XMLドキュメントの解析に失敗した
            this.isXmlParseError = true;
            // Values stored before the exception stay set in their fields.
            result = false;
        }

        return result;
    }
}
