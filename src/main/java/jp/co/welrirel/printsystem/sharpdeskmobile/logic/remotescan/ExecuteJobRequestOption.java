/*
 * Collects the scan, file-output, FTP-delivery and OCR settings for one job as strings and turns
 * them into a request parameter map. Callers fill the fields through the setters in any order,
 * then call getRequestParameter, which reads every field at that moment and builds a fresh
 * HashMap. The session value and the FTP user name and password are percent-encoded while the map
 * is built, and all other values go in as they were set. Optional settings that are null or empty
 * are left out, while the vkey and FileName entries are always present.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 業務プロセスに依存したリクエストパラメータ値類を保持するクラス
 */
public class ExecuteJobRequestOption extends RemoteScanRequestOptions {
    /**
     * Holds the session value unencoded. It is the one field whose entry getRequestParameter
     * encodes without a null check, so it must be set before that call.
     */
    private String vkey; // セッションID
    /**
     * Added to the request only when non-empty, and there is no default, so an unset color mode
     * leaves the ColorMode key out.
     */
    private String colorMode; // 読込色
    private String originalSize; // 原稿サイズ
    private String sendSize; // 送信サイズ
    private String resolution; // 解像度
    private String exposureMode; // 濃度モード
    private String exposureLevel; // 濃度レベル
    private String duplexMode; // 両面モード
    private String duplexDir; // 両面綴じ方
    private String compression; // 圧縮
    private String compressionRatio; // 圧縮率
    private String specialMode; // 特殊モード
    private String pagesPerFile; // 1ファイル辺りのページ数
    /**
     * Starts as "ftp", so the TransferProtocol entry is sent even if setTransferProtocol is never
     * called; setting null or an empty string removes the entry.
     */
    private String transferProtocol = "ftp"; // 転送プロトコル

    /**
     * Unlike the optional fields, its entry is always written, so a job built without setFileName
     * still carries a FileName key mapped to null.
     */
    private String fileName; // ファイル名
    private String ftpHost; // FTP送信ホスト
    private String ftpUrlType; // ポート番号
    private String ftpDestPath; // 格納パス
    private String ftpUsername; // ユーザー名
    /**
     * Kept in plain form; the percent-encoding is applied only to the copy placed in the request
     * map.
     */
    private String ftpPassword; // パスワード
    private String manualSizeX; // 横サイズ手動入力
    private String manualSizeY; // 縦サイズ手動入力
    private String rotation; // 回転
    private String fileFormat; // ファイル形式
    private String pdfPassword; // PDFパスワード
    private String originalSource; // ページ分割設定
    private String useOCR; // テキスト認識
    private String ocrLanguage; // 認識言語
    private String ocrOutputFont; // 出力フォント
    private String correctImageRotation; // 原稿の向きを補正
    private String extractFileName; // ファイル名を抽出
    private String ocrAccuracy; // 画質優先指定

    /**
     * セッションIDを取得する。
     *
     * @return セッションID
     */
    public String getVkey() {
        return vkey;
    }

    /**
     * セッションIDを設定する。
     *
     * @param vkey セッションID
     */
    public void setVkey(String vkey) {
        // Stores the value as given and encoding happens later in getRequestParameter, so an
        // already encoded value is encoded a second time, for example "a%20b" becomes "a%2520b".
        this.vkey = vkey;
    }

    /**
     * 読込色を取得する。
     *
     * @return 読込色
     */
    public String getColorMode() {
        return colorMode;
    }

    /**
     * 読込色を設定する。
     *
     * @param colorMode 読込色
     */
    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * 原稿サイズを取得する。
     *
     * @return 原稿サイズ
     */
    public String getOriginalSize() {
        return originalSize;
    }

    /**
     * 原稿サイズを設定する。
     *
     * @param originalSize 原稿サイズ
     */
    public void setOriginalSize(String originalSize) {
        this.originalSize = originalSize;
    }

    /**
     * 送信サイズを取得する。
     *
     * @return 送信サイズ
     */
    public String getSendSize() {
        return sendSize;
    }

