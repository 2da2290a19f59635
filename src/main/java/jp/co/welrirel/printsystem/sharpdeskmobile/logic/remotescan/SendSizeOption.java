/*
 * Lists the send sizes the app offers, from automatic to fixed paper sizes, each with a label from
 * string resources, and automatic as the default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 送信サイズオプション
 */
public class SendSizeOption extends RemoteScanListTypeOptions {

    public SendSizeOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        // There are seventeen keys, auto first and then the paper sizes. The labels follow in the
        // same order, so a size added here must be added to the label array at the same index.
        fullKeys = new String[] { "auto", "a3", "a4", "a5", "a6", "b4", "b5", "b6", "ledger", "letter", "legal", "executive", "invoice", "foolscap", "8k", "16k", "japanese_postcard_a6" };
        fullValues = new String[] { context.getString(R.string.SendSize_auto),
                context.getString(R.string.SendSize_a3),
                context.getString(R.string.SendSize_a4),
                context.getString(R.string.SendSize_a5),
                context.getString(R.string.SendSize_a6),
                context.getString(R.string.SendSize_b4),
                context.getString(R.string.SendSize_b5),
                context.getString(R.string.SendSize_b6),
                context.getString(R.string.SendSize_ledger),
                context.getString(R.string.SendSize_letter),
                context.getString(R.string.SendSize_legal),
                context.getString(R.string.SendSize_executive),
                context.getString(R.string.SendSize_invoice),
                context.getString(R.string.SendSize_foolscap),
                context.getString(R.string.SendSize_8k),
                context.getString(R.string.SendSize_16k),
                context.getString(R.string.SendSize_japanese_postcard_a6) };
        // "auto" is the key at index 0.
        defaultKey = "auto";
    }
}
