/*
 * Shows the results of a file-name search in the scan storage, either as a grid or as expandable
 * groups of rows with checkboxes, and acts on the checked entries: print preview, share, delete,
 * move, or return to the caller. initializeData lays out the screen from saved profile settings
 * and intent extras. getFileInfoWait then runs getFileInfo on a worker thread; it searches through
 * FileControl, fills the parallel row arrays on the UI thread and starts
 * synchronizeCacheDirectory. That sync thread removes stale cache entries, converts newly added
 * scan files and pushes thumbnails into views found by their path tag. The static createStatus
 * couples the sync thread to each button click, menu selection and back key: while it is not
 * FINISH they request a cancel, poll every 500 ms, and act only once the sync thread writes
 * FINISH.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2FilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2NfcFilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SendFile;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CreateCacheUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSessionData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * ファイル覧画面
 *
 */
public class DeleteSearchFilerActivity extends Activity implements CompoundButton.OnCheckedChangeListener,View.OnClickListener {

    /**
     * Lets the anonymous listeners and runnables below refer to this activity, both as a Context
     * and as a parent for dialogs.
     */
    private final Activity thisActivity = this;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. Worker threads post UI updates through it, and those posts run in the order they
     * were made.
     */
    private final Handler mHandler = new Handler();

    /* ファイル配列 */
    private String[] mTime;
    /**
     * Parallel per-entry arrays that share one flat index. The first directorySize slots are
     * folders and the rest are files. mSize holds either the size text or the TAG_DIR marker, and
     * the adapters use that marker to tell folders from files.
     */
    private String[] mTitle;
    private String[] mSize;
    private String[] mPath;
    /**
     * Checked state per flat index. The checkbox listener writes it, and the action handlers read
     * it. It is null until the first non-empty search result is laid out.
     */
    private boolean[] mChecked;
    /**
     * Expansion flags per group. They come from the caller in the EXPAND extra, and they are
     * replaced with a fresh all-true array whenever getFileInfo runs with renew set.
     */
    private boolean[] isGroupExpand;

    /* チェックUI配列 */
    private int[][] mChildIndex;
    /**
     * mChildIndex[group][child] gives the flat index of that child; the grid uses only row 0, as
     * an identity map. mGroupIndex[group] is the flat index of the group's first child, whose
     * title becomes the group header.
     */
    private int[] mGroupIndex;
    /**
     * Children per group in list mode. Its length always equals the total entry count, which is
     * why the grid adapter uses that length as its item count.
     */
    private int[] mChildCount;
    /**
     * Number of title groups built in list mode; the expandable adapter reports it as its group
     * count.
     */
    private int mGoupCount;

    /* メインレイアウト */
    private ExpandableListView mList;
    private ExpandableListAddImageAdapter adapter;
    private GridView mGrid;
    private GridAddImageAdapter adapter_g;
    /**
     * Set by either adapter's constructor to the context it receives. getFileInfo passes this
     * activity, so the checkbox listener cast in the adapters resolves to this class.
     */
    private Context mContext;

    /* プログレス管理 */
    private ProgressDialog mProgressDialog;
    /**
     * Static, so every instance of this screen shares it. It starts at CREATE_STATUS_FINISH, so
     * nothing waits until a cache sync thread has been started. Only the sync thread moves it
     * to FINISH. The waiters in dispatchKeyEvent, onClick and onOptionsItemSelected only ever set
     * it to CANCEL.
     */
    private static volatile int createStatus = 2;
    private final static int CREATE_STATUS_DOING = 1;
    private final static int CREATE_STATUS_FINISH = 2;
    private final static int CREATE_STATUS_CANCEL = 3;

    /** 作成中のキャッシュ生成を中断させる。終了済みの状態はそのまま残す */
    private static synchronized void requestCreateCancel() {
        // This method and the FINISH write in the sync thread lock the same class monitor. The
        // check and the write therefore cannot interleave with FINISH, so a late CANCEL can never
        // overwrite FINISH and leave the waiting loops spinning.
        if (createStatus != CREATE_STATUS_FINISH) {
            createStatus = CREATE_STATUS_CANCEL;
        }
    }

    /* selected id */
    private int mId = -1;

    /**
     * Log tag used by the adapters and the checkbox callback.
     */
    private static final String TAG = "ADPTER";
    /**
     * Stored in mSize in place of a size string to mark a folder entry. The adapters, delete and
     * move compare against it to choose folder or file paths.
     */
    private static final String TAG_DIR = "@2";

    /**
     * Request code for MoveFilerActivity; onActivityResult only reacts to this code.
     */
    private static final int MOVE_SELECT = 8090;

    private Toast toast = null;

    /**
     * Rebuilt on each getFileInfo call. The sync thread reads its add and delete lists, and the
     * wait dialog's dismiss listener reads its failed-add list.
     */
    private FileControl fs = null;
    /**
     * The defaults here are replaced in initializeData by the REALFILESDIR and CACHEFILESDIR
     * extras, which become null if the caller did not supply them.
     */
    private String realFilesDir = PathConstants.DIR_SDCARD_HOME; // 検索実体フォルダ
    private String cacheFilesDir = PathConstants.DIR_SCANDATA; // 検索キャッシュフォルダ
    /**
     * Number of folder slots at the front of the row arrays. It is 0 for the print and share modes
     * (mId 0, 1, 2, 11), so only files are listed there.
     */
    private int directorySize = 0;
    private String mPrintPreviewSessionKey;

    /**
     * Result of the delete worker: 0 on success, -1 after the first failed delete. The delete
     * dialog's dismiss listener reads it to pick the message.
     */
    private int progressResult = 0;

    private String fileSearchSessionDataKey = null;

