package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * Preview screen that collects print settings (media type, N-up, finishing, print release) through
 * dialogs. The String fields hold the PJL values taken from the *PJL string tables, not display
 * text.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {
	
	private int mPrintSide = 0;
	private String mMediaType = "DEFAULTMEDIATYPE"; 
	private String mBinding = "LEFTEDGE";   // 左綴じ
	/**
	 * The *Tmp fields are working copies that the chooser dialogs edit. They are copied into the
	 * real fields only when OK is pressed, so Cancel leaves the real settings as they were.
	 */
	private int mBindingTmp = 0;
	private String mStaple = "STAPLENO";    // ステイプルをしない
	private int mStapleTmp = 0;
	private String mPunch = "NONE";         // パンチしない
	private int mPunchTmp = 0;
	private int mNup = 0;
	private int m2upSeq = 0;
	private int m4upSeq = 0;
	private int mNupTmp = 0;
	private int m2upSeqTmp = 0;
	private int m4upSeqTmp = 0;
	private boolean mIsRetentionHold = false;
	private boolean mIsRetentionAuth = false;
	private String mRetentionPassword = "";
	private boolean mIsPrintRelease = false;

	/**
	 * Inflating with a null root is deliberate, because the view only gets its parent when
	 * AlertDialog.setView attaches it.
	 */
	@SuppressLint("InflateParams")
	private void onClickDetailPrintRelease() {

		// リソースからレイアウトを読み込む
		final LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
		View layout = inflater.inflate(R.layout.printrelease_dialog, null);
		final CheckBox chkOnOff = (CheckBox) layout
				.findViewById(R.id.printreleasedialog_onoff);
		chkOnOff.setChecked(mIsPrintRelease);

		// ダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.preview_print_item16));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsPrintRelease = chkOnOff.isChecked();

						// プリントリリースのときは保存・取り出しをOFFにする
						if (mIsPrintRelease) {
							mIsRetentionHold = false;
							mIsRetentionAuth = false;
							mRetentionPassword = "";
						}

						// UIを更新
						updateUIByMfpCapable();
					}
				});

		builder.setNegativeButton(R.string.cancel_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nop
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
		// Outside taps do not close the dialog, so it ends only through OK or Cancel.
		dialog.setCanceledOnTouchOutside(false);

		Common.setWidthOfAlertDialog(dialog);
	}

	@SuppressLint("InflateParams")
	private void onClickDetailCompletion() {

		// リソースからレイアウトを読み込む
		final LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
		final View layout = inflater.inflate(R.layout.staple_dialog, null);
		final Button btnBinding = (Button) layout
				.findViewById(R.id.stapledialog_binding);
		final Button btnStaple = (Button) layout.findViewById(R.id.stapledialog_staple);
		final Button btnPunch= (Button) layout.findViewById(R.id.stapledialog_punch);

		// Hidden rows use GONE, so the layout collapses on devices without staple or punch.
		if(getIsStapleCapable()) {
			layout.findViewById(R.id.stapledialog_staple_top).setVisibility(View.VISIBLE);
		} else {
			layout.findViewById(R.id.stapledialog_staple_top).setVisibility(View.GONE);
		}
		if(getIsPunchCapable()) {
			layout.findViewById(R.id.stapledialog_punch_top).setVisibility(View.VISIBLE);
		} else {
			layout.findViewById(R.id.stapledialog_punch_top).setVisibility(View.GONE);
		}

		// 前回選択した項目を表示
		btnBinding.setText(getBindingDisplayValue());
		btnStaple.setText(getStapleDisplayValue());
		btnPunch.setText(getPunchDisplayValue());

		// 項目リストを文字列テーブルから生成
		mBindingTmp = getBindingIndex();
		mStapleTmp = getStapleIndex();
		mPunchTmp = getPunchIndex();
		final String[] binding_item_list = stringTableByBinding();
		final String[] staple_item_list = stringTableByStaple();
		final String[] punch_item_list = stringTableByPunch();

		// With one binding option or fewer there is nothing to pick, so the button is disabled.
		btnBinding.setEnabled(binding_item_list.length > 1);
		btnStaple.setEnabled(isEnabledStaple());
		btnPunch.setEnabled(isEnabledPunch());

		// ダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.preview_print_item18));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The working index picks from the PJL table, but it was chosen from the
						// display table. Each pair of tables must keep the same length and order,
						// or the wrong value is saved or the index runs out of range.
						mBinding = stringTableByBindingPJL()[mBindingTmp];
						mStaple = stringTableByStaplePJL()[mStapleTmp];
						mPunch = stringTableByPunchPJL()[mPunchTmp];
						// The summary follows the four staple and punch combinations. For example,
						// a non-STAPLENO staple with a non-NONE punch shows "staple, punch".
						if ("STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
							((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_disabled));
						} else if (!"STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
							((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
						} else if ("STAPLENO".equals(mStaple) && !"NONE".equals(mPunch)) {
							((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
						} else {
							((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple) + ", " + getString(R.string.preview_print_completion_punch));
						}
					}
				});

		builder.setNegativeButton(R.string.cancel_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nop
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);

		Common.setWidthOfAlertDialog(dialog);

		// 綴じ方向をクリックした時
		btnBinding.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item18))
						.setSingleChoiceItems(binding_item_list, mBindingTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mBindingTmp = which;
										btnBinding
												.setText(binding_item_list[mBindingTmp]);
										// The chooser closes as soon as an item is picked, so the
										// user needs no extra confirmation tap.
										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});

		// ステイプルをクリックした時
		btnStaple.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item18))
						.setSingleChoiceItems(staple_item_list, mStapleTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mStapleTmp = which;
										btnStaple
												.setText(staple_item_list[mStapleTmp]);
										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});

		// パンチをクリックした時
		btnPunch.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item18))
						.setSingleChoiceItems(punch_item_list, mPunchTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mPunchTmp = which;
										btnPunch
												.setText(punch_item_list[mPunchTmp]);
										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});

	}

	private void onClickDetailMediaType() {
		final String[] mediatype_item_list = stringTableByMediaType();
		int idxMediaType = getMediaTypeIndex();

		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_menu_more)
		.setTitle(getText(R.string.preview_print_item15))
		.setSingleChoiceItems(mediatype_item_list, idxMediaType,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 両面のチェック
						if (!isEnabledSideByMediaType(which) && mPrintSide != 0) {
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, SplitBasePrintPreviewActivity.this);
							dialog.dismiss();
							return;
						}

						// ステイプルのチェック
						if (!isEnabledStapleByMediaType(which) && !"STAPLENO".equals(mStaple)) {
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, SplitBasePrintPreviewActivity.this);
							dialog.dismiss();
							return;
						}

						// パンチのチェック
						if (!isEnabledPunchByMediaType(which) && !"NONE".equals(mPunch)) {
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, SplitBasePrintPreviewActivity.this);
							dialog.dismiss();
							return;
						}

						// メディアタイプ
						mMediaType = stringTableByMediaTypePJL()[which];
						((TextView) findViewById(R.id.txtMediaType))
						.setText(mediatype_item_list[which]);
						// Whether duplex is allowed depends on the media type just set, so the
						// duplex controls are refreshed afterwards.
						findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());
						findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());
						findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());

						dialog.dismiss();
					}
				})
				.setNegativeButton(getText(R.string.cancel_msg),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// nop
							}
						}).show().setCanceledOnTouchOutside(false);

	}

	@SuppressLint("InflateParams")
	private void onClickDetailNup() {
		// リソースからレイアウトを読み込む
		final LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
		final View layout = inflater.inflate(R.layout.nup_dialog, null);
		final Button btnNup = (Button) layout.findViewById(R.id.nupdialog_nup);
		final LinearLayout seqGroup = (LinearLayout) layout
				.findViewById(R.id.nupdialog_seqgroup);
		final Button btn2upSeq = (Button) layout
				.findViewById(R.id.nupdialog_2upseq);
		final Button btn4upSeq = (Button) layout
				.findViewById(R.id.nupdialog_4upseq);

		// mNup indexes stringTableByNup. Here 0 means none, 1 means 2-up, and any other value
		// means 4-up.
		btnNup.setText(stringTableByNup()[mNup]);
		// When isVertical is false, the button shows a fixed top-to-bottom label and is disabled
		// in the 2-up branch. m2upSeq then cannot change from here.
		if(isVertical) {
			btn2upSeq.setText(stringTableBy2upSeq()[m2upSeq]);	
		} else {
			btn2upSeq.setText(getString(R.string.preview_print_2up_toptobottom));
		}
		btn4upSeq.setText(stringTableBy4upSeq()[m4upSeq]);

		// This visibility logic is repeated in the N-up chooser below, and the two copies must
		// stay in step.
		if (mNup == 0) { // なし
			// INVISIBLE keeps the group's space in the layout, so the dialog keeps its size when
			// N-up is off.
			seqGroup.setVisibility(View.INVISIBLE);
			btn2upSeq.setVisibility(View.VISIBLE);
			btn4upSeq.setVisibility(View.GONE);
		} else if (mNup == 1) { // 2up選択時
			seqGroup.setVisibility(View.VISIBLE);
			btn2upSeq.setVisibility(View.VISIBLE);
			btn2upSeq.setEnabled(isVertical);
			btn4upSeq.setVisibility(View.GONE);
		} else { // 4up選択時
			seqGroup.setVisibility(View.VISIBLE);
			btn2upSeq.setVisibility(View.GONE);
			btn4upSeq.setVisibility(View.VISIBLE);
		}

		// These values are snapshotted so that Cancel or leaving the dialog discards chooser
		// edits.
		mNupTmp = mNup;
		m2upSeqTmp = m2upSeq;
		m4upSeqTmp = m4upSeq;

		// ダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.preview_print_item14));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// All three values are committed together, but only the N-up label on the
						// screen is refreshed.
						mNup = mNupTmp;
						m2upSeq = m2upSeqTmp;
						m4upSeq = m4upSeqTmp;
						((TextView) findViewById(R.id.txtNup))
								.setText(stringTableByNup()[mNup]);
					}
				});

		builder.setNegativeButton(R.string.cancel_msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nop
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);

		Common.setWidthOfAlertDialog(dialog);

		// dialog内の処理
		final String[] nup_item_list = stringTableByNup();
		btnNup.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item14))
						.setSingleChoiceItems(nup_item_list, mNupTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Only the working value changes here. The sequence group
										// is updated at once, so the order buttons match the
										// pending N-up choice.
										mNupTmp = which;
										btnNup.setText(stringTableByNup()[mNupTmp]);

										if (mNupTmp == 0) { // なし選択時
											seqGroup.setVisibility(View.INVISIBLE);
											btn2upSeq.setVisibility(View.VISIBLE);
											btn4upSeq.setVisibility(View.GONE);
										} else if (mNupTmp == 1) {// 2up選択時
											seqGroup.setVisibility(View.VISIBLE);
											btn2upSeq.setVisibility(View.VISIBLE);
											btn2upSeq.setEnabled(isVertical);
											btn4upSeq.setVisibility(View.GONE);
										} else { // 4up選択時
											seqGroup.setVisibility(View.VISIBLE);
											btn2upSeq.setVisibility(View.GONE);
											btn4upSeq.setVisibility(View.VISIBLE);
										}

										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});

		final String[] twoUp_item_list = stringTableBy2upSeq();
		btn2upSeq.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item14))
						.setSingleChoiceItems(twoUp_item_list, m2upSeqTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Changing the 2-up order does not affect m4upSeqTmp, and
										// each order survives switching N-up back and forth.
										m2upSeqTmp = which;
										btn2upSeq
												.setText(stringTableBy2upSeq()[m2upSeqTmp]);
										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});

		final String[] fourUp_item_list = stringTableBy4upSeq();
		btn4upSeq.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
						.setTitle(getText(R.string.preview_print_item14))
						.setSingleChoiceItems(fourUp_item_list, m4upSeqTmp,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										m4upSeqTmp = which;
										btn4upSeq
												.setText(stringTableBy4upSeq()[m4upSeqTmp]);
										dialog.cancel();
									}
								})
						.setNegativeButton(getText(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nop
									}
								}).show().setCanceledOnTouchOutside(false);
			}
		});
	}
}
