/*
 * Reads and writes three boolean flags in a SharedPreferences supplied by the caller, each through
 * a static getter and setter pair that share one fixed key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import android.content.SharedPreferences;

/**
 * 保存先・取り込み元の設定値を取得・設定するクラス
 *
 */
public class SaveDomainData {

    private static final String ISFILERSDCARDDIRECTORY_KEY = "savedomain_isFilerSdCardDirectory";
    private static final String ISMOVESDCARDDIRECTORY_KEY = "savedomain_isMoveSdCardDirectory";
    private static final String ISSAVESDCARDDIRECTORY_KEY = "savedomain_isSaveSdCardDirectory";

    public static boolean getIsFilerSdCardDirectory(SharedPreferences pref) {
        // An unset key reads as true, so until a setter runs each of the three flags reads as on.
        return pref.getBoolean(ISFILERSDCARDDIRECTORY_KEY, true);
    }
    public static void setIsFilerSdCardDirectory(SharedPreferences pref,
            boolean isFilerSdCardDirectory) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(ISFILERSDCARDDIRECTORY_KEY, isFilerSdCardDirectory);
        // commit() blocks the calling thread until the write to storage finishes and returns
        // whether it succeeded; that result is ignored here and in the other two setters.
        editor.commit();
    }

    public static boolean getIsMoveSdCardDirectory(SharedPreferences pref) {
        return pref.getBoolean(ISMOVESDCARDDIRECTORY_KEY, true);
    }
    public static void setIsMoveSdCardDirectory(SharedPreferences pref,
            boolean isMoveSdCardDirectory) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(ISMOVESDCARDDIRECTORY_KEY, isMoveSdCardDirectory);
        editor.commit();
    }

    public static boolean getIsSaveSdCardDirectory(SharedPreferences pref) {
        return pref.getBoolean(ISSAVESDCARDDIRECTORY_KEY, true);
    }
    public static void setIsSaveSdCardDirectory(SharedPreferences pref,
            boolean isSaveSdCardDirectory) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(ISSAVESDCARDDIRECTORY_KEY, isSaveSdCardDirectory);
        editor.commit();
    }
}
