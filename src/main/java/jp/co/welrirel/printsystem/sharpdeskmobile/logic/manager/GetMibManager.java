/*
 * Reads a printer's identity over SNMP v2c and turns it into a ParcelablePrinterData. The profile
 * overload builds an ordered list of community strings and calls the per-community overload for
 * each one until a call returns data. Each call opens its own Snmp session, sends one GET for six
 * OIDs, may send a second GET for the printer's character set, and closes the session in finally.
 * get() sends a request and returns the response or null, value() maps unanswered bindings to
 * OID_NULL, and text() decodes octet strings in the chosen character set.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SDMSnmpConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * GetMibManager
 * SNMPでプリンタのMIB情報を取得し、プリンタ情報を作成します。
 */
public class GetMibManager {

    private static final String TAG = "GetMibManager";

    /** タイムアウト(ms) */
    private static final int TIMEOUT = 2000;

    /** リトライ数 */
    private static final int RETRIES = 2;

    /** プリンタの文字コードとして扱うコード */
    private static final String[] LANG_CODES = {
            SDMSnmpConstants.OID_LANG_2001, SDMSnmpConstants.OID_LANG_2002, SDMSnmpConstants.OID_LANG_2003,
            SDMSnmpConstants.OID_LANG_2024, SDMSnmpConstants.OID_LANG_2025, SDMSnmpConstants.OID_LANG_2026,
            SDMSnmpConstants.OID_LANG_2251, SDMSnmpConstants.OID_LANG_2253, SDMSnmpConstants.OID_LANG_2255,
            SDMSnmpConstants.OID_LANG_2257};

    /**
     * プロファイルのコミュニティー文字列で順に取得する
     * @param address  プリンタのアドレス
     * @param profileData プロファイルデータ
     * @param lang 表示言語
     * @return プリンタ情報 取得できない場合はnull
     */
    public ParcelablePrinterData getMib(InetAddress address, ProfileData profileData, String lang) {
        // The community list is built as in SnmpManager: "public" first when enabled, then the
        // non-empty lines of the community setting.
        List<String> communityList = new ArrayList<>();
        // "public" goes in first, so it is tried before any configured community.
        if (profileData.getisSearchPublic()) {
            communityList.add("public");
        }
        // The -1 limit keeps trailing empty pieces, which the length check then drops, and
        // contains() drops repeats; for example "public\nabc\n\nabc" with isSearchPublic on gives
        // [public, abc].
        for (String community : profileData.getcommunityString().split("\n", -1)) {
            if (community.length() > 0 && !communityList.contains(community)) {
                communityList.add(community);
            }
        }
        for (String community : communityList) {
            // isCheckMfp is false here, so a device that does not answer the MFP OID is still
            // accepted, and the first community that yields data wins.
            ParcelablePrinterData data = getMib(address, community, profileData.getautoAddName(), false, lang);
            if (data != null) {
                return data;
            }
        }
        // Reached when no community answered, and also when the list is empty because "public" is
        // off and the community setting is blank.
        return null;
    }

