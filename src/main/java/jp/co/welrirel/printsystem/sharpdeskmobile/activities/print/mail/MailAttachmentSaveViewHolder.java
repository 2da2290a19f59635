/*
 * Attachment row views plus the checkbox that marks a file for saving.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.widget.CheckBox;

/**
 * 保存用添付ファイル一覧の行ビュー。
 */
class MailAttachmentSaveViewHolder extends MailAttachmentViewHolder {
    CheckBox checkBox;
}
