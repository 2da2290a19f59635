/*
 * Runs the app's top menu screen, where six buttons open the scan, print, mail-send, application,
 * file and settings screens, and the options menu opens version info, a help link or a
 * message-resource browser. Each tap stores its button in viewId and then passes through
 * permission and location gates. When a gate has to ask the user, the launch resumes later in
 * onRequestPermissionsResult, onActivityResult or the location dialog's Cancel handler, and each
 * of these reads viewId. File-related launches first fall back from the SD card to internal
 * storage when the card root is missing, then pass the matching directories to the filer screen.
 * On creation, a storage-format check may offer a background conversion or a cache reset, and two
 * back presses in a row finish the activity.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.SaveFilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.PrintMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanStartActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

/***********************************************************************
 * アプリトップ画面activity
 ***********************************************************************/
public class TopMenueActivity extends Activity implements View.OnClickListener {

    // コンテキスト
    private final Context context = this;

    /**
     * Request codes that route the answers that arrive later. Storage and location permission
     * results come to onRequestPermissionsResult, and the return from the system location settings
     * screen comes to onActivityResult under REQUEST_GPS_LOCATION.
     */
    private static final int REQUEST_STORAGE = 0;
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_GPS_LOCATION = 2;

    // ViewId
    private int viewId = 0;
    // 設定値
    private SharedPreferences mPref;
    // Toast
    private Toast toast = null;
    // 終了Toast表示フラグ
    private boolean isShowToast = false;

    /**
     * アプリ起動時処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the buttons below are looked up, because findViewById only
        // finds views once setContentView has run.
        setContentView(R.layout.topmenue);

        // カスタムtitle付きのwindowを設定する
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        // titleを設定する - タイトルを設定
        setTitle(getString(R.string.topmenue_title));

        // Loaded before checkConvert, which passes this object to Common.checkConvertStatus and
        // may write the converted flag through updateConvertedFlag. The other methods reopen the
        // same preferences file by name instead of using this field.
        mPref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        // スキャン画面ボタンにリスナをセット
        View scanbtn = findViewById(R.id.TopScanStartButton);
        // All six buttons send their taps to this activity's onClick, which branches on the view
        // id in onClickDetail.
        scanbtn.setOnClickListener(this);

        // 印刷メニュー画面ボタンにリスナをセット
        View printmenuebtn = findViewById(R.id.TopPrintMenueButton);
        printmenuebtn.setOnClickListener(this);

        // メール送信画面ボタンにリスナをセット
        View sendmailbtn = findViewById(R.id.TopSendMailButton);
        sendmailbtn.setOnClickListener(this);

        // アプリ起動画面ボタンにリスナをセット
        View startappbtn = findViewById(R.id.TopApplicationButton);
        startappbtn.setOnClickListener(this);

        // ファイル管理画面ボタンにリスナをセット
        View filebtn = findViewById(R.id.TopFileButton);
        filebtn.setOnClickListener(this);

        // 設定メニュー画面ボタンにリスナをセット
        View settiongbtn = findViewById(R.id.TopSettingButton);
        settiongbtn.setOnClickListener(this);

        // Runs once per creation, after mPref is set. Depending on the status it shows the
        // conversion dialog, requests storage access or shows the cache dialog, or only makes sure
        // the SD home folder exists.
        checkConvert();

        // 本体保存タスクを初期化
        SaveFilerActivity.taskCount = 0;

        //NFCの拒否フラグを解除
        NFCAcceptedDialogActivity.setDenyNfc(false);
    }

    /***********************************************************************
     * アプリ終了時処理
     ***********************************************************************/
    protected void onDestroy() {

        // super runs first, and below API 24 nothing else happens.
        super.onDestroy();

        // Android 7未満の場合は何もしない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        // On newer systems a WifiConnectManager re-enables all Wi-Fi networks. postTerminate runs
        // in finally whenever construction succeeded, even if enableAllNetwork threw. If the
        // constructor itself throws, manager stays null, so only the stack trace is logged.
        WifiConnectManager manager = null;

        try {
            // すべてのWifiネットワークを有効化
            manager = new WifiConnectManager(this);
            manager.enableAllNetwork();
        } catch (Exception e) {
            LogUtil.outputStackTrace(this.getClass().getSimpleName(), e);
        } finally {
            if (manager != null) {
                LogUtil.d(this.getClass().getSimpleName(), "onDestroy:WifiConnectManager.postTerminate");

                // WifiConnectManagerの終了処理
                manager.postTerminate();
            }
        }
    }

    /**
     * 画面のクリックイベント処理
     */
    public void onClick(View v) {
        // View一覧を非活性化
        List<View> viewList = Common.getViewsAndSetClickableFalse(this, new Integer[] {
                R.id.TopScanStartButton, R.id.TopPrintMenueButton, R.id.TopSendMailButton, R.id.TopApplicationButton,
                R.id.TopFileButton, R.id.TopSettingButton });
        // The six buttons are made unclickable before dispatching, and the returned list goes to a
        // delayed re-enable. This stops a quick second tap from starting another screen or
        // permission request while this one is being handled.
        onClickDetail(v);
        // 遅延処理で、非活性化したViewを再度活性化
        Common.setClickableTrueDelay(viewList);
    }

