/*
 * Sends form posts that add, change or delete an address book profile on an MFP's web page, then
 * reads the returned HTML to produce an integer result. Each public operation stores its arguments
 * in instance fields, sets the post type and calls postProfile. postProfile picks the page via
 * getPostUrl, builds the urlencoded body via makePostData and posts it over HTTP with 20-second
 * timeouts. On status 200 or 206 it passes the joined body to one of two judge methods, and the
 * add judge first checks the page title against three localized title lists. The result is -1 for
 * I/O failures, 2 for rejected or unexpected statuses, and otherwise the judge's code.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

public class HttpManager {
	// アドレス帳登録 ユーザー認証なしPOST
	private static final String POST_ADD_HTML = "addressentry_desktop.html";
	// アドレス帳登録 ユーザー認証ありPOST
	private static final String POST_ADD_NST = "addressentry_desktop_nst.html";
	// アドレス帳変更時のPOST
	private static final String POST_MOD_NST = "addressentry_desktop_nst_edit.html";
	// アドレス帳削除時のPOST
	private static final String POST_DEL_NST = "addressdelete_nst.html";

	// アドレス帳のタイトル
	private final String[] TITLES_ADDRESSBOOK = {
		"\u30a2\u30c9\u30ec\u30b9\u5e33",
		"Address Book",
		"Address Book",
		"Libreta de Direcciones",
		"Carnet d&#39;adresses",
		"Adressbuch",
		"Rubrica",
		"Adresboek",
		"Adressbok",
		"Adressebok",
		"Osoitekirja",
		"Adressebog",
		"C\u00edmt\u00e1r",
		"Adres\u00e1\u0159",
		"Ksi\u0105\u017cka Adresowa",
		"\u0410\u0434\u0440\u0435\u0441\u043d\u0430\u044f \u041a\u043d\u0438\u0433\u0430",
		"\u0392\u03b9\u03b2\u03bb. \u0394\u03b9\u03b5\u03c5\u03b8.",
		"Livro De Endere\u00e7os",
		"Adres Defter\u0131",
		"Tel. zoznam",
		"Agend\u0103",
		"Adre\u0161u gr\u0101mata",
		"Livro de Endere\u00e7os",
		"\u5730\u5740\u7c3f",
		"\u4f4d\u5740\u76ee\u9304",
		"Llibreta d&#39;adreces"
	};


	// ログイン画面のタイトル
	private final String[] TITLES_LOGIN = {
		"\u30ed\u30b0\u30a4\u30f3",
		"Login",
		"Login",
		"Inicio de Sesi\u00f3n",
		"Connexion",
		"Login",
		"Nome di accesso",
		"Aanmelden",
		"Inloggning",
		"Innlogging",
		"Sis\u00e4\u00e4nkirjautuminen",
		"Login",
		"Bel\u00e9p\u00e9s",
		"P\u0159ihl\u00e1\u0161en\u00ed",
		"Login",
		"\u0412\u0445\u043e\u0434 \u0432 \u0441\u0438\u0441\u0442\u0435\u043c\u0443",
		"\u03a3\u03cd\u03bd\u03b4\u03b5\u03c3\u03b7",
		"In\u00edcio de Sess\u00e3o",
		"Giri\u015f",
		"Prihl\u00e1si\u0165 sa",
		"Conectare",
		"PIETEIK\u0160.",
		"In\u00edcio de Sess\u00e3o",
		"\u767b\u5f55",
		"\u767b\u5165",
		"Inici de sessi\u00f3"
	};

	// エラー画面のタイトル
	private final String[] TITLES_ERROR = {
		"\u30a8\u30e9\u30fc",
		"Error",
		"Error",
		"Error",
		"Erreur",
		"Fehler",
		"Errore",
		"Fout",
		"Fel",
		"Feil",
		"Virhe",
		"Fejl",
		"Hiba",
		"Chyba",
		"B\u0142\u0105d",
		"\u041e\u0448\u0438\u0431\u043a\u0430",
		"\u03a3\u03c6\u03ac\u03bb\u03bc\u03b1",
		"Erro",
		"Hata",
		"Chyba",
		"Eroare",
		"K\u013c\u016bda",
		"Erro",
		"\u9519\u8bef",
		"\u932f\u8aa4",
		"Error"
	};

	// タイトルタグ
	private static final String TITLE_PREFIX = "<title>";

	// コネクションタイムアウト時間
	private static final int POST_TIMEOUT		= 20000;

	/**
	 * Request state shared by the three public operations: each one overwrites the fields it uses
	 * before calling postProfile. delProfile sets only the post type and mMyname and leaves the
	 * rest from any earlier call, but the delete body and URL read nothing else.
	 */
	private Common.PROFILE_POST_TYPE mPostType;
	private String mMyname;
	private String mUser;
	private String mPassword;
	private String mSearchStr;
	private String mIpAddr;
	private Common.PROFILE_POST_USER_AUTH mUserAuthen;

	private final String mMfpIpAddr;

	/**
	 * コンストラクタ
	 *
	 * @param mfpIpAddr MFPのIPアドレス
	 */
	public HttpManager(String mfpIpAddr) {
		this.mMfpIpAddr = mfpIpAddr;
	}

	/**
	 * アドレス帳にプロファイルを追加する。
	 *
	 * @param pName 登録先MFPアドレス帳プロファイル名
	 * @param pPass 登録先MFPアドレス帳パスワード
	 * @param authen ユーザー認証有無
	 * @param user MFPユーザー認証のユーザー名
	 * @param passwd MFPユーザー認証のパスワード
	 * @param ipAddr ipアドレス
	 *
	 * @return 処理結果(postProfileの戻り値)
	 */
	public int addProfile(String pName, String pPass, Common.PROFILE_POST_USER_AUTH authen, String user, String passwd, String ipAddr) {

		// An add is the only operation whose response is judged by page title and checked for the
		// [949] marker.
		mPostType = Common.PROFILE_POST_TYPE.ADD;

		mMyname			= pName;
		mUser			= user;
		mPassword		= passwd;
		// The profile password argument is kept as the search string and sent as form field
		// ggt_textbox(5).
		mSearchStr		= pPass;
		mIpAddr			= ipAddr;
		// mUserAuthen selects both the target page for an add and the extra fixed form fields that
		// makePostData includes.
		mUserAuthen		= authen;

		// POST
		return postProfile();
	}

	/**
	 * アドレス帳のプロファイルを変更する。
	 *
	 * @param newname 変更後のプロファイル名
	 * @param pPass 変更後のプロファイルパスワード
	 * @param authen ユーザー認証有無
	 * @param user MFPユーザー認証のユーザー名
	 * @param passwd MFPユーザー認証のパスワード
	 * @param ipAddr ipアドレス
	 *
	 * @return 処理結果(postProfileの戻り値)
	 */
	public int modProfile(String newname, String pPass, Common.PROFILE_POST_USER_AUTH authen, String user, String passwd, String ipAddr) {

		// A modify posts to the edit page, and postProfile judges its response with
		// responceDataJudge_del, like a delete.
		mPostType = Common.PROFILE_POST_TYPE.MOD;

		mMyname			= newname;
		mUser			= user;
		mPassword		= passwd;
		mSearchStr		= pPass;
		mIpAddr			= ipAddr;
		mUserAuthen		= authen;

		// POST
		return postProfile();
	}

	/**
	 * アドレス帳のプロファイルを削除する。
	 *
	 * @param pName 登録先MFPアドレス帳プロファイル名
	 *
	 * @return 処理結果(postProfileの戻り値)
	 */
	public int delProfile(String pName) {

		mPostType = Common.PROFILE_POST_TYPE.DEL;

		mMyname			= pName;

		// POST
		return postProfile();

	}

	/**
	 * MFPへプロファイルをPOSTし、返却されたデータを解析して処理結果を返す。
	 *
	 * @return -1	: 通信で例外が発生した場合
	 *          2	: HTTPレスポンスコードが200/206以外の場合
	 *				  上記以外はレスポンス解析結果
	 */
	private int postProfile() {
		URL url;						// 送信先URL
		HttpURLConnection httpCon = null;	// HTTP接続
		OutputStreamWriter osw;			// 出力ストリーム
		InputStreamReader isr = null;	// 入力ストリーム
		BufferedReader br = null;		// 受信ストリーム

		String sendData;				// 送信データ
		String uriStr;

		try {

			// 返却結果
			int result;
			// Response lines are appended with their line terminators removed by readLine, so
			// adjacent lines are joined directly before judging.
			StringBuilder RetData = new StringBuilder();

			// 送信するURIと送信するデータを作成する。
			uriStr = getPostUrl(mPostType, mUserAuthen, mMfpIpAddr);
			sendData = makePostData(mPostType);

			// Set when any single response line contains "[949]"; each line is tested on its own,
			// so a marker split across two lines is not seen.
			boolean existsE949 = false;

			// A failure to build the URL or open the connection is caught by the outer handlers
			// and yields -1.
			url = new URL(uriStr);
			httpCon = (HttpURLConnection) url.openConnection();

			try {

				//URL接続からHttPURLConnectionクラスを作成
				httpCon.setDoOutput(true);
				httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpCon.setRequestProperty("X-SC-PROFILE", "NO-ALERT");
				// Both the connect and the read wait at most 20000 ms; a timeout raises
				// SocketTimeoutException and the method returns -1.
				httpCon.setConnectTimeout(POST_TIMEOUT);
				httpCon.setReadTimeout(POST_TIMEOUT);

				// データ送信処理開始
				httpCon.connect();
				// データ書き込み
				osw = new OutputStreamWriter(httpCon.getOutputStream(), "UTF-8");
				try {
					osw.write(sendData);
				} finally {
					try {
						// Closing the writer flushes its buffered UTF-8 characters to the
						// connection, so the whole body is written before the response code is
						// requested.
						osw.close();
					} catch (IOException ee) {
						// 何もしない
					}
				}

				// HttpURLConnection.getInputStream throws for statuses of 400 and above, so those
				// statuses return 2 here without reading the body.
				if (httpCon.getResponseCode() >= 400) {
					return 2;
				}
				isr = new InputStreamReader(httpCon.getInputStream(), "UTF-8");

				// 取得したレスポンスを解析する。
				br = new BufferedReader(isr);

				String line = null;

				while ((line = br.readLine()) != null) {
					if(line.contains("[949]")) {
						existsE949 = true;
					}

					RetData.append(line);
					Log.d("PROFILE POST HTTP RET" , line);
				}

				Log.d("StringBuffer" , br.toString());

			} catch (SocketTimeoutException ex) {

				// タイムアウトにより、データが送信できなかった場合
				return -1;

			} catch (MalformedURLException ex) {

				Log.d("PROFILE POST FAIL" , ex.getMessage());
				return -1;

			} catch (IOException ex) {

				Log.d("PROFILE POST FAIL" , ex.getMessage());
				return -1;

			}

			// Reached only after the body was read without error. A status below 400 that is not
			// listed falls to the default case and ends with 2 below.
			int res = httpCon.getResponseCode();
			switch(res) {
				case 200 :
				case 206 :

					// MOD and DEL both go to responceDataJudge_del, whose codes differ from the
					// add judge: a missing main area gives 3 instead of 5, and an error paragraph
					// gives 4 instead of 6.
					if(mPostType == Common.PROFILE_POST_TYPE.ADD) {
						result = ResponceDataJudge_add(RetData.toString());
					} else {
						result = responceDataJudge_del(RetData.toString());
					}

					// 登録時に応答へ[949]が含まれていた場合は2を返す
					if (result != 0) {
						res = httpCon.getResponseCode();
						String status = Integer.valueOf(res).toString();

						// Every code the judges return is non-zero, so for an add a [949] marker
						// replaces the judged code with 2, even a success code of 1. The status
						// here is 200 or 206, so its first digit is 2.
						if (status.startsWith("2") && mPostType == Common.PROFILE_POST_TYPE.ADD && existsE949) {
							result = 2;
						}
					}

					Log.d("PROFILE POST HTTP RET", Integer.valueOf(res).toString());
					Log.d("PROFILE POST HTTP RET", httpCon.getResponseMessage());

					// 処理結果判定による戻り値を返却

					return result;


				// These statuses return 2 without judging the body.
				case 304 :
				case 404 :
				case 416 :
					// データを登録せずにpost処理を終了させる
					return 2;
				default:
					break;

			}
		} catch (SocketTimeoutException e) {
			return -1;
		} catch (MalformedURLException e) {
			Log.d("PROFILE POST FAIL" , e.getMessage());
			return -1;
		} catch (IOException e) {
			Log.d("PROFILE POST FAIL" , e.getMessage());
			return -1;
		} finally {
			// Runs on every return path, including the early returns inside the inner try; errors
			// while closing are ignored.
			try {
				if (br != null) {
					br.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (httpCon != null) {
					httpCon.disconnect();
				}
			} catch (Exception ex) {
				// 接続クローズ処理は無視する。
			}
		}

		// Reached for any status below 400 other than 200, 206 and 304.
		return 2;
	}

	/**
	 * Postするデータを作成する。
	 *
	 * @param postType Post種別
	 * @return postData Postの送信データ
	 */
	private String makePostData(Common.PROFILE_POST_TYPE postType) {
		StringBuilder sb = new StringBuilder();

		// ADD and MOD send the address-entry form: fields are joined by '&', and text values are
		// URL-encoded as UTF-8. The IP address and the port are inserted as they are.
		if(postType == Common.PROFILE_POST_TYPE.ADD || postType == Common.PROFILE_POST_TYPE.MOD) {
			try {

			// With USERA_INVALID the form carries extra fixed fields, matching the add page used
			// without user authentication in getPostUrl.
			if(mUserAuthen == Common.PROFILE_POST_USER_AUTH.USERA_INVALID) {
					sb.append("addrDeskWebChange=&");
					sb.append(String.format("helpbtn=%s&", URLEncoder.encode("ヘルプ(I)", "UTF-8") ));
					sb.append("ggt_select(2)&");
					sb.append("comprofSearchNo=&");
				}
				sb.append(String.format("ggt_textbox(4)=%s&", URLEncoder.encode(mMyname, "UTF-8") ));	// プロファイル名
				sb.append(String.format("ggt_textbox(5)=%s&", URLEncoder.encode(mSearchStr, "UTF-8") ));	// 検索文字列

					if(mUserAuthen == Common.PROFILE_POST_USER_AUTH.USERA_INVALID) {
					sb.append("ggt_textbox(6)=&");
					sb.append("ggt_select(7)=1&");
				}


				sb.append("ggt_checkbox(8)=1&");

				// IPアドレス*******
				sb.append(String.format("ggt_textbox(9)=%s&", mIpAddr ));

				// ポート番号*******
				sb.append(String.format("ggt_textbox(10)=%s&", Common.FTP_SERVER_LISTEN_PORT ));

				sb.append("ggt_textbox(11)=&");


				if(mUserAuthen == Common.PROFILE_POST_USER_AUTH.USERA_INVALID) {
					sb.append("ggt_select(13)=2&");
					sb.append("ggt_select(15)=1&");
				}
				// ユーザー名*******
				sb.append(String.format("ggt_textbox(16)=%s&", mUser == null ? "" : URLEncoder.encode(mUser, "UTF-8") ));
				// パスワード*******
				sb.append(String.format("ggt_textbox(17)=%s&", mPassword == null ? "" : URLEncoder.encode(mPassword, "UTF-8") ));

				// パスワード指定時のチェック*******
				if (!(mPassword == null) && !mPassword.equals("")) {
					// The checkbox is sent only when a non-null, non-empty password is set, while
					// the password textbox above is always sent.
					sb.append("ggt_checkbox(18)=1&");
				}

				//送信ボタン*******
				sb.append("action=desksubmitbtn&");

				if(mUserAuthen == Common.PROFILE_POST_USER_AUTH.USERA_INVALID) {
					// ggt_hidden(1) is empty for an add and 4 for a modify.
					if (mPostType == Common.PROFILE_POST_TYPE.ADD) {
						sb.append("ggt_hidden(1)=&");
					} else {
						sb.append("ggt_hidden(1)=4&");
					}
					sb.append("ggt_hidden(100)=0");

				}


			} catch (Exception e) {
				// The failure is only logged, and the body built up to the failing field is still
				// returned and posted; a null profile name, for example, stops the body after the
				// fixed fields.
				Log.d("PROFILE POST FAIL" , e.getMessage());
			}

		} else {
			// With mMyname "A B" the body is "ggt_textbox(1)=A+B&action=deletebtn", since
			// URLEncoder turns a space into '+'. If encoding fails, only "action=deletebtn" is
			// sent.
			try {
				// プロファイル名
				sb.append( String.format("ggt_textbox(1)=%s&", URLEncoder.encode(mMyname, "UTF-8") ) );
			} catch (Exception e) {
				Log.d("PROFILE POST FAIL" , e.getMessage());
			}

			// 削除実行
			sb.append("action=deletebtn");
		}

		return sb.toString();
	}

	/**
	 * Postを送信するURIを取得する。
	 *
	 * @param postType Post種別
	 * @return uri APIのURI
	 */
	private String getPostUrl(Common.PROFILE_POST_TYPE postType, Common.PROFILE_POST_USER_AUTH isUserA, String mfpAddr) {
		String uri = null;

		switch(postType){
		case ADD:

			if(isUserA == Common.PROFILE_POST_USER_AUTH.USERA_INVALID) {
				uri = String.format("http://%s/%s", mfpAddr, POST_ADD_HTML);

			} else {
				uri = String.format("http://%s/%s", mfpAddr, POST_ADD_NST);

			}
			break;

		case MOD:
			uri = String.format("http://%s/%s", mfpAddr, POST_MOD_NST);
			break;

		case DEL:
			uri = String.format("http://%s/%s", mfpAddr, POST_DEL_NST);
			break;

		default:
			break;
		}

		return uri;
	}

	/**
	 * プロファイル登録処理結果を判定するメソッド
	 *
	 * @param responceData 受信データ
	 * @return result 処理結果
	 */
	private int ResponceDataJudge_add(String responceData) {


		// レスポンスタイトルの確認
		int result = CheckResponseData_title(responceData);
		// A login title (3) or an error title (4) ends judging here. An address-book title, or no
		// known title, gives 0 and goes on to the body check.
		if(result != 0) {
			return result;
		}

		// プロファイル登録処理結果の確認
		String divTagName = "<div class=\"main\">";
		// The response is lowercased before each search, and the tag literals are already
		// lowercase, so matching ignores case. The class form includes the closing '>', but the id
		// fallback does not, so the id tag may carry further attributes.
		int idxDiv = responceData.toLowerCase().indexOf(divTagName);

		if (-1 == idxDiv) {
			divTagName = "<div id=\"main\"";
			idxDiv = responceData.toLowerCase().indexOf(divTagName);
		}

		if (-1 != idxDiv) {
			// エラータグの探索
			String errPTagTitle = "<p class=\"err\"";
			// Both paragraph searches start just past the main tag. For "<div class=\"main\">"
			// found at index 100, the search begins at 118, so paragraphs before the main area are
			// ignored, and an error paragraph wins over a success one.
			int idxErrP = responceData.toLowerCase().indexOf(errPTagTitle, idxDiv + divTagName.length());

			if (-1 == idxErrP) {

				// 成功メッセージの探索
				String okPTagTitle = "<p class=\"ok\"";
				int idxOkP = responceData.toLowerCase().indexOf(okPTagTitle, idxDiv + divTagName.length());

				if (-1 != idxOkP) {
					return 1;
				}


			} else {

				return 6;
			}
		}
		// 5 when there is no main area, or when neither paragraph follows it.
		return 5;
	}

	/**
	 * レスポンスタイトルの判定
	 * @param responceData 受信データ
	 * @return レスポンスのタイトルに応じた戻り値
	 */
	private int CheckResponseData_title(String responceData) {

		// アドレス帳画面のタイトルの確認
		for (String title : TITLES_ADDRESSBOOK) {
			// Each title must follow "<title>" directly, so "<TITLE>Login</TITLE>" matches the
			// login list but "<title> Login" does not. Entries holding "&#39;" match the escaped
			// apostrophe as written in raw HTML, and address-book titles are checked first, so
			// they take precedence.
			if (responceData.toLowerCase().contains((TITLE_PREFIX.toLowerCase() + title.toLowerCase()))) {
				//OK
				return 0;
			}
		}

		// ログイン画面のタイトルの確認
		for( String title : TITLES_LOGIN)
		{
			if(responceData.toLowerCase().contains((TITLE_PREFIX.toLowerCase() + title.toLowerCase()))){
				return 3;
			}
		}

		// エラー画面のタイトルの確認
		for( String title : TITLES_ERROR)
		{
			if(responceData.toLowerCase().contains((TITLE_PREFIX.toLowerCase() + title.toLowerCase()))){
				return 4;
			}
		}

		// A page with no recognised title is treated like the address-book page, and judging
		// continues.
		return 0;

	}

	/**
	 * プロファイル削除処理結果を判定するメソッド
	 *
	 * @param responceData 受信データ
	 * @return result 処理結果
	 */
	private int responceDataJudge_del(String responceData) {

		// プロファイル削除処理結果の確認
		String divTagName = "<div class=\"main\">";
		// Same main-area and paragraph search as ResponceDataJudge_add, but with no title check;
		// codes here are 1 for success, 4 for an error paragraph and 3 otherwise.
		int idxDiv = responceData.toLowerCase().indexOf(divTagName);

		if (-1 == idxDiv) {
			divTagName = "<div id=\"main\"";
			idxDiv = responceData.toLowerCase().indexOf(divTagName);
		}

		if (-1 != idxDiv) {
			// エラータグの探索
			String errPTagTitle = "<p class=\"err\"";
			int idxErrP = responceData.toLowerCase().indexOf(errPTagTitle, idxDiv + divTagName.length());

			if (-1 == idxErrP) {

				// 成功メッセージの探索
				String okPTagTitle = "<p class=\"ok\"";
				int idxOkP = responceData.toLowerCase().indexOf(okPTagTitle, idxDiv + divTagName.length());

				if (-1 != idxOkP) {
					return 1;
				}


			} else {
				return 4;
			}
		}
		return 3;
	}
}
