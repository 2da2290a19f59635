package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プリンタ情報クラス。PrinterDataManagerが"printer_N"に文字列形式で保存する。
 */
public class PrinterData {

    /** ID（手動追加はIPアドレス） */
    private String id = "";
    /** プリンタ名 */
    private String name = "";
    /** IPアドレス */
    private String ipAdd = "";
    /** FTPポート */
    private String port = "21";
    /** RAWポート */
    private String rawport = "9100";
    /** 設置場所 */
    private String location = "";
    /** 備考（プロダクト名） */
    private String remarks = "";
    /** リモートスキャン対応 */
    private boolean isCapableRemoteScan = false;
    /** リモートスキャンポート */
    private String remoteScanPort = "10080";
    /** NovaLight対応 */
    private boolean isNovaLight = false;
    /** NETWORK SCAN対応 */
    private boolean isNetScan = true;
    /** プリントリリース */
    private boolean isPrintRelease = false;
    /** プリントリリース受信 */
    private boolean isPrintReleaseDataReceive = false;
    /** 常時オン */
    private boolean isAlwaysOn = true;
    /** 監視対象外MFP */
    private boolean isExcludeMfp = false;

    /**
     * コンストラクタ
     */
    public PrinterData() {
    }

    /**
     * コンストラクタ
     * @param printerData getPrinterData()の文字列
     */
    public PrinterData(String printerData) {
        // The stored form is a JSON object keyed by the field names. A missing key keeps the
        // default, and a string that is not such an object leaves every default in place.
        try {
            JSONObject json = new JSONObject(printerData);
            id = json.optString("id", id);
            name = json.optString("name", name);
            ipAdd = json.optString("ipAdd", ipAdd);
            port = json.optString("port", port);
            rawport = json.optString("rawport", rawport);
            location = json.optString("location", location);
            remarks = json.optString("remarks", remarks);
            isCapableRemoteScan = json.optBoolean("isCapableRemoteScan", isCapableRemoteScan);
            remoteScanPort = json.optString("remoteScanPort", remoteScanPort);
            isNovaLight = json.optBoolean("isNovaLight", isNovaLight);
            isNetScan = json.optBoolean("isNetScan", isNetScan);
            isPrintRelease = json.optBoolean("isPrintRelease", isPrintRelease);
            isPrintReleaseDataReceive = json.optBoolean("isPrintReleaseDataReceive", isPrintReleaseDataReceive);
            isAlwaysOn = json.optBoolean("isAlwaysOn", isAlwaysOn);
            isExcludeMfp = json.optBoolean("isExcludeMfp", isExcludeMfp);
        } catch (JSONException ignore) {
        }
    }

