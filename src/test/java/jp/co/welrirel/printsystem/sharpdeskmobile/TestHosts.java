package jp.co.welrirel.printsystem.sharpdeskmobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInPrinter;

/**
 * The project's test hosts (.ci/netns.sh) as a test sees them. The test JVM runs in the phone's
 * network namespace (.ci/phone/bin/java), whose wlan0 is the phone's Wi-Fi; the stand-in printers
 * run in the printer's namespace, at the addresses of -Dtest.printers. Here the host plays its part
 * of Android: Wi-Fi on and connected with wlan0's address, the access point that a network the app
 * enables is joined to, an NFC tag, a camera shown a QR code, and the stand-in printers started
 * for a test.
 */
public final class TestHosts {

    private TestHosts() {
    }

    /** The addresses stand-in printers can take; fails when the test hosts are not made. */
    public static List<String> printerAddresses() {
        String printers = System.getProperty("test.printers", "");
        if (printers.isEmpty()) {
            throw new AssertionError("no test hosts: run .ci/netns.sh as root first (README)");
        }
        return Arrays.asList(printers.split(","));
    }

    /** The phone's Wi-Fi address: the IPv4 address of wlan0. */
    public static Inet4Address phoneAddress() throws IOException {
        NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
        if (wlan0 != null) {
            for (InetAddress a : Collections.list(wlan0.getInetAddresses())) {
                if (a instanceof Inet4Address) {
                    return (Inet4Address) a;
                }
            }
        }
        throw new AssertionError("no wlan0: run .ci/netns.sh as root first (README)");
    }

    /** Wi-Fi on and connected to ssid, its connection info holding wlan0's address. */
    public static void connectWifi(String ssid) throws IOException {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(phoneAddress());
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper until done holds (fails after timeoutMs), other threads going on. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Joins ssid, which Android tells with the sticky broadcast NETWORK_STATE_CHANGED. */
    public static void joinWifi(String ssid) throws IOException {
        connectWifi(ssid);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    /**
     * The Wi-Fi of the phone (robolectric.properties names it for every test): leaving a network
     * works, and the access point of a network the app enables is there, so it is joined, unless
     * it is the one named absent.
     */
    @Implements(WifiManager.class)
    public static class WifiHost extends ShadowWifiManager {

        /** The SSID of an access point that is not there (yet), or null. */
        public static volatile String absent;

        @Implementation
        protected boolean disconnect() {
            return true;
        }

        @Implementation
        @Override
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            boolean enabled = super.enableNetwork(netId, attemptConnect);
            if (enabled && attemptConnect && !getWifiConfiguration(netId).SSID.equals("\"" + absent + "\"")) {
                try {
                    joinWifi(getWifiConfiguration(netId).SSID.replace("\"", ""));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
            return enabled;
        }
    }

    /** An NFC reader, switched on. */
    public static void nfcOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /** What Android hands an app for a tag holding records of mimeType, the payload in the first. */
    public static Intent nfcTag(String mimeType, String payload, int records) {
        NdefRecord[] ndef = new NdefRecord[records];
        for (int i = 0; i < records; i++) {
            ndef[i] = NdefRecord.createMime(mimeType, i == 0 ? payload.getBytes(StandardCharsets.UTF_8) : new byte[0]);
        }
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(mimeType)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(ndef)});
    }

    /** A back camera with autofocus for the app. */
    public static void cameraOn() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Android gives the view its surface. */
    public static void createSurface(SurfaceView view) {
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** The camera (robolectric.properties): keeps the one the app opens, to show it a QR code. */
    @Implements(Camera.class)
    public static class CameraHost extends ShadowCamera {

        private static Camera opened;

        @Implementation
        protected static Camera open() {
            opened = ShadowCamera.open();
            return opened;
        }

        /** One preview frame (NV21) of a QR code holding text, to the preview callback. */
        public static void showQrCode(String text) throws Exception {
            Camera.Size size = opened.getParameters().getPreviewSize();
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    frame[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
                }
            }
            ((ShadowCamera) Shadow.extract(opened)).invokePreviewCallback(frame);
        }
    }

    /**
     * The settings of a stand-in printer: stubs/printer/standin.properties, at the n-th printer
     * address, with the given key=value pairs over it.
     */
    public static Properties printer(int n, String... keyValues) throws IOException {
        Properties p = StandInPrinter.load("stubs/printer/standin.properties");
        p.setProperty("address", printerAddresses().get(n));
        p.setProperty("jobs.dir", "target/standin-jobs/" + n);
        for (String kv : keyValues) {
            p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return p;
    }

    /**
     * Starts stand-in printers in the printer's namespace; closing stops them. Test runs on this
     * machine share the namespace, so they take turns (a lock file) while their printers run.
     */
    public static Closeable startPrinters(Properties... printers) throws IOException {
        FileChannel lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "sdm-printers.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock.lock();
        try {
            return start(printers, lock);
        } catch (IOException | RuntimeException e) {
            lock.close();
            throw e;
        }
    }

    private static Closeable start(Properties[] printers, FileChannel lock) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "sdm-printer",
                System.getProperty("test.java"), "-cp", System.getProperty("java.class.path"),
                "standin.StandInPrinter"));
        File dir = new File("target/test-printers");
        dir.mkdirs();
        for (Properties p : printers) {
            File file = new File(dir, p.getProperty("address") + ".properties");
            try (OutputStream out = new FileOutputStream(file)) {
                p.store(out, null);
            }
            command.add(file.getPath());
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder said = new StringBuilder();
        for (int started = 0; started < printers.length; ) {
            String line = out.readLine();
            if (line == null) {
                throw new IOException("the stand-in printers did not start:\n" + said);
            }
            said.append(line).append('\n');
            if (line.startsWith("Stand-in printer")) {
                started++;
            }
        }
        Thread drain = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println(line);
                }
            } catch (IOException ignore) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return () -> {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignore) {
            }
            lock.close();
        };
    }
}
