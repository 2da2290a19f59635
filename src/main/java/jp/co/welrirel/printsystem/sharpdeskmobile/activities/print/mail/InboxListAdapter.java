/*
 * Binds InboxBindData rows to one reusable row layout. It shows or hides the subject and date
 * views by row kind and tags the name view so click handling can tell the kinds apart. Section
 * rows are disabled, as is a previous-page row at position 0 while the page number is 3 or less;
 * that row is also drawn with its label hidden.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 受信ボックス一覧のアダプター。<br>
 * R.id.FromNameのタグ: ページ送り行は""、フォルダ行は"0"、メール行はメール番号。見出し行は選択できない。
 */
class InboxListAdapter extends ArrayAdapter<InboxBindData> {
    /** レイアウトインフレーター */
    private final LayoutInflater inflater;
    /** 受信日時の書式 */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

    /**
     * Resource id 0 is passed because getView inflates the row layout itself.
     */
    InboxListAdapter(Activity activity, List<InboxBindData> list) {
        super(activity, 0, list);
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Some rows are disabled, so the list has to ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        InboxBindData data = getItem(position);
        // Selectable unless the row is a section title or the hidden previous-page row.
        return data.sectionTitle == null && !isHiddenPaging(data, position);
    }

    /**
     * [前へ]は3ページ分の表示範囲より前にメールがある場合のみ表示する。
     */
    private boolean isHiddenPaging(InboxBindData data, int position) {
        // Only position 0 is tested. A paging row there on page 3 is hidden and on page 4 is
        // shown; a paging row anywhere else is always shown.
        return data.pagingLabel != null && position == 0 && data.ins.getPageNo() <= 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view keeps the previous row's state, so visibility, background and tag are
        // set again on every bind below.
        if (view == null) {
            view = inflater.inflate(R.layout.inboxrow, parent, false);
        }
        InboxBindData data = getItem(position);
        TextView from = (TextView) view.findViewById(R.id.FromName);
        TextView subject = (TextView) view.findViewById(R.id.InboxSubject);
        TextView date = (TextView) view.findViewById(R.id.InboxDate);
        // A row with mailNo 0 and neither a title nor a label is a folder row: only the name
        // shows.
        boolean isMail = data.sectionTitle == null && data.pagingLabel == null && data.mailNo > 0;
        from.setVisibility(isHiddenPaging(data, position) ? View.GONE : View.VISIBLE);
        subject.setVisibility(isMail ? View.VISIBLE : View.GONE);
        date.setVisibility(isMail ? View.VISIBLE : View.GONE);
        // Reset on each bind because convertView may come from a section row.
        view.setBackgroundResource(data.sectionTitle != null ? R.color.inbox_section : android.R.color.transparent);
        if (data.pagingLabel != null) {
            from.setText(data.pagingLabel);
            // Paging and section rows get an empty tag; folder rows get "0" through mailNo below.
            from.setTag("");
        } else if (data.sectionTitle != null) {
            from.setText(data.sectionTitle);
            from.setTag("");
        } else {
            from.setText(data.from);
            from.setTag(String.valueOf(data.mailNo));
            subject.setText(data.subject);
            // A null date shows as empty text.
            date.setText(data.sendDate == null ? "" : format.format(data.sendDate));
        }
        return view;
    }
}
