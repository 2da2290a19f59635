/*
 * Base for list-type scan options: a subclass supplies full key and label arrays plus an
 * application default, the device's supported keys and its own default are registered afterwards,
 * and the two are combined on request. setFullValues is called from this constructor, before any
 * subclass field initializers run, so an implementation should only set the inherited fields.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class RemoteScanListTypeOptions {
    /**
     * Filled by addCapableKey with no duplicate check; duplicates have no effect because lookups
     * use contains.
     */
    private final List<String> capableKeys = new ArrayList<>();

    // フル項目設定
    String[] fullKeys;
    String[] fullValues;

    // MFPがデフォルトとする項目
    private String mfpDefaultKey = null;
    // アプリがデフォルトとする項目
    String defaultKey;

    /**
     * 本オプションのフル項目を設定する抽象メソッド。
     * 尚、下記のプロパティをメソッド内から設定すること。
     * - fullKeys (必須)
     *      項目のキー値
     * - fullValues (必須)
     *      項目の表示値
     * - defaultKey (必須)
     *      アプリのデフォルト値
     * @param context Context
     */
    protected abstract void setFullValues(Context context);

    /**
     * 本クラスの生成にオプションをフル項目を用意する必要がある。
     * オプション値の定義に使用するため、アプリのResourceを受け取る。
     * @param context Context
     */
    RemoteScanListTypeOptions(Context context) {
        setFullValues(context);
    }

    /**
     * MFPがサポートする項目のキーを追加する。
     * @param key MFPがサポートする項目のキー
     */
    public void addCapableKey(String key) {
        capableKeys.add(key);
    }

    /**
     * MFPのデフォルト値を登録する。
     * @param key MFPのデフォルト値として登録するキー
     */
    public void setDefaultKey(String key) {
        mfpDefaultKey = key;
    }

    /**
     * MFPがサポートする項目を抽出したMapを返す。
     * @return Map
     */
    public Map<String, String> getCapableOptions() {
        Map<String, String> map = new LinkedHashMap<>();

        // フル項目の順にCapable項目に登録されたものを抽出する。
        for (int i = 0; i < fullKeys.length; i++) {
            // Output order follows fullKeys, not the order keys were added, and a capable key
            // missing from fullKeys is ignored; for example fullKeys {a,b,c} with capable {c,a}
            // gives a then c.
            if (capableKeys.contains(fullKeys[i])) {
                map.put(fullKeys[i], fullValues[i]);
            }
        }

        return map;
    }
    
    /**
     * デフォルトとする項目を判定し、デフォルトキーを返す。
     * 
     * ・基本的は「MFPの推奨」である「capabilityのdefault値」を返す。
     * ・MFPのデフォルト値をサポートしていない場合には、アプリのデフォルト値を返す。
     * ・どちらもサポートしていない場合には空文字を返す。
     * 
     * @return デフォルト値 or 空文字
     */
    public String getDefaultKey() {
        String defaultKey;
        Map<String, String> map = getCapableOptions();
        // While mfpDefaultKey is still null, containsKey returns false for a map without a null
        // key, so the application default is tried next.
        if (map.containsKey(mfpDefaultKey)) {
            defaultKey = mfpDefaultKey;
        }
        else if (map.containsKey(this.defaultKey)) {
            defaultKey = this.defaultKey;
        }
        else {
            defaultKey = "";
        }
        return defaultKey;
    }
}
