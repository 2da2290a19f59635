package jp.co.welrirel.printsystem.sharpdeskmobile.common;

/**
 * プリントランゲージ変数の定数.
 *
 */
public class PjlConstants {

    /** ESC */
    public static final int PJL_ESC = 0x1B;

    /** PJL ヘッダ */
    public static final String PJL_XL =
        ") HP-PCL XL;3;0;\r\n";

    /**
     * ジョブ開始時に出力するUEL.
     * 本コマンドはLF/CRLFは付けない
     */
    public static final String PJL_JOB =
        "%-12345X";

    /** ジョブ名 プロトコルランゲージコマンド */
    public static final String PJL_JOB_NAME =
        "@PJL JOB NAME=%s\r\n";

    /** アカウントログイン ジョブ単位設定 */
    public static final String PJL_SET_ACCOUNTLOGIN =
        "@PJL SET ACCOUNTLOGIN=\"%s\"\r\n";

    /** アカウントログイン ジョブ単位設定（UNICODE） */
    public static final String PJL_SET_ACCOUNTLOGINW =
        "@PJL SET ACCOUNTLOGINW=\"%s\"\r\n";

    /** アカウント番号 ジョブ単位設定 */
    public static final String PJL_SET_ACCOUNTNUMBER =
        "@PJL SET ACCOUNTNUMBER=\"%s\"\r\n";

    /** アカウントログインパスワード ジョブ単位設定 */
    public static final String PJL_SET_ACCOUNTPASSWORD =
        "@PJL SET ACCOUNTPASSWORD=\"%s\"\r\n";

    /** アカウントログインパスワード ジョブ単位設定（UNICODE） */
    public static final String PJL_SET_ACCOUNTPASSWORDW =
        "@PJL SET ACCOUNTPASSWORDW=\"%s\"\r\n";

    /** プロトコルランゲージ 大文字小文字の区別無し */
    public static final String PJL_JOB_NAME_ADDR = "\"%s\"";

    /** 排出トレイ */
    public static final String PJL_SET_OUTBIN_AUTO =
        "@PJL SET OUTBIN=AUTO\r\n";

    /** ユーザー名 ジョブ単位設定（UNICODE） */
    public static final String PJL_SET_USERNAMEW =
        "@PJL SET USERNAMEW=\"%s\"\r\n";


    /** ユーザー名 ジョブ単位設定 */
    public static final String PJL_SET_USERNAME =
        "@PJL SET USERNAME=\"%s\"\r\n";

    /** ユーザー名 初期値 */
    public static final String PJL_USERNAME_DEFAULT = "SharpdeskM User";

    /** プリントエージェント */
    public static final String PJL_SET_PRINTAGENT =
        "@PJL SET PRINTAGENT=\"Sharpdesk Mobile (Android) V%s\"\r\n";

    /** 解像度（600） */
    public static final String PJL_SET_RESOLUTION =
        "@PJL SET RESOLUTION=600\r\n";

    /** ジョブ終了 プロトコルランゲージコマンド */
    public static final String PJL_EOJ_NAME =
        "@PJL EOJ NAME=%s\r\n";

    /** 印刷解像度（1x1ビット製） */
    public static final String PJL_SET_RENDERMODEL_G1 =
        "@PJL SET RENDERMODEL=G1\r\n";

    /** 印刷解像度（1x4ビット製） */
    public static final String PJL_SET_RENDERMODEL_G4 =
        "@PJL SET RENDERMODEL=G4\r\n";

    /** 印刷解像度（CMYK1BIT） */
    public static final String PJL_SET_RENDERMODEL_CMYK1B =
        "@PJL SET RENDERMODEL=CMYK1B\r\n";

    /** 印刷解像度（CMYK4BIT） */
    public static final String PJL_SET_RENDERMODEL_CMYK4B =
        "@PJL SET RENDERMODEL=CMYK4B\r\n";

    /** 部数 */
    public static final String PJL_SET_QTY =
        "@PJL SET QTY=%d\r\n";