    /**
     * 保存用の文字列形式を返す
     * @return プリンタ情報の文字列
     */
    public String getPrinterData() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("ipAdd", ipAdd);
            json.put("port", port);
            json.put("rawport", rawport);
            json.put("location", location);
            json.put("remarks", remarks);
            json.put("isCapableRemoteScan", isCapableRemoteScan);
            json.put("remoteScanPort", remoteScanPort);
            json.put("isNovaLight", isNovaLight);
            json.put("isNetScan", isNetScan);
            json.put("isPrintRelease", isPrintRelease);
            json.put("isPrintReleaseDataReceive", isPrintReleaseDataReceive);
            json.put("isAlwaysOn", isAlwaysOn);
            json.put("isExcludeMfp", isExcludeMfp);
        } catch (JSONException ignore) {
        }
        return json.toString();
    }

    /**
     * 検索で自動追加されたプリンタかどうか
     * @return true:自動追加 false:手動追加（IDがIPアドレス）
     */
    public boolean isAutoAddPrinter() {
        return !id.equals(ipAdd);
    }

    /**
     * @return プリンタ名
     */
    public String getnameWithoutPrefix() {
        return name;
    }

    /**
     * @return ID（手動追加はIPアドレス）
     */
    public String getId() {
        return id;
    }

    /**
     * @param id ID（手動追加はIPアドレス）
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return プリンタ名
     */
    public String getName() {
        return name;
    }

    /**
     * @param name プリンタ名
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return IPアドレス
     */
    public String getipAdd() {
        return ipAdd;
    }

    /**
     * @param ipAdd IPアドレス
     */
    public void setipAdd(String ipAdd) {
        this.ipAdd = ipAdd;
    }

    /**
     * @return FTPポート
     */
    public String getport() {
        return port;
    }

    /**
     * @param port FTPポート
     */
    public void setport(String port) {
        this.port = port;
    }

    /**
     * @return RAWポート
     */
    public String getrawport() {
        return rawport;
    }

    /**
     * @param rawport RAWポート
     */
    public void setrawport(String rawport) {
        this.rawport = rawport;
    }

    /**
     * @return 設置場所
     */
    public String getlocation() {
        return location;
    }

    /**
     * @param location 設置場所
     */
    public void setlocation(String location) {
        this.location = location;
    }

    /**
     * @return 備考（プロダクト名）
     */
    public String getremarks() {
        return remarks;
    }

    /**
     * @param remarks 備考（プロダクト名）
     */
    public void setremarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * @return リモートスキャン対応
     */
    public boolean getIsCapableRemoteScan() {
        return isCapableRemoteScan;
    }

    /**
     * @param isCapableRemoteScan リモートスキャン対応
     */
    public void setisCapableRemoteScan(boolean isCapableRemoteScan) {
        this.isCapableRemoteScan = isCapableRemoteScan;
    }

    /**
     * @return リモートスキャンポート
     */
    public String getremoteScanPort() {
        return remoteScanPort;
    }

    /**
     * @param remoteScanPort リモートスキャンポート
     */
    public void setremoteScanPort(String remoteScanPort) {
        this.remoteScanPort = remoteScanPort;
    }

    /**
     * @return NovaLight対応
     */
    public boolean getIsNovaLight() {
        return isNovaLight;
    }

    /**
     * @param isNovaLight NovaLight対応
     */
    public void setisNovaLight(boolean isNovaLight) {
        this.isNovaLight = isNovaLight;
    }

    /**
     * @return NETWORK SCAN対応
     */
    public boolean getIsNetScan() {
        return isNetScan;
    }

    /**
     * @param isNetScan NETWORK SCAN対応
     */
    public void setisNetScan(boolean isNetScan) {
        this.isNetScan = isNetScan;
    }

    /**
     * @return プリントリリース
     */
    public boolean getIsPrintRelease() {
        return isPrintRelease;
    }

    /**
     * @param isPrintRelease プリントリリース
     */
    public void setisPrintRelease(boolean isPrintRelease) {
        this.isPrintRelease = isPrintRelease;
    }

    /**
     * @return プリントリリース受信
     */
    public boolean getIsPrintReleaseDataReceive() {
        return isPrintReleaseDataReceive;
    }

    /**
     * @param isPrintReleaseDataReceive プリントリリース受信
     */
    public void setisPrintReleaseDataReceive(boolean isPrintReleaseDataReceive) {
        this.isPrintReleaseDataReceive = isPrintReleaseDataReceive;
    }

    /**
     * @return 常時オン
     */
    public boolean getIsAlwaysOn() {
        return isAlwaysOn;
    }

    /**
     * @param isAlwaysOn 常時オン
     */
    public void setisAlwaysOn(boolean isAlwaysOn) {
        this.isAlwaysOn = isAlwaysOn;
    }

    /**
     * @return 監視対象外MFP
     */
    public boolean getisExcludeMfp() {
        return isExcludeMfp;
    }

    /**
     * @param isExcludeMfp 監視対象外MFP
     */
    public void setisExcludeMfp(boolean isExcludeMfp) {
        this.isExcludeMfp = isExcludeMfp;
    }
}
