package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import java.net.Inet6Address;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ResumeJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.HttpManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ResumeJobRequestOption;

/** Activity for scanning */
public class ScanStartActivity extends Activity implements View.OnClickListener{
	/** Profile Data */
	private ProfileData mProfileData = null;
	/** UI handler. */
	private final Handler mHandler = new Handler();

	/** Flag for back key. */
	private boolean mMaskBackKey = false;
	/** Result of profile registration. */
	private int mProfileResultId = 0;

	/** LoginUserName. */
    private String mFtpUserName;
    /** LoginPassword. */
    private String mFtpUserPassword;

	/** Progress dialog. */
	private ProgressDialog mProgressDialog = null;
	/** isStop. */
	private boolean isStop = false;
	/** Flag for ExecuteJob error. */
	private boolean isDoExecuteJobError = false;
	/** flag for cancel button. */
	private boolean isCancelRemoteScanStartSecond = false;
	/** Mode for remote scan. (start, cancel, finish) */
	private enum EXECUTE_MODE {START, CANCEL, FINISH};

	/** Execution level of EOSA.(none, get job settables, request ui session id, set device context true, execute job) */
	private enum EXECUTE_LEVEL{None, GetJobSettableElements, RequestUISessionId, SetDeviceContextTrue, ExecuteJob};
	/** mode parameter. */
	private EXECUTE_MODE jobPollingMode=EXECUTE_MODE.FINISH;

	/** mode level. */
	private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

	/** Dialog. */
	private AlertDialog mDlg = null;

	/** mScanTask. */
	private Thread mScanTask = null;

    /**
     * DenyNfcをfalse->trueに移行するフラグ.
     * 本フラグで、trueの時だけfalseへ移行する
     * （すでにtrue状態の時にさらにfalseへ移行させないようにする為のフラグ）
     */
	private boolean setDenyNfcTrue = false;




