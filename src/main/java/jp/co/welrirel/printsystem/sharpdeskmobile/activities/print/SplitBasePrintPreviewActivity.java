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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

import org.apache.commons.net.ftp.FTPClient;

/**
	 * プリントプレビューの基底Activity
	 */
	public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

		boolean isNewAdd;
		boolean isNewAddFirst;
		boolean isUrlReceive;
		String webUrl;
		private static final int WIFI_SETTING = 9500;
		private static final int REQUEST_EMAIL = 9997;
		private static final int REQUEST_WEB = 9996;
		private static final int REQUEST_DELETE = 9998;
		private static final int REQUEST_NFC_DIALOG = 9895;
		private static final int REQUEST_NFC_WEBEMAIL_FIRST = 9899;
		int displayID;
		private Common.FILE_TYPE fileType;
		private Thread ipthread;

		private FTPClient mFp;
		File mFilePath;
		private String mResultMsg;
		private final Handler mHandler = new Handler();

		/**
		 * LinkedHashMap keeps sessions in the order they were added.
		 */
		private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<>();
		private final List<Boolean> calledAutoSwitchDefaultNetworkList = new ArrayList<>();

		/**
		 * One running task: its own SnmpManager plus a cancel flag that the back key sets.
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

		private static final int SETTING_PRINT_RETURN = 8001;
		private static final int PRINTPREVIEW_RETURN = 8002;

		private ArrayList<PrinterData> mPrinterList = null;
		private PrinterData mPrinterData = null;
		private int mPrinterIndex = -1;
		private String mPrinterPrimaryKey = "";
		private PrinterData mNfcPrinterData = null;

		private ProgressDialog mProgressDialog = null;
		private int mPrintCount = 1;
		private int mPrintSide = 0;					// 0=片面, 1=両面
		private int mColorMode = 0;					// 0=自動, 2=フルカラー
		private int mPaperSize = 0;
		private String mMediaType = "DEFAULTMEDIATYPE";
		private String mBinding = "LEFTEDGE";
		private int mBindingTmp = 0;
		private String mStaple = "STAPLENO";
		private int mStapleTmp = 0;
		private String mPunch = "NONE";
		private int mPunchTmp = 0;
		private int mNup = 0;
		private int m2upSeq = 0;
		private int m4upSeq = 0;
		private int mNupTmp = 0;
		private int m2upSeqTmp = 0;
		private int m4upSeqTmp = 0;

		private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
		private int mPrintRangeFrom = 1;	//印刷枚数From
		private int mPrintRangeTo = 99;		//印刷枚数To
		private int mPrintMaxPage = 99;		//表示用の最大ページ（最低1）
		private int mPrintMaxPageReal = 99;		//実ファイルの最大ページ

		private String mPrintRangeDirect = "";

		private boolean mIsRetentionHold = false;
		private String mRetentionPassword = "";

		private boolean mIsPrintRelease = false;

		private boolean mIsRetentionAuth = false;

		private boolean isCanceled = false;

		private SocketChannel mNioChannel = null;

		private boolean includeHtmlMail = false;
		private boolean notStartSNMPCancel = false;

		//ｽﾃｰﾌﾟﾗﾚｽ　排紙機能＆ﾊﾟﾝﾁ機能共通のﾌﾗｸﾞ
		private boolean isExistsStapleSingle = false;	//片C
		private boolean isExistsStapleDual = false;		//両C
		private boolean isExistsStaplelessStaple = false; //加圧(ﾚｽ)ｽﾃｰﾌﾟﾙ
		private boolean isExistsPunch2Holes = false;	//2ﾊﾟﾝ
		private boolean isExistsPunch3Holes = false;	//3ﾊﾟﾝ
		private boolean isExistsPunch4Holes = false;	//4D ﾊﾟﾝ
		private boolean isExistsPunch4HolesWide = false;	//24D ﾊﾟﾝ

		@Override
		protected void onStart() {
			super.onStart();
			try {
				final IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // "android.net.conn.CONNECTIVITY_CHANGE"
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); // "android.net.wifi.WIFI_STATE_CHANGED"
				filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION); // "android.location.PROVIDERS_CHANGED"
				// Registered here and unregistered in onStop, so network events arrive only while
				// the screen is visible.
				registerReceiver(wifiStateReceiver, filter);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onStop() {
			super.onStop();
			try {
				// unregisterReceiver throws if the receiver is not registered, for example when
				// registration failed in onStart; the catch keeps onStop from crashing.
				unregisterReceiver(wifiStateReceiver);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
			// 戻るキーなら
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// キーUPなら
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// 実行中のセッションをすべてキャンセル
					for (final UUID uuid : threadSessionMap.keySet()) {
						// Cancels every running session and marks its staple MIB fetch as ended,
						// so SNMP work stops before the screen closes.
						threadSessionMap.get(uuid).setIsCancel(true);
						threadSessionMap.get(uuid).getSnmpManager().setStapleGetMibEnd(true);
					}
					// Result code 0 equals RESULT_CANCELED.
					setResult(0, getIntent());
					finish();
					return true;
				}
				// キーDOWNなら
				else if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// The down event is consumed so that only the key-up closes the screen.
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
				// Network events are handled only while the PrintPreview12 view is in the current
				// layout.
				if(findViewById(R.id.PrintPreview12) != null) {
					String action = intent.getAction();

					//////////////////////
					//デフォルトネットワーク切り替え
					//////////////////////
					if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){

						final int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

						// An unknown Wi-Fi state is ignored; every other state is handled like a
						// return from Wi-Fi settings.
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

		private boolean mSetDenyNfc = false;

		/**
		 * プレビュー表示
		 *
		 * @param mfile
		 * @param isInvisible
		 */
		void createImageView(final File mfile, final boolean isInvisible) {
			// Defaults are applied only on a new add, so settings the user has changed are kept;
			// email starts in full colour (2), everything else in auto (0).
			if (isNewAdd) {
				//デフォルト用紙サイズの設定
				setDefaultPaperSizeIndex();
				//プレビュー画面の初回入場時のカラーモード設定
				if (displayID ==  Common.DISPLAYID_TYPE.EMAIL.ordinal()) {	//Email
					mColorMode = 2;	//FULLCOLOR
				} else {
					mColorMode = 0;	//AUTO
				}

				//保留設定の初期値
				mIsRetentionHold = getIsRetentionHoldDefault();

				mIsRetentionAuth = getIsRetentionAuthDefault();

				mRetentionPassword = getRetentionPasswordDefault();
			}

			if(mfile != null) {
				final String dirPath = mfile.getParent();

				//最大ページ数の取得
				//プレビュー画像のディレクトリ
				String dstLocalDirPath = dirPath;
				// Adds the separator so the file name is not glued onto the last directory name.
				if(!dstLocalDirPath.endsWith(File.separator)) dstLocalDirPath += File.separator;
				// Counts consecutive preview images from preview_001.jpg upward; the first missing
				// index is the page count. With 001 to 003 present and 004 missing, i is 3, so
				// three pages.
				for (int i = 0; i < 999; i++) {
					String strFileName = Integer.toString(i+1);
	                // Pads the number to three digits: 7 becomes "007", 42 becomes "042", and 100
	                // or more is used as is.
	                if (strFileName.length() == 1) {
	                    strFileName = "00" + strFileName;
	                } else if(strFileName.length() == 2){
	                    strFileName = "0" + strFileName;
	                }

	                final File checkFile = new File(dstLocalDirPath + String.format("preview_%s.jpg", strFileName));
	                if(!checkFile.exists()) {
	                	mPrintMaxPage = i;
	                	mPrintMaxPageReal = mPrintMaxPage;
	                	// The display maximum is at least 1 even with no images, while
	                	// mPrintMaxPageReal keeps the real 0.
	                	if(mPrintMaxPage == 0) mPrintMaxPage = 1;
	                	mPrintRangeTo = mPrintMaxPage;
	                	break;
	                }
				}
			}
			else {
				// Without a file there are no real pages, but the range still shows one page.
				mPrintMaxPage = 1;
				mPrintMaxPageReal = 0;
				mPrintRangeTo = mPrintMaxPage;
			}

			// スーパークラスの表示処理
			super.setPreviewImageView(mfile);

			// Printer data is loaded only after the preview and page range are set.
			getPrinterData(true, isInvisible);

		}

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
			// Buttons stay disabled while the handler runs and are re-enabled only after a delay,
			// so repeated taps are ignored.
			onClickDetail(v);
			Common.setClickableTrueDelay(sendViews);
		}

}
