/*
 * Shows the results of a saved file search as a grid or as an expandable list of grouped entries,
 * and lets the user open, rename, move or delete them or change the keyword, filters, sort and
 * view mode. getFileInfoWait runs getFileInfo on a worker thread behind a progress dialog.
 * getFileInfo fills the parallel arrays mTitle, mTime, mSize and mPath, posts the view building to
 * mHandler and starts synchronizeCacheDirectory. While that sync runs, the static createStatus is
 * not FINISH, so each user action first shows a wait dialog, requests cancellation and polls until
 * the sync thread calls finishCreate. Child screens return through onActivityResult, which usually
 * rebuilds the whole screen with initializeData(null).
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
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
 * 検索結果
 */
public class DetailSearchFilerActivity extends Activity
implements OnGroupClickListener, OnClickListener {


	// 呼び出し元の画面
    private int mId = -1;

    /**
     * Request code for the folder screen opened by startNextDirectory; its result falls through to
     * the common reload in onActivityResult.
     */
    private static final int FILER = 8086;

    private static final int PRINT_PREVIEW = 8083;
    /**
     * Request code for the mail and app preview screens; a RESULT_OK under this code finishes this
     * screen instead of reloading it.
     */
    private static final int PREVIEW = 8082;

    /**
     * Marker stored in mSize for folder entries and copied into the text3 tag of each row, so
     * later code can tell folders from files without touching the file system.
     */
    private static final String TAG_DIR = "@2";

    /**
     * One flag per item slot (directorySize + size long), sent to the delete screen under "EXPAND"
     * and replaced by the array that screen returns.
     */
    private boolean[] isGroupExpand;

    /**
     * Request code for MoveFilerActivity; its return gets only the common reload.
     */
    private static final int MOVE_SELECT = 8090;

    //変名ダイアログ
    private static final int CONTEXT_MENU_CHANGENAME_ID = 0;
    //移動ダイアログ
    private static final int CONTEXT_MENU_MOVE_ID = 1;
    /**
     * The context menu item ids are also the switch keys in onContextItemSelected and
     * onContextItemSelectedDetail.
     */
    private static final int CONTEXT_MENU_DELETE_ID = 2;

    /**
     * States of the background cache sync: DOING while it runs, CANCEL once a user action asks it
     * to stop, FINISH when idle.
     */
    private static final int CREATE_STATUS_DOING = 1;
    private static final int CREATE_STATUS_FINISH = 2;
    private static final int CREATE_STATUS_CANCEL = 3;

    /**
     * Static, so a sync started by one instance of this screen also holds back actions in another;
     * volatile so the polling threads see the writes made by the sync thread.
     */
    private static volatile int createStatus = CREATE_STATUS_FINISH;

    /**
     * Turns only a running or already cancelled sync into CANCEL and leaves FINISH alone, so a
     * waiter that calls this after the sync ended cannot leave a stale CANCEL behind.
     */
    private static synchronized void requestCreateCancel() {
        if (createStatus != CREATE_STATUS_FINISH) {
            createStatus = CREATE_STATUS_CANCEL;
        }
    }

    /**
     * Called by the sync thread as its last state change; the wait loops spin until they see this
     * value.
     */
    private static synchronized void finishCreate() {
        createStatus = CREATE_STATUS_FINISH;
    }

    /**
     * Assigned by both adapter constructors, which are always given this activity, and used by
     * them to inflate rows.
     */
    private Context mContext;
    /**
     * Number of groups built for list mode; returned by getGroupCount.
     */
    private int mGoupCount;
    private ExpandableListAddImageAdapter adapter;
    private GridAddImageAdapter adapter_g;
    private ExpandableListView mList;
    private GridView mGrid;
    /**
     * mTitle, mTime, mSize and mPath are parallel arrays indexed by item number: folders take
     * indexes 0 to directorySize-1 and files follow. mPath holds cache directory paths, and mSize
     * holds TAG_DIR for folders.
     */
    private String[] mTitle;
    private String[] mTime;
    private String[] mSize;
    private String[] mPath;
    /**
     * Maps a group and child position to an item index. In grid mode only row 0 is used and it is
     * the identity map; in list mode row g lists the items of group g in order.
     */
    private int[][] mChildIndex;
    /**
     * Index of the first item of each group; that item's title labels the group header.
     */
    private int[] mGroupIndex;
    /**
     * Children per group in list mode; in grid mode only its length is read, as the item count.
     */
    private int[] mChildCount;

	/**
	 * Last toast shown, kept so onPause can cancel it.
	 */
	private Toast toast = null;

	/**
	 * The FileControl built by the latest getFileInfo; the sync thread and the dismiss listener in
	 * getFileInfoWait both read its lists afterwards. It is null until the first search runs.
	 */
	private FileControl fs = null;

    /**
     * Passed through unchanged to child screens and to CreateCacheUtil.setV2PrintPreviewItem.
     */
    private String mPrintPreviewSessionKey = null;
	/**
	 * Request codes for the multi-select delete screen and for the arrange preview opened by
	 * startNextActivity.
	 */
	private static final int MULTI_DELETE = 8080;
	private static final int SINGLE_DELETE = 8081;
	/**
	 * First visible position to restore after the next rebuild; -1 means there is none.
	 * savedPositionY is the pixel offset of that row's top and is applied only in list mode.
	 */
	private int savedPosition = -1;
	private int savedPositionY = 0;

    /**
     * The defaults are replaced by the "realFilesDir" and "cacheFilesDir" extras and then by saved
     * instance state; realFilesDir is the real folder searched and cacheFilesDir its cache
     * counterpart.
     */
    private String realFilesDir = PathConstants.DIR_SDCARD_HOME;
    private String cacheFilesDir = PathConstants.DIR_SCANDATA;
    private static final String TAG = "ADPTER";
    /**
     * Number of folder entries found by the last search; they occupy the front of the item arrays.
     */
    private int directorySize = 0;

    /**
     * Key into FileSearchSession's map; the entry it names supplies the keyword and filters and is
     * changed in place by the search dialogs.
     */
    private String fileSearchSessionDataKey = null;

    /**
     * Sort key 1 to 4 and direction, read from the profile and handed to
     * FileSortUtil.fileSortResult; the sort dialog updates both and saves them back.
     */
    private int sortId = 1;
    private boolean isSortAsc = true;
    /**
     * Chooses between the grid and list layouts; almost every view lookup branches on it, so it
     * must match the layout last set by initializeData.
     */
    private boolean isGrid = true;

    /**
     * Lets anonymous inner classes reach the activity without a qualified this.
     */
    private final Activity thisActivity = this;
    /**
     * Created while the activity is constructed, so its posts run on that thread's looper; worker
     * threads use it for every view change.
     */
    private final Handler mHandler = new Handler();

	/**
	 * All setup lives in initializeData so that onActivityResult and the view toggle can repeat
	 * it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeData(savedInstanceState);
	}

	/**
	 * Builds the whole screen: layout, arguments, buttons and sort settings, and then starts
	 * loading. Because it runs again after child screens return and after the grid/list toggle,
	 * each call sets the content view anew and replaces every listener set before.
	 */
	private void initializeData(final Bundle savedInstanceState) {
        // プロファイルの取得
        SharedPreferences settings = this.getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
        ProfileData profile = new ProfileData(settings, getString(R.string.profilesearch1st));
        // The profile is read under the R.string.profilesearch1st key; the toggle and the sort
        // dialog save under the same key.
        isGrid = profile.getIsGrid();
    	if (isGrid) {
			setContentView(R.layout.detailsearchfilergridlayout);
    	} else {
    		setContentView(R.layout.detailsearchfilerlayout);
			// In list mode the group arrow is hidden; groups are kept open by the collapse
			// listener set in getFileInfo.
			getExpandableListView().setGroupIndicator(null);
    	}
        // A missing extras bundle leaves mId at -1 and the directory fields at their defaults.
        Bundle bundle = this.getIntent().getExtras();
        if( bundle != null ){
            this.mId = bundle.getInt( "type" );
            realFilesDir = bundle.getString("realFilesDir");
            cacheFilesDir = bundle.getString("cacheFilesDir");
            this.fileSearchSessionDataKey = bundle.getString("fileSearchSessionDataKey");
            mPrintPreviewSessionKey = bundle.getString("PrintPreviewSessionKey");
        }
        // Saved state is read after the extras, so after recreation its directories and session
        // key win over the intent's values.
        if (savedInstanceState != null) {
        	savedPosition = savedInstanceState.getInt("lvFirstVisiblePosition");
        	savedPositionY = savedInstanceState.getInt("lvGetTop");
            realFilesDir = savedInstanceState.getString("realFilesDir");
            cacheFilesDir = savedInstanceState.getString("cacheFilesDir");
            fileSearchSessionDataKey = savedInstanceState.getString("fileSearchSessionDataKey");
        }
        if (isGrid) {
            findViewById(R.id.detailsearchfilergridlayout_updir).setOnClickListener( this );
        } else {
            getExpandableListView().setOnGroupClickListener(this);
	        findViewById(R.id.detailsearchfilerlayout_updir).setOnClickListener( this );
        }
        // 呼び出し元MenuIDが0,1:メール,2:アプリ,11 以外は、FILER_MULTI3ボタンは非表示
        if ( mId == 4 ) {
	        // Only mId 4 gets long-press menus (rename, move, delete) and the FILER_MULTI1 button;
	        // other callers get no context menu.
	        if (isGrid) {
				registerForContextMenu(getGridView());
	        } else {
				registerForContextMenu(getExpandableListView());
	        }
        	findViewById(R.id.FILER_MULTI1).setOnClickListener( this );
        	// When button names are turned off, the label is cleared and the button gets a fixed
        	// height of 50 so it keeps a usable size without text.
        	if(profile.getshowButtonName()){
        		((Button)findViewById(R.id.FILER_MULTI1)).setText(R.string.arrangefiler_item1);
        	} else {
        		((Button)findViewById(R.id.FILER_MULTI1)).setText("");
        		((Button)findViewById(R.id.FILER_MULTI1)).setHeight(50);
        	}

	        findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
	        findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);

	} else {
        	// Callers other than 4 never see FILER_MULTI1; of them only mId 0, 1, 2 and 11 keep
        	// FILER_MULTI3, which opens the same selection screen.
        	findViewById(R.id.FILER_MULTI1).setVisibility(View.GONE);
        	findViewById(R.id.FilerSpacer1).setVisibility(View.GONE);
        	if (mId == 0 || mId == 2 || mId == 1 || mId == 11) {
	        	findViewById(R.id.FILER_MULTI3).setOnClickListener( this );
            	if(profile.getshowButtonName()){
            		((Button)findViewById(R.id.FILER_MULTI3)).setText(R.string.arrangefiler_item3);
            	} else {
            		((Button)findViewById(R.id.FILER_MULTI3)).setText("");
            		((Button)findViewById(R.id.FILER_MULTI3)).setHeight(50);
            	}
        	} else {
	        	findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
	        	findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);
        	}
        }
        // 昇順/降順設定取得
        this.isSortAsc=profile.getIsSortAsc();
        // ソートID設定取得
        this.sortId=profile.getSortId();

        // Loading starts only after the sort settings are read, because getFileInfo hands sortId
        // and isSortAsc to the sorter.
        getFileInfoWait(null);
    }

	/**
	 * Both getters look the view up by id on each call, so they follow whichever layout
	 * initializeData set last.
	 */
	private ExpandableListView getExpandableListView() {
		return (ExpandableListView)findViewById(R.id.list);
	}
	private GridView getGridView() {
		return (GridView)findViewById(R.id.grid);
	}

	/**
	 * Builds the rename, move and delete menu for a long-pressed row; it is registered only when
	 * mId is 4.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		View layout = null;
		if (isGrid) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			layout = info.targetView;
		} else {
			ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
			layout = info.targetView;
	        // Headers are built from the groups layout, which contains groupLayout; a target
	        // holding that view is a header and gets no menu.
	        LinearLayout groupLayout = (LinearLayout)layout.findViewById(R.id.groupLayout);
	        if(groupLayout != null) {
	        	menu.close();
	        	return;
	        }
		}


		TextView textSize = (TextView)layout.findViewById(R.id.text3);
		menu.setHeaderTitle( "" );
		// The text3 tag is TAG_DIR for folders and "" for files (set by the adapters), which picks
		// the folder or file wording of the rename item.
		if (textSize.getTag().toString().equals(TAG_DIR)) {
	        menu.add( 0, CONTEXT_MENU_CHANGENAME_ID, 0, R.string.filer_contextmenu_changefoldername);
		} else {
	        menu.add( 0, CONTEXT_MENU_CHANGENAME_ID, 0, R.string.filer_contextmenu_changefilename);
		}
        menu.add( 0, CONTEXT_MENU_MOVE_ID, 0, R.string.filer_contextmenu_move );
        menu.add( 0, CONTEXT_MENU_DELETE_ID, 0, R.string.filer_contextmenu_delete );
	}

	/**
	 * Each of the three items is deferred while a cache sync runs: the action is started from the
	 * wait dialog's dismiss listener, and the method returns true at once.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

	    switch (item.getItemId()) {
	        case CONTEXT_MENU_CHANGENAME_ID:
	        case CONTEXT_MENU_MOVE_ID:
	        case CONTEXT_MENU_DELETE_ID:

	        	// 作成処理中の場合
	        	if (createStatus != CREATE_STATUS_FINISH) {
	        		// Non-cancellable wait dialog; its dismissal is the only trigger for the
	        		// deferred action.
	        		final ProgressDialog pDialog = new ProgressDialog(thisActivity);
		            pDialog.setMessage(getString(R.string.MSG_WAITING));
		            pDialog.setCancelable(false);
		        	pDialog.setCanceledOnTouchOutside(false);
		            pDialog.show();
		        	pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        		@Override
						public void onDismiss(DialogInterface dialog) {
		        			onContextItemSelectedDetail(item);
		        		}
		        	});
		            // Worker that asks the sync to cancel and polls every 500 ms until the sync
		            // thread writes FINISH; requestCreateCancel is repeated on each pass and
		            // changes the state only while it is not FINISH.
		            Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
		            		// The NFC deny flag is raised only if it was down, and the finally
		            		// lowers it only in that case, so a flag already set elsewhere is left
		            		// as it was.
		            		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
		            		if (!isDenyNfc) {
		            			NFCAcceptedDialogActivity.setDenyNfc(true);
		            		}
		            		try {
		    	        		boolean firstLoop = true;
		    	        		while (createStatus != CREATE_STATUS_FINISH) {
		    	        			requestCreateCancel();
		    	        			if (firstLoop) {
		    	        				// Set once per wait, on the first pass; the sync thread
		    	        				// clears it again right after finishCreate.
		    	        				ConvertJpeg.forceClose = true;
		    	        				firstLoop = false;
		    	        			}
		    	        			try {
		    	        				Thread.sleep(500);
		    	        			} catch (InterruptedException ie) {
		    	        			}
		    	                }
		    	        	} finally {
		    	        		if (!isDenyNfc) {
		    	        			NFCAcceptedDialogActivity.setDenyNfc(false);
		    	        		}
		    	        	}
			        		// Dismissing here fires the dismiss listener, which then runs the
			        		// deferred action.
			        		pDialog.dismiss();
						}
		            });
		            t.start();

		        	return true;
	        	} else {
		        	// With no sync running the action runs straight away and its result is
		        	// returned.
		        	return onContextItemSelectedDetail(item);
	        	}

	        default:
	            return super.onContextItemSelected(item);
	    }
	}

	/**
	 * Dispatches to the three handlers; an unknown id falls through and counts as handled.
	 */
	private boolean onContextItemSelectedDetail(final MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_CHANGENAME_ID:
			return onContextItemSelectedChangeName(item);
		case CONTEXT_MENU_MOVE_ID:
			return onContextItemSelectedMove(item);
		case CONTEXT_MENU_DELETE_ID:
			return onContextItemSelectedDelete(item);
		default:
			break;
		}
		return true;
	}

	/**
	 * Shows a rename dialog for a long-pressed row and renames the real file or folder together
	 * with its cache folder. The positive button's listener is attached after show(), so a failed
	 * check writes an error into the dialog and leaves it open.
	 */
	@SuppressLint("InflateParams")
	private boolean onContextItemSelectedChangeName(final MenuItem item) {

        View layout = null;
        if (isGrid) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            layout = info.targetView;
        } else {
            ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)item.getMenuInfo();
            layout = info.targetView;
        }
		TextView textName = (TextView)layout.findViewById(R.id.text1);

        // The path tag holds the row's cache directory; ScanFileUtil maps it back to the real scan
        // file or folder.
        String realFilePath = (String)textName.getTag(R.id.path);
        File realFile = new File(realFilePath);

        final String oldName = textName.getText().toString();
        // Folders get an empty time text in getFileInfo, so any row with time text is treated as a
        // file; move and delete use the same test.
        boolean isFile = ((TextView)layout.findViewById(R.id.text2)).getText().toString().length() > 0 ? true : false;
        String realPath = (isFile) ? ScanFileUtil.getScandataFilepathFromCacheDirectory(realFile) : ScanFileUtil.getScandataDirectorypathFromCacheDirectory(realFile);
        final File realPathFile = new File(realPath);

    	// Files get the layout with a separate extension label, so only the base name is edited
    	// and the extension is kept.
    	LayoutInflater li = Common.getLayoutInflaterByVersion(this);
    	View v = null;
    	if (isFile) {
    		v = li.inflate( R.layout.input_dialog_extension, null);
    	} else {
    		v = li.inflate( R.layout.input_dialog, null);
    	}

    	final EditText edt = (EditText)v.findViewById( R.id.inputdialog_edittext );
        final TextView tvError = ( TextView )v.findViewById( R.id.inputdialog_textview );

        final TextView tvExtension = ( TextView )v.findViewById( R.id.inputdialog_extension );

        if (isFile) {
			// 名前 拡張子分け
			String baseName, extension;
			// Splits at the last dot. Example: "a.b.pdf" gives base "a.b" and extension ".pdf";
			// ".pdf" (dot first) gives an empty base, which the empty-input check then rejects;
			// "readme" gives no extension.
			int i = oldName.lastIndexOf(".");
			if (i == 0){
			    // 先頭が.の場合
				baseName = "";
				extension = oldName;
			} else if (i < 0) {
			    // 拡張子なし
				baseName = oldName;
				extension = "";
			} else {
				baseName = oldName.substring(0, i);
				extension = oldName.substring(i);
			}
			edt.setText(baseName);
	    	tvExtension.setText(extension);

		} else {
        	edt.setText(oldName);
        }
    	// 選択状態
    	edt.selectAll();

    	// ダイアログを生成
		final AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

		if (isFile) {
			builder.setTitle(R.string.inputdialog_changefilenametitle);
		} else {
			builder.setTitle(R.string.inputdialog_changefoldernametitle);
		}
		builder.setView(v);

    	// A null listener here plus the override below stops the dialog from closing by itself on
    	// the positive button.
    	builder.setPositiveButton( R.string.inputdialog_changenamepositivebutton, null);
		builder.setNegativeButton(R.string.inputdialog_negativebutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		final AlertDialog dlg = builder.create();
		dlg.show();
		dlg.setCanceledOnTouchOutside( false );
        Common.setWidthOfAlertDialog(dlg);

    	final boolean bisFile = isFile;
        // Validation and rename run here; each early return leaves the dialog open with tvError
        // set, and only success or an unchanged name dismisses it.
        dlg.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				tvError.setText( "" );
				String newName = "";
				int status = 0;
				String errMessage = "";
				if (bisFile) {
					newName = edt.getText().toString() + tvExtension.getText().toString();
					// An empty base name is reported as status 1 before checkFileName sees the
					// joined name, since the extension alone would pass it.
					if (edt.getText().toString().length() <= 0) {
						status = 1;
					} else {
						status = checkFileName( newName );
					}
					errMessage = getString( R.string.SUBMSG_FILENAME_ERR );
				} else {
					newName = edt.getText().toString();
					status = checkFolderName( newName );
					errMessage = getString( R.string.SUBMSG_FOLDERNAME_ERR );
				}
				String retMessage = "";
				// An unchanged name closes the dialog without touching any file and without
				// reloading.
				if (oldName.equals(newName)) {
					dlg.dismiss();
					return;
				} else if (status > 0) {
					// Status codes come from checkFileName or checkFolderName: 1 empty, 3
					// forbidden character, 5 too long, 103 emoji.
					switch ( status ) {
					 case 1:
						 //文字列未入力チェック
						 retMessage = String.format( getString( R.string.MSG_REQUIRED_ERR ), errMessage );
						break;
					 case 3:
						 //ファイルフォルダのパスに使用不可な文字
						 retMessage = String.format( getString( R.string.MSG_CHAR_TYPE_PATH_ERR ), errMessage );
						 break;
					 case 5:
						 // 指定文字以内チェック
						 retMessage = String.format( getString( R.string.MSG_FILEFOLDER_LENGTH_ERR ), errMessage );
						 break;
					 case 103:
						 //絵文字
						 retMessage = String.format( getString( R.string.MSG_CHAR_TYPE_ERR ), errMessage, getString(R.string.SUBMSG_EMOJI) );
			        break;
					}
					tvError.setText( retMessage );
					return;
				} else {

					// The new path lies in the same parent folder as the real item; the separator
					// is added only when missing, since a root parent already ends with one.
					String path = realPathFile.getParent();
					if (!path.endsWith(File.separator)) {
						path += File.separator;
					}

					File newRealPathFile = new File(path + newName);
					// An existing item with the new name stops the rename before anything on disk
					// changes.
					if (newRealPathFile.exists()) {

						if (bisFile) {
							retMessage = String.format( getString( R.string.MSG_EXISTS_FILENAME_ERR ), errMessage );
						} else {
							retMessage = String.format( getString( R.string.MSG_EXISTS_FOLDERNAME_ERR ), errMessage );
						}
						tvError.setText( retMessage );
						return;
					}
					// 旧ファイル
					File oldRealPathFile = new File(path + oldName);
					boolean error = true;

					try {
						if (bisFile) {
							// An empty string means no cache folder was found; then only the real
							// file is moved at the end.
							String oldCacheFilesDir = ScanFileUtil.getCacheFileDirectoryFromScanData(oldRealPathFile);
							if (!"".equals(oldCacheFilesDir)) {
								File oldCacheFile = new File(oldCacheFilesDir);
								// The cache folder name is split on "-" and its first part kept as
								// the prefix of the new name; the -1 limit keeps trailing empty
								// parts.
								String[] oldCacheNameList = oldCacheFile.getName().split("-", -1);

								// Stem of the old name: every dot-separated part but the last,
								// joined again with dots; with no dot the whole name is the stem.
								String[] oldNameList = oldRealPathFile.getName().split("\\.", -1);
								String oldNameWithoutExt = oldNameList[0];
								for (int i = 1; i < oldNameList.length - 1; i++) {
									oldNameWithoutExt += "." + oldNameList[i];
								}

								String[] newNameList = newRealPathFile.getName().split("\\.", -1);
								String newNameWithoutExt = newNameList[0];
								for (int i = 1; i < newNameList.length - 1; i++) {
									newNameWithoutExt += "." + newNameList[i];
								}

								// New cache folder name: old prefix, "-", new stem, and "-" plus
								// the extension when there is one. Example: prefix P and new name
								// "a.b.pdf" give "P-a.b-pdf"; "readme" gives "P-readme".
								String newCacheName = oldCacheNameList[0] + "-" + newNameList[0];
								for (int i = 1;i<newNameList.length -1 ;i++){
									newCacheName+="." + newNameList[i];
								}
								if (newNameList.length > 1) { // 拡張子がある場合
									newCacheName += "-" + newNameList[newNameList.length - 1]; //拡張子追加
								}
								// The folder is renamed before its contents, so every path below
								// is built inside newCacheFile.
								String newCacheFilesDir = oldCacheFile.getParent() + File.separator + newCacheName;

								File newCacheFile = new File(newCacheFilesDir);
								// キャッシュフォルダ名変更
								oldCacheFile.renameTo(newCacheFile);


								String oldFileName;
								String newFileName;

								// The text file is the stem plus ".txt"; a name without a dot uses
								// the bare stem instead.
								if (oldNameList.length > 1) {
									oldFileName = oldNameWithoutExt + ".txt";
								} else {
									oldFileName = oldNameWithoutExt;
								}
								if (newNameList.length > 1) {
									newFileName = newNameWithoutExt + ".txt";
								} else {
									newFileName = newNameWithoutExt;
								}
								// Each artifact is renamed only if it exists, so a cache folder
								// lacking some of them is still handled.
								File oldOcrFile = new File(newCacheFile.getAbsolutePath() + File.separator + oldFileName);
								File newOcrFile = new File(newCacheFile.getAbsolutePath() + File.separator + newFileName);
								if (oldOcrFile.exists()) {
									oldOcrFile.renameTo(newOcrFile);
								}
								// Thumbnail
								oldFileName = oldNameWithoutExt + ".png";
								newFileName = newNameWithoutExt + ".png";
								File oldThumbFile = new File(newCacheFile.getAbsolutePath() + File.separator + "thumbnail/" + oldFileName);
								File newThumbFile = new File(newCacheFile.getAbsolutePath() + File.separator + "thumbnail/" + newFileName);
								if (oldThumbFile.exists()) {
									oldThumbFile.renameTo(newThumbFile);
								}
								// スキャンデータ(.pdfなど)
								File oldScanDataFile = new File(newCacheFile.getAbsolutePath() + File.separator + oldRealPathFile.getName());
								File newScanDataFile = new File(newCacheFile.getAbsolutePath() + File.separator + newRealPathFile.getName());
								if (oldScanDataFile.exists()) {
									oldScanDataFile.renameTo(newScanDataFile);
								}
								// PreviewFile
								oldFileName = oldNameWithoutExt + ".jpg";
								newFileName = newNameWithoutExt + ".jpg";
								File oldPreviewFile = new File(newCacheFile.getAbsolutePath() + File.separator + oldFileName);
								File newPreviewFile = new File(newCacheFile.getAbsolutePath() + File.separator + newFileName);
								if (oldPreviewFile.exists()) {
									oldPreviewFile.renameTo(newPreviewFile);
								}
								// PrintFile
								oldFileName = oldNameWithoutExt + ".jpg";
								newFileName = newNameWithoutExt + ".jpg";
								File oldPrintFile = new File(newCacheFile.getAbsolutePath() + File.separator + "PrintFile/" + oldFileName);
								File newPrintFile = new File(newCacheFile.getAbsolutePath() + File.separator + "PrintFile/" + newFileName);
								if (oldPrintFile.exists()) {
									oldPrintFile.renameTo(newPrintFile);
								}
								// HTMLFile
								oldFileName = oldNameWithoutExt + ".html";
								newFileName = newNameWithoutExt + ".html";
								File oldHtmlFile = new File(newCacheFile.getAbsolutePath() + File.separator + oldFileName);
								File newHtmlFile = new File(newCacheFile.getAbsolutePath() + File.separator + newFileName);
								if (oldHtmlFile.exists()) {
									oldHtmlFile.renameTo(newHtmlFile);
								}

								// .htmlファイルが存在するかチェック
								newFileName = newNameWithoutExt + ".html";
								File htmlFileExistCheckFile = new File(newCacheFile.getAbsolutePath() + File.separator + newFileName);
								// HTML is rebuilt only when an HTML file is present and the new
								// name is a JPEG or PNG; for other types the renamed HTML stays as
								// it is.
								if (htmlFileExistCheckFile.exists()) {
									Common.FILE_TYPE filetype = Common.checkFiletype(newRealPathFile.getName());
									if (filetype == Common.FILE_TYPE.JPEG
											|| filetype == Common.FILE_TYPE.PNG) {

										String targetFilePath = null;

										// .jpg/.pngの場合のみhtml作成
										if (filetype == Common.FILE_TYPE.JPEG) {
											// A JPEG is used directly; a PNG uses the converted
											// "<stem>.jpg" in the cache folder.
											targetFilePath = newCacheFile.getAbsolutePath() + File.separator + newRealPathFile.getName();
										} else {

											String convertedFileName = newNameWithoutExt + ".jpg";
											targetFilePath = newCacheFile.getAbsolutePath() + File.separator + convertedFileName;
										}

										File file = new File(targetFilePath);
										if (file.exists()) {
											ArrayList<String> convertPathList = new ArrayList<String>();
											convertPathList.add(targetFilePath);

											// The old HTML is deleted and written again from the
											// single image path; a non-zero result becomes an
											// IOException, which goes to the error message and
											// skips the move of the real file.
											FileControl.delete(htmlFileExistCheckFile);// 古いHTMLを削除
											if (CreateHtml.createHtmlFileForSplit(htmlFileExistCheckFile.getAbsolutePath(), convertPathList) != 0) {
												throw new IOException();
											}
										}
									}
								}
							}
						} else {

							// For folders only the matching cache folder is renamed, and only if
							// it exists; the real folder is moved below.
							String oldCacheDirectorysDir = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(oldRealPathFile);
							String newCacheDirectorysDir = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(newRealPathFile);
							File oldCacheDirectorys = new File(oldCacheDirectorysDir);
							File newCacheDirectorys = new File(newCacheDirectorysDir);
							if (oldCacheDirectorys.exists()) {
								oldCacheDirectorys.renameTo(newCacheDirectorys);
							}

						}
						// The real item is renamed last; an exception from here or from any step
						// above shows the failure message and keeps the dialog open.
						FileControl.move(oldRealPathFile, newRealPathFile.getAbsolutePath());
						error = false;
					} catch (Exception e) {
						error = true;
					}
					if (error){
						if (bisFile) {
							retMessage = getString( R.string.MSG_CHANGENAME_FILENAME_ERR );
						} else {
							retMessage = getString( R.string.MSG_CHANGENAME_FOLDERNAME_ERR );
						}
						tvError.setText( retMessage );
						return;
					}


					// The results are searched again with a completion message, which
					// getFileInfoWait shows when its progress dialog closes.
					dlg.dismiss();
					if (bisFile) {
						getFileInfoWait(getString( R.string.MSG_CHANGENAME_FILENAME_COMPLETE ));
					} else {
						getFileInfoWait(getString( R.string.MSG_CHANGENAME_FOLDERNAME_COMPLETE ));
					}
				}
			}
		});
		return true;
	}
    /**
     * Opens MoveFilerActivity for the long-pressed item with the real folder and one-element
     * arrays of the item's real path and its folder tag; the reload happens in onActivityResult.
     */
    private boolean onContextItemSelectedMove(final MenuItem item) {
    	// 選択されたリスト
        View layout = null;
        if (isGrid) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            layout = info.targetView;
        } else {
            ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)item.getMenuInfo();
            layout = info.targetView;
        }

        TextView textName = (TextView)layout.findViewById(R.id.text1);
        String createPath = (String)textName.getTag(R.id.path);
        File createFile = new File(createPath);

        String path = null;
        boolean isFile = ((TextView)layout.findViewById(R.id.text2)).getText().toString().length() > 0 ? true : false;
        if (isFile) {
            // ファイルパスを取得
            path = ScanFileUtil.getScandataFilepathFromCacheDirectory(createFile);
        } else {
        	path = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(createFile);
        }

		// The text3 tag (TAG_DIR or "") tells the move screen whether the path is a folder.
		TextView textDirFlg = (TextView)layout.findViewById(R.id.text3);
		String dirFlg = textDirFlg.getTag().toString();

		String[] pathes = new String[] { path };
		String[] tags = new String[] { dirFlg };

		// インテントを生成
		Intent intent = new Intent( this, MoveFilerActivity.class );
		// インテントにキーと値を設定
		intent.putExtra( "movefilerrealfilesdir", realFilesDir);
		intent.putExtra("pathes", pathes);
		intent.putExtra("dirtags", tags);

		// アクティビティを呼び出す
		startActivityForResult(intent, MOVE_SELECT);

        return true;
	}
	/**
	 * Asks for confirmation and deletes the real file or folder behind the long-pressed row.
	 */
	private boolean onContextItemSelectedDelete(final MenuItem item) {
		// 選択されたリスト
        View layout = null;
        if (isGrid) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            layout = info.targetView;
        } else {
            ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)item.getMenuInfo();
            layout = info.targetView;
        }

        TextView textName = (TextView)layout.findViewById(R.id.text1);
        String createPath = (String)textName.getTag(R.id.path);
        File createFile = new File(createPath);

        boolean isFile = ((TextView)layout.findViewById(R.id.text2)).getText().toString().length() > 0 ? true : false;
        String realPath = (isFile) ? ScanFileUtil.getScandataFilepathFromCacheDirectory(createFile) : ScanFileUtil.getScandataDirectorypathFromCacheDirectory(createFile);
        final File realPathFile = new File(realPath);

		//選択のダイアログを表示
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		if (isFile) {
			adb.setMessage(String.format(getString( R.string.MSG_DEL_ANY_CONFIRM), getString( R.string.SUBMSG_FILE )));
		} else {
			adb.setMessage(String.format(getString( R.string.MSG_DEL_ANY_CONFIRM), getString( R.string.SUBMSG_FOLDER )));
		}
		adb.setCancelable( false );
		// As in the rename dialog, the positive button gets its listener after show, so a failed
		// delete can keep the dialog open.
		adb.setPositiveButton(getString(R.string.deletedialog_positivebutton), null);
		adb.setNegativeButton(getString(R.string.deletedialog_negativebutton), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final AlertDialog dlg =  adb.show();
		dlg.setCanceledOnTouchOutside( false );

		dlg.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// On failure an alert appears over the still-open confirmation; on success it
					// closes and the results are searched again with a completion message.
					FileControl.delete(realPathFile);
				} catch(Exception e) {
					Common.showSimpleAlertDialog(getString( R.string.MSG_DEL_ERR ),DetailSearchFilerActivity.this);
					return;
				}
				dlg.dismiss();
				getFileInfoWait(getString( R.string.MSG_DEL_COMPLETE ));
			}
		});

		return true;
	}

	/**
	 * Runs the cache work found by the last search on a worker thread: deletes the entries in fs's
	 * delete lists, builds cache data for each folder in its add list and refreshes the icon of
	 * each one whose thumbnail now exists. Each loop checks for CANCEL before each item and stops
	 * early; finishCreate follows either way.
	 */
	private void synchronizeCacheDirectory() {
		// Marks the sync as running before the thread starts. From here on every user action
		// waits in a cancel loop until the thread writes FINISH at the end.
		createStatus = CREATE_STATUS_DOING;
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				// Folders are handled in reverse string order, e.g. "a", "c", "b" become "c", "b",
				// "a".
				List<String> cacheDirecotryList = fs.getAddFileList();
				Collections.sort(cacheDirecotryList, new Comparator<String>(){
					@Override
					public int compare(String lhs, String rhs) {
						return rhs.compareTo(lhs);
					}
				});

        		// Delete failures are ignored so that one bad entry does not stop the others.
        		for(String delFile : fs.getDelFileList()) {
        	        if (createStatus == CREATE_STATUS_CANCEL) {
        	            break;
        	        }
        			try {
        				FileControl.delete(new File(delFile));
					} catch (Exception e) {
					}
        		}

				for (String delDir : fs.getDelDirList()) {
	        	        if (createStatus == CREATE_STATUS_CANCEL) {
	        	            break;
	        	        }
	            			try {
	            				FileControl.delete(new File(delDir));
						} catch (Exception e) {
						}
	        	}

				for (final String cacheDirectoryName : cacheDirecotryList) {
        	        if (createStatus == CREATE_STATUS_CANCEL) {
        	            break;
        	        }

        	        // キャッシュ情報作成
        	        final File cacheDirec = new File(cacheDirectoryName);
			        // Entries that are gone or are plain files are skipped.
			        if (!cacheDirec.exists() || cacheDirec.isFile()) {
			        	continue;
			        }
					File scanFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDirec));

					int[] error = {0};
        	        // FileControl.createTemp returns the path of a temp file made from the scan
        	        // file; null means none, and then the update-date file is not written either.
        	        String scanTempPath = FileControl.createTemp(scanFile,false, false, cacheDirec.getAbsolutePath(), thisActivity, error, false, true);

        	        if (scanTempPath != null) {
                			try {
                				Common.FILE_TYPE scanFiletype =  Common.checkFiletype(scanTempPath);
                				// Only a JPEG temp file is kept; any other type is deleted
                				// straight away.
                				if (scanFiletype != Common.FILE_TYPE.JPEG) {
                					FileControl.delete(new File(scanTempPath));
                				}
								FileControl.createUpdatedateFile(scanFile,cacheDirec);
							} catch (Exception e) {
							}
        	        }

					// サムネイルが存在すれば表示を更新する
					try {
						// The icon is refreshed only if a thumbnail file now exists, and that view
						// work is posted to the handler.
						File thumbnailFile = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirec));
						if (thumbnailFile.exists()) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									ImageView iconImageView = null;
									if (isGrid) {
										// Each row's ImageView is tagged with its cache path in
										// the adapters, so it is found by the same string; a row
										// with no current view gives null and is skipped.
										iconImageView = (ImageView)mGrid.findViewWithTag(cacheDirectoryName);
									} else {
										iconImageView = (ImageView)mList.findViewWithTag(cacheDirectoryName);
									}
									if (iconImageView != null) {
										// サムネイルImageView
										PictureCtrl pic= new PictureCtrl();
										Bitmap bmp = pic.getThumbnailBMP(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirec));
										if (bmp != null) {
											iconImageView.setImageBitmap(bmp);
										} else {
											Common.setFileIcon(iconImageView, Common.checkFiletype(ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDirec)));
										}
									}
								}
							});
						}
					} catch (Exception e) {
					}

				}
		        // Reached after a normal end or a cancel; it releases the wait loops, and the
		        // forceClose flag they raised is cleared right after.
		        finishCreate();
		        ConvertJpeg.forceClose = false;
			}
		});
		t.start();

	}

	/**
	 * Cancels the last toast so it does not linger over another activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Shows a wait dialog while getFileInfo runs on a worker thread. When the dialog closes, a
	 * non-empty msg is shown in an alert and a toast warns if the search reported files it could
	 * not add.
	 */
	private void getFileInfoWait(final String msg) {
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
    	pDialog.setCanceledOnTouchOutside(false);
    	pDialog.show();
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	@Override
			public void onDismiss(DialogInterface dialog) {
                // Callers pass null for a plain reload, and then no alert appears.
                if (msg != null && msg.length() > 0) {
                	Common.showSimpleAlertDialog(msg,DetailSearchFilerActivity.this);
        		}
        		if (fs != null) {
    				List<String> failFileList = fs.getAddFailFileList();
    				if (failFileList != null && failFileList.size() > 0) {
    					toast = Toast.makeText(thisActivity, getString(R.string.MSG_DONOTVIEW_FILE,getString(R.string.filename_title)), Toast.LENGTH_SHORT);
    					toast.show();
    				}
        		}
        	}
        });
        // Same NFC save-and-restore as in the wait loops; the 500 ms pause comes before the search
        // starts.
        Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
        		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
        		if (!isDenyNfc) {
        			NFCAcceptedDialogActivity.setDenyNfc(true);
        		}
        		try {
        			try {
        				Thread.sleep(500);
        			} catch (InterruptedException ie) {
        			}
					getFileInfo();
	        	} finally {
	        		if (!isDenyNfc) {
	        			NFCAcceptedDialogActivity.setDenyNfc(false);
	        		}
	        	}
        		// Runs once getFileInfo returns, including when the search threw and nothing was
        		// shown.
        		pDialog.dismiss();
			}
        });
        t.start();

	}

	/**
	 * Runs the saved search into a new FileControl on the calling worker thread, sorts its folder
	 * list, posts the view building to the handler and then starts synchronizeCacheDirectory. The
	 * posted code may run after this method returns and reads directorySize, size and fs then.
	 */
	private void getFileInfo() {

		// The session entry for the key supplies the keyword and every filter of the search.
		final FileSearchSessionData fileSearchSessionData = FileSearchSession.getInstance().getFileSearchSessionDataMap().get(fileSearchSessionDataKey);

		final String homePath;
        String cacheFilesHomeDir;

        final String filePathPrefix;
		// The storage choice saved in preferences picks the home folder, the cache home and the
		// prefix shown before the path.
		if (SaveDomainData.getIsFilerSdCardDirectory(getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE))) {
        	homePath = PathConstants.DIR_SDCARD_HOME;
        	cacheFilesHomeDir = PathConstants.DIR_SCANDATA;
        	filePathPrefix = getString(R.string.filepathprefix_sdcard) + " ";
		} else {
        	homePath = PathConstants.DIR_INNER_HOME;
        	cacheFilesHomeDir = PathConstants.DIR_SCANDATA_INNER;
        	filePathPrefix = getString(R.string.filepathprefix_inner) + " ";
		}
        fs = new FileControl(cacheFilesHomeDir);
        fs.setExtension(  getString( R.string.unit_byte ), getString( R.string.unit_kb ), getString( R.string.unit_mb ), getString( R.string.unit_gb ) );

		// If the search throws, the method returns without posting anything or starting a sync, so
		// the previous view stays on screen.
		try {
			fs.fileSearchFilter(realFilesDir,cacheFilesDir, fileSearchSessionData.getSearchString(), fileSearchSessionData.getIncludeSubFolder(), fileSearchSessionData.getFilterFolder(), fileSearchSessionData.getFilterPdf(), fileSearchSessionData.getFilterTiff(), fileSearchSessionData.getFilterImage(), fileSearchSessionData.getFilterOffice());
		} catch (Exception e) {
			return;
		}
		// フォルダリストをフォルダ名で昇順or降順にsort
		if(isSortAsc){
		// Folders are sorted by their last path part only, ascending or descending; files are
		// ordered later by FileSortUtil.
		Collections.sort(fs.getNowDirList(), new Comparator<String>(){

			@Override
			public int compare(String lhs, String rhs) {
		        File dirL = new File(lhs);
		        File dirR = new File(rhs);
		        return dirL.getName().compareTo(dirR.getName());
			}
		});
		} else {
			Collections.sort(fs.getNowDirList(), new Comparator<String>(){

				@Override
				public int compare(String lhs, String rhs) {
			        File dirL = new File(lhs);
			        File dirR = new File(rhs);
			        if (dirL.getName().compareTo(dirR.getName()) < 0) {
						return 1;
					}
			        if (dirL.getName().compareTo(dirR.getName()) > 0) {
						return -1;
					}
			        return 0;
				}
			});

		}
		// Read after sorting; the posted code sizes every array from directorySize + size.
		directorySize = fs.getNowDirList().size();

    	final int size = fs.getListSize2();

    	// handerを使用してUIの変更処理を実施
        mHandler.post( new Runnable() {
			@Override
			public void run() {
		        // The home path is cut off the front of realFilesDir and a leading "/" is added if
		        // missing, so the home folder itself shows as "/".
		        String path = realFilesDir.substring(homePath.length());
		        String startPath = "/";
		        if (!path.startsWith(startPath)) {
		        	path = startPath + path;
		        }
				((TextView)findViewById(R.id.FilerPath)).setText(filePathPrefix + path);
		        setTitle(String.format(getString(R.string.search_title), "\"" + fileSearchSessionData.getSearchString() + "\"", directorySize + size ));
		        // FILER_MULTI3 is usable only when at least one file was found; folders alone
		        // leave it disabled.
		        findViewById(R.id.FILER_MULTI3).setEnabled(size != 0 ? true : false);

		        // リストが無い場合
				if (directorySize + size == 0) {
			        // With no results the view is hidden, FILER_MULTI1 disabled and a toast shown;
			        // no adapter is built, so the old one stays attached but hidden.
			        if (isGrid) {
			    		getGridView().setVisibility(GridView.INVISIBLE);
			        } else {
				        getExpandableListView().setVisibility(ExpandableListView.INVISIBLE);
			        }
					findViewById(R.id.FILER_MULTI1).setEnabled(false);

					toast = Toast.makeText(thisActivity, R.string.MSG_NO_FILE, Toast.LENGTH_SHORT);
					toast.show();

					return;
				}
		        if (isGrid) {
		        	getGridView().setVisibility(GridView.VISIBLE);
		        } else {
		        	getExpandableListView().setVisibility(ExpandableListView.VISIBLE);
		        }
				findViewById(R.id.FILER_MULTI1).setEnabled(true);

				// 表示データ設定
		        mTime = new String[directorySize + size];
		        // All arrays are rebuilt on each search; mChildIndex is square, total by total, so
		        // any group row can hold every item.
		        mTitle = new String[directorySize + size];
		        mSize = new String[directorySize + size];
		        mPath = new String[directorySize + size];

		        mChildIndex = new int[directorySize + size][directorySize + size];
		        mGroupIndex = new int[directorySize + size];
		        mChildCount = new int[directorySize + size];
		        isGroupExpand = new boolean[directorySize + size];

		        // Folder slots come first, each with the folder label as title, a blank time and
		        // TAG_DIR as size, so the folders sit together under one title and group together
		        // in list mode.
		        for (int i = 0; i < directorySize; i++) {
		        	mTitle[i] =  getString(R.string.SUBMSG_FOLDER);
		        	mTime[i] = "";
		        	mPath[i] = fs.getNowDirList().get(i);
		            mSize[i] = TAG_DIR;
				}

				// FileSortUtil.fileSortResult gets the counts, fs, the arrays and the sort
				// settings, and the entries after the folders are read as filled once it returns.
				FileSortUtil.fileSortResult(directorySize, size, fs, mTitle, mTime, mPath, mSize, sortId,isSortAsc, thisActivity);

				// 取得ファイル数
				int len = mTitle.length;
				Log.d("FILER", "len :" + String.valueOf(len));

		        // グループ作成
		 		// 取得日時毎にテーブルを作成する
				if (isGrid) {
					// Grid mode shows one flat sequence: row 0 of mChildIndex becomes 0, 1, 2,
					// ..., so a grid position equals the item index.
					int count = 0;
					for (int i = 0; i < len; i++) {
						mChildIndex[0][count] = i;
						count++;
					}
			        // アダプタ作成
			        adapter_g = new GridAddImageAdapter(thisActivity);
			        mGrid = getGridView();
					mGrid.setAdapter(adapter_g);

			        // A grid click waits out a running sync like the menu handlers and then opens
			        // a folder with startNextDirectory or a file with startNextActivity.
			        mGrid.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
		        	    	// 作成処理中の場合
		        	    	if (createStatus != CREATE_STATUS_FINISH) {
		        	    		// Same wait-and-cancel loop as in onContextItemSelected; opening
		        	    		// the item is deferred until the sync reports FINISH.
		        	    		final ProgressDialog pDialog = new ProgressDialog(thisActivity);
		        	            pDialog.setMessage(getString(R.string.MSG_WAITING));
		        	            pDialog.setCancelable(false);
		        	        	pDialog.setCanceledOnTouchOutside(false);
		        	            pDialog.show();
		        	        	pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        	        		@Override
									public void onDismiss(DialogInterface dialog) {
		        	    				// Folder or file is decided from mSize when the dialog
		        	    				// closes, using the position captured at the click.
		        	    				if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
		        	    					startNextDirectory(v);
			        	                } else {
			        	                	startNextActivity(v);
			        	                }
		        	        		}
		        	        	});
		        	            Thread t = new Thread(new Runnable() {
		        					@Override
		        					public void run() {
		        	            		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
		        	            		if (!isDenyNfc) {
		        	            			NFCAcceptedDialogActivity.setDenyNfc(true);
		        	            		}
		        	            		try {
		        	    	        		boolean firstLoop = true;
		        	    	        		while (createStatus != CREATE_STATUS_FINISH) {
		        	    	        			requestCreateCancel();
		        	    	        			if (firstLoop) {
		        	    	        				ConvertJpeg.forceClose = true;
		        	    	        				firstLoop = false;
		        	    	        			}
		        	    	        			try {
		        	    	        				Thread.sleep(500);
		        	    	        			} catch (InterruptedException ie) {
		        	    	        			}
		        	    	                }
		        	    	        	} finally {
		        	    	        		if (!isDenyNfc) {
		        	    	        			NFCAcceptedDialogActivity.setDenyNfc(false);
		        	    	        		}
		        	    	        	}
		        		        		pDialog.dismiss();
		        					}
		        	            });
		        	            t.start();


		        	    	} else {
								// グループの位置から子の位置を割り出す
								if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
									// ２階層目に該当する場合のファイルリスト
									startNextDirectory(v);
								} else {
			        	        	startNextActivity(v);
								}
							}
							// The scroll position is saved on every click, deferred or not, so the
							// rebuild after the child screen returns can restore it.
							savedPosition = mGrid.getFirstVisiblePosition();
				        	savedPositionY = getGridViewTop(mGrid);
						}
			        });
			        // Grid mode has no groups; all flags are set true so the delete screen
			        // receives a fully expanded state.
			        for (int index = 0; index < mGroupIndex.length; index++) {
			        	isGroupExpand[index] = true;
					}
				} else {
			        // アダプタ作成
			        int count = 0;
					// Groups are runs of adjacent items with the same title, compared without
					// case. Example: titles F, F, A, A, B give mGroupIndex 0, 2, 4, mChildCount 2,
					// 2, 1 and mGoupCount 3. Equal titles that are not adjacent form separate
					// groups.
					String oldTime = "";
					int j = 0;
					while (j < len && !mTitle[j].equalsIgnoreCase(oldTime)) {

						oldTime = mTitle[j];
						mGroupIndex[count] = j;
						Log.d("FILE", "TIME:" + oldTime + "***** cnt:  +++++++++++++++++++++++++++++++++++++++++");
						// 選択したテーブルのグループの配列数を取得
						int childCount = 0;
						// The inner loop moves j to the end of the current run; the break at len
						// closes the last group.
						while (mTitle[j].equalsIgnoreCase(oldTime)) {

							mChildIndex[count][childCount] = j;
							childCount++;
							mChildCount[count] = childCount;

							j++;
							if (j >= len) {
								break;
							}

						}
						count++;
						mGoupCount = count;
					}

					adapter = new ExpandableListAddImageAdapter(thisActivity);
			        mList = getExpandableListView();
			        mList.setAdapter(adapter);
			        // A collapsed group is expanded again at once, so every group stays open.
			        mList.setOnGroupCollapseListener(new OnGroupCollapseListener() {
						@Override
						public void onGroupCollapse(int groupPosition) {
							mList.expandGroup(groupPosition);
						}
			        });
			        // Same flow as the grid click, with the item found through
			        // mChildIndex[groupPosition][position].
			        mList.setOnChildClickListener(new OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent, final View v,final int groupPosition, final int position, long id) {
		        	    	// 作成処理中の場合
		        	    	if (createStatus != CREATE_STATUS_FINISH) {
		        	    		final ProgressDialog pDialog = new ProgressDialog(thisActivity);
		        	            pDialog.setMessage(getString(R.string.MSG_WAITING));
		        	            pDialog.setCancelable(false);
		        	        	pDialog.setCanceledOnTouchOutside(false);
		        	            pDialog.show();
		        	        	pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        	        		@Override
									public void onDismiss(DialogInterface dialog) {
		        	    				if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][position]])) {
		        	    					startNextDirectory(v);
			        	                } else {
			        	                	startNextActivity(v);
			        	                }
		        	        		}
		        	        	});
		        	            Thread t = new Thread(new Runnable() {
		        					@Override
		        					public void run() {
		        	            		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
		        	            		if (!isDenyNfc) {
		        	            			NFCAcceptedDialogActivity.setDenyNfc(true);
		        	            		}
		        	            		try {
		        	    	        		boolean firstLoop = true;
		        	    	        		while (createStatus != CREATE_STATUS_FINISH) {
		        	    	        			requestCreateCancel();
		        	    	        			if (firstLoop) {
		        	    	        				ConvertJpeg.forceClose = true;
		        	    	        				firstLoop = false;
		        	    	        			}
		        	    	        			try {
		        	    	        				Thread.sleep(500);
		        	    	        			} catch (InterruptedException ie) {
		        	    	        			}
		        	    	                }
		        	    	        	} finally {
		        	    	        		if (!isDenyNfc) {
		        	    	        			NFCAcceptedDialogActivity.setDenyNfc(false);
		        	    	        		}
		        	    	        	}
		        		        		pDialog.dismiss();
		        					}
		        	            });
		        	            t.start();
		        	    	} else {
								// グループの位置から子の位置を割り出す
								if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][position]])) {
									startNextDirectory(v);
								} else {
		        	        	startNextActivity(v);
								}
							}
			        	    savedPosition = mList.getFirstVisiblePosition();
			        	    savedPositionY = getListViewTop(mList);
							// Returning false leaves the click to the list's default handling.
							return false;
						}
			        });
			        // Every group is expanded once the adapter is set and marked open for the
			        // delete screen.
			        for (int index = 0; index < mGroupIndex.length; index++) {
						// 指定した階層を閉じる,展開する
						getExpandableListView().expandGroup(index);
						isGroupExpand[index] = true;

					}
				}
		    	// The saved position is applied once and then cleared, so later rebuilds start at
		    	// the top unless a new position is saved.
		    	if (savedPosition >= 0) {
			        if (isGrid) {
			        	getGridView().setSelection(savedPosition);//リストの現在のポジションにsetSelectionする
			        } else {
				    	getExpandableListView().setSelectionFromTop(savedPosition,savedPositionY);//リストの現在のポジションにsetSelectionする
			        }
			        savedPosition = -1;
		    	}

			}
        });

        // キャッシュディレクトをチェック
        synchronizeCacheDirectory();

	}

    /**
     * Saves the scroll position and the search context so that initializeData can restore them
     * after recreation.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
    	super.onSaveInstanceState(outState);

    	if (isGrid) {
    		GridView grid = getGridView();
        	savedPosition = grid.getFirstVisiblePosition();
        	savedPositionY = getGridViewTop(grid);
    	} else {
    		ListView list = getExpandableListView();
        	savedPosition = list.getFirstVisiblePosition();
        	savedPositionY = getListViewTop(list);
    	}
    	outState.putInt("lvFirstVisiblePosition", savedPosition);
    	outState.putInt("lvGetTop", savedPositionY);
        outState.putString("realFilesDir", realFilesDir);
        outState.putString("cacheFilesDir", cacheFilesDir);
        outState.putString("fileSearchSessionDataKey", fileSearchSessionDataKey);
    }

    /**
     * Pixel offset of the first child's top, 0 when nothing is laid out; paired with the first
     * visible position for setSelectionFromTop.
     */
    private int getListViewTop(ListView list) {
    	int y = 0;
    	if (list.getChildCount() > 0) {
    		View view = list.getChildAt(0);
    		y = view.getTop();
    	}
    	return y;

    }
    private int getGridViewTop(GridView grid) {
    	int y = 0;
    	if (grid.getChildCount() > 0) {
    		View view = grid.getChildAt(0);
    		y = view.getTop();
    	}
    	return y;

    }
    /**
     * 次のディレクトリ一覧へ
     * @param view
     */
    private void startNextDirectory(final View view) {
        // Opens FilerActivity on the folder: the real folder comes from the row's cache path
        // through ScanFileUtil, and the cache path itself goes along as cacheFilesDir.
        TextView textName = (TextView)view.findViewById(R.id.text1);
        String createPath = (String)textName.getTag(R.id.path);
        // ファイルパスを取得
        String realFilesData = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(createPath));

        Intent intent = new Intent( this, FilerActivity.class );
        // インテントにキーと値を設定
        intent.putExtra( "type", mId );
        intent.putExtra("realFilesDir", realFilesData );
        intent.putExtra("cacheFilesDir", createPath );
        intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);
        startActivityForResult( intent , FILER );
        return;
    }

    /**
     * 前の画面に戻る
     */
    private void startPreviousView() {
        // Hands back RESULT_CANCELED with the intent this screen was started with.
        setResult( RESULT_CANCELED, this.getIntent() );
		finish();
        return;
    }

    /**
     * 次の画面を開く
     * @param view
     */
    private void startNextActivity(final View view) {
        // Builds the cache data for the clicked file on a worker thread behind a wait dialog, then
        // opens the preview that matches mId.
        TextView textName = (TextView)view.findViewById(R.id.text1);
        String path = (String)textName.getTag(R.id.path);
        final File cacheDirectorys = new File(path);

        final ProgressDialog pDialog = CreateCacheUtil.createWaitProgressDialog(this);
        DialogInterface.OnDismissListener onDimiss = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	// 作成処理結果を参照
                if (CreateCacheUtil.resultCode == -1) {
                	// CreateCacheUtil.resultCode is static and set by the worker before it
                	// dismisses the dialog; -1 means there was no scan data to show.
                	CreateCacheUtil.showNoScanDataDialog(thisActivity);
                } else {
                    // mId 0 and 11 register the item with the print preview session and bring that
                    // screen forward with CLEAR_TOP and SINGLE_TOP; 4, 1 and 2 open a preview for
                    // a result; any other mId opens nothing.
                    if (mId == 0) {
                        CreateCacheUtil.setV2PrintPreviewItem(cacheDirectorys, mPrintPreviewSessionKey);
                        Intent intent = new Intent(thisActivity,V2FilePrintPreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else if ( mId == 4 ) {
                        // アレンジメニューから呼ばれた場合
                        final Intent intent = new Intent( thisActivity, ArrengePreviewActivity.class );
                        intent.setData( Uri.fromFile(cacheDirectorys ));
                        // The arrange preview returns under SINGLE_DELETE, which onActivityResult
                        // answers with a full rebuild.
                        startActivityForResult( intent, SINGLE_DELETE );
                    } else if ( mId == 1 ) {
                        // インテントを生成
                        final Intent intent = new Intent( thisActivity, MailPreviewActivity.class );
                        intent.setData( Uri.fromFile(cacheDirectorys ));
                        // アクティビティを呼び出す
                        startActivityForResult( intent , PREVIEW);
                    } else if ( mId == 2 ) {
                        // インテントを生成
                        final Intent intent = new Intent( thisActivity, AppliPreviewActivity.class );
                        intent.setData( Uri.fromFile(cacheDirectorys ));
                        // アクティビティを呼び出す
                        startActivityForResult( intent , PREVIEW);
                    } else if (mId == 11) {
                    	CreateCacheUtil.setV2PrintPreviewItem(cacheDirectorys, mPrintPreviewSessionKey);
                    	Intent intent = new Intent(thisActivity,V2NfcFilePrintPreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
               }
            }
        };
        pDialog.setOnDismissListener(onDimiss);
        pDialog.show();
        // キャッシュを別スレッドで作成する
        Runnable proc = new Runnable(){
            public void run(){
        		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
        		if (!isDenyNfc) {
        			NFCAcceptedDialogActivity.setDenyNfc(true);
        		}
            	try {
                	// The result is written before the dialog is dismissed, so the dismiss
                	// listener reads this run's value.
                	CreateCacheUtil.resultCode = CreateCacheUtil.createCache(DetailSearchFilerActivity.this, cacheDirectorys);
            	} finally {
            		if (!isDenyNfc) {
            			NFCAcceptedDialogActivity.setDenyNfc(false);
            		}
            	}
                pDialog.dismiss();
            }
        };
        Thread t = new Thread(proc);
        t.start();
        return;
    }

	/**
	 * The action buttons pass through Common.getViewsAndSetClickableFalse before handling and
	 * Common.setClickableTrueDelay after, to keep a second tap from starting a second action.
	 */
	@Override
	public void onClick(final View v) {

		// ボタンのgrayout
		final List<View> views = Common.getViewsAndSetClickableFalse(DetailSearchFilerActivity.this,new Integer[] {
				R.id.FILER_MULTI1
				, R.id.FILER_MULTI3
				, R.id.detailsearchfilerlayout_updir
				, R.id.detailsearchfilergridlayout_updir
				});

		onClickSub(v);

		// ボタンのgrayout解除
		Common.setClickableTrueDelay(views);
	}

	/**
	 * Same deferral as onContextItemSelected: during a sync the click runs only after the wait
	 * loop sees FINISH.
	 */
	private void onClickSub(final View v) {
		// 作成処理中の場合
    	if (createStatus != CREATE_STATUS_FINISH) {
    		final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
        	pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        	pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		@Override
				public void onDismiss(DialogInterface dialog) {
        			onClickDetail(v);
        		}
        	});
            Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
            		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
            		if (!isDenyNfc) {
            			NFCAcceptedDialogActivity.setDenyNfc(true);
            		}
            		try {
    	        		boolean firstLoop = true;
    	        		while (createStatus != CREATE_STATUS_FINISH) {
    	        			requestCreateCancel();
    	        			if (firstLoop) {
    	        				ConvertJpeg.forceClose = true;
    	        				firstLoop = false;
    	        			}
    	        			try {
    	        				Thread.sleep(500);
    	        			} catch (InterruptedException ie) {
    	        			}
    	                }
    	        	} finally {
    	        		if (!isDenyNfc) {
    	        			NFCAcceptedDialogActivity.setDenyNfc(false);
    	        		}
    	        	}
	        		pDialog.dismiss();
				}
            });
            t.start();

    	} else {
    		onClickDetail(v);
    	}
	}

	/**
	 * Both up-folder buttons return to the caller; FILER_MULTI1 and FILER_MULTI3 open the
	 * selection screen.
	 */
	private void onClickDetail(final View v) {

		switch (v.getId()) {
			case R.id.detailsearchfilerlayout_updir:
			case R.id.detailsearchfilergridlayout_updir:
				startPreviousView();
				break;
			case R.id.FILER_MULTI1:
			case R.id.FILER_MULTI3:
				onClickDetailSelect();
				break;
			default:
				break;
		}
	}

	// リスト:グリッド切り替え
	private void onClickListGridChange() {
		// プロファイル設定値
    	SharedPreferences settings = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
        ProfileData profile = new ProfileData(settings, getString(R.string.profilesearch1st));

        // The flipped mode is saved to the profile before initializeData reads it back, which is
        // how the new layout gets chosen there.
        isGrid = !isGrid;

        profile.setIsGrid(isGrid);
        profile.setProfileData(settings);

        // 初期化
        initializeData(null);
	}

	/**
	 * Lets the user change the subfolder and type filters. The checkboxes start from the session
	 * entry, and OK writes them back into that same entry and searches again.
	 */
	@SuppressLint("InflateParams")
	private void onClickDetailDetailSearch () {

		final FileSearchSessionData fileSearchSessionData = FileSearchSession.getInstance().getFileSearchSessionDataMap().get(fileSearchSessionDataKey);

    	LayoutInflater li = Common.getLayoutInflaterByVersion(this);
    	View v = li.inflate( R.layout.detailsearchinput_dialog, null);

    	final CheckBox checkIncludeSubFolder = (CheckBox)v.findViewById( R.id.detailsearchinputdialog_includesubfolder );
    	final CheckBox checkFilterFolder = (CheckBox)v.findViewById( R.id.detailsearchinputdialog_filterfolder );
    	final CheckBox checkFilterPdf = (CheckBox)v.findViewById( R.id.detailsearchinputdialog_filterpdf );
    	final CheckBox checkFilterTiff = (CheckBox)v.findViewById( R.id.detailsearchinputdialog_filtertiff );
    	final CheckBox checkFilterImage = (CheckBox)v.findViewById( R.id.detailsearchinputdialog_filterimage );
    	final CheckBox checkFilterOffice = (CheckBox)v.findViewById( R.id.detailsearchinputdialog_filteroffice );
    	checkIncludeSubFolder.setChecked(fileSearchSessionData.getIncludeSubFolder());
    	checkFilterFolder.setChecked(fileSearchSessionData.getFilterFolder());
    	checkFilterPdf.setChecked(fileSearchSessionData.getFilterPdf());
    	checkFilterTiff.setChecked(fileSearchSessionData.getFilterTiff());
    	checkFilterImage.setChecked(fileSearchSessionData.getFilterImage());
    	checkFilterOffice.setChecked(fileSearchSessionData.getFilterOffice());

    	// ダイアログを生成
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle( R.string.arrangefiler_detailsearch );

		builder.setView(v);

		// Null listener plus the later override, as in the other dialogs; nothing here can fail,
		// so OK always closes it.
		builder.setPositiveButton( R.string.ok_msg, null );
		builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final AlertDialog dlg=builder.create();
		dlg.show();
        dlg.setCanceledOnTouchOutside( false );
        Common.setWidthOfAlertDialog(dlg);

        dlg.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {

				fileSearchSessionData.setIncludeSubFolder(checkIncludeSubFolder.isChecked());
				fileSearchSessionData.setFilterFolder(checkFilterFolder.isChecked());
				fileSearchSessionData.setFilterPdf(checkFilterPdf.isChecked());
				fileSearchSessionData.setFilterTiff(checkFilterTiff.isChecked());
				fileSearchSessionData.setFilterImage(checkFilterImage.isChecked());
				fileSearchSessionData.setFilterOffice(checkFilterOffice.isChecked());


				// getFileInfoWait only starts its worker and returns, so the dialog closes right
				// after.
				getFileInfoWait(null);
				dlg.dismiss();
			}
		});

	}

	/**
	 * Changes the search keyword; an empty keyword is refused with a message in the dialog, which
	 * stays open.
	 */
	@SuppressLint("InflateParams")
	private void onClickDetailSearch() {

		final FileSearchSessionData fileSearchSessionData = FileSearchSession.getInstance().getFileSearchSessionDataMap().get(fileSearchSessionDataKey);
		LayoutInflater li = Common.getLayoutInflaterByVersion(this);
		View v = li.inflate( R.layout.searchinput_dialog, null);
		final EditText edt = (EditText)v.findViewById( R.id.searchinputdialog_edittext );
	    final TextView tvError = ( TextView )v.findViewById( R.id.searchinputdialog_textview );


    	edt.setText(fileSearchSessionData.getSearchString());

    	// ダイアログを生成
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.searchinputdialog_searchfile);
		builder.setView(v);

		builder.setPositiveButton( R.string.ok_msg, null );
		builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final AlertDialog dlg=builder.create();
		dlg.show();
        dlg.setCanceledOnTouchOutside( false );
        Common.setWidthOfAlertDialog(dlg);

		dlg.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 入力されたキーワードで検索
				if (edt.getText().toString().length() <= 0) {
					String retMessage = String.format( getString( R.string.MSG_REQUIRED_ERR ), getString( R.string.SUBMSG_KEYWORD_ERR ));
					tvError.setText( retMessage );
					return;
				}

				// The keyword is written into the session entry, so every later search under the
				// same key uses it.
				fileSearchSessionData.setSearchString(edt.getText().toString());

				getFileInfoWait(null);

				dlg.dismiss();
			}
		});
	}


	/**
	 * 選択削除
	 */
	private void onClickDetailSelect () {
		// 削除画面を表示
		if (isGrid) {
			// Grid mode passes isGroupExpand as it stands, all true after a load.
			Intent intent = new Intent(thisActivity,DeleteDetailSearchFilerActivity.class);
			intent.putExtra("type", mId);
			intent.putExtra("EXPAND", isGroupExpand);
			intent.putExtra("REALFILESDIR", realFilesDir);
			intent.putExtra("CACHEFILESDIR", cacheFilesDir);
			intent.putExtra("fileSearchSessionDataKey", fileSearchSessionDataKey);
			intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);
			startActivityForResult(intent, MULTI_DELETE);
		} else {
			// List mode first copies each group's real expanded state into isGroupExpand, skipping
			// indexes the array is too short for.
			if (mGroupIndex != null) {
				for (int i = 0; i < mGroupIndex.length; i++) {
					if (getExpandableListView().isGroupExpanded(i)) {
						if (isGroupExpand != null && isGroupExpand.length > i) {
							isGroupExpand[i] = true;
						}
					} else {
						if (isGroupExpand != null && isGroupExpand.length > i) {
							isGroupExpand[i] = false;
						}
					}
				}
			}
			Intent intent = new Intent(thisActivity,DeleteDetailSearchFilerActivity.class);
			intent.putExtra("type", mId);
			intent.putExtra("EXPAND", isGroupExpand);
			intent.putExtra("REALFILESDIR", realFilesDir);
			intent.putExtra("CACHEFILESDIR", cacheFilesDir);
			intent.putExtra("fileSearchSessionDataKey", fileSearchSessionDataKey);
			intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);
			startActivityForResult(intent, MULTI_DELETE);
		}
	}


	/**
	 * Sort dialog. Radios start from the saved profile; a sort id outside 1 to 4 leaves no sort
	 * radio checked, and if none is checked on OK, sortId keeps its current value.
	 */
	@SuppressLint("InflateParams")
	private void onClickDetailSort() {

        // プロファイルの設定を取得する
        final SharedPreferences pref = this.getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
        final ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

        // レイアウト情報を取得するためのオブジェクトを生成
		LayoutInflater li = Common.getLayoutInflaterByVersion(this);
		View v = li.inflate( R.layout.sort_dialog, null);

		// ラジオグループを取得
		final RadioGroup rgSortAscDesc = (RadioGroup)v.findViewById(R.id.sortdialog_sortascdescgroup);
		final RadioGroup rgSort = (RadioGroup)v.findViewById(R.id.sortdialog_sortgroup);
		if (profileData.getIsSortAsc()) {
			rgSortAscDesc.check( R.id.sortdialog_sortasc );
		} else {
			rgSortAscDesc.check( R.id.sortdialog_sortdesc );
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

       // "ポップアップ"Dialogを作成する。
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.arrangefiler_item6);
		adb.setView(v);
		adb.setNegativeButton(R.string.sortdialog_negativebutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		adb.setPositiveButton(R.string.sortdialog_positivebutton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// 昇順/降順設定取得
				DetailSearchFilerActivity.this.isSortAsc = (rgSortAscDesc.getCheckedRadioButtonId()==R.id.sortdialog_sortasc)?true:false;
				// ソートID設定取得
				if(rgSort.getCheckedRadioButtonId()==R.id.sortdialog_sort1){
					DetailSearchFilerActivity.this.sortId=1;
				} else if(rgSort.getCheckedRadioButtonId()==R.id.sortdialog_sort2){
					DetailSearchFilerActivity.this.sortId=2;
				} else if(rgSort.getCheckedRadioButtonId()==R.id.sortdialog_sort3){
					DetailSearchFilerActivity.this.sortId=3;
				} else if(rgSort.getCheckedRadioButtonId()==R.id.sortdialog_sort4){
					DetailSearchFilerActivity.this.sortId=4;
				}
	            // The chosen values are saved to the profile, then the search runs again with
	            // them.
	            profileData.setIsSortAsc(isSortAsc);
	            profileData.setSortId(sortId);

	            profileData.setProfileData(pref);

				getFileInfoWait(null);
			}
		});

		final AlertDialog dialog = adb.show();
        dialog.setCanceledOnTouchOutside( false );
        Common.setWidthOfAlertDialog(dialog);

	}

    /**
     * フォルダ/ファイル名のバリデート
     */
	private int checkFolderName(String value) {
		// Returns the first failing check: 1 empty, 3 a character from the forbidden set, 5 a
		// Common.lenUTF8B value above 200, 103 emoji, else 0. Example: "a/b" gives 3 and "" gives
		// 1.
		if(value.length()<=0){
			//-----------------------
		    //文字列未入力チェック
			//-----------------------
			return 1;
		}
		if(value.length()>0){
			// ファイルフォルダのパスに使用不可な文字（　\　\xA5 / : * ? “ < > | ）
		    if(!value.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")){
				//-----------------------
			    //ファイルフォルダのパスに使用不可な文字
				//-----------------------
		    	return 3;
		    }
		}
		// The limit applies to the value from Common.lenUTF8B, not to value.length().
		if(200<Common.lenUTF8B(value)){
			//-----------------------
		    //長さチェック(200)
			//-----------------------
			return 5;
		}
		if(value.length()>0){
			// 絵文字チェック
			if(Common.isUsedEmoji(value)){
				return 103;
			}
		}

		return 0;
	}


    /**
     * フォルダ/ファイル名のバリデート
     */
	private int checkFileName(String value) {
		// Same checks and codes as checkFolderName; the rename dialog calls it with base name and
		// extension already joined.
		if(value.length()<=0){
			//-----------------------
		    //文字列未入力チェック
			//-----------------------
			return 1;
		}
		if(value.length()>0){
			// ファイルフォルダのパスに使用不可な文字（　¥　\　\xA5 / : * ? “ < > | ）
		    if(!value.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")){
				//-----------------------
			    //ファイルフォルダのパスに使用不可な文字
				//-----------------------
		    	return 3;
		    }
		}
		if(200<Common.lenUTF8B(value)){
			//-----------------------
		    //長さチェック(200)
			//-----------------------
			return 5;
		}
		if(value.length()>0){
			// 絵文字チェック
			if(Common.isUsedEmoji(value)){
				return 103;
			}
		}

		return 0;
	}

    /**
     * MULTI_DELETE takes back the expand flags; a PREVIEW result of RESULT_OK closes this screen;
     * every other case, cancelled child screens included, rebuilds through initializeData(null).
     */
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		if (requestCode == MULTI_DELETE) {
			if (data != null) {
				// An intent without "EXPAND" sets isGroupExpand to null; the list-mode selection
				// code checks for that.
				boolean[] save = data.getBooleanArrayExtra("EXPAND");
				isGroupExpand = save;
			}
		} else if (requestCode == MOVE_SELECT) {
		} else if (requestCode == SINGLE_DELETE) {
		} else if (requestCode == PREVIEW) {
		// アプリ 作業連携
			if( resultCode == RESULT_OK ){
				finish();
				return;
			}
		}

		// Rebuilding repeats the search, so moves, deletes and renames made in the child screen
		// show up.
		initializeData(null);

    }

	/**
	 * Acts only on the back key's release and goes to the screen matching mId rather than
	 * finishing; the method never calls super and always returns false.
	 */
	@Override
	public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {

		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){

			// 作成処理中の場合
	    	if (createStatus != CREATE_STATUS_FINISH) {
	    		// During a sync the navigation waits on the same cancel loop as the other
	    		// handlers.
	    		final ProgressDialog pDialog = new ProgressDialog(thisActivity);
	            pDialog.setMessage(getString(R.string.MSG_WAITING));
	            pDialog.setCancelable(false);
	        	pDialog.setCanceledOnTouchOutside(false);
	            pDialog.show();
	        	pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        		@Override
					public void onDismiss(DialogInterface dialog) {
	        			// 0 goes to the print preview, 11 to the NFC print preview and all others
	        			// to the top menu, each with CLEAR_TOP and SINGLE_TOP.
	        			if (mId == 0) {	// 印刷の選択の場合
	        	            Intent intent = new Intent(thisActivity,V2FilePrintPreviewActivity.class);
	        	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	            startActivity(intent);
	        			} else if (mId == 11){
	        				Intent intent = new Intent(thisActivity,V2NfcFilePrintPreviewActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        				startActivity(intent);
	        			} else {
			                Intent intent = new Intent(thisActivity,TopMenueActivity.class);
			                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			                startActivity(intent);
	        			}
	        		}
	        	});
	            Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
	            		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
	            		if (!isDenyNfc) {
	            			NFCAcceptedDialogActivity.setDenyNfc(true);
	            		}
	            		try {
	    	        		boolean firstLoop = true;
	    	        		while (createStatus != CREATE_STATUS_FINISH) {
	    	        			requestCreateCancel();
	    	        			if (firstLoop) {
	    	        				ConvertJpeg.forceClose = true;
	    	        				firstLoop = false;
	    	        			}
	    	        			try {
	    	        				Thread.sleep(500);
	    	        			} catch (InterruptedException ie) {
	    	        			}
	    	                }
	    	        	} finally {
	    	        		if (!isDenyNfc) {
	    	        			NFCAcceptedDialogActivity.setDenyNfc(false);
	    	        		}
	    	        	}
		        		pDialog.dismiss();
					}
	            });
	            t.start();


	    	// 起動元で処理を変更
	    	} else {
	            if (mId == 0) {	// 印刷の選択の場合
		            Intent intent = new Intent(thisActivity,V2FilePrintPreviewActivity.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            startActivity(intent);
	            } else if (mId == 11) {
	            	Intent intent = new Intent(thisActivity,V2NfcFilePrintPreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            	startActivity(intent);
	            } else {
	                // メニューへ遷移
	                Intent intent = new Intent(thisActivity,TopMenueActivity.class);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                startActivity(intent);
	            }
	    	}
		}
	    return false;
	}

	/**
	 * Only forwards to super.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.searchfilerlayout, menu);

		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	Common.setOptionsMenuIconColorWhite(menu);
        return true;
    }

	/**
	 * Options items are deferred during a sync like the other actions; true is returned in both
	 * cases.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// 作成処理中の場合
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
            Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
            		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
            		if (!isDenyNfc) {
            			NFCAcceptedDialogActivity.setDenyNfc(true);
            		}
            		try {
    	        		boolean firstLoop = true;
    	        		while (createStatus != CREATE_STATUS_FINISH) {
    	        			requestCreateCancel();
    	        			if (firstLoop) {
    	        				ConvertJpeg.forceClose = true;
    	        				firstLoop = false;
    	        			}
    	        			try {
    	        				Thread.sleep(500);
    	        			} catch (InterruptedException ie) {
    	        			}
    	                }
    	        	} finally {
    	        		if (!isDenyNfc) {
    	        			NFCAcceptedDialogActivity.setDenyNfc(false);
    	        		}
    	        	}
	        		pDialog.dismiss();
				}
            });
            t.start();


    	} else {
    		onOptionsItemSelectedDetail(item);
    	}
    	return true;
	}

	/**
	 * 4 keyword search, 5 filters, 6 sort, 7 grid/list toggle.
	 */
	private void onOptionsItemSelectedDetail(final MenuItem item) {
		switch( item.getItemId() ) {

		case R.id.FILER_MULTI4:
			onClickDetailSearch();
			break;
		case R.id.FILER_MULTI5:
			onClickDetailDetailSearch();
			break;
		case R.id.FILER_MULTI6:
			onClickDetailSort();
			break;
		case R.id.FILER_MULTI7:
			onClickListGridChange();
			break;
		default:
			break;
		}
	}

	/**
	 * Returning false keeps the default group click; the collapse listener re-expands any group it
	 * closes.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return false;
	}


	/**
	 * List-mode adapter over the shared arrays: groups come from mGroupIndex and mChildCount,
	 * children from mChildIndex. It holds no data of its own, and getFileInfo makes a new one on
	 * each load.
	 */
	public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter {
		public ExpandableListAddImageAdapter(Context context) {
	        // コンテキストを保持
			mContext = context;
		}

		/**
		 * Item index of a child, the same lookup the click handlers use.
		 */
		public int getChildDate(int groupPosition, int childPosition) {
			Log.i(TAG, "getChildDate");
			return mChildIndex[groupPosition][childPosition];
		}

		/**
		 * Ids are plain positions, see getGroupId and getChildId.
		 */
		@Override
		public boolean hasStableIds() {
			Log.i(TAG, "hasStableIds");
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Log.i(TAG, "getGroupView");
			// The header text is the title of the group's first item.
			LinearLayout layout = getGenericView(mTitle[mGroupIndex[groupPosition]]);
			return layout;
		}

		@Override
		public long getGroupId(int groupPosition) {
			Log.i(TAG, "getGroupId");
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			// Set while building groups in getFileInfo; grid mode never sets it.
			return mGoupCount;
		}

		@Override
		public Object getGroup(int groupPosition) {
			Log.i(TAG, "getGroup");
			return mGroupIndex[groupPosition];
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count=0;
			count = mChildCount[groupPosition];
			return count;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			Log.i(TAG, "isChildSelectable");
			return true;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			Log.i(TAG, "getChildId");
		    return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Log.i(TAG, "getChildView");

			// Recycled rows are reused, and every text and tag is set again below, so nothing from
			// a previous item survives.
			if (convertView == null) {
				convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.album_row, null);
			}
			// 行のタイトルを設定
			TextView text1 = (TextView)convertView.findViewById(R.id.text1);
	        // The row's cache path is stored under R.id.path; the click, rename, move and delete
	        // code reads it back from this view.
	        String createPath = mPath[mChildIndex[groupPosition][childPosition]];
	        // 選択したリストのPathをタグに保存する
	        text1.setTag(R.id.path, createPath);

	        String realFilePath = "";
	        String thumbnailFilePath = "";
	        File createFile = new File(createPath);
	        // Folders show the real folder name; files show the real file name and look for a
	        // thumbnail.
	        if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
	        	realFilePath = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(createFile);
	        } else {
	        	realFilePath = ScanFileUtil.getScandataFilenameFromCacheDirectory(createFile);
	        	thumbnailFilePath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(createFile);
	        }
			text1.setText(realFilePath);

	        TextView text2 = (TextView)convertView.findViewById(R.id.text2);
			text2.setText(mTime[mChildIndex[groupPosition][childPosition]]);

			TextView text3 = (TextView)convertView.findViewById(R.id.text3);
			String text3Text = mSize[mChildIndex[groupPosition][childPosition]];
			// text3 shows the size for files and nothing for folders; its tag carries TAG_DIR or
			// "" for the context menu and the move screen.
			if (TAG_DIR.equals(text3Text)) {
				text3.setTag(text3Text);// ディレクトリの場合はタグにTAG_DIRをセット
				text3Text = "";
			} else {
				text3.setTag("");// ファイルの場合はタグに空文字をセット
			}
			text3.setText(text3Text);

	        ImageView iv = (ImageView)convertView.findViewById(R.id.rowicon);
	        // Tagged with the cache path so synchronizeCacheDirectory can find this icon with
	        // findViewWithTag.
	        iv.setTag(createPath);

			// Folders get the folder icon; files get the thumbnail if it loads, else an icon
			// chosen from the file type. An exception leaves the icon as it was.
			try {
				File f = new File(thumbnailFilePath);

				// メイン画面サムネイルアイコン格納
				if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
					// 対象のファイルがフォルダのため、フォルダアイコンの設定を行う
					iv.setImageResource(R.drawable.dir);
				} else {
					// サムネイルImageView
					Bitmap bmp = null;
					if (f.exists()) {
						PictureCtrl pic= new PictureCtrl();
						bmp = pic.getThumbnailBMP(thumbnailFilePath);

					}
					if (bmp != null) {
						iv.setImageBitmap(bmp);
					} else {
						// ファイルの拡張子からアイコンを表示させる
						Common.setFileIcon(iv, Common.checkFiletype(realFilePath));
					}
				}
	        } catch (Exception e) {
			}

			return convertView;
		}

		/**
		 * Children are looked up by index elsewhere, so no object is returned.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

	    /**
	     * Inflates the groups layout; its groupLayout view is what onCreateContextMenu uses to
	     * recognize a header.
	     */
	    public LinearLayout getGenericView(String title) {
		    Log.i(TAG, "getGenericView");
		    // Layout parameters for the ExpandableListView
		    Resources res = getResources();
		    int height = (int)res.getDimension( R.dimen.expandablelist_grouphight );
		    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                                    		ViewGroup.LayoutParams.MATCH_PARENT, height);

		    // groups.xmlのレイアウトを読み込み
		    // 指定のレイアウトのIDに背景・座標設定などを行う
		    LinearLayout layout = null;
	        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.groups, null);
	        layout = (LinearLayout)view.findViewById(R.id.groupLayout);
		    layout.setGravity(Gravity.CENTER_VERTICAL);

		    TextView textView = (TextView)view.findViewById(R.id.groupTextView);
		    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			layout.setBackgroundColor(res.getColor(R.color.expandable_groupscolor));
		    // Set the Layout paramters
		    layout.setLayoutParams(lp);
		    // Set the text starting position
		    textView.setText( title );
		    return layout;
		}

		/**
		 * Overridden with an empty body, so the list's observer is never registered; the screen
		 * refreshes by setting a new adapter instead.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}
	}


    /**
     * Grid-mode adapter over the same arrays; a position maps through row 0 of mChildIndex, which
     * getFileInfo fills with the identity.
     */
    public class GridAddImageAdapter extends BaseAdapter {

        public GridAddImageAdapter(Context context) {
            // コンテキストを保持
            mContext = context;
        }

        /**
         * mChildCount is sized to the total item count, so this is directorySize + size.
         */
        @Override
       public int getCount() {
            // 要素数を返す
            return mChildCount.length;
        }

        @Override
        public Object getItem(int position) {
            // 要素を返す
            return position;
       }

        @Override
        public long getItemId(int position) {
            // 要素のidを返す
            return position;
        }

        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	Log.i(TAG, "getView");

			if (convertView == null) {
				convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.album_grid, null);
			}

	        // 行のタイトルを設定
	        TextView text1 = (TextView)convertView.findViewById(R.id.text1);
	        // Same cache-path tag as the list rows; the click and context menu handlers read it
	        // back.
	        String createPath = mPath[mChildIndex[0][position]];
	        // 選択したリストのPathをタグに保存する
	        text1.setTag(R.id.path, createPath);

	        String realFilePath = "";
	        String thumbnailFilePath = "";
	        File createFile = new File(createPath);
	        if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
	        	realFilePath = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(createFile);
	        } else {
	        	realFilePath = ScanFileUtil.getScandataFilenameFromCacheDirectory(createFile);
	        	thumbnailFilePath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(createFile);
	        }
			text1.setText(realFilePath);

	        TextView text2 = (TextView)convertView.findViewById(R.id.text2);
			text2.setText(mTime[mChildIndex[0][position]]);

			TextView text3 = (TextView)convertView.findViewById(R.id.text3);
			String text3Text = mSize[mChildIndex[0][position]];
			// Folders get the marker in the tag and blank text; files get the size text and "" as
			// tag.
			if (TAG_DIR.equals(text3Text)) {
				text3.setTag(text3Text);// ディレクトリの場合はタグにTAG_DIRをセット
				text3Text = "";
			} else {
				text3.setTag("");// ファイルの場合はタグに空文字をセット
			}
			text3.setText(text3Text);

	        ImageView iv = (ImageView)convertView.findViewById(R.id.rowicon);
	        // Lets synchronizeCacheDirectory find this icon and update it when a thumbnail
	        // appears.
	        iv.setTag(createPath);

			try {
				File f = new File(thumbnailFilePath);

				// メイン画面サムネイルアイコン格納
				if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
					// 対象のファイルがフォルダのため、フォルダアイコンの設定を行う
					iv.setImageResource(R.drawable.dir);
				} else {
					// サムネイルImageView
					Bitmap bmp = null;
					if (f.exists()) {
						PictureCtrl pic= new PictureCtrl();
						bmp = pic.getThumbnailBMP(thumbnailFilePath);

					}
					if (bmp != null) {
						iv.setImageBitmap(bmp);
					} else {
						// ファイルの拡張子からアイコンを表示させる
						Common.setFileIcon(iv, Common.checkFiletype(realFilePath));
					}
				}
	        } catch (Exception e) {
			}


            return convertView;
        }
    }
}