	/** create scanning dialog. */
	private void createScanningDialog(){
		// Dismisses any earlier spinner before replacing it, so only one scanning dialog is ever
		// on screen.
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
				// These flags put the job into cancel mode and stop further polling before any
				// cancel work starts.
				isCancelRemoteScanStartSecond = true;
				jobPollingMode = EXECUTE_MODE.CANCEL;
				isStop = true;

				// Only once ExecuteJob has been reached does the device hold a job, so the cancel
				// request is sent only in that state. Before that, unless ExecuteJob itself
				// failed, the device context and UI session are released locally and a cancel
				// alert is shown instead.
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
	        				// Each close path below clears mMaskBackKey and resets DenyNfc, so
	        				// back key and NFC handling return after the dialog.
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
				// Pressing a dialog button already dismisses the progress dialog, so only the
				// reference is dropped here. A later doResumeJob then builds a fresh one.
				mProgressDialog = null;
			}
		});

		mProgressDialog.show();
	}



	/** create jam alert dialog. */
	private void createJamAlertDialog(){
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
				// Cancelling from the jam dialog puts the job into cancel mode and stops polling
				// before the cancel request is sent.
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
		// Reuses an existing spinner, for example after a cancel or retry from a confirmation
		// dialog.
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
				// When the device address cannot be resolved, no request is sent and
				// isResumeSuccess stays false, which leads into the network-error branch below.
				FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(selectedScanner.getipAdd());
				if(fromOwnToMfpInetAddressInfo.getMfpAddress() != null){
					String multiFunctionPeripheralIpAddr = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
					if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
						// An IPv6 literal must be bracketed to be used as a URL host, e.g. fe80::1
						// becomes [fe80::1].
						multiFunctionPeripheralIpAddr = "[" + multiFunctionPeripheralIpAddr + "]";
					}
					// The remote scan port must be a decimal string; parseInt throws
					// NumberFormatException otherwise.
					resumeJob.setRequestUrl(multiFunctionPeripheralIpAddr, Integer.parseInt(selectedScanner.getremoteScanPort()));
					ResumeJobRequestOption getParameter = new ResumeJobRequestOption();
					getParameter.setJobId(remoteScanObj.getJobId());
					getParameter.setExposureLevel(Integer.toString(remoteScanObj.getExposureLevel()));
					// The exposure mode is only sent when a nonzero exposure level is set.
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
						// Fixed sizes are given in millimetres, width then height, in the same
						// units as the custom-size path.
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

					// A high-compression or black-priority PDF always scans at 300, overriding the
					// chosen resolution.
					if(remoteScanObj.getIsHighCompressionPdf() || remoteScanObj.getIsPriorityBlackPdf()){
						getParameter.setResolution("300");
					} else {
						getParameter.setResolution(remoteScanObj.getResolution());
					}
					// The fixed and manual sizes listed here always send "auto" as the send size;
					// every other original size passes its own send size through.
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
					// A missing device address counts as a network failure here.
					if( resumeJob.getIsNetworkError() == true || resumeJob.getIsXmlParseError() == true || fromOwnToMfpInetAddressInfo.getMfpAddress() == null ){
						// ネットワークエラーの場合
						mHandler.post(new Runnable(){
							@Override
							public void run() {
		            			jobPollingMode = EXECUTE_MODE.CANCEL;
		            			isStop = true;

		            			// Before the failure alert is shown, the device context and UI
		            			// session are force-released so the device is not left held.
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

	                			// The scanning spinner and any jam dialog are dismissed once the
	                			// failure alert is up.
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
		try {
			// Blocks the calling thread until the resume request finishes. Dialogs the worker
			// posts through mHandler are queued and run only after this method returns.
			resumeJobThread.join();
		} catch (InterruptedException e) {

		}
		// Runs after the resume request has completed, whatever its outcome.
		mDlg = null;
	}


    /**
     * start profile registration.<br>
     */
    private void startProfileAdd(){
    	// Two builders are needed because the cancel confirmation (subAdb) is opened from within
    	// adb's negative button.
    	final AlertDialog.Builder adb = new AlertDialog.Builder(ScanStartActivity.this);
    	final AlertDialog.Builder subAdb = new AlertDialog.Builder(ScanStartActivity.this);
    	mProgressDialog = new ProgressDialog(ScanStartActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_REG_PROFILE));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// The worker thread ends by calling dismiss, and this listener acts on mProfileResultId.
		// The result must therefore be stored before every dismiss call.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// In these results, 1 starts the scan, 2 leads to modifying the profile, 6 means
				// the scanner is busy, and -2 means the own address was not found. Any other
				// value, including -1, gets the generic error.
				switch(mProfileResultId){
				case 1:
					startScanTask();
					break;
				case 2:
					// When getisModify is true, the profile is modified without asking for
					// confirmation.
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
		// Profile registration runs off the UI thread because addProfile performs a network
		// request.
		mScanTask = new Thread(new Runnable() {
			@Override
			public void run() {
				FromOwnToMfpInetAddressInfo inetaddrInfo = Common.getFromOwnToMfpInetAddressInfo(getSelectedScannerData().getipAdd());
				// Without an own address there is nothing to register as the destination, so the
				// result is -2.
				if(inetaddrInfo.getOwnAddress() == null){
					mProfileResultId = -2;
					mProgressDialog.dismiss();
					return;
				}

				// An unresolved device address gives -1, which the listener handles through the
				// default error branch.
				if(inetaddrInfo.getMfpAddress() == null){
					mProfileResultId = -1;
					mProgressDialog.dismiss();
					return;
				}
				String multiFunctionPeripheralIpAddr = inetaddrInfo.getMfpAddress().getHostAddress();
				if (inetaddrInfo.getMfpAddress() instanceof Inet6Address) {
					multiFunctionPeripheralIpAddr = "[" + multiFunctionPeripheralIpAddr + "]";
				}
	            HttpManager httpManager = new HttpManager(multiFunctionPeripheralIpAddr);
				mProfileResultId = httpManager.addProfile(mProfileData.getprofileName(),
						mProfileData.getserchString(),
						Common.PROFILE_POST_USER_AUTH.USERA_VALID,
						mFtpUserName,
						mFtpUserPassword,
						Common.trimScopeID(inetaddrInfo.getOwnAddress().getHostAddress()));
				// 結果が2の場合は登録を再試行する
				if( 2 == mProfileResultId ){
					mProfileResultId = httpManager.addProfile(mProfileData.getprofileName(),
							mProfileData.getserchString(),
							Common.PROFILE_POST_USER_AUTH.USERA_VALID,
							mFtpUserName,
							mFtpUserPassword,
							Common.trimScopeID(inetaddrInfo.getOwnAddress().getHostAddress()));
				}


				mProgressDialog.dismiss();
			}
		});
		mScanTask.start();
    }
}
