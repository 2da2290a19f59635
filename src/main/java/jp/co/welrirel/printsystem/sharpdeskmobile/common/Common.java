/*
 * Static helpers for a mobile print-and-scan client. They read Wi-Fi state, SSID and local
 * addresses, and resolve a printer host to IPv4. They build a per-file cache folder of JPEG pages
 * plus an HTML index, keep cache file names within 200 UTF-8 bytes, and map file extensions to
 * FILE_TYPE values and MIME types. Network and SSID helpers reach system services through
 * SDMApplication.getContext(), so that context must exist before they run. The cache path runs
 * createTempPictureGroup → createFolder or a directory wipe → copy or move → ConvertJpeg →
 * scaleDownJpegFile → CreateHtml → CacheProperties. The public statics widthDisp and heightDisp
 * are the class's only mutable state.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.SDMApplication;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CacheProperties;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;

/**
 * All members are static except doubleByteRangeCheck, byteRangeCheck and trimingString, which are
 * instance methods; none of them touches instance state, so any new Common() serves for those
 * three.
 */
public class Common {
    // コンパクトPDFのA3サイズ
    public static final int COMPACT_PDF_A3_SIZE = 1080000;
    public static final String SHARP_SCANNED_HEADER1 = "SHARP";
    public static final String SHARP_SCANNED_HEADER2 = "SCANNED";
    public static final String SHARP_SCANNED_HEADER3 = "COMPACT";
    // IMGタグ検索用
    public static final String IMG_TAG = "<IMG ";
    public static final String PATH = "path";
    // FTPサーバのユーザー名
    public static final String FTP_USERNAME = "SharpSPUser";
    // EULA同意用のキー
    public static final String AGREEEULA_KEY = "isAgreeEULA";
    // ログイン用のキー
    public static final String LOGIN_KEY = "isLogin";
    // プリンタ選択用のキー
    public static final String PRINTER_KEY = "printer_";
    /**
     * PRINTOUT_PRINTER_SSID ends in an underscore, like PRINTER_KEY, so it is a key prefix to
     * which a caller appends its own suffix.
     */
    public static final String PRINTOUT_PRINTER_KEY = "printOutPrinterKey";
    public static final String PRINTOUT_PRINTER_SSID = "printOutPrinterSsid_";
    // プリンタ選択カウント数
    public static final String PRINTER_CNT_KEY = "printerCount";
    // 1.1データ変換状態
    public static final String CONVERTED_TO_1_1 = "isConvertedTo1_1";
    // ロングタップ　ID
    public static final int ID_PRINT = 0;        // 印刷
    /**
     * ID_PRINT through ID_NFC_PRINT form one chain, each one more than the last: print 0, mail 1,
     * appli 2, scan 3, arrange 4, preview 5, single scan 6, multi scan 7, exclude 8, gallery 9,
     * attachment 10, NFC print 11; inserting a member shifts every later value.
     */
    public static final int ID_MAIL = ID_PRINT + 1;        // メール
    // ログインIDの接頭辞
    public static final String LOGIN_WORD_MX = "mx-";
    // ログインIDの接頭辞
    public static final String LOGIN_WORD_FX = "dx-";
    /**
     * The chain resumes from ID_MAIL even though the login prefix constants sit between them, so
     * ID_APPLI is 2, not a value after those strings.
     */
    public static final int ID_APPLI = ID_MAIL + 1;        // アプリ
    public static final int ID_SCAN = ID_APPLI + 1;        // スキャン
    public static final int ID_ARRENGE = ID_SCAN + 1;
    public static final int ID_PREVIEW = ID_ARRENGE + 1;    // プレビュー
    public static final int ID_SINGLESCAN = ID_PREVIEW + 1;        // 単一スキャン
    public static final int ID_MULTISCAN = ID_SINGLESCAN + 1;    // マルチスキャン
    public static final int ID_EXCLUDE = ID_MULTISCAN + 1;        // 対象外
    public static final int ID_GALLERY = ID_EXCLUDE + 1;
    public static final int ID_ATTACHMENT = ID_GALLERY + 1;
    public static final int ID_NFC_PRINT = ID_ATTACHMENT + 1;        //NFC印刷
    public static final int DATA_SPLIT = 10;
    /**
     * widthDisp and heightDisp are mutable statics shared by every caller in the process; nothing
     * in this class reads or writes them, and both stay 0.0 until some caller stores a size.
     */
    public static double widthDisp = 0.0;                // 画面幅
    public static double heightDisp = 0.0;                // 画面高さ
    // 両面印刷状態
    public static final int PRT_ONE_SIDE = 0;            // 片面
    public static final int PRT_DUPLEX_SIDE_HORIZONTAL = 1;// 両面(左右めくり)
    public static final int PRT_DUPLEX_SIDE_VERTICAL = 2;    // 両面(上下めくり)
    // 空き領域100Mbyteでアラートを出す閾値
    public static final long ALERT_USABLEINNERDISKSIZE = (1024 * 1024 * 100);
    // ボタンの最低高さ
    public static final int BUTTON_MINHEIGHT = 50;
    // プリンタ送信の匿名ユーザー名
    public static final String PRT_FTP_USERNAME = "anonymous";
    // プリンタ送信の匿名パスワード
    public static final String PRT_FTP_PASSWORD = "";
    // FTPサーバが使用するポート番号
    public static final int FTP_SERVER_LISTEN_PORT = 4687;
    // 印刷プレビューセッションのIntentExtraキー
    public static final String EXTRA_PRINT_PREVIEW_SESSION_KEY = "PrintPreviewSessionKey";
    // 種別のキー
    public static final String KEY_ID = "type";
    // chmodコマンド
    public static final String CMD_CHMOD = "chmod";
    // chmodの権限
    public static final String CMD_CHMOD_777 = "777";
    // アプリ専用フォルダの権限
    private static final String CMD_CHMOD_700 = "700";
    // FTPユーザー名・パスワードの暗号キー
    public static final String ENCODEKEY_FTPUSERNAMEPASSWORD
            = "ENCODE_KEY_PLACEHOLDER";
    public static final String PRIFERNCE_KEY = "SharpdeskM";
    // Rawprintのポート番号
    public static final String PORTNO_RAWPRINT_DEFAULT = "9100";
    /**
     * Port defaults are strings; doubleByteRangeCheck parses such text and accepts 0 through
     * 65535, so "21", "9100" and "10080" all pass it.
     */
    public static final String PORTNO_FTP_DEFAULT = "21";
    /**
     * The NFC process indexes run 0 to 3 with no gaps.
     */
    public static final int NFC_PROCESS_INDEX_ALWAYS_CHECK = 0;
    public static final int NFC_PROCESS_INDEX_WIFI_CONNECT = 1;
    public static final int NFC_PROCESS_INDEX_PRINT_FILE = 2;
    public static final int NFC_PROCESS_INDEX_SCAN = 3;
    public static final String PORTNO_REMOTESCAN_DEFAULT = "10080";

    /*
     * Wifi接続確認
     * @param MyWiFiManager
     * @return boolean true:接続中 false:未接続
     */
    public static boolean checkConnectWifi(WifiManager wifimgr) {
        // Only the radio state is read, not any network link: WIFI_STATE_ENABLING counts as
        // connected as well as ENABLED, so this returns true while Wi-Fi is still turning on and
        // before any access point is joined.
        int status = wifimgr.getWifiState();
        boolean flgNwCon = false;
        switch (status) {
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_ENABLED:
                flgNwCon = true;
                break;
            default:
                flgNwCon = false;
                break;
        }
        return flgNwCon;
    }

