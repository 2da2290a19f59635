package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ExecuteJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobSettableElements;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.RequestUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

/**
 * Activity for scan.
 *
 */
public class ScanStartActivity extends Activity implements View.OnClickListener {

    private final Context mContext = this;
    private final Handler mHandler = new Handler();

    /** progress dialog. */
    private ProgressDialog mProgressDialog;

    /**
     * Sessions are keyed by UUID. LinkedHashMap keeps them in the order they were added.
     */
    private final Map<UUID, ScanStartActivity.ThreadSession> threadSessionMap = new LinkedHashMap<>();
    private final Map<UUID, ScanStartActivity.ExecuteModeSession> devicePollingModeMap = new LinkedHashMap<>();
    private final Map<UUID, ScanStartActivity.ExecuteModeSession> updateDetectSizeMap = new LinkedHashMap<>();

    /** Alert dialog for remote scan. */
    private AlertDialog mDlg = null;

    /** Scanner data. */
    private PrinterData mScannerData = null;
    /** Select scanner index. */
    private int mScannerIndex = -1;
    /** Scanner primaryKey. */
    private String mScannerPrimaryKey = "";
    /** Scanner name. */
    private String mScannerName = "";
    /** NFC connect scan data */
    private PrinterData mNfcScannerData = null;
    /** Directory for received scan data. */
    private String mFtpServerStoreDir = null;

    /** Flag not to process BackKey. */
    private boolean mMaskBackKey = false;
    /** ScanProfile return. */
    private int mProfileResultId = 0;

    /** FTP server port number. */
    private int mFtpServerPort;
    /** Base directory for save. */
    private String mFtpServerStoreBaseDir;
    /** User name for FTP access. */
    private String mFtpUserName;
    /** FTP server password. */
    private String mFtpUserPassword;

    /** Profile data. */
    private ProfileData mProfileData;
    /** PrinterDataManager object. */
    private PrinterDataManager mPrinterDataManager;

    /**
     * The flag of Stopping.
     */
    private boolean isStop = false;

    /**
     * The flag of Error.
     */
    private boolean isError = false;

    /**
     * The flag of Non file.
     */
    private boolean isNonFile = false;

    private boolean isScanCanceled = false;

    private boolean isServerInitError = false;

    /** Flag to indicate the case where scan data were received and ended.  */
    private boolean isRemoteScanDataEnd = false;

    /** authentication code */
    private String authenticationCode = null;

    /** Scanner execution thread. */
    private Thread mScanTask;

    /** Request code for scan completion. */
    private static final int SCAN_FILER = 7777;

    /** Request code for permission setting. */
    private static final int REQUEST_STORAGE = 0;

    private static final int WIFI_SETTING = 9500;
    private static final int SETTING_SCAN_RETURN = 8002;

    private boolean isDoExecuteJobError = false;

    private boolean isUserLeaveHint = false;
    private boolean isRemoteScanOn = true;

    private boolean isCancelSetDeviceContextTrue = false;
    private boolean isOKGetDeviceStatusReturn = false;
    private boolean isCancelRemoteScanStartSecond = false;

    /**
     * Both modes start as FINISH, meaning no original-size detection and no job polling is
     * running.
     */
    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
    private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;
    private String beforeJobStatus = "";

    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;
    /**
     * Levels follow the order of the remote-scan steps. onUserLeaveHint and onRestart use the
     * current level to choose what to undo.
     */
    private enum EXECUTE_LEVEL {None, GetJobSettableElements, RequestUISessionId, SetDeviceContextTrue, ExecuteJob};
    private boolean isStartActivity = false;

    private boolean beforeAutoSwitchDefaultNetwork = false;

    private boolean isNFCScan = false;

    private boolean setDenyNfcTrue = false;

    /**
     * Retry settings for setting the device context.
     */
    private static final int setDeviceContextRetryCount = 4;
    /**
     * Interval in milliseconds: 10 * 1000 = 10 seconds.
     */
    private static final int setDeviceContextRetryInterval = 10 * 1000;

