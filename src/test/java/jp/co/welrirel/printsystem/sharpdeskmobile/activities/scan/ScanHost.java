package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import standin.StandInPrinter;

/**
 * The scan tests' surroundings: a stand-in printer at the first test printer address
 * (-Dtest.printers, made by .ci/netns.sh), stored in the app as its selected scanner, Wi-Fi on,
 * and a main looper run while the app's threads talk to the printer.
 */
final class ScanHost implements Closeable {

    final String address;
    private StandInPrinter printer;
    private Process process;

    /** Starts the stand-in printer with its standard settings, changed by the given ones. */
    ScanHost(String... settings) throws Exception {
        String printers = System.getProperty("test.printers", "");
        if (printers.isEmpty()) {
            fail("no test printer address: run .ci/netns.sh (as root) before the tests");
        }
        address = printers.split(",")[0];
        Properties p = StandInPrinter.load("stubs/printer/standin.properties");
        p.setProperty("address", address);
        p.setProperty("jobs.dir", "target/standin-jobs");
        for (int i = 0; i + 1 < settings.length; i += 2) {
            p.setProperty(settings[i], settings[i + 1]);
        }
        try {
            printer = new StandInPrinter(p).start();
        } catch (BindException e) {
            // The address belongs to the printers' namespace: run the printer there.
            File props = File.createTempFile("standin", ".properties", new File("target"));
            props.deleteOnExit();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(props)) {
                p.store(out, null);
            }
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            process = new ProcessBuilder("ip", "netns", "exec", "sdm-printer", System.getProperty("test.java", "java"),
                    "-cp", cp, "standin.StandInPrinter", props.getPath()).inheritIO().start();
            for (int i = 0; i < 100 && get("/mfpif.xml") == null; i++) {
                Thread.sleep(100);
            }
        }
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
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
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

    /** A panel action: "jam", "clear", "send?entry=..", "original?feeder=..". */
    void panel(String action) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + "/panel/" + action).openConnection();
        c.setRequestMethod("POST");
        if (c.getResponseCode() != 200) {
            fail("panel " + action + ": " + c.getResponseCode());
        }
        c.disconnect();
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
    public void close() {
        if (printer != null) {
            printer.close();
        }
        if (process != null) {
            process.destroy();
        }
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
