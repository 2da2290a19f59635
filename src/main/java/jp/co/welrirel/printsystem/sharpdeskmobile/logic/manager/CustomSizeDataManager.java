package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * Holds custom sizes saved as "customSize_1".."customSize_N" plus "customSizeCount", the same
 * way PrinterDataManager holds printers. Keys are 1-based, while customSizeDataList is 0-based.
 */
public class CustomSizeDataManager {

	/** カスタムサイズ情報のキー名 **/
	private static final String CUSTOMSIZE_KEY = "customSize_";

	/** カスタムサイズの数のキー名 **/
	private static final String CUSTOMSIZE_CNT_KEY = "customSizeCount";

	private final ArrayList<CustomSizeData> customSizeDataList = new ArrayList<>();

	/**
	 * コンストラクタ
	 *
	 * @param sp SharedPreferences
	 */
	public CustomSizeDataManager(SharedPreferences sp) {
		int cnt = sp.getInt(CUSTOMSIZE_CNT_KEY, 0);
		for (int i = 1; i <= cnt; i++) {
			customSizeDataList.add(new CustomSizeData(sp.getString(CUSTOMSIZE_KEY + i, "")));
		}
	}

	/**
	 * 表示用の名称一覧を返す。例: "Card (86×54 mm)", "Note (8 4/8×11 in)"
	 *
	 * @param sp SharedPreferences
	 * @param context Context
	 * @return 名称一覧(保存順)
	 */
	public String[] getFormatNameList(SharedPreferences sp, Context context) {
		String[] list = new String[customSizeDataList.size()];
		for (int i = 0; i < list.length; i++) {
			CustomSizeData data = customSizeDataList.get(i);
			if ("0".equals(data.getunit())) {
				list[i] = context.getString(R.string.customsize_format_millimeter, data.getName(),
						data.gethorizontalMillimeter(), data.getverticalMillimeter());
			} else {
				list[i] = context.getString(R.string.customsize_format_inch, data.getName(),
						formatInch(data.gethorizontalInch(), data.gethorizontalInchFraction()),
						formatInch(data.getverticalInch(), data.getverticalInchFraction()));
			}
		}
		return list;
	}

	/** 整数部と1/8単位の端数を "8 4/8" の形にする。 */
	private static String formatInch(String inch, String fraction) {
		return "0".equals(fraction) ? inch : inch + " " + fraction + "/8";
	}

	/**
	 * インデックス一覧(0スタート)を返す。
	 *
	 * @return インデックス一覧
	 */
	public int[] getIndexList() {
		int[] list = new int[customSizeDataList.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = i;
		}
		return list;
	}

	/**
	 * キー(CustomSize1～CustomSize5)一覧を保存順に返す。
	 *
	 * @param sp SharedPreferences
	 * @return キー一覧
	 */
	public String[] getKeyList(SharedPreferences sp) {
		String[] list = new String[customSizeDataList.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = customSizeDataList.get(i).getkey();
		}
		return list;
	}

	/**
	 * カスタムサイズ情報を追加する
	 *
	 * @param sp   SharedPreferences
	 * @param info カスタムサイズ情報
	 * @return true:追加成功 false:追加失敗
	 */
	public boolean add(SharedPreferences sp, CustomSizeData info) {
		// A duplicate key is refused before anything is written.
		if (-1 != this.getCustomSizeIndexForKey(info.getkey())) {
			return false;
		}
		int cnt = sp.getInt(CUSTOMSIZE_CNT_KEY, 0) + 1;
		Editor ed = sp.edit();
		ed.putString(CUSTOMSIZE_KEY + cnt, info.getCustomSizeData());
		ed.putInt(CUSTOMSIZE_CNT_KEY, cnt);
		ed.commit();
		customSizeDataList.add(info);
		return true;
	}

	/**
	 * カスタムサイズ情報を移動する
	 *
	 * @param sp  SharedPreferences
	 * @param src 移動元のインデックス(1スタート)
	 * @param dst 移動先のインデックス(1スタート)
	 * @return true:成功 false:失敗
	 */
	public boolean update(SharedPreferences sp, int src, int dst) {
		if (src == dst) {
			return true;
		}
		Editor ed = sp.edit();
		String moved = sp.getString(CUSTOMSIZE_KEY + src, "");
		if (src > dst) {
			// 移動先～移動元の間のデータを1つうしろにずらす
			for (int i = dst; i < src; i++) {
				ed.putString(CUSTOMSIZE_KEY + (i + 1), sp.getString(CUSTOMSIZE_KEY + i, ""));
			}
		} else {
			// 移動元～移動先の間のデータを1つ前にずらす
			for (int i = src; i < dst; i++) {
				ed.putString(CUSTOMSIZE_KEY + i, sp.getString(CUSTOMSIZE_KEY + (i + 1), ""));
			}
		}
		ed.putString(CUSTOMSIZE_KEY + dst, moved);
		ed.commit();
		// Unlike PrinterDataManager the list follows the stored order, since callers read it again.
		customSizeDataList.add(dst - 1, customSizeDataList.remove(src - 1));
		return true;
	}

	/**
	 * カスタムサイズ情報を上書きする
	 *
	 * @param sp   SharedPreferences
	 * @param idx  番号(1スタート)
	 * @param info カスタムサイズ情報
	 * @return true:更新成功 false:更新失敗
	 */
	public boolean update(SharedPreferences sp, int idx, CustomSizeData info) {
		if (idx < 1 || idx > customSizeDataList.size()) {
			return false;
		}
		Editor ed = sp.edit();
		ed.putString(CUSTOMSIZE_KEY + idx, info.getCustomSizeData());
		ed.commit();
		customSizeDataList.set(idx - 1, info);
		return true;
	}

	/**
	 * カスタムサイズ情報を削除する
	 *
	 * @param sp  SharedPreferences
	 * @param idx 番号(1スタート)
	 * @return true:削除成功 false:削除失敗
	 */
	public boolean delete(SharedPreferences sp, int idx) {
		int cnt = sp.getInt(CUSTOMSIZE_CNT_KEY, 0);
		if (idx < 1 || idx > cnt) {
			return false;
		}
		Editor ed = sp.edit();
		// Later entries move down one key and the last key is removed.
		for (int i = idx; i < cnt; i++) {
			ed.putString(CUSTOMSIZE_KEY + i, sp.getString(CUSTOMSIZE_KEY + (i + 1), ""));
		}
		ed.remove(CUSTOMSIZE_KEY + cnt);
		ed.putInt(CUSTOMSIZE_CNT_KEY, cnt - 1);
		ed.commit();
		customSizeDataList.remove(idx - 1);
		return true;
	}

	/**
	 * キーからインデックスを取得
	 *
	 * @param key キー(CustomSize1～CustomSize5)
	 * @return インデックス(0スタート、見つからない場合-1)
	 */
	public int getCustomSizeIndexForKey(String key) {
		for (int i = 0; i < customSizeDataList.size(); i++) {
			if (customSizeDataList.get(i).getkey().equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * インデックスからカスタムサイズ情報を取得
	 *
	 * @param idx インデックス(0スタート)
	 * @return カスタムサイズ情報(範囲外の場合null)
	 */
	public CustomSizeData getCustomSizeForIndex(int idx) {
		if (idx < 0 || idx >= customSizeDataList.size()) {
			return null;
		}
		return customSizeDataList.get(idx);
	}
}
