/*
 * Shows a received mail's body in a WebView and, on request, reloads it with images, opens its
 * attachments, or renders the page into A4-ratio JPEG pages listed in an HTML file whose file URI
 * is returned to the caller as the result intent's data. Each long step runs on a worker thread
 * behind a progress dialog and posts its UI changes back through mHandler or WebView.post. The
 * ReceiveMailWrapper singleton is the shared state: the screen sets its viewport width and cancel
 * flag, then reads back the generated HTML, status codes and attachment count. The page-image step
 * expects the body to be loaded already, and it first measures the content width via JavaScript
 * and zooms the WebView fully out.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * メール本文Activity
 *
 */
public class EmailTextActivity extends Activity implements View.OnClickListener {

    /** JavascriptInterfaceクラス */
    private class JavaScriptInterface {

        /** コンテンツ幅を受け取り最大値を保持する */
        @JavascriptInterface
        public void getContentWidth(final String value) {
            // Called from the script injected by onClickDetailPreviewPrintWait, once per html
            // element, on the WebView's JavaScript thread rather than the UI thread. It keeps the
            // largest width seen: calls with "980" and then "1200" leave 1200. A null value is
            // ignored, and a non-integer string makes parseInt throw NumberFormatException.
            if (value != null) {
                final int width = Integer.parseInt(value);
                if (width > webviewContentWidth) {
                    webviewContentWidth = width;
                }
            }
        }
    }

    /** メールデータ変数 */

    private final ReceiveMailWrapper ins = ReceiveMailWrapper.getInstance();

    /** ハンドラ変数 */
    private final Handler mHandler = new Handler();

    /** 添付ファイル参照のリクエストコード */
    private static final int VIEW_MAILATTACHMENT = 8084;

    /** 画像を表示ボタンON/OFFフラグ変数 */
    private boolean viewImageEnabled = false;

    /** 追加先フォルダパス */
    private String addPath;

    /** 新規追加フラグ */
    private boolean isNewAdd = true;

    /** 画面幅 */
    private int webviewContentWidth = 0;

    /** 「キャンセル」フラグ */
    private boolean isCancel = false;

    /**
     * Set when showing the body or fetching attachments fails with a negative code other than -2;
     * dispatchKeyEvent then finishes with RESULT_FIRST_USER instead of RESULT_CANCELED.
     */
    private boolean isErrorViewMail = false;

    /**
     * アクティビティが破棄されるときに呼び出すメソッド。ここで一時ファイルを削除する。
     *
     * @param なし
     * @throws なし
     * @return なし
     */
    @Override
    protected void onDestroy() {
        // Removes the four temporary HTML/PNG directory trees. The first IOException skips the
        // remaining deletions and is swallowed so teardown never crashes.
        super.onDestroy();
        try {
            // 作成されたHTMLファイルを削除
            FileControl.delete(new File(PathConstants.DIR_MAILTEMP_HOME));
            // 作成されたPNGファイルを削除
            FileControl.delete(new File(PathConstants.DIR_SCANDATA_MAILTEMP_));
            // 作成された新規HTMLファイルを削除
            FileControl.delete(new File(PathConstants.DIR_MAILTEMPBACKUP_HOME));
            // 作成された新規PNGファイルを削除
            FileControl.delete(new File(PathConstants.DIR_SCANDATA_MAILTEMPBACKUP_));
        } catch (final IOException e) {
            // 削除に失敗してもなにもしない(アプリを落とさない)
        }
    }

