package jp.co.welrirel.printsystem.sharpdeskmobile.common.exception;

/**
 * 対応していない形式のPDFを通知する例外
 */
public class NotSupportedPdfException extends RuntimeException {
}
