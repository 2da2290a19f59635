/*
 * Parses the text of one PDF object into a token list and a tree of value maps, then classifies
 * the object by its /Type entry. The constructor splits the text into arrayTags once. getMap and
 * getList then walk those tokens recursively, building dictionaries, arrays and string or
 * reference values in map, and getType reads that top-level map. The image queries (width, height,
 * format and mask) read the raw tokens through getTagAfter rather than the map. getStreamBytes
 * reads through the stored PdfRandomAccessFile using the positions given to setStreamStartPosition
 * and setStreamEndPosition; with both left at zero it returns null.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.PdfRandomAccessFile;

/**
 * PDFファイルのオブジェクト情報に関するクラス
 *
 */
public class PdfObj {

	/** PdfRandomAccessFile */
	private final PdfRandomAccessFile raf;

	/**
	 * PDFオブジェクトのタイプ
	 *
	 */
	public enum Type {
		Xref, Catalog, Image, Page, Pages, ObjStm, Other
	}

	/**
	 * 画像のフォーマット
	 *
	 */
	public enum Format {
		ZipJpeg, Jpeg, G3, G4, G4Mask, NoComp, Other
	}

	/** エラーフラグ */
	private boolean isError = false;

	/** pdf streamの開始位置 */
	private long streamStartPosition;

	/** pdf streamの終了位置 */
	private long streamEndPosition;

	/** リストタグ */
	private final List<String> arrayTags;

	/** マップ */
	public final Map<String, IPdfValue> map;

	/** pdfオブジェクト */
	private final Map<String, Map<String, IPdfValue>> pdfObj;

	/** クラスタイプ */
	public final PdfObj.Type type;

	/**
	 * Fills map only when the first three tokens form an "N G obj" header. Text without that
	 * header is kept whole under HEADER (first token starts with %), xref (first token starts with
	 * xref) or other. For example, "5 0 obj <</Type/Page>>" gives the tokens 5, 0, obj, <<, /Type,
	 * /Page, >> and the map {/Type=/Page}.
	 */
	public PdfObj(String str, PdfRandomAccessFile ra) {
		this.raf = ra;

		// Delimiters are padded with spaces and a space goes before every slash, so
		// "<</Type/Page>>" splits into "<<", "/Type", "/Page", ">>". Whitespace is folded to
		// spaces first so the split only has one kind of separator to handle; the list from
		// Arrays.asList is fixed-size.
		arrayTags = Arrays.asList(str
				.replaceAll("\\s", " ")
				.replaceAll("<<", " << ")
				.replaceAll(">>", " >> ")
				.replaceAll("\\[", " \\[ ")
				.replaceAll("\\]", " \\] ")
				.replaceAll("/", " /").split("\\s+")
				);
		map = new LinkedHashMap<String, IPdfValue>();
		pdfObj = new LinkedHashMap<String, Map<String, IPdfValue>>();

		String objString = getObjString(arrayTags, 0);
		if (objString != null) {
			// The token after the header decides how the body is read: a dictionary is parsed from
			// index 4, just past "<<", and a bare value that is not a name is kept under VALUE.
			objString = arrayTags.size() > 3 ? arrayTags.get(3) : "";
			if (objString.startsWith("<<")) {
				getMap(arrayTags, 4, map);
			} else {
				if (objString.startsWith("[")) {
					// An array body is parsed into a list that is not kept, so map stays empty and
					// the type comes out as Other.
					getList(arrayTags, 4, new ArrayList<IPdfValue>());
				} else {
					if (!objString.startsWith("/")) {
						PdfStringValue pdfStr = new PdfStringValue();
						pdfStr.value = objString;
						map.put("VALUE", pdfStr);
					}
				}
			}
		} else if (!arrayTags.isEmpty() && arrayTags.get(0).startsWith("%")) {
			PdfStringValue pdfStr = new PdfStringValue();
			pdfStr.value = str;
			map.put("HEADER", pdfStr);

		} else if (!arrayTags.isEmpty() && arrayTags.get(0).startsWith("xref")) {
			PdfStringValue pdfStr = new PdfStringValue();
			pdfStr.value = str;
			map.put("xref", pdfStr);
		} else {
			PdfStringValue pdfStr = new PdfStringValue();
			pdfStr.value = str;
			map.put("other", pdfStr);
		}

		// At this point objString holds the token after the header, or null when no header was
		// found, and it becomes the key of this object's map in pdfObj.
		pdfObj.put(objString, map);

		// type is fixed here, at construction; the public getType() recomputes it from the same
		// map.
		type = getType(map);

	}

