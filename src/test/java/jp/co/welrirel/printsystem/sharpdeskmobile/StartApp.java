/*
 * Each pass of the loop builds the activity named by the current intent, runs the main looper, and
 * photographs the window and any new dialog. It then clicks the dialog's positive button if asked,
 * and follows whatever activity the current one started. The loop ends when no further activity is
 * started. snap forces a layout on views that were never sized and numbers each file in the order
 * it was taken.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command of the README: launches the manifest's launcher activity in Robolectric, lets
 * the main looper run, and writes a PNG of each screen and dialog shown to target/screens/.
 * With -Dstart.agree=true the licence dialog is answered with its positive button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Relative to the working directory of the test run. The shot counter prefixes each file so
     * the files sort in the order they were taken.
     */
    private final File out = new File("target/screens");
    private int shot;

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Creates the folder if it is missing. FileOutputStream overwrites any earlier file with
        // the same name.
        out.mkdirs();
        // Runs whenever the property test.printers is set, whatever its value.
        if (System.getProperty("test.printers") != null) {
            // on the test hosts (README): Wi-Fi connected, with wlan0's address
            TestHosts.connectWifi("test-hosts");
        }
        Application app = RuntimeEnvironment.getApplication();
        // Null when the package has no launcher activity, in which case the loop never runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // True only when the property equals "true", ignoring case.
        boolean agree = Boolean.getBoolean("start.agree");
        // Remembers the dialog already clicked, so the same dialog found again after the next
        // activity is neither photographed nor clicked a second time.
        Dialog answered = null;
        while (intent != null) {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() drives the activity through create, start, resume and visible, so the window
            // has content before the shot.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs the tasks posted so far, so that views and dialogs shown from them are present.
            shadowOf(Looper.getMainLooper()).idle();
            snap(activity.getWindow().getDecorView(), type.getSimpleName());
            // Returns the most recently created dialog, which may belong to an earlier activity,
            // hence the isShowing and answered checks.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog != answered) {
                snap(dialog.getWindow().getDecorView(), type.getSimpleName() + "-dialog");
                if (agree && dialog instanceof AlertDialog) {
                    answered = dialog;
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
            // Advances the main looper clock by three seconds, so tasks posted with delays of up
            // to three seconds run before the next started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Takes the next intent from this activity's queue of started activities, and null
            // ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private void snap(View view, String name) throws Exception {
        // A view that has never been laid out is measured at most the screen width, with its
        // height left free, and then laid out at that size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int width = view.getResources().getDisplayMetrics().widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Math.max keeps each side at least 1, because createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, a dialog taken as the third shot is written as "03-" + the activity's
        // simple name + "-dialog.png".
        File file = new File(out, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + file);
    }
}
