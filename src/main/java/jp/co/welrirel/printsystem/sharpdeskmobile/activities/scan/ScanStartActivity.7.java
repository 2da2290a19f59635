package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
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
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server.FTPDaemon;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server.SDProcListener;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.HttpManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * Runs one scan: registers a profile on the scanner over HTTP, receives files on a local FTP
 * server, converts them, and can then delete the profile. Each step runs on a worker thread that
 * records its result in a field and dismisses the progress dialog. The dialog's dismiss listener
 * then decides the next step on the UI thread.
 */
public class ScanStartActivity extends Activity implements View.OnClickListener {

	/** コンテキストを保持する。 */
	private final Context mContext = this;

	/** ハンドラ。 */
	private final Handler mHandler = new Handler();

	/** 作業ダイアログ。 */
	private ProgressDialog mProgressDialog = null;

	/** プロフィールデータ格納用 */
	private ProfileData mProfileData = null;

	/** タスク */
	private Thread mScanTask = null;

	/** ftp保存先ディレクトリ */
	private String mFtpServerStoreDir = null;
	/** ftpベースディレクトリ */
	private String mFtpServerStoreBaseDir = null;
	/** ftpポート番号 */
	private int mFtpServerPort;

	/** FTPユーザ名 */
	private String mFtpUserName = null;
	/** FTPパスワード */
	private String mFtpUserPassword = null;

	/** バックキー表示制御 */
	private boolean mMaskBackKey = false;

	/** NFC接続Denyダイアログ表示許可フラグ */
	private boolean setDenyNfcTrue = false;

	/** HttpManger結果 */
	private int mProfileResultId = 0;

	/** スキャン開始に戻すためのフラグ */
	private boolean isStop = false;

	/** エラーの場合のフラグ */
	private boolean isError = false;

	/** 選択ファイルに変換可能ファイルが存在しない場合のフラグ */
	private boolean isNonFile = false;

	/** スキャンデータ無しの場合のフラグ */
	private boolean isScanCanceled = false;

	/** サーバ初期化エラーの場合のフラグ */
	private boolean isServerInitError = false;

