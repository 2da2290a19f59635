/*
 * Parses a PDF line by line into PdfObj entries held in a PdfObjs container, classifies the file
 * from markers in its first three lines and in Creator entries, then writes each page's images as
 * files into an output folder. The public splitToJpeg and splitToRaw both go through
 * doParseAndWrite, which calls read (via parse) and then write, since write depends on pdfObjs and
 * pdfType set by read. Flate-compressed streams and object streams are inflated into temporary
 * files under PathConstants.OBJECTSTREAM_FILEPATH so their decoded bytes can be read by position.
 * The static flag ConvertJpeg.forceClose is polled while reading and writing; when it is set, the
 * flag is cleared and a ForceCloseException aborts the run.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.EncryptSecurityException;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.NotSupportedPdfException;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf.PdfDictionaryValue;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf.PdfObj;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf.PdfObjs;

/**
 * PDFの読み込みと画像の出力処理を行います。
 */
public class PDF {

	/** 読み込みファイルオブジェクト。 */
	private final PdfRandomAccessFile pdfFile;

	/** 読み込みファイル。 */
	private final File pdfSrc;

	/** 出力先フォルダ */
	private final File destFolder;

	/** PDFオブジェクトコンテナ。 */
	private PdfObjs pdfObjs;

	/** 拡張子なしのPDFファイル名。 */
	private String filePrefix;

	/**
	 * 引数で指定されたPDFファイルの読み込みを行います。
	 * 暗号化されている場合は対応していません。
	 *
	 * @param pdfSrcPath PDFファイル。
	 * @param destFolderPath 変換後のファイル保存先
	 * @throws IOException ファイルの読み込みに失敗した場合。
	 */
	public PDF(String pdfSrcPath, String destFolderPath) throws IOException {
		// The reader stays open from construction until doParseAndWrite closes it in its finally
		// block.
		pdfSrc = new File(pdfSrcPath);
		pdfFile = new PdfRandomAccessFile(pdfSrc);
		// The next step strips the last four characters whatever their case, e.g. "Scan.PDF"
		// becomes "Scan"; this prefix starts the name of every output image.
		filePrefix = pdfSrc.getName();
		// 拡張子の大小文字に関係なく".pdf"解除の為下記対応
		filePrefix = filePrefix.substring(0, filePrefix.length() - 4);
		//出力先フォルダを設定
		if(destFolderPath == null){
			// With no destination given, images are written beside the source PDF in its parent
			// directory.
			String path = pdfSrc.getParent();
			destFolder = new File(path);
		} else{
			destFolder = new File(destFolderPath);
		}
		// Default only; read overwrites it when it classifies the first line.
		pdfType = PDFTYPE.SHARP_PDF;
	}

