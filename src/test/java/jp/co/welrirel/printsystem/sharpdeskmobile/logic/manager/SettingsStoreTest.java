/*
 * Saves a ProfileData and several printers to the "SharpdeskM" preferences, then reads them back
 * through new ProfileData and PrinterDataManager objects, so every value has to survive storage.
 * The tests cover a new profile's defaults, refusal of duplicate printers, default ports and the
 * excluded-printer count. They also check that reordering, editing and deleting through one
 * manager leave memory and storage in the same order.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile and the printer registry survive a round trip through the app's preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final SharedPreferences pref =
            RuntimeEnvironment.getApplication().getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

    @Test
    public void profileRoundTrip() {
        // A profile never saved reads "Mobile" as its search string and empty strings for unset
        // text fields.
        ProfileData fresh = new ProfileData(pref, "Mobile");
        assertEquals("Mobile", fresh.getserchString());
        assertEquals("", fresh.getjobName());
        assertEquals("", fresh.getmailSettingPortNumber());

        fresh.setisMfpAutoSelect(true);
        fresh.setcommunityString("private\nlab");
        fresh.setsendJobTimeout(120);
        fresh.setNfcAction(3);
        fresh.setprofileName("Phone");
        // setProfileData writes the values. Without it, the next ProfileData would read only
        // defaults.
        fresh.setProfileData(pref);

        ProfileData read = new ProfileData(pref, "Mobile");
        assertTrue(read.getisMfpAutoSelect());
        // PrinterDataManager and DeviceSelectActivity read this flag by its key
        assertTrue(pref.getBoolean("profile_isMfpAutoSelect", false));
        assertEquals("private\nlab", read.getcommunityString());
        assertEquals(120, read.getsendJobTimeout());
        assertEquals(3, read.getNfcAction());
        assertEquals("Phone", read.getprofileName());
    }

    @Test
    public void printerRoundTrip() {
        ParcelablePrinterData found = new ParcelablePrinterData();
        found.setId("00:11:22:33:44:55");
        found.setIpAddress("192.0.2.7");
        // The name contains a quote, comma, tab and newline, and the stored form must keep all of
        // them intact.
        found.setName("MFP \"A\",\tfloor 2\nwest");
        found.setModelName("Model X");
        found.setRemoteScanPort("10080");
        found.setIsCapableRemoteScan(true);
        PrinterData manual = new PrinterData();
        manual.setId("192.0.2.8");
        manual.setipAdd("192.0.2.8");
        manual.setisExcludeMfp(true);

        PrinterDataManager manager = new PrinterDataManager(pref);
        // A found printer is converted with toPrinterData. The second add of the same manual
        // printer returns false.
        assertTrue(manager.add(pref, found.toPrinterData()));
        assertTrue(manager.add(pref, manual));
        assertFalse(manager.add(pref, manual));

        PrinterDataManager read = new PrinterDataManager(pref);
        assertEquals(2, read.countPrinterData());
        PrinterData first = read.getPrinterForIndex(0);
        // The model name is stored as remarks. A found printer is stored as always on and
        // auto-added.
        assertEquals(found.getName(), first.getnameWithoutPrefix());
        assertEquals("Model X", first.getremarks());
        assertEquals("10080", first.getremoteScanPort());
        assertTrue(first.getIsCapableRemoteScan());
        assertTrue(first.getIsAlwaysOn());
        assertTrue(first.isAutoAddPrinter());
        PrinterData second = read.getPrinterForIndex(1);
        assertFalse(second.isAutoAddPrinter());
        assertTrue(second.getisExcludeMfp());
        // A manual printer with no ports set gets FTP port 21 and raw port 9100.
        assertEquals("21", second.getport());
        assertEquals("9100", second.getrawport());
        // an excluded printer is left out of the shown list
        assertEquals(1, read.countPrinterDataInclude());
    }

    @Test
    public void printerEditedAndDeletedAfterReorderingKeepsTheOthers() {
        PrinterDataManager manager = new PrinterDataManager(pref);
        for (String address : new String[] {"192.0.2.1", "192.0.2.2", "192.0.2.3"}) {
            PrinterData printer = new PrinterData();
            printer.setId(address);
            printer.setipAdd(address);
            assertTrue(manager.add(pref, printer));
        }
        // the first printer is dragged last, then renamed, and the second deleted, on the same manager
        assertTrue(manager.update(pref, 1, 3));
        int moved = manager.getPrinterIndexForKey("192.0.2.1");
        PrinterData edited = manager.getPrinterForIndex(moved);
        edited.setName("Front desk");
        assertTrue(manager.update(pref, moved + 1, edited));
        assertTrue(manager.delete(pref, manager.getPrinterIndexForKey("192.0.2.2") + 1));

        PrinterDataManager read = new PrinterDataManager(pref);
        assertEquals("192.0.2.3,192.0.2.1", ids(read));
        // The manager that made the changes must agree with the one freshly read from storage.
        assertEquals(ids(read), ids(manager));
        assertEquals("Front desk", read.getPrinterForIndex(1).getName());
    }

    /**
     * Joins the printer ids with commas, in list order.
     */
    private static String ids(PrinterDataManager manager) {
        StringBuilder s = new StringBuilder();
        for (PrinterData printer : manager.get()) {
            s.append(s.length() > 0 ? "," : "").append(printer.getId());
        }
        return s.toString();
    }
}
