/*
 * Lists the special scan modes, from none to cropping several originals, with a label from string
 * resources for each, and "none" as the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 特殊モードオプション
 */
public class SpecialModeOption extends RemoteScanListTypeOptions {

    public SpecialModeOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        // Each key lines up by index with the SpecialMode_ string of the same name in the label
        // array that follows.
        fullKeys = new String[] { "none", "blank_page_skip", "blank_and_back_shadow_skip", "multi_crop" };
        fullValues = new String[] { context.getString(R.string.SpecialMode_none),
                context.getString(R.string.SpecialMode_blank_page_skip),
                context.getString(R.string.SpecialMode_blank_and_back_shadow_skip),
                context.getString(R.string.SpecialMode_multi_crop) };
        defaultKey = "none";
    }
}