	/**
	 * バイト配列と文字列を比較します。
	 *
	 * @param src 比較元となるバイト配列。
	 * @param target 比較先の文字列。
	 * @return 文字列数と文字列がすべて一致した場合はtrue。
	 */
	private static boolean equalsBytes(byte[] src, String target) {
		// Compares whole lines, so "stream" matches only a line that is exactly that token and
		// never "endstream"; the length check rejects any line with extra bytes.
		byte[] trg = target.getBytes();
		if (src.length != trg.length) {
			return false;
		}
		boolean result = true;
		for (int i = 0; i < trg.length; i++) {
			if (trg[i] != src[i]) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * バイト配列が文字列で始まっているかどうかを判定します。
	 *
	 * @param src 比較元となるバイト配列。
	 * @param target 比較先の文字列。
	 * @return バイト配列が文字列で始まっていればtrue。
	 */
	private static boolean startsWithBytes(byte[] src, String target) {
		// Only the first trg.length bytes of src are compared; the rest of src is ignored.
		byte[] trg = target.getBytes();
		if (src.length < trg.length) {
			return false;
		}
		boolean result = true;
		for (int i = 0; i < trg.length; i++) {
			if (trg[i] != src[i]) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * バイト配列が文字列で終わっているかどうかを判定します。
	 *
	 * @param src 比較元となるバイト配列。
	 * @param target 比較先の文字列。
	 * @return バイト配列が文字列で終わっていればtrue。
	 */
	private static boolean endWithBytes(byte[] src, String target) {
		// Aligns the target with the tail of src: for "12 0 obj" (8 bytes) and " obj" (4 bytes),
		// src[4..7] is compared.
		byte[] trg = target.getBytes();
		if (src.length < trg.length) {
			return false;
		}
		boolean result = true;
		for (int i = 0; i < trg.length; i++) {
			if (trg[i] != src[src.length - trg.length + i]) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * バイト配列に文字列が含まれるかどうかを判定します。
	 *
	 * @param src 比較元となるバイト配列。
	 * @param target 比較先の文字列。
	 * @return バイト配列に文字列が含まれていればtrue。
	 */
	private static boolean containsBytes(byte[] src, String target) {
		byte[] trg = target.getBytes();
		if (src.length < trg.length) {
			return false;
		}
		// The +1 makes the last start position inclusive: a 10-byte src and a 3-byte target are
		// checked at positions 0 through 7.
		int length = src.length - trg.length + 1;
		for (int i = 0; i < length; i++) {
			boolean result = true;
			for (int j = 0; j < trg.length; j++) {
				if (trg[j] != src[i + j]) {
					result = false;
					break;
				}
			}
			if (result) {
				return true;
			}
		}
		return false;
	}

	/** PDFの種類。 */
	private PDFTYPE pdfType;

	/**
	 * PDFのcontentsデータを読み込みます。
	 *
	 * @throws IOException ファイルの読み込みに失敗した場合。
	 * @return 読み込み成功した場合はtrue。
	 */
	// CHECKSTYLE:OFF
	private boolean read(PdfRandomAccessFile pdfFile) throws ForceCloseException, EncryptSecurityException, IOException {

		// A fresh container on each call, so objects from an earlier read never carry over.
		pdfObjs = new PdfObjs();

		// ファイルの最後に達していたら
		if (pdfFile.getEOF()) {
			return false;
		}

		// 行を読み込みます。
		byte[] buffer = pdfFile.readLineBytes();
		// firstLine is refreshed only while lineNum is at most 3, so the line-1 and line-3 checks
		// below see the text of that same line.
		String firstLine = new String(buffer);
		// obj..objコンテンツを読み取り格納
		StringBuilder objContent = new StringBuilder();
		// A stream position of -1 means no "stream" or "endstream" line has been seen yet in the
		// current object.
		long lineNum = 1;
		long streamStartPosition = -1;
		long streamEndPosition = -1;

		// %%EOFが見つかるまで繰り返し
		while (!equalsBytes(buffer, "%%EOF")) {
			// The flag is cleared before throwing so the next conversion does not abort at once.
			if(ConvertJpeg.forceClose){
				ConvertJpeg.forceClose = false;
				throw new ForceCloseException();
			}

			//SHARP製品で作成されたPDFか確認
			if (containsBytes(buffer, "/Creator") && containsBytes(buffer, "Sharp")) {
				pdfType = PDFTYPE.SHARP_COMPACTPDF;
			}

			// 1行目でSHARP製品で作成されたものか判別する
			if (lineNum == 1) {
				// The upper-cased first line must contain both the vendor word and "SCANNED";
				// "COMPACT" then picks the compact type, otherwise the plain type, and any other
				// header gives OTHER.
				if (firstLine.toUpperCase().contains("SHARP")
						&& firstLine.toUpperCase().contains("SCANNED")) {
					if (firstLine.toUpperCase().contains("COMPACT")) {
						pdfType = PDFTYPE.SHARP_COMPACTPDF;
					} else {
						pdfType = PDFTYPE.SHARP_PDF;
					}
				} else {
					pdfType = PDFTYPE.OTHER;
				}
			}
			//3行目を確認
			switch ((int) lineNum) {
			case 3:
				if (firstLine.toUpperCase().contains("SHARP")
						&& firstLine.toUpperCase().contains("SCANNED")) {
					if (firstLine.toUpperCase().contains("COMPACT")) {
						pdfType = PDFTYPE.SHARP_COMPACTPDF;
					} else {
						pdfType = PDFTYPE.SHARP_PDFA;
					}
				}
				break;
			default:
				break;
			}
			//暗号チェック
			if (containsBytes(buffer, "/Encrypt")) {
				// A single line mentioning /Encrypt aborts the whole read; doParseAndWrite maps
				// this to -7.
				throw new EncryptSecurityException();
			}

			// "obj" もしくは "xref" で終わる場合にPdfObjコンテナに格納
			if (endWithBytes(buffer, " obj") || equalsBytes(buffer, "xref")) {
				// Text gathered so far is flushed as one object when a new "N G obj" header or the
				// "xref" line appears; the current line is appended only after the reset, so it
				// starts the next object's text.
				PdfObj pdfObj = createPdfObj(objContent.toString(), pdfFile, streamStartPosition, streamEndPosition);
				pdfObjs.setPdfObj(pdfObj);
				objContent = new StringBuilder();
				// Both positions go back to -1, the out-of-stream state, so the header lines of
				// the new object are recorded by the next check.
				streamStartPosition = -1;
				streamEndPosition = -1;
			}

			// ストリーム外、またはストリーム終了後の行を格納
			if ((streamStartPosition                 == -1 && streamEndPosition                 == -1)
					|| (streamStartPosition != -1 && streamEndPosition != -1)) {
				// 文字列に変換
				objContent.append(new String(buffer));
				// Lines between "stream" and "endstream" fail the condition above (start set, end
				// still -1), so stream bodies are never kept as text and are later read by
				// position instead.
				objContent.append("\n");
			}

			// "stream"で読み込みの開始
			if (equalsBytes(buffer, "stream")) {
				// The pointer now sits just after the "stream" line, i.e. at the first byte of the
				// stream data; the "stream" line itself was already appended because no position
				// was set yet.
				streamStartPosition = pdfFile.getFilePointer();
			}
			/* ストリームの終了を取得 */
			if (equalsBytes(buffer, "endstream")) {
				// Subtracts the 11 bytes of "\nendstream\n" from the pointer after this line,
				// giving the offset of the newline before "endstream"; e.g. pointer 5000 gives
				// 4989, assuming single LF line endings. This line was skipped by the append check
				// above, so it is appended explicitly here.
				streamEndPosition = pdfFile.getFilePointer()
						- "\nendstream\n".length();
				/* 改行を加える */
				objContent.append(new String(buffer));
				objContent.append("\n");
			}

			// ファイルの最後に達していたら
			if (pdfFile.getEOF()) {
				// Running out of lines before "%%EOF" counts as a failed read, which
				// doParseAndWrite reports as -5.
				return false;
			}

			// Only the first three lines refresh firstLine; later lines are checked through buffer
			// alone.
			lineNum++;
			buffer = pdfFile.readLineBytes();
			if (lineNum <= 3) {
				firstLine = new String(buffer);
			}
		}

		// Flate圧縮ObjectStreamがある場合
		if ((pdfObjs.objStm != null && pdfObjs.objStm.isFlateObjectStream())
				// or SHARP_PDF or SHARP_PDFA or SHARP_COMPACTPDF
				|| pdfType != PDFTYPE.OTHER) {

			// %%EOFまでのobjを読み込み
			if (objContent.length() > 0 || streamStartPosition != -1 || streamEndPosition != -1) {
				// Flushes the text gathered after the last flush, such as the xref table and
				// trailer lines, which no later " obj" line would trigger.
				PdfObj pdfObj = createPdfObj(objContent.toString(), pdfFile, streamStartPosition, streamEndPosition);
				pdfObjs.setPdfObj(pdfObj);
			}

			// Flate圧縮ObjectStream
			if (pdfObjs.objStm != null && pdfObjs.objStm.isFlateObjectStream()) {
				// Objects packed in a compressed object stream are only reachable after inflating
				// it; their Creator text may also upgrade pdfType to the compact type.
				readFlateObjectStream();
			}

			//エラーがあるかチェック
			for (PdfObj pdfObj : pdfObjs.all.values()) {
				// Any object whose stream failed to inflate makes the file OTHER and fails the
				// read, since its decoded data is unavailable.
				if (pdfObj.isError()) {
					pdfType = PDFTYPE.OTHER;
					return false;
				}
			}

			// SHARP製品で作成されたPDFでない場合
			if (pdfType == PDFTYPE.OTHER) {
				// A file that got here only because of a flate object stream still fails unless
				// the object stream's contents changed its type.
				return false;
			}

			return true;
		} else {

			/* サポートされてないPDFの場合、変換処理を行わない。 */
			return false;
		}
	}

	/**
	 * 文字列を解析しPdfObjに変換されたものを返します。
	 *
	 * @param objContent 読み込んだPDF文字列。
	 * @param pdfRandomAccessFile 読み込んでいるPDFファイル 。
	 * @param streamStartPosition ストリームの開始位置。
	 * @param streamEndPosition ストリームの終了位置。
	 * @return PdfObj変換されたPDFファイル。
	 * @throws IOException ファイルの読み込みに失敗した場合。
	 */
	private PdfObj createPdfObj(String objContent, PdfRandomAccessFile pdfRandomAccessFile,
			long streamStartPosition, long streamEndPosition) throws IOException {
		// Built first over the source PDF with the raw stream range found by read.
		PdfObj pdfObj = new PdfObj(objContent, pdfRandomAccessFile);
		pdfObj.setStreamStartPosition(streamStartPosition);
		pdfObj.setStreamEndPosition(streamEndPosition);

		/* FlateDecode圧縮されていたら、tmpフォルダに展開しなおす */
		if (pdfObj.isFlateObject()) {
			// A null result means there are no stream bytes to inflate, and the object is returned
			// unchanged.
			byte[] data = pdfObj.getStreamBytes();
			if (data != null) {
				/* 圧縮されたデータファイル */
				UUID uuid = UUID.randomUUID();
				// The compressed copy always reuses the fixed name flate.tmp and is deleted right
				// after inflating; the inflated output gets a random UUID name because it must
				// outlive this call.
				File srcFile = new File(PathConstants.OBJECTSTREAM_FILEPATH, "flate.tmp");
				/* 解凍されたデータファイル */
				File trgFile = new File(PathConstants.OBJECTSTREAM_FILEPATH, uuid.toString());
				/* 圧縮されたデータファイルを保存 */
				srcFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(srcFile, false);
				fos.write(data);
				fos.close();
				/* 解凍処理 */
				boolean result = inflate(srcFile, trgFile);
				/* 使用した後は削除 */
				FileControl.delete(srcFile);
				/* 成功したらデータファイルをセット */
				if (result) {
					// The returned object replaces the original: same dictionary text, but its
					// stream spans the whole inflated file from 0 to its capacity, so later
					// readers get decoded bytes. doParseAndWrite deletes this file because its
					// backing file differs from the PDF.
					PdfRandomAccessFile prf = new PdfRandomAccessFile(trgFile);
					long capacity = prf.getCapacity();

					PdfObj flateObj = new PdfObj(objContent, prf);
					flateObj.setStreamStartPosition(0);
					flateObj.setStreamEndPosition(capacity);
					return flateObj;

				} else {
					// On failure the partial output is deleted and the stream range cleared; read
					// then sees the error flag and rejects the file.
					FileControl.delete(trgFile);
					pdfObj.setStreamStartPosition(-1);
					pdfObj.setStreamEndPosition(-1);
					//解凍に失敗したためエラーフラグを立てる
					pdfObj.setError(true);
				}
			}
		}

		return pdfObj;
	}

	/**
	 * ObjectStreamを読み込みます。
	 *
	 * @throws IOException ファイルの読み込みに失敗した場合。
	 */
	private void readFlateObjectStream() throws IOException {

		/* 圧縮されたデータファイル */
		File srcFile = new File(PathConstants.OBJECTSTREAM_FILEPATH, "flate.tmp");
		/* 解凍されたデータファイル */
		File trgFile = new File(PathConstants.OBJECTSTREAM_FILEPATH, "inflate.tmp");
		/* 圧縮されたデータファイルを保存 */
		srcFile.getParentFile().mkdirs();
		/* 圧縮されたデータファイル */
		FileOutputStream fos = new FileOutputStream(srcFile, false);
		// The inflated copy uses the fixed name inflate.tmp and is removed in the finally block
		// below once all packed objects have been copied out.
		fos.write(pdfObjs.objStm.getStreamBytes());
		fos.close();

		/* 解凍処理 */
		boolean result = inflate(srcFile, trgFile);
		/* 使用した後は削除 */
		FileControl.delete(srcFile);

		/* 解凍に失敗したらそのオブジェクトストリームは読み込み失敗となる */
		if (!result) {
			// The error flag makes read's error loop reject the whole file.
			FileControl.delete(trgFile);

			//解凍に失敗したためエラーフラグを立てる
			pdfObjs.objStm.setError(true);
			// 処理なし
			return;
		}

		PdfRandomAccessFile flateFile = new PdfRandomAccessFile(trgFile);
		try {

		/*
		 * ObjectStreamの構造
		 * 先頭(Firstバイト)にオブジェクト番号とオフセットの組がN個並び、
		 * その後に各オブジェクトの内容が続く
		 */
		int offset = pdfObjs.objStm.getFirst();
		// First is the byte length of the header of id/offset pairs; e.g. First 20 with header "12
		// 0 13 45" puts object 12 at byte 20 and object 13 at byte 65.
		int iMax = pdfObjs.objStm.getN();

		/* ヘッダ読み込み */
		byte[] headerBuffer = new byte[offset];
		flateFile.seek(0);
		flateFile.read(headerBuffer, 0, headerBuffer.length);
		String[] headerContent = new String(headerBuffer).split("\\s+");

		/* 一度のループでオブジェクトを取得 */
		for (int i = 0; i < iMax; i++) {
			String id = headerContent[i * 2];
			int startPosition = Integer.parseInt(headerContent[i * 2 + 1]);
			// Offsets count from First, so the last object runs to the end of the data: capacity
			// 200 with First 20 gives end 180; every other object ends where the next one starts.
			int endPosition = flateFile.getCapacity() - offset;
			if (i != iMax - 1) {
				endPosition = Integer.parseInt(headerContent[(i + 1) * 2 + 1]);
			}

			/* オブジェクト読み込み */
			// 1. バッファ作成
			// 2. オブジェクトの開始位置までシーク
			byte[] buffer = new byte[endPosition - startPosition];
			// Seeks past the header because each offset in it is relative to First.
			flateFile.seek(offset + startPosition);
			flateFile.read(buffer, 0, buffer.length);

			StringBuilder contents = new StringBuilder();
			contents.append(id);
			// Wraps the bytes as "id 0 obj ... endobj" so PdfObj parses them like a top-level
			// object; objects inside an object stream have generation 0.
			contents.append(" 0 obj\n");
			contents.append(new String(buffer));
			contents.append("endobj\n");

			//SHARP製品で作成されたPDFか確認
			if (contents.indexOf("/Creator") != -1 && contents.indexOf("Sharp") != -1) {
				// The same Creator test as in read, applied to objects that only exist inside the
				// object stream.
				pdfType = PDFTYPE.SHARP_COMPACTPDF;
			}

			// PdfObjコンテナに格納、ストリームは持たないため開始位置/終了位置は-1
			PdfObj pdfObj = new PdfObj(contents.toString(), pdfFile);
			pdfObj.setStreamStartPosition(-1);
			pdfObj.setStreamEndPosition(-1);
			pdfObjs.setPdfObj(pdfObj);
		}

		} finally {
			// Runs even if a header value fails to parse, so the inflated file is always closed
			// and removed.
			flateFile.close();

			/* 解凍したらファイルは削除 */
			FileControl.delete(trgFile);
		}
	}

	/**
	 * PDFファイルから画像データを生成しJPEGファイルとして書き出します。
	 *
	 *
	 * @param paths 画像ファイルのパスリスト。
	 * @param jpegWidths 画像データの幅。
	 * @param jpegHeights 画像データの高さ。
	 * @param rawWidths RAW画像データの幅。
	 * @param rawHeights RAW画像データの高さ。
	 * @param mayConvertToJpeg JPEG出力する場合true。raw画像で出力する場合false。
	 * @throws IOException PDFの読み込みまたは、画像の作成に失敗した場合。
	 */
	private void write(List<String> paths, List<Integer> jpegWidths,
			List<Integer> jpegHeights, List<Integer> rawWidths, List<Integer> rawHeights,
			boolean mayConvertToJpeg) throws IOException, ForceCloseException {
		// Numbers output files from 1 across all pages, counting only images that were actually
		// written.
		int index = 1;

		// PDFのPageオブジェクトから画像オブジェクトを取得
		for (String kid : pdfObjs.getKids()) {
			if(ConvertJpeg.forceClose){
				ConvertJpeg.forceClose = false;
				throw new ForceCloseException();
			}


			// PDFのPageオブジェクト
			PdfObj page = pdfObjs.page.get(pdfObjs.convertRefToObj(kid));
			if (page == null) {
				continue;
			}
			// BOX情報
			Double[] mediaBox = pdfObjs.getMediaBox(page);
			// 小数点切り捨て
			int pageWidth = (int) (mediaBox[2] * 100.0 / 72.0); // pt→100dpi
			int pageHeight = (int) (mediaBox[3] * 100.0 / 72.0); // pt→100dpi

			// RAW画像のサイズ(pt)
			rawWidths.add((int) (mediaBox[2] * 1.0));
			rawHeights.add((int) (mediaBox[3] * 1.0));

			// COMPACT PDFで画像が大きすぎる場合は変換しない
			if (pdfType == PDFTYPE.SHARP_COMPACTPDF && pageWidth * pageHeight > Common.COMPACT_PDF_A3_SIZE) {
				// One oversized compact page discards every image produced so far, including
				// earlier pages' files, and stops; paths ends up empty, so doParseAndWrite returns
				// -5.
				jpegWidths.clear();
				jpegHeights.clear();
				for (String path : paths) {
					FileControl.delete(new File(path));
				}
				paths.clear();
				break;
			}

			// XObjectリソースを取得
			PdfDictionaryValue resources = pdfObjs.getResourcesXObject(page);

			// A page with at most one XObject is written image by image; two or more are
			// composited into a single page bitmap below.
			if (resources.value.size() <= 1) {
				for (String srcName : resources.value.keySet()) {
					if(ConvertJpeg.forceClose){
						ConvertJpeg.forceClose = false;
						throw new ForceCloseException();
					}

					// 出力ファイル名インデックスは常に3桁
					String indexStr = Integer.toString(index);
					// Pads to three digits: 7 becomes "007" and 42 becomes "042"; 1000 and above
					// keep their own length.
					if (indexStr.length() == 2) {
						indexStr = "0" + indexStr;
					} else if (indexStr.length() == 1) {
						indexStr = "00" + indexStr;
					}

					PdfObj pdfObj = pdfObjs.getImage(page, srcName);
					if (pdfObj == null) {
						continue;
					}

					// 画像の縦横比率とPDFの縦横比率で分割する向きを決定
					int splitWidth = 1;
					int splitHeight = 1;
					// E.g. a 595 x 842 page (ratio 0.707) with a 2480 x 1754 image (ratio 1.414)
					// gives 0.5, so the image is split in height; 1.7 or more splits in width, and
					// values in between give no split.
					double mediaboxRatio = mediaBox[2] / mediaBox[3];
					double imageRatio = (pdfObj.getWidth() / pdfObj.getHeight());
					double magnification = mediaboxRatio / imageRatio;
					if (0 < magnification && magnification <= 0.7) {
						splitHeight = 2;
					} else if (1.7 <= magnification) {
						splitWidth = 2;
					}

					// 画像出力
					String imagePath = destFolder.getAbsolutePath() + File.separator + filePrefix + "_" + indexStr;
					imagePath = imagePath + getExtention(pdfObj, mayConvertToJpeg);
					// A failed image does not consume an index, so file names stay consecutive.
					if (!outputImage(pdfObj, imagePath, mayConvertToJpeg, splitWidth, splitHeight)) {
						continue;
					}
					paths.add(imagePath);
					// 画像サイズはPdfObjから取得する
					jpegWidths.add((int) pdfObj.getWidth());
					jpegHeights.add((int) pdfObj.getHeight());
					index++;
				}
			} else {
				// 画像リソースが複数ある場合、マスクとして合成する
				Bitmap maskedBitmap = Bitmap.createBitmap((int) (pageWidth * 1f),
						(int) (pageHeight * 1f), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(maskedBitmap);
				// 画像の縮尺
				canvas.scale(1f, 1f);
				int i = 0;
				for (String srcName : resources.value.keySet()) {
					// i is incremented before the null check, so the full-page placement belongs
					// to the first key in the map's order even when that key has no image.
					i++;
					if(ConvertJpeg.forceClose){
						ConvertJpeg.forceClose = false;
						throw new ForceCloseException();
					}

					// 画像出力
					PdfObj pdfObj = pdfObjs.getImage(page, srcName);
					if (pdfObj == null) {
						continue;
					}


					// 元画像JPEG
					String srcImagePath = destFolder.getAbsolutePath() + File.separator + resources.value.get(srcName);
					if (pdfObj.isImageMask()) {
						srcImagePath += "tmp" + ".bmp";
					} else {
						srcImagePath += "tmp" + ".jpg";
					}
					if (!isInsideFolder(destFolder, new File(srcImagePath))) {
						throw new IOException("invalid image resource name");
					}
					// Always converted at 1 x 1 with forMask true, which makes uncompressed images
					// decode as the TIFF file type; the result flag is not checked.
					outputImage(pdfObj, srcImagePath, true, 1, 1, true);

					// 新画像
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					// ARGB_4444 keeps the alpha that translucentBitmap writes for mask images.
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					Double[] cm = pdfObjs.getCm(page, srcName);
					Double[] rg = pdfObjs.getRg(page, srcName);
					Bitmap bitmap = Common.getMutableBitmap(srcImagePath, options);

					// 100 dpi matches the scale used for the page canvas.
					Mask mask = new Mask(mediaBox, cm, rg, bitmap, pdfObj.isImageMask(), 100);
					// 1枚目はページ全体に合わせ、2枚目以降はcmから求めた解像度で配置する
					Matrix mx = null;
					if (i != 1) {
						mx = mask.getMatrix(true);
					}else{
						mx = mask.getMatrix(false);
					}

					canvas.drawBitmap(mask.bitmap, mx, null);

					// For masks translucentBitmap returns the same bitmap, so mask.bitmap and
					// bitmap are one object; clearing the reference keeps the recycled bitmap from
					// being used again.
					bitmap.recycle();
					mask.bitmap = null;

					FileControl.delete(new File(srcImagePath));
				}

				// 出力ファイル名インデックスは常に3桁
				String indexStr = Integer.toString(index);
				if (indexStr.length() == 2) {
					indexStr = "0" + indexStr;
				} else if (indexStr.length() == 1) {
					indexStr = "00" + indexStr;
				}

				// 画像出力
				String jpegPath = destFolder.getAbsolutePath() + File.separator + filePrefix + "_" + indexStr + ".jpg";
				FileOutputStream fos = new FileOutputStream(jpegPath);
				// The composite is saved at quality 75 and recorded with the page size, not the
				// sizes of the layers.
				maskedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
				fos.close();

				maskedBitmap.recycle();

				paths.add(jpegPath);
				jpegWidths.add(pageWidth);
				jpegHeights.add(pageHeight);
				index++;
			}
		}
	}

	/**
	 * ファイルが指定フォルダ内にあるかどうかを判定します。
	 *
	 * @param folder フォルダ。
	 * @param file 判定するファイル。
	 * @return フォルダ内にある場合はtrue。
	 * @throws IOException パスの解決に失敗した場合。
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links; the trailing separator stops "/out"
		// from accepting "/outside/x".
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	// CHECKSTYLE:OFF

	/**
	 * 画像データとCmデータから出力されるbitmapを生成します。
	 *
	 */
	class Mask {

		/** Bitmap。 */
		Bitmap bitmap;

		/** mediaBox。 */
		final Double[] mediaBox;

		/** cm。 */
		final Double[] cm;

		/** rg。 */
		final Double[] rg;

		/** 解像度。 */
		final int dpi;

		/**
		 * オブジェクトを生成します
		 *
		 * @param mediaBox メディアボックス
		 * @param cm CMデータ
		 * @param rg RGデータ
		 * @param bitmap 画像データ
		 * @param mayBeMask 透過画像の場合true
		 * @param dpi 解像度
		 */
		private Mask(Double[] mediaBox, Double[] cm, Double[] rg, Bitmap bitmap, boolean mayBeMask, int dpi) {
			// Masks are recoloured in place at construction, so the caller's bitmap is changed
			// too.
			this.mediaBox = mediaBox;
			this.cm = cm;
			this.rg = rg;
			this.dpi = dpi;
			if (mayBeMask) {
				this.bitmap = translucentBitmap(bitmap);
			} else {
				this.bitmap = bitmap;
			}
		}

		/**
		 * bitmapの色を付けます。
		 *
		 * @param src 画像データ
		 * @return 生成されたBitmap
		 */
		private Bitmap translucentBitmap(Bitmap src) {
			// setHasAlpha needs API 12 or later; on older versions the bitmap keeps its own alpha
			// setting.
			if (Build.VERSION.SDK_INT >= 12) {
				src.setHasAlpha(true);
			}
			int width = src.getWidth();
			int height = src.getHeight();
			// rg holds components from 0 to 1 scaled to 0 to 255, e.g. (1, 0, 0) gives pure red.
			int color = Color.rgb((int) (rg[0] * 255), (int) (rg[1] * 255), (int) (rg[2] * 255));
			for (int y = 0; y < height; y++) {
				int[] pixels = new int[width];
				src.getPixels(pixels, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					// 白を透過色に、黒を指定色に置き換え
					if (pixels[x] == 0xffffffff) {
						pixels[x] = 0x00000000;
					} else if (pixels[x] == 0xff000000) {
						pixels[x] = color;
					}
				}
				src.setPixels(pixels, 0, width, 0, y, width, 1);
			}
			return src;
		}

		/**
		 * bitmapのmatrixを返します。
		 *
		 * @param isMaskImage trueの場合、画像幅とcmから解像度を求めて配置する。falseの場合、ページ全体に合わせる。
		 * @return Matrix
		 */
		private Matrix getMatrix(boolean isMaskImage) {
			int displayDpi = dpi;
			if (isMaskImage) {
				// Derives the image's own resolution from its pixel width over its width in
				// points: 1000 px over cm[0] = 720 pt gives 100 dpi, truncated to an integer.
				displayDpi = (int) (bitmap.getWidth() * 72 / cm[0]);
			}

			Matrix matrix = new Matrix();
			// Flips y from the PDF's bottom-left origin: top edge = page height - (cm[3] + cm[5]);
			// e.g. 842 - (100 + 50) = 692 pt, which at 100 dpi is 961 px.
			matrix.postTranslate((float) (1d * displayDpi * cm[4] / 72),
					(float) (1d * displayDpi * (mediaBox[3] - (cm[3] + cm[5])) / 72));
			if (!isMaskImage) {
				// Stretches the bitmap to fill the whole page, independently in x and y.
				matrix.postScale((float) (1d * mediaBox[2] * displayDpi / 72) / bitmap.getWidth(),
						(float) (1d * mediaBox[3] * displayDpi / 72) / bitmap.getHeight());
			} else {
				// postScale runs after the translation, so the offset is scaled too and ends up at
				// dpi * cm[4] / 72, while the image is resized from its own resolution to the
				// page's.
				matrix.postScale((float) dpi / displayDpi, (float) dpi / displayDpi);
			}
			return matrix;
		}

	};

	/**
	 * 出力ファイルの拡張子を取得します。
	 *
	 * @param dwgObj PDFオブジェクト。
	 * @param mayConvertToJpeg JPEG出力する場合true。
	 * @return 拡張子。
	 */
	// CHECKSTYLE:ON
	private String getExtention(PdfObj dwgObj, boolean mayConvertToJpeg) {
		// JPEG mode always gives ".jpg"; raw mode keeps an extension per codec, with both G4 kinds
		// sharing ".g4" and unknown formats falling back to ".jpg".
		if (mayConvertToJpeg) {
			return ".jpg";
		} else {
			switch (dwgObj.getFormat()) {
				case G4Mask:
					return ".g4";
				case G4:
					return ".g4";
				case G3:
					return ".g3";
				case NoComp:
					return ".nocomp";
				case Jpeg:
					return ".jpg";
				case ZipJpeg:
					return ".jpg";
				default:
					return ".jpg";
			}

		}
	}

	/**
	 * 画像データをファイルとして出力します。
	 *
	 * @param imageObj ImageObj。
	 * @param imagePath 出力ファイルパス。
	 * @param mayConvertToJpeg JPEGの場合true。
	 * @return 画像の出力が成功した場合はtrue。
	 * @throws IOException 画像の作成に失敗した場合。
	 */
	private boolean outputImage(PdfObj imageObj, String imagePath,
			boolean mayConvertToJpeg, int splitWidth, int splitHeight) throws IOException {
		// Plain image output, with forMask false.
		return outputImage(imageObj, imagePath, mayConvertToJpeg, splitWidth, splitHeight, false);
	}

	/**
	 * 画像データをファイルとして出力します。
	 *
	 * @param imageObj ImageObj。
	 * @param imagePath 出力ファイルパス。
	 * @param mayConvertToJpeg JPEGの場合true。
	 * @return 画像の出力が成功した場合はtrue。
	 * @throws IOException 画像の作成に失敗した場合。
	 */
	// CHECKSTYLE:OFF
	private boolean outputImage(PdfObj imageObj, String imagePath,
			boolean mayConvertToJpeg, int splitWidth, int splitHeight, boolean forMask) throws IOException {
		// Formats without a case, and conversions that do not report success, fall through to
		// false.
		switch (imageObj.getFormat()) {
		case Jpeg:
		{
			File trgFile = new File(imagePath);
			// JPEG data is written byte for byte with no re-encoding, so the split values are
			// ignored.
			FileOutputStream trg = new FileOutputStream(trgFile);
			trg.write(imageObj.getStreamBytes());
			trg.close();
			return true;
		}
		case ZipJpeg:
		{
			// The flate-wrapped data is staged in a ".tmp" file and inflated straight into the
			// target path.
			File imageFilePath = new File(imagePath + ".tmp");
			FileOutputStream fos = new FileOutputStream(imageFilePath);
			fos.write(imageObj.getStreamBytes());
			fos.close();
			File trgFile = new File(imagePath);
			boolean result = inflate(imageFilePath, trgFile);
			FileControl.delete(imageFilePath);
			return result;
		}
		case G4Mask: {
			byte[] data = imageObj.getStreamBytes();
			if (mayConvertToJpeg) {
				ImageProcessing imgpro = new ImageProcessing();
				// Only a return of 1 is treated as success; any other value falls through to
				// false.
				int mod = imgpro.convertTiffG4BinalyToBmp(data, (int) imageObj.getWidth(), (int) imageObj.getHeight(), imagePath);
				if (mod == 1) {
					return true;
				}
			} else {
				File trgFile = new File(imagePath);
				FileOutputStream trg = new FileOutputStream(trgFile);
				trg.write(data);
				trg.close();
				return true;
			}
			break;
		}
		case G4: {
			byte[] data = imageObj.getStreamBytes();
			if (mayConvertToJpeg) {
				ImageProcessing imgpro = new ImageProcessing();
				// Only this G4 path passes the split counts on to the converter.
				int mod = imgpro.convertTiffG4BinalyToJpeg(data, (int) imageObj.getWidth(), (int) imageObj.getHeight(),
						imagePath, splitWidth, splitHeight);
				if (mod == 1) {
					return true;
				}
			} else {
				File trgFile = new File(imagePath);
				FileOutputStream trg = new FileOutputStream(trgFile);
				trg.write(data);
				trg.close();
				return true;
			}
			break;
		}
		case G3: {
			File imageFilePath = new File(imagePath + ".tmp");
			FileOutputStream fos = new FileOutputStream(imageFilePath);
			fos.write(imageObj.getStreamBytes());
			fos.close();
			if (mayConvertToJpeg) {
				ConvertMonochromeG3 cmg3 = new ConvertMonochromeG3(splitWidth, splitHeight);

				int w = (int) imageObj.getWidth();
				int h = (int) imageObj.getHeight();
				// The scale is taken over the split size so its longer side fits 1024: w 2000, h
				// 3000, split 1 x 1 gives 1024 / 3000, about 0.341.
				float scale = cmg3.getScale(w * splitWidth, h * splitHeight, 1024);
				boolean result = cmg3.convertToJpeg(imagePath + ".tmp", imagePath, w, h, scale);
				FileControl.delete(imageFilePath);
				return result;
			} else {
				// In raw mode the staged file is moved to the final name instead of being copied.
				FileControl.move(imageFilePath, imagePath);
				return true;
			}
		}
		case NoComp: {

            File imageFilePath = new File(imagePath + ".tmp");
            FileOutputStream fos = new FileOutputStream(imageFilePath);
            fos.write(imageObj.getStreamBytes());
            fos.close();
            if (mayConvertToJpeg) {
                ConvertMonochromeNoCompress cmg3 = new ConvertMonochromeNoCompress();
                int w = (int) imageObj.getWidth();
                int h = (int) imageObj.getHeight();
				// Layers for page compositing are decoded with the TIFF file type, single images
				// with the PDF type.
				if(forMask){
					cmg3.setFileType(Common.FILE_TYPE.TIFF);
				} else {
					cmg3.setFileType(Common.FILE_TYPE.PDF);
				}
				boolean result = cmg3.convertToJpeg(imagePath + ".tmp", imagePath, w, h,
                        cmg3.getScale(w, h, 1024));
                FileControl.delete(imageFilePath);
                return result;
            } else {
                FileControl.move(imageFilePath, imagePath);
                return true;
            }
        }
		}
		return false;
	}

	/**
	 * 圧縮されたデータファイルを解凍します。
	 *
	 * @param src 圧縮されたデータファイル。
	 * @param target 解凍されたファイル。
	 * @return 解凍に成功した場合はtrue。
	 */
	private boolean inflate(File src, File target) {

		// Any read, write or format error yields false instead of throwing; callers then delete
		// the target. The whole output is held in memory before it is written.
		ByteArrayOutputStream baos = null;
		try {
			BufferedInputStream buff = new BufferedInputStream(new FileInputStream(src));
			try {
				baos = decompress(buff);
			} finally {
				buff.close();
			}
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));
			try {
				bos.write(baos.toByteArray());
			} finally {
				bos.close();
			}
			baos.close();

		} catch (IOException e) {
			return false;

		} catch (DataFormatException dfe) {
			return false;
		}
		return true;
	}

	/**
	 * 圧縮されたデータを解凍します。
	 *
	 * @param is 圧縮されたデータの入力ストリーム。
	 * @return 解凍されたデータ
	 * @throws IOException 読み込みに失敗した場合。
	 */
	private ByteArrayOutputStream decompress(InputStream is) throws IOException, DataFormatException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] buff = new byte[2048];

		// Empty input skips the inflater and gives an empty result with no error.
		int count = is.read(buff);
		if (count > 0) {
			Inflater dec = new Inflater();
			try {
			dec.setInput(buff, 0, count);
			byte[] buff2 = new byte[2048];

			while (true) {
				int size = dec.inflate(buff2);
				if (size != 0) {
					baos.write(buff2, 0, size);
				} else {
					// The loop ends when the data is complete, when a preset dictionary is needed,
					// or when the stream reports no more available bytes.
					if (dec.finished())
						break;
					if (dec.needsDictionary())
						break;
					if (is.available() == 0)
						break;
					// New input is read only when the inflater produced nothing from the previous
					// chunk.
					count = is.read(buff);
					dec.setInput(buff, 0, count);
				}
			}
			} finally {
				// Releases the inflater's native memory even when a format error is thrown.
				dec.end();
			}
		}

		baos.close();

		return baos;
	}

	/**
	 * 画像データの縮尺を取得します。
	 *
	 * @param width 画像の幅。
	 * @param height 画像の高さ。
	 * @param maxDisplaySize 出力先の大きさ。
	 * @return 縮尺倍率。
	 */
	public float getScale(int width, int height, float maxDisplaySize) {

		// Never enlarges: 2048 x 1536 with a limit of 1024 gives 0.5, and 800 x 600 keeps 1.
		float scale = 1f;
		width = Math.max(width, height);
		if (width > maxDisplaySize) {
			scale = (maxDisplaySize / (float) width);
		}
		return scale;
	}

	/**
	 * PDFファイルの内容を初期化します。
	 *
	 * @return 内容の初期化に成功した場合はtrue。
	 * @throws Exception 対応外のPDFファイルの場合、例外を発生します。
	 */
	private boolean parse() throws Exception {
		return read(pdfFile);
	}

	/**
	 * PDFデータを読み込み、画像ファイルを生成します。
	 *
	 * @param paths 画像ファイルのパスリスト。
	 * @return 画像の生成に成功した枚数。失敗時は負のエラーコード。
	 */
	private int doParseAndWrite(List<String> paths) throws ForceCloseException{
		// JPEG mode with throwaway size lists, so only paths reaches the caller.
		return doParseAndWrite(paths,  new ArrayList<Integer>(),
				new ArrayList<Integer>(), new ArrayList<Integer>(),
				new ArrayList<Integer>(), true);
	}

	/**
	 * PDFデータを読み込み、画像ファイルを生成します。
	 * 呼び出し元が直接利用する事は無く、splitToRaw()またはsplitToJpeg()を使用します。
	 *
	 * @param paths 画像ファイルのパスリスト。
	 * @param jpegWidths jpegデータの幅のリスト。
	 * @param jpegHeights jpegデータの高さのリスト。
	 * @param rawWidths RAW画像データの幅のリスト。
	 * @param rawHeights RAW画像データの高さのリスト。
	 * @param mayConvertToJpeg JPEG出力する場合true。raw画像で出力する場合false。
	 * @return 画像の生成に成功した枚数。失敗時は負のエラーコード。
	 */
	private int doParseAndWrite(List<String> paths, List<Integer> jpegWidths,
			List<Integer> jpegHeights, List<Integer> rawWidths,
			List<Integer> rawHeights, boolean mayConvertToJpeg) throws ForceCloseException{
		// Codes used: -5 unreadable, unsupported or no images, -7 encrypted, -10 unsupported PDF
		// while parsing, and -9999 for any error once writing has started.
		int ret = -9999;
		// PDFの解析中に発生した例外かどうか
		boolean parsing = true;
		try {
			// PDFの原稿データ読み取り
			if (parse()) {
				// Cleared before write, so any exception from writing maps to -9999.
				parsing = false;
				write(paths, jpegWidths, jpegHeights, rawWidths, rawHeights, mayConvertToJpeg);
			} else {
				ret = -5;
				return ret;
			}
		} catch (ForceCloseException e){
			// Aborts propagate unchanged to the caller.
			throw e;
		} catch (NotSupportedPdfException e) {
			ret = parsing ? -10 : -9999;
			return ret;
		} catch (EncryptSecurityException ese) {
			ret = parsing ? -7 : -9999;
			return ret;
		} catch (SecurityException se){
			if (parsing) {
				// A SecurityException while parsing is rethrown; during writing it becomes -9999.
				throw se;
			}
			ret = -9999;
			return ret;
		} catch (Exception exp) {
			ret = parsing ? -5 : -9999;
			return ret;
		} finally {
			// Runs on every exit, early returns included: closes the source, then closes and
			// deletes each object's backing file that is not the source PDF, i.e. the inflated
			// temporary files.
			pdfFile.close();
			Iterator<Map.Entry<String, PdfObj>> ite = pdfObjs.all.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, PdfObj> entry = ite.next();
				PdfObj imageObj = entry.getValue();
				PdfRandomAccessFile prf = imageObj.getPdfRandomAccessFile();
				File srcFile = prf.getSourceFile();
				if (!pdfSrc.getAbsolutePath().equals(srcFile.getAbsolutePath())) {
					prf.close();
					try {
						// Delete failures are ignored so that cleanup goes on for the remaining
						// objects.
						FileControl.delete(srcFile);
					} catch (IOException e) {
					}
				}
			}
		}
		// 画像が1枚も生成できなかった場合
		if (paths.size() == 0) {
			// A run that wrote no image at all, for example after the compact size limit, is
			// reported as -5.
			return -5;
		}
		return paths.size();
	}

	/**
	 * PDFファイルを画像ファイルに分割します。
	 *
	 * @param paths 画像ファイルのパスリスト。
	 */
	public int splitToJpeg(ArrayList<String> paths) throws Exception {
		// JPEG output only; the size lists are not returned.
		return doParseAndWrite(paths);
	}

	/**
	 * PDFファイルを画像ファイルに分割します。
	 *
	 * @param paths 画像ファイルのパスリスト。
	 * @param jpegWidths JPEG画像データの幅のリスト。
	 * @param jpegHeights JPEG画像データの高さのリスト。
	 * @param rawWidths RAW画像データの幅のリスト。
	 * @param rawHeights RAW画像データの高さのリスト。
	 */
	public int splitToRaw(ArrayList<String> paths, ArrayList<Integer> jpegWidths,
			ArrayList<Integer> jpegHeights, ArrayList<Integer> rawWidths,
			ArrayList<Integer> rawHeights) throws Exception {
		// Raw mode keeps each image's original encoding and also returns pixel sizes and page
		// sizes in points.
		return doParseAndWrite(paths, jpegWidths, jpegHeights, rawWidths, rawHeights, false);
	}

	/** PDFの種類。 */
	enum PDFTYPE {
		/**
		 * OTHER is the only type that read rejects; the compact type also turns on the page-size
		 * limit in write.
		 */
		SHARP_PDF, SHARP_PDFA, SHARP_COMPACTPDF, OTHER;
	}

}
