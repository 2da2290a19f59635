package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.ReceiveMailWrapper;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

/**
 * 印刷プレビュー画面.
 * プリンター選択、NFC・Wi-Fiの結果処理と、用紙サイズ、用紙種別、綴じ位置、
 * ステープル、パンチの設定値テーブルを扱う。
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {
	private PrinterData mPrinterData = null;
	private int mPrinterIndex = -1;
	/**
	 * An empty string means no printer is selected; getPrinterData tests for "" rather than null.
	 */
	private String mPrinterPrimaryKey = "";

	// NFCから呼び出されても、すべてNfcConnectionDialogActivityからのreturn扱いになるため、null以外のデータの設定先を用意する
	private PrinterData mNfcPrinterData = null;
	
	
	private int mPrintSide = 0;
	private int mPaperSize = 0;
	/**
	 * Must be an entry of the media type PJL table; "DEFAULTMEDIATYPE" is index 0 for every paper
	 * size.
	 */
	private String mMediaType = "DEFAULTMEDIATYPE";
	
	/**
	 * Passed with the selected printer to createTitleString to build the title.
	 */
	private int mPrintMaxPageReal = 99;
	
	/**
	 * Must be in the binding PJL table for the current mPrintSide; "LEFTEDGE" exists only while
	 * mPrintSide is 0 or 1.
	 */
	private String mBinding = "LEFTEDGE";
	/**
	 * "STAPLENO" is index 0 in every staple table, so this default is always valid.
	 */
	private String mStaple = "STAPLENO";
	/**
	 * "NONE" is index 0 in every punch table, so this default is always valid.
	 */
	private String mPunch = "NONE";
	
    private boolean isExistsStapleSingle = false;
    private boolean isExistsStapleDual = false;
    private boolean isExistsStaplelessStaple = false;
    private boolean isExistsPunch2Holes = false;
    private boolean isExistsPunch3Holes = false;
    private boolean isExistsPunch4Holes = false;
    private boolean isExistsPunch4HolesWide = false;
	
	boolean isNewAdd;
	boolean isNewAddFirst;
	boolean isUrlReceive;
    File mFilePath;
	private boolean includeHtmlMail = false;
	/**
	 * PaperSizePJL設定値文字列テーブル.
	 * @return PaperSizePJL設定値文字列テーブル
	 */
	private String[] stringTableByPaperSizePJL() {
		// Positions are stored in mPaperSize and tested by literal index, so new sizes belong at
		// the end. For example, A4 is 2 and LETTER is 7.
		return new String[] { 
				"A3WIDE", "A3", "A4", "A5",							                         //0,1,2,3
				"B4", "JISB5", "LEDGER", "LETTER",					                         //4,5,6,7
				"LEGAL", "EXECUTIVE", "INVOICE", "FOOLSCAP",		                         //8,9,10,11
				"CHINESE8K", "CHINESE16K", "DL", "C5",				                         //12,13,14,15
				"COM10", "MONARCH", "JPOST", "KAKUGATA2",			                         //16,17,18,19
				"CHOKEI3", "YOKEI2", "YOKEI4"                                          //20,21,22
		         };
		
    }
	
	/**
	 * 現在の用紙サイズと用紙種別から、両面印刷が可能かを判断する
	 */
	private boolean isEnabledSide() {
		// mMediaType is a String, so the PJL string overload is called here, not the index one.
		return isEnabledSideByPaperSize(mPaperSize) && isEnabledSideByMediaType(mMediaType);
	}
    /**
     * 用紙サイズのインデックスから、両面印刷が可能かを判断する
     * @param paperIndex
     */
    private boolean isEnabledSideByPaperSize(final int paperIndex) {
    	// Indexes follow stringTableByPaperSizePJL, so 0 is A3WIDE and 9 is EXECUTIVE. Reordering
    	// that table changes which sizes lose duplex.
    	return paperIndex != 0
    			&& paperIndex != 9
    			&& !isEnvelope(paperIndex)
    			&& !isPostCard(paperIndex)
    			;
    }
    
    /**
     * 用紙種別のインデックスから、両面印刷が可能かを判断する
     * @param mediaTypeIndex
     */
    private boolean isEnabledSideByMediaType(final int mediaTypeIndex) {
    	final String mediaTypePjlValue = stringTableByMediaTypePJL()[mediaTypeIndex];
    	return isEnabledSideByMediaType(mediaTypePjlValue);
    }
    /**
     * 用紙種別PJL文字列から、両面印刷が可能かを判断する
     * @param mediaTypePjlValue
     */
    private boolean isEnabledSideByMediaType(final String mediaTypePjlValue) {
    	return !("LABELS".equals(mediaTypePjlValue)
    			|| "TRANSPARENCY".equals(mediaTypePjlValue)
    			|| "ENVELOPE".equals(mediaTypePjlValue)
    			|| "POSTCARD".equals(mediaTypePjlValue)
    			);
    }
    
    /**
     * NUp設定値文字列テーブル.
     * @return NUp設定値文字列テーブル
     */
    private String[] stringTableByNup() {
    	String [] nup = {
    			getString(R.string.preview_print_nup_non),
    			getString(R.string.preview_print_nup_2up),
    			getString(R.string.preview_print_nup_4up),
    		};
        return nup;
    }
    
    /**
     * 2up順序設定値文字列テーブル.
     * @return 2up順序設定値文字列テーブル
     */
    private String [] stringTableBy2upSeq() {

    	String [] up2 = {
    			getString(R.string.preview_print_2up_lefttoright),
    			getString(R.string.preview_print_2up_righttoleft),
    	};
    	
        return up2;

    }
    
    /**
     * 4up順序設定値文字列テーブル.
     * @return 4up順序設定値文字列テーブル
     */
    private String [] stringTableBy4upSeq() {

    	String [] up4 = {
    			getString(R.string.preview_print_4up_upperlefttoright),
    			getString(R.string.preview_print_4up_upperlefttobottom),
    			getString(R.string.preview_print_4up_upperrighttoleft),
    			getString(R.string.preview_print_4up_upperrighttobottom),
    	};
    	
        return up4;

    }
    
    /**
     * MediaType設定値文字列のインデックスを返却する.
     * @return MediaType設定値文字列のインデックス
     */
    private int getMediaTypeIndex() {
    	
	    String[] mediaTypeList = stringTableByMediaTypePJL(); 
	    
	    int i = 0;
	    int index = -1;
	    for (String media: mediaTypeList) {
	    	if (mMediaType.equals(media)) {
	    		index  = i;
	    		break;
	    	} 
	    	i++;
	    }
	    
	    return index;
    }
    
	/**
	 * MediaType表示設定値文字列取得.
	 * @return MediaType表示設定値文字列
	 */
    private String getMediaTypeDisplayValue() {
    	
    	final int index = getMediaTypeIndex();
    	
    	final String[] values = stringTableByMediaType();
    	
    	// index is -1 when mMediaType is not in the current PJL table, and this lookup then
    	// throws. The display and PJL tables must keep the same length and order so that one index
    	// serves both.
    	return values[index];
    }
    
	/**
	 * MediaType設定値文字列テーブル.
	 * @return MediaType設定値文字列テーブル
	 */
    private String[] stringTableByMediaType() {
    	// This local array hides the field of the same name. Inside this method mMediaType is the
    	// table, not the selected value.
    	String [] mMediaType;
    	
    	// 用紙サイズが封筒、ハガキの場合は封筒またはハガキの項目を追加する。
    	if(isEnvelope(mPaperSize) || isPostCard(mPaperSize)) {
    		
    		// Index 10 exists only for envelope and postcard sizes. A media index of 10 is
    		// therefore invalid once mPaperSize changes to any other size.
    		mMediaType = new String[ 11 ];
    	}
    	else {
    		mMediaType = new String[ 10 ];
    	}

    	mMediaType[0] = getString( R.string.preview_print_mediatype_defaultmediatype );
    	mMediaType[1] = getString( R.string.preview_print_mediatype_plain );
    	mMediaType[2] = getString( R.string.preview_print_mediatype_letterhead );
    	mMediaType[3] = getString( R.string.preview_print_mediatype_preprinted );
    	mMediaType[4] = getString( R.string.preview_print_mediatype_prepunched );
    	mMediaType[5] = getString( R.string.preview_print_mediatype_recycled );
    	mMediaType[6] = getString( R.string.preview_print_mediatype_color );
        mMediaType[7] = getString( R.string.preview_print_mediatype_labels );
        mMediaType[8] = getString( R.string.preview_print_mediatype_bond );
        mMediaType[9] = getString( R.string.preview_print_mediatype_transparency );
       
        if( isEnvelope(mPaperSize) ) {
        	mMediaType[10] = getString( R.string.preview_print_mediatype_envelope );
        }
        else if( isPostCard(mPaperSize)) {
        	mMediaType[10] = getString( R.string.preview_print_mediatype_postcard );
        }

        return mMediaType;
    }
    
	/**
	 * MediaTypePJL設定値文字列テーブル.
	 * @return MediaTypePJL設定値文字列テーブル
	 */
    private String[] stringTableByMediaTypePJL() {
    	String [] mMediaTypePJL;
    	
    	// 用紙サイズが封筒、ハガキの場合は封筒またはハガキの項目を追加する。
    	if(isEnvelope(mPaperSize) || isPostCard(mPaperSize)) {
    		
    		mMediaTypePJL = new String[ 11 ];
    	}
    	else {
    		mMediaTypePJL = new String[ 10 ];
    	}

    	mMediaTypePJL[0] = "DEFAULTMEDIATYPE";
    	mMediaTypePJL[1] = "PLAIN";
    	mMediaTypePJL[2] = "LETTERHEAD";
    	mMediaTypePJL[3] = "PREPRINTED";
    	mMediaTypePJL[4] = "PREPUNCHED";
    	mMediaTypePJL[5] = "RECYCLED";
    	mMediaTypePJL[6] = "COLOR";
        mMediaTypePJL[7] = "LABELS";
        mMediaTypePJL[8] = "BOND";
        mMediaTypePJL[9] = "TRANSPARENCY";
       
        if( isEnvelope(mPaperSize) ) {
        	mMediaTypePJL[10] = "ENVELOPE";
        }
        else if( isPostCard(mPaperSize)) {
        	mMediaTypePJL[10] = "POSTCARD";
        }

        return mMediaTypePJL;
    }

    /**
     * Binding設定値文字列のインデックスを返却する.
     * @return Binding設定値文字列のインデックス
     */
    private int getBindingIndex() {
    	
	    String[] bindingList = stringTableByBindingPJL(); 
	    
	    int i = 0;
	    int index = -1;
	    for (String bind: bindingList) {
	    	if (mBinding.equals(bind)) {
	    		index  = i;
	    		break;
	    	} 
	    	i++;
	    }
	    
	    return index;
    }
    
	/**
	 * Binding表示設定値文字列取得.
	 * @return Binding表示設定値文字列
	 */
    private String getBindingDisplayValue() {
		final int index = getBindingIndex();
		final String[] values = stringTableByBinding();
		// mBinding must be in the table for the current mPrintSide, or index is -1 and this
		// throws. For example, "LEFTEDGE" is missing when mPrintSide is 2.
		return values[index];
    }
    
	/**
	 * Binding設定値文字列テーブル.<br>
     * mPrintSideにより項目が変わる<br>
	 * @return Binding設定値文字列テーブル
	 */
    private String[] stringTableByBinding() {

    	String [] mBindingList;
    	// mPrintSide 0 offers left, right and upper; 1 offers left and right; any other value
    	// offers upper only. stringTableByBindingPJL must match this.
    	if ( mPrintSide == 0 ) {
    		mBindingList = new String[3];
    	}
    	else if ( mPrintSide == 1 ) {
    		mBindingList = new String[2];
    	}
    	else {
    		mBindingList = new String[1];
    	}

    	if ( mPrintSide == 0 ) {
       	 mBindingList[0] = getString( R.string.preview_print_binding_left );
     	 mBindingList[1] = getString( R.string.preview_print_binding_right );
    	 mBindingList[2] = getString( R.string.preview_print_binding_upper );

    	}
    	else if ( mPrintSide == 1 ) {
         	 mBindingList[0] = getString( R.string.preview_print_binding_left );
       	 mBindingList[1] = getString( R.string.preview_print_binding_right );

    	}
    	else {
       	 mBindingList[0] = getString( R.string.preview_print_binding_upper );
    	}
         return mBindingList;
    }
    
	/**
	 * BindingPJL設定値文字列テーブル.<br>
     * mPrintSideにより項目が変わる<br>
	 * @return BindingPJL設定値文字列テーブル
	 */
    private String[] stringTableByBindingPJL() {

    	String [] mBindingList;
    	
    	if ( mPrintSide == 0 ) {
    		mBindingList = new String[3];
    	}
    	else if ( mPrintSide == 1 ) {
    		mBindingList = new String[2];
    	}
    	else {
    		mBindingList = new String[1];
    	}

    	if ( mPrintSide == 0 ) {
         	 mBindingList[0] = "LEFTEDGE";
       	 mBindingList[1] = "RIGHTEDGE";
      	 mBindingList[2] = "UPPEREDGE";

    	}
    	else if ( mPrintSide == 1 ) {
           	 mBindingList[0] = "LEFTEDGE";
         	 mBindingList[1] = "RIGHTEDGE";

    	}
    	else {
         	 mBindingList[0] = "UPPEREDGE";
    	}
         return mBindingList;
    }
    
    /**
     * Staple設定値文字列のインデックスを返却する.
     * @return Staple設定値文字列のインデックス
     */
    private int getStapleIndex() {
    	final String[] list = stringTableByStaplePJL(); 
	    
	    int i = 0;
	    int index = -1;
	    for (String media: list) {
	    	if (mStaple.equals(media)) {
	    		index  = i;
	    		break;
	    	} 
	    	i++;
	    }
	    return index;
    }
    
	/**
	 * Staple表示設定値文字列取得.
	 * @return Staple表示設定値文字列
	 */
    private String getStapleDisplayValue() {
    	
    	final int index = getStapleIndex();
    	final String[] values = stringTableByStaple();
    	// mStaple must be in the table for the current staple flags and paper size; a -1 index
    	// throws here.
    	return values[index];
	    
    }
    
	/**
	 * Staple設定値文字列テーブル.<br>
     * ステープル機能の有無と用紙サイズにより項目が変わる<br>
	 * @return Staple設定値文字列テーブル
	 */
    private String[] stringTableByStaple() {

    	String [] mStapleList;
    	
        // Entry order is 0 none, 1 one staple, then two staples, then stapleless. With single,
        // dual and stapleless all present and allowed, there are 4 entries. Without dual it is
        // none, one, stapleless. Without single it is only none and stapleless.
        // stringTableByStaplePJL must build the same shape.
        if ( isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {

        	if(isExistsStapleDual) {
        		
        		if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
        			mStapleList = new String[4];
        			mStapleList[3] = getString( R.string.preview_print_staple_stapleless );
        		}
        		else {
        			mStapleList = new String[3];
        		}
        		mStapleList[2] = getString( R.string.preview_print_staple_two );
        	}
        	else {
        		if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
        			mStapleList = new String[3];
        			mStapleList[2] = getString( R.string.preview_print_staple_stapleless );
        		}
        		else{
        			mStapleList = new String[2];
        		}
        	}
        	mStapleList[1] = getString( R.string.preview_print_staple_one );
		} else if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
			mStapleList = new String[2];
			mStapleList[1] = getString( R.string.preview_print_staple_stapleless );
		}
		else {
			mStapleList = new String[1];
		}
        mStapleList[0] = getString( R.string.preview_print_staple_none );

        return mStapleList;
    }
    
	/**
	 * StaplePJL設定値文字列テーブル.<br>
     * ステープル機能の有無と用紙サイズにより項目が変わる<br>
	 * @return StaplePJL設定値文字列テーブル
	 */
    private String[] stringTableByStaplePJL() {

    	String [] mStapleListPJL;
    	
        // Must mirror stringTableByStaple branch for branch, so that an index means the same entry
        // in both.
        if ( isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {

        	if(isExistsStapleDual) {
        		
        		if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
        			mStapleListPJL = new String[4];
        			mStapleListPJL[3] = "STAPLELESS";
        		}
        		else {
        			mStapleListPJL = new String[3];
        		}
        		mStapleListPJL[2] = "STAPLEBOTH";
        	}
        	else {
        		if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
        			mStapleListPJL = new String[3];
        			mStapleListPJL[2] = "STAPLELESS";
        		}
        		else{
        			mStapleListPJL = new String[2];
        		}
        	}
        	mStapleListPJL[1] = "STAPLELEFT";
		} else if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
			mStapleListPJL = new String[2];
			mStapleListPJL[1] = "STAPLELESS";
		}
		else {
			mStapleListPJL = new String[1];
		}
        mStapleListPJL[0] = "STAPLENO";

        return mStapleListPJL;
    }
    
    /**
     * ステープルの選択可否をチェックする
     */
    private boolean isEnabledStaple() {
    	
    	// A single entry means only "STAPLENO" is offered, so there is nothing to choose.
    	if(stringTableByStaplePJL().length == 1) {
    		 return false;
    	}
    	
    	// mMediaType is a String, so this uses the PJL string overload, not the index one.
    	if (!isEnabledStapleByMediaType(mMediaType)) {
    		return false;
    	}
    	return true;
    }
    /**
     * 用紙種別のインデックスから、ステープルが可能かを判断する
     * @param mediaTypeIndex
     */
    private boolean isEnabledStapleByMediaType(final int mediaTypeIndex) {
    	// The index refers to the current PJL table, which has 10 or 11 entries depending on
    	// mPaperSize.
    	final String mediaTypePjlValue = stringTableByMediaTypePJL()[mediaTypeIndex];
    	return isEnabledStapleByMediaType(mediaTypePjlValue);
    }
    /**
     * 用紙種別PJL文字列から、ステープルが可能かを判断する
     * @param mediaTypePjlValue
     */
    private boolean isEnabledStapleByMediaType(final String mediaTypePjlValue) {
    	return !("LABELS".equals(mediaTypePjlValue)
    			|| "BOND".equals(mediaTypePjlValue)
    			|| "TRANSPARENCY".equals(mediaTypePjlValue)
    			|| "ENVELOPE".equals(mediaTypePjlValue)
    			|| "POSTCARD".equals(mediaTypePjlValue)
    			);
    }
    
    /**
     * Punch設定値文字列のインデックスを返却する.
     * @return Punch設定値文字列のインデックス
     */
    private int getPunchIndex() {
    	
	    String[] list = stringTableByPunchPJL(); 
	    
	    int i = 0;
	    int index = -1;
	    for (String media: list) {
	    	if (mPunch.equals(media)) {
	    		index  = i;
	    		break;
	    	} 
	    	i++;
	    }
	    
	    return index;
    }
    /**
     * Punch表示設定値文字列取得
     * @return Punch表示設定値文字列
     */
    private String getPunchDisplayValue() {
    	final int index = getPunchIndex();
    	final String[] values = stringTableByPunch();
    	// mPunch must be in the current table; "NONE" is always index 0, so it is the one value
    	// valid in every case.
    	return values[index];
    }
    
    /**
     * Punch設定値文字列テーブル.<br>
     * パンチ機能の有無と用紙サイズにより項目が変わる<br>
     * @return Punch設定値文字列テーブル
     */
    private String[] stringTableByPunch() {

    	List<String> mPunchList = new ArrayList();

    	mPunchList.add(getString( R.string.preview_print_punch_none ));
 	
    	if(isEnabledPunchByPaperSize(mPaperSize)) {
         	if(isExistsPunch2Holes) {
           	mPunchList.add(getString( R.string.preview_print_punch_two ));
        	}
         	if(isExistsPunch3Holes) {
           	mPunchList.add(getString( R.string.preview_print_punch_three ));
        	}

         	if(isExistsPunch4Holes) {
           	mPunchList.add(getString( R.string.preview_print_punch_four ));
        	}
         	if(isExistsPunch4HolesWide) {
           	mPunchList.add(getString( R.string.preview_print_punch_fourwide ));
        	}
    	}
    	
    	String[] returnList = new String[mPunchList.size()];
    	
    	for(int i = 0; i < mPunchList.size();i++){
    		returnList[i] = (String) mPunchList.get(i);
    	}
    	
    	return returnList;
    	
    }
    
    /**
     * PunchPJL設定値文字列テーブル.<br>
     * パンチ機能の有無と用紙サイズにより項目が変わる<br>
     * @return PunchPJL設定値文字列テーブル
     */
    private String[] stringTableByPunchPJL() {
    	
    	List<String> mPunchList = new ArrayList();

    	mPunchList.add("NONE");
 	
    	// Hole options are added in the fixed order TWO, THREE, FOUR, FOURWIDE, each only when
    	// present. If the paper size does not allow punching, the table is just "NONE".
    	// stringTableByPunch must add the same entries in the same order.
    	if(isEnabledPunchByPaperSize(mPaperSize)) {
         	if(isExistsPunch2Holes) {
        		mPunchList.add("TWO");
        	}
         	if(isExistsPunch3Holes) {
        		mPunchList.add("THREE");
        	}

         	if(isExistsPunch4Holes) {
        		mPunchList.add("FOUR");
        	}
         	if(isExistsPunch4HolesWide) {
        		mPunchList.add("FOURWIDE");
        	}
    	}
    	
    	String[] returnList = new String[mPunchList.size()];
    	
    	for(int i = 0; i < mPunchList.size();i++){
    		returnList[i] = (String) mPunchList.get(i);
    	}
    	
    	return returnList;
    }
    
    /**
     * パンチの選択可否をチェックする
     */
    private boolean isEnabledPunch() {
    	
    	// A single entry means only "NONE" is offered.
    	if(stringTableByPunchPJL().length == 1) {
    		 return false;
    	}

    	if (!isEnabledPunchByMediaType(mMediaType)) {
    		return false;
    	}
    	return true;
    }
    /**
     * 用紙種別のインデックスから、パンチが可能かを判断する
     * @param mediaTypeIndex
     */
    private boolean isEnabledPunchByMediaType(final int mediaTypeIndex) {
    	final String mediaTypePjlValue = stringTableByMediaTypePJL()[mediaTypeIndex];
    	return isEnabledPunchByMediaType(mediaTypePjlValue);
    }
    /**
     * 用紙種別PJL文字列から、パンチが可能かを判断する
     * @param mediaTypePjlValue
     */
    private boolean isEnabledPunchByMediaType(final String mediaTypePjlValue) {
    	return !("PREPUNCHED".equals(mediaTypePjlValue)
    			|| "LABELS".equals(mediaTypePjlValue)
    			|| "TRANSPARENCY".equals(mediaTypePjlValue)
    			|| "ENVELOPE".equals(mediaTypePjlValue)
    			|| "POSTCARD".equals(mediaTypePjlValue)
    			);
    }
    /**
     * ロケールに応じて既定の用紙サイズ(LETTERまたはA4)を設定する
     */
    private void setDefaultPaperSizeIndex() {
	    String [] paperSizePJLList = stringTableByPaperSizePJL();
	    String paperSize = null;
	    Locale locale = Locale.getDefault();
		// Locale.equals compares the whole locale, so only en_US, en_CA and fr_CA get LETTER. Any
		// other locale, such as es_US, gets A4.
		if (Locale.US.equals(locale) || Locale.CANADA.equals(locale) || Locale.CANADA_FRENCH.equals(locale)){
			paperSize = "LETTER";
		}else{
			paperSize = "A4";
		}
	    
	    int i = 0;
	    // Index 0 is the fallback if the name is not found. Both names are in the table, so LETTER
	    // gives 7 and A4 gives 2.
	    mPaperSize = 0;
	    for (String paper: paperSizePJLList) {
	    	if (paperSize.equals(paper)) {
	    		mPaperSize = i;
	    		break;
	    	} 
	    	i++;
	    }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {		
    	    	switch (requestCode) {
    	    	case 8001:
    	    		// 前のスレッドが走っていた場合は終了させておく
    	    		this.cancelLastThreadSession();

    	    		final PrinterData beforePrinterData = this.getSelectedPrinterData();
    	    		
    	    		// isBackground is true, so no "no printer" alert appears here; the NFC dialog
    	    		// below is shown instead.
    	    		this.getPrinterData(true, false);	// ダイアログは表示しない
    	    		this.updatePrinterDataByMfpCapable();
    	    		final PrinterData afterPrinterData = this.getSelectedPrinterData();
    	    		
    	    		// The dialog opens only when a printer was selected before the reload and none
    	    		// is selected after it. If none was selected before, nothing is shown. The
    	    		// dialog's result comes back as 9895.
    	    		if (beforePrinterData != null && afterPrinterData == null) {
    	    			// プリンターが０件になったので、NFC接続ダイアログを表示する
    	    			int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT
    	    				| NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
    	    			
    	    			
    	    	    	// 接続選択ダイアログを表示
    	    	    	Intent intent2 = new Intent(SplitBasePrintPreviewActivity.this, NfcConnectionDialogActivity.class);
    	    	    	intent2.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
    	    	    	startActivityForResult(intent2, 9895);
    	    		}
    	    		break;
    	    	case 9500:
    	    	{
    	    		// Wi-Fi設定画面からの戻り: SSID表示を更新する
    	    		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    	            String SSID = Common.getSsid(wifiManager);
    	            Button btn = (Button) findViewById(R.id.PrintPreview12);
    	            if(SSID != null && SSID.length() != 0){
    	                btn.setText(SSID);
    	            } else {
    	                if(Common.checkWifiConnect(wifiManager)) {
    	                    btn.setText(R.string.preview_print_ssid_connection);
    	                } else {
    	                    btn.setText(R.string.preview_print_ssid_noconnection);
    	                }
    	            }
    	    		break;
    	    	}
    	    	case 9998:
    	    	{
    	    		// プレビュー画面の生成
    	    		URI uri = super.getUri(data);
    	    		if (uri == null) return;
    	    		mFilePath = super.getFilePath(data);
    	    		createImageView(mFilePath, false);

    	    		// A fixed URI value marks a new addition; the preview has already been created
    	    		// for it.
    	    		if(uri.toString().equals("http://www.google.com/"))
    	    			isNewAdd= true;   
    	    	}
	    	    
	    	    break;
	    	    
		    case 9996:
    	    case 9997:
    	    {
    	    	// On a failed result the flags are left unchanged. The screen closes only when
    	    	// both isNewAdd and isUrlReceive are set.
    	    	if (resultCode != RESULT_OK ) {
    	    		if (this.isNewAdd && isUrlReceive) {
						this.finish();
					}

					return;
    	    	}

				// These locals hide the fields. The fields are cleared right away, so the new-add
				// handling below runs once per successful result.
				boolean isNewAdd = this.isNewAdd;
				boolean isNewAddFirst = this.isNewAddFirst;
				this.isNewAdd = false;
				this.isNewAddFirst = false;
				
				if(requestCode == 9997 &&  ReceiveMailWrapper.getInstance().getIsHtmlMail()){
					includeHtmlMail = true;
				}

			// プレビュー画面の生成
    	    	mFilePath = super.getFilePath(data);
    	    	// Without a file there is nothing to preview, so the screen closes.
    	    	if (mFilePath == null) {
    	    		finish();
    	    		return;
    	    	}
    	    	createImageView(mFilePath, false);

	    		ImageView image = (ImageView)findViewById(R.id.image);
	    		image.setOnClickListener(this);
    	    	
    	    	
	    		// 印刷用プリンター情報設定
	    		if (isNewAddFirst) {
	    			// NFCによるプリンタ登録を制限
	    			SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
	    			PrinterDataManager pdm = new PrinterDataManager(sp);
	    			 WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	    			// When the selected printer for the current SSID was chosen by NFC, the
	    			// connection dialog, with MENUSELECT_NEED_MFP, decides the printer and returns
	    			// as 9899. Otherwise the MFP capabilities are updated at once.
	    			if (pdm.getSelectedPrinterIsPrintByNfc(sp, Common.getSsid(wifiManager))) {
	    				// NFCで選択されたプリンターが選択中の場合はNFC接続ダイアログを表示
		    			int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT
		    				| NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG
		    				| NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
	    				
		    	    	// 接続選択ダイアログを表示
		    	    	Intent intent2 = new Intent(SplitBasePrintPreviewActivity.this, NfcConnectionDialogActivity.class);
		    	    	intent2.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
		    	    	startActivityForResult(intent2, 9899);
	    			} else {
	    				this.updatePrinterDataByMfpCapable();
	    			}
	    		}else if(isNewAdd){
        				this.updatePrinterDataByMfpCapable();
	    		}
    	    	break;
    	    }
    	    
    	    case 9899:
    	    case 9895:
    	    {
    	    	// MFPダイアログの戻り
    	    	// プリンタ選択か確認する
    	    	if (resultCode == RESULT_OK) {
    	    		// 選択されているか判定
    	    		int resultType = data.getIntExtra(NfcConnectionDialogActivity.EXTRA_RETURNTYPE, NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID);
    	    		if (resultType == NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID) {
    	    			// id選択の場合は、保持しているデータを設定する
    	    			String id = data.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID);
    	    			
    	    			this.mPrinterPrimaryKey = id;
    	    			// An id selection drops any held NFC printer, so getPrinterData looks the
    	    			// key up instead.
    	    			mNfcPrinterData = null;	// NFCは無視
    	    		} else {
    	    			ParcelablePrinterData parcelable = data.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA);
    	    			PrinterData printerData = parcelable.toPrinterData();

    	    			setSelectedPrinterDataByNfc(printerData);
    	    			
    	    			/*
    	    			 * NFC接続の場合はPrinterDataManagerへある場合は更新する
    	    			 * ない場合は追加する
    	    			 */
    	    			SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
    					PrinterDataManager pdm = new PrinterDataManager(sp);
    					int index = pdm.getPrinterIndexForKey(printerData.getId());
    					if (index == -1) {
    						// ない場合は追加する
    						pdm.add(sp, printerData);
    					} else {
    						// ある場合は更新する
    						PrinterData oldData = pdm.getPrinterForIndex(index);

    						// オリジナルは保持したい情報は上書きしない
    						String ipAddress = printerData.getipAdd();
    						// Name, location and remarks keep their stored values, with nulls
    						// turned into "". The IP address and the capability flags below come
    						// from the NFC data.
    						oldData.setipAdd(ipAddress);
    						
    						if (oldData.getName() == null) {
    							oldData.setName("");
    						}
    						if (oldData.getlocation() == null) {
    							oldData.setlocation("");
    						}
    						if (oldData.getremarks() == null) {
    							oldData.setremarks("");
    						}
    						
    						oldData.setisCapableRemoteScan(printerData.getIsCapableRemoteScan());
    						oldData.setremoteScanPort(printerData.getremoteScanPort());
    						oldData.setisNovaLight(printerData.getIsNovaLight());
    						oldData.setisNetScan(printerData.getIsNetScan());
    						
    						oldData.setisPrintRelease(printerData.getIsPrintRelease());
    						oldData.setisPrintReleaseDataReceive(printerData.getIsPrintReleaseDataReceive());	
    						oldData.setisAlwaysOn(printerData.getIsAlwaysOn());
    						// The index from getPrinterIndexForKey is passed to update shifted up
    						// by one; keep that offset in step if either call changes.
    						pdm.update(sp, index + 1, oldData);
    					}
    	    		}
    	    	
    	    		// Only the 9895 path, reached after the printer list emptied, cancels the
    	    		// previous thread session.
    	    		if (requestCode == 9895) {
    	    			this.cancelLastThreadSession();
    	    		}
    	    	
    	    		// プリンタ再取得
        			getPrinterData(false, false);
        			this.updatePrinterDataByMfpCapable();
    	    	} else if (requestCode != 9895) {
    	    		// キャンセルの場合は画面を閉じる
    	    		setResult(RESULT_CANCELED, getIntent());
    	    		this.finish();
    	    	}
    	    	break;
    	    }
    	}
    }
    
    
    private void getPrinterData(boolean isBackground, boolean shouldReturnNfcData){
    	
    	// プリンター取得
    	SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
    	PrinterDataManager pdm = new PrinterDataManager(sp);

		
		boolean isReloaded = false;
		// When NFC data is requested and none is held, the stored selection is dropped if the
		// selected printer for the current SSID was chosen by NFC. The key lookup below is then
		// skipped.
		if (shouldReturnNfcData && mNfcPrinterData == null) {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			isReloaded = pdm.getSelectedPrinterIsPrintByNfc(sp, Common.getSsid(wifiManager));
			
			if (isReloaded) {
				this.mPrinterData = null;
				this.mPrinterPrimaryKey = "";
				this.mPrinterIndex = -1;
			}
		} else {
			// A held NFC printer also clears the stored selection and skips the key lookup.
			if (mNfcPrinterData != null) {
				this.mPrinterData = null;
				this.mPrinterPrimaryKey = "";
				this.mPrinterIndex = -1;
				isReloaded = true;
			}
		}
		
		if (!isReloaded) {
			// An empty key means no printer is chosen. A key that is no longer found is treated
			// the same way and falls back to the selected printer for the current SSID.
			boolean isPrinterDataNull = mPrinterPrimaryKey.equals("");
			if (!(isPrinterDataNull)){
				mPrinterIndex = pdm.getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
				if(-1 == mPrinterIndex){
					isPrinterDataNull = true;
				}
			}

			if (isPrinterDataNull) {
				// 選択されているプリンタ情報を再取得
			    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				PrinterData pd = pdm.getSelectedPrinter(sp, Common.getSsid(wifiManager));
				if (pd == null) {
					mPrinterPrimaryKey = "";
				} else {
					mPrinterPrimaryKey = pd.getId();
				}

				if (!mPrinterPrimaryKey.equals("")) {
					mPrinterIndex = pdm.getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
				} else {
					mPrinterIndex = -1;
				}
			}
			
			// 印刷用プリンター情報設定
			if (mPrinterIndex == -1) {
				mPrinterData = null;
				mPrinterPrimaryKey = "";
			} else {
				mPrinterData = pdm.getPrinterForIndexInclude(mPrinterIndex);
			}
			
		}
		
		PrinterData printerData = getSelectedPrinterData();
		if (printerData != null) {
			// タイトルバーに選択中のプリンター情報を表示する
			String title = createTitleString(printerData, mPrintMaxPageReal);
			setTitle(title);
		} else {
			// プリンタ未選択
    		setTitle(getText(R.string.preview_print_item7));
    		// Background reloads only set the title; the alert is shown only for foreground calls.
    		if (!isBackground){
    			Common.showSimpleAlertDialog(R.string.MSG_NO_PRINTER, this);
    		}
		}
		updateAllButton(printerData);
    }

    
}
