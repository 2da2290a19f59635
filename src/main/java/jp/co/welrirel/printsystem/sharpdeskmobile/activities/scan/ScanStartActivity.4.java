package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import java.net.Inet6Address;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ExecuteJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ExecuteJobRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanUtils;

/**
 * Activity that starts a remote scan on the selected device. remoteScanStartSecond builds the
 * ExecuteJob request on a worker thread. It reports every failure through a modal dialog posted
 * back to the UI thread.
 */
public class ScanStartActivity extends Activity implements View.OnClickListener{

	// ジョブ実行の段階
	private enum EXECUTE_LEVEL {
		/**
		 * Levels are declared in the order the job steps run. The error paths in
		 * remoteScanStartSecond roll jobExecuteLevel back to GetJobSettableElements, and only a
		 * successful ExecuteJob sets ExecuteJob.
		 */
		None,					// レベル無し
		GetJobSettableElements,	// GetJobSettableElementsの送信、またはそれ以前
		RequestUISessionId,		// RequestUISessionIdの送信、またはそれ以前
		SetDeviceContextTrue,	// SetDeviceContextTrueの送信、またはそれ以前
		ExecuteJob,				// ExecuteJobの送信
	};
	// FTPサーバ設定
	private int mFtpServerPort;
	private String mFtpUserName;
	private String mFtpUserPassword;

	/**
	 * Created while the activity is constructed, so it is bound to the main looper. The worker
	 * thread in remoteScanStartSecond touches dialogs and fields shared with the UI only through
	 * runnables posted here.
	 */
	private final Handler mHandler = new Handler();
	// BackKey、Searchボタンのマスク
	private boolean mMaskBackKey = false;
	// 停止フラグ
	private boolean isStop = false;
	
	// リモートスキャン
	private ProgressDialog mProgressDialog;
	/**
	 * Set to true on every ExecuteJob failure path and cleared at the start of each
	 * remoteScanStartSecond run.
	 */
	private boolean isDoExecuteJobError = false;
	/**
	 * Cleared only when the device answers ActionNotSupported.
	 */
	private boolean isRemoteScanOn = true;
	/**
	 * Polled by the worker just before and just after executeEosa. When it is true there, the
	 * thread returns without posting any dialog.
	 */
	private boolean isCancelRemoteScanStartSecond = false;

	/**
	 * Written both from the worker thread and from runnables posted to mHandler.
	 */
	private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;
	// NFC処理停止を設定したか
	private boolean setDenyNfcTrue = false;
	