    /**
     * Loaded from the search profile in initializeData. onClickListGridChange flips isGrid and
     * saves it back.
     */
    private int sortId = 1;
    private boolean isSortAsc = true;
    private boolean isGrid = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same method is called again after a move is cancelled and after toggling grid/list,
        // so it must be safe to rerun on a live activity.
        initializeData();
    }

    /**
     * データ初期化処理
     */
    private void initializeData() {

        // The same preference file serves both the profile settings and the SD card flag that is
        // checked before each action.
        SharedPreferences domainspace = this.getSharedPreferences("SharpdeskM",Context.MODE_PRIVATE);
        ProfileData profileData = new ProfileData(domainspace, getString(R.string.profilesearch1st));
        isSortAsc = profileData.getIsSortAsc();
        sortId = profileData.getSortId();
        isGrid = profileData.getIsGrid();

        // Each setContentView replaces the whole view tree. Every findViewById below, and the grid
        // or list lookup in getFileInfo, depends on which layout was chosen here.
        if (isGrid) {
            setContentView(R.layout.filergridlayout); // View 読み込み
        } else {
            setContentView(R.layout.filerlayout); // View 読み込み
            ExpandableListView expandList = (ExpandableListView)findViewById(R.id.list);
            // Removes the expand/collapse arrow. Groups are kept open anyway by the collapse
            // listener set in getFileInfo.
            expandList.setGroupIndicator(null);
        }

        // SDカード領域「スキャンの保存先」の状態確認
        if (SaveDomainData.getIsFilerSdCardDirectory(domainspace)) {
            // Stored data is on the SD card but the card is gone: the screen closes with
            // RESULT_CANCELED. On a first run mChecked is still null at this point, so the EXPAND
            // extra carries null.
            if (!Common.isExistsSDCard()) {
                Intent intent = getIntent();
                intent.putExtra("EXPAND", mChecked);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                return;
            }
        }

        // 前画面からのデータを取得
        Intent intent = getIntent();
        // The default of 4 falls into the default branches below: delete and move buttons, folders
        // listed, and renew false.
        mId = intent.getIntExtra("type", 4);
        realFilesDir = intent.getStringExtra("REALFILESDIR");
        cacheFilesDir = intent.getStringExtra("CACHEFILESDIR");
        fileSearchSessionDataKey = intent.getStringExtra("fileSearchSessionDataKey");
        // May be null when the caller sends no EXPAND extra; getFileInfo reads it when renew is
        // false.
        isGroupExpand = intent.getBooleanArrayExtra("EXPAND");
        mPrintPreviewSessionKey = intent.getStringExtra("PrintPreviewSessionKey");

        // The default result; it stays unless a later step calls setResult again.
        setResult(Activity.RESULT_OK);

        (findViewById(R.id.ARRANGE_MULTI2)).setOnClickListener(this);
        (findViewById(R.id.ARRANGE_MULTI2)).setVisibility(View.VISIBLE);
        findViewById(R.id.ArrangeSpacer2).setVisibility(View.VISIBLE);

        // For mId 0 and 11 the fourth button becomes print; for 1 and 2 it becomes share, with the
        // external-send icon. All other values show the delete and move buttons instead. The
        // complete button is always shown.
        switch (mId) {
        case 0:
        case 11:
            (findViewById(R.id.ARRANGE_MULTI4)).setOnClickListener(this);
            (findViewById(R.id.ARRANGE_MULTI4)).setVisibility(View.VISIBLE);
            findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
            break;
        case 1:
        case 2:
            (findViewById(R.id.ARRANGE_MULTI4)).setOnClickListener(this);
            (findViewById(R.id.ARRANGE_MULTI4)).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.ARRANGE_MULTI4)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sendexternalsite, 0, 0);
            findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
            break;
        default:
            (findViewById(R.id.ARRANGE_MULTI1)).setOnClickListener(this);
            (findViewById(R.id.ARRANGE_MULTI3)).setOnClickListener(this);
            (findViewById(R.id.ARRANGE_MULTI1)).setVisibility(View.VISIBLE);
            (findViewById(R.id.ARRANGE_MULTI3)).setVisibility(View.VISIBLE);
            findViewById(R.id.ArrangeSpacer1).setVisibility(View.VISIBLE);
            findViewById(R.id.ArrangeSpacer3).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.ArrangeSpacer5).setVisibility(View.VISIBLE);
        findViewById(R.id.filelayout_scrollmenueTopSpacer).setVisibility(View.VISIBLE);

        // Either shows button captions or blanks them and gives each button a fixed height of 50
        // pixels.
        if(profileData.getshowButtonName()){
            ((Button)findViewById(R.id.ARRANGE_MULTI1)).setText(R.string.multi_arrangefiler_item1);
            ((Button)findViewById(R.id.ARRANGE_MULTI2)).setText(R.string.multi_arrangefiler_item2);
            ((Button)findViewById(R.id.ARRANGE_MULTI3)).setText(R.string.multi_arrangefiler_item3);

            switch (mId) {
            case 0:
            case 11:
                ((Button)findViewById(R.id.ARRANGE_MULTI4)).setText(R.string.arrangefiler_item1);
                break;
            default:
                ((Button)findViewById(R.id.ARRANGE_MULTI4)).setText(R.string.preview_appli_item1);
            }
        }else{
            ((Button)findViewById(R.id.ARRANGE_MULTI1)).setText("");
            ((Button)findViewById(R.id.ARRANGE_MULTI2)).setText("");
            ((Button)findViewById(R.id.ARRANGE_MULTI3)).setText("");
            ((Button)findViewById(R.id.ARRANGE_MULTI4)).setText("");

            ((Button)findViewById(R.id.ARRANGE_MULTI1)).setHeight(50);
            ((Button)findViewById(R.id.ARRANGE_MULTI2)).setHeight(50);
            ((Button)findViewById(R.id.ARRANGE_MULTI3)).setHeight(50);
            ((Button)findViewById(R.id.ARRANGE_MULTI4)).setHeight(50);
        }

        // 編集以外はボタンを固定にする
        switch (mId) {
        // renew is true for modes 0, 1, 2 and 11. It resets every group to expanded instead of
        // keeping the flags passed in.
        case 0:
        case 1:
        case 2:
        case 11:
            getFileInfoWait(true);
            break;
        default:
            getFileInfoWait(false);
        }
    }

    /**
     * キャッシュフォルダ同期
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void synchronizeCacheDirectory() {

        // Runs on its own thread and checks createStatus between entries. It is stopped only by a
        // CANCEL written by a waiter, or by ConvertJpeg.forceClose inside a conversion. DOING is
        // written before the thread starts, so a check made right after the listing sees it.
        createStatus = CREATE_STATUS_DOING;
        // Rows may already be on screen while this thread runs. Thumbnail updates are therefore
        // posted to the UI thread and matched to views by their path tag.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Each entry is opened below as a cache directory path. Sorting in natural String
                // order processes them in path order, for example ".../a" before ".../b".
                List<String> addFileList = fs.getAddFileList();
                // 昇順ソート
                Comparator cp = new Comparator<String>() {

                    @Override
                    public int compare(String arg0, String arg1) {
                        return arg0.compareTo(arg1);
                    }
                };
                // The raw Comparator type is the reason for the unchecked and rawtypes suppression
                // on this method.
                Collections.sort(addFileList, cp);

                String _cacheFilesDir = cacheFilesDir;
                // Delete-list entries are appended directly to this prefix. With a cache dir of
                // "/c/scan" and an entry "x", the separator gives "/c/scan/x" rather than
                // "/c/scanx".
                if (!_cacheFilesDir.endsWith(File.separator)) {
                    _cacheFilesDir = _cacheFilesDir + File.separator;
                }

                // キャッシュフォルダ変更
                // キャッシュフォルダと同じ名前のファイル/ディレクトリを削除する
                List<String> delFileList = fs.getDelFileList();
                // Each entry is deleted on its own with failures swallowed, so one failure does
                // not stop the rest. A CANCEL stops the loop between entries.
                for (String delFilePath : delFileList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    try {
                        FileControl.delete(new File(_cacheFilesDir + delFilePath));
                    } catch (Exception e) {
                    }
                }

                List<String> delDirList = fs.getDelDirList();
                for (String delDirPath : delDirList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    try {
                        FileControl.delete(new File(_cacheFilesDir + delDirPath));
                    } catch (Exception e) {
                    }
                }

                for (String cacheDirectoryName : addFileList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    // Entries that vanished or are plain files are skipped. Conversion and the
                    // thumbnail update only apply to existing directories.
                    File cacheDirectory = new File(cacheDirectoryName);

                    // キャッシュフォルダがファイルまたは存在しなければスルー
                    if (!cacheDirectory.exists() || cacheDirectory.isFile()) {
                        continue;
                    }

                    // 【データ変換】
                    int[] forceCloseResult = new int[1];
                    // Converts the scan file that belongs to this cache directory into the
                    // directory. forceCloseResult is an out-parameter, and the waiters can end a
                    // running conversion through ConvertJpeg.forceClose.
                    File scandataFilepath = new File(
                            ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDirectory));
                    String createFilepath = FileControl.createTemp(
                            scandataFilepath,
                            false,
                            false,
                            cacheDirectory.getAbsolutePath(),
                            thisActivity,
                            forceCloseResult,
                            false,
                            true);
                    // A null result means nothing was produced, so both the type check and the
                    // timestamp update are skipped.
                    if (createFilepath != null) {
                        // データ変換結果チェック
                        try {
                            Common.FILE_TYPE type = Common.checkFiletype(createFilepath);
                            // Only a JPEG result is kept; any other type is deleted. The scan
                            // file's update date is copied to the cache directory either way.
                            if (type != Common.FILE_TYPE.JPEG) {
                                // 変換失敗の場合は変換後ファイルを削除
                                FileControl.delete(new File(createFilepath));
                            }
                            // Scandataファイルの更新日時をキャッシュフォルダに設定
                            FileControl.createUpdatedateFile(scandataFilepath, cacheDirectory);
                        } catch (Exception e) {
                        }
                    }

                    // サムネイルを描画
                    try {
                        // Only existing thumbnails are posted. Decoding and the icon fallback
                        // happen on the UI thread inside the posted runnable.
                        File thumbnail_File = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirectory));
                        if (thumbnail_File.exists()) {
                            // Captures cacheDirectory and cacheDirectoryName, which are
                            // effectively final per iteration, so each post refers to its own
                            // entry.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    ImageView image = null;
                                    if (isGrid) {
                                        // The adapters tag every icon with its row's mPath string.
                                        // A view is found only if this entry equals that path
                                        // exactly and the row is currently bound to a visible
                                        // view; otherwise nothing changes.
                                        image = (ImageView) mGrid.findViewWithTag(cacheDirectoryName);
                                    } else {
                                        image = (ImageView) mList.findViewWithTag(cacheDirectoryName);
                                    }
                                    if (image != null) {
                                        Bitmap bitmap = new PictureCtrl()
                                                .getThumbnailBMP(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(
                                                        cacheDirectory));
                                        if (bitmap != null) {
                                            image.setImageBitmap(bitmap);
                                        } else {
                                            Common.setFileIcon(image, Common.checkFiletype(ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDirectory)));
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
                // FINISH is written even when the loops broke on CANCEL, which is what ends every
                // waiting loop.
                synchronized (DeleteSearchFilerActivity.class) {
                    createStatus = CREATE_STATUS_FINISH;
                }
                // Clears the abort flag that a waiter may have set, so later conversions run
                // normally.
                ConvertJpeg.forceClose = false;
            }
        });
        thread.start();
    }

    /**
     * データ取得待機処理表示
     */
    private void getFileInfoWait(final boolean renew) {
        // Non-cancelable, so the user cannot reach the buttons while the rows are built. Buttons
        // pressed later still wait on createStatus for the sync thread started by getFileInfo.
        final ProgressDialog pDialog = new ProgressDialog(DeleteSearchFilerActivity.this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        // Runs on the UI thread after the worker dismisses the dialog, so the toast is shown from
        // the main thread.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (fs != null) {
                    List<String> addFailFileList = fs.getAddFailFileList();
                    if ((addFailFileList != null) && (addFailFileList.size() > 0)) {
                        toast = Toast.makeText(
                                thisActivity,
                                thisActivity.getString(R.string.MSG_DONOTVIEW_FILE, getString(R.string.filename_title)),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                {
                    // The NFC deny flag is restored only if this thread set it. When another task
                    // had already set it, the finally block leaves it set.
                    boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        try {
                            // A fixed 500 ms pause before the search starts. An interrupt just
                            // shortens it.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                        // Runs on this worker thread, so the search and the cache sync start
                        // happen off the UI thread. Only the posted runnable touches views.
                        getFileInfo(renew);
                    } finally {
                        if (!isDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                }
                // Called from the worker; Dialog.dismiss forwards to the dialog's own thread, and
                // the dismiss listener above then runs there.
                pDialog.dismiss();
            }
        });
        thread.start();
    }

    /**
     * ファイル情報を取得します。
     */
    private void getFileInfo(final boolean renew) {

        // The search string comes from the shared session map under the key passed by the caller.
        // It is used both for the search and for the title.
        FileSearchSessionData fileSearchSessionData = FileSearchSession.getInstance()
                .getFileSearchSessionDataMap().get(fileSearchSessionDataKey);

        String homePath;
        String SCANDATA;
        final String filePathPrefix;
        SharedPreferences sharedPreferences = this.getSharedPreferences("SharpdeskM",
                Context.MODE_PRIVATE);
        // Home path, scan data folder and the path prefix shown to the user all follow the same SD
        // card setting. The title path below strips homePath from realFilesDir.
        if (SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences)) {
            homePath = PathConstants.DIR_SDCARD_HOME;
            SCANDATA = PathConstants.DIR_SCANDATA;
            filePathPrefix = getString(R.string.filepathprefix_sdcard) + " ";
        } else {
            homePath = PathConstants.DIR_INNER_HOME;
            SCANDATA = PathConstants.DIR_SCANDATA_INNER;
            filePathPrefix = getString(R.string.filepathprefix_inner) + " ";
        }

        // The unit strings passed to setExtension are the localized byte, KB, MB and GB labels.
        fs = new FileControl(SCANDATA); // コンストラクタ
        fs.setExtension(
                getString(R.string.unit_byte),
                getString(R.string.unit_kb),
                getString(R.string.unit_mb),
                getString(R.string.unit_gb));
        try {
            // If the search throws, the screen closes with whatever result was last set, RESULT_OK
            // from initializeData, and no rows are built.
            fs.fileSearchFilter(realFilesDir, cacheFilesDir, fileSearchSessionData.getSearchString(), true, true, true, true, true, true);
        } catch (Exception e) {
            // ただ不覧画面を閉じるだけで良い。
            finish();
            return;
        }

        // リストをソートする
        if (isSortAsc) {
            // Folders are ordered by their last path element only, not by full path. sortId
            // applies only to files, through FileSortUtil.
            Collections.sort(fs.getNowDirList(),new Comparator<String>() {
                public int compare(String o1, String o2) {
                    File f1 = new File(o1);
                    File f2 = new File(o2);
                    return f1.getName().compareTo(f2.getName());
                }
            });
        } else {
            // Returns the sign flipped rather than a negated compareTo, so the order is descending
            // by name.
            Collections.sort(fs.getNowDirList(),new Comparator<String>() {
                public int compare(String o1, String o2) {
                    File f1 = new File(o1);
                    File f2 = new File(o2);
                    if (f1.getName().compareTo(f2.getName()) < 0) {
                        return 1;
                    } else if (f1.getName().compareTo(f2.getName()) > 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        // These modes hide folders by setting the folder count to 0, so the folder loop below
        // fills nothing.
        if ((mId == 0) || (mId == 1) || (mId == 2) || (mId == 11)) {
            directorySize = 0;
        } else {
            directorySize = fs.getNowDirList().size();
        }
        // Number of file entries from the search; it is added to directorySize for every array
        // size.
        final int size = fs.getListSize2();

        // Posted before synchronizeCacheDirectory runs. Since the sync thread's thumbnail posts go
        // through the same handler, this setup runs on the UI thread before any of them.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The title shows the quoted search string and the total of folders plus files.
                setTitle(String.format(getString(R.string.search_title),"\"" + fileSearchSessionData.getSearchString() + "\"" , directorySize + size));
                // With no results the grid or list is hidden and the arrays keep their previous
                // values, null on a first run, so the action handlers see no checked entries.
                if (directorySize + size == 0) {
                    if (isGrid) {
                        findViewById(R.id.grid).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.list).setVisibility(View.INVISIBLE);
                    }

                    return;
                } else {
                    if (isGrid) {
                        findViewById(R.id.grid).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.list).setVisibility(View.VISIBLE);
                    }
                }
                // 配列の作成
                mTime = new String[directorySize + size];
                // All arrays have size n = directorySize + size, and any earlier checks are
                // dropped here.
                mTitle = new String[directorySize + size];
                mSize = new String[directorySize + size];
                mPath = new String[directorySize + size];
                // Allocates n by n ints. For 1000 entries that is 1,000,000 ints, about 4 MB, even
                // though the grid uses only row 0.
                mChildIndex = new int[directorySize + size][directorySize + size];
                mGroupIndex = new int[directorySize + size];
                mChildCount = new int[directorySize + size];
                mChecked = new boolean[directorySize + size];
                // Without renew, the expansion flags passed in by the caller are kept as they are.
                if (renew) {
                    isGroupExpand = new boolean[directorySize + size];
                }

                // パス表示
                String titlePath = realFilesDir.substring(homePath.length());
                // For example, a homePath of "/h" and a realFilesDir of "/h/docs" give "docs",
                // which becomes "/docs". If realFilesDir equals homePath, the result is "/".
                if (!titlePath.startsWith("/")) {
                    titlePath = "/" + titlePath;
                }
                TextView titleView = (TextView) findViewById(R.id.FilerPath);
                titleView.setText(filePathPrefix + titlePath);

                // Folder rows share one label and have no time. mSize gets the TAG_DIR marker, and
                // mPath holds the sorted folder paths. FileSortUtil then fills the file slots
                // after them.
                for (int i = 0; i < directorySize; i++) {
                    mTitle[i] = getString(R.string.SUBMSG_FOLDER);
                    mTime[i] = "";
                    mPath[i] = fs.getNowDirList().get(i);
                    mSize[i] = TAG_DIR;
                }

                // データ取得結果をソート
                FileSortUtil.fileSortResult(directorySize, size, fs, mTitle, mTime, mPath, mSize, sortId, isSortAsc, thisActivity);

                // len is n, the total entry count, because mTitle was allocated with that size.
                int len = mTitle.length;
                String title = "";
                int intTempCount = 0;

                Log.d("FILER", "len :" + String.valueOf(len));

                // In the grid every entry is one cell: mChildIndex[0] maps cell position j
                // directly to flat index j.
                if (isGrid) {
                    int k = 0;
                    for (int j = 0; j < len; j++) {
                        mChildIndex[0][k] = j;
                        k++;
                    }
                    adapter_g = new GridAddImageAdapter(thisActivity);
                    mGrid = (GridView)findViewById(R.id.grid);
                    mGrid.setAdapter(adapter_g);
                    // Tapping a cell flips its checkbox. setChecked then triggers
                    // onCheckedChanged, which stores the new value in mChecked.
                    mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            CheckBox check = (CheckBox)view.findViewById(R.id.checkbox);
                            if (mChecked[mChildIndex[0][position]] == true) {
                                check.setChecked(false);
                            }else{
                                check.setChecked(true);
                            }
                        }
                    });

                    // Both loops set expansion flags that only the list mode reads; in grid mode
                    // they have no visible effect.
                    for (int i = 0; i < isGroupExpand.length; i++) {
                        if (renew) {
                            isGroupExpand[i] = true;
                        }
                    }

                    for (int i = 0; i < mGroupIndex.length; i++) {
                        isGroupExpand[i] = true;
                    }
                } else {
                    // 同じタイトルが続く範囲を一つのグループにまとめる
                    int pos = 0;
                    int cnt = 0;
                    // Groups runs of equal titles, ignoring case. Titles A, A, B give group 0 =
                    // flat indices {0, 1} with count 2, and group 1 = {2} with count 1; mGoupCount
                    // ends at 2.
                    while (pos < len && mTitle[pos].equalsIgnoreCase(title) == false) {
                        title = mTitle[pos];
                        mGroupIndex[cnt] = pos;
                        String str = "TIME:" + title + "*****" + " cnt:  ";
                        str += "+++++++++++++++++++++++++++++++++++++++++";
                        Log.d("FILE", str);

                        intTempCount = cnt; // 開始Index位置

                        int j = 0;
                        // The inner loop always takes at least the entry that started the group.
                        // It stops at the first different title or at the end of the array.
                        while (mTitle[pos].equalsIgnoreCase(title)) {
                            mChildIndex[intTempCount][j] = pos;
                            Log.d("VIEW", "i:" + intTempCount + ", j:" + j + " cnt:" + pos);

                            j++;
                            mChildCount[intTempCount] = j; // 個数セット
                            pos++;
                            if (pos >= len) {
                                break;
                            }
                            Log.d("FILER", "IN :" + String.valueOf(pos));
                        }
                        cnt++;
                        mGoupCount = cnt;
                        Log.d("FILE", "<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>");
                    }

                    // Both adapters read the arrays filled above directly, with no copies, so
                    // changing those arrays changes what the next getView shows.
                    adapter = new ExpandableListAddImageAdapter(thisActivity);
                    mList = (ExpandableListView)findViewById(R.id.list);
                    mList.setAdapter(adapter);
                    // Expands the group again on every collapse, so groups stay open.
                    mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                        @Override
                        public void onGroupCollapse(int groupPosition) {
                            // 閉じさせない
                            mList.expandGroup(groupPosition);
                        }
                    });
                    // Clicking a row flips its checkbox, which updates mChecked through
                    // onCheckedChanged. Returning false leaves the click unconsumed, so the list's
                    // default handling still runs.
                    mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
                            CheckBox check = (CheckBox)v.findViewById(R.id.checkbox);
                            if (mChecked[mChildIndex[groupPosition][childPosition]] == true) {
                                check.setChecked(false);
                            }else{
                                check.setChecked(true);
                            }
                            return false;
                        }
                    });
                    // Expands each group whose flag is set; with renew set, every flag is first
                    // set to true.
                    for (int i = 0; i < isGroupExpand.length; ++i) {
                        if (renew) {
                            isGroupExpand[i] = true;
                        }
                        if (isGroupExpand[i]) {
                            ((ExpandableListView)findViewById(R.id.list)).expandGroup(i);
                        }
                    }
                }
            }
        });

        // キャッシュフォルダ同期
        synchronizeCacheDirectory();
    }

    /**
     * チェックボックス変更時に呼び出されるメソッド
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The shared listener for every checkbox in both adapters. It maps the checkbox back to
        // its entry through the index tag the adapter set.
        Log.i(TAG,"onCheckedChanged");

        // The tag is the flat index stored as a string, for example "3", which marks mChecked[3].
        // Checkboxes without a tag are ignored.
        String idx = (String) buttonView.getTag(R.id.checked);
        if (idx != null) {
            mChecked[Integer.parseInt(idx)] = isChecked;
        }

        if (isChecked == true) {
            Log.i("FILE", "*****************************: " + idx);
        }else{
            Log.i("FILE", "-----------------------------: " + idx);
        }
    }

    /**
     * アクティビティ制御
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After a successful move the screen closes and returns isGroupExpand under EXPAND, where
        // the other exits put mChecked. Any other result rebuilds the screen from scratch.
        if (requestCode == MOVE_SELECT) {
            if (resultCode == RESULT_OK){
                Intent intent = getIntent();
                intent.putExtra("EXPAND", isGroupExpand);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }else{
                // Rebuilds the whole screen, including a new search. The checks cleared by
                // onClickMove are lost either way, because the arrays are reallocated.
                initializeData();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull  KeyEvent event) {
        // Back is handled on key release; the press is consumed below so the default back handling
        // never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // 大用語ファイル変換処理のキャンセルが完了していなければ
                if (createStatus != CREATE_STATUS_FINISH) {
                    // While sync is still running, navigation is deferred until the waiting thread
                    // sees FINISH and dismisses this dialog.
                    final ProgressDialog pDialog = new ProgressDialog(thisActivity);

                    pDialog.setMessage(getString(R.string.MSG_WAITING));
                    pDialog.setCancelable(false);
                    pDialog.setCanceledOnTouchOutside(false);
                    pDialog.show();
                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Mode 0 returns to the file print preview, mode 11 to the NFC print
                            // preview, and every other mode to the top menu. SINGLE_TOP with
                            // CLEAR_TOP brings an existing instance of the target forward and
                            // removes the activities above it.
                            Intent intent = null;
                            if (mId == 0) {
                                intent = new Intent(thisActivity, V2FilePrintPreviewActivity.class);

                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(intent);
                            } else if (mId == 11) {
                                intent = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            } else {
                                intent = new Intent(thisActivity, TopMenueActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    });
                    // Keeps requesting a cancel and sets ConvertJpeg.forceClose once to abort a
                    // running conversion. It then polls every 500 ms until the sync thread writes
                    // FINISH.
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            {
                                boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                                if (!isDenyNfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(true);
                                }
                                try {
                                    boolean loop = true;
                                    // If no sync has started since this class loaded, createStatus
                                    // still has its initial FINISH value and this loop never runs.
                                    while (createStatus != CREATE_STATUS_FINISH) {
                                        requestCreateCancel();
                                        if(loop) {
                                            // キャッシュフォルダ同期処理を中断させる
                                            ConvertJpeg.forceClose = true;
                                            loop = false;
                                        }
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                } finally {
                                    if (!isDenyNfc) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                    }
                                }
                            }
                            pDialog.dismiss();
                        }
                    });
                    thread.start();
                } else {
                    Intent intent = null;
                    if (mId == 0) {
                        intent = new Intent(thisActivity, V2FilePrintPreviewActivity.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    } else if (mId == 11) {
                        intent = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else {
                        intent = new Intent(thisActivity, TopMenueActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
                // Returns false for the release; navigation has already been started or scheduled.
                return false;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Consuming the press keeps the default back handling from finishing the activity
                // before the release arrives.
                return true;
            }
        }
        // All keys other than Back go through normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Disables the four action buttons first so repeated taps are ignored. When sync is still
     * running, the action waits for the cancel to finish.
     */
    @Override
    public void onClick(View view) {

        // ボタン連打防止
        List<View> disabledButtons = Common.getViewsAndSetClickableFalse(this,
                new Integer[]{
                        R.id.ARRANGE_MULTI1,
                        R.id.ARRANGE_MULTI3,
                        R.id.ARRANGE_MULTI4,
                        R.id.ARRANGE_MULTI2});

        // Kept so the deferred onClickDetail call, made from the dismiss listener after the wait,
        // can still tell which button was pressed.
        final View BtnView = view;

        {
            // Same cancel-and-wait loop as the back key. The chosen action runs only after
            // createStatus becomes FINISH, so the actions never overlap the cache sync thread.
            if (createStatus != CREATE_STATUS_FINISH) {
                final ProgressDialog pDialog = new ProgressDialog(thisActivity);

                pDialog.setMessage(getString(R.string.MSG_WAITING));
                pDialog.setCancelable(false);
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onClickDetail(BtnView);
                    }
                });
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        {
                            boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                            if (!isDenyNfc) {
                                NFCAcceptedDialogActivity.setDenyNfc(true);
                            }
                            try {
                                boolean loop = true;
                                while (createStatus != CREATE_STATUS_FINISH) {
                                    requestCreateCancel();
                                    if(loop) {
                                        // キャッシュフォルダ同期処理を中断させる
                                        ConvertJpeg.forceClose = true;
                                        loop = false;
                                    }
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            } finally {
                                if (!isDenyNfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(false);
                                }
                            }
                        }
                        pDialog.dismiss();
                    }
                });
                thread.start();
            } else {
                onClickDetail(BtnView);
            }
        }

        // Runs right away, even while the wait dialog is still up; the dialog itself blocks
        // touches until sync ends.
        Common.setClickableTrueDelay(disabledButtons);
    }

    private void onClickDetail(View view) {
        // Maps each button id to its action; ARRANGE_MULTI4 does a different job depending on the
        // mode.
        switch (view.getId()) {
            case R.id.ARRANGE_MULTI1:
                onClickDelete();
                break;
            case R.id.ARRANGE_MULTI2:
                onClickComplete();
                break;
            case R.id.ARRANGE_MULTI3:
                onClickMove();
                break;
            case R.id.ARRANGE_MULTI4:
                // Modes 0 and 11 print; every other mode shares, matching the label chosen in
                // initializeData.
                switch (mId) {
                    case 0:
                    case 11:
                        onClickPrint();
                        break;
                    default:
                        onClickShare();
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs at least one checked entry. Otherwise it shows the move-required message and does
     * nothing else.
     */
    private void onClickPrint() {
        {
            // 未選択であれば処理しない
            boolean checked = false;
            if (mChecked != null) {
                boolean[] checkedArray = mChecked;
                for (boolean val : checkedArray) {
                    // 一つでも選択していればIFへ
                    if (val) {
                        checked = true;
                        break;
                    }
                }
            }
            if (checked == false) {
                Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
                return;
            }
        }

        // SDカード領域「スキャンの保存先」の状態確認
        SharedPreferences domainspace = this.getSharedPreferences("SharpdeskM",Context.MODE_PRIVATE);
        if (SaveDomainData.getIsFilerSdCardDirectory(domainspace)) {
            if (!Common.isExistsSDCard()) {
                Intent intent = getIntent();
                intent.putExtra("EXPAND", mChecked);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                return;
            }
        }

        // チェック取得
        final List<File> cacheDirectories = new ArrayList<File>();
        // Each checked entry contributes its mPath entry, which is a cache directory and could be
        // a folder entry in modes that list folders.
        for (int len = 0; len < mChecked.length; len++) {
            if (mChecked[len]) {
                cacheDirectories.add(new File(mPath[len]));
            }
        }

        // プログレス
        final ProgressDialog pDialog = CreateCacheUtil.createWaitProgressDialog(this);
        // The listener reads CreateCacheUtil.resultCode, written by the worker just before it
        // dismisses the dialog. A value of -1 means no scan data was found.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // resultCode is static, so it holds the last createCache result from any caller,
                // not only from this screen.
                if (CreateCacheUtil.resultCode == -1) {
                    // スキャンデータが存在しないとのメッセージを表示します。
                    CreateCacheUtil.showNoScanDataDialog(DeleteSearchFilerActivity.this);
                } else {
                    // 印刷プレビュー処理へ遷移
                    CreateCacheUtil.setV2PrintPreviewItems(cacheDirectories, mPrintPreviewSessionKey);
                    {
                        // Mode 11 goes to the NFC preview and any other mode to the normal one.
                        // The preview items were stored under mPrintPreviewSessionKey just before.
                        Intent intent = new Intent();
                        if (mId == 11) {
                            intent.setClass(DeleteSearchFilerActivity.this, V2NfcFilePrintPreviewActivity.class);
                        } else {
                            intent.setClass(DeleteSearchFilerActivity.this, V2FilePrintPreviewActivity.class);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }
        });
        // Shown before the worker starts, so the worker's dismiss cannot run before the dialog is
        // showing.
        pDialog.show();

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                {
                    // プロパティ設定
                    boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    // Stores the result in the static resultCode so the dismiss listener can read
                    // it.
                    try {
                        // キャッシュ作成
                        CreateCacheUtil.resultCode = CreateCacheUtil.createCache(DeleteSearchFilerActivity.this, cacheDirectories);

                    } finally {
                        // プロパティ設定
                        if (!isDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                }
                // Dismissed after the finally block, so the NFC flag is restored before the
                // dismiss listener navigates away.
                pDialog.dismiss();
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Checks that something is selected and that the SD card is present. It then asks for
     * confirmation; only OK reaches onClickDeleteDetail.
     */
    private void onClickDelete() {

        // 未選択であれば処理しない
        boolean checked = false;
        if (mChecked != null) {
            boolean[] checkedArray = mChecked;
            for (boolean val : checkedArray) {
                // 一つでも選択していればIFへ
                if (val) {
                    checked = true;
                    break;
                }
            }
        }
        if (checked == false) {
            Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
            return;
        }

        // SDカード領域「スキャンの保存先」の状態確認
        SharedPreferences domainspace = this.getSharedPreferences("SharpdeskM",
                Context.MODE_PRIVATE);
        if (SaveDomainData.getIsFilerSdCardDirectory(domainspace)) {
            if (!Common.isExistsSDCard()) {
                Intent intent = getIntent();
                intent.putExtra("EXPAND", mChecked);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                return;
            }
        }

        // The prompt names both files and folders, since the selection may mix them.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM),
                getString(R.string.SUBMSG_FILE) + "/" + getString(R.string.SUBMSG_FOLDER)));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onClickDeleteDetail();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create();
        builder.show().setCanceledOnTouchOutside(false);
    }

    /**
     * Collects the scan file path behind each checked entry and hands them all to one multi-share
     * dialog. Unlike print, move and delete, there is no SD card check here.
     */
    private void onClickShare() {

        // 未選択であれば処理しない
        boolean checked = false;
        if (mChecked != null) {
            boolean[] checkedArray = mChecked;
            for (boolean val : checkedArray) {
                // 一つでも選択していればIFへ
                if (val) {
                    checked = true;
                    break;
                }
            }
        }
        if (checked == false) {
            Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
            return;
        }

        // チェック取得
        List<String> listSendFileArray = new ArrayList<String>();
        int len;
        for (len = 0; len < mChecked.length; len++) {
            if (mChecked[len]) {
                // Each entry is treated as a file, so its scan data file path is used even for
                // folder-marked rows.
                listSendFileArray.add(ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(mPath[len])));
            }
        }

        if (len == 0) {
            return;
        }

        // ファイル送信処理を呼び出し元アクティビティにします。
        SendFile sendFile = new SendFile();

        // The two strings are the message shown while an app starts and the message shown when no
        // app can receive the files.
        sendFile.openMultipleShareDialog(this, getString(R.string.MSG_APPLICATION_START),
                getString(R.string.MSG_NO_SEND_APP),
                listSendFileArray.toArray(new String[listSendFileArray.size()]));
    }

    /**
     * The SD card is checked again because the card could be removed while the confirmation dialog
     * is open.
     */
    private void onClickDeleteDetail() {

        // SDカード領域「スキャンの保存先」の状態確認
        SharedPreferences domainspace = this.getSharedPreferences("SharpdeskM",
                Context.MODE_PRIVATE);
        if (SaveDomainData.getIsFilerSdCardDirectory(domainspace)) {
            if (!Common.isExistsSDCard()) {
                Intent intent = getIntent();
                intent.putExtra("EXPAND", mChecked);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                return;
            }
        }

        // 削除処理開始
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.MSG_DEL_DOING));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Whatever the outcome, the result dialog closes the screen with RESULT_OK when its OK
        // button is pressed.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (progressResult != 0) {
                    showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_ERR));
                } else {
                    showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_COMPLETE));
                }
            }
        });
        mProgressDialog.show();

        // The delete runs off the UI thread with NFC handling suspended, following the same
        // save-and-restore pattern as the other workers.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!isDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {

                    // チェック取得
                    int len;
                    List<String> listDeleteDirPathArray = new ArrayList<String>(); // 削除Path設定
                    List<String> listDirTagArray = new ArrayList<String>();
                    // Checks are cleared as entries are collected, so mChecked no longer shows
                    // which entries were selected once the loop ends.
                    for (len = 0; len < mChecked.length; len++) {
                        if (mChecked[len]) {
                            listDeleteDirPathArray.add(mPath[len]);
                            mChecked[len] = false;
                            listDirTagArray.add(mSize[len]);
                        }
                    }

                    if (len == 0) {
                        return;
                    }

                    // 削除処理
                    progressResult = 0;
                    // Stops at the first failure. With three entries and a failure on the second,
                    // the first is deleted, the third is left, and progressResult is -1.
                    for (int i = 0; i < listDeleteDirPathArray.size(); i++) {
                        String deletePath = listDeleteDirPathArray.get(i);
                        String dirTag = listDirTagArray.get(i);
                        try {
                            // ディレクトリタグなら
                            if (TAG_DIR.equals(dirTag)) {
                                // A folder entry removes the scan data directory behind the cache
                                // directory; a file entry removes only the scan data file.
                                FileControl.delete(new File(ScanFileUtil
                                        .getScandataDirectorypathFromCacheDirectory(
                                                new File(deletePath))));

                            }
                            // ファイルなら
                            else {
                                FileControl.delete(new File(ScanFileUtil
                                        .getScandataFilepathFromCacheDirectory(
                                                new File(deletePath))));
                            }
                        } catch (Exception e) {
                            // The error code is shown only after the loop ends; it is not retried.
                            progressResult = -1; // エラー
                            break;
                        }
                    }
                } finally {
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                // Dismissal triggers the completion or error dialog through the listener set
                // above.
                mProgressDialog.dismiss();
            }
        });
        thread.start();
    }

    /**
     * Needs a selection and the SD card. It builds parallel arrays of source paths and tags and
     * hands them to MoveFilerActivity, whose result comes back in onActivityResult.
     */
    private void onClickMove() {

        // 未選択であれば処理しない
        boolean checked = false;
        if (mChecked != null) {
            boolean[] checkedArray = mChecked;
            for (boolean val : checkedArray) {
                // 一つでも選択していればIFへ
                if (val) {
                    checked = true;
                    break;
                }
            }
        }
        if (checked == false) {
            Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
            return;
        }

        // SDカード領域「スキャンの保存先」の状態確認
        SharedPreferences domainspace = this.getSharedPreferences("SharpdeskM",
                Context.MODE_PRIVATE);
        if (SaveDomainData.getIsFilerSdCardDirectory(domainspace)) {
            if (!Common.isExistsSDCard()) {
                Intent intent = getIntent();
                intent.putExtra("EXPAND", mChecked);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                return;
            }
        }

        // チェック取得
        int len;
        List<String> listMoveDirPathArray = new ArrayList<String>(); // 移動Path設定
        List<String> listDirTagArray = new ArrayList<String>();
        // Selected entries are unchecked while they are collected, like in delete.
        for (len = 0; len < mChecked.length; len++) {
            if (mChecked[len]) {
                listMoveDirPathArray.add(mPath[len]);
                mChecked[len] = false;
                listDirTagArray.add(mSize[len]);
            }
        }

        if (len == 0) {
            return;
        }

        // 配列へ
        String[] dirTags = new String[listDirTagArray.size()];
        for (int i = 0; i < dirTags.length; i++) {
            dirTags[i] = listDirTagArray.get(i);
        }

        // 配列へ
        String[] pathes = new String[listMoveDirPathArray.size()];
        // Folder entries map to their scan data directory and files to their scan data file, so
        // pathes[i] and dirTags[i] always describe the same entry.
        for (int i = 0; i < pathes.length; i++) {
            if (TAG_DIR.equals(dirTags[i])) {
                pathes[i] = ScanFileUtil
                        .getScandataDirectorypathFromCacheDirectory(
                                new File(listMoveDirPathArray.get(i)));
            } else {
                pathes[i] = ScanFileUtil
                        .getScandataFilepathFromCacheDirectory(
                                new File(listMoveDirPathArray.get(i)));
            }
        }

        // Passes the current real folder along with the sources, presumably as the base for
        // choosing a destination.
        Intent intent = new Intent(this, MoveFilerActivity.class);
        intent.putExtra("movefilerrealfilesdir", realFilesDir);
        intent.putExtra("pathes", pathes);
        intent.putExtra("dirtags", dirTags);
        startActivityForResult(intent, MOVE_SELECT);
    }

    /**
     * Returns the checked flags under the EXPAND key and closes with RESULT_OK.
     */
    private void onClickComplete() {
        Intent intent = getIntent();
        intent.putExtra("EXPAND", mChecked);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Flips grid/list, saves the choice to the search profile, and rebuilds the screen so the
     * other layout is loaded.
     */
    private void onClickListGridChange() {
        SharedPreferences domainspace = this.getSharedPreferences(
                "SharpdeskM", Context.MODE_PRIVATE);
        ProfileData profiledata = new ProfileData(domainspace,
                getString(R.string.profilesearch1st));
        isGrid = !isGrid;
        profiledata.setIsGrid(isGrid);
        // Saved before initializeData, which reads isGrid back from the profile; otherwise the
        // flip would be lost.
        profiledata.setProfileData(domainspace);

        // Reruns the whole setup, including a new search and a new cache sync thread.
        initializeData();
    }

    /**
     * メッセージダイアログを表示します。 ダイアログのOKボタン押下にて、アクティビティを終了します。
     *
     * @param message メッセージ文字列
     */
    private void showSimpleAlertDialogFinish(String message) {

        // Non-cancelable, so only the OK button closes it; OK always finishes the screen with
        // RESULT_OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = getIntent();
                intent.putExtra("EXPAND", mChecked);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        builder.create();
        builder.show().setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the grid/list toggle, whose item id matches ARRANGE_MULTI4.
        getMenuInflater().inflate(R.menu.filerlayout, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // iconの色を戻る(←)矢印と同じ色にする
        Common.setOptionsMenuIconColorWhite(menu);
        // Returning true keeps the menu shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Uses the same cancel-and-wait pattern as the buttons, so switching layout never starts a
        // second sync while one is still running.
        if (createStatus != CREATE_STATUS_FINISH) {
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);

            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    onOptionsItemSelectedDetail(item);
                }
            });

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    {
                        boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                        if (!isDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(true);
                        }
                        try {
                            boolean loop = true;
                            while (createStatus != CREATE_STATUS_FINISH) {
                                requestCreateCancel();
                                if(loop) {
                                    // キャッシュフォルダ同期処理を中断させる
                                    ConvertJpeg.forceClose = true;
                                    loop = false;
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                        } finally {
                            if (!isDenyNfc) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        }
                    }
                    pDialog.dismiss();
                }
            });
            thread.start();
        } else {
            onOptionsItemSelectedDetail(item);
        }
        // Always reports the item as handled, even when the action is deferred or the id is
        // unknown.
        return true;
    }

    private void onOptionsItemSelectedDetail(MenuItem item) {
        switch (item.getItemId()) {
        // Only the grid/list toggle is handled; other item ids are ignored.
        case R.id.ARRANGE_MULTI4:
            onClickListGridChange();
            break;
        default:
            break;
        }
    }

    /**
     * Binds the flat entry arrays to grid cells. Position p maps to flat index mChildIndex[0][p],
     * which getFileInfo fills as the identity.
     */
    public class GridAddImageAdapter extends BaseAdapter {

        /**
         * Overwrites the outer mContext; getView inflates with it and casts it to the checkbox
         * listener.
         */
        public GridAddImageAdapter(Context c)
        {
            mContext = c;
        }

        @Override
        public int getCount() {
            // mChildCount is sized to the total entry count n, so the grid shows one cell per
            // entry.
            return mChildCount.length;
        }

        @Override
        public Object getItem(int position) {
            // Item and id are just the position, since no item objects exist.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG,"getView");

            View view ;
            // Recycled cells keep their old tags and listener until they are overwritten below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.album_grid, null);
            }else{
                view = convertView;
            }
            TextView name = (TextView)view.findViewById(R.id.text1);
            // Each lookup goes through mChildIndex; in grid mode that is just the same index.
            String path = mPath[mChildIndex[0][position]];
            name.setTag(R.id.path, path);
            File dir_file = new File(path);
            String filename;
            String thumbnailFilepathFromCacheDirectory;
            // Folders get a display name from the scan data directory and no thumbnail path. Files
            // get their scan file name and cached thumbnail path.
            if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                filename = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(dir_file);
                thumbnailFilepathFromCacheDirectory = "";
            } else {
                filename = ScanFileUtil.getScandataFilenameFromCacheDirectory(dir_file);
                thumbnailFilepathFromCacheDirectory = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(
                        dir_file);
            }
            name.setText(filename);
            TextView time = (TextView)view.findViewById(R.id.text2);
            time.setText(mTime[mChildIndex[0][position]]);

            TextView size = (TextView)view.findViewById(R.id.text3);
            String sizeString = mSize[mChildIndex[0][position]];
            // Folder cells show an empty size field, and the TAG_DIR marker is kept as the view's
            // tag instead.
            if (TAG_DIR.equals(sizeString)) {
                sizeString = "";
                size.setTag(mSize[mChildIndex[0][position]]);
            }else{
                size.setTag("");
            }
            size.setText(sizeString);

            CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);
            checkbox.setVisibility(View.VISIBLE);
            // Works only because mContext is this activity, which implements the listener.
            checkbox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
            // The index tag is set before setChecked. On a recycled cell whose checked state
            // changes, the callback therefore writes this entry's own mChecked value back to it
            // rather than changing the previous row's flag.
            checkbox.setTag(R.id.checked, String.valueOf(mChildIndex[0][position]));
            checkbox.setChecked(mChecked[mChildIndex[0][position]]);

            ImageView imageview = (ImageView)view.findViewById(R.id.rowicon);
            // The sync thread finds this icon by this path when a thumbnail becomes ready.
            imageview.setTag(path);
            try {
                File thumbnailFile = new File(thumbnailFilepathFromCacheDirectory);
                // Folders always get the folder icon. Files use their thumbnail if it exists and
                // decodes, and otherwise an icon chosen by file type. Any exception leaves the
                // icon as it was.
                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                    // フォルダ画像表示
                    imageview.setImageResource(R.drawable.dir);
                }
                else
                {
                    Bitmap bmp = null;
                    if (thumbnailFile.exists()) {
                        bmp = new PictureCtrl().getThumbnailBMP(thumbnailFilepathFromCacheDirectory);
                    }
                    if (bmp != null) {
                        imageview.setImageBitmap(bmp);
                    } else {
                        Common.setFileIcon(imageview, Common.checkFiletype(filename));
                    }
                }
            } catch (Exception e) {
            }



            return view;
        }

    }

    /**
     * エキスパンダアダプタ生成
     */
    public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter {

        /**
         * Like the grid adapter, this sets the outer mContext used for inflation and the checkbox
         * listener cast.
         */
        public ExpandableListAddImageAdapter(Context context) {
            mContext = context;
        }

        /**
         * Observers are not stored, so this adapter never forwards data-set notifications. The
         * screen shows new data only by setting up a new adapter in getFileInfo.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // No child objects exist; views read the arrays directly.
            return null;
        }

        /**
         * Returns the flat index behind a group and child, for example [1][0] gives 2 for titles
         * A, A, B.
         */
        public int getChildDate(int groupPosition, int childPosition) {
            Log.i(TAG,"getChildDate");
            return mChildIndex[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            Log.i(TAG,"getChildId");
            // Ids are positions within the group. They stay stable only while the arrays stay
            // unchanged between rebuilds.
            return childPosition;
        }

        /**
         * Builds a new header on each call, with the height set by the group-height dimension and
         * the group background color. getResources().getColor(int) is the deprecated call the
         * suppression covers.
         */
        @SuppressWarnings("deprecation")
        public LinearLayout getGenericView(String str) {
            Log.i(TAG,"getGenericView");

            Resources resources = getResources();

            // AbsListView.LayoutParams is used because the header is placed inside a list view.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)resources.getDimension(R.dimen.expandablelist_grouphight)
                    );

            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params above are what set its size.
            View view = inflater.inflate(R.layout.groups, null);
            LinearLayout ll = (LinearLayout)view.findViewById(R.id.groupLayout);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            TextView textView = (TextView)view.findViewById(R.id.groupTextView);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            ll.setBackgroundColor(resources.getColor(R.color.expandable_groupscolor));
            ll.setLayoutParams(lp);
            textView.setText(str);
            return ll;
        }

        /**
         * Same binding as the grid cell, but the flat index comes from mChildIndex[group][child].
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            Log.i(TAG,"getChildView");

            View view ;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.album_row, null);
            }else{
                view = convertView;
            }

            TextView name = (TextView)view.findViewById(R.id.text1);
            String path = mPath[mChildIndex[groupPosition][childPosition]];
            name.setTag(R.id.path, path);
            File dir_file = new File(path);
            String filename;
            String thumbnailFilepathFromCacheDirectory;
            if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                filename = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(dir_file);
                thumbnailFilepathFromCacheDirectory = "";
            } else {
                filename = ScanFileUtil.getScandataFilenameFromCacheDirectory(dir_file);
                thumbnailFilepathFromCacheDirectory = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(
                        dir_file);
            }
            name.setText(filename);
            TextView time = (TextView)view.findViewById(R.id.text2);
            time.setText(mTime[mChildIndex[groupPosition][childPosition]]);

            TextView size = (TextView)view.findViewById(R.id.text3);
            String sizeString = mSize[mChildIndex[groupPosition][childPosition]];
            if (TAG_DIR.equals(sizeString)) {
                sizeString = "";
                size.setTag(mSize[mChildIndex[groupPosition][childPosition]]);
            }else{
                size.setTag("");
            }
            size.setText(sizeString);

            CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
            checkbox.setTag(R.id.checked, String.valueOf(mChildIndex[groupPosition][childPosition]));
            checkbox.setChecked(mChecked[mChildIndex[groupPosition][childPosition]]);

            ImageView imageview = (ImageView)view.findViewById(R.id.rowicon);
            imageview.setTag(path);
            try {
                File thumbnail_File = new File(thumbnailFilepathFromCacheDirectory);
                if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {

                    imageview.setImageResource(R.drawable.dir);
                }
                else
                {
                    Bitmap bmp = null;
                    if (thumbnail_File.exists()) {
                        bmp = new PictureCtrl().getThumbnailBMP(thumbnailFilepathFromCacheDirectory);
                    }
                    if (bmp != null) {
                        imageview.setImageBitmap(bmp);
                    } else {
                        // Sets the path tag again before the type-icon fallback; it is already set
                        // above.
                        imageview.setTag(path);
                        Common.setFileIcon(imageview, Common.checkFiletype(filename));
                    }
                }
            } catch (Exception e) {
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts come from the grouping loop in getFileInfo; a group of three equal titles
            // reports 3.
            return mChildCount[groupPosition];
        }

        @Override
        public Object getGroup(int groupPosition) {
            Log.i(TAG,"getGroup");
            // Returns the flat index of the group's first child, not a title string.
            return mGroupIndex[groupPosition];
        }

        @Override
        public int getGroupCount() {
            // Comes from the grouping loop; 0 until the list is built for the first time.
            return mGoupCount;
        }

        @Override
        public long getGroupId(int groupPosition) {
            Log.i(TAG,"getGroupId");
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Log.i(TAG,"getGroupView");

            // The header text is the title of the group's first entry, which every child in the
            // group shares, ignoring case. A new header view is built on each call.
            return getGenericView(mTitle[mGroupIndex[groupPosition]]);
        }

        @Override
        public boolean hasStableIds() {
            Log.i(TAG,"hasStableIds");
            // Stable ids are declared, although ids are just positions.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            Log.i(TAG, "isChildSelectable");
            // Every child can be selected, so the child click listener is called for every row.
            return true;
        }
    }
}
