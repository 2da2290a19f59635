/*
 * Shows the result of a keyword search over the scan data tree as a grid or as an expandable list
 * of folders and files. From it the user can open folders, build a file's cache and start a
 * preview chosen by the type extra, or rename, move and delete an item. initializeData picks the
 * layout and buttons, then getFileInfoWait runs getFileInfo on a background thread. getFileInfo
 * searches through FileControl, sorts folders, posts getFileInfoAfter to fill the parallel row
 * arrays and set an adapter, and starts synchronizeCacheDirectory to bring the cache tree in line
 * with the search. The static createStatus links that worker to the UI: clicks, menu choices and
 * the back key first request a cancel, wait for FINISH behind a dialog, and then act from the
 * dialog's dismiss listener. Row views carry tags (the cache path on the name, the folder marker
 * on the size, the cache path on the icon) that the menu, navigation and thumbnail code read back.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.CheckBox;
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
 * 検索フィラー
 * 
 */
public class SearchFilerActivity extends Activity implements ExpandableListView.OnGroupClickListener, View.OnClickListener {

    /** 自身のアクティビティ */
    private final Activity thisActivity = this;

    /** メインUIスレッドへ通信ハンドラ */
    private final Handler mHandler = new Handler();

    /** TYPE */
    private int mId = -1;

    /**
     * Written by each adapter constructor with the context it receives, and used by both adapters
     * to get the layout inflater, so the two adapters share this one field.
     */
    private Context mContext;

    /** 新規表示テキスト */
    private Toast toast = null;

    /**
     * Log tag used by the adapter callbacks.
     */
    private static final String TAG = "ADPTER";

    /**
     * Adapter for the list layout. A group header shows the title of a run of rows, and each child
     * shows one row. Both map their positions through mGroupIndex and mChildIndex into the
     * parallel detail arrays that getFileInfoAfter fills before this adapter is created.
     */
    public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter
    {
        /**
         * The context goes into the activity's mContext field, not into the adapter, so whichever
         * adapter was created last decides the context both use.
         */
        public ExpandableListAddImageAdapter(Context context) {
            mContext = context;
        }

        /**
         * Returns the row index stored for a child, the same lookup getChildView uses to read the
         * detail arrays.
         */
        public int getChildDate(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildDate");
            return mChildIndex[groupPosition][childPosition];
        }

        /**
         * Child ids are the child position inside its group, so the same id repeats across groups;
         * group ids are likewise plain positions.
         */
        public long getChildId(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildId");
            return childPosition;
        }

        /**
         * Builds a new group header on every call: inflates the groups layout, sets its height
         * from the group height dimension, gives it the group background color and writes the
         * title into its text view with left and vertical centering.
         */
        public LinearLayout getGenericView(String str) {
            Log.i(TAG, "getGenericView");
            final Resources res = getResources();
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) res.getDimension(R.dimen.expandablelist_grouphight));

