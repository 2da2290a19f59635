/*
 * Tests the scan that is sent from the MFP's own panel. The app adds an address entry for the
 * phone to the host's address book and waits while the user sends from the panel. It then removes
 * the entry and opens a preview of the received file. The host's status lists entries as
 * properties named entry.<name>.<field>. The second test first posts an old entry under the same
 * name, then checks that it is overwritten after the update confirmation and removed when the wait
 * is cancelled.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.alert;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Properties;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/** Job 2: the phone enters itself in the MFP's address book, the scan is sent from the MFP's panel. */
@RunWith(RobolectricTestRunner.class)
public class PanelScanTest {

    private ScanHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void scanFromThePanelToThePhone() throws Exception {
        host = new ScanHost();
        ScanHost.profile(false, true);
        // Only this test grants the write-storage permission, and it is the one that receives a
        // file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScanStartActivity scan = Robolectric.buildActivity(ScanStartActivity.class).setup().get();

        scan.findViewById(R.id.ScanStart1).performClick();
        alert(scan, R.string.MSG_SCAN_CONFIRM).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the app waits with its address entry in the MFP's address book
        until("the address entry", () -> {
            try {
                return host.status().getProperty("entry.Test phone.ggt_textbox(10)") != null;
            } catch (Exception e) {
                return false;
            }
        });
        Properties printer = host.status();
        assertEquals("4687", printer.getProperty("entry.Test phone.ggt_textbox(10)"));

        alert(scan, R.string.MSG_WAIT_SCAN);
        // The panel send names the entry URL-encoded, as the %20 in place of the space in "Test
        // phone" shows.
        host.sendFromPanel("Test%20phone");
        alert(scan, R.string.MSG_SCAN_COMPLETE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the profile says to remove the entry afterwards
        assertNull(host.status().getProperty("entry.Test phone.ggt_textbox(4)"));

        // The preview is started once the file has arrived. Its data path names a folder that must
        // hold exactly one file whose name ends in "-pdf".
        until("the preview", () -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent preview = shadowOf(scan).getNextStartedActivity();
        assertEquals(ScanPreviewPagerActivity.class.getName(), preview.getComponent().getClassName());
        File[] received = new File(preview.getData().getPath()).listFiles();
        assertEquals(1, received.length);
        assertTrue(received[0].getName().endsWith("-pdf"));
    }

    @Test
    public void anEntryLeftFromBeforeIsOverwritten() throws Exception {
        host = new ScanHost();
        ScanHost.profile(false, true);
        // An entry with the same name and different values is posted first, so the app finds it
        // and asks whether to update it.
        host.post("/addressentry_desktop_nst.html", "ggt_textbox(4)=Test+phone&ggt_textbox(9)=old&ggt_textbox(10)=21");
        ScanStartActivity scan = Robolectric.buildActivity(ScanStartActivity.class).setup().get();

        scan.findViewById(R.id.ScanStart1).performClick();
        alert(scan, R.string.MSG_SCAN_CONFIRM).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(scan, R.string.MSG_UPDATE_CONFIRM).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the entry to be overwritten", () -> {
            try {
                return "4687".equals(host.status().getProperty("entry.Test phone.ggt_textbox(10)"));
            } catch (Exception e) {
                return false;
            }
        });
        // cancelling the wait still removes the entry
        alert(scan, R.string.MSG_WAIT_SCAN).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        alert(scan, R.string.MSG_SCAN_CANCEL);
        assertNull(host.status().getProperty("entry.Test phone.ggt_textbox(4)"));
    }
}