    /**
     * アクティビティを生成した際に呼ばれるメソッド、レイアウトからボタンを取得しリスナーを登録する。
     *
     * @param savedInstanceState
     *            保存されたInstance
     * @throws なし
     * @return なし
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // WebView全体描画用
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Must run before any WebView exists, hence before setContentView; it lets view.draw
            // in onClickDetailPreviewPrint render the whole document rather than only the visible
            // area (API 21+).
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.emailtext);
        setTitle(getString(R.string.emailtext_title));
        // Default result. The cancel, unsupported-format and back paths override it with
        // RESULT_CANCELED or RESULT_FIRST_USER, and a finished page export sets RESULT_OK with
        // data.
        setResult(RESULT_OK);
        // ＷｅｂＶｉｅｗ取得
        final WebView webview = (WebView) findViewById(R.id.WebView);
        // 画像を表示
        findViewById(R.id.ViewImage).setOnClickListener(this);
        // プレビュー印刷
        findViewById(R.id.PreviewPrint).setOnClickListener(this);
        // 添付ファイル表示
        findViewById(R.id.ViewMailAttachment).setOnClickListener(this);

        // Runs later on the UI thread, after layout. addPath and isNewAdd are only read inside
        // this runnable, so they keep their field defaults until it has run.
        webview.post(new Runnable() {

            @Override
            public void run() {
                // WebViewClientオブジェクト設定
                webview.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                        // Blocks "show images" while any page is loading, so it cannot be pressed
                        // mid-load.
                        super.onPageStarted(view, url, favicon);
                        // 画像を表示ボタンを無効にする
                        findViewById(R.id.ViewImage).setEnabled(false);
                    }

                    @Override
                    public void onPageFinished(final WebView view, final String url) {
                        // Restores the button from viewImageEnabled, which is true only when the
                        // last text-only getMessageHtml returned a positive value; the image pass
                        // clears it, so the button stays off after images are shown.
                        super.onPageFinished(view, url);
                        // 画像を表示ボタンの状態を戻す
                        findViewById(R.id.ViewImage).setEnabled(viewImageEnabled);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        // Returning true consumes every navigation request, so tapping a link
                        // inside the mail never leaves the rendered body.
                        return true;
                    }
                });

                // 拡大・縮小
                webview.getSettings().setBuiltInZoomControls(true);
                // Javascriptを可能にする
                webview.getSettings().setJavaScriptEnabled(true);
                // fileスキームのページからのファイル・他オリジンへのアクセスを禁止する
                webview.getSettings().setAllowFileAccessFromFileURLs(false);
                // JavaScript is needed for the HTMLOUT bridge, while file-scheme pages may not
                // read other files or origins. The settings that follow block network images until
                // onClickDetailViewImage lifts the block, and disable caching so each load of
                // preview.html is read fresh.
                webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
                // Overlayスクロールバー
                webview.setVerticalScrollbarOverlay(true);
                // プラグインを使用する
                webview.getSettings().setPluginState(WebSettings.PluginState.ON);
                // 画像読み込み可
                webview.getSettings().setLoadsImagesAutomatically(true);
                // 画像読み込みブロック
                webview.getSettings().setBlockNetworkImage(true);
                // キャッシュ使用しない
                webview.clearCache(false);
                // AppCache使用しない
                webview.getSettings().setAppCacheEnabled(false);
                // キャッシュ設定を「キャッシュを使わず取得」
                webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // 画面幅取得
                webview.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
                // プロファイルのボタン名称表示状態を取得
                final SharedPreferences pref = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
                // Reads from the private preference store whether toolbar buttons show labels.
                // With labels off, the three texts are emptied and each height is set to 50
                // pixels.
                final ProfileData profileData = new ProfileData(pref,
                        getString(R.string.profilesearch1st));
                final boolean showButtonName = profileData.getshowButtonName();
                if (showButtonName) {
                    // ボタン名称有り
                    ((Button) findViewById(R.id.ViewImage)).setText(R.string.emailtext_viewimage); // 画像を
                                                                                                        // 表示
                    ((Button) findViewById(R.id.PreviewPrint)).setText(R.string.emailtext_previewprint); // プレビュー
                                                                                                         // 印刷
                    ((Button) findViewById(R.id.ViewMailAttachment)).setText(R.string.emailtext_viewmailattachment); // 添付
                                                                                                                     // ファイル
                                                                                                                     // 参照
                } else {
                    // ボタン名称無し
                    // ボタンの文言を設定
                    ((Button) findViewById(R.id.ViewImage)).setText(""); // 画像を
                                                                         // 表示
                    ((Button) findViewById(R.id.PreviewPrint)).setText(""); // プレビュー
                                                                            // 印刷
                    ((Button) findViewById(R.id.ViewMailAttachment)).setText(""); // 添付
                                                                                  // ファイル
                                                                                  // 参照
                    // ボタンテキストを変更した場合は高さも変更
                    ((Button) findViewById(R.id.ViewImage)).setHeight(50); // 画像を
                                                                           // 表示
                    ((Button) findViewById(R.id.PreviewPrint)).setHeight(50); // プレビュー
                                                                              // 印刷
                    ((Button) findViewById(R.id.ViewMailAttachment)).setHeight(50); // 添付
                                                                                    // ファイル
                                                                                    // 参照
                }

                // インテントパラメータの取得
                addPath = getIntent().getStringExtra("ADDFILEPATH");
                // A missing NEWADDFLG counts as a new addition. Only when it is false is addPath
                // used, as the page target folder and as the ADDFILEPATH passed on to the
                // attachment screen.
                isNewAdd = getIntent().getBooleanExtra("NEWADDFLG", true);

            }
        });

        // 待ち受け画面
        onCreateDetailWait();

    }

    /**
     * 待ち受け画面を表示しHTMLファイル作成処理を開始する
     *
     */
    private void onCreateDetailWait() {
        // ProgressDialog表示
        final ProgressDialog pDialog = new ProgressDialog(this);
        // Wait dialog for the initial body load. Its cancel button only requests cancellation;
        // closing it is left to the worker.
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        // Back and outside touches cannot close the dialog, so it is dismissed only by the worker.
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        // Only this wait dialog ends the activity on dismissal, and only when the worker recorded
        // a cancel. In that case it finishes with RESULT_CANCELED and the original intent.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (isCancel) {
                    final Intent intent = getIntent();
                    EmailTextActivity.this.setResult(RESULT_CANCELED, intent);
                    EmailTextActivity.this.finish();
                }

            }

        });

        // The null listener just creates the button. The real handler is attached after show()
        // because getButton returns the button only once the dialog is shown.
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg),
                (DialogInterface.OnClickListener) null);
        pDialog.show();
        final Button btnCancel = pDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Replacing the button's own click listener keeps the dialog open on tap. The tap sets the
        // shared cancel flag and disables the button, and the worker checks that flag after
        // getMessageHtml returns, then dismisses.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EmailTextActivity.this.ins.setIsCancel(true);
                btnCancel.setEnabled(false);
            }
        });

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Remembers whether NFC handling was already denied and denies it for the duration
                // of the work. The finally block re-enables NFC only if this thread turned it off,
                // so overlapping calls do not clear an outer caller's denial.
                final boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!denyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }

                try {
                    // Both cancel flags are reset before the work, so a cancel from an earlier
                    // operation cannot end this one.
                    isCancel = false;
                    EmailTextActivity.this.ins.setIsCancel(false);
                    onCreateDetail(pDialog);
                } finally {
                    // 多重呼び出しを考慮して戻す
                    if (!denyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
            }
        }).start();

    }

    /**
     * メール本文ファイルを作成しWebViewに表示する
     *
     * @param pDialog ダイアログ
     */
    private void onCreateDetail(final ProgressDialog pDialog) {
        // ディスプレイメトリック取得
        final DisplayMetrics metrics = new DisplayMetrics();
        final Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Physical screen size in pixels, converted below to density-independent units using
        // scaledDensity.
        final Point point = Common.GetHardwareSize(display);
        // dpに変換する(端末の密度でdpのサイズを変える)
        final int widthDp = (int) (point.x / metrics.scaledDensity);
        final int heightDp = (int) (point.y / metrics.scaledDensity);
        // The viewport is the smaller dp dimension, so it is the same in portrait and landscape.
        // Example: 1080x1920 px at scaledDensity 3 gives 360x640 dp, so the viewport width is 360.
        if(widthDp < heightDp){
            ins.setViewPortWidth(widthDp);
        }else{
            ins.setViewPortWidth(heightDp);
        }

        // HTML作成
        final StringBuilder stb = new StringBuilder();
        // Fills stb with the body HTML without images (false). A return of -2 means unsupported
        // format, any other negative means failure, and a positive value means the mail has images
        // to offer; only a positive value enables "show images".
        final int ret = ins.getMessageHtml(getApplicationContext(), false, stb);
        // キャンセル時の処理
        if (ins.getIsCancel()) {
            // The cancel tap is seen only here, after the potentially long HTML build. The
            // dismissal then triggers the dialog's finishing listener.
            isCancel = true;
            pDialog.dismiss();
            return;
        }

        // Cleared before the UI work, so a page that finishes loading meanwhile keeps the image
        // button disabled.
        viewImageEnabled = false;
        // mHandler was created with the activity on the main thread, so this runnable touches
        // views there while the worker thread ends.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // WebViewを取得
                final WebView webview = (WebView) findViewById(R.id.WebView);

                // On any negative code all three buttons are disabled. Code -2 shows a dialog
                // whose OK closes the screen with RESULT_CANCELED; other codes show a plain alert
                // and leave the screen open, with the error flag set for the back key.
                if (ret < 0) {
                    // ボタンを無効にする
                    findViewById(R.id.ViewImage).setEnabled(false);
                    findViewById(R.id.PreviewPrint).setEnabled(false);
                    findViewById(R.id.ViewMailAttachment).setEnabled(false);
                    // 未対応エラー以外はメール表示に失敗で処理
                    if (ret == -2) {
                        // 未対応エラー(終了ダイアログ表示)
                        pDialog.dismiss();
                        // メッセージ(メールの形式はサポートされていません。対応している形式で送信してください。)
                        showSimpleAlertEndDialog(getString(R.string.MSG_MAIL_NOTSUPPORT_ERR));
                    } else {
                        // メッセージ(メールの表示に失敗しました。)
                        isErrorViewMail = true;
                        showSimpleAlertDialog(getString(R.string.MSG_MAIL_GETMESSAGE_ERR));
                        pDialog.dismiss();
                    }
                } else {
                    // HTMLを読込み画面表示をおこなう
                    viewImageEnabled = (ret <= 0) ? false : true;

                    // A single cache file is overwritten with each load, written as UTF-8 and then
                    // loaded through its file URI.
                    final String htmlPath = getCacheDir().getAbsolutePath() + "/preview.html";

                    OutputStreamWriter outStr = null;
                    try {
                        // HTMLファイル作成
                        outStr = new OutputStreamWriter(new FileOutputStream(htmlPath, false), "UTF-8");
                        outStr.write(stb.toString());
                        outStr.close();

                        // web表示
                        webview.post(new Runnable() {
                            @Override
                            public void run() {
                                // Loading is posted to the WebView's own queue, so it starts after
                                // the file has been written and closed.
                                webview.loadUrl(new File(htmlPath).toURI().toString());
                            }
                        });
                        // 画像を表示ボタンを無効にし、添付ファイル参照ボタンを更新する
                        findViewById(R.id.ViewImage).setEnabled(false);
                        // The image button is disabled now and re-enabled from viewImageEnabled
                        // when onPageFinished fires. The attachment button depends only on the
                        // attachment count.
                        findViewById(R.id.ViewMailAttachment).setEnabled(existsMailAttachment());
                    } catch (final IOException e) {
                        // メッセージ(メールの表示に失敗しました。)
                        showSimpleAlertDialog(getString(R.string.MSG_MAIL_GETMESSAGE_ERR));
                        // 保存、印刷ボタンを無効にする
                        findViewById(R.id.ViewImage).setEnabled(false);
                        // A write failure leaves no usable page, so every action button is
                        // disabled and images stay unavailable.
                        findViewById(R.id.PreviewPrint).setEnabled(false);
                        findViewById(R.id.ViewMailAttachment).setEnabled(false);
                        viewImageEnabled = false;
                    } finally {
                        // Repeats the close for the exception path; a failure while closing is
                        // ignored.
                        if (outStr != null) {
                            try {
                                outStr.close();
                            } catch (final IOException ex) {
                                // 無視
                            }
                        }
                    }

                    // プログレスバーをキャンセルする
                    pDialog.dismiss();
                }
            }
        });

    }

    /**
     * メールの添付ファイルが存在するかを返す
     * @return 添付ファイルがある場合true
     */
    private boolean existsMailAttachment() {
        // Count from the shared mail wrapper; zero or any negative value disables the attachment
        // button.
        return ins.getAttachmentFileCount() > 0;
    }

    /**
     * ダイアログを表示する
     *
     * @param msg エラーメッセージ
     */
    private void showSimpleAlertDialog(final String msg) {
        // Posted to the main thread, so it may be called from worker threads as well as from UI
        // runnables.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Common.showSimpleAlertDialog(msg, EmailTextActivity.this);
            }
        });
    }

    /**
     * ダイアログを表示する
     *
     * @param msg エラーメッセージ
     */
    private void showSimpleAlertEndDialog(final String msg) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Non-cancelable dialog for the unsupported-format case. OK finishes the screen
                // with RESULT_CANCELED and the original intent.
                final AlertDialog.Builder builder = new AlertDialog.Builder(EmailTextActivity.this);
                builder.setMessage(msg);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Intent intent = getIntent();
                        EmailTextActivity.this.setResult(RESULT_CANCELED, intent);
                        EmailTextActivity.this.finish();

                    }
                });
                builder.create();
                // show() returns the dialog it built, which is used to stop outside touches from
                // closing it.
                final AlertDialog d = builder.show();
                d.setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * クリックリスナー
     *
     * @param view クリックされたビュー
     */
    @Override
    public void onClick(final View view) {
        // ボタンのdisable化
        final List<View> btnList = Common.getViewsAndSetClickableFalse(this,
                new Integer[] { R.id.ViewImage, R.id.PreviewPrint,
                        R.id.ViewMailAttachment });
        // All three buttons are made unclickable before dispatch and re-enabled by Common after a
        // delay, so rapid taps cannot start two workers at once.
        onClickDetail(view);
        // ボタンのenable化(クリック無効時間開始)
        Common.setClickableTrueDelay(btnList);
    }

    private void onClickDetail(final View view) {
        // Dispatches by view id; ids other than the three toolbar buttons are ignored.
        switch (view.getId()) {
        case R.id.ViewImage:
            onClickDetailViewImageWait();
            break;
        case R.id.PreviewPrint:
            onClickDetailPreviewPrintWait();
            break;
        case R.id.ViewMailAttachment:
            onClickDetailViewMailAttachmentWait();
            break;
        default:
            break;
        }
    }

    /**
     * 待ち受け画面を表示し添付ファイル取得処理を開始する
     *
     */
    private void onClickDetailViewMailAttachmentWait() {
        // ProgressDialog表示
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);

        // Empty dismiss listener: a cancel here only closes the dialog, and the activity stays on
        // the current body.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {

            }

        });

        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg),
                (DialogInterface.OnClickListener) null);
        pDialog.show();
        final Button btnCancel = pDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EmailTextActivity.this.ins.setIsCancel(true);
                btnCancel.setEnabled(false);
            }
        });

        new Thread(new Runnable() {

            @Override
            public void run() {
                final boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!denyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }

                try {
                    isCancel = false;
                    EmailTextActivity.this.ins.setIsCancel(false);

                    // 少し待ってから処理を開始する
                    try {
                        // Fixed 500 ms pause before the attachment fetch; an interrupt only
                        // shortens the pause.
                        Thread.sleep(500);
                    } catch (final InterruptedException e) {
                    }

                    onClickDetailViewMailAttachment(pDialog);
                } finally {
                    // 多重呼び出しを考慮して戻す
                    if (!denyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
            }
        }).start();
    }

    /**
     * 添付ファイル参照処理
     *
     * @param pDialog
     *            ダイアログ
     */
    private void onClickDetailViewMailAttachment(final ProgressDialog pDialog) {

        // Status from extracting attachments: -2 is unsupported, other negatives are failure, and
        // zero or positive opens the attachment preview.
        final int ret = ins.getAttachmentFileInMessage();

        // Cancellation takes effect only after the extraction returns; the dialog closes and the
        // screen remains.
        if (ins.getIsCancel()) {
            isCancel = true;
            pDialog.dismiss();
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ret < 0) {
                    // ボタンを無効にする
                    findViewById(R.id.ViewImage).setEnabled(false);
                    findViewById(R.id.PreviewPrint).setEnabled(false);
                    findViewById(R.id.ViewMailAttachment).setEnabled(false);
                    // 未対応エラー以外はメール表示に失敗で処理
                    if (ret == -2) {
                        // 未対応エラー(終了ダイアログ表示)
                        pDialog.dismiss();
                        // メッセージ(メールの形式はサポートされていません。対応している形式で送信してください。)
                        showSimpleAlertEndDialog(getString(R.string.MSG_MAIL_NOTSUPPORT_ERR));
                    } else {
                        // メッセージ(メールの表示に失敗しました。)
                        isErrorViewMail = true;
                        showSimpleAlertDialog(getString(R.string.MSG_MAIL_GETATTACH_ERR));
                        pDialog.dismiss();
                    }
                } else {
                    final Intent intent = new Intent(EmailTextActivity.this, V2MailAttachmentPrintPreviewActivity.class);
                    // For a new addition the attachment screen gets an empty ADDFILEPATH;
                    // otherwise it gets the folder from this screen's intent.
                    intent.putExtra("ADDFILEPATH", (isNewAdd) ? "" : addPath);
                    // Request code VIEW_MAILATTACHMENT. onActivityResult has an empty body, so
                    // whatever that screen returns is ignored.
                    startActivityForResult(intent, VIEW_MAILATTACHMENT);
                    pDialog.dismiss();
                }
            }
        });

    }

    /**
     * 待ち受け画面を表示し画像表示処理を開始する
     *
     */
    private void onClickDetailViewImageWait() {
        // ProgressDialog表示
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);

        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {

            }

        });

        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg),
                (DialogInterface.OnClickListener) null);
        pDialog.show();
        final Button btnCancel = pDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EmailTextActivity.this.ins.setIsCancel(true);
                btnCancel.setEnabled(false);
            }
        });

        new Thread(new Runnable() {

            @Override
            public void run() {
                final boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!denyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }

                try {
                    isCancel = false;
                    EmailTextActivity.this.ins.setIsCancel(false);
                    // 少し待ってから処理を開始する
                    try {
                        // Same 500 ms pause as the attachment path before building the HTML with
                        // images.
                        Thread.sleep(500);
                    } catch (final InterruptedException e) {
                    }
                    onClickDetailViewImage(pDialog);
                } finally {
                    // 多重呼び出しを考慮して戻す
                    if (!denyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
            }
        }).start();

    }

    /**
     * 画像を読み込んでメール本文を表示する
     *
     * @param pDialog
     *            ダイアログ
     */
    private void onClickDetailViewImage(final ProgressDialog pDialog) {
        // ディスプレイメトリック取得
        final DisplayMetrics metrics = new DisplayMetrics();
        final Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        final Point point = Common.GetHardwareSize(display);
        // dpに変換する(端末の密度でdpのサイズを変える)
        final int widthDp = (int) (point.x / metrics.scaledDensity);
        final int heightDp = (int) (point.y / metrics.scaledDensity);
        if(widthDp < heightDp){
            ins.setViewPortWidth(widthDp);
        }else{
            ins.setViewPortWidth(heightDp);
        }

        final StringBuilder stb = new StringBuilder();
        // Same as the initial build but with true, the variant used when the user asks for images.
        // The cancel and error handling match onCreateDetail.
        final int ret = ins.getMessageHtml(getApplicationContext(), true, stb);
        if (ins.getIsCancel()) {
            isCancel = true;
            pDialog.dismiss();
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // On success, the code below lifts the network-image block set in onCreate before
                // reloading the rewritten preview.html, so remote images in the body are fetched
                // this time.
                if (ret < 0) {
                    // ボタンを無効にする
                    findViewById(R.id.ViewImage).setEnabled(false);
                    findViewById(R.id.PreviewPrint).setEnabled(false);
                    findViewById(R.id.ViewMailAttachment).setEnabled(false);
                    // 未対応エラー以外はメール表示に失敗で処理
                    if (ret == -2) {
                        // 未対応エラー(終了ダイアログ表示)
                        pDialog.dismiss();
                        // メッセージ(メールの形式はサポートされていません。対応している形式で送信してください。)
                        showSimpleAlertEndDialog(getString(R.string.MSG_MAIL_NOTSUPPORT_ERR));
                    } else {
                        // メッセージ(メールの表示に失敗しました。)
                        isErrorViewMail = true;
                        showSimpleAlertDialog(getString(R.string.MSG_MAIL_GETMESSAGE_ERR));
                        pDialog.dismiss();
                    }
                } else {
                    // WebViewを取得
                    final WebView webview = (WebView) findViewById(R.id.WebView);
                    // 画像読み込み可
                    webview.getSettings().setBlockNetworkImage(false);
                    // HTMLを読込み画面表示をおこなう

                    final String htmlPath = getCacheDir().getAbsolutePath() + "/preview.html";

                    OutputStreamWriter outStr = null;
                    try {
                        // HTMLファイル作成
                        outStr = new OutputStreamWriter(new FileOutputStream(htmlPath, false), "UTF-8");
                        outStr.write(stb.toString());
                        outStr.close();

                        // web表示()
                        webview.post(new Runnable() {
                            @Override
                            public void run() {
                                webview.loadUrl(new File(htmlPath).toURI().toString());
                            }
                        });

                        // 画像を表示ボタンを無効にし、添付ファイル参照ボタンを更新する
                        findViewById(R.id.ViewImage).setEnabled(false);
                        findViewById(R.id.ViewMailAttachment).setEnabled(existsMailAttachment());
                    } catch (final IOException e) {
                        // メッセージ(メールの表示に失敗しました。)
                        showSimpleAlertDialog(getString(R.string.MSG_MAIL_GETMESSAGE_ERR));
                        // 保存、印刷ボタンを無効にする
                        findViewById(R.id.ViewImage).setEnabled(false);
                        findViewById(R.id.PreviewPrint).setEnabled(false);
                        findViewById(R.id.ViewMailAttachment).setEnabled(false);
                        viewImageEnabled = false;
                    } finally {
                        if (outStr != null) {
                            try {
                                outStr.close();
                            } catch (final IOException ex) {
                                // 無視
                            }
                        }
                    }

                    // プログレスバーをキャンセルする
                    pDialog.dismiss();
                    // Cleared after the reload is queued, so onPageFinished leaves "show images"
                    // disabled; images are loaded at most once per screen.
                    viewImageEnabled = false;
                }

            }
        });

    }

    /**
     * 待ち受け画面を表示しプレビュー画像作成処理を開始する
     *
     */
    private void onClickDetailPreviewPrintWait() {
        // ProgressDialog表示
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        // This wait has no cancel button, and its dismiss listener does nothing; the worker closes
        // it.
        pDialog.show();

        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {

            }

        });

        // The width is reset to 0 before measuring, so a zero afterwards means no html element
        // reported a width in time.
        final WebView view = (WebView) findViewById(R.id.WebView);
        // JavaScriptでコンテンツ幅を取得する
        this.webviewContentWidth = 0;
        view.post(new Runnable() {
            @Override
            public void run() {
                // Injected script that reports each html element's scrollWidth to
                // HTMLOUT.getContentWidth. It runs asynchronously, so the width is read only later
                // in the capture runnable.
                view.loadUrl("javascript:var htmls = document.getElementsByTagName('html');"
                        + "for(var i = 0;i < htmls.length;i++){"
                        + "window.HTMLOUT.getContentWidth(htmls[i].scrollWidth);" + "};");
            }
        });

        // 最小倍率まで縮小する
        while ((view.zoomOut())) {
        }

        // Runs after zoomOut has been repeated until it reports no further step, so the page is
        // captured at minimum scale.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!denyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }

                try {
                    onClickDetailPreviewPrint();
                } finally {
                    // 多重呼び出しを考慮して戻す
                    if (!denyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                // onClickDetailPreviewPrint only posts the capture to the WebView queue, so this
                // dismissal follows the post; the rendering itself runs afterwards on the UI
                // thread.
                pDialog.dismiss();
            }
        }).start();

    }

    /**
     * プレビュー処理
     *
     */
    private void onClickDetailPreviewPrint() {

        // 本文webViewを取得
        final WebView view = (WebView) findViewById(R.id.WebView);

        // Runs on the UI thread because the WebView's size, scale and draw are read there.
        view.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                FileOutputStream fOut = null;
                String addFilePath = null;
                Bitmap curBitmap = null;

                final ArrayList<String> filePaths = new ArrayList<String>();
                int pageCnt = 0;

                // ----- ビューからビットマップ取得

                final int height;
                // Screen-page height is the larger view dimension plus 10 pixels, so it is the
                // same in either orientation.
                if (view.getHeight() < view.getWidth()) {
                    height = view.getWidth() + 10;
                } else {
                    height = view.getHeight() + 10;
                }

                // Rendered content height in pixels at the current (minimum) zoom.
                final int scale = (int) (view.getContentHeight() * view.getScale());
                int widthA4;
                // For HTML mail the page width is the measured content width scaled to screen
                // pixels, or the view width if nothing was measured. Plain mail uses the viewport
                // width from onCreateDetail, scaled, plus the body margin.
                if (ins.getIsHtmlMail()) {
                    if (webviewContentWidth == 0) {
                        widthA4 = view.getWidth();
                    } else {
                        widthA4 = (int) (webviewContentWidth * view.getScale());
                    }
                } else {
                    widthA4 = (int) (ins.getViewPortWidth() * view.getScale()) + ins.getBodyMargin();
                }
                // A4比率のページ高さ
                final int iHight = (int) (widthA4 * Math.sqrt(2));
                // A4 page height is used unless the content is taller than that yet fits within
                // one screen-page height, in which case the screen-page height is used. Example:
                // width 720 gives A4 height 1018; with height 1210, content 1100 gives 1210, while
                // content 3000 gives 1018.
                final int sHight = (scale <= iHight || scale > height) ? iHight : height;
                // Ceiling division for the page count. Example: 3000 / 1018 is 2 with remainder
                // 964, so 3 pages, and the bitmap below is 720 x 3054.
                final int pageY = scale / sHight + ((scale % sHight == 0) ? 0 : 1);

                try {
                    // One ARGB_4444 bitmap holds every page stacked vertically. If it cannot be
                    // allocated, a "too large" alert is shown and nothing else happens.
                    bitmap = Bitmap.createBitmap(widthA4 * 1, sHight * pageY, Bitmap.Config.ARGB_4444);
                } catch (final Exception e) {
                    // メッセージ（メールが大きすぎて保存/印刷できません。）
                    showSimpleAlertDialog(getString(R.string.MSG_MAIL_TOOLARGE_ERR));
                    return;
                } catch (final java.lang.OutOfMemoryError e) {
                    // メッセージ（メールが大きすぎて保存/印刷できません。）
                    showSimpleAlertDialog(getString(R.string.MSG_MAIL_TOOLARGE_ERR));
                    return;
                }
                final Canvas c = new Canvas(bitmap);
                c.drawColor(Color.WHITE);
                // Filled white first so transparent areas of the page become white in the JPEG.
                view.draw(c);

                BitmapRegionDecoder brgd = null;

                try {
                    // 一時ファイル保存ディレクトリ名
                    final String tmpDirPath = Long.toString(Calendar.getInstance().getTimeInMillis()) + "/";

                    // テンポラリー処理
                    String dirPath = PathConstants.DIR_SCANDATA_TEMP + tmpDirPath;
                    // A fresh folder named by the current time in milliseconds under the temporary
                    // scan directory; it is used only for a new addition.
                    final File dir = new File(dirPath);

                    // When adding to an existing folder, addPath must end with a separator because
                    // file names are appended directly. Existing preview_001.jpg, preview_002.jpg
                    // and so on are collected in order, and pageCnt stops at the first number
                    // missing.
                    if (!isNewAdd) {
                        // プレイリストにファイルを追加の場合
                        // 格納ディレクトリをインテントから取得する
                        dirPath = addPath;
                        // 存在する最大番号取得
                        for (pageCnt = 0; pageCnt < 999; pageCnt++) {
                            // Zero-pads to three digits: 1 becomes "001" and 12 becomes "012". The
                            // probe covers at most 999 files.
                            final int pageCntAdd = pageCnt + 1;
                            String fileNameNum = Integer.toString(pageCntAdd);
                            if (fileNameNum.length() == 1) {
                                fileNameNum = "00" + fileNameNum;
                            } else if (fileNameNum.length() == 2) {
                                fileNameNum = "0" + fileNameNum;
                            }
                            final String addPath = dirPath
                                    + String.format("preview_%s.jpg", fileNameNum);
                            final File addFile = new File(addPath);
                            // 連番ファイルがあったらカウントアップ
                            if (!addFile.exists()) {
                                break;
                            } else {
                                filePaths.add(addPath);
                            }
                        }

                    } else {
                        // A new folder is created, or emptied if it already exists, so only this
                        // export's pages remain.
                        if (!dir.exists()) {
                            FileControl.makeDir(dir);
                        } else {
                            FileControl.emptyDirectory(dir);
                        }
                    }

                    final int width = bitmap.getWidth();
                    final int bmpHeight = bitmap.getHeight();
                    // From API 10 the full bitmap is saved as preview.jpg and freed before any
                    // page is cut, so only one page bitmap is in memory at a time.
                    if ((android.os.Build.VERSION.SDK_INT >= 10)) {
                        addFilePath = dirPath + "preview.jpg";
                        fOut = new FileOutputStream(addFilePath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        bitmap.recycle();
                        bitmap = null;
                        fOut.close();
                        fOut = null;
                        System.gc();

                        // Pages are then decoded region by region from that JPEG. The file is
                        // deleted again in the finally block.
                        brgd = BitmapRegionDecoder.newInstance(addFilePath, true);
                    }

                    // A single column of width widthA4; the width is clipped if the bitmap is
                    // narrower.
                    for (int intColumn = 0; intColumn < 1; intColumn++) {
                        final int intCurColumnX = intColumn * widthA4;
                        int viewWidth = 0;
                        if (intCurColumnX + widthA4 > width) {
                            viewWidth = width - intCurColumnX;
                        } else {
                            viewWidth = widthA4;
                        }

                        // One JPEG per page row. The top of row r is r * sHight, and its height is
                        // clipped to what remains of the bitmap.
                        for (int intRow = 0; intRow < pageY; intRow++) {
                            // Page numbers continue after any files already found, so with two
                            // existing files the first new page is preview_003.jpg.
                            pageCnt++;
                            final int intCurRowY = intRow * sHight;
                            int viewHeight = 0;
                            if (intCurRowY + sHight > bmpHeight) {
                                viewHeight = bmpHeight - intCurRowY;
                            } else {
                                viewHeight = sHight;
                            }

                            curBitmap = null;

                            // (curColumn, curRow) の領域のbitmapを作成する
                            if ((android.os.Build.VERSION.SDK_INT >= 10)) {
                                try {
                                    // Decodes just this page's rectangle from the saved JPEG.
                                    curBitmap = brgd.decodeRegion(new Rect(intCurColumnX, intCurRowY,
                                            intCurColumnX + viewWidth, intCurRowY + viewHeight), null);
                                } catch (final NullPointerException e) {
                                    // ARGB_4444を指定して再デコードする
                                    fOut = null;
                                    curBitmap = null;

                                    final BitmapFactory.Options options = new BitmapFactory.Options();
                                    // If the first decode throws NullPointerException, it is
                                    // retried with ARGB_4444 as the preferred config.
                                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                                    curBitmap = brgd.decodeRegion(new Rect(intCurColumnX, intCurRowY,
                                            intCurColumnX + viewWidth, intCurRowY + viewHeight), options);
                                }
                            } else {
                                // Below API 10 the page is cut from the in-memory bitmap, which
                                // stays alive until finally.
                                curBitmap = Bitmap.createBitmap(bitmap, intCurColumnX, intCurRowY, viewWidth,
                                        viewHeight);
                            }

                            String strPageNum = "";
                            // Same three-digit padding as the probe loop; numbers of 100 and above
                            // are used as they are.
                            if (pageCnt < 10) {
                                strPageNum = "00" + Integer.toString(pageCnt);
                            } else if (pageCnt < 100) {
                                strPageNum = "0" + Integer.toString(pageCnt);
                            } else {
                                strPageNum = Integer.toString(pageCnt);
                            }

                            String filePath;
                            filePath = dirPath + "preview_%s.jpg";

                            filePath = String.format(filePath, strPageNum);
                            // Each page is written at JPEG quality 100, and its bitmap is freed
                            // before the next row.
                            fOut = new FileOutputStream(filePath);
                            {
                                curBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                curBitmap.recycle();
                                curBitmap = null;
                                fOut.close();
                                fOut = null;
                            }
                            System.gc();
                            // Existing pages first, then new ones, so the HTML lists them in page
                            // order.
                            filePaths.add(filePath);
                        }
                    }
                    // HTMLファイルの生成
                    final String htmlPath = dirPath + "preview.html";
                    // Builds the index page listing every JPEG. Any return other than 0 shows a
                    // failure alert, and the screen stays open.
                    final int reRet = CreateHtml.createHtmlFileForSplit(htmlPath, filePaths);
                    if (reRet != 0) {
                        // メッセージ（ＨＴＭＬファイルの生成に失敗しました。）
                        showSimpleAlertDialog(getString(R.string.MSG_MAIL_MAKE_ERR));
                        return;
                    }
                    final Intent intent = getIntent();
                    // The caller receives the index HTML as the result intent's data with
                    // RESULT_OK, and the screen closes.
                    intent.setData(Uri.fromFile(new File(htmlPath)));
                    setResult(RESULT_OK, intent);

                    // 画面を閉じる
                    finish();
                } catch (final Exception e) {
                    // メッセージ（ＨＴＭＬファイルの生成に失敗しました。）
                    showSimpleAlertDialog(getString(R.string.MSG_MAIL_MAKE_ERR));
                } catch (final OutOfMemoryError e) {
                    // メッセージ（メールが大きすぎて保存/印刷できません。）
                    showSimpleAlertDialog(getString(R.string.MSG_MAIL_TOOLARGE_ERR));
                } finally {
                    // Runs on every path: it releases the decoder, deletes preview.jpg, recycles
                    // any bitmap still held and closes an open stream. Failures in this cleanup
                    // are ignored.
                    if (brgd != null) {
                        brgd.recycle();
                    }
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= 10) {
                            // addFilePath is set only on the API 10+ path, so nothing is deleted
                            // below that level.
                            if (addFilePath != null) {
                                final File delete = new File(addFilePath);
                                FileControl.delete(delete);
                            }
                        }
                    } catch (final IOException e) {
                        // 破棄出来なくても問題なし
                    }

                    // The full bitmap is still held here below API 10, or when an error occurred
                    // before it was recycled.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    if (curBitmap != null && !curBitmap.isRecycled()) {
                        curBitmap.recycle();
                    }
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (final IOException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * ダイアログを閉じた場合の処理
     *
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data data
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    }

    /**
     * @param menu メニュー
     * @return フラグ
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false means no options menu is ever shown.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return false;
    }

    /**
     * バックボタン処理。
     *
     * @param event
     *            設定オブジェクト
     * @return バックボタン処理
     * @throws なし
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {

        // バックボタン押下時
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // バックボタン押下時
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Back is consumed on both down and up; on up the screen finishes, with
                // RESULT_FIRST_USER if a display error was recorded and RESULT_CANCELED otherwise.
                final Intent intent = this.getIntent();
                // メッセージ(メールの表示に失敗しました。)
                if (isErrorViewMail == false) {
                    // 「キャンセル」
                    setResult(RESULT_CANCELED, intent);
                } else {
                    // 「その他」
                    setResult(RESULT_FIRST_USER, intent);
                }

                this.finish();
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
        }
        // Keys other than back get the default handling.
        return super.dispatchKeyEvent(event);
    }
}
