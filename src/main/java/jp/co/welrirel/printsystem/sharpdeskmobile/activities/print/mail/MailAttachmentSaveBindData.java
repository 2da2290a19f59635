package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

/**
 * 保存用添付ファイル一覧の1件。
 */
class MailAttachmentSaveBindData extends MailAttachmentBindData {
    /** 保存対象としてチェックされているか */
    boolean isChecked;
}
