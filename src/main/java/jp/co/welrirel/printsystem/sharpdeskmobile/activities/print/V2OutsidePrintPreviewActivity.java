/*
 * Previews a file that another app passed in as the Intent data URI, under a session key the
 * caller supplies in the "PrintPreviewSessionKey" extra. onCreate resolves the URI to mPicPath,
 * wires the footer buttons, and, when the base readability check refuses the file, shows a "cannot
 * view" alert before building the image view. onConfigurationChanged rebuilds and rebinds the
 * footer after rotation. onDestroy deletes the received file and releases the session only when
 * the activity is finishing, and on Android N and later restores Wi-Fi networks.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

/**
 * 外部から渡されたファイルのプレビューアクティビティです。
 *
 */
public class V2OutsidePrintPreviewActivity extends V2BasePrintPreviewActivity {


	/**
	 * Activity完成時実行メソッド
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// When the base onCreate has marked setup done through isOnCreateFinish, the rest is
		// skipped.
		if (isOnCreateFinish) {
			return;
		}

		// 呼び出し元の情報を取得
		Intent itt = getIntent();
		Uri uri = null;
		// A missing data URI leaves nothing to preview, so the activity ends.
		if (itt.getData() != null) {
			uri = itt.getData();
		} else {
			finish();
			return;
		}

		// 基底クラスに対してパスを保持
		try {
			URI mPicturePath = new URI(uri.toString());
			// new File(URI) throws IllegalArgumentException for a URI that is not an absolute file
			// URI, such as a content URI; both that and a parse failure close the activity.
			mPicPath = new File(mPicturePath);
		} catch (URISyntaxException | IllegalArgumentException e) {
			finish();
			return;
		}

		// プリントプレビューセッションのキーを取得
		printPreviewSessionKey = itt.getStringExtra("PrintPreviewSessionKey");

		// 画面Xmlと対応付け
		setContentView(R.layout.v2previewscroll);
        // The layout is set before the lookups below, so findViewById can find the footer.
        this.setTitle(getString(R.string.printmenue_title));

		// 各種ボタンにクリックイベントを登録
		LinearLayout parent = (LinearLayout)findViewById(R.id.previewfooter);
		// Emptying the footer before inflating ensures a single set of buttons.
		parent.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.previewscrollparts, parent);

		findViewById(R.id.PrintPreview1).setOnClickListener(this);		// 画質
		findViewById(R.id.PrintPreview2).setOnClickListener(this);		// プリンタ選択
		findViewById(R.id.PrintPreview3).setOnClickListener(this);
		findViewById(R.id.PrintPreview4).setOnClickListener(this);
		findViewById(R.id.PrintPreview8).setOnClickListener(this);
		findViewById(R.id.PrintPreview9).setOnClickListener(this);
		findViewById(R.id.PrintPreview11).setOnClickListener(this);		// 画質詳細
		findViewById(R.id.PrintPreview12).setOnClickListener(this);
		findViewById(R.id.PrintPreview13).setOnClickListener(this);		// プリンタ設定ボタンにクリック時の処理を追加
		findViewById(R.id.PrintPreview14).setOnClickListener(this);		// プリンタ設定詳細１
		findViewById(R.id.PrintPreview15).setOnClickListener(this);		// プリント実行ボタン
		findViewById(R.id.PrintPreview16).setOnClickListener(this);		// プリンタ状態表示
        findViewById(R.id.PrintPreview17).setOnClickListener(this);		// OfflineHelpボタン
        findViewById(R.id.PrintPreview18).setOnClickListener(this);		// OnlineHelpボタン

		// the same rule for several shared files
		if (refuseUnreadableBesideOthers(0)) {
			// The alert is only informative: execution continues and the image view is still
			// created.
			Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
		}
		// 画像表示用のView作成
		createImageView(true);
	}

	/**
	 *
	 * 画面回転状態に合わせてViewを再設定します。
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 各種ボタンにクリックイベントを再登録
		LinearLayout parent = (LinearLayout)findViewById(R.id.previewfooter);
		// Rotation replaces the footer views, so each listener below is bound again on the new
		// buttons.
		parent.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.previewscrollparts, parent);

		findViewById(R.id.PrintPreview1).setOnClickListener(this);		// 画質
		findViewById(R.id.PrintPreview2).setOnClickListener(this);		// プリンタ選択
		findViewById(R.id.PrintPreview3).setOnClickListener(this);
		findViewById(R.id.PrintPreview4).setOnClickListener(this);
		findViewById(R.id.PrintPreview8).setOnClickListener(this);
		findViewById(R.id.PrintPreview9).setOnClickListener(this);
		findViewById(R.id.PrintPreview11).setOnClickListener(this);		// 画質詳細
		findViewById(R.id.PrintPreview12).setOnClickListener(this);
		findViewById(R.id.PrintPreview13).setOnClickListener(this);		// プリンタ設定ボタンにクリック時の処理を追加
		findViewById(R.id.PrintPreview14).setOnClickListener(this);		// プリンタ設定詳細１
		findViewById(R.id.PrintPreview15).setOnClickListener(this);		// プリント実行ボタン
		findViewById(R.id.PrintPreview16).setOnClickListener(this);		// プリンタ状態表示
        findViewById(R.id.PrintPreview17).setOnClickListener(this);		// OfflineHelpボタン
        findViewById(R.id.PrintPreview18).setOnClickListener(this);		// OnlineHelpボタン

        // 選択中プリンタの情報を再取得
		reGetPrinterData();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Received files and the session are kept when the activity is being recreated and
		// released only when it finishes.
		FileControl fControl = new FileControl();

		// 受け取ったファイルとセッションは画面の再生成時は残す
		if (isFinishing()) {
			if (mPicPath != null) {
				// The file passed in is deleted through directoryErase using its absolute path.
				fControl.directoryErase(mPicPath.getAbsolutePath());
			}
			// プリントプレビューセッションリリース
			V2PrintPreviewSession.releaseInstance(this.printPreviewSessionKey);
		}

		// Android N and later get all networks enabled again when the preview is destroyed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// スマート選択モードへ戻す
			WifiConnectManager wifiConnectManager = null;
			try {
				wifiConnectManager = new WifiConnectManager(this);
				wifiConnectManager.enableAllNetwork();

			} catch (Exception e) {
				// Exceptions are logged only, so teardown is not interrupted.
				LogUtil.outputStackTrace(getClass().getSimpleName(), e);
			} finally {
				if (wifiConnectManager != null) {
					LogUtil.d(getClass().getSimpleName(),"onDestroy:WifiConnectManager.postTerminate");
					wifiConnectManager.postTerminate();
				}
			}
		}

	}
}
