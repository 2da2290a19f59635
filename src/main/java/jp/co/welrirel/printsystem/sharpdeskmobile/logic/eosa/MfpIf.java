/*
 * Reads a device description document and turns it into capability flags and a service URL.
 * doParseXML finds named variables under /mfp-description/variables, each selected by the text of
 * its name child, and sets a flag from their value entries. The serviceURL element supplies the
 * URL. The getters expose these results after parsing, and setRequestUrl stores the fixed document
 * path as a template.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * EOSA通信用MFP Web Servicesクラス
 */
public class MfpIf extends AbstractEosa {
    /// MFPがリモートスキャンに対応しているか
    private boolean isCapableRemoteScan = false;

    /// URL
    private String serviceURL = "";

    /// リモートスキャン種類がNovaLightか
    private boolean isNovaLight = false;

    /// NetScanが有効のとき true,無効のとき false
    private boolean isNetScan = true;

    /// Office Direct Printが有効の時 true,無効の時 false
    private boolean isOfficeDirectPrint = false;

    /// Print Releaseが有効の時 true,無効の時 false
    private boolean isPrintRelease = false;


    /**
     * MFPがリモートスキャンに対応しているか
     * @return boolean -> true,false
     */
    public boolean getIsCapableRemoteScan() {
        return  isCapableRemoteScan;
    }

    public String getServiceURL() {
        return  serviceURL;
    }

    /*
     * リモートスキャン種類がNovaLightかどうか
     * @return デバイスがNovaLight対応の場合はtrue、非対応の場合はfalseを返却
     */
    public boolean getIsNovaLight() {
        return  isNovaLight;
    }

    public boolean getIsNetScan() {
        return  isNetScan;
    }

    public boolean getIsOfficeDirectPrint() {
        return  isOfficeDirectPrint;
    }

    public boolean getIsPrintRelease() {
        return  isPrintRelease;
    }

    /**
     * コンストラクタ
     */
    public MfpIf() {
        super();
        // Clears requestUrl to an empty string; the actual template is stored only by
        // setRequestUrl.
        requestUrl = "";
    }

    /**
     * XMLドキュメントを解析
     * XMLドキュメントの解析を行うためのサブクラス実装メソッド
     * @param doc 解析するドキュメント
     */
    @Override
    protected boolean doParseXML(Document doc) {
        // None of the flags is reset here. On a reused instance, a later parse can therefore only
        // turn isCapableRemoteScan, isNovaLight, isOfficeDirectPrint and isPrintRelease on, or
        // turn isNetScan off.
        boolean result = false;

        try {
            XPathFactory pathFac = XPathFactory.newInstance();
            XPath path = pathFac.newXPath();

            // デバイスが対応しているリモートスキャン種別の取得
            // 2が取得できたらリモートスキャン対応,3が取得できたらNovaLight
            NodeList nodelist = (NodeList) path.evaluate("/mfp-description/variables/variable/name[text()=\"mobile-if\"]/../values/value", doc, XPathConstants.NODESET);
            // Every value of the mobile-if variable is checked. A device listing both 2 and 3 ends
            // with isCapableRemoteScan and isNovaLight both true, and any other value changes
            // nothing.
            for (int i = 0; i < nodelist.getLength(); i++) {

                // Only trailing CR and LF characters are stripped, so a value followed by a space,
                // such as "2 ", does not match.
                String targetString = nodelist.item(i).getTextContent().replaceAll("[\r\n]+$", "");

                if (targetString.toLowerCase().equals("2")) {
                    isCapableRemoteScan = true;
                }else if (targetString.toLowerCase().equals("3")){
                    // novalight
                    isNovaLight = true;
                }

            }

            // MFP URLの取得
            String url = path.evaluate("/mfp-description/serviceURL/text()", doc);
            // String evaluation yields an empty string when serviceURL is absent, and the null
            // branch keeps the field non-null either way.
            if (url != null) {
                serviceURL = url;

            } else {
                // MFPのURLが取得できない場合は空文字
                serviceURL = "";
            }

            // NetScan有効無効状態の取得
            // falseが取得できたら無効、それ以外は有効
            NodeList netScannodelist = (NodeList) path.evaluate("/mfp-description/variables/variable/name[text()=\"netscan\"]/../values/value", doc, XPathConstants.NODESET);
            // NetScan stays enabled unless some value equals false, ignoring case; a missing
            // netscan variable keeps the default true. Example: FALSE followed by a line break is
            // trimmed to FALSE, lowercased to false, and clears the flag.
            for (int i = 0; i < netScannodelist.getLength(); i++) {
                String targetString = netScannodelist.item(i).getTextContent().replaceAll("[\r\n]+$", "");
                if (targetString.toLowerCase().equals("false")) {
                    isNetScan = false;
                    break;
                }
            }

            // OOXMLPrint有効無効状態の取得
            NodeList ooxmlPrintnodelist = (NodeList) path.evaluate("/mfp-description/variables/variable/name[text()=\"ooxml-print\"]/../values/value", doc, XPathConstants.NODESET);
            // Office Direct Print is the reverse of NetScan: off by default and turned on by the
            // first value equal to true, ignoring case.
            for (int i = 0; i < ooxmlPrintnodelist.getLength(); i++) {
                String targetString = ooxmlPrintnodelist.item(i).getTextContent().replaceAll("[\r\n]+$", "");
                if (targetString.toLowerCase().equals("true")) {
                    isOfficeDirectPrint = true;
                    break;
                }
            }

            // PrintRelease有効無効状態の取得
            NodeList printReleasenodelist = (NodeList) path.evaluate("/mfp-description/variables/variable/name[text()=\"printrelease\"]/../values/value", doc, XPathConstants.NODESET);
            // Print Release follows the same rule as Office Direct Print: off unless a value
            // equals true, ignoring case.
            for (int i = 0; i < printReleasenodelist.getLength(); i++) {
                String targetString = printReleasenodelist.item(i).getTextContent().replaceAll("[\r\n]+$", "");
                if (targetString.toLowerCase().equals("true")) {
                    isPrintRelease = true;
                    break;
                }
            }

            // Reached only without an exception. Flags set before an exception keep their values,
            // so only the result and isXmlParseError show the failure.
            result = true;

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
        // %1$s and %2$s are positional String.format placeholders on each side of the colon.
        requestUrl = "http://%1$s:%2$s/mfpif.xml";
    }
}
