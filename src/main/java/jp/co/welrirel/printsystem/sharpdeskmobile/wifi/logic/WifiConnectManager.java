/*
 * Drives the device's Wi-Fi through WifiManager to turn the radio on, refresh scan results, and
 * join a given SSID with an open, WEP or WPA-PSK configuration. Each blocking step sends a
 * WifiManager request and then calls waitReceiver. waitReceiver registers the shared anonymous
 * receiver for one broadcast action and checks the mIsWaiting flag every 250 ms until the receiver
 * clears it or the timeout runs out. connectNetwork chains these steps: disconnect, remove the
 * saved entries for the SSID, find or create a configuration, connect, then wait for a CONNECTED
 * broadcast for that SSID. A static flag allows only one un-terminated instance at a time;
 * postTerminate or finalize clears it and unregisters the receiver.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

/**
 * Wifi接続を行うクラス.
 */
public final class WifiConnectManager {

    /**
     * インスタンス生成済みフラグ
     *
     * mIsCreatedが存在する場合はthrow new IllegalStateExceptionを
     * コンストラクタ内で発行
     */
    private static boolean mIsCreated = false;

    /**
     * 待ち処理中フラグ
     */
    private boolean mIsWaiting;

    /**
     * 一時停止フラグ
     */
    private boolean mIsPaused;

    /**
     * 終了処理済フラグ
     */
    private boolean mIsTerminated = false;

    /**
     * WiFi接続終了時の終了ステータス
     */
    public static final int CONNECT_RESULT_SUCCESS = 0;
    /**
     * The negative codes tell which connectNetwork step failed: -1 is the disconnect request, -2
     * is creating or finding the configuration, and -3 is enabling the network or waiting for the
     * connection.
     */
    public static final int CONNECT_RESULT_DISCONNECT_FAILURE = -1;
    public static final int CONNECT_RESULT_ADD_SETTING_FAILURE = -2;
    public static final int CONNECT_RESULT_CONNECT_FAILURE = -3;

    /**
     * TAG名
     */
    private static final String TAG = "WifiConnectManager";

    /**
     * WiFiセキュリティ設定
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SecurityMode {
    }

    /**
     * These are the values for the SecurityMode-annotated int. getSecModeByWifiConfiguration maps
     * saved configurations to the same values so they can be compared with the caller's mode.
     * SEC_MODE_OTHER covers EAP or 802.1X entries, and addNetwork refuses to add it.
     */
    public static final int SEC_MODE_OTHER = -1;
    public static final int SEC_MODE_NONE = 0;
    public static final int SEC_MODE_WEP = 1;
    public static final int SEC_MODE_WPA = 2;


    /**
     * 待ち間隔(ms)
     */
    private static final int RECEIVER_WAIT_INTERVAL = 250;

    /**
     * WIFI状態変化待ちタイムアウト(ms)
     */
    private static final int WIFI_STATE_CHANGE_TIMEOUT = 20000;

    /**
     * スキャン結果待ちタイムアウト(ms)
     */
    private static final int SCAN_RESULTS_AVAILABLE_TIMEOUT = 20000;

    /**
     * ネットワーク状態変化待ちタイムアウト(ms)
     */
    private static final int NETWORK_STATE_CHANGE_TIMEOUT = 60000;

    /**
     * WIFI接続状態
     */
    private boolean mIsConnected;

    /**
     * 接続待ちのSSID
     */
    private String mConnectingSsid;

    /**
     * コンテキスト
     */
    private Context mContext;

    /**
     * WiFiマネージャ
     */
    private WifiManager mWifiManager;

    /**
     * フィルター
     */
    private IntentFilter mFilter;

