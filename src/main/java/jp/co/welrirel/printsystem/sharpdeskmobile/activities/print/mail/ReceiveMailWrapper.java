/*
 * Holds one shared IMAP or IMAPS connection, built from stored account settings, and serves a
 * mail-browsing screen from it. initialize connects, then pushes the default folder and INBOX onto
 * a folder stack whose top entry is the current folder; push, pop and update reopen that top
 * folder and reset paging. getMailHeaderList turns the current page window into list rows, cached
 * by row index and grouped under month headings. getMessageHtml and getAttachmentFileInMessage
 * fetch one message by its newest-first position, build display HTML and copy allowed attachments
 * into temp directories. A cancel flag, polled in every loop, cuts work short, and terminate
 * closes everything.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.protocol.BODYSTRUCTURE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPCommand;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPExtBodyPart;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.MessageBean;

public class ReceiveMailWrapper {
    /**
     * インスタンス
     */
    private static final ReceiveMailWrapper instance = new ReceiveMailWrapper();
    /**
     * 余白値
     */
    private final int bodyMargin = 4;
    /**
     * 一時ファイルリスト フォルダ.jpgファイル一時保管用
     */
    private final Map<String, File> mImgList = new LinkedHashMap<String, File>();
    /**
     * フォルダツリーリスト
     */
    private final List<Folder> treeFolderList = new ArrayList<Folder>();
    /**
     * セッション
     */
    private Session session = null;
    /**
     * ストア
     */
    private Store store = null;
    /**
     * IMAPコマンド
     */
    private IMAPCommand iMAPCommand;

    /**
     * Direct children of the current folder, sorted by full name. It is null when the folder has
     * none and before any listing. A failed listing leaves the previous value in place.
     */
    private Folder[] nowSubFolders = null;
    /**
     * Rows per page. It divides the message count when pageMaxNo is computed, so it has to be set
     * before a folder is opened. With 0, the double division gives Infinity or NaN, and the int
     * cast turns these into Integer.MAX_VALUE or 0.
     */
    private int lineCount;
    /**
     * メールヘッダ リスナー
     */
    private GetMailHeaderListener getMailHeaderListener;

    /**
     * Account settings that testMailConnect and initialize pass to the store. The port is kept as
     * text and parsed with Integer.valueOf when connecting, so a non-numeric value raises
     * NumberFormatException, which neither method catches.
     */
    private String mailSettingAccountName = "";
    private String mailSettingPassword = "";
    private String mailSettingHostName = "";
    private String mailSettingPortNumber = "";
    private boolean isMailSettingSSL = false;
    /**
     * Paging state for the current folder. pageNo is 1-based, pageMaxNo is the page count,
     * messageCount is the folder's message total, and messageNo is a 1-based position counted from
     * the newest message. All four are reset whenever a folder is closed or reopened.
     */
    private int pageNo = 1;
    private int pageMaxNo = 0;
    private int messageCount = 0;
    private int messageNo = 1;
    /**
     * True only after initialize returned without an error message. terminate and
     * setDefaultInitialize clear it.
     */
    private boolean isInitialize = false;
    /**
     * Polled by connection setup, header decoding, structure walks and file copies; when it is
     * true they stop early with partial results. Only setIsCancel ever changes it.
     */
    private boolean isCancel = false;
    /**
     * ビューポートの幅(px)
     */
    private int viewPortWidth = 600;
    /**
     * 受信メール本文形式
     */
    private boolean isHtmlMail = false;
    /**
     * 受信メールに含まれるimgタグの数
     */
    private int mImgTagCount = 0;
    /**
     * 受信メールに含まれる添付ファイルの数
     */
    private int attachmentFileCount = 0;

    /**
     * インスタンスを取得する。
     * @return {@link ReceiveMailWrapper}
     */
    public static ReceiveMailWrapper getInstance() {
        return ReceiveMailWrapper.instance;
    }

    /**
     * コンストラクタ
     */
    private ReceiveMailWrapper() {
    }

    /**
     * 添付ファイル数を取得する。<br/>
     * 参照のみ
     * @return 添付ファイル数
     */
    public int getAttachmentFileCount() {
        // Counts attachments of the last message processed. getAttachmentFileInMessage counts only
        // the files it saved, while getMessageHtml counts qualifying parts without saving them.
        return this.attachmentFileCount;
    }

    /**
     * 受信メール本文形式を取得する。<br/>
     * 参照のみ
     * @return true=HTML形式 / false=TEXT形式
     */
    public boolean getIsHtmlMail() {
        // Set to true only when getMessageHtml met a text/html body or part in the last message.
        return this.isHtmlMail;
    }

    /**
     * ビューポートの幅[px]を取得する。<br/>
     * 参照のみ
     * @return int
     */
    public int getViewPortWidth() {
        return this.viewPortWidth;
    }

    /**
     * ビューポートの幅を設定する。
     * @param viewPortWidth 設定値
     */
    public void setViewPortWidth(int viewPortWidth) {
        // The width feeds the body style of every generated HTML document, so set it before
        // calling getMessageHtml.
        this.viewPortWidth = viewPortWidth;
    }

    /**
     * キャンセルフラグを取得する。<br/>
     * 参照のみ
     * @return true=キャンセルされている / false=キャンセルされていない
     */
    public boolean getIsCancel() {
        return this.isCancel;
    }

    /**
     * キャンセルフラグを設定する。
     * @param isCancel 設定値
     */
    public void setIsCancel(boolean isCancel) {
        // Setting true makes running loops return with whatever they have built. The flag stays
        // set until it is set to false again, so a later call would stop at its first check.
        this.isCancel = isCancel;
    }

    public void setGetMailHeaderListener(GetMailHeaderListener getMailHeaderListener) {
        // The listener receives 1-based row indexes from getMailHeaderList. A null listener
        // disables the callbacks.
        this.getMailHeaderListener = getMailHeaderListener;
    }

    public String getmailSettingAccountName() {
        return this.mailSettingAccountName;
    }

    public void setmailSettingAccountName(String mailSettingAccountName) {
        this.mailSettingAccountName = mailSettingAccountName;
    }

    public String getmailSettingPassword() {
        return this.mailSettingPassword;
    }

    public void setmailSettingPassword(String mailSettingPassword) {
        this.mailSettingPassword = mailSettingPassword;
    }

    public String getmailSettingHostName() {
        return this.mailSettingHostName;
    }

    public void setmailSettingHostName(String mailSettingHostName) {
        this.mailSettingHostName = mailSettingHostName;
    }

    public String getmailSettingPortNumber() {
        return this.mailSettingPortNumber;
    }

    public void setmailSettingPortNumber(String mailSettingPortNumber) {
        this.mailSettingPortNumber = mailSettingPortNumber;
    }

    public boolean getisMailSettingSSL() {
        return this.isMailSettingSSL;
    }

    public void setisMailSettingSSL(boolean isMailSettingSSL) {
        this.isMailSettingSSL = isMailSettingSSL;
    }

    public int getMessageCount() {
        return this.messageCount;
    }

    public int getPageNo() {
        return this.pageNo;
    }

    public void setPageNo(int pageNo) {
        // getMailHeaderList does nothing for values outside 1..pageMaxNo.
        this.pageNo = pageNo;
    }

    public int getPageMaxNo() {
        return this.pageMaxNo;
    }

    public int getMessageNo() {
        return this.messageNo;
    }

    public void setMessageNo(int messageNo) {
        // Position 1 is the newest message. The message methods map position n to message number
        // messageCount - n + 1.
        this.messageNo = messageNo;
    }

    public int getLineCount() {
        return this.lineCount;
    }

    public void setLineCount(int lineCount) {
        // pageMaxNo is computed from this value the next time a folder is opened.
        // getMailHeaderList also uses it as page size and to size its window.
        this.lineCount = lineCount;
    }

    public IMAPCommand getIMAPCommand() {
        return this.iMAPCommand;
    }

    public void setIMAPCommand(IMAPCommand iMAPCommand) {
        // Takes effect on the next header or message request. Changing folders and calling
        // terminate leave it unchanged.
        this.iMAPCommand = iMAPCommand;
    }

    public int getBodyMargin() {
        return this.bodyMargin;
    }

    public boolean getIsInitialize() {
        return this.isInitialize;
    }

    public void setDefaultInitialize() {
        // Only clears the flag; the store and the folders stay open.
        this.isInitialize = false;
    }

    /**
     * Checks the stored settings by connecting and then disconnecting again. It returns null on
     * success, and a localized message for a missing provider, a failed login or any other
     * connection error. Every path ends in terminate, so any browsing state held before the call
     * is dropped too.
     */
    public String testMailConnect(Context context) {
        this.terminate();
        String protocol = "";
        // System.getProperties returns the live JVM-wide property set. The timeout and auth
        // settings written here therefore stay in effect for later sessions in the process.
        Properties props = System.getProperties();
        if (this.isMailSettingSSL) {
            protocol = "imaps";
        } else {
            protocol = "imap";
        }
        // The connect timeout is 10 s and the socket read timeout 60 s, both given in
        // milliseconds. Disabling AUTH PLAIN makes JavaMail pick another login mechanism that the
        // server offers.
        props.setProperty(String.format("mail.%s.connectiontimeout", protocol), "10000");
        props.setProperty(String.format("mail.%s.timeout", protocol), "60000");
        props.setProperty(String.format("mail.%s.auth.plain.disable", protocol), "true");
        // No authenticator is given; the credentials go straight into connect below.
        this.session = Session.getInstance(props, null);
        try {
            this.store = this.session.getStore(protocol);
        } catch (NoSuchProviderException e) {
            this.terminate();
            return String.format(context.getString(R.string.MSG_MAIL_NOSUCHPROVIDER_ERR), protocol);
        }
        try {
            // AuthenticationFailedException extends MessagingException, so it has to be caught
            // first to get its own message.
            this.store.connect(Common.getIPv4Address(this.mailSettingHostName), Integer.valueOf(this.mailSettingPortNumber),
                    this.mailSettingAccountName, this.mailSettingPassword);
        } catch (AuthenticationFailedException e) {
            this.terminate();
            return context.getString(R.string.MSG_MAIL_AUTH_ERR);
        } catch (MessagingException e) {
            this.terminate();
            return context.getString(R.string.MSG_MAIL_CONNECT_ERR);
        }
        // Success still disconnects, because this method only proves that the settings work.
        this.terminate();
        return null;
    }

    /**
     * Opens the connection for browsing and positions the folder stack. It returns null on success
     * or when cancelled, and a localized error otherwise. A cancel can be told apart from success
     * by isInitialize staying false, because each cancel path runs terminate.
     */
    public String initialize(Context context) {
        // Drops any previous connection and folder stack before building new ones.
        this.terminate();
        String protocol = "";

        Properties props = System.getProperties();
        if (this.isMailSettingSSL) {
            protocol = "imaps";
        } else {
            protocol = "imap";
        }
        props.setProperty(String.format("mail.%s.connectiontimeout", protocol), "10000");
        props.setProperty(String.format("mail.%s.timeout", protocol), "60000");
        props.setProperty(String.format("mail.%s.auth.plain.disable", protocol), "true");

        this.session = Session.getInstance(props, null);
        try {
            this.store = this.session.getStore(protocol);
        } catch (NoSuchProviderException e) {
            this.terminate();
            return String.format(context.getString(R.string.MSG_MAIL_NOSUCHPROVIDER_ERR), protocol);
        }
        try {
            this.store.connect(Common.getIPv4Address(this.mailSettingHostName), Integer.valueOf(this.mailSettingPortNumber),
                    this.mailSettingAccountName, this.mailSettingPassword);
        } catch (AuthenticationFailedException e) {
            this.terminate();
            return context.getString(R.string.MSG_MAIL_AUTH_ERR);
        } catch (MessagingException e) {
            this.terminate();
            return context.getString(R.string.MSG_MAIL_CONNECT_ERR);
        }

        // Cancel is checked after each network step. On cancel the connection is torn down and
        // null is returned.
        if (this.isCancel) {
            this.terminate();
            return null;
        }

        Folder def = null;
        Folder inbox = null;
        try {
            // Only Folder objects are obtained here; nothing is opened yet.
            def = this.store.getDefaultFolder();
            inbox = this.store.getFolder("INBOX");
        } catch (MessagingException e) {
            this.terminate();
            return context.getString(R.string.MSG_MAIL_GETFOLDER_ERR);
        }

        if (this.isCancel) {
            this.terminate();
            return null;
        }

        // A null result means the default folder was listed, and INBOX is then pushed on top of
        // it. The stack becomes [default, INBOX], INBOX is opened read-only and its message count
        // loaded, and popping later returns to the top-level list. An error from the default
        // folder skips INBOX, and that error is returned.
        String stage = this.pushNowRootFolder(context, def);
        if (stage == null || stage.length() == 0) {
            stage = this.pushNowRootFolder(context, inbox);
        }
        if (this.isCancel) {
            this.terminate();
            return null;
        }

        // The flag is true exactly when no error text came back.
        this.isInitialize = !(stage != null && stage.length() != 0);
        return stage;
    }

    public Folder[] getNowSubFolders() {
        return this.nowSubFolders;
    }

    public int getNowRootFolderStage() {
        // Depth of the stack: 1 at the top level, 2 inside INBOX or another top-level folder, and
        // so on.
        return this.treeFolderList.size();
    }

    public Folder getNowRootFolder() {
        // Null only before initialize or after terminate.
        if (this.treeFolderList.size() == 0) {
            return null;
        }
        return this.treeFolderList.get(this.treeFolderList.size() - 1);
    }

    public String pushNowRootFolder(Context context, Folder folder) {
        // The folder being left is closed and paging is reset before the new folder becomes
        // current.
        this.terminateNowRootFolder();
        this.treeFolderList.add(folder);
        return this.initNowRootFolder(context);
    }

    public String popNowRootFolder(Context context) {
        // The default folder at depth 1 is never popped. A pop at that depth returns null and
        // changes nothing.
        if (this.getNowRootFolderStage() > 1) {
            this.terminateNowRootFolder();
            this.treeFolderList.remove(this.treeFolderList.size() - 1);
            return this.initNowRootFolder(context);
        } else {
            return null;
        }
    }

    public String updateNowRootFolder(Context context) {
        // Closing and reopening the same folder refreshes its sub-folder list and message count.
        this.terminateNowRootFolder();
        return this.initNowRootFolder(context);
    }

    /**
     * Lists the direct children of the current folder into nowSubFolders. Below the top level it
     * also opens the folder read-only and recomputes paging. It returns null on success, or a
     * localized message naming the step that failed.
     */
    private String initNowRootFolder(Context context) {
        try {
            Folder[] ary = this.getNowRootFolder().list();
            if (ary == null) {
                this.nowSubFolders = null;
            } else {
                List<Folder> list = new ArrayList<Folder>();
                // The separator is read from the current folder so that the depth test below
                // matches the server's hierarchy delimiter.
                char sep = this.getNowRootFolder().getSeparator();
                for (Folder f : ary) {
                    String name = f.getFullName();
                    String s = String.format("%s", sep);
                    // split takes a regular expression, in which a bare '.' matches any character.
                    // Escaping it makes names separated by '.' split correctly.
                    if (s.equals(".")) {
                        s = "\\" + s;
                    }
                    // A direct child at depth d has exactly d name segments. With '/' as separator
                    // and INBOX current (depth 2), "INBOX/Work" splits into 2 and is kept, while
                    // "INBOX/Work/Old" splits into 3 and is dropped. The -1 limit keeps trailing
                    // empty segments, so a name ending in the separator counts one more.
                    if (name.split(s, -1).length == this.getNowRootFolderStage()) {
                        list.add(f);
                    }
                }
                if (list.size() > 0) {
                    this.nowSubFolders = new Folder[list.size()];
                    // String.compareTo orders by UTF-16 code units, so upper-case names sort
                    // before lower-case ones.
                    Collections.sort(list, new Comparator<Folder>() {
                        @Override
                        public int compare(Folder lhs, Folder rhs) {
                            // 文字列順にソート
                            return lhs.getFullName().compareTo(rhs.getFullName());
                        }
                    });
                    for (int i = 0; i < list.size(); i++) {
                        this.nowSubFolders[i] = list.get(i);
                    }
                } else {
                    this.nowSubFolders = null;
                }
            }
        } catch (MessagingException e) {
            // On a listing error the folder is left unopened, and paging stays as the caller reset
            // it.
            return context.getString(R.string.MSG_MAIL_GETSUBFOLDER_ERR);
        }

        // The default folder at depth 1 is only listed, never opened for messages.
        if (this.getNowRootFolderStage() > 1) {
            try {
                this.getNowRootFolder().open(Folder.READ_ONLY);
            } catch (MessagingException e) {
                return context.getString(R.string.MSG_MAIL_OPENFOLDER_ERR);
            }
            try {
                this.messageCount = this.getNowRootFolder().getMessageCount();
                // Example: 45 messages with lineCount 20 give ceil(2.25) = 3 pages. An empty
                // folder gives 0 pages, which makes getMailHeaderList do nothing.
                this.pageMaxNo = (int) Math.ceil((double) this.messageCount / (double) this.lineCount);
                this.pageNo = 1;
                this.messageNo = 1;
                // A fresh cache keeps rows of the previously open folder from being shown for this
                // one.
                this.inboxBindDataMap = new LinkedHashMap<Integer, InboxBindData>();
            } catch (MessagingException e) {
                return context.getString(R.string.MSG_MAIL_GETMESSAGE_ERR);
            }
        }
        return null;
    }

    /**
     * Appends to inBoxList the rows for up to three pages ending at pageNo, with month heading
     * rows mixed in. Rows already cached by index are reused, and only missing indexes are filled
     * from the headers of the current page. The caller's list is not cleared first, except when
     * the request fails.
     */
    public void getMailHeaderList(List<InboxBindData> inBoxList) {
        if (this.pageNo > 0 && this.pageNo <= this.pageMaxNo) {
            // The cast assumes that the current folder comes from an IMAP store.
            IMAPFolder folder = (IMAPFolder) this.getNowRootFolder();
            int pageLine = this.lineCount;
            MessageBean[] messageBeans = null;

            try {
                List filterList = new ArrayList<>(1);
                // With any filter other than ALL, IMAPUtils.search decides the hits. The page
                // count is then recomputed from the number of hits instead of the folder size.
                if (IMAPCommand.ALL != this.iMAPCommand) {
                    filterList = IMAPUtils.search(folder, this.iMAPCommand, this.pageNo, pageLine, this.messageCount,
                            IMAPCommand.DAY_FOR_SINCE.getValue());
                    this.pageMaxNo = (int) Math.ceil((double) filterList.size() / (double) pageLine);
                }
                List<MessageBean> messageBeanList = IMAPUtils.getMessageBeanList(folder, this.iMAPCommand, this.pageNo, pageLine,
                        this.messageCount, filterList);
                messageBeans = messageBeanList.toArray(new MessageBean[]{});
            } catch (MessagingException e) {
                // A failed request empties the caller's list, so no rows from an earlier call
                // remain.
                inBoxList.clear();
                return;
            }
            // No headers for this page: the caller's list is left as it was.
            if (messageBeans.length == 0) {
                return;
            }

            int messageBeanLength = messageBeans.length;
            // At most lineCount headers are decoded, even if more beans came back.
            if (messageBeanLength >= pageLine) {
                messageBeanLength = pageLine;
            }

            Date[] dateAry = new Date[messageBeanLength];
            String[] subjectAry = new String[messageBeanLength];
            String[] senderAry = new String[messageBeanLength];
            int messageBeansNo = 0;
            for (int i = 0; i < messageBeanLength; i++) {
                if (this.getMailHeaderListener != null) {
                    // The callback gets a 1-based index that counts up to the number of headers
                    // being decoded. Cancel is checked after the callback, so a listener can set
                    // the flag and stop the loop at once.
                    this.getMailHeaderListener.getMailHeader(i + 1);
                }
                if (this.isCancel) {
                    return;
                }

                // Beans are read from the end backwards. With three beans the rows take beans[2],
                // beans[1] and beans[0], so the last bean becomes the first row of the page.
                MessageBean msg = messageBeans[messageBeanLength - 1 - i];
                dateAry[messageBeansNo] = msg.getDate();

                subjectAry[messageBeansNo] = IMAPUtils.toDecodeText(msg.getSubject());

                Address[] adrs = msg.getFrom();
                if (adrs != null && adrs.length > 0) {
                    try {
                        // Only the first From address is shown. If its charset cannot be decoded,
                        // the sender stays null.
                        senderAry[messageBeansNo] = MimeUtility.decodeText(adrs[0].toString());
                    } catch (UnsupportedEncodingException e) {
                        // 何もしない
                    }
                }
                messageBeansNo++;
            }

            // The window also spans the two pages before the current one. pageNo 5 with lineCount
            // 20 gives indexes 40 to 99. pageNo 1 gives -40, clamped to 0, so only indexes 0 to
            // 19.
            int startNo = (this.pageNo - 3) * this.lineCount;
            if (startNo < 0) {
                startNo = 0;
            }
            int endNo = this.pageNo * this.lineCount;
            messageBeansNo = 0;
            List<InboxBindData> list = new ArrayList<InboxBindData>();
            // The loop also stops at messageCount, the folder's total, even when a filter has
            // fewer hits.
            for (int i = startNo; i < endNo; i++) {
                if (i >= this.messageCount) {
                    break;
                }
                if (this.inboxBindDataMap.containsKey(i)) {
                    list.add(this.inboxBindDataMap.get(i));
                } else {
                    // Uncached indexes take the freshly decoded headers in order. Once these run
                    // out, the remaining uncached indexes in the window are skipped. The stored
                    // number i + 1 is the 1-based row position, on the same scale as messageNo.
                    if (messageBeansNo < messageBeanLength) {
                        InboxBindData data = new InboxBindData(senderAry[messageBeansNo], dateAry[messageBeansNo],
                                subjectAry[messageBeansNo], i + 1, null, null, null);
                        this.inboxBindDataMap.put(i, data);
                        list.add(data);
                        messageBeansNo++;
                    }
                }
            }
            // Rows are sorted newest first, and month headings are inserted, before the rows reach
            // the caller.
            this.mailListSort(list);
            inBoxList.addAll(list);
            return;
        }
        return;
    }

    /**
     * Saves the allowed attachments of the message at position messageNo into the mail temp
     * directory and returns how many were saved. It returns 0 for a single text/plain or text/html
     * message, and -2 for other single-part messages or when the structure cannot be read. It
     * returns -1 on messaging or I/O errors and -3 on OutOfMemoryError.
     */
    public int getAttachmentFileInMessage() {
        try {
            // Both temp directories are emptied and recreated, so files from the previous message
            // are gone before new ones are written.
            File tempDir = new File(PathConstants.DIR_MAILTEMP_HOME);
            FileControl.delete(tempDir);
            FileControl.makeDir(tempDir);

            File tifDir = new File(PathConstants.DIR_SCANDATA_MAILTEMP_);
            FileControl.delete(tifDir);
            FileControl.makeDir(tifDir);

            int ret = 0;
            this.attachmentFileCount = 0;

            // Positions count from the newest message: with 50 messages, position 1 is message
            // number 50 and position 3 is message number 48. Under UNSEEN, the number instead
            // comes from the list returned by IMAPUtils.getConditionListForUnseen, at index
            // position - 1.
            int currentUID = this.messageCount - this.messageNo + 1;
            if (IMAPCommand.UNSEEN == this.iMAPCommand) {
                List<Integer> list = IMAPUtils.getConditionListForUnseen();
                currentUID = list.get(this.messageNo - 1);
            }
            Folder folder = this.getNowRootFolder();

            long beforeNanos = System.nanoTime();
            IMAPMessage msg = (IMAPMessage) folder.getMessage(currentUID);
            long afterNanos = System.nanoTime();

            // Peek mode makes JavaMail fetch content with BODY.PEEK, so reading the message does
            // not set its \Seen flag on the server.
            msg.setPeek(true);
            // The fetch time goes to standard output only.
            System.out.printf("■経過時間：%dナノ秒%n", afterNanos - beforeNanos);

            // 本文データ取得ここから
            if (Pattern.compile(Pattern.quote("text/plain"), Pattern.CASE_INSENSITIVE).matcher(msg.getContentType()).find()
                    || Pattern.compile(Pattern.quote("text/html"), Pattern.CASE_INSENSITIVE).matcher(msg.getContentType()).find()) {
                // 本文取得しない
            } else {
                // The parsed BODYSTRUCTURE is held in IMAPMessage's private field "bs" and is read
                // here by reflection. If the field is missing or inaccessible the error is
                // ignored, bs stays null and the result is -2.
                BODYSTRUCTURE bs = null;
                try {
                    Field field = msg.getClass().getDeclaredField("bs");
                    field.setAccessible(true);// アクセス可能に設定
                    bs = (BODYSTRUCTURE) field.get(msg);// フィールド値を取得
                } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
                    // 何もしない
                }
                // Only multipart or nested-message structures are walked; the walk both saves the
                // files and counts them.
                if (bs != null && (bs.isMulti() || bs.isNested())) {
                    beforeNanos = System.nanoTime();
                    this.readBodyStructureForAttachmentFile(bs, null, msg);
                    afterNanos = System.nanoTime();
                    System.out.printf("■read()経過時間：%dナノ秒%n", afterNanos - beforeNanos);
                    ret = this.attachmentFileCount;
                } else {
                    msg.getContentType();
                    ret = -2;
                }
            }
            return ret;
        } catch (MessagingException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        } catch (OutOfMemoryError e) {
            return -3;
        }
    }

    /**
     * Builds display HTML for the message at position messageNo and appends it to sbHtml. The HTML
     * is a header block with subject, senders, date, To and Cc, followed by the body. It returns 0
     * for plain text, the img tag count for HTML or multipart bodies, and -2 for other single-part
     * types or an unreadable structure. It returns -1 on errors or a null sbHtml, and -3 on
     * OutOfMemoryError.
     */
    public int getMessageHtml(Context context, boolean isEmbededJpeg, StringBuilder sbHtml) {
        // Old cid mappings are dropped, so only this message's images are substituted.
        this.mImgList.clear();

        int ret = -1;
        try {
            File tempDir = new File(PathConstants.DIR_MAILTEMP_HOME);
            FileControl.delete(tempDir);
            FileControl.makeDir(tempDir);

            File tifDir = new File(PathConstants.DIR_SCANDATA_MAILTEMP_);
            FileControl.delete(tifDir);
            FileControl.makeDir(tifDir);

            this.attachmentFileCount = 0;
            // Per-message results start fresh. ret stays -1 until a body branch finishes, and the
            // error handlers return that value.
            this.isHtmlMail = false;

            int currentUID = this.messageCount - this.messageNo + 1;
            if (IMAPCommand.UNSEEN == this.iMAPCommand) {
                List<Integer> list = IMAPUtils.getConditionListForUnseen();
                currentUID = list.get(this.messageNo - 1);
            }

            Folder folder = this.getNowRootFolder();
            long beforeNanos = System.nanoTime();
            IMAPMessage msg = (IMAPMessage) folder.getMessage(currentUID);
            long afterNanos = System.nanoTime();

            msg.setPeek(true);
            System.out.printf("■経過時間：%dナノ秒%n", afterNanos - beforeNanos);

            // 件名
            String sbTextBody = msg.getSubject();
            if (sbTextBody == null) {
                sbTextBody = "";
            }
            // htmlエンコードさせる
            sbTextBody = context.getString(R.string.labelsubjectname) + TextUtils.htmlEncode(sbTextBody) + "\n";

            // send from
            Address[] froms = msg.getFrom();
            if (froms != null && froms.length > 0) {
                for (Address addr : froms) {
                    // Each sender is MIME-decoded and then escaped. With no senders, a bare label
                    // line is still written.
                    sbTextBody += context.getString(R.string.labelfrom) + TextUtils.htmlEncode(MimeUtility.decodeText(addr.toString()))
                            + "\n";
                }
            } else {
                sbTextBody += context.getString(R.string.labelfrom) + "\n";
            }

            // send date
            Date sentDate = msg.getSentDate() != null ? msg.getSentDate() : msg.getReceivedDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
            sbTextBody += context.getString(R.string.labelsenddate) + ((sentDate == null) ? "" : sdf.format(sentDate)) + "\n";

            // to
            Address[] tos = msg.getRecipients(Message.RecipientType.TO);
            if (tos != null && tos.length > 0) {
                for (Address addr : tos) {
                    sbTextBody += context.getString(R.string.labelto) + TextUtils.htmlEncode(MimeUtility.decodeText(addr.toString())) + "\n";
                }
            }
            // cc
            Address[] ccs = msg.getRecipients(Message.RecipientType.CC);
            if (ccs != null && ccs.length > 0) {
                for (Address addr : ccs) {
                    sbTextBody += context.getString(R.string.labelcc) + TextUtils.htmlEncode(MimeUtility.decodeText(addr.toString())) + "\n";
                }
            }

            // 改行コードをhtmlに変換させる
            sbTextBody = sbTextBody.replace("\r\n", "\n");
            sbTextBody = sbTextBody.replace("\r", "<br />");
            sbTextBody = sbTextBody.replace("\n", "<br />");

            String textBodyReplacementString = "";
            textBodyReplacementString += "<html><head>";
            // The viewport meta tag is only added below Honeycomb.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                textBodyReplacementString += "<meta name=\"viewport\" content=\"minimum-scale=1\">";
            }
            textBodyReplacementString += "<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">";
            textBodyReplacementString += "</head>";
            // Width and margin come from viewPortWidth and bodyMargin. The body is appended after
            // this closed document, so the result holds several html documents in sequence.
            textBodyReplacementString += "<body style=\"width: " + this.viewPortWidth + "px;margin-left:" + this.bodyMargin + "px;\">";
            textBodyReplacementString += "<div style=\"width:100%; height:1px\" width=\"100%\" height=\"1\">";
            textBodyReplacementString += "<div style=\"font-size: 14px;word-break:break-all;\">";
            textBodyReplacementString += sbTextBody;
            textBodyReplacementString += "<hr size=\"1\" color=\"#000000\"></body></html>\n";
            sbTextBody = textBodyReplacementString;

            // 本文データ取得ここから
            if (Pattern.compile(Pattern.quote("text/plain"), Pattern.CASE_INSENSITIVE).matcher(msg.getContentType()).find()) {
                // For text/plain, getContent yields a String. It is escaped, and its line breaks
                // are turned into <br /> the same way as in the header block.
                String textPlain = TextUtils.htmlEncode((String) msg.getContent());
                textPlain = textPlain.replace("\r\n", "\n");
                textPlain = textPlain.replace("\r", "<br />");
                textPlain = textPlain.replace("\n", "<br />");
                String textPlainReplacementString = "";
                textPlainReplacementString += "<html><head>";
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    textPlainReplacementString += "<meta name=\"viewport\" content=\"minimum-scale=1\">";
                }
                textPlainReplacementString += "<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">";
                textPlainReplacementString += "</head>";
                textPlainReplacementString += "<body style=\"width: " + this.viewPortWidth + "px;margin-left:" + this.bodyMargin + "px;\">";
                textPlainReplacementString += "<div style=\"width:100%; height:1px\" width=\"100%\" height=\"1\">";
                textPlainReplacementString += "<div style=\"font-size: 14px;word-break:break-all;\">";
                textPlainReplacementString += textPlain;
                textPlainReplacementString += "</body></html>\n";
                textPlain = textPlainReplacementString;
                sbTextBody += textPlain;
                ret = 0;
            } else if (Pattern.compile(Pattern.quote("text/html"), Pattern.CASE_INSENSITIVE).matcher(msg.getContentType()).find()) {
                // HTML bodies are appended unescaped, and their img tags are counted for the
                // return value.
                String textHtml = msg.getContent() + "\n";
                sbTextBody += textHtml;
                ret = Common.getImgTagCount(textHtml);
                this.isHtmlMail = true;
            } else {
                BODYSTRUCTURE bs = null;
                try {
                    Field field = msg.getClass().getDeclaredField("bs");
                    field.setAccessible(true);// アクセス可能に設定
                    bs = (BODYSTRUCTURE) field.get(msg);// フィールド値を取得
                } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
                    // 何もしない
                }
                if (bs != null && (bs.isMulti() || bs.isNested())) {
                    beforeNanos = System.nanoTime();
                    this.mImgTagCount = 0;
                    // isAnother is true when the top-level type is multipart/alternative, so
                    // plain-text alternatives are skipped in favour of the HTML parts.
                    sbTextBody += this.readBodyStructure(context, bs, isEmbededJpeg,
                            Pattern.compile(Pattern.quote("multipart/alternative"), Pattern.CASE_INSENSITIVE)
                                    .matcher(msg.getContentType()).find(),
                            null, msg);
                    afterNanos = System.nanoTime();
                    System.out.printf("■read()経過時間：%dナノ秒%n", afterNanos - beforeNanos);
                    ret = this.mImgTagCount;
                    // imgタグの置換処理
                    if (isEmbededJpeg) {
                        // Each "cid:" reference is replaced by the bare name of its temp file; for
                        // example, "cid:abc" becomes the generated "tmp….img" name. Without saved
                        // images, the HTML keeps its cid references.
                        for (Map.Entry<String, File> kvp : this.mImgList.entrySet()) {
                            sbTextBody = sbTextBody.replace(kvp.getKey(), kvp.getValue().getName());
                        }
                    }
                } else {
                    msg.getContentType();
                    ret = -2;
                }
            }
            if (sbHtml != null) {
                sbHtml.append(sbTextBody);
            } else {
                // With a null sbHtml nothing is appended and the call reports -1, even though
                // attachment counts and image files were already produced.
                ret = -1;
            }
        } catch (MessagingException e) {
            return ret;
        } catch (IOException e) {
            return ret;
        } catch (OutOfMemoryError e) {
            return -3;
        }
        return ret;
    }

    /**
     * Walks a BODYSTRUCTURE tree depth-first, saving qualifying attachments. Section numbers
     * follow IMAP style: top-level children are "1" and "2", and the children of "2" are "2.1" and
     * "2.2".
     */
    private void readBodyStructureForAttachmentFile(BODYSTRUCTURE bs, String partNumber, IMAPMessage msg) throws MessagingException,
    IOException {
        BODYSTRUCTURE childPart;
        String childPartNumber;
        // A leaf node has no bodies, so there is nothing to walk.
        if (bs.bodies == null) return;

        for (int i = 0, count = bs.bodies.length; i < count; i++) {
            // 每回取消判断
            if (isCancel) {
                return;
            }
            childPart = bs.bodies[i];
            if (partNumber == null) {
                childPartNumber = Integer.toString(i + 1);
            } else {
                childPartNumber = partNumber + "." + Integer.toString(i + 1);
            }
            IMAPExtBodyPart ibs = new IMAPExtBodyPart(childPart, childPartNumber, msg);

            String disp = ibs.getDisposition();
            String contId = null;
            String[] header = ibs.getHeader("Content-Id");
            if (header != null && header.length != 0) {
                contId = header[0];
            } else {
                // Without a Content-Id header, the structure's own id is used. Any id marks the
                // part as inline rather than as a file to save.
                contId = childPart.id;
            }
            // A part qualifies only if it has an attachment disposition, a file name and no
            // content id.
            if ((disp != null) && disp.equalsIgnoreCase("attachment") && ibs.getFileName() != null && contId == null) {
                String filename = MimeUtility.decodeText(ibs.getFileName());
                Common.FILE_TYPE fileType = Common.checkFiletype(filename);
                boolean isAttach = false;
                // The allowed types are the image, PDF and office types that Common.checkFiletype
                // recognises, plus .zip files, which arrive as OTHER.
                switch (fileType) {
                case TIFF:
                case JPEG:
                case PNG:
                case PDF:
                case WORD:
                case EXCEL:
                case POWERPOINT:
                    isAttach = true;
                    break;
                case OTHER:
                    if (filename.toLowerCase().endsWith(".zip")) {
                        isAttach = true;
                    }
                    break;
                default:
                    break;
                }
                if (isAttach) {
                    // The file is saved before it is counted. An IOException while saving ends the
                    // whole walk and the call.
                    this.putAttachmentFile(ibs);
                    this.attachmentFileCount++;
                }
            } else {
                // Only multipart/alternative and multipart/related children are descended into.
                // Any other non-attachment part, including other multipart subtypes, is skipped.
                if (Pattern.compile(Pattern.quote("multipart/alternative"), Pattern.CASE_INSENSITIVE).matcher(ibs.getContentType()).find()) {
                    this.readBodyStructureForAttachmentFile(childPart, childPartNumber, msg);
                } else if (Pattern.compile(Pattern.quote("multipart/related"), Pattern.CASE_INSENSITIVE).matcher(ibs.getContentType())
                        .find()) {
                    this.readBodyStructureForAttachmentFile(childPart, childPartNumber, msg);
                }
            }
        }
    }

    /**
     * 受信メールのbody部分をHTML形式で取得する。
     * @param context
     * @param bs
     * @param saveImages 表示用HTML生成時にjpg画像ファイルをcacheフォルダに保存するの場合true。
     * @param isAnother
     * @param partNumber
     * @param msg
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    private String readBodyStructure(Context context, BODYSTRUCTURE bs, boolean saveImages, boolean isAnother, String partNumber, IMAPMessage msg)
            throws MessagingException, IOException {

        // Returns the HTML of this subtree. text/html parts are copied verbatim, text/plain parts
        // are wrapped in their own document unless isAnother is set, and each nested alternative
        // or related subtree is followed by a newline. Attachments are only counted here, not
        // saved, and inline images with a content id are recorded in mImgList.
        BODYSTRUCTURE childPart = null;
        String childPartNumber = "";
        String sbTextBody2 = "";
        // A leaf node yields empty HTML.
        if (bs.bodies == null) return "";

        for (int i = 0, count = bs.bodies.length; i < count; i++) {
            // 每回取消判断
            if (isCancel) {
                // On cancel, the HTML built so far is returned.
                return sbTextBody2;
            }
            childPart = bs.bodies[i];
            if (partNumber == null) {
                childPartNumber = Integer.toString(i + 1);
            } else {
                childPartNumber = partNumber + "." + Integer.toString(i + 1);
            }
            IMAPExtBodyPart ibs = new IMAPExtBodyPart(childPart, childPartNumber, msg);

            String disp = ibs.getDisposition();
            String contId = null;
            String[] header = ibs.getHeader("Content-Id");
            if (header != null && header.length != 0) {
                contId = header[0];
            } else {
                contId = childPart.id;
            }
            if ((disp != null) && disp.equalsIgnoreCase("attachment") && ibs.getFileName() != null && contId == null) {
                String filename = MimeUtility.decodeText(ibs.getFileName());
                Common.FILE_TYPE fileType = Common.checkFiletype(filename);
                boolean isAttach = false;
                switch (fileType) {
                case TIFF:
                case JPEG:
                case PNG:
                case PDF:
                case WORD:
                case EXCEL:
                case POWERPOINT:
                    isAttach = true;
                    break;
                case OTHER:
                    if (filename.toLowerCase().endsWith(".zip")) {
                        isAttach = true;
                    }
                    break;
                default:
                    break;
                }
                if (isAttach) {
                    // Unlike the attachment walker, this walk counts qualifying attachments
                    // without writing them.
                    this.attachmentFileCount++;
                }
            } else {
                if (Pattern.compile(Pattern.quote("multipart/alternative"), Pattern.CASE_INSENSITIVE).matcher(ibs.getContentType()).find()) {
                    // Children of an alternative part are read with isAnother true and related
                    // parts with false, so plain text nested inside a related part is kept.
                    sbTextBody2 += this.readBodyStructure(context, childPart, saveImages, true, childPartNumber, msg) + "\n";
                } else if (Pattern.compile(Pattern.quote("multipart/related"), Pattern.CASE_INSENSITIVE).matcher(ibs.getContentType())
                        .find()) {
                    sbTextBody2 += this.readBodyStructure(context, childPart, saveImages, false, childPartNumber, msg) + "\n";
                } else if (Pattern.compile(Pattern.quote("text/html"), Pattern.CASE_INSENSITIVE).matcher(ibs.getContentType()).find()) {
                    String part = ibs.getContent() + "\n";
                    // The img tags of every HTML part add up in mImgTagCount, which getMessageHtml
                    // returns.
                    this.mImgTagCount += Common.getImgTagCount(part);
                    sbTextBody2 += part;
                    this.isHtmlMail = true;
                } else if (Pattern.compile(Pattern.quote("text/plain"), Pattern.CASE_INSENSITIVE).matcher(ibs.getContentType()).find()) {
                    // alternative内ではHTML側を優先する
                    if (!isAnother) {
                        // Plain text is shown only outside an alternative group. It is escaped and
                        // wrapped in the same document frame as the header block.
                        String textPlain = TextUtils.htmlEncode((String) ibs.getContent());
                        textPlain = textPlain.replace("\r\n", "\n");
                        textPlain = textPlain.replace("\r", "<br />");
                        textPlain = textPlain.replace("\n", "<br />");
                        sbTextBody2 += "<html><head>";
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            sbTextBody2 += "<meta name=\"viewport\" content=\"minimum-scale=1\">";
                        }
                        sbTextBody2 += "<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">";
                        sbTextBody2 += "</head>";
                        sbTextBody2 += "<body style=\"width: " + this.viewPortWidth + "px;margin-left:" + this.bodyMargin + "px;\">";
                        sbTextBody2 += "<div style=\"width:100%; height:1px\" width=\"100%\" height=\"1\">";
                        sbTextBody2 += "<div style=\"font-size: 14px;word-break:break-all;\">";
                        sbTextBody2 += textPlain;
                        sbTextBody2 += "</body></html>\n";
                    }
                } else if (Pattern.compile(Pattern.quote("Image/"), Pattern.CASE_INSENSITIVE).matcher(ibs.getContentType()).find()) {
                    if (contId != null) {
                        // The Content-Id is stored without its first and last characters, the
                        // angle brackets, so "<abc>" becomes the key "cid:abc", matching how HTML
                        // references it.
                        String cid = "cid:" + contId.substring(1, contId.length() - 1);
                        // putImageFile creates the temp file even when images are not saved, in
                        // which case the file stays empty.
                        this.mImgList.put(cid, this.putImageFile(context, ibs, saveImages));
                    }
                }
            }
        }
        return sbTextBody2;
    }

    /**
     * Does the same walk as readBodyStructure, but over javax.mail Multipart objects fetched with
     * getContent. Alternative and related parts recurse, HTML is kept verbatim and counted, plain
     * text is wrapped unless isAnother is set, and images with a Content-Id header go into
     * mImgList. Here qualifying attachments are saved but not counted, and isHtmlMail is left
     * unchanged.
     */
    private String readMultipart(Context context, Multipart multipart, boolean saveImages, boolean isAnother) throws MessagingException,
            IOException {
        BodyPart part = null;
        String sbTextBody2 = "";
        for (int i = 0, count = multipart.getCount(); i < count; i++) {
            // 每回取消判断
            if (isCancel) {
                return sbTextBody2;
            }
            part = multipart.getBodyPart(i);

            String disp = part.getDisposition();
            String[] header = part.getHeader("Content-Id");
            // Only the Content-Id header decides inline status here; there is no structure id to
            // fall back on.
            if ((disp != null) && disp.equalsIgnoreCase("attachment") && part.getFileName() != null
                    && (header == null || header.length == 0)) {
                String filename = MimeUtility.decodeText(part.getFileName());
                Common.FILE_TYPE fileType = Common.checkFiletype(filename);
                boolean isAttach = false;
                switch (fileType) {
                case TIFF:
                case JPEG:
                case PNG:
                case PDF:
                case WORD:
                case EXCEL:
                case POWERPOINT:
                    isAttach = true;
                    break;
                case OTHER:
                    if (filename.toLowerCase().endsWith(".zip")) {
                        isAttach = true;
                    }
                    break;
                default:
                    break;
                }
                if (isAttach) {
                    this.putAttachmentFile(part);
                }
            } else {
                if (Pattern.compile(Pattern.quote("multipart/alternative"), Pattern.CASE_INSENSITIVE).matcher(part.getContentType()).find()) {
                    sbTextBody2 += this.readMultipart(context, (Multipart) part.getContent(), saveImages, true) + "\n";
                } else if (Pattern.compile(Pattern.quote("multipart/related"), Pattern.CASE_INSENSITIVE).matcher(part.getContentType()).find()) {
                    sbTextBody2 += this.readMultipart(context, (Multipart) part.getContent(), saveImages, false) + "\n";
                } else if (Pattern.compile(Pattern.quote("text/html"), Pattern.CASE_INSENSITIVE).matcher(part.getContentType()).find()) {
                    String text = part.getContent() + "\n";
                    this.mImgTagCount += Common.getImgTagCount(text);
                    sbTextBody2 += text;
                } else if (Pattern.compile(Pattern.quote("text/plain"), Pattern.CASE_INSENSITIVE).matcher(part.getContentType()).find()) {
                    // alternative内ではHTML側を優先する
                    if (!isAnother) {
                        String textPlain = TextUtils.htmlEncode((String) part.getContent());
                        textPlain = textPlain.replace("\r\n", "\n");
                        textPlain = textPlain.replace("\r", "<br />");
                        textPlain = textPlain.replace("\n", "<br />");
                        sbTextBody2 += "<html><head>";
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            sbTextBody2 += "<meta name=\"viewport\" content=\"minimum-scale=1\">";
                        }
                        sbTextBody2 += "<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">";
                        sbTextBody2 += "</head>";
                        sbTextBody2 += "<body style=\"width: " + this.viewPortWidth + "px;margin-left:" + this.bodyMargin + "px;\">";
                        sbTextBody2 += "<div style=\"width:100%; height:1px\" width=\"100%\" height=\"1\">";
                        sbTextBody2 += "<div style=\"font-size: 14px;word-break:break-all;\">";
                        sbTextBody2 += textPlain;
                        sbTextBody2 += "</body></html>\n";
                    }
                } else if (Pattern.compile(Pattern.quote("Image/"), Pattern.CASE_INSENSITIVE).matcher(part.getContentType()).find()) {
                    if (header != null && header.length > 0) {
                        // Strips the surrounding angle brackets, as readBodyStructure does.
                        String cid = "cid:" + header[0].substring(1, header[0].length() - 1);
                        this.mImgList.put(cid, this.putImageFile(context, part, saveImages));
                    }
                }
            }
        }
        return sbTextBody2;
    }

    /**
     * Copies an attachment into the mail temp directory under a unique name. The decoded name is
     * cut to its last path component, so "../x.pdf" becomes "x.pdf".
     */
    private void putAttachmentFile(BodyPart part) throws IOException, MessagingException {
        String decodeFileName = new File(MimeUtility.decodeText(part.getFileName())).getName();
        int count = -1;
        String uniqueFilePath = Common.getUniqueFilePath200(new File(PathConstants.DIR_MAILTEMP_HOME, decodeFileName).getAbsolutePath(),
                PathConstants.DIR_MAILTEMP_HOME);
        File uniqueFile = new File(uniqueFilePath);
        // The canonical parent of the target has to be the temp directory itself. Any other parent
        // raises IOException before a byte is written.
        String baseDirPath = new File(PathConstants.DIR_MAILTEMP_HOME).getCanonicalPath();
        String parentPath = uniqueFile.getCanonicalFile().getParent();
        if (parentPath == null || !parentPath.equals(baseDirPath)) {
            throw new IOException("invalid attachment file name: " + decodeFileName);
        }

        InputStream is = part.getInputStream();
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(uniqueFile);
            // Copies in 256-byte chunks. A cancel stops the loop and leaves a partial file behind.
            byte[] buf = new byte[256];
            while ((count = is.read(buf)) != -1) {
                // 每回取消判断
                if (isCancel) {
                    break;
                }
                os.write(buf, 0, count);
            }
            os.flush();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
            if (uniqueFile.exists()) {
                // Whatever was written, even a partial file, gets mode 755 through an external
                // chmod call.
                Common.execRuntime(new String[] { "chmod", "755", uniqueFile.getAbsolutePath() });
            }
            // The input stream is closed last, after the output file has been closed and its mode
            // changed.
            is.close();
        }
    }

    /**
     * Creates a uniquely named tmp*.img file in the app cache directory for an inline image and
     * returns it. With saveImages false the file is created but left empty, so the cid mapping
     * still points at a real file.
     */
    private File putImageFile(Context context, BodyPart part, boolean saveImages) throws IOException, MessagingException {
        int count = -1;
        File tmpFile = File.createTempFile("tmp", ".img", context.getCacheDir());
        if (!saveImages) {
            return tmpFile;
        }

        InputStream is = part.getInputStream();
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(tmpFile);
            byte[] buf = new byte[256];
            // The same chunked copy as in putAttachmentFile; a cancel leaves the image truncated.
            while ((count = is.read(buf)) != -1) {
                // 每回取消判断
                if (isCancel) {
                    break;
                }
                os.write(buf, 0, count);
            }
            os.flush();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
            is.close();
        }

        return tmpFile;
    }

    /**
     * Closes the current folder and resets paging and the header cache. The stack itself is left
     * unchanged, for the caller to push or pop.
     */
    private void terminateNowRootFolder() {
        this.terminateFolder(this.getNowRootFolder());
        this.pageNo = 1;
        this.pageMaxNo = 0;
        this.messageCount = 0;
        this.messageNo = 1;
        this.inboxBindDataMap = new LinkedHashMap<Integer, InboxBindData>();
    }

    private void terminateFolder(Folder folder) {
        try {
            if (folder != null && folder.isOpen()) {
                // close(false) closes the folder without expunging messages marked deleted. Errors
                // are ignored because the folder is being abandoned anyway.
                folder.close(false);
            }
        } catch (Exception e) {
            // 何もしない
        }
    }

    /**
     * Closes every folder on the stack and the store, then resets the session, paging, header
     * cache and isInitialize. isCancel and the account settings are kept.
     */
    public void terminate() {
        // count is taken once and index 0 is removed on each pass, so every entry is removed even
        // though the list shrinks.
        for (int i = 0, count = this.treeFolderList.size(); i < count; i++) {
            Folder folder = this.treeFolderList.get(0);
            this.terminateFolder(folder);
            this.treeFolderList.remove(folder);
        }
        if (this.store != null) {
            try {
                if (this.store.isConnected()) {
                    this.store.close();
                }
            } catch (Exception e) {
                // 何もしない
            }
            this.store = null;
        }
        this.session = null;
        this.pageNo = 1;
        this.pageMaxNo = 0;
        this.messageCount = 0;
        this.messageNo = 1;
        this.inboxBindDataMap = new LinkedHashMap<Integer, InboxBindData>();
        this.isInitialize = false;
    }

    /**
     * Header row cache, keyed by the 0-based row index in the current folder. terminate,
     * terminateNowRootFolder and initNowRootFolder create it. initialize always starts with
     * terminate, so the cache exists before any headers are read.
     */
    private Map<Integer, InboxBindData> inboxBindDataMap;

    /**
     * Sorts rows newest first and rebuilds the list with a heading row before each new month.
     */
    private void mailListSort(List<InboxBindData> ary) {
        InboxBindData[] datasary = new InboxBindData[ary.size()];
        int i, j;
        for (i = 0; i < datasary.length; i++) {
            datasary[i] = ary.get(i);
        }
        // Exchange sort: the inner loop's ++i advances the outer index, and slot i - 1 ends up
        // holding the newest remaining date. A row swaps forward when it is newer, or when the
        // slot's date is null and its own is not, so rows without dates end up last.
        for (i = 0; i < datasary.length - 1; ) {
            for (j = ++i; j < datasary.length; j++) {
                boolean res = false;
                if (datasary[i - 1].sendDate != null && datasary[j].sendDate != null) {
                    if (datasary[i - 1].sendDate.compareTo(datasary[j].sendDate) < 0) {
                        res = true;
                    }
                } else if (datasary[i - 1].sendDate == null && datasary[j].sendDate != null) {
                    res = true;
                }
                if (res) {
                    InboxBindData tmp = datasary[j];
                    datasary[j] = datasary[i - 1];
                    datasary[i - 1] = tmp;
                }
            }
        }

        ary.clear();
        String dateStr = "";
        String prevDateStr = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        // The heading key is the first seven characters of the formatted date, the year and month
        // in the form yyyy/MM. Rows without a date share the key "nothing".
        for (InboxBindData data : datasary) {
            if (data.sendDate != null) {
                dateStr = format.format(data.sendDate);
                dateStr = dateStr.substring(0, 7);
            } else {
                dateStr = "nothing";
            }
            if (!dateStr.equalsIgnoreCase(prevDateStr)) {
                // A heading row has an empty sender and subject, no date, number 0, and the key as
                // its fifth argument. One is added each time the key changes, which after sorting
                // means once per month.
                ary.add(new InboxBindData("", null, "", 0, dateStr, null, null));
                prevDateStr = dateStr;
            }
            ary.add(data);
        }
    }

    /**
     * Progress callback for header decoding. getMailHeader receives the 1-based index of the row
     * about to be decoded.
     */
    public interface GetMailHeaderListener {
        void getMailHeader(int index);
    }
}