    /**
     * 送信サイズを設定する。
     *
     * @param sendSize 送信サイズ
     */
    public void setSendSize(String sendSize) {
        this.sendSize = sendSize;
    }

    /**
     * 解像度を取得する。
     *
     * @return 解像度
     */
    public String getResolution() {
        return resolution;
    }

    /**
     * 解像度を設定する。
     *
     * @param resolution 解像度
     */
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * 濃度モードを取得する。
     *
     * @return 濃度モード
     */
    public String getExposureMode() {
        return exposureMode;
    }

    /**
     * 濃度モードを設定する。
     *
     * @param exposureMode 濃度モード
     */
    public void setExposureMode(String exposureMode) {
        this.exposureMode = exposureMode;
    }

    /**
     * 濃度レベルを取得する。
     *
     * @return 濃度レベル
     */
    public String getExposureLevel() {
        return exposureLevel;
    }

    /**
     * 濃度レベルを設定する。
     *
     * @param exposureLevel 濃度レベル
     */
    public void setExposureLevel(String exposureLevel) {
        this.exposureLevel = exposureLevel;
    }

    /**
     * 両面モードを取得する。
     *
     * @return 両面モード
     */
    public String getDuplexMode() {
        return duplexMode;
    }

    /**
     * 両面モードを設定する。
     *
     * @param duplexMode 両面モード
     */
    public void setDuplexMode(String duplexMode) {
        this.duplexMode = duplexMode;
    }

    /**
     * 両面綴じ方を取得する。
     *
     * @return 両面綴じ方
     */
    public String getDuplexDir() {
        return duplexDir;
    }

    /**
     * 両面綴じ方を設定する。
     *
     * @param duplexDir 両面綴じ方
     */
    public void setDuplexDir(String duplexDir) {
        this.duplexDir = duplexDir;
    }

    /**
     * 圧縮を取得する。
     *
     * @return 圧縮
     */
    public String getCompression() {
        return compression;
    }

    /**
     * 圧縮を設定する。
     *
     * @param compression 圧縮
     */
    public void setCompression(String compression) {
        this.compression = compression;
    }

    /**
     * 圧縮率を取得する。
     *
     * @return 圧縮率
     */
    public String getCompressionRatio() {
        return compressionRatio;
    }

    /**
     * 圧縮率を設定する。
     *
     * @param compressionRatio 圧縮率
     */
    public void setCompressionRatio(String compressionRatio) {
        this.compressionRatio = compressionRatio;
    }

    /**
     * 特殊モードを取得する。
     *
     * @return 特殊モード
     */
    public String getSpecialMode() {
        return specialMode;
    }

    /**
     * 特殊モードを設定する。
     *
     * @param specialMode 特殊モード
     */
    public void setSpecialMode(String specialMode) {
        this.specialMode = specialMode;
    }

    /**
     * 1ファイル辺りのページ数を取得する。
     *
     * @return 1ファイル辺りのページ数
     */
    public String getPagesPerFile() {
        return pagesPerFile;
    }

    /**
     * 1ファイル辺りのページ数を設定する。
     *
     * @param pagesPerFile 1ファイル辺りのページ数
     */
    public void setPagesPerFile(String pagesPerFile) {
        this.pagesPerFile = pagesPerFile;
    }

    /**
     * 転送プロトコルを取得する。
     *
     * @return 転送プロトコル
     */
    public String getTransferProtocol() {
        return transferProtocol;
    }

    /**
     * 転送プロトコルを設定する。
     * 
     * @param transferProtocol 転送プロトコル
     */
    public void setTransferProtocol(String transferProtocol) {
        // Replaces the "ftp" default; the value is sent unchanged, with no check against a set of
        // known protocols.
        this.transferProtocol = transferProtocol;
    }

    /**
     * ファイル名を取得する。
     *
     * @return ファイル名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * ファイル名を設定する。
     *
     * @param fileName ファイル名
     */
    public void setFileName(String fileName) {
        // Whatever is stored here, including null, ends up in the FileName entry because that
        // entry is written unconditionally.
        this.fileName = fileName;
    }