    /**
     * WiFi状態遷移確認レシーバ
     */
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        // One receiver serves all three waits. Which action it sees depends on the filter
        // waitReceiver registered. Each branch ends a wait only by clearing mIsWaiting, which the
        // polling loop reads.
        @Override
        public void onReceive(Context context, final Intent intent) {

            String action = intent.getAction();

            // WIFI状態確認
            switch(action) {
            // State-change broadcasts also arrive for intermediate states such as enabling. The
            // wait therefore ends only once the manager reports WIFI_STATE_ENABLED; any other
            // state leaves the loop polling.
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                WifiManager wi = getWifiManager();
                if (wi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    // 待ち処理終了
                    mIsWaiting = false;
                }
                break;
            // Any scan-results broadcast ends the wait; the content of the results is not checked.
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION :
                // 待ち処理終了
                mIsWaiting = false;
                break;
            // Connection progress arrives as a NetworkInfo in the extras. Broadcasts without one,
            // or in any state other than CONNECTED, are ignored and the wait continues.
            case WifiManager.NETWORK_STATE_CHANGED_ACTION :
                // 追加情報
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // ネットワーク情報取得
                    NetworkInfo netInfo = (NetworkInfo) extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
                    // The current SSID is compared with mConnectingSsid wrapped in double quotes,
                    // the form the manager reports for a UTF-8 SSID. Example: mConnectingSsid
                    // Office matches a reported "Office". A CONNECTED event for another network
                    // does not end the wait.
                    if (netInfo != null) {
                        // 接続済ステータス (接続待ちのSSIDに接続した場合のみ)
                        if (netInfo.getState().equals(NetworkInfo.State.CONNECTED)
                                && ("\"" + mConnectingSsid + "\"").equals(getWifiManager().getConnectionInfo().getSSID())) {
                            // 接続済
                            mIsConnected = true;
                            // 待ち処理完了
                            mIsWaiting = false;
                        }
                    }
                }
                break;
            }

        }
    };

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public WifiConnectManager(@NonNull Context context) {

        // mIsCreated is static, so constructing a second instance while an earlier one is not
        // terminated throws IllegalStateException; postTerminate or finalize clears the flag.
        if (mIsCreated) {
            throw new IllegalStateException();
        }

        // コンテキストを保持
        mContext = context;

        mIsCreated = true;
    }

    /**
     * コンテキストを明示的に破棄します。
     * このクラスを使用し終わった場合、これを呼んでください。
     */
    public void postTerminate() {
        // mIsTerminated makes this cleanup run once. Afterwards mContext is null, so receiver
        // registration and a first WifiManager lookup must not be attempted on this instance.
        if (!mIsTerminated) {
            mIsTerminated = true;
            // unregisterReceiver does nothing unless mFilter marks a live registration.
            unregisterReceiver();
            mContext = null;
            // Clearing the static flag lets a new instance be constructed.
            mIsCreated = false;
        }
    }

    /**
     * デストラクタ
     * @throws Throwable 例外
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs the same cleanup as postTerminate when the instance is collected without that call
        // having been made, and only while the static flag is still set.
        if (!mIsTerminated && mIsCreated) {
            mIsTerminated = true;
            unregisterReceiver();
            mContext = null;
            mIsCreated = false;
        }
        super.finalize();
    }

    /**
     * WiFi有効確認
     * @return true WiFi有効, false 無効
     */
    public boolean isEnabled() {

        // WIFIマネージャ取得
        WifiManager wi = this.getWifiManager();

        // WIFI有効状態
        boolean result = wi.isWifiEnabled();
        return result;
    }

    /**
     * WiFiを有効にします。
     * @return 成功 true 失敗 false
     */
    public boolean setEnabledTrue() {

        // Returns true at once if Wi-Fi is already on. Otherwise it enables Wi-Fi, waits up to
        // about 20 s for the ENABLED state, starts a scan and waits for its results. Only a
        // refused enable request, a failed enable wait or a refused startScan returns false.
        LogUtil.d(TAG, "setEnabledTrue:Start");

        // WIFIマネージャ取得
        WifiManager wi = this.getWifiManager();

        // WIFI有効状態
        if (wi.isWifiEnabled()) {
            // WIFI有効
            LogUtil.d(TAG, "setEnabledTrue:End Success:WifiManager.isWifiEnabled() = true");
            return true;
        }

        // ここまで処理が来た場合、WIFIは無効
        LogUtil.d(TAG, "setEnabledTrue:WifiManager.isWifiEnabled() = false");

        // WIFI有効化実施
        LogUtil.d(TAG, "setEnabledTrue:WifiManager.setWifiEnabled(true):Start");
        // A false result means the enable request was refused, so no broadcast is awaited.
        if (!wi.setWifiEnabled(true)) {
            LogUtil.w(TAG, "setEnabledTrue:End Fail:WifiManager.setWifiEnabled(true) = false");
            return false;
        }
        LogUtil.d(TAG, "setEnabledTrue:WifiManager.setWifiEnabled(true):End");

        // WIFI有効になるの待ち
        LogUtil.d(TAG, "setEnabledTrue:waitReceiver(WIFI_STATE_CHANGED_ACTION):Start");
        // False here means no ENABLED broadcast arrived before the timeout, or the wait was
        // interrupted.
        if (!waitReceiver(new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), WIFI_STATE_CHANGE_TIMEOUT)) {
            LogUtil.w(TAG, "setEnabledTrue:End Fail:waitReceiver(WIFI_STATE_CHANGED_ACTION) = false");
            return false;
        }
        LogUtil.d(TAG, "setEnabledTrue:waitReceiver(WIFI_STATE_CHANGED_ACTION):End");

        // WIFI有効になってもすぐに直近の検索結果が取得できるとは限らない
        // 直近の検索を行うように明示的に指示
        LogUtil.d(TAG, "setEnabledTrue:WifiManager.startScan():Start");
        // The scan is requested only after the ENABLED wait; a refused request returns false.
        if (!wi.startScan()) {
            LogUtil.w(TAG, "setEnabledTrue:End Fail:WifiManager.startScan() = false");
            return false;
        }
        LogUtil.d(TAG, "setEnabledTrue:WifiManager.startScan():End");

        // 検索結果待ちのタイムアウトは無視
        LogUtil.d(TAG, "setEnabledTrue:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION):Start");
        // A scan wait that times out still returns true, so the caller gets success without fresh
        // results being confirmed.
        if (!waitReceiver(new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), SCAN_RESULTS_AVAILABLE_TIMEOUT)) {
            LogUtil.w(TAG, "setEnabledTrue:End Ignore:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION) = false");
            return true;
        }
        LogUtil.d(TAG, "setEnabledTrue:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION):End");

        LogUtil.d(TAG, "setEnabledTrue:End Success");
        return true;
    }

    /**
     * ネットワークリストを更新します。
     * @return 更新成功 true 更新失敗 false
     */
    public boolean scanNetwork() {

        // Runs the same scan-and-wait steps as the end of setEnabledTrue without changing the
        // radio state. Only a refused startScan returns false.
        LogUtil.d(TAG, "scanNetwork:Start");

        // WIFIマネージャ取得
        WifiManager wi = this.getWifiManager();

        // スキャンを指示
        LogUtil.d(TAG, "scanNetwork:WifiManager.startScan():Start");
        if (!wi.startScan()) {
            LogUtil.w(TAG, "scanNetwork:End Fail:WifiManager.startScan() = false");
            return false;
        }
        LogUtil.d(TAG, "scanNetwork:WifiManager.startScan():End");

        // 検索結果待ちのタイムアウトは無視
        LogUtil.d(TAG, "scanNetwork:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION):Start");
        // A timeout or interrupt while waiting for results is logged and still returns true.
        if (!waitReceiver(new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), SCAN_RESULTS_AVAILABLE_TIMEOUT)) {
            LogUtil.w(TAG, "scanNetwork:End Ignore:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION) = false");
            return true;
        }
        LogUtil.d(TAG, "scanNetwork:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION):End");

        LogUtil.d(TAG, "scanNetwork:End Success");
        return true;
    }

    /**
     * 指定のWiFiネットワークに接続します。
     * @param ssid SSID
     * @param password パスワード
     * @param securityMode セキュリティモード
     * @return 接続成功 WifiConnectManager.CONNECT_RESULT_SUCCESS, 切断失敗 WifiConnectManager.CONNECT_RESULT_DISCONNECT_FAILURE,
     *          設定追加失敗 WifiConnectManager.CONNECT_RESULT_ADD_SETTING_FAILURE, 接続失敗 WifiConnectManager.CONNECT_RESULT_CONNECT_FAILURE
     */
    public int connectNetwork(@NonNull final String ssid, @NonNull final String password,
            @SecurityMode int securityMode) {

        // This must run off the main thread, because the connection wait alone can block for about
        // a minute.
        LogUtil.d(TAG, "connectNetwork:Start");
        LogUtil.d(TAG, "connectNetwork:SSID:"+ssid);
        LogUtil.d(TAG, "connectNetwork:Password:********");
        LogUtil.d(TAG, "connectNetwork:SecurityMode:"+securityMode);

        // WIFIを即時切断
        LogUtil.d(TAG, "connectNetwork:disconnectAll():Start");
        // disconnect() only reports whether the request was accepted. Nothing waits for a
        // disconnected broadcast before the configurations are edited.
        if (!disconnectAll()) {
            LogUtil.w(TAG, "connectNetwork:End Fail:disconnectAll() = false");
            return WifiConnectManager.CONNECT_RESULT_DISCONNECT_FAILURE;
        }
        LogUtil.d(TAG, "connectNetwork:disconnectAll():End");

        // 指示のSSIDを持つWIFI情報をすべて削除
        LogUtil.d(TAG, "connectNetwork:WifiConfiguration Delete:Start");
        // This becomes true only when at least one entry was actually removed, so the
        // configuration is saved only after a change.
        boolean isSSIDExist = false;
        WifiManager wi = this.getWifiManager();
        List<WifiConfiguration> tempConfList = wi.getConfiguredNetworks();
        for (WifiConfiguration conf : tempConfList) {
            LogUtil.d(TAG, "connectNetwork:WifiConfiguration.SSID:"+conf.SSID);
            LogUtil.d(TAG, "connectNetwork:WifiConfiguration.networkId:"+conf.networkId);
            // Saved SSIDs are stored quoted, so the raw ssid is wrapped before comparing. Every
            // entry for the SSID is removed whatever its security mode. A failed removal is only
            // logged and the loop continues.
            if (conf.SSID != null &&
                    conf.SSID.equals("\"" + ssid + "\"")) {
                // 設定が存在
                LogUtil.d(TAG, "connectNetwork:WifiManager.removeNetwork(conf.networkId):Start");
                if (wi.removeNetwork(conf.networkId)) {
                    LogUtil.d(TAG, "connectNetwork:WifiManager.removeNetwork(conf.networkId) = true");
                    isSSIDExist = true;
                } else {
                    LogUtil.d(TAG, "connectNetwork:WifiManager.removeNetwork(conf.networkId) = false");
                }
                LogUtil.d(TAG, "connectNetwork:WifiManager.removeNetwork(conf.networkId):End");
            }
        }
        if (isSSIDExist) {
            boolean result = wi.saveConfiguration();
            LogUtil.d(TAG, "connectNetwork:WifiManager.saveConfiguration() = " + result);
        }
        LogUtil.d(TAG, "connectNetwork:WifiConfiguration Delete:End");

        // 指定のSSIDを持つネットワーク設定を検索
        // セキュリティモードが合致することを確認
        LogUtil.d(TAG, "connectNetwork:WifiConfiguration Search:Start");
        // -1 means no usable configuration. It stays -1 unless an entry for the SSID survived
        // removal and its mode equals securityMode. When several entries match, the last one in
        // the list wins.
        int netId = -1;
        tempConfList = wi.getConfiguredNetworks();
        for (WifiConfiguration conf : tempConfList) {
            LogUtil.d(TAG, "connectNetwork:WifiConfiguration.SSID:"+conf.SSID);
            LogUtil.d(TAG, "connectNetwork:WifiConfiguration.networkId:"+conf.networkId);
            if (conf.SSID != null &&
                    conf.SSID.equals("\"" + ssid + "\"")) {
                int secMode = getSecModeByWifiConfiguration(conf);
                LogUtil.d(TAG, "connectNetwork:WifiConfiguration Search:secMode:"+secMode);
                if (secMode == securityMode) {
                    netId = conf.networkId;
                }
                LogUtil.d(TAG, "connectNetwork:WifiConfiguration Search:conf.networkId:"+conf.networkId);
            }
        }
        LogUtil.d(TAG, "connectNetwork:WifiConfiguration Search:End");

        LogUtil.d(TAG, "connectNetwork:netId:"+netId);

        // 指定のSSID/IDがない場合、新規追加
        if (netId == -1) {
            LogUtil.d(TAG, "connectNetwork:addNetwork(ssid, password, securityMode):Start");
            // addNetwork returns -1 both for SEC_MODE_OTHER and when the new entry cannot be found
            // again; both are reported as ADD_SETTING_FAILURE.
            netId = addNetwork(ssid, password, securityMode);

            // 設定追加失敗
            if (netId == -1) {
                LogUtil.w(TAG, "connectNetwork:End Fail:addNetwork(ssid, password, securityMode) = -1");
                return WifiConnectManager.CONNECT_RESULT_ADD_SETTING_FAILURE;
            }
            LogUtil.d(TAG, "connectNetwork:addNetwork(ssid, password, securityMode):End:"+"netId:" + netId);
        }

        // WIFI接続設定を行います。
        LogUtil.d(TAG, "connectNetwork:Connect:Start");
        // It stays CONNECT_RESULT_SUCCESS unless a step below fails.
        int returnValue = WifiConnectManager.CONNECT_RESULT_SUCCESS;
        // connect disables the other networks and asks to join netId. A false result means the
        // enableNetwork request was refused.
        boolean result = connect(netId);
        if (!result) {
            LogUtil.w(TAG, "connectNetwork:connect(netId) = false");
            returnValue = WifiConnectManager.CONNECT_RESULT_CONNECT_FAILURE;
        } else {
            // mIsConnected is reset and mConnectingSsid is set before the receiver is registered.
            // The NETWORK_STATE_CHANGED branch therefore accepts only a CONNECTED event for this
            // SSID seen during this wait.
            mIsConnected = false;
            mConnectingSsid = ssid;
            // This waits up to about 60 s. A timeout or interrupt gives CONNECT_FAILURE.
            result = waitReceiver(new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION),
                    NETWORK_STATE_CHANGE_TIMEOUT);
            if (!result) {
                LogUtil.w(TAG, "connectNetwork:waitReceiver(NETWORK_STATE_CHANGED_ACTION) = false");
                returnValue = WifiConnectManager.CONNECT_RESULT_CONNECT_FAILURE;
            } else {
                // A successful wait here means a CONNECTED broadcast for this SSID was seen.
                // mIsConnected is checked as a second condition.
                if (!mIsConnected) {
                    LogUtil.w(TAG, "connectNetwork:mIsConnected = false");
                    returnValue = WifiConnectManager.CONNECT_RESULT_CONNECT_FAILURE;
                }
            }
        }
        LogUtil.d(TAG, "connectNetwork:Connect:End");

        // Below Android N, networks left DISABLED are re-enabled without forcing a switch, whether
        // or not the connection succeeded. From N onward they stay as connect left them.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LogUtil.d(TAG, "connectNetwork:enableAllNetwork():Start");
            enableAllNetwork();
            LogUtil.d(TAG, "connectNetwork:enableAllNetwork():End");
        }

        LogUtil.d(TAG, "connectNetwork:End:"+returnValue);
        return returnValue;
    }

    /**
     * WifiConfiguratuinのセキュリティ設定を取得します。
     * @param wifiConfig 設定
     * @return -1 その他 0 なし 1 WEP 2 WPA
     */
    private int getSecModeByWifiConfiguration(WifiConfiguration wifiConfig) {
        // The order of checks matters. WPA_PSK wins first. Otherwise any EAP or 802.1X key
        // management leaves SEC_MODE_OTHER. The remaining entries are WEP if the first key slot is
        // set, and open if not. Example: NONE key management with a non-null wepKeys[0] gives 1.
        int secMode = WifiConnectManager.SEC_MODE_OTHER;
        if ((wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) ) {
            secMode = WifiConnectManager.SEC_MODE_WPA;
        } else if ((wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) == false) &&
                (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) == false)) {
            if (wifiConfig.wepKeys != null && wifiConfig.wepKeys.length > 0 &&
                    wifiConfig.wepKeys[0] != null) {
                secMode = WifiConnectManager.SEC_MODE_WEP;
            } else {
                secMode = WifiConnectManager.SEC_MODE_NONE;
            }
        }
        return secMode;
    }


    /**
     * レシーバを登録します。
     * @param filter フィルタ
     */
    private void registerReceiver(@NonNull IntentFilter filter) {
        // mFilter doubles as the marker that unregisterReceiver checks. Because no handler is
        // passed, broadcasts are delivered to the receiver on the main thread.
        mFilter = filter;
        mContext.registerReceiver(mWifiReceiver, mFilter);
    }

    /**
     * レシーバの登録を解除します。
     */
    private void unregisterReceiver() {
        // Unregistering a receiver that is not registered throws, so this check makes repeated
        // calls harmless, such as after a wait and again at termination.
        if (mFilter != null) {
            mFilter = null;
            if (mContext != null) {
                mContext.unregisterReceiver(mWifiReceiver);
            }
        }
    }

    /**
     * WIFIマネージャを取得します。
     * @return WIFIマネージャ
     */
    @NonNull
    private WifiManager getWifiManager() {
        // The manager is looked up once and cached; the first call needs a non-null mContext.
        if (mWifiManager == null) {
            mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        }
        return mWifiManager;
    }

    /**
     * WIFIネットワークを切断します。
     * @return 切断成功 true 切断失敗 false
     */
    private boolean disconnectAll() {
        WifiManager wi = getWifiManager();
        // The result reports only whether the platform accepted the disconnect request, not that
        // the disconnection has finished.
        return wi.disconnect();
    }

    /**
     * WIFIネットワークを削除します。
     * @param ssid SSID
     * @return 削除成功 true 削除失敗 false
     */
    private boolean removeNetwork(@NonNull String ssid) {
        // Stops at the first removal that fails and returns false without saving. Otherwise it
        // returns saveConfiguration's result, even when no entry matched.
        WifiManager wi = this.getWifiManager();
        List<WifiConfiguration> tempConfList = wi.getConfiguredNetworks();
        for (WifiConfiguration conf : tempConfList) {
            if (conf.SSID != null &&
                    conf.SSID.equals("\"" + ssid + "\"")) {
                // 設定が存在
                if (!wi.removeNetwork(conf.networkId)) {
                    return false;
                }
            }
        }
        return wi.saveConfiguration();
    }

    /**
     * WIFIネットワーク設定を追加します。
     * @param ssid SSID
     * @param password パスワード
     * @param securityMode セキュリティモード
     * @return 追加成功 ネットワークID, 追加失敗 -1
     */
    private int addNetwork(@NonNull final String ssid, @NonNull final String password,
            @WifiConnectManager.SecurityMode final int securityMode) {

        LogUtil.d(TAG, "addNetwork:Start");
        LogUtil.d(TAG, "addNetwork:SSID:"+ssid);
        LogUtil.d(TAG, "addNetwork:Password:********");
        LogUtil.d(TAG, "addNetwork:SecurityMode:"+securityMode);

        // A fresh configuration is built each time. The id returned to the caller comes from the
        // search after saving, not from WifiManager.addNetwork.
        WifiManager wi = this.getWifiManager();
        WifiConfiguration conf = new WifiConfiguration();

        // ネットワークID
        int netId = -1;

        // SSIDを設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // On API 21 through 25 the SSID is stored as given. On other levels it is wrapped in
            // double quotes, the form WifiManager uses for a UTF-8 SSID.
            conf.SSID = ssid;
        } else {
            conf.SSID = "\"" + ssid + "\"";
        }
        // hiddenSSID makes the platform probe for the SSID directly. The priority set next is one
        // above the highest saved priority: for example, saved priorities 0, 3 and 7 give 8,
        // ranking the new entry above the rest.
        conf.hiddenSSID = true;

        // 優先順位を取得してConfに設定
        conf.priority = getLastPriority() + 1;

        // 暗号化方式設定
        switch (securityMode) {
        // Returns before anything is added, so connectNetwork reports ADD_SETTING_FAILURE for this
        // mode.
        case SEC_MODE_OTHER:
            LogUtil.d(TAG, "addNetwork:End:-1");
            return -1;
        case SEC_MODE_NONE:
            // 接続設定
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            break;
        case SEC_MODE_WEP:
            // パスワードのチェック
            String tempPass = password;
            // A key of exactly 10 or 26 characters is taken as a hexadecimal 40-bit or 104-bit key
            // and stored unquoted. Any other length is treated as an ASCII key and quoted; for
            // example, a 5-character key becomes 7 characters.
            if (password.length() == 10 || password.length() == 26) {
                // 16進数キーはそのまま使用
            } else {
                tempPass = "\"" + password + "\"";
            }
            // 接続設定
            String[] weppass = {tempPass, null, null, null};
            conf.wepKeys = weppass;
            conf.wepTxKeyIndex = 0;
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            break;
        case SEC_MODE_WPA:
            // パスワードのチェック
            if (password.length() == 64) {
                // A 64-character password is taken as a raw hexadecimal PSK and stored unquoted.
                // Any other length is stored quoted as a passphrase; for example, 8 characters
                // become 10.
                conf.preSharedKey = password;
            } else {
                conf.preSharedKey = "\"" + password + "\"";
            }
            // 接続設定
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            // TKIP and CCMP, together with both the WPA and RSN protocols, are allowed, so both
            // WPA and WPA2 personal networks are accepted.
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            break;
        // Any other value adds a configuration with no key-management bits.
        // getSecModeByWifiConfiguration only yields -1 to 2, so the search below cannot match such
        // a value and -1 is returned.
        default:
            break;
        }

        // 設定追加
        LogUtil.d(TAG, "addNetwork:WifiManager.addNetwork(conf):Start");
        // The returned id is only logged and then overwritten; the entry is looked up again below
        // by SSID and mode.
        netId = wi.addNetwork(conf);
        LogUtil.d(TAG, "addNetwork:WifiManager.addNetwork(conf):End:" + netId);
        wi.saveConfiguration();

        // 追加したネットワークIDを取得
        // 指定のSSIDを持つネットワークがあればOK
        LogUtil.d(TAG, "addNetwork:WifiConfiguration Search:Start");
        // The last entry whose quoted SSID and security mode both match wins. The result is -1 if
        // none matches, for example when the add was refused.
        netId = -1;
        List<WifiConfiguration> tempConfList = wi.getConfiguredNetworks();
        for (WifiConfiguration tempConf : tempConfList) {
            LogUtil.d(TAG, "addNetwork:WifiConfiguration.SSID:"+tempConf.SSID);
            LogUtil.d(TAG, "addNetwork:WifiConfiguration.networkId:"+tempConf.networkId);
            if (tempConf.SSID != null &&
                    tempConf.SSID.equals("\"" + ssid + "\"")) {
                int secMode = getSecModeByWifiConfiguration(tempConf);
                LogUtil.d(TAG, "addNetwork:WifiConfiguration Search:secMode:"+secMode);
                if (secMode == securityMode) {
                    netId = tempConf.networkId;
                }
                LogUtil.d(TAG, "addNetwork:WifiConfiguration Search:tempConf.networkId:"+tempConf.networkId);
            }
        }
        LogUtil.d(TAG, "addNetwork:WifiConfiguration Search:End");

        LogUtil.d(TAG, "addNetwork:End:"+netId);

        return netId;
    }

    /**
     * WIFIネットワークを接続。
     * @param netId ネットワークID
     * @return 接続成功 true, 接続失敗 false
     */
    private boolean connect(int netId) {

        LogUtil.d(TAG, "connect:Start");
        LogUtil.d(TAG, "connect:netId:"+netId);

        boolean result = false;

        // WIFI取得
        WifiManager wi = this.getWifiManager();

        // ネットワークを無効に
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, every other saved network that is not already DISABLED is disabled
            // first, which keeps those networks from being chosen while netId is joined.
            LogUtil.d(TAG, "connect:Disable:Start");
            // 指定以外のネットワークをすべて無効にする
            List<WifiConfiguration> tempConfList = wi.getConfiguredNetworks();
            for (WifiConfiguration tempConf : tempConfList) {
                LogUtil.d(TAG, "connect:WifiConfiguration.SSID:"+tempConf.SSID);
                LogUtil.d(TAG, "connect:WifiConfiguration.networkId:"+tempConf.networkId);
                LogUtil.d(TAG, "connect:WifiConfiguration.status:"+tempConf.status);
                if (tempConf.networkId != netId &&
                        tempConf.status != WifiConfiguration.Status.DISABLED) {
                    wi.disableNetwork(tempConf.networkId);
                    LogUtil.d(TAG, "connect:WifiManager.disableNetwork(conf.networkId)");
                }
            }
            LogUtil.d(TAG, "connect:Disable:End");
        }

        // WIFIを有効にする
        result = wi.enableNetwork(netId, true);

        // The enableNetwork result only says whether the request was accepted. Its true argument
        // also asks the platform to disable the other networks. The actual connection is confirmed
        // later by connectNetwork's wait.
        LogUtil.d(TAG, "connect:WifiManager.enableNetwork(netId, true) = "+result);

        LogUtil.d(TAG, "connect:End");

        return result;
    }

    /**
     * WIFIネットワークを有効にします。
     */
    public void enableAllNetwork() {

        LogUtil.d(TAG, "enableAllNetwork:Start");

        // WIFI取得
        WifiManager wi = this.getWifiManager();

        // ネットワーク出力
        List<WifiConfiguration> tempConfList = wi.getConfiguredNetworks();

        // Each saved entry whose status is DISABLED is enabled again with false, so it becomes
        // eligible without forcing a switch away from the current network.
        for (WifiConfiguration tempConf : tempConfList) {
            LogUtil.d(TAG, "enableAllNetwork:WifiConfiguration.SSID:"+tempConf.SSID);
            LogUtil.d(TAG, "enableAllNetwork:WifiConfiguration.networkId:"+tempConf.networkId);
            LogUtil.d(TAG, "enableAllNetwork:WifiConfiguration.status:"+tempConf.status);
            if (tempConf.status == WifiConfiguration.Status.DISABLED) {
                wi.enableNetwork(tempConf.networkId, false);
                LogUtil.d(TAG, "enableAllNetwork:WifiManager.enableNetwork(conf.networkId, false)");
            }
        }

        LogUtil.d(TAG, "enableAllNetwork:End");
    }


    /**
     * レシーバの終了待ち処理を行います。
     * @param filter フィルタ
     * @param timeOut タイムアウト
     * @return 終了待ち処理成功 true, 処理復帰（タイムアウト等を含む）false
     */
    private boolean waitReceiver(@NonNull IntentFilter filter, long timeOut) {

        // 待ち状態
        mIsWaiting = true;
        // Callers must not run this on the main thread. The receiver is delivered there, so
        // sleeping on it would keep mIsWaiting set until the timeout.
        long time = timeOut;

        // レシーバ登録
        registerReceiver(filter);

        // 待ち処理
        while ((mIsWaiting && time >= 0) || mIsPaused) {
            // The loop runs while waiting with time not yet negative, or without limit while
            // mIsPaused is set. Example: a 20000 ms timeout allows 81 sleeps of 250 ms, as time
            // counts down from 20000 to 0 and then -250 ends it, about 20.25 s in all.
            try {
                Thread.sleep(WifiConnectManager.RECEIVER_WAIT_INTERVAL);
                time -= WifiConnectManager.RECEIVER_WAIT_INTERVAL;
            } catch (InterruptedException e) {
                // An interrupt ends the wait early. Because mIsWaiting is still true, the result
                // is false, the same as a timeout.
                break;
            }
        }

        // レシーバ解除
        unregisterReceiver();

        // 待ち処理終了
        if (mIsWaiting) {
            // 待ち終了フラグを下す
            mIsWaiting = false;
            // 戻り値:false
            return false;
        }
        // 戻り値:true
        return true;
    }


    /**
     * 設定済みネットワークの最大のWiFi優先度を取得します。
     * @return 優先度
     */
    private int getLastPriority() {
        // Starting at 0 means that with no saved networks, or with only negative priorities,
        // addNetwork gives the new entry priority 1.
        int priority = 0;
        List<WifiConfiguration> tempConfList = getWifiManager().getConfiguredNetworks();
        for (WifiConfiguration tempConf : tempConfList) {
            if (priority < tempConf.priority) {
                priority = tempConf.priority;
            }
        }
        return priority;
    }
}
