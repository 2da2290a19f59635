/*
 * Lets the user pick one-sided, long-edge or short-edge two-sided scanning and stores the choice
 * in the shared RemoteScanSession. onCreate sets the layout, button labels and listeners, then
 * copies the session's duplex mode and direction into three radio buttons whose labels come from
 * the scanner's capable-option maps. Each radio button has a matching image, and exactly one image
 * is visible at a time, both at start and after every selection change. The finish button maps the
 * checked radio button back to a mode and direction pair in the session and returns RESULT_OK;
 * cancel and the back key return RESULT_CANCELED without touching the session.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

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

import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanListTypeOptions;

/**
 * 両面スキャン設定を行うActivityクラス
 */
public class BothSidesPropertyActivity extends Activity implements View.OnClickListener {

	/**
	 * {@inheritDoc}
	 *
	 * <p>適切なレイアウトを読み込みます。<br>
	 * セッション情報から、適切な値をラジオボタンに設定します。<br>
	 * </p>
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.bothsidesproperty);

		// タイトルの設定
		this.setTitle(this.getString(R.string.remotescanstart_item5));

		findViewById(R.id.remotescanstart_bothsidescancel).setOnClickListener(this);
		findViewById(R.id.remotescanstart_bothsidesfinish).setOnClickListener(this);

		// 共有設定ファイルにアクセスする為に、インスタンスを作成
		SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// ボタン名格納先
		ProfileData profileData = new ProfileData(preferences, getString(R.string.profilesearch1st));

		// When button names are hidden, both labels are emptied and each button's height is set to
		// 50 pixels.
		if (profileData.getshowButtonName()) {
			((Button) findViewById(R.id.remotescanstart_bothsidescancel)).setText(R.string.remotescanstart_cancel);
			((Button) findViewById(R.id.remotescanstart_bothsidesfinish)).setText(R.string.remotescanstart_finish);
		} else {
			((Button) findViewById(R.id.remotescanstart_bothsidescancel)).setText("");
			((Button) findViewById(R.id.remotescanstart_bothsidesfinish)).setText("");
			((Button) findViewById(R.id.remotescanstart_bothsidescancel)).setHeight(50);
			((Button) findViewById(R.id.remotescanstart_bothsidesfinish)).setHeight(50);
		}

		this.setMapValueToUI();
	}

	/** マップに格納された値をUIに設定します */
	private void setMapValueToUI() {

		// セッション情報を取得
		RemoteScanSession session = RemoteScanSession.getInstance();
		// Without scanner options there is nothing to show, so the screen closes; no result is set
		// on this path.
		if(session.getOptions() == null){
			finish();
		}else{
			RemoteScanListTypeOptions duplexMode = session.getOptions().getDuplexModeOption();
			RemoteScanListTypeOptions duplexDir = session.getOptions().getDuplexDirOption();

			Map<String, String> modeMap = duplexMode.getCapableOptions();
			Map<String, String> dirMap = duplexDir.getCapableOptions();

			RadioButton button1 = (RadioButton) findViewById(R.id.remotescanstart_bothsidesoneside);
			RadioButton button2 = (RadioButton) findViewById(R.id.remotescanstart_bothsideslongbinding);
			RadioButton button3 = (RadioButton) findViewById(R.id.remotescanstart_bothsidesshortbinding);

			View view1 = findViewById(R.id.remotescanstart_bothsidesonesideimage);
			View view2 = findViewById(R.id.remotescanstart_bothsideslongbindingimage);
			View view3 = findViewById(R.id.remotescanstart_bothsidesshortbindingimage);

			// The one-sided button depends on the mode alone, while the binding buttons are set
			// only when the mode is "duplex"; e.g. mode "duplex" with direction "tablet" checks
			// only the short-edge button.
			button1.setChecked("simplex".equals(session.getDuplexMode()));
			if ("duplex".equals(session.getDuplexMode())) {
				button2.setChecked("book".equals(session.getDuplexDir()));
				button3.setChecked("tablet".equals(session.getDuplexDir()));
			}

			// Labels are looked up by the same keys the session uses, so the texts come from the
			// scanner's option maps.
			button1.setText(modeMap.get("simplex"));
			button2.setText(dirMap.get("book"));
			button3.setText(dirMap.get("tablet"));

			// The last branch runs whenever neither of the first two buttons is checked, so when
			// the session holds no matching value the short-edge image is shown although no button
			// is checked.
			if (button1.isChecked()) {
				view1.setVisibility(View.VISIBLE);
				view2.setVisibility(View.GONE);
				view3.setVisibility(View.GONE);
			} else if (button2.isChecked()) {
				view1.setVisibility(View.GONE);
				view2.setVisibility(View.VISIBLE);
				view3.setVisibility(View.GONE);
			} else { // button3.isChecked()
				view1.setVisibility(View.GONE);
				view2.setVisibility(View.GONE);
				view3.setVisibility(View.VISIBLE);
			}

			RadioGroup group = (RadioGroup) findViewById(R.id.remotescanstart_bothsidesgroup);
			// The listener only switches the images; the session is written only when the finish
			// button is pressed.
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final RadioGroup group, final int checkedId) {
					View view1 = findViewById(R.id.remotescanstart_bothsidesonesideimage);
					View view2 = findViewById(R.id.remotescanstart_bothsideslongbindingimage);
					View view3 = findViewById(R.id.remotescanstart_bothsidesshortbindingimage);
					if (checkedId == R.id.remotescanstart_bothsidesoneside) {
						view1.setVisibility(View.VISIBLE);
						view2.setVisibility(View.GONE);
						view3.setVisibility(View.GONE);
					} else if (checkedId == R.id.remotescanstart_bothsideslongbinding) {
						view1.setVisibility(View.GONE);
						view2.setVisibility(View.VISIBLE);
						view3.setVisibility(View.GONE);
					} else { // R.id.remotescanstart_bothsidesshortbinding
						view1.setVisibility(View.GONE);
						view2.setVisibility(View.GONE);
						view3.setVisibility(View.VISIBLE);
					}
				}
			});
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
		List<View> views = Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.remotescanstart_bothsidescancel, R.id.remotescanstart_bothsidesfinish});

		// Both buttons are made unclickable before the press is handled and clickable again after
		// a delay, to keep a quick second tap from being handled again.
		this.onClickDetail(view);

		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(View view) {
		switch (view.getId()) {
		case R.id.remotescanstart_bothsidescancel:
			// キャンセルボタン
			setResult(RESULT_CANCELED, getIntent());
			this.finish();
			break;

		case R.id.remotescanstart_bothsidesfinish:
			// 設定ボタン
			RemoteScanSession session = RemoteScanSession.getInstance();
			RadioGroup group = (RadioGroup) findViewById(R.id.remotescanstart_bothsidesgroup);
			int id = group.getCheckedRadioButtonId();
			// If no radio button is checked, getCheckedRadioButtonId returns -1, no branch
			// matches, and the session keeps its old values while RESULT_OK is still returned.
			if (id == R.id.remotescanstart_bothsidesoneside) {
				session.setDuplexMode("simplex");
				// One-sided scanning has no binding, so the direction falls back to the default
				// key of the scanner's duplex direction option.
				session.setDuplexDir(session.getOptions().getDuplexDirOption().getDefaultKey());
			} else if (id == R.id.remotescanstart_bothsideslongbinding) {
				session.setDuplexMode("duplex");
				session.setDuplexDir("book");
			} else if (id == R.id.remotescanstart_bothsidesshortbinding) {
				session.setDuplexMode("duplex");
				session.setDuplexDir("tablet");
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
		// For the back key, ACTION_DOWN is consumed so nothing else reacts to it, and ACTION_UP
		// closes the screen with RESULT_CANCELED, as the cancel button does.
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
	 * Returning false from both menu callbacks means no options menu is shown.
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
