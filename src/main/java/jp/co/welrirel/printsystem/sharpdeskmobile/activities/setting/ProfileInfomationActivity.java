/*
 * Edits the print profile kept in the "SharpdeskM" shared preferences, using ProfileData to load
 * and save it. onCreate fills the form and records the trimmed starting values in the *_F fields.
 * It also wires listeners that enable or disable fields by authentication mode and by the
 * USER-name checkbox. A save tap runs onClickDetail, which validates fields in a fixed order,
 * stops at the first error code and shows a dialog, or else saves and finishes with RESULT_OK. The
 * back key compares the form with the recorded values and either leaves at once or asks first;
 * both ways finish with RESULT_CANCELED.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/***********************************************************************
 * <pre>
 * プロファイル情報設定画面   
 * </pre>
 **********************************************************************/

public class ProfileInfomationActivity extends Activity implements View.OnClickListener {

	/** デバイス名称輸入欄  */
	private EditText etxtDevice;

	/** 検索文字輸入欄 */
	private EditText etxtSearch;

	/** ＦＴＰユーザー名輸入欄  */
	private EditText etxtFtpUserName;

	/** ＦＴＰパスワード輸入欄  */
	private EditText etxtFtpPassword;
	
	/** 「UserNameをUSER名に表示する」チェックボックス */
	private CheckBox tbtnIsUserNameToUserName;

	/** 認証情報グループ欄  */
	private RadioGroup rdogAuthenticationGroup;

	/** ユーザー番号輸入欄  */
	private EditText etxtUserNumber;

	/** ＵＳＥＲ名輸入欄  */
	private EditText etxtUserName;

	/** ジョブ名輸入欄  */
	private EditText etxtJobName;

	/** プロファイル資料  */
	private ProfileData profileData;

	/** 読み込みのデバイス名称  */
	private String strDevicename_F;

	/** 読み込みの検索文字  */
	private String strSearchString_F;

	/** 読み込みのＦＴＰユーザー名  */
	private String strFtpUserName_F;

	/** 読み込みのＦＴＰパスワード  */
	private String strFtpPassword_F;
	
	/** 読み込みの「UserNameをUSER名に表示する」  */
	private boolean blnIsUserNameToUserName_F;

	/** 読み込みのユーザー番号  */
	private String strUserNumber_F;

	/** 読み込みのＵＳＥＲ名  */
	private String strUserName_F;

	/** 読み込みのジョブ名  */
	private String strJobName_F;

