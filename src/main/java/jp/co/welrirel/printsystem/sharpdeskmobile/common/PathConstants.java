/*
 * Builds the app's file system paths once from a Context and keeps them in public static fields
 * that other code reads. initializePath must run before any of those fields is used, because they
 * stay null until it does. The home folder on external storage gets a name chosen by the app's
 * language resource. Every other path is built under the app's internal files directory.
 * getExternalStoragePath supplies the external root: a fixed path for certain device product
 * codes, otherwise an environment variable, otherwise the platform default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * パス名定数クラスです.
 *
 */
public class PathConstants {

    /**
     * Set to the external storage root plus a folder whose name depends on the language resource.
     */
    public static String DIR_SDCARD_HOME;
    public static String DIR_FILES;
    /**
     * Parent of the internal files directory, with a trailing slash.
     */
    public static String DIR_PACKAGE;
    /**
     * Two levels above the internal files directory, with a trailing slash.
     */
    public static String DIR_LOCAL;
    public static String DIR_INNER_HOME;
    public static String DIR_SCANDATA;
    /**
     * Same folder as DIR_SCANDATA but without the trailing slash; every underscore-suffixed
     * scandata field follows this pattern.
     */
    public static String DIR_SCANDATA_;
    public static String DIR_SCANDATA_INNER;
    public static String DIR_SCANDATA_INNER_;
    public static String DIR_SCANDATA_MAILTEMP;
    public static String DIR_SCANDATA_MAILTEMP_;
    public static String DIR_SCANDATA_MAILTEMPBACKUP_;
    public static String DIR_MAILTEMP_HOME;
    public static String DIR_MAILTEMPBACKUP_HOME;
    public static String TEMP_PDF;
    public static String TEMP_JPEG;
    public static String TEMP_PNG;
    public static String TEMP_TIFF;
    public static String TEMP_WORD;
    public static String TEMP_EXCEL;
    public static String TEMP_POWERPOINT;
    /**
     * The folder holding the TEMP_* files, with a trailing slash.
     */
    public static String DIR_SCANDATA_TEMP;
    public static String PJL_FILEPATH;
    public static String BITMAP_FILEPATH;
    public static String OBJECTSTREAM_FILEPATH;

    /** Extension for text files. */
    public static final String TXT_EXT = "txt";
    /** Extension for HTML files. */
    public static final String HTML_EXT = "html";
    /** Extension for thumbnail files. */
    public static final String THUMBNAIL_EXT = "png";
    /** Extension for generated image files of multi page file. */
    public static final String GENERATE_PICTURE = "jpg";
    /** Filename for print text - PDF */
    public static final String TEMPPRINT_PDF = "PrintData.pdf";
    /** Filename for print text - TIFF */
    public static final String TEMPPRINT_TIFF = "PrintData.tiff";
    /** Filename for temp - HTML */
    public static final String TEMP_HTML = "temp.html";
    /** Temp file name. */
    private static final String TEMP_FILE = "temp.";
    /** Print data preservation folder name. */
    public static final String PRINTFILE_FOLDER = "PrintFile/";
    /** Thumbnail folder name. */
    public static final String THUMBNAIL_FOLDER = "thumbnail/";
    /** Homedir（Japan） */
    private static final String DIR_SDCARD_HOME_JA = "SharpdeskMobile";
    /** Homedir（NotJapan） */
    private static final String DIR_SDCARD_HOME_OTHER = "SharpdeskMobileInt";

