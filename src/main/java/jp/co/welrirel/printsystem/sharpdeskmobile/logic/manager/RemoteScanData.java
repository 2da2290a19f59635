/*
 * Holds the remote scan settings, loads them from SharedPreferences under fixed keys, and writes
 * them back. The loading constructor reads each value and swaps it for the option's default key
 * when the device's capability map lacks it. It also forces fixed values when the special mode is
 * "multi_crop" or the original size is "long". Later steps read fields set by earlier ones: the
 * format list reads specialMode and originalSize, the high-compression list reads
 * fileFormatColorUI, the ratio map reads both of those, and the encryption check also reads
 * compressionRatioUI. So the order of steps in the constructor matters. setRemoteScanData stores
 * every field, and resetRemoteScanData removes every key so that the next load falls back to
 * defaults.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.RemoteScanSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanOptions;

/**
 * リモートスキャンセッションにより設定される情報を格納するクラス。
 */
public class RemoteScanData {

    /**
     * Preference keys. setRemoteScanData saves each field under the key of matching name, and
     * resetRemoteScanData removes that key.
     */
    private final static String COLORMODE_KEY = "remotescan_colorMode"; //$NON-NLS-1$
    /**
     * This is the only key declared public, so code outside the class can refer to the saved
     * original size by this constant.
     */
    public final static String ORIGINALSIZE_KEY = "remotescan_originalSize"; //$NON-NLS-1$
    private final static String SENDSIZE_KEY = "remotescan_sendSize"; //$NON-NLS-1$
    private final static String RESOLUTION_KEY = "remotescan_resolution"; //$NON-NLS-1$
    private final static String EXPOSURELEVEL_KEY = "remotescan_exposureLevel"; //$NON-NLS-1$
    private final static String EXPOSUREMODE_KEY = "remotescan_exposureMode"; //$NON-NLS-1$
    private final static String DUPLEXMODE_KEY = "remotescan_duplexMode"; //$NON-NLS-1$
    private final static String DUPLEXDIR_KEY = "remotescan_duplexDir"; //$NON-NLS-1$
    private final static String SPECIALMODE_KEY = "remotescan_specialMode"; //$NON-NLS-1$
    private final static String PAGESPERFILE_KEY = "remotescan_pagesPerFile"; //$NON-NLS-1$
    private final static String EVERYPAGEFILE_KEY = "remotescan_everyPageFile"; //$NON-NLS-1$
    private final static String ROTATION_KEY = "remotescan_rotation"; //$NON-NLS-1$
    private final static String PDFPASSWORD_KEY = "remotescan_pdfPassword"; //$NON-NLS-1$
    private final static String ISENCRYPT_KEY = "remotescan_isEncrypt"; //$NON-NLS-1$
    private final static String FILEFORMAT_KEY = "remotescan_fileFormat"; //$NON-NLS-1$
    private final static String COMPRESSIONUI_KEY = "remotescan_compressionUI"; //$NON-NLS-1$
    private final static String COMPRESSIONRATIOUI_KEY = "remotescan_compressionRatioUI"; //$NON-NLS-1$
    private final static String FILEFORMATCOLORUI_KEY = "remotescan_fileFormatColorUI"; //$NON-NLS-1$
    private final static String FILEFORMATUI_KEY = "remotescan_fileFormatUI"; //$NON-NLS-1$
    private final static String HIGHCOMPRESSIONPDFTYPEUI_KEY = "remotescan_highCompressionPdfTypeUI"; //$NON-NLS-1$
    private final static String FORMATCOLORUI_KEY = "remotescan_formatColorUI"; //$NON-NLS-1$
    private final static String USEOCR_KEY = "remotescan_useOCR"; //$NON-NLS-1$
    private final static String OCRLANGUAGE_KEY = "remotescan_ocrLanguage"; //$NON-NLS-1$
    private final static String OCROUTPUTFONT_KEY = "remotescan_ocrOutputFont"; //$NON-NLS-1$
    private final static String CORRECTIMAGEROTATION_KEY = "remotescan_correctImageRotation"; //$NON-NLS-1$
    private final static String EXTRACTFILENAME_KEY = "remotescan_extractFileName"; //$NON-NLS-1$
    private final static String OCRACCURACY_KEY = "remotescan_ocrAccuracy"; //$NON-NLS-1$

    /**
     * The no-argument constructor leaves these empty strings, zeros and falses as they are. A
     * field also keeps this value when the loading constructor stops early on an exception before
     * reaching it.
     */
    private String colorMode = ""; //$NON-NLS-1$
    private String originalSize = ""; //$NON-NLS-1$
    private String sendSize = ""; //$NON-NLS-1$
    private String resolution = ""; //$NON-NLS-1$
    private int exposureLevel = 0;
    private String exposureMode = ""; //$NON-NLS-1$
    private String duplexMode = ""; //$NON-NLS-1$
    private String duplexDir = ""; //$NON-NLS-1$
    private String specialMode = ""; //$NON-NLS-1$
    private int pagesPerFile = 0;
    private boolean everyPageFile = false;
    private String rotation = ""; //$NON-NLS-1$
    private String pdfPassword = ""; //$NON-NLS-1$
    private boolean isEncrypt = false;
    /**
     * Holds the device-level format key, such as "compact_pdf". fileFormatColorUI holds the UI
     * family, such as "pdf".
     */
    private String fileFormat = ""; //$NON-NLS-1$
    private String compressionUI = ""; //$NON-NLS-1$
    private String compressionRatioUI = ""; //$NON-NLS-1$
    private String fileFormatColorUI = ""; //$NON-NLS-1$
    /**
     * Equals fileFormatColorUI, except that a "jpeg" choice is stored here as "tiff".
     */
    private String fileFormatUI = ""; //$NON-NLS-1$
    private String highCompressionPdfTypeUI = ""; //$NON-NLS-1$
    private String formatColorUI = ""; //$NON-NLS-1$
    private String useOCR = ""; //$NON-NLS-1$
    private String ocrLanguage = ""; //$NON-NLS-1$
    private String ocrOutputFont = ""; //$NON-NLS-1$
    private String correctImageRotation = ""; //$NON-NLS-1$
    private String extractFileName = ""; //$NON-NLS-1$
    private String ocrAccuracy = ""; //$NON-NLS-1$

