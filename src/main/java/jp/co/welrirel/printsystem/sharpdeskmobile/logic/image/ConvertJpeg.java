/*
 * Turns a print source file into JPEG page paths, choosing the route by the file's extension. PDF
 * and TIFF files go to PDF and TIFF objects whose splitToJpeg receives the caller's list. JPEG
 * files are added unchanged, PNG files are re-encoded to JPEG, and other types get an error code.
 * Each route returns an int: 1 for success, -2 for out of memory, -4 for a missing or unreadable
 * file, -5 for docx/xlsx/pptx, -6 for unknown types or SecurityException, and -9999 for other
 * failures. The sampling helpers decode image bounds first and then decode a power-of-two reduced
 * bitmap.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;

/**
 * 画像をJPEGに変換する Classです。
 * 
 * 
 */
public class ConvertJpeg {

    /**
     * コンストラクタ
     */
    private ConvertJpeg() {
    }

    public static boolean forceClose = false;

    /**
     * The extension is the text after the last dot, compared ignoring case. For example "scan.PDF"
     * splits to ["scan","PDF"] and takes the PDF route. "scan" with no dot splits to ["scan"] and
     * gives -6. A name made only of dots splits to an empty array and gives -9999.
     * ForceCloseException is rethrown so the caller can stop, and the output list is filled by
     * whichever route is chosen.
     */
    public static int convertJpeg(String savePath, ArrayList<String> jpegPathList)
            throws ForceCloseException {
        int ret = -9999;
        try {
            File jpegFile = new File(savePath);
            // A directory, a missing path or an unreadable file ends here with -4, before any
            // converter runs.
            if(!jpegFile.isFile() || !jpegFile.canRead()) {
                return -4;
            }
            
            String[] nameSplit = jpegFile.getName().split("\\.");
            if (nameSplit.length > 0) {
                if (nameSplit.length >= 1
                        && nameSplit[nameSplit.length - 1]
                                .equalsIgnoreCase("pdf")) {
                    ret = convertPdfToJpeg(savePath, jpegPathList);
                } else if (nameSplit.length >= 1
                        && (nameSplit[nameSplit.length - 1]
                                .equalsIgnoreCase("tif") || nameSplit[nameSplit.length - 1]
                                .equalsIgnoreCase("tiff"))) {
                    ret = convertTiffToJpeg(savePath, jpegPathList);
                } else if (nameSplit.length >= 1
                        && (nameSplit[nameSplit.length - 1]
                                .equalsIgnoreCase("jpg")
                                || nameSplit[nameSplit.length - 1]
                                        .equalsIgnoreCase("jpeg") ||
                                nameSplit[nameSplit.length - 1]
                                        .equalsIgnoreCase("jpe") ||
                                nameSplit[nameSplit.length - 1]
                                        .equalsIgnoreCase("jfif") ||
                                nameSplit[nameSplit.length - 1]
                                        .equalsIgnoreCase("pjpeg") ||
                                nameSplit[nameSplit.length - 1]
                                        .equalsIgnoreCase("pjp"))) {
                    ret = convertJpegToJpeg(savePath, jpegPathList);
                } else if (nameSplit.length >= 1
                        && nameSplit[nameSplit.length - 1]
                                .equalsIgnoreCase("png")) {

                    // The full-quality copy goes into a PrintFile subfolder and its result code is
                    // ignored. Only the reduced JPEG from the next call is added to the list and
                    // decides the return value.
                    convertPngToJpeg100(savePath);

                    ret = convertPngToJpeg(savePath, jpegPathList);

                } else if (nameSplit.length >= 1
                        && nameSplit[nameSplit.length - 1]
                                .equalsIgnoreCase("docx")) {
                    ret = -5;
                } else if (nameSplit.length >= 1
                        && nameSplit[nameSplit.length - 1]
                                .equalsIgnoreCase("xlsx")) {
                    ret = -5;
                } else if (nameSplit.length >= 1
                        && nameSplit[nameSplit.length - 1]
                                .equalsIgnoreCase("pptx")) {
                    ret = -5;
                } else {
                    ret = -6;
                }

            } else {
                ret = -9999;
            }
        } catch (ForceCloseException e) {
            throw e;
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError from any route, including the PDF and TIFF splitters, is turned
            // into -2 instead of propagating.
            ret = -2;
        } catch (SecurityException e) {
            // A SecurityException returns -6, the same code as an unsupported extension.
            ret = -6;
        } catch (Exception e) {
            ret = -9999;
        }
        return ret;

    }

