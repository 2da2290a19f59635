/*
 * Probes a printer over SNMP v2c to find out which printer languages and which staple and punch
 * finishing options it reports, and exposes the results as boolean flags. Each of the two probe
 * methods first resolves the printer address and builds a community list from the profile. It then
 * starts one thread per community, and each thread walks a MIB subtree with GETNEXT requests and
 * its own retry loop. Language results are static and so shared by every caller, while staple and
 * punch results live on the instance. A shared end flag lets one thread, or a caller through its
 * setter, stop the other walks, and each probe method joins all its threads before it returns so
 * the flags can be read afterwards.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SDMSnmpConstants;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SnmpManager
 * SNMPクラス
 * SNMPにより各情報を取得します。
 *
 * <p>取得情報
 * ・対応プリンター言語情報
 * ・ステイプルmib情報
 * ・パンチmib情報
 */
public class SnmpManager {

    /**
     * ルートmibのリトライ数
     */
    private final static int GETMIB_RETRYCOUNT = 3;

    /***
     * PCL存在フラグ
     */
    private static boolean isExistsPCL = true;

    /***
     * PS存在フラグ
     */
    private static boolean isExistsPS = true;

    /***
     * MFP存在フラグ
     */
    private static boolean isExistsMFP;

    /** MIB取得完了フラグ */
    private static boolean isGetMibEnd;

    /** 取得処理中断フラグ */
    private static boolean isSearchCancel;