	/**
	 * PdfRandomAccessFile取得
	 *
	 * @return PdfRandomAccessFile
	 */
	public PdfRandomAccessFile getPdfRandomAccessFile(){
		return this.raf;
	}

	/**
	 * エラーフラグ取得
	 *
	 * @return true:エラー有り false:エラー無し
	 */
	public boolean isError() {
		return isError;
	}

	/**
	 * エラーフラグ設定
	 * @param b エラーフラグ
	 */
	public void setError(boolean b) {
		this.isError = b;
	}

	/**
	 * pdf streamの開始位置取得
	 *
	 * @return  pdf streamの開始位置
	 */
	public long getStreamStartPosition() {
		return streamStartPosition;
	}

	/**
	 * pdf streamの開始位置設定
	 *
	 * @param streamStartPosition pdf streamの開始位置
	 */
	public void setStreamStartPosition(long streamStartPosition) {
		this.streamStartPosition = streamStartPosition;
	}

	/**
	 * pdf streamの終了位置取得
	 *
	 * @return pdf streamの終了位置
	 */
	public long getStreamEndPosition() {
		return streamEndPosition;
	}

	/**
	 * pdf streamの終了位置設定
	 *
	 * @param streamEndPosition pdf streamの終了位置
	 */
	public void setStreamEndPosition(long streamEndPosition) {
		this.streamEndPosition = streamEndPosition;
	}

	/**
	 * リストタグの先頭3要素からキーを取得
	 *
	 * @return String
	 */
	public String getKey() {
		// Joins up to the first three tokens with single spaces, e.g. "12 0 obj". This matches
		// what PdfObjs.convertRefToObj makes from the reference "12 0 R", which is how references
		// find this object.
		if (arrayTags.size() == 0) {
			return "";
		} else if (arrayTags.size() == 1) {
			return arrayTags.get(0);
		} else if (arrayTags.size() == 2) {
			return arrayTags.get(0) + " " + arrayTags.get(1);
		}
		return arrayTags.get(0) + " " + arrayTags.get(1) + " " + arrayTags.get(2);
	}

	/**
	 * このPDFオブジェクトのタイプ取得
	 *
	 * @return Type
	 */
	public PdfObj.Type getType() {
		return getType(map);
	}

	/**
	 * PDFオブジェクトのタイプ取得
	 *
	 * @param map Map<String, IPdfValue>
	 * @return Type PDFオブジェクトのタイプ
	 */
	private PdfObj.Type getType(Map<String, IPdfValue> map) {
		// The PdfRefValue test must come before the PdfStringValue test, because a PdfRefValue is
		// also a PdfStringValue. A reference is resolved through pdfObj, and one that is not found
		// gives Other.
		IPdfValue _type = map.get("/Type");
		if (_type == null) {
			return PdfObj.Type.Other;
		} else if (_type instanceof PdfRefValue) {
			Map<String, IPdfValue> refMap = pdfObj.get(((PdfRefValue) _type).value);
			return refMap != null ? getType(refMap) : PdfObj.Type.Other;
		} else if (_type instanceof PdfStringValue) {
			switch (((PdfStringValue) _type).value) {
			case "/Page":
				return PdfObj.Type.Page;
			case "/Pages":
				return PdfObj.Type.Pages;
			case "/Catalog":
				return PdfObj.Type.Catalog;
			case "/ObjStm":
				return PdfObj.Type.ObjStm;
			// An /XObject counts as Image only when its /Subtype is the name /Image; other
			// XObjects fall through to Other.
			case "/XObject":
				IPdfValue subtype = map.get("/Subtype");
				if (subtype != null && subtype instanceof PdfStringValue) {
					if (((PdfStringValue) subtype).value.equals("/Image")) {
						return PdfObj.Type.Image;
					}
				}
				break;
			default:
				break;
			}
		}
		return PdfObj.Type.Other;
	}

