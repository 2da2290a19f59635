package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import java.net.Inet6Address;
import java.net.InetAddress;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.RequestUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RequestUISessionIdRequestOption;

public class ScanStartActivity extends Activity implements View.OnClickListener {

	/**
	 * スキャン実行状態
	 */
	private enum EXECUTE_LEVEL {
		/**	実行していない */
		None,
		/** スキャナから設定可能な要素を取得できた */
		GetJobSettableElements,
		/** スキャナからUIセッションIDを取得できた */
		RequestUISessionId,
		/** スキャナの個人ユーザコンテキストを確保できた */
		SetDeviceContextTrue,
		/** ジョブを実行した */
		ExecuteJob
	}
	
	/**
	 * 実行モード
	 */
	private enum EXECUTE_MODE {
		START,
		CANCEL,
		FINISH
	}
	
	/** ダイアログ表示に利用する、ハンドラオブジェクト  */
	private final Handler mHandler = new Handler();
	
	/** BACK_KEY のマスクフラグ */
	private boolean mMaskBackKey = false;
	/** SetDeviceContext(true)をキャンセルした場合に真 */
	private boolean isCancelSetDeviceContextTrue = false;
	
	/** SET_ORIGINAL_SIZEのEXECUTE_MODE */
	private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
	
	/** ジョブのステータス */
	private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;
	
	/** 処理待ちダイアログ */
	private ProgressDialog waitProgressDialog = null;
	
	/** 実行の確認ダイアログ */
	private AlertDialog executeJobDlg = null;
	
	/** 処理待ち2ダイアログ */
	private ProgressDialog secondWaitProgressDialog = null;
	
	/** NFCタッチを拒否するよう設定した場合に真 */
	private boolean setDenyNfcTrue = false;
	
	/**
	 * 処理中待ちダイアログを出す 
	 */
	private void showWaitProgressDialog() {
		// Any earlier dialog is closed first so that only one wait dialog is ever shown.
		if(waitProgressDialog != null) {
			waitProgressDialog.dismiss();
			waitProgressDialog = null;
		}
		waitProgressDialog = new ProgressDialog(this);
		waitProgressDialog.setMessage(getString(R.string.MSG_WAITING));
		// The back key and outside touches cannot close the dialog; only the cancel button can.
		waitProgressDialog.setCancelable(false);
		waitProgressDialog.setCanceledOnTouchOutside(false);
		// This button only closes the dialog and stops nothing that is running.
		waitProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		waitProgressDialog.show();
	}
	
	/**
	 * 処理中待ちダイアログを出す (2回目)
	 */
	private void showSecondWaitProgressDialog() {
		// Any earlier dialog is closed first so that only one wait dialog is ever shown.
		if(this.secondWaitProgressDialog != null) {
			secondWaitProgressDialog.dismiss();
			secondWaitProgressDialog = null;
		}
		secondWaitProgressDialog = new ProgressDialog(this);
		secondWaitProgressDialog.setMessage(getString(R.string.MSG_WAITING));
		secondWaitProgressDialog.setCancelable(false);
		secondWaitProgressDialog.setCanceledOnTouchOutside(false);
		secondWaitProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// キャンセルによるジョブ実施キャンセルフラグを有効にする
				isCancelSetDeviceContextTrue = true;
				
				if(jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue) {
					// スキャナー実行の確認ダイアログを閉じる
					if (executeJobDlg != null) {
						executeJobDlg.dismiss();
						executeJobDlg = null;
					}
					
					// SetDeviceContext(false)をして、個人ユーザコンテキストを解放(URI_SESSION_IDは保持)
					originalSizeMode = EXECUTE_MODE.CANCEL;
					setDeviceContextFalseForce();
					
					// RequestUISessionID(false)をして、URI_SESSION_IDを解放
					releaseUISessionIdForce();
					
					// BACK_KEYマスクフラグを無効にする
					mMaskBackKey = false;
					
					// The NFC deny setting is restored only when this activity was the one that
					// set it.
					if(setDenyNfcTrue == true) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
						setDenyNfcTrue = false;
					}
					
				} else if(jobExecuteLevel == EXECUTE_LEVEL.RequestUISessionId) {
					// RequestUISessionID(false)をして、URI_SESSION_IDを解放
					releaseUISessionIdForce();
				}
				
