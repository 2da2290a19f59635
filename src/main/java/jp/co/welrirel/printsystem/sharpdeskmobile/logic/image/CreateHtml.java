/*
 * Builds the HTML that the preview shows: a page of one image per table row, or a page carrying a
 * message row instead. The header is built once per variant; callers write a header, then rows,
 * then the footer. createHtmlFile picks rows from the error flag and the page count, and
 * createHtmlFileForSplit always lists images. Every image gets the width scaled from the first
 * JPEG, and pages with images carry a script that rotates all of them together.
 * replaceMessageHtmlForBackgroudWhite rewrites an HTML file already on disk.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;

/**
 * プレビューのHTML文字列を格納するクラス
 *
 */
public class CreateHtml {
    /**
     * Both headers are built once when the class loads; the rotate variant adds the script and the
     * four rotation style classes, and is used by every page that shows images.
     */
    private static final String STR_HTML_HEADER = createHtmlHeader(false);
    private static final String STR_HTML_HEADER_WITH_ROTATE = createHtmlHeader(true);
    /**
     * The placeholders take the display width first and the image source second; new images start
     * with class style1, which is 0 degrees.
     */
    private static final String STR_HTML_IMG = "<IMG class=\"style1\" width = \"%s\" src=\"%s\" border=\"1\">"; //イメージ用
    private static final String STR_HTML_BODY_START = "<TR><TD align=center>"; //ボディ領域の開始部分
    private static final String STR_HTML_BODY_END = "</TD></TR>";  //ボディ領域の終了部分
    /**
     * Message rows are left aligned in a smaller black font, unlike image rows, which are centred.
     */
    private static final String STR_HTML_BODY_START_ERR = "<TR><TD align=left><Font Size=\"-1\" Color=\"black\">"; //ボディ領域の開始部分
    private static final String STR_HTML_BODY_END_ERR = "</Font></TD></TR>";  //ボディ領域の終了部分
    private static final String STR_HTML_FOOTER = "</TABLE></BODY></HTML>";

    /** HTMLのヘッダ部作成
     * @param jsFlag JavaScriptを使う場合はtrue、使わない場合はfalse
     * @return HTMLヘッダ部<br>
     */
    private static String createHtmlHeader(boolean jsFlag) {
        // The header ends with an open TABLE, so whatever is written next must be table rows, and
        // STR_HTML_FOOTER must follow to close the table, body and page.
        StringBuilder html = new StringBuilder();
        html.append("<HTML>");
        html.append("<HEAD>");
        html.append("<meta name=\"viewport\" content=\"width=device-width, height=device-height\">");
        html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        html.append("<TITLE></TITLE>");
        if (jsFlag) {
            // Each rotate() call sets the first child of every td to the next class in the cycle
            // style2, style3, style4, style1, which is 90, 180, 270 and 0 degrees.
            html.append("<script type=\"text/javascript\">");
            html.append("var i = 0;");
            html.append("function rotate() {");
            html.append("var divs = document.getElementsByTagName(\"td\");");
            html.append("for (j = 0; j < divs.length; j++) {");
            html.append("var img = divs.item(j).childNodes.item(0);");
            html.append("switch (i) {");
            html.append("case 0:img.className = 'style2';break;");
            html.append("case 1:img.className = 'style3';break;");
            html.append("case 2:img.className = 'style4';break;");
            html.append("case 3:img.className = 'style1';break;");
            html.append("}");
            html.append("var width = img.width;");
            html.append("var height = img.height;");
            // When i is 0 or 2 the new angle is 90 or 270, so the cell gets the image's height
            // plus 20 as its width, and the image's width plus 20 as its height, making room for
            // the turned image.
            html.append("if (i % 2 == 0) {");
            html.append("width = img.height + 20;");
            html.append("height = img.width + 20;");
            html.append("}");
            html.append("divs.item(j).style.width = width + 'px';");
            html.append("divs.item(j).style.height = height + 'px';");
            html.append("}");
            // The counter moves 0 to 1 to 2 to 3 and then back to 0, so the fifth call returns the
            // images to their starting angle.
            html.append("switch (i) {");
            html.append("case 0:i++;break;");
            html.append("case 1:i++;break;");
            html.append("case 2:i++;break;");
            html.append("case 3:i = 0;break;");
            html.append("}");
            html.append("}");
            html.append("//-->");
            html.append("</script>");
            html.append("<style><!--");
            html.append(".style1 {-webkit-transform: rotate(0deg);}");
            html.append(".style2 {-webkit-transform: rotate(90deg);}");
            html.append(".style3 {-webkit-transform: rotate(180deg);}");
            html.append(".style4 {-webkit-transform: rotate(270deg);}");
            html.append("--></style>");
        }
        html.append("</HEAD>");
        html.append("<BODY>");
        html.append("<TABLE>");

        return html.toString();
    }

