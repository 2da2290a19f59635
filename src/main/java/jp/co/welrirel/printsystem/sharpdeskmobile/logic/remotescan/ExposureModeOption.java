/*
 * Lists seven exposure modes for a remote scan, from "auto" through text, photo and mixed kinds to
 * "map". Each is paired by index with a localized label, and "auto" is the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 濃度モードオプション
 */
public class ExposureModeOption extends RemoteScanListTypeOptions {

    public ExposureModeOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "auto", "text", "text_printed_photo", "printed_photo", "text_photo", "photo", "map" };
        // The seven getString calls follow fullKeys one for one, so "text_printed_photo" at index
        // 2 gets ExposureMode_text_printed_photo. Adding a mode means adding it to both arrays at
        // the same place.
        fullValues = new String[] { context.getString(R.string.ExposureMode_auto),
                context.getString(R.string.ExposureMode_text),
                context.getString(R.string.ExposureMode_text_printed_photo),
                context.getString(R.string.ExposureMode_printed_photo),
                context.getString(R.string.ExposureMode_text_photo),
                context.getString(R.string.ExposureMode_photo),
                context.getString(R.string.ExposureMode_map) };
        defaultKey = "auto";
    }
}
