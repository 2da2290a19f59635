/*
 * Shows the scan-data entries of one folder as a checkable grid or as a grouped expandable list,
 * and runs delete, move, share, print preview or finish on the checked rows, depending on the
 * "type" extra. initializeData sets up the layout and buttons. getFileInfoWait then lists the
 * files on a worker thread, posts the row arrays and adapter to the UI thread, and starts
 * synchronizeCacheDirectory on another thread. The static createStatus is shared by all of these:
 * every button, menu and back-key handler waits until it reads FINISH, asking for cancellation
 * while it waits. Selection lives in mChecked, indexed by flat row, and the adapters map view
 * positions onto those rows through mChildIndex.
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
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * ファイル/フォルダ管理選択ストレージクラス
 */
public class DeleteFilerActivity extends Activity
	implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/** 処理ステータス */
	private static volatile int createStatus = 2;
	/** 作成中のキャッシュ生成を中断させる。終了済みの状態はそのまま残す */
	private static synchronized void requestCreateCancel() {
		// The check and the write run under the class monitor, the same one the sync thread holds
		// when it writes FINISH. A late cancel request therefore cannot overwrite a finished
		// status, so the wait loops that call this still exit once FINISH is written.
		if (createStatus != CREATE_STATUS_FINISH) {
			createStatus = CREATE_STATUS_CANCEL;
		}
	}
	/** 処理ステータス：処理中 */
	private static final int CREATE_STATUS_DOING = 1;
	/** 処理ステータス：処理終了 */
	private static final int CREATE_STATUS_FINISH = 2;
	/** 処理ステータス：処理キャンセル */
	private static final int CREATE_STATUS_CANCEL = 3;
	/**
	 * ログ出力用タグ
	 */
	private static final String TAG = "ADPTER";

	/** 移動先選択のリクエストコード */
	private static final int MOVE_SELECT = 8090;
	/** スレッド制御 */
	private final Handler mHandler = new Handler();
	/** Intentから取得分(画面種別) */
	private int mId = -1;
	/** ディレクトリを示すタグ */
	private static final String TAG_DIR = "@2";

	/**
	 * These are fields because the icon-refresh runnables posted by synchronizeCacheDirectory look
	 * up ImageViews by their path tag in whichever of the two is in use, chosen by isGrid.
	 */
	private GridView mGrid;
	private ExpandableListView mList;
	/** トースト */
	private Toast toast = null;

	/** 行タイトル */
	private String[] mTitle;
	/** 行ファイルサイズ */
	private String[] mSize;
	/** ファイルパス */
	private String[] mPath;
	/** 選択フラグ */
	private boolean[] mChecked;
	/** 行時間(=時刻) */
	private String[] mTime;
	/** グループの数 */
	private int mGoupCount;
	/** グループ index と group 名の対応 */
	private int[] mGroupIndex;
	/** グループに含まれる要素数 */
	private int[] mChildCount;
	/** 個別要素index */
	private int[][] mChildIndex;
	/** コンテクスト */
	private Context mContext ;
	/** ファイルコントロールクラス */
	private FileControl fs = null;
	/** 実ファイル保存先 */
	private String realFilesDir = PathConstants.DIR_SDCARD_HOME;
	/** キャッシュファイル保存先 */
	private String cacheFilesDir = PathConstants.DIR_SCANDATA;
	/** ディレクトリリスト数 */
	private int directorySize = 0;
	/** 削除処理結果 */
	private int progressResult = 0;
	/** ソートID */
	private int sortId = 1;
	/** ソート方向 TRUE=昇順／FALSE=降順 */
	private boolean isSortAsc = true;
	/** 印刷プレビューのセッションキー */
	private String mPrintPreviewSessionKey;
	/** グリッド表示フラグ */
	private boolean isGrid = true;
	/** 展開フラグ */
	private boolean[] isGroupExpand;
	/**
	 * getFileInfo creates a new one of these on each listing, but only the one that matches
	 * isGrid; the other keeps whatever it held before.
	 */
	private ExpandableListAddImageAdapter adapter;
	private GridAddImageAdapter adapter_g;
	/** 削除処理中ダイアログ */
	private ProgressDialog mProgressDialog;
	/** アクティビティ */
	private final Activity thisActivity = this;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All setup is in initializeData so the same steps can run again after the move screen
		// returns without a move and after the grid/list switch.
		super.onCreate(savedInstanceState);
		
		//設定値の初期化
		initializeData();

	}

	/** 設定値の初期化
	 *
	 */
	private void initializeData(){
		//プロファイル保存データの読み込み
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// The profile supplies the sort direction, sort id, grid flag and, further down, whether
		// button labels are shown.
		ProfileData pdata = new ProfileData(pref, getString(R.string.profilesearch1st));
		//ソート設定を取得
		isSortAsc = pdata.getIsSortAsc();
		sortId = pdata.getSortId();
		isGrid = pdata.getIsGrid();

		//レイアウト
		if(isGrid){
			// On a rerun, setContentView replaces the whole view tree, so every listener and
			// visibility below is applied again on each call.
			setContentView(R.layout.filergridlayout);
		} else {
			setContentView(R.layout.filerlayout);
			ExpandableListView exList;
			exList = (ExpandableListView) findViewById(R.id.list);
			// The group arrow is hidden; groups never stay collapsed here, because the collapse
			// listener set in getFileInfo reopens them.
			exList.setGroupIndicator(null);
		}

		//SDカード有効確認
		if(SaveDomainData.getIsFilerSdCardDirectory(pref)) {
			//SDカードが存在するか
			if(!Common.isExistsSDCard()){
				//展開状態を維持して一つ前のアクティビティへ戻る
				Intent intent = getIntent();
				// This leaves before the intent extras are read; mChecked holds the previous
				// listing's flags, or null on the first call.
				intent.putExtra("EXPAND", mChecked);
				this.setResult(Activity.RESULT_CANCELED, intent);
				this.finish();
				return;
			}
		}

		//ステータス取得(呼び出し操作)
		Intent intent = this.getIntent();
		// The default 4 matches none of 0, 1, 2 or 11, so it takes the arrange branch of every
		// check below. Modes 0 and 11 are print, 1 is mail and 2 is app sharing.
		mId = intent.getIntExtra("type", 4);
		realFilesDir = intent.getStringExtra("REALFILESDIR");
		cacheFilesDir = intent.getStringExtra("CACHEFILESDIR");
		isGroupExpand = intent.getBooleanArrayExtra("EXPAND");
		mPrintPreviewSessionKey = intent.getStringExtra("PrintPreviewSessionKey");

		if(mId == 0 || mId == 11){
			setTitle(getString(R.string.printmenue_title));
		} else if (mId == 1) {
			setTitle(getString(R.string.sendmail_title));
		} else if (mId == 2) {
			setTitle(getString(R.string.sendapp_title));
		} else {
			setTitle(getString(R.string.arrenge_title));
		}
		// RESULT_OK is the default result, so a later finish() without its own setResult reports
		// OK.
		setResult(Activity.RESULT_OK);
		// The complete button (ARRANGE_MULTI2) is shown and wired in every mode.
		findViewById(R.id.ARRANGE_MULTI2).setOnClickListener(this);

		findViewById(R.id.ARRANGE_MULTI2).setVisibility(View.VISIBLE);
		findViewById(R.id.ArrangeSpacer2).setVisibility(View.VISIBLE);

		//メール/文書印刷の場合
		if((mId == 1) || (mId == 2)) {
			// In mail and app modes the fourth button gets a listener, is shown, and gets the
			// external-send icon; delete (MULTI1) and move (MULTI3) get no listener in these
			// modes.
			findViewById(R.id.ARRANGE_MULTI4).setOnClickListener(this);
			findViewById(R.id.ARRANGE_MULTI4).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.ARRANGE_MULTI4))
				.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sendexternalsite, 0, 0);
			findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
		} else {
			// Print modes 0 and 11 wire only the fourth button besides complete. Every other mode
			// wires delete (MULTI1) and move (MULTI3) and leaves MULTI4 without a listener.
			if((mId == 0) || (mId == 11)) {
				findViewById(R.id.ARRANGE_MULTI4).setOnClickListener(this);
				findViewById(R.id.ARRANGE_MULTI4).setVisibility(View.VISIBLE);
				findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ARRANGE_MULTI1).setOnClickListener(this);
				findViewById(R.id.ARRANGE_MULTI3).setOnClickListener(this);
				findViewById(R.id.ARRANGE_MULTI1).setVisibility(View.VISIBLE);
				findViewById(R.id.ARRANGE_MULTI3).setVisibility(View.VISIBLE);
				findViewById(R.id.ArrangeSpacer1).setVisibility(View.VISIBLE);
				findViewById(R.id.ArrangeSpacer3).setVisibility(View.VISIBLE);
			}
		}
		findViewById(R.id.ArrangeSpacer5).setVisibility(View.VISIBLE);
		//メニュー表示部最下部余白の表示
		findViewById(R.id.filelayout_scrollmenueTopSpacer).setVisibility(View.VISIBLE);
		//通常モード
		if(pdata.getshowButtonName()){
			//ラベルのセット
			((Button)findViewById(R.id.ARRANGE_MULTI1)).setText( R.string.multi_arrangefiler_item1);
			((Button)findViewById(R.id.ARRANGE_MULTI2)).setText( R.string.multi_arrangefiler_item2);
			((Button)findViewById(R.id.ARRANGE_MULTI3)).setText( R.string.multi_arrangefiler_item3);
			// With labels on, MULTI4 gets the print label in modes 0 and 11 and the share label in
			// every other mode.
			if((mId == 0) || (mId == 11))
			{
				((Button)findViewById(R.id.ARRANGE_MULTI4)).setText(R.string.arrangefiler_item1);
			}
			else
			{
				((Button)findViewById(R.id.ARRANGE_MULTI4)).setText(R.string.preview_appli_item1);
			}
		} else {
			//最小モード
			//ラベルのセット
			((Button)findViewById(R.id.ARRANGE_MULTI1)).setText("");
			((Button)findViewById(R.id.ARRANGE_MULTI2)).setText("");
			((Button)findViewById(R.id.ARRANGE_MULTI3)).setText("");
			((Button)findViewById(R.id.ARRANGE_MULTI4)).setText("");
			//ボタンサイズのセット
			((Button)findViewById(R.id.ARRANGE_MULTI1)).setHeight(50);
			((Button)findViewById(R.id.ARRANGE_MULTI2)).setHeight(50);
			((Button)findViewById(R.id.ARRANGE_MULTI3)).setHeight(50);
			((Button)findViewById(R.id.ARRANGE_MULTI4)).setHeight(50);
		}

		//メール/文書印刷/印刷設定の場合は展開状態を矯正
		if((mId == 1) || (mId == 2)
				|| (mId == 0) || (mId == 11)) {
			//ファイル情報取得
			getFileInfoWait(true);
		} else {
			//ファイル情報取得
			getFileInfoWait(false);
		}
	}

	/**
	 * キャッシュディレクトリの同期
	 */
	private void synchronizeCacheDirectory() {
		// createStatus is static, so every instance of this screen shares one status. The wait
		// loops elsewhere keep writing CANCEL until this thread writes FINISH at the end. DOING is
		// written before the thread starts, so a check made right after the listing sees it.
		createStatus = CREATE_STATUS_DOING;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This runs on a background thread. Entries from getAddFileList are used directly
				// as paths and are sorted ascending, so cache folders are refreshed in name order.
				List<String> fileList = fs.getAddFileList();
				Collections.sort(fileList, new Comparator<String>() {
					@Override
					public int compare(String fstr, String sstr) {
						return fstr.compareTo(sstr);
					}
				});
				String chacheDirectoryPath = cacheFilesDir;
				// For example, "/x/cache" becomes "/x/cache/", so appending "a" gives "/x/cache/a"
				// rather than "/x/cachea".
				if(!chacheDirectoryPath.endsWith(File.separator)){
					chacheDirectoryPath += File.separator;
				}
				//キャッシュディレクトリ不要なファイルを削除
				List<String> tmpList = fs.getDelFileList();
				for(final String filename : tmpList) {
					try {
						// Each step checks for cancel before deleting. If one delete throws, the
						// exception is printed and the loop moves on to the next name.
						if(createStatus == CREATE_STATUS_CANCEL) {
							break;
						}
						File delFile = new File(chacheDirectoryPath + filename);
						FileControl.delete(delFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				//キャッシュディレクトリ不要なディレクトリを削除
				tmpList = fs.getDelDirList();
				for(final String filename : tmpList) {
					try {
						if(createStatus == CREATE_STATUS_CANCEL) {
							break;
						}
						File delFile = new File(chacheDirectoryPath + filename);
						FileControl.delete(delFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Only entries that exist as directories are processed; a missing path or a plain
				// file is skipped without error.
				for(final String filename : fileList){
					final String cacheDirectoryName = filename;
					if(createStatus == CREATE_STATUS_CANCEL) {
						break;
					}
					final File cacheFile = new File(cacheDirectoryName);
					if(cacheFile.exists() && !cacheFile.isFile()){
						// 展開先ディレクトリが存在し、かつ、対象がディレクトリなら
						int[] ret = {0};
						File scandataFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheFile));
						// A null return skips the cleanup and the update-date file. A non-null
						// temp file that is not a JPEG is deleted right away, and failures in
						// either step are swallowed.
						String tmpFilepath = FileControl.createTemp(scandataFile, false, false
								, cacheFile.getAbsolutePath(), thisActivity, ret, false, true);
						if(tmpFilepath != null){
							try {
								// JPEG以外の一時ファイルは削除
								if(Common.checkFiletype(tmpFilepath) != Common.FILE_TYPE.JPEG){
									FileControl.delete(new File(tmpFilepath));
								}
								//キャッシュファイルの更新時刻ファイルを作成
								FileControl.createUpdatedateFile(scandataFile, cacheFile);
							} catch (Exception e) {
							}
						}
						try {
							// サムネイルが存在すれば表示中のアイコンを更新
							File thumbFile = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheFile));
							if(thumbFile.exists()){
								// The icon change must run on the UI thread, so it is posted
								// through mHandler, which was created on the UI thread with the
								// activity. The lookup matches the path tag set by
								// image.setTag(pathname) in both adapters. If no view on screen
								// carries that tag, findViewWithTag returns null and nothing
								// changes.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										ImageView iconImage;
										if(isGrid){
											iconImage = (ImageView) mGrid.findViewWithTag(cacheDirectoryName);
										} else {
											iconImage = (ImageView) mList.findViewWithTag(cacheDirectoryName);
										}
										if (iconImage != null) {
											
											PictureCtrl pictrl = new PictureCtrl();
											Bitmap bitmap = pictrl.getThumbnailBMP(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheFile));
											if (bitmap != null) {
												iconImage.setImageBitmap(bitmap);
											} else {
												Common.setFileIcon(iconImage, Common.checkFiletype(ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheFile)));
											}
										}

									}
								});
								
							}
							
						} catch (Exception e) {
						}
					}
				}
				// FINISH is written under the class lock shared with requestCreateCancel.
				// forceClose is then reset, so the flag a waiting thread raised does not stop
				// later conversions.
				synchronized (DeleteFilerActivity.class) {
					createStatus = CREATE_STATUS_FINISH;
				}
				ConvertJpeg.forceClose = false;
			}
		}).start();
	}

	/**
	 * 待機画面を表示してファイル情報を取得
	 */
	private void getFileInfoWait(final boolean renew) {
		//wait画面の表示
		final ProgressDialog pDialog = new ProgressDialog( this );
		// The dialog cannot be cancelled or touched away, so the screen is blocked until the
		// listing thread dismisses it.
		pDialog.setMessage(getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
		// The dismiss handler runs after getFileInfo returns. getFileInfo assigns fs before its
		// search, so fs is normally set by then, and any entries the search failed to add produce
		// one toast.
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				//トーストの表示（追加NG）
				if(fs != null){
					List<String> listAddFailFile = fs.getAddFailFileList();
					if( listAddFailFile != null && listAddFailFile.size() > 0 ){
						toast = Toast.makeText(thisActivity, getString(R.string.MSG_DONOTVIEW_FILE,
								getString(R.string.filename_title)) , Toast.LENGTH_SHORT ) ;
						toast.show();
					}
				}
			}
		});

		//ファイル情報取得スレッド
		new Thread( new Runnable() {
			@Override
			public void run() {
				// The NFC deny flag is raised only if it was not already raised, and the finally
				// block lowers it only in that case, so a flag set elsewhere is left as found.
				// Every worker thread in this class uses the same pattern.
				boolean bOldExclusiveControl = NFCAcceptedDialogActivity.isDenyNfc();
				if(!bOldExclusiveControl){
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					try {
						// The listing starts 500 ms late; an interrupt only shortens the pause.
						Thread.sleep(500);
					} catch (InterruptedException ignore) {
					}
					getFileInfo(renew);
				} finally {
					if(!bOldExclusiveControl){
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				pDialog.dismiss();
			}
		}).start();
	}

	/**
	 * ファイル情報取得
	 */
	private void getFileInfo(final boolean renew) {
		// The storage setting chooses SD-card or internal home and scandata folders. homePath is
		// later cut from the front of realFilesDir to show a relative path, and filePathPrefix
		// labels that path.
		String homePath;
		String createDirname;
		String filePathPrefix;
		
		//プロファイル保存データの読み込み
		final SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//SDカード保存設定の場合
		if(SaveDomainData.getIsFilerSdCardDirectory(pref)) {
			homePath = PathConstants.DIR_SDCARD_HOME;
			createDirname = PathConstants.DIR_SCANDATA;
			
			filePathPrefix = getString(R.string.filepathprefix_sdcard) + " ";
		} else {
			homePath = PathConstants.DIR_INNER_HOME;
			createDirname = PathConstants.DIR_SCANDATA_INNER;
			
			filePathPrefix = getString(R.string.filepathprefix_inner) + " ";
		}

		//B.fileクラス作成
		fs = new FileControl(createDirname);

		// ファイルサイズ表記を設定
		fs.setExtension(getString(R.string.unit_byte),
						getString(R.string.unit_kb),
						getString(R.string.unit_mb),
						getString(R.string.unit_gb));

		//C.外部ディレクトリのファイル情報を取得
		try {
			// Any exception from the search closes the screen and returns before the UI post and
			// before cache sync is started, so createStatus stays as it was.
			fs.fileSearch3(realFilesDir, cacheFilesDir);
		} catch (Exception e) {
			this.finish();
			return;
		}
 		//自作ソートにより取得データをソート
		if(isSortAsc) {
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
					if (lhs.compareTo(rhs) < 0) return 1;
					else if (lhs.compareTo(rhs) > 0) return -1;
					else return 0;
				}
			});
		}

		//Dirリスト数の取得
		//アクティビティが複数選択の場合（メール・文書印刷・印刷設定）は「フォルダ」バナーを表示しない
		if ( (mId == 1) || (mId == 2) || (mId == 0) || (mId == 11)) {
			directorySize = 0;
		} else {
			directorySize = fs.getNowDirList().size();
		}

		final int size = fs.getListSize2();

		//D.リストのセット
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// With no rows, the active view is hidden and the previous arrays and adapter are
				// left in place.
				if((directorySize + size) == 0) {
					if(isGrid == true){
						findViewById(R.id.grid).setVisibility( View.INVISIBLE);
					} else {
						findViewById(R.id.list).setVisibility( View.INVISIBLE);
					}
					return;
				}
				if(isGrid == true){
					findViewById(R.id.grid).setVisibility( View.VISIBLE);
				} else {
					findViewById(R.id.list).setVisibility( View.VISIBLE);
				}
				mTime = new String[(directorySize + size)];
				mTitle = new String[(directorySize + size)];
				mSize = new String[(directorySize + size)];
				mPath = new String[(directorySize + size)];
				mChildIndex = new int [(directorySize + size)][(directorySize + size)];
				mGroupIndex = new int [(directorySize + size)];
				mChildCount = new int [(directorySize + size)];
				mChecked = new boolean [(directorySize + size)];
				if(renew){
					isGroupExpand = new boolean [(directorySize + size)];
				}
				// For example, homePath "/h" and realFilesDir "/h/docs" give "/docs"; if the two
				// are equal, the empty remainder becomes "/".
				String inHomePath = realFilesDir.substring(homePath.length());
				if (! inHomePath.startsWith("/")){
					inHomePath = "/" + inHomePath;
					
				}
				((TextView)findViewById(R.id.FilerPath)).setText(filePathPrefix +  inHomePath);
				// Folder rows get the folder label as title, an empty time, the folder path and
				// TAG_DIR as size. TAG_DIR in mSize is how the adapters and the delete and move
				// steps tell folders from files.
				for(int i = 0; i < directorySize ; i ++) {
					mTitle[i] = getString(R.string.SUBMSG_FOLDER);
					mTime[i] = "";
					mPath[i] = fs.getNowDirList().get(i);
					mSize[i] = TAG_DIR;
				}
				//ソート情報を元にリスト取得
				FileSortUtil.fileSortResult(directorySize, size, fs, mTitle, mTime, mPath, mSize, sortId, isSortAsc, thisActivity);
				int cnt = 0;
				int i = 0;
				int j = 0;
				int len = mTitle.length;
				Log.d("FILER","len :" + String.valueOf(len));

				// In grid mode, row 0 of mChildIndex maps each position to itself, so grid
				// position 3 points at flat row 3.
				if(isGrid == true){
					while(cnt < len) { // すべて参照
						mChildIndex[0][j++] = cnt++;
					}
					// Instance of ImageAdapter Class
					adapter_g = new GridAddImageAdapter(thisActivity);
					mGrid = (GridView) findViewById(R.id.grid);
					mGrid.setAdapter(adapter_g);
					mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// A tap only flips the checkbox; onCheckedChanged, the checkbox
							// listener, is what writes mChecked.
							CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
							if (mChecked[mChildIndex[0][position]]) {
								cb.setChecked(false);
							} else {
								cb.setChecked(true);
							}
						}
					});
					//展開状態
					for(i=0; i<isGroupExpand.length; i++){
						if(renew){
							isGroupExpand[i] = true;
						}
					}

					// Grid mode has no groups, but all n expansion flags are set true, so
					// isGroupExpand ends up all true whatever the extra held.
					for (i=0; i<mGroupIndex.length; i++) {
						isGroupExpand[i] = true;
					}

				} else {
					String curtitle = "";
					// Consecutive rows whose titles match, ignoring case, form one group. Titles
					// A, A, B give group 0 starting at row 0 with children 0 and 1 (count 2), then
					// group 1 starting at row 2 with child 2 (count 1), and mGoupCount is 2. The
					// early break can only fire on row 0 when its title is empty, because later
					// rows reaching this check always differ from the previous title.
					while(cnt < len) { // すべて参照
						if(mTitle[cnt].equalsIgnoreCase(curtitle)) {
							break;
						}
						curtitle = mTitle[cnt];
						mGroupIndex[i] = cnt;
						Log.d("FILE","TIME:" + curtitle + "*****" + " cnt: " + " +++++++++++++++++++++++++++++++++++++++++");
						j = 0;
						while(mTitle[cnt].equalsIgnoreCase(curtitle)) {
							mChildIndex[i][j] = cnt;
							Log.d("VIEW","i:" + i + ", j:" + j + " cnt:" + cnt);
							j++;
							mChildCount[i] = j; // 子の数
							cnt++;
							// Leaving at the end keeps mTitle[cnt] from being read past the last
							// row.
							if( cnt >= len){
								break;
							}
							Log.d("FILER","IN :" + String.valueOf(cnt));
						}
						i++;
						mGoupCount = i;
						Log.d("FILE","<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>");
					}

					// Instance of ImageAdapter Class
					adapter = new ExpandableListAddImageAdapter(thisActivity);
					mList = (ExpandableListView) findViewById(R.id.list);
					mList.setAdapter(adapter);
					// Any collapse is undone at once, so every group stays open.
					mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
						@Override
						public void onGroupCollapse(int groupPosition) {
							// 閉じられたグループを再度展開する。
							mList.expandGroup(groupPosition);
						}
					});

					mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent,
								View v, int groupPosition, int childPosition, long id) {
							CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
							if (mChecked[mChildIndex[groupPosition][childPosition]]) {
								cb.setChecked(false);
							} else {
								cb.setChecked(true);
							}
							// Returning false reports the click as not consumed by this handler.
							return false;
						}
					});

					//展開状態
					for(i=0; i<isGroupExpand.length; i++){
						if(renew){
							isGroupExpand[i]= true;
						}
						if(isGroupExpand[i]){
							((ExpandableListView)findViewById(R.id.list))
								.expandGroup(i);
						}
					}
				}
			}
		});

		//キャッシュディレクトリの同期（新規作成・更新・削除）
		synchronizeCacheDirectory();
	}

	/** {@inheritDoc} */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The adapters set each checkbox's flat row index as a string tag before calling
		// setChecked, so the flag goes to the right row even on a recycled view. A box without
		// that tag changes nothing.
		Log.i(TAG, "onCheckedChanged");
		String tag = (String)buttonView.getTag(R.id.checked);
		if (tag != null) {
			mChecked[Integer.parseInt(tag)] = isChecked;
		}
		if (isChecked) {
			Log.i("FILE","*****************************: " + tag);
		}
		else {
			Log.i("FILE","-----------------------------: " + tag);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the move screen's result is handled. A completed move ends this screen with
		// RESULT_OK and the expansion flags. Any other result reruns initializeData, which lists
		// and draws the folder again; onClickMove already unchecked the rows it sent.
		if (requestCode == MOVE_SELECT) {
			if (resultCode == RESULT_OK) {
				//移動先ディレクトリから移動された場合、当画面を終了
				Intent intent = getIntent();
				//展開状態を維持して親アクティビティへ戻る
				intent.putExtra("EXPAND", isGroupExpand);
				this.setResult(Activity.RESULT_OK, intent);
				this.finish();
			}
			else {
				// 移動先ディレクトリの選択で戻ってきた場合
				// 一覧を再読み込みする
				initializeData();
			}
		}
	}

	/**
	 * 戻るボタン押下時の処理
	 * @param event イベント
	 * @return 親クラスに戻り値
	 */
	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		//戻るボタン押下
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			//アップ
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// Back acts on key-up, and key-down is consumed by returning true. While sync
				// runs, a non-cancellable dialog waits for it and navigation happens on dismiss.
				// Mode 0 opens file print preview, mode 11 opens NFC print preview, and the rest
				// open the top menu, each with CLEAR_TOP and SINGLE_TOP.
				if (createStatus != CREATE_STATUS_FINISH) {
					//Wait画面を出す
					final ProgressDialog pDialog = new ProgressDialog(thisActivity);
					pDialog.setMessage(getString(R.string.MSG_WAITING));
					pDialog.setCancelable(false);
					pDialog.setCanceledOnTouchOutside(false);
					pDialog.show();
					//終了時の挙動をセット
					pDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							//印刷設定ボタン押下
							if (mId == 0) {
								//印刷設定ボタン押下
								Intent intent = new Intent (thisActivity, V2FilePrintPreviewActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							} else if (mId == 11) {
								Intent intent = new Intent (thisActivity, V2NfcFilePrintPreviewActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							} else {
								//トップメニューボタン押下
								Intent intent = new Intent (thisActivity, TopMenueActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}

						}
					});
					//キャッシュ同期の終了待ちスレッド
					new Thread( new Runnable() {
						@Override
						public void run() {
							boolean bOldExclusiveControl = NFCAcceptedDialogActivity.isDenyNfc();
							if(!bOldExclusiveControl){
								NFCAcceptedDialogActivity.setDenyNfc(true);
							}
							try {
								//処理中フラグが処理終了になるまで待ち
								boolean isFirst = true;
								// Polls every 500 ms and asks for cancel each round. forceClose is
								// raised once, on the first round, and the sync thread lowers it
								// when it finishes.
								while(createStatus != CREATE_STATUS_FINISH) {
									//キャンセル要求
									requestCreateCancel();
									if (isFirst) {
										isFirst = false;
										ConvertJpeg.forceClose = true; //変換処理の強制停止
									}
									try {
										Thread.sleep(500);
									} catch (InterruptedException ignore) {
									}
								}
							} finally {
								if(!bOldExclusiveControl){
									NFCAcceptedDialogActivity.setDenyNfc(false);
								}
							}
							pDialog.dismiss();
						}
					}).start();
				} else {
					//印刷設定ボタン押下
					if (mId == 0) {
						//印刷設定ボタン押下
						Intent intent = new Intent (thisActivity, V2FilePrintPreviewActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} else if (mId == 11) {
						Intent intent = new Intent (thisActivity, V2NfcFilePrintPreviewActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} else {
						//トップメニューボタン押下
						Intent intent = new Intent (thisActivity, TopMenueActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}

				}
				// Key-up returns false after starting navigation; this method does not call finish
				// here.
				return false;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				//ダウン
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Grouped adapter over the shared row arrays. Group g is headed by the title of flat row
	 * mGroupIndex[g], and child (g, c) shows flat row mChildIndex[g][c].
	 */
	public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter {
		/**
		 * コンストラクタ
		 *
		 * @param context
		 *            コンテキスト
		 */
		public ExpandableListAddImageAdapter(Context context) {
			// The context is stored in the activity's mContext field and later cast to the
			// checkbox listener, so it has to be this activity.
			mContext = context;
		}

		//BaseExpandableListAdapter の関数
		@Override
		public Object getGroup(int groupPosition) {
			Log.i(TAG, "getGroup");
			return mGroupIndex[groupPosition];
		}

		/**
		 * Returns the flat row index behind a child; no adapter interface method calls for it.
		 */
		public int getChildDate(int groupPosition, int childPosition) {
			Log.i(TAG, "getChildDate");
			return mChildIndex[groupPosition][childPosition];
		}

		/* (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getGroupId(int)
		 */
		//BaseExpandableListAdapter の関数
		@Override
		public long getGroupId(int groupPosition) {
			Log.i(TAG, "getGroupId");
			return groupPosition;
		}

		/* (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
		 */
		//BaseExpandableListAdapter の関数
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			Log.i(TAG, "getChildId");
			return childPosition;
		}

		/* (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
		 */
		//BaseExpandableListAdapter の関数
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Log.i(TAG, "getGroupView");

			// 見た目作成
			LinearLayout layout = getGenericView(mTitle[mGroupIndex[groupPosition]]);
			return layout;
		}

		/* (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
		 */
		//BaseExpandableListAdapter の関数
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Log.i(TAG, "getChildView");
			// album_row is inflated only when there is no recycled view. Every field below is set
			// again, so a reused view does not show the old row's text.
			if (convertView == null) {
				LayoutInflater factory = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = factory.inflate(R.layout.album_row, null);
			}

			//収集したデータを表示部に反映
			TextView tv = (TextView) convertView.findViewById(R.id.text1);
			final String pathname = mPath[mChildIndex[groupPosition][childPosition]];
			File file = new File(pathname);
			tv.setTag(R.id.path, pathname);
			final String name;
			final String thumbFilepath;
			// Folder rows show the scandata directory name and have no thumbnail path; file rows
			// show the scandata file name and look up a thumbnail.
			if(TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])){
				//ディレクトリの場合はディレクトリ名を使用
				name = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(file);
				thumbFilepath = "";
			} else {
				name = ScanFileUtil.getScandataFilenameFromCacheDirectory(file);
				thumbFilepath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(file);
			}
			tv.setText(name);
			tv = (TextView) convertView.findViewById(R.id.text2);
			tv.setText(mTime[mChildIndex[groupPosition][childPosition]]);

			tv = (TextView) convertView.findViewById(R.id.text3);
			String st = mSize[mChildIndex[groupPosition][childPosition]];
			// Folder rows keep TAG_DIR as the size view's tag and show a blank size; file rows get
			// an empty tag and show the size text.
			if(TAG_DIR.equals(st) ){
				tv.setTag(st);
				st = "";
			} else {
				tv.setTag("");
			}
			tv.setText(st);

			CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkbox);
			cb.setVisibility(View.VISIBLE);
			// The listener is set before the tag and the state. setChecked then reports the new
			// row index and writes back the value it already had.
			cb.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);

			cb.setTag(R.id.checked,
					String.valueOf(mChildIndex[groupPosition][childPosition]));
			cb.setChecked(mChecked[mChildIndex[groupPosition][childPosition]]);
			ImageView image = (ImageView) convertView.findViewById(R.id.rowicon);
			//キャッシュ同期時にアイコンを更新するためパスをタグに設定
			image.setTag(pathname);
			try {
				File thumbFile = new File(thumbFilepath);
				Bitmap bitmap = null;
				if(TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])){
					//ディレクトリの場合はディレクトリアイコン
					image.setImageResource(R.drawable.dir);
				} else {
					// The thumbnail is used if the file exists and decodes; otherwise an icon is
					// picked from the file type of the name. An exception leaves the image as it
					// was.
					if (thumbFile.exists()) {
						PictureCtrl pictrl = new PictureCtrl();
						bitmap = pictrl.getThumbnailBMP(thumbFilepath);
					}
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					} else {
						image.setTag(pathname);
						Common.setFileIcon(image, Common.checkFiletype(name));
					}
				}
			} catch (Exception e) {
			}
			return convertView;
		}

		//BaseExpandableListAdapter の関数
		@Override
		public int getChildrenCount(int groupPosition) {
			// Child counts come from the consecutive-title grouping in getFileInfo.
			return mChildCount[groupPosition];
		}

		/* (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getGroupCount()
		 */
		//BaseExpandableListAdapter の関数
		@Override
		public int getGroupCount() {
			// The group count was set by the last grouping pass in getFileInfo.
			return mGoupCount;
		}

		//BaseExpandableListAdapter の関数
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Children are reached through the index arrays, so no child object is returned.
			return null;
		}

		//オブザーバは登録しない
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		/* (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#hasStableIds()
		 */
		//BaseExpandableListAdapter の関数
		@Override
		public boolean hasStableIds() {
			Log.i(TAG, "hasStableIds");
			return true;
		}

		/* (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
		 */
		//BaseExpandableListAdapter の関数
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			Log.i(TAG, "isChildSelectable");
			return true;
		}

		// getGroupView の見た目子関数
		public LinearLayout getGenericView(String name) {
			Log.i(TAG, "getGenericView");
			
			// Builds a header from R.layout.groups with the dimension-based height, the group
			// background colour and a left, vertically centred title, and returns the inner
			// LinearLayout.
			Resources res = getResources();
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, (int) res.getDimension(R.dimen.expandablelist_grouphight));

			LayoutInflater factory = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = factory.inflate(R.layout.groups, null);

			LinearLayout gL = (LinearLayout) view.findViewById(R.id.groupLayout);
			gL.setGravity(Gravity.CENTER_VERTICAL);
			TextView title = (TextView) view.findViewById(R.id.groupTextView);
			title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			// Set the background color of the text.
			gL.setBackgroundColor(res.getColor(R.color.expandable_groupscolor));

			// Set the layout parameters for the text view
			gL.setLayoutParams(lp);

			// Set text
			title.setText(name);
			return (gL);
		}

	}

	/**
	 * Flat grid adapter: position p shows flat row mChildIndex[0][p], and item and id are the
	 * position itself.
	 */
	public class GridAddImageAdapter extends BaseAdapter {

		public GridAddImageAdapter(Context ctx) {
			mContext= ctx;
		}


		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			// mChildCount has one slot per row, so its length equals the row count n rather than
			// any child count.
			return mChildCount.length; // すべて参照
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "getView");

			if (convertView == null) {
				LayoutInflater factory = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = factory.inflate(R.layout.album_grid, null);
			}

			//収集したデータを表示部に反映
			TextView tv = (TextView) convertView.findViewById(R.id.text1);
			// Same row rendering as the list's getChildView, but the row comes from the identity
			// map in row 0 of mChildIndex.
			final String pathname = mPath[mChildIndex[0][position]];
			File file = new File(pathname);
			tv.setTag(R.id.path, pathname);
			final String name;
			final String thumbFilepath;
			if(TAG_DIR.equals(mSize[mChildIndex[0][position]])){
				//ディレクトリの場合はディレクトリ名を使用
				name = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(file);
				thumbFilepath = "";
			} else {
				name = ScanFileUtil.getScandataFilenameFromCacheDirectory(file);
				thumbFilepath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(file);
			}
			tv.setText(name);
			tv = (TextView) convertView.findViewById(R.id.text2);
			tv.setText(mTime[mChildIndex[0][position]]);

			tv = (TextView) convertView.findViewById(R.id.text3);
			String st = mSize[mChildIndex[0][position]];
			if(TAG_DIR.equals(st) ){
				tv.setTag(st);
				st = "";
			} else {
				tv.setTag("");
			}
			tv.setText(st);

			CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkbox);
			cb.setVisibility(View.VISIBLE);
			// The listener is set before the row tag and the state, so setChecked writes to the
			// row this cell now shows.
			cb.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);

			cb.setTag(R.id.checked,
					String.valueOf(mChildIndex[0][position]));
			cb.setChecked(mChecked[mChildIndex[0][position]]);
			ImageView image = (ImageView) convertView.findViewById(R.id.rowicon);
			//キャッシュ同期時にアイコンを更新するためパスをタグに設定
			image.setTag(pathname);
			try {
				File thumbFile = new File(thumbFilepath);
				Bitmap bitmap = null;
				if(TAG_DIR.equals(mSize[mChildIndex[0][position]])){
					//ディレクトリの場合はディレクトリアイコン
					image.setImageResource(R.drawable.dir);
				} else {
					// If there is no thumbnail, or it does not decode, an icon is picked from the
					// file type of the name; an exception leaves the image unchanged.
					if (thumbFile.exists()) {
						PictureCtrl pictrl = new PictureCtrl();
						bitmap = pictrl.getThumbnailBMP(thumbFilepath);
					}
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					} else {
						Common.setFileIcon(image, Common.checkFiletype(name));
					}
				}
			} catch (Exception e) {
			}
			return convertView;
		}
	}

	/**
	 * クリックボタン区別
	 *
	 * @param v view
	 */
	@Override
	public void onClick(final View v) {
		// The four buttons are made unclickable before the tap is handled and are then handed to
		// Common.setClickableTrueDelay, so repeated taps do not start the same action twice.
		List<View> buttonList = Common.getViewsAndSetClickableFalse(this, new Integer[]{
				R.id.ARRANGE_MULTI1, R.id.ARRANGE_MULTI3, R.id.ARRANGE_MULTI4, R.id.ARRANGE_MULTI2});
		onClickSub(v);
		Common.setClickableTrueDelay(buttonList);
	}

	private void onClickSub(final View v) {
		// If cache sync has not finished, a waiting thread cancels it, and the button's action
		// runs only when the wait dialog is dismissed; otherwise the action runs at once.
		if (createStatus != CREATE_STATUS_FINISH) {
			//Wait画面を出す
			final ProgressDialog pDialog = new ProgressDialog(thisActivity);
			pDialog.setMessage(getString(R.string.MSG_WAITING));
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			//終了時の挙動をセット
			pDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					onClickDetail(v);
				}
			});
			//キャッシュ同期の終了待ちスレッド
			new Thread( new Runnable() {
				@Override
				public void run() {
					boolean bOldExclusiveControl = NFCAcceptedDialogActivity.isDenyNfc();
					if(!bOldExclusiveControl){
						NFCAcceptedDialogActivity.setDenyNfc(true);
					}
					try {
						//処理中フラグが処理終了になるまで待ち
						boolean isFirst = true;
						while(createStatus != CREATE_STATUS_FINISH) {
							//キャンセル要求
							requestCreateCancel();
							if (isFirst) {
								isFirst = false;
								ConvertJpeg.forceClose = true; //変換処理の強制停止
							}
							try {
								Thread.sleep(500);
							} catch (InterruptedException ignore) {
							}
						}
					} finally {
						if(!bOldExclusiveControl){
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
					}
					pDialog.dismiss();
				}
			}).start();
		} else {
			onClickDetail(v);
		}
	}

	private void onClickDetail(final View v) {
		//ボタンの区別をする。
		switch (v.getId()) {
		// Delete and move are reached only in arrange modes and print only in modes 0 and 11,
		// matching the listeners set in initializeData.
		case R.id.ARRANGE_MULTI1:
			//削除ボタン押下時
			onClickDelete();
			break;
		case R.id.ARRANGE_MULTI2:
			//完了ボタン押下時
			onClickComplete();
			break;
		case R.id.ARRANGE_MULTI3:
			//移動ボタン押下時
			onClickMove();
			break;
		case R.id.ARRANGE_MULTI4:

			// The fourth button prints in modes 0 and 11 and shares in every other mode that wired
			// it.
			if((mId == 0) || (mId == 11)) {
				onClickPrint();
			} else {
				//ファイル共有ボタン押下時
				onClickShare();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 当画面からの印刷ボタンを押下
	 */
	private void onClickPrint() {
		//処理状態フラグ
		boolean isSelected = false;
		//チェック判定
		if(mChecked != null) {
			// At least one checked row is needed; a null mChecked (nothing listed) counts as no
			// selection.
			for(boolean flg : mChecked){
				if(flg){
					isSelected = true;
					break;
				}
			}
		}
		//1件もチェックがなければ
		if(!isSelected) {
			Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
			return;
		}
		//プロファイル保存データの読み込み
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//SDカード保存設定の場合
		if(SaveDomainData.getIsFilerSdCardDirectory(pref)) {
		//SDカードが存在するか
			if(!Common.isExistsSDCard()){
			//展開状態を維持して一つ前のアクティビティへ戻る
			Intent intent = getIntent();
			// With the SD-card setting on and no card present, the screen closes with
			// RESULT_CANCELED before any cache work starts.
			intent.putExtra("EXPAND", mChecked);
			this.setResult(Activity.RESULT_CANCELED, intent);
			this.finish();
			return;
			}
		}
		//文書ディレクトリを準備
		final List<File> cacheDirectories = new ArrayList<File>();
		// The cache paths of checked rows are collected in row order for cache creation and
		// preview.
		for(int i = 0; i < mChecked.length; i++){
			//選択処理
			if(mChecked[i]){
				cacheDirectories.add(new File(mPath[i]));
			}
		}
		//wait画面の表示
		final ProgressDialog pDialog = CreateCacheUtil.createWaitProgressDialog(this) ;

		//終了時の挙動をセット
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The worker writes the static CreateCacheUtil.resultCode before dismissing the
				// dialog. A value of -1 shows the no-scan-data dialog and stops; otherwise the
				// preview items are stored under the session key and the matching preview screen
				// opens.
				if(CreateCacheUtil.resultCode == -1) {
					CreateCacheUtil.showNoScanDataDialog(DeleteFilerActivity.this);
					return;
				}
				CreateCacheUtil.setV2PrintPreviewItems(cacheDirectories,mPrintPreviewSessionKey);
				Intent intent = new Intent();
				if(mId == 11) {
					//設定値反映用情報セット
					intent.setClass(thisActivity, V2NfcFilePrintPreviewActivity.class);
				} else {
					intent.setClass(thisActivity, V2FilePrintPreviewActivity.class);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

			}
		});
		pDialog.show();
		// Cache creation runs off the UI thread, and the dialog is dismissed after it returns even
		// if it threw, because the finally block only restores the NFC flag.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean bOldExclusiveControl = NFCAcceptedDialogActivity.isDenyNfc();
				if(!bOldExclusiveControl){
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try{
					//キャッシュ作成
					CreateCacheUtil.resultCode = CreateCacheUtil.createCache(DeleteFilerActivity.this,cacheDirectories);
				} finally {
					if(!bOldExclusiveControl){
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				pDialog.dismiss();
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * 削除ボタン押下時
	 */
	private void onClickDelete() {
		//処理状態フラグ
		boolean isSelected = false;
		//チェック判定
		if(mChecked != null) {
			for(boolean flg : mChecked){
				if(flg){
					isSelected = true;
					break;
				}
			}
		}
		//1件もチェックがなければ
		if(!isSelected) {
			// With nothing checked, an alert is shown and nothing is deleted.
			Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
			return;
		}
		//プロファイル保存データの読み込み
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//SDカード保存設定の場合
		if(SaveDomainData.getIsFilerSdCardDirectory(pref)) {
			//SDカードが存在するか
			if(!Common.isExistsSDCard()){
				//展開状態を維持して一つ前のアクティビティへ戻る
				Intent intent = getIntent();
				intent.putExtra("EXPAND", mChecked);
				this.setResult(Activity.RESULT_CANCELED, intent);
				this.finish();
				return;
			}
		}

		// confirmation dialogを表示する。
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		// The confirm message is formatted with "file/folder". The dialog cannot be dismissed by
		// back or an outside touch, and only OK starts deletion.
		dlg.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM),
						getString(R.string.SUBMSG_FILE) + "/" + getString(R.string.SUBMSG_FOLDER)));
		dlg.setCancelable(false);
		dlg.setPositiveButton(getString(R.string.ok_msg),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// 削除実行
						onClickDeleteDetail();
					}
				});
		dlg.setNegativeButton(getString(R.string.cancel_msg),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		dlg.create();
		AlertDialog ad = dlg.show();
		//ダイアログ外が押されたときの処理
		ad.setCanceledOnTouchOutside(false);
	}
	/**
	 * アプリ共有ボタン押下時
	 */
	private void onClickShare() {
		//処理状態フラグ
		boolean isSelected = false;
		//チェック判定
		if(mChecked != null) {
			for(boolean flg : mChecked){
				if(flg){
					isSelected = true;
					break;
				}
			}
		}
		//1件もチェックがなければ
		if(!isSelected) {
			Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
			return;
		}
		// Each checked cache path is turned into its scandata file path before sharing.
		ArrayList<String> filepathList = new ArrayList<String>();
		int i;
		for(i = 0; i < mChecked.length; i++){
			//選択処理
			if(mChecked[i]){
				String filepath = ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(mPath[i]));
				filepathList.add(filepath);
			}
		}
		//要素が存在しない場合は処理しない
		if(i == 0) {
			return;
		}

		(new SendFile())
			.openMultipleShareDialog(this, getString(R.string.MSG_APPLICATION_START), getString(R.string.MSG_NO_SEND_APP)
				, filepathList.toArray(new String[filepathList.size()]));
	}

	/**
	 * 削除実行
	 */
	private void onClickDeleteDetail() {
		//プロファイル保存データの読み込み
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//SDカード保存設定の場合
		if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
			//SDカードが存在するか
			if(!Common.isExistsSDCard()){
				//展開状態を維持して一つ前のアクティビティへ戻る
				Intent intent = getIntent();
				intent.putExtra("EXPAND", mChecked);
				this.setResult(Activity.RESULT_CANCELED, intent);
				this.finish();
				return;
			}
		}
		//Wait画面を出す
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_DEL_DOING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		//終了時の挙動をセット
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// 結果メッセージを出す。
				if (progressResult != 0) {
					// エラー
					showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_ERR));
				}
				else {
					// 正常完了
					showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_COMPLETE));
				}
			}
		});
		mProgressDialog.show();

		//削除スレッド
		new Thread( new Runnable() {
			@Override
			public void run() {
				boolean bOldExclusiveControl = NFCAcceptedDialogActivity.isDenyNfc();
				if(!bOldExclusiveControl){
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					int i;
					ArrayList<String> path = new ArrayList<String>();
					ArrayList<String> size = new ArrayList<String>();
					// チェックしているものを検索
					for (i = 0; i < mChecked.length; i++) {
						if (mChecked[i]) {
							path.add(mPath[i]);
							mChecked[i] = false;
							size.add(mSize[i]);
						}
					}
					//要素が存在しない場合は処理せず
					if(i == 0){
						return;
					}
					// The result is reset before deleting. Folder rows delete the scandata
					// directory derived from the cache path, file rows delete the scandata file,
					// and the first exception records -1 and stops, leaving later entries
					// untouched.
					progressResult = 0;
					for (i = 0; i < path.size(); i++) {
						String path_str = path.get(i);
						String size_str = size.get(i);
						try{
							if(TAG_DIR.equals(size_str)) {
								// ディレクトリの時の削除処理
								String scandataDirectoryPath = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(path_str));
								FileControl.delete(new File(scandataDirectoryPath));
							} else {
								// ファイルの時の削除処理
								String scandataFilepath = ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(path_str));
								FileControl.delete(new File(scandataFilepath));
							}
						} catch (Exception e) {
							progressResult = -1;
							break;
						}
					}
				} finally {
					if(!bOldExclusiveControl){
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				mProgressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * ファイル移動
	 */
	private void onClickMove() {
		//処理状態フラグ
		boolean isSelected = false;
		//チェック判定
		if(mChecked != null) {
			for(boolean flg : mChecked){
				if(flg){
					isSelected = true;
					break;
				}
			}
		}
		//1件もチェックがなければ
		if(!isSelected) {
			// With nothing checked, an alert is shown and the move screen is not opened.
			Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
			return;
		}
		//プロファイル保存データの読み込み
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//SDカード保存設定の場合
		if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
			//SDカードが存在するか
			if(!Common.isExistsSDCard()){
				//展開状態を維持して一つ前のアクティビティへ戻る
				Intent intent = getIntent();
				intent.putExtra("EXPAND", mChecked);
				this.setResult(Activity.RESULT_CANCELED, intent);
				this.finish();
				return;
			}
		}


		//1つ以上チェックがあればファイル操作
		int i ;
		// Checked rows are collected and unchecked here, before the move screen opens, so a move
		// that is cancelled still comes back with these rows unchecked.
		ArrayList<String> path = new ArrayList<String>();
		ArrayList<String> size = new ArrayList<String>();
		// チェックしているものをresultへ入れる。
		for (i = 0; i < mChecked.length; i++) {
			if (mChecked[i]) {
				path.add(mPath[i]);
				mChecked[i] = false;
				size.add(mSize[i]);
			}
		}
		if(i == 0){
			return;
		}
		// The size tags become an array parallel to the paths and are sent as "dirtags" so the
		// move screen can tell folders from files.
		String[] TempSize = new String[size.size()];
		for(i = 0; i < TempSize.length; i++) {
			TempSize[i] = size.get(i);
		}
		String[] results = new String[path.size()];
		for (i = 0; i < results.length; i++) {
			// Each cache path maps to its scandata path: a directory path for TAG_DIR rows, a file
			// path otherwise.
			if (TAG_DIR.equals(TempSize[i])) {
				// ディレクトリの時
				results[i] = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(path.get(i)));
			} else {
				// ファイルの時
				results[i] = ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(path.get(i)));
			}
		}

		// 移動先ディレクトリを選択する画面へ遷移する。
		Intent intent = new Intent(DeleteFilerActivity.this, MoveFilerActivity.class);
		// The move screen gets the current real folder, the scandata paths and their tags, and its
		// result arrives in onActivityResult under MOVE_SELECT.
		intent.putExtra("movefilerrealfilesdir", realFilesDir);
		intent.putExtra("pathes", results);
		intent.putExtra("dirtags", TempSize);
		startActivityForResult(intent, MOVE_SELECT);
	}

	/**
	 * 完了クリック時処理
	 */
	private void onClickComplete() {
		//展開状態を維持して一つ前のアクティビティへ戻る
		Intent intent = getIntent();
		// Ends the screen with RESULT_OK and puts the current selection flags under the EXPAND
		// key.
		intent.putExtra("EXPAND", mChecked);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	/**
	 * リスト/グリッド切替クリック時処理
	 */
	private void onClickListGridChange() {
		// Flips between grid and list; reached from the options menu item with the ARRANGE_MULTI4
		// id.
		if(isGrid == true) {
			isGrid = false;
		} else {
			isGrid = true;
		}

		//プロファイルへの書き込み
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData pdata = new ProfileData(pref, getString(R.string.profilesearch1st));
		// The new mode is saved to the profile before initializeData runs, because initializeData
		// reads isGrid back from the profile.
		pdata.setIsGrid(isGrid);
    	pdata.setProfileData(pref);

    	//ファイルリストの画面更新
    	initializeData();
	}
	
	/**
	 * ユーザへメッセージを表示する。
	 *
	 * @param msg
	 *            表示するメッセージ
	 */
	private void showSimpleAlertDialogFinish(String msg) {
		// The message cannot be dismissed except by OK, which ends the screen with RESULT_OK and
		// the selection flags under EXPAND.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage(msg);
		dlg.setCancelable(false);
		dlg.setPositiveButton(getString(R.string.ok_msg),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						//展開状態を維持して親アクティビティへ戻る
						Intent intent = getIntent();
						intent.putExtra("EXPAND", mChecked);
						setResult(RESULT_OK, intent);
						//当画面終了
						finish();
					}
				});
		dlg.create();
		AlertDialog ad = dlg.show();
		//ダイアログ外が押されたときの処理
		ad.setCanceledOnTouchOutside(false);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the filer menu; its item with the ARRANGE_MULTI4 id switches between grid and
		// list.
		getMenuInflater().inflate(R.menu.filerlayout, menu);
		return true;
	}

	//--------------------------------------------------
	//	MethodName：onPrepareOptionsMenu
    //	機能：オプションメニューのアイコン色を設定
    //	引数：メニュー
    //	戻値：常にTRUE
    //--------------------------------------------------
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Recolours the menu icons each time the menu is prepared.
    	Common.setOptionsMenuIconColorWhite(menu);
    	return true;
    }

    //--------------------------------------------------
	//	MethodName：onOptionsItemSelected
    //	機能：キャッシュ同期の終了を待ってメニュー項目を処理
    //	引数：選択されたメニュー項目
    //	戻値：常にTRUE
    //--------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Same wait-then-act pattern as the buttons: while cache sync runs, the item is handled
		// only after the wait dialog is dismissed.
		if(createStatus != CREATE_STATUS_FINISH) {
			//Wait画面を出す
			final ProgressDialog pDialog = new ProgressDialog(thisActivity);
			pDialog.setMessage(getString(R.string.MSG_WAITING));
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			//終了時の挙動をセット
    		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				onOptionsItemSelectedDetail(item);
    	    	}
    	    });
    		//キャッシュ同期の終了待ちスレッド
    		new Thread( new Runnable() {
    			@Override
    			public void run() {
    				boolean bOldExclusiveControl = NFCAcceptedDialogActivity.isDenyNfc();
    				if(!bOldExclusiveControl){
    					NFCAcceptedDialogActivity.setDenyNfc(true);
    				}
    				try {
    					//処理中フラグが処理終了になるまで待ち
    					boolean isFirst = true;
    					while(createStatus != CREATE_STATUS_FINISH) {
    						//キャンセル要求
    						requestCreateCancel();
    						if (isFirst) {
    							isFirst = false;
    							ConvertJpeg.forceClose = true; //変換処理の強制停止
    						}
    						try {
    							Thread.sleep(500);
    						} catch (InterruptedException ignore) {
    						}
    					}
    				} finally {
    					if(!bOldExclusiveControl){
    						NFCAcceptedDialogActivity.setDenyNfc(false);
    					}
    				}
    				pDialog.dismiss();
    			}
    		}).start();
		} else {
			onOptionsItemSelectedDetail(item);
		}
        // Returns true whether the item is handled now or after the wait.
        return true;
	}

	private void onOptionsItemSelectedDetail(final MenuItem item) {
		   // Only the list/grid switch item is handled; any other id does nothing.
		   switch (item.getItemId()) {
		   case R.id.ARRANGE_MULTI4:
			   onClickListGridChange();
			   break;
		   default:
			   break;
	}
	}
}
