package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.InboxActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

/**
 * Print preview screen that keeps the print settings chosen through its dialogs. mPrintSide,
 * mColorMode and mPaperSize are indexes into the matching string tables. mMediaType, mBinding,
 * mStaple and mPunch hold string codes.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements
		View.OnClickListener {

	private PrinterData mPrinterData = null;
	private String	mPrinterPrimaryKey =  "";

	/**
	 * Number of copies, 1-based.
	 */
	private int mPrintCount = 1;
	private int mPrintSide = 0;
	private int mColorMode = 0;
	private int mPaperSize = 0;
	private String mMediaType = "DEFAULTMEDIATYPE";
	private String mBinding = "LEFTEDGE";
	private String mStaple = "STAPLENO";
	private String mPunch = "NONE";
	private int mPrintMaxPageReal = 99;
	private ArrayList<PrinterData> mPrinterList;

	File mFilePath;

	String webUrl;
	int displayID;
	boolean isUrlReceive;
	
	/**
	 * Dispatches a click by view id. Ids not listed here are ignored.
	 */
	private void onClickDetail(View v){
        switch (v.getId()) {
			case R.id.addimage:
				onClickDetailAddImage();
				break;
			case R.id.delimage:
				onClickDetailDelImage();
				break;
			case R.id.image:

				// The full preview opens only when there is at least one page.
				if ( 0 < mPrintMaxPageReal ) {
					Intent i = new Intent(this,NewSplitPrintPreviewActivity.class);
					i.setData(Uri.fromFile(mFilePath));
					startActivityForResult(i,8002);
				}
				break;
			case R.id.PrintPreview1:

				// Wi-Fi is checked first, so a missing connection is reported even when no printer
				// is chosen.
				if (!Common.checkConnectWifi(
						(WifiManager) this.getApplicationContext()
						.getSystemService(WIFI_SERVICE))) {
					Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, this);
					return ;
				}

				if (getSelectedPrinterData() == null) {
					Common.showSimpleAlertDialog(R.string.MSG_PRINT_REQ_ERR, this);
					return;
				}

				AlertDialog.Builder dialdlg = new AlertDialog.Builder(this);
				dialdlg.setMessage(getString(R.string.MSG_PRINT_CONFIRM));
				// Together with setCanceledOnTouchOutside(false) below, this means only the OK and
				// Cancel buttons can close the confirmation.
				dialdlg.setCancelable(false);

				dialdlg.setPositiveButton(getString(R.string.ok_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Auto-added printers are queried over SNMP at their IP address before
							// printing. Others skip the query.
							setAutoSwitchDefaultNetworkTrue();
							// Fetched again when OK is pressed. The null check above ran before
							// the dialog opened.
							PrinterData printer = getSelectedPrinterData();
							if (!printer.isAutoAddPrinter()) {

								notStartSNMP();
							} else {
								startSNMP(printer.getipAdd());
							}
						}
					});

				dialdlg.setNegativeButton(getString(R.string.cancel_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				dialdlg.create();
				AlertDialog mAD = dialdlg.show();
				mAD.setCanceledOnTouchOutside(false);
				break;
			case R.id.PrintPreview2:

				SharedPreferences pref = getSharedPreferences("SharpdeskM",MODE_PRIVATE);
				PrinterDataManager manager = new PrinterDataManager(pref);
				mPrinterList = manager.getInclude();
				String[] include = manager.getNameListInclude();
				// First entry opens the NFC connection dialog; the registered printers follow
				String[] includeNFC = new String[include.length + 1];
				includeNFC[0] = getString(R.string.printer_setting_message_nfc);
				for (int i=0; i<include.length; i++) {
					includeNFC[i+1] = include[i];
				}
				int checkItem = 0;
				if (mPrinterData != null) {
					// Shifted by one because entry 0 of includeNFC is the NFC item, not a printer.
					checkItem = manager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey) + 1;
				}
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.preview_print_item2))
					.setSingleChoiceItems(includeNFC,
							checkItem,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								// Both flags are combined into one bit mask passed as a single
								// extra.
								int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
								Intent intent = new Intent(SplitBasePrintPreviewActivity.this, NfcConnectionDialogActivity.class);
								intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
								startActivityForResult(intent, 9895);
								dialog.cancel();

							} else {
								// Subtracts one to skip the NFC entry, so item 1 maps to
								// mPrinterList.get(0).
								setSelectedPrinterDataByMfpList(mPrinterList.get(item - 1));
								String PrinterName = "\"" + mPrinterData.getnameWithoutPrefix() + "\"";

								setTitle(createTitleString(mPrinterData, mPrintMaxPageReal));
								Button printer = (Button)findViewById(R.id.PrintPreview2);
								printer.setText(PrinterName);
								// The printer changed, so the previous session is cancelled before
								// capabilities are updated for the new one.
								cancelLastThreadSession();
								dialog.cancel();

								updatePrinterDataByMfpCapable();
								
							}
						}
					}).setNegativeButton(getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show().setCanceledOnTouchOutside(false);

				break;
			case R.id.PrintPreview3:

				final String[] mItems = stringTableByNumber();
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.preview_print_item3))
					.setSingleChoiceItems(mItems,
							mPrintCount - 1,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							TextView printSheet = (TextView)findViewById(R.id.txtBusuu);
							mPrintCount = item + 1;
							String strBusuu =
									String.format(getString(R.string.preview_print_item3_replace),
											mPrintCount);
							printSheet.setText(strBusuu);
							dialog.cancel();
						}
					}).setNegativeButton(getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNeutralButton(getText(R.string.preview_print_item3_direct),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Direct input of the number of copies (up to two digits)
							final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
							editView.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2)});
							editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
							editView.setText(Integer.toString(mPrintCount));
							new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
							.setView(editView)
							.setTitle(
									SplitBasePrintPreviewActivity.this
									.getText(R.string.preview_print_item3))
							.setNegativeButton(
									SplitBasePrintPreviewActivity.this
									.getText(R.string.cancel_msg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									})
							.setPositiveButton(SplitBasePrintPreviewActivity.this
									.getText(R.string.ok_msg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											try {
												// The length filter and digit-only key listener
												// limit the input to 0–99. Zero, and empty text that
												// fails to parse, both fall back to one copy.
												mPrintCount = Integer.parseInt(editView.getText().toString());
												if ( mPrintCount == 0 ) {
													mPrintCount = 1;
												}
											} catch (NumberFormatException e) {
												mPrintCount = 1;
											}
											((TextView)findViewById(R.id.txtBusuu))
											.setText(
													String.format(
														getString(R.string.preview_print_item3_replace),
														mPrintCount));
											dialog.cancel();
										}
									}).show().setCanceledOnTouchOutside(false);
						}
					}).show().setCanceledOnTouchOutside(false);
				break;
			case R.id.PrintPreview4:

				final String[] pItems = stringTableBySide();
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.preview_print_item4))
					.setSingleChoiceItems(pItems, mPrintSide,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							TextView printSheet = (TextView)findViewById(R.id.txtRyoumenKatamen);

							mPrintSide = item;

							printSheet.setText(stringTableBySide()[mPrintSide]);
							// The binding list may differ with the new side setting. A binding
							// with no index there is replaced by the first entry.
							if (getBindingIndex() == -1) {
								mBinding = stringTableByBindingPJL()[0];
							}
							dialog.dismiss();
						}
					}).setNegativeButton(getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show().setCanceledOnTouchOutside(false);
				break;
			case R.id.PrintPreview8:

				// For e-mail the "auto" color mode is not offered, so the list starts at index 1
				final int offset;
				final String[] cItems;
				if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal()){
					offset = 1;
					cItems = stringTableByColorModeNoAuto();
				} else {
					offset = 0;
					cItems = stringTableByColorMode();
				}
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.preview_print_item8))
					.setSingleChoiceItems(cItems, mColorMode - offset, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Converts back to a full-table index, e.g. the e-mail list's item 0
							// becomes mColorMode 1. The label then reads the full table with that
							// index.
							mColorMode = item + offset;
							((TextView)findViewById(R.id.txtColorMode)).
								setText(stringTableByColorMode()[mColorMode]);
							dialog.dismiss();
						}
					}).setNegativeButton(getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show().setCanceledOnTouchOutside(false);
				break;
			case R.id.PrintPreview9:

				final String[] pageItems = stringTableByPaperSize();
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.preview_print_item9))
					.setSingleChoiceItems(pageItems, mPaperSize, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							// Each check below rejects the new paper size when a current duplex,
							// staple or punch setting cannot be used with it. The dialog then
							// closes and mPaperSize keeps its old value.
							if(!isEnabledSideByPaperSize(item)){
								if(mPrintSide != 0){
									Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
										SplitBasePrintPreviewActivity.this);
									dialog.dismiss();
									return ;
								}
							}
							if(!isEnabledStaple12ByPaperSize(item)){
								if("STAPLELEFT".equals(mStaple) || "STAPLEBOTH".equals(mStaple)){
									Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
										SplitBasePrintPreviewActivity.this);
									dialog.dismiss();
									return ;
								}
							}
							if(!isEnabledStaplelessByPaperSize(item)){
								if("STAPLELESS".equals(mStaple)){
									Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
										SplitBasePrintPreviewActivity.this);
									dialog.dismiss();
									return ;
								}
							}
							if(!isEnabledPunchByPaperSize(item)){
								if(!"NONE".equals(mPunch)){
									Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
										SplitBasePrintPreviewActivity.this);
									dialog.dismiss();
									return ;
								}
							}

							// Assigned only after every combination check has passed.
							mPaperSize = item;
							TextView printSheet = (TextView)findViewById(R.id.txtYoushiSize);
							printSheet.setText(stringTableByPaperSize()[mPaperSize]);
							// Envelope and postcard sizes force their own media type. Otherwise
							// the type is reset to the default only when the current one has no
							// index for the new size. The label is refreshed only when the type
							// changed.
							boolean changedMediaType = true;
							if (isEnvelope(mPaperSize)) {
								mMediaType= "ENVELOPE";
							} else if (isPostCard(mPaperSize)) {
								mMediaType= "POSTCARD";
							} else if (getMediaTypeIndex() == -1) {
								mMediaType= "DEFAULTMEDIATYPE";
							} else {
								changedMediaType = false;
							}
							if (changedMediaType) {
								((TextView)findViewById(R.id.txtMediaType)).
								setText(getMediaTypeDisplayValue());
							}

							// Runs after mPaperSize is assigned, so the duplex row's enabled state
							// follows the new size.
							findViewById(R.id.PrintPreview4).setEnabled(
									isEnabledSide() );
							((TextView)findViewById(R.id.txtRyoumenKatamen)).
								setEnabled(isEnabledSide());
							findViewById(R.id.txtPreviewItem4LowerArrow).
								setEnabled(isEnabledSide() );

							dialog.dismiss();
						}
					}).setNegativeButton(getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show().setCanceledOnTouchOutside(false);
				break;
			case R.id.PrintPreview11:
				onClickDetailRange();
				break;
			case R.id.PrintPreview12:

				Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivityForResult(i, 9500);
				break;
			case R.id.PrintPreview13:
				onClickDetailRetention();
				break;
			case R.id.PrintPreview14:
				onClickDetailNup();
				break;
			case R.id.PrintPreview15:

				onClickDetailMediaType();

				break;
			case R.id.PrintPreview16:
				onClickDetailPrintRelease();
				break;
            case R.id.PrintPreview18:
                onClickDetailCompletion();
                break;

		}
	}


	/**
	 * Adds pages from the web or e-mail source, depending on displayID. Any other displayID does
	 * nothing.
	 */
	void onClickDetailAddImage(){
		String mFilePathName = null;

		if (displayID == Common.DISPLAYID_TYPE.WEB.ordinal()) {
			Intent intent = new Intent(this,
					WebViewActivity.class);
			intent.setData(Uri.parse(webUrl));
			// ADDFILEPATH is the folder of the current file, ending in "/", or null when there is
			// no file yet.
			if (mFilePath != null) {
				mFilePathName = mFilePath.getParent();
				if (!mFilePathName.endsWith("/")) {
					mFilePathName += "/";
				}
			}

			intent.putExtra("ADDFILEPATH", mFilePathName);
			// True when there are no pages yet, so the added content starts a new document.
			intent.putExtra("NEWADDFLG", mPrintMaxPageReal <= 0);
			intent.putExtra("URLRECEIVE", isUrlReceive);
			startActivityForResult(intent, 9996);


		} else if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal()) {
			Intent intent = new Intent(this,
					InboxActivity.class);
			if (mFilePath != null) {
				mFilePathName = mFilePath.getParent();
				if (!mFilePathName.endsWith("/")) {
					mFilePathName += "/";
				}
			}
			intent.putExtra("ADDFILEPATH", mFilePathName);
			intent.putExtra("NEWADDFLG", mPrintMaxPageReal <= 0);
			startActivityForResult(intent, 9997);
		}
	}
	/**
	 * Opens page deletion for the current file. The result returns with request code 9998.
	 */
	private void onClickDetailDelImage() {
		Intent intent = new Intent(this,
				SplitDeleteImageActivity.class);
		intent.setData(Uri.fromFile(mFilePath));
		startActivityForResult(intent, 9998);

	}
}
