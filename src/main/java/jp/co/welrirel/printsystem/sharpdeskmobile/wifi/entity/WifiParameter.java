/*
 * Holds the Wi-Fi fields of a pairing payload as plain strings. Each starts empty, and each setter
 * stores its value without checking it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity;

/**
 * wifi np連携のWi-Fi情報
 */
public final class WifiParameter {

    /** SSID */
    private String ssid = "";
    /** パスワード */
    private String password = "";
    /** 認証方式 WPA/WPA2/WEP/NONE */
    private String authType = "";
    /** アクセスポイント種別 SELF:機器内アクセスポイント */
    private String apInfo = "";
    /** アクセスポイント常時オン YES/NO */
    private String alwaysAp = "";

    public String getSsid() {
        return ssid;
    }

    /**
     * WifiJsonUtil.parse reports an empty SSID as an error.
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthType() {
        return authType;
    }

    /**
     * The value is not checked here. WifiJsonUtil.parse accepts only WPA, WPA2, WEP or NONE.
     */
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getApInfo() {
        return apInfo;
    }

    public void setApInfo(String apInfo) {
        this.apInfo = apInfo;
    }

    public String getAlwaysAp() {
        return alwaysAp;
    }

    public void setAlwaysAp(String alwaysAp) {
        this.alwaysAp = alwaysAp;
    }
}
