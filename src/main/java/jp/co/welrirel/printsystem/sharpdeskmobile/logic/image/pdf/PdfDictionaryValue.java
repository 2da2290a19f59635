/*
 * Entries of a PDF dictionary keyed by name; each value can be any IPdfValue.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

import java.util.Map;

/**
 * PDFの辞書値
 */
public class PdfDictionaryValue implements IPdfValue {

	public Map<String, IPdfValue> value;
}
