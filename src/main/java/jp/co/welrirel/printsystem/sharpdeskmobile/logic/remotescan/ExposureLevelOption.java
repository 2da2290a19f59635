package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

/**
 * 濃度レベルオプション
 */
public class ExposureLevelOption extends RemoteScanIntegerTypeOptions {
}
