/*
 * Lists the six scan resolutions as text keys, with a label for each taken from string resources
 * and 300 as the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 解像度オプション
 */
public class ResolutionOption extends RemoteScanListTypeOptions {

    public ResolutionOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        // Each label sits at the same index as its key, so index 3 pairs "300" with
        // Resolution_300. A new resolution has to be added to both arrays at the same position.
        fullKeys = new String[] { "100", "150", "200", "300", "400", "600" };
        fullValues = new String[] { context.getString(R.string.Resolution_100),
                context.getString(R.string.Resolution_150),
                context.getString(R.string.Resolution_200),
                context.getString(R.string.Resolution_300),
                context.getString(R.string.Resolution_400),
                context.getString(R.string.Resolution_600) };
        defaultKey = "300";
    }
}
