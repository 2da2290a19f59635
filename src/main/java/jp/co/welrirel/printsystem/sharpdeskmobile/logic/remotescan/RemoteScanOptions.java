/*
 * Holds one option object for each remote scan setting, grouped by the kind of value it takes:
 * list options with fixed keys, integer options with a range and a default, and yes/no options.
 * The constructor fills every field with a new instance, so each getter returns a non-null object
 * until a setter replaces it. Getters hand out the held objects themselves, so changes made
 * through them land here. Setters swap in whole objects and store whatever they are given.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

/**
 * MFPから取得したリモートスキャンの設定可能項目(GetJobSettableElements)を保持するクラス。
 */
public class RemoteScanOptions {

    /**
     * Seventeen list-type fields follow. Each is declared with the shared base type while the
     * constructor assigns its own subclass, so a setter can place any list-type option in any of
     * them.
     */
    private RemoteScanListTypeOptions colorModeOption;
    private RemoteScanListTypeOptions originalSizeOption;
    private RemoteScanListTypeOptions sendSizeOption;
    private RemoteScanListTypeOptions resolutionOption;
    private RemoteScanListTypeOptions exposureModeOption;
    private RemoteScanListTypeOptions duplexModeOption;
    private RemoteScanListTypeOptions duplexDirOption;
    private RemoteScanListTypeOptions compressionOption;
    private RemoteScanListTypeOptions compressionRatioOption;
    private RemoteScanListTypeOptions fileFormatOption;
    private RemoteScanListTypeOptions specialModeOption;
    private RemoteScanListTypeOptions rotationOption;
    private RemoteScanListTypeOptions originalSourceOption;
    private RemoteScanListTypeOptions ocrLanguageOption;
    private RemoteScanListTypeOptions ocrAccuracyOption;
    private RemoteScanListTypeOptions transferProtocolOption;
    private RemoteScanListTypeOptions ftpUrlTypeOption;
    /**
     * Integer options carry only a minimum, a maximum and a default, and all three start at 0.
     */
    private RemoteScanIntegerTypeOptions exposureLevelOption;
    private RemoteScanIntegerTypeOptions pagesPerFileOption;
    /**
     * The three yes/no fields share one class and differ only in which field holds them.
     */
    private RemoteScanBoolTypeOptions useOCROption;
    private RemoteScanBoolTypeOptions correctImageRotationOption;
    private RemoteScanBoolTypeOptions extractFileNameOption;
    /**
     * This is the only field declared with its concrete class, so its accessors take and return
     * OCROutputFontOption.
     */
    private OCROutputFontOption ocrOutputFontOption;

    /**
     * Every option starts as an empty instance (no capable key, MFP default unset), so an option
     * missing from the MFP's reply offers nothing instead of being null.
     * @param context Context
     */
    public RemoteScanOptions(Context context) {
        // List options receive the Context, and the subclasses shown, such as ResolutionOption,
        // read their labels from string resources through it.
        colorModeOption = new ColorModeOption(context);
        originalSizeOption = new OriginalSizeOption(context);
        sendSizeOption = new SendSizeOption(context);
        resolutionOption = new ResolutionOption(context);
        exposureModeOption = new ExposureModeOption(context);
        duplexModeOption = new DuplexModeOption(context);
        duplexDirOption = new DuplexDirOption(context);
        compressionOption = new CompressionOption(context);
        compressionRatioOption = new CompressionRatioOption(context);
        fileFormatOption = new FileFormatOption(context);
        specialModeOption = new SpecialModeOption(context);
        rotationOption = new RotationOption(context);
        originalSourceOption = new OriginalSourceOption(context);
        ocrLanguageOption = new OCRLanguageOption(context);
        ocrAccuracyOption = new OCRAccuracyOption(context);
        transferProtocolOption = new TransferProtocolOption(context);
        ftpUrlTypeOption = new FtpUrlTypeOption(context);
        // No Context is passed here, because integer options hold only numbers and have no labels
        // to load.
        exposureLevelOption = new ExposureLevelOption();
        pagesPerFileOption = new PagesPerFileOption();
        // These are three separate objects of the same class, so replacing one leaves the other
        // two in place.
        useOCROption = new RemoteScanBoolTypeOptions(context);
        correctImageRotationOption = new RemoteScanBoolTypeOptions(context);
        extractFileNameOption = new RemoteScanBoolTypeOptions(context);
        ocrOutputFontOption = new OCROutputFontOption(context);
    }

    /**
     * Returns the held object, not a copy, and every getter below does the same.
     */
    public RemoteScanListTypeOptions getColorModeOption() {
        return colorModeOption;
    }

    /**
     * Stores the argument as given, and null is kept and later returned by the getter, which ends
     * the non-null start set up by the constructor. Every setter below behaves this way.
     */
    public void setColorModeOption(RemoteScanListTypeOptions colorModeOption) {
        this.colorModeOption = colorModeOption;
    }

    /**
     * Like every list getter, the result is typed by the base class, so a caller that needs
     * subclass behaviour has to cast.
     */
    public RemoteScanListTypeOptions getOriginalSizeOption() {
        return originalSizeOption;
    }

    public void setOriginalSizeOption(RemoteScanListTypeOptions originalSizeOption) {
        this.originalSizeOption = originalSizeOption;
    }

    public RemoteScanListTypeOptions getSendSizeOption() {
        return sendSizeOption;
    }

    public void setSendSizeOption(RemoteScanListTypeOptions sendSizeOption) {
        this.sendSizeOption = sendSizeOption;
    }

    public RemoteScanListTypeOptions getResolutionOption() {
        return resolutionOption;
    }

