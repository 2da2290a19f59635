/*
 * Shows a preview for a received file: it loads "preview_001.jpg" from the same directory as a
 * given HTML file into an ImageView, along with its name, modified date and pixel size, and
 * records whether it is portrait. setPreviewImageView shows a spinner that cannot be cancelled. It
 * then starts a worker thread that turns on the deny-NFC flag in NFCAcceptedDialogActivity and
 * posts the view update to the activity's Handler. The caller waits for that thread with join.
 * getUri and getFilePath turn the launching intent's data into a java.net.URI and then a File, and
 * they finish the activity when the data is missing or malformed. Back-key handling and
 * title-string building are shared with subclasses.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;

/**
 * プレビュー画面の基底クラス
 */
public class SplitPreviewActivity extends FragmentActivity {

    /**
     * ロード中ダイアログ
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created while the activity is being constructed, so it is bound to the main looper. Every
     * view change in the preview runs through it.
     */
    private final Handler mHandler = new Handler();

    // プレビュー画面の向き(true:縦、false:横)
    boolean isVertical = true;

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * プレビュー処理
     */
    void setPreviewImageView(final File htmlFile) {
        // プログレスダイアログ宣言
        mProgressDialog = new ProgressDialog(this);
        // The spinner is set so that neither Back nor an outside touch can close it. It stays up
        // until the worker calls dismiss.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnDismissListener(
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        mProgressDialog.show();

        Runnable task = new Runnable() {

            @Override
            public void run() {
                // The earlier state is kept so that only a flag turned on here is turned off
                // later. If NFC was already denied, the flag is left as it was.
                final boolean denyNFC = NFCAcceptedDialogActivity.isDenyNfc();
                if (!denyNFC) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    // This only posts the view update. The image decode and the text changes run
                    // later, on the handler's thread.
                    getPreviewImageExec(htmlFile);
                } finally {
                    // Runs in finally so the flag restore is queued even if posting the preview
                    // update throws. It runs on the handler after the preview update.
                    if (!denyNFC) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        });
                    }
                }
                // This is called from the worker thread right after posting. The spinner can
                // therefore close before the posted preview update has run.
                mProgressDialog.dismiss();
            }
        };

        Thread thread = new Thread(task);
        thread.start();
        try {
            // The join waits only for the worker, which just posts work, so the preview update
            // runs afterwards on the handler's looper. An interrupt is ignored, and the method
            // returns at once.
            thread.join();
        } catch (InterruptedException e1) {

        }
    }

    /**
     * プレビュー画像とファイル情報をプレビュー画面に反映する。
     */
    private void getPreviewImageExec(final File htmlFile) {

        this.mHandler.post(new Runnable() {

            @Override
            public void run() {
                ImageView imageView = (ImageView) findViewById(R.id.image);
                File file = null;

                if (htmlFile != null) {
                    String previewPath = htmlFile.getParent() + File.separator + "preview_001.jpg";
                    file = new File(previewPath);
                }

                // ファイル名
                TextView textFileTitle = (TextView) findViewById(R.id.filename_value);
                if (file != null) {
                    textFileTitle.setText(file.getName());
                }

                // If there is no HTML file or no preview on disk, the blank picture icon is shown
                // instead of a decoded bitmap.
                if (file == null || !file.exists()) {
                    imageView.setImageResource(R.drawable.icon_picture_blank);
                } else {
                    Bitmap mOldPreviewImage = null;
                    mOldPreviewImage = loadImage(file.getAbsolutePath());
                    imageView.setImageBitmap(mOldPreviewImage);
                }


                if (file != null && file.exists()) {
                    // The date is the file's last-modified time, formatted as year/month/day in
                    // the default locale.
                    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
                    Date filedate = new Date(file.lastModified());
                    TextView date_value = (TextView) findViewById(R.id.date_value);
                    date_value.setText(dateformat.format(filedate));

                    TextView size_value = (TextView) findViewById(R.id.size_value);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This decode reads only the bounds. It fills outWidth and outHeight without
                    // allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    // For example, a 1200x800 image shows as "1200×800" and sets isVertical to
                    // false. A square image counts as vertical.
                    size_value.setText(options.outWidth + "×" + options.outHeight);

                    //向きを取得する
                    isVertical = !(options.outWidth>options.outHeight);

                } else {
                    // All three fields are cleared, including the file name. The name may already
                    // have been set above for a file that does not exist.
                    TextView textFileTitle2 = (TextView) findViewById(R.id.filename_value);
                    textFileTitle2.setText("");

                    TextView textFileDate2 = (TextView) findViewById(R.id.date_value);
                    textFileDate2.setText("");

                    TextView textFileSize2 = (TextView) findViewById(R.id.size_value);
                    textFileSize2.setText("");

                    // When there is no preview, the orientation falls back to vertical.
                    isVertical = true;
                }

            }
        });

    }

    /**
     * ビットマップロード
     * @param nPath ファイル名
     * @return ビットマップ
     */
    private Bitmap loadImage(String nPath) {
        // ビットマップ
        Bitmap image = null;

        // 画像サイズを取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, and the second pass decodes the reduced
        // bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(nPath, options);

        // 縮小サイズを決める
        int scale = (options.outWidth / 200 + 1);
        // The sample size is the larger of the two ratios against a 200x150 box. For 1200x800:
        // 1200/200+1=7 and 800/150+1=6, so the scale is 7. An image smaller than the box on both
        // sides gets 1, which is full size. The decoder may round the value down to a power of
        // two.
        int scale2 = (options.outHeight / 150 + 1);
        if (scale2 > scale)
            scale = scale2;

        // 縮小して画像を生成
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        image = BitmapFactory.decodeFile(nPath, options);

        return image;
    }

    /**
     * インテントのデータからファイルを取得する。<br>
     */
    File getFilePath(Intent intent) {
        // A null result means getUri has already called finish. Callers should stop on null.
        URI uri = getUri(intent);

        if (uri == null) {
            return null;
        }

        File file = null;

        try {
            // File(URI) throws for URIs that are not file: URIs, such as content: URIs. The
            // exception is caught, so null is returned.
            file = new File(uri);
        } catch (Exception e) {
            // URIがファイルを表さない場合ここへ
        }
        return file;
    }

    /**
     * Uri取得
     *
     * @param intent その他引き継ぎ情報
     */
    URI getUri(Intent intent) {
        URI oURI = null;
        // finish() only schedules closing the activity. The null return is what tells callers to
        // stop.
        if (intent.getData() == null) {
            this.finish();
            return null;
        }

        Uri urideta = intent.getData();

        try {
            // Converts the Android Uri to a java.net.URI. A syntax error also finishes the
            // activity and returns null.
            oURI = new URI(urideta.toString());
        } catch (URISyntaxException e) {
            // エラーの場合
            this.finish();
            return null;
        }
        return oURI;
    }


    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Both the down and up events of Back are consumed. Only the up event finishes, with
        // RESULT_CANCELED and the original intent.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if(event.getAction() == KeyEvent.ACTION_UP) {
                setResult(RESULT_CANCELED, this.getIntent());
                finish();
                return true;
            }else if(event.getAction() == KeyEvent.ACTION_DOWN){
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * プレビュー画面タイトル文字列生成
     * @param printData PrinterData
     * @param totalPage 総ページ数
     * @return プレビュー画面タイトル文字列
     */
    String createTitleString(PrinterData printData, int totalPage) {
        // The printer name, without its prefix and wrapped in double quotes, is placed into the
        // preview_print format string.
        String printerInfo = "\"" + printData.getnameWithoutPrefix() + "\"";
        String printingStr = getString( R.string.preview_print );
        String baseStr = String.format(printingStr, printerInfo);
        return createTitleString(baseStr, totalPage);
    }

    /**
     * プレビュー画面タイトル文字列生成
     * @param base プレビュー画面タイトル文字列の基準文字列
     * @param totalPage 総ページ数
     * @return プレビュー画面タイトル文字列
     */
    private String createTitleString(String base, int totalPage) {
        String pageInfo = "";
        // When totalPage is 0 or negative, the base string is returned unchanged. For example,
        // with 3 the result is base + " (" + title_page formatted with 3 + ")".
        if (totalPage >= 1) {
            String titlePage = getString(R.string.title_page);
            String baseStr = String.format(titlePage, totalPage);
            pageInfo = " (" + baseStr + ")";
        } else {
            return base;
        }
        return base + pageInfo;
    }


}