    /**
     * The PDF object is built with the source file's parent directory as its second argument.
     * Failures while building it are mapped here: -4 for FileNotFoundException, -9999 for the
     * rest. The splitter's own int result is returned unchanged.
     */
    private static int convertPdfToJpeg(String savePath,
            ArrayList<String> jpegPathList)
            throws SecurityException,
            OutOfMemoryError,
            ForceCloseException {

        PDF pdf = null;
        File f = new File(savePath);
        String saveDirPath = f.getParent();

        try {
            pdf = new PDF(savePath, saveDirPath);

        } catch (FileNotFoundException e) {
            return -4;
        } catch (IOException e) {
            return -9999;
        } catch (IllegalArgumentException e) {
            return -9999;
        }
        try {
            return pdf.splitToJpeg(jpegPathList);
        } catch (ForceCloseException e) {
            throw e;
        } catch (SecurityException e) {
            throw e;
        } catch (FileNotFoundException e) {
            return -4;
        } catch (Exception e) {
            return -9999;
        }
    }

    /**
     * Only construction failures are mapped here. Anything thrown by splitToJpeg propagates to
     * convertJpeg's handlers.
     */
    private static int convertTiffToJpeg(String savePath,
            ArrayList<String> jpegPathList)
            throws SecurityException,
            OutOfMemoryError,
            IllegalArgumentException, ForceCloseException {

        TIFF tiff = null;
        File f = new File(savePath);
        String saveDirPath = f.getParent();

        try {
            tiff = new TIFF(savePath, saveDirPath);

        } catch (FileNotFoundException e) {
            return -4;
        } catch (IllegalArgumentException e) {
            return -9999;
        }

        return tiff.splitToJpeg(jpegPathList);
    }

    /**
     * No re-encoding is done: the source path itself goes into the list, and the result is always
     * 1.
     */
    private static int convertJpegToJpeg(String savePath,
            ArrayList<String> jpegPathList)
            throws OutOfMemoryError {
        jpegPathList.add(savePath);
        return 1;
    }

    /**
     * Writes a copy reduced toward 1024x1024 beside the source, replacing the extension with .jpg
     * ("/d/a.png" becomes "/d/a.jpg"), and adds that path to the list. It returns 1 on success, -2
     * if decoding runs out of memory, -4 if the output can't be opened, and -9999 otherwise.
     */
    private static int convertPngToJpeg(String pngPath,
            ArrayList<String> pdfJpegPathList)
            throws SecurityException,
            OutOfMemoryError {
        int ret = -9999;
        String jpegPath = pngPath.substring(0, pngPath.lastIndexOf(".")) + ".jpg";

        FileOutputStream fileOut = null;
        Bitmap bm = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth/outHeight, so calculateInSampleSize can size the
        // real decode without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pngPath, options);
        options.inJustDecodeBounds = false;
        int inSampleSize = calculateInSampleSize(options, 1024, 1024);
        options.inSampleSize = inSampleSize;
        try {
            // If decoding returns null, the compress call below throws NullPointerException, and
            // that is caught as -9999.
            bm = BitmapFactory.decodeFile(pngPath, options);
        } catch (OutOfMemoryError e) {
            return -2;
        }
        try {
            fileOut = new FileOutputStream(jpegPath);
            // The path is added before compressing, so a later failure still leaves it in the
            // list.
            pdfJpegPathList.add(jpegPath);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
            bm.recycle();
            fileOut.flush();
            fileOut.close();
            ret = 1;
        } catch (FileNotFoundException e) {
            ret = -4;
        } catch (Exception e) {
            ret = -9999;
        } finally {
            if(fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {}
            }
        }

        return ret;
    }

    /**
     * Derives the target "<parent>/PrintFile/<name without extension>.jpg". For example "/d/a.png"
     * becomes "/d/PrintFile/a.jpg".
     */
    private static int convertPngToJpeg100(String pngPath) {
        File f = new File(pngPath);
        String saveDir = f.getParent() + File.separator + "PrintFile/";
        String filename = f.getName();

        return convertPngToJpeg100(pngPath,
                saveDir + filename.substring(0,
                        filename.lastIndexOf('.')) + ".jpg");
    }

