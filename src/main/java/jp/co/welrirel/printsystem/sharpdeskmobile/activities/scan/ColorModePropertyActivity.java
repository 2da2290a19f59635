/*
 * Lets the user choose the remote scan color mode and stores it in the shared RemoteScanSession.
 * onCreate sets the layout, button labels and listeners, and fills uiMap, which links each radio
 * button id to the color mode key used by the session and the scanner options. setMapValueToUI
 * uses that map to show only the modes the scanner offers and to check the current one. The finish
 * button maps the checked id back to a key. When the session's original size is "long", the choice
 * is locked to monochrome and finishing leaves the color mode unchanged.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * カラーモード設定を行うActivityクラス
 */
public class ColorModePropertyActivity extends Activity implements View.OnClickListener {

	/**
	 * Maps radio button id to color mode key and is read both when filling the UI and when saving,
	 * so a new mode needs one entry here and a button in the layout.
	 */
	private final Map<Integer, String> uiMap = new HashMap<Integer, String>();

	/**
	 * {@inheritDoc}
	 *
	 * <p>適切なレイアウトを読み込みます。<br>
	 * セッション情報から、適切な値をラジオボタンに設定します。<br>
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.colormodeproperty);

		// タイトルの設定
		this.setTitle(this.getString(R.string.remotescanstart_item3));

		findViewById(R.id.remotescanstart_colormodecancel).setOnClickListener(this);
		findViewById(R.id.remotescanstart_colormodefinish).setOnClickListener(this);

		// 共有設定ファイルにアクセスする為に、インスタンスを作成
		SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// ボタン名格納先
		ProfileData profileData = new ProfileData(preferences, getString(R.string.profilesearch1st));

		if (profileData.getshowButtonName()) {
			((Button) findViewById(R.id.remotescanstart_colormodecancel)).setText(R.string.remotescanstart_cancel);
			((Button) findViewById(R.id.remotescanstart_colormodefinish)).setText(R.string.remotescanstart_finish);
		} else {
			((Button) findViewById(R.id.remotescanstart_colormodecancel)).setText("");
			((Button) findViewById(R.id.remotescanstart_colormodefinish)).setText("");
			((Button) findViewById(R.id.remotescanstart_colormodecancel)).setHeight(50);
			((Button) findViewById(R.id.remotescanstart_colormodefinish)).setHeight(50);
		}

		// The ids become boxed Integer keys in a HashMap, which is what the UseSparseArrays
		// suppression on onCreate covers.
		uiMap.put(R.id.remotescanstart_colormodeauto, "auto");
		uiMap.put(R.id.remotescanstart_colormodefullcolor, "fullcolor");
		uiMap.put(R.id.remotescanstart_colormodegrayscale, "grayscale");
		uiMap.put(R.id.remotescanstart_colormodewhiteblack, "monochrome");

		this.setMapValueToUI();
	}

	/** マップに格納された値をUIに設定します */
	private void setMapValueToUI() {

		// セッション情報を取得
		RemoteScanSession session = RemoteScanSession.getInstance();
		// オプション未取得の場合は画面を終了
		if(session.getOptions() != null){
			Map<String, String> map = session.getOptions().getColorModeOption().getCapableOptions();

			// The HashMap's iteration order is unspecified, but each button is handled on its own,
			// so the order has no effect.
			Iterator<Integer> ite = this.uiMap.keySet().iterator();
			while (ite.hasNext()) {
				int id = ite.next().intValue();

				RadioButton button = (RadioButton) findViewById(id);
					String key = this.uiMap.get(id);
					// Modes missing from the scanner's capable options are hidden; e.g. if the map
					// holds only "auto" and "monochrome", the full color and grayscale buttons are
					// gone.
					if (map.containsKey(key)) {
						button.setVisibility(View.VISIBLE);
						button.setText(map.get(key));
					} else {
						button.setVisibility(View.GONE);
					}
					// For "long" originals every button is disabled and only the monochrome button
					// is checked, whatever mode the session holds.
					if ("long".equals(session.getOriginalSize())) {
						button.setEnabled(false);
						button.setChecked(key.equals("monochrome"));
					} else {
						button.setChecked(key.equals(session.getColorMode()));
					}
			}
		}else{
			finish();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>ボタンの動作を設定します。</p>
	 */
	@Override
	public void onClick(final View view) {
		// 連打不具合対応
		List<View> views = Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.remotescanstart_colormodecancel, R.id.remotescanstart_colormodefinish});

		this.onClickDetail(view);

		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(View view) {
		switch (view.getId()) {
		case R.id.remotescanstart_colormodecancel:
			// キャンセルボタン
			setResult(RESULT_CANCELED, getIntent());
			this.finish();
			break;

		case R.id.remotescanstart_colormodefinish:
			// 設定ボタン
			RemoteScanSession session = RemoteScanSession.getInstance();
			// For "long" originals the radio buttons are disabled, so the color mode is left as it
			// is and only RESULT_OK is returned.
			if (!"long".equals(session.getOriginalSize())) {
				RadioGroup group = (RadioGroup) findViewById(R.id.remotescanstart_colormodegroup);
				int id = group.getCheckedRadioButtonId();
				// An unchecked group gives -1, which is not a key in uiMap, so the scanner's
				// default color mode key is stored instead.
				if (uiMap.containsKey(id)) {
					session.setColorMode(uiMap.get(id));
				} else {
					session.setColorMode(session.getOptions().getColorModeOption().getDefaultKey());
				}
			}

			setResult(RESULT_OK, getIntent());
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent keyEvent) {
		// For the back key, ACTION_DOWN is consumed and ACTION_UP closes the screen with
		// RESULT_CANCELED, leaving the session untouched.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
				setResult(RESULT_CANCELED, getIntent());
				finish();
				return true;
			} else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}
		return super.dispatchKeyEvent(keyEvent);
	}

	/**
	 * Returning false from both menu callbacks keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

}