    /**
     * HTMLのメッセージ作成
     * @param msgVal メッセージ
     * @return HTMLメッセージ文字列
     */
    public static String createMessageHtml(String msgVal){

        StringBuilder html = new StringBuilder();

        html.append(STR_HTML_HEADER);
        // msgVal goes into the markup as is, so any tags it contains are rendered.
        html.append(STR_HTML_BODY_START_ERR).append(msgVal).append(STR_HTML_BODY_END_ERR);
        html.append("</TABLE></BODY></HTML>");

        return html.toString();
    }

    /**
     * プレビュー用のHTMLファイルを作成する
     * @param imgFilesPath イメージが格納されたディレクトリのPath 例："/imgFiles"
     * @param htmlFilePath 生成したHTMLが格納されるディレクトリ 例："/imgFiles/preview.html"
     * @param convertError 画像変換時のエラーフラグ
     * @param imgFiles 変換されたJPGの情報
     * @param pageCount PDFのページ数
     * @param context コンテキスト
     * @param thumbnailDir サムネイルを保存するディレクトリ
     * @return プレビューHTML生成の結果 0が正常終了、0以外が異常終了
     */
    public static int createHtmlFile(String imgFilesPath, String htmlFilePath, boolean convertError,
            ArrayList<String> imgFiles, int pageCount, Context context, String thumbnailDir) {

        FileWriter outFile = null;
        int result = 0;

        try {
            // The file at htmlFilePath is created or truncated before any branch runs.
            outFile = new FileWriter(htmlFilePath);
            StringBuilder html = new StringBuilder();
            if (convertError) {
                outFile.write(STR_HTML_HEADER_WITH_ROTATE);
                // Here imgFilesPath is a single image file: it is both measured for the width and
                // used as the src.
                html.append(STR_HTML_BODY_START).append(String.format(STR_HTML_IMG, getWidthSize(imgFilesPath), imgFilesPath)).append(STR_HTML_BODY_END);
                result = 0;
                outFile.write(html.toString());
            } else if (pageCount <= 0) {
                outFile.write(STR_HTML_HEADER);
                // The header is already written, so a case that adds no row still gives a valid
                // empty page once the footer follows.
                switch (pageCount) {
                // For -6 the page has no message row and the caller gets -6 back.
                case -6:
                    result = -6;
                    break;
                case -10:
                	html.append(STR_HTML_BODY_START_ERR).append(context.getString(R.string.MSG_PREVIEW_ERR)).append(STR_HTML_BODY_END_ERR);
                    result = -10;
                    break;
                case -7:
                	html.append(STR_HTML_BODY_START_ERR).append(context.getString(R.string.MSG_PREVIEW_ERR)).append(STR_HTML_BODY_END_ERR);
                    result = -7;
                    break;
                // These values and 0 show the preview error message but still count as success.
                case -5:
                case -3:
                case -2:
                case 0:
                	html.append(STR_HTML_BODY_START_ERR).append(context.getString(R.string.MSG_PREVIEW_ERR)).append(STR_HTML_BODY_END_ERR);
                    result = 0;
                    break;
                // Any other value that is not positive gives a page with no rows and the result
                // -9999.
                default:
                    result = -9999;
                    break;
                }
                outFile.write(html.toString());
            } else {
                outFile.write(STR_HTML_HEADER_WITH_ROTATE);
                html = createBody(imgFilesPath, imgFiles, thumbnailDir);
                result = 0;
                outFile.write(html.toString());
            }
            // The footer is reached only if no write threw; after an exception the file is left
            // without it.
            outFile.write(STR_HTML_FOOTER);
            outFile.close();
        } catch (SecurityException e) {
            result = -6;
        } catch (Exception e) {
            result = -1;
        } finally {
            try {
                if (outFile != null){
                	outFile.close();
                }
            } catch (Exception e) {
                // クローズ時の例外は無視
            }
        }

        return result;
    }

