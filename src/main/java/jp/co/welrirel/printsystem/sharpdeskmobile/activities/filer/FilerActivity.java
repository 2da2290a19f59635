/*
 * Shows the scanned-document store as a grid or an expandable list of folders and files. Lets the
 * user walk into and out of folders, switch between SD card and internal storage, search, sort,
 * rename, move, delete and create folders, and opens a preview screen chosen by the launch type.
 * Each listing runs getFileInfoWait, which calls getFileInfo on a worker thread; that fills the
 * parallel arrays mTitle, mTime, mSize and mPath and the index tables the two adapters read, posts
 * the view update to the main thread, then starts synchronizeCacheDirectory to bring the cache
 * tree in line with the real files. The static createStatus flag links that cache worker to user
 * actions: while it is not FINISH, an action first shows a wait dialog, asks the worker to cancel,
 * polls every 500 ms until it finishes, and only then runs from the dialog's dismiss listener. Two
 * parallel trees are tracked, the real files and their cache, and every navigation step moves
 * realFilesDir and cacheFilesDir together.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextMenu;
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
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.AppliPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.ArrengePreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.MailPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2FilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2NfcFilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CreateCacheUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSessionData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * Filer画面.
 */
public class FilerActivity extends Activity implements ExpandableListView.OnGroupClickListener, View.OnClickListener {
    /**
     * Grid adapter, replaced by a new instance on every grid listing; it holds no data of its own
     * and reads the activity's arrays directly, so the arrays must be rebuilt before it is set.
     */
    private GridAddImageAdapter adapter_g;
    /**
     * List adapter, replaced on every list listing; like the grid adapter it reads mTitle, mSize,
     * mPath and the index tables of the activity rather than a copy.
     */
    private ExpandableListAddImageAdapter adapter;
    /**
     * Marker stored in mSize for folder entries and as the text3 tag of folder rows; comparing
     * against it is how clicks, the context menu and both adapters tell a folder from a file.
     */
    private static final String TAG_DIR = "@2";

    /** コンテキストメニュー名変更ID. */
    private static final int CONTEXT_MENU_CHANGENAME_ID = 0;
    /** コンテキストメニュー移動ID. */
    private static final int CONTEXT_MENU_MOVE_ID = 1;
    /** コンテキストメニュー削除ID. */
    private static final int CONTEXT_MENU_DELETE_ID = 2;

    /**
     * Written by each adapter's constructor and used by the adapters to obtain the layout
     * inflater; both adapters are built with the activity itself.
     */
    private Context mContext;

    private static final String TAG = "ADPTER"; // ログID

    /**
     * Same object as this, kept so anonymous listeners and threads can reach the activity without
     * writing FilerActivity.this.
     */
    private final Activity thisActivity = this; // 自分自身のアクティビティ

    /**
     * Created during construction, which happens on the main thread, so runnables posted through
     * it run there; the listing worker and the cache worker both use it to touch views.
     */
    private final Handler mHandler = new Handler();

    private final Context context = this;

    /**
     * Launch type from the intent extra "type": 0 and 11 get the print title, 1 the mail title, 2
     * the app title, 4 the arrange title. It also decides which buttons show, whether the
     * long-press menu exists and which preview a file opens. Stays -1 when the intent has no
     * extras.
     */
    private int mId = -1; // Intent取得ID

    /**
     * Index tables rebuilt by each listing: mGroupIndex[g] is the first entry of list group g,
     * mChildIndex[g][c] the entry shown as child c of group g (the grid uses row 0 only), and
     * mChildCount[g] the number of children. All of them point into the four parallel arrays
     * below.
     */
    private int[] mGroupIndex; // ０次元配列のインデックス
    private int[][] mChildIndex; // １次元配列(２次元配列)のインデックス
    private int[] mChildCount; // グループごとの子要素数
    /**
     * Number of list groups, set inside the list-mode grouping loop and returned by getGroupCount;
     * the grid never reads it.
     */
    private int mGoupCount; // グループ数
    /**
     * The four arrays share one index per entry and have folders-plus-files slots; folder entries
     * carry an empty time and TAG_DIR as their size.
     */
    private String[] mTime; // 作成時刻の配列
    private String[] mTitle; // フォルダ名、ファイル名の配列
    private String[] mSize; // サイズ又はDIR名の配列
    /**
     * Cache directory path of each entry; the adapters put it into the text1 tag and the icon tag,
     * and clicks and the cache worker find the entry again from those tags.
     */
    private String[] mPath; // キャッシュのパスの配列

    /** グリッドビューインスタンス. */
    private GridView mGrid;

    /**
     * Expanded flag per entry slot, sent to DeleteFilerActivity as "EXPAND" and replaced by the
     * array it returns; every listing sets all slots to true.
     */
    private boolean[] isGroupExpand;

    /**
     * Assigned by the list-mode listing and used by the cache worker to look up row icons by tag.
     */
    private ExpandableListView mList; // ExpandableListViewインスタンス

    /**
     * Result of the latest directory scan, created by getFileInfo on a worker thread. The cache
     * worker reads its add and delete lists and the wait dialog's dismiss listener its failed-add
     * list. Null until the first scan.
     */
    private FileControl fs = null;

    /**
     * First visible position and its pixel offset, saved on each item click and in
     * onSaveInstanceState; restorePosition decides whether the next listing scrolls back to them.
     */
    private int savedPosition = -1; // リストビューのカーソル位置
    private int savedPositionY = 0; // リストビューのY軸位置
    private boolean restorePosition = false; // 次の一覧作成後にカーソル位置を戻すか

    /**
     * Starting real and cache directories of this screen; going up from firstRealFilesDir closes
     * the screen instead of moving. An intent or a saved state can replace these defaults.
     */
    private String firstRealFilesDir = PathConstants.DIR_SDCARD_HOME; // 一番最初のSD本体のディレクトリ
    private String firstCacheFilesDir = PathConstants.DIR_SCANDATA; // 一番最初のカッシュのディレクトリ

    /**
     * Directory pair being shown; every navigation step, domain switch and restore assigns both
     * together.
     */
    private String realFilesDir = firstRealFilesDir; // 現在の本体のファイルディレクトリ
    private String cacheFilesDir = firstCacheFilesDir; // 現在のキャッシュのファイルディレクトリ

    /**
     * Last directory visited on the SD card and in internal storage; a domain switch lists the
     * remembered pair of the target domain instead of its root.
     */
    private String sdCardRealFilesDir; // SDCardの現在の本体のファイルディレクトリ
    private String sdCardCacheFilesDir; // SDCardの現在のキャッシュのファイルディレクトリ

    private String innerRealFilesDir; // 端末内の現在の本体のファイルディレクトリ
    private String innerCacheFilesDir; // 端末内の現在のキャッシュのファイルディレクトリ

    /**
     * Number of folder entries in the latest scan; they fill the first slots of the arrays before
     * sorting.
     */
    private int directorySize = 0; // Dirの個数

    /**
     * Key of this screen's entry in the shared FileSearchSession map: a fresh random key per
     * instance unless restored from saved state, removed in onDestroy when finishing. The code
     * treats a map with more than one entry as a filer shown after a search.
     */
    private String fileSearchSessionDataKey = UUID.randomUUID().toString(); // セッションキー

    /**
     * Sort key 1 to 4 and direction, loaded from the profile, handed to FileSortUtil and changed
     * by the sort dialog.
     */
    private int sortId = 1; // ソート種類
    private boolean isSortAsc = true; // 昇順かどうか

    /**
     * Grid or expandable-list layout; almost every view lookup branches on it because the two
     * layouts use different ids.
     */
    private boolean isGrid = true; // ListかGridか

    /**
     * Print preview session key from the intent, passed on unchanged to the search, select and
     * print preview screens.
     */
    private String mPrintPreviewSessionKey = ""; // セッションキー

    /** 前回クリック時の時間記録用. */
    private long mLastClickTime = 0;

    // 第一引数のRequest_Code。
    private static final int SINGLE_DELETE = 8081;
    /**
     * Request codes given to startActivityForResult; onActivityResult branches on them.
     */
    private static final int MULTI_DELETE = 8080;
    private static final int PREVIEW = 8082;
    private static final int PRINT_PREVIEW = 8083;
    private static final int SEARCH = 8084;
    private static final int MOVE_SELECT = 8090;

    /** ADDImage処理の状態:準備中. */
    private static final int CREATE_STATUS_DOING = 1;
    /** ADDImage処理の状態:準備完了. */
    private static final int CREATE_STATUS_FINISH = 2;
    /** ADDImage処理の状態:準備キャンセル. */
    private static final int CREATE_STATUS_CANCEL = 3;

    /** ADDImage処理の状態. */
    private static volatile int createStatus = CREATE_STATUS_FINISH;

    /** Asks a running cache worker to stop. A finished status is left as it is. */
    private static synchronized void requestCreateCancel() {
        // static synchronized locks FilerActivity.class, the same monitor the worker holds when
        // writing FINISH, so a cancel cannot overwrite a FINISH written between this check and
        // this write. Example: worker done, status FINISH, this call leaves it FINISH and every
        // waiting loop ends.
        if (createStatus != CREATE_STATUS_FINISH) {
            createStatus = CREATE_STATUS_CANCEL;
        }
    }

    // Toastオブジェクト
    private Toast toast = null;

    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 0;