	/**
	 * 画像の幅取得
	 *
	 * @return 画像の幅
	 */
	public double getWidth() {
		if (type != PdfObj.Type.Image) {
			return 0;
		}
		// Takes the first /Width token anywhere in the object text, nested dictionaries included;
		// "/Width 640" returns 640.0, and a missing tag returns 0.0.
		String value = getTagAfter("/Width");
		return value != null ? Double.parseDouble(value)
				: 0.0;
	}

	/**
	 * 画像の高さ取得
	 *
	 * @return 画像の高さ
	 */
	public double getHeight() {
		if (type != PdfObj.Type.Image) {
			return 0;
		}
		// Same token lookup as getWidth, for /Height.
		String value = getTagAfter("/Height");
		return value != null ? Double.parseDouble(value)
				: 0.0;
	}

	/**
	 * 画像のフォーマット取得
	 *
	 * @return Format
	 */
	public PdfObj.Format getFormat() {
		// Filters are detected by token presence. /DCTDecode gives Jpeg, or ZipJpeg when
		// /FlateDecode also appears. /CCITTFaxDecode with /K 0 gives G3, and with /K -1 gives G4,
		// or G4Mask when /ImageMask is true; any other /K value, or none, gives Other. An image
		// with neither of those filters, including one with /FlateDecode alone, gives NoComp.
		if (type != PdfObj.Type.Image) {
			return PdfObj.Format.Other;

		} else if (arrayTags.indexOf("/DCTDecode") != -1) {
			// Jpeg
			if (arrayTags.indexOf("/FlateDecode") != -1) {
				return PdfObj.Format.ZipJpeg;
			}
			return PdfObj.Format.Jpeg;

		} else if (arrayTags.indexOf("/CCITTFaxDecode") != -1) {
			String k = getTagAfter("/K");
			if (k != null) {
				if (k.equals("0")) {
					return PdfObj.Format.G3;
				} else if (k.equals("-1")) {
					if (isImageMask()) {
						return PdfObj.Format.G4Mask;
					}
					return PdfObj.Format.G4;
				}
			}
		} else {
			return PdfObj.Format.NoComp;
		}
		return PdfObj.Format.Other;
	}

	/**
	 * pdf streamをbyte配列に格納して返す(範囲が不正な場合はnull)
	 *
	 * @return byte
	 */
	public byte[] getStreamBytes() {
		// The range excludes the end position: start 100 and end 150 read 50 bytes from offset
		// 100. Negative positions, an empty or reversed range, or a length larger than an int all
		// return null.
		if (streamStartPosition < 0 || streamEndPosition < 0 || streamEndPosition
				- streamStartPosition < 1
				|| streamEndPosition - streamStartPosition > Integer.MAX_VALUE) {
			return null;
		}
		int objLength = (int) (streamEndPosition - streamStartPosition);
		byte[] objBytes = new byte[objLength];
		// Seeks to the start on every call, so the result does not depend on where raf was last
		// left.
		raf.seek(streamStartPosition);
		raf.read(objBytes, 0, objBytes.length);

		return objBytes;
	}

	/**
	 * Flate圧縮のみのオブジェクトか判定する
	 *
	 * @return boolean
	 */
	public boolean isFlateObject() {
		// True only when the top-level map has exactly the two keys /Filter and /Length and
		// /Filter is the single name /FlateDecode. Any extra key such as /DecodeParms, or a filter
		// given as an array, gives false.
		if (!(map.containsKey("/Filter")
				&& map.containsKey("/Length") && map
				.size() == 2)) {
			return false;
		}
		IPdfValue pdfValue = map.get("/Filter");
		if (pdfValue == null) {
			return false;
		}
		if (!(pdfValue instanceof PdfStringValue)) {
			return false;
		}
		PdfStringValue pdfStrVal = (PdfStringValue) pdfValue;
		return pdfStrVal.value.equals("/FlateDecode");
	}

