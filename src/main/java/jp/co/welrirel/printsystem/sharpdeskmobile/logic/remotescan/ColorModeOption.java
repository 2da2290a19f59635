/*
 * Supplies the four color modes a remote scan can request. Each device key is paired with a
 * localized label read from the Context's string resources, and "auto" is the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * カラーモードオプション
 */
public class ColorModeOption extends RemoteScanListTypeOptions {

    public ColorModeOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "auto", "fullcolor", "grayscale", "monochrome" };
        // The labels are listed in the same order as fullKeys, so index 2 pairs "grayscale" with
        // its label. Reordering one array without the other would mismatch them.
        fullValues = new String[] { context.getString(R.string.ColorMode_auto),
                context.getString(R.string.ColorMode_fullcolor),
                context.getString(R.string.ColorMode_grayscale),
                context.getString(R.string.ColorMode_monochrome) };
        defaultKey = "auto";
    }
}
