/*
 * Splits a TIFF file into one JPEG per page. splitToJpeg checks the byte-order header, then walks
 * the chain of image file directories, and a Page reads each directory and writes that page's JPEG
 * into destFolder. readUnsigned reads every multi-byte value using the bigEndian flag taken from
 * the header, so the header must be read before anything else. A page with an unhandled
 * compression or depth writes no file and is skipped, and the loop goes on.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;

/**
 * TIFFファイルをページごとのJPEGファイルに分割します。(PDF.splitToJpegと同じ戻り値)
 *
 * Bilevel pages (uncompressed, CCITT G3 or G4) go through ImageProcessing; 8-bit gray and RGB
 * uncompressed pages are drawn directly; a page whose only strip is a whole JPEG is copied.
 */
public class TIFF {

	private final File tiffSrc;
	private final File destFolder;
	private final String filePrefix;
	private boolean bigEndian;

	public TIFF(String tiffSrcPath, String destFolderPath) throws FileNotFoundException {
		tiffSrc = new File(tiffSrcPath);
		if (!tiffSrc.isFile()) {
			throw new FileNotFoundException(tiffSrcPath);
		}
		String name = tiffSrc.getName();
		int dot = name.lastIndexOf('.');
		// A name starting with a dot is kept whole, so "scan.tif" gives "scan" and ".tif" stays
		// ".tif".
		filePrefix = dot > 0 ? name.substring(0, dot) : name;
		// When no destination is given, pages are written next to the source file.
		destFolder = new File(destFolderPath == null ? tiffSrc.getParent() : destFolderPath);
	}

	/**
	 * TIFFファイルを画像ファイルに分割します。
	 *
	 * @param paths 画像ファイルのパスリスト。
	 * @return 画像の生成に成功した枚数。失敗時は負のエラーコード(-5 画像なし、-10 対応外、-9999 その他)。
	 */
	public int splitToJpeg(ArrayList<String> paths) throws ForceCloseException {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(tiffSrc, "r");
			byte[] header = new byte[4];
			file.readFully(header);
			// The first four bytes must be "II" with 42 little-endian or "MM" with 42 big-endian;
			// anything else returns -10.
			if (header[0] == 'I' && header[1] == 'I' && header[2] == 42 && header[3] == 0) {
				bigEndian = false;
			} else if (header[0] == 'M' && header[1] == 'M' && header[2] == 0 && header[3] == 42) {
				bigEndian = true;
			} else {
				return -10;
			}
			// The next four bytes hold the offset of the first directory; each directory ends with
			// the offset of the next one, and an offset of 0 ends the chain.
			long ifd = readUnsigned(file, 4);
			int index = 1;
			while (ifd != 0) {
				if (ConvertJpeg.forceClose) {
					// The shared flag is cleared before throwing, so the next conversion starts
					// unaffected.
					ConvertJpeg.forceClose = false;
					throw new ForceCloseException();
				}
				Page page = new Page();
				ifd = page.read(file, ifd);
				// Pages are numbered from 001 and only successful pages count, so a skipped page
				// leaves no gap: scan.tif gives scan_001.jpg, then scan_002.jpg.
				String jpegPath = destFolder.getAbsolutePath() + File.separator + filePrefix + "_"
						+ String.format("%03d", index) + ".jpg";
				if (page.writeJpeg(file, jpegPath)) {
					paths.add(jpegPath);
					index++;
				}
			}
		} catch (ForceCloseException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			return -2;
		} catch (Exception e) {
			return -9999;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
		// A valid file that produced no images returns -5; otherwise the result is the size of
		// paths.
		return paths.isEmpty() ? -5 : paths.size();
	}

	private long readUnsigned(RandomAccessFile file, int size) throws IOException {
		long value = 0;
		for (int i = 0; i < size; i++) {
			int b = file.readUnsignedByte();
			// In big-endian order earlier bytes are shifted up, while in little-endian order byte
			// i lands at bit 8*i; bytes 01 02 give 0x0102 big-endian and 0x0201 little-endian.
			value = bigEndian ? (value << 8) | b : value | ((long) b << (8 * i));
		}
		return value;
	}

	/** One image file directory (one page). */
	private class Page {
		int width;
		int height;
		/**
		 * These defaults apply when a directory omits the tag: one bit, one sample, no compression
		 * and photometric 0.
		 */
		int bitsPerSample = 1;
		int samplesPerPixel = 1;
		int compression = 1;
		int photometric = 0;
		int xResolution = 1;
		int yResolution = 1;
		long[] stripOffsets = new long[0];
		long[] stripByteCounts = new long[0];