	/**
	 * Flate圧縮のオブジェクトストリームか判定する
	 *
	 * @return boolean
	 */
	public boolean isFlateObjectStream() {
		// Only checks that the tokens are present, so /First, /N and /FlateDecode may appear
		// anywhere in the object text, not just in its top-level dictionary.
		return (type == PdfObj.Type.ObjStm
				&& arrayTags.indexOf("/First") != -1
				&& arrayTags.indexOf("/FlateDecode") != -1 && arrayTags
					.indexOf("/N") != -1);
	}

	/**
	 * arrayTagsの中から/Firstの直後の値を取得
	 *
	 * @return first
	 */
	public int getFirst() {
		// Returns 0 when /First is absent; a next token that is not an integer makes
		// Integer.parseInt throw NumberFormatException.
		String value = getTagAfter("/First");
		return value != null ? Integer.parseInt(value) : 0;
	}

	/**
	 * arrayTagsの中から/Nの直後の値を取得
	 *
	 * @return n
	 */
	public int getN() {
		String value = getTagAfter("/N");
		return value != null ? Integer.parseInt(value) : 0;
	}

	/**
	 * arrayTagsの中から指定タグの直後の値を取得
	 *
	 * @param tag タグ
	 * @return 値(無い場合はnull)
	 */
	private String getTagAfter(String tag) {
		// Only the first occurrence of tag counts, and a tag that is the last token returns null.
		int index = arrayTags.indexOf(tag);
		if (index == -1 || index + 1 >= arrayTags.size()) {
			return null;
		}
		return arrayTags.get(index + 1);
	}

	/**
	 * 画像のマスクの有無を判断
	 *
	 * @return true/false
	 */
	public boolean isImageMask() {
		// Only the literal token true counts; a missing tag, or any other value, gives false.
		return "true".equals(getTagAfter("/ImageMask"));
	}

	/**
	 * indexからctagsをマッピングする
	 *
	 * @param ctags リスト文字列
	 * @param index 作成時のindex
	 * @param array マップ
	 * @return next index
	 */
	private int getMap(List<String> ctags, int index, Map<String, IPdfValue> array) {
		// Reads key/value pairs from index up to the closing ">>" and returns the index just after
		// it, or the list size if the tokens run out. For example, from "/Type /Page /Parent 3 0 R
		// >>" it stores /Type="/Page" and /Parent="3 0 R" as a reference, then returns the index
		// past ">>".
		int i = index;
		while (ctags.size() > i) {
			int fileAccessiblePadding = 1;
			String key = ctags.get(i);
			if (key.equals(">>")) {
				i += fileAccessiblePadding;
				break;
			}
			// A key with no token after it is dropped.
			if (++i >= ctags.size()) {
				break;
			}
			String value = ctags.get(i);
			switch (value) {
			case "<<":
				Map<String, IPdfValue> map2 = new LinkedHashMap<String, IPdfValue>();
				i = getMap(ctags, i + 1, map2);
				array.put(key, createDictionaryValue(map2));
				break;
			case "[":
				List<IPdfValue> list = new ArrayList<IPdfValue>();
				i = getList(ctags, i + 1, list);
				array.put(key, createArrayValue(list));
				break;
			// A ">>" in the place of a value ends the dictionary and drops the pending key.
			case ">>":
				i += fileAccessiblePadding;
				return i;
			default:
				// Three tokens of the form "N G R" are stored as one reference string; otherwise
				// only the single token is stored.
				String _obj = getRefString(ctags, i);
				if (_obj == null) {
					array.put(key, createStringValue(value));
					i += fileAccessiblePadding;
				} else {
					// 参照は「番号 世代 R」の3要素を読み進める
					array.put(key, createStringValue(_obj));
					i += fileAccessiblePadding;
					i += fileAccessiblePadding;
					i += fileAccessiblePadding;
				}
			}
		}

		return i;
	}