	/**
	 * リモートスキャンスタート(2段目)
	 */
	private void remoteScanStartSecond() {
		// Both flags are reset per run, so a failure or cancel from an earlier attempt does not
		// carry into this one.
		isDoExecuteJobError = false;
		isCancelRemoteScanStartSecond = false;

		// Queued before the worker starts, so it runs ahead of any runnable the worker posts
		// later.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
		        createScanningDialog();
			}
        });

		// Connectivity checks, FTP start, request building and the blocking send all run here, off
		// the UI thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Read here only to build the CustomSizeDataManager used for the CustomSize1 to
				// CustomSize5 lookups.
				SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				
				// ネットワーク接続のチェック
				WifiManager wfm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// Checked before any address lookup or FTP start. On failure the thread posts
				// cleanup and a dialog, then exits having sent nothing to the device.
				if(!Common.checkConnectWifi(wfm)) {
					mHandler.post(new Runnable() {
						public void run() {
							// SetDeviceContext：切断
			            	jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
			    	    	// jobExecuteLevel is assigned on the line above, before the forced
			    	    	// disconnect and UISessionId release, so both run with the level
			    	    	// already rolled back.
			    	    	setDeviceContextFalseForce();
			            	// UISessionId：解放
			            	releaseUISessionIdForce();
			            	// ダイアログ表示
				    		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
				    		dialog.setMessage(R.string.MSG_NETWORK_ERR);
				    		// Not cancelable, and show() below also blocks outside-touch
				    		// dismissal. The OK handler is the only way out, so it always clears
				    		// the back-key mask and any NFC deny this screen set.
				    		dialog.setCancelable(false);
				    		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				            		// GetDeviceStatusの実行
				               		doGetDeviceStatus();
				               		// BackKey、Searchボタン解除
				            		mMaskBackKey = false;
				            		// NFC処理停止の解除
				            		if(setDenyNfcTrue) {
					            		// setDenyNfcTrue records that this screen set the deny, so
					            		// the deny is lifted at most once per setting.
					            		NFCAcceptedDialogActivity.setDenyNfc(false);
					            		setDenyNfcTrue = false;
				            		}
				    			}
				        	});
				    		dialog.create();
				    		dialog.show().setCanceledOnTouchOutside(false);
				    		
				    		// 処理中ダイアログの解除
				    		if(mProgressDialog != null) {
					    		mProgressDialog.dismiss();
					    		mProgressDialog = null;
				    		}
						}
					});
					
					// 処理を終了
					return;
				}
				
				PrinterData printerData = getSelectedScannerData();
				FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = null;
				fromOwnToMfpInetAddressInfo = Common
						.getFromOwnToMfpInetAddressInfo(printerData
								.getipAdd());
				// Without an own address there is no host to put in the FTP destination sent to
				// the device, so the run stops here.
				if (null == fromOwnToMfpInetAddressInfo.getOwnAddress()) {
					mHandler.post(new Runnable() {
						public void run() {
							// SetDeviceContext：切断
							jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
							setDeviceContextFalseForce();
							// UISessionId：解放
			        		releaseUISessionIdForce();
			        		// ダイアログ表示
			        		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
		        			dialog.setMessage(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR);
			        		dialog.setCancelable(false);
			        		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int which) {
			        				// This path reloads scanner data instead of calling
			        				// doGetDeviceStatus.
			        				getSccanerData_Load(false, false);
			        				// BackKey、Searchボタン解除
									mMaskBackKey = false;
									// NFC処理停止の解除
									if (setDenyNfcTrue) {
										NFCAcceptedDialogActivity
												.setDenyNfc(false);
										setDenyNfcTrue = false;
									}
			        			}
			            	});
			        		dialog.create();
			        		dialog.show().setCanceledOnTouchOutside(false);
			        		
			        		// 処理中ダイアログの解除
			            	if(mProgressDialog != null) {
				        		mProgressDialog.dismiss();
				        		mProgressDialog = null;
			            	}
						}
					});

	        		// 処理を終了
					return;
				}
				
				// アドレス→文字列に変換
				String myAddr = fromOwnToMfpInetAddressInfo.getOwnAddress().getHostAddress();	// ここでIPアドレスのみ取得
				// getHostAddress can carry a %scope suffix for IPv6 link-local addresses. The
				// result goes through trimScopeID before it is used as a host.
				myAddr = Common.trimScopeID(myAddr);
				// IPv6で判定、IPv6なら"[]"で囲む
				if(fromOwnToMfpInetAddressInfo.getOwnAddress() instanceof Inet6Address){
					myAddr = "[" + myAddr + "]";
				}
				// デバイスステータスの取得
				boolean ret = isOKGetDeviceStatus();
				// On false the thread ends without starting the FTP server and without posting
				// anything from this method.
				if (!ret) {
					return;
				}

				// Ownマシン上ファイル送信側(Client=デバイス)のFTPサーバ起動
				startFtpServer();
				
				// 共通のSessionデータ（RemoteScanSession）を取得し、必要な値を設定
				RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();
				
				// Vkey作成
				String vKey = RemoteScanUtils.createVkey(remoteScanSession.getUISessionId());
				
				CustomSizeDataManager customManager = new CustomSizeDataManager(pref);
				
				// EXECUTEJOBの実行
				boolean remoteScanExecJobResult = false;
				// Eosaを作成
				ExecuteJob execJob = new ExecuteJob();
				
				//  ExecuteJob用リク設定
				ExecuteJobRequestOption executeJobRequestOption = new ExecuteJobRequestOption();
				executeJobRequestOption.setVkey(vKey);
				executeJobRequestOption.setColorMode(remoteScanSession.getCalcColorMode());
				if ("CustomSize1".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize2".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize3".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize4".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize5".equals(remoteScanSession.getOriginalSize())){
					// The session key, for example CustomSize3, is mapped to an index and the
					// stored size is loaded. The device receives it as a manual size in
					// millimetres.
					CustomSizeData csd = customManager.getCustomSizeForIndex(customManager.getCustomSizeIndexForKey(remoteScanSession.getOriginalSize()));
					executeJobRequestOption.setOriginalSize("manual");
					
					float x;
					float y;
					//mm
					if ("0".equals(csd.getunit())) {
						executeJobRequestOption.setManualSizeX(csd.gethorizontalMillimeter());
						executeJobRequestOption.setManualSizeY(csd.getverticalMillimeter());
					}
					//inch
					else{
						// Inch values are whole inches plus a fraction counted in eighths. For 8
						// and 4/8: 8.5 in × 25.4 = 215.9, sent as "216". A non-numeric string
						// throws NumberFormatException here and ends the worker thread.
						x = Float.parseFloat(csd.gethorizontalInch())+Float.parseFloat(csd.gethorizontalInchFraction())/8;
						y = Float.parseFloat(csd.getverticalInch())+Float.parseFloat(csd.getverticalInchFraction())/8;
						// インチ→mmに変換
						Float cmX = x * 25.4F;
						Float cmY = y * 25.4F;
						
						executeJobRequestOption.setManualSizeX(Integer.toString(Math.round(cmX)));
						executeJobRequestOption.setManualSizeY(Integer.toString(Math.round(cmY)));
					}
				}
				// マニュアルサイズ(名刺)設定・・・名刺:91mm * 55mm
				else if ("MeishiSize".equals(remoteScanSession.getOriginalSize())){
					executeJobRequestOption.setOriginalSize("manual");
					executeJobRequestOption.setManualSizeX("91");
					executeJobRequestOption.setManualSizeY("55");
				}
				// マニュアルサイズ(Lサイズ)設定・・・Lサイズ:89mm * 127mm
				else if ("LSize".equals(remoteScanSession.getOriginalSize())){
					executeJobRequestOption.setOriginalSize("manual");
					executeJobRequestOption.setManualSizeX("89");
					executeJobRequestOption.setManualSizeY("127");
				}
				// マニュアルサイズ(2Lサイズ)設定・・・2Lサイズ:178mm * 127mm
				else if ("2LSize".equals(remoteScanSession.getOriginalSize())){
					executeJobRequestOption.setOriginalSize("manual");
					executeJobRequestOption.setManualSizeX("178");
					executeJobRequestOption.setManualSizeY("127");
				}
				// マニュアルサイズ(カードサイズ)設定
				else if ("CardSize".equals(remoteScanSession.getOriginalSize())){
					// Card size is sent as a manual size of 86 mm by 54 mm.
					executeJobRequestOption.setOriginalSize("manual");
					executeJobRequestOption.setManualSizeX("86");
					executeJobRequestOption.setManualSizeY("54");
				}
				else{
					executeJobRequestOption.setOriginalSize(remoteScanSession.getOriginalSize());
				}
				
				// マニュアルサイズ設定場合の送信サイズ設定
				// ・・・マニュアルサイズ設定の場合も送信サイズの設定は必須
				if ("long".equals(remoteScanSession.getOriginalSize()) ||
					"japanese_postcard_a6".equals(remoteScanSession.getOriginalSize()) ||
					"business_card".equals(remoteScanSession.getOriginalSize()) ||
					"photo_l".equals(remoteScanSession.getOriginalSize()) ||
					"MeishiSize".equals(remoteScanSession.getOriginalSize()) ||
					"LSize".equals(remoteScanSession.getOriginalSize()) ||
					"2LSize".equals(remoteScanSession.getOriginalSize()) ||
					"CardSize".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize1".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize2".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize3".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize4".equals(remoteScanSession.getOriginalSize()) ||
					"CustomSize5".equals(remoteScanSession.getOriginalSize())
				) {
					// これらのサイズが選択された場合は、"自動"(auto)を設定
					executeJobRequestOption.setSendSize("auto");
				}
				else{
					executeJobRequestOption.setSendSize(remoteScanSession.getSendSize());
				}

				// 高圧縮PDF、優先黒PDFが設定されている場合は解像度を300dpi固定に設定する。
				if(remoteScanSession.getIsHighCompressionPdf() || remoteScanSession.getIsPriorityBlackPdf()){
					executeJobRequestOption.setResolution("300");
				}
				else{
					executeJobRequestOption.setResolution(remoteScanSession.getResolution());
				}
				// The exposure level is always sent, including 0. The mode follows only for
				// non-zero levels.
				executeJobRequestOption.setExposureLevel(Integer.toString(remoteScanSession.getExposureLevel()));
				
				// 濃度が0以外が選択された場合のみ、濃度モードを設定
				if (remoteScanSession.getExposureLevel() != 0){
					executeJobRequestOption.setExposureMode(remoteScanSession.getExposureMode());
				}

				executeJobRequestOption.setDuplexMode(remoteScanSession.getDuplexMode());
				
				// 片面→両面をタップした場合のみ、綴じ方必須
				if ("duplex".equals(remoteScanSession.getDuplexMode())){
					executeJobRequestOption.setDuplexDir(remoteScanSession.getDuplexDir());
				}

				// （ａ）カラーモード別に異なる
				if (!"monochrome".equals(executeJobRequestOption.getColorMode())){
					executeJobRequestOption.setCompression("jpeg");
				}
				else{
					if("docx".equals(remoteScanSession.getFileFormatUI())
							||"xlsx".equals(remoteScanSession.getFileFormatUI())
							||"pptx".equals(remoteScanSession.getFileFormatUI())) {
						executeJobRequestOption.setCompression("none");
					}
					else {
						executeJobRequestOption.setCompression(remoteScanSession.getCompressionUI());
					}
				}
				// （ｂ）カラーモード別に異なる
				if (!"monochrome".equals(executeJobRequestOption.getColorMode())){
					if("docx".equals(remoteScanSession.getFileFormatColorUI())
							||"xlsx".equals(remoteScanSession.getFileFormatColorUI())
							||"pptx".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setCompressionRatio(remoteScanSession.getCompressionRatioUI());
					}
					else if ("jpeg".equals(remoteScanSession.getFileFormatColorUI())
							||"tiff".equals(remoteScanSession.getFileFormatColorUI())) {
						executeJobRequestOption.setCompressionRatio(remoteScanSession.getCompressionRatioUI());
					}
					else if ("pdf".equals(remoteScanSession.getFileFormatColorUI())
							|| "pdfa".equals(remoteScanSession.getFileFormatColorUI())
							|| "pdfa_1a".equals(remoteScanSession.getFileFormatColorUI())) {
						if ("none".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							if (!"priority_black".equals(remoteScanSession.getCompressionRatioUI())){
								executeJobRequestOption.setCompressionRatio(remoteScanSession.getCompressionRatioUI());
							}
						}
					}
				}
				
				// 特殊モードを設定
				executeJobRequestOption.setSpecialMode(remoteScanSession.getSpecialMode());
				
				// ページパーファイルの設定がtrueの場合はその値を送信
				// falseの場合、またはカラーでJPEGの場合は0を送信
				if(!"monochrome".equals(executeJobRequestOption.getColorMode()) && "jpeg".equals(remoteScanSession.getFileFormatColorUI())){
					executeJobRequestOption.setPagesPerFile("0");
				}
				else{
					if(remoteScanSession.getEveryPageFile()){
						executeJobRequestOption.setPagesPerFile(Integer.toString(remoteScanSession.getPagesPerFile()));
					}
					else{
						executeJobRequestOption.setPagesPerFile("0");
					}
				}
				// CIFS/FTPを設定
				executeJobRequestOption.setTransferProtocol(remoteScanSession.getTransferProtocol());
				
				Date date_now = new Date();
				// The name is Scanfile_ plus a yyyyMMddHHmmss timestamp in local time. Two jobs
				// started within the same second get the same name.
				executeJobRequestOption.setFileName("Scanfile_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date_now));

				// The device connects back to this host and port to deliver the file, so myAddr is
				// the own address paired with the MFP address.
				executeJobRequestOption.setFtpHost(myAddr+":"+mFtpServerPort); // 本体からのファイル転送先、FTPサーバのIP、ポートを設定
				executeJobRequestOption.setFtpUrlType(remoteScanSession.getFtpUrlType());
				executeJobRequestOption.setFtpUserName(mFtpUserName);
				executeJobRequestOption.setFtpPassword(mFtpUserPassword);
				
				executeJobRequestOption.setRotation(remoteScanSession.getRotation());
				
				// 拡張子を設定
				if(!"monochrome".equals(executeJobRequestOption.getColorMode())){
					if ("jpeg".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setFileFormat("jpeg");
					}
					else if ("tiff".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setFileFormat("tiff");
					}
					else if ("pdf".equals(remoteScanSession.getFileFormatColorUI())){
						if ("compact".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							if (remoteScanSession.getIsEncrypt() && remoteScanSession.getPdfPassword()!= null && remoteScanSession.getPdfPassword().length() > 0 ){
								executeJobRequestOption.setFileFormat("encrypt_compact_pdf");
								executeJobRequestOption.setPdfPassword(remoteScanSession.getPdfPassword());
							}
							else{
								executeJobRequestOption.setFileFormat("compact_pdf");
							}
						}
						else if ("compact_ultra_fine".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							if (remoteScanSession.getIsEncrypt() && remoteScanSession.getPdfPassword()!= null && remoteScanSession.getPdfPassword().length() > 0 ){
								executeJobRequestOption.setFileFormat("encrypt_compact_pdf_ultra_fine");
								executeJobRequestOption.setPdfPassword(remoteScanSession.getPdfPassword());
							}
							else{
								executeJobRequestOption.setFileFormat("compact_pdf_ultra_fine");
							}
						}
						else if ("priority_black".equals(remoteScanSession.getCompressionRatioUI())){
							if (remoteScanSession.getIsEncrypt() && remoteScanSession.getPdfPassword()!= null && remoteScanSession.getPdfPassword().length() > 0 ){
								executeJobRequestOption.setFileFormat("encrypt_priority_black_pdf");
								executeJobRequestOption.setPdfPassword(remoteScanSession.getPdfPassword());
							}
							else{
								executeJobRequestOption.setFileFormat("priority_black_pdf");
							}
						}
						else{
							if (remoteScanSession.getIsEncrypt() && remoteScanSession.getPdfPassword()!= null && remoteScanSession.getPdfPassword().length() > 0 ){
								executeJobRequestOption.setFileFormat("encrypt_pdf");
								executeJobRequestOption.setPdfPassword(remoteScanSession.getPdfPassword());
							}
							else{
								executeJobRequestOption.setFileFormat("pdf");
							}
						}
					}
					else if ("pdfa".equals(remoteScanSession.getFileFormatColorUI())){
						if ("compact".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							executeJobRequestOption.setFileFormat("compact_pdfa");
						}
						else if ("compact_ultra_fine".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							executeJobRequestOption.setFileFormat("compact_pdfa_ultra_fine");
						}
						else if ("priority_black".equals(remoteScanSession.getCompressionRatioUI())){
							executeJobRequestOption.setFileFormat("priority_black_pdfa");
						}
						else{
							executeJobRequestOption.setFileFormat("pdfa");
						}
					}
					else if ("pdfa_1a".equals(remoteScanSession.getFileFormatColorUI())){
						if ("compact".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							executeJobRequestOption.setFileFormat("compact_pdfa_1a");
						}
						else if ("compact_ultra_fine".equals(remoteScanSession.getHighCompressionPdfTypeUI())){
							executeJobRequestOption.setFileFormat("compact_pdfa_1a_ultra_fine");
						}
						else if ("priority_black".equals(remoteScanSession.getCompressionRatioUI())){
							executeJobRequestOption.setFileFormat("priority_black_pdfa_1a");
						}
						else{
							executeJobRequestOption.setFileFormat("pdfa_1a");
						}
					}
					else if ("docx".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setFileFormat("docx");
					}
					else if ("xlsx".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setFileFormat("xlsx");
					}
					else if ("pptx".equals(remoteScanSession.getFileFormatColorUI())){
						executeJobRequestOption.setFileFormat("pptx");
					}
				}
				else{
					// Monochrome has no jpeg, compact or priority-black variants, and only pdf can
					// be encrypted.
					if ("tiff".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("tiff");
					}
					else if ("pdf".equals(remoteScanSession.getFileFormatUI())){
						if (remoteScanSession.getIsEncrypt() && remoteScanSession.getPdfPassword()!= null && remoteScanSession.getPdfPassword().length() > 0 ){
							executeJobRequestOption.setFileFormat("encrypt_pdf");
							executeJobRequestOption.setPdfPassword(remoteScanSession.getPdfPassword());
						}
						else{
							executeJobRequestOption.setFileFormat("pdf");
						}
					}
					else if ("pdfa".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("pdfa");
					}
					else if ("pdfa_1a".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("pdfa_1a");
					}
					else if ("docx".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("docx");
					}
					else if ("xlsx".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("xlsx");
					}
					else if ("pptx".equals(remoteScanSession.getFileFormatUI())){
						executeJobRequestOption.setFileFormat("pptx");
					}
				}

				// Copies the chosen format into the shared session. If no branch matched, it
				// copies whatever the option held.
				remoteScanSession.setFileFormat(executeJobRequestOption.getFileFormat());
				
				// 条件式をすべて成立させた場合、OriginalSource：Platenを選択させる（ユーザ決定不可、アプリ内自動で送信）
				boolean isAutoSize = !"auto".equals(remoteScanSession.getOriginalSize());	//  true => autoではない
				boolean isNotDetect = "unknown".equals(remoteScanSession.getFeederDetectSize()) && "unknown".equals(remoteScanSession.getPlatenDetectSize());		// true => Unknown 
				boolean isMfpSupport = remoteScanSession.getOptions().getOriginalSourceOption().getCapableOptions().containsKey("platen");
				
				if (isAutoSize && isNotDetect && isMfpSupport){
					executeJobRequestOption.setOriginalSource("platen");
				}
				
				// ＯＣＲ設定
				executeJobRequestOption.setUseOCR(remoteScanSession.getUseOCR());
				
				// UseOCR is always sent. The OCR detail options are added only when it is exactly
				// the string "true".
				if ("true".equals(remoteScanSession.getUseOCR())){				
					// OCR言語を設定
					executeJobRequestOption.setOCRLanguage(remoteScanSession.getOCRLanguage());
					// OCRフォント
					executeJobRequestOption.setOCROutputFont(remoteScanSession.getOCROutputFont());
					// 画像回転補正
					executeJobRequestOption.setCorrectImageRotation(remoteScanSession.getCorrectImageRotation());
					// ファイル拡張子
					executeJobRequestOption.setExtractFileName(remoteScanSession.getExtractFileName());
					// OCR精度チェック
					executeJobRequestOption.setOCRAccuracy(remoteScanSession.getOCRAccuracy());
				}

				// Eosa経由でExecute Job
				
				if (null != fromOwnToMfpInetAddressInfo.getMfpAddress()) {
					String MfpAddr =  fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

					// The port comes from the printer settings, and a non-numeric value throws
					// NumberFormatException here. IPv6 MFP addresses are bracketed the same way as
					// the FTP host.
					execJob.setRequestUrl(fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address ? "[" + MfpAddr + "]" : MfpAddr, Integer.parseInt(printerData.getremoteScanPort()));	// 設定されたポート番号を利用
					execJob.setGetParameter(executeJobRequestOption);
					
					// Cancel is checked before and after the blocking send. Returning here skips
					// every dialog and leaves jobExecuteLevel unchanged.
					if (isCancelRemoteScanStartSecond) {
						return;
					}
					
					remoteScanExecJobResult = execJob.executeEosa();
					if (isCancelRemoteScanStartSecond) {
						return;
					}
				}
				
				// If the MFP address was null, no request was sent and this is still false.
				if (remoteScanExecJobResult) {
					// The level moves to ExecuteJob, and the job id is stored in the session
					// before doGetJobStatus is called on this thread.
					jobExecuteLevel = EXECUTE_LEVEL.ExecuteJob;
					// 共通のSessionデータ（RemoteScanSession）にJobIdを設定
					remoteScanSession.setJobId(execJob.getJobId());

					Log.d("ExecuteJob" , "DoGetJobStatus Run");
	
					// GETJOBSTATUSの実行
					doGetJobStatus();
				} else {
					// ダイアログ表示
					isDoExecuteJobError = true;
					// Rolled back, so the forced disconnect and release in the posted runnables
					// run with the pre-ExecuteJob level.
					jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
					
					// A network error or a missing MFP address leads to the network-error dialog.
					// Otherwise the parse-error flag, then the device error code, selects the
					// message.
					if ((!execJob.getIsNetworkError())
							&& (null != fromOwnToMfpInetAddressInfo
									.getMfpAddress())) {
						// Unlike the Wi-Fi and own-address failures above, every dialog from here
						// on sets isStop in its OK handler.
						if (execJob.getIsXmlParseError()) {
							mHandler.post(new Runnable() {
								public void run() {
									// SetDeviceContext：切断
				            		setDeviceContextFalseForce();
				            		// UISessionId：解放
				            		releaseUISessionIdForce();
				            		// ダイアログ表示
					        		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					    			dialog.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
					        		dialog.setCancelable(false);
					        		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					        			public void onClick(DialogInterface dialog, int which) {
					        				// GetDeviceStatusの実行
					        				doGetDeviceStatus();
					        				// BackKey、Searchボタン解除
					    					mMaskBackKey = false;
					    					// NFC処理停止の解除
					    		    		if(setDenyNfcTrue) {
						        				NFCAcceptedDialogActivity.setDenyNfc(false);
						        				setDenyNfcTrue = false;
					    		    		}
					        				// サービス停止のためExitt状態とする
					        				isStop = true;
					        			}
					            	});
					        		dialog.create();
					        		dialog.show().setCanceledOnTouchOutside(false);
					        		// 処理中ダイアログの解除
					        		if(mProgressDialog != null) {
						        		mProgressDialog.dismiss();
						        		mProgressDialog = null;
					        		}
								}
							});
						} else {
							// Only this case clears isRemoteScanOn and reloads scanner data
							// instead of calling doGetDeviceStatus.
							if ("ActionNotSupported".equals(execJob.getErrorCode())) {
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
						        		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					                	dialog.setMessage(R.string.MSG_REMOTESCAN_NOTSUPPORT);
						        		dialog.setCancelable(false);
						        		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
						        			public void onClick(DialogInterface dialog, int which) {
						        				// BackKey、Searchボタン解除
					                			mMaskBackKey = false;
					                			// NFC処理停止の解除
					    		        		if(setDenyNfcTrue) {
						                    		NFCAcceptedDialogActivity.setDenyNfc(false);
						                    		setDenyNfcTrue = false;
					    		        		}
					                			// サービス停止のためExitt状態とする
						        				isStop = true;
						        				// サービスステータス・フラグを停止とする
						        				isRemoteScanOn = false;
						        				getSccanerData_Load(false, false);
						        			}
						            	});
						        		dialog.create();
						        		dialog.show().setCanceledOnTouchOutside(false);
						        		// 処理中ダイアログの解除
						        		if(mProgressDialog != null) {
							        		mProgressDialog.dismiss();
							        		mProgressDialog = null;
						        		}
									}
								});
							} else if ("AccessDenied".equals(execJob.getErrorCode())) {
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
					            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					                	dialog.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED_MAIN);
					            		dialog.setCancelable(false);
					            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					            			public void onClick(DialogInterface dialog, int which) {
					            				// GetDeviceStatusの実行
					            				doGetDeviceStatus();
					            				// BackKey、Searchボタン解除
					        					mMaskBackKey = false;
					        					// NFC処理停止の解除
					        		    		if(setDenyNfcTrue) {
						            				NFCAcceptedDialogActivity.setDenyNfc(false);
						            				setDenyNfcTrue = false;
					        		    		}
					            				// サービス停止のためExitt状態とする
					            				isStop = true;
					        				}
				        	            });
					            		dialog.create();
					            		dialog.show().setCanceledOnTouchOutside(false);
		        	            		// 処理中ダイアログの解除
					            		if(mProgressDialog != null) {
						            		mProgressDialog.dismiss();
						            		mProgressDialog = null;
					            		}
									}
								});
							} else if ("LimitReached".equals(execJob.getErrorCode())) {
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
					            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					            		dialog.setMessage(R.string.MSG_REMOTESCAN_LIMITREACHED);
					            		dialog.setCancelable(false);
					            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					            			public void onClick(DialogInterface dialog, int which) {
					            				// GetDeviceStatusの実行
					            				doGetDeviceStatus();
					            				// BackKey、Searchボタン解除
					        					mMaskBackKey = false;
					        					// NFC処理停止の解除
					        		    		if(setDenyNfcTrue) {
						            				NFCAcceptedDialogActivity.setDenyNfc(false);
						            				setDenyNfcTrue = false;
					        		    		}
					            				// サービス停止のためExitt状態とする
					            				isStop = true;
					        				}
					        			});
					            		dialog.create();
					            		dialog.show().setCanceledOnTouchOutside(false);
					            		// 処理中ダイアログの解除
					            		if(mProgressDialog != null) {
						            		mProgressDialog.dismiss();
						            		mProgressDialog = null;
					            		}
									}
								});
							} else if ("OriginalNotDetected".equals(execJob.getErrorCode())) {
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
					            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					                	dialog.setMessage(R.string.MSG_REMOTESCAN_ORIGINALNOTDETECTED);
					            		dialog.setCancelable(false);
					            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					            			public void onClick(DialogInterface dialog, int which) {
					            				// GetDeviceStatusの実行
					            				doGetDeviceStatus();
					            				// BackKey、Searchボタン解除
					        					mMaskBackKey = false;
					        					// NFC処理停止の解除
					        		    		if(setDenyNfcTrue) {
						            				NFCAcceptedDialogActivity.setDenyNfc(false);
						            				setDenyNfcTrue = false;
					        		    		}
					        					// サービス停止のためExitt状態とする
					            				isStop = true;
					            			}
					            		});
					            		dialog.create();
					            		dialog.show().setCanceledOnTouchOutside(false);
					            		// 処理中ダイアログの解除
					            		if(mProgressDialog != null) {
						            		mProgressDialog.dismiss();
						            		mProgressDialog = null;
					            		}
									}
								});
							} else if ("InvalidArgs".equals(execJob.getErrorCode()) ||
										"OperationFailed".equals(execJob.getErrorCode())) {
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
					            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					            		dialog.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
					            		dialog.setCancelable(false);
					            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					            			public void onClick(DialogInterface dialog, int which) {
					            				// GetDeviceStatusの実行
					            				doGetDeviceStatus();
					            				// BackKey、Searchボタン解除
					        					mMaskBackKey = false;
					        					// NFC処理停止の解除
					        		    		if(setDenyNfcTrue) {
						            				NFCAcceptedDialogActivity.setDenyNfc(false);
						            				setDenyNfcTrue = false;
					        		    		}
					            				// サービス停止のためExitt状態とする
					            				isStop = true;
					        				}
				        	            });
					            		dialog.create();
					            		dialog.show().setCanceledOnTouchOutside(false);
					            		// 処理中ダイアログの解除
					            		if(mProgressDialog != null) {
						            		mProgressDialog.dismiss();
						            		mProgressDialog = null;
					            		}
									}
								});
							} else if ("VKeyIsNotValid".equals(execJob.getErrorCode())) {
								// An invalid Vkey is reported with the access-denied message.
								mHandler.post(new Runnable() {
									public void run() {
										// SetDeviceContext：切断
					            		setDeviceContextFalseForce();
					            		// UISessionId：解放
					            		releaseUISessionIdForce();
					            		// ダイアログ表示
					            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
					            		dialog.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
					            		dialog.setCancelable(false);
					            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
					            			public void onClick(DialogInterface dialog, int which) {
					            				// GetDeviceStatusの実行
					            				doGetDeviceStatus();
					            				// BackKey、Searchボタン解除
					        					mMaskBackKey = false;
					        					// NFC処理停止の解除
					        		    		if(setDenyNfcTrue) {
						            				NFCAcceptedDialogActivity.setDenyNfc(false);
						            				setDenyNfcTrue = false;
					        		    		}
					        					// サービス停止のためExitt状態とする
					            				isStop = true;
					            			}
					        			});
					            		dialog.create();
					            		dialog.show().setCanceledOnTouchOutside(false);
		        	            		// 処理中ダイアログの解除
					            		if(mProgressDialog != null) {
						            		mProgressDialog.dismiss();
						            		mProgressDialog = null;
					            		}
									}
								});
							}
						}
					} else {
						mHandler.post(new Runnable() {
							public void run() {
								// SetDeviceContext：切断
			            		setDeviceContextFalseForce();
			            		// UISessionId：解放
			            		releaseUISessionIdForce();
			            		// ダイアログ表示
			            		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanStartActivity.this);
			            		dialog.setMessage(R.string.MSG_NETWORK_ERR);
			            		dialog.setCancelable(false);
			            		dialog.setPositiveButton(getString(R.string.ok_msg) ,new DialogInterface.OnClickListener() {
			            			public void onClick(DialogInterface dialog, int which) {
			            				// GetDeviceStatusの実行
			            				doGetDeviceStatus();
			            				// BackKey、Searchボタン解除
			        					mMaskBackKey = false;
			        					// NFC処理停止の解除
			        		    		if(setDenyNfcTrue) {
				            				NFCAcceptedDialogActivity.setDenyNfc(false);
				            				setDenyNfcTrue = false;
			        		    		}
			        					// サービス停止のためExitt状態とする
			            				isStop = true;
			        				}
			            		});
			            		dialog.create();
			            		dialog.show().setCanceledOnTouchOutside(false);
			            		// 処理中ダイアログの解除
			            		if(mProgressDialog != null) {
				            		mProgressDialog.dismiss();
				            		mProgressDialog = null;
			            		}
							}
						});
					}
				}
        	}
        });
        // start() returns at once. Outcomes surface only through runnables posted to mHandler or
        // through doGetJobStatus on the worker.
        thread.start();	
	}
}
