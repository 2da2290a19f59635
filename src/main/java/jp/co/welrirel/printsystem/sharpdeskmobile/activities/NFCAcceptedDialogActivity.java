/*
 * Handles a tapped NFC tag in two launches of this same activity. The first launch receives the
 * NDEF-discovered intent. It checks the conversion status and the static deny flag, then in
 * startActivityNext reads the tag payload and restarts this activity in a cleared new task with
 * the payload as an extra. The second launch picks the Wi-Fi-only, print or scan flow, either from
 * the saved profile setting or from a radio dialog. That flow connects to Wi-Fi inside
 * SDMProgressDialog, then may query and store the printer before opening the print or scan screen.
 * The flows share mNfcPayload, mWifiJsonParameter, mParcelablePrinterData and mMessage, where a
 * null mMessage after doTask means success.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.SDMProgressDialog;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2NfcFilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanStartActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiJsonParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.util.WifiJsonUtil;

/**
 * 機能説明	NFC検出時の処理を行うActivity<br>
 */
public class NFCAcceptedDialogActivity extends LogoActivity {

	/**
	 * クラス名TAG
	 */
	private static final String TAG = NFCAcceptedDialogActivity.class.getSimpleName();

	/**
	 * Extra key under which the fetched printer data is handed to the print preview screen; the
	 * scan screen gets the same data under EXTRA_NFC_SCANNERDATA.
	 */
	public static final String EXTRA_NFC_PRINTERDATA = "NfcPrinterData";
	public static final String EXTRA_NFC_SCANNERDATA = "NfcScannerData";
	/**
	 * Private key used only to carry the tag payload from the first launch to the relaunched
	 * instance; its presence is what onCreate checks to pick the second-launch path.
	 */
	private static final String EXTRA_NFC_PAYLOAD = "NfcPayload";
	/**
	 * Parsed tag payload, set in doTask and read back by connectWiFiProcess and the printer steps,
	 * so it must be assigned before connectWiFiProcess runs.
	 */
	private WifiJsonParameter mWifiJsonParameter;
	/**
	 * Error text for the progress task; each flow resets it to null before starting, and
	 * taskFinished treats null as success and non-null as the text to show.
	 */
	private String mMessage = null;
	/**
	 * Stays empty unless onCreate copied it from EXTRA_NFC_PAYLOAD, so the Wi-Fi flows only get a
	 * real payload on the relaunched instance.
	 */
	private String mNfcPayload = "";
	private ParcelablePrinterData mParcelablePrinterData;
	/**
	 * Set when the conversion dialog is pending or NFC is denied; startActivityNext returns at
	 * once while it is true, so no relaunch happens.
	 */
	private boolean finishFlag = false;

	/** NFC追加設定不許可フラグ */
	private static boolean mIsDenyNfc;

	/** 不許可設定フラグを返却 */
	public static boolean isDenyNfc() {
		// Static, so the value is shared by every instance of this activity and is only consulted
		// for NDEF-discovered launches in onCreate.
		return mIsDenyNfc;
	}

	/**
	 * 不許可設定フラグをセット
	 * @param flag 不許可設定フラグ
	 */
	public static void setDenyNfc(boolean flag) {
		mIsDenyNfc = flag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the parent's onCreate already sees a zero delay.
		DELEYTIME = 0; //遅延なし
		super.onCreate(savedInstanceState);
		String action = getIntent().getAction();
		// An NDEF-discovered action means the first launch from the tag; any other action,
		// including the relaunch built by startNewTask, takes the else branch.
		if (isNFCAction(action)) {
			//コンバートチェックを行う
			checkConvert();
			//コンバート確認待ちでない場合のみ以下を行う
			if (!finishFlag){
				//NFC追加設定可否チェック
				if (mIsDenyNfc) {
					//NFC追加設定不許可
					mRunResume = false;

					// Besides ending the activity, this makes startActivityNext a no-op if it is
					// still reached.
					finishFlag = true;
					//ロゴ部分を表示させないためにこのタイミングで終了する
					super.finish();
				}
			}
		} else {
			//LogoActivityを使用している為、LogoActivityのonCreateの処理を飛ばす
			mRunResume = false;
			// Relaunch path: with the payload extra present, the Wi-Fi flow starts directly;
			// without it there is nothing to process and the task is removed.
			if (getIntent().hasExtra(EXTRA_NFC_PAYLOAD)) {
				mNfcPayload = getIntent().getStringExtra(EXTRA_NFC_PAYLOAD);
				startNfcAction();
			} else {
				finishRemoveTask();
			}
		}
	}

