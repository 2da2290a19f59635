/*
 * Shows BindData rows, each an icon and a label, in a list using the itemlist_row layout.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * アプリケーション一覧 (アイコンと名称) を表示するアダプタ
 */
public class ItemListAdapter extends ArrayAdapter<BindData> {

    /** レイアウトインフレーター */
    private final LayoutInflater inflater;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param objects 表示するデータ
     */
    public ItemListAdapter(Context context, List<BindData> objects) {
        // The resource id 0 is never used for rows, because getView inflates its own layout.
        super(context, 0, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A row is inflated only when no recycled view is given; a recycled row has its icon
            // and label overwritten.
            view = inflater.inflate(R.layout.itemlist_row, parent, false);
        }
        BindData data = getItem(position);
        ((ImageView) view.findViewById(R.id.itemlist_icon)).setImageDrawable(data.icon);
        ((TextView) view.findViewById(R.id.itemlist_label)).setText(data.label);
        return view;
    }
}
