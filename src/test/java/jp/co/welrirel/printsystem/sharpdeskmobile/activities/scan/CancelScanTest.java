/*
 * Drives the remote scan screen against a ScanHost whose panel state the test sets. It cancels a
 * scan while waiting for a busy MFP, at the confirmation, and while scanning, and it clears a jam
 * so the scan can resume or be cancelled. After each cancellation, assertReleased polls the host's
 * status properties until the session is empty and the device context reads false. Each test must
 * call open first, because open creates the host that tearDown closes.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.alert;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Properties;
import java.util.function.Predicate;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * Job 5 and 6: a scan cancelled at each stage leaves the MFP free (no UI session, no device
 * context, the job cancelled); a jammed scan resumes once the jam is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelScanTest {

    private ScanHost host;
    private ScanStartActivity scan;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Settings reach the host as key=value strings such as "scan.warmup=60000". The profile is
     * written before the screen is built, and the wait for a non-empty file-format summary makes
     * sure the options are loaded before anything is tapped.
     */
    private void open(String... settings) throws Exception {
        host = new ScanHost(settings);
        ScanHost.profile(true, true);
        scan = Robolectric.buildActivity(ScanStartActivity.class).setup().get();
        TextView format = scan.findViewById(R.id.remotescanstart_view_fileformatui);
        until("the options summary", () -> format.getText().length() > 0);
    }

    /**
     * A failed status read counts as the condition not being met yet, so until keeps polling
     * instead of failing the test.
     */
    private void untilPrinter(String what, Predicate<Properties> condition) {
        until(what, () -> {
            try {
                return condition.test(host.status());
            } catch (IOException e) {
                return false;
            }
        });
    }

    /**
     * Both conditions are polled rather than read once, because release can finish after the
     * cancel click has returned.
     */
    private void assertReleased() {
        untilPrinter("the MFP to be released", p -> "".equals(p.getProperty("session")));
        untilPrinter("the device context to end", p -> "false".equals(p.getProperty("context")));
    }

    @Test
    public void cancelWhileWaitingForTheMfp() throws Exception {
        open();
        // A busy panel makes the app report not ready. The host's call log must show
        // SetDeviceContext:RemoteScanNotReady before the wait dialog is cancelled with its
        // negative button.
        host.panel("busy");
        scan.findViewById(R.id.RemoteScanStart1).performClick();
        untilPrinter("the MFP to answer not ready", p -> p.getProperty("calls").contains("SetDeviceContext:RemoteScanNotReady"));
        until("the wait dialog", () -> ScanHost.showing() instanceof ProgressDialog);
        ((ProgressDialog) ScanHost.showing()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertReleased();
    }

    @Test
    public void cancelAtTheConfirmation() throws Exception {
        open();
        scan.findViewById(R.id.RemoteScanStart1).performClick();
        alert(scan, R.string.MSG_REMOTESCAN_CONFIRM).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertReleased();
        // Cancelling at the confirmation must release the MFP without any ExecuteJob call in the
        // log.
        assertFalse(host.status().getProperty("calls").contains("ExecuteJob"));
    }

    @Test
    public void cancelWhileScanning() throws Exception {
        // A 60-second warm-up keeps the job QUEUED long enough to cancel it. The dialog is matched
        // by its MSG_REMOTESCAN_DOING message, so that the cancel hits the scanning dialog and not
        // some other progress dialog.
        open("scan.warmup=60000");
        scan.findViewById(R.id.RemoteScanStart1).performClick();
        alert(scan, R.string.MSG_REMOTESCAN_CONFIRM).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilPrinter("the job", p -> "QUEUED".equals(p.getProperty("status")));
        until("the scanning dialog", () -> ScanHost.showing() instanceof ProgressDialog
                && scan.getString(R.string.MSG_REMOTESCAN_DOING).equals(String.valueOf(
                        org.robolectric.Shadows.shadowOf((ProgressDialog) ScanHost.showing()).getMessage())));
        ((ProgressDialog) ScanHost.showing()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertReleased();
        // Besides the release, the host's job must end up CANCELED, not FINISHED.
        assertEquals("CANCELED", host.status().getProperty("status"));
    }

    @Test
    public void jamThenResumeOrCancel() throws Exception {
        open();
        host.panel("jam");
        scan.findViewById(R.id.RemoteScanStart1).performClick();
        alert(scan, R.string.MSG_REMOTESCAN_CONFIRM).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog jam = alert(scan, R.string.MSG_REMOTESCAN_JAMED);
        // While the panel is jammed, the positive button of the jam alert stays disabled. Only the
        // host's clear state brings up MSG_REMOTESCAN_JAMCLEAR and enables it.
        assertFalse(jam.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        host.panel("clear");
        alert(scan, R.string.MSG_REMOTESCAN_JAMCLEAR);
        assertTrue(jam.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        jam.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(scan, R.string.MSG_SCAN_COMPLETE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Properties printer = host.status();
        // The resume must name the same job: the host records the id of the job it created and the
        // id that the resume call sent.
        assertEquals(printer.getProperty("job"), printer.getProperty("resume.jobid"));
        assertEquals("FINISHED", printer.getProperty("status"));

        // a second jam, cancelled from its dialog
        scan = Robolectric.buildActivity(ScanStartActivity.class).setup().get();
        // A new screen is built for the second jam, and the jam is set before the options summary
        // loads. The negative button of the jam alert cancels the job and releases the MFP.
        host.panel("jam");
        until("the options summary", () -> ((TextView) scan.findViewById(R.id.remotescanstart_view_fileformatui)).getText().length() > 0);
        scan.findViewById(R.id.RemoteScanStart1).performClick();
        alert(scan, R.string.MSG_REMOTESCAN_CONFIRM).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(scan, R.string.MSG_REMOTESCAN_JAMED).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertReleased();
        assertEquals("CANCELED", host.status().getProperty("status"));
    }
}
