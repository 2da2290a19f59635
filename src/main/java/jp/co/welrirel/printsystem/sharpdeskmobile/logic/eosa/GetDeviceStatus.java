/*
 * Reads device status from the GetDeviceStatus endpoint: the paper size on the platen and on the
 * feeder, the current mode, and the feeder's minimum detectable width and height. The sizes come
 * from the first and then the last original element, and the second pass overwrites whichever
 * source it reports. All values stay as raw strings. Missing ones mostly become empty, but some
 * fields are not reset on every path and can keep values from an earlier call.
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
 * 取得したXML情報からスキャナー設定を取得
 * 
 */
public class GetDeviceStatus extends AbstractEosa {
    /**
     * Set from whichever original entry reports Source "platen", and emptied first whenever the
     * response element exists.
     */
    private String platenPaperSize;
    /**
     * Set from an original entry whose Source is not "platen". It is not cleared when both passes
     * report platen, so it then keeps its earlier value, which is null on a first run.
     */
    private String feederPaperSize;
    private String currentMode;
    private String detectableMinWidth;
    private String detectableMinHeight;

    /**
     * プラテンにポートされた給紙サイズの取得。
     * 
     * @return paperSize 戻り値
     */
    public String getPlatenPaperSize() {
        return this.platenPaperSize;
    }

    /**
     * フィーダーにポートされた給紙サイズの取得。
     * 
     * @return paperSize 戻り値
     */
    public String getFeederPaperSize() {
        return this.feederPaperSize;
    }

    /**
     * 現在のモードコードの取得。
     * 
     * @return currentMode 戻り値
     */
    public String getCurrentMode() {
        return this.currentMode;
    }

    /**
     * 認識できる最小のドキュメント幅を取得。
     * 
     * @return detectableMinWidth 戻り値
     */
    public String getDetectableMinWidth() {
        return this.detectableMinWidth;
    }

    /**
     * 認識できる最小のドキュメント高さを取得。
     * 
     * @return detectableMinHeight 戻り値
     */
    public String getDetectableMinHeight() {
        return this.detectableMinHeight;
    }

    @Override
    protected boolean doParseXML(Document doc) {
        boolean ret = true;

        // xmlのパース
        try {
            // xpath構築
            XPath xpath = XPathFactory.newInstance().newXPath();

            // GetDeviceStatusResponse要素取得
            Node GetDeviceStatusResponseNode = (Node) xpath.evaluate("/result/GetDeviceStatusResponse", doc, XPathConstants.NODE);

            // When the response element is missing, the else branch blanks both sizes and the
            // mode.
            if (GetDeviceStatusResponseNode != null) {
                // 現在のプラテンとフィーダーのパーパーサイズを取得
                // サイズは現在原稿の位置に基づいて取得を試みる

                // 取得されたサイズが、プラテンの物か、フィーダーの物か
                String sourceSrc;

                // プラテンの原稿が無い場合に備え、空文字で初期化
                this.platenPaperSize = "";

                // 現在原稿の位置に基づくサイズ情報取得
                sourceSrc = xpath.evaluate("./original[position()=1]/property[@sys-name='Source']/text()", GetDeviceStatusResponseNode);
                // XPath string evaluation returns "" for a missing node, so sourceSrc is never
                // null, and an original without a Source is treated as feeder.
                String srcSize1 = xpath.evaluate("./original[position()=1]/property[@sys-name='Size']/text()", GetDeviceStatusResponseNode);
                // スキャナーが現在プラテンを選択しているかどうか
                if (sourceSrc.equals("platen")) {
                    // 現在スキャナーがプラテンを選択しているのであれば、プラテンに載せられた原稿の大きさを表す
                    this.platenPaperSize = srcSize1;

                    // サイズ情報が取れなかった場合、空文字を格納
                    if (this.platenPaperSize == null) {
                        this.platenPaperSize = "";
                    }
                } else {
                    // 現在スキャナーがフィーダを選択しているのであれば、フィーダーに載せられた原稿の大きさを表す
                    this.feederPaperSize = srcSize1;

                    // サイズ情報が取れなかった場合、空文字を格納
                    if (this.feederPaperSize == null) {
                        this.feederPaperSize = "";
                    }
                }

                // 最後の原稿の位置に基づくサイズ情報を取得し、上書きする
                sourceSrc = xpath.evaluate("./original[position()=last()]/property[@sys-name='Source']/text()", GetDeviceStatusResponseNode);
                // Example: with originals feeder A4 then platen A3, the first pass sets
                // feederPaperSize to A4 and this pass sets platenPaperSize to A3. With a single
                // original, both passes read the same entry.
                String srcSize2 = xpath.evaluate("./original[position()=last()]/property[@sys-name='Size']/text()", GetDeviceStatusResponseNode);
                // 最後の情報がプラテンの物であれば、プラテンのサイズを上書き
                if (sourceSrc.equals("platen")) {
                    this.platenPaperSize = srcSize2;
                    // サイズ情報が取れなかった場合、空文字を格納
                    if (this.platenPaperSize == null) {
                        this.platenPaperSize = "";
                    }
                } else {
                    // プラテン以外であれば、フィーダーのサイズを上書き
                    this.feederPaperSize = srcSize2;
                    // サイズ情報が取れなかった場合、空文字を格納
                    if (this.feederPaperSize == null) {
                        this.feederPaperSize = "";
                    }
                }

                // scanInfo情報の採取
                // 最低読み取りサイズの取得
                this.detectableMinWidth = xpath.evaluate("./scanInfo/feeder/property[@sys-name='DetectableMinWidth']/text()",
                        GetDeviceStatusResponseNode);
                // Width and height come only from scanInfo/feeder and are kept as text, with ""
                // when absent.
                this.detectableMinHeight = xpath.evaluate("./scanInfo/feeder/property[@sys-name='DetectableMinHeight']/text()",
                        GetDeviceStatusResponseNode);
                // 現在のモードの取得
                this.currentMode = xpath.evaluate("./scanInfo/property[@sys-name='CurrentMode']/text()", GetDeviceStatusResponseNode);

                if (this.currentMode == null) {
                    this.currentMode = "";
                }

            } else {
                // GetDeviceStatusResponseNodeが無い場合も、空文字を格納しておく
                // XMLは用意されているが、中身が無い場合を考慮
                this.platenPaperSize = "";
                // detectableMinWidth and detectableMinHeight are not reset here, so they keep any
                // values from an earlier call.
                this.feederPaperSize = "";
                this.currentMode = "";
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

    /**
     * Only %1$s (host) and %2$s (port) are filled in. Unlike the job requests, this template
     * carries no reqType parameter.
     */
    @Override
    protected void setRequestUrl() {
        // 接続先URL設定
        this.requestUrl = "http://%1$s:%2$s/mfpcommon/GetDeviceStatus/v1?res=xml";
    }

}
