package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import java.net.Inet6Address;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetDeviceStatus;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobSettableElements;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.RemoteScanData;

public class ScanStartActivity extends Activity implements View.OnClickListener {

    /**
     * The Handler is created when the activity is constructed, so posted runnables run on the main
     * thread. All dialogs and dialog dismissals go through it because they must not run on the
     * worker threads.
     */
    private final Handler mHandler = new Handler();
    
    
    /**
     * Each initial load registers a ThreadSession under its own random key and removes it on every
     * exit path. Setting isCancel on an entry stops that load at its next check, and any result it
     * was still waiting for is then dropped.
     */
    private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<UUID, ThreadSession>();
    /**
     * The polling loop runs while its session's mode is START. Setting the mode to anything else
     * ends the loop after the current request and sleep, which can take up to about 2 s plus the
     * request time.
     */
    private final Map<UUID, ExecuteModeSession> devicePollingModeMap = new LinkedHashMap<UUID, ExecuteModeSession>();
    
    /**
     * バックキー無効制御用フラグ.
     */
    private boolean mMaskBackKey = false;
    
    /** There is the possibility(true) that Remote Scan is turned ON. */
    private boolean isRemoteScanOn = true;

    /**
     * This is the Initialize Processing dialog. It is closed when Access Denied or a communication
     * failure is reported.
     */
    private ProgressDialog mProgressDialog;

    /*
     * 各処理のステータス制御のためのフラグ
     */
    
    /** 原稿サイズ検知実行状態フラグ. */
    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
    
    /** 実行レベルフラグ. */
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;
    
    /** 待機ダイアログ.  */
    private ProgressDialog waitProgressDialog = null;
    
    /** Executing Remote Scan Job ダイアログ. */
    private AlertDialog executeJobDlg = null;
    
    /** NFCを無効状態にしていたらtrueがセットされる. */
    private boolean setDenyNfcTrue = false;

        
    /**
     * スレッドセッションクラス
     */
    public class ThreadSession {
        private boolean isCancel = false;
        
        public boolean getIsCancel() {
            return isCancel;
        }
        public void setIsCancel(boolean inIsCancel) {
            this.isCancel = inIsCancel;
        }
        
    }
    
    /**
     * ポーリングスレッドの実行モードを保持するセッションクラス
     */
    public class ExecuteModeSession {
        /**
         * The mode starts as START, so a new loop runs at once without any further setup.
         */
        private EXECUTE_MODE executeMode = EXECUTE_MODE.START;
        
        public EXECUTE_MODE getExecuteMode() {
            return executeMode;
        }
        public void setExecuteMode(EXECUTE_MODE inExecuteMode) {
            this.executeMode = inExecuteMode;
        }
        
    }
    
    /**
     * 実行ステータス
     */
    private static enum EXECUTE_MODE {
        /**
         * スレッド開始.
         */
        START,
        
        /**
         * 中断.
         */
        CANCEL,
        
        /**
         * スレッド終了.
         */
        FINISH
        
    };
    
    /**
     * ジョブ実行レベルステータス
     */
    private static enum EXECUTE_LEVEL {
        /**
         * 処理なし
         */
        None,
        
        /**
         * A.JobSettableElements（Initial Load）
         */
        GetJobSettableElements,
        
        /**
         * B.UISessionId（Request RemoteScan）
         */
        RequestUISessionId,
        
        /**
         * C.DeviceContext True（Enable RemoteScan）
         */
        SetDeviceContextTrue,
        
        /**
         * D.ExecuteJob
         */
        ExecuteJob,
    };
    
