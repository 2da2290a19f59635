/*
 * Lists inbox messages one page at a time over IMAP. search turns a filter into a server-side
 * search and returns message numbers, newest first. getMessageBeanList takes either that list or,
 * for ALL, numbers counted down from messageCount; it then fetches the envelope and Subject for
 * the whole page in one call and wraps each message in a MessageBean. The latest UNSEEN result is
 * kept in a static list so it can be read back later. toDecodeText decodes the RFC 2047
 * encoded-words in a subject for display.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap;

import com.sun.mail.imap.IMAPFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

/**
 * 受信ボックス一覧用のIMAP操作(IMAP4rev1のSEARCHとFETCHのみ使用)。
 */
public class IMAPUtils {

    /** encoded-word (RFC 2047) */
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");

    /** 未読メールのメッセージ番号(新しい順) */
    private static List<Integer> conditionListForUnseen = new ArrayList<Integer>();

    private IMAPUtils() {
    }

    /**
     * フィルタ条件でサーバ検索(SEARCH UNSEEN / SINCE BEFORE / SINCE)を行う。
     * @return 該当するメッセージ番号(新しい順)
     */
    public static List search(IMAPFolder folder, IMAPCommand command, int pageNo, int pageLine, int messageCount, int sinceDays)
            throws MessagingException {
        // Today at midnight, in the device's default time zone, is the lower bound for the date
        // filters.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        SearchTerm term;
        if (IMAPCommand.UNSEEN == command) {
            // Matches messages that do not have the \Seen flag.
            term = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
        } else if (IMAPCommand.TODAY == command) {
            // SINCE 今日 BEFORE 明日 (ONと同じ意味)
            Calendar tomorrow = (Calendar) today.clone();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            term = new AndTerm(new ReceivedDateTerm(ComparisonTerm.GE, today.getTime()),
                    new ReceivedDateTerm(ComparisonTerm.LT, tomorrow.getTime()));
        } else {
            // Any command other than UNSEEN and TODAY, ALL included, searches from midnight
            // sinceDays days ago; with sinceDays 7, on a Friday that is the previous Friday at
            // 00:00.
            today.add(Calendar.DAY_OF_MONTH, -sinceDays);
            term = new ReceivedDateTerm(ComparisonTerm.GE, today.getTime());
        }
        List<Integer> list = new ArrayList<Integer>();
        for (Message message : folder.search(term)) {
            list.add(message.getMessageNumber());
        }
        // Sorted in descending order, so index 0 is the highest message number.
        Collections.sort(list, Collections.<Integer>reverseOrder());
        if (IMAPCommand.UNSEEN == command) {
            // Only an UNSEEN search replaces the shared list, and the list object itself is stored
            // there.
            conditionListForUnseen = list;
        }
        return list;
    }

    /**
     * 1ページ分のメールヘッダを取得する(FETCH ENVELOPE INTERNALDATE BODY.PEEK[HEADER.FIELDS (Subject)])。
     * @param filterList ALL以外の場合、searchの結果
     * @return 古い順、最大pageLine件
     */
    public static List<MessageBean> getMessageBeanList(IMAPFolder folder, IMAPCommand command, int pageNo, int pageLine, int messageCount,
            List filterList) throws MessagingException {
        List<Integer> numbers = new ArrayList<Integer>();
        if (IMAPCommand.ALL == command) {
            // For ALL, page 1 runs from messageCount down through messageCount-pageLine+1; with 25
            // messages and 10 per page, page 3 is 5 down to 1, where the loop stops at the lower
            // bound.
            for (int no = messageCount - (pageNo - 1) * pageLine; no > messageCount - pageNo * pageLine && no > 0; no--) {
                numbers.add(no);
            }
        } else {
            // For a filter, the page is the slice from (pageNo-1)*pageLine up to but not including
            // pageNo*pageLine of the newest-first list, cut short at its end; a pageNo below 1
            // gives an empty page.
            for (int i = (pageNo - 1) * pageLine; i >= 0 && i < pageNo * pageLine && i < filterList.size(); i++) {
                numbers.add((Integer) filterList.get(i));
            }
        }
        // Reversed so the page comes back oldest first, as documented.
        Collections.reverse(numbers);
        List<MessageBean> beans = new ArrayList<MessageBean>();
        if (numbers.isEmpty()) {
            return beans;
        }
        int[] msgnums = new int[numbers.size()];
        for (int i = 0; i < msgnums.length; i++) {
            msgnums[i] = numbers.get(i);
        }
        // A single fetch covers the whole page, so messages are not fetched one round trip at a
        // time; ENVELOPE covers the received date and sender, and "Subject" asks for that header.
        Message[] messages = folder.getMessages(msgnums);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add("Subject");
        folder.fetch(messages, fp);
        for (Message message : messages) {
            // With a null delimiter, getHeader returns only the first Subject header, still
            // encoded; toDecodeText decodes it.
            beans.add(new MessageBean(message.getReceivedDate(), ((MimeMessage) message).getHeader("Subject", null), message.getFrom()));
        }
        return beans;
    }

