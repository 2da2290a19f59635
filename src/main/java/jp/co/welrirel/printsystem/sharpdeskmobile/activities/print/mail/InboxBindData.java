/*
 * Immutable row model for the inbox list; which fields are set decides how InboxListAdapter draws
 * the row.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import java.util.Date;

/**
 * 受信ボックス一覧の1行。<br>
 * 行の種類: ページ送り(pagingLabelあり)、見出し(sectionTitleあり)、フォルダ(mailNo=0)、メール(mailNo>=1)。
 */
class InboxBindData {
    /** 差出人(フォルダ行ではフォルダ名) */
    final String from;
    /** 受信日時 */
    final Date sendDate;
    /** 件名 */
    final String subject;
    /** 一覧上のメール番号(1から) */
    final int mailNo;
    /** 見出し("フォルダ"、"yyyy/MM") */
    final String sectionTitle;
    /** ページ送りの表示文字列 */
    final String pagingLabel;
    /** ページ送り行のみ: 現在のページ番号の参照用 */
    final ReceiveMailWrapper ins;

    /**
     * The adapter checks pagingLabel first, then sectionTitle, then mailNo, so a row with a paging
     * label is drawn as a paging row whatever else it holds.
     */
    InboxBindData(String from, Date sendDate, String subject, int mailNo, String sectionTitle, String pagingLabel,
            ReceiveMailWrapper ins) {
        this.from = from;
        this.sendDate = sendDate;
        this.subject = subject;
        this.mailNo = mailNo;
        this.sectionTitle = sectionTitle;
        this.pagingLabel = pagingLabel;
        this.ins = ins;
    }
}
