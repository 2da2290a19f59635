package jp.co.welrirel.printsystem.sharpdeskmobile.common.exception;

/**
 * 処理の強制終了(キャンセル)を通知する例外
 */
public class ForceCloseException extends Exception {
}
