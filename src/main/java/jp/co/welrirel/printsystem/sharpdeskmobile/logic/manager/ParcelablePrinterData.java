/*
 * Holds one printer's connection and capability settings as strings so they can pass between
 * Android components inside a Parcel, and converts them to a PrinterData. Every field is a String,
 * and the capability flags are kept as "true"/"false" text behind boolean getters and setters that
 * use Boolean.parseBoolean and Boolean.toString. The no-argument constructor fills in defaults.
 * writeToParcel and the private Parcel constructor must handle the fourteen fields in the same
 * order, and CREATOR connects that constructor to Android's unparceling. toPrinterData copies the
 * values across and turns the flag strings back into booleans.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * プリンタ情報Parcelableデータクラス。
 */
public class ParcelablePrinterData implements Parcelable {

    /**
     * ID. 
     */
    private String id;

    /**
     * プリンタ名.
     */
    private String name;

    /**
     * FTPポート .
     */
    private String ftpPort;

    /**
     * IPアドレス. 
     */
    private String ipAddress;

    /**
     * 場所. 
     */
    private String location;

    /**
     * 備考. 
     */
    private String modelName;

    /**
     * RAWポート. 
     */
    private String rawPort;

    /**
     * リモートスキャン対応. 
     */
    private String isCapableRemoteScan;

    /**
     * リモートスキャンポート. 
     */
    private String remoteScanPort;

    /**
     * NovaLight対応. 
     */
    private String isNovaLight; 

    /**
     * NETWORK SCAN対応. 
     */
    private String isNetScan;

    /**
     * プリントリリース. 
     */
    private String isPrintRelease;

    /**
     * プリントリリース受信. 
     */
    private String isPrintReleaseDataReceive;

    /**
     * 常時オン. 
     */
    private String isAlwaysOn;

    /**
     * コンストラクタ。
     */
    public ParcelablePrinterData() {
        // Text fields start empty rather than null, so a fresh object can be parcelled and
        // converted without null values; the port fields start at 21, 9100 and 10080.
        id = "";
        name = "";
        ftpPort = "21";
        ipAddress = "";
        location = "";
        modelName = "";
        rawPort = "9100";
        // Flags start as the strings the boolean getters parse; only the NETWORK SCAN and
        // always-on flags default to true.
        isCapableRemoteScan = Boolean.toString(false);
        remoteScanPort = "10080";
        isNovaLight = Boolean.toString(false);
        isNetScan = Boolean.toString(true);
        isPrintRelease = Boolean.toString(false);
        isPrintReleaseDataReceive = Boolean.toString(false);
        isAlwaysOn = Boolean.toString(true);
    }

    /**
     * コンストラクタ。
     * @param in Parcel
     */
    private ParcelablePrinterData(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them. Parcel strings carry no
        // names, so adding or moving a field on one side only would shift every later value into
        // the wrong field.
        id = in.readString();
        name = in.readString();
        ftpPort = in.readString();
        ipAddress = in.readString();
        location = in.readString();
        modelName = in.readString();
        rawPort = in.readString();
        isCapableRemoteScan = in.readString();
        remoteScanPort = in.readString();
        isNovaLight = in.readString();
        isNetScan = in.readString();
        isPrintRelease = in.readString();
        isPrintReleaseDataReceive = in.readString();
        isAlwaysOn = in.readString();
    }
    /**
     * @return ファイルの特殊オブジェクト
     */
    public int describeContents() {
        // Zero tells Android that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    /**
     * シリアライズする。
     * @param dest Parcel
     * @param flags flag
     */
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order of the Parcel constructor, so both must change
        // together; a null field is written as null and is read back as null.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(ftpPort);
        dest.writeString(ipAddress);
        dest.writeString(location);
        dest.writeString(modelName);
        dest.writeString(rawPort);
        dest.writeString(isCapableRemoteScan);
        dest.writeString(remoteScanPort);
        dest.writeString(isNovaLight);
        dest.writeString(isNetScan);
        dest.writeString(isPrintRelease);
        dest.writeString(isPrintReleaseDataReceive);
        dest.writeString(isAlwaysOn);
    }

    /**
     * Creator.
     */
    public static final Parcelable.Creator<ParcelablePrinterData> CREATOR
    = new Parcelable.Creator<ParcelablePrinterData>() {

        // Android calls this through CREATOR when it rebuilds the object from a Parcel; the call
        // goes to the private constructor.
        public ParcelablePrinterData createFromParcel(Parcel in) {
            return new ParcelablePrinterData(in);
        }

        // Returns an array of the requested size filled with nulls, as Android needs when it
        // unparcels arrays of this type.
        public ParcelablePrinterData[] newArray(int size) {
            return new ParcelablePrinterData[size];
        }
    };

    /**
     * @return ID
     */
    public String getId() { 
        return id; 
    }

    /**
     * @param id ID
     */
    public void setId(String id) { 
        this.id = id; 
    }

    /**
     * @return プリンタ名
     */
    public String getName() { 
        return name; 
    }

    /**
     * @param name プリンタ名
     */
    public void setName(String name) { 
        this.name = name; 
    }

    /**
     * @return ポート
     */
    public String getFtpPort() { 
        return ftpPort; 
    }

