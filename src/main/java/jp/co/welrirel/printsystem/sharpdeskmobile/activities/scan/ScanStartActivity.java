/*
 * Starts a scan from the selected multifunction device in one of two ways. In the plain way, it
 * registers a scan profile on the device over HTTP and then waits while the device pushes files to
 * an FTP server hosted on the phone. In the remote way, it drives the device through a sequence of
 * requests: settable elements, UI session, device context, execute job, then job-status polling.
 * The scanner comes either from NFC data or from the saved printer list; getSccanerData and
 * getSccanerData_Load choose between the plain layout and the remote-scan layout. Network requests
 * run on worker threads that post dialog and view changes back through mHandler, and shared flags
 * such as isStop, isError, jobExecuteLevel and the EXECUTE_MODE fields coordinate them. Polling
 * loops are stopped by changing an ExecuteModeSession or ThreadSession kept in insertion-ordered
 * maps, where the last entry is the newest run.
 */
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
import java.util.Collections;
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
import java.security.SecureRandom;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.SetDeviceContext;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.SetDeviceContextRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import android.util.Log;
import java.net.Inet6Address;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ExecuteJobRequestOption;
import java.util.ArrayList;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobStatus;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.GetJobStatusRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ResumeJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.HttpManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ResumeJobRequestOption;
import android.annotation.SuppressLint;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server.FTPDaemon;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server.SDProcListener;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.Button;
import java.net.InetAddress;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RequestUISessionIdRequestOption;
import android.text.TextUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetDeviceStatus;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.RemoteScanData;
import android.widget.TextView;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ReleaseUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ReleaseUISessionIdRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanOptions;
import android.view.KeyEvent;
import java.util.Iterator;
import java.util.List;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.CancelJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.CancelJobRequestOption;

/**
 * Activity for scan.
 *
 */
public class ScanStartActivity extends Activity implements View.OnClickListener {

    /**
     * Alias for the activity itself, handed to code inside anonymous runnables that needs a
     * Context: the preview Intent in sendNextActivity, Common.createTempPictureGroup during file
     * conversion, and the original-size option lookup in updateDetectSizeMain.
     */
    private final Context mContext = this;
    /**
     * Created while the activity is constructed on the main thread, so it is tied to the main
     * looper. Worker threads post dialog and view changes, and the flag changes that dialogs read,
     * through it.
     */
    private final Handler mHandler = new Handler();

    /** progress dialog. */
    private ProgressDialog mProgressDialog;

    /**
     * Holds one ThreadSession per doGetJobSettableElements run, keyed by a fresh random UUID. The
     * synchronized LinkedHashMap keeps insertion order, which cancelLastThreadSession relies on to
     * find the newest run by walking to the last key; endExecute cancels all of them. Each worker
     * removes its own entry before it returns.
     */
    private final Map<UUID, ScanStartActivity.ThreadSession> threadSessionMap = Collections.synchronizedMap(new LinkedHashMap<UUID, ScanStartActivity.ThreadSession>());
    /**
     * Holds one ExecuteModeSession per doGetDeviceStatus polling loop. A loop keeps requesting
     * device status every two seconds while its session is START; setLastDevicePollingMode stops
     * the newest one and endExecute stops them all. The loop removes its entry when it exits.
     */
    private final Map<UUID, ScanStartActivity.ExecuteModeSession> devicePollingModeMap = Collections.synchronizedMap(new LinkedHashMap<UUID, ScanStartActivity.ExecuteModeSession>());
    /**
     * Holds one ExecuteModeSession per updateDetectSize refresher loop, which redraws the
     * original-size label every two seconds while START. getLastUpdateDetectSize lets the summary
     * drawing check whether the newest refresher is still running, so a second one is not started
     * beside it.
     */
    private final Map<UUID, ScanStartActivity.ExecuteModeSession> updateDetectSizeMap = Collections.synchronizedMap(new LinkedHashMap<UUID, ScanStartActivity.ExecuteModeSession>());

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

    /**
     * Set when the receive folder held no entries at all after the transfer. The result dialogs
     * then show the cancel message instead of the no-file message, because nothing arrived rather
     * than something unusable arriving.
     */
    private boolean isScanCanceled = false;

    /**
     * Set by scanData when FTPDaemon.startServer returns null. The dismiss handler in
     * startScanTask and the loop in doGetJobStatus check it, so they show the server start error
     * instead of a scan result.
     */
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

    /**
     * Request code for the system Wi-Fi settings screen. wifiStateReceiver also calls
     * onActivityResult with this code, so Wi-Fi and connectivity broadcasts refresh the SSID text
     * on the Wi-Fi button.
     */
    private static final int WIFI_SETTING = 9500;
    /**
     * Request code for SettingMenueActivity. Its return reloads the scanner selection, because the
     * selected scanner may have been changed or removed on that screen.
     */
    private static final int SETTING_SCAN_RETURN = 8002;

    /**
     * Set when ExecuteJob fails. The Cancel handler of the scanning dialog checks it: after a
     * failed ExecuteJob it sends no second round of device cleanup and shows no canceling alert,
     * since the failure path has already done both.
     */
    private boolean isDoExecuteJobError = false;

    /**
     * Set in onUserLeaveHint when a remote scan in progress was abandoned because the user left
     * the screen. onRestart clears it and reloads the layout, so the device is queried afresh.
     */
    private boolean isUserLeaveHint = false;
    /**
     * Whether the remote-scan layout is used for a capable scanner. It starts from the profile's
     * terminal-side setup option and is flipped by the remote scan button. Errors meaning remote
     * scan cannot work force it false, which brings back the plain scan layout.
     */
    private boolean isRemoteScanOn = true;

    /**
     * Set by the Cancel button of the second wait dialog. The workers in doRequestUISessionId and
     * doSetDeviceContext test it between steps and return quietly, leaving the cleanup to that
     * Cancel handler.
     */
    private boolean isCancelSetDeviceContextTrue = false;
    /**
     * Result slot written by the worker in isOKGetDeviceStatus and read by the caller after the
     * join. It starts true and is cleared on cancel, on a device mode mismatch or on a failed
     * request.
     */
    private boolean isOKGetDeviceStatusReturn = false;
    /**
     * Set by the Cancel button of the scanning dialog. The remoteScanStartSecond worker and
     * isOKGetDeviceStatus test it just before and just after their device requests, so a cancel
     * during job preparation keeps the job from being submitted.
     */
    private boolean isCancelRemoteScanStartSecond = false;

    /**
     * Controls the confirm-dialog refresh loop started in doSetDeviceContext, which runs while
     * this is START. Cancel paths write CANCEL and the start path writes FINISH; the loop only
     * tests for START, so either value stops it.
     */
    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
    /**
     * Controls the job-status loop in doGetJobStatus. Any value other than START ends that loop at
     * its next check, which is how the cancel buttons, the error branches and the finishing step
     * stop it.
     */
    private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;
    /**
     * Status string from the previous job-status round. doGetJobStatus compares it with the newest
     * status and acts only when the two differ: STARTED followed by STARTED just sleeps, while
     * STARTED followed by FINISHED runs the finishing steps.
     */
    private String beforeJobStatus = "";

    /**
     * How far the remote-scan request sequence has got. Cleanup code reads it to decide what to
     * undo on the device: the UI session from RequestUISessionId on, the device context from
     * SetDeviceContextTrue on, and at ExecuteJob the running job, which is cancelled through
     * doCancelJob.
     */
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;
    /**
     * The constants are declared in the order the steps run: nothing yet, settable elements
     * loaded, UI session held, device context enabled, job submitted.
     */
    private enum EXECUTE_LEVEL {None, GetJobSettableElements, RequestUISessionId, SetDeviceContextTrue, ExecuteJob};
    /**
     * Set just before this screen starts one of its own child activities, so the onUserLeaveHint
     * raised by that start does not tear down the remote scan. onUserLeaveHint clears it again.
     */
    private boolean isStartActivity = false;

    /**
     * The value of NetworkManager's automatic default-network switch as found in onCreate.
     * onDestroy turns the switch off again only if it was off before this screen turned it on.
     */
    private boolean beforeAutoSwitchDefaultNetwork = false;

    /**
     * True when the screen was launched with scanner data from an NFC touch. The scanner chooser
     * is then hidden, and a successful return from the preview finishes the whole task instead of
     * just this activity.
     */
    private boolean isNFCScan = false;

    /**
     * True only while this screen is the one that turned the global NFC deny flag on. The resets
     * shown check it first, so a flag that was already set when this screen began is left on.
     */
    private boolean setDenyNfcTrue = false;

    private static final int setDeviceContextRetryCount = 4;
    private static final int setDeviceContextRetryInterval = 10 * 1000;

