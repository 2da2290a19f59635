/*
 * Confirms that a UI session release was accepted. doParseXML succeeds only when the reply
 * contains a ReleaseUISessionIdResponse element under /result, and setRequestUrl supplies the
 * endpoint template.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * EOSA通信用共通処理
 */
public class ReleaseUISessionId extends AbstractEosa {

    /**
     * コンストラクタ
     * 入力値なし
     */
    public ReleaseUISessionId() {
        super();
    }

    /**
     * XMLドキュメントを解析
     * XMLドキュメントの解析を行うためのサブクラス実装メソッド
     * @param doc 解析するドキュメント
     */
    @Override
    protected boolean doParseXML(Document doc) {

        boolean result = false;

        try {
            // XMLドキュメントの解析を行う
            XPathFactory pathFac = XPathFactory.newInstance();
            XPath path = pathFac.newXPath();

            Node responseCode = (Node) path.evaluate("/result/ReleaseUISessionIdResponse", doc, XPathConstants.NODE);
            // A missing element returns false without setting isXmlParseError, which keeps it
            // distinguishable from a document that XPath could not evaluate.
            if( responseCode != null ){
                result = true;
            }
        } catch (XPathExpressionException | DOMException e) {
            // XMLドキュメントの解析に失敗した
            isXmlParseError = true;
        }

        return result;
    }

    /**
     * RequestURLの設定
     */
    @Override
    protected void setRequestUrl() {
        requestUrl = "http://%1$s:%2$s/mfpcommon/ReleaseUISessionId/v1?res=xml";
    }
}
