package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;

/**
 * <p>
 * スキャン開始画面表示アクティビティ
 * </p>
 */
public class ScanStartActivity extends Activity implements View.OnClickListener {
    // ハンドラ
    private final Handler mHandler = new Handler();

    private boolean mMaskBackKey = false;

    // ////////////////////////////////////
    // 制 御 用 列 挙 型
    // ////////////////////////////////////
    private static enum EXECUTE_MODE {
        // パターン 0
        START,
        // パターン 1
        CANCEL,
        // パターン 2
        FINISH
    }

    // ////////////////////////////////////
    // 処 理 制 御 用 ( 原 稿 サ イ ズ 自 動 検 出 )
    // ////////////////////////////////////
    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;

    // ////////////////////////////////////
    // 処 理 制 御 用 ( J o b 実 行 )
    // ////////////////////////////////////
    private static enum EXECUTE_LEVEL {
        // パターン 0
        None,
        // パターン 1
        GetJobSettableElements,
        // パターン 2
        RequestUISessionId,
        // パターン 3
        SetDeviceContextTrue,
        // パターン 4
        ExecuteJob
    }

    // Job実行処理レベル
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

    // Nfc処理制御
    private boolean setDenyNfcTrue = false;

    /**
     * Checks the selected original size, special mode and duplex mode against the sizes the device
     * detected on the feeder and the platen. If the placement cannot work, it cancels the job and
     * shows a dialog; otherwise it starts the remote scan. The else-if branches are tested in
     * order and only the first match runs, so reordering them changes which message is shown.
     */
    private void doSetDeviceContextMain() {
        // Sizes outside the listed names keep 0 here. They are never compared with the minimums,
        // because neither size-mode flag gets set for them.
        int originalWidth = 0;
        int originalHeight = 0;
        boolean platensizeMode = false;
        boolean feedersizeMode = false;

        final RemoteScanSession session = RemoteScanSession.getInstance();

        // フィーダーサイズ、プラテンサイズ自動検出可能最小サイズの取得
        int minWidth = session.getDetectableMinWidth();
        // These minimums are compared directly with the millimetre values computed below, so they
        // must be in the same unit.
        int minHeight = session.getDetectableMinHeight();

        // 原稿サイズがCustomSize1～5の時
        if ("CustomSize1".equals(session.getOriginalSize()) || "CustomSize2".equals(session.getOriginalSize())
                || "CustomSize3".equals(session.getOriginalSize()) || "CustomSize4".equals(session.getOriginalSize())
                || "CustomSize5".equals(session.getOriginalSize())) {
            // カスタムサイズ取得
            SharedPreferences mPreference = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
            CustomSizeDataManager mCstmSzDtMng = new CustomSizeDataManager(mPreference);
            int mCustomDataIndex = mCstmSzDtMng.getCustomSizeIndexForKey(session.getOriginalSize());
            CustomSizeData customSizeData = mCstmSzDtMng.getCustomSizeForIndex(mCustomDataIndex);

            // カスタムデータの単位判別("0"はミリ、それ以外はインチ)
            if ("0".equals(customSizeData.getunit())) {
                // parseInt throws NumberFormatException if a stored dimension is empty or not
                // numeric, and nothing here catches it.
                originalWidth = Integer.parseInt(customSizeData.gethorizontalMillimeter());
                originalHeight = Integer.parseInt(customSizeData.getverticalMillimeter());
            } else {
                // The fraction field counts eighths of an inch, so 8 inches with a fraction of 4
                // is 8.5 inches. Converted, that is 8.5 × 25.4 = 215.9, which rounds to 216 mm.
                float originalWidthInch = Integer.parseInt(customSizeData.gethorizontalInch())
                        + Integer.parseInt(customSizeData.gethorizontalInchFraction()) / 8f;
                float originalHeightInch = Integer.parseInt(customSizeData.getverticalInch())
                        + Integer.parseInt(customSizeData.getverticalInchFraction()) / 8f;

                // インチからミリへ換算
                originalWidth = Math.round(originalWidthInch * 25.4f);
                originalHeight = Math.round(originalHeightInch * 25.4f);
            }
            // A custom size only blocks the scan if it is smaller than the detectable minimum in
            // either direction. The simplex branches below apply that test.
            platensizeMode = true;
            // 原稿サイズが名刺サイズ(91/55)
        } else if ("MeishiSize".equals(session.getOriginalSize())) {
            // MeishiSize and business_card use the same 91 × 55 size, and LSize and photo_l both
            // use 89 × 127. Each key name is matched separately.
            originalWidth = 91;
            originalHeight = 55;
            // A fixed small size sets this flag, and in the simplex branches that alone is enough
            // to block the scan, whatever its dimensions.
            feedersizeMode = true;
            // 原稿サイズがL判(89/127)
        } else if ("LSize".equals(session.getOriginalSize())) {
            originalWidth = 89;
            originalHeight = 127;
            feedersizeMode = true;
            // 原稿サイズが2L判(178/127)
        } else if ("2LSize".equals(session.getOriginalSize())) {
            originalWidth = 178;
            originalHeight = 127;
            feedersizeMode = true;
            // 原稿サイズがカードサイズ(86/54)
        } else if ("CardSize".equals(session.getOriginalSize())) {
            originalWidth = 86;
            originalHeight = 54;
            feedersizeMode = true;
            // 原稿サイズがハガキ(100/148)
        } else if ("japanese_postcard_a6".equals(session.getOriginalSize())) {
            originalWidth = 100;
            originalHeight = 148;
            feedersizeMode = true;
            // 原稿サイズが名刺(91/55)
        } else if ("business_card".equals(session.getOriginalSize())) {
            originalWidth = 91;
            originalHeight = 55;
            feedersizeMode = true;
            // 原稿サイズがL判(89/127)
        } else if ("photo_l".equals(session.getOriginalSize())) {
            originalWidth = 89;
            originalHeight = 127;
            feedersizeMode = true;
        } else {
            // 上記以外の原稿サイズ: 判定対象外
        }

        // スペシャルモードが"multi_crop"で
        if ("multi_crop".equals(session.getSpecialMode())
                && // フィーダーサイズ自動検出OK
                !"unknown".equals(session.getFeederDetectSize())) {

            // The cancel work and the dialog are posted to mHandler rather than run inline, so the
            // dialog is built on the thread that owns the handler.
            this.mHandler.post(new Runnable() {

                @Override
                public void run() {

                    // The size check is marked as cancelled before the device context and UI
                    // session are released by force.
                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    // デバイスコンテキストにFalseセット(Force)
                    setDeviceContextFalseForce();

                    // UISessionId解放(Force)
                    releaseUISessionIdForce();

                    // Reset so the next job attempt starts again from the first step after None.
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;

                    // ダイアログ表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USESTAND);
                    // The dialog cannot be cancelled and ignores touches outside it, so OK is the
                    // only way to close it. That keeps the back-key mask and NFC reset below from
                    // being skipped.
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Back key handling returns only after the user confirms. The NFC deny
                            // is undone only if this activity set it.
                            mMaskBackKey = false;
                            if (setDenyNfcTrue) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                setDenyNfcTrue = false;
                            }
                        }
                    });

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
            // 原稿サイズが"long"の場合
        } else if ("long".equals(session.getOriginalSize()) && // プラテンサイズ自動検出OK
                !"unknown".equals(session.getPlatenDetectSize()) && // フィーダーサイズ自動検出NG(原稿載せ忘れ等)
                "unknown".equals(session.getFeederDetectSize())) {

            // Long originals were detected on the platen but not on the feeder, so the user is
            // told to use the feeder.
            this.mHandler.post(new Runnable() {

                @Override
                public void run() {

                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    // デバイスコンテキストにFalseセット(Force)
                    setDeviceContextFalseForce();

                    // UISessionId解放(Force)
                    releaseUISessionIdForce();

                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;

                    // ダイアログ表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USEFEEDER);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMaskBackKey = false;
                            if (setDenyNfcTrue) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                setDenyNfcTrue = false;
                            }
                        }
                    });

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
            // 両面モードの場合
        } else if ("duplex".equals(session.getDuplexMode()) && // フィーダーサイズ自動検出NG(原稿載せ忘れ等)
                "unknown".equals(session.getFeederDetectSize())) {

            // In duplex mode an empty feeder blocks the scan whatever the original size.
            this.mHandler.post(new Runnable() {

                @Override
                public void run() {

                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    // デバイスコンテキストにFalseセット(Force)
                    setDeviceContextFalseForce();

                    // UISessionId解放(Force)
                    releaseUISessionIdForce();

                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;

                    // ダイアログ表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USEFEEDER);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMaskBackKey = false;
                            if (setDenyNfcTrue) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                setDenyNfcTrue = false;
                            }
                        }
                    });

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
            // 片面モードで、定形小サイズまたは検出可能最小サイズ未満のカスタムサイズの場合
        } else if ("simplex".equals(session.getDuplexMode())
                && (feedersizeMode == true || (platensizeMode == true && (originalWidth < minWidth || originalHeight < minHeight)))
                && // フィーダーサイズ自動検出OK
                !"unknown".equals(session.getFeederDetectSize()) && // プラテンサイズ自動検出OK
                !"unknown".equals(session.getPlatenDetectSize())) {

            // In simplex mode, when both feeder and platen report a document and the original is
            // small, the user is asked to remove a document.
            this.mHandler.post(new Runnable() {

                @Override
                public void run() {

                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    // デバイスコンテキストにFalseセット(Force)
                    setDeviceContextFalseForce();

                    // UISessionId解放(Force)
                    releaseUISessionIdForce();

                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;

                    // ダイアログ表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_REMOVEDOCUMENT);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMaskBackKey = false;
                            if (setDenyNfcTrue) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                setDenyNfcTrue = false;
                            }
                        }
                    });

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
            // 片面モードで同条件、フィーダーのみ検出の場合
        } else if ("simplex".equals(session.getDuplexMode())
                && (feedersizeMode == true || (platensizeMode == true && (originalWidth < minWidth || originalHeight < minHeight)))
                && // フィーダーサイズ自動検出OK
                !"unknown".equals(session.getFeederDetectSize()) && // プラテンサイズ自動検出NG
                "unknown".equals(session.getPlatenDetectSize())) {

            // Same size condition as above, but only the feeder reports a document, so the user is
            // told to use the stand. In simplex mode an unknown feeder size matches neither branch
            // and falls through to the scan.
            this.mHandler.post(new Runnable() {

                @Override
                public void run() {

                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    // デバイスコンテキストにFalseセット(Force)
                    setDeviceContextFalseForce();

                    // UISessionId解放(Force)
                    releaseUISessionIdForce();

                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;

                    // ダイアログ表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USESTAND);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMaskBackKey = false;
                            if (setDenyNfcTrue) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                setDenyNfcTrue = false;
                            }
                        }
                    });

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
        } else {

            // No blocking condition matched. The detection and polling states are set to FINISH
            // before the scan starts.
            setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
            setLastDevicePollingMode(EXECUTE_MODE.FINISH);
            this.originalSizeMode = EXECUTE_MODE.FINISH;

            // リモートスキャン開始
            remoteScanStartSecond();
        }
    }

}
