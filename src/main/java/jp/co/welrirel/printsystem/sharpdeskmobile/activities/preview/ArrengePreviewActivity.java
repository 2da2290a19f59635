/*
 * Shows a scanned image with a delete button, and after confirmation deletes both the preview file
 * and its scan data file. The delete flow runs on two threads that share the mStatus list. Dialogs
 * on the UI thread add a status code (CANCEL, ERROR or FINISH), and a background thread started
 * with the confirm dialog waits for an entry, then either removes it or calls finish() when it is
 * FINISH. mThread marks that this waiter is running, so the back key posts CANCEL to it instead of
 * closing the screen. The SD card setting from the SharpdeskM preferences is checked before each
 * step.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 *<p>説明<br>
 * スキャンした画像ファイルを削除することが出来るプレビュー画面のアクティビティクラス。
 * </p>
 */
public class ArrengePreviewActivity extends PreviewActivity implements View.OnClickListener {
	/** 戻るボタン制御用の定数を定義 エラー */
	private static final int ERROR = -1;
	/** 戻るボタン制御用の定数を定義 キャンセル */
	private static final int CANCEL = -2;
	/** 戻るボタン制御用の定数を定義 何もしない */
	private static final int NODATA = 0;
	/** 戻るボタン制御用の定数を定義 削除完了後アクティビティ終了 */
	private static final int FINISH = 1;
	/** 共用リスト (synchronized, so the waiting thread's loop sees the status the UI thread adds) */
	private final List<Integer> mStatus = Collections.synchronizedList(new ArrayList<Integer>());
	/** 戻るボタン用スレッドフラグ */
	private boolean mThread = false;
	/** 押下された画像ファイル */
	private File mFilePath;

	/** 画面作成時に実行する処理 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning early skips the layout and button setup and leaves mFilePath null.
		if(isOnCreateFinish){
			return;
		}
		setContentView(R.layout.preview);

		setTitle(getString(R.string.arrenge_title));
		
		mFilePath = super.getFilePath(getIntent());

		findViewById(R.id.DeletePreview1).setVisibility(Button.VISIBLE);
		findViewById(R.id.DeletePreview1).setOnClickListener(this);
		findViewById(R.id.PreviewSpacer9).setVisibility(Button.GONE);
		findViewById(R.id.PreviewSpacer10).setVisibility(Button.GONE);
		SharedPreferences preference 
									= getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData profile		
									= new ProfileData(preference, 
												getString(R.string.profilesearch1st));
		// When button names are hidden, the label is cleared and the height is fixed at 50 pixels.
		if (profile.getshowButtonName()) {
			((Button)findViewById(R.id.DeletePreview1)).setText(R.string.preview_arrenge_item1);
		} else {
			((Button)findViewById(R.id.DeletePreview1)).setText("");
			((Button)findViewById(R.id.DeletePreview1)).setHeight(50);
		}
		
		super.setPreviewWebView(R.id.webview, mFilePath);
	}

	/**
	 * onClick処理<BR>
	 * 
	 * @param v
	 *            v
	 */
	public void onClick(View v) {
		// The delete button is disabled while the click is handled and re-enabled through
		// Common.setClickableTrueDelay.
		final List<View> list = Common.getViewsAndSetClickableFalse(this,
				new Integer[] { R.id.DeletePreview1 });

		onClickDetail(v);

		Common.setClickableTrueDelay(list);
	}

	/**
	 * onClick処理<BR>
	 * @param view ビュー
	 */
	private void onClickDetail(View view) {
		if (view.getId() == R.id.DeletePreview1) {
			onClickDelete();
		}
	}

