/*
 * Serves device files through a read-only content provider, taking the URI path directly as the
 * file path. query returns a one-row cursor of image-style metadata for that file. getType derives
 * the MIME type from the path with Common.checkPictureType, and openFile returns a read-only
 * descriptor for the same file. Insert, update and delete change nothing: the counts are 0 and the
 * URI is null.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

public class FileProvider extends ContentProvider {

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return Common.checkPictureType(uri.getPath());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Columns used when the caller passes no projection; their order fixes the positions that
        // the else branch fills.
        String[] defaultCols = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATE_TAKEN };

        // カーソル作成
        File file = new File(uri.getPath());
        MatrixCursor cursor = null;

        // Each requested column is matched to a known name, ignoring case, and columns it does not
        // know stay null in the row. For example, the projection {"_display_name", "foo"} gives
        // one row, {file name, null}.
        if (projection != null) {
            cursor = new MatrixCursor(projection);
            Object[] data = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if ("_id".equalsIgnoreCase(projection[i])) {
                    data[i] = 0;
                } else if ("_display_name".equalsIgnoreCase(projection[i])) {
                    data[i] = file.getName();
                } else if ("_size".equalsIgnoreCase(projection[i])) {
                    // The length is stored as an int; a file that does not exist reports a length
                    // of 0.
                    data[i] = (int) file.length();
                } else if ("_data".equalsIgnoreCase(projection[i])) {
                    data[i] = file.getAbsolutePath();
                } else if ("mime_type".equalsIgnoreCase(projection[i])) {
                    data[i] = getType(uri);
                } else if ("datetaken".equalsIgnoreCase(projection[i])) {
                    // The "date taken" value is the time of the query, not a timestamp read from
                    // the file.
                    data[i] = System.currentTimeMillis();
                }
            }
            cursor.addRow(data);
        } else {
            cursor = new MatrixCursor(defaultCols);
            Object[] data = new Object[defaultCols.length];
            data[0] = 0;
            data[1] = file.getName();
            data[2] = (int) file.length();
            data[3] = file.getAbsolutePath();
            data[4] = getType(uri);
            data[5] = System.currentTimeMillis();
            cursor.addRow(data);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Whatever mode the caller asks for, the file opens read-only; ParcelFileDescriptor.open
        // throws FileNotFoundException if the path cannot be opened.
        File file = new File(uri.getPath());

        // 指定モードによらず読み取り専用でオープン(appendとかreadAndWriteとか禁止)
        int MODE = ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file, MODE);
    }

}
