/*
 * Keeps three settings for one cache directory in an XML properties file inside that directory: a
 * creation flag, an encryption-error flag and a last-modified time. The constructor loads the file
 * and, for any key the file lacks, takes the value from a default or from an older marker file.
 * save() writes the properties back and then deletes the two marker files, since their information
 * now lives in the XML. Setters change only memory until save() runs.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/** Properties-Scanキャッシュディレクトリ用 **/
public class CacheProperties {
    /** プロパティ **/
    private final Properties properties = new Properties();

    private static final String FILENAME                ="cache.properties.xml";
    /**
     * If these keys are renamed, existing files read as unset, and the constructor falls back to
     * defaults and marker files.
     */
    private static final String KEY_V2_2_0CACHECREATED  ="V220CacheCreated";
    private static final String KEY_ISENCRYPTED         ="IsEncrypted";
    private static final String KEY_LASTMODIFIED        ="LastModified";


    /** キャッシュディレクトリ **/
    private File cacheDirectoryFile = null;

    /** プロパティファイル **/
    private File saveFile           = null;

    /**
     * Each getter is called and its result passed to the matching setter. A key that is already
     * present is written back unchanged, and an absent key is filled from its default or marker
     * file. After construction all three keys therefore exist in memory, and this must happen
     * before save() deletes the marker files.
     */
    public CacheProperties(String cacheDirectoryFilepath) {
        //キャッシュディレクトリファイル
        cacheDirectoryFile = new File(cacheDirectoryFilepath);
        //プロパティファイル
        saveFile = new File(cacheDirectoryFilepath, FILENAME);

        //Propertyファイル読み込み
        if (saveFile.exists()) {
            try {
                // A read error is ignored, which leaves any missing keys to the fallbacks below.
                properties.loadFromXML(new FileInputStream(saveFile));
            } catch (IOException e) {
            }
        }

        // V2.2.0までのキャッシュデータであるかどうかを設定
        // なお、すでに設定済みの場合は、その値がそのまま設定される
        setV2_2_0CacheCreated(getV2_2_0CacheCreated());

        // 暗号化エラーであるかどうかを設定
        // なお、すでに設定済みの場合は、その値がそのまま設定される
        setIsEncrypted(getIsEncrypted());

        // 更新日時
        // なお、すでに設定済みの場合は、その値がそのまま設定される
        setLastModified(getLastModified());
    }

    /**
     * 保存します。(cache.properties.xml)
     * <p>
     * 保存後、encrypt_error.txtとsetting_last_modified.txtを削除する。
     *
     * @return 保存が正常にできた場合はtrue、それ以外はfalse
     */
    public boolean save(){
        // Returns true only if no IOException escapes the write, the chmod and the two deletions.
        FileOutputStream out = null;
        try {
            //ファイルOutputStream
            out = new FileOutputStream(saveFile);
            //Propertyを書き出し
            properties.storeToXML(out, null);
            out.flush();
            // Clearing out after closing keeps the finally block from flushing and closing the
            // stream a second time.
            out.close();    out = null;

            //saveFileにchmodを設定
            Common.execRuntime(new String[] { "chmod", "755", saveFile.getAbsolutePath() });

            //encrypt_error.txt削除
            String encryptErrorTextFilepath = ScanFileUtil.getEncryptErrorTextFilepathFromCacheDirectory(cacheDirectoryFile);
            // The marker files are deleted only after a successful write, so a failed save leaves
            // them for the getters to fall back on later.
            FileControl.delete(new File(encryptErrorTextFilepath));

            //setting_last_modified.txt削除
            String settingTextFilepathFromCacheDirectory = ScanFileUtil.getSettingTextFilepathFromCacheDirectory(cacheDirectoryFile);
            FileControl.delete(new File(settingTextFilepathFromCacheDirectory));

            return true;
        } catch (IOException e) {
        } finally{
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                    out = null;
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public boolean getV2_2_0CacheCreated(){
        // Defaults to false; only the text "true", in any letter case, reads as true.
        return Boolean.parseBoolean(properties.getProperty(KEY_V2_2_0CACHECREATED, "false"));
    }

    public void setV2_2_0CacheCreated(boolean value){
        properties.setProperty(KEY_V2_2_0CACHECREATED, Boolean.toString(value));
    }

    public boolean getIsEncrypted(){
        // After the constructor has run this key is always present, so the marker-file fallback is
        // reached only from the constructor.
        if (properties.getProperty(KEY_ISENCRYPTED) != null) {
            return Boolean.parseBoolean(properties.getProperty(KEY_ISENCRYPTED));
        }
        else{
            // Only the file's existence decides the result; its content is not read.
            String encryptErrorTextFilepath = ScanFileUtil.getEncryptErrorTextFilepathFromCacheDirectory(cacheDirectoryFile);
            return new File(encryptErrorTextFilepath).exists();
        }
    }

    public void setIsEncrypted(boolean isEncrypted){
        properties.setProperty(KEY_ISENCRYPTED, Boolean.toString(isEncrypted));
    }

    public long getLastModified(){
        if (properties.getProperty(KEY_LASTMODIFIED)!= null) {
            // The stored text must parse as a long, and a NumberFormatException from parseLong is
            // not caught here.
            return Long.parseLong(properties.getProperty(KEY_LASTMODIFIED));
        }
        else{
            String settingTextFilepathFromCacheDirectory = ScanFileUtil.getSettingTextFilepathFromCacheDirectory(cacheDirectoryFile);
            File f = new File(settingTextFilepathFromCacheDirectory);
            if (!f.exists()) {
                // With neither a stored key nor a marker file, the result is 0.
                return 0;
            }
            BufferedReader in = null;
            // An empty file makes readLine return null, which parseLong rejects with a
            // NumberFormatException, so that case also ends at the final return 0.
            try {
                in = new BufferedReader(new FileReader(f));
                // Only the first line is read. An I/O error or a line that is not a number also
                // yields 0.
                return Long.parseLong(in.readLine());
            } catch (IOException | NumberFormatException e) {
                //Nothing To Do
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            return 0;
        }
    }

    public void setLastModified(long last_modified){
        properties.setProperty(KEY_LASTMODIFIED, Long.toString(last_modified));
    }
}
