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

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * This is a converter class that converts uncompressed monochrome data of a pdf or tiff file into a JPEG image.
 *
 */
public class ConvertMonochromeNoCompress extends ConvertMonochrome {

    /**
     * This is a Canvas variable for use in the drawing.
     */
    private Canvas canvas = null;

    /**
     * This is a paint variable for use in the drawing.
     */
    private Paint blackPaint;

    /**
     * Holds the current line.
     */
    private int row = 0;

    /**
     * Holds the current column.
     */
    private int col = 0;

    /**
     * Holds the starting point of the line (-1 if no).
     */
    private int startX = -1;

    /**
     * Holds the width of the image to be converted.
     */
    private int width = 0;

    /**
     * This is a default value of compression quality.
     */
    private int compressQuality = 80;

    /**
     * This method is a getter method of compressQuality.
     *
     * @return compressQuality
     */
    public int getCompressQuality() {
        return compressQuality;
    }

    /**
     * This method is a setter method of compressQuality.
     *
     * @param compressQuality
     */
    public void setCompressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
    }

    /**
     * This method converts from a input file (TIFF/PDF) to JPEG.
     *
     * @param filePath fileName want to convert
     * @param outfilePath path to create jpeg for print
     * @param width Width to create jpeg
     * @param height Height to create jpeg
     * @param scale scale applied to the drawing
     * @return true -> success false -> fail
     */
    @Override
    public boolean convertToJpeg(String filePath, String outfilePath, int width, int height, float scale) {
        Log.i("SDM", "start");

        // Creating Paint object for black
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);

        // Create the bitmap with the width rounded up to a multiple of 8
        boolean successJpeg = false;
        // readFile wraps to the next row after this.width bits, so rows are taken as whole bytes.
        // Width 1700 gives 213 bytes and a this.width of 1704, and the 4 padding bits are treated
        // as pixels at the right edge.
        int dwWidth = width / 8;
        int modWidth = width % 8;
        if (modWidth > 0) {
            dwWidth += 1;
        }
        this.width = dwWidth * 8;
        row = 0;
        col = 0;
        startX = -1;
        int widthCorrect = (int) (this.width * scale);
        int heightCorrect = (int) (height * scale);
        Bitmap bitmap = Bitmap.createBitmap(widthCorrect, heightCorrect, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bitmap);
        // Lines are drawn in unscaled pixel coordinates, and the canvas scale maps them onto the
        // scaled bitmap.
        canvas.scale(scale, scale);
        // Only black runs are drawn, so the background has to be white first.
        canvas.drawColor(Color.WHITE);

        try {

            int inLen = 0;
            // readFile gets one byte at a time and keeps row, col and startX in fields, so a black
            // run that crosses a buffer boundary carries over into the next read.
            byte[] data = new byte[524288];
            FileInputStream in = new FileInputStream(new File(filePath));
            try {
                while (true) {
                    // read data from file
                    inLen = in.read(data);
                    if (inLen == -1) {
                        break;
                    }
                    // draw to canvas
                    for (int i = 0; i < inLen; i++) {
                        readFile(data[i]);
                    }
                }
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // file errors
                    // NOP
                }
            }

            // Create the output file
            FileOutputStream out = new FileOutputStream(new File(outfilePath));

            // Compress bitmap to jpeg and save to output
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
            // Recycle bitmap using for converting.
            bitmap.recycle();

            // Close output
            out.close();

            successJpeg = true;

        } catch (IOException ex) {
            // processing of file conversion failure
            bitmap.recycle();
        }
        Log.i("SDM", "end");

        return successJpeg;
    }

    /**
     * Read the file in byte unit and order for adjustment according to line
     * feed.
     *
     * @param data inputData of readFile
     */
    private void readFile(byte data) {
        byte mask;
        int trans = data & 0xFF;

        // Read data every bit
        for (int i = 0; i < 8; ++i) {
            // Moves bit 7 - i of the byte into the sign position and shifts it down to 0 or 1, so
            // pixels are read most significant bit first. For 0x80, i = 0 gives 1 and i = 1 gives
            // 0.
            mask = (byte) (trans << (i + 24) >>> 31);

            // draw top of line code
            if (startX == -1 && isBlack(mask)) {
                // record topX of line code
                startX = col;

                // end of the black run
            } else if (startX != -1 && isWhite(mask)) {
                // draw line
                canvas.drawLine(startX, row, col - 1, row, blackPaint);
                // reset to find next top of line code
                startX = -1;
            }

            // if it is the end of line
            if (startX != -1 && col + 1 >= width) {
                // draw the line till the end
                canvas.drawLine(startX, row, col, row, blackPaint);
                // A run still open at the last column is drawn through that column, so it never
                // continues onto the next row.
                startX = -1;
            }
            col += 1;
            // create new line
            if (col >= width) {
                row += 1;
                col = 0;
            }
        }
    }

    /**
     * Return black pixel for pdf or tiff file.
     *
     * @param mask bit value of the pixel
     * @return Return -- true -->
     *         return pixel color black for pdf or tiff file false -->
     *         return pixel color white for pdf or tiff file
     */
    private boolean isBlack(int mask) {
        // PDF data uses 0 for black and TIFF data uses 1. For any other file_type both this and
        // isWhite return false, so nothing is drawn.
        return (file_type == Common.FILE_TYPE.PDF && mask == 0)
                || (file_type == Common.FILE_TYPE.TIFF && mask == 1);
    }

    /**
     * Return white pixel for pdf or tiff file.
     *
     * @param mask bit value of the pixel
     * @return Return -- true -->
     *         return pixel color white for pdf or tiff file false -->
     *         return pixel color black for pdf or tiff file
     */
    private boolean isWhite(int mask) {
        return (file_type == Common.FILE_TYPE.PDF && mask == 1)
                || (file_type == Common.FILE_TYPE.TIFF && mask == 0);
    }

}
