/*
 * Shows a preview of a scanned file's HTML page from a cache directory in a WebView, and lets the
 * user hand the file to another installed app. setPreviewWebView sets up the WebView and calls
 * getPreviewExec. getPreviewExec reads the HTML to count images and find a rotate script, sets the
 * title, then loads the page. startViewer goes through openViewerDialog to showDialog, which lists
 * matching apps, and startApplication launches the chosen one. mType, mPakageName and mClassName
 * are shared between these steps. onCreate, showDialog and startApplication each finish the
 * activity with RESULT_CANCELED when the SD-card filer option is set but no card is present.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.FileReceiveAction;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;

/**
 * アプリケーション連携からのプレビュー画面
 */
public class PreviewActivity extends Activity
{
    /** アプリケーション連携アクション */
    Intent mIntent = null;

    /** アプリケーション連携のリストを表示する際に使用するアプリ情報名格納用 */
    private String[] mPakageName = null;

    /** アプリケーション連携のリストを表示する際に使用するクラス情報名格納用 */
    private String[] mClassName = null;

    /** アプリケーション連携種別 */
    private final int STARTAPPLI_VIEW = 0;
    /**
     * Values for appliType. startApplication tests only for VIEW and MAIL, so SEND and any other
     * value take its plain ACTION_SEND branch.
     */
    final int STARTAPPLI_SEND = 1;
    final int STARTAPPLI_MAIL = 2;

    /** アプリケーション連携種類格納用 */
    String mType = null;

    /** ユーザ操作を禁止するダイアログ */
    private ProgressDialog mProgressDialog = null;
    /** WebView */
    private WebView mWebView = null;

    /**
     * Chooser dialog built in showDialog; the list's item click listener dismisses it after
     * launching the chosen app.
     */
    private AlertDialog m_Dlg = null;

    /**
     * onCreate
     * @param savedInstanceState 前回の状態
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ファイラーSDカード指定時のチェック処理を追加
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // Reads the flag from the private "SharpdeskM" preferences; showDialog and
        // startApplication repeat this same check before acting.
        boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(pref);
        if (isFilerSdCardDirectory) // ファイラーSDカード[SDカード] が設定されたとき
        {
            if (!Common.isExistsSDCard()) { // SDカードが無い時
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                // Set only on this early-exit path, after finish() has been requested because the
                // SD card option is on but no card exists.
                isOnCreateFinish = true;
                return;
            }
        }
    }

    //<Webビューの回転ボタン対応対処>
    protected boolean isVertical = true;

    /** onCreate完了したかのフラグ */
    boolean isOnCreateFinish = false;

