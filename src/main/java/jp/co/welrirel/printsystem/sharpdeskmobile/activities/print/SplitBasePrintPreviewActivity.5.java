package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;

/**
 * Builds print data from the preview JPEG pages, as a multi-page TIFF or an N-up PDF. It then
 * sends the data to the selected printer on a worker thread.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

    File mFilePath;
    private final Handler mHandler = new Handler();
    private ProgressDialog mProgressDialog;
    private Common.FILE_TYPE fileType;

    private int mPaperSize = 0; // 用紙サイズ

    private int mNup = 0; // Nup数
    private int m2upSeq = 0; // 2up時のレイアウト
    private int m4upSeq = 0; // 4up時のレイアウト

    private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;// 印刷範囲のラジオ値
    private int mPrintRangeFrom = 1;// 印刷範囲(指定範囲)の開始ページ
    private int mPrintRangeTo = 99;// 印刷範囲(指定範囲)の終了ページ
    /**
     * This is the end page used by a direct entry such as "7-" that has no upper bound.
     */
    private int mPrintMaxPage = 99;// 印刷範囲(直接指定)の最大ページ
    private String mPrintRangeDirect = "";// 印刷範囲(直接指定)の選択ページ

    private String mResultMsg;
    private boolean isCanceled = false;// アラートダイアログを処理するために使用

    private boolean mSetDenyNfc = false;

    /**
     * Nupなし印刷の確認
     */
    private void startPrintTaskForNoPsNoNUp() {
        // The confirmation is built on the handler's thread. OK prints as TIFF. Cancel closes the
        // progress dialog, resets the network switch and allows NFC again.
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                adb.setMessage(getString(R.string.MSG_NUP_NON_CONFIRM));
                adb.setCancelable(false);
                adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SplitBasePrintPreviewActivity.this.startPrintTask(Common.FILE_TYPE.TIFF);
                    }
                });
                adb.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog.dismiss();
                        setAutoSwitchDefaultNetworkFalse();
                        if (!mSetDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }

                    }
                });
                adb.create();
                adb.show().setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * 印刷処理
     */
    private void startPrintTask(final Common.FILE_TYPE fileType) {
        // This is kept in a field because the worker thread reads it through
        // SplitBasePrintPreviewActivity.this.
        this.fileType = fileType;
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // The printer address is read here, before the thread starts, and the thread uses this
        // value.
        String tmpIp = getSelectedPrinterData().getipAdd();

        isCanceled = false;// アラートダイアログの処理をするかどうかのフラグ
        mResultMsg = getString(R.string.MSG_PRINT_COMPLETE);// 印刷結果メッセージ

        Log.i("File", "@@@@ File Name:" + mFilePath.getAbsolutePath());

        // キャンセルボタンを表示
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this
                .getString(R.string.cancel_msg), (DialogInterface.OnClickListener) null);
        // The click listener goes on the button itself, so pressing Cancel no longer dismisses the
        // dialog. It stays open with a disconnect message until the worker thread dismisses it.
        // This needs mProgressDialog already shown, because an AlertDialog creates its buttons
        // only then.
        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // キャンセルボタンを押下時動作
                        isCanceled = true;
                        mResultMsg = getString(R.string.MSG_PRINT_CANCEL);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(
                                View.INVISIBLE);
                        mProgressDialog.setMessage(getString(R.string.MSG_PRINT_DISCONNECT));
                    }
                });

        // ダイアログがcancel,dismissされた時にメッセージを表示
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The worker sets mResultMsg before every dismiss, so the result shown here is the
                // one the thread reached. After Cancel, only the cancel alert appears.
                if (!isCanceled) {
                    // キャンセルされていなければ、結果メッセージを表示
                    adb.setMessage(mResultMsg);
                    adb.setCancelable(false);
                    adb.setPositiveButton(getString(R.string.ok_msg), null);
                    adb.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //画面を閉じる
                            Intent retIntent = getIntent();
                            setResult(RESULT_OK, retIntent);
                            finish();
                        }
                    });
                    adb.create();
                    adb.show().setCanceledOnTouchOutside(false);
                } else {
                    // キャンセル時のダイアログ表示
                    Common.showSimpleAlertDialog(R.string.MSG_PRINT_CANCEL, SplitBasePrintPreviewActivity.this);
                }
                setAutoSwitchDefaultNetworkFalse();
            }
        });

        // 接続状態表示
        updateMessageDisconnectable();

        // Threadを生成して印刷実行
        new Thread(new Runnable() {
            @Override
            public void run() {

                ImageProcessing imgPro = new ImageProcessing();
                ArrayList<String> printImageList = new ArrayList<String>();
                ArrayList<String> realPrintImageList = new ArrayList<String>();
                StringBuilder tdrLibPrintFile = new StringBuilder();

                ImageProcessing.nupOrder nupOrder = ImageProcessing.nupOrder.LEFT_TO_RIGHT;
                // mPaperSize is used as an index into the paperSize values. A value outside that
                // range throws on this thread.
                ImageProcessing.paperSize printSize = ImageProcessing.paperSize
                        .values()[mPaperSize];

                // 単一ファイル数をカウント
                int singleFileCount = 0;
                // プレビューファイルが存在する限り、ループ
                String path = mFilePath.getParent();
                // A trailing slash is added so the page file names join onto the directory.
                if (!path.endsWith("/")) {
                    path += "/";
                }
                // Pages are read in order as preview_001.jpg, preview_002.jpg and so on. For
                // example, page 7 is "preview_007.jpg" and page 42 is "preview_042.jpg". The first
                // missing number ends the list, and at most 999 pages are read.
                for (int i = 0; i < 999; i++) {
                    singleFileCount++;
                    String pageWrite = Integer.toString(singleFileCount);
                    if (pageWrite.length() == 1) {
                        pageWrite = "00" + pageWrite;
                    } else if (pageWrite.length() == 2) {
                        pageWrite = "0" + pageWrite;
                    }
                    String Path = path + String.format("preview_%s.jpg", pageWrite);
                    // ファイルが存在しない場合はループを抜ける
                    if (!new File(Path).exists()) {
                        break;
                    }
                    // 画像ファイルのリストに追加
                    printImageList.add(Path);
                }

                // 印刷範囲指定に応じて画像ファイルのリストを作成しなおす
                for (int i = 0; i < printImageList.size(); i++) {
                    // 指定に一致した回数だけリストに追加する
                    int addCount = 0;
                    if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
                        addCount = 1;
                    } else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                        // The range is 1-based and inclusive at both ends.
                        addCount = (mPrintRangeFrom <= (i + 1) && (i + 1) <= mPrintRangeTo) ? 1 : 0;
                    } else {
                        addCount = 0;
                        // ,で分割
                        String[] direct = mPrintRangeDirect.split(",", -1);
                        for (int j = 0; j < direct.length; j++) {
                            String[] pos = direct[j].split("-", -1);
                            if (pos.length == 1) {
                                if (0 < pos[0].trim().length()) {
                                    // A start that does not parse stays Integer.MAX_VALUE, so that
                                    // entry matches no page.
                                    int from = Integer.MAX_VALUE;
                                    try {
                                        from = Integer.parseInt(pos[0].trim());
                                    } catch (Exception e) {
                                        // 変換エラー時は無視
                                    }
                                    if (from == i + 1) {
                                        addCount++;
                                    }
                                }
                            } else {
                                int from = 1;
                                int to = mPrintMaxPage;
                                if (0 < pos[0].trim().length()) {
                                    from = Integer.MAX_VALUE;
                                    try {
                                        from = Integer.parseInt(pos[0].trim());
                                    } catch (Exception e) {
                                        // 変換エラー時は無視
                                    }
                                }
                                if (0 < pos[1].trim().length()) {
                                    to = Integer.MAX_VALUE;
                                    try {
                                        to = Integer.parseInt(pos[1].trim());
                                    } catch (Exception e) {
                                        // 変換エラー時は無視
                                    }
                                }
                                if (from <= (i + 1) && (i + 1) <= to) {
                                    addCount++;
                                }
                            }
                        }
                    }
                    for (int k = 0; k < addCount; k++) {
                        realPrintImageList.add(printImageList.get(i));
                    }
                }

                // Nup設定
                int nupSetting = 1;
                // mNup 0 means one page per sheet, 1 means 2-up and 2 means 4-up. For 2-up,
                // m2upSeq 1 gives right to left, and any other value gives left to right. For
                // 4-up, m4upSeq 1, 2 and 3 pick the orders shown, and any other value gives upper
                // left to right.
                if (mNup == 1) {
                    nupOrder = mNup == 1 ? (m2upSeq == 1 ? ImageProcessing.nupOrder.RIGHT_TO_LEFT
                            : ImageProcessing.nupOrder.LEFT_TO_RIGHT)
                            : ImageProcessing.nupOrder.LEFT_TO_RIGHT;
                    nupSetting = 2;
                } else if (mNup == 2) {
                    nupOrder = mNup == 2 ? (m4upSeq == 1 ? ImageProcessing.nupOrder.UPPERLEFT_TO_BOTTOM
                            : (m4upSeq == 2 ? ImageProcessing.nupOrder.UPPERRIGHT_TO_LEFT
                            : (m4upSeq == 3 ? ImageProcessing.nupOrder.UPPERRIGHT_TO_BOTTOM
                            : ImageProcessing.nupOrder.UPPERLEFT_TO_RIGHT)))
                            : ImageProcessing.nupOrder.LEFT_TO_RIGHT;
                    nupSetting = 4;
                }

                // 印刷データのファイル名を選択
                File directoryPath;
                File printData;
                if (SplitBasePrintPreviewActivity.this.fileType == Common.FILE_TYPE.TIFF) {
                    printData = new File(PathConstants.DIR_SCANDATA_TEMP, "PrintData.tiff");
                } else {
                    printData = new File(PathConstants.DIR_SCANDATA_TEMP, "PrintData.pdf");
                }

                // If there are no preview files, or the chosen range matches no page, a file error
                // is shown.
                if (0 < realPrintImageList.size()) {

                    // Jpegファイルを合成し、印刷データを作成する
                    directoryPath = new File(PathConstants.DIR_SCANDATA_TEMP);
                    int mTiffPrintResult = -1;

                    // 印刷データ格納フォルダが存在しない場合は作成
                    if (!directoryPath.exists()) {
                        try {
                            FileControl.makeDir(directoryPath);
                        } catch (Exception e) {
                            // 作成失敗時も無視し、後段の処理が失敗してエラーメッセージを出力させる
                        }
                    }
                    // 印刷データが存在する場合は削除
                    if (printData.exists()) {
                        try {
                            FileControl.delete(printData);
                        } catch (Exception e) {
                            // 削除失敗時も無視し、後段の処理が失敗してエラーメッセージを出力させる
                        }
                    }
                    tdrLibPrintFile.append(printData.getAbsolutePath());

                    // Only the PDF branch uses nupSetting, nupOrder and printSize. The TIFF branch
                    // marks every page for binarization.
                    if (SplitBasePrintPreviewActivity.this.fileType == Common.FILE_TYPE.TIFF) {
                        int[] binarizationFlag = new int[realPrintImageList.size()];
                        for (int i = 0; i < binarizationFlag.length; i++) {
                            binarizationFlag[i] = 1;
                        }
                        mTiffPrintResult = imgPro
                                .mergeTiffBinalyToMultiPageTiff(realPrintImageList, 7,
                                        getDpiArray(realPrintImageList), getBitmapFactoryOptionsWidthArray(realPrintImageList, true),
                                        getBitmapFactoryOptionsWidthArray(realPrintImageList, false),
                                        binarizationFlag, getFileLengthArray(realPrintImageList), tdrLibPrintFile.toString());
                    } else {
                        int[] rotationFlag = new int[realPrintImageList.size()];
                        boolean isRectoVerso = false;
                        for (int i = 0; i < rotationFlag.length; i++) {
                            rotationFlag[i] = 0;
                        }
                        mTiffPrintResult = imgPro.mergeJpegToPdf(realPrintImageList, tdrLibPrintFile
                                        , nupSetting, nupOrder.ordinal(), isRectoVerso
                                        , printSize.ordinal(), rotationFlag);
                    }

                    // 予期せぬエラーの場合
                    if (mTiffPrintResult < 0) {
                        // This must be set before dismiss, because the dismiss listener reads
                        // mResultMsg.
                        SplitBasePrintPreviewActivity.this.mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
                        mProgressDialog.dismiss();
                        if (!mSetDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                        return;
                    }
                    String path1 = tdrLibPrintFile.toString();
                    String path2 = new File(tdrLibPrintFile.toString()).getName();

                    // キャンセルされた場合
                    if (isCanceled) {
                        // 作成した印刷データをクリア
                        if (printData.exists()) {
                            try {
                                FileControl.delete(printData);
                            } catch (Exception e) {
                                // 削除失敗時も無視し、後段の処理が失敗してエラーメッセージを出力させる
                            }
                        }
                        // 印刷状態のダイアログを閉じる
                        mProgressDialog.dismiss();
                        if (!mSetDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                        return;
                    }
                    // プリンタ接続中に表示変更
                    updateMessage(getString(R.string.MSG_PRINT_CONNECT));

                    /** プリント処理*/
                    sendDataToPrinter(tmpIp, "anonymous", "",
                            path1, path2, path2);
                    // 作成した印刷データをクリア
                    if (printData.exists()) {
                        try {
                            FileControl.delete(printData);
                        } catch (Exception e) {
                            // 削除失敗時も無視し、後段の処理が失敗してエラーメッセージを出力させる
                        }
                    }

                    // 終了したので進展状態ダイアログを閉じる
                    mProgressDialog.dismiss();
                    // On every exit path, NFC is allowed again unless mSetDenyNfc is set.
                    if (!mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                } else {
                    SplitBasePrintPreviewActivity.this.mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
                    mProgressDialog.dismiss();
                    if (!mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                    return;
                }
            }
        }).start();
    }

}
