/*
 * Keeps one ordered, mutable list of preview items per session key in a static map, so every
 * screen using the same key sees and reorders the same list. getInstance creates a session on
 * first use. After releaseInstance, the same key gets a new, empty session.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * プリントプレビューに追加されたファイルを、セッションキーごとに画面をまたいで保持する。
 */
public class V2PrintPreviewSession {

    /** セッションキーごとのインスタンス */
    private static final Map<String, V2PrintPreviewSession> sInstances = new HashMap<String, V2PrintPreviewSession>();

    /** 印刷順のファイル */
    private final List<V2PrintPreviewItem> mItems = new ArrayList<V2PrintPreviewItem>();

    /**
     * セッションを取得する。ない場合は作成する。
     * @param key セッションキー
     * @return セッション
     */
    public static synchronized V2PrintPreviewSession getInstance(String key) {
        // Only map access is synchronized; the item list is handed out unsynchronized.
        V2PrintPreviewSession session = sInstances.get(key);
        if (session == null) {
            session = new V2PrintPreviewSession();
            sInstances.put(key, session);
        }
        return session;
    }

    /**
     * セッションを破棄する。
     * @param key セッションキー
     */
    public static synchronized void releaseInstance(String key) {
        // Only the map entry is dropped; code still holding the old instance keeps using its list.
        sInstances.remove(key);
    }

    /**
     * 印刷順のファイル一覧 (変更はそのまま印刷順に反映される)
     */
    public List<V2PrintPreviewItem> getItems() {
        // Returns the live list, not a copy, so callers' edits change the print order directly.
        return mItems;
    }

    /**
     * ファイルを1件移動する。間のファイルは1つずつずれる。
     * @param from 移動元の位置
     * @param to 移動先の位置
     */
    public void update(int from, int to) {
        // `to` indexes the list after removal. For [A,B,C,D], update(0,2) removes A to give
        // [B,C,D] and then inserts it to give [B,C,A,D]. An index out of range throws
        // IndexOutOfBoundsException.
        mItems.add(to, mItems.remove(from));
    }
}