    /**
     *  (Background start) Initial load.
     * @param isSettingBack Passed on to getSccanerData_Load when the initial load fails.
     */
    private void doGetJobSettableElements(final boolean isSettingBack) {
        
        final PrinterData lScannerdata = getSelectedScannerData();
        
        // A fresh key per call means overlapping loads never share a cancel flag.
        final UUID uuidKey = UUID.randomUUID();
        
        
        threadSessionMap.put(uuidKey, new ThreadSession());
        
        
        new Thread(new Runnable() {

            @Override
            public void run() {
                
                boolean isExecute = false;
                // This becomes 1 only when a RemoteScan port was obtained. Otherwise it stays 0.
                int isExecuteInt = 0;
                MfpIf mi = new MfpIf();
                String mfpAddress = null;
                
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = null;
                
                // Local Wi-Fi Disconnected
                if (!Common.checkConnectWifi(
                        (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE))) {
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_FIRSTSCANFAIL);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set isRemoteScanOn false to disable RemotScan.
                                    isRemoteScanOn = false;
                                    // On OK, RemoteScan is marked off and the screen is reloaded,
                                    // with isSettingBack passed through unchanged.
                                    getSccanerData_Load(false, isSettingBack);
                                    
                                }
                            });
                            builder.create();
                            AlertDialog alert = builder.show();
                            alert.setCanceledOnTouchOutside(false);
                            
                            // The wait dialog is dismissed after the alert is shown, so there is
                            // always a dialog on screen.
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    
                    threadSessionMap.remove(uuidKey);
                    return;
                }
                

