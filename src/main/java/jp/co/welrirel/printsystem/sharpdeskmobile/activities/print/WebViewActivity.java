/*
 * Hosts an in-app browser whose current page can be turned into paged preview images for printing.
 * The URL bar, Enter key and back/next buttons drive a single WebView. The print button resets the
 * page width, asks the page script to report its scrollWidth through the HTMLOUT bridge, and zooms
 * out fully. A worker thread then waits for rendering and posts the capture to the UI thread. The
 * capture draws the page into one bitmap, cuts it into pages whose height is width × √2, and
 * writes numbered JPEGs plus an HTML index. The index's file URI is returned as the result.
 * Default-network auto switching is turned off in onCreate and turned back on in onDestroy only
 * when it was on before.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;

public class WebViewActivity extends Activity implements OnClickListener {

	private static final int PRINT_PREVIEW = 8083;

	public static final String web_url = "http://www.google.com/";

	/**
	 * Created with the activity on the main thread, so runnables posted from worker threads (URL
	 * loading, alert dialogs) run on the UI thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * True writes pages into a fresh timestamped folder under the scan temp directory; false
	 * appends pages after the ones already in addPath.
	 */
	private boolean isNewAdd = true;
	/**
	 * Only read by the back key: together with isNewAdd it picks between returning to the print
	 * menu and cancelling back to the caller.
	 */
	private boolean isUrlReceive = false;

	/**
	 * Largest html scrollWidth reported by the page script, in page pixels before scaling; 0 means
	 * nothing was reported, and the capture then uses the view width.
	 */
	private int webviewContentWidth = 0;

	/**
	 * File names are appended to it directly, so it has to end with a path separator.
	 */
	private String addPath;

	/**
	 * Lets onDestroy restore auto switching only when this activity was the one that turned it
	 * off.
	 */
	private boolean beforeAutoSwitchDefaultNetwork = false;

	@SuppressLint({ "JavascriptInterface", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This has to run before the layout creates the WebView; otherwise draw() only renders the
		// visible part of the page and the capture would miss off-screen content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// ページ全体を描画できるようにする。
			WebView.enableSlowWholeDocumentDraw();
		}

		// Window features must be requested before setContentView, or the call throws.
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		this.setContentView(R.layout.webview);
		this.setTitle(WebViewActivity.this.getString(R.string.webprint_title));
		// OK is the default result; the back key may replace it with RESULT_CANCELED, and a
		// successful capture sets OK with the HTML URI.
		this.setResult (Activity.RESULT_OK);

		// デフォルトネットワークの自動切換えを一時的に無効にする
		if (Build.VERSION.SDK_INT >= 21) {
			NetworkManager networkManager = NetworkManager.getInstance();
			beforeAutoSwitchDefaultNetwork = networkManager.isAutoSwitchDefaultNetwork();
			if (beforeAutoSwitchDefaultNetwork) {
				// 自動切換えを[OFF]に変更
				networkManager.setAutoSwitchDefaultNetwork(false);
			}
		}

		// Declared final so the client callbacks below can update navigation state from it.
		final WebView webview = (WebView) this.findViewById(R.id.WebView);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Mirrors every started URL, redirects included, into the URL bar, so the bar
				// shows what is really loading.
				EditText url_edit = (EditText) findViewById(R.id.urlbar);
				url_edit.setText(url);
				url_edit.selectAll();

				/* プログレスバー表示 */
				WebViewActivity.this.setProgressBarVisibility(true);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning the default (false) keeps link navigation inside this WebView instead
				// of handing it to another app.
				return super.shouldOverrideUrlLoading(view, url);
			}


			@Override
			public void onPageFinished(WebView view, String url) {
				// Re-enables back/next from the real history once a page finishes loading; the
				// navigation handlers disable both until this runs. Focus then moves to the page
				// and the keyboard is hidden.
				super.onPageFinished(view, url);

				/* 戻る・次への有効/無効の制御 */
				WebViewActivity.this.findViewById(R.id.WEBVIEW_BACK).setEnabled(webview.canGoBack());
				WebViewActivity.this.findViewById(R.id.WEBVIEW_NEXT).setEnabled(webview.canGoForward());
				webview.requestFocus(View.FOCUS_DOWN);
				InputMethodManager manager = (InputMethodManager) WebViewActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(
						WebViewActivity.this.findViewById(R.id.urlbar).getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		webview.setWebChromeClient(new WebChromeClient() {
			// The window progress feature expects 0–10000, so the 0–100 WebView progress is scaled
			// by 100, for example 45 becomes 4500.
			@Override
			public void onProgressChanged(WebView view, int progress) {
				/* プログレスバーのセット */
				WebViewActivity.this.setProgress(progress * 100);
				if(progress == 100){
					/* プログレスバー非表示 */
					WebViewActivity.this.setProgressBarVisibility(false);
				}
			}
		});
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setVerticalScrollbarOverlay(true);
		webview.getSettings().setPluginState(PluginState.ON);
		// プレビューへ送られるhtmlの横幅を取得
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Exposes the bridge that the capture script calls as window.HTMLOUT; it is only added
			// on API 17+. On older devices no width is reported and the view width is used.
			webview.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
		}

		this.findViewById(R.id.WEBVIEW_BACK).setOnClickListener(this);
		this.findViewById(R.id.WEBVIEW_NEXT).setOnClickListener(this);
		this.findViewById(R.id.WEBVIEW_PRINT).setOnClickListener(this);

		//インテントフィルタで受け取ったURLをセット
		EditText url_edit =(EditText) findViewById(R.id.urlbar);
		// The launching intent must carry a data URI; its text is loaded by onClickDetailGoBtnWait
		// at the end of onCreate.
		url_edit.setText(this.getIntent().getData().toString());

		//addファイル時のインテント受け取り
		addPath = this.getIntent().getStringExtra("ADDFILEPATH");
		// Missing extras fall back to a new folder (NEWADDFLG true) and a non-URL-receive launch.
		isNewAdd = this.getIntent().getBooleanExtra("NEWADDFLG", true);
		isUrlReceive = this.getIntent().getBooleanExtra("URLRECEIVE", false);

		// ボタン押下時の待ち状態実行を行う。
		onClickDetailGoBtnWait();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Turns auto switching back on only if onCreate found it on and switched it off.
		if (Build.VERSION.SDK_INT >= 21) {
			NetworkManager networkManager = NetworkManager.getInstance();
			if (beforeAutoSwitchDefaultNetwork) {
				// 自動切換えを[ON]に戻す
				networkManager.setAutoSwitchDefaultNetwork(true);
			}
		}
	}

	/**
	 * Handles Enter in the URL bar and the back key on key-up, and consumes the matching key-down
	 * so no other handler acts on it.
	 */
	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		int keyCode;
		keyCode = event.getKeyCode(); // 押下されたキーを取得
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			// Enter outside the URL bar, such as in a form of the page, goes to the default handling.
			if (!findViewById(R.id.urlbar).hasFocus()) {
				break;
			}
			// Key-up loads whatever is typed in the bar and hides the keyboard.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				onClickDetailGoBtnWait();
				InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(findViewById(R.id.urlbar).getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// New captures that did not come from a received URL go back to
				// PrintMenueActivity; CLEAR_TOP with SINGLE_TOP reuses an existing instance and
				// clears the activities above it. Other launches cancel and return the original
				// intent.
				if (isNewAdd && !isUrlReceive) {
					Intent intent = new Intent(this, PrintMenueActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else {
					setResult (Activity.RESULT_CANCELED, getIntent());
					finish();
				}
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returning false in both menu callbacks keeps the options menu from ever showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {
		// ボタン連打対策
		List<View> views = Common.getViewsAndSetClickableFalse(WebViewActivity.this, new Integer[]{R.id.WEBVIEW_BACK, R.id.WEBVIEW_NEXT, R.id.WEBVIEW_PRINT});

		// All three buttons stay non-clickable while the handler runs and until Common re-enables
		// them after a delay, so repeated taps cannot start overlapping loads or captures.
		onClickDetail(v);

		// 指定View群を遅延後にクリック可能に戻す
		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(final View v) {
		switch (v.getId()) {
		case R.id.WEBVIEW_BACK: {
			onClickDetailBack();
		}
			break;
		case R.id.WEBVIEW_NEXT: {
			onClickDetailNext();
		}
			break;
		case R.id.WEBVIEW_PRINT: {
			onClickDetailPreviewPrintWait();
		}
			break;
		}
	}

	/**
	 * Both buttons stay disabled until onPageFinished sets them from the new history state.
	 */
	private void onClickDetailBack() {
		WebView webview = (WebView) this.findViewById(R.id.WebView);
		if (webview.canGoBack()) {
			webview.goBack();
		}
		this.findViewById(R.id.WEBVIEW_BACK).setEnabled(false);
		this.findViewById(R.id.WEBVIEW_NEXT).setEnabled(false);
	}

	private void onClickDetailNext() {
		WebView webview = (WebView) this.findViewById(R.id.WebView);
		if (webview.canGoForward()) {
			webview.goForward();
		}

		this.findViewById(R.id.WEBVIEW_BACK).setEnabled(false);
		this.findViewById(R.id.WEBVIEW_NEXT).setEnabled(false);
	}

	/**
	 * Shows a non-cancelable wait dialog, prepares the page for capture, and then hands off to a
	 * worker thread that waits before capturing.
	 */
	private void onClickDetailPreviewPrintWait() {
		// ダイアログ生成・表示
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(
				WebViewActivity.this.getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside (false);
		pDialog.show();
		pDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				//キャンセル処理なし
			}
		});

		final WebView webview = (WebView) this.findViewById(R.id.WebView);

		// ページの横幅を取得
		webviewContentWidth = 0;	// 0を設定
		// The width is reset first so a value from an earlier page is not reused. The script is
		// posted so it runs on the UI thread, and it reports each html element's scrollWidth,
		// keeping the maximum. The zoom-out loop below stops when zoomOut returns false at the
		// minimum scale, so the capture sees the page at its smallest scale.
		webview.post(new Runnable() {
			@Override
			public void run() {
				webview.loadUrl("javascript:var htmls = document.getElementsByTagName('html');"+
								"for(var i = 0;i < htmls.length;i++){"+
								"window.HTMLOUT.getContentWidth(htmls[i].scrollWidth);};");
			}
		});
		// 表示範囲外にはみ出ている部分も描画できるよう、
		// 縮小できなくなるまで縮小する。
		while (webview.zoomOut() == true) {
			// 縮小できなくなるまで繰り返す
		}

		// プレビュー表示
		new Thread(new Runnable() {
			@Override
			public void run() {
				// NFC monitoring is paused only when it was not already denied, and the finally
				// block re-enables it only in that case, leaving any outer pause in place.
				final boolean nfcDenyed = NFCAcceptedDialogActivity.isDenyNfc();
				// NFCカード監視を停止する。
				if (!nfcDenyed) {
					NFCAcceptedDialogActivity.setDenyNfc (true);
				}
				try {
					try {
						// The sleep gives the zoomed page and the asynchronous width callback time
						// to settle: 2 s before Honeycomb, 1 s otherwise.
						// onClickDetailPreviewPrint only posts the capture, so NFC is restored and
						// the dialog dismissed as soon as the posting returns.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							Thread.sleep(2000);
						} else {
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
						//なにもしない
					}
					// 描画の完了を待ってからキャプチャ処理を行う
					onClickDetailPreviewPrint();	// プレビュー表示実行
				} finally {
					if (!nfcDenyed) {
						// NFCカード監視を開始する。
						NFCAcceptedDialogActivity.setDenyNfc (false);
					}
				}


				pDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Runs on the UI thread through post, because drawing the WebView and finishing the activity
	 * must happen there.
	 */
	private void onClickDetailPreviewPrint() {
		// 表示中のページを画像化し、プレビュー用のファイルを作成する
		final WebView webview = (WebView) this.findViewById(R.id.WebView);
		webview.post(new Runnable() {
			@Override
			public void run() {

				ArrayList<String> htmlFiles = new ArrayList<String>();

				// コンテントの高さ（表示倍率込み）
				int contentHeight = (int) (webview.getContentHeight() * webview.getScale());
				// コンテントの幅。JavaScriptから取得できなかった場合はビューの幅を使う
				int contentWidth;
				// Both sizes are scaled from page pixels to drawn pixels. For example, a content
				// height of 1000 at scale 2.5 becomes 2500.
				if(webviewContentWidth == 0){
					contentWidth = webview.getWidth();
				}else{
					contentWidth = (int) (webviewContentWidth * webview.getScale());
				}
				// 1ページ分の高さ（幅×√2）
				int scrHeight = (int) (contentWidth * Math.sqrt(2.0));

				// Page height follows the √2 paper ratio: a width of 720 gives (int)(720 ×
				// 1.41421) = 1018.
				int mSplitNumVert;

				// 画像の縦向きにおける分割数を取得
				if (contentHeight % scrHeight == 0) {
					// Ceiling division: a height of 2500 with 1018 per page gives 2 remainder 464,
					// so 3 pages; exactly 2036 gives 2.
					mSplitNumVert = contentHeight / scrHeight;
				} else {
					mSplitNumVert = contentHeight / scrHeight + 1;
				}

				// Bitmapオブジェクト生成
				Bitmap webImage = null;

				int totalWidth  = contentWidth;
				// The bitmap is padded to whole pages, so 3 × 1018 = 3054 rows; the area below the
				// content stays white from drawColor.
				int totalHeight = scrHeight * mSplitNumVert;
				try{
					// ARGB_4444 uses half the memory of ARGB_8888. If allocation fails, a
					// too-large alert is shown before anything is written.
					webImage = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_4444);
				}catch (Exception err){
					showSimpleAlertDialog(WebViewActivity.this.getString(R.string.MSG_WEB_TOOLARGE_ERR));
					return;
				}catch (OutOfMemoryError err) {
					showSimpleAlertDialog(WebViewActivity.this.getString(R.string.MSG_WEB_TOOLARGE_ERR));
					return;
				}

				// Bitmap生成用のキャンパスを生成
				Canvas webimage_canvas = new Canvas(webImage);
				// 背景色設定
				webimage_canvas.drawColor(Color.WHITE);
				// 1Bitmapに描画
				webview.draw(webimage_canvas);


				// コンテントの外枠を描画
				Paint paint = new Paint();
				paint.setStrokeWidth(1);
				paint.setColor(Color.BLACK);
				paint.setStyle( Style.STROKE );
				paint.setAntiAlias(true);
				// Frames only the real content area, not the white padding of the last page.
				webimage_canvas.drawRect(0, 0, contentWidth, contentHeight, paint);

				Rect rect;									//ソースの座標
				Bitmap bitmap = null;						//画像ごとのビットマップ
				FileOutputStream fos = null;				//保存用ファイルオブジェクト
				FileOutputStream fosh = null;				//保存用ファイルオブジェクト
				String low_filenm;							//保存用ファイル名
				// 1-based number of the next page file; when appending it starts after the
				// existing pages.
				int cnt = 1;								//ファイル名用カウンタ
				// With one column spanning the full width, the outer loop runs once with x from 0
				// to contentWidth.
				int colCount = 1;										//列カウンタ
				int colWidth = contentWidth;								//切り出し列幅
				int rowHeight = scrHeight;								//切り出し行高さ
				int rowCount = 0;									//行カウンタ

				String fileDate;
				String path;
				String previewFile = null;					//分割元の一時画像ファイル名
				BitmapRegionDecoder decode = null;

				try {
					// The millisecond timestamp names a new folder, and its trailing slash lets
					// file names be appended directly.
					fileDate = Long.toString(Calendar.getInstance().getTimeInMillis()) + "/";
					path = PathConstants.DIR_SCANDATA_TEMP + fileDate;
					// A new folder is created, or emptied if it already exists, so stale pages
					// never mix into the index.
					if (isNewAdd) {
						File file = new File(path);
						if (!file.exists()) {
							FileControl.makeDir(file);
						} else {
							FileControl.emptyDirectory(file);
						}
					} else {
						// 既存のプレビュー画像の続きから追加する
						path = addPath;
						int pageNo = 0;
						// Scans preview_001.jpg upward until the first missing number, listing
						// each existing page for the index. For example, if 001 and 002 exist, cnt
						// becomes 3 and new pages start at preview_003.jpg. The cap of 999 matches
						// three-digit names.
						while (pageNo < 999) {
							pageNo++;
							String pageStr = Integer.toString(pageNo);
							if (pageStr.length() == 1) {
								pageStr = "00" + pageStr;
							} else if (pageStr.length() == 2) {
								pageStr = "0" + pageStr;
							}
							String existingFile = path + String.format("preview_%s.jpg", pageStr);
							if (!new File(existingFile).exists()) {
								break;
							}
							htmlFiles.add(existingFile);
							cnt++;
						}
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
						// From API 10 the full bitmap is written to preview.jpg at quality 100 and
						// freed, and pages are then decoded region by region, so the whole page
						// and a tile are never in memory together.
						previewFile = path + "preview.jpg";
						fos = new FileOutputStream(previewFile);
						webImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						webImage.recycle();
						webImage = null;
						fos.close();
						fos = null;

						System.gc();

						decode = BitmapRegionDecoder.newInstance(previewFile, true);
					}
					// 列単位で処理
					for (int col_count = 0; col_count < colCount; col_count++)
					{
						// rowCount names the files; cnt advances in step through the loop header,
						// so both end one past the last page written.
						rowCount = cnt;
						// フラグ用座標を設定
						int x1 = col_count * colWidth;
						int x2 = x1 + colWidth;
						// 列見切れフラグ
						if(x2 > totalWidth){
							x2 = totalWidth;
						}

						for( int row_count = 0; row_count < mSplitNumVert; row_count++, cnt++ )
						{
							// フラグ用座標を設定
							int y1 = row_count * rowHeight;
							int y2 = y1 + rowHeight;
							// 行見切れフラグ
							if(y2 > totalHeight){
								y2 = totalHeight;
							}

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
								rect = new Rect(x1 , y1, x2, y2);

								try {
									// If decoding with default options throws
									// NullPointerException, the same region is decoded again with
									// ARGB_4444.
									bitmap = decode.decodeRegion(rect, null);
								} catch (NullPointerException e) {
									// 失敗した場合は ARGB_4444 を指定して再度切り出す
									BitmapFactory.Options optBmp = new BitmapFactory.Options();
									optBmp.inPreferredConfig = Bitmap.Config.ARGB_4444;

									bitmap = decode.decodeRegion(rect, optBmp);
								}

							} else {
								// Before API 10 there is no region decoder, so tiles are cut
								// straight from the in-memory bitmap.
								bitmap = Bitmap.createBitmap(webImage, x1, y1, x2 - x1, y2 - y1);
							}
							// JPEG形式の画像を生成
							String str = Integer.toString(rowCount);
							// Pads to three digits: 7 becomes "007" and 42 becomes "042"; numbers
							// of three or more digits are used as they are.
							if(str.length() == 1){
								str = "00" + str;
							} else if(str.length() == 2){
								str = "0" + str;
							}

							String filenm_preview = String.format(path + "preview_%s.jpg", str);

							fosh = new FileOutputStream(filenm_preview);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fosh);
							// Each tile is freed and its stream closed right after writing, so at
							// most one tile is held at a time.
							bitmap.recycle();
							bitmap = null;
							fosh.close();
							fosh = null;

							System.gc();

							// The list keeps page order: pages that already existed first, then
							// the new ones.
							htmlFiles.add(filenm_preview);
							rowCount++;
						}
					}

					// HTML作成
					low_filenm = path + "preview.html";
					// A nonzero result from CreateHtml is treated as failure: an alert is shown
					// and the activity stays open. On zero, the original intent is returned with
					// the HTML file URI.
					int result_creat_html = CreateHtml.createHtmlFileForSplit(low_filenm, htmlFiles);
					if ( result_creat_html != 0 ){
						showSimpleAlertDialog(WebViewActivity.this.getString(R.string.MSG_WEB_MAKE_ERR));
						return;
					} else {
						Intent result = getIntent();
						result.setData(Uri.fromFile(new File(low_filenm)));
						setResult(Activity.RESULT_OK, result);
						finish();
					}

				} catch (Exception e) {
					// Any exception during file work shows the creation error, and
					// OutOfMemoryError shows the too-large error; the finally block still runs
					// after either return.
					showSimpleAlertDialog(WebViewActivity.this.getString(R.string.MSG_WEB_MAKE_ERR));
					return;
				} catch (OutOfMemoryError e) {
					showSimpleAlertDialog(WebViewActivity.this.getString(R.string.MSG_WEB_TOOLARGE_ERR));
					return;
				} finally {
					// Releases the decoder, deletes the intermediate preview.jpg, frees any bitmap
					// still alive, and closes streams left open when an exception cut the loop
					// short.
					if (decode != null) {
						decode.recycle();
					}
					// 分割元の一時画像を削除
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
						if (previewFile != null) {
							try {
								FileControl.delete(new File(previewFile));
							} catch (IOException e) {
								// なにもしない
							}
						}
					}

					if (webImage != null && !webImage.isRecycled()){
						webImage.recycle();
						webImage = null;
					}

					if (bitmap != null && !bitmap.isRecycled()){
						bitmap.recycle();
						bitmap = null;
					}

					if(fos != null){
						try {
							fos.close();
							fos = null;
						} catch (IOException e) {
						}
					}

					if(fosh != null){
						try {
							fosh.close();
							fosh = null;
						} catch (IOException e){
						}
					}
				}
		}});
	}

	/**
	 * JavaScriptから呼び出され、プレビューへ送られるページの横幅(scrollWidth)を受け取ります
	 */
	private class JavaScriptInterface {
	    /**
	     * 引数で受け取った横幅のうち最大のものを保持します
	     */
		@SuppressWarnings("unused")
		@JavascriptInterface
	    public void getContentWidth(String txt) {
	        // Called on the WebView's JavaScript bridge thread rather than the UI thread. A null
	        // argument leaves the current width unchanged, and a non-integer string makes parseInt
	        // throw.
	        if (txt != null) {
	        	int rwidth = Integer.parseInt(txt);

	        	// 複数の表示がある場合は一番大きい値を設定。
	        	if(rwidth > webviewContentWidth){
	        		// For example, reports of 980 and then 1200 leave 1200, and a later 640 does
	        		// not lower it.
	        		webviewContentWidth = rwidth;
	        	}
	        }
	    }
	}

	private void showSimpleAlertDialog(final String msg) {
		// Posting through mHandler shows the dialog on the main thread, whichever thread calls
		// this method.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				 Common.showSimpleAlertDialog(msg, WebViewActivity.this);
			}
		});
	}

	// ボタン押下時の待ち状態実行を行う。
	private void onClickDetailGoBtnWait() {
		// ダイアログ生成・表示
		final ProgressDialog pDialog = new ProgressDialog(this);
		// The dialog cannot be dismissed by the user; onClickDetailGoBtn dismisses it once the
		// load has been queued.
		pDialog.setMessage(getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside (false);
		pDialog.show();
		pDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// キャンセル処理なし
			}
		});

		// The worker pauses NFC monitoring the same way the print path does, waits 500 ms, then
		// queues the load. Its finally block restores NFC even if queueing throws.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean nfcDenyed = NFCAcceptedDialogActivity.isDenyNfc();
				// NFCカード監視を停止する。
				if (!nfcDenyed) {
					NFCAcceptedDialogActivity.setDenyNfc (true);
				}
				try {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// なにもしない
					}
					onClickDetailGoBtn(pDialog); // URLの読み込み実行
				} finally {
					if (!nfcDenyed) {
						// NFCカード監視を開始する。
						NFCAcceptedDialogActivity.setDenyNfc (false);
					}
				}

			}
		}).start();
	}

	private void onClickDetailGoBtn(final ProgressDialog pDialog) {

		// Hops to the main thread before touching views, since this is called from the worker
		// thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				final WebView webview = (WebView) findViewById(R.id.WebView);
				final EditText editText = (EditText) findViewById(R.id.urlbar);

				webview.post(new Runnable() {
					@Override
					public void run() {

						String url = editText.getText().toString();
						if ((!url.toLowerCase().startsWith("http://")) && (!url.toLowerCase().startsWith("https://"))) {
							url = "http://" + url;
						}
						webview.loadUrl(url);
					}
				});

				/* 戻る・次へボタンの無効化 */
				findViewById(R.id.WEBVIEW_BACK)
						.setEnabled(false);
				findViewById(R.id.WEBVIEW_NEXT)
						.setEnabled(false);

				// The dialog closes as soon as the load is queued, not when the page finishes; the
				// window progress bar shows the rest of the loading.
				pDialog.dismiss();

			}
		
		});
		
	}

}
