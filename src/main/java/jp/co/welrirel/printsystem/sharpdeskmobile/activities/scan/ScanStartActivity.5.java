package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobStatus;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.GetJobStatusRequestOption;

public class ScanStartActivity extends Activity implements View.OnClickListener {
	private ProgressDialog mProgressDialog = null;

	private final Context mContext = this;

	private final Handler mHandler = new Handler();

	private String mFtpServerStoreDir = null;

	private boolean mMaskBackKey = false;

	/**
	 * Set when the job ends by cancellation, error or request failure. It stops file creation and
	 * the completion message.
	 */
	private boolean isStop = false;

	private boolean isError = false;

	private boolean isNonFile = false;

	private boolean isScanCanceled = false;

	private boolean isServerInitError = false;

	private boolean isRemoteScanDataEnd = false;

	private String beforeJobStatus = "";

	private AlertDialog mDlg = null;

	private boolean setDenyNfcTrue = false;

	private enum EXECUTE_MODE {
		START,
		CANCEL,
		FINISH
	}

	/**
	 * The polling thread sets this to START. The UI thread sets CANCEL, and the FINISHED branch
	 * sets FINISH, to stop the loop.
	 */
	private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;

	/**
	 * リモートスキャンジョブステータス取得
	 */
	private void doGetJobStatus() {
		// Polls the remote scan job status on a worker thread until jobPollingMode leaves START,
		// pausing 2 seconds between polls. All dialog work is posted to mHandler, so it runs on
		// the thread that created the activity.
		Runnable r = new Runnable() {

			public void run() {
				// RemoteScanSessionクラスのインスタンスを取得
				RemoteScanSession rss = RemoteScanSession.getInstance();

				// GetJobStatusクラスのインスタンスを取得
				final GetJobStatus gjs = new GetJobStatus();

				jobPollingMode = EXECUTE_MODE.START;

				while(jobPollingMode == EXECUTE_MODE.START) {
					// Holds the status from the previous poll, taken before the new request, so
					// the check further down can tell whether the status has changed.
					beforeJobStatus = ""+gjs.getStatus();

					PrinterData printerInfo = getSelectedScannerData();
					FromOwnToMfpInetAddressInfo addressInfo = Common.getFromOwnToMfpInetAddressInfo(printerInfo.getipAdd());

					boolean isSuccess = false;
					if (addressInfo.getMfpAddress() != null) {

						String ip = addressInfo.getMfpAddress().getHostAddress();
						// An IPv6 literal must be wrapped in brackets before a port can follow it
						// in the request URL.
						if (addressInfo.getMfpAddress() instanceof Inet6Address) {
							ip = "[" + ip + "]";
						}
						// EOSAに接続してジョブ情報を取得する
						gjs.setRequestUrl(ip, Integer.parseInt(printerInfo.getremoteScanPort()));

						// リクエストオプション設定
						GetJobStatusRequestOption gjsro = new GetJobStatusRequestOption();
						gjsro.setJobId(rss.getJobId());
						gjs.setGetParameter(gjsro);

						isSuccess = gjs.executeEosa();
					}


					// The UI thread may have set CANCEL or FINISH while the request was running.
					// In that case the result is dropped and the loop ends.
					if(jobPollingMode != EXECUTE_MODE.START) {
						break;
					}

					// A missing MFP address also lands here, because isSuccess stays false. The
					// failure dialog is posted and this thread ends at once.
					if(isSuccess == false) {

						mHandler.post(new Runnable() {

							public void run() {

								jobPollingMode = EXECUTE_MODE.CANCEL;

								// リモートスキャンに失敗しました
								isStop = true;
								setDeviceContextFalseForce();
								releaseUISessionIdForce();

								// AlertDialogクラスのインスタンスを生成
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								// 確認ダイアログのメッセージを設定
								builder.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
								// キャンセル不可に設定
								builder.setCancelable(false);

								// OKボタンのラベルを設定
								builder.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface arg0,
													int arg1) {

												// The NFC block is lifted only if this activity set
												// it, and the flag is cleared so it is lifted only
												// once.
												mMaskBackKey = false;
												if(setDenyNfcTrue){
													NFCAcceptedDialogActivity.setDenyNfc(false);
													setDenyNfcTrue = false;
												}
												doGetDeviceStatus();
											}

										});

								// AlertDialogクラスのインスタンスを生成
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);
								// プログレスダイアログの消去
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
						return;
					}

					// FTPサーバー初期化エラー
					if (isRemoteScanDataEnd && isServerInitError) {
						mHandler.post(new Runnable() {
							public void run() {
								jobPollingMode = EXECUTE_MODE.CANCEL;

								setDeviceContextFalseForce();
								releaseUISessionIdForce();

								// AlertDialogクラスのインスタンスを生成
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								// 確認ダイアログのメッセージを設定
								builder.setMessage(getString(R.string.MSG_FTP_SERVER_INIT_ERROR));
								// キャンセル不可に設定
								builder.setCancelable(false);

								// OKボタンのラベルを設定
								builder.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0,
																int arg1) {
												mMaskBackKey = false;
												if(setDenyNfcTrue){
													NFCAcceptedDialogActivity.setDenyNfc(false);
													setDenyNfcTrue = false;
												}
												getSccanerData_Load(false, false);
											}
										});

								// AlertDialogクラスのインスタンスを生成
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);
								// プログレスダイアログの消去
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
						return;
					}


					// An unchanged status is not handled again. The loop just waits 2 seconds and
					// polls once more, so each status is acted on only when it changes.
					if(beforeJobStatus.equals(""+gjs.getStatus()) == true) {
						try {
							// 2秒停止
							Thread.sleep(2000);
						}
						catch (InterruptedException e) {
						}
						continue;
					}

					if(jobPollingMode != EXECUTE_MODE.START) {
						Log.d("ExecuteJob", "jobPollingMode != EXECUTE_MODE.START break");
						break;
					}


					// mFtpServerStoreDir must name an existing directory here, because list() is
					// read without a null check.
					File fileList = new File(mFtpServerStoreDir);

					// getStatusがCANCELEDで途中までファイルが生成されている場合はFINISHEDで処理
					if("CANCELED".equals(gjs.getStatus()) && fileList.list().length > 0){
						gjs.setStatus("FINISHED");
					}

					if("STARTED".equals(gjs.getStatus())
							|| "QUEUED".equals(gjs.getStatus())) {
						// リモートスキャン実行ダイアログを作成
						mHandler.post(new Runnable() {
							public void run() {
								// リモートスキャン実行ダイアログを作成
								if (mProgressDialog == null) {
									createScanningDialog();
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}
						});
					}
					else if("STOPPED".equals(gjs.getStatus())) {
						// ジャムが発生
						final String skippedPageCount = gjs.getSkippedPageCount();
						mHandler.post(new Runnable() {
							public void run() {
								if (mDlg == null) {
									createJamAlertDialog();
								}
								// While jammed, the dialog's OK button stays disabled. The SCANNED
								// branch enables it again once the jam is cleared.
								mDlg.setMessage(String.format(getString(R.string.MSG_REMOTESCAN_JAMED), skippedPageCount));
								mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

								// プログレスダイアログの消去
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
							}
						});
					}
					else if("SCANNED".equals(gjs.getStatus())) {
						// ジャム解除
						mHandler.post(new Runnable() {
							public void run() {
								// The nested post puts this work behind any messages queued on the
								// handler in the meantime.
								mHandler.post(new Runnable() {

									public void run() {
										if (mDlg == null) {
											createJamAlertDialog();
										}
										mDlg.setMessage(getString(R.string.MSG_REMOTESCAN_JAMCLEAR));
										mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

										// プログレスダイアログの消去
										if (mProgressDialog != null) {
											mProgressDialog.dismiss();
											mProgressDialog = null;
										}
									}
								});
							}
						});
					}
					else if("CANCELED".equals(gjs.getStatus())) {
						// キャンセル

						setDeviceContextFalseForce();
						releaseUISessionIdForce();

						mHandler.post(new Runnable() {
							public void run() {

								jobPollingMode = EXECUTE_MODE.CANCEL;

								// リモートスキャンがキャンセルされました
								isStop = true;

								// AlertDialogクラスのインスタンスを生成
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								// 確認ダイアログのメッセージを設定
								builder.setMessage(R.string.MSG_REMOTESCAN_CANCELED);
								// キャンセル不可に設定
								builder.setCancelable(false);

								// OKボタンのラベルを設定
								builder.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface arg0,
													int arg1) {
												doGetDeviceStatus();

												mMaskBackKey = false;
												if(setDenyNfcTrue){
													NFCAcceptedDialogActivity.setDenyNfc(false);
													setDenyNfcTrue = false;
												}
											}

										});

								// AlertDialogクラスのインスタンスを生成
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);
								// プログレスダイアログの消去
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
					else if ("ERROR_ALL_PAGE_BLANK".equals(gjs.getStatus())) {

						setDeviceContextFalseForce();
						releaseUISessionIdForce();

						mHandler.post(new Runnable() {

							public void run() {
								jobPollingMode = EXECUTE_MODE.CANCEL;

								isStop = true;

								// AlertDialogクラスのインスタンスを生成
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								// 確認ダイアログのメッセージを設定
								builder.setMessage(R.string.MSG_REMOTESCAN_ALLPAGEBLANK);
								// キャンセル不可に設定
								builder.setCancelable(false);
								// OKボタンのラベルを設定
								builder.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0,
																int arg1) {
												doGetDeviceStatus();
												mMaskBackKey = false;
												if(setDenyNfcTrue){
													NFCAcceptedDialogActivity.setDenyNfc(false);
													setDenyNfcTrue = false;
												}
											}
										});

								// AlertDialogクラスのインスタンスを生成
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);
								// プログレスダイアログの消去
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
					else if("ERROR".equals(gjs.getStatus())) {
						// エラー発生

						setDeviceContextFalseForce();
						releaseUISessionIdForce();

						mHandler.post(new Runnable() {
							public void run() {
								jobPollingMode = EXECUTE_MODE.CANCEL;

								isStop = true;

								// AlertDialogクラスのインスタンスを生成
								AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
								// 確認ダイアログのメッセージを設定
								builder.setMessage(R.string.MSG_REMOTESCAN_ERR);
								// キャンセル不可に設定
								builder.setCancelable(false);
								// OKボタンのラベルを設定
								builder.setPositiveButton(getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0,
																int arg1) {
												mMaskBackKey = false;
												if(setDenyNfcTrue){
													NFCAcceptedDialogActivity.setDenyNfc(false);
													setDenyNfcTrue = false;
												}
												getSccanerData_Load(false, false);
											}

										});

								// AlertDialogクラスのインスタンスを生成
								builder.create();
								builder.show().setCanceledOnTouchOutside(false);
								// プログレスダイアログの消去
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
					else if("FINISHED".equals(gjs.getStatus())) {

						mHandler.post(new Runnable() {
							public void run() {
								// リモートスキャン実行ダイアログを作成
								if (mProgressDialog == null) {
									createScanningDialog();
								}
								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}
						});

						// Files are built only if no earlier error or stop was recorded.
						if (!isError && !isStop) {
							// ファイル作成
							updateMessage(getString(R.string.MSG_SCAN_MAKEFILE));
							ArrayList<String> lstCreateFiles = new ArrayList<String>();

							// ファイル名をソートして取得
							File[] source = FileSortUtil
									.listSortedFiles(fileList);

							for (File content : source) {
								// ファイルか判定
								if (content.isFile()) {
									// 対応フォーマットか判定
									if (Common.FILE_TYPE.NON != Common.checkFiletype(content
											.getAbsolutePath())
											&& Common.FILE_TYPE.OTHER != Common.checkFiletype(content
													.getAbsolutePath())) {
										lstCreateFiles.add(content
												.getAbsolutePath());
									}
								}
							}

							// An empty store directory marks the scan as cancelled, which selects
							// MSG_SCAN_CANCEL below.
							if(source.length == 0){
								isScanCanceled = true;
							}

							int fileNum = lstCreateFiles.size();
							// Having no supported file counts as both an error and a "no file"
							// result.
							if(fileNum == 0) {
								isNonFile = true;
								isError = true;
							} else {
								for (int i = 0 ; i < fileNum ; i++) {
									try {
										// 一時ファイル作成
										ArrayList<String> tmpFilePathGroup = new ArrayList<String>();
										int ret = 0;

										try {
											// If ForceCloseException is thrown, ret stays 0, so
											// that file counts as created.
											ret = Common.createTempPictureGroup(lstCreateFiles.get(i), tmpFilePathGroup, true, true,
													mFtpServerStoreDir, mContext, true, false);
										} catch (ForceCloseException e) {
										}

										// -1 means a general error and -6 means an unsupported
										// file. Any other value counts as success.
										if (-1 == ret) {
											// エラー発生の場合
											isError = true;
										} else if (-6 == ret) {
											// 非対応ファイルの場合
											isNonFile = true;
											isError = true;
										}

									} catch (IOException e) {
										isError = true;
									}
								}
							}
						}

						if (!isStop) {
							// 完了メッセージ
							delbuttonupdateMessage(getString(R.string.MSG_DID_SCAN));
						}

						try {
							// 1秒待つ
							Thread.sleep(1000);
						}
						catch (InterruptedException e) {
						}

						// Setting FINISH here ends the loop after the trailing sleep.
						jobPollingMode = EXECUTE_MODE.FINISH;

						setDeviceContextFalseForce();
						releaseUISessionIdForce();

						if (!isStop) {
							// スキャン結果のダイアログ表示
							final String resultMsg;
							// Example: if the directory had files but none of them were supported,
							// isNonFile is set and isScanCanceled is not, so MSG_NO_SCAN_FILE is
							// shown. An empty directory, or an error from createTempPictureGroup,
							// gives MSG_SCAN_CANCEL.
							if (!isStop && (isError || isNonFile)) {
								// ファイル作成失敗メッセージ
								if (isScanCanceled || !isNonFile) {
									resultMsg = getString(R.string.MSG_SCAN_CANCEL);
								} else {
									resultMsg = getString(R.string.MSG_NO_SCAN_FILE);
								}
							} else {
								// スキャン成功メッセージ
								resultMsg =  getString(R.string.MSG_SCAN_COMPLETE);
								// Remote scan data is saved only when the scan succeeded.
								rss.saveRemoteScanData(getSharedPreferences("SharpdeskM", MODE_PRIVATE));
							}
							// リモートスキャン終了
							mHandler.post(new Runnable() {
								public void run() {

									// AlertDialogクラスのインスタンスを生成
									AlertDialog.Builder builder = new AlertDialog.Builder(
											ScanStartActivity.this);

									// 確認ダイアログのメッセージを設定
									builder.setMessage(resultMsg);

									// キャンセル不可に設定
									builder.setCancelable(false);

									// OKボタンのラベルを設定
									builder.setPositiveButton(getString(R.string.ok_msg),
											new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface arg0,
																	int arg1) {
													mMaskBackKey = false;
													if(setDenyNfcTrue){
														NFCAcceptedDialogActivity.setDenyNfc(false);
														setDenyNfcTrue = false;
													}
													// The app moves to the next screen only when no
													// stop, error or unsupported-file flag is set.
													// Otherwise it goes back to loading the scanner
													// data.
													if (!isStop && !isError && !isNonFile) {
														sendNextActivity();
													} else {
														// コース解除
														getSccanerData_Load(false, false);
													}

													// Set after the branch above, so the check there
													// still sees the state from before the tap.
													isStop = true;
												}

											});

									// AlertDialogクラスのインスタンスを生成
									builder.create();
									builder.show().setCanceledOnTouchOutside(false);
									// プログレスダイアログの消去
									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
										mProgressDialog = null;
									}
								}

							});
						}
					}

					// Every status, including ones not handled above, waits 2 seconds before the
					// next poll.
					try {
						// 2秒停止
						Thread.sleep(2000);
					}
					catch (InterruptedException e) {
					}
				}
			}
		};
		// The thread is not kept, so it can only be stopped through jobPollingMode.
		Thread t = new Thread(r);
		t.start();
	}


}
