/*
 * Reads the scan settings a device allows for a remote scan job from an XML reply and gathers them
 * into one RemoteScanOptions. doParseXML walks each property element under the response's complex
 * node and uses its sys-name attribute to choose an option object. It then hands the node to one
 * of two helpers: createRemoteScanListTypeOptions for keyed choices, or
 * createRemoteScanIntegerTypeOptions for numeric ranges. Each helper fills the option object it is
 * given and returns that same object, which is then stored through the matching setter on options.
 * Callers read the gathered result through getOptions after parsing, and setRequestUrl stores the
 * endpoint template in the inherited requestUrl field.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import android.content.Context;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ColorModeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.CompressionOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.CompressionRatioOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.DuplexDirOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.DuplexModeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ExposureLevelOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ExposureModeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.FileFormatOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.FtpUrlTypeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OCRAccuracyOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OCRLanguageOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OCROutputFontOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OriginalSizeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OriginalSourceOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.PagesPerFileOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanBoolTypeOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanIntegerTypeOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanListTypeOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ResolutionOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RotationOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.SendSizeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.SpecialModeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.TransferProtocolOption;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EOSA通信用共通処理
 */
public class GetJobSettableElements extends AbstractEosa {
    /** 取得したオプション値 */
    private final RemoteScanOptions options;

    /**
     * Kept so that each option object built during parsing can receive the same Context that was
     * passed to the constructor.
     */
    private final Context context;

    /**
     * コンストラクタ
     */
    public GetJobSettableElements(Context _context) {
        super();

        context = _context;
        // The options object is created once here and reused by every later parse. Setters are
        // called only for properties present in a reply, so a property missing from a later reply
        // keeps what an earlier parse stored.
        options = new RemoteScanOptions(context);
    }

    /**
     * 取得したオプション値を取得する
     * @return 設定値
     */
    public RemoteScanOptions getOptions(){
        // Returns the same instance on every call, because the final options field is never
        // rebuilt.
        return options;
    }

