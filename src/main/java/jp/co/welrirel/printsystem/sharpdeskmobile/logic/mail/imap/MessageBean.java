/*
 * Holds one inbox row, the received date, the raw Subject header and the sender addresses, as
 * built by IMAPUtils.getMessageBeanList; the fields are final and no setters exist.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap;

import java.util.Date;

import javax.mail.Address;

/**
 * 受信ボックス一覧の1行分のメールヘッダ。
 */
public class MessageBean {
    /** 受信日時 */
    private final Date date;
    /** 件名(未デコード) */
    private final String subject;
    /** 差出人 */
    private final Address[] from;

    public MessageBean(Date date, String subject, Address[] from) {
        this.date = date;
        this.subject = subject;
        // The sender array is stored as given, with no copy, and may be null if the message has no
        // From.
        this.from = from;
    }

    public Date getDate() {
        return this.date;
    }

    public String getSubject() {
        return this.subject;
    }

    public Address[] getFrom() {
        return this.from;
    }
}
