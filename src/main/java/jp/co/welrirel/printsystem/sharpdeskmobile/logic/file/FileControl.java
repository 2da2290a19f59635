/*
 * Keeps scan data files in step with their per-file cache folders, which are named
 * "<number>-<scanName>-<ext>", and with directory caches named "DIR-<name>". Static helpers copy,
 * move and delete files and trees, roll back failed moves, and run chmod through
 * Common.execRuntime on what they create. Instance searches compare a source folder with a cache
 * base folder, create any missing caches, and fill the add, delete, current and failure lists plus
 * mFilestatus; fileSearchFilter then narrows the results by keyword and file type. Results are
 * read by index through getFilePath2, getFileTime and getFileSize after a search has run. The
 * instance searches need the one-argument constructor, because only it creates mFilestatus.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common.FILE_TYPE;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;

/**
 * スキャンデータ用のファイル管理Class
 *
 *
 */
public class FileControl {
	/**
	 * One entry per listed scan file, in the order the searches add them. The index-based getters
	 * read this list, and fileSearchFilter removes entries from it.
	 */
	private ArrayList<FileStatus> mFilestatus;
	/**
	 * Folder that fileSearch walks for cache folders. Only the one-argument constructor sets it.
	 */
	private String mDirname;

	/**
	 * Cache folder paths whose scan file no longer exists in the searched source folder. Every
	 * search appends to this list and none clears it, so repeated searches accumulate entries.
	 */
	private final List<String> delFileList = new ArrayList<>();
	/**
	 * Cache folder paths whose content must be (re)built: new caches, caches without their HTML
	 * file, and caches whose scan data ScanFileUtil reports as updated.
	 */
	private final List<String> addFileList = new ArrayList<>();
	/**
	 * Absolute paths of source files whose cache folder could not be created. These files get no
	 * FileStatus entry.
	 */
	private final List<String> addFailFileList = new ArrayList<>();
	/**
	 * "DIR-" cache folders with no matching source subdirectory.
	 */
	private final List<String> delDirList = new ArrayList<>();
	/**
	 * "DIR-" cache folders created during the current search. Each one is also recorded in
	 * nowDirList.
	 */
	private final List<String> addDirList = new ArrayList<>();
	/**
	 * Every "DIR-" cache folder that matches a source subdirectory, whether it already existed or
	 * was just created.
	 */
	private final List<String> nowDirList = new ArrayList<>();

	/**
	 * 権限を定数化
	 */
	public static final String PERMISSION = "755";

	/**
	 * データ抹消完了
	 */
	private static final int ERASE_COMPLETE = -1;

	/**
	 * byteの単位表示
	 */
	private String unit_byte = "byte";

	/**
	 * KBの単位表示
	 */
	private String unit_kb = "KB";

	/**
	 * MBの単位表示
	 */
	private String unit_mb = "MB";

	/**
	 * GBの単位表示
	 */
	private String unit_gb = "GB";

	/**
	 *ファイルクラス
	 */
	private class FileStatus {
		/**
		 * Taken from the digits before the first hyphen of the cache folder name.
		 */
		long time;

		/**
		 * Size already formatted with one of the unit suffixes. It stays null when
		 * getFileStatus(String) finds no scan file.
		 */
		String size;

		/**
		 * The searches store the cache folder path here, while fileSearch and
		 * getFileStatus(String) store the scan file path inside that folder. fileErase expects the
		 * latter form.
		 */
		String path;
	}

	/**
	 * FileControl
	 *
	 */
	public FileControl() {

	}

	/**
	 * FileControl
	 *
	 */
	public FileControl(String dirname) {
		// Only this constructor creates mFilestatus, so the instance searches need an object built
		// with it.
		this.mDirname = dirname;
		mFilestatus = new ArrayList<>();
	}

	/**
	 * 更新日ファイルの作成
	 *
	 * @param srcFile
	 * @param cacheDirectoryFile
	 */
	public static void createUpdatedateFile(File srcFile,
			File cacheDirectoryFile) {
		Log.i("createUpdatedateFile", srcFile.getName() + " = "
				+ srcFile.lastModified() + ";");

		// Writes the source file's modification time into the cache folder's properties store,
		// overwriting any earlier value.
		CacheProperties prop = new CacheProperties(
				cacheDirectoryFile.getAbsolutePath());

		prop.setLastModified(srcFile.lastModified());

		prop.save();

	}

	/**
	 * Cacheフォルダのディレクトリパスの取得
	 *
	 * @param cacheBaseDirpath
	 * @param srcDirFile
	 * @return
	 * @throws IOException
	 */
	private static String createCacheDirectoryDir(String cacheBaseDirpath,
			File srcDirFile) throws IOException {
		// Builds "<base>/DIR-<name>"; for example, base "/c" and source "A" give "/c/DIR-A". The
		// folder is created on disk, and makeDir also runs chmod when the folder already exists.
		String dirpath = "";
		String cacheDirName = "DIR-" + srcDirFile.getName();
		boolean filesep = false;

		// Adds a separator only when one is missing, so "/c" and "/c/" both lead to "/c/DIR-A".
		if (!cacheBaseDirpath.endsWith(File.separator)) {
			filesep = true;
		}

		if (filesep) {
			cacheBaseDirpath = cacheBaseDirpath + File.separator;
		}

		dirpath = cacheBaseDirpath + cacheDirName;

		File newDir = new File(dirpath);
		makeDir(newDir);

		return newDir.getAbsolutePath();
	}

	/**
	 * ディレクトリを空のディレクトリに変更
	 *
	 * @param dirf
	 * @throws IOException
	 */
	public static void emptyDirectory(File dirf) throws IOException {
		// Empties dirf but keeps dirf itself. A missing path or a plain file is left untouched.
		String[] files = null;
		if (dirf.exists()) {
			if (dirf.isDirectory()) {
				files = dirf.list();
				for (String file : files) {
					File f2 = new File(dirf, file);
					if (f2.isDirectory()) {
						// Clears subfolders depth first; delete then removes the emptied folder.
						emptyDirectory(f2);
					}
					delete(f2);
				}
			}
		}
	}

