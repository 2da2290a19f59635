package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

/**
 * 転送プロトコルオプション
 */
public class TransferProtocolOption extends RemoteScanListTypeOptions {

    public TransferProtocolOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "ftp", "ftps" };
        // The device keys are never shown, so they serve as their own labels.
        fullValues = fullKeys;
        defaultKey = "ftp";
    }
}