    /**
     * @param ftpPort ポート
     */
    public void setFtpPort(String ftpPort) { 
        this.ftpPort = ftpPort; 
    }

    /**
     * @return IPアドレス
     */
    public String getIpAddress() { 
        return ipAddress; 
    }

    /**
     * @param ipAddress IPアドレス
     */
    public void setIpAddress(String ipAddress) { 
        this.ipAddress = ipAddress; 
    }

    /**
     * @return 場所
     */
    public String getLocation() { 
        return location; 
    }

    /**
     * @param location 場所
     */
    public void setLocation(String location) { 
        this.location = location; 
    }

    /**
     * @return プリンタ型式名
     */
    public String getModelName() { 
        return modelName; 
    }

    /**
     * @param modelName プリンタ型式名
     */
    public void setModelName(String modelName) { 
        this.modelName = modelName;
    }

    /**
     * @return ローポート
     */
    public String getRawPort() { 
        return rawPort; 
    }

    /**
     * @param rawPort ローポート
     */
    public void setRawPort(String rawPort) { 
        this.rawPort = rawPort; 
    }

    /**
     * @return リモートスキャン 有効/無効
     */
    public boolean getIsCapableRemoteScan() { 
        // parseBoolean yields true only for "true" in any letter case, so null or any other text,
        // such as a value read from a mismatched parcel, reads as false.
        return Boolean.parseBoolean(isCapableRemoteScan); 
    }

    /**
     * @param isCapableRemoteScan リモートスキャン 有効/無効
     */
    public void setIsCapableRemoteScan(boolean isCapableRemoteScan) { 
        // The flag is stored as text so that it is parcelled through the same writeString path as
        // every other field.
        this.isCapableRemoteScan = Boolean.toString(isCapableRemoteScan);
    }

    /**
     * @return リモートスキャンポート
     */
    public String getRemoteScanPort() { 
        return remoteScanPort; 
    }

    /**
     * @param remoteScanPort リモートスキャンポート
     */
    public void setRemoteScanPort(String remoteScanPort) { 
        this.remoteScanPort = remoteScanPort; 
    }

    /**
     * @return NovaLight対応 有効/無効
     */
    public boolean getIsNovaLight() { 
        return Boolean.parseBoolean(isNovaLight); 
    }

    /**
     * @param isNovaLight NovaLight対応 有効/無効
     */
    public void setIsNovaLight(boolean isNovaLight) { 
        this.isNovaLight = Boolean.toString(isNovaLight); 
    }

    /**
     * @return NETWORK SCAN対応 有効/無効
     */
    public boolean getIsNetScan() { 
        return Boolean.parseBoolean(isNetScan); 
    }

    /**
     * @param isNetScan NETWORK SCAN対応 有効/無効
     */
    public void setIsNetScan(boolean isNetScan) {
        this.isNetScan = Boolean.toString(isNetScan);
    }

    /**
     * @return プリントリリース有効/無効
     */
    public boolean getIsPrintRelease() { 
        return Boolean.parseBoolean(isPrintRelease); 
    }

    /**
     * @param isPrintRelease プリントリリース有効/無効
     */
    public void setIsPrintRelease(boolean isPrintRelease) { 
        this.isPrintRelease = Boolean.toString(isPrintRelease); 
    }

    /**
     * @return プリントリリース受信有効/無効
     */
    public boolean getIsPrintReleaseDataReceive() { 
        return Boolean.parseBoolean(isPrintReleaseDataReceive); 
    }

    /**
     * @param isPrintReleaseDataReceive プリントリリース受信有効/無効
     */
    public void setIsPrintReleaseDataReceive(boolean isPrintReleaseDataReceive) {
        this.isPrintReleaseDataReceive = Boolean.toString(isPrintReleaseDataReceive); 
    }

    /**
     * @return 常時オン有効/無効
     */
    public boolean getIsAlwaysOn() { 
        return Boolean.parseBoolean(isAlwaysOn); 
    }

    /**
     * @param isAlwaysOn 常時オン有効/無効
     */
    public void setIsAlwaysOn(boolean isAlwaysOn) { 
        this.isAlwaysOn = Boolean.toString(isAlwaysOn); 
    }

    /**
     * オブジェクト変更.
     * @return オブジェクト
     */
    public PrinterData toPrinterData() {
        // Builds a new PrinterData on each call and fills it from the current field values.
        PrinterData prnData = new PrinterData();
        prnData.setId(id);
        prnData.setName(name);
        prnData.setport(ftpPort);
        prnData.setipAdd(ipAddress);
        prnData.setlocation(location);
        // modelName is passed to the remarks setter of PrinterData.
        prnData.setremarks(modelName);
        prnData.setrawport(rawPort);
        // Flags go through the boolean getters, so any stored string other than "true" reaches
        // PrinterData as false.
        prnData.setisCapableRemoteScan(getIsCapableRemoteScan());
        prnData.setremoteScanPort(remoteScanPort);
        prnData.setisNovaLight(getIsNovaLight());
        prnData.setisNetScan(getIsNetScan());
        prnData.setisPrintRelease(getIsPrintRelease());
        prnData.setisPrintReleaseDataReceive(getIsPrintReleaseDataReceive());
        prnData.setisAlwaysOn(getIsAlwaysOn());

        return prnData;
    }

}
