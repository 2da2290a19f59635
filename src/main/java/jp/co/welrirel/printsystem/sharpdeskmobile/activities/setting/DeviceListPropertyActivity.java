/*
 * Shows and edits the properties of one registered printer device, or of a new one to be added,
 * using the entry index passed in the intent. onCreate loads the entry through PrinterDataManager
 * and picks an edit mode, which decides the title, which fields are editable and which values are
 * filled in. onCreate then snapshots every field value so that the back key can detect unsaved
 * changes. The save button validates the fields in a fixed order and shows the first error found.
 * If all pass, a background thread probes the device over HTTP for its capabilities and, when
 * needed, its product name and location, then stores the entry and finishes with RESULT_OK. A
 * second button resets the remote scan settings held in the shared preferences.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.net.Inet6Address;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.RemoteScanData;

/**
 * 【クラス説明】
 * 物理デバイスのプロパティ画面
 */
public class DeviceListPropertyActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * NEW_ADD is used when no index was passed. AUTO_ADD is used when the loaded entry reports
	 * isAutoAddPrinter(). MANUAL_ADD covers every other case, including a failed lookup. The mode
	 * controls which fields can be edited, whether the IP address is validated and checked for
	 * duplicates, and whether the device is asked for its name and location.
	 */
	private enum EDIT_MODE {
		NEW_ADD,
		MANUAL_ADD,
		AUTO_ADD
	}

	/**
	 * onCreate always sets this field before any other method reads it.
	 */
	private EDIT_MODE editMode = EDIT_MODE.NEW_ADD;

	private SharedPreferences pref = null;
	private PrinterDataManager printerDataManager = null;
	/**
	 * The entry being edited. It stays null only when the lookup by index fails, and doDeviceSave
	 * then finishes without saving.
	 */
	private PrinterData printerdata = null;

	/**
	 * -1 means a new entry. savePrinterData uses this value to choose between add and update.
	 */
	private int index = 0;

	/** デバイス名 */
	private String deviceName;
	/** 初期IPアドレス */
	private String initIpAddress = "";

	/**
	 * Set to 1 only when the "type" extra equals 8. In that case the entry is looked up with
	 * getPrinterForIndexExclude instead of getPrinterForIndexInclude.
	 */
	private int isExclude = 0;

	/** デバイス名 退避 */
	private String deviceName_F;
	/** プロダクト名 退避 */
	private String productsName_F;
	/** IPアドレス 退避 */
	private String ipAddress_F;
	/** ポート番号 退避 */
	private String portNo_F;
	/** 設置場所 退避 */
	private String settingPlace_F;
	/**
	 * Snapshot of the exclude checkbox taken at the end of onCreate. The back key compares the
	 * current state against it, as it does for the other _F fields.
	 */
	private boolean excludeMfp_F;
	/** ターミナル側からのスキャナーセットアップ 退避 */
	private boolean setupScannerFromTerminalside_F;
	/** 認証コードを自動的に作成する 退避 */
	private boolean createCodeAutomatic_F;
	/** 認証コード 退避 */
	private String authenticationCode_F;

	/** プログレスダイアログ */
	private ProgressDialog mProgressDialog;

	/** 元の自動デフォルトネットワーク切り替え状態 */
	private boolean beforeAutoSwitchDefaultNetwork = false;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelistproperty);

		// 遷移元で選択したインデックスを取得
		Intent intent = getIntent();
		// The default of -1 applies when the caller passes no "PROPERTY" extra, and it selects
		// new-entry mode.
		index = intent.getIntExtra("PROPERTY", -1);


		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Bundle.getInt returns 0 for a missing key, so only an explicit type of 8 switches
			// lookups to the exclude list.
			if(bundle.getInt("type") == 8) {
				isExclude = 1;
			}
		}

		// The same preference file name is opened again in the reset dialog and in the save
		// thread.
		pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		printerDataManager = new PrinterDataManager(pref);
		// The profile supplies the raw-print flag, which decides between port 9100 and 21 and
		// between rawport and port, plus the remote scan settings shown below.
		ProfileData profiledata = new ProfileData(pref, this.getString(R.string.profilesearch1st));

		// 遷移元からのインデックスで処理を分ける
		if(index == -1)
		{
			// A fresh entry has no id or address yet; the save thread sets both from the typed IP
			// address.
			printerdata = new PrinterData();
			editMode = EDIT_MODE.NEW_ADD;
		}
		else 
		{
			if(isExclude == 0)
				printerdata = printerDataManager.getPrinterForIndexInclude(index);
			else
			{
				printerdata = printerDataManager.getPrinterForIndexExclude(index);
			}

			// A null lookup result falls into MANUAL_ADD. Editable fields are then shown empty and
			// the save button simply finishes.
			if(printerdata != null && printerdata.isAutoAddPrinter()) {
				editMode = EDIT_MODE.AUTO_ADD;
			} else {
				editMode = EDIT_MODE.MANUAL_ADD;
			}
		}

		// A null initIpAddress is never compared, because doDeviceSave returns before the
		// comparison whenever printerdata is null.
		if(printerdata == null) {
			initIpAddress = null;
		} else {
			initIpAddress = printerdata.getipAdd();
		}

		if(editMode == EDIT_MODE.NEW_ADD)
		{
			// 新規の場合

			//デバイス設定画面のタイトル
			setTitle(R.string.manualadddevice_title);

			// 表示・非表示設定
			findViewById(R.id.device_name).setVisibility(View.GONE);
			findViewById(R.id.device_name_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.device_productsname).setVisibility(View.GONE);
			findViewById(R.id.device_productsname_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.device_ipaddress).setVisibility(View.GONE);
			findViewById(R.id.device_ipaddress_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.device_portno).setVisibility(View.GONE);
			findViewById(R.id.device_portno_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.device_settingplace).setVisibility(View.GONE);
			findViewById(R.id.device_settingplace_edit).setVisibility(View.VISIBLE);
			// The remote scan section is hidden for new entries; its settings are only saved when
			// editing a remote-scan-capable entry.
			findViewById(R.id.devicetop_scanneroperation).setVisibility(View.GONE);

			// The exclude box starts unchecked and locked. The default port then follows the
			// profile: 9100 with raw printing, otherwise 21, written to both the label and the
			// edit field.
			CheckBox cb = ((CheckBox)findViewById(R.id.device_excludemfp));
			cb.setChecked(false);
			findViewById(R.id.device_excludemfp).setEnabled(false);

			// ポート番号設定
			if(profiledata.getuseRawprint())
			{
				((TextView)findViewById(R.id.device_portno)).setText("9100");
				((TextView)findViewById(R.id.device_portno_edit)).setText("9100");
			}
			else {
				((TextView)findViewById(R.id.device_portno)).setText("21");
				((TextView)findViewById(R.id.device_portno_edit)).setText("21");
			}
		}
		else
		{
			// 編集の場合(手動設定または自動設定)

			//デバイス設定画面のタイトル
			if(printerdata != null) {
				//名前
				String titleName = printerdata.getnameWithoutPrefix();
				// The name without its prefix becomes the screen title and fills both the label
				// and the edit field.
				setTitle(titleName);
				((TextView)findViewById(R.id.device_name)).setText(titleName);
				((TextView)findViewById(R.id.device_name_edit)).setText(titleName);
				//プロダクト名
				((TextView)findViewById(R.id.device_productsname)).setText(printerdata.getremarks());
				((TextView)findViewById(R.id.device_productsname_edit)).setText(printerdata.getremarks());
				//IPアドレス
				((TextView)findViewById(R.id.device_ipaddress)).setText(printerdata.getipAdd());
				((TextView)findViewById(R.id.device_ipaddress_edit)).setText(printerdata.getipAdd());
				//ポート番号
				if(profiledata.getuseRawprint())
				{
					((TextView)findViewById(R.id.device_portno)).setText(printerdata.getrawport());
					((TextView)findViewById(R.id.device_portno_edit)).setText(printerdata.getrawport());
				}
				else {
					((TextView)findViewById(R.id.device_portno)).setText(printerdata.getport());
					((TextView)findViewById(R.id.device_portno_edit)).setText(printerdata.getport());
				}
				//設置場所
				((TextView)findViewById(R.id.device_settingplace)).setText(printerdata.getlocation());
				((TextView)findViewById(R.id.device_settingplace_edit)).setText(printerdata.getlocation());

				CheckBox cb = ((CheckBox)findViewById(R.id.device_excludemfp));
				// The stored exclude flag is shown, but the box can only be toggled for auto-added
				// entries.
				cb.setChecked(printerdata.getisExcludeMfp());
				if(editMode != EDIT_MODE.AUTO_ADD) {
					findViewById(R.id.device_excludemfp).setEnabled(false);
				}

				// The remote scan section is shown only for entries that recorded remote scan
				// capability when they were last saved.
				if(printerdata.getIsCapableRemoteScan()) {
					findViewById(R.id.devicetop_scanneroperation).setVisibility(View.VISIBLE);
				} else {
					// リモートスキャン対応ではない場合はリモートスキャン関係の設定は表示させない
					findViewById(R.id.devicetop_scanneroperation).setVisibility(View.GONE);
				}
			}
			else {
				//デバイス設定画面のタイトル
				String titleName = this.getString(R.string.settingmenue_title);
				// The lookup by index failed, so a generic settings title is used and no entry
				// values are shown.
				setTitle(titleName);
				// リモートスキャン対応ではない場合はリモートスキャン関係の設定は表示させない
				findViewById(R.id.devicetop_scanneroperation).setVisibility(View.GONE);
			}

			// 表示・非表示設定
			findViewById(R.id.device_name).setVisibility(View.GONE);
			// Name, product name, port and location are editable in both edit modes.
			findViewById(R.id.device_name_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.device_productsname).setVisibility(View.GONE);
			findViewById(R.id.device_productsname_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.device_portno).setVisibility(View.GONE);
			findViewById(R.id.device_portno_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.device_settingplace).setVisibility(View.GONE);
			findViewById(R.id.device_settingplace_edit).setVisibility(View.VISIBLE);
			// Only manual entries may change their IP address. Auto-added entries show it
			// read-only. The hidden edit field still holds the stored address, so doDeviceSave
			// reads the unchanged value.
			if(editMode == EDIT_MODE.MANUAL_ADD) {
				findViewById(R.id.device_ipaddress).setVisibility(View.GONE);
				findViewById(R.id.device_ipaddress_edit).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.device_ipaddress).setVisibility(View.VISIBLE);
				findViewById(R.id.device_ipaddress_edit).setVisibility(View.GONE);
			}
		}


		// リモートスキャン
		CheckBox cb = ((CheckBox)findViewById(R.id.device_setupscannerfromterminalside));
		// Remote scan fields are filled from the profile in every mode, even when the section is
		// hidden, so the snapshot and the back-key comparison include them.
		cb.setChecked(profiledata.getisSetupScannerFromTerminalside());

		TextView text = (TextView)findViewById(R.id.device_displayname);
		text.setText(profiledata.getprofileName());

		cb = ((CheckBox)findViewById(R.id.device_createcodeautomatic));
		cb.setChecked(profiledata.getisCreateCodeAutomatic());

		text = (TextView)findViewById(R.id.device_authenticationcode);
		text.setText(profiledata.getauthenticationCode());

		//認証コードを自動的に作成するのチェック状態により制御
		InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The authentication code can be typed only while automatic code creation is unchecked.
		Common.setEditTextEnabled((EditText)findViewById(R.id.device_authenticationcode), !profiledata.getisCreateCodeAutomatic(), inputMethodManager);

		findViewById(R.id.deviceSave).setOnClickListener(this);
		// At this point cb refers to the automatic-code checkbox. Its change listener is attached
		// only after setChecked above, so the initial state never triggers the "0000" reset in
		// onCheckedChanged.
		findViewById(R.id.device_resetsettingvalue).setOnClickListener(this);

		// チェックボックスのイベントリスナーを登録
		cb.setOnCheckedChangeListener(this);

		// 編集画面のデータを退避
		EditText edittext = (EditText)findViewById(R.id.device_name_edit);
		// The snapshot is taken after all fields are filled and is trimmed the same way
		// dispatchKeyEvent trims its current values. Otherwise whitespace alone would count as a
		// change.
		deviceName_F = edittext.getText().toString().trim();
		edittext = (EditText)findViewById(R.id.device_productsname_edit);
		productsName_F = edittext.getText().toString().trim();
		edittext = (EditText)findViewById(R.id.device_ipaddress_edit);
		ipAddress_F = edittext.getText().toString().trim();
		edittext = (EditText)findViewById(R.id.device_portno_edit);
		portNo_F = edittext.getText().toString().trim();
		edittext = (EditText)findViewById(R.id.device_settingplace_edit);
		settingPlace_F = edittext.getText().toString().trim();
		cb = ((CheckBox)findViewById(R.id.device_excludemfp));
		excludeMfp_F = cb.isChecked();
		cb = ((CheckBox)findViewById(R.id.device_setupscannerfromterminalside));
		setupScannerFromTerminalside_F = cb.isChecked();
		cb = ((CheckBox)findViewById(R.id.device_createcodeautomatic));
		createCodeAutomatic_F = cb.isChecked();

		edittext = (EditText)findViewById(R.id.device_authenticationcode);
		authenticationCode_F = edittext.getText().toString().trim();
	}

	public boolean onCreateOptionsMenu(Menu menu){
		// Returning false here and in onPrepareOptionsMenu keeps the options menu from appearing.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Both buttons are made unclickable before the action runs and re-enabled through Common.
	 * Saving continues on its own thread, so re-enabling does not wait for the save to finish.
	 */
	public void onClick(View v) 
	{
		// タップの重複不可制御
		List<View> viewList = Common.getViewsAndSetClickableFalse(this, 
				new Integer[]{R.id.deviceSave
						,R.id.device_resetsettingvalue});
		// ここから実処理 詳細メソッド呼び出し
		onClickDetail(v);
		// 指定秒数後にタップの重複許可する処理呼び出し
		Common.setClickableTrueDelay(viewList);
	}

	/**
	 * 詳細処理メソッド
	 * @param v カレントView
	 */
	private void onClickDetail(View v) 
	{
		switch(v.getId())
		{
		case R.id.deviceSave:
			// 保存ボタンタップ
			doDeviceSave();
			break;
		case R.id.device_resetsettingvalue:
			// 設定値を元に戻すボタンタップ
			doResetSettingValue();
			break;
		}
	}

	/**
	 * 設定値を元に戻すボタンタップ時の処理
	 */
	private void doResetSettingValue() 
	{
		// 警告ダイアログ表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// アラームダイアログ表示
		builder.setMessage(R.string.MSG_RESERSETTINGVALUE_CONFIRM);
		// The dialog can be closed only with its buttons; the back key does not dismiss it.
		builder.setCancelable(false);

		// OKボタンクリック時処理
		builder.setPositiveButton(this.getString(R.string.ok_msg), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The reset acts only on the remote scan data stored in the preferences. The
				// values already shown on this screen are not reloaded.
				SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
				// 設定値を元に戻す
				new RemoteScanData().resetRemoteScanData(pref);
				// 設定値を初期化した旨を表示
				Common.showSimpleAlertDialog(R.string.MSG_RESERSETTINGVALUE_DID, DeviceListPropertyActivity.this);
			}
		});

		// キャンセルボタンクリック時処理
		builder.setNegativeButton(this.getString(R.string.cancel_msg), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// 何もしない
			}
		});

		AlertDialog dlg = builder.create();

		// ダイアログ以外タッチによるキャンセル防止
		dlg = builder.show();
		// Touching outside the shown dialog does not close it.
		dlg.setCanceledOnTouchOutside(false);
	}

	/**
	 * デバイスデータ保存処理
	 */
	private void doDeviceSave() 
	{
		// Error codes: 0 none, 1 required, 2 format, 3 character type, 4 range, 5 length, 6
		// duplicate IP, 103 emoji. Each check returns one of these.
		int error = 0;

		// 対象デバイスが見つからない場合は保存できない
		if(printerdata == null) {
			// A failed lookup in onCreate leaves nothing to save, so the screen just closes.
			finish();
			return;
		}

		//デバイス名
		EditText edittext = (EditText)findViewById(R.id.device_name_edit);
		// deviceName is a field rather than a local because the save thread may replace it with a
		// generated name.
		deviceName = edittext.getText().toString().trim();

		//プロダクト名 
		edittext = (EditText)findViewById(R.id.device_productsname_edit);
		// The values are declared final so that the save Runnable below can read them.
		final String productsName = edittext.getText().toString().trim();

		//IPアドレス
		edittext = (EditText)findViewById(R.id.device_ipaddress_edit);
		final String ipAddress = edittext.getText().toString().trim();

		// ポート番号
		edittext = (EditText)findViewById(R.id.device_portno_edit);
		final String portNo = edittext.getText().toString().trim();

		//設置場所
		edittext = (EditText)findViewById(R.id.device_settingplace_edit);
		final String settingPlace = edittext.getText().toString().trim();

		CheckBox cb = ((CheckBox)findViewById(R.id.device_excludemfp));
		final boolean excludemfp = cb.isChecked();

		//ターミナル側からのスキャナーセットアップ
		cb = ((CheckBox)findViewById(R.id.device_setupscannerfromterminalside));
		final boolean setupScannerFromTerminalside = cb.isChecked();

		//認証コードを自動的に作成する
		cb = ((CheckBox)findViewById(R.id.device_createcodeautomatic));
		final boolean createCodeAutomatic = cb.isChecked();

		//認証コード
		edittext = (EditText)findViewById(R.id.device_authenticationcode);
		final String authenticationCode = edittext.getText().toString().trim();

		String errorItemName = "";

		// The IP address is validated only for new entries, or for manual entries whose address
		// differs from initIpAddress. Auto-added entries and unchanged addresses skip this check.
		if((editMode == EDIT_MODE.NEW_ADD)
				|| (editMode == EDIT_MODE.MANUAL_ADD && !initIpAddress.equals(ipAddress))) {
			error = checkIpAddres(ipAddress);
			// Each check sets errorItemName even when it passes. Because later checks run only
			// while error is 0, the label left behind always belongs to the check that failed.
			errorItemName = this.getString(R.string.SUBMSG_IPADDR_ERR);
		}

		// エラーがない場合ポート番号のチェック
		if(error == 0)
		{
			// Each of these checks runs only if all previous checks passed.
			error = checkPortNo(portNo);
			errorItemName = this.getString(R.string.SUBMSG_PORT_ERR);
		}

		// エラーがない場合名前のチェック
		if(error == 0)
		{
			error = checkName(deviceName);
			errorItemName = this.getString(R.string.SUBMSG_NAME_ERR);
		}

		// エラーがない場合プロダクト名のチェック
		if(error == 0)
		{
			error = checkProductsName(productsName);
			errorItemName = this.getString(R.string.SUBMSG_PRODUCTSNAME_ERR);
		}
		// エラーがない場合設置場所のチェック
		if(error == 0)
		{
			error = checkSettingPlace(settingPlace);
			errorItemName = this.getString(R.string.SUBMSG_SETTINGPLACE_ERR);
		}
		// リモートスキャン対応で認証コードを手入力する場合
		if(error == 0 && printerdata.getIsCapableRemoteScan() && !createCodeAutomatic)
		{
			// エラーがない場合認証コードのチェック
			error = checkAuthenticationCode(authenticationCode);
			// The code is checked only for remote-scan-capable entries with automatic creation
			// turned off. This matches the condition under which the save thread stores it.
			errorItemName = this.getString(R.string.SUBMSG_AUTHENTICATIONCODE_ERR);
		}

		//ipアドレスが同一の場合
		if((editMode == EDIT_MODE.NEW_ADD) 
				|| (editMode == EDIT_MODE.MANUAL_ADD && !initIpAddress.equals(ipAddress))) {
			if(-1 != printerDataManager.getPrinterIndexForKey(ipAddress)) {
				error = 6;
			}
		}

		//エラーが1以上の時はエラー出力
		if( 0 < error )
		{
			// Despite its name, this variable holds the final formatted message text, not a
			// resource id.
			String messageId = new String();
			switch(error){
			case 1:
				// Code 1 comes from either the IP/port checks or the authentication-code check.
				// The last check label tells them apart.
				if (errorItemName.equals(this.getString(R.string.SUBMSG_AUTHENTICATIONCODE_ERR))) {
					messageId = String.format(this.getString(R.string.MSG_REQUIRED_ERR),
							this.getString(R.string.SUBMSG_AUTHENTICATIONCODE_ERR)); 
				} else {
					messageId = String.format(this.getString(R.string.MSG_REQUIRED_ERR),
							this.getString(R.string.SUBMSG_IPADDR_PORT_ERR)); 
				}
				break; 
			case 2:
				messageId = String.format(this.getString(R.string.MSG_FORMAT_ERR),
						errorItemName,
						this.getString(R.string.SUBMSG_IPADDR_FORMAT)); 
				break;
			case 3:
				// Code 3 comes from the port or authentication-code checks. Neither sets the
				// hostname label, so both get the half-width-digits hint in the else branch.
				if (errorItemName.equals(this.getString(R.string.SUBMSG_HOSTNAME_ERR))) {
					messageId = String.format(this.getString(R.string.MSG_CHAR_TYPE_ERR),
							errorItemName,
							this.getString(R.string.SUBMSG_HOSTNAME_LEN_ERR));
				} else {
					messageId = String.format(this.getString(R.string.MSG_CHAR_TYPE_ERR),
							errorItemName,
							this.getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));
				}
				break;
			case 4:
				// Only checkPortNo returns 4.
				messageId = String.format(this.getString(R.string.MSG_NUM_RANGE_ERR),
						errorItemName,
						this.getString(R.string.SUBMSG_PORTNO_RANGE));
				break;
			case 5:
				// Code 5 comes from the name (255-byte limit), product name, location (120 bytes
				// each) or authentication code (8 bytes). The label picks the matching limit text.
				if (errorItemName.equals(this.getString(R.string.SUBMSG_NAME_ERR))) {
					messageId = String.format(this.getString(R.string.MSG_LENGTH_ERR),
							errorItemName,
							this.getString(R.string.SUBMSG_NAME_LEN_ERR));
				} else if (errorItemName.equals(this.getString(R.string.SUBMSG_PRODUCTSNAME_ERR))) {
					messageId = String.format(this.getString(R.string.MSG_LENGTH_ERR),
							errorItemName,
							this.getString(R.string.SUBMSG_PRODUCTSNAME_LEN_ERR));
				} else if (errorItemName.equals(this.getString(R.string.SUBMSG_SETTINGPLACE_ERR))) {
					messageId = String.format(this.getString(R.string.MSG_LENGTH_ERR),
							errorItemName,
							this.getString(R.string.SUBMSG_SETTINGPLACE_LEN_ERR));
				} else {
					messageId = String.format(this.getString(R.string.MSG_LENGTH_ERR),
							errorItemName,
							this.getString(R.string.SUBMSG_AUTHENTICATIONCODE_LEN_ERR));
				}
				break;
			case 6:
				messageId = String.format(this.getString(R.string.MSG_SAME_DEVICE_ERR), this.getString(R.string.SUBMSG_IPADDR_ERR));
				break;
			// Code 103 comes from the emoji checks on the name, product name or location.
			case 103:
				messageId = String.format(this.getString(R.string.MSG_CHAR_TYPE_ERR),
						errorItemName,
						this.getString(R.string.SUBMSG_EMOJI));
				break;
			}

			Common.showSimpleAlertDialog(messageId, DeviceListPropertyActivity.this);
			// After an error the screen stays open with the typed values intact.
			return;
		}

		// ここから実処理（保存処理）
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(this.getString(R.string.MSG_WAITING));
		mProgressDialog.setCancelable(false);
		// The spinner cannot be cancelled by the user. The save thread dismisses it when its work
		// ends.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		mProgressDialog.show();

		Runnable saveRunnable = new Runnable(){
			// Runs off the UI thread. If NFC was not already denied, it is denied for the whole
			// save and the finally block restores it. A save started while NFC was already denied
			// leaves that state alone.
			@Override
			public void run() {

				// NFCアダプター可否状態取得
				boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();

				// NFCアダプター可否状態判定
				if(!denyNfc){
					// NFCアダプターON処理
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}

				try{

					// The profile is re-read here so that remote scan settings are written on top
					// of the current stored values.
					SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
					ProfileData profiledata = new ProfileData(pref, DeviceListPropertyActivity.this.getString(R.string.profilesearch1st));

					// 編集時でリモートスキャン対応の場合はリモートスキャン設定を保存する
					if(editMode != EDIT_MODE.NEW_ADD && printerdata.getIsCapableRemoteScan()){

						// Remote scan settings are saved only when editing a remote-scan-capable
						// entry. With automatic creation on, the stored code is cleared to "".
						profiledata.setisSetupScannerFromTerminalside(setupScannerFromTerminalside);
						profiledata.setisCreateCodeAutomatic(createCodeAutomatic);
						if(!createCodeAutomatic) {
							profiledata.setauthenticationCode(authenticationCode);
						} else {
							profiledata.setauthenticationCode("");
						}

						//　プロファイル更新
						profiledata.setProfileData(pref);
					}

					// Uses the same condition as validation. The id and address change only for
					// new entries or changed manual addresses, so the id of an auto-added entry
					// stays as it is.
					if((editMode == EDIT_MODE.NEW_ADD)
							|| (editMode == EDIT_MODE.MANUAL_ADD && !initIpAddress.equals(ipAddress))) {
						printerdata.setId(ipAddress);
						printerdata.setipAdd(ipAddress);
					}

					// 自動デフォルトネットワーク切り替えをONにする
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						// On Lollipop and later, automatic default-network switching is turned on
						// for the device requests when it was off. The previous state is kept in
						// beforeAutoSwitchDefaultNetwork and restored after the requests.
						NetworkManager nm = NetworkManager.getInstance();
						// 現在の状態取得
						beforeAutoSwitchDefaultNetwork = nm.isAutoSwitchDefaultNetwork();
						// ONでなければ
						if(!beforeAutoSwitchDefaultNetwork){
							// ONにする
							nm.setAutoSwitchDefaultNetwork(true);
						}
					}


					// 名前が空かどうか
					boolean needName = deviceName.trim().replaceAll("^[\\s　]*", "").replaceAll("[\\s　]*$", "").equals("");

					// プロダクト名・設置場所が未入力かどうか
					boolean noProductsName = productsName.length() == 0;
					// needName, computed just above, trims ASCII whitespace and full-width spaces
					// from both ends. It is true when nothing remains, for example for a name made
					// only of full-width spaces.
					boolean noSettingPlace = settingPlace.length() == 0;

					// 新規追加でプロダクト名または設置場所が未入力の場合はMFPから取得する
					boolean useEosa = editMode == EDIT_MODE.NEW_ADD && (noProductsName || noSettingPlace);

					// useEosa asks the device for a product name or location only for new entries
					// missing one of them. The typed values are kept unless filled from the
					// response below.
					String newProductsName = productsName;
					String newSettingPlace = settingPlace;

					MfpIf mfpIf = new MfpIf();
					boolean success = false;
					String address = null;
					FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(ipAddress);
					// When no device address can be resolved, no request is sent and success stays
					// false. IPv6 literals are bracketed for the URL, so fe80::1 becomes
					// "[fe80::1]", and the request goes to port 80.
					if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
						address = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
						if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
							address = "[" + address + "]";
						}
						mfpIf.setRequestUrl(address, 80);
						success = mfpIf.executeEosa();
					}

					if(success){

						// After a successful first request, remote scan is cleared first and
						// turned back on only if the service reports a port. A stale capability
						// from an earlier save does not carry over.
						printerdata.setisCapableRemoteScan(false); //リモートスキャン機能
						printerdata.setremoteScanPort(""); //リモートスキャンポート

						//NOVA_LIGHTかどうか設定
						printerdata.setisNovaLight(mfpIf.getIsNovaLight());

						printerdata.setisNetScan(mfpIf.getIsNetScan()); //ネットスキャン機能

						printerdata.setisPrintRelease(mfpIf.getIsPrintRelease()); //プリントリリース機能
						printerdata.setisPrintReleaseDataReceive(false);

						//スキャン処理用HTTPリクエストを行うかどうかの判定
						boolean isRequestOsaHttp = false;
						// The scan-port request is made only when the device reports both net scan
						// and remote scan.
						if(mfpIf.getIsNetScan() && mfpIf.getIsCapableRemoteScan()){//ネットスキャン機能 && リモートスキャン機能
							isRequestOsaHttp = true;
						}

						//プリントリリース機能設定サービスHTTPリクエストを行うかどうかの判定
						boolean isRequestPrintRelease = false;
						if(mfpIf.getIsPrintRelease()){//プリントリリース機能
							isRequestPrintRelease = true;
						}

						//スキャン処理用HTTPリクエスト及び
						//プリントリリース機能設定サービスHTTPリクエストを行う
						if(isRequestOsaHttp || isRequestPrintRelease || useEosa){
							// One service call handles the scan port, the print-release settings
							// and the name/location, depending on the three flags.
							MfpIfService mfpIfService = new MfpIfService();
							mfpIfService.setIsRequestOsaHttp(isRequestOsaHttp);//スキャン処理用HTTPリクエストを行うかどうかを渡す
							mfpIfService.setIsRequestPrintRelease(isRequestPrintRelease);//プリントリリース機能設定サービスHTTPリクエストを行うかどうかを渡す
							mfpIfService.setIsRequestNameAndPlace(useEosa);
							success = mfpIfService.execute(address, mfpIf.getServiceURL());

							if(success){
								// スキャン処理用HTTPリクエストを行った場合
								if(isRequestOsaHttp){
									//スキャン処理用HTTPリクエストのポート番号が取得できたらリモートスキャン機能有とする
									String port = mfpIfService.getOsaHttpPort();
									// Remote scan is enabled only when a non-empty port is
									// returned. A null or "" port leaves the flags cleared above.
									if(null != port && port.length() > 0){
										printerdata.setisCapableRemoteScan(true); //リモートスキャン機能
										printerdata.setremoteScanPort(port); //リモートスキャンポート
									}
								}
								// プリントリリースを設定する
								if(isRequestPrintRelease)
								{
									printerdata.setisPrintReleaseDataReceive(mfpIfService.getIsPrintReleaseDataReceive());
								}

								// Only the fields the user left empty are taken from the device;
								// typed values are never overwritten.
								if(useEosa)
								{
									// プロダクト名を設定する
									if(noProductsName)
										newProductsName = mfpIfService.getProductName();

									// 設置場所を設定する
									if(noSettingPlace)
										newSettingPlace = mfpIfService.getSettingPlace();
								} 
							}
						} 
					} else {
						// MfpIfのリクエストに失敗した場合
						printerdata.setisCapableRemoteScan(false); //リモートスキャン機能
						printerdata.setremoteScanPort(""); //リモートスキャンポート
						//NOVA_LIGHTかどうか設定
						printerdata.setisNovaLight(false);
						// When the first request fails or no address was found, the entry gets
						// fixed defaults: net scan on, and remote scan, NovaLight and print
						// release off.
						printerdata.setisNetScan(true); //ネットスキャン機能
						printerdata.setisPrintRelease(false); //プリントリリース機能
						printerdata.setisPrintReleaseDataReceive(false);
					}

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						NetworkManager nm = NetworkManager.getInstance();
						// 呼び出す前の設定にする
						if(!beforeAutoSwitchDefaultNetwork){
							// Switching is turned back off only if it was off before the save;
							// otherwise it is left on.
							nm.setAutoSwitchDefaultNetwork(false);
						}
					}

					// デバイス名が空の場合
					if(needName){
						// 編集モードが新規追加の場合
						if(editMode == EDIT_MODE.NEW_ADD){
							// プロダクト名がある場合
							if(newProductsName.length() > 0){
								// 自動追加名の設定が0の場合は設置場所を付加する
								if(profiledata.getautoAddName() == 0){
									// 設置場所がある場合
									if(!newSettingPlace.trim().replaceAll("^[\\s　]*", "").replaceAll("[\\s　]*$", "").equals("")){
										// Names for new entries with an empty name field: if a
										// product name exists and autoAddName is 0, the result is
										// product plus location in brackets. For example, "ABC"
										// and "2F" give "ABC(2F)".
										deviceName = newProductsName + "(" + newSettingPlace + ")";
									}
									// 設置場所が空の場合
									else{
										// If the location is empty or only spaces, the product
										// name alone is used.
										deviceName = newProductsName;
									}
								}
								else{
									// IPアドレスを設定
									deviceName = newProductsName + "(" + ipAddress + ")";
								}
							}
							// プロダクト名が空の場合
							else{
								// IPアドレスを設定
								deviceName = ipAddress;
							}
						}
						// 編集モードが手動設定または自動設定の編集の場合
						else{
							// When editing, an empty name is replaced by the IP address. The
							// device's product name is not used in this case.
							deviceName = ipAddress;
						}
					}

					// The port goes to rawport or port according to the raw-print flag, matching
					// the value onCreate displayed.
					printerdata.setName(deviceName); //名前
					printerdata.setremarks(newProductsName); //設定情報
					if(profiledata.getuseRawprint()) {
						printerdata.setrawport(portNo); //ポート
					} else {
						printerdata.setport(portNo); //ポート
					}
					printerdata.setlocation(newSettingPlace); //場所
					printerdata.setisExcludeMfp(excludemfp);

					//保存処理
					savePrinterData();
				} finally{

					// 元に戻す判定
					if(!denyNfc){
						// NFCアダプター設定を無効に設定
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}

				// ダイアログを閉じる
				mProgressDialog.dismiss();

			}
		};

		// doDeviceSave returns at once. savePrinterData, called from the thread, finishes the
		// activity when the save completes.
		new Thread(saveRunnable).start();
	}

	/**
	 * 名前チェック処理
	 * @param name チェック対象
	 * @return 0:エラーなし 
	 *         5:255バイト以内でない
	 *         103:絵文字使用
	 */
	private int checkName(String name) 
	{
		// Byte length is measured by Common.lenB, so the 255 limit counts bytes, not characters.
		// An empty name passes, and the save thread later generates one.
		int lenB = Common.lenB(name);
		if(255 < lenB)
		{
			return 5;
		}
		if(0 < name.length() && Common.isUsedEmoji(name))
		{
			return 103;
		}
		return 0;
	}

	/**
	 * プロダクト名チェック処理
	 * @param productsName チェック対象
	 * @return 0:エラーなし 
	 *         5:120バイト以内でない
	 *         103:絵文字使用
	 */
	private int checkProductsName(String productsName) 
	{
		// Uses the same rules as checkName but with a 120-byte limit. An empty value passes, and
		// new entries may then fill it from the device.
		int lenB = Common.lenB(productsName);
		if(120 < lenB)
		{
			return 5;
		}
		if(0 < productsName.length() && Common.isUsedEmoji(productsName))
		{
			return 103;
		}
		return 0;
	}

	/**
	 * IPアドレスチェック処理
	 * @param ipAddress チェック対象
	 * @return 0:エラーなし 
	 *         1:必須エラー
	 *         2:書式エラー
	 */
	private int checkIpAddres(String ipAddress) 
	{
		// 必須入力チェック
		int len = ipAddress.length();
		// Input here is already trimmed, so whitespace-only input counts as empty and returns 1.
		if(len <= 0) return 1;

		// 書式チェック
		if(len > 15) return 2;
		// Only dotted four-part decimal IPv4 text is accepted. The 15-character cap limits each
		// part to at most 9 digits, so Integer.valueOf below cannot overflow.
		if(!ipAddress.matches("^[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+$")) return 2;
		// The limit of -1 keeps trailing empty parts, although the regex above already guarantees
		// exactly four non-empty parts.
		String octet[] = ipAddress.split("\\.", -1);
		for(int i = 0; i < 4; ++i)
		{
			if(octet[i].matches("[0][0-9]+$")){ // 0で始まる0以外の数字が入っている場合はエラーとする
				return 2;
			}
			if(Integer.valueOf(octet[i]) > 255){ // 255を超えているとエラーとする
				return 2;
			}
		}
		return 0;
	}

	/**
	 * ポート番号チェック処理
	 * @param portNo チェック対象
	 * @return 0:エラーなし 
	 *         1:必須エラー
	 *         3:文字種エラー
	 *         4:範囲エラー
	 */
	private int checkPortNo(String portNo) 
	{
		// 必須入力チェック
		int len = portNo.length();
		// The checks run in order, with required first, then digits only, then leading zero, then
		// range. The first failure decides the code.
		if(len <= 0) return 1;

		// 文字種チェック
		if(!portNo.matches("^[0-9]+$")) return 3;

		// Multi-digit ports with a leading zero such as "080" return 4 (range), not 3. A bare "0"
		// passes.
		if(portNo.matches("[0][0-9]+$")){ // 0で始まる0以外の数字が入っている場合はエラーとする
			return 4;
		}

		// String→int
		try
		{
			// Inputs too long for an int, such as "99999999999", make parseInt throw, and the
			// catch returns 4.
			int i = Integer.parseInt(portNo);
			if(0 > i || 65535 < i) return 4;
		}
		catch(Exception e)
		{
			return 4;
		}
		return 0;
	}

	/**
	 * 設置場所チェック処理
	 * @param settingPlace チェック対象
	 * @return 0:エラーなし 
	 *         5:120バイト以内でない
	 *         103:絵文字使用
	 */
	private int checkSettingPlace(String settingPlace) 
	{
		// Uses the same rules as checkProductsName, with a 120-byte limit and an emoji check only
		// on non-empty text.
		int lenB = Common.lenB(settingPlace);
		if(120 < lenB)
		{
			return 5;
		}
		if(0 < settingPlace.length() && Common.isUsedEmoji(settingPlace))
		{
			return 103;
		}
		return 0;
	}


	/**
	 * 認証コードチェック処理
	 * @param authenticationCode チェック対象
	 * @return 0:エラーなし 
	 *         1:必須エラー
	 *         3:文字種エラー
	 *         5:8バイト以内でない
	 */
	private int checkAuthenticationCode(String authenticationCode) 
	{
		// 必須入力チェック
		int len = authenticationCode.length();
		if(len <= 0) return 1;

		// 桁チェック
		int lenB = Common.lenB(authenticationCode);
		// Length is checked before character type, so "abcdefghij" returns 5 rather than 3.
		if(8 < lenB)
		{
			return 5;
		}

		// 文字種チェック
		if(len > 0 && !authenticationCode.matches("^[0-9]+$")) return 3;

		return 0;
	}

	/**
		データ保存処理 
	 */
	private void savePrinterData()
	{
		// An index of -1 adds a new entry. Otherwise the update position comes from looking up the
		// entry's id plus one, not from the index received in the intent.
		if(index == -1)
		{
			printerDataManager.add(pref, printerdata);
		}
		else 
		{
			Log.d("SDM", "IndexForKey: " + printerDataManager.getPrinterIndexForKey(printerdata.getId()));
			Log.d("SDM", "index: " + index);
			printerDataManager.update(pref, (printerDataManager.getPrinterIndexForKey(printerdata.getId()) + 1), printerdata);
		}

		// The original intent is returned with RESULT_OK, and the activity closes. This call comes
		// from the save thread.
		setResult(RESULT_OK, this.getIntent());
		finish();
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// 認証コードを自動的に作成するがONなら認証コードは編集不可
		InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Checking the box locks the code field. Unchecking unlocks it and sets "0000", so the
		// code check will pass unless the user changes it to something invalid.
		Common.setEditTextEnabled((EditText)findViewById(R.id.device_authenticationcode), 
				!isChecked, inputMethodManager);

		//認証コードを自動的に作成するがOFFになった際は
		//「0000」をセットする
		if(isChecked == false) {
			((EditText)findViewById(R.id.device_authenticationcode)).setText("0000"); 
		}
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// キーを以下に限定した処理
		switch(event.getKeyCode()){
		// Only back-key releases are handled here. Key presses and all other keys go to the
		// default handling at the end.
		case KeyEvent.KEYCODE_BACK:
			if(event.getAction() == KeyEvent.ACTION_UP){

				// 編集画面の現在のデータを取得
				String deviceNameNow;
				String productsNameNow;
				String ipAddressNow;
				String portNoNow;
				String settingPlaceNow;
				boolean excludeMfpNow;
				boolean setupScannerFromTerminalsideNow;
				boolean createCodeAutomaticNow;
				String authenticationCodeNow;
				EditText edittext = (EditText)findViewById(R.id.device_name_edit);
				deviceNameNow = edittext.getText().toString().trim();
				edittext = (EditText)findViewById(R.id.device_productsname_edit);
				productsNameNow = edittext.getText().toString().trim();
				edittext = (EditText)findViewById(R.id.device_ipaddress_edit);
				ipAddressNow = edittext.getText().toString().trim();
				edittext = (EditText)findViewById(R.id.device_portno_edit);
				portNoNow = edittext.getText().toString().trim();
				edittext = (EditText)findViewById(R.id.device_settingplace_edit);
				settingPlaceNow = edittext.getText().toString().trim();
				CheckBox cb = (CheckBox)findViewById(R.id.device_excludemfp);
				excludeMfpNow = cb.isChecked();
				cb = (CheckBox)findViewById(R.id.device_setupscannerfromterminalside);
				setupScannerFromTerminalsideNow = cb.isChecked();
				cb = (CheckBox)findViewById(R.id.device_createcodeautomatic);
				createCodeAutomaticNow = cb.isChecked();
				edittext = (EditText)findViewById(R.id.device_authenticationcode);
				// The nine current values are next compared with the snapshots from onCreate. If
				// nothing differs, the screen closes without asking.
				authenticationCodeNow = edittext.getText().toString().trim();

				// 編集画面の変更があるかチェック
				if(deviceName_F.compareTo(deviceNameNow) == 0
						&& productsName_F.compareTo(productsNameNow) == 0
						&& ipAddress_F.compareTo(ipAddressNow) == 0
						&& portNo_F.compareTo(portNoNow) == 0
						&& settingPlace_F.compareTo(settingPlaceNow) == 0
						&& excludeMfp_F == excludeMfpNow
						&& setupScannerFromTerminalside_F == setupScannerFromTerminalsideNow
						&& createCodeAutomatic_F == createCodeAutomaticNow
						&& authenticationCode_F.compareTo(authenticationCodeNow) == 0
						){
					//変更なければ何もせず終了
					finish();
					return false;
				}

				// 警告ダイアログ表示
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// アラームダイアログ表示
				builder.setMessage(R.string.MSG_SETTING_BACKBUTTON_CONFIRM);
				builder.setCancelable(false);

				// OKボタンクリック時処理
				builder.setPositiveButton(this.getString(R.string.ok_msg), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Confirming discards the edits and closes the screen without saving.
						finish();
					}
				});

				// キャンセルボタンクリック時処理
				builder.setNegativeButton(this.getString(R.string.cancel_msg), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// 何もしない
					}
				});

				AlertDialog dlg = builder.create();

				// ダイアログ以外タッチによるキャンセル防止
				dlg = builder.show();
				dlg.setCanceledOnTouchOutside(false);

				// Returning false without calling super keeps the default back handling from
				// closing the screen while the dialog is open.
				return false;
			}
		}

		// Every key event other than a back-key release reaches the default handling here.
		return super.dispatchKeyEvent(event);
	}

}
