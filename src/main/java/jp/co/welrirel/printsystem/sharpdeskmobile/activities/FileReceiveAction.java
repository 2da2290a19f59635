/*
 * Takes a file or a batch of files handed over by another app through a VIEW, SEND or
 * SEND_MULTIPLE intent, copies or converts each one into a fresh timestamped temporary directory,
 * turns EXIF-rotated JPEG or PNG images upright, and then opens the outside print preview with
 * those files listed in a preview session. onCreate can stop everything early with a
 * storage-conversion notice. Otherwise startActivityNext shows a spinner, makes sure the storage
 * permission is granted, and runs createFoleder on a worker thread. When that thread dismisses the
 * spinner, mDismissListener decides what happens next from the shared mTempPath list. If the list
 * holds files, it may first save them into the scan folders and then calls moveActivity. If the
 * list is empty, it shows mErrorMsg and finishes. The two temporary directories, mTempDir and
 * mTempNoExtensionDir, are shared by every step, and errorEnd erases them on failure.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2OutsidePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewItem;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * Activity driven by its logo base class: it draws no screen of its own apart from the dialogs it
 * builds here, and all of its work happens between startActivityNext and the spinner's dismiss
 * listener.
 */
public class FileReceiveAction extends LogoActivity {

    /**
     * DIR_SCANDATA_TEMP plus the clock in milliseconds plus a slash. Every converted file is
     * written here, its file URI becomes the preview intent's data, the save step copies it
     * wholesale, and errorEnd erases it.
     */
    private String mTempDir;
    /**
     * Staging directory for raw stream copies and for renamed copies that gain an extension from
     * the MIME type. It stays null until createTempNoExtensionDir first needs it, and errorEnd
     * erases it only if it was set.
     */
    private String mTempNoExtensionDir;
    /**
     * Converted files in arrival order. The worker thread fills this list and the dismiss listener
     * reads it afterwards. An empty list selects the error dialog, and for single-file intents
     * index 0 is the file checked for orientation.
     */
    private final ArrayList<File> mTempPath = new ArrayList<File>();
    private ProgressDialog mProgressDialog;
    /**
     * Set on the first startActivityNext call so that a repeated call cannot start a second
     * spinner and worker.
     */
    private boolean mDispDialog = false;
    /**
     * Message shown when no file could be converted. startActivityNext resets it to the generic
     * receive error, and createFoleder overwrites it with the no-view message for unsupported or
     * unreadable files.
     */
    private String mErrorMsg = "";
    /**
     * True while the storage-conversion notice is up. It makes startActivityNext return at once,
     * so only the notice remains and its OK button finishes the activity.
     */
    private boolean finishFlag = false;
    /**
     * The activity itself, stored so that the anonymous dismiss listener can build its
     * AlertDialogs.
     */
    private Context mContenxt;
    /**
     * Request code sent with the permission request; onRequestPermissionsResult handles only this
     * value.
     */
    private static final int REQUEST_STORAGE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DELEYTIME = 0; // ロゴの表示時間

        super.onCreate(savedInstanceState);
        
