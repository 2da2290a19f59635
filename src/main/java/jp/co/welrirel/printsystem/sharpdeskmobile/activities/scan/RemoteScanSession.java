/*
 * Process-wide singleton holding remote scan state: the MFP's option set, the job settings the
 * option screens edit, and the session ID, job ID and detected sizes. setDefaultOptions loads the
 * job settings from RemoteScanData and saveRemoteScanData writes the same settings back; options,
 * IDs and detected or minimum sizes stay outside that round trip. Derived getters combine settings
 * with options: long originals force monochrome, the original size list grows with app and custom
 * sizes when manual sizes are accepted, and isNotSizeCapableOptions checks the chosen sizes.
 * Methods that read options need setOptions to have been called first.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.RemoteScanData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanOptions;

/**
 * Remote scan state shared by the scan screen and its option screens: the options the MFP
 * offers, the values chosen for the next job, and the MFP's session, job and detected sizes.
 */
public class RemoteScanSession {

    /**
     * Created eagerly and never replaced, so the values survive moving between screens for the
     * life of the process.
     */
    private static final RemoteScanSession instance = new RemoteScanSession();

    /** Original sizes the app adds; each is sent to the MFP as a manual size. */
    private static final List<String> APP_SIZES = Arrays.asList("MeishiSize", "LSize", "2LSize", "CardSize");
    /** Original sizes sent with the send size "auto" whatever the session holds. */
    private static final List<String> AUTO_SEND_SIZES = Arrays.asList("long", "japanese_postcard_a6", "business_card", "photo_l");

    /** MFPから取得した設定可能項目(未取得の場合null) */
    private RemoteScanOptions options;

    /** UIセッションID */
    private String uiSessionId;
    /** ジョブID */
    private String jobId;
    /** 原稿台の検知サイズ(null:未取得) */
    private String platenDetectSize;
    /** フィーダーの検知サイズ(null:未取得, "JAM":紙詰まり) */
    private String feederDetectSize;
    /** 自動検知できる最小の幅(mm) */
    private int detectableMinWidth;
    /** 自動検知できる最小の高さ(mm) */
    private int detectableMinHeight;
    /** 読込色 */
    private String colorMode;
    /** 原稿サイズ */
    private String originalSize;
    /** 送信サイズ */
    private String sendSize;
    /** 解像度 */
    private String resolution;
    /** 濃度レベル(0:自動) */
    private int exposureLevel;
    /** 濃度モード */
    private String exposureMode;
    /** 両面モード */
    private String duplexMode;
    /** 両面綴じ方 */
    private String duplexDir;
    /** 特殊モード */
    private String specialMode;
    /** 1ファイルあたりのページ数 */
    private int pagesPerFile;
    /** ページ毎にファイル化 */
    private boolean everyPageFile;
    /** 回転 */
    private String rotation;
    /** PDFパスワード */
    private String pdfPassword;
    /** PDF暗号化 */
    private boolean isEncrypt;
    /** ファイル形式 */
    private String fileFormat;
    /** 白黒の圧縮形式 */
    private String compressionUI;
    /** カラーの圧縮率 */
    private String compressionRatioUI;
    /** カラーのファイル形式 */
    private String fileFormatColorUI;
    /** 白黒のファイル形式 */
    private String fileFormatUI;
    /** 高圧縮PDFの種類 */
    private String highCompressionPdfTypeUI;
    /** 形式画面のカラー/白黒 */
    private String formatColorUI;
    /** テキスト認識 */
    private String useOCR;
    /** 認識言語 */
    private String ocrLanguage;
    /** 出力フォント */
    private String ocrOutputFont;
    /** 原稿の向きを補正 */
    private String correctImageRotation;
    /** ファイル名を抽出 */
    private String extractFileName;
    /** 画質優先指定 */
    private String ocrAccuracy;

    /**
     * Private, so getInstance is the only way to reach the state.
     */
    private RemoteScanSession() {
    }

    public static RemoteScanSession getInstance() {
        return instance;
    }

    public RemoteScanOptions getOptions() {
        return options;
    }

    public void setOptions(RemoteScanOptions options) {
        this.options = options;
    }

