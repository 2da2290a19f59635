package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

/**
 * プリントプレビューに追加された1ファイル分の情報
 */
public class V2PrintPreviewItem {

    /** ページ画像の参照 (CreateHtml の IMG タグ) */
    private static final Pattern IMG_SRC = Pattern.compile("<IMG [^>]*src=\"\\./([^\"]+)\"");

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

    public String getCacheDirectory() {
        return mCacheDirectory;
    }

    public String getScandataFilepath() {
        return mScandataFilepath;
    }

    /**
     * キャッシュのHTMLが並べるページ画像のパスを、ページ順に取得する。
     * @return ページ画像のパス (ページのないファイルは空)
     */
    List<String> getPageFilepaths() {
        List<String> pages = new ArrayList<String>();
        File cacheDir = new File(mCacheDirectory);
        File html = new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(cacheDir));
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(html));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            return pages;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // 処理なし
            }
        }
        Matcher matcher = IMG_SRC.matcher(builder);
        while (matcher.find()) {
            pages.add(new File(cacheDir, Uri.decode(matcher.group(1))).getAbsolutePath());
        }
        return pages;
    }
}
