/*
 * Checks that the XML reply holds a SetDeviceContextResponse element under the result root, and
 * supplies the request URL template. Both are AbstractEosa hooks, and no value is read from the
 * reply.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** SetDeviceContextレスポンス取得クラス */
public class SetDeviceContext extends AbstractEosa {

    /**
     * レスポンスXMLをパースします。
     * @param document レスポンスのXML文書
     * @return 正常にパースできた場合true
     */
    @Override
    protected boolean doParseXML(Document document) {
        boolean ret = false;
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
 
            String expression = "/result/SetDeviceContextResponse";

            Node o = (Node)xpath.evaluate(expression, document, XPathConstants.NODE);
            // Only the element's presence counts; its children and text are never read.
            if (o != null) {
                ret = true;
            }
        } catch (XPathExpressionException | DOMException e) {
            // The flag is set only here, so a well-formed reply that lacks the element returns
            // false without it.
            isXmlParseError = true;
        }
        return ret;
    }

    /** リクエストURL指定 */
    @Override
    protected void setRequestUrl(){
        requestUrl = "http://%1$s:%2$s/mfpcommon/SetDeviceContext/v1?res=xml";
    }

}
