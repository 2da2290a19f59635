package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import java.net.Inet6Address;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetDeviceStatus;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ReleaseUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.SetDeviceContext;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ReleaseUISessionIdRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.SetDeviceContextRequestOption;

public class ScanStartActivity extends Activity implements View.OnClickListener {

	/** コンテキスト */
	private final Context mContext = this;
	private ProgressDialog mProgressDialog;
	
	/** ハンドラ */
	private final Handler mHandler = new Handler();
	/** 原稿サイズ更新バックグラウンド処理制御 */
	public class ExecuteModeSession {
		/**
		 * New sessions start in START, so their polling loop begins running immediately.
		 */
		private EXECUTE_MODE executeMode = EXECUTE_MODE.START;

		/**
		 * @return executeMode
		 */
		public EXECUTE_MODE getExecuteMode() {
			return executeMode;
		}

		/**
		 * @param executeMode セットする executeMode
		 */
		public void setExecuteMode(EXECUTE_MODE executeMode) {
			this.executeMode = executeMode;
		}
	}	

	/** 原稿サイズ更新バックグラウンド処理制御マップ */
	private final Map<UUID, ExecuteModeSession> updateDetectSizeMap= new LinkedHashMap<UUID, ExecuteModeSession>();
	/** バックグランドからのダイアログ表示中か判定するフラグ */
	private boolean mMaskBackKey = false;

	private enum EXECUTE_LEVEL {
		None,
		GetJobSettableElements,
		RequestUISessionId,
		SetDeviceContextTrue,
		ExecuteJob
	}

	// リモートスキャン開始の第2段以降で、内部処理のガード
	private boolean isOKGetDeviceStatusReturn = false;
	private boolean isCancelRemoteScanStartSecond = false;
	
	private enum EXECUTE_MODE {
		START,
		CANCEL,
		FINISH,
	};
	/**
	 * FINISH here means no detect-size poll is marked active when the screen is created.
	 */
	private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
	private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;
	private boolean setDenyNfcTrue = false;

	/**
	 * Runs the status check on a worker thread and blocks the caller for up to 40 seconds. The
	 * result starts as true, and only the worker sets it to false, so a check still running when
	 * the wait ends returns true.
	 */
	private boolean isOKGetDeviceStatus() {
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
					// An IPv6 literal must be wrapped in brackets to be used as the host part of a
					// URL.
					if (addrInfo.getMfpAddress() instanceof Inet6Address) {
						eosa.setRequestUrl("[" + mfpIpAdd + "]", Integer.parseInt(printerData.getremoteScanPort()));
					}
					else {
						eosa.setRequestUrl(mfpIpAdd, Integer.parseInt(printerData.getremoteScanPort()));
					}
					
					// The cancel flag is checked both before and after the request. A cancel that
					// arrives during the network call still makes the check report false, and no
					// dialog is shown.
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
				
				
				// isEosa stays false when no device address could be resolved. That case is
				// reported as a communication failure, not as access denied.
				if (isEosa) {
					// Only the "remoteScanJob" mode counts as success. Any other mode means the
					// device is busy with something else.
					if("remoteScanJob".equals(eosa.getCurrentMode())) {
						// OK
						return;
					} else {
						// デバイスのモード不一致
						// 原稿サイズ更新を中止→NG
						isOKGetDeviceStatusReturn = false;

						// The UI work is posted to the handler because this code runs on the
						// worker thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								originalSizeMode = EXECUTE_MODE.CANCEL;
								// Stepping back to GetJobSettableElements means a later start has
								// to re-acquire the session and device context.
								jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
								// The device context must be released before the UI session. The
								// context call builds its key from the session id, and releasing
								// the session clears that id to "", which would make the context
								// call skip its request.
								setDeviceContextFalseForce();
								releaseUISessionIdForce();

								AlertDialog.Builder dlg;
								dlg = new AlertDialog.Builder(ScanStartActivity.this);
								dlg.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
								// The dialog can be closed only with OK, so its cleanup always
								// runs.
								dlg.setCancelable(false);
								dlg.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
									// OK re-runs the status check, lets the back key work again
									// and clears the NFC block, but only if this screen set it.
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

								// The progress dialog is dismissed after the error dialog is shown
								// and set to null, so a second dismiss is skipped.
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

		try {
			// 本スレッドのタイムアウトは40秒
			thread.join(40000);
		} catch (InterruptedException ignore) {
			// NOP
		}

		// Each forced release waits up to 5 seconds on the UI thread, so this failure path can
		// hold the UI for up to 10 seconds.
		return isOKGetDeviceStatusReturn;
	}

	private void getSccanerData_RemoteScanStart_SummaryText() {
		RemoteScanSession rSession = RemoteScanSession.getInstance();
		RemoteScanOptions rOptions = rSession.getOptions();

		// カラーモード
		Map<String, String> map = rOptions.getColorModeOption().getCapableOptions();
		String colorMode = rSession.getCalcColorMode();
		String uiColorMode = "";
		// A color mode missing from the device's capable options leaves the label empty.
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
		// For "auto", a new polling thread starts only when the last recorded mode is not START.
		// Otherwise the size is refreshed once in place.
		if("auto".equals(originalSize)) {
			if(getLastUpdateDetectSize() != EXECUTE_MODE.START) {
				updateDetectSize();
			} else {
				updateDetectSizeMain();
			}
		} else {
			setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
			textView = (TextView)findViewById(R.id.remotescanstart_view_originalsize);
			if(textView != null) {
				textView.setText(uiOriginalSize);
			}
		}

		// 面指定
		map = rOptions.getDuplexModeOption().getCapableOptions();
		String uiDuplex = "";
		if(map.containsKey(rSession.getDuplexMode())) {
			// Simplex shows the duplex-mode label. Any other mode shows the duplex-direction label
			// instead, or nothing if that direction is not capable.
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
		map.put("pdf", getString(R.string.FileFormatUI_pdf));
		map.put("pdfa", getString(R.string.FileFormatUI_pdfa));
		map.put("pdfa_1a", getString(R.string.FileFormatUI_pdfa1a));
		map.put("tiff", getString(R.string.FileFormatUI_tiff));
		map.put("jpeg", getString(R.string.FileFormatUI_jpeg));
		map.put("docx", getString(R.string.FileFormatUI_docx));
		map.put("xlsx", getString(R.string.FileFormatUI_xlsx));
		map.put("pptx", getString(R.string.FileFormatUI_pptx));

		String uiFileFormat = "";
		// Only "monochrome" uses the mono format setting. Every other color mode uses the color
		// format setting.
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
		// Both high-compression and priority-black PDF are shown as 300 dpi whatever resolution is
		// stored. The label is empty if the device does not list "300".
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

	/**
	 * Each call registers its own session under a fresh random key, so several pollers can exist
	 * at once, and each stops only through its own session's mode.
	 */
	private void updateDetectSize() {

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
						// The loop polls every 2 seconds and only posts to the UI thread. An
						// interrupt just shortens one wait, and the mode is checked again.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						//NOP
					}
				}
				// The entry is removed only after the loop has seen a mode other than START.
				updateDetectSizeMap.remove(uuidKey);
			}
		};
		Thread thread = new Thread(action);
		thread.start();
    }
	