    /**
     * 保存済み(またはMFPのデフォルト)の設定値をセッションに設定する。
     * @param data 設定値
     */
    public void setDefaultOptions(RemoteScanData data) {
        // Overwrites every job setting, any unsaved edits included, and leaves options, IDs and
        // detected sizes untouched.
        colorMode = data.getColorMode();
        originalSize = data.getOriginalSize();
        sendSize = data.getSendSize();
        resolution = data.getResolution();
        exposureLevel = data.getExposureLevel();
        exposureMode = data.getExposureMode();
        duplexMode = data.getDuplexMode();
        duplexDir = data.getDuplexDir();
        specialMode = data.getSpecialMode();
        pagesPerFile = data.getPagesPerFile();
        everyPageFile = data.getEveryPageFile();
        rotation = data.getRotation();
        pdfPassword = data.getPdfPassword();
        isEncrypt = data.getIsEncrypt();
        fileFormat = data.getFileFormat();
        compressionUI = data.getCompressionUI();
        compressionRatioUI = data.getCompressionRatioUI();
        fileFormatColorUI = data.getFileFormatColorUI();
        fileFormatUI = data.getFileFormatUI();
        highCompressionPdfTypeUI = data.getHighCompressionPdfTypeUI();
        formatColorUI = data.getFormatColorUI();
        useOCR = data.getUseOCR();
        ocrLanguage = data.getOCRLanguage();
        ocrOutputFont = data.getOCROutputFont();
        correctImageRotation = data.getCorrectImageRotation();
        extractFileName = data.getExtractFileName();
        ocrAccuracy = data.getOCRAccuracy();
    }

    /**
     * セッションの設定値をプリファレンスに保存する。
     * @param sharedPreferences プリファレンス
     */
    public void saveRemoteScanData(SharedPreferences sharedPreferences) {
        // Mirrors setDefaultOptions field for field, then persists through
        // RemoteScanData.setRemoteScanData.
        RemoteScanData data = new RemoteScanData();
        data.setColorMode(colorMode);
        data.setOriginalSize(originalSize);
        data.setSendSize(sendSize);
        data.setResolution(resolution);
        data.setExposureLevel(exposureLevel);
        data.setExposureMode(exposureMode);
        data.setDuplexMode(duplexMode);
        data.setDuplexDir(duplexDir);
        data.setSpecialMode(specialMode);
        data.setPagesPerFile(pagesPerFile);
        data.setEveryPageFile(everyPageFile);
        data.setRotation(rotation);
        data.setPdfPassword(pdfPassword);
        data.setIsEncrypt(isEncrypt);
        data.setFileFormat(fileFormat);
        data.setCompressionUI(compressionUI);
        data.setCompressionRatioUI(compressionRatioUI);
        data.setFileFormatColorUI(fileFormatColorUI);
        data.setFileFormatUI(fileFormatUI);
        data.setHighCompressionPdfTypeUI(highCompressionPdfTypeUI);
        data.setFormatColorUI(formatColorUI);
        data.setUseOCR(useOCR);
        data.setOCRLanguage(ocrLanguage);
        data.setOCROutputFont(ocrOutputFont);
        data.setCorrectImageRotation(correctImageRotation);
        data.setExtractFileName(extractFileName);
        data.setOCRAccuracy(ocrAccuracy);
        data.setRemoteScanData(sharedPreferences);
    }

    /**
     * MFPへ送る読込色。長尺原稿は白黒でのみ読み込む。
     */
    public String getCalcColorMode() {
        // With originalSize "long" this returns "monochrome" whatever colorMode holds; otherwise
        // colorMode, null included.
        return "long".equals(originalSize) ? "monochrome" : colorMode;
    }

    /** カラーのPDF系形式で高圧縮PDFが選ばれているか */
    public boolean getIsHighCompressionPdf() {
        // True only for a non-empty type other than "none": null, "" and "none" all give false.
        return isColorPdf() && highCompressionPdfTypeUI != null && !"none".equals(highCompressionPdfTypeUI)
                && highCompressionPdfTypeUI.length() > 0;
    }

    /** カラーのPDF系形式で黒文字重視PDFが選ばれているか */
    public boolean getIsPriorityBlackPdf() {
        // High compression wins, so "priority_black" together with a high-compression type gives
        // false here.
        return isColorPdf() && !getIsHighCompressionPdf() && "priority_black".equals(compressionRatioUI);
    }

    private boolean isColorPdf() {
        // Uses the calculated color mode, so a long original never counts as a color PDF, and only
        // the color file format is checked.
        return !"monochrome".equals(getCalcColorMode())
                && ("pdf".equals(fileFormatColorUI) || "pdfa".equals(fileFormatColorUI) || "pdfa_1a".equals(fileFormatColorUI));
    }