    /**
     * ボタンごとの処理振り分け
     */
    private void onClickDetail(View v) {
        // viewId is kept in a field because permission answers, the return from location settings
        // and the location dialog's Cancel button arrive later in separate callbacks, and each
        // reads it to choose the screen to open. Its initial value 0 matches none of the buttons.
        viewId = v.getId();
        switch (v.getId()) {

        // スキャン画面ボタン押下処理
        case R.id.TopScanStartButton:
            onClickDetailScan();
            break;

            // 印刷メニュー画面ボタン押下処理
        case R.id.TopPrintMenueButton:
            onClickDetailPrint();
            break;

            // メール送信画面ボタン押下処理
        case R.id.TopSendMailButton:
            onClickDetailSendmail();
            break;

            // アプリ起動画面ボタン押下処理
        case R.id.TopApplicationButton:
            onClickDetailApplication();
            break;

            // ファイル管理画面ボタン押下処理
        case R.id.TopFileButton:
            onClickDetailFile();
            break;

            // 設定メニュー画面ボタン押下処理
        case R.id.TopSettingButton:
            onClickDetailSetting();
            break;
        }
    }

    /**
     * スキャン画面ボタン押下処理
     */
    private void onClickDetailScan() {
        // Two gates run in order. On API 23+ without coarse location permission, the request goes
        // out and the launch waits for onRequestPermissionsResult. On API 28+ with the GPS
        // provider off, the settings dialog is shown. Only when both gates pass does the scan
        // screen open here. Example: API 29, permission granted and GPS off takes the second
        // branch.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && lm.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
            requestLocation();
        } else {
            // スキャン画面起動
            Intent i = new Intent(this, ScanStartActivity.class);
            startActivity(i);
            isShowToast = false;
        }
    }

    /**
     * 印刷メニュー画面ボタン押下処理
     */
    private void onClickDetailPrint() {
        // Uses the same location gates as scan. Unlike the filer buttons, no storage permission is
        // checked before the print menu opens.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && lm.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
            requestLocation();
        } else {
            //sharedPreferenceの取得
            SharedPreferences currentpref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
            //SDカードアクセスかつSDカードのルートディレクトリ取得不可
            if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                // This is reached only while the SD flag is true, so the negation below always
                // stores false. If the card is absent or its home folder does not exist, the
                // stored choice switches to internal storage before the next screen reads it. A
                // true flag with both card and folder present is left unchanged.
                if (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists())) {
                    //内部ストレージアクセスに変更
                    SaveDomainData.setIsFilerSdCardDirectory(currentpref,
                            !SaveDomainData.getIsFilerSdCardDirectory(currentpref));
                }
            }
            // 印刷メニュー画面起動
            Intent i = new Intent(this, PrintMenueActivity.class);
            startActivity(i);
            isShowToast = false;
        }
    }

    /**
     * メール送信画面ボタン押下処理
     */
    private void onClickDetailSendmail() {
        // Storage permission gates the three filer buttons. When it is missing, the request goes
        // out and the answer reopens this screen from onRequestPermissionsResult, using viewId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            // SDカードのルートディレクトリを取得できるようにする
            Intent i = new Intent(this, FilerActivity.class);
            // The type extra is 1 here, 2 for the application button and 4 for the file button.
            // onRequestPermissionsResult reuses the same values, so both paths open the same mode.
            i.putExtra("type", 1);
            String realFilesDir = "";
            String cacheFilesDir = "";

            //sharedPreferenceの取得
            SharedPreferences currentpref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

            //SDカードアクセスかつSDカードのルートディレクトリ取得不可
            if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                // Same SD-to-internal fallback as the print path, so at this moment a true flag
                // means the card and its home folder exist.
                if (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists())) {
                    //内部ストレージアクセスに変更
                    SaveDomainData.setIsFilerSdCardDirectory(currentpref,
                            !SaveDomainData.getIsFilerSdCardDirectory(currentpref));
                }
            }

            // SDカードを表示する場合
            if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                // The flag, which may have just been switched, picks one pair of paths: the SD
                // home and scan-data folders, or their internal counterparts. Both are passed as
                // the realFilesDir and cacheFilesDir extras.
                realFilesDir = PathConstants.DIR_SDCARD_HOME;
                cacheFilesDir = PathConstants.DIR_SCANDATA;
            } else {
                realFilesDir = PathConstants.DIR_INNER_HOME;
                cacheFilesDir = PathConstants.DIR_SCANDATA_INNER;
            }

            i.putExtra("realFilesDir", realFilesDir);
            i.putExtra("cacheFilesDir", cacheFilesDir);

            startActivity(i);
            // isShowToast is reset after any navigation, so a back press on return shows the exit
            // toast again instead of finishing at once.
            isShowToast = false;
        }
    }

    /**
     * アプリ起動画面ボタン押下処理
     */
    private void onClickDetailApplication() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            // SDカードのルートディレクトリを取得できるようにする
            Intent i = new Intent(this, FilerActivity.class);
            // Identical to the mail path except that type is 2.
            i.putExtra("type", 2);
            String realFilesDir = "";
            String cacheFilesDir = "";

            //sharedPreferenceの取得
            SharedPreferences currentpref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

            //SDカードアクセスかつSDカードのルートディレクトリ取得不可
            if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                if (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists())) {
                    //内部ストレージアクセスに変更
                    SaveDomainData.setIsFilerSdCardDirectory(currentpref,
                            !SaveDomainData.getIsFilerSdCardDirectory(currentpref));
                }
            }

            // SDカードを表示する場合
            if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                realFilesDir = PathConstants.DIR_SDCARD_HOME;
                cacheFilesDir = PathConstants.DIR_SCANDATA;
            } else {
                realFilesDir = PathConstants.DIR_INNER_HOME;
                cacheFilesDir = PathConstants.DIR_SCANDATA_INNER;
            }

            i.putExtra("realFilesDir", realFilesDir);
            i.putExtra("cacheFilesDir", cacheFilesDir);

            startActivity(i);
            isShowToast = false;
        }
    }

    /**
     * ファイル管理画面ボタン押下処理
     */
    private void onClickDetailFile() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            // SDカードのルートディレクトリを取得できるようにする
            Intent i = new Intent(this, FilerActivity.class);
            // Identical to the mail path except that type is 4.
            i.putExtra("type", 4);
            String realFilesDir = "";
            String cacheFilesDir = "";

            //sharedPreferenceの取得
            SharedPreferences currentpref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

            //SDカードアクセスかつSDカードのルートディレクトリ取得不可
            if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                if (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists())) {
                    //内部ストレージアクセスに変更
                    SaveDomainData.setIsFilerSdCardDirectory(currentpref,
                            !SaveDomainData.getIsFilerSdCardDirectory(currentpref));
                }
            }

            // SDカードを表示する場合
            if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                realFilesDir = PathConstants.DIR_SDCARD_HOME;
                cacheFilesDir = PathConstants.DIR_SCANDATA;
            } else {
                realFilesDir = PathConstants.DIR_INNER_HOME;
                cacheFilesDir = PathConstants.DIR_SCANDATA_INNER;
            }

            i.putExtra("realFilesDir", realFilesDir);
            i.putExtra("cacheFilesDir", cacheFilesDir);

            startActivity(i);
            isShowToast = false;
        }
    }

    /**
     * 設定メニュー画面ボタン押下処理
     */
    private void onClickDetailSetting() {
        // 設定メニュー画面起動
        Intent i = new Intent(this, SettingMenueActivity.class);
        // Settings has no permission or storage gate. It is also the one button that
        // changeMenuListEnabled leaves enabled when the conversion is declined.
        startActivity(i);
        isShowToast = false;
    }

    /**
     * メニュー作成処理
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topmenue, menu);
        return true;
    }

    /**
     * メニュー表示前処理
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // TopMenue4 is hidden every time the menu is prepared, so the message-browser case in
        // onOptionsItemSelected is not offered in the visible menu.
        menu.findItem(R.id.TopMenue4).setVisible(false);
        return true;
    }

    /**
     * メニュー選択処理
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including unknown ids, so every selection counts as
        // handled.
        switch (item.getItemId()) {
            case R.id.TopMenue2:
                // バージョン情報画面起動
                Intent intent = new Intent(this, VersionInfomationActivity.class);
                startActivity(intent);
                isShowToast = false;
                break;
            case R.id.TopMenue3:
                // Asks for confirmation before leaving the app. OK opens the manual address from
                // resources with ACTION_VIEW, and Cancel only closes the dialog.
                AlertDialog.Builder help_btn_dlg = new AlertDialog.Builder(this);
                // メッセージ設定
                help_btn_dlg.setMessage(R.string.MSG_HELP_OPEN);
                help_btn_dlg.setPositiveButton(R.string.ok_msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // link to help
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(getString(R.string.manual_url)));
                                startActivity(intent);
                            }
                        });
                // ボタン名Cancel文言設定
                help_btn_dlg.setNegativeButton(R.string.cancel_msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // show returns the dialog, which is needed to turn off closing by an outside
                // touch. The back key still cancels it.
                AlertDialog dialog = help_btn_dlg.show();
                //ダイアログ外タッチで閉じないようにする
                dialog.setCanceledOnTouchOutside(false);

                //アプリ終了Toast非表示
                isShowToast = false;
                break;
            case R.id.TopMenue4:
                // Restarts the browser from the first name. stringNum must be reset here because
                // getStringId advances it each time a dialog is built.
                stringNum = 0;
                getAlertDialog().show();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * コンバートが必要かどうか確認
     */
    private void checkConvert() {
        // UNCONVERTED asks before converting, and NEEDCREATEFOLDER may first request storage
        // access. NONEEDCONVERT writes the converted flag and then creates the SD home folder,
        // while CONVERTED only creates the folder. File.mkdir creates one level and returns false,
        // without throwing, when the folder exists or its parent is missing, so its result is
        // ignored.
        switch (Common.checkConvertStatus(mPref)) {

        //コンバートが済んでいない場合はコンバート実行
        case UNCONVERTED:
            showConvertConfirmDialog();

            break;

        //フォルダ作成が必要な場合
        case NEEDCREATEFOLDER:
            showCreateFolderConfirmDialog();

            break;

        //コンバート不要の場合
        case NONEEDCONVERT:
            updateConvertedFlag();
            new File(PathConstants.DIR_SDCARD_HOME).mkdir();
            break;
        //コンバート済みの場合
        case CONVERTED:
            new File(PathConstants.DIR_SDCARD_HOME).mkdir();
            break;
        default:
            break;
        }
    }

    //位置情報の許可を確認する
    private void checkPermissions() {
        // 位置情報
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Sends only the location request, with no GPS check and no launch of its own. The
            // answer goes through the REQUEST_LOCATION branch, which opens whatever screen viewId
            // names.
            requestLocationPermission();
        }
    }

    // 位置情報のパーミッションを申請する
    public void requestLocationPermission() {
        // Below API 23 permissions are granted at install and Activity.requestPermissions does not
        // exist, so nothing is sent there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION);
        }
    }

    /***********************************************************************
     * 位置情報設定アラート
     **********************************************************************/
    private void requestLocation() {
        // The dialog cannot be cancelled, so the user must pick a button. OK opens the system
        // location settings for a result, and the scan or print launch then continues in
        // onActivityResult. Cancel opens that screen at once without location on, chosen by
        // viewId. Any other viewId, such as 0, does nothing on Cancel.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.MSG_SETTING_LOCATION)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                REQUEST_GPS_LOCATION);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (viewId == R.id.TopScanStartButton) {
                            // スキャン画面起動
                            Intent i = new Intent(TopMenueActivity.this, ScanStartActivity.class);
                            startActivity(i);
                            isShowToast = false;
                        } else if (viewId == R.id.TopPrintMenueButton) {
                            //sharedPreferenceの取得
                            SharedPreferences currentpref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

                            //SDカードアクセスかつSDカードのルートディレクトリ取得不可
                            if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                                // Same SD fallback as onClickDetailPrint, repeated here because
                                // this launch does not go through that method.
                                if (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists())) {
                                    //内部ストレージアクセスに変更
                                    SaveDomainData.setIsFilerSdCardDirectory(currentpref,
                                            !SaveDomainData.getIsFilerSdCardDirectory(currentpref));
                                }
                            }
                            // 印刷メニュー画面起動
                            Intent i = new Intent(TopMenueActivity.this, PrintMenueActivity.class);
                            startActivity(i);
                            isShowToast = false;
                        }
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * onResume処理
     */
    protected void onResume() {
        // The shared save-task counter is zeroed on every return to this screen, as well as on
        // creation.
        super.onResume();

        // 本体保存タスクを初期化
        SaveFilerActivity.taskCount = 0;
    }

    /**
     * KeyEvent取得
     *
     * @param event
     * @return true:後続処理無し,false:後続処理有り
     */
    public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
        // BACKキー処理
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // アプリ終了
            if (!this.isShowToast) {
                // The first back release shows the exit toast and sets isShowToast, and the next
                // back release cancels the toast and finishes. Only ACTION_UP is checked, so one
                // press counts once. The flag is not cleared when the toast disappears, so the
                // second press finishes the activity however much later it comes, unless a
                // navigation has reset the flag.
                toast = Toast.makeText(this, R.string.App_finish, Toast.LENGTH_SHORT);
                toast.show();
                this.isShowToast = true;
            } else {
                if (toast != null) {
                    toast.cancel();
                }
                this.finish();
            }
        }
        // 後続処理有り
        return false;
    }

    /**
     * コンバートの確認ダイアログ表示
     */
    private void showConvertConfirmDialog() {

        // Declining with Cancel or back disables five feature buttons, leaving only settings
        // usable in this activity instance. OK starts the background conversion. Outside touches
        // are ignored so the choice cannot be skipped by tapping past the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.MSG_CONVERT_CONFIRM);
        builder.setNegativeButton(R.string.cancel_msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeMenuListEnabled(false);
                    }
                });
        builder.setPositiveButton(R.string.ok_msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        convert1_0to1_1();
                    }
                });
        // 戻るボタンが押された場合
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                changeMenuListEnabled(false);
            }
        });

        AlertDialog dlg = builder.show();
        //ダイアログ外タッチで閉じないようにする
        dlg.setCanceledOnTouchOutside(false);
    }

    /**
     * フォルダ作成の確認ダイアログ表示
     */
    private void showCreateFolderConfirmDialog() {

        // Without storage permission on API 23+, the dialog is deferred. The request goes out, and
        // because viewId is still 0 at startup, a granted answer falls into the else branch of
        // onRequestPermissionsResult, which shows the same dialog. With permission, OK clears the
        // scan-data folder and recreates the SD home folder, while Cancel and back change nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.MSG_CACHE_CLEAR_CONFIRM);

            builder.setNegativeButton(R.string.cancel_msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.setPositiveButton(R.string.ok_msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // キャッシュを一旦削除
                            clearCacheDirectory();

                            try {
                                // clearCacheDirectory has already tried makeDir and ignored any
                                // failure. This second call reports a failure through the simple
                                // alert.
                                FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
                            } catch (IOException e) {
                                Common.showSimpleAlertDialog(getString(R.string.MSG_SDROOTDIR_ERR),
                                        context);
                            }
                        }
                    });
            // 戻るボタンが押された場合
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    return;
                }
            });

            AlertDialog dlg = builder.show();
            //ダイアログ外タッチで閉じないようにする
            dlg.setCanceledOnTouchOutside(false);
        }
    }

    // 端末のストレージへのアクセスを許可する
    private void requestStoragePermission() {
        // Same API 23 guard as requestLocationPermission. The answer comes back under
        // REQUEST_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the two permission request codes are handled. Any other code goes straight to super
        // at the end.
        if (requestCode == REQUEST_STORAGE) {
            // Granted means exactly one result equal to PERMISSION_GRANTED, matching the single
            // permission requested. An empty array, which arrives when the request is interrupted,
            // counts as denied.
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // viewId picks the filer mode. Each branch repeats the click path's SD fallback
                // and directory choice, with the same type values 1, 2 and 4.
                if (viewId == R.id.TopSendMailButton) {
                    Intent i = new Intent(this, FilerActivity.class);
                    i.putExtra("type", 1);
                    String realFilesDir = "";
                    String cacheFilesDir = "";

                    //sharedPreferenceの取得
                    SharedPreferences currentpref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

                    //SDカードアクセスかつSDカードのルートディレクトリ取得不可
                    if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                        if (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists())) {
                            //内部ストレージアクセスに変更
                            SaveDomainData.setIsFilerSdCardDirectory(currentpref,
                                    !SaveDomainData.getIsFilerSdCardDirectory(currentpref));
                        }
                    }

                    // SDカードを表示する場合
                    if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                        realFilesDir = PathConstants.DIR_SDCARD_HOME;
                        cacheFilesDir = PathConstants.DIR_SCANDATA;
                    } else {
                        realFilesDir = PathConstants.DIR_INNER_HOME;
                        cacheFilesDir = PathConstants.DIR_SCANDATA_INNER;
                    }

                    i.putExtra("realFilesDir", realFilesDir);
                    i.putExtra("cacheFilesDir", cacheFilesDir);

                    startActivity(i);
                    isShowToast = false;
                } else if (viewId == R.id.TopApplicationButton) {
                    Intent i = new Intent(this, FilerActivity.class);
                    i.putExtra("type", 2);
                    String realFilesDir = "";
                    String cacheFilesDir = "";

                    //sharedPreferenceの取得
                    SharedPreferences currentpref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

                    //SDカードアクセスかつSDカードのルートディレクトリ取得不可
                    if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                        if (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists())) {
                            //内部ストレージアクセスに変更
                            SaveDomainData.setIsFilerSdCardDirectory(currentpref,
                                    !SaveDomainData.getIsFilerSdCardDirectory(currentpref));
                        }
                    }

                    // SDカードを表示する場合
                    if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                        realFilesDir = PathConstants.DIR_SDCARD_HOME;
                        cacheFilesDir = PathConstants.DIR_SCANDATA;
                    } else {
                        realFilesDir = PathConstants.DIR_INNER_HOME;
                        cacheFilesDir = PathConstants.DIR_SCANDATA_INNER;
                    }

                    i.putExtra("realFilesDir", realFilesDir);
                    i.putExtra("cacheFilesDir", cacheFilesDir);

                    startActivity(i);
                    isShowToast = false;
                } else if (viewId == R.id.TopFileButton) {
                    Intent i = new Intent(this, FilerActivity.class);
                    i.putExtra("type", 4);
                    String realFilesDir = "";
                    String cacheFilesDir = "";

                    //sharedPreferenceの取得
                    SharedPreferences currentpref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

                    //SDカードアクセスかつSDカードのルートディレクトリ取得不可
                    if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                        if (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists())) {
                            //内部ストレージアクセスに変更
                            SaveDomainData.setIsFilerSdCardDirectory(currentpref,
                                    !SaveDomainData.getIsFilerSdCardDirectory(currentpref));
                        }
                    }

                    // SDカードを表示する場合
                    if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                        realFilesDir = PathConstants.DIR_SDCARD_HOME;
                        cacheFilesDir = PathConstants.DIR_SCANDATA;
                    } else {
                        realFilesDir = PathConstants.DIR_INNER_HOME;
                        cacheFilesDir = PathConstants.DIR_SCANDATA_INNER;
                    }

                    i.putExtra("realFilesDir", realFilesDir);
                    i.putExtra("cacheFilesDir", cacheFilesDir);

                    startActivity(i);
                    isShowToast = false;
                } else {
                    // キャッシュ削除の確認ダイアログ表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.MSG_CACHE_CLEAR_CONFIRM);

                    builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // キャッシュを一旦削除
                            clearCacheDirectory();

                            try {
                                FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
                            } catch (IOException e) {
                                Common.showSimpleAlertDialog(getString(R.string.MSG_SDROOTDIR_ERR),
                                        context);
                            }
                        }
                    });
                    // 戻るボタンが押された場合
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            return;
                        }
                    });

                    AlertDialog dlg = builder.show();
                    //ダイアログ外タッチで閉じないようにする
                    dlg.setCanceledOnTouchOutside(false);
                }
            } else {
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again, so the app details settings page opens, where the permission
                // can be granted by hand. A plain denial that still allows asking does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        } else if (requestCode == REQUEST_LOCATION) {
            // The grant result is not read here. After any answer the GPS check runs, and if it
            // passes, the scan or print screen for the stored viewId opens, just as in the
            // location dialog's Cancel path.
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Android 9以上で位置情報が無効な場合は設定を促す
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && lm.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
                requestLocation();
            } else {
                if (viewId == R.id.TopScanStartButton) {
                    // スキャン画面起動
                    Intent i = new Intent(this, ScanStartActivity.class);
                    startActivity(i);
                    isShowToast = false;
                } else if (viewId == R.id.TopPrintMenueButton) {
                    //sharedPreferenceの取得
                    SharedPreferences currentpref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

                    //SDカードアクセスかつSDカードのルートディレクトリ取得不可
                    if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                        if (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists())) {
                            //内部ストレージアクセスに変更
                            SaveDomainData.setIsFilerSdCardDirectory(currentpref,
                                    !SaveDomainData.getIsFilerSdCardDirectory(currentpref));
                        }
                    }
                    // 印刷メニュー画面起動
                    Intent i = new Intent(this, PrintMenueActivity.class);
                    startActivity(i);
                    isShowToast = false;
                }
            }
        }

        // super is called last for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read. On return from location settings, the screen for
        // viewId opens whether or not GPS was turned on, and other viewId values do nothing.
        if (requestCode == REQUEST_GPS_LOCATION) {
            if (viewId == R.id.TopScanStartButton) {
                // スキャン画面起動
                Intent i = new Intent(this, ScanStartActivity.class);
                startActivity(i);
                isShowToast = false;
            } else if (viewId == R.id.TopPrintMenueButton) {
                //sharedPreferenceの取得
                SharedPreferences currentpref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

                //SDカードアクセスかつSDカードのルートディレクトリ取得不可
                if (SaveDomainData.getIsFilerSdCardDirectory(currentpref)) {
                    if (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists())) {
                        //内部ストレージアクセスに変更
                        SaveDomainData.setIsFilerSdCardDirectory(currentpref,
                                !SaveDomainData.getIsFilerSdCardDirectory(currentpref));
                    }
                }
                // 印刷メニュー画面起動
                Intent i = new Intent(this, PrintMenueActivity.class);
                startActivity(i);
                isShowToast = false;
            }
        }
    }

    /**
     * コンバート処理 1.0→1.1
     */
    private void convert1_0to1_1() {
        // 処理完了まで画面操作できないようにする
        final ProgressDialog pDialog = new ProgressDialog(this);
        // A progress dialog that cannot be cancelled blocks the screen while the conversion runs
        // on a new thread. The Handler is created here on the main thread so that the completion
        // dialog can be posted back to it.
        pDialog.setMessage(getString(R.string.MSG_CONVERT_DOING));
        pDialog.setCancelable(false); // キャンセル不可に変更
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();

        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                //コンバート中はNFCを拒否する
                boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                // The NFC deny flag is set only if it was clear, and the finally block clears it
                // only in that same case. A deny that was already in force before the conversion
                // therefore stays in force after it.
                if (!isDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }

                try {
                    // コンバート処理
                    FileControl control = new FileControl();
                    // If the conversion throws, the finally block still restores NFC and dismisses
                    // the progress dialog. In that case the converted flag is not written, no
                    // completion dialog is posted, and the exception ends the thread.
                    control.convertVersion1_0to1_1();

                    // コンバート済みフラグを更新
                    updateConvertedFlag();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 処理完了メッセージ表示
                            showConvertCompleteDialog();
                        }
                    });
                } finally {
                    //NFCの拒否を解除
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }

                    // Dismissing in finally closes the blocking dialog on both success and
                    // failure.
                    pDialog.dismiss();
                }
            }
        });
        t.start();
    }

    /**
     * キャッシュを削除
     */
    private void clearCacheDirectory() {
        // キャッシュ削除
        File realDir = new File(PathConstants.DIR_SCANDATA);

        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted. Each entry is deleted on its own and any failure is swallowed, so the remaining
        // entries are still tried. The final makeDir recreates the SD home folder and also ignores
        // failure.
        File[] files = realDir.listFiles();

        // ディレクトリが存在しない場合はnull
        if (files != null) {
            for (File file : files) {
                try {
                    FileControl.delete(file);
                } catch (Exception e) {

                }
            }
        }

        try {
            FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
        } catch (IOException e) {
        }

    }

    /**
     * メニューボタン制御
     *
     * @param enabled 制御
     */
    private void changeMenuListEnabled(boolean enabled) {

        // Covers five buttons and leaves the settings button alone. In this activity it is only
        // called with false, so these buttons stay disabled until the activity is created again.
        findViewById(R.id.TopScanStartButton).setEnabled(enabled);
        findViewById(R.id.TopPrintMenueButton).setEnabled(enabled);
        findViewById(R.id.TopSendMailButton).setEnabled(enabled);
        findViewById(R.id.TopApplicationButton).setEnabled(enabled);
        findViewById(R.id.TopFileButton).setEnabled(enabled);
    }

    /**
     * 処理完了メッセージ
     */
    private void showConvertCompleteDialog() {

        // Called through the Handler from the conversion thread, so it runs on the main thread.
        Common.showSimpleAlertDialog(R.string.MSG_CONVERT_COMPLETE, this);
    }

    /**
     * コンバート済みフラグをON
     */
    private void updateConvertedFlag() {
        // commit writes synchronously. It is called from the conversion thread as well as from
        // checkConvert on the main thread, and the isConvertedTo1_1 key is only ever set to true
        // here.
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("isConvertedTo1_1", true);
        editor.commit();
    }

    /**
     * Names of string resources, visited in order by getStringId. Each name must match a field of
     * R.string. Otherwise getAlertDialog prints NoSuchFieldException and shows that entry without
     * a message.
     */
    private final String stringArray[] = {"ok_msg", "cancel_msg", "set_button", "MSG_LOGIN", "MSG_LOGIN_ERR",
            "MSG_SCAN_REQ_ERR", "MSG_RECIEVE_ERR", "MSG_SAVE", "MSG_SAVE_ERR", "MSG_SCAN_CONFIRM",
            "MSG_REG_PROFILE", "MSG_REG_PROFILE_ERR", "MSG_DEL_PROFILE", "MSG_DEL_PROFILE_ERR",
            "MSG_WAIT_SCAN", "MSG_SCAN_CANCEL", "MSG_SCAN_DOING", "MSG_NO_SCAN_FILE", "MSG_DID_SCAN",
            "MSG_SCAN_COMPLETE", "MSG_UPDATE_CONFIRM", "MSG_NO_SCANNER", "MSG_NETWORK_ERR",
            "MSG_PRINT_REQ_ERR", "MSG_PRINT_ERR", "MSG_PRINT_CANCEL", "MSG_PRINT_CONNECT",
            "MSG_PRINT_DISCONNECT", "MSG_PRINT_FORWARD", "MSG_PRINT_FILE_ERR", "MSG_PRINT_CONFIRM",
            "MSG_PRINT_COMPLETE", "MSG_NO_PRINTER", "MSG_ALUBUM_ERR", "MSG_MAIL_START_ERR",
            "MSG_MAIL_START", "MSG_NO_SEND_APP", "MSG_SEND_ERR", "MSG_APPLICATION_START",
            "MSG_DEL_REQUIRED", "MSG_DEL_CONFIRM", "MSG_DEL_COMPLETE", "MSG_DEL_ERR", "MSG_SEARCH_DOING",
            "MSG_SEARCH_NOTHING", "MSG_SEARCH_COMPLETE", "MSG_SEARCH_COMPLETE_UPDATEONLY",
            "MSG_DEL_MFP_CONFIRM", "MSG_SETTING_DEL_REQUIRED", "MSG_REQUIRED_ERR", "MSG_CHAR_TYPE_ERR",
            "MSG_FORMAT_ERR", "MSG_FORMAT_ERR2", "MSG_NUM_RANGE_ERR", "MSG_LENGTH_ERR",
            "SUBMSG_IPADDR_PORT_ERR", "SUBMSG_IPADDR_ERR", "SUBMSG_PORT_ERR", "SUBMSG_NAME_ERR",
            "SUBMSG_ONLY_HALFCHAR_NUMBER", "SUBMSG_IPADDR_FORMAT", "SUBMSG_PORTNO_RANGE",
            "SUBMSG_PROFILENAME_SEARCHSTRING_ERR", "SUBMSG_PROFILENAME_ERR",
            "SUBMSG_SEARCHSTRING_ERR", "SUBMSG_PRODUCTSNAME_ERR", "SUBMSG_SETTINGPLACE_ERR",
            "SUBMSG_PROFILENAME_LEN_ERR", "SUBMSG_SEARCHSTRING_LEN_ERR", "SUBMSG_NAME_LEN_ERR",
            "SUBMSG_PRODUCTSNAME_LEN_ERR", "SUBMSG_SETTINGPLACE_LEN_ERR", "MSG_PREVIEW_ERR",
            "MSG_IMAGE_PREVIEW_ERR", "MSG_NO_VIEW_FILE", "MSG_NO_FILE", "MSG_WAITING",
            "MSG_SAME_DEVICE_ERR", "apachelicense_link", "apachelicense_title",
            "MSG_CONVERT_CONFIRM", "MSG_CONVERT_DOING", "MSG_CONVERT_COMPLETE",
            "MSG_CACHE_CLEAR_CONFIRM", "MSG_CONVERT_RESTART_CONFIRM",
            "SUBMSG_FTPUSERNAME_ERR", "SUBMSG_FTPPASSWORD_ERR",
            "SUBMSG_FTPUSERNAME_LEN_ERR", "SUBMSG_FTPPASSWORD_LEN_ERR",
            "SUBMSG_COMMUNITYSTRING_ERR", "SUBMSG_COMMUNITYSTRING_LEN_ERR",
            "MSG_EXISTS_FOLDERNAME_ERR", "MSG_EXISTS_FILENAME_ERR", "SUBMSG_COMMUNITYSTRING_FORMAT_ERR",
            "SUBMSG_FOLDERNAME_ERR", "SUBMSG_FILENAME_ERR",
            "SUBMSG_FILENAME_LEN_ERR", "MSG_CREATEFOLDER_ERR",
            "MSG_CHANGENAME_FILENAME_ERR", "MSG_CHANGENAME_FOLDERNAME_ERR",
            "MSG_MOVE_REQUIRED", "MSG_MOVE_SAMEDIR",
            "MSG_MOVE_PATHEXISTS", "MSG_MOVE_PARENTCHILD", "MSG_MOVE_COMPLETE", "MSG_MOVE_ERR", "MSG_CHANGENAME_FILENAME_COMPLETE",
            "MSG_CHANGENAME_FOLDERNAME_COMPLETE",
            "MSG_CREATEFOLDER_COMPLETE", "MSG_DEL_ANY_CONFIRM", "MSG_CHAR_TYPE_PATH_ERR",
            "SUBMSG_FOLDER", "SUBMSG_FILE", "MSG_MOVE_FILEDIRECTORYSAME",
            "MSG_MOVE_DIRECTORYFILESAME", "MSG_MOVE_PERMISSION_ERR", "MSG_MOVE_PARTS_ERR", "MSG_PRINTEROPTION_GET",
            "MSG_NO_PRINTOPTION_PCL", "MSG_NO_PRINTOPTION_PS","MSG_SCAN_MAKEFILE","MSG_SAVE_DOING","MSG_DEL_DOING",
            "MSG_MOVE_DOING","MSG_PRINT_ENCRYPT_COMPLETE","MSG_DEVICE_IPADDRESS_GET_ERROR","MSG_FTP_SERVER_INIT_ERROR","MSG_DEL_PROFILE_ERR_SCANNER_PROCESSING",
            "MSG_REG_PROFILE_ERR_SCANNER_PROCESSING", "MSG_SETTING_BACKBUTTON_CONFIRM","MSG_SETTING_DEL_CUSTOMSIZE_REQUIRED","MSG_DEL_CUSTOMSIZE_CONFIRM","SUBMSG_CUSTOMSIZE_NAME_ERR",
            "SUBMSG_CUSTOMSIZE_NAME_LEN_ERR","SUBMSG_HORIZONTALMILLIMETER_ERR","SUBMSG_HORIZONTALMILLIMETER_RANGE","SUBMSG_VERTICALMILLIMETER_ERR","SUBMSG_VERTICALMILLIMETER_RANGE",
            "SUBMSG_HORIZONTALINCH_ERR","SUBMSG_HORIZONTALINCH_RANGE","SUBMSG_VERTICALINCH_ERR","SUBMSG_VERTICALINCH_RANGE", "MSG_REMOTESCAN_ERR",
            "MSG_REMOTESCAN_CONFIRM","MSG_REMOTESCAN_CONFIRM2","MSG_REMOTESCAN_DOING","MSG_REMOTESCAN_CANCELED","MSG_REMOTESCAN_CANCELING",
            "MSG_REMOTESCAN_JAMED","MSG_REMOTESCAN_JAMCLEAR","SUBMSG_AUTHENTICATIONCODE_ERR","SUBMSG_AUTHENTICATIONCODE_LEN_ERR", "MSG_REMOTESCAN_NOTSUPPORT",
            "MSG_REMOTESCAN_FORBIDDEN", "MSG_REMOTESCAN_SCREENISNOTHOME", "MSG_REMOTESCAN_NOTAUTHENTICATED", "MSG_REMOTESCAN_SCREENISNOTLOGIN", "MSG_REMOTESCAN_ACCESSDENIED",
            "MSG_REMOTESCAN_ORIGINALNOTDETECTED","MSG_REMOTESCAN_LIMITREACHED", "MSG_REMOTESCAN_ORIGINALNOTDETECTED_CONFIRM", "MSG_REMOTESCAN_SCANFAIL",
            "MSG_REMOTESCAN_REMOVEDOCUMENT","MSG_REMOTESCAN_USESTAND", "MSG_REMOTESCAN_USEFEEDER","MSG_REMOTESCAN_COMBINATION_ERROR","SUBMSG_ONLY_HALFCHAR","MSG_RESERSETTINGVALUE_CONFIRM","MSG_RESERSETTINGVALUE_DID",
            "MSG_REMOTESCAN_FIRSTSCANFAIL","MSG_REMOTESCAN_COMMUNICATEFAIL","MSG_REMOTESCAN_ALLPAGEBLANK","MSG_REMOTESCAN_SESSIONID_GET_ERROR","MSG_HTTPACCESS_ERR",
            "MSG_REMOTESCAN_JAM_ERROR", "MSG_PRINTPREVIEW_ERR", "SUBMSG_USERNUMBER_ERR", "SUBMSG_USERNUMBER_LEN_ERR","SUBMSG_USERNAME_ERR","SUBMSG_USERNAME_LEN_ERR","SUBMSG_JOBNAME_ERR",
            "SUBMSG_JOBNAME_LEN_ERR","SUBMSG_KEYWORD_ERR","SUBMSG_MAIL_ACCOUNTNAME_ERR","SUBMSG_MAIL_PASSWORD_ERR","SUBMSG_MAIL_HOSTNAME_ERR",
            "SUBMSG_MAIL_PORTNUMBER_ERR","MSG_MAIL_NOSUCHPROVIDER_ERR", "MSG_MAIL_AUTH_ERR","MSG_MAIL_CONNECT_ERR","MSG_MAIL_GETFOLDER_ERR",
            "MSG_MAIL_OPENFOLDER_ERR","MSG_MAIL_GETMESSAGE_ERR","MSG_MAIL_NOSETTING_ERR","MSG_MAIL_NOMAIL_ERR","MSG_MAIL_MAKE_ERR","MSG_MAIL_TOOLARGE_ERR","MSG_WEB_MAKE_ERR","MSG_WEB_TOOLARGE_ERR",
            "MSG_MAIL_GETSUBFOLDER_ERR","MSG_SAVE_PATHEXISTS","MSG_URL_INVALID","SUBMSG_EMOJI","SUBMSG_RETENTIONPASSWORD_LEN_ERR","MSG_MAIL_NOTSUPPORT_ERR","license_string","cddllicense_link","cddllicense_title",
            "SUBMSG_PRINTNUMBER_FORMAT_ERR","SUBMSG_PRINTNUMBER_ERR","MSG_SCAN_ALERTDISK","MSG_DISABLE_SDCARD","MSG_PREVIEW_DELETE_CONFIRM","MSG_REMOTESCAN_ACCESSDENIED_MAIN","MSG_NUP_NON_CONFIRM","MSG_ZIPFILE_ERROR","MSG_PRINT_CONTINUE",
            "yes_msg","no_msg","MSG_MAILCOUNT", "MSG_NOTPRINT_ALL", "MSG_NOTPRINT_PS", "MSG_NOTPRINT_NUP", "MSG_NOTPRINT_RETENTION", "MSG_NOTPRINT_CONFIRM","MSG_SDROOTDIR_ERR","MSG_FILE_DEL_REQUIRED","MSG_DEL_FILE_CONFIRM","MSG_PRINT_MAILATTACHMENT_CONFIRM",
            "MSG_REMOTESCAN_NOTSCANNERMODE","MSG_REMOTESCAN_SPFISNOTBOTHSIZE","MSG_DONOTVIEW_FILE","MSG_FILEFOLDER_LENGTH_ERR","MSG_SAME_PRINTSERVER_ERR", "MSG_HELP_OPEN", "MSG_WAIT_SCAN_NOVALIGHT","MSG_SCAN_NOTSUPPORT",
            "MSG_MAILTEST_SUCCESS","MSG_MAILTEST_FAIL"};

    /**
     * Builds one dialog per name. Example: after the menu resets stringNum to 0, the first call
     * takes ok_msg and leaves stringNum at 1. Pressing OK then checks that 1 is below the array
     * length and builds the next dialog, for cancel_msg.
     */
    private AlertDialog.Builder getAlertDialog() {
        // Fetched once, before the builder, so the title and the message lookup use the same name.
        String stringId = getStringId();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(stringId);
        // The button labels are fixed text rather than resources. OK builds and shows the next
        // dialog, while Cancel ends the walk and leaves stringNum where it stopped.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops once stringNum equals the array length. The last entry was taken by the
                // previous call, so indexing again would go past the end.
                if (stringArray.length > stringNum) {
                    getAlertDialog().show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        try {
            // The resource id is found by reflection from the name and then formatted with five
            // fixed arguments, so that messages with placeholders render. A string with fewer
            // placeholders ignores the extra arguments.
            builder.setMessage(getString(R.string.class.getDeclaredField(stringId).getInt(R.string.class), "111", "222", "333", "444", "555"));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // When reflection fails, the builder is still returned, titled with the name but without a
        // message, and OK continues the walk.
        return builder;
    }

    /**
     * Position of the next name to show. It persists between dialogs and is reset only by the
     * TopMenue4 menu case.
     */
    private int stringNum = 0;
    private String getStringId() {
        // Returns the current name and then advances, so each built dialog consumes one entry.
        // Calling this with stringNum at the length would throw, which the OK handler's check
        // prevents.
        String string = stringArray[stringNum];
        stringNum++;
        return string;
    }
}
