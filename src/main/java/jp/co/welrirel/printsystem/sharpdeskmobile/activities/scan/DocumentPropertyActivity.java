/*
 * Lets the user pick the original size and send size for a remote scan from the options the MFP
 * reported in RemoteScanSession, and opens the custom size list. The choices are indexes into key
 * and name arrays built from the session's option maps, and updateButtons redraws both buttons
 * after each change. Only Finish writes them back to the session; Cancel and Back return
 * RESULT_CANCELED and leave it as it was. When the session has no options, the screen closes at
 * once.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * 原稿サイズ・送信サイズの設定を行うActivityクラス。カスタムサイズの登録画面もここから開く。
 */
public class DocumentPropertyActivity extends Activity implements View.OnClickListener {

	/** カスタムサイズ一覧画面のリクエスト */
	private static final int CUSTOMSIZE_RETURN = 7100;

	/**
	 * Original sizes that ScanStartActivity always sends with the send size "auto", so no send
	 * size is chosen for them.
	 */
	private static final List<String> AUTO_SEND_SIZES = Arrays.asList("long", "japanese_postcard_a6",
			"business_card", "photo_l", "MeishiSize", "LSize", "2LSize", "CardSize",
			"CustomSize1", "CustomSize2", "CustomSize3", "CustomSize4", "CustomSize5");