                /* A.JobSettableElements（Initial Load）start ********************************************* */
                
                
                fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(lScannerdata.getipAdd());
                // If no MFP address can be resolved, isExecute stays false and the user sees the
                // FIRSTSCANFAIL dialog.
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
                    
                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                        // http://[2001:db8:6f5f:f900:622a:60ff:fe67:8601]/?.....のようにする。
                        mfpAddress = "[" + mfpAddress + "]";
                    }
                    
                    // The first probe always goes to port 80. The RemoteScan port it finds is used
                    // for later requests.
                    mi.setRequestUrl(mfpAddress, 80);
                    
                    // The cancel flag is checked just before and just after each blocking request.
                    // A cancel made while the request runs takes effect only once it returns, and
                    // the result is then thrown away without showing any dialog.
                    if (threadSessionMap.get(uuidKey).getIsCancel()) {
                        // キャンセル時は終了
                        threadSessionMap.remove(uuidKey);
                        return;
                    }
                    
                    isExecute = mi.executeEosa();
                    
                    if (threadSessionMap.get(uuidKey).getIsCancel()) {
                        // キャンセル時は終了
                        threadSessionMap.remove(uuidKey);
                        return;
                    }
                    
                }
                
                // Capability and port are cleared before new values are filled in. Without this, a
                // port left over from an earlier load could survive a device that no longer offers
                // RemoteScan.
                if (isExecute) {

                    // 取得情報をクリアする
                    lScannerdata.setisCapableRemoteScan(false);
                    lScannerdata.setremoteScanPort("");
                    // 取得情報を設定する
                    lScannerdata.setisNovaLight(mi.getIsNovaLight());
                    
                    lScannerdata.setisNetScan(mi.getIsNetScan());
                    
                    // The service lookup runs only when the device reports both NetScan and
                    // RemoteScan capability.
                    if(mi.getIsNetScan() && mi.getIsCapableRemoteScan()){
                        // EOSAへ接続する
                        MfpIfService osaService = new MfpIfService();
                        osaService.setIsRequestOsaHttp(true);
                        osaService.setIsRequestPrintRelease(false);
                        isExecute = osaService.execute(mfpAddress, mi.getServiceURL());
                        // The port only counts when the service call succeeds and returns a
                        // non-null, non-empty string. isExecuteInt becomes 1 only on this path.
                        if (isExecute && (osaService.getOsaHttpPort() != null) && (osaService.getOsaHttpPort().length() > 0)) {
                            // RemoteScanポートを取得できた場合
                            isExecuteInt = 1;

                            // 取得情報を設定する
                            lScannerdata.setisCapableRemoteScan(true);
                            lScannerdata.setremoteScanPort(osaService.getOsaHttpPort());                
                        }
                        else {
                            // RemoteScanポートが取れない場合
                            isExecuteInt = 0;
                        }
                    }
                    else {
                        // A device without NetScan or RemoteScan still counts as reached. So
                        // isExecute is forced to true here, and the user gets the "not supported"
                        // message rather than the failure message.
                        isExecute = true;
                        isExecuteInt = 0;
                    }
                }
                
                // The outcomes are kept apart on purpose. If the probe or service lookup fails
                // (isExecute false), FIRSTSCANFAIL is shown. If the device answers but offers no
                // RemoteScan port (isExecuteInt 0), NOTSUPPORT is shown. Only isExecuteInt 1 goes
                // on to the job settings request.
                if (!isExecute) {
                    // 取得できない場合
                    mHandler.post(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder( ScanStartActivity.this );
                            // 取得失敗のメッセージ
                            builder.setMessage(R.string.MSG_REMOTESCAN_FIRSTSCANFAIL);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    // Set isRemoteScanOn false to disable RemotScan.
                                    isRemoteScanOn = false;
                                    getSccanerData_Load(false, isSettingBack);
                                }
                            });
                            builder.create();
                            AlertDialog alert = builder.show();
                            alert.setCanceledOnTouchOutside( false );
                            if(waitProgressDialog != null){
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    
                    threadSessionMap.remove(uuidKey);
                    return;
                }
                
                if (isExecuteInt == 0) {
                    // RemoteScanサービスが取得できない場合
                    mHandler.post(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder( ScanStartActivity.this );
                            // サービス使用不可能メッセージ
                            builder.setMessage(R.string.MSG_REMOTESCAN_NOTSUPPORT);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    // Set isRemoteScanOn false to disable RemotScan.
                                    isRemoteScanOn = false;
                                    getSccanerData_Load(false, isSettingBack);
                                }
                            });
                            builder.create();
                            AlertDialog alert = builder.show();
                            alert.setCanceledOnTouchOutside( false );
                            if(waitProgressDialog != null){
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    threadSessionMap.remove(uuidKey);
                    return;
                }
                
                RemoteScanSession ins = RemoteScanSession.getInstance();
                
                GetJobSettableElements job = new GetJobSettableElements(ScanStartActivity.this);
                
                boolean isCompleted = false;
                
                // After the checks above, the port is non-empty here. If it is not numeric,
                // isCompleted stays false and the FIRSTSCANFAIL dialog is shown.
                if (!TextUtils.isEmpty(lScannerdata.getremoteScanPort())) {
                    try {
                        
                        // Integer.parseInt may throw here. In that case it is caught below, and
                        // isCompleted stays false.
                        job.setRequestUrl(mfpAddress, Integer.parseInt(lScannerdata.getremoteScanPort()));
                        if (threadSessionMap.get(uuidKey).getIsCancel()) {
                            // キャンセル時は終了
                            threadSessionMap.remove(uuidKey);
                            return;
                        }
                        isCompleted = job.executeEosa();
                        if (threadSessionMap.get(uuidKey).getIsCancel()) {
                            // キャンセル時は終了
                            threadSessionMap.remove(uuidKey);
                            return;
                        }
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                
                // This level is set on the worker thread. Polling compares against it to decide
                // when the Access Denied and communication checks apply.
                if (isCompleted) {
                    
                    // A:GetJobSettableElements (Initial Load)処理完了
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                    
                    ins.setOptions(job.getOptions());

                    // The default scan settings are built from the "SharpdeskM" preferences
                    // together with the device's settable options.
                    SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                    RemoteScanData defaultScanData = new RemoteScanData(sp, job.getOptions(), ScanStartActivity.this);
                    ins.setDefaultOptions(defaultScanData);
                    
                    // 次のgetDeviceStatusを起動
                    mHandler.post(new Runnable() {
                        // Polling is started first, then the summary text and start button are
                        // refreshed, and only then is the wait dialog closed.
                        public void run() {
                            doGetDeviceStatus();
                            getSccanerData_RemoteScanStart_SummaryText();
                            getSccanerData_RemoteScanStart_Button();
                            
                            if(waitProgressDialog != null){
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                }
                else {
                    // Only the "ActionNotSupported" error code is reported as unsupported. Any
                    // other failure, including a bad port, is reported as a failed first scan.
                    if ("ActionNotSupported".equals(job.getErrorCode())) {
                        mHandler.post(new Runnable(){
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder( ScanStartActivity.this );
                                // サービス使用不可能メッセージ
                                builder.setMessage(R.string.MSG_REMOTESCAN_NOTSUPPORT);
                                builder.setCancelable(false);
                                builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener()
                                {
                                    public void onClick( DialogInterface dialog, int which )
                                    {
                                        // Set isRemoteScanOn false to disable RemotScan.
                                        isRemoteScanOn = false;
                                        getSccanerData_Load(false, isSettingBack);
                                    }
                                });
                                builder.create();
                                AlertDialog alert = builder.show();
                                alert.setCanceledOnTouchOutside( false );
                                if(waitProgressDialog != null){
                                    waitProgressDialog.dismiss();
                                    waitProgressDialog = null;
                                }
                            }
                        });
                    }
                    else {
                        mHandler.post(new Runnable(){
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder( ScanStartActivity.this );
                                builder.setMessage(R.string.MSG_REMOTESCAN_FIRSTSCANFAIL);
                                builder.setCancelable(false);
                                builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener()
                                {
                                    public void onClick( DialogInterface dialog, int which )
                                    {
                                        // Set isRemoteScanOn false to disable RemotScan.
                                        isRemoteScanOn = false;
                                        getSccanerData_Load(false, isSettingBack);
                                    }
                                });
                                builder.create();
                                AlertDialog alert = builder.show();
                                alert.setCanceledOnTouchOutside( false );
                                if(waitProgressDialog != null){
                                    waitProgressDialog.dismiss();
                                    waitProgressDialog = null;
                                }
                            }
                        });                        
                    }
                    
                }
                
                /* A.JobSettableElements（Initial Load）end ************************************************ */
                
                // スレッドを削除
                threadSessionMap.remove(uuidKey);
            }
        }).start();
        
    }
    
    /***************************************************************************
     * 順番にgetDeviceStatusを実行する(2秒スリープ)
     * 
     **************************************************************************/
    
    private void doGetDeviceStatus() {
        
        // Each call starts its own loop with its own session. A loop stops only when its own
        // entry's mode leaves START.
        final UUID uuidKey = UUID.randomUUID();
        
        this.devicePollingModeMap.put(uuidKey, new ExecuteModeSession());

        final RemoteScanSession ins = RemoteScanSession.getInstance();

        // The values are reset before the first poll so nothing from an earlier device stays
        // visible. Here null means "not polled yet", while "unknown" is written after a poll
        // fails.
        ins.setPlatenDetectSize(null);
        ins.setFeederDetectSize(null);
        ins.setDetectableMinWidth(0);
        ins.setDetectableMinHeight(0);

        final PrinterData lScannerData = getSelectedScannerData();

        // スレッドRunnable
        final Runnable pollingRunnable = new Runnable() {

            @Override
            public void run() {
                // 大域変数の本Threadのステータスコントロールフラグをオブジェクトに持つ変数へ、参照代入
                final ExecuteModeSession flagSession = devicePollingModeMap.get(uuidKey);

                // ステータスコントロールフラグがSTARTの間 限りLoop(2s毎スリープ)
                while (flagSession.getExecuteMode() == EXECUTE_MODE.START) {
                    boolean isExecute = false;
                    GetDeviceStatus status = new GetDeviceStatus();

                    // The address is resolved again on every pass, so a change of address between
                    // polls is picked up.
                    FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common
                            .getFromOwnToMfpInetAddressInfo(lScannerData.getipAdd());
                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                        String mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

                        if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                            // http://[2001:db8:6f5f:f900:622a:60ff:fe67:8601]/?.....のようにする。
                            mfpAddress = "[" + mfpAddress + "]";
                        }

                        if (!TextUtils.isEmpty(lScannerData.getremoteScanPort())) {
                            try {

                                status.setRequestUrl(mfpAddress, Integer.parseInt(lScannerData.getremoteScanPort()));

                                isExecute = status.executeEosa();
                            }
                            catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // ステータスコントロールフラグがSTART以外の場合、呼び 出し元に戻る
                    if (flagSession.getExecuteMode() != EXECUTE_MODE.START) {
                        // ループから抜けて処理を終了します
                        break;
                    }

                    if (isExecute) {

                        // 走査画像サイズ(デバイス)
                        ins.setPlatenDetectSize(status.getPlatenPaperSize());
                        ins.setFeederDetectSize(status.getFeederPaperSize());

                        // A missing or non-numeric width falls back to 0. The same applies to the
                        // height below.
                        try {
                            ins.setDetectableMinWidth(Integer.parseInt(status.getDetectableMinWidth()));
                        }
                        catch (Exception e) {
                            ins.setDetectableMinWidth(0);
                        }
                        try {
                            ins.setDetectableMinHeight(Integer.parseInt(status.getDetectableMinHeight()));
                        }
                        catch (Exception e) {
                            ins.setDetectableMinHeight(0);
                        }

                        // ジョブ実行レベルが「C.DeviceContext True（Enable RemoteScan）」
                        // かつremoteScanJobじゃない場合（Access Denied）


                        if (jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue
                                && !"remoteScanJob".equals(status.getCurrentMode())) {

                            // 取得状態は「Access Denied」状態

                            mHandler.post(new Runnable() {

                                // This runs on the UI thread. The level drops back to A before the
                                // forced release, so later polls no longer match the Access Denied
                                // condition. Unlike the communication-failure branch, the polling
                                // loop is not stopped here.
                                public void run() {

                                    // 原稿サイズ検知実行フラグを「中断」にする。
                                    originalSizeMode = EXECUTE_MODE.CANCEL;

                                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;

                                    // Access Denied
                                    // （SetDeviceContext Falseを行う)
                                    setDeviceContextFalseForce();

                                    // (UISessionを開放する)
                                    releaseUISessionIdForce();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);

                                    builder.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(getString(R.string.ok_msg),
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {
                                                    // On OK, the back key is enabled again. NFC is
                                                    // re-allowed only if this screen was the one that
                                                    // denied it.
                                                    mMaskBackKey = false;
                                                    if (setDenyNfcTrue) {
                                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                                        setDenyNfcTrue = false;
                                                    }
                                                }
                                            });
                                    builder.create();
                                    AlertDialog alert = builder.show();
                                    alert.setCanceledOnTouchOutside(false);
                                    // Executing Remote Scan Job ダイアログを非表示にする
                                    if (executeJobDlg != null) {
                                        executeJobDlg.dismiss();
                                        executeJobDlg = null;
                                    }
                                    // Initialize Processing ダイアログを閉じる
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            });

                        }

                    }
                    else {
                        // ステータス取得に失敗
                        ins.setPlatenDetectSize("unknown");
                        ins.setFeederDetectSize("unknown");
                        ins.setDetectableMinWidth(0);
                        ins.setDetectableMinHeight(0);


                        // ステータス取得に失敗した、かつジョブ実行レベルが「C.DeviceContext True（Enable RemoteScan）」
                        if (jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue) {

                            // 通信エラー（デバイスからのステータス取得失敗）
                            // （デバイスからのレスポンスないとステータス取得失敗します）


                            mHandler.post(new Runnable() {

                                public void run() {

                                    // 原稿サイズ検知実行フラグを「中断」にする。
                                    originalSizeMode = EXECUTE_MODE.CANCEL;

                                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;

                                    // （SetDeviceContext Falseを行う)
                                    setDeviceContextFalseForce();

                                    // (UISessionを開放する)
                                    releaseUISessionIdForce();
                                    // This runs on the UI thread. The level is lowered and the
                                    // session released before the dialog is shown, so the OK
                                    // handler starts from a released state.
                                    setLastUpdateDetectSize(EXECUTE_MODE.FINISH);

                                    // ループ中断フラグセット
                                    flagSession.setExecuteMode(EXECUTE_MODE.FINISH);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                                    builder.setMessage(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(getString(R.string.ok_msg),
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {
                                                    mMaskBackKey = false;
                                                    if (setDenyNfcTrue) {
                                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                                        setDenyNfcTrue = false;
                                                    }
                                                    // Set isRemoteScanOn false to disable RemotScan.
                                                    isRemoteScanOn = false;
                                                    // This passes false for isSettingBack, unlike the
                                                    // initial-load failures, which forward the caller's
                                                    // value.
                                                    getSccanerData_Load(false, false);
                                                }
                                            });
                                    builder.create();
                                    AlertDialog alert = builder.show();
                                    alert.setCanceledOnTouchOutside(false);
                                    // Executing Remote Scan Job ダイアログを非表示にする
                                    if (executeJobDlg != null) {
                                        executeJobDlg.dismiss();
                                        executeJobDlg = null;
                                    }
                                    // Initialize Processing ダイアログを閉じる
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            });
                        }
                    }

                    try {
                        // This sets a 2 s pause between polls. An interrupt is ignored, and the
                        // loop then checks the mode again.
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                    }
                }
                // 大域変数のステータスコントロールフラグの中からを削除する
                devicePollingModeMap.remove(uuidKey);

            }
        };


        // The thread is not kept anywhere. It ends only through its entry in devicePollingModeMap.
        new Thread(pollingRunnable).start();

    }

}
