/*
 * Tests NfcConnectionDialogActivity both as the printer list opens it and as it is started
 * directly. openFrom clicks the list's NFC button and builds the dialog from the intent started
 * for result. returnResult feeds the dialog's result code and intent back to the list, and stored
 * printers are checked only after that. The NFC and QR tests start a printer with TestHosts and
 * read its name, address and flags back from preferences. The other two tests cover picking a
 * stored printer and a tag whose payload is not connection data.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.view.SurfaceView;

import java.io.Closeable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.TestHosts;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSelectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

/** Registering a printer from an NFC tag or a QR code (the printer list's NFC button). */
@RunWith(RobolectricTestRunner.class)
public class NfcConnectionDialogTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

    /**
     * Builds the JSON a tag or QR code carries. The password is fixed; ssid, authType, apInfo,
     * alwaysAp and the printer address vary by test.
     */
    private static String payload(String ssid, String auth, String apInfo, String alwaysAp, String ip) {
        return "{\"wifi\":{\"ssid\":\"" + ssid + "\",\"password\":\"secret-key\",\"authType\":\"" + auth
                + "\",\"apInfo\":\"" + apInfo + "\",\"alwaysAp\":\"" + alwaysAp + "\"},\"mfp\":{\"ipAddress\":\"" + ip + "\"}}";
    }

    /** The dialog the printer list opens with its NFC button. */
    private static ActivityController<NfcConnectionDialogActivity> openFrom(DeviceSelectActivity list) {
        list.findViewById(R.id.DeviceMenue5).performClick();
        // The dialog is built from exactly the intent the list started for result, so it gets the
        // extras the list chose.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(NfcConnectionDialogActivity.class, started).setup();
    }

    /** Hands the dialog's result back to the printer list, as Android does when it finishes. */
    private static void returnResult(DeviceSelectActivity list, Activity dialog) {
        ShadowActivity result = shadowOf(dialog);
        // The dialog's own start intent is passed as the request. The list then handles the code
        // and data as it would from a finished activity.
        shadowOf(list).receiveResult(dialog.getIntent(), result.getResultCode(), result.getResultIntent());
    }

    @Test
    public void registersThePrinterOfAnNfcTag() throws Exception {
        TestHosts.nfcOn();
        TestHosts.joinWifi("Home");
        // While absent names PrinterAP, WifiHost does not join it when the app enables that
        // network, so the phone is left without the access point.
        TestHosts.WifiHost.absent = "PrinterAP";
        String ip = TestHosts.printerAddresses().get(0);
        try (Closeable printers = TestHosts.startPrinters(
                TestHosts.printer(0, "model=MX-5", "location=Lobby", "mac=00:00:5e:00:53:05"))) {
            DeviceSelectActivity list = Robolectric.setupActivity(DeviceSelectActivity.class);
            ActivityController<NfcConnectionDialogActivity> dialog = openFrom(list);
            // the tag matches the type the dialog registered for
            String type = shadowOf(NfcAdapter.getDefaultAdapter(app)).getFilters()[0].getDataType(0);
            // Pausing, delivering the tag through newIntent and resuming is how a foreground
            // activity receives an NFC intent. The type comes from the adapter's dispatch filter,
            // so the tag matches it.
            dialog.pause().newIntent(TestHosts.nfcTag(type, payload("PrinterAP", "NONE", "", "", ip), 1)).resume();
            // the phone has left Home, but the printer's access point is not there yet: the app waits
            WifiManager wifi = app.getSystemService(WifiManager.class);
            // Waits until the app has enabled some network; WifiHost does not join it, because
            // PrinterAP is absent.
            TestHosts.runUntil(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 60000);
            // Then gives the dialog two seconds of wall time in which it must not finish. runUntil
            // ends early only if it does finish, and the next assert catches that.
            long waited = System.currentTimeMillis() + 2000;
            TestHosts.runUntil(() -> dialog.get().isFinishing() || System.currentTimeMillis() > waited, 60000);
            assertFalse(dialog.get().isFinishing());
            // With absent cleared, joinWifi sends the sticky NETWORK_STATE_CHANGED broadcast for
            // PrinterAP that the waiting app can act on.
            TestHosts.WifiHost.absent = null;
            TestHosts.joinWifi("PrinterAP");
            TestHosts.runUntil(() -> dialog.get().isFinishing(), 60000);

            // The connection now reports PrinterAP, in the quoted form WifiInfo returns.
            assertEquals("\"PrinterAP\"", wifi.getConnectionInfo().getSSID());
            // an open network is joined without a WEP key
            assertNull(shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).wepKeys[0]);

            returnResult(list, dialog.get());
            PrinterDataManager stored = new PrinterDataManager(pref);
            // The entry is found by MAC address, and its name joins the model and location as
            // model(location).
            PrinterData printer = stored.getPrinterForIndex(stored.getPrinterIndexForKey("00:00:5e:00:53:05"));
            assertEquals("MX-5(Lobby)", printer.getName());
            assertEquals(ip, printer.getipAdd());
        }
    }

    @Test
    public void registersThePrinterOfAQrCode() throws Exception {
        // QR path: there is no NFC, only a back camera with autofocus and camera permission, and
        // Wi-Fi is set to Home without any broadcast.
        TestHosts.cameraOn();
        TestHosts.connectWifi("Home");
        String ip = TestHosts.printerAddresses().get(1);
        try (Closeable printers = TestHosts.startPrinters(
                TestHosts.printer(1, "model=MX-6", "location=Lab", "mac=00:00:5e:00:53:06"))) {
            DeviceSelectActivity list = Robolectric.setupActivity(DeviceSelectActivity.class);
            NfcConnectionDialogActivity dialog = openFrom(list).get();
            dialog.findViewById(R.id.btnDialogCamera).performClick();
            // The camera button opens the preview. createSurface then calls the surfaceCreated
            // callbacks the app registered. showQrCode needs the camera the app opened through
            // CameraHost, so it comes after this.
            TestHosts.createSurface((SurfaceView) dialog.findViewById(R.id.dialogDisplayCamera));
            // the printer's own access point, which is not always on
            TestHosts.CameraHost.showQrCode(payload("MX-6-AP", "WPA2", "SELF", "NO", ip));
            // Finishing the dialog marks the end of registration, which is done on other threads
            // while runUntil idles the main looper.
            TestHosts.runUntil(dialog::isFinishing, 60000);

            returnResult(list, dialog);
            PrinterDataManager stored = new PrinterDataManager(pref);
            PrinterData printer = stored.getPrinterForIndex(stored.getPrinterIndexForKey("00:00:5e:00:53:06"));
            assertEquals("MX-6(Lab)", printer.getName());
            // alwaysAp NO in the payload gives a printer that is not flagged always on. The latest
            // dialog shown must carry the message for using a printer without registration.
            assertFalse(printer.getIsAlwaysOn());
            assertEquals(app.getString(R.string.mfp_manage_can_use_mfp_without_registration),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        }
    }

    @Test
    public void aStoredPrinterCanBePickedWhenOneIsNeeded() {
        // No printers or Wi-Fi are needed here. One printer is stored directly, and the dialog is
        // started with the PRINT and NEED_MFP flags combined by bitwise OR.
        PrinterData stored = new PrinterData();
        stored.setId("00:00:5e:00:53:07");
        stored.setName("MX-7");
        new PrinterDataManager(pref).add(pref, stored);
        Intent intent = new Intent(app, NfcConnectionDialogActivity.class).putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT,
                NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NEED_MFP);
        NfcConnectionDialogActivity dialog = Robolectric.buildActivity(NfcConnectionDialogActivity.class, intent).setup().get();

        dialog.findViewById(R.id.dialog_mfp_select_button).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The stored printer is expected at item 1 of the choice list. Picking it must end the
        // dialog with RESULT_OK, RETURNTYPE_SELECTEDID and the printer's id.
        shadowOf(choice).clickOnItem(1);

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID,
                result.getIntExtra(NfcConnectionDialogActivity.EXTRA_RETURNTYPE, 0));
        assertEquals("00:00:5e:00:53:07", result.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID));
    }

    @Test
    public void aTagWithoutConnectionDataShowsItsAlert() throws Exception {
        TestHosts.nfcOn();
        Intent intent = new Intent(app, NfcConnectionDialogActivity.class);
        ActivityController<NfcConnectionDialogActivity> dialog = Robolectric.buildActivity(NfcConnectionDialogActivity.class, intent).setup();
        String type = shadowOf(NfcAdapter.getDefaultAdapter(app)).getFilters()[0].getDataType(0);
        // The payload is plain text rather than JSON, so no printer or Wi-Fi is needed to reach
        // the invalid-payload alert.
        dialog.pause().newIntent(TestHosts.nfcTag(type, "MX-8, room 12", 1)).resume();
        // ProgressDialog is a subclass of AlertDialog, so the wait skips any progress dialog until
        // a plain alert is the latest one.
        TestHosts.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 30000);
        assertEquals(app.getString(R.string.alert_message_invalid_nfcpayload),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
