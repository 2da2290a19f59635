/*
 * Shows a scanned image in the preview layout with a mail button that attaches the matching scan
 * data file to a mail app. onCreate sets the title, the button label and the preview. Both the
 * button and the menu go through sendFileMail. It confirms the scan data file is a regular file,
 * then builds an ACTION_SENDTO mailto intent and passes it to the base class showDialog, or else
 * calls openNofileDialog. Non-JPEG scan data also gets a menu entry that opens the file in a
 * viewer.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 *<p>説明<br>
 * スキャンした画像ファイルをメールで送信するプレビュー画面のアクティビティクラス。
 * </p>
 */
public class MailPreviewActivity extends PreviewActivity implements View.OnClickListener {

	private File mFilePath;

	ArrayList<ResolveInfo> mAppList = new ArrayList<ResolveInfo>();

	/**
	 * 本Activity生成時に呼び出されるメソッド
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isOnCreateFinish) {
			return;
		}
		setContentView(R.layout.preview);

		setTitle(getString(R.string.sendmail_title));
		
		findViewById(R.id.MailPreview1).setOnClickListener(this);
		findViewById(R.id.MailPreview1).setVisibility(Button.VISIBLE);
		findViewById(R.id.PreviewSpacer2).setVisibility(Button.GONE);
		findViewById(R.id.PreviewSpacer3).setVisibility(Button.GONE);
		
		SharedPreferences preference 
								= getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData profile 		
								= new ProfileData(preference,
											getString(R.string.profilesearch1st));
		
		// When the profile hides button names, the label is cleared and the height is set to 50
		// pixels.
		if (profile.getshowButtonName()) {
			((Button)findViewById(R.id.MailPreview1)).setText(R.string.preview_mail_item1);
		}else{
			((Button)findViewById(R.id.MailPreview1)).setText("");
			((Button)findViewById(R.id.MailPreview1)).setHeight(50);
		}

		mFilePath = super.getFilePath(getIntent());
		
		super.setPreviewWebView(R.id.webview, mFilePath);
	}

	/**
	 * クリックされたViewを取得して処理をコールする
	 * 
	 * @param v
	 *            Button
	 */
	public void onClick(View v) {
		final List<View> list = Common.getViewsAndSetClickableFalse(this,
				new Integer[] { R.id.MailPreview1 });

		onClickDetail(v);

		Common.setClickableTrueDelay(list);
	}

	/**
	 * Viewを取得して押下された時の処理を実施する
	 * 
	 * @param view Button
	 */
	private void onClickDetail(View view) {
		// Only the button registered in onCreate reaches the lower call, which sends and keeps the
		// screen open; any other view sends, returns RESULT_OK to the caller and closes the
		// activity.
		if(view.getId() != R.id.MailPreview1){
			sendFileMail();
			setResult(RESULT_OK, getIntent());
			finish();
			return;
		}
		sendFileMail();
	}
	
	/**
	 * 選択されたファイルを添付ファイルとしてメールで送信する<BR>
	 */
	private void sendFileMail() {
		File targetFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath));
		// isFile is false both for a missing path and for a directory, so either case ends in the
		// no-file dialog.
		if(targetFile.isFile()){
			// 選択されたファイルを渡す
			openDialog();
		} else {
			openNofileDialog();
		}
	}

	/**
	 * 送信されるファイルとタイトルなどの設定をするダイアログの表示<BR>
	 */
	private void openDialog() {
		// 選択されたファイルを渡す
		mIntent = new Intent();
		// With ACTION_SENDTO, the mailto scheme narrows the matching activities to apps that
		// handle mailto links.
		Uri uri = Uri.parse("mailto:mail@dummy.abc");

		mIntent.setAction(Intent.ACTION_SENDTO);
		mIntent.setData(uri);

		File file = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath));
		// mType is set from the scan data file's path; unlike the data URI, it is not put on the
		// intent here.
		mType = Common.checkPictureType(file.getAbsolutePath());

		showDialog(mIntent, file, getString(R.string.MSG_MAIL_START),
				getString(R.string.MSG_MAIL_START_ERR),
				2);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String filePath = ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath);
		// JPEG scan data gets no menu; returning false tells Android not to show one.
		if (Common.FILE_TYPE.JPEG != Common.checkFiletype(filePath)) {
			getMenuInflater().inflate(R.menu.mailpreviewmenue, menu);
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.MailPreview1:
				// The menu entry reuses sendFileMail, so the same existence check applies, but
				// this path never finishes the activity.
				sendFileMail();
			break;
		case R.id.MailPreview2:
				startViewer(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath)));
			break;
		default:
			break;
		}

		return true;
	}
}
