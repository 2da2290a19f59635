/*
 * Lists the nine languages OCR can recognize, as short codes such as "ja" and "zh_cn". Each code
 * is paired by index with a localized language name from string resources.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 認識言語オプション
 */
public class OCRLanguageOption extends RemoteScanListTypeOptions {

    public OCRLanguageOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "ja", "en", "zh_cn", "zh_tw", "ko", "fr", "de", "es", "it" };
        // Chinese has two entries, "zh_cn" and "zh_tw", and each has its own label resource at the
        // matching index.
        fullValues = new String[] { context.getString(R.string.OCRLanguage_ja),
                context.getString(R.string.OCRLanguage_en),
                context.getString(R.string.OCRLanguage_zh_cn),
                context.getString(R.string.OCRLanguage_zh_tw),
                context.getString(R.string.OCRLanguage_ko),
                context.getString(R.string.OCRLanguage_fr),
                context.getString(R.string.OCRLanguage_de),
                context.getString(R.string.OCRLanguage_es),
                context.getString(R.string.OCRLanguage_it) };
        // The default is "en" at index 1 rather than the first entry "ja", so the default is not
        // simply the first key.
        defaultKey = "en";
    }
}
