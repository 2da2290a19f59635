/*
 * Holds one in-memory snapshot of the profile settings. The constructor reads each value from
 * SharedPreferences under its own key and uses a fixed default for a key that was never written.
 * The getters and setters touch only the fields, and setProfileData writes every field back
 * through one editor commit. Changes made through setters are therefore lost unless setProfileData
 * runs afterwards, and two ProfileData objects built from the same preferences do not see each
 * other's unsaved changes. GetMibManager reads isSearchPublic, communityString and autoAddName
 * from it to choose SNMP communities and printer names.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.SharedPreferences;

/**
 * プロファイル（アプリケーション設定・ユーザー情報・メール設定）を格納するクラス。
 */
public class ProfileData {

    /**
     * These strings are the preference names: "profile_" + the field name. PrinterDataManager and
     * DeviceSelectActivity read ISMFPAUTOSELECT_KEY's value directly, so it must stay as it is.
     */
    private final static String ISDELETE_KEY = "profile_isDelete"; //$NON-NLS-1$
    /**
     * Each key is "profile_" plus the field name with its case kept. Values saved under an older
     * key string would not be found, and the constructor would return the default instead.
     */
    private final static String ISMODIFY_KEY = "profile_isModify"; //$NON-NLS-1$
    private final static String ISSAVE_KEY = "profile_isSave"; //$NON-NLS-1$
    private final static String ISMFPAUTOSELECT_KEY = "profile_isMfpAutoSelect"; //$NON-NLS-1$
    private final static String ISPRINTHIGHQUALITY_KEY = "profile_isPrintHighQuality"; //$NON-NLS-1$
    /**
     * The flag stored here decides whether GetMibManager puts "public" at the head of the
     * community list it tries.
     */
    private final static String ISSEARCHPUBLIC_KEY = "profile_isSearchPublic"; //$NON-NLS-1$
    private final static String ISUPDATESELECTEDMFP_KEY = "profile_isUpdateSelectedMFP"; //$NON-NLS-1$
    private final static String USERAWPRINT_KEY = "profile_useRawprint"; //$NON-NLS-1$
    private final static String ISSAVEPRINTSETTING_KEY = "profile_isSavePrintSetting"; //$NON-NLS-1$
    private final static String SHOWBUTTONNAME_KEY = "profile_showButtonName"; //$NON-NLS-1$
    /**
     * Holds one string in which communities are separated by "\n"; GetMibManager splits it and
     * skips empty lines and repeats.
     */
    private final static String COMMUNITYSTRING_KEY = "profile_communityString"; //$NON-NLS-1$
    /**
     * Stored as an int; GetMibManager treats 0 as the location-based printer name and every other
     * value as the IP-based name.
     */
    private final static String AUTOADDNAME_KEY = "profile_autoAddName"; //$NON-NLS-1$
    private final static String RETENTIONISHOLD_KEY = "profile_retentionIsHold"; //$NON-NLS-1$
    private final static String RETENTIONAUTH_KEY = "profile_retentionAuth"; //$NON-NLS-1$
    private final static String RETENTIONPASSWORD_KEY = "profile_retentionPassword"; //$NON-NLS-1$
    private final static String SENDJOBTIMEOUT_KEY = "profile_sendJobTimeout"; //$NON-NLS-1$
    /**
     * The part after "profile_" starts with a capital letter, matching the field NfcAction.
     * Preference keys are case-sensitive, so this exact form is what existing saved values are
     * found under.
     */
    private final static String NFCACTION_KEY = "profile_NfcAction"; //$NON-NLS-1$
    private final static String PRINTPAPERSIZE_KEY = "profile_printPaperSize"; //$NON-NLS-1$
    private final static String PRINTCOLORMODE_KEY = "profile_printColorMode"; //$NON-NLS-1$
    private final static String PRINTDUPLEXSETTINGS_KEY = "profile_printDuplexSettings"; //$NON-NLS-1$
    private final static String ISSETUPSCANNERFROMTERMINALSIDE_KEY = "profile_isSetupScannerFromTerminalside"; //$NON-NLS-1$
    private final static String ISCREATECODEAUTOMATIC_KEY = "profile_isCreateCodeAutomatic"; //$NON-NLS-1$
    private final static String AUTHENTICATIONCODE_KEY = "profile_authenticationCode"; //$NON-NLS-1$
    private final static String PROFILENAME_KEY = "profile_profileName"; //$NON-NLS-1$
    /**
     * The key keeps the spelling "serch" of its field; a different spelling would be a different
     * key and would read the default search string.
     */
    private final static String SERCHSTRING_KEY = "profile_serchString"; //$NON-NLS-1$
    /**
     * This key and the next one use "Ftp" with a capital F, as their fields do.
     */
    private final static String FTPUSERNAME_KEY = "profile_FtpUserName"; //$NON-NLS-1$
    private final static String FTPPASSWORD_KEY = "profile_FtpPassword"; //$NON-NLS-1$
    private final static String ISUSERNAMETOUSERNAME_KEY = "profile_isUserNameToUserName"; //$NON-NLS-1$
    private final static String USERNUMBER_KEY = "profile_userNumber"; //$NON-NLS-1$
    private final static String USERNAME_KEY = "profile_userName"; //$NON-NLS-1$
    private final static String JOBNAME_KEY = "profile_jobName"; //$NON-NLS-1$
    private final static String MAILSETTINGACCOUNTNAME_KEY = "profile_mailSettingAccountName"; //$NON-NLS-1$
    private final static String MAILSETTINGPASSWORD_KEY = "profile_mailSettingPassword"; //$NON-NLS-1$
    private final static String MAILSETTINGHOSTNAME_KEY = "profile_mailSettingHostName"; //$NON-NLS-1$
    private final static String MAILSETTINGPORTNUMBER_KEY = "profile_mailSettingPortNumber"; //$NON-NLS-1$
    private final static String ISMAILSETTINGSSL_KEY = "profile_isMailSettingSSL"; //$NON-NLS-1$
    /**
     * This key and the six after it keep the capitalised field names, such as "MailSetting…",
     * "IsGrid" and "SortId", so their case must stay as written.
     */
    private final static String MAILSETTINGDISPLAYCOUNTINDEX_KEY = "profile_MailSettingDisplayCountIndex"; //$NON-NLS-1$
    private final static String MAILSETTINGDEFAULTDISPLAYINDEX_KEY = "profile_MailSettingDefaultDisplayIndex"; //$NON-NLS-1$
    private final static String ISGRID_KEY = "profile_IsGrid"; //$NON-NLS-1$
    private final static String SORTID_KEY = "profile_SortId"; //$NON-NLS-1$
    private final static String ISSORTASC_KEY = "profile_IsSortAsc"; //$NON-NLS-1$
    private final static String ISEXTRAOPTIONENABLED_KEY = "profile_IsExtraOptionEnabled"; //$NON-NLS-1$
    private final static String ISSPECIALMODE_KEY = "profile_IsSpecialMode"; //$NON-NLS-1$

