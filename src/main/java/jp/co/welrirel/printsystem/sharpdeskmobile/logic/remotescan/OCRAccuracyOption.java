/*
 * Offers two OCR accuracy settings, "auto" and "image_priority", each matched by index to a
 * localized label. "auto" is the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 画質優先指定オプション
 */
public class OCRAccuracyOption extends RemoteScanListTypeOptions {

    public OCRAccuracyOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "auto", "image_priority" };
        // The order of these labels must follow fullKeys.
        fullValues = new String[] { context.getString(R.string.OCRAccuracy_auto),
                context.getString(R.string.OCRAccuracy_image_priority) };
        defaultKey = "auto";
    }
}
