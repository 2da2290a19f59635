/*
 * Holds static helpers for remote scanning. createVkey hashes a UI session id into its vkey
 * string.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * リモートスキャンの共通処理
 */
public class RemoteScanUtils {

    /**
     * The constructor is private because the class is used only through its static methods.
     */
    private RemoteScanUtils() {
    }

    /**
     * UIセッションIDからvkeyを作成する。
     * vkeyはUIセッションID(UTF-8)のSHA-256を小文字16進数で表した文字列。
     * @param uiSessionId UIセッションID
     * @return vkey
     */
    public static String createVkey(String uiSessionId) {
        try {
            // uiSessionId must be non-null. The digest is 32 bytes long, so the result is always
            // 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(uiSessionId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask turns a negative byte such as -1 into 255, which prints as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is always present on Android and the JDK.
            throw new IllegalStateException(e);
        }
    }
}