    /**
     * XMLドキュメントを解析
     * XMLドキュメントの解析を行うためのサブクラス実装メソッド
     * @param doc 解析するドキュメント
     */
    @Override
    protected boolean doParseXML(Document doc) {
        // Starts false, so an XPath or DOM failure below returns false. It becomes true once the
        // loop finishes, even when the reply holds no property elements and options is left
        // unchanged.
        boolean result = false;

        try {
            XPathFactory pathFac = XPathFactory.newInstance();
            XPath path = pathFac.newXPath();

            // Selects every property under
            // /result/GetJobSettableElementsResponse/xml-doc-out/complex. An empty node set skips
            // the loop and the method still succeeds.
            NodeList propertyNodeList = (NodeList) path.evaluate("/result/GetJobSettableElementsResponse/xml-doc-out/complex/property", doc, XPathConstants.NODESET);
            for (int i = 0; i < propertyNodeList.getLength(); i++) {
                // sysname stays null when the sys-name attribute is absent. Because equals is
                // called on the string constants below, a null or unrecognised name matches no
                // branch and that property is ignored.
                String sysname = null;
                if (propertyNodeList.item(i).getAttributes().getNamedItem("sys-name") != null) {
                    Node sysNameAttribute = propertyNodeList.item(i).getAttributes().getNamedItem("sys-name");
                    sysname = sysNameAttribute.getNodeValue();
                }

                // Each branch builds a fresh option object for one known property and routes the
                // node to a helper by its kind. ExposureLevel and PagesPerFile go to the
                // integer-range helper; every other listed name goes to the list helper.
                if ("ColorMode".equals(sysname)) {
                    ColorModeOption colorModeOption = new ColorModeOption( context );
                    options.setColorModeOption(createRemoteScanListTypeOptions(colorModeOption, propertyNodeList.item(i)));

                } else if("OriginalSize".equals(sysname)) {
                    OriginalSizeOption originalSizeOption = new OriginalSizeOption(context);
                    options.setOriginalSizeOption(createRemoteScanListTypeOptions(originalSizeOption, propertyNodeList.item(i)));

                } else if("SendSize".equals(sysname)){
                    SendSizeOption sendSizeOption = new SendSizeOption(context);
                    options.setSendSizeOption(createRemoteScanListTypeOptions(sendSizeOption, propertyNodeList.item(i)));

                } else if("Resolution".equals(sysname)) {
                    ResolutionOption resolutionOption = new ResolutionOption(context);
                    options.setResolutionOption(createRemoteScanListTypeOptions(resolutionOption, propertyNodeList.item(i)));

                } else if("ExposureMode".equals(sysname)) {
                    ExposureModeOption exposureModeOption = new ExposureModeOption(context);
                    options.setExposureModeOption(createRemoteScanListTypeOptions(exposureModeOption, propertyNodeList.item(i)));

                } else if("ExposureLevel".equals(sysname)) {
                    // Built without a Context, unlike the list-type option objects.
                    ExposureLevelOption exposureLevelOption = new ExposureLevelOption();
                    options.setExposureLevelOption(createRemoteScanIntegerTypeOptions(exposureLevelOption, propertyNodeList.item(i)));

                } else if("DuplexMode".equals(sysname)) {
                    DuplexModeOption duplexModeOption = new DuplexModeOption(context);
                    options.setDuplexModeOption(createRemoteScanListTypeOptions(duplexModeOption, propertyNodeList.item(i)));

                } else if("DuplexDir".equals(sysname)) {
                    DuplexDirOption duplexDirOption = new DuplexDirOption(context);
                    options.setDuplexDirOption(createRemoteScanListTypeOptions(duplexDirOption, propertyNodeList.item(i)));

                } else if("Compression".equals(sysname)) {
                    CompressionOption compressionOption = new CompressionOption(context);
                    options.setCompressionOption(createRemoteScanListTypeOptions(compressionOption, propertyNodeList.item(i)));

                } else if("CompressionRatio".equals(sysname)) {
                    CompressionRatioOption compressionRatioOption = new CompressionRatioOption(context);
                    options.setCompressionRatioOption(createRemoteScanListTypeOptions(compressionRatioOption, propertyNodeList.item(i)));

                } else if("FileFormat".equals(sysname)) {
                    FileFormatOption fileFormatOption = new FileFormatOption(context);
                    options.setFileFormatOption(createRemoteScanListTypeOptions(fileFormatOption, propertyNodeList.item(i)));

                } else if("SpecialMode".equals(sysname)) {
                    SpecialModeOption specialModeOption = new SpecialModeOption(context);
                    options.setSpecialModeOption(createRemoteScanListTypeOptions(specialModeOption, propertyNodeList.item(i)));

                } else if("PagesPerFile".equals(sysname)) {
                    PagesPerFileOption pagesPerFileOption = new PagesPerFileOption();
                    options.setPagesPerFileOption(createRemoteScanIntegerTypeOptions(pagesPerFileOption, propertyNodeList.item(i)));

                } else if("Rotation".equals(sysname)) {
                    RotationOption rotationOption = new RotationOption(context);
                    options.setRotationOption(createRemoteScanListTypeOptions(rotationOption, propertyNodeList.item(i)));

                } else if("OriginalSource".equals(sysname)) {
                    OriginalSourceOption originalSourceOption = new OriginalSourceOption(context);
                    options.setOriginalSourceOption(createRemoteScanListTypeOptions(originalSourceOption, propertyNodeList.item(i)));

                } else if("UseOCR".equals(sysname)) {
                    // The list helper returns the very object passed in, so casting its result
                    // back to RemoteScanBoolTypeOptions always holds.
                    RemoteScanBoolTypeOptions useOCROption = new RemoteScanBoolTypeOptions(context);
                    options.setUseOCROption((RemoteScanBoolTypeOptions)createRemoteScanListTypeOptions(useOCROption, propertyNodeList.item(i)));

                } else if("OCRLanguage".equals(sysname)) {
                    OCRLanguageOption ocrLanguageOption = new OCRLanguageOption(context);
                    options.setOCRLanguageOption(createRemoteScanListTypeOptions(ocrLanguageOption, propertyNodeList.item(i)));

                } else if("OCROutputFont".equals(sysname)) {
                    OCROutputFontOption ocrOutputFontOption = new OCROutputFontOption(context);
                    // The cast holds for the same reason: the helper returns its own argument,
                    // which is an OCROutputFontOption.
                    options.setOCROutputFontOption((OCROutputFontOption)createRemoteScanListTypeOptions(ocrOutputFontOption, propertyNodeList.item(i)));

                } else if("CorrectImageRotation".equals(sysname)) {
                    RemoteScanBoolTypeOptions correctImageRotationOption = new RemoteScanBoolTypeOptions(context);
                    // Same pattern as UseOCR. A fresh boolean-type option is parsed by the list
                    // helper and cast back.
                    options.setCorrectImageRotationOption((RemoteScanBoolTypeOptions)createRemoteScanListTypeOptions(correctImageRotationOption, propertyNodeList.item(i)));

                } else if("ExtractFileName".equals(sysname)) {
                    RemoteScanBoolTypeOptions extractFileNameOption = new RemoteScanBoolTypeOptions(context);
                    options.setExtractFileNameOption((RemoteScanBoolTypeOptions)createRemoteScanListTypeOptions(extractFileNameOption, propertyNodeList.item(i)));

                } else if("TransferProtocol".equals(sysname)) {
                    TransferProtocolOption transferProtocolOption = new TransferProtocolOption(context);
                    options.setTransferProtocolOption(createRemoteScanListTypeOptions(transferProtocolOption, propertyNodeList.item(i)));

                } else if("FtpUrlType".equals(sysname)) {
                    FtpUrlTypeOption ftpUrlTypeOption = new FtpUrlTypeOption(context);
                    options.setFtpUrlTypeOption(createRemoteScanListTypeOptions(ftpUrlTypeOption, propertyNodeList.item(i)));

                } else if("OCRAccuracy".equals(sysname)) {
                    OCRAccuracyOption ocrAccuracyOption = new OCRAccuracyOption(context);
                    options.setOCRAccuracyOption(createRemoteScanListTypeOptions(ocrAccuracyOption, propertyNodeList.item(i)));
                }
            }

            // Reached only when no XPath or DOM exception was thrown. On such an exception, the
            // inherited isXmlParseError flag is set instead and result stays false.
            result = true;

        } catch (XPathExpressionException | DOMException e) {
            // 例外
            isXmlParseError = true;

        }

        return result;
    }

