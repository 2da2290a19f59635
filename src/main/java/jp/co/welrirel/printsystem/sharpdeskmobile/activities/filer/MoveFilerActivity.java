/*
 * Lets the user pick a destination folder and moves the caller's files and folders there, with
 * their caches and update dates. onCreate corrects the saved storage choice, derives rootDir from
 * it and starts in the caller's folder when that folder lies under rootDir. showDirectory redraws
 * the list and labels from nowDir, which the list, the up button and the storage switch change.
 * onClickMove checks every item against the destination before anything moves and asks once if
 * names clash. moveFilesWait then moves the items on a worker thread and reports when it dismisses
 * the progress dialog.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

/**
 * 移動先フォルダ選択画面.
 * <p>
 * Extras: "movefilerrealfilesdir" (the folder the caller shows), "pathes" (real paths) and
 * "dirtags" (TAG_DIR for a folder, "" for a file, one per path). The user picks the storage and a
 * folder; the files, their caches and their update dates are moved there, and RESULT_OK tells the
 * caller to reload.
 */
public class MoveFilerActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /** フォルダを示すタグ. */
    private static final String TAG_DIR = "@2";

    /** 移動するファイル・フォルダの本体のパス. */
    private String[] pathes;
    /** pathesと対になるフォルダタグ. */
    private String[] dirTags;

    /** 選択中の領域のルート. */
    private String rootDir;
    /** 表示中のフォルダ. */
    private String nowDir;
    /** 表示中のサブフォルダ名. */
    private final List<String> dirNames = new ArrayList<String>();

    /**
     * The storage flag is corrected before rootDir is derived from it, so the list and rootDir
     * always refer to the same storage. Example: a caller folder <inner home>/a/b with the inner
     * storage chosen starts there; the same folder with the SD card chosen falls back to the SD
     * root.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movefilerlayout);
        setTitle(R.string.movefiler_title);

        // pathes and dirtags are parallel arrays; onClickMove reads both with the same index i, so
        // dirtags needs at least as many entries as pathes.
        pathes = getIntent().getStringArrayExtra("pathes");
        dirTags = getIntent().getStringArrayExtra("dirtags");
        String srcDir = getIntent().getStringExtra("movefilerrealfilesdir");

        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // SDカードが無い場合は本体を選ぶ
        if (SaveDomainData.getIsMoveSdCardDirectory(pref) && !Common.isExistsSDCard()) {
            // Writing the flag back means getRootDir, showDirectory and onClickChangeDomain all
            // read the corrected value from the preferences rather than the stale one.
            SaveDomainData.setIsMoveSdCardDirectory(pref, false);
        }
        rootDir = getRootDir(pref);
        // The caller's folder is shown first when it lies in the chosen storage.
        if (srcDir != null && isUnder(new File(srcDir).getAbsolutePath(), rootDir)) {
            // The absolute form is kept because nowDir is compared with rootDir by equals and cut
            // with substring(rootDir.length()) in showDirectory.
            nowDir = new File(srcDir).getAbsolutePath();
        } else {
            nowDir = rootDir;
        }

        findViewById(R.id.movefiler_updir).setOnClickListener(this);
        findViewById(R.id.movefiler_domain).setOnClickListener(this);
        findViewById(R.id.movefiler_movehere).setOnClickListener(this);
        ((ListView) findViewById(R.id.movefiler_list)).setOnItemClickListener(this);

        showDirectory();
    }

    /** 選択中の領域のルート. */
    private String getRootDir(SharedPreferences pref) {
        // The result is made absolute for the same equals and substring comparisons against
        // nowDir.
        String root = SaveDomainData.getIsMoveSdCardDirectory(pref) ? PathConstants.DIR_SDCARD_HOME
                : PathConstants.DIR_INNER_HOME;
        return new File(root).getAbsolutePath();
    }

    /** pathがrootそのものかその配下ならtrue. */
    private static boolean isUnder(String path, String root) {
        // Appending the separator stops a sibling that shares a prefix from matching. Example:
        // with root /x/home, /x/home/a is under it but /x/home2 is not.
        return path.equals(root) || path.startsWith(root + File.separator);
    }

    /** 表示中のフォルダのサブフォルダを一覧表示する. */
    private void showDirectory() {
        // The storage flag is read again on every redraw, so the path prefix and the switch button
        // follow the latest write by onClickChangeDomain.
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        boolean isSdCard = SaveDomainData.getIsMoveSdCardDirectory(pref);

        dirNames.clear();
        // Only folders are listed because the destination must be a folder; listFiles returns null
        // when nowDir cannot be read, which leaves the list empty.
        File[] dirs = new File(nowDir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (dirs != null) {
            for (File dir : dirs) {
                dirNames.add(dir.getName());
            }
        }
        // dirNames is sorted by String order, so upper-case names come before lower-case ones, and
        // it backs the adapter, which is how onItemClick maps a position back to a name.
        Collections.sort(dirNames);
        ((ListView) findViewById(R.id.movefiler_list)).setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, dirNames));

        // The label shows nowDir relative to rootDir; at the root the remainder is empty and
        // becomes "/". Example: root /r and nowDir /r/a/b give the prefix followed by " /a/b".
        String path = nowDir.substring(rootDir.length());
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String prefix = getString(isSdCard ? R.string.filepathprefix_sdcard : R.string.filepathprefix_inner);
        ((TextView) findViewById(R.id.movefiler_path)).setText(prefix + " " + path);

        // The up button is hidden at the root, so the user cannot climb above the chosen storage.
        findViewById(R.id.movefiler_updir).setVisibility(nowDir.equals(rootDir) ? View.GONE : View.VISIBLE);
        ((Button) findViewById(R.id.movefiler_domain)).setText(isSdCard ? R.string.changedirectory_toinner
                : R.string.changedirectory_tosdcard);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 下位のフォルダに移動
        nowDir = nowDir + File.separator + dirNames.get(position);
        // The new folder is built from the name at position in dirNames, which is the list the
        // adapter shows.
        showDirectory();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Up is only visible below the root, so the parent taken here stays inside the storage.
        case R.id.movefiler_updir:
            // 上位のフォルダに移動
            nowDir = new File(nowDir).getParentFile().getAbsolutePath();
            showDirectory();
            break;
        case R.id.movefiler_domain:
            onClickChangeDomain();
            break;
        case R.id.movefiler_movehere:
            onClickMove();
            break;
        default:
            break;
        }
    }

    /** 内部/外部切り替え. */
    private void onClickChangeDomain() {
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // toSdCard is the opposite of the saved flag. The switch is refused when there is no SD
        // card or the new root is not a folder, and the flag and current folder then stay as they
        // were.
        boolean toSdCard = !SaveDomainData.getIsMoveSdCardDirectory(pref);
        if (toSdCard && !Common.isExistsSDCard()) {
            Common.showSimpleAlertDialog(R.string.MSG_DISABLE_SDCARD, this);
            return;
        }
        String root = new File(toSdCard ? PathConstants.DIR_SDCARD_HOME : PathConstants.DIR_INNER_HOME)
                .getAbsolutePath();
        if (!new File(root).isDirectory()) {
            Common.showSimpleAlertDialog(R.string.MSG_SDROOTDIR_ERR, this);
            return;
        }
        // The flag is saved only after both checks pass. The view restarts at the new root,
        // because nowDir would otherwise still point into the other storage.
        SaveDomainData.setIsMoveSdCardDirectory(pref, toSdCard);
        rootDir = root;
        nowDir = root;
        showDirectory();
    }

    /** 移動できるか確認して移動する. */
    private void onClickMove() {
        final File desDir = new File(nowDir);
        // isExists records whether any name clashes at all, so the confirmation is asked once for
        // the whole selection rather than once per item.
        boolean isExists = false;
        for (int i = 0; i < pathes.length; i++) {
            File srcFile = new File(pathes[i]);
            boolean isDir = TAG_DIR.equals(dirTags[i]);
            // Moving into the item's own parent is refused. One such item stops the whole move
            // before anything is touched.
            if (desDir.getAbsolutePath().equals(srcFile.getParentFile().getAbsolutePath())) {
                Common.showSimpleAlertDialog(R.string.MSG_MOVE_SAMEDIR, this);
                return;
            }
            // A folder may not move into itself or any folder below it. Example: moving /r/a to
            // /r/a/b is refused because /r/a/b is under /r/a.
            if (isDir && isUnder(desDir.getAbsolutePath(), srcFile.getAbsolutePath())) {
                Common.showSimpleAlertDialog(R.string.MSG_MOVE_PARENTCHILD, this);
                return;
            }
            File desFile = new File(desDir, srcFile.getName());
            if (desFile.exists()) {
                // A file meeting a folder of the same name, or a folder meeting a file, cannot be
                // replaced and stops the move. A clash of like with like only sets isExists.
                if (!isDir && desFile.isDirectory()) {
                    Common.showSimpleAlertDialog(R.string.MSG_MOVE_FILEDIRECTORYSAME, this);
                    return;
                }
                if (isDir && desFile.isFile()) {
                    Common.showSimpleAlertDialog(R.string.MSG_MOVE_DIRECTORYFILESAME, this);
                    return;
                }
                isExists = true;
            }
        }
        // Write permission on the destination is checked once, after all per-item checks have
        // passed.
        if (!desDir.canWrite()) {
            Common.showSimpleAlertDialog(R.string.MSG_MOVE_PERMISSION_ERR, this);
            return;
        }

        if (isExists) {
            // 同名があれば置き換えるか確認する（フォルダは中身を統合する）
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setMessage(R.string.MSG_MOVE_PATHEXISTS);
            dlg.setCancelable(false);
            dlg.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Moving starts only on OK; Cancel leaves the screen open so another folder
                    // can be picked.
                    moveFilesWait(desDir);
                }
            });
            dlg.setNegativeButton(R.string.cancel_msg, null);
            dlg.show().setCanceledOnTouchOutside(false);
        } else {
            moveFilesWait(desDir);
        }
    }

    /** 移動をスレッドで行い、結果を表示する. */
    private void moveFilesWait(final File desDir) {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.MSG_MOVE_DOING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();

        // A one-element array lets the worker's Runnable count failures, since an anonymous class
        // can only capture final locals.
        final int[] failCount = new int[] { 0 };
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // isMoved is true when at least one item moved. Example: 3 paths with 1 failure
                // show the partial-failure message and return RESULT_OK; 3 failures show the error
                // message and only redraw the list.
                final boolean isMoved = failCount[0] < pathes.length;
                int msg;
                if (failCount[0] == 0) {
                    msg = R.string.MSG_MOVE_COMPLETE;
                } else if (isMoved) {
                    msg = R.string.MSG_MOVE_PARTS_ERR;
                } else {
                    msg = R.string.MSG_MOVE_ERR;
                }
                AlertDialog.Builder dlg = new AlertDialog.Builder(MoveFilerActivity.this);
                dlg.setMessage(msg);
                dlg.setCancelable(false);
                dlg.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 一つでも移動したら呼び出し元で再表示させる
                        if (isMoved) {
                            setResult(RESULT_OK, getIntent());
                            finish();
                        } else {
                            showDirectory();
                        }
                    }
                });
                dlg.show().setCanceledOnTouchOutside(false);
            }
        });

        new Thread(new Runnable() {
            public void run() {
                // Each item is moved on its own. An exception counts one failure and the loop goes
                // on with the next item.
                for (String path : pathes) {
                    File srcFile = new File(path);
                    File desFile = new File(desDir, srcFile.getName());
                    try {
                        // 置き換えられるファイルのキャッシュは削除する
                        if (desFile.isFile()) {
                            String desCache = ScanFileUtil.getCacheFileDirectoryFromScanData(desFile);
                            // Only a non-empty cache path is deleted; an empty result skips the
                            // delete.
                            if (desCache.length() > 0) {
                                FileControl.delete(new File(desCache));
                            }
                        }
                        // The cache is looked up from the real file, so it moves first.
                        FileControl.moveCacheFiles(srcFile, desDir);
                        FileControl.fileMove3(srcFile, desDir.getAbsolutePath());
                        // The update-date record is written for the path the item now has in
                        // desDir.
                        FileControl.updateDateFiles(desFile);
                    } catch (Exception e) {
                        failCount[0]++;
                    }
                }
                // Dismissing after the loop fires the dismiss listener above, so the result dialog
                // appears only once every item has been tried.
                pDialog.dismiss();
            }
        }).start();
    }
}