    /**
     * 指定のコミュニティー文字列で取得する
     * @param address プリンタのアドレス
     * @param community コミュニティー文字列
     * @param autoAddName 自動追加名 0:設置場所 1:IPアドレス
     * @param isCheckMfp true:プリンタの機器情報(OID_SHARP_MFP)に応答しない機器は除外する
     * @param lang 表示言語
     * @return プリンタ情報 取得できない場合はnull
     */
    public ParcelablePrinterData getMib(InetAddress address, String community, int autoAddName,
                                        boolean isCheckMfp, String lang) {
        Snmp snmp = null;
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            // The transport must be listening before send(), or the response could not be
            // received.
            snmp.listen();

            CommunityTarget target = new CommunityTarget();
            target.setAddress(new UdpAddress(address, SDMSnmpConstants.SNMP_PORT));
            target.setCommunity(new OctetString(community));
            target.setVersion(SnmpConstants.version2c);
            target.setRetries(RETRIES);
            target.setTimeout(TIMEOUT);

            // The bindings come back in request order, so the indexes read below are 0 model name,
            // 1 location, 2 MAC, 3 MFP, 4 FTP port and 5 language index.
            PDU response = get(snmp, target, SDMSnmpConstants.OID_MODELNAME, SDMSnmpConstants.OID_PLACE,
                    SDMSnmpConstants.OID_MACADDRESS, SDMSnmpConstants.OID_SHARP_MFP,
                    SDMSnmpConstants.OID_FTPPORT, SDMSnmpConstants.OID_LANG_INDEX);
            // An unanswered model-name OID makes this community count as a failure, so the caller
            // moves on to the next one.
            if (response == null || response.get(0).isException()) {
                return null;
            }
            // With the check on, a device whose MFP binding is an exception is rejected even
            // though it returned a model name.
            if (isCheckMfp && SDMSnmpConstants.OID_NULL.equals(value(response.get(3)))) {
                return null;
            }

            // The printer's character set: the one of its current localization when it is a known
            // code, else the one of the display language.
            String code = Common.getOidByDisplayLang(lang);
            String langIndex = value(response.get(5));
            if (!SDMSnmpConstants.OID_NULL.equals(langIndex)) {
                PDU langResponse = get(snmp, target, SDMSnmpConstants.OID_LANG_ + langIndex);
                // If the second GET fails, printerCode is empty and matches no entry, so the
                // display-language code stays in use.
                String printerCode = langResponse == null ? "" : value(langResponse.get(0));
                for (String langCode : LANG_CODES) {
                    if (langCode.equals(printerCode)) {
                        code = printerCode;
                    }
                }
            }

            String ipAddress = Common.trimScopeID(address.getHostAddress());
            String modelName = text(response.get(0), code);
            String location = text(response.get(1), code);
            Variable mac = response.get(2).getVariable();

            ParcelablePrinterData data = new ParcelablePrinterData();
            // The MAC address identifies a searched printer; manual entries use the IP address.
            data.setId(mac instanceof OctetString && ((OctetString) mac).length() > 0
                    ? ((OctetString) mac).toHexString() : ipAddress);
            data.setIpAddress(ipAddress);
            data.setModelName(modelName);
            data.setLocation(location);
            if (modelName.length() == 0) {
                data.setName(ipAddress);
            } else if (autoAddName == 0) {
                data.setName(location.trim().length() > 0 ? modelName + "(" + location + ")" : modelName);
            } else {
                data.setName(modelName + "(" + ipAddress + ")");
            }
            // The FTP port is set only when the printer answers it, so otherwise the data object
            // keeps its own value.
            String ftpPort = value(response.get(4));
            if (!SDMSnmpConstants.OID_NULL.equals(ftpPort)) {
                data.setFtpPort(ftpPort);
            }
            return data;
        } catch (IOException e) {
            LogUtil.outputStackTrace(TAG, e);
            return null;
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * GETを送信する
     * @return 応答 タイムアウト・エラーの場合はnull
     */
    private PDU get(Snmp snmp, CommunityTarget target, String... oids) throws IOException {
        PDU pdu = new PDU();
        pdu.setType(PDU.GET);
        for (String oid : oids) {
            pdu.add(new VariableBinding(new OID(oid)));
        }
        ResponseEvent re = snmp.send(pdu, target);
        // Under v2c an OID the agent lacks normally comes back as an exception binding with a
        // success status, so only request-level errors discard the whole response here.
        if (re == null || re.getResponse() == null
                || re.getResponse().getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS) {
            return null;
        }
        return re.getResponse();
    }

    /**
     * 値の文字列 応答がない場合はOID_NULL
     */
    private String value(VariableBinding vb) {
        // Callers compare against OID_NULL to tell an unanswered OID from a real value.
        return vb.isException() ? SDMSnmpConstants.OID_NULL : vb.getVariable().toString();
    }

    /**
     * プリンタの文字コードで文字列を取得する
     */
    private String text(VariableBinding vb, String code) {
        if (vb.isException() || !(vb.getVariable() instanceof OctetString)) {
            return "";
        }
        // The bytes are passed as radix-16 text to Common.byteencode, which decodes them with the
        // character-set code picked in getMib.
        return Common.byteencode(((OctetString) vb.getVariable()).toString(16), code);
    }
}
