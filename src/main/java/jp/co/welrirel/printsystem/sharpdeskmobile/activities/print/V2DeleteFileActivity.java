/*
 * Lets the user check and delete entries of a print preview session, and reorder them by dragging.
 * reloadFileList reads the session's items into two parallel static arrays, one of display titles
 * and one of cache directories, plus a fresh mChecked array. It then binds a FileListAdapter that
 * draws each row from those arrays. Row taps and checkbox changes write into mChecked, and the
 * delete button removes the checked entries from the session's item list and rebuilds everything.
 * DragListener moves entries inside the three arrays while a drag runs and reports the move to the
 * session only when the drag stops.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

/**
 * ファイル印刷準備画面クラス<br>
 * ファイルの並べ替え、削除を行う<br>
 */
public class V2DeleteFileActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/** ファイル名表示リスト */
	private static String[] mFileTitle = null;

	/** 表示画像キャッシュパスリスト */
	private static String[] mCacheDirectory = null;

	/** リスト表示のためのオブジェクト */
	private SortableListView mListView = null;

	/** チェック状態リスト */
	private boolean[] mChecked;

	/** ドラッグ状態 */
	private int mDraggingPosition = -1;
	/**
	 * mDraggingPosition is the row currently drawn as an empty gap, with -1 meaning none.
	 * mFromDragPosition keeps the index where the current drag began, so onStopDrag can hand it to
	 * the session.
	 */
	private int mFromDragPosition = 0;

	/** ファイル種別 */
	private int mId = 9;

	/** プレビューセッション */
	private String mSessionPrintPreviewSessionKey;

	/**
	 * 画面生成.<br>
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2deletefile_select);
		setTitle(getString(R.string.preview_arrenge_item1));

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// 種別
			mId = extras.getInt("type", 9);
			// reloadFileList, the delete handler and DragListener all use this key to reach the
			// same V2PrintPreviewSession. Without extras it stays null and mId keeps 9, which
			// shows bare file names.
			mSessionPrintPreviewSessionKey = extras.getString("PrintPreviewSessionKey");
		}

		// ボタンの設定
		findViewById(R.id.FILE_MULTI1).setOnClickListener(this);
		findViewById(R.id.FILE_MULTI2).setOnClickListener(this);

		// ボタン名表示設定
		SharedPreferences pref =  getSharedPreferences("SharpdeskM",  MODE_PRIVATE);
		// When the profile hides button names, both buttons keep their listeners but show no text
		// and get a fixed height of 50 pixels.
		ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

		//ボタン表示
		if ( profileData.getshowButtonName() ){
			((Button) findViewById(R.id.FILE_MULTI1)).setText(R.string.multi_arrangefiler_item1);
			((Button) findViewById(R.id.FILE_MULTI2)).setText(R.string.multi_arrangefiler_item2);
		}else{
			((Button) findViewById(R.id.FILE_MULTI1)).setText( "" );
			((Button) findViewById(R.id.FILE_MULTI2)).setText( "" );
			((Button) findViewById(R.id.FILE_MULTI1)).setHeight( 50 );
			((Button) findViewById(R.id.FILE_MULTI2)).setHeight( 50 );
		}

		// リストデータ取得
		reloadFileList(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// Only the checkbox is toggled here; its listener, installed in getView, then copies the
		// new state into mChecked[position].
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.sortcheckbox);
		if ( mChecked[position] ) {
			checkBox.setChecked(false);
		} else {
			checkBox.setChecked(true);
		}
	}

	/**
	 * ファイル一覧を読み込む.<br>
	 */
	private void reloadFileList(boolean nextViewPos) {

		// Each item yields a title and a cache directory at the same index. The adapter and the
		// drag code rely on the titles, the cache directories and mChecked staying index-aligned.
		List<V2PrintPreviewItem> serviceItemList = V2PrintPreviewSession.getInstance(mSessionPrintPreviewSessionKey).getItems();

		// ファイル名を取り出し変数にセットする
		mFileTitle = new String[serviceItemList.size()];
		mCacheDirectory = new String[serviceItemList.size()];
		for ( int i = 0; i < mFileTitle.length ; i++ ) {
			String scandataFilepath = serviceItemList.get(i).getScandataFilepath();

			if ( (mId == 0) || ( mId == 11 ) ) {
				// ローカルファイル：ストレージ種別を付けてパスを表示する
				String viewPath = null;
				String prefix = null;
				// Any path not under the SD card home is assumed to start with the inner storage
				// home, and that many characters are cut off. For example, a path of the SD home
				// plus "doc/a.pdf" becomes "doc/a.pdf".
				if (scandataFilepath.startsWith(PathConstants.DIR_SDCARD_HOME)) {
					// SDカード
					prefix = getString(R.string.filepathprefix_sdcard);
					viewPath = scandataFilepath.substring(PathConstants.DIR_SDCARD_HOME.length());
				} else {
					// 端末内ストレージ
					prefix = getString(R.string.filepathprefix_inner);
					viewPath = scandataFilepath.substring(PathConstants.DIR_INNER_HOME.length());
				}
				// A leading separator is added when missing, so "doc/a.pdf" turns into
				// "/doc/a.pdf" and the title reads "<prefix> /doc/a.pdf".
				if ( !viewPath.startsWith(File.separator) ) {
					viewPath = File.separator + viewPath;
				}
				mFileTitle[i] = prefix + " " + viewPath;

			} else if ( mId == 10 ) { //メール添付
				String prefix = getString(R.string.filepathprefix_mail);
				// Mail attachments are shown relative to the mail temp home under their own
				// prefix, with the same separator rule.
				String viewPath = scandataFilepath.substring(PathConstants.DIR_MAILTEMP_HOME.length());
				if ( !viewPath.startsWith(File.separator) ) {
					viewPath = File.separator + viewPath;
				}
				mFileTitle[i] = prefix + " " + viewPath;

			} else {
				// それ以外はファイル名のみを表示する
				File file = new File(scandataFilepath);
				// Every other type shows only the last path segment, so two files with equal names
				// in different folders look alike.
				mFileTitle[i] = file.getName();

			}
			mCacheDirectory[i] = serviceItemList.get(i).getCacheDirectory();
		}

		// リストの表示
		mListView = (SortableListView) findViewById(R.id.DeleteFilelistView);
		// Each reload builds a new adapter and a new all-false mChecked, so every check is
		// cleared, including after a delete.
		FileListAdapter adapter = new FileListAdapter(this);

		// チェック状態初期化
		mChecked = new boolean[mFileTitle.length];

		// ドラッグリスナーセット
		mListView.setDragListener(new DragListener(mSessionPrintPreviewSessionKey));
		// ソータブル(SortableListView用)
		mListView.setSortable(true);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		// 登録時、一番下にスクロールする
		if(nextViewPos) {
			onContentChanged();
			// A selection at the array length, one past the last row, scrolls the list to its
			// bottom. This only runs when nextViewPos is true.
			mListView.setSelection(mFileTitle.length);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		// ボタン活性非活性
		Integer[] viewIds = new Integer[]{
				R.id.FILE_MULTI1, R.id.FILE_MULTI2
		};

		// Both buttons are made unclickable while the handler runs and are handed back to Common
		// to be re-enabled afterwards.
		List<View> viewList = Common.getViewsAndSetClickableFalse(this, viewIds);
		// クリックされたボタンごとに処理実行
		onClickDetail(v);
		// 一定時間後に活性化する
		Common.setClickableTrueDelay(viewList);
	}

	/**
	 * クリックイベント処理.<br>
	 */
	private void onClickDetail(View v) {
		switch ( v.getId() ) {
		case R.id.FILE_MULTI1:
			// ファイル削除
			boolean isChecked = false;
			// Delete needs at least one checked row; otherwise only the "file required" message is
			// shown and nothing is removed.
			if ( mChecked != null ) {
				for ( boolean current: mChecked ) {
					if ( current ) {
						isChecked = true;
						break;
					}
				}
			}

			if ( isChecked ) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(V2DeleteFileActivity.this);
				alertDialogBuilder.setMessage(getString(R.string.MSG_DEL_FILE_CONFIRM));
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(getString(R.string.ok_msg),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								List<V2PrintPreviewItem> serviceItemList = V2PrintPreviewSession.getInstance(mSessionPrintPreviewSessionKey).getItems();
								// Removing from the highest index down keeps lower indices valid.
								// With checks [true, false, true], index 2 goes first, then index
								// 0. Going upward would remove 0 and then find index 2 past the
								// end of a two-item list.
								for ( int i = mChecked.length - 1; i >= 0; i-- ) {
									if ( mChecked[i] ) {
										serviceItemList.remove(i);
									}
								}

								//リスト再作成、メッセージダイアログ表示
								reloadFileList(false);
								Common.showSimpleAlertDialog(R.string.MSG_DEL_COMPLETE, V2DeleteFileActivity.this);
							}
						});
				alertDialogBuilder.setNegativeButton(getString(R.string.cancel_msg),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//なにもしない
							}
						});

				alertDialogBuilder.create();
				AlertDialog alertDialog = alertDialogBuilder.show();
				alertDialog.setCanceledOnTouchOutside(false);

			} else {
				Common.showSimpleAlertDialog(R.string.MSG_FILE_DEL_REQUIRED, V2DeleteFileActivity.this);
			}
			break;
		case R.id.FILE_MULTI2:
			//並び替え確定
			setResult(RESULT_OK, getIntent());
			finish();
			break;
		default:
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false here and in onPrepareOptionsMenu keeps this screen without an options
		// menu.
		return false;
	}

	/**
	 * リストアダプタ.<br>
	 * このアダプタはBaseAdapterから拡張した独自アダプタです。
	 * リスト、サムネ画像の変更に伴うリストへの設定を行います。
	 */
	private class FileListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;

		/**
		 * リストアダプタ.
		 * @param context activityクラス
		 */
		public FileListAdapter(Context context) {

			// Cache the LayoutInflate to avoid asking for a new
			// one each time.
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("LISTVIEW","getView : " + Integer.toString(position));

	        View view = null;
	        Bitmap bmp = null;

	        FileViewHolder holder = null;
	        // convertView は再利用される View
	        if (convertView == null) {
	        	holder = new FileViewHolder();
	            // A row is inflated only when there is no recycled view; its three child views are
	            // cached in a holder stored as the view's tag.
	            view = mInflater.inflate(R.layout.v2fileitem_list, null);
	            holder.imageView = (ImageView) view.findViewById(R.id.icon);
	            holder.textView  = (TextView) view.findViewById(R.id.text1);
	            holder.checkBox  = (CheckBox) view.findViewById(R.id.sortcheckbox);
	            view.setTag(holder);
	        } else {
	        	holder = (FileViewHolder) convertView.getTag();
	        	view = convertView;
	        }

	        // 名前を設定
	        holder.textView.setText(mFileTitle[position]);

			// Both the scan file name and the thumbnail path are derived from the item's cache
			// directory, not from the title shown.
			File chacheDirectory = new File(mCacheDirectory[position]);
			String scandataFilepath = ScanFileUtil.getScandataFilenameFromCacheDirectory(chacheDirectory);
			String thumbnailFilepath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(chacheDirectory);

			// サムネファイルが存在する場合のみ読み込む
			File tmpFile = new File(thumbnailFilepath);
			// A bitmap is decoded only if the thumbnail file exists. Otherwise, or when decoding
			// gives null, an icon is chosen from the scan file's type.
			if(tmpFile.exists()) {
				PictureCtrl ctrl = new PictureCtrl();
				bmp = ctrl.getThumbnailBMP(thumbnailFilepath);
			}

			// サムネが設定されている場合はサムネ画像Viewに設定
			if ( bmp != null ) {
				holder.imageView.setImageBitmap(bmp);
			} else {
				Common.FILE_TYPE filetype = Common.checkFiletype(scandataFilepath);
				Common.setFileIcon(holder.imageView, filetype);
			}

			// チェック状態の変更を監視してチェック状態の更新
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				/**
				 * {@inheritDoc}
				 */
				@Override
				public void onCheckedChanged(CompoundButton checkBox,
						boolean isChecked) {
					mChecked[position] = isChecked;
				}
			});

			// ドラッグ中かどうかで表示状態を変更
			if ( position == mDraggingPosition ) {
				// The dragged row keeps its slot but draws nothing, leaving a gap where the item
				// will land; its checkbox is not refreshed here.
				holder.imageView.setVisibility(View.INVISIBLE);
				holder.textView.setVisibility(View.INVISIBLE);
				holder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				holder.imageView.setVisibility(View.VISIBLE);
				holder.textView.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				// The listener above is replaced before this call. Because of that, setting a
				// recycled checkbox writes to this row's slot and not to the slot of the row it
				// showed before.
				holder.checkBox.setChecked(mChecked[position]);
			}

			return view;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getCount() {
			return mFileTitle.length;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getItem(int position) {
			return mFileTitle[position];
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they change whenever rows are moved or deleted.
			return position;
		}
	}

	/**
	 * リストView高速化ホルダークラス.<br>
	 * 1つのリストアイテムを構成する各Viewを保持する。
	 * 描画の度にfindViewByIdで取得すると重い処理になるため、
	 * 一度取得した各Viewを保持しておくためのクラスです。
	 */
	private class FileViewHolder {
		 ImageView imageView;
		 TextView textView;
		 CheckBox checkBox;
	}

	/**
	 * ドラッグリスナー.<br>
	 */
	private class DragListener extends SortableListView.DeviceDragListener {
		private String mPrintPreviewSessionKey;

		/**
		 * コンストラクタ.<br>
		 */
		public DragListener(String sessionPrintPreviewSessionKey) {
			mPrintPreviewSessionKey = sessionPrintPreviewSessionKey;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int onStartDrag(int index) {
			// ドラッグ開始
			Log.i("LISTVIEW","onStartDrag : " + Integer.toString(index));
			// Both fields are set to the start index, and invalidateViews redraws that row as a
			// gap.
			mFromDragPosition = index;
			mDraggingPosition = index;
			mListView.invalidateViews();
			return index;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int onDuringDrag(int fromIndex, int toIndex) {
			// A negative index or an unchanged position leaves the arrays alone and reports
			// fromIndex back as the current position.
			if (fromIndex < 0) {
				return fromIndex;
			}
			if (toIndex < 0) {
				return fromIndex;
			}
			if (fromIndex == toIndex) {
				return fromIndex;
			}
			// 並び替え時の処理

			// ドラッグ元のアイテムを移動先へ移し、間のアイテムをずらす
			int i;
			// The dragged entry is lifted out and the entries between are shifted one step toward
			// its old slot. From 1 to 3, the list [A,B,C,D] becomes [A,C,D,B]; from 3 to 1 it
			// becomes [A,D,B,C].
			if (fromIndex < toIndex) {
				String tmpfileTitle = mFileTitle[fromIndex];
				String tmpChacheDir = mCacheDirectory[fromIndex];
				boolean tmpChecked = mChecked[fromIndex];
				for (i=fromIndex; i<toIndex; i++) {
					mChecked[i] = mChecked[i+1];
					mCacheDirectory[i] = mCacheDirectory[i+1];
					mFileTitle[i] = mFileTitle[i+1];
				}
				mFileTitle[toIndex] = tmpfileTitle;
				mCacheDirectory[toIndex] = tmpChacheDir;
				mChecked[toIndex] = tmpChecked;

			} else if (fromIndex > toIndex) {
				String tmpfileTitle = mFileTitle[fromIndex];
				String tmpChacheDir = mCacheDirectory[fromIndex];
				boolean tmpChecked = mChecked[fromIndex];
				for (i=fromIndex; i>toIndex; i--) {
					mChecked[i] = mChecked[i-1];
					mCacheDirectory[i] = mCacheDirectory[i-1];
					mFileTitle[i] = mFileTitle[i-1];
				}
				mFileTitle[toIndex] = tmpfileTitle;
				mCacheDirectory[toIndex] = tmpChacheDir;
				mChecked[toIndex] = tmpChecked;
			}
			// The gap follows the entry to its new index, and the returned toIndex becomes the
			// next call's fromIndex.
			mDraggingPosition = toIndex;
			mListView.invalidateViews();
			return toIndex;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean onStopDrag(int fromIndex, int toIndex) {
			// ドラッグ解除
			mDraggingPosition = -1;
			mListView.invalidateViews();
			// During a drag only this screen's arrays change. The session is told once, here, with
			// the drag's start index and the index passed in.
			V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).update(mFromDragPosition, fromIndex);
			return super.onStopDrag(fromIndex, toIndex);
		}
	}
}
