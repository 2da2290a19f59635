/*
 * Obtains a UI session ID from an XML reply. doParseXML reads the uiSessionId text under
 * /result/RequestUISessionIdResponse and stores it for getUISessionId, and setRequestUrl supplies
 * the endpoint template.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * EOSA通信用共通処理
 */
public class RequestUISessionId extends AbstractEosa {

    /**
     * UIセッションID文字列
     */
    private String uiSessionId;

    /**
     * コンストラクタ
     */
    public RequestUISessionId() {
        super();
    }

    /**
     * UIセッションIDの取得
     * @return UIセッションID文字列
     */
    public String getUISessionId() {
        // Returns null until a parse has run.
        return uiSessionId;
    }

    /**
     * XMLドキュメントを解析
     * XMLドキュメントの解析を行うためのサブクラス実装メソッド
     * @param doc 解析するドキュメント
     */
    @Override
    protected boolean doParseXML(Document doc) {

        // Starts true; only an XPath or DOM exception sets isXmlParseError and returns false.
        boolean result = true;

        try {
            // XMLドキュメントの解析を行う
            XPathFactory pathFac = XPathFactory.newInstance();
            XPath path = pathFac.newXPath();

            // UIセッションIDの解析
            String uiSessionId = path.evaluate("/result/RequestUISessionIdResponse/uiSessionId/text()", doc);
            // A reply without the element still returns true with the ID set to an empty string,
            // so an empty ID, not the result, shows that none was found.
            if (uiSessionId == null) {
                uiSessionId = "";
            }
            this.uiSessionId = uiSessionId;

        } catch (XPathExpressionException | DOMException e) {
            // XMLドキュメントの解析に失敗した
            isXmlParseError = true;
            result = false;
        }

        return result;
    }

    /**
     * RequestURLの設定
     */
    @Override
    protected void setRequestUrl() {
        requestUrl = "http://%1$s:%2$s/mfpcommon/RequestUISessionId/v1?res=xml";
    }
}