		/** Reads the directory at offset and returns the offset of the next one. */
		long read(RandomAccessFile file, long offset) throws IOException {
			file.seek(offset);
			int count = (int) readUnsigned(file, 2);
			for (int i = 0; i < count; i++) {
				// Each 12-byte entry is found with an absolute seek, because reading an
				// out-of-line value moves the file pointer elsewhere.
				file.seek(offset + 2 + 12L * i);
				int tag = (int) readUnsigned(file, 2);
				int type = (int) readUnsigned(file, 2);
				int n = (int) readUnsigned(file, 4);
				// Element size depends on the field type: 3 is 2 bytes, 4 is 4 bytes, 5 is a pair
				// of 4-byte numbers, and any other type is 1 byte.
				int size = type == 3 ? 2 : type == 4 ? 4 : type == 5 ? 8 : 1;
				// If the values take more than four bytes, the entry holds their offset; shorter
				// values are read in place.
				if ((long) size * n > 4) {
					file.seek(readUnsigned(file, 4));
				}
				long[] values = new long[n];
				for (int j = 0; j < n; j++) {
					// A rational becomes its integer quotient, never less than 1, and a zero
					// denominator counts as 1: 200/1 gives 200, and 1/3 gives 1.
					values[j] = type == 5 ? Math.max(1, readUnsigned(file, 4) / Math.max(1, readUnsigned(file, 4)))
							: readUnsigned(file, size);
				}
				// Scalar tags keep only the first value; strip offsets and byte counts keep the
				// whole array.
				int first = n > 0 ? (int) values[0] : 0;
				switch (tag) {
				case 256: width = first; break;
				case 257: height = first; break;
				case 258: bitsPerSample = first; break;
				case 259: compression = first; break;
				case 262: photometric = first; break;
				case 273: stripOffsets = values; break;
				case 277: samplesPerPixel = first; break;
				case 279: stripByteCounts = values; break;
				case 282: xResolution = first; break;
				case 283: yResolution = first; break;
				default: break;
				}
			}
			// The offset of the next directory follows the last entry.
			file.seek(offset + 2 + 12L * count);
			return readUnsigned(file, 4);
		}

		byte[] data(RandomAccessFile file) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Strips are joined in order; an offset without a matching count, or a count without a
			// matching offset, is ignored.
			for (int i = 0; i < stripOffsets.length && i < stripByteCounts.length; i++) {
				byte[] strip = new byte[(int) stripByteCounts[i]];
				file.seek(stripOffsets[i]);
				file.readFully(strip);
				out.write(strip);
			}
			return out.toByteArray();
		}

		boolean writeJpeg(RandomAccessFile file, String jpegPath) throws IOException {
			byte[] data = data(file);
			// Compression 2 and 3 go to the G3 decoder, 4 goes to the G4 decoder along with the
			// resolution, 6 and 7 are copied as JPEG, and 1 means uncompressed.
			switch (compression) {
			case 2:
			case 3:
				return new ImageProcessing().convertTiffG3BinalyToJpeg(data, width, height, jpegPath) == 1;
			case 4:
				return new ImageProcessing().convertTiffG4BinalyToJpeg(data, width, height, jpegPath, xResolution, yResolution) == 1;
			case 6:
			case 7:
				// A JPEG page is copied only when it has one strip and that strip starts with the
				// start-of-image marker FF D8; otherwise no file is written.
				if (stripOffsets.length != 1 || data.length < 2 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) {
					return false;
				}
				FileOutputStream jpeg = new FileOutputStream(jpegPath);
				try {
					jpeg.write(data);
				} finally {
					jpeg.close();
				}
				return true;
			case 1:
				if (bitsPerSample == 1) {
					// Photometric 1 (BlackIsZero) bits are inverted so ImageProcessing always
					// receives bilevel data in the photometric 0 (WhiteIsZero) form.
					if (photometric == 1) {
						for (int i = 0; i < data.length; i++) {
							data[i] = (byte) ~data[i];
						}
					}
					return new ImageProcessing().convertTiffNoCompBinalyToJpeg(data, width, height, 1, jpegPath) == 1;
				}
				// Uncompressed 8-bit pages are drawn pixel by pixel; any other depth writes no
				// file.
				return bitsPerSample == 8 && drawJpeg(data, jpegPath);
			default:
				return false;
			}
		}

		/** 8-bit gray (1 sample) or RGB (3 or more samples) pixels drawn into a JPEG. */
		private boolean drawJpeg(byte[] data, String jpegPath) throws IOException {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			int[] row = new int[width];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixels are packed with no row padding: with RGB and width 10, pixel x=2, y=1
					// starts at (1*10+2)*3 = 36.
					int p = (y * width + x) * samplesPerPixel;
					// If the data is too short, no JPEG is written for the page.
					if (p + samplesPerPixel > data.length) {
						return false;
					}
					if (samplesPerPixel >= 3) {
						row[x] = Color.rgb(data[p] & 0xff, data[p + 1] & 0xff, data[p + 2] & 0xff);
					} else {
						// Gray with photometric 0 (WhiteIsZero) is inverted, so a stored 0 is
						// drawn as white 255.
						int g = photometric == 0 ? 255 - (data[p] & 0xff) : data[p] & 0xff;
						row[x] = Color.rgb(g, g, g);
					}
				}
				bitmap.setPixels(row, 0, width, 0, y, width, 1);
			}
			FileOutputStream out = new FileOutputStream(jpegPath);
			try {
				// Written at JPEG quality 75; the finally block closes the stream and recycles the
				// bitmap even when compress fails.
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
			} finally {
				out.close();
				bitmap.recycle();
			}
		}
	}
}
