package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PjlCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class SplitBasePrintPreviewActivity extends
        SplitPreviewActivity implements View.OnClickListener {

    /**
     * FTP接続情報。
     */
    private FTPClient mFp;

    /**
     * 印刷待ちダイアログ。
     */
    private ProgressDialog mProgressDialog;

    /**
     * 印刷結果メッセージ。
     */
    private String mResultMsg;

    /**
     * ファイルタイプ。
     */
    private Common.FILE_TYPE fileType;

    /**
     * Handlerオブジェクト。
     */
    private final Handler mHandler = new Handler();

    /**
     * 現在選択中の装置情報。
     */
    private PrinterData mPrinterData = null;

    /**
     * 部数変更用。デフォルトの部数は1部
     */
    private int mPrintCount = 1;

    // ユーザ選択の情報保持用変数群>>>>>>>>>>>>>>>>>>>>>>>>>>>
    /** 片面／両面設定項目用。 */
    private int mPrintSide = 0;
    /** カラーモード用。デフォルトはAutoカラー */
    private int mColorMode = 0;
    /** 用紙サイズ用。 */
    private int mPaperSize = 0;
    /** 用紙種類用。デフォルトは標準 */
    private String mMediaType = "DEFAULTMEDIATYPE";
    /** 印刷位置（綴じ位置）用。デフォルトは左 */
    private String mBinding = "LEFTEDGE";
    /** マルチアップ　デフォルトはOFF = '0'  */
    private int mNup = 0;
    /** マルチアップ　２アップの順序設定用  */
    private int m2upSeq = 0;

    /** マルチアップ　４アップの順序設定用  */
    private int m4upSeq = 0;

    /** 最大ページ数 */
    private int mPrintMaxPage = 99;

    /** リテンションHold設定用  */
    private boolean mIsRetentionHold = false;

    /** リテンションAuth設定用  */
    private boolean mIsRetentionAuth = false;

    /** リテンションパスワード設定用  */
    private String mRetentionPassword = "";
    // ＜<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<


    /**
     * プリント処理停止
     */
    private boolean isCanceled = false;

    private SocketChannel mNioChannel = null;




    /**
     * プリンタにデータを送信する。<br>
     *
     * @param ip
     *            IPアドレス
     * @param user
     *            ユーザ名
     * @param password
     *            パスワード
     * @param profilepass
     *            プロファイルパス
     * @param datapass
     *            データファイルパス
     * @param jobname
     *            ジョブ名
     */
    private void sendDataToPrinter(final String ip, final String user,
                                   final String password, final String profilepass,
                                   final String datapass, final String jobname) {

        try {
            // This sleeps on the calling thread, which is not the UI thread, because dialog
            // updates are posted through mHandler.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // 処理なし
        }

        PjlCtrl pjlctrl = null;
        String spoolFilePath = null;

        // 通信方式選択情報格納変数
        boolean useRawprint;

        pjlctrl = new PjlCtrl();

        SharedPreferences setting = this.getSharedPreferences(
                "SharpdeskM", Context.MODE_PRIVATE);

        // Each send method builds its own ProfileData from the same "SharpdeskM" preferences.
        ProfileData mProfile = new ProfileData(setting, this
                .getString(R.string.profilesearch1st));

        try {
            // Cancellation is checked only between steps, so a transfer that has already started
            // runs to its end.
            if (isCanceled)
                return;

            // Nup指定はPDFの場合のみ有効
            int nupPageOfFileType = 0;
            // Multi-up only applies to PDF files. Every other file type sends 0.
            if (fileType == Common.FILE_TYPE.PDF) {
                nupPageOfFileType = mNup;
            }

            // PJL作成
            spoolFilePath = pjlctrl.createPjlData(datapass, mPrintCount,
                    mPrintSide, stringTableByColorModePJL()[mColorMode],
                    stringTableByPaperSizePJL()[mPaperSize], profilepass,
                    mProfile.getisPrintHighQuality(),
                    mProfile.getFtpUserName(), mProfile.getFtpPassword(),
                    mProfile.getuserNumber(), mProfile.getuserName(),
                    mProfile.getjobName(), mIsRetentionHold, mIsRetentionAuth,
                    mRetentionPassword, nupPageOfFileType, m2upSeq, m4upSeq,
                    this.isVertical, this, jobname, null,
                    mProfile.getisUserNameToUserName(), mMediaType,
                    getPrintReleasePJL(), "", mBinding,
                    getStaplePJL(), getPunchPJL());

            // Returning here still goes through finally, which deletes the spool file just
            // created.
            if (isCanceled)
                return;

            // 送信時の通信方式情報の取得
            useRawprint = mProfile.getuseRawprint();

            /** FTPでファイル送信 */
            if (useRawprint == false) {
                sendDataToPrinterFTP(ip, user, password, spoolFilePath);
            } else {
                /** RAWでファイル送信 */
                sendDataToPrinterRAW(ip, spoolFilePath);
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before Exception, or the broader catch would
            // hide it and the file-error message would never be set.
            mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);

        } catch (Exception e) {
            mResultMsg = getString(R.string.MSG_PRINT_ERR);

        } finally {
            try {
                // The channel to close is chosen by re-reading the profile's raw-print flag, not
                // by which connection was opened.
                if (mProfile.getuseRawprint() == true) {
                    if (mNioChannel != null) {
                        updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
                        // The field is cleared so a later close is not attempted on the same
                        // channel.
                        mNioChannel.close();
                        mNioChannel = null;
                    }
                } else {
                    if (mFp != null && mFp.isConnected()) {
                        updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
                        mFp.disconnect();
                        mFp = null;
                    }
                }
                // The spool file is removed after success, failure and cancellation alike. It
                // stays null when PJL creation failed, so nothing is deleted then.
                if (spoolFilePath != null) {
                    File f = new File(spoolFilePath);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            } catch (Exception e) {
                Log.d("---- ERROR ---", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * プリンタにデータを送信する。（FTP）
     *
     * @param ip
     *            IPアドレス
     * @param user
     *            ユーザ名
     * @param password
     *            パスワード
     * @param datapass
     *            データファイルパス。
     * @throws Exception
     *             例外。
     */
    private void sendDataToPrinterFTP(final String ip, final String user,
                                      final String password, final String datapass) throws Exception {
        SharedPreferences setting = this.getSharedPreferences(
                "SharpdeskM", Context.MODE_PRIVATE);
        ProfileData mProfile = new ProfileData(setting, this
                .getString(R.string.profilesearch1st));
        // sendJobTimeout is in seconds. For example, 30 becomes 30000 ms.
        int timeout = mProfile.getsendJobTimeout() * 1000;

        // FTPクライアントオブジェクト生成
        mFp = new FTPClient();

        // 接続確認用のタイムアウトを変更
        mFp.setDefaultTimeout(20 * 1000);

        // リモートホスト確認を無効化
        mFp.setRemoteVerificationEnabled(false);

        PrinterData printer = getSelectedPrinterData();
        // A non-numeric port throws NumberFormatException, which the caller reports as
        // MSG_PRINT_ERR.
        int port = Integer.parseInt(printer.getport());

        if (isCanceled)
            return;

        // 接続開始
        FromOwnToMfpInetAddressInfo info = Common
                .getFromOwnToMfpInetAddressInfo(ip);
        // With no address the method returns without throwing. mFp exists but is not connected, so
        // the caller's finally skips disconnect.
        if (info.getMfpAddress() == null) {
            mResultMsg = getString(R.string.MSG_PRINT_ERR);
            return;
        }
        // Connecting can block for up to the 20-second default timeout set above.
        mFp.connect(info.getMfpAddress(), port);

        if (isCanceled)
            return;

        // FTPReply.isPositiveCompletion accepts only 2xx reply codes.
        if (!FTPReply.isPositiveCompletion(mFp.getReplyCode())) {
            mResultMsg = getString(R.string.MSG_PRINT_ERR);
            Log.d("---- ERROR ---", "CONNECT ERROR!");
        } else {
            // The profile timeout applies only after a successful connect. The connect itself used
            // the 20-second default set above.
            mFp.setSoTimeout(timeout);
            if (!mFp.login(user, password)) {
                // 失敗
                mResultMsg = getString(R.string.MSG_PRINT_ERR);
                Log.d("--------", "LOG-IN ERROR!");
            } else {

                if (isCanceled)
                    return;

                // 接続完了
                // ログインに成功
                updateSendMessage(getString(R.string.MSG_PRINT_FORWARD));

                // ファイルタイプセット
                mFp.setFileType(FTP.BINARY_FILE_TYPE);
                // データ送信タイムアウト設定
                mFp.setDataTimeout(20 * 1000);
                // 転送開始
                FileInputStream istream = new FileInputStream(datapass);
                try {
                    // Only the base name of the spool path is used as the remote file name.
                    mFp.storeFile(new File(datapass).getName(), istream);
                } finally {
                    try {
                        // A failure to close the stream is ignored so that it cannot hide the
                        // result of storeFile.
                        istream.close();
                    } catch (IOException e) {
                        // 処理なし。
                    }
                }

                // 接続停止
                updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));

                Log.d("--------", "FINISH !!!!");

                // With auto-select on, the printer used is stored as the selected printer together
                // with the SSID from Common.getSsid.
                if (mProfile.getisMfpAutoSelect()) {
                    // プリンタ自動選択状態引き継ぎ
                    PrinterDataManager dmanager = new PrinterDataManager(
                            setting);

                    // When no printer data is held, the NFC variant records the selection instead.
                    if (mPrinterData != null) {
                        dmanager.setSelectedPrinter(setting, mPrinterData
                                        .getId(),
                                Common.getSsid((WifiManager) getApplicationContext()
                                        .getSystemService(Context.WIFI_SERVICE)));
                    } else {
                        // mPrinterDataがnullの場合の処理
                        dmanager.setSelectedPrinterByOverNfc(setting,
                                Common.getSsid((WifiManager) getApplicationContext()
                                        .getSystemService(Context.WIFI_SERVICE)));
                    }
                }

            }
        }
    }

    /**
     * プリンタにデータを送信する。（RAW）
     *
     * @param ip
     *            IPアドレス
     * @param datapass
     *            データファイルパス。
     * @throws Exception
     *             例外。
     */
    private void sendDataToPrinterRAW(final String ip, final String datapass)
            throws Exception {
        // The cancel button is hidden before the RAW connection opens, so the job cannot be
        // canceled during the transfer.
        updateSendMessage(getString(R.string.MSG_PRINT_FORWARD));

        SharedPreferences setting = this.getSharedPreferences(
                "SharpdeskM", Context.MODE_PRIVATE);

        ProfileData mProfile = new ProfileData(setting, this
                .getString(R.string.profilesearch1st));

        PrinterData printer = getSelectedPrinterData();
        String prt = printer.getrawport();
        // RAW uses the printer's rawport, which is separate from the FTP port. A non-numeric value
        // throws NumberFormatException, which the caller reports as MSG_PRINT_ERR.
        int port = Integer.parseInt(prt);

        // 接続開始
        FromOwnToMfpInetAddressInfo info = Common
                .getFromOwnToMfpInetAddressInfo(ip);
        if (info.getMfpAddress() == null) {
            // A missing address is reported as a timeout IOException, which the caller turns into
            // MSG_PRINT_ERR.
            throw new IOException("タイムアウトしました。");
        }

        // 接続;
        mNioChannel = SocketChannel.open(new InetSocketAddress(info
                .getMfpAddress(), port));
        // The channel must be non-blocking before it is registered with the selector, or register
        // throws IllegalBlockingModeException. SocketChannel.open with an address has already
        // connected in blocking mode at this point.
        mNioChannel.configureBlocking(false);
        Selector selector = Selector.open();
        mNioChannel.register(selector, SelectionKey.OP_WRITE);
        // データ送信
        int len;
        int readingUnit = 32;
        byte[] buf = new byte[readingUnit];
        FileInputStream istream = new FileInputStream(datapass);
        try {
            while ((len = istream.read(buf)) != -1) {
                // Each 32-byte chunk waits up to sendJobTimeout seconds for the socket to become
                // writable. For example, 30 gives 30000 ms, and a select that returns zero keys
                // ends the job as a timeout.
                if (selector.select(mProfile.getsendJobTimeout() * 1000) <= 0) {
                    // タイムアウト
                    throw new IOException("タイムアウトしました。");
                }
                // 送信
                Iterator<SelectionKey> iter = selector.selectedKeys()
                        .iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    // The key is removed from the selected set so that the next select can report
                    // it as writable again.
                    iter.remove();
                    if (key.isWritable() && key.isValid()) {
                        SocketChannel channel = (SocketChannel) key.channel();
                        channel.write(ByteBuffer.wrap(buf, 0, len));
                        // Only one write is made per chunk read, so each chunk goes out once and
                        // the loop then reads the next one.
                        break;
                    }
                    // 送信できない場合は次のキーで判断する
                    if (!iter.hasNext()) {
                        // This is reached only when no selected key was both writable and valid.
                        throw new Exception("不正な状態です。");
                    }
                }
            }
        } finally {
            try {
                istream.close();
            } catch (IOException e) {
                // 処理なし。
            }
        }

        // 接続停止
        updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));

        if (mProfile.getisMfpAutoSelect()) {
            // プリンタ自動選択状態引き継ぎ
            PrinterDataManager dmanager = new PrinterDataManager(setting);

            if (mPrinterData != null) {
                dmanager.setSelectedPrinter(setting, mPrinterData.getId(),
                        Common.getSsid((WifiManager) getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE)));
            } else {
                // mPrinterDataがnullの場合の処理
                dmanager.setSelectedPrinterByOverNfc(setting, Common
                        .getSsid((WifiManager) getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE)));
            }
        }
    }

    /**
     * プログレスダイアログのメッセージを設定。
     *
     * @param msg
     *            表示文字列。
     */
    private void updateMessage(final String msg) {
        // プログレスダイアログへメッセージセット
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the thread that created mHandler. That is the thread that
                // constructed the activity.
                mProgressDialog.setMessage(msg);
            }
        });
        try {
            // The sender thread waits one second so each status message stays visible before the
            // next step.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // 処理なし
        }
    }

    /**
     * プログレスダイアログのメッセージを設定。
     */
    private void updateMessageDisconnectable() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
                // This shows the negative button again after an earlier call to updateSendMessage
                // or invisibleProgressDialogCancel hid it.
                mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setVisibility(View.VISIBLE);
            }
        });
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // 処理なし
        }
    }

    /**
     * プログレスダイアログのボタン非表示。<br>
     *
     */
    private void invisibleProgressDialogCancel() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setVisibility(View.INVISIBLE);
            }
        });
        try {
            // The pause here is shorter, 100 ms, because only the button visibility changes.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // 処理なし
        }
    }

    /**
     * プログレスダイアログのメッセージを設定。
     *
     * @param msg
     *            表示文字列。
     */
    private void updateSendMessage(final String msg) {
        // プログレスダイアログへメッセージセット
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setMessage(msg);
                // The back key can no longer dismiss the dialog while data is being sent.
                mProgressDialog.setCancelable(false);
                mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setVisibility(View.INVISIBLE);
            }
        });
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // 処理なし
        }
    }

    /**
     * メニュー選択。
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 設定画面
            case R.id.PrintPreview5: {
                Intent setting = new Intent(this, SettingMenueActivity.class);
                // Request code 8001 identifies this launch in the activity-result callback.
                this.startActivityForResult(setting,
                        8001);
                break;
            }
        }
        // This returns true for every item, including ids this switch does not handle.
        return true;
    }

    /**
     * 最大ページ数までの数値文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByMaxPage() {
        // The array length follows mPrintMaxPage. The default 99 gives "1" to "99", and index i
        // stands for page i+1.
        String[] aCategoryName = new String[mPrintMaxPage];
        for (int i = 0; i < mPrintMaxPage; i++) {
            aCategoryName[i] = Integer.toString(i + 1);
        }
        return aCategoryName;
    }

    /**
     * 部数設定メニューの文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByNumber() {
        // Copies are fixed at 99 entries, "1" to "99". Index i means i+1 copies.
        String[] aCategoryName = new String[99];
        for (int i = 0; i < 99; i++) {
            aCategoryName[i] = Integer.toString(i + 1);
        }
        return aCategoryName;
    }

    /**
     * 片面／両面設定メニューの文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableBySide() {
        String[] values = new String[] {
                getString(R.string.preview_print_type1),
                getString(R.string.preview_print_type2),
                getString(R.string.preview_print_type3) };

        return values;
    }

    /**
     * カラーモード設定メニューの文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByColorMode() {
        String[] values = new String[] {
                getString(R.string.preview_print_colormode1),
                getString(R.string.preview_print_colormode2),
                getString(R.string.preview_print_colormode3) };

        return values;
    }

    /**
     * カラーモード設定 自動以外のメニューの文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByColorModeNoAuto() {
        // Without the auto entry, index 0 here corresponds to index 1 in the full color-mode
        // tables.
        String[] values = new String[] {
                getString(R.string.preview_print_colormode2),
                getString(R.string.preview_print_colormode3) };

        return values;
    }

    /**
     * カラーモード設定PJL文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByColorModePJL() {
        // mColorMode indexes this array directly: 0 is AUTO, 1 is COLOR, 2 is BW. The order
        // matches stringTableByColorMode.
        String[] values = new String[] {
                "AUTO",
                "COLOR",
                "BW" };

        return values;
    }

    /**
     * 用紙サイズ設定メニューの文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByPaperSize() {
        String[] values = new String[] {
                getString(R.string.preview_print_papersize_A3WIDE),
                getString(R.string.preview_print_papersize_A3),
                getString(R.string.preview_print_papersize_A4),
                getString(R.string.preview_print_papersize_A5),
                getString(R.string.preview_print_papersize_B4),
                getString(R.string.preview_print_papersize_B5),
                getString(R.string.preview_print_papersize_LEDGER),
                getString(R.string.preview_print_papersize_LETTER),
                getString(R.string.preview_print_papersize_LEGAL),
                getString(R.string.preview_print_papersize_EXECUTIVE),
                getString(R.string.preview_print_papersize_INVOICE),
                getString(R.string.preview_print_papersize_FOOLSCAP),
                getString(R.string.preview_print_papersize_8k),
                getString(R.string.preview_print_papersize_16k),
                getString(R.string.preview_print_papersize_DL),
                getString(R.string.preview_print_papersize_C5),
                getString(R.string.preview_print_papersize_com10),
                getString(R.string.preview_print_papersize_MONARCH),
                getString(R.string.preview_print_papersize_JPOST),
                getString(R.string.preview_print_papersize_KAKUGATA2),
                getString(R.string.preview_print_papersize_CHOKEI3),
                getString(R.string.preview_print_papersize_YOKEI2),
                getString(R.string.preview_print_papersize_YOKEI4)
        };

        return values;
    }

}
