/*
 * Thin wrappers over android.util.Log for debug and warning messages, with stack traces logged at
 * warning level.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.util;

import android.util.Log;

/**
 * ログ出力ユーティリティ
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so Log is never handed null.
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void outputStackTrace(String tag, Throwable e) {
        Log.w(tag, Log.getStackTraceString(e));
    }
}