    /**
     * HTMLのボディ部分を作成(JPEGのループ処理)
     * @param imgFilesPath イメージが格納されたディレクトリのPath
     * @param imgFiles 変換されたJPGの情報
     * @param thumbnailDir サムネイルを保存するディレクトリ
     * @return HTMLのイメージ部分の文字列
     */
    private static StringBuilder  createBody(String imgFilesPath, ArrayList<String>  imgFiles, String thumbnailDir) {

        StringBuilder html = new StringBuilder() ;
        PictureCtrl pict;
        boolean first = false; //最初のファイルのみ大きさを取得するための変数
        String imgWidth = "";

        // Entries without a dot, or whose extension Common.checkFiletype does not rate as JPEG,
        // are skipped and produce no row.
        for (int i = 0; i < imgFiles.size(); i++) {
            int pos = imgFiles.get(i).lastIndexOf(".") ;    //「.」の位置を取得
            // The extension, including the dot, is appended to a fixed prefix to form a name that
            // Common.checkFiletype can classify; for example "p1.jpg" gives "xxxx.jpg".
            String ext = pos != -1 ? "xxxx" + imgFiles.get(i).substring(pos) : "";
            if (pos != -1 && Common.checkFiletype(ext)== Common.FILE_TYPE.JPEG) { //JPEGのみ対象
                File subFile = new File(imgFiles.get(i));
                // Only the first JPEG is measured and thumbnailed; its scaled width is then used
                // for every later image.
                if (!first) {
                    // The width is read from imgFilesPath plus the file name, not from the path
                    // held in the list.
                    imgWidth = getWidthSize(imgFilesPath + "/" + subFile.getName());
                    first = true;

                    //サムネイルを作成
                    try {
                        pict = new PictureCtrl();
                        Log.d("FILE","--------" + imgFilesPath + "/" + subFile.getName() + "-------");
                        pict.setThumbnailPicPiece(imgFilesPath + "/" + subFile.getName(), thumbnailDir);
                    } catch (OutOfMemoryError e) {
                        //失敗時
                    } catch (NullPointerException e) {
                        throw new SecurityException();
                    }
                }

                html.append(STR_HTML_BODY_START);

                // Only the last segment of the file URI is kept, so the src "./name" is relative
                // and resolves against the directory of the HTML file.
                String str = subFile.toURI().toString();
                str = str.substring(str.lastIndexOf("/")+ 1);
                html.append(String.format(STR_HTML_IMG, imgWidth, "./" + str));

                html.append(STR_HTML_BODY_END);
            }
        }
        return html;
    }

    //テキスト表示分の文字色をhtmlファイル上で変更する
    public static boolean replaceMessageHtmlForBackgroudWhite(String filePath) {
        StringBuilder rewriteFile = new StringBuilder();
        String lineString;
        String replaceResult = "";
        FileWriter outFile = null;
        BufferedReader inFile = null;

        try {
            inFile = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));