    /** 給紙サイズ */
    public static final String PJL_SET_PAPER =
        "@PJL SET PAPER=%s\r\n";

    /** インスタンス i ( ページ情報を拡大/縮小 K ) */
    public static final String PJL_SET_PAGEIMAGEINFO =
        "@PJL SET PAGEIMAGEINFO=%s\r\n";

    /** インスタンス i ( ページ情報を拡大/縮小 L ) */
    public static final String PJL_SET_PAGENUPORDERINFO =
        "@PJL SET PAGENUPORDERINFO=%s\r\n";

    /** カラーモード */
    public static final String PJL_SET_COLORMODE =
        "@PJL SET COLORMODE=%s\r\n";

    /** ステイプルオプション */
    public static final String PJL_SET_STAPLEOPTION_STAPLELESS =
        "@PJL SET STAPLEOPTION=STAPLELESS\r\n";

    /** 排紙方法（ステイプル） プロトコルランゲージ印刷ジョブ単位設定 */
    public static final String PJL_SET_JOBSTAPLE =
        "@PJL SET JOBSTAPLE=%s\r\n";

    /** 印刷(片面/両面)プロトコルランゲージジョブ単位設定 */
    public static final String PJL_SET_DUPLEX =
        "@PJL SET DUPLEX=%s\r\n";

    /** 用紙類設定 プロトコルランゲージジョブ単位設定（汎用マルチトレイ） */
    public static final String PJL_SET_MEDIATYPE =
        "@PJL SET MEDIATYPE=%s\r\n";

    /** とじ方設定 プロトコルランゲージジョブ単位設定 */
    public static final String PJL_SET_BINDING =
        "@PJL SET BINDING=%s\r\n";

    /** 中綴じ右綴じ時の全ページ設定 プロトコルランゲージジョブ単位設定 */
    public static final String PJL_SET_ALLSHEETS =
        "@PJL SET ALLSHEETS=%s\r\n";

    /** パンチ設定 プロトコルランゲージジョブ単位設定 */
    public static final String PJL_SET_PUNCH =
        "@PJL SET PUNCH=%s\r\n";

    /** パンチ穴数 プロトコルランゲージジョブ単位設定 */
    public static final String PJL_SET_PUNCH_NUMBER =
        "@PJL SET PUNCH-NUMBER=%s\r\n";

    /** 印刷物ホールド時間設定 ジョブ単位プロトコルランゲージ */
    public static final String PJL_SET_SPOOLTIME =
        "@PJL SET SPOOLTIME=\"%s\"\r\n";

    /** セキュア印刷 プロトコルランゲージジョブ単位設定 */
    public static final String PJL_SET_HOLD =
        "@PJL SET HOLD=%s\r\n";

    /** セキュア印刷 プロトコルランゲージジョブ単位設定 */
    public static final String PJL_SET_HOLDKEY =
        "@PJL SET HOLDKEY=\"%s\"\r\n";

    /** セキュア印刷 プロトコルランゲージジョブ単位設定 */
    public static final String PJL_SET_HOLDTYPE_PRIVATE =
        "@PJL SET HOLDTYPE=PRIVATE\r\n";

    /** 保存ジョブデータ　 プロトコルランゲージジョブ単位設定 */
    public static final String PJL_SET_FILING =
        "@PJL SET FILING=%s\r\n";

    /** 保存ジョブデータ 印刷ボックスフォルダパス プロトコルランゲージジョブ単位設定（パーミッションモード時） */
    public static final String PJL_SET_FILINGFOLDERPATH =
        "@PJL SET FILINGFOLDERPATH=\"%s\"\r\n";

    /** 保存ジョブデータ 印刷ボックスフォルダパス プロトコルランゲージジョブ単位設定（パーミッションモード時） */
    public static final String PJL_SET_FILINGFOLDERPATHW =
        "@PJL SET FILINGFOLDERPATHW=\"%s\"\r\n";

    /** 印刷後削除設定 プロトコルランゲージジョブ単位設定 */
    public static final String PJL_SET_PRINTRELEASE =
        "@PJL SET PRINTRELEASE=%s\r\n";

