/*
 * Turns a list of attachment bind data into grid or list rows, each showing the file name taken
 * from realFilesDir and an image. The image is a cached thumbnail loaded through PictureCtrl when
 * one exists under cacheFilesDir, and otherwise a file-type icon from Common. Directories and .zip
 * files always get the folder drawable instead. Each row's text view carries the item's tag and
 * its image view carries the cache directory path, so click handlers can read per-item values from
 * the child views.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

class MailAttachmentListAdapter extends ArrayAdapter<MailAttachmentBindData>{
	/** レイアウトインフレーター。 */
	private final LayoutInflater inflater;
	/** グリッド表示かリスト表示化 */
	private boolean isGrid = true;
	// ------------------------------------------------------ Constructors

	/**
	 * MailAttachmentListAdapterを生成します。
	 *
	 * @param context コンテキスト
	 * @param nodes 添付ファイルデータリスト
	 * @param isGrid グリッド表示の場合true
	 */
	public MailAttachmentListAdapter(final Context context, final List<MailAttachmentBindData> nodes, final boolean isGrid) {

		// Passing 0 as the layout resource works because getView is overridden and never falls
		// back to ArrayAdapter's own inflation.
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
		MailAttachmentViewHolder vh = null;

		// A null convertView means no row is available for reuse, so a layout is inflated and its
		// child views are cached in a holder on the row tag; reused rows read that holder back
		// instead of searching the layout again.
		if (convertView == null) {

			if(isGrid)
				view = inflater.inflate(R.layout.custom_grid_item, parent, false);
			else
				view = inflater.inflate(R.layout.custom_list_item, parent, false);
			vh = new MailAttachmentViewHolder();
			vh.imageView = (ImageView) view.findViewById(R.id.list_item_image);
			vh.textView = (TextView) view.findViewById(R.id.title_text);

			view.setTag(vh);

		} else {

			view = convertView;
			vh = (MailAttachmentViewHolder) view.getTag();
		}

		// データを設定
		MailAttachmentBindData data = getItem(position);
		File realFilesDir = new File(data.realFilesDir);
		File cachesDir = new File(data.cacheFilesDir);

		vh.textView.setText(realFilesDir.getName());

		Bitmap thumb = null;
		// Only entries that are neither directories nor .zip files get a thumbnail or type icon;
		// e.g. "scan.pdf" takes the first branch, while "docs.zip" or a folder gets the folder
		// drawable. A path that does not exist is neither a file nor a directory, so it also takes
		// the first branch.
		if(!realFilesDir.isDirectory() && (!realFilesDir.isFile() || !realFilesDir.getName().toLowerCase().endsWith(".zip"))){

			File thumbFile = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cachesDir));
			if(thumbFile.exists()){
				PictureCtrl pictureCtrl = new PictureCtrl();
				thumb = pictureCtrl.getThumbnailBMP(thumbFile.getAbsolutePath());
			}

			if(thumb != null){
				vh.imageView.setImageBitmap(thumb);
			}else{

				// Without a thumbnail the icon depends only on the type that Common.checkFiletype
				// derives from the file name.
				Common.FILE_TYPE fileType = Common.checkFiletype(realFilesDir.getName());
				Common.setFileIcon(vh.imageView, fileType);
			}
		}else{
			vh.imageView.setImageResource(R.drawable.dir);
		}
		// 画像、テキストに、tagを保存（クリックイベント時の判定で使用） 本体のtagを使用すると個別のタグが設定できないため
		vh.textView.setTag(data.tag);
		vh.imageView.setTag(data.cacheFilesDir);

		return view;
	}
}
