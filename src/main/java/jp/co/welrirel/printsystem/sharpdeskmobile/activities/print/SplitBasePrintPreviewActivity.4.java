package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * Holds the print range and retention settings that these dialogs edit. They are kept in fields
 * and survive between dialog openings.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

	// Choice Print Range
	private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
	// Print Range (From Input)
	private int mPrintRangeFrom = 1;
	// Print Range (To Input)
	private int mPrintRangeTo = 99;
	// Print Max Page
	private int mPrintMaxPage = 99;
	// Print Range Direct Input page
	private String mPrintRangeDirect = "";
	// Retention hold flag
	private boolean mIsRetentionHold = false;
	// Retention auth flag
	private boolean mIsRetentionAuth = false;
	// Retention password
	private String mRetentionPassword = "";
	// Print release flag
	private boolean mIsPrintRelease = false;
	
	/**
	 * Retention Settings Dialog displays.
	 */
	@SuppressLint("InflateParams")
	private void onClickDetailRetention() {
		LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
		View customView = inflater.inflate(R.layout.retention_dialog, null);

		final TextView tvError = (TextView) customView.findViewById(R.id.retentiondialog_textview);
		final CheckBox chkHold = (CheckBox) customView.findViewById(R.id.retentiondialog_ishold);
		final CheckBox chkAuth = (CheckBox) customView.findViewById(R.id.retentiondialog_auth);
		final EditText edtPassword = (EditText) customView.findViewById(R.id.retentiondialog_password);

		// The dialog opens with the last saved settings, not the defaults.
		chkHold.setChecked(mIsRetentionHold);
		chkAuth.setChecked(mIsRetentionAuth);
		edtPassword.setText(mRetentionPassword);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Listeners are attached after setChecked, so the initial enabled state is set here by
		// hand. It must match the listener logic below.
		if (mIsRetentionHold) {
			chkAuth.setEnabled(true);
			Common.setEditTextEnabled(edtPassword, mIsRetentionAuth, imm);
		} else {
			chkAuth.setEnabled(false);
			Common.setEditTextEnabled(edtPassword, false, imm);
		}

		chkHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					chkAuth.setEnabled(true);
					Common.setEditTextEnabled(edtPassword, chkAuth.isChecked(), imm);
				} else {
					chkAuth.setEnabled(false);
					Common.setEditTextEnabled(edtPassword, false, imm);
				}
			}
		});
		chkAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The password field follows the auth box only while hold is checked.
				if (chkHold.isChecked()) {
					chkAuth.setEnabled(true);
					Common.setEditTextEnabled(edtPassword, isChecked, imm);
				} else {
					chkAuth.setEnabled(false);
					Common.setEditTextEnabled(edtPassword, false, imm);
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getText(R.string.preview_print_item13));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(customView);
		// The null listener is replaced after show() with one that can keep the dialog open.
		builder.setPositiveButton(R.string.ok_msg, null);
		// The empty listener just lets the dialog close, discarding any edits.
		builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});

		final AlertDialog dlg = builder.create();
		// show() must come before getButton(), since the dialog's buttons exist only once it is
		// shown.
		dlg.show();

		// The area other than the dialog box is to be touched
		// It does not disappear.
		dlg.setCanceledOnTouchOutside(false);

		Common.setWidthOfAlertDialog(dlg);

		// After AlertDialog is built, set onClickListener.
		// Overwrite new onClickListener on onClickListener set in builder.setPositiveButton()
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Validate the password when authentication is required
				if (chkHold.isChecked() && chkAuth.isChecked()) {
					if (edtPassword.getText().toString().length() == 0) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_REQUIRED_ERR),
								SplitBasePrintPreviewActivity.this.getString(R.string.preview_print_retention_password)
								);
						tvError.setText(errMsg);
						// Returning leaves the dialog open with the error shown, because this
						// listener replaces the builder's auto-dismissing one.
						return;
					}

					// The Common.lenB value must be 5 to 8 inclusive. This runs before the digit
					// check, so a wrong-length non-numeric password reports the length error.
					if (8 < Common.lenB(edtPassword.getText().toString())
							|| 5 > Common.lenB(edtPassword.getText().toString())) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
								SplitBasePrintPreviewActivity.this.getString(R.string.preview_print_retention_password),
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_RETENTIONPASSWORD_LEN_ERR)
								);
						tvError.setText(errMsg);
						return;
					}
					// The length test always holds here, because an empty password has already
					// returned.
					if (edtPassword.getText().toString().length() > 0
							&& !edtPassword.getText().toString().matches("^[0-9]+$")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_CHAR_TYPE_ERR),
								SplitBasePrintPreviewActivity.this.getString(R.string.preview_print_retention_password),
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER)
								);
						tvError.setText(errMsg);
						return;
					}
				}
				// Values are saved only after validation passes. When hold is unchecked,
				// validation is skipped, but auth and password are still stored as entered.
				mIsRetentionHold = chkHold.isChecked();
				mIsRetentionAuth = chkAuth.isChecked();
				mRetentionPassword = edtPassword.getText().toString();

				// Hold and print release are kept exclusive: turning hold on clears release.
				if (mIsRetentionHold) {
					mIsPrintRelease = false;
				}

				updateUIByMfpCapable();

				dlg.dismiss();
			}
		});
	}


	/**
	 * Range Settings Dialog displays.
	 */
	@SuppressLint("InflateParams")
	private void onClickDetailRange() {
		LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
		View customView = inflater.inflate(R.layout.rangeinput_dialog, null);

		final TextView tvError = (TextView) customView.findViewById(R.id.rangeinputdialog_textview);
		final RadioGroup rdog = (RadioGroup) customView.findViewById(R.id.rangeinputdialog_rangegroup);
		final Button btnFrom = (Button) customView.findViewById(R.id.rangeinputdialog_rangefrom);
		final Button btnTo = (Button) customView.findViewById(R.id.rangeinputdialog_rangeto);
		final EditText edtDirect = (EditText) customView.findViewById(R.id.rangeinputdialog_directrange);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// check() runs before the listener is registered, so the enabled state is set by hand
		// below.
		rdog.check(mChoicePrintRange);

		if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
			btnFrom.setEnabled(false);
			btnTo.setEnabled(false);
			Common.setEditTextEnabled(edtDirect, false, imm);
		} else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
			btnFrom.setEnabled(true);
			btnTo.setEnabled(true);
			Common.setEditTextEnabled(edtDirect, false, imm);
		} else {
			btnFrom.setEnabled(false);
			btnTo.setEnabled(false);
			Common.setEditTextEnabled(edtDirect, true, imm);
		}

		rdog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rangeinputdialog_rangeall) {
					btnFrom.setEnabled(false);
					btnTo.setEnabled(false);
					Common.setEditTextEnabled(edtDirect, false, imm);
				} else if (checkedId == R.id.rangeinputdialog_rangeinput) {
					btnFrom.setEnabled(true);
					btnTo.setEnabled(true);
					Common.setEditTextEnabled(edtDirect, false, imm);
				} else {
					btnFrom.setEnabled(false);
					btnTo.setEnabled(false);
					Common.setEditTextEnabled(edtDirect, true, imm);
				}
			}
		});
		btnFrom.setText(Integer.toString(mPrintRangeFrom));
		btnTo.setText(Integer.toString(mPrintRangeTo));
		edtDirect.setText(mPrintRangeDirect);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(this.getText(R.string.preview_print_item11));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(customView);
		builder.setPositiveButton(R.string.ok_msg, null);
		builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});

		final AlertDialog dlg = builder.create();
		dlg.show();

		// The area other than the dialog box is to be touched
		// It does not disappear.
		dlg.setCanceledOnTouchOutside(false);

		// Change the size of dialog box
		Common.setWidthOfAlertDialog(dlg);

		// After AlertDialog is built, set onClickListener.
		// Overwrite new onClickListener on onClickListener set in builder.setPositiveButton
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Validate the selected range
				if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_rangeinput) {
					// The button texts are always set from integers, so they parse. Equal from and
					// to is allowed.
					if (Integer.parseInt(btnFrom.getText().toString()) > Integer.parseInt(btnTo.getText().toString())) {
						tvError.setText(String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR2),
								SplitBasePrintPreviewActivity.this.getString(R.string.rangeinputdialog_rangeinput)
								));
						return;
					}
				} else if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_directinput) {
					final String directLabel = SplitBasePrintPreviewActivity.this.getString(R.string.rangeinputdialog_directinput);
					final String numberErrLabel = SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_ERR);
					String s = edtDirect.getText().toString().trim();

					if (s.length() == 0) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_REQUIRED_ERR),
								directLabel
								);
						tvError.setText(errMsg);
						return;
					}
					// After trimming, only digits, spaces, commas and hyphens may appear.
					if (!s.matches("^[0-9 \\,\\-]+$")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_CHAR_TYPE_ERR),
								directLabel,
								numberErrLabel
								);
						tvError.setText(errMsg);
						return;
					}
					// Rejects digits separated only by spaces, as in "1 2". Spaces are allowed
					// only next to commas or hyphens.
					if (s.matches(".*[0-9]+ +[0-9]+.*")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
								directLabel,
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
								);
						tvError.setText(errMsg);
						return;
					}
					// Rejects a number with a hyphen on both sides, as in "1-3-5" or "-3-".
					if (s.matches(".*-+ *[0-9]+ *-+.*")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
								directLabel,
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
								);
						tvError.setText(errMsg);
						return;
					}
					// Rejects two hyphens with only spaces between, as in "1--3" or "1- -3".
					if (s.matches(".*- *-.*")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
								directLabel,
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
								);
						tvError.setText(errMsg);
						return;
					}
					// Rejects input made only of separators, such as ", -", which has no page
					// number at all.
					if (s.matches("^[- ,]+$")) {
						String errMsg = String.format(
								SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
								directLabel,
								SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
								);
						tvError.setText(errMsg);
						return;
					}
					// The -1 limit keeps empty segments, so "1,2," gives ["1","2",""]. An empty
					// segment splits to one element and passes the checks below.
					String[] ss = s.split(",", -1);
					for (String part :  ss) {
						String[] ss1 = part.split("-", -1);

						// A bare hyphen segment such as " - " is rejected. An open end such as
						// "3-" or "-5" has one non-empty side and passes.
						if (ss1.length == 2 && ss1[0].trim().length() == 0 && ss1[1].trim().length() == 0) {
							String errMsg = String.format(
									SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
									directLabel,
									SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
									);
							tvError.setText(errMsg);
							return;
						}
						if (ss1.length == 2 && ss1[0].trim().length() > 0 && ss1[1].trim().length() > 0) {
							// An unparseable bound, such as one past int range, stays
							// Integer.MAX_VALUE. It then fails as a start but passes as an end, so
							// "5-99999999999" is accepted.
							int from = Integer.MAX_VALUE;
							try {
								from = Integer.parseInt(ss1[0].trim());
							} catch (Exception e) {
							}
							int to = Integer.MAX_VALUE;
							try {
								to = Integer.parseInt(ss1[1].trim());
							} catch (Exception e) {
							}
							// Equal bounds such as "3-3" are accepted. Only a descending pair such
							// as "5-2" is rejected.
							if (from > to) {
								String errMsg = String.format(
										SplitBasePrintPreviewActivity.this.getString(R.string.MSG_FORMAT_ERR),
										directLabel,
										SplitBasePrintPreviewActivity.this.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR)
										);
								tvError.setText(errMsg);
								return;
							}
						}
					}
				}
				// For direct input, the from and to button values are also kept, alongside the
				// trimmed text.
				mChoicePrintRange = rdog.getCheckedRadioButtonId();
				if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
					mPrintRangeFrom = 1;
					// "All" resets the range to 1 through the current maximum page.
					mPrintRangeTo = mPrintMaxPage;
					mPrintRangeDirect = "";
				} else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
					mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
					mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
					mPrintRangeDirect = "";
				} else {
					mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
					mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
					mPrintRangeDirect = edtDirect.getText().toString().trim();
				}
				// The dialog closes before the range summary on the preview screen is refreshed.
				dlg.dismiss();

				if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
					TextView txtRange=((TextView) findViewById(R.id.txtHanni));
					txtRange.setText(SplitBasePrintPreviewActivity.this.getString(R.string.rangeinputdialog_rangeall));
				} else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
					TextView txtRange=((TextView) findViewById(R.id.txtHanni));
					// Shown as "from-to", for example "3-7".
					txtRange.setText(mPrintRangeFrom + "-" + mPrintRangeTo);
				} else {
					TextView txtRange=((TextView) findViewById(R.id.txtHanni));
					txtRange.setText(mPrintRangeDirect);
				}
			}
		});

		// Item i in this list stands for page i+1. The pickers below use that mapping both ways.
		final String[] count_item_list = stringTableByMaxPage();

		// Popup selection of the start range
		btnFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The checked item is the current page minus one, so the list starts on the
				// present value.
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
					.setTitle(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item11))
					.setSingleChoiceItems(
							count_item_list,
							Integer.parseInt(btnFrom.getText().toString()) - 1,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							btnFrom.setText(Integer.toString(id + 1));
							dialog.cancel();
						}
					})
					.setNegativeButton(SplitBasePrintPreviewActivity.this.getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            }})
					.setNeutralButton(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item3_direct),
							new DialogInterface.OnClickListener() {
				            // The picker closes when this button is pressed, and the direct-entry
				            // dialog then opens over the range dialog.
				            public void onClick(DialogInterface dialog, int id) {
				    			final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
				    			// Two digits at most and digits only, so typed values range from 0
				    			// to 99 before clamping.
				    			editView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
				    			editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
				    			editView.setText(btnFrom.getText().toString());
				    			new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
				    			    .setView(editView)
				    				.setTitle(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item11))
				    				.setNegativeButton(SplitBasePrintPreviewActivity.this.getText(R.string.cancel_msg),
				    						new DialogInterface.OnClickListener() {
				    		            public void onClick(DialogInterface dialog, int id) {
				    		        			dialog.cancel();
				    		            }})
				    				.setPositiveButton(SplitBasePrintPreviewActivity.this.getText(R.string.ok_msg),
				    						new DialogInterface.OnClickListener() {
				    		            public void onClick(DialogInterface dialog, int id) {
				    		    			// Empty input falls back to 1. Zero becomes 1 and
				    		    			// values above the maximum are clamped, so with 20
				    		    			// pages, entering 45 gives 20.
				    		    			int page = 1;
				    		    			try {
				    		    				page = Integer.parseInt(editView.getText().toString());
				    		    				if (page == 0) page = 1;
				    		    				if (page > mPrintMaxPage) page = mPrintMaxPage;
				    		    			} catch (NumberFormatException e) {
				    		    			}
				    		    			btnFrom.setText(Integer.toString(page));
				        					dialog.cancel();
				    		            }})
				    				.show()
				    				.setCanceledOnTouchOutside(false);
				    		}
				    	})
	    		        .show()
	    		        .setCanceledOnTouchOutside(false);
			}
		});
		// Popup selection of the end range
		btnTo.setOnClickListener(new View.OnClickListener() {
			// Same flow as the start picker, applied to the end of the range.
			public void onClick(View view) {
				new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
					.setTitle(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item11))
					.setSingleChoiceItems(
							count_item_list,
							Integer.parseInt(btnTo.getText().toString()) - 1,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							btnTo.setText(Integer.toString(id + 1));
							dialog.cancel();
						}
					})
					.setNegativeButton(SplitBasePrintPreviewActivity.this.getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            }})
					.setNeutralButton(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item3_direct),
							new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				    			final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
				    			editView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
				    			editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
				    			editView.setText(btnTo.getText().toString());
				    			new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
				    			    .setView(editView)
				    				.setTitle(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item11))
				    				.setNegativeButton(SplitBasePrintPreviewActivity.this.getText(R.string.cancel_msg),
				    						new DialogInterface.OnClickListener() {
				    		            public void onClick(DialogInterface dialog, int id) {
				    		        			dialog.cancel();
				    		            }})
				    				.setPositiveButton(SplitBasePrintPreviewActivity.this.getText(R.string.ok_msg),
				    						new DialogInterface.OnClickListener() {
				    		            public void onClick(DialogInterface dialog, int id) {
				    		    			// Same fallback and clamping as for the start page.
				    		    			int page = 1;
				    		    			try {
				    		    				page = Integer.parseInt(editView.getText().toString());
				    		    				if (page == 0) page = 1;
				    		    				if (page > mPrintMaxPage) page = mPrintMaxPage;
				    		    			} catch (NumberFormatException e) {
				    		    			}
				    		    			btnTo.setText(Integer.toString(page));
				        					dialog.cancel();
				    		            }})
				    				.show()
				    				.setCanceledOnTouchOutside(false);
				    		}
				    	})
	    		        .show()
	    		        .setCanceledOnTouchOutside(false);
			}
		});
	}
}
