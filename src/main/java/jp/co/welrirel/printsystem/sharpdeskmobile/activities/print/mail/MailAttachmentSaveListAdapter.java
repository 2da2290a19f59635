/*
 * Shows attachments with a checkbox per row and keeps each row's check state in the isChecked
 * field of its bind data. Rows reuse inflated grid or list layouts through a view holder kept on
 * the row tag. Unlike the plain attachment adapter, every entry goes through the thumbnail lookup,
 * including directories and archives, and falls back to a file-type icon. Ticking a checkbox
 * writes straight into the bound data object, so the list given to the constructor holds the
 * current selection.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

/**
 *添付ファイル一覧アダプター（DBに保存用）
 */
class MailAttachmentSaveListAdapter extends ArrayAdapter<MailAttachmentSaveBindData>{

	/** レイアウトインフレーター。 */
	private final LayoutInflater inflater;
	/** グリッド表示かリスト表示化 */
	private boolean isGrid = true;
	// ------------------------------------------------------ Constructors

	/**
	 * MailAttachmentSaveListAdapterを生成します。
	 *
	 * @param context コンテキスト
	 * @param nodes 添付ファイルデータリスト
	 * @param isGrid グリッド表示の場合true
	 */
	public MailAttachmentSaveListAdapter(final Context context, final List<MailAttachmentSaveBindData> nodes, final boolean isGrid) {

		super(context, 0, nodes);

		inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.isGrid = isGrid;
	}

	// ---------------------------------------------- Overridden Methods

	/**
	 * 指定された位置にあるデータを、ListView に表示します。
	 *
	 * @param position データが挿入される ListView 内の 0 から始まる位置
	 * @param convertView 再利用する View オブジェクト
	 * @param parent ListView
	 * @return 指定されたデータを表示する View
	 */
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {

		View view = null;
		MailAttachmentSaveViewHolder vh = null;

		// With no recycled row, the checkbox variant of the grid or list layout is inflated and
		// its three child views are cached in the holder on the row tag.
		if (convertView == null) {

			if(isGrid)
				view = inflater.inflate(R.layout.custom_grid_item_check, parent, false);
			else
				view = inflater.inflate(R.layout.custom_list_item_check, parent, false);
			vh = new MailAttachmentSaveViewHolder();
			vh.imageView = (ImageView) view.findViewById(R.id.list_item_image);
			vh.textView = (TextView) view.findViewById(R.id.title_text);
			vh.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			view.setTag(vh);

		} else {

			view = convertView;
			vh = (MailAttachmentSaveViewHolder) view.getTag();
		}

		// データを設定
		final MailAttachmentSaveBindData data = getItem(position);
		File realFilesDir = new File(data.realFilesDir);
		File cachesDir = new File(data.cacheFilesDir);

		vh.textView.setText(realFilesDir.getName());

		Bitmap thumb = null;

		// The thumbnail path is derived from the cache directory; the file is decoded only when it
		// exists, and a null result from decoding also falls back to the type icon.
		File thumbFile = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cachesDir));
		if(thumbFile.exists()){
			PictureCtrl pictureCtrl = new PictureCtrl();
			thumb = pictureCtrl.getThumbnailBMP(thumbFile.getAbsolutePath());
		}

		if(thumb != null){
			vh.imageView.setImageBitmap(thumb);
		}else{

			Common.FILE_TYPE fileType = Common.checkFiletype(realFilesDir.getName());
			Common.setFileIcon(vh.imageView, fileType);
		}

		// 画像、テキストに、tagを保存（クリックイベント時の判定で使用） 本体のtagを使用すると個別のタグが設定できないため
		vh.textView.setTag(data.tag);
		vh.imageView.setTag(data.cacheFilesDir);
		// The listener is replaced on every bind before setChecked runs; in a recycled row the old
		// listener still points at the previous item's data, so calling setChecked first would
		// copy this item's state into that other item.
		vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				data.isChecked = isChecked;
			}
		});
		// Restores the stored state; the new listener fires only if the value changes, and then it
		// writes back the same value.
		vh.checkBox.setChecked(data.isChecked);

		return view;
	}
}
