/*
 * Base print-preview screen whose pages come from the files held in the V2PrintPreviewSession
 * named by printPreviewSessionKey. Files come from the filer, the image picker or received mail
 * attachments. Each way of adding ends in onFilesAdded, which closes the screen if the first add
 * left it empty and otherwise calls createImageView to rebuild the pager. createImageView also
 * fetches printer capability once. getPageList turns the session's files into the pages to print,
 * and getFileToSendAsIs lets a single PDF or TIFF go unchanged. refuseUnreadableBesideOthers keeps
 * a file without preview pages as the job's only file.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CreateCacheUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

/**
 * ファイル (保存ファイル、写真、共有ファイル、メール添付) のプリントプレビューの基底Activity。
 * 印刷設定と印刷処理は SplitBasePrintPreviewActivity のものを使い、ページはプレビューセッションの
 * ファイルから取る。
 */
public class V2BasePrintPreviewActivity extends SplitBasePrintPreviewActivity {

	/** ファイル選択画面 */
	private static final int REQUEST_FILER = 9990;
	/** 画像選択 */
	private static final int REQUEST_GALLERY = 9991;
	/** ファイルの並べ替え・削除画面 */
	private static final int REQUEST_DELETE_FILE = 9992;
	/** 画像読み込み権限 */
	private static final int REQUEST_READ_STORAGE = 9993;

	/** 保存するセッションキーの名前 */
	private static final String KEY_SESSION = "printPreviewSessionKey";

	/** onCreateを途中で終了したか */
	protected boolean isOnCreateFinish = false;
	/** プリントプレビュー一時保存用のセッションキー */
	protected String printPreviewSessionKey;
	/** 最初のファイル追加か (追加せずに戻った場合は画面を閉じる) */
	protected boolean isFirstAddImage = false;
	/** 作業フォルダ */
	protected File mPicPath;
	/** 写真の印刷か */
	protected boolean isFromGallery = false;
	/** メール添付ファイルの印刷の場合の追加パス (それ以外は null) */
	protected String addPath;

