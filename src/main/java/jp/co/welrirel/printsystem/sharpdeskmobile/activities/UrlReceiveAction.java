/*
 * Handles text shared to the app as a URL. It reuses the LogoActivity startup with a zero delay.
 * In place of the top menu, it opens SplitPrintPreviewActivity in web mode with the shared URL. If
 * Common.checkConvertStatus returns UNCONVERTED, it only shows a restart message and finishes.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.SplitPrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * Sharpdesk Mobile
 * URL_RECEIVE_ACTION acitivity
 */

public class UrlReceiveAction extends LogoActivity{
	

	/**
	 * Set on the first call to startActivityNext so that later calls return at once.
	 */
	private boolean mDispDialog = false;
	// 再起動を促す
	private boolean finishFlag = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {

    	// Set DealayTime=0
    	DELEYTIME = 0;
        super.onCreate(savedInstanceState);
		// ダイアログビルダー
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        if (Common.checkConvertStatus(pref) == Common.CONVERT_STATUS.UNCONVERTED) {
			// 変換が必要→「アプリを再起動してください。」を表示
			finishFlag = true;
			alertDialogBuilder.setMessage(R.string.MSG_CONVERT_RESTART_CONFIRM);
			alertDialogBuilder.setCancelable(false);
			// OKボタン設定
			alertDialogBuilder.setPositiveButton(R.string.ok_msg,
					// OK
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			// 表示
			Dialog dialogObj = alertDialogBuilder.show();
			dialogObj.setCanceledOnTouchOutside(false);

		}

	}

	@Override
	public void startActivityNext()
	{
		if(finishFlag) {
		    return;
	    }

		if (mDispDialog == true) {
			return;
		}
		mDispDialog = true;
		// Only ACTION_SEND intents open the preview; any other action just finishes.
		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			CharSequence send_data = null;
			String url;
			if (getIntent().getExtras() != null) {
				send_data = getIntent().getExtras().getCharSequence(Intent.EXTRA_TEXT);
				if (send_data != null) {
					url = send_data.toString();
				} else {
					url = "";
				}
			} else {
				url = "";
			}
			Intent callIntent = new Intent(this, SplitPrintPreviewActivity.class);
			if ((url.startsWith("http://") == true) || (url.startsWith("https://") == true)) {
				callIntent.setData(Uri.parse(url));
			} else {
				// 渡ってきたURLが正しくない場合は既定のURLを使う
				url = "http://www.google.com/";
				callIntent.setData(Uri.parse(url));
				Toast.makeText(this, R.string.MSG_URL_INVALID, Toast.LENGTH_LONG).show();
			}
			// The extras tell the preview to show web content, and pass the URL plus a flag
			// marking that it came from a share.
			callIntent.putExtra("DISPLAYID", Common.DISPLAYID_TYPE.WEB.ordinal());
			callIntent.putExtra("WEBURL", url);
			callIntent.putExtra("URLRECEIVE", true);
			startActivity(callIntent);
		}
		// Reached on every path past the two guards.
		finish();
    }

}
