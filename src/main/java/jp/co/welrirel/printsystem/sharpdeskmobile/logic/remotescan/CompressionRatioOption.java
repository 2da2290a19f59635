/*
 * Offers three compression ratios, low, middle and high, as device keys paired by index with
 * localized labels from string resources.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 圧縮率オプション
 */
public class CompressionRatioOption extends RemoteScanListTypeOptions {

    public CompressionRatioOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "low", "middle", "high" };
        fullValues = new String[] { context.getString(R.string.CompressionRatio_low),
                context.getString(R.string.CompressionRatio_middle),
                context.getString(R.string.CompressionRatio_high) };
        // The default "middle" sits at index 1, between the two extremes.
        defaultKey = "middle";
    }
}