    /**
     * Fills every path field in a fixed order, since most values are appended to DIR_FILES, which
     * must be set first; calling it again recomputes all of them from the given Context.
     */
    public static void initializePath(Context context){
        // DIR_SDCARD_HOME
        if("ja".equals(context.getString(R.string.lang))){
            // When the lang string resource is exactly "ja", the root becomes, for example,
            // "/sdcard/SharpdeskMobile"; any other value, including another case, gives
            // "/sdcard/SharpdeskMobileInt".
            DIR_SDCARD_HOME = getExternalStoragePath() + File.separator
                + DIR_SDCARD_HOME_JA;
        }else{
            DIR_SDCARD_HOME = getExternalStoragePath() + File.separator
                + DIR_SDCARD_HOME_OTHER;
        }

        // DIR_FILES
        DIR_FILES = context.getFilesDir().getAbsolutePath();
        // DIR_PACKAGE
        DIR_PACKAGE = context.getFilesDir().getParentFile().getAbsolutePath() + "/";
        // DIR_LOCAL
        DIR_LOCAL = context.getFilesDir().getParentFile().getParentFile().getAbsolutePath()
            + "/";
        // DIR_INNER_HOME
        DIR_INNER_HOME = DIR_FILES + "/"
            + "SharpdeskMobile_inner";

        // DIR_MAILTEMP_HOME
        DIR_MAILTEMP_HOME = DIR_FILES + "/"
            + "SharpdeskMobile_mailtemp";

        // DIR_MAILTEMPBACKUP_HOME
        DIR_MAILTEMPBACKUP_HOME = DIR_FILES + "/"
            + "SharpdeskMobile_mailtempbackup";

        // DIR_SCANDATA
        DIR_SCANDATA = DIR_FILES + "/" + "scandata"
            + "/";

        // DIR_SCANDATA_
        DIR_SCANDATA_ = DIR_FILES + "/" + "scandata";

        // DIR_SCANDATA_INNER
        DIR_SCANDATA_INNER = DIR_FILES + "/" + "scandata_inner"
            + "/";

        // DIR_SCANDATA_INNER_
        DIR_SCANDATA_INNER_ = DIR_FILES + "/" + "scandata_inner";

        // DIR_SCANDATA_MAILTEMP
        DIR_SCANDATA_MAILTEMP = DIR_FILES + "/"
            + "scandata_mailtemp" + "/";

        // DIR_SCANDATA_MAILTEMP_
        DIR_SCANDATA_MAILTEMP_ = DIR_FILES + "/"
            + "scandata_mailtemp";

        // DIR_SCANDATA_MAILTEMPBACKUP
        String DIR_SCANDATA_MAILTEMPBACKUP = DIR_FILES + "/"
            + "scandata_mailtempbackup" + "/";

        // DIR_SCANDATA_MAILTEMPBACKUP_
        DIR_SCANDATA_MAILTEMPBACKUP_ = DIR_FILES + "/"
            + "scandata_mailtempbackup";

        // PDFTempファイルパス
        String temp = DIR_FILES + "/temp/" + "Untitled" + ".";
        // All temp files share one base name and differ only by extension; with DIR_FILES
        // "/data/app/files", TEMP_PDF is "/data/app/files/temp/Untitled.pdf" and TEMP_WORD is
        // "/data/app/files/temp/Untitled.docx".
        TEMP_PDF = temp + "pdf";
        // JPEGTempファイルパス
        TEMP_JPEG = temp + "jpg";
        // PNGTempファイルパス
        TEMP_PNG = temp + "png";
        // TIFFTempファイルパス
        TEMP_TIFF = temp + "tiff";
        // WORDTempファイルパス
        TEMP_WORD = temp + "docx";
        // EXCELTempファイルパス
        TEMP_EXCEL = temp + "xlsx";
        // POWERPOINTTempファイルパス
        TEMP_POWERPOINT = temp + "pptx";

        // DIR_SCANDATA_TEMP
        DIR_SCANDATA_TEMP = DIR_FILES + "/temp/";

        // PJL_FILEPATH
        PJL_FILEPATH = DIR_FILES + "/pjl";
        // BITMAP_FILEPATH
        BITMAP_FILEPATH = DIR_FILES + "/bitmap";
        // OBJECTSTREAM_FILEPATH
        OBJECTSTREAM_FILEPATH = DIR_FILES + "/objectstream";
    }

    /**
     * 外部ストレージディレクトリを取得.
     * @return 外部ストレージディレクトリ
     */
    public static String getExternalStoragePath() {
        // Product codes are checked in order and the first match wins; a code not listed falls
        // through to the environment lookup in the last branch.
        if("WAS-LX2J".equals(Build.PRODUCT)){
            return Environment.getExternalStorageDirectory().getPath();
        }else if("VNS-L22".equals(Build.PRODUCT)){
            return Environment.getExternalStorageDirectory().getPath();
        }else if("htc_flyer".equals(Build.PRODUCT)){
            return "/sdcard/ext_sd";
        }else if("d2om".equals(Build.PRODUCT)){
            // For this product, API level 16 or higher uses the /storage path and older levels use
            // the /mnt path.
            if(Build.VERSION.SDK_INT >= 16){
                return "/storage/extSdCard";
            }else{
                return "/mnt/extSdCard";
            }
        } else if("tostab11BS".equals(Build.PRODUCT)){
            return "/sdcard";
        }else if("SO-03E_1273-3413".equals(Build.PRODUCT)){
            return "/storage/sdcard1";
        }else if("SHT21".equals(Build.PRODUCT)){
            return "/mnt/sdcard/external_sd";
        }else if("SBM203SH".equals(Build.PRODUCT)){
            return "/storage/sdcard0/external_sd";
        }else{
            String extStoragePath;
            // EXTERNAL_STORAGE2 is preferred over EXTERNAL_STORAGE; only when both are unset is
            // the platform default directory used.
            extStoragePath = System.getenv("EXTERNAL_STORAGE2");
            if(extStoragePath != null){
                return extStoragePath;
            }
            extStoragePath = System.getenv("EXTERNAL_STORAGE");
            if(extStoragePath != null){
                return extStoragePath;
            }
            return Environment.getExternalStorageDirectory().getPath();
        }
    }
}