    /**
     * コンストラクタ
     */
    public RemoteScanData() {
    }

    /**
     * コンストラクタ
     * @param sharedPreferences シェアードプリファレンス
     * @param remoteScanOptions リモートスキャンオプション
     * @param context コンテキスト
     */
    public RemoteScanData(SharedPreferences sharedPreferences, RemoteScanOptions remoteScanOptions, Context context) {
        // Most string values follow one pattern: read the value with the option's default key as
        // fallback, then replace it with that default if the capability map lacks it. This drops a
        // value saved for a device with other capabilities. An exception anywhere jumps to the
        // catch below and leaves every later field at its initial value.
        try {
            colorMode = sharedPreferences.getString(COLORMODE_KEY, remoteScanOptions.getColorModeOption().getDefaultKey());
            if (!remoteScanOptions.getColorModeOption().getCapableOptions().containsKey(colorMode)) {
                colorMode = remoteScanOptions.getColorModeOption().getDefaultKey();
            }

            // specialMode is settled before the sizes, duplex, page split, rotation, format lists
            // and OCR fields, because each of them tests it for "multi_crop".
            specialMode = sharedPreferences.getString(SPECIALMODE_KEY, remoteScanOptions.getSpecialModeOption().getDefaultKey());
            if (!remoteScanOptions.getSpecialModeOption().getCapableOptions().containsKey(specialMode)) {
                specialMode = remoteScanOptions.getSpecialModeOption().getDefaultKey();
            }

            if ("multi_crop".equals(specialMode)) {

                // Under multi_crop the saved original size is ignored. Because the value is
                // "auto", the "long" checks further down do not apply in this mode.
                originalSize = "auto";

            } else {

            	originalSize = sharedPreferences.getString(ORIGINALSIZE_KEY, remoteScanOptions.getOriginalSizeOption().getDefaultKey());
            	// The membership test uses the capability map from the RemoteScanSession
            	// singleton, given the context, rather than remoteScanOptions. The fallback value
            	// still comes from remoteScanOptions.
            	if (!RemoteScanSession.getInstance().getOriginalSizeCapableOptions(context).containsKey(originalSize)) {
            		originalSize = remoteScanOptions.getOriginalSizeOption().getDefaultKey();
            	}
            }

            if ("multi_crop".equals(specialMode)) {

                // Under multi_crop the saved send size is ignored as well.
                sendSize = "auto";

            } else {

            	sendSize = sharedPreferences.getString(SENDSIZE_KEY, remoteScanOptions.getSendSizeOption().getDefaultKey());
            	// Like the original size, the send size is checked against the session singleton's
            	// map, here without a context, and falls back to the remoteScanOptions default.
            	if (!RemoteScanSession.getInstance().getSendSizeCapableOptions().containsKey(sendSize)) {
            		sendSize = remoteScanOptions.getSendSizeOption().getDefaultKey();
            	}
            }

            resolution = sharedPreferences.getString(RESOLUTION_KEY, remoteScanOptions.getResolutionOption().getDefaultKey());
            if (!remoteScanOptions.getResolutionOption().getCapableOptions().containsKey(resolution)) {
                resolution = remoteScanOptions.getResolutionOption().getDefaultKey();
            }

            // マルチクロップでは 600 を除く最大の解像度を使う
            if ("multi_crop".equals(specialMode) && "600".equals(resolution)) {
                // Finds the largest capable key other than "600", comparing the keys as integers.
                // For keys {"200","300","400","600"}, max ends as "400". If "600" is the only key,
                // max stays empty and resolution becomes "". A key that is not a decimal number
                // makes parseInt throw, which ends loading through the catch.
                String max = "";
                for (Map.Entry<String, String> entry : remoteScanOptions.getResolutionOption().getCapableOptions().entrySet()) {
                    if (!"600".equals(entry.getKey())) {
                        if ("".equals(max)) {
                            max = entry.getKey();
                        } else {
                            if (Integer.parseInt(max) < Integer.parseInt(entry.getKey())) {
                                max = entry.getKey();
                            }
                        }
                    }
                }
                resolution = max;
            }

            // The exposure level is taken as saved, with no capability check. Its fallback comes
            // from getDefaultValue rather than from a key.
            exposureLevel = sharedPreferences.getInt(EXPOSURELEVEL_KEY, remoteScanOptions.getExposureLevelOption().getDefaultValue());

            exposureMode = sharedPreferences.getString(EXPOSUREMODE_KEY, remoteScanOptions.getExposureModeOption().getDefaultKey());
            if (!remoteScanOptions.getExposureModeOption().getCapableOptions().containsKey(exposureMode)) {
                exposureMode = remoteScanOptions.getExposureModeOption().getDefaultKey();
            }

            if ("multi_crop".equals(specialMode)) {

                // Multi_crop forces single-sided scanning. The duplex direction ignores the saved
                // value and takes the option's default key unchecked.
                duplexMode = "simplex";

                duplexDir = remoteScanOptions.getDuplexDirOption().getDefaultKey();

            } else {

            	// Outside multi_crop, mode and direction are each checked against their own
            	// capability map, independently of one another.
            	duplexMode = sharedPreferences.getString(DUPLEXMODE_KEY, remoteScanOptions.getDuplexModeOption().getDefaultKey());
            	if (!remoteScanOptions.getDuplexModeOption().getCapableOptions().containsKey(duplexMode)) {
            		duplexMode = remoteScanOptions.getDuplexModeOption().getDefaultKey();
            	}

            	duplexDir = sharedPreferences.getString(DUPLEXDIR_KEY, remoteScanOptions.getDuplexDirOption().getDefaultKey());
            	if (!remoteScanOptions.getDuplexDirOption().getCapableOptions().containsKey(duplexDir)) {
            		duplexDir = remoteScanOptions.getDuplexDirOption().getDefaultKey();
            	}
            }

            if ("multi_crop".equals(specialMode)) {

                // Multi_crop forces one file per page.
                everyPageFile = true;
                pagesPerFile = 1;

            } else {

            	pagesPerFile = sharedPreferences.getInt(PAGESPERFILE_KEY, remoteScanOptions.getPagesPerFileOption().getDefaultValue());
            	// With no saved flag, everyPageFile defaults to true exactly when pagesPerFile is
            	// nonzero. For example, a pagesPerFile of 0 gives false and 3 gives true.
            	everyPageFile = sharedPreferences.getBoolean(EVERYPAGEFILE_KEY, (pagesPerFile != 0));
            }

            if ("multi_crop".equals(specialMode) || "long".equals(originalSize)) {

                // Rotation is forced off for multi_crop and for a "long" original. This test
                // relies on originalSize having been settled above.
                rotation = "rot_off";

            } else {

            	rotation = sharedPreferences.getString(ROTATION_KEY, remoteScanOptions.getRotationOption().getDefaultKey());
            	if (!remoteScanOptions.getRotationOption().getCapableOptions().containsKey(rotation)) {
            		rotation = remoteScanOptions.getRotationOption().getDefaultKey();
            	}
            }

            // The device key is validated on its own. Nothing here ties it to the UI format chosen
            // below.
            fileFormat = sharedPreferences.getString(FILEFORMAT_KEY, remoteScanOptions.getFileFormatOption().getDefaultKey());
            if (!remoteScanOptions.getFileFormatOption().getCapableOptions().containsKey(fileFormat)) {
                fileFormat = remoteScanOptions.getFileFormatOption().getDefaultKey();
            }

            // The default UI format is derived from the default device key; for example, a default
            // of "encrypt_compact_pdf" gives "pdf". The list is built from the current specialMode
            // and originalSize, which is why those are assigned first.
            String defaultFileFormatColorUI = convertFileFormatUI(remoteScanOptions.getFileFormatOption().getDefaultKey());
            List<String> fileFormatColorUIList = getFileFormatColorUIList(remoteScanOptions);

            fileFormatColorUI = sharedPreferences.getString(FILEFORMATCOLORUI_KEY, defaultFileFormatColorUI);
            // Fallback order is the saved value, then the derived default if the list offers it,
            // then the list's first entry. If the list is empty, get(0) throws
            // IndexOutOfBoundsException and the catch ends loading here.
            if (!fileFormatColorUIList.contains(fileFormatColorUI)) {
                if (fileFormatColorUIList.contains(defaultFileFormatColorUI)) {
                    fileFormatColorUI = defaultFileFormatColorUI;
                } else {
                    fileFormatColorUI = fileFormatColorUIList.get(0);
                }
            }

            if ("jpeg".equals(fileFormatColorUI)) {
                fileFormatUI = "tiff";
            } else {
                fileFormatUI = fileFormatColorUI;
            }

            // compressionUI is not checked against any capability list. Only its default varies:
            // "none" for jpeg and "mmr" otherwise.
            String defaultCompressionUIKey = "mmr";
            if ("jpeg".equals(fileFormatColorUI)) {
                defaultCompressionUIKey = "none";
            }
            compressionUI = sharedPreferences.getString(COMPRESSIONUI_KEY, defaultCompressionUIKey);

            if ("multi_crop".equals(specialMode)) {

                // Multi_crop rules out every high-compression PDF type.
                highCompressionPdfTypeUI = "none";

            } else {

            	// The list is built from the fileFormatColorUI set above. A saved type not offered
            	// for that format falls back to "none", which the list always holds.
            	List<String> highCompressionPdfTypeUIList = getHighCompressionPdfTypeList(remoteScanOptions);

            	highCompressionPdfTypeUI = sharedPreferences.getString(HIGHCOMPRESSIONPDFTYPEUI_KEY, "none");
            	if (!highCompressionPdfTypeUIList.contains(highCompressionPdfTypeUI)) {
            		highCompressionPdfTypeUI = "none";
            	}
            }

            // This runs after highCompressionPdfTypeUI is set, because getCompressionRatioMap adds
            // "priority_black" only when that field is "none". Take a saved "priority_black" under
            // "compact": it is kept only if the ratio capability map already has that key, and
            // becomes "middle" otherwise. "middle" itself is assigned without checking the map.
            compressionRatioUI = sharedPreferences.getString(COMPRESSIONRATIOUI_KEY, "middle");
            Map<String, String> compressionRatioUIMap = getCompressionRatioMap(remoteScanOptions);
            if (!compressionRatioUIMap.containsKey(compressionRatioUI)) {
                compressionRatioUI = "middle";
            }

            // The default is "monochrome" only when colorMode is "monochrome", otherwise "color".
            // The saved value is used without any check.
            String defaultFormatColorUI = "color";
            if ("monochrome".equals(colorMode)) { //$NON-NLS-1$
            	defaultFormatColorUI = "monochrome";
            }
            formatColorUI = sharedPreferences.getString(FORMATCOLORUI_KEY, defaultFormatColorUI);

            // The password is read with an empty default and no validation.
            pdfPassword = sharedPreferences.getString(PDFPASSWORD_KEY, ""); //$NON-NLS-1$

            // A saved flag counts only when the encrypt group applies to the current PDF choice.
            // With no saved flag the default is true when a password is stored: a 4-character
            // password gives true, an empty one gives false. Outside the group the flag is false.
            if (isVisibleEncryptGroup(remoteScanOptions)) {
                isEncrypt = sharedPreferences.getBoolean(ISENCRYPT_KEY, (pdfPassword.length() > 0) ? true : false);
            } else {
                isEncrypt = false;
            }

            // TIFF and JPEG carry no OCR settings, so all six OCR fields are cleared to empty
            // strings.
            if ("tiff".equals(fileFormatColorUI) || "jpeg".equals(fileFormatColorUI)) {

                useOCR = "";
                ocrLanguage = "";
                ocrOutputFont = "";
                correctImageRotation = "";
                extractFileName = "";
                ocrAccuracy = "";

            } else {

                if ("pdfa_1a".equals(fileFormatColorUI) || "docx".equals(fileFormatColorUI) || "xlsx".equals(fileFormatColorUI) || "pptx".equals(fileFormatColorUI)) {

                    // These four UI formats always set useOCR to "true", whatever was saved.
                    useOCR = "true";

                } else {

                    if ("multi_crop".equals(specialMode) || "long".equals(originalSize)) {

                        // For the remaining PDF formats under multi_crop or a long original, OCR
                        // is switched off regardless of the saved value.
                        useOCR = "false";

                    } else {

                		// useOCR is a string checked against the option's capability keys like the
                		// other settings, not parsed as a boolean.
                		useOCR = sharedPreferences.getString(USEOCR_KEY, remoteScanOptions.getUseOCROption().getDefaultKey());

                		if (!remoteScanOptions.getUseOCROption().getCapableOptions().containsKey(useOCR)) {

                			useOCR = remoteScanOptions.getUseOCROption().getDefaultKey();
                		}
                    }
                }

            	// This check is separate from the useOCR choice above. Under multi_crop or a long
            	// original the detail fields are emptied. In these modes the list offers no
            	// pdfa_1a or office formats, so only pdf or pdfa reach this branch.
            	if ("multi_crop".equals(specialMode) || "long".equals(originalSize)) {

            		ocrLanguage = "";
            		ocrOutputFont = "";
            		correctImageRotation = "";
            		extractFileName = "";
            		ocrAccuracy = "";

            	} else {

            		// The language is settled before the font, because the font's default and
            		// capability map are looked up per language.
            		ocrLanguage = sharedPreferences.getString(OCRLANGUAGE_KEY, remoteScanOptions.getOCRLanguageOption().getDefaultKey());
            		if (!remoteScanOptions.getOCRLanguageOption().getCapableOptions().containsKey(ocrLanguage)) {
            			ocrLanguage = remoteScanOptions.getOCRLanguageOption().getDefaultKey();
            		}

            		// A font saved for one language is dropped when the current language's map
            		// lacks it, and that language's default font is used instead.
            		ocrOutputFont = sharedPreferences.getString(OCROUTPUTFONT_KEY, remoteScanOptions.getOCROutputFontOption().getDefaultKeyByLang(ocrLanguage));
            		if (!remoteScanOptions.getOCROutputFontOption().getCapableOptionsByLang(ocrLanguage).containsKey(ocrOutputFont)) {
            			ocrOutputFont = remoteScanOptions.getOCROutputFontOption().getDefaultKeyByLang(ocrLanguage);
            		}

            		correctImageRotation = sharedPreferences.getString(CORRECTIMAGEROTATION_KEY, remoteScanOptions.getCorrectImageRotationOption().getDefaultKey());
            		if (!remoteScanOptions.getCorrectImageRotationOption().getCapableOptions().containsKey(correctImageRotation)) {
            			correctImageRotation = remoteScanOptions.getCorrectImageRotationOption().getDefaultKey();
            		}

            		extractFileName = sharedPreferences.getString(EXTRACTFILENAME_KEY, remoteScanOptions.getExtractFileNameOption().getDefaultKey());
            		if (!remoteScanOptions.getExtractFileNameOption().getCapableOptions().containsKey(extractFileName)) {
            			extractFileName = remoteScanOptions.getExtractFileNameOption().getDefaultKey();
            		}

            		ocrAccuracy = sharedPreferences.getString(OCRACCURACY_KEY, remoteScanOptions.getOCRAccuracyOption().getDefaultKey());
            		if (!remoteScanOptions.getOCRAccuracyOption().getCapableOptions().containsKey(ocrAccuracy)) {
            			ocrAccuracy = remoteScanOptions.getOCRAccuracyOption().getDefaultKey();
            		}

            	}
            }

        } catch (Exception e) {
            // 上記の処理では RemoteScanData に書き込む処理のみ行っているだけなので、
            // 例外が発生する場合は何もせずに抜ける
        }
    }

