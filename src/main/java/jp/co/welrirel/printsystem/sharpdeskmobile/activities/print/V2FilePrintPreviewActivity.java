/*
 * Shows the print preview screen for files, built on V2BasePrintPreviewActivity. It wires the
 * footer buttons and keys its V2PrintPreviewSession by a random UUID. That key is saved across
 * recreation, so a rebuilt screen finds the same session, and the session is released only when
 * the screen truly finishes. On a first start it also runs the add-file step right away. On a
 * configuration change it rebuilds and rewires the footer and fetches printer data again. On
 * Android N and later, closing the screen re-enables all networks through WifiConnectManager.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

public class V2FilePrintPreviewActivity extends V2BasePrintPreviewActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the base class has already finished creating the screen, none of the layout,
		// listener or session setup below runs.
		if (isOnCreateFinish) {
			return;
		}

		setContentView(R.layout.v2previewscroll);
		setTitle(getString(R.string.printmenue_title));

		LinearLayout footer = (LinearLayout) findViewById(R.id.previewfooter);
		footer.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.previewscrollparts, footer);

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

		// A new UUID is made only on a fresh start. A recreated screen reuses the key saved in
		// onSaveInstanceState, so it reaches the session that the earlier instance filled.
		if (savedInstanceState == null) {
            //プレビュー画像セッションキーを生成
            printPreviewSessionKey = UUID.randomUUID().toString();
		} else {
		    printPreviewSessionKey = savedInstanceState.getString("printPreviewSessionKey");
        }

		createImageView(true);

		// ファイル引き継ぎ処理
		isFirstAddImage = true;
		if (savedInstanceState == null) {
			// Incoming files are added only on a fresh start; after recreation the restored
			// session already holds them.
			onClickDetailAddImageFile();
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("printPreviewSessionKey", printPreviewSessionKey);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// フッターを再生成する
		LinearLayout footer = (LinearLayout) findViewById(R.id.previewfooter);
		// The footer is emptied and inflated again, so its buttons are new views and need their
		// click listeners set again.
		footer.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.previewscrollparts, footer);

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

		// プリンタ情報取得
		reGetPrinterData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The session under this key is released when the screen closes; a screen that Android
		// makes again finds it under the saved key.
		if (isFinishing()) {
			V2PrintPreviewSession.releaseInstance(printPreviewSessionKey);
		}

		// アプリライフサイクル：終了時
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			WifiConnectManager connectManager = null;
			// Any exception while enabling networks is only logged. postTerminate still runs
			// whenever the manager was constructed.
			try {
				// ネットワークを有効にする
				connectManager = new WifiConnectManager(this);
				connectManager.enableAllNetwork();

			} catch (Exception e) {
				LogUtil.outputStackTrace(getClass().getSimpleName(), e);
			} finally {
				// 終了処理
				if (connectManager != null) {
					LogUtil.d(getClass().getSimpleName(), "onDestroy:WifiConnectManager.postTerminate");
					connectManager.postTerminate();
				}
			}
		}
	}
}
