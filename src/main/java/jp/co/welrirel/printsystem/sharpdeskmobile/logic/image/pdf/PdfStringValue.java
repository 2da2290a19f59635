/*
 * Holds one scalar PDF token as its raw text; toString returns that text unchanged, or null if
 * unset.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

/**
 * PDFの文字列値(名前、数値など)
 */
public class PdfStringValue implements IPdfValue {

	public String value;

	@Override
	public String toString() {
		return value;
	}
}
