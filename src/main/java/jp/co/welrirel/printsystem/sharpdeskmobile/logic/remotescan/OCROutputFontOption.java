/*
 * Defines thirteen OCR output fonts with labels from string resources and narrows them per
 * language to those the device supports. setFullValues, run from the base constructor, fills
 * parallel key and label arrays and sets "arial" as the application default.
 * getCapableOptionsByLang picks a fixed key group per language and keeps only keys reported
 * through addCapableKey, and getDefaultKeyByLang chooses a default inside that group, so capable
 * keys must be added before either call.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class OCROutputFontOption extends RemoteScanListTypeOptions {

    public OCROutputFontOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        // Index i of fullKeys pairs with index i of fullValues, so both arrays must keep the same
        // length and order when a font is added.
        fullKeys = new String[] { "ms_gothic", "ms_mincho", "ms_pgothic", "ms_pmincho", "simsun", "simhei",
                "mingliu", "pmingliu", "dotum", "batang", "malgun_gothic", "arial",
                "times_new_roman" };
        fullValues = new String[] { context.getString(R.string.OCROutputFont_ms_gothic),
                context.getString(R.string.OCROutputFont_ms_mincho), context.getString(R.string.OCROutputFont_ms_pgothic),
                context.getString(R.string.OCROutputFont_ms_pmincho), context.getString(R.string.OCROutputFont_simsun),
                context.getString(R.string.OCROutputFont_simhei), context.getString(R.string.OCROutputFont_mingliu),
                context.getString(R.string.OCROutputFont_pmingliu), context.getString(R.string.OCROutputFont_dotum),
                context.getString(R.string.OCROutputFont_batang), context.getString(R.string.OCROutputFont_malgun_gothic),
                context.getString(R.string.OCROutputFont_arial), context.getString(R.string.OCROutputFont_times_new_roman) };
        defaultKey = "arial";
    }
    
    public Map<String, String> getCapableOptionsByLang(String lang) {
        // Language codes are compared exactly and case-sensitively: "JA" or "zh-cn" fall through
        // to the Arial and Times New Roman group, and null or empty yields an empty map.
        if ("ja".equals(lang)) {
            return getCapableOptionsJa();
        }
        else if ("zh_cn".equals(lang)) {
            return getCapableOptionsZhCn();
        }
        else if ("zh_tw".equals(lang)) {
            return getCapableOptionsZhTw();
        }
        else if ("ko".equals(lang)) {
            return getCapableOptionsKo();
        }
        else if (lang == null || lang.length() == 0) {
            return new LinkedHashMap<String, String>();
        }
        else {
            return getCapableOptionsOthers();
        }
    }

    private Map<String, String> getCapableOptionsOthers() {
        return getCapableOptionsByKeys(new String[] { "arial", "times_new_roman" });
    }

    private Map<String, String> getCapableOptionsJa() {
        return getCapableOptionsByKeys(new String[] { "ms_gothic", "ms_mincho",
                "ms_pgothic", "ms_pmincho" });
    }

    private Map<String, String> getCapableOptionsZhCn() {
        return getCapableOptionsByKeys(new String[] { "simsun", "simhei" });
    }

    private Map<String, String> getCapableOptionsZhTw() {
        return getCapableOptionsByKeys(new String[] { "mingliu", "pmingliu" });
    }

    private Map<String, String> getCapableOptionsKo() {
        return getCapableOptionsByKeys(new String[] { "dotum", "batang", "malgun_gothic" });
    }

    /**
     * MFPがサポートするフォントのみを抽出したMapを返す。
     * @param keys フォントのキー
     * @return OCROutputFontオプション
     */
    private Map<String, String> getCapableOptionsByKeys(String[] keys) {
        Map<String, String> base = getCapableOptions();
        Map<String, String> result = new LinkedHashMap<String, String>(); 
        // Result order follows the keys array, not fullKeys; a key the device did not report is
        // skipped, so the map may be empty.
        for (String key : keys) {
            if (base.containsKey(key)) {
                result.put(key, base.get(key));
            }
        }
        return result;
    }
    
    public String getDefaultKeyByLang(String lang) {
        String defaultKey = "";
        Map<String, String> capableFont = getCapableOptionsByLang(lang);
        // getDefaultKey prefers the device default, then "arial", and returns one only if it is
        // capable. Example: lang "ja", capable ms_gothic, ms_mincho and arial, device default
        // arial; arial is not in the Japanese group, so the loop below picks ms_gothic.
        if (capableFont.containsKey(getDefaultKey())) {
            defaultKey = getDefaultKey();
        }
        else if (capableFont.size() > 0) {
            // The loop stops after the first key, the earliest inserted in the LinkedHashMap; for
            // an empty group this branch is skipped and the empty string is returned.
            for (String key : capableFont.keySet()) {
                defaultKey = key;
                break;
            }
        }
        return defaultKey;
    }

}