            // readLine drops the line terminators, so the lines are joined with no separator
            // between them.
            while ((lineString = inFile.readLine()) != null) {
                rewriteFile.append(lineString);
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (inFile != null) {
                    inFile.close();
                }
            } catch (IOException e) {
                // クローズ時の例外は無視
            }
        }

        replaceResult = rewriteFile.toString();
        // Every occurrence of "white" in the whole file is replaced, in text as well as in
        // attributes.
        replaceResult = replaceResult.replace("white", "black");

        try {
            // The file is overwritten in place; a read failure returns false before this point, so
            // the file is left untouched in that case.
            outFile = new FileWriter(filePath);
            outFile.write(replaceResult);
        }catch (IOException e) {
            return false;
        }finally {
            try {
                if (outFile != null)
                    outFile.close();
            } catch (IOException e) {
                // クローズ時の例外は無視
            }
        }
        return true;
    }

    /**
     * プレビュー用のHTMLファイルを作成する
     * @param htmlFilePath 生成したHTMLが格納されるディレクトリ 例："/imgFiles/preview.html"
     * @param imgFiles 変換されたJPGの情報
     * @return プレビューHTML生成の結果 0が正常終了、0以外が異常終了
     */
    public static int createHtmlFileForSplit(String htmlFilePath, ArrayList<String> imgFiles) {

        FileWriter outFile = null;
        // The result stays -1 unless the header, body and footer have all been written.
        int result = -1;

        try {
            outFile = new FileWriter(htmlFilePath);
            outFile.write(STR_HTML_HEADER_WITH_ROTATE);
            outFile.write(createBodyForSplit(imgFiles).toString());
            outFile.write(STR_HTML_FOOTER);
            result = 0;
        } catch (IOException e) {
            // 書き込み失敗時は-1を返す
        } finally {
            try {
                if (outFile != null){
                    outFile.close();
                }
            } catch (IOException e) {
                //close周りで想定される回復困難な例外は無視
            }
        }

        return result;
    }

    /**
     * HTMLのボディ部分を作成(JPEGのループ処理)
     *
     * @param imgFiles 変換されたJPGの情報
     * @return HTMLのイメージ部分の文字列
     */
    private static StringBuilder createBodyForSplit(ArrayList<String>  imgFiles) {

        StringBuilder html = new StringBuilder();
        boolean first = false; //最初のファイルのみ大きさを取得するための変数
        String imgWidth = "";

        for (int i = 0; i < imgFiles.size(); i++) {
            int pos = imgFiles.get(i).lastIndexOf(".") ;    //「.」の位置を取得
            String ext = pos != -1 ? "xxxx" + imgFiles.get(i).substring(pos) : "";
            if (pos != -1 && Common.checkFiletype(ext)== Common.FILE_TYPE.JPEG) { //JPEGのみ対象
                File subFile = new File(imgFiles.get(i));

                if (!first) {
                    // The width comes from the list entry's own absolute path, not from a separate
                    // image directory as in createBody.
                    imgWidth = getWidthSize(subFile.getAbsolutePath());
                    first = true;
                }

                html.append(STR_HTML_BODY_START);

                String str = subFile.toURI().toString();
                str = str.substring(str.lastIndexOf("/") + 1);
                html.append(String.format(STR_HTML_IMG, imgWidth, "./" + str));

                html.append(STR_HTML_BODY_END);
            }
        }
        return html;
    }

    /**
     * Returns the display width that fits the image on screen. Only the bounds are decoded. The
     * width ratio is used when the height ratio, taken over Common.heightDisp minus 175, is at
     * least as large. For example, with a 600 by 1000 display and a 1200 by 1600 image, 825/1600
     * is about 0.516 and 600/1200 is 0.5, so the ratio is 0.5 and the result is "600.0".
     */
    private static String getWidthSize(String filePath) {
        double width;
        double height;
        String retWidth = "";

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and does not
        // allocate pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        width = (double)options.outWidth;
        height = (double)options.outHeight;

        double ratio;
        if ((Common.heightDisp - 75.0 - 100.0) / height >= Common.widthDisp / width) {
            ratio = Common.widthDisp / width;
        } else {
            ratio = (Common.heightDisp - 75.0 - 100.0) / height;
        }
        retWidth = String.valueOf(ratio * width);

        return retWidth;
    }
}
