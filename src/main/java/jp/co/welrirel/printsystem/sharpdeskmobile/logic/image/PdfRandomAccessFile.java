/*
 * Reads a file through a read-only memory map, with line and byte reads driven by the buffer's
 * position. The constructor maps the whole file once. After that, seek, readLine, readLineBytes
 * and read all move and share the same position, so the order of calls decides what each read
 * returns. close drops the buffer and closes the channel and the file, after which no read can be
 * used.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;

/**
 * PDF用拡張RandomAccessFileクラス
 *
 */
public class PdfRandomAccessFile {
    /** 対象ファイル */
    private RandomAccessFile pdfFile;
    /**
     * The File passed in, kept so that callers can get it back through getSourceFile.
     */
    private File sourceFile;
    /**
     * The channel and the mapping are owned by this object and released together in close.
     */
    private FileChannel fc;
    private MappedByteBuffer byteBuffer;

    /**
     * コンストラクタ。
     *
     * @param file 対象ファイル
     * @throws IOException 入出力エラー
     */
    public PdfRandomAccessFile(File file) throws IOException {
        pdfFile = new RandomAccessFile(file, "r");
        sourceFile = file;

        fc = pdfFile.getChannel();
        try {
            // The whole file is mapped from offset 0. If mapping fails, the channel and file are
            // closed before the exception is passed on, so a failed constructor leaves nothing
            // open.
            byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    public File getSourceFile() {
        return sourceFile;
    }

    /**
     * クローズ処理。
     */
    public void close() {
        // Dropping the reference makes any later read fail instead of reading through a closed
        // channel.
        byteBuffer = null;
        try {
            fc.close();
        } catch (IOException e) {
        }
        try {
            pdfFile.close();
        } catch (IOException e) {
        }
    }

    /**
     * ファイルのサイズを取得します。
     * @return ファイルサイズ
     */
    public int getCapacity() {
        return byteBuffer.capacity();
    }

    /**
     * 現在のファイルのポインタが、ファイルの末端を示しているかを取得します。
     * @return ファイルの末端であれば true, それ以外は false
     */
    public boolean getEOF() {
        return (byteBuffer.position() == byteBuffer.capacity());
    }

    /**
     * 現在のファイルのポインタを取得します。
     * @return ファイルのポインタ位置
     *
     */
    public long getFilePointer() {
        return byteBuffer.position();
    }

    /**
     * 1行読み込み、バイト配列を返します。
     * @return 読み込み結果のバイト配列
     * @throws ForceCloseException 中断設定時の例外
     */
    public byte[] readLineBytes() throws ForceCloseException {
        // Reads up to and including the next LF, CR, or CR LF, and returns the bytes before the
        // terminator, leaving the position just past it. For example, with "AB\r\nC" read from 0,
        // the position reaches 4 and argLength is 2, so len is 4 - 0 - 2 = 2 and "AB" is returned.
        // At the end of the buffer with no terminator, argLength stays 0 and the rest of the
        // buffer is returned.
        int start = byteBuffer.position();
        byte b;
        int argLength = 0;
        boolean endRead = false;
        long fl = byteBuffer.capacity();
        while (byteBuffer.position() < fl) {
            // The shared flag is checked once per byte; it is cleared before throwing, so one
            // request stops only one read.
            if (ConvertJpeg.forceClose) {
                ConvertJpeg.forceClose = false;
                throw new ForceCloseException();
            }
            b = byteBuffer.get();
            if (b == 10) { // 10は\n(LF、10進数)、13は\r(CR、10進数)
                endRead = true;
                argLength = 1;
                break; 
            } else if (b == 13) {
                endRead = true;
                argLength = 1;
                if (!getEOF()) {
                    b = byteBuffer.get();
                    if (b == 10) { // 10は\n(LF、10進数)、13は\r(CR、10進数)
                        argLength = 2;
                    } else {
                        // A CR that is not followed by LF ends the line by itself; the byte after
                        // it is stepped back over so that it starts the next line.
                        byteBuffer.position(byteBuffer.position()-1);
                    }
                }
                break;
            }
        }
        int end = byteBuffer.position();
        int len = end - start - argLength;
        byte[] result;
        // For an empty line the position already sits just past the terminator, so only an empty
        // array needs to be returned.
        if( len <= 0 ) {
            result = new byte[0];
        }else{
            result = new byte[len];
            // The line is copied again from start; endRead restores the position past the
            // terminator, and without a terminator the copy already ends at the end of the buffer.
            byteBuffer.position(start);
            byteBuffer.get(result);
            if (endRead) {
                byteBuffer.position(end);
            }
        }
        return result;
    }

    /**
     * 1行読み込み、文字列を返します。
     * @return 読み込み結果の文字列
     * @throws ForceCloseException 中断設定時の例外
     */
    public String readLine() throws ForceCloseException {
        byte[] lineBytes = readLineBytes();
        // The bytes are decoded with the platform's default charset.
        return new String(lineBytes);
    }

    /**
     * ポインタを指定の位置に移動します。
     * @param position 移動位置
     */
    public void seek(long position) {
        // The position is cast to int, as the mapped buffer addresses at most Integer.MAX_VALUE
        // bytes.
        byteBuffer.position((int) position);
    }

    /**
     * 指定のバイト数読み込み、buf に格納します。
     * @param buf buf格納バイト配列
     * @param pos 格納開始位置
     * @param len 格納バイト数
     * @return 読み込み元のバッファ
     */
    public ByteBuffer read(byte[] buf, int pos, int len) {
        // The relative bulk get moves the position forward by len, and throws
        // BufferUnderflowException if fewer than len bytes remain.
        ByteBuffer tmpByteBuffer = byteBuffer.get(buf, pos, len);
        return tmpByteBuffer;
    }
}