    /**
     * 選択できる原稿サイズ: MFPのサイズに、MFPが手動サイズを受けるときはアプリのサイズと登録済みのカスタムサイズを加える。
     * @param context Context
     * @return キーと表示名
     */
    public Map<String, String> getOriginalSizeCapableOptions(Context context) {
        // Removes "manual" from the map returned by getCapableOptions and adds entries to it. For
        // example, {a4, manual} becomes a4 plus the four app sizes and any saved custom sizes, so
        // "manual" itself is never offered.
        Map<String, String> map = options.getOriginalSizeOption().getCapableOptions();
        if (map.remove("manual") != null) {
            map.put("MeishiSize", context.getString(R.string.OriginalSize_MeishiSize));
            map.put("LSize", context.getString(R.string.OriginalSize_LSize));
            map.put("2LSize", context.getString(R.string.OriginalSize_2LSize));
            map.put("CardSize", context.getString(R.string.OriginalSize_CardSize));
            SharedPreferences pref = context.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
            CustomSizeDataManager manager = new CustomSizeDataManager(pref);
            String[] keys = manager.getKeyList(pref);
            String[] names = manager.getFormatNameList(pref, context);
            // Keys and names from the manager are paired by index.
            for (int i = 0; i < keys.length; i++) {
                map.put(keys[i], names[i]);
            }
        }
        return map;
    }

    /**
     * 選択できる送信サイズ
     */
    public Map<String, String> getSendSizeCapableOptions() {
        return options.getSendSizeOption().getCapableOptions();
    }