	/**
	 * プロファイル登録を開始する。
	 */
	private void startProfileMod() {
		// ダイアログを表示
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage((CharSequence) getString(R.string.MSG_DEL_PROFILE));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface di) {
				// The worker thread writes mProfileResultId before calling dismiss(), so this
				// switch sees the result of the finished request. Every case except 1 leaves the
				// scan unstarted and only re-enables the back key and NFC.
				switch (mProfileResultId) {
				//設定情報取得成功時
				case 1:
					startScanTask();
					break;
				//設定情報取得エラー時
				case -1:
					adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					final AlertDialog ad = adb.show();
					ad.setCanceledOnTouchOutside(false);
					break;
				//IPアドレス取得エラー
				case -2:
					adb.setMessage(getString(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					final AlertDialog ad2 = adb.show();
					ad2.setCanceledOnTouchOutside(false);
					break;
				case 4:
					adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR_SCANNER_PROCESSING));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					final AlertDialog ad3 = adb.show();
					ad3.setCanceledOnTouchOutside(false);
					break;
				// 異常時
				default:
					adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
						}
					});
					adb.create();
					final AlertDialog ad4 = adb.show();
					ad4.setCanceledOnTouchOutside(false);
					break;
				}
			}
		});

		mProgressDialog.show();

		mScanTask = new Thread(
			new Runnable() {
				@Override
				public void run() {
					final FromOwnToMfpInetAddressInfo fota = Common
							.getFromOwnToMfpInetAddressInfo(getSelectedScannerData()
									.getipAdd());
					// The own address is checked first: a missing own address gives -2, a missing
					// scanner address gives -1. Both paths dismiss the dialog so the listener
					// still runs.
					if (fota.getOwnAddress() == null) {
						mProfileResultId = -2;
						mProgressDialog.dismiss();
						return;
					}
					if (fota.getMfpAddress() == null) {
						mProfileResultId = -1;
						mProgressDialog.dismiss();
						return;
					}

					String strIpAddress = fota.getMfpAddress()
							.getHostAddress();
					// IPv6 literals need brackets to be used as a host, e.g. fe80::1 becomes
					// [fe80::1].
					if (fota.getMfpAddress() instanceof Inet6Address) {
						strIpAddress = "[" + strIpAddress + "]";
					}

					updateMessage(getString(R.string.MSG_REG_PROFILE));

					final HttpManager httpManager = new HttpManager(
							strIpAddress);

					mProfileResultId = httpManager
							.modProfile(
									mProfileData.getprofileName(),
									mProfileData.getserchString(),
									Common.PROFILE_POST_USER_AUTH.USERA_VALID,
									mFtpUserName,
									mFtpUserPassword,
									Common.trimScopeID(fota.getOwnAddress()
											.getHostAddress()));

					mProgressDialog.dismiss();
				}
			});
		mScanTask.start();
	}

	/**
	 * プロファイル削除を開始する。
	 */
	private void startProfileDel() {
		// ダイアログを表示
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage((CharSequence) getString(R.string.MSG_DEL_PROFILE));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface di) {
				switch (mProfileResultId) {
				//設定情報削除成功時
				case 1:
					String scanMsg = null;
					scanMsg = getString(R.string.MSG_SCAN_CANCEL);
					// Complete is shown only when the scan was not stopped, did not fail and
					// produced files. No-file is shown when no convertible file came but something
					// was received. Every other case shows the cancel message. For example, an
					// empty receive directory sets isScanCanceled and isNonFile, which gives the
					// cancel message.
					if (!isStop && !isError && !isNonFile) {
						scanMsg = getString(R.string.MSG_SCAN_COMPLETE);
					} else if (!isScanCanceled && isNonFile) {
						scanMsg = getString(R.string.MSG_NO_SCAN_FILE);
					}
					adb.setMessage(scanMsg);
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
							// Only a fully successful scan moves on to the next activity. Other
							// outcomes stay on this screen.
							if (!isStop && !isError && !isNonFile) {
								// Activityへ遷移
								sendNextActivity();
							}
						}
					});
					adb.create();
					final AlertDialog ad = adb.show();
					ad.setCanceledOnTouchOutside(false);
					break;
				case 4:
					adb.setMessage(getString(R.string.MSG_DEL_PROFILE_ERR_SCANNER_PROCESSING));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
							// A profile-deletion failure still reports the scan outcome after OK,
							// through a second alert.
							if (!isStop && !isError && !isNonFile) {
								// Activityへ遷移
								sendNextActivity();
							} else if (isNonFile) {
								if (isScanCanceled) {
									Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
								} else {
									Common.showSimpleAlertDialog(R.string.MSG_NO_SCAN_FILE, ScanStartActivity.this);
								}
							} else {
								Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
							}
						}
					});
					adb.create();
					final AlertDialog alertDialog = adb.show();
					alertDialog.setCanceledOnTouchOutside(false);
					break;
				//設定情報削除エラー時
				default:
					adb.setMessage(getString(R.string.MSG_DEL_PROFILE_ERR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
							if (!isStop && !isError && !isNonFile) {
								// Activityへ遷移
								sendNextActivity();
							} else if (isNonFile) {
								if (isScanCanceled) {
									Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
								} else {
									Common.showSimpleAlertDialog(R.string.MSG_NO_SCAN_FILE, ScanStartActivity.this);
								}
							} else {
								Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
							}
						}
					});
					adb.create();
					final AlertDialog ad2 = adb.show();
					ad2.setCanceledOnTouchOutside(false);
					break;
				}
			}
		});

		mProgressDialog.show();

		mScanTask = new Thread(
			new Runnable() {
				@Override
				public void run() {
					try {
						// An interrupt only shortens the wait. The deletion request still follows.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}

					// Only the scanner address is needed to delete the profile, so a missing own
					// address is not checked here.
					final FromOwnToMfpInetAddressInfo fota = Common.getFromOwnToMfpInetAddressInfo(getSelectedScannerData().getipAdd());
					if (fota.getMfpAddress() == null) {
						mProfileResultId = -1;
						mProgressDialog.dismiss();
						return;
					}

					String strIpAddress = fota.getMfpAddress().getHostAddress();
					if (fota.getMfpAddress() instanceof Inet6Address) {
						strIpAddress = "[" + strIpAddress + "]";
					}

					final HttpManager httpManager = new HttpManager(strIpAddress);
					mProfileResultId = httpManager.delProfile(mProfileData.getprofileName());

					mProgressDialog.dismiss();
				}
			});
		mScanTask.start();
	}
	/**
	 * スキャン実行を開始する。
	 */
	private void startScanTask() {
		// ダイアログを表示
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// FTPベースディレクトリ（保存先）のファイルを削除する。
		for (final File file : new File(mFtpServerStoreBaseDir).listFiles()) {
			if (file.isFile()) {
				try {
					file.delete();
				} catch (final Exception e) {
				}
			}
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String Scantext = null;
		if (getSelectedScannerData().getIsNovaLight()) {
			Scantext = getString(R.string.MSG_WAIT_SCAN_NOVALIGHT);
		} else {
			Scantext = getString(R.string.MSG_WAIT_SCAN) + "\r\n";
			Scantext += String.format(getString(R.string.profilename_msg), mProfileData.getprofileName());
			Scantext += "\r\n";
			Scantext += String.format(getString(R.string.searchstring_msg), mProfileData.getserchString());
		}
		mProgressDialog.setMessage((CharSequence) Scantext);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// di.cancel() dismisses the dialog, so the dismiss listener runs at once while the worker
		// thread may still be polling. Setting isStop makes scanData leave its loop and stop the
		// server. The worker then skips its own dismiss.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface di, final int i) {
				di.cancel();
				isStop = true;
			}
		});

		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface di) {
				// A server that failed to start skips the result message. Profile deletion still
				// follows once OK is pressed.
				if (isServerInitError) {
					adb.setMessage(getString(R.string.MSG_FTP_SERVER_INIT_ERROR));
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							if (mProfileData.getisDelete()) {
								startProfileDel();
							}
						}
					});
					adb.create();
					final AlertDialog ad = adb.show();
					ad.setCanceledOnTouchOutside(false);
					return;
				}

				// When the profile is to be deleted, the result message is left to the dismiss
				// listener in startProfileDel. It is not shown here.
				if (mProfileData.getisDelete()) {
					startProfileDel();
				} else {
					String scanMsg = null;
					scanMsg = getString(R.string.MSG_SCAN_CANCEL);
					if (!isStop && !isError && !isNonFile) {
						scanMsg = getString(R.string.MSG_SCAN_COMPLETE);
					} else if (!isScanCanceled && isNonFile) {
						scanMsg = getString(R.string.MSG_NO_SCAN_FILE);
					}
					adb.setMessage(scanMsg);
					adb.setCancelable(false);
					adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface di, final int i) {
							mMaskBackKey = false;
							if (setDenyNfcTrue) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
								setDenyNfcTrue = false;
							}
							if (!isStop && !isError && !isNonFile) {
								// Activityへ遷移
								sendNextActivity();
							}
						}
					});
					adb.create();
					final AlertDialog ad = adb.show();
					ad.setCanceledOnTouchOutside(false);
				}
			}
		});

		mProgressDialog.show();

		mScanTask = new Thread(
			new Runnable() {
				@Override
				public void run() {
					scanData();
					if (isServerInitError) {
						mProgressDialog.dismiss();
						return;
					}
					if (!isError && !isStop) {
						updateMessage(getString(R.string.MSG_SCAN_MAKEFILE));
						final File file = new File(mFtpServerStoreDir);

						final ArrayList<String> tempFiles = new ArrayList<String>();
						int num = 0;
						// Files are converted in the order FileSortUtil returns them.
						final File[] files = FileSortUtil.listSortedFiles(file);
						for (final File file_tmp : files) {
							// 変換可能なファイルのみが対象
							if (file_tmp.isFile()
								&& (Common.FILE_TYPE.NON != Common.checkFiletype(file_tmp
									.getAbsolutePath()))
								&& (Common.FILE_TYPE.OTHER != Common.checkFiletype(file_tmp
									.getAbsolutePath()))) {
								tempFiles.add(file_tmp.getAbsolutePath());
							}
						}

						// 受信ファイルが一つも無い場合はスキャンキャンセル扱い
						if (files.length == 0) {
							isScanCanceled = true;
						}
						num = tempFiles.size();
						if (num == 0) {
							isNonFile = true;
							isError = true;
						} else {
							// Conversion goes on after a failed file. The flags only accumulate,
							// so one failure keeps the whole scan from counting as complete. Each
							// ScanFiles list is new for every file and is not kept.
							for (int i = 0; i < num; i++) {
								try {
									final ArrayList<String> ScanFiles = new ArrayList<String>();
									// 一時画像ファイルを作成する
									int retval = 0;

									try {
										retval = Common.createTempPictureGroup(
												tempFiles.get(i),
												ScanFiles,
												true,
												true,
												mFtpServerStoreDir,
												mContext,
												true,
												false);
									} catch (ForceCloseException e) {
										retval = 0;
										ConvertJpeg.forceClose = false;
									}
									// -1 only marks an error. -6 sets the same flags as finding no
									// convertible file.
									if (-1 == retval) {
										isError = true;
									} else if (-6 == retval) {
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
						// Hides Cancel once receiving is over, so conversion cannot be cancelled
						// partway.
						delbuttonupdateMessage(getString(R.string.MSG_DID_SCAN));
					}
					// インタバールを挟む。
					try {
						// The pause leaves the message posted above visible before the dialog
						// closes.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					// After a cancel the dialog has already been dismissed by its Cancel button,
					// so it is not dismissed again.
					if (!isStop) mProgressDialog.dismiss();
				}
			});
		mScanTask.start();
	}

	/**
	 * スキャン処理を実行する。
	 */
	private void scanData() {
		final FromOwnToMfpInetAddressInfo fota = Common.getFromOwnToMfpInetAddressInfo(getSelectedScannerData().getipAdd());

		final FTPDaemon mFTPDaemon = FTPDaemon.startServer(
				mFtpServerPort,
				mFtpUserName,
				mFtpUserPassword,
				mFtpServerStoreDir,
				fota.getOwnAddress(),
				Common.getCharsetBylang(getString(R.string.lang)));

		// A null daemon means the server could not start. isError is also set so the worker skips
		// conversion.
		if (mFTPDaemon == null) {
			isServerInitError = true;
			isError = true;
			return;
		}
		final SDProcListener listner = mFTPDaemon.getListner();

		// Polls the listener every 100 ms. The loop ends when the server dies, the user cancels,
		// or the status reaches ERROR or QUIT, or the server reports completion. The server is
		// stopped on every exit path.
		while (mFTPDaemon.isAlive() && !isStop) {
			// 待機
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
			}

			final String status = listner.getStatus();

			// STORは受信中表示、ERROR・QUIT・完了時はloopを抜ける
			if (status.equals("STOR") && !isStop) {
				updateMessage(getString(R.string.MSG_SCAN_DOING));
			}
			if (status.equals("ERROR") && !isStop) {
				isError = true;
				break;
			}
			if ((status.equals("QUIT") || mFTPDaemon.isCompleteServer()) && !isStop) {
				break;
			}
		}
		mFTPDaemon.stopServer();
	}

	/**
	 * メッセージを変更する。
	 * @param msg String
	 */
	private void updateMessage(final String msg) {
		// Dialog text is changed through the handler because the callers run on worker threads.
		mHandler.post(
			new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setMessage(msg);
				}
			});
	}

	/**
	 * メッセージを変更する。
	 * @param msg String
	 */
	private void delbuttonupdateMessage(final String msg) {
		mHandler.post(
			new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setMessage(msg);
					mProgressDialog.setCancelable(false);
					// getButton returns the button only after the dialog is shown, which
					// startScanTask does before the worker starts.
					mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(
						View.INVISIBLE);
				}
			});
	}

	/**
	 * activityのfinishとAPIレベルに応じてtaskの削除を行う。
	 */
	@SuppressLint("NewApi")
	private void finishRemoveTask() {
		//AndroidSDKのバージョンが21以上であれば
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//ACTIVITYとTASKを終了する。
			finishAndRemoveTask();
		} else {
			//ACTIVITYを終了する。
			finish();
		}
	}
}
