package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import java.util.HashMap;
import java.util.Map;

/**
 * ファイル検索のセッション情報を保持するClass.
 * <p>
 * Each filer screen registers its own entry under a random key. The number of entries tells a
 * screen whether another filer or search screen is open.
 */
public class FileSearchSession {

	/** インスタンス */
	private static final FileSearchSession instance = new FileSearchSession();

	/** セッションキーと検索条件 */
	private final Map<String, FileSearchSessionData> fileSearchSessionDataMap = new HashMap<String, FileSearchSessionData>();

	private FileSearchSession() {
	}

	public static FileSearchSession getInstance() {
		return instance;
	}

	public Map<String, FileSearchSessionData> getFileSearchSessionDataMap() {
		return fileSearchSessionDataMap;
	}
}