    /**
     * Refreshes the Wi-Fi button text when the registered broadcasts arrive. It does so by
     * replaying the WIFI_SETTING branch of onActivityResult with a null Intent, which that branch
     * does not read.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // WIFI_STATE_UNKNOWN is also the fallback when the extra is missing, so such
                // broadcasts leave the label alone.
                if (wifiState != WifiManager.WIFI_STATE_UNKNOWN) {
                    onActivityResult(WIFI_SETTING, RESULT_OK, null);
                }
            }
            else {
                // Connectivity and location-provider broadcasts refresh the label without further
                // checks.
                onActivityResult(WIFI_SETTING, RESULT_OK, null);
            }
        }
    };

    /**Called when the activity is first created.  */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Lollipop on, the NetworkManager auto-switch is turned on for this screen's
        // lifetime. The earlier value is kept so onDestroy can restore it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            NetworkManager mNetworkManager = NetworkManager.getInstance();
            this.beforeAutoSwitchDefaultNetwork = mNetworkManager.isAutoSwitchDefaultNetwork();
            if (!this.beforeAutoSwitchDefaultNetwork) {
                mNetworkManager.setAutoSwitchDefaultNetwork(true);
            }
        }

        // A scanner handed over from an NFC touch becomes the NFC selection.
        // getSelectedScannerData prefers it over any scanner chosen from the saved list.
        if (this.getIntent().hasExtra("NfcScannerData")) {
            isNFCScan = true;
            setSelectedScannerDataByNfc(this.getIntent().<ParcelablePrinterData>getParcelableExtra("NfcScannerData").toPrinterData());
        }

        // Initial load with backFlag true: a printer saved as chosen by NFC for the current SSID
        // clears the list selection. No no-scanner alert appears here, because getSccanerData
        // suppresses it when nothing is selected on a back load.
        getSccanerData(false, true);

        // An NFC launch already has its scanner, so the check below for a saved NFC-connected
        // printer is skipped.
        if (isNFCScan) {
            return;
        }

        //SharedPreferences設定
        SharedPreferences pref = this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        // Printer by NFC
        PrinterDataManager mPrinterDataManager = new PrinterDataManager(pref);
        // Asks whether the printer stored as selected for the current Wi-Fi SSID was one reached
        // over NFC. The SSID is read through the system WifiManager.
        boolean isNfcByWifi = mPrinterDataManager.getSelectedPrinterIsPrintByNfc(pref, Common.getSsid((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)));

        if (isNfcByWifi) {
            // MENUSELECT_NEED_MFP is added only on this first-launch path. The chooser and
            // settings paths use just the scan flag and the no-check flag.
            int menuSelect = NfcConnectionDialogActivity.MENUSELECT_SCAN | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG | NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
            isStartActivity = true;
            Intent intent = new Intent(this, NfcConnectionDialogActivity.class);
            intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
            // The result arrives under REQUEST_NFC_FIRST. Cancelling there closes this screen,
            // unlike a cancel under REQUEST_NFC_DIALOG.
            startActivityForResult(intent, REQUEST_NFC_FIRST);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver lives from onStart to onStop, so label refreshes happen only while the
        // screen is visible. Failures to register or unregister it are printed and ignored.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// Network conditions change.
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);// Wi-Fi conditions change
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION); // GPS function status change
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
        // Redraws the current layout with isNfc true. The remote-scan layout is refilled from the
        // session options already held, without a new settable-elements request, and backFlag true
        // keeps the no-scanner alert from showing again.
        getSccanerData_Load(true, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the timestamped receive folder of the last scan, together with the files it
        // held.
        if (mFtpServerStoreDir != null) {
            FileControl fctl = new FileControl();
            fctl.directoryErase(mFtpServerStoreDir);
        }

        // Stops the workers and loops registered in the session maps and undoes the device context
        // and UI session according to jobExecuteLevel, the same steps the back key triggers.
        endExecute();

        if (setDenyNfcTrue) {
            NFCAcceptedDialogActivity.setDenyNfc(false);
            setDenyNfcTrue = false;
        }

        // Restores the auto-switch only when this screen was the one that turned it on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            NetworkManager mNetworkManager = NetworkManager.getInstance();
            if (!this.beforeAutoSwitchDefaultNetwork) {
                mNetworkManager.setAutoSwitchDefaultNetwork(false);
            }
        }

        // From Nougat on, WifiConnectManager.enableAllNetwork runs and postTerminate follows in
        // finally, whether or not enabling threw. If the constructor throws, the reference stays
        // null and termination is skipped.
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

        // Leaving because this screen itself started a child activity is not treated as abandoning
        // the scan. isStartActivity is cleared at the end in both cases.
        if (isStartActivity) {
        } else {
            if (mScannerData == null) {
            } else if (mScannerData.getIsCapableRemoteScan() && isRemoteScanOn) {
                // Only a remote-scan-capable scanner with remote scan on holds device state.
                // Marking the leave lets onRestart reload the layout when the user comes back.
                isUserLeaveHint = true;

                // Cleanup follows how far the sequence got. None and GetJobSettableElements hold
                // nothing on the device, so only loops and flags are reset. RequestUISessionId
                // also releases the session. SetDeviceContextTrue closes the confirm dialog,
                // disables the context and then releases the session. ExecuteJob matches no case
                // and is left running.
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
                        // The context is disabled before the session is released.
                        // setDeviceContextFalseForce builds its key from the UI session id, which
                        // releaseUISessionIdForce clears, so the reverse order would leave nothing
                        // to build the key from.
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

        isStartActivity = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Only returns that follow an abandoned remote scan redraw. getSccanerData_Load(false,
        // false) resets the level to None and requests settable elements again. A leave at
        // ExecuteJob level matches no case and nothing happens.
        if (isUserLeaveHint) {
            isUserLeaveHint = false;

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
        // Inflates the scan-start menu. Its ScanStart3 item opens the settings screen in
        // onOptionsItemSelected.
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
        // The settings screen returns under SETTING_SCAN_RETURN, where the selection is reloaded
        // and the NFC dialog may open if the selected scanner vanished.
        if (id == R.id.ScanStart3) {
            // transition to the scan setting screen.
            Intent intent = new Intent(this, SettingMenueActivity.class);
            isStartActivity = true;
            startActivityForResult(intent, SETTING_SCAN_RETURN);
        }
        return true;
    }

    /**
     * Confirms and starts the scan.
     */
    private void scanStart() {

        // Starting needs a Wi-Fi connection as judged by Common.checkConnectWifi. Without one, a
        // network error alert is shown and nothing else happens.
        if (!Common.checkConnectWifi((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))) {
            Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, this);
            return;
        }

        //get the SetScanner information
        PrinterData mScannerData = getSelectedScannerData();

        SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        //If a scanner is not selected.
        if (mScannerData == null) {
            // No selected scanner: an error alert is shown and no dialog or profile work starts.
            Common.showSimpleAlertDialog(R.string.MSG_SCAN_REQ_ERR, this);
            return;
        }

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);

        String mAlertMes = getString(R.string.MSG_SCAN_CONFIRM);

        // Usable internal storage in bytes. Below 100 * 1024 * 1024 = 104857600 bytes, a disk
        // warning is appended to the confirm text; the remote-scan confirm dialog uses the same
        // threshold.
        long mAvailablePermission = Common.getUsableInnerDiskSize();

        // Warn when less than 100 MB of storage is available.
        if (mAvailablePermission < (100 * 1024 * 1024)) {
            mAlertMes += "\r\n\r\n";
            mAlertMes += getString(R.string.MSG_SCAN_ALERTDISK);
        }

        // set message to the Alert dialog
        mDialogBuilder.setMessage(mAlertMes);
        // Not cancelable and not closed by outside touches, so the user must choose OK or Cancel
        // explicitly.
        mDialogBuilder.setCancelable(false);
        // set [OK] button
        mDialogBuilder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // From OK on, the back key is masked until one of the end dialogs clears
                // mMaskBackKey, so back cannot interrupt profile registration or receiving.
                mMaskBackKey = true;
                // The global NFC deny flag is turned on only if it was off, and setDenyNfcTrue
                // records that this screen did it.
                if (!NFCAcceptedDialogActivity.isDenyNfc()) {
                    setDenyNfcTrue = true;
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                // Clears the outcome flags of any previous scan, because the dismiss handlers read
                // them to choose the result message.
                isStop = false;
                isError = false;
                isNonFile = false;
                isScanCanceled = false;
                isServerInitError = false;

                // The profile registration later sends these FTP server settings to the device, so
                // they must be set before startProfileAdd runs.
                mFtpServerPort = Common.FTP_SERVER_LISTEN_PORT;

                // Scans land in timestamped subfolders of this temporary base folder.
                mFtpServerStoreBaseDir = PathConstants.DIR_SCANDATA_TEMP;

                // User name
                mFtpUserName = "SharpSPUser";

                // Password
                mFtpUserPassword = String.valueOf(UUID.randomUUID().toString().substring(0, 10));

                // path for temp directory of file receive
                File mFtpServerStoreDirPath = new File(mFtpServerStoreBaseDir);
                // create directory
                if (!mFtpServerStoreDirPath.exists()) {
                    // The base folder is created once and given permissions with the command from
                    // Common.getChmodString. A failure of that command is only printed.
                    mFtpServerStoreDirPath.mkdir();
                    try {
                        Common.execRuntime(Common.getChmodString(mFtpServerStoreBaseDir));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // create directory for receiving.
                String intentCreate = Long.toString(Calendar.getInstance().getTimeInMillis());
                // The subfolder name is the current time in milliseconds plus a slash, so
                // consecutive scans use different folders.
                intentCreate += "/";

                // Delete receive directory
                if (mFtpServerStoreDir != null) {
                    // Only the latest folder path is remembered, so the previous scan's folder is
                    // erased before the field is overwritten.
                    FileControl fctl = new FileControl();
                    fctl.directoryErase(mFtpServerStoreDir);
                }

                mFtpServerStoreDir = mFtpServerStoreBaseDir + intentCreate;

                // path for temp directory of file receive
                File mFtpServerStoreDirPath1 = new File(mFtpServerStoreDir);
                // create directory
                if (!mFtpServerStoreDirPath1.exists()) {
                    // A new folder is created and given permissions in the same way as the base
                    // folder.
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
                        // An existing folder with the same name is emptied. If emptying throws,
                        // the handler returns without registering a profile.
                        FileControl.emptyDirectory(mFtpServerStoreDirPath1);
                    } catch (Exception e) {
                        return;
                    }
                }

                // start search.
                SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                // Profile settings under the first search key supply the name and search string.
                // startProfileAdd registers them on the device, and its dismiss handler then
                // starts waiting for files.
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

        // The remote-scan counterpart of the folder setup in scanStart's OK handler. It resets the
        // same outcome flags and sets the same credentials and timestamped folder, then starts the
        // receive thread directly instead of registering a profile.
        isStop = false;
        isError = false;
        isNonFile = false;
        isScanCanceled = false;
        isServerInitError = false;

        // Port No.
        mFtpServerPort = Common.FTP_SERVER_LISTEN_PORT;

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


        // Plain files left directly in the base folder are deleted; subfolders, including the one
        // just made, are kept.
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

        // scanData blocks until the transfer ends, so it runs on its own thread.
        // isRemoteScanDataEnd turns true when it returns; doGetJobStatus combines it with
        // isServerInitError to detect that the server never started.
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
     * Enables remote-scan mode on the device for the current UI session, then shows the confirm
     * dialog with the profile name and authentication code. It is called on the
     * doRequestUISessionId worker, which it blocks for up to 40 seconds while its own thread runs.
     */
    private void doSetDeviceContext(){
        Thread thr = new java.lang.Thread(new Runnable(){
            @Override
            public void run() {

                boolean enabled = false;
                // Profile settings under the first search key supply the host name shown on the
                // device and the rule for the authentication code.
                SharedPreferences pref = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
                final ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));
                // The UI session id stored by doRequestUISessionId. RemoteScanUtils.createVkey
                // derives from it the vkey sent with this request and with later device requests.
                String session = RemoteScanSession.getInstance().getUISessionId();
                String vkey = RemoteScanUtils.createVkey(session);

                SetDeviceContext sdc = new SetDeviceContext();
                SetDeviceContextRequestOption sdcro = new SetDeviceContextRequestOption();
                sdcro.setEnableRemoteScanJob(true);
                sdcro.setVkey(vkey);
                // The timeout goes out as text; RequestUISessionId sends the same value 30 as a
                // number.
                sdcro.setRemoteScanTimeOut("30");
                sdcro.setRemoteScanHost(profileData.getprofileName());


                // For automatic codes, a random value from 0 to 9999 is prefixed with four zeros
                // and cut to its last four characters. For example, 42 becomes 000042 and then
                // 0042, and 1234 becomes 00001234 and then 1234.
                if (profileData.getisCreateCodeAutomatic()){
                    // 乱数をもとに４桁の値を生成
                    SecureRandom rand = new SecureRandom();
                    int rand_int1 = rand.nextInt(10000);
                    authenticationCode = "0000" + Integer.toString(rand_int1); // 数値の前に0をつけて４桁確定！
                    // 末尾４文字を取得
                    authenticationCode = authenticationCode.substring(authenticationCode.length()-4);
                } else authenticationCode = profileData.getauthenticationCode();

                // A null or empty code, as when the profile has none, leaves the code out of the
                // request.
                if ( (authenticationCode != null) && (authenticationCode.length()>0) ) sdcro.setRemoteScanCode(authenticationCode);


                //通信リトライ処理
                for(int i = 0; i < 4; i++){
                    // Each round is one of up to four attempts. The loop stops at once on success,
                    // a network or XML error, a missing device address or one of the listed device
                    // error codes. RemoteScanNotReady is retried until the fourth attempt, and
                    // other failures wait ten seconds before the next try. A cancel from the
                    // second wait dialog ends the thread without dialogs, because that Cancel
                    // handler has already cleaned up.
                    if(isCancelSetDeviceContextTrue) return;

                    PrinterData pdata = getSelectedScannerData();
                    // The device address is resolved again on each attempt through
                    // Common.getFromOwnToMfpInetAddressInfo.
                    FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(pdata.getipAdd());
                    if(fromOwnToMfpInetAddressInfo.getMfpAddress() != null){
                        String mfpIpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
                        // IPv6 literals are wrapped in brackets so they can be joined with a port
                        // in a URL authority.
                        if(fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof java.net.Inet6Address){
                            mfpIpAddress = "[" + mfpIpAddress + "]";
                        }	
                        sdc.setRequestUrl(mfpIpAddress, Integer.parseInt(pdata.getremoteScanPort()));
                        sdc.setGetParameter(sdcro);
                        enabled = sdc.executeEosa();
                    } else {
                        enabled = false;
                    }
                    if(       enabled 
                           || sdc.getIsNetworkError()
                           || fromOwnToMfpInetAddressInfo.getMfpAddress() == null
                           || sdc.getIsXmlParseError()
                           || "InvalidArgs".equals(sdc.getErrorCode())  
                           || "Forbidden".equals(sdc.getErrorCode())
                           || "ScreenIsNotHome".equals(sdc.getErrorCode())
                           || "NotAuthenticated".equals(sdc.getErrorCode())
                           || "ScreenIsNotLogin".equals(sdc.getErrorCode())
                           || "OperationFailed".equals(sdc.getErrorCode())
                           || ( "RemoteScanNotReady".equals(sdc.getErrorCode()) && i == 3 ) )
                           break;

                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                    }

                }
                // On success, the level change and the dialog work go back to the UI thread
                // through mHandler.
                if(enabled){
                    //通信はうまく言った。
                    //画面遷移処理とダイアログ表示処理をUIスレッドに戻す。
                    mHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            // From here on, cleanup must disable the device context as well as
                            // release the session. endExecute, onUserLeaveHint and the second wait
                            // dialog all read this level to decide that.
                            jobExecuteLevel = EXECUTE_LEVEL.SetDeviceContextTrue;
                            mMaskBackKey = true;

                            // Setting DenyNfc flag to true
                            if (! NFCAcceptedDialogActivity.isDenyNfc()) {
                                setDenyNfcTrue = true;
                                NFCAcceptedDialogActivity.setDenyNfc(true);
                            }

                            // A cancel that arrived while this runnable was queued stops before
                            // the confirm dialog appears.
                            if(isCancelSetDeviceContextTrue) return;

                            final RemoteScanSession ins = RemoteScanSession.getInstance();

                            final android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                            String msg = getString(R.string.MSG_REMOTESCAN_CONFIRM) + "\r\n";
                            msg += String.format (getString(R.string.profilename_msg), profileData.getprofileName()) + "\r\n";
                            msg += String.format (getString(R.string.authenticationCode_msg), authenticationCode);
                            adb.setMessage(msg);
                            adb.setCancelable(false);
                            // Scan runs doSetDeviceContextMain, which either refuses with a
                            // placement message or submits the job. executeJobDlg is cleared
                            // because the dialog closes on the click.
                            adb.setPositiveButton(getString(R.string.scan_msg),new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    doSetDeviceContextMain();
                                    executeJobDlg = null;
                                }
                            });
                            // Cancel stops the refresh loop and drops back to
                            // GetJobSettableElements, since the settable elements are still valid.
                            // It then disables the context and releases the session, in that
                            // order.
                            adb.setNegativeButton(getString(R.string.cancel_msg),new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    originalSizeMode = EXECUTE_MODE.CANCEL;
                                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;//UI要素の取得はすでに完遂している。
                                    setDeviceContextFalseForce();
                                    releaseUISessionIdForce();
                                    mMaskBackKey = false;

                                    // Reset DenyNfc flag
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }

                                    executeJobDlg = null;
                                }
                            });
                            adb.create();
                            executeJobDlg = adb.show();
                            executeJobDlg.setCanceledOnTouchOutside(false);

                            // The wait dialog from doRequestUISessionId is closed only once the
                            // confirm dialog is showing.
                            if (secondWaitProgressDialog != null) {
                                secondWaitProgressDialog.dismiss();
                                secondWaitProgressDialog = null;
                            }

                            // Initial state of the dialog. When the size is auto or long,
                            // multi-crop is off and neither the platen nor the feeder has detected
                            // anything, Scan is disabled and the alternate confirm text is used.
                            // Otherwise Scan is enabled, and the multi-crop note is added when
                            // that mode is set.
                            if (("auto".equals(ins.getOriginalSize()) || "long".equals(ins.getOriginalSize())) 
                                && !"multi_crop".equals(ins.getSpecialMode()) 
                                && "unknown".equals(ins.getPlatenDetectSize()) 
                                && "unknown".equals(ins.getFeederDetectSize())){

                                    executeJobDlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    String dlgMsg = getString(R.string.MSG_REMOTESCAN_CONFIRM2) + "\r\n";
                                    dlgMsg += String.format (getString(R.string.profilename_msg), profileData.getprofileName()) + "\r\n";
                                    dlgMsg += String.format (getString(R.string.authenticationCode_msg), authenticationCode);
                                    // 104857600 bytes is the same 100 MB low-storage threshold
                                    // used in scanStart.
                                    if(Common.getUsableInnerDiskSize() < 104857600L){
                                        dlgMsg += "\r\n\r\n";
                                        dlgMsg += getString(R.string.MSG_SCAN_ALERTDISK);
                                    }
                                    executeJobDlg.setMessage(dlgMsg);
                            } else {
                                executeJobDlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                String dlgMsg = getString(R.string.MSG_REMOTESCAN_CONFIRM) + "\r\n";
                                dlgMsg += String.format (getString(R.string.profilename_msg), profileData.getprofileName()) + "\r\n";
                                dlgMsg += String.format (getString(R.string.authenticationCode_msg), authenticationCode);
                                if("multi_crop".equals(ins.getSpecialMode())){
                                    dlgMsg += "\r\n\r\n";
                                    dlgMsg += getString(R.string.MSG_REMOTESCAN_ALERTMULTICROP);
                                }
                                if(Common.getUsableInnerDiskSize() < 104857600L){
                                    dlgMsg += "\r\n\r\n";
                                    dlgMsg += getString(R.string.MSG_SCAN_ALERTDISK);
                                }
                                executeJobDlg.setMessage(dlgMsg);
                            }

                            // Refresh the dialog every 2 seconds while original size detection runs
                            Runnable originalSizeRunnable = new Runnable(){
                                @Override
                                public void run() {
                                    // The doGetDeviceStatus polling thread writes the detected
                                    // sizes that the posted test reads. Placing a document on the
                                    // device therefore enables Scan within a couple of refreshes,
                                    // and removing it disables Scan again. The loop stops when
                                    // Scan, Cancel or an error moves originalSizeMode off START.
                                    originalSizeMode = EXECUTE_MODE.START;

                                    while(originalSizeMode == EXECUTE_MODE.START){
                                        mHandler.post(new Runnable(){
                                            @Override
                                            public void run() {
                                                if(("auto".equals(ins.getOriginalSize()) || "long".equals(ins.getOriginalSize())) 
                                                   && !"multi_crop".equals(ins.getSpecialMode()) 
                                                   && "unknown".equals(ins.getPlatenDetectSize()) 
                                                   && "unknown".equals(ins.getFeederDetectSize())){

                                                    // The dialog may already be gone, because Cancel,
                                                    // Scan and the error paths clear executeJobDlg.
                                                    if(executeJobDlg != null){
                                                        executeJobDlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                                        String msg = getString(R.string.MSG_REMOTESCAN_CONFIRM2) + "\r\n";
                                                        msg += String.format (getString(R.string.profilename_msg), profileData.getprofileName()) + "\r\n";
                                                        msg += String.format (getString(R.string.authenticationCode_msg), authenticationCode);
                                                        if(Common.getUsableInnerDiskSize() < 104857600L){
                                                            msg += "\r\n\r\n";
                                                            msg += getString(R.string.MSG_SCAN_ALERTDISK);
                                                        }
                                                        executeJobDlg.setMessage(msg);
                                                    }
                                                }else{
                                                    if(executeJobDlg != null){
                                                        executeJobDlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                                        String msg = getString(R.string.MSG_REMOTESCAN_CONFIRM) + "\r\n";
                                                        msg += String.format (getString(R.string.profilename_msg), profileData.getprofileName()) + "\r\n";
                                                        msg += String.format (getString(R.string.authenticationCode_msg), authenticationCode);
                                                        if("multi_crop".equals(ins.getSpecialMode())){
                                                            msg += "\r\n\r\n";
                                                            msg += getString(R.string.MSG_REMOTESCAN_ALERTMULTICROP);
                                                        }
                                                        if(Common.getUsableInnerDiskSize() < 104857600L){
                                                            msg += "\r\n\r\n";
                                                            msg += getString(R.string.MSG_SCAN_ALERTDISK);
                                                        }
                                                        executeJobDlg.setMessage(msg);
                                                    }
                                                }
                                            }
                                        });
                                        // Two-second pause between refreshes; an interrupt only
                                        // shortens the wait.
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }
                            };
                            new Thread(originalSizeRunnable).start();
                        }
                    });

                }else{
                    // On failure, a cancelled run exits silently. Otherwise only the UI session is
                    // released, since the context was never enabled, and the level returns to
                    // GetJobSettableElements.
                    if(isCancelSetDeviceContextTrue) return;

                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                    // Each outcome shows its message and then closes the second wait dialog.
                    // Forbidden also turns remote scan off on OK and redraws the plain layout.
                    if(sdc.getIsNetworkError()){
                        mHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, ScanStartActivity.this);
                                        if (secondWaitProgressDialog != null) {
                                            secondWaitProgressDialog.dismiss();
                                            secondWaitProgressDialog = null;
                                        }
                                    }
                                });

                    }else if(sdc.getIsXmlParseError() 
                             || "InvalidArgs".equals(sdc.getErrorCode()) 
                             || "OperationFailed".equals(sdc.getErrorCode()) 
                             || "VKeyIsNotValid".equals(sdc.getErrorCode())
                             ||"RemoteScanNotReady".equals(sdc.getErrorCode())){
                        // Parse errors and the codes InvalidArgs, OperationFailed, VKeyIsNotValid
                        // and RemoteScanNotReady share the communication-failure message.
                        mHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL, ScanStartActivity.this);
                                        if (secondWaitProgressDialog != null) {
                                            secondWaitProgressDialog.dismiss();
                                            secondWaitProgressDialog = null;
                                        }
                                    }
                                });
                    }else if("Forbidden".equals(sdc.getErrorCode())){
                        mHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                                        builder.setMessage(R.string.MSG_REMOTESCAN_FORBIDDEN);
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // For Forbidden, remote scan is turned off for this
                                                // screen, so the reload shows the plain scan layout.
                                                isRemoteScanOn = false;
                                                getSccanerData_Load(false, false);
                                            }
                                        });
                                        builder.create();
                                        AlertDialog dlg = builder.show();
                                        dlg.setCanceledOnTouchOutside(false);

                                        if (secondWaitProgressDialog != null) {
                                            secondWaitProgressDialog.dismiss();
                                            secondWaitProgressDialog = null;
                                        }
                                    }
                                });

                    }else if("ScreenIsNotHome".equals(sdc.getErrorCode())){
                        mHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_SCREENISNOTHOME, ScanStartActivity.this);
                                        if (secondWaitProgressDialog != null) {
                                            secondWaitProgressDialog.dismiss();
                                            secondWaitProgressDialog = null;
                                        }
                                    }
                                });
                    }else if("NotAuthenticated".equals(sdc.getErrorCode())){
                        mHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_NOTAUTHENTICATED, ScanStartActivity.this);
                                        if (secondWaitProgressDialog != null) {
                                            secondWaitProgressDialog.dismiss();
                                            secondWaitProgressDialog = null;
                                        }
                                    }
                                });
                    }else if("ScreenIsNotLogin".equals(sdc.getErrorCode())){
                        mHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_SCREENISNOTLOGIN, ScanStartActivity.this);
                                        if (secondWaitProgressDialog != null) {
                                            secondWaitProgressDialog.dismiss();
                                            secondWaitProgressDialog = null;
                                        }
                                    }
                                });
                    }else{
                        mHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL, ScanStartActivity.this);
                                        if (secondWaitProgressDialog != null) {
                                            secondWaitProgressDialog.dismiss();
                                            secondWaitProgressDialog = null;
                                        }
                                    }
                                });
                    }

                }
            }
        });

		// Starts the thread and waits up to 40 seconds, which covers three ten-second pauses plus
		// the request times. The wait blocks the calling worker, not the UI thread.
		thr.start();
		try {
		    thr.join(40000L);
		} catch(InterruptedException e) {
		}
	}

    /**
     * Called from the confirm dialog's Scan button on the UI thread. It checks the chosen original
     * size and duplex mode against what the device currently detects. It then either refuses with
     * a placement message, undoing device state, or ends the polling loops and submits the job.
     */
    private void doSetDeviceContextMain() {
        // Original size in millimetres, left at 0 for sizes this check does not judge.
        // platensizeMode marks custom sizes and feedersizeMode the fixed small presets.
        int originalWidth = 0;
        int originalHeight = 0;
        boolean platensizeMode = false;
        boolean feedersizeMode = false;

        final RemoteScanSession session = RemoteScanSession.getInstance();

        // フィーダーサイズ、プラテンサイズ自動検出可能最小サイズの取得
        int minWidth = session.getDetectableMinWidth();
        // Smallest size the device can detect, as last reported by device status; 0 when unknown
        // or not yet reported.
        int minHeight = session.getDetectableMinHeight();

        // 原稿サイズがCustomSize1～5の時
        if ("CustomSize1".equals(session.getOriginalSize()) || "CustomSize2".equals(session.getOriginalSize())
                || "CustomSize3".equals(session.getOriginalSize()) || "CustomSize4".equals(session.getOriginalSize())
                || "CustomSize5".equals(session.getOriginalSize())) {
            // カスタムサイズ取得
            SharedPreferences mPreference = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
            CustomSizeDataManager mCstmSzDtMng = new CustomSizeDataManager(mPreference);
            // The custom slot, CustomSize1 to CustomSize5, is looked up by its key among the saved
            // custom sizes.
            int mCustomDataIndex = mCstmSzDtMng.getCustomSizeIndexForKey(session.getOriginalSize());
            CustomSizeData customSizeData = mCstmSzDtMng.getCustomSizeForIndex(mCustomDataIndex);

            // カスタムデータの単位判別("0"はミリ、それ以外はインチ)
            if ("0".equals(customSizeData.getunit())) {
                // Millimetre custom sizes are stored as text and parsed as whole numbers.
                originalWidth = Integer.parseInt(customSizeData.gethorizontalMillimeter());
                originalHeight = Integer.parseInt(customSizeData.getverticalMillimeter());
            } else {
                // Inch sizes are whole inches plus eighths. For example, 8 and 4/8 gives 8.5
                // inches; times 25.4 that is 215.9, rounded to 216 mm.
                float originalWidthInch = Integer.parseInt(customSizeData.gethorizontalInch())
                        + Integer.parseInt(customSizeData.gethorizontalInchFraction()) / 8f;
                float originalHeightInch = Integer.parseInt(customSizeData.getverticalInch())
                        + Integer.parseInt(customSizeData.getverticalInchFraction()) / 8f;

                // インチからミリへ換算
                originalWidth = Math.round(originalWidthInch * 25.4f);
                originalHeight = Math.round(originalHeightInch * 25.4f);
            }
            // A custom size only counts as small when it is below the detectable minimum; the
            // simplex branches test this.
            platensizeMode = true;
            // 原稿サイズが名刺サイズ(91/55)
        } else if ("MeishiSize".equals(session.getOriginalSize())) {
            // Fixed presets carry their own millimetre sizes and always count as small originals.
            originalWidth = 91;
            originalHeight = 55;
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

            // Multi-crop with something sensed in the feeder is refused with
            // MSG_REMOTESCAN_USESTAND.
            this.mHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Each refusal takes the same steps: stop the refresh loop, disable the
                    // context, release the session and fall back to GetJobSettableElements, so
                    // another start needs a fresh UI session. OK then clears the back-key mask and
                    // the NFC flag.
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
            // 原稿サイズが"long"の場合
        } else if ("long".equals(session.getOriginalSize()) && // プラテンサイズ自動検出OK
                !"unknown".equals(session.getPlatenDetectSize()) && // フィーダーサイズ自動検出NG(原稿載せ忘れ等)
                "unknown".equals(session.getFeederDetectSize())) {

            // A long original detected on the platen but not in the feeder is refused with
            // MSG_REMOTESCAN_USEFEEDER.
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

            // Duplex with nothing in the feeder is refused with the same feeder message.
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

            // Simplex with a small original while both the feeder and the platen report a
            // detection is refused with MSG_REMOTESCAN_REMOVEDOCUMENT. A custom size is small when
            // either side is under the minimum, e.g. 80 by 200 mm against a 100 by 140 minimum;
            // with a minimum of 0, no custom size is small.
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

            // The same small-original case with only the feeder detecting is refused with
            // MSG_REMOTESCAN_USESTAND.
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

            // All checks passed. The newest detect-size loop, the newest device status loop and
            // the confirm refresh loop are stopped, so no status requests run beside the job.
            setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
            setLastDevicePollingMode(EXECUTE_MODE.FINISH);
            this.originalSizeMode = EXECUTE_MODE.FINISH;

            // リモートスキャン開始
            remoteScanStartSecond();
        }
    }

	/**
	 * リモートスキャンスタート(2段目)
	 */
	private void remoteScanStartSecond() {
		// Clears the two flags tested by the scanning dialog's Cancel handler and by this worker,
		// so a previous run's cancel or failure does not carry into this one.
		isDoExecuteJobError = false;
		isCancelRemoteScanStartSecond = false;

		// The scanning dialog goes up first so the job can be cancelled while it is being
		// prepared.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
		        createScanningDialog();
			}
        });

		// Worker that checks the network and the device mode, starts the FTP receiver, builds the
		// ExecuteJob request from the session settings and sends it. On success it starts
		// job-status polling.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				
				// ネットワーク接続のチェック
				WifiManager wfm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// Wi-Fi lost: the level falls back, the context and session are undone and an
				// alert is shown. OK restarts device status polling and clears the masks.
				if(!Common.checkConnectWifi(wfm)) {
					mHandler.post(new Runnable() {
						public void run() {
							// SetDeviceContext：切断
			            	jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
			    	    	// The context is disabled before the session is released, because the
			    	    	// disable request is keyed from the session id.
			    	    	setDeviceContextFalseForce();
			            	// UISessionId：解放
			            	releaseUISessionIdForce();
			            	// ダイアログ表示
				    		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
				    		dialog.setMessage(R.string.MSG_NETWORK_ERR);
				    		dialog.setCancelable(false);
				    		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				            		// GetDeviceStatusの実行
				               		doGetDeviceStatus();
				               		// BackKey、Searchボタン解除
				            		mMaskBackKey = false;
				            		// NFC処理停止の解除
				            		if(setDenyNfcTrue) {
					            		NFCAcceptedDialogActivity.setDenyNfc(false);
					            		setDenyNfcTrue = false;
				            		}
				    			}
				        	});
				    		dialog.create();
				    		dialog.show().setCanceledOnTouchOutside(false);
				    		
				    		// 処理中ダイアログの解除
				    		if(mProgressDialog != null) {
					    		mProgressDialog.dismiss();
					    		mProgressDialog = null;
				    		}
						}
					});
					
					// 処理を終了
					return;
				}
				
				// The phone's own address toward the device is needed, because it becomes the FTP
				// host the device uploads to.
				PrinterData printerData = getSelectedScannerData();
				FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = null;
				fromOwnToMfpInetAddressInfo = Common
						.getFromOwnToMfpInetAddressInfo(printerData
								.getipAdd());
				// No local address: the job is abandoned with the address error, and OK reloads
				// the layout.
				if (null == fromOwnToMfpInetAddressInfo.getOwnAddress()) {
					mHandler.post(new Runnable() {
						public void run() {
							// SetDeviceContext：切断
							jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
							setDeviceContextFalseForce();
							// UISessionId：解放
			        		releaseUISessionIdForce();
			        		// ダイアログ表示
			        		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
		        			dialog.setMessage(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR);
			        		dialog.setCancelable(false);
			        		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int which) {
			        				getSccanerData_Load(false, false);
			        				// BackKey、Searchボタン解除
									mMaskBackKey = false;
									// NFC処理停止の解除
									if (setDenyNfcTrue) {
										NFCAcceptedDialogActivity
												.setDenyNfc(false);
										setDenyNfcTrue = false;
									}
			        			}
			            	});
			        		dialog.create();
			        		dialog.show().setCanceledOnTouchOutside(false);
			        		
			        		// 処理中ダイアログの解除
			            	if(mProgressDialog != null) {
				        		mProgressDialog.dismiss();
				        		mProgressDialog = null;
			            	}
						}
					});

	        		// 処理を終了
					return;
				}
				
				// アドレス→文字列に変換
				String myAddr = fromOwnToMfpInetAddressInfo.getOwnAddress().getHostAddress();	// ここでIPアドレスのみ取得
				myAddr = Common.trimScopeID(myAddr);
				// IPv6で判定、IPv6なら"[]"で囲む
				if(fromOwnToMfpInetAddressInfo.getOwnAddress() instanceof Inet6Address){
					myAddr = "[" + myAddr + "]";
				}
				// デバイスステータスの取得
				boolean ret = isOKGetDeviceStatus();
				// Blocking status check. When the device is not in remote-scan mode or cannot be
				// reached, isOKGetDeviceStatus has already posted its own error dialog, so this
				// worker just returns. Only after a pass is the FTP receiver started.
				if (!ret) {
					return;
				}

				// Ownマシン上ファイル送信側(Client=デバイス)のFTPサーバ起動
				startFtpServer();
				
				// 共通のSessionデータ（RemoteScanSession）を取得し、必要な値を設定
				RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();
				
				// Vkey作成
				String vKey = RemoteScanUtils.createVkey(remoteScanSession.getUISessionId());
				
				// Custom size definitions come from the same preferences as in the checks before
				// submission.
				CustomSizeDataManager customManager = new CustomSizeDataManager(pref);
				
				// EXECUTEJOBの実行
				boolean remoteScanExecJobResult = false;
				// Eosaを作成
				ExecuteJob execJob = new ExecuteJob();
				
				//  ExecuteJob用リク設定
				ExecuteJobRequestOption executeJobRequestOption = new ExecuteJobRequestOption();
				executeJobRequestOption.setVkey(vKey);
				executeJobRequestOption.setColorMode(remoteScanSession.getCalcColorMode());
				// Custom slots and fixed presets are sent as manual with millimetre dimensions;
				// any other size name is passed through unchanged.
				if ("CustomSize1".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize2".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize3".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize4".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize5".equals(remoteScanSession.getOriginalSize())){
					CustomSizeData csd = customManager.getCustomSizeForIndex(customManager.getCustomSizeIndexForKey(remoteScanSession.getOriginalSize()));
					executeJobRequestOption.setOriginalSize("manual");
					
					float x;
					float y;
					//mm
					if ("0".equals(csd.getunit())) {
						executeJobRequestOption.setManualSizeX(csd.gethorizontalMillimeter());
						executeJobRequestOption.setManualSizeY(csd.getverticalMillimeter());
					}
					//inch
					else{
						// Same conversion as before: 3 and 4/8 inches is 3.5; times 25.4 that is
						// 88.9, sent as 89.
						x = Float.parseFloat(csd.gethorizontalInch())+Float.parseFloat(csd.gethorizontalInchFraction())/8;
						y = Float.parseFloat(csd.getverticalInch())+Float.parseFloat(csd.getverticalInchFraction())/8;
						// インチ→mmに変換
						Float cmX = x * 25.4F;
						Float cmY = y * 25.4F;
						
						executeJobRequestOption.setManualSizeX(Integer.toString(Math.round(cmX)));
						executeJobRequestOption.setManualSizeY(Integer.toString(Math.round(cmY)));
					}
				}
				// マニュアルサイズ(名刺)設定・・・名刺:91mm * 55mm
				else if ("MeishiSize".equals(remoteScanSession.getOriginalSize())){
					executeJobRequestOption.setOriginalSize("manual");
					executeJobRequestOption.setManualSizeX("91");
					executeJobRequestOption.setManualSizeY("55");
				}
				// マニュアルサイズ(Lサイズ)設定・・・Lサイズ:89mm * 127mm
				else if ("LSize".equals(remoteScanSession.getOriginalSize())){
					executeJobRequestOption.setOriginalSize("manual");
					executeJobRequestOption.setManualSizeX("89");
					executeJobRequestOption.setManualSizeY("127");
				}
				// マニュアルサイズ(2Lサイズ)設定・・・2Lサイズ:178mm * 127mm
				else if ("2LSize".equals(remoteScanSession.getOriginalSize())){
					executeJobRequestOption.setOriginalSize("manual");
					executeJobRequestOption.setManualSizeX("178");
					executeJobRequestOption.setManualSizeY("127");
				}
				// マニュアルサイズ(カードサイズ)設定
				else if ("CardSize".equals(remoteScanSession.getOriginalSize())){
					executeJobRequestOption.setOriginalSize("manual");
					executeJobRequestOption.setManualSizeX("86");
					executeJobRequestOption.setManualSizeY("54");
				}
				else{
					// Named sizes, including auto and long, go to the device as they are.
					executeJobRequestOption.setOriginalSize(remoteScanSession.getOriginalSize());
				}
				
				// マニュアルサイズ設定場合の送信サイズ設定
				// ・・・マニュアルサイズ設定の場合も送信サイズの設定は必須
				if ("long".equals(remoteScanSession.getOriginalSize()) ||
					"japanese_postcard_a6".equals(remoteScanSession.getOriginalSize()) ||
					"business_card".equals(remoteScanSession.getOriginalSize()) ||
					"photo_l".equals(remoteScanSession.getOriginalSize()) ||
					"MeishiSize".equals(remoteScanSession.getOriginalSize()) ||
					"LSize".equals(remoteScanSession.getOriginalSize()) ||
					"2LSize".equals(remoteScanSession.getOriginalSize()) ||
					"CardSize".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize1".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize2".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize3".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize4".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize5".equals(remoteScanSession.getOriginalSize())
				) {
					// これらのサイズが選択された場合は、"自動"(auto)を設定
					executeJobRequestOption.setSendSize("auto");
				}
				else{
					// Only sizes outside the long, preset and custom list carry the chosen send
					// size; sizes in the list are sent with auto.
					executeJobRequestOption.setSendSize(remoteScanSession.getSendSize());
				}

				// 高圧縮PDF、優先黒PDFが設定されている場合は解像度を300dpi固定に設定する。
				if(remoteScanSession.getIsHighCompressionPdf() || remoteScanSession.getIsPriorityBlackPdf()){
					// High-compression and priority-black PDF force 300 dpi, which matches the
					// resolution shown in the summary.
					executeJobRequestOption.setResolution("300");
				}
				else{
					executeJobRequestOption.setResolution(remoteScanSession.getResolution());
				}
				executeJobRequestOption.setExposureLevel(Integer.toString(remoteScanSession.getExposureLevel()));
				
				// 濃度が0以外が選択された場合のみ、濃度モードを設定
				if (remoteScanSession.getExposureLevel() != 0){
					// Exposure mode is sent only with a non-zero exposure level; level 0 sends the
					// level alone.
					executeJobRequestOption.setExposureMode(remoteScanSession.getExposureMode());
				}

				executeJobRequestOption.setDuplexMode(remoteScanSession.getDuplexMode());
				
				// 片面→両面をタップした場合のみ、綴じ方必須
				if ("duplex".equals(remoteScanSession.getDuplexMode())){
					// Binding direction is sent only for duplex.
					executeJobRequestOption.setDuplexDir(remoteScanSession.getDuplexDir());
				}

				// （ａ）カラーモード別に異なる
				if (!"monochrome".equals(executeJobRequestOption.getColorMode())){
					// Compression rules: colour jobs use jpeg; monochrome docx, xlsx and pptx use
					// none; other monochrome formats use the chosen compression.
					executeJobRequestOption.setCompression("jpeg");
				}
				else{
					if("docx".equals(remoteScanSession.getFileFormatUI())
							||"xlsx".equals(remoteScanSession.getFileFormatUI())
							||"pptx".equals(remoteScanSession.getFileFormatUI())) {
						executeJobRequestOption.setCompression("none");
					}
					else {
						executeJobRequestOption.setCompression(remoteScanSession.getCompressionUI());
					}
				}
				// （ｂ）カラーモード別に異なる
				if (!"monochrome".equals(executeJobRequestOption.getColorMode())){
					if("docx".equals(remoteScanSession.getFileFormatColorUI())
							||"xlsx".equals(remoteScanSession.getFileFormatColorUI())
							||"pptx".equals(remoteScanSession.getFileFormatColorUI())){
						// Compression ratio is sent only for colour. It is always sent for docx,
						// xlsx, pptx, JPEG and TIFF. For the PDF kinds it is sent only when no
						// high-compression type is chosen and the ratio is not priority_black,
						// since those choices become file formats below.
						executeJobRequestOption.setCompressionRatio(remoteScanSession.getCompressionRatioUI());
					}
					else if ("jpeg".equals(remoteScanSession.getFileFormatColorUI())
							||"tiff".equals(remoteScanSession.getFileFormatColorUI())) {
						executeJobRequestOption.setCompressionRatio(remoteScanSession.getCompressionRatioUI());
					}
					else if ("pdf".equals(remoteScanSession.getFileFormatColorUI())
							|| "pdfa".equals(remoteScanSession.getFileFormatColorUI())
							|| "pdfa_1a".equals(remoteScanSession.getFileFormatColorUI())) {
						if ("none".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							if (!"priority_black".equals(remoteScanSession.getCompressionRatioUI())){
								executeJobRequestOption.setCompressionRatio(remoteScanSession.getCompressionRatioUI());
							}
						}
					}
				}
				
				// 特殊モードを設定
				executeJobRequestOption.setSpecialMode(remoteScanSession.getSpecialMode());
				
				// ページパーファイルの設定がtrueの場合はその値を送信
				// falseの場合、またはカラーでJPEGの場合は0を送信
				if(!"monochrome".equals(executeJobRequestOption.getColorMode()) && "jpeg".equals(remoteScanSession.getFileFormatColorUI())){
					// Colour JPEG sends 0 pages per file whatever the setting. Other formats send
					// the chosen count only when the every-page option is on, and 0 otherwise.
					executeJobRequestOption.setPagesPerFile("0");
				}
				else{
					if(remoteScanSession.getEveryPageFile()){
						executeJobRequestOption.setPagesPerFile(Integer.toString(remoteScanSession.getPagesPerFile()));
					}
					else{
						executeJobRequestOption.setPagesPerFile("0");
					}
				}
				// CIFS/FTPを設定
				executeJobRequestOption.setTransferProtocol(remoteScanSession.getTransferProtocol());
				
				Date date_now = new Date();
				// The file name is Scanfile_ plus the local time to the second as yyyyMMddHHmmss,
				// 14 digits.
				executeJobRequestOption.setFileName("Scanfile_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date_now));

				// The upload target is this phone's address and the fixed FTP port, with IPv6 in
				// brackets, plus the user name and random password that the receiver started above
				// accepts.
				executeJobRequestOption.setFtpHost(myAddr+":"+mFtpServerPort); // 本体からのファイル転送先、FTPサーバのIP、ポートを設定
				executeJobRequestOption.setFtpUrlType(remoteScanSession.getFtpUrlType());
				executeJobRequestOption.setFtpUserName(mFtpUserName);
				executeJobRequestOption.setFtpPassword(mFtpUserPassword);
				
				executeJobRequestOption.setRotation(remoteScanSession.getRotation());
				
				// 拡張子を設定
				if(!"monochrome".equals(executeJobRequestOption.getColorMode())){
					// Colour file formats: PDF becomes compact, compact ultra fine, priority black
					// or plain, each with an encrypt_ variant only when encryption is on and a
					// non-empty password exists. PDF/A and PDF/A-1a take the same kinds without
					// encryption. JPEG, TIFF, docx, xlsx and pptx map directly.
					if ("jpeg".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setFileFormat("jpeg");
					}
					else if ("tiff".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setFileFormat("tiff");
					}
					else if ("pdf".equals(remoteScanSession.getFileFormatColorUI())){
						if ("compact".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							if (remoteScanSession.getIsEncrypt() && remoteScanSession.getPdfPassword()!= null && remoteScanSession.getPdfPassword().length() > 0 ){
								executeJobRequestOption.setFileFormat("encrypt_compact_pdf");
								executeJobRequestOption.setPdfPassword(remoteScanSession.getPdfPassword());
							}
							else{
								executeJobRequestOption.setFileFormat("compact_pdf");
							}
						}
						else if ("compact_ultra_fine".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							if (remoteScanSession.getIsEncrypt() && remoteScanSession.getPdfPassword()!= null && remoteScanSession.getPdfPassword().length() > 0 ){
								executeJobRequestOption.setFileFormat("encrypt_compact_pdf_ultra_fine");
								executeJobRequestOption.setPdfPassword(remoteScanSession.getPdfPassword());
							}
							else{
								executeJobRequestOption.setFileFormat("compact_pdf_ultra_fine");
							}
						}
						else if ("priority_black".equals(remoteScanSession.getCompressionRatioUI())){
							if (remoteScanSession.getIsEncrypt() && remoteScanSession.getPdfPassword()!= null && remoteScanSession.getPdfPassword().length() > 0 ){
								executeJobRequestOption.setFileFormat("encrypt_priority_black_pdf");
								executeJobRequestOption.setPdfPassword(remoteScanSession.getPdfPassword());
							}
							else{
								executeJobRequestOption.setFileFormat("priority_black_pdf");
							}
						}
						else{
							if (remoteScanSession.getIsEncrypt() && remoteScanSession.getPdfPassword()!= null && remoteScanSession.getPdfPassword().length() > 0 ){
								executeJobRequestOption.setFileFormat("encrypt_pdf");
								executeJobRequestOption.setPdfPassword(remoteScanSession.getPdfPassword());
							}
							else{
								executeJobRequestOption.setFileFormat("pdf");
							}
						}
					}
					else if ("pdfa".equals(remoteScanSession.getFileFormatColorUI())){
						if ("compact".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							executeJobRequestOption.setFileFormat("compact_pdfa");
						}
						else if ("compact_ultra_fine".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							executeJobRequestOption.setFileFormat("compact_pdfa_ultra_fine");
						}
						else if ("priority_black".equals(remoteScanSession.getCompressionRatioUI())){
							executeJobRequestOption.setFileFormat("priority_black_pdfa");
						}
						else{
							executeJobRequestOption.setFileFormat("pdfa");
						}
					}
					else if ("pdfa_1a".equals(remoteScanSession.getFileFormatColorUI())){
						if ("compact".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							executeJobRequestOption.setFileFormat("compact_pdfa_1a");
						}
						else if ("compact_ultra_fine".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							executeJobRequestOption.setFileFormat("compact_pdfa_1a_ultra_fine");
						}
						else if ("priority_black".equals(remoteScanSession.getCompressionRatioUI())){
							executeJobRequestOption.setFileFormat("priority_black_pdfa_1a");
						}
						else{
							executeJobRequestOption.setFileFormat("pdfa_1a");
						}
					}
					else if ("docx".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setFileFormat("docx");
					}
					else if ("xlsx".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setFileFormat("xlsx");
					}
					else if ("pptx".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setFileFormat("pptx");
					}
				}
				else{
					// Monochrome file formats are TIFF, PDF with optional encryption, PDF/A,
					// PDF/A-1a, docx, xlsx and pptx; there is no compact or JPEG choice here.
					if ("tiff".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("tiff");
					}
					else if ("pdf".equals(remoteScanSession.getFileFormatUI())){
						if (remoteScanSession.getIsEncrypt() && remoteScanSession.getPdfPassword()!= null && remoteScanSession.getPdfPassword().length() > 0 ){
							executeJobRequestOption.setFileFormat("encrypt_pdf");
							executeJobRequestOption.setPdfPassword(remoteScanSession.getPdfPassword());
						}
						else{
							executeJobRequestOption.setFileFormat("pdf");
						}
					}
					else if ("pdfa".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("pdfa");
					}
					else if ("pdfa_1a".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("pdfa_1a");
					}
					else if ("docx".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("docx");
					}
					else if ("xlsx".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("xlsx");
					}
					else if ("pptx".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("pptx");
					}
				}

				// The format actually sent is written back to the shared session.
				remoteScanSession.setFileFormat(executeJobRequestOption.getFileFormat());
				
				// 条件式をすべて成立させた場合、OriginalSource：Platenを選択させる（ユーザ決定不可、アプリ内自動で送信）
				boolean isAutoSize = !"auto".equals(remoteScanSession.getOriginalSize());	//  true => autoではない
				boolean isNotDetect = "unknown".equals(remoteScanSession.getFeederDetectSize()) && "unknown".equals(remoteScanSession.getPlatenDetectSize());		// true => Unknown 
				boolean isMfpSupport = remoteScanSession.getOptions().getOriginalSourceOption().getCapableOptions().containsKey("platen");
				
				// Platen is forced as the source when a fixed size was chosen, nothing was
				// detected on either side, and the device lists platen among its source options.
				if (isAutoSize && isNotDetect && isMfpSupport){
					executeJobRequestOption.setOriginalSource("platen");
				}
				
				// ＯＣＲ設定
				executeJobRequestOption.setUseOCR(remoteScanSession.getUseOCR());
				
				// OCR details are added only when the OCR setting is the string true.
				if ("true".equals(remoteScanSession.getUseOCR())){				
					// OCR言語を設定
					executeJobRequestOption.setOCRLanguage(remoteScanSession.getOCRLanguage());
					// OCRフォント
					executeJobRequestOption.setOCROutputFont(remoteScanSession.getOCROutputFont());
					// 画像回転補正
					executeJobRequestOption.setCorrectImageRotation(remoteScanSession.getCorrectImageRotation());
					// ファイル拡張子
					executeJobRequestOption.setExtractFileName(remoteScanSession.getExtractFileName());
					// OCR精度チェック
					executeJobRequestOption.setOCRAccuracy(remoteScanSession.getOCRAccuracy());
				}

				// Eosa経由でExecute Job
				
				if (null != fromOwnToMfpInetAddressInfo.getMfpAddress()) {
					// Without a device address no request is sent and the result stays false,
					// which leads to the network-error branch below.
					String MfpAddr =  fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

					execJob.setRequestUrl(fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address ? "[" + MfpAddr + "]" : MfpAddr, Integer.parseInt(printerData.getremoteScanPort()));	// 設定されたポート番号を利用
					execJob.setGetParameter(executeJobRequestOption);
					
					// Cancel is checked before and after the request. The Cancel handler has
					// already undone the context and the session, so the worker leaves without
					// starting status polling.
					if (isCancelRemoteScanStartSecond) {
						return;
					}
					
					remoteScanExecJobResult = execJob.executeEosa();
					if (isCancelRemoteScanStartSecond) {
						return;
					}
				}
				
				// Only a successful ExecuteJob raises the level to ExecuteJob. From then on
				// cancelling goes through doCancelJob, which uses the job id stored next.
				if (remoteScanExecJobResult) {
					jobExecuteLevel = EXECUTE_LEVEL.ExecuteJob;
					// 共通のSessionデータ（RemoteScanSession）にJobIdを設定
					remoteScanSession.setJobId(execJob.getJobId());

					Log.d("ExecuteJob" , "DoGetJobStatus Run");
	
					// GETJOBSTATUSの実行
					doGetJobStatus();
				} else {
					// ダイアログ表示
					isDoExecuteJobError = true;
					// On failure, isDoExecuteJobError keeps the scanning dialog's Cancel from
					// repeating the cleanup, and the level returns to GetJobSettableElements.
					jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
					
					// Device-reported errors get specific messages; a network error or an unknown
					// device address falls to the network-error branch at the end.
					if ((!execJob.getIsNetworkError())
							&& (null != fromOwnToMfpInetAddressInfo
									.getMfpAddress())) {
						// An unparsable reply counts as a scan failure. OK restarts device status
						// polling and sets isStop.
						if (execJob.getIsXmlParseError()) {
							mHandler.post(new Runnable() {
								public void run() {
									// SetDeviceContext：切断
				            		setDeviceContextFalseForce();
				            		// UISessionId：解放
				            		releaseUISessionIdForce();
				            		// ダイアログ表示
					        		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					    			dialog.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
					        		dialog.setCancelable(false);
					        		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					        			public void onClick(DialogInterface dialog, int which) {
					        				// GetDeviceStatusの実行
					        				doGetDeviceStatus();
					        				// BackKey、Searchボタン解除
					    					mMaskBackKey = false;
					    					// NFC処理停止の解除
					    		    		if(setDenyNfcTrue) {
						        				NFCAcceptedDialogActivity.setDenyNfc(false);
						        				setDenyNfcTrue = false;
					    		    		}
					        				// サービス停止のためExitt状態とする
					        				isStop = true;
					        			}
					            	});
					        		dialog.create();
					        		dialog.show().setCanceledOnTouchOutside(false);
					        		// 処理中ダイアログの解除
					        		if(mProgressDialog != null) {
						        		mProgressDialog.dismiss();
						        		mProgressDialog = null;
					        		}
								}
							});
						} else {
							// ActionNotSupported turns remote scan off on OK and redraws the plain
							// layout instead of polling again.
							if ("ActionNotSupported".equals(execJob.getErrorCode())) {
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
						        		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					                	dialog.setMessage(R.string.MSG_REMOTESCAN_NOTSUPPORT);
						        		dialog.setCancelable(false);
						        		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
						        			public void onClick(DialogInterface dialog, int which) {
						        				// BackKey、Searchボタン解除
					                			mMaskBackKey = false;
					                			// NFC処理停止の解除
					    		        		if(setDenyNfcTrue) {
						                    		NFCAcceptedDialogActivity.setDenyNfc(false);
						                    		setDenyNfcTrue = false;
					    		        		}
					                			// サービス停止のためExitt状態とする
						        				isStop = true;
						        				// サービスステータス・フラグを停止とする
						        				isRemoteScanOn = false;
						        				getSccanerData_Load(false, false);
						        			}
						            	});
						        		dialog.create();
						        		dialog.show().setCanceledOnTouchOutside(false);
						        		// 処理中ダイアログの解除
						        		if(mProgressDialog != null) {
							        		mProgressDialog.dismiss();
							        		mProgressDialog = null;
						        		}
									}
								});
							} else if ("AccessDenied".equals(execJob.getErrorCode())) {
								// AccessDenied, LimitReached and OriginalNotDetected each show
								// their own message and restart status polling on OK.
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
					            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					                	dialog.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED_MAIN);
					            		dialog.setCancelable(false);
					            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					            			public void onClick(DialogInterface dialog, int which) {
					            				// GetDeviceStatusの実行
					            				doGetDeviceStatus();
					            				// BackKey、Searchボタン解除
					        					mMaskBackKey = false;
					        					// NFC処理停止の解除
					        		    		if(setDenyNfcTrue) {
						            				NFCAcceptedDialogActivity.setDenyNfc(false);
						            				setDenyNfcTrue = false;
					        		    		}
					            				// サービス停止のためExitt状態とする
					            				isStop = true;
					        				}
				        	            });
					            		dialog.create();
					            		dialog.show().setCanceledOnTouchOutside(false);
		        	            		// 処理中ダイアログの解除
					            		if(mProgressDialog != null) {
						            		mProgressDialog.dismiss();
						            		mProgressDialog = null;
					            		}
									}
								});
							} else if ("LimitReached".equals(execJob.getErrorCode())) {
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
					            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					            		dialog.setMessage(R.string.MSG_REMOTESCAN_LIMITREACHED);
					            		dialog.setCancelable(false);
					            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					            			public void onClick(DialogInterface dialog, int which) {
					            				// GetDeviceStatusの実行
					            				doGetDeviceStatus();
					            				// BackKey、Searchボタン解除
					        					mMaskBackKey = false;
					        					// NFC処理停止の解除
					        		    		if(setDenyNfcTrue) {
						            				NFCAcceptedDialogActivity.setDenyNfc(false);
						            				setDenyNfcTrue = false;
					        		    		}
					            				// サービス停止のためExitt状態とする
					            				isStop = true;
					        				}
					        			});
					            		dialog.create();
					            		dialog.show().setCanceledOnTouchOutside(false);
					            		// 処理中ダイアログの解除
					            		if(mProgressDialog != null) {
						            		mProgressDialog.dismiss();
						            		mProgressDialog = null;
					            		}
									}
								});
							} else if ("OriginalNotDetected".equals(execJob.getErrorCode())) {
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
					            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					                	dialog.setMessage(R.string.MSG_REMOTESCAN_ORIGINALNOTDETECTED);
					            		dialog.setCancelable(false);
					            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					            			public void onClick(DialogInterface dialog, int which) {
					            				// GetDeviceStatusの実行
					            				doGetDeviceStatus();
					            				// BackKey、Searchボタン解除
					        					mMaskBackKey = false;
					        					// NFC処理停止の解除
					        		    		if(setDenyNfcTrue) {
						            				NFCAcceptedDialogActivity.setDenyNfc(false);
						            				setDenyNfcTrue = false;
					        		    		}
					        					// サービス停止のためExitt状態とする
					            				isStop = true;
					            			}
					            		});
					            		dialog.create();
					            		dialog.show().setCanceledOnTouchOutside(false);
					            		// 処理中ダイアログの解除
					            		if(mProgressDialog != null) {
						            		mProgressDialog.dismiss();
						            		mProgressDialog = null;
					            		}
									}
								});
							} else if (!"VKeyIsNotValid".equals(execJob.getErrorCode())) {
								// Any other code except VKeyIsNotValid gives the generic scan
								// failure; VKeyIsNotValid is handled next with the access-denied
								// text.
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
					            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					            		dialog.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
					            		dialog.setCancelable(false);
					            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					            			public void onClick(DialogInterface dialog, int which) {
					            				// GetDeviceStatusの実行
					            				doGetDeviceStatus();
					            				// BackKey、Searchボタン解除
					        					mMaskBackKey = false;
					        					// NFC処理停止の解除
					        		    		if(setDenyNfcTrue) {
						            				NFCAcceptedDialogActivity.setDenyNfc(false);
						            				setDenyNfcTrue = false;
					        		    		}
					            				// サービス停止のためExitt状態とする
					            				isStop = true;
					        				}
				        	            });
					            		dialog.create();
					            		dialog.show().setCanceledOnTouchOutside(false);
					            		// 処理中ダイアログの解除
					            		if(mProgressDialog != null) {
						            		mProgressDialog.dismiss();
						            		mProgressDialog = null;
					            		}
									}
								});
							} else if ("VKeyIsNotValid".equals(execJob.getErrorCode())) {
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
					            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					            		dialog.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
					            		dialog.setCancelable(false);
					            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					            			public void onClick(DialogInterface dialog, int which) {
					            				// GetDeviceStatusの実行
					            				doGetDeviceStatus();
					            				// BackKey、Searchボタン解除
					        					mMaskBackKey = false;
					        					// NFC処理停止の解除
					        		    		if(setDenyNfcTrue) {
						            				NFCAcceptedDialogActivity.setDenyNfc(false);
						            				setDenyNfcTrue = false;
					        		    		}
					        					// サービス停止のためExitt状態とする
					            				isStop = true;
					            			}
					        			});
					            		dialog.create();
					            		dialog.show().setCanceledOnTouchOutside(false);
		        	            		// 処理中ダイアログの解除
					            		if(mProgressDialog != null) {
						            		mProgressDialog.dismiss();
						            		mProgressDialog = null;
					            		}
									}
								});
							}
						}
					} else {
						// Network failure or unknown device address.
						mHandler.post(new Runnable() {
							public void run() {
								// SetDeviceContext：切断
			            		setDeviceContextFalseForce();
			            		// UISessionId：解放
			            		releaseUISessionIdForce();
			            		// ダイアログ表示
			            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
			            		dialog.setMessage(R.string.MSG_NETWORK_ERR);
			            		dialog.setCancelable(false);
			            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
			            			public void onClick(DialogInterface dialog, int which) {
			            				// GetDeviceStatusの実行
			            				doGetDeviceStatus();
			            				// BackKey、Searchボタン解除
			        					mMaskBackKey = false;
			        					// NFC処理停止の解除
			        		    		if(setDenyNfcTrue) {
				            				NFCAcceptedDialogActivity.setDenyNfc(false);
				            				setDenyNfcTrue = false;
			        		    		}
			        					// サービス停止のためExitt状態とする
			            				isStop = true;
			        				}
			            		});
			            		dialog.create();
			            		dialog.show().setCanceledOnTouchOutside(false);
			            		// 処理中ダイアログの解除
			            		if(mProgressDialog != null) {
				            		mProgressDialog.dismiss();
				            		mProgressDialog = null;
			            		}
							}
						});
					}
				}
        	}
        });
        // The worker is not joined, so the caller returns at once while the job runs in the
        // background.
        thread.start();	
	}

	/**
	 * リモートスキャンジョブステータス取得
	 */
	private void doGetJobStatus() {
		// Job-status polling. Every two seconds while jobPollingMode is START, it asks the device
		// for the job's status and acts only when the status text changes. Intermediate states
		// drive the scanning and jam dialogs, and end states undo device state and show a final
		// message. FINISHED also converts the received files and offers the preview.
		Runnable r = new Runnable() {

			public void run() {
				// RemoteScanSessionクラスのインスタンスを取得
				RemoteScanSession rss = RemoteScanSession.getInstance();

				// GetJobStatusクラスのインスタンスを取得
				final GetJobStatus gjs = new GetJobStatus();

				// The loop stops when anything writes CANCEL or FINISH: the cancel buttons, the
				// error branches or the finishing step.
				jobPollingMode = EXECUTE_MODE.START;

				while(jobPollingMode == EXECUTE_MODE.START) {
					// Status of the previous round, taken before the new request so the comparison
					// after it can see a change. In the first round it is the request object's
					// initial status turned into text.
					beforeJobStatus = ""+gjs.getStatus();

					// The device address and port are read from the current selection in each
					// round.
					PrinterData printerInfo = getSelectedScannerData();
					FromOwnToMfpInetAddressInfo addressInfo = Common.getFromOwnToMfpInetAddressInfo(printerInfo.getipAdd());

					boolean isSuccess = false;
					if (addressInfo.getMfpAddress() != null) {

						String ip = addressInfo.getMfpAddress().getHostAddress();
						if (addressInfo.getMfpAddress() instanceof Inet6Address) {
							ip = "[" + ip + "]";
						}
						// EOSAに接続してジョブ情報を取得する
						gjs.setRequestUrl(ip, Integer.parseInt(printerInfo.getremoteScanPort()));

						// リクエストオプション設定
						GetJobStatusRequestOption gjsro = new GetJobStatusRequestOption();
						gjsro.setJobId(rss.getJobId());
						gjs.setGetParameter(gjsro);

						isSuccess = gjs.executeEosa();
					}


					// A cancel that happens during the request wins over its result.
					if(jobPollingMode != EXECUTE_MODE.START) {
						break;
					}

					// Failed request: the scan counts as failed, device state is undone, OK clears
					// the back-key mask and status polling restarts.
					if(isSuccess == false) {

						mHandler.post(new Runnable() {

							public void run() {

								// CANCEL stops this loop, and isStop makes the ending treat the
								// run as stopped.
								jobPollingMode = EXECUTE_MODE.CANCEL;

								// リモートスキャンに失敗しました
								isStop = true;
								setDeviceContextFalseForce();
								releaseUISessionIdForce();

								// AlertDialogクラスのインスタンスを生成
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								// 確認ダイアログのメッセージを設定
								builder.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
								// キャンセル不可に設定
								builder.setCancelable(false);

								// OKボタンのラベルを設定
								builder.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface arg0,
													int arg1) {

												mMaskBackKey = false;
												if(setDenyNfcTrue){
													NFCAcceptedDialogActivity.setDenyNfc(false);
													setDenyNfcTrue = false;
												}
												doGetDeviceStatus();
											}

										});

								// AlertDialogクラスのインスタンスを生成
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);
								// プログレスダイアログの消去
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}

						});
						return;
					}

					// FTPサーバー初期化エラー
					if (isRemoteScanDataEnd && isServerInitError) {
						// The FTP thread returned with a server start error. The job is dropped
						// with the server error message, and OK reloads the layout.
						mHandler.post(new Runnable() {
							public void run() {
								jobPollingMode = EXECUTE_MODE.CANCEL;

								setDeviceContextFalseForce();
								releaseUISessionIdForce();

								// AlertDialogクラスのインスタンスを生成
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								// 確認ダイアログのメッセージを設定
								builder.setMessage(getString(R.string.MSG_FTP_SERVER_INIT_ERROR));
								// キャンセル不可に設定
								builder.setCancelable(false);

								// OKボタンのラベルを設定
								builder.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0,
																int arg1) {
												mMaskBackKey = false;
												if(setDenyNfcTrue){
													NFCAcceptedDialogActivity.setDenyNfc(false);
													setDenyNfcTrue = false;
												}
												getSccanerData_Load(false, false);
											}
										});

								// AlertDialogクラスのインスタンスを生成
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);
								// プログレスダイアログの消去
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}
						});
						return;
					}


					// Unchanged status: sleep and ask again without acting, so each status is
					// handled once per change.
					if(beforeJobStatus.equals(""+gjs.getStatus()) == true) {
						try {
							// 2秒停止
							Thread.sleep(2000);
						}
						catch (InterruptedException e) {
						}
						continue;
					}

					// Checked again before acting on a changed status.
					if(jobPollingMode != EXECUTE_MODE.START) {
						Log.d("ExecuteJob", "jobPollingMode != EXECUTE_MODE.START break");
						break;
					}


					// Receive folder of this scan, used for the partial-scan test and the file
					// listing.
					File fileList = new File(mFtpServerStoreDir);

					// getStatusがCANCELEDで途中までファイルが生成されている場合はFINISHEDで処理
					if("CANCELED".equals(gjs.getStatus()) && fileList.list().length > 0){
						// A job cancelled after some files arrived is handled as FINISHED, so the
						// received pages are kept; with an empty folder the status stays CANCELED.
						gjs.setStatus("FINISHED");
					}

					// Running or queued: make sure the scanning dialog is up and remove a leftover
					// jam dialog.
					if("STARTED".equals(gjs.getStatus())
							|| "QUEUED".equals(gjs.getStatus())) {
						// リモートスキャン実行ダイアログを作成
						mHandler.post(new Runnable() {
							public void run() {
								// リモートスキャン実行ダイアログを作成
								if (mProgressDialog == null) {
									createScanningDialog();
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}
						});
					}
					else if("STOPPED".equals(gjs.getStatus())) {
						// ジャムが発生
						final String skippedPageCount = gjs.getSkippedPageCount();
						// Jam: the jam dialog shows the skipped page count with Scan disabled
						// until the status turns SCANNED, and the scanning dialog is closed
						// meanwhile.
						mHandler.post(new Runnable() {
							public void run() {
								if (mDlg == null) {
									createJamAlertDialog();
								}
								mDlg.setMessage(String.format(getString(R.string.MSG_REMOTESCAN_JAMED), skippedPageCount));
								mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

								// プログレスダイアログの消去
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
							}
						});
					}
					else if("SCANNED".equals(gjs.getStatus())) {
						// ジャム解除
						mHandler.post(new Runnable() {
							public void run() {
								// Nested post: the jam-cleared update runs on a later pass of the
								// main queue than the outer runnable.
								mHandler.post(new Runnable() {

									public void run() {
										if (mDlg == null) {
											createJamAlertDialog();
										}
										mDlg.setMessage(getString(R.string.MSG_REMOTESCAN_JAMCLEAR));
										// Jam cleared: Scan on the jam dialog is enabled and
										// resumes the job through doResumeJob.
										mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

										// プログレスダイアログの消去
										if (mProgressDialog != null) {
											mProgressDialog.dismiss();
											mProgressDialog = null;
										}
									}
								});
							}
						});
					}
					else if("CANCELED".equals(gjs.getStatus())) {
						// キャンセル

						setDeviceContextFalseForce();
						// CANCELED with an empty folder: device state is undone from this worker
						// before the message is posted, and the loop ends once the posted runnable
						// sets CANCEL.
						releaseUISessionIdForce();

						mHandler.post(new Runnable() {
							public void run() {

								jobPollingMode = EXECUTE_MODE.CANCEL;

								// リモートスキャンがキャンセルされました
								isStop = true;

								// AlertDialogクラスのインスタンスを生成
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								// 確認ダイアログのメッセージを設定
								builder.setMessage(R.string.MSG_REMOTESCAN_CANCELED);
								// キャンセル不可に設定
								builder.setCancelable(false);

								// OKボタンのラベルを設定
								builder.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface arg0,
													int arg1) {
												doGetDeviceStatus();

												mMaskBackKey = false;
												if(setDenyNfcTrue){
													NFCAcceptedDialogActivity.setDenyNfc(false);
													setDenyNfcTrue = false;
												}
											}

										});

								// AlertDialogクラスのインスタンスを生成
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);
								// プログレスダイアログの消去
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}

						});
					}
					else if ("ERROR_ALL_PAGE_BLANK".equals(gjs.getStatus())) {

						// All pages were blank: the same ending as a cancel, with its own message.
						setDeviceContextFalseForce();
						releaseUISessionIdForce();

						mHandler.post(new Runnable() {

							public void run() {
								jobPollingMode = EXECUTE_MODE.CANCEL;

								isStop = true;

								// AlertDialogクラスのインスタンスを生成
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								// 確認ダイアログのメッセージを設定
								builder.setMessage(R.string.MSG_REMOTESCAN_ALLPAGEBLANK);
								// キャンセル不可に設定
								builder.setCancelable(false);
								// OKボタンのラベルを設定
								builder.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0,
																int arg1) {
												doGetDeviceStatus();
												mMaskBackKey = false;
												if(setDenyNfcTrue){
													NFCAcceptedDialogActivity.setDenyNfc(false);
													setDenyNfcTrue = false;
												}
											}
										});

								// AlertDialogクラスのインスタンスを生成
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);
								// プログレスダイアログの消去
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}
						});
					}
					else if("ERROR".equals(gjs.getStatus())) {
						// エラー発生

						setDeviceContextFalseForce();
						// Device error: device state is undone, and OK reloads the layout instead
						// of only restarting status polling.
						releaseUISessionIdForce();

						mHandler.post(new Runnable() {
							public void run() {
								jobPollingMode = EXECUTE_MODE.CANCEL;

								isStop = true;

								// AlertDialogクラスのインスタンスを生成
								AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
								// 確認ダイアログのメッセージを設定
								builder.setMessage(R.string.MSG_REMOTESCAN_ERR);
								// キャンセル不可に設定
								builder.setCancelable(false);
								// OKボタンのラベルを設定
								builder.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0,
																int arg1) {
												mMaskBackKey = false;
												if(setDenyNfcTrue){
													NFCAcceptedDialogActivity.setDenyNfc(false);
													setDenyNfcTrue = false;
												}
												getSccanerData_Load(false, false);
											}

										});

								// AlertDialogクラスのインスタンスを生成
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);
								// プログレスダイアログの消去
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}

						});
					}
					else if("FINISHED".equals(gjs.getStatus())) {

						// FINISHED: the scanning dialog stays visible while the received files are
						// converted.
						mHandler.post(new Runnable() {
							public void run() {
								// リモートスキャン実行ダイアログを作成
								if (mProgressDialog == null) {
									createScanningDialog();
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}
						});

						// Conversion runs only when nothing was stopped or failed before; an
						// isStop set by a cancel skips straight to the ending.
						if (!isError && !isStop) {
							// ファイル作成
							updateMessage(getString(R.string.MSG_SCAN_MAKEFILE));
							ArrayList<String> lstCreateFiles = new ArrayList<String>();

							// ファイル名をソートして取得
							File[] source = FileSortUtil
									.listSortedFiles(fileList);

							// Files are taken in the order FileSortUtil.listSortedFiles gives.
							// Only types that Common.checkFiletype recognises are kept, meaning
							// neither NON nor OTHER.
							for (File content : source) {
								// ファイルか判定
								if (content.isFile()) {
									// 対応フォーマットか判定
									if (Common.FILE_TYPE.NON != Common.checkFiletype(content
											.getAbsolutePath())
											&& Common.FILE_TYPE.OTHER != Common.checkFiletype(content
													.getAbsolutePath())) {
										lstCreateFiles.add(content
												.getAbsolutePath());
									}
								}
							}

							// An empty folder means nothing arrived, so the result reads as a
							// cancel rather than a missing file.
							if(source.length == 0){
								isScanCanceled = true;
							}

							int fileNum = lstCreateFiles.size();
							// No usable files counts as both an error and a no-file case.
							if(fileNum == 0) {
								isNonFile = true;
								isError = true;
							} else {
								// A conversion error does not stop the loop; the remaining files
								// are still converted.
								for (int i = 0 ; i < fileNum ; i++) {
									try {
										// 一時ファイル作成
										ArrayList<String> tmpFilePathGroup = new ArrayList<String>();
										int ret = 0;

										try {
											// Each file is turned into temporary pictures in the
											// receive folder. -1 marks an error and -6 an
											// unsupported file, while a ForceCloseException leaves
											// the result at 0, which counts as success.
											ret = Common.createTempPictureGroup(lstCreateFiles.get(i), tmpFilePathGroup, true, true,
													mFtpServerStoreDir, mContext, true, false);
										} catch (ForceCloseException e) {
										}

										if (-1 == ret) {
											// エラー発生の場合
											isError = true;
										} else if (-6 == ret) {
											// 非対応ファイルの場合
											isNonFile = true;
											isError = true;
										}

									} catch (IOException e) {
										isError = true;
									}
								}
							}
						}

						// The last progress message also hides the Cancel button, so the finishing
						// steps cannot be interrupted.
						if (!isStop) {
							// 完了メッセージ
							delbuttonupdateMessage(getString(R.string.MSG_DID_SCAN));
						}

						try {
							// 1秒待つ
							Thread.sleep(1000);
						}
						catch (InterruptedException e) {
						}

						// Ends polling after this round. The device state is undone from this
						// worker whether or not the conversion succeeded.
						jobPollingMode = EXECUTE_MODE.FINISH;

						setDeviceContextFalseForce();
						releaseUISessionIdForce();

						if (!isStop) {
							// スキャン結果のダイアログ表示
							final String resultMsg;
							// Result text on failure: the cancel message when nothing arrived or a
							// conversion error occurred, and the no-file message only for
							// unsupported files. On success the remote scan settings are also
							// saved to preferences.
							if (!isStop && (isError || isNonFile)) {
								// ファイル作成失敗メッセージ
								if (isScanCanceled || !isNonFile) {
									resultMsg = getString(R.string.MSG_SCAN_CANCEL);
								} else {
									resultMsg = getString(R.string.MSG_NO_SCAN_FILE);
								}
							} else {
								// スキャン成功メッセージ
								resultMsg =  getString(R.string.MSG_SCAN_COMPLETE);
								// Settings are saved only after a successful scan.
								rss.saveRemoteScanData(getSharedPreferences("SharpdeskM", MODE_PRIVATE));
							}
							// リモートスキャン終了
							mHandler.post(new Runnable() {
								public void run() {

									// AlertDialogクラスのインスタンスを生成
									AlertDialog.Builder builder = new AlertDialog.Builder(
											ScanStartActivity.this);

									// 確認ダイアログのメッセージを設定
									builder.setMessage(resultMsg);

									// キャンセル不可に設定
									builder.setCancelable(false);

									// OKボタンのラベルを設定
									builder.setPositiveButton(getString(R.string.ok_msg),
											new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface arg0,
																	int arg1) {
													mMaskBackKey = false;
													if(setDenyNfcTrue){
														NFCAcceptedDialogActivity.setDenyNfc(false);
														setDenyNfcTrue = false;
													}
													// Success opens the preview and any failure reloads
													// the layout; isStop is set afterwards in both
													// cases.
													if (!isStop && !isError && !isNonFile) {
														sendNextActivity();
													} else {
														// コース解除
														getSccanerData_Load(false, false);
													}

													isStop = true;
												}

											});

									// AlertDialogクラスのインスタンスを生成
									builder.create();
									builder.show().setCanceledOnTouchOutside(false);
									// プログレスダイアログの消去
									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
										mProgressDialog = null;
									}
								}

							});
						}
					}

					// Two-second pause between rounds.
					try {
						// 2秒停止
						Thread.sleep(2000);
					}
					catch (InterruptedException e) {
					}
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/** create scanning dialog. */
	private void createScanningDialog(){
		// Replaces any existing progress dialog with the scanning dialog, whose Cancel ends the
		// job.
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		mProgressDialog = new ProgressDialog(ScanStartActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_REMOTESCAN_DOING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel stops job polling, marks the run as stopped and sets the flag the
				// submitting worker tests.
				isCancelRemoteScanStartSecond = true;
				jobPollingMode = EXECUTE_MODE.CANCEL;
				isStop = true;

				// At ExecuteJob level the device has a job, so it is cancelled through
				// doCancelJob. Earlier, if ExecuteJob has not failed, the context and session are
				// undone here and the canceling alert is shown. After a failed ExecuteJob nothing
				// more is done, because the failure path already cleaned up.
				if( jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob ){
					// キャンセルEOSA実行
					doCancelJob();
				} else if( isDoExecuteJobError == false ){
	            	// ExecuteJobEOSAの実行の前にGetJobSettableElementsEOSAかRequestUISessionIdEOSA
	            	// がエラーにより終了したのでキャンセルEOSAを実行せずにアラートを表示させる。
            		jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;


        			setDeviceContextFalseForce();
        			releaseUISessionIdForce();

	            	AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
	        		builder.setMessage(R.string.MSG_REMOTESCAN_CANCELING);
	        		builder.setCancelable(false);
	        		// Set setPositiveButton
	        		builder.setPositiveButton(getString(R.string.ok_msg),
	        				new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				doGetDeviceStatus();
	        				mMaskBackKey = false;
	            			// DenyNfcが既にtrueへ移行済みの場合のみ、
	            			// タイミングを改めてfalseへ移行する
	            			if( setDenyNfcTrue ){
	            				NFCAcceptedDialogActivity.setDenyNfc(false);
	            				setDenyNfcTrue = false;
	            			}
	        			}
	        		});
	        		builder.create();
	        		builder.show().setCanceledOnTouchOutside(false);
				}
				// The dialog closes itself on the button click, so the field is cleared and later
				// dismiss calls skip it.
				mProgressDialog = null;
			}
		});

		mProgressDialog.show();
	}



	/** create jam alert dialog. */
	private void createJamAlertDialog(){
		// Jam dialog: Scan resumes the job, and Cancel stops polling and cancels the job. It is
		// stored in mDlg so status polling can change its text and enable Scan when the jam is
		// cleared.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.MSG_REMOTESCAN_JAMCLEAR);
		builder.setCancelable(false);
		// Set setPositiveButton
		builder.setPositiveButton(getString(R.string.scan_msg),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doResumeJob();
			}
		});
		// Set setNegativeButton
		builder.setNegativeButton(getString(R.string.cancel_msg),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//キャンセルボタン押下
				Log.d("ExecuteJob", "isDoingRemoteScanOrder = false change");
				jobPollingMode = EXECUTE_MODE.CANCEL;
				isStop = true;
				doCancelJob();
				mDlg = null;
			}
		});
		// Create AlertDialog
		builder.create();
		mDlg= builder.show();

		mDlg.setCanceledOnTouchOutside(false);
	}


	/** Resume Job. */
	private void doResumeJob(){
		// Puts the scanning dialog back if needed. A worker then resends the job id with the
		// exposure, size, resolution, send size and rotation settings from the session, and
		// failures end or retry the job.
		if(mProgressDialog == null) {
			createScanningDialog();
		}

		Thread resumeJobThread = new Thread(new Runnable() {
			@Override
			public void run() {
				RemoteScanSession remoteScanObj = RemoteScanSession.getInstance();
				PrinterData selectedScanner = getSelectedScannerData();
				ResumeJob resumeJob = new ResumeJob();

				boolean isResumeSuccess = false;
				FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(selectedScanner.getipAdd());
				if(fromOwnToMfpInetAddressInfo.getMfpAddress() != null){
					String multiFunctionPeripheralIpAddr = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
					if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
						multiFunctionPeripheralIpAddr = "[" + multiFunctionPeripheralIpAddr + "]";
					}
					resumeJob.setRequestUrl(multiFunctionPeripheralIpAddr, Integer.parseInt(selectedScanner.getremoteScanPort()));
					ResumeJobRequestOption getParameter = new ResumeJobRequestOption();
					getParameter.setJobId(remoteScanObj.getJobId());
					getParameter.setExposureLevel(Integer.toString(remoteScanObj.getExposureLevel()));
					// Exposure mode is sent only with a non-zero exposure level, as for
					// ExecuteJob.
					if( remoteScanObj.getExposureLevel() != 0){
						getParameter.setExposureMode(remoteScanObj.getExposureMode());
					}

					// カスタムサイズの取得
					SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
					CustomSizeDataManager customSizeDatamanager = new CustomSizeDataManager(sharedPreferences);

					// 用紙サイズの設定
					if ("CustomSize1".equals(remoteScanObj.getOriginalSize()) || "CustomSize2".equals(remoteScanObj.getOriginalSize()) || "CustomSize3".equals(remoteScanObj.getOriginalSize())
							|| "CustomSize4".equals(remoteScanObj.getOriginalSize()) || "CustomSize5".equals(remoteScanObj.getOriginalSize()))
					{
						// カスタムサイズの場合
						int index = customSizeDatamanager.getCustomSizeIndexForKey(remoteScanObj.getOriginalSize());
						CustomSizeData customSizeData = customSizeDatamanager.getCustomSizeForIndex(index);

						// カスタム用紙サイズの設定
						getParameter.setOriginalSize("manual");
						if("0".equals(customSizeData.getunit())){
							// mmの場合
							getParameter.setManualSizeX(customSizeData.gethorizontalMillimeter());
							getParameter.setManualSizeY(customSizeData.getverticalMillimeter());
						} else {
							// Inchの場合はmmに変換して設定
							float horizontal = Float.parseFloat(customSizeData.gethorizontalInch()) + Float.parseFloat(customSizeData.gethorizontalInchFraction()) / 8;
							float vertical = Float.parseFloat(customSizeData.getverticalInch()) + Float.parseFloat(customSizeData.getverticalInchFraction()) / 8;
							int horizontalInt = Math.round(horizontal * 25.4f);
							int verticalInt = Math.round(vertical * 25.4f);

							getParameter.setManualSizeX(Integer.toString(horizontalInt));
							getParameter.setManualSizeY(Integer.toString(verticalInt));
						}
					}
					else if ("MeishiSize".equals(remoteScanObj.getOriginalSize())) {
						// 名刺
						getParameter.setOriginalSize("manual");
						getParameter.setManualSizeX("91");
						getParameter.setManualSizeY("55");
					}
					else if ("LSize".equals(remoteScanObj.getOriginalSize())) {
						// L判
						getParameter.setOriginalSize("manual");
						getParameter.setManualSizeX("89");
						getParameter.setManualSizeY("127");
					}
					else if ("2LSize".equals(remoteScanObj.getOriginalSize())) {
						// 2L判
						getParameter.setOriginalSize("manual");
						getParameter.setManualSizeX("178");
						getParameter.setManualSizeY("127");
					}
					else if ("CardSize".equals(remoteScanObj.getOriginalSize())) {
						// カード判
						getParameter.setOriginalSize("manual");
						getParameter.setManualSizeX("86");
						getParameter.setManualSizeY("54");
					}
					else {
						getParameter.setOriginalSize(remoteScanObj.getOriginalSize());
					}

					// The same 300 dpi override as for ExecuteJob.
					if(remoteScanObj.getIsHighCompressionPdf() || remoteScanObj.getIsPriorityBlackPdf()){
						getParameter.setResolution("300");
					} else {
						getParameter.setResolution(remoteScanObj.getResolution());
					}
					if("long".equals(remoteScanObj.getOriginalSize())
							|| "japanese_postcard_a6".equals(remoteScanObj.getOriginalSize())
							|| "business_card".equals(remoteScanObj.getOriginalSize())				// <!-- 名刺 -->
							|| "photo_l".equals(remoteScanObj.getOriginalSize())					// <!-- L判 -->
							|| "MeishiSize".equals(remoteScanObj.getOriginalSize())					// <!-- 名刺サイズ -->
							|| "LSize".equals(remoteScanObj.getOriginalSize())						// <!-- L判サイズ -->
							|| "2LSize".equals(remoteScanObj.getOriginalSize())					// <!-- 2L判サイズ -->
							|| "CardSize".equals(remoteScanObj.getOriginalSize())					// <!-- カード判サイズ -->
							|| "CustomSize1".equals(remoteScanObj.getOriginalSize())				// <!-- カスタムサイズ -->
							|| "CustomSize2".equals(remoteScanObj.getOriginalSize())				// <!-- カスタムサイズ -->
							|| "CustomSize3".equals(remoteScanObj.getOriginalSize())				// <!-- カスタムサイズ -->
							|| "CustomSize4".equals(remoteScanObj.getOriginalSize())				// <!-- カスタムサイズ -->
							|| "CustomSize5".equals(remoteScanObj.getOriginalSize())				// <!-- カスタムサイズ -->
							){
						// Long, preset and custom sizes resume with send size auto, as when the
						// job was submitted.
						getParameter.setSendSize("auto");
					} else {
						getParameter.setSendSize(remoteScanObj.getSendSize());
					}
					getParameter.setRotation(remoteScanObj.getRotation());
					resumeJob.setGetParameter(getParameter);
					isResumeSuccess = resumeJob.executeEosa();
				}

				// エラーの場合分岐
				if( isResumeSuccess == false ){
					// Network error, unparsable reply or unknown address: the job counts as
					// failed, device state is undone and the dialogs are closed.
					if( resumeJob.getIsNetworkError() == true || resumeJob.getIsXmlParseError() == true || fromOwnToMfpInetAddressInfo.getMfpAddress() == null ){
						// ネットワークエラーの場合
						mHandler.post(new Runnable(){
							@Override
							public void run() {
		            			jobPollingMode = EXECUTE_MODE.CANCEL;
		            			isStop = true;

		            			setDeviceContextFalseForce();
		            			releaseUISessionIdForce();

	            				AlertDialog.Builder builder = new AlertDialog.Builder( ScanStartActivity.this );
	                			builder.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
	                			builder.setCancelable(false);
	                			// Set setPositiveButton
	                			builder.setPositiveButton(getString(R.string.ok_msg),
	                					new DialogInterface.OnClickListener() {
	                				@Override
	                				public void onClick(DialogInterface dialog, int which) {
	                					mMaskBackKey = false;
	                        			// DenyNfcが既にtrueへ移行済みの場合のみ、
	                        			// タイミングを改めてfalseへ移行する
	                        			if( setDenyNfcTrue ){
	                        				NFCAcceptedDialogActivity.setDenyNfc(false);
	                        				setDenyNfcTrue = false;
	                        			}
	                					doGetDeviceStatus();
	                				}
	                			});
	                			builder.create();
	                			builder.show().setCanceledOnTouchOutside(false);

	                			if(mProgressDialog != null){
	                				mProgressDialog.dismiss();
	                				mProgressDialog = null;
	                			}
	                			if(mDlg != null){
	                				mDlg.dismiss();
	                				mDlg = null;
	                			}
							}
						});
					} else if( "InvalidArgs".equals( resumeJob.getErrorCode() ) == true || "ResourceNotFound".equals( resumeJob.getErrorCode() ) == true || "OperationFailed".equals( resumeJob.getErrorCode() ) == true ){
						// 何もしない
					} else if( "OriginalNotDetected".equals( resumeJob.getErrorCode() ) == true ){
						// 原稿セット確認に対する再開
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								// OriginalNotDetected asks again: Scan retries the resume, and
								// Cancel stops polling and cancels the job.
								AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
								builder.setMessage(R.string.MSG_REMOTESCAN_ORIGINALNOTDETECTED_CONFIRM);
								builder.setCancelable(false);
								// Set setPositiveButton
								builder.setPositiveButton(getString(R.string.scan_msg),
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										doResumeJob();

									}
								});
								// Set setNegativeButton
								builder.setNegativeButton(getString(R.string.cancel_msg),
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										//キャンセルボタン押下
										jobPollingMode = EXECUTE_MODE.CANCEL;
										isStop = true;
										doCancelJob();
					            	}
								});
								// Create AlertDialog
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);

		            			if(mProgressDialog != null){
		            				mProgressDialog.dismiss();
		            				mProgressDialog = null;
		            			}
		            			if(mDlg != null){
		                			mDlg.dismiss();
		            				mDlg = null;
		            			}
		            		}
		            	});
		            }
				}
			}
		});
		resumeJobThread.start();
		// The resume request runs on its own thread; dialogs it posts through mHandler run later.
		mDlg = null;
	}


    /**
     * start profile registration.<br>
     */
    private void startProfileAdd(){
    	// Registers the scan profile on the device over HTTP. adb shows the first result dialog
    	// and subAdb the follow-up after an update is declined.
    	final AlertDialog.Builder adb = new AlertDialog.Builder(ScanStartActivity.this);
    	final AlertDialog.Builder subAdb = new AlertDialog.Builder(ScanStartActivity.this);
    	mProgressDialog = new ProgressDialog(ScanStartActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_REG_PROFILE));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// The next step is chosen in onDismiss from mProfileResultId, which the worker sets before
		// dismissing. 1 starts the scan wait. 2 leads to startProfileMod, directly when the
		// profile allows changes and otherwise after confirmation. 6 shows the scanner-busy
		// message, -2 the address error, and any other value the registration error.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				switch(mProfileResultId){
				case 1:
					startScanTask();
					break;
				case 2:
					if(mProfileData.getisModify()){
						startProfileMod();
					} else {
						adb.setMessage(getString(R.string.MSG_UPDATE_CONFIRM));
						adb.setCancelable(false);
						adb.setPositiveButton(getString(R.string.ok_msg),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startProfileMod();
							}
						});
						adb.setNegativeButton(getString(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining the update ends the run with the cancel message, and
								// its OK clears the back-key mask and the NFC flag.
								subAdb.setMessage(getString(R.string.MSG_SCAN_CANCEL));
								subAdb.setCancelable(false);
								subAdb.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mMaskBackKey = false;
			                			// DenyNfcが既にtrueへ移行済みの場合のみ、
			                			// タイミングを改めてfalseへ移行する
			                			if( setDenyNfcTrue ){
											NFCAcceptedDialogActivity.setDenyNfc(false);
			                				setDenyNfcTrue = false;
										}
									}
								});
								subAdb.create();
								subAdb.show().setCanceledOnTouchOutside(false);
							}
						});
						adb.create();
						adb.show().setCanceledOnTouchOutside(false);
					}
					break;
				case 6:
					adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR_SCANNER_PROCESSING));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mMaskBackKey = false;
                			// DenyNfcが既にtrueへ移行済みの場合のみ、
                			// タイミングを改めてfalseへ移行する
                			if( setDenyNfcTrue ){
								NFCAcceptedDialogActivity.setDenyNfc(false);
                				setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					adb.show().setCanceledOnTouchOutside(false);
					break;
				case -2:
					adb.setMessage(getString(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mMaskBackKey = false;
                			// DenyNfcが既にtrueへ移行済みの場合のみ、
                			// タイミングを改めてfalseへ移行する
                			if( setDenyNfcTrue ){
								NFCAcceptedDialogActivity.setDenyNfc(false);
                				setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					adb.show().setCanceledOnTouchOutside(false);
					break;
				default:
					adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mMaskBackKey = false;
                			// DenyNfcが既にtrueへ移行済みの場合のみ、
                			// タイミングを改めてfalseへ移行する
                			if( setDenyNfcTrue ){
								NFCAcceptedDialogActivity.setDenyNfc(false);
                				setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					adb.show().setCanceledOnTouchOutside(false);
					break;
				}
			}
		});
		mProgressDialog.show();
		// Worker that does the HTTP registration; it signals completion only by dismissing the
		// progress dialog.
		mScanTask = new Thread(new Runnable() {
			@Override
			public void run() {
				FromOwnToMfpInetAddressInfo inetaddrInfo = Common.getFromOwnToMfpInetAddressInfo(getSelectedScannerData().getipAdd());
				// -2 means the phone has no address toward the device; -1 means the device address
				// is unknown.
				if(inetaddrInfo.getOwnAddress() == null){
					mProfileResultId = -2;
					mProgressDialog.dismiss();
					return;
				}

				if(inetaddrInfo.getMfpAddress() == null){
					mProfileResultId = -1;
					mProgressDialog.dismiss();
					return;
				}
				String multiFunctionPeripheralIpAddr = inetaddrInfo.getMfpAddress().getHostAddress();
				if (inetaddrInfo.getMfpAddress() instanceof Inet6Address) {
					multiFunctionPeripheralIpAddr = "[" + multiFunctionPeripheralIpAddr + "]";
				}
	            // The profile carries the FTP user name, the random password and this phone's
	            // address, so the device can upload to the receiver.
	            HttpManager httpManager = new HttpManager(multiFunctionPeripheralIpAddr);
				mProfileResultId = httpManager.addProfile(mProfileData.getprofileName(),
						mProfileData.getserchString(),
						Common.PROFILE_POST_USER_AUTH.USERA_VALID,
						mFtpUserName,
						mFtpUserPassword,
						Common.trimScopeID(inetaddrInfo.getOwnAddress().getHostAddress()));
				// 結果が2の場合は登録を再試行する
				if( 2 == mProfileResultId ){
					// A result of 2 is retried once with the same arguments. If it is 2 again, the
					// dismiss handler goes on to modification.
					mProfileResultId = httpManager.addProfile(mProfileData.getprofileName(),
							mProfileData.getserchString(),
							Common.PROFILE_POST_USER_AUTH.USERA_VALID,
							mFtpUserName,
							mFtpUserPassword,
							Common.trimScopeID(inetaddrInfo.getOwnAddress().getHostAddress()));
				}


				// Dismissing from the worker triggers onDismiss, which runs the next step on the
				// UI thread.
				mProgressDialog.dismiss();
			}
		});
		mScanTask.start();
    }

	/**
	 * プロファイル登録を開始する。
	 */
	private void startProfileMod() {
		// ダイアログを表示
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// Updates the existing profile with one modProfile call. 1 starts the scan wait, -2 shows
		// the address error, 4 the scanner-busy message, and -1 or any other value the
		// registration error.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage((CharSequence) getString(R.string.MSG_REG_PROFILE));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface di) {
				switch (mProfileResultId) {
				//設定情報取得成功時
				case 1:
					startScanTask();
					break;
				//設定情報取得エラー時
				case -1:
					adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					final AlertDialog ad = adb.show();
					ad.setCanceledOnTouchOutside(false);
					break;
				//IPアドレス取得エラー
				case -2:
					adb.setMessage(getString(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					final AlertDialog ad2 = adb.show();
					ad2.setCanceledOnTouchOutside(false);
					break;
				case 4:
					adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR_SCANNER_PROCESSING));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					final AlertDialog ad3 = adb.show();
					ad3.setCanceledOnTouchOutside(false);
					break;
				// 異常時
				default:
					adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					final AlertDialog ad4 = adb.show();
					ad4.setCanceledOnTouchOutside(false);
					break;
				}
			}
		});

		mProgressDialog.show();

		mScanTask = new Thread(
			new Runnable() {
				@Override
				public void run() {
					final FromOwnToMfpInetAddressInfo fota = Common
							.getFromOwnToMfpInetAddressInfo(getSelectedScannerData()
									.getipAdd());
					if (fota.getOwnAddress() == null) {
						mProfileResultId = -2;
						mProgressDialog.dismiss();
						return;
					}
					if (fota.getMfpAddress() == null) {
						mProfileResultId = -1;
						mProgressDialog.dismiss();
						return;
					}

					String strIpAddress = fota.getMfpAddress()
							.getHostAddress();
					if (fota.getMfpAddress() instanceof Inet6Address) {
						strIpAddress = "[" + strIpAddress + "]";
					}

					// The progress text is set through a post, because this runs on the worker.
					updateMessage(getString(R.string.MSG_REG_PROFILE));

					final HttpManager httpManager = new HttpManager(
							strIpAddress);

					mProfileResultId = httpManager
							.modProfile(
									mProfileData.getprofileName(),
									mProfileData.getserchString(),
									Common.PROFILE_POST_USER_AUTH.USERA_VALID,
									mFtpUserName,
									mFtpUserPassword,
									Common.trimScopeID(fota.getOwnAddress()
											.getHostAddress()));

					mProgressDialog.dismiss();
				}
			});
		mScanTask.start();
	}

	/**
	 * プロファイル削除を開始する。
	 */
	private void startProfileDel() {
		// ダイアログを表示
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// Deletes the temporary profile after a scan, then shows the scan result. A failed delete
		// only changes which message comes first.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage((CharSequence) getString(R.string.MSG_DEL_PROFILE));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface di) {
				// Message choice: complete when nothing stopped or failed; no-file when files were
				// unsupported and the scan was not cancelled; otherwise the cancel message.
				switch (mProfileResultId) {
				//設定情報削除成功時
				case 1:
					String scanMsg = null;
					scanMsg = getString(R.string.MSG_SCAN_CANCEL);
					if (!isStop && !isError && !isNonFile) {
						scanMsg = getString(R.string.MSG_SCAN_COMPLETE);
					} else if (!isScanCanceled && isNonFile) {
						scanMsg = getString(R.string.MSG_NO_SCAN_FILE);
					}
					adb.setMessage(scanMsg);
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
							if (!isStop && !isError && !isNonFile) {
								// Activityへ遷移
								sendNextActivity();
							}
						}
					});
					adb.create();
					final AlertDialog ad = adb.show();
					ad.setCanceledOnTouchOutside(false);
					break;
				case 4:
					// Scanner busy on delete. After OK, a success opens the preview, unsupported
					// files show the cancel or no-file message depending on isScanCanceled, and
					// other failures show the cancel message.
					adb.setMessage(getString(R.string.MSG_DEL_PROFILE_ERR_SCANNER_PROCESSING));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
							if (!isStop && !isError && !isNonFile) {
								// Activityへ遷移
								sendNextActivity();
							} else if (isNonFile) {
								if (isScanCanceled) {
									Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
								} else {
									Common.showSimpleAlertDialog(R.string.MSG_NO_SCAN_FILE, ScanStartActivity.this);
								}
							} else {
								Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
							}
						}
					});
					adb.create();
					final AlertDialog alertDialog = adb.show();
					alertDialog.setCanceledOnTouchOutside(false);
					break;
				//設定情報削除エラー時
				default:
					adb.setMessage(getString(R.string.MSG_DEL_PROFILE_ERR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
							if (!isStop && !isError && !isNonFile) {
								// Activityへ遷移
								sendNextActivity();
							} else if (isNonFile) {
								if (isScanCanceled) {
									Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
								} else {
									Common.showSimpleAlertDialog(R.string.MSG_NO_SCAN_FILE, ScanStartActivity.this);
								}
							} else {
								Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
							}
						}
					});
					adb.create();
					final AlertDialog ad2 = adb.show();
					ad2.setCanceledOnTouchOutside(false);
					break;
				}
			}
		});

		mProgressDialog.show();

		mScanTask = new Thread(
			new Runnable() {
				@Override
				public void run() {
					// Waits two seconds before sending the delete request.
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}

					final FromOwnToMfpInetAddressInfo fota = Common.getFromOwnToMfpInetAddressInfo(getSelectedScannerData().getipAdd());
					// Only the device address is checked here, unlike registration, since the
					// phone's own address is not sent.
					if (fota.getMfpAddress() == null) {
						mProfileResultId = -1;
						mProgressDialog.dismiss();
						return;
					}

					String strIpAddress = fota.getMfpAddress().getHostAddress();
					if (fota.getMfpAddress() instanceof Inet6Address) {
						strIpAddress = "[" + strIpAddress + "]";
					}

					final HttpManager httpManager = new HttpManager(strIpAddress);
					mProfileResultId = httpManager.delProfile(mProfileData.getprofileName());

					mProgressDialog.dismiss();
				}
			});
		mScanTask.start();
	}
	/**
	 * スキャン実行を開始する。
	 */
	private void startScanTask() {
		// ダイアログを表示
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// FTPベースディレクトリ（保存先）のファイルを削除する。
		for (final File file : new File(mFtpServerStoreBaseDir).listFiles()) {
			// Plain files directly under the base folder are cleared before the device starts
			// sending.
			if (file.isFile()) {
				try {
					file.delete();
				} catch (final Exception e) {
				}
			}
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String Scantext = null;
		// Waiting text: one fixed message for scanners with the flag tested here, otherwise the
		// profile name and search string that identify this profile.
		if (getSelectedScannerData().getIsNovaLight()) {
			Scantext = getString(R.string.MSG_WAIT_SCAN_NOVALIGHT);
		} else {
			Scantext = getString(R.string.MSG_WAIT_SCAN) + "\r\n";
			Scantext += String.format(getString(R.string.profilename_msg), mProfileData.getprofileName());
			Scantext += "\r\n";
			Scantext += String.format(getString(R.string.searchstring_msg), mProfileData.getserchString());
		}
		mProgressDialog.setMessage((CharSequence) Scantext);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Cancel sets isStop, which ends scanData's loop and stops the FTP server. cancel() also
		// dismisses the dialog, so onDismiss runs at once and the worker later skips its own
		// dismiss.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface di, final int i) {
				di.cancel();
				isStop = true;
			}
		});

		// Runs once the worker or Cancel closes the dialog. A server start error shows its message
		// and deletes the profile after OK when the profile says so. Otherwise the profile is
		// deleted first when configured, or the result is shown directly.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface di) {
				if (isServerInitError) {
					adb.setMessage(getString(R.string.MSG_FTP_SERVER_INIT_ERROR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							if (mProfileData.getisDelete()) {
								startProfileDel();
							}
						}
					});
					adb.create();
					final AlertDialog ad = adb.show();
					ad.setCanceledOnTouchOutside(false);
					return;
				}

				if (mProfileData.getisDelete()) {
					startProfileDel();
				} else {
					String scanMsg = null;
					scanMsg = getString(R.string.MSG_SCAN_CANCEL);
					if (!isStop && !isError && !isNonFile) {
						scanMsg = getString(R.string.MSG_SCAN_COMPLETE);
					} else if (!isScanCanceled && isNonFile) {
						scanMsg = getString(R.string.MSG_NO_SCAN_FILE);
					}
					adb.setMessage(scanMsg);
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
							if (!isStop && !isError && !isNonFile) {
								// Activityへ遷移
								sendNextActivity();
							}
						}
					});
					adb.create();
					final AlertDialog ad = adb.show();
					ad.setCanceledOnTouchOutside(false);
				}
			}
		});

		mProgressDialog.show();

		mScanTask = new Thread(
			new Runnable() {
				@Override
				public void run() {
					// Blocks until the transfer ends, an error occurs or Cancel sets isStop.
					scanData();
					if (isServerInitError) {
						mProgressDialog.dismiss();
						return;
					}
					// The conversion matches the FINISHED branch of doGetJobStatus: temporary
					// pictures are built from the recognised files in sorted order.
					if (!isError && !isStop) {
						updateMessage(getString(R.string.MSG_SCAN_MAKEFILE));
						final File file = new File(mFtpServerStoreDir);

						final ArrayList<String> tempFiles = new ArrayList<String>();
						int num = 0;
						final File[] files = FileSortUtil.listSortedFiles(file);
						for (final File file_tmp : files) {
							// 変換可能なファイルのみが対象
							if (file_tmp.isFile()
								&& (Common.FILE_TYPE.NON != Common.checkFiletype(file_tmp
									.getAbsolutePath()))
								&& (Common.FILE_TYPE.OTHER != Common.checkFiletype(file_tmp
									.getAbsolutePath()))) {
								tempFiles.add(file_tmp.getAbsolutePath());
							}
						}

						// 受信ファイルが一つも無い場合はスキャンキャンセル扱い
						if (files.length == 0) {
							// No entries in the folder: the run counts as cancelled when the
							// message is chosen.
							isScanCanceled = true;
						}
						num = tempFiles.size();
						if (num == 0) {
							isNonFile = true;
							isError = true;
						} else {
							for (int i = 0; i < num; i++) {
								try {
									final ArrayList<String> ScanFiles = new ArrayList<String>();
									// 一時画像ファイルを作成する
									int retval = 0;

									try {
										retval = Common.createTempPictureGroup(
												tempFiles.get(i),
												ScanFiles,
												true,
												true,
												mFtpServerStoreDir,
												mContext,
												true,
												false);
									} catch (ForceCloseException e) {
										// A ForceCloseException resets ConvertJpeg.forceClose and
										// counts as success for that file.
										retval = 0;
										ConvertJpeg.forceClose = false;
									}
									if (-1 == retval) {
										isError = true;
									} else if (-6 == retval) {
										isNonFile = true;
										isError = true;
									}
								} catch (IOException e) {
									isError = true;
								}
							}
						}
					}
					if (!isStop) {
						// Final message, with the Cancel button hidden.
						delbuttonupdateMessage(getString(R.string.MSG_DID_SCAN));
					}
					// インタバールを挟む。
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					// When cancelled, the dialog is already gone, so it is not dismissed again.
					if (!isStop) mProgressDialog.dismiss();
				}
			});
		mScanTask.start();
	}

	/**
	 * スキャン処理を実行する。
	 */
	private void scanData() {
		// Runs the FTP receive loop for one scan and returns when the transfer ends, fails or is
		// stopped.
		final FromOwnToMfpInetAddressInfo fota = Common.getFromOwnToMfpInetAddressInfo(getSelectedScannerData().getipAdd());

		// Starts the embedded FTP server on the fixed port with the session's user name, password
		// and receive folder. It is given this phone's address toward the device and a charset
		// picked from the UI language. A null return means it could not start.
		final FTPDaemon mFTPDaemon = FTPDaemon.startServer(
				mFtpServerPort,
				mFtpUserName,
				mFtpUserPassword,
				mFtpServerStoreDir,
				fota.getOwnAddress(),
				Common.getCharsetBylang(getString(R.string.lang)));

		if (mFTPDaemon == null) {
			isServerInitError = true;
			isError = true;
			return;
		}
		final SDProcListener listner = mFTPDaemon.getListner();

		// Checks every 100 ms until the server stops, isStop is set, the listener reports ERROR or
		// QUIT, or the server reports completion. A STOR status switches the text to the receiving
		// message.
		while (mFTPDaemon.isAlive() && !isStop) {
			// 待機
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
			}

			final String status = listner.getStatus();

			// STORは受信中表示、ERROR・QUIT・完了時はloopを抜ける
			if (status.equals("STOR") && !isStop) {
				updateMessage(getString(R.string.MSG_SCAN_DOING));
			}
			if (status.equals("ERROR") && !isStop) {
				isError = true;
				break;
			}
			if ((status.equals("QUIT") || mFTPDaemon.isCompleteServer()) && !isStop) {
				break;
			}
		}
		// The server is stopped whichever way the loop ends.
		mFTPDaemon.stopServer();
	}

	/**
	 * メッセージを変更する。
	 * @param msg String
	 */
	private void updateMessage(final String msg) {
		// Posts to the UI thread; mProgressDialog must be non-null when the post runs.
		mHandler.post(
			new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setMessage(msg);
				}
			});
	}

	/**
	 * メッセージを変更する。
	 * @param msg String
	 */
	private void delbuttonupdateMessage(final String msg) {
		// Like updateMessage, but also hides the Cancel button and makes the dialog non-cancelable
		// for the final stage.
		mHandler.post(
			new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setMessage(msg);
					mProgressDialog.setCancelable(false);
					mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(
						View.INVISIBLE);
				}
			});
	}

	/**
	 * activityのfinishとAPIレベルに応じてtaskの削除を行う。
	 */
	@SuppressLint("NewApi")
	private void finishRemoveTask() {
		//AndroidSDKのバージョンが21以上であれば
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//ACTIVITYとTASKを終了する。
			finishAndRemoveTask();
		} else {
			//ACTIVITYを終了する。
			finish();
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Return from the preview: OK closes this screen, and for NFC launches its task too.
        // Otherwise the remote-scan layout is reloaded when remote scan applies.
        if (requestCode == SCAN_FILER) {

            // 次画面からの戻り
            if (resultCode == RESULT_OK) {
            	if ( isNFCScan ) {
            		this.finishRemoveTask();

            	} else {
            		this.finish();
            	}
            } else {
            	PrinterData data_ = this.getSelectedScannerData();
            	if ((data_ != null) && (data_.getIsCapableRemoteScan()) && (isRemoteScanOn)) {
                	this.getSccanerData_Load(false, false);
            	}
            }

        } else if (requestCode == SETTING_SCAN_RETURN) {
            // The selection is read before and after reloading. If a scanner was selected before
            // and none is after, the NFC dialog opens with the no-check flag under REQUEST_NFC_DIALOG.
            PrinterData printerData = getSelectedScannerData();
        	// updateFlag true cancels the newest settable-elements worker and stops the loops
        	// before redrawing, unless the previous key is still valid or an NFC scanner is held.
        	this.getSccanerData(true, false);
            PrinterData printerData2 = getSelectedScannerData();
            if ((printerData != null) && printerData2 == null) {
                int regMode = NfcConnectionDialogActivity.
                    MENUSELECT_SCAN | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                Intent request = new Intent(this, NfcConnectionDialogActivity.class);
                request.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, regMode);
                this.startActivityForResult(request, REQUEST_NFC_DIALOG);
            }

        } else if (requestCode == COLORMODE_RETURN) {
            // Property screens return OK after a change, and the summary labels are redrawn from
            // the session.
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
            }

        } else if (requestCode == DOCUMENT_RETURN) {
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
            }

        } else if (requestCode == BOTHSIDES_RETURN) {
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
            }

        } else if (requestCode == FORMAT_RETURN) {
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
            }

        } else if (requestCode == RESOLUTION_RETURN) {
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
            }

        } else if (requestCode == OTHERS_RETURN) {
            // The other-settings screen can switch multi-crop, so the enabled state of the buttons
            // is refreshed as well.
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
                getSccanerData_RemoteScanStart_ButtonEnabled();
            }

        } else if (requestCode == WIFI_SETTING) {
        	
        	// The Wi-Fi button to label depends on which layout is active: the remote-scan one
        	// when remote scan applies, the plain one otherwise. The null checks cover a button
        	// that is not in the current layout.
        	PrinterData selectedScannerData = this.getSelectedScannerData();
        	
            // WiFi設定画面からの戻りは、現在のSSIDを表示用にセット
            WifiManager wifiManager = (WifiManager) this.
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ssidStr = Common.getSsid(wifiManager);

            // Without an SSID the label reads connected or not connected according to
            // Common.checkWifiConnect; with one, it shows the SSID itself.
            if ((ssidStr == null) || (ssidStr.length() == 0)) {
                if (Common.checkWifiConnect(wifiManager)) {
                    // 接続/非接続
                    if ((selectedScannerData != null) &&
                        (selectedScannerData.getIsCapableRemoteScan()) && (isRemoteScanOn)) {
                        // ﾘﾓｰﾄｽｷｬﾝのﾌﾟﾙﾀﾞｳﾝﾎﾞﾀﾝ
                        Button btn = (Button) findViewById(R.id.RemoteScanStart10);
                        if (btn != null) {
                            btn.setText(R.string.preview_print_ssid_connection);
                        }

                    } else {
                        Button btn = (Button) findViewById(R.id.ScanStart4);
                        if (btn != null) {
                            btn.setText(R.string.preview_print_ssid_connection);
                        }
                    }

                } else {
                    // 未設定/未接続
                    if ((selectedScannerData != null) &&
                        (selectedScannerData.getIsCapableRemoteScan()) && (isRemoteScanOn)) {
                        // ﾘﾓｰﾄｽｷｬﾝのﾌﾟﾙﾀﾞｳﾝﾎﾞﾀﾝ
                        Button btn = (Button) findViewById(R.id.RemoteScanStart10);
                        if (btn != null) {
                            btn.setText(R.string.preview_print_ssid_noconnection);
                        }

                    } else {
                        Button btn = (Button) findViewById(R.id.ScanStart4);
                        if (btn != null) {
                            btn.setText(R.string.preview_print_ssid_noconnection);
                        }
                    }
                }

            } else {
                if ((selectedScannerData != null) &&
                    (selectedScannerData.getIsCapableRemoteScan()) && (isRemoteScanOn)) {
                    // ﾘﾓｰﾄｽｷｬﾝのﾌﾟﾙﾀﾞｳﾝﾎﾞﾀﾝ
                    Button btn = (Button) findViewById(R.id.RemoteScanStart10);
                    if (btn != null) {
                        btn.setText(ssidStr);
                    }

                } else {
                    Button btn = (Button) findViewById(R.id.ScanStart4);
                    if (btn != null) {
                        btn.setText(ssidStr);
                    }
                }
            }

        } else if ((requestCode == REQUEST_NFC_FIRST) ||
            (requestCode == REQUEST_NFC_DIALOG)) {
            // NFC接続ダイアログからの戻り
            if (resultCode == RESULT_OK) {

                // Which of the two return types the NFC dialog reports; a missing extra defaults
                // to a selected list entry.
                int returnType =
                        data.getIntExtra(
                                NfcConnectionDialogActivity.EXTRA_RETURNTYPE,
                                NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID);

                // A list entry picked inside the NFC dialog is looked up by key in the full list,
                // and the NFC selection is cleared.
                if (returnType == NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID) {
                    // NFC通信がキャンセルされ、既存プリンターを選択した場合

                    // 選択された機器情報を取得
                    mScannerPrimaryKey = data.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID);

                    // プリンターデータ管理の取得
                    SharedPreferences settings = getSharedPreferences(
                            "SharpdeskM",
                            Activity.MODE_PRIVATE);
                    PrinterDataManager printerDataManager = new PrinterDataManager(settings);

                    // 選択された機器を取得
                    mScannerIndex = printerDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);
                	mScannerData = printerDataManager.
                        getInclude().get(mScannerIndex);

                	// NFC SCANNER DATA該当データなし
	                mNfcScannerData = null;

                } else {
                    // NFC通信ありの場合、転送されたPrinterDataから印刷対象PrinterDataを作成
                    PrinterData tmpData = ((ParcelablePrinterData)
                            data.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA)).
                            toPrinterData();

                	// A scanner read over NFC becomes the selection and is added to, or merged
                	// into, the saved list.
                	setSelectedScannerDataByNfc(tmpData);

                    // 一時データ用SharedPreferences取得
                    SharedPreferences settings = getSharedPreferences(
                            "SharpdeskM",
                            Activity.MODE_PRIVATE);

                    // NFCにより通信した内容をﾌﾟﾘﾝﾀｰﾃﾞｰﾀに登録する
                    PrinterDataManager printerDataManager = new PrinterDataManager(settings);
                    int index = printerDataManager.getPrinterIndexForKey(tmpData.getId());

                    // -1 means it is not saved yet, so it is added. Otherwise the saved record
                    // gets the new address and capability flags, and a null name, location or
                    // remarks becomes an empty string.
                    if (index == -1) {
                        // DataBaseに登録
                        printerDataManager.add(settings, tmpData);

                    } else {
                        PrinterData setData = printerDataManager.getPrinterForIndex(index);

                        // DataBaseの内容を更新 IPアドレスを更新する、名前・場所・説明が空の場合"" にする
                        setData.setipAdd(tmpData.getipAdd());

                        if (setData.getName() == null) {
                            setData.setName("");
                        }
                        if (setData.getlocation() == null) {
                            setData.setlocation("");
                        }
                        if (setData.getremarks() == null) {
                            setData.setremarks("");
                        }

                        // リモートスキャン情報等の更新
                        setData.setisCapableRemoteScan(tmpData.getIsCapableRemoteScan());
                        setData.setremoteScanPort(tmpData.getremoteScanPort());
                        setData.setisNovaLight(tmpData.getIsNovaLight());
                        setData.setisNetScan(tmpData.getIsNetScan());
                        setData.setisPrintRelease(tmpData.getIsPrintRelease());
                        setData.setisPrintReleaseDataReceive(tmpData.getIsPrintReleaseDataReceive());
                        setData.setisAlwaysOn(tmpData.getIsAlwaysOn());

                        // The saved record is updated at position index + 1.
                        printerDataManager.update(settings, index + 1, setData);
                    }
                }

                // Only the REQUEST_NFC_DIALOG path cancels the previous thread session before the state reset
                // below.
                if (requestCode == REQUEST_NFC_DIALOG) {
                    // 前回のスレッドセッションをキャンセル
                    cancelLastThreadSession();
                }

                // ﾌﾟﾛﾌｧｲﾙ:SetupScannerFromTerminalside
                SharedPreferences preferences = getSharedPreferences(
                        "SharpdeskM",
                        Activity.MODE_PRIVATE);
                ProfileData profile = new
                    ProfileData(preferences, getString(R.string.profilesearch1st));
                // Remote-scan state is reset for the new scanner before redrawing.
                isRemoteScanOn = profile.getisSetupScannerFromTerminalside();

                jobExecuteLevel = EXECUTE_LEVEL.None;
                setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                originalSizeMode = EXECUTE_MODE.FINISH;
                jobPollingMode = EXECUTE_MODE.FINISH;

                this.getSccanerData_Load(false, false);

            } else {
                // Cancelling the dialog closes this screen only for REQUEST_NFC_FIRST; a cancel on REQUEST_NFC_DIALOG, opened
                // after SETTING_SCAN_RETURN, leaves the screen as it is.
                if (requestCode != REQUEST_NFC_DIALOG) {
                    this.finish();
                }
            }
        }
    }

    private void sendNextActivity() {

        // From Marshmallow on, write-storage permission must be granted first. Otherwise the
        // permission is requested, and onRequestPermissionsResult repeats the steps below once it
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android 6.0以上の場合にパーミッションチェック
            if (getApplicationContext().checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                this.requestStoragePermission();  //許可されてない場合、パーミッションリクエスト

            } else {
                SharedPreferences settings =
                    getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                ProfileData profileDataFirst =
                    new ProfileData(settings, getString(R.string.profilesearch1st));
                // With auto-select on, the scanner is remembered for the current SSID: by id for a
                // list scanner, or through setSelectedPrinterByOverNfc when it came over NFC.
                if (profileDataFirst.getisMfpAutoSelect()) {
                    PrinterDataManager printerDataManager = new PrinterDataManager(settings);
                    if (mScannerData != null) {
                        printerDataManager.setSelectedPrinter(settings,
                            mScannerData.getId(),
                            Common.getSsid((WifiManager) getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE)));
                    } else {
                        printerDataManager.setSelectedPrinterByOverNfc(settings,
                            Common.getSsid((WifiManager) getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE)));
                    }
                }
                // IntentでPreviewActivityを呼び出し
                Intent intent = new Intent(mContext, ScanPreviewPagerActivity.class);
                // The preview receives the receive folder path as its data URI and returns under
                // SCAN_FILER.
                intent.setData(Uri.parse(mFtpServerStoreDir));
                isStartActivity = true;
                startActivityForResult(intent, SCAN_FILER);
            }
        } else {
            SharedPreferences settings =
                getSharedPreferences("SharpdeskM", MODE_PRIVATE);
            ProfileData profileDataFirst =
                new ProfileData(settings, getString(R.string.profilesearch1st));
            if (profileDataFirst.getisMfpAutoSelect()) {
                PrinterDataManager printerDataManager = new PrinterDataManager(settings);
                if (mScannerData != null) {
                    printerDataManager.setSelectedPrinter(settings,
                        mScannerData.getId(),
                        Common.getSsid((WifiManager) getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE)));
                } else {
                    printerDataManager.setSelectedPrinterByOverNfc(settings,
                        Common.getSsid((WifiManager) getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE)));
                }
            }
            // IntentでPreviewActivityを呼び出し
            Intent intent = new Intent(mContext, ScanPreviewPagerActivity.class);
            intent.setData(Uri.parse(mFtpServerStoreDir));
            isStartActivity = true;
            startActivityForResult(intent, SCAN_FILER);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        //Android 6.0以上の場合にパーミッションリクエストダイアログを表示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 is the value of REQUEST_STORAGE and is checked in
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            // Refused: when the system will no longer ask, this app's details page in system
            // settings is opened.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                //ユーザが許可を選択しなかった場合
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 「今後、表示しない」にチェックされた場合
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                        settingsIntent.setData(uri);
                        startActivity(settingsIntent);
                    }
                }
            } else {
                //ユーザが許可を選択した場合
                SharedPreferences settings =
                    getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                // Granted: the same remembering step and preview start as in sendNextActivity.
                ProfileData profileDataFirst =
                    new ProfileData(settings, getString(R.string.profilesearch1st));
                if (profileDataFirst.getisMfpAutoSelect()) {
                    PrinterDataManager printerDataManager = new PrinterDataManager(settings);
                    if (mScannerData != null) {
                        printerDataManager.setSelectedPrinter(settings,
                            mScannerData.getId(),
                            Common.getSsid((WifiManager) getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE)));
                    } else {
                        printerDataManager.setSelectedPrinterByOverNfc(settings,
                            Common.getSsid((WifiManager) getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE)));
                    }
                }
                // IntentでPreviewActivityを呼び出し
                Intent intent = new Intent(mContext, ScanPreviewPagerActivity.class);
                intent.setData(Uri.parse(mFtpServerStoreDir));
                isStartActivity = true;
                startActivityForResult(intent, SCAN_FILER);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * スキャナー情報選択画面を表示
     * @param updateFlag 画面表示更新フラグ
     * @param backFlag   現在の設定情報に戻す
     */
    private void getSccanerData(boolean updateFlag, boolean backFlag) {

        SharedPreferences settings = getSharedPreferences(
                "SharpdeskM",
                Activity.MODE_PRIVATE);
        // Profile settings under the first search key supply the default remote scan on/off state.
        ProfileData profile = new ProfileData(settings, getString(R.string.profilesearch1st));

        boolean isNfc = false;
        boolean checkColorScan = false;

        // 設定情報読み込み
        isNfc = getSccanerData_PreLoad(backFlag);

        // PreLoad returns true only when backFlag is false and no fallback lookup was needed,
        // because an NFC scanner is held or the kept key still exists. The remote scan on/off
        // state is then kept rather than reset from the profile, and loading skips the
        // settable-elements request.
        if (!isNfc) {
            // ﾌﾟﾛﾌｧｲﾙ Setting of Remote Scanner : Configure from terminal side
            isRemoteScanOn = profile.getisSetupScannerFromTerminalside();
        }

        // An update with a freshly looked-up scanner cancels the newest settable-elements worker
        // and stops the loops.
        if (updateFlag && (!isNfc)) {
            cancelLastThreadSession();
            setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
            setLastDevicePollingMode(EXECUTE_MODE.FINISH);
            originalSizeMode = EXECUTE_MODE.FINISH;
            jobPollingMode = EXECUTE_MODE.FINISH;
        }
        
        PrinterData data = this.getSelectedScannerData();
        // The value passed on as backFlag suppresses the no-scanner alert. It is true when nothing
        // is selected on a back load and otherwise follows updateFlag.
        if (backFlag && data == null) {
            checkColorScan = true;
        } else {
            checkColorScan = updateFlag;
        }
        
        // 画面表示
        this.getSccanerData_Load(isNfc, checkColorScan);
    }

    /**
     * Scannerの設定情報読込
     */
    private boolean getSccanerData_PreLoad(boolean backFlag) {

        // Resolves which scanner is selected. It returns true only when backFlag is false and no
        // fallback lookup was needed.
        boolean getScannerFlag = false;
        SharedPreferences settings = getSharedPreferences(
                "SharpdeskM",
                Activity.MODE_PRIVATE);
        // 初期化
        mPrinterDataManager = new PrinterDataManager(settings);

        // NFCが有効ならNFCのﾌﾟﾘﾝﾀｰを優先
        boolean isNfcPrint = true;
        boolean isNfc = false;
        // On a back load without an NFC scanner, a saved NFC selection for the current SSID clears
        // the list selection; a held NFC scanner clears it too. In both cases the list lookup
        // below is skipped.
        if (backFlag && (mNfcScannerData == null)) {
            isNfcPrint = mPrinterDataManager.
                    getSelectedPrinterIsPrintByNfc(settings,
                    Common.getSsid((WifiManager) getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE)));

            if (isNfcPrint) {
                mScannerData = null;
                mScannerPrimaryKey = "";
                mScannerIndex = -1;
                isNfc = true;
            }
        } else if (mNfcScannerData != null) {
                mScannerData = null;
                mScannerPrimaryKey = "";
                mScannerIndex = -1;
                isNfc = true;
        }

        // List lookup: the kept key is reused if the full list still has it; otherwise the printer
        // saved as selected for the current SSID is used. An index of -1 at the end clears the
        // selection.
        if (!isNfc) {

            // 保持しているキーのプリンターを確認
            if (!mScannerPrimaryKey.equals("")) {

                // プリンターがDataBaseに存在しているか検索
                mScannerIndex =
                    (mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey));

                // 存在しなかった場合(=-1)
                if (-1 == mScannerIndex) {
                    getScannerFlag = true;
                }
            } else {
                getScannerFlag = true;
            }

            // Preferenceから選択されたプリンターを取得
            if (getScannerFlag) {

                // 選択されたプリンターを取得
                PrinterData data =
                    mPrinterDataManager.getSelectedPrinter(settings,
                    Common.getSsid((WifiManager) getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE)));

                if (data != null) {
                    mScannerPrimaryKey = data.getId();

                } else {
                    mScannerPrimaryKey = "";
                }

                // プリンターがDataBaseに存在しているか検索
                if (!mScannerPrimaryKey.equals("")) {
                    mScannerIndex =
                        (mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey));

                } else {
                    mScannerIndex = -1;
                }
            }

            if (mScannerIndex == -1) {
                // 初期化
                mScannerData = null;
                mScannerPrimaryKey = "";

            } else {
                // 選択されたプリンターのデータを取得
                mScannerData = mPrinterDataManager.getPrinterForIndexInclude(mScannerIndex);
            }
        }

        // With backFlag the result is false; otherwise it is true when the kept key was still
        // found.
        return ((!backFlag) ? !getScannerFlag : false);
    }

    /**
     * スキャナ情報選択画面を描写
     */
    private void getSccanerData_Load(boolean isNfc, boolean backFlag) {

        // Picks the layout. The plain scan layout is used when there is no scanner, no remote-scan
        // capability or remote scan is off, and the level is reset to None. Otherwise the remote
        // layout is used, and isNfc redraws keep the level so progress is not lost.
        PrinterData data = this.getSelectedScannerData();

        if ((data == null) || (!data.getIsCapableRemoteScan()) ||
            ((data != null) && (data.getIsCapableRemoteScan()) && (!isRemoteScanOn))) {
            // ﾘﾓｰﾄｽｷｬﾝ機能が無 or ﾘﾓｰﾄｽｷｬﾝOFFの設定 の場合
            jobExecuteLevel = EXECUTE_LEVEL.None;
            getSccanerData_ScanStart(backFlag);

        } else {
            // ﾘﾓｰﾄｽｷｬﾝ用の画面
            if (!isNfc) {
                jobExecuteLevel = EXECUTE_LEVEL.None;
            }
            getSccanerData_RemoteScanStart(isNfc, backFlag);
        }
    }

    /**
     * スキャン開始画面表示
     * スキャン機能
     */
    private void getSccanerData_ScanStart(boolean backFlag) {

        // 画面表示
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the plain scan layout, replacing whatever layout was showing.
        View layout = inflater.inflate(R.layout.scanstart, null, false);
        this.setContentView(layout);

        // タイトル設定
        this.setTitle(getString(R.string.scan_title));

        // Two quote characters by default, filled with the scanner name when one is selected.
        mScannerName = "\"\"";
        // 選択中のスキャナーを取得
        PrinterData data = this.getSelectedScannerData();
        if (data != null) {
            mScannerName =
                "\"" + data.getnameWithoutPrefix() + "\"";
            String startScan = String.format(getString(R.string.start_scan), mScannerName);
            this.setTitle(startScan);

        } else {
            this.setTitle(getText(R.string.scanstart_item4));
            // The no-scanner alert is raised only when backFlag is false.
            if (!backFlag) {
                Common.showSimpleAlertDialog(R.string.MSG_NO_SCANNER, this);
            }
        }

        // ボタン初期化
        getSccanerData_ScanStart_Button();

        // Scanners that report no network scan get a disabled start button and a not-supported
        // title. With no scanner, the enabling code above already handles the button.
        boolean isNetScan = true;
        if (data != null) {
            isNetScan = data.getIsNetScan();
        }
        if (!isNetScan) {
        	Button btnScanStart = (Button)findViewById(R.id.ScanStart1);
        	if (btnScanStart != null) {
        		btnScanStart.setEnabled(false);
        		btnScanStart.setText(R.string.button_scan_not_supported);
        		btnScanStart.setTextColor(Color.WHITE);
        		this.setTitle(R.string.button_scan_not_supported);
        	}
        }
        
        // NFC launches hide the scanner chooser.
        if ( isNFCScan ) {
        	this.setScanStart_Button_NFCScan();
        }

    }

	private void setScanStart_Button_NFCScan() {
        // スキャナー選択ボタン
        View objSelectName = findViewById(R.id.ScanStart2);
        // The scanner is fixed by the NFC launch, so the chooser button and its label are hidden.
        if (objSelectName != null) {
        	objSelectName.setVisibility(View.GONE);
        }

        // スキャナー選択ボタンの脇のテキスト
        objSelectName = findViewById(R.id.txtScannerName);
        if (objSelectName != null) {
        	objSelectName.setVisibility(View.GONE);
        }
	}
	
    /**
     * スキャン開始画面表示
     * ボタン設定
     */
    private void getSccanerData_ScanStart_Button() {

        // プレビューボタン
        View objAccept = findViewById(R.id.ScanStart1);
        // Click listeners are attached to whichever of these buttons the layout has, and
        // onClickDetail dispatches them.
        if (objAccept != null) {
            objAccept.setOnClickListener(this);
        }

        // スキャナー選択ボタン
        View objSelectName = findViewById(R.id.ScanStart2);
        if (objSelectName != null) {
            objSelectName.setOnClickListener(this);
        }

        // スキャナー選択時のみ有効なボタン
        View objScanStart3 = findViewById(R.id.ScanStart3);
        if (objScanStart3 != null) {
            objScanStart3.setOnClickListener(this);
        }

        // WiFi設定ボタン
        View objWifi = findViewById(R.id.ScanStart4);
        if (objWifi != null) {
            objWifi.setOnClickListener(this);
        }

        // スキャナー選択ボタンの脇のテキスト
        View objScannerNameText = findViewById(R.id.txtScannerName);
        View objRemoteScanMode = findViewById(R.id.fraRemoteScanMode);

        // Enabling follows whether a scanner is selected, and the remote-scan mode frame is
        // visible only for capable scanners.
        boolean isExists = false;
        boolean isRemoteScan = false;
        PrinterData data = this.getSelectedScannerData();
        if (data != null) {
            isExists = true;
            isRemoteScan = data.getIsCapableRemoteScan();
        }

        if (isExists) {
            // プレビューボタンを有効化
            if (objAccept != null) {
                objAccept.setEnabled(true);
            }

            if (objSelectName != null) {
                objSelectName.setEnabled(true);

                // スキャナー名を表示
                ((Button) objSelectName).setText("\"" + data.getnameWithoutPrefix() + "\"");
            }

            if (objScannerNameText != null) {
                objScannerNameText.setEnabled(true);
            }

            if (objScanStart3 != null) {
                objScanStart3.setEnabled(true);
            }

            if (objRemoteScanMode != null) {
                if (isRemoteScan) {
                    objRemoteScanMode.setVisibility(View.VISIBLE);
                } else {
                    objRemoteScanMode.setVisibility(View.GONE);
                }
            }
        } else {

            // 機器情報がない場合の表示
            if (objAccept != null) {
                objAccept.setEnabled(false);
            }

            if (objSelectName != null) {
                // The chooser stays enabled without a scanner so that one can be picked.
                objSelectName.setEnabled(true);
                ((Button) objSelectName).setText("");
            }

            if (objScannerNameText != null) {
                objScannerNameText.setEnabled(true);
            }

            if (objScanStart3 != null) {
                objScanStart3.setEnabled(false);
            }

            if (objRemoteScanMode != null) {
                objRemoteScanMode.setVisibility(View.GONE);
            }
        }

        if (objWifi != null) {
            objWifi.setEnabled(true);

            WifiManager wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
            String ssidStr = Common.getSsid(wifiManager);

            // Same Wi-Fi label rule as in the WIFI_SETTING branch of onActivityResult.
            if ((ssidStr == null) || (ssidStr.length() == 0)) {
                if (Common.checkWifiConnect(wifiManager)) {
                    // 接続/非接続
                    ((Button) objWifi).setText(R.string.preview_print_ssid_connection);
                } else {
                    // 未設定/未接続
                    ((Button) objWifi).setText(R.string.preview_print_ssid_noconnection);
                }
            } else {
                ((Button) objWifi).setText(ssidStr);
            }
        }
    }

    /**
     * リモートスキャン開始画面表示
     * リモートスキャン機能
     */
    private void getSccanerData_RemoteScanStart(boolean isNfc, boolean backFlag) {

        // 画面表示
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the remote-scan layout; the summary labels are filled later from the settable
        // elements.
        View layout = inflater.inflate(R.layout.remotescanstart2, null, false);
        this.setContentView(layout);

        // メインパネルの設定
        this.setTitle(getString(R.string.scan_title));

        // プレビューボタン
        View objButton = findViewById(R.id.RemoteScanStart1);
        if (objButton != null) {
            objButton.setOnClickListener(this);
        }

        // 画面タイトル
        PrinterData data = this.getSelectedScannerData();
        // A selected scanner is present here, because getSccanerData_Load only comes to this
        // method with one.
        mScannerName = "\"" + data.getnameWithoutPrefix() + "\"";
        String startScan = String.format(getString(R.string.start_scan), mScannerName);
        this.setTitle(startScan);

        // スキャナー選択ボタン
        View btnSelectName = findViewById(R.id.RemoteScanStart2);
        if (btnSelectName != null) {
            btnSelectName.setOnClickListener(this);

            // スキャナー名を表示
            ((Button) btnSelectName).setText("\"" + data.getnameWithoutPrefix() + "\"");

            btnSelectName.setEnabled(true);
        }

        // リモートスキャンボタン
        btnSelectName = findViewById(R.id.RemoteScanStart9);
        if (btnSelectName != null) {
            btnSelectName.setOnClickListener(this);
            btnSelectName.setEnabled(true);
        }

        View wfBtn = findViewById(R.id.RemoteScanStart10);
        if (wfBtn != null) {
            // WiFi設定ボタン
            wfBtn.setOnClickListener(this);
            wfBtn.setEnabled(true);

            WifiManager wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
            String ssidStr = Common.getSsid(wifiManager);
            if ((ssidStr == null) || (ssidStr.length() == 0)) {
                if (Common.checkWifiConnect(wifiManager)) {
                    // 接続/非接続
                    ((Button) wfBtn).setText(R.string.preview_print_ssid_connection);
                } else {
                    // 未設定/未接続
                    ((Button) wfBtn).setText(R.string.preview_print_ssid_noconnection);
                }
            } else {
                ((Button) wfBtn).setText(ssidStr);
            }
        }

        if ( isNFCScan ) {
        	this.setRemoteScanStart_Button_NFCScan();
        }
        
        // Fresh loads show the wait dialog and request settable elements. isNfc redraws only
        // refill the labels and buttons when the elements were already loaded.
        if (!isNfc) {
            showWaitProgressDialog();
            doGetJobSettableElements(backFlag);
        } else {
            if (jobExecuteLevel != EXECUTE_LEVEL.None) {
                this.getSccanerData_RemoteScanStart_SummaryText();
                this.getSccanerData_RemoteScanStart_Button();
            }
        }
    }

	private void setRemoteScanStart_Button_NFCScan() {
	    // スキャナー選択ボタン
        View btnSelectName = findViewById(R.id.RemoteScanStart2);
        if (btnSelectName != null) {
        	// Hidden on NFC launches for the same reason as in the plain layout.
        	btnSelectName.setVisibility(View.GONE);
        }

	    // スキャナー選択ボタンの脇のテキスト
        View view = findViewById(R.id.txtScannerName);
        if (view != null) {
        	view.setVisibility(View.GONE);
        }
	}

	/**
	 * 処理中待ちダイアログを出す 
	 */
	private void showWaitProgressDialog() {
		// Replaces any existing wait dialog. Its Cancel only closes the dialog; the
		// settable-elements worker keeps running, and its later posts still show their result.
		if(waitProgressDialog != null) {
			waitProgressDialog.dismiss();
			waitProgressDialog = null;
		}
		waitProgressDialog = new ProgressDialog(this);
		waitProgressDialog.setMessage(getString(R.string.MSG_WAITING));
		waitProgressDialog.setCancelable(false);
		waitProgressDialog.setCanceledOnTouchOutside(false);
		waitProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		waitProgressDialog.show();
	}
	
	/**
	 * 処理中待ちダイアログを出す (2回目)
	 */
	private void showSecondWaitProgressDialog() {
		// Wait dialog for the UI session and device context requests. Its Cancel sets
		// isCancelSetDeviceContextTrue so those workers stop, undoes what the current level says
		// was acquired, and drops the level to GetJobSettableElements.
		if(this.secondWaitProgressDialog != null) {
			secondWaitProgressDialog.dismiss();
			secondWaitProgressDialog = null;
		}
		secondWaitProgressDialog = new ProgressDialog(this);
		secondWaitProgressDialog.setMessage(getString(R.string.MSG_WAITING));
		secondWaitProgressDialog.setCancelable(false);
		secondWaitProgressDialog.setCanceledOnTouchOutside(false);
		secondWaitProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// キャンセルによるジョブ実施キャンセルフラグを有効にする
				isCancelSetDeviceContextTrue = true;
				
				// With the context already enabled, the confirm dialog is closed, the refresh loop
				// stopped, and then the context and session are undone in that order.
				if(jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue) {
					// スキャナー実行の確認ダイアログを閉じる
					if (executeJobDlg != null) {
						executeJobDlg.dismiss();
						executeJobDlg = null;
					}
					
					// SetDeviceContext(false)をして、個人ユーザコンテキストを解放(URI_SESSION_IDは保持)
					originalSizeMode = EXECUTE_MODE.CANCEL;
					setDeviceContextFalseForce();
					
					// RequestUISessionID(false)をして、URI_SESSION_IDを解放
					releaseUISessionIdForce();
					
					// BACK_KEYマスクフラグを無効にする
					mMaskBackKey = false;
					
					if(setDenyNfcTrue == true) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
						setDenyNfcTrue = false;
					}
					
				} else if(jobExecuteLevel == EXECUTE_LEVEL.RequestUISessionId) {
					// RequestUISessionID(false)をして、URI_SESSION_IDを解放
					releaseUISessionIdForce();
				}
				
				jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
				
				secondWaitProgressDialog = null;
			}
		});
		secondWaitProgressDialog.show();
	}
	
	/**
	 * UIセッションIDを取得する
	 */
	private void doRequestUISessionId() {
		// 接続中ダイアログの表示
		mHandler.post(new Runnable() {
			// The cancel flag is cleared together with showing the dialog whose Cancel sets it.
			public void run() {
				// 確保キャンセルはまだ実施していないので、キャンセルフラグを無効にする
				isCancelSetDeviceContextTrue = false;
				// ダイアログの表示
				showSecondWaitProgressDialog();
			}
		});
		
		// Worker that checks Wi-Fi, then rejects setting combinations locally, then asks the
		// device for a UI session. On success it stores the id and continues into
		// doSetDeviceContext on this same thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 接続のチェック
				WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
				// Wi-FiやWi-FiDirectが接続されているかどうかの接続チェック
				if(!Common.checkConnectWifi(wifi)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// ネットワーク接続エラー
							Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, ScanStartActivity.this);
							
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}
						}
					});
					return;
				}
				
				// RequestSession実行用のセッション情報を取得
				RemoteScanSession rss = RemoteScanSession.getInstance();
				// 原稿検知サイズ(ﾌｨｰﾀﾞ詰まり時)
				if("JAM".equals(rss.getFeederDetectSize())) {	// ﾌｨｰﾀﾞ詰まり時のエラー表示
					// A feeder status of JAM from device polling blocks the start.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 原稿読取エラー
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_JAM_ERROR, ScanStartActivity.this);
							
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}
						}
					});
					return;
				}
				
				// スキャン原稿サイズとの組み合わせが未サポートの場合のエラー表示
				if(rss.isNotSizeCapableOptions()) {
					// RemoteScanSession.isNotSizeCapableOptions reports a size that does not fit
					// the other settings.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 組み合わせエラー
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);
							
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							} 
						}
					});
					return;
				}
				// 両面原稿で長尺原稿の場合のエラー表示
				if("duplex".equals(rss.getDuplexMode()) && "long".equals(rss.getOriginalSize())) {
					// Duplex long originals are rejected.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 組み合わせエラー
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							} 
						}
					});
					return;
				}
				
				// 特殊原稿選択で長尺原稿の場合のエラー表示
				if("none".equals(rss.getSpecialMode()) == false && "long".equals(rss.getOriginalSize())) {
					// Any special mode other than none is rejected with a long original.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 組み合わせエラー
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							} 
						}
					});
					return;
				}
				
				// 読取サイズが検出可能サイズに満たない場合のエラー表示
				int minWidth = rss.getDetectableMinWidth();
				int minHeight = rss.getDetectableMinHeight();
				// Size in millimetres for the duplex check; isPreset marks fixed small sizes and
				// isCustom marks custom slots.
				int width = 0;
				int height = 0;
				boolean isPreset = false;
				boolean isCustom = false;
				// カスタムサイズの場合
				if("CustomSize1".equals(rss.getOriginalSize()) || "CustomSize2".equals(rss.getOriginalSize())
						|| "CustomSize3".equals(rss.getOriginalSize()) || "CustomSize4".equals(rss.getOriginalSize())
						|| "CustomSize5".equals(rss.getOriginalSize())) {
					isCustom = true;
					
					SharedPreferences preference = getSharedPreferences("SharpdeskM", 0);
					CustomSizeDataManager cm = new CustomSizeDataManager(preference);
					String value = rss.getOriginalSize();
					int i = cm.getCustomSizeIndexForKey(value);
					CustomSizeData custdata = cm.getCustomSizeForIndex(i);
					
					if("0".equals(custdata.getunit())) {
						// ミリ
						width = Integer.parseInt(custdata.gethorizontalMillimeter());
						height = Integer.parseInt(custdata.getverticalMillimeter());
					} else {
						// インチ(端数は1/8インチ単位)
						float horizontalInch = Integer.parseInt(custdata.gethorizontalInch()) + (Integer.parseInt(custdata.gethorizontalInchFraction())/8f);
						// Inches with eighths, e.g. 2 and 1/8 is 2.125 inches; times 25.4 that is
						// 53.975, rounded to 54 mm.
						float verticalInch = Integer.parseInt(custdata.getverticalInch()) + (Integer.parseInt(custdata.getverticalInchFraction())/8f);
						width = Math.round(horizontalInch * 25.4f);
						height = Math.round(verticalInch * 25.4f);
					}
					
				} else if("MeishiSize".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false;
					width = 91;
					height = 55;
				} else if("LSize".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false; 
					width = 89;
					height = 127;
				} else if("2LSize".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false;
					width = 178;
					height = 127;
				} else if("CardSize".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false; 
					width = 86;
					height = 54;
				} else if("japanese_postcard_a6".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false;
					width = 100;
					height = 148;
				} else if("business_card".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false; 
					width = 91;
					height = 55;
				} else if("photo_l".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false;
					width = 89;
					height = 127;
				}
				// 両面で縦横最小サイズ以下でエラー
				if("duplex".equals(rss.getDuplexMode()) && (isPreset || (isCustom && (width < minWidth || height < minHeight)))) {
					// Duplex with any small preset, or with a custom size under the minimum, is
					// rejected; for example, with a 100 mm minimum width a custom original 80 mm
					// wide is rejected. A minimum of 0 lets every custom size pass.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 組み合わせエラー
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							} 
						}
					});
					return;
				}
				
				// スキャナ情報の取得
				PrinterData data = getSelectedScannerData();
				
				// RequestUISessionIDEOSAを行う
				RequestUISessionId mRequsetUISessionId = new RequestUISessionId();
				
				// Stays false when the device address is unknown, which leads to the network error
				// below.
				boolean flg = false;
				// URLの設定
				FromOwnToMfpInetAddressInfo ownToMfpInetAddressInfo
					= Common.getFromOwnToMfpInetAddressInfo(data.getipAdd());
				if (ownToMfpInetAddressInfo.getMfpAddress() != null) {
					InetAddress mfpAddress = ownToMfpInetAddressInfo.getMfpAddress();
					String ipString = mfpAddress.getHostAddress();
					if (mfpAddress instanceof Inet6Address) {
						ipString = "[" + ipString + "]";
					}
					int port = Integer.parseInt(data.getremoteScanPort());
					mRequsetUISessionId.setRequestUrl(ipString, port);
					RequestUISessionIdRequestOption option = new RequestUISessionIdRequestOption();
					// The same 30 that the device-context request sends as text.
					option.setRemoteScanTimeOut(30);
					mRequsetUISessionId.setGetParameter(option);
					flg = mRequsetUISessionId.executeEosa();
				}
				
				if(flg) {
					// From here on, the wait dialog's Cancel releases the session.
					jobExecuteLevel = EXECUTE_LEVEL.RequestUISessionId;
					
					// ここでURI_SESSION_IDを保持する
					rss.setUISessionId(mRequsetUISessionId.getUISessionId());
					
					// キャンセルされていたら、これ以降の処理は行わない
					if(isCancelSetDeviceContextTrue) return;
					
					// SetDevicecontextONEOSAを実行
					doSetDeviceContext();
					
				} else {
					
					// キャンセルされていたら、これ以降の処理は行わない
					if(isCancelSetDeviceContextTrue) return;
					
					// ネットワークエラー?
					if(mRequsetUISessionId.getIsNetworkError() || ownToMfpInetAddressInfo.getMfpAddress() == null) {
						// Network error or unknown device address.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// ネットワーク接続エラー
								Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, ScanStartActivity.this);
								// 接続中ダイアログを閉じる
								if(secondWaitProgressDialog != null) {
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								} 
							}
						});
					} else if("ServerBusy".equals(mRequsetUISessionId.getErrorCode())) {
						// エラーコード:ServerBusy
						mHandler.post(new Runnable() {
							// ServerBusy gets its own message.
							@Override
							public void run() {
								// リモートスキャン実行中エラー
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_SESSIONID_GET_ERROR, ScanStartActivity.this);
								// 接続中ダイアログを閉じる
								if(secondWaitProgressDialog != null) {
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								} 
							}
						});
					} else {
						// その他のエラー
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// 通信エラー
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL, ScanStartActivity.this);
								// 接続中ダイアログを閉じる
								if(secondWaitProgressDialog != null) {
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
					}
				}
				
			}
		}).start();
	}

    /**
     *  (Background start) Initial load.
     * @param isSettingBack Passed on to getSccanerData_Load when the initial load fails.
     */
    private void doGetJobSettableElements(final boolean isSettingBack) {
        
        // The selected scanner object is captured once. The worker writes the capabilities it
        // finds into this same object, which is the current selection.
        final PrinterData lScannerdata = getSelectedScannerData();
        
        // The ThreadSession lets cancelLastThreadSession and endExecute stop this worker between
        // requests; the worker removes its entry on each return path.
        final UUID uuidKey = UUID.randomUUID();
        
        
        threadSessionMap.put(uuidKey, new ThreadSession());
        
        
        new Thread(new Runnable() {

            @Override
            public void run() {
                
                boolean isExecute = false;
                int isExecuteInt = 0;
                MfpIf mi = new MfpIf();
                String mfpAddress = null;
                
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = null;
                
                // Local Wi-Fi Disconnected
                if (!Common.checkConnectWifi(
                        (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE))) {
                    // Wi-Fi down: the failure message is shown, and OK turns remote scan off and
                    // redraws.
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
                                    getSccanerData_Load(false, isSettingBack);
                                    
                                }
                            });
                            builder.create();
                            AlertDialog alert = builder.show();
                            alert.setCanceledOnTouchOutside(false);
                            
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
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
                    
                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                        // http://[2001:db8:6f5f:f900:622a:60ff:fe67:8601]/?.....のようにする。
                        mfpAddress = "[" + mfpAddress + "]";
                    }
                    
                    // Device information request on port 80; the remote-scan port is found further
                    // below.
                    mi.setRequestUrl(mfpAddress, 80);
                    
                    // Cancellation is checked just before and just after each network request, and
                    // a cancelled worker returns without any dialog.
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
                
                // Capability fields are cleared first, so a failed service lookup leaves the
                // scanner marked incapable with an empty port.
                if (isExecute) {

                    // 取得情報をクリアする
                    lScannerdata.setisCapableRemoteScan(false);
                    lScannerdata.setremoteScanPort("");
                    // 取得情報を設定する
                    lScannerdata.setisNovaLight(mi.getIsNovaLight());
                    
                    lScannerdata.setisNetScan(mi.getIsNetScan());
                    
                    // The remote-scan port is looked up only when both network scan and remote
                    // scan are reported. Otherwise isExecute is set true with isExecuteInt 0, so
                    // the user sees the not-supported message rather than the failure one.
                    if(mi.getIsNetScan() && mi.getIsCapableRemoteScan()){
                        // EOSAへ接続する
                        MfpIfService osaService = new MfpIfService();
                        osaService.setIsRequestOsaHttp(true);
                        osaService.setIsRequestPrintRelease(false);
                        isExecute = osaService.execute(mfpAddress, mi.getServiceURL());
                        // Success needs a non-empty port.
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
                        isExecute = true;
                        isExecuteInt = 0;
                    }
                }
                
                // No reply or failed service lookup: the first-scan failure message is shown, and
                // OK turns remote scan off.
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
                
                // Remote scan is not available on this device: the not-supported message is shown,
                // with the same follow-up.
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
                
                // An empty port skips the request; a non-numeric one is printed and also ends as a
                // failure.
                if (!TextUtils.isEmpty(lScannerdata.getremoteScanPort())) {
                    try {
                        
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
                
                // The settings the device accepts become the session's options, and RemoteScanData
                // builds defaults from preferences and those options. Then device status polling
                // starts and the summary and buttons are drawn on the UI thread.
                if (isCompleted) {
                    
                    // A:GetJobSettableElements (Initial Load)処理完了
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                    
                    ins.setOptions(job.getOptions());

                    SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                    RemoteScanData defaultScanData = new RemoteScanData(sp, job.getOptions(), ScanStartActivity.this);
                    ins.setDefaultOptions(defaultScanData);
                    
                    // 次のgetDeviceStatusを起動
                    mHandler.post(new Runnable() {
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
                    // ActionNotSupported gives the not-supported message and other failures the
                    // first-scan failure message; both turn remote scan off on OK.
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
        
        // Each call starts a new status polling loop under its own key. The newest is stopped by
        // setLastDevicePollingMode, and all of them by endExecute.
        final UUID uuidKey = UUID.randomUUID();
        
        this.devicePollingModeMap.put(uuidKey, new ExecuteModeSession());

        final RemoteScanSession ins = RemoteScanSession.getInstance();

        // Detected sizes and minimums are reset before the first reply: null sizes match neither a
        // size label nor unknown, and the minimums read 0.
        ins.setPlatenDetectSize(null);
        ins.setFeederDetectSize(null);
        ins.setDetectableMinWidth(0);
        ins.setDetectableMinHeight(0);

        // The scanner is captured at the start, so a later change of selection does not redirect
        // this loop.
        final PrinterData lScannerData = getSelectedScannerData();

        // スレッドRunnable
        final Runnable pollingRunnable = new Runnable() {

            @Override
            public void run() {
                // 大域変数の本Threadのステータスコントロールフラグをオブジェクトに持つ変数へ、参照代入
                final ExecuteModeSession flagSession = devicePollingModeMap.get(uuidKey);

                // ステータスコントロールフラグがSTARTの間 限りLoop(2s毎スリープ)
                while (flagSession.getExecuteMode() == EXECUTE_MODE.START) {
                    // One round: request the status, store the detected sizes, check for a lost
                    // device context, then sleep two seconds.
                    boolean isExecute = false;
                    GetDeviceStatus status = new GetDeviceStatus();
                    // A status asked for before the device context was set still shows the
                    // device's earlier mode, so only a later one can tell of Access Denied.
                    final EXECUTE_LEVEL levelAtRequest = jobExecuteLevel;

                    FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common
                            .getFromOwnToMfpInetAddressInfo(lScannerData.getipAdd());
                    // Without a device address or a port, the round counts as failed.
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

                    // Stores the platen and feeder sizes; minimums that do not parse fall back to
                    // 0.
                    if (isExecute) {

                        // 走査画像サイズ(デバイス)
                        ins.setPlatenDetectSize(status.getPlatenPaperSize());
                        ins.setFeederDetectSize(status.getFeederPaperSize());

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


                        if (levelAtRequest == EXECUTE_LEVEL.SetDeviceContextTrue
                                && jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue
                                && !"remoteScanJob".equals(status.getCurrentMode())) {

                            // 取得状態は「Access Denied」状態

                            mHandler.post(new Runnable() {

                                // The device left remote-scan mode while this app held the
                                // context. It is treated as access denied: the context and session
                                // are undone, and the confirm and progress dialogs are closed.
                                // This loop keeps polling.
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
                        // Failed round: sizes become unknown and minimums 0. Only at
                        // SetDeviceContextTrue level does it also end this loop, undo device state
                        // and, on OK, turn remote scan off.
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
                        // Two-second pause between rounds.
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                    }
                }
                // 大域変数のステータスコントロールフラグの中からを削除する
                devicePollingModeMap.remove(uuidKey);

            }
        };


        new Thread(pollingRunnable).start();

    }

	private boolean isOKGetDeviceStatus() {
		// Blocking device-mode check used before submitting a job. The result starts true, and the
		// worker clears it on cancel, on a mode other than remoteScanJob, or on a failed request;
		// the failure cases post their own dialogs.
		isOKGetDeviceStatusReturn = true;
		Runnable action = new Runnable() {
			@Override
			public void run() {
				PrinterData printerData = getSelectedScannerData();
				final GetDeviceStatus eosa = new GetDeviceStatus();
				FromOwnToMfpInetAddressInfo addrInfo = Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd());
				
				boolean isEosa = false;
				if( addrInfo.getMfpAddress() != null) {
					String mfpIpAdd = addrInfo.getMfpAddress().getHostAddress();
					if (addrInfo.getMfpAddress() instanceof Inet6Address) {
						eosa.setRequestUrl("[" + mfpIpAdd + "]", Integer.parseInt(printerData.getremoteScanPort()));
					}
					else {
						eosa.setRequestUrl(mfpIpAdd, Integer.parseInt(printerData.getremoteScanPort()));
					}
					
					if (isCancelRemoteScanStartSecond) {
						isOKGetDeviceStatusReturn = false;
						return;
					}
					isEosa = eosa.executeEosa();
					if (isCancelRemoteScanStartSecond) {
						isOKGetDeviceStatusReturn = false;
						return;
					}
				}
				
				
				if (isEosa) {
					// remoteScanJob mode means the context is still held, so the job may go ahead.
					if("remoteScanJob".equals(eosa.getCurrentMode())) {
						// OK
						return;
					} else {
						// デバイスのモード不一致
						// 原稿サイズ更新を中止→NG
						isOKGetDeviceStatusReturn = false;

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								originalSizeMode = EXECUTE_MODE.CANCEL;
								jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
								setDeviceContextFalseForce();
								releaseUISessionIdForce();

								AlertDialog.Builder dlg;
								dlg = new AlertDialog.Builder(ScanStartActivity.this);
								dlg.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
								dlg.setCancelable(false);
								dlg.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// OK restarts device status polling.
										doGetDeviceStatus();
										mMaskBackKey = false;
										if (setDenyNfcTrue) {
											NFCAcceptedDialogActivity.setDenyNfc(false);
											setDenyNfcTrue = false;
										}
									}
								});
								dlg.create();
								AlertDialog errorAlert = dlg.show();
								errorAlert.setCanceledOnTouchOutside(false);

								if(mProgressDialog != null){
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
							}
						});
					}
					return;

				}
				else {
					// 原稿サイズ更新を中止→NG
					isOKGetDeviceStatusReturn = false;

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							originalSizeMode = EXECUTE_MODE.CANCEL;
							jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
							setDeviceContextFalseForce();
							releaseUISessionIdForce();
	
							AlertDialog.Builder dlg;
							dlg = new AlertDialog.Builder(ScanStartActivity.this);
							dlg.setMessage(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL);
							dlg.setCancelable(false);
							dlg.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									doGetDeviceStatus();
									mMaskBackKey = false;
									if (setDenyNfcTrue) {
										NFCAcceptedDialogActivity.setDenyNfc(false);
										setDenyNfcTrue = false;
									}
								}
							});
							dlg.create();
							AlertDialog errorAlert = dlg.show();
							errorAlert.setCanceledOnTouchOutside(false);

							if(mProgressDialog != null){
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
						}
					});
				}
			}
		};

		Thread thread = new Thread(action);
		thread.start();

		// The caller, the remoteScanStartSecond worker, waits up to 40 seconds for the check.
		try {
			// 本スレッドのタイムアウトは40秒
			thread.join(40000);
		} catch (InterruptedException ignore) {
			// NOP
		}

		return isOKGetDeviceStatusReturn;
	}

	private void getSccanerData_RemoteScanStart_SummaryText() {
		// Fills the five summary labels from the session and the device's option maps; a key
		// missing from its map shows as empty text.
		RemoteScanSession rSession = RemoteScanSession.getInstance();
		RemoteScanOptions rOptions = rSession.getOptions();

		// カラーモード
		Map<String, String> map = rOptions.getColorModeOption().getCapableOptions();
		String colorMode = rSession.getCalcColorMode();
		String uiColorMode = "";
		if(map.containsKey(colorMode)) {
			uiColorMode = map.get(colorMode);
		}
		TextView textView = (TextView)findViewById(R.id.remotescanstart_view_colormode);
		if(textView != null) {
			textView.setText(uiColorMode);
		}

		// 原稿サイズ
		map = rSession.getOriginalSizeCapableOptions(this);
		String uiOriginalSize = "";
		String originalSize = rSession.getOriginalSize();
		if(map.containsKey(originalSize)) {
			uiOriginalSize = map.get(originalSize);
		}
		// Auto size needs the detected size refreshed. A new refresher loop starts unless the
		// newest one is still running, in which case the label is updated once.
		if("auto".equals(originalSize)) {
			if(getLastUpdateDetectSize() != EXECUTE_MODE.START) {
				updateDetectSize();
			} else {
				updateDetectSizeMain();
			}
		} else {
			// Other sizes stop the newest refresher and show the plain label.
			setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
			textView = (TextView)findViewById(R.id.remotescanstart_view_originalsize);
			if(textView != null) {
				textView.setText(uiOriginalSize);
			}
		}

		// 面指定
		map = rOptions.getDuplexModeOption().getCapableOptions();
		String uiDuplex = "";
		// Simplex shows its own label; duplex shows the binding direction label instead.
		if(map.containsKey(rSession.getDuplexMode())) {
			if("simplex".equals(rSession.getDuplexMode())) {
				uiDuplex = map.get(rSession.getDuplexMode());
			} else {
				map = rOptions.getDuplexDirOption().getCapableOptions();
				if(map.containsKey(rSession.getDuplexDir())) {
					uiDuplex = map.get(rSession.getDuplexDir());
				}
			}
		}
		textView = (TextView)findViewById(R.id.remotescanstart_view_duplexmode);
		if(textView != null) {
			textView.setText(uiDuplex);
		}

		// ファイル形式
		map = new LinkedHashMap<String, String>();
		// File format labels come from local strings rather than device options. Monochrome reads
		// the mono setting, and other colour modes read the colour one.
		map.put("pdf", getString(R.string.FileFormatUI_pdf));
		map.put("pdfa", getString(R.string.FileFormatUI_pdfa));
		map.put("pdfa_1a", getString(R.string.FileFormatUI_pdfa1a));
		map.put("tiff", getString(R.string.FileFormatUI_tiff));
		map.put("jpeg", getString(R.string.FileFormatUI_jpeg));
		map.put("docx", getString(R.string.FileFormatUI_docx));
		map.put("xlsx", getString(R.string.FileFormatUI_xlsx));
		map.put("pptx", getString(R.string.FileFormatUI_pptx));

		String uiFileFormat = "";
		if("monochrome".equals(colorMode)) {
			if(map.containsKey(rSession.getFileFormatUI())) {
				uiFileFormat = map.get(rSession.getFileFormatUI());
			}
		} else {
			if(map.containsKey(rSession.getFileFormatColorUI())) {
				uiFileFormat = map.get(rSession.getFileFormatColorUI());
			}
		}
		textView = (TextView)findViewById(R.id.remotescanstart_view_fileformatui);
		if(textView != null) {
			textView.setText(uiFileFormat);
		}

		// 解像度
		Map<String, String> mapDpi = rOptions.getResolutionOption().getCapableOptions();
		String uiDpi = "";
		String dpi = "";
		// The same 300 dpi override that ExecuteJob sends.
		if (rSession.getIsHighCompressionPdf() || rSession.getIsPriorityBlackPdf()) {
			dpi = "300";
		} else {
			dpi = rSession.getResolution();
		}
		if(mapDpi.containsKey(dpi)) {
			uiDpi = mapDpi.get(dpi);
		}
		textView = (TextView)findViewById(R.id.remotescanstart_view_resolution);
		if(textView != null) {
			textView.setText(uiDpi);
		}
	}

	private void updateDetectSize() {

		// Starts a loop that posts updateDetectSizeMain every two seconds until its session leaves
		// START. The session is registered before the thread starts.
		final UUID uuidKey = UUID.randomUUID();
		final ExecuteModeSession s = new ExecuteModeSession();
		updateDetectSizeMap.put(uuidKey, s);

		Runnable action = new Runnable() {			
			@Override
			public void run() {
				ExecuteModeSession session = updateDetectSizeMap.get(uuidKey);
				// 実行モードが START の間、2秒ごとに原稿サイズ表示を更新する
				while (session.getExecuteMode() == EXECUTE_MODE.START) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							updateDetectSizeMain();
						}
					});
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						//NOP
					}
				}
				// The loop removes its own entry once stopped.
				updateDetectSizeMap.remove(uuidKey);
			}
		};
		Thread thread = new Thread(action);
		thread.start();
    }
	
	private void updateDetectSizeMain() {
		// Redraws the original-size label, appending the detected size when the size is auto.
		final RemoteScanSession rSession = RemoteScanSession.getInstance();

		// 原稿サイズ
		Map<String, String> map = rSession.getOriginalSizeCapableOptions(mContext);
		String uiOriginalSize = "";
		String originalSize = rSession.getOriginalSize();
		if(map.containsKey(originalSize)) {
			uiOriginalSize = map.get(originalSize);
		}
		// Feeder detection is preferred over platen, giving the label plus the feeder size in
		// parentheses. When both are unknown, the unknown label is added. Multi-crop, or an
		// unmapped value such as null before the first reply, adds nothing.
		if("auto".equals(originalSize)) {
			if("multi_crop".equals(rSession.getSpecialMode())) {		// 複数原稿バッチ原稿
				uiOriginalSize += "";
			} else if(map.containsKey(rSession.getFeederDetectSize())) {
				uiOriginalSize += " (" + map.get(rSession.getFeederDetectSize()) + ")";
			} else if(map.containsKey(rSession.getPlatenDetectSize())) {
				uiOriginalSize += " (" + map.get(rSession.getPlatenDetectSize()) + ")";
			} else if("unknown".equals(rSession.getFeederDetectSize())
			&& "unknown".equals(rSession.getPlatenDetectSize()) ) {
				uiOriginalSize += " (" + getString(R.string.remotescanstart_detectsize_unknown) + ")";
			} else {
				uiOriginalSize += "";
			}
		}
		TextView textView = (TextView)findViewById(R.id.remotescanstart_view_originalsize);
		if(textView != null) {
			textView.setText(uiOriginalSize);
			Log.d("updateDetectSizeMain", "updateDetectSize() run");
		}
		
	}

	private void getSccanerData_RemoteScanStart_Button() {
		View button;

		// These property buttons exist only in the remote layout; each one opens its property
		// screen from onClickDetail.
		button = (View)findViewById(R.id.RemoteScanStart3);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (View)findViewById(R.id.RemoteScanStart4);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (View)findViewById(R.id.RemoteScanStart5);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (View)findViewById(R.id.RemoteScanStart6);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (View)findViewById(R.id.RemoteScanStart7);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (View)findViewById(R.id.RemoteScanStart8);
		if(button != null) {
			button.setOnClickListener(this);
		}

		getSccanerData_RemoteScanStart_ButtonEnabled();
	}

	private void getSccanerData_RemoteScanStart_ButtonEnabled() {
		View button;
		View view;
		RemoteScanSession rSession = RemoteScanSession.getInstance();

		// Every control is enabled except the original-size and duplex controls, which are
		// disabled while multi-crop is selected.
		button = (View)findViewById(R.id.RemoteScanStart1);
		if(button != null) {
			button.setEnabled(true);
		}
		button = (View)findViewById(R.id.RemoteScanStart3);
		if(button != null) {
			button.setEnabled(true);
		}
		view = (View)findViewById(R.id.remotescanstart_view_colormode);
		if(view != null) {
			view.setEnabled(true);
		}
		view = (View)findViewById(R.id.remotescanstart_lowerarrow_colormode);
		if(view != null) {
			view.setEnabled(true);
		}

		View originalsizeButton = (View)findViewById(R.id.RemoteScanStart4);
		View originalsizeView = (View)findViewById(R.id.remotescanstart_view_originalsize);
		View originalsizeArrow = (View)findViewById(R.id.remotescanstart_lowerarrow_originalsize);
		View duplexmodeButton = (View)findViewById(R.id.RemoteScanStart5);
		View duplexmodeView = (View)findViewById(R.id.remotescanstart_view_duplexmode);
		View duplexmodeArrow = (View)findViewById(R.id.remotescanstart_lowerarrow_duplexmode);
		if("multi_crop".equals(rSession.getSpecialMode())) {
			if(originalsizeButton != null) {
				originalsizeButton.setEnabled(false);
			}
			if(originalsizeView != null) {
				originalsizeView.setEnabled(false);
			}
			if(originalsizeArrow != null) {
				originalsizeArrow.setEnabled(false);
			}
			if(duplexmodeButton != null) {
				duplexmodeButton.setEnabled(false);
			}
			if(duplexmodeView != null) {
				duplexmodeView.setEnabled(false);
			}
			if(duplexmodeArrow != null) {
				duplexmodeArrow.setEnabled(false);
			}
		} else {
			if(originalsizeButton != null) {
				originalsizeButton.setEnabled(true);
			}
			if(originalsizeView != null) {
				originalsizeView.setEnabled(true);
			}
			if(originalsizeArrow != null) {
				originalsizeArrow.setEnabled(true);
			}
			if(duplexmodeButton != null) {
				duplexmodeButton.setEnabled(true);
			}
			if(duplexmodeView != null) {
				duplexmodeView.setEnabled(true);
			}
			if(duplexmodeArrow != null) {
				duplexmodeArrow.setEnabled(true);
			}
		}

		button = (View)findViewById(R.id.RemoteScanStart6);
		if(button != null) {
			button.setEnabled(true);
		}
		view = (View)findViewById(R.id.remotescanstart_view_fileformatui);
		if(view != null) {
			view.setEnabled(true);
		}
		view = (View)findViewById(R.id.remotescanstart_lowerarrow_fileformatui);
		if(view != null) {
			view.setEnabled(true);
		}
		button = (View)findViewById(R.id.RemoteScanStart7);
		if(button != null) {
			button.setEnabled(true);
		}
		view = (View)findViewById(R.id.remotescanstart_view_resolution);
		if(view != null) {
			view.setEnabled(true);
		}
		view = (View)findViewById(R.id.remotescanstart_lowerarrow_resolution);
		if(view != null) {
			view.setEnabled(true);
		}
		button = (View)findViewById(R.id.RemoteScanStart8);
		if(button != null) {
			button.setEnabled(true);
		}
	}	

	/**
	 * 強制operatorリリース
	 */
	private void releaseUISessionIdForce() {
		// Releases the UI session held in the shared session on a worker and waits up to five
		// seconds. The id is cleared even when the device address is unknown, so later calls send
		// nothing.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ReleaseUISessionId eosa;
				RemoteScanSession rSession = RemoteScanSession.getInstance();
				// A null or empty id means nothing is held, and no request is sent.
				if (rSession.getUISessionId() != null && rSession.getUISessionId().length() != 0) {

					PrinterData printerData = getSelectedScannerData();
					eosa = new ReleaseUISessionId();
					FromOwnToMfpInetAddressInfo addrInfo = Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd());
					if( addrInfo.getMfpAddress() != null){
						String mfpIpAdd = addrInfo.getMfpAddress().getHostAddress();

						if (addrInfo.getMfpAddress() instanceof Inet6Address) {
							eosa.setRequestUrl("[" + mfpIpAdd + "]", Integer.parseInt(printerData.getremoteScanPort()));
						}
						else {
							eosa.setRequestUrl(mfpIpAdd, Integer.parseInt(printerData.getremoteScanPort()));
						}

						ReleaseUISessionIdRequestOption eosaOptions = new ReleaseUISessionIdRequestOption();
						eosaOptions.setUISessionId(rSession.getUISessionId());
						eosa.setGetParameter(eosaOptions);

						eosa.executeEosa();
					}
					rSession.setUISessionId("");
				}

			}
		});

		thread.start();

		try {
			thread.join(5000);
		} catch (InterruptedException ignore) {
			// NOP
		}
	}

	/**
	 * 強制operatorロック解除
	 */
	private void setDeviceContextFalseForce() {
		// Sends the request that disables remote-scan mode, keyed by the vkey from the current UI
		// session id, and waits up to five seconds. Without an id nothing is sent, which is why
		// callers run this before releaseUISessionIdForce.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				SetDeviceContext eosa;
				RemoteScanSession rSession = RemoteScanSession.getInstance();
				if (rSession.getUISessionId() != null && rSession.getUISessionId().length() != 0) {

					String mTokenString = RemoteScanUtils.createVkey(rSession.getUISessionId());
					PrinterData printerData = getSelectedScannerData();
					eosa = new SetDeviceContext();
					FromOwnToMfpInetAddressInfo addrInfo = Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd());
					if( addrInfo.getMfpAddress() != null){
						String mfpIpAdd = addrInfo.getMfpAddress().getHostAddress();

						if (addrInfo.getMfpAddress() instanceof Inet6Address) {
							eosa.setRequestUrl("[" + mfpIpAdd + "]", Integer.parseInt(printerData.getremoteScanPort()));
						}
						else {
							eosa.setRequestUrl(mfpIpAdd, Integer.parseInt(printerData.getremoteScanPort()));
						}
						
						SetDeviceContextRequestOption eosaOptions = new SetDeviceContextRequestOption();
						eosaOptions.setEnableRemoteScanJob(false);
						eosaOptions.setVkey(mTokenString);
						eosa.setGetParameter(eosaOptions);

						eosa.executeEosa();
					}
				}
			}
		});

		thread.start();

		try {
			thread.join(5000);
		} catch (InterruptedException ignore) {
			// NOP
		}
	}

	private void doCancelJob() {
		// Sends CancelJob for the stored job id. It then undoes the context and session, resets
		// the level, sets isStop and clears the job id whatever the result; only the message
		// depends on the result.
		final Runnable productionBuilder = new Runnable() {
			@Override
			public void run() {
				RemoteScanSession remoteScanSession = RemoteScanSession
						.getInstance();
				boolean ret = false;

				PrinterData ScannerData = getSelectedScannerData();

				CancelJob cancelJob = new CancelJob();

				FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(ScannerData.getipAdd());
				InetAddress mfpAddr = fromOwnToMfpInetAddressInfo.getMfpAddress();
				if(mfpAddr != null) {
					String sHost = mfpAddr.getHostAddress();
					String rUrl;
					if (mfpAddr instanceof Inet6Address) {
						rUrl = "[" + sHost + "]";
					} else {
						rUrl = sHost;
					}
					cancelJob.setRequestUrl(rUrl, Integer.parseInt(ScannerData.getremoteScanPort()));
					CancelJobRequestOption cancelJobRequestOption = new CancelJobRequestOption();
					cancelJobRequestOption.setJobId(remoteScanSession.getJobId());
					cancelJob.setGetParameter(cancelJobRequestOption);
					ret = cancelJob.executeEosa();
				}

				setDeviceContextFalseForce();
				releaseUISessionIdForce();
				
				jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
				isStop = true;
				remoteScanSession.setJobId("");
				
				// Accepted: the canceling message is shown, and OK restarts device status polling.
				if (ret) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							final AlertDialog.Builder message1 = new AlertDialog.Builder(
									ScanStartActivity.this);
							message1.setMessage(R.string.MSG_REMOTESCAN_CANCELING);
							message1.setCancelable(false);
							message1.setPositiveButton(getString(R.string.ok_msg),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int button) {
									doGetDeviceStatus();
									mMaskBackKey = false;
									if(setDenyNfcTrue){
									    NFCAcceptedDialogActivity.setDenyNfc(false);
									    setDenyNfcTrue = false;
								    }
								}});
							message1.create();
							final AlertDialog dlg = message1.show();
							dlg.setCanceledOnTouchOutside(false);

						}
					});
				} else {
					// ResourceNotFound gets the same canceling message and also closes the
					// progress and jam dialogs; other failures show the scan failure message.
					if ("ResourceNotFound".equals(cancelJob.getErrorCode())) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								final AlertDialog.Builder message1 = new AlertDialog.Builder(
										ScanStartActivity.this);
								message1.setMessage(R.string.MSG_REMOTESCAN_CANCELING);
								message1.setCancelable(false);
								message1.setPositiveButton(getString(R.string.ok_msg),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int button) {
										doGetDeviceStatus();
										mMaskBackKey = false;
										if(setDenyNfcTrue){
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            setDenyNfcTrue = false;
                                            }
									}});
								message1.create();
								final AlertDialog dlg = message1.show();
								// モーダルなダイアログがキャンセルされないように。
								dlg.setCanceledOnTouchOutside(false);
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								final AlertDialog.Builder message1 = new AlertDialog.Builder(
										ScanStartActivity.this);
								message1.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
								message1.setCancelable(false);
								message1.setPositiveButton(getString(R.string.ok_msg),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int button) {
										doGetDeviceStatus();
										mMaskBackKey = false;
										if(setDenyNfcTrue){
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            setDenyNfcTrue = false;
                                            }
									}});
								message1.create();
								final AlertDialog dlg = message1.show();
								// モーダルなダイアログがキャンセルされないように。
								dlg.setCanceledOnTouchOutside(false);
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}
						});
					}
				}
			}
		};
		final Thread productionThread = new Thread(productionBuilder);
		productionThread.start();
	}
	
	@Override
	public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
		// Back is swallowed while mMaskBackKey is set. Otherwise, on key-up, all running work is
		// stopped before the normal back handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (this.mMaskBackKey) {
					return true;
				} else {
					endExecute();
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void endExecute(){
		// Cancels each settable-elements worker. A copy is iterated so workers removing their own
		// entries do not interfere.
		for (ScanStartActivity.ThreadSession session : new ArrayList<ScanStartActivity.ThreadSession>(threadSessionMap.values())) {
			session.setIsCancel(true);
		}
		
		PrinterData ScannerDataTemp = getSelectedScannerData();
		if (null != ScannerDataTemp && ScannerDataTemp.getIsCapableRemoteScan() && isRemoteScanOn) {
			// Undo order: the context first for SetDeviceContextTrue and ExecuteJob, then the
			// session for RequestUISessionId and later levels.
			if (jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue ||
					jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob ) {
				setDeviceContextFalseForce();
			}
			if (jobExecuteLevel == EXECUTE_LEVEL.RequestUISessionId ||
					jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue ||
					jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob ) {
				releaseUISessionIdForce();
			}
		}
		// Stops all refresher and polling loops and resets the level and the loop modes.
		for (ScanStartActivity.ExecuteModeSession session : new ArrayList<ScanStartActivity.ExecuteModeSession>(updateDetectSizeMap.values())) {
			session.setExecuteMode(EXECUTE_MODE.FINISH);
		}
		jobExecuteLevel = EXECUTE_LEVEL.None;
		for (ScanStartActivity.ExecuteModeSession session : new ArrayList<ScanStartActivity.ExecuteModeSession>(devicePollingModeMap.values())) {
			session.setExecuteMode(EXECUTE_MODE.FINISH);
		}
		originalSizeMode = EXECUTE_MODE.FINISH;
		jobPollingMode = EXECUTE_MODE.FINISH;
	}
	
	@Override
	public void onClick(final View v) {
		// All listed buttons are made unclickable while one click is handled and turned back on
		// after a delay by Common.setClickableTrueDelay, so a second quick tap is ignored.
		final List<View> views = Common.getViewsAndSetClickableFalse(this, new Integer[] {
				R.id.ScanStart1, R.id.ScanStart2, R.id.RemoteScanStart2, R.id.ScanStart3,
				R.id.RemoteScanStart9, R.id.ScanStart4, R.id.RemoteScanStart10,
				R.id.RemoteScanStart1, R.id.RemoteScanStart3, R.id.RemoteScanStart4,
				R.id.RemoteScanStart5, R.id.RemoteScanStart6, R.id.RemoteScanStart7,
				R.id.RemoteScanStart8});
		onClickDetail(v);
		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(final View v) {
		// Dispatches by view id; the plain and remote layouts share the handlers for the scanner
		// chooser, Wi-Fi and the remote scan toggle.
		switch (v.getId()) {
		case R.id.ScanStart1:
			scanStart();
			break;
		case R.id.ScanStart2:
		case R.id.RemoteScanStart2:
			// プリンター変更
			onClickChangeScanner();
			break;
		case R.id.ScanStart4:
		case R.id.RemoteScanStart10:
			// Opens the system Wi-Fi settings; the return refreshes the SSID label.
			isStartActivity = true;
			startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), WIFI_SETTING);
			break;
		case R.id.ScanStart3:
		case R.id.RemoteScanStart9:
			//リモートスキャンのタップ
			onClickChangeRemoteScan();
			break;
		case R.id.RemoteScanStart1:
			// Starts the remote scan: the UI session request first, then the device context and
			// the confirm dialog.
			doRequestUISessionId();
			break;
		case R.id.RemoteScanStart3:
			// Each property screen returns under its own request code and refreshes the summary on
			// OK.
			final Intent intent3 = new Intent(this, ColorModePropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent3, COLORMODE_RETURN);
			break;
		case R.id.RemoteScanStart4:
			final Intent intent4 = new Intent(this, DocumentPropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent4, DOCUMENT_RETURN);
			break;
		case R.id.RemoteScanStart5:
			final Intent intent5 = new Intent(this, BothSidesPropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent5, BOTHSIDES_RETURN);
			break;
		case R.id.RemoteScanStart6:
			final Intent intent6 = new Intent(this, RemoteScanFormatPropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent6, FORMAT_RETURN);
			break;
		case R.id.RemoteScanStart7:
			final Intent intent7 = new Intent(this, ResolutionPropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent7, RESOLUTION_RETURN);
			break;
		case R.id.RemoteScanStart8:
			final Intent intent8 = new Intent(this, OthersPropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent8, OTHERS_RETURN);
			break;	
		default:
			break;
		}
	}
	/**
	 * ボタンでのスキャナー選択
	 */
	private void onClickChangeScanner() {
		final SharedPreferences sharedPreferences = this.getSharedPreferences("SharpdeskM",Activity.MODE_PRIVATE);
		this.mPrinterDataManager = new PrinterDataManager(sharedPreferences);
		final String[] mfpList = this.mPrinterDataManager.getNameListInclude();
		// Entry 0 is the NFC option, so list item i appears at i + 1. selectId is 0 when no list
		// scanner is selected, and a key that is not found gives -1 + 1 = 0 as well.
		final String[] msgArr = new String[mfpList.length + 1];
		msgArr[0] = getString(R.string.printer_setting_message_nfc);
		for (int i = 0; i < mfpList.length; i++) {
			msgArr[i + 1] = mfpList[i];
		}
		int selectId = 0;
		if (this.mScannerData != null) {
			selectId = this.mPrinterDataManager.getPrinterIndexForKeyInclude(this.mScannerPrimaryKey) + 1;
		}
		final ArrayList<PrinterData> printerList = this.mPrinterDataManager.getInclude();
		final AlertDialog printerDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_more)
				.setTitle(this.getText(R.string.scanstart_item2))
				.setSingleChoiceItems(msgArr, selectId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
										final int item) {
						// NFC entry: opens the NFC dialog under REQUEST_NFC_DIALOG, where a cancel
						// keeps this screen.
						if (item == 0) {// NFC
							ScanStartActivity.this.isStartActivity = true;
							final int flag = NfcConnectionDialogActivity.MENUSELECT_SCAN | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
							final Intent intent = new Intent(ScanStartActivity.this,NfcConnectionDialogActivity.class);
							intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, flag);
							startActivityForResult(intent, REQUEST_NFC_DIALOG);
							dialog.cancel();
						} else {// printerList
							// List entry: item - 1 maps back into the list. The newest
							// settable-elements worker is cancelled and remote state is reset
							// before redrawing.
							setSelectedScannerDataByMfpList(printerList.get(item - 1));
							cancelLastThreadSession();
							final SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM",Activity.MODE_PRIVATE);
							final ProfileData profileData = new ProfileData(sharedPreferences,getString(R.string.profilesearch1st));
							isRemoteScanOn = profileData.getisSetupScannerFromTerminalside();
							jobExecuteLevel = EXECUTE_LEVEL.None;
							setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
							setLastDevicePollingMode(EXECUTE_MODE.FINISH);
							originalSizeMode = EXECUTE_MODE.FINISH;
							jobPollingMode = EXECUTE_MODE.FINISH;
							getSccanerData_Load(false, false);
							dialog.cancel();
						}
					}
				})
				.setNegativeButton(this.getText(R.string.cancel_msg),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// なにもしない
					}
				}).show();

		// モーダルなダイアログがキャンセルされないように。
		printerDialog.setCanceledOnTouchOutside(false);
	}
	
	private void onClickChangeRemoteScan() {
		// Toggles remote scan and resets all remote state before redrawing; turning it on starts a
		// fresh settable-elements request.
		cancelLastThreadSession();
		isRemoteScanOn = !isRemoteScanOn;
		setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
		jobExecuteLevel = EXECUTE_LEVEL.None;
		setLastDevicePollingMode(EXECUTE_MODE.FINISH);
		originalSizeMode = EXECUTE_MODE.FINISH;
		jobPollingMode = EXECUTE_MODE.FINISH;
		getSccanerData_Load(false, false);
	}
	
	/**
	 * Walks the insertion-ordered keys to the last one, the newest worker, and marks it cancelled.
	 * Older workers are left alone, and an empty map does nothing.
	 */
	private void cancelLastThreadSession() {
		if (threadSessionMap.size() > 0) {
			UUID lastUuid = null;
			Iterator<UUID> it = threadSessionMap.keySet().iterator();
			while(it.hasNext()){
			  lastUuid = it.next();
			}
			threadSessionMap.get(lastUuid).setIsCancel(true);
		}
	}
	
	/**
	 * The same newest-entry walk, for the device status loops.
	 */
	private void setLastDevicePollingMode(EXECUTE_MODE mode) {
		if (devicePollingModeMap.size() > 0) {
			UUID lastUuid = null;
			Iterator<UUID> it = devicePollingModeMap.keySet().iterator();
			while(it.hasNext()){
				lastUuid = it.next();
			}
			devicePollingModeMap.get(lastUuid).setExecuteMode(mode);
		}
	}
	
	/**
	 * Returns FINISH when no refresher is registered, so the summary starts a new one.
	 */
	private EXECUTE_MODE getLastUpdateDetectSize() {
		if (updateDetectSizeMap.size() > 0) {
			UUID lastUuid = null;
			Iterator<UUID> it = updateDetectSizeMap.keySet().iterator();
			while(it.hasNext()){
				lastUuid = it.next();
			}
			return updateDetectSizeMap.get(lastUuid).getExecuteMode();
		}
		return EXECUTE_MODE.FINISH;
	}
	
	/**
	 * Changes the newest refresher only.
	 */
	private void setLastUpdateDetectSize(EXECUTE_MODE mode) {
		if (updateDetectSizeMap.size() > 0) {
			UUID lastUuid = null;
			Iterator<UUID> it = updateDetectSizeMap.keySet().iterator();
			while(it.hasNext()){
				lastUuid = it.next();
			}
			updateDetectSizeMap.get(lastUuid).setExecuteMode(mode);
		}
	}

	/**
	 * The NFC scanner wins over the list scanner; null when neither is set.
	 */
	private PrinterData getSelectedScannerData() {
		if (this.mNfcScannerData != null) {
			return this.mNfcScannerData;
		} else {
			return this.mScannerData;
		}
	}

	/**
	 * A list pick drops any NFC scanner and records its key and its index in the full list.
	 */
	private void setSelectedScannerDataByMfpList(final PrinterData printerData) {
		this.mScannerData = printerData;
		this.mNfcScannerData = null;
		this.mScannerPrimaryKey = printerData.getId();
		final SharedPreferences sharedPreferences = this.getSharedPreferences("SharpdeskM",Activity.MODE_PRIVATE);
		this.mScannerIndex = new PrinterDataManager(sharedPreferences).getPrinterIndexForKeyInclude(this.mScannerPrimaryKey);
	}

	/**
	 * NFCで選択したスキャナーを設定
	 *
	 * @param PrinterData プリンタデータ
	 */
	protected void setSelectedScannerDataByNfc(final PrinterData PrinterData) {
		// Clears the list selection, so PreLoad and getSelectedScannerData treat the NFC scanner
		// as current.
		this.mScannerData = null;
		this.mNfcScannerData = PrinterData;
		this.mScannerPrimaryKey = "";
		this.mScannerIndex = -1;
	}

    /**
     * Request codes for the property screens; onActivityResult refreshes the summary when they
     * return OK.
     */
    private static final int RESOLUTION_RETURN = 6005;
    private static final int DOCUMENT_RETURN = 6002;
    private static final int COLORMODE_RETURN = 6001;
    private static final int BOTHSIDES_RETURN = 6003;
    private static final int FORMAT_RETURN = 6004;
    private static final int OTHERS_RETURN = 6006;
    /**
     * NFC dialog opened from the chooser or after settings; a cancel keeps this screen.
     */
    private static final int REQUEST_NFC_DIALOG = 9895;

    /**
     * NFC dialog opened from onCreate; a cancel closes this screen.
     */
    private static final int REQUEST_NFC_FIRST = 9899;

    /**
     * Wait dialog shown during the settable-elements load.
     */
    private ProgressDialog waitProgressDialog = null;
    /**
     * Confirm dialog showing the authentication code; null once closed.
     */
    private AlertDialog executeJobDlg = null;
    /**
     * Wait dialog shown during the UI session and device context requests.
     */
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
            // A new session starts not cancelled.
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
            // A new session starts in START, so its loop runs as soon as it is registered.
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
        /**
         * The loops shown test only for START, so CANCEL and FINISH both stop them; they differ
         * only in which path wrote them.
         */
        START,
        CANCEL,
        FINISH;
    }
}
