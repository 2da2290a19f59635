/*
 * Lists the registered printers and adds to that list by finding devices on the local network,
 * reading them from an NFC screen, or handing off to manual-entry, delete and Wi-Fi settings
 * screens. The automatic search runs snmpGet on a worker thread: it broadcasts a GetRequest once
 * per community name, gathers replies into printerDataList, and GetMibManager turns each reply
 * into a PrinterData. Dismissing the progress dialog hands control back to the UI thread, where
 * the results are merged into PrinterDataManager and the list is redrawn. The volatile flags
 * isStop, isCancel and isDeviceIpGetError are shared between the worker thread, the cancel button
 * and the dismiss listener. reloadDeviceList rebuilds the adapter on every return from another
 * screen and on every Wi-Fi or connectivity broadcast.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.BroadcastInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SDMSnmpConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * 機器選択画面
 *
 */
public class DeviceSelectActivity extends Activity implements OnItemClickListener,OnClickListener
{

	/** 機器の削除選択画面からの戻り値 */
	private static final int MULTI_DELETE = 9000;

	/** 機器の詳細画面からの戻り値 */
	private static final int DEVICE_PROPERTY = 9001;

	/** 機器の手動登録からの戻り値 */
	private static final int MANUAL_SETTING = 9999;

	/** WiFi接続画面からの戻り値 */
	private static final int WIFI_SETTING = 9500;

	/** NFCで機器追加からの戻り値 */
	private static final int NFC_ADD = 9900;

	/** getMIBでの試行回数 */
	private static final int GETMIB_RETRYCOUNT = 3;

	/** SNMP GetRequestの文字列(byte配列) */
	static final byte[] request = {
			0x30, 0x26,0x2, 0x1, 0x0,0x4,0x6,0x70,0x75,0x62,0x6c, 0x69, 0x63, (byte)0xa0, 0x19, 0x2,
			0x1, 0x1, 0x2, 0x1, 0x0, 0x2, 0x1, 0x0, 0x30, 0xe, 0x30, 0xc, 0x6, 0x8, 0x2b, 0x6, 0x1, 0x2,
			0x1, 0x1, 0x1, 0x0, 0x5, 0x0
	};

	/** プログレスダイアログ */
	private ProgressDialog progressDialog;

	/** スレッド動作停止フラグ */
	private volatile boolean isStop = false;

	/** キャンセルフラグ */
	private volatile boolean isCancel = false;

	/** プリンタ検索のthread */
	private Thread ipthread;

	/** デバイスIPアドレス取得エラー発生フラグ */
	private volatile boolean isDeviceIpGetError = false;

	/** 機器検索結果のメッセージ */
	private String resultMsg;

	/** プリンタ機器情報取得リスト */
	private volatile int savecount = 0;
	/**
	 * Counters belong to this instance. snmpGet resets them, and the dismiss listener
	 * increments them.
	 */
	private volatile int addcount = 0;
	/**
	 * Filled by snmpGet on the search thread and read by the dismiss listener on the UI thread
	 * after the thread dismisses the dialog; replaced with an empty list at the start of each
	 * search.
	 */
	private ArrayList<PrinterData> printerDataList;

	/**
	 * First visible row to restore in reloadDeviceList; -1 means no position has been saved yet,
	 * so the list is left at its default scroll.
	 */
	private int savedPosition = -1;
	/**
	 * Pixel offset of the first visible child, paired with savedPosition for setSelectionFromTop.
	 */
	private int savedPositionY = 0;