    /**
     * 選択できる濃度モード。先頭は常に自動(濃度レベル0)。
     * @param context Context
     */
    public Map<String, String> getExposureModeCapableOptions(Context context) {
        // LinkedHashMap keeps "auto" first, under the app's own label, even when the MFP does not
        // list it; the MFP's entries follow in their map order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("auto", context.getString(R.string.ExposureMode_auto));
        for (Map.Entry<String, String> entry : options.getExposureModeOption().getCapableOptions().entrySet()) {
            if (!"auto".equals(entry.getKey())) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    /**
     * 原稿サイズ・送信サイズをMFPが受けられないか。
     * アプリのサイズとカスタムサイズは手動サイズとして送るので、MFPの手動サイズ対応を見る。
     */
    public boolean isNotSizeCapableOptions() {
        Map<String, String> sizes = options.getOriginalSizeOption().getCapableOptions();
        boolean manual = APP_SIZES.contains(originalSize) || (originalSize != null && originalSize.startsWith("CustomSize"));
        // "LSize" or "CustomSize1" needs "manual" among the MFP sizes; "a4" needs "a4" itself.
        if (!sizes.containsKey(manual ? "manual" : originalSize)) {
            return true;
        }
        // Manual and auto-send originals pass here. For "a4" the result is true when sendSize is
        // not among the send options.
        return !manual && !AUTO_SEND_SIZES.contains(originalSize) && !getSendSizeCapableOptions().containsKey(sendSize);
    }

    /**
     * 転送プロトコル。アプリの受信サーバーはFTPのみ。
     */
    public String getTransferProtocol() {
        // Fixed value; no option is consulted.
        return "ftp";
    }

    /**
     * FTPの接続先の形式(MFPが項目を持たない場合は空文字)
     */
    public String getFtpUrlType() {
        // Reads the MFP default, so options must already be set.
        return options.getFtpUrlTypeOption().getDefaultKey();
    }

    public String getUISessionId() {
        return uiSessionId;
    }

    public void setUISessionId(String uiSessionId) {
        this.uiSessionId = uiSessionId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getPlatenDetectSize() {
        return platenDetectSize;
    }

    public void setPlatenDetectSize(String platenDetectSize) {
        this.platenDetectSize = platenDetectSize;
    }

    public String getFeederDetectSize() {
        return feederDetectSize;
    }

    /**
     * Besides a size, this may hold "JAM" for a paper jam, and null before detection.
     */
    public void setFeederDetectSize(String feederDetectSize) {
        this.feederDetectSize = feederDetectSize;
    }

    public int getDetectableMinWidth() {
        return detectableMinWidth;
    }

    public void setDetectableMinWidth(int detectableMinWidth) {
        this.detectableMinWidth = detectableMinWidth;
    }

    public int getDetectableMinHeight() {
        return detectableMinHeight;
    }

    public void setDetectableMinHeight(int detectableMinHeight) {
        this.detectableMinHeight = detectableMinHeight;
    }

    public String getColorMode() {
        return colorMode;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    public String getOriginalSize() {
        return originalSize;
    }

    /**
     * Changing this to or from "long" also changes getCalcColorMode and the PDF checks.
     */
    public void setOriginalSize(String originalSize) {
        this.originalSize = originalSize;
    }

    public String getSendSize() {
        return sendSize;
    }

    /**
     * DocumentPropertyActivity stores "auto" here for originals in its auto-send list.
     */
    public void setSendSize(String sendSize) {
        this.sendSize = sendSize;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public int getExposureLevel() {
        return exposureLevel;
    }

    public void setExposureLevel(int exposureLevel) {
        this.exposureLevel = exposureLevel;
    }

    public String getExposureMode() {
        return exposureMode;
    }

    public void setExposureMode(String exposureMode) {
        this.exposureMode = exposureMode;
    }

    public String getDuplexMode() {
        return duplexMode;
    }

    public void setDuplexMode(String duplexMode) {
        this.duplexMode = duplexMode;
    }

    public String getDuplexDir() {
        return duplexDir;
    }

    public void setDuplexDir(String duplexDir) {
        this.duplexDir = duplexDir;
    }

    public String getSpecialMode() {
        return specialMode;
    }

    /**
     * "multi_crop" here makes DocumentPropertyActivity lock both size buttons and skip storing
     * sizes.
     */
    public void setSpecialMode(String specialMode) {
        this.specialMode = specialMode;
    }

    public int getPagesPerFile() {
        return pagesPerFile;
    }

    public void setPagesPerFile(int pagesPerFile) {
        this.pagesPerFile = pagesPerFile;
    }

    public boolean getEveryPageFile() {
        return everyPageFile;
    }

    public void setEveryPageFile(boolean everyPageFile) {
        this.everyPageFile = everyPageFile;
    }

    public String getRotation() {
        return rotation;
    }

    /**
     * DocumentPropertyActivity writes "rot_off" here when the original is "long".
     */
    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    public String getPdfPassword() {
        return pdfPassword;
    }

    public void setPdfPassword(String pdfPassword) {
        this.pdfPassword = pdfPassword;
    }

    public boolean getIsEncrypt() {
        return isEncrypt;
    }

    public void setIsEncrypt(boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public String getCompressionUI() {
        return compressionUI;
    }

    public void setCompressionUI(String compressionUI) {
        this.compressionUI = compressionUI;
    }

    public String getCompressionRatioUI() {
        return compressionRatioUI;
    }

    public void setCompressionRatioUI(String compressionRatioUI) {
        this.compressionRatioUI = compressionRatioUI;
    }

    public String getFileFormatColorUI() {
        return fileFormatColorUI;
    }

    /**
     * "pdf", "pdfa" and "pdfa_1a" are the values that make isColorPdf true.
     */
    public void setFileFormatColorUI(String fileFormatColorUI) {
        this.fileFormatColorUI = fileFormatColorUI;
    }

    public String getFileFormatUI() {
        return fileFormatUI;
    }

    public void setFileFormatUI(String fileFormatUI) {
        this.fileFormatUI = fileFormatUI;
    }

    public String getHighCompressionPdfTypeUI() {
        return highCompressionPdfTypeUI;
    }

    /**
     * Any non-empty value other than "none" counts as high compression in getIsHighCompressionPdf.
     */
    public void setHighCompressionPdfTypeUI(String highCompressionPdfTypeUI) {
        this.highCompressionPdfTypeUI = highCompressionPdfTypeUI;
    }

    public String getFormatColorUI() {
        return formatColorUI;
    }

    public void setFormatColorUI(String formatColorUI) {
        this.formatColorUI = formatColorUI;
    }

    public String getUseOCR() {
        return useOCR;
    }

    /**
     * DocumentPropertyActivity sets "false" here for long originals, but only when a value was
     * already set.
     */
    public void setUseOCR(String useOCR) {
        this.useOCR = useOCR;
    }

    public String getOCRLanguage() {
        return ocrLanguage;
    }

    public void setOCRLanguage(String ocrLanguage) {
        this.ocrLanguage = ocrLanguage;
    }

    public String getOCROutputFont() {
        return ocrOutputFont;
    }

    public void setOCROutputFont(String ocrOutputFont) {
        this.ocrOutputFont = ocrOutputFont;
    }

    public String getCorrectImageRotation() {
        return correctImageRotation;
    }

    public void setCorrectImageRotation(String correctImageRotation) {
        this.correctImageRotation = correctImageRotation;
    }

    public String getExtractFileName() {
        return extractFileName;
    }

    public void setExtractFileName(String extractFileName) {
        this.extractFileName = extractFileName;
    }

    public String getOCRAccuracy() {
        return ocrAccuracy;
    }

    /**
     * Stored as given, like every setter here; saveRemoteScanData persists it with the rest.
     */
    public void setOCRAccuracy(String ocrAccuracy) {
        this.ocrAccuracy = ocrAccuracy;
    }
}