    /**
     * Any action other than a Wi-Fi state change (connectivity or location provider changes) is
     * fed into the Wi-Fi setting result path. A Wi-Fi state change is fed in only when its state
     * is known.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifiState != WifiManager.WIFI_STATE_UNKNOWN) {
                    onActivityResult(WIFI_SETTING, RESULT_OK, null);
                }
            }
            else {
                onActivityResult(WIFI_SETTING, RESULT_OK, null);
            }
        }
    };

    /**Called when the activity is first created.  */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Lollipop and later, automatic default-network switching is turned on for the life of
        // this screen. The previous value is kept so onDestroy turns it back off only if it was
        // off before.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            NetworkManager mNetworkManager = NetworkManager.getInstance();
            this.beforeAutoSwitchDefaultNetwork = mNetworkManager.isAutoSwitchDefaultNetwork();
            if (!this.beforeAutoSwitchDefaultNetwork) {
                mNetworkManager.setAutoSwitchDefaultNetwork(true);
            }
        }

        // When started with NFC scanner data, that scanner becomes the selection, and the
        // NFC-by-Wi-Fi check below is skipped by the early return.
        if (this.getIntent().hasExtra("NfcScannerData")) {
            isNFCScan = true;
            setSelectedScannerDataByNfc(this.getIntent().<ParcelablePrinterData>getParcelableExtra("NfcScannerData").toPrinterData());
        }

        getSccanerData(false, true);

        if (isNFCScan) {
            return;
        }

        //SharedPreferences設定
        SharedPreferences pref = this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        // Printer by NFC
        PrinterDataManager mPrinterDataManager = new PrinterDataManager(pref);
        // Whether the selected printer was chosen by NFC is checked against the SSID Wi-Fi is
        // connected to now.
        boolean isNfcByWifi = mPrinterDataManager.getSelectedPrinterIsPrintByNfc(pref, Common.getSsid((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)));

        if (isNfcByWifi) {
            int menuSelect = NfcConnectionDialogActivity.MENUSELECT_SCAN | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG | NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
            // Marks the leave as caused by this screen's own child activity, so onUserLeaveHint
            // does not cancel remote-scan steps.
            isStartActivity = true;
            Intent intent = new Intent(this, NfcConnectionDialogActivity.class);
            intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
            startActivityForResult(intent, REQUEST_NFC_FIRST);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// Network conditions change.
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);// Wi-Fi conditions change
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION); // GPS function status change
            // Registered in onStart and unregistered in onStop. Failures are only printed, so a
            // repeated or missing registration does not stop the lifecycle.
            registerReceiver(wifiStateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getSccanerData_Load(true, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The per-scan receive directory is erased whenever one was created, even if the scan did
        // not finish.
        if (mFtpServerStoreDir != null) {
            FileControl fctl = new FileControl();
            fctl.directoryErase(mFtpServerStoreDir);
        }

        endExecute();

        // The NFC deny flag is cleared only if this screen set it, so a deny set elsewhere is left
        // alone.
        if (setDenyNfcTrue) {
            NFCAcceptedDialogActivity.setDenyNfc(false);
            setDenyNfcTrue = false;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            NetworkManager mNetworkManager = NetworkManager.getInstance();
            if (!this.beforeAutoSwitchDefaultNetwork) {
                mNetworkManager.setAutoSwitchDefaultNetwork(false);
            }
        }

        // On N and later, all registered Wi-Fi networks are enabled again. postTerminate runs
        // whenever the manager was constructed, even if enabling failed.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            WifiConnectManager mWifiConnectManager = null;
            try {
                mWifiConnectManager = new WifiConnectManager(this);
                mWifiConnectManager.enableAllNetwork();//All registered networks are enabled.
            }
            catch(Exception e) {
                LogUtil.outputStackTrace(this.getClass().getSimpleName(), e);
            }
            finally {
                if(mWifiConnectManager != null) {
                    //terminate.
                    LogUtil.d(this.getClass().getSimpleName(), "onDestroy:WifiConnectManager.postTerminate");
                    mWifiConnectManager.postTerminate();
                }
            }
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        PrinterData mScannerData = getSelectedScannerData();

        // Leaving for a child activity started here does nothing. The flag is reset at the end
        // either way.
        if (isStartActivity) {
        } else {
            if (mScannerData == null) {
            } else if (mScannerData.getIsCapableRemoteScan() && isRemoteScanOn) {
                isUserLeaveHint = true;

                // Each deeper level undoes more. None and GetJobSettableElements only stop polling
                // and size detection. RequestUISessionId also releases the UI session.
                // SetDeviceContextTrue also dismisses the job dialog and sets the device context
                // false before releasing the session. ExecuteJob falls to default, so a running
                // job is not cancelled here.
                switch (jobExecuteLevel) {
                    case None:
                        //Finish job polling and original size detection.
                        setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                        setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                        originalSizeMode = EXECUTE_MODE.FINISH;
                        jobPollingMode = EXECUTE_MODE.FINISH;
                        mMaskBackKey = false;

                        if (setDenyNfcTrue) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                            setDenyNfcTrue = false;
                        }
                        break;

                    case GetJobSettableElements:
                        // do the cancel JobSettableElements process.
                        setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                        setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                        originalSizeMode = EXECUTE_MODE.FINISH;
                        jobPollingMode = EXECUTE_MODE.FINISH;
                        mMaskBackKey = false;

                        if (setDenyNfcTrue) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                            setDenyNfcTrue = false;
                        }
                        break;
                    case RequestUISessionId:
                        //do the cancel requestUISessionID process.
                        releaseUISessionIdForce();
                        setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                        setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                        originalSizeMode = EXECUTE_MODE.FINISH;
                        jobPollingMode = EXECUTE_MODE.FINISH;
                        mMaskBackKey = false;

                        if (setDenyNfcTrue) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                            setDenyNfcTrue = false;
                        }
                        break;
                    case SetDeviceContextTrue:
                        //do the cancel setDeviceContextTrue process.
                        if (executeJobDlg != null) {
                            executeJobDlg.dismiss();
                            executeJobDlg = null;
                        }
                        // The device context is set false before the UI session is released.
                        setDeviceContextFalseForce();
                        releaseUISessionIdForce();
                        setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                        setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                        originalSizeMode = EXECUTE_MODE.FINISH;
                        jobPollingMode = EXECUTE_MODE.FINISH;
                        mMaskBackKey = false;

                        if (setDenyNfcTrue) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                            setDenyNfcTrue = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Cleared on every leave, so it covers only the next leave.
        isStartActivity = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (isUserLeaveHint) {
            isUserLeaveHint = false;

            // Data is reloaded only when the leave cancelled a step. After ExecuteJob nothing was
            // cancelled, so nothing is reloaded.
            switch (jobExecuteLevel) {
                case None:
                case GetJobSettableElements:
                case RequestUISessionId:
                case SetDeviceContextTrue:
                    getSccanerData_Load(false, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates a menu in Activity.
     *
     * @param menu Menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //create Menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.scanstartmenue, menu);
        return true;
    }

    /**
     * Process executed when the menu is clicked.
     *
     * @param item selected menu
     * @return Result
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.ScanStart3) {
            // transition to the scan setting screen.
            Intent intent = new Intent(this, SettingMenueActivity.class);
            // Set before starting settings so the leave hint does not cancel scan steps.
            isStartActivity = true;
            startActivityForResult(intent, SETTING_SCAN_RETURN);
        }
        return true;
    }

    /**
     * Confirms and starts the scan.
     */
    private void scanStart() {

        // Scanning is refused unless Wi-Fi is connected.
        if (!Common.checkConnectWifi((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))) {
            Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, this);
            return;
        }

        //get the SetScanner information
        PrinterData mScannerData = getSelectedScannerData();

        SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        //If a scanner is not selected.
        if (mScannerData == null) {
            Common.showSimpleAlertDialog(R.string.MSG_SCAN_REQ_ERR, this);
            return;
        }

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);

        String mAlertMes = getString(R.string.MSG_SCAN_CONFIRM);

        long mAvailablePermission = Common.getUsableInnerDiskSize();

        // Warn when less than 100 MB of storage is available.
        if (mAvailablePermission < (100 * 1024 * 1024)) {
            mAlertMes += "\r\n\r\n";
            mAlertMes += getString(R.string.MSG_SCAN_ALERTDISK);
        }

        // set message to the Alert dialog
        mDialogBuilder.setMessage(mAlertMes);
        mDialogBuilder.setCancelable(false);
        // set [OK] button
        mDialogBuilder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // From OK onward the back key is masked until the steps are finished or cancelled.
                mMaskBackKey = true;
                // NFC is denied during the scan. setDenyNfcTrue records that this screen set it,
                // so only this screen clears it.
                if (!NFCAcceptedDialogActivity.isDenyNfc()) {
                    setDenyNfcTrue = true;
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                isStop = false;
                isError = false;
                isNonFile = false;
                isScanCanceled = false;
                isServerInitError = false;

                // The receive port is fixed at 4687, so the device must be told this same number.
                mFtpServerPort = 4687;

                mFtpServerStoreBaseDir = PathConstants.DIR_SCANDATA_TEMP;

                // User name
                mFtpUserName = "SharpSPUser";

                // Password
                mFtpUserPassword = String.valueOf(UUID.randomUUID().toString().substring(0, 10));

                // path for temp directory of file receive
                File mFtpServerStoreDirPath = new File(mFtpServerStoreBaseDir);
                // create directory
                if (!mFtpServerStoreDirPath.exists()) {
                    mFtpServerStoreDirPath.mkdir();
                    try {
                        Common.execRuntime(Common.getChmodString(mFtpServerStoreBaseDir));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // create directory for receiving.
                String intentCreate = Long.toString(Calendar.getInstance().getTimeInMillis());
                intentCreate += "/";

                // Delete receive directory
                if (mFtpServerStoreDir != null) {
                    FileControl fctl = new FileControl();
                    fctl.directoryErase(mFtpServerStoreDir);
                }

                mFtpServerStoreDir = mFtpServerStoreBaseDir + intentCreate;

                // path for temp directory of file receive
                File mFtpServerStoreDirPath1 = new File(mFtpServerStoreDir);
                // create directory
                if (!mFtpServerStoreDirPath1.exists()) {
                    mFtpServerStoreDirPath1.mkdir();
                    try {
                        Common.execRuntime(Common.getChmodString(mFtpServerStoreDir));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // delete files in the directory
                else {
                    try {
                        // If an existing directory cannot be emptied, the search is not started.
                        FileControl.emptyDirectory(mFtpServerStoreDirPath1);
                    } catch (Exception e) {
                        return;
                    }
                }

                // start search.
                SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                // Every scan starts from the profile named by profilesearch1st.
                mProfileData = new ProfileData(pref, getString(R.string.profilesearch1st));
                startProfileAdd();
            }
        });

        // set [Cancel] button
        mDialogBuilder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing.
            }
        });

        // create Alert dialog
        AlertDialog mDialog = mDialogBuilder.create();
        // display dialog
        mDialog = mDialogBuilder.show();
        mDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Prepares the receive directory and starts receiving scan data.
     */
    private void startFtpServer() {

        // Flags are reset here as well, so a receive started without the OK dialog does not see a
        // previous scan's results.
        isStop = false;
        isError = false;
        isNonFile = false;
        isScanCanceled = false;
        isServerInitError = false;

        // Port No.
        mFtpServerPort = 4687;

        // Default directory
        mFtpServerStoreBaseDir = PathConstants.DIR_SCANDATA_TEMP;

        // User name
        mFtpUserName = "SharpSPUser";

        // Password
        mFtpUserPassword = String.valueOf(UUID.randomUUID().toString().substring(0, 10));

        // path for temp directory of file receive
        File mFtpServerStoreDirPath = new File(mFtpServerStoreBaseDir);
        // create directory
        if (!mFtpServerStoreDirPath.exists()) {
            mFtpServerStoreDirPath.mkdir();
            try {
                Common.execRuntime(Common.getChmodString(mFtpServerStoreBaseDir));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // create directory for receiving.
        String intentCreate = Long.toString(Calendar.getInstance().getTimeInMillis());
        intentCreate += "/";

        // Delete receive directory
        if (mFtpServerStoreDir != null) {
            FileControl fctl = new FileControl();
            fctl.directoryErase(mFtpServerStoreDir);
        }

        mFtpServerStoreDir = mFtpServerStoreBaseDir + intentCreate;

        // path for temp directory of file receive
        File mFtpServerStoreDirPath1 = new File(mFtpServerStoreDir);
        // create directory
        if (!mFtpServerStoreDirPath1.exists()) {
            mFtpServerStoreDirPath1.mkdir();
            try {
                Common.execRuntime(Common.getChmodString(mFtpServerStoreDir));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // delete files in the directory
        else {
            try {
                FileControl.emptyDirectory(mFtpServerStoreDirPath1);
            } catch (Exception e) {
                return;
            }
        }


        // Only plain files directly in the base directory are deleted. Per-scan subdirectories,
        // including the new one, are kept.
        File homeDir = new File(mFtpServerStoreBaseDir);
        File[] homeDirChild = homeDir.listFiles();
        for (File f : homeDirChild) {
            if (f.isFile()) {
                try {
                    f.delete();
                } catch (Exception e) {
                }
            }
        }

        Runnable dataTask = new Runnable() {
            @Override
            public void run() {
                // Scan flag of the end.
                isRemoteScanDataEnd = false;
                scanData();
                isRemoteScanDataEnd = true;
            }
        };
        new Thread(dataTask).start();

    }

    /**
     * Request codes must stay distinct so each result is told apart.
     */
    private static final int RESOLUTION_RETURN = 6005;
    private static final int DOCUMENT_RETURN = 6002;
    private static final int COLORMODE_RETURN = 6001;
    private static final int BOTHSIDES_RETURN = 6003;
    private static final int FORMAT_RETURN = 6004;
    private static final int OTHERS_RETURN = 6006;
    private static final int REQUEST_NFC_DIALOG = 9895;

    private static final int REQUEST_NFC_FIRST = 9899;

    private ProgressDialog waitProgressDialog = null;
    private AlertDialog executeJobDlg = null;
    private ProgressDialog secondWaitProgressDialog = null;

    /**
     * Cancellation state of a thread.
     *
     *
     */
    public class ThreadSession {
        /** Cancellation flag. */
        private boolean isCancel;

        /**
         * Constructor.
         */
        public ThreadSession() {
            isCancel = false;
        }

        /**
         * Get the cancellation flag.
         *
         * @return Cancellation flag.
         */
        public boolean getIsCancel() {
            return isCancel;
        }

        /**
         * Set the cancellation flag.
         *
         * @param value Cancellation flag.
         */
        public void setIsCancel(boolean value) {
            isCancel = value;
        }
    }

    /**
     * Execution mode class.
     *
     *
     */
    public class ExecuteModeSession {
        /** Execution mode. */
        private EXECUTE_MODE executeMode;

        /**
         * Constructor.
         */
        public ExecuteModeSession() {
            executeMode = EXECUTE_MODE.START;
        }

        /**
         * Get the execution mode.
         *
         * @return Execution mode.
         */
        public EXECUTE_MODE getExecuteMode() {
            return executeMode;
        }

        /**
         * Set the execution mode.
         *
         * @param value Execution mode.
         */
        public void setExecuteMode(EXECUTE_MODE value) {
            executeMode = value;
        }
    }

    /**
     * The execution mode.
     *
     *
     */
    private enum EXECUTE_MODE {
        START,
        CANCEL,
        FINISH;
    }
}