				// Any cancel drops the level back to GetJobSettableElements, whatever level had
				// been reached.
				jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
				
				// The button click itself closes the dialog, so only the reference is cleared
				// here.
				secondWaitProgressDialog = null;
			}
		});
		secondWaitProgressDialog.show();
	}
	
	/**
	 * UIセッションIDを取得する
	 */
	private void doRequestUISessionId() {
		// 接続中ダイアログの表示
		mHandler.post(new Runnable() {
			// This runs on the UI thread before the dialog appears, so a stale cancel from an
			// earlier attempt cannot stop this one.
			public void run() {
				// 確保キャンセルはまだ実施していないので、キャンセルフラグを無効にする
				isCancelSetDeviceContextTrue = false;
				// ダイアログの表示
				showSecondWaitProgressDialog();
			}
		});
		
		// Everything below runs on a worker thread, so every dialog change is posted back through
		// mHandler; the early returns leave jobExecuteLevel unchanged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 接続のチェック
				WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
				// Wi-FiやWi-FiDirectが接続されているかどうかの接続チェック
				if(!Common.checkConnectWifi(wifi)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// ネットワーク接続エラー
							Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, ScanStartActivity.this);
							
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}
						}
					});
					return;
				}
				
				// RequestSession実行用のセッション情報を取得
				RemoteScanSession rss = RemoteScanSession.getInstance();
				// 原稿検知サイズ(ﾌｨｰﾀﾞ詰まり時)
				if("JAM".equals(rss.getFeederDetectSize())) {	// ﾌｨｰﾀﾞ詰まり時のエラー表示
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 原稿読取エラー
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_JAM_ERROR, ScanStartActivity.this);
							
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}
						}
					});
					return;
				}
				
				// スキャン原稿サイズとの組み合わせが未サポートの場合のエラー表示
				if(rss.isNotSizeCapableOptions()) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 組み合わせエラー
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);
							
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							} 
						}
					});
					return;
				}
				// 両面原稿で長尺原稿の場合のエラー表示
				if("duplex".equals(rss.getDuplexMode()) && "long".equals(rss.getOriginalSize())) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 組み合わせエラー
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							} 
						}
					});
					return;
				}
				
				// 特殊原稿選択で長尺原稿の場合のエラー表示
				if("none".equals(rss.getSpecialMode()) == false && "long".equals(rss.getOriginalSize())) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 組み合わせエラー
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							} 
						}
					});
					return;
				}
				
				// 読取サイズが検出可能サイズに満たない場合のエラー表示
				int minWidth = rss.getDetectableMinWidth();
				int minHeight = rss.getDetectableMinHeight();
				int width = 0;
				int height = 0;
				boolean isPreset = false;
				boolean isCustom = false;
				// カスタムサイズの場合
				if("CustomSize1".equals(rss.getOriginalSize()) || "CustomSize2".equals(rss.getOriginalSize())
						|| "CustomSize3".equals(rss.getOriginalSize()) || "CustomSize4".equals(rss.getOriginalSize())
						|| "CustomSize5".equals(rss.getOriginalSize())) {
					isCustom = true;
					
					// Mode 0 opens the preferences as private to this app.
					SharedPreferences preference = getSharedPreferences("SharpdeskM", 0);
					CustomSizeDataManager cm = new CustomSizeDataManager(preference);
					String value = rss.getOriginalSize();
					int i = cm.getCustomSizeIndexForKey(value);
					CustomSizeData custdata = cm.getCustomSizeForIndex(i);
					
					// Only unit "0" is read as millimetres; any other unit value takes the inch
					// path. A non-numeric size field throws NumberFormatException on this thread.
					if("0".equals(custdata.getunit())) {
						// ミリ
						width = Integer.parseInt(custdata.gethorizontalMillimeter());
						height = Integer.parseInt(custdata.getverticalMillimeter());
					} else {
						// インチ(端数は1/8インチ単位)
						float horizontalInch = Integer.parseInt(custdata.gethorizontalInch()) + (Integer.parseInt(custdata.gethorizontalInchFraction())/8f);
						float verticalInch = Integer.parseInt(custdata.getverticalInch()) + (Integer.parseInt(custdata.getverticalInchFraction())/8f);
						// Inches convert to whole millimetres. For example, 8 inch plus fraction 4
						// gives 8.5 inch, times 25.4 is 215.9, rounded to 216 mm.
						width = Math.round(horizontalInch * 25.4f);
						height = Math.round(verticalInch * 25.4f);
					}
					
				} else if("MeishiSize".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false;
					// Preset sizes are width by height in millimetres and are compared only in the
					// duplex check below.
					width = 91;
					height = 55;
				} else if("LSize".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false; 
					width = 89;
					height = 127;
				} else if("2LSize".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false;
					width = 178;
					height = 127;
				} else if("CardSize".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false; 
					width = 86;
					height = 54;
				} else if("japanese_postcard_a6".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false;
					width = 100;
					height = 148;
				} else if("business_card".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false; 
					width = 91;
					height = 55;
				} else if("photo_l".equals(rss.getOriginalSize())) {
					isPreset = true;
					isCustom = false;
					width = 89;
					height = 127;
				}
				// 両面で縦横最小サイズ以下でエラー
				if("duplex".equals(rss.getDuplexMode()) && (isPreset || (isCustom && (width < minWidth || height < minHeight)))) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 組み合わせエラー
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);
							// 接続中ダイアログを閉じる
							if(secondWaitProgressDialog != null) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							} 
						}
					});
					return;
				}
				
				// スキャナ情報の取得
				PrinterData data = getSelectedScannerData();
				
				// RequestUISessionIDEOSAを行う
				RequestUISessionId mRequsetUISessionId = new RequestUISessionId();
				
				boolean flg = false;
				// URLの設定
				FromOwnToMfpInetAddressInfo ownToMfpInetAddressInfo
					= Common.getFromOwnToMfpInetAddressInfo(data.getipAdd());
				// The request is sent only when the MFP address resolved; otherwise flg stays
				// false.
				if (ownToMfpInetAddressInfo.getMfpAddress() != null) {
					InetAddress mfpAddress = ownToMfpInetAddressInfo.getMfpAddress();
					String ipString = mfpAddress.getHostAddress();
					if (mfpAddress instanceof Inet6Address) {
						// An IPv6 literal needs square brackets to be used as the host part of a
						// URL.
						ipString = "[" + ipString + "]";
					}
					// The port is stored as text and must be numeric.
					int port = Integer.parseInt(data.getremoteScanPort());
					mRequsetUISessionId.setRequestUrl(ipString, port);
					RequestUISessionIdRequestOption option = new RequestUISessionIdRequestOption();
					option.setRemoteScanTimeOut(30);
					mRequsetUISessionId.setGetParameter(option);
					flg = mRequsetUISessionId.executeEosa();
				}
				
				if(flg) {
					// The level is raised before the cancel check. A cancel pressed after this
					// point then releases the session through the RequestUISessionId branch of the
					// cancel handler.
					jobExecuteLevel = EXECUTE_LEVEL.RequestUISessionId;
					
					// ここでURI_SESSION_IDを保持する
					rss.setUISessionId(mRequsetUISessionId.getUISessionId());
					
					// キャンセルされていたら、これ以降の処理は行わない
					if(isCancelSetDeviceContextTrue) return;
					
					// SetDevicecontextONEOSAを実行
					doSetDeviceContext();
					
				} else {
					
					// キャンセルされていたら、これ以降の処理は行わない
					if(isCancelSetDeviceContextTrue) return;
					
					// ネットワークエラー?
					if(mRequsetUISessionId.getIsNetworkError() || ownToMfpInetAddressInfo.getMfpAddress() == null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// ネットワーク接続エラー
								Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, ScanStartActivity.this);
								// 接続中ダイアログを閉じる
								if(secondWaitProgressDialog != null) {
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								} 
							}
						});
					} else if("ServerBusy".equals(mRequsetUISessionId.getErrorCode())) {
						// エラーコード:ServerBusy
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// リモートスキャン実行中エラー
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_SESSIONID_GET_ERROR, ScanStartActivity.this);
								// 接続中ダイアログを閉じる
								if(secondWaitProgressDialog != null) {
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								} 
							}
						});
					} else {
						// その他のエラー
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// 通信エラー
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL, ScanStartActivity.this);
								// 接続中ダイアログを閉じる
								if(secondWaitProgressDialog != null) {
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
					}
				}
				
			}
		}).start();
	}
	
}
