/*
 * Lets the user edit the remote-scan "other" settings (exposure mode and level, blank-page
 * trimming, multi-crop) stored in the shared RemoteScanSession singleton. onCreate wires the
 * buttons and calls setMapValueToUI, which builds parallel value and display-name arrays from the
 * session's capable-option maps and shows the current selection. The selection dialogs change only
 * the index fields and the views. onClickDetailFinish is the only path that writes back to the
 * session. When multi-crop is checked, it also forces many other scan settings before returning
 * RESULT_OK to the caller.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * Remote scan start: other settings screen.
 */
public class OthersPropertyActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	/** Selected concentration item index */
	private int idxConcentration = -1;
	/** Selected white page trim item index */
	private int idxwhitepagetrim = -1;
	/** Concentration display names */
	private String[] concentrationDisplayNames = null;
	/** White page trim display names */
	private String[] whitepagetrimDisplayNames = null;
	/** Concentration values */
	private String[] concentrationValues = null;
	/** White page trim values */
	private String[] whitepagetrimValues = null;
	/** Whether multi-crop is offered */
	private boolean existsMultiCrop = false;
	
	/**
	 * onCreate
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		// setContentView must run before every findViewById below, because the views are looked up
		// in this layout.
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.othersproperty);
	    
	    // Title
	    String title = getString(R.string.remotescanstart_item8);
	    setTitle(title);
	    // Cancel and Finish both go to onClick, which dispatches on the view id in onClickDetail.
	    findViewById(R.id.remotescanstart_otherscancel).setOnClickListener(this);
	    findViewById(R.id.remotescanstart_othersfinish).setOnClickListener(this);
	    
	    // [Cancel] / [Finish] button captions
	    SharedPreferences sp = this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
	    // ProfileData is read from the "SharpdeskM" preferences, and only its show-button-name
	    // flag is used here.
	    ProfileData curPro = new ProfileData(sp, getString(R.string.profilesearch1st));
		boolean showButtonName = curPro.getshowButtonName();
		// When names are hidden, the captions are emptied and the height is set to 50, which
		// setHeight takes as pixels.
		if (showButtonName) {
			((Button) findViewById(R.id.remotescanstart_otherscancel)).setText(R.string.remotescanstart_cancel);
			((Button) findViewById(R.id.remotescanstart_othersfinish)).setText(R.string.remotescanstart_finish);
		} else {
			((Button) findViewById(R.id.remotescanstart_otherscancel)).setText("");
			((Button) findViewById(R.id.remotescanstart_othersfinish)).setText("");
			((Button) findViewById(R.id.remotescanstart_otherscancel)).setHeight(50);
			((Button) findViewById(R.id.remotescanstart_othersfinish)).setHeight(50);
		}
	    
	    // Selection buttons
	    findViewById(R.id.remotescanstart_concentration).setOnClickListener(this);
	    // These two buttons open the single-choice dialogs built in onClickDetail.
	    findViewById(R.id.remotescanstart_whitepagetrim).setOnClickListener(this);
	    
	    // Multi-Crop
	    ((CheckBox)findViewById(R.id.remotescanstart_multicrop)).setOnCheckedChangeListener(this);
	    
	    // Show current settings
	    setMapValueToUI();
    }
	
	/**
	 * Shows the session values in the UI.
	 */
	private void setMapValueToUI() {
		
		// The same singleton instance is read here and written later in onClickDetailFinish, so
		// values made on other screens show up here.
		RemoteScanSession session = RemoteScanSession.getInstance();
		
		// Without options there is nothing to show, so the screen closes without calling
		// setResult; the caller then gets the Activity default, RESULT_CANCELED.
		if(session.getOptions() == null) {
			finish();
			return;
		}
		else {
			Map<String, String> concentrationMap = session.getExposureModeCapableOptions(this);
			String concentrationKey = session.getExposureMode();
			// Both arrays are filled in the map's iteration order, so index i of values and
			// display names always describe the same entry. idx starts at -1 and is incremented
			// first, so the first entry lands at 0.
			concentrationDisplayNames = new String[concentrationMap.size()];
			concentrationValues = new String[concentrationMap.size()];
			int idx = -1;
			for(Entry<String, String> entry : concentrationMap.entrySet()) {
				idx ++;
				concentrationValues[idx] = entry.getKey();
				concentrationDisplayNames[idx] = entry.getValue();
				// The entry whose key equals the session's exposure mode becomes the selection.
				// For example, with keys auto, text, photo and mode "text", idxConcentration
				// becomes 1.
				if(entry.getKey().equals(concentrationKey)) {
					idxConcentration = idx;
				}
			}
			// Default to the first item
			if(idxConcentration == -1) {
				// If no key matches, for example when "auto" was stored as an empty mode, the
				// first entry is shown.
				idxConcentration = 0;
			}
			
			((Button)findViewById(R.id.remotescanstart_concentration)).setText(concentrationDisplayNames[idxConcentration]);
			
			// multi_crop is offered through the checkbox instead of the trim list, so it is taken
			// out of the map; existsMultiCrop remembers that it was there.
			Map<String, String> multicrop = session.getOptions().getSpecialModeOption().getCapableOptions();
			if (multicrop.containsKey("multi_crop")) {
				existsMultiCrop = true;
				multicrop.remove("multi_crop");
			}
			
			// If the current special mode is multi_crop, it no longer matches any list key, so the
			// trim index falls back to 0.
			String whitepagetrimKey = session.getSpecialMode();
			whitepagetrimDisplayNames = new String[multicrop.size()];
			whitepagetrimValues = new String[multicrop.size()];
			idx = -1;
			for(Entry<String, String> entry : multicrop.entrySet()) {
				idx ++;
				whitepagetrimValues[idx] = entry.getKey();
				whitepagetrimDisplayNames[idx] = entry.getValue();
				if(entry.getKey().equals(whitepagetrimKey)) {
					idxwhitepagetrim = idx;
				}
			}
			// Default to the first item
			if(idxwhitepagetrim == -1) {
				idxwhitepagetrim = 0;
			}
			
			((Button)findViewById(R.id.remotescanstart_whitepagetrim)).setText(whitepagetrimDisplayNames[idxwhitepagetrim]);
			
			String specialModeNotice = "";
			// The notice text depends on the selected trim value; any value besides these three
			// leaves the notice empty.
			if ("none".equals(whitepagetrimValues[idxwhitepagetrim])) {
				specialModeNotice = getString(R.string.SpecialModeNotice_none);
			} else if ("blank_page_skip".equals(whitepagetrimValues[idxwhitepagetrim])) {
				specialModeNotice = getString(R.string.SpecialModeNotice_blank_page_skip);
			} else if ("blank_and_back_shadow_skip".equals(whitepagetrimValues[idxwhitepagetrim])) {
				specialModeNotice = getString(R.string.SpecialModeNotice_blank_and_back_shadow_skip);
			}
			((TextView)findViewById(R.id.remotescanstart_whitepagetrimnotice)).setText(specialModeNotice);
			
			((CheckBox)findViewById(R.id.remotescanstart_multicrop)).setChecked("multi_crop".equals(whitepagetrimKey));
			
			// Multi-crop and trimming are shown as exclusive. In multi-crop, the trim group is
			// hidden and the notice shown. Otherwise the checkbox appears only if the device
			// offers multi-crop and the trim value is "none".
			if("multi_crop".equals(whitepagetrimKey)) {
				findViewById(R.id.remotescanstart_whitepagetrimgroup).setVisibility(View.GONE);
				findViewById(R.id.remotescanstart_multicrop).setVisibility(View.VISIBLE);
				findViewById(R.id.remotescanstart_multicropnotice).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.remotescanstart_whitepagetrimgroup).setVisibility(View.VISIBLE);
				if (existsMultiCrop) {
					if ("none".equals(whitepagetrimValues[idxwhitepagetrim])) {
						findViewById(R.id.remotescanstart_multicrop).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.remotescanstart_multicrop).setVisibility(View.GONE);
					}
				} else {
					findViewById(R.id.remotescanstart_multicrop).setVisibility(View.GONE);
				}
				findViewById(R.id.remotescanstart_multicropnotice).setVisibility(View.GONE);
			}
		}
		
		// Exposure level
		{
			final SeekBar seekBar = (SeekBar)findViewById(R.id.remotescanstart_concentrationlevel);
			final TextView tv = (TextView)findViewById(R.id.remotescanstart_concentrationleveltext);
			final LinearLayout ll = (LinearLayout)findViewById(R.id.remotescanstart_concentrationgroup);
			
			// Progress is 0-based while the level is 1-based, hence maximum minus one. For
			// example, a maximum of 5 gives progress 0 to 4, shown as 1 to 5.
			seekBar.setMax(session.getOptions().getExposureLevelOption().getMaximumValue() - 1);
			// The branch below always overwrites this progress.
			seekBar.setProgress(session.getExposureLevel());
			// Level 0 is how automatic exposure is stored, because Finish writes 0 for "auto". The
			// bar is parked at progress 2 (shown as "3"), disabled, and its group is hidden.
			if (session.getExposureLevel() == 0) {
				seekBar.setProgress(2);
				tv.setText("3");
				seekBar.setEnabled(false);
				ll.setVisibility(View.GONE);
			} else {
				// For example, a stored level of 4 gives progress 3 and the label "4".
				seekBar.setProgress(session.getExposureLevel() - 1);
				tv.setText(Integer.toString(session.getExposureLevel()));
				seekBar.setEnabled(true);
				ll.setVisibility(View.VISIBLE);
			}
			
			// The listener is attached after the initial setProgress calls, so the initial label
			// text is set explicitly above rather than by this callback.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Keeps the label one above the progress, matching the level that Finish
					// stores.
					tv.setText(Integer.toString(progress+1));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}
	}
	
	/**
	 * Click handler
	 */
    public void onClick(View v) {
    	
    	// Disable the buttons while handling the click
    	List<View> tempList = Common.getViewsAndSetClickableFalse(this, new Integer[] {
    			R.id.remotescanstart_otherscancel,
    			R.id.remotescanstart_othersfinish,
    			R.id.remotescanstart_concentration,
    			R.id.remotescanstart_whitepagetrim});
    	
    	// The four buttons are made unclickable before handling, so a quick second tap cannot open
    	// a second dialog or finish twice. They are then handed back to Common to become clickable
    	// again.
    	onClickDetail(v);
    	
    	// Re-enable the buttons
    	Common.setClickableTrueDelay(tempList);
    }
    
    /**
	 *@see #onClick
	 */
    private void onClickDetail(View v) {
    	
    	switch(v.getId()) {
    		// CANCEL
    		case R.id.remotescanstart_otherscancel:{
    			// Cancel returns the caller's own intent and leaves the session untouched, because
    			// only Finish writes to it.
    			setResult(RESULT_CANCELED, getIntent());
    			finish();
    			break;
    		}
    		case R.id.remotescanstart_othersfinish:{
    			onClickDetailFinish(v);
    			break;
    		}
    		// Concentration selection
    		case R.id.remotescanstart_concentration: {
    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    			AlertDialog dialog = alertDialog.setIcon(android.R.drawable.ic_menu_more)
    			.setTitle(getText(R.string.remotescanstart_concentrationstring))
    			.setSingleChoiceItems(concentrationDisplayNames, 
    					idxConcentration, 
    					new DialogInterface.OnClickListener(){
    				        public void onClick(DialogInterface dialog, int which){
    				            // Only the field and the views change here; the session is written
    				            // when Finish is pressed.
    				            idxConcentration = 
    				            which;
    				            ((Button)findViewById(R.id.remotescanstart_concentration)).setText(concentrationDisplayNames[idxConcentration]);
    				            
    		    				final SeekBar seekBar = (SeekBar)findViewById(R.id.remotescanstart_concentrationlevel);
    		    				final TextView tv = (TextView)findViewById(R.id.remotescanstart_concentrationleveltext);
    		    				final LinearLayout ll = (LinearLayout)findViewById(R.id.remotescanstart_concentrationgroup);
    		    				
    				            // Choosing "auto" resets the bar to 3 and hides it. Any other mode
    				            // re-enables the bar and keeps its current progress.
    				            if ("auto".equals(concentrationValues[idxConcentration])) {
    				            	seekBar.setProgress(2);
    								tv.setText("3");
    								seekBar.setEnabled(false);
    								ll.setVisibility(View.GONE);
    				            } else {
    				            	seekBar.setEnabled(true);
    								ll.setVisibility(View.VISIBLE);
    				            }
    				            
    				            // Dismissing on selection makes a single tap both choose and
    				            // close.
    				            dialog.dismiss();
    				       }
    			}).setNegativeButton(getText(R.string.cancel_msg),
						new DialogInterface.OnClickListener() {
							// The listener is empty because the builder's button closes the dialog
							// by itself; the index keeps its earlier value.
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
    			// This is applied after show(); taps outside no longer close the dialog, but the
    			// back key still can.
    			dialog.setCanceledOnTouchOutside(false);
    			break;
    		}
    		// White page trim selection
    		case R.id.remotescanstart_whitepagetrim: {
    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    			AlertDialog dialog = alertDialog.setIcon(android.R.drawable.ic_menu_more)
    			.setTitle(getText(R.string.remotescanstart_whitepagetrimstring))
    			.setSingleChoiceItems(whitepagetrimDisplayNames, 
    					idxwhitepagetrim, 
    					new DialogInterface.OnClickListener(){
    				        public void onClick(DialogInterface dialog, int which){
    				            idxwhitepagetrim = 
    				            which;
    				            ((Button)findViewById(R.id.remotescanstart_whitepagetrim)).setText(whitepagetrimDisplayNames[idxwhitepagetrim]);
    				            
    				            // Uses the same value-to-notice mapping as setMapValueToUI, so
    				            // both paths show identical text.
    				            String specialModeNotice = "";
    				            if ("none".equals(whitepagetrimValues[idxwhitepagetrim])) {
    				            	specialModeNotice = getString(R.string.SpecialModeNotice_none);
    				            } else if ("blank_page_skip".equals(whitepagetrimValues[idxwhitepagetrim])) {
    				            	specialModeNotice = getString(R.string.SpecialModeNotice_blank_page_skip);
    				            } else if ("blank_and_back_shadow_skip".equals(whitepagetrimValues[idxwhitepagetrim])) {
    				            	specialModeNotice = getString(R.string.SpecialModeNotice_blank_and_back_shadow_skip);
    				            }
    				            ((TextView)findViewById(R.id.remotescanstart_whitepagetrimnotice)).setText(specialModeNotice);
    				            
    				            // When the device offers no multi-crop, the checkbox's visibility
    				            // is left as it was, which setMapValueToUI already set to hidden.
    				            if (existsMultiCrop) {
    				            	if ("none".equals(whitepagetrimValues[idxwhitepagetrim])) {
        				            	findViewById(R.id.remotescanstart_multicrop).setVisibility(View.VISIBLE);
        				            } else {
        				            	findViewById(R.id.remotescanstart_multicrop).setVisibility(View.GONE);
        				            }
    				            }
    				            
    				            dialog.dismiss();
    				       }
    			}).setNegativeButton(getText(R.string.cancel_msg),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
    			dialog.setCanceledOnTouchOutside(false);
    			break;
    		}
    	}
    }
    
    private void onClickDetailFinish(View v) {
    	RemoteScanSession session = RemoteScanSession.getInstance();

		// Exposure
		{
			final SeekBar seekBar = (SeekBar)findViewById(R.id.remotescanstart_concentrationlevel);
			// "auto" is stored as an empty mode with level 0, which setMapValueToUI reads back as
			// the disabled bar.
			if ("auto".equals(concentrationValues[idxConcentration])) {
    			session.setExposureMode("");
    			session.setExposureLevel(0);
			} else {
	    		session.setExposureMode(concentrationValues[idxConcentration]);
	    		// For example, progress 2 is stored as level 3.
	    		session.setExposureLevel(seekBar.getProgress()+1);
			}
		}
    		
        // Checking multi-crop overrides size, rotation, duplex, resolution, format, compression,
        // file-splitting and OCR settings with values set in this block.
        if (((CheckBox)findViewById(R.id.remotescanstart_multicrop)).isChecked()) {
        	session.setSpecialMode("multi_crop");
        	
        	session.setOriginalSize("auto");
        	session.setSendSize("auto");
        	session.setRotation("rot_off");
        	
        	// Duplex
        	session.setDuplexMode("simplex");
        	// Duplex direction takes the option's default key, since simplex is forced just above.
        	session.setDuplexDir(session.getOptions().getDuplexDirOption().getDefaultKey());
        	
        	// Resolution
        	if (!session.getIsHighCompressionPdf() && !session.getIsPriorityBlackPdf()) {
        		if("600".equals(session.getResolution())) {
        			Map<String, String> resolutionUI = session.getOptions().getResolutionOption().getCapableOptions();
        			if (resolutionUI.containsKey("600")) {
        				resolutionUI.remove("600");
        			}
        			String maxCapableValue = "";
        			// Keys are compared numerically with Integer.parseInt, so they must be numeric
        			// strings. For example, keys 100, 200, 300 and 600 leave 300 once 600 is
        			// removed.
        			for (Entry<String, String> entry : resolutionUI.entrySet()) {
        				if ("".equals(maxCapableValue)) {
        					maxCapableValue = entry.getKey();
        				} else if (Integer.parseInt(maxCapableValue) < Integer.parseInt(entry.getKey())) {
        					maxCapableValue = entry.getKey();
        				} 
        			}
        			session.setResolution(maxCapableValue);
        		}
        	} else {
            	session.setResolution("300");
            }
        	
        	// FileFormatUI
        	Map<String, String> fileFormatUICapableOptions = new LinkedHashMap<String, String>();
        	if(isPdfSupport()) {
        		fileFormatUICapableOptions.put("pdf", getString(R.string.FileFormatUI_pdf));
        	}
        	if(isPdfaSupport()) {
        		fileFormatUICapableOptions.put("pdfa", getString(R.string.FileFormatUI_pdfa));
        	}
        	if(isTiffSupport()) {
        		fileFormatUICapableOptions.put("tiff", getString(R.string.FileFormatUI_tiff));
        	}
        	if(isJpegSupport()) {
        		fileFormatUICapableOptions.put("jpeg", getString(R.string.FileFormatUI_jpeg));
        	}
        	
        	String[] fileFormatColorUIDisplay = new String[fileFormatUICapableOptions.size()];
        	int idx = -1;
        	int fileFormatColorUIIdx = -1;
        	// The array holds the format keys, not the display strings. The index records where
        	// the session's current color format sits.
        	for (String fileFormat : fileFormatUICapableOptions.keySet()) {
        		idx++;
        		fileFormatColorUIDisplay[idx] = fileFormat;
        		if (fileFormat.equals(session.getFileFormatColorUI())) {
        			fileFormatColorUIIdx = idx;
        		}
        	}
        	// If the current color format is unsupported, the first supported one is used. jpeg
        	// maps the plain file format to tiff. For example, with only tiff and jpeg supported
        	// and "pdf" current, both formats become "tiff".
        	if (fileFormatColorUIIdx == -1) {
        		session.setFileFormatColorUI(fileFormatColorUIDisplay[0]);
        		if ("jpeg".equals(fileFormatColorUIDisplay[0])) {
        			session.setFileFormatUI("tiff");
    			} else {
    				session.setFileFormatUI(fileFormatColorUIDisplay[0]);
    			}
        	}
        	
        	// High-compression PDF type is reset because multi-crop resolution and format were
        	// just chosen without it.
        	session.setHighCompressionPdfTypeUI("none");
        	
        	// priority_black compression becomes "middle" when capable, otherwise the first
        	// capable key in map order. With no keys, the loop does nothing and the value stays.
        	if ("priority_black".equals(session.getCompressionRatioUI())) {
        		Map<String, String> compressionRatioUICapableOptions = session.getOptions().getCompressionRatioOption().getCapableOptions();
        		if (compressionRatioUICapableOptions.containsKey("middle")) {
        			session.setCompressionRatioUI("middle");
        		} else {
        			for (String compressionRatioUI : compressionRatioUICapableOptions.keySet()) {
        				session.setCompressionRatioUI(compressionRatioUI);
            	    	break;
            	    }
        		}
        	}
        	
        	// Every page goes to its own file, with one page per file.
        	session.setEveryPageFile(true);
        	session.setPagesPerFile(1);
        	
        	// File Option (OCR Language, OCR Font, Correct IRA, Extract FileName, OCRAccuracy)
        	if ("tiff".equals(session.getFileFormatColorUI()) ||
        			"jpeg".equals(session.getFileFormatColorUI())) {
        		session.setUseOCR("");
        	} else if (session.getOptions().getUseOCROption().getCapableOptions().size() > 0) {
        		session.setUseOCR("false");
        	} else {
        		session.setUseOCR("");
        	}
        	session.setOCRLanguage("");
        	session.setOCROutputFont("");
        	session.setCorrectImageRotation("");
        	session.setExtractFileName("");
        	session.setOCRAccuracy("");
        } else {
        	// Unchecked, the selected trim value is stored, which replaces any earlier multi_crop
        	// special mode.
        	session.setSpecialMode(whitepagetrimValues[idxwhitepagetrim]);
        }
        
        // RESULT_OK with the incoming intent; the new values travel through the shared session,
        // not through the intent.
        setResult(RESULT_OK, getIntent());
	    finish();
    }

    
    /**
     * PDF support check
     * 
     * @return true:Supported false :Not Supported
     */
    private boolean isPdfSupport() {
    	boolean result = false;
    	RemoteScanSession session = RemoteScanSession.getInstance();
    	// Returns true as soon as any capable file format key is one of the PDF variants listed,
    	// including encrypted and compact ones.
    	for (String fileFormatUI : session.getOptions().getFileFormatOption().getCapableOptions().keySet()) {
    		if ("pdf".equals(fileFormatUI) || "priority_black_pdf".equals(fileFormatUI) || "encrypt_pdf".equals(fileFormatUI) || "encrypt_priority_black_pdf".equals(fileFormatUI)
    				|| "compact_pdf".equals(fileFormatUI) || "encrypt_compact_pdf".equals(fileFormatUI) || "compact_pdf_ultra_fine".equals(fileFormatUI) || "encrypt_compact_pdf_ultra_fine".equals(fileFormatUI)) {
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * PDFA support check
     * 
     * @return true:Supported false:Not Supported
     */
    private boolean isPdfaSupport() {
    	boolean result = false;
    	RemoteScanSession session = RemoteScanSession.getInstance();
    	for (String fileFormatUI : session.getOptions().getFileFormatOption().getCapableOptions().keySet()) {
    		// Same scan as isPdfSupport, matching the PDF/A variants.
    		if ("pdfa".equals(fileFormatUI) || "priority_black_pdfa".equals(fileFormatUI)
    				|| "compact_pdfa".equals(fileFormatUI) || "compact_pdfa_ultra_fine".equals(fileFormatUI)) {
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * TIFF support check
     * 
     * @return true:Supported false :Not Supported
     */
    private boolean isTiffSupport() {
    	boolean result = false;
    	RemoteScanSession session = RemoteScanSession.getInstance();
    	for (String fileFormatUI : session.getOptions().getFileFormatOption().getCapableOptions().keySet()) {
    		// Only an exact "tiff" key counts.
    		if ("tiff".equals(fileFormatUI)) {
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * JPEG support check
     * 
     * @return true :Supported false :Not Supported
     */
    private boolean isJpegSupport() {
    	boolean result = false;
    	RemoteScanSession session = RemoteScanSession.getInstance();
    	for (String fileFormatUI : session.getOptions().getFileFormatOption().getCapableOptions().keySet()) {
    		// Only an exact "jpeg" key counts.
    		if ("jpeg".equals(fileFormatUI)) {
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     *  BACK key handling
     */
	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// Back on key-up cancels exactly like the Cancel button.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	        if (event.getAction()==KeyEvent.ACTION_UP) {
	        	setResult(RESULT_CANCELED, getIntent());
				finish();
		        return true;
	        }
	        // Consuming key-down stops the default back handling from closing the screen before
	        // the key-up cancel runs; other keys go to super.
	        if (event.getAction()==KeyEvent.ACTION_DOWN) {
	    		return true;
	        }
    	}
    	return super.dispatchKeyEvent(event);
	}

	/**
	 * No options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Also returns false, so the menu stays suppressed on every later prepare.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checkbox switches between the trim group and the multi-crop notice; the checkbox's
		// own visibility is not touched. The session changes only on Finish.
		if (isChecked) {
			findViewById(R.id.remotescanstart_whitepagetrimgroup).setVisibility(View.GONE);
        	findViewById(R.id.remotescanstart_multicropnotice).setVisibility(View.VISIBLE);
        } else {
			findViewById(R.id.remotescanstart_whitepagetrimgroup).setVisibility(View.VISIBLE);
        	findViewById(R.id.remotescanstart_multicropnotice).setVisibility(View.GONE);
        }
	}
}
