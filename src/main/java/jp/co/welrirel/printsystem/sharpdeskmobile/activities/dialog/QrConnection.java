/*
 * Reads a QR code through a camera view in an NfcConnectionDialogActivity, parses its body as a
 * Wi-Fi printing payload, joins the described network and queries the printer at the payload's IP
 * address, then hands the outcome to a QrConnectionResult listener. setReferenceActivity must be
 * called before openWithActivity, because the camera lookup and every later step read the activity
 * through mActivity. closeCamera unregisters the three camera listeners so that reopening does not
 * stack them. A decoded code builds a QrConnectionResultData, and its updatePrinterInfo runs on
 * the SDMProgressDialog background task. The result is delivered from the dialog's finish
 * callback, while mIsWifiConnect and the static NFC deny flag stay set from the read until that
 * delivery.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.HashMap;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.QrReadCameraView;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiJsonParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.util.WifiJsonUtil;

/**
 * QRコードを読み取ってWi-Fi接続とプリンタ情報の取得を行うクラス
 *
 */
public class QrConnection {

    // ログ用タグ
    private final static String TAG = "QrConnection";

    // 参照元のActivity
    private WeakReference<NfcConnectionDialogActivity> mActivity;
    // 結果を返却するためのリスナー
    private WeakReference<QrConnectionResult> mResultResponder;

    /**
     * Set only by openWithActivity while the activity is still reachable; closeCamera dereferences
     * it, so a successful open has to come first.
     */
    private QrReadCameraView mCameraView;

    /** Wi-Fi接続が完了したかを保持するフラグ */
    private boolean mIsWifiConnect = false;

    /** 完了ダイアログを表示しない場合に使用するフラグ **/
    private boolean mIsNoCheckDialog;

    /**
     * クローズ。カメラを閉じて、リスナーも解除
     */
    public void closeCamera() {
        // Hiding the surface is what makes isCameraActive report false afterwards; the listener
        // removal and pause below run even when the activity is gone.
        Activity _activity = mActivity.get();
        if(_activity != null) {
            ((SurfaceView)_activity.findViewById(R.id.dialogDisplayCamera)).setVisibility(View.INVISIBLE);
        }

        // Listenerの解除
        // ※こうしないと、Dialogを開くたびにListenerを登録し続けることになる
        mCameraView.removeOnCameraReadyListener();
        mCameraView.removeOnQRCodeReadListener();
        mCameraView.removeOnCameraRotateListener();

        // 一時停止
        mCameraView.pause();
    }

    /**
     * DialogActivityを使用する場合の入口
     */
    public void openWithActivity(QrConnectionResult qrConnectionResult){
        // Listener登録
        mResultResponder = new WeakReference<>(qrConnectionResult);

        // If the activity has already been collected, nothing is set up and mCameraView keeps its
        // earlier value, though the responder above has already been replaced.
        Activity _activity = mActivity.get();
        if (_activity != null) {
            mCameraView = (QrReadCameraView) _activity.findViewById(R.id.dialogDisplayCamera);
            mCameraView.setActivity(_activity);

            // Stretch the preview to fill its parent in both directions before it is made visible.
            ViewGroup.LayoutParams param = mCameraView.getLayoutParams();
            param.width = ViewGroup.LayoutParams.MATCH_PARENT;
            param.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mCameraView.setLayoutParams(param);

            // Camera ready leads to readQRCode, each decoded text goes to mCameraView_QRCodeRead,
            // and a rotation is forwarded to the activity's onRotateByCamera.
            mCameraView.setOnCameraReadyListener(new QrReadCameraView.OnCameraReadyListener() {
                public void onCameraReady() {
                    mCameraView_CameraReady();
                }
            });
            mCameraView.setOnQRCodeReadListener(new QrReadCameraView.OnQRCodeReadListener() {
                @Override
                public void onQRCodeRead(String text) {
                    mCameraView_QRCodeRead(text);
                }
            });
            mCameraView.setOnCameraRotateListener(new QrReadCameraView.OnCameraRotateListener() {
                @Override
                public void onCameraRotate() {
                    // The activity is looked up again on every rotation, since the weak reference
                    // may have been cleared since the listener was set.
                    NfcConnectionDialogActivity _activity = mActivity.get();
                    if(_activity != null) {
                        _activity.onRotateByCamera();
                    }
                }
            });

            // カメラの動作開始
            mCameraView.setVisibility(View.VISIBLE);
            // Visibility and resume come after all three listeners are registered; isCameraActive
            // keys off this VISIBLE state.
            mCameraView.resume();
        }
    }

