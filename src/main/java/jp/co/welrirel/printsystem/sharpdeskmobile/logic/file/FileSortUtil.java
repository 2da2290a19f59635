/*
 * Orders scan cache entries for display. listSortedFiles returns a directory's entries in
 * case-sensitive name order by sorting FileWrapper objects. fileSortResult copies the time, path
 * and size text of each FileControl entry into caller-supplied parallel arrays. It then reorders
 * those rows by date, name, size or file type with a pairwise exchange sort that moves the
 * parallel arrays together, and fills in the list captions. Every output array belongs to the
 * caller and must have at least start_index + scan_amount slots.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class FileSortUtil {

	/**
	 * 対象のdirectory下のファイルを、名前で昇順にソートして返す。
	 * @param directory
	 * @return ソートされたファイルの配列
	 */
	public static File[] listSortedFiles(File directory){
		// listFiles returns null when the path is not a directory or an I/O error occurs, so that
		// case gives an empty result instead of a NullPointerException.
		File[] list = directory.listFiles();
		if (list == null) {
			list = new File[0];
		}
		FileWrapper[] wrapperList = new FileWrapper[list.length];
	    for (int i = 0; i < list.length; i++) {
	    	wrapperList[i] = new FileWrapper(list[i]);
	    }
	    // Names compare by UTF-16 code unit with case kept, so "B.pdf" (66) sorts before "a.pdf"
	    // (97). Files and subdirectories share one order.
	    Arrays.sort(wrapperList);

	    File[] sortedList = new File[list.length];
	    for (int i = 0; i < list.length; i++) {
	    	sortedList[i] = wrapperList[i].getFile();
	    }
	    // The result has one slot per listed entry, and length 0 when the listing failed.
	    return sortedList;
	}

    /**
     * ユーザ指定のソート条件にしたがってソートされた、ソート対象の配列たちを得る。
     * @param start_index
     * @param scan_amount
     * @param filecontrol
     * @param smallText : 出力 まとめボタンと一緒にリストに表示する項目
     * @param bigText : 出力 リストに通常表示される項目
     * @param waitingIcon : 出力 ファイルパス
     * @param fileSize : 出力 ファイルサイズ
     * @param sortMode : ソート条件
     * @param isAsc : 昇順のフラグ
     * @param context
     */
    public static void fileSortResult(int start_index, int scan_amount, FileControl filecontrol,
                                 String[] smallText, String[] bigText, String[] waitingIcon, String[] fileSize,
                                 int sortMode, boolean isAsc, Context context) {

    	
    	// The working arrays use the same indexes as the output arrays. Slots below start_index
    	// are allocated but never filled or sorted, and the matching output slots are left as the
    	// caller passed them. fileN holds display names, filesize holds sizes in bytes,
    	// fileSizeUnit holds the matched unit label and FileType holds the extension.
    	long[]   fileTime     = new long[scan_amount + start_index];
        String[] fileN        = new String[scan_amount + start_index];
        double[] filesize     = new double[scan_amount + start_index];
        String[] fileSizeUnit = new String[scan_amount + start_index];
        String[] FileType     = new String[scan_amount + start_index];        

        for (int i = start_index; i < scan_amount + start_index; i++) {
            // Output slot i takes FileControl entry i - start_index. For example, with start_index
            // 2 and scan_amount 3, entries 0, 1 and 2 land in slots 2, 3 and 4.
            int c = i - start_index;
            fileTime[i] = filecontrol.getFileTime(c);
            waitingIcon[i] = filecontrol.getFilePath2(c);
            fileSize[i] =  filecontrol.getFileSize(c);
            // The name comes from ScanFileUtil, applied to the path just stored, not from
            // FileControl.
            fileN[i] = ScanFileUtil.getScandataFilenameFromCacheDirectory(new File(waitingIcon[i])); // スキャンデータのファイル名取得
            
            // The size text is turned back into a number for sorting: the unit suffix is removed,
            // a decimal comma becomes a dot, and the value is scaled to bytes.
            if(fileSize[i].endsWith( context.getString (R.string.unit_byte))){
            	filesize[i] = Double.parseDouble(fileSize[i].replaceAll(context.getString(R.string.unit_byte), "").replaceAll(",", "."));
            	fileSizeUnit[i] = context.getString(R.string.unit_byte);
            }
            else if(fileSize[i].endsWith(context.getString(R.string.unit_kb))){
            	// Units are multiples of 1024, as FileControl divides by 1024: "1,5" followed by the
            	// KB unit becomes 1.5 × 1024 = 1536.0.
            	filesize[i] = Double.parseDouble(fileSize[i].replaceAll(context.getString(R.string.unit_kb), "").replaceAll(",", ".")) * 1024;
            	fileSizeUnit[i] = context.getString(R.string.unit_kb);
            }
            else if(fileSize[i].endsWith(context.getString(R.string.unit_mb))){
            	// For example, "2,5" with the MB unit becomes 2.5 × 1024 × 1024 = 2621440.0.
            	filesize[i] = Double.parseDouble(fileSize[i].replaceAll(context.getString(R.string.unit_mb), "").replaceAll(",", ".")) * 1024 * 1024;
            	fileSizeUnit[i] = context.getString(R.string.unit_mb);
            }
            //KB/MBだけでなくGBに対応
            else if(fileSize[i].endsWith(context.getString(R.string.unit_gb))){
            	filesize[i] = Double.parseDouble(fileSize[i].replaceAll(context.getString(R.string.unit_gb), "").replaceAll(",", ".")) * 1024 * 1024 * 1024;
            	fileSizeUnit[i] = context.getString(R.string.unit_gb);
            }
            else {
            	// Text that ends in none of the four units gets size 0, so in ascending order it
            	// comes before every file with a positive size.
            	filesize[i] = 0.0;
            	fileSizeUnit[i] = "";
            }
            // The extension is the text after the last dot. A name without a dot has lastIndexOf
            // -1, so the whole name becomes the type.
            FileType[i] = fileN[i].substring(fileN[i].lastIndexOf(".") + 1);
   
            Log.i("FILE", "DATE:" + Long.toString(fileTime[i]));
        }

        // Every field in the pattern has a fixed width (a four-digit year and two digits
        // elsewhere), so the fixed substring cuts below take the same characters from each entry.
        MessageFormat dateformat = new MessageFormat(
               "{0,date, yyyy/MM/dd HH:mm:ss }");        

        Log.d("FILE", "------------ SORT!!! 0");

        // sortMode 2 sorts by name, 3 by size, 4 by type and any other value by time. Each mode
        // compares slot i with every later slot j and swaps when the pair is out of order, so slot
        // i holds its final row once the inner loop ends.
        switch (sortMode) {
        
        // ファイル名順
        case 2:
            /* selection sort */
            for (int i = start_index; i < scan_amount + start_index - 1; i++) {

                for (int j = i + 1; j < scan_amount + start_index; j++) {
                    if (isAsc) {
                        // Names compare ignoring case. fileTime, waitingIcon and fileSize are
                        // swapped along with fileN so that each row keeps its own time, path and
                        // size text.
                        if (fileN[i].compareToIgnoreCase(fileN[j]) > 0) {
                            String tempN = fileN[j];
                            fileN[j] = fileN[i];
                            fileN[i] = tempN;

                            long temp = fileTime[j];
                            fileTime[j] = fileTime[i];
                            fileTime[i] = temp;
                            String temp2;

                            temp2 = waitingIcon[j];
                            waitingIcon[j] = waitingIcon[i];
                            waitingIcon[i] = temp2;

                            temp2 = fileSize[j];
                            fileSize[j] = fileSize[i];
                            fileSize[i] = temp2;
                        }
                    } else {
                        // Descending order swaps on the opposite comparison result.
                        if (fileN[i].compareToIgnoreCase(fileN[j]) < 0) {
                            String tempN = fileN[j];
                            fileN[j] = fileN[i];
                            fileN[i] = tempN;

                            long temp = fileTime[j];
                            fileTime[j] = fileTime[i];
                            fileTime[i] = temp;
                            String temp2;

                            temp2 = waitingIcon[j];
                            waitingIcon[j] = waitingIcon[i];
                            waitingIcon[i] = temp2;

                            temp2 = fileSize[j];
                            fileSize[j] = fileSize[i];
                            fileSize[i] = temp2;
                        }
                    }
                }

                // Slot i is final at this point, so its captions are built right away. In this
                // mode smallText is the fixed file label and bigText is the date.
                Object[] arguments = { fileTime[i] };
                smallText[i] = context.getString(R.string.SUBMSG_FILE);
                bigText[i] = dateformat.format(arguments).substring(0, 20);

            }
            // The outer loop stops one slot short, so the last slot gets its captions here. The
            // guard is needed because with scan_amount 0 the index fileTime.length - 1 equals
            // start_index - 1, which is -1 when start_index is 0.
            if (scan_amount > 0) {
                Object[] arguments = { fileTime[fileTime.length - 1] };
                smallText[fileTime.length - 1] = context
                        .getString(R.string.SUBMSG_FILE);
                bigText[fileTime.length - 1] = dateformat.format(arguments).substring(0, 20);
            }

            break;
            
        // ファイルサイズ順
        case 3:
            // Uses the same exchange scheme as name order, keyed on byte size with name as the
            // tie-breaker.
            for (int i = start_index; i < scan_amount + start_index - 1; i++) {

                for (int j = i + 1; j < scan_amount + start_index; j++) {
                    if (isAsc) {
                    	// Sizes compare in bytes, so 900 B (900.0) sorts before 1 KB (1024.0)
                    	// whatever the unit labels say.
                    	if (filesize[i] > filesize[j]){
                            String tempN = fileN[j];
                            fileN[j] = fileN[i];
                            fileN[i] = tempN;

                            // filesize has to move with the row because later comparisons in this
                            // mode read it.
                            double temp = filesize[j];
                            filesize[j] = filesize[i];
                            filesize[i] = temp;
                            
                            String tempS = fileSizeUnit[j];
                            fileSizeUnit[j] = fileSizeUnit[i];
                            fileSizeUnit[i] = tempS;
                            
                            long temp2 = fileTime[j];
                            fileTime[j] = fileTime[i];
                            
                            fileTime[i] = temp2;
                            String temp3;

                            temp3 = waitingIcon[j];
                            waitingIcon[j] = waitingIcon[i];
                            waitingIcon[i] = temp3;

                            temp3 = fileSize[j];
                            fileSize[j] = fileSize[i];
                            fileSize[i] = temp3;
                        }
                    	else if (filesize[i] == filesize[j]){
                            if (fileN[i].compareToIgnoreCase(fileN[j]) > 0) {
                                String tempF = fileN[j];
                                fileN[j] = fileN[i];
                                fileN[i] = tempF;

                                double temp = filesize[j];
                                filesize[j] = filesize[i];
                                filesize[i] = temp;
                                
                                String tempS = fileSizeUnit[j];
                                fileSizeUnit[j] = fileSizeUnit[i];
                                fileSizeUnit[i] = tempS;

                                long temp2 = fileTime[j];
                                fileTime[j] = fileTime[i];
                                fileTime[i] = temp2;
                                String temp3;

                                temp3 = waitingIcon[j];
                                waitingIcon[j] = waitingIcon[i];
                                waitingIcon[i] = temp3;

                                temp3 = fileSize[j];
                                fileSize[j] = fileSize[i];
                                fileSize[i] = temp3;
                            }
                    	}
                    }
                    
                    else{
                        if (filesize[i] < filesize[j]){
                            String tempN = fileN[j];
                            fileN[j] = fileN[i];
                            fileN[i] = tempN;

                            double temp = filesize[j];
                            filesize[j] = filesize[i];
                            filesize[i] = temp;
                            
                            String tempS = fileSizeUnit[j];
                            fileSizeUnit[j] = fileSizeUnit[i];
                            fileSizeUnit[i] = tempS;

                            long temp2 = fileTime[j];
                            fileTime[j] = fileTime[i];
                            fileTime[i] = temp2;
                            String temp3;

                            temp3 = waitingIcon[j];
                            waitingIcon[j] = waitingIcon[i];
                            waitingIcon[i] = temp3;

                            temp3 = fileSize[j];
                            fileSize[j] = fileSize[i];
                            fileSize[i] = temp3;
                        }
                    	else if (filesize[i] == filesize[j]){
                            // In descending mode, equal sizes fall back to descending name order.
                            if (fileN[i].compareToIgnoreCase(fileN[j]) < 0) {
                                String tempF = fileN[j];
                                fileN[j] = fileN[i];
                                fileN[i] = tempF;

                                double temp = filesize[j];
                                filesize[j] = filesize[i];
                                filesize[i] = temp;
                                                                

                                String tempS = fileSizeUnit[j];
                                fileSizeUnit[j] = fileSizeUnit[i];
                                fileSizeUnit[i] = tempS;
                                
                                
                                long temp2 = fileTime[j];
                                fileTime[j] = fileTime[i];
                                fileTime[i] = temp2;
                                String temp3;

                                temp3 = waitingIcon[j];
                                waitingIcon[j] = waitingIcon[i];
                                waitingIcon[i] = temp3;

                                temp3 = fileSize[j];
                                fileSize[j] = fileSize[i];
                                fileSize[i] = temp3;
                            }
                        }
                    }
                    
                }

                Object[] arguments = { fileTime[i] };
                smallText[i] = context.getString(R.string.SUBMSG_FILE);
                bigText[i] = dateformat.format(arguments).substring(0, 20);
            }
            if (scan_amount > 0) {
                Object[] arguments = { fileTime[fileTime.length - 1] };
                smallText[fileTime.length - 1] = context
                        .getString(R.string.SUBMSG_FILE);
                bigText[fileTime.length - 1] = dateformat.format(arguments).substring(0, 20);
            }

            break;
            
        // ファイル種別順
        case 4:
        	
            // The ranks give the type order: pdf 1, tif/tiff 2, the JPEG family 3, png 4, docx 5,
            // xlsx 6, pptx 7 and anything else 8. Ascending order therefore puts PDF first and
            // unknown types last.
            long[] FileTypeSort = new long[scan_amount + start_index]; /* ファイル種別の並び順 */
        	
            // Ranks for all filled slots are set before any comparison reads them.
            for (int i = start_index; i < scan_amount + start_index ; i++) {
            	
            	if (FileType[i].equalsIgnoreCase("pdf")){
                    FileType[i] = FileType[i];
                    FileTypeSort[i] = 1;   
            	}
            	else if (FileType[i].equalsIgnoreCase("tif") ||
                           FileType[i].equalsIgnoreCase("tiff")){
            		// TIFF and JPEG variants are replaced by one label so that they share a
            		// caption; other types keep their original extension text.
            		FileType[i] = "TIFF";
                    FileType[i] = FileType[i];
                    FileTypeSort[i] = 2;
            	}
                else if(FileType[i].equalsIgnoreCase("jpg") ||
                         FileType[i].equalsIgnoreCase("jpeg") ||
                         FileType[i].equalsIgnoreCase("jpe") ||
                         FileType[i].equalsIgnoreCase("jfif") ||
                         FileType[i].equalsIgnoreCase("pjpeg") ||
                         FileType[i].equalsIgnoreCase("pjp")){
                    FileType[i] = "JPEG";
                    FileType[i] = FileType[i];
                    FileTypeSort[i] = 3;
            	}
            	else if(FileType[i].equalsIgnoreCase("png")){
                    FileType[i] = FileType[i];
                    FileTypeSort[i] = 4;
            	}
            	else if(FileType[i].equalsIgnoreCase("docx")){
                    FileType[i] = FileType[i];
                    FileTypeSort[i] = 5;
            	}
            	else if(FileType[i].equalsIgnoreCase("xlsx")){
                    FileType[i] = FileType[i];
                    FileTypeSort[i] = 6;
            	}
            	else if(FileType[i].equalsIgnoreCase("pptx")){
                    FileType[i] = FileType[i];
                    FileTypeSort[i] = 7;
            	}
            	else {
                    FileType[i] = FileType[i];
                    FileTypeSort[i] = 8;
            	}
            }
            // fileTime.length equals start_index + scan_amount, so this range is the same one the
            // other modes use.
            for (int i = start_index; i < fileTime.length - 1; i++) {

                for (int j = i + 1; j < fileTime.length; j++) {
                    if (isAsc) {
                        
                            // FileType and FileTypeSort move with the row because later
                            // comparisons and the caption read them.
                            if (FileTypeSort[i] > FileTypeSort[j]) {
                            String tempN = fileN[j];
                            fileN[j] = fileN[i];
                            fileN[i] = tempN;
                            
                            String tempD = FileType[j];
                            FileType[j] = FileType[i];
                            FileType[i] = tempD;
                        
                            long tempE = FileTypeSort[j];
                            FileTypeSort[j] = FileTypeSort[i];
                            FileTypeSort[i] = tempE;

                            long temp = fileTime[j];
                            fileTime[j] = fileTime[i];
                            fileTime[i] = temp;
                            String temp2;

                            temp2 = waitingIcon[j];
                            waitingIcon[j] = waitingIcon[i];
                            waitingIcon[i] = temp2;

                            temp2 = fileSize[j];
                            fileSize[j] = fileSize[i];
                            fileSize[i] = temp2;
                        }
                        
                        else if(FileTypeSort[i] == FileTypeSort[j]){
                            // Within one type rank, ascending name order, ignoring case, decides.
                            if (fileN[i].compareToIgnoreCase(fileN[j]) > 0) {
                                String tempN = fileN[j];
                                fileN[j] = fileN[i];
                                fileN[i] = tempN;
                                
                                String tempD = FileType[j];
                                FileType[j] = FileType[i];
                                FileType[i] = tempD;
                            
                                long tempE = FileTypeSort[j];
                                FileTypeSort[j] = FileTypeSort[i];
                                FileTypeSort[i] = tempE;

                                long temp = fileTime[j];
                                fileTime[j] = fileTime[i];
                                fileTime[i] = temp;
                                String temp2;

                                temp2 = waitingIcon[j];
                                waitingIcon[j] = waitingIcon[i];
                                waitingIcon[i] = temp2;

                                temp2 = fileSize[j];
                                fileSize[j] = fileSize[i];
                                fileSize[i] = temp2;
                            }
                        }
                    
                    } else {
                        /* 降順ソート */
                            if (FileTypeSort[i] < FileTypeSort[j]) {
                            String tempN = fileN[j];
                            fileN[j] = fileN[i];
                            fileN[i] = tempN;
                            
                            String tempD = FileType[j];
                            FileType[j] = FileType[i];
                            FileType[i] = tempD;
                        
                            long tempE = FileTypeSort[j];
                            FileTypeSort[j] = FileTypeSort[i];
                            FileTypeSort[i] = tempE;

                            long temp = fileTime[j];
                            fileTime[j] = fileTime[i];
                            fileTime[i] = temp;
                            String temp2;

                            temp2 = waitingIcon[j];
                            waitingIcon[j] = waitingIcon[i];
                            waitingIcon[i] = temp2;

                            temp2 = fileSize[j];
                            fileSize[j] = fileSize[i];
                            fileSize[i] = temp2;
                        }
                        
                        else if(FileTypeSort[i] == FileTypeSort[j]){
                            // In descending mode, equal ranks fall back to descending name order.
                            if (fileN[i].compareToIgnoreCase(fileN[j]) < 0) {
                                String tempN = fileN[j];
                                fileN[j] = fileN[i];
                                fileN[i] = tempN;
                                
                                String tempD = FileType[j];
                                FileType[j] = FileType[i];
                                FileType[i] = tempD;
                            
                                long tempE = FileTypeSort[j];
                                FileTypeSort[j] = FileTypeSort[i];
                                FileTypeSort[i] = tempE;

                                long temp = fileTime[j];
                                fileTime[j] = fileTime[i];
                                fileTime[i] = temp;
                                String temp2;

                                temp2 = waitingIcon[j];
                                waitingIcon[j] = waitingIcon[i];
                                waitingIcon[i] = temp2;

                                temp2 = fileSize[j];
                                fileSize[j] = fileSize[i];
                                fileSize[i] = temp2;
                            }
                        }
                    }
                    
                }
                
                Object[] arguments = { fileTime[i] };               
                // The caption is the type label in upper case; for example, "scan.jpe" shows JPEG
                // and "a.Pdf" shows PDF.
                smallText[i] = FileType[i].toUpperCase();
                               
                bigText[i] = dateformat.format(arguments).substring(0, 20);

            }
            if (scan_amount > 0) {
                Object[] arguments = { fileTime[fileTime.length - 1] };
                smallText[fileTime.length - 1] = FileType[fileTime.length - 1].toUpperCase();
                bigText[fileTime.length - 1] = dateformat.format(arguments).substring(0, 20);
            }
        
            break;
        // 日時順
        default:

            // Time mode compares the raw fileTime values. fileN is not swapped because nothing
            // after the sort reads it in this mode.
            for (int i = start_index; i < fileTime.length - 1; i++) {

                for (int j = i + 1; j < fileTime.length; j++) {
                    if (isAsc) {
                        if (fileTime[i] > fileTime[j]) {
                            long temp = fileTime[j];
                            fileTime[j] = fileTime[i];
                            fileTime[i] = temp;
                            String temp2;

                            temp2 = waitingIcon[j];
                            waitingIcon[j] = waitingIcon[i];
                            waitingIcon[i] = temp2;

                            temp2 = fileSize[j];
                            fileSize[j] = fileSize[i];
                            fileSize[i] = temp2;
                        }
                    } else {
                        if (fileTime[i] < fileTime[j]) {
                            long temp = fileTime[j];
                            fileTime[j] = fileTime[i];
                            fileTime[i] = temp;
                            String temp2;

                            temp2 = waitingIcon[j];
                            waitingIcon[j] = waitingIcon[i];
                            waitingIcon[i] = temp2;

                            temp2 = fileSize[j];
                            fileSize[j] = fileSize[i];
                            fileSize[i] = temp2;
                        }
                    }
                }

                Object[] arguments = { fileTime[i] };
                // In this mode smallText is a shorter prefix of the same formatted date rather
                // than a fixed label.
                smallText[i] = dateformat.format(arguments).substring(0, 8);
                bigText[i] = dateformat.format(arguments).substring(0, 20);

            }
            // The last slot is handled the same way as in the other modes.
            if (scan_amount > 0) {
                Object[] arguments = { fileTime[fileTime.length - 1] };
                smallText[fileTime.length - 1] = dateformat.format(arguments).substring(0, 8);
                bigText[fileTime.length - 1] = dateformat.format( arguments).substring(0, 20);
            }

        }

    }
}