    /**
     * PreviewのWebビューを生成する
     * @param viewID WebビューのID
     * @param cacheDir キャッシュディレクトリ
     */
    void setPreviewWebView(final int viewID, File cacheDir)
    {
        // findViewById returns null when viewID is not in the current content view, so the content
        // view must be set before this call.
        mWebView = (WebView)findViewById(viewID);
        WebSettings webSettings = mWebView.getSettings();

        //ユーザーインターフェイスポップアップ表示状態に変更
        webSettings.setBuiltInZoomControls(true);
        //背景色を白に変更
        mWebView.setBackgroundColor(0xFFFFFFFF);
        // WebViewクライアントセット
        WebViewClient: {
            // Each page load opens a blocking spinner in onPageStarted, which onPageFinished or
            // onReceivedError closes.
            mWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
                {
                    super.onPageStarted(view, url, favicon);
                    //プログレスダイアログ生成
                    mProgressDialog = new ProgressDialog(view.getContext());
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.show();
                }

                @Override
                public void onPageFinished(final WebView view, final String url)
                {
                    super.onPageFinished(view, url);
                    //プログレスダイアログキャンセル（エラー時は既に破棄済み）
                    if (null != mProgressDialog)
                    {
                        // The reference is kept here; only the error path clears it to null.
                        mProgressDialog.dismiss();
                    }
                }

                @Override
                public void onReceivedError(final WebView view, final int errorCode, final String description,
                        final String failingUrl)
                {
                    // -14 is WebViewClient.ERROR_FILE_NOT_FOUND, so a missing HTML file shows an
                    // in-page message instead of an alert.
                    if (-14 == errorCode)
                    {
                        // htmlデータ設定
                        String html = CreateHtml.createMessageHtml(getString(R.string.MSG_PREVIEW_ERR));
                        // loadDataWithBaseURL starts a new page load, which opens a fresh progress dialog
                        // closed by its own onPageFinished.
                        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    }
                    else
                    {
                        // Any other load error shows a modal alert; its OK listener is empty, so
                        // pressing it only closes the alert.
                        AlertDialog.Builder bld = new AlertDialog.Builder(view.getContext());
                        bld.setMessage(getString(R.string.MSG_IMAGE_PREVIEW_ERR));
                        bld.setCancelable(false);
                        //OKボタン押下時のアクション
                        bld.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                            }
                        });

                        // The dialog that appears is the one created and shown by bld.show() on
                        // the next line.
                        bld.setCancelable(false).create();
                        // アラートダイアログ表示
                        final AlertDialog alertDialog = bld.show();
                        alertDialog.setCanceledOnTouchOutside(false);
                    }
                    //プログレスダイアログキャンセル
                    if (null != mProgressDialog)
                    {
                        mProgressDialog.dismiss();
                        // Clearing the field lets the later onPageFinished skip a second dismiss.
                        mProgressDialog = null;
                    }
                }

            });
            break WebViewClient;
        }

        // WebViewデフォルト設定
        Default: {
            // JavaScriptを有効にする
            webSettings.setJavaScriptEnabled(true);
            // パスワード保存無効
            webSettings.setSavePassword(false);

            // フォーム保存無効
            webSettings.setSaveFormData(false);

            // ズーム有効
            webSettings.setSupportZoom(true);

            // ワイドビューポートを使用
            webSettings.setUseWideViewPort(true);

            // コンテンツをグローバルビューに表示
            webSettings.setLoadWithOverviewMode(true);

            // WebViewズーム倍率設定
            mWebView.setInitialScale(1);

            File file = cacheDir;
            if (file.exists())
            {
            }
            else
            {
                file.isDirectory();
            }
            break Default;
        }

        //PreviewDataを取得
        Preview: {

            // PreviewData取得
            getPreviewExec(cacheDir);

            break Preview;
        }

    }

    /**
     * PreviewDataを取得
     */
    private void getPreviewExec(File cacheDir)
    {

        // URI生成
        final File htmlFile = new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(cacheDir));

        BufferedReader reader = null;
        try
        {
            // A missing file throws FileNotFoundException, an IOException caught below. The title
            // and rotate button then stay unchanged, but the page load at the end still runs.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(htmlFile)));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line terminators, so the builder holds all lines joined with no
            // separators.
            while ((line = reader.readLine()) != null) // fileが読み込み終わるまで
            {
                builder.append(line);

            }

            //タイトル「複数擬似印刷1　(n枚)」となるよう、htmlのimg枠の数を数える。
            Pattern pattern = Pattern.compile("<IMG ");
            Matcher matcher = pattern.matcher(builder.toString());
            int search = 0;
            int imgCnt = 0;

            // find(start) resets the matcher and scans from that index, and search moves to the
            // end of each hit, so non-overlapping, case-sensitive "<IMG " tags are counted. For
            // example, two such tags give imgCnt 2.
            while (matcher.find(search))
            {
                search = matcher.end();
                imgCnt++;
            }
            //「複数擬似印刷1　(n枚)」となるよう、既存のtitle文字列に、n枚 を付加する。
            this.setTitle(createTitleString(super.getTitle().toString(), imgCnt));

            //PDFの縦書き対応 回転ボタン処理追加
            //htmlに回転処理があるか確認
            pattern = Pattern.compile("function rotate()");
            matcher = pattern.matcher(builder.toString());
            // The rotate button is made visible only when the script text is found; otherwise its
            // visibility is left as the layout defines it.
            if (matcher.find())
            {
                //回転処理がある場合回転ボタンを表示必要あり
                Button rotateButton = (Button)findViewById(R.id.PreviewRotate);
                rotateButton.setVisibility(View.VISIBLE);
                rotateButton.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        //回転処理起動
                        mWebView.loadUrl("javascript:rotate();");
                        //回転ボタンをおした後の再描画処理
                        final Handler handler = new Handler();
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Waits 100 ms to give rotate() time to run; an interruption
                                    // is ignored and the redraw is still posted.
                                    Thread.sleep(100);
                                }
                                catch (InterruptedException e)
                                {

                                }

                                //別スレッドからUI処理のリクエスト
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Scrolls down one pixel and back, leaving the position
                                        // unchanged while prompting the WebView to redraw after
                                        // rotation.
                                        mWebView.scrollBy(0, 1);
                                        mWebView.scrollBy(0, -1);
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }

        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Builds a file: URI for the HTML; the load happens even if reading failed, leaving errors
        // to onReceivedError.
        String url = htmlFile.toURI().toString();

        // Webリソース読み込み
        mWebView.loadUrl(url);
    }

    /**
     * アプリケーション連携でレシーブされたファイルパスを取得する。
     * ※このファイルパスはキャッシュディレクトリ上のファイルパスとなる。
     */
    protected String getFilepathByCacheDir(File cacheDir)
    {
        final String filepath;
        // ログイン認証画面 フォルダ一覧 スキャナ アプリケーション連携ファイル プレビュー表示
        if (cacheDir.getAbsolutePath().startsWith(PathConstants.DIR_SCANDATA_TEMP))
        {
            // Picks between the two ScanFileUtil path helpers by whether the cache directory's
            // absolute path begins with DIR_SCANDATA_TEMP.
            filepath = ScanFileUtil.getScandataCacheFilepathFromCacheDirectory(cacheDir);
        }
        else
        {
            filepath = ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDir);
        }
        return filepath;
    }

    /**
     * 選択されたアプリケーション連携ファイルのパス取得
     * @param intent 起動Intent
     * @return ファイルパス
     */
    File getFilePath(final Intent intent)
    {
        // ファイルパス取得
        if (intent.getData() == null)
        {
            // finish() does not stop this method, so it returns null at once and callers must
            // check for null.
            finish();
            return null;
        }
        Uri uri = intent.getData();
        URI uriCnvt;
        try
        {
            // new File(URI) accepts only an absolute, hierarchical file: URI without authority,
            // query or fragment. Otherwise it throws IllegalArgumentException, which finishes the
            // activity and returns null.
            uriCnvt = new URI(uri.toString());
        }
        catch (URISyntaxException e)
        {
            finish();
            return null;
        }
        File file;
        try
        {
            // Converting from android Uri to java.net.URI first is required because File only has
            // a java.net.URI constructor.
            file = new File(uriCnvt);
        }
        catch (IllegalArgumentException e)
        {
            finish();
            return null;
        }
        return file;
    }

    /** 
     * 廃棄
     */
    @Override
    public void onDestroy()
    {
        if (mWebView != null)
        {
            // Passing false clears only the in-memory cache, leaving disk cache files in place.
            mWebView.clearCache(false);
        }
        super.onDestroy();
    }

    /** 
     * Viewアプリダイアログボックスを表示する
     * @param hasData 選択されたファイル
     */
    private void openViewerDialog(final File hasData)
    {
        //アプリケーション連携開始呼び出しインスタンス化
        mIntent = new Intent();

        // setType below clears any data, so queryIntentActivities in showDialog matches apps by
        // VIEW action and MIME type only.
        mIntent.setAction("android.intent.action.VIEW");

        //閲覧するファイルMIMEタイプ指定
        mType = Common.checkPictureType(hasData.getAbsolutePath());
        // mType is kept in the field because startApplication reuses it for the launched intent,
        // so this must run before any list item is chosen.
        mIntent.setType(mType);

        //アプリケーション連携タイプ：アプリケーション起動
        showDialog(mIntent, hasData, getString(R.string.MSG_APPLICATION_START),
                getString(R.string.MSG_NO_SEND_APP), STARTAPPLI_VIEW);
    }

    /**
     * キー押下イベント
     * @param event キーイベント
     * @return  disabledキーはtrue、それ以外はdispatchKeyEventの処理結果
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull final KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Back finishes with RESULT_CANCELED on key release, while the press and any repeated
            // presses are consumed so they do nothing.
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                return true;
            }
            else if (event.getAction() == KeyEvent.ACTION_DOWN)
            {

                //Backキーが続く場合は処理破棄
                return true;
            }
        }
        // Keys other than Back go through normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    /**
     * ダイアログの表示 -> startApplication()
     * @param intent アプリ連携アチビティん呼出し用インテント
     * @param hasData 選択したファイル
     * @param title ダイアログタイトル
     * @param noAppMessage アプリ連携アチビティが無い場合に表示するメッセージ
     * @param appliType アプリケーション連携種別フラグ
     */
    void showDialog(final Intent intent, final File hasData, final String title, final String noAppMessage,
            final int appliType)
    {

        // ファイラーSDカード指定時のチェック処理を追加
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(pref);
        if (isFilerSdCardDirectory) // ファイラーSDカード[SDカード] が設定されたとき
        {
            if (!Common.isExistsSDCard()) // SDカードが無い時
            {
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                return;
            }
        }

        //ファイルが存在しない場合は表示しない
        if (!hasData.exists())
        {
            // Shows the receive error alert and no chooser when the file has been removed.
            openNofileDialog();
            return;
        }
        //マルチアプリケーションDialog表示  mainListを使用
        Log.i("INFO", "showDialog()");
        PackageManager packageManager = this.getPackageManager();
        // Returns every activity that matches the intent; an empty result leads to the
        // noAppMessage alert.
        List<ResolveInfo> rlist = packageManager.queryIntentActivities(intent, 0);
        //アプリケーション画面に表示するListの配列サイズの設定(STARTAPPLI:アプリケーション数)
        int size = rlist.size();
        Log.i("APPLI", "---- Size : " + String.valueOf(size));

        // Both arrays are sized to all results but filled from index 0 only for kept entries.
        // Skipped entries leave unused null slots at the end, so array index i always equals the
        // item's position in mainList.
        mPakageName = new String[size];
        mClassName = new String[size];

        // アダプタで使用するデータ (bindData)作成
        List<BindData> mainList = new ArrayList<BindData>();

        int i = 0;
        for (ResolveInfo ri : rlist)
        {
            if (ri != null)
            {

                ActivityInfo actInfo = ri.activityInfo;
                final String className = actInfo.name;
                // Leaves this app's own FileReceiveAction out of the list.
                if (className.equals(FileReceiveAction.class.getName()))
                {
                    continue;
                }

                mPakageName[i] = actInfo.packageName;
                mClassName[i] = className;
                String labelName = ri.loadLabel(packageManager).toString();
                Drawable icon = null;
                try
                {
                    // Loads the icon from the target package's resources. On NameNotFoundException
                    // the entry is dropped and i is not advanced, so its names are overwritten by
                    // the next app. For example, results A, missing-package X and B give arrays
                    // [A, B, null] and list rows A and B.
                    Context context = this.createPackageContext(ri.activityInfo.packageName,
                            Context.CONTEXT_RESTRICTED);
                    Resources resources = context.getResources();
                    icon = resources.getDrawable(ri.getIconResource());

                    BindData bindData = new BindData(labelName, icon);
                    mainList.add(bindData);
                    Log.i("APPLI", "---- " + labelName + " : " + mPakageName[i] + "/" + mClassName[i]);
                    // Advanced only after the item is added, which keeps the arrays aligned with
                    // list positions.
                    i++;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
            }
        }

        if (mainList.size() > 0)
        {

            // ListView に Adapter を割り当て
            ListView entryList = new ListView(this);
            entryList.setAdapter(new ItemListAdapter(this, mainList));
            entryList.setScrollingCacheEnabled(false);
            // ListView がタッチされたときのリスナ
            entryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                // 作成したListViewに対する処理、they:リストに表示された個数(startIntentのIndex)、
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int they, final long id)
                {
                    //ダイアログをキャンセルしアプリケーションを起動する
                    startApplication(hasData, they, appliType);
                    // m_Dlg is assigned before the list is shown, so it is set by the time a row
                    // can be clicked.
                    m_Dlg.dismiss();
                }
            });
            //ダイアログの表示
            m_Dlg = new AlertDialog.Builder(this).setTitle(title)
                    .setPositiveButton(getString(R.string.cancel_msg), null).setView(entryList).create();
            // The Cancel button has a null listener, so it just closes the chooser; outside
            // touches do not.
            m_Dlg.setCanceledOnTouchOutside(false);
            m_Dlg.show();

        }
        else
        {
            //アプリケーションが無い場合のエラーメッセージ表示
            Common.showSimpleAlertDialog(noAppMessage, this);
        }
    }

    /**
     *  選択されたアプリケーションを起動する
     *  @param hasData 選択されたファイル
     *  @param they ダイアログ選択インデックス
     *  @param appliType アプリケーション連携種別
     */
    private void startApplication(final File hasData, final int they, final int appliType)
    {
        // ファイラーSDカード指定時のチェック処理を追加
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // The SD card and file checks are repeated because time may have passed since the chooser
        // opened.
        boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(pref);
        if (isFilerSdCardDirectory) // ファイラーSDカード[SDカード] が設定されたとき
        {
            if (!Common.isExistsSDCard()) // SDカードが無い時
            {
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                return;
            }
        }

        //ファイルが存在しない場合
        if (!hasData.exists())
        {
            openNofileDialog();
            return;
        }

        Intent intent = new Intent();

        // Sets an explicit component, so only the app the user picked receives the intent.
        intent.setClassName(mPakageName[they], mClassName[they]);
        // Common.getUriFromFile supplies the shared URI for the file;
        // FLAG_GRANT_READ_URI_PERMISSION below lets the target read it.
        Uri uri = Common.getUriFromFile(this, hasData);

        //アプリケーション連携アクション設定
        if (appliType == STARTAPPLI_VIEW)
        {
            intent.setAction("android.intent.action.VIEW");
            // Data and type are set in one call because setData and setType each clear the other.
            intent.setDataAndType(uri, mType);
        } else if (appliType == STARTAPPLI_MAIL)
        {
            // The mail branch uses the file name as the subject and an empty body, then attaches
            // the file like the plain send branch.
            intent.putExtra(Intent.EXTRA_SUBJECT, hasData.getName());
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // インテントのアクションに SEND を指定
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(mType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

        } else
        {
            // Any appliType other than VIEW or MAIL, including STARTAPPLI_SEND, sends the file as
            // EXTRA_STREAM with no subject or body.
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(mType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        try
        {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        catch (Exception e)
        {
            // Any exception from startActivity, such as the chosen activity being gone, shows the
            // send error alert.
            Common.showSimpleAlertDialog(R.string.MSG_SEND_ERR, this);
        }
    }

    /**
     * Appli選択へ遷移
     */
    void startViewer(final File hasData)
    {
        openViewerDialog(hasData);
    }

    /**
     * タイトル文字列作成
     * @param printerData タイトル作成ベースとなるプリンタ情報
     * @param imgCnt イメージsize
     */
    protected String createTitleString(final PrinterData printerData, final int imgCnt)
    {
        // Wraps the printer name in double quotes before formatting it into preview_print; for
        // printer name P, "\"P\"" is inserted.
        String printername = "\"" + printerData.getnameWithoutPrefix() + "\"";
        String titleBase = String.format(getString(R.string.preview_print), printername);
        return createTitleString(titleBase, imgCnt);
    }

    /**
     * タイトル文字列作成
     * @param titleBase タイトル作成ベースとなる文字列
     * @param imgCnt イメージsize
     */
    private String createTitleString(final String titleBase, final int imgCnt)
    {
        // A count of zero or less returns the base unchanged, e.g. a page with no "<IMG " tags
        // keeps its title as is.
        if (imgCnt <= 0)
        {
            return titleBase;
        }
        else
        {
            return titleBase + " (" + String.format(getString(R.string.title_page), imgCnt) + ")";
        }
    }

    void openNofileDialog()
    {

        // Shared by showDialog and startApplication when the selected file no longer exists.
        Common.showSimpleAlertDialog(R.string.MSG_RECIEVE_ERR, this);
    }
}