	/** 検索前のネットワーク自動切替設定 */
	private boolean beforeAutoSwitchDefaultNetwork = false;

	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_select);
		setTitle(getString(R.string.devicelist_title));

		// ボタンのリスナーを設定する
		findViewById(R.id.DeviceMenue1).setOnClickListener(this);
		findViewById(R.id.DeviceMenue5).setOnClickListener(this);
		findViewById(R.id.DeviceMenue2).setOnClickListener(this);
		findViewById(R.id.DeviceMenue3).setOnClickListener(this);
		findViewById(R.id.DeviceMenue4).setOnClickListener(this);
		// Same preferences file that PrinterDataManager and snmpGet read, so the profile flags
		// here match those used by the search.
		SharedPreferences preferences = this.getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		ProfileData profileData = new ProfileData(preferences,
				getString(R.string.profilesearch1st));

		// The flag chooses between labelled buttons and unlabelled buttons forced to a height of
		// 50.
		if(profileData.getshowButtonName()){
			// ボタンに名前を設定
			((Button)findViewById(R.id.DeviceMenue1)).setText(R.string.deviceselect_item1);
			((Button)findViewById(R.id.DeviceMenue5)).setText(R.string.mfp_manage_add_select_by_nfc);
			((Button)findViewById(R.id.DeviceMenue2)).setText(R.string.deviceselect_item2);
			((Button)findViewById(R.id.DeviceMenue3)).setText(R.string.deviceselect_item3);

			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			// With no SSID, the Wi-Fi button shows either a "connected" or a "not connected" label
			// depending on checkWifiConnect; reloadDeviceList repeats this so the label follows
			// network changes.
			String ssid = Common.getSsid(wifiManager);
			if(ssid == null || ssid.length() == 0) {
				if(Common.checkWifiConnect(wifiManager)) {
					((Button)findViewById(R.id.DeviceMenue4)).setText(R.string.preview_print_ssid_connection);
				} else {
					((Button)findViewById(R.id.DeviceMenue4)).setText(R.string.preview_print_ssid_noconnection);
				}
			} else {
				((Button)findViewById(R.id.DeviceMenue4)).setText(ssid);
			}
		}else{
			// ボタン領域の高さを調整する
			((Button)findViewById(R.id.DeviceMenue1)).setText("");
			((Button)findViewById(R.id.DeviceMenue5)).setText("");
			((Button)findViewById(R.id.DeviceMenue2)).setText("");
			((Button)findViewById(R.id.DeviceMenue3)).setText("");
			((Button)findViewById(R.id.DeviceMenue4)).setText("");
			((Button)findViewById(R.id.DeviceMenue1)).setHeight(50);
			((Button)findViewById(R.id.DeviceMenue5)).setHeight(50);
			((Button)findViewById(R.id.DeviceMenue2)).setHeight(50);
			((Button)findViewById(R.id.DeviceMenue3)).setHeight(50);
			((Button)findViewById(R.id.DeviceMenue4)).setHeight(50);
		}
		// 一覧を表示する
		if (savedInstanceState != null) {
			// The scroll position from a previous instance must be restored before
			// reloadDeviceList, which uses it when isAdd is false.
			savedPosition = savedInstanceState.getInt("lvFirstVisiblePosition");
			savedPositionY = savedInstanceState.getInt("lvGetTop");
		}
		// Builds the initial list without scrolling to the end.
		reloadDeviceList(false);

	}

	/**
	 * onStart
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// WiFi接続イベントを登録
		try{
			// The receiver is registered here and unregistered in onStop, so the list only reacts
			// to network changes while the screen is visible.
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction("android.location.PROVIDERS_CHANGED");
			// A failed registration is only printed; the screen still works, but the Wi-Fi label
			// will not update on its own.
			registerReceiver(wifiStateReceiver,filter);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * onStop
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// WiFi接続イベントを解除
		try{
			// Any exception, such as one from a receiver that was never registered, is printed
			// rather than allowed to end onStop.
			unregisterReceiver(wifiStateReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the list and the Wi-Fi button label when connectivity, Wi-Fi state or location
	 * providers change.
	 */
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context ,Intent intent)
		{
			// Skips the reload when the layout holding the Wi-Fi button is not present.
			if (findViewById(R.id.DeviceMenue4) != null) {
				if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION) == true ) {
					int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
					// A Wi-Fi state broadcast with an unknown state, or with the extra missing
					// (which defaults to unknown), is ignored; every other state triggers a
					// reload.
					if(state != WifiManager.WIFI_STATE_UNKNOWN)
					{
						reloadDeviceList(false);
					}
				} else {
					// Connectivity and location-provider broadcasts always reload, because either
					// can change the SSID that Common.getSsid returns.
					reloadDeviceList(false);
				}
			}
		}
	};

	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The scroll position is captured before opening the detail screen, so the reload in
		// onActivityResult returns to the same place.
		ListView lview = (ListView) findViewById(R.id.DevicelistView);
		savedPosition = lview.getFirstVisiblePosition();
		savedPositionY = getListViewTop(lview);

		// Row 0 is the fixed "always select" entry that reloadDeviceList inserts, so it opens
		// nothing.
		if( 0 != position )
		{
			// 選択肢が選択された場合
			// ただしAlways Select Usingは除く
			Intent intent = new Intent(DeviceSelectActivity.this, DeviceListPropertyActivity.class);
			// Rows are shifted by one relative to the stored printers; for example, tapping row 3
			// passes PROPERTY 2.
			intent.putExtra("PROPERTY", position - 1);
			startActivityForResult(intent, DEVICE_PROPERTY);
		}

	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only manual registration and NFC can report a newly added printer; every other request
		// code, including delete, detail and Wi-Fi settings, simply reloads at the saved position.
		if( MANUAL_SETTING == requestCode )
		{
			// 機器手動設定画面から戻ってきた場合
			if( RESULT_OK == resultCode )
				//一覧再表示
				reloadDeviceList(true);
			else
				reloadDeviceList(false);

		}else if( NFC_ADD == requestCode) {
			// NFCプリンタ追加から戻ってきた場合
			if( RESULT_OK == resultCode ) {
				// プリンタ登録が成功した場合
				PrinterData printerData = ((ParcelablePrinterData) data.getParcelableExtra(
						NfcConnectionDialogActivity.EXTRA_PRINTERDATA)).toPrinterData();

				// A fresh PrinterDataManager is built from preferences each time, so it reflects
				// any changes made by the screen that just closed.
				SharedPreferences preferences = this.getSharedPreferences("SharpdeskM", MODE_PRIVATE);
				PrinterDataManager printerDataManager = new PrinterDataManager(preferences);

				// 登録済プリンタ情報を取得
				int index = printerDataManager.getPrinterIndexForKey(printerData.getId());

				// An unknown ID is appended. A known ID keeps its stored name, location and
				// remarks, while its address and capability flags are taken from the NFC result.
				if (index == -1) {
					printerDataManager.add(preferences, printerData);
				} else {
					PrinterData registeredprinterData = printerDataManager.getPrinterForIndex(index);

					// The stored address is always replaced, so a device that changed address
					// keeps a single entry.
					registeredprinterData.setipAdd(printerData.getipAdd());	// IP更新

					// Null text fields are stored as empty strings before update.
					if (registeredprinterData.getName() == null) {
						registeredprinterData.setName("");
					}
					if (registeredprinterData.getlocation() == null) {
						registeredprinterData.setlocation("");
					}
					if (registeredprinterData.getremarks() == null) {
						registeredprinterData.setremarks("");
					}
					registeredprinterData.setisCapableRemoteScan(printerData.getIsCapableRemoteScan());
					registeredprinterData.setremoteScanPort(printerData.getremoteScanPort());
					registeredprinterData.setisNovaLight(printerData.getIsNovaLight());
					registeredprinterData.setisNetScan(printerData.getIsNetScan());
					registeredprinterData.setisPrintRelease(printerData.getIsPrintRelease());
					registeredprinterData.setisPrintReleaseDataReceive(printerData.getIsPrintReleaseDataReceive());
					registeredprinterData.setisAlwaysOn(printerData.getIsAlwaysOn());

					// update is given index + 1, whereas getPrinterForIndex takes index itself;
					// the search path in onClickDetail follows the same convention.
					printerDataManager.update(
							preferences, index + 1, registeredprinterData);
				}
				// When the device is not AlwaysOn, the list is reloaded only after the user
				// acknowledges the message, and it then scrolls to the end as if a printer had
				// been added.
				if (!printerData.getIsAlwaysOn()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.mfp_manage_can_use_mfp_without_registration);
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reloadDeviceList(true);
						}
					});
					builder.create();
					Dialog alertDialog = builder.show();
					alertDialog.setCanceledOnTouchOutside(false);
				} else {
					// An AlwaysOn device scrolls to the end only when it was newly added (index
					// -1); an updated one keeps the saved position.
					reloadDeviceList( (index == -1) );
				}

			} else
				reloadDeviceList(false);

		} else
			reloadDeviceList(false);
	}

	/**
	 * 機器一覧を更新・再表示
	 *
	 * @param isAdd 機器追加時はtrue
	 */
	private void reloadDeviceList(boolean isAdd)
	{
		// 登録されている機器名一覧を取得する
		SharedPreferences preferences = this.getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// The name list and the address list come from the same manager, so entry i of each is
		// assumed to describe the same printer.
		PrinterDataManager printerdatamaneger = new PrinterDataManager(preferences);

		String[] printerName = printerdatamaneger.getNameListInclude();

		// One extra slot is made for the fixed first row; with no printers registered, the list
		// shows only that row.
		String[] deviceName = new String[printerName.length + 1];

		// Row 0 is the fixed entry that onItemClick ignores.
		deviceName[0] = getString(R.string.mfp_manage_message_always_select);
		for(int i = 1; i < deviceName.length; i++)
			deviceName[i] = printerName[i - 1];

		// 登録されている機器IPアドレス一覧を取得する
		String[] printerAddress = printerdatamaneger.getIpaddressListInclude();

		// Row 0 has an empty address so that it lines up with the fixed name row.
		String[] deviceAddress = new String[printerAddress.length + 1];
		deviceAddress[0] = "";
		for(int i = 1; i < deviceAddress.length; i++)
			deviceAddress[i] = printerAddress[i - 1];

		ProfileData profileData = new ProfileData(preferences,
				getString(R.string.profilesearch1st));

		if(profileData.getshowButtonName()){
			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String ssid = Common.getSsid(wifiManager);
			if(ssid == null || ssid.length() == 0) {
				if(Common.checkWifiConnect(wifiManager)) {
					((Button)findViewById(R.id.DeviceMenue4)).setText(R.string.preview_print_ssid_connection);
				} else {
					((Button)findViewById(R.id.DeviceMenue4)).setText(R.string.preview_print_ssid_noconnection);
				}
			} else {
				((Button)findViewById(R.id.DeviceMenue4)).setText(ssid);
			}
		}

		// リストの生成
		ListView listView = (ListView) findViewById(R.id.DevicelistView);
		// The current SSID is passed to the adapter only when automatic printer selection is
		// enabled; otherwise the adapter receives null.
		String connectSsidSSID = null;
		if( true == preferences.getBoolean("profile_isMfpAutoSelect", false) ) {
			// 自動選択を使用する場合
			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			connectSsidSSID = Common.getSsid(wifiManager);	// ネットワーク設定からSSIDを取得
		}
		DeviceSelectListView listViewAdapter = new DeviceSelectListView(this,
				deviceName, deviceAddress, preferences, connectSsidSSID);
		listView.setAdapter(listViewAdapter);

		// リストが押された時のリスナーを登録
		listView.setOnItemClickListener(this);

		onContentChanged();

		// After an add, the list jumps to its last row and the resulting position is saved, so
		// later reloads stay at the end.
		if(isAdd){
			if(listView.getCount() > 0) {
				// リストの最後までスクロールする
				listView.setSelection(listView.getCount() - 1);
				savedPosition = listView.getFirstVisiblePosition();
				savedPositionY = getListViewTop(listView);
			}
		}else if(savedPosition >= 0){
			// Without an add, the last saved position and offset are restored; on a first start
			// savedPosition is -1, so this is skipped.
			listView.setSelectionFromTop(savedPosition, savedPositionY);
		}
	}

	/**
	 * 状態保存
	 */
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		// The position is read from the live list rather than the fields, so the value saved is
		// the current scroll even if nothing updated the fields.
		super.onSaveInstanceState(outState);

		ListView lview = (ListView) findViewById(R.id.DevicelistView);
		savedPosition = lview.getFirstVisiblePosition();
		savedPositionY = getListViewTop(lview);
		// These keys are the ones onCreate reads back.
		outState.putInt("lvFirstVisiblePosition", savedPosition);
		outState.putInt("lvGetTop", savedPositionY);
	}

	/**
	 * SNMP GetRequestの送信データを取得
	 *
	 * @param comm コミュニティ名
	 * @return byte[] GetRequest本体
	 */
	private byte[] getRequestData(String comm)
	{
		// Fixed tail of the message. It is 27 bytes long and is copied after the variable-length
		// community bytes.
		byte msg[] = {
				(byte)0xa0, 0x19, 0x2,
				0x1, 0x1, 0x2, 0x1, 0x0, 0x2, 0x1, 0x0, 0x30, 0xe, 0x30, 0xc, 0x6, 0x8, 0x2b, 0x6, 0x1, 0x2,
				0x1, 0x1, 0x1, 0x0, 0x5, 0x0 };

		ArrayList<Byte> list = new ArrayList<Byte>();
		list.add(Byte.valueOf((byte)0x30));
		// Outer length byte = 32 + community length, which equals 5 header bytes + community + 27
		// tail bytes. For example, a 6-byte community gives 38, and the whole array is 7 + 6 + 27
		// = 40 bytes.
		list.add(Byte.valueOf((byte)(32+comm.getBytes().length)));
		list.add(Byte.valueOf((byte)0x2));
		list.add(Byte.valueOf((byte)0x1));
		list.add(Byte.valueOf((byte)0x1));
		list.add(Byte.valueOf((byte)0x4));
		// The community is written as a length byte followed by its bytes from String.getBytes in
		// the platform default charset.
		list.add(Byte.valueOf((byte)comm.getBytes().length));
		byte array[] = comm.getBytes();
		for(byte b : array)
			list.add(b);
		for(byte b : msg)
			list.add(b);

		// Copies the boxed list into the byte array that DatagramPacket needs.
		byte[] msgdata = new byte[list.size()];
		for(int i = 0; i < list.size(); i++)
			msgdata[i] = list.get(i);

		return msgdata;
	}

	/**
	 * SNMPでプリンタを検索する
	 */
	@SuppressWarnings("resource")
	private void snmpGet()
	{
		// プロファイルからコミュニティ情報を取得
		SharedPreferences preference = this.getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// The profile is read once per search; the communities, the auto-name flag and the
		// language all come from this snapshot.
		ProfileData profileData = new ProfileData(preference, getString(R.string.profilesearch1st));
		List<String> commList = new ArrayList<String>();

		// "public" goes first when the profile enables it, followed by the custom names in the
		// order they appear.
		if(profileData.getisSearchPublic())
			commList.add("public");

		String commtext = profileData.getcommunityString();

		if(0 < commtext.length())
		{
			// The -1 limit keeps trailing empty lines, which the length check below then discards.
			// For example, with public enabled, "public\nabc\n\n" yields ["public", "abc"].
			String[] snmplist = commtext.split("\n", -1);
			for(String s : snmplist)
			{
				 if( 0 < s.length() )
				 {
					 // Stops "public" from being queried twice when it is both enabled and typed
					 // into the custom list.
					 if( (!profileData.getisSearchPublic() || !"public".equals(s)) )
					 {
						 commList.add(s);
					 }
				 }
			}
		}

		// プリンタ情報保存カウンタ
		savecount = 0;
		// Both counters are zeroed here, before any replies arrive, and only increase later in the
		// dismiss listener.
		addcount = 0;

		// Each community gets its own broadcast and its own address list; printers found under any
		// community all end up in the shared printerDataList.
		for(int count = 0; count < commList.size(); count++) {
			String comm = commList.get(count);

			// プリンタの接続先IPアドレスを保存するリスト
			ArrayList<InetAddress> inetAddresses = new ArrayList<InetAddress>();

			byte msgdata[] = getRequestData(comm);

			// ブロードキャストアドレスを取得
			BroadcastInfo info = Common.getBroadcastInfo();
			// Without broadcast information the search ends at once. Setting isCancel skips the
			// saving branch, and isDeviceIpGetError makes the dismiss listener show the address
			// error message.
			if(info == null){
				isCancel = true;
				isDeviceIpGetError = true;
				return;
			}
			// A null broadcast address skips sending, so this community contributes no addresses,
			// and the loop moves on.
			if (info.getBroadcastAddress() != null) {
				// MulticastSocketを開く
				MulticastSocket socket = null;
				try {
					// Opened on an ephemeral port, so replies come back to this socket.
					socket = new MulticastSocket();

					InetSocketAddress remoteaddr = new InetSocketAddress(info.getBroadcastAddress(), SDMSnmpConstants.SNMP_PORT);
					DatagramPacket sendpacket = new DatagramPacket(msgdata, 0, msgdata.length , remoteaddr);

					// GetRequestを送信
					socket.setBroadcast(true);
					// One broadcast request; every device that answers is recorded by its source
					// address.
					socket.send(sendpacket);

					// ソケットからのAddressを取得
					byte[] recvbuf = new byte[1024];
					DatagramPacket recvpacket = new DatagramPacket(recvbuf, recvbuf.length);
					// Each receive waits at most 2000 ms. The resulting SocketTimeoutException is
					// caught below and is the normal way the loop ends.
					socket.setSoTimeout(2000);

					System.err.println("wait responce");

					// タイムアウトまたは停止まで応答を受信する
					while( true )
					{
						// The same packet object is reused; only the sender address is kept, not
						// the payload.
						socket.receive(recvpacket);

						inetAddresses.add(recvpacket.getAddress());

						// isStop is only checked after a reply arrives, so a cancel takes effect
						// on the next reply or at the 2000 ms timeout.
						if(isStop)
							break;
					}

					// Reached only when the loop breaks on isStop; a timeout closes the socket in
					// the catch below instead.
					socket.close();
				} catch(RuntimeException ex){
					if (socket != null) {
						socket.close();
					}
					// Runtime exceptions close the socket and are rethrown, which ends the search
					// thread; other exceptions, including the timeout, close it and move on to
					// querying the collected addresses.
					throw ex;
				} catch(Exception ex) {
					if (socket != null) {
						socket.close();
					}
				}
			}

			// A cancel or stop that arrived during receiving skips the per-address queries for
			// this and later communities.
			if(isStop)
				return;

			try {
				for(InetAddress address : inetAddresses) {
					if(isStop)
						return;

					// Each address is queried separately, and its failures are swallowed, so one
					// device that does not respond does not stop the rest.
					try {
					// プリンタのMIB情報を取得
					GetMibManager manager = new GetMibManager();
					ParcelablePrinterData parcelablePrinterData = manager.getMib(address,
							comm, profileData.getautoAddName(), true, getString(R.string.lang));

					if (parcelablePrinterData != null) {
						PrinterData printerData = parcelablePrinterData.toPrinterData();
						PrinterData conflictdata = null;

						// 同一IDのプリンタを検索
						for(PrinterData data : printerDataList) {
							// Devices are matched by ID. A device that answered on both IPv4 and
							// IPv6 produces two replies with the same ID.
							if (printerData.getId().equals(data.getId())) {
								conflictdata = data;
								break;
							}
						}

						if (conflictdata != null) {
							// An IPv4 reply replaces an existing entry with the same ID, while a
							// later IPv6 reply for a known ID is dropped. The list therefore keeps
							// the IPv4 address whenever one answered.
							if (address instanceof Inet4Address) {
								// IPv4はIPv6を置き換える
								printerDataList.remove(conflictdata);
								printerDataList.add(printerData);
							}
						} else {
							// リストに追加
							printerDataList.add(printerData);
						}
					}
					} catch(Exception ex) {
					}
				}

				// After the last community, isStop is set so that the caller's flag is already
				// true when this method returns normally.
				if (count == commList.size() - 1) {
					isStop = true;
				}
			} catch(Exception ex) {

			}
		}

		return;
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		// The four listed buttons are made unclickable while the tapped action starts, which stops
		// repeated taps from starting it twice.
		final List<View> views =
				Common.getViewsAndSetClickableFalse(DeviceSelectActivity.this,
						new Integer[]{
								R.id.DeviceMenue1,
								R.id.DeviceMenue2,
								R.id.DeviceMenue3,
								R.id.DeviceMenue4
						});

		// Runs the button action while those buttons are blocked.
		onClickDetail(v);

		// The blocked buttons are passed to Common.setClickableTrueDelay after the action has been
		// started.
		Common.setClickableTrueDelay(views);

	}

	/**
	 * ボタンのクリック
	 * @param v
	 */
	private void onClickDetail(View v) {

		//機器を自動検索(追加)
		//NFCで機器を追加
		//機器を手動登録(追加）
		//機器の削除
		//Wi-Fi設定の表示

		ListView lview = (ListView) findViewById(R.id.DevicelistView);
		// Every branch except search and Wi-Fi settings first records the scroll position, so the
		// reload in onActivityResult returns to it.
		switch(v.getId())
		{
		case R.id.DeviceMenue1:
		{
			// "機器を自動検索"ボタンが押された場合

			isStop = false;
			// All three flags and the result list are reset before the Wi-Fi check, so a refused
			// search never leaves stale results for the dismiss listener.
			isCancel = false;
			isDeviceIpGetError = false;
			printerDataList = null;
			printerDataList = new ArrayList<PrinterData>();

			// 接続チェック
			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Without Wi-Fi, an alert is shown and no thread or dialog is created.
			if (!Common.checkConnectWifi(wifiManager)) {
				Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, DeviceSelectActivity.this);
				break;
			}

			// This dialog is stored in the field because the worker thread dismisses it when
			// snmpGet finishes, and its dismiss listener then saves the results.
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.MSG_SEARCH_DOING));
			// Back and outside taps are disabled, so the only ways to close the dialog are the
			// cancel button and the worker thread.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			// ProgressDialogのキャンセルボタン設定
			progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// 検索を停止して待機ダイアログを表示
					isStop = true;
					// isCancel makes the dismiss listener discard any results, and isStop makes
					// snmpGet exit at its next check.
					isCancel = true;

					// Clicking the button dismisses this dialog at once, so a second dialog stays
					// up until the search thread has actually finished.
					showWaitingDialog();
				}
			});

			// ProgressDialogの終了時に処理を挟む
			progressDialog.setOnDismissListener(new OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					// Results are saved only when the search was not cancelled and did not fail on
					// the broadcast address.
					if(!isCancel) {
						for(PrinterData printerData : printerDataList) {
							SharedPreferences preference = getSharedPreferences(
									"SharpdeskM", MODE_PRIVATE);
							PrinterDataManager printerDataManager = new PrinterDataManager(preference);
							int index = printerDataManager.getPrinterIndexForKey(printerData.getId());

							// New IDs are added and counted in both savecount and addcount. Known
							// IDs are updated and count in savecount only, unless they gain
							// AlwaysOn.
							if(-1 == index) {
								printerDataManager.add(preference, printerData);
								addcount++;
							} else {
								PrinterData registeredprinterData = printerDataManager.getPrinterForIndex(index);

								registeredprinterData.setipAdd(printerData.getipAdd());	// IP更新

								if (registeredprinterData.getName() == null) {
									registeredprinterData.setName("");
								}
								if (registeredprinterData.getlocation() == null) {
									registeredprinterData.setlocation("");
								}
								if (registeredprinterData.getremarks() == null) {
									registeredprinterData.setremarks("");
								}
								registeredprinterData.setisCapableRemoteScan(printerData.getIsCapableRemoteScan());
								registeredprinterData.setremoteScanPort(printerData.getremoteScanPort());
								registeredprinterData.setisNovaLight(printerData.getIsNovaLight());
								registeredprinterData.setisNetScan(printerData.getIsNetScan());
								registeredprinterData.setisPrintRelease(printerData.getIsPrintRelease());
								registeredprinterData.setisPrintReleaseDataReceive(printerData.getIsPrintReleaseDataReceive());

								// AlwaysOn is only ever switched from false to true here. An
								// existing printer that gains it counts as added, so the
								// completion message reports it.
								if ( !registeredprinterData.getIsAlwaysOn() && printerData.getIsAlwaysOn()) {
									// 登録済みプリンタがAlwaysOnではない場合のみAlwaysOnを上書き
									registeredprinterData.setisAlwaysOn(printerData.getIsAlwaysOn());
									addcount++;
								}

								printerDataManager.update(preference, index + 1, registeredprinterData);
							}
							// Every printer saved counts here, whether it was new or updated. For
							// example, 3 found, 1 new and 2 already AlwaysOn gives savecount 3 and
							// addcount 1.
							savecount++;
						}

						// Any new or upgraded printer shows the count message; updates alone show
						// the update-only message; nothing found shows the empty result.
						if (savecount > 0 && addcount > 0) {
							savedPosition = lview.getFirstVisiblePosition();
							savedPositionY = getListViewTop(lview);

							reloadDeviceList(false);

							resultMsg = String.format(getString(R.string.MSG_SEARCH_COMPLETE), addcount);
						} else if ((savecount > 0) && (addcount <= 0)) {
							// The scroll position is captured before reloading, so the list does
							// not jump after an update-only search.
							savedPosition = lview.getFirstVisiblePosition();
							savedPositionY = getListViewTop(lview);

							reloadDeviceList(false);

							resultMsg = getString(R.string.MSG_SEARCH_COMPLETE_UPDATEONLY);
						} else {
							resultMsg = getString(R.string.MSG_SEARCH_NOTHING);
						}
						Common.showSimpleAlertDialog(resultMsg, DeviceSelectActivity.this);
					} else if(isDeviceIpGetError) {
						// Reached on the broadcast-information failure path in snmpGet, or on a
						// user cancel, which sets isCancel but not this flag and so shows nothing.
						Common.showSimpleAlertDialog(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR, DeviceSelectActivity.this);
					}
				}
			});

			// The dialog is shown before the thread starts, so the worker's dismiss call always
			// has a showing dialog to close.
			progressDialog.show();

			Runnable runnable = new Runnable(){
				public void run() {
					// NFC handling is blocked for the duration of the search. The flag is cleared
					// afterwards only if this thread was the one that set it, so a block set
					// elsewhere is left in place.
					boolean isDenyNfcAlreadyRunning = NFCAcceptedDialogActivity.isDenyNfc();
					if(!isDenyNfcAlreadyRunning) {
						NFCAcceptedDialogActivity.setDenyNfc(true);
					}
					try {
						// On API 21 and later, automatic default-network switching is turned on
						// for the search if it was off, and the previous value is kept in the
						// field.
						if (Build.VERSION.SDK_INT >= 21) {		// Androidバージョンチェック
							NetworkManager networkManager = NetworkManager.getInstance();
							beforeAutoSwitchDefaultNetwork = networkManager.isAutoSwitchDefaultNetwork();
							if (!beforeAutoSwitchDefaultNetwork) {
								networkManager.setAutoSwitchDefaultNetwork(true);
							}
						}
						// Blocks for at least 2000 ms per community, because of the receive
						// timeout.
						snmpGet();	// 配下の機器を全て検出
						// Also set here so that the flag is true even when snmpGet returned early
						// on a missing broadcast address.
						isStop = true;
						if (Build.VERSION.SDK_INT >= 21) {		// Androidバージョンチェック
							NetworkManager networkManager = NetworkManager.getInstance();
							if (!beforeAutoSwitchDefaultNetwork) {
								networkManager.setAutoSwitchDefaultNetwork(false);
							}
						}
					}finally{
						// The finally block guarantees that the NFC block is released even if
						// snmpGet throws.
						if(!isDenyNfcAlreadyRunning) {
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
					}
					// Dismissing from the worker thread triggers the dismiss listener, which saves
					// the results or shows the error.
					progressDialog.dismiss();
				}
			};
			// Kept in a field so that showWaitingDialog can join it after a cancel.
			ipthread = new Thread(runnable);
			ipthread.start();
		}
		break;

		case R.id.DeviceMenue5: {
			// "NFCで機器を追加"ボタンが押された場合

			savedPosition = lview.getFirstVisiblePosition();
			savedPositionY = getListViewTop(lview);

			Intent intent = new Intent(DeviceSelectActivity.this, NfcConnectionDialogActivity.class);
			// Both option bits are combined into a single extra for the NFC screen.
			int menuSelect = NfcConnectionDialogActivity.MENUSELECT_WIFICONNECT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
			intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
			startActivityForResult(intent, NFC_ADD);
		}
		break;

		case R.id.DeviceMenue2:
			// "機器を手動登録"ボタンが押された場合
			savedPosition = lview.getFirstVisiblePosition();
			savedPositionY = getListViewTop(lview);

			// The same property screen as for editing, but opened without a PROPERTY extra and
			// under a different request code.
			startActivityForResult(new Intent(DeviceSelectActivity.this, DeviceListPropertyActivity.class), MANUAL_SETTING);
			break;

		case R.id.DeviceMenue3:
			// "機器を削除"ボタンが押された場合
			savedPosition = lview.getFirstVisiblePosition();
			savedPositionY = getListViewTop(lview);

			// The result is not examined; onActivityResult only reloads the list at the saved
			// position.
			startActivityForResult(new Intent(DeviceSelectActivity.this, DeleteDeviceActivity.class), MULTI_DELETE);
			break;

		// The scroll position is not saved here, so the reload on return uses whichever position
		// was recorded last.
		case R.id.DeviceMenue4:
			// "WiFi設定"ボタンが押された場合
			startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), WIFI_SETTING);
			break;

		default:
			// do nothing
			break;
		}

	}

	/**
	 * ListViewのTopを取得
	 *
	 * @param listView 取得対象のListView
	 *
	 * @return ListViewのTop 無い場合は0
	 */
	private int getListViewTop(ListView listView) {
		// With no visible children, for example an empty list before layout, 0 is returned so that
		// the restored offset is neutral.
		if(0 < listView.getChildCount()) {
			// ListViewに一つでも要素があればそのViewのTop
			return listView.getChildAt(0).getTop();
		}
		else {
			// 一つも無ければ単純に0
			return 0;
		}
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false means the options menu is never shown on this screen.
		return false;
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false in onCreateOptionsMenu means no options menu is shown.
		return false;
	}

	/**
	 * 待機ダイアログ表示
	 */
	private void showWaitingDialog(){

		// プログレスダイアログ作成
		final ProgressDialog progressDialog = new ProgressDialog(this);
		// A local dialog that shadows the search dialog field, so the worker's dismiss call does
		// not close this one.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.MSG_WAITING));
		progressDialog.setCancelable(false); //キャンセルさせない
		progressDialog.setCanceledOnTouchOutside(false); //キャンセルさせない

		//キャンセル(不使用)ボタン作成
		progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener()
		{
			// The button is created only so it can be looked up and hidden after show; getButton
			// returns null before the dialog is shown.
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});

		// Must come before getButton, or the hide call below would fail.
		progressDialog.show(); //ダイアログ表示

		//キャンセル(不使用)ボタン非表示
		progressDialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);

		//待機スレッド
		Runnable run = new Runnable() {
			public void run() {
				try {
					// Waits for the search thread, including any remaining receive timeout, before
					// closing this dialog; an interrupt simply closes it early.
					ipthread.join(); //IP取得完了を待つ
				} catch (InterruptedException e) {
				}
				// Dismissed from this helper thread once the search thread has ended.
				progressDialog.dismiss(); //プログレス終了
			}
		};

		// 待機スレッド実行
		new Thread(run).start();
	}

}