    /**
     * カメラが呼び出されているかを判断する
     */
    public boolean isCameraActive() {
        // Looks the view up by id instead of using mCameraView, so it gives false when the
        // activity is gone or the view is absent. Otherwise it reflects the visibility that
        // openWithActivity sets to VISIBLE and closeCamera sets to INVISIBLE.
        boolean _isOpened = false;

        Activity _activity = mActivity.get();
        if(_activity != null) {
            SurfaceView _cameraView = (SurfaceView)_activity.findViewById(R.id.dialogDisplayCamera);
            if(_cameraView != null) {
                if(_cameraView.getVisibility() == View.VISIBLE) {
                    _isOpened = true;
                }
            }
        }
        return _isOpened;
    }

    /**
     * DialogActivityから本クラスをコールする際の入口
     *
     * @param activity
     */
    public void setReferenceActivity(NfcConnectionDialogActivity activity){
        // Held weakly so this helper does not keep a finished dialog activity alive; every entry
        // point reads it, so it must be set first.
        mActivity = new WeakReference<NfcConnectionDialogActivity>(activity);
    }

    /**
     * QRコードリーダーを起動する
     */
    private void mCameraView_CameraReady() {
        // Decoding starts only once the camera reports ready; decoded text then arrives through
        // the listener set in openWithActivity.
        mCameraView.readQRCode();
    }

    private void mCameraView_QRCodeRead(String body){
        // A collected listener leaves nowhere to deliver the result, and a set mIsWifiConnect
        // means an earlier code is still being processed, so later decoded frames are dropped.
        if (mResultResponder.get() == null) {
            return;
        } else if (mIsWifiConnect) {
            // 既にWi-Fi接続が開始されている場合は、以降の処理を行わない
            return;
        }
        // 閉じる前にWi-Fi接続処理を行う
        mIsWifiConnect = true;

        // Remember the prior NFC state so that only a deny set here is undone. For example, false
        // becomes true now and is reset to false on delivery, while an already true value is left
        // true.
        final boolean _setDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
        // NFCのアクセス可を不可に変更
        if (!_setDenyNfc) {
            NFCAcceptedDialogActivity.setDenyNfc(true);
        }

        // Parsing runs here on the UI thread; for an unreadable payload the constructor leaves
        // mMessage set and mIpAddress null.
        final QrConnectionResultData _data = new QrConnectionResultData(body, mActivity.get());

        // Progressを出すメッセージ
        String _message = mActivity.get().getString(R.string.MSG_WAITING);
        // The progress text is the waiting message, a line about turning Wi-Fi on only when it is
        // currently off, and always a line about changing the network.
        WifiManager _wifiManager = (WifiManager) mActivity.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!_wifiManager.isWifiEnabled()) {
            _message += "\n" + mActivity.get().getString(R.string.waiting_message_turn_on_wifi);
        }
        _message += "\n" + mActivity.get().getString(R.string.waiting_message_change_network);
        HashMap<String, String> _params = new HashMap<String, String>();
        // Passed under the "message" key, which SDMProgressDialog reads in place of its default
        // waiting text.
        _params.put("message", _message);

