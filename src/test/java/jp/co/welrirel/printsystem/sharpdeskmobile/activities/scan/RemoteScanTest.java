/*
 * Drives a remote scan from start to finish under Robolectric against the printer that ScanHost
 * starts. The test waits for the options summary, accepts the confirm alert, then the completion
 * alert, and reads the printer's status before and after. It then opens the preview pager and the
 * save filer in turn. Robolectric only queues the intents these screens start, so each next screen
 * is built by hand from that intent, and each result is handed back with receiveResult. The second
 * test builds a three-page PDF with a nested page tree, converts it as a scan would be, and counts
 * the preview's images.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.alert;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.SaveFilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

/** Job 1: scan from the phone on a stored MFP, look at the result and save it into a folder. */
@RunWith(RobolectricTestRunner.class)
public class RemoteScanTest {

    private ScanHost host;

    @After
    public void tearDown() throws Exception {
        // Stays null if the ScanHost constructor threw; otherwise closing it frees the printer for
        // the next test.
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void scanFromThePhoneThenSave() throws Exception {
        // The "key=value" setting overrides the printer's standard of how many pages a job
        // delivers; the three pages are counted again in the preview HTML.
        host = new ScanHost("scan.pages=3");
        // Stores the profile with setisSetupScannerFromTerminalside and setisDelete both true,
        // before the start screen is built, so the screen finds them when it starts.
        ScanHost.profile(true, true);
        // Granted before the activity is built, so the screen already holds the permission when it
        // sets up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScanStartActivity scan = Robolectric.buildActivity(ScanStartActivity.class).setup().get();

        // the summary comes from the MFP's settable elements
        TextView format = scan.findViewById(R.id.remotescanstart_view_fileformatui);
        // The summary fills in later. until runs the main looper in 100 ms steps for up to 40
        // seconds, and on timeout it fails with the last alert's message.
        until("the options summary", () -> "PDF".contentEquals(format.getText()));

        scan.findViewById(R.id.RemoteScanStart1).performClick();
        // alert matches only the message text before its first '%', because the confirm message
        // embeds an argument; the printer's "code" is then checked to be part of that message.
        AlertDialog confirm = alert(scan, R.string.MSG_REMOTESCAN_CONFIRM);
        Properties printer = host.status();
        assertEquals("true", printer.getProperty("context"));
        assertTrue(shadowOf(confirm).getMessage().toString().contains(printer.getProperty("code")));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The completion alert comes only after the whole job, so the second status read shows the
        // ExecuteJob values and the cleared session.
        alert(scan, R.string.MSG_SCAN_COMPLETE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        printer = host.status();
        assertEquals("pdf", printer.getProperty("execute.FileFormat"));
        assertTrue(printer.getProperty("execute.FtpHost").endsWith(":4687"));
        // the MFP is left as it was
        assertEquals("", printer.getProperty("session"));
        assertEquals("false", printer.getProperty("context"));

        // The preview is started after the completion alert is dismissed, so this waits until an
        // intent is queued; peeking leaves it in the queue for getNextStartedActivity.
        until("the preview", () -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent preview = shadowOf(scan).getNextStartedActivity();
        assertEquals(ScanPreviewPagerActivity.class.getName(), preview.getComponent().getClassName());
        ScanPreviewPagerActivity pager = Robolectric.buildActivity(ScanPreviewPagerActivity.class, preview).setup().get();
        // the received PDF's preview shows each scanned page
        File[] previews = new File(preview.getData().getPath()).listFiles(File::isDirectory);
        assertEquals(1, previews.length);
        File page = new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(previews[0]));
        String html = new String(Files.readAllBytes(page.toPath()));
        // Captures each IMG src, resolves it against the HTML file's folder and requires a
        // non-empty file, so a page whose image was never written fails with its own src as the
        // message.
        Matcher img = Pattern.compile("<IMG [^>]*src=\"([^\"]+)\"").matcher(html);
        int pages = 0;
        while (img.find()) {
            assertTrue(img.group(1), new File(page.getParent(), img.group(1)).length() > 0);
            pages++;
        }
        assertEquals(3, pages);
        pager.findViewById(R.id.scanpreview_save).performClick();
        // The save button's intent is taken from the pager's queue and used to build the filer.
        Intent save = shadowOf(pager).getNextStartedActivity();
        SaveFilerActivity filer = Robolectric.buildActivity(SaveFilerActivity.class, save).setup().get();
        filer.findViewById(R.id.savefiler_savehere).performClick();
        alert(filer, R.string.MSG_SAVE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save is confirmed in an alert and the filer finishes later, so this waits for
        // isFinishing before reading the result code.
        until("the filer to close", filer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(filer).getResultCode());

        // No folder was picked, so the file saved under the job's execute.FileName plus ".pdf"
        // must sit directly in DIR_INNER_HOME.
        String name = printer.getProperty("execute.FileName") + ".pdf";
        assertTrue(new File(PathConstants.DIR_INNER_HOME, name).isFile());
        // The filer's OK goes back to the pager, which then finishes with OK; the pager's OK goes
        // back to the start screen, which must then finish.
        shadowOf(pager).receiveResult(save, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        shadowOf(scan).receiveResult(preview, Activity.RESULT_OK, null);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void previewShowsEveryPageOfANestedPageTree() throws Exception {
        // a scanned PDF whose root /Pages holds two /Pages nodes: pages 1 and 2, then page 3
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Objects 1 to 4: the catalog, the root /Pages with /Count 3, and its two child /Pages
        // nodes. The first child holds pages 5 and 8, the second holds page 11.
        pdf.write(("%PDF-1.4 %Sharp Scanned\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 3 >>\nendobj\n"
                + "3 0 obj\n<< /Type /Pages /Parent 2 0 R /Kids [5 0 R 8 0 R] /Count 2 >>\nendobj\n"
                + "4 0 obj\n<< /Type /Pages /Parent 2 0 R /Kids [11 0 R] /Count 1 >>\nendobj\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        // Each page takes three object numbers: the page, its content stream (page+1) and its
        // image (page+2). So page 5 uses objects 5 to 7, page 8 uses 8 to 10 and page 11 uses 11
        // to 13, which is why the trailer says /Size 14.
        for (int page = 5; page <= 11; page += 3) {
            BufferedImage image = new BufferedImage(420, 594, BufferedImage.TYPE_INT_RGB);
            // The filled width differs per page (105, 108 and 111 pixels), so the three JPEGs are
            // not identical.
            image.getGraphics().fillRect(20, 20, 100 + page, 200);
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpg);
            // Draws Im0 scaled to the full 420 by 594 MediaBox. Its /Length is the string's
            // length, which equals its byte count in ISO-8859-1.
            String content = "q 420 0 0 594 0 0 cm /Im0 Do Q\n";
            // The test page < 11 gives pages 5 and 8 the parent 3 and page 11 the parent 4,
            // matching the /Kids arrays of objects 3 and 4.
            pdf.write((page + " 0 obj\n<< /Type /Page /Parent " + (page < 11 ? 3 : 4) + " 0 R /MediaBox [0 0 420 594] /Contents "
                    + (page + 1) + " 0 R /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> >>\nendobj\n"
                    + (page + 1) + " 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "endstream\nendobj\n"
                    + (page + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width 420 /Height 594 /ColorSpace /DeviceRGB"
                    + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpg.size() + " >>\nstream\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            // The JPEG bytes go in raw after "stream", and their count is the /Length written just
            // before.
            jpg.writeTo(pdf);
            pdf.write("\nendstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        pdf.write("trailer\n<< /Size 14 /Root 1 0 R >>\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        // A fixed folder under DIR_SCANDATA_TEMP that holds both the received file and, after
        // conversion, its preview subfolder.
        File store = new File(PathConstants.DIR_SCANDATA_TEMP, "nested");
        store.mkdirs();
        File received = new File(store, "Scan_nested.pdf");
        Files.write(received.toPath(), pdf.toByteArray());

        // the received file is converted for the preview as a scan's is
        Common.createTempPictureGroup(received.getPath(), new ArrayList<String>(), true, true, store.getPath(),
                RuntimeEnvironment.getApplication(), true, false);
        // Opens the pager the way the first test's preview intent does, with the receive folder as
        // the data URI.
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), ScanPreviewPagerActivity.class);
        preview.setData(Uri.parse(store.getPath()));
        ScanPreviewPagerActivity pager = Robolectric.buildActivity(ScanPreviewPagerActivity.class, preview).setup().get();
        // The pager would finish itself on open if it could not show the converted file.
        assertFalse(pager.isFinishing());
        File[] previews = store.listFiles(File::isDirectory);
        assertEquals(1, previews.length);
        File page = new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(previews[0]));
        Matcher img = Pattern.compile("<IMG [^>]*src=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(page.toPath())));
        int pages = 0;
        while (img.find()) {
            assertTrue(img.group(1), new File(page.getParent(), img.group(1)).length() > 0);
            pages++;
        }
        assertEquals(3, pages);
    }
}
