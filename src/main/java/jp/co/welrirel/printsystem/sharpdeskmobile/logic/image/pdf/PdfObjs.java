/*
 * Indexes parsed PdfObj instances by their "N G obj" key, sorts them into buckets by type, and
 * answers page-level questions from that index. Every object should be registered through
 * setPdfObj before any query, because getKids, getImage, getResourcesXObject and the
 * content-stream scans resolve "N G R" references by rewriting them with convertRefToObj and
 * looking them up in all or image. getCm and getRg tokenize a page's content streams the same way
 * PdfObj tokenizes object text, then look for the cm operator that comes just before a named
 * XObject.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PdfObjs {
	/**
	 * 解像度
	 */
	public final int dpi = 100;

	/**
	 * Page objects in registration order, keyed by their "N G obj" key.
	 */
	public final Map<String, PdfObj> page;
	private final Map<String, PdfObj> catalog;
	private final Map<String, PdfObj> image;
	/**
	 * Holds only the last ObjStm object registered.
	 */
	public PdfObj objStm;
	private final Map<String, PdfObj> other;
	private final Map<String, PdfObj> xref;
	/**
	 * The page-tree root chosen by setPdfObj and used as the starting point of getKids.
	 */
	private PdfObj pages;
	/**
	 * Every registered object, keyed by getKey; all reference lookups go through this map.
	 */
	public final Map<String, PdfObj> all;

	public PdfObjs() {
		page = new LinkedHashMap<String, PdfObj>();
		catalog = new LinkedHashMap<String, PdfObj>();
		image = new LinkedHashMap<String, PdfObj>();
		other = new LinkedHashMap<String, PdfObj>();
		xref = new LinkedHashMap<String, PdfObj>();
		all = new LinkedHashMap<String, PdfObj>();
	}

	/**
	 * PDFオブジェクトを設定する
	 *
	 * @param obj PdfObj
	 */
	public void setPdfObj(PdfObj obj) {
		// A later object with the same key replaces the earlier one, both in all and in its
		// bucket.
		all.put(obj.getKey(), obj);
		PdfObj.Type type = obj.getType();
		switch (type) {
		case Page:
			page.put(obj.getKey(), obj);
			break;
		case Pages:
			// The first Pages object is kept until one without /Parent arrives, and a Pages object
			// without /Parent always replaces it. The root therefore wins over intermediate nodes
			// in any registration order; if several lack /Parent, the last one is kept.
			if (pages == null || obj.map.get("/Parent") == null) {
				pages = obj;
			}
			break;
		case Catalog:
			catalog.put(obj.getKey(), obj);
			break;
		case Xref:
			xref.put(obj.getKey(), obj);
			break;
		case Image:
			image.put(obj.getKey(), obj);
			break;
		case ObjStm:
			objStm = obj;
			break;
		case Other:
			other.put(obj.getKey(), obj);
			break;
		}
	}

	/**
	 * 「/Kids」の値を取得する
	 * 
	 * @return list
	 */
	public List<String> getKids() {
		// Requires a registered Pages root with a /Kids array. Returns the leaf references as "N G
		// R" strings in depth-first order; convertRefToObj turns each into a key of page.
		List<String> list = new ArrayList<String>();
		addKids(pages, list, new ArrayList<PdfObj>());
		return list;
	}

	private void addKids(PdfObj node, List<String> list, List<PdfObj> visited) {
		// visited stops a cycle of Pages nodes from recursing forever; a Pages kid that was
		// already visited is skipped and adds nothing.
		visited.add(node);
		IPdfValue pdfVal = node.map.get("/Kids");
		PdfArrayValue pdfArrayVal = (PdfArrayValue) pdfVal;
		for (Iterator<IPdfValue> it = pdfArrayVal.value.iterator(); it
				.hasNext();) {
			IPdfValue pdfStringVal = it.next();
			String kid = ((PdfStringValue) pdfStringVal).value;
			PdfObj kidObj = all.get(convertRefToObj(kid));
			// Any kid that is not a Pages object, including one missing from all, is added as its
			// reference string.
			if (kidObj != null && kidObj.getType() == PdfObj.Type.Pages) {
				if (!visited.contains(kidObj)) {
					addKids(kidObj, list, visited);
				}
			} else {
				list.add(kid);
			}
		}
	}

	/**
	 * 指定した名前の直前にあるcm演算子の6つの値を配列で返す
	 * 
	 * @param obj PdfObj
	 * @param name String
	 */
	public Double[] getCm(PdfObj obj, String name) {

		// /Contents may be a single reference or an array of references. Both branches scan the
		// streams in order and the first match wins; if nothing matches, the result is null.
		IPdfValue pdfVal = obj.map.get("/Contents");

		if (pdfVal instanceof PdfArrayValue) {

			PdfArrayValue pdfArrVal = (PdfArrayValue) pdfVal;

			for (Iterator<IPdfValue> it = pdfArrVal.value.iterator(); it
					.hasNext();) {

				IPdfValue pdfStrVal = it.next();

				if (pdfStrVal instanceof PdfRefValue) {
					byte[] bytes = all.get(
							convertRefToObj(((PdfRefValue) pdfStrVal).value))
							.getStreamBytes();
					List list = Arrays.asList(new String(bytes)
							.replaceAll("\\s", " ").replaceAll("<<", " << ")
							.replaceAll(">>", " >> ").replaceAll("\\[", " \\[ ")
							.replaceAll("\\]", " \\] ").replaceAll("/", " /")
							.split("\\s+"));

					// For example, "q 595 0 0 842 0 0 cm /Im0 Do Q" with name "/Im0" finds cm at
					// index 7 and returns {595, 0, 0, 842, 0, 0}. name must include its leading
					// slash, because the tokenizer splits before every "/".
					int index = list.indexOf("cm");

					while (index != -1) {
						if (index >= 6 && index + 1 < list.size()
								&& ((String) list.get(index + 1)).equals(name)) {
							return new Double[] {
									Double.parseDouble((String) list
											.get(index - 6)),
									Double.parseDouble((String) list
											.get(index - 5)),
									Double.parseDouble((String) list
											.get(index - 4)),
									Double.parseDouble((String) list
											.get(index - 3)),
									Double.parseDouble((String) list
											.get(index - 2)),
									Double.parseDouble((String) list
											.get(index - 1)) };
						}

						// Cutting the list just after each non-matching cm lets indexOf find the
						// next one; indexes from then on are relative to the sublist.
						list = list.subList(index + 1, list.size());
						index = list.indexOf("cm");
					}
				}
			}

		} else if (pdfVal instanceof PdfRefValue) {
			// Single-stream form of the same scan.
			byte[] bytes = all.get(
					convertRefToObj(((PdfRefValue) pdfVal).value))
					.getStreamBytes();
			List list = Arrays.asList(new String(bytes).replaceAll("\\s", " ")
					.replaceAll("<<", " << ").replaceAll(">>", " >> ")
					.replaceAll("\\[", " \\[ ").replaceAll("\\]", " \\] ")
					.replaceAll("/", " /").split("\\s+"));

			int index = list.indexOf("cm");

			while (index != -1) {
				if (index >= 6 && index + 1 < list.size()
						&& ((String) list.get(index + 1)).equals(name)) {
					return new Double[] {
							Double.parseDouble((String) list.get(index - 6)),
							Double.parseDouble((String) list.get(index - 5)),
							Double.parseDouble((String) list.get(index - 4)),
							Double.parseDouble((String) list.get(index - 3)),
							Double.parseDouble((String) list.get(index - 2)),
							Double.parseDouble((String) list.get(index - 1)) };
				}

				list = list.subList(index + 1, list.size());
				index = list.indexOf("cm");
			}
		}

		return null;
	}

	/**
	 * 指定した名前の直前にあるcm演算子の前のrg演算子の値を配列で返す
	 * 
	 * @param obj PdfObj
	 * @param name String
	 */
	public Double[] getRg(PdfObj obj, String name) {

		// Finds the cm that comes before name in the same way as getCm, then expects "r g b rg"
		// right before the six cm operands.
		IPdfValue pdfVal = obj.map.get("/Contents");

		if (pdfVal instanceof PdfArrayValue) {

			PdfArrayValue pdfArrVal = (PdfArrayValue) pdfVal;

			for (Iterator<IPdfValue> it = pdfArrVal.value.iterator(); it
					.hasNext();) {

				IPdfValue pdfStrVal = it.next();

				if (pdfStrVal instanceof PdfRefValue) {
					byte[] bytes = all.get(
							convertRefToObj(((PdfRefValue) pdfStrVal).value))
							.getStreamBytes();
					List list = Arrays.asList(new String(bytes)
							.replaceAll("\\s", " ").replaceAll("<<", " << ")
							.replaceAll(">>", " >> ").replaceAll("\\[", " \\[ ")
							.replaceAll("\\]", " \\] ").replaceAll("/", " /")
							.split("\\s+"));

					int index = list.indexOf("cm");

					while (index != -1) {
						if (index + 1 < list.size()
								&& ((String) list.get(index + 1)).equals(name)) {
							Double[] rgb = new Double[3];
							// For example, "0.5 0.2 0.1 rg 100 0 0 100 0 0 cm /Im1" puts rg at
							// index-7 and the three components at index-10 to index-8, giving
							// {0.5, 0.2, 0.1}. Without that layout the color is {0, 0, 0}.
							if (index >= 10 && "rg".equals((String) list.get(index - 7))) {

								rgb[0] = Double.parseDouble((String) list
										.get(index - 10));
								rgb[1] = Double.parseDouble((String) list
										.get(index - 9));
								rgb[2] = Double.parseDouble((String) list
										.get(index - 8));
							} else {
								rgb[0] = 0.0;
								rgb[1] = 0.0;
								rgb[2] = 0.0;
							}
							return rgb;
						}

						list = list.subList(index + 1, list.size());
						index = list.indexOf("cm");
					}
				}
			}

		} else if (pdfVal instanceof PdfRefValue) {
			// Single-stream form of the same scan.
			byte[] bytes = all.get(
					convertRefToObj(((PdfRefValue) pdfVal).value))
					.getStreamBytes();
			List list = Arrays.asList(new String(bytes).replaceAll("\\s", " ")
					.replaceAll("<<", " << ").replaceAll(">>", " >> ")
					.replaceAll("\\[", " \\[ ").replaceAll("\\]", " \\] ")
					.replaceAll("/", " /").split("\\s+"));

			int index = list.indexOf("cm");

			while (index != -1) {
				if (index + 1 < list.size()
						&& ((String) list.get(index + 1)).equals(name)) {
					Double[] rgb = new Double[3];
					if (index >= 10 && "rg".equals((String) list.get(index - 7))) {

						rgb[0] = Double.parseDouble((String) list
								.get(index - 10));
						rgb[1] = Double.parseDouble((String) list
								.get(index - 9));
						rgb[2] = Double.parseDouble((String) list
								.get(index - 8));
					} else {
						rgb[0] = 0.0;
						rgb[1] = 0.0;
						rgb[2] = 0.0;
					}
					return rgb;
				}

				list = list.subList(index + 1, list.size());
				index = list.indexOf("cm");
			}
		}

		return null;
	}

	/**
	 * 指定したノードをマッピングから抽出する
	 * 
	 * @param obj PdfObj
	 * @param name String
	 */
	public PdfObj getImage(PdfObj obj, String name) {
		// Resolves name, e.g. "/Im0", through the page's /XObject resources; returns null when the
		// reference points to an object that is not registered as Image.
		PdfDictionaryValue resourcesXObject = getResourcesXObject(obj);
		IPdfValue pdfVal = resourcesXObject.value.get(name);
		PdfObj image2 = this.image.get(
				convertRefToObj(((PdfStringValue) pdfVal).value));
		return image2;
	}

	/**
	 * PdfDictionaryValueクラスの変数を取得しその変数にマスクが含まれているかを判別する
	 * 
	 * @param dic PdfDictionaryValue
	 * @return true/false
	 */
	public boolean isContainMask(PdfDictionaryValue dic) {
		// Treats every value in dic as a reference, and returns true as soon as one of them
		// resolves to an Image object whose /ImageMask is true.
		for (Iterator it = dic.value.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			IPdfValue val = dic.value.get(key);
			PdfObj o = this.image
					.get(convertRefToObj(((PdfStringValue) val).value));
			if (o != null && o.isImageMask()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 「/XObject」の値を取得する
	 * 
	 * @param obj PdfObj
	 * @return PdfDictionaryValue
	 */
	public PdfDictionaryValue getResourcesXObject(PdfObj obj) {
		// Returns null for an object that is not a Page, or when /Resources is missing or not a
		// dictionary. A referenced /Resources or /XObject is replaced by the target object's own
		// map, wrapped in a new PdfDictionaryValue that shares that map.
		if (obj.type != PdfObj.Type.Page) {
			return null;
		}
		IPdfValue pdfVal = getPdfValue(obj, "/Resources");
		if ((pdfVal instanceof PdfDictionaryValue)) {
			PdfDictionaryValue pdfDic = (PdfDictionaryValue) pdfVal;
			IPdfValue xObjVal = pdfDic.value.get("/XObject");
			if (xObjVal instanceof PdfRefValue) {
				PdfObj refObj = this.all
						.get(convertRefToObj(((PdfRefValue) xObjVal).value));
				PdfDictionaryValue xObjDic = new PdfDictionaryValue();
				xObjDic.value = refObj.map;
				return xObjDic;
			}
			return (PdfDictionaryValue) xObjVal;
		}
		return null;
	}

	/**
	 * 「/MediaBox」の値を取得する
	 * 
	 * @param obj PdfObj
	 * @return イメージオブジェクトの取得情報
	 */
	public Double[] getMediaBox(PdfObj obj) {
		// Reads only the page's own /MediaBox entry and parses each element as a number; [0 0 595
		// 842] gives {0.0, 0.0, 595.0, 842.0}.
		if (obj.type != PdfObj.Type.Page) {
			return null;
		}
		List<Double> list = new ArrayList<Double>();
		PdfArrayValue pdfArrayVal = (PdfArrayValue) getPdfValue(obj, "/MediaBox");
		for (Iterator<IPdfValue> it = pdfArrayVal.value.iterator(); it
				.hasNext();) {
			IPdfValue pdfVal = it.next();
			list.add(Double.valueOf(Double.parseDouble(((PdfStringValue) pdfVal).value)));
		}
		return list.toArray(new Double[list.size()]);
	}

	/**
	 * PdfObjオブジェクトから対象のノードをマッピングから抽出する
	 * 
	 * @param obj PdfObj
	 * @param memBer String
	 * @return IPdfValue
	 */
	private IPdfValue getPdfValue(PdfObj obj, String memBer) {
		// A reference is resolved one level, to its target's whole map; any other value, or null,
		// is returned unchanged.
		IPdfValue pdfVal = obj.map.get(memBer);
		if ((pdfVal instanceof PdfRefValue)) {
			PdfRefValue pdfRefVal = (PdfRefValue) pdfVal;
			PdfObj refObj = this.all
					.get(convertRefToObj(pdfRefVal.value));
			PdfDictionaryValue pdfDicVal = new PdfDictionaryValue();
			pdfDicVal.value = refObj.map;
			pdfVal = pdfDicVal;
		}
		return pdfVal;
	}

	/**
	 * 入力された文字列をobjの文字列に置き換える
	 * 
	 * @param str String
	 * @return String
	 */
	public String convertRefToObj(String str) {
		// Turns "12 0 R" into "12 0 obj", the key form that PdfObj.getKey produces; every " R" in
		// str is replaced.
		return str.replace(" R", " obj");
	}

	/**
	 * 入力された文字列をRの文字列に置き換える
	 * 
	 * @param str String
	 * @return String
	 */
	public String convertObjToRef(String str) {
		// Reverse of convertRefToObj: "12 0 obj" becomes "12 0 R".
		return str.replace(" obj", " R");
	}

}
