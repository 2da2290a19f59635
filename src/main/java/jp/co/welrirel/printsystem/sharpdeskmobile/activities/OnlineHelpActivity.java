/*
 * Shows the bundled help page in a WebView, choosing the HTML asset by the lang string resource.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * オンラインヘルプ画面
 */
public class OnlineHelpActivity extends Activity {

    /**
     * プレフィックス
     */
    private static final String HTMLFILE_PATH_PREFIX =
            "file:///android_asset/onlinehelp/onlinehelp-";

    /**
     * サフィックス
     */
    private static final String HTMLFILE_PATH_SURFIX = ".html";

	/**
	 * Activity起動メソッド
	 * 
	 * <p>
	 * 初期化。
	 * </p>
	 * 
	 * @param savedInstanceState 前回ライフサイクル変化時に保存した静的情報
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    	setContentView(R.layout.online_help);
        setTitle(getString(R.string.help_title));
    	// Joins prefix, language code and ".html"; for example, lang "ja" gives
    	// onlinehelp/onlinehelp-ja.html under the app's assets.
    	String fullPath = String.format("%s%s%s",
    			HTMLFILE_PATH_PREFIX, getString(R.string.lang), HTMLFILE_PATH_SURFIX);

    	WebView webView = (WebView)findViewById(R.id.helpWebView);
    	webView.loadUrl(fullPath);
	}
}