    // 画面作成.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup lives in initializeData, which onActivityResult and the grid/list toggle also
        // call to rebuild the whole screen.
        initializeData(savedInstanceState);
    }

    private void initializeData(Bundle savedInstanceState) {
        // 設定データを取得
        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        // Profile values read here fix the layout, the button labels and the sort settings for
        // this build of the screen.
        ProfileData profileData = new ProfileData(sharedPreferences, getString(R.string.profilesearch1st));
        isGrid = profileData.getIsGrid();
        // Each layout has its own ids for the up-dir button, its text and spacer, so later lookups
        // branch on isGrid the same way.
        if (isGrid) {
            this.setContentView(R.layout.purefilergridlayout);
        } else {
            this.setContentView(R.layout.purefilerlayout);
            getExpandableListView().setGroupIndicator(null); // グループアイコンなし
        }

        // 既に外出しSDに切り替えているのに、外出しSDが未装着の場合にFilerActivityを消す
        if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 0) {
            // Only when some session already exists: if the saved domain is the SD card but no
            // card is present, the screen cancels and closes instead of listing a missing
            // directory.
            if (SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences) && !Common.isExistsSDCard()) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return;
            }
        }

        // インテント取得
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 when "type" is absent, so extras without a type select print mode.
            mId = bundle.getInt("type");
            if (mId == 0 || mId == 11) {
                setTitle(getString(R.string.printmenue_title));
            } else if (mId == 1) {
                setTitle(getString(R.string.sendmail_title));
            } else if (mId == 2) {
                setTitle(getString(R.string.sendapp_title));
            } else if (mId == 4) {
                setTitle(getString(R.string.arrenge_title));
            }
            mPrintPreviewSessionKey = bundle.getString("PrintPreviewSessionKey", "");

            // An intent whose start directory differs from the current start resets both the start
            // and the current directories to the intent's pair.
            if (!firstRealFilesDir.equals(bundle.getString("realFilesDir"))) {
                firstRealFilesDir = bundle.getString("realFilesDir");
                firstCacheFilesDir = bundle.getString("cacheFilesDir");

                realFilesDir = firstRealFilesDir;
                cacheFilesDir = firstCacheFilesDir;
            } else {
                if (realFilesDir.equals(firstRealFilesDir)) {
                    realFilesDir = firstRealFilesDir;
                }
                if (cacheFilesDir.equals(firstCacheFilesDir)) {
                    cacheFilesDir = firstCacheFilesDir;
                }
            }
        }

        // With an intent, the remembered per-domain directories are reset to each domain's home
        // only while the current directories are still the start ones; without an intent all four
        // are reset.
        if (bundle != null && firstRealFilesDir.equals(bundle.getString("realFilesDir"))) {
            if (realFilesDir.equals(firstRealFilesDir)) {
                sdCardRealFilesDir = PathConstants.DIR_SDCARD_HOME;
                innerRealFilesDir = PathConstants.DIR_INNER_HOME;
            }

            if (cacheFilesDir.equals(firstCacheFilesDir)) {
                sdCardCacheFilesDir = PathConstants.DIR_SCANDATA;
                innerCacheFilesDir = PathConstants.DIR_SCANDATA_INNER;
            }
        } else {
            sdCardRealFilesDir = PathConstants.DIR_SDCARD_HOME; // SDCardの現在の本体のファイルディレクトリ
            innerRealFilesDir = PathConstants.DIR_INNER_HOME; // 端末内の現在の本体のファイルディレクトリ

            sdCardCacheFilesDir = PathConstants.DIR_SCANDATA; // SDCardの現在のキャッシュのファイルディレクトリ
            innerCacheFilesDir = PathConstants.DIR_SCANDATA_INNER; // 端末内の現在のキャッシュのファイルディレクトリ
        }

        // Saved state overrides the intent: position, start and current directories and the
        // session key are restored, so a recreated screen lists the same folder and reaches the
        // same search entry.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("lvFirstVisiblePosition");
            savedPositionY = savedInstanceState.getInt("lvGetTop");

            firstRealFilesDir = savedInstanceState.getString("firstRealFilesDir");
            firstCacheFilesDir = savedInstanceState.getString("firstCacheFilesDir");

            realFilesDir = savedInstanceState.getString("realFilesDir");
            cacheFilesDir = savedInstanceState.getString("cacheFilesDir");

            fileSearchSessionDataKey = savedInstanceState.getString("fileSearchSessionDataKey");
        }

        // ファイルの検索条件は、セッション毎が望ましい。
        // セッションが無い場合は新規登録。
        if (!FileSearchSession.getInstance().getFileSearchSessionDataMap().containsKey(fileSearchSessionDataKey)) {
            // Creates an empty search entry for this key the first time; a restored key still
            // present in the map keeps its data.
            FileSearchSession.getInstance().getFileSearchSessionDataMap().put(fileSearchSessionDataKey,
                    new FileSearchSessionData());
        }

        if (isGrid) {
            // The up-dir button goes through onClick, which routes by view id.
            findViewById(R.id.purefilergridlayout_updir).setOnClickListener(this); // 1つ上のフォルダに移動

        } else {
            getExpandableListView().setOnGroupClickListener(this); // グループクリックリスナー

            findViewById(R.id.purefilerlayout_updir).setOnClickListener(this); // 1つ上のフォルダに移動
        }

        // Only arrange mode (type 4) gets the long-press menu and the select and create-folder
        // buttons; the other modes hide those two and their spacers.
        if (mId == 4) {
            if (isGrid) {
                registerForContextMenu(getGridView());
            } else {
                registerForContextMenu(getExpandableListView());
            }

            findViewById(R.id.FILER_MULTI1).setOnClickListener(this); // 選択
            findViewById(R.id.FILER_MULTI2).setOnClickListener(this); // フォルダ作成
            // Create-folder is hidden when more than one session exists, that is in a filer shown
            // after a search.
            if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) {
                findViewById(R.id.FILER_MULTI2).setVisibility(View.GONE);
            } else {
                findViewById(R.id.FILER_MULTI2).setVisibility(View.VISIBLE);
            }

            // With names hidden the button text is cleared and the height fixed at 50 pixels.
            if (profileData.getshowButtonName()) {
                ((Button) findViewById(R.id.FILER_MULTI1)).setText(R.string.arrangefiler_item1); // 選択
                ((Button) findViewById(R.id.FILER_MULTI2)).setText(R.string.arrangefiler_item2); // フォルダ作成
            } else {
                ((Button) findViewById(R.id.FILER_MULTI1)).setText("");
                ((Button) findViewById(R.id.FILER_MULTI2)).setText("");
                ((Button) findViewById(R.id.FILER_MULTI1)).setHeight(50);
                ((Button) findViewById(R.id.FILER_MULTI2)).setHeight(50);
            }

            findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
            findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);
        } else {
            findViewById(R.id.FILER_MULTI1).setVisibility(View.GONE); // 選択
            findViewById(R.id.FILER_MULTI2).setVisibility(View.GONE); // フォルダ作成
            findViewById(R.id.FilerSpacer1).setVisibility(View.GONE);
            findViewById(R.id.FilerSpacer2).setVisibility(View.GONE);
            // Print, mail and app modes use MULTI3 as their select button; any other non-arrange
            // mode hides it. The non-short-circuit | gives the ordinary OR result here.
            if (mId == 0 | mId == 2 | mId == 1 | mId == 11) {
                findViewById(R.id.FILER_MULTI3).setOnClickListener(this);

                if (profileData.getshowButtonName()) {
                    ((Button) findViewById(R.id.FILER_MULTI3)).setText(R.string.arrangefiler_item3);
                } else {
                    ((Button) findViewById(R.id.FILER_MULTI3)).setText("");
                    ((Button) findViewById(R.id.FILER_MULTI3)).setHeight(50);
                }
            } else {
                findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
                findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);
            }
        }

        if (isGrid) {
            findViewById(R.id.purefilergridlayout_scrollmenu).setVisibility(ViewGroup.VISIBLE);
            findViewById(R.id.purefilergridlayout_scrollmenu_spacer).setVisibility(ViewGroup.VISIBLE);
        } else {
            findViewById(R.id.purefilerlayout_scrollmenu).setVisibility(ViewGroup.VISIBLE);
            findViewById(R.id.purefilerlayout_scrollmenu_spacer).setVisibility(ViewGroup.VISIBLE);
        }

        // SortIDを更新
        isSortAsc = profileData.getIsSortAsc();
        // Sort settings must be set before the first listing, which passes them to FileSortUtil.
        sortId = profileData.getSortId();

        // On Android 6 and later without write permission the listing waits for
        // onRequestPermissionsResult; otherwise it starts right away.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && getApplicationContext().checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            // ファイル一覧を取得
            getFileInfoWait(null);
        }

    }

    // 画面終了.
    @Override
    public void onDestroy() {
        super.onDestroy();

        // 画面終了時に、セッション情報を削除する。
        if (isFinishing() && FileSearchSession.getInstance().getFileSearchSessionDataMap().containsKey(fileSearchSessionDataKey)) {
            // Only a real finish drops the session entry; a destroy for a configuration change
            // keeps it so the recreated instance, restoring the same key, still finds its search
            // data.
            FileSearchSession.getInstance().getFileSearchSessionDataMap().remove(fileSearchSessionDataKey);
        }
    }

    /**
     * Ids differ by layout, so these return null for the layout not in use; callers check isGrid
     * first.
     */
    private ExpandableListView getExpandableListView() {
        return (ExpandableListView) findViewById(R.id.list);
    }

    private GridView getGridView() {
        return (GridView) findViewById(R.id.grid);
    }

    /**
     * コンテキストメニュー作成.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        View targetView;
        // Grid menus carry AdapterContextMenuInfo and list menus ExpandableListContextMenuInfo;
        // both expose the pressed row view.
        if (isGrid) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            targetView = info.targetView;
        } else {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            targetView = info.targetView;

            // グループがタッチされた場合はメニュー表示させない
            LinearLayout vLayout = (LinearLayout) targetView.findViewById(R.id.groupLayout);
            // Only group header views contain groupLayout, so finding it means a header was
            // pressed and the menu is closed without items.
            if (vLayout != null) {
                menu.close();
                return;
            }
        }

        // text3's tag is TAG_DIR for folders and empty for files, as set by the adapters; it picks
        // the rename label.
        TextView targetName = (TextView) targetView.findViewById(R.id.text3);

        menu.setHeaderTitle("");
        if (TAG_DIR.equals(targetName.getTag().toString())) {
            // フォルダ名変更
            menu.add(Menu.NONE, CONTEXT_MENU_CHANGENAME_ID, Menu.NONE, R.string.filer_contextmenu_changefoldername);
        } else {
            // ファイル名変更
            menu.add(Menu.NONE, CONTEXT_MENU_CHANGENAME_ID, Menu.NONE, R.string.filer_contextmenu_changefilename);
        }
        // 移動
        menu.add(Menu.NONE, CONTEXT_MENU_MOVE_ID, Menu.NONE, R.string.filer_contextmenu_move);
        // 削除
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE_ID, Menu.NONE, R.string.filer_contextmenu_delete);
    }

    /**
     * コンテキストメニュー選択.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem lItem) {
        // All three actions change real files and cache directories that synchronizeCacheDirectory
        // may still be writing, so they wait for it to stop first.
        switch (lItem.getItemId()) {
        case CONTEXT_MENU_CHANGENAME_ID:
        case CONTEXT_MENU_MOVE_ID:
        case CONTEXT_MENU_DELETE_ID:
            // Wait pattern shared by every user action in this class: a non-cancelable dialog, a
            // thread polling until createStatus is FINISH, then the action run from the dismiss
            // listener on the main thread.
            if (createStatus != CREATE_STATUS_FINISH) {
                final ProgressDialog pDialog = new ProgressDialog(thisActivity);

                // キャッシュ作成処理の停止を待つ
                pDialog.setMessage(getString(R.string.MSG_WAITING));
                pDialog.setCancelable(false);
                // not canceled when touch outside of dialog
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();

                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onContextItemSelectedDetail(lItem);
                    }
                });

                new Thread(new Runnable() {
                    public void run() {
                        // NFC acceptance is blocked during the wait and restored in finally only
                        // if this thread was the one that blocked it, so a block set by someone
                        // else is left in place.
                        boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                        if (!isDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(true);
                        }
                        try {
                            boolean first = true;
                            // Each pass repeats the cancel request; the worker checks for CANCEL
                            // between items and writes FINISH after its loops, which ends this
                            // loop.
                            while (createStatus != CREATE_STATUS_FINISH) {
                                requestCreateCancel();

                                // ConvertJpeg.forceClose is raised once on the first pass; the
                                // worker lowers it again after writing FINISH.
                                if (first) {
                                    ConvertJpeg.forceClose = true;
                                    first = false;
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
                        // Dismissing fires the listener set above, which runs the chosen action.
                        pDialog.dismiss();
                    }
                }).start();

                // 以降の処理はダイアログ終了時に行う。
                return true;
            } else {
                // No worker running: act at once and pass its result on.
                return onContextItemSelectedDetail(lItem);
            }
        default:
            return super.onContextItemSelected(lItem);
        }
    }

    /**
     * Runs after any wait; each branch returns true once its dialog or screen is started.
     */
    private boolean onContextItemSelectedDetail(MenuItem lItem) {
        switch (lItem.getItemId()) {
        // フォルダ・ファイル名変更
        case CONTEXT_MENU_CHANGENAME_ID:
            return onContextItemSelectedChangeName(lItem);
        // 移動
        case CONTEXT_MENU_MOVE_ID:
            return onContextItemSelectedMove(lItem);
        // 削除
        case CONTEXT_MENU_DELETE_ID:
            return onContextItemSelectedDelete(lItem);
        }

        return true;
    }

    /**
     * 名前変更.
     * 
     * @param lItem メニュー
     * @return boolean
     */
    @SuppressLint("InflateParams")
    private boolean onContextItemSelectedChangeName(MenuItem lItem) {
        View targetView;
        if (isGrid) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) lItem.getMenuInfo();
            targetView = info.targetView;
        } else {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) lItem
                    .getMenuInfo();
            targetView = info.targetView;
        }

        // The row's text1 tag holds the entry's cache directory path; the real path is derived
        // from it below.
        TextView tName = (TextView) targetView.findViewById(R.id.text1);
        final File cacheFile = new File((String) tName.getTag(R.id.path));
        final String originalName = tName.getText().toString(); // 表示しているファイル名だけにする

        TextView tSize = (TextView) targetView.findViewById(R.id.text2);

        // text2 shows the time string, which is empty for folder entries, so non-empty text marks
        // a file.
        final boolean isFile = tSize.getText().toString().length() > 0;

        // ScanFileUtil maps the cache path back to the real file or folder that the rename acts
        // on.
        final File realFile = isFile ? new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheFile)) : new File(
                ScanFileUtil.getScandataDirectorypathFromCacheDirectory(cacheFile));

        LayoutInflater layoutInflater = Common.getLayoutInflaterByVersion(this);

        View inputDialog;
        if (isFile) {
            // Files get a layout with a separate label holding the part that stays fixed after the
            // edit box.
            inputDialog = layoutInflater.inflate(R.layout.input_dialog_extension, null);
        } else {
            inputDialog = layoutInflater.inflate(R.layout.input_dialog, null);
        }
        final EditText edt = (EditText) inputDialog.findViewById(R.id.inputdialog_edittext);
        final TextView tvError = (TextView) inputDialog.findViewById(R.id.inputdialog_textview);
        final TextView tvExt = (TextView) inputDialog.findViewById(R.id.inputdialog_extension);

        if (isFile) {
            String extension;
            String noExtension;
            // Split at the last dot: the edit box gets the part before it, the label the dot and
            // the rest. Example: "scan.v2.pdf" gives box "scan.v2" and label ".pdf". A name whose
            // only dot is the first character, such as ".cfg", goes wholly into the label with an
            // empty box; a name without a dot goes wholly into the box.
            int plaseSplitter = originalName.lastIndexOf(".");
            if (plaseSplitter == 0) {
                // 先頭がピリオドのファイルは全体を拡張子として扱う
                extension = "";
                noExtension = originalName;
            } else if (plaseSplitter < 0) {
                // 拡張子の無いファイル
                extension = originalName;
                noExtension = "";
            } else {
                extension = originalName.substring(0, plaseSplitter);
                noExtension = originalName.substring(plaseSplitter);
            }

            edt.setText(extension);
            tvExt.setText(noExtension);
        } else {
            edt.setText(originalName);
        }
        // Selecting all lets typing replace the editable part in one step.
        edt.selectAll();

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        if (isFile) {
            dlg.setTitle(R.string.inputdialog_changefilenametitle);
        } else {
            dlg.setTitle(R.string.inputdialog_changefoldernametitle);
        }
        dlg.setView(inputDialog);
        // A null listener here, with the real one attached to the button after show(), stops
        // AlertDialog from closing itself on OK, so validation errors can stay on screen.
        dlg.setPositiveButton(R.string.inputdialog_changenamepositivebutton, null);
        dlg.setNegativeButton(R.string.inputdialog_negativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = dlg.create();
        dialog.show();
        // not canceled when touch outside of dialog
        dialog.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dialog);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clears the previous error before validating again.
                tvError.setText("");

                String wName;
                if (isFile) {
                    // For a file the full new name is the edited part plus the fixed label part.
                    wName = edt.getText().toString() + tvExt.getText().toString(); // 入力文字列
                } else {
                    wName = edt.getText().toString(); // 入力文字列
                }
                int ret;
                String errorMessage;
                if (isFile) {
                    // An empty edit box counts as missing input even though the label part alone
                    // is not empty.
                    if (edt.getText().toString().length() <= 0) {
                        ret = 1;
                    } else {
                        // Codes: 1 empty, 3 forbidden character, 5 too long, 103 emoji, 0 valid.
                        ret = checkFileName(wName);
                    }
                    errorMessage = getString(R.string.SUBMSG_FILENAME_ERR);
                } else {
                    ret = checkFolderName(wName);
                    errorMessage = getString(R.string.SUBMSG_FOLDERNAME_ERR);
                }

                // An unchanged name closes the dialog without touching any file; this test comes
                // first, so an unchanged name is never reported as invalid.
                if (originalName.equals(wName)) {
                    dialog.dismiss();

                } else if (ret > 0) {
                    // （デフォルトはエラーメッセージ）
                    String msg = "";
                    // Each message template takes the entry kind as its first argument; the emoji
                    // one adds a second.
                    switch (ret) {
                    // 未入力
                    case 1:
                        msg = String.format(getString(R.string.MSG_REQUIRED_ERR), errorMessage);
                        break;
                    case 3:
                        msg = String.format(getString(R.string.MSG_CHAR_TYPE_PATH_ERR), errorMessage);
                        break;
                    case 5:
                        msg = String.format(getString(R.string.MSG_FILEFOLDER_LENGTH_ERR), errorMessage);
                        break;
                    case 103:
                        msg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), errorMessage, getString(R.string.SUBMSG_EMOJI));
                        break;
                    }
                    tvError.setText(msg);
                } else {
                    String msg;

                    File realDate = realFile;
                    // The new path shares the parent of the current real entry; a separator is
                    // appended when the parent lacks one.
                    String parentPath = realDate.getParent();
                    if (!parentPath.endsWith(File.separator)) {
                        parentPath = parentPath + File.separator;
                    }

                    File newFile = new File(parentPath + wName); // 変更後のパスを作成
                    // An existing target shows an error and leaves the dialog open for another
                    // name.
                    if (newFile.exists()) {
                        if (isFile) {
                            msg = String.format(getString(R.string.MSG_EXISTS_FILENAME_ERR), errorMessage);
                        } else {
                            msg = String.format(getString(R.string.MSG_EXISTS_FOLDERNAME_ERR), errorMessage);
                        }
                        tvError.setText(msg);
                    } else {
                        // originalFile is rebuilt from the parent and the displayed name, and the
                        // cache lookup below starts from it.
                        File originalFile = new File(parentPath + originalName);
                        // Stays true unless every step up to the move completes; any exception,
                        // including the IOException from a failed HTML rebuild, lands in the empty
                        // catch and shows the failure text.
                        boolean isFailed = true;
                        try {
                            if (isFile) {
                                // An empty path means no cache directory was found; the cache
                                // renames are skipped and the real entry is still moved.
                                String cacheFilePath = ScanFileUtil.getCacheFileDirectoryFromScanData(originalFile);
                                if (!"".equals(cacheFilePath)) {
                                    File oldCacheFile = new File(cacheFilePath);

                                    // Only the part of the old cache directory name before its
                                    // first hyphen is carried into the new name.
                                    String[] sharpdesk = oldCacheFile.getName().split("-", -1);

                                    // 拡張子と思しき部分で拡張子の無いファイル名を作成する。
                                    String[] allExtension = originalFile.getName().split("\\.", -1);
                                    // Base name is every dot-separated part except the last,
                                    // rejoined with dots: "a.b.pdf" gives "a.b", "memo" gives
                                    // "memo", "x." gives "x".
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(allExtension[0]);
                                    for (int i = 1; i < allExtension.length - 1; i++) {
                                        sb.append(".");
                                        sb.append(allExtension[i]);
                                    }
                                    final String originalNoExtension = sb.toString();

                                    String[] newAllExtension = newFile.getName().split("\\.", -1);
                                    sb = new StringBuilder();
                                    sb.append(newAllExtension[0]);
                                    for (int i = 1; i < newAllExtension.length - 1; i++) {
                                        sb.append(".");
                                        sb.append(newAllExtension[i]);
                                    }
                                    final String newNoExtension = sb.toString();

                                    // New cache directory name is the kept part, a hyphen, the new
                                    // base name, and a hyphen plus the last dot part when there is
                                    // one. Example: kept part "K" with new name "memo.v2.pdf"
                                    // gives "K-memo.v2-pdf"; a new name without a dot gives
                                    // "K-memo".
                                    sb = new StringBuilder();
                                    sb.append(sharpdesk[0]);
                                    // 拡張子を除いた部分
                                    sb.append("-");
                                    sb.append(newAllExtension[0]);
                                    for (int i = 1; i < newAllExtension.length - 1; i++) {
                                        sb.append(".");
                                        sb.append(newAllExtension[i]);
                                    }
                                    // 拡張子
                                    if (newAllExtension.length > 1) {
                                        sb.append("-");
                                        sb.append(newAllExtension[newAllExtension.length - 1]);
                                    }
                                    File newCacheFile = new File(oldCacheFile.getParent() + File.separator + sb.toString());
                                    // The directory is renamed first, so every companion rename
                                    // below works inside the new directory path.
                                    oldCacheFile.renameTo(newCacheFile);

                                    // ファイル名を変更（テキスト）
                                    String oldTxtFileName = originalNoExtension;
                                    // The text file is the base name plus ".txt" only when the
                                    // name had a dot; for a dotless name it is the bare base name.
                                    if (allExtension.length > 1) {
                                        oldTxtFileName += ".txt";
                                    }
                                    String newTxtFileName = newNoExtension;
                                    if (newAllExtension.length > 1) {
                                        newTxtFileName += ".txt";
                                    }

                                    // Each companion rename runs only when its old file exists, so
                                    // missing companions are skipped.
                                    File oldTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + oldTxtFileName);
                                    File newTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + newTxtFileName);
                                    if (oldTxtFile.exists()) {
                                        oldTxtFile.renameTo(newTxtFile);
                                    }

                                    // ファイル名を変更（サムネイル）
                                    oldTxtFileName = originalNoExtension + ".png";
                                    // Thumbnails sit in a thumbnail subfolder under the base name
                                    // with ".png".
                                    newTxtFileName = newNoExtension + ".png";

                                    oldTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + "thumbnail/"
                                            + oldTxtFileName);
                                    newTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + "thumbnail/"
                                            + newTxtFileName);
                                    if (oldTxtFile.exists()) {
                                        oldTxtFile.renameTo(newTxtFile);
                                    }

                                    // ファイル名を変更（原本ファイル）
                                    oldTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + originalFile.getName());
                                    // The file stored in the cache under its full original name is
                                    // renamed to the full new name.
                                    newTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + newFile.getName());
                                    if (oldTxtFile.exists()) {
                                        oldTxtFile.renameTo(newTxtFile);
                                    }

                                    // ファイル名を変更（JPEG）
                                    oldTxtFileName = originalNoExtension + ".jpg";
                                    newTxtFileName = newNoExtension + ".jpg";
                                    oldTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + oldTxtFileName);
                                    newTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + newTxtFileName);
                                    if (oldTxtFile.exists()) {
                                        oldTxtFile.renameTo(newTxtFile);
                                    }

                                    // ファイル名を変更（PrintFileディレクトリ）
                                    oldTxtFileName = originalNoExtension + ".jpg";
                                    // The PrintFile subfolder holds a ".jpg" under the base name
                                    // and is renamed the same way.
                                    newTxtFileName = newNoExtension + ".jpg";

                                    oldTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator
                                            + "PrintFile/" + oldTxtFileName);
                                    newTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator
                                            + "PrintFile/" + newTxtFileName);
                                    if (oldTxtFile.exists()) {
                                        oldTxtFile.renameTo(newTxtFile);
                                    }

                                    // ファイル名を変更（HTML）
                                    oldTxtFileName = originalNoExtension + ".html";
                                    newTxtFileName = newNoExtension + ".html";
                                    oldTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + oldTxtFileName);
                                    newTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + newTxtFileName);
                                    if (oldTxtFile.exists()) {
                                        oldTxtFile.renameTo(newTxtFile);
                                    }

                                    // HTMLファイルを作り直す.
                                    File oldSrcFile = new File(newCacheFile.getAbsolutePath() + File.separator
                                            + newNoExtension + ".html");
                                    // The renamed HTML is rebuilt only for JPEG and PNG targets,
                                    // because the image path it refers to changed with the rename.
                                    if (oldSrcFile.exists()) {
                                        Common.FILE_TYPE fileType = Common.checkFiletype(newFile.getName());
                                        if (fileType == Common.FILE_TYPE.JPEG || fileType == Common.FILE_TYPE.PNG) {
                                            // Html内の画像パスを変更
                                            String filePath;
                                            // A JPEG points at the renamed file itself; a PNG at
                                            // the renamed base-name ".jpg".
                                            if (fileType == Common.FILE_TYPE.JPEG) {
                                                filePath = newCacheFile.getAbsolutePath() + File.separator + newFile.getName();
                                            } else {
                                                // PNG
                                                filePath = newCacheFile.getAbsolutePath() + File.separator
                                                        + newNoExtension + ".jpg";
                                            }
                                            File srcFile = new File(filePath);
                                            // If that image is missing, the renamed HTML is left
                                            // as it is.
                                            if (srcFile.exists()) {
                                                ArrayList<String> srcList = new ArrayList<String>();
                                                srcList.add(filePath);
                                                // 作成しなおすのでHTMLファイルを削除しておく.
                                                FileControl.delete(oldSrcFile);
                                                if (CreateHtml.createHtmlFileForSplit(oldSrcFile.getAbsolutePath(), srcList) != 0) {
                                                    throw new IOException();
                                                }

                                            }
                                        }
                                    }

                                }
                            } else {
                                // フォルダの場合はキャッシュディレクトリ名を変更する.
                                String oldCachePath = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(originalFile);
                                // A folder only needs its cache directory renamed; both cache
                                // paths are mapped from the old and new real folder paths.
                                String newCachePath = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(newFile);
                                File oldCacheFile = new File(oldCachePath);
                                File newCacheFile = new File(newCachePath);
                                if (oldCacheFile.exists()) {
                                    oldCacheFile.renameTo(newCacheFile);
                                }

                            }

                            // ファイル・フォルダを変更
                            FileControl.move(originalFile, newFile.getAbsolutePath());
                            isFailed = false;
                        } catch (Exception e) {
                        }
                        // On failure the dialog stays open with a message; on success it closes
                        // and the listing reloads, showing the completion message after the wait.
                        if (isFailed) {
                            if (isFile) {
                                tvError.setText(getString(R.string.MSG_CHANGENAME_FILENAME_ERR));
                            } else {
                                tvError.setText(getString(R.string.MSG_CHANGENAME_FOLDERNAME_ERR));
                            }
                        } else {
                            dialog.dismiss();

                            if (isFile) {
                                getFileInfoWait(getString(R.string.MSG_CHANGENAME_FILENAME_COMPLETE));
                            } else {
                                getFileInfoWait(getString(R.string.MSG_CHANGENAME_FOLDERNAME_COMPLETE));
                            }
                        }
                    }
                }
            }
        });

        // Returns at once; the work happens in the OK button listener.
        return true;
    }

    /**
     * 移動.
     * 
     * @param lItem メニュー
     * @return boolean
     */
    private boolean onContextItemSelectedMove(MenuItem lItem) {
        View targetView;
        if (isGrid) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) lItem.getMenuInfo();
            targetView = info.targetView;
        } else {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) lItem
                    .getMenuInfo();
            targetView = info.targetView;
        }

        // The selected entry is sent as one-element arrays of real path and text3 tag, with the
        // current real directory; the result returns under MOVE_SELECT and onActivityResult
        // rebuilds the screen.
        TextView tName = (TextView) targetView.findViewById(R.id.text1);
        final File cacheFile = new File((String) tName.getTag(R.id.path));

        TextView tSize = (TextView) targetView.findViewById(R.id.text2);
        String wFileName;
        final boolean isFile = tSize.getText().toString().length() > 0;
        if (isFile) {
            wFileName = ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheFile);
        } else {
            wFileName = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(cacheFile);
        }

        // TAG_DIR for a folder, empty for a file.
        String setClassName = ((TextView) targetView.findViewById(R.id.text3)).getTag().toString();

        String[] _filepathes = new String[1];
        _filepathes[0] = wFileName;
        String[] _dirTags = new String[1];
        _dirTags[0] = setClassName;

        // ノーマルフィラーから移動画面を起動
        Intent move = new Intent(this, MoveFilerActivity.class);
        move.putExtra("movefilerrealfilesdir", realFilesDir);
        move.putExtra("pathes", _filepathes);
        move.putExtra("dirtags", _dirTags);
        startActivityForResult(move, MOVE_SELECT);
        return true;
    }

    /**
     * 削除.
     * 
     * @param lItem メニュー
     * @return boolean
     */
    private boolean onContextItemSelectedDelete(MenuItem lItem) {

        View targetView;
        if (isGrid) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) lItem.getMenuInfo();
            targetView = info.targetView;
        } else {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) lItem
                    .getMenuInfo();
            targetView = info.targetView;
        }

        TextView tName = (TextView) targetView.findViewById(R.id.text1);
        // Same cache-to-real mapping as rename: text2 decides file or folder, then ScanFileUtil
        // gives the real path.
        final File cacheFile = new File((String) tName.getTag(R.id.path));

        TextView tSize = (TextView) targetView.findViewById(R.id.text2);
        final boolean isFile = tSize.getText().toString().length() > 0;
        final File realFile = isFile ? new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheFile)) : new File(
                ScanFileUtil.getScandataDirectorypathFromCacheDirectory(cacheFile));

        // 確認ダイアログを作成
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
        // The confirmation text differs only in the entry kind.
        if (isFile) {
            deleteDialog.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM), getString(R.string.SUBMSG_FILE)));
        } else {
            deleteDialog.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM), getString(R.string.SUBMSG_FOLDER)));
        }
        deleteDialog.setCancelable(false);

        String positive = getString(R.string.deletedialog_positivebutton);
        // Null here and the real listener after show(), as in rename, so a failed delete keeps the
        // dialog open.
        deleteDialog.setPositiveButton(positive, null);
        String negative = getString(R.string.deletedialog_negativebutton);
        deleteDialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dlg = deleteDialog.show();

        // not canceled when touch outside of dialog
        dlg.setCanceledOnTouchOutside(false);

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // 削除処理
                try {
                    // Only the real entry is deleted here; the cache side is handled by
                    // synchronizeCacheDirectory during the reload, which removes caches in the
                    // scan's delete lists.
                    FileControl.delete(realFile);
                } catch (Exception e) {
                    // A failure shows an alert and leaves the confirmation open.
                    Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_ERR), FilerActivity.this);
                    return;
                }
                dlg.dismiss();
                getFileInfoWait(getString(R.string.MSG_DEL_COMPLETE));
            }
        });

        return true;
    }

    /**
     * Runs its own thread after each scan: deletes the cache entries in fs's two delete lists,
     * then builds cache data for each path in its add list and updates a visible row icon as each
     * thumbnail appears. It checks createStatus before every item, stops early on CANCEL and ends
     * by writing FINISH.
     */
    private void synchronizeCacheDirectory() {

        // DOING is written before the thread starts, so a check made right after start() sees
        // it.
        createStatus = CREATE_STATUS_DOING;
        // The thread reads fs through FilerActivity.this; getFileInfo starts this only after fs
        // has been assigned by the same scan.
        new Thread(new Runnable() {
            public void run() {
                // 削除されたファイル・フォルダのキャッシュを削除し、追加されたファイルのキャッシュを作成する

                List<String> addList = FilerActivity.this.fs.getAddFileList();
                // Add paths run in reverse string order, for example "x/b", "x/a", then "x", so a
                // longer path sharing a prefix comes before the prefix itself.
                Collections.sort(addList, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return rhs.compareTo(lhs); // 降順に並べる
                    }
                });

                // A cancel takes effect at the next item boundary; delete failures are only logged
                // and the loop goes on.
                for (final String path : FilerActivity.this.fs.getDelFileList()) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    File f = new File(path);
                    try {
                        FileControl.delete(f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for (final String path : FilerActivity.this.fs.getDelDirList()) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    File f = new File(path);
                    try {
                        FileControl.delete(f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for (final String path : addList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    final File f = new File(path);
                    // Only existing directories are handled: each add path is a cache directory,
                    // and sf is the real file it stands for.
                    if (f.exists() && !f.isFile()) {
                        int[] isCreatedPrintImage = new int[] { 0 };
                        final File sf = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(f));
                        // createTemp gets the real file and the cache directory and returns a file
                        // path or null; a non-JPEG result is deleted, and an update-date file is
                        // written for the pair. Errors here are dropped and the next item
                        // proceeds.
                        String jpeg = FileControl.createTemp(sf, false, false, f.getAbsolutePath(), thisActivity,
                                isCreatedPrintImage, false, true);
                        if (null != jpeg) {
                            try {
                                Common.FILE_TYPE ft = Common.checkFiletype(jpeg);
                                if (Common.FILE_TYPE.JPEG != ft) {
                                    File jpegFile = new File(jpeg);
                                    FileControl.delete(jpegFile);
                                }
                                FileControl.createUpdatedateFile(sf, f);
                            } catch (Exception e) {
                            }
                        }

                        try {
                            // If a thumbnail now exists, the row showing this entry is found on
                            // the main thread by the icon tag the adapters set to the cache path;
                            // a row out of view gives null and is skipped.
                            final File thfile = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(f));
                            if (thfile.exists()) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        ImageView rowicon;
                                        if (isGrid) {
                                            rowicon = (ImageView) mGrid.findViewWithTag(path);
                                        } else {
                                            rowicon = (ImageView) mList.findViewWithTag(path);
                                        }

                                        if (rowicon != null) {
                                            PictureCtrl pdata = new PictureCtrl();
                                            Bitmap rowbmp;
                                            // An unreadable thumbnail falls back to the file-type
                                            // icon.
                                            rowbmp = pdata.getThumbnailBMP(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(f));
                                            if (rowbmp != null) {
                                                rowicon.setImageBitmap(rowbmp);
                                            } else {
                                                Common.FILE_TYPE fType = Common.checkFiletype(ScanFileUtil
                                                        .getScandataFilenameFromCacheDirectory(f));
                                                Common.setFileIcon(rowicon, fType);
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }

                }

                // FINISH is written under the class lock shared with requestCreateCancel, so a
                // late cancel never overwrites it; the waiting loops see it and end.
                synchronized (FilerActivity.class) {
                    createStatus = CREATE_STATUS_FINISH;
                }
                // Lowered only after FINISH, undoing the flag the waiting loops raised.
                ConvertJpeg.forceClose = false;
            }
        }).start();
    }

    /**
     * 一時停止.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a toast still showing from this screen when it leaves the foreground.
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Loads the listing in the background behind a wait dialog and shows msg once loading is done;
     * null or empty shows nothing.
     */
    private void getFileInfoWait(final String msg) {
        final ProgressDialog pDialog = new ProgressDialog(this);

        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        // not canceled when touch outside of dialog
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();

        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on the main thread after the worker dismisses; fs here is the scan that
                // just finished.
                if (msg != null && msg.length() > 0) {
                    Common.showSimpleAlertDialog(msg, FilerActivity.this);
                }
                if (null != fs) {
                    // A non-empty failed-add list from the scan triggers a short notice; the files
                    // themselves are not listed.
                    List<String> lst = fs.getAddFailFileList();
                    if (lst != null && lst.size() > 0) {
                        String size = getString(R.string.MSG_DONOTVIEW_FILE, getString(R.string.filename_title));
                        toast = Toast.makeText(thisActivity, size, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

            }
        });

        new Thread(new Runnable() {
            public void run() {
                // Same NFC block and restore as the wait loops.
                boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!isDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    try {
                        // A fixed 500 ms pause precedes every scan.
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                    }
                    // getFileInfo posts the view update to the main thread and starts the cache
                    // worker before returning.
                    getFileInfo();
                } finally {
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                pDialog.dismiss();
            }
        }).start();
    }

    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        case REQUEST_STORAGE:
            // Granted: list now.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getFileInfoWait(null);
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Denied with no rationale to show, which is also the case after a permanent
                // denial, opens this app's system settings page; a denial with a rationale leaves
                // the screen unlisted.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                this.startActivity(intent);
            }
            break;
        default:
            break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs on a worker thread. Picks the domain's root and cache root from the saved preference,
     * scans the current pair with a new FileControl, sorts the folder list, then posts all view
     * work to the main thread and starts synchronizeCacheDirectory.
     */
    private void getFileInfo() {
        String realDirectory;
        String cacheDirectory;
        String domain;
        boolean isSdCardDirectory;

        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        isSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences);
        if (isSdCardDirectory) {
            realDirectory = PathConstants.DIR_SDCARD_HOME;
            cacheDirectory = PathConstants.DIR_SCANDATA;
            // The label becomes the prefix of the path line shown above the entries.
            domain = getString(R.string.filepathprefix_sdcard) + " ";
        } else {
            realDirectory = PathConstants.DIR_INNER_HOME;
            cacheDirectory = PathConstants.DIR_SCANDATA_INNER;
            domain = getString(R.string.filepathprefix_inner) + " ";
        }

        fs = new FileControl(cacheDirectory);
        fs.setExtension(getString(R.string.unit_byte), getString(R.string.unit_kb), getString(R.string.unit_mb),
                getString(R.string.unit_gb));
        try {
            // A failed scan returns without updating the views or starting the cache worker; the
            // wait dialog still closes.
            fs.fileSearch3(realFilesDir, cacheFilesDir);
        } catch (Exception e) {
            return;
        }

        // フォルダをソートする
        if (isSortAsc) {
            // Folders are ordered by their path strings alone, ascending or descending by
            // isSortAsc.
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        } else {
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    if (lhs.compareTo(rhs) < 0) {
                        return 1;
                    }
                    if (lhs.compareTo(rhs) > 0) {
                        return -1;
                    }
                    return 0;
                }
            });
        }

        // Folder and file counts together give the length of every per-entry array.
        directorySize = fs.getNowDirList().size();
        final int size = fs.getListSize2();

        // Copied into finals for the posted runnable.
        final String realRootPath = realDirectory;
        final String domainPostfix = domain;

        mHandler.post(new Runnable() {

            public void run() {
                TextView tvUpDir;
                if (isGrid) {
                    tvUpDir = (TextView) findViewById(R.id.purefilergridlayout_updirtext);
                } else {
                    tvUpDir = (TextView) findViewById(R.id.purefilerlayout_updirtext);
                }

                // More than one session entry means a filer after a search: its up button stays
                // visible and reads "up" below the start folder or "return" at it. A plain filer
                // hides the button at the domain root.
                int nowSearchSize = FileSearchSession.getInstance().getFileSearchSessionDataMap().size();
                if (nowSearchSize > 1) { // 検索後のFiler
                    if (!firstRealFilesDir.equals(realFilesDir)) {
                        tvUpDir.setText(R.string.filer_updir);
                        if (isGrid) {
                            findViewById(R.id.purefilergridlayout_updir).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Button）
                            findViewById(R.id.purefilergridlayout_updir_spacer).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Spacer）
                        } else {
                            findViewById(R.id.purefilerlayout_updir).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Button）
                            findViewById(R.id.purefilerlayout_updir_spacer).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Spacer）
                        }
                    } else {
                        tvUpDir.setText(R.string.return_previous);
                        if (isGrid) {
                            findViewById(R.id.purefilergridlayout_updir).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Button）
                            findViewById(R.id.purefilergridlayout_updir_spacer).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Spacer）
                        } else {
                            findViewById(R.id.purefilerlayout_updir).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Button）
                            findViewById(R.id.purefilerlayout_updir_spacer).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Spacer）
                        }
                    }

                } else { // 通常のFiler
                    if (!realRootPath.equals(realFilesDir)) {
                        tvUpDir.setText(R.string.filer_updir);
                        if (isGrid) {
                            findViewById(R.id.purefilergridlayout_updir).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Button）
                            findViewById(R.id.purefilergridlayout_updir_spacer).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Spacer）
                        } else {
                            findViewById(R.id.purefilerlayout_updir).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Button）
                            findViewById(R.id.purefilerlayout_updir_spacer).setVisibility(ViewGroup.VISIBLE); // 1つ上のフォルダに移動（Spacer）
                        }
                    } else {
                        tvUpDir.setText(R.string.return_previous);
                        if (isGrid) {
                            findViewById(R.id.purefilergridlayout_updir).setVisibility(ViewGroup.GONE); // 1つ上のフォルダに移動（Button）
                            findViewById(R.id.purefilergridlayout_updir_spacer).setVisibility(ViewGroup.GONE); // 1つ上のフォルダに移動（Spacer）
                        } else {
                            findViewById(R.id.purefilerlayout_updir).setVisibility(ViewGroup.GONE); // 1つ上のフォルダに移動（Button）
                            findViewById(R.id.purefilerlayout_updir_spacer).setVisibility(ViewGroup.GONE); // 1つ上のフォルダに移動（Spacer）
                        }
                    }
                }

                // Path line is the domain label plus the current real directory with the root cut
                // off and a leading slash. Example: root "/r/home" and current "/r/home/docs/a"
                // give "/docs/a"; at the root the empty rest becomes "/".
                String path = realFilesDir;
                // ルートディレクトリ部分を取り除く
                path = path.substring(realRootPath.length());
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }

                ((TextView) findViewById(R.id.FilerPath)).setText(domainPostfix + path);
                // The select button needs at least one file; a folder holding only folders leaves
                // it disabled.
                findViewById(R.id.FILER_MULTI3).setEnabled(size != 0);
                // An empty folder hides the view and shows a toast; the arrays of the previous
                // listing are left untouched.
                if (directorySize + size == 0) {
                    if (isGrid) {
                        getGridView().setVisibility(View.INVISIBLE);
                    } else {
                        getExpandableListView().setVisibility(View.INVISIBLE);
                    }
                    findViewById(R.id.FILER_MULTI1).setEnabled(false);

                    toast = Toast.makeText(thisActivity, R.string.MSG_NO_FILE, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    if (isGrid) {
                        getGridView().setVisibility(View.VISIBLE);
                    } else {
                        getExpandableListView().setVisibility(View.VISIBLE);
                    }

                    findViewById(R.id.FILER_MULTI1).setEnabled(true);
                    // Each array has n = folders + files slots; mChildIndex is n by n so a single
                    // group could hold every entry. Example: 3 folders and 2 files give five slots
                    // and a 5 by 5 table.
                    mTime = new String[directorySize + size];
                    mTitle = new String[directorySize + size];
                    mSize = new String[directorySize + size];
                    mPath = new String[directorySize + size];

                    mChildIndex = new int[directorySize + size][directorySize
                            + size]; // ２次元配列のインデックス

                    mGroupIndex = new int[directorySize + size]; // ０次元配列のインデックス
                    mChildCount = new int[directorySize + size];
                    isGroupExpand = new boolean[directorySize + size];

                    // Folders fill the first directorySize slots with the shared folder title, an
                    // empty time, their path and TAG_DIR; FileSortUtil then receives fs with the
                    // partly filled arrays and orders all entries by sortId and direction.
                    for (int pos = 0; pos < directorySize; pos++) {
                        mTitle[pos] = getString(R.string.SUBMSG_FOLDER);
                        mTime[pos] = "";
                        mPath[pos] = fs.getNowDirList().get(pos);
                        mSize[pos] = TAG_DIR;
                    }

                    // ソート実行
                    FileSortUtil.fileSortResult(directorySize, size, fs, mTitle, mTime, mPath, mSize, sortId,
                            isSortAsc, thisActivity);

                    int len = mTitle.length;
                    String name = "";

                    Log.d("FILER", "len :" + String.valueOf(len));

                    int i = 0;

                    if (isGrid) {
                        // Grid mode maps position k to entry k in row 0, so grid order is the
                        // sorted order.
                        for (int k = 0; k < len; k++) {
                            mChildIndex[0][i] = k;
                            ++i;
                        }

                        adapter_g = new GridAddImageAdapter(thisActivity);
                        mGrid = getGridView();
                        mGrid.setAdapter(adapter_g);
                        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
                                // 二重タップ防止
                                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();

                                // With the cache worker running, navigation waits through the same
                                // pattern as the menus.
                                if (createStatus != CREATE_STATUS_FINISH) {
                                    final ProgressDialog pDialog = new ProgressDialog(thisActivity);

                                    // キャッシュ作成処理の停止を待つ
                                    pDialog.setMessage(getString(R.string.MSG_WAITING));
                                    pDialog.setCancelable(false);
                                    // not canceled when touch outside of dialog
                                    pDialog.setCanceledOnTouchOutside(false);
                                    pDialog.show();

                                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // フォルダなら下の階層へ、ファイルならプレビューへ遷移する
                                            if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                                                // フォルダの場合
                                                startNextDirectory(v);
                                            } else {
                                                // ファイルの場合
                                                startNextActivity(v);
                                            }

                                        }
                                    });

                                    new Thread(new Runnable() {
                                        public void run() {
                                            boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                                            if (!isDenyNfc) {
                                                NFCAcceptedDialogActivity.setDenyNfc(true);
                                            }
                                            try {
                                                boolean first = true;
                                                while (createStatus != CREATE_STATUS_FINISH) {
                                                    requestCreateCancel();

                                                    if (first) {
                                                        ConvertJpeg.forceClose = true;
                                                        first = false;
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
                                            pDialog.dismiss();
                                        }
                                    }).start();
                                } else {
                                    // フォルダなら下の階層へ、ファイルならプレビューへ遷移する
                                    if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                                        // フォルダの場合
                                        startNextDirectory(v);
                                    } else {
                                        // ファイルの場合
                                        startNextActivity(v);
                                    }
                                }

                                // Recorded right after the click; when a wait is needed this runs
                                // before the deferred navigation.
                                savedPosition = mGrid.getFirstVisiblePosition(); // カーソルの位置を取得
                                savedPositionY = getGridViewTop(mGrid); // リストのY座標を取得

                            }

                        });

                        // Every slot is marked expanded, the grid having no collapse state.
                        for (i = 0; i < mGroupIndex.length; i++) {
                            isGroupExpand[i] = true;
                        }

                    } else {
                        // List mode groups runs of consecutive entries whose titles match ignoring
                        // case. Example: titles F, F, A, A, B give groups starting at 0, 2 and 4
                        // with 2, 2 and 1 children and mGoupCount 3. The outer name2 test stops
                        // the scan when a title repeats the previous group's; as name2 starts
                        // empty, an empty first title yields no groups.
                        int j = 0;
                        i = 0;
                        String name2 = "";
                        while (i < len) {
                            if (mTitle[i].equalsIgnoreCase(name2) == true) {
                                break;
                            }
                            name = mTitle[i];
                            name2 = name;
                            mGroupIndex[j] = i; // 各グループの先頭のインデックス
                            Log.d("FILE", "TIME:" + name + "***** cnt:  +++++++++++++++++++++++++++++++++++++++++");
                            int cnt = 0;

                            while (mTitle[i].equalsIgnoreCase(name) == true) {
                                mChildIndex[j][cnt] = i;
                                ++cnt;
                                mChildCount[j] = cnt;
                                ++i;
                                if (i >= len) {
                                    name2 = name;
                                    break;
                                }
                            }
                            ++j;
                            mGoupCount = j;

                        }

                        adapter = new ExpandableListAddImageAdapter(thisActivity);
                        mList = getExpandableListView();
                        mList.setAdapter(adapter);
                        // A collapsed group is reopened at once, so every row stays visible.
                        mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                            @Override
                            public void onGroupCollapse(final int groupPosition) { // 親要素を折りたたんだ時に呼ばれるメソッド

                                mList.expandGroup(groupPosition); // 親要素を開いた状態にする

                            }
                        });
                        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() { // 子要素をタップした時に呼ばれるメソッド

                            public boolean onChildClick(ExpandableListView parent, final View v, final int groupPosition,
                                    final int childPosition, long id) {
                                // 二重タップ防止
                                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                    // Returning false leaves the tap to the list's default
                                    // handling.
                                    return false;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();

                                if (createStatus != CREATE_STATUS_FINISH) {
                                    final ProgressDialog pDialog = new ProgressDialog(thisActivity);

                                    // キャッシュ作成処理の停止を待つ
                                    pDialog.setMessage(getString(R.string.MSG_WAITING));
                                    pDialog.setCancelable(false);
                                    // not canceled when touch outside of
                                    // dialog
                                    pDialog.setCanceledOnTouchOutside(false);
                                    pDialog.show();

                                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // フォルダなら下の階層へ、ファイルならプレビューへ遷移する
                                            if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                                                startNextDirectory(v);
                                            } else {
                                                startNextActivity(v);
                                            }
                                        }
                                    });

                                    new Thread(new Runnable() {
                                        public void run() {
                                            boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                                            if (!isDenyNfc) {
                                                NFCAcceptedDialogActivity.setDenyNfc(true);
                                            }
                                            try {
                                                boolean first = true;
                                                while (createStatus != CREATE_STATUS_FINISH) {
                                                    requestCreateCancel();

                                                    if (first) {
                                                        ConvertJpeg.forceClose = true;
                                                        first = false;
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
                                            pDialog.dismiss();
                                        }
                                    }).start();
                                } else {
                                    // フォルダなら下の階層へ、ファイルならプレビューへ遷移する
                                    if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                                        startNextDirectory(v);
                                    } else {
                                        startNextActivity(v);
                                    }
                                }

                                savedPosition = mList.getFirstVisiblePosition(); // カーソルの位置を取得
                                savedPositionY = getListViewTop(mList); // リストのY座標を取得

                                return false;
                            }

                        });

                        // Every group is opened after the adapter is set and flagged in
                        // isGroupExpand.
                        for (i = 0; i < mGroupIndex.length; i++) {
                            getExpandableListView().expandGroup(i);
                            isGroupExpand[i] = true;
                        }
                    }
                    // Scrolls back only when onActivityResult asked for it; the grid restores the
                    // first visible position only, the list also its pixel offset.
                    if (restorePosition) {
                        if (isGrid) {
                            getGridView().setSelection(savedPosition); // 位置をセット
                        } else {
                            getExpandableListView().setSelectionFromTop(savedPosition, savedPositionY); // 位置をセット
                        }
                    }
                }
                // Cleared after every listing, empty ones included, so later reloads do not jump.
                restorePosition = false;
            }
        });
        // Started from this worker after the UI update is posted; the posted runnable may run
        // before or after the cache thread begins, but createStatus is already DOING when this
        // call returns.
        synchronizeCacheDirectory();
    }

    // 画面回転後、元の位置に戻す
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Captured at save time from whichever view is active.
        if (isGrid) {
            GridView glv = getGridView();
            savedPosition = glv.getFirstVisiblePosition();
            savedPositionY = getGridViewTop(glv);
        } else {
            ListView lv = getExpandableListView();
            savedPosition = lv.getFirstVisiblePosition(); // カーソルの位置を取得
            savedPositionY = getListViewTop(lv); // リストのY座標を取得
        }

        outState.putInt("lvFirstVisiblePosition", savedPosition); // セーブ
        outState.putInt("lvGetTop", savedPositionY); // セーブ

        // Directories and the session key are saved so a recreated screen shows the same folder
        // with the same search data.
        outState.putString("firstRealFilesDir", firstRealFilesDir);
        outState.putString("firstCacheFilesDir", firstCacheFilesDir);

        outState.putString("realFilesDir", realFilesDir);
        outState.putString("cacheFilesDir", cacheFilesDir);

        outState.putString("fileSearchSessionDataKey", fileSearchSessionDataKey);
    }

    // リストビューのYの位置を取得
    private int getListViewTop(ListView lv) {
        // Offset of the first visible child row; 0 when no child is laid out.
        if (lv.getChildCount() > 0) {
            // 先頭の子要素のY座標で表す
            return lv.getChildAt(0).getTop();
        } else {
            return 0;
        }
    }

    // グリッドビューのYの位置を取得
    private int getGridViewTop(GridView gv) {
        // Same measure as getListViewTop for the grid.
        if (gv.getChildCount() > 0) {
            // 先頭の子要素のY座標で表す
            return gv.getChildAt(0).getTop();
        } else {
            return 0;
        }
    }

    /** 下位のフォルダに移動する. */
    private void startNextDirectory(View v) {
        boolean isSdCardDirectory;

        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        isSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences);

        // 外出しSDカードが抜かれている場合
        if (isSdCardDirectory && !Common.isExistsSDCard()) {
            // A card removed while viewing it: a filer after a search closes with RESULT_CANCELED;
            // a plain filer flips the domain preference to internal and lists the internal folder
            // visited last.
            if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) { // フィラーから
                setResult(RESULT_CANCELED, getIntent());
                finish();
            } else { // 初期アクティビティから
                // 外部切り替えのみ行う
                SaveDomainData.setIsFilerSdCardDirectory(sharedPreferences, !SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences));

                realFilesDir = innerRealFilesDir;
                cacheFilesDir = innerCacheFilesDir;

                getFileInfoWait(null);
            }
            return;
        }

        // フォルダ名を取得
        TextView tv1;
        tv1 = (TextView) v.findViewById(R.id.text1);
        // The tapped row's text1 tag gives the folder's cache path, which becomes the new cache
        // directory; the real directory gains the matching real folder name. Example: "/r/home"
        // and folder "docs" give "/r/home/docs".
        cacheFilesDir = (String) tv1.getTag(R.id.path);
        File dirName = new File(cacheFilesDir);

        if (!realFilesDir.endsWith(File.separator)) {
            realFilesDir = realFilesDir + File.separator;
        }
        realFilesDir = realFilesDir + ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(dirName);
        // 現在のディレクトリの保存
        if (SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences)) {
            sdCardRealFilesDir = realFilesDir;
            sdCardCacheFilesDir = cacheFilesDir;
        } else {
            innerRealFilesDir = realFilesDir;
            innerCacheFilesDir = cacheFilesDir;
        }
        getFileInfoWait(null);
    }

    /** 上位のDirに移動する */
    private void startNextDirectoryUpDir() {
        boolean isSdCardDirectory;

        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        isSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences);

        // 外出しSDカードが抜かれている場合
        if (isSdCardDirectory && !Common.isExistsSDCard()) {
            if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) { // フィラーから
                setResult(RESULT_CANCELED, getIntent());
                finish();
            } else {// 初期アクティビティから
                // 外部切り替えのみ行う
                SaveDomainData.setIsFilerSdCardDirectory(sharedPreferences, !SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences));

                realFilesDir = innerRealFilesDir;
                cacheFilesDir = innerCacheFilesDir;

                getFileInfoWait(null);
            }
            return;
        }

        // 1つ上のフォルダに移動
        if (!firstRealFilesDir.equals(realFilesDir)) {
            File dirRealName = new File(realFilesDir);
            File dirCacheName = new File(cacheFilesDir);

            realFilesDir = dirRealName.getParentFile().getAbsolutePath();
            cacheFilesDir = dirCacheName.getParentFile().getAbsolutePath();

            if (SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences)) {
                sdCardRealFilesDir = realFilesDir;
                sdCardCacheFilesDir = cacheFilesDir;
            } else {
                innerRealFilesDir = realFilesDir;
                innerCacheFilesDir = cacheFilesDir;
            }

            getFileInfoWait(null);
        } else {
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    /** ファイルのプレビュー画面に遷移する. */
    private void startNextActivity(View v) {
        // ファイル名を取得
        TextView tv1;
        tv1 = (TextView) v.findViewById(R.id.text1);
        // The row's cache directory is prepared by CreateCacheUtil.createCache on a worker behind
        // its wait dialog; its static resultCode is read after dismissal, and -1 means failure.
        final File cacheDirectory = new File((String) tv1.getTag(R.id.path));

        final ProgressDialog pDialog = CreateCacheUtil.createWaitProgressDialog(this);

        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (CreateCacheUtil.resultCode == -1) {
                    // エラー発生
                    CreateCacheUtil.showNoScanDataDialog(FilerActivity.this);
                    return;
                }

                // Print modes 0 and 11 store the item under the print preview session key and
                // bring the existing preview screen to the top with CLEAR_TOP and SINGLE_TOP;
                // arrange, mail and app modes open their preview for a result.
                if (mId == 0) {
                    CreateCacheUtil.setV2PrintPreviewItem(cacheDirectory, mPrintPreviewSessionKey);
                    Intent v2PrintPreview = new Intent(FilerActivity.this, V2FilePrintPreviewActivity.class);
                    v2PrintPreview.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    v2PrintPreview.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(v2PrintPreview);
                } else if (mId == 4) {
                    Intent arrangePreview = new Intent(FilerActivity.this, ArrengePreviewActivity.class);
                    arrangePreview.setData(Uri.fromFile(cacheDirectory));
                    startActivityForResult(arrangePreview, SINGLE_DELETE);
                } else if (mId == 1) {
                    Intent sendMail = new Intent(FilerActivity.this, MailPreviewActivity.class);
                    sendMail.setData(Uri.fromFile(cacheDirectory));
                    startActivityForResult(sendMail, PREVIEW);
                } else if (mId == 2) {
                    Intent sendApp = new Intent(FilerActivity.this, AppliPreviewActivity.class);
                    sendApp.setData(Uri.fromFile(cacheDirectory));
                    startActivityForResult(sendApp, PREVIEW);
                } else if (mId == 11) {
                    CreateCacheUtil.setV2PrintPreviewItem(cacheDirectory, mPrintPreviewSessionKey);
                    Intent v2PrintPreview = new Intent(FilerActivity.this, V2NfcFilePrintPreviewActivity.class);
                    v2PrintPreview.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    v2PrintPreview.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(v2PrintPreview);
                }
            }
        });

        pDialog.show();
        Runnable o = new Runnable() {
            public void run() {
                boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!isDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    CreateCacheUtil.resultCode = CreateCacheUtil.createCache(FilerActivity.this, cacheDirectory);
                } finally {
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                pDialog.dismiss();
            }
        };
        new Thread(o).start();
    }

    /**
     * ボタン処理.
     */
    @Override
    public void onClick(View lv) {

        // Makes the filer's buttons unclickable while onClickSub runs; the returned list is what
        // the delayed restore re-enables.
        List<View> buttonViews = Common.getViewsAndSetClickableFalse(
                this,
                new Integer[] { R.id.FILER_MULTI1, R.id.FILER_MULTI3, R.id.FILER_MULTI2, R.id.purefilerlayout_updir,
                        R.id.purefilergridlayout_updir });

        onClickSub(lv);

        // 連打防止のため、遅延してクリック可能に戻す
        Common.setClickableTrueDelay(buttonViews);
    }

    /**
     * onClickの実処理を指定する.
     * 
     * @param lv View
     */
    private void onClickSub(final View lv) {
        // Buttons use the same wait pattern as the menus when the cache worker is running.
        if (createStatus != CREATE_STATUS_FINISH) {
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);

            // キャッシュ作成処理の停止を待つ
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            // not canceled when touch outside of dialog
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();

            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onClickDetail(lv);
                }
            });

            new Thread(new Runnable() {
                public void run() {
                    boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        boolean first = true;
                        while (createStatus != CREATE_STATUS_FINISH) {
                            requestCreateCancel();

                            if (first) {
                                ConvertJpeg.forceClose = true;
                                first = false;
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
                    pDialog.dismiss();
                }
            }).start();
        } else {
            onClickDetail(lv);
        }
    }

    private void onClickDetail(View lv) {
        // MULTI1 in arrange mode and MULTI3 in the other modes both open the select screen.
        switch (lv.getId()) {
        case R.id.purefilergridlayout_updir:
        case R.id.purefilerlayout_updir:
            // 1つ上のフォルダに移動
            startNextDirectoryUpDir();
            break;
        case R.id.FILER_MULTI1:
        case R.id.FILER_MULTI3:
            // 削除/選択
            onClickDetailSelect();
            break;
        case R.id.FILER_MULTI2:
            // フォルダ作成
            onClickDetailCreateFolder();
            break;
        default:
            break;
        }
    }

    /**
     * リスト・グリッド切り替え.
     */
    private void onClickListGridChange() {
        // Flips and stores the layout choice, then rebuilds the whole screen through
        // initializeData with no saved state, which applies the new layout, rewires listeners and
        // lists again.
        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        ProfileData profileData = new ProfileData(sharedPreferences, getString(R.string.profilesearch1st));
        isGrid = !isGrid;
        profileData.setIsGrid(isGrid);
        profileData.setProfileData(sharedPreferences);
        initializeData(null);
    }

    /**
     * 検索.
     */
    @SuppressLint("InflateParams")
    private void onClickDetailSearch() {
        // The search text lives in this screen's session entry, so reopening the dialog shows the
        // last search.
        final FileSearchSessionData fileSearchSessionData = FileSearchSession.getInstance().getFileSearchSessionDataMap()
                .get(fileSearchSessionDataKey);

        LayoutInflater layoutInflater = Common.getLayoutInflaterByVersion(this);
        final View inputDialog = layoutInflater.inflate(R.layout.searchinput_dialog, null);
        final EditText edt = (EditText) inputDialog.findViewById(R.id.searchinputdialog_edittext);
        final TextView tvError = (TextView) inputDialog.findViewById(R.id.searchinputdialog_textview);

        edt.setText(fileSearchSessionData.getSearchString());

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(R.string.searchinputdialog_searchfile);
        dlg.setView(inputDialog);
        dlg.setPositiveButton(R.string.ok_msg, null);
        dlg.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = dlg.create();
        dialog.show();
        // not canceled when touch outside of dialog
        dialog.setCanceledOnTouchOutside(false);

        Common.setWidthOfAlertDialog(dialog);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // 入力チェック
                if (edt.getText().toString().length() <= 0) {
                    // An empty keyword keeps the dialog open with an error.
                    String msg = String.format(getString(R.string.MSG_REQUIRED_ERR), getString(R.string.SUBMSG_KEYWORD_ERR));
                    tvError.setText(msg);
                    return;
                }

                // 検索文字列をセッションに書き込む。
                fileSearchSessionData.setSearchString(edt.getText().toString());

                // 検索画面に遷移
                Intent search = new Intent(FilerActivity.this, SearchFilerActivity.class);
                // The search screen receives the mode, both current directories and this screen's
                // session key; its result arrives under SEARCH and rebuilds this screen.
                search.putExtra("type", mId);
                search.putExtra("realFilesDir", realFilesDir);
                search.putExtra("cacheFilesDir", cacheFilesDir);

                search.putExtra("fileSearchSessionDataKey", fileSearchSessionDataKey);

                search.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);

                FilerActivity.this.startActivityForResult(search, SEARCH);
                dialog.dismiss();
            }
        });
    }

    /** 削除/選択. */
    private void onClickDetailSelect() {
        // Grid passes isGroupExpand as the listing built it; list mode first copies each group's
        // live expanded state into it, skipping indexes past its end.
        if (isGrid) {

            Intent multidel1 = new Intent(thisActivity, DeleteFilerActivity.class);
            multidel1.putExtra("type", mId);
            multidel1.putExtra("EXPAND", isGroupExpand);

            multidel1.putExtra("REALFILESDIR", realFilesDir);
            multidel1.putExtra("CACHEFILESDIR", cacheFilesDir);

            multidel1.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);

            startActivityForResult(multidel1, MULTI_DELETE);
        } else {

            if (mGroupIndex != null) {
                for (int x = 0; x < mGroupIndex.length; x++) {
                    if (getExpandableListView().isGroupExpanded(x)) {
                        if (isGroupExpand != null && isGroupExpand.length > x) {
                            isGroupExpand[x] = true;
                        }
                    } else {
                        if (isGroupExpand != null && isGroupExpand.length > x) {
                            isGroupExpand[x] = false;
                        }
                    }
                }
            }

            Intent multidel = new Intent(thisActivity, DeleteFilerActivity.class);
            multidel.putExtra("type", mId);
            multidel.putExtra("EXPAND", isGroupExpand);

            multidel.putExtra("REALFILESDIR", realFilesDir);
            multidel.putExtra("CACHEFILESDIR", cacheFilesDir);

            multidel.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);

            startActivityForResult(multidel, MULTI_DELETE);
        }
    }

    /**
     * フォルダの作成.
     */
    @SuppressLint("InflateParams")
    private void onClickDetailCreateFolder() {
        LayoutInflater layoutInflater = Common.getLayoutInflaterByVersion(this);
        final View inputDialog = layoutInflater.inflate(R.layout.input_dialog, null);
        final EditText edt = (EditText) inputDialog.findViewById(R.id.inputdialog_edittext);
        final TextView tvError = (TextView) inputDialog.findViewById(R.id.inputdialog_textview);

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(R.string.inputdialog_title);
        dlg.setView(inputDialog);
        dlg.setPositiveButton(R.string.inputdialog_positivebutton, null);
        dlg.setNegativeButton(R.string.inputdialog_negativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dlg1 = dlg.show();
        // not canceled when touch outside of dialog
        dlg1.setCanceledOnTouchOutside(false);

        Common.setWidthOfAlertDialog(dlg1);

        dlg1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                tvError.setText("");

                // Same validation codes and messages as rename, with no unchanged-name shortcut.
                String wName = edt.getText().toString(); // 入力文字列

                int ret = checkFolderName(wName);
                String errorMessage = getString(R.string.SUBMSG_FOLDERNAME_ERR);

                if (ret > 0) {

                    // （デフォルトはエラーメッセージ）
                    String msg = "";
                    switch (ret) {
                    // 未入力
                    case 1:
                        msg = String.format(getString(R.string.MSG_REQUIRED_ERR), errorMessage);
                        break;
                    case 3:
                        msg = String.format(getString(R.string.MSG_CHAR_TYPE_PATH_ERR), errorMessage);
                        break;
                    case 5:
                        msg = String.format(getString(R.string.MSG_FILEFOLDER_LENGTH_ERR), errorMessage);
                        break;
                    case 103:
                        msg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), errorMessage, getString(R.string.SUBMSG_EMOJI));
                        break;
                    }
                    tvError.setText(msg);
                } else {

                    String msg;

                    // The new folder goes under the current real directory, with a separator added
                    // when missing.
                    String path1 = realFilesDir;
                    if (!path1.endsWith(File.separator)) {
                        path1 = path1 + File.separator;
                    }

                    File dirName = new File(path1 + wName); // 作成するフォルダのパス
                    if (dirName.exists()) {
                        msg = String.format(getString(R.string.MSG_EXISTS_FOLDERNAME_ERR), errorMessage);
                        tvError.setText(msg);
                    } else {
                        // Both the real folder and its matching cache folder are created; a
                        // failure on either shows an error and keeps the dialog open.
                        String cacheFilePath = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(dirName);
                        File cacheFile = new File(cacheFilePath);
                        try {
                            FileControl.makeDir(dirName); // フォルダを作成！
                            FileControl.makeDir(cacheFile);
                        } catch (Exception e) {
                            msg = getString(R.string.MSG_CREATEFOLDER_ERR);
                            tvError.setText(msg);
                            return;
                        }
                        dlg1.dismiss();

                        // ファイル一覧を再取得して再描画
                        msg = getString(R.string.MSG_CREATEFOLDER_COMPLETE);
                        getFileInfoWait(msg);
                    }
                }

            }

        });

    }

    /**
     * 内部/外部切り替え.
     */
    private void onClickDetailChangeDomain() {
        final SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        // The preference is flipped first; each abort path below flips it back before listing.
        SaveDomainData.setIsFilerSdCardDirectory(pref, !SaveDomainData.getIsFilerSdCardDirectory(pref));

        // SDカードに切替え
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            // SDCard領域をチェック
            if (!Common.isExistsSDCard()) {
                // エラー表示
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                // No card: the error's OK flips back to internal storage and lists it.
                dialog.setMessage(R.string.MSG_DISABLE_SDCARD);
                dialog.setCancelable(false);
                dialog.setPositiveButton(this.getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 本体を表示
                        SaveDomainData.setIsFilerSdCardDirectory(pref, !SaveDomainData.getIsFilerSdCardDirectory(pref));
                        onClickDetailChangeDomainDetail();
                    }
                });

                dialog.create();
                dialog.show().setCanceledOnTouchOutside(false);
                return;
            } else {

                // SDカードのルートディレクトリが存在するかを判定
                File rootFiles = new File(PathConstants.DIR_SDCARD_HOME);
                // Card present but its root folder missing: confirming clears the SD cache,
                // recreates the root and resets the SD directories to the homes; cancel or back
                // flips back to internal.
                if (!rootFiles.exists()) {
                    // 確認ダイアログを作成
                    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
                    deleteDialog.setMessage(R.string.MSG_CACHE_CLEAR_CONFIRM);

                    deleteDialog.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // リセットする
                            SaveDomainData.setIsFilerSdCardDirectory(pref, !SaveDomainData.getIsFilerSdCardDirectory(pref));
                            onClickDetailChangeDomainDetail();
                        }
                    });

                    deleteDialog.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 実質削除
                            clearCacheDirectory();
                            // SDカードのルートディレクトリを作り直す
                            try {
                                FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
                            } catch (IOException e) {
                                // エラーダイアログを出す
                                Common.showSimpleAlertDialog(getString(R.string.MSG_SDROOTDIR_ERR), context);
                                dialog.cancel();
                                return;
                            }

                            // FilerActivityの対象ディレクトリを戻す
                            sdCardRealFilesDir = PathConstants.DIR_SDCARD_HOME;
                            sdCardCacheFilesDir = PathConstants.DIR_SCANDATA;

                            onClickDetailChangeDomainDetail();
                        }
                    });

                    deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // リセットする
                            SaveDomainData.setIsFilerSdCardDirectory(pref, !SaveDomainData.getIsFilerSdCardDirectory(pref));
                            onClickDetailChangeDomainDetail();
                        }
                    });

                    deleteDialog.show().setCanceledOnTouchOutside(false);

                    return;
                }
            }
        }

        // Internal target, or SD with its root present: list the remembered folder at once.
        onClickDetailChangeDomainDetail();
    }

    /**
     * キャッシュ削除.
     */
    private void clearCacheDirectory() {
        // Deletes each entry of the SD cache root one by one, ignoring failures; a missing root,
        // where listFiles gives null, skips deletion. The SD root is then recreated, and a failure
        // there is silent.
        File cacheDir = new File(PathConstants.DIR_SCANDATA);
        File[] cacheFiles = cacheDir.listFiles();
        if (cacheFiles != null) {
            for (File file : cacheFiles) {
                try {
                    FileControl.delete(file);
                } catch (Exception e) {
                }
            }
        }
        // SDカードのルートディレクトリを作り直す
        try {
            FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
        } catch (IOException e) {
            return;
        }
    }

    /**
     * 内部/外部切り替え.
     */
    private void onClickDetailChangeDomainDetail() {
        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        // Lists the folder visited last in the chosen domain.
        if (SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences)) {
            realFilesDir = sdCardRealFilesDir;
            cacheFilesDir = sdCardCacheFilesDir;
        } else {
            realFilesDir = innerRealFilesDir;
            cacheFilesDir = innerCacheFilesDir;
        }

        // ファイル一覧を再取得して再描画
        getFileInfoWait(null);
    }

    /**
     * ソート.
     */
    @SuppressLint("InflateParams")
    private void onClickDetailSort() {
        final SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        final ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

        LayoutInflater layoutInflater = Common.getLayoutInflaterByVersion(this);
        final View inputDialog = layoutInflater.inflate(R.layout.sort_dialog, null);
        final RadioGroup rgSortAscDesc = (RadioGroup) inputDialog.findViewById(R.id.sortdialog_sortascdescgroup);
        final RadioGroup rgSort = (RadioGroup) inputDialog.findViewById(R.id.sortdialog_sortgroup);

        // The dialog opens on the stored settings; a stored id outside 1 to 4 leaves its group
        // unchecked.
        if (profileData.getIsSortAsc()) {
            rgSortAscDesc.check(R.id.sortdialog_sortasc);
        } else {
            rgSortAscDesc.check(R.id.sortdialog_sortdesc);
        }

        if (profileData.getSortId() == 1) {
            rgSort.check(R.id.sortdialog_sort1);
        } else if (profileData.getSortId() == 2) {
            rgSort.check(R.id.sortdialog_sort2);
        } else if (profileData.getSortId() == 3) {
            rgSort.check(R.id.sortdialog_sort3);
        } else if (profileData.getSortId() == 4) {
            rgSort.check(R.id.sortdialog_sort4);
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.arrangefiler_item6);
        dlg.setView(inputDialog);
        dlg.setNegativeButton(R.string.sortdialog_negativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.setPositiveButton(R.string.sortdialog_positivebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Anything but the ascending button counts as descending; with no sort button
                // checked sortId keeps its old value. Settings are saved to the profile before the
                // reload.
                isSortAsc = rgSortAscDesc.getCheckedRadioButtonId() == R.id.sortdialog_sortasc;
                if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort1) {
                    sortId = 1;
                } else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort2) {
                    sortId = 2;
                } else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort3) {
                    sortId = 3;
                } else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort4) {
                    sortId = 4;
                }

                profileData.setIsSortAsc(isSortAsc);
                profileData.setSortId(sortId);
                profileData.setProfileData(pref);

                // ファイル一覧を再取得して再描画
                getFileInfoWait(null);
            }
        });
        final AlertDialog dialog = dlg.show();
        dialog.setCanceledOnTouchOutside(false);

        Common.setWidthOfAlertDialog(dialog);

    }

    /**
     * フォルダ名チェック.
     * 
     * @return 0:OK 1:未入力 3:文字 5:文字数 103:絵文字
     */
    private int checkFolderName(String name) {
        // Checks run in order and the first failure wins: empty, a forbidden character or line
        // break, more than 200 by Common.lenUTF8B, then emoji. Example: a 300-character name
        // containing ":" returns 3, not 5.
        if (name.length() <= 0) {
            return 1;
        } else if (name.length() > 0 && !name.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")) {
            return 3;
        } else if (200 < Common.lenUTF8B(name)) {
            return 5;
        }
        // 絵文字
        else if (name.length() > 0 && Common.isUsedEmoji(name)) {
            return 103;
        }
        return 0;
    }

    /**
     * ファイル名チェック.
     * 
     * @return 0:OK 1:未入力 3:文字 5:文字数 103:絵文字
     */
    private int checkFileName(String name) {
        // Same rules and codes as checkFolderName; rename passes the full name including its label
        // part.
        if (name.length() <= 0) {
            return 1;
        } else if (name.length() > 0 && !name.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")) {
            return 3;
        } else if (200 < Common.lenUTF8B(name)) {
            return 5;
        }
        // 絵文字
        else if (name.length() > 0 && Common.isUsedEmoji(name)) {
            return 103;
        }
        return 0;
    }

    @Override
    public void onActivityResult(int request, int resultCode, final Intent data) {

        // The select screen may send back updated expansion flags.
        if (request == MULTI_DELETE) {
            if (resultCode == RESULT_OK && data != null) {
                isGroupExpand = data.getBooleanArrayExtra("EXPAND");
            }

        } else if (request == MOVE_SELECT || request == SINGLE_DELETE) {
        } else if (request == PREVIEW) {
            // 結果OKの場合は終了
            if (resultCode == Activity.RESULT_OK) {
                // A successful mail or app preview ends this screen too; the arrange preview uses
                // SINGLE_DELETE and falls through to the reload.
                finish();
                return;
            }
        } else if (request == PRINT_PREVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                // Passes OK on to this screen's caller.
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                return;
            }
        } else {
        }

        // Every other result, a cancelled preview included, reaches here: a removed SD card is
        // handled, then the screen is rebuilt and listed again.
        boolean isSdCardDirectory;
        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        isSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences);

        // 外出しSDカードが抜かれている場合
        if (isSdCardDirectory && !Common.isExistsSDCard()) {
            if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) { // フィラーから
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return;
            } else { // 初期アクティビティから

                // 外部切り替えのみ行う
                SaveDomainData.setIsFilerSdCardDirectory(sharedPreferences, !SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences));

                realFilesDir = innerRealFilesDir;
                cacheFilesDir = innerCacheFilesDir;
            }
        }
        // initializeData only starts the listing; its view update is posted to this main thread
        // and runs after this method returns, by which time restorePosition below is set.
        initializeData(null);

        // savedPosition stays -1 until a click or a save records it. Until then no position is
        // set. The listing above sets it once its adapter is in place.
        restorePosition = savedPosition >= 0;
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Back is acted on at key-up only; it returns to the caller chosen by mode, either print
        // preview, NFC print preview or the top menu, through CLEAR_TOP and SINGLE_TOP rather than
        // by finishing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            if (createStatus != CREATE_STATUS_FINISH) {
                final ProgressDialog pDialog = new ProgressDialog(thisActivity);

                // キャッシュ作成処理の停止を待つ
                pDialog.setMessage(getString(R.string.MSG_WAITING));
                pDialog.setCancelable(false);
                // not canceled when touch outside of dialog
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();

                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 呼び出し元の画面に遷移
                        if (mId == 0) {
                            Intent move = new Intent(thisActivity, V2FilePrintPreviewActivity.class);
                            move.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            move.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(move);
                        } else if (mId == 11) {
                            Intent move = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
                            move.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            move.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(move);
                        } else {
                            Intent move = new Intent(thisActivity, TopMenueActivity.class);
                            move.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            move.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(move);
                        }
                    }
                });

                new Thread(new Runnable() {

                    public void run() {
                        boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                        if (!isDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(true);
                        }
                        try {
                            boolean first = true;
                            while (createStatus != CREATE_STATUS_FINISH) {
                                requestCreateCancel();
                                if (first) {
                                    ConvertJpeg.forceClose = true;
                                    first = false;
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
                        pDialog.dismiss();
                    }
                }).start();

            } else {
                // 呼び出し元の画面に遷移
                if (mId == 0) {
                    Intent move = new Intent(thisActivity, V2FilePrintPreviewActivity.class);
                    move.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    move.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(move);
                } else if (mId == 11) {
                    Intent move = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
                    move.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    move.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(move);
                } else {
                    Intent move = new Intent(thisActivity, TopMenueActivity.class);
                    move.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    move.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(move);
                }
            }
        }
        // The event is not passed to the superclass, so the default back handling does not run.
        return false;
    }

    /**
     * 画面の回転を検知する.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // オプションメニュー

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.purefilerlayout, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        // The domain switch item is hidden in a filer after a search; otherwise its title and icon
        // name the other domain.
        if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) {
            // 検索画面ではアイコンを表示させない
            menu.findItem(R.id.FILER_MULTI3).setVisible(false);

        } else {
            menu.findItem(R.id.FILER_MULTI3).setVisible(true);
        }

        // 切替用のボタン設定
        boolean isSdCardDirectory;

        isSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences);
        if (isSdCardDirectory) {
            // 本体への切替
            menu.findItem(R.id.FILER_MULTI3).setTitle(R.string.changedirectory_toinner);
            menu.findItem(R.id.FILER_MULTI3).setIcon(R.drawable.changeinternal);
        } else {
            // SDカード切替
            menu.findItem(R.id.FILER_MULTI3).setTitle(R.string.changedirectory_tosdcard);
            menu.findItem(R.id.FILER_MULTI3).setIcon(R.drawable.changesdcard);
        }

        // アイコンを白色に設定する
        Common.setOptionsMenuIconColorWhite(menu);
        return true;
    }

    /**
     * メニュークリック処理.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem lItem) {

        // Menu items use the same wait pattern when the cache worker is running.
        if (createStatus != CREATE_STATUS_FINISH) {
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);

            // キャッシュ作成処理の停止を待つ
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            // not canceled when touch outside of dialog
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();

            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onOptionsItemSelectedDetail(lItem);
                }
            });

            new Thread(new Runnable() {
                public void run() {
                    boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        boolean first = true;
                        while (createStatus != CREATE_STATUS_FINISH) {
                            requestCreateCancel();

                            if (first) {
                                ConvertJpeg.forceClose = true;
                                first = false;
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
                    pDialog.dismiss();
                }
            }).start();
        } else {
            onOptionsItemSelectedDetail(lItem);
        }

        // Always reports the item handled, even while its action is still waiting.
        return true;
    }

    private void onOptionsItemSelectedDetail(MenuItem lItem) {
        switch (lItem.getItemId()) {
        case R.id.FILER_MULTI3: // 内部/外部切り替え
            onClickDetailChangeDomain();
            break;
        case R.id.FILER_MULTI4: // 検索
            onClickDetailSearch();
            break;
        case R.id.FILER_MULTI6: // ソート
            onClickDetailSort();
            break;
        case R.id.FILER_MULTI7: // グリッド・リスト切り替え
            onClickListGridChange();
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {

        // false lets the list handle the header tap itself; the collapse listener then reopens the
        // group.
        return false; // 親要素をタップした時に呼ばれるメソッド

    }

    /**
     * Adapter for ExpandableList.
     */
    public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter {

        /**
         * Stores the context in the activity's mContext, shared with the grid adapter.
         */
        public ExpandableListAddImageAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns no child object; getChildView reads the activity arrays directly.
            return null;
        }

        public int getChildDate(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildDate");
            // Entry index of a child, the same mapping getChildView uses.
            return mChildIndex[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildId");
            return childPosition;
        }

        /**
         * Builds a fresh header on each call, height from a dimension resource; the header
         * contains groupLayout, which the context menu uses to recognize group rows.
         */
        public LinearLayout getGenericView(String string) {
            Log.i(TAG, "getGenericView");
            // Layout parameters for the ExpandableListView
            final Resources resources = getResources();

            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    (int) resources.getDimension(R.dimen.expandablelist_grouphight));

            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.groups, null);

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.groupLayout);
            layout.setGravity(Gravity.CENTER_VERTICAL);

            TextView textView = (TextView) view.findViewById(R.id.groupTextView);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            layout.setBackgroundColor(resources.getColor(R.color.expandable_groupscolor));
            layout.setLayoutParams(lp);

            textView.setText(string);
            return layout;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            Log.i(TAG, "getChildView");

            Bitmap rowbmp = null;

            View view;
            // Recycles convertView when given; every text and tag is rewritten below, so nothing
            // carries over from a previous row.
            if (convertView == null) {
                view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.album_row,
                        null);
            } else {
                view = convertView;
            }

            // Tag（ファイルのパス）名を設定
            TextView t1 = (TextView) view.findViewById(R.id.text1);
            // Child maps to entry mChildIndex[group][child]; its cache path goes into the text1
            // tag for clicks and into the icon tag for the cache worker.
            String cacheDirPath = mPath[mChildIndex[groupPosition][childPosition]];
            t1.setTag(R.id.path, cacheDirPath);

            File cacheDir = new File(cacheDirPath);

            String thpath = "";

            String fileName;
            // Folders show the real folder name and get no thumbnail path; files show the real
            // file name and their thumbnail path.
            if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                fileName = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(cacheDir);
            } else {
                fileName = ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDir);
                thpath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDir);
            }
            t1.setText(fileName);

            TextView t2 = (TextView) view.findViewById(R.id.text2);
            t2.setText(mTime[mChildIndex[groupPosition][childPosition]]);
            TextView t3 = (TextView) view.findViewById(R.id.text3);
            String sizeText = mSize[mChildIndex[groupPosition][childPosition]];
            // フォルダの場合はタグにTAG_DIRを設定し、サイズは表示しない
            if (TAG_DIR.equals(sizeText)) {
                t3.setTag(sizeText);
                sizeText = "";
            } else {
                // Files get an empty tag, so the context menu's TAG_DIR test fails for them.
                t3.setTag("");
            }
            t3.setText(sizeText);

            ImageView icon = (ImageView) view.findViewById(R.id.rowicon);
            icon.setTag(cacheDirPath);
            try {
                File thfile = new File(thpath);
                // Thumbnail errors are swallowed and the icon keeps whatever it showed before.
                if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                    icon.setImageResource(R.drawable.dir);
                } else {
                    if (thfile.exists()) {
                        PictureCtrl pdata = new PictureCtrl();
                        rowbmp = pdata.getThumbnailBMP(thpath);
                    }
                    if (rowbmp != null) {
                        icon.setImageBitmap(rowbmp);
                    } else {
                        Common.FILE_TYPE fType = Common.checkFiletype(fileName);
                        Common.setFileIcon(icon, fType);
                    }
                }
            } catch (Exception e) {
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts come from the grouping pass of the listing.
            return mChildCount[groupPosition];
        }

        @Override
        public Object getGroup(int groupPosition) {
            Log.i(TAG, "getGroup");
            // The group object is the index of its first entry.
            return mGroupIndex[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return mGoupCount;
        }

        @Override
        public long getGroupId(int groupPosition) {
            Log.i(TAG, "getGroupId");
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Log.i(TAG, "getGroupView");
            // Header text is the title of the group's first entry.
            return getGenericView(mTitle[mGroupIndex[groupPosition]]);
        }

        @Override
        public boolean hasStableIds() {
            Log.i(TAG, "hasStableIds");
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            Log.i(TAG, "isChildSelectable");
            return true;
        }

        /**
         * Observers are not registered, so data-set notifications reach no view; each listing
         * installs a new adapter instead.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

    }

    // グリッドビュー

    /**
     * Adapter for GridView.
     */
    public class GridAddImageAdapter extends BaseAdapter {

        /**
         * The grid adapter also writes mContext.
         */
        public GridAddImageAdapter(Context context) {
            // この変数にContextクラスのインスタンスを持っておく。
            mContext = context;
        }

        /** Gridの要素数を返す. */
        @Override
        public int getCount() {
            // mChildCount has one slot per entry, so this is folders plus files.
            return mChildCount.length;
        }

        /** Gridの要素を返す. */
        @Override
        public Object getItem(int position) {
            // Item and id are both the position itself.
            return position;
        }

        /** Gridのidを返す. */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /** Gridの要素を作成する. */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "getView");
            Bitmap rowbmp = null;

            View view;
            if (convertView == null) {
                view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.album_grid,
                        null);
            } else {
                view = convertView;
            }

            // Tag（ファイルのパス）名を設定
            TextView t1 = (TextView) view.findViewById(R.id.text1);
            // Position maps through row 0 of mChildIndex, which the listing fills with the
            // identity.
            String cacheDirPath = mPath[mChildIndex[0][position]];
            t1.setTag(R.id.path, cacheDirPath);

            File cacheDir = new File(cacheDirPath);

            String thpath = "";

            String fileName;
            // Folders show the real folder name; files show the real file name and get a thumbnail
            // path.
            if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                fileName = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(cacheDir);
            } else {
                fileName = ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDir);
                thpath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDir);
            }
            t1.setText(fileName);

            TextView t2 = (TextView) view.findViewById(R.id.text2);
            t2.setText(mTime[mChildIndex[0][position]]);
            TextView t3 = (TextView) view.findViewById(R.id.text3);
            String sizeText = mSize[mChildIndex[0][position]];
            // フォルダの場合はタグにTAG_DIRを設定し、サイズは表示しない
            if (TAG_DIR.equals(sizeText)) {
                t3.setTag(sizeText);
                sizeText = "";
            } else {
                t3.setTag("");
            }
            t3.setText(sizeText);

            ImageView icon = (ImageView) view.findViewById(R.id.rowicon);
            // The icon tag is the cache path the cache worker searches for when a thumbnail
            // appears.
            icon.setTag(cacheDirPath);
            try {
                File thfile = new File(thpath);
                // Folders get the folder icon; files a readable thumbnail, else a file-type icon.
                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                    icon.setImageResource(R.drawable.dir);
                } else {
                    if (thfile.exists()) {
                        PictureCtrl pdata = new PictureCtrl();
                        rowbmp = pdata.getThumbnailBMP(thpath);
                    }
                    if (rowbmp != null) {
                        icon.setImageBitmap(rowbmp);
                    } else {
                        Common.FILE_TYPE fType = Common.checkFiletype(fileName);
                        Common.setFileIcon(icon, fType);
                    }
                }
            } catch (Exception e) {
            }

            return view;
        }

    }

}
