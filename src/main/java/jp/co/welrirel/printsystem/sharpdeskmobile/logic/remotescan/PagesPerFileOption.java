package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

/**
 * 1ファイルあたりのページ数オプション
 */
public class PagesPerFileOption extends RemoteScanIntegerTypeOptions {
}
