/*
 * Keeps an in-memory list of registered printers in step with SharedPreferences, where printer i
 * (1-based) is stored as a string under key printer_i and the total under printerCount. The
 * constructor loads the list once. Add, both update overloads and delete write the preferences and
 * apply the same change to the list, so list index i-1 mirrors key printer_i. Read methods work on
 * the whole list or on one of two filtered views (include: not excluded and always on; exclude:
 * excluded), and positions in those views differ from positions in the whole list. A separate
 * group picks the print-out printer per Wi-Fi SSID or globally, and writes an NFC marker back when
 * nothing valid is stored.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.net.URLEncoder;
import java.util.ArrayList;

public class PrinterDataManager {

	/** プリンター情報のキー名 **/
	private static final String PRINTER_KEY = "printer_";
	/**
	 * Stored in place of a printer id under the selection keys to mean that printing goes through
	 * NFC rather than to a registered printer; getSelectedPrinter returns null for it.
	 */
	private static final String PRINTOUT_PRINTER_KEY_PRINT_BY_NFC = "PrintByNfc\t"; //NFCでプリントの印刷プリンター選択欄

	/** プリンタの数のキー名 **/
	private static final String PRINTER_CNT_KEY = "printerCount";

	/**
	 * Mirror of the stored printers in key order, so element 0 corresponds to key printer_1. get()
	 * returns this same instance, so callers share it.
	 */
	private final ArrayList<PrinterData> printerDataList = new ArrayList<>();

	/**
	 * コンストラクタ
	 *
	 * @param sp SharedPreferences
	 */
	public PrinterDataManager(SharedPreferences sp) {
		// Any exception, such as one from the PrinterData constructor, is swallowed and the
		// entries loaded before it are kept; a missing count gives zero and an empty list.
		try {
			int cnt = sp.getInt(PRINTER_CNT_KEY, 0);
			for (int i = 1; i <= cnt; i++) {
				// A missing key yields an empty string, which is still passed to PrinterData and
				// added, so without an exception the list length equals the stored count.
				String pData = sp.getString(PRINTER_KEY + i, "");
				printerDataList.add(new PrinterData(pData));
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * プリンタ情報を返す
	 *
	 * @return プリンタ情報
	 */
	public ArrayList<PrinterData> get() {
		return printerDataList;
	}

	/**
	 * 監視対象MFP(表示)のみプリンタ情報を返す
	 *
	 * @return 監視対象MFP(表示)のみプリンタ情報
	 */
	public ArrayList<PrinterData> getInclude() {
		ArrayList<PrinterData> list = new ArrayList<>();
		for (int i = 0;
				i < printerDataList.size();
				i++) {
			PrinterData data = printerDataList.get(i);
			// A printer counts as include only when it is not excluded and is also always on; a
			// non-excluded printer that is not always on appears in neither this view nor
			// getExclude.
			if (!data.getisExcludeMfp()) {
				if ( data.getIsAlwaysOn() ) {
					list.add(data);
				}
			}
		}
		return list;
	}

	/**
	 * 監視対象MFP(非表示)のみプリンタ情報を返す
	 *
	 * @return 監視対象MFP(非表示)のみプリンタ情報
	 */
	private ArrayList<PrinterData> getExclude() {
		ArrayList<PrinterData> list = new ArrayList<>();
		for (int i = 0;
				i < printerDataList.size();
				i++) {
			PrinterData data = printerDataList.get(i);
			if (data.getisExcludeMfp()) {
				// 監視対象MFP(非表示)のみ
				list.add(data);
			}
		}
		return list;
	}

	/**
	 * 監視対象MFP(表示)のみのプリンタインデックス情報を返す
	 *
	 * @return プリンタインデックス情報
	 */
	public int[] getIndexListInclude() {
		int cnt = 0;
		// Sized from getInclude and filled with the same filter, so each slot holds a full-list
		// index. Example: A included, B excluded, C included gives [0, 2]; these values suit
		// getPrinterForIndex, not getPrinterForIndexInclude.
		int[] list = new int[getInclude().size()];
		for (int i = 0;
				i < printerDataList.size();
				i++) {
			PrinterData data = printerDataList.get(i);
			// 監視対象MFP(表示)のみチェック
			if (!data.getisExcludeMfp()) {
				if ( data.getIsAlwaysOn() ) {
					list[cnt] = i;
					cnt++;
				}
			}
		}
		return list;
	}

	/**
	 * 監視対象MFP(非表示)のみのプリンタインデックス情報を返す
	 *
	 * @return プリンタインデックス情報
	 */
	public int[] getIndexListExclude() {
		int cnt = 0;
		// Same pattern for the excluded view: with B excluded among A, B and C the result is [1],
		// an index into the full list.
		int[] list = new int[getExclude().size()];
		for (int i = 0;
				i < printerDataList.size();
				i++) {
			PrinterData data = printerDataList.get(i);
			if (data.getisExcludeMfp()) {
				// 監視対象MFP(非表示)のみ
				list[cnt] = i;
				cnt++;
			}
		}
		return list;
	}

	/**
	 * プリンタ件数を返す
	 *
	 * @return プリンタ件数
	 */
	public int countPrinterData() {
		return printerDataList.size();
	}

	/**
	 * プリンタ件数(監視対象MFP: 表示)を返す
	 *
	 * @return プリンタ件数
	 */
	public int countPrinterDataInclude() {
		// Rebuilds the filtered list on every call; the count is not cached.
		return getInclude().size();
	}

	/**
	 * プリンタ件数(監視対象MFP: 非表示)を返す
	 *
	 * @return プリンタ件数
	 */
	public int countPrinterDataExclude() {
		return getExclude().size();
	}

	/**
	 * プリンタ名を全て返す
	 *
	 * @param sp SharedPreferences
	 * @return プリンタ名（全て）
	 */
	public String[] getNameList(SharedPreferences sp) {

		String[] nameList;
		// The array length comes from the stored count while the loop walks the in-memory list;
		// add and delete change both together, so they normally match.
		int size = sp.getInt(PRINTER_CNT_KEY, 0);
		if (0 >= size) {
			nameList = new String[0];
		} else {
			nameList = new String[sp.getInt(PRINTER_CNT_KEY, 0)];
		}

		// 全プリンターのプリンター名取得
		for (int i = 0;
				i < printerDataList.size();
				i++) {
			PrinterData data = printerDataList.get(i);
			nameList[i] = data.getnameWithoutPrefix();
		}
		return nameList;
	}

	/**
	 * プリンタ名を返す(監視対象MFP: 表示)
	 *
	 * @return プリンタ名（監視対象MFP: 表示）
	 */
	public String[] getNameListInclude() {
		ArrayList<PrinterData> list = getInclude();

		String[] nameList = new String[list.size()];

		// 監視対象MFP(表示)プリンター名取得.
		for (int i = 0;
				i < list.size();
				i++) {
			nameList[i] = list.get(i).getnameWithoutPrefix();
		}
		return nameList;
	}

	/**
	 * プリンタ名を返す(監視対象MFP: 非表示)
	 *
	 * @return プリンタ名（監視対象MFP: 非表示）
	 */
	public String[] getNameListExclude() {
		ArrayList<PrinterData> list = getExclude();

		String[] nameList = new String[list.size()];

		// 監視対象MFP(非表示)プリンター名取得.
		for (int i = 0; i < list.size(); i++) {
			nameList[i] = list.get(i).getnameWithoutPrefix();
		}
		return nameList;
	}

	/**
	 * IPアドレスを全て返す
	 *
	 * @param sp SharedPreferences
	 * @return IPアドレス（全て）
	 */
	public String[] getIpaddressList(SharedPreferences sp) {

		String[] ipAddressList;
		int size = sp.getInt(PRINTER_CNT_KEY, 0);
		if (0 >= size) {
			ipAddressList = new String[0];
		} else {
			ipAddressList = new String[sp.getInt(PRINTER_CNT_KEY, 0)];
		}

		// IPアドレス取得
		for (int i = 0;
				i < printerDataList.size();
				i++) {
			PrinterData data = printerDataList.get(i);
			ipAddressList[i] = data.getipAdd();
		}
		return ipAddressList;
	}

	/**
	 * IPアドレスを返す(監視対象MFP: 表示)
	 *
	 * @return IPアドレス（監視対象MFP: 表示）
	 */
	public String[] getIpaddressListInclude() {
		ArrayList<PrinterData> list = getInclude();

		String[] ipAddressList = new String[list.size()];

		// 監視対象MFP(表示)IPアドレス取得
		for (int i = 0;
				i < list.size();
				i++) {
			ipAddressList[i] = list.get(i).getipAdd();
		}
		return ipAddressList;
	}

	/**
	 * IPアドレスを返す(監視対象MFP: 非表示)
	 *
	 * @return IPアドレス（監視対象MFP: 非表示）
	 */
	public String[] getIpaddressListExclude() {
		ArrayList<PrinterData> list = getExclude();

		String[] ipAddressList = new String[list.size()];

		// 監視対象MFP(非表示)IPアドレス取得
		for (int i = 0; i < list.size(); i++) {
			ipAddressList[i] = list.get(i).getipAdd();
		}
		return ipAddressList;
	}

	/**
	 * アイコンフラグを全て返す
	 *
	 * @param sp   SharedPreferences
	 * @param ssid 無線LAN SSID（未接続時、空文字列）
	 * @return アイコンフラグ（全て）
	 */
  public boolean[] getIconList(SharedPreferences sp, String ssid) {

    boolean[] iconList;
    int size = sp.getInt(PRINTER_CNT_KEY, 0);
    if (size <= 0) {
      iconList = new boolean[0];
    } else {
      iconList = new boolean[sp.getInt(PRINTER_CNT_KEY, 0)];
    }

    // Resolving the selection can write preferences as a side effect, because getSelectedPrinter
    // stores the NFC marker when no valid printer is selected.
    PrinterData selectedPrinterData = getSelectedPrinter(sp, ssid);

    // アイコン取得
    for (int i = 0; i < printerDataList.size(); i++) {
			// A slot is true when its printer has the selected printer's id; with the NFC marker
			// or no selection, selectedPrinterData is null and every slot is false.
			iconList[i] = (selectedPrinterData != null &&
                						selectedPrinterData.getId().equals(printerDataList.get(i).getId()));
		}
		return iconList;
	}

	/**
	 * アイコンフラグを返す(監視対象MFP: 表示)
	 *
	 * @return アイコンフラグ（監視対象MFP: 表示）
	 */
	public boolean[] getIconListInclude(SharedPreferences sp, String ssid) {
		ArrayList<PrinterData> list = getInclude();

		boolean[] iconList = new boolean[list.size()];

		PrinterData selectedPrinterData = getSelectedPrinter(sp, ssid);
		for (int i = 0; i < list.size(); i++) {
			PrinterData pData = list.get(i);
			// These flags line up with getNameListInclude and getIpaddressListInclude because all
			// three walk getInclude in the same order.
			iconList[i] = (selectedPrinterData != null &&
                						selectedPrinterData.getId().equals(pData.getId()));
		}
		return iconList;
	}

	/**
	 * アイコンフラグを返す(監視対象MFP: 非表示)
	 *
	 * @return アイコンフラグ（監視対象MFP: 非表示）
	 */
	public boolean[] getIconListExclude(SharedPreferences sp, String ssid) {
		ArrayList<PrinterData> list = getExclude();

		boolean[] iconList = new boolean[list.size()];

		PrinterData selectedPrinterData = getSelectedPrinter(sp, ssid);
		for (int i = 0; i < list.size(); i++) {
			PrinterData pData = list.get(i);
			iconList[i] = (selectedPrinterData != null &&
                						selectedPrinterData.getId().equals(pData.getId()));
		}
		return iconList;
	}

	/**
	 * プリンタ情報を追加する
	 *
	 * @param sp   SharedPreferences
	 * @param info プリンタ情報
	 * @return true:追加成功 false:追加失敗
	 */
	public boolean add(SharedPreferences sp, PrinterData info) {
		try {
			// Ids must be unique: a printer whose id is already in the list is rejected before
			// anything is written.
			int idx = this.getPrinterIndexForKey(info.getId());
			if (-1 != idx) {
				// IDが存在した場合追加失敗とする.
				return false;
			}
			// New printers go at the end: with a stored count of 3 the data is written to
			// printer_4, the count becomes 4, and the object is appended as list index 3.
			int cnt = sp.getInt(PRINTER_CNT_KEY, 0) + 1;
			Editor ed = sp.edit();
			ed.putString(PRINTER_KEY + cnt, info.getPrinterData());
			ed.putInt(PRINTER_CNT_KEY, cnt);
			ed.commit();
			printerDataList.add(info);
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}

	/**
	 * プリンタ情報を更新する
	 *
	 * @param sp SharedPreferences
	 * @param src 移動元のインデックス
	 * @param dst 移動先のインデックス
	 * @return true:成功 false:失敗
	 */
	public boolean update(SharedPreferences sp, int src, int dst) {

		// src and dst are 1-based keys. Preferences and printerDataList are reordered the same
		// way.
		if(src != dst){
			try {
				if (src > dst) {
					// 移動元のほうがデータ位置が後の場合
					// 移動先～移動元の間のデータを1つうしろにずらし
					// 移動先には移動元のデータを入れ込み
					Editor ed = sp.edit();
					// All reads use sp, not the editor, so each one sees the values from before
					// the move. Example src 4, dst 2: printer_3 gets old 2, printer_4 gets old 3
					// and printer_2 gets old 4, giving the order 1, 4, 2, 3.
					String position = sp.getString(PRINTER_KEY + src, "");
					for (int i = dst; i < src; i++) {
						String s = sp.getString(PRINTER_KEY + i, "");
						ed.putString(PRINTER_KEY + (i + 1), s);
					}
					ed.putString(PRINTER_KEY + dst, position);
					ed.commit();

				} else {
					// 移動元のほうがデータ位置が前の場合
					// 移動先～移動元の間のデータを1つ前にずらし
					// 移動先には移動元のデータを入れ込み
					Editor ed = sp.edit();
					String position = sp.getString(PRINTER_KEY + src, "");
					// Example src 2, dst 4: printer_2 gets old 3 and printer_3 gets old 4.
					// printer_4 is first given old 5, or an empty string if there is none, but the
					// later put of position to that key in the same edit replaces it, giving 1, 3,
					// 4, 2.
					for (int i = src; i <= dst; i++) {
						String s = sp.getString(PRINTER_KEY + (i + 1), "");
						ed.putString(PRINTER_KEY + i, s);
					}
					ed.putString(PRINTER_KEY + dst, position);
					ed.commit();

				}
				// Converts the 1-based keys to list indexes and moves the element the same way;
				// for example, removing at 1 and inserting at 3 turns 1, 2, 3, 4 into 1, 3, 4, 2,
				// matching the stored order.
				printerDataList.add(dst - 1, printerDataList.remove(src - 1));
			} catch (Exception ignore) {
				return false;
			}
		}
		return true;
	}

	/**
	 * プリンタ情報を更新する
	 *
	 * @param sp   SharedPreferences
	 * @param idx  プリンタの番号（1スタート）
	 * @param info プリンタ情報
	 * @return true:更新成功 false:更新失敗
	 */
	public boolean update(SharedPreferences sp, int idx, PrinterData info) {
		try {
			Editor ed = sp.edit();
			ed.putString(PRINTER_KEY + idx, info.getPrinterData());
			// The list is set before commit, so an out-of-range idx throws here and the pending
			// edit is never committed, leaving preferences unchanged.
			printerDataList.set(idx - 1, info);
			ed.commit();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}

	/**
	 * プリンタ情報を削除する
	 *
	 * @param sp  SharedPreferences
	 * @param idx プリンタ番号（1スタート）
	 * @return true:削除成功 false:削除失敗
	 */
	public boolean delete(SharedPreferences sp, int idx) {
		try {
			int cnt = sp.getInt(PRINTER_CNT_KEY, 0);
			Editor ed = sp.edit();
			int i = idx;
			// Shifts every later entry down one key. Example idx 2, cnt 4: printer_2 gets old 3,
			// printer_3 gets old 4, and the loop ends with i at 4, the last key, which is then
			// removed. When idx equals cnt the loop does not run and printer_idx itself is
			// removed.
			for (; i < cnt; ) {
				i++;
				String s = sp.getString(PRINTER_KEY + i, "");
				ed.putString(PRINTER_KEY + (i - 1), s);
			}
			cnt--;
			ed.remove(PRINTER_KEY + i);
			ed.putInt(PRINTER_CNT_KEY, cnt);
			ed.commit();
			// idx is 1-based here, so list index idx - 1 drops the same printer.
			printerDataList.remove(idx - 1);
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}

	/**
	 * プリンタキーからプリンタ配列のインデックスを取得
	 *
	 * @param key printerデータKEY
	 * @return インデックス（見つからない場合-1）
	 */
	public int getPrinterIndexForKey(String key) {
		// Returns a 0-based position in the whole list, so add treats any value other than -1 as a
		// duplicate id.
		for (int i = 0; i < printerDataList.size(); i++) {
			if (key.equals(printerDataList.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * プリンタキーからプリンタ配列のインデックスを取得(監視対象MFP: 表示)
	 *
	 * @param key printerデータKEY
	 * @return インデックス（見つからない場合-1）
	 */
	public int getPrinterIndexForKeyInclude(String key) {
		// The position returned is within getInclude, which is what getPrinterForIndexInclude
		// expects; it differs from getPrinterIndexForKey when earlier printers are filtered out.
		ArrayList<PrinterData> list = getInclude();
		for (int i = 0; i < list.size(); i++) {
			if (key.equals(list.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * プリンタキーからプリンタ配列のインデックスを取得(監視対象MFP: 非表示)
	 *
	 * @param key printerデータKEY
	 * @return インデックス（見つからない場合-1）
	 */
	public int getPrinterIndexForKeyExclude(String key) {
		ArrayList<PrinterData> list = getExclude();
		for (int i = 0; i < list.size(); i++) {
			if (key.equals(list.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * プリンタ配列のインデックスからプリンタクラスを取得
	 *
	 * @param idx プリンタ配列のインデックス番号（0スタート）
	 * @return プリンタクラス
	 */
	public PrinterData getPrinterForIndex(int idx) {
		// Only an empty list yields null; an index outside a non-empty list throws from
		// ArrayList.get.
		if(this.printerDataList.size() == 0) {
			return null;
		}

		return this.printerDataList.get(idx);
	}

	/**
	 * プリンタ配列のインデックスからプリンタクラスを取得(監視対象MFP: 表示)
	 *
	 * @param idx プリンタ配列のインデックス番号（0スタート）
	 * @return プリンタクラス
	 */
	public PrinterData getPrinterForIndexInclude(int idx) {
		ArrayList<PrinterData> list = getInclude();

		if (0 == list.size()) {
			return null;
		}

		return list.get(idx);
	}

	/**
	 * プリンタ配列のインデックスからプリンタクラスを取得(監視対象MFP: 非表示)
	 *
	 * @param idx プリンタ配列のインデックス番号（0スタート）
	 * @return プリンタクラス
	 */
	public PrinterData getPrinterForIndexExclude(int idx) {
		ArrayList<PrinterData> list = getExclude();

		if (0 == list.size()) {
			return null;
		}

		return list.get(idx);
	}

	/**
	 * プリントアウトする為の選択されたプリンターがNFC連携かどうかを取得
	 *
	 * @param sp   SharedPreferences
	 * @param ssid 無線LAN SSID（未接続時、空文字列）
	 * @return true:プリントアウト時NFC連携 false:プリントアウト時NFC連携していない
	 */
	public boolean getSelectedPrinterIsPrintByNfc(SharedPreferences sp, String ssid) {
		// Takes the same branches as getSelectedPrinter and returns true exactly where that method
		// returns null, including writing the NFC marker when nothing valid is stored.
		if (sp.getBoolean("profile_isMfpAutoSelect", false) &&
              ssid != null && !ssid.equals("")) {
			String printerKey = sp.getString("printOutPrinterSsid_" + URLEncoder.encode(ssid), "");
			if (!printerKey.equals("")) {
				if (PRINTOUT_PRINTER_KEY_PRINT_BY_NFC.equals(printerKey)) {
					return true;
				} else if (0 <= getPrinterIndexForKeyInclude(printerKey)) {
					return false;
				}
				//SSIDに対応したプリンタ登録が無い場合、デフォルト処理へ(ifに入らない)
			}
		}

		//デフォルト処理
		String key = sp.getString("printOutPrinterKey", "");
		if (key.equals("")) {
			// デフォルトのプリント先を自動的に設定する際はNFCプリンタの選択としておく
			setSelectedPrinterByOverNfc(sp, ssid);
			return true;
		} else if (PRINTOUT_PRINTER_KEY_PRINT_BY_NFC.equals(key)) {
			return true;
		} else {
			if (-1 == getPrinterIndexForKeyInclude(key)) {
				setSelectedPrinterByOverNfc(sp, ssid);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * プリントアウトする為の選択されたプリンターを取得
	 *
	 * @param sp   SharedPreferences
	 * @param ssid 無線LAN SSID（未接続時、空文字列）
	 * @return プリンタ情報（見つからない場合、null）
	 */
	public PrinterData getSelectedPrinter(SharedPreferences sp, String ssid) {
		if (sp.getBoolean("profile_isMfpAutoSelect", false) &&
              ssid != null && !ssid.equals("")) {
			// The per-SSID selection applies only when auto-select is on and an SSID is given; the
			// SSID is URL-encoded as in setSelectedPrinter so the key matches.
			String printerKey = sp.getString("printOutPrinterSsid_" + URLEncoder.encode(ssid), "");
			if (!printerKey.equals("")) {
				if (PRINTOUT_PRINTER_KEY_PRINT_BY_NFC.equals(printerKey)) {
					return null;
				} else if (0 <= getPrinterIndexForKeyInclude(printerKey)) {
					int idx = getPrinterIndexForKeyInclude(printerKey);
					return getPrinterForIndexInclude(idx);
				}
				//SSIDに対応したプリンタ登録が無い場合、デフォルト処理へ(ifに入らない)
			}
		}

		//デフォルト処理
		String key = sp.getString("printOutPrinterKey", "");
		if (key.equals("")) {
			// デフォルトのプリント先を自動的に設定する際はNFCプリンタの選択としておく
			setSelectedPrinterByOverNfc(sp, ssid);
			return null;
		} else if (PRINTOUT_PRINTER_KEY_PRINT_BY_NFC.equals(key)) {
      return null;
    } else {
      // An unknown global key, such as the id of a deleted or now excluded printer, is replaced by
      // the NFC marker, so later calls skip this search.
      int idx = getPrinterIndexForKeyInclude(key);
      if (-1 == idx) {
				setSelectedPrinterByOverNfc(sp, ssid);
				return null;
			} else {
				return getPrinterForIndexInclude(idx);
			}
		}
	}

	/**
	 * プリントアウトする為のプリンターを選択する
	 *
	 * @param sp  SharedPreferences
	 * @param key 印刷プリンター（選択していない場合、空文字列）
	 * @param ssid 無線LAN SSID（未接続時、空文字列）
	 * @return true:選択成功
	 */
	public boolean setSelectedPrinter(SharedPreferences sp, String key, String ssid) {
		Editor ed = sp.edit();
		// The global key is always overwritten, and so is the per-SSID key when an SSID is given,
		// so one call selects the printer for both lookups.
		ed.putString("printOutPrinterKey", key);
		if (ssid != null && !ssid.equals("")) {
			ed.putString("printOutPrinterSsid_" + URLEncoder.encode(ssid), key);
		}
		ed.commit();
		return true;
	}

	/**
	 * プリントアウトする為のプリンターを選択する（NFCプリンタ）
	 *
	 * @param sp  SharedPreferences
	 * @param ssid 無線LAN SSID（未接続時、空文字列）
	 * @return true:選択成功
	 */
	public boolean setSelectedPrinterByOverNfc(SharedPreferences sp, String ssid) {
		// Stores the NFC marker through the same path, so both selection keys are updated.
		return setSelectedPrinter(sp, PRINTOUT_PRINTER_KEY_PRINT_BY_NFC, ssid);
	}
}
