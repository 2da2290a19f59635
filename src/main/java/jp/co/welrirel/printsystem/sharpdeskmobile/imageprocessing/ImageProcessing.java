/*
 * Wraps a native image library with Java helpers that turn G4, G3 or uncompressed image data and
 * document pages into JPEG files, and that merge image files into a PDF or a multi-page TIFF. Each
 * single-image conversion writes a temporary .bmp beside the requested output through a native
 * call, passes it to convertBitmapToJpeg and then deletes the .bmp. The JPEG therefore lands at
 * the output path's base name plus .jpg. Negative native results are passed straight through.
 * Thrown problems become codes: -4 file not found, -3 I/O, -2 out of memory and -9999 anything
 * else. Success returns 1, except where a page count is returned. The merge helpers only copy the
 * list to an array and forward it. writeJpg is a pure-Java path that redraws a 24-bit BMP in black
 * and white.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageProcessing {

    private static final String JNILIB = "SharpDeskMobileUtility";
    static {
        // Runs once, when the class is first initialized. If the library can't be found, that
        // initialization fails with UnsatisfiedLinkError and no method here is usable.
        System.loadLibrary(JNILIB);
    }

    public enum paperSize{
        A3WIDE, A3, A4, A5, B4, B5, LEDGER, LETTER, LEGAL, EXECUTIVE, INVOICE , FOOLSCAP, S8k, S16k, DL, C5, COM10, MONARCH, JPOST, KAKUGATA2, CHOKEI3, YOKEI2, YOKEI4
    }

    public enum nupOrder{
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, UPPERLEFT_TO_RIGHT, UPPERLEFT_TO_BOTTOM, UPPERRIGHT_TO_LEFT, UPPERRIGHT_TO_BOTTOM
    }

    public native int cnvG4BMPFromData(byte[] inputData, int width, int height, String outputPath, int horizontalResolution, int verticalResolution);
    public native int cnvNoCompBMPFromData(byte[] inputData, int width, int height, int bits, String outputPath);
    public native int cnvG3BMPFromData(byte[] inputData, int width, int height, String outputPath);
    public native int cnvG4BMP(String inputPath, String[] outputPath);
    public native int cnvBMPJPEG(String inputPath, String outputPath, String[] tmpPath);
    /**
     * Sets the size of the out-arrays handed to cnvG4BMP and cnvBMPJPEG, so the native side has
     * room for at most 99 paths. It is public and not final, so changing it affects only arrays
     * built afterwards.
     */
    public int TIFF_PAGE_MAX = 99;

    public native int mergeJpegToPdfImple(String[] inputPaths, String outputPath, int paper, int nup, int order, boolean border_print, int[] margin);
    public native int mergeG4ToPdfImple(String[] inputPaths, String outputPath, int orientation, int n_up_value, int n_up_order, boolean border_print, int[] topMargin, int[] leftMargin, int[] rightMargin, int[] bottomMargin, int[] offSet);
    public native int mergeG3ToPdfImple(String[] inputPaths, String outputPath, int orientation, int n_up_value, int n_up_order, boolean border_print, int[] topMargin, int[] leftMargin, int[] rightMargin, int[] bottomMargin, int[] offSet);
    public native int mergeNonCompToPdfImple(String[] inputPaths, String outputPath, int orientation, int n_up_value, int n_up_order, boolean border_print, int[] topMargin, int[] leftMargin, int[] rightMargin);
    public native int mergeTiffBinalyToMultiPageTiffImple(String[] inputPaths, int ifjpe, int[] dpi, int[] widths, int[] heights, int[] binarize, int[] lengths, String outputPath);

    /**
     * Performs no conversion. It only appends the path out.jpeg in the input's folder and reports
     * success; for example /sdcard/a/doc.pdf gives /sdcard/a/out.jpeg. The input's existence is
     * not checked.
     */
    public int convertPdfToJpeg(String inputPath, List<String> outputFiles){
        int ret_cnv = 1;
        File input = new File(inputPath);
        String strJpegPath = input.getParent() + File.separator  + "out.jpeg";
        // 出力先パスを追加するのみで変換は行わない
        outputFiles.add(strJpegPath);
        return ret_cnv;
    }

    public int convertTiffG4BinalyToJpeg(byte[] inputData, int width, int height, String outputPath){
        // Passes 1 for both resolutions; the other overload hands its values on to the native G4
        // decoder.
        return convertTiffG4BinalyToJpeg(inputData, width, height, outputPath, 1, 1);
    }

    public int convertTiffG4BinalyToJpeg(byte[] inputData, int width, int height, String outputPath, int horizontalResolution, int verticalResolution){
        int ret_cnv = 1;
        // Receives the JPEG path from convertBitmapToJpeg but is local, so the path never reaches
        // the caller.
        List<String> outputFiles_internal = new ArrayList<String>();

        try {
            /*
             * outputfile (拡張子無し)
             */
            int nDotPos = outputPath.lastIndexOf(".");
            // A dot at index 0 leaves nothing before the extension and returns -4. A path with no
            // dot gives -1, so substring throws and the result becomes -9999.
            if(nDotPos == 0) {
                ret_cnv = -4;
                return ret_cnv;
            }

            // For example /tmp/page.jpeg becomes /tmp/page.bmp, and the JPEG later written from it
            // is /tmp/page.jpg rather than the name passed in.
            String strBmpOutputPath = outputPath.substring(0, nDotPos) + ".bmp";

            /*
             * Tiff(G4)からBitmap
             */

            ret_cnv = cnvG4BMPFromData(inputData, width, height, strBmpOutputPath, horizontalResolution,verticalResolution);
            // A negative native code is returned as it is, and the JPEG step is skipped.
            if(ret_cnv<0){
                return ret_cnv;
            }

            /*
             * BitmapからJpeg
             */
            ret_cnv = convertBitmapToJpeg(strBmpOutputPath, outputFiles_internal);

            if(ret_cnv !=  1){
                return ret_cnv;
            }

            /*
             * Bitmapファイルの破棄
             */
            File bmp_element = new File(strBmpOutputPath);
            // Reached only after the JPEG step returned 1; the early returns above leave the .bmp
            // on disk.
            if (bmp_element.exists()) {
                bmp_element.delete();
            }

        } catch (java.io.FileNotFoundException e) {
            // convertBitmapToJpeg rethrows its exceptions, so failures in either step are mapped
            // to codes here.
            ret_cnv = (-4);
        } catch (java.io.IOException e) {
            ret_cnv = (-3);
        } catch (java.lang.OutOfMemoryError e) {
            ret_cnv = (-2);
        } catch (Exception e) {
            ret_cnv = (-9999);
        }

        return ret_cnv;
    }

    /**
     * Writes the decoded image straight to outputPath with both resolutions set to 1 and no JPEG
     * step, so the caller's file name is used unchanged.
     */
    public int convertTiffG4BinalyToBmp(byte[] inputData, int width, int height, String outputPath){
        int ret_cnv = 1;
        try {
            /*
             * Tiff(G4)からBitmap
             */
            ret_cnv = cnvG4BMPFromData(inputData, width, height, outputPath, 1, 1);
            if(ret_cnv<0){
                return ret_cnv;
            }

        } catch (java.lang.OutOfMemoryError e) {
            ret_cnv = (-2);
        } catch (Exception e) {
            ret_cnv = (-9999);
        }

        return ret_cnv;
    }

    /**
     * Same pipeline as the G4 version, except that the native decoder also receives bits.
     */
    public int convertTiffNoCompBinalyToJpeg(byte[] inputData, int width, int height, int bits, String outputPath){
        int ret_cnv = 1;
        List<String> outputFiles_internal = new ArrayList<String>();

        try {
            /*
             * outputfile (拡張子無し)
             */
            int nDotPos = outputPath.lastIndexOf(".");
            if(nDotPos == 0) {
                ret_cnv = (-4);
                return ret_cnv;
            }

            String strBmpOutputPath = outputPath.substring(0, nDotPos) + ".bmp";

            /*
             * No Compression(Binary Pack bits)からBitmap
             */

            ret_cnv = cnvNoCompBMPFromData(inputData, width, height, bits, strBmpOutputPath);
            if(ret_cnv<0){
                return ret_cnv;
            }

            /*
             * BitmapからJpeg
             */
            ret_cnv = convertBitmapToJpeg(strBmpOutputPath, outputFiles_internal);

            if(ret_cnv !=1){
                return ret_cnv;
            }

            /*
             * Bitmapファイルの破棄
             */
            File bmp_element = new File(strBmpOutputPath);
            if (bmp_element.exists()) {
                bmp_element.delete();
            }

        } catch (java.io.FileNotFoundException e) {
            ret_cnv = (-4);
        } catch (java.io.IOException e) {
            ret_cnv = (-3);
        } catch (java.lang.OutOfMemoryError e) {
            ret_cnv = (-2);
        } catch (Exception e) {
            ret_cnv = (-9999);
        }

        return ret_cnv;
    }

    /**
     * Same pipeline as the G4 version; the G3 decoder takes no resolution values.
     */
    public int convertTiffG3BinalyToJpeg(byte[] inputData, int width, int height, String outputPath){
        int ret_cnv = 1;
        List<String> outputFiles_internal = new ArrayList<String>();

        try {
            /*
             * outputfile (拡張子無し)
             */

            int nDotPos = outputPath.lastIndexOf(".");
            if(nDotPos == 0) {
                ret_cnv = (-4);
                return ret_cnv;
            }

            String strBmpOutputPath = outputPath.substring(0, nDotPos) + ".bmp";

            /*
             * Tiff(G3)からBitmap
             */

            ret_cnv = cnvG3BMPFromData(inputData, width, height, strBmpOutputPath);
            if(ret_cnv < 0){
                return ret_cnv;
            }

            /*
             * BitmapからJpeg
             */

            ret_cnv = convertBitmapToJpeg(strBmpOutputPath, outputFiles_internal);

            if(ret_cnv != 1){
                return ret_cnv;
            }

            /*
             * Bitmapファイルの破棄
             */
            File bmp_element = new File(strBmpOutputPath);
            if (bmp_element.exists()) {
                bmp_element.delete();
            }

        } catch (java.io.FileNotFoundException e) {
            ret_cnv = (-4);
        } catch (java.io.IOException e) {
            ret_cnv = (-3);
        } catch (java.lang.OutOfMemoryError e) {
            ret_cnv = (-2);
        } catch (Exception e) {
            ret_cnv = (-9999);
        }

        return ret_cnv;
    }

    /**
     * Despite its name, this produces one JPEG per page. cnvG4BMP writes bitmap paths into
     * outputPath and returns their count, then each bitmap is converted and deleted. With three
     * pages, outputFiles gains three .jpg paths and the method returns 3.
     */
    public int convertPdfToTiff(String inputPath, List<String> outputFiles){
        int ret_cnv;
        int page_count = 0;
        int i = 0;

        String outputPath[] = new String[TIFF_PAGE_MAX];
        List<String> outputFiles_internal = new ArrayList<String>();

        try {
            File fp = new File(inputPath);
            // A missing input returns -4 before the native library is called.
            if (!fp.exists()) {
                ret_cnv = (-4);
                return ret_cnv;
            }

            /*
             * PDFからBitmap
             */
            page_count = cnvG4BMP(inputPath, outputPath);

            // A negative count is a native error code and is returned as it is. Zero skips the
            // loop and the method returns 0.
            if(page_count < 0){
                return page_count;
            }

            /*
             * BitmapからJpeg
             */
            for (i = 0; i < page_count; i++) {
                // outputFiles_internal gains one path per call, in page order, so get(i) below is
                // page i's JPEG.
                ret_cnv = convertBitmapToJpeg(outputPath[i], outputFiles_internal);
                if(ret_cnv!=1){
                    // Bitmaps of earlier pages were already deleted, so this removes the failing
                    // page's bitmap and all later ones. JPEG paths already added to outputFiles
                    // stay there.
                    for (int k = i; k < page_count; k++) {
                        new File(outputPath[k]).delete();
                    }
                    return ret_cnv;
                }
                if (outputFiles_internal.equals(null)){
                    return -3;
                }

                outputFiles.add(outputFiles_internal.get(i));
                /*
                 * Bitmapファイルの破棄
                 */
                File bmp_element = new File(outputPath[i]);
                if (bmp_element.exists()) {
                    bmp_element.delete();
                }
            }

            // Success returns the page count rather than 1.
            ret_cnv = page_count;
        } catch (java.io.FileNotFoundException e) {
            ret_cnv = (-4);
        } catch (java.io.IOException e) {
            ret_cnv = (-3);
        } catch (java.lang.OutOfMemoryError e) {
            ret_cnv = (-2);
        } catch (Exception e) {
            ret_cnv = (-9999);
        }
        return ret_cnv;
    }

    /**
     * Derives the JPEG path by swapping the input's extension, lets the native call write it, then
     * deletes the temporary files that the native call listed in outputPath. Returns 1 on success
     * or the native negative code. Exceptions are rethrown so each caller maps them to its own
     * codes.
     */
    public int convertBitmapToJpeg(String inputPath, List<String> outputFiles) throws Exception {
        int i = 0;
        int divide_num = 0;

        String outputPath[] = new String[TIFF_PAGE_MAX];

        //Translate a bitmap to jpeg
        try {
             /*
              * outputfile (拡張子無し)
              */

            int nDotPos = inputPath.lastIndexOf(".");
            String strJpegOutputPath = inputPath.substring(0, nDotPos) + ".jpg";
            // Appended before conversion, so the path is in the list even when the native call
            // fails.
            outputFiles.add(strJpegOutputPath);

            // The return value is the number of temporary file paths written into outputPath, and
            // the loop below deletes exactly that many.
            divide_num = cnvBMPJPEG(inputPath, strJpegOutputPath, outputPath);

            if(divide_num<0){
                return divide_num;
            }

            for (i = 0; i < divide_num; i++) {
                File bmp_element = new File(outputPath[i]);
                if (bmp_element.exists()) {
                    bmp_element.delete();
                }
            }

            return 1;
        } catch (java.lang.OutOfMemoryError e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Redraws a 24-bit BMP as a black-and-white JPEG in Java. A pixel becomes black when its first
     * stored byte is 0 and stays white otherwise. The image is scaled so its longer side is at
     * most 1024, and it is saved at quality 80 as inputPath's base name plus .jpg, whose path is
     * returned.
     */
    public String writeJpg(String inputPath, List<String> outputFiles) throws Exception {
        float scale = 1.0f;
        int i, j, colorcount = 0, colorCode = 0;
        Bitmap converted[] = new Bitmap[1];
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            String newfile_path = inputPath.substring(0, inputPath.lastIndexOf(".")) + ".jpg";

            // BMPデータの情報を取得
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
            // outHeight.
            converted[0] = BitmapFactory.decodeFile(inputPath, options);

            // Only images larger than 1024 on a side are shrunk; for 2048 x 1024 the scale is 0.5
            // and the bitmap is 1024 x 512.
            if (Math.max(options.outWidth, options.outHeight) > 1024) {
                scale = (float) (1024) / Math.max(options.outWidth, options.outHeight);
            }

            Bitmap bmp = Bitmap.createBitmap((int) (options.outWidth * scale), (int) (options.outHeight * scale),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bmp);
            // Scaling the canvas lets drawPoint below use the source image's pixel coordinates.
            canvas.scale(scale, scale);
            canvas.drawColor(Color.WHITE);

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1);

            FileInputStream fin_test = new FileInputStream(new File(inputPath));

            // 54 bytes is the 14-byte BMP file header plus the 40-byte info header; pixel data is
            // read as starting right after them.
            byte[] binary_header = new byte[54];
            // This holds one row of 24-bit pixels, at three bytes per pixel, padded to a multiple
            // of four bytes.
            byte[] binary = new byte[(options.outWidth * 3 + 3) / 4 * 4];

            // For a width of 5, a row holds 15 pixel bytes, padded to (15 + 3) / 4 * 4 = 16, so
            // the row buffer is 16 bytes.
            fin_test.read(binary_header);

            i = 0;
            // 実際の描画処理
            while (fin_test.read(binary) != -1) {
                colorcount = 0;

                for (j = 0; j < (options.outWidth * 3); j++) {
                    // Every third byte is the first of a pixel, which in a 24-bit BMP is its blue
                    // component. Only the value 0 draws a point, so for example bytes 00 FF FF
                    // become black.
                    if ((j % 3) == 0) {
                        colorCode = binary[j];
                        if (colorCode == 0) {
                            // Rows are bottom-up unless the header's height is negative
                            // (byte 25 is its top byte).
                            canvas.drawPoint(colorcount, binary_header[25] < 0 ? i : options.outHeight - 1 - i, paint);
                        }
                        // colorcount is the x coordinate and advances once per pixel, whether or
                        // not a point was drawn.
                        colorcount++;
                    }
                }
                // With a bottom-up file of height 100, the first row read (i = 0) is drawn at y =
                // 99.
                i++;
                // Stops after outHeight rows, so any trailing bytes in the file are ignored.
                if (i >= options.outHeight) {
                    break;
                }
            }

            fin_test.close();

            // 生成ファイル作成
            FileOutputStream fos_d = new FileOutputStream(new File(newfile_path));
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos_d);
            fos_d.flush();
            fos_d.close();

            // Frees the pixel memory once the JPEG is written; bmp must not be used after this.
            bmp.recycle();

            return newfile_path;
        } catch (java.lang.OutOfMemoryError e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Null or empty input returns -1; otherwise the list is copied into the String array that the
     * native call expects. An Exception is swallowed and leaves the initial 0 as the result, while
     * an Error such as OutOfMemoryError still propagates.
     */
    public int mergeJpegToPdf(List<String> inputFiles,  StringBuilder outputFile,
            int nup, int order, boolean border_print, int paper, int[] offset) {

        if (inputFiles == null) {
            return -1;
        }

        int ret_merg = 0;
        int inputFiles_len = 0;

        try {

            /*
             * Javaの配列から、JNI向け配列に変換
             */

            inputFiles_len = inputFiles.size();
            if(inputFiles_len == 0){
                ret_merg = -1;
                return ret_merg;
            }

            String[] input_files_buf = new String[inputFiles_len];
            for (int i = 0; i < inputFiles_len; i++) {
                input_files_buf[i] = inputFiles.get(i);
            }

            // paper goes ahead of nup and order, matching the native parameter order, and offset
            // fills the native margin parameter.
            ret_merg = mergeJpegToPdfImple(input_files_buf, outputFile.toString(), paper, nup, order, border_print, offset);

        } catch (Exception e) {

        }
        return ret_merg;
    }

    /**
     * Uses the same null, empty and exception handling as mergeJpegToPdf, so it returns the native
     * result, -1 or 0.
     */
    public int mergeG4ToPdf(List<String> inputFiles,  StringBuilder outputFile,
                int orientation, int n_up_value, boolean border_print, int n_up_order, int[] topMarginValue, int[] leftMarginValue, int[] rightMarginValue, int[] bottomMarginValue,int[] paperSize) {

        if (inputFiles == null) {
            return -1;
        }

        int ret_merg = 0;
        int inputFiles_len = 0;

        try {

            /*
             * Javaの配列から、JNI向け配列に変換
             */

            inputFiles_len = inputFiles.size();
            if(inputFiles_len == 0){
                ret_merg = -1;
                return ret_merg;
            }

            String[] input_files_buf = new String[inputFiles_len];
            for (int i = 0; i < inputFiles_len; i++) {
                input_files_buf[i] = inputFiles.get(i);
            }

            ret_merg = mergeG4ToPdfImple(input_files_buf, outputFile.toString(), n_up_order, orientation, n_up_value, border_print, topMarginValue, leftMarginValue, rightMarginValue, bottomMarginValue, paperSize);

        } catch (Exception e) {

        }
        return ret_merg;
    }

    /**
     * Same handling as mergeG4ToPdf, forwarding to the G3 native merger with the arguments
     * arranged the same way.
     */
    public int mergeG3ToPdf(List<String> inputFiles,  StringBuilder outputFile,
            int orientation, int n_up_value, boolean border_print, int n_up_order, int[] topMarginValue, int[] leftMarginValue, int[] rightMarginValue, int[] bottomMarginValue,int[] paperSize) {

        if (inputFiles == null) {
            return -1;
        }

        int ret_merg = 0;
        int inputFiles_len = 0;

        try {

            /*
             * Javaの配列から、JNI向け配列に変換
             */

            inputFiles_len = inputFiles.size();
            if(inputFiles_len == 0){
                ret_merg = -1;
                return ret_merg;
            }

            String[] input_files_buf = new String[inputFiles_len];
            for (int i = 0; i < inputFiles_len; i++) {
                input_files_buf[i] = inputFiles.get(i);
            }

            ret_merg = mergeG3ToPdfImple(input_files_buf, outputFile.toString(), n_up_order, orientation, n_up_value, border_print, topMarginValue, leftMarginValue, rightMarginValue, bottomMarginValue, paperSize);

        } catch (Exception e) {

        }
        return ret_merg;
    }

    /**
     * Same handling as the other merges; this native call takes only top, left and right margin
     * arrays.
     */
    public int mergeNonCompToPdf(List<String> inputFiles,  StringBuilder outputFile,
            int orientation, int n_up_value, boolean border_print, int n_up_order, int[] topMarginValue, int[] leftMarginValue, int[] rightMarginValue) {

        if (inputFiles == null) {
            return -1;
        }

        int ret_merg = 0;
        int inputFiles_len = 0;

        try {

            /*
             * Javaの配列から、JNI向け配列に変換
             */

            inputFiles_len = inputFiles.size();
            if(inputFiles_len == 0){
                ret_merg = -1;
                return ret_merg;
            }

            String[] input_files_buf = new String[inputFiles_len];
            for (int i = 0; i < inputFiles_len; i++) {
                input_files_buf[i] = inputFiles.get(i);
            }

            ret_merg = mergeNonCompToPdfImple(input_files_buf, outputFile.toString(), n_up_order, orientation, n_up_value, border_print, topMarginValue, leftMarginValue, rightMarginValue);

        } catch (Exception e) {

        }
        return ret_merg;
    }

    /**
     * Same null, empty and exception handling as the PDF merges. The output path goes to the
     * native call as a plain String, and the per-file arrays are passed on unchanged.
     */
    public int mergeTiffBinalyToMultiPageTiff(List<String> inputFiles, int ifjpe, int[] dpi, int[] widths, int[] heights, int[] binarize, int[] lengths,String outputPath) {

        if (inputFiles == null) {
            return -1;
        }

        int ret_merg = 0;
        int inputFiles_len = 0;

        try {

            /*
             * Javaの配列から、JNI向け配列に変換
             */

            inputFiles_len = inputFiles.size();
            if(inputFiles_len == 0){
                ret_merg = -1;
                return ret_merg;
            }

            String[] input_files_buf = new String[inputFiles_len];
            for (int i = 0; i < inputFiles_len; i++) {
                input_files_buf[i] = inputFiles.get(i);
            }

            ret_merg = mergeTiffBinalyToMultiPageTiffImple(input_files_buf, ifjpe, dpi, widths, heights, binarize, lengths, outputPath);

        } catch (Exception e) {

        }
        return ret_merg;
    }
}