    /** スキャン後にMFPのアドレス帳からプロファイルを削除する */
    private boolean isDelete;
    /** MFPのプロファイルを確認なしで上書きする */
    private boolean isModify;
    /** 外部から受け取ったファイルを保存する */
    private boolean isSave;
    /** 接続中のSSIDでMFPを自動選択する */
    private boolean isMfpAutoSelect;
    /** 高画質印刷 */
    private boolean isPrintHighQuality;
    /** "public"で検索する */
    private boolean isSearchPublic;
    /** 選択中のMFPを更新する */
    private boolean isUpdateSelectedMFP;
    /** RAW印刷を使う */
    private boolean useRawprint;
    /** 印刷設定を保存する */
    private boolean isSavePrintSetting;
    /** ボタン名を表示する */
    private boolean showButtonName;
    /** コミュニティ名（改行区切り） */
    private String communityString;
    /** 自動追加名 0:設置場所 1:IPアドレス */
    private int autoAddName;
    /** リテンション ホールド */
    private boolean retentionIsHold;
    /** リテンション 認証 */
    private boolean retentionAuth;
    /** リテンション パスワード */
    private String retentionPassword;
    /** 送信ジョブタイムアウト（秒） */
    private int sendJobTimeout;
    /** NFCアクション 0:確認 1:Wi-Fi 2:プリント 3:スキャン */
    private int NfcAction;
    /** 用紙サイズ（-1:未保存） */
    private int printPaperSize;
    /** カラーモード（-1:未保存） */
    private int printColorMode;
    /** 両面設定（-1:未保存） */
    private int printDuplexSettings;
    /** 端末側からスキャナーをセットアップする */
    private boolean isSetupScannerFromTerminalside;
    /** 認証コードを自動的に作成する */
    private boolean isCreateCodeAutomatic;
    /** 認証コード */
    private String authenticationCode;
    /** プロファイル名 */
    private String profileName;
    /** 検索文字 */
    private String serchString;
    /** FTPユーザー名 */
    private String FtpUserName;
    /** FTPパスワード */
    private String FtpPassword;
    /** UserNameをUSER名に表示する */
    private boolean isUserNameToUserName;
    /** ユーザー番号 */
    private String userNumber;
    /** USER名 */
    private String userName;
    /** ジョブ名 */
    private String jobName;
    /** メール アカウント名 */
    private String mailSettingAccountName;
    /** メール パスワード */
    private String mailSettingPassword;
    /** メール ホスト名 */
    private String mailSettingHostName;
    /** メール ポート番号（空:SSLに応じた既定値） */
    private String mailSettingPortNumber;
    /** メール SSL */
    private boolean isMailSettingSSL;
    /** メール 表示件数のインデックス(0-3) */
    private int MailSettingDisplayCountIndex;
    /** メール 既定表示のインデックス(0-3) */
    private int MailSettingDefaultDisplayIndex;
    /** ファイル一覧のグリッド表示 */
    private boolean IsGrid;
    /** ファイル一覧の並び順 1:日付 2:名前 3:サイズ 4:種類 */
    private int SortId;
    /** ファイル一覧の昇順 */
    private boolean IsSortAsc;
    /** 拡張オプション */
    private boolean IsExtraOptionEnabled;
    /** 特殊モード */
    private boolean IsSpecialMode;