    /**
     * プリンタオプション情報取得
     *          -セットしているプリンター情報を見て取得処理を行う
     * @param profData プロファイルデータ
     * @param address  アドレス
     */
    public static void getPrinterOption(final String address, ProfileData profData) {

        // 初期化
        isExistsMFP = false;
        // Together with the MFP flag reset just before, these resets mean that an early return or
        // an empty community list leaves every result false.
        isExistsPCL = false;
        isExistsPS = false;
        // The end flag must be cleared here: a true value left from an earlier run or from
        // setGetMibEnd would make every new thread skip its requests at once.
        isGetMibEnd = false;

        // アドレスからmfpアドレスを取得する
        FromOwnToMfpInetAddressInfo addresses = Common.getFromOwnToMfpInetAddressInfo(address);
        // With no MFP address there is nothing to query, so the method returns without starting
        // any thread and every flag stays false.
        if (addresses.getMfpAddress() == null) {
            return;
        }
        final InetAddress fromOwnInetAddress = addresses.getMfpAddress();

        // 取得するコミュニティー文字列リスト
        List<String> communityList = new ArrayList<>();
        // Example: with public search on and a community setting of "public\nadmin\n\nsecret", the
        // list becomes public, admin, secret. The empty piece is dropped by the length check and
        // the second "public" is skipped. Other duplicates are kept, so "a\na" starts two threads
        // for the same community.
        if (profData.getisSearchPublic()) {
            communityList.add("public");
        }
        if (profData.getcommunityString().length() > 0) {
            // A limit of -1 keeps trailing empty strings, which the length check below then
            // discards.
            for (String community : profData.getcommunityString().split("\n", -1)) {
                // LFで区切られた文字列をリストに追加
                if (community.length() > 0) {
                    if (profData.getisSearchPublic()) {
                        if (!"public".equals(community)) {
                            communityList.add(community);
                        }
                    } else {
                        communityList.add(community);
                    }
                }
            }
        }

        // コミュニティー文字列の数だけスレッドを作成
        Thread[] th = new Thread[communityList.size()];

        // コミュニティー文字列の数だけ実行し、SNMP情報を取得する
        for (int i = 0; i < communityList.size(); i++) {
            // 変数をfinalで宣言
            final String community = communityList.get(i);
            // runを定義
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Snmp snmp = null;
                    try {
                        // 対応プリンタ言語情報を取得する
                        snmp = new Snmp(new DefaultUdpTransportMapping());
                        // Each thread opens its own UDP transport and listens so that replies to
                        // its synchronous requests can be received; the session is closed when the
                        // walk ends or after an I/O error.
                        snmp.listen();

                        CommunityTarget target = new CommunityTarget();
                        target.setAddress(new UdpAddress(fromOwnInetAddress, SDMSnmpConstants.SNMP_PORT));
                        target.setCommunity(new OctetString(community));
                        target.setVersion(SnmpConstants.version2c);
                        // Library retries are off and retrying is done by the loop below, so a
                        // printer that never answers costs about 3 × 2000 = 6000 ms per thread
                        // before its walk gives up.
                        target.setRetries(0);
                        target.setTimeout(2000);
                        OID rootOid = new OID("1.3.6.1.2.1.43.15.1.1.2");
                        OID oid = rootOid;
                        PDU pdu = new PDU();
                        // GETNEXT returns the first variable after the given OID, so sending the
                        // root itself yields the first entry under it.
                        pdu.setType(PDU.GETNEXT);
                        pdu.add(new VariableBinding(oid));

                        while (true) {
                            // リトライを考慮してループを作成
                            PDU response = null;
                            int retryCount = 0;
                            // Each step gets up to GETMIB_RETRYCOUNT (3) attempts. A null event, a
                            // null response or a non-success error status each use one attempt,
                            // and a success leaves the loop with response set.
                            while (retryCount < GETMIB_RETRYCOUNT) {
                                // 処理中断がきたらレスポンスをnullにしてwhileをぬける
                                if (isGetMibEnd) {
                                    // 処理中断の場合はgetNextを呼ばない
                                    response = null;
                                    break;
                                }
                                // This call blocks for up to the 2000 ms timeout; on timeout the
                                // library gives an event whose response is null.
                                ResponseEvent re = snmp.getNext(pdu, target);
                                if (re == null) {
                                    response = null;
                                    retryCount++;
                                    continue;
                                }
                                response = re.getResponse();
                                if (response == null) {
                                    retryCount++;
                                    continue;
                                }
                                if (response.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS) {
                                    // エラーの場合はリトライ
                                    retryCount++;
                                    continue;
                                }
                                break;
                            }
                            // 処理中断がきたらループを抜ける
                            if (isGetMibEnd) {
                                // The end flag is checked again after the retry loop because
                                // another thread may have set it while this one was waiting for a
                                // reply.
                                break;
                            }

                            // After three failed attempts, response is either null or holds an
                            // error status; either way this thread's walk ends without changing
                            // the language flags.
                            if (response == null) {
                                break;
                            }
                            if (response.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS) {
                                // リトライを行っただけで取得できない場合は検索を終了する。
                                break;
                            }
                            // レスポンスが返ってきた場合はMFPが存在する
                            isExistsMFP = true;

                            // Any successful reply has already marked the MFP as present, even
                            // when the returned OID lies outside the subtree and ends the walk
                            // below.
                            VariableBinding vb = response.get(0);
                            OID nextOid = vb.getOid();
                            String data = vb.getVariable().toString();
                            // The walk stops on an exception value such as end of MIB view, or on
                            // an OID that did not advance, which would otherwise repeat the same
                            // request forever. It also stops when the first rootOid.size()
                            // components of the returned OID differ from the root, meaning the
                            // walk has left the subtree.
                            if (vb.isException() || oid.equals(nextOid) ||
                                    rootOid.leftMostCompare(rootOid.size(), nextOid) != 0) {
                                // 終了判定
                                break;
                            }
                            // PCL/PSの判定
                            if ("3".equals(data) || "47".equals(data)) {
                                // Values 3 and 47 both set the PCL flag and 6 sets the PS flag;
                                // any other value is ignored and the walk goes on.
                                isExistsPCL = true;
                            } else if ("6".equals(data)) {
                                isExistsPS = true;
                            }
                            if (isExistsPCL && isExistsPS) {
                                // PCLとPS両方取得できたら終了
                                isGetMibEnd = true;
                                // Once both languages are known, the shared end flag stops this
                                // walk and makes every other thread stop before its next request.
                                // Flags only turn true during a run, so nothing is lost.
                                break;
                            }
                            // The next request starts from the OID just returned, moving the walk
                            // forward one entry per step.
                            oid = nextOid;
                            pdu = new PDU();
                            pdu.setType(PDU.GETNEXT);
                            pdu.addOID(new VariableBinding(oid));
                        }
                        snmp.close();
                    } catch (IOException e) {
                        // On an I/O error the flags keep whatever was set before the failure; the
                        // null check covers a failure while creating the session.
                        if (snmp != null) {
                            try {
                                snmp.close();
                            } catch (IOException ex) {
                            }
                        }
                    }
                }
            };
            // Threads start at once, so all communities are probed in parallel against the same
            // address.
            th[i] = new Thread(r);
            th[i].start();
        }
        // Waiting for every thread ensures the flags are final when this method returns. An
        // interrupted wait is retried, and the interrupt status is restored afterwards.
        boolean interrupted = false;
        for (int i = 0; i < communityList.size(); i++) {
            try {
                if (th[i].isAlive()) {
                    th[i].join();
                }
            } catch (InterruptedException e) {
                interrupted = true;
                // Decrementing i cancels the loop's increment, so the join on the same thread is
                // attempted again.
                i--;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * MIB取得ステータス取得
     * @return isGetMibEnd MIB取得ステータス
     */
    public static boolean isGetMibEnd() {

        // True after a run that found both PCL and PS, or after setGetMibEnd(true).
        return isGetMibEnd;
    }

    /**
     * MIB取得ステータス設定
     * @param isGet trueをセット
     */
    public static void setGetMibEnd(boolean isGet) {

        // Setting true while getPrinterOption runs makes each thread stop before its next request;
        // a value set before a run is overwritten when the run starts.
        isGetMibEnd = isGet;
    }

    /**
     * 取得処理ステータス取得
     * @return isSearchCancel 中断ステータス
     */
    public static boolean isSearchCancel() {

        return isSearchCancel;
    }

    /**
     * 取得処理ステータス設定
     * @param isSearchCancel　trueをセット
     */
    public static void setSearchCancel(boolean isSearchCancel) {
        SnmpManager.isSearchCancel = isSearchCancel;
    }

    /**
     * MFP存在ステータス取得
     * @return MFP存在ステータス
     */
    public static boolean isExistsMFP() {

        // True once any thread got a successful reply in the last getPrinterOption run, even if no
        // language value was recognized.
        return isExistsMFP;
    }

    /**
     * PCL対応ステータス取得
     * @return PCL対応ステータス
     */
    public static boolean isExistsPCL() {

        // Static, so this reflects the most recent getPrinterOption run by any caller.
        return isExistsPCL;
    }

    /**
     * PS対応ステータス取得
     * @return PS対応ステータス
     */
    public static boolean isExistsPS() {

        // Set during the last run when a returned value was 6.
        return isExistsPS;
    }

    /***
     * ステイプル(ホチキス) 片寄せ 対応フラグ
     */
    private boolean isExistsStapleSingle = false;

    /***
     * ステイプル(ホチキス) 両寄せ 対応フラグ
     */
    private boolean isExistsStapleDual = false;

    /***
     * ステイプル(ホチキス) 2つ折り 対応フラグ
     */
    private boolean isExistsSaddleStitch = false;

    /***
     * ステイプル(Stapleless Staple(芯無しホチキス)) 対応フラグ
     */
    private boolean isExistsStaplelessStaple = false;

    /***
     * パンチ 2穴 対応フラグ
     */
    private boolean isExistsPunch2Holes = false;

    /***
     * パンチ 3穴 対応フラグ
     */
    private boolean isExistsPunch3Holes = false;

    /***
     * パンチ 4穴 対応フラグ
     */
    private boolean isExistsPunch4Holes = false;

    /***
     * パンチ 4穴(細長型) 対応フラグ
     */
    private boolean isExistsPunch4HolesWide = false;

    /** MIB取得完了フラグ */
    private boolean isStapleGetMibEnd = false;

    /**
     * ステイプル・パンチオプション情報取得
     *          -セットしているプリンター情報を見て取得処理を行う
     * @param profData プロファイルデータ
     * @param address  アドレス
     */
    public void getStapleOption(final String address, ProfileData profData) {

        // 初期化
        isExistsStapleSingle = false;
        // These are instance fields, reset at the start so a reused instance does not report
        // options from an earlier printer; unlike the language flags, each instance keeps its own
        // results.
        isExistsStapleDual = false;
        isExistsSaddleStitch = false;
        isExistsStaplelessStaple = false;
        isExistsPunch2Holes = false;
        isExistsPunch3Holes = false;
        isExistsPunch4Holes = false;
        isExistsPunch4HolesWide = false;
        // As in getPrinterOption, a leftover true end flag would make every thread skip its
        // requests.
        isStapleGetMibEnd = false;

        // アドレスからmfpアドレスを取得する
        FromOwnToMfpInetAddressInfo addresses = Common.getFromOwnToMfpInetAddressInfo(address);
        // No address means no threads, and all eight option flags stay false.
        if (addresses.getMfpAddress() == null) {
            return;
        }
        final InetAddress fromOwnInetAddress = addresses.getMfpAddress();

        // 取得するコミュニティー文字列リスト
        List<String> communityList = new ArrayList<>();
        // The community list follows the same rules as in getPrinterOption.
        if (profData.getisSearchPublic()) {
            communityList.add("public");
        }
        if (profData.getcommunityString().length() > 0) {
            for (String community : profData.getcommunityString().split("\n", -1)) {
                // LFで区切られた文字列をリストに追加
                if (community.length() > 0) {
                    if (profData.getisSearchPublic()) {
                        if (!"public".equals(community)) {
                            communityList.add(community);
                        }
                    } else {
                        communityList.add(community);
                    }
                }
            }
        }

        // コミュニティー文字列の数だけスレッドを作成
        Thread[] th = new Thread[communityList.size()];

        // コミュニティー文字列の数だけ実行し、SNMP情報を取得する
        for (int i = 0; i < communityList.size(); i++) {
            // 変数をfinalで宣言
            final String community = communityList.get(i);
            // runを定義
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Snmp snmp = null;
                    try {
                        // ステイプル関連情報を取得する 開始
                        snmp = new Snmp(new DefaultUdpTransportMapping());
                        snmp.listen();

                        // ターゲット設定
                        CommunityTarget target = new CommunityTarget();
                        target.setAddress(new UdpAddress(fromOwnInetAddress, SDMSnmpConstants.SNMP_PORT));
                        target.setCommunity(new OctetString(community));
                        target.setVersion(SnmpConstants.version2c);
                        target.setRetries(0);
                        target.setTimeout(2000);

                        // PDU生成
                        OID rootOid = new OID("1.3.6.1.2.1.43.33.1.1.3");
                        OID oid = rootOid;
                        PDU pdu = new PDU();
                        pdu.setType(PDU.GETNEXT);
                        pdu.add(new VariableBinding(oid));

                        // レスポンスが一度でも取得できた場合のみstapleless stapleの取得を行う
                        boolean isExistsPaperMedia = false;
                        // isExistsPaperMedia turns true on the first successful reply. If this
                        // printer never answers, the second walk is skipped and does not spend its
                        // own retries.
                        while (true) {
                            // リトライを考慮してループを作成
                            PDU response = null;
                            int retryCount = 0;
                            while (retryCount < GETMIB_RETRYCOUNT) {
                                // 処理中断がきたらレスポンスをnullにしてwhileをぬける
                                if (isStapleGetMibEnd) {
                                    // 処理中断の場合はgetNextを呼ばない
                                    response = null;
                                    break;
                                }
                                // nullなら再取得
                                ResponseEvent re = snmp.getNext(pdu, target);
                                if (re == null) {
                                    response = null;
                                    retryCount++;
                                    continue;
                                }
                                // レスポンスを取得
                                response = re.getResponse();
                                if (response == null) {
                                    retryCount++;
                                    continue;
                                }
                                if (response.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS) {
                                    // エラーの場合はリトライ
                                    retryCount++;
                                    continue;
                                }
                                // paperMedia情報取得を有効にする
                                isExistsPaperMedia = true;
                                break;
                            }
                            // 処理中断がきたらループを抜ける
                            if (isStapleGetMibEnd) {
                                // Re-checked because another thread of this call may have set the
                                // end flag during the wait.
                                break;
                            }
                            if (response == null) {
                                break;
                            }
                            if (response.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS) {
                                // リトライを行っただけで取得できない場合は検索を終了する。
                                break;
                            }
                            // The end conditions below are the same as in the language walk.
                            VariableBinding vb = response.get(0);
                            OID nextOid = vb.getOid();
                            String data = vb.getVariable().toString();
                            // 終了判定
                            if (vb.isException() || oid.equals(nextOid) ||
                                    rootOid.leftMostCompare(rootOid.size(), nextOid) != 0) {
                                break;
                            }

                            // ルートOIDの後ろに4階層付いたOIDのみ判定する
                            if (rootOid.size() + 4 == nextOid.size()) {
                                // Only OIDs with exactly four components after the root are
                                // examined. Example: the root has 11 components, so for
                                // root.1.a.30.b (15 components) index 11 holds 1 and index 13
                                // holds 30, which selects the staple branch. An 83 there selects
                                // the punch branch, and anything else is skipped but still
                                // advances the walk.
                                if (1 == nextOid.getValue()[nextOid.size() - 4] && 30 == nextOid.getValue()[nextOid.size() - 2]) {
                                    // stapleの判別
                                    switch (data) {
                                        // Values 4 and 6 both set the single flag, 10 sets dual
                                        // and 8 sets saddle; unlisted values change nothing.
                                        case "4":
                                        case "6":
                                            isExistsStapleSingle = true;
                                            break;
                                        case "10":
                                            isExistsStapleDual = true;
                                            break;
                                        case "8":
                                            isExistsSaddleStitch = true;
                                            break;
                                    }
                                } else if (1 == nextOid.getValue()[nextOid.size() - 4] && 83 == nextOid.getValue()[nextOid.size() - 2]) {
                                    // punchの判別
                                    switch (data) {
                                        // Here 6, 5, 7 and 11 set the 2-hole, 3-hole, 4-hole and
                                        // wide 4-hole flags. The same value 6 means a different
                                        // option than in the staple branch because the OID chooses
                                        // the branch.
                                        case "6":
                                            isExistsPunch2Holes = true;
                                            break;
                                        case "5":
                                            isExistsPunch3Holes = true;
                                            break;
                                        case "7":
                                            isExistsPunch4Holes = true;
                                            break;
                                        case "11":
                                            isExistsPunch4HolesWide = true;
                                            break;
                                    }
                                }
                                // The walk stops early only when all seven staple and punch flags
                                // are true; the stapleless flag is not checked because it comes
                                // from the second walk.
                                if (isExistsStapleSingle && isExistsStapleDual && isExistsSaddleStitch && isExistsPunch2Holes && isExistsPunch3Holes && isExistsPunch4Holes && isExistsPunch4HolesWide) {
                                    // ステイプルとパンチのMIBが全て取れたら終了
                                    break;
                                }
                            }

                            // 現在のnextOIDを記録
                            oid = nextOid;
                            // GETNEXTを発行するPDUに作り替える
                            pdu = new PDU();
                            // Each step builds a fresh GETNEXT PDU from the returned OID.
                            pdu.setType(PDU.GETNEXT);
                            pdu.addOID(new VariableBinding(oid));
                        }

                        // 2穴と3穴の両方が存在する場合は2穴を無効にする
                        if(isExistsPunch2Holes && isExistsPunch3Holes){
                            isExistsPunch2Holes = false;
                        }

                        // MIB(stapleless staple)の再帰を初期化
                        OID staplelessRootOid = new OID("1.3.6.1.2.1.43.30.1.1.10");
                        // The same oid and pdu variables are reused, and the second walk restarts
                        // from the stapleless root.
                        oid = staplelessRootOid;
                        pdu = new PDU();
                        pdu.setType(PDU.GETNEXT);
                        pdu.add(new VariableBinding(oid));

                        // stapleless stapleの再帰呼び出し
                        while (isExistsPaperMedia) {
                            // リトライロジックはそのまま使う
                            PDU response = null;
                            int retryCount = 0;
                            while (retryCount < GETMIB_RETRYCOUNT) {
                                if (isStapleGetMibEnd) {
                                    response = null;
                                    break;
                                }
                                ResponseEvent re = snmp.getNext(pdu, target);
                                if (re == null) {
                                    response = null;
                                    retryCount++;
                                    continue;
                                }
                                response = re.getResponse();
                                if (response == null) {
                                    retryCount++;
                                    continue;
                                }
                                if (response.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS) {
                                    retryCount++;
                                    continue;
                                }
                                break;
                            }
                            // 処理中断もしくは取得失敗
                            if (isStapleGetMibEnd) break;
                            // A failed step ends only the second walk; the staple and punch flags
                            // from the first walk stay as they are.
                            if (response == null) break;
                            if (response.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS) break;
                            VariableBinding vb = response.get(0);
                            OID nextOid = vb.getOid();
                            String data = vb.getVariable().toString();
                            if (vb.isException() || oid.equals(nextOid) || staplelessRootOid.leftMostCompare(staplelessRootOid.size(), nextOid) != 0)
                                break;
                            // This walk compares the whole text of each value and stops at the
                            // first exact match, since one match is enough to set the flag.
                            if ("Stapleless Staple".equals(data)) {
                                isExistsStaplelessStaple = true;
                                break;
                            }
                            // 再帰の準備
                            oid = nextOid;
                            pdu = new PDU();
                            pdu.setType(PDU.GETNEXT);
                            pdu.addOID(new VariableBinding(oid));
                        }
                        // Setting the instance end flag makes other threads of this call stop
                        // before their next request in either walk.
                        if (isExistsStapleSingle && isExistsStapleDual && isExistsSaddleStitch && isExistsStaplelessStaple && isExistsPunch2Holes && isExistsPunch3Holes && isExistsPunch4Holes && isExistsPunch4HolesWide) {
                            // 全部取得
                            isStapleGetMibEnd = true;
                        }
                        // The session is closed only after both walks, since the second walk
                        // reuses it.
                        snmp.close();
                    } catch (IOException e) {
                        if (snmp != null) {
                            try {
                                snmp.close();
                            } catch (IOException ex) {
                            }
                        }
                    }
                }
            };
            // All communities are probed in parallel against the same address.
            th[i] = new Thread(r);
            th[i].start();
        }
        // Waiting for every thread ensures the instance flags are final on return. Interrupted
        // waits are retried, and the interrupt status is restored afterwards.
        boolean interrupted = false;
        for (int i = 0; i < communityList.size(); i++) {
            try {
                if (th[i].isAlive()) {
                    th[i].join();
                }
            } catch (InterruptedException e) {
                interrupted = true;
                // As above, the decrement retries the join on the same thread.
                i--;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * ステイプル 片寄せ対応ステータス取得
     * @return 対応ステータス
     */
    public boolean isExistsStapleSingle(){
        // Reflects the last getStapleOption call on this instance; value 4 or 6 in the staple
        // branch sets it.
        return isExistsStapleSingle;
    }

    /**
     * ステイプル 両寄せ対応ステータス取得
     * @return 対応ステータス
     */
    public boolean isExistsStapleDual(){
        // Set by value 10 in the staple branch.
        return isExistsStapleDual;
    }

    /**
     * ステイプル 2つ折り対応ステータス取得
     * @return 対応ステータス
     */
    public boolean isExistsSaddleStitch(){
        // Set by value 8 in the staple branch.
        return isExistsSaddleStitch;
    }

    /**
     * ステイプル Stapleless Staple(芯無しホチキス)対応ステータス取得
     * @return 対応ステータス
     */
    public boolean isExistsStaplelessStaple(){
        // Set only when the second walk finds the exact text "Stapleless Staple".
        return isExistsStaplelessStaple;
    }

    /**
     * パンチ 2穴対応ステータス取得
     * @return 対応ステータス
     */
    public boolean isExistsPunch2Holes(){
        // Cleared after a walk in which this thread also saw the 3-hole option.
        return isExistsPunch2Holes;
    }

    /**
     * パンチ 3穴対応ステータス取得
     * @return 対応ステータス
     */
    public boolean isExistsPunch3Holes(){ return isExistsPunch3Holes; }

    /**
     * パンチ 4穴対応ステータス取得
     * @return 対応ステータス
     */
    public boolean isExistsPunch4Holes(){
        // Set by value 7 in the punch branch.
        return isExistsPunch4Holes;
    }

    /**
     * パンチ 4穴(細長型)対応ステータス取得
     * @return 対応ステータス
     */
    public boolean isExistsPunch4HolesWide(){
        // Set by value 11 in the punch branch.
        return isExistsPunch4HolesWide;
    }

    /**
     * MIB取得ステータス取得
     * @return isStapleGetMibEnd MIB取得ステータス
     */
    public boolean isStapleGetMibEnd() {

        // True after a run in which a thread saw all eight options, or after
        // setStapleGetMibEnd(true).
        return isStapleGetMibEnd;
    }

    /**
     * MIB取得ステータス設定
     * @param isGet trueをセット
     */
    public void setStapleGetMibEnd(boolean isGet) {

        // Setting true stops this instance's running threads before their next request;
        // getStapleOption resets it to false when it starts.
        isStapleGetMibEnd = isGet;
    }
}
