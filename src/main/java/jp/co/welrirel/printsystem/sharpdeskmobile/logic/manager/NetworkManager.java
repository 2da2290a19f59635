/*
 * Keeps one process-wide callback that asks the system for an unrestricted Wi-Fi network and
 * remembers the network the system reports. requestNetwork registers it at most once until
 * unregisterNetworkCallback removes it, and onAvailable and onLost update the stored network. With
 * auto switching on, each update also binds or unbinds the process through
 * setProcessDefaultNetwork.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

/**
 * ネットワーク接続を制御するクラス<br>
 * 多重登録防止をするシングルクラス<br>
 * Request処理を共通化する<br>
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkManager extends ConnectivityManager.NetworkCallback {

    // シングルトン
    private static NetworkManager instance = null;

    // ネットワーク
    private Network mNetwork = null;

    // ネットワーク接続要求登録時に立つフラグ、登録解除時に落ちる
    private boolean mIsRegistNetwork = false;

    // デフォルトネットワークに勝手に設定させる場合はtrue
    private boolean mIsAutoSwitchDefaultNetwork = false;

    /**
     * <p>コンストラクタ</p>
     */
    private NetworkManager() {
        // no-op
    }

    /**
     * <p>NetworkManagerクラスのインスタンスを返す</p>
     * @return NetworkManagerクラスのインスタンス
     */
    public static NetworkManager getInstance() {
        // A single shared instance is what lets mIsRegistNetwork stop a second registration of the
        // same callback.
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        mNetwork = network;
        if(mIsAutoSwitchDefaultNetwork) {
            ConnectivityManager.setProcessDefaultNetwork(mNetwork);
        }
        Log.d("NetworkManager", "onAvailable " + network.toString());
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        // The stored network is cleared whichever network is reported lost.
        mNetwork = null;
        if(mIsAutoSwitchDefaultNetwork) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        Log.d("NetworkManager", "onLost " + network.toString());
    }

    /**
     * ネットワーク接続が通知された場合のインスタンスを返す
     *
     * @return 通知されていない場合はNull
     */
    public Network getNetwork() {
        return mNetwork;
    }

    /**
     * ネットワーク接続要求をした場合に、trueになる
     *
     * @return ネットワーク接続要求されている場合はtrue
     */
    public boolean isRegistNetwork() {
        return mIsRegistNetwork;
    }

    public boolean isAutoSwitchDefaultNetwork() {
        return mIsAutoSwitchDefaultNetwork;
    }

    public void setAutoSwitchDefaultNetwork(boolean isAutoSwitchDefaultNetwork) {
        // Acts only when the value changes. Turning it on binds the process to the stored network,
        // which unbinds it if none has been reported yet; turning it off unbinds.
        if(mIsAutoSwitchDefaultNetwork != isAutoSwitchDefaultNetwork) {

            mIsAutoSwitchDefaultNetwork = isAutoSwitchDefaultNetwork;

            if(mIsAutoSwitchDefaultNetwork) {
                ConnectivityManager.setProcessDefaultNetwork(mNetwork);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
    }

    /**
     * <p>Wi-Fiネットワーク接続要求処理</p>
     * ・既に接続要求済みの場合は何も処理しない
     * ・ConnectivityManagerからネットワーク接続要求を行う
     * @param cm Wi-Fiネットワーク接続要求用クラスのインスタンス
     */
    public void requestNetwork(ConnectivityManager cm) {
        // 既にネットワーク接続要求している場合は何もしない
        if(mIsRegistNetwork) {
            return;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        try {
            // The flag is set only if the request returns normally, so after a failed request a
            // later call tries again.
            cm.requestNetwork(builder.build(), this);
            mIsRegistNetwork = true;
        } catch (Exception e) {
            // no-op
        }
        Log.d("NetworkManager", "requestNetwork");
    }

    /**
     * <p>Wi-Fiネットワーク接続要求解除処理</p>
     * ・接続要求をしていない場合は、何もしない
     * ・ConnectivityManagerへ解除要求する
     * @param cm Wi-Fiネットワーク接続要求用クラスのインスタンス
     */
    public void unregisterNetworkCallback(ConnectivityManager cm) {
        // 接続要求をしていない場合は解除しない
        if(!mIsRegistNetwork) {
            return;
        }
        cm.unregisterNetworkCallback(this);
        mIsRegistNetwork = false;
        // Cleared so that getNetwork returns null until a new request delivers onAvailable.
        mNetwork = null;
        Log.d("NetworkManager", "unregisterNetworkCallback");
    }
}
