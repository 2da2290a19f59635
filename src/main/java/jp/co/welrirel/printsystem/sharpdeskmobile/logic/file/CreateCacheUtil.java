/*
 * Builds the preview cache folder for each scan file chosen in the filer and queues those folders
 * into a print preview session. createCache maps a cache folder to its real file through
 * ScanFileUtil and rebuilds the folder when the HTML page is missing or the file has changed. It
 * keeps the rendered image only if it is a JPEG. setV2PrintPreviewItems then adds the folders, in
 * list order, to the session held under the given key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewItem;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * ファイラーで選ばれたファイルのプレビュー用キャッシュを作成する。
 */
public class CreateCacheUtil {

    /** 最後に実行した createCache の結果 (-1: ファイルがない) */
    public static int resultCode = 0;

    /**
     * キャッシュ作成中に表示するダイアログを生成する (表示はしない)。
     * @param activity 表示するActivity
     * @return ダイアログ
     */
    public static ProgressDialog createWaitProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(activity.getString(R.string.MSG_WAITING));
        // Neither Back nor an outside touch closes the dialog, so the caller must dismiss it when
        // caching ends.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * ファイルが見つからないことを表示する。
     * @param activity 表示するActivity
     */
    public static void showNoScanDataDialog(Activity activity) {
        Common.showSimpleAlertDialog(R.string.MSG_RECIEVE_ERR, activity);
    }

    /**
     * キャッシュがないか古い場合に作り直す。
     * @param context コンテキスト
     * @param cacheDir キャッシュディレクトリ
     * @return 0:成功、-1:ファイルがない
     */
    public static int createCache(Context context, File cacheDir) {
        // Example: cache folder "<time>-scan-pdf" inside "DIR-a" under a cache root stands for
        // "scan.pdf" in folder "a" under the matching real root.
        File scanFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDir));
        if (!scanFile.isFile()) {
            return -1;
        }
        // A rebuild happens when the HTML page named after the file's base name is absent, or when
        // the file's last-modified time differs from the one kept in the cache's properties.
        if (!new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(cacheDir)).exists()
                || ScanFileUtil.isUpdateScandata(scanFile, cacheDir)) {
            try {
                FileControl.makeDir(cacheDir);
            } catch (IOException e) {
                // A folder that cannot be made is reported as -1, the same code as a missing file.
                return -1;
            }
            // ファイラーのキャッシュ同期と同じ手順で作成する
            String jpeg = FileControl.createTemp(scanFile, false, false, cacheDir.getAbsolutePath(), context,
                    new int[] {0}, false, true);
            if (jpeg != null) {
                try {
                    if (Common.FILE_TYPE.JPEG != Common.checkFiletype(jpeg)) {
                        FileControl.delete(new File(jpeg));
                    }
                } catch (IOException e) {
                    // 削除できなくても表示には影響しない
                }
                FileControl.createUpdatedateFile(scanFile, cacheDir);
            }
        }
        // 0 is also returned when createTemp gave null, so 0 only means the real file exists.
        return 0;
    }

    /**
     * 複数ファイルのキャッシュを作成する。
     * @param context コンテキスト
     * @param cacheDirs キャッシュディレクトリ
     * @return 0:成功、-1:いずれかのファイルがない
     */
    public static int createCache(Context context, List<File> cacheDirs) {
        for (File cacheDir : cacheDirs) {
            // Stops at the first missing file; folders earlier in the list are already built and
            // later ones are not touched.
            if (createCache(context, cacheDir) == -1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * ファイルをプリントプレビューのセッションに追加する。
     * @param cacheDir キャッシュディレクトリ
     * @param printPreviewSessionKey セッションキー
     */
    public static void setV2PrintPreviewItem(File cacheDir, String printPreviewSessionKey) {
        // Appends without checking for an existing entry, so adding the same folder twice lists it
        // twice.
        V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems().add(
                new V2PrintPreviewItem(cacheDir.getAbsolutePath(), ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDir)));
    }

    /**
     * 複数ファイルを選択順にプリントプレビューのセッションに追加する。
     * @param cacheDirs キャッシュディレクトリ
     * @param printPreviewSessionKey セッションキー
     */
    public static void setV2PrintPreviewItems(List<File> cacheDirs, String printPreviewSessionKey) {
        for (File cacheDir : cacheDirs) {
            setV2PrintPreviewItem(cacheDir, printPreviewSessionKey);
        }
    }
}
