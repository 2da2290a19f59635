/*
 * Collects the SNMP port and the OID strings used to query a printer over SNMP, together with the
 * plain values that query results are compared against. Most entries are complete OIDs.
 * OID_IPADDRESS is a format template whose %s must be filled in, and OID_LANG_ ends in a dot so
 * that an index can be appended to it. The short numeric strings such as "6" or "10" mean
 * something only beside the table OID they belong to, so the same text appears under several
 * names.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

/**
 * SNMP関連の値を格納するクラス
 *
 */
public class SDMSnmpConstants
{
    /** SNMP ポート番号 */
    public static final int   SNMP_PORT       = 161;

    /** 機種名 */
    public static final String OID_MODELNAME  = "1.3.6.1.2.1.1.1.0";

    /** IPアドレス */
    public static final String OID_IPADDRESS  = "1.3.6.1.2.1.4.20.1.1.%s";

    /** Place */
    public static final String OID_PLACE  = "1.3.6.1.2.1.1.6.0";

    /** SystemName */
    public static final String OID_SYSTEMNAME  = "1.3.6.1.2.1.1.5.0";

    /** 機器アドレス */
    public static final String OID_MACADDRESS = "1.3.6.1.2.1.2.2.1.6.1";

    // プリンタータイプ
    /** シャープ製プリンター */
    public static final String OID_SHARP_MFP = "1.3.6.1.2.1.25.3.2.1.3.1";

    /** FTP Port Number */
    public static final String OID_FTPPORT  = "1.3.6.1.4.1.2385.2.1.3.2.1.3.10701.14.1";

    /** 空のOID */
    public static final String OID_NULL = "noSuchInstance";

    // プリンター言語
    /** 言語 String */
    public static final String OID_LANG_="1.3.6.1.2.1.43.7.1.1.4.1.";
    public static final String OID_LANG_2001="2001";
    public static final String OID_LANG_2002="2002";
    public static final String OID_LANG_2003="2003";
    public static final String OID_LANG_2024="2024";
    public static final String OID_LANG_2025="2025";
    public static final String OID_LANG_2026="2026";
    public static final String OID_LANG_2251="2251";
    public static final String OID_LANG_2253="2253";
    public static final String OID_LANG_2255="2255";
    public static final String OID_LANG_2257="2257";

    /**
     * A complete OID with no trailing dot, unlike the OID_LANG_ prefix above, so it is used as it
     * stands rather than extended with an index.
     */
    public static final String OID_LANG_INDEX="1.3.6.1.2.1.43.5.1.1.10.1";

    // プリンターオプション
    /** オプション */
    public static final String OID_PRINTEROPTIONS = "1.3.6.1.2.1.43.15.1.1.2";
    /** PS */
    public static final String OID_PRINTEROPTION_PS_1 = "6";
    /** PCL 1*/
    public static final String OID_PRINTEROPTION_PCL_1 = "3";
    /** ステープルオプション */
    public static final String OID_STAPLEOPTIONS = "1.3.6.1.2.1.43.33.1.1.3";
    /** PCL 2*/
    public static final String OID_PRINTEROPTION_PCL_2 = "47";
    /** ステープルオプション（左上1箇所） */
    public static final String OID_STAPLEOPTION_STAPLETOPLEFT = "4";
    /** ステープルオプション（右上1箇所） */
    public static final String OID_STAPLEOPTION_STAPLETOPRIGHT = "6";
    /** ステープルオプション（左右2箇所） */
    public static final String OID_STAPLEOPTION_STAPLEDUAL = "10";
    /** ステープルオプション（中綴じ） */
    public static final String OID_STAPLEOPTION_SADDLESTITCH = "8";

    /** ステープルオプション */
    public static final String OID_STAPLELESSSTAPLEOPTIONS = "1.3.6.1.2.1.43.30.1.1.10";
    /** パンチオプション */
    public static final String OID_PUNCHOPTION_3HOLES = "5";
    /**
     * Same kind of value as OID_PUNCHOPTION_3HOLES. "6" here is also the text of
     * OID_STAPLEOPTION_STAPLETOPRIGHT and OID_PRINTEROPTION_PS_1, so a comparison only means
     * something against a value read from the matching table.
     */
    public static final String OID_PUNCHOPTION_2HOLES = "6";
    public static final String OID_PUNCHOPTION_4HOLES = "7";
    public static final String OID_PUNCHOPTION_4HOLESWIDE = "11";
    public static final String MUTICAST_IP = "224.0.0.1";
}