    /**
     * コンストラクタ
     * @param sharedPreferences シェアードプリファレンス
     * @param profilesearch1st 検索文字の初期値
     */
    public ProfileData(SharedPreferences sharedPreferences, String profilesearch1st) {
        // The second argument of each read is the value of a profile never saved.
        isDelete = sharedPreferences.getBoolean(ISDELETE_KEY, true);
        // isDelete, read above, defaults to true, while this flag and the next three default to
        // false on a profile that was never saved.
        isModify = sharedPreferences.getBoolean(ISMODIFY_KEY, false);
        isSave = sharedPreferences.getBoolean(ISSAVE_KEY, false);
        isMfpAutoSelect = sharedPreferences.getBoolean(ISMFPAUTOSELECT_KEY, false);
        isPrintHighQuality = sharedPreferences.getBoolean(ISPRINTHIGHQUALITY_KEY, false);
        // Defaults to true, so a fresh profile makes GetMibManager try "public" even while the
        // community setting is still empty.
        isSearchPublic = sharedPreferences.getBoolean(ISSEARCHPUBLIC_KEY, true);
        isUpdateSelectedMFP = sharedPreferences.getBoolean(ISUPDATESELECTEDMFP_KEY, false);
        useRawprint = sharedPreferences.getBoolean(USERAWPRINT_KEY, false);
        isSavePrintSetting = sharedPreferences.getBoolean(ISSAVEPRINTSETTING_KEY, false);
        showButtonName = sharedPreferences.getBoolean(SHOWBUTTONNAME_KEY, true);
        // With the default "", only "public" is tried when isSearchPublic is on; when it is off,
        // no community is tried and GetMibManager returns null.
        communityString = sharedPreferences.getString(COMMUNITYSTRING_KEY, "");
        // The default 0 makes searched printers get names like "Model(Location)".
        autoAddName = sharedPreferences.getInt(AUTOADDNAME_KEY, 0);
        retentionIsHold = sharedPreferences.getBoolean(RETENTIONISHOLD_KEY, false);
        retentionAuth = sharedPreferences.getBoolean(RETENTIONAUTH_KEY, false);
        retentionPassword = sharedPreferences.getString(RETENTIONPASSWORD_KEY, "");
        // Timeout in seconds, per the field comment; a profile never saved gets 60.
        sendJobTimeout = sharedPreferences.getInt(SENDJOBTIMEOUT_KEY, 60);
        NfcAction = sharedPreferences.getInt(NFCACTION_KEY, 0);
        // -1 marks "not saved" for this setting and the next two, so 0 is a real saved choice and
        // not an empty one.
        printPaperSize = sharedPreferences.getInt(PRINTPAPERSIZE_KEY, -1);
        printColorMode = sharedPreferences.getInt(PRINTCOLORMODE_KEY, -1);
        printDuplexSettings = sharedPreferences.getInt(PRINTDUPLEXSETTINGS_KEY, -1);
        isSetupScannerFromTerminalside = sharedPreferences.getBoolean(ISSETUPSCANNERFROMTERMINALSIDE_KEY, true);
        isCreateCodeAutomatic = sharedPreferences.getBoolean(ISCREATECODEAUTOMATIC_KEY, true);
        authenticationCode = sharedPreferences.getString(AUTHENTICATIONCODE_KEY, "");
        // Build.MODEL is the handset's model name, so a profile never saved is named after the
        // device.
        profileName = sharedPreferences.getString(PROFILENAME_KEY, android.os.Build.MODEL);
        // The only default here that comes from the caller: the constructor's second argument is
        // used for nothing else.
        serchString = sharedPreferences.getString(SERCHSTRING_KEY, profilesearch1st);
        FtpUserName = sharedPreferences.getString(FTPUSERNAME_KEY, "");
        FtpPassword = sharedPreferences.getString(FTPPASSWORD_KEY, "");
        isUserNameToUserName = sharedPreferences.getBoolean(ISUSERNAMETOUSERNAME_KEY, false);
        userNumber = sharedPreferences.getString(USERNUMBER_KEY, "");
        userName = sharedPreferences.getString(USERNAME_KEY, "");
        jobName = sharedPreferences.getString(JOBNAME_KEY, "");
        mailSettingAccountName = sharedPreferences.getString(MAILSETTINGACCOUNTNAME_KEY, "");
        mailSettingPassword = sharedPreferences.getString(MAILSETTINGPASSWORD_KEY, "");
        mailSettingHostName = sharedPreferences.getString(MAILSETTINGHOSTNAME_KEY, "");
        mailSettingPortNumber = sharedPreferences.getString(MAILSETTINGPORTNUMBER_KEY, "");
        // SSL defaults to on, and the port defaults to "", which the field comment says means a
        // default port chosen by the SSL setting.
        isMailSettingSSL = sharedPreferences.getBoolean(ISMAILSETTINGSSL_KEY, true);
        // The field comments give a range of 0-3 for this index and the next one, but nothing here
        // checks it; a stored 7 is returned as 7.
        MailSettingDisplayCountIndex = sharedPreferences.getInt(MAILSETTINGDISPLAYCOUNTINDEX_KEY, 0);
        MailSettingDefaultDisplayIndex = sharedPreferences.getInt(MAILSETTINGDEFAULTDISPLAYINDEX_KEY, 0);
        IsGrid = sharedPreferences.getBoolean(ISGRID_KEY, false);
        // 1 stands for sort by date, per the field comment, and IsSortAsc defaults to false just
        // below, so a fresh profile sorts by date in descending order.
        SortId = sharedPreferences.getInt(SORTID_KEY, 1);
        IsSortAsc = sharedPreferences.getBoolean(ISSORTASC_KEY, false);
        IsExtraOptionEnabled = sharedPreferences.getBoolean(ISEXTRAOPTIONENABLED_KEY, false);
        // Every key read in this constructor has a matching put in setProfileData, so saving and
        // then loading again returns the same values.
        IsSpecialMode = sharedPreferences.getBoolean(ISSPECIALMODE_KEY, false);
    }

