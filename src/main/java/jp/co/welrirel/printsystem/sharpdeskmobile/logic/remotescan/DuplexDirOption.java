/*
 * Gives the two binding directions for duplex scans, "book" and "tablet", each with a localized
 * label. "book" is the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 両面綴じ方オプション
 */
public class DuplexDirOption extends RemoteScanListTypeOptions {

    public DuplexDirOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "book", "tablet" };
        // Each label sits at the same index as its key in fullKeys.
        fullValues = new String[] { context.getString(R.string.DuplexDir_book),
                context.getString(R.string.DuplexDir_tablet) };
        defaultKey = "book";
    }
}