	/**
	 * リストを取得する
	 *
	 * @param ctags リスト文字列
	 * @param index 作成時のindex
	 * @param array リスト値
	 * @return index
	 */
	private int getList(List<String> ctags, int index, List<IPdfValue> array) {
		// Collects values until "]" and returns the index just after it. Nested dictionaries and
		// arrays recurse, and a reference takes three tokens, as in getMap.
		int i = index;
		while (ctags.size() > i) {
			int fileAccessiblePadding = 1;
			String value = ctags.get(i);
			switch (value) {
			case "<<":
				Map<String, IPdfValue> map = new LinkedHashMap<String, IPdfValue>();
				i = getMap(ctags, i + 1, map);
				array.add(createDictionaryValue(map));
				break;
			case "[":
				List<IPdfValue> list2 = new ArrayList<IPdfValue>();
				i = getList(ctags, i + 1, list2);
				array.add(createArrayValue(list2));
				break;
			case "]":
				i += fileAccessiblePadding;
				return i;
			default:
				String _ref = getRefString(ctags, i);
				if (_ref == null) {
					array.add(createStringValue(value));
					i += fileAccessiblePadding;
				} else {
					// 参照は「番号 世代 R」の3要素を読み進める
					array.add(createStringValue(_ref));
					i += fileAccessiblePadding;
					i += fileAccessiblePadding;
					i += fileAccessiblePadding;
				}
			}
		}

		return i;
	}

	/**
	 * 参照を取得する
	 *
	 * @param ctags リスト文字列
	 * @param index 作成時のindex
	 * @return 参照
	 */
	private String getRefString(List<String> ctags, int index) {
		// Needs three tokens starting at index. Each number is digits with optional dots, so "12 0
		// R" matches, but a negative number does not.
		if (ctags.size() < index + 3) {
			return null;
		}
		String num1 = ctags.get(index);
		String num2 = ctags.get(index + 1);
		String end = ctags.get(index + 2);
		if (num1.matches("\\d+[.]*\\d*")
				&& num2.matches("\\d+[.]*\\d*")
				&& end.equals("R")) {
			return String.format("%s %s %s", num1, num2, end);
		}
		return null;
	}

	/**
	 * obj文字列取得
	 *
	 * @param ctags リスト文字列
	 * @param index 作成時のindex
	 * @return String
	 */
	private String getObjString(List<String> ctags, int index) {
		// Same check as getRefString, but with "obj" as the third token, so it matches an object
		// header.
		if (ctags.size() < index + 3) {
			return null;
		}
		String num1 = ctags.get(index);
		String num2 = ctags.get(index + 1);
		String obj = ctags.get(index + 2);
		if (num1.matches("\\d+[.]*\\d*")
				&& num2.matches("\\d+[.]*\\d*")
				&& obj.equals("obj")) {
			return String.format("%s %s %s", num1, num2, obj);
		}
		return null;
	}

	/**
	 * @return PdfStringValue
	 */
	private PdfStringValue createStringValue(String value) {
		PdfStringValue pdfStringVal;
		// The joined "N G R" form becomes a PdfRefValue, which getType and PdfObjs tell apart from
		// plain strings; any other value stays a PdfStringValue.
		if (value.matches("\\d+[.]*\\d*\\s\\d+[.]*\\d*\\sR")) {
			pdfStringVal = new PdfRefValue();
		} else {
			pdfStringVal = new PdfStringValue();
		}
		pdfStringVal.value = value;
		return pdfStringVal;
	}

	/**
	 * @return PdfArrayValue
	 */
	private PdfArrayValue createArrayValue(List<IPdfValue> value) {
		PdfArrayValue pdfArray = new PdfArrayValue();
		pdfArray.value = value;
		return pdfArray;
	}

	/**
	 * @return PdfDictionaryValue
	 */
	private PdfDictionaryValue createDictionaryValue(Map<String, IPdfValue> value) {
		PdfDictionaryValue pdfDictionary = new PdfDictionaryValue();
		pdfDictionary.value = value;
		return pdfDictionary;
	}
}
