/*
 * Decodes a run-length coded monochrome bit stream (the class comment names MH / Fax G3) from a
 * file into a bitmap and saves it as a JPEG. convertToJpeg resets the decode state, prepares a
 * white scaled canvas and feeds every byte of the file to readFile. readFile reads bits
 * most-significant first and grows a code until the current colour's table has an entry for that
 * bit count and value, then draws black runs and switches colour. The code tables are built once
 * by setMap in each constructor, and the decode position lives in fields, so an instance decodes
 * one file at a time.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Monochrome(MH)壓縮格式(Fax G3)的TIFF轉為成JPEG格式的檔案
 */
public class ConvertMonochromeG3 extends ConvertMonochrome {
    
    public ConvertMonochromeG3() {
        setMap();
    }

    /**
     * The factors are stored as floats and multiply both the bitmap size and the canvas scale, so
     * the drawn runs stretch to the new size.
     */
    public ConvertMonochromeG3(final int wScale, final int hScale) {
        setMap();
        this.wScale = wScale;
        this.hScale = hScale;
    }

    final private StringBuilder outputString = new StringBuilder(20);

    /**
     * The canvas is created by convertToJpeg, and readFile must not run before it exists.
     */
    private Canvas canvas = null;
    /**
     * row and col are the current pixel position in unscaled source units. count is how many bits
     * are held in value since the last matched code.
     */
    private int row = 0;
    private int col = 0;
    private int count = 0;
    private int value = 0;
    /**
     * This is the colour of the run being read. Every row starts white.
     */
    private boolean isWhite = true;
    /**
     * Both tables use the outer key as the code length in bits, the inner key as the code's bit
     * value, and the mapped value as the run length in pixels.
     */
    private Map<Integer, Map<Integer, Integer>> blackMap;
    private Map<Integer, Map<Integer, Integer>> whiteMap;
    /**
     * colorMap points at whiteMap or blackMap, following isWhite.
     */
    private Map<Integer, Map<Integer, Integer>> colorMap;
    private Paint paint;
    private int compressQuality = 80;
    private float wScale = 1;
    private float hScale = 1;

    /**
     * @return Integer compressQuality
     */
    public int getCompressQuality() {
        return compressQuality;
    }

    /**
     * @param compressQuality
     *            設定するJPEG圧縮品質
     */
    public void setCompressQuality(final int compressQuality) {
        this.compressQuality = compressQuality;
    }

