/*
 * Drives a print preview screen: it counts the page images of a preview file, lets the user choose
 * a printer and print settings through a series of dialogs, and sends the job to that printer. The
 * printer comes from the stored printer list or from an NFC hand-off. Each new selection starts a
 * background capability check, tracked in threadSessionMap, whose staple, punch and print-release
 * results decide which finishing and release options are offered. Printing runs on worker threads:
 * an optional SNMP query chooses TIFF or PDF, startPrintTask merges the selected pages into one
 * file, and sendDataToPrinter wraps it in PJL and sends it by FTP or raw socket. Settings are
 * stored as indices or PJL strings that paired display and PJL tables translate, so each pair must
 * keep the same order and length. Worker threads reach the UI only through mHandler, and NFC
 * acceptance and default-network auto-switching are held for the network work and released
 * afterwards.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

import org.apache.commons.net.ftp.FTPClient;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.InboxActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.util.Log;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import android.view.MenuItem;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PjlCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import android.widget.ImageView;
import java.net.URI;
import java.util.Locale;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.ReceiveMailWrapper;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import java.net.Inet6Address;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import android.graphics.BitmapFactory;
import android.os.Build;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;

/**
	 * プリントプレビューの基底Activity
	 */
	public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

		/**
		 * When true, createImageView applies the default paper size, colour mode and retention
		 * settings; the REQUEST_WEB/REQUEST_EMAIL branch of onActivityResult clears it after a
		 * successful return.
		 */
		boolean isNewAdd;
		/**
		 * Copied and cleared together with isNewAdd in the web/email result branch; when it was
		 * set there, that branch may route through the NFC connection dialog before the capability
		 * check runs.
		 */
		boolean isNewAddFirst;
		/**
		 * Passed to WebViewActivity as URLRECEIVE; when a new add started from a received URL
		 * comes back without RESULT_OK, the screen closes instead of staying empty.
		 */
		boolean isUrlReceive;
		String webUrl;
		/**
		 * Request codes that onActivityResult switches on. WIFI_SETTING is also passed directly by
		 * wifiStateReceiver to refresh the SSID label, with no activity having returned and with
		 * null data.
		 */
		private static final int WIFI_SETTING = 9500;
		private static final int REQUEST_EMAIL = 9997;
		private static final int REQUEST_WEB = 9996;
		private static final int REQUEST_DELETE = 9998;
		private static final int REQUEST_NFC_DIALOG = 9895;
		private static final int REQUEST_NFC_WEBEMAIL_FIRST = 9899;
		/**
		 * Compared with Common.DISPLAYID_TYPE ordinals to tell web from email sources; email
		 * changes the default colour mode, drops "auto" from the colour choices and, without HTML
		 * mail, locks the colour control.
		 */
		int displayID;
		/**
		 * Output format of the current print job, set at the start of startPrintTask and read by
		 * its worker and by sendDataToPrinter. It is null when printing started without the SNMP
		 * check, and both readers then take the non-TIFF (PDF) path.
		 */
		private Common.FILE_TYPE fileType;
		/**
		 * Worker thread started by startSNMP or notStartSNMP; the reference is stored here and not
		 * read elsewhere in this class.
		 */
		private Thread ipthread;

		/**
		 * FTP connection of the current send; the finally block in sendDataToPrinter disconnects
		 * it if connected and sets it back to null.
		 */
		private FTPClient mFp;
		/**
		 * Preview file whose parent directory holds the page images; getPageList scans that
		 * directory, so adding or deleting pages means replacing this field and rebuilding the
		 * preview.
		 */
		File mFilePath;
		/**
		 * Message shown when the print progress dialog is dismissed; it starts as the completion
		 * text and each failing step overwrites it, so the last failure wins.
		 */
		private String mResultMsg;
		/**
		 * Created with the activity on the UI thread, so every Runnable posted to it runs there;
		 * worker threads use it for all dialog and view changes.
		 */
		private final Handler mHandler = new Handler();

		/**
		 * Capability-check sessions keyed by a random UUID. The LinkedHashMap keeps insertion
		 * order, so the last key iterated is the most recently started session. Iteration happens
		 * inside synchronized (threadSessionMap) blocks because the synchronized wrapper only
		 * guards single calls, not a walk over its keys.
		 */
		private final Map<UUID, ThreadSession> threadSessionMap = Collections.synchronizedMap(new LinkedHashMap<UUID, ThreadSession>());
		/**
		 * Stack that balances setAutoSwitchDefaultNetworkTrue against
		 * setAutoSwitchDefaultNetworkFalse, so overlapping users of the network auto-switch only
		 * turn it off when the outermost one ends; those methods carry a worked trace.
		 */
		private final List<Boolean> calledAutoSwitchDefaultNetworkList = new ArrayList<>();

		/**
		 * State of one capability check: a flag polled by its worker between network steps and a
		 * SnmpManager of its own, so stopping an older check does not stop a newer one. The worker
		 * also sets the flag when it finishes, so true means cancelled or done and false means
		 * still running.
		 */
		public class ThreadSession {

			private final SnmpManager localSnmpManager;

			{
				localSnmpManager = new SnmpManager();
			}

			private boolean isCancel = false;

			public boolean getIsCancel() {
				return this.isCancel;
			}

			public void setIsCancel(final boolean value) {
				this.isCancel = value;
			}

			public SnmpManager getSnmpManager() {
				return this.localSnmpManager;
			}
		}

		/**
		 * Request codes for the settings menu and the full-screen preview; only
		 * SETTING_PRINT_RETURN has a branch in onActivityResult.
		 */
		private static final int SETTING_PRINT_RETURN = 8001;
		private static final int PRINTPREVIEW_RETURN = 8002;

		/**
		 * Included printers as last loaded by the printer-selection dialog; dialog item n maps to
		 * entry n - 1 because item 0 is the NFC connection entry.
		 */
		private ArrayList<PrinterData> mPrinterList = null;
		/**
		 * Printer chosen from the stored list, with mPrinterIndex and mPrinterPrimaryKey pointing
		 * at it (-1 and the empty string when none). mNfcPrinterData is a printer handed over
		 * through NFC and, when set, wins in getSelectedPrinterData.
		 */
		private PrinterData mPrinterData = null;
		private int mPrinterIndex = -1;
		private String mPrinterPrimaryKey = "";
		private PrinterData mNfcPrinterData = null;

		/**
		 * Progress dialog of the print flow, created by startSNMP or showWaitProgressDialog and
		 * reused by startPrintTask, which replaces its cancel button handler and its dismiss
		 * listener.
		 */
		private ProgressDialog mProgressDialog = null;
		/**
		 * Print settings. Integer fields are indices into the matching stringTableBy... display
		 * table and its PJL twin; string fields hold the PJL value itself and are looked up by the
		 * get...Index methods.
		 */
		private int mPrintCount = 1;
		private int mPrintSide = 0;					// 0=片面, 1=両面
		private int mColorMode = 0;					// 0=自動, 1=フルカラー, 2=白黒
		/**
		 * Index into stringTableByPaperSize and stringTableByPaperSizePJL, and also the ordinal of
		 * ImageProcessing.paperSize when a PDF is merged, so all three must list sizes in the same
		 * order.
		 */
		private int mPaperSize = 0;
		/**
		 * PJL media-type value; it must appear in stringTableByMediaTypePJL for the current paper
		 * size, which the paper-size handler enforces by resetting it to DEFAULTMEDIATYPE when it
		 * does not.
		 */
		private String mMediaType = "DEFAULTMEDIATYPE";
		private String mBinding = "LEFTEDGE";
		/**
		 * The ...Tmp fields hold choices made inside an open dialog; only that dialog's OK button
		 * copies them into the real settings, so Cancel leaves the settings as they were.
		 */
		private int mBindingTmp = 0;
		private String mStaple = "STAPLENO";
		private int mStapleTmp = 0;
		private String mPunch = "NONE";
		private int mPunchTmp = 0;
		/**
		 * mNup is 0 for none, 1 for 2-up and 2 for 4-up; m2upSeq and m4upSeq index
		 * stringTableBy2upSeq and stringTableBy4upSeq and pick the page order when the PDF is
		 * merged.
		 */
		private int mNup = 0;
		private int m2upSeq = 0;
		private int m4upSeq = 0;
		private int mNupTmp = 0;
		private int m2upSeqTmp = 0;
		private int m4upSeqTmp = 0;

		/**
		 * Holds the id of the checked radio button in the range dialog (all pages, from-to, or
		 * direct text); startPrintTask compares it with those ids to decide which pages enter the
		 * job.
		 */
		private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
		private int mPrintRangeFrom = 1;	//印刷枚数From
		private int mPrintRangeTo = 99;		//印刷枚数To
		private int mPrintMaxPage = 99;		//表示用の最大ページ（最低1）
		private int mPrintMaxPageReal = 99;		//実ファイルの最大ページ

		/**
		 * Validated direct range text such as "1-3,5,8-"; empty unless the direct option was
		 * confirmed.
		 */
		private String mPrintRangeDirect = "";

		/**
		 * Retention (hold) settings passed to the PJL; hold and print release exclude each other,
		 * so turning one on in its dialog turns the other off.
		 */
		private boolean mIsRetentionHold = false;
		private String mRetentionPassword = "";

		private boolean mIsPrintRelease = false;

		private boolean mIsRetentionAuth = false;

		/**
		 * Set by the print progress dialog's cancel button and polled by the print worker between
		 * steps; startPrintTask resets it for each job.
		 */
		private boolean isCanceled = false;

		/**
		 * Socket of a raw send; sendDataToPrinter's finally block closes it and sets it back to
		 * null.
		 */
		private SocketChannel mNioChannel = null;

		/**
		 * Set when an email add returns HTML mail; it keeps the colour-mode control enabled for
		 * email, which is otherwise locked.
		 */
		private boolean includeHtmlMail = false;
		/**
		 * Cancel flag of the no-SNMP path, set by the wait dialog's cancel button and checked once
		 * by the worker after its one-second pause.
		 */
		private boolean notStartSNMPCancel = false;

		//ｽﾃｰﾌﾟﾗﾚｽ　排紙機能＆ﾊﾟﾝﾁ機能共通のﾌﾗｸﾞ
		private boolean isExistsStapleSingle = false;	//片C
		/**
		 * Finishing capabilities of the selected printer. They are cleared when a capability check
		 * starts and filled from its SnmpManager when it finishes; the staple and punch tables and
		 * the completion row are built from them.
		 */
		private boolean isExistsStapleDual = false;		//両C
		private boolean isExistsStaplelessStaple = false; //加圧(ﾚｽ)ｽﾃｰﾌﾟﾙ
		private boolean isExistsPunch2Holes = false;	//2ﾊﾟﾝ
		private boolean isExistsPunch3Holes = false;	//3ﾊﾟﾝ
		private boolean isExistsPunch4Holes = false;	//4D ﾊﾟﾝ
		private boolean isExistsPunch4HolesWide = false;	//24D ﾊﾟﾝ

		/**
		 * Registers wifiStateReceiver for connectivity, Wi-Fi state and location-provider changes
		 * while the screen is visible; onStop unregisters it. Both print and swallow any exception
		 * so a failed (un)registration does not stop the activity.
		 */
		@Override
		protected void onStart() {
			super.onStart();
			try {
				final IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // "android.net.conn.CONNECTIVITY_CHANGE"
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); // "android.net.wifi.WIFI_STATE_CHANGED"
				filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION); // "android.location.PROVIDERS_CHANGED"
				registerReceiver(wifiStateReceiver, filter);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onStop() {
			super.onStop();
			try {
				unregisterReceiver(wifiStateReceiver);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Back is consumed on key down and acted on at key up: every capability session is marked
		 * cancelled and told to stop its staple query, then the activity closes with
		 * RESULT_CANCELED. Other keys go to the default handling.
		 */
		@Override
		public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
			// 戻るキーなら
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// キーUPなら
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// 実行中のセッションをすべてキャンセル
					synchronized (threadSessionMap) {
					for (final UUID uuid : threadSessionMap.keySet()) {
						threadSessionMap.get(uuid).setIsCancel(true);
						threadSessionMap.get(uuid).getSnmpManager().setStapleGetMibEnd(true);
					}
					}
					setResult(RESULT_CANCELED, getIntent());
					finish();
					return true;
				}
				// キーDOWNなら
				else if (event.getAction() == KeyEvent.ACTION_DOWN) {
					return true; // 処理終わり
				}
			}
			return super.dispatchKeyEvent(event);
		}

		/**
		 * デフォルトネットワーク<DefaultNertwork> 切替検出 ＆　
		 * ネットワークやWi-Fi状態の変化検出.
		 */
		private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Broadcasts are ignored until the layout holding the Wi-Fi button exists. A Wi-Fi
				// state change refreshes the SSID label unless the state is unknown; any other
				// registered action refreshes it at once. The refresh reuses the WIFI_SETTING
				// branch of onActivityResult.
				if(findViewById(R.id.PrintPreview12) != null) {
					String action = intent.getAction();

					//////////////////////
					//デフォルトネットワーク切り替え
					//////////////////////
					if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){

						final int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

						if (wifistate != WifiManager.WIFI_STATE_UNKNOWN) {
							onActivityResult(WIFI_SETTING, RESULT_OK, null);
						}
					} else {
						//SSID切り替え(ネットワーク変更)
						onActivityResult(WIFI_SETTING, RESULT_OK, null);
					}
				}
			}
		};

		/**
		 * Whether NFC acceptance was already denied when a print worker started; the worker lifts
		 * the denial again only when this is false, so a denial set elsewhere stays in place.
		 */
		private boolean mSetDenyNfc = false;

		/**
		 * プレビュー表示
		 *
		 * @param mfile
		 * @param isInvisible
		 */
		void createImageView(final File mfile, final boolean isInvisible) {
			// Defaults are applied only on a new add, so settings the user has changed are kept;
			// email starts in full colour (1), everything else in auto (0).
			if (isNewAdd) {
				//デフォルト用紙サイズの設定
				setDefaultPaperSizeIndex();
				//プレビュー画面の初回入場時のカラーモード設定
				if (displayID ==  Common.DISPLAYID_TYPE.EMAIL.ordinal()) {	//Email
					mColorMode = 1;	//FULLCOLOR
				} else {
					mColorMode = 0;	//AUTO
				}

				//保留設定の初期値
				mIsRetentionHold = getIsRetentionHoldDefault();

				mIsRetentionAuth = getIsRetentionAuthDefault();

				mRetentionPassword = getRetentionPasswordDefault();
			}

			// Page counts are refreshed on every call and the range end is reset to the last page.
			// Example: a preview with no page images gives mPrintMaxPageReal 0, mPrintMaxPage 1
			// and range end 1, so the page lists keep one entry while updateAllButton disables
			// printing.
			mPrintMaxPageReal = getPageList(mfile).size();
			mPrintMaxPage = Math.max(mPrintMaxPageReal, 1);
			mPrintRangeTo = mPrintMaxPage;

			// スーパークラスの表示処理
			setPreviewImageView(mfile);

			// Reloads the printer without the no-printer alert; isInvisible is passed as
			// shouldReturnNfcData, which decides whether a printer picked through NFC for the
			// current SSID is dropped (see getPrinterData).
			getPrinterData(true, isInvisible);

		}

		/**
		 * The listed controls are made unclickable for the duration of the action and then handed
		 * to Common.setClickableTrueDelay, so a second tap while the action runs is not processed.
		 */
		@Override
		public void onClick(final View v) {
			// 処理中の連続タップを防ぐため一時的にクリック不可にする
			List<View> sendViews = Common.getViewsAndSetClickableFalse(this, new Integer[]{
					R.id.PrintPreview1,
					R.id.PrintPreview2,
					R.id.PrintPreview3,
					R.id.PrintPreview4,
					R.id.PrintPreview8,
					R.id.PrintPreview9,
					R.id.PrintPreview11,
					R.id.image,
					R.id.addimage,
					R.id.delimage,
					R.id.PrintPreview12,
					R.id.PrintPreview13,
					R.id.PrintPreview14,
					R.id.PrintPreview15,
					R.id.PrintPreview16,
					R.id.PrintPreview18,
			});
			onClickDetail(v);
			Common.setClickableTrueDelay(sendViews);
		}

	private void onClickDetail(View v){
        // Dispatches by view id. Most branches open a dialog whose callbacks change one setting
        // field and its label; the setting only changes when the user picks an item or confirms.
        switch (v.getId()) {
			case R.id.addimage:
				onClickDetailAddImage();
				break;
			case R.id.delimage:
				onClickDetailDelImage();
				break;
			case R.id.image:

				// Opens the full-screen preview only when at least one page image exists; its
				// result code PRINTPREVIEW_RETURN has no branch in onActivityResult.
				if ( 0 < mPrintMaxPageReal ) {
					Intent i = new Intent(this,NewSplitPrintPreviewActivity.class);
					i.setData(Uri.fromFile(mFilePath));
					startActivityForResult(i,PRINTPREVIEW_RETURN);
				}
				break;
			case R.id.PrintPreview1:

				// Printing needs Wi-Fi and a selected printer; each failed condition shows its own
				// alert and returns before the confirmation dialog.
				if (!Common.checkConnectWifi(
						(WifiManager) this.getApplicationContext()
						.getSystemService(WIFI_SERVICE))) {
					Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, this);
					return ;
				}

				if (getSelectedPrinterData() == null) {
					Common.showSimpleAlertDialog(R.string.MSG_PRINT_REQ_ERR, this);
					return;
				}

				AlertDialog.Builder dialdlg = new AlertDialog.Builder(this);
				dialdlg.setMessage(getString(R.string.MSG_PRINT_CONFIRM));
				dialdlg.setCancelable(false);

				dialdlg.setPositiveButton(getString(R.string.ok_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The network auto-switch is taken here for the whole print flow; each
							// ending path of that flow releases it. A printer with
							// isAutoAddPrinter() false skips the SNMP option query and is printed
							// as PDF; otherwise SNMP decides between TIFF and PDF.
							setAutoSwitchDefaultNetworkTrue();
							PrinterData printer = getSelectedPrinterData();
							if (!printer.isAutoAddPrinter()) {

								notStartSNMP();
							} else {
								startSNMP(printer.getipAdd());
							}
						}
					});

				dialdlg.setNegativeButton(getString(R.string.cancel_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				dialdlg.create();
				AlertDialog mAD = dialdlg.show();
				mAD.setCanceledOnTouchOutside(false);
				break;
			case R.id.PrintPreview2:

				// The included printers are reloaded on each tap, so the dialog reflects the
				// stored list at that moment.
				SharedPreferences pref = getSharedPreferences("SharpdeskM",MODE_PRIVATE);
				PrinterDataManager manager = new PrinterDataManager(pref);
				mPrinterList = manager.getInclude();
				String[] include = manager.getNameListInclude();
				// First entry opens the NFC connection dialog; the registered printers follow
				String[] includeNFC = new String[include.length + 1];
				includeNFC[0] = getString(R.string.printer_setting_message_nfc);
				for (int i=0; i<include.length; i++) {
					includeNFC[i+1] = include[i];
				}
				// The current printer is checked at its list index plus one. Example: stored index
				// 2 checks dialog item 3; with no list printer selected, item 0, the NFC entry, is
				// checked.
				int checkItem = 0;
				if (mPrinterData != null) {
					checkItem = manager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey) + 1;
				}
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.preview_print_item2))
					.setSingleChoiceItems(includeNFC,
							checkItem,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Item 0 hands selection to the NFC connection dialog, whose result
							// arrives as REQUEST_NFC_DIALOG.
							if (item == 0) {
								int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
								Intent intent = new Intent(SplitBasePrintPreviewActivity.this, NfcConnectionDialogActivity.class);
								intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
								startActivityForResult(intent, REQUEST_NFC_DIALOG);
								dialog.cancel();

							} else {
								// Choosing a listed printer drops any NFC printer, updates the
								// title and button, cancels the capability check still running for
								// the previous printer and starts a new check for this one.
								setSelectedPrinterDataByMfpList(mPrinterList.get(item - 1));
								String PrinterName = "\"" + mPrinterData.getnameWithoutPrefix() + "\"";

								setTitle(createTitleString(mPrinterData, mPrintMaxPageReal));
								Button printer = (Button)findViewById(R.id.PrintPreview2);
								printer.setText(PrinterName);
								cancelLastThreadSession();
								dialog.cancel();

								updatePrinterDataByMfpCapable();
								
							}
						}
					}).setNegativeButton(getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show().setCanceledOnTouchOutside(false);

				break;
			case R.id.PrintPreview3:

				// Copies are 1 to 99; the checked item is mPrintCount - 1, so a count of 1 checks
				// the first entry.
				final String[] mItems = stringTableByNumber();
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.preview_print_item3))
					.setSingleChoiceItems(mItems,
							mPrintCount - 1,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							TextView printSheet = (TextView)findViewById(R.id.txtBusuu);
							mPrintCount = item + 1;
							String strBusuu =
									String.format(getString(R.string.preview_print_item3_replace),
											mPrintCount);
							printSheet.setText(strBusuu);
							dialog.cancel();
						}
					}).setNegativeButton(getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNeutralButton(getText(R.string.preview_print_item3_direct),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Direct input of the number of copies (up to two digits)
							final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
							editView.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2)});
							editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
							editView.setText(Integer.toString(mPrintCount));
							new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
							.setView(editView)
							.setTitle(
									SplitBasePrintPreviewActivity.this
									.getText(R.string.preview_print_item3))
							.setNegativeButton(
									SplitBasePrintPreviewActivity.this
									.getText(R.string.cancel_msg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									})
							.setPositiveButton(SplitBasePrintPreviewActivity.this
									.getText(R.string.ok_msg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											try {
												// Empty text throws NumberFormatException and 0 is
												// replaced, so the stored count stays within 1 to
												// 99. Example: "00" parses to 0 and becomes 1; ""
												// becomes 1.
												mPrintCount = Integer.parseInt(editView.getText().toString());
												if ( mPrintCount == 0 ) {
													mPrintCount = 1;
												}
											} catch (NumberFormatException e) {
												mPrintCount = 1;
											}
											((TextView)findViewById(R.id.txtBusuu))
											.setText(
													String.format(
														getString(R.string.preview_print_item3_replace),
														mPrintCount));
											dialog.cancel();
										}
									}).show().setCanceledOnTouchOutside(false);
						}
					}).show().setCanceledOnTouchOutside(false);
				break;
			case R.id.PrintPreview4:

				final String[] pItems = stringTableBySide();
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.preview_print_item4))
					.setSingleChoiceItems(pItems, mPrintSide,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							TextView printSheet = (TextView)findViewById(R.id.txtRyoumenKatamen);

							// mBinding must be among the edges of the new side; otherwise it falls
							// back to the first entry. Example: UPPEREDGE with side 0, then
							// switching to side 1 (LEFTEDGE, RIGHTEDGE) gives index -1, so
							// mBinding becomes LEFTEDGE.
							mPrintSide = item;

							printSheet.setText(stringTableBySide()[mPrintSide]);
							if (getBindingIndex() == -1) {
								mBinding = stringTableByBindingPJL()[0];
							}
							dialog.dismiss();
						}
					}).setNegativeButton(getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show().setCanceledOnTouchOutside(false);
				break;
			case R.id.PrintPreview8:

				// For e-mail the "auto" color mode is not offered, so the list starts at index 1
				final int offset;
				final String[] cItems;
				if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal()){
					offset = 1;
					cItems = stringTableByColorModeNoAuto();
				} else {
					offset = 0;
					cItems = stringTableByColorMode();
				}
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.preview_print_item8))
					.setSingleChoiceItems(cItems, mColorMode - offset, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mColorMode = item + offset;
							((TextView)findViewById(R.id.txtColorMode)).
								setText(stringTableByColorMode()[mColorMode]);
							dialog.dismiss();
						}
					}).setNegativeButton(getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show().setCanceledOnTouchOutside(false);
				break;
			case R.id.PrintPreview9:

				final String[] pageItems = stringTableByPaperSize();
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.preview_print_item9))
					.setSingleChoiceItems(pageItems, mPaperSize, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							// The new size is refused, leaving every setting as it was, when it
							// clashes with the current duplex, staple or punch choice; that choice
							// must be cleared first. Example: duplex on and size 0 (A3WIDE) is
							// refused because isEnabledSideByPaperSize(0) is false.
							if(!isEnabledSideByPaperSize(item)){
								if(mPrintSide != 0){
									Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
										SplitBasePrintPreviewActivity.this);
									dialog.dismiss();
									return ;
								}
							}
							if(!isEnabledStaple12ByPaperSize(item)){
								if("STAPLELEFT".equals(mStaple) || "STAPLEBOTH".equals(mStaple)){
									Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
										SplitBasePrintPreviewActivity.this);
									dialog.dismiss();
									return ;
								}
							}
							if(!isEnabledStaplelessByPaperSize(item)){
								if("STAPLELESS".equals(mStaple)){
									Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
										SplitBasePrintPreviewActivity.this);
									dialog.dismiss();
									return ;
								}
							}
							if(!isEnabledPunchByPaperSize(item)){
								if(!"NONE".equals(mPunch)){
									Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
										SplitBasePrintPreviewActivity.this);
									dialog.dismiss();
									return ;
								}
							}

							mPaperSize = item;
							TextView printSheet = (TextView)findViewById(R.id.txtYoushiSize);
							printSheet.setText(stringTableByPaperSize()[mPaperSize]);
							// The media type follows the size: envelope sizes force ENVELOPE, the
							// postcard size forces POSTCARD, and a type missing from the new
							// size's table falls back to DEFAULTMEDIATYPE. Example: ENVELOPE with
							// DL (14), then A4 (2): the table has 10 entries without ENVELOPE, so
							// the default is set.
							boolean changedMediaType = true;
							if (isEnvelope(mPaperSize)) {
								mMediaType= "ENVELOPE";
							} else if (isPostCard(mPaperSize)) {
								mMediaType= "POSTCARD";
							} else if (getMediaTypeIndex() == -1) {
								mMediaType= "DEFAULTMEDIATYPE";
							} else {
								changedMediaType = false;
							}
							if (changedMediaType) {
								((TextView)findViewById(R.id.txtMediaType)).
								setText(getMediaTypeDisplayValue());
							}

							// Duplex depends on both size and media type, so its button, label and
							// arrow are re-evaluated after every size change.
							findViewById(R.id.PrintPreview4).setEnabled(
									isEnabledSide() );
							((TextView)findViewById(R.id.txtRyoumenKatamen)).
								setEnabled(isEnabledSide());
							findViewById(R.id.txtPreviewItem4LowerArrow).
								setEnabled(isEnabledSide() );

							dialog.dismiss();
						}
					}).setNegativeButton(getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show().setCanceledOnTouchOutside(false);
				break;
			case R.id.PrintPreview11:
				onClickDetailRange();
				break;
			case R.id.PrintPreview12:

				// The Wi-Fi settings screen returns as WIFI_SETTING, which refreshes the SSID
				// label.
				Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivityForResult(i, WIFI_SETTING);
				break;
			case R.id.PrintPreview13:
				onClickDetailRetention();
				break;
			case R.id.PrintPreview14:
				onClickDetailNup();
				break;
			case R.id.PrintPreview15:

				onClickDetailMediaType();

				break;
			case R.id.PrintPreview16:
				onClickDetailPrintRelease();
				break;
            case R.id.PrintPreview18:
                onClickDetailCompletion();
                break;

		}
	}


	void onClickDetailAddImage(){
		String mFilePathName = null;

		// Web adds open WebViewActivity and email adds open InboxActivity; any other displayID
		// does nothing. Both get the preview directory with a trailing slash (null when no file is
		// loaded yet) and NEWADDFLG true when there are no pages, and return as REQUEST_WEB or
		// REQUEST_EMAIL.
		if (displayID == Common.DISPLAYID_TYPE.WEB.ordinal()) {
			Intent intent = new Intent(this,
					WebViewActivity.class);
			intent.setData(Uri.parse(webUrl));
			if (mFilePath != null) {
				mFilePathName = mFilePath.getParent();
				if (!mFilePathName.endsWith("/")) {
					mFilePathName += "/";
				}
			}

			intent.putExtra("ADDFILEPATH", mFilePathName);
			intent.putExtra("NEWADDFLG", mPrintMaxPageReal <= 0);
			intent.putExtra("URLRECEIVE", isUrlReceive);
			startActivityForResult(intent, REQUEST_WEB);


		} else if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal()) {
			Intent intent = new Intent(this,
					InboxActivity.class);
			if (mFilePath != null) {
				mFilePathName = mFilePath.getParent();
				if (!mFilePathName.endsWith("/")) {
					mFilePathName += "/";
				}
			}
			intent.putExtra("ADDFILEPATH", mFilePathName);
			intent.putExtra("NEWADDFLG", mPrintMaxPageReal <= 0);
			startActivityForResult(intent, REQUEST_EMAIL);
		}
	}
	/**
	 * Opens page deletion for the current file. The result returns with REQUEST_DELETE.
	 */
	void onClickDetailDelImage() {
		Intent intent = new Intent(this,
				SplitDeleteImageActivity.class);
		intent.setData(Uri.fromFile(mFilePath));
		startActivityForResult(intent, REQUEST_DELETE);

	}

	@SuppressLint("InflateParams")
	private void onClickDetailPrintRelease() {

		// リソースからレイアウトを読み込む
		final LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
		// The layout is inflated with a null parent because the AlertDialog supplies its
		// container, which is why the InflateParams lint warning is suppressed.
		View layout = inflater.inflate(R.layout.printrelease_dialog, null);
		final CheckBox chkOnOff = (CheckBox) layout
				.findViewById(R.id.printreleasedialog_onoff);
		// The checkbox starts from the stored value; only OK stores the new one, and Cancel
		// changes nothing.
		chkOnOff.setChecked(mIsPrintRelease);

		// ダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.preview_print_item16));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsPrintRelease = chkOnOff.isChecked();

						// プリントリリースのときは保存・取り出しをOFFにする
						if (mIsPrintRelease) {
							mIsRetentionHold = false;
							mIsRetentionAuth = false;
							mRetentionPassword = "";
						}

						// UIを更新
						updateUIByMfpCapable();
					}
				});

		builder.setNegativeButton(R.string.cancel_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nop
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);

		Common.setWidthOfAlertDialog(dialog);
	}

	@SuppressLint("InflateParams")
	private void onClickDetailCompletion() {

		// リソースからレイアウトを読み込む
		final LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
		final View layout = inflater.inflate(R.layout.staple_dialog, null);
		final Button btnBinding = (Button) layout
				.findViewById(R.id.stapledialog_binding);
		final Button btnStaple = (Button) layout.findViewById(R.id.stapledialog_staple);
		final Button btnPunch= (Button) layout.findViewById(R.id.stapledialog_punch);

		// The staple and punch rows are shown only when the capability check found those options;
		// the binding row is always shown.
		if(getIsStapleCapable()) {
			layout.findViewById(R.id.stapledialog_staple_top).setVisibility(View.VISIBLE);
		} else {
			layout.findViewById(R.id.stapledialog_staple_top).setVisibility(View.GONE);
		}
		if(getIsPunchCapable()) {
			layout.findViewById(R.id.stapledialog_punch_top).setVisibility(View.VISIBLE);
		} else {
			layout.findViewById(R.id.stapledialog_punch_top).setVisibility(View.GONE);
		}

		// 前回選択した項目を表示
		btnBinding.setText(getBindingDisplayValue());
		btnStaple.setText(getStapleDisplayValue());
		btnPunch.setText(getPunchDisplayValue());

		// 項目リストを文字列テーブルから生成
		mBindingTmp = getBindingIndex();
		// The Tmp indices come from the PJL tables, so mBinding, mStaple and mPunch must be
		// present in the current tables when the dialog opens; the capability check and the side
		// handler reset them to the first entry when they are not.
		mStapleTmp = getStapleIndex();
		mPunchTmp = getPunchIndex();
		final String[] binding_item_list = stringTableByBinding();
		final String[] staple_item_list = stringTableByStaple();
		final String[] punch_item_list = stringTableByPunch();

		// Binding is selectable only when the side setting leaves more than one edge; side index 2
		// leaves UPPEREDGE alone, so the button is disabled.
		btnBinding.setEnabled(binding_item_list.length > 1);
		btnStaple.setEnabled(isEnabledStaple());
		btnPunch.setEnabled(isEnabledPunch());

		// ダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.preview_print_item18));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK maps the three temporary indices through the PJL tables; display and
						// PJL tables are built from the same flags, so index n names the same
						// option in both. The completion label then reads none, staple, punch, or
						// staple and punch.
						mBinding = stringTableByBindingPJL()[mBindingTmp];
						mStaple = stringTableByStaplePJL()[mStapleTmp];
						mPunch = stringTableByPunchPJL()[mPunchTmp];
						if ("STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
							((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_disabled));
						} else if (!"STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
							((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
						} else if ("STAPLENO".equals(mStaple) && !"NONE".equals(mPunch)) {
							((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
						} else {
							((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple) + ", " + getString(R.string.preview_print_completion_punch));
						}
					}
				});

		builder.setNegativeButton(R.string.cancel_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nop
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);

		Common.setWidthOfAlertDialog(dialog);

		// 綴じ方向をクリックした時
		btnBinding.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item18))
						.setSingleChoiceItems(binding_item_list, mBindingTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mBindingTmp = which;
										btnBinding
												.setText(binding_item_list[mBindingTmp]);
										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});

		// ステイプルをクリックした時
		btnStaple.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item18))
						.setSingleChoiceItems(staple_item_list, mStapleTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mStapleTmp = which;
										btnStaple
												.setText(staple_item_list[mStapleTmp]);
										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});

		// パンチをクリックした時
		btnPunch.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item18))
						.setSingleChoiceItems(punch_item_list, mPunchTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mPunchTmp = which;
										btnPunch
												.setText(punch_item_list[mPunchTmp]);
										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});

	}

	private void onClickDetailMediaType() {
		final String[] mediatype_item_list = stringTableByMediaType();
		// The list depends on the paper size: ten entries, or eleven with ENVELOPE or POSTCARD
		// last for envelope and postcard sizes; the checked item is the current type's index.
		int idxMediaType = getMediaTypeIndex();

		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_menu_more)
		.setTitle(getText(R.string.preview_print_item15))
		.setSingleChoiceItems(mediatype_item_list, idxMediaType,
				new DialogInterface.OnClickListener() {

					// A media type that cannot be combined with the current duplex, staple or
					// punch choice is refused and nothing changes. Example: LABELS (index 7) while
					// duplex is on fails isEnabledSideByMediaType, so the combination error
					// appears.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 両面のチェック
						if (!isEnabledSideByMediaType(which) && mPrintSide != 0) {
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, SplitBasePrintPreviewActivity.this);
							dialog.dismiss();
							return;
						}

						// ステイプルのチェック
						if (!isEnabledStapleByMediaType(which) && !"STAPLENO".equals(mStaple)) {
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, SplitBasePrintPreviewActivity.this);
							dialog.dismiss();
							return;
						}

						// パンチのチェック
						if (!isEnabledPunchByMediaType(which) && !"NONE".equals(mPunch)) {
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, SplitBasePrintPreviewActivity.this);
							dialog.dismiss();
							return;
						}

						// メディアタイプ
						mMediaType = stringTableByMediaTypePJL()[which];
						((TextView) findViewById(R.id.txtMediaType))
						.setText(mediatype_item_list[which]);
						// Duplex availability is re-evaluated with the new media type.
						findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());
						findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());
						findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());

						dialog.dismiss();
					}
				})
				.setNegativeButton(getText(R.string.cancel_msg),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// nop
							}
						}).show().setCanceledOnTouchOutside(false);

	}

	@SuppressLint("InflateParams")
	private void onClickDetailNup() {
		// リソースからレイアウトを読み込む
		final LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
		final View layout = inflater.inflate(R.layout.nup_dialog, null);
		final Button btnNup = (Button) layout.findViewById(R.id.nupdialog_nup);
		final LinearLayout seqGroup = (LinearLayout) layout
				.findViewById(R.id.nupdialog_seqgroup);
		final Button btn2upSeq = (Button) layout
				.findViewById(R.id.nupdialog_2upseq);
		final Button btn4upSeq = (Button) layout
				.findViewById(R.id.nupdialog_4upseq);

		// Labels start from the stored settings. When isVertical, declared outside this class, is
		// false, the 2-up button shows a fixed top-to-bottom label instead of the stored order and
		// is disabled when 2-up is shown.
		btnNup.setText(stringTableByNup()[mNup]);
		if(isVertical) {
			btn2upSeq.setText(stringTableBy2upSeq()[m2upSeq]);	
		} else {
			btn2upSeq.setText(getString(R.string.preview_print_2up_toptobottom));
		}
		btn4upSeq.setText(stringTableBy4upSeq()[m4upSeq]);

		// Visibility per N-up value: 0 hides the order group (INVISIBLE keeps its space in the
		// layout), 1 shows the 2-up order button, 2 shows the 4-up order button.
		if (mNup == 0) { // なし
			seqGroup.setVisibility(View.INVISIBLE);
			btn2upSeq.setVisibility(View.VISIBLE);
			btn4upSeq.setVisibility(View.GONE);
		} else if (mNup == 1) { // 2up選択時
			seqGroup.setVisibility(View.VISIBLE);
			btn2upSeq.setVisibility(View.VISIBLE);
			btn2upSeq.setEnabled(isVertical);
			btn4upSeq.setVisibility(View.GONE);
		} else { // 4up選択時
			seqGroup.setVisibility(View.VISIBLE);
			btn2upSeq.setVisibility(View.GONE);
			btn4upSeq.setVisibility(View.VISIBLE);
		}

		// Working copies let the sub-dialogs change the choice while Cancel on the outer dialog
		// discards it.
		mNupTmp = mNup;
		m2upSeqTmp = m2upSeq;
		m4upSeqTmp = m4upSeq;

		// ダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.preview_print_item14));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mNup = mNupTmp;
						m2upSeq = m2upSeqTmp;
						m4upSeq = m4upSeqTmp;
						((TextView) findViewById(R.id.txtNup))
								.setText(stringTableByNup()[mNup]);
					}
				});

		builder.setNegativeButton(R.string.cancel_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nop
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);

		Common.setWidthOfAlertDialog(dialog);

		// dialog内の処理
		final String[] nup_item_list = stringTableByNup();
		btnNup.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item14))
						.setSingleChoiceItems(nup_item_list, mNupTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Choosing a new N-up value re-applies the visibility
										// rules used when the dialog opened, so the order button
										// shown matches mNupTmp.
										mNupTmp = which;
										btnNup.setText(stringTableByNup()[mNupTmp]);

										if (mNupTmp == 0) { // なし選択時
											seqGroup.setVisibility(View.INVISIBLE);
											btn2upSeq.setVisibility(View.VISIBLE);
											btn4upSeq.setVisibility(View.GONE);
										} else if (mNupTmp == 1) {// 2up選択時
											seqGroup.setVisibility(View.VISIBLE);
											btn2upSeq.setVisibility(View.VISIBLE);
											btn2upSeq.setEnabled(isVertical);
											btn4upSeq.setVisibility(View.GONE);
										} else { // 4up選択時
											seqGroup.setVisibility(View.VISIBLE);
											btn2upSeq.setVisibility(View.GONE);
											btn4upSeq.setVisibility(View.VISIBLE);
										}

										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});

		final String[] twoUp_item_list = stringTableBy2upSeq();
		btn2upSeq.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item14))
						.setSingleChoiceItems(twoUp_item_list, m2upSeqTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										m2upSeqTmp = which;
										btn2upSeq
												.setText(stringTableBy2upSeq()[m2upSeqTmp]);
										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});

		final String[] fourUp_item_list = stringTableBy4upSeq();
		btn4upSeq.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item14))
						.setSingleChoiceItems(fourUp_item_list, m4upSeqTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										m4upSeqTmp = which;
										btn4upSeq
												.setText(stringTableBy4upSeq()[m4upSeqTmp]);
										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});
	}

	/**
	 * Retention Settings Dialog displays.
	 */
	@SuppressLint("InflateParams")
	private void onClickDetailRetention() {
		LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
		View customView = inflater.inflate(R.layout.retention_dialog, null);

		final TextView tvError = (TextView) customView.findViewById(R.id.retentiondialog_textview);
		final CheckBox chkHold = (CheckBox) customView.findViewById(R.id.retentiondialog_ishold);
		final CheckBox chkAuth = (CheckBox) customView.findViewById(R.id.retentiondialog_auth);
		final EditText edtPassword = (EditText) customView.findViewById(R.id.retentiondialog_password);

		chkHold.setChecked(mIsRetentionHold);
		chkAuth.setChecked(mIsRetentionAuth);
		edtPassword.setText(mRetentionPassword);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The auth checkbox is usable only while hold is checked, and the password field only
		// while both are checked; the listeners below keep the same rule as the boxes change.
		if (mIsRetentionHold) {
			chkAuth.setEnabled(true);
			Common.setEditTextEnabled(edtPassword, mIsRetentionAuth, imm);
		} else {
			chkAuth.setEnabled(false);
			Common.setEditTextEnabled(edtPassword, false, imm);
		}

		// Unchecking hold disables auth and password but keeps their values; OK still stores
		// whatever they hold.
		chkHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					chkAuth.setEnabled(true);
					Common.setEditTextEnabled(edtPassword, chkAuth.isChecked(), imm);
				} else {
					chkAuth.setEnabled(false);
					Common.setEditTextEnabled(edtPassword, false, imm);
				}
			}
		});
		// Auth stays enabled only while hold is checked, and the password field follows the auth
		// box.
		chkAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (chkHold.isChecked()) {
					chkAuth.setEnabled(true);
					Common.setEditTextEnabled(edtPassword, isChecked, imm);
				} else {
					chkAuth.setEnabled(false);
					Common.setEditTextEnabled(edtPassword, false, imm);
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getText(R.string.preview_print_item13));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(customView);
		// A null listener here plus the listener set after show() lets OK stay open when
		// validation fails; a listener given to the builder would close the dialog on every press.
		builder.setPositiveButton(R.string.ok_msg, null);
		builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});

		final AlertDialog dlg = builder.create();
		dlg.show();

		// The area other than the dialog box is to be touched
		// It does not disappear.
		dlg.setCanceledOnTouchOutside(false);

		Common.setWidthOfAlertDialog(dlg);

		// After AlertDialog is built, set onClickListener.
		// Overwrite new onClickListener on onClickListener set in builder.setPositiveButton()
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Validate the password when authentication is required
				if (chkHold.isChecked() && chkAuth.isChecked()) {
					if (edtPassword.getText().toString().length() == 0) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_REQUIRED_ERR),
								SplitBasePrintPreviewActivity.this.getString(R.string.preview_print_retention_password)
								);
						tvError.setText(errMsg);
						return;
					}

					// Password rules apply only when hold and auth are both on: non-empty,
					// Common.lenB from 5 to 8, digits only. Example: "1234" fails the length check
					// and "12a45" passes length but fails the digit check.
					if (8 < Common.lenB(edtPassword.getText().toString())
							|| 5 > Common.lenB(edtPassword.getText().toString())) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
								SplitBasePrintPreviewActivity.this.getString(R.string.preview_print_retention_password),
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_RETENTIONPASSWORD_LEN_ERR)
								);
						tvError.setText(errMsg);
						return;
					}
					if (edtPassword.getText().toString().length() > 0
							&& !edtPassword.getText().toString().matches("^[0-9]+$")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_CHAR_TYPE_ERR),
								SplitBasePrintPreviewActivity.this.getString(R.string.preview_print_retention_password),
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER)
								);
						tvError.setText(errMsg);
						return;
					}
				}
				// Values are stored only after validation passes; turning hold on clears print
				// release, the mirror of the print-release dialog's rule.
				mIsRetentionHold = chkHold.isChecked();
				mIsRetentionAuth = chkAuth.isChecked();
				mRetentionPassword = edtPassword.getText().toString();

				if (mIsRetentionHold) {
					mIsPrintRelease = false;
				}

				updateUIByMfpCapable();

				dlg.dismiss();
			}
		});
	}


	/**
	 * Range Settings Dialog displays.
	 */
	@SuppressLint("InflateParams")
	private void onClickDetailRange() {
		LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
		View customView = inflater.inflate(R.layout.rangeinput_dialog, null);

		final TextView tvError = (TextView) customView.findViewById(R.id.rangeinputdialog_textview);
		final RadioGroup rdog = (RadioGroup) customView.findViewById(R.id.rangeinputdialog_rangegroup);
		final Button btnFrom = (Button) customView.findViewById(R.id.rangeinputdialog_rangefrom);
		final Button btnTo = (Button) customView.findViewById(R.id.rangeinputdialog_rangeto);
		final EditText edtDirect = (EditText) customView.findViewById(R.id.rangeinputdialog_directrange);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		rdog.check(mChoicePrintRange);

		// Only the controls of the checked option are enabled: the two buttons for from-to, the
		// text field for direct input, nothing for all pages.
		if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
			btnFrom.setEnabled(false);
			btnTo.setEnabled(false);
			Common.setEditTextEnabled(edtDirect, false, imm);
		} else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
			btnFrom.setEnabled(true);
			btnTo.setEnabled(true);
			Common.setEditTextEnabled(edtDirect, false, imm);
		} else {
			btnFrom.setEnabled(false);
			btnTo.setEnabled(false);
			Common.setEditTextEnabled(edtDirect, true, imm);
		}

		rdog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rangeinputdialog_rangeall) {
					btnFrom.setEnabled(false);
					btnTo.setEnabled(false);
					Common.setEditTextEnabled(edtDirect, false, imm);
				} else if (checkedId == R.id.rangeinputdialog_rangeinput) {
					btnFrom.setEnabled(true);
					btnTo.setEnabled(true);
					Common.setEditTextEnabled(edtDirect, false, imm);
				} else {
					btnFrom.setEnabled(false);
					btnTo.setEnabled(false);
					Common.setEditTextEnabled(edtDirect, true, imm);
				}
			}
		});
		btnFrom.setText(Integer.toString(mPrintRangeFrom));
		btnTo.setText(Integer.toString(mPrintRangeTo));
		edtDirect.setText(mPrintRangeDirect);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(this.getText(R.string.preview_print_item11));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(customView);
		builder.setPositiveButton(R.string.ok_msg, null);
		builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});

		final AlertDialog dlg = builder.create();
		dlg.show();

		// The area other than the dialog box is to be touched
		// It does not disappear.
		dlg.setCanceledOnTouchOutside(false);

		// Change the size of dialog box
		Common.setWidthOfAlertDialog(dlg);

		// After AlertDialog is built, set onClickListener.
		// Overwrite new onClickListener on onClickListener set in builder.setPositiveButton
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Validate the selected range
				if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_rangeinput) {
					// From-to is rejected when the start is above the end; the buttons only hold
					// numbers set by this dialog, so they are parsed directly.
					if (Integer.parseInt(btnFrom.getText().toString()) > Integer.parseInt(btnTo.getText().toString())) {
						tvError.setText(String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR2),
								SplitBasePrintPreviewActivity.this.getString(R.string.rangeinputdialog_rangeinput)
								));
						return;
					}
				} else if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_directinput) {
					final String directLabel = SplitBasePrintPreviewActivity.this.getString(R.string.rangeinputdialog_directinput);
					final String numberErrLabel = SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_ERR);
					String s = edtDirect.getText().toString().trim();

					if (s.length() == 0) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_REQUIRED_ERR),
								directLabel
								);
						tvError.setText(errMsg);
						return;
					}
					// Allowed characters are digits, spaces, commas and hyphens. Example: "1-3,5a"
					// fails here.
					if (!s.matches("^[0-9 \\,\\-]+$")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_CHAR_TYPE_ERR),
								directLabel,
								numberErrLabel
								);
						tvError.setText(errMsg);
						return;
					}
					// Rejects two numbers separated only by spaces, such as "1 3".
					if (s.matches(".*[0-9]+ +[0-9]+.*")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
								directLabel,
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
								);
						tvError.setText(errMsg);
						return;
					}
					// Rejects a number with hyphens on both sides, such as "1-3-5".
					if (s.matches(".*-+ *[0-9]+ *-+.*")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
								directLabel,
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
								);
						tvError.setText(errMsg);
						return;
					}
					// Rejects two hyphens with only spaces between them, such as "1--3".
					if (s.matches(".*- *-.*")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
								directLabel,
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
								);
						tvError.setText(errMsg);
						return;
					}
					// Rejects text made only of separators, such as " , - ".
					if (s.matches("^[- ,]+$")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
								directLabel,
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
								);
						tvError.setText(errMsg);
						return;
					}
					// Splitting with limit -1 keeps empty parts. A part "-" with both sides blank
					// is rejected, and a part with both sides set is rejected when its start
					// exceeds its end, such as "5-3". Open ends such as "-3" or "8-" pass and are
					// resolved at print time.
					String[] ss = s.split(",", -1);
					for (String part :  ss) {
						String[] ss1 = part.split("-", -1);

						if (ss1.length == 2 && ss1[0].trim().length() == 0 && ss1[1].trim().length() == 0) {
							String errMsg = String.format(
									SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
									directLabel,
									SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
									);
							tvError.setText(errMsg);
							return;
						}
						if (ss1.length == 2 && ss1[0].trim().length() > 0 && ss1[1].trim().length() > 0) {
							// A number too long for int stays Integer.MAX_VALUE. Example:
							// "99999999999-1" keeps from at MAX_VALUE, which is above 1, so the
							// part is rejected.
							int from = Integer.MAX_VALUE;
							try {
								from = Integer.parseInt(ss1[0].trim());
							} catch (Exception e) {
							}
							int to = Integer.MAX_VALUE;
							try {
								to = Integer.parseInt(ss1[1].trim());
							} catch (Exception e) {
							}
							if (from > to) {
								String errMsg = String.format(
										SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
										directLabel,
										SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
										);
								tvError.setText(errMsg);
								return;
							}
						}
					}
				}
				// For direct input the from/to buttons are stored too, but only mPrintRangeDirect
				// decides the pages when printing.
				mChoicePrintRange = rdog.getCheckedRadioButtonId();
				if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
					mPrintRangeFrom = 1;
					mPrintRangeTo = mPrintMaxPage;
					mPrintRangeDirect = "";
				} else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
					mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
					mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
					mPrintRangeDirect = "";
				} else {
					mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
					mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
					mPrintRangeDirect = edtDirect.getText().toString().trim();
				}
				dlg.dismiss();

				if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
					TextView txtRange=((TextView) findViewById(R.id.txtHanni));
					txtRange.setText(SplitBasePrintPreviewActivity.this.getString(R.string.rangeinputdialog_rangeall));
				} else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
					TextView txtRange=((TextView) findViewById(R.id.txtHanni));
					txtRange.setText(mPrintRangeFrom + "-" + mPrintRangeTo);
				} else {
					TextView txtRange=((TextView) findViewById(R.id.txtHanni));
					txtRange.setText(mPrintRangeDirect);
				}
			}
		});

		// Page choices "1" to mPrintMaxPage; each popup checks the button's number minus one.
		final String[] count_item_list = stringTableByMaxPage();

		// Popup selection of the start range
		btnFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
					.setTitle(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item11))
					.setSingleChoiceItems(
							count_item_list,
							Integer.parseInt(btnFrom.getText().toString()) - 1,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							btnFrom.setText(Integer.toString(id + 1));
							dialog.cancel();
						}
					})
					.setNegativeButton(SplitBasePrintPreviewActivity.this.getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            }})
					.setNeutralButton(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item3_direct),
							new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				    			final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
				    			editView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
				    			editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
				    			editView.setText(btnFrom.getText().toString());
				    			new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
				    			    .setView(editView)
				    				.setTitle(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item11))
				    				.setNegativeButton(SplitBasePrintPreviewActivity.this.getText(R.string.cancel_msg),
				    						new DialogInterface.OnClickListener() {
				    		            public void onClick(DialogInterface dialog, int id) {
				    		        			dialog.cancel();
				    		            }})
				    				.setPositiveButton(SplitBasePrintPreviewActivity.this.getText(R.string.ok_msg),
				    						new DialogInterface.OnClickListener() {
				    		            public void onClick(DialogInterface dialog, int id) {
				    		    			// Typed page numbers are clamped to 1..mPrintMaxPage
				    		    			// and empty input leaves 1. Example: with 12 pages,
				    		    			// "40" becomes 12 and "0" becomes 1.
				    		    			int page = 1;
				    		    			try {
				    		    				page = Integer.parseInt(editView.getText().toString());
				    		    				if (page == 0) page = 1;
				    		    				if (page > mPrintMaxPage) page = mPrintMaxPage;
				    		    			} catch (NumberFormatException e) {
				    		    			}
				    		    			btnFrom.setText(Integer.toString(page));
				        					dialog.cancel();
				    		            }})
				    				.show()
				    				.setCanceledOnTouchOutside(false);
				    		}
				    	})
	    		        .show()
	    		        .setCanceledOnTouchOutside(false);
			}
		});
		// Popup selection of the end range
		btnTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
					.setTitle(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item11))
					.setSingleChoiceItems(
							count_item_list,
							Integer.parseInt(btnTo.getText().toString()) - 1,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							btnTo.setText(Integer.toString(id + 1));
							dialog.cancel();
						}
					})
					.setNegativeButton(SplitBasePrintPreviewActivity.this.getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            }})
					.setNeutralButton(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item3_direct),
							new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				    			final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
				    			editView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
				    			editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
				    			editView.setText(btnTo.getText().toString());
				    			new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
				    			    .setView(editView)
				    				.setTitle(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item11))
				    				.setNegativeButton(SplitBasePrintPreviewActivity.this.getText(R.string.cancel_msg),
				    						new DialogInterface.OnClickListener() {
				    		            public void onClick(DialogInterface dialog, int id) {
				    		        			dialog.cancel();
				    		            }})
				    				.setPositiveButton(SplitBasePrintPreviewActivity.this.getText(R.string.ok_msg),
				    						new DialogInterface.OnClickListener() {
				    		            public void onClick(DialogInterface dialog, int id) {
				    		    			// Same clamping as the start page: 0 becomes 1, values
				    		    			// above mPrintMaxPage become mPrintMaxPage, and empty
				    		    			// input gives 1.
				    		    			int page = 1;
				    		    			try {
				    		    				page = Integer.parseInt(editView.getText().toString());
				    		    				if (page == 0) page = 1;
				    		    				if (page > mPrintMaxPage) page = mPrintMaxPage;
				    		    			} catch (NumberFormatException e) {
				    		    			}
				    		    			btnTo.setText(Integer.toString(page));
				        					dialog.cancel();
				    		            }})
				    				.show()
				    				.setCanceledOnTouchOutside(false);
				    		}
				    	})
	    		        .show()
	    		        .setCanceledOnTouchOutside(false);
			}
		});
	}

    /**
     * Nupなし印刷の確認
     */
    private void startPrintTaskForNoPsNoNUp() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // Called from the SNMP worker, so the dialog is built and shown on the UI thread through
        // mHandler. OK prints as TIFF, where N-up is not applied; Cancel ends the flow by closing
        // the progress dialog and releasing the network auto-switch and, when this flow set it,
        // the NFC denial.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                adb.setMessage(getString(R.string.MSG_NUP_NON_CONFIRM));
                adb.setCancelable(false);
                adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SplitBasePrintPreviewActivity.this.startPrintTask(Common.FILE_TYPE.TIFF);
                    }
                });
                adb.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog.dismiss();
                        setAutoSwitchDefaultNetworkFalse();
                        if (!mSetDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }

                    }
                });
                adb.create();
                adb.show().setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * 印刷処理
     */
    private void startPrintTask(final Common.FILE_TYPE fileType) {
        this.fileType = fileType;
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // The address is read once here, so the job goes to the printer selected when printing
        // began.
        String tmpIp = getSelectedPrinterData().getipAdd();

        isCanceled = false;// アラートダイアログの処理をするかどうかのフラグ
        mResultMsg = getString(R.string.MSG_PRINT_COMPLETE);// 印刷結果メッセージ

        Log.i("File", "@@@@ File Name:" + mFilePath);

        // キャンセルボタンを表示
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this
                .getString(R.string.cancel_msg), (DialogInterface.OnClickListener) null);
        // Cancel only records the request and changes the message; the worker notices isCanceled
        // at its next check, and the button is hidden so it cannot be pressed twice.
        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // キャンセルボタンを押下時動作
                        isCanceled = true;
                        mResultMsg = getString(R.string.MSG_PRINT_CANCEL);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(
                                View.INVISIBLE);
                        mProgressDialog.setMessage(getString(R.string.MSG_PRINT_DISCONNECT));
                    }
                });

        // ダイアログがcancel,dismissされた時にメッセージを表示
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Each return path of the worker below calls dismiss(), so this listener reports the
            // outcome: the result message, whose OK closes the screen with RESULT_OK, or the
            // cancel notice. Either way the network auto-switch is released.
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isCanceled) {
                    // キャンセルされていなければ、結果メッセージを表示
                    adb.setMessage(mResultMsg);
                    adb.setCancelable(false);
                    adb.setPositiveButton(getString(R.string.ok_msg), null);
                    adb.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //画面を閉じる
                            Intent retIntent = getIntent();
                            setResult(RESULT_OK, retIntent);
                            finish();
                        }
                    });
                    adb.create();
                    adb.show().setCanceledOnTouchOutside(false);
                } else {
                    // キャンセル時のダイアログ表示
                    Common.showSimpleAlertDialog(R.string.MSG_PRINT_CANCEL, SplitBasePrintPreviewActivity.this);
                }
                setAutoSwitchDefaultNetworkFalse();
            }
        });

        // 接続状態表示
        updateMessageDisconnectable();

        // Threadを生成して印刷実行
        new Thread(new Runnable() {
            @Override
            public void run() {

                ImageProcessing imgPro = new ImageProcessing();
                ArrayList<String> printImageList = new ArrayList<String>();
                ArrayList<String> realPrintImageList = new ArrayList<String>();
                StringBuilder printFilePath = new StringBuilder();

                ImageProcessing.nupOrder nupOrder = ImageProcessing.nupOrder.LEFT_TO_RIGHT;
                ImageProcessing.paperSize printSize = ImageProcessing.paperSize
                        .values()[mPaperSize];

                // The page list is read from the preview directory when the job starts.
                printImageList.addAll(getPageList(mFilePath));

                // 印刷範囲指定に応じて画像ファイルのリストを作成しなおす
                for (int i = 0; i < printImageList.size(); i++) {
                    // 指定に一致した回数だけリストに追加する
                    int addCount = 0;
                    // addCount is how often page i + 1 enters the job: 1 or 0 for all pages and
                    // from-to, and one per matching direct part, so overlapping parts repeat a
                    // page. Example: "1-2,2" with 3 pages gives pages 1, 2, 2.
                    if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
                        addCount = 1;
                    } else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                        addCount = (mPrintRangeFrom <= (i + 1) && (i + 1) <= mPrintRangeTo) ? 1 : 0;
                    } else {
                        addCount = 0;
                        // ,で分割
                        String[] direct = mPrintRangeDirect.split(",", -1);
                        for (int j = 0; j < direct.length; j++) {
                            String[] pos = direct[j].split("-", -1);
                            if (pos.length == 1) {
                                if (0 < pos[0].trim().length()) {
                                    int from = Integer.MAX_VALUE;
                                    try {
                                        from = Integer.parseInt(pos[0].trim());
                                    } catch (Exception e) {
                                        // 変換エラー時は無視
                                    }
                                    if (from == i + 1) {
                                        addCount++;
                                    }
                                }
                            } else {
                                // Open ends default to 1 and mPrintMaxPage. Example: "8-" with 10
                                // pages takes pages 8 to 10. An unparseable single page or start
                                // becomes Integer.MAX_VALUE and matches no page.
                                int from = 1;
                                int to = mPrintMaxPage;
                                if (0 < pos[0].trim().length()) {
                                    from = Integer.MAX_VALUE;
                                    try {
                                        from = Integer.parseInt(pos[0].trim());
                                    } catch (Exception e) {
                                        // 変換エラー時は無視
                                    }
                                }
                                if (0 < pos[1].trim().length()) {
                                    to = Integer.MAX_VALUE;
                                    try {
                                        to = Integer.parseInt(pos[1].trim());
                                    } catch (Exception e) {
                                        // 変換エラー時は無視
                                    }
                                }
                                if (from <= (i + 1) && (i + 1) <= to) {
                                    addCount++;
                                }
                            }
                        }
                    }
                    for (int k = 0; k < addCount; k++) {
                        realPrintImageList.add(printImageList.get(i));
                    }
                }

                // Nup設定
                int nupSetting = 1;
                if (mNup == 1) {
                    nupOrder = mNup == 1 ? (m2upSeq == 1 ? ImageProcessing.nupOrder.RIGHT_TO_LEFT
                            : ImageProcessing.nupOrder.LEFT_TO_RIGHT)
                            : ImageProcessing.nupOrder.LEFT_TO_RIGHT;
                    nupSetting = 2;
                } else if (mNup == 2) {
                    nupOrder = mNup == 2 ? (m4upSeq == 1 ? ImageProcessing.nupOrder.UPPERLEFT_TO_BOTTOM
                            : (m4upSeq == 2 ? ImageProcessing.nupOrder.UPPERRIGHT_TO_LEFT
                            : (m4upSeq == 3 ? ImageProcessing.nupOrder.UPPERRIGHT_TO_BOTTOM
                            : ImageProcessing.nupOrder.UPPERLEFT_TO_RIGHT)))
                            : ImageProcessing.nupOrder.LEFT_TO_RIGHT;
                    nupSetting = 4;
                }

                // 印刷データのファイル名を選択
                File directoryPath;
                File printData;
                // Each format uses one fixed file name in the temporary directory, deleted before
                // building and again after sending.
                if (SplitBasePrintPreviewActivity.this.fileType == Common.FILE_TYPE.TIFF) {
                    printData = new File(PathConstants.DIR_SCANDATA_TEMP, "PrintData.tiff");
                } else {
                    printData = new File(PathConstants.DIR_SCANDATA_TEMP, "PrintData.pdf");
                }

                if (0 < realPrintImageList.size()) {

                    // Jpegファイルを合成し、印刷データを作成する
                    directoryPath = new File(PathConstants.DIR_SCANDATA_TEMP);
                    int mTiffPrintResult = -1;

                    // 印刷データ格納フォルダが存在しない場合は作成
                    if (!directoryPath.exists()) {
                        try {
                            FileControl.makeDir(directoryPath);
                        } catch (Exception e) {
                            // 作成失敗時も無視し、後段の処理が失敗してエラーメッセージを出力させる
                        }
                    }
                    // 印刷データが存在する場合は削除
                    if (printData.exists()) {
                        try {
                            FileControl.delete(printData);
                        } catch (Exception e) {
                            // 削除失敗時も無視し、後段の処理が失敗してエラーメッセージを出力させる
                        }
                    }
                    printFilePath.append(printData.getAbsolutePath());

                    // A non-null path skips merging and counts as success (1). The version in this
                    // class returns null, so pages are merged here.
                    String fileAsIs = getFileToSendAsIs(SplitBasePrintPreviewActivity.this.fileType,
                            realPrintImageList, nupSetting);
                    if (fileAsIs != null) {
                        printFilePath.setLength(0);
                        printFilePath.append(fileAsIs);
                        mTiffPrintResult = 1;
                    } else if (SplitBasePrintPreviewActivity.this.fileType == Common.FILE_TYPE.TIFF) {
                        // TIFF merge: every page is flagged for binarization and described by a
                        // fixed 200 dpi, its pixel size read from the image header and its byte
                        // length.
                        int[] binarizationFlag = new int[realPrintImageList.size()];
                        for (int i = 0; i < binarizationFlag.length; i++) {
                            binarizationFlag[i] = 1;
                        }
                        mTiffPrintResult = imgPro
                                .mergeTiffBinalyToMultiPageTiff(realPrintImageList, 7,
                                        getDpiArray(realPrintImageList), getBitmapFactoryOptionsWidthArray(realPrintImageList, true),
                                        getBitmapFactoryOptionsWidthArray(realPrintImageList, false),
                                        binarizationFlag, getFileLengthArray(realPrintImageList), printFilePath.toString());
                    } else {
                        // PDF merge: no rotation and no recto-verso, with the N-up count, the
                        // order ordinal and the paper size ordinal.
                        int[] rotationFlag = new int[realPrintImageList.size()];
                        boolean isRectoVerso = false;
                        for (int i = 0; i < rotationFlag.length; i++) {
                            rotationFlag[i] = 0;
                        }
                        mTiffPrintResult = imgPro.mergeJpegToPdf(realPrintImageList, printFilePath
                                        , nupSetting, nupOrder.ordinal(), isRectoVerso
                                        , printSize.ordinal(), rotationFlag);
                    }

                    // 予期せぬエラーの場合
                    if (mTiffPrintResult < 0) {
                        SplitBasePrintPreviewActivity.this.mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
                        mProgressDialog.dismiss();
                        if (!mSetDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                        return;
                    }
                    // The full path goes to sendDataToPrinter as profilepass and the bare file
                    // name as both datapass and job name.
                    String path1 = printFilePath.toString();
                    String path2 = new File(printFilePath.toString()).getName();

                    // キャンセルされた場合
                    if (isCanceled) {
                        // 作成した印刷データをクリア
                        if (printData.exists()) {
                            try {
                                FileControl.delete(printData);
                            } catch (Exception e) {
                                // 削除失敗時も無視し、後段の処理が失敗してエラーメッセージを出力させる
                            }
                        }
                        // 印刷状態のダイアログを閉じる
                        mProgressDialog.dismiss();
                        if (!mSetDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                        return;
                    }
                    // プリンタ接続中に表示変更
                    updateMessage(getString(R.string.MSG_PRINT_CONNECT));

                    /** プリント処理*/
                    sendDataToPrinter(tmpIp, "anonymous", "",
                            path1, path2, path2);
                    // 作成した印刷データをクリア
                    if (printData.exists()) {
                        try {
                            FileControl.delete(printData);
                        } catch (Exception e) {
                            // 削除失敗時も無視し、後段の処理が失敗してエラーメッセージを出力させる
                        }
                    }

                    // 終了したので進展状態ダイアログを閉じる
                    mProgressDialog.dismiss();
                    if (!mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                } else {
                    // No page matched the range, so nothing is built and the file error is
                    // reported.
                    SplitBasePrintPreviewActivity.this.mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
                    mProgressDialog.dismiss();
                    if (!mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                    return;
                }
            }
        }).start();
    }

    /**
     * ページ画像のリストを取得する。
     *
     * @param file プレビューのHTMLファイル (null の場合はページなし)
     * @return ページ順のページ画像のパス
     */
    ArrayList<String> getPageList(final File file) {
        ArrayList<String> pages = new ArrayList<String>();
        if (file == null) {
            return pages;
        }
        // Pages are preview_NNN.jpg in the same directory as the given file, numbered from 1 and
        // padded to three digits; the scan stops at the first missing number or after 999.
        // Example: preview_001 and preview_002 present, preview_003 missing gives two pages even
        // if preview_004 exists.
        int singleFileCount = 0;
        // プレビューファイルが存在する限り、ループ
        String path = file.getParent();
        if (!path.endsWith("/")) {
            path += "/";
        }
        for (int i = 0; i < 999; i++) {
            singleFileCount++;
            String pageWrite = Integer.toString(singleFileCount);
            if (pageWrite.length() == 1) {
                pageWrite = "00" + pageWrite;
            } else if (pageWrite.length() == 2) {
                pageWrite = "0" + pageWrite;
            }
            String Path = path + String.format("preview_%s.jpg", pageWrite);
            // ファイルが存在しない場合はループを抜ける
            if (!new File(Path).exists()) {
                break;
            }
            // 画像ファイルのリストに追加
            pages.add(Path);
        }
        return pages;
    }

    /**
     * 選択されたページを合成せずに送るファイルを取得する。
     *
     * @param fileType 印刷データの種類
     * @param pages 印刷するページ画像
     * @param nupSetting 1ページに割り付けるページ数
     * @return そのまま送るファイルのパス。ページを合成する場合は null
     */
    String getFileToSendAsIs(final Common.FILE_TYPE fileType, final List<String> pages, final int nupSetting) {
        // No file is supplied here, so startPrintTask merges the pages; a subclass in this package
        // can override this to send a file unchanged.
        return null;
    }

    /**
     * プリンタにデータを送信する。<br>
     *
     * @param ip
     *            IPアドレス
     * @param user
     *            ユーザ名
     * @param password
     *            パスワード
     * @param profilepass
     *            プロファイルパス
     * @param datapass
     *            データファイルパス
     * @param jobname
     *            ジョブ名
     */
    private void sendDataToPrinter(final String ip, final String user,
                                   final String password, final String profilepass,
                                   final String datapass, final String jobname) {

        try {
            // Runs on the print worker, so this one-second pause delays the job but not the
            // screen.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // 処理なし
        }

        PjlCtrl pjlctrl = null;
        String spoolFilePath = null;

        // 通信方式選択情報格納変数
        boolean useRawprint;

        pjlctrl = new PjlCtrl();

        SharedPreferences setting = this.getSharedPreferences(
                "SharpdeskM", Context.MODE_PRIVATE);

        // Profile values from the shared preferences supply the PJL user fields, the transport
        // choice and the send timeout.
        ProfileData mProfile = new ProfileData(setting, this
                .getString(R.string.profilesearch1st));

        try {
            // A return inside this try still runs the finally block, which closes connections and
            // deletes the spool file.
            if (isCanceled)
                return;

            // Nup指定はPDFの場合のみ有効
            int nupPageOfFileType = 0;
            // Multi-up only applies to PDF files, and a job started without the printer-language
            // check (null) is made as PDF too. A TIFF sends 0.
            if (fileType != Common.FILE_TYPE.TIFF) {
                nupPageOfFileType = mNup;
            }

            // PJL作成
            spoolFilePath = pjlctrl.createPjlData(datapass, mPrintCount,
                    mPrintSide, stringTableByColorModePJL()[mColorMode],
                    stringTableByPaperSizePJL()[mPaperSize], profilepass,
                    mProfile.getisPrintHighQuality(),
                    mProfile.getFtpUserName(), mProfile.getFtpPassword(),
                    mProfile.getuserNumber(), mProfile.getuserName(),
                    mProfile.getjobName(), mIsRetentionHold, mIsRetentionAuth,
                    mRetentionPassword, nupPageOfFileType, m2upSeq, m4upSeq,
                    this.isVertical, this, jobname, null,
                    mProfile.getisUserNameToUserName(), mMediaType,
                    getPrintReleasePJL(), "", mBinding,
                    getStaplePJL(), getPunchPJL());

            if (isCanceled)
                return;

            // 送信時の通信方式情報の取得
            useRawprint = mProfile.getuseRawprint();

            /** FTPでファイル送信 */
            if (useRawprint == false) {
                sendDataToPrinterFTP(ip, user, password, spoolFilePath);
            } else {
                /** RAWでファイル送信 */
                sendDataToPrinterRAW(ip, spoolFilePath);
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException maps to the file error and any other exception to the generic
            // print error; both end the send.
            mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);

        } catch (Exception e) {
            mResultMsg = getString(R.string.MSG_PRINT_ERR);

        } finally {
            try {
                // Closes whichever transport the profile selects, showing the disconnect message
                // only when a connection is open; the spool file is deleted whether or not the
                // send succeeded.
                if (mProfile.getuseRawprint() == true) {
                    if (mNioChannel != null) {
                        updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
                        mNioChannel.close();
                        mNioChannel = null;
                    }
                } else {
                    if (mFp != null && mFp.isConnected()) {
                        updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
                        mFp.disconnect();
                        mFp = null;
                    }
                }
                if (spoolFilePath != null) {
                    File f = new File(spoolFilePath);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            } catch (Exception e) {
                Log.d("---- ERROR ---", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * プリンタにデータを送信する。（FTP）
     *
     * @param ip
     *            IPアドレス
     * @param user
     *            ユーザ名
     * @param password
     *            パスワード
     * @param datapass
     *            データファイルパス。
     * @throws Exception
     *             例外。
     */
    private void sendDataToPrinterFTP(final String ip, final String user,
                                      final String password, final String datapass) throws Exception {
        SharedPreferences setting = this.getSharedPreferences(
                "SharpdeskM", Context.MODE_PRIVATE);
        ProfileData mProfile = new ProfileData(setting, this
                .getString(R.string.profilesearch1st));
        // The profile timeout is in seconds and becomes the socket timeout after login; connecting
        // and the data connection use a fixed 20 seconds. Example: 30 becomes 30000 ms.
        int timeout = mProfile.getsendJobTimeout() * 1000;

        // FTPクライアントオブジェクト生成
        mFp = new FTPClient();

        // 接続確認用のタイムアウトを変更
        mFp.setDefaultTimeout(20 * 1000);

        // リモートホスト確認を無効化
        mFp.setRemoteVerificationEnabled(false);

        PrinterData printer = getSelectedPrinterData();
        // The port comes from the printer record and must be numeric; a parse failure propagates
        // to sendDataToPrinter as the generic error.
        int port = Integer.parseInt(printer.getport());

        if (isCanceled)
            return;

        // 接続開始
        FromOwnToMfpInetAddressInfo info = Common
                .getFromOwnToMfpInetAddressInfo(ip);
        // Without an address for the printer on the current network the send ends with the print
        // error before connecting.
        if (info.getMfpAddress() == null) {
            mResultMsg = getString(R.string.MSG_PRINT_ERR);
            return;
        }
        mFp.connect(info.getMfpAddress(), port);

        if (isCanceled)
            return;

        // A non-positive connect reply or a failed login leaves the error message set and skips
        // the upload; the caller still disconnects.
        if (!FTPReply.isPositiveCompletion(mFp.getReplyCode())) {
            mResultMsg = getString(R.string.MSG_PRINT_ERR);
            Log.d("---- ERROR ---", "CONNECT ERROR!");
        } else {
            mFp.setSoTimeout(timeout);
            if (!mFp.login(user, password)) {
                // 失敗
                mResultMsg = getString(R.string.MSG_PRINT_ERR);
                Log.d("--------", "LOG-IN ERROR!");
            } else {

                if (isCanceled)
                    return;

                // 接続完了
                // ログインに成功
                updateSendMessage(getString(R.string.MSG_PRINT_FORWARD));

                // ファイルタイプセット
                mFp.setFileType(FTP.BINARY_FILE_TYPE);
                // データ送信タイムアウト設定
                mFp.setDataTimeout(20 * 1000);
                // 転送開始
                FileInputStream istream = new FileInputStream(datapass);
                try {
                    // Uploads in binary mode under the spool file's own name; a false result from
                    // storeFile marks the job failed, and the stream is closed either way.
                    if (!mFp.storeFile(new File(datapass).getName(), istream)) {
                        mResultMsg = getString(R.string.MSG_PRINT_ERR);
                    }
                } finally {
                    try {
                        istream.close();
                    } catch (IOException e) {
                        // 処理なし。
                    }
                }

                // 接続停止
                updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));

                Log.d("--------", "FINISH !!!!");

                // With automatic printer selection enabled, the printer just used is remembered
                // for the current SSID: by id for a list printer, or through
                // setSelectedPrinterByOverNfc when it came from NFC.
                if (mProfile.getisMfpAutoSelect()) {
                    // プリンタ自動選択状態引き継ぎ
                    PrinterDataManager dmanager = new PrinterDataManager(
                            setting);

                    if (mPrinterData != null) {
                        dmanager.setSelectedPrinter(setting, mPrinterData
                                        .getId(),
                                Common.getSsid((WifiManager) getApplicationContext()
                                        .getSystemService(Context.WIFI_SERVICE)));
                    } else {
                        // mPrinterDataがnullの場合の処理
                        dmanager.setSelectedPrinterByOverNfc(setting,
                                Common.getSsid((WifiManager) getApplicationContext()
                                        .getSystemService(Context.WIFI_SERVICE)));
                    }
                }

            }
        }
    }

    /**
     * プリンタにデータを送信する。（RAW）
     *
     * @param ip
     *            IPアドレス
     * @param datapass
     *            データファイルパス。
     * @throws Exception
     *             例外。
     */
    private void sendDataToPrinterRAW(final String ip, final String datapass)
            throws Exception {
        // The transfer message hides the cancel button before connecting, so a raw send cannot be
        // cancelled from the dialog.
        updateSendMessage(getString(R.string.MSG_PRINT_FORWARD));

        SharedPreferences setting = this.getSharedPreferences(
                "SharpdeskM", Context.MODE_PRIVATE);

        ProfileData mProfile = new ProfileData(setting, this
                .getString(R.string.profilesearch1st));

        PrinterData printer = getSelectedPrinterData();
        String prt = printer.getrawport();
        // The raw port is a separate field of the printer record and must be numeric.
        int port = Integer.parseInt(prt);

        // 接続開始
        FromOwnToMfpInetAddressInfo info = Common
                .getFromOwnToMfpInetAddressInfo(ip);
        if (info.getMfpAddress() == null) {
            // No address ends the send with an IOException, which sendDataToPrinter reports as the
            // generic print error.
            throw new IOException("タイムアウトしました。");
        }

        // 接続;
        mNioChannel = SocketChannel.open(new InetSocketAddress(info
                .getMfpAddress(), port));
        // The channel is non-blocking and registered for writes, so each chunk waits on the
        // selector with the profile timeout. Example: a timeout of 30 seconds gives select(30000);
        // a printer that accepts nothing for that long ends the send with an IOException.
        mNioChannel.configureBlocking(false);
        Selector selector = Selector.open();
        mNioChannel.register(selector, SelectionKey.OP_WRITE);
        // データ送信
        int len;
        // The file is read in 32-byte chunks and one write is issued per chunk.
        int readingUnit = 32;
        byte[] buf = new byte[readingUnit];
        FileInputStream istream = new FileInputStream(datapass);
        try {
            while ((len = istream.read(buf)) != -1) {
                if (selector.select(mProfile.getsendJobTimeout() * 1000) <= 0) {
                    // タイムアウト
                    throw new IOException("タイムアウトしました。");
                }
                // 送信
                Iterator<SelectionKey> iter = selector.selectedKeys()
                        .iterator();
                // The first writable, valid key receives the chunk; a selection that holds no such
                // key raises an exception.
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    iter.remove();
                    if (key.isWritable() && key.isValid()) {
                        SocketChannel channel = (SocketChannel) key.channel();
                        channel.write(ByteBuffer.wrap(buf, 0, len));
                        break;
                    }
                    // 送信できない場合は次のキーで判断する
                    if (!iter.hasNext()) {
                        throw new Exception("不正な状態です。");
                    }
                }
            }
        } finally {
            try {
                istream.close();
            } catch (IOException e) {
                // 処理なし。
            }
            try {
                selector.close();
            } catch (IOException e) {
                // 処理なし。
            }
        }

        // 接続停止
        updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));

        // Same printer remembering as in the FTP send, run after the raw transfer completes.
        if (mProfile.getisMfpAutoSelect()) {
            // プリンタ自動選択状態引き継ぎ
            PrinterDataManager dmanager = new PrinterDataManager(setting);

            if (mPrinterData != null) {
                dmanager.setSelectedPrinter(setting, mPrinterData.getId(),
                        Common.getSsid((WifiManager) getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE)));
            } else {
                // mPrinterDataがnullの場合の処理
                dmanager.setSelectedPrinterByOverNfc(setting, Common
                        .getSsid((WifiManager) getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE)));
            }
        }
    }

    /**
     * プログレスダイアログのメッセージを設定。
     *
     * @param msg
     *            表示文字列。
     */
    private void updateMessage(final String msg) {
        // プログレスダイアログへメッセージセット
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setMessage(msg);
            }
        });
        // The one-second sleep runs on the calling thread, so each status change delays the job by
        // a second; called from the UI thread it would block the screen.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // 処理なし
        }
    }

    /**
     * プログレスダイアログのメッセージを設定。
     */
    private void updateMessageDisconnectable() {
        // Shows the waiting text and makes the cancel button visible again after the SNMP or wait
        // phase hid it; the call then sleeps one second.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
                mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setVisibility(View.VISIBLE);
            }
        });
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // 処理なし
        }
    }

    /**
     * プログレスダイアログのボタン非表示。<br>
     *
     */
    private void invisibleProgressDialogCancel() {
        // Hides the cancel button once the SNMP or wait phase ends, then pauses 100 ms on the
        // calling thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setVisibility(View.INVISIBLE);
            }
        });
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // 処理なし
        }
    }

    /**
     * プログレスダイアログのメッセージを設定。
     *
     * @param msg
     *            表示文字列。
     */
    private void updateSendMessage(final String msg) {
        // プログレスダイアログへメッセージセット
        mHandler.post(new Runnable() {
            // Once the transfer starts the dialog becomes non-cancelable and loses its cancel
            // button, so isCanceled cannot change for the rest of the job.
            @Override
            public void run() {
                mProgressDialog.setMessage(msg);
                mProgressDialog.setCancelable(false);
                mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setVisibility(View.INVISIBLE);
            }
        });
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // 処理なし
        }
    }

    /**
     * メニュー選択。
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled; it returns as SETTING_PRINT_RETURN, which reloads the
        // printer. Every item is reported as handled.
        switch (item.getItemId()) {
            // 設定画面
            case R.id.PrintPreview5: {
                Intent setting = new Intent(this, SettingMenueActivity.class);
                this.startActivityForResult(setting,
                        SETTING_PRINT_RETURN);
                break;
            }
        }
        return true;
    }

    /**
     * 最大ページ数までの数値文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByMaxPage() {
        // Entries "1" to mPrintMaxPage; createImageView keeps mPrintMaxPage at least 1, so the
        // list has at least one entry.
        String[] aCategoryName = new String[mPrintMaxPage];
        for (int i = 0; i < mPrintMaxPage; i++) {
            aCategoryName[i] = Integer.toString(i + 1);
        }
        return aCategoryName;
    }

    /**
     * 部数設定メニューの文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByNumber() {
        // Fixed copy choices "1" to "99", matching the two-digit limit of direct input.
        String[] aCategoryName = new String[99];
        for (int i = 0; i < 99; i++) {
            aCategoryName[i] = Integer.toString(i + 1);
        }
        return aCategoryName;
    }

    /**
     * 片面／両面設定メニューの文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableBySide() {
        // Three side choices; the binding tables offer three, two or one edge for indices 0, 1 and
        // any other value.
        String[] values = new String[] {
                getString(R.string.preview_print_type1),
                getString(R.string.preview_print_type2),
                getString(R.string.preview_print_type3) };

        return values;
    }

    /**
     * カラーモード設定メニューの文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByColorMode() {
        // Index order 0 auto, 1 full colour, 2 black and white, parallel to
        // stringTableByColorModePJL; stringTableByColorModeNoAuto drops entry 0, so its indices
        // are one lower.
        String[] values = new String[] {
                getString(R.string.preview_print_colormode1),
                getString(R.string.preview_print_colormode2),
                getString(R.string.preview_print_colormode3) };

        return values;
    }

    /**
     * カラーモード設定 自動以外のメニューの文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByColorModeNoAuto() {
        String[] values = new String[] {
                getString(R.string.preview_print_colormode2),
                getString(R.string.preview_print_colormode3) };

        return values;
    }

    /**
     * カラーモード設定PJL文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByColorModePJL() {
        // PJL values in the same order as the display table, indexed by mColorMode.
        String[] values = new String[] {
                "AUTO",
                "COLOR",
                "BW" };

        return values;
    }

    /**
     * 用紙サイズ設定メニューの文字列生成。
     *
     * @return 文字列の配列
     */
    private String[] stringTableByPaperSize() {
        // 23 sizes in the same order as stringTableByPaperSizePJL; the index sets in isEnvelope,
        // isPostCard and the staple and punch checks refer to this order, for example 7 is LETTER
        // and 18 JPOST.
        String[] values = new String[] {
                getString(R.string.preview_print_papersize_A3WIDE),
                getString(R.string.preview_print_papersize_A3),
                getString(R.string.preview_print_papersize_A4),
                getString(R.string.preview_print_papersize_A5),
                getString(R.string.preview_print_papersize_B4),
                getString(R.string.preview_print_papersize_B5),
                getString(R.string.preview_print_papersize_LEDGER),
                getString(R.string.preview_print_papersize_LETTER),
                getString(R.string.preview_print_papersize_LEGAL),
                getString(R.string.preview_print_papersize_EXECUTIVE),
                getString(R.string.preview_print_papersize_INVOICE),
                getString(R.string.preview_print_papersize_FOOLSCAP),
                getString(R.string.preview_print_papersize_8k),
                getString(R.string.preview_print_papersize_16k),
                getString(R.string.preview_print_papersize_DL),
                getString(R.string.preview_print_papersize_C5),
                getString(R.string.preview_print_papersize_com10),
                getString(R.string.preview_print_papersize_MONARCH),
                getString(R.string.preview_print_papersize_JPOST),
                getString(R.string.preview_print_papersize_KAKUGATA2),
                getString(R.string.preview_print_papersize_CHOKEI3),
                getString(R.string.preview_print_papersize_YOKEI2),
                getString(R.string.preview_print_papersize_YOKEI4)
        };

        return values;
    }

	/**
	 * PaperSizePJL設定値文字列テーブル.
	 * @return PaperSizePJL設定値文字列テーブル
	 */
	private String[] stringTableByPaperSizePJL() {
		// Parallel PJL names; setDefaultPaperSizeIndex searches this table for LETTER or A4.
		return new String[] { 
				"A3WIDE", "A3", "A4", "A5",							                         //0,1,2,3
				"B4", "JISB5", "LEDGER", "LETTER",					                         //4,5,6,7
				"LEGAL", "EXECUTIVE", "INVOICE", "FOOLSCAP",		                         //8,9,10,11
				"CHINESE8K", "CHINESE16K", "DL", "C5",				                         //12,13,14,15
				"COM10", "MONARCH", "JPOST", "KAKUGATA2",			                         //16,17,18,19
				"CHOKEI3", "YOKEI2", "YOKEI4"                                          //20,21,22
		         };
		
    }
	
	/**
	 * 現在の用紙サイズと用紙種別から、両面印刷が可能かを判断する
	 */
	private boolean isEnabledSide() {
		// Duplex needs both a duplex-capable size and a duplex-capable media type.
		return isEnabledSideByPaperSize(mPaperSize) && isEnabledSideByMediaType(mMediaType);
	}
    /**
     * 用紙サイズのインデックスから、両面印刷が可能かを判断する
     * @param paperIndex
     */
    private boolean isEnabledSideByPaperSize(final int paperIndex) {
    	// Duplex is excluded for size 0 (A3WIDE), 9 (EXECUTIVE), the envelope sizes and the
    	// postcard size.
    	return paperIndex != 0
    			&& paperIndex != 9
    			&& !isEnvelope(paperIndex)
    			&& !isPostCard(paperIndex)
    			;
    }
    
    /**
     * 用紙種別のインデックスから、両面印刷が可能かを判断する
     * @param mediaTypeIndex
     */
    private boolean isEnabledSideByMediaType(final int mediaTypeIndex) {
    	// The index is read against the media table of the current paper size, so it must come
    	// from a list built for that size, as in onClickDetailMediaType.
    	final String mediaTypePjlValue = stringTableByMediaTypePJL()[mediaTypeIndex];
    	return isEnabledSideByMediaType(mediaTypePjlValue);
    }
    /**
     * 用紙種別PJL文字列から、両面印刷が可能かを判断する
     * @param mediaTypePjlValue
     */
    private boolean isEnabledSideByMediaType(final String mediaTypePjlValue) {
    	// LABELS, TRANSPARENCY, ENVELOPE and POSTCARD exclude duplex; any other string allows it.
    	return !("LABELS".equals(mediaTypePjlValue)
    			|| "TRANSPARENCY".equals(mediaTypePjlValue)
    			|| "ENVELOPE".equals(mediaTypePjlValue)
    			|| "POSTCARD".equals(mediaTypePjlValue)
    			);
    }
    
    /**
     * NUp設定値文字列テーブル.
     * @return NUp設定値文字列テーブル
     */
    private String[] stringTableByNup() {
    	// Index 0 none, 1 2-up, 2 4-up, matching mNup and the 1, 2 or 4 pages per sheet used in
    	// startPrintTask.
    	String [] nup = {
    			getString(R.string.preview_print_nup_non),
    			getString(R.string.preview_print_nup_2up),
    			getString(R.string.preview_print_nup_4up),
    		};
        return nup;
    }
    
    /**
     * 2up順序設定値文字列テーブル.
     * @return 2up順序設定値文字列テーブル
     */
    private String [] stringTableBy2upSeq() {

    	// Index 1 selects RIGHT_TO_LEFT when the PDF is merged; index 0 selects LEFT_TO_RIGHT.
    	String [] up2 = {
    			getString(R.string.preview_print_2up_lefttoright),
    			getString(R.string.preview_print_2up_righttoleft),
    	};
    	
        return up2;

    }
    
    /**
     * 4up順序設定値文字列テーブル.
     * @return 4up順序設定値文字列テーブル
     */
    private String [] stringTableBy4upSeq() {

    	// Order matches the m4upSeq mapping in startPrintTask: 0 upper left to right, 1 upper left
    	// to bottom, 2 upper right to left, 3 upper right to bottom.
    	String [] up4 = {
    			getString(R.string.preview_print_4up_upperlefttoright),
    			getString(R.string.preview_print_4up_upperlefttobottom),
    			getString(R.string.preview_print_4up_upperrighttoleft),
    			getString(R.string.preview_print_4up_upperrighttobottom),
    	};
    	
        return up4;

    }
    
    /**
     * MediaType設定値文字列のインデックスを返却する.
     * @return MediaType設定値文字列のインデックス
     */
    private int getMediaTypeIndex() {
    	
	    // Linear search of the PJL table for the current paper size; -1 when mMediaType is not
	    // offered for that size, such as ENVELOPE after switching to A4, and the paper-size
	    // handler uses that to reset the value.
	    String[] mediaTypeList = stringTableByMediaTypePJL(); 
	    
	    int i = 0;
	    int index = -1;
	    for (String media: mediaTypeList) {
	    	if (mMediaType.equals(media)) {
	    		index  = i;
	    		break;
	    	} 
	    	i++;
	    }
	    
	    return index;
    }
    
	/**
	 * MediaType表示設定値文字列取得.
	 * @return MediaType表示設定値文字列
	 */
    private String getMediaTypeDisplayValue() {
    	
    	// Precondition: mMediaType is present in the current table, which the paper-size handler
    	// ensures; the index from the PJL table is used in the display table, which has the same
    	// length and order.
    	final int index = getMediaTypeIndex();
    	
    	final String[] values = stringTableByMediaType();
    	
    	return values[index];
    }
    
	/**
	 * MediaType設定値文字列テーブル.
	 * @return MediaType設定値文字列テーブル
	 */
    private String[] stringTableByMediaType() {
    	// Ten common types, plus ENVELOPE or POSTCARD as entry 10 for those paper sizes, parallel
    	// to stringTableByMediaTypePJL.
    	String [] mMediaType;
    	
    	// 用紙サイズが封筒、ハガキの場合は封筒またはハガキの項目を追加する。
    	if(isEnvelope(mPaperSize) || isPostCard(mPaperSize)) {
    		
    		mMediaType = new String[ 11 ];
    	}
    	else {
    		mMediaType = new String[ 10 ];
    	}

    	mMediaType[0] = getString( R.string.preview_print_mediatype_defaultmediatype );
    	mMediaType[1] = getString( R.string.preview_print_mediatype_plain );
    	mMediaType[2] = getString( R.string.preview_print_mediatype_letterhead );
    	mMediaType[3] = getString( R.string.preview_print_mediatype_preprinted );
    	mMediaType[4] = getString( R.string.preview_print_mediatype_prepunched );
    	mMediaType[5] = getString( R.string.preview_print_mediatype_recycled );
    	mMediaType[6] = getString( R.string.preview_print_mediatype_color );
        mMediaType[7] = getString( R.string.preview_print_mediatype_labels );
        mMediaType[8] = getString( R.string.preview_print_mediatype_bond );
        mMediaType[9] = getString( R.string.preview_print_mediatype_transparency );
       
        if( isEnvelope(mPaperSize) ) {
        	mMediaType[10] = getString( R.string.preview_print_mediatype_envelope );
        }
        else if( isPostCard(mPaperSize)) {
        	mMediaType[10] = getString( R.string.preview_print_mediatype_postcard );
        }

        return mMediaType;
    }
    
	/**
	 * MediaTypePJL設定値文字列テーブル.
	 * @return MediaTypePJL設定値文字列テーブル
	 */
    private String[] stringTableByMediaTypePJL() {
    	// Same length rule as the display table, so an index valid in one is valid in the other.
    	String [] mMediaTypePJL;
    	
    	// 用紙サイズが封筒、ハガキの場合は封筒またはハガキの項目を追加する。
    	if(isEnvelope(mPaperSize) || isPostCard(mPaperSize)) {
    		
    		mMediaTypePJL = new String[ 11 ];
    	}
    	else {
    		mMediaTypePJL = new String[ 10 ];
    	}

    	mMediaTypePJL[0] = "DEFAULTMEDIATYPE";
    	mMediaTypePJL[1] = "PLAIN";
    	mMediaTypePJL[2] = "LETTERHEAD";
    	mMediaTypePJL[3] = "PREPRINTED";
    	mMediaTypePJL[4] = "PREPUNCHED";
    	mMediaTypePJL[5] = "RECYCLED";
    	mMediaTypePJL[6] = "COLOR";
        mMediaTypePJL[7] = "LABELS";
        mMediaTypePJL[8] = "BOND";
        mMediaTypePJL[9] = "TRANSPARENCY";
       
        if( isEnvelope(mPaperSize) ) {
        	mMediaTypePJL[10] = "ENVELOPE";
        }
        else if( isPostCard(mPaperSize)) {
        	mMediaTypePJL[10] = "POSTCARD";
        }

        return mMediaTypePJL;
    }

    /**
     * Binding設定値文字列のインデックスを返却する.
     * @return Binding設定値文字列のインデックス
     */
    private int getBindingIndex() {
    	
	    // -1 when mBinding is not among the edges the current side allows; the side handler and
	    // the capability check use that to reset it to the first edge.
	    String[] bindingList = stringTableByBindingPJL(); 
	    
	    int i = 0;
	    int index = -1;
	    for (String bind: bindingList) {
	    	if (mBinding.equals(bind)) {
	    		index  = i;
	    		break;
	    	} 
	    	i++;
	    }
	    
	    return index;
    }
    
	/**
	 * Binding表示設定値文字列取得.
	 * @return Binding表示設定値文字列
	 */
    private String getBindingDisplayValue() {
		// Needs getBindingIndex() to be non-negative; the display and PJL binding tables are built
		// from the same mPrintSide branches, so the index carries over.
		final int index = getBindingIndex();
		final String[] values = stringTableByBinding();
		return values[index];
    }
    
	/**
	 * Binding設定値文字列テーブル.<br>
     * mPrintSideにより項目が変わる<br>
	 * @return Binding設定値文字列テーブル
	 */
    private String[] stringTableByBinding() {

    	// Side 0 offers left, right and upper edges; side 1 left and right; any other side value
    	// only the upper edge.
    	String [] mBindingList;
    	if ( mPrintSide == 0 ) {
    		mBindingList = new String[3];
    	}
    	else if ( mPrintSide == 1 ) {
    		mBindingList = new String[2];
    	}
    	else {
    		mBindingList = new String[1];
    	}

    	if ( mPrintSide == 0 ) {
       	 mBindingList[0] = getString( R.string.preview_print_binding_left );
     	 mBindingList[1] = getString( R.string.preview_print_binding_right );
    	 mBindingList[2] = getString( R.string.preview_print_binding_upper );

    	}
    	else if ( mPrintSide == 1 ) {
         	 mBindingList[0] = getString( R.string.preview_print_binding_left );
       	 mBindingList[1] = getString( R.string.preview_print_binding_right );

    	}
    	else {
       	 mBindingList[0] = getString( R.string.preview_print_binding_upper );
    	}
         return mBindingList;
    }
    
	/**
	 * BindingPJL設定値文字列テーブル.<br>
     * mPrintSideにより項目が変わる<br>
	 * @return BindingPJL設定値文字列テーブル
	 */
    private String[] stringTableByBindingPJL() {

    	// PJL twin of stringTableByBinding; its branches must stay identical so the indices agree.
    	String [] mBindingList;
    	
    	if ( mPrintSide == 0 ) {
    		mBindingList = new String[3];
    	}
    	else if ( mPrintSide == 1 ) {
    		mBindingList = new String[2];
    	}
    	else {
    		mBindingList = new String[1];
    	}

    	if ( mPrintSide == 0 ) {
         	 mBindingList[0] = "LEFTEDGE";
       	 mBindingList[1] = "RIGHTEDGE";
      	 mBindingList[2] = "UPPEREDGE";

    	}
    	else if ( mPrintSide == 1 ) {
           	 mBindingList[0] = "LEFTEDGE";
         	 mBindingList[1] = "RIGHTEDGE";

    	}
    	else {
         	 mBindingList[0] = "UPPEREDGE";
    	}
         return mBindingList;
    }
    
    /**
     * Staple設定値文字列のインデックスを返却する.
     * @return Staple設定値文字列のインデックス
     */
    private int getStapleIndex() {
    	// -1 when mStaple is no longer offered, for example after a capability check finds no
    	// stapler; the check then resets it to STAPLENO.
    	final String[] list = stringTableByStaplePJL(); 
	    
	    int i = 0;
	    int index = -1;
	    for (String media: list) {
	    	if (mStaple.equals(media)) {
	    		index  = i;
	    		break;
	    	} 
	    	i++;
	    }
	    return index;
    }
    
	/**
	 * Staple表示設定値文字列取得.
	 * @return Staple表示設定値文字列
	 */
    private String getStapleDisplayValue() {
    	
    	// Needs getStapleIndex() to be non-negative; the display and PJL staple tables share their
    	// branches.
    	final int index = getStapleIndex();
    	final String[] values = stringTableByStaple();
    	return values[index];
	    
    }
    
	/**
	 * Staple設定値文字列テーブル.<br>
     * ステープル機能の有無と用紙サイズにより項目が変わる<br>
	 * @return Staple設定値文字列テーブル
	 */
    private String[] stringTableByStaple() {

    	// Entry 0 is none. One- and two-point staples need the single capability and a size in
    	// isEnabledStaple12ByPaperSize, two-point also the dual one; stapleless needs its
    	// capability and size and comes last. Example: all three on A4 give none, one, two,
    	// stapleless; only stapleless on size 12 gives none, stapleless.
    	String [] mStapleList;
    	
        if ( isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {

        	if(isExistsStapleDual) {
        		
        		if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
        			mStapleList = new String[4];
        			mStapleList[3] = getString( R.string.preview_print_staple_stapleless );
        		}
        		else {
        			mStapleList = new String[3];
        		}
        		mStapleList[2] = getString( R.string.preview_print_staple_two );
        	}
        	else {
        		if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
        			mStapleList = new String[3];
        			mStapleList[2] = getString( R.string.preview_print_staple_stapleless );
        		}
        		else{
        			mStapleList = new String[2];
        		}
        	}
        	mStapleList[1] = getString( R.string.preview_print_staple_one );
		} else if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
			mStapleList = new String[2];
			mStapleList[1] = getString( R.string.preview_print_staple_stapleless );
		}
		else {
			mStapleList = new String[1];
		}
        mStapleList[0] = getString( R.string.preview_print_staple_none );

        return mStapleList;
    }
    
	/**
	 * StaplePJL設定値文字列テーブル.<br>
     * ステープル機能の有無と用紙サイズにより項目が変わる<br>
	 * @return StaplePJL設定値文字列テーブル
	 */
    private String[] stringTableByStaplePJL() {

    	// Same branches as the display table, giving STAPLENO, STAPLELEFT, STAPLEBOTH and
    	// STAPLELESS in matching positions.
    	String [] mStapleListPJL;
    	
        if ( isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {

        	if(isExistsStapleDual) {
        		
        		if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
        			mStapleListPJL = new String[4];
        			mStapleListPJL[3] = "STAPLELESS";
        		}
        		else {
        			mStapleListPJL = new String[3];
        		}
        		mStapleListPJL[2] = "STAPLEBOTH";
        	}
        	else {
        		if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
        			mStapleListPJL = new String[3];
        			mStapleListPJL[2] = "STAPLELESS";
        		}
        		else{
        			mStapleListPJL = new String[2];
        		}
        	}
        	mStapleListPJL[1] = "STAPLELEFT";
		} else if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
			mStapleListPJL = new String[2];
			mStapleListPJL[1] = "STAPLELESS";
		}
		else {
			mStapleListPJL = new String[1];
		}
        mStapleListPJL[0] = "STAPLENO";

        return mStapleListPJL;
    }
    
    /**
     * ステープルの選択可否をチェックする
     */
    private boolean isEnabledStaple() {
    	
    	// A table holding only STAPLENO leaves nothing to choose; otherwise the current media type
    	// must allow stapling.
    	if(stringTableByStaplePJL().length == 1) {
    		 return false;
    	}
    	
    	if (!isEnabledStapleByMediaType(mMediaType)) {
    		return false;
    	}
    	return true;
    }
    /**
     * 用紙種別のインデックスから、ステープルが可能かを判断する
     * @param mediaTypeIndex
     */
    private boolean isEnabledStapleByMediaType(final int mediaTypeIndex) {
    	// The index is read against the current paper size's media table, as in the duplex check.
    	final String mediaTypePjlValue = stringTableByMediaTypePJL()[mediaTypeIndex];
    	return isEnabledStapleByMediaType(mediaTypePjlValue);
    }
    /**
     * 用紙種別PJL文字列から、ステープルが可能かを判断する
     * @param mediaTypePjlValue
     */
    private boolean isEnabledStapleByMediaType(final String mediaTypePjlValue) {
    	// LABELS, BOND, TRANSPARENCY, ENVELOPE and POSTCARD exclude stapling.
    	return !("LABELS".equals(mediaTypePjlValue)
    			|| "BOND".equals(mediaTypePjlValue)
    			|| "TRANSPARENCY".equals(mediaTypePjlValue)
    			|| "ENVELOPE".equals(mediaTypePjlValue)
    			|| "POSTCARD".equals(mediaTypePjlValue)
    			);
    }
    
    /**
     * Punch設定値文字列のインデックスを返却する.
     * @return Punch設定値文字列のインデックス
     */
    private int getPunchIndex() {
    	
	    // -1 when mPunch is not offered for the current capabilities and size; the capability
	    // check then resets it to NONE.
	    String[] list = stringTableByPunchPJL(); 
	    
	    int i = 0;
	    int index = -1;
	    for (String media: list) {
	    	if (mPunch.equals(media)) {
	    		index  = i;
	    		break;
	    	} 
	    	i++;
	    }
	    
	    return index;
    }
    /**
     * Punch表示設定値文字列取得
     * @return Punch表示設定値文字列
     */
    private String getPunchDisplayValue() {
    	// Needs getPunchIndex() to be non-negative; both punch tables add entries under the same
    	// conditions.
    	final int index = getPunchIndex();
    	final String[] values = stringTableByPunch();
    	return values[index];
    }
    
    /**
     * Punch設定値文字列テーブル.<br>
     * パンチ機能の有無と用紙サイズにより項目が変わる<br>
     * @return Punch設定値文字列テーブル
     */
    private String[] stringTableByPunch() {

    	// Entry 0 is none; hole patterns follow in the fixed order two, three, four, four-wide,
    	// each only if the printer reported it and the size allows punching. Example: 2- and
    	// 4-hole units on LETTER give none, two, four.
    	List<String> mPunchList = new ArrayList();

    	mPunchList.add(getString( R.string.preview_print_punch_none ));
 	
    	if(isEnabledPunchByPaperSize(mPaperSize)) {
         	if(isExistsPunch2Holes) {
           	mPunchList.add(getString( R.string.preview_print_punch_two ));
        	}
         	if(isExistsPunch3Holes) {
           	mPunchList.add(getString( R.string.preview_print_punch_three ));
        	}

         	if(isExistsPunch4Holes) {
           	mPunchList.add(getString( R.string.preview_print_punch_four ));
        	}
         	if(isExistsPunch4HolesWide) {
           	mPunchList.add(getString( R.string.preview_print_punch_fourwide ));
        	}
    	}
    	
    	String[] returnList = new String[mPunchList.size()];
    	
    	for(int i = 0; i < mPunchList.size();i++){
    		returnList[i] = mPunchList.get(i);
    	}
    	
    	return returnList;
    	
    }
    
    /**
     * PunchPJL設定値文字列テーブル.<br>
     * パンチ機能の有無と用紙サイズにより項目が変わる<br>
     * @return PunchPJL設定値文字列テーブル
     */
    private String[] stringTableByPunchPJL() {
    	
    	// PJL twin with NONE, TWO, THREE, FOUR and FOURWIDE under the same conditions.
    	List<String> mPunchList = new ArrayList();

    	mPunchList.add("NONE");
 	
    	if(isEnabledPunchByPaperSize(mPaperSize)) {
         	if(isExistsPunch2Holes) {
        		mPunchList.add("TWO");
        	}
         	if(isExistsPunch3Holes) {
        		mPunchList.add("THREE");
        	}

         	if(isExistsPunch4Holes) {
        		mPunchList.add("FOUR");
        	}
         	if(isExistsPunch4HolesWide) {
        		mPunchList.add("FOURWIDE");
        	}
    	}
    	
    	String[] returnList = new String[mPunchList.size()];
    	
    	for(int i = 0; i < mPunchList.size();i++){
    		returnList[i] = mPunchList.get(i);
    	}
    	
    	return returnList;
    }
    
    /**
     * パンチの選択可否をチェックする
     */
    private boolean isEnabledPunch() {
    	
    	// A table holding only NONE leaves nothing to choose; otherwise the current media type
    	// must allow punching.
    	if(stringTableByPunchPJL().length == 1) {
    		 return false;
    	}

    	if (!isEnabledPunchByMediaType(mMediaType)) {
    		return false;
    	}
    	return true;
    }
    /**
     * 用紙種別のインデックスから、パンチが可能かを判断する
     * @param mediaTypeIndex
     */
    private boolean isEnabledPunchByMediaType(final int mediaTypeIndex) {
    	// The index is read against the current paper size's media table.
    	final String mediaTypePjlValue = stringTableByMediaTypePJL()[mediaTypeIndex];
    	return isEnabledPunchByMediaType(mediaTypePjlValue);
    }
    /**
     * 用紙種別PJL文字列から、パンチが可能かを判断する
     * @param mediaTypePjlValue
     */
    private boolean isEnabledPunchByMediaType(final String mediaTypePjlValue) {
    	// PREPUNCHED, LABELS, TRANSPARENCY, ENVELOPE and POSTCARD exclude punching.
    	return !("PREPUNCHED".equals(mediaTypePjlValue)
    			|| "LABELS".equals(mediaTypePjlValue)
    			|| "TRANSPARENCY".equals(mediaTypePjlValue)
    			|| "ENVELOPE".equals(mediaTypePjlValue)
    			|| "POSTCARD".equals(mediaTypePjlValue)
    			);
    }
    /**
     * ロケールに応じて既定の用紙サイズ(LETTERまたはA4)を設定する
     */
    private void setDefaultPaperSizeIndex() {
	    // The locale must equal Locale.US, Locale.CANADA or Locale.CANADA_FRENCH exactly to get
	    // LETTER (index 7); every other locale, including other English ones, gets A4 (index 2). A
	    // name missing from the table would leave index 0.
	    String [] paperSizePJLList = stringTableByPaperSizePJL();
	    String paperSize = null;
	    Locale locale = Locale.getDefault();
		if (Locale.US.equals(locale) || Locale.CANADA.equals(locale) || Locale.CANADA_FRENCH.equals(locale)){
			paperSize = "LETTER";
		}else{
			paperSize = "A4";
		}
	    
	    int i = 0;
	    mPaperSize = 0;
	    for (String paper: paperSizePJLList) {
	    	if (paperSize.equals(paper)) {
	    		mPaperSize = i;
	    		break;
	    	} 
	    	i++;
	    }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {		
    	    	// Central result handler; wifiStateReceiver also calls it directly with
    	    	// WIFI_SETTING and null data.
    	    	switch (requestCode) {
    	    	case SETTING_PRINT_RETURN:
    	    		// 前のスレッドが走っていた場合は終了させておく
    	    		this.cancelLastThreadSession();

    	    		// Cancels the running capability check, reloads the selection without an alert
    	    		// and starts a new check for whatever printer results.
    	    		final PrinterData beforePrinterData = this.getSelectedPrinterData();
    	    		
    	    		this.getPrinterData(true, false);	// ダイアログは表示しない
    	    		this.updatePrinterDataByMfpCapable();
    	    		final PrinterData afterPrinterData = this.getSelectedPrinterData();
    	    		
    	    		// The dialog opens only when a printer was selected before the reload and none
    	    		// is selected after it. If none was selected before, nothing is shown. The
    	    		// dialog's result comes back as REQUEST_NFC_DIALOG.
    	    		if (beforePrinterData != null && afterPrinterData == null) {
    	    			// プリンターが０件になったので、NFC接続ダイアログを表示する
    	    			int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT
    	    				| NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
    	    			
    	    			
    	    	    	// 接続選択ダイアログを表示
    	    	    	Intent intent2 = new Intent(SplitBasePrintPreviewActivity.this, NfcConnectionDialogActivity.class);
    	    	    	intent2.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
    	    	    	startActivityForResult(intent2, REQUEST_NFC_DIALOG);
    	    		}
    	    		break;
    	    	case WIFI_SETTING:
    	    	{
    	    		// Wi-Fi設定画面からの戻り: SSID表示を更新する
    	    		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    	            // The label shows the SSID; with none, Common.checkWifiConnect decides between
    	            // the connected and not-connected texts. updateAllButton applies the same
    	            // rule.
    	            String SSID = Common.getSsid(wifiManager);
    	            Button btn = (Button) findViewById(R.id.PrintPreview12);
    	            if(SSID != null && SSID.length() != 0){
    	                btn.setText(SSID);
    	            } else {
    	                if(Common.checkWifiConnect(wifiManager)) {
    	                    btn.setText(R.string.preview_print_ssid_connection);
    	                } else {
    	                    btn.setText(R.string.preview_print_ssid_noconnection);
    	                }
    	            }
    	    		break;
    	    	}
    	    	case REQUEST_DELETE:
    	    	{
    	    		// プレビュー画面の生成
    	    		URI uri = super.getUri(data);
    	    		if (uri == null) return;
    	    		mFilePath = super.getFilePath(data);
    	    		createImageView(mFilePath, false);

    	    		if(uri.toString().equals("http://www.google.com/"))
    	    			isNewAdd= true;   
    	    	}
	    	    
	    	    break;
	    	    
		    case REQUEST_WEB:
    	    case REQUEST_EMAIL:
    	    {
    	    	// Without RESULT_OK nothing changes, except that a new add started from a received
    	    	// URL closes the screen.
    	    	if (resultCode != RESULT_OK ) {
    	    		if (this.isNewAdd && isUrlReceive) {
						this.finish();
					}

					return;
    	    	}

				// Local copies keep the old flags for the branches below; the fields are cleared
				// before createImageView runs, so it does not apply the defaults on this path.
				boolean isNewAdd = this.isNewAdd;
				boolean isNewAddFirst = this.isNewAddFirst;
				this.isNewAdd = false;
				this.isNewAddFirst = false;
				
				if(requestCode == REQUEST_EMAIL &&  ReceiveMailWrapper.getInstance().getIsHtmlMail()){
					includeHtmlMail = true;
				}

			// プレビュー画面の生成
    	    	mFilePath = super.getFilePath(data);
    	    	// A result without a file closes the screen.
    	    	if (mFilePath == null) {
    	    		finish();
    	    		return;
    	    	}
    	    	createImageView(mFilePath, false);

	    		// The preview image becomes clickable once pages exist, opening the full-screen
	    		// preview.
	    		ImageView image = (ImageView)findViewById(R.id.image);
	    		image.setOnClickListener(this);
    	    	
    	    	
	    		// 印刷用プリンター情報設定
	    		if (isNewAddFirst) {
	    			// NFCによるプリンタ登録を制限
	    			SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
	    			PrinterDataManager pdm = new PrinterDataManager(sp);
	    			 WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	    			// When the selected printer for the current SSID was chosen by NFC, the
	    			// connection dialog, with MENUSELECT_NEED_MFP, decides the printer and returns
	    			// as REQUEST_NFC_WEBEMAIL_FIRST. Otherwise the MFP capabilities are updated at once.
	    			if (pdm.getSelectedPrinterIsPrintByNfc(sp, Common.getSsid(wifiManager))) {
	    				// NFCで選択されたプリンターが選択中の場合はNFC接続ダイアログを表示
		    			int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT
		    				| NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG
		    				| NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
	    				
		    	    	// 接続選択ダイアログを表示
		    	    	Intent intent2 = new Intent(SplitBasePrintPreviewActivity.this, NfcConnectionDialogActivity.class);
		    	    	intent2.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
		    	    	startActivityForResult(intent2, REQUEST_NFC_WEBEMAIL_FIRST);
	    			} else {
	    				this.updatePrinterDataByMfpCapable();
	    			}
	    		}else if(isNewAdd){
        				this.updatePrinterDataByMfpCapable();
	    		}
    	    	break;
    	    }
    	    
    	    case REQUEST_NFC_WEBEMAIL_FIRST:
    	    case REQUEST_NFC_DIALOG:
    	    {
    	    	// MFPダイアログの戻り
    	    	// プリンタ選択か確認する
    	    	if (resultCode == RESULT_OK) {
    	    		// 選択されているか判定
    	    		int resultType = data.getIntExtra(NfcConnectionDialogActivity.EXTRA_RETURNTYPE, NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID);
    	    		// RETURNTYPE_SELECTEDID, also the default when the extra is absent, carries a
    	    		// stored printer id; only the key is kept and getPrinterData resolves it. Any
    	    		// other type carries full printer data from NFC.
    	    		if (resultType == NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID) {
    	    			// id選択の場合は、保持しているデータを設定する
    	    			String id = data.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID);
    	    			
    	    			this.mPrinterPrimaryKey = id;
    	    			mNfcPrinterData = null;	// NFCは無視
    	    		} else {
    	    			ParcelablePrinterData parcelable = data.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA);
    	    			PrinterData printerData = parcelable.toPrinterData();

    	    			setSelectedPrinterDataByNfc(printerData);
    	    			
    	    			/*
    	    			 * NFC接続の場合はPrinterDataManagerへある場合は更新する
    	    			 * ない場合は追加する
    	    			 */
    	    			SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
    					PrinterDataManager pdm = new PrinterDataManager(sp);
    					// NFC data is merged into the stored list by id: unknown ids are added;
    					// known ones get the new address and capability flags while name, location
    					// and remarks are kept, nulls becoming empty. update receives index + 1.
    					int index = pdm.getPrinterIndexForKey(printerData.getId());
    					if (index == -1) {
    						// ない場合は追加する
    						pdm.add(sp, printerData);
    					} else {
    						// ある場合は更新する
    						PrinterData oldData = pdm.getPrinterForIndex(index);

    						// オリジナルは保持したい情報は上書きしない
    						String ipAddress = printerData.getipAdd();
    						oldData.setipAdd(ipAddress);
    						
    						if (oldData.getName() == null) {
    							oldData.setName("");
    						}
    						if (oldData.getlocation() == null) {
    							oldData.setlocation("");
    						}
    						if (oldData.getremarks() == null) {
    							oldData.setremarks("");
    						}
    						
    						oldData.setisCapableRemoteScan(printerData.getIsCapableRemoteScan());
    						oldData.setremoteScanPort(printerData.getremoteScanPort());
    						oldData.setisNovaLight(printerData.getIsNovaLight());
    						oldData.setisNetScan(printerData.getIsNetScan());
    						
    						oldData.setisPrintRelease(printerData.getIsPrintRelease());
    						oldData.setisPrintReleaseDataReceive(printerData.getIsPrintReleaseDataReceive());	
    						oldData.setisAlwaysOn(printerData.getIsAlwaysOn());
    						pdm.update(sp, index + 1, oldData);
    					}
    	    		}
    	    	
    	    		// Only the REQUEST_NFC_DIALOG path, reached after the printer list emptied, cancels the
    	    		// previous thread session.
    	    		if (requestCode == REQUEST_NFC_DIALOG) {
    	    			this.cancelLastThreadSession();
    	    		}
    	    	
    	    		// プリンタ再取得
        			getPrinterData(false, false);
        			this.updatePrinterDataByMfpCapable();
    	    	} else if (requestCode != REQUEST_NFC_DIALOG) {
    	    		// キャンセルの場合は画面を閉じる
    	    		setResult(RESULT_CANCELED, getIntent());
    	    		this.finish();
    	    	}
    	    	break;
    	    }
    	}
    }
    
    
    /**
     * Decides which printer the screen uses and refreshes title and controls. isBackground true
     * suppresses the no-printer alert. shouldReturnNfcData true drops the list selection when the
     * printer stored for the current SSID was chosen through NFC; otherwise a held NFC printer
     * wins and the list selection is cleared.
     */
    private void getPrinterData(boolean isBackground, boolean shouldReturnNfcData){
    	
    	// プリンター取得
    	SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
    	PrinterDataManager pdm = new PrinterDataManager(sp);

		
		boolean isReloaded = false;
		if (shouldReturnNfcData && mNfcPrinterData == null) {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			isReloaded = pdm.getSelectedPrinterIsPrintByNfc(sp, Common.getSsid(wifiManager));
			
			if (isReloaded) {
				this.mPrinterData = null;
				this.mPrinterPrimaryKey = "";
				this.mPrinterIndex = -1;
			}
		} else {
			if (mNfcPrinterData != null) {
				this.mPrinterData = null;
				this.mPrinterPrimaryKey = "";
				this.mPrinterIndex = -1;
				isReloaded = true;
			}
		}
		
		// List resolution: keep the current key if it is still in the included list, else fall
		// back to the printer stored as selected for the current SSID. Example: a key removed in
		// settings gives index -1, so the SSID's stored printer is used; if that is missing too,
		// no printer is selected.
		if (!isReloaded) {
			boolean isPrinterDataNull = mPrinterPrimaryKey.equals("");
			if (!(isPrinterDataNull)){
				mPrinterIndex = pdm.getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
				if(-1 == mPrinterIndex){
					isPrinterDataNull = true;
				}
			}

			if (isPrinterDataNull) {
				// 選択されているプリンタ情報を再取得
			    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				PrinterData pd = pdm.getSelectedPrinter(sp, Common.getSsid(wifiManager));
				if (pd == null) {
					mPrinterPrimaryKey = "";
				} else {
					mPrinterPrimaryKey = pd.getId();
				}

				if (!mPrinterPrimaryKey.equals("")) {
					mPrinterIndex = pdm.getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
				} else {
					mPrinterIndex = -1;
				}
			}
			
			// 印刷用プリンター情報設定
			if (mPrinterIndex == -1) {
				mPrinterData = null;
				mPrinterPrimaryKey = "";
			} else {
				mPrinterData = pdm.getPrinterForIndexInclude(mPrinterIndex);
			}
			
		}
		
		PrinterData printerData = getSelectedPrinterData();
		if (printerData != null) {
			// タイトルバーに選択中のプリンター情報を表示する
			String title = createTitleString(printerData, mPrintMaxPageReal);
			setTitle(title);
		} else {
			// プリンタ未選択
    		setTitle(getText(R.string.preview_print_item7));
    		if (!isBackground){
    			Common.showSimpleAlertDialog(R.string.MSG_NO_PRINTER, this);
    		}
		}
		updateAllButton(printerData);
    }

	/**
	 * プリンタ情報を再度取得する
	 */
	void reGetPrinterData() {
		// Refreshes title and controls for the current selection without changing it.
		PrinterData selectedMfp = getSelectedPrinterData();
		if(selectedMfp != null) {
			this.setTitle(createTitleString(selectedMfp, mPrintMaxPageReal));
		} else {
			this.setTitle(getText(R.string.preview_print_item7));
		}

		updateAllButton(selectedMfp);
		
		// 最後に登録されたセッションが能力取得中ならボタンの活性・非活性を判定
		synchronized (threadSessionMap) {
		// A last session whose flag is still false means capabilities are not known yet, so the
		// controls are disabled again until it finishes.
		if (threadSessionMap.size() > 0) {
			UUID key = null;
			for (UUID item : threadSessionMap.keySet()) {
				key = item;
			}
			ThreadSession ts = threadSessionMap.get(key);
			if (ts.getIsCancel() == false) {
				disabledButtonWithoutPrinterWiFi(selectedMfp);
			}
		}
		}
	}
	
	/**
	 * ボタンの表示とプリンタ能力差異の吸収。
	 * @param selectedMfp 選択プリンタ
	 */
	private void updateAllButton(PrinterData selectedMfp) {
		// With no page images the range and N-up rows and the delete button are hidden, and range
		// and N-up reset to all pages and none so they cannot refer to pages that no longer exist.
		if (mPrintMaxPageReal > 0) {
			findViewById(R.id.fraHanni).setVisibility(View.VISIBLE);
			findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
			findViewById(R.id.delimage).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fraHanni).setVisibility(View.GONE);
			findViewById(R.id.fraNup).setVisibility(View.GONE);
			findViewById(R.id.delimage).setVisibility(View.GONE);
			mChoicePrintRange = R.id.rangeinputdialog_rangeall;
			mNup = 0;
		}

		if(selectedMfp != null) {

			// プリンタ選択
			findViewById(R.id.PrintPreview1).setEnabled(mPrintMaxPageReal > 0);
			findViewById(R.id.PrintPreview2).setEnabled(true);

			// 部数変更
			findViewById(R.id.PrintPreview3).setEnabled(true);

			// 両面片面
			findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());

			// 色（カラー/モノクロ）
			final boolean thisIsEmail = (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal());
			// Email without HTML content keeps the colour control disabled, holding the email
			// default set in createImageView.
			if(thisIsEmail && !includeHtmlMail){
				findViewById(R.id.PrintPreview8).setEnabled(false);				
				findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(false);	
				findViewById(R.id.txtColorMode).setEnabled(false);	
			} else {
				findViewById(R.id.PrintPreview8).setEnabled(true);
				findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(true);
				findViewById(R.id.txtColorMode).setEnabled(true);
			}
			
			// 用紙サイズ
			findViewById(R.id.PrintPreview9).setEnabled(true);

			// メディアタイプ
			findViewById(R.id.PrintPreview11).setEnabled(true);
			
			// 保持モード
			findViewById(R.id.PrintPreview13).setEnabled(!getIsPrintRelease(selectedMfp));
			
			// 部単位丁合い
			findViewById(R.id.PrintPreview14).setEnabled(true);
			
			// レイアウト(縮小レイアウト)
			findViewById(R.id.PrintPreview15).setEnabled(true);
			
			// プリントリリース
			findViewById(R.id.PrintPreview16).setEnabled(!mIsRetentionHold);
			
			// 用紙設定
			findViewById(R.id.PrintPreview18).setEnabled(true);

			// プリンタ名ラベル
			findViewById(R.id.txtPrinterName).setEnabled(true);

			// 両面片面
			findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());

			// 保持モードラベル
			findViewById(R.id.txtRetention).setEnabled(!getIsPrintRelease(selectedMfp));

			// プリントリリースラベル
			findViewById(R.id.txtPrintRelease).setEnabled(!mIsRetentionHold);


			
			// はねるマークのENABLE・DISABLE設定
			findViewById(R.id.txtPreviewItem3LowerArrow).setEnabled(true);
			findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());
			findViewById(R.id.txtPreviewItem9LowerArrow).setEnabled(true); // 用紙サイズ
			findViewById(R.id.txtPreviewItem11LowerArrow).setEnabled(true); // メディアタイプ
			// The retention arrow follows getIsPrintRelease and the print-release arrow follows
			// mIsRetentionHold, the same rule as their buttons, so only one of the two can be
			// switched on from the screen.
			findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(!getIsPrintRelease(selectedMfp)); // 保留
			findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(true);//丁合い

			findViewById(R.id.txtPreviewItem15LowerArrow).setEnabled(true);//レイアウト
			findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(!mIsRetentionHold);//プリントリリース
			findViewById(R.id.txtPreviewItem18LowerArrow).setEnabled(true);//用紙設定

			// プリンタ選択
			((Button)findViewById(R.id.PrintPreview2)).setText("\"" + selectedMfp.getnameWithoutPrefix() + "\"");

			// 部数
			((TextView)findViewById(R.id.txtBusuu)).setText(String.format(getString(R.string.preview_print_item3_replace), mPrintCount));

			// 色（カラー/モノクロ）
			((TextView)findViewById(R.id.txtColorMode)).setText(stringTableByColorMode()[mColorMode]);

			// 両面片面
			((TextView)findViewById(R.id.txtRyoumenKatamen)).setText(stringTableBySide()[mPrintSide]);

			// 用紙サイズ
			((TextView)findViewById(R.id.txtYoushiSize)).setText(stringTableByPaperSize()[mPaperSize]);

			// メディアタイプ
			((TextView)findViewById(R.id.txtMediaType)).setText(getMediaTypeDisplayValue());

			// 印刷範囲
			if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
				((TextView)findViewById(R.id.txtHanni)).setText(getString(R.string.rangeinputdialog_rangeall));
			} else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
				((TextView)findViewById(R.id.txtHanni)).setText(mPrintRangeFrom + "-" + mPrintRangeTo);
			} else {
				((TextView)findViewById(R.id.txtHanni)).setText(mPrintRangeDirect);
			}

			// レイアウト
			((TextView)findViewById(R.id.txtNup)).setText(stringTableByNup()[mNup]);
				

			
			// 保持モード
			if(mIsRetentionHold) {
				((TextView)findViewById(R.id.txtRetention)).setText(
												getString(R.string.preview_print_retention_hold));
			} else {
				((TextView)findViewById(R.id.txtRetention)).setText(
												getString(R.string.preview_print_retention_nothold));
			}

			// プリントリリース設定
			if(mIsPrintRelease) {
				((TextView)findViewById(R.id.txtPrintRelease)).setText(
						getString(R.string.preview_print_printrelease_on));
			} else {
				((TextView)findViewById(R.id.txtPrintRelease)).setText(
						getString(R.string.preview_print_printrelease_off));
			}

			// 仕上げ
			if("STAPLENO".equals(mStaple) == true && "NONE".equals(mPunch) == true) {
				// Disabled
				((TextView)findViewById(R.id.txtCompletion)).setText(
						getString(R.string.preview_print_completion_disabled));
			} else if ("STAPLENO".equals(mStaple) == false && "NONE".equals(mPunch) == true) {
				// Staple
				((TextView)findViewById(R.id.txtCompletion)).setText(
						getString(R.string.preview_print_completion_staple));				
			} else if ("STAPLENO".equals(mStaple) == true && "NONE".equals(mPunch) == false) {
				// Punch
				((TextView)findViewById(R.id.txtCompletion)).setText(
						getString(R.string.preview_print_completion_punch));
			} else {
				((TextView)findViewById(R.id.txtCompletion)).setText(
						getString(R.string.preview_print_completion_staple)
							+ ", " 
						+ getString(R.string.preview_print_completion_punch)
						);
			}
			

			
		} else {
			// With no printer everything but printer selection is disabled and the value labels
			// are cleared.
			disabledButtonWithoutPrinterWiFi(null);
		}

		// プリント・リリースボタンの表示・非表示
		if(getIsPrintReleaseCapable(selectedMfp)) {
			// The print-release row appears only when the printer reports print release and its
			// data was received; the completion row only when a staple or punch option was found;
			// the all-sheets row is hidden in every case.
			findViewById(R.id.fraPrintRelease).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fraPrintRelease).setVisibility(View.GONE);
		}
		//全部単位のカウントボタンは常時非表示
		findViewById(R.id.fraAllSheets).setVisibility(View.GONE);
		
		// 仕上げボタンの表示・非表示
		if(getIsCompletionCapable()) {
			findViewById(R.id.fraCompletion).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fraCompletion).setVisibility(View.GONE);
		}

		// タイトル、サイズ、日付の表示・非表示
		findViewById(R.id.filename_title).setVisibility(View.GONE);
		findViewById(R.id.filename_value).setVisibility(View.GONE);
		findViewById(R.id.size_title).setVisibility(View.GONE);
		findViewById(R.id.size_value).setVisibility(View.GONE);
		findViewById(R.id.date_title).setVisibility(View.GONE);
		findViewById(R.id.date_value).setVisibility(View.GONE);
		
		// Wi-Fi設定
		findViewById(R.id.PrintPreview12).setEnabled(true);
		// Same SSID labelling rule as the WIFI_SETTING branch of onActivityResult.
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String ssid = Common.getSsid(wifiManager);
		if(ssid == null || ssid.length() == 0) {
			if(Common.checkWifiConnect(wifiManager)) {
				((Button)findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_connection);
			} else {
				((Button)findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_noconnection);
			}
		} else {
			((Button)findViewById(R.id.PrintPreview12)).setText(ssid);
		}
		
		findViewById(R.id.addimage).setEnabled(true);
		findViewById(R.id.delimage).setEnabled(true);
	}

	/**
	 * 能力差異を吸収するためSNMPでチェック
	 */
	void updatePrinterDataByMfpCapable() {
		// Starts a background capability check for the selected printer; without one nothing
		// happens.
		final PrinterData lPrinterData = getSelectedPrinterData();

		if(lPrinterData == null) {
			return;
		}

		// The session is registered before the worker starts, so cancelLastThreadSession and
		// reGetPrinterData see it at once.
		final UUID uuidKey = UUID.randomUUID();
		this.threadSessionMap.put(uuidKey, new ThreadSession());

		// Capabilities are cleared first, so until the check finishes the staple and punch tables
		// offer only their "none" entries.
		isExistsStapleSingle = false;
		isExistsStapleDual = false;
		isExistsStaplelessStaple = false;
		isExistsPunch2Holes = false;
		isExistsPunch3Holes = false;
		isExistsPunch4Holes = false;
		isExistsPunch4HolesWide = false;

		final ProgressDialog prgDlg = new ProgressDialog(SplitBasePrintPreviewActivity.this);
		prgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		prgDlg.setMessage(getString(R.string.MSG_WAITING));
		prgDlg.setCancelable(false);
		prgDlg.setCanceledOnTouchOutside(false);
		// The cancel button has an empty listener, so pressing it only closes the spinner while
		// the check keeps running.
		prgDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
		});
		prgDlg.show();

		// Wi-Fi非接続設定ができるよう、ボタンを非活性にしておく
		disabledButtonWithoutPrinterWiFi(lPrinterData);

		// ---------------------------------------------------
		// SNMPチェック
		// ---------------------------------------------------
		final Runnable pringCheckTask = new Runnable() {

	    	public void run() {
	    		// NFC acceptance is denied during the check and restored in finally only if it was
	    		// not already denied when the check began.
	    		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
    			if (isDenyNfc == false) {
    				NFCAcceptedDialogActivity.setDenyNfc(true);
    			}

    			try {
    				// 1秒待機
    				try {
    					Thread.sleep(1000);
    				} catch (InterruptedException e) {
    				}

	    			setAutoSwitchDefaultNetworkTrue();
	    		
	    			SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

	    			ProfileData mProfileData = new ProfileData(preferences, getString(R.string.profilesearch1st));


		    		// 途中でキャンセルされた場合
		    		ThreadSession ts = threadSessionMap.get(uuidKey);
		    		// The session flag is tested before and after each network step; a cancelled
		    		// session removes itself and releases the network auto-switch without touching
		    		// the capability fields.
		    		if(ts.getIsCancel() == true) {
		    			// セッション後始末
		    			threadSessionMap.remove(uuidKey);
		    			setAutoSwitchDefaultNetworkFalse();
		    			return;
		    		}


		    		// ステープル情報の取得
		    		ts.getSnmpManager().getStapleOption(lPrinterData.getipAdd(),mProfileData);

		    		// 途中でキャンセルされた場合
		    		if(ts.getIsCancel() == true) {
		    			// セッション後始末
		    			threadSessionMap.remove(uuidKey);
		    			setAutoSwitchDefaultNetworkFalse();
		    			return;
		    		}

		    		// Print release is queried over HTTP on port 80 only for printers marked
		    		// print-release capable, with an IPv6 address bracketed for the URL. A failed
		    		// query, a status that is not OK, or no address clears both print-release
		    		// flags.
		    		if(lPrinterData.getIsPrintRelease()) {
		    			boolean osaHttp = false;
		    			// URL取得
		    			MfpIf mfpIf = new MfpIf();
		    			String ip = null;

		    			FromOwnToMfpInetAddressInfo fromOwnToMfpAddressInfo = Common.getFromOwnToMfpInetAddressInfo(lPrinterData.getipAdd());

		    			if (fromOwnToMfpAddressInfo.getMfpAddress() != null) {
			    			ip = fromOwnToMfpAddressInfo.getMfpAddress().getHostAddress();
			    			if (fromOwnToMfpAddressInfo.getMfpAddress() instanceof Inet6Address) {
		    					ip = "[" + ip + "]";
			    			}
			    			mfpIf.setRequestUrl(ip, 80);

				    		// 途中でキャンセルされた場合
				    		ts = threadSessionMap.get(uuidKey);
				    		if(ts.getIsCancel() == true) {
				    			// セッション後始末
				    			threadSessionMap.remove(uuidKey);
				    			setAutoSwitchDefaultNetworkFalse();
				    			return;
				    		}

		    		    	osaHttp = mfpIf.executeEosa();

				    		// 途中でキャンセルされた場合
				    		ts = threadSessionMap.get(uuidKey);
				    		if(ts.getIsCancel() == true) {
				    			// セッション後始末
				    			threadSessionMap.remove(uuidKey);
				    			setAutoSwitchDefaultNetworkFalse();
				    			return;
				    		}
		    			}

		    			if ((osaHttp == true) && (mfpIf.getIsHttpStatusCodeOK() == true)) {
		    				lPrinterData.setisPrintRelease(mfpIf.getIsPrintRelease());

		    				// プリントリリースデータ取得
			    			lPrinterData.setisPrintReleaseDataReceive(false);
		    				// Data reception is fetched only when print release is on, through the
		    				// service URL returned by the first query; a failed service call
		    				// leaves it false.
		    				if (mfpIf.getIsPrintRelease() == true) {
		    					MfpIfService mfpIfService = new MfpIfService();
		    					mfpIfService.setIsRequestOsaHttp(false);
		    					mfpIfService.setIsRequestPrintRelease(true);
		    					boolean osaHttpService = mfpIfService.execute(ip, mfpIf.getServiceURL());
		    					if (osaHttpService == true) {
		    						lPrinterData.setisPrintReleaseDataReceive(mfpIfService.getIsPrintReleaseDataReceive());
		    					}
		    				}
		    			} else {
		    				lPrinterData.setisPrintRelease(false);
		    				lPrinterData.setisPrintReleaseDataReceive(false);
		    			}

			    		// 途中でキャンセルされた場合
			    		ts = threadSessionMap.get(uuidKey);
			    		if(ts.getIsCancel() == true) {
			    			// セッション後始末
			    			threadSessionMap.remove(uuidKey);
			    			setAutoSwitchDefaultNetworkFalse();
			    			return;
			    		}
		    		}


		    		// SNMPでチェックが完了した
		    		ts.setIsCancel(true);

		    		// デフォルトネットワークの自動切替を解除
		    		setAutoSwitchDefaultNetworkFalse();
		    		
		    		// 「ステープル可能」か否かを判定
		    		isExistsStapleSingle = threadSessionMap.get(uuidKey).getSnmpManager().isExistsStapleSingle();
		    		isExistsStapleDual = threadSessionMap.get(uuidKey).getSnmpManager().isExistsStapleDual();
		    		isExistsStaplelessStaple = threadSessionMap.get(uuidKey).getSnmpManager().isExistsStaplelessStaple();
		    		isExistsPunch2Holes = threadSessionMap.get(uuidKey).getSnmpManager().isExistsPunch2Holes();
		    		isExistsPunch3Holes = threadSessionMap.get(uuidKey).getSnmpManager().isExistsPunch3Holes();
		    		isExistsPunch4Holes = threadSessionMap.get(uuidKey).getSnmpManager().isExistsPunch4Holes();
		    		isExistsPunch4HolesWide = threadSessionMap.get(uuidKey).getSnmpManager().isExistsPunch4HolesWide();
		    		
		    		// 対象となるステープルオプションがなかった場合、ステープルオプションをデフォルトに戻す
		    		if(getStapleIndex() == -1) {
		    			// Choices no longer offered fall back: staple to STAPLENO, punch to NONE,
		    			// and with neither capability the binding returns to the first edge of the
		    			// current side.
		    			mStaple = "STAPLENO";
		    		}
		    		if(getPunchIndex() == -1) {
		    			mPunch = "NONE";
		    		}
		    		
		    		// ステープル、パンチをサポートしてないMFPの場合は、綴じ代位置を先頭の選択肢に戻す
		    		if((!getIsStapleCapable()) && (!getIsPunchCapable())) {
		    			mBinding = stringTableByBindingPJL()[0];
		    		}
		    		
    		    	// View updates and closing the spinner are posted to the UI thread; the
    		    	// session flag was set before, so reGetPrinterData stops disabling controls
    		    	// even before the session is removed.
    		    	mHandler.post(new Runnable() {

				    	public void run() {
							// ボタンの表示とプリンタ能力差異の吸収。
							updateAllButton(lPrinterData);
							// ダイアログを閉じる
							prgDlg.dismiss();
						}
					});
    		    	// セッション後始末
    				threadSessionMap.remove(uuidKey);

    			} finally {
    				if (isDenyNfc == false) {
    					NFCAcceptedDialogActivity.setDenyNfc(false);
    				}
    			}
	    	}
		};
		
		new Thread(pringCheckTask).start();
	}

    private void disabledButtonWithoutPrinterWiFi(PrinterData printerData) {
        // Used while no printer is selected and while a capability check runs: only the printer
        // button stays enabled so the user can switch printers, the value labels are cleared and
        // add and delete are locked.
        findViewById(R.id.PrintPreview1).setEnabled(false);
        findViewById(R.id.PrintPreview2).setEnabled(true);
        findViewById(R.id.PrintPreview3).setEnabled(false);
        findViewById(R.id.PrintPreview4).setEnabled(false);
        findViewById(R.id.PrintPreview8).setEnabled(false);
        findViewById(R.id.PrintPreview9).setEnabled(false);
        findViewById(R.id.PrintPreview11).setEnabled(false);
        findViewById(R.id.PrintPreview13).setEnabled(false);
        findViewById(R.id.PrintPreview14).setEnabled(false);
        findViewById(R.id.PrintPreview15).setEnabled(false);
        findViewById(R.id.PrintPreview16).setEnabled(false);
        findViewById(R.id.PrintPreview18).setEnabled(false);

        findViewById(R.id.txtPrinterName).setEnabled(true);
        findViewById(R.id.txtPreviewItem3LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem9LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem11LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem15LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem18LowerArrow).setEnabled(false);

        if (printerData != null) {
            ((Button) findViewById(R.id.PrintPreview2)).setText("\"" + printerData.getnameWithoutPrefix() + "\"");
        } else {
            ((Button) findViewById(R.id.PrintPreview2)).setText("");
        }

        ((TextView) findViewById(R.id.txtBusuu)).setText("");
        ((TextView) findViewById(R.id.txtRyoumenKatamen)).setText("");
        ((TextView) findViewById(R.id.txtColorMode)).setText("");
        ((TextView) findViewById(R.id.txtYoushiSize)).setText("");
        ((TextView) findViewById(R.id.txtMediaType)).setText("");
        ((TextView) findViewById(R.id.txtHanni)).setText("");
        ((TextView) findViewById(R.id.txtNup)).setText("");
        ((TextView) findViewById(R.id.txtRetention)).setText("");
        ((TextView) findViewById(R.id.txtPrintRelease)).setText("");
        ((TextView) findViewById(R.id.txtCompletion)).setText("");

        findViewById(R.id.addimage).setEnabled(false);
        findViewById(R.id.delimage).setEnabled(false);
    }

    private void updateUIByMfpCapable() {
        // プリントリリースと強制保留UIの有効/無効制御
        PrinterData selectedPrinterData = this.getSelectedPrinterData();
        if (selectedPrinterData != null) {
            findViewById(R.id.PrintPreview13).setEnabled(!this.getIsPrintRelease(selectedPrinterData));
            findViewById(R.id.PrintPreview16).setEnabled(!mIsRetentionHold);
            findViewById(R.id.txtRetention).setEnabled(!this.getIsPrintRelease(selectedPrinterData));
            findViewById(R.id.txtPrintRelease).setEnabled(!mIsRetentionHold);
            findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(!this.getIsPrintRelease(selectedPrinterData));
            findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(!mIsRetentionHold);

            if (mIsRetentionHold) {
                ((TextView) findViewById(R.id.txtRetention)).setText(getString(R.string.preview_print_retention_hold));
            } else {
                ((TextView) findViewById(R.id.txtRetention))
                        .setText(getString(R.string.preview_print_retention_nothold));
            }

            if (mIsPrintRelease) {
                ((TextView) findViewById(R.id.txtPrintRelease))
                        .setText(getString(R.string.preview_print_printrelease_on));
            } else {
                ((TextView) findViewById(R.id.txtPrintRelease))
                        .setText(getString(R.string.preview_print_printrelease_off));
            }

            if ("STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion))
                        .setText(getString(R.string.preview_print_completion_disabled));
            } else if (!"STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
            } else if ("STAPLENO".equals(mStaple) && !"NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
            } else {
                ((TextView) findViewById(R.id.txtCompletion))
                .setText(
                        getString(R.string.preview_print_completion_staple) + ", "
                                + getString(R.string.preview_print_completion_punch));
            }
        } else {
            findViewById(R.id.PrintPreview13).setEnabled(false);
            findViewById(R.id.PrintPreview16).setEnabled(false);

            ((TextView) findViewById(R.id.txtRetention)).setText("");
            ((TextView) findViewById(R.id.txtPrintRelease)).setText("");
            ((TextView) findViewById(R.id.txtCompletion)).setText("");
        }
        if (this.getIsPrintReleaseCapable(selectedPrinterData)) {
            findViewById(R.id.fraPrintRelease).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fraPrintRelease).setVisibility(View.GONE);
        }
        if (this.getIsCompletionCapable()) {
            findViewById(R.id.fraCompletion).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fraCompletion).setVisibility(View.GONE);
        }
    }

    /**
     * アラートダイアログ表示.
     *
     * @param message 表示メッセージ.
     */
    private void showAlertDialog(final String message) {
        // Lets worker threads show an alert by posting it to the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Common.showSimpleAlertDialog(message, SplitBasePrintPreviewActivity.this);
            }
        });
    }

    /**
     * スレッドを作成しSNMP通信を開始.
     *
     * @param ipAddress 対象のIPアドレス
     */
    private void startSNMP(final String ipAddress) {

        // Clears the cancel flag left by an earlier run; SnmpManager holds this search state in
        // static fields.
        SnmpManager.setSearchCancel(false);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(this.getString(R.string.MSG_PRINTEROPTION_GET));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // キャンセルのクリックイベント
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only sets static SnmpManager flags; the worker reads them after
                        // getPrinterOption returns.
                        SnmpManager.setGetMibEnd(true);
                        SnmpManager.setSearchCancel(true);
                    }
                });
        // ダイアログ表示
        mProgressDialog.show();

        Runnable snmpTask = new Runnable() {

            @Override
            public void run() {

                // SNMP通信中はNFCを受け付けない
                mSetDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (! mSetDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try{
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){

                }

                SharedPreferences preferences = SplitBasePrintPreviewActivity.this.getSharedPreferences("SharpdeskM",
                        MODE_PRIVATE);

                String url = getString(R.string.profilesearch1st);

                ProfileData profileData = new ProfileData(preferences, url);

                // SNMP通信開始
                SnmpManager.getPrinterOption(ipAddress, profileData);

                // Cancel is hidden once the query returns, so the choice of format cannot be
                // interrupted.
                invisibleProgressDialogCancel();

                // Outcomes: cancelled ends the flow quietly; a printer without PCL support, or no
                // printer found, shows an alert; a printer without PS prints TIFF, asking first
                // when N-up is set; a printer with both prints PDF. The progress dialog stays open
                // on the print branches.
                if (SnmpManager.isSearchCancel()) {

                    setAutoSwitchDefaultNetworkFalse();
                    if (! mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                    return;

                } else if (SnmpManager.isExistsMFP() && !SnmpManager.isExistsPCL()) {
                    mProgressDialog.dismiss();

                    showAlertDialog(SplitBasePrintPreviewActivity.this.getString(R.string.MSG_NO_PRINTOPTION_PCL));

                    setAutoSwitchDefaultNetworkFalse();
                    if (! mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                } else if (SnmpManager.isExistsMFP() && !SnmpManager.isExistsPS()) {
                    if (mNup == 0) {
                        startPrintTask(Common.FILE_TYPE.TIFF);
                    } else {
                        // ノンPSモデルでN-up指定時の印刷処理
                        startPrintTaskForNoPsNoNUp();
                    }
                } else if (!SnmpManager.isExistsMFP()) {
                    mProgressDialog.dismiss();

                    showAlertDialog(SplitBasePrintPreviewActivity.this.getString(R.string.MSG_NETWORK_ERR));

                    setAutoSwitchDefaultNetworkFalse();
                    if (! mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                } else {
                    // ファイルタイプはPDF
                    startPrintTask(Common.FILE_TYPE.PDF);
                }
            }
        };
        // スレッド起動
        ipthread = new Thread(snmpTask);
        ipthread.start();
    }

    /**
     * ウェイトダイアログを表示する。
     *
     */
    private void showWaitProgressDialog() {
        // Builds the wait dialog on the UI thread; its cancel button only sets notStartSNMPCancel.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(SplitBasePrintPreviewActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(SplitBasePrintPreviewActivity.this.getString(R.string.MSG_WAITING));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);

                // キャンセルのクリックイベント
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        SplitBasePrintPreviewActivity.this.getString(R.string.cancel_msg),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notStartSNMPCancel = true;
                            }
                        });
                // ダイアログ表示
                mProgressDialog.show();
            }

        });
    }

    /**
     * スレッドを作成しSNMP通信を行わずに印刷処理を開始.
     */
    private void notStartSNMP() {

        // Resets the cancel flag, posts the wait dialog and starts a worker that pauses one
        // second, hides cancel and, unless cancelled by then, prints with a null file type, built
        // as PDF. startPrintTask reads mProgressDialog, so the posted creation must have run by
        // then.
        notStartSNMPCancel = false;

        showWaitProgressDialog();

        Runnable snmpTask = new Runnable() {

            @Override
            public void run() {

                // 処理中はNFCを受け付けない
                mSetDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (! mSetDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try{
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){

                }

                invisibleProgressDialogCancel();

                if (notStartSNMPCancel) {

                    setAutoSwitchDefaultNetworkFalse();
                    if (! mSetDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                    return;
                }

                startPrintTask(null);
            }
        };
        // スレッド起動
        ipthread = new Thread(snmpTask);
        ipthread.start();
    }

    /**
     * DPIの配列を設定（200で固定）.
     *
     * @param filePathList 選択ファイルパスのリスト
     * @return DPIの配列
     */
    private int[] getDpiArray(List<String> filePathList) {
        // Every page is described as 200 dpi, whatever the image itself holds.
        int pageCount = filePathList.size();
        int dpis[] = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            dpis[i] = 200;
        }
        return dpis;
    }

    /**
     * 画像の幅の配列を取得.
     *
     * @param filePathList 選択ファイルパスのリスト
     * @param isGetWidth 幅を取得する場合 (true) 、高さを取得する場合 (false)
     * @return 画像の幅/高さの配列
     */
    private int[] getBitmapFactoryOptionsWidthArray(List<String> filePathList, boolean isGetWidth) {
        int pageCount = filePathList.size();
        int widths[] = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            // inJustDecodeBounds reads only the image header, so no pixel data is loaded; a file
            // that cannot be decoded leaves outWidth and outHeight at -1.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePathList.get(i), options);
            if (isGetWidth) {
                widths[i] = options.outWidth;
            } else {
                widths[i] = options.outHeight;
            }
        }
        return widths;
    }

    /**
     * ファイルの長さの配列を取得.
     *
     * @param filePathList 選択ファイルパスのリスト
     * @return ファイルの長さの配列
     */
    private int[] getFileLengthArray(List<String> filePathList) {
        int pageCount = filePathList.size();
        int lengths[] = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            // Lengths are cast to int; a missing file gives 0.
            lengths[i] = (int) new File(filePathList.get(i)).length();
        }
        return lengths;
    }

    /**
     * 保留プリントの既定値を取得.
     *
     * @return 保留プリントの既定値
     */
    private boolean getIsRetentionHoldDefault() {
        // Retention defaults are read from the profile in shared preferences each time a new add
        // applies defaults in createImageView.
        SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profile = new ProfileData(sp, getString(R.string.profilesearch1st));
        return profile.getretentionIsHold();
    }

    /**
     * 保留プリント時の認証の既定値を取得.
     *
     * @return 保留プリント時の認証の既定値
     */
    private boolean getIsRetentionAuthDefault() {
        SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profile = new ProfileData(sp, getString(R.string.profilesearch1st));
        return profile.getretentionAuth();
    }

    /**
     * 保留プリント時のパスワードの既定値を取得.
     *
     * @return 保留プリント時のパスワードの既定値
     */
    private String getRetentionPasswordDefault() {
        SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profile = new ProfileData(sp, getString(R.string.profilesearch1st));
        return profile.getretentionPassword();
    }

    /**
     * 引数のプリンタに対してプリントリリース機能が有効かを取得.
     *
     * @param printerData 対象のプリンタ
     * @return プリントリリース機能が有効かどうか
     */
    private boolean getIsPrintRelease(PrinterData printerData) {
        // Print release is in effect only when the printer supports it and the user turned it on.
        return getIsPrintReleaseCapable(printerData) && mIsPrintRelease;
    }

    /**
     * 引数のプリンタがプリントリリース機能に対応し、かつデータ取得済みかを取得.
     *
     * @param printerData 対象のプリンタ
     * @return プリントリリース機能が使用可能かどうか
     */
    private boolean getIsPrintReleaseCapable(PrinterData printerData) {
        // Capable means the printer reports print release and its data-receive check succeeded; a
        // null printer gives false.
        return (printerData != null && printerData.getIsPrintRelease() && printerData.getIsPrintReleaseDataReceive());
    }

    /**
     * 選択中のプリンタに対するプリントリリース機能の指定PJL値を取得.
     *
     * @return プリントリリース機能指定PJL値
     */
    private String getPrintReleasePJL() {
        // Empty string when not capable, otherwise ON or OFF by the user's choice.
        return (this.getIsPrintReleaseCapable(this.getSelectedPrinterData())
                ? (mIsPrintRelease ? "ON" : "OFF")
                : "");
    }
    /**
     * 完了機能が取得済みかを取得.
     *
     * @return 完了機能が取得済みかどうか
     */
    private boolean getIsCompletionCapable() {
        // The completion row is shown when at least one staple or punch option exists.
        return getIsStapleCapable() || getIsPunchCapable();
    }

    /**
     * ステプル機能が取得済みかを取得.
     *
     * @return ステプル機能が取得済みかどうか
     */
    private boolean getIsStapleCapable() {
        // Dual stapling alone does not count, because the staple table also needs the single
        // capability for one- and two-point staples.
        return isExistsStapleSingle || isExistsStaplelessStaple;
    }

    /**
     * ステプル機能の指定PJL値を取得.
     *
     * @return ステプル機能指定PJL値
     */
     private String getStaplePJL() {
         // Empty when no staple capability exists, so a leftover mStaple is not passed to the PJL.
         return (this.getIsStapleCapable() ? mStaple : "");
    }

    /**
     * パンチ機能が取得済みか取得.
     *
     * @return パンチ機能が取得済みか
     */
     private boolean getIsPunchCapable() {
        // Any one reported hole pattern makes punching available.
        return isExistsPunch2Holes || isExistsPunch3Holes || isExistsPunch4Holes || isExistsPunch4HolesWide;
    }

     /**
      * パンチ機能指定PJL値を取得.
      *
      * @return パンチ機能指定PJL値
      */
      private String getPunchPJL() {
         // Empty when no punch capability exists, so a leftover mPunch is not passed to the PJL.
         return (this.getIsPunchCapable() ? mPunch : "");
     }

    /**
     * SNMP通信を最後に実行したスレッドのセッションをキャンセル.
     */
    private void cancelLastThreadSession() {
        // Walks the keys in insertion order to the last one, the most recently started check,
        // marks it cancelled and stops its staple query; earlier sessions are left alone and an
        // empty map does nothing.
        synchronized (threadSessionMap) {
        if (threadSessionMap.size() > 0) {
            UUID uuid = null;
            Iterator<UUID> iterator = threadSessionMap.keySet().iterator();
            while (iterator.hasNext()) {
                uuid = iterator.next();
            }
            threadSessionMap.get(uuid).setIsCancel(true);
            threadSessionMap.get(uuid).getSnmpManager().setStapleGetMibEnd(true);
        }
        }
    }


    /**
     *
     * デフォルトネットワークの自動切替を有効にする.
     */
    private void setAutoSwitchDefaultNetworkTrue() {
        // Reference counting on API 21 and later. Trace: switch off, first call turns it on and
        // pushes false; a second call while on pushes true; the first release sees size 2 and only
        // pops; the second sees size 1, turns it off and pops. If it was already on with an empty
        // list, nothing is recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkManager localInstance = NetworkManager.getInstance();
            if (!localInstance.isAutoSwitchDefaultNetwork()) {
                localInstance.setAutoSwitchDefaultNetwork(true);
                calledAutoSwitchDefaultNetworkList.add(Boolean.valueOf(false));
            } else if (calledAutoSwitchDefaultNetworkList.size() > 0) {
                calledAutoSwitchDefaultNetworkList.add(Boolean.valueOf(true));
            }
        }
    }

    /**
     *
     * デフォルトネットワークの自動切替を解除する.
     */
    private void setAutoSwitchDefaultNetworkFalse() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the release that finds exactly one entry turns the switch off; an empty list
            // means this class did not turn it on, so nothing happens.
            if (calledAutoSwitchDefaultNetworkList.size() == 1) {
                NetworkManager.getInstance().setAutoSwitchDefaultNetwork(false);
            }
            if (calledAutoSwitchDefaultNetworkList.size() > 0) {
                calledAutoSwitchDefaultNetworkList.remove(calledAutoSwitchDefaultNetworkList.size() - 1);
            }
        }
    }

    /**
     * 本クラスが扱うプリンタ情報を取得.
     *
     * @return プリンタ情報
     */
    private PrinterData getSelectedPrinterData() {
        // An NFC printer takes precedence over the list printer; the two setters below keep only
        // one of them set.
        if (mNfcPrinterData != null) {
            return mNfcPrinterData;
        } else {
            return mPrinterData;
        }
    }


    /**
     * 本クラスが扱うプリンタ情報をプリンタ一覧から選択させる.
     *
     * @param printerData プリンタ情報
     */
    private void setSelectedPrinterDataByMfpList(PrinterData printerData) {
        // Selecting from the list clears the NFC printer and recomputes key and index from the
        // stored list.
        mPrinterData = printerData;
        mNfcPrinterData = null;
        mPrinterPrimaryKey = printerData.getId();
        SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        mPrinterIndex = new PrinterDataManager(preferences).getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
    }

    /**
     * 本クラスが扱うプリンタ情報をNFCから選択させる.
     *
     * @param printerData プリンタ情報
     */
    protected void setSelectedPrinterDataByNfc(PrinterData printerData) {
        // NFC selection clears every list field, so getPrinterData keeps the NFC printer as the
        // current one.
        mPrinterData = null;
        mNfcPrinterData = printerData;
        mPrinterPrimaryKey = "";
        mPrinterIndex = -1;
    }

    /**
     * 引数の用紙サイズが 穴あけ機能の対象サイズかどうかを判定する。
     *
     * @param paperSize 用紙サイズ
     * @return 判定結果（true:対象である、false:対象でない）
     */
    private boolean isEnabledPunchByPaperSize(int paperSize) {

        // Punching is offered for A3, A4, B4, JISB5, LEDGER, LETTER and LEGAL (indices 1, 2 and 4
        // to 8).
        switch (paperSize) {

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * 引数の用紙サイズが ステプル機能の対象サイズかどうかを判定する。
     *
     * @param paperSize 用紙サイズ
     * @return 判定結果（true:対象である、false:対象でない）
     */
    private boolean isEnabledStaple12ByPaperSize(int paperSize) {

        // Same size set as punching.
        switch (paperSize) {

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * 引数の用紙サイズが 針なしステプル機能の対象サイズかどうかを判定する。
     *
     * @param paperSize 用紙サイズ
     * @return 判定結果（true:対象である、false:対象でない）
     */
    private boolean isEnabledStaplelessByPaperSize(int paperSize) {

        // Stapleless stapling drops LEGAL (8) but adds CHINESE8K and CHINESE16K (12 and 13).
        switch (paperSize) {

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
            case 13:
                return true;
            default:
                return false;
        }
    }

    /**
     * 引数の用紙サイズが 封筒かどうかを判定する。
     *
     * @param paperSize 用紙サイズ
     * @return 判定結果（true:対象である、false:対象でない）
     */
    private boolean isEnvelope(int paperSize) {

        // Envelope sizes are DL, C5, COM10, MONARCH, KAKUGATA2, CHOKEI3, YOKEI2 and YOKEI4; index
        // 18, JPOST, is handled as the postcard instead.
        switch (paperSize) {

            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
                return true;
            default:
                return false;
        }
    }

    /**
     * 引数の用紙サイズが ハガキかどうかを判定する。
     *
     * @param paperSize 用紙サイズ
     * @return 判定結果（true:対象である、false:対象でない）
     */
    private boolean isPostCard(int paperSize) {

        // Only JPOST (index 18) counts as a postcard.
        if (paperSize == 18) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 検査例外を非検査のまま再スローする.
     *
     * @param thrown スローする例外
     * @return 戻ることはない
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
