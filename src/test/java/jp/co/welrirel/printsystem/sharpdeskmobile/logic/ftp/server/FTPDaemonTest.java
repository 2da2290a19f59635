/*
 * Starts FTPDaemon on the loopback address with one account and drives it with the Apache Commons
 * Net FTPClient. connect() keeps the server in a field so that the @After method stops it even
 * after a failure. The tests cover login checks, passive and active STOR, path handling, and the
 * session's end. The listener's status names the last command handled, and isCompleteServer
 * reports whether the session has finished.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

/** The phone's FTP server as the scanner uses it: login, STOR (passive and active), QUIT. */
public class FTPDaemonTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FTPDaemon daemon;

    @After
    public void stop() {
        if (daemon != null) {
            daemon.stopServer();
        }
    }

    private FTPClient connect(File home) throws Exception {
        // Every test uses this fixed port, which works only because each server is stopped after
        // its test. ISO-8859-1 is the charset passed for file names.
        daemon = FTPDaemon.startServer(24687, "scanuser", "1b4e28ba-2", home.getPath(),
                InetAddress.getLoopbackAddress(), "ISO-8859-1");
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", 24687);
        return ftp;
    }

    @Test
    public void loginNeedsTheUserAndItsPassword() throws Exception {
        FTPClient ftp = connect(tmp.newFolder());
        assertFalse(ftp.login("scanuser", "wrong"));
        // The failed login leaves the session unauthenticated, so the upload must be refused.
        // Next, a wrong user with the right password must fail too.
        assertFalse(ftp.storeFile("a.pdf", new ByteArrayInputStream(new byte[] {1})));
        assertFalse(ftp.login("other", "1b4e28ba-2"));
        assertTrue(ftp.login("scanuser", "1b4e28ba-2"));
        ftp.disconnect();
    }

    @Test
    public void storedFilesLandInTheHomeFolderAndQuitEndsTheSession() throws Exception {
        File home = tmp.newFolder();
        FTPClient ftp = connect(home);
        assertTrue(ftp.login("scanuser", "1b4e28ba-2"));
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        // The bytes include CR LF, NUL and 0xFF. Binary type must store them unchanged, whereas
        // ASCII mode would rewrite line ends.
        byte[] data = {0x25, 0x50, 0x0d, 0x0a, 0x00, (byte) 0xff};
        ftp.enterLocalPassiveMode();
        assertTrue(ftp.storeFile("Scanfile_1.pdf", new ByteArrayInputStream(data)));
        assertEquals("STOR", daemon.getListner().getStatus());
        ftp.enterLocalActiveMode();
        // "/sub/.." resolves to the home root, so the file is stored directly in the home folder.
        assertTrue(ftp.storeFile("/sub/../Scanfile_2.jpg", new ByteArrayInputStream(data)));
        // ".." cannot leave the home folder
        assertTrue(ftp.storeFile("../../Scanfile_3.jpg", new ByteArrayInputStream(data)));
        // The upload is accepted, but the file lands inside home (checked further down), not in
        // the folder above it.
        assertFalse(new File(home.getParentFile(), "Scanfile_3.jpg").exists());
        // While the client is still logged in, the server does not report completion.
        assertFalse(daemon.isCompleteServer());
        ftp.logout();
        ftp.disconnect();
        assertEquals("QUIT", daemon.getListner().getStatus());
        assertArrayEquals(data, Files.readAllBytes(new File(home, "Scanfile_1.pdf").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(home, "Scanfile_2.jpg").toPath()));
        assertTrue(new File(home, "Scanfile_3.jpg").exists());
        // Completion arrives only after QUIT has been handled, so this polls for up to 50 times 20
        // ms, one second in all.
        for (int i = 0; i < 50 && !daemon.isCompleteServer(); i++) {
            Thread.sleep(20);
        }
        assertTrue(daemon.isCompleteServer());
    }

    @Test
    public void aCommandMissingItsArgumentIsRefusedAndTheScanStillLands() throws Exception {
        File home = tmp.newFolder();
        FTPClient ftp = connect(home);
        assertTrue(ftp.login("scanuser", "1b4e28ba-2"));
        // Each bare command must get a 5xx reply. The session must stay usable, as the upload that
        // follows shows.
        assertTrue(FTPReply.isNegativePermanent(ftp.sendCommand("CWD")));
        assertTrue(FTPReply.isNegativePermanent(ftp.sendCommand("PORT")));
        assertTrue(FTPReply.isNegativePermanent(ftp.sendCommand("REST")));
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.enterLocalPassiveMode();
        byte[] data = {0x25, 0x50, 0x44, 0x46};
        assertTrue(ftp.storeFile("Scanfile_1.pdf", new ByteArrayInputStream(data)));
        ftp.logout();
        ftp.disconnect();
        assertArrayEquals(data, Files.readAllBytes(new File(home, "Scanfile_1.pdf").toPath()));
    }
}