    /** ジョブ名 プロトコルランゲージ印刷ジョブ単位設定 */
    public static final String PJL_SET_JOBNAME =
        "@PJL SET JOBNAME=\"%s\"\r\n";

    /** ジョブ名 プロトコルランゲージ 印刷ジョブ単位設定 */
    public static final String PJL_SET_JOBNAMEW =
        "@PJL SET JOBNAMEW=\"%s\"\r\n";

    /** 印刷ページ プロトコルランゲージ印刷ジョブ単位設定 */
    public static final String PJL_SET_PRINTPAGES =
        "@PJL SET PRINTPAGES=\"%s\"\r\n";

    /** PJL 印刷言語 */
    public static final String PJL_LANGUAGE =
        "@PJL ENTER LANGUAGE=%s\r\n";

    // インスタンス i ----------------------------

    /** 給紙サイズ A3サイズ */
    public static final String PJL_PAPERSIZE_A3 = "A3";
    /** 給紙サイズ A4サイズ */
    public static final String PJL_PAPERSIZE_A4 = "A4";
    /** 給紙サイズ A5サイズ */
    public static final String PJL_PAPERSIZE_A5 = "A5";
    /** 給紙サイズ B4サイズ */
    public static final String PJL_PAPERSIZE_B4 = "B4";
    /** 給紙サイズ B5サイズ */
    public static final String PJL_PAPERSIZE_B5 = "B5";
    /** 給紙サイズ Legalサイズ */
    public static final String PJL_PAPERSIZE_LEGAL = "LEGAL";
    /** 給紙サイズ Letterサイズ */
    public static final String PJL_PAPERSIZE_LETTER = "LETTER";
    /** 給紙サイズ Tabloidサイズ */
    public static final String PJL_PAPERSIZE_LEDGER = "LEDGER";
    /** 給紙サイズ Tabloid Wideサイズ */
    public static final String PJL_PAPERSIZE_LEDGERWIDE = "LEDGER WIDE";
    /** 給紙サイズ JISB4サイズ */
    public static final String PJL_PAPERSIZE_JISB4 = "JISB4";
    /** 給紙サイズ JISB5サイズ */
    public static final String PJL_PAPERSIZE_JISB5 = "JISB5";
    /** 給紙サイズ C5サイズ */
    public static final String PJL_PAPERSIZE_C5 = "C5";
    /** 給紙サイズ DL 封筒サイズ */
    public static final String PJL_PAPERSIZE_DL = "DL";
    /** 給紙サイズ カスタムサイズ */
    public static final String PJL_PAPERSIZE_CUSTOM = "CUSTOM";
    /** 給紙サイズ Aワイドサイズ */
    public static final String PJL_PAPERSIZE_A3WIDE = "A3WIDE";
    /** 給紙サイズ Aワイドサイズ */
    public static final String PJL_PAPERSIZE_A4WIDE = "A4WIDE(12x9)";
    /** 給紙サイズ JPOSTサイズ */
    public static final String PJL_PAPERSIZE_JPOST = "JPOST";
    /** 給紙サイズ JPOSTDサイズ */
    public static final String PJL_PAPERSIZE_JPOSTD = "JPOSTD";
    /** 給紙サイズ 角型2号サイズ */
    public static final String PJL_PAPERSIZE_KAKUGATA2 = "KAKUGATA2";
    /** 給紙サイズ 角型3号サイズ */
    public static final String PJL_PAPERSIZE_KAKUGATA3 = "KAKUGATA3";
    /** 給紙サイズ Yom2サイズ */
    public static final String PJL_PAPERSIZE_YOKEI2 = "YOKEI2";
    /** 給紙サイズ Yom4サイズ */
    public static final String PJL_PAPERSIZE_YOKEI4 = "YOKEI4";
    /** 給紙サイズ Chou3サイズ */
    public static final String PJL_PAPERSIZE_CHOKEI3 = "CHOKEI3";
    /** 給紙サイズ Chou4サイズ */
    public static final String PJL_PAPERSIZE_CHOKEI4 = "CHOKEI4";
    /** 給紙サイズ 16Kサイズ */
    public static final String PJL_PAPERSIZE_CHINESE16K = "CHINESE16K";
    /** 給紙サイズ 8Kサイズ */
    public static final String PJL_PAPERSIZE_CHINESE8K = "CHINESE8K";
    /** 給紙サイズ AX4サイズ */
    public static final String PJL_PAPERSIZE_AX4 = "AX4";
    /** 給紙サイズ AX8サイズ */
    public static final String PJL_PAPERSIZE_AX8 = "AX8";
    /** 給紙サイズ 8-1/2サイズ */
    public static final String PJL_PAPERSIZE_MXLEGAL = "MXLEGAL";
    /** 給紙サイズ KX8サイズ */
    public static final String PJL_PAPERSIZE_KX8 = "KX8";
    /** 給紙サイズ SRA3サイズ */
    public static final String PJL_PAPERSIZE_SRA3 = "SRA3";
    /** 給紙サイズ SRA4サイズ */
    public static final String PJL_PAPERSIZE_SRA4 = "SRA4";
    /** 給紙サイズ KX4サイズ */
    public static final String PJL_PAPERSIZE_KX4 = "KX4";
    /** 給紙サイズ 得度A6R */
    public static final String PJL_PAPERSIZE_A6R = "A6R";
    /** 給紙サイズ 得度B6R */
    public static final String PJL_PAPERSIZE_B6R = "B6R";
    /** 給紙サイズ Com10 */
    public static final String PJL_PAPERSIZE_COM10 = "COM10";
    /** 給紙サイズ Monarch */
    public static final String PJL_PAPERSIZE_MONARCH = "MONARCH";
    /** 給紙サイズ ENVL3 */
    public static final String PJL_PAPERSIZE_ENVL3 = "ENVL3";
    /** 給紙サイズ Foolscap */
    public static final String PJL_PAPERSIZE_FOOLSCAP = "FOOLSCAP";
    /** 給紙サイズ Folio */
    public static final String PJL_PAPERSIZE_FOLIO = "FOLIO";
    /** 給紙サイズ Stamp */
    public static final String PJL_PAPERSIZE_STAMP = "STAMP";
    /** 給紙サイズ Asianlegal */
    public static final String PJL_PAPERSIZE_ASIANLEGAL = "ASIANLEGAL";
    /** 給紙サイズ Executive */
    public static final String PJL_PAPERSIZE_EXECUTIVE = "EXECUTIVE";
    /** 給紙サイズ Invoice */
    public static final String PJL_PAPERSIZE_INVOICE = "INVOICE";
    /** 給紙サイズ ISO B5 */
    public static final String PJL_PAPERSIZE_ISOB5 = "ISOB5";
    // ------------------------------------------
    /** カラーモード 自動判別 */
    public static final String PJL_COLORMODE_AUTO = "AUTO";
    /** カラーモード フルカラー */
    public static final String PJL_COLORMODE_COLOR = "COLOR";
    /** カラーモード 白黒 */
    public static final String PJL_COLORMODE_BW = "BW";
    // ------------------------------------------
    /** 印刷(片面/両面）両面印刷（短辺とじ） */
    public static final String PJL_DUPLEX_ON = "ON";
    /** 印刷(片面/両面）片面印刷 */
    public static final String PJL_DUPLEX_OFF = "OFF";
    // ------------------------------------------
    /** 排出方法（ステイプル） ステイプルなし */
    public static final String PJL_JOBSTAPLE_STAPLENO = "STAPLENO";
    /** 排出方法（ステイプル） ステイプルレス */
    public static final String PJL_JOBSTAPLE_STAPLELESS = "STAPLELESS";
    /** 排出方法（ステイプル） ステイプル左上 */
    public static final String PJL_JOBSTAPLE_STAPLELEFT = "STAPLELEFT";
    /** 排出方法（ステイプル） 印刷面中央2カ所 */
    public static final String PJL_JOBSTAPLE_STAPLEBOTH = "STAPLEBOTH";
    // ------------------------------------------
    /** 印刷物ホールド時間設定 ホールドしない */
    public static final String PJL_HOLD_OFF = "OFF";
    /** 印刷物ホールド時間設定 印刷ボックスに保存する */
    public static final String PJL_HOLD_STORE = "STORE";
    // ------------------------------------------
    /** インスタンス i ( ページ情報を拡大/縮小 K )  1アップ */
    public static final String PJL_PAGEIMAGEINFO_ONEUP = "ONEUP";
    /** インスタンス i ( ページ情報を拡大/縮小 K )  2アップ */
    public static final String PJL_PAGEIMAGEINFO_TWOUP = "TWOUP";
    /** インスタンス i ( ページ情報を拡大/縮小 K )  4アップ */
    public static final String PJL_PAGEIMAGEINFO_FOURUP = "FOURUP";
    // ------------------------------------------
    /** インスタンス i ( ページ情報を拡大/縮小 L )  0：ページ拡大/縮小レイアウトOFF */
    public static final String PJL_PAGENUPORDERINFO_OFF = "OFF";
    /** インスタンス i ( ページ情報を拡大/縮小 L )  1：左上→右→下（右綴じ） */
    // インスタンス i ( ページ情報を拡大/縮小 L )  3：左→右→上（左綴じ）
    public static final String PJL_PAGENUPORDERINFO_LEFT_TO_RIGHT = "LTOR";
    /** インスタンス i ( ページ情報を拡大/縮小 L )  2：右上→左→下 */
    public static final String PJL_PAGENUPORDERINFO_RIGHT_TO_LEFT = "RTOL";
    /** インスタンス i ( ページ情報を拡大/縮小 L )  3：上→下→右（右綴じ） */
    // インスタンス i ( ページ情報を拡大/縮小 L )  5：上→下→左（左綴じ）
    public static final String PJL_PAGENUPORDERINFO_TOP_TO_BOTTOM = "TTOB";
    /** インスタンス i ( ページ情報を拡大/縮小 L )  4：左上→下→右（右綴じ） */
    public static final String PJL_PAGENUPORDERINFO_UPPERLEFT_TO_BOTTOM = "DANDR";
    /** インスタンス i ( ページ情報を拡大/縮小 L )  5：左上→右→下（右綴じ） */
    public static final String PJL_PAGENUPORDERINFO_UPPERLEFT_TO_RIGHT = "RANDD";
    /** インスタンス i ( ページ情報を拡大/縮小 L )  6：右上→下→左（左綴じ） */
    public static final String PJL_PAGENUPORDERINFO_UPPERRIGHT_TO_BOTTOM = "DANDL";
    /** インスタンス i ( ページ情報を拡大/縮小 L )  7：右上→左→下（左綴じ） */
    public static final String PJL_PAGENUPORDERINFO_UPPERRIGHT_TO_LEFT = "LANDD";
    // ------------------------------------------
    // 中綴じ右綴じ時の全ページ設定
    /** 中綴じ右綴じ時の全ページ設定 全ページ設定オフ */
    public static final String PJL_ALLSHEETS_OFF = "OFF";
    /** 中綴じ右綴じ時の全ページ設定 全ページ設定オン */
    public static final String PJL_ALLSHEETS_ON = "ON";
    // ------------------------------------------
    /** とじ方設定 左とじ（縦方向とじ） */
    public static final String PJL_BINDING_LEFTEDGE = "LEFTEDGE";
    /** とじ方設定 右とじ（縦方向とじ） */
    public static final String PJL_BINDING_RIGHTEDGE = "RIGHTEDGE";
    /** とじ方設定 上とじ */
    public static final String PJL_BINDING_UPPEREDGE = "UPPEREDGE";
    // ------------------------------------------
    /** 用紙類設定（汎用マルチトレイ） プリンター設定の値を使用 */
    public static final String PJL_MEDIATYPE_DEFAULTMEDIATYPE = "DEFAULTMEDIATYPE";
    /** 用紙類設定（汎用マルチトレイ） 普通紙 */
    public static final String PJL_MEDIATYPE_PLAIN = "PLAIN";
    /** 用紙類設定（汎用マルチトレイ） 再生紙 */
    public static final String PJL_MEDIATYPE_RECYCLED = "RECYCLED";
    /** 用紙類設定（汎用マルチトレイ） OHPフィルム */
    public static final String PJL_MEDIATYPE_TRANSPARENCY = "TRANSPARENCY";
    /** 用紙類設定（汎用マルチトレイ） 厚紙（紙の厚さ設定：細め） */
    public static final String PJL_MEDIATYPE_BOND = "BOND";
    /** 用紙類設定（汎用マルチトレイ） ラベル紙 */
    public static final String PJL_MEDIATYPE_LABELS = "LABELS";
    /** 用紙類設定（汎用マルチトレイ） 封筒 */
    public static final String PJL_MEDIATYPE_ENVELOPE = "ENVELOPE";
    /** 用紙類設定（汎用マルチトレイ） ライトハガキ */
    public static final String PJL_MEDIATYPE_POSTCARD = "POSTCARD";
    /** 用紙類設定（汎用マルチトレイ） 厚紙（厚さ設定：普通） */
    public static final String PJL_MEDIATYPE_COLOR = "COLOR";
    /** 用紙類設定（汎用マルチトレイ） レターヘッド */
    public static final String PJL_MEDIATYPE_LETTERHEAD = "LETTERHEAD";
    /** 用紙類設定（汎用マルチトレイ） パンチ穴付き */
    public static final String PJL_MEDIATYPE_PREPUNCHED = "PREPUNCHED";
    /** 用紙類設定（汎用マルチトレイ） 片面印刷済み */
    public static final String PJL_MEDIATYPE_PREPRINTED = "PREPRINTED";
    // ------------------------------------------
    /** パンチ設定 オフ */
    public static final String PJL_PUNCH_OFF = "OFF";
    /** パンチ設定 オン */
    public static final String PJL_PUNCH_ON = "ON";
    /** パンチ数設定 パンチなし */
    public static final String PJL_PUNCH_NUMBER_NONE = "NONE";
    /** パンチ数設定 2穴 */
    public static final String PJL_PUNCH_NUMBER_TWO = "TWO";
    /** パンチ数設定 3穴 */
    public static final String PJL_PUNCH_NUMBER_THREE = "THREE";
    /** パンチ数設定 4穴 */
    public static final String PJL_PUNCH_NUMBER_FOUR = "FOUR";
    /** パンチ数設定 4穴（間隔広め） */
    public static final String PJL_PUNCH_NUMBER_FOURWIDE = "FOURWIDE";
    // ------------------------------------------
    /** セキュア印刷 有効 */
    public static final String PJL_FILING_PERMANENCE = "PERMANENCE";
    /** セキュア印刷 無効 */
    public static final String PJL_FILING_OFF = "OFF";
    // ------------------------------------------
    /** 保存ジョブデータ 印刷ボックスフォルダパス プロトコルランゲージジョブ単位設定（パーミッションモード時） 標準 */
    public static final String PJL_FILINGFOLDERPATH_STANDARD = "*standard";
    // ------------------------------------------
    /** 印刷後削除設定 印刷後にジョブを削除しない */
    public static final String PJL_PRINTRELEASE_OFF = "OFF";
    /** 印刷後削除設定 印刷後にジョブを削除する */
    public static final String PJL_PRINTRELEASE_ON = "ON";
    // ------------------------------------------
    /** PJL 印刷言語タイプ 自動*/
    public static final String PJL_LANGUAGE_AUTO = "SHARPAUTO";
    /** PJL 印刷言語タイプ PDF*/
    public static final String PJL_LANGUAGE_PDF = "PDF";
    /** PDL 印刷言語タイプ JPEG*/
    public static final String PJL_LANGUAGE_JPEG = "JPEG";
    /** PJL 印刷言語タイプ TIFF*/
    public static final String PJL_LANGUAGE_TIFF = "TIFF";
}
