package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

/**
 * FTPホストの形式オプション
 */
public class FtpUrlTypeOption extends RemoteScanListTypeOptions {

    public FtpUrlTypeOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "host", "host_port" };
        // The device keys are never shown, so they serve as their own labels.
        fullValues = fullKeys;
        defaultKey = "host_port";
    }
}
