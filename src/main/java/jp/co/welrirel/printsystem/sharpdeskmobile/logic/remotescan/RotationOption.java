/*
 * Lists no rotation and the three quarter turns as keys, with labels from string resources, and no
 * rotation as the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 回転オプション
 */
public class RotationOption extends RemoteScanListTypeOptions {

    public RotationOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        // Each key is matched by index to the Rotation_ string of the same name in the array that
        // follows.
        fullKeys = new String[] { "rot_off", "rot_90", "rot_180", "rot_270" };
        fullValues = new String[] { context.getString(R.string.Rotation_rot_off),
                context.getString(R.string.Rotation_rot_90),
                context.getString(R.string.Rotation_rot_180),
                context.getString(R.string.Rotation_rot_270) };
        defaultKey = "rot_off";
    }
}
