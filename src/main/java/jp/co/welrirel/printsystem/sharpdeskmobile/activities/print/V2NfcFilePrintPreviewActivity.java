/*
 * Shows a print preview whose printer comes from an NFC tag instead of from the user. onCreate
 * reads the printer from the "NfcPrinterData" extra and hands it to the base class. It hides the
 * printer chooser, wires the other buttons, and, on a first start only, opens file selection
 * straight away. The preview session key survives recreation through onSaveInstanceState, so a
 * rebuilt activity reuses the same session. onDestroy releases the session only when the activity
 * is really finishing, and on Android N and later restores Wi-Fi networks.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

/**
 * NFCで指定されたプリンタでプリントする場合のプレビューアクティビティです。
 *
 */
public class V2NfcFilePrintPreviewActivity extends V2BasePrintPreviewActivity {

	/**
	 * Activity完成時実行メソッド
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		// If the base onCreate has set isOnCreateFinish, the NFC setup below is skipped.
		if (isOnCreateFinish) {
			return;
		}

		// 呼び出し元の情報を取得
		Intent itt = getIntent();
		// プリンター情報を設定
		ParcelablePrinterData parcelablePrinterData = itt.getParcelableExtra("NfcPrinterData");
		// The parcelable printer is converted with toPrinterData and becomes the selected printer
		// before any view exists.
		super.setSelectedPrinterDataByNfc(parcelablePrinterData.toPrinterData());


		// 画面Xmlと対応付け
		setContentView(R.layout.v2previewscroll);
        this.setTitle(getString(R.string.printmenue_title));

		// 各種ボタンにクリックイベントを登録
		LinearLayout parent = (LinearLayout)findViewById(R.id.previewfooter);
		parent.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.previewscrollparts, parent);

		findViewById(R.id.PrintPreview1).setOnClickListener(this);		// 画質
		// The printer is fixed by the tag, so the chooser button and the printer name are hidden
		// instead of given listeners.
		findViewById(R.id.PrintPreview2).setVisibility(View.GONE);		// プリンタ選択
		findViewById(R.id.txtPrinterName).setVisibility(View.GONE);		// プリンタ選択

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

		findViewById(R.id.addimage).setOnClickListener(this);
		findViewById(R.id.delimage).setOnClickListener(this);

		// プリントプレビュー一時保存用のセッションキー生成
		if(savedInstanceState == null) {
			// A first start gets a new random session key; after recreation, the key stored by
			// onSaveInstanceState is read back so the same session is reused.
			printPreviewSessionKey = UUID.randomUUID().toString();
		} else {
			printPreviewSessionKey = savedInstanceState.getString("printPreviewSessionKey");
		}

		// 画像表示用のView作成
		createImageView(true);
		// 初回の追加ボタン押下処理フラグを設定
		isFirstAddImage = true;

		// 初回起動時はそのままファイル選択を開始する
		if(savedInstanceState == null){
			// Only a first start opens the file picker at once; a restored activity already has
			// its files in the session and does not prompt again.
			onClickDetailAddImageFile();
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		// The key is stored under "printPreviewSessionKey", the same name onCreate reads, so the
		// two must match.
		super.onSaveInstanceState(outState);

		// プリントプレビュー一時保存用のセッションキー保存
		outState.putString("printPreviewSessionKey", this.printPreviewSessionKey);
	}

	/**
	 *
	 * 画面回転状態に合わせてViewを再設定します。
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The footer is rebuilt below, so the chooser must be hidden again and every listener
		// bound again on the new views.
		super.onConfigurationChanged(newConfig);

		// 各種ボタンにクリックイベントを再登録
		LinearLayout parent = (LinearLayout)findViewById(R.id.previewfooter);
		parent.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.previewscrollparts, parent);

		findViewById(R.id.PrintPreview1).setOnClickListener(this);		// 画質
		// Hiding these again after each rotation keeps the freshly inflated chooser from showing.
		findViewById(R.id.PrintPreview2).setVisibility(View.GONE);		// プリンタ選択
		findViewById(R.id.txtPrinterName).setVisibility(View.GONE);		// プリンタ選択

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

		// プリントプレビューセッションリリース (画面の再生成時は残す)
		if (isFinishing()) {
			// A destroy caused by recreation keeps the session, because the new instance picks up
			// the same key from the saved state.
			V2PrintPreviewSession.releaseInstance(printPreviewSessionKey);
		}

		// On Android N and later all networks are enabled again through WifiConnectManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// スマート選択モードへ戻す
			WifiConnectManager wifiConnectManager = null;
			try {
				wifiConnectManager = new WifiConnectManager(this);
				wifiConnectManager.enableAllNetwork();

			} catch (Exception e) {
				// Errors are only logged, so onDestroy still finishes.
				LogUtil.outputStackTrace(getClass().getSimpleName(), e);
			} finally {
				if (wifiConnectManager != null) {
					LogUtil.d(getClass().getSimpleName(),"onDestroy:WifiConnectManager.postTerminate");
					// postTerminate runs whenever the manager was constructed, whether or not
					// enableAllNetwork succeeded.
					wifiConnectManager.postTerminate();
				}
			}
		}

	}

}