    /**
     * @return スキャン後にMFPのアドレス帳からプロファイルを削除する
     */
    public boolean getisDelete() {
        // Returns the in-memory value, which reflects setter calls that setProfileData has not yet
        // saved.
        return isDelete;
    }

    /**
     * @param isDelete スキャン後にMFPのアドレス帳からプロファイルを削除する
     */
    public void setisDelete(boolean isDelete) {
        // Changes only this object; the preference keeps its old value until setProfileData
        // commits.
        this.isDelete = isDelete;
    }

    /**
     * @return MFPのプロファイルを確認なしで上書きする
     */
    public boolean getisModify() {
        return isModify;
    }

    /**
     * @param isModify MFPのプロファイルを確認なしで上書きする
     */
    public void setisModify(boolean isModify) {
        this.isModify = isModify;
    }

    /**
     * @return 外部から受け取ったファイルを保存する
     */
    public boolean getisSave() {
        return isSave;
    }

    /**
     * @param isSave 外部から受け取ったファイルを保存する
     */
    public void setisSave(boolean isSave) {
        this.isSave = isSave;
    }

    /**
     * @return 接続中のSSIDでMFPを自動選択する
     */
    public boolean getisMfpAutoSelect() {
        return isMfpAutoSelect;
    }

    /**
     * @param isMfpAutoSelect 接続中のSSIDでMFPを自動選択する
     */
    public void setisMfpAutoSelect(boolean isMfpAutoSelect) {
        this.isMfpAutoSelect = isMfpAutoSelect;
    }

    /**
     * @return 高画質印刷
     */
    public boolean getisPrintHighQuality() {
        return isPrintHighQuality;
    }