    /**
     * 直近の未読検索結果を取得する。
     * @return メッセージ番号(新しい順、一覧の行番号-1が添字)
     */
    public static List<Integer> getConditionListForUnseen() {
        return conditionListForUnseen;
    }

    /**
     * 件名をデコードする。<br>
     * 同じ文字セットで続くencoded-wordはバイト列をつないでから文字列にするので、
     * 語の境目で分かれたマルチバイト文字やISO-2022-JPのエスケープも正しく戻る。
     * @param text 未デコードの件名
     * @return デコード後の件名(nullは空文字)
     */
    public static String toDecodeText(String text) {
        if (text == null) {
            return "";
        }
        // Unfolds the header: a line break followed by a space or tab is removed, and the
        // whitespace stays.
        text = text.replaceAll("\r?\n(?=[ \t])", "");
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        String charset = null;
        int last = 0;
        Matcher m = ENCODED_WORD.matcher(text);
        while (m.find()) {
            String between = text.substring(last, m.start());
            // Whitespace between two encoded-words is dropped, as RFC 2047 requires, but text
            // between them that is not blank is kept.
            boolean adjacent = charset != null && between.trim().length() == 0;
            // An RFC 2231 language suffix after "*" is removed from the charset name.
            String wordCharset = m.group(1).replaceFirst("\\*.*$", "");
            // Decoded bytes keep piling up while adjacent words share a charset; a change of
            // charset or non-blank text in between flushes them first.
            if (!adjacent || !wordCharset.equalsIgnoreCase(charset)) {
                flush(sb, pending, charset);
                if (!adjacent) {
                    sb.append(between);
                }
            }
            try {
                String word = m.group(3);
                String encoding = "base64";
                if (m.group(2).equalsIgnoreCase("Q")) {
                    // In Q encoding "_" means a space, so it is rewritten as =20 for the
                    // quoted-printable decoder.
                    word = word.replace("_", "=20");
                    encoding = "quoted-printable";
                }
                InputStream in = MimeUtility.decode(new ByteArrayInputStream(word.getBytes("US-ASCII")), encoding);
                byte[] buf = new byte[256];
                int count;
                while ((count = in.read(buf)) != -1) {
                    pending.write(buf, 0, count);
                }
                charset = wordCharset;
            } catch (IOException | MessagingException e) {
                // If decoding fails, the pending bytes are flushed and the word is kept as raw
                // text; clearing charset stops the next word from being treated as adjacent.
                flush(sb, pending, charset);
                sb.append(m.group());
                charset = null;
            }
            last = m.end();
        }
        // Bytes still pending, and any text after the last encoded-word, are added last.
        flush(sb, pending, charset);
        sb.append(text.substring(last));
        return sb.toString();
    }

    private static void flush(StringBuilder sb, ByteArrayOutputStream pending, String charset) {
        if (pending.size() > 0) {
            try {
                // The MIME charset name is mapped to its Java name; if that name is unsupported,
                // the platform default charset is used instead.
                sb.append(new String(pending.toByteArray(), MimeUtility.javaCharset(charset)));
            } catch (IOException e) {
                sb.append(new String(pending.toByteArray()));
            }
            pending.reset();
        }
    }
}
