/*
 * Follows an NFC tag read from outside the app through to the print preview. The test marks the
 * licence as agreed, puts the phone on Wi-Fi and starts a printer at the third test address. It
 * builds the tag with the data type of the manifest filter declared for NFCAcceptedDialogActivity.
 * That activity starts a relaunch intent, which is built as a second activity. Choosing print in
 * its chooser leads, once background work ends, to the preview, and the printer is stored under
 * its MAC address.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RadioButton;

import java.io.Closeable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.TestHosts;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2NfcFilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

/** An NFC tag read while the app is closed: Android starts the app's NDEF_DISCOVERED activity. */
@RunWith(RobolectricTestRunner.class)
public class NfcTagReadTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

    @Test
    public void aTagReadOutsideTheAppLeadsToPrinting() throws Exception {
        // Preset before any activity is built. apply changes the in-memory preferences at once, so
        // the activities read these values.
        pref.edit().putBoolean("isAgreeEULA", true).putBoolean("isConvertedTo1_1", true).apply();
        TestHosts.connectWifi("Home");
        String ip = TestHosts.printerAddresses().get(2);
        // the type of the app's NDEF_DISCOVERED filter, as Android matches a tag against it
        String type = shadowOf(app.getPackageManager()).getIntentFiltersForActivity(
                new ComponentName(app, NFCAcceptedDialogActivity.class)).get(0).getDataType(0);
        // The address uses index 2, as printer(2) below does, so the payload points at the printer
        // that is actually started.
        String payload = "{\"wifi\":{\"ssid\":\"Floor2\",\"password\":\"secret-key\",\"authType\":\"WPA2\"},"
                + "\"mfp\":{\"ipAddress\":\"" + ip + "\"}}";
        // try-with-resources stops the printers and releases the machine-wide lock startPrinters
        // holds, even when an assertion fails.
        try (Closeable printers = TestHosts.startPrinters(
                TestHosts.printer(2, "model=MX-9", "location=Floor 2", "mac=00:00:5e:00:53:09"))) {
            Intent tag = TestHosts.nfcTag(type, payload, 2).setClass(app, NFCAcceptedDialogActivity.class);
            NFCAcceptedDialogActivity reader = Robolectric.buildActivity(NFCAcceptedDialogActivity.class, tag).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // it starts itself again in a task of its own, the payload in hand
            Intent relaunch = shadowOf(reader).getNextStartedActivity();
            NFCAcceptedDialogActivity task = Robolectric.buildActivity(NFCAcceptedDialogActivity.class, relaunch).setup().get();

            // the NFC-action setting is "ask": the chooser
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            ((RadioButton) chooser.findViewById(R.id.ctr_radio_print)).setChecked(true);
            chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent[] next = new Intent[1];
            // The one-element array lets the lambda keep the intent it finds. runUntil keeps
            // idling the main looper while work on other threads goes on, and fails after a
            // minute.
            TestHosts.runUntil(() -> (next[0] = shadowOf(task).getNextStartedActivity()) != null, 60000);

            assertEquals(V2NfcFilePrintPreviewActivity.class.getName(), next[0].getComponent().getClassName());
            ParcelablePrinterData printer = next[0].getParcelableExtra(NFCAcceptedDialogActivity.EXTRA_NFC_PRINTERDATA);
            assertEquals("MX-9(Floor 2)", printer.getName());
            assertEquals(ip, printer.getIpAddress());
            // Index 0 means the printer found at the payload's address became the first stored
            // entry, keyed by its MAC address.
            assertEquals(0, new PrinterDataManager(pref).getPrinterIndexForKey("00:00:5e:00:53:09"));
        }
    }
}