        mContenxt = this;
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The same preferences file is opened again in the dismiss listener to read the save
        // profile.
        SharedPreferences sharedPref = this.getSharedPreferences("SharpdeskM",
                Context.MODE_PRIVATE);
        //SDカード変換なしの場合、メッセージ表示後に終了する
        if (Common.CONVERT_STATUS.UNCONVERTED == Common.checkConvertStatus(sharedPref)) {
            // Must be set before startActivityNext can run, otherwise receiving would start
            // underneath the notice dialog.
            finishFlag = true;
            alertDialogBuilder.setMessage(R.string.MSG_CONVERT_RESTART_CONFIRM);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            // Neither the back key nor a touch outside closes the notice, so its OK button, which
            // calls finish, is the only exit.
            alertDialogBuilder.show().setCanceledOnTouchOutside(false);
        }
    }
    
    
    /**
     * 受信用表示テンポラリデレクトリの作成
     */
    private boolean createFoleder() {
        
        // createFoleder returns true when at least one file reached mTempPath; on false the caller
        // clears mTempPath, and on any other path the list alone decides what happens.
        // convertSuccess is a one-slot out parameter: FileControl.createTemp writes a status code
        // into slot 0, which starts at 0.
        int[] convertSuccess = new int[1];
        convertSuccess[0] = 0;
        // キャッシュ用のフォルダがなければ作成する
        String dirPath = PathConstants.DIR_SCANDATA_TEMP;
        // The shared cache root is created only when it is missing. Failing to create it ends the
        // method with false, while a failing chmod afterwards is ignored.
        File dir = new File(dirPath);
        if (!dir.exists()) {
            try {
                FileControl.makeDir(dir);
            } catch (IOException e) {
                return false;
            }
            try {
                Common.execRuntime(Common.getChmodString(PathConstants.DIR_SCANDATA_TEMP));
            } catch (IOException e) {
                // 何もしない
            }
        }

        // テンポラリディレクトリ作成
        Calendar c = Calendar.getInstance();
        // One directory per launch, named after the clock; a reading of 12345 gives
        // DIR_SCANDATA_TEMP + "12345/". createTempNoExtensionDir avoids reusing this exact name.
        mTempDir = PathConstants.DIR_SCANDATA_TEMP + Long.toString(c.getTimeInMillis()) + "/";
        File newfile = new File(mTempDir);

        try {
            // If the per-launch directory cannot be made, nothing has been added yet, so false
            // leads to the generic receive error.
            FileControl.makeDir(newfile);
        } catch (Exception e) {
            return false;
        }

        // 戻り値
        boolean conCheck = false;

        // 外部起動時の処理
        if (mIntent.getAction().equals(Intent.ACTION_VIEW)) {// Viewアクションで起動された場合

            // VIEW branch, which handles one file. An int extra "type" equal to 5 makes it end at
            // once with false.
            Bundle extras = mIntent.getExtras();
            if (extras != null) {

                if (extras.getInt("type") == 5) {
                    return false;
                }
            }
            // A VIEW intent without data has nothing to open. The null check repeats below on the
            // fetched value.
            if (mIntent.getData() == null) {// intent dataもない
                return false;
            }

            Uri u = mIntent.getData();

            if (u == null) {// intent dataはあるがnullデータの場合
                return false;
            }

            // The raw URI path is used only by the non-content branch below; content URIs are
            // resolved through the resolver instead.
            String strRealPath = u.getPath();// intent urlのパス取得
            // For a content URI, the code first tries to read a real file path from the DATA
            // column and falls back to copying the stream.
            if (u.toString().contains("content://")) {

                // SDカードファイルの完全パスを直接指定されている場合があるが、そのままでは読めないので、元のファイルパスを取得
                // ファイル名だけの指定の場合は、外部ファイルから取得する
                ContentResolver contentResolver = getContentResolver();
                // Single-column projection, so cursor.getString(0) below reads the DATA value.
                String[] proj = {
                    MediaStore.Images.Media.DATA
                };

                Cursor cursor = null;
                try {
                    // A provider that throws on the query is treated like one that returns no
                    // cursor, which sends the URI to the stream-copy path.
                    cursor = contentResolver.query(u, proj, null, null, null);
                } catch (Exception e1) {
                }
                if (cursor != null) {
                    // The cursor must sit on its first row before column 0 can be read.
                    cursor.moveToFirst();
                }

                // The stream copy is used when there is no cursor, no column, a null path, or a
                // path that is itself a content URI. Only a plain file path goes to the else
                // branch.
                if (cursor == null || cursor.getColumnCount() <= 0 || null == cursor.getString(0)
                        || cursor.getString(0).startsWith("content://")) {
                    // URIにファイルパスが含まれていない場合ファイル名から、ファイルパスが取得できない
                    // ファイル名のパターン
                    //   ・ドットを含む
                    //   ・ドットを含まない
                    //   ・末尾がドット 例：TEST.
                    // ドットを含まないファイル名の場合はファイルパスが取得できないため、ファイル名を基にコピーする
                    // また、末尾にドットがあるファイル名の場合もMIME TYPEを元に末尾にドットを外して拡張子を追加し処理する
                    String filename = u.getLastPathSegment();
                    if (filename != null) {
                        // Keeps only the final name, so a segment such as "dir/report.pdf" is
                        // staged as "report.pdf" directly inside the staging directory.
                        filename = new File(filename).getName();
                    }
                    String copyPath;
                    // A name such as "report.pdf" keeps its own name. Names such as "report" or
                    // "report." fall through to the MIME table, which picks a fixed temp path.
                    if (filename != null && filename.contains(".") && !filename.endsWith(".")) {
                        
                        // The staging directory has to exist before the copy is opened. On failure
                        // both temp directories are erased and the cursor is closed before
                        // returning.
                        if (!createTempNoExtensionDir()) {
                            errorEnd();
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        }
                        // For example, the staging directory plus "report.pdf". createTemp then
                        // reads this copy and treats it by its own extension.
                        copyPath = mTempNoExtensionDir + filename;

                    } else {
                        // 判断できる情報がURLにないため、MIMETYPE判定処理を入れる
                        String mimeType;
                        // The intent's declared type is preferred; null or an empty string falls
                        // back to the resolver's type for the URI.
                        if (mIntent.getType() != null && !mIntent.getType().equals("")) {
                            mimeType = mIntent.getType();
                        } else {
                            mimeType = contentResolver.getType(u);
                        }

                        // Without any MIME type the file cannot be given an extension, so the
                        // no-view message is shown rather than the generic error.
                        if (mimeType == null) {
                            mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        }

                        switch (mimeType) {
                        case "application/pdf":
                            copyPath = PathConstants.TEMP_PDF;
                            break;
                        case "image/jpeg":
                            copyPath = PathConstants.TEMP_JPEG;
                            break;
                        case "image/png":
                            copyPath = PathConstants.TEMP_PNG;
                            break;
                        case "image/tiff":
                            copyPath = PathConstants.TEMP_TIFF;
                            break;
                        case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                            copyPath = PathConstants.TEMP_WORD;
                            break;
                        case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                            copyPath = PathConstants.TEMP_EXCEL;
                            break;
                        case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                            copyPath = PathConstants.TEMP_POWERPOINT;
                            break;
                        default:
                            mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        }

                    }

                    // Both streams start as null so that the finally block closes only what was
                    // actually opened.
                    InputStream is = null;
                    FileOutputStream os = null;
                    try {
                        ContentResolver cr = getContentResolver();
                        is = cr.openInputStream(u);

                        // 一時ファイルに書き出し
                        int s = 0;
                        // The copy target is either the staged file name or the fixed temp file
                        // picked from the MIME type above.
                        os = new FileOutputStream(copyPath);
                        // 4096-byte chunks. read returns -1 at the end, and only the s bytes
                        // actually read are written, so a 10000-byte file is copied as 4096, 4096
                        // and 1808 bytes.
                        byte[] buf = new byte[4096];

                        // ストリームの書き出し(画像のコピー)
                        while (-1 != (s = is.read(buf))) {
                            os.write(buf, 0, s);
                        }
                        // Closed before createTemp reads copyPath so that every byte is on disk.
                        // The finally block closes both streams again, and a second close of
                        // FileOutputStream does nothing.
                        os.close();
                        is.close();

                        // createTemp takes the copied file, writes its result into mTempDir and
                        // returns that path. It also writes a status code into convertSuccess[0].
                        String tempPath = FileControl.createTemp(new File(copyPath), true, false, mTempDir, this,
                                convertSuccess, true, true);
                        // -6 sets the no-view message and keeps false. The else-if holds for every
                        // other code except -9999, so 0 gives true while -9999 leaves conCheck
                        // false.
                        if (-6 == convertSuccess[0]) {
                            conCheck = false;
                            mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
                        } else if (-7 == convertSuccess[0] || -9999 != convertSuccess[0]) {
                            conCheck = true;
                        }
                        // A null tempPath makes new File throw, which the catch below turns into
                        // errorEnd and a false result.
                        mTempPath.add(new File(tempPath));

                    } catch (Exception e) {
                        // Any failure while opening, copying or converting erases both temp
                        // directories, and the method's result becomes false.
                        errorEnd();
                        conCheck = false;
                    } finally {
                        // Runs on every exit. Close errors are ignored because the outcome has
                        // already been decided.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    
                } else {

                    // URLにファイルパスが含まれている場合は取得
                    String mimeType = "";
                    // Branch for a cursor that gave a real file path: the file is used in place,
                    // after getFilePathWithExtension has copied and renamed it if its name lacks
                    // an extension.
                    if (mIntent.getType() != null && !mIntent.getType().equals("")) {
                        mimeType = mIntent.getType();
                    } else {
                        mimeType = contentResolver.getType(u);
                    }
                    // Returns the path unchanged when the name has a normal extension. An empty
                    // string means the type was unsupported or the copy failed, and that ends with
                    // false.
                    String outFilePath = getFilePathWithExtension(cursor.getString(0), mimeType);
                    if ("".equals(outFilePath)) {
                        cursor.close();
                        return false;
                    }
                    try {
                        // Percent-escapes stored in the path are decoded, so "my%20scan.pdf"
                        // becomes "my scan.pdf" and matches the name on disk.
                        outFilePath = URLDecoder.decode(outFilePath, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // うまくデコードできない場合は、ファイルが読めない問題が発生するため、失敗にする。
                        e.printStackTrace();
                        // A null path here makes the new File call below throw; that exception
                        // reaches the worker thread's catch, and the resulting empty list leads to
                        // the error dialog.
                        outFilePath = null;
                    }

                    // The status codes are handled as in the stream-copy branch.
                    String tempPath = FileControl.createTemp(new File(outFilePath), true, false, mTempDir, this,
                            convertSuccess, true, true);
                    // ファイルが読めない場合のエラーメッセージ表示用
                    if (-6 == convertSuccess[0]) {
                        mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
                    } else if (-7 == convertSuccess[0] || -9999 != convertSuccess[0]) {
                        conCheck = true;
                    }
                    // Nothing was produced, so the temp directories are erased. conCheck may still
                    // be true here, but mTempPath stays empty, so the listener shows mErrorMsg
                    // either way.
                    if (tempPath == null) {
                        errorEnd();
                        cursor.close();
                        return conCheck;
                    }
                    mTempPath.add(new File(tempPath));

                }
                // Reached after both content sub-branches succeed. Early returns close the cursor
                // themselves.
                if (cursor != null) {
                    cursor.close();
                }

            } else {// URLにcontentが含まれていない場合
                String outFilePath = "";
                try {
                    String mimeType;
                    if (mIntent.getType() != null && !mIntent.getType().equals("")) {
                        mimeType = mIntent.getType();
                    } else {
                        mimeType = "";
                    }
                    // Canonical paths resolve ".." segments and symbolic links. A path that leads
                    // back into this app's own data directory ends the request with false.
                    String canonicalPath = new File(strRealPath).getCanonicalPath();
                    // The separator is appended before comparing so that a sibling such as
                    // "/data/user/0/app2/x" does not match "/data/user/0/app". The data directory
                    // itself, having no trailing separator, does not match either.
                    if (canonicalPath.startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
                        errorEnd();
                        return false;
                    }
                    // With an empty type, a name without an extension reaches the switch default
                    // in getFilePathWithExtension, which gives "" and so false.
                    outFilePath = getFilePathWithExtension(strRealPath, mimeType);
                    if ("".equals(outFilePath)) {
                        return false;
                    }
                    String tempPath = FileControl.createTemp(
                            new File(outFilePath), true, false, mTempDir, this,
                            convertSuccess, true, true);
                    
                    // ファイルが読めない場合のエラーメッセージ表示用
                    if (-6 == convertSuccess[0]) {
                        mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
                    } else if (-7 == convertSuccess[0] || -9999 != convertSuccess[0]) {
                        conCheck = true;
                    }
                    if (tempPath == null) {
                        errorEnd();
                        return conCheck;
                    }
                    mTempPath.add(new File(tempPath));
                } catch (Exception cme) {
                    errorEnd();
                    return false;
                }

            }

            // 縦向き画像の場合に縦向き表示にする
            if (Common.checkFiletype(mTempPath.get(0).getPath()) == Common.FILE_TYPE.JPEG
                    || Common.checkFiletype(mTempPath.get(0).getPath()) == Common.FILE_TYPE.PNG) {
                // EXIF data is read from the source URI, not from the converted copy. On API 24
                // and later it comes from the stream, because ExifInterface(InputStream) exists
                // only from that level; older versions need a file path from
                // Common.getRealPathFromURIPath.
                ExifInterface exif = null;
                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(u);
                    // API 24以上はストリームから取得
                    if (Build.VERSION.SDK_INT > 23) {
                        exif = new ExifInterface(is);
                    } else {
                        exif = new ExifInterface(Common.getRealPathFromURIPath(u, this));
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // A missing orientation tag counts as ORIENTATION_NORMAL, so no rotation happens.
                String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                int val;
                if (orientation != null) {
                    val = Integer.parseInt(orientation);
                } else {
                    val = ExifInterface.ORIENTATION_NORMAL;
                }

                // 6 is the EXIF value ORIENTATION_ROTATE_90. Only that value rotates the converted
                // file; other values, such as 3 or 8, leave it as it is.
                if (val == 6) {
                    Common.rotatePortraitImage(mTempPath.get(0).getPath());
                }
            }
            
            
        } else if (mIntent.getAction().equals(Intent.ACTION_SEND)) {// アクションSendで起動の場合

            Uri u;

            // SEND branch, which handles one file taken from EXTRA_STREAM. Apart from the source
            // of the URI, it follows the same steps as the VIEW branch.
            u = mIntent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (u == null) {
                return false;
            }

            ContentResolver contentResolver = getContentResolver();
            String[] proj = {
                MediaStore.Images.Media.DATA
            };

            // Content URIs again try the DATA column first and fall back to a stream copy.
            if (u.toString().contains("content://")) {

                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(u, proj, null, null, null);
                } catch (Exception e1) {
                }
                if (cursor != null) {
                    cursor.moveToFirst();
                }

                // Same test as the VIEW branch: a missing, empty or content-style DATA value
                // forces the stream copy.
                if (cursor == null || cursor.getColumnCount() <= 0 || null == cursor.getString(0)
                        || cursor.getString(0).startsWith("content://")) {
                    // URIにファイルパスが含まれていない場合ファイル名から、ファイルパスが取得できない
                    // ファイル名のパターン
                    //   ・ドットを含む
                    //   ・ドットを含まない
                    //   ・末尾がドット 例：TEST.
                    // ドットを含まないファイル名の場合はファイルパスが取得できないため、ファイル名を基にコピーする
                    // また、末尾にドットがあるファイル名の場合もMIME TYPEを元に末尾にドットを外して拡張子を追加し処理する
                    String filename = u.getLastPathSegment();
                    if (filename != null) {
                        filename = new File(filename).getName();
                    }
                    String copyPath;
                    // "report.pdf" keeps its name in the staging directory. "report" and "report."
                    // are mapped through the MIME table below.
                    if (filename != null && filename.contains(".") && !filename.endsWith(".")) {
                        if (!createTempNoExtensionDir()) {
                            errorEnd();
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        }
                        copyPath = mTempNoExtensionDir + filename;
                    } else {
                        // 判断できる情報がURLにないため、MIMETYPE判定処理を入れる
                        String mimeType;
                        // The declared intent type comes first, then the resolver's type. Having
                        // neither ends the request with the no-view message.
                        if (mIntent.getType() != null && !mIntent.getType().equals("")) {
                            mimeType = mIntent.getType();
                        } else {
                            mimeType = contentResolver.getType(u);
                        }

                        if (mimeType == null) {
                            mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        }

                        // The same fixed temp files as in the VIEW branch. Unlisted types are
                        // rejected.
                        switch (mimeType) {
                        case "application/pdf":
                            copyPath = PathConstants.TEMP_PDF;
                            break;
                        case "image/jpeg":
                            copyPath = PathConstants.TEMP_JPEG;
                            break;
                        case "image/png":
                            copyPath = PathConstants.TEMP_PNG;
                            break;
                        case "image/tiff":
                            copyPath = PathConstants.TEMP_TIFF;
                            break;
                        case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                            copyPath = PathConstants.TEMP_WORD;
                            break;
                        case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                            copyPath = PathConstants.TEMP_EXCEL;
                            break;
                        case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                            copyPath = PathConstants.TEMP_POWERPOINT;
                            break;
                        default:
                            mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        }
                    }

                    InputStream is = null;
                    FileOutputStream os = null;
                    try {
                        ContentResolver cr = getContentResolver();
                        is = cr.openInputStream(u);

                        // 一時ファイルに書き出し
                        int s = 0;
                        os = new FileOutputStream(copyPath);
                        byte[] buf = new byte[4096];

                        // ストリームの書き出し(画像のコピー)
                        while (-1 != (s = is.read(buf))) {
                            os.write(buf, 0, s);
                        }
                        os.close();
                        is.close();

                        // The result goes into mTempDir, and the status goes into
                        // convertSuccess[0].
                        String tempPath = FileControl.createTemp(new File(copyPath), true, false, mTempDir, this,
                                convertSuccess, true, true);

                        // -6 keeps false and sets the no-view message. Any code other than -9999
                        // sets true.
                        if (-6 == convertSuccess[0]) {
                            conCheck = false;
                            mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
                        } else if ((-7 == convertSuccess[0]) || -9999 != convertSuccess[0]) {
                            conCheck = true;
                        }
                        mTempPath.add(new File(tempPath));

                    } catch (Exception e) {
                        // Any failure erases both temp directories and makes the result false.
                        errorEnd();
                        conCheck = false;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } else {
                    // URLにファイルパスが含まれている場合は取得
                    String mimeType = "";
                    // Same steps as the VIEW branch for a cursor that gave a file path: extension
                    // fix, percent-decoding, then conversion.
                    if (mIntent.getType() != null && !mIntent.getType().equals("")) {
                        mimeType = mIntent.getType();
                    } else {
                        mimeType = contentResolver.getType(u);
                    }
                    String outFilePath = getFilePathWithExtension(cursor.getString(0), mimeType);
                    if ("".equals(outFilePath)) {
                        cursor.close();
                        return false;
                    }
                    try {
                        // Escapes such as "%20" are decoded before the file is opened.
                        outFilePath = URLDecoder.decode(outFilePath, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // うまくデコードできない場合は、ファイルが読めない問題が発生するため、失敗にする。
                        e.printStackTrace();
                        outFilePath = null;
                    }

                    String tempPath = FileControl.createTemp(new File(outFilePath), true, false, mTempDir, this,
                            convertSuccess, true, true);
                    // ファイルが読めない場合のエラーメッセージ表示用
                    if (-6 == convertSuccess[0]) {
                        mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
                    } else if (-7 == convertSuccess[0] || -9999 != convertSuccess[0]) {
                        conCheck = true;
                    }
                    // No converted file: the temp directories are erased and mTempPath stays
                    // empty, so the listener shows the error dialog.
                    if (tempPath == null) {
                        errorEnd();
                        cursor.close();
                        return conCheck;
                    }
                    mTempPath.add(new File(tempPath));

                }

                if (cursor != null) {
                    cursor.close();
                }
            } else {
                String outFilePath = "";
                String mimeType;
                if (mIntent.getType() != null && !mIntent.getType().equals("")) {
                    mimeType = mIntent.getType();
                } else {
                    mimeType = "";
                }
                // u.getPath() is used as given; the same extension fix applies.
                outFilePath = getFilePathWithExtension(u.getPath(), mimeType);
                if ("".equals(outFilePath)) {
                    return false;
                }
                
                String tempPath = (FileControl.createTemp(new File(outFilePath), true, false, mTempDir, this,
                        convertSuccess, true, true));

                // ファイルが読めない場合のエラーメッセージ表示用
                if (-6 == convertSuccess[0]) {
                    mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
                } else if (-7 == convertSuccess[0] || -9999 != convertSuccess[0]) {
                    conCheck = true;
                }
                // Same null handling as above: erase the temp directories and return with
                // mTempPath empty.
                if (tempPath == null) {
                    errorEnd();
                    return conCheck;
                }
                mTempPath.add(new File(tempPath));
            }
            
            // 縦向き画像の場合に縦向き表示にする
            if (Common.checkFiletype(mTempPath.get(0).getPath()) == Common.FILE_TYPE.JPEG
                    || Common.checkFiletype(mTempPath.get(0).getPath()) == Common.FILE_TYPE.PNG) {
                // EXIF data is read from the sent URI itself; the API 24 split is the same as in
                // the VIEW branch.
                ExifInterface exif = null;
                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(u);
                    // API 24以上はストリームから取得
                    if (Build.VERSION.SDK_INT > 23) {
                        exif = new ExifInterface(is);
                    } else {
                        exif = new ExifInterface(Common.getRealPathFromURIPath(u, this));
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }

                String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                int val;
                if (orientation != null) {
                    val = Integer.parseInt(orientation);
                } else {
                    val = ExifInterface.ORIENTATION_NORMAL;
                }
                // Rotates only for ORIENTATION_ROTATE_90, whose value is 6.
                if (val == 6) {
                    Common.rotatePortraitImage(mTempPath.get(0).getPath());
                }
            }
            

        } else if (mIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {// アクションSend_Multipleで起動の場合
            
            // ファイルの拡張子チェック
            ArrayList<Uri> uris = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            // SEND_MULTIPLE branch: each URI is handled on its own, unusable items are skipped,
            // and a few failures abort the whole batch.
            if (uris == null) {
                return false;
            }
            
            ContentResolver contentResolver = getContentResolver();
            String[] proj = {
                MediaStore.Images.Media.DATA
            };

            // A null entry anywhere aborts the entire batch, erasing the temp directories.
            for (int i = 0; i < uris.size(); i++) {
                Uri u = uris.get(i);
                if (u == null) {
                    errorEnd();
                    return false;
                }
                String MimeType = "";
                // content URIの場合はContentResolverからMimeTypeを取得
                String filename = u.toString();
                if (mIntent.getType() != null && !mIntent.getType().equals("")
                        && !mIntent.getType().endsWith("*")) {
                    MimeType = mIntent.getType();
                } else if (filename.contains("content://")) {
                    MimeType = contentResolver.getType(u);
                } else {
                    MimeType = "";
                }

                String outFilePath;
                if (filename.contains("content://")) {

                    // SDカードファイルの完全パスを直接指定されている場合があるが、そのままでは読めないので、元のファイルパスを取得
                    // ファイル名だけの指定の場合は、外部ファイルから取得する

                    Cursor cursor = null;
                    try {
                        // A failing query is ignored and leaves the cursor null, which selects the
                        // stream copy.
                        cursor = contentResolver.query(u, proj, null, null, null);
                    } catch (Exception e1) {
                    }
                    if (cursor != null) {
                        cursor.moveToFirst();
                    }

                    // Same test as the single-file branches; any unusable DATA value forces the
                    // stream copy.
                    if (cursor == null || cursor.getColumnCount() <= 0 || null == cursor.getString(0)
                            || cursor.getString(0).startsWith("content://")) {
                        // URIにファイルパスが含まれていない場合ファイル名から、ファイルパスが取得できない
                        // ファイル名のパターン
                        //   ・ドットを含む
                        //   ・ドットを含まない
                        //   ・末尾がドット 例：TEST.
                        // ドットを含まないファイル名の場合はファイルパスが取得できないため、ファイル名を基にコピーする
                        // また、末尾にドットがあるファイル名の場合もMIME TYPEを元に末尾にドットを外して拡張子を追加し処理する
                        if (!createTempNoExtensionDir()) {
                            errorEnd();
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        }

                        String filename2 = u.getLastPathSegment();
                        String copyPath;
                        // A name with a normal extension: only the name part of what
                        // getUniqueFilePath200 returns is kept and joined to the staging
                        // directory.
                        if (filename2 != null && filename2.contains(".") && !filename2.endsWith(".")) {
                            // 出力先のキャッシュファイル名からラストパスセグメントを取得する
                            String outFileFullPath = Common.getUniqueFilePath200(PathConstants.DIR_SCANDATA_TEMP + filename2, mTempNoExtensionDir);
                            File outputFile = new File(outFileFullPath);
                            String outputFileNameFromCache = outputFile.getName();
                            copyPath = mTempNoExtensionDir + outputFileNameFromCache;

                        } else {
                            // 判断できる情報がURLにないため、MIMETYPE判定処理を入れる
                            if (MimeType == null) {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                continue;
                            }

                            String outFileFullPath = "";
                            // Each supported type's fixed temp file is passed through
                            // getUniqueFilePath200, and only the resulting name is used inside the
                            // staging directory. Unlisted types skip the item.
                            switch (MimeType) {
                            case "application/pdf":
                                outFileFullPath = Common.getUniqueFilePath200(PathConstants.TEMP_PDF, mTempNoExtensionDir);
                                break;
                            case "image/jpeg":
                                outFileFullPath = Common.getUniqueFilePath200(PathConstants.TEMP_JPEG, mTempNoExtensionDir);
                                break;
                            case "image/png":
                                outFileFullPath = Common.getUniqueFilePath200(PathConstants.TEMP_PNG, mTempNoExtensionDir);
                                break;
                            case "image/tiff":
                                outFileFullPath = Common.getUniqueFilePath200(PathConstants.TEMP_TIFF, mTempNoExtensionDir);
                                break;
                            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                                outFileFullPath = Common.getUniqueFilePath200(PathConstants.TEMP_WORD, mTempNoExtensionDir);
                                break;
                            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                                outFileFullPath = Common.getUniqueFilePath200(PathConstants.TEMP_EXCEL, mTempNoExtensionDir);
                                break;
                            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                                outFileFullPath = Common.getUniqueFilePath200(PathConstants.TEMP_POWERPOINT, mTempNoExtensionDir);
                                break;
                            default:
                                if (cursor != null) {
                                    cursor.close();
                                }
                                continue;
                            }
                            File outputFile = new File(outFileFullPath);
                            String outputFileNameFromCache = outputFile.getName();
                            copyPath = mTempNoExtensionDir + outputFileNameFromCache;
                        }

                        InputStream is = null;
                        FileOutputStream os = null;
                        try {
                            is = contentResolver.openInputStream(u);
                            

                            // 一時ファイルに書き出し
                            int size = 0;
                            // Same 4096-byte chunked copy as the single-file branches.
                            os = new FileOutputStream(copyPath);
                            byte[] buf = new byte[4096];

                            // ストリームの書き出し(画像のコピー)
                            while (-1 != (size = is.read(buf))) {
                                os.write(buf, 0, size);
                            }
                            os.close();
                            is.close();

                        } catch (Exception e) {
                            // A failed copy is not skipped: it erases both temp directories and
                            // ends the whole batch with false.
                            errorEnd();
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            }
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                        // The staged copy becomes the input for the file-type check and for
                        // conversion.
                        outFilePath = copyPath;
                    } else {
                        // URLにファイルパスが含まれている場合は取得
                        outFilePath = getFilePathWithExtension(cursor.getString(0), MimeType);
                        if ("".equals(outFilePath)) {
                            cursor.close();
                            continue;
                        }
                    }
                    // Closes the cursor for the paths that continue the loop; the early continues
                    // above close it themselves.
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    // Non-content URIs use their raw path and the per-item type, which is always
                    // "" unless the intent's type is concrete.
                    outFilePath = getFilePathWithExtension(u.getPath(), MimeType);
                    if ("".equals(outFilePath)) {
                        continue;
                    }
                }
                // Files that Common.checkFiletype classes as OTHER are dropped without any
                // message.
                if (Common.checkFiletype(outFilePath) == Common.FILE_TYPE.OTHER) {
                    // 拡張子が異なった場合は該当ファイルを考慮しない
                    continue;
                } else {
                    // Every item is converted into the same mTempDir, and convertSuccess[0] is
                    // overwritten on each call.
                    String tmpPath = FileControl.createTemp(new File(outFilePath), true, false, mTempDir, this, convertSuccess, true, true);
                    
                    // The -9999 code aborts the whole batch. Any other code, including -6, lets
                    // the loop continue.
                    if (-9999 == convertSuccess[0]) {
                        errorEnd();
                        return false;
                    }
                    if (tmpPath == null) {
                        // a file that cannot be shown is left out, as files of other types are
                        continue;
                    }
                    mTempPath.add(new File(tmpPath));

                    // 縦向き画像の場合に縦向き表示にする
                    if (Common.checkFiletype(tmpPath) == Common.FILE_TYPE.JPEG
                            || Common.checkFiletype(tmpPath) == Common.FILE_TYPE.PNG) {
                        // Orientation is read from this item's URI and applied to its own
                        // converted file, tmpPath.
                        ExifInterface exif = null;
                        InputStream is = null;
                        try {
                            is = getContentResolver().openInputStream(u);
                            // API 24以上はストリームから取得
                            if (Build.VERSION.SDK_INT > 23) {
                                exif = new ExifInterface(is);
                            } else {
                                exif = new ExifInterface(Common.getRealPathFromURIPath(u, this));
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            }
                        }

                        // A missing tag is treated as normal orientation.
                        String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        int val;
                        if (orientation != null) {
                            val = Integer.parseInt(orientation);
                        } else {
                            val = ExifInterface.ORIENTATION_NORMAL;
                        }

                        // 6 is ORIENTATION_ROTATE_90; only that value rotates tmpPath.
                        if (val == 6) {
                            Common.rotatePortraitImage(tmpPath);
                        }
                    }
                    // Once any item has been converted the result stays true, even if later items
                    // are skipped.
                    conCheck = true;
                }
            }
            // Every item was skipped, so the no-view message replaces the generic error, and
            // conCheck is still false.
            if (mTempPath.size() == 0) {
                mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
            }

        } 
        
        // An action other than VIEW, SEND or SEND_MULTIPLE adds nothing and returns false.
        return conCheck;
    }
    
    
    // ファイルパスから拡張子を付加した新しいファイルパスを取得する
    private String getFilePathWithExtension(String filePath, String mimeType) {
        
        // Gives back filePath unchanged when its name already has an extension. Otherwise it
        // builds a name from the MIME type, copies the file into the staging directory under it,
        // and returns the copy's path. "" means a null or unsupported type, a staging failure, or
        // a failed copy. For example, "/x/report" with image/png becomes staging + "report.png",
        // and "/x/report." with application/pdf becomes staging + "report.pdf".
        File inputFile = new File(filePath);
        String filename = inputFile.getName();
        String outFilePath = "";
        String strPeriod = ".";
        // A name with no dot keeps strPeriod as "." so that one is inserted before the new
        // extension.
        if (!filename.contains(".")) {
            // もしファイル名にピリオドがない場合
        } else if (filename.endsWith(".")) {
            // 末尾がピリオドの場合はピリオドは付けずに処理する
            strPeriod = "";
        } else {
            // 通常の拡張子を持つの場合
            return filePath;
        }
        
        // Checked after the name test, so a name that already has an extension is returned even
        // with a null type.
        if (mimeType == null) {
            return "";
        }
        
        // An empty type falls into the default case and leaves outFilePath as "".
        switch(mimeType) {
        case "application/pdf":
            outFilePath = filename + strPeriod + "pdf";
            break;
        case "image/jpeg":
            outFilePath = filename + strPeriod + "jpg";
            break;
        case "image/png":
            outFilePath = filename + strPeriod + "png";
            break;
        case "image/tiff":
            outFilePath = filename + strPeriod + "tif";
            break;
        case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
            outFilePath = filename + strPeriod + "docx";
            break;
        case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
            outFilePath = filename + strPeriod + "xlsx";
            break;
        case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
            outFilePath = filename + strPeriod + "pptx";
            break;
        default:
            break;
        }
        
        if ("".equals(outFilePath)) {
            return "";
        }
        
        
        // The staging directory is created only once a supported type has been found.
        if (!createTempNoExtensionDir()) {
            return "";
        }
        
        outFilePath = mTempNoExtensionDir + outFilePath;
        // The candidate path is passed through getUniqueFilePath200 together with the staging
        // directory before anything is written.
        outFilePath = Common.getUniqueFilePath200(outFilePath, mTempNoExtensionDir);
        
        try {
            // The source is copied, never moved. A failed copy gives "", which callers treat like
            // an unsupported file.
            FileControl.fileCopy(inputFile, outFilePath);
        } catch (IOException e) {
            return "";
        }
        return outFilePath;
    }
    
    /**
     * Creates the staging directory once per activity and returns true; later calls reuse the
     * stored path without touching the disk.
     */
    private boolean createTempNoExtensionDir() {
        
        if (mTempNoExtensionDir == null) {
            // テンポラリディレクトリ作成
            Calendar localCalendar = Calendar.getInstance();
            long time = localCalendar.getTimeInMillis();
            // Both directories are named from the clock, so a reading equal to mTempDir's name is
            // bumped by one. If both were made at 12345, staging becomes "12346/".
            if ((PathConstants.DIR_SCANDATA_TEMP + Long.toString(time) + "/").equals(mTempDir)) {
                time++;
            }
            mTempNoExtensionDir = PathConstants.DIR_SCANDATA_TEMP + Long.toString(time) + "/";
            File tmpNoExtensionFile = new File(mTempNoExtensionDir);
            try {
                // A failed mkdir makes callers erase the temp directories and give up on the
                // current file or request.
                FileControl.makeDir(tmpNoExtensionFile);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * V2OutsidePrintPreviewActivityへ遷移
     */
    private void moveActivity() {
        // Opens the outside preview with mTempDir as file-URI data. It runs on the UI thread from
        // the dismiss listener, after the worker has finished filling mTempPath.
        Intent intent;
        intent = new Intent(this, V2OutsidePrintPreviewActivity.class);

        intent.setData(Uri.fromFile(new File(mTempDir)));

        // 基本的にFileの親ディレクトリが外部アプリから送られてきたファイル
        // ファイルリストに表示させるには、ここでPrintPreviewSessionにGlobalに保持しておく
        final String sessionKey = UUID.randomUUID().toString();
        intent.putExtra("PrintPreviewSessionKey", sessionKey);
        List<V2PrintPreviewItem> previewItemList = V2PrintPreviewSession.getInstance(sessionKey).getItems();
        // mTempPathのListをだす
        for (int i = 0; i < mTempPath.size(); i++) {
            // Each item records its file together with that file's parent directory.
            String targetPath = mTempPath.get(i).getAbsolutePath();
            File f = new File(targetPath);
            String parentDirectoryPath = f.getParent();
            previewItemList.add(new V2PrintPreviewItem(parentDirectoryPath, targetPath));
        }

        startActivity(intent);
        // Finishing here means back from the preview does not return to this screen.
        finish();
    }

    /**
     * Activity遷移
     */
    @Override
    public void startActivityNext() {
        // Receiving is skipped entirely while the storage-conversion notice is up.
        if (finishFlag) {
            return;
        }
        
        // Guard against a second call starting another spinner and worker thread.
        if (mDispDialog) {
            return;
        }
        mDispDialog = true;

        // Spinner that cannot be cancelled by the user. Every worker path and the
        // permission-denied path end by dismissing it, which triggers mDismissListener as the
        // single continuation.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // くるくる
        mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
        mProgressDialog.setCancelable(false); // trueにするとバックボタンで消せる
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnDismissListener(mDismissListener);
        mProgressDialog.show();

        // Default message for a failure that sets no more specific message.
        mErrorMsg = getString(R.string.MSG_RECIEVE_ERR);
        //PermitCheck
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and later the storage permission has to be granted at runtime. If it is
            // missing, the worker is started from onRequestPermissionsResult instead.
            if (getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            } else {
                Thread convertThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The NFC deny flag is raised for the duration of the work and lowered
                        // afterwards only if this thread raised it, so a flag set by other code is
                        // left alone.
                        boolean isDeny = NFCAcceptedDialogActivity.isDenyNfc();
                        if (!isDeny) {
                            NFCAcceptedDialogActivity.setDenyNfc(true);
                        }
                        try {
                            if (!createFoleder()) {
                                // A false result clears the list, which also drops any entries
                                // added before the failure, so the listener shows mErrorMsg.
                                mTempPath.clear();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (!isDeny) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        }
                        // Reached after any Exception, which the catch has already absorbed, so
                        // the listener always runs.
                        mProgressDialog.dismiss();
                    }
                });
                convertThread.start();
            }
        } else {
            // Below API 23 the permission is granted at install time, so the work starts at once.
            Thread convertThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isDeny = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!isDeny) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        if (!createFoleder()) {
                            mTempPath.clear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (!isDeny) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                    mProgressDialog.dismiss();
                }
            });
            convertThread.start();
        }

    }
    
    // Runtime permissionチェック
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            // The answer arrives in onRequestPermissionsResult with REQUEST_STORAGE.
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        case REQUEST_STORAGE:
            // Only a single, granted result starts the same worker that startActivityNext would
            // have started.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Thread convertThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isDeny = NFCAcceptedDialogActivity.isDenyNfc();
                        if (!isDeny) {
                            NFCAcceptedDialogActivity.setDenyNfc(true);
                        }
                        try {
                            if (!createFoleder()) {
                                mTempPath.clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (!isDeny) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        }
                        mProgressDialog.dismiss();
                    }
                });
                convertThread.start();
            } else {
                // On denial, dismissing the spinner makes the listener see an empty list and show
                // the generic receive error.
                mProgressDialog.dismiss();
                // shouldShowRequestPermissionRationale returns false after "don't ask again", and
                // in that case the app's system settings page is opened so the user can grant the
                // permission there.
                if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * ダイアログ表示解除
     */
    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            
            // A non-empty list means at least one file was converted. The profile then decides
            // whether it is saved before the preview opens.
            if (mTempPath.size() > 0) {
                // TempDirにあるファイルを最初に作られたScanフォルダに上書きコピーする機能
                SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                // Profile read from the same preferences file that onCreate used; getisSave turns
                // the save-to-scan-folder step on or off.
                ProfileData profilemanager = new ProfileData(sp, getString(R.string.profilesearch1st));
                if (profilemanager.getisSave()) {
                    try {
                        // 保存先の決定
                        String saveFolder = "";
                        String moveFolder = "";
                        // Internal storage is the default; when the SD card home exists, the SD
                        // card folders are used instead.
                        saveFolder = PathConstants.DIR_SCANDATA_INNER_;
                        moveFolder = PathConstants.DIR_INNER_HOME;
                        if (new File(PathConstants.DIR_SDCARD_HOME).exists()) {
                            saveFolder = PathConstants.DIR_SCANDATA_;
                            moveFolder = PathConstants.DIR_SDCARD_HOME;
                        }
                        // The whole temp directory is copied into saveFolder. Then, for each file
                        // in mTempDir, the saved copy is handed to fileMove2 with moveFolder, and
                        // updatedate files are written for the saved copy and for the temp file.
                        FileControl.directoryCopy(mTempDir,saveFolder);
                        File[] fl = new File(mTempDir).listFiles();
                        for (int cnt = 0; cnt < fl.length; cnt++) {
                            File tmpFile = new File(saveFolder + File.separator + fl[cnt].getName());
                            FileControl.fileMove2(tmpFile.getAbsolutePath(), moveFolder);
                            // 「updatedate」ファイル管理
                            FileControl.createUpdatedateFile(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(tmpFile)), tmpFile);
                            FileControl.createUpdatedateFile(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(tmpFile)), fl[cnt]);
                        }
                        // The preview opens only after every file has been saved.
                        moveActivity();
                    } catch (IOException e) {
                        // Saving failed with an IOException, but the files in mTempDir are still
                        // there, so OK still opens the preview after the save error.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContenxt);
                        alertDialogBuilder.setMessage(R.string.MSG_SAVE_ERR);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                moveActivity();
                            }
                        });
                        alertDialogBuilder.create();
                        alertDialogBuilder.show().setCanceledOnTouchOutside(false);
                    }
                } else {
                    moveActivity();
                }
            } else {
                // Nothing was converted. The dialog shows mErrorMsg, whichever failure set it, and
                // OK finishes the activity.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContenxt);
                alertDialogBuilder
                .setMessage(mErrorMsg);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(getString(R.string.ok_msg),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                finish();
                            }
                        });
                alertDialogBuilder.create();
                alertDialogBuilder.show().setCanceledOnTouchOutside(false);
            }

        }
    };
    
    /**
     * テンポラリディレクトリを削除する
     * 
     * */
    private void errorEnd() {
        // Erases whichever temp directories have been set. mTempPath and the directory fields keep
        // their values, so callers also return false or leave the list empty.
        FileControl fc = new FileControl();
        if (mTempDir != null) {
            fc.directoryErase(mTempDir);
        }
        if (null != mTempNoExtensionDir) {
            fc.directoryErase(mTempNoExtensionDir);
        }
    }
    
}
