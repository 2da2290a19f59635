/*
 * Drives the app's mail features end to end through real activities against the GreenMail server
 * that MailTestBase provides: the settings connection test, inbox browsing with folders, paging,
 * filters and refresh, reading a mail with inline images, and printing mail text or an attachment.
 * Helpers append extra messages straight into the user's IMAP inbox, give the WebView a fixed
 * content height so printing has pages, and register a raw-print printer on Wi-Fi. That printer
 * writes each job into JOBS, which the print tests clear first and then poll until a .pjl file and
 * a document appear.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.TestHosts;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.PrintMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;

/**
 * The mail jobs as a user runs them, against the stand-in mail server.
 */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest extends MailTestBase {

    @Test
    public void connectionTestSucceedsOnlyWithTheRightPasswordAndHost() throws Exception {
        SettingMenueActivity menu = Robolectric.buildActivity(SettingMenueActivity.class).setup().get();
        menu.findViewById(R.id.EmailSettingButton).performClick();
        Activity setting = next(menu);
        // The same settings activity serves all three attempts, so each call overwrites both
        // fields before pressing the test button.
        assertEquals(app.getString(R.string.MSG_MAILTEST_SUCCESS), connectionTest(setting, "password", "127.0.0.1"));
        assertEquals(app.getString(R.string.MSG_MAILTEST_FAIL), connectionTest(setting, "wrong", "127.0.0.1"));
        // The right password still fails when the host is any address other than 127.0.0.1.
        assertEquals(app.getString(R.string.MSG_MAILTEST_FAIL), connectionTest(setting, "password", "127.0.0.2"));
    }

    private String connectionTest(Activity setting, String password, String host) throws Exception {
        ((EditText) setting.findViewById(R.id.MailSettingPassword)).setText(password);
        ((EditText) setting.findViewById(R.id.MailSettingHostName)).setText(host);
        // Remembers the previous dialog so the wait below can tell a new result from the one left
        // by the last attempt; without it the second call would return the first result at once.
        Object before = ShadowAlertDialog.getLatestAlertDialog();
        setting.findViewById(R.id.MailSettingTest).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && alert() != null);
        return alert();
    }

    @Test
    public void inboxShowsFoldersPagesFiltersAndRefreshes() throws Exception {
        InboxActivity inbox = openInbox();
        assertEquals("INBOX", ((TextView) inbox.findViewById(R.id.InboxPath)).getText().toString());
        assertEquals(asList("folder", "Archive"), rows(inbox).subList(0, 2));
        // The inbox holds 15 mails and a page shows 10, so the next-page row adds the remaining 5
        // and then disappears.
        assertEquals(10, subjects(inbox).size());
        assertTrue(rows(inbox).contains("[Next 10]"));
        tap(inbox, "[Next 10]");
        assertEquals(15, subjects(inbox).size());
        assertFalse(rows(inbox).contains("[Next 10]"));

        tap(inbox, "Archive");
        assertEquals("INBOX.Archive", ((TextView) inbox.findViewById(R.id.InboxPath)).getText().toString());
        assertEquals(asList("Old invoice", "Old contract"), subjects(inbox));
        // Two up-dir clicks go from INBOX.Archive to INBOX and then to the top level, where the
        // rows are the ones asserted below.
        inbox.findViewById(R.id.inbox_updir).performClick();
        settle();
        inbox.findViewById(R.id.inbox_updir).performClick();
        settle();
        assertEquals(asList("folder", "INBOX", "Work"), rows(inbox));
        tap(inbox, "Work");
        assertEquals(asList("Shift roster"), subjects(inbox));
        inbox.findViewById(R.id.inbox_updir).performClick();
        settle();
        tap(inbox, "INBOX");

        // Filter option 1 keeps nine of the mails and option 2 keeps two; sets are compared
        // because the order is not checked.
        choose(inbox, R.id.MailSettingDefaultDisplayGroup2, 1);
        assertEquals(new HashSet<>(asList("Coffee?", "Reminder: timesheets", "Printer toner", "Quarterly report", "Project plan",
                "Résumé attached", "Documents attached", "Chart inside", "Newsletter December")), new HashSet<>(subjects(inbox)));
        choose(inbox, R.id.MailSettingDefaultDisplayGroup2, 2);
        assertEquals(new HashSet<>(asList("Coffee?", "Reminder: timesheets")), new HashSet<>(subjects(inbox)));
        choose(inbox, R.id.MailSettingDefaultDisplayGroup2, 0);
        // Count option 1 lists all 15 mails on one page, and both choices are saved in the profile
        // as indexes 0 and 1.
        choose(inbox, R.id.MailSettingDisplayCountgroup2, 1);
        assertEquals(15, subjects(inbox).size());
        assertEquals(0, profile().getMailSettingDefaultDisplayIndex());
        assertEquals(1, profile().getMailSettingDisplayCountIndex());

        // The new mail is added on the server side, so it appears only after the refresh button;
        // 15 plus 1 gives 16.
        deliver("Subject: Just arrived\r\n\r\nnew\r\n");
        inbox.findViewById(R.id.InboxUpdate).performClick();
        settle();
        assertTrue(subjects(inbox).contains("Just arrived"));
        assertEquals(16, subjects(inbox).size());
    }

    /**
     * Parses the raw message text as US-ASCII into a MimeMessage and appends it with no flags
     * through GreenMail's IMAP host manager, bypassing SMTP, so only ASCII text can be delivered
     * this way.
     */
    private void deliver(String mail) throws Exception {
        GreenMailUser user = server.getUserManager().getUser("user");
        server.getManagers().getImapHostManager().getInbox(user).appendMessage(new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(mail.getBytes(StandardCharsets.US_ASCII))), new Flags(), new Date());
    }

    @Test
    public void readMailShowsHeadersTextAndInlineImagesWhenAsked() throws Exception {
        serve(new File(standin.StandInMailServer.DEFAULT_DIR), 1);
        deliver("Subject: Sent earlier\r\nDate: Fri, 10 Jan 2025 12:00:00 +0000\r\n\r\nbody\r\n");
        InboxActivity inbox = openInbox();
        // "Date:" is when the mail was sent, not when it arrived
        String sent = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1736510400000L));
        // The expected text uses the JVM's default time zone, so this passes only if the app
        // renders the Date header in that same zone.
        assertTrue(preview(openMail(inbox, "Sent earlier")).contains("Date: " + sent));
        EmailTextActivity text = openMail(inbox, "会議のお知らせ");
        assertTrue(preview(text), preview(text).contains("明日10時から会議室Aで会議を行います。"));
        // Closes the first mail before the next one is opened from the same inbox.
        text.finish();

        EmailTextActivity chart = openMail(inbox, "Chart inside");
        String html = preview(chart);
        // The From header is HTML-escaped in the preview, and the inline image is still a cid:
        // reference before images are shown.
        assertTrue(html, html.contains("Subject: Chart inside") && html.contains("From: Carol &lt;carol@example.com&gt;")
                && html.contains("Sales this year:") && html.contains("cid:chart@example.com"));
        // The mail's only extra part is inline, and the attachment button stays disabled for it.
        assertFalse(chart.findViewById(R.id.ViewMailAttachment).isEnabled());
        WebView web = chart.findViewById(R.id.WebView);
        // Robolectric's WebView does not finish page loads, so the test calls the app's client
        // with the last loaded URL itself, which enables the image button.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(chart.findViewById(R.id.ViewImage).isEnabled());
        chart.findViewById(R.id.ViewImage).performClick();
        settle();
        html = preview(chart);
        assertFalse(html, html.contains("cid:"));
        // With (?s) and a greedy leading .*, this takes the src of the last img tag; if there is
        // none, the whole html comes back and the file read fails.
        String image = html.replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1");
        // The src is a path relative to the cache directory, and the file must hold the decoded
        // image bytes rather than the cid text.
        assertEquals((byte) 0x89, Files.readAllBytes(new File(chart.getCacheDir(), image).toPath())[0]);
    }

    /** Lays the mail out as Android's WebView would (Robolectric's lays out nothing): 1500 px high at scale 1. */
    private static void layOut(WebView web) throws Exception {
        // Swaps the WebView's private provider for a dynamic proxy over the WebViewProvider
        // interface that answers the two sizing calls and forwards every other call to the real
        // provider.
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("getContentHeight") ? (Object) 1500
                        : method.getName().equals("getScale") ? (Object) 1f : method.invoke(provider, args)));
    }

    @Test
    public void mailTextIsCutIntoPagesAndPrinted() throws Exception {
        try (Closeable printer = standInPrinter()) {
            PrintMenueActivity menu = Robolectric.buildActivity(PrintMenueActivity.class).setup().get();
            menu.findViewById(R.id.EmailSelectButton).performClick();
            Activity split = next(menu);
            InboxActivity inbox = (InboxActivity) next(split);
            settle();
            EmailTextActivity text = openMail(inbox, "Lunch on Friday");
            // Must run after the mail is shown and before printing, because the page cut reads the
            // content height; with 1500 px the test expects four pages.
            layOut(text.findViewById(R.id.WebView));
            text.findViewById(R.id.PreviewPrint).performClick();
            waitFor(text::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
            // The result URI points at preview.html, and the page images sit beside it in the same
            // directory.
            String[] pages = new File(shadowOf(text).getResultIntent().getData().getPath()).getParentFile().list();
            Arrays.sort(pages);
            assertEquals(asList("preview.html", "preview_001.jpg", "preview_002.jpg", "preview_003.jpg", "preview_004.jpg"), asList(pages));

            // Results are handed back by hand up the chain from mail to inbox to the split screen;
            // the inbox finishes as soon as it gets an OK result.
            shadowOf(inbox).receiveResult(new Intent(inbox, EmailTextActivity.class), Activity.RESULT_OK, shadowOf(text).getResultIntent());
            assertTrue(inbox.isFinishing());
            shadowOf(split).receiveResult(new Intent(split, InboxActivity.class), Activity.RESULT_OK, shadowOf(inbox).getResultIntent());
            settle();
            // ISO-8859-1 maps every byte to one char, so the PDF page count can be searched as
            // text; 4 matches the four page images.
            assertTrue(new String(print(split), StandardCharsets.ISO_8859_1).contains("/Count 4"));
            // a mail starts in full colour
            String pjl = new String(Files.readAllBytes(JOBS.listFiles((d, n) -> n.endsWith(".pjl"))[0].toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(pjl, pjl.contains("@PJL SET COLORMODE=COLOR\r\n"));
        }
    }

    @Test
    public void attachmentIsPreviewedAndPrinted() throws Exception {
        try (Closeable printer = standInPrinter()) {
            EmailTextActivity text = openMail(openInbox(), "Documents attached");
            text.findViewById(R.id.ViewMailAttachment).performClick();
            settle();
            Activity preview = next(text);
            settle();
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            // Picks the PDF by its label among the chooser items.
            int pdf = asList(shadowOf(chooser).getItems()).indexOf("invoice.pdf");
            shadowOf(chooser).clickOnItem(pdf);
            settle();
            // Raw printing sends the saved attachment unchanged, so the printed bytes must equal
            // the file in the mail temp directory.
            assertArrayEquals(Files.readAllBytes(new File(PathConstants.DIR_MAILTEMP_HOME, "invoice.pdf").toPath()), print(preview));
        }
    }

    /**
     * Printer 0 writes each received job here, relative to the working directory.
     */
    private static final File JOBS = new File("target/standin-jobs/0");

    /** Prints from the preview and returns the document the stand-in printer received. */
    private static byte[] print(Activity preview) throws Exception {
        preview.findViewById(R.id.PrintPreview1).performClick();
        settle();
        // Printing asks for confirmation, and the positive button starts the job.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 30000 ms for both the .pjl header file and the document file.
        TestHosts.runUntil(() -> JOBS.list() != null && JOBS.list().length >= 2, 30000);
        // Any file that is not .pjl is the document; the directory was cleared beforehand, so only
        // one such file is expected.
        return Files.readAllBytes(JOBS.listFiles((d, n) -> !n.endsWith(".pjl"))[0].toPath());
    }

    /** Starts a stand-in printer on Wi-Fi and makes it the app's printer, with no job received yet. */
    private Closeable standInPrinter() throws Exception {
        Closeable printer = TestHosts.startPrinters(TestHosts.printer(0));
        // The Wi-Fi network name must match the one the printer is selected with below.
        TestHosts.connectWifi("office");
        // listFiles returns null when the directory does not exist yet, so an empty array is used
        // instead.
        for (File f : JOBS.listFiles() == null ? new File[0] : JOBS.listFiles()) {
            f.delete();
        }
        // Writes the printer list into the same preferences file the app reads, using the
        // printer's address as both its id and its IP.
        SharedPreferences pref = app.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        String address = TestHosts.printerAddresses().get(0);
        PrinterData mfp = new PrinterData();
        mfp.setId(address);
        mfp.setipAdd(address);
        mfp.setName("Stand-in");
        PrinterDataManager printers = new PrinterDataManager(pref);
        printers.add(pref, mfp);
        printers.setSelectedPrinter(pref, address, "office");
        ProfileData profile = profile();
        // Raw printing is switched on and the profile saved back, which the byte-for-byte check in
        // the attachment test relies on.
        profile.setuseRawprint(true);
        profile.setProfileData(pref);
        // The caller closes this in try-with-resources to stop the printer.
        return printer;
    }
}
