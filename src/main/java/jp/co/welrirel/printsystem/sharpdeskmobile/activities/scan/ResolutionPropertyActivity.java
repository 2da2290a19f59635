/*
 * Lets the user pick the scan resolution for the remote scan session. onCreate fills a RadioGroup
 * with one button per resolution the session's options offer, drops 600 dpi in multi-crop mode,
 * and locks the group on 300 dpi when high compression or priority black PDF is on. Finish writes
 * the checked button's tag back to the RemoteScanSession singleton only when that button is
 * enabled, then returns RESULT_OK. Cancel and Back return RESULT_CANCELED and leave the session
 * unchanged.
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

/**
 * 解像度設定を行うActivityクラス
 */
public class ResolutionPropertyActivity extends Activity implements View.OnClickListener {

	/**
	 * {@inheritDoc}
	 *
	 * <p>MFPが受ける解像度をラジオボタンに並べ、セッションの値を選択します。</p>
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.resolutionproperty);

		// タイトルの設定
		this.setTitle(this.getString(R.string.remotescanstart_item7));

		findViewById(R.id.remotescanstart_resolutioncancel).setOnClickListener(this);
		findViewById(R.id.remotescanstart_resolutionfinish).setOnClickListener(this);

		SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData profileData = new ProfileData(preferences, getString(R.string.profilesearch1st));
		// When the profile hides button names, both buttons get empty text and a fixed height of
		// 50 pixels instead.
		if (profileData.getshowButtonName()) {
			((Button) findViewById(R.id.remotescanstart_resolutioncancel)).setText(R.string.remotescanstart_cancel);
			((Button) findViewById(R.id.remotescanstart_resolutionfinish)).setText(R.string.remotescanstart_finish);
		} else {
			((Button) findViewById(R.id.remotescanstart_resolutioncancel)).setText("");
			((Button) findViewById(R.id.remotescanstart_resolutionfinish)).setText("");
			((Button) findViewById(R.id.remotescanstart_resolutioncancel)).setHeight(50);
			((Button) findViewById(R.id.remotescanstart_resolutionfinish)).setHeight(50);
		}

		RemoteScanSession session = RemoteScanSession.getInstance();
		// With no options there is nothing to list, so the activity closes without setResult and
		// the caller gets the default RESULT_CANCELED.
		if (session.getOptions() == null) {
			finish();
			return;
		}
		Map<String, String> map = session.getOptions().getResolutionOption().getCapableOptions();
		// Multi-crop does not take 600 dpi (OthersPropertyActivity drops it the same way).
		if ("multi_crop".equals(session.getSpecialMode())) {
			map.remove("600");
		}
		// High compression and priority black PDF are always scanned at 300 dpi, as the summary
		// shows, so the choice is locked there.
		boolean fixed300 = session.getIsHighCompressionPdf() || session.getIsPriorityBlackPdf();
		RadioGroup group = (RadioGroup) findViewById(R.id.remotescanstart_resolutiongroup);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			RadioButton button = new RadioButton(this);
			button.setText(entry.getValue());
			button.setTag(entry.getKey());
			// Under fixed300 every button is disabled, and onClickDetail later reads that state to
			// skip saving.
			button.setEnabled(!fixed300);
			// The button goes into the group before check runs, because RadioGroup assigns an id
			// to a child that has none and check needs that id.
			group.addView(button);
			// Example: with session resolution "200" and high compression on, the "300" button is
			// checked; with neither flag on, the button keyed "200" is checked. If no key matches,
			// nothing is checked.
			if (entry.getKey().equals(fixed300 ? "300" : session.getResolution())) {
				group.check(button.getId());
			}
		}
	}

	@Override
	public void onClick(final View view) {
		// 連打不具合対応
		List<View> views = Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.remotescanstart_resolutioncancel, R.id.remotescanstart_resolutionfinish});

		this.onClickDetail(view);

		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(View view) {
		switch (view.getId()) {
		case R.id.remotescanstart_resolutioncancel:
			setResult(RESULT_CANCELED, getIntent());
			this.finish();
			break;

		case R.id.remotescanstart_resolutionfinish:
			RemoteScanSession session = RemoteScanSession.getInstance();
			RadioGroup group = (RadioGroup) findViewById(R.id.remotescanstart_resolutiongroup);
			// With nothing checked no view is found, so the session keeps its value.
			View checked = group.findViewById(group.getCheckedRadioButtonId());
			// A locked 300 dpi is not stored: the chosen resolution returns when the format changes.
			if (checked != null && checked.isEnabled()) {
				session.setResolution((String) checked.getTag());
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
		// Back is consumed on both press and release, so the default handling never runs; the
		// cancel result is set only on release.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps this screen from showing any options menu.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
}