    /**
     * FTP送信ホストを取得する。
     *
     * @return FTP送信ホスト
     */
    public String getFtpHost() {
        return ftpHost;
    }

    /**
     * FTP送信ホストを設定する。
     *
     * @param ftpHost FTP送信ホスト
     */
    public void setFtpHost(String ftpHost) {
        this.ftpHost = ftpHost;
    }

    /**
     * ポート番号を取得する。
     *
     * @return ポート番号
     */
    public String getFtpUrlType() {
        return ftpUrlType;
    }

    /**
     * ポート番号を設定する。
     *
     * @param ftpUrlType ポート番号
     */
    public void setFtpUrlType(String ftpUrlType) {
        this.ftpUrlType = ftpUrlType;
    }

    /**
     * 格納パスを取得する。
     *
     * @return 格納パス
     */
    public String getFtpDestPath() {
        return ftpDestPath;
    }

    /**
     * 格納パスを設定する。
     *
     * @param ftpDestPath 格納パス
     */
    public void setFtpDestPath(String ftpDestPath) {
        this.ftpDestPath = ftpDestPath;
    }

    /**
     * ユーザー名を取得する。
     *
     * @return ユーザー名
     */
    public String getFtpUserName() {
        // Returns the stored plain value, not the encoded form that goes into the request.
        return ftpUsername;
    }

    /**
     * ユーザー名を設定する。
     *
     * @param ftpUserName ユーザー名
     */
    public void setFtpUserName(String ftpUserName) {
        // Writes to the ftpUsername field; the request key built from it is FtpUsername.
        this.ftpUsername = ftpUserName;
    }

    /**
     * パスワードを取得する。
     *
     * @return パスワード
     */
    public String getFtpPassword() {
        return ftpPassword;
    }

    /**
     * パスワードを設定する。
     *
     * @param ftpPassword パスワード
     */
    public void setFtpPassword(String ftpPassword) {
        // Stores the password in plain form, and getFtpPassword returns this same plain value.
        this.ftpPassword = ftpPassword;
    }

    /**
     * 横サイズ手動入力を取得する。
     *
     * @return 横サイズ手動入力
     */
    public String getManualSizeX() {
        return manualSizeX;
    }

    /**
     * 横サイズ手動入力を設定する。
     *
     * @param manualSizeX 横サイズ手動入力
     */
    public void setManualSizeX(String manualSizeX) {
        // Accepts any string; no numeric parsing or range check is done here or when the value is
        // copied into the request.
        this.manualSizeX = manualSizeX;
    }

    /**
     * 縦サイズ手動入力を取得する。
     *
     * @return 縦サイズ手動入力
     */
    public String getManualSizeY() {
        return manualSizeY;
    }

    /**
     * 縦サイズ手動入力を設定する。
     *
     * @param manualSizeY 縦サイズ手動入力
     */
    public void setManualSizeY(String manualSizeY) {
        this.manualSizeY = manualSizeY;
    }

    /**
     * 回転を取得する。
     *
     * @return 回転
     */
    public String getRotation() {
        return rotation;
    }

    /**
     * 回転を設定する。
     *
     * @param rotation 回転
     */
    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    /**
     * ファイル形式を取得する。
     *
     * @return ファイル形式
     */
    public String getFileFormat() {
        return fileFormat;
    }

    /**
     * ファイル形式を設定する。
     *
     * @param fileFormat ファイル形式
     */
    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    /**
     * PDFパスワードを取得する。
     *
     * @return PDFパスワード
     */
    public String getPdfPassword() {
        return pdfPassword;
    }

    /**
     * PDFパスワードを設定する。
     *
     * @param pdfPassword PDFパスワード
     */
    public void setPdfPassword(String pdfPassword) {
        this.pdfPassword = pdfPassword;
    }

    /**
     * ページ分割設定を取得する。
     *
     * @return ページ分割設定
     */
    public String getOriginalSource() {
        return originalSource;
    }

    /**
     * ページ分割設定を設定する。
     *
     * @param originalSource ページ分割設定
     */
    public void setOriginalSource(String originalSource) {
        this.originalSource = originalSource;
    }

