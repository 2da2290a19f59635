/*
 * Lets the user edit the output-format settings of a remote scan: color mode, file format, compact
 * PDF type, color compression ratio, monochrome compression, pages per file, PDF encryption and
 * OCR options. onCreate reads the current values from the RemoteScanSession singleton. It then
 * calls a chain of build methods, each of which turns the device's capable options into a pair of
 * parallel key and display-name arrays, picks an index for the requested key and updates a
 * button's text, visibility and enabled state. Later build methods read the indexes set by earlier
 * ones, so buildFileFormatUI runs first, buildHighCompressionPdfType before buildCompressionRatio
 * and buildEncryptPdf, and buildOCRLanguage before buildOCROutputFont. The finish button writes
 * the selected keys back to the session and returns RESULT_OK; the cancel and back keys return
 * RESULT_CANCELED.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OCROutputFontOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanIntegerTypeOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanListTypeOptions;

/**
 * Acts as the click listener for every button registered in onCreate and as the checked-change
 * listener for the page-split, encryption and OCR checkboxes. Each selection dialog writes an
 * index field and then calls the build methods whose lists or visibility depend on that choice.
 */
public class RemoteScanFormatPropertyActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Selected positions into the matching values and display-name arrays. They are -1 until their
	 * build method runs. Each build method resets its index to -1 and then falls back to 0 when
	 * the requested key is not offered; the compression ratio tries "middle" before 0.
	 */
	private int idxCompressionRatio = -1;
	private int idxCompression = -1;
	private int idxFileFormatUI = -1;
	private int idxHighCompressionPdfType = -1;
	private int idxOCRLanguage = -1;
	private int idxOCROutputFont = -1;
	private int idxOCRAccuracy = -1;
	/**
	 * One-based page count chosen for each output file, or 0 when the requested count is outside 1
	 * to the device maximum. The page-count dialog marks entry cntPagesPerFile - 1 as checked, so
	 * 0 leaves no entry checked.
	 */
	private int cntPagesPerFile = 0;
	/**
	 * File format remembered for monochrome scans, while fileFormatColorUI holds the one for color
	 * scans. Switching the color radio rebuilds the format list from the matching field, and the
	 * finish button saves both to the session.
	 */
	private String fileFormatUI = null;
	private String fileFormatColorUI = null;
	/**
	 * Labels shown in the selection dialogs, kept index-aligned with the key arrays below.
	 */
	private String[] compressionRatioDisplayNames = null;
	private String[] compressionDisplayNames = null;
	private String[] fileFormatUIDisplayNames = null;
	private String[] highCompressionPdfTypeDisplayNames = null;
	private String[] pagesPerFileDisplayNames = null;

	private String[] ocrLanguageDisplayNames = null;
	private String[] ocrOutputFontDisplayNames = null;
	private String[] ocrAccuracyDisplayNames = null;

	/**
	 * Option keys at the same indexes as the display names; these keys are what the finish button
	 * writes to the session.
	 */
	private String[] compressionRatioValues = null;
	private String[] compressionValues = null;
	private String[] fileFormatUIValues = null;
	private String[] highCompressionPdfTypeValues = null;

	private String[] ocrLanguageValues = null;
	private String[] ocrOutputFontValues = null;
	private String[] ocrAccuracyValues = null;

	/**
	 * Builds the whole screen from the session state. It returns early through finish when the
	 * session has no device options, because every build method reads those options.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.remotescanformatproperty);
		setTitle(getString(R.string.remotescanstart_item6));

		findViewById(R.id.remotescanstart_formatcancel).setOnClickListener(this);
		findViewById(R.id.remotescanstart_formatfinish).setOnClickListener(this);
		// The preferences profile only decides whether the cancel and finish buttons carry text
		// labels.
		SharedPreferences preferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

		ProfileData profileManager = new ProfileData(preferences, getString(R.string.profilesearch1st));
		boolean showButtonName = profileManager.getshowButtonName();
		// When labels are hidden, the button text is cleared and a fixed height of 50 is set
		// instead.
		if(showButtonName) {
			((Button)findViewById(R.id.remotescanstart_formatcancel)).setText(R.string.remotescanstart_cancel);
			((Button)findViewById(R.id.remotescanstart_formatfinish)).setText(R.string.remotescanstart_finish);
		} else {
			((Button)findViewById(R.id.remotescanstart_formatcancel)).setText("");
			((Button)findViewById(R.id.remotescanstart_formatfinish)).setText("");
			((Button)findViewById(R.id.remotescanstart_formatcancel)).setHeight(50);
			((Button)findViewById(R.id.remotescanstart_formatfinish)).setHeight(50);
		}
		
		// No setResult call comes before this finish, so the caller receives the Activity default
		// result, RESULT_CANCELED.
		RemoteScanSession session = RemoteScanSession.getInstance();
		if (session.getOptions() == null) {
			finish();
			return;
		}

		// The radio is checked before its listener is attached. At this point the key arrays are
		// still null, so the listener body would fail on the first array index if it ran now.
		if ("monochrome".equals(session.getFormatColorUI())) {
			((RadioGroup)findViewById(R.id.remotescanstart_colorgroup)).check(R.id.remotescanstart_colorwhiteblack);
		} else {
			((RadioGroup)findViewById(R.id.remotescanstart_colorgroup)).check(R.id.remotescanstart_colorcolor);
		}

		((RadioGroup)findViewById(R.id.remotescanstart_colorgroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A color change swaps which compression group is shown and rebuilds the format
				// list from that color's remembered format. Color offers jpeg while monochrome
				// does not, so the list itself can differ.
				if (checkedId == R.id.remotescanstart_colorcolor) {
					findViewById(R.id.remotescanstart_picturecompressionratiogroup).setVisibility(View.VISIBLE);
					findViewById(R.id.remotescanstart_monochromecompressionformatgroup).setVisibility(View.GONE);
					buildFileFormatUI(fileFormatColorUI);
				} else {
					findViewById(R.id.remotescanstart_picturecompressionratiogroup).setVisibility(View.GONE);
					findViewById(R.id.remotescanstart_monochromecompressionformatgroup).setVisibility(View.VISIBLE);
					buildFileFormatUI(fileFormatUI);
				}
				// Each dependent setting is rebuilt from its current key. A key that the new
				// format still offers stays selected; otherwise the builder falls back to its
				// default. This order is the one the builders need, because each one reads indexes
				// set by the earlier ones.
				buildHighCompressionPdfType(highCompressionPdfTypeValues[idxHighCompressionPdfType]);
				buildCompressionRatio(compressionRatioValues[idxCompressionRatio]);
				buildCompression(compressionValues[idxCompression]);
				buildPagesPerFile(cntPagesPerFile, ((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).isChecked());
				buildEncryptPdf();
				buildUseOCR();
				buildOCRLanguage();
				buildOCROutputFont();
				buildCorrectImageRotation();
				buildExtractFileName();
				buildOCRAccuracy();
				// The view is made focusable first because requestFocus has no effect on a view
				// that cannot take focus.
				findViewById(R.id.remotescanstart_colortitle).setFocusable(true);
				findViewById(R.id.remotescanstart_colortitle).setFocusableInTouchMode(true);
				findViewById(R.id.remotescanstart_colortitle).requestFocus();
			}
		});

		// All eight selection buttons route to onClick, which shows the matching single-choice
		// dialog.
		findViewById(R.id.remotescanstart_fileformat).setOnClickListener(this);
		findViewById(R.id.remotescanstart_highcompressionpdftype).setOnClickListener(this);
		findViewById(R.id.remotescanstart_picturecompressionratio).setOnClickListener(this);
		findViewById(R.id.remotescanstart_monochromecompressionformat).setOnClickListener(this);
		findViewById(R.id.remotescanstart_numberofpages).setOnClickListener(this);
		findViewById(R.id.remotescanstart_ocrlanguage).setOnClickListener(this);
		findViewById(R.id.remotescanstart_ocroutputfont).setOnClickListener(this);
		findViewById(R.id.remotescanstart_ocraccuracy).setOnClickListener(this);

		RadioGroup colorGroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);
		// Both remembered formats are loaded before the first build, so buildFileFormatUI can
		// overwrite them when the saved key is no longer offered.
		fileFormatUI = session.getFileFormatUI();
		fileFormatColorUI = session.getFileFormatColorUI();

		// The radio state set above chooses which remembered format seeds the list.
		if (colorGroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor) {
			buildFileFormatUI(fileFormatColorUI);
		} else {
			buildFileFormatUI(fileFormatUI);
		}
		// Initial build in dependency order, seeded with the session's stored keys instead of
		// current indexes, since no index exists yet.
		buildHighCompressionPdfType(session.getHighCompressionPdfTypeUI());
		buildCompressionRatio(session.getCompressionRatioUI());
		buildCompression(session.getCompressionUI());
		buildPagesPerFile(session.getPagesPerFile(), session.getEveryPageFile());
		buildEncryptPdf(session.getPdfPassword(), session.getIsEncrypt());
		// The OCR checkbox is set from the session before buildUseOCR, which may then force it
		// checked for formats that require OCR.
		setCheckedByString(R.id.remotescanstart_useocr, session.getUseOCR());
		buildUseOCR();
		buildOCRLanguage(session.getOCRLanguage());
		buildOCROutputFont(session.getOCROutputFont());
		setCheckedByString(R.id.remotescanstart_correctimagerotation, session.getCorrectImageRotation());
		buildCorrectImageRotation();
		setCheckedByString(R.id.remotescanstart_extractfilename, session.getExtractFileName());
		buildExtractFileName();
		// After this last build the three checkbox listeners are attached, so setChecked calls
		// made during the builds above never reach onCheckedChanged.
		buildOCRAccuracy(session.getOCRAccuracy());
		((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.remotescanstart_useocr)).setOnCheckedChangeListener(this);
		// Focus goes to the color title at the end of onCreate, the same way it does after each
		// color change.
		findViewById(R.id.remotescanstart_colortitle).setFocusable(true);
		findViewById(R.id.remotescanstart_colortitle).setFocusableInTouchMode(true);
		findViewById(R.id.remotescanstart_colortitle).requestFocus();

	}

	/**
	 * Checks the box only for the exact string "true". A null, empty, "false" or "TRUE" value
	 * leaves it unchecked.
	 */
	private void setCheckedByString(int id, String value) {
		((CheckBox)findViewById(id)).setChecked("true".equals(value));
	}

	/**
	 * Decides whether the OCR checkbox is shown and whether the user may change it. It reads the
	 * current file format, so it must run after buildFileFormatUI.
	 */
	private void buildUseOCR() {
		RemoteScanSession session = RemoteScanSession.getInstance();
		Map<String, String> capableOptions = session.getOptions().getUseOCROption().getCapableOptions();
		// For pdfa_1a and the three office formats, OCR is forced on and the checkbox is locked.
		// Once listeners are attached, forcing the check fires onCheckedChanged, which rebuilds
		// the OCR sub-rows.
		boolean useOCREnable = true;
		if ("pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI])
			|| "docx".equals(fileFormatUIValues[idxFileFormatUI])
			|| "xlsx".equals(fileFormatUIValues[idxFileFormatUI])
			|| "pptx".equals(fileFormatUIValues[idxFileFormatUI])) {
			((CheckBox)findViewById(R.id.remotescanstart_useocr)).setChecked(true);
			useOCREnable = false;
		}
		findViewById(R.id.remotescanstart_useocr).setEnabled(useOCREnable);
		// Example: if the device offers OCR options and the format is pdf with no multi_crop mode
		// or long original, the group is shown. Choosing tiff, or setting the original size to
		// "long", hides it.
		if (capableOptions.size() > 0
				&& !"tiff".equals(fileFormatUIValues[idxFileFormatUI])
				&& !"jpeg".equals(fileFormatUIValues[idxFileFormatUI])
				&& !"multi_crop".equals(session.getSpecialMode())
				&& !"long".equals(session.getOriginalSize())) {
			findViewById(R.id.remotescanstart_useocrgroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_useocrgroup).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns "" for an empty list so that callers never index an empty array, even though
	 * idxOCRLanguage is then 0.
	 */
	private String getSelectedOCRLanguage() {
		return ocrLanguageValues.length > 0 ? ocrLanguageValues[idxOCRLanguage] : "";
	}

	private void buildOCRLanguage() {
		buildOCRLanguage(getSelectedOCRLanguage());
	}

	/**
	 * Keys appear in the map's iteration order. Example: for keys a, b, c, a request for "b"
	 * selects index 1, while an unknown key selects index 0. Only a null or empty request is
	 * replaced by the device default key.
	 */
	private void buildOCRLanguage(String language) {
		RemoteScanListTypeOptions ocrLanguageOption = RemoteScanSession.getInstance().getOptions().getOCRLanguageOption();
		Map<String, String> ocrLanguages = ocrLanguageOption.getCapableOptions();
		if (language == null || language.length() == 0) {
			language = ocrLanguageOption.getDefaultKey();
		}
		ocrLanguageDisplayNames = new String[ocrLanguages.size()];
		ocrLanguageValues = new String[ocrLanguages.size()];
		int idx = -1;
		// The index is reset before the scan so that a match from an earlier list cannot survive
		// into the new one.
		this.idxOCRLanguage = idx;
		for (Map.Entry<String, String> entry : ocrLanguages.entrySet()) {
			idx++;
			ocrLanguageValues[idx] = entry.getKey();
			ocrLanguageDisplayNames[idx] = entry.getValue();
			if (entry.getKey().equals(language)) {
				this.idxOCRLanguage = idx;
			}
		}
		if (this.idxOCRLanguage == -1) {
			this.idxOCRLanguage = 0;
		}
		String displayName = "";
		boolean enabled = ((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked();
		// With no languages, the index is still 0, but the button gets an empty label and stays
		// disabled whatever the OCR checkbox says.
		if (ocrLanguageDisplayNames.length > 0) {
			displayName = ocrLanguageDisplayNames[idxOCRLanguage];
		} else {
			enabled = false;
		}
		((Button)findViewById(R.id.remotescanstart_ocrlanguage)).setText(displayName);
		if (ocrLanguages.size() > 0) {
			findViewById(R.id.remotescanstart_ocrlanguagetop).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_ocrlanguagetop).setVisibility(View.GONE);
		}
		findViewById(R.id.remotescanstart_ocrlanguage).setEnabled(enabled);
		findViewById(R.id.remotescanstart_ocrlanguage_lower_arrow).setEnabled(enabled);
	}

	private String getSelectedOCROutputFont() {
		return ocrOutputFontValues.length > 0 ? ocrOutputFontValues[idxOCROutputFont] : "";
	}

	private void buildOCROutputFont() {
		buildOCROutputFont(getSelectedOCROutputFont());
	}

	/**
	 * The font list depends on the language, so this must run after buildOCRLanguage. When rebuilt
	 * with an existing font key, that key is kept only if the new language offers it; otherwise
	 * the first entry is chosen and the language default is not consulted.
	 */
	private void buildOCROutputFont(String outputFont) {
		OCROutputFontOption ocrOutputFontOption = RemoteScanSession.getInstance().getOptions().getOCROutputFontOption();
		Map<String, String> ocrOutputFonts = ocrOutputFontOption.getCapableOptionsByLang(getSelectedOCRLanguage());
		// The per-language default is used only when the incoming font is null or empty. That
		// happens on the first build with no saved font, or when the previous font list was empty.
		if (outputFont == null || outputFont.length() == 0) {
			outputFont = ocrOutputFontOption.getDefaultKeyByLang(getSelectedOCRLanguage());
		}
		ocrOutputFontDisplayNames = new String[ocrOutputFonts.size()];
		ocrOutputFontValues = new String[ocrOutputFonts.size()];
		int idx = -1;
		this.idxOCROutputFont = idx;
		for (Map.Entry<String, String> entry : ocrOutputFonts.entrySet()) {
			idx++;
			ocrOutputFontValues[idx] = entry.getKey();
			ocrOutputFontDisplayNames[idx] = entry.getValue();
			if (entry.getKey().equals(outputFont)) {
				this.idxOCROutputFont = idx;
			}
		}
		if (this.idxOCROutputFont == -1) {
			this.idxOCROutputFont = 0;
		}
		String displayName = "";
		boolean enabled = ((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked();
		if (ocrOutputFontDisplayNames.length > 0) {
			displayName = ocrOutputFontDisplayNames[idxOCROutputFont];
		} else {
			enabled = false;
		}
		((Button)findViewById(R.id.remotescanstart_ocroutputfont)).setText(displayName);
		if (ocrOutputFonts.size() > 0) {
			findViewById(R.id.remotescanstart_ocroutputfonttop).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_ocroutputfonttop).setVisibility(View.GONE);
		}
		findViewById(R.id.remotescanstart_ocroutputfont).setEnabled(enabled);
		findViewById(R.id.remotescanstart_ocroutputfont_lower_arrow).setEnabled(enabled);
	}

	/**
	 * Shows the rotation-correction row when the device offers the option. The checkbox is enabled
	 * only while OCR is checked, and its checked state is left unchanged.
	 */
	private void buildCorrectImageRotation() {
		Map<String, String> capableOptions = RemoteScanSession.getInstance().getOptions().getCorrectImageRotationOption().getCapableOptions();
		if (capableOptions.size() > 0) {
			findViewById(R.id.remotescanstart_correctimagerotationtop).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_correctimagerotationtop).setVisibility(View.GONE);
		}
		findViewById(R.id.remotescanstart_correctimagerotation).setEnabled(((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked());
	}

	/**
	 * Works like buildCorrectImageRotation for the file-name extraction row: visibility comes from
	 * the device options, and the enabled state follows the OCR checkbox.
	 */
	private void buildExtractFileName() {
		Map<String, String> capableOptions = RemoteScanSession.getInstance().getOptions().getExtractFileNameOption().getCapableOptions();
		if (capableOptions.size() > 0) {
			findViewById(R.id.remotescanstart_extractfilenametop).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_extractfilenametop).setVisibility(View.GONE);
		}
		findViewById(R.id.remotescanstart_extractfilename).setEnabled(((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked());
	}

	private String getSelectedOCRAccuracy() {
		return ocrAccuracyValues.length > 0 ? ocrAccuracyValues[idxOCRAccuracy] : "";
	}

	private void buildOCRAccuracy() {
		buildOCRAccuracy(getSelectedOCRAccuracy());
	}

	/**
	 * Unlike the language and font lists, there is no device default here: a null, empty or
	 * unknown accuracy key selects the first entry.
	 */
	private void buildOCRAccuracy(String accuracy) {
		Map<String, String> ocrAccuracies = RemoteScanSession.getInstance().getOptions().getOCRAccuracyOption().getCapableOptions();
		ocrAccuracyDisplayNames = new String[ocrAccuracies.size()];
		ocrAccuracyValues = new String[ocrAccuracies.size()];
		int idx = -1;
		this.idxOCRAccuracy = idx;
		for (Map.Entry<String, String> entry : ocrAccuracies.entrySet()) {
			idx++;
			ocrAccuracyValues[idx] = entry.getKey();
			ocrAccuracyDisplayNames[idx] = entry.getValue();
			if (entry.getKey().equals(accuracy)) {
				this.idxOCRAccuracy = idx;
			}
		}
		if (this.idxOCRAccuracy == -1) {
			this.idxOCRAccuracy = 0;
		}
		String displayName = "";
		boolean enabled = ((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked();
		if (ocrAccuracyDisplayNames.length > 0) {
			displayName = ocrAccuracyDisplayNames[idxOCRAccuracy];
		} else {
			enabled = false;
		}
		((Button)findViewById(R.id.remotescanstart_ocraccuracy)).setText(displayName);
		if (ocrAccuracies.size() > 0) {
			findViewById(R.id.remotescanstart_ocraccuracytop).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_ocraccuracytop).setVisibility(View.GONE);
		}
		findViewById(R.id.remotescanstart_ocraccuracy).setEnabled(enabled);
		findViewById(R.id.remotescanstart_ocraccuracy_lower_arrow).setEnabled(enabled);
	}

	/**
	 * Builds the entries 1 through the device maximum. Example: with a maximum of 99, a request
	 * for 5 gives cntPagesPerFile 5, while a request for 0 or 150 leaves it 0 and the button shows
	 * 1.
	 */
	private void buildPagesPerFile(int pagesPerFile, boolean everyPageFile) {
		RemoteScanSession session = RemoteScanSession.getInstance();
		RemoteScanIntegerTypeOptions pagesPerFileOption = session.getOptions().getPagesPerFileOption();
		pagesPerFileDisplayNames = new String[pagesPerFileOption.getMaximumValue()];
		int[] pagesPerFileValues = new int[pagesPerFileOption.getMaximumValue()];
		cntPagesPerFile = 0;
		// Display names are the numbers themselves, so entry i - 1 reads as i.
		for (int i = 1; i <= pagesPerFileOption.getMaximumValue(); i++) {
			pagesPerFileValues[i - 1] = i;
			pagesPerFileDisplayNames[i - 1] = Integer.toString(i);
			if (i == pagesPerFile) {
				cntPagesPerFile = i;
			}
		}
		((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).setChecked(everyPageFile);
		// In multi_crop mode the checkbox and count button are both disabled. Otherwise the count
		// button is enabled only while splitting by pages is checked.
		if("multi_crop".equals(session.getSpecialMode())) {
			findViewById(R.id.remotescanstart_everypagefile).setEnabled(false);
			findViewById(R.id.remotescanstart_numberofpages).setEnabled(false);
			findViewById(R.id.remotescanstart_numberofpages_lower_arrow).setEnabled(false);
		} else {
			findViewById(R.id.remotescanstart_everypagefile).setEnabled(true);
			findViewById(R.id.remotescanstart_numberofpages).setEnabled(everyPageFile);
			findViewById(R.id.remotescanstart_numberofpages_lower_arrow).setEnabled(everyPageFile);
		}
		// A 0 count has no matching entry, so the label shows 1, the same value the finish button
		// saves in that case.
		if (cntPagesPerFile == 0) {
			((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), 1));
		} else {
			((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), pagesPerFileDisplayNames[cntPagesPerFile - 1]));
		}
		// JPEG output hides the whole pages-per-file group.
		if (!"jpeg".equals(fileFormatUIValues[idxFileFormatUI])) {
			findViewById(R.id.remotescanstart_pagesperfilegroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_pagesperfilegroup).setVisibility(View.GONE);
		}
	}

	/**
	 * Recomputes the encryption group's visibility while keeping the password typed so far and the
	 * current checkbox state.
	 */
	private void buildEncryptPdf() {
		buildEncryptPdf(((EditText)findViewById(R.id.remotescanstart_encryptpdfpassword)).getText().toString(),
				((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).isChecked());
	}

	/**
	 * Shown only for pdf, when the device offers the encrypted variant of the chosen combination.
	 * The variants are: none and a non-priority_black ratio needs encrypt_pdf; none and
	 * priority_black needs encrypt_priority_black_pdf; compact needs encrypt_compact_pdf;
	 * compact_ultra_fine needs encrypt_compact_pdf_ultra_fine. It reads the ratio index, so it
	 * must run after buildCompressionRatio.
	 */
	private void buildEncryptPdf(String password, boolean isEncrypt) {
		if (("pdf".equals(fileFormatUIValues[idxFileFormatUI])
				&& ("none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType])
						&& !"priority_black".equals(compressionRatioValues[idxCompressionRatio])
						&& isEncryptPdfSupport()
					|| "none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType])
						&& "priority_black".equals(compressionRatioValues[idxCompressionRatio])
						&& isEncryptPriorityBlackPdfSupport()
					|| "compact".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType])
					&& isEncryptCompactPdfSupport()
				|| "compact_ultra_fine".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType])
					&& isEncryptCompactPdfUltraFineSupport())))
				{
			findViewById(R.id.remotescanstart_encryptpdfgroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_encryptpdfgroup).setVisibility(View.GONE);
		}

		((EditText)findViewById(R.id.remotescanstart_encryptpdfpassword)).setText(password);

		// The password field is put back and its enabled state is passed to
		// Common.setEditTextEnabled along with the input method manager. The checkbox is then set
		// to match.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		Common.setEditTextEnabled((EditText)findViewById(R.id.remotescanstart_encryptpdfpassword), isEncrypt, imm);
		((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).setChecked(isEncrypt);
	}

	/**
	 * Builds the monochrome compression list from the device options after taking "jpeg" out of
	 * that map. It is shown only for monochrome scans whose format is not docx, xlsx or pptx.
	 */
	private void buildCompression(String compression) {
		RadioGroup colorGroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);
		RemoteScanSession session = RemoteScanSession.getInstance();
		Map<String, String> compressions = session.getOptions().getCompressionOption().getCapableOptions();

		// With "jpeg" removed, an incoming "jpeg" key never matches and falls back to the first
		// remaining entry.
		if (compressions.containsKey("jpeg")) {
			compressions.remove("jpeg");
		}

		compressionDisplayNames = new String[compressions.size()];
		compressionValues = new String[compressions.size()];

		int idx = -1;
		idxCompression = idx;
		for (Map.Entry<String, String> entry : compressions.entrySet()) {
			idx++;
			compressionValues[idx] = entry.getKey();
			compressionDisplayNames[idx] = entry.getValue();
			if (entry.getKey().equals(compression)) {
				idxCompression = idx;
			}
		}
		if (idxCompression == -1) { idxCompression = 0; }

		((Button)findViewById(R.id.remotescanstart_monochromecompressionformat)).setText(compressionDisplayNames[idxCompression]);
		// The visibility test reads the file format index, so this must follow buildFileFormatUI.
		if (colorGroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorwhiteblack
				&& !"docx".equals(fileFormatUIValues[idxFileFormatUI])
				&& !"xlsx".equals(fileFormatUIValues[idxFileFormatUI])
				&& !"pptx".equals(fileFormatUIValues[idxFileFormatUI])) {
			findViewById(R.id.remotescanstart_monochromecompressionformatgroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_monochromecompressionformatgroup).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the color compression ratio list. It needs the compact PDF index, so it runs after
	 * buildHighCompressionPdfType.
	 */
	private void buildCompressionRatio(String comperssionRatio) {
		RadioGroup colorGroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);
		RemoteScanSession session = RemoteScanSession.getInstance();
		Map<String, String> compressionRatios = session.getOptions().getCompressionRatioOption().getCapableOptions();

		// "priority_black" is added only when no compact type is selected, the format is pdf, pdfa
		// or pdfa_1a with matching device support, and the mode is not multi_crop.
		if ("none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType])
				&& (("pdf".equals(fileFormatUIValues[idxFileFormatUI])
						&& isPriorityBlackPdfSupport())
				|| ("pdfa".equals(fileFormatUIValues[idxFileFormatUI])
						&& isPriorityBlackPdfaSupport())
				|| ("pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI])
						&& isPriorityBlackPdfa1aSupport()))
				&& !"multi_crop".equals(session.getSpecialMode())) {
			compressionRatios.put("priority_black", getString(R.string.remotescanstart_priority_black));
		}

		compressionRatioDisplayNames = new String[compressionRatios.size()];
		compressionRatioValues = new String[compressionRatios.size()];

		int idx = -1;
		idxCompressionRatio = idx;
		for (Map.Entry<String, String> entry : compressionRatios.entrySet()) {
			idx++;
			compressionRatioValues[idx] = entry.getKey();
			compressionRatioDisplayNames[idx] = entry.getValue();
			if (entry.getKey().equals(comperssionRatio)) {
				idxCompressionRatio = idx;
			}
		}

		// Fallback when the requested ratio is gone. Example: "priority_black" was selected, then
		// compact is chosen, so the key is no longer offered; "middle" is selected if the device
		// lists it, otherwise the first entry.
		if (idxCompressionRatio == -1) {
			idx = -1;
			for (Map.Entry<String, String> entry : compressionRatios.entrySet()) {
				idx++;
				if (entry.getKey().equals("middle")) {
					idxCompressionRatio = idx;
					break;
				}
			}
			if (idxCompressionRatio == -1) {
				idxCompressionRatio = 0;
			}
		}
		((Button)findViewById(R.id.remotescanstart_picturecompressionratio)).setText(compressionRatioDisplayNames[idxCompressionRatio]);
		// Shown only for color scans, and for PDF formats only while no compact type is selected,
		// since the ratio applies to tiff, jpeg, office formats and plain PDF output.
		if (colorGroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor
				&& ("tiff".equals(fileFormatUIValues[idxFileFormatUI])
				|| "jpeg".equals(fileFormatUIValues[idxFileFormatUI])
				|| "docx".equals(fileFormatUIValues[idxFileFormatUI])
				|| "xlsx".equals(fileFormatUIValues[idxFileFormatUI])
				|| "pptx".equals(fileFormatUIValues[idxFileFormatUI])
				|| ("pdf".equals(fileFormatUIValues[idxFileFormatUI])
						&& ("none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType])))
				|| ("pdfa".equals(fileFormatUIValues[idxFileFormatUI])
						&& ("none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType])))
				|| ("pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI])
						&& ("none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType]))))) {
			findViewById(R.id.remotescanstart_picturecompressionratiogroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_picturecompressionratiogroup).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the compact PDF list, always starting with "none". It is shown only for color scans
	 * in pdf, pdfa or pdfa_1a outside multi_crop mode.
	 */
	private void buildHighCompressionPdfType(String highCompressionPdfType) {
		RemoteScanSession session = RemoteScanSession.getInstance();
		RadioGroup colorGroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);
		// A LinkedHashMap keeps insertion order, so "none" is always entry 0 and the dialog lists
		// none, compact, compact_ultra_fine.
		Map<String, String> highCompressionPdfTypes = new LinkedHashMap<String, String>();
		highCompressionPdfTypes.put("none", getString(R.string.remotescanstart_nocompact));
		if ("pdf".equals(fileFormatUIValues[idxFileFormatUI])
				&& isPdfCompactSupport())
		{
			highCompressionPdfTypes.put("compact", getString(R.string.remotescanstart_compact));
		} else if ("pdfa".equals(fileFormatUIValues[idxFileFormatUI])
				&& isPdfaCompactSupport()) {
			highCompressionPdfTypes.put("compact", getString(R.string.remotescanstart_compact));
		} else if ("pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI])
				&& isPdfa1aCompactSupport())
		{
			highCompressionPdfTypes.put("compact", getString(R.string.remotescanstart_compact));
		}
		// Each compact variant is checked separately for the current format. For non-PDF formats
		// only "none" remains.
		if ("pdf".equals(fileFormatUIValues[idxFileFormatUI])
				&& isPdfCompactUltraFineSupport()) {
			highCompressionPdfTypes.put("compact_ultra_fine", getString(R.string.remotescanstart_compact_ultra_fine));
		} else if ("pdfa".equals(fileFormatUIValues[idxFileFormatUI])
				&& isPdfaCompactUltraFineSupport()) {
			highCompressionPdfTypes.put("compact_ultra_fine", getString(R.string.remotescanstart_compact_ultra_fine));
		} else if ("pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI])
				&& isPdfa1aCompactUltraFineSupport()) {
			highCompressionPdfTypes.put("compact_ultra_fine", getString(R.string.remotescanstart_compact_ultra_fine));
		}

		highCompressionPdfTypeDisplayNames = new String[highCompressionPdfTypes.size()];
		highCompressionPdfTypeValues= new String[highCompressionPdfTypes.size()];
		int idx = -1;
		idxHighCompressionPdfType = idx;
		for (Map.Entry<String, String> entry : highCompressionPdfTypes.entrySet()) {
			idx++;
			highCompressionPdfTypeValues[idx] = entry.getKey();
			highCompressionPdfTypeDisplayNames[idx] = entry.getValue();
			if (entry.getKey().equals(highCompressionPdfType)) {
				idxHighCompressionPdfType = idx;
			}
		}
		if (idxHighCompressionPdfType == -1) {
			idxHighCompressionPdfType = 0;
		}
		((Button)findViewById(R.id.remotescanstart_highcompressionpdftype)).setText(highCompressionPdfTypeDisplayNames[idxHighCompressionPdfType]);
		if (("pdf".equals(fileFormatUIValues[idxFileFormatUI])
				|| "pdfa".equals(fileFormatUIValues[idxFileFormatUI])
				|| "pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI]))
				&& (colorGroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor)
				&& !"multi_crop".equals(session.getSpecialMode())) {
			findViewById(R.id.remotescanstart_highcompressionpdftypegroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_highcompressionpdftypegroup).setVisibility(View.GONE);
		}
		// With only "none" offered, the button stays visible but cannot open the dialog.
		findViewById(R.id.remotescanstart_highcompressionpdftype).setEnabled(highCompressionPdfTypes.size() > 1 ? true : false);
	}

	/**
	 * Builds the format list in a fixed order: pdf, pdfa_1a, pdfa, tiff, jpeg, docx, xlsx, pptx.
	 * JPEG is offered only for color scans. pdfa_1a and the office formats are left out in
	 * multi_crop mode or for long originals.
	 */
	private void buildFileFormatUI(String fileFormatUI) {
		RemoteScanSession session = RemoteScanSession.getInstance();
		RadioGroup colorGroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);

		// The parameter fileFormatUI hides the field of the same name, so the field is reached as
		// this.fileFormatUI below.
		Map<String, String> fileFormatUIs = new LinkedHashMap<String, String>();
		if (isPdfSupport()) {
			fileFormatUIs.put("pdf", getString(R.string.FileFormatUI_pdf));
		}
		if (isPdfa1aSupport()
				&& !"multi_crop".equals(session.getSpecialMode())
				&& !"long".equals(session.getOriginalSize())) {
			fileFormatUIs.put("pdfa_1a", getString(R.string.FileFormatUI_pdfa1a));
		}
		if (isPdfaSupport()) {
			fileFormatUIs.put("pdfa", getString(R.string.FileFormatUI_pdfa));
		}
		if (isTiffSupport()) {
			fileFormatUIs.put("tiff", getString(R.string.FileFormatUI_tiff));
		}
		if (isJpegSupport()
				&& colorGroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor) {
			fileFormatUIs.put("jpeg", getString(R.string.FileFormatUI_jpeg));
		}
		if (isDocxSupport()
				&& !"multi_crop".equals(session.getSpecialMode())
				&& !"long".equals(session.getOriginalSize())) {
			fileFormatUIs.put("docx", getString(R.string.FileFormatUI_docx));
		}
		if (isXlsxSupport()
				&& !"multi_crop".equals(session.getSpecialMode())
				&& !"long".equals(session.getOriginalSize())) {
			fileFormatUIs.put("xlsx", getString(R.string.FileFormatUI_xlsx));
		}
		if (isPptxSupport()
				&& !"multi_crop".equals(session.getSpecialMode())
				&& !"long".equals(session.getOriginalSize())) {
			fileFormatUIs.put("pptx", getString(R.string.FileFormatUI_pptx));
		}

		fileFormatUIDisplayNames = new String[fileFormatUIs.size()];
		fileFormatUIValues = new String[fileFormatUIs.size()];

		int idx = -1;
		idxFileFormatUI = idx;
		for (Map.Entry<String, String> entry : fileFormatUIs.entrySet()) {
			idx++;
			fileFormatUIValues[idx] = entry.getKey();
			fileFormatUIDisplayNames[idx] = entry.getValue();
			if (entry.getKey().equals(fileFormatUI)) {
				idxFileFormatUI = idx;
			}
		}
		// When the requested format is not offered, the first one is selected and both remembered
		// formats are set to it. Example: a saved color format of "jpeg" on a device without jpeg
		// support turns both fields into "pdf" when pdf is offered.
		if (idxFileFormatUI == -1) {
			idxFileFormatUI = 0;
			fileFormatColorUI = fileFormatUIValues[idxFileFormatUI];
			this.fileFormatUI = fileFormatUIValues[idxFileFormatUI];
		}
		((Button)findViewById(R.id.remotescanstart_fileformat)).setText(fileFormatUIDisplayNames[idxFileFormatUI]);
	}

	/**
	 * Treats PDF as supported when the device lists any plain, priority-black, compact or
	 * ultra-fine PDF key, whether or not it is encrypted. Each support helper below scans the
	 * current capable file-format keys and stops at the first match.
	 */
	private boolean isPdfSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("pdf".equals(format)
					|| "priority_black_pdf".equals(format)
					|| "encrypt_pdf".equals(format)
					|| "encrypt_priority_black_pdf".equals(format)
					|| "compact_pdf".equals(format)
					|| "encrypt_compact_pdf".equals(format)
					|| "compact_pdf_ultra_fine".equals(format)
					|| "encrypt_compact_pdf_ultra_fine".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	/**
	 * Compact PDF counts as supported through either its plain or its encrypted key. The pdfa and
	 * pdfa_1a compact helpers each test a single key.
	 */
	private boolean isPdfCompactSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("compact_pdf".equals(format)
					|| "encrypt_compact_pdf".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isPdfCompactUltraFineSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("compact_pdf_ultra_fine".equals(format)
					|| "encrypt_compact_pdf_ultra_fine".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	/**
	 * Any pdfa variant key makes pdfa selectable, which in turn decides whether its compact and
	 * priority-black sub-options are looked up.
	 */
	private boolean isPdfaSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("pdfa".equals(format)
					|| "priority_black_pdfa".equals(format)
					|| "compact_pdfa".equals(format)
					|| "compact_pdfa_ultra_fine".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isPdfaCompactSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("compact_pdfa".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isPdfaCompactUltraFineSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("compact_pdfa_ultra_fine".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isPdfa1aSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("pdfa_1a".equals(format)
					|| "priority_black_pdfa_1a".equals(format)
					|| "compact_pdfa_1a".equals(format)
					|| "compact_pdfa_1a_ultra_fine".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isPdfa1aCompactSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("compact_pdfa_1a".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isPdfa1aCompactUltraFineSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("compact_pdfa_1a_ultra_fine".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isTiffSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("tiff".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isJpegSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("jpeg".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isDocxSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("docx".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isXlsxSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("xlsx".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isPptxSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("pptx".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	/**
	 * The four encryption helpers each test one exact key. buildEncryptPdf picks the one that
	 * matches the selected compact type and ratio.
	 */
	private boolean isEncryptPdfSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("encrypt_pdf".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}

	private boolean isEncryptPriorityBlackPdfSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("encrypt_priority_black_pdf".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}

	private boolean isEncryptCompactPdfSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("encrypt_compact_pdf".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}

	private boolean isEncryptCompactPdfUltraFineSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("encrypt_compact_pdf_ultra_fine".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}

	/**
	 * Priority-black support for pdf also accepts the encrypted key, while the pdfa and pdfa_1a
	 * versions test only their plain key.
	 */
	private boolean isPriorityBlackPdfSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("priority_black_pdf".equals(format)
					|| "encrypt_priority_black_pdf".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isPriorityBlackPdfaSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("priority_black_pdfa".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}
	private boolean isPriorityBlackPdfa1aSupport() {
		boolean isSupport = false;
		for (String format : RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions().keySet()) {
			if ("priority_black_pdfa_1a".equals(format)) {
				isSupport = true;
				break;
			}
		}
		return isSupport;
	}

	/**
	 * Every view in this array is collected through Common.getViewsAndSetClickableFalse before
	 * dispatch, and the same list is passed to Common.setClickableTrueDelay afterwards. A new
	 * tappable button must be added here to be covered.
	 */
	@Override
	public void onClick(View v) {
		List<View> views = Common.getViewsAndSetClickableFalse(this, new Integer[] {
				R.id.remotescanstart_formatcancel
				,R.id.remotescanstart_formatfinish
				,R.id.remotescanstart_fileformat
				,R.id.remotescanstart_highcompressionpdftype
				,R.id.remotescanstart_picturecompressionratio
				,R.id.remotescanstart_monochromecompressionformat
				,R.id.remotescanstart_numberofpages
				,R.id.remotescanstart_ocrlanguage
				,R.id.remotescanstart_ocroutputfont
				,R.id.remotescanstart_ocraccuracy
			});
		onClickDetail(v);
		Common.setClickableTrueDelay(views);
	}

	/**
	 * Each selection case opens a single-choice dialog on the current arrays and index. Picking an
	 * entry updates the index and button text, rebuilds any dependent settings and dismisses the
	 * dialog. The dialog's cancel button changes nothing.
	 */
	private void onClickDetail(View v) {
		switch (v.getId()) {
			case R.id.remotescanstart_fileformat:
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_more)
				.setTitle(getText(R.string.remotescanstart_fileformatstring))
				.setSingleChoiceItems(fileFormatUIDisplayNames, idxFileFormatUI, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index of the chosen entry is written straight into idxFileFormatUI,
						// so the arrays must be the ones this dialog was built from.
						idxFileFormatUI = which;
						((Button)findViewById(R.id.remotescanstart_fileformat)).setText(fileFormatUIDisplayNames[idxFileFormatUI]);
						// A color choice is stored as the color format. The monochrome format
						// follows it unless the choice is jpeg, which monochrome does not offer;
						// then it becomes "tiff". Example: color plus docx sets both to docx, and
						// color plus jpeg sets color to jpeg and monochrome to tiff.
						if (((RadioGroup)findViewById(R.id.remotescanstart_colorgroup)).getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor) {
							fileFormatColorUI = fileFormatUIValues[idxFileFormatUI];
							if (!"jpeg".equals(fileFormatUIValues[idxFileFormatUI])) {
								fileFormatUI = fileFormatColorUI;
							} else {
								fileFormatUI = "tiff";
							}
						} else {
							fileFormatUI = fileFormatUIValues[idxFileFormatUI];
							fileFormatColorUI = fileFormatUI;
						}
						// The format list itself is not rebuilt here; only the settings that
						// depend on the format are, in the same order as after a color change.
						buildHighCompressionPdfType(highCompressionPdfTypeValues[idxHighCompressionPdfType]);
						buildCompressionRatio(compressionRatioValues[idxCompressionRatio]);
						buildCompression(compressionValues[idxCompression]);
						buildPagesPerFile(cntPagesPerFile, ((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).isChecked());
						buildEncryptPdf();
						buildUseOCR();
						buildOCRLanguage();
						buildOCROutputFont();
						buildCorrectImageRotation();
						buildExtractFileName();
						buildOCRAccuracy();
						dialog.dismiss();
					}
				})
				.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show()
				// Cancel時ダイアログ外をタッチしないようにする
				.setCanceledOnTouchOutside(false);
				break;
			// Closes the screen without writing anything to the session.
			case R.id.remotescanstart_formatcancel:
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
				break;
			case R.id.remotescanstart_formatfinish:
				// The password is checked only when the encryption group is visible and checked.
				// On an error a dialog is shown and the screen stays open with nothing saved.
				if (findViewById(R.id.remotescanstart_encryptpdfgroup).getVisibility() == View.VISIBLE
					&& ((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).isChecked() == true) {
					if (isErrorCheckFinish()) {
						return;
					}
				}
				// From here every selection is written to the session. The keys come from the
				// current arrays, so all indexes must be valid at this point.
				RemoteScanSession session = RemoteScanSession.getInstance();
				if (((RadioGroup)findViewById(R.id.remotescanstart_colorgroup)).getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor) {
					session.setFormatColorUI("color");
				} else {
					session.setFormatColorUI("monochrome");
				}
				session.setFileFormatColorUI(fileFormatColorUI);
				session.setFileFormatUI(fileFormatUI);
				session.setHighCompressionPdfTypeUI(highCompressionPdfTypeValues[idxHighCompressionPdfType]);
				session.setCompressionRatioUI(compressionRatioValues[idxCompressionRatio]);
				session.setCompressionUI(compressionValues[idxCompression]);
				session.setEveryPageFile(((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).isChecked());
				// While splitting is checked, a 0 count is saved as 1 to match the label. When
				// unchecked, the raw count, possibly 0, is saved.
				if (((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).isChecked()) {
					if (cntPagesPerFile == 0) {
						session.setPagesPerFile(1);
					} else {
						session.setPagesPerFile(cntPagesPerFile);
					}
				} else {
					session.setPagesPerFile(cntPagesPerFile);
				}
				session.setIsEncrypt(((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).isChecked());
				// The trimmed password is stored only when encryption applies. Otherwise the
				// session keeps whatever password it already had.
				if (findViewById(R.id.remotescanstart_encryptpdfgroup).getVisibility() == View.VISIBLE
					&& ((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).isChecked() == true) {
					session.setPdfPassword(((EditText)findViewById(R.id.remotescanstart_encryptpdfpassword)).getText().toString().trim());
				}

				// With the OCR group visible, each sub-setting is saved only when its row is
				// visible; a hidden row saves "".
				if (findViewById(R.id.remotescanstart_useocrgroup).getVisibility() == View.VISIBLE) {
					session.setUseOCR(Boolean.toString(((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked()));
					if (findViewById(R.id.remotescanstart_ocrlanguagetop).getVisibility() == View.VISIBLE) {
						session.setOCRLanguage(getSelectedOCRLanguage());
					} else {
						session.setOCRLanguage("");
					}
					if (findViewById(R.id.remotescanstart_ocroutputfonttop).getVisibility() == View.VISIBLE) {
						session.setOCROutputFont(getSelectedOCROutputFont());
					} else {
						session.setOCROutputFont("");
					}
					if (findViewById(R.id.remotescanstart_correctimagerotationtop).getVisibility() == View.VISIBLE) {
						session.setCorrectImageRotation(Boolean.toString(((CheckBox)findViewById(R.id.remotescanstart_correctimagerotation)).isChecked()));
					} else {
						session.setCorrectImageRotation("");
					}
					if (findViewById(R.id.remotescanstart_extractfilenametop).getVisibility() == View.VISIBLE) {
						session.setExtractFileName(Boolean.toString(((CheckBox)findViewById(R.id.remotescanstart_extractfilename)).isChecked()));
					} else {
						session.setExtractFileName("");
					}
					if (findViewById(R.id.remotescanstart_ocraccuracytop).getVisibility() == View.VISIBLE) {
						session.setOCRAccuracy(getSelectedOCRAccuracy());
					} else {
						session.setOCRAccuracy("");
					}
				} else {
					// With the OCR group hidden, OCR is saved as "false" only when the device
					// offers OCR, the color-mode format is neither tiff nor jpeg, and the mode is
					// multi_crop or the original is long. In every other case it is saved as "",
					// and all OCR sub-settings are cleared.
					if (session.getOptions().getUseOCROption().getCapableOptions().size() > 0
							&& !"tiff".equals(fileFormatColorUI)
							&& !"jpeg".equals(fileFormatColorUI)
							&& ("multi_crop".equals(session.getSpecialMode())
							|| "long".equals(session.getOriginalSize()))) {
						session.setUseOCR(Boolean.toString(false));
					}else {
						session.setUseOCR("");
					}
					session.setOCRLanguage("");
					session.setOCROutputFont("");
					session.setCorrectImageRotation("");
					session.setExtractFileName("");
					session.setOCRAccuracy("");
				}
				// The caller's own intent is returned unchanged; the results travel through the
				// session.
				setResult(Activity.RESULT_OK, getIntent());
				finish();
				break;
			case R.id.remotescanstart_highcompressionpdftype:
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.remotescanstart_highcompressionpdftypestring))
					.setSingleChoiceItems(highCompressionPdfTypeDisplayNames, idxHighCompressionPdfType, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The compact type affects the ratio list, the monochrome compression
							// visibility, the page grouping and the encryption group, so those are
							// rebuilt. The file format and OCR rows are not.
							idxHighCompressionPdfType = which;
							((Button)findViewById(R.id.remotescanstart_highcompressionpdftype)).setText(highCompressionPdfTypeDisplayNames[idxHighCompressionPdfType]);
							buildCompressionRatio(compressionRatioValues[idxCompressionRatio]);
							buildCompression(compressionValues[idxCompression]);
							buildPagesPerFile(cntPagesPerFile, ((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).isChecked());
							buildEncryptPdf();
							dialog.dismiss();
						}
					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show()
					// Cancel時ダイアログ外をタッチしないようにする
					.setCanceledOnTouchOutside(false);
				break;
			case R.id.remotescanstart_picturecompressionratio:
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.remotescanstart_picturecompressionratiostring))
					.setSingleChoiceItems(compressionRatioDisplayNames , idxCompressionRatio, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Among the rows, only the encryption group depends on the ratio,
							// through the priority_black case.
							idxCompressionRatio = which;
							((Button)findViewById(R.id.remotescanstart_picturecompressionratio)).setText(compressionRatioDisplayNames[idxCompressionRatio]);
							buildEncryptPdf();
							dialog.dismiss();
						}
					})
					.setNegativeButton(getText(R.string.cancel_msg),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show()
					// Cancel時ダイアログ外をタッチしないようにする
					.setCanceledOnTouchOutside(false);
				break;
			case R.id.remotescanstart_monochromecompressionformat:
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.remotescanstart_monochromecompressionformatstring))
					.setSingleChoiceItems(compressionDisplayNames , idxCompression, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Monochrome compression has no dependent settings, so nothing is
							// rebuilt.
							idxCompression = which;
							((Button)findViewById(R.id.remotescanstart_monochromecompressionformat)).setText(compressionDisplayNames[idxCompression]);
							dialog.dismiss();
						}
					})
					.setNegativeButton(getText(R.string.cancel_msg),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show()
					// Cancel時ダイアログ外をタッチしないようにする
					.setCanceledOnTouchOutside(false);
				break;
			case R.id.remotescanstart_numberofpages:
				// Besides the list of counts, this dialog has a neutral button that opens a
				// free-entry dialog for typing the count directly.
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.remotescanstart_numberofpagesstring))
					.setSingleChoiceItems(pagesPerFileDisplayNames, cntPagesPerFile - 1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dialog positions are zero-based, so position 0 stores a count of 1.
							cntPagesPerFile = which + 1;
							((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), cntPagesPerFile));
							dialog.cancel();
						}
					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setNeutralButton(getText(R.string.preview_print_item3_direct), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The free-entry dialog writes cntPagesPerFile only when its OK button
							// is pressed; its cancel button leaves the previous count.
							final EditText editView = new EditText(
									RemoteScanFormatPropertyActivity.this);
							// At most two digits, digits only, so entries range from 0 to 99. 0, an
							// entry above the device's maximum and an empty or unparsable entry become 1.
							editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
							editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
							editView.setHint("1-99");
							new AlertDialog.Builder(RemoteScanFormatPropertyActivity.this)
								.setView(editView)
								.setTitle(getText(R.string.remotescanstart_numberofpagesstring))
								.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.cancel();
									}
								})
								.setPositiveButton(getText(R.string.ok_msg), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										try {
											// Example with a device maximum of 20: typing 07
											// stores 7, while typing 25 or 0 stores 1.
											cntPagesPerFile = Integer.parseInt(editView.getText().toString());
											if (cntPagesPerFile == 0 || cntPagesPerFile > pagesPerFileDisplayNames.length) {
												cntPagesPerFile = 1;
											}
										} catch (NumberFormatException e) {
											cntPagesPerFile = 1;
										}
										((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), cntPagesPerFile));
										dialog.cancel();
									}
								})
								.show()
								// Cancel時ダイアログ外をタッチしないようにする
								.setCanceledOnTouchOutside(false);
							} })
					.show()
					// Cancel時ダイアログ外をタッチしないようにする
					.setCanceledOnTouchOutside(false);
				break;
			case R.id.remotescanstart_ocrlanguage:
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.remotescanstart_ocrlanguagestring))
					.setSingleChoiceItems(ocrLanguageDisplayNames, idxOCRLanguage, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Output fonts are listed per language, so a new language rebuilds the
							// font list. The current font is kept only if the new language offers
							// it.
							idxOCRLanguage = which;
							((Button)findViewById(R.id.remotescanstart_ocrlanguage)).setText(ocrLanguageDisplayNames[idxOCRLanguage]);
							buildOCROutputFont();
							dialog.dismiss();
						}

					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show()
					// Cancel時ダイアログ外をタッチしないようにする
					.setCanceledOnTouchOutside(false);
				break;
			case R.id.remotescanstart_ocroutputfont:
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.remotescanstart_ocroutputfontstring))
					.setSingleChoiceItems(ocrOutputFontDisplayNames, idxOCROutputFont, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The chosen font has no dependent settings, so nothing is rebuilt.
							idxOCROutputFont = which;
							((Button)findViewById(R.id.remotescanstart_ocroutputfont)).setText(ocrOutputFontDisplayNames[idxOCROutputFont]);
							dialog.dismiss();
						}

					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show()
					// Cancel時ダイアログ外をタッチしないようにする
					.setCanceledOnTouchOutside(false);
				break;
			case R.id.remotescanstart_ocraccuracy:
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
						.setTitle(getText(R.string.remotescanstart_ocraccuracystring))
						.setSingleChoiceItems(ocrAccuracyDisplayNames, idxOCRAccuracy, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After storing the accuracy, the output-font row is rebuilt from
								// the current language and font.
								idxOCRAccuracy = which;
							((Button)findViewById(R.id.remotescanstart_ocraccuracy)).setText(ocrAccuracyDisplayNames[idxOCRAccuracy]);
							buildOCROutputFont();
							dialog.dismiss();
						}

					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show()
					// Cancel時ダイアログ外をタッチしないようにする
					.setCanceledOnTouchOutside(false);
				break;
		}
	}

	/**
	 * Maps checkPassword's code to a message built around the password label, shows it in a dialog
	 * and returns true. It returns false when the trimmed password passes.
	 */
	private boolean isErrorCheckFinish() {
		int passCheckRet = checkPassword(((EditText)findViewById(R.id.remotescanstart_encryptpdfpassword)).getText().toString().trim());
		boolean retErrCheck = false;
		String subMsg = getString(R.string.SUBMSG_FTPPASSWORD_ERR);
		// PDFパスワードの入力文字列チェック
		if (passCheckRet > 0) {
			String msg = "";
			switch (passCheckRet) {
			case 1:
				msg = String.format(getString(R.string.MSG_REQUIRED_ERR),subMsg);
				break;
			case 2:
				msg =  String.format(getString(R.string.MSG_CHAR_TYPE_ERR),subMsg,
						getString(R.string.SUBMSG_ONLY_HALFCHAR));
				break;
			case 5:
				msg =  String.format(getString(R.string.MSG_LENGTH_ERR),subMsg,getString(R.string.SUBMSG_FTPPASSWORD_LEN_ERR));
				break;
			default:
				break;
			}
			Common.showSimpleAlertDialog(msg, this);
			retErrCheck = true;
		}
		return retErrCheck;

	}

	/**
	 * The checks run in order and the first failure wins: empty gives 1, any character outside
	 * ASCII letters and digits gives 2, and a Common.lenB result above 32 gives 5. Example: ""
	 * gives 1, "abc!" gives 2, "abc123" gives 0.
	 */
	private int checkPassword(String pass) {
		// 存在チェック
		if (pass.length() <= 0) {
			return 1;
		}
		// 文字種チェック
		if (pass.matches("^[a-zA-Z0-9]+$") == false) {
			return 2;
		}
		// 長さチェック
		if (Common.lenB(pass) > 32) {
			return 5;
		}
		return 0;
	}

	////////////////////////////////////////////////////////////////
	//	バックキー処理
	////////////////////////////////////////////////////////////////
	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// The back key is consumed on key down and acts on key up, closing the screen with
		// RESULT_CANCELED just like the cancel button.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP ) {
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}

		// All other keys keep their default handling.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Fires only after onCreate attaches the listeners, for user taps and for setChecked calls
	 * made by later rebuilds.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.remotescanstart_everypagefile) {
			findViewById(R.id.remotescanstart_numberofpages).setEnabled(isChecked);
			findViewById(R.id.remotescanstart_numberofpages_lower_arrow).setEnabled(isChecked);
			// The label is refreshed the same way buildPagesPerFile sets it, showing 1 when no
			// count is selected.
			if (cntPagesPerFile == 0) {
				((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), 1));
			} else {
				((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), pagesPerFileDisplayNames[cntPagesPerFile - 1]));
			}
		} else if (buttonView.getId() == R.id.remotescanstart_isencryptpdf) {
			// Only the password field's enabled state follows the checkbox; the password text is
			// kept.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			Common.setEditTextEnabled((EditText)findViewById(R.id.remotescanstart_encryptpdfpassword), isChecked, imm);
		} else if (buttonView.getId() == R.id.remotescanstart_useocr) {
			// Every OCR sub-row takes its enabled state from the OCR checkbox, so all of them are
			// rebuilt from their current keys.
			buildOCRLanguage();
			buildOCROutputFont();
			buildCorrectImageRotation();
			buildExtractFileName();
			buildOCRAccuracy();
		}
	}

	/**
	 * Returning false here and in onPrepareOptionsMenu keeps this screen from showing an options
	 * menu.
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