    /**
     * Wifi接続確認
     *
     * @param MyWiFiManager
     * @return boolean true:接続中 false:未接続
     */
    public static boolean checkWifiConnect(WifiManager wifimgr) {
        // Both tests must pass: connCheck needs the radio fully ENABLED (ENABLING is not enough,
        // unlike checkConnectWifi), and isConnected needs a Wi-Fi network seen by
        // ConnectivityManager.
        boolean isConnected = false;
        boolean connCheck = false;
        int status = wifimgr.getWifiState();
        switch (status) {
            case WifiManager.WIFI_STATE_ENABLED:
                connCheck = true;
                break;
            default:
                connCheck = false;
                break;
        }
        ConnectivityManager cnm = (ConnectivityManager) SDMApplication.getContext().
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before Lollipop the NetworkInfo list is scanned for any connected TYPE_WIFI entry; from
        // Lollipop on, the first network with Wi-Fi transport decides alone, since the loop breaks
        // after it whichever way it was judged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // ～4.4
            for (NetworkInfo ni : cnm.getAllNetworkInfo()) {
                if (ni != null && ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI)) {
                    isConnected = true;
                    break;
                }
            }
        } else { // 5.0~
            for (Network network : cnm.getAllNetworks()) {
                NetworkCapabilities cap = cnm.getNetworkCapabilities(network);
                if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    String state = cnm.getNetworkInfo(network).getDetailedState().name();
                    // A Wi-Fi network still OBTAINING_IPADDR has no usable address yet, so it is
                    // reported as not connected; every other detailed state of that network counts
                    // as connected.
                    if (state.equals(NetworkInfo.DetailedState.OBTAINING_IPADDR.name())) {
                        isConnected = false;
                    } else {
                        isConnected = true;
                    }
                    break;
                }
            }
        }
        return (connCheck && isConnected);
    }

    /**
     * 絵文字が使用されているか判定
     *
     * @param str 文字列
     * @return 絵文字を含む場合はtrue
     */
    public static boolean isUsedEmoji(String str) {
        // Walks by code point: codePointAt joins a surrogate pair into one value and charCount
        // advances i by 2 for it and by 1 otherwise, so each step starts on a new character.
        char[] chars = str.toCharArray();
        int length = str.length();
        int i = 0;
        while (i < length) {
            char c = chars[i];
            int codePoint = Character.codePointAt(chars, i);
            // Any high surrogate matches, so every character outside the Basic Multilingual Plane
            // counts, along with the listed BMP ranges, the private use area E000–F8FF and the
            // single code points; "abc" returns false, while a string holding U+00A9 returns true.
            if (codePoint == 0x20E3
                    || (0x2194 <= codePoint && codePoint <= 0x21F9)
                    || (0x2300 <= codePoint && codePoint <= 0x23FF)
                    || (0x249C <= codePoint && codePoint <= 0x24E9)
                    || (0x2500 <= codePoint && codePoint <= 0x27FF)
                    || (0x2900 <= codePoint && codePoint <= 0x297F)
                    || (0x2B00 <= codePoint && codePoint <= 0x2BFF)
                    || (0x3290 <= codePoint && codePoint <= 0x32B0)
                    || (0xE000 <= codePoint && codePoint <= 0xF8FF)
                    || Character.isHighSurrogate(c)
                    || codePoint == 0xA9 || codePoint == 0xAE || codePoint == 0x2122 || codePoint == 0x2139
                    || codePoint == 0x3030 || codePoint == 0x303D) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * 16進文字列を指定エンコーディングの文字列に変換
     *
     * @return 変換できない場合は空文字
     */
    public static String byteencode(String buffer, String encoding) {
        // Reads the hex text two characters at a time, parses each pair as one byte and decodes
        // the bytes with the charset getCharset maps from the code; buffer "4142" with encoding
        // "2001" gives bytes 0x41 0x42, decoded as windows-1252 to "AB".
        StringReader sr = new StringReader(buffer);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        char[] buf = new char[2];
        try {
            while (0 < sr.read(buf)) {
                baos.write(Integer.parseInt(String.valueOf(buf), 16));
            }
            return new String(baos.toByteArray(), getCharset(encoding));
        } catch (NumberFormatException ne) {
            // A pair that is not hex, such as "4G", aborts the whole conversion and yields ""
            // rather than a partial text.
            return "";
        } catch (IOException ie) {
            // Also catches UnsupportedEncodingException, a subclass of IOException, which new
            // String throws if the device lacks the chosen charset.
            return "";
        }
    }

    /**
     * エンコーディングからcharsetを取得
     *
     * @param  encoding エンコーディング
     * @return  charset
     */
    private static String getCharset( String encoding ){
        // Unlisted codes fall back to ISO-8859-1. For each language listed in getOidByDisplayLang,
        // passing its code here gives the same charset getCharsetBylang gives; for an unlisted
        // language such as "en" they differ: the code route yields windows-1252, getCharsetBylang
        // yields ISO-8859-1.
        String charset = "ISO-8859-1";
        // A switch on a String throws NullPointerException for null, so encoding must be non-null;
        // the same holds for displayLang in the two language methods below.
        switch( encoding ){
            case "2001":
                charset = "windows-1252";
                break;
            case "2002":
                charset = "windows-1250";
                break;
            case "2003":
                charset = "windows-1254";
                break;
            case "2251":
                charset = "windows-1251";
                break;
            case "2253":
                charset = "windows-1253";
                break;
            case "2255":
                charset = "windows-1255";
                break;
            case "2257":
                charset = "windows-1257";
                break;
            case "2024":
                charset = "Shift-JIS";
                break;
            case "2025":
                charset = "GB2312";
                break;
            case "2026":
                charset = "Big5";
                break;
        }

        return charset;
    }

    /**
     * 言語に応じたエンコーディングを取得
     *
     * @param displayLang 言語設定
     * @return エンコーディング
     */
    public static String getOidByDisplayLang(String displayLang) {

        // Unlisted languages keep the initial "2001", the same value the Western case sets.
        // "zh-rTW" is matched only as that exact string and gives "2026"; plain "zh" gives "2025".
        String oid = "2001";
        switch(displayLang) {
            // 西欧(ISO-8859-1 / windows-1252)
            case "pt":
            case "nb":
            case "da":
            case "fi":
                oid = "2001";
                break;
            // 中欧、東欧(windows-1250)
            case "sk":
            case "cs":
            case "pl":
            case "hu":
                oid = "2002";
                break;
            // ロシア（windows-1251）
            case "ru":
                oid = "2251";
                break;
            // トルコ (windows-1254)
            case "tr":
                oid = "2003";
                break;
            // ギリシャ (windows-1253)
            case "el":
                oid = "2253";
                break;
            case "zh-rTW":
                oid = "2026";
                break;
            case "zh":
                oid = "2025";
                break;
            // 日本語（Shift-JIS）
            case "ja":
                oid = "2024";
                break;
        }

        return oid;
    }

    /**
     * 言語に応じたエンコーディングを取得
     *
     * @param displayLang 言語設定
     * @return エンコーディング
     */
    public static String getCharsetBylang(String displayLang) {

        // Same language table as getOidByDisplayLang but returns the charset name directly;
        // unlisted languages get ISO-8859-1, while the explicit Western case gets windows-1252.
        String charset = "ISO-8859-1";
        switch(displayLang) {
            // 西欧(ISO-8859-1 / windows-1252)
            case "pt":
            case "nb":
            case "da":
            case "fi":
                charset = "windows-1252";
                break;
            // 中欧、東欧(windows-1250)
            case "sk":
            case "cs":
            case "pl":
            case "hu":
                charset = "windows-1250";
                break;
            // ロシア（windows-1251）
            case "ru":
                charset = "windows-1251";
                break;
            // トルコ (windows-1254)
            case "tr":
                charset = "windows-1254";
                break;
            // ギリシャ (windows-1253)
            case "el":
                charset = "windows-1253";
                break;
            case "zh-rTW":
                charset = "Big5";
                break;
            case "zh":
                charset = "GB2312";
                break;
            // 日本語（Shift-JIS）
            case "ja":
                charset = "Shift-JIS";
                break;
        }

        return charset;
    }

    /**
     * scopeID除去
     */
    public static String trimScopeID(String hostAddress) {
        // Cuts an IPv6 zone suffix: "fe80::1%wlan0" becomes "fe80::1"; a string that begins with
        // '%' becomes empty, and one with no '%' is returned unchanged.
        int scopeIDPosition = hostAddress.indexOf('%');
        if (scopeIDPosition > -1) {
            if (scopeIDPosition != 0) {
                hostAddress = hostAddress.substring(0, scopeIDPosition);
            } else {
                hostAddress = "";
            }
        }
        return hostAddress;
    }

    /**
     * WIFIネットワークのアドレス取得（IPv6のみ有効な環境には対応しない）
     *
     * @return WIFIネットワークのアドレス情報
     */
    public static InetAddress getWifiInetAddress() {
        // Builds a single IPv4 address from WifiInfo; null comes back when there is no connection
        // info or the packed value cannot form a valid address.
        WifiManager wm = (WifiManager) SDMApplication.getContext().
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo mInfo = wm.getConnectionInfo();
        if (mInfo == null) {
            return null;
        }
        InetAddress result = null;

        int address = mInfo.getIpAddress();
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            address = Integer.reverseBytes(address);
        }
        // toByteArray gives the minimal two's-complement form, not always four bytes: 0xC0A8010A
        // yields four, but 0 yields one and 0x0001010A three. getByAddress rejects any length but
        // 4 or 16 with UnknownHostException, so such values return null.
        byte[] ipByteArray = BigInteger.valueOf(address).toByteArray();

        try {
            result = InetAddress.getByAddress(ipByteArray);
        } catch (UnknownHostException e) {
            return null;
        }

        return result;
    }

    /**
     * MFPのホスト名から、自機側のアドレス情報とMFP側のアドレス情報を取得
     *
     * @param mfpHostName MFPのホスト
     * @return 自機から見たアドレス情報
     */
    public static FromOwnToMfpInetAddressInfo getFromOwnToMfpInetAddressInfo(String mfpHostName) {

        // Resolves the MFP name and picks an address on each side, storing only the IPv4 pair in
        // the result; a name that fails to resolve leaves the MFP side null.
        FromOwnToMfpInetAddressInfo addrInfo = new FromOwnToMfpInetAddressInfo();

        InetAddress[] mfpAddresses = null;
        try {
            mfpAddresses = InetAddress.getAllByName(mfpHostName);
        } catch (UnknownHostException e) {
        }

        Inet4Address mfpIPv4Address = null;
        Inet6Address mfpIPv6Address = null;
        if (mfpAddresses != null && mfpAddresses.length > 0) {
            // Each IPv4 entry overwrites the last while only the first IPv6 entry is kept, and the
            // scan stops once both kinds are seen: [v4a, v4b, v6] gives v4b, [v4a, v6, v4b] gives
            // v4a, and a list with no IPv6 gives its last IPv4.
            for (InetAddress eachAddress : mfpAddresses) {
                if (eachAddress instanceof Inet4Address) {
                    mfpIPv4Address = (Inet4Address) eachAddress;
                } else if (mfpIPv6Address == null && eachAddress instanceof Inet6Address) {
                    mfpIPv6Address = (Inet6Address) eachAddress;
                }
                // IPv6とIPv4の両方がnullでなければ確定
                if (mfpIPv4Address != null && mfpIPv6Address != null) {
                    break;
                }
            }
        }

        // Own addresses come from the version-dependent Wi-Fi lookup and are scanned by the same
        // rule; a null or empty list leaves the own address null.
        List<InetAddress> ownAddresses = getWifiInetAddressList();

        Inet4Address ownIPv4Address = null;
        Inet6Address ownIPv6Address = null;
        if (ownAddresses != null && ownAddresses.size() > 0) {
            for (InetAddress eachAddress : ownAddresses) {
                if (eachAddress instanceof Inet4Address) {
                    ownIPv4Address = (Inet4Address) eachAddress;
                } else if (ownIPv6Address == null && eachAddress instanceof Inet6Address) {
                    ownIPv6Address = (Inet6Address) eachAddress;
                }
                // ownIPv6とownIPv4の両方がnullでなければ確定
                if (ownIPv4Address != null && ownIPv6Address != null) {
                    break;
                }
            }
        }

        // Only the IPv4 values reach the result; the IPv6 matches decide only where each scan
        // stops.
        addrInfo.setOwnAddress(ownIPv4Address);
        addrInfo.setMfpAddress(mfpIPv4Address);

        return addrInfo;
    }

    /**
     * WIFIネットワークのアドレス取得
     *
     * @return WIFIネットワークのアドレス情報
     */
    public static List<InetAddress> getWifiInetAddressList() {

        // Below Android 6.0 the Wi-Fi interface is found by its MAC address; from 6.0 on it is
        // found by the interface name read from a system property. Either path can return null as
        // well as an empty list.
        List<InetAddress> nwInetAddrList = null;

        // 6.0未満は、MACアドレスを使ってWi-Fiアドレスを取得
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            nwInetAddrList = getWifiInetAddressListByMacAddress();
        }
        // 6.0以上は、システムプロパティからインタフェースを取得
        else {
            nwInetAddrList = getWifiInetAddressListBySystemProperty();
        }

        return nwInetAddrList;
    }

    /**
     * WIFIネットワークのアドレス取得
     * WIFIネットワークのMACアドレスをWifiInfoから取得し、
     * そのMACアドレスでNetworkInterfaceからInetAddressを取得
     *
     * @return WIFIネットワークのアドレス情報
     */
    public static InetAddress getWifiInetAddressByMacAddress() {

        // Returns the first non-loopback address of the matching interface, which may be IPv4 or
        // IPv6 depending on the order NetworkInterface reports; null when the list is null or
        // empty.
        List<InetAddress> nwInetAddrList = getWifiInetAddressListByMacAddress();
        if (nwInetAddrList != null && nwInetAddrList.size() > 0) {
            // 複数あるが最初のアドレスを返す
            return nwInetAddrList.get(0);
        }

        return null;
    }

    /**
     * WIFIネットワークのアドレス取得
     * WIFIネットワークのMACアドレスをWifiInfoから取得し、
     * そのMACアドレスでNetworkInterfaceからInetAddressを取得
     *
     * @return WIFIネットワークのアドレス情報
     */
    public static List<InetAddress> getWifiInetAddressListByMacAddress() {
        WifiManager wm = (WifiManager) SDMApplication.getContext().
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo mInfo = wm.getConnectionInfo();
        if (mInfo == null) {
            return null;
        }

        // MACアドレスを取り出す
        String macAddrString = mInfo.getMacAddress();
        // Each colon-separated hex pair becomes one byte, so "02:00:00:aa:bb:cc" gives six bytes
        // that must equal an interface's getHardwareAddress exactly for it to match.
        String[] macParts = macAddrString.split(":");
        byte[] macAddrBytes = new byte[macParts.length];
        for (int i = 0; i < macParts.length; i++) {
            macAddrBytes[i] = (byte) Integer.parseInt(macParts[i], 16);
        }

        List<InetAddress> inetAddrList = new ArrayList<InetAddress>();
        // 全てのネットワークインタフェースについて操作
        try {
            // ネットワークインタフェース一覧を取得
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();

            // Every interface is checked, so several interfaces sharing the MAC all contribute
            // their addresses. One with no hardware address gives null, which Arrays.equals treats
            // as unequal. A SocketException discards what was gathered and returns null.
            while (nifs.hasMoreElements()) {
                NetworkInterface n = nifs.nextElement();

                if (Arrays.equals(n.getHardwareAddress(), macAddrBytes)) {
                    for (InterfaceAddress interfaceAddress : n.getInterfaceAddresses()) {
                        InetAddress inetAddr = interfaceAddress.getAddress();
                        // ループバックは除外
                        if (!inetAddr.isLoopbackAddress()) {
                            inetAddrList.add(inetAddr);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }

        return inetAddrList;
    }

    /**
     * WIFIネットワークのアドレス取得
     * システムプロパティのWi-Fiインタフェース名でNetworkInterfaceからInetAddressを取得
     *
     * @return WIFIネットワークのアドレス情報
     */
    public static InetAddress getWifiInetAddressBySystemProperty() {

        // Returns the first non-loopback address of the named interface, IPv4 or IPv6 as reported;
        // null when the list is null or empty.
        List<InetAddress> nwInetAddrList = getWifiInetAddressListBySystemProperty();
        if (nwInetAddrList != null && nwInetAddrList.size() > 0) {
            // 複数あるが最初のアドレスを返す
            return nwInetAddrList.get(0);
        }

        return null;
    }

    /**
     * WIFIネットワークのアドレス取得
     * システムプロパティのWi-Fiインタフェース名でNetworkInterfaceからInetAddressを取得
     *
     * @return WIFIネットワークのアドレス情報
     */
    public static List<InetAddress> getWifiInetAddressListBySystemProperty() {
        // android.os.SystemProperties is not public API, so it is loaded by name and its
        // get(String, String) is invoked by reflection; a missing class or method, or a failed
        // call, makes the method return null.
        Class<?> SystemProperties = null;
        try {
            SystemProperties = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
        }
        if (SystemProperties == null) {
            return null;
        }

        String iface = null;

        try {
            Method get = SystemProperties.getMethod("get", String.class, String.class);
            // "wlan0" is the value get returns when "wifi.interface" is unset; an empty result
            // still leads to null below.
            iface = (String) get.invoke(null, "wifi.interface", "wlan0");
        } catch (NoSuchMethodException nse) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException ie) {
        }
        if (iface == null || iface.length() == 0) {
            return null;
        }

        // Only the interface whose name equals iface contributes; if none matches, the list comes
        // back empty, not null.
        List<InetAddress> inetAddrList = new ArrayList<InetAddress>();
        // 全てのネットワークインタフェースについて操作
        try {
            // ネットワークインタフェース一覧を取得
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();

            while (nifs.hasMoreElements()) {
                NetworkInterface n = nifs.nextElement();

                if (!iface.equals(n.getName())) {
                    continue;
                }
                for (InterfaceAddress interfaceAddress : n.getInterfaceAddresses()) {
                    InetAddress inetAddr = interfaceAddress.getAddress();
                    // ループバックは除外
                    if (!inetAddr.isLoopbackAddress()) {
                        inetAddrList.add(inetAddr);
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }

        return inetAddrList;
    }

    /**
     * WIFIネットワークのアドレスを持つNetworkInterfaceからブロードキャスト情報を取得
     */
    public static BroadcastInfo getBroadcastInfo() {
        // Starts from the single IPv4 address getWifiInetAddress derives. Null there gives null
        // here, as does a SocketException or no interface holding that address.
        InetAddress wifiAddress = getWifiInetAddress();
        if (wifiAddress == null) {
            return null;
        }

        // 全てのネットワークインタフェースについて操作
        try {
            // ネットワークインタフェース一覧を取得
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();

            // ネットワークインタフェース一覧
            while (nifs.hasMoreElements()) {
                NetworkInterface n = nifs.nextElement();

                boolean hasWifiAddress = false;
                List<InterfaceAddress> interfaceAddressList = n.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : interfaceAddressList) {
                    if (wifiAddress.equals(interfaceAddress.getAddress())) {
                        hasWifiAddress = true;
                        break;
                    }
                }

                // The first interface holding the Wi-Fi address is used. Over its non-loopback
                // addresses, the broadcast of the last IPv4 one is kept and any IPv6 address sets
                // existsIPv6, so an interface with both kinds fills both fields.
                if (hasWifiAddress) {
                    BroadcastInfo broadcastInfo = new BroadcastInfo();
                    for (InterfaceAddress interfaceAddress : interfaceAddressList) {
                        InetAddress inetAddr = interfaceAddress.getAddress();
                        // ループバックは除外
                        if (inetAddr.isLoopbackAddress()) {
                            continue;
                        }

                        if (inetAddr instanceof Inet4Address) {
                            broadcastInfo.setBroadcastAddress(interfaceAddress.getBroadcast());
                        } else if (inetAddr instanceof Inet6Address) {
                            broadcastInfo.setExistsIPv6(true);
                        }
                    }

                    return broadcastInfo;
                }

            }
        } catch (SocketException e) {
            return null;
        }

        return null;
    }

    /*
     * SSID取得（登録済みネットワークに一致する場合のみ返す）
     * (位置情報取得を許可しないとssidが"<unknown ssid>"となる)
     */
    public static String getSsid(WifiManager wifimgr) {
        // Returns a non-empty SSID only when every gate below passes and the SSID matches a
        // configured network; any other outcome, including an exception, yields "".
        String ssid = "";
        // On Android 6.0 and above the coarse location permission is required, and from 9.0 the
        // GPS provider must also be enabled; if either gate fails the block is skipped and "" is
        // returned.
        try {
            // API23以上はACCESS_COARSE_LOCATIONの許可がある場合のみ
            if (wifimgr.isWifiEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || SDMApplication.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED)) {
                LocationManager lm = (LocationManager) SDMApplication.getContext().
                        getSystemService(Context.LOCATION_SERVICE);
                // API28以上は位置情報onの場合のみ
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    WifiInfo info = wifimgr.getConnectionInfo();
                    // The returned Wi-Fi state is discarded; the link is judged only by the
                    // ConnectivityManager scan below.
                    wifimgr.getWifiState();
                    boolean connCheck = false;
                    ConnectivityManager cnm = (ConnectivityManager) SDMApplication.getContext().
                            getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                    // Same link test as checkWifiConnect without the radio-state check: from
                    // Lollipop the first Wi-Fi transport network decides, and OBTAINING_IPADDR
                    // counts as not connected.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 5.0~
                        for (Network network : cnm.getAllNetworks()) {
                            NetworkCapabilities cap = cnm.getNetworkCapabilities(network);
                            if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                String netinfo = cnm.getNetworkInfo(network).getDetailedState().name();
                                if (netinfo.equals(NetworkInfo.DetailedState.OBTAINING_IPADDR.name())) {
                                    connCheck = false;
                                } else {
                                    connCheck = true;
                                }
                                break;
                            }
                        }
                    } else {
                        for (NetworkInfo ni : cnm.getAllNetworkInfo()) {
                            if (ni != null && ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI)) {
                                connCheck = true;
                                break;
                            }
                        }
                    }

                    // info.getSSID is taken only once a Wi-Fi link is seen; otherwise ssid stays
                    // "" and cannot match below.
                    if (info != null && connCheck) {
                        ssid = info.getSSID();
                    }

                    // When the platform hides the SSID as "<unknown ssid>" or "0x", Lollipop and
                    // later read it again from the Wi-Fi network's NetworkInfo extra info. Before
                    // Lollipop the hidden value stays, and the configured-network match is
                    // skipped.
                    if ("<unknown ssid>".equals(ssid) || "0x".equals(ssid)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 5.0~
                            for (Network network : cnm.getAllNetworks()) {
                                NetworkCapabilities cap = cnm.getNetworkCapabilities(network);
                                if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    String netinfo = cnm.getNetworkInfo(network).getDetailedState().name();
                                    if (netinfo.equals(NetworkInfo.DetailedState.OBTAINING_IPADDR.name())) {
                                        ssid = "";
                                    } else {
                                        // A null extra info makes the replace call below throw,
                                        // and the catch then turns it into "".
                                        ssid = cnm.getNetworkInfo(network).getExtraInfo();
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    if (!("<unknown ssid>".equals(ssid) || "0x".equals(ssid))) {
                        List<WifiConfiguration> configuredNetworks = wifimgr.getConfiguredNetworks();
                        if (configuredNetworks != null && configuredNetworks.size() > 0) {
                            // Quotes are stripped on both sides only for the comparison; the
                            // returned value keeps them, so "\"Office\"" matches a configuration
                            // saved as Office and is returned with its quotes.
                            String findSsid = ssid.replace("\"", "");
                            for (WifiConfiguration network : configuredNetworks) {// 登録されたネットワーク情報からSSIDを検索
                                if (findSsid.equals(network.SSID.replace("\"", ""))) { // 一致している場合は返す
                                    return ssid;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * フォルダを生成
     *
     * @param filePath
     * @param dirHome
     */
    public static String createFolder(String filePath, String dirHome) throws IOException {

        // Builds "<time>-<name>-<ext>" under dirHome, using the source file's last-modified time
        // if it exists and the current time otherwise; "/x/photo.jpg" last modified at 1500 ms
        // gives dirHome/1500-photo-jpg.
        Date date = new Date();
        long now_date_l = date.getTime();
        File kari = new File(filePath);

        if (kari.exists()) {
            now_date_l = kari.lastModified();
        }

        // The file name must contain a dot: with none, lastIndexOf gives -1 and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1); // 拡張子
        fileName = fileName.substring(0, fileName.lastIndexOf(".")); // 拡張子無しのファイル名

        String file = Long.toString(now_date_l) + "-" + fileName;

        file += "-" + extension;

        String separator = "";
        // A separator is added only when dirHome lacks a trailing slash, so "a" and "a/" both give
        // "a/<folder>".
        if (!dirHome.endsWith("/")) {
            separator = File.separator;
        }

        // dirHome is made before the new folder so the child has its parent; the same source with
        // the same timestamp always maps to the same folder name.
        File dir = new File(dirHome);
        FileControl.makeDir(dir);

        File newDir = new File(dirHome + separator + file);
        FileControl.makeDir(newDir);

        return newDir.getAbsolutePath();
    }

    /**
     * 写真用フォルダを生成
     *
     * @param filePath
     * @param dirFileList
     */
    public static int createTempPictureGroup(String filePath, ArrayList<String> dirFileList, boolean fullPath, boolean isCut, String folderHome, Context context, boolean noConvert, boolean compareFilename) throws IOException, ForceCloseException {

        // 200バイト制限

        String newFilePath = filePath;

        // When compareFilename and fullPath are both set and the file exists, the destination name
        // goes through getUniqueFilePath200, which caps it at 200 UTF-8 bytes and adds "(n)" on a
        // clash in the cache home; the copy still reads from the original filePath.
        if (compareFilename) {
            File file = new File(newFilePath);
            if (file.exists() && fullPath) {
                newFilePath = Common.getUniqueFilePath200(filePath);
            }

        }
        // noConvert makes a fresh timestamped folder under folderHome and works in it; otherwise
        // folderHome itself is emptied and reused, so earlier content there is lost.
        if (noConvert) {
            folderHome = createFolder(newFilePath, folderHome);
        } else {
            FileControl.emptyDirectory(new File(folderHome));
        }
        String extension = newFilePath.substring(newFilePath.lastIndexOf('.') + 1).toLowerCase();
        String htmlFileName = new File(newFilePath).getName();

        // ファイル名接尾辞削除
        int index_p = htmlFileName.lastIndexOf(".");
        if (index_p > 0) {
            htmlFileName = htmlFileName.substring(0, index_p);
        }

        String destfilepath;
        // From Android 9.0, HEIC and HEIF sources are copied under a .jpeg name; every other file
        // keeps its own name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && (extension.equalsIgnoreCase("HEIC")
                || extension.equalsIgnoreCase("HEIF"))) {
            destfilepath = folderHome + "/" + htmlFileName + ".jpeg";
        } else {
            destfilepath = folderHome + "/" + newFilePath.substring(newFilePath.lastIndexOf("/") + 1);
        }

        // isCut moves the source (copy then delete) instead of leaving it in place.
        if (isCut) {
            FileControl.fileCopyAndDelete(new File(filePath), destfilepath);
        } else {
            FileControl.fileCopy(new File(filePath), destfilepath);
        }
        ArrayList<String> jpegFileList = new ArrayList<String>();
        ArrayList<String> tempFileList = new ArrayList<String>();

        // JPEG変換
        int result = ConvertJpeg.convertJpeg(destfilepath, jpegFileList);
        // The conversion result is handed to CreateHtml below; the static forceClose flag on
        // ConvertJpeg is cleared right after the call so the next conversion starts without it.
        ConvertJpeg.forceClose = false;

        // Pages are recompressed in place before being listed, so dirFileList receives the page
        // paths first and the HTML path last.
        scaleDownJpegFile(jpegFileList, tempFileList);

        for (int i = 0; i < tempFileList.size(); i++) {
            dirFileList.add(tempFileList.get(i));
        }

        // htmlパス
        String extDestFile = destfilepath.substring(0, destfilepath.lastIndexOf('.') + 1);
        // The HTML path replaces the text after the last dot of the destination:
        // /c/1500-photo-jpg/photo.jpg becomes /c/1500-photo-jpg/photo.html.
        String htmlPath = extDestFile + "html";

        // HTML生成
        int htmlResult = CreateHtml.createHtmlFile(folderHome, htmlPath, false, dirFileList, result, context, extension);
        CacheProperties cacheProperties = new CacheProperties(folderHome);
        // A CreateHtml result of -7 marks the cache as encrypted, and the same value is still
        // returned to the caller; the saved lastModified is that of the copied file in the cache.
        if (htmlResult == -7) {
            cacheProperties.setIsEncrypted(true);
        }
        File destFile = new File(destfilepath);
        cacheProperties.setLastModified(destFile.lastModified());
        // V2.2.0フラグを設定する
        cacheProperties.setV2_2_0CacheCreated(true);
        cacheProperties.save();

        dirFileList.add(htmlPath);

        return htmlResult;
    }

    /**
     * 指定サイズに圧縮する
     *
     * @param fileList
     * @param tempFileList
     * @throws IOException
     */
    private static void scaleDownJpegFile(ArrayList<String> fileList, ArrayList<String> tempFileList) throws IOException {

        // 指定された画像幅、高さ
        int width = 1024;
        // Each page is decoded at a sample size from ConvertJpeg that targets 1024 by 1024; the
        // first decode reads only the dimensions, so no pixels are loaded for it.
        int height = 1024;

        for (int i = 0; i < fileList.size(); i++) {
            Bitmap temp = null;
            String filePath = fileList.get(i);

            // バッファ用
            BitmapFactory.Options options = new BitmapFactory.Options();

            // 画像の高さ幅のみを読み込む
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            // 画像ロードモード
            options.inJustDecodeBounds = false;
            options.inSampleSize = ConvertJpeg.calculateInSampleSize(options, width, height);

            // 画像読み込み
            try {
                temp = BitmapFactory.decodeFile(filePath, options);
            }
            // メモリ確保に失敗した場合
            catch (OutOfMemoryError e) {
            }
            // ファイルリスト加える
            tempFileList.add(filePath);

            // Every path is listed whether or not it decoded; a page that ran out of memory or
            // failed to decode stays on disk as it was.
            File tempFile = new File(filePath);
            long lastModified = tempFile.lastModified();
            if (temp != null) {
                // 書き込み時に最終更新日は変更されるので、元の日時を保持する
                //画像出力
                FileOutputStream out;
                // The file is rewritten over itself as JPEG quality 80, and its earlier
                // last-modified time is restored afterwards because the write changes it.
                out = new FileOutputStream(filePath);
                try {
                    temp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();
                } finally {
                    out.close();
                }
                // 解放
                temp.recycle();

                // 元の日時を設定
                tempFile.setLastModified(lastModified);
            }
        }
    }
    /**
     * 横向き画像を白背景に配置して上書き保存する処理
     *
     * @param filePath 画像のフルパス
     * @return 画像のフルパス
     */
    public static String rotateLandscapeImage(String filePath) {
        // Decodes, composites onto a white canvas and overwrites the same path as JPEG quality
        // 100. A decode failure gives a null bitmap, which makes addBorderToBitmap throw. A write
        // error is printed and ignored, and the path is returned either way.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // Border and padding are both zero, so addBorderToBitmap builds a square canvas.
        int paddingBorder = 0;
        int paddingWidth = 0;
        //イメージをコピー作成
        Bitmap back = addBorderToBitmap(bitmap, paddingBorder, paddingWidth, filePath);
        //保存
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            back.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * 白背景の画像を作成し、元画像を縮小して貼りつける処理
     *
     * @param film
     * @param border
     * @return
     */
    protected static Bitmap addBorderToBitmap(Bitmap film, int border, int padding, String filepath) {
        // 背景色
        final int backgroundColor = Color.WHITE;
        // 画像描画領域を設定する
        int picWidth = film.getHeight();
        // Width and height both start from the source height, so with border 0 the canvas is a
        // square whose side is that height: a 1000 by 600 photo gets a 600 by 600 canvas.
        int picHeight = film.getHeight() + border * 2;
        Bitmap back = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(back);
        // 背景色で塗りつぶす
        canvas.drawColor(backgroundColor);
        // ブラシを生成する。
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        paint.setAntiAlias(true); // アンチエイリアス設定
        // 描画位置を設定
        Rect dst = new Rect();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Margins are a twentieth of the width at each side and a fifth of the height at top and
        // bottom. For 600 by 600, dst runs from 30,120 to 570,480, a 540 by 360 area the photo is
        // stretched to fill without keeping its aspect ratio.
        dst.left = width / 20;
        dst.top = height / 5;
        dst.right = width - width / 20;
        dst.bottom = height - height / 5;

        Bitmap cutFilm = null;
        try {
            // If scaling runs out of memory, the canvas draws the full source into dst instead,
            // which scales while drawing.
            cutFilm = Bitmap.createScaledBitmap(film, dst.width(), dst.height(), true);
        } catch (OutOfMemoryError oom) {
        }

        if (cutFilm != null) {
            canvas.drawBitmap(cutFilm, dst.left, dst.top, null);
        } else {
            canvas.drawBitmap(film, null, dst, null);
        }
        // film is recycled here, so callers must not use the bitmap they passed in after this
        // returns.
        film.recycle();
        return back;
    }

    /**
     * 縦向き画像を回転して白背景に配置し、上書き保存する処理
     *
     * @param filePath 画像のフルパス
     * @return 画像のフルパス
     */
    public static String rotatePortraitImage(String filePath) {
        // Same decode, composite and overwrite flow as rotateLandscapeImage, through the portrait
        // compositor.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        int paddingBorder = 0;
        int paddingWidth = 0;
        //イメージをコピー作成
        Bitmap back = addBorderToBitmapPortrait(bitmap, paddingBorder, paddingWidth, filePath);
        //保存
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            back.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * 白背景の画像を作成し、元画像を90度回転・縮小して貼りつける処理
     *
     * @param film
     * @param border
     * @return
     */
    protected static Bitmap addBorderToBitmapPortrait(Bitmap film, int border, int padding, String filepath) {
        // 背景色
        final int backgroundColor = Color.WHITE;
        // 画像描画領域を設定する
        int picWidth = film.getWidth();
        // The canvas is the source width wide and one and a half times that tall, so 800 wide
        // gives 800 by 1200; integer division truncates, so 801 gives 801 by 1201.
        int picHeight = film.getWidth() * 3 / 2;
        Bitmap back = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(back);
        // 背景色で塗りつぶす
        canvas.drawColor(backgroundColor);
        // ブラシを生成する。
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        paint.setAntiAlias(true); // アンチエイリアス設定
        // 描画位置を設定
        Rect dst = new Rect();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The left margin is a hundredth of the width, top and bottom are a thirtieth of the
        // height, and there is no right margin: for 800 by 1200, dst runs from 8,40 to 800,1160, a
        // 792 by 1120 area.
        dst.left = width / 100;
        dst.top = height / 30;
        dst.right = width;
        dst.bottom = height - height / 30;

        Matrix matrix = new Matrix();
        // The source is turned 90 degrees before scaling, so an 800 by 1200 source becomes 1200 by
        // 800 and is then stretched into dst.
        matrix.setRotate(90);
        Bitmap film2 = Bitmap.createBitmap(film, 0, 0, film.getWidth(), film.getHeight(), matrix, true);
        Bitmap cutFilm = null;
        try {
            cutFilm = Bitmap.createScaledBitmap(film2, dst.width(), dst.height(), true);
        } catch (OutOfMemoryError oom) {
        }
        if (cutFilm != null) {
            canvas.drawBitmap(cutFilm, dst.left, dst.top, null);
        } else {
            canvas.drawBitmap(film2, null, dst, null);
        }
        // film is recycled, so callers must not use the bitmap they passed in after this returns.
        film.recycle();
        return back;
    }

    /**
     * 選択されたUriを実パスに変換
     *
     * @param contentURI Uri
     * @param activity   アクティビティ
     */
    public static String getRealPathFromURIPath(Uri contentURI, Activity activity) {
        // Asks the content resolver for the row behind the Uri and returns its MediaStore DATA
        // column; with no cursor or no row it falls back to the Uri's own path.
        Cursor cursor = activity.getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        }
        // The finally closes the cursor on every path, including the early return for an empty
        // result.
        try {
            if (!cursor.moveToFirst()) {
                return contentURI.getPath();
            }
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        } finally {
            cursor.close();
        }
    }

    /**
     * 200バイト制限 マルチバイト文字対応
     *
     * @param filePath
     */
    public static String getUniqueFilePath200(String filePath) {
        // Uses the SD card home when that folder exists, else the inner home, as the place where
        // name clashes are checked.
        String path = PathConstants.DIR_INNER_HOME;
        if (new File(PathConstants.DIR_SDCARD_HOME).exists()) {
            path = PathConstants.DIR_SDCARD_HOME;
        }

        return getUniqueFilePath200(filePath, path);
    }

    /**
     * 200バイト制限 マルチバイト文字対応
     * ファイルが存在する場合のみ"(x)"を付与する
     *
     * @param filePath
     * @param dirHome
     */
    public static String getUniqueFilePath200(String filePath, String dirHome) {
        File orgFile = new File(filePath);
        // A trailing separator on dirHome is respected, so the joined path never doubles it.
        String separator = dirHome.endsWith(File.separator) ? "" : File.separator;

        // The name must contain a dot; ext keeps the dot, so "photo.jpg" splits into "photo" and
        // ".jpg".
        String fileName = orgFile.getName().substring(0, orgFile.getName().lastIndexOf('.'));
        String ext = orgFile.getName().substring(orgFile.getName().lastIndexOf('.'));

        // キャッシュフォルダに保存する際のファイル名の長さを200バイト以内に抑止する。
        if (lenUTF8B(orgFile.getName()) > 200) {
            // A name over 200 UTF-8 bytes loses characters from the stem while the extension stays
            // whole: with ".jpg" (4 bytes), the stem is cut to at most 196 bytes.
            int len = 200 - lenUTF8B(ext);
            fileName = Common.subStringUTF8Count(len, fileName);
        }

        File kariFile = new File(dirHome + separator + fileName + ext);

        if (kariFile.exists()) {
            // On a clash the stem is cut so name plus extension fit 195 bytes, leaving 5 bytes for
            // a suffix up to "(999)". Then "(1)", "(2)" and so on are tried until a name is free
            // in dirHome: with photo.jpg and photo(1).jpg present, photo(2).jpg is chosen.
            int num = 195;
            int len = lenUTF8B(fileName + ext);
            if (len > num) {
                int rest = num - lenUTF8B(ext);
                fileName = Common.subStringUTF8Count(rest, fileName);
            }
            int digit = 1;
            while (true) {
                String digitStr = "(" + String.valueOf(digit) + ")";
                kariFile = new File(dirHome + separator + fileName + digitStr + ext);
                if (!kariFile.exists()) {
                    break;
                }
                digit++;
            }
            // The returned path keeps the original parent directory with the new name, though the
            // clash check was made in dirHome.
            filePath = orgFile.getParent() + File.separator + kariFile.getName();
        } else {
            // 変えた場合のみ返す
            if (!(fileName + ext).equals(orgFile.getName())) {
                // Without a clash the path changes only if the 200-byte cut shortened the name;
                // otherwise filePath comes back as given.
                filePath = orgFile.getParent() + File.separator + kariFile.getName();
            }
        }

        return filePath;
    }

    /**
     * 文字列型を文字数で移し替え
     *
     * @param いくつまで
     * @param 文字列
     */
    public static String subStringLengthCount(int num, String str) {
        // Counts UTF-16 units, not bytes. null gives "", and num at or above the length returns
        // str unchanged; a negative num makes substring throw.
        if (str != null) {
            if (str.length() > num) {
                return str.substring(0, num);
            } else {
                return str;
            }
        }
        return "";
    }

    /**
     * 文字列型をバイトサイズで移し替え
     *
     * @param いくつまで
     * @param 文字列
     */
    public static String subStringCount(int targetBytes, String str) {
        // Finds the longest prefix whose lenB weight is at most targetBytes by growing it one char
        // at a time: "あいう" with 4 weighs 2, 4, then 6 > 4, so "あい" is returned. When the full
        // weight equals targetBytes the loop never breaks and the whole string comes back.
        int slen = str.length();
        if (lenB(str) >= targetBytes) {
            String subed = str;
            for (int i = 0; i < slen; i++) {
                subed = str.substring(0, i + 1);
                if (lenB(subed) > targetBytes) {
                    // このままの長さにする。
                    subed = str.substring(0, i);
                    break;
                }
            }
            return subed;
        } else {
            return str;
        }
    }

    /**
     * 文字列型をUTF8Bサイズで移し替え
     *
     * @param いくつまで
     * @param 文字列
     */
    private static String subStringUTF8Count(int targetBytes, String str) {

        // Same prefix search using UTF-8 byte counts: "あいう" (3 bytes per char) with 7 gives 3, 6,
        // then 9 > 7, so "あい" is returned.
        int slen = str.length();
        if (lenUTF8B(str) >= targetBytes) {
            String subed = str;
            for (int i = 0; i < slen; i++) {
                subed = str.substring(0, i + 1);
                if (lenUTF8B(subed) > targetBytes) {
                    // このままの長さにする。
                    subed = str.substring(0, i);
                    break;
                }
            }
            return subed;
        } else {
            return str;
        }

    }

    /**
     * 文字バイト計算
     *
     * @param str
     * @return
     */
    public static int lenB(String str) {

        // Weighs each UTF-16 unit: a code below 256 or a half-width katakana counts 1, anything
        // else 2, so "aｱあ" weighs 1 + 1 + 2 = 4, and a surrogate pair counts 2 + 2.
        int count = 0;
        int max = str.length();
        for (int i = 0; i < max; i++) {

            char nowC = str.charAt(i);
            String nowStr = str.substring(i, i + 1);

            //unicode判定
            if (nowC < 256 || includesHankakuKana(nowStr)) {
                count = count + 1;
            } else {
                count = count + 2;
            }

        }

        return count;

    }

    /**
     * 半角カナチェック
     *
     * @return
     */
    public static boolean includesHankakuKana(String str) {

        // EUC-JPにエンコードする
        byte[] bts = null;
        try {
            // In EUC-JP each half-width katakana is encoded as 0x8E followed by one byte, so
            // finding any 0x8E byte is enough to report one.
            bts = str.getBytes("EUC_JP");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        // EUC-JP形式では半角カナは0x8eで始まるバイト列になるため
        for (int i = 0; i < bts.length; i++) {
            if (bts[i] == (byte) 0x8e) {
                return true;
            }
        }
        return false;

    }

    /**
     * 文字バイト計算
     * strをUTF-8にエンコードし、そのバイト数を返す。
     *
     * @param str
     * @return
     */
    public static int lenUTF8B(String str) {
        // null and "" both give 0; UTF-8 is always supported in Java, so the catch exists only for
        // the checked exception.
        int count = 0;
        if (str != null && str.length() > 0) {

            try {

                byte[] bytes = str.getBytes("UTF-8");
                count = bytes.length;

            } catch (UnsupportedEncodingException e) {
                return 0;
            }
        }

        return count;

    }

    /**
     * 初期フォルダ作成
     *
     * @throws IOException
     */
    public static void initialFolder() throws IOException {

        // 配下フォルダを作成する。
        File localFolder = new File(PathConstants.DIR_LOCAL);
        // Only this first folder uses mkdirs and can create missing parents; the later ones use
        // mkdir, so each needs its parent to exist already, or it throws IOException. Each folder
        // is set to mode 700 right after it exists, but chmod failures are not checked.
        if (!localFolder.exists()) {
            if (!localFolder.mkdirs()) {
                throw new IOException();
            }
        }
        String command[] = getChmodString(PathConstants.DIR_LOCAL);
        execRuntime(command);

        localFolder = new File(PathConstants.DIR_PACKAGE);
        if (!localFolder.exists()) {
            if (!localFolder.mkdir()) {
                throw new IOException();
            }
        }

        command = getChmodString(PathConstants.DIR_PACKAGE);
        execRuntime(command);

        localFolder = new File(PathConstants.DIR_FILES);
        if (!localFolder.exists()) {
            if (!localFolder.mkdir()) {
                throw new IOException();
            }
        }

        command = getChmodString(PathConstants.DIR_FILES);
        execRuntime(command);

        // アプリ専用
        localFolder = new File(PathConstants.DIR_SCANDATA);
        if (!localFolder.exists()) {
            if (!localFolder.mkdir()) {
                throw new IOException();
            }
        }

        command = getChmodString(PathConstants.DIR_SCANDATA);
        execRuntime(command);

        localFolder = new File(PathConstants.DIR_SCANDATA_INNER);
        if (!localFolder.exists()) {
            if (!localFolder.mkdir()) {
                throw new IOException();
            }
        }

        command = getChmodString(PathConstants.DIR_SCANDATA_INNER);
        execRuntime(command);

        localFolder = new File(PathConstants.DIR_SCANDATA_TEMP);

        if (!localFolder.exists()) {
            if (!localFolder.mkdir()) {
                throw new IOException();
            }
        }

        command = getChmodString(PathConstants.DIR_SCANDATA_TEMP);
        execRuntime(command);

        localFolder = new File(PathConstants.DIR_INNER_HOME);

        if (!localFolder.exists()) {
            if (!localFolder.mkdir()) {
                throw new IOException();
            }
        }

        command = getChmodString(PathConstants.DIR_INNER_HOME);
        execRuntime(command);

    }

    /**
     * chmodコマンド作成
     */
    public static String[] getChmodString(String workDir) {

        // Always uses mode 700, not CMD_CHMOD_777. The array form passes workDir as one argument,
        // so a path with spaces is not split.
        String result[] = new String[3];
        result[0] = CMD_CHMOD;
        result[1] = CMD_CHMOD_700;
        result[2] = workDir;

        return result;

    }

    /**
     * ファイル名の'#'を「%23」に変換
     */
    public static String fileNameEscape(String Str) {
        // Replaces every '#' with "%23"; replaceAll takes a regex, but '#' has no special meaning
        // there.
        return Str.replaceAll("#", "%23");
    }

    /*
     *  '#'の代替コードは「%23」となる為、'#'と区別する為に「%23」を「%2523」に変換
     */
    public static String fileNameEscapePercent(String Str) {
        // When both escapes apply, this one must run first, or the "%23" just made from '#' would
        // become "%2523": "a#b%23" becomes "a#b%2523", then fileNameEscape gives "a%23b%2523".
        return Str.replaceAll("%23", "%2523");
    }

    public static String fileNameDecode(String Str) {
        // Turns every "%23" back into '#', so it reverses fileNameEscape alone; on "a%23b%2523" it
        // gives "a#b%2523", leaving the percent-escaped part as it is.
        return Str.replaceAll("%23", "#");
    }

    /**
     * ファイルの判定処理
     *
     * @param str
     */
    public static FILE_TYPE checkFiletype(String str) {

        // Only the text after the last dot is checked, case-insensitively. A name with no dot is
        // compared as a whole, so "pdf" alone counts as PDF, and "" gives OTHER.
        FILE_TYPE type = FILE_TYPE.OTHER;

        String[] splitStr = str.split("\\.");

        int length = splitStr.length;

        // split drops trailing empty strings, so only names made of dots alone, such as "." or
        // "..", give length 0 and NON.
        if (length <= 0) {
            type = FILE_TYPE.NON;
        }

        if (length >= 1) {
            // The checks are separate ifs, but no extension can match two of them, so their order
            // does not matter: "report.TIFF" gives TIFF and "a.tar.gz" gives OTHER.
            if (splitStr[length - 1].equalsIgnoreCase("pdf")) {
                type = FILE_TYPE.PDF;
            }
            if (splitStr[length - 1].equalsIgnoreCase("tif")
                    || splitStr[length - 1].equalsIgnoreCase("tiff")) {
                type = FILE_TYPE.TIFF;
            }
            if (splitStr[length - 1].equalsIgnoreCase("jpg")
                    || splitStr[length - 1].equalsIgnoreCase("jpeg")
                    || splitStr[length - 1].equalsIgnoreCase("jpe")
            ) {
                type = FILE_TYPE.JPEG;
            }
            if (splitStr[length - 1].equalsIgnoreCase("png")) {
                type = FILE_TYPE.PNG;
            }
            if (splitStr[length - 1].equalsIgnoreCase("docx")) {
                type = FILE_TYPE.WORD;
            }
            if (splitStr[length - 1].equalsIgnoreCase("xlsx")) {
                type = FILE_TYPE.EXCEL;
            }
            if (splitStr[length - 1].equalsIgnoreCase("pptx")) {
                type = FILE_TYPE.POWERPOINT;
            }
            if (splitStr[length - 1].equalsIgnoreCase("heic")) {
                type = FILE_TYPE.HEIC;
            }
            if (splitStr[length - 1].equalsIgnoreCase("heif")) {
                type = FILE_TYPE.HEIF;
            }
        }

        return type;
    }

    /**
     * 拡張子からMIMETYPEを取得
     *
     * @return MIMETYPE
     */
    public static String checkPictureType(String str) {

        String[] JPEG = {
                "jpeg",
                "jpg",
                "jpe"
        };
        String[] TIFF = {
                "tiff",
                "tif"
        };
        String[] PDF = {
                "pdf"
        };
        String[] PNG = {
                "png"
        };
        String[] WORD = {
                "docx"
        };
        String[] EXCEL = {
                "xlsx"
        };
        String[] POWERPOINT = {
                "pptx"
        };

        // Maps the lowercased text after the last dot to a MIME type. With no dot the whole string
        // is taken as the extension; anything unlisted, HEIC and HEIF included, gives
        // application/octet-stream.
        String retMimetype = "application/octet-stream";

        int length = str.lastIndexOf(".");
        String extension = str.substring(length + 1);

        if (Arrays.asList(JPEG).contains(extension.toLowerCase())) {

            retMimetype = "image/jpeg";

        } else if (Arrays.asList(TIFF).contains(extension.toLowerCase())) {

            retMimetype = "image/tiff";

        } else if (Arrays.asList(PDF).contains(extension.toLowerCase())) {

            retMimetype = "application/pdf";

        } else if (Arrays.asList(PNG).contains(extension.toLowerCase())) {

            retMimetype = "image/png";

        } else if (Arrays.asList(WORD).contains(extension.toLowerCase())) {

            retMimetype = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

        } else if (Arrays.asList(EXCEL).contains(extension.toLowerCase())) {

            retMimetype = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

        } else if (Arrays.asList(POWERPOINT).contains(extension.toLowerCase())) {

            retMimetype = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

        }

        return retMimetype;
    }

    /**
     * 複数ファイルの拡張子からMIMETYPEを取得
     *
     * @return 共通のMIMETYPE、異なる場合は"*&#47;*"
     */
    public static String checkPictureType(List<File> files) {

        String result = "*/*";

        for (File file : files) {
            String type = checkPictureType(file.getAbsolutePath());
            if ("*/*".equals(result)) {
                // 初回
                result = type;
                continue;
            }
            if (!result.equals(type)) {
                //image/jpegとapplication/pdfなどの異なるファイルが複数選択された場合。
                result = "*/*";
                break;
            }
        }

        return result;
    }

    /**
     * SDカードのマウント状態確認
     *
     * @return boolean
     */
    public static boolean isExistsSDCard() {

        BufferedReader br = null;

        // First runs the shell "mount" command and looks for the external storage path in any
        // output line; only when no line matches does it ask the storage state API.
        final String SDPATH = PathConstants.getExternalStoragePath();			// 判定ワード
        boolean result = false;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("mount");

            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains(SDPATH)) {
                    result = true;
                }
            }

            p.waitFor();

            // mountの結果に無い場合は、ストレージの状態から判定
            if (!result) {
                File f = new File(SDPATH);
                // From Lollipop the state of that path is asked directly; before it, the path must
                // be the primary external storage directory, compared by canonical path, for its
                // mounted state to count.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String state = Environment.getExternalStorageState(f);
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        result = true;
                    }
                } else {
                    File externalPath = Environment.getExternalStorageDirectory();
                    if (f.getCanonicalPath().equals(externalPath.getCanonicalPath())) {
                        String state = Environment.getExternalStorageState();
                        if (Environment.MEDIA_MOUNTED.equals(state)) {
                            result = true;
                        }
                    }
                }
            }

        } catch (IOException e) {
        } catch (InterruptedException e) {
        } finally {
            // An IOException or interrupt keeps whatever result was reached, false if no mount
            // line had matched; the reader and all three process streams are closed in every case.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }

            if (p != null) {
                try {
                    if (p.getOutputStream() != null) {
                        p.getOutputStream().close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (p.getInputStream() != null) {
                        p.getInputStream().close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (p.getErrorStream() != null) {
                        p.getErrorStream().close();
                    }
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * コマンドを実行し、プロセスのストリームを閉じる
     */
    public static void execRuntime(String[] command) throws IOException {
        // Waits for the command to finish but ignores its exit code. An interrupt while waiting is
        // swallowed, while an IOException from starting the process reaches the caller. The
        // process streams are closed afterwards in every case.
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(command);
            p.waitFor();
        } catch (InterruptedException e) {
        } finally {
            if (p != null) {
                try {
                    if (p.getOutputStream() != null) {
                        p.getOutputStream().close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (p.getInputStream() != null) {
                        p.getInputStream().close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (p.getErrorStream() != null) {
                        p.getErrorStream().close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * データ変換状態の確認
     *
     * @param preferences 設定
     * @return 変換状態
     */
    public static CONVERT_STATUS checkConvertStatus(SharedPreferences preferences) {
        // A non-empty scan data folder means old data exists: without the CONVERTED_TO_1_1 flag it
        // is UNCONVERTED before the SD card is checked. Then, in both branches, no SD card gives
        // NOSDCARD and a missing SD home gives NEEDCREATEFOLDER; otherwise the result is CONVERTED
        // or NONEEDCONVERT.
        File scanDataFolder = new File(PathConstants.DIR_SCANDATA);
        // list() returns null for a missing or unreadable folder, which takes the second branch
        // just like an empty folder.
        if (scanDataFolder.list() != null && scanDataFolder.list().length > 0) {
            if (!preferences.getBoolean(CONVERTED_TO_1_1, false)) {
                return CONVERT_STATUS.UNCONVERTED;
            }
            File sdcardHome = new File(PathConstants.DIR_SDCARD_HOME);
            if (!isExistsSDCard()) {
                return CONVERT_STATUS.NOSDCARD;
            }
            if (!sdcardHome.exists()) {
                return CONVERT_STATUS.NEEDCREATEFOLDER;
            }
            return CONVERT_STATUS.CONVERTED;
        }

        File sdcardHome = new File(PathConstants.DIR_SDCARD_HOME);
        if (!isExistsSDCard()) {
            return CONVERT_STATUS.NOSDCARD;
        }
        if (!sdcardHome.exists()) {
            return CONVERT_STATUS.NEEDCREATEFOLDER;
        }
        return CONVERT_STATUS.NONEEDCONVERT;
    }

    /**
     * Viewコントロールに、一度押したら連続で押さないように制限をかけるメソッド
     * （setClickableでFalseにすれば連続で押すのを禁止出来る）
     */
    public static List<View> getViewsAndSetClickableFalse(Activity activity, Integer[] resourceArr) {
        // Each found view is made unclickable and returned for setClickableTrueDelay to restore;
        // ids with no matching view are skipped, and a null array gives an empty list.
        List<View> returnViewList = new ArrayList<View>();

        if (resourceArr != null) {
            for (Integer each : resourceArr) {
                View view = activity.findViewById(each);
                if (view != null) {
                    view.setClickable(false);
                    returnViewList.add(view);
                }
            }
        }

        return returnViewList;
    }

    /**
     * 1秒後にViewコントロールをクリック可能に戻すメソッド
     */
    public static void setClickableTrueDelay(final List<View> views) {

        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the UI thread. A background thread sleeps one second, then the
        // views are made clickable on that Looper's thread.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (View eachView : views) {
                            eachView.setClickable(true);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * 1秒後にListViewコントロールへリスナーを設定するメソッド
     * （listView.setOnItemClickListener(null)で連続で押すのを禁止出来る）
     */
    public static void setOnItemClickListenerDelay(AdapterView<?> adapterView, AdapterView.OnItemClickListener onItemClickListener) {

        // Restores the listener one second later on the calling thread's Looper, after the caller
        // has cleared it with setOnItemClickListener(null); the same Looper rule as
        // setClickableTrueDelay applies.
        final AdapterView<?> view = adapterView;
        final AdapterView.OnItemClickListener listener = onItemClickListener;
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setOnItemClickListener(listener);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Enabled, focusable and touch focusability change together; when disabling, the soft keyboard
     * is also hidden for this field's window.
     */
    public static void setEditTextEnabled(EditText editText, boolean flag, InputMethodManager imm) {
        editText.setEnabled(flag);
        editText.setFocusable(flag);
        editText.setFocusableInTouchMode(flag);

        // 無効化する場合はキーボードを閉じる
        if (!flag) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * アプリ内ローカル領域の空き領域サイズ取得
     */
    public static long getUsableInnerDiskSize() {
        // Free bytes on the filesystem holding the package folder, in the same unit as
        // ALERT_USABLEINNERDISKSIZE, which is 100 × 1024 × 1024 = 104857600.
        return getUsableDiskSize(new File(PathConstants.DIR_PACKAGE));
    }

    /**
     * 指定領域の空き領域サイズ取得
     */
    private static long getUsableDiskSize(File file) {
        StatFs stats = new StatFs(file.getAbsolutePath());
        // Both factors are longs, so the product does not overflow int: 4096-byte blocks × 30000
        // free blocks = 122880000 bytes.
        long availableBlocks = stats.getAvailableBlocks();
        long blockSize = stats.getBlockSize(); //1ブロックのバイト数
        return blockSize * availableBlocks;
    }

    /**
     * タグカウントメソッド
     */
    public static int getImgTagCount(String contents) {

        // Counts case-insensitive matches of "<IMG " including its trailing space, so "<img
        // src=...>" counts, but "<img>" and "<img" followed by a newline do not.
        Pattern ptn = Pattern.compile(IMG_TAG, Pattern.CASE_INSENSITIVE);
        Matcher match = ptn.matcher(contents);
        int imgTagCount = 0;
        while (match.find()) {
            imgTagCount++;
        }

        return imgTagCount;
    }

    /**
     * 編集可能なBitmapを取得
     * API11以上はinMutableで取得し、それ未満は変換する
     */
    @SuppressLint("NewApi")
    public static Bitmap getMutableBitmap(String filePath, BitmapFactory.Options options) {

        Bitmap temp;
        // From Honeycomb the decoder returns a mutable bitmap through inMutable, which is set on
        // the caller's own options object; earlier versions decode normally and copy through
        // convertMutableBitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
            temp = BitmapFactory.decodeFile(filePath, options);
        } else {
            temp = convertMutableBitmap(BitmapFactory.decodeFile(filePath, options));
        }

        return temp;
    }

    /**
     * Bitmap Mutable化するメソッド
     */
    private static Bitmap convertMutableBitmap(Bitmap bitmap) {


        Bitmap tempUnit = null;
        File tempFile = null;

        try {

            // ファイルを一時的に作成する。作りたい親ディレクトリを先に作っておく。
            tempFile = new File(PathConstants.BITMAP_FILEPATH, "tmp.tmp");
            // Pixels go out to a memory-mapped temporary file and back into a new bitmap of the
            // same size and config, and the source is recycled in between.
            tempFile.getParentFile().mkdirs();

            RandomAccessFile randomAccessFile = new RandomAccessFile(tempFile, "rw");

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap.Config type = bitmap.getConfig();

            FileChannel channel = randomAccessFile.getChannel();
            // The map size assumes 4 bytes per pixel, so 1000 by 800 maps 3200000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, width * height * 4);
            bitmap.copyPixelsToBuffer(map);
            bitmap.recycle();

            tempUnit = Bitmap.createBitmap(width, height, type);
            map.position(0);
            tempUnit.copyPixelsFromBuffer(map);

            channel.close();
            randomAccessFile.close();
            // The whole parent folder of the temporary file is deleted, not only the file; any
            // exception is printed, and null is returned if the new bitmap was not yet made.
            FileControl.delete(tempFile.getParentFile());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tempUnit;
    }

    public static String getIPv4Address(String host) {

        // Returns the first IPv4 literal the host resolves to, and an IPv4 literal resolves to
        // itself; a host that fails to resolve, or has only IPv6 addresses, comes back unchanged.
        String fixedHost = host;
        InetAddress[] hostAddresses;
        try {
            hostAddresses = InetAddress.getAllByName(host);
            for (InetAddress hostAddress : hostAddresses) {
                if (hostAddress instanceof Inet4Address) {
                    fixedHost = hostAddress.getHostAddress();
                    break;
                }
            }
        } catch (UnknownHostException e) {
        }

        return fixedHost;
    }

    /**
     * その端末本来のサイズを取得
     *
     * @return Point
     * @see android.view.Display #getSize(Point)
     */
    public static Point GetHardwareSize(final Display display) {
        // Tries Display.getRealSize, then the getRawWidth and getRawHeight pair, both by
        // reflection, and finally getWidth and getHeight; the first that succeeds fills the Point.
        final Point p = new Point();
        try {
            final Method getRealSize = Display.class.getMethod("getRealSize", Class
                    .forName("android.graphics.Point"));
            getRealSize.invoke(display, p);
        } catch (final Exception e) {
            try {
                final Method getRawWidth = Display.class.getMethod("getRawWidth");
                final Method getRawHeight = Display.class.getMethod("getRawHeight");
                final int rawWidth = (Integer) getRawWidth.invoke(display);
                final int rawHeight = (Integer) getRawHeight.invoke(display);
                p.set(rawWidth, rawHeight);
            } catch (final Exception ne) {
                p.x = display.getWidth();
                p.y = display.getHeight();
            }
        }

        return p;
    }

    /**
     * ダイアログの幅を画面幅に合わせる
     */
    public static void setWidthOfAlertDialog(AlertDialog dialog) {
        // Only the width becomes MATCH_PARENT; the other layout attributes are written back
        // unchanged.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * 2つのbyte[]が一致しているかチェックする。
     *
     * @param targetBytes
     * @param determinedStr
     * @return 一致している場合はtrue
     */
    public static boolean equalsBytes(byte[] targetBytes, String determinedStr) {
        // determinedStr is encoded with the platform default charset. The result is true only when
        // the lengths match and every byte matches, so an empty string equals only an empty array.
        byte[] determinedBytes = determinedStr.getBytes();
        if (targetBytes.length != determinedBytes.length) {
            return false;
        }
        for (int i = 0; i < determinedBytes.length; i++) {
            if (determinedBytes[i] != targetBytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * byteが引数文字列のbyteで始まる場合にtrue
     *
     * @param targetBytes
     * @param determinedStr
     * @return
     */
    public static boolean startsWithBytes(byte[] targetBytes, String determinedStr) {
        // A prefix test: the target must be at least as long as the encoded string, and an empty
        // string matches any array.
        byte[] determinedBytes = determinedStr.getBytes();
        if (targetBytes.length < determinedBytes.length) {
            return false;
        }
        for (int i = 0; i < determinedBytes.length; i++) {
            if (determinedBytes[i] != targetBytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * byteが引数文字列のbyteで終わる場合にtrue
     *
     * @param targetBytes
     * @param determinedStr
     * @return
     */
    public static boolean endWithBytes(byte[] targetBytes, String determinedStr) {
        // Compares against the tail: byte i of the string is checked against targetBytes[length −
        // n + i], so with n = 3 and a 10-byte target, positions 7, 8 and 9 are checked.
        byte[] determinedBytes = determinedStr.getBytes();
        if (targetBytes.length < determinedBytes.length) {
            return false;
        }
        for (int i = 0; i < determinedBytes.length; i++) {
            if (determinedBytes[i] != targetBytes[targetBytes.length - determinedBytes.length + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 引数文字列のbyte配列が含まれているかのチェック
     */
    public static boolean containsBytes(byte[] targetBytes, String determinedStr) {
        // Tries every start position from 0 to target length − n with a naive inner compare: a
        // 10-byte target and a 3-byte string try starts 0 through 7. An empty string matches at
        // start 0.
        byte[] determinedBytes = determinedStr.getBytes();
        if (targetBytes.length < determinedBytes.length) {
            return false;
        }
        for (int i = 0; i < (targetBytes.length - determinedBytes.length + 1); i++) {
            boolean hit = true;
            for (int j = 0; j < determinedBytes.length; j++) {
                if (determinedBytes[j] != targetBytes[i + j]) {
                    hit = false;
                    break;
                }
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    /**
     * HEIC, HEIF, OTHER and NON have no branch, so the ImageView keeps whatever image it already
     * had.
     */
    public static void setFileIcon(ImageView imageView, FILE_TYPE fileType) {
        if(fileType == FILE_TYPE.JPEG){
            imageView.setImageResource(R.drawable.jpg);
        }else if(fileType == FILE_TYPE.PDF){
            imageView.setImageResource(R.drawable.pdf);
        }else if(fileType == FILE_TYPE.TIFF){
            imageView.setImageResource(R.drawable.tiff);
        }else if(fileType == FILE_TYPE.PNG){
            imageView.setImageResource(R.drawable.png);
        }else if(fileType == FILE_TYPE.WORD){
            imageView.setImageResource(R.drawable.docx);
        }else if(fileType == FILE_TYPE.EXCEL){
            imageView.setImageResource(R.drawable.xlsx);
        }else if(fileType == FILE_TYPE.POWERPOINT){
            imageView.setImageResource(R.drawable.pptx);
        }
    }

    public static enum DISPLAYID_TYPE {NON, WEB, EMAIL};

    /**
     * setFileIcon and checkPictureType keep their own tables, so a new type also needs entries
     * there to get an icon or a MIME type; NON is returned only for names made of dots alone.
     */
    public static enum FILE_TYPE {
        // セットするファイルタイプが追加された場合、checkFiletypeメソッドに反映する事。
        OTHER, PDF, TIFF, JPEG, PNG, WORD, EXCEL, POWERPOINT, NON, HEIC, HEIF
    }

    public enum PROFILE_POST_TYPE {
        ADD,        // 新規追加
        MOD,        // 編集
        DEL            // 削除
    }

    public enum PROFILE_POST_USER_AUTH {
        USERA_INVALID,
        USERA_VALID
    }

    /*
     * データ変換状態
     */
    public enum CONVERT_STATUS {
        CONVERTED,        // 変換済み
        UNCONVERTED,    // 未変換
        NONEEDCONVERT,    // 変換不要
        /**
         * Returned when the SD card is present but its home folder does not exist.
         */
        NEEDCREATEFOLDER,
        /**
         * Returned when isExistsSDCard is false; this check comes before the folder check.
         */
        NOSDCARD
    }

    /**
     * The back key and outside touches do not dismiss the dialog; only the OK button closes it,
     * and it does nothing else. The context must be one that can show a window, such as an
     * Activity.
     */
    public static void showSimpleAlertDialog(final String message, final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton(context.getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //何も処理しないのでブランク
            }
        });
        alert.create();
        AlertDialog alertDialog = alert.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Same dialog with the message given as a string resource id.
     */
    public static void showSimpleAlertDialog(final int message, final Context context) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton(context.getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                //何も処理しないのでブランク
            }
        });
        alert.create();

        AlertDialog alertDialog = alert.show();
        alertDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * アクティビティからLayoutInflaterのインスタンスを生成する
     * API11未満はApplicationContextから取得する。
     */
    public static LayoutInflater getLayoutInflaterByVersion(Activity activity) {
        // From Honeycomb the Activity itself supplies the inflater, so inflated views follow the
        // Activity's theme; earlier versions use the application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return LayoutInflater.from(activity);
        } else {
            return LayoutInflater.from(activity.getApplicationContext());
        }
    }


    /**
     * API11以下では、OptionsMenuのアイコンの色をプログラムで白に変更する
     */
    public static void setOptionsMenuIconColorWhite(Menu menu) {
        // Runs on SDK 11 and below, Honeycomb included, and tints every item's icon white at
        // partial alpha with SRC_IN, which keeps the icon's shape and replaces its colours.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).getIcon().setColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ファイルオブジェクトからUri取得
     * API24以上はFileProviderを使用する
     *
     * @param file
     * @return
     */
    public static Uri getUriFromFile(Context context, File file) {

        Uri fileUri = null;

        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            fileUri = Uri.fromFile(file);
        } else {
            fileUri = getUriForFile(context, file);
        }

        return fileUri;
    }

    /**
     * ファイルURI作成
     *
     * @param context
     * @param file
     * @return
     */
    private static Uri getUriForFile(Context context, File file) {

        String authority = context.getPackageName() + ".File";
        return FileProvider.getUriForFile(context, authority, file);
    }

    /*
     * 指定時間(ミリ秒)スリープ
     */
    public static void sleep(int msec) {
        // An interrupt ends the sleep early and is swallowed, so the thread's interrupt status is
        // left cleared.
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
        }
    }

    /**
     * ２バイトの値レンジチェックを行う
     *
     * @param str
     * @return
     */
    public boolean doubleByteRangeCheck(String str) {
        // Accepts integers 0 to 65535 inclusive: "9100" passes, while "65536", "-1", "" and " 21"
        // fail, since parse errors are caught and return false.
        try {
            int rawport = Integer.valueOf(str);
            if (0 > rawport || 65535 < rawport) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * １バイトの値レンジチェックを行う
     *
     * @param str
     * @return
     */
    public boolean byteRangeCheck(String str) {
        // Same parse-and-range check as doubleByteRangeCheck with 0 to 255: "255" passes, "256"
        // fails.
        try {
            int rawport = Integer.valueOf(str);
            if (0 > rawport || 255 < rawport) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 前後の空白を削除
     *
     * @param str
     * @return
     */
    public String trimingString(String str) {
        return (str.replaceAll("^[ 　]*", "").replaceAll("[ 　]*$", ""));
    }
}
