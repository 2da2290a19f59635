/*
 * Parses a job status reply into two strings, the job status and the skipped page count, and
 * supplies the endpoint template for that request. doParseXML reads both values from
 * /result/GetJobStatusResponse and stores them for getStatus and getSkippedPageCount.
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
public class GetJobStatus extends AbstractEosa {

    /// ステータス
    private String status;

    /// 省略されたページ数
    private String skippedPageCount;

    /**
     * ステータスを取得
     * @return 状態リクエスト成功時：要求時のステータス、失敗時:空文字("")
     */
    public String getStatus() {
        // Returns null until doParseXML has run; after that it returns the parsed status, or
        // whatever setStatus last stored.
        return status;
    }

    /**
     * ステータスを設定
     * @param ret 設定する値
     */
    public void setStatus(String ret) {
        status = ret;
    }

    /**
     * 省略されたページ数を取得。
     * @return 状態リクエスト成功時：省略されたページ数、失敗時:空文字("")
     */
    public String getSkippedPageCount() {
        return skippedPageCount;
    }



    /**
     * XMLドキュメントを解析
     * @param doc 解析するドキュメント
     */
    @Override
    protected boolean doParseXML(Document doc) {
        // Starts true, so a reply without the response element still counts as success, with both
        // fields set to empty strings. Only an XPath or DOM exception sets isXmlParseError and
        // returns false.
        boolean result = true;

        try {
            // XMLドキュメントの解析を行う
            XPathFactory pathFac = XPathFactory.newInstance();
            XPath path = pathFac.newXPath();
            Node responseCode = (Node) path.evaluate("/result/GetJobStatusResponse", doc, XPathConstants.NODE);
            if( responseCode != null ){
                // XPath string evaluation of a missing child gives an empty string, and the null
                // check keeps the field non-null either way.
                status = path.evaluate("./status/text()", responseCode);
                if (status == null) {
                    status = "";
                }

                skippedPageCount = path.evaluate("./skippedPageCount/text()", responseCode);
                if ( skippedPageCount == null ) {
                    skippedPageCount = "";
                }
            }else{
                status = "";
                skippedPageCount = "";
            }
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
        requestUrl = "http://%1$s:%2$s/mfpscan/GetJobStatus/v1?res=xml&reqType=remoteScanJob";
    }
}