	/**
	 * ファイルを削除する
	 *
	 * @param file
	 * @throws IOException
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static void delete(File file) throws IOException {
		// A missing path counts as already deleted, so deleting twice does not throw.
		if (!file.exists()) {
			return;
		}

		if (file.isFile()) {
			if (!file.delete()) {
				throw new IOException();
			}
		}

		// Children are removed first, because File.delete only removes a directory once it is
		// empty. The first failure throws and leaves the rest of the tree in place.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children) {
				delete(child);
			}
			if (!file.delete()) {
				throw new IOException();
			}
		}
	}

	/**
	 * ファイルコピー
	 *
	 * @param srcFile
	 * @param newFile
	 * @throws IOException
	 */
	public static void fileCopy(File srcFile, String newFile) throws IOException {
		// Copies through FileChannel.transferTo. The destination is created or truncated, then
		// gets mode 755 and the source's modification time.
		FileChannel fcin = null;
		FileChannel fcout = null;
		FileOutputStream outStream = null;
		FileInputStream inStream = null;
		// コピー先のファイルを開いたかどうか
		boolean outOpened = false;

		try {
			inStream = new FileInputStream(srcFile);
			fcin = inStream.getChannel();

			File newfile = new File(newFile);
			outStream = new FileOutputStream(newfile);
			// Set only once the destination exists on disk. The catch block uses it to remove a
			// partial copy, and the finally block uses it to decide whether to chmod.
			outOpened = true;
			fcout = outStream.getChannel();

			long size = fcin.size();
			// A single transferTo call must move the whole size; a short transfer is treated as a
			// failure.
			if (fcin.transferTo(0, size, fcout) != size) {
				throw new IOException();
			}
			fcout.close();
			outStream.flush();
			outStream.close();
			// Nulling the closed handles keeps the finally block from closing them again.
			fcout = null;
			outStream = null;
			fcin.close();
			fcin = null;
			inStream.close();
		} catch (IOException io) {
			if (fcout != null) {
				try {
					if (fcout.isOpen()) {
						fcout.close();
					}
				} catch (IOException ignored) {
				}
				fcout = null;
			}
			if (outStream != null) {
				try {
					outStream.flush();
				} catch (IOException ignored) {
				}
				try {
					outStream.close();
				} catch (IOException ignored) {
				}
				outStream = null;
			}

			// 書きかけのコピー先を削除する
			if (outOpened) {
				try {
					delete(new File(newFile));
				} catch (IOException ignored){

				}
			}
			throw io;
		} finally {
			try {
				if (fcin != null && fcin.isOpen()) {
					fcin.close();
				}
			} catch (IOException ignored) {
			}
			try {
				if (fcout != null && fcout.isOpen()) {
					fcout.close();
				}
			} catch (IOException ignored) {
			}

			if (outStream != null) {
				try {
					outStream.flush();
				} catch (IOException ignored) {
				}
				try {
					outStream.close();
				} catch (IOException ignored) {
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException ignored) {
				}
			}

			// パーミッションの変更
			if (outOpened) {
				File file = new File(newFile);
				if (file.exists()) {
					Common.execRuntime(new String[] { "chmod", FileControl.PERMISSION, newFile });
					// Copying the source's time keeps modification-time comparisons between the
					// scan file and its copy unchanged.
					file.setLastModified(srcFile.lastModified());
				}
			}
		}
	}

	/**
	 * ファイル移動
	 *
	 * @param srcFile
	 * @param newFile
	 * @throws IOException
	 */
	public static void move(File srcFile, String newFile) throws IOException {
		File destFile = new File(newFile);
		// renameTo moves without copying; a false result, for example across file systems, becomes
		// an IOException with no fallback copy.
		if (!srcFile.renameTo(destFile)) {
			throw new IOException();
		}

		// Directories get 777 and files get 755, matching makeDir and PERMISSION.
		String untype = "777";
		File fileCheck = new File(newFile);
		if (fileCheck.isFile()) {
			untype = "755";
		}

		Common.execRuntime(new String[] { "chmod", untype, newFile });
	}

	/**
	 * ファイルの移動
	 *
	 * @param srcPath
	 * @param desPath
	 *
	 * @throws IOException
	 */
	public static void fileMove(String srcPath, String desPath)
			throws IOException {

		// Moves the contents of srcPath into desPath recursively. Existing destination files are
		// replaced, and each emptied source subfolder is deleted after its contents move.
		try {
			File[] srcFiles = (new File(srcPath)).listFiles();
			// A missing or unreadable source folder is a silent no-op.
			if (srcFiles == null) {
				return;
			}

			File desPathFile = new File(desPath);
			if (!desPathFile.exists()) {
				makeDir(desPathFile);
			}

			for (File srcFile : srcFiles) {
				if (srcFile.isDirectory()) {
					fileMove(srcFile.getPath(),
							desPath + "/" + srcFile.getName());
					delete(srcFile);
					continue;
				}

				File newFile = new File(desPathFile.getPath() + "/"
						+ srcFile.getName());
				// Clears any existing file of the same name before copy-and-delete, since fileCopy
				// would otherwise overwrite it in place.
				delete(newFile);
				fileCopyAndDelete(srcFile, newFile.getAbsolutePath());
			}
		} catch (IOException e) { // 移動に失敗した場合、移動したファイルを元に戻す
			try {
				File[] newFiles = (new File(desPath)).listFiles();
				if (newFiles == null) {
					throw e;
				}

				File desPathFile = new File(srcPath);
				if (!desPathFile.exists()) {
					makeDir(desPathFile);
				}

				for (File newFile : newFiles) {
					if (newFile.isDirectory()) {
						fileMove(newFile.getPath(), srcPath + "/"
								+ newFile.getName());
						delete(newFile);
						continue;
					}

					File newFileCpy = new File(desPathFile.getPath() + "/"
							+ newFile.getName());
					delete(newFileCpy);
					fileCopyAndDelete(newFile, newFileCpy.getAbsolutePath());
				}
			} catch (Exception e2) {
				// ignore
			}
			throw e;
		}
	}

	/**
	 * ファイルの移動 cache配下のファイルを移動する。
	 * 更新日ファイルは生成されない。
	 *
	 *
	 * @param srcScanPath
	 * @param desScanPath
	 *
	 * @throws IOException
	 */
	public static void fileMove2(String srcScanPath, String desScanPath)
			throws IOException {
		// srcScanPath is a cache folder; its scan file is moved into desScanPath. Missing paths,
		// plain files and names shorter than 19 characters are silently skipped.
		File srcDir = new File(srcScanPath);

		if (!srcDir.exists()) {
			return;
		}

		if (!srcDir.isDirectory()) {
			return;
		}

		if (srcDir.getName().length() < 19) {
			return;
		}

		String srcName = srcDir.getName();
		String cacheDirPath = srcDir.getAbsolutePath();
		int hyphen = srcName.lastIndexOf("-");
		String ext = srcName.substring(hyphen+1);
		// Example: for the name "123456789012-a-b-pdf", the first hyphen is at 12 and the last at
		// 16, so scanName is "a-b", ext is "pdf", and the file read is "<cache>/a-b.pdf". Hyphens
		// inside the scan name survive because the first and last hyphens bound it.
		String scanName = srcName.substring(srcName.indexOf("-")+1, hyphen);

		File srcFile = new File(cacheDirPath + "/" + scanName + "." + ext);
		File desDir = new File(desScanPath);
		File desFile = new File(desScanPath + "/" + scanName + "." + ext);

		makeDir(desDir);

		Log.i("fileMove2", "MovedCache:" + srcFile.getName() + " = "
				+ srcFile.lastModified() + ";");

		// JPEG files are copied and the cache keeps its own file; every other type is moved out of
		// the cache.
		if (Common.checkFiletype(srcFile.getName()) == FILE_TYPE.JPEG) {
			fileCopy(srcFile, desFile.getAbsolutePath());
		} else {
			fileCopyAndDelete(srcFile, desFile.getAbsolutePath());
		}

		Log.i("fileMove2", "SaveScanFile:" + desFile.getName() + " = "
				+ desFile.lastModified() + ";");

	}

