package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

public class ScanStartActivity
        extends Activity
        implements View.OnClickListener {

    /** Context */
    private final Context mContext = this;

    /**
     * The step a remote scan job has reached; None means no step yet.
     */
    private enum EXECUTE_LEVEL {
        None,
        GetJobSettableElements,
        RequestUISessionId,
        SetDeviceContextTrue,
        ExecuteJob
    }

    private enum EXECUTE_MODE {
        START,
        CANCEL,
        FINISH
    }

    /** PrinterDataManager */
    private PrinterDataManager mPrinterDataManager;

    /** Scanner Data */
    private PrinterData mScannerData = null;
    /**
     * -1 and an empty key mean no scanner is selected; getSccanerData_PreLoad keeps them and
     * mScannerData consistent.
     */
    private int mScannerIndex = -1;
    private String mScannerPrimaryKey = "";
    private String mScannerName = "";
    
    /** Scanner Data(NFC) */
    private PrinterData mNfcScannerData = null;
    private String mFtpServerStoreDir = null;
    
    /**
     * This starts true and is replaced by the profile setting whenever the scanner is reloaded
     * outside the NFC path.
     */
    private boolean isRemoteScanOn = true;
    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
    private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;
    
    private boolean isStartActivity = false;
    private boolean isNFCScan = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful preview closes this screen; for an NFC scan the whole task is removed.
        if (requestCode == 7777) {

            // 次画面からの戻り
            if (resultCode == RESULT_OK) {
            	if ( isNFCScan ) {
            		this.finishRemoveTask();

            	} else {
            		this.finish();
            	}
            } else {
            	// On any other result, the remote scan screen is rebuilt without reloading the
            	// scanner selection.
            	PrinterData data_ = this.getSelectedScannerData();
            	if ((data_ != null) && (data_.getIsCapableRemoteScan()) && (isRemoteScanOn)) {
                	this.getSccanerData_Load(false, false);
            	}
            }

        } else if (requestCode == 8002) {
            // The selection is read before and after reloading. If a scanner was selected before
            // and none is after, the NFC dialog opens with the no-check flag under 9895.
            PrinterData printerData = getSelectedScannerData();
        	this.getSccanerData(true, false);
            PrinterData printerData2 = getSelectedScannerData();
            if ((printerData != null) && printerData2 == null) {
                int regMode = NfcConnectionDialogActivity.
                    MENUSELECT_SCAN | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                Intent request = new Intent(this, NfcConnectionDialogActivity.class);
                request.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, regMode);
                this.startActivityForResult(request, 9895);
            }

        } else if (requestCode == 6001) {
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
            }

        } else if (requestCode == 6002) {
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
            }

        } else if (requestCode == 6003) {
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
            }

        } else if (requestCode == 6004) {
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
            }

        } else if (requestCode == 6005) {
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
            }

        } else if (requestCode == 6006) {
            // Only this result also refreshes which remote scan buttons are enabled.
            if (resultCode == RESULT_OK) {
                getSccanerData_RemoteScanStart_SummaryText();
                getSccanerData_RemoteScanStart_ButtonEnabled();
            }

        } else if (requestCode == 9500) {
        	
        	// Returning from Wi-Fi settings, the SSID goes on RemoteScanStart10 or ScanStart4. The
        	// same condition as in getSccanerData_Load picks the button, since each exists in only
        	// one layout.
        	PrinterData selectedScannerData = this.getSelectedScannerData();
        	
            // WiFi設定画面からの戻りは、現在のSSIDを表示用にセット
            WifiManager wifiManager = (WifiManager) this.
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ssidStr = Common.getSsid(wifiManager);

            // With no SSID, the text shows only whether Wi-Fi is connected.
            if ((ssidStr == null) || (ssidStr.length() == 0)) {
                if (Common.checkWifiConnect(wifiManager)) {
                    // 接続/非接続
                    if ((selectedScannerData != null) &&
                        (selectedScannerData.getIsCapableRemoteScan()) && (isRemoteScanOn)) {
                        // ﾘﾓｰﾄｽｷｬﾝのﾌﾟﾙﾀﾞｳﾝﾎﾞﾀﾝ
                        Button btn = (Button) findViewById(R.id.RemoteScanStart10);
                        if (btn != null) {
                            btn.setText(R.string.preview_print_ssid_connection);
                        }

                    } else {
                        Button btn = (Button) findViewById(R.id.ScanStart4);
                        if (btn != null) {
                            btn.setText(R.string.preview_print_ssid_connection);
                        }
                    }

                } else {
                    // 未設定/未接続
                    if ((selectedScannerData != null) &&
                        (selectedScannerData.getIsCapableRemoteScan()) && (isRemoteScanOn)) {
                        // ﾘﾓｰﾄｽｷｬﾝのﾌﾟﾙﾀﾞｳﾝﾎﾞﾀﾝ
                        Button btn = (Button) findViewById(R.id.RemoteScanStart10);
                        if (btn != null) {
                            btn.setText(R.string.preview_print_ssid_noconnection);
                        }

                    } else {
                        Button btn = (Button) findViewById(R.id.ScanStart4);
                        if (btn != null) {
                            btn.setText(R.string.preview_print_ssid_noconnection);
                        }
                    }
                }

            } else {
                if ((selectedScannerData != null) &&
                    (selectedScannerData.getIsCapableRemoteScan()) && (isRemoteScanOn)) {
                    // ﾘﾓｰﾄｽｷｬﾝのﾌﾟﾙﾀﾞｳﾝﾎﾞﾀﾝ
                    Button btn = (Button) findViewById(R.id.RemoteScanStart10);
                    if (btn != null) {
                        btn.setText(ssidStr);
                    }

                } else {
                    Button btn = (Button) findViewById(R.id.ScanStart4);
                    if (btn != null) {
                        btn.setText(ssidStr);
                    }
                }
            }

        } else if ((requestCode == 9899) ||
            (requestCode == 9895)) {
            // NFC接続ダイアログからの戻り
            if (resultCode == RESULT_OK) {

                // When the extra is absent, the result is treated as a selection of an existing
                // scanner.
                int returnType =
                        data.getIntExtra(
                                NfcConnectionDialogActivity.EXTRA_RETURNTYPE,
                                NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID);

                if (returnType == NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID) {
                    // NFC通信がキャンセルされ、既存プリンターを選択した場合

                    // 選択された機器情報を取得
                    mScannerPrimaryKey = data.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID);

                    // プリンターデータ管理の取得
                    SharedPreferences settings = getSharedPreferences(
                            "SharpdeskM",
                            Activity.MODE_PRIVATE);
                    PrinterDataManager printerDataManager = new PrinterDataManager(settings);

                    // 選択された機器を取得
                    mScannerIndex = printerDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);
                	// This relies on the dialog returning a key that is present in the include
                	// list.
                	mScannerData = (PrinterData) printerDataManager.
                        getInclude().get(mScannerIndex);

                	// NFC SCANNER DATA該当データなし
	                mNfcScannerData = null;

                } else {
                    // NFC通信ありの場合、転送されたPrinterDataから印刷対象PrinterDataを作成
                    PrinterData tmpData = ((ParcelablePrinterData)
                            data.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA)).
                            toPrinterData();

                	setSelectedScannerDataByNfc(tmpData);

                    // 一時データ用SharedPreferences取得
                    SharedPreferences settings = getSharedPreferences(
                            "SharpdeskM",
                            Activity.MODE_PRIVATE);

                    // NFCにより通信した内容をﾌﾟﾘﾝﾀｰﾃﾞｰﾀに登録する
                    PrinterDataManager printerDataManager = new PrinterDataManager(settings);
                    int index = printerDataManager.getPrinterIndexForKey(tmpData.getId());

                    // A result of -1 means the NFC scanner is not yet stored, so it is added.
                    // Otherwise only the IP address and capability flags are copied over, keeping
                    // the stored name, location and remarks.
                    if (index == -1) {
                        // DataBaseに登録
                        printerDataManager.add(settings, tmpData);

                    } else {
                        PrinterData setData = printerDataManager.getPrinterForIndex(index);

                        // DataBaseの内容を更新 IPアドレスを更新する、名前・場所・説明が空の場合"" にする
                        setData.setipAdd(tmpData.getipAdd());

                        // Null name, location and remarks are stored as "" so the updated record
                        // never holds null text fields.
                        if (setData.getName() == null) {
                            setData.setName("");
                        }
                        if (setData.getlocation() == null) {
                            setData.setlocation("");
                        }
                        if (setData.getremarks() == null) {
                            setData.setremarks("");
                        }

                        // リモートスキャン情報等の更新
                        setData.setisCapableRemoteScan(tmpData.getIsCapableRemoteScan());
                        setData.setremoteScanPort(tmpData.getremoteScanPort());
                        setData.setisNovaLight(tmpData.getIsNovaLight());
                        setData.setisNetScan(tmpData.getIsNetScan());
                        setData.setisPrintRelease(tmpData.getIsPrintRelease());
                        setData.setisPrintReleaseDataReceive(tmpData.getIsPrintReleaseDataReceive());
                        setData.setisAlwaysOn(tmpData.getIsAlwaysOn());

                        // update is given index + 1, while getPrinterForIndex above takes index as
                        // is; keep this offset matched to PrinterDataManager's numbering.
                        printerDataManager.update(settings, index + 1, setData);
                    }
                }

                // Only the 9895 path cancels the previous thread session before the state reset
                // below.
                if (requestCode == 9895) {
                    // 前回のスレッドセッションをキャンセル
                    cancelLastThreadSession();
                }

                // ﾌﾟﾛﾌｧｲﾙ:SetupScannerFromTerminalside
                SharedPreferences preferences = getSharedPreferences(
                        "SharpdeskM",
                        Activity.MODE_PRIVATE);
                ProfileData profile = new
                    ProfileData(preferences, getString(R.string.profilesearch1st));
                isRemoteScanOn = profile.getisSetupScannerFromTerminalside();

                // All job and polling state is reset before redrawing, so the newly chosen
                // scanner's remote scan starts from no completed step.
                jobExecuteLevel = EXECUTE_LEVEL.None;
                setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                originalSizeMode = EXECUTE_MODE.FINISH;
                jobPollingMode = EXECUTE_MODE.FINISH;

                this.getSccanerData_Load(false, false);

            } else {
                // Cancelling the dialog closes this screen only for 9899; a cancel on 9895, opened
                // from the 8002 return, leaves the screen as it is.
                if (requestCode != 9895) {
                    this.finish();
                }
            }
        }
    }

    /**
     * On Android 6.0 and later without storage permission, this only requests it and returns. The
     * preview is then started from onRequestPermissionsResult, so the three launch blocks there
     * and here must stay in step.
     */
    private void sendNextActivity() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android 6.0以上の場合にパーミッションチェック
            if (getApplicationContext().checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                this.requestStoragePermission();  //許可されてない場合、パーミッションリクエスト

            } else {
                SharedPreferences settings =
                    getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                ProfileData profileDataFirst =
                    new ProfileData(settings, getString(R.string.profilesearch1st));
                // The scanner is saved as selected only when auto-select is on, keyed by the
                // current SSID. With no regular scanner, the NFC selection is recorded instead.
                if (profileDataFirst.getisMfpAutoSelect()) {
                    PrinterDataManager printerDataManager = new PrinterDataManager(settings);
                    if (mScannerData != null) {
                        printerDataManager.setSelectedPrinter(settings,
                            mScannerData.getId(),
                            Common.getSsid((WifiManager) getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE)));
                    } else {
                        printerDataManager.setSelectedPrinterByOverNfc(settings,
                            Common.getSsid((WifiManager) getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE)));
                    }
                }
                // IntentでPreviewActivityを呼び出し
                Intent intent = new Intent(mContext, ScanPreviewPagerActivity.class);
                intent.setData(Uri.parse(mFtpServerStoreDir));
                isStartActivity = true;
                startActivityForResult(intent, 7777);
            }
        } else {
            SharedPreferences settings =
                getSharedPreferences("SharpdeskM", MODE_PRIVATE);
            ProfileData profileDataFirst =
                new ProfileData(settings, getString(R.string.profilesearch1st));
            if (profileDataFirst.getisMfpAutoSelect()) {
                PrinterDataManager printerDataManager = new PrinterDataManager(settings);
                if (mScannerData != null) {
                    printerDataManager.setSelectedPrinter(settings,
                        mScannerData.getId(),
                        Common.getSsid((WifiManager) getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE)));
                } else {
                    printerDataManager.setSelectedPrinterByOverNfc(settings,
                        Common.getSsid((WifiManager) getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE)));
                }
            }
            // IntentでPreviewActivityを呼び出し
            Intent intent = new Intent(mContext, ScanPreviewPagerActivity.class);
            intent.setData(Uri.parse(mFtpServerStoreDir));
            isStartActivity = true;
            startActivityForResult(intent, 7777);
        }
    }

    /**
     * The annotation only allows the call to compile; the runtime check still guards older
     * devices.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        //Android 6.0以上の場合にパーミッションリクエストダイアログを表示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 0 is the request code used in requestStoragePermission.
        if (requestCode == 0) {
            // An empty result, as when the request is interrupted, counts as a denial.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                //ユーザが許可を選択しなかった場合
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After a denial, a false rationale means asking again shows no dialog, so the
                    // app details settings are opened instead.
                    if (!shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 「今後、表示しない」にチェックされた場合
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                        settingsIntent.setData(uri);
                        startActivity(settingsIntent);
                    }
                }
            } else {
                //ユーザが許可を選択した場合
                SharedPreferences settings =
                    getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                ProfileData profileDataFirst =
                    new ProfileData(settings, getString(R.string.profilesearch1st));
                if (profileDataFirst.getisMfpAutoSelect()) {
                    PrinterDataManager printerDataManager = new PrinterDataManager(settings);
                    if (mScannerData != null) {
                        printerDataManager.setSelectedPrinter(settings,
                            mScannerData.getId(),
                            Common.getSsid((WifiManager) getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE)));
                    } else {
                        printerDataManager.setSelectedPrinterByOverNfc(settings,
                            Common.getSsid((WifiManager) getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE)));
                    }
                }
                // IntentでPreviewActivityを呼び出し
                Intent intent = new Intent(mContext, ScanPreviewPagerActivity.class);
                intent.setData(Uri.parse(mFtpServerStoreDir));
                isStartActivity = true;
                startActivityForResult(intent, 7777);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * スキャナー情報選択画面を表示
     * @param updateFlag 画面表示更新フラグ
     * @param backFlag   現在の設定情報に戻す
     */
    private void getSccanerData(boolean updateFlag, boolean backFlag) {

        SharedPreferences settings = getSharedPreferences(
                "SharpdeskM",
                Activity.MODE_PRIVATE);
        ProfileData profile = new ProfileData(settings, getString(R.string.profilesearch1st));

        boolean isNfc = false;
        boolean checkColorScan = false;

        // 設定情報読み込み
        isNfc = getSccanerData_PreLoad(backFlag);

        if (!isNfc) {
            // ﾌﾟﾛﾌｧｲﾙ Setting of Remote Scanner : Configure from terminal side
            isRemoteScanOn = profile.getisSetupScannerFromTerminalside();
        }

        // The running session is cancelled and polling reset only for a non-NFC refresh; an NFC
        // selection keeps its job state.
        if (updateFlag && (!isNfc)) {
            cancelLastThreadSession();
            setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
            setLastDevicePollingMode(EXECUTE_MODE.FINISH);
            originalSizeMode = EXECUTE_MODE.FINISH;
            jobPollingMode = EXECUTE_MODE.FINISH;
        }
        
        PrinterData data = this.getSelectedScannerData();
        // When restoring with no scanner left, true is passed on, which stops
        // getSccanerData_ScanStart from showing the no-scanner alert. Otherwise the alert follows
        // updateFlag: false shows it, true suppresses it.
        if (backFlag && data == null) {
            checkColorScan = true;
        } else {
            checkColorScan = updateFlag;
        }
        
        // 画面表示
        this.getSccanerData_Load(isNfc, checkColorScan);
    }

    /**
     * Scannerの設定情報読込
     */
    private boolean getSccanerData_PreLoad(boolean backFlag) {

        boolean getScannerFlag = false;
        SharedPreferences settings = getSharedPreferences(
                "SharpdeskM",
                Activity.MODE_PRIVATE);
        // 初期化
        mPrinterDataManager = new PrinterDataManager(settings);

        // NFCが有効ならNFCのﾌﾟﾘﾝﾀｰを優先
        boolean isNfcPrint = true;
        boolean isNfc = false;
        // When restoring without NFC data, the stored selection for the current SSID decides. If
        // it was made by NFC, the regular selection is cleared.
        if (backFlag && (mNfcScannerData == null)) {
            isNfcPrint = mPrinterDataManager.
                    getSelectedPrinterIsPrintByNfc(settings,
                    Common.getSsid((WifiManager) getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE)));

            if (isNfcPrint) {
                mScannerData = null;
                mScannerPrimaryKey = "";
                mScannerIndex = -1;
                isNfc = true;
            }
        } else if (mNfcScannerData != null) {
                mScannerData = null;
                mScannerPrimaryKey = "";
                mScannerIndex = -1;
                isNfc = true;
        }

        if (!isNfc) {

            // 保持しているキーのプリンターを確認
            if (!mScannerPrimaryKey.equals("")) {

                // プリンターがDataBaseに存在しているか検索
                mScannerIndex =
                    (mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey));

                // 存在しなかった場合(=-1)
                if (-1 == mScannerIndex) {
                    getScannerFlag = true;
                }
            } else {
                getScannerFlag = true;
            }

            // Preferenceから選択されたプリンターを取得
            if (getScannerFlag) {

                // 選択されたプリンターを取得
                PrinterData data =
                    mPrinterDataManager.getSelectedPrinter(settings,
                    Common.getSsid((WifiManager) getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE)));

                if (data != null) {
                    mScannerPrimaryKey = data.getId();

                } else {
                    mScannerPrimaryKey = "";
                }

                // プリンターがDataBaseに存在しているか検索
                if (!mScannerPrimaryKey.equals("")) {
                    mScannerIndex =
                        (mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey));

                } else {
                    mScannerIndex = -1;
                }
            }

            // Both lookup paths end here with -1 when nothing was found, and the key is cleared to
            // match the null data.
            if (mScannerIndex == -1) {
                // 初期化
                mScannerData = null;
                mScannerPrimaryKey = "";

            } else {
                // 選択されたプリンターのデータを取得
                mScannerData = mPrinterDataManager.getPrinterForIndexInclude(mScannerIndex);
            }
        }

        // With backFlag true this always returns false. Otherwise it returns true when
        // getScannerFlag stayed false: either the held key was found directly, or the NFC branch
        // skipped the lookup.
        return ((!backFlag) ? !getScannerFlag : false);
    }

    /**
     * スキャナ情報選択画面を描写
     */
    private void getSccanerData_Load(boolean isNfc, boolean backFlag) {

        PrinterData data = this.getSelectedScannerData();

        // In effect the remote scan layout is used only when a scanner is selected, can do remote
        // scan, and remote scan is switched on.
        if ((data == null) || (!data.getIsCapableRemoteScan()) ||
            ((data != null) && (data.getIsCapableRemoteScan()) && (!isRemoteScanOn))) {
            // ﾘﾓｰﾄｽｷｬﾝ機能が無 or ﾘﾓｰﾄｽｷｬﾝOFFの設定 の場合
            jobExecuteLevel = EXECUTE_LEVEL.None;
            getSccanerData_ScanStart(backFlag);

        } else {
            // ﾘﾓｰﾄｽｷｬﾝ用の画面
            if (!isNfc) {
                jobExecuteLevel = EXECUTE_LEVEL.None;
            }
            getSccanerData_RemoteScanStart(isNfc, backFlag);
        }
    }

    /**
     * スキャン開始画面表示
     * スキャン機能
     */
    private void getSccanerData_ScanStart(boolean backFlag) {

        // 画面表示
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each redraw replaces the whole content view, so listeners and enabled states are set
        // again afterwards.
        View layout = inflater.inflate(R.layout.scanstart, null, false);
        this.setContentView(layout);

        // タイトル設定
        this.setTitle(getString(R.string.scan_title));

        // With no scanner, the name is two quote characters; otherwise the name is wrapped in
        // quotes for the start_scan format.
        mScannerName = "\"\"";
        // 選択中のスキャナーを取得
        PrinterData data = this.getSelectedScannerData();
        if (data != null) {
            mScannerName =
                "\"" + data.getnameWithoutPrefix() + "\"";
            String startScan = String.format(getString(R.string.start_scan), mScannerName);
            this.setTitle(startScan);

        } else {
            this.setTitle(getText(R.string.scanstart_item4));
            // The no-scanner alert appears only when backFlag is false.
            if (!backFlag) {
                Common.showSimpleAlertDialog(R.string.MSG_NO_SCANNER, this);
            }
        }

        // ボタン初期化
        getSccanerData_ScanStart_Button();

        // With no scanner, net scan counts as supported, so the preview button keeps the disabled
        // state set just above.
        boolean isNetScan = true;
        if (data != null) {
            isNetScan = data.getIsNetScan();
        }
        if (!isNetScan) {
        	Button btnScanStart = (Button)findViewById(R.id.ScanStart1);
        	if (btnScanStart != null) {
        		btnScanStart.setEnabled(false);
        		btnScanStart.setText(R.string.button_scan_not_supported);
        		btnScanStart.setTextColor(Color.WHITE);
        		this.setTitle(R.string.button_scan_not_supported);
        	}
        }
        
        // This must run after getSccanerData_ScanStart_Button, which has just enabled the selector
        // views this hides.
        if ( isNFCScan ) {
        	this.setScanStart_Button_NFCScan();
        }

    }

	private void setScanStart_Button_NFCScan() {
        // スキャナー選択ボタン
        View objSelectName = findViewById(R.id.ScanStart2);
        if (objSelectName != null) {
        	objSelectName.setVisibility(View.GONE);
        }

        // スキャナー選択ボタンの脇のテキスト
        objSelectName = findViewById(R.id.txtScannerName);
        if (objSelectName != null) {
        	objSelectName.setVisibility(View.GONE);
        }
	}
	
    /**
     * スキャン開始画面表示
     * ボタン設定
     */
    private void getSccanerData_ScanStart_Button() {

        // プレビューボタン
        View objAccept = findViewById(R.id.ScanStart1);
        if (objAccept != null) {
            objAccept.setOnClickListener(this);
        }

        // スキャナー選択ボタン
        View objSelectName = findViewById(R.id.ScanStart2);
        if (objSelectName != null) {
            objSelectName.setOnClickListener(this);
        }

        // スキャナー選択時のみ有効なボタン
        View objScanStart3 = findViewById(R.id.ScanStart3);
        if (objScanStart3 != null) {
            objScanStart3.setOnClickListener(this);
        }

        // WiFi設定ボタン
        View objWifi = findViewById(R.id.ScanStart4);
        if (objWifi != null) {
            objWifi.setOnClickListener(this);
        }

        // スキャナー選択ボタンの脇のテキスト
        View objScannerNameText = findViewById(R.id.txtScannerName);
        View objRemoteScanMode = findViewById(R.id.fraRemoteScanMode);

        boolean isExists = false;
        boolean isRemoteScan = false;
        PrinterData data = this.getSelectedScannerData();
        if (data != null) {
            isExists = true;
            isRemoteScan = data.getIsCapableRemoteScan();
        }

        if (isExists) {
            // プレビューボタンを有効化
            if (objAccept != null) {
                objAccept.setEnabled(true);
            }

            if (objSelectName != null) {
                objSelectName.setEnabled(true);

                // スキャナー名を表示
                ((Button) objSelectName).setText("\"" + data.getnameWithoutPrefix() + "\"");
            }

            if (objScannerNameText != null) {
                objScannerNameText.setEnabled(true);
            }

            if (objScanStart3 != null) {
                objScanStart3.setEnabled(true);
            }

            if (objRemoteScanMode != null) {
                if (isRemoteScan) {
                    objRemoteScanMode.setVisibility(View.VISIBLE);
                } else {
                    objRemoteScanMode.setVisibility(View.GONE);
                }
            }
        } else {

            // 機器情報がない場合の表示
            if (objAccept != null) {
                objAccept.setEnabled(false);
            }

            // With no scanner, the selector stays enabled so one can be chosen, while preview and
            // ScanStart3 are disabled.
            if (objSelectName != null) {
                objSelectName.setEnabled(true);
                ((Button) objSelectName).setText("");
            }

            if (objScannerNameText != null) {
                objScannerNameText.setEnabled(true);
            }

            if (objScanStart3 != null) {
                objScanStart3.setEnabled(false);
            }

            if (objRemoteScanMode != null) {
                objRemoteScanMode.setVisibility(View.GONE);
            }
        }

        if (objWifi != null) {
            objWifi.setEnabled(true);

            WifiManager wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
            String ssidStr = Common.getSsid(wifiManager);

            if ((ssidStr == null) || (ssidStr.length() == 0)) {
                if (Common.checkWifiConnect(wifiManager)) {
                    // 接続/非接続
                    ((Button) objWifi).setText(R.string.preview_print_ssid_connection);
                } else {
                    // 未設定/未接続
                    ((Button) objWifi).setText(R.string.preview_print_ssid_noconnection);
                }
            } else {
                ((Button) objWifi).setText(ssidStr);
            }
        }
    }

    /**
     * リモートスキャン開始画面表示
     * リモートスキャン機能
     */
    private void getSccanerData_RemoteScanStart(boolean isNfc, boolean backFlag) {

        // 画面表示
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.remotescanstart2, null, false);
        this.setContentView(layout);

        // メインパネルの設定
        this.setTitle(getString(R.string.scan_title));

        // プレビューボタン
        View objButton = findViewById(R.id.RemoteScanStart1);
        if (objButton != null) {
            objButton.setOnClickListener(this);
        }

        // 画面タイトル
        PrinterData data = this.getSelectedScannerData();
        // Only reached from getSccanerData_Load after its non-null check, so data is set here.
        mScannerName = "\"" + data.getnameWithoutPrefix() + "\"";
        String startScan = String.format(getString(R.string.start_scan), mScannerName);
        this.setTitle(startScan);

        // スキャナー選択ボタン
        View btnSelectName = findViewById(R.id.RemoteScanStart2);
        if (btnSelectName != null) {
            btnSelectName.setOnClickListener(this);

            // スキャナー名を表示
            ((Button) btnSelectName).setText("\"" + data.getnameWithoutPrefix() + "\"");

            btnSelectName.setEnabled(true);
        }

        // リモートスキャンボタン
        btnSelectName = findViewById(R.id.RemoteScanStart9);
        if (btnSelectName != null) {
            btnSelectName.setOnClickListener(this);
            btnSelectName.setEnabled(true);
        }

        View wfBtn = findViewById(R.id.RemoteScanStart10);
        if (wfBtn != null) {
            // WiFi設定ボタン
            wfBtn.setOnClickListener(this);
            wfBtn.setEnabled(true);

            WifiManager wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
            String ssidStr = Common.getSsid(wifiManager);
            if ((ssidStr == null) || (ssidStr.length() == 0)) {
                if (Common.checkWifiConnect(wifiManager)) {
                    // 接続/非接続
                    ((Button) wfBtn).setText(R.string.preview_print_ssid_connection);
                } else {
                    // 未設定/未接続
                    ((Button) wfBtn).setText(R.string.preview_print_ssid_noconnection);
                }
            } else {
                ((Button) wfBtn).setText(ssidStr);
            }
        }

        if ( isNFCScan ) {
        	this.setRemoteScanStart_Button_NFCScan();
        }
        
        // The non-NFC path always refetches the job settable elements behind a wait dialog. The
        // NFC path only redraws, and only if a job step was already reached.
        if (!isNfc) {
            showWaitProgressDialog();
            doGetJobSettableElements(backFlag);
        } else {
            if (jobExecuteLevel != EXECUTE_LEVEL.None) {
                this.getSccanerData_RemoteScanStart_SummaryText();
                this.getSccanerData_RemoteScanStart_Button();
            }
        }
    }

	private void setRemoteScanStart_Button_NFCScan() {
	    // スキャナー選択ボタン
        View btnSelectName = findViewById(R.id.RemoteScanStart2);
        if (btnSelectName != null) {
        	btnSelectName.setVisibility(View.GONE);
        }

	    // スキャナー選択ボタンの脇のテキスト
        View view = findViewById(R.id.txtScannerName);
        if (view != null) {
        	view.setVisibility(View.GONE);
        }
	}
}
