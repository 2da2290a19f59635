/*
 * Icon and text views of one attachment row, kept for view reuse.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 添付ファイル一覧の行ビュー。
 */
class MailAttachmentViewHolder {
    ImageView imageView;
    TextView textView;
}
