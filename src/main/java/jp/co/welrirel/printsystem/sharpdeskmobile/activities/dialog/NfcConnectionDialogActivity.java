/*
 * Lets the user pick a printer or scanner by NFC tag, by QR code or from the saved device list,
 * and returns the choice to the calling activity through setResult. onCreate splits the requested
 * mode bits, checks the NFC hardware and warns when NFC is missing or off. While resumed, NFC
 * foreground dispatch is limited to one MIME type; a tag arrives in onNewIntent, and its payload
 * is processed on the next onResume by startNFCProcess, which parses the JSON, joins the Wi-Fi
 * network it names and reads the device's data. Opening the camera turns NFC dispatch off and
 * hands QR scanning to QrConnection, whose outcome onQrConnected passes back. On RESULT_OK,
 * EXTRA_RETURNTYPE says whether EXTRA_PRINTERDATA or EXTRA_SELECTEDID carries the answer.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSelectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiJsonParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.util.WifiJsonUtil;

/**
 * Receives QR results and orientation callbacks from QrConnection. State moves between lifecycle
 * callbacks through the fields below rather than through parameters.
 */
public class NfcConnectionDialogActivity extends Activity implements View.OnClickListener, QrConnection.QrConnectionResult, QrConnection.CameraOrientationListener {

    private static final String TAG = NfcConnectionDialogActivity.class.getSimpleName();

    /**
     * Dialog size and minimum padding in dp; resizeDialogBase multiplies such values by the
     * display density before using them as pixels.
     */
    public static final int LAYOUT_DISPLAY_WIDTH = 400;
    public static final int LAYOUT_DISPLAY_HEIGHT = 600;
    public static final int LAYOUT_DISPLAY_SHORT_HEIGHT = 500;
    public static final int LAYOUT_DISPLAY_MIN_PADDING = 10;

    /**
     * Values returned by getNFCStatus: 0 when NFC is present and on, 1 when present but off, and
     * -1 when the device has no NFC feature.
     */
    public static final int NFC_STATUS_SUCCESS = 0;
    public static final int NFC_STATUS_DISABLED_NFC = 1;
    public static final int NFC_STATUS_NO_EQUIP = NFC_STATUS_SUCCESS - 1;

    /**
     * Request codes for startActivityForResult: 9999 for the system NFC settings screen and 9998
     * for DeviceSelectActivity. REQUEST_CAMERA is a runtime permission request code.
     */
    private static final int SETTING_RETURN = 9999;
    private static final int PRINTERSCANNER_RETURN = SETTING_RETURN - 1;
    private static final int REQUEST_CAMERA  = 0;

    public static String EXTRA_MENUSELECT = "MENUSELECT";
    public static String EXTRA_PRINTERDATA = "PRINTERDATA";
    public static String EXTRA_RETURNTYPE = "RETURNTYPE";
    public static String EXTRA_SELECTEDID = "SELECTEDID";
    /**
     * EXTRA_MENUSELECT is a bit field: the bits below 0x0040 hold the mode (1, 2 or 3), and 0x0080
     * and 0x0100 are independent flags added to it.
     */
    public static int MENUSELECT_WIFICONNECT = 0x0001;
    public static int MENUSELECT_PRINT = 0x0002;
    public static int MENUSELECT_SCAN = 0x0003;
    public static int MENUSELECT_ONLY_NFC = 0x0040;
    public static int MENUSELECT_NEED_MFP = 0x0080;
    public static int MENUSELECT_NO_CHECK_DIALOG = 0x0100;
    /**
     * Values placed in EXTRA_RETURNTYPE on RESULT_OK: 1 means a ParcelablePrinterData is in
     * EXTRA_PRINTERDATA, and 2 means a saved device id string is in EXTRA_SELECTEDID.
     */
    public static int RETURNTYPE_PRINTERDATA = 1;
    public static int RETURNTYPE_SELECTEDID = 2;
    private int mMenuSelect;
    private boolean mIsOnlyNFC;
    private boolean mIsNeedMFP;
    private boolean mIsNoCheckDialog;
    private QrConnection mQrConnection;
    /**
     * Created in onCreate and disabled in onDestroy; it forwards device orientation changes to
     * onUpdateOrientation.
     */
    NfcConnectionOrientationListener mOrientation = null;

