package jp.co.welrirel.printsystem.sharpdeskmobile.lib.userauthentication;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.util.Base64;

/**
 * <p>概要　：ユーザ認証時の処理を提供する。</p>
 */
public class UserAuthentication {

	/**
	 * <p>概要 ：データ暗号化処理を実施する。</p>
	 * @param key
	 * @param src
	 * @return
	 */
	public static String encrypt(String key, String src){
		
		return encryptByte(key, src.getBytes());
	
	}

	// iv付き
	/**
	 * <p>概要 ：データ暗号化処理を実施する。</p>
	 * @param key
	 * @param src
	 * @param iv
	 * @return
	 * */
	public static String encrypt(String key, String src, String iv){
		
		return encryptByte(key, src.getBytes(), iv);
	
	}
	/**
	 * <p>概要 ：データ暗号化(byte対応）を実施する。</p>
	 * @param key
	 * @param src
	 * @return
	 */
	public static String encryptByte(String key, byte[] src){
		
		Key keyEnc = makeAESKey(key);

		// 暗号化対象データ
		byte[] inBytes = null;
		
		inBytes = new byte[(((src.length+15)/16)*16)];
		for (int i = 0; i < src.length; i++) {
			inBytes[i] = src[i];
			}
		
		// 暗号化処理
		byte[] outBytes = encodeAES(inBytes, keyEnc);

		// Base64エンコーディング 
		byte[] sendBytes = Base64.encodeBase64( (outBytes!=null)?outBytes:new byte[0] );
		
		return new String(sendBytes);
	}

	/**
	 * <p>概要 ：データ暗号化(byte対応）を実施する。</p>
	 * @param key
	 * @param src
	 * @param iv
	 * @return
	 */
	public static String encryptByte(String key, byte[] src, String iv){
		
		Key keyEnc = makeAESKey(key);
		
		// 暗号化処理
		byte[] outBytes = encodeAES(src, keyEnc, iv);

		// Base64エンコーディング 
		byte[] sendBytes = Base64.encodeBase64( (outBytes!=null)?outBytes:new byte[0] );
		
		return new String(sendBytes);
	}
	
	/**
	 * <p>概要 ：データ復号化処理を実施する。</p>
	 * @param key
	 * @param src
	 * @return
	 */
	public static String decrypt(String key, String src){

		byte[] dec = decryptByte(key, src);
		
		return new String(dec);
	}
	
	/**
	 * <p>概要 ：データ復号化処理(byte対応)を実施する。</p>
	 * @param key
	 * @param src
	 * @return
	 */
	public static byte[] decryptByte(String key, String src){

		Key keyDec = makeAESKey(key);
		
		// Base64デコーディング
		byte[] inBytes = Base64.decodeBase64(src.getBytes());
		
		// 復号化処理
		byte[] outBytes = null;
		outBytes = decodeAES(inBytes, keyDec);
		outBytes = (outBytes!=null)?outBytes:new byte[0];
		
		// 最初の0x00の直前までを復号データとする
		int i = -1;
		for(;i+1<outBytes.length && outBytes[i+1]!=0x00;i++){
			;
		}
		
		byte[] dec = new byte[i+1];
		
		for(i=0;i<dec.length;i++){
			dec[i] = outBytes[i];
		}
		
		return dec ;
	}

	/**
	 * <p>概要 ：データ復号化処理(byte対応)を実施する。</p>
	 * @param key
	 * @param src
	 * @param iv
	 * @return
	 */
	public static byte[] decryptByte(String key, String src, String iv){

		Key keyDec = makeAESKey(key);
		
		// Base64デコーディング
		byte[] inBytes = Base64.decodeBase64(src.getBytes());
		
		// 復号化処理
		byte[] outBytes = null;
		outBytes = decodeAES(inBytes, keyDec, iv);
		outBytes = (outBytes!=null)?outBytes:new byte[0];
		
		// 最初の0x00の直前までを復号データとする
		int i = -1;
		for(;i+1<outBytes.length && outBytes[i+1]!=0x00;i++){
			;
		}
		
		byte[] dec = new byte[i+1];
		
		for(i=0;i<dec.length;i++){
			dec[i] = outBytes[i];
		}
		
		return dec ;
	}

	/**
	 * <p>概要 ：秘密鍵生成処理を実施する。</p>
	 * @param key
	 * @return
	 */
	private static Key makeAESKey(String key){
		byte[] bts = key.getBytes();
	
		// 鍵生成
		SecretKeySpec skeySpec = new SecretKeySpec(bts, "AES");
		
		return skeySpec;
		
	}
	
