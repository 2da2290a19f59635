package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.graphics.drawable.Drawable;

/**
 * アプリケーション一覧の1行分のデータ (名称とアイコン)
 */
public class BindData {

    /** 名称 */
    final String label;

    /** アイコン */
    final Drawable icon;

    /**
     * コンストラクタ
     * @param label 名称
     * @param icon アイコン
     */
    public BindData(String label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }
}