	/**
	 * ファイルの移動
	 *
	 * @param srcFile
	 * @param desPath
	 *
	 * @throws IOException
	 */
	public static void fileMove3(File srcFile, String desPath)
			throws IOException {
		// Moves srcFile, file or tree, into desPath under the same name. Files replace existing
		// ones, and folders are merged into any existing folder of that name.
		if (!srcFile.exists()) {
			// 存在しないファイルなら何もしない
			return;
		}

		boolean fileSep = false;
		if (!desPath.endsWith(File.separator)) {
			fileSep = true;
		}

		if (fileSep) {
			desPath = desPath + File.separator;
		}

		// A missing separator is appended, so "/d" and "/d/" both give "/d/<name>".
		String desFilePath = desPath + srcFile.getName();

		File desFile = new File(desFilePath);

		if (srcFile.isFile()) {
			if (desFile.exists()) {
				delete(desFile);
			}
			fileCopyAndDelete(srcFile, desFilePath);
		} else { // srcFile.isDirectory()
			if (!desFile.exists()) {
				makeDir(desFile);
			}
			// コピーする
			File[] subsrcFiles = srcFile.listFiles();
			for (File subsrcFile : subsrcFiles) {
				fileMove3(subsrcFile, desFilePath);
			}
			// コピー元を削除する
			delete(srcFile);
		}
	}

	/**
	 * キャッシュファイルの移動
	 * cache配下のファイルを移動する。
	 *
	 * @param srcFile
	 * @param desPath
	 *
	 * @throws IOException
	 */
	public static void moveCacheFiles(File srcFile, File desPath)
			throws IOException {
		// Resolves the cache folder of a scan file, or the "DIR-" cache of a scan folder, and
		// moves it into the "DIR-" cache that matches desPath.
		String srcCacheFilePath = "";
		String desCacheFilePath = "";
		if (srcFile.isFile()) {
			srcCacheFilePath = ScanFileUtil
					.getCacheFileDirectoryFromScanData(srcFile);
			// An empty path means the scan file has no cache folder, so there is nothing to move.
			if (srcCacheFilePath.length() == 0) {
				return;
			}
		} else {
			srcCacheFilePath = ScanFileUtil
					.getCacheDirectoryDirectoryFromScanDirectory(srcFile);
		}

		desCacheFilePath = ScanFileUtil
				.getCacheDirectoryDirectoryFromScanDirectory(desPath);

		// fileMove3 places the cache inside the destination as a child with its own name, so the
		// destination cache path must be a folder.
		fileMove3(new File(srcCacheFilePath), desCacheFilePath);
	}