	/**
	 * <p>概要 ：AES暗号処理を実施する。</p>
	 * @param src
	 * @param key
	 * @return
	 */
	private static byte[] encodeAES(byte[] src, Key key){
		byte[] res = null;
		
		try{
			Cipher cip = Cipher.getInstance("AES/ECB/NoPadding");
			cip.init(Cipher.ENCRYPT_MODE, key);
			res = cip.doFinal(src);
			
		}catch(Exception e){
			
			throw new RuntimeException(e);
		}
		
		return res;
		
	}
	
	// iv付き
	/**
	 * <p>概要 ：AES暗号処理を実施する。</p>
	 * @param src
	 * @param key
	 * @param iv
	 * @return
	 */
	private static byte[] encodeAES(byte[] src, Key key, String iv){
		byte[] res = null;
		
		try{
			Cipher cip = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cip.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv.getBytes()));
			res = cip.doFinal(src);
			
		}catch(Exception e){
			
			throw new RuntimeException(e);
		}
		
		return res;
		
	}

	/**
	 * <p>概要 ：AES復号化処理を実施する。</p>
	 * @param src
	 * @param key
	 * @return
	 */
	private static byte[] decodeAES(byte[] src, Key key){
		byte[] res = null;
		
		try{
			Cipher cip = Cipher.getInstance("AES/ECB/NoPadding");
			cip.init(Cipher.DECRYPT_MODE, key);
			res = cip.doFinal(src);
			
		}catch(Exception e){
			
			throw new RuntimeException(e);
		}
		
		return res;
		
	}

	// iv付き
	/**
	 * <p>概要 ：AES復号化処理を実施する。</p>
	 * @param src
	 * @param key
	 * @param iv
	 * @return
	 */
	private static byte[] decodeAES(byte[] src, Key key, String iv){
		byte[] res = null;

		try{
			Cipher cip = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cip.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv.getBytes()));
			res = cip.doFinal(src);
			
		}catch(Exception e){
			
			throw new RuntimeException(e);
		}
		
		return res;
	}

	/**
	 * <p>概要 ：ログイン名称の暗号化処理を実施する。</p>
	 * @param src
	 * @param halfEnc
	 * @param encord
	 * @return
	 */
	public static String getAccountLogin(String src, String halfEnc, String encord){
		
		String keyEnc = halfEnc.substring(halfEnc.length() - 16);
		String ret = "";
		
		try{
			ret = encryptByte(keyEnc, src.getBytes(encord));
			
		}catch(UnsupportedEncodingException e){
			ret ="";
		}
		
		return ret;
	}

	/**
	 * <p>概要 ：ログイン名称の暗号化処理を実施する。</p>
	 * @param src
	 * @param halfEnc
	 * @param encoid
	 * @return
	 */
	public static String getAccountLoginw(String src, String halfEnc, String encoid){
		
		String keyEnc = halfEnc.substring(halfEnc.length() - 16);
		
		return encrypt(keyEnc, src);
	}

	/**
	 * <p>概要 ：パスワードの暗号化処理を実施する。</p>
	 * @param src
	 * @param halfEnc
	 * @param encord
	 * @return
	 */
	public static String getAccountPassword(String src, String halfEnc, String encord){
		
		String keyEnc = halfEnc.substring(halfEnc.length() - 16);
		String ret = "";
		
		try{
			ret = encryptByte(keyEnc, src.getBytes(encord));
			
		}catch(UnsupportedEncodingException e){
			ret ="";
		}
		
		return ret;
	}
	/**
	 * <p>概要 ：パスワードの暗号化処理を実施する。</p>
	 * @param src
	 * @param halfEnc
	 * @param encoid
	 * @return
	 */
	public static String getAccountPasswordw(String src, String halfEnc, String encoid){
		
		String keyEnc = halfEnc.substring(halfEnc.length() - 16);
		
		return encrypt(keyEnc, src);
	}
	

	/**
	 * <p>概要 ：MD5を使用しパスワード暗号化をおこなう。</p>
	 * @param src
	 * @param halfEnc
	 * @return
	 */
	public static String getRetentionPassword(String src, String halfEnc) {
		byte[] digest;
		try {
			// ハッシュ化対象文字列を取得
			String hashBase = src.concat(halfEnc);
			
			// ハッシュ化の実行
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = hashBase.getBytes();
			digest = md.digest(bytes);
			
			// 結果を16進数で取得
			String result = toHexString(digest);
			
			// ハッシュ化済みの文字列を返す
			return result;
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
	
	/**
	 * <p>概要 ：バイト配列を文字列に変換する。</p>
	 * @param buf
	 * @return
	 */
	private static String toHexString(byte[] buf) {
		StringBuffer sb = new StringBuffer(buf.length * 2);
		
		for (int i = 0; i < buf.length; i++) {
			String byteHex = Integer.toHexString(((int)buf[i]) & 0x00ff);
			if (byteHex.length() == 1) {
				sb.append("0");
			}
			sb.append(byteHex);
		}
		
		return sb.toString();
	}

}
