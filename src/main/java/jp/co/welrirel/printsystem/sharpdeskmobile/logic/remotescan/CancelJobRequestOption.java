/*
 * Holds the job ID for a cancel request and turns it into a one-entry parameter map under the key
 * "jobid".
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.util.HashMap;
import java.util.Map;

/**
 * CancelJobのリクエストパラメータ値を保持するクラス
 */
public class CancelJobRequestOption extends RemoteScanRequestOptions {
    private String jobid; // ジョブID

    /**
     * ジョブIDを設定する。
     * @param jobId ジョブID
     */
    public void setJobId(String jobId) {
        this.jobid = jobId;
    }

    @Override
    public Map<String, String> getRequestParameter() {
        // A new map is built on each call. If setJobId was never called, it holds a null value for
        // "jobid".
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("jobid", jobid);
        return requestParams;
    }
}
