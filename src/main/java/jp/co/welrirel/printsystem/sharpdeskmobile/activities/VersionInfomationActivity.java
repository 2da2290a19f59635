/*
 * Shows the version screen: license and privacy-policy links, a build number, a no-network notice,
 * and two hidden panels. Holding the product view or the logo for five seconds toggles an
 * extra-option flag or a special-mode flag in the shared preferences and redraws the matching
 * panel. Each long press uses a start-time field, a background sleeping thread and the handler,
 * which posts the toggle back to the UI thread. Tapping a license link reads a text asset into a
 * scrolling dialog, and the privacy link opens a URL through an ACTION_VIEW intent.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/*
 * Activity to show version information.
 */
public class VersionInfomationActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Hold time shared by both long-press gestures. Each timer thread sleeps this long before
     * checking whether the finger is still down, so changing it changes both gestures.
     */
    private final long longPressEventTime = 5000; // [ms]
    /**
     * Created with the activity, so posted runnables run on the UI thread. The timer threads need
     * it because views may only be changed on that thread.
     */
    private final Handler mHandler = new Handler();
    // 付加オプション(拡張モード)制御用変数 0の場合はタッチが無い事を表す
    private long extraOptionStartTime = 0;
    // 特殊モード制御用変数 0の場合はタッチが無い事を表す
    private long specialModeStartTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.versioninfo);
        setTitle(getString(R.string.versioninfo_title));
        // バージョン番号作成・設定
        TextView license1 = (TextView) findViewById(R.id.license1);
        TextView license2 = (TextView) findViewById(R.id.license2);
        TextView license3 = (TextView) findViewById(R.id.license3);
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        TextView networkError = (TextView) findViewById(R.id.flag_networkerror);
        TextView license4 = (TextView) findViewById(R.id.license4);
        TextView privacyPolicy = (TextView) findViewById(R.id.privacy_policy);

        // Html.fromHtml renders the markup held in these string resources, such as link styling,
        // instead of showing the tags literally.
        license1.setText(Html.fromHtml(getString(R.string.license_string)));
        license2.setText(Html.fromHtml(getString(R.string.apachelicense_link)));
        license3.setText(Html.fromHtml(getString(R.string.cddllicense_link)));
        license4.setText(Html.fromHtml(getString(R.string.apachelicense_link2)));
        privacyPolicy.setText(Html.fromHtml(getString(R.string.privacy_policy)));
        license2.setOnClickListener(this);
        license3.setOnClickListener(this);
        appVersion.setText(createVersionNo());
        license4.setOnClickListener(this);
        privacyPolicy.setOnClickListener(this);

        // The network notice is only consulted on LOLLIPOP and later. On older releases it stays
        // hidden whatever the connection state.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            // ネットワーク接続無し通知
            if (NetworkManager.getInstance().isRegistNetwork()) {
                networkError.setVisibility(View.GONE);
            } else {
                networkError.setVisibility(View.VISIBLE);
            }
        }
        else {
            networkError.setVisibility(View.GONE);
        }

        findViewById(R.id.productview).setOnTouchListener(this);
        // Sets the panel's visibility from the stored flag, so a toggle made in an earlier visit
        // is still reflected when the screen opens again.
        viewExOptionView();

        findViewById(R.id.logo_version).setOnTouchListener(this);
        viewSpecialModeView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Zeroing both fields makes any timer thread still asleep fail its check on waking, so no
        // toggle is posted after the activity is gone.
        extraOptionStartTime = 0;
        specialModeStartTime = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Views other than the two registered ones fall through and report the event as consumed.
        boolean bRet = true;
        switch (v.getId()) {
            case R.id.productview:
                bRet = this.onTouchDetailProductView(v, event);
                break;
            case R.id.logo_version:
                bRet = this.onTouchDetailLogoVersion(v, event);
                break;
        }

        return bRet;
    }

    /**
     * onTouch処理(productview)
     * @param v
     * @param event
     * @return boolean
     */
    public boolean onTouchDetailProductView(View  v, MotionEvent event) {
        // The long press is detected by timestamp matching. For example, a down at t=1000 stores
        // 1000 and starts a thread that wakes at 6000. An up at 3000 stores 0, so that thread sees
        // 0 and does nothing. A new down at 4000 stores 4000, so the first thread sees 4000≠1000
        // and skips, and the second thread fires at 9000 if the finger is still down.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                extraOptionStartTime = (new Date()).getTime();
                final long localStartTime = extraOptionStartTime;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(longPressEventTime);
                        } catch (InterruptedException e) {
                        }
                        // スレッド連続の疎通や解放後の再タッチの対応の為、スレッドにより取得した開始時間とグローバル変数とが一致し、かつグローバル変数が0より大きい場合のみタッチイベント発効とする。
                        if (extraOptionStartTime > 0 && extraOptionStartTime == localStartTime) {
                            // Zeroed before posting, so the same press cannot toggle twice.
                            extraOptionStartTime = 0;
                            mHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    changeExtraOption();
                                    viewExOptionView();
                                }
                            });
                        }
                    }
                }).start();
                break;
            case MotionEvent.ACTION_UP:
                // Only ACTION_UP cancels the pending timer. Moves and every other action leave it
                // running.
                extraOptionStartTime = 0;
                break;
            default:
                break;
        }
        // Returning true for ACTION_DOWN is what makes the view receive the later ACTION_UP that
        // cancels the timer.
        return true;
    }

    /**
     * onTouch処理(LogoVersion)
     * @param v
     * @param event
     * @return boolean
     */
    public boolean onTouchDetailLogoVersion(View v, MotionEvent event) {
        // Same timestamp scheme as the product view, but with its own field, so the two gestures
        // run independently and cannot cancel each other.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                specialModeStartTime = (new Date()).getTime();
                final long localStartTime = specialModeStartTime;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(longPressEventTime);
                        } catch (InterruptedException e) {
                        }
                        // スレッド連続の疎通や解放後の再タッチの対応の為、スレッドにより取得した開始時間とグローバル変数とが一致し、かつグローバル変数が0より大きい場合のみタッチイベント発効とする。
                        if (specialModeStartTime > 0 && specialModeStartTime == localStartTime) {
                            specialModeStartTime = 0;
                            mHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    changeSpecialMode();
                                    viewSpecialModeView();
                                }
                            });
                        }
                    }
                }).start();
                break;
            case MotionEvent.ACTION_UP:
                specialModeStartTime = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * オプションメニューを表示しない。
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false here and in onPrepareOptionsMenu keeps the options menu from appearing
        // on this screen.
        return false;
    }

    /**
     * オプションメニューを表示しない。
     *
     * @param menu
     *            表示するオプションメニュー
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * 付加オプション(拡張モード)の有効、無効を切り替える。
     */
    private void changeExtraOption() {
        // The flag is read and written through a ProfileData built from the same preference file
        // and profile name that viewExOptionView reads, so the redraw that follows sees the new
        // value.
        SharedPreferences sharedPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData settings = new ProfileData(sharedPref, getString(R.string.profilesearch1st));
        // Inverts the stored flag, then writes it back through setProfileData. Without the write,
        // the redraw would still show the old state.
        settings.setIsExtraOptionEnabled(!settings.getIsExtraOptionEnabled());
        settings.setProfileData(sharedPref);
    }

    /**
     * 付加オプション(拡張モード)の有効、無効を変更する。
     */
    private void viewExOptionView() {
        View exOptionView = findViewById(R.id.exoptionview);
        SharedPreferences sharedPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData settings = new ProfileData(sharedPref, getString(R.string.profilesearch1st));
        // Only reads the flag and never changes it, so it is safe to call from both onCreate and
        // the posted toggle.
        if (settings.getIsExtraOptionEnabled() == true) {
            exOptionView.setVisibility(View.VISIBLE);
        } else {
            exOptionView.setVisibility(View.GONE);
        }
    }

    /**
     * 特殊モードの有効、無効を切り替える。
     */
    private void changeSpecialMode() {
        SharedPreferences sharedPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData settings = new ProfileData(sharedPref, getString(R.string.profilesearch1st));
        // Same read-invert-write pattern as changeExtraOption, applied to the special-mode flag.
        settings.setIsSpecialMode(!settings.getIsSpecialMode());
        settings.setProfileData(sharedPref);
    }

    /**
     * 特殊モードの有効、無効を変更する。
     */
    private void viewSpecialModeView() {
        View specialModeView = findViewById(R.id.specialmodeview);
        SharedPreferences sharedPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData settings = new ProfileData(sharedPref, getString(R.string.profilesearch1st));
        // GONE rather than INVISIBLE, so a hidden panel takes up no layout space.
        if (settings.getIsSpecialMode() == true) {
            specialModeView.setVisibility(View.VISIBLE);
        } else {
            specialModeView.setVisibility(View.GONE);
        }
    }

    /**
     * リンクテキストクリックイベント処理
     *
     * @param v
     *            TextView
     */
    @Override
    public void onClick(View v) {
        // リンクタップ直後無効
        List<View> disViewList = Common.getViewsAndSetClickableFalse(this,new Integer[] {R.id.license2, R.id.license3, R.id.privacy_policy});
        // Runs between disabling the link views and their delayed re-enabling, so a quick second
        // tap cannot open a second dialog or browser while the first is starting.
        onClickDetail(v);

        // リンクタップ直後無効の解除
    	Common.setClickableTrueDelay(disViewList) ;
    }

    /**
     * リンクテキストクリックイベント処理
     * @param v
     */
    private void onClickDetail(View  v) {
        switch (v.getId()) {
            case R.id.license2:
            // Both Apache links show the same LICENSE-2.0.txt asset.
            case R.id.license4:
                viewLicense(R.string.apachelicense_title, "LICENSE-2.0.txt");
                break;
            case R.id.license3:
                viewLicense(R.string.cddllicense_title, "CDDL.txt");
                break;
            case R.id.privacy_policy:
                // Any exception from parsing or launching is printed instead of crashing the
                // screen. ActivityNotFoundException, thrown when no app handles ACTION_VIEW for
                // the URL, is one example.
                try {
                    Uri uri = Uri.parse(getString(R.string.privacy_policy_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * ライセンス文を表示する。
     *
     * @param titleId
     *            ライセンス文タイトル
     * @param licenseFname
     *            ライセンス文ファイル名
     */
    private void viewLicense(int titleId, String licenseFname) {
        BufferedReader bgReader = null;
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            StringBuilder text = new StringBuilder();
            AssetManager assetMan = getResources().getAssets();
            // The asset is read line by line, with a newline appended after every line including
            // the last. An asset with three lines therefore gives text ending in a newline.
            bgReader = new BufferedReader(new InputStreamReader(assetMan.open(licenseFname)));
            String line;
            while ((line = bgReader.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }

            TextView licenseView = new TextView(this);
            ScrollView scrollView = new ScrollView(this);
            // The single-float setTextSize is in scaled pixels, which keeps long license text
            // compact inside the scroll view.
            licenseView.setTextSize(10);
            licenseView.setText(text.toString());
            scrollView.addView(licenseView);

            // A null button listener means OK only dismisses the dialog. Tapping outside the
            // dialog does not close it.
            builder
                .setTitle(getString(titleId))
                .setView(scrollView)
                .setPositiveButton(R.string.ok_msg, null)
                .show()
                .setCanceledOnTouchOutside(false);
        } catch (IOException e) {
            // When opening or reading the asset fails, no dialog is shown and the reader is
            // closed. The failure produces no message to the user.
            if (bgReader != null) {
                try {
                    bgReader.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        } finally {
            // Runs after both success and failure, so the reader is closed once the dialog has
            // been built.
            if (bgReader !=  null) {
                try {
                    bgReader.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
    }

    /**
     * バージョン番号生成
     * @return String バージョン情報
     */
    private String createVersionNo() {
        // The lang resource value decides the form of the number. When it is "ja" the result is
        // "2.4.4 (18)"; any other value gives "2.4.4 (18A)".
        String lang = getString(R.string.lang);
        if ("ja".equals(lang)) {
            return String.format("%s (%s)", "2.4.4", "18");
        } else {
            return String.format("%s (%sA)", "2.4.4", "18");
        }
    }
}
