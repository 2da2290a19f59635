/*
 * Sets one choice on each option screen that a summary row of the scan start screen opens. It
 * finishes each screen, hands its result back, and checks the row's summary text. It then runs a
 * scan and compares the ExecuteJob values the printer reports with those choices. Finally it
 * checks that a new start screen reloads the kept colour mode. The helpers all work on the scan
 * field, so it must be built before open, done or choose is called.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.alert;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Properties;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * Job 3: each option screen's choice shows in the summary, goes into ExecuteJob, and is kept for
 * the next scan once a scan succeeded.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanOptionsTest {

    /**
     * Each test must assign this, because tearDown closes it without a null check.
     */
    private ScanHost host;
    /**
     * The start screen that open and done click on and feed results back to.
     */
    private ScanStartActivity scan;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Opens the option screen behind a summary row. */
    private <T extends Activity> T open(int row, Class<T> screen) {
        // Clicking a row only queues an intent, so its class name is checked against the expected
        // screen before the screen is built from it.
        scan.findViewById(row).performClick();
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Finishes the screen with its Done button and hands its result to the scan screen. */
    private void done(Activity screen, int doneButton) {
        screen.findViewById(doneButton).performClick();
        // Lets anything the Done click posted run before the screen's result code is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's own intent stands in as the request, and the data intent is null, so the
        // start screen receives only the result code.
        shadowOf(scan).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
    }

    /** Picks the item with this label in the single-choice dialog the button opens. */
    private static void choose(Activity screen, int button, String label) {
        screen.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Walks the dialog's list items by label and clicks the first exact match; a label that is
        // not offered fails the test.
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    private String summary(int view) {
        return ((TextView) scan.findViewById(view)).getText().toString();
    }

    @Test
    public void choicesGoIntoTheJobAndAreKept() throws Exception {
        host = new ScanHost();
        ScanHost.profile(true, true);
        scan = Robolectric.buildActivity(ScanStartActivity.class).setup().get();
        // Waits until the printer's settable elements have filled in the summary before any option
        // screen is opened.
        until("the options summary", () -> "PDF".equals(summary(R.id.remotescanstart_view_fileformatui)));

        ColorModePropertyActivity color = open(R.id.RemoteScanStart3, ColorModePropertyActivity.class);
        color.findViewById(R.id.remotescanstart_colormodegrayscale).performClick();
        done(color, R.id.remotescanstart_colormodefinish);
        assertEquals("Grayscale", summary(R.id.remotescanstart_view_colormode));

        DocumentPropertyActivity document = open(R.id.RemoteScanStart4, DocumentPropertyActivity.class);
        choose(document, R.id.remotescanstart_originalsize, "A4");
        choose(document, R.id.remotescanstart_sendsize, "A5");
        done(document, R.id.remotescanstart_documentfinish);
        assertEquals("A4", summary(R.id.remotescanstart_view_originalsize));

        BothSidesPropertyActivity sides = open(R.id.RemoteScanStart5, BothSidesPropertyActivity.class);
        sides.findViewById(R.id.remotescanstart_bothsidesshortbinding).performClick();
        done(sides, R.id.remotescanstart_bothsidesfinish);
        assertEquals("2-sided (tablet)", summary(R.id.remotescanstart_view_duplexmode));

        RemoteScanFormatPropertyActivity format = open(R.id.RemoteScanStart6, RemoteScanFormatPropertyActivity.class);
        choose(format, R.id.remotescanstart_fileformat, "JPEG");
        done(format, R.id.remotescanstart_formatfinish);
        assertEquals("JPEG", summary(R.id.remotescanstart_view_fileformatui));

        ResolutionPropertyActivity resolution = open(R.id.RemoteScanStart7, ResolutionPropertyActivity.class);
        RadioGroup dpi = resolution.findViewById(R.id.remotescanstart_resolutiongroup);
        for (int i = 0; i < dpi.getChildCount(); i++) {
            // Clicks the radio child whose text matches exactly; if none matches, nothing is
            // clicked and the summary check below fails.
            if ("200×200 dpi".contentEquals(((TextView) dpi.getChildAt(i)).getText())) {
                dpi.getChildAt(i).performClick();
            }
        }
        done(resolution, R.id.remotescanstart_resolutionfinish);
        assertEquals("200×200 dpi", summary(R.id.remotescanstart_view_resolution));

        scan.findViewById(R.id.RemoteScanStart8).performClick();
        // This screen is opened by hand rather than through open, so its class is not checked.
        Intent othersIntent = shadowOf(scan).getNextStartedActivity();
        OthersPropertyActivity others = Robolectric.buildActivity(OthersPropertyActivity.class, othersIntent).setup().get();
        choose(others, R.id.remotescanstart_concentration, "Text");
        ((SeekBar) others.findViewById(R.id.remotescanstart_concentrationlevel)).setProgress(3);
        done(others, R.id.remotescanstart_othersfinish);

        scan.findViewById(R.id.RemoteScanStart1).performClick();
        alert(scan, R.string.MSG_REMOTESCAN_CONFIRM).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the completion alert so that the status holds this job's ExecuteJob values.
        alert(scan, R.string.MSG_SCAN_COMPLETE);
        Properties job = host.status();
        // Summary labels map to job values, for example "Grayscale" to "grayscale", "A4" to "a4",
        // and "2-sided (tablet)" to DuplexMode "duplex" with DuplexDir "tablet". JPEG sets both
        // FileFormat and Compression to "jpeg", and "200×200 dpi" becomes "200".
        assertEquals("grayscale", job.getProperty("execute.ColorMode"));
        assertEquals("a4", job.getProperty("execute.OriginalSize"));
        assertEquals("a5", job.getProperty("execute.SendSize"));
        assertEquals("duplex", job.getProperty("execute.DuplexMode"));
        assertEquals("tablet", job.getProperty("execute.DuplexDir"));
        assertEquals("jpeg", job.getProperty("execute.FileFormat"));
        assertEquals("jpeg", job.getProperty("execute.Compression"));
        assertEquals("200", job.getProperty("execute.Resolution"));
        assertEquals("text", job.getProperty("execute.ExposureMode"));
        assertEquals("4", job.getProperty("execute.ExposureLevel"));

        // kept for the next scan
        assertEquals("grayscale", RuntimeEnvironment.getApplication().getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE)
                .getString("remotescan_colorMode", ""));
        // Resets the shared session's colour mode, so the Grayscale shown on the new screen can
        // only come from the stored preference "remotescan_colorMode".
        RemoteScanSession.getInstance().setColorMode("auto");
        ScanStartActivity again = Robolectric.buildActivity(ScanStartActivity.class).setup().get();
        until("the kept colour mode", () -> "Grayscale".contentEquals(
                ((TextView) again.findViewById(R.id.remotescanstart_view_colormode)).getText()));
    }
}
