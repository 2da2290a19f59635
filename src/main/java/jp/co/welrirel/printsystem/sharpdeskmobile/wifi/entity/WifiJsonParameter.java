/*
 * Holds the Wi-Fi, MFP and property parameter objects and an error message read from JSON. Every
 * field starts non-null, so the getters never return null. Callers fill the returned objects in
 * place, since no setters replace them.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity;

import android.support.annotation.NonNull;

/**
 * wifi np連携のJSONデータ保持クラス
 */
public final class WifiJsonParameter {

    private WifiParameter wifiParameter = new WifiParameter();
    private MfpParameter mfpParameter = new MfpParameter();
    private PropertyParameter propertyParameter = new PropertyParameter();
    /**
     * Empty string means no error message has been set.
     */
    private String errorMessage = "";

    /**
     * WifiParameterの取得
     * @return WifiParameter
     */
    @NonNull
    public WifiParameter getWifiParameter() {
        return wifiParameter;
    }

    /**
     * MfpParameterの取得
     * @return MfpParameter
     */
    @NonNull
    public MfpParameter getMfpParameter() {
        return mfpParameter;
    }

    /**
     * PropertyParameterの取得
     * @return PropertyParameter
     */
    @NonNull
    public PropertyParameter getPropertyParameter() {
        return propertyParameter;
    }

    /**
     * ErrorMessageを取得
     * @return ErrorMessage
     */
    @NonNull
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * ErrorMessageをセット
     * @param errorMessage ErrorMessage
     */
    public void setErrorMessage(@NonNull String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
