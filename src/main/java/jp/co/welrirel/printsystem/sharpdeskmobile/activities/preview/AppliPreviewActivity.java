/*
 * Shows a scanned image in the shared preview layout with one button that hands the matching scan
 * data file to another app. onCreate reads the display profile from the SharpdeskM preferences to
 * choose the button label, takes the file from the launching intent and loads the preview. A
 * button click builds an ACTION_SEND intent typed from the scan data file and passes it to the
 * base class showDialog. For non-JPEG scan data the options menu also opens that file in a viewer.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 *<p>説明<br>
 * スキャンした画像ファイルを指定アプリケーションで開くプレビュー画面のアクティビティクラス。
 * </p>
 */
public class AppliPreviewActivity extends PreviewActivity implements View.OnClickListener {

	/**
	 * Preview file taken from the launching intent in onCreate; the scan data path used for
	 * sending and viewing is derived from it at each use.
	 */
	private File mFilePath;

	/**
	 * 画面作成時に実行する処理
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here skips the layout, button and preview setup and leaves mFilePath null for
		// this instance.
		if(isOnCreateFinish){
			return;
		}
		setContentView(R.layout.preview);

		setTitle(getString(R.string.sendapp_title));

		findViewById(R.id.AppliPreview1).setOnClickListener(this);
		findViewById(R.id.AppliPreview1).setVisibility(Button.VISIBLE);
		findViewById(R.id.PreviewSpacer1).setVisibility(Button.GONE);
		findViewById(R.id.PreviewSpacer2).setVisibility(Button.GONE);

		SharedPreferences preference 
							= getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData profile = 
							new ProfileData(preference,
										getString(R.string.profilesearch1st));
		
		// With button names turned off, the label is cleared and the height is fixed at 50 pixels.
		if (profile.getshowButtonName()) {
			((Button)findViewById(R.id.AppliPreview1)).setText(R.string.preview_appli_item1);
		} else {
			((Button)findViewById(R.id.AppliPreview1)).setText("");
			((Button)findViewById(R.id.AppliPreview1)).setHeight(50);
		}
		

		mFilePath = super.getFilePath(getIntent());
		
		super.setPreviewWebView(R.id.webview, mFilePath);
	}

	/**
	 * 指定アプリケーションを呼び出す<BR>
	 */
	private void sendFile() {
		openDialog();
	}

	/**
	 * ファイル送信アプリを表示<BR>
	 */
	private void openDialog() {
		// 選択されたファイルを渡す
		File file = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath));
		
		mIntent = new Intent();
		mIntent.setAction(Intent.ACTION_SEND);
		// The MIME type comes from the scan data file's path, not from the preview file.
		mType = Common.checkPictureType(file.getAbsolutePath());
		mIntent.setType(mType);

		showDialog(mIntent, file, getString(R.string.MSG_APPLICATION_START),
				getString(R.string.MSG_NO_SEND_APP),
				1);

	}

	/**
	 * onClick処理<BR>
	 * 
	 * @param v
	 *            v
	 */
	public void onClick(View v) {
		// The button is made unclickable before the action and re-enabled afterwards through
		// Common.setClickableTrueDelay, so a repeated tap in that window does not start a second
		// send.
		final List<View> list = Common.getViewsAndSetClickableFalse(this,
				new Integer[] { R.id.AppliPreview1 });

		onClickDetail(v);

		Common.setClickableTrueDelay(list);
	}

	/**
	 * onClick処理<BR>
	 * @param view
	 *            ビュー
	 */
	private void onClickDetail(View view) {
		if (view.getId() == R.id.AppliPreview1) {
			sendFile();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String filePath = ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath);
		// Returning false for JPEG scan data means no options menu is shown for those files.
		if (Common.FILE_TYPE.JPEG != Common.checkFiletype(filePath)) {
			getMenuInflater().inflate(R.menu.applipreviewmenue, menu);
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.AppliPreview2) {
			startViewer(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath)));
		}
		// Every item is reported as handled, including ids other than AppliPreview2.
		return true;
	}

}