    /**
     * @param isPrintHighQuality 高画質印刷
     */
    public void setisPrintHighQuality(boolean isPrintHighQuality) {
        this.isPrintHighQuality = isPrintHighQuality;
    }

    /**
     * @return "public"で検索する
     */
    public boolean getisSearchPublic() {
        // Read by GetMibManager's profile overload to decide whether "public" comes first in the
        // community list.
        return isSearchPublic;
    }

    /**
     * @param isSearchPublic "public"で検索する
     */
    public void setisSearchPublic(boolean isSearchPublic) {
        this.isSearchPublic = isSearchPublic;
    }

    /**
     * @return 選択中のMFPを更新する
     */
    public boolean getisUpdateSelectedMFP() {
        return isUpdateSelectedMFP;
    }

    /**
     * @param isUpdateSelectedMFP 選択中のMFPを更新する
     */
    public void setisUpdateSelectedMFP(boolean isUpdateSelectedMFP) {
        this.isUpdateSelectedMFP = isUpdateSelectedMFP;
    }

    /**
     * @return RAW印刷を使う
     */
    public boolean getuseRawprint() {
        return useRawprint;
    }

    /**
     * @param useRawprint RAW印刷を使う
     */
    public void setuseRawprint(boolean useRawprint) {
        this.useRawprint = useRawprint;
    }

    /**
     * @return 印刷設定を保存する
     */
    public boolean getisSavePrintSetting() {
        return isSavePrintSetting;
    }

    /**
     * @param isSavePrintSetting 印刷設定を保存する
     */
    public void setisSavePrintSetting(boolean isSavePrintSetting) {
        this.isSavePrintSetting = isSavePrintSetting;
    }

    /**
     * @return ボタン名を表示する
     */
    public boolean getshowButtonName() {
        return showButtonName;
    }

    /**
     * @param showButtonName ボタン名を表示する
     */
    public void setshowButtonName(boolean showButtonName) {
        this.showButtonName = showButtonName;
    }

    /**
     * @return コミュニティ名（改行区切り）
     */
    public String getcommunityString() {
        // Returned exactly as stored, with its "\n" separators; splitting, skipping blanks and
        // removing repeats are left to the caller.
        return communityString;
    }

    /**
     * @param communityString コミュニティ名（改行区切り）
     */
    public void setcommunityString(String communityString) {
        // For example, "abc\ndef" makes GetMibManager try "abc" and then "def", after "public"
        // when isSearchPublic is on.
        this.communityString = communityString;
    }

    /**
     * @return 自動追加名 0:設置場所 1:IPアドレス
     */
    public int getautoAddName() {
        // GetMibManager compares only with 0, so 1, 2 or -1 all give the IP-based printer name.
        return autoAddName;
    }

    /**
     * @param autoAddName 自動追加名 0:設置場所 1:IPアドレス
     */
    public void setautoAddName(int autoAddName) {
        // Not range-checked; any int is kept and later saved as it is.
        this.autoAddName = autoAddName;
    }

    /**
     * @return リテンション ホールド
     */
    public boolean getretentionIsHold() {
        return retentionIsHold;
    }

    /**
     * @param retentionIsHold リテンション ホールド
     */
    public void setretentionIsHold(boolean retentionIsHold) {
        this.retentionIsHold = retentionIsHold;
    }

    /**
     * @return リテンション 認証
     */
    public boolean getretentionAuth() {
        return retentionAuth;
    }

    /**
     * @param retentionAuth リテンション 認証
     */
    public void setretentionAuth(boolean retentionAuth) {
        this.retentionAuth = retentionAuth;
    }

    /**
     * @return リテンション パスワード
     */
    public String getretentionPassword() {
        return retentionPassword;
    }

    /**
     * @param retentionPassword リテンション パスワード
     */
    public void setretentionPassword(String retentionPassword) {
        this.retentionPassword = retentionPassword;
    }

    /**
     * @return 送信ジョブタイムアウト（秒）
     */
    public int getsendJobTimeout() {
        // Seconds, 60 unless saved otherwise.
        return sendJobTimeout;
    }

    /**
     * @param sendJobTimeout 送信ジョブタイムアウト（秒）
     */
    public void setsendJobTimeout(int sendJobTimeout) {
        this.sendJobTimeout = sendJobTimeout;
    }

    /**
     * @return NFCアクション 0:確認 1:Wi-Fi 2:プリント 3:スキャン
     */
    public int getNfcAction() {
        // The field comment lists 0-3; no range check is made here or in the setter.
        return NfcAction;
    }