    public void setResolutionOption(RemoteScanListTypeOptions resolutionOption) {
        this.resolutionOption = resolutionOption;
    }

    public RemoteScanListTypeOptions getExposureModeOption() {
        return exposureModeOption;
    }

    public void setExposureModeOption(RemoteScanListTypeOptions exposureModeOption) {
        this.exposureModeOption = exposureModeOption;
    }

    public RemoteScanListTypeOptions getDuplexModeOption() {
        return duplexModeOption;
    }

    public void setDuplexModeOption(RemoteScanListTypeOptions duplexModeOption) {
        this.duplexModeOption = duplexModeOption;
    }

    public RemoteScanListTypeOptions getDuplexDirOption() {
        return duplexDirOption;
    }

    public void setDuplexDirOption(RemoteScanListTypeOptions duplexDirOption) {
        this.duplexDirOption = duplexDirOption;
    }

    public RemoteScanListTypeOptions getCompressionOption() {
        return compressionOption;
    }

    public void setCompressionOption(RemoteScanListTypeOptions compressionOption) {
        this.compressionOption = compressionOption;
    }

    public RemoteScanListTypeOptions getCompressionRatioOption() {
        return compressionRatioOption;
    }

    public void setCompressionRatioOption(RemoteScanListTypeOptions compressionRatioOption) {
        this.compressionRatioOption = compressionRatioOption;
    }

    public RemoteScanListTypeOptions getFileFormatOption() {
        return fileFormatOption;
    }

    public void setFileFormatOption(RemoteScanListTypeOptions fileFormatOption) {
        this.fileFormatOption = fileFormatOption;
    }

    public RemoteScanListTypeOptions getSpecialModeOption() {
        return specialModeOption;
    }

    public void setSpecialModeOption(RemoteScanListTypeOptions specialModeOption) {
        this.specialModeOption = specialModeOption;
    }

    public RemoteScanListTypeOptions getRotationOption() {
        return rotationOption;
    }

    public void setRotationOption(RemoteScanListTypeOptions rotationOption) {
        this.rotationOption = rotationOption;
    }

    public RemoteScanListTypeOptions getOriginalSourceOption() {
        return originalSourceOption;
    }

    public void setOriginalSourceOption(RemoteScanListTypeOptions originalSourceOption) {
        this.originalSourceOption = originalSourceOption;
    }

    /**
     * The accessors spell OCR in capitals, although the field is named ocrLanguageOption.
     */
    public RemoteScanListTypeOptions getOCRLanguageOption() {
        return ocrLanguageOption;
    }

    public void setOCRLanguageOption(RemoteScanListTypeOptions ocrLanguageOption) {
        this.ocrLanguageOption = ocrLanguageOption;
    }

    public RemoteScanListTypeOptions getOCRAccuracyOption() {
        return ocrAccuracyOption;
    }

    public void setOCRAccuracyOption(RemoteScanListTypeOptions ocrAccuracyOption) {
        this.ocrAccuracyOption = ocrAccuracyOption;
    }

    public RemoteScanListTypeOptions getTransferProtocolOption() {
        return transferProtocolOption;
    }

    public void setTransferProtocolOption(RemoteScanListTypeOptions transferProtocolOption) {
        this.transferProtocolOption = transferProtocolOption;
    }

    public RemoteScanListTypeOptions getFtpUrlTypeOption() {
        return ftpUrlTypeOption;
    }

    public void setFtpUrlTypeOption(RemoteScanListTypeOptions ftpUrlTypeOption) {
        this.ftpUrlTypeOption = ftpUrlTypeOption;
    }

    public RemoteScanIntegerTypeOptions getExposureLevelOption() {
        return exposureLevelOption;
    }

    /**
     * Accepts any integer option subclass, for example a PagesPerFileOption, because the field is
     * typed by the base class.
     */
    public void setExposureLevelOption(RemoteScanIntegerTypeOptions exposureLevelOption) {
        this.exposureLevelOption = exposureLevelOption;
    }

    public RemoteScanIntegerTypeOptions getPagesPerFileOption() {
        return pagesPerFileOption;
    }

    /**
     * Replacing the object drops the minimum, maximum and default held by the previous one, unless
     * the new object carries them too.
     */
    public void setPagesPerFileOption(RemoteScanIntegerTypeOptions pagesPerFileOption) {
        this.pagesPerFileOption = pagesPerFileOption;
    }

    /**
     * This field is typed as the yes/no class, so a list option with other keys cannot be placed
     * here. A yes/no option can still go into a list-type field.
     */
    public RemoteScanBoolTypeOptions getUseOCROption() {
        return useOCROption;
    }

    public void setUseOCROption(RemoteScanBoolTypeOptions useOCROption) {
        this.useOCROption = useOCROption;
    }

    public RemoteScanBoolTypeOptions getCorrectImageRotationOption() {
        return correctImageRotationOption;
    }

    public void setCorrectImageRotationOption(RemoteScanBoolTypeOptions correctImageRotationOption) {
        this.correctImageRotationOption = correctImageRotationOption;
    }

    public RemoteScanBoolTypeOptions getExtractFileNameOption() {
        return extractFileNameOption;
    }

    public void setExtractFileNameOption(RemoteScanBoolTypeOptions extractFileNameOption) {
        this.extractFileNameOption = extractFileNameOption;
    }

    public OCROutputFontOption getOCROutputFontOption() {
        return ocrOutputFontOption;
    }

    /**
     * Only an OCROutputFontOption or one of its subclasses fits here.
     */
    public void setOCROutputFontOption(OCROutputFontOption ocrOutputFontOption) {
        this.ocrOutputFontOption = ocrOutputFontOption;
    }
}