    /**
     * RemoteScanListTypeのパースを行う
     * @param remoteScanListTypeOptions 値を設定するオプション
     * @param propertyNode 解析するプロパティノード
     * @return 値を設定したオプション
     */
    private RemoteScanListTypeOptions createRemoteScanListTypeOptions(RemoteScanListTypeOptions remoteScanListTypeOptions, Node propertyNode) {

        //XMLの読み取りに成功した場合、各要素を設定値に設定する
        for (int i = 0; i < propertyNode.getChildNodes().getLength(); i++) {
            // Looks only at direct children of the property node; whitespace text nodes are named
            // #text and fall through both checks. Each value child goes to setDefaultKey in
            // document order, and each allowed child of an allowedValueList goes to addCapableKey.
            // Example: a value of X with allowed entries X and Y gives setDefaultKey("X"), then
            // addCapableKey("X") and addCapableKey("Y").
            Node propertyNodeDataType = propertyNode.getChildNodes().item(i);
            // 設定値の読み取り
            if (propertyNodeDataType.getNodeName().equals("value")) {
                // The text content is passed unchanged, so any surrounding whitespace inside the
                // element stays in the key.
                remoteScanListTypeOptions.setDefaultKey(propertyNodeDataType.getTextContent());
            } else if (propertyNodeDataType.getNodeName().equals("allowedValueList")) {
                for (int j = 0; j < propertyNodeDataType.getChildNodes().getLength(); j++) {
                    // Only children named allowed are added; any other child of allowedValueList
                    // is skipped.
                    if (propertyNodeDataType.getChildNodes().item(j).getNodeName().equals("allowed")) {
                        remoteScanListTypeOptions.addCapableKey(propertyNodeDataType.getChildNodes().item(j).getTextContent());
                    }
                }
            }
        }

        // Returns the same object it received, which lets the caller cast the result back to the
        // argument's own subtype.
        return remoteScanListTypeOptions;
    }