    @Override
    public boolean convertToJpeg(final String path, final String targetPath, int width, int height, float dpi) {

        paint = new Paint();
        paint.setColor(Color.BLACK);

        // The decode state is reset here so the same instance can convert another file.
        isWhite = true;
        row = 0;
        col = 0;
        value = 0;
        count = 0;
        setColor();
        final int w = (int) (width * dpi * wScale);
        final int h = (int) (height * dpi * hScale);

        // ARGB_4444 uses two bytes per pixel, half of ARGB_8888, which keeps large fax pages
        // within memory.
        final Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bm);
        // Scaling the canvas lets readFile draw in source pixel units while the bitmap holds the
        // scaled size.
        canvas.scale(dpi * wScale, dpi * hScale);
        // White runs only move col and are never drawn, so the background must already be white.
        canvas.drawColor(Color.WHITE);
        Log.i("SDM", "start");
        boolean ret = false;
        try {
            final FileInputStream fis = new FileInputStream(new File(path));
            try {
                final byte[] temp = new byte[524288];
                int n;
                while ((n = fis.read(temp)) != -1) {

                    // Only the first n bytes of the buffer are valid after each read.
                    for (int i = 0; i < n; i++) {
                        readFile(temp[i]);
                    }
                }
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
            // The JPEG is written only after the whole input is decoded. An IOException frees the
            // bitmap and returns false, while runtime exceptions propagate.
            final FileOutputStream fos = new FileOutputStream(new File(targetPath));
            bm.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);
            bm.recycle();
            fos.close();
            ret = true;
        } catch (IOException e) {
            bm.recycle();
        }
        Log.i("SDM", "end");
        return ret;

    }

    /**
     * Pushes the 8 bits of one byte through the code matcher. A code or end-of-line marker may
     * span byte boundaries, because value and count persist between calls.
     */
    private void readFile(final byte data) {
        setColor();
        for (int i = 0; i < 8; i++) {
            // Moves bit 7-i to the top of the int, and the unsigned shift leaves it as 0 or 1. For
            // the byte 0b10100000, i=0 gives 1 and i=1 gives 0. Sign extension of the byte is
            // shifted out, so it doesn't matter.
            final int bit = (data << (24 + i)) >>> 31;
            value = (value << 1) + bit;
            count++;
            // Bit counts with no table give null and simply keep accumulating. The white table has
            // no entries for 1-3 or 10 bits, for example.
            if (colorMap.get(count) != null && colorMap.get(count).containsKey(value)) {
                final int a = colorMap.get(count).get(value);
                if (!isWhite) {
                    // Only black runs are drawn, as a horizontal line from col to col+a on the
                    // current row.
                    canvas.drawLine(col, row, col + a, row, paint);
                }
                col += a;
                value = 0;
                count = 0;
                // A run under 64 ends the run and flips the colour. A larger value keeps the
                // colour, so a following code adds to the same run. For example, a black 64
                // followed by a black 6 draws 70 pixels and then switches to white.
                if (a < 64) {
                    isWhite ^= true;
                    setColor();
                }
            } else if (count > 8) {
                // 行末(EOL)を検出したら次の行へ
                if ((((value >>> 1) << 24) == 0) && (((value << 31) >>> 31) == 1)) {
                    outputString.delete(0, outputString.length());
                    // The row advances and col returns to 0 in unscaled units, so the next row
                    // also begins with white.
                    row++;
                    col = 0;
                    isWhite = true;
                    value = 0;
                    count = 0;
                    setColor();
                }
            }
        }
    }

    private void setColor() {
        if (isWhite) {
            colorMap = whiteMap;
        } else {
            colorMap = blackMap;
        }
    }

    /**
     * The tables are built once per instance. The black 11- and 12-bit tables repeat the white
     * entries for runs of 1792 and above, so those codes resolve the same way in either colour.
     */
    private void setMap() {
        whiteMap = new HashMap<>();
        Map<Integer, Integer> map4 = new HashMap<>();
        map4.put(12, 5);
        map4.put(14, 6);
        map4.put(11, 4);
        map4.put(8, 3);
        map4.put(15, 7);
        map4.put(7, 2);
        whiteMap.put(4, map4);
        Map<Integer, Integer> map5 = new HashMap<>();
        map5.put(7, 10);
        map5.put(27, 64);
        map5.put(8, 11);
        map5.put(20, 9);
        map5.put(18, 128);
        map5.put(19, 8);
        whiteMap.put(5, map5);
        Map<Integer, Integer> map6 = new HashMap<>();
        map6.put(7, 1);
        map6.put(24, 1664);
        map6.put(3, 13);
        map6.put(23, 192);
        map6.put(52, 14);
        map6.put(53, 15);
        map6.put(8, 12);
        map6.put(42, 16);
        map6.put(43, 17);
        whiteMap.put(6, map6);
        Map<Integer, Integer> map7 = new HashMap<>();
        map7.put(4, 23);
        map7.put(19, 26);
        map7.put(23, 21);
        map7.put(40, 24);
        map7.put(55, 256);
        map7.put(43, 25);
        map7.put(39, 18);
        map7.put(8, 20);
        map7.put(3, 22);
        map7.put(24, 28);
        map7.put(36, 27);
        map7.put(12, 19);
        whiteMap.put(7, map7);
        Map<Integer, Integer> map8 = new HashMap<>();
        map8.put(104, 576);
        map8.put(26, 31);
        map8.put(45, 44);
        map8.put(27, 32);
        map8.put(18, 33);
        map8.put(19, 34);
        map8.put(91, 58);
        map8.put(90, 57);
        map8.put(103, 640);
        map8.put(11, 48);
        map8.put(10, 47);
        map8.put(82, 49);
        map8.put(2, 29);
        map8.put(83, 50);
        map8.put(20, 35);
        map8.put(21, 36);
        map8.put(42, 41);
        map8.put(43, 42);
        map8.put(3, 30);
        map8.put(36, 53);
        map8.put(37, 54);
        map8.put(50, 61);
        map8.put(84, 51);
        map8.put(22, 37);
        map8.put(74, 59);
        map8.put(23, 38);
        map8.put(85, 52);
        map8.put(75, 60);
        map8.put(53, 0);
        map8.put(52, 63);
        map8.put(51, 62);
        map8.put(55, 384);
        map8.put(54, 320);
        map8.put(40, 39);
        map8.put(41, 40);
        map8.put(88, 55);
        map8.put(89, 56);
        map8.put(4, 45);
        map8.put(5, 46);
        map8.put(100, 448);
        map8.put(101, 512);
        map8.put(44, 43);
        whiteMap.put(8, map8);
        Map<Integer, Integer> map9 = new HashMap<>();
        map9.put(153, 1536);
        map9.put(217, 1280);
        map9.put(211, 896);
        map9.put(216, 1216);
        map9.put(210, 832);
        map9.put(214, 1088);
        map9.put(205, 768);
        map9.put(204, 704);
        map9.put(215, 1152);
        map9.put(152, 1472);
        map9.put(213, 1024);
        map9.put(212, 960);
        map9.put(155, 1728);
        map9.put(154, 1600);
        map9.put(219, 1408);
        map9.put(218, 1344);
        whiteMap.put(9, map9);
        Map<Integer, Integer> map11 = new HashMap<>();
        map11.put(13, 1920);
        map11.put(12, 1856);
        map11.put(8, 1792);
        whiteMap.put(11, map11);
        Map<Integer, Integer> map12 = new HashMap<>();
        map12.put(20, 2112);
        map12.put(21, 2176);
        map12.put(22, 2240);
        map12.put(23, 2304);
        map12.put(29, 2432);
        map12.put(28, 2368);
        map12.put(30, 2496);
        map12.put(31, 2560);
        map12.put(19, 2048);
        map12.put(18, 1984);
        whiteMap.put(12, map12);

        blackMap = new HashMap<>();
        Map<Integer, Integer> map2 = new HashMap<>();
        map2.put(3, 2);
        map2.put(2, 3);
        blackMap.put(2, map2);
        Map<Integer, Integer> map3 = new HashMap<>();
        map3.put(3, 4);
        map3.put(2, 1);
        blackMap.put(3, map3);
        Map<Integer, Integer> map4_ = new HashMap<>();
        map4_.put(3, 5);
        map4_.put(2, 6);
        blackMap.put(4, map4_);
        Map<Integer, Integer> map5_ = new HashMap<>();
        map5_.put(3, 7);
        blackMap.put(5, map5_);
        Map<Integer, Integer> map6_ = new HashMap<>();
        map6_.put(4, 9);
        map6_.put(5, 8);
        blackMap.put(6, map6_);
        Map<Integer, Integer> map7_ = new HashMap<>();
        map7_.put(4, 10);
        map7_.put(5, 11);
        map7_.put(7, 12);
        blackMap.put(7, map7_);
        Map<Integer, Integer> map8_ = new HashMap<>();
        map8_.put(7, 14);
        map8_.put(4, 13);
        blackMap.put(8, map8_);
        Map<Integer, Integer> map9_ = new HashMap<>();
        map9_.put(24, 15);
        blackMap.put(9, map9_);
        Map<Integer, Integer> map10 = new HashMap<>();
        map10.put(15, 64);
        map10.put(55, 0);
        map10.put(23, 16);
        map10.put(8, 18);
        map10.put(24, 17);
        blackMap.put(10, map10);
        Map<Integer, Integer> map11_ = new HashMap<>();
        map11_.put(103, 19);
        map11_.put(55, 22);
        map11_.put(24, 25);
        map11_.put(40, 23);

        map11_.put(13, 1920);
        map11_.put(12, 1856);
        map11_.put(8, 1792);

        map11_.put(23, 24);
        map11_.put(108, 21);
        map11_.put(104, 20);
        blackMap.put(11, map11_);
        Map<Integer, Integer> map12_ = new HashMap<>();
        map12_.put(105, 31);
        map12_.put(106, 32);
        map12_.put(107, 33);
        map12_.put(205, 29);
        map12_.put(204, 28);
        map12_.put(40, 56);
        map12_.put(44, 60);
        map12_.put(51, 320);
        map12_.put(210, 34);
        map12_.put(211, 35);
        map12_.put(214, 38);
        map12_.put(215, 39);
        map12_.put(36, 52);
        map12_.put(200, 128);
        map12_.put(84, 44);
        map12_.put(218, 42);

        map12_.put(20, 2112);
        map12_.put(21, 2176);
        map12_.put(85, 45);
        map12_.put(219, 43);
        map12_.put(86, 46);
        map12_.put(87, 47);
        map12_.put(104, 30);
        map12_.put(22, 2240);
        map12_.put(23, 2304);

        map12_.put(91, 256);
        map12_.put(90, 61);
        map12_.put(213, 37);
        map12_.put(212, 36);
        map12_.put(201, 192);
        map12_.put(29, 2432);
        map12_.put(101, 49);
        map12_.put(28, 2368);
        map12_.put(100, 48);
        map12_.put(53, 448);
        map12_.put(52, 384);
        map12_.put(55, 53);
        map12_.put(203, 27);
        map12_.put(202, 26);
        map12_.put(39, 55);
        map12_.put(108, 40);
        map12_.put(109, 41);
        map12_.put(30, 2496);
        map12_.put(102, 62);
        map12_.put(31, 2560);
        map12_.put(103, 63);
        map12_.put(43, 59);
        map12_.put(82, 50);
        map12_.put(83, 51);
        map12_.put(56, 54);
        map12_.put(88, 57);

        map12_.put(19, 2048);
        map12_.put(18, 1984);
        map12_.put(89, 58);
        blackMap.put(12, map12_);
        Map<Integer, Integer> map13 = new HashMap<>();
        map13.put(77, 832);
        map13.put(76, 768);
        map13.put(75, 704);
        map13.put(74, 640);
        map13.put(82, 1280);
        map13.put(83, 1344);
        map13.put(84, 1408);
        map13.put(85, 1472);
        map13.put(116, 1024);
        map13.put(117, 1088);
        map13.put(90, 1536);
        map13.put(91, 1600);
        map13.put(100, 1664);
        map13.put(101, 1728);
        map13.put(118, 1152);
        map13.put(119, 1216);
        map13.put(115, 960);
        map13.put(114, 896);
        map13.put(109, 576);
        map13.put(108, 512);
        blackMap.put(13, map13);
    }

}