        SDMProgressDialog.openDialog(mActivity.get(), _params, new SDMProgressDialog.Process() {
            @Override
            public boolean doTask(SDMProgressDialog.Tool tool) {
                // Runs on the progress dialog's background thread; the boolean returned is ignored
                // by the finish path, which checks isSuccess instead.
                _data.updatePrinterInfo() ;
                return true;
            }

            @Override
            public void taskFinished(SDMProgressDialog.Tool tool) {
                // Runs after the progress dialog is dismissed. Success with the no-check flag
                // delivers at once; every other case, including failure with the flag set, shows a
                // message first and delivers on OK.
                if (_data.isSuccess() && mIsNoCheckDialog) {
                    // 完了ダイアログを表示しない場合に呼び出し
                    mResultResponder.get().onQrConnected(_data);
                    mIsWifiConnect = false;
                    // NFCのアクセス可を元に戻す
                    if (!_setDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                    return;
                }
                // Client側でメッセージを表示させる
                String _message = _data.getMessage();
                if(_message == null) {
                    // A null message means success, so the generic completion text is shown.
                    _message = mActivity.get().getString(R.string.preview_connect_completed_message);
                }
                tool.messageDialog(_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Delivery and the flag resets wait for OK, so a new code cannot start a
                        // second connection while the message is on screen.
                        mResultResponder.get().onQrConnected(_data);

                        mIsWifiConnect = false;
                        // NFCのアクセス可を元に戻す
                        if (!_setDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * 完了ダイアログを表示しない場合のフラグをセットする
     * 
     * @param isNoCheckDialog
     *            true:完了ダイアログを表示しない false:表示する
     */
    public void setNoCheckDialog(boolean isNoCheckDialog) {
        // Read in taskFinished when the progress dialog closes, so a change during a connection
        // affects that connection's delivery path.
        this.mIsNoCheckDialog = isNoCheckDialog;
    }

    /**
     * 完了ダイアログを表示しないフラグを返す
     * 
     * @return true:完了ダイアログを表示しない false:表示する
     */
    public boolean isNoCheckDialog() {
        return mIsNoCheckDialog;
    }

    /**
     * カメラの向きが変更されたことを通知するリスナー
     */
    public interface CameraOrientationListener {

        /**
         * カメラの向きが変更された際にCallbackされる
         *
         * @param cameraRotation
         *            カメラの向き
         */
        public abstract void onUpdateOrientation(int cameraRotation);
    }

    /**
     * Holds the parsed payload and the outcome of one connection attempt; as an inner class it
     * also uses the outer TAG.
     */
    public class QrConnectionResultData {
        private WeakReference<Context> mContext;
        /**
         * Stays null when the payload fails to parse, which makes updatePrinterInfo skip every
         * network step.
         */
        private String mIpAddress;
        private ParcelablePrinterData mParcelablePrinterData;
        /**
         * Null means no error so far; the failing step writes user-facing text, and success is
         * derived from this being null.
         */
        private String mMessage = null;
        private WifiJsonParameter mWifiJsonParameter = null;
        private boolean mIsSuccess = false;
        /**
         * Copied onto the printer data only after a successful query.
         */
        private boolean mIsAlwaysOn;

        public QrConnectionResultData(String body, Context c) {
            mContext = new WeakReference<>(c);
            // The context is stored before parsing because the error texts are read from it.
            getInformationFromQRBody(body);
        }

        /**
         * With an IP, it joins Wi-Fi, waits one second, queries the printer with auto switching
         * forced on, then restores the switch. Without an IP the steps are skipped and success
         * depends only on whether parsing set mMessage.
         */
        public void updatePrinterInfo() {
            if (mIpAddress != null) {
                if (!connectWiFiProcess(mWifiJsonParameter)) {
                    mIsSuccess = false;
                    return;
                }

                // Pause after connecting before contacting the printer; an interrupt only cuts the
                // pause short.
                try {
                    // 1秒スリープ
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                // 取得中はネットワーク自動切換を有効にする
                boolean _beOnAutoSwitchDefaultNetwork = false;
                NetworkManager _networkManager = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _networkManager = NetworkManager.getInstance();
                    // The prior setting is kept so that the finally block turns auto switching
                    // back off only when this code turned it on.
                    _beOnAutoSwitchDefaultNetwork = _networkManager.isAutoSwitchDefaultNetwork();
                    if (!_beOnAutoSwitchDefaultNetwork) {
                        _networkManager.setAutoSwitchDefaultNetwork(true);
                    }
                }
                // The restore sits in finally so it runs whatever happens during the query.
                try {
                    // プリンタ情報の取得
                    mParcelablePrinterData = getParcelablePrinterData(mIpAddress);
                }finally{
                    // 戻す
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (!_beOnAutoSwitchDefaultNetwork) {
                            _networkManager.setAutoSwitchDefaultNetwork(false);
                        }
                    }
                }

                // Null printer data covers an unresolvable address, an empty address list, or any
                // exception caught during the query.
                if (mParcelablePrinterData == null) {
                    //エラー処理
                    mMessage = mContext.get().getString(R.string.alert_message_failed_get_mfpinfo);
                    mMessage += "\n";
                    mMessage += mContext.get().getString(R.string.alert_add_message_failed_by_payload);
                    mIsSuccess = false;
                    return;
                }
                mParcelablePrinterData.setIsAlwaysOn(mIsAlwaysOn);
            }
            // Message == nullの時だけに成功とする
            mIsSuccess = mMessage != null ? false : true;
        }

        /**
         * Returns false with mMessage set when Wi-Fi cannot be enabled or connectNetwork reports
         * one of three failure codes; any other result counts as connected. Exceptions are logged
         * and rethrown, and postTerminate runs on every exit once the manager exists.
         */
        private boolean connectWiFiProcess(WifiJsonParameter parameter) {
            LogUtil.d(TAG, "connectWiFiProcess:Start");
            LogUtil.d(TAG, "connectWiFiProcess:Parameter.SSID:" + parameter.getWifiParameter().getSsid());
            LogUtil.d(TAG, "connectWiFiProcess:Parameter.Password:****");
            LogUtil.d(TAG, "connectWiFiProcess:Parameter.AuthType:" + parameter.getWifiParameter().getAuthType());

            WifiConnectManager wm = null;
            try {
                wm = new WifiConnectManager(mContext.get());
                // Wi-Fi設定が有効化済みかを取得
                boolean isEnabled = wm.isEnabled();
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.isEnabled:" + isEnabled);

                // Wi-Fi設定が無効の場合は、有効化
                if (!isEnabled) {
                    LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.setEnabledTrue:Start");
                    boolean isEnabledTrue = wm.setEnabledTrue();
                    LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.setEnabledTrue:End:" + isEnabledTrue);

                    // Wi-Fi設定の有効化に失敗した場合終了
                    if (!isEnabledTrue) {
                        mMessage = mContext.get().getString(R.string.alert_message_failed_turn_on_wifi);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        return false;
                    }
                }

                // 認証方式指定の場合
                String param_auth = parameter.getWifiParameter().getAuthType();
                // WPA and WPA2 map to 2, WEP to 1, and NONE (open) and any other auth type to 0.
                int auth = WifiConnectManager.SEC_MODE_NONE;
                switch (param_auth) {
                    case "WPA":
                    case "WPA2":
                        auth = WifiConnectManager.SEC_MODE_WPA;
                        break;
                    case "WEP":
                        auth = WifiConnectManager.SEC_MODE_WEP;
                        break;
                    default:
                        auth = WifiConnectManager.SEC_MODE_NONE;
                        break;
                }

                // ネットワーク接続
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.connectNetwork:Start");
                // The result is matched against the three failure constants below; any other value
                // falls through to success.
                int connectResult = wm.connectNetwork(
                    parameter.getWifiParameter().getSsid(),
                    parameter.getWifiParameter().getPassword(),
                    auth);
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.connectNetwork:End:" + connectResult);

                // 接続の処理結果によって処理を決定する
                switch (connectResult) {
                    case WifiConnectManager.CONNECT_RESULT_ADD_SETTING_FAILURE:
                        mMessage = mContext.get().getString(R.string.alert_message_failed_add_networksetting);
                        // Add-setting and connect failures append the payload hint line, while a
                        // disconnect failure does not.
                        mMessage += "\n";
                        mMessage += mContext.get().getString(R.string.alert_add_message_failed_by_payload);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        return false;
                    case WifiConnectManager.CONNECT_RESULT_CONNECT_FAILURE:
                        mMessage = mContext.get().getString(R.string.alert_message_failed_connect_network);
                        mMessage += "\n";
                        mMessage += mContext.get().getString(R.string.alert_add_message_failed_by_payload);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        return false;
                    case WifiConnectManager.CONNECT_RESULT_DISCONNECT_FAILURE:
                        mMessage = mContext.get().getString(R.string.alert_message_failed_disconnect_network);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        return false;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtil.outputStackTrace(TAG, e);
                // Rethrown after logging, so the exception reaches updatePrinterInfo; the finally
                // block still releases the manager.
                throw e;
            } finally {
                if (wm != null) {
                    LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.postTerminate");
                    // 後処理
                    wm.postTerminate();
                }
            }
            LogUtil.d(TAG, "connectWiFiProcess:End Success");
            return true;
        }

        /**
         * IPアドレスからプリンタ情報を取得する
         */
        private ParcelablePrinterData getParcelablePrinterData(String ipAddress) {
            // Resolves the address text, builds a profile from the app's private preferences and a
            // profile string resource, and asks GetMibManager about the first resolved address
            // only; any exception is logged and yields null.
            ParcelablePrinterData result = null;
            try {
                InetAddress[] addrs = InetAddress.getAllByName(ipAddress);
                if(addrs == null || addrs.length == 0){
                    return null;
                }

                //SharedPrefenceの取得
                SharedPreferences pre = mContext.get().getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                ProfileData profileData = new ProfileData(pre, mContext.get().getString(R.string.profilesearch1st));
                GetMibManager getMibManager = new GetMibManager();

                //最初の1つの情報を取得する
                result = getMibManager.getMib(addrs[0], profileData, mContext.get().getString(R.string.lang));
            } catch (Exception e) {
                Log.e("QR", "getParcelablePrinterData() fail", e);
            }
            return result;
        }

        /**
         * A parse failure and a payload error message each set a different user text and leave
         * mIpAddress null. Otherwise always-on is true unless AP info is "SELF" and always-AP is
         * "NO"; for example, SELF with YES stays true.
         */
        private void getInformationFromQRBody(String body){
            Log.d("QR", "getInformationFromQRBody");

            // jsonパーサーで各種情報を取得
            mWifiJsonParameter = WifiJsonUtil.parse(body);
            // Wi-Fi印刷のペイロードではない場合は失敗扱いにする
            if (mWifiJsonParameter == null) {
                mMessage = mContext.get().getString(R.string.alert_message_invalid_qrpayload);
                return;
            } else if (mWifiJsonParameter.getErrorMessage().length() > 0) {
                mMessage = mContext.get().getString(R.string.alert_add_message_failed_by_payload);
                return;
            }
            String _apInfo = mWifiJsonParameter.getWifiParameter().getApInfo();
            String _alwaysAp = mWifiJsonParameter.getWifiParameter().getAlwaysAp();
            mIpAddress = mWifiJsonParameter.getMfpParameter().getIpAddress();
            mIsAlwaysOn = true;
            if ("SELF".equals(_apInfo) && "NO".equals(_alwaysAp)) {
                mIsAlwaysOn = false;
            }
        }

        /**
         * Meaningful only after updatePrinterInfo has run; until then it is false.
         */
        public boolean isSuccess() {
            return mIsSuccess;
        }

        public String getIpAddress() {
            return mIpAddress;
        }

        public ParcelablePrinterData getParcelablePrinterData() {
            return mParcelablePrinterData;
        }

        /**
         * Null on success; otherwise this is the text shown to the user in the result dialog.
         */
        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * 結果を返却するためのリスナー
     */
    public interface QrConnectionResult {
        /**
         * Receives the result on the UI thread, either right after the progress dialog closes or
         * after the user presses OK on the message.
         */
        void onQrConnected(QrConnectionResultData data);
    }
}
