/*
 * Parses a pairing payload of JSON text into a WifiJsonParameter. The wifi object fills the Wi-Fi
 * fields and the optional mfp object fills the IP address. Text that is not JSON, or that lacks a
 * wifi object, gives null. Otherwise a result always comes back, with an error message set when
 * the SSID is empty, when the auth type is not one of the four known names, or when the IP address
 * is empty.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.MfpParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiJsonParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiParameter;

/**
 * NFCタグ・QRコードのペイロード(JSON)を解析するクラス
 * <pre>
 * {"wifi":{"ssid":"...","password":"...","authType":"WPA2","apInfo":"SELF","alwaysAp":"NO"},
 *  "mfp":{"ipAddress":"..."}}
 * </pre>
 */
public final class WifiJsonUtil {

    /** ペイロードのキー名（NFCタグとQRコードで共通） */
    public static final String KEY_WIFI = "wifi";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_AUTH_TYPE = "authType";
    public static final String KEY_AP_INFO = "apInfo";
    public static final String KEY_ALWAYS_AP = "alwaysAp";
    public static final String KEY_MFP = "mfp";
    public static final String KEY_IP_ADDRESS = "ipAddress";

    /** 認証方式 */
    private static final String[] AUTH_TYPES = {"WPA", "WPA2", "WEP", "NONE"};

    /**
     * The constructor is private because parse is static.
     */
    private WifiJsonUtil() {
    }

    /**
     * ペイロードを解析する
     * @param payload ペイロード
     * @return 解析結果 Wi-Fi連携のペイロードでない場合はnull 値に問題がある場合はErrorMessageを設定
     */
    public static WifiJsonParameter parse(String payload) {
        JSONObject wifi;
        JSONObject mfp;
        try {
            // getJSONObject throws when "wifi" is missing or is not an object, which leads to
            // null. optJSONObject returns null for "mfp" instead of throwing.
            JSONObject json = new JSONObject(payload);
            wifi = json.getJSONObject(KEY_WIFI);
            mfp = json.optJSONObject(KEY_MFP);
        } catch (JSONException e) {
            return null;
        }

        WifiJsonParameter result = new WifiJsonParameter();
        WifiParameter wifiParameter = result.getWifiParameter();
        // optString gives "" for a missing key, so no field is left unset.
        wifiParameter.setSsid(wifi.optString(KEY_SSID));
        wifiParameter.setPassword(wifi.optString(KEY_PASSWORD));
        wifiParameter.setAuthType(wifi.optString(KEY_AUTH_TYPE));
        wifiParameter.setApInfo(wifi.optString(KEY_AP_INFO));
        wifiParameter.setAlwaysAp(wifi.optString(KEY_ALWAYS_AP));
        MfpParameter mfpParameter = result.getMfpParameter();
        // With no mfp object the IP address is empty, and the checks below report that.
        mfpParameter.setIpAddress(mfp == null ? "" : mfp.optString(KEY_IP_ADDRESS));

        // Only the first failing check is reported, in the order SSID, auth type, IP. An empty
        // ssid together with an empty IP therefore yields only "ssid is empty".
        if (wifiParameter.getSsid().length() == 0) {
            result.setErrorMessage(KEY_SSID + " is empty");
        } else if (!Arrays.asList(AUTH_TYPES).contains(wifiParameter.getAuthType())) {
            result.setErrorMessage(KEY_AUTH_TYPE + " is invalid: " + wifiParameter.getAuthType());
        } else if (mfpParameter.getIpAddress().length() == 0) {
            result.setErrorMessage(KEY_IP_ADDRESS + " is empty");
        }
        // The result is returned whether or not an error message was set.
        return result;
    }
}
