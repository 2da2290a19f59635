/*
 * Writes a print job file that wraps a document's raw bytes in PJL commands and returns the path
 * of that file. createPjlData creates a file named by a random UUID under
 * PathConstants.PJL_FILEPATH. It writes a Universal Exit Language reset, then @PJL SET lines for
 * job name, spool time, user, N-up layout, storage and hold, print release, copies, duplex,
 * finishing, account credentials, color, paper, media, rendering and output tray, and then an
 * ENTER LANGUAGE line. It appends the document at filePath unchanged and ends with an EOJ line and
 * a second reset. The timestamp from getSpoolTime is written once and reused to derive the hold
 * key and account values, and getDuplexSetting maps the duplex number to ON or OFF.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.lib.userauthentication.UserAuthentication;

/**
 * PJLを制御するクラスです。
 */
public class PjlCtrl {

    /**
     * PJLコマンド. 
     */
    private static final String PJLSETCMD = "@PJL SET %s=%s\r\n";

    /**
     * 引数なしPJLコマンド. 
     */
    private static final String PJLCMDNOARG = "@PJL %s\r\n";

    /**
     * PJL コンストラクタ。
     */
    public PjlCtrl() {
    }
    
    /**
     * PJLを作成します。
     * @param jobTitle ジョブタイトル
     * @param copies 部数
     * @param duplex 両面設定（0:OFF、それ以外:ON）
     * @param colorMode カラーモード
     * @param paper 用紙サイズ
     * @param filePath ファイルパス
     * @param isColor フルカラーモデル か否か
     * @param accountUser アカウントユーザー
     * @param accountPassword アカウントパスワード
     * @param accountNumber アカウント番号
     * @param userName ユーザー名
     * @param jobName ジョブ名
     * @param isHold 保存ボックスに保存有りか否か
     * @param isPrivateHold プライベート保存を行うか
     * @param holdKey ホールドキー
     * @param nUp 1アップ、2アップまたは4アップ指定
     * @param twoUpOrder 2UP時のイメージの送り方向
     * @param fourUpOrder 4UP時のイメージの送り方向
     * @param useTwoUpOrder 2UP設定時に印刷順番の指定を利用するか否か。
     * @param context コンテキスト
     * @param documentName ドキュメント名(ファイル名)
     * @param pages 印刷ページ
     * @param prnUserAcA 印刷ユーザ認証の設定値
     * @param mt メディアタイプ
     * @param pRel プリントリリースコード
     * @param allSheets 全ページプリント('ON' or 'OFF')
     * @param binding 綴じ指定
     * @param staple ステープル指定
     * @param punch パンチ綴じ指定
     * @return pjl作成したファイルパス
     * @throws FileNotFoundException ファイルが存在しない
     */
    public String createPjlData(String jobTitle, int copies, int duplex,
                        String colorMode, String paper,
                        String filePath, boolean isColor, String accountUser,
                        String accountPassword, String accountNumber,
                        String userName, String jobName,
                        boolean isHold, boolean isPrivateHold, String holdKey,
                        int nUp, int twoUpOrder, int fourUpOrder,
                        boolean useTwoUpOrder, Context context,
                        String documentName, String pages,
                        boolean prnUserAcA, String mt, String
                        pRel, String allSheets,
                        String binding, String staple, String punch) throws FileNotFoundException {
        // ファイルコピー用
        byte[] buffer = new byte[256];
        
        // PJLファイル情報設定
        UUID uuid = UUID.randomUUID();
        // Each call uses a new random UUID as the file name, so concurrent jobs get separate
        // files; the same string is the path returned on success.
        String filePathWork = PathConstants.PJL_FILEPATH + File.separator + uuid.toString();
        // フォルダ作成
        File newdir = new File(PathConstants.PJL_FILEPATH);
        // mkdir creates only the last directory level, so a missing parent directory also makes
        // the method return null.
        if (!newdir.exists()) {
            if (!newdir.mkdir()) {
                return null;
            }
        }

        File newFile = new File(filePathWork);
        // Any existing file with the same name is removed first, and if the delete fails the
        // method returns null without writing.
        if (newFile.exists()) {
            if (!newFile.delete()) {
                return null;
            }
        }

        FileOutputStream outFs;
        try {
            outFs = new FileOutputStream(filePathWork);
        } catch (FileNotFoundException e) {
            return null;
        }

        // 言語によるキャラクタセット指定
        String encoding = Common.
                getCharsetBylang(context.getString(R.string.lang));
        // The charset comes from the app's language resource and encodes the JOB NAME, JOBNAME,
        // USERNAME, FILINGFOLDERPATH and EOJ lines; every other command is encoded as UTF-8.
        try {
            // リセット
            outFs.write(0x1B);
            // ESC followed by %-12345X is the PJL Universal Exit Language sequence, and it must
            // come before the first @PJL line.
            outFs.write("%-12345X".getBytes("UTF-8"));

            // The inner try means an unsupported charset skips only the rest of this block; lines
            // already written stay in the file and the header continues with the spool time.
            try {
                //ドキュメント名
                String docName = "";
                // jobName must be non-null. When it is empty, JOB NAME uses jobTitle passed
                // through Common.subStringCount with limit 80.
                if (jobName.length() > 0) {
                    docName = String.format("@PJL JOB NAME=%s\r\n", String.format("\"%s\"", jobName));
                } else {
                    docName = String.format("@PJL JOB NAME=%s\r\n",
                            String.format("\"%s\"", Common.subStringCount(80,
                                    jobTitle)));
                }
                
                // 文字コードを言語によるキャラクタセットにする
                outFs.write(docName.getBytes(encoding));
                
                // ドキュメント名 UTF-8と言語によるキャラクタセットで出力する
                if (jobName.length() > 0) {
                    // The same name is written twice: JOBNAMEW as UTF-8 and JOBNAME in the
                    // language charset.
                    outFs.write(String.format(PJLSETCMD, "JOBNAMEW", String.format("\"%s\"", jobName)).getBytes("UTF-8"));
                    outFs.write(String.format(PJLSETCMD, "JOBNAME", String.format("\"%s\"", jobName)).getBytes(encoding));
                } else {
                    // Without a jobName, both the W and plain names come from documentName, not
                    // from the jobTitle used in the JOB NAME line above.
                    outFs.write(String.format(PJLSETCMD, "JOBNAMEW", String.format("\"%s\"", Common.subStringCount(80, documentName))).getBytes("UTF-8"));
                    outFs.write(String.format(PJLSETCMD, "JOBNAME", String.format("\"%s\"", Common.subStringCount(80, documentName))).getBytes(encoding));
                }
            } catch (UnsupportedEncodingException e) {
                //OSサポート保証
            }
            
            // スプールタイム
            String spoolTime = getSpoolTime();
            // spoolTime is computed once. The same string is later passed to the hold key and
            // account credential helpers, and a second call to getSpoolTime could give them a
            // different time from the one in SPOOLTIME.
            outFs.write((String.format(PJLSETCMD, "SPOOLTIME", String.format("\"%s\"", spoolTime))).getBytes("UTF-8"));

            // With prnUserAcA false the name comes from userName. With it true, the name comes
            // from accountUser, cut by subStringCount with limit 32. In both cases an empty source
            // falls back to a fixed default user name, and the source string must be non-null.
            try {
                // ユーザー名(ユーザー認証)
                if (!prnUserAcA) {
                    // ユーザ認証無し
                    if (userName.length() > 0) {
                        outFs.write(String.format(PJLSETCMD, "USERNAMEW", String.format("\"%s\"", userName)).getBytes("UTF-8"));
                        outFs.write(String.format(PJLSETCMD, "USERNAME", String.format("\"%s\"", userName)).getBytes(encoding));
                    } else {
                        outFs.write(String.format(PJLSETCMD, "USERNAMEW", String.format("\"%s\"", "SharpdeskM User")).getBytes("UTF-8"));
                        outFs.write(String.format(PJLSETCMD, "USERNAME", String.format("\"%s\"", "SharpdeskM User")).getBytes(encoding));
                    }
                } else {
                    
                    // ユーザ認証有り
                    // アカウントユーザー名が入力されたら正規とする。パスワードはなくてもよい
                    if (accountUser.length() > 0) {
                        // A non-empty accountUser alone selects this branch; the password plays no
                        // part in choosing the user name.
                        outFs.write(String.format(PJLSETCMD, "USERNAMEW", String.format("\"%s\"", Common.subStringCount(32, accountUser))).getBytes("UTF-8"));
                        // 文字コードを言語によるキャラクタセット指定にする
                        outFs.write(String.format(PJLSETCMD, "USERNAME", String.format("\"%s\"", Common.subStringCount(32, accountUser))).getBytes(encoding));
                    } else {
                        outFs.write(String.format(PJLSETCMD, "USERNAMEW", String.format("\"%s\"", "SharpdeskM User")).getBytes("UTF-8"));
                        outFs.write(String.format(PJLSETCMD, "USERNAME", String.format("\"%s\"", "SharpdeskM User")).getBytes(encoding));
                    }
                    
                }
            } catch (UnsupportedEncodingException e) {
                //OSサポート保証
            }
            
            // PageImageInfo,PageNUpOrderInfo
            String pageImageInfo;
            String pageNUpOrderInfo;
            // nUp is a code, not a page count: 1 gives TWOUP, 2 gives FOURUP, and any other value,
            // including 0, gives ONEUP with order OFF. For example, nUp 2 with fourUpOrder 3
            // writes PAGEIMAGEINFO=FOURUP and PAGENUPORDERINFO=DANDL.
            try {
                // PageImageInfo
                if (nUp == 1) {
                    pageImageInfo = "TWOUP";
                    // When useTwoUpOrder is false, twoUpOrder is ignored and TTOB is sent;
                    // otherwise 1 selects RTOL and any other value selects LTOR.
                    if (!useTwoUpOrder) {
                        pageNUpOrderInfo = "TTOB";
                    } else {
                        if (twoUpOrder == 1) {
                            // 右から左
                            pageNUpOrderInfo = "RTOL";
                        } else {
                            // 左から右
                            pageNUpOrderInfo = "LTOR";
                        }
                    }
                } else if (nUp == 2) {
                    pageImageInfo = "FOURUP";
                    // Any fourUpOrder value outside 1 to 3 falls through to RANDD.
                    if (fourUpOrder == 1) {
                        // 右下へ
                        pageNUpOrderInfo = "DANDR";
                    } else if (fourUpOrder == 2) {
                        // 左下へ
                        pageNUpOrderInfo = "LANDD";
                    } else if (fourUpOrder == 3) {
                        // 下右へ
                        pageNUpOrderInfo = "DANDL";
                    } else {
                        // 下左へ
                        pageNUpOrderInfo = "RANDD";
                    }
                } else {
                    pageImageInfo = "ONEUP";
                    pageNUpOrderInfo = "OFF";
                }
                outFs.write(String.format("@PJL SET PAGEIMAGEINFO=%s\r\n", pageImageInfo).getBytes("UTF-8"));
                outFs.write(String.format("@PJL SET PAGENUPORDERINFO=%s\r\n", pageNUpOrderInfo).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                //OSサポート保証
            }
            
            try {
                // isPrivateHold has effect only when isHold is true; without storage, both FILING
                // and HOLD are set to OFF.
                if (isHold) {
                    //保存ボックス
                    outFs.write(String.format("@PJL SET FILING=%s\r\n", "PERMANENCE").getBytes("UTF-8"));
    
                    //無条件の標準で固定
                    outFs.write(String.format("@PJL SET FILINGFOLDERPATHW=\"%s\"\r\n", "*standard").getBytes("UTF-8"));
                    // The folder path is the fixed standard folder and is sent both as a UTF-8 W
                    // command and as a plain command in the language charset.
                    outFs.write(String.format("@PJL SET FILINGFOLDERPATH=\"%s\"\r\n", "*standard").getBytes(encoding));
    
                    //ホールド印刷
                    outFs.write(String.format("@PJL SET HOLD=%s\r\n", "STORE").getBytes("UTF-8"));
                    // HOLDKEY carries a value that UserAuthentication derives from holdKey and the
                    // spool time; holdKey itself is not written to the file.
                    if (isPrivateHold) {
                        //プライベート印刷あり
                        outFs.write("@PJL SET HOLDTYPE=PRIVATE\r\n".getBytes("UTF-8"));
                        //保留データキー
                        outFs.write(String.format("@PJL SET HOLDKEY=\"%s\"\r\n", UserAuthentication.getRetentionPassword(holdKey, spoolTime)).getBytes("UTF-8"));
                    }
                } else {
                    // 保存設定なし
                    outFs.write(String.format("@PJL SET FILING=%s\r\n", "OFF").getBytes("UTF-8"));
                    outFs.write(String.format("@PJL SET HOLD=%s\r\n", "OFF").getBytes("UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                //OSサポート保証
            }
            
            // プリントリリースコードがあれば設定
            if (pRel != null) {
                // A null or empty pRel leaves PRINTRELEASE out of the header.
                if  (pRel.length() > 0) {
                    outFs.write(String.format("@PJL SET PRINTRELEASE=%s\r\n", pRel).getBytes("UTF-8"));
                }
            }
            // 部数
            outFs.write(String.format("@PJL SET QTY=%d\r\n", copies).getBytes("UTF-8"));
            // 両面設定
            outFs.write(String.format("@PJL SET DUPLEX=%s\r\n", getDuplexSetting(duplex)).getBytes("UTF-8"));
            // とじ指定 
            outFs.write(String.format("@PJL SET BINDING=%s\r\n", binding).getBytes("UTF-8"));
            
            // ステープルの設定を、PJLに組み込む
            if (staple != null && staple.length() > 0) {
                // STAPLELESS is sent as STAPLEOPTION, and any other non-empty value is sent as
                // JOBSTAPLE; a null or empty staple writes neither line.
                if ("STAPLELESS".equals(staple)) {
                    // ステープルレスの場合
                    outFs.write("@PJL SET STAPLEOPTION=STAPLELESS\r\n".getBytes("UTF-8"));
                } else {
                    outFs.write(String.format("@PJL SET JOBSTAPLE=%s\r\n", staple).getBytes("UTF-8"));
                }
            }
            
            // パンチ綴じ指定
            if (punch != null && punch.length() > 0) {
                // NONE turns punching OFF, and any other non-empty value turns it ON and is passed
                // as PUNCH-NUMBER. For example, "2" writes PUNCH=ON and then PUNCH-NUMBER=2.
                if ("NONE".equals(punch)) {
                    // パンチなしの場合
                    outFs.write(String.format("@PJL SET PUNCH=%s\r\n", "OFF").getBytes("UTF-8"));
                } else {
                    outFs.write(String.format("@PJL SET PUNCH=%s\r\n", "ON").getBytes("UTF-8"));
                    outFs.write(String.format("@PJL SET PUNCH-NUMBER=%s\r\n", punch).getBytes("UTF-8"));
                }
            }
            
            //ユーザー認証有り(アカウントユーザー)持っている場合
            try {
                // accountNumber, accountUser and accountPassword must be non-null; an empty string
                // only leaves out its line.
                if (accountNumber.length() > 0) {
                    // アカウント番号
                    outFs.write(String.format(PJLSETCMD, "ACCOUNTNUMBER", String.format("\"%s\"", accountNumber)).getBytes("UTF-8"));
                }
                // The login and password values are produced by UserAuthentication from the plain
                // text, the spool time and the charset. All four of these lines are encoded as
                // UTF-8, including the plain ones.
                if (accountUser.length() > 0) {
                    // ユーザ名
                    outFs.write(String.format(PJLSETCMD, "ACCOUNTLOGINW", String.format("\"%s\"",
                            UserAuthentication.getAccountLoginw(accountUser, spoolTime, encoding))).getBytes("UTF-8"));
                    outFs.write(String.format(PJLSETCMD, "ACCOUNTLOGIN", String.format("\"%s\"",
                            UserAuthentication.getAccountLogin(accountUser, spoolTime, encoding))).getBytes("UTF-8"));
                    // A password is sent only together with a non-empty accountUser.
                    if (accountPassword.length() > 0) {
                        // パスワード
                        outFs.write(String.format(PJLSETCMD, "ACCOUNTPASSWORDW", String.format("\"%s\"",
                            UserAuthentication.getAccountPasswordw(accountPassword, spoolTime, encoding))).getBytes("UTF-8"));
                        outFs.write(String.format(PJLSETCMD, "ACCOUNTPASSWORD", String.format("\"%s\"",
                                UserAuthentication.getAccountPassword(accountPassword, spoolTime, encoding))).getBytes("UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                //OSサポート保証
            }
            // カラーモード
            outFs.write(String.format("@PJL SET COLORMODE=%s\r\n", colorMode).getBytes("UTF-8"));
            // 用紙サイズ
            outFs.write(String.format("@PJL SET PAPER=%s\r\n", paper).getBytes("UTF-8"));
            // メディアタイプ
            outFs.write(String.format("@PJL SET MEDIATYPE=%s\r\n", mt).getBytes("UTF-8"));
            // 印刷解像度
            outFs.write(String.format(PJLSETCMD, "RESOLUTION", "600").getBytes("UTF-8"));
            // レンダリングモデル
            if ("BW".equals(colorMode)) {
                // The rendering model depends on the requested mode and the device. A colorMode of
                // exactly "BW" gives G4 on a full-color model and G1 otherwise, and any other
                // colorMode gives CMYK4B or CMYK1B in the same way.
                if (isColor) {
                    outFs.write(String.format(PJLSETCMD, "RENDERMODEL", "G4").getBytes("UTF-8"));
                } else {
                    outFs.write(String.format(PJLSETCMD, "RENDERMODEL", "G1").getBytes("UTF-8"));
                }
            } else {
                if (isColor) {
                    outFs.write(String.format(PJLSETCMD, "RENDERMODEL", "CMYK4B").getBytes("UTF-8"));
                } else {
                    outFs.write(String.format(PJLSETCMD, "RENDERMODEL", "CMYK1B").getBytes("UTF-8"));
                }
            }
            // 印刷ページの範囲が指定されていれば有効にする
            if (pages != null) {
                // Only null leaves PRINTPAGES out; an empty pages string is still sent as an empty
                // quoted value.
                outFs.write(String.format(PJLSETCMD, "PRINTPAGES",
                        String.format("\"%s\"", pages)).getBytes("UTF-8"));
            }
            // allSheets is written unquoted, exactly as given.
            if (allSheets != null && allSheets.length() > 0) {
                // 全てのシートに印刷する設定か否か
                outFs.write(String.format(PJLSETCMD, "ALLSHEETS", allSheets).getBytes("UTF-8"));
            }
            // OutBin 自動
            outFs.write(String.format(PJLSETCMD, "OUTBIN", "AUTO").getBytes("UTF-8"));
            // PrintAgent
            outFs.write(String.format(PJLSETCMD, "PRINTAGENT",
                    "\"Sharpdesk Mobile (Android) V" + "2.4.4" + "\"").getBytes("UTF-8"));
            
            
            // 言語の切り替え
            String protocol;
                protocol = "SHARPAUTO";
            // The header ends by switching the printer language, so the bytes copied next are read
            // as print data rather than as PJL.
            outFs.write(String.format(PJLCMDNOARG + "", String.format("ENTER LANGUAGE=%s", protocol)).getBytes("UTF-8"));
        } catch (IOException ex) {
            // ファイルクローズ
            try {
                // Any IOException in the header closes the output, ignores errors from closing,
                // and returns null.
                outFs.flush();
                outFs.close();
            } catch (IOException ioe) {
            }
            return null;
        }
            
        // 印刷データ
        FileInputStream inFs = null;
        try {
            // A missing source document closes the output and rethrows the exception, so in this
            // one case callers get FileNotFoundException instead of null.
            inFs = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            // ファイルクローズ
            try {
                outFs.flush();
                outFs.close();
            } catch (IOException ex) {
            }
            throw e;
        }
        
        // ドキュメント名
        String strEOJ = "%-12345X";
        // The EOJ name repeats the JOB NAME choice, jobName if non-empty and otherwise jobTitle
        // cut with limit 80, so the start and end of the job carry the same name.
        if (jobName.length() > 0) {
            strEOJ += String.format("@PJL EOJ NAME=%s\r\n", String.format("\"%s\"", jobName));
        } else {
            strEOJ += String.format("@PJL EOJ NAME=%s\r\n",
                    String.format("\"%s\"", Common.subStringCount(80, jobTitle)));
        }
        
        try {
            // コピー
            int bytesRead;
            // Copies the document unchanged in 256-byte chunks. read returns -1 only at end of
            // stream, and bytesRead limits each write to the filled part of the buffer.
            while ((bytesRead = inFs.read(buffer)) != -1) {
                outFs.write(buffer, 0, bytesRead);
            }
            
            // PJLの終了
            outFs.write(0x1B);
            // 文字コードを言語によるキャラクタセットにする
            outFs.write(strEOJ.getBytes(encoding));
            // リセット
            outFs.write(0x1B);
            // The trailer mirrors the header: ESC plus %-12345X leaves the data language, the EOJ
            // line closes the job, and a final ESC plus %-12345X resets the printer.
            outFs.write("%-12345X".getBytes("UTF-8"));
            
            outFs.flush();
        } catch (IOException ex) {
            // ファイルクローズ
            try {
                // A read or write error during the copy closes both streams, ignores errors from
                // closing, and returns null.
                outFs.close();
            } catch (IOException ioe) {
            }
            try {
                inFs.close();
            } catch (IOException ioe) {
            }
            return null;
        }
        
        
        try {
            // An error while closing also returns null, even though all data has already been
            // written and flushed.
            outFs.close();
            inFs.close();
        } catch (IOException ex) {
            return null;
        }
        
        // On success, returns the full path built from the UUID at the start.
        return filePathWork;
    }

    /**
     * スプールタイム設定.
     * @return スプールタイム
     */
    private String getSpoolTime() {
        
        // Formats the current time with this pattern. Locale.US keeps the day and month names in
        // English whatever the device language, and Z appends the numeric zone offset, such as
        // +0900.
        GregorianCalendar calendar = new GregorianCalendar();
        SimpleDateFormat sdf =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return sdf.format(calendar.getTime());
        
    }
    
    /**
     * 両面設定を取得します。
     * @param val 両面設定値
     * @return 両面設定（ON or OFF）
     */
    private String getDuplexSetting(int val) {
        // Only 0 gives OFF; any other value, including a negative one, gives ON.
        return val == 0 ? "OFF" : "ON";
    }

}