    /**
     * @param NfcAction NFCアクション 0:確認 1:Wi-Fi 2:プリント 3:スキャン
     */
    public void setNfcAction(int NfcAction) {
        this.NfcAction = NfcAction;
    }

    /**
     * @return 用紙サイズ（-1:未保存）
     */
    public int getprintPaperSize() {
        // -1 means no paper size has been saved yet.
        return printPaperSize;
    }

    /**
     * @param printPaperSize 用紙サイズ（-1:未保存）
     */
    public void setprintPaperSize(int printPaperSize) {
        this.printPaperSize = printPaperSize;
    }

    /**
     * @return カラーモード（-1:未保存）
     */
    public int getprintColorMode() {
        return printColorMode;
    }

    /**
     * @param printColorMode カラーモード（-1:未保存）
     */
    public void setprintColorMode(int printColorMode) {
        this.printColorMode = printColorMode;
    }

    /**
     * @return 両面設定（-1:未保存）
     */
    public int getprintDuplexSettings() {
        return printDuplexSettings;
    }

    /**
     * @param printDuplexSettings 両面設定（-1:未保存）
     */
    public void setprintDuplexSettings(int printDuplexSettings) {
        this.printDuplexSettings = printDuplexSettings;
    }

    /**
     * @return 端末側からスキャナーをセットアップする
     */
    public boolean getisSetupScannerFromTerminalside() {
        return isSetupScannerFromTerminalside;
    }

    /**
     * @param isSetupScannerFromTerminalside 端末側からスキャナーをセットアップする
     */
    public void setisSetupScannerFromTerminalside(boolean isSetupScannerFromTerminalside) {
        this.isSetupScannerFromTerminalside = isSetupScannerFromTerminalside;
    }

    /**
     * @return 認証コードを自動的に作成する
     */
    public boolean getisCreateCodeAutomatic() {
        return isCreateCodeAutomatic;
    }

    /**
     * @param isCreateCodeAutomatic 認証コードを自動的に作成する
     */
    public void setisCreateCodeAutomatic(boolean isCreateCodeAutomatic) {
        this.isCreateCodeAutomatic = isCreateCodeAutomatic;
    }

    /**
     * @return 認証コード
     */
    public String getauthenticationCode() {
        return authenticationCode;
    }

    /**
     * @param authenticationCode 認証コード
     */
    public void setauthenticationCode(String authenticationCode) {
        this.authenticationCode = authenticationCode;
    }

    /**
     * @return プロファイル名
     */
    public String getprofileName() {
        // Build.MODEL unless a name has been saved.
        return profileName;
    }

    /**
     * @param profileName プロファイル名
     */
    public void setprofileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * @return 検索文字
     */
    public String getserchString() {
        // Falls back to the constructor's second argument when nothing has been saved.
        return serchString;
    }

    /**
     * @param serchString 検索文字
     */
    public void setserchString(String serchString) {
        this.serchString = serchString;
    }

    /**
     * @return FTPユーザー名
     */
    public String getFtpUserName() {
        return FtpUserName;
    }

    /**
     * @param FtpUserName FTPユーザー名
     */
    public void setFtpUserName(String FtpUserName) {
        this.FtpUserName = FtpUserName;
    }

    /**
     * @return FTPパスワード
     */
    public String getFtpPassword() {
        return FtpPassword;
    }

    /**
     * @param FtpPassword FTPパスワード
     */
    public void setFtpPassword(String FtpPassword) {
        this.FtpPassword = FtpPassword;
    }

    /**
     * @return UserNameをUSER名に表示する
     */
    public boolean getisUserNameToUserName() {
        return isUserNameToUserName;
    }

    /**
     * @param isUserNameToUserName UserNameをUSER名に表示する
     */
    public void setisUserNameToUserName(boolean isUserNameToUserName) {
        this.isUserNameToUserName = isUserNameToUserName;
    }

    /**
     * @return ユーザー番号
     */
    public String getuserNumber() {
        return userNumber;
    }

    /**
     * @param userNumber ユーザー番号
     */
    public void setuserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    /**
     * @return USER名
     */
    public String getuserName() {
        return userName;
    }

    /**
     * @param userName USER名
     */
    public void setuserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return ジョブ名
     */
    public String getjobName() {
        return jobName;
    }

    /**
     * @param jobName ジョブ名
     */
    public void setjobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * @return メール アカウント名
     */
    public String getmailSettingAccountName() {
        return mailSettingAccountName;
    }

