package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.app.Activity;

/**
 * Sharpdesk Mobile
 * SaveFilerActivity: saves received files into a folder the user picks.
 */
public class SaveFilerActivity extends Activity {

    /** Number of saves still running; the top menu resets it. */
    public static int taskCount = 0;
}