	/**
	 * Key and name arrays are built from one map's keySet and values, so the same index pairs a
	 * key with its display name.
	 */
	private String[] originalSizeValues;
	private String[] originalSizeDisplayNames;
	/**
	 * Indexes into the arrays above; they stay 0 when an array is empty, and updateButtons then
	 * skips the lookup.
	 */
	private int idxOriginalSize = 0;
	private String[] sendSizeValues;
	private String[] sendSizeDisplayNames;
	private int idxSendSize = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.documentproperty);

		// タイトルの設定
		this.setTitle(this.getString(R.string.remotescanstart_item4));

		// All five buttons go through onClick, which blocks repeated taps before dispatching.
		findViewById(R.id.remotescanstart_documentcancel).setOnClickListener(this);
		findViewById(R.id.remotescanstart_documentfinish).setOnClickListener(this);
		findViewById(R.id.remotescanstart_originalsize).setOnClickListener(this);
		findViewById(R.id.remotescanstart_sendsize).setOnClickListener(this);
		findViewById(R.id.remotescanstart_customsize).setOnClickListener(this);

		SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData profileData = new ProfileData(preferences, getString(R.string.profilesearch1st));
		// When button names are off, the labels are cleared and the height is fixed at 50 px,
		// because setHeight takes pixels.
		if (profileData.getshowButtonName()) {
			((Button) findViewById(R.id.remotescanstart_documentcancel)).setText(R.string.remotescanstart_cancel);
			((Button) findViewById(R.id.remotescanstart_documentfinish)).setText(R.string.remotescanstart_finish);
		} else {
			((Button) findViewById(R.id.remotescanstart_documentcancel)).setText("");
			((Button) findViewById(R.id.remotescanstart_documentfinish)).setText("");
			((Button) findViewById(R.id.remotescanstart_documentcancel)).setHeight(50);
			((Button) findViewById(R.id.remotescanstart_documentfinish)).setHeight(50);
		}

		// A null options value means the MFP options were never fetched; finish() and return keep
		// the array code below from running.
		RemoteScanSession session = RemoteScanSession.getInstance();
		if (session.getOptions() == null) {
			finish();
			return;
		}
		// Custom sizes are sent as manual sizes, so they are offered only when the MFP takes one.
		findViewById(R.id.remotescanstart_customsize).setVisibility(
				session.getOptions().getOriginalSizeOption().getCapableOptions().containsKey("manual") ? View.VISIBLE : View.GONE);

		Map<String, String> sendSizes = session.getSendSizeCapableOptions();
		sendSizeValues = sendSizes.keySet().toArray(new String[0]);
		sendSizeDisplayNames = sendSizes.values().toArray(new String[0]);
		// indexOf gives -1 when the session's send size is null or not offered, and Math.max turns
		// that into the first entry.
		idxSendSize = Math.max(0, Arrays.asList(sendSizeValues).indexOf(session.getSendSize()));

		// Runs after the send size arrays are built because updateButtons reads both sets.
		buildOriginalSize(session.getOriginalSize());
	}

	/**
	 * 原稿サイズの一覧を作り直し、key を選ぶ(無い場合は先頭)。
	 */
	private void buildOriginalSize(String key) {
		// This list includes the app and custom sizes when the MFP accepts manual sizes.
		Map<String, String> sizes = RemoteScanSession.getInstance().getOriginalSizeCapableOptions(this);
		originalSizeValues = sizes.keySet().toArray(new String[0]);
		originalSizeDisplayNames = sizes.values().toArray(new String[0]);
		// Same clamp as for the send size: a key that is not listed selects the first entry.
		idxOriginalSize = Math.max(0, Arrays.asList(originalSizeValues).indexOf(key));
		updateButtons();
	}

	private void updateButtons() {
		// Multi-crop scans at automatic sizes (OthersPropertyActivity sets them), so both are fixed.
		boolean multiCrop = "multi_crop".equals(RemoteScanSession.getInstance().getSpecialMode());
		Button original = (Button) findViewById(R.id.remotescanstart_originalsize);
		Button send = (Button) findViewById(R.id.remotescanstart_sendsize);
		original.setEnabled(!multiCrop && originalSizeValues.length > 0);
		original.setText(originalSizeValues.length > 0 ? originalSizeDisplayNames[idxOriginalSize] : "");
		// For an original such as "long", the send button is disabled and shows the "auto" entry's
		// name. idxSendSize is kept, so switching back to another size restores the earlier send
		// choice.
		boolean autoSend = originalSizeValues.length > 0 && AUTO_SEND_SIZES.contains(originalSizeValues[idxOriginalSize]);
		send.setEnabled(!multiCrop && !autoSend && sendSizeValues.length > 0);
		int idxAuto = Arrays.asList(sendSizeValues).indexOf("auto");
		if (autoSend && idxAuto >= 0) {
			send.setText(sendSizeDisplayNames[idxAuto]);
		} else {
			// Also reached when "auto" is not offered, so a disabled button can still show the
			// stored send size.
			send.setText(sendSizeValues.length > 0 ? sendSizeDisplayNames[idxSendSize] : "");
		}
	}

	@Override
	public void onClick(final View view) {
		// 連打不具合対応
		List<View> views = Common.getViewsAndSetClickableFalse(this, new Integer[]{
				R.id.remotescanstart_documentcancel, R.id.remotescanstart_documentfinish,
				R.id.remotescanstart_originalsize, R.id.remotescanstart_sendsize, R.id.remotescanstart_customsize});

		// All five buttons stay unclickable while the click is handled and until
		// setClickableTrueDelay restores them.
		this.onClickDetail(view);

		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(View view) {
		switch (view.getId()) {
		case R.id.remotescanstart_documentcancel:
			// Leaves the session unchanged; the launching intent is returned as result data.
			setResult(RESULT_CANCELED, getIntent());
			this.finish();
			break;

		case R.id.remotescanstart_documentfinish:
			onClickDetailFinish();
			break;

		case R.id.remotescanstart_originalsize:
			// isOriginal tells the dialog listener which index field to write.
			showChoice(R.string.remotescanstart_originalsizestring, originalSizeDisplayNames, idxOriginalSize, true);
			break;

		case R.id.remotescanstart_sendsize:
			showChoice(R.string.remotescanstart_sendsizestring, sendSizeDisplayNames, idxSendSize, false);
			break;

		case R.id.remotescanstart_customsize:
			// The result comes back through onActivityResult under CUSTOMSIZE_RETURN.
			startActivityForResult(new Intent(this, CustomSizeListActivity.class), CUSTOMSIZE_RETURN);
			break;

		default:
			break;
		}
	}

	/**
	 * A choice updates the index and the buttons at once and closes the dialog. Nothing reaches
	 * the session until Finish.
	 */
	private void showChoice(int title, String[] names, int checked, final boolean isOriginal) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_more)
				.setTitle(getText(title))
				.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (isOriginal) {
							idxOriginalSize = which;
						} else {
							idxSendSize = which;
						}
						updateButtons();
						dialog.dismiss();
					}
				})
				.setNegativeButton(getText(R.string.cancel_msg), null)
				.show();
		// Touches outside the dialog do not close it, so the user has to pick an entry or press
		// cancel.
		dialog.setCanceledOnTouchOutside(false);
	}

	private void onClickDetailFinish() {
		RemoteScanSession session = RemoteScanSession.getInstance();
		// In multi-crop mode, or when no original size is offered, the session sizes are left as
		// they were.
		if (!"multi_crop".equals(session.getSpecialMode()) && originalSizeValues.length > 0) {
			String originalSize = originalSizeValues[idxOriginalSize];
			session.setOriginalSize(originalSize);
			if (sendSizeValues.length > 0) {
				// For example, original "CustomSize2" stores send "auto", while "a4" with
				// idxSendSize 1 stores sendSizeValues[1].
				session.setSendSize(AUTO_SEND_SIZES.contains(originalSize) ? "auto" : sendSizeValues[idxSendSize]);
			}
			// A long original is scanned without rotation or text recognition, as RemoteScanData
			// sets it when it loads one.
			if ("long".equals(originalSize)) {
				session.setRotation("rot_off");
				// Only a value that is already set is overwritten; null or empty stays as it is.
				if (session.getUseOCR() != null && session.getUseOCR().length() > 0) {
					session.setUseOCR("false");
				}
			}
		}
		setResult(RESULT_OK, getIntent());
		this.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so the list is rebuilt whenever the custom size screen
		// returns.
		if (requestCode == CUSTOMSIZE_RETURN) {
			// Sizes may have been added, renamed or deleted; a deleted session size was replaced
			// by CustomSizeListActivity.
			String key = originalSizeValues.length > 0 ? originalSizeValues[idxOriginalSize] : null;
			if (!RemoteScanSession.getInstance().getOriginalSizeCapableOptions(this).containsKey(key)) {
				key = RemoteScanSession.getInstance().getOriginalSize();
			}
			buildOriginalSize(key);
		}
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent keyEvent) {
		// Back acts on key release. The press is consumed so super does not also handle it, which
		// makes the cancel happen once.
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
		// Returning false here and below means no options menu is shown.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
}
