package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import jp.co.welrirel.printsystem.sharpdeskmobile.TestHosts;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * The scan tests' surroundings (TestHosts): a stand-in printer at the first test printer address,
 * stored in the app as its selected scanner, Wi-Fi on, and a main looper run while the app's
 * threads talk to the printer.
 */
final class ScanHost implements Closeable {

    final String address;
    private final Closeable printer;

    /** Starts the stand-in printer with its standard settings, changed by "key=value" ones. */
    ScanHost(String... settings) throws Exception {
        Properties p = TestHosts.printer(0, settings);
        address = p.getProperty("address");
        printer = TestHosts.startPrinters(p);
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sp = context.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        PrinterData data = new PrinterData();
        data.setId("scanner-1");
        data.setName("Stand-in MFP");
        data.setipAdd(address);
        data.setisCapableRemoteScan(true);
        data.setremoteScanPort(p.getProperty("remotescan.port"));
        data.setisAlwaysOn(true);
        PrinterDataManager manager = new PrinterDataManager(sp);
        manager.add(sp, data);
        manager.setSelectedPrinter(sp, data.getId(), "");
        TestHosts.connectWifi("Office");
    }

    static void profile(boolean remote, boolean deleteEntry) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sp = context.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        ProfileData profile = new ProfileData(sp, "Mobile");
        profile.setisSetupScannerFromTerminalside(remote);
        profile.setisDelete(deleteEntry);
        profile.setprofileName("Test phone");
        profile.setProfileData(sp);
    }

    /** The printer's state (GET /panel/status). */
    Properties status() throws IOException {
        Properties p = new Properties();
        for (String line : get("/panel/status").split("\n")) {
            int eq = line.indexOf('=');
            p.setProperty(line.substring(0, eq), line.substring(eq + 1));
        }
        return p;
    }

    /** A panel action: "jam", "clear", "busy", "original?feeder=..". */
    void panel(String action) throws IOException {
        post("/panel/" + action, "");
    }

    /**
     * Sends a scan from the panel to an address entry; the phone starts its FTP server beside its wait
     * message, so the panel tries again until the phone takes the scan.
     */
    void sendFromPanel(String entry) {
        until("the panel's send to " + entry, () -> {
            try {
                return postAnswer("/panel/send?entry=" + entry, "") == 200;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** POSTs a form to the printer's web side. */
    void post(String path, String form) throws IOException {
        int answer = postAnswer(path, form);
        if (answer != 200) {
            fail(path + ": " + answer);
        }
    }

    private int postAnswer(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        int answer = c.getResponseCode();
        c.disconnect();
        return answer;
    }

    private String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + path).openConnection();
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        printer.close();
    }

    /** Runs the main looper until the condition holds (the app's threads work meanwhile). */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                fail("timed out waiting for " + what + (d == null ? "" : " (last alert: " + shadowOf(d).getMessage() + ")"));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits for an alert dialog showing the given message (up to its first argument) and returns it. */
    static AlertDialog alert(Activity activity, int message) {
        String text = activity.getString(message).replaceAll("%.*", "");
        until("\"" + text + "\"", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog shown last, if it is still showing. */
    static Dialog showing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }
}
