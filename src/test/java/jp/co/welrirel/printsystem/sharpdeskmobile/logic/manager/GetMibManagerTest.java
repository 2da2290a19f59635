/*
 * Starts two printers on the test hosts once for the whole class and queries them with
 * GetMibManager.getMib, checking how their answers become a ParcelablePrinterData. Printer 0
 * reports model, location, MAC address and FTP port. Printer 1 reports a Shift-JIS location, no
 * MAC address, and answers only the community "office".
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Closeable;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.printsystem.sharpdeskmobile.TestHosts;

/** getMib's mapping of a printer's answers, against stand-in printers on the test hosts. */
@RunWith(RobolectricTestRunner.class)
public class GetMibManagerTest {

    private static Closeable printers;

    @BeforeClass
    public static void startPrinters() throws Exception {
        printers = TestHosts.startPrinters(
                TestHosts.printer(0, "model=MX-1", "location=Room 7", "mac=00:11:22:33:44:55", "ftp.port=2121"),
                // a Japanese location, in the printer's Shift-JIS, reached with the community "office"
                TestHosts.printer(1, "model=MX-2", "location=\u4f1a\u8b70\u5ba4", "charset=2024", "snmp.community=office"));
    }

    @AfterClass
    public static void stopPrinters() throws Exception {
        printers.close();
    }

    private static InetAddress printer(int n) throws Exception {
        // n is the index given to TestHosts.printer when the printers were started.
        return InetAddress.getByName(TestHosts.printerAddresses().get(n));
    }

    @Test
    public void mapsModelNameAndPorts() throws Exception {
        // With the naming argument 0, the location goes in parentheses after the model; with 1,
        // the IP address does. Printer 0 sets no raw or remote-scan port, so 9100 and 10080 must
        // be defaults.
        ParcelablePrinterData byLocation = new GetMibManager().getMib(printer(0), "public", 0, true, "en");
        assertEquals("00:11:22:33:44:55", byLocation.getId());
        assertEquals("MX-1(Room 7)", byLocation.getName());
        assertEquals("MX-1", byLocation.getModelName());
        assertEquals("Room 7", byLocation.getLocation());
        assertEquals(printer(0).getHostAddress(), byLocation.getIpAddress());
        assertEquals("2121", byLocation.getFtpPort());
        assertEquals("9100", byLocation.getRawPort());
        assertEquals("10080", byLocation.getRemoteScanPort());

        ParcelablePrinterData byAddress = new GetMibManager().getMib(printer(0), "public", 1, true, "en");
        assertEquals("MX-1(" + printer(0).getHostAddress() + ")", byAddress.getName());
    }

    @Test
    public void readsWithTheProfileCommunitiesAndThePrinterCharset() throws Exception {
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        ProfileData profile = new ProfileData(pref, "Mobile");
        // The new profile's communities do not include "office", so printer 1 gives no answer and
        // getMib returns null.
        assertNull(new GetMibManager().getMib(printer(1), profile, "en"));

        // Communities form a newline-separated list. "lab" gets no answer from printer 1, yet the
        // lookup still succeeds through "office".
        profile.setcommunityString("lab\noffice");
        ParcelablePrinterData data = new GetMibManager().getMib(printer(1), profile, "en");
        assertNotNull(data);
        // The location must come out decoded from the printer's Shift-JIS.
        assertEquals("MX-2(\u4f1a\u8b70\u5ba4)", data.getName());
        // no MAC address answered: the address is the id
        assertEquals(printer(1).getHostAddress(), data.getId());
        // Printer 1 gives no FTP port, so the default 21 is expected.
        assertEquals("21", data.getFtpPort());
    }
}