	/**
	 * onClick処理<BR>
	 */
	private void onClickDelete(){

		SharedPreferences preference = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// If the filer stores to the SD card and no card is present, the screen closes with
		// RESULT_CANCELED before any dialog opens.
		if(SaveDomainData.getIsFilerSdCardDirectory(preference)){
			if(!Common.isExistsSDCard()){
				setResult(RESULT_CANCELED, getIntent());
				finish();
				return;
			}
		}

		// A missing scan data file shows the no-file dialog instead of the confirmation, and no
		// waiting thread is started.
		if(!new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath)).exists()){
			openNofileDialog();
			return;
		}

		final AlertDialog.Builder aDialog = new AlertDialog.Builder(this);

		aDialog.setMessage( getString(R.string.MSG_DEL_CONFIRM) );
		// The dialog is not cancelable and, below, is not closed by outside touches, so it ends
		// only through its OK or Cancel buttons.
		aDialog.setCancelable( false );
		aDialog.setPositiveButton(getString(R.string.ok_msg),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						deletePicture(mFilePath);
					}});

		aDialog.setNegativeButton(getString(R.string.cancel_msg),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel posts CANCEL, so the waiting thread wakes, removes it and ends
						// without closing the screen.
						mStatus.add(CANCEL);
					}});

		aDialog.create();
		final AlertDialog dialog=aDialog.show();
		dialog.setCanceledOnTouchOutside(false);
		// The waiter spins until a status arrives or mThread is cleared, then reads the first
		// entry. For example, OK, a successful delete and OK on the completion dialog post FINISH
		// (1), which matches none of the removal branches and so closes the activity.
		new Thread(){
			public void run(){
				mThread = true;
				while(mStatus.size() == 0 && mThread){}
				int status = mStatus.get(0);
				if(status == CANCEL){
					// remove gets an index from indexOf because passing the int constant directly
					// would call remove(int index), and -2 is out of range as an index.
					mStatus.remove(mStatus.indexOf(CANCEL));
				}else if(status == NODATA){
					mStatus.remove(mStatus.indexOf(NODATA));
				}else if(status == ERROR){
					mStatus.remove(mStatus.indexOf(ERROR));
				}else{
					finish();
				}
				// Clearing the flag tells dispatchKeyEvent that no waiter is active, so the next
				// back press closes the screen.
				mThread = false;
			}
		}.start();
	}

	/**
	 * プレビューファイルと対応するスキャンデータファイルを削除するメソッド<BR>
	 * @param targetFile
	 *            プレビューファイル
	 */
	private void deletePicture(File targetFile) {
		// The storage and existence checks run again here because the card or the file can change
		// while the confirmation dialog is open.
		SharedPreferences preference= getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		//外部ストレージ設定でメディアマウントされていてかつSDカードが取り出された場合
		if(SaveDomainData.getIsFilerSdCardDirectory(preference)){
			if(!Common.isExistsSDCard()){
				setResult(RESULT_CANCELED, getIntent());
				// CANCEL is posted so the waiting thread also stops as the activity closes.
				mStatus.add(CANCEL);
				finish();
				return;
			}
		}

		if(!new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath)).exists()){
			openNofileDialog();
			return;
		}

		// Both deletions share one try block, so a failure on the preview file skips the scan data
		// deletion and goes straight to the error dialog.
		try {
			// 削除
			FileControl.delete(targetFile);

			// The scan data path is derived from targetFile, which is mFilePath in every call in
			// this class.
			File pdfFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(targetFile));
			FileControl.delete(pdfFile);

			final AlertDialog.Builder aDialog2 = new AlertDialog.Builder(
					this);

			aDialog2.setMessage(getString(R.string.MSG_DEL_COMPLETE));
			aDialog2.setCancelable(false);
			aDialog2.setPositiveButton(getString(R.string.ok_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							Intent intent = getIntent();
							// RESULT_OK is set before FINISH is posted, so the result is already
							// in place when the waiting thread calls finish().
							setResult(RESULT_OK, intent);
							mStatus.add(FINISH);
						}
					});

			aDialog2.create();
			final AlertDialog dialog=aDialog2.show();
			dialog.setCanceledOnTouchOutside(false);
		} catch (Exception er) {
			final AlertDialog.Builder aDialog3 = new AlertDialog.Builder(
					this);

			aDialog3.setMessage(getString(R.string.MSG_DEL_ERR));
			aDialog3.setCancelable(false);

			aDialog3.setPositiveButton(getString(R.string.ok_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							// ERROR lets the waiter stop while the screen stays open.
							mStatus.add(ERROR);

						}});

			aDialog3.create();
			final AlertDialog dialog=aDialog3.show();
			dialog.setCanceledOnTouchOutside(false);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String filePath = ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath);
		// JPEG scan data gets no menu; returning false tells Android not to show one.
		if (Common.FILE_TYPE.JPEG != Common.checkFiletype(filePath)) {
			getMenuInflater().inflate(R.menu.arrengepreviewmenu, menu);
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The menu delete item repeats the button's confirm-and-wait flow without the SD card and
		// file checks of onClickDelete; deletePicture still performs them after OK.
		case R.id.DeletePreview1:
			final AlertDialog.Builder aDialog = new AlertDialog.Builder(this);

			aDialog.setMessage( getString(R.string.MSG_DEL_CONFIRM) );
			aDialog.setCancelable( false );
			aDialog.setPositiveButton(getString(R.string.ok_msg),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							deletePicture(mFilePath);
						}});

			aDialog.setNegativeButton(getString(R.string.cancel_msg),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							mStatus.add(CANCEL);
						}});

			aDialog.create();
			final AlertDialog dialog=aDialog.show();
			dialog.setCanceledOnTouchOutside(false);
			new Thread(){
				public void run(){
					mThread = true;
					while(mStatus.size() == 0 && mThread){}
					int status = mStatus.get(0);
					if(status == CANCEL){
						mStatus.remove(mStatus.indexOf(CANCEL));
					}else if(status == NODATA){
						mStatus.remove(mStatus.indexOf(NODATA));
					}else if(status == ERROR){
						mStatus.remove(mStatus.indexOf(ERROR));
					}else{
						finish();
					}
					mThread = false;
				}
			}.start();
			break;
		case R.id.DeletePreview2:
				// Opens the scan data file, not the preview file, in a viewer.
				startViewer(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath)));
			break;
		default:
			break;
		}

		return true;
	}

	/***
	 * 戻るボタン処理<BR>
	 * @param event
	 *          キーイベント
	 * @return 結果
	 */
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){

			// Only ACTION_UP acts on the back key; ACTION_DOWN is consumed so the default back
			// handling does not run.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if(mThread){
					// CANCEL is added before mThread is cleared, so the waiter, which reads
					// mStatus.get(0) right after its loop, finds an entry.
					mStatus.add(CANCEL);
					mThread = false;
				}else{
					// With no waiter active, back closes the screen and reports RESULT_CANCELED.
					setResult(RESULT_CANCELED, getIntent());
					finish();
				}
				return true;
			}else if (event.getAction() == KeyEvent.ACTION_DOWN){
				return true;
			}else{
				return super.dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