    /**
     * テキスト認識を取得する。
     *
     * @return テキスト認識
     */
    public String getUseOCR() {
        return useOCR;
    }

    /**
     * テキスト認識を設定する。
     *
     * @param useOCR テキスト認識
     */
    public void setUseOCR(String useOCR) {
        this.useOCR = useOCR;
    }

    /**
     * 認識言語を取得する。
     *
     * @return 認識言語
     */
    public String getOCRLanguage() {
        return ocrLanguage;
    }

    /**
     * 認識言語を設定する。
     *
     * @param ocrLanguage 認識言語
     */
    public void setOCRLanguage(String ocrLanguage) {
        this.ocrLanguage = ocrLanguage;
    }

    /**
     * 出力フォントを取得する。
     *
     * @return 出力フォント
     */
    public String getOCROutputFont() {
        return ocrOutputFont;
    }

    /**
     * 出力フォントを設定する。
     *
     * @param ocrOutputFont 出力フォント
     */
    public void setOCROutputFont(String ocrOutputFont) {
        this.ocrOutputFont = ocrOutputFont;
    }

    /**
     * 原稿の向きを補正を取得する。
     *
     * @return 原稿の向きを補正
     */
    public String getCorrectImageRotation() {
        return correctImageRotation;
    }

    /**
     * 原稿の向きを補正を設定する。
     *
     * @param correctImageRotation 原稿の向きを補正
     */
    public void setCorrectImageRotation(String correctImageRotation) {
        this.correctImageRotation = correctImageRotation;
    }

    /**
     * ファイル名を抽出を取得する。
     *
     * @return ファイル名を抽出
     */
    public String getExtractFileName() {
        return extractFileName;
    }

    /**
     * ファイル名を抽出を設定する。
     *
     * @param extractFileName ファイル名を抽出
     */
    public void setExtractFileName(String extractFileName) {
        this.extractFileName = extractFileName;
    }

    /**
     * 画質優先指定を取得する。
     *
     * @return 画質優先指定
     */
    public String getOCRAccuracy() {
        return ocrAccuracy;
    }

    /**
     * 画質優先指定を設定する。
     *
     * @param ocrAccuracy 画質優先指定
     */
    public void setOCRAccuracy(String ocrAccuracy) {
        this.ocrAccuracy = ocrAccuracy;
    }

