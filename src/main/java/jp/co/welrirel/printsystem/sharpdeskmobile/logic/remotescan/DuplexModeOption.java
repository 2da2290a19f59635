/*
 * Gives the choice between one-sided ("simplex") and two-sided ("duplex") scanning. Labels are
 * read from string resources, and "simplex" is the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 両面モードオプション
 */
public class DuplexModeOption extends RemoteScanListTypeOptions {

    public DuplexModeOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "simplex", "duplex" };
        // The labels must keep the order of fullKeys, since each key is paired with its label by
        // index.
        fullValues = new String[] { context.getString(R.string.DuplexMode_simplex),
                context.getString(R.string.DuplexMode_duplex) };
        defaultKey = "simplex";
    }
}
