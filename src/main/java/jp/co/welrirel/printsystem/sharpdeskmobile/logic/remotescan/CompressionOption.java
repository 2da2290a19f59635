/*
 * Lists the four compression forms a remote scan can request, "none", "mh", "mmr" and "jpeg". Each
 * is paired by index with a localized label from string resources.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 圧縮形式オプション
 */
public class CompressionOption extends RemoteScanListTypeOptions {

    public CompressionOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "none", "mh", "mmr", "jpeg" };
        fullValues = new String[] { context.getString(R.string.Compression_none),
                context.getString(R.string.Compression_mh),
                context.getString(R.string.Compression_mmr),
                context.getString(R.string.Compression_jpeg) };
        // The default is "mmr", the third key, not the first one in the list.
        defaultKey = "mmr";
    }
}
