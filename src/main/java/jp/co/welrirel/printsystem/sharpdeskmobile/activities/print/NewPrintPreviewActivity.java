/*
 * Shows a scanned document's preview in a WebView and lets the user open the underlying scan data
 * in another app. onCreate resolves the launching intent's data URI to a File. getPreviewExec then
 * reads the HTML file that ScanFileUtil derives from that File in the cache directory. It sets the
 * title from the image count, shows a rotate button when the page defines a rotate script, and
 * loads the HTML. The options menu leads through openViewerDialog and showDialog, which list the
 * apps that can view the scan data. startApplication then launches the chosen app. The lists in
 * mPakageName and mClassName, and the MIME type in mType, are filled when the chooser is built and
 * read later when the user picks an app.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.annotation.SuppressLint;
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.BindData;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.ItemListAdapter;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;

public class NewPrintPreviewActivity extends Activity
{

	/**
	 * Mode value passed through showDialog to startApplication, where it selects an ACTION_VIEW
	 * intent with data and type.
	 */
	private final int STARTAPPLI_VIEW = 0;
	/**
	 * startApplication compares its mode against STARTAPPLI_SEND + 1 (that is, 2) for a send that
	 * also carries a subject and empty text. Any other mode that is not STARTAPPLI_VIEW gets a
	 * plain ACTION_SEND.
	 */
	protected int STARTAPPLI_SEND = 1;

	private WebView mWebView;
	/**
	 * Kept after onCreate because the options menu and item handling derive the scan data paths
	 * from it.
	 */
	private File mFilePath;

	/**
	 * Created in onPageStarted and dismissed in onPageFinished and onReceivedError.
	 * onReceivedError also sets it to null, so the other callbacks must allow for null.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle instance)
	{
		super.onCreate(instance);

		// When the preferences say files live on the SD card and no card is present, the activity
		// cancels before inflating any layout.
		SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		if (SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences) && !Common.isExistsSDCard()) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return;
		}

		setContentView(R.layout.printpreview);
		// getFilePath already calls finish on failure. This null check only stops creatView from
		// running on a null file.
		mFilePath = getFilePath(getIntent());
		if (mFilePath == null)
		{
			finish();
			return;
		}
		creatView(mFilePath);
	}

	private void creatView(File filePath)
	{
	    setPreviewWebView(R.id.webview, filePath);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setPreviewWebView(int id, File file) {
	    mWebView = (WebView) findViewById(id);

	    mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setBackgroundColor(Color.WHITE);

		// Each page start, including the one caused by loadData on an error, creates and shows a
		// new non-cancelable spinner in the shared field.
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

				//ダイアログ削除
				try {
					// If onReceivedError has already set the field to null, the
					// NullPointerException from dismiss is caught and printed here.
					mProgressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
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
	                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	                        view.getContext());
	                alertDialogBuilder.setMessage(getString(R.string.MSG_IMAGE_PREVIEW_ERR));
	                alertDialogBuilder.setCancelable(false);
	                // ok.ボタン
	                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        // 閉じる
	                    }
	                });
	                alertDialogBuilder.setCancelable(false).create();
	                alertDialogBuilder.show().setCanceledOnTouchOutside(false);
	            }

				//ダイアログ削除
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});

		WebSettings ws = mWebView.getSettings();

		// JavaScriptを有効化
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

		if(!file.exists() || file.isDirectory()){
		}

		// プレビュー表示
		getPreviewExec(file);


	}

	private void getPreviewExec(File filePath) {
		// The page shown is not the intent's file itself but the HTML path that ScanFileUtil
		// derives from it in the cache directory.
		File file = new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(filePath));

		BufferedReader r = null;
		try {
			r = new BufferedReader(
					new InputStreamReader(new FileInputStream(file)));
			StringBuilder total = new StringBuilder();
	        String line;
	        // readLine drops the line breaks, so the joined text is the whole page with no
	        // newlines.
	        while ((line = r.readLine()) != null) {
	            total.append(line);
	        }
	        Pattern pattern = Pattern.compile("<IMG ");
			Matcher matcher = pattern.matcher(total.toString());
			int count = 0;
			// Counts the non-overlapping, case-sensitive "<IMG " tags as the page count. For
			// example, a page with three such tags gets a title formatted with 3; lowercase "<img
			// " tags are not counted.
			for(int idx = 0; matcher.find(idx); idx = matcher.end()){
				count++;
			}
			setTitle(String.format(getString(R.string.title_page), count));
			// 回転実行ボタン表示
	        Pattern pattern6 = Pattern.compile("function rotate()");
	        Matcher matcher6 = pattern6.matcher(total.toString());
	        if(matcher6.find(0)) {
                Button btnPreviewRotate = (Button) findViewById(R.id.PreviewRotate);
                btnPreviewRotate .setVisibility(View.VISIBLE);
                btnPreviewRotate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // WebViewのJS関数の呼び出し
                        mWebView.loadUrl("javascript:rotate();");
                        // 100ms後に上下へ1pxずつスクロール
                        final Handler handler = new Handler();
                        new Thread(new Runnable(){
                            @Override
                            public void run(){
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
	        }

		} catch (IOException e) {
		} finally {
			try {
				if (r!= null) {
					r.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String filepath = file.toURI().toString();
		// Loading the file: URI triggers the client's onPageStarted, which shows the spinner.
		mWebView.loadUrl(filepath);
	}

	/**
	 * Returns null after calling finish when the intent has no data or its string is not a valid
	 * URI. new File(URI) accepts only absolute, hierarchical file: URIs.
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
			// With false, only the in-memory cache is cleared; the disk cache files are kept.
			mWebView.clearCache(false);
		}


		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// The key-down is consumed and the key-up finishes with RESULT_CANCELED, so one press
		// finishes once. Other back actions fall through to the default handling.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The scan preview menu is added only when the cached scan data is not a JPEG. Returning
		// false shows no menu.
		String scanfilepath = ScanFileUtil.getScandataCacheFilepathFromCacheDirectory(mFilePath);

		if(Common.FILE_TYPE.JPEG != Common.checkFiletype(scanfilepath)) {
			getMenuInflater().inflate(R.menu.scanpreviewmenue, menu);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Scan data under the temporary scan directory is read from its cache path; any other scan
		// data uses the regular path. Every item returns true.
		if (item.getItemId() == R.id.ScanPreview2) {
			File filepath = null;
			if (this.mFilePath.getAbsolutePath().startsWith(
					PathConstants.DIR_SCANDATA_TEMP)) {
				filepath = new File(
						ScanFileUtil.getScandataCacheFilepathFromCacheDirectory(this.mFilePath));
			}else{
				filepath = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(this.mFilePath));
			}
			startViewer(filepath);
		}

		return true;
	}

	private void startViewer(File filepath) {
		openViewerDialog(filepath);
	}

	private void openViewerDialog(File file)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Saved in a field because startApplication, which runs later from the chooser click,
		// needs the same type.
		mType = Common.checkPictureType(file.getAbsolutePath());
		intent.setType(mType);
		showDialog(intent, file, getString(R.string.MSG_APPLICATION_START), getString(R.string.MSG_NO_SEND_APP), STARTAPPLI_VIEW);
	}

	private void showDialog(Intent intent, File file, String title, String nothing, int i)
	{
		// Both this check and the existence check run again when the chooser opens, because the
		// card or the file may have gone away since onCreate.
		SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		if (SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences) && !Common.isExistsSDCard()) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return;
		}

		if(!file.exists()){
			openNofileDialog();
			return;
		}

		Log.i("INFO", "showDialog()");
		PackageManager pm = getPackageManager();
		// Lists the activities that can view this MIME type. Null entries and this app's own
		// FileReceiveAction are skipped.
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		int size = activities.size();
		String ret = "---- Size : " + String.valueOf(size);
		Log.i("APPLI", ret);
		int idx = 0;
		// The arrays are sized to all results, but only indexes below idx are filled. idx advances
		// only when a BindData is added, so list position N maps to array index N. For example, if
		// there are three results and the second package's context can't be created, the list has
		// two rows: index 0 is the first app and index 1 is the third.
		mPakageName = new String[size];
		mClassName = new String[size];
		List<BindData> objects = new ArrayList<BindData>();
		String label;
		Drawable icon;
		for (ResolveInfo r : activities)
		{
			if (r == null)
			{
				continue;
			}
			ActivityInfo actInfo = r.activityInfo;
			String className = actInfo.name;
			if (className.equals(FileReceiveAction.class.getName()))
			{
				continue;
			}
			mPakageName[idx] = actInfo.packageName;
			mClassName[idx] = className;
			label = r.loadLabel(pm).toString();
			try
			{
				icon = createPackageContext(r.activityInfo.packageName, CONTEXT_RESTRICTED).getResources()
						.getDrawable(r.getIconResource());
				objects.add(new BindData(label, icon));
				ret = "---- " + label + " : " + mPakageName[idx] + "/"
						+ mClassName[idx];
				Log.i("APPLI", ret);
				idx++;
			} catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		if (objects.size() > 0)
		{
			ListView listView = new ListView(this);
			ItemListAdapter adapter = new ItemListAdapter(this, objects);
			listView.setAdapter(adapter);
			listView.setScrollingCacheEnabled(false);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// Launches with the same file and mode that the chooser was built with, then
					// closes the chooser.
					startApplication(file, position, i);
					m_Dlg.dismiss();
				}
			});
			// The cancel button has no listener, so it just closes the dialog.
			m_Dlg = new AlertDialog.Builder(this).setTitle(title)
					.setPositiveButton(getString(R.string.cancel_msg), null).setView(listView).create();

	        // 外側タップで閉じない
	        m_Dlg.setCanceledOnTouchOutside(false);

			m_Dlg.show();
		} else
		{
			// With no usable app, the caller's "nothing" message is shown instead of a list.
			Common.showSimpleAlertDialog(nothing, this);
		}

	}

	private String[] mPakageName;
	private String[] mClassName;
	private String mType;
	private AlertDialog m_Dlg = null;


	private void startApplication(File file, int selectedPosition, int i)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		if (SaveDomainData.getIsFilerSdCardDirectory(sharedPreferences) && !Common.isExistsSDCard()) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return;
		}

		// Repeats the SD card and file checks, because the user may pick an app long after the
		// chooser opened.
		if(!file.exists()){
			openNofileDialog();
			return;
		}

        Intent mintent = new Intent();
		// An explicit component is built from the package and class recorded for the chosen list
		// position.
		mintent.setClassName(mPakageName[selectedPosition], mClassName[selectedPosition]);
		Uri uri = Common.getUriFromFile(this,file);
		if (i == STARTAPPLI_VIEW)
		{
			mintent.setAction(Intent.ACTION_VIEW);
			mintent.setDataAndType(uri, mType);
		} else if (i == STARTAPPLI_SEND+1)
		{
			mintent.putExtra(android.content.Intent.EXTRA_SUBJECT, file.getName());
			mintent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			mintent.setAction(Intent.ACTION_SEND);
			mintent.setType(mType);
			mintent.putExtra(Intent.EXTRA_STREAM, uri);
		} else
		{
			mintent.setAction(Intent.ACTION_SEND);
			mintent.setType(mType);
			mintent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		try
		{
			// The read grant lets the target app open the Uri from Common.getUriFromFile. Any
			// failure to start, such as no matching activity, shows the send error alert.
			mintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(mintent);

        } catch (Exception e)
        {
            // 送信失敗のエラー表示
		    Common.showSimpleAlertDialog(R.string.MSG_SEND_ERR, this);
		}
	}

	private void openNofileDialog()
	{
		Common.showSimpleAlertDialog(R.string.MSG_RECIEVE_ERR, this);
	}

}
