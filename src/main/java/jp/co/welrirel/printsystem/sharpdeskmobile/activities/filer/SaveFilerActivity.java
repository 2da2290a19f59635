/*
 * Saves a batch of received scan files into a folder the user picks. onCreate reads the source
 * folder from the Intent and picks the storage from the SD card state and the saved preference.
 * showDir redraws the list, the path label and the up button from mCurrentDir and mSubDirs. save
 * refuses the whole batch if any name already exists, then does the copying on a worker thread and
 * posts the result back through mHandler. taskCount is static, so it is shared by every instance.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

/**
 * Saves received scan data into a folder of the filer. The Intent data is a folder holding one
 * preview folder per file (&lt;time&gt;-&lt;name&gt;-&lt;extension&gt;/, as Common.createTempPictureGroup
 * makes them). The user picks internal or SD storage and a folder; each file goes into that
 * folder and its preview folder into the matching cache folder, where the filer finds it.
 */
public class SaveFilerActivity extends Activity implements View.OnClickListener {

	/** Number of saves running; the top menu resets it. */
	public static int taskCount = 0;

	/**
	 * Created on the UI thread, so runnables posted from the save thread run there and can touch
	 * dialogs and views.
	 */
	private final Handler mHandler = new Handler();
	private File mSrcDir;
	private boolean mIsSdCard;
	/** Folder shown, below the storage's home folder. */
	private File mCurrentDir;
	/**
	 * Kept in the same order as the adapter's names, so a list position maps straight to a folder.
	 */
	private File[] mSubDirs = new File[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savefilerlayout);
		setTitle(R.string.savefiler_title);

		// Only the path of the data Uri is used; the preview folders inside it are listed when
		// Save is pressed.
		mSrcDir = new File(getIntent().getData().getPath());

		boolean sdCard = Common.isExistsSDCard();
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// The SD card is used only when it exists and was the last storage saved to; otherwise the
		// inner storage is shown, and the SD choice is disabled when no card exists.
		mIsSdCard = sdCard && SaveDomainData.getIsSaveSdCardDirectory(pref);
		findViewById(R.id.savefiler_sdcard).setEnabled(sdCard);
		RadioGroup domain = (RadioGroup) findViewById(R.id.savefiler_domain);
		domain.check(mIsSdCard ? R.id.savefiler_sdcard : R.id.savefiler_inner);
		domain.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching storage restarts at that storage's home folder but does not store the
				// choice; save does that.
				mIsSdCard = checkedId == R.id.savefiler_sdcard;
				showDir(getHomeDir());
			}
		});

		findViewById(R.id.savefiler_updir).setOnClickListener(this);
		findViewById(R.id.savefiler_cancel).setOnClickListener(this);
		findViewById(R.id.savefiler_savehere).setOnClickListener(this);
		((ListView) findViewById(R.id.savefiler_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDir(mSubDirs[position]);
			}
		});
		showDir(getHomeDir());
	}

	/** The storage's home folder, the top of what the filer shows. */
	private File getHomeDir() {
		return new File(mIsSdCard ? PathConstants.DIR_SDCARD_HOME : PathConstants.DIR_INNER_HOME);
	}

	/**
	 * Hidden folders are skipped, and a null from listFiles becomes an empty list. The label is
	 * the storage name plus dir's path below home. Example: home /h and dir /h/a/b give the name
	 * followed by "/a/b". Up is disabled at home, so the up button never climbs above it.
	 */
	private void showDir(File dir) {
		mCurrentDir = dir;
		File[] subDirs = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory() && !file.isHidden();
			}
		});
		mSubDirs = subDirs == null ? new File[0] : subDirs;
		Arrays.sort(mSubDirs);
		List<String> names = new ArrayList<>();
		for (File f : mSubDirs) {
			names.add(f.getName());
		}
		((ListView) findViewById(R.id.savefiler_list)).setAdapter(
				new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		String home = getHomeDir().getAbsolutePath();
		((TextView) findViewById(R.id.savefiler_path)).setText(getString(mIsSdCard ? R.string.savefiler_sdcard : R.string.savefiler_inner)
				+ dir.getAbsolutePath().substring(home.length()));
		findViewById(R.id.savefiler_updir).setEnabled(!dir.equals(getHomeDir()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.savefiler_updir:
			showDir(mCurrentDir.getParentFile());
			break;
		case R.id.savefiler_cancel:
			// Cancel returns RESULT_CANCELED with the original Intent.
			setResult(RESULT_CANCELED, getIntent());
			finish();
			break;
		case R.id.savefiler_savehere:
			save();
			break;
		default:
			break;
		}
	}

	/**
	 * When there are no preview folders, or the source cannot be read, the error shows at once and
	 * the screen stays open.
	 */
	private void save() {
		final File realDir = mCurrentDir;
		final File[] previewDirs = mSrcDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		if (previewDirs == null || previewDirs.length == 0) {
			showResult(R.string.MSG_SAVE_ERR, false);
			return;
		}
		// A file of the same name is never overwritten.
		for (File dir : previewDirs) {
			// The name checked is the one ScanFileUtil gives for each preview folder. One clash
			// stops the whole save before anything is written.
			if (new File(realDir, ScanFileUtil.getScandataFilenameFromCacheDirectory(dir)).exists()) {
				Common.showSimpleAlertDialog(R.string.MSG_SAVE_PATHEXISTS, this);
				return;
			}
		}
		// The storage choice is stored only once the save goes ahead.
		SaveDomainData.setIsSaveSdCardDirectory(getSharedPreferences("SharpdeskM", MODE_PRIVATE), mIsSdCard);

		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.MSG_SAVE_DOING));
		progress.setCancelable(false);
		progress.show();
		// taskCount rises here and falls in the posted runnable, which runs both after success and
		// after an IOException.
		taskCount++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = true;
				try {
					// The cache folder is worked out for realDir before realDir is made. Each
					// preview folder is copied under it by name, the file is moved from that copy
					// into realDir, and the update-date record links the file to the copy.
					String cacheDir = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(realDir);
					FileControl.makeDir(realDir);
					for (File dir : previewDirs) {
						File cache = new File(cacheDir, dir.getName());
						FileControl.directoryCopy(dir.getAbsolutePath(), cache.getAbsolutePath());
						// The file leaves the preview folder for the folder the user sees.
						FileControl.fileMove2(cache.getAbsolutePath(), realDir.getAbsolutePath());
						FileControl.createUpdatedateFile(new File(realDir, ScanFileUtil.getScandataFilenameFromCacheDirectory(dir)), cache);
					}
				} catch (IOException e) {
					// An IOException ends the loop, so files handled before the failing one stay
					// saved and the rest are skipped.
					ok = false;
				}
				final boolean saved = ok;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						taskCount--;
						progress.dismiss();
						showResult(saved ? R.string.MSG_SAVE : R.string.MSG_SAVE_ERR, saved);
					}
				});
			}
		}).start();
	}

	/**
	 * OK closes the screen with RESULT_OK only after a successful save; after an error it only
	 * closes the dialog, so another folder can be tried.
	 */
	private void showResult(int message, final boolean saved) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (saved) {
							setResult(RESULT_OK, getIntent());
							finish();
						}
					}
				})
				.show();
		dialog.setCanceledOnTouchOutside(false);
	}
}
