/*
 * Edits application-wide profile settings held in private SharedPreferences through check boxes,
 * two text fields and three labels whose values are picked in dialogs, then validates the input
 * and writes it back. onCreate loads the stored values into the widgets and the _N fields, then
 * copies every value into the _F fields as a snapshot of the screen at start. The retention,
 * auto-add-name and NFC dialogs change only the _N fields and their labels, so nothing is stored
 * until Save. Save validates the community string and then the send-job timeout, and only on
 * success copies all values into ProfileData and persists them. The back key compares the current
 * values with the snapshot and asks for confirmation only when they differ.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

public class ApplicationInformationActivity extends Activity implements View.OnClickListener {
    /**
     * Holds the loaded profile values; Save overwrites its fields with the screen values and
     * persists them through setProfileData.
     */
    private ProfileData profileData = null;
    private EditText etxtCommunityString = null;
    private EditText etxtSendJobTimeout = null;
    private CheckBox tbtndelmode = null;
    private CheckBox tbtnmodifymode = null;
    private CheckBox tbtnsaveoutsidemode = null;
    private CheckBox tbtnmfpautoselect = null;
    private CheckBox tbtnprinthighquality = null;
    private CheckBox tbtnissearchpublic = null;
    private CheckBox tbtnisupdateselectedmfp = null;
    private CheckBox tbtnuserawprint = null;
    private CheckBox tbtnissaveprintsetting = null;
    private CheckBox tbtnshowbuttonname = null;
    /**
     * The _F fields snapshot the values shown when onCreate finishes; dispatchKeyEvent compares
     * them with the current values to decide whether leaving needs a confirmation dialog.
     */
    private boolean isdelmode_F = false;
    private boolean ismodifymode_F = false;
    private boolean issavemode_F = false;
    private boolean ismfpautoselect_F = false;
    private boolean isprinthighquality_F = false;
    private boolean issearchpublic_F = false;
    private boolean isupdateselectedmfp_F = false;
    private boolean userawprint_F = false;
    private boolean issaveprintsetting_F = false;
    private boolean showbuttonname_F = false;
    private String strCommunityString_F = null;
    /**
     * -1 is only an initial value; onCreate replaces it with the stored auto-add-name choice.
     */
    private int intAutoAddName_F = -1;
    private boolean retentionishold_F = false;
    private boolean retentionauth_F = false;
    private String strRetentionPassword_F = null;
    private String strSendJobTimeout_F = null;
    /**
     * The _N fields hold working values that have no direct widget on the main screen; the dialogs
     * update them and Save reads them.
     */
    private boolean retentionishold_N = false;
    private boolean retentionauth_N = false;
    private String strRetentionPassword_N = null;
    private int intAutoAddName_N = -1;
    /**
     * Labels showing the current retention, auto-add-name and NFC choices; each is refreshed by
     * its own set...DisplayValue method.
     */
    private TextView txtvRetention = null;
    private TextView txtvAutoAddName = null;
    private TextView txtvNfcAction = null;
    /**
     * The NFC action pair follows the same pattern: _F is the start snapshot and _N the value
     * picked in the dialog.
     */
    private int intNfcAction_F = -1;
    private int intNfcAction_N = -1;

    /**
     * onCreate
     * @param savedInstanceState savedInstanceState
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the layout, wires the buttons, fills every widget from the stored profile, then
        // records the start snapshot; the snapshot must come last so it captures exactly what the
        // widgets show.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.applicationinfo);

        this.setTitle(getString(R.string.settingmenue_applicatoninfosetting));

        tbtndelmode = (CheckBox)super.findViewById(R.id.profiledelmode);
        tbtnmodifymode = (CheckBox)super.findViewById(R.id.profilemodifymode);
        tbtnsaveoutsidemode = (CheckBox)super.findViewById(R.id.profilesaveoutsidemode);
        tbtnmfpautoselect = (CheckBox)super.findViewById(R.id.profilemfpautoselect);
        tbtnprinthighquality = (CheckBox)super.findViewById(R.id.profileprinthighquality);
        tbtnissearchpublic = (CheckBox)super.findViewById(R.id.profileissearchpublic);
        tbtnisupdateselectedmfp = (CheckBox)super.findViewById(R.id.profileisupdateselectedmfp);
        tbtnuserawprint = (CheckBox)super.findViewById(R.id.profileuserawprint);
        tbtnissaveprintsetting = (CheckBox)super.findViewById(R.id.profileissaveprintsetting);
        tbtnshowbuttonname = (CheckBox)super.findViewById(R.id.profileshowbuttonname);
        etxtCommunityString = (EditText)super.findViewById(R.id.ProfileCommunityString);
        etxtSendJobTimeout = (EditText)super.findViewById(R.id.profilesendjobtimeout);

        /* セーブボタンの設定 */
        Button btnsave = (Button)super.findViewById(R.id.profileSave);
        btnsave.setOnClickListener(this);

        /* Retentionボタンの設定 */
        Button btnretention = (Button)super.findViewById(R.id.profileretentionbutton);
        btnretention.setOnClickListener(this);

        /* 名前自動追加ボタンの設定 */
        Button btnautoaddname = (Button)super.findViewById(R.id.profileautoaddnamebutton);
        btnautoaddname.setOnClickListener(this);

        /* NFCActionボタンの設定 */
        Button btnnfcaction = (Button)super.findViewById(R.id.profilenfcActionButton);
        btnnfcaction.setOnClickListener(this);

        txtvRetention = (TextView)super.findViewById(R.id.txtRetention);
        txtvAutoAddName = (TextView)super.findViewById(R.id.txtAutoAddName);

        txtvNfcAction = (TextView) super.findViewById(R.id.txtNfcAction);

        // Sets a canceled result first, so any exit that does not pass through Save reports
        // RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);

        /* プロファイルデータの読み込み */
        SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        profileData = new ProfileData(sp, getString(R.string.profilesearch1st));
        tbtndelmode.setChecked(profileData.getisDelete());
        tbtnmodifymode.setChecked(profileData.getisModify());
        tbtnsaveoutsidemode.setChecked(profileData.getisSave());
        tbtnmfpautoselect.setChecked(profileData.getisMfpAutoSelect());
        tbtnprinthighquality.setChecked(profileData.getisPrintHighQuality());
        tbtnissearchpublic.setChecked(profileData.getisSearchPublic());
        tbtnisupdateselectedmfp.setChecked(profileData.getisUpdateSelectedMFP());
        tbtnuserawprint.setChecked(profileData.getuseRawprint());
        tbtnissaveprintsetting.setChecked(profileData.getisSavePrintSetting());
        tbtnshowbuttonname.setChecked(profileData.getshowButtonName());
        etxtCommunityString.setText(profileData.getcommunityString());
        intAutoAddName_N = profileData.getautoAddName();
        retentionishold_N = profileData.getretentionIsHold();
        retentionauth_N = profileData.getretentionAuth();
        strRetentionPassword_N = profileData.getretentionPassword();
        // The timeout is shown as text; later checks and the back-key comparison work on this
        // text, not on the number.
        etxtSendJobTimeout.setText(Integer.toString(profileData.getsendJobTimeout()));
        intNfcAction_N = profileData.getNfcAction();

        // The labels are filled from the _N fields only after all of them are loaded.
        setRetentionDisplayValue();
        setAutoAddNameDisplayValue();
        setNfcActionDisplayValue();
        // Hides the NFC group on devices without NFC; the stored NFC value is still loaded, kept
        // and saved.
        setNfcActionVisible();

        /* プロファイル画面起動時の状態を記憶 */
        isdelmode_F = tbtndelmode.isChecked();
        ismodifymode_F = tbtnmodifymode.isChecked();
        issavemode_F = tbtnsaveoutsidemode.isChecked();
        ismfpautoselect_F = tbtnmfpautoselect.isChecked();
        isprinthighquality_F = tbtnprinthighquality.isChecked();
        issearchpublic_F = tbtnissearchpublic.isChecked();
        isupdateselectedmfp_F = tbtnisupdateselectedmfp.isChecked();
        userawprint_F = tbtnuserawprint.isChecked();
        issaveprintsetting_F = tbtnissaveprintsetting.isChecked();
        showbuttonname_F = tbtnshowbuttonname.isChecked();
        // The snapshot stores text from the fields, so on back the comparison is textual: changing
        // the timeout from "120" to "0120" counts as a change.
        strCommunityString_F = etxtCommunityString.getText().toString();
        intAutoAddName_F = intAutoAddName_N;
        retentionishold_F = retentionishold_N;
        retentionauth_F = retentionauth_N;
        strRetentionPassword_F = strRetentionPassword_N;
        strSendJobTimeout_F = etxtSendJobTimeout.getText().toString();
        intNfcAction_F = intNfcAction_N;
    }

    /**
     * onCreateOptionsMenu
     * @param menu menu
     * @return boolean
     * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    /**
     * onPrepareOptionsMenu
     * @param menu menu
     * @return boolean
     * */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false also keeps the menu from being shown on each prepare.
        return false;
    }

    /**
     * 自動追加名項目の表示値を設定する
     * */
    private void setAutoAddNameDisplayValue ( ) {
        // Only 0 maps to the location label; any other value, including -1, shows the IP-address
        // label.
        if (0 == intAutoAddName_N) {
            txtvAutoAddName.setText(R.string.autoaddname_location);
        } else {
            txtvAutoAddName.setText(R.string.autoaddname_ipaddress);
        }
    }

    /**
     * リテンション項目の表示値を設定する
     * */
    private void setRetentionDisplayValue() {
        /* Retentionの設定内容表示文字列 */
        if (retentionishold_N) {
            // Only the hold flag picks the label; the auth flag and password are not reflected in
            // this text.
            txtvRetention.setText(R.string.preview_print_retention_hold);
        } else {
            txtvRetention.setText(R.string.preview_print_retention_nothold);
        }
    }

    /**
     * NFCAction項目の表示値を設定する
     * */
    private void setNfcActionDisplayValue ( ) {
        // A value that matches none of the four Common.NFC_PROCESS_INDEX_* constants leaves the
        // label text unchanged.
        switch (intNfcAction_N) {
        case Common.NFC_PROCESS_INDEX_ALWAYS_CHECK:
            txtvNfcAction.setText(R.string.nfcaction_check);
            break;
        case Common.NFC_PROCESS_INDEX_WIFI_CONNECT:
            txtvNfcAction.setText(R.string.nfcaction_wifi);
            break;
        case Common.NFC_PROCESS_INDEX_PRINT_FILE:
            txtvNfcAction.setText(R.string.nfcaction_print);
            break;
        case Common.NFC_PROCESS_INDEX_SCAN:
            txtvNfcAction.setText(R.string.nfcaction_scan);
            break;
        }
    }

    /**
     * NFC非対応端末ではNFC設定を非表示にする
     * */
    private void setNfcActionVisible ( ) {
        // If the layout has no NFC group, nothing happens.
        View vgrp = super.findViewById(R.id.grpNfcAction);
        if (vgrp != null) {
            // Uses the standard PackageManager feature check; when NFC is present the group keeps
            // its layout visibility.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                vgrp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 送信ジョブタイムアウト（秒）のチェック
     * @param secondstring 送信ジョブタイムアウト（秒）文字列
     * @return 0:チェックOK,1:必須エラー,3:数字のみエラー,4:範囲外エラー
     * */
    private int checkSendJobTimeout(String secondstring){

        // Checks run in this order, so the first failure decides the code: empty gives 1, "12a"
        // gives 3, "45" gives 4 and "120" gives 0.
        if (0 >= secondstring.length()) {
            /* 必須エラー */
            return 1;
        }

        // Accepts ASCII digits only, so signs, spaces and full-width digits give 3 before any
        // parsing is tried.
        if (!secondstring.matches("^[0-9]+$")) {
            /* 全角、英字が入力されていないかチェック */
            return 3;
        }

        try {
            // A digit string too long for an int, such as "99999999999", passes the pattern but
            // throws here and is reported as out of range (4). Leading zeros parse normally, so
            // "0060" gives 60 and passes.
            int second = Integer.parseInt(secondstring);

            /* 範囲内かチェック */
            if ((60 <= second)
                    && (300 >= second)) {
                return 0;
            } else {
                /* 範囲外チェックエラー */
                return 4;
            }
        } catch (Exception e){
            /* 数値範囲外の場合,Integer.parseInt()で例外発生 */
            return 4;
        }
    }

    /**
     * コミュニティ名チェック
     *
     * <pre>
     * 必須チェックエラーの場合は、1を返す
     * 半角全角チェックエラーの場合は、3を返す
     * 個数チェックエラーの場合は、102を返す
     * 桁数チェックエラーの場合は、5を返す
     * </pre>
     *
     * @param strCommunityName コミュニティ名
     * @param isSearchPublic ネットワーク範囲指定フラグ
     * @return 0:チェックOK
     */
    private int checkCommunityString(String strCommunityName, boolean isSearchPublic){
        // 全角文字チェック
        if (strCommunityName.length() > 0) {
            // The pattern allows only printable ASCII (space through tilde) plus CR and LF; an
            // empty string skips this check.
            if (!strCommunityName.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~\r\n]+$")) {
                return 3;
            }
        }

        // コミュニティ名
        String[] strArray = strCommunityName.split("\n", -1);

        // 必須チェック
        if (!isSearchPublic) {
            // An empty community string is allowed only when isSearchPublic is true; otherwise at
            // least one non-empty line is required, or the result is 1.
            boolean isEmpty = true;
            for (String strCommunity : strArray) {
                if (strCommunity.length() > 0) {
                    isEmpty = false;
                    break;
                }
            }
            if (isEmpty) {
                return 1;
            }
        }

        // 個数チェック
        if (10 < strArray.length) {
            return 102;
        }

        // 桁数チェック
        for (String str : strArray) {
            // Each line is checked on its own; the first line whose Common.lenB value exceeds 15
            // gives 5.
            if (15 < Common.lenB(str)) {
                return 5;
            }
        }

        return 0;
    }

    /**
     * Click イベント処理デリゲイター
     * @param v 押下されたView
     */
    @Override
    public void onClick(View v) {
        // 画面のボタンClickブロック
        List<View> blockViewList = Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.profileSave, R.id.profileretentionbutton, R.id.profileautoaddnamebutton, R.id.profilenfcActionButton});
        // onClickイベント
        onClickDetail(v);
        // 画面のボタンClickブロック解除
        Common.setClickableTrueDelay(blockViewList);
    }

    /**
     * Click イベント処理詳細
     * @param v 押下されたView
     */
    private void onClickDetail(View v) {
        // Sends the click to a handler by view id; any other id is ignored.
        switch (v.getId()) {
            // セーブボタンClick
            case R.id.profileSave:
                onClickDetailSave();
                break;
            // 自動追加名Click
            case R.id.profileautoaddnamebutton:
                onClickDetailAutoAddName();
                break;
            // NFCActionボタンClick
            case R.id.profilenfcActionButton:
                onClickDetailNfcAction();
                break;
            // リテンションボタンClick
            case R.id.profileretentionbutton:
                onClickDetailRetention();
                break;
            default :
                break;
        }
    }

    /**
     * リテンションボタンClick
     * */
    @SuppressLint("InflateParams")
    private void onClickDetailRetention() {
        // Builds the retention dialog from its own layout, preloaded with the working _N values,
        // not the stored ones.
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        /* リテンション設定画面のView情報を取得する。 */
        final View alertDialogView = inflater.inflate(R.layout.retention_dialog, null);
        final TextView tvErrorMessage = (TextView)alertDialogView.findViewById(R.id.retentiondialog_textview);
        final CheckBox chkIsHold = (CheckBox)alertDialogView.findViewById(R.id.retentiondialog_ishold);
        final CheckBox chkAuth = (CheckBox)alertDialogView.findViewById(R.id.retentiondialog_auth);
        final EditText edtPassword = (EditText)alertDialogView.findViewById(R.id.retentiondialog_password);

        chkIsHold.setChecked(retentionishold_N);
        chkAuth.setChecked(retentionauth_N);
        edtPassword.setText(strRetentionPassword_N);

        // テキストボックスを制御するManager
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Holdの状態に合わせて認証チェックボックスとパスワードの有効状態を設定する
        if (retentionishold_N) {
            chkAuth.setEnabled(true);
            Common.setEditTextEnabled(edtPassword, retentionauth_N, imm);
        } else {
            chkAuth.setEnabled(false);
            Common.setEditTextEnabled(edtPassword, false, imm);
        }
        // Keeps the same rule when hold changes: turning hold off disables auth and the password
        // but leaves the auth check mark as it is.
        chkIsHold.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, chkAuth.isChecked(), imm);
                } else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }});
        // When auth changes, the password field follows auth only while hold is checked.
        chkAuth.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (chkIsHold.isChecked()) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, isChecked, imm);
                } else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }});

        /* 画面を表示する。 */
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.preview_print_item13));
        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setView(alertDialogView);

        // The positive button gets no listener here; a real listener is attached after show() so a
        // failed check can keep the dialog open.
        builder.setPositiveButton(R.string.ok_msg, null);
        // Cancel does nothing, so the working values stay as they were before the dialog opened.
        builder.setNegativeButton(R.string.cancel_msg,
                new android.content.DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }});

        final AlertDialog dlg = builder.create();

        // show() must come before getButton below, which returns null until the dialog is shown.
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);

        /* イベントリスナを設定する。 */
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        /* 必須チェックをする。 */
                        if (chkIsHold.isChecked() && chkAuth.isChecked()) {
                            // Each check writes its message into the dialog's own text view and
                            // returns, so only the first failure is shown.
                            if (0 == edtPassword.getText().toString().length()) {
                                String errorMessage = String.format(getString(R.string.MSG_REQUIRED_ERR)
                                        , getString(R.string.preview_print_retention_password));
                                tvErrorMessage.setText(errorMessage);
                                return;
                            }

                            /* 桁数チェックをする。 */
                            if ((8 < Common.lenB(edtPassword.getText().toString()))
                                    || (5 > Common.lenB(edtPassword.getText().toString()))) {
                                String errorMessage = String.format(getString(R.string.MSG_FORMAT_ERR)
                                        , getString(R.string.preview_print_retention_password)
                                        , getString(R.string.SUBMSG_RETENTIONPASSWORD_LEN_ERR));
                                tvErrorMessage.setText(errorMessage);
                                return;
                            }

                            /* 全角、英字が入力されていないかチェックをする。 */
                            if ((0 < edtPassword.getText().toString().length())
                                    && (!edtPassword.getText().toString().matches("^[0-9]+$"))){
                                String errorMessage = String.format(getString(R.string.MSG_CHAR_TYPE_ERR)
                                        , getString(R.string.preview_print_retention_password)
                                        , getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));
                                tvErrorMessage.setText(errorMessage);
                                return;
                            }
                        }

                        // On success the dialog values become the working values and the label is
                        // refreshed; they are persisted only if Save is pressed later.
                        retentionishold_N = chkIsHold.isChecked();
                        retentionauth_N = chkAuth.isChecked();
                        strRetentionPassword_N = edtPassword.getText().toString();

                        setRetentionDisplayValue();

                        dlg.dismiss();
                    }
                });
    }

    /**
     * 自動追加名Click
     * */
    private void onClickDetailAutoAddName() {
        // Item order sets the stored value: picking location stores 0 and IP address stores 1,
        // matching setAutoAddNameDisplayValue.
        String[] items = {getString(R.string.autoaddname_location),
                getString(R.string.autoaddname_ipaddress)};

        AlertDialog alert = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_menu_more)
        .setTitle(getText(R.string.profileautoaddnamestring))
        .setSingleChoiceItems(items, intAutoAddName_N, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing an item applies it at once and closes the dialog; there is no OK
                // button.
                intAutoAddName_N = which;

                setAutoAddNameDisplayValue();

                dialog.dismiss();
            }})
            .setNegativeButton(getText(R.string.cancel_msg),
                    new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }})
            .show();
        // Touching outside does not close the dialog; Cancel or a choice does.
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * NFCActionボタンClick
     * */
    private void onClickDetailNfcAction() {
        // The item index is stored as is in intNfcAction_N, so this order must match the values of
        // the Common.NFC_PROCESS_INDEX_* constants for the label to show the chosen action.
        String[] items = {
                getString(R.string.nfcaction_check),
                getString(R.string.nfcaction_wifi),
                getString(R.string.nfcaction_print),
                getString(R.string.nfcaction_scan)
        };

        AlertDialog alert = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_menu_more)
        .setTitle(getText(R.string.profilenfcaction))
        .setSingleChoiceItems(items, intNfcAction_N, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The pick becomes the working value at once; it is persisted only by Save.
                intNfcAction_N = which;
                setNfcActionDisplayValue();
                dialog.dismiss();
            }})
            .setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 処理なし
                }})
                .show();
        // Touching outside does not close this dialog either.
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * セーブクリックイベント
     * */
    private void onClickDetailSave() {

        /* 値の取り出し */
        boolean blndel = tbtndelmode.isChecked();
        boolean blnmodify = tbtnmodifymode.isChecked();
        boolean blnsave = tbtnsaveoutsidemode.isChecked();
        boolean blnmfpautoselect = tbtnmfpautoselect.isChecked();
        boolean blnprinthighquality = tbtnprinthighquality.isChecked();
        boolean blnissearchpublic = tbtnissearchpublic.isChecked();
        boolean blnisupdateselectedmfp = tbtnisupdateselectedmfp.isChecked();
        boolean blnuserawprint = tbtnuserawprint.isChecked();
        boolean blnissaveprintsetting = tbtnissaveprintsetting.isChecked();
        boolean blnshowbuttonname = tbtnshowbuttonname.isChecked();
        String strCommunityString = etxtCommunityString.getText().toString();
        boolean blnretentionishold = retentionishold_N;
        boolean blnretentionauth = retentionauth_N;
        String strRetentionPassword = strRetentionPassword_N;
        String strSendJobTimeout = etxtSendJobTimeout.getText().toString();

        // 入力チェック
        // 改行で分割し、空行を除いて連結する
        String[] strArray = strCommunityString.split("\n", -1);
        StringBuilder strCommunityNameBuilder = new StringBuilder();
        for (String strCommunity : strArray) {
            if (strCommunity.length() > 0) {
                if (strCommunityNameBuilder.length() > 0) {
                    strCommunityNameBuilder.append("\n");
                }
                strCommunityNameBuilder.append(strCommunity);
            }
        }
        strCommunityString = strCommunityNameBuilder.toString();

        // cstrainfo names the field for the error text; it starts as the community string and
        // switches to the timeout only if the community string passes.
        String cstrainfo = getString(R.string.SUBMSG_COMMUNITYSTRING_ERR);
        int chk = checkCommunityString(strCommunityString, blnissearchpublic);
        if (0 == chk) {
            cstrainfo = getString(R.string.SUBMSG_SENDJOBTIMEOUT_ERR);
            // The timeout is checked only after the community string passes, so at most one error
            // is shown per Save.
            chk = checkSendJobTimeout(strSendJobTimeout);

        }
        if (0 < chk) {
        String message = "";
            // Maps the check code to a message: 5 length, 1 required, 102 format, 3 character type
            // and 4 range; a code with no case leaves the message empty.
            switch (chk) {
            case 5:
                message = String.format(getString(R.string.MSG_LENGTH_ERR)
                        , cstrainfo
                        , getString(R.string.SUBMSG_COMMUNITYSTRING_LEN_ERR));
                break;
            case 1:
                message = String.format(getString(R.string.MSG_REQUIRED_ERR)
                        , cstrainfo);
                break;
            case 102:
                message = String.format(getString(R.string.MSG_FORMAT_ERR)
                        , cstrainfo
                        , getString(R.string.SUBMSG_COMMUNITYSTRING_FORMAT_ERR));
                break;

            case 3:
                // Code 3 comes from both checks, so the field name decides which submessage goes
                // with it.
                if (cstrainfo.equals(getString(R.string.SUBMSG_COMMUNITYSTRING_ERR))) {
                    message = String.format(getString(R.string.MSG_CHAR_TYPE_ERR)
                            , cstrainfo
                            , getString(R.string.SUBMSG_COMMUNITYSTRING_LEN_ERR));
                } else {
                    message = String.format(getString(R.string.MSG_CHAR_TYPE_ERR)
                            , cstrainfo
                            , getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));
                }
                break;

            case 4:
                message = String.format(getString(R.string.MSG_NUM_RANGE_ERR)
                       , cstrainfo
                       , getString(R.string.SUBMSG_SENDJOBTIMEOUT_RANGE));
               break;

            default:
                break;
            }

            /* 「MSG_LENGTH_ERR」、「MSG_REQUIRED_ERR」、「MSG_CHAR_TYPE_ERR」、「MSG_FORMAT_ERR」、「MSG_NUM_RANGE_ERR」 */
            Common.showSimpleAlertDialog(message, this);

            // On any error nothing is stored and the screen stays open.
            return;
        }

        // When print settings are not to be kept, the stored paper size, color mode and duplex
        // values are set to -1 before saving.
        if(!blnissaveprintsetting){
            profileData.setprintPaperSize(-1);
            profileData.setprintColorMode(-1);
            profileData.setprintDuplexSettings(-1);
        }

        /* プロファイルセーブ */
        SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        profileData.setisDelete(blndel);
        profileData.setisModify(blnmodify);
        profileData.setisSave(blnsave);
        profileData.setisMfpAutoSelect(blnmfpautoselect);
        profileData.setisPrintHighQuality(blnprinthighquality);
        profileData.setisSearchPublic(blnissearchpublic);
        profileData.setisUpdateSelectedMFP(blnisupdateselectedmfp);
        profileData.setuseRawprint(blnuserawprint);
        profileData.setisSavePrintSetting(blnissaveprintsetting);
        profileData.setshowButtonName(blnshowbuttonname);
        profileData.setcommunityString(strCommunityString);
        profileData.setautoAddName(intAutoAddName_N);
        profileData.setretentionIsHold(blnretentionishold);
        profileData.setretentionAuth(blnretentionauth);
        // The password is stored only when hold and auth are both on; otherwise an empty string is
        // stored.
        if (blnretentionishold && blnretentionauth) {
            profileData.setretentionPassword(strRetentionPassword);
        } else {
            profileData.setretentionPassword("");
        }
        // This parse cannot fail here, because checkSendJobTimeout returned 0, so the text is a
        // digit string from 60 to 300.
        profileData.setsendJobTimeout(Integer.parseInt(strSendJobTimeout));
        profileData.setNfcAction(intNfcAction_N);

        // All changes reach the preferences in this one call; the setters above only change the
        // ProfileData object.
        profileData.setProfileData(sp);

        // Returns the launching intent with RESULT_OK and closes the screen.
        setResult(RESULT_OK,getIntent());
        finish();
    }

    /**
     * キー入力イベント処理
     * @param event イベント情報
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Handles the back key itself: the down event is consumed and the up event decides whether
        // to leave.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                /* 現在の値の取り出し */
                boolean blndel = tbtndelmode.isChecked();
                boolean blnmodify = tbtnmodifymode.isChecked();
                boolean blnsave = tbtnsaveoutsidemode.isChecked();
                boolean blnmfpautoselect = tbtnmfpautoselect.isChecked();
                boolean blnprinthighquality = tbtnprinthighquality.isChecked();
                boolean blnissearchpublic = tbtnissearchpublic.isChecked();
                boolean blnisupdateselectedmfp = tbtnisupdateselectedmfp.isChecked();
                boolean blnuserawprint = tbtnuserawprint.isChecked();
                boolean blnissaveprintsetting = tbtnissaveprintsetting.isChecked();
                boolean blnshowbuttonname = tbtnshowbuttonname.isChecked();
                String strCommunityString = etxtCommunityString.getText().toString();
                int intAutoAddName = intAutoAddName_N;
                boolean blnretentionishold = retentionishold_N;
                boolean blnretentionauth = retentionauth_N;
                // The working password counts only when hold and auth are both on, in the same way
                // Save stores it; otherwise it compares as "".
                String strRetentionPassword = (blnretentionishold && blnretentionauth) ? strRetentionPassword_N : "";
                String strSendJobTimeout = etxtSendJobTimeout.getText().toString();
                int intNfcAction = intNfcAction_N;

                // 設定へ戻る時にもデータが異なっていたら確認ダイアログをだす
                if (isdelmode_F == blndel && ismodifymode_F == blnmodify && issavemode_F == blnsave
                        && ismfpautoselect_F == blnmfpautoselect && isprinthighquality_F == blnprinthighquality
                        && issearchpublic_F == blnissearchpublic && isupdateselectedmfp_F == blnisupdateselectedmfp
                        && userawprint_F == blnuserawprint && issaveprintsetting_F == blnissaveprintsetting
                        && showbuttonname_F == blnshowbuttonname
                        && strCommunityString_F.compareTo(strCommunityString) == 0
                        && intAutoAddName_F == intAutoAddName
                        && retentionishold_F == blnretentionishold && retentionauth_F == blnretentionauth
                        && strRetentionPassword_F.compareTo(strRetentionPassword) == 0
                        && strSendJobTimeout_F.compareTo(strSendJobTimeout) == 0
                        && intNfcAction_F == intNfcAction) {
                    // With nothing changed the screen closes at once with RESULT_CANCELED.
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                    return false;
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                // The dialog cannot be dismissed with the back key, so the user must press OK or
                // Cancel.
                dialog.setMessage( R.string.MSG_SETTING_BACKBUTTON_CONFIRM );
                dialog.setCancelable(false);

                dialog.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK leaves without saving and reports RESULT_CANCELED.
                        Intent intent = getIntent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                });

                // Cancel closes only the dialog and keeps editing.
                dialog.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                // This create() result is not used; show() builds and shows the dialog whose
                // outside-touch setting is changed below.
                dialog.create();
                AlertDialog dlg = dialog.show();
                dlg.setCanceledOnTouchOutside(false);
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Consuming the down event keeps the default back handling from closing the
                // activity before the up event is checked.
                return true;
            }
        }
        // All other keys get default handling.
        return super.dispatchKeyEvent(event);
    }
}