            LinearLayout ll = null;
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.groups, null);
            ll =(LinearLayout) contentView.findViewById(R.id.groupLayout);
            ll.setGravity(Gravity.CENTER_VERTICAL);

            TextView tv =(TextView) contentView.findViewById(R.id.groupTextView);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            ll.setBackgroundColor(res.getColor(R.color.expandable_groupscolor));
            ll.setLayoutParams(lp);
            tv.setText(str);

            return ll;
        }
        /**
         * Fills one row from the detail arrays at mChildIndex[groupPosition][childPosition]. It
         * leaves three tags that other handlers read back: the cache directory path on text1 under
         * R.id.path, the folder marker or an empty string on text3, and the cache path on the icon
         * so the cache worker can find the icon with findViewWithTag.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {

            Log.i(TAG, "getChildView");
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.album_row, null);
            }
            // 名前
            TextView tv = (TextView) convertView.findViewById(R.id.text1);

            // mPath holds cache directory paths, and the shown name and the thumbnail path are
            // both derived from that path through ScanFileUtil.
            String srcStr = mPath[mChildIndex[groupPosition][childPosition]];
            tv.setTag(R.id.path, srcStr);
            File cacheDir = new File(srcStr);
            String text = "";
            String jpegfilePath = "";
            // Folder rows carry TAG_DIR in mSize; they get a directory name and keep an empty
            // thumbnail path, so no thumbnail file is looked up for them.
            if(SearchFilerActivity.TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                text = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(cacheDir);
            }
            else {
                text = ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDir);
                jpegfilePath = ScanFileUtil
                        .getThumbnailFilepathFromCacheDirectory(cacheDir);
            }
            tv.setText(text);

            // 日付
            tv = (TextView) convertView.findViewById(R.id.text2);
            // Folder rows have an empty time, and the rename, move and delete handlers use an
            // empty text2 to tell a folder row from a file row.
            tv.setText(mTime[mChildIndex[groupPosition][childPosition]]);

            // サイズ
            tv = (TextView) convertView.findViewById(R.id.text3);
            String sizeText = mSize[mChildIndex[groupPosition][childPosition]];
            // The folder marker goes into the tag instead of the text, so the size column stays
            // blank for folders while onCreateContextMenu and the move handler can still detect
            // them from the tag.
            if(SearchFilerActivity.TAG_DIR.equals(sizeText)) {
                tv.setTag(sizeText);
                sizeText="";
            }
            else {
                tv.setTag("");
            }
            tv.setText(sizeText);

            // アイコン
            ImageView Image = (ImageView) convertView.findViewById(R.id.rowicon);
            Image.setTag(srcStr);
            // Icon rules: folders get the folder drawable; files use the cached thumbnail when its
            // file exists and decodes to a bitmap, and otherwise an icon chosen from the file type
            // of the shown name. Any exception here leaves the icon unchanged and the row is still
            // returned.
            try {
                Bitmap bitmap = null;
                File file = new File(jpegfilePath);
                if(SearchFilerActivity.TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                    Image.setImageResource(R.drawable.dir);
                }
                else {
                    if (file.exists()) {
                        PictureCtrl pictureCtrl = new PictureCtrl();
                        bitmap = pictureCtrl.getThumbnailBMP(jpegfilePath);
                    }
                    if (bitmap != null) {
                        Image.setImageBitmap(bitmap);
                    }
                    else {
                        Common.setFileIcon(Image, Common.checkFiletype(text));
                    }
                }
            }
            catch (Exception e) {
            }

            return convertView;
        }

        /**
         * No child object is provided; row content is read from the arrays by index in
         * getChildView.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        /**
         * Returns the row index of the group's first row, which getGroupView also uses to pick the
         * title.
         */
        public Object getGroup(int groupPosition) {
            Log.i(TAG, "getGroup");
            return mGroupIndex[groupPosition];
        }

        public long getGroupId(int groupPosition) {
            Log.i(TAG, "getGroupId");
            return  groupPosition;
        }

        /**
         * A new header view is built on every call from the title of the group's first row, and
         * convertView is not reused.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            Log.i(TAG, "getGroupView");
            LinearLayout layout = getGenericView(mTitle[mGroupIndex[groupPosition]]);
            return layout;
        }

        /**
         * Every child is selectable, which the child click listener installed in getFileInfoAfter
         * depends on to receive clicks.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            Log.i(TAG, "isChildSelectable");
            return true;
        }

        /**
         * Ids are positions here, and each reload in getFileInfoAfter creates and sets a new
         * adapter over fresh arrays.
         */
        public boolean hasStableIds() {
            Log.i(TAG, "hasStableIds");
            return true;
        }

        /**
         * Reads the per-group row count built by the grouping loop in getFileInfoAfter.
         */
        public int getChildrenCount(int groupPosition) {
            return mChildCount[groupPosition];
        }

        /**
         * Number of groups written by that same grouping loop.
         */
        public int getGroupCount() {
            return mGoupCount;
        }

        /**
         * Observer registration is replaced by an empty method, so the list gets no change
         * callbacks from this adapter; a reload installs a new adapter instead.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

    }

    /**
     * Adapter for the grid layout. Every item reads its row through mChildIndex[0], which
     * getFileInfoAfter fills with 0, 1, 2 and so on in order, so grid position n shows row n of
     * the detail arrays.
     */
    public class GridAddImageAdapter extends BaseAdapter {

        /**
         * Like the list adapter, this writes the context into the activity's shared mContext
         * field.
         */
        public GridAddImageAdapter(Context context) {
            mContext = context;
        }

        /**
         * mChildCount gets one slot per row, folders plus files, so its length is the total row
         * count; with 3 folders and 5 files the grid shows 8 items.
         */
        public int getCount() {
            return mChildCount.length;
        }

        /**
         * Items are identified only by their position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // グリッドの各項目のViewを作成する
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds or reuses an album_grid item and tags it exactly like a list row, so the
            // context menu, rename, move and navigation handlers read either layout the same way.
            Log.i(TAG, "getView");
            View gridItem = convertView;
            Bitmap bitmap = null;
            if (gridItem == null) {

                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                gridItem = inflater.inflate(R.layout.album_grid, null);
            }
            // 名前
            TextView tv = (TextView) gridItem.findViewById(R.id.text1);
            // All grid rows are stored in group 0 of mChildIndex.
            String srcStr = mPath[mChildIndex[0][position]];
            tv.setTag(R.id.path, srcStr);
            File cacheDir = new File(srcStr);
            String text = "";
            String jpegfilePath = "";
            if(SearchFilerActivity.TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                text = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(cacheDir);
            }
            else {
                text = ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDir);
                jpegfilePath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDir);
            }
            tv.setText(text);

            // 日付
            tv = (TextView) gridItem.findViewById(R.id.text2);
            tv.setText(mTime[mChildIndex[0][position]]);

            // サイズ
            tv = (TextView) gridItem.findViewById(R.id.text3);
            String sizeText = mSize[mChildIndex[0][position]];
            // Same tag rule as the list rows: the folder marker goes into the tag and the size
            // text is left blank.
            if(SearchFilerActivity.TAG_DIR.equals(sizeText)) {
                tv.setTag(sizeText);
                sizeText="";
            }
            else {
                tv.setTag("");
            }
            tv.setText(sizeText);


            // アイコン
            ImageView Image = (ImageView) gridItem.findViewById(R.id.rowicon);
            Image.setTag(srcStr);
            // Same icon rules as the list rows: folder drawable, cached thumbnail when it exists
            // and decodes, otherwise a type icon; exceptions are ignored.
            try {
                File file = new File(jpegfilePath);
                if(SearchFilerActivity.TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                    Image.setImageResource(R.drawable.dir);
                }
                else {
                    if (file.exists()) {
                        PictureCtrl pictureCtrl = new PictureCtrl();
                        bitmap = pictureCtrl.getThumbnailBMP(jpegfilePath);
                    }
                    if (bitmap != null) {
                        Image.setImageBitmap(bitmap);
                    }
                    else {
                        Common.setFileIcon(Image, Common.checkFiletype(text));
                    }
                }
            }
            catch (Exception e) {
            }

            return gridItem;
        }
    }


    /** インデックス */
    private int[][] mChildIndex;
    /**
     * mChildIndex maps a group and child position to a row index in the detail arrays, and
     * mGroupIndex holds each group's first row index. getFileInfoAfter sizes both from the total
     * row count and rebuilds them on every load.
     */
    private int[] mGroupIndex;

    /** カウント */
    private int[] mChildCount;
    /**
     * mChildCount holds the rows per group, and its length equals the total row count that the
     * grid adapter uses as its item count; mGoupCount is the number of groups built for the list
     * layout.
     */
    private int mGoupCount;

    // 展開された項目があるか否かを保持します。
    private boolean isGroupExpand[];

    /** ファイル詳細 */
    private String mTitle[], mTime[], mSize[], mPath[];

    /** グリッドアダプター */
    private GridAddImageAdapter adapter_g;

    /** アダプター */
    private ExpandableListAddImageAdapter adapter;

    /** ListView */
    private ExpandableListView mList;

    /** GridView */
    private GridView mGrid;

    /**
     * ListViewの、一番上にあるViewのpositionとTop座標
     */
    private int savedPosition = -1; //ListViewの、一番上にあるViewのposition
    /**
     * savedPosition is the first visible row and savedPositionY that row's top offset in pixels;
     * -1 in savedPosition means nothing to restore. They are set by onSaveInstanceState or by an
     * item click, and getFileInfoAfter applies them once and then resets the position to -1.
     */
    private int savedPositionY = 0; //ListViewの、一番上にあるViewのTop座標

    /**
     * 現在のディレクトリ
     */
    private String realFilesDir = PathConstants.DIR_SDCARD_HOME;
    /**
     * realFilesDir is the search root in the scan data tree and is shown relative to the storage
     * home; cacheFilesDir is the matching cache directory. Both start at the SD card defaults, are
     * replaced by the intent extras and then by saved state.
     */
    private String cacheFilesDir = PathConstants.DIR_SCANDATA;

    /**
     * ディレクトリの個数
     */
    private int directorySize = 0;

    /** リクエストコード */
    private static final int MULTI_DELETE = 8080;

    /** リクエストコード */
    private static final int SINGLE_DELETE = 8081;
    /**
     * Request codes for startActivityForResult. onActivityResult finishes this screen for PREVIEW
     * or DETAILSEARCH returning RESULT_OK, and otherwise reloads the results.
     */
    private static final int PREVIEW = 8082;
    private static final int PRINT_PREVIEW = 8083;
    private static final int DETAILSEARCH = 8085;
    private static final int FILER = 8086;

    /** リクエストコード */
    private static final int MOVE_SELECT = 8090;

    /** フォルダ判定*/
    private static final String TAG_DIR = "@2";
    /**
     * コンテキストメニューID
     */
    private static final int CONTEXT_MENU_CHANGENAME_ID = 0;
    /**
     * Item ids for rename, move and delete; onContextItemSelected sends exactly these three
     * through the wait for the cache worker.
     */
    private static final int CONTEXT_MENU_MOVE_ID = 1;
    private static final int CONTEXT_MENU_DELETE_ID = 2;

    /** キャッシュファイル生成中・終了・中断 */
    private static final int CREATE_STATUS_DOING = 1;
    /**
     * States of the cache worker started by synchronizeCacheDirectory: DOING while it runs, CANCEL
     * once a handler asks it to stop, FINISH once it has ended. createStatus is static and
     * volatile, so all instances of this activity and all threads see one value.
     */
    private static final int CREATE_STATUS_FINISH = 2;
    private static final int CREATE_STATUS_CANCEL = 3;

    /** プレビュー・印刷・中断の状態 */
    private static volatile int createStatus = CREATE_STATUS_FINISH;

    /** 作成中のキャッシュ生成を中断させる。終了済みの状態はそのまま残す */
    private static synchronized void requestCreateCancel() {
        // Holds the class lock, the same lock the worker holds when it writes FINISH. The check
        // and the write therefore cannot straddle that write, so a CANCEL never overwrites FINISH
        // and an idle state stays FINISH.
        if (createStatus != CREATE_STATUS_FINISH) {
            createStatus = CREATE_STATUS_CANCEL;
        }
    }

    /** プレビュー用セッションKEY */
    private String mPrintPreviewSessionKey;

    /** ファイルのパス情報を取得するクラス */
    private FileControl fs = null;

    /** 検索条件LIST */
    private String fileSearchSessionDataKey = null;

    /** 現在のソートID */
    private int sortId = 1;

    /** 現在の昇順判断フラグ */
    private boolean isSortAsc = true;

    /** ListかGridか */
    private boolean isGrid = true;

    /**
     * Setup and the first load happen in initializeData, which is called again after a layout
     * switch and after each result from a child activity.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeData(savedInstanceState);
    }

    /**
     * パラメータ初期化
     *
     * @param savedInstanceState Bundle
     */
    private void initializeData(final Bundle savedInstanceState) {
        // プロファイル
        final SharedPreferences pref =
                getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // The search profile chooses the grid or list layout, whether buttons show labels, and the
        // sort key and direction.
        ProfileData profileData =
                new ProfileData(pref, getString(R.string.profilesearch1st));
        this.isGrid = profileData.getIsGrid();
        if (this.isGrid) {
            this.setContentView(R.layout.searchfilergridlayout);
        }
        else {
            this.setContentView(R.layout.searchfilerlayout);
            // The list hides the default group arrow; groups are kept open by the collapse
            // listener installed in getFileInfoAfter.
            getExpandableListView().setGroupIndicator(null);
        }

        // 呼び出し元からの引数を取得
        final Bundle extras = this.getIntent().getExtras();
        // The extras give the screen type, the start directories, the search session key and the
        // print preview session key; without extras the field defaults stay in place.
        if (extras != null) {
            this.mId = extras.getInt("type");
            this.realFilesDir = extras.getString("realFilesDir");
            this.cacheFilesDir = extras.getString("cacheFilesDir");
            this.fileSearchSessionDataKey = extras.getString("fileSearchSessionDataKey");
            this.mPrintPreviewSessionKey = extras.getString("PrintPreviewSessionKey");
        }

        // Saved state overrides the directories and the search key taken from the extras and
        // brings back the scroll position that getFileInfoAfter restores.
        if (savedInstanceState != null) {
            // 内部数量を復帰
            this.savedPosition = savedInstanceState.getInt("lvFirstVisiblePosition");
            this.savedPositionY = savedInstanceState.getInt("lvGetTop");

            // 現在のディレクトリ
            this.realFilesDir = savedInstanceState.getString("realFilesDir");
            this.cacheFilesDir = savedInstanceState.getString("cacheFilesDir");
            this.fileSearchSessionDataKey = savedInstanceState
                    .getString("fileSearchSessionDataKey");
        }

        // Each layout has its own up button; in list mode group clicks are also routed to
        // onGroupClick.
        if (this.isGrid) {
            findViewById(R.id.searchfilergridlayout_updir).setOnClickListener(this);
        }
        else {
            this.getExpandableListView().setOnGroupClickListener(this);
            findViewById(R.id.searchfilerlayout_updir).setOnClickListener(this);
        }

        // Only type 4 registers the grid or list for a context menu and shows FILER_MULTI1, so
        // rename, move and delete are offered only for that type.
        if (this.mId == 4) {
            // 一覧表示のクリック
            if (this.isGrid) {
                registerForContextMenu(getGridView());
            }
            else {
                registerForContextMenu(getExpandableListView());
            }
            findViewById(R.id.FILER_MULTI1).setOnClickListener(this);
            // Without labels the button text is cleared and its height set to 50 pixels.
            if (profileData.getshowButtonName()) {
                ((Button) findViewById(R.id.FILER_MULTI1))
                .setText(R.string.arrangefiler_item1);
            }
            else {
                ((Button) findViewById(R.id.FILER_MULTI1)).setText("");
                ((Button) findViewById(R.id.FILER_MULTI1)).setHeight(50);
            }

            // ボタンの削除
            findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
            findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);
        }
        else {
            // ボタンの削除
            findViewById(R.id.FILER_MULTI1).setVisibility(View.GONE);
            findViewById(R.id.FilerSpacer1).setVisibility(View.GONE);

            // Types 0, 1, 2 and 11 get the FILER_MULTI3 button; any other type apart from 4 ends
            // with neither FILER_MULTI1 nor FILER_MULTI3 visible.
            if (this.mId == 0 || this.mId == 2 || this.mId == 1 || this.mId == 11) {
                // 一覧表示のクリック
                findViewById(R.id.FILER_MULTI3).setOnClickListener(this);
                if (profileData.getshowButtonName()) {
                    ((Button) findViewById(R.id.FILER_MULTI3))
                    .setText(R.string.arrangefiler_item3);
                }
                else {
                    ((Button) findViewById(R.id.FILER_MULTI3)).setText("");
                    ((Button) findViewById(R.id.FILER_MULTI3)).setHeight(50);
                }
            }
            else {
                // ボタンの削除
                findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
                findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);
            }
        }

        // ソート設定
        this.isSortAsc = profileData.getIsSortAsc();
        // The sort settings are read before the load starts because getFileInfo and FileSortUtil
        // use these fields; the load then runs without a completion message.
        this.sortId = profileData.getSortId();

        // ファイル情報
        getFileInfoWait(null);
    }

    /**
     * ExpandableListViewを取得する
     *
     * @return ExpandableListView
     */
    private ExpandableListView getExpandableListView() {
        // Both view getters look the view up by id on each call, so they return the view of the
        // layout currently set, and null for the layout that is not showing.
        return (ExpandableListView) findViewById(R.id.list);
    }

    /**
     * GridViewを取得する
     *
     * @return GridView
     */
    private GridView getGridView() {
        return (GridView) findViewById(R.id.grid);
    }

    /**
     * 長押しをすると呼び出す<br>
     * {@inheritDoc}
     * @param menu ContextMenu
     * @param view View
     * @param menuInfo ContextMenuInfo
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        // Takes the long-pressed row from the menu info type that matches the current layout and
        // builds the menu from that row's tags.
        super.onCreateContextMenu(menu, view, menuInfo);
        // List
        View targetView;
        if (this.isGrid) {
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            targetView = info.targetView;
        }
        else {
            ExpandableListView.ExpandableListContextMenuInfo info =
                    (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            targetView = info.targetView;

            // Only group headers contain groupLayout, so a long press on a header closes the menu
            // without adding any items.
            LinearLayout ll = (LinearLayout) targetView.findViewById(R.id.groupLayout);
            if (ll != null) {
                menu.close();
                return;
            }
        }

        // サイズ
        TextView tv = (TextView) targetView.findViewById(R.id.text3);

        // TEXT
        menu.setHeaderTitle("");
        // text3's tag is TAG_DIR for folders and an empty string for files, so the rename label
        // follows the kind of row pressed.
        if(SearchFilerActivity.TAG_DIR.equals(tv.getTag().toString())) {
            menu.add(0, CONTEXT_MENU_CHANGENAME_ID, 0,
                    R.string.filer_contextmenu_changefoldername);
        }
        else {
            menu.add(0, CONTEXT_MENU_CHANGENAME_ID, 0, R.string.filer_contextmenu_changefilename);
        }
        menu.add(0, CONTEXT_MENU_MOVE_ID, 0, R.string.filer_contextmenu_move);
        menu.add(0, CONTEXT_MENU_DELETE_ID, 0, R.string.filer_contextmenu_delete);
    }

    /**
     * コンテキストメニュー項目選択時のイベント<br>
     * {@inheritDoc }
     * @param  lItem MenuItem
     * @return false : イベントを処理しなかった場合
     */
    @Override
    public boolean onContextItemSelected(final MenuItem lItem) {
        // Rename, move and delete must not run while the cache worker may be touching the same
        // files. When it is busy, a wait dialog is shown, a thread cancels the worker and waits
        // for it, and the dialog's dismiss listener then runs the chosen action on the UI thread;
        // the method returns true right away in that case.
        switch (lItem.getItemId()) {
            case CONTEXT_MENU_CHANGENAME_ID:
            case CONTEXT_MENU_MOVE_ID:
            case CONTEXT_MENU_DELETE_ID:
                if (createStatus != CREATE_STATUS_FINISH) {
                    // プログレス
                    final ProgressDialog pDialog = new ProgressDialog(this.thisActivity);
                    pDialog.setMessage(getString(R.string.MSG_WAITING));
                    pDialog.setCancelable(false);
                    pDialog.setCanceledOnTouchOutside(false);
                    pDialog.show();
                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface arg0) {
                            onContextItemSelectedDetail(lItem);
                        }
                    });

                    // キャッシュ生成中断
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            // NFCリーダーを拒否
                            boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                            // NFC is denied only if it was allowed on entry, and the finally block
                            // allows it again only in that case, so a deny set by another holder
                            // is left in place.
                            if (!denyNfc) {
                                NFCAcceptedDialogActivity.setDenyNfc(true);
                            }
                            try {
                                int loopCnt = 1;
                                // Cancellation handshake with the cache thread in
                                // synchronizeCacheDirectory. createStatus is static, so every
                                // instance of this activity shares it. Writing CANCEL makes the
                                // worker's loops stop before their next item. The worker always
                                // ends by writing FINISH, so this loop ends only after the worker
                                // has run to its last line. CANCEL is rewritten on every pass unless
                                // FINISH is already set, and the state is polled every 500 ms. If no
                                // worker ever started, createStatus stays DOING and this loop keeps
                                // sleeping.
                                while (createStatus != CREATE_STATUS_FINISH) {
                                    requestCreateCancel();

                                    if (loopCnt == 1) {
                                        // ConvertJpeg.forceClose is raised once, on the first
                                        // pass; the worker clears it again after it has written
                                        // FINISH.
                                        ConvertJpeg.forceClose = true;
                                    }
                                    loopCnt++;

                                    try {
                                        Thread.sleep(500);
                                    }
                                    catch (final InterruptedException e) {
                                        // 処理なし
                                    }
                                }
                            }
                            finally {
                                // NFCリーダーを許可
                                if (!denyNfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(false);
                                }
                            }
                            // Dismissing from this thread passes the dismiss to the dialog's own
                            // thread, which then calls the listener that performs the menu action.
                            pDialog.dismiss();
                        }
                    };
                    new Thread(runnable).start();

                    return true;
                }
                else {
                    return onContextItemSelectedDetail(lItem);
                }
            default:
                return super.onContextItemSelected(lItem);
        }
    }

    /**
     * コンテキストメニュー項目選択時のイベント<br>
     * {@inheritDoc }
     * @param  item MenuItem
     * @return false : イベントを処理しなかった場合
     */
    private boolean onContextItemSelectedDetail(MenuItem item) {
        // Sends each of the three ids to its action; any other id is reported as handled without
        // doing anything.
        switch (item.getItemId()) {
            case CONTEXT_MENU_CHANGENAME_ID:
                return onContextItemSelectedChangeName(item);
            case CONTEXT_MENU_MOVE_ID:
                return onContextItemSelectedMove(item);
            case CONTEXT_MENU_DELETE_ID:
                return onContextItemSelectedDelete(item);

        }
        return true;
    }

    /**
     * 名前変更時のイベント<br>
     * {@inheritDoc }
     * @param  item MenuItem
     * @return false : イベントを処理しなかった場合
     */
    @SuppressLint("InflateParams")
    private boolean onContextItemSelectedChangeName(final MenuItem item) {
        // View
        View targetView;
        // Rename reads everything from the long-pressed row: the cache path tagged on text1, the
        // name shown in text1, and whether text2 holds a time.
        if (this.isGrid) {
            final AdapterView.AdapterContextMenuInfo adapterInfo = 
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            targetView = adapterInfo.targetView;
        }
        else {
            final ExpandableListView.ExpandableListContextMenuInfo info = 
                    (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            targetView = info.targetView;
        }

        // 現在の名前
        TextView tv = (TextView) targetView.findViewById(R.id.text1);

        // ディレクトリ・ファイルのパス
        String dirPath = (String) tv.getTag(R.id.path);

        // ディレクトリ・ファイル
        final File dirFile = new File(dirPath);

        // 現在の名前
        final String dirFileName = tv.getText().toString();

        tv = (TextView) targetView.findViewById(R.id.text2);
        // Folder rows are given an empty time, so non-empty text2 marks a file; path then becomes
        // the real scan data path of that file or folder.
        final boolean isFile = tv.getText().toString().length() > 0;
        String path = null;
        if(isFile) {
            path = ScanFileUtil.getScandataFilepathFromCacheDirectory(dirFile);
        }
        else {
            path = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(dirFile);
        }
        // realPathFile is the item in the scan data tree, and its parent directory is where the
        // new name is checked and applied.
        final File realPathFile = new File(path);

        // 入力エリア
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View contentView = null;
        if(isFile) {
            // Files use the dialog with a separate extension label, so the user edits only the
            // base name.
            contentView = inflater.inflate(R.layout.input_dialog_extension, null);
        }
        else {
            contentView = inflater.inflate(R.layout.input_dialog, null);
        }
        final EditText edt =
                (EditText) contentView.findViewById(R.id.inputdialog_edittext);

        final TextView tvError =
                (TextView) contentView.findViewById(R.id.inputdialog_textview);

        final TextView tvExt =
                (TextView) contentView.findViewById(R.id.inputdialog_extension);

        if(isFile) {
            // 拡張子を抽出
            int index = dirFileName.lastIndexOf(".");
            String fileName;
            String ext;
            if(index == 0) {
                fileName = "";
                ext = dirFileName;
            }
            else if(index < 0) {
                fileName = dirFileName;
                ext = "";
            }
            else {
                fileName = dirFileName.substring(0, index);
                ext = dirFileName.substring(index);
            }
            edt.setText(fileName);
            tvExt.setText(ext);
        }
        else {
            // 変更前の名前
            edt.setText(dirFileName);
        }
        // 変更前の名前
        edt.selectAll();

        // ダイアログ
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(isFile) {
            builder.setTitle(R.string.inputdialog_changefilenametitle);
        }
        else {
            builder.setTitle(R.string.inputdialog_changefoldernametitle);
        }

        builder.setView(contentView);

        // 確定ボタン
        builder.setPositiveButton(R.string.inputdialog_changenamepositivebutton, null);

        // キャンセルボタン
        builder.setNegativeButton(R.string.inputdialog_negativebutton,
                new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
            }
        });
        final AlertDialog dlg = builder.create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);

        // リソースUtilの版差分を吸収
        Common.setWidthOfAlertDialog(dlg);

        // The positive button gets its own View listener after show, replacing the dialog's
        // default handler that would close it, so validation errors can be shown in tvError while
        // the dialog stays open.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(final View v) {
                        int errFlg = 0;
                        String msg = "";
                        String addErrMsg = "";

                        tvError.setText("");

                        String newName = "";
                        // For files the extension label is appended back, so typing "report" with
                        // the label ".pdf" checks and renames to "report.pdf".
                        if(isFile) {
                            newName = edt.getText().toString() + tvExt.getText().toString();
                        }
                        else {
                            newName = edt.getText().toString();
                        }
                        // 入力チェック
                        if(isFile) {
                            // An empty base name is reported as missing input even though the
                            // extension alone would pass checkFileName.
                            if (edt.getText().toString().length() <= 0) {
                                errFlg = 1;
                            }
                            else {
                                errFlg = checkFileName(newName);
                            }
                            addErrMsg = getString(R.string.SUBMSG_FILENAME_ERR);
                        }
                        else {
                            errFlg = checkFolderName(newName);
                            addErrMsg = getString(R.string.SUBMSG_FOLDERNAME_ERR);
                        }
                        // The unchanged-name test runs after validation but takes priority over
                        // its result, so submitting the original name closes the dialog silently
                        // whatever the checks returned.
                        if (dirFileName.equals(newName)) {
                            // 変更前の名前と変更後の名前が同じ場合、メッセージを表示せずに閉じる
                            dlg.dismiss();
                        }
                        else if (errFlg > 0) {
                            // The codes are those returned by checkFileName and checkFolderName;
                            // each picks a message filled with the file or folder label.
                            switch (errFlg) {
                                case 1:
                                    msg = String.format(getString(R.string.MSG_REQUIRED_ERR),
                                            addErrMsg);
                                    break;

                                case 3:
                                    msg = String.format(getString(R.string.MSG_CHAR_TYPE_PATH_ERR),
                                            addErrMsg);
                                    break;

                                case 5:
                                    msg = String.format(
                                            getString(R.string.MSG_FILEFOLDER_LENGTH_ERR), addErrMsg);
                                    break;

                                case 103:
                                    msg = String.format(
                                            getString(R.string.MSG_CHAR_TYPE_ERR), addErrMsg,
                                            getString(R.string.SUBMSG_EMOJI));
                                    break;
                            }
                            tvError.setText(msg);
                        }
                        else {
                            // The new item goes into the same parent directory as the old one; a
                            // separator is appended only when missing, so a parent "/a/b" and name
                            // "new.pdf" give "/a/b/new.pdf".
                            String parentDir = realPathFile.getParent();
                            if (!parentDir.endsWith(File.separator)) {
                                parentDir += File.separator;
                            }
                            final File changeFile = new File(parentDir + newName);
                            // An existing file or folder with the new name stops the rename with a
                            // duplicate message and keeps the dialog open.
                            if (changeFile.exists()) {
                                // 重複名のチェック
                                if(isFile) {
                                    msg =
                                            String.format(
                                                    getString(R.string.MSG_EXISTS_FILENAME_ERR),
                                                    addErrMsg);
                                }
                                else {
                                    msg =
                                            String.format(
                                                    getString(R.string.MSG_EXISTS_FOLDERNAME_ERR),
                                                    addErrMsg);
                                }
                                tvError.setText(msg);
                            }
                            else {
                                // The cache entries are renamed first and the real item is moved
                                // last. Any exception, including the IOException raised for a
                                // failed HTML rebuild, skips the move and sets isError.
                                boolean isError = false;
                                // 名前変更
                                final File file =
                                        new File(parentDir + dirFileName);
                                try {
                                    // キャッシュの変更
                                    if(isFile) {
                                        // ファイルのパス
                                        String cacheDir = ScanFileUtil
                                                .getCacheFileDirectoryFromScanData(file);
                                        // An empty string from ScanFileUtil means no cache
                                        // directory was found for the file, and then only the real
                                        // file is moved.
                                        if (!"".equals(cacheDir)) {
                                            // キャッシュディレクトリ
                                            File cacheFileDir = new File(cacheDir);
                                            String cacheDirStr = cacheFileDir.getName();

                                            // 変更前のファイル
                                            String oldname = file.getName();
                                            // Only the part of the old cache directory name before
                                            // its first hyphen is kept; the rest of the new name
                                            // is built from the new file name.
                                            String[] name1 = cacheDirStr.split("-", -1);
                                            String[] oldname1 = oldname.split("\\.", -1);
                                            // 変更前の拡張子を除いた名前
                                            String oldname2 = oldname1[0];
                                            // oldname2 is the old name without its last extension:
                                            // "a.b.pdf" splits into a, b, pdf and joins back to
                                            // "a.b"; a name without a dot stays whole.
                                            for(int i = 1; i < oldname1.length - 1; i++) {
                                                oldname2 += "." + oldname1[i];
                                            }

                                            // 変更後のファイル
                                            String newname = changeFile.getName();
                                            String[] name2 = newname.split("\\.", -1);
                                            // 変更後の拡張子を除いた名前
                                            String name3 = name2[0];
                                            for(int i = 1; i < name2.length - 1; i++) {
                                                name3 += "." + name2[i];
                                            }

                                            // キャッシュディレクトリ
                                            String newCacheDirName = name1[0] + "-"+ name2[0];
                                            // Worked example: old cache directory "P-old-pdf" and
                                            // new name "new.v2.pdf" give name2 = new, v2, pdf, so
                                            // the new directory is "P-new" plus ".v2" plus "-pdf",
                                            // that is "P-new.v2-pdf"; a new name without a dot
                                            // gives just "P-new".
                                            for(int i = 1; i < name2.length - 1; i++) {
                                                newCacheDirName += "." + name2[i];
                                            }
                                            if(name2.length > 1) {
                                                newCacheDirName += "-"+ name2[name2.length - 1];
                                            }
                                            // The renamed cache directory stays in the same parent
                                            // as the old one.
                                            String newCacheDir =
                                                    cacheFileDir.getParent()
                                                    + File.separator + newCacheDirName;

                                            // キャッシュディレクトリの変更
                                            File fromCache = new File(cacheDir);
                                            File toCache = new File(newCacheDir);
                                            // The directory is renamed before its contents, so
                                            // every path that follows is built under toCache.
                                            fromCache.renameTo(toCache);

                                            // txt（変更前）
                                            if(oldname1.length > 1) {
                                                oldname = oldname2 + ".txt";
                                            }
                                            else {
                                                oldname = oldname2;
                                            }
                                            // txt（変更後）
                                            if(name2.length > 1) {
                                                newname = name3 + ".txt";
                                            }
                                            else {
                                                newname = name3;
                                            }

                                            // txt変更
                                            File fromTxt = new File(toCache.getAbsolutePath()
                                                    + File.separator + oldname);
                                            File toTxt = new File(toCache.getAbsolutePath()
                                                    + File.separator + newname);
                                            if(fromTxt.exists()) {
                                                fromTxt.renameTo(toTxt);
                                            }

                                            // png（変更前）
                                            oldname = oldname2 + ".png";
                                            // png（変更後）
                                            newname = name3 + ".png";

                                            // PNG変更
                                            File fromPng = new File(toCache.getAbsolutePath()
                                                    + File.separator + "thumbnail/" + oldname);
                                            // The thumbnail lives in the thumbnail subfolder as
                                            // base name plus .png, so thumbnail/old.png becomes
                                            // thumbnail/new.v2.png.
                                            File toPng = new File(toCache.getAbsolutePath()
                                                    + File.separator + "thumbnail/" + newname);
                                            if(fromPng.exists()) {
                                                fromPng.renameTo(toPng);
                                            }

                                            // データ変更
                                            File fromData = new File(toCache.getAbsolutePath()
                                                    + File.separator + file.getName());
                                            // The cache also holds a copy named exactly like the
                                            // real file, and it is renamed to the full new name
                                            // including the extension.
                                            File toData = new File(toCache.getAbsolutePath()
                                                    + File.separator + changeFile.getName());
                                            if(fromData.exists()) {
                                                fromData.renameTo(toData);
                                            }

                                            // jpg（変更前）
                                            oldname = oldname2 + ".jpg";
                                            // jpg（変更後）
                                            newname = name3 + ".jpg";

                                            // JPEG変更
                                            File fromJpg = new File(toCache.getAbsolutePath()
                                                    + File.separator + oldname);
                                            // JPEG files named after the base name are renamed
                                            // both at the cache root and, below, in the PrintFile
                                            // subfolder.
                                            File toJpg = new File(toCache.getAbsolutePath()
                                                    + File.separator + newname);
                                            if(fromJpg.exists()) {
                                                fromJpg.renameTo(toJpg);
                                            }

                                            // jpg（変更前）
                                            oldname = oldname2 + ".jpg";
                                            // jpg（変更後）
                                            newname = name3 + ".jpg";

                                            // 印刷イメージJPEG変更
                                            fromJpg = new File(toCache.getAbsolutePath()
                                                    + File.separator + "PrintFile/" + oldname);
                                            toJpg = new File(toCache.getAbsolutePath()
                                                    + File.separator + "PrintFile/" + newname);
                                            if(fromJpg.exists()) {
                                                fromJpg.renameTo(toJpg);
                                            }

                                            // HTML
                                            // htmlファイル（変更前）
                                            oldname = oldname2 + ".html";
                                            // htmlファイル（変更後）
                                            newname = name3 + ".html";

                                            // HTMLファイルの変更
                                            File fromHtml = new File(toCache.getAbsolutePath()
                                                    + File.separator + oldname);
                                            // The HTML page named after the base name is renamed;
                                            // for JPEG or PNG files it is then deleted and rebuilt
                                            // from the renamed image path: the data copy for JPEG,
                                            // the base-name .jpg for PNG. A non-zero result from
                                            // CreateHtml aborts the rename with an IOException.
                                            File toHtml = new File(toCache.getAbsolutePath()
                                                    + File.separator + newname);
                                            if(fromHtml.exists()) {
                                                fromHtml.renameTo(toHtml);
                                            }
                                            // HTMLファイルの再生成
                                            newname = name3 + ".html";
                                            File html = new File(toCache.getAbsolutePath()
                                                    + File.separator + newname);
                                            if(html.exists()) {
                                                // ファイル
                                                Common.FILE_TYPE fileType =
                                                        Common.checkFiletype(changeFile.getName());

                                                switch (fileType) {
                                                    // JPEG/PNGのみ対応
                                                    case JPEG:
                                                    case PNG:
                                                        String path = "";
                                                        if (fileType == Common.FILE_TYPE.JPEG) {
                                                            path = toCache.getAbsolutePath()
                                                                    + File.separator
                                                                    + changeFile.getName();
                                                        }
                                                        else {
                                                            newname = name3 + ".jpg";
                                                            path = toCache.getAbsolutePath()
                                                                    + File.separator + newname;
                                                        }
                                                        // When that image file is absent, the renamed HTML
                                                        // page is kept unchanged.
                                                        if (new File(path).exists()) {
                                                            // キャッシュディレクトリ
                                                            ArrayList<String> filePathlist =
                                                                    new ArrayList<String>();
                                                            filePathlist.add(path);
                                                            // HTMLファイルの削除
                                                            FileControl.delete(html);
                                                            int result = CreateHtml
                                                                    .createHtmlFileForSplit(
                                                                    html.getAbsolutePath(),
                                                                    filePathlist);
                                                            if (result != 0) {
                                                                throw new IOException();
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        // For folders the matching cache directory is computed for
                                        // the old and the new real path and renamed only when it
                                        // exists.
                                        String cacheDir =
                                                ScanFileUtil.
                                                getCacheDirectoryDirectoryFromScanDirectory(file);

                                        final String newCacheDir =
                                                ScanFileUtil.
                                                getCacheDirectoryDirectoryFromScanDirectory(
                                                        changeFile);

                                        File fromCache = new File(cacheDir);
                                        File toCache = new File(newCacheDir);
                                        if(fromCache.exists()) {
                                            fromCache.renameTo(toCache);
                                        }
                                    }

                                    // The real scan data item is moved last, so a failure in any
                                    // cache step leaves it where it was.
                                    FileControl.move(file, changeFile.getAbsolutePath());
                                    isError = false;
                                }
                                catch (final Exception e) {
                                    // 失敗
                                    isError = true;
                                }

                                // On failure the dialog stays open with an error message. On
                                // success it closes and getFileInfoWait reloads the results,
                                // showing the completion message once loading has finished.
                                if (isError){
                                    // 失敗
                                    if(isFile) {
                                        tvError.setText(
                                                getString(R.string.MSG_CHANGENAME_FILENAME_ERR));
                                    }
                                    else {
                                        tvError.setText(
                                                getString(R.string.MSG_CHANGENAME_FOLDERNAME_ERR));
                                    }
                                }
                                else {
                                    // 成功
                                    dlg.dismiss();

                                    // ファイル情報
                                    if(isFile) {
                                        getFileInfoWait(
                                                getString(R.string.MSG_CHANGENAME_FILENAME_COMPLETE));
                                    }
                                    else {
                                        getFileInfoWait(
                                                getString(R.string.MSG_CHANGENAME_FOLDERNAME_COMPLETE));
                                    }
                                }
                            }
                        }
                    }
                });

        return true;
    }

    /**
     * 移動時のイベント<br>
     * {@inheritDoc }
     * @param  item MenuItem
     * @return false : イベントを処理しなかった場合
     */
    private boolean onContextItemSelectedMove(final MenuItem item) {
        // View
        View targetView;
        // Move resolves the real path and the folder tag from the row in the same way rename does.
        if (this.isGrid) {
            final AdapterView.AdapterContextMenuInfo adapterInfo =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            targetView = adapterInfo.targetView;
        }
        else {
            final ExpandableListView.ExpandableListContextMenuInfo info = 
                    (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            targetView = info.targetView;
        }

        // 現在の名前
        TextView tv = (TextView) targetView.findViewById(R.id.text1);

        // ディレクトリ・ファイルのパス
        String dirPath = (String) tv.getTag(R.id.path);

        // ディレクトリ・ファイル
        final File dirFile = new File(dirPath);

        tv = (TextView) targetView.findViewById(R.id.text2);
        final boolean isFile = tv.getText().toString().length() > 0;
        String path = null;
        if(isFile) {
            path = ScanFileUtil.getScandataFilepathFromCacheDirectory(dirFile);
        }
        else {
            path = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(dirFile);
        }
        tv = (TextView) targetView.findViewById(R.id.text3);
        // MoveFilerActivity receives one-element arrays holding the real path and the text3 tag,
        // which is TAG_DIR for a folder and empty for a file.
        String[] pathes = {path};
        String[] dirTypes = {tv.getTag().toString()};

        final Intent intent = new Intent(this, MoveFilerActivity.class);
        intent.putExtra("movefilerrealfilesdir", this.realFilesDir);
        intent.putExtra("pathes", pathes);
        intent.putExtra("dirtags", dirTypes);
        // The MOVE_SELECT result reloads this screen in onActivityResult whatever its result code.
        this.startActivityForResult(intent, MOVE_SELECT);

        return true;
    }

    /**
     * 削除のイベント<br>
     * {@inheritDoc }
     * @param  item MenuItem
     * @return false : イベントを処理しなかった場合
     */
    private boolean onContextItemSelectedDelete(final MenuItem item) {
        // View
        View targetView;

        // Delete asks for confirmation, then removes the real scan data file or folder resolved
        // from the row's tags.
        if (this.isGrid) {
            final AdapterView.AdapterContextMenuInfo adapterInfo =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            targetView = adapterInfo.targetView;
        }
        else {
            final ExpandableListView.ExpandableListContextMenuInfo info = 
                    (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            targetView = info.targetView;
        }

        // 現在の名前
        TextView tv = (TextView) targetView.findViewById(R.id.text1);

        // ディレクトリ・ファイルのパス
        String dirPath = (String) tv.getTag(R.id.path);

        // ディレクトリ・ファイル
        final File dirFile = new File(dirPath);

        tv = (TextView) targetView.findViewById(R.id.text2);
        final boolean isFile = tv.getText().toString().length() > 0;
        String path = null;
        if(isFile) {
            path = ScanFileUtil.getScandataFilepathFromCacheDirectory(dirFile);
        }
        else {
            path = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(dirFile);
        }
        // realFile is the scan data item itself, not its cache directory.
        final File realFile = new File(path);


        // アラータイトル
        final AlertDialog.Builder alr = new AlertDialog.Builder(this);

        // アラーアメッセージ
        if(isFile) {
            alr.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM),
                    getString(R.string.SUBMSG_FILE)));
        }
        else {
            alr.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM),
                    getString(R.string.SUBMSG_FOLDER)));
        }
        alr.setCancelable(false);

        // ダイアログボタン
        alr.setPositiveButton(getString(R.string.deletedialog_positivebutton), null);

        // ダイアログボタン
        alr.setNegativeButton(getString(R.string.deletedialog_negativebutton),
                new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
            }
        });

        // ダイアログ表示
        final AlertDialog dlg = alr.show();
        dlg.setCanceledOnTouchOutside(false);

        // 確定ボタン
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    // The confirm listener is attached after show so the dialog stays open on
                    // failure: an exception shows an error alert and returns, and success closes
                    // the dialog and reloads with the completion message.
                    public void onClick(View v) {
                        // 削除
                        try {
                            FileControl.delete(realFile);
                        }
                        catch (final Exception e) {
                            Common.showSimpleAlertDialog(
                                    getString(R.string.MSG_DEL_ERR), thisActivity);
                            return;
                        }
                        dlg.dismiss();

                        // ファイル情報
                        getFileInfoWait(getString(R.string.MSG_DEL_COMPLETE));
               }});

        return true;
    }

    /**
     * キャッシュディレクトリの同期処理
     */
    private void synchronizeCacheDirectory(){
        // Marks generation as running before the thread starts, so every click, menu and back
        // handler first cancels this run and waits.
        createStatus = CREATE_STATUS_DOING;
        // Runs on its own thread over the lists from the last fileSearchFilter on fs: it deletes
        // stale cache files, then stale cache directories, then builds missing cache entries,
        // checking for CANCEL before each item. It can run while the UI thread builds the list,
        // which only reads the arrays.
        Runnable runnable = new Runnable() {
            public void run() {
                final List<String> addFileList =  fs.getAddFileList();
                // キャッシュディレクトリを、逆順にソートする
                Collections.sort(addFileList, new Comparator<String>(){
                    @Override
                    public int compare(String lhs, String rhs) {
                        // Descending string order, so entries a, c, b are processed as c, b, a.
                        return rhs.compareTo(lhs);
                    }
                });

                // ファイルの削除
                List<String> delFileList = fs.getDelFileList();
                for (final String filePath : delFileList) {
                    // CANCEL ends this phase early, and the later phases stop at their first check
                    // because the state stays CANCEL until the final FINISH.
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    try {
                        FileControl.delete(new File(filePath));
                    } catch (Exception e) {
                        // 個々のキャッシュファイルの削除に失敗してもプログラムは継続
                    }
                }

                // ディレクトリの削除
                List<String> delDirList = fs.getDelDirList();
                // Directory deletions follow the file deletions and also ignore per-item failures.
                for (final String dirPath : delDirList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    try {
                        FileControl.delete(new File(dirPath));
                    } catch (Exception e) {
                        // 個々のキャッシュディレクトリの削除に失敗してもプログラムは継続
                    }
                }

                // キャッシュファイル生成
                for (final String cacheDirectoryName : addFileList) {
                    // Each cache entry is a separate item, so a cancel takes effect between
                    // entries, not inside one.
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    final File cacheDirectory = new File(cacheDirectoryName);
                    // Only existing directories are processed; a missing path or a plain file is
                    // skipped.
                    if (cacheDirectory.exists() && !cacheDirectory.isFile()) {
                        int[] result = new int[]{ 0 };
                        File scanDataFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDirectory));
                        // FileControl.createTemp is given the scan data file and the cache
                        // directory path and returns a path or null; the status it writes into
                        // result is not read here.
                        String tempFilePath = FileControl.createTemp(scanDataFile, false, false, cacheDirectory.getAbsolutePath(),
                                thisActivity, result, false, true);
                        // FILE_TYPEのJPEGにあてはまらないものであれば削除
                        if(tempFilePath != null) {
                            try {
                                // A returned file whose type is not JPEG is deleted, then the
                                // update date file is written for the scan data; an exception
                                // skips the rest of this step for the entry.
                                if (Common.checkFiletype(tempFilePath) != Common.FILE_TYPE.JPEG) {
                                    FileControl.delete(new File(tempFilePath));
                                }
                                // 更新日付ファイルの生成
                                FileControl.createUpdatedateFile(scanDataFile, cacheDirectory);
                            } catch (Exception e){
                                // 次へ
                            }
                        }
                        // 成功・失敗に係らず
                        try {
                            // キャッシュファイルにあるサムネイルが生成されていれば表示する
                            File thumbnailFile = new File(
                                    ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirectory));
                            // If a thumbnail now exists, the icon update is posted to the UI
                            // thread, which looks the icon up by its cache path tag; rows that
                            // currently have no view are skipped.
                            if (thumbnailFile.exists()) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        ImageView Image;
                                        // getFileInfoAfter was posted before this worker started,
                                        // so the grid or list and its adapter are already set when
                                        // these posts run.
                                        if (isGrid) {
                                            // Grid
                                            Image = (ImageView) mGrid
                                                    .findViewWithTag(cacheDirectoryName);
                                        }
                                        else {
                                            // List
                                            Image = (ImageView) mList
                                                    .findViewWithTag(cacheDirectoryName);
                                        }
                                        if (Image != null) {
                                            PictureCtrl pictureCtrl = new PictureCtrl();
                                            // 画像を変更
                                            Bitmap bitmap =
                                                    pictureCtrl
                                                    .getThumbnailBMP(
                                                        ScanFileUtil
                                                        .getThumbnailFilepathFromCacheDirectory(
                                                                cacheDirectory));
                                            if (bitmap != null) {
                                                Image.setImageBitmap(bitmap);
                                            }
                                            else {
                                                Common.
                                                setFileIcon(
                                                    Image,
                                                    Common
                                                    .checkFiletype(
                                                        ScanFileUtil
                                                        .getScandataFilenameFromCacheDirectory(
                                                                cacheDirectory)));
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // 個々のキャッシュファイルあるサムネイルを設定に失敗してもプログラムは継続
                        }
                    }
                }
                // FINISH is written under the class lock shared with requestCreateCancel and is
                // the last state change, which lets the waiting loops end; forceClose is cleared
                // after it.
                synchronized (SearchFilerActivity.class) {
                    createStatus = CREATE_STATUS_FINISH;
                }

                // 強制終了フラグを戻す
                ConvertJpeg.forceClose = false;
            }
        };
        new Thread(runnable).start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //画面を抜ける前にトーストを即時消す
        if(toast != null){
            // The toast is cancelled when leaving so it does not stay over the next screen.
            toast.cancel();
        }
    }

    /**
     * ファイル情報を待って取得して画面に表示する。
     * @param msg ファイル情報取得後に表示するメッセージ
     */
    private void getFileInfoWait(final String msg) {
        // プログレス
        final ProgressDialog pDialog = new ProgressDialog(this);
        // The wait dialog blocks the screen while a background thread loads. Dismissing from that
        // thread runs the listener on the UI thread after the getFileInfoAfter post already
        // queued, so the new results are on screen before the message alert and the failure toast
        // appear.
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface arg0) {
                if(msg != null && msg.length() > 0) {
                    Common.showSimpleAlertDialog(msg, SearchFilerActivity.this);
                }

                // fs is null until a load has created it; when getAddFailFileList has entries, a
                // short toast reports files that could not be shown.
                if (fs != null) {
                    List<String> fails = fs.getAddFailFileList();
                    if (fails != null && fails.size() > 0) {
                        toast = Toast.makeText(thisActivity,
                                getString(R.string.MSG_DONOTVIEW_FILE,
                                        getString(R.string.filename_title)),
                                        Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        // キャッシュ生成
        final Runnable runnable = new Runnable() {
            public void run() {
                // NFCリーダーを拒否
                boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                // Same NFC guard as in the cancel threads: deny only if allowed on entry, and
                // allow again only in that case.
                if (!denyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    // 少し待ってから取得する
                    try {
                        Thread.sleep(500);
                    }
                    catch (final InterruptedException e2) {
                        // 処理なし
                    }
                    getFileInfo();
                }
                finally {
                    // NFCリーダーを許可
                    if (!denyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                pDialog.dismiss();
            }
        };
        new Thread(runnable).start();

    }

    /**
     * ファイル情報取得処理
     */
    private void getFileInfo() {
        // Runs on the background thread: looks up the search session, picks the storage root from
        // the saved filer setting, runs the search, sorts the folders, then posts the UI update
        // and starts the cache worker.
        final FileSearchSessionData ins = FileSearchSession.getInstance()
                .getFileSearchSessionDataMap().get(fileSearchSessionDataKey);
        final String homeDir;
        final String filesDir;
        final String prefix;

        //SDカードメモリ使用中か、内部ストレージ使用中か、取得する
        boolean isSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory
                (getSharedPreferences("SharpdeskM", MODE_PRIVATE));

        // homeDir is only used to shorten the displayed path, filesDir is the scan data root given
        // to FileControl, and prefix labels the storage in the path line.
        if(isSdCardDirectory){
            //SDカードメモリ使用中の場合
            homeDir = PathConstants.DIR_SDCARD_HOME;
            filesDir = PathConstants.DIR_SCANDATA;
            prefix = getString(R.string.filepathprefix_sdcard) + " ";
        }
        else {
            //内部ストレージ使用中の場合
            homeDir = PathConstants.DIR_INNER_HOME;
            filesDir = PathConstants.DIR_SCANDATA_INNER;
            prefix = getString(R.string.filepathprefix_inner) + " ";
        }
        final String homePath = homeDir;

        // A new FileControl replaces the previous one on each load; the cache worker and the
        // dismiss handler read it later through the field.
        fs = new FileControl(filesDir);
        
        // ByteやKB、MBなどの単位の設定
        fs.setExtension(getString(R.string.unit_byte), getString(R.string.unit_kb), getString(R.string.unit_mb), 
                getString(R.string.unit_gb));

        try {
            // Searches below realFilesDir and cacheFilesDir for the session's search string with
            // six true flags. If it throws, the method returns: nothing is posted, no cache worker
            // starts and createStatus keeps its value.
            fs.fileSearchFilter(this.realFilesDir, this.cacheFilesDir, ins.getSearchString(), true, true, true, true, true, true);
        } catch (Exception e) {
            return;
        }

        // ディレクトリ情報をソート
        if (this.isSortAsc) {
            // Folders are sorted by name, ascending or descending per isSortAsc, whatever sortId
            // is.
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                @Override
                public int compare(final String lhs, final String rhs) {
                    final File lDir = new File(lhs);
                    final File rDir = new File(rhs);
                    return lDir.getName().compareTo(rDir.getName());
                }
            });
        }
        else {
            // The descending comparator inverts the name comparison: "a" against "b" returns 1, so
            // "b" comes first.
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    final File lDir = new File(lhs);
                    final File rDir = new File(rhs);
                    if(lDir.getName().compareTo(rDir.getName()) < 0){
                        return 1;
                    }else if(lDir.getName().compareTo(rDir.getName()) > 0){
                        return -1;
                    }else{
                        return 0;
                    }
                }
            });
        }

        // 取得したディレクトリ数
        this.directorySize = fs.getNowDirList().size();

        // size is used as the number of file rows that follow the folder rows.
        final int size = this.fs.getListSize2();

        // The UI update is queued before the cache worker starts, so it runs before any thumbnail
        // update posted by that worker.
        this.mHandler.post(new Runnable() {
            public void run() {
                getFileInfoAfter(size, prefix, homePath, ins);
            }
        });

        // キャッシュ同期
        synchronizeCacheDirectory();
    }

    /**
     * 取得したファイル情報を画面に表示する
     */
    private void getFileInfoAfter(final int size, String prefix,
            String homePath, FileSearchSessionData ins) {
        // テキストビュー：相対パス
        String relativepath = this.realFilesDir.substring(homePath.length());
        // The path line shows realFilesDir without the home prefix and with a leading slash: home
        // "/h" and directory "/h/a" give "/a", and the home itself gives "/". The title then shows
        // the quoted search string and the folder plus file count, and FILER_MULTI3 is enabled
        // only when at least one file was found, even if folders were.
        if (!relativepath.startsWith("/")) {
            relativepath = "/" + relativepath;
        }
        ((TextView) findViewById(R.id.FilerPath)).
        setText(prefix + relativepath);

        // タイトル
        SearchFilerActivity.this.setTitle(String.format(getString(R.string.search_title),
                "\"" + ins.getSearchString() + "\"", directorySize + size));

        // ファイルが０個の場合、ボタンを無効にする
        findViewById(R.id.FILER_MULTI3).setEnabled(size != 0);

        // ０件？
        if (this.directorySize + size == 0) {
            // With no rows the view is hidden, the select button disabled and a toast shown; the
            // arrays and adapter from the previous load are left as they were.
            if (this.isGrid) {
                getGridView().setVisibility(View.INVISIBLE);
            }
            else {
                getExpandableListView().setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.FILER_MULTI1).setEnabled(false);
            toast = Toast.makeText(thisActivity, R.string.MSG_NO_FILE, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        //ListViewの表示/非表示
        if (this.isGrid) {
            getGridView().setVisibility(View.VISIBLE);
        }
        else {
            getExpandableListView().setVisibility(View.VISIBLE);
        }
        // 一覧表示ボタン
        findViewById(R.id.FILER_MULTI1).setEnabled(true);

        // 日時
        mTime = new String[this.directorySize + size];
        // タイトル
        mTitle = new String[this.directorySize + size];
        // サイズ
        mSize = new String[this.directorySize + size];
        // パス
        mPath = new String[this.directorySize + size];
        // インデックス
        mChildIndex = new int[this.directorySize + size][this.directorySize + size];
        // Every array gets one slot per row, folders first and files after them, and mChildIndex
        // is square at that size. Folder rows take the folder label as title, an empty time, their
        // path and TAG_DIR; FileSortUtil then receives the arrays with both counts and the sort
        // settings.
        mGroupIndex = new int[this.directorySize + size];
        // カウント
        mChildCount = new int[this.directorySize + size];

        // 展開された項目があるか否かを保持します。
        isGroupExpand = new boolean[this.directorySize + size];

        // フォルダ情報を格納
        for (int i = 0; i < this.directorySize; i++) {
            // タイトル
            mTitle[i] = getString(R.string.SUBMSG_FOLDER);

            // 時間
            mTime[i] = "";

            // パス
            mPath[i] = fs.getNowDirList().get(i);

            // サイズ
            mSize[i] = TAG_DIR;
        }

        // ファイルソート
        FileSortUtil.fileSortResult(this.directorySize, size,
                this.fs, this.mTitle,  this.mTime, this.mPath, this.mSize,
                this.sortId, this.isSortAsc, this.thisActivity);

        //------------------------- 画面設定 -------------------------

        // リストグループ番号
        int groupNo = 0;

        // 表示用パラメータ
        int mNextIndex = 0;

        // len is the total row count; in the list layout rows with equal titles end up in one
        // group, so consecutive folder rows, which share the folder label, form a group together.
        int len = this.mTitle.length;
        Log.d("FILER", "len :" + String.valueOf(len));

        if (this.isGrid) {
            // インデックス （グリッド）
            for (int idx = 0; idx < len; idx++) {
                // Grid mode puts row n at mChildIndex[0][n], in order.
                this.mChildIndex[groupNo][mNextIndex++] = idx;
            }
            // アダプター作成
            this.adapter_g = new GridAddImageAdapter(thisActivity);

            // アダプターセット
            this.mGrid = getGridView();
            this.mGrid.setAdapter(this.adapter_g);
            // A saved scroll position is applied once and cleared; the grid restores only the
            // first visible item, not its pixel offset.
            if (this.savedPosition >= 0) {
                this.mGrid.setSelection(this.savedPosition);
                this.savedPosition = -1;
            }

            // グリッドビュー クリック
            this.mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View v,
                        final int position, final long id) {
                    // Item clicks wait for the cache worker the same way as the context menu, then
                    // open the folder or the file from the dismiss listener. The scroll position
                    // is saved right away in both branches, so returning to this screen restores
                    // it.
                    if (createStatus != CREATE_STATUS_FINISH) {
                        // プログレス
                        final ProgressDialog pDialog =
                                new ProgressDialog(thisActivity);
                        pDialog.setMessage(getString(R.string.MSG_WAITING));
                        pDialog.setCancelable(false);
                        pDialog.setCanceledOnTouchOutside(false);
                        pDialog.show();
                        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(final DialogInterface arg0) {
                                // The row is looked up again by the captured position when the
                                // wait ends, against the same arrays.
                                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                                    // フォルダ
                                    startNextDirectory(v);
                                }
                                else {
                                    // ファイル
                                    startNextActivity(v);
                                }
                            }
                        });

                        // キャッシュ生成中断
                        final Runnable runnable = new Runnable() {
                            public void run() {
                                // NFCリーダーを拒否
                                boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                                if (!denyNfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(true);
                                }
                                try {
                                    int loopCnt = 1;
                                    // Same cancel-and-wait loop as in onContextItemSelected:
                                    // request CANCEL, raise forceClose on the first pass and poll
                                    // every 500 ms until FINISH.
                                    while (createStatus != CREATE_STATUS_FINISH) {
                                        requestCreateCancel();

                                        if (loopCnt == 1) {
                                            ConvertJpeg.forceClose = true;
                                        }
                                        loopCnt++;

                                        try {
                                            Thread.sleep(500);
                                        }
                                        catch (final InterruptedException e2) {
                                            // 処理なし
                                        }
                                    }
                                }
                                finally {
                                    // NFCリーダーを許可
                                    if (!denyNfc) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                    }
                                }
                                pDialog.dismiss();
                            }
                        };
                        new Thread(runnable).start();
                    }
                    else {
                        // フォルダ
                        if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                            startNextDirectory(v);
                        }
                        else {
                            startNextActivity(v);
                        }
                    }
                    // 現在位置保存
                    SearchFilerActivity.this.savedPosition = mGrid.getFirstVisiblePosition();
                    SearchFilerActivity.this.savedPositionY = getGridViewTop(mGrid);
                }
            });

            // The grid has no groups, so every slot is marked expanded; this array is what
            // DeleteSearchFilerActivity receives.
            for (int idx = 0; idx < this.mGroupIndex.length; idx++) {
                this.isGroupExpand[idx] = true;
            }
        }
        else {
            // グループ作成（同じタイトルが続く範囲を1グループとする）
            String time = "";
            // Groups are runs of consecutive rows whose titles are equal ignoring case. Titles F,
            // F, x, x, x give group 0 with rows 0 and 1 and group 1 with rows 2 to 4, so
            // mChildCount starts 2, 3 and mGoupCount becomes 2.
            int idx = 0;
            while (idx < len && !this.mTitle[idx].equalsIgnoreCase(time)) {
                // 時間
                time = this.mTitle[idx];

                // インデックス
                this.mGroupIndex[groupNo] = idx;
                Log.d("FILE", "TIME:" + time + "***** cnt:  +++++++++++++++++++++++++++++++++++++++++");

                // 子アイテム作成
                int j = 0;
                // The inner loop consumes the whole run, so the outer condition next sees a
                // different title or the end of the rows.
                while (this.mTitle[idx].equalsIgnoreCase(time)) {
                    this.mChildIndex[groupNo][j] = idx;
                    j++;

                    // カウント
                    this.mChildCount[groupNo] = j;
                    // Stops after the last row so mTitle is not read beyond its end.
                    if (++idx >= len) {
                        break;
                    }
                }
                groupNo++;

                // Group個数
                this.mGoupCount = groupNo;
            }

            // アダプター作成
            this.adapter = new ExpandableListAddImageAdapter(thisActivity);

            // アダプターセット
            this.mList = getExpandableListView();
            this.mList.setAdapter(this.adapter);

            // グループアイテムが縮まないようにする。
            this.mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(final int groupPosition) {
                    // A collapse immediately re-expands the group, so groups stay open.
                    SearchFilerActivity.this.mList.expandGroup(groupPosition);
                }
            });
            // リストビュー クリック
            this.mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(final ExpandableListView parent,
                        final View v, final int groupPosition,
                        final int childPosition, final long id) {
                    // Child clicks use the same wait-then-open path as grid clicks and return
                    // false, leaving the list's own child click handling to run too.
                    if (createStatus != CREATE_STATUS_FINISH) {
                        // プログレス
                        final ProgressDialog pDialog =
                                new ProgressDialog(thisActivity);
                        pDialog.setMessage(getString(R.string.MSG_WAITING));
                        pDialog.setCancelable(false);
                        pDialog.setCanceledOnTouchOutside(false);
                        pDialog.show();
                        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(final DialogInterface arg0) {
                                if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                                    // フォルダ
                                    startNextDirectory(v);
                                }
                                else {
                                    // ファイル
                                    startNextActivity(v);
                                }
                            }
                        });

                        // キャッシュ生成中断
                        final Runnable runnable = new Runnable() {
                            public void run() {
                                // NFCリーダーを拒否
                                boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                                if (!denyNfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(true);
                                }
                                try {
                                    int loopCnt = 1;
                                    // Same cancel-and-wait loop as for grid clicks.
                                    while (createStatus != CREATE_STATUS_FINISH) {
                                        requestCreateCancel();

                                        if (loopCnt == 1) {
                                            ConvertJpeg.forceClose = true;
                                        }
                                        loopCnt++;

                                        try {
                                            Thread.sleep(500);
                                        }
                                        catch (final InterruptedException e2) {
                                            // 処理なし
                                        }
                                    }
                                }
                                finally {
                                    // NFCリーダーを許可
                                    if (!denyNfc) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                    }
                                }
                                pDialog.dismiss();
                            }
                        };
                        new Thread(runnable).start();
                    }
                    else {
                        // フォルダ
                        if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                            startNextDirectory(v);
                        }
                        else {
                            startNextActivity(v);
                        }
                    }
                    // 現在位置保存
                    SearchFilerActivity.this.savedPosition = SearchFilerActivity.this.mList
                            .getFirstVisiblePosition();
                    SearchFilerActivity.this.savedPositionY = getListViewTop(SearchFilerActivity.this.mList);
                    return false;
                }
            });

            // Groups are expanded and marked open before the saved scroll position is restored, so
            // the position refers to the fully expanded list.
            for (int i = 0; i < this.mGroupIndex.length; i++) {
                // 最初に展開する
                getExpandableListView().expandGroup(i);
                this.isGroupExpand[i] = true;
            }
            if (this.savedPosition >= 0) {
                // The list restores both the first visible position and its pixel offset, then
                // clears the saved position.
                this.mList.setSelectionFromTop(this.savedPosition, this.savedPositionY);
                this.savedPosition = -1;
            }
        }
    }

    /**
     * Records the current scroll position and directories so a recreated activity reloads the same
     * search at the same place.
     */
    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.isGrid) {
            final GridView lv = getGridView();
            this.savedPosition = lv.getFirstVisiblePosition();
            this.savedPositionY = getGridViewTop(lv);
        }
        else {
            final ListView lv = getExpandableListView();
            this.savedPosition = lv.getFirstVisiblePosition();
            this.savedPositionY = getListViewTop(lv);
        }
        outState.putInt("lvFirstVisiblePosition", this.savedPosition);
        outState.putInt("lvGetTop", this.savedPositionY);

        // 現在のディレクトリ
        outState.putString("realFilesDir", this.realFilesDir);
        outState.putString("cacheFilesDir", this.cacheFilesDir);
        outState.putString("fileSearchSessionDataKey", this.fileSearchSessionDataKey);
    }

    /**
     * ListViewの一番上にあるViewのTopの位置を取得する。
     * @param lv ExpandableListView
     * @return lvViewのTop、0の場合はView未作成
     */
    private int getListViewTop(ListView lv) {
        // Returns the top edge in pixels of the first child view, or 0 when no child views exist
        // yet.
        int v = 0;
        if (lv.getChildCount() > 0) {
            v =  lv.getChildAt(0).getTop();
        }
        return v;
    }

    /**
     * GridViewの一番上にあるViewのTopの位置を取得する。
     * @param lv GridView
     * @return lvViewのTop、0の場合はView未作成
     */
    private int getGridViewTop(GridView lv) {
        // Grid version of the same lookup; its value is saved, but only the list layout uses the
        // offset when restoring.
        int v = 0;
        if (lv.getChildCount() > 0) {
            v =  lv.getChildAt(0).getTop();
        }
        return v;
    }

    /**
     * ネクストアクティビティ(フォルダ)<br>
     * @see android.view.View#findViewById(int)
     */
    private void startNextDirectory(final View v) {
        // Opens a folder row in FilerActivity: the row's cache path becomes cacheFilesDir and its
        // scan data path realFilesDir, with the same type and print preview key; the FILER result
        // reloads this screen.
        String path = (String) ((TextView) v.findViewById(R.id.text1)).getTag(R.id.path);
        File dir = new File(path);
        String orgdir = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(dir);
        
        // 起動するActivityを設定
        final Intent intent = new Intent(this, FilerActivity.class);
        intent.putExtra("type", this.mId);
        intent.putExtra("realFilesDir", orgdir);
        intent.putExtra("cacheFilesDir", path);
        intent.putExtra("PrintPreviewSessionKey", this.mPrintPreviewSessionKey);
        this.startActivityForResult(intent, FILER);
    }

    /**
     * 前画面に戻る
     */
    private void startPreviousView() {
        // 前画面に戻る
        setResult(RESULT_CANCELED, getIntent());
        // Returns RESULT_CANCELED together with the intent this activity was started with.
        finish();
    }

    /**
     * ネクストアクティビティ(ファイル)<br>
     * @see android.view.View#findViewById(int)
     */
    private void startNextActivity(final View v) {
        // ファイル
        String path = (String) ((TextView) v.findViewById(R.id.text1)).getTag(R.id.path);

        // Builds the cache for the clicked file on a background thread behind a wait dialog, then
        // opens the screen for the current type from the dismiss listener. The outcome passes
        // through the static CreateCacheUtil.resultCode, written by the thread before dismiss and
        // read by the listener.
        final File cacheDirectory = new File(path);

        // プログレスダイアログ
        final ProgressDialog pDialog;
        pDialog = CreateCacheUtil.createWaitProgressDialog(this);
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface arg0) {
               // エラーコード判定
               if (CreateCacheUtil.resultCode == -1) {
                   CreateCacheUtil.showNoScanDataDialog(SearchFilerActivity.this);
               }
               else {
                   // 起動するActivityを設定
                   if (SearchFilerActivity.this.mId == 0) {
                       // V2
                       CreateCacheUtil.setV2PrintPreviewItem(cacheDirectory
                               , mPrintPreviewSessionKey);
                       // Types 0 and 11 store the cache directory in the print preview session
                       // under mPrintPreviewSessionKey and bring their preview activity to the
                       // front with CLEAR_TOP and SINGLE_TOP, without waiting for a result. Types
                       // 4, 1 and 2 pass the cache directory as a file URI and wait for a result;
                       // any other type opens nothing.
                       final Intent inte = new Intent(SearchFilerActivity.this,
                               V2FilePrintPreviewActivity.class);
                       // intentフラッグを設定
                       inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       inte.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                       SearchFilerActivity.this.startActivity(inte);
                   }
                   else if (SearchFilerActivity.this.mId == 4) {
                       // 一覧表示
                       final Intent intent =
                               new Intent(
                                       SearchFilerActivity.this,
                                       ArrengePreviewActivity.class);
                       intent.setData(Uri.fromFile(cacheDirectory));
                       SearchFilerActivity.this.startActivityForResult(intent,
                               SearchFilerActivity.SINGLE_DELETE);
                   }
                   else if (SearchFilerActivity.this.mId == 1) {
                       // メール
                       final Intent intent =
                               new Intent(
                                       SearchFilerActivity.this,
                                       MailPreviewActivity.class);
                       intent.setData(Uri.fromFile(cacheDirectory));
                       SearchFilerActivity.this.startActivityForResult(intent,
                               SearchFilerActivity.PREVIEW);
                   }
                   else if (SearchFilerActivity.this.mId == 2) {
                       // アプリ共有
                       final Intent intent =
                               new Intent(
                                       SearchFilerActivity.this,
                                       AppliPreviewActivity.class);
                       intent.setData(Uri.fromFile(cacheDirectory));
                       SearchFilerActivity.this.startActivityForResult(intent,
                               SearchFilerActivity.PREVIEW);
                   }
                   else if (SearchFilerActivity.this.mId == 11) {
                       // V2
                       CreateCacheUtil
                       .setV2PrintPreviewItem(cacheDirectory, mPrintPreviewSessionKey);
                       final Intent inte = new Intent(SearchFilerActivity.this,
                                       V2NfcFilePrintPreviewActivity.class);
                       // intentフラッグを設定
                       inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       inte.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                       SearchFilerActivity.this.startActivity(inte);
                   }
               }
            }
        });
        pDialog.show();

        final Runnable runnable = new Runnable() {
            public void run() {
                // NFCリーダーを拒否
                boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!denyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                // createCache runs off the UI thread, and its value is stored in the static
                // resultCode before the dismiss below calls the listener.
                try {
                    CreateCacheUtil.resultCode =
                            CreateCacheUtil.createCache
                            (SearchFilerActivity.this, cacheDirectory);
                }
                finally {
                    // NFCリーダーを許可
                    if (!denyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                pDialog.dismiss();
            }
        };
        new Thread(runnable).start();
    }

    /**
     * クリックイベント<br>
     * {@inheritDoc }
     *
     * @see android.view.View#findViewById(int)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View lv) {
        // ボタン非活性化
        final List<View> views = Common.getViewsAndSetClickableFalse(this,
                new Integer[]{R.id.FILER_MULTI1, R.id.FILER_MULTI3,
                R.id.searchfilerlayout_updir, R.id.searchfilergridlayout_updir});

        // The four navigation buttons are made unclickable for this call and handed to
        // Common.setClickableTrueDelay afterwards; when the cache worker is busy, onClickSub
        // returns before the action itself runs.
        onClickSub(lv);

        // ボタン活性化
        Common.setClickableTrueDelay(views);
    }

    /**
     * クリックイベント（キャッシュ生成中は中断を待つ）<br>
     * {@inheritDoc }
     *
     * @see android.view.View#findViewById(int)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    private void onClickSub(final View lv) {
        // Same wait pattern as the menus: with the worker busy, the click runs from the wait
        // dialog's dismiss listener after the cancellation has finished.
        if (createStatus != CREATE_STATUS_FINISH) {
            // プログレス
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(final DialogInterface arg0) {
                    onClickDetail(lv);
                }
            });

            // キャッシュ生成中断
            final Runnable runnable = new Runnable() {
                public void run() {
                    // NFCリーダーを拒否
                    boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!denyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        int loopCnt = 1;
                        // Same cancel-and-wait loop as for menu items.
                        while (createStatus != CREATE_STATUS_FINISH) {
                            requestCreateCancel();

                            if (loopCnt == 1) {
                                ConvertJpeg.forceClose = true;
                            }
                            loopCnt++;

                            try {
                                Thread.sleep(500);
                            }
                            catch (final InterruptedException e2) {
                                // 処理なし
                            }
                        }
                    }
                    finally {
                        // NFCリーダーを許可
                        if (!denyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                    pDialog.dismiss();
                }
            };
            new Thread(runnable).start();
        }
        else {
            onClickDetail(lv);
        }
    }

    /**
     * クリックイベント<br>
     * {@inheritDoc }
     *
     * @see android.view.View#findViewById(int)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    private void onClickDetail(View lv) {
        // Both up buttons leave with RESULT_CANCELED, and FILER_MULTI1 and FILER_MULTI3 both open
        // the multiple selection screen.
        switch (lv.getId()) {

            case R.id.searchfilergridlayout_updir:
            case R.id.searchfilerlayout_updir:
                // ディレクトリ移動
                startPreviousView();
                break;

            case R.id.FILER_MULTI1:
                onClickDetailSelect();
                break;

            case R.id.FILER_MULTI3:
                onClickDetailSelect();
                break;

            default:
                break;
        }
    }

    /**
     * 表示切替<br>
     */
    private void onClickListGridChange() {
        // Flips the layout choice, saves it in the search profile and rebuilds the whole screen
        // through initializeData without saved state, which sets the other content view and
        // reloads.
        final SharedPreferences pref =
                getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData =
                new ProfileData(pref,  getString(R.string.profilesearch1st));

        // 一覧表示切り替え
        this.isGrid = !this.isGrid;
        profileData.setIsGrid(this.isGrid);

        // 保存
        profileData.setProfileData(pref);

        // 再表示
        initializeData(null);
    }

    /**
     * 詳細検索<br>
     */
    @SuppressLint("InflateParams")
    private void onClickDetailDetailSearch() {
        // The session flags and the checkboxes are all set to true before the dialog opens, so
        // each detail search starts with every option on, and the session keeps those true flags
        // if the dialog is cancelled.
        final FileSearchSessionData ins = FileSearchSession.getInstance()
                .getFileSearchSessionDataMap().get(fileSearchSessionDataKey);

        // 入力エリア
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View contentView = null;
        contentView = inflater.inflate(R.layout.detailsearchinput_dialog, null);

        final CheckBox chkIncludeSubFolder = (CheckBox) contentView
                .findViewById(R.id.detailsearchinputdialog_includesubfolder);
        
        final CheckBox chkFilterFolder = (CheckBox) contentView
                .findViewById(R.id.detailsearchinputdialog_filterfolder);
        final CheckBox chkFilterPdf = (CheckBox) contentView
                .findViewById(R.id.detailsearchinputdialog_filterpdf);
        final CheckBox chkFilterTiff = (CheckBox) contentView
                .findViewById(R.id.detailsearchinputdialog_filtertiff);
        final CheckBox chkFilterImage = (CheckBox) contentView
                .findViewById(R.id.detailsearchinputdialog_filterimage);
        final CheckBox chkFilterOffice = (CheckBox) contentView
                .findViewById(R.id.detailsearchinputdialog_filteroffice);
        
        ins.setIncludeSubFolder(true);
        ins.setFilterFolder(true);
        ins.setFilterPdf(true);
        ins.setFilterTiff(true);
        ins.setFilterImage(true);
        ins.setFilterOffice(true);
        
        chkIncludeSubFolder.setChecked(true);
        chkFilterFolder.setChecked(true);
        chkFilterPdf.setChecked(true);
        chkFilterTiff.setChecked(true);
        chkFilterImage.setChecked(true);
        chkFilterOffice.setChecked(true);

        // ダイアログ
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.arrangefiler_detailsearch);
        builder.setView(contentView);

        // 確定ボタン
        builder.setPositiveButton(R.string.ok_msg, null);

        // キャンセルボタン
        builder.setNegativeButton(R.string.cancel_msg,
                new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
            }
        });
        final AlertDialog dlg = builder.create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);

        // リソースUtilの版差分を吸収
        Common.setWidthOfAlertDialog(dlg);

        // On OK the checkbox states are written into the shared search session, then
        // DetailSearchFilerActivity opens with the same type, directories and keys; its RESULT_OK
        // makes this screen finish with RESULT_OK as well.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        ins.setIncludeSubFolder(chkIncludeSubFolder.isChecked());
                        ins.setFilterFolder(chkFilterFolder.isChecked());
                        ins.setFilterPdf(chkFilterPdf.isChecked());
                        ins.setFilterTiff(chkFilterTiff.isChecked());
                        ins.setFilterImage(chkFilterImage.isChecked());
                        ins.setFilterOffice(chkFilterOffice.isChecked());

                        // 詳細検索起動
                        final Intent intent =
                                new Intent(
                                        SearchFilerActivity.this,
                                        DetailSearchFilerActivity.class);
                        intent.putExtra("type",
                                SearchFilerActivity.this.mId);
                        intent.putExtra("realFilesDir",
                                SearchFilerActivity.this.realFilesDir);
                        intent.putExtra("cacheFilesDir",
                                SearchFilerActivity.this.cacheFilesDir);
                        intent.putExtra("fileSearchSessionDataKey",
                                SearchFilerActivity.this.fileSearchSessionDataKey);
                        intent.putExtra("PrintPreviewSessionKey",
                                SearchFilerActivity.this.mPrintPreviewSessionKey);
                        SearchFilerActivity.this.startActivityForResult(intent,
                                SearchFilerActivity.DETAILSEARCH);
                        dlg.dismiss();
                    }
                });
    }

    /**
     * 検索<br>
     */
    @SuppressLint("InflateParams")
    private void onClickDetailSearch() {
        // Edits the keyword of the shared search session in place.
        final FileSearchSessionData ins = FileSearchSession.getInstance()
                .getFileSearchSessionDataMap().get(fileSearchSessionDataKey);

        // 入力エリア
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View contentView = null;
        contentView = inflater.inflate(R.layout.searchinput_dialog, null);
        final EditText edt =
                (EditText) contentView.findViewById(R.id.searchinputdialog_edittext);

        final TextView tvError =
                (TextView) contentView.findViewById(R.id.searchinputdialog_textview);

        // 現在の検索文字列
        edt.setText(ins.getSearchString());

        // ダイアログ
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.searchinputdialog_searchfile);
        builder.setView(contentView);

        // 確定ボタン
        builder.setPositiveButton(R.string.ok_msg, null);

        // キャンセルボタン
        builder.setNegativeButton(R.string.cancel_msg,
                new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
            }
        });
        final AlertDialog dlg = builder.create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);

        // リソースUtilの版差分を吸収
        Common.setWidthOfAlertDialog(dlg);

        // OK with an empty keyword shows an error and keeps the dialog open; otherwise the new
        // keyword is stored in the session and a reload starts before the dialog closes.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        // 入力チェック：キーワード必須
                        if (edt.getText().toString().length() <= 0) {
                            final String msg =
                                    String.format(
                                            getString(R.string.MSG_REQUIRED_ERR),
                                            getString(R.string.SUBMSG_KEYWORD_ERR));
                            tvError.setText(msg);
                        }
                        else {
                            // 検索文字列取得
                            ins.setSearchString(edt.getText().toString());

                            // ファイル情報
                            getFileInfoWait(null);
                            dlg.dismiss();
                        }
                    }
                });
    }

    /**
     * ファイル選択<br>
     */
    private void onClickDetailSelect() {
        // Opens DeleteSearchFilerActivity with the type, directories, session keys and the expand
        // array; its result returns as MULTI_DELETE and replaces that array.
        if (this.isGrid) {
            // アクションの起動
            final Intent intent = new Intent(this.thisActivity, DeleteSearchFilerActivity.class);
            intent.putExtra("type", this.mId);
            intent.putExtra("EXPAND", this.isGroupExpand);
            intent.putExtra("REALFILESDIR", this.realFilesDir);
            intent.putExtra("CACHEFILESDIR", this.cacheFilesDir);
            intent.putExtra("fileSearchSessionDataKey", this.fileSearchSessionDataKey);
            intent.putExtra("PrintPreviewSessionKey", this.mPrintPreviewSessionKey);
            this.startActivityForResult(intent, SearchFilerActivity.MULTI_DELETE);
        }
        else {
            // 開閉状態を保持する
            if (this.mGroupIndex != null && 0 < this.mGroupIndex.length) {
                for (int idx = 0; idx < this.mGroupIndex.length; idx++) {
                    if (getExpandableListView().isGroupExpanded(idx)) {
                        if (this.isGroupExpand != null && this.isGroupExpand.length > idx) {
                            this.isGroupExpand[idx] = true;
                        }
                    }
                    else {
                        if (this.isGroupExpand != null && this.isGroupExpand.length > idx) {
                            this.isGroupExpand[idx] = false;
                        }
                    }
                }
            }

            // アクションの起動
            final Intent intent = new Intent(this.thisActivity, DeleteSearchFilerActivity.class);
            intent.putExtra("type", this.mId);
            intent.putExtra("EXPAND", this.isGroupExpand);
            intent.putExtra("REALFILESDIR", this.realFilesDir);
            intent.putExtra("CACHEFILESDIR", this.cacheFilesDir);
            intent.putExtra("fileSearchSessionDataKey", this.fileSearchSessionDataKey);
            intent.putExtra("PrintPreviewSessionKey", this.mPrintPreviewSessionKey);
            this.startActivityForResult(intent, SearchFilerActivity.MULTI_DELETE);
        }
    }

    /**
     * ソート<br>
     */
    @SuppressLint("InflateParams")
    private void onClickDetailSort() {
        // プロファイル
        final SharedPreferences pref =
                getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // The sort dialog starts from the stored profile values; a stored sort id outside 1 to 4
        // leaves every sort button unchecked.
        final ProfileData profileData =
                new ProfileData(pref, getString(R.string.profilesearch1st));
        // コンテンツ
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View contentView = inflater.inflate(R.layout.sort_dialog, null);

        // ソート種類
        final RadioGroup rgSortAscDesc =
                (RadioGroup) contentView.findViewById(R.id.sortdialog_sortascdescgroup);
        final RadioGroup rgSort =
                (RadioGroup) contentView.findViewById(R.id.sortdialog_sortgroup);

        // 初期値設定
        if (profileData.getIsSortAsc()) {
            rgSortAscDesc.check(R.id.sortdialog_sortasc);
        }
        else {
            rgSortAscDesc.check(R.id.sortdialog_sortdesc);
        }

        if (profileData.getSortId() == 1) {
            rgSort.check(R.id.sortdialog_sort1);
        }
        else if (profileData.getSortId() == 2) {
            rgSort.check(R.id.sortdialog_sort2);
        }
        else if (profileData.getSortId() == 3) {
            rgSort.check(R.id.sortdialog_sort3);
        }
        else if (profileData.getSortId() == 4) {
            rgSort.check(R.id.sortdialog_sort4);
        }

        // ダイアログ
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.arrangefiler_item6);
        builder.setView(contentView);
        builder.setNegativeButton(R.string.sortdialog_negativebutton,
                new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
            }
        });
        // 確定ボタン
        builder.setPositiveButton(R.string.sortdialog_positivebutton,
                new DialogInterface.OnClickListener() {
                    // If no sort button is checked, sortId keeps its current value. The choice is
                    // saved to the profile and the results reload using it.
                    public void onClick(final DialogInterface dialog, final int whichButton) {

                        // ソート種類
                        SearchFilerActivity.this.isSortAsc =
                                (rgSortAscDesc.getCheckedRadioButtonId() == R.id.sortdialog_sortasc);

                        // ソート状態
                        if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort1) {
                            SearchFilerActivity.this.sortId = 1;
                        }
                        else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort2) {
                            SearchFilerActivity.this.sortId = 2;
                        }
                        else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort3) {
                            SearchFilerActivity.this.sortId = 3;
                        }
                        else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort4) {
                            SearchFilerActivity.this.sortId = 4;
                        }

                        // プロファイル
                        profileData.setIsSortAsc(SearchFilerActivity.this.isSortAsc);
                        profileData.setSortId(SearchFilerActivity.this.sortId);

                        // 保存
                        profileData.setProfileData(pref);

                        // 再表示
                        getFileInfoWait(null);
                    }
                });
        final AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);

        // リソースUtilの版差分を吸収
        Common.setWidthOfAlertDialog(dialog);
    }

    /**
     * ディレクトリ名入力チェック<br>
     * @param str
     *        ディレクトリ名
     * @return result
     *         0：OK
     *         1：入力されていない
     *         3：パス禁止文字が使われている
     *         5：長さ超過
     *         103：絵文字が使われている
     */
    private int checkFolderName(final String str) {
        // Checks run in order and the first failing one decides: empty gives 1, a character
        // outside the allowed set of the pattern gives 3, more than 200 bytes as counted by
        // Common.lenUTF8B gives 5, and emoji give 103. For example "a:b" returns 3 before length
        // or emoji are checked.
        int result = 0;

        if (str.length() <= 0) {
            result = 1;
        }
        // 入力チェック
        else if (str.length() > 0 && !str.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")) {
            // パスで使用できない文字が利用されている
            result = 3;
        }
        else if (200 < Common.lenUTF8B(str)) {
            // 最大バイト数を超えている場合
            result = 5;
        }
        // 絵文字使用チェック
        else if (str.length() > 0 && Common.isUsedEmoji(str)) {
            result = 103;
        }
        return result;
    }

    /**
     * ファイル名入力チェック<br>
     * @param fileName
     *        ファイル名
     * @return result
     *         0：OK
     *         1：入力されていない
     *         3：パス禁止文字が使われている
     *         5：長さ超過
     *         103：絵文字が使われている
     */
    private int checkFileName(String fileName) {
        // Same rules as checkFolderName, applied to the full name including the extension, so the
        // extension counts toward the 200-byte limit.
        int result = 0;

        if (fileName.length() <= 0) {
            result = 1;
        }
        // 入力チェック
        else if (fileName.length() > 0 && !fileName.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")) {
            // パスで使用できない文字が利用されている
            result = 3;
        }
        else if (200 < Common.lenUTF8B(fileName)) {
            // 最大バイト数を超えている場合
            result = 5;
        }
        else if (fileName.length() > 0 && Common.isUsedEmoji(fileName)) {
            result = 103;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // 複数削除
        if (requestCode == MULTI_DELETE) {
            // MULTI_DELETE takes the expand state returned by DeleteSearchFilerActivity. A result
            // without data keeps the old array.
            if (data != null) {
                boolean[] isExpand = data.getBooleanArrayExtra("EXPAND");
                this.isGroupExpand = isExpand;
            }
        } else if (requestCode != MOVE_SELECT && requestCode != SINGLE_DELETE) {
            // MOVE_SELECT and SINGLE_DELETE only reload. PREVIEW with RESULT_OK and DETAILSEARCH
            // with RESULT_OK finish this screen, the latter passing RESULT_OK back; other cases,
            // such as FILER or a cancelled preview, fall through to the reload.
            if (requestCode == PREVIEW) {
                if (resultCode == RESULT_OK) {
                    // プレビューで完了した場合は終了
                    finish();
                    return;
                }
            } else if (requestCode != PRINT_PREVIEW) {
                if (requestCode == DETAILSEARCH && resultCode == RESULT_OK) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                    return;
                }
            }
        }

        // 再表示 (リストポジションは一覧の作成後に復帰する)
        this.initializeData(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // 戻るボタン押下
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the release of the back key acts; the press does nothing, and both return
            // false. On release the worker is cancelled and awaited if busy, then type 0 or 11
            // brings its print preview activity to the front and any other type goes to
            // TopMenueActivity, each with CLEAR_TOP and SINGLE_TOP.
            switch (event.getAction()) {
                case KeyEvent.ACTION_UP:
                    if (createStatus != CREATE_STATUS_FINISH) {
                        // プログレス
                        final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                        pDialog.setMessage(getString(R.string.MSG_WAITING));
                        pDialog.setCancelable(false);
                        pDialog.setCanceledOnTouchOutside(false);
                        pDialog.show();
                        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(final DialogInterface arg0) {
                                // 起動するActivityを設定
                                if (SearchFilerActivity.this.mId == 0) {
                                    final Intent inte = new Intent(
                                            SearchFilerActivity.this.thisActivity,
                                            V2FilePrintPreviewActivity.class);
                                    // intentフラッグを設定
                                    inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    inte.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    SearchFilerActivity.this.startActivity(inte);
                                }
                                else if (SearchFilerActivity.this.mId == 11) {
                                    final Intent inte = new Intent(
                                            SearchFilerActivity.this.thisActivity,
                                            V2NfcFilePrintPreviewActivity.class);
                                    // intentフラッグを設定
                                    inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    inte.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    SearchFilerActivity.this.startActivity(inte);
                                }
                                else {
                                    // トップメニューへ戻る
                                    final Intent inte = new Intent(
                                            SearchFilerActivity.this.thisActivity,
                                            TopMenueActivity.class);
                                    // intentフラッグを設定
                                    inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    inte.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    SearchFilerActivity.this.startActivity(inte);
                                }
                            }
                        });

                        // キャッシュ生成中断
                        final Runnable runnable = new Runnable() {
                            public void run() {
                                // NFCリーダーを拒否
                                boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                                if (!denyNfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(true);
                                }
                                try {
                                    int loopCnt = 1;
                                    // Same cancel-and-wait loop as for item clicks.
                                    while (createStatus != CREATE_STATUS_FINISH) {
                                        requestCreateCancel();

                                        if (loopCnt == 1) {
                                            ConvertJpeg.forceClose = true;
                                        }
                                        loopCnt++;

                                        try {
                                            Thread.sleep(500);
                                        }
                                        catch (final InterruptedException e2) {
                                            // 処理なし
                                        }
                                    }
                                }
                                finally {
                                    // NFCリーダーを許可
                                    if (!denyNfc) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                    }
                                }
                                pDialog.dismiss();
                            }
                        };
                        new Thread(runnable).start();
                    }
                    else {
                        if (this.mId == 0) {
                            final Intent inte = new Intent(this.thisActivity,
                                    V2FilePrintPreviewActivity.class);
                            // intentフラッグを設定
                            inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            inte.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            this.startActivity(inte);
                        }
                        else if (this.mId == 11) {
                            final Intent inte = new Intent(this.thisActivity,
                                    V2NfcFilePrintPreviewActivity.class);
                            // intentフラッグを設定
                            inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            inte.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            this.startActivity(inte);
                        }
                        else {
                            // トップメニューへ戻る
                            final Intent inte = new Intent(this.thisActivity,
                                    TopMenueActivity.class);
                            // intentフラッグを設定
                            inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            inte.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            this.startActivity(inte);
                        }
                    }
                    break;
                case KeyEvent.ACTION_DOWN:
                    break;
             }
             return false;
        }
    return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Nothing is rebuilt here when a configuration change is delivered to the activity.
        super.onConfigurationChanged(newConfig);

        // 処理なし
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Menuをアクションバーに追加
        getMenuInflater().inflate(R.menu.searchfilerlayout, menu);
        // Items from the menu resource are handled by id in onOptionsItemSelectedDetail.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs before each menu display and recolors the item icons through Common.
        Common.setOptionsMenuIconColorWhite(menu);
        return true;
    }

    /**
     * オプションメニュー項目選択時のイベント<br>
     * {@inheritDoc }
     * @param  lItem MenuItem
     * @return false : イベントを処理しなかった場合
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem lItem) {
        // Each option item first waits for the cache worker when it is busy and is reported as
        // handled whatever its id.
        if (createStatus != CREATE_STATUS_FINISH) {
            // プログレス
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(final DialogInterface arg0) {
                    onOptionsItemSelectedDetail(lItem);
                }
            });

            // キャッシュ生成中断
            final Runnable runnable = new Runnable() {
                public void run() {
                    // NFCリーダーを拒否
                    boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!denyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        int loopCnt = 1;
                        // Same cancel-and-wait loop as for clicks.
                        while (createStatus != CREATE_STATUS_FINISH) {
                            requestCreateCancel();

                            if (loopCnt == 1) {
                                ConvertJpeg.forceClose = true;
                            }
                            loopCnt++;

                            try {
                                Thread.sleep(500);
                            }
                            catch (final InterruptedException e2) {
                                // 処理なし
                            }
                        }
                    }
                    finally {
                        // NFCリーダーを許可
                        if (!denyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                    pDialog.dismiss();
                }
            };
            new Thread(runnable).start();
        }
        else {
            onOptionsItemSelectedDetail(lItem);
        }
        return true;
    }
    /**
     * Sends FILER_MULTI4 to the keyword search dialog, FILER_MULTI5 to the detail search dialog,
     * FILER_MULTI6 to the sort dialog and FILER_MULTI7 to the layout switch; other ids do nothing.
     */
    private void onOptionsItemSelectedDetail(final MenuItem item) {
        // MenuItemのIDで処理を分岐
        switch (item.getItemId()) {
            case R.id.FILER_MULTI4:
                // 検索
                this.onClickDetailSearch();
                break;

            case R.id.FILER_MULTI5:
                // 詳細検索
                this.onClickDetailDetailSearch();
                break;

            case R.id.FILER_MULTI6:
                // ソート
                this.onClickDetailSort();
                break;

            case R.id.FILER_MULTI7:
                // 一覧表示切り替え
                this.onClickListGridChange();
                break;

            default:
                // 処理なし
                break;
        }
    }
    /**
     * 選択時のイベント<br>
     * {@inheritDoc }
     * @param  parent ExpandableListView
     * @param  v View
     * @param  groupPosition int
     * @param  id long
     * @return false : イベントを処理しなかった場合
     */
    @Override
    public boolean onGroupClick(final ExpandableListView parent, final View v,
            final int groupPosition, final long id) {
        // Returning false lets the list handle group clicks itself; a collapse caused this way is
        // undone by the collapse listener set in getFileInfoAfter.
        return false;
    }
}
