package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

/**
 * 添付ファイル一覧の1件。
 */
class MailAttachmentBindData {
    /** 添付ファイル(またはフォルダ)の実パス */
    String realFilesDir;
    /** キャッシュフォルダのパス */
    String cacheFilesDir;
    /** クリック判定用のタグ("@2"=フォルダ、""=ファイル) */
    String tag;
}
