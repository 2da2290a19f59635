/*
 * Checks the mail screens against a local IMAP server that the base class starts before every test
 * and stops after it. The tests cover paging of the inbox list, the display filters in the options
 * menu, which attachments get saved, the alert shown when a fetch fails, and decoding of encoded
 * subject words. serveMails swaps the server for one that holds generated mails, so it must run
 * before openInbox.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPUtils;

/**
 * The rules the mail jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MailRulesTest extends MailTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Serves count plain mails "Mail i", mail i dated i days after the given day. */
    private void serveMails(int count, String day) throws Exception {
        File dir = temp.newFolder();
        // Mail i is dated 08:00 UTC on the given day plus i days, so with "2025-01-01" and 35
        // mails the dates run from 2 January to 5 February, and Mail 35 is the newest.
        ZonedDateTime first = ZonedDateTime.parse(day + "T08:00:00Z");
        for (int i = 1; i <= count; i++) {
            String mail = "Subject: Mail " + i + "\r\nDate: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(first.plusDays(i)) + "\r\n\r\nbody\r\n";
            // The names are zero-padded ("01.eml" up to "35.eml") so that they sort in the same
            // order as i.
            Files.write(new File(dir, String.format("%02d.eml", i)).toPath(), mail.getBytes(StandardCharsets.US_ASCII));
        }
        // Restarting the server also rewrites the account settings with the new server's port.
        serve(dir, 0);
    }

    @Test
    public void pagingWindowHoldsThreePagesBetweenPreviousAndNextRows() throws Exception {
        // 9 mails under one month header fill no page: no [Next], and the header can't be tapped
        serveMails(9, "2025-03-01");
        InboxActivity inbox = openInbox();
        assertEquals(asList("2025/03"), rows(inbox).subList(0, 1));
        assertFalse(((ListView) inbox.findViewById(R.id.InboxList)).getAdapter().isEnabled(1));
        assertEquals(9, subjects(inbox).size());
        // Nine mails fill less than one page of ten, so no [Next 10] row is shown.
        assertFalse(rows(inbox).contains("[Next 10]"));
        inbox.finish();
        // The receiver is shut down before the server is replaced, in the same way stopServer does
        // after each test.
        ReceiveMailWrapper.getInstance().terminate();

        serveMails(35, "2025-01-01");
        inbox = openInbox();
        // The newest mail comes first, and a first page holds ten mails with no [Previous 10] row.
        assertEquals("Mail 35", subjects(inbox).get(0));
        assertEquals(10, subjects(inbox).size());
        assertFalse(rows(inbox).contains("[Previous 10]"));
        tap(inbox, "[Next 10]");
        tap(inbox, "[Next 10]");
        tap(inbox, "[Next 10]");
        List<String> page4 = subjects(inbox);
        // Traced: each [Next 10] adds ten rows, giving 35..16 (20 rows) and then 35..6 (30 rows).
        // The third tap drops the first page, which leaves 25..1: 25 rows from Mail 25 to Mail 1.
        assertEquals(asList(25, "Mail 25", "Mail 1"), asList(page4.size(), page4.get(0), page4.get(24)));
        assertTrue(rows(inbox).contains("[Previous 10]"));
        assertFalse(rows(inbox).contains("[Next 10]"));
        tap(inbox, "[Previous 10]");
        // [Previous 10] brings back pages one to three, 30 rows from Mail 35, so [Previous 10]
        // goes away and [Next 10] returns for the last five.
        assertEquals(asList(30, "Mail 35"), asList(subjects(inbox).size(), subjects(inbox).get(0)));
        assertFalse(rows(inbox).contains("[Previous 10]"));
        assertTrue(rows(inbox).contains("[Next 10]"));
    }

    @Test
    public void filteredRowsOpenTheirOwnMail() throws Exception {
        InboxActivity inbox = openInbox();
        choose(inbox, R.id.MailSettingDefaultDisplayGroup2, 1);
        // Each filter choice must still open the tapped row's own mail, which the test checks
        // through the Subject line in the preview HTML.
        assertTrue(preview(openMail(inbox, "Printer toner")).contains("Subject: Printer toner"));
        choose(inbox, R.id.MailSettingDefaultDisplayGroup2, 2);
        assertTrue(preview(openMail(inbox, "Reminder: timesheets")).contains("Subject: Reminder: timesheets"));
    }

    @Test
    public void onlyPrintableAttachmentsAreOffered() throws Exception {
        InboxActivity inbox = openInbox();
        EmailTextActivity text = openMail(inbox, "Documents attached");
        assertTrue(text.findViewById(R.id.ViewMailAttachment).isEnabled());
        text.findViewById(R.id.ViewMailAttachment).performClick();
        settle();
        String[] saved = new File(PathConstants.DIR_MAILTEMP_HOME).list();
        // File.list returns names in no set order, so they are sorted before the comparison.
        Arrays.sort(saved);
        assertEquals(asList("archive.zip", "invoice.pdf", "photo.jpg"), asList(saved));
    }

    @Test
    public void aFailedHeaderFetchShowsAMessage() throws Exception {
        InboxActivity inbox = openInbox();
        // With the server stopped after the first page is shown, fetching the next page fails.
        // Either error message is accepted, and alert() also serves as the assertion message so
        // that a failure shows the actual text.
        server.stop();
        tap(inbox, "[Next 10]");
        assertTrue(alert(), asList(app.getString(R.string.MSG_MAIL_GETMESSAGE_ERR), app.getString(R.string.MSG_MAIL_OPENFOLDER_ERR))
                .contains(alert()));
    }

    @Test
    public void encodedSubjectsAreDecodedAcrossSplitWords() {
        // ISO-2022-JP cut inside the kanji run: the second word has no ESC $ B of its own
        assertEquals("会議のお知らせ", IMAPUtils.toDecodeText("=?ISO-2022-JP?B?GyRCMnE1RCRO?=\r\n =?ISO-2022-JP?B?JCpDTiRpJDsbKEI=?="));
        // UTF-8 cut inside "é"
        assertEquals("Résumé attached", IMAPUtils.toDecodeText("=?UTF-8?Q?R=C3?= =?UTF-8?Q?=A9sum=C3=A9_attached?="));
        // An encoded word may sit between plain text, and a lowercase charset name and encoding
        // letter are accepted.
        assertEquals("Re: 日本 news", IMAPUtils.toDecodeText("Re: =?utf-8?b?5pel5pys?= news"));
        // null gives an empty string rather than an exception.
        assertEquals("", IMAPUtils.toDecodeText(null));
    }
}
