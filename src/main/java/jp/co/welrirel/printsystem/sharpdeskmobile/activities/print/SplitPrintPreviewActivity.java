/*
 * Builds the print preview and document selection screen on top of SplitBasePrintPreviewActivity.
 * onCreate sets the layout and inflates the row of print-option buttons into the previewfooter
 * container. It registers this activity as the click listener for each button and reads the
 * DISPLAYID, WEBURL and URLRECEIVE extras. Only if the intent has data does it go on to set up the
 * image area and the add and delete buttons. onConfigurationChanged rebuilds that footer and
 * reloads printer data. onDestroy deletes the file at mFilePath, terminates the mail receiver and,
 * on Android N and later, re-enables networks through WifiConnectManager.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.ReceiveMailWrapper;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

/**
 * プレビュー画面&文書選択画面を表すアクティビティクラス クラス
 */
public class SplitPrintPreviewActivity extends SplitBasePrintPreviewActivity {

    /**
     * (non-Javadoc)
     *
     * @see jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.SplitBasePrintPreviewActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.previewscroll);

        setTitle(getString(R.string.printmenue_title));

        LinearLayout head = (LinearLayout) this.findViewById(R.id.previewfooter);
        // The old footer views are removed first so that inflating again does not leave two
        // copies. Passing head to inflate attaches the new views to it.
        head.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();

        inflater.inflate(R.layout.previewscrollparts, head);

        // The inflated buttons are new view objects, so the listeners must be set again every time
        // the footer is inflated.
        this.findViewById(R.id.PrintPreview1).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview2).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview3).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview4).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview8).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview9).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview11).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview12).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview13).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview14).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview15).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview16).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview18).setOnClickListener(this);

        // If the extra is missing, displayID falls back to the ordinal of NON.
        displayID = this.getIntent().getIntExtra("DISPLAYID", Common.DISPLAYID_TYPE.NON.ordinal());
        webUrl = this.getIntent().getStringExtra("WEBURL");
        isUrlReceive = this.getIntent().getBooleanExtra("URLRECEIVE", false);

        isNewAdd = true;
        isNewAddFirst = true;
        // When there is no data, getUri has already called finish. Returning here skips the image
        // setup, because finish does not stop this method.
        if (super.getUri(getIntent()) == null) {
            return;
        }

        mFilePath = null;
        this.createImageView(mFilePath, true);

        this.findViewById(R.id.addimage).setVisibility(View.VISIBLE);
        this.findViewById(R.id.addimage).setOnClickListener(this);
        this.findViewById(R.id.delimage).setOnClickListener(this);
        this.onClickDetailAddImage();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileControl fileControl = new FileControl();
        // The file is erased only if mFilePath was set, and only after super.onDestroy has run.
        if (mFilePath != null) {
            fileControl.fileErase(mFilePath.getAbsolutePath());
        }

        ReceiveMailWrapper.getInstance().terminate();
        // Re-enabling the networks is done only on API 24 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WifiConnectManager wifiConnectManager = null;
            try {
                wifiConnectManager = new WifiConnectManager(this);
                wifiConnectManager.enableAllNetwork();
            } catch (Exception e) {
                LogUtil.outputStackTrace(this.getClass().getSimpleName(), e);
            } finally {
                // postTerminate runs whenever the manager was constructed, even if
                // enableAllNetwork threw. A constructor failure is only logged.
                if (wifiConnectManager != null) {
                    LogUtil.d(this.getClass().getSimpleName(),
                            "onDestroy:WifiConnectManager.postTerminate");
                    wifiConnectManager.postTerminate();
                }
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LinearLayout head = (LinearLayout) this.findViewById(R.id.previewfooter);
        // The activity handles the configuration change itself and is not recreated. The footer is
        // inflated again so it uses the resources for the new configuration, and its listeners are
        // set again.
        head.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();

        inflater.inflate(R.layout.previewscrollparts, head);

        this.findViewById(R.id.PrintPreview1).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview2).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview3).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview4).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview8).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview9).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview11).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview12).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview13).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview14).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview15).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview16).setOnClickListener(this);
        this.findViewById(R.id.PrintPreview18).setOnClickListener(this);

        // Printer data is fetched again after the footer has been rebuilt.
        this.reGetPrinterData();

    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @SuppressWarnings("static-method")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Returning true makes the inflated menu appear.
        inflater.inflate(R.menu.outprintpreview, menu);
        return true;
    }
}
