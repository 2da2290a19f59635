/*
 * Gives the yes/no options a two-entry list whose keys and labels are the same strings, with
 * "false" as the default key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

/**
 * "true"/"false" で指定するオプション(UseOCR, CorrectImageRotation, ExtractFileName)。
 */
public class RemoteScanBoolTypeOptions extends RemoteScanListTypeOptions {

    public RemoteScanBoolTypeOptions(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "true", "false" };
        fullValues = new String[] { "true", "false" };
        defaultKey = "false";
    }
}