    /**
     * RemoteScanIntegerListTypeのパースを行う
     * @param remoteScanIntegerTypeOptions 値を設定するオプション
     * @param propertyNode 解析するプロパティノード
     * @return 値を設定したオプション
     */
    private RemoteScanIntegerTypeOptions createRemoteScanIntegerTypeOptions(RemoteScanIntegerTypeOptions remoteScanIntegerTypeOptions, Node propertyNode) {

        //XMLの読み取りに成功した場合、各要素を設定値に設定する
        for (int i = 0; i < propertyNode.getChildNodes().getLength(); i++) {
            // Reads the min and max constraints from appInfo and the default from value. Children
            // with other names, including whitespace text nodes, are skipped.
            Node propertyNodeDataType = propertyNode.getChildNodes().item(i);
            // 制約情報の読み取り
            if (propertyNodeDataType.getNodeName().equals("appInfo")) {
                for (int j = 0; j < propertyNodeDataType.getChildNodes().getLength(); j++) {
                    try {
                        // Each appInfo child is handled inside its own try, so a bad constraint is
                        // skipped while the remaining children are still read.
                        Node appInfoMemberNode = propertyNodeDataType.getChildNodes().item(j);

                        // Only hasConstraint elements that carry a name attribute are read. The
                        // name chooses minValue or maxValue, and any other name is ignored.
                        if (appInfoMemberNode.getNodeName().equals("hasConstraint") &&
                                appInfoMemberNode.getAttributes().getNamedItem("name") != null)
                        {
                            // 制約情報の読み取り
                            String sysName = appInfoMemberNode.getAttributes().getNamedItem("name").getNodeValue();

                            // 制約情報を設定値に設定する
                            if (sysName.equals("minValue")) {
                                // Integer.parseInt does not trim, so text such as " 5" throws
                                // NumberFormatException and leaves the minimum unset. Example: a
                                // hasConstraint named minValue with text -5 gives
                                // setMinimumValue(-5).
                                int minValue = Integer.parseInt(appInfoMemberNode.getTextContent());

                                remoteScanIntegerTypeOptions.setMinimumValue(minValue);

                            } else if (sysName.equals("maxValue")) {
                                // Same parsing rule as the minimum: text that is not a plain
                                // decimal int leaves the maximum unset.
                                int maxValue = Integer.parseInt(appInfoMemberNode.getTextContent());

                                remoteScanIntegerTypeOptions.setMaximumValue(maxValue);

                            }
                        }
                    } catch (NumberFormatException e) {
                        // 整数に変換できなかった
                    } catch (DOMException e) {
                    }
                }
            }
            // 設定値の読み取り
            else if (propertyNodeDataType.getNodeName().equals("value")) {
                try {
                    // An empty value, or one outside int range, leaves the default unset without
                    // failing the parse.
                    int defaultValue = Integer.parseInt(propertyNodeDataType.getTextContent());
                    remoteScanIntegerTypeOptions.setDefaultValue(defaultValue);

                } catch (NumberFormatException e) {
                    // 整数に変換できなかった
                }
            }
        }

        // Returns the same object it received, filled with whatever constraints and default parsed
        // successfully.
        return remoteScanIntegerTypeOptions;
    }

    /**
     * RequestURLの設定
     */
    @Override
    protected void setRequestUrl() {
        // %1$s and %2$s are positional String.format placeholders, one on each side of the colon.
        requestUrl = "http://%1$s:%2$s/mfpscan/GetJobSettableElements/v1?res=xml&reqType=remoteScanJob";
    }
}