	/**
	 * コンバートチェック
	 */
	private void checkConvert(){
		// コンバートチェックを呼び出す
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.LogoActivityDialogTheme));
		// Only the UNCONVERTED status shows the restart dialog; finishFlag is set first so the
		// relaunch in startActivityNext is skipped while the dialog waits for OK.
		if(Common.checkConvertStatus(getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE)) == Common.CONVERT_STATUS.UNCONVERTED){
			// コンバート中の場合はアプリを終了状態にする
			finishFlag = true;
			builder.setMessage(R.string.MSG_CONVERT_RESTART_CONFIRM);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int whichButton) {
					// OK is the only button and the dialog cannot be cancelled, so the task always
					// ends here.
					finishRemoveTask();
				}
			});
			builder.show().setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * NFC検出時の処理
	 * @param dataBody NFCペイロード部
	 */
	private void showAlertDialog(final String dataBody) {
		// Shown when other activities of the app are already running; OK replaces them through
		// startNewTask's cleared task, and Cancel removes this task instead.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.LogoActivityDialogTheme));
		alertDialog.setTitle(R.string.alert_message_find_nfc);
		alertDialog.setMessage(R.string.alert_message_find_nfc_confirm);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startNewTask(dataBody);
					}
				});
		alertDialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishRemoveTask();
					}
				});
		alertDialog.create();
		AlertDialog ad = alertDialog.show();
		ad.setCanceledOnTouchOutside(false);
	}

	private boolean isNFCAction(String action) {
		// Calling equals on the constant makes a null action return false instead of throwing.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	@TargetApi(23)
	private boolean isAlreadyActivated() {
		// 既にアクティベート状態のアクティビティが存在するかチェックする
		ActivityManager activityManager = 
				(ActivityManager)getSystemService(ACTIVITY_SERVICE);
		//バージョンによって取得方法が異なる
		int idx = 0;
		// From API 23 the app's own tasks come from getAppTasks; older versions fall back to
		// getRunningTasks below.
		if(Build.VERSION.SDK_INT >= 23){
			List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
			String packageName = getApplication().getPackageName();
			for(ActivityManager.AppTask appTask : appTaskList){
				// A task counts when its base intent's package equals this app's package. It is
				// recorded when it holds more than one activity, or when its base class name does
				// not contain this activity's local name. Example: a task of 3 activities sets idx
				// to 3 and the method returns true; a task holding only this activity is skipped.
				String resultName = appTask.getTaskInfo().baseIntent.getComponent().getPackageName();
				if(packageName != null && packageName.equals(resultName)){
					//自アプリのタスク
					if(appTask.getTaskInfo().numActivities != 1
							|| ! (appTask.getTaskInfo().baseActivity.getClassName().contains(
									NFCAcceptedDialogActivity.this.getLocalClassName()))){
						//自アクティビティ以外もスタックされているためアクティブと判断する
						idx = Math.max(appTask.getTaskInfo().numActivities,idx);
					}														
				}
			}
			// idx keeps the largest activity count seen, so any counted task makes it nonzero.
			if(idx != 0){
				//自アプリの他のアクティビティが起動している
				return true;
			}
		}else{
			String packageName = getApplication().getPackageName();
			@SuppressWarnings("deprecation")
			List<ActivityManager.RunningTaskInfo> taskList =
			activityManager.getRunningTasks(30);
			for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
				if( (taskInfo.baseActivity.getPackageName()).equals(packageName)){
					//自アプリのタスク
					if(taskInfo.numActivities != 1 
							|| ! (taskInfo.baseActivity.getClassName()
									.equals(NFCAcceptedDialogActivity.class.getName()))){
						//自アクティビティ以外もスタックされているためアクティブと判断する
						idx = Math.max(taskInfo.numActivities, idx);
					}														
				}
			}
			if(idx != 0){
				//自アプリの他のアクティビティが起動している
				return true;
			}
		}
		//自アプリの他のアクティビティは起動していない
		return false;
	}

	private String createNFCData(Intent intent) {
		// Only the first NDEF message is read; a missing or empty message array yields "".
		Parcelable[] ndefArr = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (ndefArr == null || ndefArr.length < 1) {
			return "";
		}
		NdefMessage ndefMessage = (NdefMessage)ndefArr[0];
		NdefRecord[] records = ndefMessage.getRecords();
		// At least two records are required even though only the first one's payload is returned.
		// For example, a message with one record gives "".
		if (records == null || records.length < 2) {
			return "";
		}
		//先頭レコードのペイロードを返す
		NdefRecord header = records[0];
		@SuppressWarnings("unused")
		NdefRecord body = records[1];
		// The payload bytes are decoded with the platform's default charset.
		return new String(header.getPayload());
	}

	/**
	 * 次のActivity起動
	 */
	@Override
	public void startActivityNext() {
		// Skips the relaunch while the conversion dialog is open or after NFC was denied in
		// onCreate.
		if (finishFlag){ //コンバート中で削除待ち
			return;
		}

		// The payload is read from the NDEF intent now, because the relaunched instance only
		// receives it through the extra.
		String dataBody = createNFCData(getIntent());
		if (isAlreadyActivated()) {
			// 既にアクティベート状態のアクティビティが存在する場合
			showAlertDialog(dataBody);
		} else {
			startNewTask(dataBody);
		}
	}

	/**
	 * 終了処理
	 */
	// 画面終了アニメーションを無効にする
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the closing transition is replaced with no animation.
		this.overridePendingTransition(0, 0);
	}

	/**
	 * アプリを終了して、タスクから削除する。<br>
	 * API Level21以上の場合はタスクの履歴からも削除される。
	 */
	@SuppressLint("NewApi")
	private void finishRemoveTask() {
		// finishAndRemoveTask exists from API 21; older versions only finish, leaving the task in
		// the recents list.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			this.finishAndRemoveTask();
		} else {
			finish();
		}
	}

	private void startNewTask(String payload) {
		// Finishes this instance, then starts a fresh one. CLEAR_TASK with NEW_TASK empties the
		// target task first. The new intent has no action, so the new instance takes the payload
		// branch of onCreate.
		finish();
		Intent i = new Intent(this, NFCAcceptedDialogActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(EXTRA_NFC_PAYLOAD, payload);
		startActivity(i);
	}
	private void startNfcAction() {
		// The NFC action preference is read from the first search profile; any value other than
		// ALWAYS_CHECK runs that process without asking.
		SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		ProfileData pd = new ProfileData(pref, getString(R.string.profilesearch1st));
		int action = pd.getNfcAction();
		if (action != Common.NFC_PROCESS_INDEX_ALWAYS_CHECK) {
			requestProcess(action);
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.LogoActivityDialogTheme));
			alertDialog.setTitle(R.string.dialog_message_title_select_control);
			alertDialog.setCancelable(false);
			LayoutInflater inflater = LayoutInflater.from(alertDialog.getContext());
			final View selectableAlertView = inflater.inflate(R.layout.nfc_function_select_alert, null);
			alertDialog.setView(selectableAlertView);
			// OK reads the checked radio button in the inflated layout; Cancel ends and removes
			// the task.
			alertDialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							RadioGroup rg = (RadioGroup)selectableAlertView.findViewById(R.id.control_radio);
							checkedDialog(rg);
						}
					});
			alertDialog.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finishRemoveTask();
						}
					});
			alertDialog.create();
			AlertDialog ad = alertDialog.show();
			ad.setCanceledOnTouchOutside(false);
		}
	}

	private void requestProcess(int requestCode) {
		// Only the three known process indexes start a flow; any other value, including the 0 set
		// by checkedDialog, starts nothing.
		switch (requestCode) {
		case Common.NFC_PROCESS_INDEX_WIFI_CONNECT:
			connectWiFiOnly();
			break;
		case Common.NFC_PROCESS_INDEX_PRINT_FILE:
			connectWiFiBeforePrintFile();
			break;
		case Common.NFC_PROCESS_INDEX_SCAN:
			connectWiFiBeforeScan();
			break;
		}
	}
	private void checkedDialog(RadioGroup rg) {
		// getCheckedRadioButtonId gives -1 when nothing is checked, which matches no case and
		// leaves requestCode at 0.
		int id = rg.getCheckedRadioButtonId();
		int requestCode = 0;
		switch (id) {
		case R.id.ctr_radio_wifi:
			requestCode = Common.NFC_PROCESS_INDEX_WIFI_CONNECT;
			break;
		case R.id.ctr_radio_print:
			requestCode = Common.NFC_PROCESS_INDEX_PRINT_FILE;
			break;
		case R.id.ctr_radio_scan:
			requestCode = Common.NFC_PROCESS_INDEX_SCAN;
			break;
		}
		requestProcess(requestCode);
	}
	/**
	 * 対象のNFCTagからWiFi接続のみを行う。 <br>
	 */
	private void connectWiFiOnly() {
		// Both fields are cleared first because taskFinished reads a null mMessage as success.
		mMessage = null;
		mWifiJsonParameter = null;

		String msg = "";
		msg = getString(R.string.MSG_WAITING);
		// The waiting text gains a turn-on-Wi-Fi line only when Wi-Fi is currently off; the
		// change-network line is always added.
		WifiManager wifimanager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifimanager.isWifiEnabled()) {
			msg += "\n" + getString(R.string.waiting_message_turn_on_wifi);
		}
		msg += "\n" + getString(R.string.waiting_message_change_network);

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("message", msg);
		SDMProgressDialog.openDialog(
				this
				, paramMap
				, new SDMProgressDialog.Process() {
					@Override
					public boolean doTask(SDMProgressDialog.Tool tool) {

						// A payload that fails to parse and one whose parser reported an error get
						// different messages; both stop before any connection attempt.
						mWifiJsonParameter = WifiJsonUtil.parse(mNfcPayload);
						if (mWifiJsonParameter == null) {
							mMessage = getString(R.string.alert_message_invalid_nfcpayload);
							return false;
						}
						if (mWifiJsonParameter.getErrorMessage().length() > 0) {
							mMessage = getString(R.string.alert_add_message_failed_by_payload);
							return false;
						}

						// On failure connectWiFiProcess has already written the reason into
						// mMessage.
						if (!connectWiFiProcess(mWifiJsonParameter)) {
							return false;
						}

						return true;
					}
					@Override
					public void taskFinished(SDMProgressDialog.Tool tool) {
						// Success and failure both end with a message dialog whose OK removes the
						// task.
						String msg = mMessage;
						if (msg == null) {
							msg = getResources().getString(R.string.preview_connect_completed_message);
						}
						tool.messageDialog(msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishRemoveTask();
							}
						});
					}
				}, R.style.LogoActivityDialogTheme);

	}

	/**
	 * WiFi接続処理
	 * @param param パラメーター
	 * @return 接続成功時true
	 */
	private boolean connectWiFiProcess(WifiJsonParameter param) {
		LogUtil.d(TAG,"connectWiFiProcess:Start");
		// The logging reads param, but the AP checks below read mWifiJsonParameter; every caller
		// passes that same object.
		LogUtil.d(TAG,"connectWiFiProcess:Parameter.SSID:" + param.getWifiParameter().getSsid());
		LogUtil.d(TAG,"connectWiFiProcess:Parameter.AuthType:" + param.getWifiParameter().getAuthType());
		// When apInfo is "SELF" and alwaysAp is "NO", the code waits 5 seconds before touching
		// Wi-Fi.
		if("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo())
				&& "NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
			// APモードで接続の場合5秒待つ
			Common.sleep(5000);
		}

		WifiConnectManager wcm = null;
		try {
			// Wi-Fi設定と接続を行う
			wcm = new WifiConnectManager(this);
			boolean hasEnabled = wcm.isEnabled();
			LogUtil.d(TAG,"connectWiFiProcess:WifiConnectManager.isEnabled:" + hasEnabled);
			// If Wi-Fi is off it is switched on, and failing to switch it on ends the process with
			// a message.
			if (!hasEnabled) {
				LogUtil.d(TAG,"connectWiFiProcess:WifiConnectManager.setEnabledTrue:Start");
				boolean hasSetEnabled = wcm.setEnabledTrue();
				LogUtil.d(TAG,"connectWiFiProcess:WifiConnectManager.setEnabledTrue:End:" + hasSetEnabled);
				if (!hasSetEnabled) {
					mMessage = getString(R.string.alert_message_failed_turn_on_wifi);
					LogUtil.w(TAG,"connectWiFiProcess:End Fail");
					return false;
				}
			} else {
				// With Wi-Fi already on, the same SELF/NO case triggers a network scan; its result
				// is only logged and does not stop the connection attempt.
				if("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo())
					&& "NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
					// APモードで接続の場合はスキャンを実行する
					LogUtil.d(TAG,"connectWiFiProcess:WifiConnectManager.scanNetwork:Start");
					boolean hasScan = wcm.scanNetwork();
					LogUtil.d(TAG,"connectWiFiProcess:WifiConnectManager.scanNetwork:End:" + hasScan);
				}
			}

			final int AUTH_WPA = 2;
			final int AUTH_WEP = 1;

			int authmode = 0;
			String authType = param.getWifiParameter().getAuthType();
			// "WPA" and "WPA2" map to 2, "WEP" to 1, and any other type to 0. A null authType
			// throws from the string switch and is rethrown by the catch below.
			switch(authType) {
			case "WPA":
			case "WPA2":
				authmode = AUTH_WPA;
				break;
			case "WEP":
				authmode = AUTH_WEP;
				break;
			default:
				break;
			}

			LogUtil.d(TAG,"connectWiFiProcess:WifiConnectManager.connectNetwork:Start");
			int connectResult = wcm.connectNetwork(
					param.getWifiParameter().getSsid()
					, param.getWifiParameter().getPassword()
					, authmode);
			LogUtil.d(TAG,"connectWiFiProcess:WifiConnectManager.connectNetwork:End:" + connectResult);

			// Three result codes are failures, each with its own message, and the add-setting and
			// connect failures also append the payload hint; every other result is treated as a
			// successful connection.
			switch(connectResult){
			case WifiConnectManager.CONNECT_RESULT_DISCONNECT_FAILURE: //接続済みWIFIの削除に失敗
				mMessage = getString(R.string.alert_message_failed_disconnect_network);
				LogUtil.w(TAG,"connectWiFiProcess:End Fail");
				return false;
			case WifiConnectManager.CONNECT_RESULT_ADD_SETTING_FAILURE: //新規WIFI設定の追加に失敗
				mMessage = getString(R.string.alert_message_failed_add_networksetting);
				mMessage += "\n" + getString(R.string.alert_add_message_failed_by_payload);
				LogUtil.w(TAG,"connectWiFiProcess:End Fail");
				return false;
			case WifiConnectManager.CONNECT_RESULT_CONNECT_FAILURE: //WIFIの再スキャン後、接続に失敗
				mMessage = getString(R.string.alert_message_failed_connect_network);
				mMessage += "\n" + getString(R.string.alert_add_message_failed_by_payload);
				LogUtil.w(TAG,"connectWiFiProcess:End Fail");
				return false;
			default:
				break;
			}
		} catch (Exception e) {
			LogUtil.outputStackTrace(TAG, e);
			// Exceptions are logged and rethrown, so the caller's task does not get a false result
			// for them.
			throw e;
		} finally {
			// postTerminate runs on success, on each failure return and on exceptions, whenever
			// the manager was created.
			if (wcm != null) {
				LogUtil.d(TAG,"connectWiFiProcess:WifiConnectManager.postTerminate");
				wcm.postTerminate();
			}
		}
		LogUtil.d(TAG,"connectWiFiProcess:End Success");
		return true;
	}
	/**
	 * NFCTagからWiFi接続を行ったうえで印刷画面へ遷移する。<br>
	 */
	private void connectWiFiBeforePrintFile() {
		// Same Wi-Fi steps as connectWiFiOnly, followed by fetching the printer at the payload's
		// MFP address, saving it, and opening the print preview only on success.
		mMessage = null;
		mWifiJsonParameter = null;

		String msg = "";
		msg = getString(R.string.MSG_WAITING);
		WifiManager wifimanager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifimanager.isWifiEnabled()) {
			msg += "\n" + getString(R.string.waiting_message_turn_on_wifi);
		}
		msg += "\n" + getString(R.string.waiting_message_change_network);

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("message", msg);
		SDMProgressDialog.openDialog(
				this
				, paramMap
				, new SDMProgressDialog.Process() {
					@Override
					public boolean doTask(SDMProgressDialog.Tool tool) {

						mWifiJsonParameter = WifiJsonUtil.parse(mNfcPayload);
						if (mWifiJsonParameter == null) {
							mMessage = getString(R.string.alert_message_invalid_nfcpayload);
							return false;
						}
						if (mWifiJsonParameter.getErrorMessage().length() > 0) {
							mMessage = getString(R.string.alert_add_message_failed_by_payload);
							return false;
						}

						if (!connectWiFiProcess(mWifiJsonParameter)) {
							return false;
						}

						//接続反映待機 1秒
						try { Thread.sleep(1000); } catch (InterruptedException e) { }
						// On API 21 and later, automatic switching of the default network is
						// turned on just for the printer query. It is turned off again afterward
						// only if it was off before, and the finally block restores it even when
						// the query throws.
						boolean hasNetworkAutoChange = false;
						if (Build.VERSION.SDK_INT >= 21) {
							NetworkManager nm = NetworkManager.getInstance();
							hasNetworkAutoChange = nm.isAutoSwitchDefaultNetwork();
							if (!hasNetworkAutoChange) {
								nm.setAutoSwitchDefaultNetwork(true);
							}
						}
						try {
							mParcelablePrinterData = getParcelablePrinterData(mWifiJsonParameter.getMfpParameter().getIpAddress());
						} finally {
							if (Build.VERSION.SDK_INT >= 21) {
								NetworkManager nm = NetworkManager.getInstance();
								if (!hasNetworkAutoChange) {
									nm.setAutoSwitchDefaultNetwork(false);
								}
							}
						}
						// A null result from the query becomes a failure message with the payload
						// hint.
						if (mParcelablePrinterData == null) {
							mMessage = getString(R.string.alert_message_failed_get_mfpinfo);
							mMessage += "\n" + getString(R.string.alert_add_message_failed_by_payload);
							return false;
						}

						// Always-on is false only when apInfo is "SELF" and alwaysAp is "NO"; for
						// example SELF with alwaysAp YES, or any other apInfo, gives true.
						if("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo())) {
							if("NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
								mParcelablePrinterData.setIsAlwaysOn(false);
							} else {
								mParcelablePrinterData.setIsAlwaysOn(true);
							}
						} else {
							mParcelablePrinterData.setIsAlwaysOn(true);
						}

						addPrinter(mParcelablePrinterData);

						return true;
					}
					@Override
					public void taskFinished(SDMProgressDialog.Tool tool) {
						// With no error message the print screen opens; otherwise the message is
						// shown and OK removes the task.
						if (mMessage == null) {
							processPrintFile();	
						} else {
							tool.messageDialog(mMessage, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finishRemoveTask();
								}
							});
						}
					}
				}, R.style.LogoActivityDialogTheme);


	}
	/**
	 * The printer data goes to the preview screen under EXTRA_NFC_PRINTERDATA; this activity then
	 * finishes without removing its task.
	 */
	private void processPrintFile() {
		Intent i = new Intent();
		i.putExtra(EXTRA_NFC_PRINTERDATA, mParcelablePrinterData);
		i.setClass(this, V2NfcFilePrintPreviewActivity.class);
		startActivity(i);
		finish();
	}
	/**
	 * NFCTagからWiFi接続を行ったうえでスキャン画面へ遷移する。<br>
	 */
	private void connectWiFiBeforeScan() {
		// Mirrors connectWiFiBeforePrintFile step for step, including the one-second wait,
		// network-switch handling and always-on rule, but ends on the scan screen.
		mMessage = null;
		mWifiJsonParameter = null;

		String msg = "";
		msg = getString(R.string.MSG_WAITING);
		WifiManager wifimanager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifimanager.isWifiEnabled()) {
			msg += "\n" + getString(R.string.waiting_message_turn_on_wifi);
		}
		msg += "\n" + getString(R.string.waiting_message_change_network);

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("message", msg);
		SDMProgressDialog.openDialog(
				this
				, paramMap
				, new SDMProgressDialog.Process() {
					@Override
					public boolean doTask(SDMProgressDialog.Tool tool) {

						mWifiJsonParameter = WifiJsonUtil.parse(mNfcPayload);
						if (mWifiJsonParameter == null) {
							mMessage = getString(R.string.alert_message_invalid_nfcpayload);
							return false;
						}
						if (mWifiJsonParameter.getErrorMessage().length() > 0) {
							mMessage = getString(R.string.alert_add_message_failed_by_payload);
							return false;
						}

						if (!connectWiFiProcess(mWifiJsonParameter)) {
							return false;
						}

						//接続反映待機 1秒
						try { Thread.sleep(1000); } catch (InterruptedException e) { }
						boolean hasNetworkAutoChange = false;
						if (Build.VERSION.SDK_INT >= 21) {
							NetworkManager nm = NetworkManager.getInstance();
							hasNetworkAutoChange = nm.isAutoSwitchDefaultNetwork();
							if (!hasNetworkAutoChange) {
								nm.setAutoSwitchDefaultNetwork(true);
							}
						}
						try {
							mParcelablePrinterData = getParcelablePrinterData(mWifiJsonParameter.getMfpParameter().getIpAddress());
						} finally {
							if (Build.VERSION.SDK_INT >= 21) {
								NetworkManager nm = NetworkManager.getInstance();
								if (!hasNetworkAutoChange) {
									nm.setAutoSwitchDefaultNetwork(false);
								}
							}
						}
						if (mParcelablePrinterData == null) {
							mMessage = getString(R.string.alert_message_failed_get_mfpinfo);
							mMessage += "\n" + getString(R.string.alert_add_message_failed_by_payload);
							return false;
						}

						if("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo())) {
							if("NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
								mParcelablePrinterData.setIsAlwaysOn(false);
							} else {
								mParcelablePrinterData.setIsAlwaysOn(true);
							}
						} else {
							mParcelablePrinterData.setIsAlwaysOn(true);
						}

						addPrinter(mParcelablePrinterData);

						return true;
					}
					@Override
					public void taskFinished(SDMProgressDialog.Tool tool) {
						if (mMessage == null) {
							processScan();	
						} else {
							tool.messageDialog(mMessage, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finishRemoveTask();
								}
							});
						}
					}
				}, R.style.LogoActivityDialogTheme);
	}
	/**
	 * The printer data is passed to the scan screen under EXTRA_NFC_SCANNERDATA before this
	 * activity finishes.
	 */
	private void processScan() {
		Intent i = new Intent();
		i.putExtra(EXTRA_NFC_SCANNERDATA, mParcelablePrinterData);
		i.setClass(this, ScanStartActivity.class);
		startActivity(i);
		finish();
	}

	private ParcelablePrinterData getParcelablePrinterData(String ipaddress) {
		try {
			// getAllByName accepts either a literal address or a host name; only the first
			// resolved address is queried.
			InetAddress[] addresses = InetAddress.getAllByName(ipaddress);
			if(addresses == null || addresses.length == 0) return null;

			SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
			ProfileData pd = new ProfileData(sp, getString(R.string.profilesearch1st));
			GetMibManager mgr = new GetMibManager();

			// The MIB query uses the first search profile and the app's language string.
			return mgr.getMib(addresses[0], pd, getString(R.string.lang));

		} catch (Exception e) {
			// Any failure, from resolution or the query, is logged and turned into a null return.
			Log.e("NFC", "getParcelablePrinterData() fail", e);
		}
		return null;
	}
	private void addPrinter(ParcelablePrinterData pprinter) {
		PrinterData printer = pprinter.toPrinterData();
		SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		PrinterDataManager mgr = new PrinterDataManager(sp);
		// The printer is matched by id; -1 means it is not stored yet, so it is added whole.
		int index = mgr.getPrinterIndexForKey(printer.getId());
		if (index == -1) {
			mgr.add(sp, printer);
		} else {
			PrinterData data = mgr.getPrinterForIndex(index);
			data.setipAdd(printer.getipAdd());
			// For an existing entry, its user-facing name, location and remarks are kept, with
			// null replaced by ""; the IP address and capability flags are overwritten from the
			// fetched data.
			if (data.getName() == null) {
				data.setName("");
			}
			if (data.getlocation() == null) {
				data.setlocation("");
			}
			if (data.getremarks() == null) {
				data.setremarks("");
			}
			data.setisCapableRemoteScan(printer.getIsCapableRemoteScan());
			data.setremoteScanPort(printer.getremoteScanPort());
			data.setisNovaLight(printer.getIsNovaLight());
			data.setisNetScan(printer.getIsNetScan());
			data.setisPrintRelease(printer.getIsPrintRelease());
			data.setisPrintReleaseDataReceive(printer.getIsPrintReleaseDataReceive());
			data.setisAlwaysOn(printer.getIsAlwaysOn());

			// update is passed index + 1, one more than the position getPrinterIndexForKey
			// returned.
			mgr.update(sp, index + 1, data);
		}
	}

}