	/**
	 * 更新日ファイルの更新
	 * cache配下の更新日ファイルを再度置き換える。
	 *
	 * @param srcFile
	 */
	public static void updateDateFiles(File srcFile) {
		// For a file, rewrites the stored modification time in its cache from the scan data file
		// the cache points to. For a folder, recurses into each child of the scan folder.
		String srcCacheFilePath = "";
		if (srcFile.isFile()) {
			srcCacheFilePath = ScanFileUtil
					.getCacheFileDirectoryFromScanData(srcFile);
			if (srcCacheFilePath.length() == 0) {
				return;
			}
		} else {
			srcCacheFilePath = ScanFileUtil
					.getCacheDirectoryDirectoryFromScanDirectory(srcFile);
		}

		File srcCacheFile =new File(srcCacheFilePath);
		if (srcFile.isFile()) {
			// The scan data path is derived back from the cache folder and is not taken from
			// srcFile directly.
			File scandataFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(srcCacheFile));

			createUpdatedateFile(scandataFile, srcCacheFile);
		} else { // srcFile.isDirectory()
			// 更新日時を反映する
			File[] subsrcFiles = srcFile.listFiles();
			for (File subsrcFile : subsrcFiles) {
				updateDateFiles(subsrcFile);
			}
		}
	}

	/**
	 * 印刷用の一時ファイルを作成
	 *
	 * @param file
	 * @param invertGreyScale
	 * @param useSharedActivity
	 * @param comment
	 * @param ctx
	 * @param status
	 * @param fix
	 * @param onPreview
	 *
	 * @return
	 */
	public static String createTemp(File file, boolean invertGreyScale,
			boolean useSharedActivity, String comment, Context ctx,
			int[] status, boolean fix, boolean onPreview) {
		// Returns the printable temp path, or null on failure. status[0] receives the code from
		// Common.createTempPictureGroup, or -9999 when any exception escapes.
		String path;

		try {
			String filepath = file.getAbsolutePath();
			ArrayList<String> files = new ArrayList<>();

			status[0] = Common.createTempPictureGroup(filepath, files,
					invertGreyScale, useSharedActivity, comment, ctx, fix,
					onPreview);

			// -7, -10 はエラーでも続行する
			if (status[0] < 0
					&& status[0] != -7 && status[0] != -10) {
				return null;
			}


			// Throws when no temp file was produced; the catch below turns that into -9999.
			path = files.get(0);
			// While previewing with inverted grey scale, an existing source makes the result use a
			// unique name from getUniqueFilePath200.
			if (onPreview && new File(filepath).exists() && invertGreyScale) {
				filepath = Common.getUniqueFilePath200(filepath);
			}

			// Result = folder of the first temp file + name of the source. For example, "/t/x.jpg"
			// and "/s/doc.pdf" give "/t/doc.pdf".
			int index = path.lastIndexOf("/");
			path = path.substring(0, index + 1);
			index = filepath.lastIndexOf("/");
			path += filepath.substring(index + 1);

		} catch (Exception e) {
			// ここに来る時は何かのエラーの時
			status[0] = -9999;
			return null;
		}

		return path;
	}

	/**
	 * ディレクトリのコピー
	 *
	 * @param srcPath
	 * @param desPath
	 *
	 * @throws IOException
	 */
	public static void directoryCopy(String srcPath, String desPath)
			throws IOException {

		// Copies srcPath recursively into desPath. Unlike fileMove, the sources are kept, and each
		// existing destination entry is deleted before it is copied over.
		try {
			// 1-1. コピー元のファイルリストを取得する
			File srcFiles[] = (new File(srcPath)).listFiles();
			if (srcFiles == null) {
				// コピー元のフォルダが見つからない、削除されている場合
				// 処理を終了する
				return;
			}

			// 1-2. コピー先にフォルダがない場合は作成する
			File newPathFile = new File(desPath);
			if (!newPathFile.exists()) {
				makeDir(newPathFile);
			}

			// 2. リストに従いコピーする
			for (File srcFile : srcFiles) {
				// 2-1. コピー元のファイルをコピーする
				/// 2-1-1 コピー先が存在するか確認
				File newFile = new File(newPathFile.getPath() + "/"
						+ srcFile.getName());
				if (newFile.exists()) {
					delete(newFile);
				}

				if (srcFile.isDirectory()) {
					directoryCopy(srcFile.getPath(), desPath + "/"
							+ srcFile.getName());
					continue;
				}

				// 2-2. コピー元をコピーする
				fileCopy(srcFile, newFile.getAbsolutePath());
			}
		} catch (IOException e) { // コピーに失敗した場合、コピー先のファイルをコピー元に戻す
			// Restore step: copies every entry under desPath back into srcPath, ignoring restore
			// errors, then rethrows the original exception.
			try {
				File[] newFiles = (new File(desPath)).listFiles();
				if (newFiles == null) {
					// コピー先のフォルダが見つからない場合
					// 処理を終了する
					throw e;
				}

				// 1-2. コピー元にフォルダがない場合は作成する
				File srcPathFile = new File(srcPath);
				if (!srcPathFile.exists()) {
					makeDir(srcPathFile);
				}

				for (File newFile : newFiles) {
					if (newFile.isDirectory()) {
						makeDir(new File(srcPath + "/" + newFile.getName()));
					}

					File desFile = new File(srcPathFile.getPath() + "/"
							+ newFile.getName());
					if (desFile.exists()) {
						desFile.delete();
					}
					fileCopy(newFile, desFile.getAbsolutePath());
				}
			} catch (IOException e2) {
			}
			throw e;
		}
	}

	/**
	 * ディレクトリ作成
	 *
	 * @param makeDir
	 * @throws IOException
	 */
	public static void makeDir(File makeDir) throws IOException {
		// Creates any missing parents too. Mode 777 is applied even when the folder already
		// existed.
		if (!makeDir.exists()) {
			if (!makeDir.mkdirs()) {
				throw new IOException();
			}
		}

		Common.execRuntime(new String[] { "chmod", "777",
				makeDir.getAbsolutePath() });
	}

	/**
	 * ファイルのコピーと元ファイル削除
	 *
	 * @param srcFile
	 * @param newFile
	 *
	 * @throws IOException
	 */
	public static void fileCopyAndDelete(File srcFile, String newFile)
			throws IOException {
		// The source is deleted only after a complete copy. If the delete fails, both copies
		// remain and the IOException still propagates; moveScanData relies on this by checking
		// whether the destination exists.
		fileCopy(srcFile, newFile);
		delete(srcFile);
	}

	/**
	 * 追加するファイルのリストを取得する
	 *
	 * @return 追加するファイルのリスト
	 */
	public List<String> getAddFileList() {
		// Returns the live list, not a copy, so changes made by the caller affect later filtering
		// and reads. The other getters below behave the same way.
		return addFileList;
	}

	/**
	 * 削除するファイルのリストを取得する
	 *
	 * @return 削除するファイルのリスト
	 */
	public List<String> getDelFileList() {
		return delFileList;
	}

	/**
	 * 追加に失敗したファイルのリストを取得する
	 *
	 * @return 追加に失敗したファイルのリスト
	 */
	public List<String> getAddFailFileList() {
		return addFailFileList;
	}

	/**
	 * 追加するディレクトリのリストを取得する
	 *
	 * @return 追加するディレクトリのリスト
	 */
	private List<String> getAddDirList() {
		return addDirList;
	}

	/**
	 * 削除するディレクトリのリストを取得する
	 *
	 * @return 削除するディレクトリのリスト
	 */
	public List<String> getDelDirList() {
		return delDirList;
	}

	/**
	 * 存在するディレクトリのリストを取得する
	 *
	 * @return 存在するディレクトリのリスト
	 */
	public List<String> getNowDirList() {
		return nowDirList;
	}

	/**
	 * 単位表示設定
	 *
	 * @param byte1
	 * @param kb
	 * @param mb
	 * @param gb
	 */
	public void setExtension(String byte1, String kb, String mb, String gb) {

		// Affects only size strings built after this call, so call it before searching.
		unit_byte = byte1;
		unit_kb = kb;
		unit_mb = mb;
		unit_gb = gb;

	}

	/**
	 * 指定のファイルを検索する。
	 *
	 * @param srcPath
	 * @param cacheBasePath
	 *
	 * @throws IOException
	 *
	 */
	public void fileSearch3(String srcPath, String cacheBasePath)
			throws IOException {
		// コピー元のリストを取得する
		File srcPathFile = new File(srcPath);

		// Keeps only regular files of the supported types. HEIC and HEIF are accepted only on API
		// 28 and later.
		File[] srcFiles = srcPathFile.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String filename) {

				File chkFile = new File(file.getAbsolutePath() + File.separator
						+ filename);
				if (!chkFile.isFile()) {
					return false;
				}

				FILE_TYPE ftype = Common.checkFiletype(filename);
				switch (ftype) {
				case JPEG:
				case TIFF:
				case PDF:
				case PNG:
				case WORD:
				case EXCEL:
				case POWERPOINT:
					break;
				case HEIC:
				case HEIF:
					if (Build.VERSION.SDK_INT >= 28) {// API 28
						break;
					} else {
						return false;
					}
				default:
					return false;
				}

				return true;
			}
		});

		File[] srcDirs = srcPathFile.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}

		});

		if (srcFiles == null) {
			srcFiles = new File[0];
		}
		if (srcDirs == null) {
			srcDirs = new File[0];
		}

		// 追加するリストを取得する
		File cacheBasePathFile = new File(cacheBasePath);

		// Plain cache folders are those whose names do not start with "DIR-"; each belongs to one
		// scan file.
		File[] cacheFiles = cacheBasePathFile.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				return pathname.isDirectory()
						&& !pathname.getName().startsWith("DIR-");
			}

		});

		if (cacheFiles == null) {
			cacheFiles = new File[0];
		}

		File[] cacheDirs = cacheBasePathFile.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory()
						&& pathname.getName().startsWith("DIR-");
			}

		});

		if (cacheDirs == null) {
			cacheDirs = new File[0];
		}

		// Every plain cache starts as a deletion candidate, and a cache is taken off this list
		// when a source file matches it.
		List<String> cacheFilePaths = new ArrayList<>();
		for (int i = 0, len = cacheFiles.length; i < len; i++) {
			// ファイルのパスを一通り格納しておく
			cacheFilePaths.add(cacheFiles[i].getAbsolutePath());
		}

		for (File srcFile : srcFiles) {

			boolean isExistsFile = false;
			// Each source file is compared with every cache by the scan file name stored in the
			// cache, so the work grows with files times caches.
			for (File cacheFile : cacheFiles) {
				String cacheFileName = ScanFileUtil
						.getScandataFilenameFromCacheDirectory(cacheFile);

				if (cacheFileName.equals(srcFile.getName())) {
					String htmlFilePath = ScanFileUtil
							.getHtmlFilepathFromCacheDirectory(cacheFile);
					File htmlFile = new File(htmlFilePath);

					if (!htmlFile.exists()) {
						getAddFileList().add(cacheFile.getAbsolutePath());
						// 処理が停止された場合、
						// html生成中で中途半端な状態である可能性があるので、内容を更新する
					} else if (ScanFileUtil
							.isUpdateScandata(srcFile, cacheFile)) {
						// 更新されたデータがあるなら追加する
						getAddFileList().add(cacheFile.getAbsolutePath());
					}
					// Matched files are always listed, whether or not they were queued for a
					// rebuild.
					mFilestatus.add(getFileStatus(cacheFile, srcFile));

					// 削除リストから削除する
					cacheFilePaths.remove(cacheFile.getAbsolutePath());

					isExistsFile = true;
					break;
				}
			}

			if (!isExistsFile) {
				try {
					// Passing cacheBasePath as the base folder creates the new cache folder under
					// the searched cache base.
					FileStatus fileStatus = getFileStatus(null, srcFile,
							cacheBasePath);
					mFilestatus.add(fileStatus);
					getAddFileList().add(fileStatus.path);
				} catch (IOException e) {
					// 生成に失敗したファイルは表示しない
					addFailFileList.add(srcFile.getAbsolutePath());
				}

			}
		}
		// 削除する必要があるファイルは削除リストとして格納する
		delFileList.addAll(cacheFilePaths);

		// cacheFilePathsをディレクトリ用に再利用する
		cacheFilePaths.clear();
		// Reuses the same candidate list for "DIR-" caches, matched by the source directory name
		// each cache records.
		for (File cacheDir : cacheDirs) {
			// DIRパスを一通り格納しておく
			cacheFilePaths.add(cacheDir.getAbsolutePath());
		}

		for (File srcDir : srcDirs) {
			boolean isNowDir = false;
			for (File cacheDir : cacheDirs) {
				String cacheDirName = ScanFileUtil
						.getScandataDirectoryNameFromCacheDirectory(cacheDir);
				if (cacheDirName.equals(srcDir.getName())) {
					nowDirList.add(cacheDir.getAbsolutePath());
					// 削除リストから削除する
					cacheFilePaths.remove(cacheDir.getAbsolutePath());

					isNowDir = true;
					break;
				}
			}

			if (!isNowDir) {
				// 新規追加
				String dirpath = createCacheDirectoryDir(cacheBasePath,
						srcDir);
				nowDirList.add(dirpath);
				addDirList.add(dirpath);
			}
		}

		// 残ったファイルは削除する
		delDirList.addAll(cacheFilePaths);
	}

	/**
	 * 指定のファイルをサブフォルダも含めて検索する。
	 *
	 * @param srcPath
	 * @param cacheBasePath
	 *
	 * @throws IOException
	 *
	 */
	@SuppressWarnings("ManualArrayCopy")
	private void fileSearch4(String srcPath, String cacheBasePath) throws IOException {
		// Runs fileSearch3 on this level and then on each subfolder, pairing it with
		// "<cacheBase>/DIR-<name>". All levels append to the same lists, so one fileSearchFilter
		// pass covers the whole tree.
		fileSearch3(srcPath, cacheBasePath);

		File srcFileDir = new File(srcPath);
		File[] srcDirs = srcFileDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}

		});

		if (srcDirs == null) {
			srcDirs = new File[0];
		}

		// The fileSearch3 call above has already created any missing "DIR-" folder, so every
		// recursive call has an existing cache base.
		File[] subCacheDirs = new File[srcDirs.length];
		if (!cacheBasePath.endsWith(File.separator)) {
			cacheBasePath = cacheBasePath + File.separator;
		}
		for (int i = 0; i < srcDirs.length; i++) {
			subCacheDirs[i] = new File(cacheBasePath
			 + "DIR-" + srcDirs[i].getName());
			fileSearch4(srcDirs[i].getAbsolutePath(), subCacheDirs[i]
					.getAbsolutePath());
		}

	}

	/**
	 * 指定したファイルの検索を行う。各フィルタの条件にあった場合は表示する。
	 *
	 * @param srcPath
	 * @param cacheBasePath
	 * @param keyword
	 * @param recursive
	 * @param keepLists
	 * @param Pdf
	 * @param Tiff
	 * @param Image
	 * @param Office
	 *
	 * @throws IOException
	 *
	 */
	public void fileSearchFilter(String srcPath, String cacheBasePath,
			String keyword, boolean recursive, boolean keepLists, boolean Pdf,
			boolean Tiff, boolean Image, boolean Office) throws IOException {
		// Runs one search, then filters its results in place. Unless keepLists is set, the
		// directory lists are cleared first, so keyword filtering of them only matters when they
		// are kept.
		if (recursive) {
			fileSearch4(srcPath, cacheBasePath);
		} else {
			fileSearch3(srcPath, cacheBasePath);
		}

		if (!keepLists) {
			getNowDirList().clear();
			getAddDirList().clear();
			getDelDirList().clear();
		}

		if (keyword != null && keyword.length() > 0) {
			// 取得したファイルリストからキーワードに不一致のファイルパスを除外
			for (int i = getNowDirList().size() - 1; i > -1; i--) {
				if (!ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(
						new File(getNowDirList().get(i))).toLowerCase()
						.contains(keyword.toLowerCase())) {
					getNowDirList().remove(i);
				}
			}

			for (int i = getAddDirList().size() - 1; i > -1; i--) {
				if (!ScanFileUtil
						.getScandataDirectoryNameFromCacheDirectory(
								new File(getAddDirList().get(i))).toLowerCase()
						.contains(keyword.toLowerCase())) {
					getAddDirList().remove(i);
				}
			}
			for (int i = getDelDirList().size() - 1; i > -1; i--) {
				if (!ScanFileUtil
						.getScandataDirectoryNameFromCacheDirectory(
								new File(getDelDirList().get(i))).toLowerCase()
						.contains(keyword.toLowerCase())) {
					getDelDirList().remove(i);
				}
			}
			for (int i = getAddFileList().size() - 1; i > -1; i--) {
				if (!ScanFileUtil
						.getScandataFilenameFromCacheDirectory(
								new File(getAddFileList().get(i))).toLowerCase()
						.contains(keyword.toLowerCase())) {
					getAddFileList().remove(i);
				}
			}
			for (int i = getDelFileList().size() - 1; i > -1; i--) {
				if (!ScanFileUtil
						.getScandataFilenameFromCacheDirectory(
								new File(getDelFileList().get(i))).toLowerCase()
						.contains(keyword.toLowerCase())) {
					getDelFileList().remove(i);
				}
			}
			for (int i = mFilestatus.size() - 1; i > -1; i--) {
				if (!ScanFileUtil.getScandataFilenameFromCacheDirectory(
						new File(mFilestatus.get(i).path)).toLowerCase()
						.contains(keyword.toLowerCase())) {
					mFilestatus.remove(i);
				}
			}
		}

		// addFileList,delFileList,mFilestatusのファイルタイプによる除外

		for (int i = getAddFileList().size() - 1; i > -1; i--) {
			FILE_TYPE type = Common.checkFiletype(ScanFileUtil
					.getScandataFilenameFromCacheDirectory(new File(getAddFileList()
					.get(i))));
			if (!Pdf && type == FILE_TYPE.PDF) {
				getAddFileList().remove(i);
			} else if (!Tiff && type == FILE_TYPE.TIFF) {
				getAddFileList().remove(i);
			} else if (!Image && (type == FILE_TYPE.JPEG || type == FILE_TYPE.PNG || type == FILE_TYPE.HEIC || type == FILE_TYPE.HEIF)) {
				getAddFileList().remove(i);
			} else if (!Office
					&& (type == FILE_TYPE.WORD || type == FILE_TYPE.EXCEL || type == FILE_TYPE.POWERPOINT)) {
				getAddFileList().remove(i);
			}
		}

		for (int i = getDelFileList().size() - 1; i > -1; i--) {
			FILE_TYPE type = Common.checkFiletype(ScanFileUtil
					.getScandataFilenameFromCacheDirectory(new File(getDelFileList()
					.get(i))));
			if (!Pdf && type == FILE_TYPE.PDF) {
				getDelFileList().remove(i);
			} else if (!Tiff && type == FILE_TYPE.TIFF) {
				getDelFileList().remove(i);
			} else if (!Image && (type == FILE_TYPE.JPEG || type == FILE_TYPE.PNG || type == FILE_TYPE.HEIC || type == FILE_TYPE.HEIF)) {
				getDelFileList().remove(i);
			} else if (!Office
					&& (type == FILE_TYPE.WORD || type == FILE_TYPE.EXCEL || type == FILE_TYPE.POWERPOINT)) {
				getDelFileList().remove(i);
			}
		}

		for (int i = mFilestatus.size() - 1; i > -1; i--) {
			FILE_TYPE type = Common.checkFiletype(ScanFileUtil
					.getScandataFilenameFromCacheDirectory(new File(
							mFilestatus.get(i).path)));
			if (!Pdf && type == FILE_TYPE.PDF) {
				mFilestatus.remove(i);
			} else if (!Tiff && type == FILE_TYPE.TIFF) {
				mFilestatus.remove(i);
			} else if (!Image && (type == FILE_TYPE.JPEG || type == FILE_TYPE.PNG || type == FILE_TYPE.HEIC || type == FILE_TYPE.HEIF)) {
				mFilestatus.remove(i);
			} else if (!Office
					&& (type == FILE_TYPE.WORD || type == FILE_TYPE.EXCEL || type == FILE_TYPE.POWERPOINT)) {
				mFilestatus.remove(i);
			}
		}

	}

	/**
	 * 指定のファイルを検索する。zipファイルもディレクトリとして扱う。
	 * @param srcPath
	 *            検索するフォルダのパス
	 * @param cacheBasePath
	 *            キャッシュフォルダの親フォルダ
	 */
	public void fileSearch5(String srcPath, String cacheBasePath)
			throws IOException {
		// コピー元のリストを取得する
		File srcPathFile = new File(srcPath);

		// Unlike fileSearch3, HEIC and HEIF files are not accepted here.
		File[] srcFiles = srcPathFile.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String filename) {

				File chkFile = new File(file.getAbsolutePath() + File.separator
						+ filename);
				if (!chkFile.isFile()) {
					return false;
				}

				FILE_TYPE ftype = Common.checkFiletype(filename);
				switch (ftype) {
				case JPEG:
				case TIFF:
				case PDF:
				case PNG:
				case WORD:
				case EXCEL:
				case POWERPOINT:
					break;
				default:
					return false;
				}

				return true;
			}
		});

		// ZIP files count as directories, so they get "DIR-<name>.zip" caches and are matched by
		// name against the directory caches; they never take part in the file matching above.
		File[] srcDirs = srcPathFile.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				//zipファイルを含めるようにするため
				return pathname.isDirectory()
					|| pathname.isFile() && pathname.getName().toLowerCase().endsWith(".zip") || pathname.isDirectory();
			}

		});

		if (srcFiles == null) {
			srcFiles = new File[0];
		}
		if (srcDirs == null) {
			srcDirs = new File[0];
		}

		// 追加するリストを取得する
		File cacheBasePathFile = new File(cacheBasePath);

		File[] cacheFiles = cacheBasePathFile.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				return pathname.isDirectory()
						&& !pathname.getName().startsWith("DIR-");
			}

		});

		if (cacheFiles == null) {
			cacheFiles = new File[0];
		}

		File[] cacheDirs = cacheBasePathFile.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory()
						&& pathname.getName().startsWith("DIR-");
			}

		});

		if (cacheDirs == null) {
			cacheDirs = new File[0];
		}

		List<String> cacheFilePaths = new ArrayList<>();
		for (int i = 0, len = cacheFiles.length; i < len; i++) {
			// ファイルのパスを一通り格納しておく
			cacheFilePaths.add(cacheFiles[i].getAbsolutePath());
		}

		for (File srcFile : srcFiles) {

			boolean isExistsFile = false;
			for (File cacheFile : cacheFiles) {
				String cacheFileName = ScanFileUtil
						.getScandataFilenameFromCacheDirectory(cacheFile);

				if (cacheFileName.equals(srcFile.getName())) {
					String htmlFilePath = ScanFileUtil
							.getHtmlFilepathFromCacheDirectory(cacheFile);
					File htmlFile = new File(htmlFilePath);

					if (!htmlFile.exists()) {
						getAddFileList().add(cacheFile.getAbsolutePath());
						// 処理が停止された場合、
						// html生成中で中途半端な状態である可能性があるので、内容を更新する
					} else if (ScanFileUtil
							.isUpdateScandata(srcFile, cacheFile)) {
						// 更新されたデータがあるなら追加する
						getAddFileList().add(cacheFile.getAbsolutePath());
					}
					mFilestatus.add(getFileStatus(cacheFile, srcFile));

					// 削除リストから削除する
					cacheFilePaths.remove(cacheFile.getAbsolutePath());

					isExistsFile = true;
					break;
				}
			}

			if (!isExistsFile) {
				try {
					FileStatus fileStatus = getFileStatus(null, srcFile,
							cacheBasePath);
					mFilestatus.add(fileStatus);
					getAddFileList().add(fileStatus.path);
				} catch (IOException e) {
					// 生成に失敗したファイルは表示しない
					addFailFileList.add(srcFile.getAbsolutePath());
				}

			}
		}
		// 削除する必要があるファイルは削除リストとして格納する
		delFileList.addAll(cacheFilePaths);

		// cacheFilePathsをディレクトリ用に再利用する
		cacheFilePaths.clear();
		for (File cacheDir : cacheDirs) {
			// DIRパスを一通り格納しておく
			cacheFilePaths.add(cacheDir.getAbsolutePath());
		}

		for (File srcDir : srcDirs) {
			boolean isNowDir = false;
			for (File cacheDir : cacheDirs) {
				String cacheDirName = ScanFileUtil
						.getScandataDirectoryNameFromCacheDirectory(cacheDir);
				if (cacheDirName.equals(srcDir.getName())) {
					nowDirList.add(cacheDir.getAbsolutePath());
					// 削除リストから削除する
					cacheFilePaths.remove(cacheDir.getAbsolutePath());

					isNowDir = true;
					break;
				}
			}

			if (!isNowDir) {
				// 新規追加
				String dirpath = createCacheDirectoryDir(cacheBasePath,
						srcDir);
				nowDirList.add(dirpath);
				addDirList.add(dirpath);
			}
		}

		// 残ったファイルは削除する
		delDirList.addAll(cacheFilePaths);
	}

	/**
	 * キャッシュファイルの情報を取得する
	 *
	 * @param destCacheFile
	 * @param srcScanFile
	 * @return
	 * @throws IOException
	 */
	private FileStatus getFileStatus(File destCacheFile, File srcScanFile)
			throws IOException {
		/** 一時フォルダの格納フォルダ パス文字列 */
		String baseFolder = null;
		String absolutePath = srcScanFile.getAbsolutePath();
		// The SD card prefix is tested first; paths under neither known home fall back to the
		// inner scan data folder.
		if (absolutePath.startsWith(PathConstants.DIR_SDCARD_HOME)) {
			baseFolder = PathConstants.DIR_SCANDATA;
		} else if (absolutePath.startsWith(PathConstants.DIR_MAILTEMP_HOME)) {
			baseFolder = PathConstants.DIR_SCANDATA_MAILTEMP;
		} else {
			baseFolder = PathConstants.DIR_SCANDATA_INNER;
		}
		return getFileStatus(destCacheFile, srcScanFile, baseFolder);
	}

	/**
	 * キャッシュファイルの情報を取得する
	 *
	 * @param destCacheFile
	 * @param srcScanFile
	 * @param baseFolder
	 *            :フォルダ文字列
	 * @return
	 * @throws IOException
	 */
	private FileStatus getFileStatus(File destCacheFile, File srcScanFile,
			String baseFolder) throws IOException {
		// 対象ファイルの親ディレクトリ名(日付&ファイルタイプ)を取得
		FileStatus fileStatus = new FileStatus();

		String cacheFolderPath = "";
		File cacheFolderFile = null;

		// まずキャッシュがあるか見て無ければ作成する
		/** 対応しているこのファイルのキャッシュフォルダパス */
		if (destCacheFile == null) {
			// Without an existing cache, Common.createFolder creates one for the scan file under
			// baseFolder.
			cacheFolderPath = Common.createFolder(
					srcScanFile.getAbsolutePath(), baseFolder);
			cacheFolderFile = new File(cacheFolderPath);
		} else {
			cacheFolderPath = destCacheFile.getAbsolutePath();
			cacheFolderFile = destCacheFile;
		}

		fileStatus.path = cacheFolderPath;

		// A name with no hyphen or no leading number throws a runtime exception that escapes the
		// search.
		fileStatus.time = Long.valueOf(cacheFolderFile.getName().substring(0,
				cacheFolderFile.getName().indexOf("-")));

		// ファイルサイズを取得
		double dataSize = srcScanFile.length();
		int dataSizeCount = 0;
		// Divides by 1024 until the value is 1024 or less, counting the steps. For example,
		// 1536000 becomes 1500 and then about 1.46, two steps, giving "1.5MB". Exactly 1024 stays
		// "1024.0byte" because the test is strictly greater, and four or more steps all use the GB
		// suffix.
		while (dataSize > 1024) {
			dataSize = dataSize / 1024.0;
			dataSizeCount++;
		}

		switch (dataSizeCount) {
		case 0:
			// String.format uses the default locale, so the decimal separator may be a comma.
			fileStatus.size = String.format("%.1f", dataSize) + unit_byte;
			break;
		case 1:
			fileStatus.size = String.format("%.1f", dataSize) + unit_kb;
			break;
		case 2:
			fileStatus.size = String.format("%.1f", dataSize) + unit_mb;
			break;
		default:
			fileStatus.size = String.format("%.1f", dataSize) + unit_gb;
			break;
		}

		return fileStatus;
	}

	/**
	 * mDirname配下のキャッシュフォルダを検索し、スキャンデータの情報を取得する。
	 */
	public void fileSearch() {
		final String DIRNAME = mDirname;
		File dir = new File(DIRNAME);
		// Walks the sorted entries of mDirname; only folders whose names are at least 19
		// characters long and whose derived scan file exists are listed.
		File[] dir_list = FileSortUtil.listSortedFiles(dir);
		try {
			for (File f : dir_list) {
				if (!f.isDirectory()) {
					// ディレクトリで無ければ無視
					continue;
				}
				String dir_path = f.getAbsolutePath();
				String value = f.getName();

				if (f.getName().length() < 19) {
					continue;
				}
				Log.d("FILE", "PATH:" + value); // 対象ディレクトリ名

				try {
					// 日付と拡張子を元にファイルパスを生成

					FileStatus fs = new FileStatus();

					// Date用のファイルパス
					fs.time = Long.valueOf(value.substring(0,
							value.indexOf("-")));

					int labelId = value.lastIndexOf("-");
					// パスを合わせてDIRからファイルのパスを作成
					String scanName = value.substring(value.indexOf("-")+1, labelId);
					// Same name parsing as fileMove2: the text between the first and last hyphens
					// is the scan name, and the text after the last hyphen is the extension.
					fs.path = dir_path + "/" + scanName + "." + value.substring(labelId+1);
					String path = fs.path;
					File ifile = new File(path);
					if (!ifile.exists()) {
						continue;
					}

					// ファイルサイズを取得
					double a = ifile.length();
					int b = 0;
					while (a > 1024) {
						a = a / 1024.0;
						b++;
					}

					switch (b) {
					case 0:
						// Byte counts use Double.toString, for example "512.0byte", unlike the
						// formatted KB, MB and GB cases.
						fs.size = Double.toString(a) + unit_byte;
						break;
					case 1:
						fs.size = String.format("%.1f", a) + unit_kb;
						break;
					case 2:
						fs.size = String.format("%.1f", a) + unit_mb;
						break;
					default:
						fs.size = (String.format("%.1f", a)) + unit_gb;
						break;
					}

					mFilestatus.add(fs);
				} catch (RuntimeException err1) {
					// Runtime exceptions such as a NumberFormatException from the name leave the
					// loop and are logged by the outer handlers, so the remaining folders are not
					// scanned.
					throw err1;
				} catch (Exception err2) {
					// その他の例外は無視する
				}
			}
		} catch (NullPointerException err1) {
			// ファイルリストがnullの場合、
			Log.d("FILE", dir.getName() + " が有りません。");
		} catch (IllegalArgumentException err2) {
			Log.d("FILE EXCEPTION", err2.getMessage());
		} catch (SecurityException err3) {
			Log.d("FILE", dir.getName() + " 検索権限が有りません。");
			Log.d("FILE EXCEPTION", err3.getMessage());
		} catch (Exception err) {
			Log.d("FILE EXCEPTION", err.getMessage());
			// その他例外
		}

	}

	/**
	 * ファイルパスを取得する。
	 *
	 * @param num
	 *            第何項目かを示す数値
	 * @return ファイルパス。範囲外の場合は例外
	 */
	public String getFilePath2(int num) {
		// Only the upper bound is checked here; a negative index still throws from ArrayList.get.
		if (num >= mFilestatus.size()) {
			throw new IndexOutOfBoundsException();
		}
		return mFilestatus.get(num).path;

	}

	/**
	 * getFilePath2を利用するためのファイルパス数を取得する。
	 *
	 * @return ファイルパス数。
	 */
	public int getListSize2() {
		return mFilestatus.size();
	}

	/**
	 * ファイルの時刻を取得する。
	 *
	 * @param num
	 *            第何項目かを示す数値
	 * @return キャッシュフォルダ名から取得した時刻
	 */
	public long getFileTime(int num) {
		if (num >= mFilestatus.size()) {
			throw new IndexOutOfBoundsException();
		}

		return mFilestatus.get(num).time;
	}

	/**
	 * ファイルのサイズが格納されたStringを取得する。
	 *
	 * @param num
	 *            第何項目かを示す数値
	 * @return ファイルサイズ(単位付き)
	 */
	public String getFileSize(int num) {
		if (num >= mFilestatus.size()) {
			throw new IndexOutOfBoundsException();
		}
		return mFilestatus.get(num).size;

	}

	/**
	 * ファイルを抹消する
	 *
	 * @param _fnameArray
	 * @return 正常に処理された場合は-1<br>エラーの場合 エラーが発生した項のインデックス
	 */
	public int filesErase(ArrayList<String> _fnameArray) {
		// Stops at the first failure and returns its index; for example, a failure on the third
		// path returns 2, and the first two are already deleted.
		for (int i = 0; i < _fnameArray.size(); i++) {
			if (!fileErase(_fnameArray.get(i))) {
				return i;
			}
		}
		return ERASE_COMPLETE;
	}

	/**
	 * ファイルを抹消する
	 *
	 * @param f
	 * @return 成否
	 */
	public boolean fileErase(String f) {
		// f is a scan file path, and its parent folder, the cache folder, is deleted. A path
		// without "/" makes substring throw a runtime exception, which is not caught here.
		try {
			// フォルダごと削除する
			delete(new File(f.substring(0, f.lastIndexOf("/"))));

		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * ディレクトリを抹消する
	 *
	 * @param f
	 * @return 成否
	 */
	public boolean directoryErase(String f) {
		try {
			// フォルダごと削除する
			delete(new File(f));

		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * キャッシュフォルダからファイルの情報を取得する
	 *
	 * @param tmpDir
	 * @return ファイル情報。対象外のフォルダの場合はnull
	 */
	public FileStatus getFileStatus(String tmpDir)

	{
		// Returns null for a missing path, a plain file, or a name shorter than 19 characters;
		// otherwise it parses the same way fileSearch does.
		FileStatus fs;
		final String DIRNAME = tmpDir;
		File dir = new File(DIRNAME);
		String value;

		fs = new FileStatus();
		if (!dir.exists()) {
			fs = null;
			return fs;
		}

		if (!dir.isDirectory()) {
			// ディレクトリで無ければ無視
			fs = null;
			return fs;
		}
		value = dir.getName();
		String dir_path = dir.getAbsolutePath();
		if (dir.getName().length() < 19) {
			fs = null;
			return fs;
		}

		// Date用のファイルパス
		fs.time = Long.valueOf(value.substring(0, value.indexOf("-")));

		// パスを合わせてDIRからファイルのパスを作成
		int labelId = value.lastIndexOf("-");
		String scanName = value.substring(value.indexOf("-")+1, labelId);
		fs.path = dir_path + "/" + scanName + "." + value.substring(labelId+1);
		String path = fs.path;
		File ifile = new File(path);
		// When the scan file is missing, size stays null while time and path are still set.
		if (ifile.exists()) {
			// ファイルサイズを取得
			double a = ifile.length();
			int b = 0;
			while (a > 1024) {
				a = a / 1024.0;
				b++;
			}

			switch (b) {
			case 0:
				fs.size = Double.toString(a) + unit_byte;
				break;
			case 1:
				fs.size = String.format("%.1f", a) + unit_kb;
				break;
			case 2:
				fs.size = String.format("%.1f", a) + unit_mb;
				break;
			default:
				fs.size = (String.format("%.1f", a)) + unit_gb;
				break;
			}
		}

		return fs;
	}

	/**
	 * ver1.0から1.1への移行。
	 * 全てのスキャンデータをスキャン用のフォルダに移動する
	 */
	public void convertVersion1_0to1_1() {

		// For each entry of the scan data folder, derives its scan file and moves it into the
		// inner home folder, keeping the cache folder. mkdir results are not checked.
		File scandataFolder = new File(PathConstants.DIR_SCANDATA);
		File innerFolerHome = new File(PathConstants.DIR_INNER_HOME);
		innerFolerHome.mkdir();

		File[] scanDatas = scandataFolder.listFiles();
		for (File file : scanDatas) {
			File scanDataFile = new File(
					ScanFileUtil.getScandataCacheFilepathFromCacheDirectory(file));
			moveScanData(file, scanDataFile, innerFolerHome);
		}
		// SDCardのデータ用のフォルダも作成しておく
		if (Common.isExistsSDCard()) {
			File sdMainFolder = new File(PathConstants.DIR_SDCARD_HOME);
			sdMainFolder.mkdir();
		}
	}

	/**
	 * 元のデータをキャッシュを保った状態で別のフォルダに移す。
	 * 移動先にデータが移動済みの場合は、フォルダ名に番号を付与する。
	 *
	 *
	 * @param cacheFolder
	 * @param file
	 * @param innerFolerHome
	 */
	private void moveScanData(File cacheFolder, File file,
			File innerFolerHome) {

		// Falls back to the escaped form of the path when the derived name does not exist on disk.
		if (!file.exists()) {
			file = new File(Common.fileNameEscape(file.getAbsolutePath()));
		}

		File desFile = new File(innerFolerHome.getAbsolutePath()
				+ File.separator + file.getName());
		if (desFile.exists()) {
			// Tries "name(1).ext" up to "name(99).ext"; if all 99 exist, nothing is moved.
			for (int i = 1; i < 100; i++) {
				desFile = new File(innerFolerHome.getAbsolutePath()
						+ File.separator + getFilenameWithNumber(file.getName(), i));
				if (desFile.exists()) {
					// ファイル名に(1)等を付けたものが既にあるなら次へ
					continue;
				}
				FILE_TYPE fileType = Common.checkFiletype(file
						.getAbsolutePath());
				// A failed copy skips the cache rename and the date record.
				try {
					if (fileType == FILE_TYPE.JPEG) {
						fileCopy(file, desFile.getAbsolutePath());
					} else {
						fileCopyAndDelete(file, desFile.getAbsolutePath());
					}
				} catch (IOException e) {
					// 元ファイルの削除だけ失敗した場合はコピー先があるので続ける
					if (!desFile.exists()) {
						return;
					}
				}
				// The cache folder is renamed with the same number so that it still names the
				// renamed file; for example, "123-a-b-pdf" with 2 becomes "123-a-b(2)-pdf".
				File cacheFolder2 = new File(cacheFolder.getParent()
						+ File.separator + getCacheDirnameWithNumber(cacheFolder.getName(), i));
				cacheFolder.renameTo(cacheFolder2);

				// 更新日を作成
				createUpdatedateFile(desFile, cacheFolder2);
				// 重複回避に必要な処理はこれで終了
				break;
			}

		} else {
			FILE_TYPE fileType = Common.checkFiletype(file
					.getAbsolutePath());
			try {
				// JPEG files are copied and kept at the source; other types are moved.
				if (fileType == FILE_TYPE.JPEG) {
					fileCopy(file, desFile.getAbsolutePath());
				} else {
					fileCopyAndDelete(file, desFile.getAbsolutePath());
				}
			} catch (IOException e) {
				if (!desFile.exists()) {
					return;
				}
			}

			// 更新日を作成
			createUpdatedateFile(desFile, cacheFolder);

		}

	}

	private String getFilenameWithoutExtention(String filename) {
		String retStr = "";
		// Requires a dot after the first character; "a.pdf" gives "a", while "pdf" and ".pdf" give
		// an empty string.
		if (filename.lastIndexOf('.') > 0) {
			retStr = filename.substring(0, filename.lastIndexOf('.'));
		}
		return retStr;
	}

	private String getExtentionFromFilename(String filename) {
		String retStr = "";
		if (filename.lastIndexOf('.') > 0) {
			retStr = filename.substring(filename.lastIndexOf('.') + 1);
		}
		return retStr;
	}

	/**
	 * Example: "scan.pdf" with 3 gives "scan(3).pdf".
	 */
	private String getFilenameWithNumber(String filename, int number) {
		String retStr = getFilenameWithoutExtention(filename) + "(" + number
				+ ")" + "." + getExtentionFromFilename(filename);

		return retStr;
	}

	private String getCacheDirnameWithNumber(String dirname, int number) {
		String retStr = "";
		// Keeps the first and last hyphen-separated parts and rejoins the middle with hyphens; for
		// example, "123-a-b-pdf" with 1 splits into four parts and gives "123-a-b(1)-pdf".
		String[] splitName = dirname.split("-");

		String fileName = splitName[1];
		for (int i = 2; i < splitName.length - 1; i++) {
			fileName += "-";
			fileName += splitName[i];
		}

		retStr = splitName[0] + "-" + fileName + "(" + number + ")" + "-"
				+ splitName[splitName.length - 1];
		return retStr;
	}

}
