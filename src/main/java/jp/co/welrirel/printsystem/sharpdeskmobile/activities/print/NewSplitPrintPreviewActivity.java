/*
 * Previews an HTML file given by the launching intent's file: URI in a WebView, with NFC handling
 * switched off while the preview is prepared. setPreviewWebView configures the view and shows a
 * spinner, then starts a worker thread. The worker sets the NFC deny flag and calls
 * getPreviewExec, which posts the file reading, title, rotate button and page load to the UI
 * thread through mHandler. The WebViewClient replaces and dismisses the spinner as the page loads
 * or fails. Both menu callbacks return false, so no options menu appears.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;

public class NewSplitPrintPreviewActivity extends Activity
{

	private WebView mWebView;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle instance)
	{
		super.onCreate(instance);
		setContentView(R.layout.printpreview);
		// Here the intent's file is itself the HTML page to show, with no cache path derived from
		// it.
		File filePath = getFilePath(getIntent());
		if (filePath == null)
		{
			finish();
			return;
		}
		creatView(filePath);
	}


	private void creatView(File filePath)
	{
		setPreviewWebView(R.id.webview, filePath);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setPreviewWebView(int id, final File file) {
	    mWebView = (WebView) findViewById(id);

	    mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setBackgroundColor(Color.WHITE);


		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				//ダイアログ表示
				mProgressDialog = new ProgressDialog(view.getContext());
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);

				// ダイアログを表示
				mProgressDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				//ダイアログ削除（エラー時は既に削除済み）
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

			}

	        @Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
	            // エラー時はイメージプレビュー不可メッセージ表示
	            if (errorCode == -14) {
	                // ファイル無の場合
	                view.loadData(CreateHtml.createMessageHtml(getString(R.string.MSG_PREVIEW_ERR)), "text/html", "UTF8");
	            } else {
	                Common.showSimpleAlertDialog(R.string.MSG_IMAGE_PREVIEW_ERR, view.getContext());
	            }

				//ダイアログ削除
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});

        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // パスワードを保存しない
        ws.setSavePassword(false);
        // フォームデータを保存しない
        ws.setSaveFormData(false);

        // サポートズームを有効化
        ws.setSupportZoom(true);

        // ViewPortを有効化
        ws.setUseWideViewPort(true);

        // ビューサイズにズームアウト
        ws.setLoadWithOverviewMode(true);

		// 初期ズーム倍率を最小に設定
		mWebView.setInitialScale(1);

		//ダイアログ表示
		mProgressDialog = new ProgressDialog(NewSplitPrintPreviewActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		// ダイアログを表示
		mProgressDialog.show();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The earlier deny state is remembered, and the flag is cleared only if this
				// runnable set it, so a denial that was already in place stays. The finally block
				// restores the flag even if getPreviewExec throws.
				boolean isNfcReaderMode = NFCAcceptedDialogActivity.isDenyNfc();
				// 処理中はNFCを拒否する
				if (!isNfcReaderMode) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					getPreviewExec(file);
				} finally {
					if (!isNfcReaderMode) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				mProgressDialog.dismiss();
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Written inside the posted runnable, so it is only changed on the UI thread.
	 */
	private int pageCount = 0;
	/**
	 * Created with the activity instance on the main thread, so its posts run on the UI thread
	 * that owns the views.
	 */
	private final Handler mHandler = new Handler();

	private void getPreviewExec(final File filePath) {

		// All the work, including the file reading, runs in this posted runnable because it sets
		// the title and changes views.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BufferedReader r = null;
				try {
					r = new BufferedReader(
							new InputStreamReader(new FileInputStream(filePath)));
					StringBuilder total = new StringBuilder();
					String line;
					while ((line = r.readLine()) != null) {
						total.append(line);
					}
					Pattern pattern = Pattern.compile("<IMG ");
					Matcher matcher = pattern.matcher(total.toString());
					pageCount = 0;
					for (int idx = 0; matcher.find(idx); idx = matcher.end()) {
						pageCount++;
					}
					setTitle(String.format(getString(R.string.title_page), pageCount));

					// 回転実行ボタン表示
					Pattern pattern2 = Pattern.compile("function rotate()");
					Matcher matcher2 = pattern2.matcher(total.toString());

					Button btnPreviewRotate = (Button) findViewById(R.id.PreviewRotate);

					if (matcher2.find(0)) {
						btnPreviewRotate.setVisibility(View.VISIBLE);

						btnPreviewRotate.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// WebViewのJS関数の呼び出し
								mWebView.loadUrl("javascript:rotate();");

								// 100ms後に上下へ1pxずつスクロール
								final Handler handler = new Handler();
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
										handler.post(new Runnable() {
											@Override
											public void run() {
												mWebView.scrollBy(0, 1);
												mWebView.scrollBy(0, -1);
											}
										});
									}
								}
								).start();
							}
						});
					} else {
						// The button is hidden explicitly when the page has no rotate function.
						btnPreviewRotate.setVisibility(View.GONE);
					}

				} catch (IOException e) {
				} finally {
					try {
						if (r != null) {
							r.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				String filepath = filePath.toURI().toString();
				// キャッシュクリア
				mWebView.clearCache(false);

				mWebView.loadUrl(filepath);
			}
		});
	}

	/**
	 * Returns null after calling finish when the intent has no data or an unparsable URI. new
	 * File(URI) accepts only absolute file: URIs.
	 */
	private File getFilePath(Intent intent)
	{
		if (intent.getData() == null)
		{
			finish();
			return null;
		}

		Uri uri = intent.getData();
		URI uriPath = null;
		try
		{
			uriPath = new URI(uri.toString());
		} catch (URISyntaxException e)
		{
			finish();
			return null;
		}
		return new File(uriPath);
	}

	@Override
	public void onDestroy()
	{
		// WebViewのキャッシュクリア
		if (mWebView != null) {
			mWebView.clearCache(false);
		}

		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// The key-down is swallowed and the key-up finishes with RESULT_CANCELED, so one press
		// finishes once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // 戻るボタン
			if (event.getAction() == KeyEvent.ACTION_UP) {
				setResult(RESULT_CANCELED, getIntent());
				finish();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN){
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returning false from both this and onPrepareOptionsMenu keeps the options menu from being
	 * shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
}