    /**
     * @param mailSettingAccountName メール アカウント名
     */
    public void setmailSettingAccountName(String mailSettingAccountName) {
        this.mailSettingAccountName = mailSettingAccountName;
    }

    /**
     * @return メール パスワード
     */
    public String getmailSettingPassword() {
        return mailSettingPassword;
    }

    /**
     * @param mailSettingPassword メール パスワード
     */
    public void setmailSettingPassword(String mailSettingPassword) {
        this.mailSettingPassword = mailSettingPassword;
    }

    /**
     * @return メール ホスト名
     */
    public String getmailSettingHostName() {
        return mailSettingHostName;
    }

    /**
     * @param mailSettingHostName メール ホスト名
     */
    public void setmailSettingHostName(String mailSettingHostName) {
        this.mailSettingHostName = mailSettingHostName;
    }

    /**
     * @return メール ポート番号（空:SSLに応じた既定値）
     */
    public String getmailSettingPortNumber() {
        // "" means the port follows the SSL setting, per the field comment; since the value is a
        // String, any text set here is returned unchanged.
        return mailSettingPortNumber;
    }

    /**
     * @param mailSettingPortNumber メール ポート番号（空:SSLに応じた既定値）
     */
    public void setmailSettingPortNumber(String mailSettingPortNumber) {
        this.mailSettingPortNumber = mailSettingPortNumber;
    }

    /**
     * @return メール SSL
     */
    public boolean getisMailSettingSSL() {
        return isMailSettingSSL;
    }

    /**
     * @param isMailSettingSSL メール SSL
     */
    public void setisMailSettingSSL(boolean isMailSettingSSL) {
        this.isMailSettingSSL = isMailSettingSSL;
    }

    /**
     * @return メール 表示件数のインデックス(0-3)
     */
    public int getMailSettingDisplayCountIndex() {
        return MailSettingDisplayCountIndex;
    }

    /**
     * @param MailSettingDisplayCountIndex メール 表示件数のインデックス(0-3)
     */
    public void setMailSettingDisplayCountIndex(int MailSettingDisplayCountIndex) {
        this.MailSettingDisplayCountIndex = MailSettingDisplayCountIndex;
    }

    /**
     * @return メール 既定表示のインデックス(0-3)
     */
    public int getMailSettingDefaultDisplayIndex() {
        return MailSettingDefaultDisplayIndex;
    }

    /**
     * @param MailSettingDefaultDisplayIndex メール 既定表示のインデックス(0-3)
     */
    public void setMailSettingDefaultDisplayIndex(int MailSettingDefaultDisplayIndex) {
        this.MailSettingDefaultDisplayIndex = MailSettingDefaultDisplayIndex;
    }

    /**
     * @return ファイル一覧のグリッド表示
     */
    public boolean getIsGrid() {
        return IsGrid;
    }

    /**
     * @param IsGrid ファイル一覧のグリッド表示
     */
    public void setIsGrid(boolean IsGrid) {
        this.IsGrid = IsGrid;
    }

    /**
     * @return ファイル一覧の並び順 1:日付 2:名前 3:サイズ 4:種類
     */
    public int getSortId() {
        // 1 to 4 stand for date, name, size and type, per the field comment; nothing limits the
        // stored value.
        return SortId;
    }

    /**
     * @param SortId ファイル一覧の並び順 1:日付 2:名前 3:サイズ 4:種類
     */
    public void setSortId(int SortId) {
        this.SortId = SortId;
    }

    /**
     * @return ファイル一覧の昇順
     */
    public boolean getIsSortAsc() {
        // false means descending order and is the default.
        return IsSortAsc;
    }

    /**
     * @param IsSortAsc ファイル一覧の昇順
     */
    public void setIsSortAsc(boolean IsSortAsc) {
        this.IsSortAsc = IsSortAsc;
    }

    /**
     * @return 拡張オプション
     */
    public boolean getIsExtraOptionEnabled() {
        return IsExtraOptionEnabled;
    }

    /**
     * @param IsExtraOptionEnabled 拡張オプション
     */
    public void setIsExtraOptionEnabled(boolean IsExtraOptionEnabled) {
        this.IsExtraOptionEnabled = IsExtraOptionEnabled;
    }

    /**
     * @return 特殊モード
     */
    public boolean getIsSpecialMode() {
        return IsSpecialMode;
    }

    /**
     * @param IsSpecialMode 特殊モード
     */
    public void setIsSpecialMode(boolean IsSpecialMode) {
        // Like every setter here, this takes effect in preferences only when setProfileData
        // commits.
        this.IsSpecialMode = IsSpecialMode;
    }

