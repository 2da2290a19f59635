/*
 * Lists the results of a stored file search, either as a grid or as an expandable list grouped by
 * row title, and lets the user tick entries to delete, move, print, share or simply return.
 * initializeData reads the saved profile and the intent extras, chooses the layout and which
 * buttons to show, then runs getFileInfo on a worker thread behind a waiting dialog. getFileInfo
 * fills the parallel row arrays mTitle, mTime, mPath and mSize, builds the adapter on the UI
 * thread through mHandler, and then starts synchronizeCacheDirectory. That method refreshes cache
 * folders in the background and reports progress through the static createStatus. The button, menu
 * and back-key handlers first wait, cancelling the refresh, until createStatus is FINISH; the tick
 * state they act on lives in mChecked, which onCheckedChanged keeps in step with the checkboxes.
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
 * 機能      - 検索ファイラー表示画面
 **/
public class DeleteDetailSearchFilerActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    // ----------------------------------------------------------
    // 定数
    // ----------------------------------------------------------
    private static final String TAG = "ADPTER";
    /** フォルダを示すタグ */
    private static final String TAG_DIR = "@2";
    
    // ----------------------------------------------------------
    // 変数
    // ----------------------------------------------------------
    private String                   realFilesDir              = PathConstants.DIR_SDCARD_HOME;
    /**
     * Replaced by the CACHEFILESDIR extra in initializeData; synchronizeCacheDirectory joins the
     * names from the delete lists onto this directory.
     */
    private String                   cacheFilesDir             = PathConstants.DIR_SCANDATA;
    /**
     * Number of folder rows, which occupy indexes 0..directorySize-1 of every row array ahead of
     * the file rows. getFileInfo forces it to 0 in the print and send modes (mId 0, 1, 2, 11), so
     * no folders are listed there.
     */
    private int                      directorySize             = 0;
    
    // ----------------------------------------------------------
    // View
    // ----------------------------------------------------------

	private ExpandableListView mList;

	/**
	 * Assigned only when the grid layout is built; the cache thread's posted runnables look up
	 * thumbnail ImageViews in it by tag, so it must exist before a thumbnail is found in grid
	 * mode.
	 */
	private GridView mGrid;

	// ----------------------------------------------------------
	// 変数
	// ----------------------------------------------------------
	/** 表示用アダプタ */
    private ExpandableListAddImageAdapter adapter;

    /**
     * Grid counterpart of adapter; a new instance is made on every load, so it never refers to old
     * arrays.
     */
    private GridAddImageAdapter adapter_g;

    /** 表示用カウンタ */
	private int mGoupCount;
	/** 表示用日時 */
	private String[] mTime;
	/** 表示用ファイル名 */
    private String[] mTitle;
    /** 表示用サイズ */
    private String[] mSize;
    /** 表示用ファイルPath **/
    private String[] mPath;
    /** 表示用グループインデックス */
    private int[] mGroupIndex;
	/** 表示用チャイルドインデックス */
    private int[][] mChildIndex;
	/** 表示用チャイルドカウンタ */
	private int[] mChildCount;
	/** 移動画面呼び出しID */
	private static final int MOVE_SELECT = 8090;
	/** キャッシュ作成状態 作成中 */
	private static final int CREATE_STATUS_DOING = 1;
	/** キャッシュ作成状態 作成完了 */
	private static final int CREATE_STATUS_FINISH = 2;
	/** キャッシュ作成状態 キャンセル */
	private static final int CREATE_STATUS_CANCEL = 3;
	/** キャッシュ作成状態 */
	private static volatile int createStatus = CREATE_STATUS_FINISH;
	/** 作成完了していない場合のみキャンセル状態にする */
	private static synchronized void requestCreateCancel() {
		// Only a run still in progress is switched to CANCEL. A FINISH left alone matters because
		// the wait loops spin until they see FINISH, and nothing but the cache thread sets it
		// back. The method is static synchronized, so it shares the class lock that the cache
		// thread takes when it writes FINISH, and the two writes cannot interleave.
		if (createStatus != CREATE_STATUS_FINISH) {
			createStatus = CREATE_STATUS_CANCEL;
		}
	}
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * worker threads run on the UI thread and may touch views.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Lets anonymous listeners and runnables pass the activity, where this would mean the inner
	 * object.
	 */
	private final Activity thisActivity = this;
	/** 遷移画面区分 */
	private int                   mId                       = -1;
	/** ファイル操作 */
	private FileControl fs = null;
	/** 進捗状態 */
	private ProgressDialog mProgressDialog;
    /** コンテキスト */
	private Context mContext;
	/** Chackbox */
	private boolean[] mChecked;
    /** Toast */
    private Toast toast=null;
	/** PrintPreviewSessionKey */
	private String mPrintPreviewSessionKey;
	/** 進捗ダイアログ用変数 */
    private int progressResult = 0;
	
	// ----------------------------------------------------------
	// Override methods
	// ----------------------------------------------------------

    // ************************************
	// onCreate
	// ************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All setup is in initializeData so that onActivityResult and the list/grid toggle can
		// rebuild the screen the same way.
		super.onCreate(savedInstanceState);
		initializeData();
	}
	
	/**
	 * Rebuilds the whole screen each time it is called: it reinflates the layout, rewires the
	 * buttons and reloads the search results. It runs in onCreate, after a cancelled move and
	 * after the list/grid toggle.
	 */
	private void initializeData() {
		// The same private preferences file supplies the profile values and the choice between SD
		// card and internal storage.
		SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		
        // Profile read under the search-profile key. It supplies the sort order, sort key and grid
        // flag that getFileInfo and FileSortUtil use later.
        ProfileData prf = new ProfileData(sp, getString(R.string.profilesearch1st));
        isSortAsc = prf.getIsSortAsc();
        sortId = prf.getSortId();
        isGrid = prf.getIsGrid();
        
        // The layout depends on the saved grid flag; both layouts are expected to hold the
        // ARRANGE_MULTI buttons and the FilerPath text looked up below.
        if(isGrid){
        	setContentView(R.layout.filergridlayout);
        }else{
        	setContentView(R.layout.filerlayout);
        	
        	// 一覧表示ではグループインジケータを表示しない
    		ExpandableListView mList = (ExpandableListView) findViewById(R.id.list);
    		// Removes the expand arrow. Groups are kept expanded by the collapse listener set in
    		// getFileInfo, so an arrow would do nothing.
    		mList.setGroupIndicator(null);
        }
		
		// SDカードが無い場合は終了
		if (SaveDomainData.getIsFilerSdCardDirectory(sp) && !Common.isExistsSDCard()) {
	        // When SD-card storage is chosen but no card is present, the screen ends at once with
	        // RESULT_CANCELED. On a first create mChecked is still null at this point, so the
	        // EXPAND extra carries null.
	        Intent intent = getIntent();
	        intent.putExtra("EXPAND",  mChecked);
	        setResult(RESULT_CANCELED,intent);
	        finish();
	        return;
		}
		
        // 遷移画面区分の取得
        Intent intent_ = getIntent();
        // mId picks the mode and defaults to 4 when the extra is absent. 0 and 11 show Print, 1
        // and 2 show Send, and any other value shows Delete and Move.
        mId=intent_.getIntExtra("type",4);
        realFilesDir = intent_.getStringExtra("REALFILESDIR"); // リアルファイルの格納先宛先
        cacheFilesDir = intent_.getStringExtra("CACHEFILESDIR"); // キャッシュファイルの格納先宛先
        fileSearchSessionDataKey = intent_.getStringExtra("fileSearchSessionDataKey");
        // Can be null when the caller passes no EXPAND extra; in the print and send modes
        // getFileInfo replaces it with a fresh array because renew is true there.
        isGroupExpand = intent_.getBooleanArrayExtra("EXPAND");

		// 印刷設定オプションセッション
		mPrintPreviewSessionKey = intent_.getStringExtra("PrintPreviewSessionKey");
		
        // Sets a plain OK result in advance. The finishing paths later call setResult again with
        // the EXPAND extra attached.
        setResult(RESULT_OK);
        
        //ボタン初期設定
        Button btn;
        // ARRANGE_MULTI2 is wired and shown in every mode; onClickDetail routes it to
        // onClickComplete.
        btn = (Button)findViewById(R.id.ARRANGE_MULTI2);
        btn.setOnClickListener(this);
        findViewById(R.id.ARRANGE_MULTI2).setVisibility(View.VISIBLE);
        findViewById(R.id.ArrangeSpacer2).setVisibility(View.VISIBLE);
        // The same ARRANGE_MULTI4 button means Print in modes 0 and 11 and Send in modes 1 and 2,
        // and onClickDetail makes the same mId test when routing it.
        if (mId == 0 || mId == 11) {
			btn = (Button)findViewById(R.id.ARRANGE_MULTI4);
			btn.setOnClickListener(this);
	        findViewById(R.id.ARRANGE_MULTI4).setVisibility(View.VISIBLE);
	        findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
		} else if (mId == 1 || mId == 2){
			// 外部送信ボタン
			btn = (Button)findViewById(R.id.ARRANGE_MULTI4);
			btn.setOnClickListener(this);
	        findViewById(R.id.ARRANGE_MULTI4).setVisibility(View.VISIBLE);
	        // Only the top drawable is swapped for the send icon; the click handler is the same
	        // one used for Print.
	        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sendexternalsite, 0, 0);
	        findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
		} else {
	        // 削除・移動ボタン
	        btn = (Button)findViewById(R.id.ARRANGE_MULTI1);
	        btn.setOnClickListener(this);
	        btn = (Button)findViewById(R.id.ARRANGE_MULTI3);
	        btn.setOnClickListener(this);
	        findViewById(R.id.ARRANGE_MULTI1).setVisibility(View.VISIBLE);
	        findViewById(R.id.ARRANGE_MULTI3).setVisibility(View.VISIBLE);
	        findViewById(R.id.ArrangeSpacer1).setVisibility(View.VISIBLE);
	        findViewById(R.id.ArrangeSpacer3).setVisibility(View.VISIBLE);
		}
        findViewById(R.id.ArrangeSpacer5).setVisibility(View.VISIBLE);
        findViewById(R.id.filelayout_scrollmenueTopSpacer).setVisibility(View.VISIBLE);
        
        // ボタン名称表示/非表示切り替え
    	Button btn1 = (Button)findViewById(R.id.ARRANGE_MULTI1);
    	Button btn2 = (Button)findViewById(R.id.ARRANGE_MULTI2);
    	Button btn3 = (Button)findViewById(R.id.ARRANGE_MULTI3);
    	Button btn4 = (Button)findViewById(R.id.ARRANGE_MULTI4);
        // All four buttons get labels or blank text even when hidden; without labels each is set
        // to 50 pixels high, since setHeight takes pixels.
        if(prf.getshowButtonName()){
        	btn1.setText(R.string.multi_arrangefiler_item1);
        	btn2.setText(R.string.multi_arrangefiler_item2);
        	btn3.setText(R.string.multi_arrangefiler_item3);
        	if (mId == 0 || mId == 11) {
	        	btn4.setText(R.string.arrangefiler_item1);
        	} else {
	        	btn4.setText(R.string.preview_appli_item1);
        	}
        }else{
        	btn1.setText("");
        	btn2.setText("");
        	btn3.setText("");
        	btn4.setText("");
        	btn1.setHeight(50);
        	btn2.setHeight(50);
        	btn3.setHeight(50);
        	btn4.setHeight(50);
        }
		// renew is true in the print and send modes, which makes getFileInfo start a new
		// isGroupExpand array with every group expanded instead of reusing the caller's.
		if (mId == 0 || mId == 1 || mId == 2 || mId == 11) {
			//印刷（プレビュー）、スキャンして実行、送信、パスワードロックファイルの印刷(NFC)の場合は印刷選択モードとして一覧を表示する
			getFileInfoWait(true); // ファイラー表示
		} else {
			getFileInfoWait(false); // ファイラー表示
		}
	}
	
	/** キャッシュディレクトリ作成 */
    private void synchronizeCacheDirectory() {
    	// Background cache sync. It deletes the stale cache files, then the stale cache folders,
    	// then rebuilds each added cache folder. It stops between items once createStatus becomes
    	// CANCEL, and always ends by setting FINISH.
    	// キャッシュ作成中に変更 (スレッド開始前に、一覧直後の操作が作成中を見るように)
    	createStatus = CREATE_STATUS_DOING;
    	// createStatus is set to DOING before the thread starts, so a button press right after the
    	// list appears already sees an unfinished refresh and waits. The thread reads fs, which
    	// getFileInfo has just filled.
    	new Thread(new Runnable() {

			@Override
			public void run() {
				// Filled by fileSearchFilter in getFileInfo; each entry is used below as a full
				// cache directory path.
				final List<String> addFileList = fs.getAddFileList();
		        
		        // Plain String order, so cache folders are rebuilt in path order; for example
		        // "/c/a" is done before "/c/b".
		        Collections.sort(addFileList, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return lhs.compareTo(rhs);
					}
				});
				
				// Ensures a trailing separator so that joining a name works: "/x/cache" plus "f"
				// gives "/x/cache/f" rather than "/x/cachef".
				String cacheFilesDir2 = cacheFilesDir;
				if(!cacheFilesDir2.endsWith(File.separator)){
					cacheFilesDir2 += File.separator;
				}
				
		    	{
			    	// 削除対象をまずすべて削除
					for(String filename : fs.getDelFileList()){
						// キャンセルが押された場合は以降の処理を行わない
						if (createStatus == CREATE_STATUS_CANCEL) {
							break;
						}
						
						// Each deletion is wrapped on its own so that a failure on one entry does
						// not stop the rest. The createStatus check above stops the loop between
						// entries once a cancel is requested.
						try{
							FileControl.delete(new File(cacheFilesDir2+filename));
						}catch (Exception e) {
						}
					}
					// 削除対象をまずすべて削除
					for(String filename : fs.getDelDirList()){
						// キャンセルが押された場合は以降の処理を行わない
						if (createStatus == CREATE_STATUS_CANCEL) {
							break;
						}
						
						try{
							FileControl.delete(new File(cacheFilesDir2+filename));
						}catch (Exception e) {
						}
					}
				
					// Unlike the delete lists, these names are opened as given rather than joined
					// to cacheFilesDir2, so they must already be full paths.
					for(final String cacheDirectoryName : addFileList){
						// キャンセルが押された場合は以降の処理を行わない
						if (createStatus == CREATE_STATUS_CANCEL) {
							break;
						}
						
						final File cacheDirectory = new File(cacheDirectoryName);
						// Entries that vanished or that are plain files are skipped; only existing
						// directories are rebuilt.
						if (!cacheDirectory.exists()) {
							continue;
						}
						if (cacheDirectory.isFile()) {
							continue;
						}
						
						// scandata変換
						int[] progressResult = new int[]{0};
						// This one-element array hides the progressResult field and only collects
						// createTemp's progress for this entry. The scandata file path comes from
						// the cache directory.
						File scandataFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDirectory));
					    // The returned string is the path of the file createTemp produced, or
					    // null; on null the clean-up and update-date steps below are skipped.
					    String result = FileControl.createTemp(scandataFile, false, false, cacheDirectory.getAbsolutePath(), thisActivity, progressResult, false, true);
						// ゴミファイル削除用
					    if (result != null) {
							try{
								// A JPEG result is kept and any other type is deleted. The
								// update-date file is written only when createTemp returned a path
								// and the delete did not throw.
								if(Common.checkFiletype(result) != Common.FILE_TYPE.JPEG){
									FileControl.delete(new File(result));
								}
								
								//create update file
								FileControl.createUpdatedateFile(scandataFile, cacheDirectory);
							}catch(Exception e){
							}
						}

						// ファイル読み込み時エラーだった場合のアイコン処理
						try{
							// When a thumbnail exists, a UI update is posted. The runnable finds
							// the ImageView whose tag equals this cache directory path, which is
							// the mPath value both adapters put on their row icons. If that row is
							// not on screen the lookup gives null and nothing changes; the adapter
							// loads the thumbnail later when it binds the row.
							File thumbnailFile = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirectory));
							if (thumbnailFile.exists()) {
								// 画面に表示されているサムネイル以外も、Handler経由で画面更新処理を行う
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										ImageView imageView = null;
										if(isGrid){
										    imageView =(ImageView)mGrid.findViewWithTag(cacheDirectoryName);
										}else{
										    imageView =(ImageView)mList.findViewWithTag(cacheDirectoryName);
										}
										
										if (imageView != null) {
											// When the thumbnail cannot be decoded, the icon falls
											// back to a per-type drawable chosen from the scandata
											// file name; types outside this chain keep whatever
											// image the view already had.
											Bitmap bm = new PictureCtrl().getThumbnailBMP(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirectory));
											if (bm != null) {
												imageView.setImageBitmap(bm);
											}else{
												Common.FILE_TYPE fileType = Common.checkFiletype(ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDirectory));
												if(fileType == Common.FILE_TYPE.JPEG){
													imageView.setImageResource(R.drawable.jpg);
												}else if(fileType == Common.FILE_TYPE.PDF){
													imageView.setImageResource(R.drawable.pdf);
												}else if(fileType == Common.FILE_TYPE.TIFF){
													imageView.setImageResource(R.drawable.tiff);
												}else if(fileType == Common.FILE_TYPE.PNG){
													imageView.setImageResource(R.drawable.png);
												}else if(fileType == Common.FILE_TYPE.WORD){
													imageView.setImageResource(R.drawable.docx);
												}else if(fileType == Common.FILE_TYPE.EXCEL){
													imageView.setImageResource(R.drawable.xlsx);
												}else if(fileType == Common.FILE_TYPE.POWERPOINT){
													imageView.setImageResource(R.drawable.pptx);
												}
											}
										}
									}
								});
							}
						}catch(Exception err){}
					}
		    	}
				
				// FINISH is written under the class lock that requestCreateCancel also holds, so a
				// cancel that arrives at the same moment cannot overwrite it with CANCEL and leave
				// the wait loops spinning.
				synchronized (DeleteDetailSearchFilerActivity.class) {
					createStatus = CREATE_STATUS_FINISH;
				}
				// Clears the abort flag that the wait loops set, so that later conversions
				// anywhere in the app are not cut short.
				ConvertJpeg.forceClose = false;
			}
		}).start();
    }
    
    /** 待機ダイアログを表示してファイル情報を取得する */
	private void getFileInfoWait(final boolean renew) {
        
        // Non-cancelable, so the user cannot act on the screen until the worker has finished
        // loading the search.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        // Registered after show() but fires on dismiss; shows one short toast when FileControl
        // reports any file it could not add to the results.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	if(fs != null){
		        	List<String> addFailFileList = fs.getAddFailFileList();
		        	if(addFailFileList != null && addFailFileList.size() > 0){
		        		toast = Toast.makeText(thisActivity, getString(R.string.MSG_DONOTVIEW_FILE,getString(R.string.filename_title)), Toast.LENGTH_SHORT);
		        		toast.show();
		        	}
            	}
            }
        });
        
        // The search and file I/O run off the UI thread; the view work inside getFileInfo is
        // posted back through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
        		// 既にNFCが辞退状態かチェック 既に辞退状態の場合はNFCに対する処理をしない
        		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
        		
        		// NFCの辞退状態にする
        		if (!isDenyNfc) {
        			// NFC is set to decline only when it was not already declining, and the
        			// finally block restores it only in that case, so a decline set elsewhere is
        			// left as it was.
        			NFCAcceptedDialogActivity.setDenyNfc(true);
        		}
        		
        		try {
        			// 0.5秒待つ
        			try {
        				// Waits half a second before searching. An interrupt only shortens the
        				// wait.
        				Thread.sleep(500);
        			} catch (InterruptedException e) {
        			}
        			
                    // Runs the search on this thread. It posts the UI build and starts the cache
                    // thread before returning, so the dialog closes while the cache refresh may
                    // still be running.
                    getFileInfo(renew);	// 別スレッド起動
        		} finally {
        			// NFCの辞退状態を元に戻す
        			if (!isDenyNfc) {
        				NFCAcceptedDialogActivity.setDenyNfc(false);
        			}
        		}
        		
                pDialog.dismiss();
            }
        }).start();
	}
	
	// ***********************************************
	// メソッド名：getFileInfo
	// 機能概要  ：ファイラーにファイル情報を表示
	// ***********************************************
	private String fileSearchSessionDataKey = null;
	/**
	 * Sort key handed to FileSortUtil; the profile read in initializeData replaces this default.
	 */
	private int sortId = 1;
	private boolean isSortAsc = true;
	/**
	 * One flag per row index saying whether that group is expanded. It is returned to the caller
	 * in the EXPAND extra after a successful move.
	 */
	private boolean[] isGroupExpand;
	/**
	 * Chooses between the grid and the expandable list; it is read in several places and inverted
	 * by onClickListGridChange.
	 */
	private boolean isGrid = true;
	/**
	 * Runs on the worker from getFileInfoWait. It searches, sorts folders, and posts the UI build.
	 * Its last step starts the cache thread, which is why fs must be assigned here first.
	 */
	private void getFileInfo(final boolean renew) {
		
		// Looked up by the key from the intent. A missing key gives null, and the first use inside
		// the try below then throws, which ends the screen.
		final FileSearchSessionData sessionData = FileSearchSession.getInstance().getFileSearchSessionDataMap().get(fileSearchSessionDataKey);
		final String homePath;
		final String cacheHomePath;
		SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		final String linePrefix;
		// The storage setting picks the home path used to shorten the path shown on screen, the
		// cache root for FileControl, and the label placed in front of that path.
		if (SaveDomainData.getIsFilerSdCardDirectory(sp)) {
			// 共有フォルダ
			homePath = PathConstants.DIR_SDCARD_HOME;
			cacheHomePath = PathConstants.DIR_SCANDATA;
			linePrefix = getString(R.string.filepathprefix_sdcard)+" ";
		} else {
			// 本体
			homePath = PathConstants.DIR_INNER_HOME;
			cacheHomePath = PathConstants.DIR_SCANDATA_INNER;
			linePrefix = getString(R.string.filepathprefix_inner)+" ";
		}
		
		// 新規FileControl
		fs = new FileControl(cacheHomePath);
		
		// 表示
		fs.setExtension(
			getString(R.string.unit_byte),
			getString(R.string.unit_kb),
			getString(R.string.unit_mb),
			getString(R.string.unit_gb)
		);
		
		// fileSearchFilter fills fs's folder, file and cache lists from the session's search text
		// and filters; any exception ends the activity without showing results.
		try {
			fs.fileSearchFilter(realFilesDir, cacheFilesDir, 
					sessionData.getSearchString(), 
					sessionData.getIncludeSubFolder(), 
					sessionData.getFilterFolder(),
					sessionData.getFilterPdf(),
					sessionData.getFilterTiff(),
					sessionData.getFilterImage(),
					sessionData.getFilterOffice());
		} catch (Exception e) {
			finish();
			return;
		}
		
		//ファイルソート//
		if(isSortAsc) {
	        // Folders are ordered by their last path element only. For example, "/x/b" sorts after
	        // "/y/a" because "b" is greater than "a".
	        Collections.sort(fs.getNowDirList(), new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					File lhsFile = new File(lhs);
					File rhsFile = new File(rhs);
			        return lhsFile.getName().compareTo(rhsFile.getName());
				}
			});
		} else {
		    // The reverse of the ascending comparator: for names "a" and "b" it returns 1, which
		    // puts "b" before "a".
		    Collections.sort(fs.getNowDirList(), new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					File lhsFile = new File(lhs);
					File rhsFile = new File(rhs);
					if(lhsFile.getName().compareTo(rhsFile.getName()) < 0) {
						return 1;
					} else if(lhsFile.getName().compareTo(rhsFile.getName()) > 0){
						return -1;
					}
					return 0;
				}
			});
		}
		
		
		// Print and send modes list only files, so folder rows are dropped by counting none.
		if (mId == 0 || mId == 1 || mId == 2 || mId == 11) {
			//印刷（プレビュー）ボタン、スキャンして実行、送信、パスワードロックファイルの印刷(NFC)の場合は印刷選択モードとしてフォルダは表示しない
			directorySize = 0;
		} else {
			directorySize = fs.getNowDirList().size();
		}
		// Number of file rows that FileSortUtil places after the folder rows.
		final int size = fs.getListSize2();
		// Everything below touches views, so it runs on the UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The title holds the quoted search text and the combined folder and file count;
				// for example 2 folders and 3 files show 5.
				setTitle(String.format(getString(R.string.search_title),"\"" + sessionData.getSearchString() +"\"",directorySize + size));
				// With no hits, the list or grid is hidden and the arrays are left unset. On a
				// first load mChecked therefore stays null, which the action methods test for
				// before reading it.
				if((directorySize + size) == 0){
					if(isGrid){
				        findViewById(R.id.grid).setVisibility(View.INVISIBLE);
					}else{
				        findViewById(R.id.list).setVisibility(View.INVISIBLE);
					}
			        return;
		        }
				if(isGrid){
			        findViewById(R.id.grid).setVisibility(View.VISIBLE);
				}else{
			        findViewById(R.id.list).setVisibility(View.VISIBLE);
				}
				

				// Every row array has one slot per folder and file. mChildIndex is n by n, so 3
				// folders and 5 files allocate an 8 by 8 table, enough for one group holding every
				// row.
				mTime  = new String[directorySize + size];
				mTitle = new String[directorySize + size];
				mSize = new String[directorySize + size];
				mPath = new String[directorySize + size];
				mChildIndex = new int[directorySize + size][directorySize + size];
				mGroupIndex = new int[directorySize + size];
				mChildCount = new int[directorySize + size];
				mChecked = new boolean[directorySize + size];
				
				int cnt;
				int i;
				if(renew){
					// renew discards the caller's expand flags and sizes a new array to the row
					// count.
					isGroupExpand = new boolean[directorySize + size];
				}

				String tmpFilePath="";
				// Shows the search folder relative to the storage home, always starting with "/".
				// For example, home "/h/" and folder "/h/x" give "x", shown as "/x".
				if(!realFilesDir.substring(homePath.length()).startsWith("/")){
					tmpFilePath = "/"+realFilesDir.substring(homePath.length());
				 }else{
						tmpFilePath = realFilesDir.substring(homePath.length());
				 }
				final TextView t2 = (TextView)findViewById(R.id.FilerPath);
				t2.setText(linePrefix + tmpFilePath);
				
				// ----------------------------------------------------------
				// リスト用の行データを作成
				// フォルダのデータをセットする
				// ----------------------------------------------------------
				for (i = 0; i < directorySize; i++) {
					// Folder rows share one title, have no time, and carry TAG_DIR in mSize. Every
					// later step uses that marker to tell folders from files.
					mTitle[i] = getString(R.string.SUBMSG_FOLDER);
					mTime[i] = "";
					mPath[i] = fs.getNowDirList().get(i);
					mSize[i] = TAG_DIR;
				}
			    // ファイルを画像とファイル名が表示されるようにする
			    FileSortUtil.fileSortResult(directorySize, size, fs, mTitle, mTime, mPath, mSize, sortId, isSortAsc, thisActivity);

				// Groupカウンタ
				cnt=mTitle.length;
				// cnt now equals the total row count; in grid mode it bounds the identity mapping
				// below.
				Log.d("FILER", "len :"+String.valueOf(cnt));
				
				if(isGrid){
					// The grid has no groups, so row 0 of mChildIndex maps each grid position
					// straight to the same data index: position 4 maps to index 4.
					i=0;
					for(int cnt2 = 0; cnt2 < cnt;cnt2++){
						mChildIndex[0][i] = cnt2;
						i++;
					}
					adapter_g = new GridAddImageAdapter(thisActivity);
					mGrid = (GridView) findViewById(R.id.grid);
					mGrid.setAdapter(adapter_g);
					//Grid
					mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
							
							//CheckBox
							Object obj = view.findViewById(R.id.checkbox);
							CheckBox checkBox = (CheckBox)obj;
							// Only flips the checkbox. The change reaches onCheckedChanged, which
							// stores it in mChecked at the index held in the checkbox tag.
							if (mChecked[mChildIndex[0][position]]) {
								checkBox.setChecked(false);
							} else {
								checkBox.setChecked(true);
							}
						}
					});
					
					// In grid mode the flags do not affect the view; they only mark every slot as
					// expanded so that the EXPAND extra sent back after a move is complete.
					for(i=0;i<isGroupExpand.length;i++){
						if(renew){
							isGroupExpand[i] = true;
						}
					}
					for(i=0;i<mGroupIndex.length;i++){
						isGroupExpand[i] = true;
					}
					
				}else{
				
					//　一覧表示　　//
					// Group動的登録処理
					// list unArray check true:start false:Group
					// 上下データで違えば動的にGroup登録
					String unArray = "";
					// Groups are built from runs of consecutive rows whose titles match without
					// regard to case. For example, titles [F, F, A, A, B] give group starts 0, 2,
					// 4 and child counts 2, 2, 1, so the row order set by FileSortUtil decides the
					// grouping.
					i=0;
					cnt=0;
					while((cnt < mTitle.length) && (!mTitle[cnt].equalsIgnoreCase(unArray))) {
						unArray = mTitle[cnt];
						mGroupIndex[i] = cnt;
						
						// k is the child position inside the current group; mChildIndex[i][k]
						// stores the data index of that child.
						int k = 0;
						
						Log.d("FILE", "TIME:"+unArray+"***** cnt: "+" +++++++++++++++++++++++++++++++++++++++++");
						// Group内のChild登録処理
						// GroupデータとChildデータが同じなら動的にChild登録
						while((mTitle[cnt].equalsIgnoreCase(unArray))) {
							// ArrayList Bangou 保存
							// Childデータが全て登録されるまで繰り返し
							mChildIndex[i][k] = cnt;
							Log.d("VIEW", "i:"+String.valueOf(i)+", j:"+String.valueOf(k)+" cnt:"+String.valueOf(cnt));
							// Child登録
							k++;
							mChildCount[i] = k;
							
							// 配列最大値まで来た段階で終了処理継続
							cnt++;
							// Stops at the last row so the title comparison never reads past the
							// array.
							if(cnt >= mTitle.length ) break;
							Log.d("FILER", "IN :"+String.valueOf(cnt));
						}
						
						// After each group closes, mGoupCount holds the number of groups found so
						// far and becomes getGroupCount's answer.
						i++;
						
						// Groupカウンタ
						mGoupCount = i;
						Log.d("FILE", "<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>");
					}
					adapter = new ExpandableListAddImageAdapter(thisActivity);
					
					// listをマッピングする。
					mList = (ExpandableListView) findViewById(R.id.list);
					mList.setAdapter(adapter);
					
					// Re-expands any group that gets collapsed, so every row stays visible for
					// ticking.
					mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
						@Override
						public void onGroupCollapse(int groupPosition) {
							mList.expandGroup(groupPosition);
						}
					});
					
					//listをクリックしたイベントで実行する。
					mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
								int childPosition, long id) {
							
							//CheckBox
							Object obj = v.findViewById(R.id.checkbox);
							CheckBox checkBox = (CheckBox)obj;
							// The tick toggles through the checkbox so that onCheckedChanged
							// updates mChecked. Returning false leaves the click to the list's
							// default handling.
							if (mChecked[mChildIndex[groupPosition][childPosition]]) {
								checkBox.setChecked(false);
							} else {
								checkBox.setChecked(true);
							}
							return false;
						}
					});
					
					// Groups are expanded wherever isGroupExpand is set, and on renew every slot
					// is set first. The array is indexed by row count, so it can have more slots
					// than there are groups.
					for(i=0;i<isGroupExpand.length;i++){
						if(renew){
							isGroupExpand[i] = true;
						}
						if (isGroupExpand[i]) {
							((ExpandableListView)findViewById(R.id.list)).expandGroup(i);
						}
					}
				}
			}
		});

		// キャッシュディレクトリ作成
		synchronizeCacheDirectory();
        
	}

	/** Checkbox用のクリック処理 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the data index written as text by the adapters, so this single listener
		// serves every row in both layouts. An untagged button is ignored.
		Log.i(TAG, "onCheckedChanged");
		String tag = (String)buttonView.getTag(R.id.checked);
		
		if (tag != null) {
			mChecked[Integer.parseInt(tag)] = isChecked;
		}
		if (isChecked) {
			Log.i("FILE", "*****************************: "+tag);
		} else {
			Log.i("FILE", "-----------------------------: "+tag);
		}
	}

	// ************************************************
	// オーバーライドメソッド名：onActivityResult
	// 機能概要：画面呼び出し結果によるonActivity処理
	// ************************************************
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// 移動
		if (requestCode == MOVE_SELECT) {
			// A successful move ends this screen and returns the expand flags; a cancelled move
			// reloads the search so that the rows reflect the file system.
			if(resultCode == RESULT_OK){
		        Intent intent = getIntent();
		        intent.putExtra("EXPAND",  isGroupExpand);
		        setResult(RESULT_OK,intent);
		        finish();
			}else{
				initializeData();
			}
		}
	}

	/**
	 * Back key event
	 */
	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// Back is handled here. ACTION_DOWN is swallowed, and on ACTION_UP the screen navigates to
		// another activity rather than finishing itself.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// キャッシュ作成が終わっている場合はそのまま終わる
				if (createStatus != CREATE_STATUS_FINISH) {
					// While the cache thread is running, the navigation waits behind a
					// non-cancelable dialog; the dismiss listener below does the navigation.
					final ProgressDialog pDialog = new ProgressDialog(thisActivity);
					pDialog.setMessage(getString(R.string.MSG_WAITING));
					pDialog.setCancelable(false);
					pDialog.setCanceledOnTouchOutside(false);
					pDialog.show();
					
					// 非同期処理終了後イベント
					pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Mode 0 goes to the file print preview and mode 11 to the NFC print
							// preview; every other mode goes to the top menu. CLEAR_TOP with
							// SINGLE_TOP brings an existing instance forward and clears the
							// activities stacked above it.
							if (mId == 0) {
								Intent intent = new Intent(thisActivity, V2FilePrintPreviewActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							} else if (mId == 11) {
								Intent intent = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							} else {
								// ファイラー起動時のボタン画面へ戻る
								Intent intent = new Intent(thisActivity, TopMenueActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						}
					});
					
					new Thread(new Runnable() {
						@Override
						public void run() {
			        		// 既にNFCが辞退状態かチェック 既に辞退状態の場合はNFCに対する処理をしない
			        		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
			        		
			        		// NFCの辞退状態にする
			        		if (!isDenyNfc) {
			        			NFCAcceptedDialogActivity.setDenyNfc(true);
			        		}
			        		
			        		try {
								// キャッシュ作成が終わるまで0.5秒ずつ待つ
								boolean flg = true;
								// Asks for a cancel on each pass and sets the conversion abort
								// flag once, then polls every 500 ms. The loop ends when the cache
								// thread writes FINISH, which it does after breaking out at its
								// next check.
								while (createStatus != CREATE_STATUS_FINISH) {
									requestCreateCancel();
									
									if (flg) {
										// ファイル変換処理を break する
										ConvertJpeg.forceClose = true;
										flg = false;
									}
									
									// 0.5秒待つ
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
									}
								}
			        		} finally {
			        			// NFCの辞退状態を元に戻す
			        			if (!isDenyNfc) {
			        				NFCAcceptedDialogActivity.setDenyNfc(false);
			        			}
			        		}
			        		
							pDialog.dismiss();
						}
					}).start();
				} else {
					// The refresh has already finished, so the same navigation happens at once.
					if (mId == 0) {
						Intent intent = new Intent(thisActivity, V2FilePrintPreviewActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} else if (mId == 11) {
						Intent intent = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} else {
						// ファイラー起動時のボタン画面へ戻る
						Intent intent = new Intent(thisActivity, TopMenueActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				}
				return false;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Consuming the down event keeps the default back handling from finishing the
				// activity before the up event arrives.
				return true;
			}
		}
		// Other keys keep their default handling.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * ボタンイベントリスナ
	 */
	@Override
	public void onClick(final View v) {
		
		// ボタン２度押し防止対応
		final List<View> buttonViewList = Common.getViewsAndSetClickableFalse(thisActivity, new Integer[]{R.id.ARRANGE_MULTI1, R.id.ARRANGE_MULTI3, R.id.ARRANGE_MULTI4, R.id.ARRANGE_MULTI2});
		
		// ボタン処理
		onClickSub(v);
		
		// ボタン２度押し防止対応
		Common.setClickableTrueDelay(buttonViewList);
	}
	
	/**
	 * Same wait-then-act pattern as the back key: the button action runs in the dialog's dismiss
	 * listener once the cache thread has stopped, or at once when it has already finished.
	 */
	private void onClickSub(final View v) {
		// キャッシュ作成が終わっている場合はそのまま処理実施
		if (createStatus != CREATE_STATUS_FINISH) {
			final ProgressDialog pDialog = new ProgressDialog(thisActivity);
			pDialog.setMessage(getString(R.string.MSG_WAITING));
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();

			// 非同期処理終了後イベント
			pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// ボタン処理
					onClickDetail(v);
				}
			});
			
			// Same polling loop as the back key. The NFC decline flag is restored in finally so
			// that an exception in the loop cannot leave it set.
			new Thread(new Runnable() {
				@Override
				public void run() {
	        		// 既にNFCが辞退状態かチェック 既に辞退状態の場合はNFCに対する処理をしない
	        		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
	        		
	        		// NFCの辞退状態にする
	        		if (!isDenyNfc) {
	        			NFCAcceptedDialogActivity.setDenyNfc(true);
	        		}
	        		
	        		try {
						// キャッシュ作成が終わるまで0.5秒ずつ待つ
						boolean flg = true;
						while (createStatus != CREATE_STATUS_FINISH) {
							requestCreateCancel();

							if (flg) {
								// ファイル変換処理を break する
								ConvertJpeg.forceClose = true;
								flg = false;
							}

							// 0.5秒待つ
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
						}
	        		} finally {
	        			// NFCの辞退状態を元に戻す
	        			if (!isDenyNfc) {
	        				NFCAcceptedDialogActivity.setDenyNfc(false);
	        			}
	        		}
	        		
					pDialog.dismiss();
				}
			}).start();
		} else {
			// ボタン処理
			onClickDetail(v);
		}
	}
	
	/**
	 * The view id decides the action; ARRANGE_MULTI4 also depends on mId, matching how
	 * initializeData labelled that button.
	 */
	private void onClickDetail(View v) {
		switch (v.getId()) {
		case R.id.ARRANGE_MULTI1:
			onClickDelete();
			break;
		case R.id.ARRANGE_MULTI3:
			onClickMove();
			break;
		case R.id.ARRANGE_MULTI2:
			onClickComplete();
			break;
		case R.id.ARRANGE_MULTI4:
			// Modes 0 and 11 print and every other mode shares, which includes 1 and 2 where the
			// button carries the send icon.
			if (mId == 0 || mId == 11) {
	    		onClickPrint();
			} else {
				onClickShare();
			}
			break;
		}
	}
   
	/** 一括削除ボタン */
	private void onClickDelete() {
		// Stays false when no row is ticked or when the rows were never built, because mChecked is
		// still null then.
		boolean isSelect = false;
		if (mChecked != null) {
			for (boolean getflag : mChecked) {
				if (getflag) {
					isSelect = true;
					break;
				}
			}
		}
		if (!isSelect) {
			Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
			return;
		}

		SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// The storage check is repeated here because the card can be removed after the list was
		// built; the screen then ends with RESULT_CANCELED.
		if (SaveDomainData.getIsFilerSdCardDirectory(sp) && !Common.isExistsSDCard()) {
	        Intent intent = getIntent();
	        intent.putExtra("EXPAND",  mChecked);
	        setResult(RESULT_CANCELED,intent);
	        finish();
	        return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One confirmation message names both files and folders, since the ticked rows can be a
		// mix of the two.
		String msg = String.format(getString(R.string.MSG_DEL_ANY_CONFIRM),getString(R.string.SUBMSG_FILE)+"/"+getString(R.string.SUBMSG_FOLDER));
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only OK starts the deletion; Cancel closes the dialog and leaves the ticks as
				// they are.
				onClickDeleteDetail();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		AlertDialog dialog = builder.show();
		// Together with setCancelable(false), this means the user must pick OK or Cancel to leave
		// the dialog.
		dialog.setCanceledOnTouchOutside(false);
	}

	/** 共有ボタン */
	private void onClickShare() {
		// Uses the same no-selection message as delete.
		boolean isSelect = false;
		if (mChecked != null) {
			for (boolean getflag : mChecked) {
				if (getflag) {
					isSelect = true;
					break;
				}
			}
		}
		if (!isSelect) {
			Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
			return;
		}

		ArrayList<String> shareFilePath = new ArrayList<String>();
		int i;
		// Each ticked row's cache directory is turned into its scandata file path, and those paths
		// are what get shared.
		for (i = 0; i < mChecked.length; i++) {
			if (mChecked[i]) {
				File cacheDirectory = new File(mPath[i]);
				shareFilePath.add(ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDirectory));
			}
		}
        // i equals mChecked.length after the loop, so this returns only when there are no rows at
        // all.
        if(i == 0) return;
		SendFile sendFile = new SendFile();
		// Hands every chosen path to one multi-share dialog; the two strings are the start message
		// and the message shown when no app can receive the files.
		sendFile.openMultipleShareDialog(this, getString(R.string.MSG_APPLICATION_START), getString(R.string.MSG_NO_SEND_APP), shareFilePath.toArray(new String[shareFilePath.size()]));
	}

	/** 印刷ボタン */
	private void onClickPrint() {
        //チェックが一つもなければ、暗転しない
		boolean isSelect = false;
		if (mChecked != null) {
			for (boolean getflag : mChecked) {
				if (getflag) {
					isSelect = true;
					break;
				}
			}
		}
		if (!isSelect) {
			Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
			return;
		}

		SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		if (SaveDomainData.getIsFilerSdCardDirectory(sp) && !Common.isExistsSDCard()) {
	        Intent intent = getIntent();
	        intent.putExtra("EXPAND",  mChecked);
	        setResult(RESULT_CANCELED,intent);
	        finish();
	        return;
		}
		
		// Paths are copied before the dialog opens, so the dismiss listener works on the selection
		// as it was at the moment of the click.
		final List<File> cacheDirectories = new ArrayList<File>();
		for (int i = 0; i < mChecked.length; i++) {
			if (mChecked[i]) {
				cacheDirectories.add(new File(mPath[i]));
			}
		}
		
		// プログレスダイアログ生成
		final ProgressDialog pDialog = CreateCacheUtil.createWaitProgressDialog(this);
		// 非同期処理終了後イベント
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			// CreateCacheUtil.resultCode is written by the worker just before it dismisses the
			// dialog, so this listener reads the result of that run. -1 shows the no-scan-data
			// dialog; any other value stores the items under the session key and opens the
			// matching preview.
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (CreateCacheUtil.resultCode == -1) {
					// キャッシュ作成に失敗時の処理
					CreateCacheUtil.showNoScanDataDialog(DeleteDetailSearchFilerActivity.this);
				} else {
					CreateCacheUtil.setV2PrintPreviewItems(cacheDirectories, mPrintPreviewSessionKey);
					Intent intent = new Intent();
					if (mId == 11) {
						intent.setClass(DeleteDetailSearchFilerActivity.this, V2NfcFilePrintPreviewActivity.class);
					} else {
						intent.setClass(DeleteDetailSearchFilerActivity.this, V2FilePrintPreviewActivity.class);
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
		});
		// Shown before the worker starts, so the worker's dismiss cannot run before the dialog is
		// on screen.
		pDialog.show();

		Runnable task = new Runnable() {
			@Override
			public void run() {
				// 既にNFCが辞退状態かチェック 既に辞退状態の場合はNFCに対する処理をしない
				boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				
				// NFCの辞退状態にする
				if (!isDenyNfc) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				
				try {
					// The result goes into the static field because the dismiss listener, not this
					// thread, acts on it.
					CreateCacheUtil.resultCode = CreateCacheUtil.createCache(DeleteDetailSearchFilerActivity.this, cacheDirectories);
				} finally {
					// NFCの辞退状態を元に戻す
					if (!isDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				pDialog.dismiss();
			}
		};
		
		new Thread(task).start();
	}

	/** 実際削除ボタン */
	private void onClickDeleteDetail() {
		
		// The card check is made again because time can pass while the confirmation dialog is
		// open.
		SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		if (SaveDomainData.getIsFilerSdCardDirectory(sp) && !Common.isExistsSDCard()) {
	        Intent intent = getIntent();
	        intent.putExtra("EXPAND",  mChecked);
	        setResult(RESULT_CANCELED,intent);
	        finish();
	        return;
		}

		// Stored in a field because the worker below dismisses it from its own thread.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_DEL_DOING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		// 非同期処理終了後イベント
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
        		// Reads the progressResult field written by the worker below: 0 reports completion
        		// and any other value reports an error. Both messages lead to
        		// showSimpleAlertDialogFinish, which ends the screen.
        		if (progressResult != 0) {
        			showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_ERR));
        		} else {
        			showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_COMPLETE));
        		}
        	}
		});
		
		mProgressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 既にNFCが辞退状態かチェック 既に辞退状態の場合はNFCに対する処理をしない
        		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
        		
        		// NFCの辞退状態にする
        		if (!isDenyNfc) {
        			NFCAcceptedDialogActivity.setDenyNfc(true);
        		}
        		
        		try {
					// Collects the path and TAG_DIR marker of each ticked row and clears its tick
					// in mChecked.
					ArrayList<String> paths = new ArrayList<String>();
					ArrayList<String> dirtags = new ArrayList<String>();
					int i=0;
					for (i = 0; i < mChecked.length; i++) {
						if (mChecked[i]) {
							paths.add(mPath[i]);
							mChecked[i] = false;
							dirtags.add(mSize[i]);
						}
					}

					// 選択なし
					if (i == 0) {
						return;
					}
					
					// Reset before each run so an error from an earlier run is not reported again.
					progressResult = 0;
					for (i = 0; i < paths.size(); i++) {
						String path = paths.get(i);
						String dirtag = dirtags.get(i);
						
						try{
							// A folder row deletes the scandata directory derived from its cache
							// path, and a file row deletes the scandata file. The first exception
							// records -1 and stops the remaining deletions.
							if (TAG_DIR.equals(dirtag)) {
								FileControl.delete(new File(ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(path))));
							} else {
								FileControl.delete(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(path))));
							}
						}catch(Exception e){
							progressResult = -1;
							break;
						}
					}
        		} finally {
        			// NFCの辞退状態を元に戻す
        			if (!isDenyNfc) {
        				NFCAcceptedDialogActivity.setDenyNfc(false);
        			}
        		}
        		
				// 削除後
				mProgressDialog.dismiss();
			}
		}).start();
	}

	/** 移動ボタン */
	private void onClickMove() {
		// Same gates as delete: at least one tick, then the storage check.
		boolean isSelect = false;
		if (mChecked != null) {
			for (boolean getflag : mChecked) {
				if (getflag) {
					isSelect = true;
					break;
				}
			}
		}
		if (!isSelect) {
			Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
			return;
		}

		SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		if (SaveDomainData.getIsFilerSdCardDirectory(sp) && !Common.isExistsSDCard()) {
	        Intent intent = getIntent();
	        intent.putExtra("EXPAND",  mChecked);
	        setResult(RESULT_CANCELED,intent);
	        finish();
	        return;
		}

		// Ticks are cleared while the paths are collected, so a cancelled move reloads with
		// nothing ticked.
		ArrayList<String> paths = new ArrayList<String>();
		ArrayList<String> dirtags = new ArrayList<String>();
		int i=0;
		for (i = 0; i < mChecked.length; i++) {
			if (mChecked[i]) {
				paths.add(mPath[i]);
				mChecked[i] = false;
				dirtags.add(mSize[i]);
			}
		}

    	// 選択なし
		if (i == 0) {
			return;
		}

		// The tags go along as a plain array so that MoveFilerActivity can tell folders from
		// files, with the same TAG_DIR test as here.
		String[] dirtagsAsStringArray = new String[dirtags.size()];
		for (i = 0; i < dirtagsAsStringArray.length; i++) {
			dirtagsAsStringArray[i] = dirtags.get(i);
		}
		
		String[] pathsAsStringArray = new String[paths.size()];
		for (i = 0; i < pathsAsStringArray.length; i++) {
			// The paths are converted from cache locations to the scandata folder or file the user
			// sees, which are the files the move acts on.
			if (TAG_DIR.equals(dirtagsAsStringArray[i])) {
				pathsAsStringArray[i] = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(paths.get(i)));
			} else {
				pathsAsStringArray[i] = ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(paths.get(i)));
			}
		}
		// The result comes back to onActivityResult under MOVE_SELECT; the current search folder
		// is passed along with the items.
		Intent intent = new Intent(this, MoveFilerActivity.class);
		intent.putExtra("movefilerrealfilesdir", realFilesDir);
		intent.putExtra("pathes", pathsAsStringArray);
		intent.putExtra("dirtags", dirtagsAsStringArray);
		startActivityForResult(intent, MOVE_SELECT);
	}

	/** 完了 */
	private void onClickComplete() {
        // Returns the tick array in the EXPAND extra with RESULT_OK and ends the screen.
        Intent intent = getIntent();
        intent.putExtra("EXPAND", mChecked);
        setResult(RESULT_OK,intent);
        finish();
	}
	
	/** 一覧表示とグリッド表示の切替 */
	private void onClickListGridChange() {
		// Inverts the layout flag, saves it in the search profile, and rebuilds the whole screen
		// in the new layout.
		SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		ProfileData prf = new ProfileData(sp, getString(R.string.profilesearch1st));
		isGrid =!isGrid;
		prf.setIsGrid(isGrid);
		prf.setProfileData(sp);
		initializeData();
	
	}
    
	/** 閉じるのみ */
	private void showSimpleAlertDialogFinish(String msg) {
		// Used for both the delete-complete and delete-error messages; OK always ends the screen
		// with RESULT_OK and the tick array.
		AlertDialog.Builder dg = new AlertDialog.Builder(this);
		dg.setMessage(msg);
		dg.setCancelable(false);
		dg.setPositiveButton(getString(R.string.ok_msg),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
			        Intent i = getIntent();
			        i.putExtra("EXPAND", mChecked);
			        setResult(RESULT_OK,i);
			        finish();
				}
			}
		);
		dg.create();
		AlertDialog dialog = dg.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu's only handled item shares the ARRANGE_MULTI4 id with the print/send button,
		// but it arrives through onOptionsItemSelected and never through onClick.
		getMenuInflater().inflate(R.menu.filerlayout, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recolours the menu icons white each time the menu is prepared.
		Common.setOptionsMenuIconColorWhite(menu);
		return true;
	}

	/** メニュー選択 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// キャッシュ作成が終わっている場合はそのまま処理実施
		if (createStatus != CREATE_STATUS_FINISH) {
			// The menu follows the same wait-then-act pattern as the buttons, so the layout is not
			// rebuilt while the cache thread is still writing.
			final ProgressDialog pDialog = new ProgressDialog(thisActivity);
			pDialog.setMessage(getString(R.string.MSG_WAITING));
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();

			// 非同期処理終了後イベント
			pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// メニュー処理
					onOptionsItemSelectedDetail(item);
				}
			});
			
			new Thread(new Runnable() {
				@Override
				public void run() {
	        		// 既にNFCが辞退状態かチェック 既に辞退状態の場合はNFCに対する処理をしない
	        		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
	        		
	        		// NFCの辞退状態にする
	        		if (!isDenyNfc) {
	        			NFCAcceptedDialogActivity.setDenyNfc(true);
	        		}
	        		
	        		try {
						// キャッシュ作成が終わるまで0.5秒ずつ待つ
						boolean flg = true;
						while (createStatus != CREATE_STATUS_FINISH) {
							requestCreateCancel();

							if (flg) {
								// ファイル変換処理を break する
								ConvertJpeg.forceClose = true;
								flg = false;
							}

							// 0.5秒待つ
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
						}
	        		} finally {
	        			// NFCの辞退状態を元に戻す
	        			if (!isDenyNfc) {
	        				NFCAcceptedDialogActivity.setDenyNfc(false);
	        			}
	        		}
	        		
					pDialog.dismiss();
				}
			}).start();
		} else {
			// メニュー処理
			onOptionsItemSelectedDetail(item);
		}
		return true;
	}

	private void onOptionsItemSelectedDetail(MenuItem item) {
		// Only this item is acted on; it switches between the list and grid layouts.
		if (item.getItemId() == R.id.ARRANGE_MULTI4) {
			onClickListGridChange();
		}
	}
    
	/**
	 * Expandable-list adapter over the activity's row arrays. Group positions map to data rows
	 * through mGroupIndex, and child positions through mChildIndex, so every read goes through
	 * those tables. The constructor stores the context in the activity's mContext, which
	 * getChildView later casts to the checkbox listener.
	 */
	public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter{
		public ExpandableListAddImageAdapter(Context context) {
			super();
			mContext = context;
		}
		
		// 子の行のインデックスを取得する。
		public int getChildDate(int groupPosition, int childPosition) {
			Log.i(TAG,"getChildDate");
			// Returns the data row index for a child; for example, group 1, child 0 in the [F, F,
			// A, A, B] case gives 2.
			return  mChildIndex[groupPosition][childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			Log.i(TAG, "getChildId");
			// Child ids are positions within the group, not data indexes.
			return  childPosition;
		}

		/* リストのレイアウトの制御
		 * @param textLabel Content to display
		 * @return TextsView
		 */
		public LinearLayout getGenericView(String textLabel) {
			// Inflates a new header view on every call and does not reuse old ones. Each header
			// gets the configured group height, a vertically centred label and the group
			// background colour.
			Log.i(TAG,"getGenericView");

			Resources r = getResources();
			// Layout parameters for the ExpandableList Row
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT,
					(int)r.getDimension(R.dimen.expandablelist_grouphight));

			// Uses mContext, the activity, to get the layout inflater.
			LayoutInflater inflaterV = (LayoutInflater) mContext .getSystemService(LAYOUT_INFLATER_SERVICE);    
			View v = inflaterV.inflate(R.layout.groups, null);

			LinearLayout ll = (LinearLayout)v.findViewById(R.id.groupLayout);

			ll.setGravity(Gravity.CENTER_VERTICAL);

			TextView textView = (TextView)v.findViewById(R.id.groupTextView);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			// 行の背景色を変更する。
			ll.setBackgroundColor(r.getColor(R.color.expandable_groupscolor));
			ll.setLayoutParams(lp);
			textView.setText(textLabel);

			return ll;
		}    
		// 子の行のViewを取得する
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	        Log.i(TAG, "getChildView");
			// Recycled rows are rebound from scratch below, so no state from a previous row
			// remains visible.
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// リストの各行を変更
				v = inflater.inflate(R.layout.album_row, null);
			}
			
			TextView textView =(TextView)v.findViewById(R.id.text1);
			
			//Path
			String path = mPath[mChildIndex[groupPosition][childPosition]];
			// The data path is stored on the name label under the path key.
			textView.setTag(R.id.path, path);
			
			File file = new File(path);
			String filename;
			String thumbnailFilepath;
			// For a folder, the folder name is shown and there is no thumbnail; for a file, both
			// the name and the thumbnail path come from the cache directory.
			if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
				filename = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(file);
				thumbnailFilepath = "";
			} else {
				filename = ScanFileUtil.getScandataFilenameFromCacheDirectory(file);
				thumbnailFilepath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(file);
			}
			textView.setText(filename);//filename
			
			textView =(TextView)v.findViewById(R.id.text2);//Time
			textView.setText(mTime[mChildIndex[groupPosition][childPosition]]);
			
			textView =(TextView)v.findViewById(R.id.text3);//Size
			String size = mSize[mChildIndex[groupPosition][childPosition]];
			
			if (TAG_DIR.equals(size)) {
				// The size label's tag keeps the TAG_DIR marker for folders and is empty for
				// files, and a folder shows no size text.
				textView.setTag(size);
				size = "";
			} else {
				textView.setTag("");
			}
			textView.setText(size);
			
			//チェックボックスの表示:リスト用
			CheckBox cb =(CheckBox)v.findViewById(R.id.checkbox);
			cb.setVisibility(View.VISIBLE);
			// mContext is the activity, which implements OnCheckedChangeListener, so every
			// checkbox reports to onCheckedChanged.
			cb.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
			
			// The tag is set before setChecked because setChecked can fire the listener. With the
			// new index already in place, that call writes the row's own mChecked value back to
			// its own slot instead of to the index of the row this view showed before.
			cb.setTag(R.id.checked, String.valueOf(mChildIndex[groupPosition][childPosition]));
			cb.setChecked(mChecked[mChildIndex[groupPosition][childPosition]]);
			
			//アイコンの受け渡し用データ
			ImageView icon =(ImageView)v.findViewById(R.id.rowicon);
			// The icon's tag is the cache path, which is the key synchronizeCacheDirectory uses to
			// find and update this icon when a thumbnail appears.
			icon.setTag(path);
			
			// 画像表示のない、拡張子ごとにアイコンを表示する
			Bitmap bm = null;	// 表示用変数
			try{
				File thumb = new File(thumbnailFilepath);
				
				// Folders always get the folder icon and no thumbnail is read.
				if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
					icon.setImageResource(R.drawable.dir);
				} else {
					// The thumbnail is decoded only when the file exists; otherwise bm stays null
					// and a type icon is used.
					if(thumb.exists()){
						// ファイル有り
						PictureCtrl p = new PictureCtrl();
						bm = p.getThumbnailBMP(thumbnailFilepath);
					}
					
					if(bm != null){
						icon.setImageBitmap(bm);
					}else{
						// Sets the same path tag again so the cache thread can still find this
						// icon once a thumbnail is created.
						icon.setTag(path);
						Common.FILE_TYPE fileType = Common.checkFiletype(filename);
						if(fileType == Common.FILE_TYPE.JPEG){
							icon.setImageResource(R.drawable.jpg);
						}else if(fileType == Common.FILE_TYPE.PDF){
							icon.setImageResource(R.drawable.pdf);
						}else if(fileType == Common.FILE_TYPE.TIFF){
							icon.setImageResource(R.drawable.tiff);
						}else if(fileType == Common.FILE_TYPE.PNG){
							icon.setImageResource(R.drawable.png);
						}else if(fileType == Common.FILE_TYPE.WORD){
							icon.setImageResource(R.drawable.docx);
						}else if(fileType == Common.FILE_TYPE.EXCEL){
							icon.setImageResource(R.drawable.xlsx);
						}else if(fileType == Common.FILE_TYPE.POWERPOINT){
							icon.setImageResource(R.drawable.pptx);
						}
					}
				}
			}catch(Exception err){
				// On any exception the row is returned as built so far, so a bad thumbnail cannot
				// break the list.
				return v;
			}

			return v;
		}
		
		//GroupViewの呼び出し
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        Log.i(TAG, "getGroupView");
	        
			// The header text is the title of the group's first row; for example, group 1 in the
			// [F, F, A, A, B] case shows A.
			return  getGenericView(mTitle[mGroupIndex[groupPosition]]);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
	        Log.i(TAG, "isChildSelectable");
			return true;
		}

		@Override
		public boolean hasStableIds() {
	        Log.i(TAG, "hasStableIds");
			// The ids are positions, so they stay stable only because the adapter is replaced
			// rather than changed when the data changes.
			return true;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Counts were recorded while the groups were built in getFileInfo.
			return mChildCount[groupPosition];
		}

		@Override
		public Object getGroup(int groupPosition) {
	        Log.i(TAG, "getGroup");
			return mGroupIndex[groupPosition];
		}

		@Override
		public int getGroupCount() {
			// Group count as set by the grouping loop in getFileInfo.
			return mGoupCount;
		}

		@Override
		public long getGroupId(int groupPosition) {
	        Log.i(TAG, "getGroupId");
			return groupPosition;
		}

		/**
		 * Drops the observer, so change notifications from this adapter would never reach the
		 * list; getFileInfo installs a new adapter on each load instead.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// No child object is returned; rows are drawn straight from the arrays in
			// getChildView.
			return null;
		}

	}

	/**
	 * Grid adapter over the same arrays. Each position maps to a data index through
	 * mChildIndex[0], which getFileInfo fills as an identity mapping.
	 */
	public class GridAddImageAdapter extends BaseAdapter{
		public GridAddImageAdapter(Context context) {
			super();
			mContext = context;
		}
		@Override
		public int getCount() {
			// mChildCount is allocated with one slot per row, so its length is the total row
			// count, even though grid mode leaves its values at zero.
			return  mChildCount.length;
		}
		@Override
		public Object getItem(int position) {
			// The item and its id are just the position; rows are drawn from the arrays in
			// getView.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "getView");
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// グリッドの各項目を変更
				v = inflater.inflate(R.layout.album_grid, null);
			}
			
			TextView textView =(TextView)v.findViewById(R.id.text1);
			
			//Path
			String path = mPath[mChildIndex[0][position]];
			textView.setTag(R.id.path, path);
			
			File file = new File(path);
			String filename;
			String thumbnailFilepath;
			if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
				filename = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(file);
				thumbnailFilepath = "";
			} else {
				filename = ScanFileUtil.getScandataFilenameFromCacheDirectory(file);
				thumbnailFilepath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(file);
			}
			textView.setText(filename);//filename
			
			textView =(TextView)v.findViewById(R.id.text2);//Time
			textView.setText(mTime[mChildIndex[0][position]]);
			
			textView =(TextView)v.findViewById(R.id.text3);//Size
			String size = mSize[mChildIndex[0][position]];
			
			if (TAG_DIR.equals(size)) {
				textView.setTag(size);
				size = "";
			} else {
				textView.setTag("");
			}
			textView.setText(size);
			
			//チェックボックスの表示:リスト用
			CheckBox cb =(CheckBox)v.findViewById(R.id.checkbox);
			cb.setVisibility(View.VISIBLE);
			cb.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
			
			cb.setTag(R.id.checked, String.valueOf(mChildIndex[0][position]));
			cb.setChecked(mChecked[mChildIndex[0][position]]);
			
			//アイコンの受け渡し用データ
			ImageView icon =(ImageView)v.findViewById(R.id.rowicon);
			icon.setTag(path);
			
			// 画像表示のない、拡張子ごとにアイコンを表示する
			Bitmap bm = null;	// 表示用変数
			try{
				File thumb = new File(thumbnailFilepath);
				
				if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
					icon.setImageResource(R.drawable.dir);
				} else {
					if(thumb.exists()){
						// ファイル有り
						PictureCtrl p = new PictureCtrl();
						bm = p.getThumbnailBMP(thumbnailFilepath);
					}
					
					if(bm != null){
						icon.setImageBitmap(bm);
					}else{
						Common.FILE_TYPE fileType = Common.checkFiletype(filename);
						// Unlike the list adapter's if-chain, the choice of type icon is left to
						// Common.setFileIcon.
						Common.setFileIcon(icon, fileType);
					}
				}
			}catch(Exception err){
				return v;
			}

			return v;
		}
	}
}
