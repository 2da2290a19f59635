/*
 * Lists the twenty-one original sizes a remote scan accepts, from "auto" through the A and B
 * series, ledger, letter and other named sizes to business cards, photos, "long" and "manual".
 * Each key pairs by index with a localized label from string resources, and "auto" is the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 原稿サイズオプション
 */
public class OriginalSizeOption extends RemoteScanListTypeOptions {

    public OriginalSizeOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] { "auto", "a3", "a4", "a5", "a6", "b4", "b5", "b6", "ledger", "letter", "legal", "executive", "invoice", "foolscap", "8k", "16k", "japanese_postcard_a6", "business_card", "photo_l", "long", "manual" };
        // There are 21 getString calls to match the 21 keys. If one list grows without the other,
        // the key at a new index has no label, or a label sits without a key.
        fullValues = new String[] { context.getString(R.string.OriginalSize_auto),
                context.getString(R.string.OriginalSize_a3),
                context.getString(R.string.OriginalSize_a4),
                context.getString(R.string.OriginalSize_a5),
                context.getString(R.string.OriginalSize_a6),
                context.getString(R.string.OriginalSize_b4),
                context.getString(R.string.OriginalSize_b5),
                context.getString(R.string.OriginalSize_b6),
                context.getString(R.string.OriginalSize_ledger),
                context.getString(R.string.OriginalSize_letter),
                context.getString(R.string.OriginalSize_legal),
                context.getString(R.string.OriginalSize_executive),
                context.getString(R.string.OriginalSize_invoice),
                context.getString(R.string.OriginalSize_foolscap),
                context.getString(R.string.OriginalSize_8k),
                context.getString(R.string.OriginalSize_16k),
                context.getString(R.string.OriginalSize_japanese_postcard_a6),
                context.getString(R.string.OriginalSize_business_card),
                context.getString(R.string.OriginalSize_photo_l),
                context.getString(R.string.OriginalSize_long),
                context.getString(R.string.OriginalSize_manual) };
        // "auto" leads the list at index 0 and is also the default.
        defaultKey = "auto";
    }
}