    /**
     * Each call creates a new HashMap from the current field values, so changing the returned map
     * leaves this object untouched, and HashMap defines no entry order.
     */
    @Override
    public Map<String, String> getRequestParameter() {
        // A plain HashMap, so null values are allowed, which the FileName entry depends on when no
        // file name is set.
        Map<String, String> requestParams = new HashMap<>();

        // URLEncoder.encode replaces reserved characters, for example "a b&c" becomes "a+b%26c"; a
        // null vkey cannot be encoded, which is why this field must be set first.
        requestParams.put("vkey", URLEncoder.encode(vkey));

        // Optional entries follow one rule: a key is added only when its value is non-null and has
        // at least one character, so an empty string is treated exactly like an unset value.
        if (colorMode != null && colorMode.length() > 0) {
            requestParams.put("ColorMode", colorMode);
        }

        // オプション
        if (originalSize != null && originalSize.length() > 0) {
            requestParams.put("OriginalSize", originalSize);
        }
        // Like the other optional entries, sendSize is independent of originalSize; neither check
        // looks at the other field.
        if (sendSize != null && sendSize.length() > 0) {
            requestParams.put("SendSize", sendSize);
        }
        if (resolution != null && resolution.length() > 0) {
            requestParams.put("Resolution", resolution);
        }
        if (exposureMode != null && exposureMode.length() > 0) {
            requestParams.put("ExposureMode", exposureMode);
        }
        if (exposureLevel != null && exposureLevel.length() > 0) {
            requestParams.put("ExposureLevel", exposureLevel);
        }
        if (duplexMode != null && duplexMode.length() > 0) {
            requestParams.put("DuplexMode", duplexMode);
        }
        if (duplexDir != null && duplexDir.length() > 0) {
            requestParams.put("DuplexDir", duplexDir);
        }
        if (compression != null && compression.length() > 0) {
            requestParams.put("Compression", compression);
        }
        // CompressionRatio is sent whether or not Compression is set, because the two checks are
        // independent.
        if (compressionRatio != null && compressionRatio.length() > 0) {
            requestParams.put("CompressionRatio", compressionRatio);
        }
        if (specialMode != null && specialMode.length() > 0) {
            requestParams.put("SpecialMode", specialMode);
        }
        if (pagesPerFile != null && pagesPerFile.length() > 0) {
            requestParams.put("PagesPerFile", pagesPerFile);
        }
        // With the default left in place this adds TransferProtocol=ftp.
        if (transferProtocol != null && transferProtocol.length() > 0) {
            requestParams.put("TransferProtocol", transferProtocol);
        }
        // Written without the emptiness check used for the neighbouring fields, so an empty or
        // null file name is passed through as is.
        requestParams.put("FileName", fileName);
        // The FTP destination entries are each optional, so a partial set, such as a host without
        // a path, is still copied into the map.
        if (ftpHost != null && ftpHost.length() > 0) {
            requestParams.put("FtpHost", ftpHost);
        }
        if (ftpUrlType != null && ftpUrlType.length() > 0) {
            requestParams.put("FtpUrlType", ftpUrlType);
        }
        if (ftpDestPath != null && ftpDestPath.length() > 0) {
            requestParams.put("FtpDestPath", ftpDestPath);
        }
        if (ftpUsername != null && ftpUsername.length() > 0) {
            // Encoded the same way as vkey, so a user name such as "scan user" is stored as
            // "scan+user".
            requestParams.put("FtpUsername", URLEncoder.encode(ftpUsername));
        }
        if (ftpPassword != null && ftpPassword.length() > 0) {
            // Encoded before storing; the plain password stays in the field.
            requestParams.put("FtpPassword", URLEncoder.encode(ftpPassword));
        }
        // Both manual size entries are checked separately, so setting only manualSizeX sends
        // ManualSizeX without ManualSizeY.
        if (manualSizeX != null && manualSizeX.length() > 0) {
            requestParams.put("ManualSizeX", manualSizeX);
        }
        if (manualSizeY != null && manualSizeY.length() > 0) {
            requestParams.put("ManualSizeY", manualSizeY);
        }
        // Rotation is passed as text; no mapping of angle values happens here.
        if (rotation != null && rotation.length() > 0) {
            requestParams.put("Rotation", rotation);
        }
        if (fileFormat != null && fileFormat.length() > 0) {
            requestParams.put("FileFormat", fileFormat);
        }
        if (pdfPassword != null && pdfPassword.length() > 0) {
            // Copied without encoding, unlike the FTP credentials above.
            requestParams.put("PdfPassword", pdfPassword);
        }
        if (originalSource != null && originalSource.length() > 0) {
            requestParams.put("OriginalSource", originalSource);
        }
        // The OCR entries below are checked one by one with no dependence on useOCR, so a language
        // or font that was set is sent even when useOCR is unset.
        if (useOCR != null && useOCR.length() > 0) {
            requestParams.put("UseOCR", useOCR);
        }
        if (ocrLanguage != null && ocrLanguage.length() > 0) {
            requestParams.put("OCRLanguage", ocrLanguage);
        }
        if (ocrOutputFont != null && ocrOutputFont.length() > 0) {
            requestParams.put("OCROutputFont", ocrOutputFont);
        }
        if (correctImageRotation != null && correctImageRotation.length() > 0) {
            requestParams.put("CorrectImageRotation", correctImageRotation);
        }
        if (extractFileName != null && extractFileName.length() > 0) {
            requestParams.put("ExtractFileName", extractFileName);
        }
        if (ocrAccuracy != null && ocrAccuracy.length() > 0) {
            requestParams.put("OCRAccuracy", ocrAccuracy);
        }
        
        // Callers receive only the keys that passed their checks plus vkey and FileName; no
        // default other than the transfer protocol is filled in here.
        return requestParams;
    }
}