    /**
     * プリファレンスに設定値をセット
     * @param sharedPreferences
     */
    public void setProfileData(SharedPreferences sharedPreferences) {
        // One Editor gathers every put, so all values are applied together at commit().
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ISDELETE_KEY, this.isDelete);
        editor.putBoolean(ISMODIFY_KEY, this.isModify);
        editor.putBoolean(ISSAVE_KEY, this.isSave);
        editor.putBoolean(ISMFPAUTOSELECT_KEY, this.isMfpAutoSelect);
        editor.putBoolean(ISPRINTHIGHQUALITY_KEY, this.isPrintHighQuality);
        editor.putBoolean(ISSEARCHPUBLIC_KEY, this.isSearchPublic);
        editor.putBoolean(ISUPDATESELECTEDMFP_KEY, this.isUpdateSelectedMFP);
        editor.putBoolean(USERAWPRINT_KEY, this.useRawprint);
        editor.putBoolean(ISSAVEPRINTSETTING_KEY, this.isSavePrintSetting);
        editor.putBoolean(SHOWBUTTONNAME_KEY, this.showButtonName);
        // If communityString was set to null, putString with null removes the key, and the next
        // load returns the "" default.
        editor.putString(COMMUNITYSTRING_KEY, this.communityString);
        editor.putInt(AUTOADDNAME_KEY, this.autoAddName);
        editor.putBoolean(RETENTIONISHOLD_KEY, this.retentionIsHold);
        editor.putBoolean(RETENTIONAUTH_KEY, this.retentionAuth);
        editor.putString(RETENTIONPASSWORD_KEY, this.retentionPassword);
        editor.putInt(SENDJOBTIMEOUT_KEY, this.sendJobTimeout);
        editor.putInt(NFCACTION_KEY, this.NfcAction);
        editor.putInt(PRINTPAPERSIZE_KEY, this.printPaperSize);
        editor.putInt(PRINTCOLORMODE_KEY, this.printColorMode);
        editor.putInt(PRINTDUPLEXSETTINGS_KEY, this.printDuplexSettings);
        editor.putBoolean(ISSETUPSCANNERFROMTERMINALSIDE_KEY, this.isSetupScannerFromTerminalside);
        editor.putBoolean(ISCREATECODEAUTOMATIC_KEY, this.isCreateCodeAutomatic);
        editor.putString(AUTHENTICATIONCODE_KEY, this.authenticationCode);
        // A null profileName likewise removes the key, so the next load falls back to Build.MODEL.
        editor.putString(PROFILENAME_KEY, this.profileName);
        editor.putString(SERCHSTRING_KEY, this.serchString);
        editor.putString(FTPUSERNAME_KEY, this.FtpUserName);
        editor.putString(FTPPASSWORD_KEY, this.FtpPassword);
        editor.putBoolean(ISUSERNAMETOUSERNAME_KEY, this.isUserNameToUserName);
        editor.putString(USERNUMBER_KEY, this.userNumber);
        editor.putString(USERNAME_KEY, this.userName);
        editor.putString(JOBNAME_KEY, this.jobName);
        editor.putString(MAILSETTINGACCOUNTNAME_KEY, this.mailSettingAccountName);
        editor.putString(MAILSETTINGPASSWORD_KEY, this.mailSettingPassword);
        editor.putString(MAILSETTINGHOSTNAME_KEY, this.mailSettingHostName);
        editor.putString(MAILSETTINGPORTNUMBER_KEY, this.mailSettingPortNumber);
        editor.putBoolean(ISMAILSETTINGSSL_KEY, this.isMailSettingSSL);
        editor.putInt(MAILSETTINGDISPLAYCOUNTINDEX_KEY, this.MailSettingDisplayCountIndex);
        editor.putInt(MAILSETTINGDEFAULTDISPLAYINDEX_KEY, this.MailSettingDefaultDisplayIndex);
        editor.putBoolean(ISGRID_KEY, this.IsGrid);
        editor.putInt(SORTID_KEY, this.SortId);
        editor.putBoolean(ISSORTASC_KEY, this.IsSortAsc);
        editor.putBoolean(ISEXTRAOPTIONENABLED_KEY, this.IsExtraOptionEnabled);
        editor.putBoolean(ISSPECIALMODE_KEY, this.IsSpecialMode);
        // commit() writes on the calling thread before it returns, so a ProfileData built right
        // after this call reads the new values.
        editor.commit();
    }
}
