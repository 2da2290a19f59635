package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import java.net.Inet6Address;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

/**
 * Print preview screen that adjusts its print-setting buttons to the selected printer, using an
 * SNMP and HTTP capability check run on a worker thread.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity
		implements View.OnClickListener {
	
	/**
	 * セッションクラス
	 *
	 */
	public class ThreadSession {
		
		/**
		 * Each session owns its own SnmpManager, so overlapping capability checks never share
		 * staple or punch results.
		 */
		private final SnmpManager localSnmpManager = new SnmpManager();
		
		/**
		 * True once the session's check has finished or should stop; the worker tests it between
		 * network steps and returns early when set.
		 */
		private boolean	isCancel;

		public boolean getIsCancel() {
			return isCancel;
		}

		public void setIsCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}

		public SnmpManager getSnmpManager() {
			return this.localSnmpManager;
		}
	}
	
	/**
	 * Compared with Common.DISPLAYID_TYPE ordinals, not the enum itself.
	 */
	int displayID;
	private final Handler mHandler = new Handler();
	/**
	 * Insertion order matters: the last key iterated is the most recently started check.
	 */
	private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<UUID, ThreadSession>();

	private int mPrintCount = 1;			/* 部数 */
	private int mPrintSide = 0;			/* 両面（片面）の選択肢 */
	private int mColorMode = 0;			/* 色（モノクロ）の選択肢 */
	private int mPaperSize = 0;				/* 用紙サイズの選択肢 */
	/**
	 * "STAPLENO" and "NONE" mean no finishing; the completion label and the capability reset
	 * compare against these exact strings.
	 */
	private String mBinding = "LEFTEDGE";				/* 綴じ代位置の選択肢 */
	private String mStaple = "STAPLENO";				/* ステープル位置の選択肢 */
	private String mPunch = "NONE";					/* パンチの選択肢 */
	
	private int mNup = 0;					/* レイアウト（縮小レイアウト）の選択肢 */
	private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;							/* 印刷範囲の選択肢 */
	private int mPrintRangeFrom = 1;										/* 範囲指定の開始番号 */
	private int mPrintRangeTo = 99;											/* 範囲指定の終了番号 */
	/**
	 * A value of 0 or less hides the range, layout and delete-image controls.
	 */
	private int mPrintMaxPageReal = 99;											/* 最大ページ番号 */
	private String mPrintRangeDirect = "";									/* 範囲指定による入力 */
	private boolean mIsRetentionHold = false;								/* 保持の有無 */
	private boolean mIsPrintRelease = false;								/* プリントリリースの有無 */
	
	private boolean includeHtmlMail = false;								/* html内の画像をダウンロード印刷対象にするか否か */

	private boolean isExistsStapleSingle = false;						// 単針ステープル
	private boolean isExistsStapleDual = false;							// 双針ステープル
	private boolean isExistsStaplelessStaple = false;					// 無針ステープル
	private boolean isExistsPunch2Holes = false;						// 2穴パンチ
	private boolean isExistsPunch3Holes = false;						// 3穴パンチ
	private boolean isExistsPunch4Holes = false;						// 4穴パンチ
	private boolean isExistsPunch4HolesWide = false;					// 4穴パンチ間隔広め
	
	/**
	 * プリンタ情報を再度取得する
	 */
	void reGetPrinterData() {
		PrinterData selectedMfp = getSelectedPrinterData();
		if(selectedMfp != null) {
			this.setTitle(createTitleString(selectedMfp, mPrintMaxPageReal));
		} else {
			this.setTitle(getText(R.string.preview_print_item7));
		}

		updateAllButton(selectedMfp);
		
		// 最後に登録されたセッションが能力取得中ならボタンの活性・非活性を判定
		if (threadSessionMap.size() > 0) {
			// Walks every key to reach the last one, which is the newest session.
			UUID key = null;
			for (UUID item : threadSessionMap.keySet()) {
				key = item;
			}
			ThreadSession ts = threadSessionMap.get(key);
			// A session that is not yet marked done is still checking, so buttons are kept
			// disabled even after a refresh.
			if (ts.getIsCancel() == false) {
				disabledButtonWithoutPrinterWiFi(selectedMfp);
			}
		}
	}
	
	/**
	 * ボタンの表示とプリンタ能力差異の吸収。
	 * @param selectedMfp 選択プリンタ
	 */
	private void updateAllButton(PrinterData selectedMfp) {
		// When range and layout are hidden, they are also reset to "all pages" and no layout, so
		// unseen settings are not applied.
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
			// Email without HTML images leaves the color mode control disabled.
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
			// Hold and print release exclude each other: the hold controls follow
			// getIsPrintRelease, and the release controls follow mIsRetentionHold.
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
			// With no printer selected, everything except Wi-Fi settings is disabled.
			disabledButtonWithoutPrinterWiFi(null);
		}

		// プリント・リリースボタンの表示・非表示
		if(getIsPrintReleaseCapable(selectedMfp)) {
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
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String ssid = Common.getSsid(wifiManager);
		// Without a readable SSID, the button only reports whether Wi-Fi is connected.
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
	private void updatePrinterDataByMfpCapable() {
		final PrinterData lPrinterData = getSelectedPrinterData();

		if(lPrinterData == null) {
			return;
		}

		// A fresh key per run, so a later check registers after any earlier one still in the map.
		final UUID uuidKey = UUID.randomUUID();
		this.threadSessionMap.put(uuidKey, new ThreadSession());

		// Cleared before the check starts, so finishing options count as unavailable until SNMP
		// reports them.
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
		// The back key and outside touches cannot close the dialog.
		prgDlg.setCancelable(false);
		prgDlg.setCanceledOnTouchOutside(false);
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
	    		// NFC handling is blocked during the check. The finally block re-enables it only
	    		// if this task was the one that blocked it, so an earlier block is kept.
	    		boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
    			if (isDenyNfc == false) {
    				NFCAcceptedDialogActivity.setDenyNfc(true);
    			}

    			try {
    				// 1秒待機
    				try {
    					// Interruption of the one-second wait is ignored and the check continues.
    					Thread.sleep(1000);
    				} catch (InterruptedException e) {
    				}

	    			// Turned on for the network calls below; every return path after this turns it
	    			// off again.
	    			setAutoSwitchDefaultNetworkTrue();
	    		
	    			SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

	    			ProfileData mProfileData = new ProfileData(preferences, getString(R.string.profilesearch1st));


		    		// 途中でキャンセルされた場合
		    		ThreadSession ts = threadSessionMap.get(uuidKey);
		    		// A stopped session is removed here, and the dialog and buttons are left as
		    		// they are.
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

		    		// The print-release probe runs only for printers already flagged for it, and
		    		// its result can clear that flag.
		    		if(lPrinterData.getIsPrintRelease()) {
		    			boolean osaHttp = false;
		    			// URL取得
		    			MfpIf mfpIf = new MfpIf();
		    			// Stays null if no route to the printer is found; osaHttp then stays false
		    			// and the print-release flags are cleared below.
		    			String ip = null;

		    			FromOwnToMfpInetAddressInfo fromOwnToMfpAddressInfo = Common.getFromOwnToMfpInetAddressInfo(lPrinterData.getipAdd());

		    			if (fromOwnToMfpAddressInfo.getMfpAddress() != null) {
			    			ip = fromOwnToMfpAddressInfo.getMfpAddress().getHostAddress();
			    			// IPv6 literals need brackets in a URL, e.g. fe80::1 becomes
			    			// [fe80::1].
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

		    			// Both a successful request and an HTTP OK status are required; anything
		    			// else counts as no print release.
		    			if ((osaHttp == true) && (mfpIf.getIsHttpStatusCodeOK() == true)) {
		    				lPrinterData.setisPrintRelease(mfpIf.getIsPrintRelease());

		    				// プリントリリースデータ取得
			    			lPrinterData.setisPrintReleaseDataReceive(false);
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
		    			mStaple = "STAPLENO";
		    		}
		    		if(getPunchIndex() == -1) {
		    			mPunch = "NONE";
		    		}
		    		
		    		// ステープル、パンチをサポートしてないMFPの場合は、綴じ代位置を先頭の選択肢に戻す
		    		if((!getIsStapleCapable()) && (!getIsPunchCapable())) {
		    			// With neither stapling nor punching available, the binding edge falls
		    			// back to the first PJL choice.
		    			mBinding = stringTableByBindingPJL()[0];
		    		}
		    		
    		    	// View updates and closing the dialog must run on the UI thread, so they are
    		    	// posted to the handler.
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



}
