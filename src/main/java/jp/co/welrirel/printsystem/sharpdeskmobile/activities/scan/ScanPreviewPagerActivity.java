package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.SaveFilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

/**
 * Shows what a scan delivered, one received file per page. The Intent data is the receive
 * folder, which holds one preview folder per file (made by Common.createTempPictureGroup: the
 * file, its page images and an HTML page showing them). Save hands the folder to
 * SaveFilerActivity; once saved, RESULT_OK tells the scan screen to close.
 */
public class ScanPreviewPagerActivity extends Activity implements View.OnClickListener {

	private static final int SAVE_FILER = 7800;

	private String mStoreDir;
	private File[] mPreviewDirs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanpreviewpager);

		Uri data = getIntent().getData();
		mStoreDir = data == null ? null : data.getPath();
		mPreviewDirs = mStoreDir == null ? null : new File(mStoreDir).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		if (mPreviewDirs == null || mPreviewDirs.length == 0) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return;
		}
		// Folder names start with the file's time stamp, so name order is arrival order.
		Arrays.sort(mPreviewDirs);

		findViewById(R.id.scanpreview_save).setOnClickListener(this);
		ViewPager pager = (ViewPager) findViewById(R.id.scanpreview_pager);
		pager.setAdapter(new PreviewAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPageTitle(position);
			}
		});
		showPageTitle(0);
	}

	/** "2/3 Scanfile_20240101120000.pdf": page position and the received file's name. */
	private void showPageTitle(int position) {
		((TextView) findViewById(R.id.scanpreview_title)).setText(getString(R.string.scanpreview_page, position + 1,
				mPreviewDirs.length, ScanFileUtil.getScandataFilenameFromCacheDirectory(mPreviewDirs[position])));
	}

	private class PreviewAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPreviewDirs.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			WebView webView = new WebView(ScanPreviewPagerActivity.this);
			webView.setBackgroundColor(Color.WHITE);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.loadUrl(new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(mPreviewDirs[position])).toURI().toString());
			container.addView(webView);
			return webView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			((WebView) object).destroy();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.scanpreview_save) {
			Intent intent = new Intent(this, SaveFilerActivity.class);
			intent.setData(Uri.fromFile(new File(mStoreDir)));
			startActivityForResult(intent, SAVE_FILER);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SAVE_FILER && resultCode == RESULT_OK) {
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// Back leaves without saving; the scan screen then shows itself again.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
