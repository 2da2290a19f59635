package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

/**
 * PDFの間接参照値("12 0 R")
 */
public class PdfRefValue extends PdfStringValue {
}
