/*
 * Lists the twenty-one file formats a remote scan can produce, covering PDF and PDF/A variants
 * plus TIFF, JPEG, DOCX, XLSX and PPTX. "pdf" is the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

/**
 * ファイル形式オプション
 */
public class FileFormatOption extends RemoteScanListTypeOptions {

    public FileFormatOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "pdf", "priority_black_pdf", "encrypt_pdf", "encrypt_priority_black_pdf", "compact_pdf", "encrypt_compact_pdf", "compact_pdf_ultra_fine", "encrypt_compact_pdf_ultra_fine", "pdfa", "priority_black_pdfa", "compact_pdfa", "compact_pdfa_ultra_fine", "pdfa_1a", "priority_black_pdfa_1a", "compact_pdfa_1a", "compact_pdfa_1a_ultra_fine", "tiff", "jpeg", "docx", "xlsx", "pptx" };
        // The device keys are never shown, so they serve as their own labels.
        fullValues = fullKeys;
        // fullValues and fullKeys are the same array object, so a change to one shows in the
        // other.
        defaultKey = "pdf";
    }
}
