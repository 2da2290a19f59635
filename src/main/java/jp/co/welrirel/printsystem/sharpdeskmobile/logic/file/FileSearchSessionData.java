/*
 * Holds one filer screen's search conditions: the keyword, whether subfolders are searched, and
 * five type filters for folders, PDF, TIFF, JPEG/PNG images and Office files. A new instance
 * starts with an empty keyword and every flag true, so nothing is filtered out until a setter
 * changes it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

/**
 * ファイル検索の条件（キーワードと詳細検索のフィルタ）.
 */
public class FileSearchSessionData {

	/** 検索文字列 */
	private String searchString = "";
	/** サブフォルダを含む */
	private boolean includeSubFolder = true;
	/** フォルダを表示する */
	private boolean filterFolder = true;
	/** PDF */
	private boolean filterPdf = true;
	/** TIFF */
	private boolean filterTiff = true;
	/** 画像(JPEG,PNG) */
	private boolean filterImage = true;
	/** Office */
	private boolean filterOffice = true;

	public String getSearchString() {
		return searchString;
	}

	/**
	 * Stored as given, with no trimming or null check.
	 */
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public boolean getIncludeSubFolder() {
		return includeSubFolder;
	}

	public void setIncludeSubFolder(boolean includeSubFolder) {
		this.includeSubFolder = includeSubFolder;
	}

	public boolean getFilterFolder() {
		return filterFolder;
	}

	public void setFilterFolder(boolean filterFolder) {
		this.filterFolder = filterFolder;
	}

	public boolean getFilterPdf() {
		return filterPdf;
	}

	public void setFilterPdf(boolean filterPdf) {
		this.filterPdf = filterPdf;
	}

	public boolean getFilterTiff() {
		return filterTiff;
	}

	public void setFilterTiff(boolean filterTiff) {
		this.filterTiff = filterTiff;
	}

	public boolean getFilterImage() {
		return filterImage;
	}

	public void setFilterImage(boolean filterImage) {
		this.filterImage = filterImage;
	}

	public boolean getFilterOffice() {
		return filterOffice;
	}

	public void setFilterOffice(boolean filterOffice) {
		this.filterOffice = filterOffice;
	}
}
