/*
 * Elements of a PDF array in order; each element can itself be any IPdfValue.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

import java.util.List;

/**
 * PDFの配列値
 */
public class PdfArrayValue implements IPdfValue {

	public List<IPdfValue> value;
}
