/*
 * Shows an IMAP mailbox as a paged list of subfolders and mail headers, and lets the user open a
 * message, enter a subfolder, go up a level, move between pages, refresh, or change the per-page
 * count and the filter. Each action records a refreshReason, plus a backup of the state it is
 * about to change, and then calls refreshListViewWait. That method shows a cancellable progress
 * dialog and starts a worker thread, which checks the network, applies the change to the shared
 * ReceiveMailWrapper and calls refreshListView to build the rows. The finished list is posted back
 * to the UI thread through mHandler. The dialog's dismiss listener reads mErrMessage and isCancel,
 * which the worker sets, to show an error or to undo the change after a cancel.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.PrintMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPCommand;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * 受信ボックス画面
 * 受信ボックス画面の制御を行います。
 */
public class InboxActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the mail state used by every method here: current root folder, page number, line
     * count, IMAP filter, cancel flag and header fetching. It is read and written from both the UI
     * thread and the worker thread.
     */
    private final ReceiveMailWrapper ins = ReceiveMailWrapper.getInstance();
    /**
     * Created with the activity, so posted runnables run on the UI thread. The worker thread uses
     * it to update the dialog text and to bind the list.
     */
    private final Handler mHandler = new Handler();
    /**
     * Used as the Context for the toast and the back-key intent, which are created inside
     * anonymous classes.
     */
    private final Activity thisActivity = this;
    /**
     * Null or empty means no error. The worker sets it, and the dismiss listener reads it once the
     * dialog closes.
     */
    private String mErrMessage = "";
    private Toast toast = null;
    /**
     * Replaced on every refreshListViewWait call. The header listener writes its progress text
     * into whichever dialog is current.
     */
    private ProgressDialog pDialog;

    /** メール本文画面 */
    private static final int EMAIL_TEXT = 8900;
    /** 追加ファイルパス */
    private String addPath;
    /** 新規追加からの呼び出しか */
    private boolean isNewAdd = true;

    /**
     * The wrapper calls this as it fetches headers, which happens on the worker thread, so the
     * dialog update is posted to the UI thread.
     */
    private final ReceiveMailWrapper.GetMailHeaderListener getMailHeaderListener = new ReceiveMailWrapper.GetMailHeaderListener() {
        /**
         * メールヘッダ取得の進捗をダイアログに表示します。
         * @param messageNo 取得したメールヘッダ行数
         */
        @Override
        public void getMailHeader(final int messageNo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress as a percentage of one page, using integer division: with messageNo
                    // 15 and a line count of 30 this gives 50.
                    int pg = messageNo * 100 / ins.getLineCount();
                    String msg = getString(R.string.MSG_WAITING) + "\r\n";
                    msg += String.format(getString(R.string.MSG_MAILCOUNT), pg);
                    pDialog.setMessage(msg);
                }
            });
        }
    };

    // 画面にリストビューが表示されたか
    private boolean viewListView = false;
    /**
     * Set by the worker when it finds the wrapper's cancel flag set. It makes the dismiss listener
     * undo the change instead of showing mErrMessage.
     */
    private boolean isCancel = false;

    /** リスト更新 理由 */
    private enum REFRESH_REASON {
        /** 未指定 */
        None,
        /** 受信ボックス 更新ボタン*/
        Update,
        /** 次へ／前へ */
        PageNo,
        /** サブフォルダ */
        Subfolder,
        /** 上位ディレクトリ */
        Updir,
        /** １ページあたりメール数 */
        Count,
        /** メールフィルタ */
        Filter,
    }
    /** リスト更新 理由 */
    private REFRESH_REASON refreshReason = REFRESH_REASON.None;

    /** 取得ページ番号(失敗時、以前の位置に戻す) */
    private int backupPageNo = -1;
    /** ルートフォルダフルネーム(失敗時、以前の位置に戻す) */
    private String backupFolderFullName = null;
    /** メール設定画面に表示する１ページあたりメール数(失敗時、以前の状態に戻す) */
    private int backupMailSettingDisplayCountIndex = -1;
    /** メール設定画面に表示するメールフィルタ(失敗時、以前の状態に戻す) */
    private int backupMailSettingDefaultDisplayIndex = -1;
    /** リスト表示対象のサブフォルダ情報(クリックしたときに保持) */
    private Folder nextFolder = null;

    /**
     * コンストラクタ。
     */
    public InboxActivity() {
        super();
    }

    /**
     * アクティビティ生成時に呼び出されます。
     * @param savedInstanceState 保存状態
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.inbox);
        // ActionBar設定
        setTitle(getString(R.string.emailtext_title));
        // Default result for the caller. The back key and the message-picked path replace it.
        setResult(Activity.RESULT_OK);

        // ボタン設定
        findViewById(R.id.InboxUpdate).setOnClickListener(this);
        ((ListView) findViewById(R.id.InboxList)).setOnItemClickListener(this);
        findViewById(R.id.inbox_updir).setOnClickListener(this);
        // The up-directory row and its spacer stay hidden until refreshListView finds the root
        // folder stage above 1. The list stays invisible until an adapter is bound.
        findViewById(R.id.inbox_updir).setVisibility(View.GONE);
        findViewById(R.id.listview_TopSpacer).setVisibility(View.GONE);
        findViewById(R.id.InboxList).setVisibility(View.INVISIBLE); // バインドが終わるまで表示しない

        // The same preference file is read again, and written, by the options menu handlers and by
        // the cancel rollback.
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

        // お客様がメール設定で入力した内容の読込(必要)
        ins.setmailSettingAccountName(profileData.getmailSettingAccountName());
        ins.setmailSettingPassword(profileData.getmailSettingPassword());
        ins.setmailSettingHostName(profileData.getmailSettingHostName());
        ins.setmailSettingPortNumber(profileData.getmailSettingPortNumber());
        ins.setisMailSettingSSL(profileData.getisMailSettingSSL());
        // Routes header progress to this screen's dialog. It is cleared again on the back key and
        // when a message is returned.
        ins.setGetMailHeaderListener(getMailHeaderListener);

        // FROM_DEFAULT applies the stored count and filter and calls setDefaultInitialize instead
        // of refreshing an open folder.
        setMailSetting(profileData, MailDisplay.FROM_DEFAULT);

        // 受信ボックスの更新ボタンの表示
        if (profileData.getshowButtonName()) {
            ((Button) findViewById(R.id.InboxUpdate)).setText(R.string.inboxupdate);
        } else {
            ((Button) findViewById(R.id.InboxUpdate)).setText("");
            ((Button) findViewById(R.id.InboxUpdate)).setHeight(50);
        }

        Intent intent = getIntent();
        // Both extras are passed on unchanged to EmailTextActivity. isNewAdd also decides what the
        // back key does, and defaults to true when the extra is absent.
        addPath = intent.getStringExtra("ADDFILEPATH");
        isNewAdd = intent.getBooleanExtra("NEWADDFLG", true);

        // 初回更新
        refreshReason = REFRESH_REASON.None;
        // The first load passes isInit true, so refreshListView initializes the wrapper if it
        // reports that it is not initialized.
        refreshListViewWait(true);
    }


    /**
     * オプションメニューを作成します。
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Menu items are told apart by id in onOptionsItemSelected.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.mailsettingmenu, menu);

        return true;
    }


    /**
     * オプションメニューの準備をします。
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recolors the menu icons each time the menu is about to be shown.
        Common.setOptionsMenuIconColorWhite(menu);

        return true;
    }


    /**
     * Runs on the worker thread and builds the rows in this order. Row 0 is always the "previous"
     * row. Next comes a folder heading and one row per subfolder, then the headers the wrapper
     * appends, then an optional "next" row. Each cancel check dismisses the dialog with isCancel
     * set, so the dismiss listener rolls back. On success the binding is posted to the UI thread.
     */
    private void refreshListView(boolean isInit, ProgressDialog pDialog_h) {
        // Remembers the first visible row so the rebuilt list can be scrolled back near it.
        int oldInboxPos = ((ListView)findViewById(R.id.InboxList)).getFirstVisiblePosition();
        boolean isNoMail_h = false; // 正常にヘッダリストが取れてもメール数が0のことがある
        boolean isMailHeaderList = false;
        List<InboxBindData> mailList = new ArrayList<>();

        mErrMessage = null;
        // 初期化されていなくて、isInitializeフラグがtrueの場合、メール一覧情報を取得する
        if (!ins.getIsInitialize() && isInit) {
            // A missing or empty account name is reported as missing mail settings, and no
            // connection is attempted.
            if (ins.getmailSettingAccountName() != null && ins.getmailSettingAccountName().length() > 0) {
                //メールヘッダ情報の取得
                mErrMessage = ins.initialize(getApplicationContext());
                // A successful initialization with zero messages marks the folder as empty, so no
                // headers are fetched.
                if ((mErrMessage == null || mErrMessage.length() == 0) && ins.getMessageCount() == 0) {
                    isNoMail_h = true;
                }
            } else {
                //メール設定情報が取れなかった
                mErrMessage = getString(R.string.MSG_MAIL_NOSETTING_ERR);
            }
        } else {
            if (ins.getMessageCount() == 0) {
                isNoMail_h = true;
            }
        }

        // キャンセルを押したら即座にメソッドを抜ける
        if (ins.getIsCancel()) {
            isCancel = true;
            pDialog_h.dismiss();
            return;
        }

        // Row 0 is always added, and its label shows the line count, whether or not an earlier
        // page exists. onItemClick treats position 0 with an empty tag as "previous".
        mailList.add(new InboxBindData("", null, "", 0, null, String.format(getString(R.string.inboxprevious), ins.getLineCount()), ins));
        if ((mErrMessage == null || mErrMessage.length() == 0) && ins.getNowSubFolders() != null) {
            for (int i = 0; i < ins.getNowSubFolders().length; i++) {
                // The heading goes in once, just before the first subfolder, so subfolder i ends
                // up at list position i + 2. onItemClick relies on this when it indexes
                // getNowSubFolders with position - 2.
                if (i == 0) {
                    mailList.add(new InboxBindData("", null, "", 0, getString(R.string.SUBMSG_FOLDER), null, null));
                }
                mailList.add(new InboxBindData(ins.getNowSubFolders()[i].getName(), null, "", 0, null, null, null));
            }
        }

        // キャンセルを押したら即座にメソッドを抜ける
        if (ins.getIsCancel()) {
            isCancel = true;
            pDialog_h.dismiss();
            return;
        }

        // Number of rows that are not mail. It is used below to tell whether any headers were
        // appended and as the offset for the "next" threshold.
        int oldSize = mailList.size();
        // メールがある場合は、メールヘッダの一覧を取得する
        if ((mErrMessage == null || mErrMessage.length() == 0) && !isNoMail_h) {
            ins.getMailHeaderList(mailList);
            // キャンセルを押したら即座にメソッドを抜ける
            if (ins.getIsCancel()) {
                isCancel = true;
                pDialog_h.dismiss();
                return;
            }
            if (mailList.size() == 0) {
                mErrMessage = getString(R.string.MSG_MAIL_GETMESSAGE_ERR);
            }
        }

        // メールヘッダが追加された場合のみ次へを検討する
        if (oldSize < mailList.size()) {
            isMailHeaderList = true;
        }
        // The expected row count is capped at three pages' worth. With pageNo 2, lineCount 30 and
        // oldSize 1 it is 61. With pageNo 5 and lineCount 10 it is 30 + oldSize.
        if (isMailHeaderList) {
            int pageNo = ins.getPageNo();
            int lineCount = ins.getLineCount();
            int nextCount = 0;
            if (pageNo > 3) {
                nextCount = lineCount * 3;
            } else {
                nextCount = pageNo * lineCount;
            }
            nextCount += oldSize;

            boolean isEnableNext = true; // 未読フィルタで取得件数が未読条件数以上なら次へを出さない
            // With the unseen filter, when lineCount is at least the number of unseen conditions
            // from IMAPUtils, no "next" row is offered.
            if (IMAPCommand.UNSEEN == ins.getIMAPCommand() && lineCount >= IMAPUtils.getConditionListForUnseen().size()) {
                isEnableNext = false;
            }

            // "Next" is added only when the list reached the expected size, the filter allows it,
            // and the current page is below getPageMaxNo.
            if (nextCount <= mailList.size() && isEnableNext && ins.getPageNo() < ins.getPageMaxNo()) {
                mailList.add(new InboxBindData("", null, "", 0, null, String.format(getString(R.string.inboxnext), ins.getLineCount()), ins));
            }
        }

        int oldInboxPos_h = oldInboxPos;
        //スクロール位置の調整
        if (oldInboxPos > oldSize && ins.getPageNo() > 3) {
            oldInboxPos_h = oldInboxPos - ins.getLineCount() - 1;
        }

        // Final copies are needed because the values are read inside the posted runnable.
        final int oldInboxPos_f = oldInboxPos_h;
        final boolean isNoMail_f = isNoMail_h;
        final boolean isMailHeaderList_h = isMailHeaderList;
        // Everything below touches views, so it runs on the UI thread. mailList is handed to the
        // adapter here and is not changed again.
        mHandler.post(new Runnable() {
            public void run() {
                ProgressDialog pDialog_r = pDialog_h;

                findViewById(R.id.InboxList).setVisibility(View.VISIBLE);    // 表示をBIND後にする
                LinearLayout ll = (LinearLayout) findViewById(R.id.inbox_updir);
                LinearLayout ll2 = (LinearLayout) findViewById(R.id.listview_TopSpacer);
                // The up-directory row and spacer are shown only when getNowRootFolderStage
                // exceeds 1. onClickUpDir is reachable only through that row.
                if (ins.getNowRootFolderStage() > 1) {
                    ll.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.VISIBLE);
                } else {
                    ll.setVisibility(View.GONE);
                    ll2.setVisibility(View.GONE);
                }

                // The path label is updated only on success. After an error the dismiss listener
                // clears it through initializeInboxList.
                if (mErrMessage == null || mErrMessage.length() == 0) {
                    TextView rootJoin = (TextView)findViewById(R.id.InboxPath);
                    rootJoin.setText(ins.getNowRootFolder().getFullName());
                }

                // The "no mail" toast appears when no headers were added, or when a subfolder is
                // empty, but never together with an error.
                if ((ins.getNowRootFolderStage() > 1 && isNoMail_f) || !isMailHeaderList_h) {
                    if (mErrMessage == null || mErrMessage.length() == 0) {
                        //トーストメッセージを表示
                        toast = Toast.makeText(thisActivity, R.string.MSG_MAIL_NOMAIL_ERR, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

                /** ListData生成 */
                ((ListView) findViewById(R.id.InboxList)).setAdapter(new InboxListAdapter(InboxActivity.this, mailList));
                //スクロール位置を記憶しておいた位置へ変更
                ((ListView) findViewById(R.id.InboxList)).setSelection(oldInboxPos_f);
                // Once this is true, a later cancel makes the dismiss listener restore the page or
                // folder. Dismissing the dialog afterwards fires that listener.
                viewListView = true;

                //ダイアログ消去
                pDialog_r.dismiss();
            }
        });
    }

    /**
     * 受信箱のListViewを初期化する。
     */
    private void initializeInboxList() {
        ((TextView)findViewById(R.id.InboxPath)).setText("");
        // Hides the list, the up-directory row and the spacer, then calls ins.terminate. The
        // Update button passes !getIsInitialize(), so once the wrapper reports itself
        // uninitialized, the next update initializes it again.
        findViewById(R.id.InboxList).setVisibility(View.INVISIBLE);    // 表示をBIND後にする
        findViewById(R.id.inbox_updir).setVisibility(View.GONE);
        findViewById(R.id.listview_TopSpacer).setVisibility(View.GONE);
        ins.terminate();
    }

    /**
     * List情報取得中にプログレスダイアログを表示させ、リストを更新するメソッド
     * @param isInit 初期化
     */
    private void refreshListViewWait(boolean isInit) {

        // The trailing line break leaves room for the percentage line that the header listener
        // appends.
        final String msg = getString(R.string.MSG_WAITING) + "\r\n";
        // A new dialog is made for each refresh. Back and outside taps are disabled, so only its
        // Cancel button can stop a load.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(msg);
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        // Runs on the UI thread whenever the worker or refreshListView dismisses the dialog.
        // Without a cancel, a non-empty mErrMessage is shown and the list is reset. After a
        // cancel, the change named by refreshReason is undone.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface pDialog_h) {

                if (!isCancel) {
                    if (mErrMessage != null && mErrMessage.length() > 0) {
                        //キャンセル時はエラーメッセージを表示しない
                        //エラーメッセージを出す
                        Common.showSimpleAlertDialog(mErrMessage, InboxActivity.this);
                        // リストを初期化
                        initializeInboxList();
                    }
                } else {

                    // Clears the worker's stale error, so only an error from the rollback itself
                    // is shown.
                    mErrMessage = null;

                    boolean isUpRootFolder = false;
                    // Page and folder rollbacks run only after a list has been shown, and they
                    // return early. Otherwise control falls through to the count and filter
                    // restoration below.
                    if (viewListView) {
                        // ListViewを表示されて次の処理に入ること
                        if (REFRESH_REASON.PageNo == refreshReason) {
                            //メールリストを更新中にキャンセルを押したときに既存の取得ページ番号に戻す
                            ins.setPageNo(backupPageNo);
                            isUpRootFolder = true;
                        } else if (REFRESH_REASON.Subfolder == refreshReason) {
                            //サブフォルダリストを更新中にキャンセルを押したときに既存のルートにもどす
                            mErrMessage = ins.popNowRootFolder(getApplicationContext());
                            isUpRootFolder = true;
                        } else if (REFRESH_REASON.Updir == refreshReason) {
                            //上位フォルダリストを更新中にキャンセルを押したときに既存のルートにもどす
                            Folder upRootFolder = null;
                            // Undoes an up-directory move. The folder that was left is found among
                            // the current subfolders by the full name saved in onClickUpDir, then
                            // pushed again.
                            Folder[] nowSubFolders = ins.getNowSubFolders();
                            if (nowSubFolders != null) {
                                for (Folder folder : nowSubFolders) {
                                    if (backupFolderFullName.equals(folder.getFullName())) {
                                        upRootFolder = folder;
                                        break;
                                    }
                                }
                            }
                            if (upRootFolder != null) {
                                mErrMessage = ins.pushNowRootFolder(getApplicationContext(), upRootFolder);
                            } else {
                                // フォルダが見つからない
                                mErrMessage = getApplicationContext().getString(R.string.MSG_MAIL_OPENFOLDER_ERR);
                            }
                            isUpRootFolder = true;
                        }
                        // Errors from the rollback are shown, and the list is reset just as after
                        // a failed load.
                        if (mErrMessage != null && mErrMessage.length() > 0) {
                            //エラーメッセージを出す
                            Common.showSimpleAlertDialog(mErrMessage, InboxActivity.this);
                            // リストを初期化
                            initializeInboxList();
                        }
                        if (isUpRootFolder){
                            return;
                        }
                    }

                    // The menu handler has already saved the new index. This writes the old index
                    // back to the preferences and restores the old line count in the wrapper.
                    if (REFRESH_REASON.Count == refreshReason) {
                        //変更前の値を戻す
                        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                        ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));
                        profileData.setMailSettingDisplayCountIndex(backupMailSettingDisplayCountIndex);
                        profileData.setProfileData(pref);
                        // The chosen resource string is parsed as an integer, so each entry of the
                        // count table must be numeric text. Index 1 picks the second entry.
                        int mailSettingDisplayCount = Integer.valueOf(stringTableByMailSettingDisplayCount()[backupMailSettingDisplayCountIndex]);
                        ins.setLineCount(mailSettingDisplayCount);

                    } else if (REFRESH_REASON.Filter == refreshReason) {
                        //変更前の値を戻す
                        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                        ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));
                        profileData.setMailSettingDefaultDisplayIndex(backupMailSettingDefaultDisplayIndex);
                        profileData.setProfileData(pref);
                        // The stored filter index is turned back into an IMAPCommand through
                        // getEnum, which uses the same index order as the filter table.
                        IMAPCommand imapCommand = IMAPCommand.getEnum(backupMailSettingDefaultDisplayIndex);
                        ins.setIMAPCommand(imapCommand);
                    }
                }
            }
        });
        // The button is created with no listener and then given its own click handler after
        // show(), when getButton can return it. Pressing it only sets the wrapper's cancel flag
        // and disables itself. The dialog stays open until the worker notices the flag and
        // dismisses it.
        pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), (DialogInterface.OnClickListener) null);
        pDialog.show();

        final Button btnCancel = pDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ins.setIsCancel(true);
                btnCancel.setEnabled(false);
            }
        });

        // The network and IMAP work runs on this thread. Each exit path dismisses the dialog,
        // either here or inside refreshListView, so the dismiss listener always runs.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // 一時的にNFCを禁止する
                boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!isDenyNfc) NFCAcceptedDialogActivity.setDenyNfc(true);
                try {
                    // キャンセルフラグを初期化
                    isCancel = false;
                    ins.setIsCancel(false);
                    mErrMessage = null;

                    // ダイアログ表示を待つ
                    try {
                        // Gives the dialog 500 ms to appear before the blocking work starts. An
                        // interrupt just ends the wait early.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ex) {
                    }

                    // Wifiの接続確認
                    if (canNotConnectWifiOrOthers()) {
                        mErrMessage = getApplicationContext().getString(R.string.MSG_NETWORK_ERR);
                        pDialog.dismiss();
                        nextFolder = null;
                        return;
                    } else {
                        // ページ送り時はフォルダが開いているか確認する
                        if (REFRESH_REASON.PageNo == refreshReason && ins.getIsInitialize()) {
                            Folder folder = ins.getNowRootFolder();
                            if (isClosedFolder(folder)) {
                                // フォルダが開かれていない
                                mErrMessage = getApplicationContext().getString(R.string.MSG_MAIL_OPENFOLDER_ERR);
                                pDialog.dismiss();
                                return;
                            }
                        }

                        // No folder change is needed for the initial load or for paging, because
                        // paging has already changed the page number in the click handler.
                        if (REFRESH_REASON.None == refreshReason) {
                            // 初回
                        } else if (REFRESH_REASON.Update == refreshReason) {
                            // [更新]
                            if (ins.getIsInitialize()) {
                                //フォルダの更新
                                mErrMessage = ins.updateNowRootFolder(getApplicationContext());
                            }
                        } else if (REFRESH_REASON.PageNo == refreshReason) {
                            // [次へ]

                            // [前へ]
                        } else if (REFRESH_REASON.Subfolder == refreshReason) {
                            // [子フォルダ]
                            mErrMessage = ins.pushNowRootFolder(InboxActivity.this, nextFolder);
                            nextFolder = null;
                        } else if (REFRESH_REASON.Updir == refreshReason) {
                            // [上位フォルダ]
                            mErrMessage = ins.popNowRootFolder(getApplicationContext());
                        } else if (REFRESH_REASON.Count == refreshReason) {
                            // [1ページあたりメール数]
                            //変更後の値を読み込む
                            SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                            ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));
                            // The menu handler has already saved the new value. setMailSetting
                            // rereads it and refreshes the open folder, putting any error in
                            // mErrMessage.
                            setMailSetting(profileData, MailDisplay.COUNT);
                        } else if (REFRESH_REASON.Filter == refreshReason) {
                            // [メールフィルタオプションメニュー]
                            //変更後の値を読み込む
                            SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                            ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));
                            setMailSetting(profileData, MailDisplay.DEFAULT_FILTER);
                        }
                    }

                    // A cancel takes priority over an error, and an error stops the list from
                    // being built.
                    if (ins.getIsCancel()) {
                        isCancel = true;
                        pDialog.dismiss();
                        return;
                    } else if (mErrMessage != null && mErrMessage.length() > 0) {
                        //ダイアログを閉じてエラーメッセージを出す
                        pDialog.dismiss();
                        return;
                    } else {
                        // ListViewの構築
                        refreshListView(isInit, pDialog);
                    }
                } finally {
                    if (!isDenyNfc) NFCAcceptedDialogActivity.setDenyNfc(false);
                }
            }
        });
        thread.start();
    }

    /**
     * フォルダが開かれているか確認します。
     * @param folder 対象フォルダ
     * @return 開かれていればtrue
     */
    private boolean isOpenFolder(Folder folder) {
        // A null folder, or an exception from isOpen, gives false.
        if (folder != null) {
            try {
                if (folder.isOpen()) {
                    return true;
                }
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * フォルダが閉じられているか確認します。
     * @param folder 対象フォルダ
     * @return 閉じられていればtrue
     */
    private boolean isClosedFolder(Folder folder) {
        // Exactly the negation of isOpenFolder, so a null folder counts as closed.
        return !isOpenFolder(folder);
    }

    /**
     * Wifiまたはその他のネットワークに接続できるか確認します。
     * @return 接続できればtrue
     */
    private boolean canConnectWifiOrOthers() {
        // Wi-Fi is checked first through Common. Otherwise the active network from
        // ConnectivityManager decides, and no active network means no connection.
        if (Common.checkConnectWifi((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))) {
            return true;
        }
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Wifiまたはその他のネットワークに接続できないか確認します。
     * @return 接続できなければtrue
     */
    private boolean canNotConnectWifiOrOthers() {
        // Negation of canConnectWifiOrOthers, used by the worker as its early-exit test.
        return !canConnectWifiOrOthers();
    }

    /**
     * 受信ボックスのListViewをクリックした時に呼び出されます。
     * @param parent クリックされたAdapterView。
     * @param view クリックされたView。
     * @param position クリックされた位置。
     * @param id クリックされた行のID。
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag on the FromName view sets the row type. An empty tag is "previous" at position 0
        // and "next" anywhere else. "0" is a subfolder, and any other number is a message number.
        TextView mailNo = (TextView) view.findViewById(R.id.FromName);

        String haveMailNo_h = null;
        // A row without a FromName view leaves the value null, which is handled like an empty tag.
        if (mailNo != null) haveMailNo_h = mailNo.getTag().toString();
        if (haveMailNo_h == null || haveMailNo_h.length() == 0) {
            if (position == 0) {
                // [前へ]
                onClickPrevious();
            } else {
                // [次へ]
                onClickNext();
            }
        } else if (Integer.valueOf(haveMailNo_h) == 0) {
            // [フォルダ]
            refreshReason = REFRESH_REASON.Subfolder;
            // Subfolder rows start at position 2, after the "previous" row and the folder heading
            // added in refreshListView.
            nextFolder = ins.getNowSubFolders()[position - 2];
            refreshListViewWait(false);
        } else {
            // メッセージを表示するactivityを呼び出し
            ins.setMessageNo(Integer.valueOf(haveMailNo_h));
            Intent intent = new Intent(InboxActivity.this, EmailTextActivity.class);
            intent.putExtra("ADDFILEPATH", addPath);
            intent.putExtra("NEWADDFLG", isNewAdd);
            startActivityForResult(intent, EMAIL_TEXT);
        }
    }

    /**
     * メールリスト画面のボタンやリストをクリックした際に呼び出されます。<br>
     * @param view クリックされたView
     */
    @Override
    public void onClick(View view) {
        Integer[] clickViewIds = {
                R.id.InboxUpdate,
                R.id.inbox_updir
        };
        // Both buttons are made unclickable while the click is handled, and
        // Common.setClickableTrueDelay turns them back on afterwards.
        List<View> views = Common.getViewsAndSetClickableFalse(InboxActivity.this, clickViewIds);

        onClickDetail(view);

        Common.setClickableTrueDelay(views);
    }

    /**
     * onClick()の実作業
     * @param view クリックされたView
     */
    private void onClickDetail(View view) {
        switch (view.getId()) {
        case R.id.InboxUpdate:
            onClickInboxUpdate();
            break;

        case R.id.inbox_updir:
            onClickUpDir();
            break;
        }
    }

    /**
     * The current page is saved before the change, so a cancelled load can restore it in the
     * dismiss listener.
     */
    private void onClickPrevious() {
        // 前のページへ
        refreshReason = REFRESH_REASON.PageNo;
        backupPageNo = ins.getPageNo();
        ins.setPageNo(ins.getPageNo() - 1);
        refreshListViewWait(false);
    }
    private void onClickNext() {
        // 次のページへ
        refreshReason = REFRESH_REASON.PageNo;
        backupPageNo = ins.getPageNo();
        ins.setPageNo(ins.getPageNo() + 1);
        refreshListViewWait(false);
    }
    private void onClickInboxUpdate() {
        refreshReason = REFRESH_REASON.Update;
        // isInit is true only when the wrapper reports it is not initialized. An initialized
        // wrapper instead has its folder refreshed by the worker.
        refreshListViewWait(!ins.getIsInitialize());
    }
    private void onClickUpDir() {
        refreshReason = REFRESH_REASON.Updir;
        // The full name is saved before moving up, so a cancelled move can find the same folder
        // among the parent's subfolders and push it again.
        backupFolderFullName = ins.getNowRootFolder().getFullName();
        refreshListViewWait(false);
    }

    /**
     * ハードウェアキーイベント
     * @param event イベント種別
     * @return false(常に)
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // super.dispatchKeyEvent is never called, so this method decides what every key does. Only
        // the release of the back key triggers any action.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Stops header progress updates to this screen once it is left.
                ins.setGetMailHeaderListener(null);
                // When opened as a new add, the back key returns to an existing PrintMenueActivity
                // and clears the screens above it. Otherwise the caller gets RESULT_FIRST_USER
                // with the original intent.
                if (isNewAdd) {
                    Intent intent = new Intent(thisActivity, PrintMenueActivity.class);
                    // PrintMenueActivityより上のアクティビティを破棄する
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // 最前面にある場合は新しく作らない
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // PrintMenueActivityを起動
                    startActivity(intent);
                } else {
                    setResult(RESULT_FIRST_USER, getIntent());
                    finish();
                }
            }
        }
        return false;
    }

    /**
     * startActivityForResultの結果を受け取ります。
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data データ
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from EmailTextActivity are handled. Other request codes are ignored.
        switch (requestCode) {
        case EMAIL_TEXT:
            // On OK, the returned data URI is copied onto this activity's intent and passed to its
            // own caller. This requires data and its URI to be non-null.
            if (resultCode == RESULT_OK) {
                Intent intent = getIntent();
                intent.setData(Uri.parse(data.getData().toString()));
                setResult(RESULT_OK, intent);
                ins.setGetMailHeaderListener(null);
                finish();
            } else if (resultCode == RESULT_FIRST_USER) {
                // RESULT_FIRST_USER from the message screen resets the list and ends the wrapper
                // session, so the next update starts over.
                initializeInboxList();
            }
        }
    }

    /**
     * 印刷設定のメール設定値読み込み。<br>
     *     初回読み込み、変更を更新する。
     * @param profileData
     * @param subCmd
     */
    private void setMailSetting(ProfileData profileData, MailDisplay subCmd) {
        // Both values are indices into the string tables below. A count index of 2 selects the
        // third entry of the count table, which is parsed as the line count.
        int mailSettingDisplayCountIndex = profileData.getMailSettingDisplayCountIndex();
        int mailSettingDefaultDisplayIndex = profileData.getMailSettingDefaultDisplayIndex();

        //メール設定(メールの取得件数)
        int mailSettingDisplayCount = Integer.valueOf(stringTableByMailSettingDisplayCount()[mailSettingDisplayCountIndex]);
        ins.setLineCount(mailSettingDisplayCount);
        //メール設定(メールフィルタ)
        IMAPCommand imapCommand = IMAPCommand.getEnum(mailSettingDefaultDisplayIndex);
        ins.setIMAPCommand(imapCommand);

        // The first setup only marks the wrapper with default initialization. Later changes
        // refresh the open folder so the new count or filter takes effect.
        if (MailDisplay.FROM_DEFAULT == subCmd) {
            ins.setDefaultInitialize();
        } else {
            if (ins.getIsInitialize()) {
                //フォルダの更新
                mErrMessage = ins.updateNowRootFolder(getApplicationContext());
            }
        }
    }

    /** メール設定 表示状態 */
    private enum MailDisplay {
        /** 初回設定 */
        FROM_DEFAULT,
        /** 取得メール数更新 */
        COUNT,
        /** メール表フィルタ更新 */
        DEFAULT_FILTER,
    }

    /**
     * オプションメニューの選択時に呼び出されます。
     * @param item オプションメニューのアイテム
     * @return メニュー使用フラグ
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // A choice is saved to preferences immediately, with the previous index kept as a backup.
        // A refresh then runs with isInit true, and cancelling it lets the dismiss listener write
        // the backup back.
        final SharedPreferences myPreferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        final ProfileData profileData = new ProfileData(myPreferences, getString(R.string.profilesearch1st));

        int itemId = item.getItemId();
        AlertDialog alertDialog = null;
        // The filter dialog preselects the stored index. Picking an item closes the dialog, and
        // the Cancel button closes it without changing anything.
        if (itemId == R.id.MailSettingDefaultDisplayGroup2) {
            int mailSettingDefaultDisplayIndex = profileData.getMailSettingDefaultDisplayIndex();
            String[] mailSettingDefaultDisplay = stringTableByMailSettingDefaultDisplay();
            alertDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.mailsettingdefaultdisplaytitleforoptionsmenu))
                    .setSingleChoiceItems(mailSettingDefaultDisplay, mailSettingDefaultDisplayIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            refreshReason = REFRESH_REASON.Filter;
                            backupMailSettingDefaultDisplayIndex = profileData.getMailSettingDefaultDisplayIndex();
                            profileData.setMailSettingDefaultDisplayIndex(whichButton);
                            profileData.setProfileData(myPreferences);
                            refreshListViewWait(true);
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            alertDialog.setCanceledOnTouchOutside(false);
        } else if (itemId == R.id.MailSettingDisplayCountgroup2) {
            int mailSettingDisplayCount = profileData.getMailSettingDisplayCountIndex();
            String[] displayCount = stringTableByMailSettingDisplayCount();
            alertDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.mailsettingdisplaytitle))
                    .setSingleChoiceItems(displayCount, mailSettingDisplayCount, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            refreshReason = REFRESH_REASON.Count;
                            backupMailSettingDisplayCountIndex = profileData.getMailSettingDisplayCountIndex();
                            profileData.setMailSettingDisplayCountIndex(whichButton);
                            profileData.setProfileData(myPreferences);
                            refreshListViewWait(true);
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            alertDialog.setCanceledOnTouchOutside(false);
        }

        return true;
    }

    /** １ページあたりメール数の文字列テーブルを作成 */
    private String[] stringTableByMailSettingDisplayCount() {
        // The order of this table is the stored count index. setMailSetting and the cancel
        // rollback parse the chosen entry with Integer.valueOf.
        String[] ret = {
                getString(R.string.mailsettingdisplayten),
                getString(R.string.mailsettingdisplaythirty),
                getString(R.string.mailsettingdisplayfifty),
                getString(R.string.mailsettingdisplayhundred)
        };
        return ret;
    }

    /** メールフィルタの文字列テーブルを作成 */
    private String[] stringTableByMailSettingDefaultDisplay() {
        // The order of this table is the stored filter index that IMAPCommand.getEnum maps to a
        // command.
        String[] ret = {
                getString(R.string.mailsettingdefaultdisplayall),
                getString(R.string.mailsettingdefaultdisplayunseen),
                getString(R.string.mailsettingdefaultdisplaytoday),
                getString(R.string.mailsettingdefaultdisplaysince)
        };
        return ret;
    }
}
