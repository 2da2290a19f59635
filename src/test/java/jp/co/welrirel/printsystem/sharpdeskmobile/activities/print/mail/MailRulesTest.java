package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPUtils;

/**
 * The rules the mail jobs rest on.
 */
public class MailRulesTest {

    @Test
    public void encodedSubjectsAreDecodedAcrossSplitWords() {
        // ISO-2022-JP cut inside the kanji run: the second word has no ESC $ B of its own
        assertEquals("会議のお知らせ", IMAPUtils.toDecodeText("=?ISO-2022-JP?B?GyRCMnE1RCRO?=\r\n =?ISO-2022-JP?B?JCpDTiRpJDsbKEI=?="));
        // UTF-8 cut inside "é"
        assertEquals("Résumé attached", IMAPUtils.toDecodeText("=?UTF-8?Q?R=C3?= =?UTF-8?Q?=A9sum=C3=A9_attached?="));
        assertEquals("Re: 日本 news", IMAPUtils.toDecodeText("Re: =?utf-8?b?5pel5pys?= news"));
        assertEquals("", IMAPUtils.toDecodeText(null));
    }
}
