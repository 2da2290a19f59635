/*
 * Adds a second printer without remote scan beside the scanner that ScanHost stores, then drives
 * the start screen's scanner picker. Picking switches between the remote layout (RemoteScanStart
 * ids) and the panel layout (ScanStart ids). The test also toggles remote mode off and on, opens
 * Wi-Fi settings, and checks that the picker's first row starts the NFC dialog. pick clicks a row
 * in the latest alert and idles the main looper, so each switch applies before the next view
 * lookup.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

/** Job 6: choose the scanner, switch between the remote and the panel layout, open Wi-Fi settings. */
@RunWith(RobolectricTestRunner.class)
public class ScannerChoiceTest {

    /**
     * Each test must assign this, because tearDown closes it unconditionally.
     */
    private ScanHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private static void pick(int item) {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chooseScannerSwitchModeAndOpenWifiSettings() throws Exception {
        host = new ScanHost();
        ScanHost.profile(true, true);
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        // Never marked as capable of remote scan, so choosing it brings up the panel layout; it
        // shares the scanner's address.
        PrinterData plain = new PrinterData();
        plain.setId("printer-2");
        plain.setName("Print only");
        plain.setipAdd(host.address);
        plain.setisAlwaysOn(true);
        new PrinterDataManager(sp).add(sp, plain);

        ScanStartActivity scan = Robolectric.buildActivity(ScanStartActivity.class).setup().get();
        assertNotNull(scan.findViewById(R.id.RemoteScanStart1));

        // a scanner without remote scan gets the panel layout
        scan.findViewById(R.id.RemoteScanStart2).performClick();
        // Picker rows as used here: 0 reads a scanner over NFC, 1 is the scanner ScanHost stored,
        // 2 is "Print only".
        pick(2);
        assertNull(scan.findViewById(R.id.RemoteScanStart1));
        // The panel layout's scanner button shows the chosen printer's name in double quotes.
        assertEquals("\"Print only\"", ((Button) scan.findViewById(R.id.ScanStart2)).getText().toString());

        // back to the stand-in, then switch remote mode off and on
        scan.findViewById(R.id.ScanStart2).performClick();
        pick(1);
        // Returning to the remote scanner rebuilds the remote layout later, so this waits for it
        // rather than only idling.
        until("the remote layout", () -> scan.findViewById(R.id.RemoteScanStart9) != null);
        // RemoteScanStart9 turns remote mode off and the panel layout shows at once; ScanStart3
        // turns it back on, and that layout appears only after waiting.
        scan.findViewById(R.id.RemoteScanStart9).performClick();
        assertNotNull(scan.findViewById(R.id.ScanStart1));
        scan.findViewById(R.id.ScanStart3).performClick();
        until("the remote layout", () -> scan.findViewById(R.id.RemoteScanStart1) != null);

        scan.findViewById(R.id.RemoteScanStart10).performClick();
        // RemoteScanStart10 only queues the system Wi-Fi settings action, which is checked by its
        // action string.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(scan).getNextStartedActivity().getAction());

        // the first row reads a scanner over NFC
        scan.findViewById(R.id.RemoteScanStart2).performClick();
        pick(0);
        Intent nfc = shadowOf(scan).getNextStartedActivity();
        assertEquals(NfcConnectionDialogActivity.class.getName(), nfc.getComponent().getClassName());
    }
}
