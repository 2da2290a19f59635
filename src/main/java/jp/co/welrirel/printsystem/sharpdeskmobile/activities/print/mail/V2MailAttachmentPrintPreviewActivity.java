/*
 * Sets up the print preview screen for email attachments on top of the shared preview base
 * activity. onCreate builds the content view, fills the footer with the preview button strip,
 * registers this activity as click listener, creates a random session key and then calls the
 * add-image handler with the path from the ADDFILEPATH extra. A configuration change rebuilds the
 * footer, registers the button listeners again and refreshes printer data. On destroy the preview
 * session for the key is released and, from API level 24, networks are re-enabled through
 * WifiConnectManager.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2BasePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

/**
 * 電子メール添付ファイルプレビュー管理
 *
 */
public class V2MailAttachmentPrintPreviewActivity extends V2BasePrintPreviewActivity {

	/**
	 * {@inheritDoc}
	 *
	 * <p>インテントの内容を取得して表示します。<br>
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// 親クラスのonCreateメソッドを呼出
		super.onCreate(savedInstanceState);
		// When the inherited isOnCreateFinish flag is set after super.onCreate, the rest of the
		// setup is skipped.
		if (isOnCreateFinish) {
			return;
		}
		this.setContentView(R.layout.v2previewscroll);

		// タイトルの設定
		this.setTitle(this.getString(R.string.mailattachment_title));

		LinearLayout prev = (LinearLayout) findViewById(R.id.previewfooter);
		// The footer is cleared before inflating so that the button strip is never added twice.
		prev.removeAllViews();
		LayoutInflater infla = getLayoutInflater();
		infla.inflate(R.layout.previewscrollparts, prev);

		findViewById(R.id.PrintPreview1).setOnClickListener(this);
		findViewById(R.id.PrintPreview2).setOnClickListener(this);
		findViewById(R.id.PrintPreview3).setOnClickListener(this);
		findViewById(R.id.PrintPreview4).setOnClickListener(this);
		findViewById(R.id.PrintPreview8).setOnClickListener(this);
		findViewById(R.id.PrintPreview9).setOnClickListener(this);
		findViewById(R.id.PrintPreview11).setOnClickListener(this);
		findViewById(R.id.PrintPreview12).setOnClickListener(this);
		findViewById(R.id.PrintPreview13).setOnClickListener(this);
		findViewById(R.id.PrintPreview14).setOnClickListener(this);
		findViewById(R.id.PrintPreview15).setOnClickListener(this);
		findViewById(R.id.PrintPreview16).setOnClickListener(this);
		findViewById(R.id.PrintPreview17).setOnClickListener(this);
		findViewById(R.id.PrintPreview18).setOnClickListener(this);
		findViewById(R.id.addimage).setOnClickListener(this);
		findViewById(R.id.delimage).setOnClickListener(this);
		// The key identifies this screen's preview session; onDestroy releases the session by the
		// same key.
		printPreviewSessionKey = UUID.randomUUID().toString(); //キー生成

		// イメージ表示処理(メール添付用ファイル印刷プレビュー)
		this.createImageView(true);

		// onCreateの初回呼び出しであれば実施
		addPath = getIntent().getStringExtra("ADDFILEPATH");
		// addPath and isFirstAddImage are set just before the add-image handler is called, so that
		// handler sees this first-call state.
		isFirstAddImage = true;
		this.onClickDetailAddImageMailAttachment();
	}
	/**
	 * コンフィグが変更された時の処理をオーバーライド
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// レイアウトにボタンを表示
		LinearLayout prev = (LinearLayout) findViewById(R.id.previewfooter);
		// The newly inflated footer buttons are new view objects, so each listener has to be set
		// again after inflating.
		prev.removeAllViews();
		LayoutInflater infla = getLayoutInflater();
		infla.inflate(R.layout.previewscrollparts, prev);

		// ボタンのリスナセット
		findViewById(R.id.PrintPreview1).setOnClickListener(this);
		findViewById(R.id.PrintPreview2).setOnClickListener(this);
		findViewById(R.id.PrintPreview3).setOnClickListener(this);
		findViewById(R.id.PrintPreview4).setOnClickListener(this);
		findViewById(R.id.PrintPreview8).setOnClickListener(this);
		findViewById(R.id.PrintPreview9).setOnClickListener(this);
		findViewById(R.id.PrintPreview11).setOnClickListener(this);
		findViewById(R.id.PrintPreview12).setOnClickListener(this);
		findViewById(R.id.PrintPreview13).setOnClickListener(this);
		findViewById(R.id.PrintPreview14).setOnClickListener(this);
		findViewById(R.id.PrintPreview15).setOnClickListener(this);
		findViewById(R.id.PrintPreview16).setOnClickListener(this);
		findViewById(R.id.PrintPreview17).setOnClickListener(this);
		findViewById(R.id.PrintPreview18).setOnClickListener(this);

		// Printer data is fetched again only after the footer has been rebuilt.
		reGetPrinterData();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		V2PrintPreviewSession.releaseInstance(printPreviewSessionKey);

		// From API level 24, closing the screen calls enableAllNetwork; any exception is logged,
		// not thrown, and postTerminate runs in finally whenever the manager was constructed, even
		// if enableAllNetwork failed.
		if(Build.VERSION.SDK_INT >= 24){
			WifiConnectManager manager = null;
			try {
				manager = new WifiConnectManager(this);
				manager.enableAllNetwork();
			} catch (Exception e) {
				LogUtil.outputStackTrace(this.getClass().getSimpleName(), e);
			} finally {
				if(manager != null){
					LogUtil.d(this.getClass().getSimpleName()
							, "onDestroy:WifiConnectManager.postTerminate");
					manager.postTerminate();
				}
			}
		}
	}
}
