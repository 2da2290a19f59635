/*
 * Edits the mail account settings (account, password, host, port, SSL flag and two list-display
 * choices) kept through ProfileData in the "SharpdeskM" preferences. onCreate fills the widgets
 * from the profile and snapshots the text fields and SSL flag. On back, the widgets are compared
 * with that snapshot and the profile's radio indexes to decide whether to confirm leaving. Test
 * and Save run the same chain of checks, each step running only while the error code is 0, and
 * show one alert for the first failure. Test connects on a worker thread and reports through
 * tempMsg; Save writes ProfileData and finishes with RESULT_OK.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.ReceiveMailWrapper;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/***
 * メール設定画面
 */
public class MailSettingActivity extends Activity implements
		View.OnClickListener {

	// 入力欄
	private EditText etxtMailSettingAccountName;
	private EditText etxtMailSettingPassword;
	private EditText etxtMailSettingHostName;
	private EditText etxtMailSettingPortNumber;

	// チェックボックス
	private CheckBox chkMailSettingSSL;
	// ラジオグループ
	private RadioGroup rdgMailSettingDisplayCount;
	private RadioGroup rdgMailSettingDefaultDisplay;
	// プロファイルデータ(メール)
	private ProfileData profileData;

	// 編集前データ保持用
	private String strMailSettingAccountName_F;
	/**
	 * Snapshot taken at the end of onCreate, after the port default is filled in, so a defaulted
	 * port does not count as an edit when back is pressed.
	 */
	private String strMailSettingPassword_F;
	private String strMailSettingHostName_F;
	private String strMailSettingPortNumber_F;
	private boolean isMailSettingSSL_F;

	// 					   0				1 				   2			   3
	private final int[] mRadioButtonCountIds = { R.id.MailSettingDisplayTen,
		R.id.MailSettingDisplayThirty, R.id.MailSettingDisplayFifty,
		R.id.MailSettingDisplayHundred };
	// 					   0						1						  2						   3
	private final int[] mRadioButtonDefaultIds = { R.id.MailSettingDefaultDisplayAll,
		R.id.MailSettingDefaultDisplayUnseen, R.id.MailSettingDefaultDisplayToday,
		R.id.MailSettingDefaultDisplaySince };

	// SSLチェックボックス状態に応じたポート番号
	private String strDefaultPortNoSslOn;
	/**
	 * Both defaults are set in onCreate and used both there and by the SSL checkbox listener: 993
	 * when SSL is on, 143 when off.
	 */
	private String strDefaultPortNoSslOff;

	// メール接続試験の結果メッセージ(成功時はnull)
	private String tempMsg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailsetting);
		this.setTitle(getString(R.string.mailsettingtitle));

		// IDからEditTextインスタンスを取得
		etxtMailSettingAccountName = (EditText) findViewById(R.id.MailSettingAccountName);
		etxtMailSettingPassword = (EditText) findViewById(R.id.MailSettingPassword);
		etxtMailSettingHostName = (EditText) findViewById(R.id.MailSettingHostName);
		etxtMailSettingPortNumber = (EditText) findViewById(R.id.MailSettingPortNumber);

		// IDからチェックボックスのインスタンスを取得
		chkMailSettingSSL = (CheckBox) findViewById(R.id.MailSettingSSL);

		rdgMailSettingDisplayCount = (RadioGroup) findViewById(R.id.MailSettingDisplayCountgroup);
		rdgMailSettingDefaultDisplay = (RadioGroup) findViewById(R.id.MailSettingDefaultDisplayGroup);

		// IDからボタンのインスタンスを取得
		final Button buttonTest = (Button) findViewById(R.id.MailSettingTest);
		final Button buttonSave = (Button) findViewById(R.id.MailSettingSave);

		buttonTest.setOnClickListener(this);
		buttonSave.setOnClickListener(this);

		// Default result, so leaving by any path other than Save reports cancellation to the
		// caller.
		this.setResult(Activity.RESULT_CANCELED);

		strDefaultPortNoSslOn = "993";
		strDefaultPortNoSslOff = "143";

		SharedPreferences objPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// データのセット
		// プロファイルデータ(メール)の取得
		profileData = new ProfileData(objPref, getString(R.string.profilesearch1st));

		etxtMailSettingAccountName.setText(profileData.getmailSettingAccountName());
		etxtMailSettingPassword.setText(profileData.getmailSettingPassword());
		etxtMailSettingHostName.setText(profileData.getmailSettingHostName());
		// An empty stored port is replaced by the default for the stored SSL state, e.g. SSL on
		// and no port gives "993".
		if(profileData.getmailSettingPortNumber().length() > 0) {
			etxtMailSettingPortNumber.setText(profileData.getmailSettingPortNumber());
		} else {
			if(profileData.getisMailSettingSSL()) {
				etxtMailSettingPortNumber.setText(strDefaultPortNoSslOn);
			} else {
				etxtMailSettingPortNumber.setText(strDefaultPortNoSslOff);
			}
		}
		chkMailSettingSSL.setChecked(profileData.getisMailSettingSSL());

		// The stored index is used directly as an array position, so it must be 0 to 3 or this
		// throws ArrayIndexOutOfBoundsException.
		rdgMailSettingDisplayCount.check(mRadioButtonCountIds[profileData.getMailSettingDisplayCountIndex()]);
		rdgMailSettingDefaultDisplay.check(mRadioButtonDefaultIds[profileData.getMailSettingDefaultDisplayIndex()]);

		// 編集前のデータを保持
		strMailSettingAccountName_F = etxtMailSettingAccountName.getText().toString().trim();
		// Values are trimmed here as in every later read, so leading or trailing spaces added by
		// the user are not seen as a change on back.
		strMailSettingPassword_F = etxtMailSettingPassword.getText().toString().trim();
		strMailSettingHostName_F = etxtMailSettingHostName.getText().toString().trim();
		strMailSettingPortNumber_F = etxtMailSettingPortNumber.getText().toString().trim();
		isMailSettingSSL_F = chkMailSettingSSL.isChecked();

		// SSLチェックボックスのチェック変更時
		chkMailSettingSSL.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Any toggle replaces the port field with the default, discarding a custom port
				// the user typed.
				if(isChecked) {
					etxtMailSettingPortNumber.setText(strDefaultPortNoSslOn);
				} else {
					etxtMailSettingPortNumber.setText(strDefaultPortNoSslOff);
				}
			}
		});
	}

	/**
	 * ポート番号が妥当かどうかをチェック
	 * @return 0:OK
	 *         エラーコード:NG
	 */
	private int checkPortNumber(String s) {
		// ポート番号
		if (s.length() <= 0) {
			// Empty passes here; Test rejects an empty port earlier as required, while Save allows
			// it only when every text field is blank.
			return 0;
		}
		// Any non-digit gives code 2 (format), e.g. "8a" or "-1".
		if (s.matches("^[0-9]+$") == false) {
			return 2;
		}
		// A leading zero followed by more digits gives code 4, e.g. "0080"; a single "0" does not
		// match and goes on to the range test.
		if (s.matches("[0][0-9]+$")) {
			return 4;
		}
		try {
			// Digits beyond int range, e.g. "99999999999", make parseInt throw and land in the
			// catch with code 4; "70000" parses and fails the 0 to 65535 range.
			if (0 > Integer.parseInt(s) || 65535 < Integer.parseInt(s)) {
				return 4;
			}
		} catch (Exception e) {
			return 4;
		}
		return 0;
	}

	/**
	 * アカウント名が妥当かどうかをチェック
	 * @return 0:OK
	 *         エラーコード:NG
	 */
	private int checkAccountName(String s) {
		// アカウント名
		if (255 < Common.lenB(s)) {
			// Length is measured with Common.lenB against 255; the emoji test after it runs only
			// on non-empty input and gives code 103.
			return 5;
		}
		if (s.length() > 0 && Common.isUsedEmoji(s)) {
			return 103;
		}
		return 0;
	}

	/**
	 * パスワードが妥当かどうかをチェック
	 * @return 0:OK
	 *         エラーコード:NG
	 */
	private int checkPassword(String s) {
		// パスワード
		if (s.length() > 0 && s.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]+$") == false) {
			// The character classes cover letters, digits, space and the ASCII symbol ranges space
			// to '/', ':' to '@', '[' to '`' and '{' to '~'; anything else gives code 3. This test
			// runs before the length test, so a long password with a disallowed character reports
			// code 3, not 5.
			return 3;
		}
		// The limit of 32 is measured with Common.lenB; an empty password passes both tests.
		if (32 < Common.lenB(s)) {
			return 5;
		}
		return 0;
	}

	/**
	 * ホスト(サーバー)名が妥当かどうかをチェック
	 * @return 0:OK
	 *         エラーコード:NG
	 */
	private int checkHostName(String s) {
		// ホスト(サーバー)名
		if (36 < Common.lenB(s)) {
			// Same order as the account name check but with a limit of 36 by Common.lenB.
			return 5;
		}
		if (s.length() > 0 && Common.isUsedEmoji(s)) {
			return 103;
		}
		return 0;
	}

	/**
	 * ラジオボタンのIndexを返す
	 * @param v ラジオグループ
	 * @param id ラジオボタンIDの配列
	 * @return IDに一致するIndex
	 */
	private int getCheckedRadioButtonIndex(RadioGroup v, int[] id) {
		// Returns the position of the checked button's ID in the array, e.g. the Thirty button
		// gives 1. When nothing matches, including when no button is checked, it falls back to 0.
		int checkedId = v.getCheckedRadioButtonId();
		int n = 0;
		for (int i : id) {
			if (checkedId == i) {
				return n;
			}
			n++;
		}
		return 0;
	}

	@Override
	public void onClick(View view) {
		// Both buttons are made unclickable while the handler runs, then handed to
		// Common.setClickableTrueDelay, so a quick double tap cannot start two tests or two saves.
		List<View> viewList = Common.getViewsAndSetClickableFalse(this,
				new Integer[] {
					R.id.MailSettingTest,
					R.id.MailSettingSave,
		});
		onClickDetail(view);
		Common.setClickableTrueDelay(viewList);
	}

	private void onClickDetail(View view) {

		switch (view.getId()) {

		// テストボタン
			case R.id.MailSettingTest:
				onClickDetailTest();
				break;

			// 保存ボタン
			case R.id.MailSettingSave:
				onClickDetailSave();
				break;

			default:
				// 何もせず
				break;
		}

	}

	private void onClickDetailTest() {

		String strMailSettingAccountName = etxtMailSettingAccountName.getText().toString().trim();
		String strMailSettingPassword = etxtMailSettingPassword.getText().toString().trim();
		String strMailSettingHostName = etxtMailSettingHostName.getText().toString().trim();
		String strMailSettingPortNumber = etxtMailSettingPortNumber.getText().toString().trim();
		boolean isMailSettingSSL = chkMailSettingSSL.isChecked();

		// Codes used below: 1 required, 2 format, 3 character type, 4 number range, 5 length, 103
		// emoji.
		int code = 0; // エラーコード
		String errorItem = ""; // エラーメッセージ対象項目
		String subMsg = ""; // エラーメッセージサブメッセージ

		// 入力チェック

		// 必須チェック
		// アカウント名
		if (strMailSettingAccountName.length() == 0) {
			code = 1;
			errorItem = getString(R.string.SUBMSG_MAIL_ACCOUNTNAME_ERR);
		}
		// ホスト(サーバー)名
		else if (strMailSettingHostName.length() == 0) {
			code = 1;
			errorItem = getString(R.string.SUBMSG_MAIL_HOSTNAME_ERR);
		}
		// ポート番号
		else if (strMailSettingPortNumber.length() == 0) {
			code = 1;
			errorItem = getString(R.string.SUBMSG_MAIL_PORTNUMBER_ERR);
		}

		// 正規化チェック
		if (code == 0) {
			// アカウント名正規化チェック
			code = checkAccountName(strMailSettingAccountName);
			// errorItem and subMsg are overwritten even when the check passes; later steps are
			// skipped once code is non-zero, so the values left describe the failing check.
			errorItem = getString(R.string.SUBMSG_MAIL_ACCOUNTNAME_ERR);
			subMsg = getString(R.string.SUBMSG_FTPUSERNAME_LEN_ERR);
		}
		if (code == 0) {
			// パスワード正規化チェック
			code = checkPassword(strMailSettingPassword);
			errorItem = getString(R.string.SUBMSG_MAIL_PASSWORD_ERR);
			subMsg = getString(R.string.SUBMSG_FTPPASSWORD_LEN_ERR);
		}
		if (code == 0) {
			// ホスト(サーバー)名正規化チェック
			code = checkHostName(strMailSettingHostName);
			errorItem = getString(R.string.SUBMSG_MAIL_HOSTNAME_ERR);
			subMsg = getString(R.string.SUBMSG_PROFILENAME_LEN_ERR);
		}
		if (code == 0) {
			// ポート番号正規化チェック
			code = checkPortNumber(strMailSettingPortNumber);
			errorItem = getString(R.string.SUBMSG_MAIL_PORTNUMBER_ERR);
		}

		// エラー処理
		if (code > 0) {
			String msg = "";
			switch (code) {
				// 必須エラー
				case 1:
					msg = String.format(getString(R.string.MSG_REQUIRED_ERR), errorItem);
					break;
				// フォーマットエラー
				case 2:
					// Only checkPortNumber returns 2 or 4, so these messages always use the port
					// range sub-message.
					msg = String.format(getString(R.string.MSG_FORMAT_ERR), errorItem, getString(R.string.SUBMSG_PORTNO_RANGE));
					break;
				// 文字種エラー
				case 3:
					msg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), errorItem, subMsg);
					break;
				// 数値範囲エラー
				case 4:
					msg = String.format(getString(R.string.MSG_NUM_RANGE_ERR), errorItem, getString(R.string.SUBMSG_PORTNO_RANGE));
					break;
				// 文字数エラー
				case 5:
					msg = String.format(getString(R.string.MSG_LENGTH_ERR), errorItem, subMsg);
					break;
				case 103:
					msg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), errorItem, getString(R.string.SUBMSG_EMOJI));
					break;
			}
			// ダイアログ表示
			Common.showSimpleAlertDialog(msg, this);
			return;
		}

		// 処理中プログレスダイアログの表示
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.MSG_WAITING));
		// Not cancelable, so the dialog can only close through dismiss() at the end of the worker
		// thread, which in turn triggers the result alert.
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
		
		// 接続試験終了時に結果ダイアログを表示
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// メール接続試験結果ダイアログを表示
				if(tempMsg==null) {
					// メッセージ表示
					Common.showSimpleAlertDialog(R.string.MSG_MAILTEST_SUCCESS, MailSettingActivity.this);
				} else {
					// メッセージ表示
					Common.showSimpleAlertDialog(R.string.MSG_MAILTEST_FAIL, MailSettingActivity.this);
				}
			}
		});

		// 別スレッドでメール接続試験を行い、終了後にプログレスダイアログを消す
		new Thread(new Runnable() {
		
			@Override
			public void run() {
				// The deny flag is raised only if it was not already set, and the finally block
				// clears it only in that case, so a flag set by someone else stays set.
				boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				if (!isDenyNfc) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					try {
						// Fixed 500 ms pause before connecting; an interrupt just ends the pause
						// early.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						;
					}

					// 指定された値でメール設定を初期化
					ReceiveMailWrapper mailTest = ReceiveMailWrapper
							.getInstance();
					mailTest.setmailSettingAccountName(strMailSettingAccountName);
					mailTest.setmailSettingPassword(strMailSettingPassword);
					mailTest.setmailSettingHostName(strMailSettingHostName);
					mailTest.setmailSettingPortNumber(strMailSettingPortNumber);
					mailTest.setisMailSettingSSL(isMailSettingSSL);
					// メール接続試験
					tempMsg = mailTest.testMailConnect(MailSettingActivity.this);
					
				} finally {
					// NFC拒否フラグを戻す
					if (!isDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				// プログレスダイアログ表示終了
				pDialog.dismiss();
			}
		}).start();
	}

	/**
	 * 入力内容をチェックして保存し、画面を閉じる
	 */
	private void onClickDetailSave() {
		String strAccountName = etxtMailSettingAccountName.getText()
				.toString().trim();
		String strPassword = etxtMailSettingPassword.getText().toString()
				.trim();
		String strHostName = etxtMailSettingHostName.getText().toString()
				.trim();
		String strPortNumber = etxtMailSettingPortNumber.getText().toString()
				.trim();
		boolean isSSL = chkMailSettingSSL.isChecked();
		int code; // エラーコード
		String errorItem = ""; // エラーメッセージ対象項目
		String subMsg = ""; // エラーメッセージサブメッセージ

		// 入力チェック
		code = 0;
		// ブランクチェック(いずれかの項目に入力がある場合)
		if ((strAccountName.length() > 0) || (strPassword.length() > 0)
				|| (strHostName.length() > 0) || (strPortNumber.length() > 0)) {
			// 必須チェック
			// アカウント名
			if (strAccountName.length() == 0) {
				code = 1;
				errorItem = getString(R.string.SUBMSG_MAIL_ACCOUNTNAME_ERR);
			}
			// ホスト(サーバー)名
			else if (strHostName.length() == 0) {
				code = 1;
				errorItem = getString(R.string.SUBMSG_MAIL_HOSTNAME_ERR);
			}
			// ポート番号
			else if (strPortNumber.length() == 0) {
				code = 1;
				errorItem = getString(R.string.SUBMSG_MAIL_PORTNUMBER_ERR);
			}
		}

		
		// 正規化チェック
		if (code == 0) {
			// アカウント名
			code = checkAccountName(strAccountName);
			errorItem = getString(R.string.SUBMSG_MAIL_ACCOUNTNAME_ERR);
			subMsg = getString(R.string.SUBMSG_FTPUSERNAME_LEN_ERR);
		}
		if (code == 0) {
			// パスワード
			code = checkPassword(strPassword);
			errorItem = getString(R.string.SUBMSG_MAIL_PASSWORD_ERR);
			subMsg = getString(R.string.SUBMSG_FTPPASSWORD_LEN_ERR);
		}
		if (code == 0) {
			// ホスト(サーバー)名
			code = checkHostName(strHostName);
			errorItem = getString(R.string.SUBMSG_MAIL_HOSTNAME_ERR);
			subMsg = getString(R.string.SUBMSG_PROFILENAME_LEN_ERR);
		}
		if (code == 0) {
			// ポート番号
			code = checkPortNumber(strPortNumber);
			errorItem = getString(R.string.SUBMSG_MAIL_PORTNUMBER_ERR);
		}

		// エラー処理
		if (code > 0) {
			String msg = "";
			switch (code) {
				// 必須エラー
				case 1:
					msg = String.format(getString(R.string.MSG_REQUIRED_ERR), errorItem);

					break;
				// フォーマットエラー
				case 2:
					msg = String.format(getString(R.string.MSG_FORMAT_ERR), errorItem, getString(R.string.SUBMSG_PORTNO_RANGE));
					break;
				// 文字種エラー
				case 3:
					msg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), errorItem, subMsg);
					break;
				// 数値範囲エラー
				case 4:
					msg = String.format(getString(R.string.MSG_NUM_RANGE_ERR), errorItem, getString(R.string.SUBMSG_PORTNO_RANGE));
					break;
				// 文字数エラー
				case 5:
					msg = String.format(getString(R.string.MSG_LENGTH_ERR), errorItem, subMsg);
					break;
				case 103:
					msg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR),errorItem, getString(R.string.SUBMSG_EMOJI));
					break;
			}
			// ダイアログ表示
			Common.showSimpleAlertDialog(msg, this);
			return;
		}

		// プロファイル設定へ値を設定
		SharedPreferences objPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		profileData.setmailSettingAccountName(strAccountName);
		profileData.setmailSettingPassword(strPassword);
		profileData.setmailSettingHostName(strHostName);
		profileData.setmailSettingPortNumber(strPortNumber);
		profileData.setisMailSettingSSL(isSSL);
		profileData.setMailSettingDisplayCountIndex(getCheckedRadioButtonIndex(rdgMailSettingDisplayCount, mRadioButtonCountIds));
		profileData.setMailSettingDefaultDisplayIndex(getCheckedRadioButtonIndex(rdgMailSettingDefaultDisplay, mRadioButtonDefaultIds));
		profileData.setProfileData(objPref);

		// 結果を返し、画面を閉じる。
		this.setResult(Activity.RESULT_OK, getIntent());
		this.finish();

		return;
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {

		// バックキーを判別
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			// バックキーを離したときの処理
			if (event.getAction() == KeyEvent.ACTION_UP) {

				boolean isSameFtpSetting = true;

				// 入力内容を取得
				String strAccountName = etxtMailSettingAccountName.getText()
						.toString().trim();
				String strPassword = etxtMailSettingPassword.getText()
						.toString().trim();
				String strHostName = etxtMailSettingHostName.getText()
						.toString().trim();
				String strPortNumber = etxtMailSettingPortNumber
						.getText().toString().trim();
				boolean isSSL = chkMailSettingSSL.isChecked();

				// The text fields, SSL state and both radio groups are compared.
				isSameFtpSetting = (strMailSettingAccountName_F.compareTo(strAccountName) == 0);
				isSameFtpSetting = isSameFtpSetting
						&& (strMailSettingPassword_F.compareTo(strPassword) == 0);
				isSameFtpSetting = isSameFtpSetting
						&& (strMailSettingHostName_F.compareTo(strHostName) == 0);
				isSameFtpSetting = isSameFtpSetting
						&& (strMailSettingPortNumber_F.compareTo(strPortNumber) == 0);
				isSameFtpSetting = isSameFtpSetting
						&& (isMailSettingSSL_F == isSSL);
				isSameFtpSetting = isSameFtpSetting
						&& (profileData.getMailSettingDisplayCountIndex() == getCheckedRadioButtonIndex(rdgMailSettingDisplayCount, mRadioButtonCountIds));
				isSameFtpSetting = isSameFtpSetting
						&& (profileData.getMailSettingDefaultDisplayIndex() == getCheckedRadioButtonIndex(rdgMailSettingDefaultDisplay, mRadioButtonDefaultIds));

				// With no change the screen closes at once with RESULT_CANCELED; returning false
				// reports the key as not consumed.
				if (isSameFtpSetting) {
					// 設定変更なし時の処理
					this.setResult(Activity.RESULT_CANCELED, this.getIntent());
					this.finish();
					return false;
				}

				// 設定変更あり時の処理
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog
						.setMessage(R.string.MSG_SETTING_BACKBUTTON_CONFIRM);
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(getString(R.string.ok_msg),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 第二階層閉じる
								Intent resultIntent = getIntent();

								MailSettingActivity.this.setResult(RESULT_CANCELED,
										resultIntent);
								MailSettingActivity.this.finish();
							}
						});
				alertDialog.setNegativeButton(getString(R.string.cancel_msg),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								;
							}
						});
				alertDialog.create();
				Dialog setBkBtnAlertDlg = alertDialog.show();
				setBkBtnAlertDlg.setCanceledOnTouchOutside(false);
				return false;
			}
			// Back key-down is consumed so that only key-up drives the logic above; every other
			// key goes to the default dispatch.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returning false here and in onPrepareOptionsMenu keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニューボタン押下時はメニューを表示しない
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

}
