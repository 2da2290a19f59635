/*
 * Makes small PNG thumbnails of image files and bordered preview bitmaps. setThumbnailPicPiece
 * decodes the file, getThumbnailPic scales it so its longer side is about 50 pixels, and
 * saveBmpPIC writes the result into a thumbnail folder beside the source file. The thumbnail's
 * file name is derived from the source's parent directory name. getThumbnailBMP works on its own:
 * it loads a bitmap through Common and draws a grey one-pixel frame on it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * [機  能]  画像ファイル処理を行います.
 */
public class PictureCtrl {

    /**
     * [機  能] 画像ファイルからサムネイルを作成し、サムネイルフォルダに保存します.
     * @param path 画像ファイルパス
     * @param ext 画像ファイルの拡張子
     */
    public void setThumbnailPicPiece(String path, String ext) throws OutOfMemoryError, NullPointerException {

        // On API 28 and above, HEIC and HEIF files are decoded at full size from a stream; all
        // other formats are decoded at reduced size straight from the path.
        Bitmap bitmap = null;
        // API28以上で、HEIC/HEIF形式の場合、optionsを指定せず全データを読み込む
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && (ext.equalsIgnoreCase("HEIC") || ext.equalsIgnoreCase("HEIF"))) {
            // JpegのBitmap生成
            File f = new File(path);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                bitmap = BitmapFactory.decodeStream(fis);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Bitmap eBmp = getThumbnailPic(bitmap);
            saveBmpPIC(eBmp, path);
            bitmap.recycle();
        } else {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of the width and height, so a 4000x3000
            // image loads as 1000x750.
            opt.inSampleSize = 4;
            // JpegのBitmap生成
            bitmap = BitmapFactory.decodeFile(path, opt);
            Bitmap eBmp = getThumbnailPic(bitmap);
            saveBmpPIC(eBmp, path);
            bitmap.recycle();
        }
    }

    /**
     * [機  能] 画像データからサムネイル時画像を取得します.
     * @param srcBitmap 取得画像データオリジナル
     * @return サムネイル用画像データ
     */
    private Bitmap getThumbnailPic(Bitmap srcBitmap) {

        if (srcBitmap == null) {
            return null;
        }

        double divide = 1;
        if (srcBitmap.getWidth() < srcBitmap.getHeight()) {
            // The longer side sets the divisor. For 1000x750, divide is floor(1000/50) = 20 and
            // the output is 50x37, because 750/20 = 37.5 is floored.
            divide = Math.floor(srcBitmap.getHeight() / 50f);
        } else {
            divide = Math.floor(srcBitmap.getWidth() / 50f);
        }

        // When the longer side is under 50 pixels the divisor floors to 0, and the source bitmap
        // itself is returned unscaled.
        if (divide < 1) {
            return srcBitmap;
        }

        int disWidth = (int) Math.floor((double) srcBitmap.getWidth() / divide);
        int disHeight = (int) Math.floor((double) srcBitmap.getHeight() / divide);
        Bitmap eBmp = Bitmap.createScaledBitmap(srcBitmap, disWidth,
                disHeight, true);

        Matrix m = new Matrix();
        m.reset();
        float rot = 0;
        // The angle is zero, so the following createBitmap keeps the scaled image's orientation.
        m.postRotate(rot);

        eBmp = Bitmap.createBitmap(eBmp, 0, 0, eBmp.getWidth(),
                eBmp.getHeight(), m, true);
        return eBmp;
    }

    /**
     * [機  能] Bitmap画像をサムネイルフォルダにPNG形式で保存します.
     * @param eBmp Bitmap画像
     * @param srcPath 参照ファイルパス
     */
    private void saveBmpPIC(Bitmap eBmp, String srcPath) throws OutOfMemoryError {

        int getCutIndex = srcPath.lastIndexOf('/');
        String[] pathSpit = srcPath.split("/");
        // The thumbnail name comes from the parent directory name: text after its first '-', cut
        // at its last '-'. For ".../x-abc-1/img.jpg" this gives "abc", saved as
        // ".../x-abc-1/thumbnail/abc.png". The part left after the first cut must still contain a
        // '-', or substring throws.
        String trimPath = pathSpit[pathSpit.length - 2]
                .substring(pathSpit[pathSpit.length - 2].indexOf('-') + 1);
        trimPath = trimPath.substring(0, trimPath.lastIndexOf('-'));
        trimPath = trimPath.concat(".png");
        String thumbPath = srcPath.substring(0, getCutIndex + 1);

        // サムネイルフォルダが無ければ作成します。
        File thumbnailDir = new File(thumbPath
            + PathConstants.THUMBNAIL_FOLDER);
        // mkdir creates only the last folder level; if that fails, nothing is written and the
        // method returns quietly.
        if (!thumbnailDir.exists()) {
            // フォルダ作成失敗時は処理を終了します。
            if (!thumbnailDir.mkdir()) {
                return;
            }
        }

        // ファイル保存
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumbPath + PathConstants.THUMBNAIL_FOLDER
                   + trimPath);
            // PNG is lossless, so the quality value has no effect. The bitmap is recycled after
            // writing and cannot be used afterwards.
            eBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            eBmp.recycle();
        } catch (Exception e) {
            // 保存失敗時は何もしません（クローズはfinallyで行います）。
        } finally {
            // The stream is flushed and closed even after a failed write; if that fails, close is
            // tried once more and any error is ignored.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    try {
                        out.close();
                    } catch (Exception elast) {
                    }
                }
            }
        }
    }

    /**
     * サムネイルを生成します<br>
     * 
     * @param srcPath
     *            取得元ファイルのパス
     * @return 生成されたサムネイル
     */
    public Bitmap getThumbnailBMP(String srcPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap srcMap = Common.getMutableBitmap(srcPath, options);
        if (srcMap != null) {

            Paint paint = new Paint();
            paint.setStrokeWidth(1f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(193, 193, 193));

            // Canvas can only draw into a mutable bitmap, so the frame is drawn directly onto the
            // loaded bitmap, and that bitmap is returned.
            Canvas canvas = new Canvas(srcMap);

            // Right and bottom are size minus 1 so the stroke stays inside the image; a 100x80
            // bitmap gets a frame from (0,0) to (99,79).
            canvas.drawRect(0, 0, srcMap.getWidth() - 1, srcMap.getHeight() - 1,
                    paint);

        }
        // Returns null when the bitmap could not be loaded.
        return srcMap;
    }

}