	/** プリンタ能力を取得済みか */
	private boolean isCheckedMfpCapable = false;
	/** Files in the job when the filer was opened */
	private int filesBeforeFiler = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isNewAdd stays true until the first createImageView call sets it to false.
		isNewAdd = true;
		// A recreated screen whose files were lost with the process has nothing left to print.
		if (savedInstanceState != null
				&& V2PrintPreviewSession.getInstance(savedInstanceState.getString(KEY_SESSION)).getItems().isEmpty()) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
			// finish() does not stop a subclass's onCreate after super.onCreate returns, so
			// subclasses can check this flag and stop themselves.
			isOnCreateFinish = true;
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the key is saved; the files live in the session, which onCreate checks after a
		// recreation.
		outState.putString(KEY_SESSION, printPreviewSessionKey);
	}

	/**
	 * セッションのファイルでプレビューとページ数を更新し、プリンタ情報を取得する。
	 *
	 * @param isInvisible NFCで選択されたプリンタを使う場合 true
	 */
	protected void createImageView(boolean isInvisible) {
		// The null file argument is enough, because this class's setPreviewImageView and
		// getPageList ignore the file and read the session instead.
		createImageView(null, isInvisible);
		isNewAdd = false;
		// 最初にファイルがそろった時点でプリンタの能力を取得する
		if (!isCheckedMfpCapable && !getItems().isEmpty()) {
			// The flag is set before the call, so capability is fetched at most once per screen
			// even when files are added later.
			isCheckedMfpCapable = true;
			updatePrinterDataByMfpCapable();
		}
	}

	@Override
	protected void reGetPrinterData() {
		super.reGetPrinterData();
	}

	@Override
	void setPreviewImageView(File htmlFile) {
		// A new adapter is set on every refresh, so the pager shows the session's current files.
		V2PrintPreviewFragmentPagerAdapter adapter = new V2PrintPreviewFragmentPagerAdapter(getSupportFragmentManager());
		adapter.setPrintPreviewSessionKey(printPreviewSessionKey);
		((ViewPager) findViewById(R.id.v2previewpager)).setAdapter(adapter);

		// 向きは最初のページで判定する
		List<String> pages = getPageList(null);
		if (!pages.isEmpty()) {
			// Only the first page's size is decoded. Example: 1000x1400 gives portrait and
			// 1400x1000 landscape, and a square page counts as portrait. With no pages, isVertical
			// keeps its old value.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pages.get(0), options);
			isVertical = !(options.outWidth > options.outHeight);
		}
	}

	/**
	 * 印刷するページ画像 (セッションのファイル順)。画像ファイルは縮小前の画像を使う。
	 */
	@Override
	ArrayList<String> getPageList(File file) {
		// Example: a JPEG with one preview page gives the JPEG itself. A PNG gives its full-size
		// print JPEG when that file exists, else its preview page. A PDF with no preview pages
		// gives the PDF path. Anything else gives all of its preview pages.
		ArrayList<String> pages = new ArrayList<String>();
		for (V2PrintPreviewItem item : getItems()) {
			List<String> itemPages = V2PrintPreviewImageFragment.getPageFilepaths(item);
			Common.FILE_TYPE type = Common.checkFiletype(item.getScandataFilepath());
			if (itemPages.size() == 1 && type == Common.FILE_TYPE.JPEG && new File(item.getScandataFilepath()).isFile()) {
				pages.add(item.getScandataFilepath());
			} else if (itemPages.size() == 1 && type == Common.FILE_TYPE.PNG) {
				// PNGは等倍で変換した印刷用のJPEGがあればそれを使う
				File cacheDir = new File(item.getCacheDirectory());
				String name = ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDir);
				// The print JPEG's name is the file name with its last extension swapped for .jpg,
				// under PRINTFILE_FOLDER joined directly to it inside the cache folder. Example:
				// scan.png is looked for as scan.jpg.
				File printFile = new File(cacheDir, PathConstants.PRINTFILE_FOLDER + name.substring(0, name.lastIndexOf('.')) + ".jpg");
				pages.add(printFile.isFile() ? printFile.getAbsolutePath() : itemPages.get(0));
			} else if (itemPages.isEmpty() && type == Common.FILE_TYPE.PDF && new File(item.getScandataFilepath()).isFile()) {
				// プレビューできないPDF (暗号化など) はファイルのまま印刷する
				pages.add(item.getScandataFilepath());
			} else {
				pages.addAll(itemPages);
			}
		}
		return pages;
	}

	/**
	 * 1つのPDFまたはTIFFファイルを全ページ、割り付けなしで印刷する場合は、そのファイルをそのまま送る。
	 * PDFはPDFを受け付けるプリンタの場合のみ。
	 */
	@Override
	String getFileToSendAsIs(Common.FILE_TYPE fileType, List<String> pages, int nupSetting) {
		// null means send the pages instead; only a job of one file printed one page per sheet can
		// go as it is.
		List<V2PrintPreviewItem> items = getItems();
		if (items.size() != 1 || nupSetting != 1) {
			return null;
		}
		String path = items.get(0).getScandataFilepath();
		Common.FILE_TYPE type = Common.checkFiletype(path);
		// A TIFF always qualifies; a PDF qualifies only when fileType is not TIFF.
		boolean asIs = (type == Common.FILE_TYPE.PDF && fileType != Common.FILE_TYPE.TIFF) || type == Common.FILE_TYPE.TIFF;
		// The pages passed in must equal the full page list, so any subset or reordering falls
		// back to sending the pages.
		if (!asIs || !new File(path).isFile() || !pages.equals(getPageList(null))) {
			return null;
		}
		return path;
	}

	@Override
	void onClickDetailAddImage() {
		// The way to add follows how the screen was opened: gallery, mail attachment when addPath
		// is set, otherwise the filer.
		if (isFromGallery) {
			checkGalleryPermission();
		} else if (addPath != null) {
			onClickDetailAddImageMailAttachment();
		} else {
			onClickDetailAddImageFile();
		}
	}

	@Override
	void onClickDetailDelImage() {
		// The delete screen works on the same session through the key, and its return rebuilds the
		// preview.
		Intent intent = new Intent(this, V2DeleteFileActivity.class);
		intent.putExtra("type", getListType());
		intent.putExtra("PrintPreviewSessionKey", printPreviewSessionKey);
		startActivityForResult(intent, REQUEST_DELETE_FILE);
	}

	/**
	 * ファイル選択画面を開く。選ばれたファイルは onNewIntent で受け取る。
	 */
	protected void onClickDetailAddImageFile() {
		// The count taken before the filer opens lets onNewIntent check only the files the filer
		// adds.
		filesBeforeFiler = getItems().size();
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// SDカードが使えない場合は内部ストレージを表示する
		if (SaveDomainData.getIsFilerSdCardDirectory(pref)
				&& (!Common.isExistsSDCard() || !new File(PathConstants.DIR_SDCARD_HOME).exists())) {
			SaveDomainData.setIsFilerSdCardDirectory(pref, false);
		}
		Intent intent = new Intent(this, FilerActivity.class);
		intent.putExtra("type", getListType());
		// The filer's storage and cache folders follow the saved preference, which may just have
		// been corrected; the session key ties the filer to this job.
		if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
			intent.putExtra("realFilesDir", PathConstants.DIR_SDCARD_HOME);
			intent.putExtra("cacheFilesDir", PathConstants.DIR_SCANDATA);
		} else {
			intent.putExtra("realFilesDir", PathConstants.DIR_INNER_HOME);
			intent.putExtra("cacheFilesDir", PathConstants.DIR_SCANDATA_INNER);
		}
		intent.putExtra("PrintPreviewSessionKey", printPreviewSessionKey);
		startActivityForResult(intent, REQUEST_FILER);
	}

	/**
	 * 受信したメールの添付ファイルから1つ選んで追加する。
	 */
	protected void onClickDetailAddImageMailAttachment() {
		// Only plain files in the mail temp folder are offered; an unreadable folder gives an
		// empty list.
		final File[] files = new File(PathConstants.DIR_MAILTEMP_HOME).listFiles();
		final List<File> attachments = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					attachments.add(f);
				}
			}
		}
		String[] names = new String[attachments.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = attachments.get(i).getName();
		}
		new AlertDialog.Builder(this)
			.setTitle(getText(R.string.mailattachment_title))
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// One attachment is added, with its preview cache under the mail cache folder.
					addFiles(attachments.subList(which, which + 1), PathConstants.DIR_SCANDATA_MAILTEMP);
				}
			})
			.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel still runs onFilesAdded, so a first add that ends here closes the
					// screen.
					onFilesAdded();
				}
			})
			.setCancelable(false)
			.show().setCanceledOnTouchOutside(false);
	}

	/**
	 * 画像読み込み権限を確認して、画像選択を開く。
	 */
	protected void checkGalleryPermission() {
		// The runtime permission is asked for only on API 23 and later; older versions grant it at
		// install.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
		} else {
			startGallery();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode != REQUEST_READ_STORAGE) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startGallery();
		} else {
			// A refusal runs onFilesAdded, so an empty first add closes the screen.
			onFilesAdded();
		}
	}

	/**
	 * 画像選択を開く。
	 */
	private void startGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Several images may be chosen; they come back as ClipData, which addGalleryImages reads
		// first.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// ファイル選択画面でファイルが追加された
		if (refuseUnreadableBesideOthers(filesBeforeFiler)) {
			Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
		}
		onFilesAdded();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FILER:
			// The result code is not checked here; the filer's files arrive through onNewIntent.
			onFilesAdded();
			break;
		case REQUEST_GALLERY:
			if (resultCode == RESULT_OK && data != null) {
				addGalleryImages(data);
			} else {
				onFilesAdded();
			}
			break;
		case REQUEST_DELETE_FILE:
			createImageView(false);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * ファイル追加の後処理。最初の追加でファイルがなければ画面を閉じる。
	 */
	private void onFilesAdded() {
		// isFirstAddImage is cleared after the first add that leaves files, so later empty results
		// keep the screen open.
		if (isFirstAddImage && getItems().isEmpty()) {
			finish();
			return;
		}
		isFirstAddImage = false;
		createImageView(false);
	}

	/**
	 * 選ばれた画像を作業フォルダに取り込んで追加する。
	 */
	private void addGalleryImages(Intent data) {
		List<Uri> uris = new ArrayList<Uri>();
		// ClipData holds a multi-select, and a single pick arrives as getData. With no Uri, no
		// files are copied and addFiles adds nothing.
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				uris.add(clip.getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}
		List<File> files = new ArrayList<File>();
		// Each batch gets its own folder under mPicPath, named by the current time in
		// milliseconds. The first copy failure shows an alert and stops the whole batch.
		File dir = new File(mPicPath, Long.toString(System.currentTimeMillis()));
		for (Uri uri : uris) {
			try {
				files.add(copyToFile(uri, dir));
			} catch (IOException e) {
				Common.showSimpleAlertDialog(R.string.MSG_ALUBUM_ERR, this);
				onFilesAdded();
				return;
			}
		}
		addFiles(files, mPicPath.getAbsolutePath());
	}

	/**
	 * content:// または file:// の画像をフォルダにコピーする。
	 */
	private File copyToFile(Uri uri, File dir) throws IOException {
		// The name comes from the provider's display name, else from the Uri's last path segment;
		// folder parts and leading dots are stripped. Example: ".hidden" becomes "hidden" and
		// gains ".jpg", or ".png" when the provider reports image/png; "photo.jpeg" is kept as it
		// is.
		String name = null;
		Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		if (name == null) {
			name = uri.getLastPathSegment();
		}
		name = new File(name).getName().replaceAll("^\\.+", "");
		if (name.lastIndexOf('.') <= 0) {
			name += "image/png".equals(getContentResolver().getType(uri)) ? ".png" : ".jpg";
		}
		FileControl.makeDir(dir);
		File file = new File(Common.getUniqueFilePath200(new File(dir, name).getAbsolutePath(), dir.getAbsolutePath() + "/"));
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException(uri.toString());
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read returns -1; both streams are closed in finally even
			// when the copy fails.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
		return file;
	}

	/**
	 * ファイルごとにプレビュー用のキャッシュを作成してセッションに追加する (別スレッド)。
	 *
	 * @param files 追加するファイル
	 * @param cacheRoot キャッシュを作るフォルダ
	 */
	private void addFiles(final List<File> files, final String cacheRoot) {
		// added is filled on the worker thread and merged into the session only in the dismiss
		// listener, once the loop has finished.
		final List<V2PrintPreviewItem> added = new ArrayList<V2PrintPreviewItem>();
		final ProgressDialog dialog = CreateCacheUtil.createWaitProgressDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				getItems().addAll(added);
				// The check starts at the first newly merged index. The alert also shows when a
				// file gave no cache path. Example: 3 files with 1 null path add 2 items and show
				// the alert.
				if (refuseUnreadableBesideOthers(getItems().size() - added.size()) || added.size() < files.size()) {
					Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, V2BasePrintPreviewActivity.this);
				}
				onFilesAdded();
			}
		});
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (File file : files) {
					int[] status = new int[] {0};
					String path = FileControl.createTemp(file, false, false, cacheRoot,
							V2BasePrintPreviewActivity.this, status, true, false);
					if (path != null) {
						// Each item pairs the cache folder, the parent of the path createTemp
						// returned, with the source file's path.
						added.add(new V2PrintPreviewItem(new File(path).getParent(), file.getAbsolutePath()));
					}
				}
				dialog.dismiss();
			}
		}).start();
	}

	/**
	 * A file the preview cannot read gives no pages (a PDF of that kind is printed as it is), so it
	 * must be the job's only file. Drops each file added from index from on that would break this.
	 *
	 * @return true if a file was dropped
	 */
	protected boolean refuseUnreadableBesideOthers(int from) {
		// Index 0 is never removed, and firstUnreadable is computed once before any removal.
		// Example: [A readable, B unreadable, C readable] with from 1 drops B and keeps C; with A
		// unreadable, every item from index from onward is dropped.
		List<V2PrintPreviewItem> items = getItems();
		boolean refused = false;
		boolean firstUnreadable = items.size() > 1 && V2PrintPreviewImageFragment.getPageFilepaths(items.get(0)).isEmpty();
		// i advances only when nothing is removed, because a removal shifts the next item into
		// index i.
		for (int i = from; i < items.size();) {
			if (i > 0 && (firstUnreadable || V2PrintPreviewImageFragment.getPageFilepaths(items.get(i)).isEmpty())) {
				items.remove(i);
				refused = true;
			} else {
				i++;
			}
		}
		return refused;
	}

	/**
	 * ファイル一覧の種別 (0:ファイル、11:NFC、10:メール添付、9:その他)
	 */
	private int getListType() {
		if (this instanceof V2NfcFilePrintPreviewActivity) {
			return 11;
		} else if (addPath != null) {
			return 10;
		} else if (isFromGallery) {
			return 9;
		}
		return 0;
	}

	/**
	 * このプレビューのファイル一覧 (印刷順)
	 */
	private List<V2PrintPreviewItem> getItems() {
		// The list is always read from the session by key, never kept in this activity.
		return V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();
	}
}