	/**
	 * Shows the selected size label. When it is "auto", the detected size is appended in
	 * parentheses, for example "Auto (A4)".
	 */
	private void updateDetectSizeMain() {
		final RemoteScanSession rSession = RemoteScanSession.getInstance();

		// 原稿サイズ
		Map<String, String> map = rSession.getOriginalSizeCapableOptions(mContext);
		String uiOriginalSize = "";
		String originalSize = rSession.getOriginalSize();
		if(map.containsKey(originalSize)) {
			uiOriginalSize = map.get(originalSize);
		}
		if("auto".equals(originalSize)) {
			// Multi-crop never shows a detected size.
			if("multi_crop".equals(rSession.getSpecialMode())) {		// 複数原稿バッチ原稿
				uiOriginalSize += "";
			} else if(map.containsKey(rSession.getFeederDetectSize())) {
				uiOriginalSize += " (" + map.get(rSession.getFeederDetectSize()) + ")";
			} else if(map.containsKey(rSession.getPlatenDetectSize())) {
				uiOriginalSize += " (" + map.get(rSession.getPlatenDetectSize()) + ")";
			} else if("unknown".equals(rSession.getFeederDetectSize())
			&& "unknown".equals(rSession.getPlatenDetectSize()) ) {
				// The "unknown" text is used only when both feeder and platen report "unknown".
				// Any other unmatched value adds nothing.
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
		// Multi-crop fixes the original size and duplex settings, so their button, value and arrow
		// are disabled together. In every other mode they are re-enabled.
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
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ReleaseUISessionId eosa;
				RemoteScanSession rSession = RemoteScanSession.getInstance();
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
					// The id is cleared even when no address resolved and no request was sent, so
					// later forced releases skip it.
					rSession.setUISessionId("");
				}

			}
		});

		thread.start();

		try {
			// The wait is capped at 5 seconds. The request thread may outlive it and still clear
			// the id afterwards.
			thread.join(5000);
		} catch (InterruptedException ignore) {
			// NOP
		}
	}

	/**
	 * 強制operatorロック解除
	 */
	private void setDeviceContextFalseForce() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				SetDeviceContext eosa;
				RemoteScanSession rSession = RemoteScanSession.getInstance();
				if (rSession.getUISessionId() != null && rSession.getUISessionId().length() != 0) {

					// The key is derived from the current UI session id, so this must run while
					// that id is still set.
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
						// Sends enableRemoteScanJob=false to take the device out of
						// remote-scan-job control.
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

}
