/*
 * Drives the printer list's search button under Robolectric against printers started by TestHosts.
 * It checks the message of the dialog the search ends with and what PrinterDataManager reads back
 * from the "SharpdeskM" preferences. Each test joins a Wi-Fi network, starts printers in
 * try-with-resources so they stop when the block ends, opens DeviceSelectActivity and calls
 * search. search clicks the button and polls until a new result dialog shows. One test covers
 * adding the printers that answer and repeating the search; the other covers community strings
 * taken from the profile and a device with no Wi-Fi address.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.io.Closeable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.TestHosts;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/** Searching the network for printers (the printer list's search button) on the test hosts. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSearchTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests read the search results back from this file, so its name and mode must match the
     * ones the activity stores under.
     */
    private final SharedPreferences pref = app.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

    @Test
    public void searchAddsThePrintersThatAnswer() throws Exception {
        // A Wi-Fi connection comes first; the second test shows that without a Wi-Fi address the
        // search ends in an address error instead.
        TestHosts.connectWifi("Office");
        try (Closeable printers = TestHosts.startPrinters(
                TestHosts.printer(0, "model=MX-1", "location=Room 7", "mac=00:00:5e:00:53:01"),
                TestHosts.printer(1, "model=MX-2", "location=Hall", "mac=00:00:5e:00:53:02"),
                // the same printer at a second address is listed once
                TestHosts.printer(2, "model=MX-2", "location=Hall", "mac=00:00:5e:00:53:02"))) {
            DeviceSelectActivity activity = Robolectric.setupActivity(DeviceSelectActivity.class);
            // Three printers answer, but only two MAC addresses are distinct, so the completion
            // message counts 2.
            assertEquals(app.getString(R.string.MSG_SEARCH_COMPLETE, 2), search(activity));
            PrinterDataManager stored = new PrinterDataManager(pref);
            assertEquals(2, stored.countPrinterData());
            // Stored printers are keyed by the MAC address the printer reports, so this key finds
            // the printer at the first test address.
            PrinterData first = stored.getPrinterForIndex(stored.getPrinterIndexForKey("00:00:5e:00:53:01"));
            // With no name given, the stored name is built as model(location), so MX-1 with
            // location Room 7 gives "MX-1(Room 7)".
            assertEquals("MX-1(Room 7)", first.getName());
            assertEquals(TestHosts.printerAddresses().get(0), first.getipAdd());

            // A second search over the same printers adds nothing new: it ends with the
            // update-only message, and the stored count stays at 2.
            assertEquals(app.getString(R.string.MSG_SEARCH_COMPLETE_UPDATEONLY), search(activity));
            assertEquals(2, new PrinterDataManager(pref).countPrinterData());
        }
    }

    @Test
    public void searchUsesTheTypedCommunitiesAndNeedsAWifiAddress() throws Exception {
        TestHosts.connectWifi("Office");
        try (Closeable printers = TestHosts.startPrinters(
                TestHosts.printer(0, "model=MX-3", "mac=00:00:5e:00:53:03", "snmp.community=office"))) {
            DeviceSelectActivity activity = Robolectric.setupActivity(DeviceSelectActivity.class);
            // This printer answers only to the community "office", so with the profile as it
            // starts the search finds nothing.
            assertEquals(app.getString(R.string.MSG_SEARCH_NOTHING), search(activity));

            // Communities are saved in the first search profile, one per line; "office" on the
            // second line is enough for the printer to be found.
            ProfileData profile = new ProfileData(pref, app.getString(R.string.profilesearch1st));
            profile.setcommunityString("lab\noffice");
            profile.setProfileData(pref);
            assertEquals(app.getString(R.string.MSG_SEARCH_COMPLETE, 1), search(activity));

            WifiManager wifi = app.getSystemService(WifiManager.class);
            // An empty WifiInfo leaves the device without a Wi-Fi address, and the search reports
            // that as an address error.
            shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
            assertEquals(app.getString(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR), search(activity));
        }
    }

    /** Presses the search button and returns the message the search ends with. */
    private static String search(DeviceSelectActivity activity) throws Exception {
        // The dialog already showing before the click is kept, so the wait below can tell it apart
        // from the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.DeviceMenue1).performClick();
        // Polls for up to 60000 ms for a newer AlertDialog that is showing; ProgressDialog extends
        // AlertDialog, so it is excluded so that a progress dialog is not taken for the result.
        TestHosts.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != before && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        }, 60000);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(result).getMessage().toString();
        // Pressing OK closes the result, so the next search call starts with no result dialog
        // open.
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }
}
