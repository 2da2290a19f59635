package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.CancelJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ExecuteJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobSettableElements;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.RequestUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.CancelJobRequestOption;

public class ScanStartActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Created with the activity on the main thread, so posted runnables touch the UI there.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * LinkedHashMap keeps insertion order, so the last key reached by iteration is the newest
	 * session. The "last" helpers below depend on this.
	 */
	private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<UUID, ThreadSession>();
	private final Map<UUID, ExecuteModeSession> devicePollingModeMap = new LinkedHashMap<UUID, ExecuteModeSession>();
	private final Map<UUID, ExecuteModeSession> updateDetectSizeMap = new LinkedHashMap<UUID, ExecuteModeSession>();

	private ProgressDialog mProgressDialog;
	private PrinterDataManager mPrinterDataManager;

	private PrinterData mScannerData = null;
	private int mScannerIndex = -1;
	private String mScannerPrimaryKey = "";
	private PrinterData mNfcScannerData = null;
	private boolean mMaskBackKey = false;
	private boolean isStop = false;
	private boolean isRemoteScanOn = true;
	
	private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
	private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;
	private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;
	private boolean isStartActivity = false;
	private AlertDialog mDlg = null;
	private boolean setDenyNfcTrue = false;
	
	/**
	 * Runs the cancel request on a new thread. All UI work is posted back through mHandler.
	 */
	private void doCancelJob() {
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
				// With no MFP address no cancel request is sent, ret stays false and the else
				// branch below decides the dialog.
				if(mfpAddr != null) {
					String sHost = mfpAddr.getHostAddress();
					String rUrl;
					// An IPv6 literal must be bracketed to be used as a URL host, so "fe80::1"
					// becomes "[fe80::1]". IPv4 hosts are used as they are.
					if (mfpAddr instanceof Inet6Address) {
						rUrl = "[" + sHost + "]";
					} else {
						rUrl = sHost;
					}
					// The remote scan port must be a decimal string, or parseInt throws on this
					// worker thread.
					cancelJob.setRequestUrl(rUrl, Integer.parseInt(ScannerData.getremoteScanPort()));
					CancelJobRequestOption cancelJobRequestOption = new CancelJobRequestOption();
					cancelJobRequestOption.setJobId(remoteScanSession.getJobId());
					cancelJob.setGetParameter(cancelJobRequestOption);
					ret = cancelJob.executeEosa();
				}

				// The device context and UI session are released whatever the cancel result,
				// device context first, in the same order as endExecute.
				setDeviceContextFalseForce();
				releaseUISessionIdForce();
				
				// GetJobSettableElements is none of the levels endExecute checks, so a later back
				// press does not release the session a second time.
				jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
				isStop = true;
				remoteScanSession.setJobId("");
				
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
									// The back key stays masked until the user acknowledges the
									// result.
									mMaskBackKey = false;
									// NFC is re-allowed only if this activity was the one that
									// denied it.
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
					// A "ResourceNotFound" error gets the same canceling message as a successful
					// cancel. Any other error shows the scan-failure message.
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
								// Only the failure paths dismiss the progress and job dialogs
								// here. The success path leaves them as they are.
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
		// Acts on key-up only. While masked, the event is consumed. Otherwise the work is stopped
		// and the event still reaches super.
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
	
	/**
	 * Cancels every thread session, not only the newest, then releases only what the current level
	 * shows was acquired.
	 */
	private void endExecute(){
		for (UUID uuid : threadSessionMap.keySet()) {
			threadSessionMap.get(uuid).setIsCancel(true);
		}
		
		PrinterData ScannerDataTemp = getSelectedScannerData();
		if (null != ScannerDataTemp && ScannerDataTemp.getIsCapableRemoteScan() && isRemoteScanOn) {
			// The device context is held only from SetDeviceContextTrue onward.
			if (jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue ||
					jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob ) {
				setDeviceContextFalseForce();
			}
			// The UI session is held from RequestUISessionId onward, so it is released in more
			// states than the device context.
			if (jobExecuteLevel == EXECUTE_LEVEL.RequestUISessionId ||
					jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue ||
					jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob ) {
				releaseUISessionIdForce();
			}
		}
		for (UUID uuid : updateDetectSizeMap.keySet()) {
			updateDetectSizeMap.get(uuid).setExecuteMode(EXECUTE_MODE.FINISH);
		}
		jobExecuteLevel = EXECUTE_LEVEL.None;
		for (UUID uuid : devicePollingModeMap.keySet()) {
			devicePollingModeMap.get(uuid).setExecuteMode(EXECUTE_MODE.FINISH);
		}
		originalSizeMode = EXECUTE_MODE.FINISH;
		jobPollingMode = EXECUTE_MODE.FINISH;
	}
	
	@Override
	public void onClick(final View v) {
		// Disables every button for the duration of the click so a quick second tap cannot start a
		// second action. They are re-enabled after a delay.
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
			isStartActivity = true;
			// Each screen opened here has its own request code so its result can be told apart.
			startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 9500);
			break;
		case R.id.ScanStart3:
		case R.id.RemoteScanStart9:
			//リモートスキャンのタップ
			onClickChangeRemoteScan();
			break;
		case R.id.RemoteScanStart1:
			doRequestUISessionId();
			break;
		case R.id.RemoteScanStart3:
			final Intent intent3 = new Intent(this, ColorModePropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent3, 6001);
			break;
		case R.id.RemoteScanStart4:
			final Intent intent4 = new Intent(this, DocumentPropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent4, 6002);
			break;
		case R.id.RemoteScanStart5:
			final Intent intent5 = new Intent(this, BothSidesPropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent5, 6003);
			break;
		case R.id.RemoteScanStart6:
			final Intent intent6 = new Intent(this, RemoteScanFormatPropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent6, 6004);
			break;
		case R.id.RemoteScanStart7:
			final Intent intent7 = new Intent(this, ResolutionPropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent7, 6005);
			break;
		case R.id.RemoteScanStart8:
			final Intent intent8 = new Intent(this, OthersPropertyActivity.class);
			isStartActivity = true;
			startActivityForResult(intent8, 6006);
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
		// Row 0 is the NFC entry, so scanner rows are shifted by one. A scanner at index 2 shows
		// as row 3.
		final String[] msgArr = new String[mfpList.length + 1];
		msgArr[0] = getString(R.string.printer_setting_message_nfc);
		for (int i = 0; i < mfpList.length; i++) {
			msgArr[i + 1] = mfpList[i];
		}
		int selectId = 0;
		if (this.mScannerData != null) {
			// If the lookup returns -1, row 0 (NFC) is the one checked.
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
						if (item == 0) {// NFC
							ScanStartActivity.this.isStartActivity = true;
							final int flag = NfcConnectionDialogActivity.MENUSELECT_SCAN | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
							final Intent intent = new Intent(ScanStartActivity.this,NfcConnectionDialogActivity.class);
							intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, flag);
							startActivityForResult(intent, 9895);
							dialog.cancel();
						} else {// printerList
							// item - 1 maps back to printerList. This assumes getInclude and
							// getNameListInclude list scanners in the same order.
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
	
	/**
	 * Flips remote scan, then stops the newest work and resets all job state before reloading, as
	 * a scanner change does.
	 */
	private void onClickChangeRemoteScan() {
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
	 * LinkedHashMap has no direct access to its last entry, so the key set is walked to the end.
	 * The map is non-empty, so lastUuid is set.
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
	
	private EXECUTE_MODE getLastUpdateDetectSize() {
		if (updateDetectSizeMap.size() > 0) {
			UUID lastUuid = null;
			Iterator<UUID> it = updateDetectSizeMap.keySet().iterator();
			while(it.hasNext()){
				lastUuid = it.next();
			}
			return updateDetectSizeMap.get(lastUuid).getExecuteMode();
		}
		// An empty map reads as FINISH, the same as a finished detection.
		return EXECUTE_MODE.FINISH;
	}
	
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
	 * An NFC-picked scanner wins. Each setter clears the other field, so only one is set at a
	 * time.
	 */
	private PrinterData getSelectedScannerData() {
		if (this.mNfcScannerData != null) {
			return this.mNfcScannerData;
		} else {
			return this.mScannerData;
		}
	}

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
		// An empty key and index -1 mark a selection made by NFC rather than from the list.
		this.mScannerData = null;
		this.mNfcScannerData = PrinterData;
		this.mScannerPrimaryKey = "";
		this.mScannerIndex = -1;
	}
	
	/**
	 * Steps in job order. endExecute treats a level as proof that every earlier step was done.
	 */
	private enum EXECUTE_LEVEL {
		None,
		GetJobSettableElements,
		RequestUISessionId,
		SetDeviceContextTrue,
		ExecuteJob
	}
	
	private enum EXECUTE_MODE {
		START,
		CANCEL,
		FINISH
	}
	
	/**
	 * Only a flag. Setting it does not interrupt any thread.
	 */
	public class ThreadSession {
		private boolean isCancel = false;
		public boolean getIsCancel() {
			return isCancel;
		}
		public void setIsCancel(final boolean isCancel) {
			this.isCancel = isCancel;
		}
	}
	
	/**
	 * A new session starts in START until it is set to CANCEL or FINISH.
	 */
	public class ExecuteModeSession {
		private EXECUTE_MODE executeMode = EXECUTE_MODE.START;
		public EXECUTE_MODE getExecuteMode() {
			return executeMode;
		}
		public void setExecuteMode(final EXECUTE_MODE executeMode) {
			this.executeMode = executeMode;
		}
	}
}
