package jp.co.welrirel.printsystem.sharpdeskmobile.common.exception;

/**
 * 暗号化されたPDFを通知する例外
 */
public class EncryptSecurityException extends Exception {
}
