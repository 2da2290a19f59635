package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

    /** ハンドラ. */
    private final Handler mHandler = new Handler();

    /** プログレスダイアログ. */
    private ProgressDialog mProgressDialog;

    /** スレッド. */
    private Thread ipthread;

    /** SNMPを使用してローカルのプリンタ情報を取得する際のセッションを保持するMap */
    private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<UUID, ThreadSession>();

    /** setAutoSwitchDefaultNetworkの呼び出し状態を保持するList */
    private final List<Boolean> calledAutoSwitchDefaultNetworkList = new ArrayList<Boolean>();

    // プレビュー画面で直接変更した項目保持変数
    private PrinterData mPrinterData = null;
    /**
     * -1 whenever the printer did not come from the list.
     */
    private int mPrinterIndex = -1;
    private String mPrinterPrimaryKey = "";
    private PrinterData mNfcPrinterData = null;
    private String mStaple = "STAPLENO";
    private String mPunch = "NONE";
    /**
     * 0 means no N-up, which the print-start branch relies on.
     */
    private int mNup = 0;
    private boolean mIsRetentionHold = false;
    private boolean mIsPrintRelease = false;
    private boolean notStartSNMPCancel = false;

    private boolean isExistsStapleSingle = false; // 1ヶ所ステプルが使用可能か。
    private boolean isExistsStaplelessStaple = false; // 針なしステプルが使用可能か。
    private boolean isExistsPunch2Holes = false; // 2穴パンチが使用可能か。
    private boolean isExistsPunch3Holes = false; // 3穴パンチが使用可能か。
    private boolean isExistsPunch4Holes = false; // 4穴パンチが使用可能か。
    private boolean isExistsPunch4HolesWide = false; // 4穴ワイドパンチが使用可能か。

    /**
     * Whether NFC was already denied before the current worker thread started.
     */
    private boolean mSetDenyNfc = false;

    /**
     * Leaves only the printer button and printer name enabled, so another printer can still be
     * chosen. All other settings are disabled and their labels cleared.
     */
    private void disabledButtonWithoutPrinterWiFi(PrinterData printerData) {
        findViewById(R.id.PrintPreview1).setEnabled(false);
        findViewById(R.id.PrintPreview2).setEnabled(true);
        findViewById(R.id.PrintPreview3).setEnabled(false);
        findViewById(R.id.PrintPreview4).setEnabled(false);
        findViewById(R.id.PrintPreview8).setEnabled(false);
        findViewById(R.id.PrintPreview9).setEnabled(false);
        findViewById(R.id.PrintPreview11).setEnabled(false);
        findViewById(R.id.PrintPreview13).setEnabled(false);
        findViewById(R.id.PrintPreview14).setEnabled(false);
        findViewById(R.id.PrintPreview15).setEnabled(false);
        findViewById(R.id.PrintPreview16).setEnabled(false);
        findViewById(R.id.PrintPreview18).setEnabled(false);

        findViewById(R.id.txtPrinterName).setEnabled(true);
        findViewById(R.id.txtPreviewItem3LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem9LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem11LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem15LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem18LowerArrow).setEnabled(false);

        if (printerData != null) {
            ((Button) findViewById(R.id.PrintPreview2)).setText("\"" + printerData.getnameWithoutPrefix() + "\"");
        } else {
            ((Button) findViewById(R.id.PrintPreview2)).setText("");
        }

        ((TextView) findViewById(R.id.txtBusuu)).setText("");
        ((TextView) findViewById(R.id.txtRyoumenKatamen)).setText("");
        ((TextView) findViewById(R.id.txtColorMode)).setText("");
        ((TextView) findViewById(R.id.txtYoushiSize)).setText("");
        ((TextView) findViewById(R.id.txtMediaType)).setText("");
        ((TextView) findViewById(R.id.txtHanni)).setText("");
        ((TextView) findViewById(R.id.txtNup)).setText("");
        ((TextView) findViewById(R.id.txtRetention)).setText("");
        ((TextView) findViewById(R.id.txtPrintRelease)).setText("");
        ((TextView) findViewById(R.id.txtCompletion)).setText("");

        findViewById(R.id.addimage).setEnabled(false);
        findViewById(R.id.delimage).setEnabled(false);
    }

    private void updateUIByMfpCapable() {
        // プリントリリースと強制保留UIの有効/無効制御
        PrinterData selectedPrinterData = this.getSelectedPrinterData();
        if (selectedPrinterData != null) {
            // Print release and retention hold exclude each other. While release is active, the
            // retention controls are disabled, and while hold is on, the release controls are
            // disabled.
            findViewById(R.id.PrintPreview13).setEnabled(!this.getIsPrintRelease(selectedPrinterData));
            findViewById(R.id.PrintPreview16).setEnabled(!mIsRetentionHold);
            findViewById(R.id.txtRetention).setEnabled(!this.getIsPrintRelease(selectedPrinterData));
            findViewById(R.id.txtPrintRelease).setEnabled(!mIsRetentionHold);
            findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(!this.getIsPrintRelease(selectedPrinterData));
            findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(!mIsRetentionHold);

            if (mIsRetentionHold) {
                ((TextView) findViewById(R.id.txtRetention)).setText(getString(R.string.preview_print_retention_hold));
            } else {
                ((TextView) findViewById(R.id.txtRetention))
                        .setText(getString(R.string.preview_print_retention_nothold));
            }

            if (mIsPrintRelease) {
                ((TextView) findViewById(R.id.txtPrintRelease))
                        .setText(getString(R.string.preview_print_printrelease_on));
            } else {
                ((TextView) findViewById(R.id.txtPrintRelease))
                        .setText(getString(R.string.preview_print_printrelease_off));
            }

            // "STAPLENO" and "NONE" are the off values, the same as the field defaults, so the
            // label shows disabled, staple, punch, or both.
            if ("STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion))
                        .setText(getString(R.string.preview_print_completion_disabled));
            } else if (!"STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
            } else if ("STAPLENO".equals(mStaple) && !"NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
            } else {
                ((TextView) findViewById(R.id.txtCompletion))
                .setText(
                        getString(R.string.preview_print_completion_staple) + ", "
                                + getString(R.string.preview_print_completion_punch));
            }
        } else {
            // With no printer selected, both controls are disabled and their labels are cleared.
            findViewById(R.id.PrintPreview13).setEnabled(false);
            findViewById(R.id.PrintPreview16).setEnabled(false);

            ((TextView) findViewById(R.id.txtRetention)).setText("");
            ((TextView) findViewById(R.id.txtPrintRelease)).setText("");
            ((TextView) findViewById(R.id.txtCompletion)).setText("");
        }
        // Runs even with no printer, since the capability check returns false for null.
        if (this.getIsPrintReleaseCapable(selectedPrinterData)) {
            findViewById(R.id.fraPrintRelease).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fraPrintRelease).setVisibility(View.GONE);
        }
        // Depends on the staple and punch flags held by this activity, not on the selected
        // printer.
        if (this.getIsCompletionCapable()) {
            findViewById(R.id.fraCompletion).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fraCompletion).setVisibility(View.GONE);
        }
    }

    /**
     * アラートダイアログ表示.
     *
     * @param message 表示メッセージ.
     */
    private void showAlertDialog(final String message) {
        // Posted through the handler so this can be called from the SNMP worker thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Common.showSimpleAlertDialog(message, SplitBasePrintPreviewActivity.this);
            }
        });
    }

    /**
     * スレッドを作成しSNMP通信を開始.
     *
     * @param ipAddress 対象のIPアドレス
     */
    private void startSNMP(final String ipAddress) {

        // The cancel flag is static, so it is cleared before each search. Otherwise a cancel from
        // an earlier search would end this one at once.
        SnmpManager.setSearchCancel(false);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(this.getString(R.string.MSG_PRINTEROPTION_GET));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // キャンセルのクリックイベント
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sets the same static flags that are read once getPrinterOption returns.
                        // isSearchCancel() decides the early return below.
                        SnmpManager.setGetMibEnd(true);
                        SnmpManager.setSearchCancel(true);
                    }
                });
        // ダイアログ表示
        mProgressDialog.show();

        Runnable snmpTask = new Runnable() {

            @Override
            public void run() {

                // SNMP通信中はNFCを受け付けない
                mSetDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (! mSetDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try{
                    // An interrupt during the one-second wait is ignored, and the task goes on as
                    // if the wait had finished.
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){

                }

                SharedPreferences preferences = SplitBasePrintPreviewActivity.this.getSharedPreferences("SharpdeskM",
                        MODE_PRIVATE);

                String url = getString(R.string.profilesearch1st);

                ProfileData profileData = new ProfileData(preferences, url);

                // SNMP通信開始
                SnmpManager.getPrinterOption(ipAddress, profileData);

                invisibleProgressDialogCancel();

                if (SnmpManager.isSearchCancel()) {

                    setAutoSwitchDefaultNetworkFalse();
                    if (! mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                    return;

                } else if (SnmpManager.isExistsMFP() && !SnmpManager.isExistsPCL()) {
                    mProgressDialog.dismiss();

                    showAlertDialog(SplitBasePrintPreviewActivity.this.getString(R.string.MSG_NO_PRINTOPTION_PCL));

                    setAutoSwitchDefaultNetworkFalse();
                    if (! mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                } else if (SnmpManager.isExistsMFP() && !SnmpManager.isExistsPS()) {
                    // mNup of 0 means no N-up. Any other value takes the separate path for
                    // printers without PS.
                    if (mNup == 0) {
                        startPrintTask(Common.FILE_TYPE.TIFF);
                    } else {
                        // ノンPSモデルでN-up指定時の印刷処理
                        startPrintTaskForNoPsNoNUp();
                    }
                } else if (!SnmpManager.isExistsMFP()) {
                    mProgressDialog.dismiss();

                    showAlertDialog(SplitBasePrintPreviewActivity.this.getString(R.string.MSG_NETWORK_ERR));

                    setAutoSwitchDefaultNetworkFalse();
                    if (! mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                } else {
                    // ファイルタイプはPDF
                    startPrintTask(Common.FILE_TYPE.PDF);
                }
            }
        };
        // スレッド起動
        ipthread = new Thread(snmpTask);
        // Only the most recent worker is kept in ipthread, and an earlier one is overwritten.
        ipthread.start();
    }

    /**
     * ウェイトダイアログを表示する。
     *
     */
    private void showWaitProgressDialog() {
        // Created on the handler's thread, because notStartSNMP may run before the dialog exists.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(SplitBasePrintPreviewActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(SplitBasePrintPreviewActivity.this.getString(R.string.MSG_WAITING));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);

                // キャンセルのクリックイベント
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        SplitBasePrintPreviewActivity.this.getString(R.string.cancel_msg),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notStartSNMPCancel = true;
                            }
                        });
                // ダイアログ表示
                mProgressDialog.show();
            }

        });
    }

    /**
     * スレッドを作成しSNMP通信を行わずに印刷処理を開始.
     */
    private void notStartSNMP() {

        // Cleared before the dialog appears, so a cancel from an earlier run does not carry over.
        notStartSNMPCancel = false;

        showWaitProgressDialog();

        Runnable snmpTask = new Runnable() {

            @Override
            public void run() {

                // 処理中はNFCを受け付けない
                mSetDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (! mSetDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try{
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){

                }

                invisibleProgressDialogCancel();

                // The flag is read only once, after the one-second wait. A cancel pressed after
                // this check does not stop the print task.
                if (notStartSNMPCancel) {

                    setAutoSwitchDefaultNetworkFalse();
                    if (! mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                    return;
                }

                // Passes no file type, because no printer check was made on this path.
                startPrintTask(null);
            }
        };
        // スレッド起動
        ipthread = new Thread(snmpTask);
        ipthread.start();
    }

    /**
     * DPIの配列を設定（200で固定）.
     *
     * @param filePathList 選択ファイルパスのリスト
     * @return DPIの配列
     */
    private int[] getDpiArray(List<String> filePathList) {
        // Every page gets 200. The array length always equals the list size, and an empty list
        // gives an empty array.
        int pageCount = filePathList.size();
        int dpis[] = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            dpis[i] = 200;
        }
        return dpis;
    }

    /**
     * 画像の幅の配列を取得.
     *
     * @param filePathList 選択ファイルパスのリスト
     * @param isGetWidth 幅を取得する場合 (true) 、高さを取得する場合 (false)
     * @return 画像の幅/高さの配列
     */
    private int[] getBitmapFactoryOptionsWidthArray(List<String> filePathList, boolean isGetWidth) {
        int pageCount = filePathList.size();
        int widths[] = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            // Only the bounds are decoded, so no pixel memory is allocated. If a file cannot be
            // decoded, outWidth and outHeight stay at -1 for that page.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePathList.get(i), options);
            if (isGetWidth) {
                widths[i] = options.outWidth;
            } else {
                widths[i] = options.outHeight;
            }
        }
        return widths;
    }

    /**
     * ファイルの長さの配列を取得.
     *
     * @param filePathList 選択ファイルパスのリスト
     * @return ファイルの長さの配列
     */
    private int[] getFileLengthArray(List<String> filePathList) {
        int pageCount = filePathList.size();
        int lengths[] = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            // A missing file gives length 0. The cast to int wraps sizes of 2^31 bytes or more;
            // for example, 3,000,000,000 becomes a negative number.
            lengths[i] = (int) new File(filePathList.get(i)).length();
        }
        return lengths;
    }

    /**
     * 保留プリントの既定値を取得.
     *
     * @return 保留プリントの既定値
     */
    private boolean getIsRetentionHoldDefault() {
        // Reads the profile again from preferences on every call; nothing is cached.
        SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profile = new ProfileData(sp, getString(R.string.profilesearch1st));
        return profile.getretentionIsHold();
    }

    /**
     * 保留プリント時の認証の既定値を取得.
     *
     * @return 保留プリント時の認証の既定値
     */
    private boolean getIsRetentionAuthDefault() {
        SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profile = new ProfileData(sp, getString(R.string.profilesearch1st));
        return profile.getretentionAuth();
    }

    /**
     * 保留プリント時のパスワードの既定値を取得.
     *
     * @return 保留プリント時のパスワードの既定値
     */
    private String getRetentionPasswordDefault() {
        SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profile = new ProfileData(sp, getString(R.string.profilesearch1st));
        return profile.getretentionPassword();
    }

    /**
     * 引数のプリンタに対してプリントリリース機能が有効かを取得.
     *
     * @param printerData 対象のプリンタ
     * @return プリントリリース機能が有効かどうか
     */
    private boolean getIsPrintRelease(PrinterData printerData) {
        // On only when the printer is capable and the user flag is set.
        return getIsPrintReleaseCapable(printerData) && mIsPrintRelease;
    }

    /**
     * 引数のプリンタがプリントリリース機能に対応し、かつデータ取得済みかを取得.
     *
     * @param printerData 対象のプリンタ
     * @return プリントリリース機能が使用可能かどうか
     */
    private boolean getIsPrintReleaseCapable(PrinterData printerData) {
        // Needs a non-null printer that both reports print release and has its release data
        // received.
        return (printerData != null && printerData.getIsPrintRelease() && printerData.getIsPrintReleaseDataReceive());
    }

    /**
     * 選択中のプリンタに対するプリントリリース機能の指定PJL値を取得.
     *
     * @return プリントリリース機能指定PJL値
     */
    private String getPrintReleasePJL() {
        // Empty when the selected printer cannot do print release; otherwise ON or OFF from the
        // current flag.
        return (this.getIsPrintReleaseCapable(this.getSelectedPrinterData())
                ? (mIsPrintRelease ? "ON" : "OFF")
                : "");
    }
    /**
     * 完了機能が取得済みかを取得.
     *
     * @return 完了機能が取得済みかどうか
     */
    private boolean getIsCompletionCapable() {
        return getIsStapleCapable() || getIsPunchCapable();
    }

    /**
     * ステプル機能が取得済みかを取得.
     *
     * @return ステプル機能が取得済みかどうか
     */
    private boolean getIsStapleCapable() {
        return isExistsStapleSingle || isExistsStaplelessStaple;
    }

    /**
     * ステプル機能の指定PJL値を取得.
     *
     * @return ステプル機能指定PJL値
     */
     private String getStaplePJL() {
         // Empty when no staple option was found, so a stored mStaple value is not sent to a
         // printer that lacks stapling.
         return (this.getIsStapleCapable() ? mStaple : "");
    }

    /**
     * パンチ機能が取得済みか取得.
     *
     * @return パンチ機能が取得済みか
     */
     private boolean getIsPunchCapable() {
        return isExistsPunch2Holes || isExistsPunch3Holes || isExistsPunch4Holes || isExistsPunch4HolesWide;
    }

     /**
      * パンチ機能指定PJL値を取得.
      *
      * @return パンチ機能指定PJL値
      */
      private String getPunchPJL() {
         // Empty when no punch option was found, so a stored mPunch value is not sent.
         return (this.getIsPunchCapable() ? mPunch : "");
     }

    /**
     * SNMP通信を最後に実行したスレッドのセッションをキャンセル.
     */
    private void cancelLastThreadSession() {
        // Walks the whole key set because LinkedHashMap keeps insertion order, so the key left
        // after the loop belongs to the most recently added session. An empty map is skipped, so
        // the get() calls below never see a null key.
        if (threadSessionMap.size() > 0) {
            UUID uuid = null;
            Iterator<UUID> iterator = threadSessionMap.keySet().iterator();
            while (iterator.hasNext()) {
                uuid = iterator.next();
            }
            threadSessionMap.get(uuid).setIsCancel(true);
            threadSessionMap.get(uuid).getSnmpManager().setStapleGetMibEnd(true);
        }
    }


    /**
     *
     * デフォルトネットワークの自動切替を有効にする.
     */
    private void setAutoSwitchDefaultNetworkTrue() {
        // Records a nesting level only when this class turned auto-switching on (false) or is
        // already inside such a level (true). If switching was on before any call here, nothing is
        // recorded, so the matching False call leaves it alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkManager localInstance = NetworkManager.getInstance();
            if (!localInstance.isAutoSwitchDefaultNetwork()) {
                localInstance.setAutoSwitchDefaultNetwork(true);
                calledAutoSwitchDefaultNetworkList.add(Boolean.valueOf(false));
            } else if (calledAutoSwitchDefaultNetworkList.size() > 0) {
                calledAutoSwitchDefaultNetworkList.add(Boolean.valueOf(true));
            }
        }
    }

    /**
     *
     * デフォルトネットワークの自動切替を解除する.
     */
    private void setAutoSwitchDefaultNetworkFalse() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the entry pushed when switching was actually turned on brings the list to size
            // 1, so only that matching call turns switching back off. For example: True gives
            // [false], True gives [false, true], False pops to [false], and the next False turns
            // switching off and pops to []. With an empty list nothing changes.
            if (calledAutoSwitchDefaultNetworkList.size() == 1) {
                NetworkManager.getInstance().setAutoSwitchDefaultNetwork(false);
            }
            if (calledAutoSwitchDefaultNetworkList.size() > 0) {
                calledAutoSwitchDefaultNetworkList.remove(calledAutoSwitchDefaultNetworkList.size() - 1);
            }
        }
    }

    /**
     * 本クラスが扱うプリンタ情報を取得.
     *
     * @return プリンタ情報
     */
    private PrinterData getSelectedPrinterData() {
        // An NFC selection takes priority over the list selection. Each setter below clears the
        // other field, so at most one of them is set.
        if (mNfcPrinterData != null) {
            return mNfcPrinterData;
        } else {
            return mPrinterData;
        }
    }


    /**
     * 本クラスが扱うプリンタ情報をプリンタ一覧から選択させる.
     *
     * @param printerData プリンタ情報
     */
    private void setSelectedPrinterDataByMfpList(PrinterData printerData) {
        mPrinterData = printerData;
        mNfcPrinterData = null;
        // printerData must not be null, because getId() is called on it.
        mPrinterPrimaryKey = printerData.getId();
        SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        mPrinterIndex = new PrinterDataManager(preferences).getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
    }

    /**
     * 本クラスが扱うプリンタ情報をNFCから選択させる.
     *
     * @param printerData プリンタ情報
     */
    protected void setSelectedPrinterDataByNfc(PrinterData printerData) {
        mPrinterData = null;
        mNfcPrinterData = printerData;
        // An NFC printer has no list key, so the key and index go back to their initial empty and
        // -1 values.
        mPrinterPrimaryKey = "";
        mPrinterIndex = -1;
    }

    /**
     * 引数の用紙サイズが 穴あけ機能の対象サイズかどうかを判定する。
     *
     * @param paperSize 用紙サイズ
     * @return 判定結果（true:対象である、false:対象でない）
     */
    private boolean isEnabledPunchByPaperSize(int paperSize) {

        // Codes 1, 2 and 4 to 8 accept punching; 3 and all other codes do not.
        switch (paperSize) {

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * 引数の用紙サイズが ステプル機能の対象サイズかどうかを判定する。
     *
     * @param paperSize 用紙サイズ
     * @return 判定結果（true:対象である、false:対象でない）
     */
    private boolean isEnabledStaple12ByPaperSize(int paperSize) {

        switch (paperSize) {

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * 引数の用紙サイズが 針なしステプル機能の対象サイズかどうかを判定する。
     *
     * @param paperSize 用紙サイズ
     * @return 判定結果（true:対象である、false:対象でない）
     */
    private boolean isEnabledStaplelessByPaperSize(int paperSize) {

        // This set differs from the staple set: it adds 12 and 13 and leaves out 8.
        switch (paperSize) {

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
            case 13:
                return true;
            default:
                return false;
        }
    }

    /**
     * 引数の用紙サイズが 封筒かどうかを判定する。
     *
     * @param paperSize 用紙サイズ
     * @return 判定結果（true:対象である、false:対象でない）
     */
    private boolean isEnvelope(int paperSize) {

        // Codes 14 to 17 and 19 to 22 count as envelopes. Code 18 is handled by isPostCard.
        switch (paperSize) {

            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
                return true;
            default:
                return false;
        }
    }

    /**
     * 引数の用紙サイズが ハガキかどうかを判定する。
     *
     * @param paperSize 用紙サイズ
     * @return 判定結果（true:対象である、false:対象でない）
     */
    private boolean isPostCard(int paperSize) {

        if (paperSize == 18) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 検査例外を非検査のまま再スローする.
     *
     * @param thrown スローする例外
     * @return 戻ることはない
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception is thrown without being declared. The
        // return type lets callers write "throw rethrow$(e)". The method never returns normally.
        throw (T) thrown;
    }

    /**
     * スレッドセッション.
     *
     */
    public class ThreadSession {

        /** SNMP */
        private final SnmpManager localSnmpManager = new SnmpManager();

        /** キャンセルフラグ */
        private boolean isCancel = false;

        /**
         * isCancel.
         *
         * @return キャンセルフラグ
         */
        public boolean getIsCancel() {
            return isCancel;
        }

        /**
         *
         * @param isCancel キャンセルフラグ
         */
        public void setIsCancel(final boolean isCancel) {
            this.isCancel = isCancel;
        }

        /**
         * snmpManager.
         *
         * @return localSnmpManager
         */
        public SnmpManager getSnmpManager() {
            return localSnmpManager;
        }

    }

}
