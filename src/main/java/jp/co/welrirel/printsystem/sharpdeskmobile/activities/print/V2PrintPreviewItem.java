/*
 * Immutable pair of a preview file's path and the cache directory whose HTML lists that file's
 * page images.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

/**
 * プリントプレビューに追加された1ファイル分の情報
 */
public class V2PrintPreviewItem {

    /** キャッシュディレクトリ */
    private final String mCacheDirectory;

    /** ファイルのパス */
    private final String mScandataFilepath;

    /**
     * コンストラクタ
     * @param cacheDirectory キャッシュディレクトリ
     * @param scandataFilepath ファイルのパス
     */
    public V2PrintPreviewItem(String cacheDirectory, String scandataFilepath) {
        mCacheDirectory = cacheDirectory;
        mScandataFilepath = scandataFilepath;
    }

    /**
     * V2PrintPreviewImageFragment.getPageFilepaths reads the HTML from this directory and resolves
     * page image paths against it.
     */
    public String getCacheDirectory() {
        return mCacheDirectory;
    }

    public String getScandataFilepath() {
        return mScandataFilepath;
    }
}
