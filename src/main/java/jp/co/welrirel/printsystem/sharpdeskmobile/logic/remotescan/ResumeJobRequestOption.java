/*
 * Holds a job ID plus a subset of scan settings (sizes, resolution, exposure, manual size,
 * rotation) and converts them into a request parameter map. Setters may be called in any order,
 * and getRequestParameter reads the fields at call time to build a new HashMap. The jobid entry is
 * always present, while each other setting is added only when non-null and non-empty. Unlike the
 * execute and device-context options, no value is percent-encoded here.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.util.HashMap;
import java.util.Map;

/**
 * 業務プロセスに依存したリクエストパラメータ値類を保持するクラス
 */
public class ResumeJobRequestOption extends RemoteScanRequestOptions {
    /**
     * Sent under the lower-case key jobid with no null or empty check, so an unset ID still yields
     * a jobid entry mapped to null.
     */
    private String jobid; // ジョブID
    private String originalSize; // 原稿サイズ
    private String sendSize; // 送信サイズ
    private String resolution; // 解像度
    private String exposureMode; // 濃度モード
    private String exposureLevel; // 濃度レベル
    private String manualSizeX; // 横サイズ手動入力
    private String manualSizeY; // 縦サイズ手動入力
    private String rotation; // 回転

    /**
     * ジョブIDを取得する。
     * 
     * @return ジョブID
     */
    public String getJobId() {
        return jobid;
    }

    /**
     * ジョブIDを設定する。
     * 
     * @param jobId
     *            ジョブID
     */
    public void setJobId(String jobId) {
        // The parameter is jobId while the field is jobid; both accessors use the JobId spelling.
        this.jobid = jobId;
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
     * @param originalSize
     *            原稿サイズ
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
     * @param sendSize
     *            送信サイズ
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
     * @param resolution
     *            解像度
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
     * @param exposureMode
     *            濃度モード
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
     * @param exposureLevel
     *            濃度レベル
     */
    public void setExposureLevel(String exposureLevel) {
        this.exposureLevel = exposureLevel;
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
     * @param manualSizeX
     *            横サイズ手動入力
     */
    public void setManualSizeX(String manualSizeX) {
        // Stored and later sent as given; no numeric check is applied.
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
     * @param manualSizeY
     *            縦サイズ手動入力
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
     * @param rotation
     *            回転
     */
    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    /**
     * Each call returns a fresh map, so callers may change it without affecting this object;
     * HashMap gives no fixed entry order.
     */
    @Override
    public Map<String, String> getRequestParameter() {
        Map<String, String> requestParams = new HashMap<>();

        // 必須オプションを設定
        requestParams.put("jobid", jobid);

        // オプション
        if (originalSize != null && originalSize.length() > 0)
            requestParams.put("OriginalSize", originalSize);
        // Each if here has no braces and controls only the next put; adding a second statement to
        // a branch needs braces, or that statement would run unconditionally.
        if (sendSize != null && sendSize.length() > 0)
            requestParams.put("SendSize", sendSize);
        if (resolution != null && resolution.length() > 0)
            requestParams.put("Resolution", resolution);
        if (exposureMode != null && exposureMode.length() > 0)
            requestParams.put("ExposureMode", exposureMode);
        if (exposureLevel != null && exposureLevel.length() > 0)
            requestParams.put("ExposureLevel", exposureLevel);
        // The manual sizes are checked separately, so one can be sent without the other.
        if (manualSizeX != null && manualSizeX.length() > 0)
            requestParams.put("ManualSizeX", manualSizeX);
        if (manualSizeY != null && manualSizeY.length() > 0)
            requestParams.put("ManualSizeY", manualSizeY);
        if (rotation != null && rotation.length() > 0)
            requestParams.put("Rotation", rotation);

        // Only the keys that passed their checks are returned beside jobid; nothing is defaulted.
        return requestParams;
    }
}