    // FileFormatColorUI の一覧を取得する
    private List<String> getFileFormatColorUIList(RemoteScanOptions remoteScanOptions) {

        // Builds the UI format choices in fixed order: pdf, pdfa_1a, pdfa, tiff, jpeg, docx, xlsx,
        // pptx. Each is added at most once, when some matching device key exists. pdfa_1a and the
        // three office formats are left out under multi_crop or a long original. It reads the
        // specialMode and originalSize fields, so it gives the intended list only after the
        // constructor has set them.
        List<String> fileFormatColorUIList = new ArrayList<>();
        if (isPdfSupport(remoteScanOptions)) {
            String fileFormat = "pdf";
            fileFormatColorUIList.add(fileFormat);
        }
        if (isPdfa1aSupport(remoteScanOptions) && !"multi_crop".equals(specialMode) && !"long".equals(originalSize)) {
            String fileFormat = "pdfa_1a";
            fileFormatColorUIList.add(fileFormat);
        }
        if (isPdfaSupport(remoteScanOptions)) {
            String fileFormat = "pdfa";
            fileFormatColorUIList.add(fileFormat);
        }
        if (isTiffSupport(remoteScanOptions)) {
            String fileFormat = "tiff";
            fileFormatColorUIList.add(fileFormat);
        }
        if (isJpegSupport(remoteScanOptions)) {
            String fileFormat = "jpeg";
            fileFormatColorUIList.add(fileFormat);
        }
        if (isDocxSupport(remoteScanOptions) && !"multi_crop".equals(specialMode) && !"long".equals(originalSize)) {
            String fileFormat = "docx";
            fileFormatColorUIList.add(fileFormat);
        }
        if (isXlsxSupport(remoteScanOptions) && !"multi_crop".equals(specialMode) && !"long".equals(originalSize)) {
            String fileFormat = "xlsx";
            fileFormatColorUIList.add(fileFormat);
        }
        if (isPptxSupport(remoteScanOptions) && !"multi_crop".equals(specialMode) && !"long".equals(originalSize)) {
            String fileFormat = "pptx";
            fileFormatColorUIList.add(fileFormat);
        }

        return fileFormatColorUIList;
    }

