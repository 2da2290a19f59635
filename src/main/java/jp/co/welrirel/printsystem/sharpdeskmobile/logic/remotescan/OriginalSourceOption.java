/*
 * Chooses where the original is placed for scanning, "platen" or "feeder", with localized labels
 * and "platen" as the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 原稿の置き場所オプション
 */
public class OriginalSourceOption extends RemoteScanListTypeOptions {

    public OriginalSourceOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "platen", "feeder" };
        // Index 0 pairs "platen" with its label, and index 1 pairs "feeder" with its label.
        fullValues = new String[] { context.getString(R.string.OriginalSource_platen),
                context.getString(R.string.OriginalSource_feeder) };
        defaultKey = "platen";
    }
}