    /**
     * Writes a full-resolution JPEG at quality 100. If the target already exists it returns 1
     * without re-encoding, so a stale file is kept. Directory creation failures and decode
     * out-of-memory both return -9999 here, not -2.
     */
    public static int convertPngToJpeg100(String pngPath,
            String jpegPath) {
        int ret = -9999;

        File outFile = new File(jpegPath);
        if (outFile.exists()) {
            return 1;
        }
        File dir = outFile.getParentFile();
        try {
            FileControl.makeDir(dir);
        } catch (IOException e) {
            return -9999;
        }

        FileOutputStream fileOut = null;
        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeFile(pngPath);
        } catch (OutOfMemoryError e) {
            return -9999;
        }
        try {
            fileOut = new FileOutputStream(jpegPath);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
            bm.recycle();
            fileOut.flush();
            fileOut.close();
            ret = 1;
        } catch (FileNotFoundException e) {
            ret = -4;
        } catch (Exception e) {
            ret = -9999;
        } finally {
            if(fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {}
            }
        }
        return ret;
    }

    /**
     * Decodes a power-of-two reduced bitmap, applies the matrix with filtering, and writes JPEG at
     * quality 80. It returns true only after compress and flush succeed. Checked exceptions give
     * false, while RuntimeExceptions, such as a NullPointerException from an undecodable file,
     * propagate.
     */
    public static boolean resizeJpeg(String imagePath, String savePath, int reqWidth, int reqHeight, Matrix matrix)
    {
        boolean ret = false;
        
        Bitmap resizeBitmap = getSampleSizeBitmap(imagePath, reqWidth, reqHeight);
        Bitmap bmResize = Bitmap.createBitmap(resizeBitmap, 0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight(), matrix, true);
        
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(savePath);
            bmResize.compress(Bitmap.CompressFormat.JPEG, 80, fileOut);
            bmResize.recycle();
            fileOut.flush();
            ret = true;
        } catch(RuntimeException e) {
            throw e;
        } catch (Exception e) {
            ret = false;
        }finally {
            if(fileOut != null) {    
                try {
                    fileOut.close();
                } catch (IOException e) {}
            }
        }
        
        return ret;
    }
    
    /**
     * Does a two-pass decode. The bounds-only pass supplies the size used to pick inSampleSize,
     * and the second pass returns the reduced bitmap, or null if the file can't be decoded.
     */
    public static Bitmap getSampleSizeBitmap(String path, int reqWidth, int reqHeight) {
                    
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);

    }
    
    /**
     * Picks the smaller rounded ratio of source to requested size, then raises it until the
     * reduced pixel count is at most twice reqWidth*reqHeight. Finally it rounds up to a power of
     * two. For example a 3000x4000 image with a 1024x1024 request gives ratios 3 and 4, so the
     * start is 3. 12,000,000/9 is about 1,333,333, which is within 2,097,152, so it keeps 3, and
     * pow(3) returns 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    	int sampleSize;
        // 画像の元サイズ
        final int height = options.outHeight;
        final int width = options.outWidth;
        
        if (height > reqHeight || width > reqWidth) {
            // 最も縦横が近い倍率を計算

        	int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            // The minimum can be 0 when one side is far below the request (100/1024 rounds to 0).
            // The loop below then sees infinity from the division by zero and raises it to 1.
            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // 縮小後の画素数が要求サイズの2倍以下になるまで縮小率を上げる
            float originSize = width * height;
            float livesize = reqWidth * reqHeight * 2;
            boolean calcFin = false;

            while(!calcFin)
            {
            	float useMemorySize = originSize / (sampleSize*sampleSize) ;
                if(useMemorySize <= livesize)
                {
                	calcFin = true;
                }
                else
                {
                    sampleSize++;
                }
            }
            
        }else {
        	sampleSize = 1;
        }
        // Logs only when rounding to a power of two changed the value.
        if(sampleSize != pow(sampleSize))
        {
            Log.i("SDM", "inSampleSize=" + sampleSize + ", pow=" + pow(sampleSize));
        }
 
        return pow(sampleSize);
    }
    
    /**
     * Returns the smallest power of two that is at least sampleSize, for values of 2 and up.
     * Values below 2 are returned as they are. For example pow(3) tests the ranges 1..2 and then
     * 2..4 and returns 4, while pow(4) also returns 4.
     */
    private static int pow(int sampleSize)
    {
        int ret;
        
        boolean calcFin = false;
        if(2 > sampleSize)
        {
            ret = sampleSize;
        }
        else
        {
                    // sampleSize以上で最小の2の累乗を求める
                    int sampleSizeBefore = 0;
                    double calcBefore = 1.0;
                    double calcNow = 2.0;
                    
                    while(!calcFin)
                    {
                        calcBefore = Math.pow(2, sampleSizeBefore++);
                        calcNow = Math.pow(2, sampleSizeBefore);
                        if(calcBefore <= sampleSize && sampleSize <= calcNow) {
                            calcFin = true;
                    }
                }
                    ret = (int)calcNow;
            }
        
        return ret;
    }
    
    /**
     * MonochromeからJPEGへの変換
     * 2段階の変換処理の為データの整合を取る
     * @param srcPathList Monochrome圧縮ファイルパスリスト
     * @param monochromeJpegPathList Monochromeから中間変換したデータのリスト
     * @param fileType 変換元ファイルの種類
     * @param srcWidthList 変換元の横幅リスト
     * @param srcHeightList 変換元の縦幅リスト
     * @param srcResolutionList 変換元の解像度リスト
     * @param srcSizeList 変換元のファイルサイズリスト
     */
    public static void convertMonochromeToJpeg(List<String> srcPathList, List<String> monochromeJpegPathList, Common.FILE_TYPE fileType,
            List<Integer> srcWidthList, List<Integer> srcHeightList, List<Integer> srcResolutionList, List<Integer> srcSizeList) {
        
        //各リスト情報
        List<String> workPathList = new ArrayList<>();
        List<Integer> workWidthList = new ArrayList<>();
        List<Integer> workHeightList = new ArrayList<>();
        List<Integer> workResolutionList = new ArrayList<>();
        List<Integer> workSizeList = new ArrayList<>();
        
        // The same index i is used on monochromeJpegPathList, so that list must have an entry at
        // each position whose source extension is nocomp, g3 or g4. The extension match is
        // case-sensitive, unlike in convertJpeg.
        for (int i = 0; i < srcPathList.size(); i++) {
            
            String srcFilePath = srcPathList.get(i);
            String[] srcSplit = srcFilePath.split("\\.");
            String extension = srcSplit[srcSplit.length - 1];
            
            switch (extension) {
            case "nocomp":
            case "g3":
            case "g4":
                //変換したファイルパスをセット
                srcFilePath = monochromeJpegPathList.get(i);
                break;
            default:
                break;
            }
            
            //中間変換後データを追加
            workPathList.add(srcFilePath);
            
            // For TIFF sources, intermediate JPEGs get their measured pixel size, a fixed
            // resolution of 200 and their byte length. Other compressions keep the source values.
            if(fileType == Common.FILE_TYPE.TIFF) {
                
                //Monochrome圧縮設定によって画像のサイズを変更する
                
                switch (extension) {
                case "nocomp":
                case "g3":
                case "g4":
                    
                    //中間変換後の画像サイズを取得し、解像度は200とする
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(srcFilePath, options);
                    final int width = options.outWidth;
                    final int height = options.outHeight;
                    workWidthList.add(width);
                    workHeightList.add(height);
                    workResolutionList.add(200);
                    workSizeList.add((int) (new File(srcFilePath).length()));
                    break;
                default:
                    
                    //中間変換をしていない圧縮形式の場合はTiffのサイズ情報を引き継ぐ
                    workWidthList.add(srcWidthList.get(i));
                    workHeightList.add(srcHeightList.get(i));
                    workResolutionList.add(srcResolutionList.get(i));
                    workSizeList.add(srcSizeList.get(i));
                    break;
                }
                
            } else {
                // For non-TIFF sources only width and height are carried over, so the resolution
                // and size lists end up empty after the copy-back below.
                workWidthList.add(srcWidthList.get(i));
                workHeightList.add(srcHeightList.get(i));
            }
        }
        
        // The new values are built in work lists first, because the loop reads the source lists by
        // index. Clearing and refilling then updates the caller's list objects in place.
        srcPathList.clear();
        srcWidthList.clear();
        srcHeightList.clear();
        srcResolutionList.clear();
        srcSizeList.clear();
        
        srcPathList.addAll(workPathList);
        srcWidthList.addAll(workWidthList);
        srcHeightList.addAll(workHeightList);
        srcResolutionList.addAll(workResolutionList);
        srcSizeList.addAll(workSizeList);
    }
}