    /**
     * True only between enableForegroundDispatch and disableForegroundDispatch, so the adapter is
     * switched off only after it was switched on.
     */
    private boolean mIsReceiveNfc = false;
    /**
     * Set by onNewIntent when a tag payload has been captured; onResume clears it and starts
     * processing mNfcPayload.
     */
    private boolean mIsExecuteStartNFCProcess = false;
    private String mNfcPayload;
    private WifiJsonParameter mWifiJsonParameter;
    private ParcelablePrinterData mParcelablePrinterData;
    /**
     * Set when a tag is accepted and cleared only after the result is sent and the activity
     * finishes, so further tags are ignored while a connection is in progress.
     */
    private boolean mIsWifiConnect = false;
    /**
     * Error text shared between the background task steps and taskFinished; null at the end means
     * the whole NFC flow succeeded.
     */
    private String mMessage;
    private Handler mHandler = null;
    /**
     * Last known display rotation (a Surface.ROTATION_* value); onUpdateOrientation compares it
     * with the current one to detect a real screen rotation.
     */
    private int mRotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nfc_connection_dialog);


        mQrConnection = new QrConnection();
        mQrConnection.setReferenceActivity(this);
        //モード取得
        int menuselect = getIntent().getIntExtra(EXTRA_MENUSELECT,MENUSELECT_WIFICONNECT);
        // Masking with 0x0040 - 1 = 0x003F keeps only the mode bits. For 0x0082 (NEED_MFP plus
        // PRINT) mMenuSelect becomes 2 and mIsNeedMFP becomes true.
        mMenuSelect = menuselect & (MENUSELECT_ONLY_NFC - 1);
        // The NFC-only layout is chosen from the camera hardware, not from the MENUSELECT_ONLY_NFC
        // bit.
        mIsOnlyNFC = getIsOnlyNFCByCameraFeature();
        mIsNeedMFP = (menuselect & MENUSELECT_NEED_MFP) != 0x0000;
        mIsNoCheckDialog = (menuselect & MENUSELECT_NO_CHECK_DIALOG) != 0x0000;
        // QrConnection must know the no-check-dialog flag before scanning starts.
        mQrConnection.setNoCheckDialog(mIsNoCheckDialog);

        // Both mIsNeedMFP and mIsOnlyNFC must be set before this call, because initializeLayout
        // reads them to decide which controls to show.
        initializeLayout();
        // Records the starting rotation so the first orientation event does not trigger a needless
        // rebuild.
        mRotation = getWindowManager().getDefaultDisplay().getRotation();
        mHandler = new Handler();
        mOrientation = new NfcConnectionOrientationListener(this, this);
        mOrientation.enable();
        // When NFC is missing or off, the title shows the problem and an alert explains it; on
        // status 0 only the normal title is set.
        int nfcStatus = getNFCStatus(this);
        updateDialogMessage(nfcStatus);
        openNFCDialog(nfcStatus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops orientation callbacks so no rebuild is posted after the activity is gone.
        mOrientation.disable();
    }

    @Override
    public void onUpdateOrientation(int rotation) {
        boolean isRotate = false;
        int newRotation = getWindowManager().getDefaultDisplay().getRotation();
        if (mRotation != newRotation) {
            mRotation = newRotation;
            isRotate = true;
        }

        if (isRotate) {
            // Posting through mHandler, created on the main thread in onCreate, runs onRotate on
            // the UI thread and after the current callback returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onRotate();
                }
            });
        }
    }

    /**
     * Rebuilds the view tree for the new orientation. The camera state is captured before
     * setContentView replaces the views, and all listeners and the title are applied again to the
     * new views.
     */
    public void onRotate() {
        Log.d(TAG, "onRotate");
        boolean isCameraActive = mQrConnection.isCameraActive();
        setContentView(R.layout.activity_nfc_connection_dialog);
        initializeLayout();

        int nfcStatus = getNFCStatus(this);
        updateDialogMessage(nfcStatus);
        // When the camera was running, switchCameraStatus toggles it according to QrConnection's
        // current state and updates the freshly created camera label and image.
        if (isCameraActive) {
            switchCameraStatus();
        }
    }

    /**
     * Same rebuild as onUpdateOrientation, posted to the UI thread, but with no rotation
     * comparison.
     */
    public void onRotateByCamera() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRotate();
            }
        });
    }

    /**
     * Wires the controls of the current layout; it must be called again after every
     * setContentView. Controls that do not apply in the current mode are hidden instead of wired.
     */
    private void initializeLayout() {
        //MFPライン
        if (mIsNeedMFP) {
            ((Button) findViewById(R.id.dialog_mfp_select_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The saved devices are read again on each click, so devices added through
                    // DeviceSelectActivity are seen without restarting this screen.
                    SharedPreferences prefs = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                    PrinterDataManager printerDataManager = new PrinterDataManager(prefs);
                    if (printerDataManager.getInclude().size() > 0) {
                        showMfpSelectAlert();
                    } else {
                        showNoMfpAlert();
                    }
                }
            });
        } else {
            RelativeLayout mfpSelectLayout = (RelativeLayout) findViewById(R.id.dialog_mfp_select_layout);
            mfpSelectLayout.setVisibility(View.GONE);
        }

        //Finish
        findViewById(R.id.btnAlreadyConnected).setOnClickListener(this);

        //外側をタッチした時のイベント
        findViewById(R.id.container_background).setOnClickListener(this);

        //画面設定
        if (mIsOnlyNFC) {
            ((TextView) findViewById(R.id.dialog_message)).setText(" ");

            //QRボタンがない場合
            findViewById(R.id.dialog_camera_button_contents).setVisibility(View.GONE);

            //カメラボタン
        } else {
            findViewById(R.id.btnDialogCamera).setOnClickListener(this);
        }
    }

    /**
     * Builds a single-choice list whose entry 0 is a settings label with an empty id, followed by
     * the saved devices. With two saved devices the arrays have length 3, and choosing which = 2
     * returns the id of the second device.
     */
    private void showMfpSelectAlert() {
        SharedPreferences prefs = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        PrinterDataManager printerDataManager = new PrinterDataManager(prefs);

        ArrayList<PrinterData> includeData = printerDataManager.getInclude();
        CharSequence nameList[] = new CharSequence[includeData.size() + 1];
        final CharSequence idList[] = new CharSequence[includeData.size() + 1];
        nameList[0] = getString(R.string.printer_setting_message_nfc);
        idList[0] = "";
        int baseIndex = 1;
        for (PrinterData data : includeData) {
            nameList[baseIndex] = data.getnameWithoutPrefix();
            idList[baseIndex] = data.getId();
            baseIndex++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_message_select_mfp);
        builder.setCancelable(false);

        builder.setSingleChoiceItems(nameList, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A device row returns its id right away as RETURNTYPE_SELECTEDID. Row 0 only
                // closes the list; device registration is reached through the neutral button.
                if (which > 0) {
                    Intent intent = getIntent();
                    intent.putExtra(EXTRA_RETURNTYPE, RETURNTYPE_SELECTEDID);
                    intent.putExtra(EXTRA_SELECTEDID, idList[which].toString());
                    setResult(RESULT_OK, intent);
                    finish();
                } else { // Setting ListItem
                    dialog.cancel();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNeutralButton(R.string.dialog_message_button_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(NfcConnectionDialogActivity.this, DeviceSelectActivity.class);
                // The result comes back to onActivityResult, which acts only on SETTING_RETURN, so
                // returning from device selection does not reopen this list.
                startActivityForResult(intent, PRINTERSCANNER_RETURN);
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Explains that no device is saved, using the scanner wording only when mode 3 was requested.
     * Pressing OK opens the selection list anyway, which then holds only the settings entry.
     */
    private void showNoMfpAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(mMenuSelect == MENUSELECT_SCAN ? R.string.MSG_NO_SCANNER_NFC : R.string.MSG_NO_PRINTER_NFC);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showMfpSelectAlert();
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SETTING_RETURN:
                int nfcStatus = getNFCStatus(this);
                updateDialogMessage(nfcStatus);
                openNFCDialog(nfcStatus);
                break;
        }
    }

    /**
     * Returns false only when the device reports both a camera and autofocus; QR scanning is
     * offered only in that case.
     */
    private boolean getIsOnlyNFCByCameraFeature() {
        PackageManager packageManager = getPackageManager();
        boolean result = true;
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            result = false;
        }
        return result;
    }

    /**
     * Returns -1 when the device lacks the NFC feature, before the adapter is used. For a device
     * with NFC switched off, 0 |= 1 gives 1; otherwise the result stays 0.
     */
    private int getNFCStatus(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        int        nfcStatus  = 0;

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcStatus = NFC_STATUS_NO_EQUIP;
        } else if (!nfcAdapter.isEnabled()) {
            nfcStatus |= NFC_STATUS_DISABLED_NFC;
        }

        return nfcStatus;
    }

    /**
     * Maps a status to title, message and settings action under the keys "title", "message" and
     * "action". Only the NFC-disabled case supplies an action; every other case uses "" so no
     * settings button is added. Unknown status values get "-" placeholders.
     */
    private SimpleArrayMap<String, String> getMessageDataFromStatus(final int nfcStatus) {
        String title;
        String message;
        String settingAction;

        if (nfcStatus == NFC_STATUS_SUCCESS) {
            title = getResources().getString(R.string.dialog_message_nfc_title_normal);
            message = getResources().getString(R.string.dialog_message_nfc_message_normal);
            settingAction = "";
        } else if (nfcStatus == NFC_STATUS_NO_EQUIP) {
            title = getResources().getString(R.string.dialog_message_nfc_title_invalid_device);
            message = getResources().getString(R.string.dialog_message_nfc_message_invalid_device);
            settingAction = "";
        } else if ((nfcStatus & NFC_STATUS_DISABLED_NFC) != 0) {
            title = getResources().getString(R.string.dialog_message_nfc_title_disabled);
            message = getResources().getString(R.string.dialog_message_nfc_message_disabled);
            settingAction = Settings.ACTION_NFC_SETTINGS;
        } else {
            title = "-";
            message = "-";
            settingAction = "";
        }

        SimpleArrayMap<String, String> dataMap = new SimpleArrayMap<String, String>();
        dataMap.put("title", title);
        dataMap.put("message", message);
        dataMap.put("action", settingAction);

        return dataMap;
    }

    private void updateDialogMessage(final int nfcStatus) {
        SimpleArrayMap<String, String> dataMap = getMessageDataFromStatus(nfcStatus);

        // Title
        TextView titleTextView = (TextView) findViewById(R.id.dialog_title);
        // The title view may be missing from a layout variant, so the null check keeps the update
        // optional.
        if (titleTextView != null) {
            titleTextView.setText(dataMap.get("title"));
        }
    }

    /**
     * Shows a non-cancelable alert only for a non-zero status. OK just closes it, and the settings
     * button, present only when an action exists, opens that system screen with SETTING_RETURN.
     */
    private void openNFCDialog(final int nfcStatus) {
        if (nfcStatus == NFC_STATUS_SUCCESS) {
            return;
        }

        SimpleArrayMap<String, String> dataMap = getMessageDataFromStatus(nfcStatus);
        final String settingAction = dataMap.get("action");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dataMap.get("title"));
        builder.setMessage(dataMap.get("message"));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (settingAction.length() >= 1) {
            builder.setNeutralButton(getResources().getString(R.string.dialog_message_button_setting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(settingAction);
                    startActivityForResult(intent, SETTING_RETURN);
                }
            });
        }
        builder.create();

        Dialog dialog = builder.show();
        // Together with setCancelable(false), this keeps the alert open until a button is pressed.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Centres the dialog views by equal margins. Example with density 2 and 600x400 dp: the size
     * is 1200x800 px with 20 px padding. On a 720x1280 display the width 800 >= 700, so both sides
     * are clamped to 1260x700 and every margin is 10 px.
     */
    private void resizeDialogBase(Activity activity, int layoutHeight, int layoutWidth, int minPadding) {
        View background = activity.findViewById(R.id.dialog_background);
        View baseLayout = activity.findViewById(R.id.dialog_layout_base);
        if (background == null || (baseLayout == null)) {
            return;
        }

        Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);

        float density = activity.getResources().getDisplayMetrics().density;

        int minLayoutPadding = (int) (minPadding * density);
        int baseLayoutHeight = (int) (layoutHeight * density);
        int baseLayoutWidth = (int) (layoutWidth * density);
        // If either dimension overflows, both are clamped together, so a layout too wide but short
        // enough still grows to nearly full height.
        if (baseLayoutHeight >= (displaySize.y - minLayoutPadding) ||
            baseLayoutWidth >= (displaySize.x - minLayoutPadding)) {
            baseLayoutHeight = displaySize.y - minLayoutPadding;
            baseLayoutWidth = displaySize.x - minLayoutPadding;
        }
        int heightMargin = (displaySize.y - baseLayoutHeight) / 2;
        int widthlMargin = (displaySize.x - baseLayoutWidth) / 2;

        FrameLayout.LayoutParams backgroundParams = (FrameLayout.LayoutParams) background.getLayoutParams();
        FrameLayout.LayoutParams baseLayoutParams = (FrameLayout.LayoutParams) baseLayout.getLayoutParams();

        backgroundParams.setMargins(widthlMargin, heightMargin, widthlMargin, heightMargin);
        baseLayoutParams.setMargins(widthlMargin, heightMargin, widthlMargin, heightMargin);

        background.setLayoutParams(backgroundParams);
        baseLayout.setLayoutParams(baseLayoutParams);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Enable Dispatch
        //カメラ起動中はonResumeでも開始しない
        if (getNFCStatus(this) == NFC_STATUS_SUCCESS && !mQrConnection.isCameraActive()) {
            enableForegroundDispatch();
        }
        // Runs the processing deferred by onNewIntent here because a tag arrives while the
        // activity is paused, and the progress dialog needs a resumed activity.
        if (mIsExecuteStartNFCProcess) {
            mIsExecuteStartNFCProcess = false;
            startNFCProcess(mNfcPayload);
        }
    }

    /**
     * Routes tags to this activity while it is in the foreground, limited to NDEF_DISCOVERED tags
     * carrying the one MIME type below, so other tags are left to the system.
     */
    private void enableForegroundDispatch() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        PendingIntent pendingIntent = createPendingIntent();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            intentFilter.addDataType("application/x-vnd.sharp.mfp-wireless-settings");
        } catch (IntentFilter.MalformedMimeTypeException e) {
        }

        nfcAdapter.enableForegroundDispatch(this, pendingIntent,
                new IntentFilter[]{intentFilter}, null);
        mIsReceiveNfc = true;

        Log.d("NfcConnectionDialog", "enableForegroundDispatch");
    }

    /**
     * SINGLE_TOP makes a tag re-deliver to this existing instance through onNewIntent instead of
     * starting a second copy. Request code 0 and flags 0 are passed as is.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    @Override
    protected void onPause() {
        // Disable Dispatch
        disableForegroundDispatch();
        super.onPause();
    }

    private void disableForegroundDispatch() {
        if (mIsReceiveNfc) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            nfcAdapter.disableForegroundDispatch(this);
            mIsReceiveNfc = false;
            Log.d("NfcConnectionDialog", "disableForegroundDispatch");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("NfcConnectionDialog", "onNewIntent");
        // Tags are ignored while an earlier payload is still being processed; the flag is cleared
        // only when the result is sent.
        if (mIsWifiConnect) {
            return;
        }
        //NFC
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] parcelableArray = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first record of the first NDEF message is read; an empty array or an empty
            // message leaves the activity waiting for another tag.
            if (parcelableArray == null || parcelableArray.length < 1) {
                return;
            }

            NdefMessage ndef = (NdefMessage) parcelableArray[0];
            NdefRecord[] ndefRecordArray = ndef.getRecords();
            if (ndefRecordArray == null || ndefRecordArray.length < 1) {
                return;
            }

            NdefRecord ndefRecord = ndefRecordArray[0];

            mIsExecuteStartNFCProcess = true;
            // The payload bytes are decoded with the platform default charset and parsed later as
            // JSON by WifiJsonUtil.
            mNfcPayload = new String(ndefRecord.getPayload());
            mIsWifiConnect = true;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            //FINISH
            case R.id.btnAlreadyConnected:
                setResult(RESULT_CANCELED);
                finish();
                break;
            //Camera
            case R.id.btnDialogCamera:
                switchCameraStatus();
                break;
        }
    }

    /**
     * Runs the NFC flow under SDMProgressDialog: doTask does the work and taskFinished reports it.
     * Both fields are reset first so a failed earlier attempt cannot leak its message or
     * parameters into this one.
     */
    private void startNFCProcess(final String payload) {
        mMessage = null;//スレッド処理開始前にメッセージをクリア
        mWifiJsonParameter = null;
        String message = getString(R.string.MSG_WAITING);
        WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The waiting text gains a line about turning on Wi-Fi only when Wi-Fi is currently off;
        // the network-change line is always added.
        if (!mainWifi.isWifiEnabled()) {
            message = message + "\n" + getString(R.string.waiting_message_turn_on_wifi);
        }
        message = message + "\n" + getString(R.string.waiting_message_change_network);

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("message", message);
        SDMProgressDialog.openDialog(this, param, new SDMProgressDialog.Process() {
            @Override
            public boolean doTask(SDMProgressDialog.Tool tool) {
                boolean isGetPrinterDataSuccess = false;

                // A null parse result means the payload is not usable JSON. A non-empty error
                // message means values inside the payload are invalid; either way the flow stops
                // before Wi-Fi is touched.
                mWifiJsonParameter = WifiJsonUtil.parse(payload);
                if (mWifiJsonParameter == null) {
                    mMessage = getString(R.string.alert_message_invalid_nfcpayload);
                    return false;
                } else if (mWifiJsonParameter.getErrorMessage().length() > 0) {
                    //エラーメッセージがあればエラー
                    mMessage = getString(R.string.alert_add_message_failed_by_payload);
                    //ペイロードの値に問題があるなら次の処理には進ませない。
                    return false;
                }

                // On failure connectWiFiProcess has already set mMessage, and the task returns
                // false. On success the code waits one second before contacting the device.
                if (connectWiFiProcess(mWifiJsonParameter)) {
                    //Detect Default Network Change
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    boolean originalNetworkSwitch = false;
                    // From API 21, automatic switching of the default network is turned on while
                    // the device is queried, if it was off. The original setting is remembered so
                    // the finally block restores it only when this code changed it.
                    if (Build.VERSION.SDK_INT >= 21) {
                        NetworkManager networkManager = NetworkManager.getInstance();
                        originalNetworkSwitch = networkManager.isAutoSwitchDefaultNetwork();
                        if (!originalNetworkSwitch) {
                            networkManager.setAutoSwitchDefaultNetwork(true);
                        }
                    }

                    try {
                        // A null result covers both exceptions and timeouts; the error message
                        // then also points to the payload.
                        mParcelablePrinterData = getParcelablePrinterData(mWifiJsonParameter.getMfpParameter().getIpAddress());

                        if (mParcelablePrinterData == null) {
                            //例外発生や取得タイムアウトなどの理由で取得失敗
                            mMessage = getString(R.string.alert_message_failed_get_mfpinfo);
                            mMessage += "\n";
                            mMessage += getString(R.string.alert_add_message_failed_by_payload);
                        } else {
                            isGetPrinterDataSuccess = true;
                        }
                    } finally {
                        if (Build.VERSION.SDK_INT >= 21) {
                            NetworkManager networkManager = NetworkManager.getInstance();
                            if (!originalNetworkSwitch) {
                                networkManager.setAutoSwitchDefaultNetwork(false);
                            }
                        }
                    }
                }

                return isGetPrinterDataSuccess;
            }

            @Override
            public void taskFinished(SDMProgressDialog.Tool tool) {
                //メッセージがなければ成功なので自動的に戻る(オプション有効時は都度確認ダイアログを出すので自動的には戻らない)
                if (mMessage == null && mIsNoCheckDialog) {
                    sendNFCResult();

                    finish();
                    // Cleared after finish so no tag processing starts during teardown.
                    mIsWifiConnect = false;
                    return;
                }

                String message;
                if (mMessage != null) {
                    message = mMessage;
                } else {
                    message = getResources().getString(R.string.preview_connect_completed_message);
                }

                tool.messageDialog(message,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendNFCResult();

                        finish();
                        mIsWifiConnect = false;
                    }
                });
            }

            // Sends RESULT_OK with the printer data only when mMessage is null; any error yields
            // RESULT_CANCELED. isAlwaysOn is false only for the device's own access point ("SELF")
            // that is not always on ("NO"), and true for every other combination.
            private void sendNFCResult() {
                if (mMessage == null){
                    Intent intent = getIntent();

                    String apInfo = mWifiJsonParameter.getWifiParameter().getApInfo();
                    String alwaysAp = mWifiJsonParameter.getWifiParameter().getAlwaysAp();
                    if ("SELF".equals(apInfo) && "NO".equals(alwaysAp)) {
                        mParcelablePrinterData.setIsAlwaysOn(false);
                    } else {
                        mParcelablePrinterData.setIsAlwaysOn(true);
                    }

                    intent.putExtra(EXTRA_RETURNTYPE, RETURNTYPE_PRINTERDATA);
                    intent.putExtra(EXTRA_PRINTERDATA,mParcelablePrinterData);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED);
                }
            }
        });
    }


    /**
     * Joins the Wi-Fi network described by the payload. Returns false with mMessage set on a known
     * failure; exceptions are logged and rethrown. postTerminate runs on every exit path once the
     * manager exists. The field mWifiJsonParameter and the parameter are the same object for the
     * caller in startNFCProcess.
     */
    private boolean connectWiFiProcess(final WifiJsonParameter parameter) {
        LogUtil.d(TAG, "connectWiFiProcess:Start");
        LogUtil.d(TAG, "connectWiFiProcess:Parameter.SSID:" + parameter.getWifiParameter().getSsid());
        LogUtil.d(TAG, "connectWiFiProcess:Parameter.AuthType:" + parameter.getWifiParameter().getAuthType());

        //機器内アクセスポイント（非AlwaysON）の時は少し待機する
        if ("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo()) && "NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
            // Waits five seconds before connecting when the device's own non-always-on access
            // point is the target.
            Common.sleep(5000);
        }

        WifiConnectManager wifiConnectManager = null;
        try {
            wifiConnectManager = new WifiConnectManager(this);

            boolean isEnabled = wifiConnectManager.isEnabled();
            LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.isEnabled:" + isEnabled);
            // When Wi-Fi is off it is switched on, and failure ends the process. When it is
            // already on, the device's own non-always-on access point triggers a scan first; the
            // scan result is only logged.
            if (!isEnabled) {
                //WifiON
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.setEnabledTrue:Start");
                boolean isSetEnabledTrue = wifiConnectManager.setEnabledTrue();
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.setEnabledTrue:End:" + isSetEnabledTrue);

                if (!isSetEnabledTrue) {
                    mMessage = getString(R.string.alert_message_failed_turn_on_wifi);
                    LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                    return false;
                }
            } else {
                if ("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo()) && "NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
                    // 接続前にネットワークをスキャンする
                    LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.scanNetwork:Start");
                    boolean isScanSuccess = wifiConnectManager.scanNetwork();
                    LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.scanNetwork:End:" + isScanSuccess);
                }
            }


            int encType = WifiConnectManager.SEC_MODE_NONE;
            String authType = parameter.getWifiParameter().getAuthType();
            // NONE maps to 0 (open), WEP to 1, and WPA or WPA2 to 2. Any other auth type stays 0.
            switch (authType) {
                case "NONE":
                    encType = WifiConnectManager.SEC_MODE_NONE;
                    break;
                case "WEP":
                    encType = WifiConnectManager.SEC_MODE_WEP;
                    break;
                case "WPA":
                case "WPA2":
                    encType = WifiConnectManager.SEC_MODE_WPA;
                    break;
            }

            LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.connectNetwork:Start");
            int rtn = wifiConnectManager.connectNetwork(parameter.getWifiParameter().getSsid(), parameter.getWifiParameter().getPassword(), encType);
            LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.connectNetwork:End:" + rtn);

            // Results 1 and CONNECT_RESULT_SUCCESS continue. The three named failure codes set a
            // message and return false; any other code also falls through to success.
            switch (rtn) {
                case 1:
                    break;
                case WifiConnectManager.CONNECT_RESULT_SUCCESS:
                    break;
                case WifiConnectManager.CONNECT_RESULT_DISCONNECT_FAILURE:
                    mMessage = getString(R.string.alert_message_failed_disconnect_network);
                    LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                    return false;
                case WifiConnectManager.CONNECT_RESULT_ADD_SETTING_FAILURE:
                    mMessage = getString(R.string.alert_message_failed_add_networksetting);
                    mMessage += "\n";
                    mMessage += getString(R.string.alert_add_message_failed_by_payload);
                    LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                    return false;
                case WifiConnectManager.CONNECT_RESULT_CONNECT_FAILURE:
                    mMessage = getString(R.string.alert_message_failed_connect_network);
                    mMessage += "\n";
                    mMessage += getString(R.string.alert_add_message_failed_by_payload);
                    LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                    return false;
            }
        } catch (Exception e) {
            LogUtil.outputStackTrace(TAG,e);
            throw e;
        } finally {
            if (wifiConnectManager != null) {
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.postTerminate");
                wifiConnectManager.postTerminate();
            }
        }

        LogUtil.d(TAG, "connectWiFiProcess:End Success");
        return true;
    }

    /**
     * Resolves the address from the payload (an IP literal or a host name) and queries the first
     * resolved address with the first search profile and the app's language string. Any exception,
     * including a failed lookup, returns null.
     */
    private ParcelablePrinterData getParcelablePrinterData(final String ipAddr) {
        ParcelablePrinterData printerData = null;

        try {
            InetAddress[] inetAddress = InetAddress.getAllByName(ipAddr);
            if(inetAddress!= null) {
                if(inetAddress.length != 0) {
                    SharedPreferences prefs= getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                    ProfileData profileData = new ProfileData(prefs, getString(R.string.profilesearch1st));
                    GetMibManager getMibManager = new GetMibManager();

                    printerData = getMibManager.getMib(inetAddress[0], profileData, getString(R.string.lang));
                }
            }
        } catch (Exception e) {
            Log.e("NFC", "getParcelablePrinterData() fail", e);
            printerData = null;
        }

        return printerData;
    }

    /**
     * Toggles QR scanning. From Android M, a missing camera permission triggers a request instead,
     * and onRequestPermissionsResult then repeats this toggle.
     */
    private void switchCameraStatus() {
        boolean isNeedCheck;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.M) {
            isNeedCheck = this.getApplicationContext().checkSelfPermission(
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        } else {
            isNeedCheck = false;
        }

        if (isNeedCheck) {
            requestCameraPermission();
        } else {
            final TextView cameraText = (TextView) findViewById(R.id.cameraText);
            final View dialogDisplayImage = findViewById(R.id.dialogDisplayImage);
            // Opening the camera turns NFC dispatch off first and hides the NFC image. Closing it
            // shows the image again and restores dispatch only when NFC is usable.
            if (!mQrConnection.isCameraActive()) {
                disableForegroundDispatch();
                mQrConnection.openWithActivity(this);
                dialogDisplayImage.setVisibility(View.INVISIBLE);

                cameraText.setText(getResources().getString(R.string.dialog_button_nfc_finish_camera));
            } else {
                mQrConnection.closeCamera();
                dialogDisplayImage.setVisibility(View.VISIBLE);

                cameraText.setText(getResources().getString(R.string.dialog_button_nfc_start_camera));
                if (getNFCStatus(this) == NFC_STATUS_SUCCESS) {
                    enableForegroundDispatch();
                }
            }
        }
    }

    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // When the single camera permission is granted, the same toggle as switchCameraStatus
        // runs. When it is denied and the system will no longer show a rationale, as after the
        // user chose not to be asked again, the app's details screen is opened so the permission
        // can be granted there.
        switch (requestCode) {
            case REQUEST_CAMERA: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final TextView cameraText = (TextView) findViewById(R.id.cameraText);
                    final View dialogDisplayImage = findViewById(R.id.dialogDisplayImage);
                    if (!mQrConnection.isCameraActive()) {
                        disableForegroundDispatch();
                        mQrConnection.openWithActivity(this);
                        dialogDisplayImage.setVisibility(View.INVISIBLE);
                        cameraText.setText(getResources().getString(R.string.dialog_button_nfc_finish_camera));
                    } else {
                        mQrConnection.closeCamera();
                        dialogDisplayImage.setVisibility(View.VISIBLE);
                        cameraText.setText(getResources().getString(R.string.dialog_button_nfc_start_camera));
                        if (getNFCStatus(this) == NFC_STATUS_SUCCESS) {
                            enableForegroundDispatch();
                        }
                    }
                } else {
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= Build.VERSION_CODES.M) {
                        if (!this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            // アプリ設定の画面を起動して手動で設定を変更してもらう
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            this.startActivity(intent);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onQrConnected(final QrConnection.QrConnectionResultData data) {

        Intent intent = getIntent();

        if (data.isSuccess()) {
            intent.putExtra(EXTRA_RETURNTYPE, RETURNTYPE_PRINTERDATA);
            intent.putExtra(EXTRA_PRINTERDATA, data.getParcelablePrinterData());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * Static, and holding its parent only through a WeakReference, so the system's orientation
     * callbacks do not keep a destroyed activity alive.
     */
    static final class NfcConnectionOrientationListener extends OrientationEventListener {

        WeakReference<QrConnection.CameraOrientationListener> mParent;

        NfcConnectionOrientationListener(Context context, QrConnection.CameraOrientationListener parent) {
            super(context);
            mParent = new WeakReference<QrConnection.CameraOrientationListener>(parent);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Events are dropped once the parent has been collected and while the device lies flat
            // (ORIENTATION_UNKNOWN).
            if (mParent != null && mParent.get() != null) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    mParent.get().onUpdateOrientation(orientation);
                }
            }
        }
    }
}
