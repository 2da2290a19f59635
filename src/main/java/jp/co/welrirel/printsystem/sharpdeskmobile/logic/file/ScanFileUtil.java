package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import java.io.File;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;

/**
 * スキャンデータ(実ファイル)とキャッシュディレクトリの対応を扱うクラス
 *
 * Real folder "x" maps to cache folder "DIR-x"; real file "name.ext" maps to cache folder
 * "&lt;time&gt;-name-ext" (see Common.createFolder). Each cache root stands for one real root.
 */
public class ScanFileUtil {

    /** Prefix of a cache folder that stands for a real folder. */
    private static final String DIR_PREFIX = "DIR-";
    private static final String THUMBNAIL_FOLDER = "thumbnail";
    private static final String ENCRYPT_ERROR_TEXT = "encrypt_error.txt";
    private static final String SETTING_TEXT = "setting_last_modified.txt";

    /** Cache roots and the real roots they stand for, in the same order. */
    private static String[][] roots() {
        return new String[][] {
                { PathConstants.DIR_SCANDATA_, PathConstants.DIR_SDCARD_HOME },
                { PathConstants.DIR_SCANDATA_INNER_, PathConstants.DIR_INNER_HOME },
                { PathConstants.DIR_SCANDATA_MAILTEMP_, PathConstants.DIR_MAILTEMP_HOME },
                { PathConstants.DIR_SCANDATA_MAILTEMPBACKUP_, PathConstants.DIR_MAILTEMPBACKUP_HOME } };
    }

    /** "&lt;time&gt;-base-ext" → "base.ext" */
    public static String getScandataFilenameFromCacheDirectory(File cacheDir) {
        String name = cacheDir.getName();
        int first = name.indexOf("-");
        int last = name.lastIndexOf("-");
        if (first < 0 || last <= first) {
            return name;
        }
        return name.substring(first + 1, last) + "." + name.substring(last + 1);
    }

    /** "DIR-x" → "x" */
    public static String getScandataDirectoryNameFromCacheDirectory(File cacheDir) {
        String name = cacheDir.getName();
        return name.startsWith(DIR_PREFIX) ? name.substring(DIR_PREFIX.length()) : name;
    }

    /** The real file that a cache folder stands for. */
    public static String getScandataFilepathFromCacheDirectory(File cacheDir) {
        return toRealPath(cacheDir.getParentFile()) + File.separator
                + getScandataFilenameFromCacheDirectory(cacheDir);
    }

    /** The real folder that a "DIR-" cache folder stands for. */
    public static String getScandataDirectorypathFromCacheDirectory(File cacheDir) {
        return toRealPath(cacheDir);
    }

    /** The copy of the scan file kept inside the cache folder. */
    public static String getScandataCacheFilepathFromCacheDirectory(File cacheDir) {
        return cacheDir.getAbsolutePath() + File.separator
                + getScandataFilenameFromCacheDirectory(cacheDir);
    }

    public static String getThumbnailFilepathFromCacheDirectory(File cacheDir) {
        return cacheDir.getAbsolutePath() + File.separator + THUMBNAIL_FOLDER + File.separator
                + baseName(cacheDir) + "." + PathConstants.THUMBNAIL_EXT;
    }

    public static String getHtmlFilepathFromCacheDirectory(File cacheDir) {
        return cacheDir.getAbsolutePath() + File.separator + baseName(cacheDir) + "."
                + PathConstants.HTML_EXT;
    }

    public static String getEncryptErrorTextFilepathFromCacheDirectory(File cacheDir) {
        return cacheDir.getAbsolutePath() + File.separator + ENCRYPT_ERROR_TEXT;
    }

    public static String getSettingTextFilepathFromCacheDirectory(File cacheDir) {
        return cacheDir.getAbsolutePath() + File.separator + SETTING_TEXT;
    }

    /**
     * The cache folder of a real file, or "" when it has none.
     */
    public static String getCacheFileDirectoryFromScanData(File realFile) {
        File cacheParent = new File(getCacheDirectoryDirectoryFromScanDirectory(realFile.getParentFile()));
        File[] caches = cacheParent.listFiles();
        if (caches == null) {
            return "";
        }
        for (File cache : caches) {
            if (cache.isDirectory() && !cache.getName().startsWith(DIR_PREFIX)
                    && realFile.getName().equals(getScandataFilenameFromCacheDirectory(cache))) {
                return cache.getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * The cache folder of a real folder (which need not exist yet).
     */
    public static String getCacheDirectoryDirectoryFromScanDirectory(File realDir) {
        String path = realDir.getAbsolutePath();
        for (String[] root : roots()) {
            if (root[1] == null || !(path + "/").startsWith(root[1] + "/")) {
                continue;
            }
            StringBuilder cache = new StringBuilder(root[0]);
            for (String segment : path.substring(root[1].length()).split("/")) {
                if (segment.length() > 0) {
                    cache.append(File.separator).append(DIR_PREFIX).append(segment);
                }
            }
            return cache.toString();
        }
        return path;
    }

    /**
     * Whether the scan file changed after its cache was made.
     */
    public static boolean isUpdateScandata(File srcFile, File cacheDir) {
        return srcFile.lastModified() != new CacheProperties(cacheDir.getAbsolutePath()).getLastModified();
    }

    private static String toRealPath(File cacheFolder) {
        String path = cacheFolder.getAbsolutePath();
        for (String[] root : roots()) {
            if (root[0] == null || !(path + "/").startsWith(root[0] + "/")) {
                continue;
            }
            StringBuilder real = new StringBuilder(root[1]);
            for (String segment : path.substring(root[0].length()).split("/")) {
                if (segment.length() > 0) {
                    real.append(File.separator).append(segment.startsWith(DIR_PREFIX)
                            ? segment.substring(DIR_PREFIX.length()) : segment);
                }
            }
            return real.toString();
        }
        return path;
    }

    private static String baseName(File cacheDir) {
        String name = getScandataFilenameFromCacheDirectory(cacheDir);
        int dot = name.lastIndexOf(".");
        return dot < 0 ? name : name.substring(0, dot);
    }
}
