/*
 * Reads the jobId text from the XML reply at /result/ResumeJobResponse/jobId and returns it
 * through getJobId. It also supplies the request URL template. Both methods override hooks of
 * AbstractEosa, which also owns the isXmlParseError flag and the requestUrl field.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/** ResumeJobレスポンス取得クラス */
public class ResumeJob extends AbstractEosa {

    /** ジョブID */
    private String jobId;                     // xmlから取得した値を保存
    /**
     * jobId取得
     * @return 現在のjobId
     */
    public String getJobId() {
        // Returns null until doParseXML has assigned a value, and keeps the earlier value if the
        // evaluation threw.
        return jobId;
    }

    /**
     * レスポンスXMLをパースします。
     * @param document レスポンスのXML文書
     * @return 正常にパースできた場合true
     */
    @Override
    protected boolean doParseXML(Document document) {
        boolean ret = true;
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();

            // jobIdタグ要素を指定
            String expression = "/result/ResumeJobResponse/jobId/text()";
            // The string value of an empty node set is an empty string, so a reply without a jobId
            // element gives "" here.
            jobId = xpath.evaluate(expression, document);
            if (jobId == null) {
                // このタグの値が不明の場合
                jobId = "";
            }

        } catch (XPathExpressionException | DOMException e) {
            // Setting the flag lets callers tell a failed evaluation apart from a normal reply;
            // jobId is not reassigned.
            isXmlParseError = true;
            ret = false;
        }
        return ret;
    }

    /** リクエストURL指定 */
    @Override
    protected void setRequestUrl(){
        // The positional placeholders %1$s and %2$s stand in the host and port positions of the
        // URL.
        requestUrl = "http://%1$s:%2$s/mfpscan/ResumeJob/v1?res=xml&reqType=remoteScanJob";
    }

}
