/*
 * Holds one custom original size for remote scan as text and converts it to and from a JSON string
 * for storage. The String constructor reads the object that getCustomSizeData writes, and the
 * getters and setters let callers change single values. A missing key keeps that field's default.
 * Every value stays a string, and this class neither converts units nor checks numbers.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リモートスキャンのカスタム原稿サイズ情報を格納するクラス。
 * Both the millimetre and the inch values are kept; unit tells which one the user entered.
 */
public class CustomSizeData {

    /** 単位 "0":ミリ "1":インチ */
    private String unit = "0";
    /** 名称 */
    private String name = "";
    /** 横(mm) */
    private String horizontalMillimeter = "";
    /** 縦(mm) */
    private String verticalMillimeter = "";
    /** 横(インチ) */
    private String horizontalInch = "";
    /** 縦(インチ) */
    private String verticalInch = "";
    /** 横(1/8インチ単位の端数) */
    private String horizontalInchFraction = "0";
    /** 縦(1/8インチ単位の端数) */
    private String verticalInchFraction = "0";
    /** キー CustomSize1～CustomSize5 */
    private String key = "";

    /**
     * コンストラクタ
     */
    public CustomSizeData() {
    }

    /**
     * コンストラクタ
     * @param customSizeData getCustomSizeData()の文字列
     */
    public CustomSizeData(String customSizeData) {
        // Stored as a JSON object keyed by the field names, like PrinterData.
        try {
            // Malformed input throws before any field is set, so every field keeps its default and
            // the exception is swallowed.
            JSONObject json = new JSONObject(customSizeData);
            // optString falls back only for a missing key, so a stored empty string stays empty,
            // and a JSON number comes back as its text, for example 210 as "210".
            unit = json.optString("unit", unit);
            name = json.optString("name", name);
            horizontalMillimeter = json.optString("horizontalMillimeter", horizontalMillimeter);
            verticalMillimeter = json.optString("verticalMillimeter", verticalMillimeter);
            horizontalInch = json.optString("horizontalInch", horizontalInch);
            verticalInch = json.optString("verticalInch", verticalInch);
            // The fraction fields default to "0" rather than empty, so an entry without them reads
            // as zero eighths.
            horizontalInchFraction = json.optString("horizontalInchFraction", horizontalInchFraction);
            verticalInchFraction = json.optString("verticalInchFraction", verticalInchFraction);
            key = json.optString("key", key);
        } catch (JSONException ignore) {
        }
    }

    /**
     * 保存用の文字列を返す。
     * @return JSON文字列
     */
    public String getCustomSizeData() {
        JSONObject json = new JSONObject();
        // The keys match the ones the String constructor reads, so saved data reads back the same;
        // a field set to null is left out, because put removes a key whose value is null, and it
        // then reads back as its default.
        try {
            json.put("unit", unit);
            json.put("name", name);
            json.put("horizontalMillimeter", horizontalMillimeter);
            json.put("verticalMillimeter", verticalMillimeter);
            json.put("horizontalInch", horizontalInch);
            json.put("verticalInch", verticalInch);
            json.put("horizontalInchFraction", horizontalInchFraction);
            json.put("verticalInchFraction", verticalInchFraction);
            json.put("key", key);
        } catch (JSONException ignore) {
        }
        return json.toString();
    }

    public String getunit() {
        return unit;
    }

    public void setunit(String unit) {
        // The value is not checked here, so values other than "0" and "1" are stored and saved as
        // given.
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String gethorizontalMillimeter() {
        return horizontalMillimeter;
    }

    public void sethorizontalMillimeter(String horizontalMillimeter) {
        this.horizontalMillimeter = horizontalMillimeter;
    }

    public String getverticalMillimeter() {
        return verticalMillimeter;
    }

    public void setverticalMillimeter(String verticalMillimeter) {
        this.verticalMillimeter = verticalMillimeter;
    }

    public String gethorizontalInch() {
        return horizontalInch;
    }

    public void sethorizontalInch(String horizontalInch) {
        this.horizontalInch = horizontalInch;
    }

    public String getverticalInch() {
        return verticalInch;
    }

    public void setverticalInch(String verticalInch) {
        this.verticalInch = verticalInch;
    }

    public String gethorizontalInchFraction() {
        return horizontalInchFraction;
    }

    public void sethorizontalInchFraction(String horizontalInchFraction) {
        this.horizontalInchFraction = horizontalInchFraction;
    }

    public String getverticalInchFraction() {
        return verticalInchFraction;
    }

    public void setverticalInchFraction(String verticalInchFraction) {
        this.verticalInchFraction = verticalInchFraction;
    }

    public String getkey() {
        return key;
    }

    public void setkey(String key) {
        // Stored as given, with no check that it is one of the CustomSize1 to CustomSize5 keys.
        this.key = key;
    }
}