	/** 読み込みの認証情報区分  */
	private int intAuthenticationGroup_F;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profileinfo);
		setTitle(this.getString(R.string.settingmenue_usrtinfosetting));

		etxtDevice = (EditText) findViewById(R.id.DeviceName);
		etxtSearch = (EditText) findViewById(R.id.ProfileSearch);
		TextView tIpAddress = (TextView) findViewById(R.id.ProfileIpaddress);
		etxtFtpUserName = (EditText) findViewById(R.id.ProfileFtpUserName);
		etxtFtpPassword = (EditText) findViewById(R.id.ProfileFtpPassword);
		tbtnIsUserNameToUserName = (CheckBox) findViewById(R.id.ProfileUserNameToUserName);
		etxtUserNumber = (EditText) findViewById(R.id.ProfileUserNumber);
		etxtUserName = (EditText) findViewById(R.id.ProfileUserName);
		etxtJobName = (EditText) findViewById(R.id.ProfileJobName);
		rdogAuthenticationGroup = (RadioGroup) findViewById(R.id.ProfileAuthenticationGroup);
		Button btnSave = (Button) findViewById(R.id.profileSave);
		btnSave.setOnClickListener(this);

		//resultValue 0 ＝＞ キャンセル
		setResult(RESULT_CANCELED);

		// プロファイル情報を読み込み
		SharedPreferences preferences = getSharedPreferences("SharpdeskM",
				MODE_PRIVATE);
		// ProfileData reads the stored profile from these preferences and is also given the
		// profilesearch1st string; the same object is later filled with the edited values and
		// written back in onClickDetail.
		profileData = new ProfileData(preferences, this
				.getString(R.string.profilesearch1st));

		etxtDevice.setText(profileData.getprofileName());
		etxtSearch.setText(profileData.getserchString());
		// The Wi-Fi address is display-only and is never saved; when no address is found the label
		// is left empty, otherwise the host address is passed through Common.trimScopeID.
		InetAddress wifiIp = Common.getWifiInetAddress();
		tIpAddress
				.setText(null != wifiIp ? Common.trimScopeID(wifiIp
						.getHostAddress()) : "");
		etxtFtpUserName.setText(profileData.getFtpUserName());
		etxtFtpPassword.setText(profileData.getFtpPassword());
		tbtnIsUserNameToUserName.setChecked(profileData.getisUserNameToUserName());
		etxtUserNumber.setText(profileData.getuserNumber());
		etxtUserName.setText(profileData.getuserName());
		etxtJobName.setText(profileData.getjobName());
		// The stored mode is not saved as a flag but inferred from the user number: "12345"
		// selects the user-number radio, "" selects login name. The group's listener is not yet
		// registered here, so this check() does not update field enabling; that is done further
		// down.
		if (profileData.getuserNumber().length() > 0) {
			rdogAuthenticationGroup
				.check(R.id.ProfileAuthentication_UserNumber);
		} else {
			rdogAuthenticationGroup
				.check(R.id.ProfileAuthentication_LoginName);
		}

		final InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		// 「UserNameをUSER名に表示する」チェックボックスの変化を見る
		tbtnIsUserNameToUserName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Checking clears the USER name and locks the field; unchecking only unlocks it,
				// so the cleared text is not restored.
				if (isChecked) {
					Common.setEditTextEnabled(etxtUserName, false, imm);
					etxtUserName.setText("");
				} else {
					Common.setEditTextEnabled(etxtUserName, true, imm);
				}
			}
		});

		// ラジオボタンの変化を見る
		rdogAuthenticationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Login-name mode edits FTP user and password and locks the user number; any other
				// radio does the reverse. Text left in a locked field is kept on screen, but
				// onClickDetail never reads it.
				if (checkedId == R.id.ProfileAuthentication_LoginName) {
					Common.setEditTextEnabled(etxtFtpUserName, true, imm);
					Common.setEditTextEnabled(etxtFtpPassword, true, imm);
					Common.setEditTextEnabled(etxtUserNumber, false, imm);
				} else {
					Common.setEditTextEnabled(etxtFtpUserName, false, imm);
					Common.setEditTextEnabled(etxtFtpPassword, false, imm);
					Common.setEditTextEnabled(etxtUserNumber, true, imm);
				}
			}
		});


		// 初期値
		strDevicename_F = etxtDevice.getText().toString().trim();
		// These values are the baseline that dispatchKeyEvent compares against to decide whether
		// to ask before leaving, so they must be read after every setText above.
		strSearchString_F = etxtSearch.getText().toString().trim();
		strFtpUserName_F = etxtFtpUserName.getText().toString().trim();
		strFtpPassword_F = etxtFtpPassword.getText().toString().trim();
		blnIsUserNameToUserName_F = tbtnIsUserNameToUserName.isChecked();
		strUserNumber_F = etxtUserNumber.getText().toString().trim();
		strUserName_F = etxtUserName.getText().toString().trim();
		strJobName_F = etxtJobName.getText().toString().trim();
		intAuthenticationGroup_F = rdogAuthenticationGroup
				.getCheckedRadioButtonId();

		//UI初期化
		if (intAuthenticationGroup_F == R.id.ProfileAuthentication_LoginName) {
			Common.setEditTextEnabled(etxtFtpUserName, true, imm);
			Common.setEditTextEnabled(etxtFtpPassword, true, imm);
			Common.setEditTextEnabled(etxtUserNumber, false, imm);
		} else {
			Common.setEditTextEnabled(etxtFtpUserName, false, imm);
			Common.setEditTextEnabled(etxtFtpPassword, false, imm);
			Common.setEditTextEnabled(etxtUserNumber, true, imm);
		}
		// The USER name field is editable only while the checkbox is unchecked.
		Common.setEditTextEnabled(etxtUserName, !tbtnIsUserNameToUserName.isChecked(), imm);
		if (blnIsUserNameToUserName_F) {
			etxtUserName.setText("");
		}

	}

	/**
	 * プロファイル名称輸入チェック
	 * @param data プロファイル名称
	 * @return エラーの場合はエラーコード、OKの場合は０
	 */
	private int checkDevicename(String data) {
		// Checks run in order, so an empty value gives 1 before the length is looked at. Over 36
		// by Common.lenB gives 5, and emoji give 103.
		if (data.length() <= 0) {
			return 1;
		} else if (36 < Common.lenB(data)) {
			return 5;
		}
		if (data.length() > 0 && Common.isUsedEmoji(data)) {
			return 103;
		}
		return 0;
	}

	/**
	 * プロファイル検索文字列輸入チェック
	 * @param data  プロファイル検索文字
	 * @return エラーの場合はエラーコード、OKの場合は０
	 */
	private int checkSearchString(String data) {
		// Unlike the other limits, this one counts String.length() characters: an 11-character
		// search string gives 5.
		if (data.length() <= 0) {
			return 1;
		} else if (10 < data.length()) {
			return 5;
		}
		if (data.length() > 0 && Common.isUsedEmoji(data)) {
			return 103;
		}
		return 0;
	}

	/**
	 * ＦＴＰユーザー名チェック
	 * @param data  ＦＴＰユーザー名
	 * @return エラーの場合はエラーコード、OKの場合は０
	 */
	private int checkFtpUserName(String data) {
		// An empty value returns 1 here, but onClickDetail turns that into 0 or 101 depending on
		// the password.
		if (data.length() <= 0) {
			return 1;
		} else if (255 < Common.lenB(data)) {
			return 5;
		}
		if (data.length() > 0 && Common.isUsedEmoji(data)) {
			return 103;
		}
		return 0;
	}

	/**
	 * FTPパスワードの輸入チェック
	 * @param data  FTPパスワード
	 * @return エラーの場合はエラーコード、OKの場合は０
	 */
	private int checkFtpPassword(String data) {
		// Empty is accepted. The character class spans every printable ASCII character from space
		// to tilde; anything else, such as a full-width letter, gives 3. Over 32 by Common.lenB
		// gives 5.
		if (data.length() > 0 && !data.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]+$")) {
			return 3;
		} else if (32 < Common.lenB(data)) {
			return 5;
		}
		return 0;
	}

	/**
	 * ユーザー番号輸入チェック
	 * @param  data  ユーザー番号
	 * @return エラーの場合はエラーコード、OKの場合は０
	 */
	private int checkUserNumber(String data) {
		// Empty is accepted. Non-digits give 3, and both too long (9 or more) and too short (1 to
		// 4) give 2. For example, "12a" gives 3, "1234" gives 2 and "12345" gives 0.
		if (data.length() > 0 && !data.matches("^[0-9]+$")) {
			return 3;
		} else if (8 < data.length()) {
			return 2;
		}  else if (data.length() > 0 && 5 > data.length()) {
			return 2;
		}
		return 0;
	}

	/**
	 * ＵＳＥＲ名輸入チェック
	 * @param  data  ＵＳＥＲ名
	 * @return エラーの場合はエラーコード、OKの場合は０
	 */
	private int checkUserName(String data) {
		// No required check: an empty USER name passes.
		if (32 < Common.lenB(data)) {
			return 5;
		}
		if (data.length() > 0 && Common.isUsedEmoji(data)) {
			return 103;
		}
		return 0;
	}

	/**
	 * ジョブ名輸入チェック
	 * @param  data  ジョブ名
	 * @return エラーの場合はエラーコード、OKの場合は０
	 */
	private int checkJobName(String data) {
		// Optional like the USER name; only the 80 limit by Common.lenB and emoji are checked.
		if (80 < Common.lenB(data)) {
			return 5;
		}
		if (data.length() > 0 && Common.isUsedEmoji(data)) {
			return 103;
		}
		return 0;
	}

	@Override
	public void onClick(View view) {
		// The save button is made unclickable while the save runs and is then handed to
		// Common.setClickableTrueDelay, even when finish() has already been called.
		List<View> viewList = Common.getViewsAndSetClickableFalse(this, 
				new Integer[]{
					R.id.profileSave
				});

		onClickDetail();

		Common.setClickableTrueDelay(viewList);
	}
	
	/**
	 * クリックイベント
	 */
	private void onClickDetail() {
		// check holds the first non-zero error code, or 0 when everything passed. text and
		// iSubMsgId are overwritten by every step that runs. Because later steps skip once check
		// is non-zero, they end up naming the field that failed.
		int check = 0;

		//取得する文字：
		String text = "";
		int iLayoutMsgID = 0;
		int iSubMsgId = 0;
		
		// 輸入された内容を検査用に保存
		String strDevicename = etxtDevice.getText().toString().trim();
		String strSearchString = etxtSearch.getText().toString().trim();
		int authGroupID = rdogAuthenticationGroup.getCheckedRadioButtonId();
		// Fields of the inactive mode stay "" and are saved that way. Login-name mode therefore
		// stores an empty user number, which is what makes onCreate reselect that mode next time.
		String strFtpUserName = "";
		String strFtpPassword = "";
		String strUserNumber = "";
		boolean tbFIsUserNameToUserName = tbtnIsUserNameToUserName.isChecked();
		// Clearing the view, not just the variable, makes the strUserName read below come out ""
		// whenever the checkbox is on.
		if (tbFIsUserNameToUserName) {
			etxtUserName.setText("");
		}
		if (authGroupID == R.id.ProfileAuthentication_LoginName) {
			strFtpUserName = etxtFtpUserName.getText().toString().trim();
			strFtpPassword = etxtFtpPassword.getText().toString().trim();
		} else {
			strUserNumber = etxtUserNumber.getText().toString().trim();
		}
		String strUserName = etxtUserName.getText().toString().trim();
		String strJobName = etxtJobName.getText().toString().trim();
		
		// プロファイル名＞＞検索文字＞＞FTPユーザー＞＞FTPパスワード＞＞ユーザー番号
		// ＞＞ユーザー名＞＞ジョブ名　順番チェック
		if (strDevicename.length() == 0
				|| strSearchString.length() == 0) {
			//プロファイル名、検索文字列のいずれか未輸入：エラーメッセージ（プロファイル情報未入力）
			check = 1;
		} 
		
		// This and each later block set their message ids even when their check passes; the ids
		// matter only when this block is the one that fails.
		if (check == 0) {
			//プロファイル名称輸入チェック
			check = checkDevicename(strDevicename);

			iLayoutMsgID = R.string.SUBMSG_PROFILENAME_ERR;
			text = this.getString(iLayoutMsgID);

			iSubMsgId = R.string.SUBMSG_PROFILENAME_LEN_ERR;
		}
		
		if (check == 0) {
			//プロファイル検索文字列輸入チェック
			check = checkSearchString(strSearchString);

			iLayoutMsgID = R.string.SUBMSG_SEARCHSTRING_ERR;
			text = this.getString(iLayoutMsgID);

			iSubMsgId = R.string.SUBMSG_SEARCHSTRING_LEN_ERR;
		}

		if (authGroupID == R.id.ProfileAuthentication_LoginName) {
			if (check == 0) {
				//ＦＴＰユーザー名チェック
				check = checkFtpUserName(strFtpUserName);

				iLayoutMsgID = R.string.SUBMSG_FTPUSERNAME_ERR;
				text = this.getString(iLayoutMsgID);

				iSubMsgId = R.string.SUBMSG_FTPUSERNAME_LEN_ERR;
				// The FTP user may be empty only if the password is empty too. For example, user
				// "" with password "" gives 0, while user "" with password "abc" gives 101, a
				// required error naming the FTP user field.
				if (check == 1) {
					if (strFtpPassword.length() == 0) {
						check = 0;
					} else {
						check = 101;
					}
				}
			}

			if (check == 0) {
				//ＦＴＰパスワードチェック
				check = checkFtpPassword(strFtpPassword);

				iLayoutMsgID = R.string.SUBMSG_FTPPASSWORD_ERR;
				text = this.getString(iLayoutMsgID);

				iSubMsgId = R.string.SUBMSG_FTPPASSWORD_LEN_ERR;
			}
		} else {
			if (check == 0) {
				//ユーザー番号チェック
				check = checkUserNumber(strUserNumber);

				iLayoutMsgID = R.string.SUBMSG_USERNUMBER_ERR;
				text = this.getString(iLayoutMsgID);

				iSubMsgId = R.string.SUBMSG_USERNUMBER_LEN_ERR;
			}
		}

		if (check == 0) {
			//ＵＳＥＲ名チェック
			check = checkUserName(strUserName);

			iLayoutMsgID = R.string.SUBMSG_USERNAME_ERR;
			text = this.getString(iLayoutMsgID);

			iSubMsgId = R.string.SUBMSG_USERNAME_LEN_ERR;
		}

		if (check == 0) {
			//ジョブ名チェック
			check = checkJobName(strJobName);

			iLayoutMsgID = R.string.SUBMSG_JOBNAME_ERR;
			text = this.getString(iLayoutMsgID);

			iSubMsgId = R.string.SUBMSG_JOBNAME_LEN_ERR;
		}

		// エラーある場合はメッセージ表示
		if (check > 0) {
			String strMessage = "";
			switch (check) {
			case 1:
				// 必須エラーMSG
				strMessage = String
						.format(this
								.getString(R.string.MSG_REQUIRED_ERR),
								this
										.getString(R.string.SUBMSG_PROFILENAME_SEARCHSTRING_ERR));
				break;
			case 5:
				strMessage = String.format(this
						.getString(R.string.MSG_LENGTH_ERR), text, this
						.getString(iSubMsgId));
				break;
			case 2:
				strMessage = String.format(this
						.getString(R.string.MSG_FORMAT_ERR), text, this
						.getString(iSubMsgId));
				break;
			case 3:
				strMessage = String
						.format(this
								.getString(R.string.MSG_CHAR_TYPE_ERR),
								text, this
										.getString(iSubMsgId));
				break;
			case 103:
				strMessage = String
						.format(this
								.getString(R.string.MSG_CHAR_TYPE_ERR),
								text, this
										.getString(R.string.SUBMSG_EMOJI));
				break;
			case 101:
				strMessage = String.format(this
						.getString(R.string.MSG_REQUIRED_ERR), text);
				break;
			default:
				break;
			}

			// Returning after the dialog keeps the screen open with the user's input intact and
			// nothing saved.
			Common.showSimpleAlertDialog(strMessage, this);

			return;
		}

		// エラーない場合は保存
		SharedPreferences preferences = getSharedPreferences("SharpdeskM",
				MODE_PRIVATE);

		// 保存する内容を、プロプロアイル資料変数に保存
		profileData.setprofileName(strDevicename);
		// Every field is overwritten, including the "" values for the inactive authentication
		// mode.
		profileData.setserchString(strSearchString);
		profileData.setFtpUserName(strFtpUserName);
		profileData.setFtpPassword(strFtpPassword);
		profileData.setisUserNameToUserName(tbFIsUserNameToUserName);
		profileData.setuserNumber(strUserNumber);
		profileData.setuserName(strUserName);
		profileData.setjobName(strJobName);

		// プロプロアイル資料保存
		profileData.setProfileData(preferences);

		//resultValue RESULT_OK ＝＞ OK
		setResult(RESULT_OK, getIntent());

		// The caller receives RESULT_OK only on this path; every other exit leaves the
		// RESULT_CANCELED set in onCreate or in dispatchKeyEvent.
		finish();
	}

	/**
	 * 「戻る」ボタンが押されている場合、警告メッセージの表示
	 */
	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// 「戻る」ボタンの検出・処理
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// ACTION_UPで処理し、ACTION_DOWNは消費する
			if (event.getAction() == KeyEvent.ACTION_UP) {

				// The form is read exactly as onClickDetail reads it, with inactive-mode fields as
				// "" and the user name cleared when the checkbox is on, so the comparison below
				// sees the same values a save would store.
				int authGroupID;
				String strDevicename = etxtDevice.getText().toString().trim();
				String strSearchString = etxtSearch.getText().toString().trim();
				authGroupID = rdogAuthenticationGroup.getCheckedRadioButtonId();
				String strFtpUserName = "";
				String strFtpPassword = "";
				String strUserNumber = "";
				if (authGroupID == R.id.ProfileAuthentication_LoginName) {
					strFtpUserName = etxtFtpUserName.getText().toString()
							.trim();
					strFtpPassword = etxtFtpPassword.getText().toString()
							.trim();
				} else {
					strUserNumber = etxtUserNumber.getText().toString().trim();
				}
				boolean isUserNameToUserName = tbtnIsUserNameToUserName.isChecked();
				if (isUserNameToUserName) {
					etxtUserName.setText("");
				}
				String strUserName = etxtUserName.getText().toString().trim();
				String strJobName = etxtJobName.getText().toString().trim();

				// Leaves at once only when all nine values match the onCreate baseline. Any
				// difference, even switching the radio and back with edits in between, brings up
				// the confirmation instead.
				if ((strDevicename_F.compareTo(strDevicename) == 0)
						&& (strSearchString_F.compareTo(strSearchString) == 0)
						&& (strFtpUserName_F.compareTo(strFtpUserName) == 0)
						&& (strFtpPassword_F.compareTo(strFtpPassword) == 0)
						&& (strUserNumber_F.compareTo(strUserNumber) == 0)
						&& (strUserName_F.compareTo(strUserName) == 0)
						&& (strJobName_F.compareTo(strJobName) == 0)
						&& (intAuthenticationGroup_F == authGroupID)
						&& (blnIsUserNameToUserName_F == isUserNameToUserName)) {
	
					//resultValue 0 ＝＞ キャンセル
					setResult(RESULT_CANCELED,getIntent());
					// Returning false after finish() still ends the back press here, so
					// super.dispatchKeyEvent is not reached.
					finish();

					return false;
				} else {
					// 警告メッセージの表示
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The dialog cannot be dismissed with the back key. Its negative button does
					// nothing, which keeps the user on the form.
					builder.setMessage(R.string.MSG_SETTING_BACKBUTTON_CONFIRM);
					builder.setCancelable(false);
					builder.setPositiveButton(this.getString(R.string.ok_msg),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// OK discards the edits and leaves with RESULT_CANCELED.
									Intent data = getIntent();
									//resultValue 0 ＝＞ キャンセル

									setResult(RESULT_CANCELED, data);
									finish();
								}
							});
					builder.setNegativeButton(this
							.getString(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
					builder.create();
					// 画面外タッチでダイアログを閉じない
					builder.show().setCanceledOnTouchOutside(false);
					return false;
				}

			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Consuming ACTION_DOWN stops the default back handling, so the decision is made
				// only on ACTION_UP.
				return true;
			}
		}

		// All keys other than back go through normal dispatch.
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false here as well keeps the menu from appearing at any later point.
		return false;
	}

}
