package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import java.security.SecureRandom;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.SetDeviceContext;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.SetDeviceContextRequestOption;

public class ScanStartActivity extends Activity implements View.OnClickListener{

	/**
	 * Stages of a remote scan job in the order this activity reaches them; falling back to
	 * GetJobSettableElements means the settable elements are still held but the session and device
	 * context are not.
	 */
	private enum EXECUTE_LEVEL {None, GetJobSettableElements, RequestUISessionId, SetDeviceContextTrue, ExecuteJob};
	private enum EXECUTE_MODE {START, CANCEL, FINISH};

	private final Handler mHandler = new Handler();

	private boolean mMaskBackKey = false;

	private String authenticationCode = null;

	private boolean isRemoteScanOn = true;

	private boolean isCancelSetDeviceContextTrue = false;

	/**
	 * START keeps the dialog refresh loop running; any other value ends it at its next check.
	 */
	private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;

	private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

	private android.app.AlertDialog executeJobDlg = null;

	private ProgressDialog secondWaitProgressDialog = null;

	// Flag to control nfc
	private boolean setDenyNfcTrue = false;
    
    /**
     * Sends SetDeviceContext to the selected scanner on a worker thread, retrying up to four
     * times, then hands the result to the UI thread through mHandler. The calling thread waits for
     * the worker for at most 40 seconds.
     */
    private void doSetDeviceContext(){
        Thread thr = new java.lang.Thread(new Runnable(){
            @Override
            public void run() {

                boolean enabled = false;
                SharedPreferences pref = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
                final ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));
                String session = RemoteScanSession.getInstance().getUISessionId();
                // The vkey comes from the UI session id, so a session must already be held when
                // this runs.
                String vkey = RemoteScanUtils.createVkey(session);

                SetDeviceContext sdc = new SetDeviceContext();
                SetDeviceContextRequestOption sdcro = new SetDeviceContextRequestOption();
                sdcro.setEnableRemoteScanJob(true);
                sdcro.setVkey(vkey);
                sdcro.setRemoteScanTimeOut("30");
                sdcro.setRemoteScanHost(profileData.getprofileName());


                if (profileData.getisCreateCodeAutomatic()){
                    // 乱数をもとに４桁の値を生成
                    SecureRandom rand = new SecureRandom();
                    // nextInt(10000) yields 0 to 9999, so the code always has exactly four digits
                    // after padding and cutting. For example, 42 becomes "000042" and then "0042".
                    int rand_int1 = rand.nextInt(10000);
                    authenticationCode = "0000" + Integer.toString(rand_int1); // 数値の前に0をつけて４桁確定！
                    // 末尾４文字を取得
                    authenticationCode = authenticationCode.substring(authenticationCode.length()-4);
                } else authenticationCode = profileData.getauthenticationCode();

                // A null or empty code from the profile means no code is sent to the scanner.
                if ( (authenticationCode != null) && (authenticationCode.length()>0) ) sdcro.setRemoteScanCode(authenticationCode);


                //通信リトライ処理
                for(int i = 0; i < 4; i++){
                    // Checked before every attempt, so a cancel stops retries without posting
                    // anything to the UI.
                    if(isCancelSetDeviceContextTrue) return;

                    // The scanner address is looked up again on each attempt.
                    PrinterData pdata = getSelectedScannerData();
                    FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(pdata.getipAdd());
                    if(fromOwnToMfpInetAddressInfo.getMfpAddress() != null){
                        String mfpIpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
                        // An IPv6 literal must be in brackets to act as a URL host.
                        if(fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof java.net.Inet6Address){
                            mfpIpAddress = "[" + mfpIpAddress + "]";
                        }	
                        sdc.setRequestUrl(mfpIpAddress, Integer.parseInt(pdata.getremoteScanPort()));
                        sdc.setGetParameter(sdcro);
                        enabled = sdc.executeEosa();
                    } else {
                        enabled = false;
                    }
                    // Stops on success or on errors that another attempt would not change. Any
                    // other error code waits 10 seconds and tries again. RemoteScanNotReady is
                    // retried until the fourth attempt.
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
                        // An interrupt only cuts this wait short; the loop goes on.
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                    }

                }
                // Only executeEosa sets enabled to true, so a missing address or cancel before any
                // attempt counts as failure.
                if(enabled){
                    //通信はうまく言った。
                    //画面遷移処理とダイアログ表示処理をUIスレッドに戻す。
                    mHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            // This state is set before the cancel check below, so a cancelled run
                            // still leaves the level at SetDeviceContextTrue and the back key
                            // masked.
                            jobExecuteLevel = EXECUTE_LEVEL.SetDeviceContextTrue;
                            mMaskBackKey = true;

                            // Setting DenyNfc flag to true
                            if (! NFCAcceptedDialogActivity.isDenyNfc()) {
                                setDenyNfcTrue = true;
                                NFCAcceptedDialogActivity.setDenyNfc(true);
                            }

                            if(isCancelSetDeviceContextTrue) return;

                            final RemoteScanSession ins = RemoteScanSession.getInstance();

                            final android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                            String msg = getString(R.string.MSG_REMOTESCAN_CONFIRM) + "\r\n";
                            msg += String.format (getString(R.string.profilename_msg), profileData.getprofileName()) + "\r\n";
                            msg += String.format (getString(R.string.authenticationCode_msg), authenticationCode);
                            adb.setMessage(msg);
                            // Not cancelable, and not closed by an outside touch, so only the two
                            // buttons can dismiss it.
                            adb.setCancelable(false);
                            adb.setPositiveButton(getString(R.string.scan_msg),new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    doSetDeviceContextMain();
                                    executeJobDlg = null;
                                }
                            });
                            adb.setNegativeButton(getString(R.string.cancel_msg),new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Leaving START ends the refresh loop started below.
                                    originalSizeMode = EXECUTE_MODE.CANCEL;
                                    // Drops back one stage because the settable elements are still
                                    // valid.
                                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;//UI要素の取得はすでに完遂している。
                                    // The device context is cleared before the UI session is
                                    // released, the reverse of the order they were set up.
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
                            // getButton returns null until the dialog is shown, so the button is
                            // adjusted only after show().
                            executeJobDlg = adb.show();
                            executeJobDlg.setCanceledOnTouchOutside(false);

                            // The wait dialog is closed only after the confirm dialog is up, so
                            // the screen never sits without a dialog.
                            if (secondWaitProgressDialog != null) {
                                secondWaitProgressDialog.dismiss();
                                secondWaitProgressDialog = null;
                            }

                            // Auto or long size with neither platen nor feeder reporting a size
                            // means no original is in place. Scan stays disabled until one is
                            // detected. Multi crop is left out of this rule.
                            if (("auto".equals(ins.getOriginalSize()) || "long".equals(ins.getOriginalSize())) 
                                && !"multi_crop".equals(ins.getSpecialMode()) 
                                && "unknown".equals(ins.getPlatenDetectSize()) 
                                && "unknown".equals(ins.getFeederDetectSize())){

                                    executeJobDlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    String dlgMsg = getString(R.string.MSG_REMOTESCAN_CONFIRM2) + "\r\n";
                                    dlgMsg += String.format (getString(R.string.profilename_msg), profileData.getprofileName()) + "\r\n";
                                    dlgMsg += String.format (getString(R.string.authenticationCode_msg), authenticationCode);
                                    // 104857600 bytes is 100 MiB (100 * 1024 * 1024). Below that,
                                    // a low storage warning is added.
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
                                    // Set on the refresh thread itself, so the loop runs until a
                                    // button or other code moves the mode away from START.
                                    originalSizeMode = EXECUTE_MODE.START;

                                    while(originalSizeMode == EXECUTE_MODE.START){
                                        mHandler.post(new Runnable(){
                                            @Override
                                            public void run() {
                                                if(("auto".equals(ins.getOriginalSize()) || "long".equals(ins.getOriginalSize())) 
                                                   && !"multi_crop".equals(ins.getSpecialMode()) 
                                                   && "unknown".equals(ins.getPlatenDetectSize()) 
                                                   && "unknown".equals(ins.getFeederDetectSize())){

                                                    // Both buttons set executeJobDlg to null, and
                                                    // updates already posted can still arrive after
                                                    // that.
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
                    // A cancel during the retries leaves the UI alone and shows no error.
                    if(isCancelSetDeviceContextTrue) return;

                    // On failure the UI session is released and the level drops back, so a new
                    // start requests a fresh session.
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                    // Network errors are checked first; an error code is only looked at once the
                    // request reached the scanner. Every outcome posted below also closes the wait
                    // dialog.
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
                                                // After Forbidden, remote scan is turned off for
                                                // this screen before the scanner data is loaded
                                                // again.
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
                    }

                }
            }
        });

		thr.start();
		try {
		    // The caller is blocked for at most 40 seconds. If the worker is still retrying, it
		    // carries on and posts its result later.
		    thr.join(40000L);
		} catch(InterruptedException e) {
		}
	}
}