    /**
     * True if any device format key belongs to the plain PDF family, including the encrypted,
     * priority-black and compact variants. The other is*Support helpers scan the same key set the
     * same way: they return true on the first match and false when nothing matches, including for
     * an empty set.
     */
    private boolean isPdfSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("pdf".equals(key)
            || "priority_black_pdf".equals(key)
            || "encrypt_pdf".equals(key)
            || "encrypt_priority_black_pdf".equals(key)
            || "compact_pdf".equals(key)
            || "encrypt_compact_pdf".equals(key)
            || "compact_pdf_ultra_fine".equals(key)
            || "encrypt_compact_pdf_ultra_fine".equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the four pdfa_1a keys. None of them overlaps the plain pdfa keys checked next.
     */
    private boolean isPdfa1aSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("pdfa_1a".equals(key)
            || "priority_black_pdfa_1a".equals(key)
            || "compact_pdfa_1a".equals(key)
            || "compact_pdfa_1a_ultra_fine".equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses exact equality, so "pdfa_1a" and its variants do not count as pdfa support.
     */
    private boolean isPdfaSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("pdfa".equals(key)
            || "priority_black_pdfa".equals(key)
            || "compact_pdfa".equals(key)
            || "compact_pdfa_ultra_fine".equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tiff, jpeg, docx, xlsx and pptx checks each look for one exact key; no variants are
     * accepted for them.
     */
    private boolean isTiffSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("tiff".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isJpegSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("jpeg".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDocxSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("docx".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isXlsxSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("xlsx".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPptxSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("pptx".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isVisibleEncryptGroup(RemoteScanOptions remoteScanOptions) {
        // Only the "pdf" UI family can show encryption. For every other family, isEncrypt ends up
        // false in the constructor.
        if (!"pdf".equals(fileFormatColorUI)) {
            return false;
        }

        // Four cases, each needing its own encrypted device key. No high compression and not
        // priority black needs "encrypt_pdf". No high compression with priority black needs
        // "encrypt_priority_black_pdf". "compact" needs "encrypt_compact_pdf", and
        // "compact_ultra_fine" needs "encrypt_compact_pdf_ultra_fine". For example, pdf with
        // "compact" on a device listing "compact_pdf" but not "encrypt_compact_pdf" gives false.
        if (("none".equals(highCompressionPdfTypeUI)
          && !"priority_black".equals(compressionRatioUI)
          && isEncryptPdfSupport(remoteScanOptions))
         || ("none".equals(highCompressionPdfTypeUI)
          && "priority_black".equals(compressionRatioUI)
          && isEncryptPriorityBlackPdfSupport(remoteScanOptions))
         || ("compact".equals(highCompressionPdfTypeUI)
          && isEncryptCompactPdfSupport(remoteScanOptions))
         || ("compact_ultra_fine".equals(highCompressionPdfTypeUI)
          && isEncryptCompactPdfUltraFineSupport(remoteScanOptions))) {
            return true;
        }

        return false;
    }

    /**
     * The four encrypted-variant checks below each test a single exact key, matching one case of
     * isVisibleEncryptGroup.
     */
    private boolean isEncryptPdfSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("encrypt_pdf".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEncryptPriorityBlackPdfSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("encrypt_priority_black_pdf".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEncryptCompactPdfSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("encrypt_compact_pdf".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEncryptCompactPdfUltraFineSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("encrypt_compact_pdf_ultra_fine".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private List<String> getHighCompressionPdfTypeList(RemoteScanOptions remoteScanOptions) {

        List<String> highCompressionPdfTypeList = new ArrayList<>();

        // "none" is always first, so the constructor's fallback value is always a member of the
        // list.
        highCompressionPdfTypeList.add("none");

        // At most one "compact" entry is added, chosen by the UI family. tiff, jpeg and the office
        // formats get no entry here.
        if ("pdf".equals(fileFormatColorUI) && isPdfCompactSupport(remoteScanOptions)) {
            String highCompressionPdfType = "compact";
            highCompressionPdfTypeList.add(highCompressionPdfType);
        } else if ("pdfa".equals(fileFormatColorUI) && isPdfaCompactSupport(remoteScanOptions)) {
            String highCompressionPdfType = "compact";
            highCompressionPdfTypeList.add(highCompressionPdfType);
        } else if ("pdfa_1a".equals(fileFormatColorUI) && isPdfa1aCompactSupport(remoteScanOptions)) {
            String highCompressionPdfType = "compact";
            highCompressionPdfTypeList.add(highCompressionPdfType);
        }

        // The ultra-fine entry follows the same pattern independently, so a list can be ["none",
        // "compact", "compact_ultra_fine"].
        if ("pdf".equals(fileFormatColorUI) && isPdfCompactUltraFineSupport(remoteScanOptions)) {
            String highCompressionPdfType = "compact_ultra_fine";
            highCompressionPdfTypeList.add(highCompressionPdfType);
        } else if ("pdfa".equals(fileFormatColorUI) && isPdfaCompactUltraFineSupport(remoteScanOptions)) {
            String highCompressionPdfType = "compact_ultra_fine";
            highCompressionPdfTypeList.add(highCompressionPdfType);
        } else if ("pdfa_1a".equals(fileFormatColorUI) && isPdfa1aCompactUltraFineSupport(remoteScanOptions)) {
            String highCompressionPdfType = "compact_ultra_fine";
            highCompressionPdfTypeList.add(highCompressionPdfType);
        }

        return highCompressionPdfTypeList;
    }

    /**
     * The pdf compact check also accepts the encrypted compact key. The pdfa and pdfa_1a checks
     * below accept only their single plain key.
     */
    private boolean isPdfCompactSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("compact_pdf".equals(key)
            || "encrypt_compact_pdf".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPdfCompactUltraFineSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("compact_pdf_ultra_fine".equals(key)
            || "encrypt_compact_pdf_ultra_fine".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPdfaCompactSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("compact_pdfa".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPdfaCompactUltraFineSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("compact_pdfa_ultra_fine".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPdfa1aCompactSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("compact_pdfa_1a".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPdfa1aCompactUltraFineSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("compact_pdfa_1a_ultra_fine".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, String> getCompressionRatioMap(RemoteScanOptions remoteScanOptions) {

        // Starts from the ratio capability map and adds "priority_black" when no high compression
        // is chosen, the UI family has a priority-black device key, and the mode is not
        // multi_crop. The added value is a placeholder, because the caller tests only keys. The
        // entry is put directly into the map returned by getCapableOptions.
        Map<String, String> compressionRatioMap = remoteScanOptions.getCompressionRatioOption().getCapableOptions();

        if ("none".equals(highCompressionPdfTypeUI) && (("pdf".equals(fileFormatColorUI) && isPriorityBlackPdfSupport(remoteScanOptions) )
         || ("pdfa".equals(fileFormatColorUI) && isPriorityBlackPdfaSupport(remoteScanOptions) )
         || ("pdfa_1a".equals(fileFormatColorUI) && isPriorityBlackPdfa1aSupport(remoteScanOptions) )) && !"multi_crop".equals(specialMode)) {
            compressionRatioMap.put("priority_black", "dummy");
        }

        return compressionRatioMap;
    }

    /**
     * The pdf priority-black check also accepts the encrypted key. The pdfa and pdfa_1a checks
     * below each test one exact key.
     */
    private boolean isPriorityBlackPdfSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("priority_black_pdf".equals(key)
            || "encrypt_priority_black_pdf".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPriorityBlackPdfaSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("priority_black_pdfa".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPriorityBlackPdfa1aSupport(RemoteScanOptions remoteScanOptions) {
        Iterator<String> it = remoteScanOptions.getFileFormatOption().getCapableOptions().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            if ("priority_black_pdfa_1a".equals(key)) {
                return true;
            }
        }
        return false;
    }

    private String convertFileFormatUI(String fileFormat) {

        // Maps a device format key to its UI family: eight pdf variants give "pdf", four give
        // "pdfa" and four give "pdfa_1a". tiff, jpeg, docx, xlsx and pptx map to themselves. Any
        // other key, null included, falls through to "pdf". For example, "priority_black_pdfa_1a"
        // gives "pdfa_1a".
        String fileFormatUI = "pdf";

        if ("pdf".equals(fileFormat)) {
            fileFormatUI = "pdf";
        } else if ("priority_black_pdf".equals(fileFormat)) {
            fileFormatUI = "pdf";
        } else if ("encrypt_pdf".equals(fileFormat)) {
            fileFormatUI = "pdf";
        } else if ("encrypt_priority_black_pdf".equals(fileFormat)) {
            fileFormatUI = "pdf";
        } else if ("compact_pdf".equals(fileFormat)) {
            fileFormatUI = "pdf";
        } else if ("encrypt_compact_pdf".equals(fileFormat)) {
            fileFormatUI = "pdf";
        } else if ("compact_pdf_ultra_fine".equals(fileFormat)) {
            fileFormatUI = "pdf";
        } else if ("encrypt_compact_pdf_ultra_fine".equals(fileFormat)) {
            fileFormatUI = "pdf";
        } else if ("pdfa".equals(fileFormat)) {
            fileFormatUI = "pdfa";
        } else if ("priority_black_pdfa".equals(fileFormat)) {
            fileFormatUI = "pdfa";
        } else if ("compact_pdfa".equals(fileFormat)) {
            fileFormatUI = "pdfa";
        } else if ("compact_pdfa_ultra_fine".equals(fileFormat)) {
            fileFormatUI = "pdfa";
        } else if ("pdfa_1a".equals(fileFormat)) {
            fileFormatUI = "pdfa_1a";
        } else if ("priority_black_pdfa_1a".equals(fileFormat)) {
            fileFormatUI = "pdfa_1a";
        } else if ("compact_pdfa_1a".equals(fileFormat)) {
            fileFormatUI = "pdfa_1a";
        } else if ("compact_pdfa_1a_ultra_fine".equals(fileFormat)) {
            fileFormatUI = "pdfa_1a";
        } else if ("tiff".equals(fileFormat)) {
            fileFormatUI = "tiff";
        } else if ("jpeg".equals(fileFormat)) {
            fileFormatUI = "jpeg";
        } else if ("docx".equals(fileFormat)) {
            fileFormatUI = "docx";
        } else if ("xlsx".equals(fileFormat)) {
            fileFormatUI = "xlsx";
        } else if ("pptx".equals(fileFormat)) {
            fileFormatUI = "pptx";
        }

        return fileFormatUI;
    }

    /**
     * @return colorMode
     */
    public String getColorMode() {
        return colorMode;
    }

    /**
     * @param colorMode
     */
    public void setColorMode(String colorMode) {
        // Setters store values as given. They skip the capability checks and multi_crop rules of
        // the loading constructor, and nothing is persisted until setRemoteScanData is called.
        this.colorMode = colorMode;
    }

    /**
     * @return originalSize
     */
    public String getOriginalSize() {
        return originalSize;
    }

    /**
     * @param originalSize
     */
    public void setOriginalSize(String originalSize) {
        this.originalSize = originalSize;
    }

    /**
     * @return sendSize
     */
    public String getSendSize() {
        return sendSize;
    }

    /**
     * @param sendSize
     */
    public void setSendSize(String sendSize) {
        this.sendSize = sendSize;
    }

    /**
     * @return resolution
     */
    public String getResolution() {
        return resolution;
    }

    /**
     * @param resolution
     */
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * @return exposureLevel
     */
    public int getExposureLevel() {
        return exposureLevel;
    }

    /**
     * @param exposureLevel
     */
    public void setExposureLevel(int exposureLevel) {
        this.exposureLevel = exposureLevel;
    }

    /**
     * @return exposureMode
     */
    public String getExposureMode() {
        return exposureMode;
    }

    /**
     * @param exposureMode
     */
    public void setExposureMode(String exposureMode) {
        this.exposureMode = exposureMode;
    }

    /**
     * @return duplexMode
     */
    public String getDuplexMode() {
        return duplexMode;
    }

    /**
     * @param duplexMode
     */
    public void setDuplexMode(String duplexMode) {
        this.duplexMode = duplexMode;
    }

    /**
     * @return duplexDir
     */
    public String getDuplexDir() {
        return duplexDir;
    }

    /**
     * @param duplexDir
     */
    public void setDuplexDir(String duplexDir) {
        this.duplexDir = duplexDir;
    }

    /**
     * @return specialMode
     */
    public String getSpecialMode() {
        return specialMode;
    }

    /**
     * @param specialMode
     */
    public void setSpecialMode(String specialMode) {
        this.specialMode = specialMode;
    }

    /**
     * @return pagesPerFile
     */
    public int getPagesPerFile() {
        return pagesPerFile;
    }

    /**
     * @param pagesPerFile
     */
    public void setPagesPerFile(int pagesPerFile) {
        this.pagesPerFile = pagesPerFile;
    }

    /**
     * @return everyPageFile
     */
    public boolean getEveryPageFile() {
        return everyPageFile;
    }

    /**
     * @param everyPageFile
     */
    public void setEveryPageFile(boolean everyPageFile) {
        this.everyPageFile = everyPageFile;
    }

    /**
     * @return rotation
     */
    public String getRotation() {
        return rotation;
    }

    /**
     * @param rotation
     */
    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    /**
     * @return pdfPassword
     */
    public String getPdfPassword() {
        return pdfPassword;
    }

    /**
     * @param pdfPassword
     */
    public void setPdfPassword(String pdfPassword) {
        this.pdfPassword = pdfPassword;
    }

    /**
     * @return isEncrypt
     */
    public boolean getIsEncrypt() {
        return isEncrypt;
    }

    /**
     * @param isEncrypt
     */
    public void setIsEncrypt(boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    /**
     * @return fileFormat
     */
    public String getFileFormat() {
        return fileFormat;
    }

    /**
     * @param fileFormat
     */
    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    /**
     * @return compressionUI
     */
    public String getCompressionUI() {
        return compressionUI;
    }

    /**
     * @param compressionUI
     */
    public void setCompressionUI(String compressionUI) {
        this.compressionUI = compressionUI;
    }

    /**
     * @return compressionRatioUI
     */
    public String getCompressionRatioUI() {
        return compressionRatioUI;
    }

    /**
     * @param compressionRatioUI
     */
    public void setCompressionRatioUI(String compressionRatioUI) {
        this.compressionRatioUI = compressionRatioUI;
    }

    /**
     * @return fileFormatColorUI
     */
    public String getFileFormatColorUI() {
        return fileFormatColorUI;
    }

    /**
     * @param fileFormatColorUI
     */
    public void setFileFormatColorUI(String fileFormatColorUI) {
        this.fileFormatColorUI = fileFormatColorUI;
    }

    /**
     * @return fileFormatUI
     */
    public String getFileFormatUI() {
        return fileFormatUI;
    }

    /**
     * @param fileFormatUI
     */
    public void setFileFormatUI(String fileFormatUI) {
        // Setting fileFormatUI does not rederive it from fileFormatColorUI. The jpeg-to-tiff
        // mapping happens only in the loading constructor.
        this.fileFormatUI = fileFormatUI;
    }

    /**
     * @return highCompressionPdfTypeUI
     */
    public String getHighCompressionPdfTypeUI() {
        return highCompressionPdfTypeUI;
    }

    /**
     * @param highCompressionPdfTypeUI
     */
    public void setHighCompressionPdfTypeUI(String highCompressionPdfTypeUI) {
        this.highCompressionPdfTypeUI = highCompressionPdfTypeUI;
    }

    /**
     * @return formatColorUI
     */
    public String getFormatColorUI() {
        return formatColorUI;
    }

    /**
     * @param formatColorUI
     */
    public void setFormatColorUI(String formatColorUI) {
        this.formatColorUI = formatColorUI;
    }

    /**
     * @return useOCR
     */
    public String getUseOCR() {
    	return useOCR;
    }

    /**
     * @param useOCR
     */
    public void setUseOCR(String useOCR) {
    	// The value is a string: the constructor writes "true", "false", an empty string or a
    	// capability key.
    	this.useOCR = useOCR;
    }

    /**
     * @return ocrLanguage
     */
    public String getOCRLanguage() {
    	return ocrLanguage;
    }

    /**
     * @param ocrLanguage
     */
    public void setOCRLanguage(String ocrLanguage) {
    	this.ocrLanguage = ocrLanguage;
    }

    /**
     * @return ocrOutputFont
     */
    public String getOCROutputFont() {
    	return ocrOutputFont;
    }

    /**
     * @param ocrOutputFont
     */
    public void setOCROutputFont(String ocrOutputFont) {
    	this.ocrOutputFont = ocrOutputFont;
    }

    /**
     * @return correctImageRotation
     */
    public String getCorrectImageRotation() {
    	return correctImageRotation;
    }

    /**
     * @param correctImageRotation
     */
    public void setCorrectImageRotation(String correctImageRotation) {
    	this.correctImageRotation = correctImageRotation;
    }

    /**
     * @return extractFileName
     */
    public String getExtractFileName() {
    	return extractFileName;
    }

    /**
     * @param extractFileName
     */
    public void setExtractFileName(String extractFileName) {
    	this.extractFileName = extractFileName;
    }

    /**
     * @return ocrAccuracy
     */
    public String getOCRAccuracy() {
    	return ocrAccuracy;
    }

    /**
     * @param ocrAccuracy
     */
    public void setOCRAccuracy(String ocrAccuracy) {
    	this.ocrAccuracy = ocrAccuracy;
    }

    /**
     * プリファレンスに設定値をセット
     * @param sharedPreferences
     */
    public void setRemoteScanData(SharedPreferences sharedPreferences) {
        // Writes all 27 settings through one editor, so they are committed together. fileFormatUI
        // is saved too, though the loading constructor derives it rather than reading it back.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(COLORMODE_KEY, this.colorMode);
        editor.putString(ORIGINALSIZE_KEY, this.originalSize);
        editor.putString(SENDSIZE_KEY, this.sendSize);
        editor.putString(RESOLUTION_KEY, this.resolution);
        editor.putInt(EXPOSURELEVEL_KEY, this.exposureLevel);
        editor.putString(EXPOSUREMODE_KEY, this.exposureMode);
        editor.putString(DUPLEXMODE_KEY, this.duplexMode);
        editor.putString(DUPLEXDIR_KEY, this.duplexDir);
        editor.putString(SPECIALMODE_KEY, this.specialMode);
        editor.putInt(PAGESPERFILE_KEY, this.pagesPerFile);
        editor.putBoolean(EVERYPAGEFILE_KEY, this.everyPageFile);
        editor.putString(ROTATION_KEY, this.rotation);
        editor.putString(PDFPASSWORD_KEY, this.pdfPassword);
        editor.putBoolean(ISENCRYPT_KEY, this.isEncrypt);
        editor.putString(FILEFORMAT_KEY, this.fileFormat);
        editor.putString(COMPRESSIONUI_KEY, this.compressionUI);
        editor.putString(COMPRESSIONRATIOUI_KEY, this.compressionRatioUI);
        editor.putString(FILEFORMATCOLORUI_KEY, this.fileFormatColorUI);
        editor.putString(FILEFORMATUI_KEY, this.fileFormatUI);
        editor.putString(HIGHCOMPRESSIONPDFTYPEUI_KEY, this.highCompressionPdfTypeUI);
        editor.putString(FORMATCOLORUI_KEY, this.formatColorUI);
        editor.putString(USEOCR_KEY, this.useOCR);
        editor.putString(OCRLANGUAGE_KEY, this.ocrLanguage);
        editor.putString(OCROUTPUTFONT_KEY, this.ocrOutputFont);
        editor.putString(CORRECTIMAGEROTATION_KEY, this.correctImageRotation);
        editor.putString(EXTRACTFILENAME_KEY, this.extractFileName);
        editor.putString(OCRACCURACY_KEY, this.ocrAccuracy);
        // commit writes to storage before returning. Its boolean result is not checked.
        editor.commit();
    }

    /**
     * プリファレンスの設定値をデフォルトに変更
     * @param sharedPreferences
     */
    public void resetRemoteScanData(SharedPreferences sharedPreferences) {
        // Removes every key, so the next loading constructor uses each option's default or
        // built-in fallbacks such as "none" and "middle". The password then reads as empty and the
        // encrypt flag defaults to false.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(COLORMODE_KEY);
        editor.remove(ORIGINALSIZE_KEY);
        editor.remove(SENDSIZE_KEY);
        editor.remove(RESOLUTION_KEY);
        editor.remove(EXPOSURELEVEL_KEY);
        editor.remove(EXPOSUREMODE_KEY);
        editor.remove(DUPLEXMODE_KEY);
        editor.remove(DUPLEXDIR_KEY);
        editor.remove(SPECIALMODE_KEY);
        editor.remove(PAGESPERFILE_KEY);
        editor.remove(EVERYPAGEFILE_KEY);
        editor.remove(ROTATION_KEY);
        editor.remove(PDFPASSWORD_KEY);
        editor.remove(ISENCRYPT_KEY);
        editor.remove(FILEFORMAT_KEY);
        editor.remove(COMPRESSIONUI_KEY);
        editor.remove(COMPRESSIONRATIOUI_KEY);
        editor.remove(FILEFORMATCOLORUI_KEY);
        editor.remove(FILEFORMATUI_KEY);
        editor.remove(HIGHCOMPRESSIONPDFTYPEUI_KEY);
        editor.remove(FORMATCOLORUI_KEY);
        editor.remove(USEOCR_KEY);
        editor.remove(OCRLANGUAGE_KEY);
        editor.remove(OCROUTPUTFONT_KEY);
        editor.remove(CORRECTIMAGEROTATION_KEY);
        editor.remove(EXTRACTFILENAME_KEY);
        editor.remove(OCRACCURACY_KEY);
        // Like the save method, this commits synchronously and ignores the result.
        editor.commit();
    }

}
