/*
 * Points the base request at the ExecuteJob endpoint for remote scan jobs and reads the returned
 * jobId under /result/ExecuteJobResponse. doParseXML runs only after the base class has found no
 * root error element.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * jobIdを取得するためのクラス。
 * 
 */
public class ExecuteJob extends AbstractEosa {
    private String jobId;

    /**
     * jobIdの取得。
     * 
     * @return jobId 戻り値
     */
    public String getJobId() {
        return this.jobId;
    }

    @Override
    protected boolean doParseXML(Document doc) {

        boolean ret = true;

        // xmlのパース
        try {
            // jobId取得
            XPath xpath = XPathFactory.newInstance().newXPath();
            // An absent element evaluates to an empty string. jobId stays null if executeEosa
            // never reached doParseXML.
            this.jobId = xpath.evaluate("/result/ExecuteJobResponse/jobId/text()", doc);
            if (this.jobId == null) {
                this.jobId = "";
            }

        } catch (XPathExpressionException e) {
            // Raising the flag and returning false makes executeEosa report failure.
            this.isXmlParseError = true;
            ret = false;
        } catch (DOMException e2) {
            this.isXmlParseError = true;
            ret = false;
        }

        return ret;
    }

    @Override
    protected void setRequestUrl() {
        // 接続先URL設定
        this.requestUrl = "http://%1$s:%2$s/mfpscan/ExecuteJob/v1?res=xml&reqType=remoteScanJob";
    }

}
